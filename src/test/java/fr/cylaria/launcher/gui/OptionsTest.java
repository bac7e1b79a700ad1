/*
 * Tests the options dialog through its Swing controls. open builds and shows an OptionFrame, set
 * writes values into its widgets on the frame's thread, and close sends a window-closing event, on
 * which the dialog checks and saves the values. The assertions then read the global
 * Settings.settings, settings.json and the RAM arguments. Because the tests share one
 * LauncherFrame and one static Settings object, values saved by one test are seen by the next.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.gui.components.CConfirmCheckbox;
import fr.cylaria.launcher.settings.Settings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The options dialog saves RAM, game folder and BetterFPS when closed, and refuses an invalid folder; a confirm box keeps the selection it is made with. */
class OptionsTest {

    private static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        frame = new LauncherFrame();
    }

    /**
     * Builds the dialog on the frame's thread but shows it with invokeLater, then polls up to 100
     * × 50 ms for it to appear.
     */
    private static OptionFrame open() throws Exception {
        OptionFrame options = frame.invokeAndWait(() -> new OptionFrame(frame));
        frame.invokeLater(() -> options.setVisible(true));
        for (int i = 0; i < 100 && !options.isShowing(); i++) Thread.sleep(50);
        return options;
    }

    /**
     * Controls are found by position: the first combo box is RAM, the first check box is the
     * default-folder switch (set when gameDir is null), and the second check box is BetterFPS.
     * Reordering the dialog's controls breaks these tests.
     */
    private static void set(OptionFrame options, int ram, String gameDir, boolean betterfps) throws Exception {
        frame.invokeAndWait(() -> {
            TestSupport.find(options.getContentPane(), JComboBox.class).get(0).setSelectedIndex(ram);
            List<JCheckBox> boxes = TestSupport.find(options.getContentPane(), JCheckBox.class);
            boxes.get(0).setSelected(gameDir == null);
            if (gameDir != null) TestSupport.find(options.getContentPane(), JTextField.class).get(0).setText(gameDir);
            boxes.get(1).setSelected(betterfps);
        });
    }

    /**
     * Dispatched with invokeLater rather than invokeAndWait, because closing may open a modal
     * error dialog that would block the call. invalidFolderIsRefused answers that dialog
     * afterwards.
     */
    private static void close(OptionFrame options) {
        frame.invokeLater(() -> options.dispatchEvent(new WindowEvent(options, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void optionsAreSavedAndShownAgain() throws Exception {
        File ownDir = new File(TestSupport.home, "own game");
        OptionFrame options = open();
        set(options, 3, ownDir.getPath(), true);
        close(options);
        // Waits up to 50 × 100 ms for the dialog to be disposed, giving the close time to finish
        // before the saved values are read.
        for (int i = 0; i < 50 && options.isDisplayable(); i++) Thread.sleep(100);

        assertEquals(ownDir, Settings.settings.getFinalGameDir());
        // The chosen folder is created on save when it does not exist yet.
        assertTrue(ownDir.isDirectory());
        // RAM index 3 gives 4 GB for both the minimum and the maximum heap.
        assertEquals(List.of("-Xms4G", "-Xmx4G"), OptionFrame.getRamArguments());
        String saved = new String(Files.readAllBytes(new File(TestSupport.launcherDir, "settings.json").toPath()));
        // saved is passed as the message, so a failure shows the file's text.
        assertTrue(saved.contains("\"ram\":3") && saved.contains("\"betterfps\":true"), saved);

        OptionFrame reopened = open();
        frame.invokeAndWait(() -> {
            assertEquals(3, TestSupport.find(reopened.getContentPane(), JComboBox.class).get(0).getSelectedIndex());
            // The field shows the absolute path even though the folder was set by its plain path.
            assertEquals(ownDir.getAbsolutePath(), TestSupport.find(reopened.getContentPane(), JTextField.class).get(0).getText());
            assertTrue(TestSupport.find(reopened.getContentPane(), JCheckBox.class).get(1).isSelected());
        });
        set(reopened, 1, null, false);
        close(reopened);
        for (int i = 0; i < 50 && reopened.isDisplayable(); i++) Thread.sleep(100);
        assertEquals(TestSupport.gameDir, Settings.settings.getFinalGameDir());
    }

    @Test
    void invalidFolderIsRefused() throws Exception {
        File aFile = new File(TestSupport.home, "a-file");
        // With a plain file as parent, a-file/game can never be created as a folder.
        TestSupport.write(aFile, "not a folder");
        File before = Settings.settings.getFinalGameDir();
        OptionFrame options = open();
        set(options, 0, new File(aFile, "game").getPath(), false);
        close(options);
        // answerDialog presses OK on the dialog and returns its message.
        assertEquals("Le chemin du répertoire de jeu est invalide !", TestSupport.answerDialog(JOptionPane.OK_OPTION));
        // After the refusal the dialog stays open and no setting changes: the game folder is
        // unchanged, and the RAM index 0 chosen here is not stored.
        assertTrue(options.isShowing());
        assertEquals(before, Settings.settings.getFinalGameDir());
        assertFalse(Settings.settings.gameSettings.ram == 0);
        frame.invokeAndWait(options::dispose);
    }

    @Test
    void confirmCheckboxStartsWithItsSelection() {
        // A confirm box built as selected must report itself selected, whatever its check function
        // returns.
        assertTrue(new CConfirmCheckbox("BetterFPS", true, value -> true).isSelected());
    }
}
