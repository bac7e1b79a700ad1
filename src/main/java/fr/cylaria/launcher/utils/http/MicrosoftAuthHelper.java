/*
 * Renews a Microsoft sign-in from a refresh token and stamps the result with a local expiry time.
 */
package fr.cylaria.launcher.utils.http;

import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;
import fr.cylaria.mclauncherlib.Authentification;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;

public final class MicrosoftAuthHelper {

    /**
     * Lifetime of a Minecraft access token, as taken for the accounts migrated from launcher.properties.
     */
    public static final long tokenLifetimeSec = 86400L;

    private MicrosoftAuthHelper() {
    }

    public static MicrosoftAuthResult loginWithRefreshToken(String refreshToken) throws MicrosoftAuthenticationException {
        // Expiry is computed from the local clock at the moment of the call. For example, at 1000
        // s it gives 1000 + 86400 = 87400 s, one day later.
        return new MicrosoftAuthResult(Authentification.microsoftAuthRefreshToken(refreshToken), Utils.currentTimeSec() + tokenLifetimeSec);
    }
}
