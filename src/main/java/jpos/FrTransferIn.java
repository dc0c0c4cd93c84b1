/*
 * Builds the screen for receiving incoming transfers on top of FrTransferInAbstact, with a
 * PaTransferIn body and a foot of six buttons and a status bar. Each button acts only after
 * isLoggedIn(true), and F6, F7 and F8 reach the same actions through doClick, so a disabled button
 * also blocks its key. setButtons sets which buttons are enabled from editable, forceScan,
 * docknum, the received quantity and whether a transfer is loaded (transRoot).
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.ui.FormButton;

/**
 * The transfer in screen (frame 3): receives only the transfers sent to this store by other
 * stores. The transfer is searched for at head office (F6), its items are scanned or all received
 * at once (F8), and F7 prints its check list.
 */
public class FrTransferIn extends FrTransferInAbstact {

    /**
     * The buttons are created with a status or resource text and relabelled with their
     * function-key texts in createFoot.
     */
    private FormButton bComplete = new FormButton(StatusBar.status_Complete);
    private FormButton bVoid = new FormButton(StoreParams.res.getString("Clear_the_current"));
    private FormButton bDelete = new FormButton(StoreParams.res.getString("Delete_the_selected"));
    private FormButton bSearch = new FormButton(StoreParams.res.getString("Search_for_transfers"));
    private FormButton bRecAll = new FormButton(StoreParams.res.getString("Set_Rec"));
    private FormButton bPrintCheckList = new FormButton(StoreParams.res.getString("Print_Check"));
    private StatusBar statusBar = new StatusBar();

    public FrTransferIn(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, psParams, StoreParams.res.getString("Transfer_In"));
        paBody = new PaTransferIn(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        // The foot comes after the body; setButtons returns early until paFoot is set.
        paFoot = createFoot();
        contentPane.add(paFoot, BorderLayout.SOUTH);
        // Starts from an empty screen.
        voidTrans(false);
    }

    private JPanel createFoot() {
        JPanel foot = new JPanel(new GridBagLayout());
        bComplete.setText(StoreParams.res.getString("F9_Complete"));
        bVoid.setText(StoreParams.res.getString("F3_Reset"));
        bDelete.setText(StoreParams.res.getString("F2_Delete"));
        bSearch.setText(StoreParams.res.getString("F6_Trans"));
        bRecAll.setText(StoreParams.res.getString("F8_Receipt_All"));
        bPrintCheckList.setText(StoreParams.res.getString("F7_Print_Check"));
        bComplete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    completeTrans();
            }
        });
        bVoid.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    voidTrans(true);
            }
        });
        bDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    delLines();
            }
        });
        bSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    transferSearch();
            }
        });
        bRecAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    receiptAll();
            }
        });
        bPrintCheckList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    printCheckList();
            }
        });
        foot.add(bSearch, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(bPrintCheckList, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(bDelete, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(bVoid, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(bRecAll, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(bComplete, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        foot.add(statusBar, new GridBagConstraints(0, 2, 6, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        bPrintCheckList.setMessage(StoreParams.res.getString("Print_Check"));
        // Under forceScan the delete button starts disabled, and setButtons keeps it that way.
        bDelete.setEnabled(!forceScan);
        return foot;
    }

    public void setButtons() {
        if (paFoot == null) {
            return;
        }
        boolean loaded = transRoot != null;
        // Completion needs an editable screen, no docket number yet and something received.
        bComplete.setEnabled(editable && docknum == null && body().getReceivedQty() > 0);
        bDelete.setEnabled(editable && !forceScan);
        // Receiving everything at once needs a loaded transfer, and is off under forceScan.
        bRecAll.setEnabled(editable && loaded && !forceScan);
        // The check list can be printed whenever a transfer is loaded, even on a read-only screen.
        bPrintCheckList.setEnabled(loaded);
        bSearch.setEnabled(editable);
    }

    public boolean keyPressed(KeyEvent e) {
        // Keys act only through enabled buttons, and doClick runs the same listener, login check
        // included; unhandled keys return false.
        if (e.getKeyCode() == KeyEvent.VK_F6 && bSearch.isEnabled()) {
            bSearch.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F7 && bPrintCheckList.isEnabled()) {
            bPrintCheckList.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F8 && bRecAll.isEnabled()) {
            bRecAll.doClick();
        } else {
            return false;
        }
        return true;
    }

    /** Prints the check list of the transfer being received. */
    public void printCheckList() {
        // Nothing to print until a transfer is loaded.
        if (transRoot == null) {
            return;
        }
        // No vhidx (0) and no reprint: the check list is printed from transRoot itself.
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Check"), false,
                sParams.getDocketConnection(), 0, false);
        r1.printTransferChecklist(transRoot);
        r1.close();
    }

    public void setStatusText(String msg) {
        // This status bar is held directly as a field, so no lookup is needed.
        statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        statusBar.setMessage(msg);
    }

    public void resetStatus() {
        statusBar.reset();
    }
}
