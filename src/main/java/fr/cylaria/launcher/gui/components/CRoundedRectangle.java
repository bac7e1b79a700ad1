/*
 * Paints its full area through GraphicsUtils.fillRoundRect with the stored color and arc size.
 */
package fr.cylaria.launcher.gui.components;

import fr.cylaria.launcher.utils.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Composant rectangulaire arrondi rempli d'une couleur.
 *
 */
public class CRoundedRectangle extends JComponent {

    protected Color color;
    protected int arcSize;

    public CRoundedRectangle(Color color, int arcSize) {
        this.color = color;
        this.arcSize = arcSize;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle bounds = getBounds();
        // Width and height come from the bounds, while the origin stays at 0,0 because the
        // Graphics is already translated to the component.
        GraphicsUtils.fillRoundRect(g, 0, 0, bounds.width, bounds.height, arcSize, color);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        // Only stores the value; it appears at the next repaint, which is also true of setArcSize.
        this.color = color;
    }

    public int getArcSize() {
        return arcSize;
    }

    public void setArcSize(int arcSize) {
        this.arcSize = arcSize;
    }
}
