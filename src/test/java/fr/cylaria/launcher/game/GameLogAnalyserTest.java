/*
 * Feeds one game log line announcing a username change through GameLogAnalyser, using a shared
 * frame and the global settings. An offline account takes the new name and the main panel shows
 * it. For a Microsoft account a dialog comes up and the name stays.
 */
package fr.cylaria.launcher.game;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.settings.SavedAccount;
import fr.cylaria.launcher.settings.Settings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A username change announced by the game renames an offline account, and only an offline one. */
class GameLogAnalyserTest {

    /**
     * One line in the game's log format; both tests feed this same text.
     */
    private static final String change = "[12:00:00] [Netty Client IO #1/INFO]: ----- Changing username to New_Name -----\n";
    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        frame = new LauncherFrame();
    }

    @Test
    void offlineAccountIsRenamed() throws Exception {
        // Both tests rely on a newly added account becoming the selected one.
        Settings.settings.connectedAccounts.addAccount(new SavedAccount.CrackedSavedAccount("Old_Name"));
        frame.invokeAndWait(frame::displayMainPanel);
        assertEquals(GameLogAnalyser.LoggingState.LOGGING_ALL, TestSupport.analyse(frame, change).getLoggingState());
        assertEquals("New_Name", Settings.settings.connectedAccounts.getSelectedAccount().username);
        assertTrue(TestSupport.texts(frame.mainPanel).contains("New_Name"));
    }

    @Test
    void microsoftAccountIsNotRenamed() throws Exception {
        Settings.settings.connectedAccounts.addAccount(new SavedAccount.MicrosoftSavedAccount("Ms_Name", "r", "a", "u", Long.MAX_VALUE / 2, null));
        // The analysis runs on its own thread because it stops at a dialog until answerDialog
        // closes it.
        Thread game = new Thread(() -> TestSupport.analyse(frame, change));
        game.start();
        assertTrue(TestSupport.answerDialog(JOptionPane.OK_OPTION).endsWith("Nouveau pseudo : New_Name"));
        // Joined so the analysis is over before the name is checked.
        game.join();
        assertEquals("Ms_Name", Settings.settings.connectedAccounts.getSelectedAccount().username);
    }
}
