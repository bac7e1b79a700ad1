/*
 * Modal options dialog. The constructor loads the RAM choice, the game directory and the BetterFPS
 * flag from Settings.settings into its controls, and processWindowEvent writes them back only when
 * the window closes. The RAM labels and the JVM heap arguments are two parallel static arrays,
 * chosen by the JVM's bitness. The saved setting is an index into both arrays, and clampRamIndex
 * bounds it before it is shown or used by getRamArguments.
 */
package fr.cylaria.launcher.gui;

import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.OperatingSystem;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public final class OptionFrame extends JDialog {

    // Ram
    private static String[] RAM_ARRAY;
    /**
     * Parallel to RAM_ARRAY: the entry at the same index is the heap size passed to the JVM, so
     * both arrays must keep the same length and order.
     */
    private static String[] RAM_ARGUMENTS;

    private final JComboBox<String> ramBox;
    private final JTextField gamedirField;
    private final JCheckBox defaultGamedirBox;
    private final JCheckBox betterfpsModBox;

    static {
        if (OperatingSystem.is32Bits) {
            RAM_ARRAY = new String[]{"1.5\u00a0Go", "2\u00a0Go (recommandé)"};
            RAM_ARGUMENTS = new String[]{"1536M", "2000M"};
        } else {
            RAM_ARRAY = new String[]{"1.5\u00a0Go", "2\u00a0Go (recommandé)", "3\u00a0Go", "4\u00a0Go"};
            RAM_ARGUMENTS = new String[]{"1536M", "2G", "3G", "4G"};
        }
    }

    public OptionFrame(LauncherFrame launcherFrame) {
        super(launcherFrame, "Options - Cylaria Launcher", true);

        setIconImage(LauncherFrame.iconImage);

        setResizable(false);
        // Null layout: every control is placed with setBounds, and y is the running vertical
        // position that each row advances.
        setLayout(null);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        int y = 15;

        // Ram label
        JLabel ramLabel = new JLabel("Ram:");
        ramLabel.setBounds(15, y, 150, 25);
        add(ramLabel);

        // Ram arrays
        ramBox = new JComboBox<>(RAM_ARRAY);
        ramBox.setBounds(150, y, 195, 25);
        // The saved value is an index, so clamping matters when it was saved under a longer list:
        // index 3 (4 Go) on a 32-bit JVM becomes 1.
        ramBox.setSelectedIndex(clampRamIndex(Settings.settings.gameSettings.ram));
        add(ramBox);
        y += 25;

        if (OperatingSystem.is32Bits) {
            JLabel ramWarningLabel = new JLabel("La RAM est limitée à 2\u00a0Go par la version 32 bits de Java !");
            ramWarningLabel.setBounds(25, y, 355, 20);
            ramWarningLabel.setForeground(Color.RED);
            add(ramWarningLabel);
            y += 20;
        }

        y += 20;

        // Game dir
        JLabel gamedirLabel = new JLabel("Répertoire de jeu:");
        gamedirLabel.setBounds(15, y, 150, 25);
        add(gamedirLabel);

        gamedirField = new JTextField();
        gamedirField.setBounds(150, y, 195, 25);

        defaultGamedirBox = new JCheckBox("Utiliser le répertoire par défaut");
        y += 25;
        defaultGamedirBox.setBounds(25, y, 195, 25);
        // Ticking clears and locks the path field; unticking only unlocks it, so the field comes
        // back empty.
        defaultGamedirBox.addChangeListener(e -> {
            if (defaultGamedirBox.isSelected()) {
                gamedirField.setText("");
                gamedirField.setEnabled(false);
            } else {
                gamedirField.setEnabled(true);
            }
        });
        // A null directory stands for the default, which is why the box starts ticked.
        File gameDir = Settings.settings.getSettingGameDir();
        if (gameDir == null) {
            defaultGamedirBox.setSelected(true);
            gamedirField.setEnabled(false);
        } else {
            defaultGamedirBox.setSelected(false);
            gamedirField.setEnabled(true);
            gamedirField.setText(gameDir.getAbsolutePath());
        }
        add(gamedirField);
        add(defaultGamedirBox);
        y += 35;

        // Additional mods
        JLabel additionalMods = new JLabel("Mods supplémentaires:");
        additionalMods.setBounds(15, y, 150, 20);
        add(additionalMods);

        y += 20;
        betterfpsModBox = new JCheckBox("BetterFPS (Version Beta)");
        betterfpsModBox.setBounds(25, y, 150, 20);
        betterfpsModBox.setSelected(Settings.settings.additionalMods.betterfps);
        add(betterfpsModBox);

        // Height is the final y plus 70, so the dialog is 20 pixels taller when the 32-bit warning
        // row is shown.
        setSize(380, y + 20 + 50);
        setLocationRelativeTo(launcherFrame);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Returning early on a bad path skips super.processWindowEvent, so the dialog is not
        // disposed and stays open.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            File gameDir;
            if (defaultGamedirBox.isSelected()) {
                gameDir = null;
            } else {
                String gameDirPath = gamedirField.getText().trim();
                // A blank path is treated as choosing the default, and the box is ticked to match.
                if (gameDirPath.isEmpty()) {
                    gameDir = null;
                    defaultGamedirBox.setSelected(true);
                } else {
                    gameDir = new File(gameDirPath);
                    // A missing directory is created here; the error appears only if it can't be
                    // created.
                    if (!gameDir.exists() && !gameDir.mkdirs()) {
                        JOptionPane.showMessageDialog(this, "Le chemin du répertoire de jeu est invalide !", "Erreur - Cylaria Launcher", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }

            // Nothing is saved until the path check passes, so a rejected close changes no
            // setting.
            Settings.settings.gameSettings.ram = ramBox.getSelectedIndex();
            Settings.settings.additionalMods.betterfps = betterfpsModBox.isSelected();
            Settings.settings.setGameDir(gameDir);
        }
        super.processWindowEvent(e);
    }

    /**
     * Bounds an index to RAM_ARRAY: -1 gives 0, and 5 on a 64-bit JVM gives 3.
     */
    public static int clampRamIndex(int index) {
        if (index < 0) {
            return 0;
        }
        if (index >= RAM_ARRAY.length) {
            return RAM_ARRAY.length - 1;
        }
        return index;
    }

    /**
     * Initial and maximum heap get the same value; index 2 on a 64-bit JVM gives -Xms3G and
     * -Xmx3G.
     */
    public static List<String> getRamArguments() {
        String ramArgument = RAM_ARGUMENTS[clampRamIndex(Settings.settings.gameSettings.ram)];
        return Arrays.asList("-Xms" + ramArgument, "-Xmx" + ramArgument);
    }
}
