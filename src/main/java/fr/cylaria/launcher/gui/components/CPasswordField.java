/*
 * JPasswordField whose constructors only forward to the superclass, adding getPasswordString.
 */
package fr.cylaria.launcher.gui.components;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

public class CPasswordField extends JPasswordField {
    public CPasswordField() {
    }

    public CPasswordField(String text) {
        super(text);
    }

    public CPasswordField(int columns) {
        super(columns);
    }

    public CPasswordField(String text, int columns) {
        super(text, columns);
    }

    public CPasswordField(Document doc, String txt, int columns) {
        super(doc, txt, columns);
    }

    public String getPasswordString() {
        // Builds a String from the char array that getPassword returns.
        return new String(getPassword());
    }
}
