/*
 * A check box in the plain text font whose text turns blue while it has keyboard focus and goes
 * back to its starting foreground colour when focus leaves.
 */
package jpos;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;

import jpos.ui.Colours;
import jpos.ui.Fonts;

public class PosCheckBox extends JCheckBox {
    Color cOrigForegroundClr;

    public PosCheckBox() {
        jbInit();
    }

    private void jbInit() {
        addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent e) {
              setForeground(Colours.BLUE);
           }

           public void focusLost(FocusEvent e) {
              setForeground(cOrigForegroundClr);
           }
        });
        this.setFont(Fonts.PlainText);
        // Captured once, after the font is set; a foreground colour set later by other code is
        // replaced by this one on the next focus loss.
        cOrigForegroundClr = getForeground();
    }
}
