// Stand-in for the Swinger library (no registry here serves it): the members the launcher calls.
package fr.theshark34.swinger;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

public final class Swinger {

    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    private Swinger() {
    }

    public static void setSystemLookNFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fillFullsizedRect(Graphics g, JComponent component, Color color) {
        g.setColor(color);
        g.fillRect(0, 0, component.getWidth(), component.getHeight());
    }
}
