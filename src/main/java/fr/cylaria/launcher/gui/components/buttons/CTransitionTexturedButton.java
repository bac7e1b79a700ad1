/*
 * Paints its texture stretched to its bounds, with an opacity that depends on state: 0.4 when
 * disabled, 0.75 at rest and fully opaque under the mouse.
 */
package fr.cylaria.launcher.gui.components.buttons;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;

/**
 * A button drawn with its texture, dimmed until hovered and faded when disabled.
 */
public class CTransitionTexturedButton extends AbstractButton {

    private final BufferedImage texture;

    public CTransitionTexturedButton(BufferedImage texture, BiConsumer<AbstractButton, MouseEvent> callback) {
        super(callback);
        this.texture = texture;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The composite is set on a copy of the Graphics, so the reduced opacity does not leak
        // into the painting of other components; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, !isEnabled() ? 0.4F : isHovered() ? 1F : 0.75F));
        g2.drawImage(texture, 0, 0, getWidth(), getHeight(), null);
        g2.dispose();
    }
}
