/*
 * Shows the launcher's loading screen: a splash image above an indeterminate waiting bar with a
 * loading caption, both on a rounded backdrop. All positions come from one centre X and the fixed
 * image size. Pressing F3 opens a separate maximised window listing every JVM system property and
 * echoes the same text to standard output.
 */
package fr.cylaria.launcher.gui.panels;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.components.CImage;
import fr.cylaria.launcher.gui.components.CRoundedRectangle;
import fr.cylaria.launcher.gui.components.CWaitingProgressBar;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.Utils;
import fr.theshark34.swinger.Swinger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public final class SplashPanel extends AbstractLauncherPanel
{
    private static final Color debugInfosBackgroundColor = new Color(40, 40, 40);
    private static final int imageWidth = 648;
    private static final int imageHeight = 98;
    private static final BufferedImage splashImage = Utils.getImageResource("splash.png");

    public SplashPanel(LauncherFrame launcherFrame)
    {
        super(launcherFrame);

        // With a 648-wide image, the image starts at 545 - 324 = 221 and spans 221..869.
        final int midX = 545;
        final int imgX = midX - (imageWidth / 2);
        final int imgY = 215;
        // The bar row sits 20 px under the image: y = 215 + 98 + 20 = 333, with the image's width
        // and a height of 20.
        final Rectangle barRect = new Rectangle(imgX, (imgY + imageHeight) + 20, imageWidth, 20);

        JLabel loadingLabel = new JLabel("Chargement du launcher...", JLabel.CENTER);
        loadingLabel.setBounds(barRect);
        loadingLabel.setFont(new Font("Comfortaa", Font.PLAIN, 15));
        loadingLabel.setBackground(Swinger.TRANSPARENT);
        loadingLabel.setForeground(Color.WHITE);

        // The label and the waiting bar share barRect, so the caption is drawn over the bar.
        CWaitingProgressBar waitingBar = new CWaitingProgressBar(Constants.barBackground, Constants.barForeground, 80, 5);
        waitingBar.setBounds(barRect);

        CImage textBackground = new CImage(splashImage);
        textBackground.setBounds(imgX, imgY, imageWidth, imageHeight);

        CRoundedRectangle componentsBackground = new CRoundedRectangle(Constants.lightDarkBackgroundColor, 10);
        // The backdrop adds a 20 px margin on every side: (201, 195) sized 688 x 178, ending at y
        // 373, 20 px below the bar's bottom at 353.
        componentsBackground.setBounds(imgX - 20, imgY - 20, imageWidth + 40, imageHeight + 80);

        add(loadingLabel);
        add(waitingBar);
        add(textBackground);
        // Swing paints higher-index children first, so the backdrop added last ends up behind the
        // image, bar and label.
        add(componentsBackground);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);

        if(e.getKeyCode() == KeyEvent.VK_F3)
            showDebugInfo();
    }

    /**
     * Lists all system properties under a "[PROPERTIES]" header; with no properties the window
     * shows empty text.
     */
    private void showDebugInfo()
    {
        StringBuilder builder = new StringBuilder();
        final Properties properties = System.getProperties();

        if(!properties.isEmpty())
        {
            builder.append("\t[PROPERTIES]");

            for(Map.Entry<Object, Object> propertyEntry : properties.entrySet())
            {
                builder.append("\n").append(propertyEntry.getKey()).append(": ").append(propertyEntry.getValue());
            }
        }

        String debugInfos = builder.toString();

        final JFrame frame = new JFrame("Cylaria Launcher - Informations de débogage");
        frame.setIconImage(LauncherFrame.iconImage);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final Rectangle screenBounds = getGraphicsConfiguration().getBounds();
        // The restored size is two-thirds of the screen, e.g. 1920 x 1080 gives 1280 x 720,
        // centred by the next line.
        frame.setSize((int) (screenBounds.width / 1.5), (int) (screenBounds.height / 1.5));
        frame.setLocationRelativeTo(null);
        // The window opens maximised; the size above only applies once the user restores it.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setBackground(debugInfosBackgroundColor);

        JTextArea textArea = new JTextArea(debugInfos);
        textArea.setLineWrap(true);
        textArea.setEditable(false);
        textArea.setWrapStyleWord(false);
        textArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        textArea.setBackground(debugInfosBackgroundColor);
        textArea.setForeground(Color.WHITE);
        JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBackground(debugInfosBackgroundColor);
        frame.add(scrollPane);

        frame.setVisible(true);

        // The same text also goes to standard output, where it remains after the window is closed.
        System.out.println(debugInfos);
    }
}
