// Stand-in for the game (Minecraft 1.12.2 with Forge, started through launchwrapper): a small window
// with the player's name and four endings, printed and logged in the forms the launcher reads.
package net.minecraft.launchwrapper;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Launch {

    private static PrintWriter log;

    /**
     * Unlike launchwrapper's Launch, which loads the tweak classes and hands over to the game,
     * this main reads only the player name and game folder from its arguments and opens a small
     * window; no game runs.
     */
    public static void main(String[] args) throws IOException {
        String username = "?";
        File gameDir = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--username=")) username = args[i].substring("--username=".length());
            else if (args[i].equals("--gameDir")) gameDir = new File(args[++i]);
        }
        File logsDir = new File(gameDir, "logs");
        logsDir.mkdirs();
        log = new PrintWriter(new FileWriter(new File(logsDir, "latest.log")), true);
        line("Client thread/INFO", "Setting user: " + username);
        line("Client thread/INFO", "LWJGL Version: stand-in");

        final String player = username;
        final File crashDir = new File(gameDir, "crash-reports");
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Minecraft 1.12.2 (stand-in)");
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setLayout(new GridLayout(5, 1));
            frame.add(new JLabel("Joueur : " + player, JLabel.CENTER));
            frame.add(button("Quitter", () -> {
                line("Client thread/INFO", "Stopping!");
                System.exit(0);
            }));
            frame.add(button("Planter", () -> {
                String crashPrefix = "[Client thread/INFO] [STDOUT]: [net.minecraft.init.Bootstrap:printToSYSOUT:629]: ";
                line(crashPrefix, "---- Minecraft Crash Report ----");
                line(crashPrefix, "// Stand-in crash");
                line(crashPrefix, "Description: Manually triggered debug crash");
                line(crashPrefix, "java.lang.Throwable: Manually triggered debug crash");
                File crashFile = new File(crashDir, "crash-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + "-client.txt");
                line(crashPrefix, "#@!@# Game crashed! Crash report saved to: #@!@# " + crashFile.getAbsolutePath());
                System.exit(-1);
            }));
            frame.add(button("Redémarrer pour mise à jour", () -> {
                line("Netty Client IO #1/INFO", "----- Restart For Update Required -----");
                System.exit(0);
            }));
            frame.add(button("Changer de pseudo", () -> {
                String newName = JOptionPane.showInputDialog(frame, "Nouveau pseudo :");
                if (newName != null) line("Netty Client IO #1/INFO", "----- Changing username to " + newName + " -----");
            }));
            frame.setSize(360, 260);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Prints "[HH:mm:ss] [thread/LEVEL]: message", or "[HH:mm:ss] prefix message" when the thread
     * part is a whole prefix, to the output and to logs/latest.log.
     */
    private static void line(String thread, String message) {
        String time = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] ";
        String text = thread.startsWith("[") ? time + thread + message : time + "[" + thread + "]: " + message;
        System.out.println(text);
        log.println(text);
    }
}
