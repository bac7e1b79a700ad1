/*
 * Holds the launcher's persistent settings as a single instance, loaded from settings.json in the
 * launcher directory when the class is first used. The static initializer loads the file or falls
 * back to defaults, then folds in older formats: ram.txt, launcher.properties and a single-account
 * field. It then drops accounts that fail checkSavedAccounts and writes the result back at once.
 * settingsGson reads and writes all fields, and its adapters turn accounts into tagged JSON
 * objects. save rewrites the whole file and runs again whenever the game directory changes.
 */
package fr.cylaria.launcher.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sun.istack.internal.Nullable;

import fr.cylaria.launcher.Launcher;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;
import fr.cylaria.launcher.utils.gson.FileSerializer;
import fr.cylaria.launcher.utils.gson.GsonUtils;
import fr.cylaria.launcher.utils.http.MicrosoftAuthHelper;
import fr.cylaria.mclauncherlib.Authentification;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

public final class Settings
{

    // Static - Sauvegarde

    private static final Gson settingsGson = new GsonBuilder()
            .registerTypeAdapter(SavedAccount.class, new SavedAccount.Deserializer())
            .registerTypeAdapter(SavedAccount.CrackedSavedAccount.class, new SavedAccount.CrackedSavedAccount.Serializer())
            .registerTypeAdapter(SavedAccount.MicrosoftSavedAccount.class, new SavedAccount.MicrosoftSavedAccount.Serializer())
            .registerTypeAdapter(File.class, FileSerializer.INSTANCE)
            .addSerializationExclusionStrategy(GsonUtils.unexposeExclusion)
            .create();

    /**
     * Read once when the class loads and rewritten in full by every save.
     */
    private static final File settingsFile = new File(Launcher.launcherDir, "settings.json");

    // Paramètres sauvegardés

    public static final Settings settings;
    /**
     * A missing, empty or unreadable file yields defaults; a read error is reported but does not
     * stop startup.
     */
    private static Settings loadSettings()
    {
        if(settingsFile.exists()) {
            try (FileReader reader = new FileReader(settingsFile)) {
                // Gson calls the private no-arg constructor, so keys missing from the file keep
                // their field initializer values.
                Settings loaded = settingsGson.fromJson(reader, Settings.class);
                if(loaded != null) return loaded;
            } catch (IOException | JsonSyntaxException e) {
                Launcher.errorCatcher.catchError(e, "Impossible de charger le fichier des paramètres, les paramètres vont être réinitialisés.");
            }
        }

        // Si on ne peut pas charger, valeurs par défaut
        return new Settings();
    }

    // Paramètres du jeu

    public final GameSettings gameSettings = new GameSettings();
    /**
     * Null means no custom directory, in which case getFinalGameDir substitutes
     * Launcher.defaultGameDir.
     */
    private File gameDir;
    public final SavedAccountsList connectedAccounts = new SavedAccountsList();
    public final AdditionalMods additionalMods = new AdditionalMods();
    public boolean autoStartGame = false;

    // Valeurs Deprecated

    @GsonUtils.Unexpose
    @Deprecated public SavedAccount connectedAccount = null; // Ancien système de compte


    // Constructeur

    private Settings()
    {

    }

    // Autre
    static {
        // Order matters: each converter writes into settings, so the instance must exist first,
        // and the account check and save come last so migrated accounts are validated before being
        // persisted.
        settings = loadSettings();

        convertRamTXT();
        convertLauncherProperties();
        convertOldSettingsJSON();

        // Waits for every Microsoft account to finish authenticating and removes the failures, so
        // save does not hit their errors when serializing.
        settings.connectedAccounts.checkSavedAccounts();

        settings.save();
    }

