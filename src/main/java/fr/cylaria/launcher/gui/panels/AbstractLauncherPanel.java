package fr.cylaria.launcher.gui.panels;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.GraphicsUtils;

import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * A screen of the launcher's window: components are placed by absolute bounds on a dark
 * background. LauncherFrame tells it when it is shown or replaced and hands it the keys pressed.
 */
public abstract class AbstractLauncherPanel extends JPanel {

    protected final LauncherFrame launcherFrame;

    public AbstractLauncherPanel(LauncherFrame launcherFrame) {
        super(null);
        this.launcherFrame = launcherFrame;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        GraphicsUtils.fillRect(g, 0, 0, getWidth(), getHeight(), Constants.backgroundColor);
    }

    /**
     * Some components overlap (a caption over its bar), so a repaint of one repaints the others.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    public void onDisplayed() {
    }

    public void onReplaced() {
    }

    public void keyPressed(KeyEvent e) {
    }
}
