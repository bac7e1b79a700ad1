/*
 * Drives the account panels through their buttons on the event thread; both tests share the frame
 * and the global settings. Offline accounts are added through the connection panel's text field
 * and first button, then chosen and removed from the selection panel. Each change is checked on
 * the shown panel, in Settings or in settings.json.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.gui.components.buttons.AbstractButton;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.components.buttons.CTransitionTexturedButton;
import fr.cylaria.launcher.gui.panels.AccountConnectionPanel;
import fr.cylaria.launcher.gui.panels.AccountSelectionPanel;
import fr.cylaria.launcher.settings.Settings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Adding offline accounts, then choosing and removing them. */
class AccountPanelsTest {

    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        frame = new LauncherFrame();
        // With no account saved yet, asking for the main panel shows the connection panel instead.
        frame.invokeAndWait(frame::displayMainPanel);
    }

    /**
     * Fills and submits in one event-thread task, so no other event runs between them.
     */
    private static void addOffline(String name) throws Exception {
        frame.invokeAndWait(() -> {
            TestSupport.find(frame.getContentPane(), JTextField.class).get(0).setText(name);
            TestSupport.find(frame.getContentPane(), CTextRoundedBackgroundButton.class).get(0).simulatePress(null);
        });
    }

    /** The account cards (wide) or their remove buttons (narrow) of the selection panel. */
    private static List<CTransitionTexturedButton> buttons(boolean cards) {
        List<CTransitionTexturedButton> buttons = TestSupport.find(frame.getContentPane(), CTransitionTexturedButton.class);
        // Keeps the buttons wider than 100 pixels when cards is true and the narrower ones when
        // false.
        buttons.removeIf(button -> (button.getWidth() > 100) != cards);
        return buttons;
    }

    @Test
    void addChooseAndRemoveAccounts() throws Exception {
        assertTrue(frame.getContentPane() instanceof AccountConnectionPanel, "no account saved yet");
        addOffline("First_1");
        assertTrue(frame.getContentPane() == frame.mainPanel);
        assertTrue(TestSupport.texts(frame.mainPanel).contains("First_1\nCompte Crack"));

        frame.invokeAndWait(frame::displayAccountSelectionPanel);
        // On the selection panel the first rounded button opens the connection panel to add
        // another account.
        frame.invokeAndWait(() -> TestSupport.find(frame.getContentPane(), CTextRoundedBackgroundButton.class).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() instanceof AccountConnectionPanel);
        addOffline("Second_2");
        // The new account at index 1 becomes the selected one.
        assertEquals(1, Settings.settings.connectedAccounts.selectedIndex);

        frame.invokeAndWait(frame::displayAccountSelectionPanel);
        assertEquals(2, buttons(true).size());
        frame.invokeAndWait(() -> buttons(true).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() == frame.mainPanel);
        assertTrue(TestSupport.texts(frame.mainPanel).contains("First_1"));
        // The choice is saved to disk at once, with the first account's index 0.
        assertTrue(new String(Files.readAllBytes(new File(TestSupport.launcherDir, "settings.json").toPath())).contains("\"selectedIndex\":0"));

        frame.invokeAndWait(frame::displayAccountSelectionPanel);
        // Removing the selected first account selects the remaining one and keeps the selection
        // panel open.
        frame.invokeAndWait(() -> buttons(false).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() instanceof AccountSelectionPanel);
        assertEquals("Second_2", Settings.settings.connectedAccounts.getSelectedAccount().username);
        frame.invokeAndWait(() -> buttons(false).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() instanceof AccountConnectionPanel, "the last account removed");
        assertTrue(TestSupport.find(frame.getContentPane(), CTransitionTexturedButton.class).isEmpty(), "no way back");
    }

    @Test
    void invalidNameSavesNothing() throws Exception {
        // The main panel is given as the panel the connection panel goes back to.
        frame.invokeAndWait(() -> frame.displayAccountConnectionPanel(frame.mainPanel));
        int count = Settings.settings.connectedAccounts.getAccountsCount();
        // The press shows a modal dialog, so it is queued from another thread with invokeLater
        // while answerDialog runs here.
        new Thread(() -> frame.invokeLater(() -> {
            TestSupport.find(frame.getContentPane(), JTextField.class).get(0).setText("a-b");
            TestSupport.find(frame.getContentPane(), AbstractButton.class).get(0).simulatePress(null);
        })).start();
        // 0 is the value of JOptionPane.OK_OPTION; the name with a dash is refused.
        assertTrue(TestSupport.answerDialog(0).startsWith("Le pseudo doit contenir"));
        assertEquals(count, Settings.settings.connectedAccounts.getAccountsCount());

        // The first transition button returns to the main panel given above.
        frame.invokeAndWait(() -> TestSupport.find(frame.getContentPane(), CTransitionTexturedButton.class).get(0).simulatePress(null));
        assertTrue(frame.getContentPane() == frame.mainPanel, "the way back");
    }
}
