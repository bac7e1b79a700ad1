// Stand-in for Swinger's coloured progress bar: fills value / maximum of its width in its foreground colour.
package fr.theshark34.swinger.colored;

import fr.theshark34.swinger.Swinger;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public class SColoredBar extends JComponent {

    private int maximum = 100;
    private int value;

    public SColoredBar(Color background, Color foreground) {
        setBackground(background);
        setForeground(foreground);
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        repaint();
    }

    public void setValue(int value) {
        this.value = value;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Swinger.fillFullsizedRect(g, this, getBackground());
        if (maximum > 0) {
            g.setColor(getForeground());
            g.fillRect(0, 0, (int) ((long) getWidth() * Math.min(value, maximum) / maximum), getHeight());
        }
    }
}
