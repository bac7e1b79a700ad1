package fr.cylaria.mclauncherlib;

import fr.litarvan.openauth.microsoft.AuthTokens;
import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;

/**
 * Class used to authenticate users
 */
public class Authentification {

    private final static MicrosoftAuthenticator microsoftAuthentificator = new MicrosoftAuthenticator();

    /**
     * Authenticates a user with his microsoft account credentials
     * @param username Login
     * @param password Password
     * @return A MicrosoftAuthResult object containing login informations
     */
    public static MicrosoftAuthResult microsoftAuth(String username, String password) throws MicrosoftAuthenticationException {
        return microsoftAuthentificator.loginWithCredentials(username, password);
    }

    /**
     * Authenticates a user by opening a window containing a microsoft login page
     * @return A MicrosoftAuthResult object containing login informations
     */
    public static MicrosoftAuthResult microsoftAuthWeb() throws MicrosoftAuthenticationException {
        return microsoftAuthentificator.loginWithWebview();
    }

    /**
     * Authenticates a user with a microsoft refresh token
     * You can get the refresh token from the getter in a MicrosoftAuthResult
     * @param refreshToken User refresh token
     * @return A MicrosoftAuthResult object containing login informations
     */
    public static MicrosoftAuthResult microsoftAuthRefreshToken(String refreshToken) throws MicrosoftAuthenticationException {
        return microsoftAuthentificator.loginWithRefreshToken(refreshToken);
    }

    /**
     * Authenticates a user with his microsoft account credentials by using an AuthTokens object
     * You can set use AuthTokens.fromMap to create an AuthTokens instance from an existing map
     * @param tokens AuthTokens instance
     * @return A MicrosoftAuthResult object containing login informations
     */
    public static MicrosoftAuthResult microsoftAuthTokens(AuthTokens tokens) throws MicrosoftAuthenticationException {
        return microsoftAuthentificator.loginWithTokens(tokens);
    }
}
