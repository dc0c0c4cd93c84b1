/*
 * Lets the operator review and edit the deposit for a layby or special order before it is paid,
 * with the admin fee and, for laybys only, the next and final payment dates. The caller supplies
 * the total, fee and dates through setLaybyDets, and initDialog then reads the security rights and
 * fills the fields from the stored values. The F2, F5 and F7 buttons queue fee or date changes on
 * the event thread. okDialog checks the entered deposit against the total and the computed
 * minimum, and checks the two dates, before saving them. The getters then return what was saved.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDateField;
import jpos.PosDateFormatter;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Dialog for processing Layby/Special Order Deposit Payments
 *
 */
public class LaybyDepositDlg extends jpos.pay.PayDialog {
    
//    $A$ Data Declarations       --------------
    
    // Handles both Layby & Special Order Deposits
    protected boolean isLayby = true;
    
    // Toplevel
    private GridBagLayout gridBagLayoutAll = new GridBagLayout();

    // Security
    private boolean bAllowChangeLaybyDateSec = false;
    /**
     * When false, okDialog refuses any deposit below the computed minimum.
     */
    private boolean bReduceDepositSec = false;
    
    // Layby Dates Panel
    private GridBagLayout gridBagLayoutDates = new GridBagLayout();
    private JPanel panelDates = new JPanel(gridBagLayoutDates);
    private LabelNormal lNextPayDate = new LabelNormal();
    private PosDateField dfNextPayDate = new PosDateField(this);
    /**
     * Holds the next pay date between setLaybyDets, populateFields and okDialog; the date field
     * only shows a copy, and the validated value is written back here on OK.
     */
    private PosDateFormatter nextPayDate = new PosDateFormatter(null, 3, 3, 0);    
    private DialogButton bNextPayDate = new DialogButton("", this);
    private LabelNormal lFinalPayDate = new LabelNormal();
    private PosDateField dfFinalPayDate = new PosDateField(this);
    /**
     * Holds the final pay date in the same way as nextPayDate.
     */
    private PosDateFormatter finalPayDate = new PosDateFormatter(null, 3, 3, 0);    
    private DialogButton bFinalPayDate = new DialogButton("", this);
    
    // Totals Panel
    private GridBagLayout gridBagLayoutDets = new GridBagLayout();
    private JPanel panelDets = new JPanel(gridBagLayoutDets);
    private LabelSubHeading lLaybyTotal = new LabelSubHeading();
    private DecimalField dfLaybyTotal = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    /**
     * Includes the fee while one is applied, so deleteFee subtracts or adds the fee to keep this
     * in step with laybyFee.
     */
    private double laybyTotal;
    private LabelSubHeading lLaybyFee = new LabelSubHeading();
    private DecimalField dfLaybyFee = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    private double laybyFee;
    /**
     * Keeps the fee passed to setLaybyDets so deleteFee can restore it after removal; a zero here
     * disables the fee toggle in initDialog.
     */
    private double origLaybyFee;
    private boolean bAllowDelFeeSec = false;
    private DialogButton bDelFee = new DialogButton("", this);
    private LabelSubHeading lDeposit = new LabelSubHeading();
    private DecimalField dfDeposit = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    /**
     * Starts at the computed minimum and is replaced by the entered value only when okDialog
     * succeeds, so getDepositAmt returns the minimum if OK was never accepted.
     */
    private double deposit;
    
    // Footer Panel
    private GridBagLayout gridBagLayoutFooter  = new GridBagLayout();
    private JPanel panelFooter  = new JPanel(gridBagLayoutFooter);
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);
    