    private static void convertRamTXT()
    {
        File ramFile = new File(Launcher.defaultGameDir, "ram.txt");
        if(ramFile.exists()) {
            try {
                try (BufferedReader br = new BufferedReader(new FileReader(ramFile))) {
                    // Only the first line is used and is parsed as an integer; an empty file
                    // leaves ram unchanged.
                    String ramText = br.readLine();
                    if(ramText != null) {
                        settings.gameSettings.ram = Integer.parseInt(ramText);
                    }
                }
            } catch (IOException e) {
                Utils.LOGGER.warning("Cannot read ram.txt file");
                e.printStackTrace();
            } catch (NumberFormatException e) {
                Utils.LOGGER.warning("Cannot parse ram.txt file");
                e.printStackTrace();
            }
            // Deleted even after a read or parse error, so a bad file is not retried on the next
            // launch.
            ramFile.delete();
        }
    }

    private static void convertLauncherProperties()
    {
        File saverFile = new File(Launcher.defaultGameDir, "launcher.properties");
        if(saverFile.exists()) {
            Properties properties = new Properties();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(saverFile);
                properties.load(inputStream);
            } catch (IOException e) {
                Utils.LOGGER.warning("Cannot read launcher.properties");
                e.printStackTrace();
                // A file that cannot be read is left in place, and nothing is migrated from it.
                return;
            } finally {
                Utils.closeQuietly(inputStream);
            }

            // Game dir
            String gameDirPath = properties.getProperty("game_dir");
            if(gameDirPath != null) {
                settings.gameDir = new File(gameDirPath);
            }

            // Ram
            try {
                // Uses the current value as the default, so a missing ram key keeps it; a
                // non-numeric value is logged and ignored.
                settings.gameSettings.ram = Integer.parseInt(properties.getProperty("ram", String.valueOf(settings.gameSettings.ram)));
            } catch (NumberFormatException e) {
                Utils.LOGGER.warning("Cannot parse ram in launcher.properties");
                e.printStackTrace();
            }

            // Compte
            switch (properties.getProperty("account", "")) {
                case "microsoft":
                    try {
                        // Signs in again with the stored username and the Base64-decoded password,
                        // and stamps the result with an expiry tokenLifetimeSec from now; a failed
                        // login is logged and no account is added.
                        settings.connectedAccounts.addAccount(
                                new SavedAccount.MicrosoftSavedAccount(
                                        new MicrosoftAuthResult(
                                                Authentification.microsoftAuth(
                                                        properties.getProperty("username"),
                                                        new String(Base64.getDecoder().decode(properties.getProperty("password")))
                                                ),
                                                Utils.currentTimeSec() + MicrosoftAuthHelper.tokenLifetimeSec
                                        )
                                )
                        );
                    } catch (MicrosoftAuthenticationException | IOException e) {
                        Utils.LOGGER.warning("Error occurred while updating account settings");
                        e.printStackTrace();
                    }
                    break;
                case "cracked":
                    // Adds an offline account under the stored username; checkSavedAccounts later
                    // drops it if the name fails the pattern.
                    settings.connectedAccounts.addAccount(
                            new SavedAccount.CrackedSavedAccount(
                                    properties.getProperty("username")
                            )
                    );
                    break;
                default: break;
            }

            // Deleted once its contents are migrated, even if the account login above failed.
            saverFile.delete();
        }
    }

    private static void convertOldSettingsJSON()
    {
        // Moves the account from the old single-account field into the list and clears that field.
        if(settings.connectedAccount != null) {
            settings.connectedAccounts.addAccount(settings.connectedAccount);
            settings.connectedAccount = null;
        }
    }

    // Autres

    public void setGameDir(@Nullable File gameDir) { this.gameDir = gameDir; save(); }
    @Nullable public File getSettingGameDir() { return this.gameDir; }
    /**
     * Returns the custom directory when one is set and the default otherwise; getSettingGameDir
     * gives the raw, possibly null value.
     */
    public File getFinalGameDir() { return gameDir == null ? Launcher.defaultGameDir : gameDir; }

    // Sauvegarde

    public void save()
    {
        try {
            // Creates the launcher directory if needed; serializing waits for any Microsoft
            // account still authenticating, and a write failure is only printed, not passed to the
            // caller.
            settingsFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(settingsFile)) {
                writer.write(settingsGson.toJson(this));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
