/*
 * Builds crash panels directly from scripted game output and log files. It then checks their text,
 * the report sent to the local HTTPS server, and how failures show. send() presses the panel's
 * first rounded button and answers two dialogs, first the confirmation and then the result, whose
 * message it returns. One test stops the server to force a send error and restarts it in finally,
 * because the other tests in the JVM share it.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.game.GameLogAnalyser;
import fr.cylaria.launcher.gui.components.buttons.AbstractButton;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.panels.CrashPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The crash panel: what it shows, sending the report, and its errors. */
class CrashReportTest {

    /**
     * Log prefix used on every crash report line fed to the analyser.
     */
    private static final String crashLine = "[12:00:00] [Client thread/FATAL] [STDOUT]: [net.minecraft.init.Bootstrap:printToSYSOUT:629]: ";
    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        TestSupport.startStandIn();
        frame = new LauncherFrame();
    }

    /**
     * Builds and shows the panel on the event thread and hands it back through invokeAndWait.
     */
    private static CrashPanel show(GameLogAnalyser analyser, File log) throws Exception {
        return frame.invokeAndWait(() -> {
            CrashPanel panel = new CrashPanel(frame, analyser, log);
            frame.setContentPane(panel);
            return panel;
        });
    }

    /** Presses the send button, confirms, and returns the message shown after. */
    private static String send(CrashPanel panel) throws Exception {
        AbstractButton button = TestSupport.find(panel, CTextRoundedBackgroundButton.class).get(0);
        // Pressed with invokeLater, since the press opens modal dialogs that answerDialog must
        // close from this thread.
        frame.invokeLater(() -> button.simulatePress(null));
        TestSupport.answerDialog(JOptionPane.OK_OPTION);
        return TestSupport.answerDialog(JOptionPane.OK_OPTION);
    }

    @Test
    void reportIsSentWithTheLogTail() throws Exception {
        GameLogAnalyser analyser = TestSupport.analyse(frame, "[12:00:00] [Client thread/INFO]: Setting user: P\n" + crashLine + "---- Minecraft Crash Report ----\n"
                + "Description: boom\n" + crashLine + "#@!@# Game crashed! Crash report saved to: #@!@# c.txt\n");
        StringBuilder log = new StringBuilder();
        // Over 200,000 characters of ASCII lines, more than the 128 KiB tail, and bytes match
        // characters.
        for (int i = 0; log.length() < 200_000; i++) log.append("[12:00:00] [Client thread/INFO]: line ").append(i).append('\n');
        File logFile = new File(TestSupport.gameDir, "logs/latest.log");
        TestSupport.write(logFile, log.toString());

        CrashPanel panel = show(analyser, logFile);
        assertTrue(TestSupport.texts(panel).startsWith("Le jeu a planté !\n---- Minecraft Crash Report ----\nDescription: boom\n\nCrash report saved to: c.txt"));
        assertEquals("Le rapport d'erreur a été envoyé !", send(panel));
        // A sent report disables the send button.
        assertFalse(TestSupport.find(panel, CTextRoundedBackgroundButton.class).get(0).isEnabled());

        File[] reports = new File(TestSupport.data, "error_reports").listFiles();
        assertEquals(1, reports.length);
        byte[] all = log.toString().getBytes(StandardCharsets.UTF_8);
        // The expected tail: with L bytes, start begins at L − 131072 + 2 and moves forward to
        // just after the next newline, so it holds only whole lines. For L = 200,010, start begins
        // at 68,940.
        int start = all.length - 1024 * 128 + 2;
        while (all[start - 1] != '\n') start++;
        assertArrayEquals(Arrays.copyOfRange(all, start, all.length), Files.readAllBytes(new File(reports[0], "gamelog.log").toPath()));
        // error_report.txt holds exactly the analyser's value.
        assertEquals(analyser.getValue(), new String(Files.readAllBytes(new File(reports[0], "error_report.txt").toPath()), StandardCharsets.UTF_8));

        // The first AbstractButton closes the panel.
        frame.invokeAndWait(() -> TestSupport.find(panel, AbstractButton.class).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() != panel, "closed");
    }

    @Test
    void sendingToAStoppedServerIsReported() throws Exception {
        File logFile = new File(TestSupport.gameDir, "logs/latest.log");
        TestSupport.write(logFile, "short log\n");
        // There is no end line after the header, so the panel says the report's end was not found.
        CrashPanel panel = show(TestSupport.analyse(frame, crashLine + "---- Minecraft Crash Report ----\nDescription: cut\n"), logFile);
        assertTrue(TestSupport.texts(panel).contains("La fin du crash report n'a pas pu être trouvée !"));
        TestSupport.stopStandIn();
        try {
            assertTrue(send(panel).startsWith("Une erreur est survenue lors de l'envoi du rapport d'erreur :"));
        } finally {
            TestSupport.startStandIn();
        }
        // The failed send leaves one file in the launcher's error-reports folder, holding the
        // connection exception.
        File[] errorReports = new File(TestSupport.launcherDir, "error-reports").listFiles();
        assertEquals(1, errorReports.length);
        assertTrue(new String(Files.readAllBytes(errorReports[0].toPath()), StandardCharsets.UTF_8).contains("java.net.ConnectException"));
    }

    @Test
    void withoutLogsNothingCanBeSent() throws Exception {
        // With a null log file and output that has no crash header, the panel reports an abnormal
        // end and offers nothing to send.
        CrashPanel panel = show(TestSupport.analyse(frame, "[12:00:00] [Client thread/INFO]: log line\n".repeat(1000)), null);
        assertTrue(TestSupport.texts(panel).startsWith("Le jeu s'est terminé de façon anormale !\n<Aucun logs ne sont disponibles>"));
        assertFalse(TestSupport.find(panel, CTextRoundedBackgroundButton.class).get(0).isEnabled());
    }
}
