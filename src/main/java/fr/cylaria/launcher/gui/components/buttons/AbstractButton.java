/*
 * Base for the launcher's clickable components. It tracks whether the mouse is over the component,
 * shows a hand cursor while enabled, and turns a mouse release inside its bounds into one call to
 * the callback. Subclasses only paint, reading isHovered. Panels can also fire the callback
 * directly through simulatePress, for example from a key press.
 */
package fr.cylaria.launcher.gui.components.buttons;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

/**
 * A component that calls its callback with itself and the mouse event when it is clicked while
 * enabled; subclasses paint it, using {@link #isHovered()}.
 */
public abstract class AbstractButton extends JComponent {

    /**
     * Receives the button itself and the triggering event, so one handler can serve several
     * buttons.
     */
    private final BiConsumer<AbstractButton, MouseEvent> callback;
    private boolean hovered;

    public AbstractButton(BiConsumer<AbstractButton, MouseEvent> callback) {
        this.callback = callback;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = false;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A press that is dragged out and released elsewhere does nothing; only a release
                // inside the bounds counts as a click.
                if (contains(e.getPoint())) {
                    simulatePress(e);
                }
            }
        });
    }

    public boolean isHovered() {
        // Returns false while the button is disabled, so subclasses never draw a hover look on a
        // disabled button.
        return hovered && isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    /**
     * The event is null when a panel simulates the press, so callbacks must not depend on it. A
     * disabled button ignores the call.
     */
    public void simulatePress(MouseEvent e) {
        if (isEnabled()) {
            callback.accept(this, e);
        }
    }
}
