/*
 * Runs the launcher's Play path end to end against the local HTTPS server. The game files are
 * placed under its data folder, and each test scripts the output of a compiled game jar. play()
 * presses Enter on the main panel and polls a condition, so each test sets up its game jar and any
 * dialog answers first. The tests share one frame, one offline account and the betterfps setting
 * made in start(), and game files left by one test stay for the next.
 */
package fr.cylaria.launcher.game;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.panels.CrashPanel;
import fr.cylaria.launcher.settings.SavedAccount;
import fr.cylaria.launcher.settings.Settings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;

import static fr.cylaria.launcher.TestSupport.gameDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Play: the update job brings the game files, then the game starts and its ending is handled. */
class UpdateAndPlayTest {

    /**
     * Folder under the server's data whose contents the tests expect the update to bring into
     * gameDir.
     */
    private static final File source = new File(TestSupport.data, "launcherupdate/minecraft_base");
    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        TestSupport.startStandIn();
        TestSupport.write(new File(source, "libs/org/lib.txt"), "not a jar");
        // A jar holding only a manifest, since no entries are given; the first test checks that it
        // reaches gameDir.
        TestSupport.jar(new File(source, "libs/org/lib.jar"), new java.util.jar.Manifest(), source);
        TestSupport.write(new File(source, "config.txt"), "served");
        // With the betterfps setting turned on below, this file is expected in gameDir after the
        // update.
        TestSupport.write(new File(TestSupport.data, "launcherupdate/betterfps/betterfps.jar"), "mod");
        frame = new LauncherFrame();
        Settings.settings.connectedAccounts.addAccount(new SavedAccount.CrackedSavedAccount("Player_1"));
        Settings.settings.additionalMods.betterfps = true;
        frame.invokeAndWait(frame::displayMainPanel);
    }

    /** Presses Enter on the main panel, then waits at most a minute for done. */
    private static void play(BooleanSupplier done) throws Exception {
        // Calls the main panel's key handler directly on the event thread, so no window focus is
        // needed.
        frame.invokeAndWait(() -> frame.mainPanel.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        // Polls every 100 ms, up to 600 times. The 300 ms pause after gives work still queued when
        // done turns true time to finish.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(100);
        Thread.sleep(300);
    }

    @Test
    void updatesThenCrashIsShown() throws Exception {
        // A file the update removes, a save it keeps, and a local change it replaces with the
        // served text.
        TestSupport.write(new File(gameDir, "old.txt"), "extra file");
        TestSupport.write(new File(gameDir, "saves/world/level.dat"), "kept");
        TestSupport.write(new File(gameDir, "config.txt"), "changed locally");
        // The game prints the crash header, then an Error line holding its arguments and JVM
        // options, then the saved-report line, and exits with -1.
        TestSupport.gameJar(new File(source, "cylaria.jar"),
                "String p = \"[12:00:00] [Client thread/FATAL] [STDOUT]: [net.minecraft.init.Bootstrap:printToSYSOUT:629]: \";"
                        + "System.out.println(p + \"---- Minecraft Crash Report ----\"); System.out.println(\"java.lang.Error: \" + String.join(\" \", args) + \" \" + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());"
                        + "System.out.println(p + \"#@!@# Game crashed! Crash report saved to: #@!@# crash.txt\"); System.exit(-1);");

        play(() -> frame.getContentPane() instanceof CrashPanel);

        assertTrue(frame.getContentPane() instanceof CrashPanel);
        String shown = TestSupport.texts(frame.getContentPane());
        assertTrue(shown.startsWith("Le jeu a planté !\n---- Minecraft Crash Report ----\njava.lang.Error: --username=Player_1"), shown);
        // The printed options prove the launcher passed the 2 GB heap limit and the game folder.
        assertTrue(shown.contains("-Xmx2G") && shown.contains("--gameDir " + gameDir.getAbsolutePath()), shown);
        assertFalse(new File(gameDir, "old.txt").exists());
        assertTrue(new File(gameDir, "saves/world/level.dat").exists());
        assertEquals("served", new String(Files.readAllBytes(new File(gameDir, "config.txt").toPath())));
        assertTrue(new File(gameDir, "betterfps.jar").exists());
        assertTrue(new File(gameDir, "libs/org/lib.jar").exists());
    }

    @Test
    void restartForUpdateUpdatesAndStartsAgain() throws Exception {
        // Each start is counted in logs/, which the update leaves alone; the first asks for a restart.
        TestSupport.gameJar(new File(source, "cylaria.jar"),
                "java.io.File runs = new java.io.File(\"logs/runs\"); runs.getParentFile().mkdirs();"
                        + "boolean first = !runs.exists(); java.nio.file.Files.write(runs.toPath(), \"x\".getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);"
                        + "if (first) System.out.println(\"[12:00:00] [Netty Client IO #1/INFO]: ----- Restart For Update Required -----\");");
        // A test run before may have left the crash panel showing.
        frame.invokeAndWait(frame::displayMainPanel);

        // The answer runs on its own thread because play() blocks while the restart dialog waits.
        Thread answer = new Thread(() -> {
            try {
                TestSupport.answerDialog(JOptionPane.YES_OPTION);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        File runs = new File(gameDir, "logs/runs");
        // Two bytes mean the game started twice, and waiting for it to stop as well keeps the
        // checks after both runs.
        play(() -> runs.length() == 2 && !frame.gameLauncher.isRunning());
        answer.join();

        assertEquals(2, new File(gameDir, "logs/runs").length());
        assertTrue(frame.getContentPane() == frame.mainPanel);
    }

    @Test
    void unreachableHostIsReported() throws Exception {
        frame.invokeAndWait(frame::displayMainPanel);
        // With the server down the update cannot connect; finally restarts it for the other tests
        // in this JVM.
        TestSupport.stopStandIn();
        try {
            Thread answer = new Thread(() -> {
                try {
                    assertTrue(TestSupport.answerDialog(JOptionPane.OK_OPTION).startsWith("Impossible de mettre à jour le jeu"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            // Done once the answer thread has closed the error dialog.
            play(() -> !answer.isAlive());
        } finally {
            TestSupport.startStandIn();
        }
    }
}
