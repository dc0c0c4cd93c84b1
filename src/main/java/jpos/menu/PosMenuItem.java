package jpos.menu;

import javax.swing.JMenuItem;

import jpos.ui.Colours;
import jpos.ui.Fonts;

/**
 * A menu item of the POS screens' menu bar, in the POS font.
 */
public class PosMenuItem extends JMenuItem {

    public PosMenuItem() {
        super();
        init();
    }

    public PosMenuItem(String text) {
        super(text);
        init();
    }

    /**
     * Both constructors call this, so every item gets the POS font and black text.
     */
    private void init() {
        setFont(Fonts.PlainText);
        setForeground(Colours.BLACK);
    }
}
