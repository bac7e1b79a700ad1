/*
 * Small drawing helpers used by the panels and buttons to fill plain and rounded rectangles,
 * either directly on a component or into a reusable image.
 */
package fr.cylaria.launcher.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, Color color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * The cast requires a Graphics2D, which Swing and BufferedImage both provide. Antialiasing
     * stays switched on for later drawing with the same Graphics.
     */
    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcSize, Color color) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcSize, arcSize);
    }

    public static BufferedImage getRoundedCornerRectangle(int width, int height, int arcSize, Color color) {
        // The ARGB type leaves the pixels outside the rounded corners transparent, so the image
        // can be used as a button texture.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        fillRoundRect(g, 0, 0, width, height, arcSize, color);
        // The Graphics was created here, so it is released here.
        g.dispose();
        return image;
    }
}
