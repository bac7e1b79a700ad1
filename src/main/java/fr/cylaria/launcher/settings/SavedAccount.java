/*
 * Models a saved launcher account in two kinds and converts both to and from JSON: offline
 * accounts known only by a username, and Microsoft accounts that carry tokens, a UUID and a skin
 * head. A Microsoft account object exists at once, but its auth data arrives later. Each
 * constructor starts a thread that either reuses the saved tokens or refreshes them, loads the
 * head image, then completes a future that every getter and the serializer wait on. Each
 * serializer writes an integer accountType (0 or 1) with the username. The shared deserializer
 * reads that tag, also accepts older string tags, and returns null instead of throwing when an
 * entry cannot be rebuilt.
 */
package fr.cylaria.launcher.settings;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;
import fr.cylaria.launcher.utils.http.MicrosoftAuthHelper;
import fr.litarvan.openauth.microsoft.model.response.MinecraftProfile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Base for both account kinds; username is fixed at construction and is what SavedAccountsList
 * compares, ignoring case, to detect the same account twice.
 */
public abstract class SavedAccount
{
    public final String username;

    public abstract BufferedImage getHeadImage();
    public abstract String getAccountTypeString();
    /**
     * Offline accounts return null here and from getUUID, while Microsoft accounts block until
     * their background authentication has finished.
     */
    public abstract String getAccessToken();
    public abstract String getUUID();

    public SavedAccount(String username)
    {
        this.username = username;
    }

    /**
     * Fallback head used for offline accounts and for Microsoft accounts with no active skin or a
     * skin that fails to load; one image instance is shared by all of them.
     */
    private static final BufferedImage steveHead = Utils.getImageResource("steve_head.png");

    public static class CrackedSavedAccount extends SavedAccount
    {

        /**
         * Matches three to sixteen word characters over the whole string, e.g. "Steve_01" passes
         * while "ab" (too short) or "a b c" (spaces) fail.
         */
        private static final Pattern validUsernamePattern = Pattern.compile("^\\w{3,16}$");

        /**
         * Used by SavedAccountsList.checkSavedAccounts to drop stored offline accounts whose names
         * fail the pattern.
         */
        public static boolean isUsernameInvalid(String username)
        {
            return !validUsernamePattern.matcher(username).matches();
        }

        // Interface

        @Override
        public BufferedImage getHeadImage() { return steveHead; }

        @Override
        public String getAccountTypeString() { return "Compte Crack"; }

        @Override
        public String getAccessToken() { return null; }

        @Override
        public String getUUID() { return null; }

        // Constructeur

        public CrackedSavedAccount(String username) {
            super(username);
        }

        // Classe sérialisable

        static class Serializer implements JsonSerializer<CrackedSavedAccount>
        {

            /**
             * Writes only the tag 0 and the username, which are exactly the two fields the
             * deserializer's case 0 needs to rebuild the account.
             */
            @Override
            public JsonElement serialize(CrackedSavedAccount crackedSavedAccount, Type type, JsonSerializationContext jsonSerializationContext)
            {
                JsonObject json = new JsonObject();
                json.addProperty("accountType", 0); // CRACKÉ
                json.addProperty("username", crackedSavedAccount.username);
                return json;
            }

        }

    }

    /**
     * Snapshot of a Microsoft account's auth state, built once per account by completeWithSkinURL;
     * skinURL is kept so it can be saved again, and headImageCache so the head is not downloaded
     * on every getHeadImage call.
     */
    private static class MicrosoftAuthInfos
    {

        public final String refreshToken;
        public final String accessToken;
        public final String uuid;
        public final long expiresAt;
        public final String skinURL;
        public final BufferedImage headImageCache;

        public MicrosoftAuthInfos(String refreshToken, String accessToken, String uuid, long expiresAt, String skinURL, BufferedImage headImageCache)
        {
            this.refreshToken = refreshToken;
            this.accessToken = accessToken;
            this.uuid = uuid;
            this.expiresAt = expiresAt;
            this.skinURL = skinURL;
            this.headImageCache = headImageCache;
        }

    }

    public static class MicrosoftSavedAccount extends SavedAccount
    {

