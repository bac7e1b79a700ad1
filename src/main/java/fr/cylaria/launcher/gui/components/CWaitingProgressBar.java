package fr.cylaria.launcher.gui.components;

import fr.cylaria.launcher.utils.GraphicsUtils;
import fr.theshark34.swinger.Swinger;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

/**
 * Barre d'attente dont un segment de premier plan fait des allers-retours
 * d'un bord à l'autre, redessinée en continu par un timer.
 *
 */
public class CWaitingProgressBar extends JComponent {

    private static final int defaultSpeed = 3;

    private final int fgSize;
    private final int speed;
    private int minX = 0;
    private boolean toRight = true;

    public CWaitingProgressBar(Color background, Color foreground) {
        this(background, foreground, 30, defaultSpeed);
    }

    public CWaitingProgressBar(Color background, Color foreground, int fgSize) {
        this(background, foreground, fgSize, defaultSpeed);
    }

    public CWaitingProgressBar(Color background, Color foreground, int fgSize, int speed) {
        setBackground(background);
        setForeground(foreground);
        this.fgSize = fgSize;
        this.speed = speed;
        // The timer is never cancelled, so it keeps calling repaint every 10 ms after a 20 ms
        // delay for as long as it runs; its thread is a daemon, so it does not keep the JVM alive.
        Timer updateTimer = new Timer(true);
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                repaint();
            }
        }, 20, 10);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Swinger.fillFullsizedRect(g, this, getBackground());
        // Position moves on every paint, so the animation speed follows the repaint rate, not wall
        // time.
        minX += toRight ? speed : -speed;
        // Direction flips once the segment passes either edge; minX may briefly go below 0, which
        // the drawing clamps.
        if (minX <= 0 || minX + fgSize > getWidth()) {
            toRight = !toRight;
        }
        // Width is capped at the component width, so a segment wider than the bar fills it.
        GraphicsUtils.fillRect(g, Math.max(minX, 0), 0, Math.min(getWidth(), fgSize), getHeight(), getForeground());
    }

}
