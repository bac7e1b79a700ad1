/*
 * Drives Microsoft sign-in end to end. Each test opens a sign-in window, finds its JavaFX web
 * view, fills or clicks the page by script, and then checks the future that
 * MicrosoftLoginFrame.start or Authentification returns. The shared helper onSignInPage polls the
 * open windows until the page is loaded, so the tests need no handle on the window they started.
 * Setup resets the home folder and starts the local sign-in server before the LauncherFrame is
 * built, and all tests share that one frame.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;
import fr.cylaria.mclauncherlib.Authentification;
import fr.litarvan.openauth.microsoft.AuthTokens;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Microsoft sign-in in the embedded browser against the stand-in sign-in, and Authentification's calls. */
class MicrosoftLoginTest {

    /**
     * Built once in start and shared by every test; its invokeAndWait runs the Swing-side steps.
     */
    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        // This server answers the sign-in page, token and profile requests that the tests make.
        TestSupport.startStandIn();
        frame = new LauncherFrame();
    }

    /** Waits for the sign-in page in a browser window, then runs script in it; returns that window. */
    private static JFrame onSignInPage(String script) throws Exception {
        // Polls up to 600 times at 100 ms, about one minute, before giving up. A window found
        // before its page has loaded is tried again on the next pass.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                // Only a shown JFrame whose content pane is a JFXPanel is taken as a sign-in
                // window.
                if (window.isShowing() && window instanceof JFrame && ((JFrame) window).getContentPane() instanceof JFXPanel) {
                    JFXPanel panel = (JFXPanel) ((JFrame) window).getContentPane();
                    // The scene and WebEngine are read on the JavaFX application thread through
                    // Platform.runLater, as JavaFX requires. The FutureTask carries the answer
                    // back to this thread.
                    FutureTask<Boolean> run = new FutureTask<>(() -> {
                        if (panel.getScene() == null) return false;
                        WebEngine engine = ((WebView) panel.getScene().getRoot()).getEngine();
                        // The page counts as ready only once an element with id name exists, the
                        // player-name field of the form; before that the script would have nothing
                        // to act on.
                        if (engine.getDocument() == null || engine.getDocument().getElementById("name") == null) return false;
                        engine.executeScript(script);
                        return true;
                    });
                    Platform.runLater(run);
                    // get blocks until the JavaFX thread has run the task. False means the page is
                    // not ready yet, so the search goes on.
                    if (run.get()) return (JFrame) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No sign-in page");
    }

    /**
     * Calls MicrosoftLoginFrame.start through the frame's invokeAndWait and hands back the future
     * it returns. The tests then complete or cancel that future through the page.
     */
    private static CompletableFuture<MicrosoftAuthResult> startLogin() throws Exception {
        return frame.invokeAndWait(() -> MicrosoftLoginFrame.start(frame));
    }

    @Test
    void signInWithAName() throws Exception {
        CompletableFuture<MicrosoftAuthResult> future = startLogin();
        // Types a valid name of three to sixteen word characters and submits the form; its
        // redirect carries the new tokens.
        onSignInPage("document.getElementById('name').value = 'Alex_MS'; document.getElementById('login').click();");
        MicrosoftAuthResult result = future.get(30, TimeUnit.SECONDS);
        assertEquals("Alex_MS", result.profile.getName());
        // A 32-character id is a UUID written without its dashes.
        assertEquals(32, result.profile.getId().length());
        // Signing in again with the refresh token must give the same profile, which shows the
        // token was issued for this name.
        assertEquals("Alex_MS", Authentification.microsoftAuthRefreshToken(result.refreshToken).getProfile().getName());
    }

    @Test
    void refusingOrClosingAddsNothing() throws Exception {
        CompletableFuture<MicrosoftAuthResult> refused = startLogin();
        onSignInPage("document.getElementById('deny').click();");
        // Waits up to 300 × 100 ms, about 30 s, for the refusal to reach the future.
        for (int i = 0; i < 300 && !refused.isDone(); i++) Thread.sleep(100);
        assertTrue(refused.isCancelled());

        CompletableFuture<MicrosoftAuthResult> closed = startLogin();
        // The empty script only waits until the page is loaded, so the close below happens on a
        // sign-in page.
        JFrame window = onSignInPage("");
        frame.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // Checked straight after invokeAndWait with no waiting, so closing must cancel the future
        // while the close event is handled.
        assertTrue(closed.isCancelled());
    }

    @Test
    void authentificationCalls() throws Exception {
        // The server takes the player name from the email: the local part steve.ms, with its dot
        // replaced by an underscore, gives steve_ms.
        fr.litarvan.openauth.microsoft.MicrosoftAuthResult result = Authentification.microsoftAuth("steve.ms@example.com", "secret");
        assertEquals("steve_ms", result.getProfile().getName());
        // An access token alone, with no refresh token, must be enough to read the profile.
        assertEquals("steve_ms", Authentification.microsoftAuthTokens(new AuthTokens(result.getAccessToken(), null)).getProfile().getName());
        // A refresh token the server never issued and an empty password are both refused, and each
        // must surface as MicrosoftAuthenticationException.
        assertThrows(MicrosoftAuthenticationException.class, () -> Authentification.microsoftAuthRefreshToken("unknown"));
        assertThrows(MicrosoftAuthenticationException.class, () -> Authentification.microsoftAuth("steve.ms@example.com", ""));

        // microsoftAuthWeb blocks until the page is answered, so it runs on another thread while
        // this one fills in the page. Its checked exception is wrapped because a Supplier cannot
        // throw one.
        Future<fr.litarvan.openauth.microsoft.MicrosoftAuthResult> web = CompletableFuture.supplyAsync(() -> {
            try {
                return Authentification.microsoftAuthWeb();
            } catch (MicrosoftAuthenticationException e) {
                throw new RuntimeException(e);
            }
        });
        onSignInPage("document.getElementById('name').value = 'Web_1'; document.getElementById('login').click();");
        assertEquals("Web_1", web.get(30, TimeUnit.SECONDS).getProfile().getName());
    }
}
