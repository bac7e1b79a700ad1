/*
 * Scans the game's output line by line, echoing each line to stdout while a small state machine
 * decides what to keep. It first stores general output up to a size limit. It switches to
 * capturing a crash report between start and end markers, or stops on a restart-for-update marker,
 * and a username-change marker replaces the selected CrackedSavedAccount along the way.
 * processOutput must run to the end of the stream before getLoggingState and getValue reflect the
 * whole session.
 */
package fr.cylaria.launcher.game;

import com.sun.istack.internal.NotNull;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.settings.SavedAccount;
import fr.cylaria.launcher.settings.SavedAccountsList;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public final class GameLogAnalyser {

    /**
     * States with noLog are terminal: handleLine ignores every later line once one is reached.
     * knownCloseReason tells GameLauncher that the exit needs no crash panel.
     */
    public enum LoggingState {
        LOGGING_ALL,
        /**
         * In IDLE, general output is no longer stored, but the markers are still recognised.
         */
        IDLE,
        LOGGING_CRASH_REPORT,
        CRASH_REPORT_ENDED(true, false),
        RESTART_FOR_UPDATE(true, true);

        public final boolean noLog;
        public final boolean knownCloseReason;

        LoggingState() {
            this(false, false);
        }

        LoggingState(boolean noLog, boolean knownCloseReason) {
            this.noLog = noLog;
            this.knownCloseReason = knownCloseReason;
        }
    }

    // ISO-8859-1 on Windows, platform default elsewhere
    private static final Charset charset = OperatingSystem.CURRENT == OperatingSystem.WINDOWS ? StandardCharsets.ISO_8859_1
            : Charset.defaultCharset();
    /**
     * Character limit for general output. Once an append pushes the buffer past it, the buffer is
     * cleared and the state becomes IDLE; for example, reaching 32800 characters drops everything
     * stored so far.
     */
    private static final int maxAllStoreLength = 32768;
    /**
     * Matches lines such as [12:34:56] [Client thread/INFO]: [a.b:c]: ---- Minecraft Crash Report
     * ----, with an optional bracketed tag before the colon. The end pattern captures the saved
     * report path in group 1.
     */
    private static final Pattern crashReportStartPattern = Pattern.compile("\\[\\d{2}:\\d{2}:\\d{2}] \\[Client thread/[A-Z]+](?: \\[[A-Z]+])?: \\[[\\w.:]+]: ---- Minecraft Crash Report ----");
    private static final Pattern crashReportEndPattern = Pattern.compile("\\[\\d{2}:\\d{2}:\\d{2}] \\[Client thread/[A-Z]+](?: \\[[A-Z]+])?: \\[[\\w.:]+]: #@!@# Game crashed! Crash report saved to: #@!@# (.*)");
    private static final Pattern restartForUpdatePattern = Pattern.compile("\\[\\d{2}:\\d{2}:\\d{2}] \\[Netty Client IO #\\d+/INFO]: ----- Restart For Update Required -----");
    /**
     * Group 1 is the new name: 3 to 16 letters, digits or underscores.
     */
    private static final Pattern restartForUserChangePattern = Pattern.compile("\\[\\d{2}:\\d{2}:\\d{2}] \\[Netty Client IO #\\d+/INFO]: ----- Changing username to ([a-zA-Z0-9_]{3,16}) -----");

    @NotNull
    private LoggingState loggingState = LoggingState.LOGGING_ALL;
    private final StringBuilder builder = new StringBuilder(maxAllStoreLength);

    private final LauncherFrame launcherFrame;
    private final BufferedReader reader;

    public GameLogAnalyser(LauncherFrame launcherFrame, InputStream input) {
        this.launcherFrame = launcherFrame;
        this.reader = new BufferedReader(new InputStreamReader(input, charset));
    }

    public void processOutput() {
        String line;
        try {
            // Returns when the game closes its output; a read error is printed and ends processing
            // early.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                handleLine(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleLine(String line) {
        if (loggingState.noLog) {
            return;
        }
        // Inside a crash report every line is kept until the end marker. The marker's path is
        // appended in place of the marker line itself, and the state change stops all further
        // handling.
        if (loggingState == LoggingState.LOGGING_CRASH_REPORT) {
            Matcher endMatcher;
            if ((endMatcher = crashReportEndPattern.matcher(line)).matches()) {
                builder.append("\nCrash report saved to: ").append(endMatcher.group(1));
                loggingState = LoggingState.CRASH_REPORT_ENDED;
            } else {
                builder.append(line).append("\n");
            }
        } else {
            Matcher userChangeMatcher;
            // A crash-report start discards the stored general output and writes its own header;
            // since the state is no longer LOGGING_ALL, the marker line itself is not appended
            // below.
            if (crashReportStartPattern.matcher(line).matches()) {
                loggingState = LoggingState.LOGGING_CRASH_REPORT;
                builder.setLength(0);
                builder.append("---- Minecraft Crash Report ----\n");
            } else if (restartForUpdatePattern.matcher(line).matches()) {
                // The restart marker clears the buffer and is terminal, so getValue returns an
                // empty string afterwards.
                loggingState = LoggingState.RESTART_FOR_UPDATE;
                builder.setLength(0);
            } else if ((userChangeMatcher = restartForUserChangePattern.matcher(line)).matches()) {
                // The username-change line is still appended below while general logging is
                // active.
                handleChangeUser(userChangeMatcher.group(1));
            }
            if (loggingState == LoggingState.LOGGING_ALL) {
                builder.append(line).append("\n");
                if (builder.length() > maxAllStoreLength) {
                    builder.setLength(0);
                    loggingState = LoggingState.IDLE;
                }
            }
        }
    }

    /**
     * Only a CrackedSavedAccount is renamed: it is removed at the selected index, a new one with
     * the new name is added, and the main panel is updated to show it. For any other account type,
     * a modal error dialog blocks this reading thread until it is dismissed.
     */
    private void handleChangeUser(String newUsername) {
        SavedAccountsList savedAccountsList = Settings.settings.connectedAccounts;
        SavedAccount currentAccount = savedAccountsList.getSelectedAccount();
        if (currentAccount instanceof SavedAccount.CrackedSavedAccount) {
            savedAccountsList.removeAccount(savedAccountsList.selectedIndex);
            SavedAccount newSavedAccount = new SavedAccount.CrackedSavedAccount(newUsername);
            savedAccountsList.addAccount(newSavedAccount);
            launcherFrame.mainPanel.updateSelectedAccountInfo(newSavedAccount);
        } else {
            JOptionPane.showMessageDialog(launcherFrame,
                    "Une migration de pseudo de compte crack a été détectée, mais le compte sélectionné est un compte premium. Impossible de changer le pseudo automatiquement.\nNouveau pseudo : " + newUsername,
                    "Cylaria Launcher - Changement de pseudo", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Trimmed text of whatever the current state stored: general output, a crash report, or
     * nothing.
     */
    public String getValue() {
        return builder.toString().trim();
    }

    public LoggingState getLoggingState() {
        return loggingState;
    }
}
