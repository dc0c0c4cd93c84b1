/*
 * Builds the button bar shown under the transfer out screen, with two rows of buttons above a
 * full-width status bar, and sends each press to the parent FrTransferOut. Each handler first
 * calls the parent's isLoggedIn(true) and does nothing more when that returns false. The direct
 * button also needs a security check. The constructor stores the parent before jbInit adds the
 * listeners. The save-connote button shares the complete button's grid cell and starts hidden.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import jpos.ui.FormButton;

/**
 * Button bar of the transfer out screen (FrTransferOut).
 * Laid out like the transfer out branch of stockreceipt.PaStockReceiptFoot, whose
 * buttons are package private to jpos.stockreceipt and whose complete button
 * calls FrStockReceipt, so they cannot be reused from here.
 */
public class PaTransferFoot extends JPanel
{
    FormButton bComplete = new FormButton(StatusBar.status_Complete);
    FormButton bSaveConnote = new FormButton(StoreParams.res.getString("Save_Connote"));
    FormButton bVoid = new FormButton(StoreParams.res.getString("Clear_the_current"));
    FormButton bDelete = new FormButton(StoreParams.res.getString("Delete_the_selected"));
    FormButton bDirect = new FormButton(StoreParams.res.getString("Enter_a_direct_stock"));
    FormButton bTrReq = new FormButton(StoreParams.res.getString("Search_Transfer_Req"));
    FormButton bTrReqRecAll = new FormButton(StoreParams.res.getString("Set_Rec"));
    FormButton bPrintCheckList = new FormButton(StoreParams.res.getString("Print_Picklist"));
    FormButton bCancelTransfer = new FormButton(StoreParams.res.getString("Cancel_Transfer"));
    GridBagLayout gridBagLayout = new GridBagLayout();
    StatusBar statusBar = new StatusBar();
    /**
     * Parent screen that gets every button action; it is set once in the constructor and never
     * replaced.
     */
    FrTransferOut frParent;

    public PaTransferFoot(FrTransferOut pFrame)
    {
        frParent = pFrame;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // A failure in jbInit is only logged, so the constructor still returns, possibly with
            // a partly built panel that lacks some buttons or listeners.
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(gridBagLayout);
        bComplete.setText(StoreParams.res.getString("F9_Complete"));
        bComplete.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bComplete_actionPerformed(e);
            }
        });
        bSaveConnote.setText(StoreParams.res.getString("F9_Save_Connote"));
        // Routes to the complete handler on purpose, so a press here also ends in
        // frParent.completeTrans(); the two buttons differ only in their label and in which one is
        // visible.
        bSaveConnote.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bComplete_actionPerformed(e);
            }
        });
        bVoid.setText(StoreParams.res.getString("F3_Reset"));
        bVoid.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bVoid_actionPerformed(e);
            }
        });
        bDelete.setText(StoreParams.res.getString("F2_Delete"));
        bDelete.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bDelete_actionPerformed(e);
            }
        });
        bDirect.setText(StoreParams.res.getString("F5_Direct_Ret"));
        bDirect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bDirect_actionPerformed(e);
            }
        });
        bTrReq.setText(StoreParams.res.getString("F6_Transfer_Req"));
        bTrReq.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bTrReq_actionPerformed(e);
            }
        });
        bTrReqRecAll.setText(StoreParams.res.getString("F8_Send_All"));
        bTrReqRecAll.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bTrReqRecAll_actionPerformed(e);
            }
        });
        bPrintCheckList.setText(StoreParams.res.getString("F7_Print_Picklist"));
        bPrintCheckList.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bPrintCheckList_actionPerformed(e);
            }
        });
        bCancelTransfer.setText(StoreParams.res.getString("F4_Cancel_Transfer"));
        bCancelTransfer.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bCancelTransfer_actionPerformed(e);
            }
        });

        // The status bar sits on row 2 under both button rows and spans all six columns,
        // stretching horizontally with a 5 pixel gap above.
        add(statusBar, new GridBagConstraints(0, 2, 6, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        //Top row.
        add(bDirect, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Columns 2 and 5 are the only ones with weight 1.0 (from bDirect, bDelete and bComplete),
        // so they take all spare width. Their EAST and WEST anchors then pull the buttons of
        // columns 2 to 5 together in the middle of the bar.
        add(bTrReq, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(bTrReqRecAll, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(bPrintCheckList, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        //Second row.
        add(bDelete, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(bVoid, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(bCancelTransfer, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // the connote button takes the place of the complete button on a completed transfer
        add(bComplete, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Same cell (5,1) as bComplete. GridBagLayout skips invisible components, so while this
        // button is hidden the cell lays out as if only bComplete were there.
        add(bSaveConnote, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Only these three buttons get a message here; the rest keep whatever FormButton sets up
        // from its constructor argument.
        bDirect.setMessage(StoreParams.res.getString("Enter_a_direct_stock"));
        bPrintCheckList.setMessage(StoreParams.res.getString("Print_Picklist"));
        bSaveConnote.setMessage(StoreParams.res.getString("Save_Connote"));
        // Starts hidden and disabled, so bComplete is the button shown in the shared cell.
        // Something outside this panel has to make it visible and enabled.
        bSaveConnote.setVisible(false);
        bSaveConnote.setEnabled(false);
    }

    /**
     * Reached from both bComplete and bSaveConnote; completeTrans on the parent decides what
     * completing means for the transfer in its current state.
     */
    void bComplete_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.completeTrans();
    }

    void bVoid_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.voidTrans(true);
    }

    void bDelete_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.delLines();
    }

    /**
     * Needs sign-in and then hasSecurity(11139L, 0). When both pass, the parent's transaction type
     * switches to STKPORETURN. When security fails, a message box is shown and the type stays as
     * it was. A failed sign-in shows nothing here.
     */
    void bDirect_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true)) {
            if (frParent.hasSecurity(11139L, 0))
                frParent.setTransType(TransTypes.STKPORETURN);
            else
                DlgMessage.showMessage(frParent,
                        StoreParams.res.getString("no_security"),
                        StoreParams.res.getString("Insufficient_security"),
                        -1, 0);
        }
    }

    void bTrReq_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.transferReqSearch();
    }

    /**
     * Asks the parent to set the whole transfer request to received; the button is labelled as
     * sending all.
     */
    void bTrReqRecAll_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.receiptAll();
    }

    /**
     * Printing the picklist is left to the parent, which uses its own current transfer.
     */
    void bPrintCheckList_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.printPickList();
    }

    /**
     * Cancelling is handed to the parent, which works on whatever transfer it has loaded; this
     * panel keeps no transfer state itself.
     */
    void bCancelTransfer_actionPerformed(ActionEvent e)
    {
        if (frParent.isLoggedIn(true))
            frParent.cancelTransfer();
    }
}