//    $A$ Main Methods            --------------
    
    /**
     * Create Dialog specifying FrSales as parent.
     */
    public LaybyDepositDlg(FrSales parentFrame, String title) {
        super(parentFrame, title);
        try {
            jbInit();
            pack();
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Initialiser.
     */
    private void jbInit() throws Exception {
                
        // Layby Dates Panel
        // Next Pay Date
        lNextPayDate.setText(SP.getRS("next_payment_due"));
        dfNextPayDate.setEnabled(false);
        dfNextPayDate.setDisabledTextColor(Colours.BLACK);
        setDateFieldProp(dfNextPayDate);
        bNextPayDate.setText(SP.getRS("F7_change_date"));
        bNextPayDate.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The isRunning flag is shared by the three action buttons, so a second press is
                // ignored while a queued action is still pending; clicks on a hidden dialog are
                // also ignored.
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // isRunning is cleared only after the action has run on the event
                            // thread, which blocks re-entry while the calendar is open.
                            changeNextLaybyDate();
                            isRunning = false;
                        }
                    });
                }
            }});
        // Final Pay Date
        lFinalPayDate.setText(SP.getRS("final_payment_due"));
        setDateFieldProp(dfFinalPayDate);        
        dfFinalPayDate.setEnabled(false);
        dfFinalPayDate.setDisabledTextColor(Colours.BLACK);
        bFinalPayDate.setText(SP.getRS("F5_change_date"));
        bFinalPayDate.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            changeFinalLaybyDate();
                            isRunning = false;
                        }
                    });
                }
            }});
        // The etched border set next replaces this line border, so the dates panel ends up etched.
        panelDates.setBorder
                (javax.swing.BorderFactory.createLineBorder(Colours.BLACK));
        panelDates.setBorder(BorderFactory.createEtchedBorder());
        panelDates.add(lNextPayDate,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
        panelDates.add(dfNextPayDate,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
        panelDates.add(bNextPayDate,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
        panelDates.add(lFinalPayDate,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
        panelDates.add(dfFinalPayDate,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        panelDates.add(bFinalPayDate,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
        
        // Payments Panel
        // Layby Total
        lLaybyTotal.setText(SP.getRS("layby_total"));
        setAmtFieldProp(dfLaybyTotal);
        // The total is display only; it changes only through deleteFee.
        dfLaybyTotal.setEnabled(false);
        // Layby Fee
        lLaybyFee.setText(SP.getRS("admin_fee"));
        setAmtFieldProp(dfLaybyFee);
        bDelFee.setText(SP.getRS("F2_delete_fee"));
        bDelFee.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            deleteFee();
                            isRunning = false;
                        }
                    });
                }
            }});
        // The fee cannot be typed, so okDialog reads back exactly the fee that populateFields last
        // wrote.
        dfLaybyFee.setEnabled(false);
        // Layby Deposit
        lDeposit.setText(SP.getRS("deposit"));
        setAmtFieldProp(dfDeposit);
        panelDets.setBorder(BorderFactory.createEtchedBorder());
        panelDets.add(lLaybyTotal,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 50, 0));
        panelDets.add(dfLaybyTotal,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
        // With extended tax the fee row and its button are never added, and deleteFee returns at
        // once, so the fee passed in stays as it is.
        if (!SP.sParams.bUsingExtendedTax) {
            panelDets.add(lLaybyFee,
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
            panelDets.add(dfLaybyFee,
                    new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
            panelDets.add(bDelFee,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        }
        panelDets.add(lDeposit,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
        panelDets.add(dfDeposit,
                new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
        // Blank values until setLaybyDets and initDialog supply real ones.
        dfNextPayDate.setValue("");
        dfFinalPayDate.setValue("");
        dfLaybyTotal.setText("");
        dfLaybyFee.setText("");
        dfDeposit.setText("");
        
        // Footer Panel
        setOkButton(bOk);
        setCancelButton(bCancel);
        panelFooter.add(bOk,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        panelFooter.add(bCancel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        panelFooter.setLayout(gridBagLayoutFooter);
        
        // Toplevel Panel
        panelAll.setLayout(gridBagLayoutAll);
        panelAll.add(panelDates,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(20, 20, 10, 20),
                0, 0));
        panelAll.add(panelDets,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(10, 20, 10, 20),
                0, 0));
        panelAll.add(panelFooter,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                0, 0));
        getContentPane().add(panelAll);
        
        // Set up TraversalPolicy
        setFocusCycleRoot(true);

        // Only the deposit field is in the traversal list, so keyboard focus stays on the single
        // editable amount.
        Vector<Component> v = new Vector<Component>();
        v.add(dfDeposit);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }
    
    /**
     * Change the Next Layby Date using the touchdatefield calendar selection.
     */
    private void changeNextLaybyDate() {

        // The calendar opens only when the user both holds the date change right and passes the
        // login check.
        if (bAllowChangeLaybyDateSec) {
            if (frSales != null && frSales.isLoggedIn(false)) {
                dfNextPayDate.actionSearch();
            }
        }
    }
    
    /**
     * Change the Final Layby Date using the touchdatefield calendar selection.
     */
    private void changeFinalLaybyDate() {

        if (bAllowChangeLaybyDateSec) {
            if (frSales != null && frSales.isLoggedIn(false)) {
                dfFinalPayDate.actionSearch();
            }
        }
    }
    
    /**
     * Delete or restore the Layby Fee.
     */
    private void deleteFee() {
        
        // Not allowed with extended tax
        if (SP.sParams.bUsingExtendedTax) {
            return;
        }

        if (bAllowDelFeeSec) {
            // If the field still shows the computed deposit, the new computed deposit is shown
            // after the change; if the operator typed a different amount, that amount is put back
            // after populateFields overwrites it.
            boolean bRecalcDeposit;
            double saveDeposit = dfDeposit.getDouble();
            bRecalcDeposit = deposit==saveDeposit;
            // A non-zero fee means this press removes it; zero means the original fee is restored.
            if (laybyFee != 0) {
                laybyTotal -= laybyFee;
                laybyFee = 0;
                // Also reduce deposit
                deposit = PayType.roundDec((isLayby ?
                        SP.sParams.getMinLbDep(laybyTotal) :
                        SP.sParams.getMinSpecOrdDep(laybyTotal)));
            } else {
                laybyTotal += origLaybyFee;
                laybyFee = origLaybyFee;
                // Also increase deposit, including the fee
                deposit = (PayType.roundDec((isLayby ?
                        SP.sParams.getMinLbDep(laybyTotal-laybyFee) :
                        SP.sParams.getMinSpecOrdDep(laybyTotal-laybyFee))
                        + laybyFee));
            }
            populateFields();
            // Set deposit back to what it was
            if (!bRecalcDeposit) {
                dfDeposit.setText(saveDeposit);
            }
            // Give focus to deposit
            dfDeposit.requestFocus();
            // Selecting the text lets the next keystrokes replace the deposit amount.
            dfDeposit.selectAll();
        }
    }
    
    /**
     * Sets the security for the fee, date and deposit functions.
     */
    @Override
    public boolean initDialog() {
        
        // Layby Fee can only be reinstated if available
        bAllowDelFeeSec = frSales.hasSecurity(11129L, 0);
        // Changing layby dates only if you have the ability
        bAllowChangeLaybyDateSec = frSales.hasSecurity(11131L, 0);
        // Allow to reduce deposit
        bReduceDepositSec = frSales.hasSecurity(11138L, 0);
        // setLaybyDets must run first, because origLaybyFee comes from it; without it the fee
        // toggle stays disabled.
        if (origLaybyFee == 0) {
            // No Layby Fee to delete
            bAllowDelFeeSec = false;
        }
        
        // Fields are filled before the parent initialiser runs, so they hold the current values
        // when it returns.
        populateFields();
        return (super.initDialog());
    }
    
    /**
     * Populates all the fields.
     */
    private void populateFields() {
        
        // Layby Dates Panel
        if (nextPayDate.getTimestamp() != null) {
            // A formatter with no timestamp, as for a special order, shows an empty date instead.
            dfNextPayDate.setValue(new Timestamp(nextPayDate.getTime()));
        } else {
            dfNextPayDate.setValue("");
        }
        if (finalPayDate.getTimestamp() != null) {
            dfFinalPayDate.setValue(new Timestamp(finalPayDate.getTime()));
        } else {
            dfFinalPayDate.setValue("");
        }
        
        // Details Panel
        if (laybyFee == 0) {
            // The one button toggles, so its label shows the action the next press will take.
            bDelFee.setText(SP.getRS("F2_add_fee"));
        } else {
            bDelFee.setText(SP.getRS("F2_delete_fee"));
        }
        
        dfLaybyTotal.setText(laybyTotal);
        dfLaybyFee.setText(laybyFee);
        dfDeposit.setText(deposit);
        
        // Enable buttons depending on security
        bDelFee.setEnabled(bAllowDelFeeSec);
        bNextPayDate.setEnabled(bAllowChangeLaybyDateSec);
        bFinalPayDate.setEnabled(bAllowChangeLaybyDateSec);
    }
    
    /**
     * Get the Entered Deposit Amount for the Payment.
     */
    public double getDepositAmt() {
        
        // This returns the deposit saved by okDialog, or the computed minimum if OK has not yet
        // succeeded.
        return deposit;
    }
    
    /**
     * Get the Layby Fee to apply if admin entered.
     */
    public double getLaybyFee() {
        
        // This returns the fee after any delete or restore done in the dialog.
        return laybyFee;
    }
    
    /**
     * Override to validate the fields before closing. Validates the layby fee and deposit if entered.
     */
    @Override
    public void okDialog() {
        
        // Both amounts are rounded before the comparisons below, so the checks use the same
        // precision as the saved values.
        double newLaybyFee = PayType.roundDec(dfLaybyFee.getDouble());
        double newDeposit = PayType.roundDec(dfDeposit.getDouble());
        
        // Validate deposit
        if (newDeposit > laybyTotal) {
            // Can't have deposit more than the total
            dfDeposit.setText(laybyTotal);
            dfDeposit.requestFocus();
            dfDeposit.selectAll();
            return;
        }
        // Example: total 110, fee 10, and a minimum of 20 on the 100 balance gives minDeposit 30;
        // entering 150 resets the field to 110, and entering 25 without the reduce right shows the
        // message and resets the field to 30.
        double minDeposit = PayType.roundDec((isLayby ?
            SP.sParams.getMinLbDep(laybyTotal-newLaybyFee) :
            SP.sParams.getMinSpecOrdDep(laybyTotal-newLaybyFee)) + newLaybyFee);   
        // Check for insuffecient security (if reducing deposit)
        if (!bReduceDepositSec && newDeposit < minDeposit) {
            Object[] objs = {"\n"};
            DlgMessage.showMessage(this, MessageFormat.format(
                SP.getRS("no_reduce_deposit_security"),
                objs), StoreParams.res.getString("Insufficient_security"));
            dfDeposit.setText(minDeposit);
            // Give focus to deposit
            dfDeposit.requestFocus();
            dfDeposit.selectAll();
            return;
        }
        // Only a user with the reduce right can reach this check with a negative amount, because
        // without it a negative value is already below the minimum.
        if(newDeposit < 0){
            // Set deposit to minimum
            dfDeposit.setText(minDeposit);
            // Give focus to deposit
            dfDeposit.requestFocus();
            dfDeposit.selectAll();
            return;
        }

        if (isLayby) {
            // Validate Dates, first convert into ms
            long newNextPayDate;
            // A missing or unparseable date throws here, and focus goes to that field so it can be
            // entered.
            try {
                newNextPayDate = dfNextPayDate.getDateFormatter().getTime();
                
            } catch (Exception ex) {
                // No date specified
                dfNextPayDate.requestFocus();
                dfNextPayDate.selectAll();
                return;
            }
            long newFinalPayDate;
            try {
                newFinalPayDate = dfFinalPayDate.getDateFormatter().getTime();
                
            } catch (Exception ex) {
                // No date specified
                dfFinalPayDate.requestFocus();
                dfFinalPayDate.selectAll();
                return;
            }
            // Assume dates are ok, but check anomalies of date being before next pay date etc
            if (newNextPayDate > newFinalPayDate) {
                // Set next to be the same as final
                newNextPayDate = newFinalPayDate;
                dfNextPayDate.setValue(new Timestamp(newFinalPayDate));
                return;
            }
            // The dates are stored only after both were read and found in order.
            nextPayDate.setTime(newNextPayDate);
            finalPayDate.setTime(newFinalPayDate);
        }
        
        // The fee and deposit are committed only after every check has passed.
        laybyFee = newLaybyFee;
        deposit = newDeposit;
        
        // Both sides are rounded so that a deposit equal to the total counts as completing the
        // order; example: total 110 and deposit 110 gives true.
        frSales.setCompletingOrder(PayType.roundDec(deposit)==PayType.roundDec(laybyTotal));

        super.okDialog();
    }
    
    /**
     * Trap the dialog accelerator and return fields accordingly.
     */
    @Override
    public boolean myKeyPressed(KeyEvent k) {
        
        // Each shortcut goes through doClick, so it runs the same listener, running guard and
        // security checks as a touch press.
        if (k.getKeyCode() == KeyEvent.VK_F5) {
            // Final Pay Date
            bFinalPayDate.doClick();
            return true;
        }
        
        if (k.getKeyCode() == KeyEvent.VK_F7) {
            // Next Pay Date
            bNextPayDate.doClick();
            return true;
        }
        
        if (k.getKeyCode() == KeyEvent.VK_F2) {
            // Admin Fee
            bDelFee.doClick();
            return true;
        }
        
        // Enter submits through the OK button, which runs okDialog's validation.
        if (k.getKeyCode() == KeyEvent.VK_ENTER) {
            // Ok Button
            bOk.doClick();
            return true;
        }
        
        return false;
    }
    
    /**
     * Get result if payment should go on.
     */
    @Override
    public boolean getResult() {
        
        // The result flag is not set anywhere in this dialog, so its value comes from the parent
        // dialog's own handling.
        return result;
    }
    
    /**
     * Set the Layby/Special Order Deposit Details before displaying.
     */
    public void setLaybyDets(boolean pIsLayby, double pLaybyTotal,
            double pLaybyFee, Date pNextPayDate, Date pFinalPayDate) {
        
        // Must be called before initDialog, because that method reads origLaybyFee and fills the
        // fields from the values set here.
        isLayby = pIsLayby;
        
        if (isLayby) {
            // Layby Dates
            nextPayDate.setTime(pNextPayDate.getTime());
            finalPayDate.setTime(pFinalPayDate.getTime());
            lLaybyTotal.setText(SP.getRS("layby_total"));
            // Set Title
            setTitle(SP.getRS("layby_deposit"));
            // Set Panel Visible
            panelDates.setVisible(true);
        } else {
            // Special Order
            lLaybyTotal.setText(SP.getRS("special_order_total"));
            // Set Title
            setTitle(SP.getRS("special_order_deposit"));
            // Set Panel Invisible
            panelDates.setVisible(false);
        }

        laybyTotal = pLaybyTotal;
        laybyFee = pLaybyFee;
        origLaybyFee = pLaybyFee;
        // Initial deposit is the minimum on the balance without the fee, plus the whole fee;
        // example: total 110 and fee 10, with a minimum of 20 on 100, gives a deposit of 30.
        deposit = PayType.roundDec((isLayby ?
            SP.sParams.getMinLbDep(laybyTotal-pLaybyFee) :
            SP.sParams.getMinSpecOrdDep(laybyTotal-pLaybyFee)) +
            pLaybyFee);
    }
    
    /** Return Next Pay Date for layby, (after being Set) as a Date object */
    public Date getNextPayDate(){
        // A new Date is built from the stored time on each call, so callers get the date saved by
        // the last successful OK.
        return new Date(nextPayDate.getTime());
    }
    
    /** Return Final Pay Date for layby, (after being Set) as a Date object */
    public Date getFinalPayDate(){
        return new Date(finalPayDate.getTime());
    }
}
