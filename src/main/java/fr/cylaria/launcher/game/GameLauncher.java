/*
 * Starts the game as a child JVM and supervises it until it exits. createProcessBuilder assembles
 * the command line from the game directory, the RAM options and the session values. launch starts
 * the process, minimizes the launcher frame and hands the merged output to a GameLogAnalyser,
 * which blocks until the stream ends. The analyser's final state then decides between a restart
 * prompt, a crash panel or nothing. gameProcess is shared by launch and closeProcess under this
 * object's monitor, so only one game runs per instance, and launch's finally always clears it.
 */
package fr.cylaria.launcher.game;

import com.sun.istack.internal.Nullable;

import fr.cylaria.launcher.Launcher;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.OptionFrame;
import fr.cylaria.launcher.gui.panels.CrashPanel;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.OperatingSystem;
import fr.cylaria.mclauncherlib.ClassPathBuilder;
import fr.cylaria.mclauncherlib.utils.files.FileLister;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public final class GameLauncher {

    private static final String mainClass = "net.minecraft.launchwrapper.Launch";
    private static final String assetsFolder = "assets";
    private static final String libsFolder = "libs";
    private static final String nativesFolder = "natives";
    private static final String mainJar = "cylaria.jar";

    /**
     * JVM tuning flags placed right after the java executable, before any OS-specific or memory
     * options.
     */
    private static final List<String> specialArgs = Arrays.asList(
            "-XX:-UseAdaptiveSizePolicy",
            "-XX:+UseConcMarkSweepGC");
    private static final List<String> vmArgs = Arrays.asList(
            "-Dfml.ignoreInvalidMinecraftCertificates=true",
            "-Dfml.ignorePatchDiscrepancies=true");

    private Process gameProcess;

    private final LauncherFrame launcherFrame;

    public GameLauncher(LauncherFrame launcherFrame) {
        this.launcherFrame = launcherFrame;
    }

    /**
     * Argument order matters: JVM options come first, then -cp and the main class, then the game
     * arguments that the main class reads.
     */
    private ProcessBuilder createProcessBuilder(File gameDir, String username, @Nullable String accessToken,
                                                @Nullable String uuid) {
        File assetsDir = new File(gameDir, assetsFolder);
        File libsDir = new File(gameDir, libsFolder);
        File nativesDir = new File(gameDir, nativesFolder);
        File mainJarFile = new File(gameDir, mainJar);

        ArrayList<String> command = new ArrayList<>(8);
        command.add(Constants.javaExecutablePath);
        command.addAll(specialArgs);

        if (OperatingSystem.CURRENT == OperatingSystem.OSX) {
            command.add("-Xdock:name=" + Launcher.serverName);
        }
        command.add("-Djava.library.path=" + nativesDir.getAbsolutePath());
        command.addAll(vmArgs);
        command.addAll(OptionFrame.getRamArguments());

        command.add("-cp");
        // The classpath holds every .jar file directly in libs, followed by the main game jar.
        command.add(new ClassPathBuilder(new FileLister(libsDir).onlyFiles().withExtension("jar").buildList())
                .add(mainJarFile).build());
        command.add(mainClass);

        command.add("--username=" + username);
        command.add("--accessToken");
        // With no access token the username is sent as the token value, so the option always has a
        // value.
        if (accessToken == null) {
            command.add(username);
        } else {
            command.add(accessToken);
        }
        command.add("--version");
        command.add("1.12.2");
        command.add("--gameDir");
        command.add(gameDir.getAbsolutePath());
        command.add("--assetsDir");
        command.add(assetsDir.getAbsolutePath());
        command.add("--assetIndex");
        command.add("1.12");
        command.add("--userProperties");
        command.add("{}");
        // The uuid pair is left out entirely when no uuid is supplied.
        if (uuid != null) {
            command.add("--uuid");
            command.add(uuid);
        }
        command.add("--userType");
        command.add("legacy");
        command.add("--tweakClass");
        command.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
        // Hide the access token from the printed command
        List<String> loggedCommand = new ArrayList<>(command);
        // Only the element after the first --accessToken is masked, and only in this copy; the
        // list actually run keeps the token.
        loggedCommand.set(loggedCommand.indexOf("--accessToken") + 1, "********");
        System.out.printf("Commande entière : %s%n", loggedCommand);

        // stderr is merged into stdout so the single stream read by GameLogAnalyser carries both;
        // the game's working directory is gameDir.
        return new ProcessBuilder(command)
                .directory(gameDir)
                .redirectErrorStream(true);

    }

    /**
     * Blocks the calling thread for the whole game session. Returns true only when the log showed
     * a restart-for-update and the user accepted; it returns false in every other case, including
     * when a game is already running.
     */
    public boolean launch(File gameDir, String username, @Nullable String accessToken, @Nullable String uuid)
            throws InterruptedException, IOException {
        try {
            // Sync to make sure closeProcess and launch are not called simultaneously; the local
            // copy stays usable after closeProcess clears the field from another thread
            Process process;
            synchronized (this) {
                if (gameProcess != null) {
                    return false;
                }

                process = gameProcess = createProcessBuilder(gameDir, username, accessToken, uuid).start();
            }
            long startTime = System.currentTimeMillis();
            GameLogAnalyser logAnalyser = new GameLogAnalyser(launcherFrame, process.getInputStream());
            launcherFrame.setState(Frame.ICONIFIED);

            // Reads until the game closes its output, so the waitFor that follows normally returns
            // almost at once.
            logAnalyser.processOutput();
            process.waitFor();
            launcherFrame.setState(Frame.NORMAL);

            GameLogAnalyser.LoggingState loggingState = logAnalyser.getLoggingState();
            // Known reasons for close that isn't an error
            if (loggingState.knownCloseReason) {
                // A finished crash report also counts as a known close reason, so that case
                // returns false here without showing the crash panel.
                if (loggingState == GameLogAnalyser.LoggingState.RESTART_FOR_UPDATE) {
                    return handleRestartForUpdate();
                }
                return false;
            }
            // Any other nonzero exit code shows the crash panel.
            if (process.exitValue() != 0) {
                File latestLogFile = new File(gameDir, "logs/latest.log");

                // latest.log is passed only if it was modified at or after startTime. For example,
                // a start at 1000 ms and a log at 900 ms means the log is from an earlier run, so
                // null is passed.
                launcherFrame.setContentPane(new CrashPanel(launcherFrame, logAnalyser,
                        startTime > latestLogFile.lastModified() ? null : latestLogFile));
                return false;
            }
            return false;
        } finally {
            // Runs even when an exception is thrown, so gameProcess is cleared and a later launch
            // is accepted.
            closeProcess();
        }
    }

    private boolean handleRestartForUpdate() {
        return JOptionPane.showConfirmDialog(launcherFrame,
                "Le jeu vient d'être mis à jour et nécessite d'être relancé. Souhaitez-vous le faire maintenant ?",
                "Cylaria Launcher - Mise à jour", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Does nothing when no process is set; a process that has already exited is only dropped from
     * the field.
     */
    public synchronized void closeProcess() {
        if (gameProcess != null) {
            if (gameProcess.isAlive()) {
                gameProcess.destroy();
                // Give the game up to 10 seconds to exit before forcing it
                boolean exited = false;
                try {
                    exited = gameProcess.waitFor(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupted wait leaves exited false, which leads to the forced kill
                    // below.
                    e.printStackTrace();
                }
                if (!exited) {
                    gameProcess.destroyForcibly();
                }
            }
            gameProcess = null;
        }
    }

    /**
     * Returns false both before launch and after closeProcess has cleared the field.
     */
    public boolean isRunning() {
        return gameProcess != null && gameProcess.isAlive();
    }
}
