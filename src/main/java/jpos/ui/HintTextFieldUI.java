/*
 * Adds placeholder text to a text field by drawing it over the normal painting while the document
 * is empty. The UI registers itself as a focus listener when its listeners are installed and
 * removes itself when they are uninstalled. Each focus change repaints, so the hint appears or
 * disappears when hideOnFocus is set.
 */
package jpos.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI that paints a grey hint while the field is empty
 * (and, if hideOnFocus is set, only while it does not have the focus).
 */
public class HintTextFieldUI extends BasicTextFieldUI implements FocusListener {

    private String hint;
    private boolean hideOnFocus;

    public HintTextFieldUI(String hint, boolean hideOnFocus) {
        this.hint = hint;
        this.hideOnFocus = hideOnFocus;
    }

    @Override
    protected void paintSafely(Graphics g) {
        super.paintSafely(g);
        JTextComponent comp = getComponent();
        // The hint is drawn only if it is non-empty, the document has no characters, and the field
        // is not focused while hideOnFocus is set.
        if (hint != null && hint.length() > 0 && comp.getDocument().getLength() == 0 && !(hideOnFocus && comp.hasFocus())) {
            g.setColor(Colours.HINT_FIELD);
            g.setFont(comp.getFont());
            FontMetrics fm = g.getFontMetrics();
            Insets insets = comp.getInsets();
            int height = comp.getHeight() - insets.top - insets.bottom;
            // This centres the text vertically inside the insets. Example: height 30 with insets
            // 5/5 leaves 20; a font height of 14 with ascent 11 gives a baseline of 5+3+11=19.
            int y = insets.top + (height - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(hint, insets.left, y);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // The document does not change on a focus change, so an explicit repaint is the only way
        // the hint's visibility gets updated.
        repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
        repaint();
    }

    private void repaint() {
        // getComponent() can be null before the UI is installed.
        if (getComponent() != null) {
            getComponent().repaint();
        }
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        getComponent().addFocusListener(this);
    }

    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        getComponent().removeFocusListener(this);
    }
}
