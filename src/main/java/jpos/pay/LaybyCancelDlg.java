/*
 * Runs the dialog for cancelling a layby or special order, showing total payments, a cancellation
 * fee and the refund, which is payments minus fee. A caller first passes the amounts to
 * setLaybyDets; initDialog then reads the user's permission to toggle the fee and fills the
 * disabled fields. The F2 key or the fee button switches the fee between zero and its original
 * amount and recomputes the refund. On OK the fee and refund are read back from the fields and the
 * sales frame is flagged as completing an order, after which getLaybyFee and getRefundAmt give the
 * final values.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

/**
 * Dialog for adding/delete cancellation fee
 */
public class LaybyCancelDlg extends PayDialog {
    /**
     * Chooses the label text and window title in setLaybyDets: true for a layby, false for a
     * special order.
     */
    private boolean isLayby = true;         //layby or special order
    private GridBagLayout gridBagLayoutAll = new GridBagLayout();
    private GridBagLayout gridBagLayoutDets = new GridBagLayout();
    private JPanel panelDets = new JPanel(gridBagLayoutDets);
    //panelDets
    private LabelNormal lTotalPayments = new LabelNormal();
    private DecimalField dfTotalPayments = new DecimalField(SP.sParams.storeCurrency);
    private double totalPayments;
    private LabelNormal lLaybyFee = new LabelNormal();            //aka Cancellation fee
    private DecimalField dfLaybyFee = new DecimalField(SP.sParams.storeCurrency);
    private double laybyFee;
    /**
     * Keeps the fee given to setLaybyDets so deleteFee can restore it after zeroing; if it was
     * zero, toggling leaves the fee at zero.
     */
    private double origLaybyFee;
    /**
     * Set in initDialog from the security check; it gates deleteFee and enables the fee button.
     */
    private boolean bAllowDelFee = false;
    private DialogButton bDelFee = new DialogButton("", this);
    private LabelNormal lRefund = new LabelNormal();
    private DecimalField dfRefund = new DecimalField(SP.sParams.storeCurrency);
    /**
     * Always recomputed as roundDec(totalPayments - laybyFee); for example, 100.00 paid with a
     * 15.00 fee gives 85.00.
     */
    private double refund;
    //panelFooter
    private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
    private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);

    public LaybyCancelDlg(FrSales parentFrame, String title) {
        super(parentFrame, title);
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    private void jbInit() throws Exception {
        //panelDets
        lTotalPayments.setText(SP.getRS("total_payments"));
        dfTotalPayments.setEnabled(false);
        lLaybyFee.setText(SP.getRS("cancel_fee"));
        bDelFee.setText(SP.getRS("F2_delete_fee"));
        bDelFee.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The isRunning flag stops a second click from re-entering deleteFee while one is
                // in progress, and clicks are ignored unless the dialog is showing.
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    deleteFee();
                    isRunning = false;
        }}});
        dfLaybyFee.setEnabled(false);
        lRefund.setText(SP.getRS("refund"));
        dfRefund.setEnabled(false);

        //panelDets
        panelDets.setBorder(BorderFactory.createEtchedBorder());
        panelDets.add(lTotalPayments, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(20,20,10,10), 50, 0));
        panelDets.add(dfTotalPayments, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(20, 10, 10,20), 160, 0));

        // With extended tax the fee row and its button are not added, but the refund still
        // subtracts whatever fee setLaybyDets received.
        if (!SP.sParams.bUsingExtendedTax) {
            panelDets.add(lLaybyFee, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 50, 0));
            panelDets.add(dfLaybyFee, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                            GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 160, 0));
            panelDets.add(bDelFee, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 50, 0));
        }

        panelDets.add(lRefund, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 50, 0));
        panelDets.add(dfRefund, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 160, 0));

        //clear all fields
        dfTotalPayments.setText("");
        dfLaybyFee.setText("");
        dfRefund.setText("");

        //panelFooter
        setOkButton(bOk);
        setCancelButton(bCancel);
        panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        panelFooter.setLayout(gridBagLayoutFooter);

        //panelAll
        panelAll.setLayout(gridBagLayoutAll);
        panelAll.add(panelDets, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(10, 20, 10, 20), 1, 1));
        panelAll.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 1, 1));
        getContentPane().add(panelAll);

        // Focus traversal is restricted to a list holding only the OK button.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(bOk);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }

    //toggles the cancellation fee between zero and its original value
    public void deleteFee() {
        // Matches the hidden fee row, so the fee can't be toggled under extended tax.
        if (SP.sParams.bUsingExtendedTax) {
            return;
        }
        if (bAllowDelFee) {
            // Worked toggle with 100.00 paid and an original fee of 15.00: first call gives fee 0
            // and refund 100.00, second call restores 15.00 and refund 85.00.
            if (laybyFee != 0.0) {
                //delete fee
                laybyFee = 0.0;
            } else {
                //add fee back again
                laybyFee = origLaybyFee;
            }
            refund = PayType.roundDec(totalPayments - laybyFee);
            populateFields();
        }
    }

    //process input fields before display
    @Override
    public boolean initDialog() {
        // The permission is re-read each time the dialog is initialised, so it reflects the
        // current user.
        bAllowDelFee = frSales.hasSecurity(11129L,0);
        //populate all fields & display
        populateFields();
        // populateFields runs first, so setLaybyDets must already have been called for the fields
        // to show real amounts.
        return super.initDialog();
    }

    private void populateFields() {
        // The button label names the action the next press will take: add when the fee is zero,
        // delete otherwise.
        if (laybyFee == 0.0) {
            bDelFee.setText(SP.getRS("F2_add_fee"));
        } else {
            bDelFee.setText(SP.getRS("F2_delete_fee"));
        }
        dfTotalPayments.setText(totalPayments);
        dfLaybyFee.setText(laybyFee);
        dfRefund.setText(refund);
        bDelFee.setEnabled(bAllowDelFee);
    }

    public double getRefundAmt() {
        return refund;
    }

    public double getLaybyFee() {
        return laybyFee;
    }

    @Override
    public void okDialog() {
        // The amounts are taken from the displayed fields; since the fields are disabled, they
        // match what populateFields last wrote.
        laybyFee = dfLaybyFee.getDouble();
        refund = dfRefund.getDouble();
        // The completing-order flag is set only on OK, before the base class closes the dialog.
        frSales.setCompletingOrder(true);
        super.okDialog();
    }

    @Override
    public boolean myKeyPressed(KeyEvent k) {
        // F2 goes through the button click, so the same running guard and deleteFee's own checks
        // apply; any other key returns false.
        if (k.getKeyCode() == KeyEvent.VK_F2) {
            bDelFee.doClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean getResult() {
        return result;
    }

    //total payments are taken from the tenders on the layby
    public void setLaybyDets(boolean pIsLayby, double pLaybyFee, List<?> pOldTendersXML) {
        Vector<RetTranP> vOldRetTranPs = new Vector<RetTranP>();
        // The total comes from the helper's return value after it converts the old tender XML
        // entries.
        totalPayments = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, vOldRetTranPs);
        setLaybyDets(pIsLayby, pLaybyFee, totalPayments);
    }

    public void setLaybyDets(boolean pIsLayby, double pLaybyFee, double pTotalPayments) {
        isLayby = pIsLayby;
        laybyFee = pLaybyFee;
        // The current fee and the fee to restore start equal.
        origLaybyFee = pLaybyFee;
        totalPayments = pTotalPayments;
        // The refund is computed here so it is valid even if the fee is never toggled.
        refund = PayType.roundDec(totalPayments - laybyFee);
        if (isLayby) {
            lTotalPayments.setText(SP.getRS("total_payments"));
            setTitle(SP.getRS("cancel_layby"));
        } else {
            lTotalPayments.setText(SP.getRS("special_order_total"));
            setTitle(SP.getRS("cancel_special_order"));
        }
    }
}
