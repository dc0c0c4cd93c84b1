/*
 * Builds the footer strip of the reservations window: three action buttons above a full-width
 * status bar. Each button forwards to a handler that asks the owning FrReservations whether a user
 * is logged in and, only then, calls delLines, sellItem or save on it.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.ui.FormButton;

public class PaReserveFoot extends JPanel {

    /**
     * Set in the constructor before jbInit; every handler calls through it.
     */
    FrReservations parentFr;

    StatusBar statusBar = new StatusBar();

    /**
     * A failure while building the layout is logged and swallowed, so the caller may get a partly
     * built panel.
     */
    public PaReserveFoot(FrReservations pparent) {
        try {
            parentFr = pparent;
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Declared after the constructor, but instance initialisers run before its body, so jbInit
     * sees these already created.
     */
    GridBagLayout gridBagLayout = new GridBagLayout();
    FormButton bUnReserve = new FormButton(StoreParams.res.getString("release_reserve"));
    FormButton bSell = new FormButton(StoreParams.res.getString("Reserve_Sell"));
    FormButton bSave = new FormButton(StoreParams.res.getString("Reserve_Save"));

    void jbInit() throws Exception {
        setLayout(gridBagLayout);

        // Overwrites the captions given at construction with function-key labels from the same
        // bundle.
        bUnReserve.setText(StoreParams.res.getString("F2_Unreserve"));
        bSell.setText(StoreParams.res.getString("F7_Sell"));
        bSave.setText(StoreParams.res.getString("F8_Save"));

        bUnReserve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bUnReserve_actionPerformed(e);
            }
        });

        bSell.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSell_actionPerformed(e);
            }
        });

        bSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSave_actionPerformed(e);
            }
        });

        add(statusBar,
                new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));
        // The outer buttons take all spare width (weight 1.0) and lean inward via EAST and WEST,
        // while the middle one has weight 0, so the three stay grouped at the centre.
        add(bUnReserve, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bSell, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bSave, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

    }

    /**
     * Does nothing when isLoggedIn(true) returns false; the other two handlers follow the same
     * rule.
     */
    void bUnReserve_actionPerformed(ActionEvent e) {
        if (parentFr.isLoggedIn(true)) {
            parentFr.delLines();

        }
    }

    void bSell_actionPerformed(ActionEvent e) {
        if (parentFr.isLoggedIn(true)) {
            parentFr.sellItem();
        }
    }

    void bSave_actionPerformed(ActionEvent e) {
        if (parentFr.isLoggedIn(true)) {
            parentFr.save();
        }
    }
}
