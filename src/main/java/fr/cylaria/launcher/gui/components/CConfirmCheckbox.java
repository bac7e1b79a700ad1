/*
 * Check box whose user clicks can be vetoed. Each constructor calls init, which installs a button
 * model that hands a user-driven change to the SelectRunnable. The model keeps or reverts the new
 * state according to the callback's boolean answer. Changes made from code bypass the callback.
 */
package fr.cylaria.launcher.gui.components;

import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * JCheckBox qui appelle un Runnable lors ce sa sélection. Le selectionRunnable
 * doit retourner true si la valeur renvoyée
 * est valide, false si elle dois être annulée.
 *
 */
public class CConfirmCheckbox extends JCheckBox {

    /**
     * Read by the model each time it is called, so a value set through setSelectRunnable applies
     * from the next click.
     */
    private SelectRunnable selectRunnable;
    private boolean startRunnable = true;

    public CConfirmCheckbox(SelectRunnable selectRunnable) {
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(Icon icon, SelectRunnable selectRunnable) {
        super(icon);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(Icon icon, boolean selected, SelectRunnable selectRunnable) {
        super(icon, selected);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(String text, SelectRunnable selectRunnable) {
        super(text);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(Action action, SelectRunnable selectRunnable) {
        super(action);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(String text, boolean selected, SelectRunnable selectRunnable) {
        super(text, selected);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(String text, Icon icon, SelectRunnable selectRunnable) {
        super(text, icon);
        this.selectRunnable = selectRunnable;
        init();
    }

    public CConfirmCheckbox(String text, Icon icon, boolean selected, SelectRunnable selectRunnable) {
        super(text, icon, selected);
        this.selectRunnable = selectRunnable;
        init();
    }

    public void setSelectRunnable(SelectRunnable selectRunnable) {
        this.selectRunnable = selectRunnable;
    }

    private static final ItemListener checkItemListener = e -> {
        CConfirmCheckbox checkbox = (CConfirmCheckbox) e.getItem();
        System.out.println("Checkbox");
        if (checkbox.startRunnable) {
            checkbox.startRunnable = false;
            checkbox.setSelected(checkbox.selectRunnable.onSelect(checkbox.isSelected()));
        } else {
            checkbox.startRunnable = true;
        }
    };

    private void init() {
        // The model asks selectRunnable only while the button is pressed; programmatic setSelected
        // calls are applied directly. The new model takes over the selection of the one it
        // replaces.
        boolean selected = isSelected();
        setModel(new JToggleButton.ToggleButtonModel() {
            // last mirrors the state most recently accepted, so a repeated value while pressed
            // does not ask the callback again.
            private boolean last = isSelected();
            @Override
            public void setSelected(boolean selected) {
                if (isPressed()) {
                    if (last != selected) {
                        last = selected;
                        if (selectRunnable.onSelect(selected))
                            super.setSelected(selected);
                        else {
                            // Example: the box is unchecked and a click gives setSelected(true)
                            // while pressed. onSelect(true) returns false, so last and the model
                            // go back to false and the box stays unchecked.
                            last = !selected;
                            super.setSelected(!selected);
                        }
                    }
                } else {
                    last = selected;
                    super.setSelected(selected);
                }
            }
        });
        setSelected(selected);
    }

    /**
     * Receives the state the user is trying to set and returns true to keep it or false to revert
     * it. It must be set before the first click, since the model calls it without a null check.
     */
    public interface SelectRunnable {
        boolean onSelect(boolean newValue);
    }
}