        /**
         * Completed by the background thread started in a constructor, with either the auth data
         * or the error that stopped it; every getter and the serializer wait on it.
         */
        private final CompletableFuture<MicrosoftAuthInfos> authInfos = new CompletableFuture<>();

        /**
         * Takes the URL of the first skin whose state is "ACTIVE" (null if none) and hands the
         * fresh tokens, profile id and expiry to completeWithSkinURL.
         */
        private void completeFromTokens(MicrosoftAuthResult tokens)
        {
            String url = null;

            for(MinecraftProfile.MinecraftSkin skin : tokens.profile.getSkins()) {
                if(skin.getState().equals("ACTIVE")) {
                    url = skin.getUrl();
                    break;
                }
            }

            completeWithSkinURL(
                    tokens.refreshToken,
                    tokens.accessToken,
                    tokens.profile.getId(),
                    tokens.expireAt,
                    url
            );
        }

        /**
         * Builds the head image, then completes the future; a null skinURL or any failure while
         * downloading or cropping falls back to steveHead, so a skin problem never fails the
         * account itself.
         */
        private void completeWithSkinURL(String refreshToken, String accessToken, String uuid, long expiresAt, String skinURL)
        {
            BufferedImage headImageCache = null;

            if(skinURL == null) {
                headImageCache = steveHead;
            } else {
                try {
                    BufferedImage skinImage = ImageIO.read(new URL(skinURL));
                    // getSubimage shares pixel data with skinImage, so the 8×8 square at (8,8) is
                    // taken without a copy. The drawImage below then paints the 8×8 square at
                    // (40,8) straight onto it, and the first square stays visible where the second
                    // one is transparent.
                    headImageCache = skinImage.getSubimage(8, 8, 8, 8);
                    headImageCache.getGraphics().drawImage(skinImage.getSubimage(40, 8, 8, 8),
                            0, 0, 8, 8, null);
                } catch (Throwable e) {
                    Utils.LOGGER.warning(String.format("Could not load skin for %s account", username));
                    e.printStackTrace();
                    headImageCache = steveHead;
                }
            }

            authInfos.complete(new MicrosoftAuthInfos(
                    refreshToken,
                    accessToken,
                    uuid,
                    expiresAt,
                    skinURL,
                    headImageCache
            ));
        }

        // Interface

