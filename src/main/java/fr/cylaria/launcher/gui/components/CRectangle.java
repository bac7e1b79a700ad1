/*
 * Component that fills its whole area with one color through GraphicsUtils.fillRect.
 */
package fr.cylaria.launcher.gui.components;

import fr.cylaria.launcher.utils.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class CRectangle extends JComponent {

    protected Color color;

    public CRectangle(Color color) {
        this.color = color;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle bounds = getBounds();
        // Only the width and height of the bounds are used; painting starts at 0,0 because Swing
        // translates the Graphics to the component's origin.
        GraphicsUtils.fillRect(g, 0, 0, bounds.width, bounds.height, color);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
