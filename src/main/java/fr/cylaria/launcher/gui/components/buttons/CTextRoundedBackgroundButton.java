/*
 * Paints a text label centred on a filled rounded rectangle. The size given at construction is the
 * one that setBounds(x, y) applies, so panels place the button by position alone.
 */
package fr.cylaria.launcher.gui.components.buttons;

import fr.cylaria.launcher.utils.GraphicsUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

/**
 * A button of a fixed size: its text centred on a rounded background, lighter when hovered and
 * grey when disabled.
 */
public class CTextRoundedBackgroundButton extends AbstractButton {

    private final int width;
    private final int height;
    private final int arcSize;
    private final Color background;
    private final String text;
    private final Font font;
    private final Color textColor;

    public CTextRoundedBackgroundButton(int width, int height, int arcSize, Color background, String text, Font font,
                                        Color textColor, BiConsumer<AbstractButton, MouseEvent> callback) {
        super(callback);
        this.width = width;
        this.height = height;
        this.arcSize = arcSize;
        this.background = background;
        this.text = text;
        this.font = font;
        this.textColor = textColor;
    }

    /**
     * Keeps the component's bounds equal to the size chosen in the constructor.
     */
    public void setBounds(int x, int y) {
        setBounds(x, y, width, height);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Disabled is checked first, so a disabled button is always grey; isHovered is already
        // false in that state.
        Color color = !isEnabled() ? Color.GRAY : isHovered() ? background.brighter() : background;
        GraphicsUtils.fillRoundRect(g, 0, 0, getWidth(), getHeight(), arcSize, color);
        g.setFont(font);
        g.setColor(textColor);
        FontMetrics metrics = g.getFontMetrics();
        // drawString takes the baseline, so the line box is centred and its ascent added. For
        // example, in a 40-pixel button with an 18-pixel line and a 14-pixel ascent, the baseline
        // is (40 - 18) / 2 + 14 = 25.
        g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2,
                (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
    }
}