        private MicrosoftAuthInfos getAuthInfos()
        {
            // Blocks the calling thread until the background work finishes; a failure there comes
            // out as a RuntimeException whose cause is the original error, which
            // checkSavedAccounts relies on when it logs e.getCause().
            try {
                return authInfos.get();
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getAccessToken() {
            return getAuthInfos().accessToken;
        }

        @Override
        public String getUUID() {
            return getAuthInfos().uuid;
        }

        @Override
        public BufferedImage getHeadImage() {
            return getAuthInfos().headImageCache;
        }

        @Override
        public String getAccountTypeString() { return "Compte Microsoft"; }

        // Constructeur

        // Depuis refreshToken
        public MicrosoftSavedAccount(String username, String refreshToken, String accessToken, String uuid, long expiresAt, String skinURL)
        {
            // Construction returns at once; the thread below does the possibly networked work, and
            // getters wait until it completes authInfos.
            super(username);

            new Thread(() ->
            {
                try {
                    // Refreshes when fewer than 21600 s (6 × 3600) remain. With expiresAt = 100000
                    // the cutoff is 78400, so at time 80000 new tokens are fetched, while at 70000
                    // the saved tokens and skinURL are reused as they are.
                    if(Utils.currentTimeSec() > expiresAt - 6 * 3600) // il reste moins de 6h ?
                        completeFromTokens(MicrosoftAuthHelper.loginWithRefreshToken(refreshToken)); // Rafraichissment
                    else
                        completeWithSkinURL(refreshToken, accessToken, uuid, expiresAt, skinURL);
                } catch (Throwable e) {
                    // Any error, a failed refresh included, is stored in the future rather than
                    // lost with the thread, and getAuthInfos rethrows it later.
                    authInfos.completeExceptionally(e);
                }
            }).start();
        }

        // Depuis JWT
        public MicrosoftSavedAccount(MicrosoftAuthResult tokens) throws IOException
        {
            // The username comes from the profile right away, while everything else is filled in
            // on the background thread below.
            super(tokens.profile.getName());

            new Thread(() ->
            {
                try {
                    completeFromTokens(tokens);
                } catch (Throwable e) {
                    authInfos.completeExceptionally(e);
                }
            }).start();
        }

        // Classe sérialisable

        static class Serializer implements JsonSerializer<MicrosoftSavedAccount>
        {

            @Override
            public JsonElement serialize(MicrosoftSavedAccount microsoftSavedAccount, Type type, JsonSerializationContext jsonSerializationContext)
            {
                JsonObject json = new JsonObject();
                json.addProperty("accountType", 1); // Microsoft
                json.addProperty("username", microsoftSavedAccount.username);

                // Waits for the account's auth data and throws if it failed, so only accounts that
                // resolved can be written; after a refresh, the new tokens and expiry are the ones
                // saved.
                MicrosoftAuthInfos authInfos = microsoftSavedAccount.getAuthInfos();

                json.addProperty("refreshToken", authInfos.refreshToken);
                json.addProperty("accessToken", authInfos.accessToken);
                json.addProperty("uuid", authInfos.uuid);
                json.addProperty("expiresAt", authInfos.expiresAt);
                json.addProperty("skinURL", authInfos.skinURL);
                return json;
            }

        }

    }

    /**
     * Rebuilds either account kind from its JSON; any problem, from a missing field to a failed
     * login, is printed and turned into a null entry rather than an exception.
     */
    static class Deserializer implements JsonDeserializer<SavedAccount>
    {

        @Override
        public SavedAccount deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
        {
            try {
                if(!jsonElement.isJsonObject()) return null;

                JsonObject jsonObject = jsonElement.getAsJsonObject();
                int accountType = -1;

                JsonPrimitive accountTypeObj = jsonObject.get("accountType").getAsJsonPrimitive();

                // Older files store the type as a string: "MICROSOFT" maps to 1 and any other
                // string to 0. Numbers are taken as they are, and an unknown number reaches the
                // default case.
                if(accountTypeObj.isString()) {
                    if(accountTypeObj.getAsString().equals("MICROSOFT"))
                        accountType = 1;
                    else
                        accountType = 0;
                } else if (accountTypeObj.isNumber()) {
                    accountType = accountTypeObj.getAsInt();
                } else {
                    return null;
                }

                JsonElement usernameElem = jsonObject.get("username"); // Peut être null (compatibilité avec ancien système)

                switch (accountType) {
                    case 0:
                        // A missing username makes getAsString throw here, and the outer catch
                        // turns that into null.
                        return new CrackedSavedAccount(usernameElem.getAsString());
                    case 1:
                        String refreshToken = jsonObject.get("refreshToken").getAsString();

                        // The login runs on the deserializing thread, so reading settings waits on
                        // it; the account then takes its name from the returned profile.
                        if(usernameElem == null) {
                            // Ancien format sans nom d'utilisateur : connexion synchrone
                            Utils.LOGGER.warning("Sync refreshing microsoft account as no username was specified in settings");
                            for(StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                                System.out.println(ste);
                            }
                            MicrosoftAuthResult tokens = MicrosoftAuthHelper.loginWithRefreshToken(refreshToken);
                            return new MicrosoftSavedAccount(tokens);
                        } else {
                            // These fields are required for the newer format; if one is missing,
                            // the call throws and the entry becomes null.
                            String accessToken = jsonObject.get("accessToken").getAsString();
                            String uuid = jsonObject.get("uuid").getAsString();
                            long expiresAt = jsonObject.get("expiresAt").getAsLong();
                            // Absent ou null si le compte n'a pas de skin actif
                            JsonElement skinURLElem = jsonObject.get("skinURL");
                            String skinURL = skinURLElem == null || skinURLElem.isJsonNull() ? null : skinURLElem.getAsString();
                            return new MicrosoftSavedAccount(usernameElem.getAsString(),
                                    refreshToken,
                                    accessToken,
                                    uuid,
                                    expiresAt,
                                    skinURL);
                        }
                    default:
                        return null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

    }

}
