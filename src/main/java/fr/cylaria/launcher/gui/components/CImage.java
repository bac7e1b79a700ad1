package fr.cylaria.launcher.gui.components;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Draws an image stretched to the component's bounds; nothing while it has none.
 */
public class CImage extends JComponent {

    private BufferedImage image;

    public CImage() {
    }

    public CImage(BufferedImage image) {
        this.image = image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
