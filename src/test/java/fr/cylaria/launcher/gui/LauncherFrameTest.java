/*
 * Checks two window behaviours on one shared frame. F3 on the splash opens a debug window that
 * shows java.version. A close request while a game runs asks first, and answering No keeps both
 * the frame and the game.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher's window: keys on the splash, and closing while the game runs. */
class LauncherFrameTest {

    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        frame = new LauncherFrame();
    }

    /**
     * Null when no showing frame has a title ending in "Informations de débogage".
     */
    private static Frame debugWindow() {
        for (Frame window : Frame.getFrames()) {
            if (window.isShowing() && window.getTitle().endsWith("Informations de débogage")) return window;
        }
        return null;
    }

    @Test
    void f3OnTheSplashShowsTheDebugWindow() throws Exception {
        // Real key events go through Robot: the pointer is moved over the frame and focus is
        // requested so F3 reaches it. waitForIdle lets the focus change finish first.
        Robot robot = new Robot();
        robot.mouseMove(frame.getX() + 500, frame.getY() + 300);
        frame.invokeAndWait(() -> frame.requestFocus());
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_F3);
        robot.keyRelease(KeyEvent.VK_F3);
        // Waits up to 10 seconds.
        for (int i = 0; i < 100 && debugWindow() == null; i++) Thread.sleep(100);
        Frame debug = debugWindow();
        assertTrue(debug != null);
        assertTrue(TestSupport.texts(debug).contains("java.version: "));
        frame.invokeAndWait(() -> debug.dispose());
    }

    @Test
    void closingWhileTheGameRunsAsksFirst() throws Exception {
        // The game sleeps 5 seconds, long enough to stay running while the window is closed.
        TestSupport.gameJar(new File(TestSupport.gameDir, "cylaria.jar"), "Thread.sleep(5000);");
        Thread game = new Thread(() -> {
            try {
                frame.gameLauncher.launch(TestSupport.gameDir, "Player_1", null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        for (int i = 0; i < 100 && !frame.gameLauncher.isRunning(); i++) Thread.sleep(100);
        // Queued with invokeLater because the close shows a modal dialog that is answered from
        // this thread.
        frame.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(TestSupport.answerDialog(JOptionPane.NO_OPTION).startsWith("Le jeu est actuellement en cours d'exécution."));
        assertTrue(frame.isDisplayable());
        assertTrue(frame.gameLauncher.isRunning());
        // Joined so the game ends before the next test.
        game.join();
    }
}
