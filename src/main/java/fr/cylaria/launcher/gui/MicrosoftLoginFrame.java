/*
 * Signs a user into a Microsoft account and delivers the result through a CompletableFuture. start
 * picks one of two flows. With Control held, it opens the system browser and asks the user to
 * paste the final redirect URL. Otherwise it opens this frame, which shows the sign-in page in an
 * embedded JavaFX WebView and watches its location. Both flows end in
 * extractAuthentificationResult, which reads the URL fragment and completes, cancels or fails the
 * future.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;
import fr.cylaria.mclauncherlib.Authentification;
import fr.litarvan.openauth.microsoft.AuthTokens;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class MicrosoftLoginFrame extends JFrame {
    private static final String START_URL = "https://login.live.com/oauth20_authorize.srf?client_id=YOUR_CLIENT_ID&redirect_uri=https%3A//login.live.com/oauth20_desktop.srf&scope=service%3A%3Auser.auth.xboxlive.com%3A%3AMBI_SSL&response_type=token";
    private static final String END_URL = "https://login.live.com/oauth20_desktop.srf";
    /**
     * Installed as the JVM-wide default cookie handler, which the WebView uses, so init can clear
     * its store before each sign-in.
     */
    private static final CookieManager cookieManager = new CookieManager();

    private final CompletableFuture<MicrosoftAuthResult> future;
    private final JFXPanel jfxPanel;

    static {
        CookieHandler.setDefault(cookieManager);
        // Keeps the JavaFX runtime alive after its last window closes, so a later sign-in can
        // still use Platform.runLater.
        Platform.setImplicitExit(false);
    }

    private MicrosoftLoginFrame(CompletableFuture<MicrosoftAuthResult> future) {
        super("Exemplar Launcher - Connexion au compte Microsoft");
        this.future = future;
        // Creating a JFXPanel starts the JavaFX toolkit, which Platform.runLater below requires.
        this.jfxPanel = new JFXPanel();
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setSize(750, 750);
        this.setResizable(false);
        this.setContentPane(jfxPanel);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Only a user close reaches this listener; the dispose in onLocationChange does
                // not fire windowClosing, so a successful sign-in is not cancelled here.
                MicrosoftLoginFrame.this.future.cancel(false);
            }
        });
        Platform.runLater(this::init);
    }

    public static CompletableFuture<MicrosoftAuthResult> start(LauncherFrame launcherFrame) {
        CompletableFuture<MicrosoftAuthResult> future = new CompletableFuture<>();
        // Holding Control selects the manual browser flow. It runs modal dialogs, so the caller is
        // blocked until it ends, and a browser failure is thrown from here rather than through the
        // future.
        if(launcherFrame.isKeyPressed(KeyEvent.VK_CONTROL)) {
            try {
                Desktop.getDesktop().browse(new URI(START_URL));
            } catch (IOException | URISyntaxException e) {
                throw new RuntimeException(e);
            }

            while (true) {
                String url = JOptionPane.showInputDialog(
                        launcherFrame,
                        String.format("Connectez-vous dans la page qui vient d'être ouverte dans votre navigateur, puis copiez l'URL une fois la connexion terminée dans le champ si dessous.\n\nNote : Si vous êtes déjà connecté à votre compte Microsoft dans votre navigateur, vous serez automatiquement redirigé sur la page finale.\nVous pouvez la reconnaître par une page entièrement blanche et dont l'URL commence par %s et contient \"access_token\".\nUne fois l'opération terminée, vous pourrez ensuite fermer la page.\n\nAttention, traitez cette URL comme un mot de passe car elle permet de se connecter à votre compte.", END_URL),
                        "Authentification manuelle - Exemplar Launcher",
                        JOptionPane.INFORMATION_MESSAGE
                );
                // null means the dialog was cancelled, which cancels the future. Input that does
                // not start with END_URL shows an error and asks again.
                if(url == null) {
                    future.cancel(false);
                    return future;
                } else if(url.startsWith(END_URL)) {
                    // The pasted URL grants account access, so the clipboard is emptied if it
                    // still holds exactly that text.
                    emptyClipboardIfEquals(url);
                    extractAuthentificationResult(url, future);
                    return future;
                } else {
                    JOptionPane.showMessageDialog(launcherFrame, "Veuillez entrer l'URL finale après la connexion !", "URL invalide", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            // The frame becomes visible only later, in init on the JavaFX thread, so start returns
            // the future right away.
            MicrosoftLoginFrame frame = new MicrosoftLoginFrame(future);
            frame.setLocationRelativeTo(launcherFrame);
            return future;
        }
    }

    private static void emptyClipboardIfEquals(String string) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
            if(string.equals(contents)) {
                StringSelection selection = new StringSelection("");
                clipboard.setContents(selection, selection);
            }
        } catch (UnsupportedFlavorException e) {
            // ignore
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Clearing cookies means the embedded page never reuses a session from an earlier sign-in
        // in this JVM.
        cookieManager.getCookieStore().removeAll();
        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.setJavaScriptEnabled(true);
        jfxPanel.setScene(new Scene(webView, jfxPanel.getWidth(), jfxPanel.getHeight()));
        webEngine.locationProperty().addListener(this::onLocationChange);
        webEngine.load(START_URL);
        setVisible(true);
    }

    private void onLocationChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Runs on the JavaFX thread for every navigation. Any address starting with the redirect
        // URL ends the flow and closes the frame.
        if(newValue.startsWith(END_URL)) {
            this.dispose();
            extractAuthentificationResult(newValue, future);
        }
    }

    private static void extractAuthentificationResult(String url, CompletableFuture<MicrosoftAuthResult> future) {
        try {
            Map<String, String> parameters = extractParameters(url);
            String error = parameters.get("error");
            if(error == null) {
                // The expiry is stored as absolute seconds: if the current time is 1000 and
                // expires_in is 3600, expireAt is 4600. A missing expires_in makes parseLong throw
                // NumberFormatException, which fails the future below.
                final long expireAt = Utils.currentTimeSec() + Long.parseLong(parameters.get("expires_in"));
                future.complete(new MicrosoftAuthResult(Authentification.microsoftAuthTokens(new AuthTokens(parameters.get("access_token"), parameters.get("refresh_token"))), expireAt));
            } else if(error.equals("access_denied")) {
                future.cancel(false);
            } else {
                String errorDescription = parameters.get("error_description");
                // The description, when present, is appended on its own line: "invalid_request"
                // plus "bad scope" becomes "invalid_request\nbad scope".
                if(errorDescription != null) error += "\n" + errorDescription;
                throw new MicrosoftAuthenticationException(error);
            }
        } catch (Throwable e) {
            // Every failure in parsing or token exchange ends up here, so the caller only ever
            // sees it through the future.
            future.completeExceptionally(e);
        }
    }

    private static Map<String, String> extractParameters(String url) throws MicrosoftAuthenticationException {
        final int firstHashIndex = url.indexOf('#');
        // Exactly one '#' is required, because the parameters come from the fragment after it;
        // none or several is rejected.
        if(firstHashIndex <= -1 || firstHashIndex != url.lastIndexOf('#')) {
            throw new MicrosoftAuthenticationException("Invalid return URL");
        }
        String[] params = url.split("#", 2)[1].split("&");

        Map<String, String> result = new HashMap<>();

        for (String param : params) {
            // Splitting at the first '=' keeps any later '=' in the value. A parameter without '='
            // makes bit[1] throw ArrayIndexOutOfBoundsException, which the caller turns into a
            // failed future.
            String[] bit = param.split("=", 2);
            try {
                // Values are percent-decoded, so "b=x%20y" stores "x y"; a repeated key keeps its
                // last value.
                result.put(bit[0], URLDecoder.decode(bit[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new MicrosoftAuthenticationException(e);
            }
        }

        return result;
    }
}
