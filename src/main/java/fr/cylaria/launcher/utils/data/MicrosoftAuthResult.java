package fr.cylaria.launcher.utils.data;

import fr.litarvan.openauth.microsoft.model.response.MinecraftProfile;

/**
 * A Microsoft sign-in with the time, in seconds, at which its access token expires.
 */
public class MicrosoftAuthResult {

    public final MinecraftProfile profile;
    public final String accessToken;
    public final String refreshToken;
    public final long expireAt;

    public MicrosoftAuthResult(fr.litarvan.openauth.microsoft.MicrosoftAuthResult result, long expireAt) {
        this.profile = result.getProfile();
        this.accessToken = result.getAccessToken();
        this.refreshToken = result.getRefreshToken();
        this.expireAt = expireAt;
    }
}
