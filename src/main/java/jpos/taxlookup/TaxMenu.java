package jpos.taxlookup;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jpos.ui.Fonts;

/**
 * The menu of an external tax lookup service on a screen's menu bar (see ITaxLookup.getMenu).
 * Sub classes add their items and show or enable them in refreshMenu, which runs each time the menu opens.
 */
public abstract class TaxMenu extends JMenu
    {
    public TaxMenu()
        {
        setFont(Fonts.PlainText);
        // The items are refreshed each time the menu opens, so they match the screen at that
        // moment. Closing the menu does nothing.
        addMenuListener(new MenuListener()
            {
            @Override
            public void menuSelected(MenuEvent e)
                {
                refreshMenu();
                }

            @Override
            public void menuDeselected(MenuEvent e)
                {
                }

            @Override
            public void menuCanceled(MenuEvent e)
                {
                }
            });
        }

    /**
     * Shows, hides, enables and disables the items for the current state of the screen.
     */
    public abstract void refreshMenu();
    }
