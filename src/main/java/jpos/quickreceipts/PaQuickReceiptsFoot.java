/*
 * Lays out the footer of the quick-receipts screen, with Delete, Reset and Complete buttons in one
 * row and a status bar below them. Each button's handler first calls the parent frame's
 * isLoggedIn(true) and only on success forwards to the frame's delLines, voidTrans(true) or
 * completeTrans. The panel keeps no receipt state of its own, so all the work happens in the
 * frame.
 */
package jpos.quickreceipts;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.ui.FormButton;

public class PaQuickReceiptsFoot extends JPanel {
    /**
     * Created with a status-bar constant and relabelled with the localized F9 text in init.
     */
    protected FormButton bComplete = new FormButton(StatusBar.status_Complete);
    protected FormButton bVoid = new FormButton(StoreParams.res.getString("Clear_the_current"));
    protected FormButton bDelete = new FormButton(StoreParams.res.getString("Delete_the_selected"));
    private GridBagLayout gridBagLayout = new GridBagLayout();
    protected StatusBar statusBar = new StatusBar();
    private PosFrame frParent;

    /**
     * Layout errors are logged, not thrown, so the frame still receives a panel even if init
     * fails.
     */
    protected PaQuickReceiptsFoot(PosFrame pFrame) {
        frParent = pFrame;
        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() throws Exception {
        this.setLayout(gridBagLayout);

        bComplete.setText(StoreParams.res.getString("F9_Complete"));
        bComplete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bComplete_actionPerformed(e);
            }
        });

        bVoid.setText(StoreParams.res.getString("F3_Reset"));
        bVoid.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bVoid_actionPerformed(e);
            }
        });

        bDelete.setText(StoreParams.res.getString("F2_Delete"));
        bDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bDelete_actionPerformed(e);
            }
        });

        // The buttons take columns 0 to 2 of row 1, anchored east, centre and west with equal
        // weight, so they sit together in the middle. The status bar spans row 2 and stretches
        // horizontally.
        this.add(bDelete,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                        , GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 5), 0, 0));
        this.add(bVoid,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 5), 0, 0));
        this.add(bComplete,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 5), 0, 0));
        this.add(statusBar,
                new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));
    }

    /**
     * Completion is skipped entirely when isLoggedIn(true) returns false.
     */
    private void bComplete_actionPerformed(ActionEvent e) {
        if (frParent.isLoggedIn(true)) {
            frParent.completeTrans();
        }
    }

    /**
     * Deleting lines is gated by the same sign-in check before the frame is asked to do it.
     */
    private void bDelete_actionPerformed(ActionEvent e) {
        if (frParent.isLoggedIn(true)) {
            frParent.delLines();
        }
    }

    /**
     * Reset uses the same sign-in gate and passes true to the frame's voidTrans.
     */
    private void bVoid_actionPerformed(ActionEvent e) {
        if (frParent.isLoggedIn(true)) {
            frParent.voidTrans(true);
        }
    }
}
