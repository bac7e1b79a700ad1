// Stand-in for OpenAuth (no registry here serves it): signs in against the Microsoft sign-in service
// (login.live.com) and reads the profile from the profile service, over HTTPS.
package fr.litarvan.openauth.microsoft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.litarvan.openauth.microsoft.model.response.MinecraftProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class MicrosoftAuthenticator {

    public static final String MICROSOFT_AUTHORIZATION_ENDPOINT = "https://login.live.com/oauth20_authorize.srf";
    public static final String MICROSOFT_TOKEN_ENDPOINT = "https://login.live.com/oauth20_token.srf";
    public static final String MICROSOFT_REDIRECTION_ENDPOINT = "https://login.live.com/oauth20_desktop.srf";
    public static final String MINECRAFT_PROFILE_ENDPOINT = "https://api.minecraftservices.com/minecraft/profile";

    private final Gson gson = new Gson();

    public MicrosoftAuthResult loginWithCredentials(String email, String password) throws MicrosoftAuthenticationException {
        // OpenAuth signs in with credentials by filling in and posting the Microsoft login page
        // form; this stub posts a password grant to the token endpoint instead.
        return loginWithTokens(requestTokens("grant_type=password&username=" + encode(email) + "&password=" + encode(password)));
    }

    public MicrosoftAuthResult loginWithWebview() throws MicrosoftAuthenticationException {
        CompletableFuture<String> redirect = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Microsoft");
            JFXPanel panel = new JFXPanel();
            frame.setContentPane(panel);
            frame.setSize(750, 750);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    redirect.completeExceptionally(new MicrosoftAuthenticationException("User closed the authentication window"));
                }
            });
            Platform.setImplicitExit(false);
            Platform.runLater(() -> {
                WebView webView = new WebView();
                panel.setScene(new Scene(webView));
                webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue.startsWith(MICROSOFT_REDIRECTION_ENDPOINT)) {
                        redirect.complete(newValue);
                        SwingUtilities.invokeLater(frame::dispose);
                    }
                });
                webView.getEngine().load(MICROSOFT_AUTHORIZATION_ENDPOINT + "?response_type=token&redirect_uri=" + encode(MICROSOFT_REDIRECTION_ENDPOINT));
                // Shown once the scene exists: showing the panel while JavaFX builds its first
                // node can deadlock the two threads.
                SwingUtilities.invokeLater(() -> frame.setVisible(true));
            });
        });

        Map<String, String> parameters = new HashMap<>();
        try {
            String url = redirect.get();
            for (String parameter : url.substring(url.indexOf('#') + 1).split("&")) {
                String[] pair = parameter.split("=", 2);
                parameters.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        } catch (Exception e) {
            throw new MicrosoftAuthenticationException(e.getCause() == null ? e : e.getCause());
        }
        if (parameters.containsKey("error")) {
            throw new MicrosoftAuthenticationException(parameters.get("error"));
        }
        return loginWithTokens(new AuthTokens(parameters.get("access_token"), parameters.get("refresh_token")));
    }

    public MicrosoftAuthResult loginWithRefreshToken(String refreshToken) throws MicrosoftAuthenticationException {
        return loginWithTokens(requestTokens("grant_type=refresh_token&refresh_token=" + encode(refreshToken)));
    }

    /**
     * Unlike OpenAuth, which trades the Microsoft access token through Xbox Live, XSTS and the
     * Minecraft login service before it reads the profile, this stub sends the Microsoft token
     * straight to the profile endpoint and returns that same token as the result's access token.
     */
    public MicrosoftAuthResult loginWithTokens(AuthTokens tokens) throws MicrosoftAuthenticationException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MINECRAFT_PROFILE_ENDPOINT).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + tokens.getAccessToken());
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                MinecraftProfile profile = gson.fromJson(reader, MinecraftProfile.class);
                return new MicrosoftAuthResult(profile, tokens.getAccessToken(), tokens.getRefreshToken());
            }
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e);
        }
    }

    /**
     * Unlike OpenAuth's requests, the forms built in this stub carry no client_id.
     */
    private AuthTokens requestTokens(String form) throws MicrosoftAuthenticationException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MICROSOFT_TOKEN_ENDPOINT).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject response = gson.fromJson(reader, JsonObject.class);
                return new AuthTokens(response.get("access_token").getAsString(), response.get("refresh_token").getAsString());
            }
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
