/*
 * Shows the payment history of a layby, special order or customer order in a modal dialog. For
 * laybys the user may edit, it also lets the next and final payment dates be changed. The caller
 * first passes the order to setOrderDets, which stores the flags, dates and total, loads past
 * tenders into the table model and works out the paid and outstanding amounts. Showing the dialog
 * then runs initDialog, which decides whether dates can be changed and copies the stored values
 * into the fields. On OK, edited dates are checked and written back to the two formatters, which
 * getNextPayDate and getFinalPayDate read.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosDateField;
import jpos.PosDateFormatter;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.TransTypes;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class OrderHistoryDlg extends PayDialog {
    private GridBagLayout gridBagLayoutAll = new GridBagLayout();

    // Panel Header
    private LabelSubHeading lOrderNumber = new LabelSubHeading();

    // Panel Dates
    private GridBagLayout gridBagLayoutDates = new GridBagLayout();

    private JPanel panelDates = new JPanel(gridBagLayoutDates);

    private LabelNormal lNextPayDate = new LabelNormal();

    /**
     * Shows and edits the next payment date. The value handed back to callers lives in
     * nextPayDate, and edits reach it only when okDialog accepts them.
     */
    private PosDateField dfNextPayDate = new PosDateField(this);

    /**
     * Holds the stored next payment date, set by setOrderDets for laybys and by okDialog.
     * populateFields copies it into dfNextPayDate, or blanks the field while it has no timestamp.
     */
    private PosDateFormatter nextPayDate = new PosDateFormatter(null, 3,
            3, 0);

    /**
     * Opens the date search for dfNextPayDate. F7 clicks it through myKeyPressed, and
     * populateFields enables it only when allowChangeLaybyDate is true.
     */
    private DialogButton bNextPayDate = new DialogButton("", this);

    private LabelNormal lFinalPayDate = new LabelNormal();

    private PosDateField dfFinalPayDate = new PosDateField(this);

    /**
     * Stored final payment date, paired with dfFinalPayDate in the same way as nextPayDate; F5
     * reaches its button.
     */
    private PosDateFormatter finalPayDate = new PosDateFormatter(null, 3,
            3, 0);

    private DialogButton bFinalPayDate = new DialogButton("", this);

    // Panel Details
    private GridBagLayout gridBagLayoutDets = new GridBagLayout();

    private JPanel panelDets = new JPanel(gridBagLayoutDets);

    private LabelSubHeading lOrderTotal = new LabelSubHeading();

    private DecimalField dfOrderTotal = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);

    /**
     * Kept as plain doubles so populateFields can refill the read-only amount fields each time the
     * dialog is shown.
     */
    private double orderTotal;

    /**
     * Payment rows for the history table. setOrderDets passes its list to PayUtils, then signals a
     * data change so payHistTbl redraws.
     */
    private PayHistTM payHistTM = new PayHistTM();

    private PayHistTbl payHistTbl = new PayHistTbl(payHistTM);

    private PosScrollPane spPayHist = new PosScrollPane(payHistTbl);

    private LabelSubHeading lTotalPaid = new LabelSubHeading();

    private DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);

    private double totalPaid;

    private LabelSubHeading lOutstanding = new LabelSubHeading();

    private DecimalField dfOutstanding = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);

    private double outstanding;

    // Panel Footer
    private GridBagLayout gridBagLayoutFooter = new GridBagLayout();

    private JPanel panelFooter = new JPanel(gridBagLayoutFooter);

    /**
     * Fixed at 200 wide; setOrderDets replaces its text to match the order type.
     */
    private DialogButton bOk = new DialogButton("", this) {
        @Override
        public int getButtonWidth() {
            return 200;
        }
    };
    private DialogButton bCancel = new DialogButton("", this);

    private String laybyNumber;
    /**
     * True only when the order is editable and the user holds the security right checked in
     * initDialog. It enables the date buttons and turns on date checking in okDialog.
     */
    private boolean allowChangeLaybyDate;
    private boolean editable;
    private boolean cancelledLayby;
    private int transType;

    /**
     * Constructor
     */
    public OrderHistoryDlg(FrSales parentFrame, String title) {
        // Layout errors are logged rather than thrown, so the dialog is still created even if
        // jbInit stopped part way.
        super(parentFrame, title);
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * {@link java.awt.Component Component} initialization.
     * 
     * @throws Exception
     */
    private void jbInit() throws Exception {
        // Stacks the order heading, dates panel, details panel and footer in a single column of
        // panelAll.
        panelAll.setLayout(gridBagLayoutAll);

        initPanelDates();
        initPanelDetails();
        initPanelFooter();

        // Add all to alldisplay panel.
        panelAll.add(lOrderNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(PAD3, PAD3, PAD2, PAD3), 0, 0));
        panelAll.add(panelDates, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(PAD3, PAD3, PAD2, PAD3), 0, 0));
        panelAll.add(panelDets, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(PAD2, PAD3, PAD2, PAD3), 0, 0));
        panelAll.add(panelFooter, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().add(panelAll);

        // The dialog is its own focus cycle root, with a PosFocusTraversalPolicy built from an
        // empty component list. PayDialog.setVisible asks this policy which component to focus
        // first.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

    }

    private void initPanelDates() {

        lNextPayDate.setText(SP.getRS("next_payment_due"));
        setDateFieldProp(dfNextPayDate);
        // A disabled field cannot be typed into, so the date changes only through the search
        // button; its disabled text is drawn in black instead of the greyed default.
        dfNextPayDate.setEnabled(false);
        dfNextPayDate.setDisabledTextColor(Colours.BLACK);

        bNextPayDate.setText(SP.getRS("F7_change_date"));
        bNextPayDate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // isRunning is shared with the OK and Cancel handlers in PayDialog and drops
                // presses while another action is queued. It is cleared once changeNextLaybyDate
                // has queued its own task, before the date search itself runs.
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            changeNextLaybyDate();
                            isRunning = false;
                        }
                    });
                }
            }
        });

        lFinalPayDate.setText(SP.getRS("final_payment_due"));
        setDateFieldProp(dfFinalPayDate);
        dfFinalPayDate.setEnabled(false);
        dfFinalPayDate.setDisabledTextColor(Colours.BLACK);

        bFinalPayDate.setText(SP.getRS("F5_change_date"));
        bFinalPayDate.addActionListener(new java.awt.event.ActionListener() {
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
            }
        });

        panelDates.setBorder(BorderFactory.createEtchedBorder());
        panelDates.add(lNextPayDate, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(PAD3, PAD3, PAD2, PAD2), 0, 0));
        panelDates.add(dfNextPayDate, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(PAD3, PAD2, PAD2, PAD2), 0, 0));
        panelDates.add(bNextPayDate, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD3, PAD2, PAD2, PAD3), 0, 0));

        panelDates.add(lFinalPayDate, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD3, PAD3, PAD2), 0, 0));
        panelDates.add(dfFinalPayDate, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
        panelDates.add(bFinalPayDate, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD3), 0, 0));

        // Both fields start blank; populateFields puts in the real dates when the dialog is shown.
        dfNextPayDate.setValue("");
        dfFinalPayDate.setValue("");

    }

    private void initPanelDetails() {

        lOrderTotal.setText(SP.getRS("layby_total"));
        setAmtFieldProp(dfOrderTotal);
        dfOrderTotal.setEnabled(false);
        payHistTbl.revalidate();
        // A fixed preferred and minimum size of 500 by 100 keeps the history table from shrinking
        // when there are few payments.
        spPayHist.setPreferredSize(new Dimension(500, 100));
        spPayHist.setMinimumSize(new Dimension(500, 100));
        lTotalPaid.setText(SP.getRS("total_paid"));
        setAmtFieldProp(dfTotalPaid);
        dfTotalPaid.setEnabled(false);
        lOutstanding.setText(SP.getRS("balance_due"));
        setAmtFieldProp(dfOutstanding);
        dfOutstanding.setEnabled(false);

        panelDets.setBorder(BorderFactory.createEtchedBorder());
        // An empty label takes column 0 of the first row, and the weighted label column pushes
        // each amount field to the right edge.
        panelDets.add(new LabelNormal(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(PAD3, PAD3, PAD2, PAD2), 0, 0));
        panelDets.add(lOrderTotal, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD3, PAD3, PAD2, PAD2), 0, 0));
        panelDets.add(dfOrderTotal, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD3, PAD2, PAD2, PAD3), 0, 0));
        // Spans all three columns and adds 100 to its height through ipady.
        panelDets.add(spPayHist, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(PAD2, PAD3, PAD2, PAD3), 0, 100));
        panelDets.add(lTotalPaid, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD3, PAD2, PAD2), 0, 0));
        panelDets.add(dfTotalPaid, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD2, PAD3), 0, 0));
        panelDets.add(lOutstanding, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD3, PAD2, PAD2), 0, 0));
        panelDets.add(dfOutstanding, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD2, PAD3), 0, 0));

        dfOrderTotal.setText("");
        dfTotalPaid.setText("");
        dfOutstanding.setText("");

    }

    private void initPanelFooter() {

        setOkButton(bOk);
        bOk.setText(SP.getRS("return_to_layby"));

        setCancelButton(bCancel);

        // Only bOk is placed in the footer; cancelling is done with Escape or by closing the
        // window, both handled in PayDialog.
        panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
        panelFooter.setLayout(gridBagLayoutFooter);

    }

    @Override
    public boolean initDialog() {

        // Dates can be changed only for editable orders, and this flag is worked out again each
        // time the dialog is shown.
        if (!editable) {
            allowChangeLaybyDate = false;
        }
        else {
            // security function: change layby payment dates
            allowChangeLaybyDate = frSales.hasSecurity(11131L, 0);
        }

        // Fields are filled before super.initDialog centres the window. Returning its true lets
        // PayDialog.setVisible go on and show the dialog.
        populateFields();

        return super.initDialog();

    }

    private void populateFields() {

        // A formatter that was never given a time shows as an empty field.
        if (nextPayDate.getTimestamp() != null) {
            dfNextPayDate.setValue(new java.sql.Timestamp(nextPayDate.getTime()));
        }
        else {
            dfNextPayDate.setValue("");
        }
        if (finalPayDate.getTimestamp() != null) {
            dfFinalPayDate.setValue(new java.sql.Timestamp(finalPayDate.getTime()));
        }
        else {
            dfFinalPayDate.setValue("");
        }

        lOrderNumber.setForeground(Colours.BLACK);
        // A cancelled order hides its total and balance, and its heading shows the cancelled text
        // before the order number. The paid amount is still shown below.
        if (cancelledLayby) {
            lOrderTotal.setVisible(false);
            dfOrderTotal.setVisible(false);
            dfOutstanding.setVisible(false);
            lOutstanding.setVisible(false);
            lOrderNumber.setText(SP.getRS("Cancelled") + " " + laybyNumber);
        }
        else {
            lOrderTotal.setVisible(true);
            dfOrderTotal.setVisible(true);
            lOutstanding.setVisible(true);
            dfOutstanding.setVisible(true);

            dfOrderTotal.setText(orderTotal);
            dfOutstanding.setText(outstanding);

            // A layby counts as overdue when its next payment date is earlier than the current
            // time after truncateTime. It then gets the overdue heading in red. Other order types
            // never show as overdue.
            java.sql.Timestamp dTmp = new java.sql.Timestamp((new java.util.Date()).getTime());
            PosDateFormatter.truncateTime(dTmp);

            if (TransTypes.isLayby(transType) && nextPayDate.getTimestamp() != null
                    && nextPayDate.getTime() < dTmp.getTime()) {
                lOrderNumber.setText(SP.getRS("Overdue1") + " " + laybyNumber);
                lOrderNumber.setForeground(Colours.RED);
            }
            else {
                lOrderNumber.setText(laybyNumber);
            }

        }

        dfTotalPaid.setText(totalPaid);

        // Both date buttons follow allowChangeLaybyDate, which initDialog set just before this
        // call.
        bNextPayDate.setEnabled(allowChangeLaybyDate);
        bFinalPayDate.setEnabled(allowChangeLaybyDate);

    }

    @Override
    public void okDialog() {

        // When dates may be changed, both fields must give a time and the next date must not fall
        // after the final date before anything is saved; otherwise the dialog stays open. Without
        // that right, OK simply closes with result true.
        if (allowChangeLaybyDate) {

            long newNextPayDate;
            try {
                // If the field cannot give a time, this throws; focus goes back to the field with
                // its text selected, and the dialog stays open.
                newNextPayDate = dfNextPayDate.getDateFormatter().getTime();
            }
            catch (Exception ex) {
                dfNextPayDate.requestFocus();
                dfNextPayDate.selectAll();
                return;
            }

            long newFinalPayDate;
            try {
                newFinalPayDate = dfFinalPayDate.getDateFormatter().getTime();
            }
            catch (Exception ex) {
                dfFinalPayDate.requestFocus();
                dfFinalPayDate.selectAll();
                return;
            }

            // A next date later than the final date is pulled back to the final date in the field,
            // and the dialog stays open so OK must be pressed again. For example, next day 20 with
            // final day 15 shows the next date as day 15.
            if (newNextPayDate > newFinalPayDate) {

                newNextPayDate = newFinalPayDate;
                dfNextPayDate.setValue(new java.sql.Timestamp(newFinalPayDate));
                return;
            }

            // The stored formatters change only here, after both dates pass, so cancelling keeps
            // the values set by setOrderDets.
            nextPayDate.setTime(newNextPayDate);
            finalPayDate.setTime(newFinalPayDate);

        }

        super.okDialog();

    }

    @Override
    public boolean myKeyPressed(KeyEvent k) {

        // F5 and F7 press the final and next date buttons. Returning true stops thisKeyPressed in
        // PayDialog from handling these keys further.
        if (k.getKeyCode() == KeyEvent.VK_F5) {
            bFinalPayDate.doClick();
            return true;
        }
        if (k.getKeyCode() == KeyEvent.VK_F7) {
            bNextPayDate.doClick();
            return true;
        }

        return false;

    }

    @Override
    public boolean getResult() {
        return result;
    }

    /**
     * Must be called before the dialog is shown. For a layby, both dates must be non-null because
     * their times are read directly. Other order types hide the dates panel and leave the
     * formatters as they were. A type that matches none of the three branches keeps the previous
     * title and labels.
     */
    public void setOrderDets(boolean pEditable, boolean pCanceled, int transType, String pOrderNumber,
            double pOrderTotal, java.sql.Date pNextPayDate, java.sql.Date pFinalPayDate, List<?> pOldTendersXML) {

        editable = pEditable;
        cancelledLayby = pCanceled;
        this.transType = transType;

        laybyNumber = pOrderNumber;

        if (TransTypes.isLayby(transType)) {
            nextPayDate.setTime(pNextPayDate.getTime());
            finalPayDate.setTime(pFinalPayDate.getTime());
            setTitle(SP.getRS("layby_history"));
            lOrderTotal.setText(SP.getRS("layby_total"));
            bOk.setText(SP.getRS("return_to_layby"));
            panelDates.setVisible(true);
        }
        else if (TransTypes.isSpecialOrder(transType)) {
            setTitle(SP.getRS("special_order_history"));
            lOrderTotal.setText(SP.getRS("special_order_total"));
            bOk.setText(SP.getRS("return_to_special_order"));
            panelDates.setVisible(false);
        }
        else if (TransTypes.isCustOrder(transType)) {
            setTitle(SP.getRS("customer_order_history"));
            lOrderTotal.setText(SP.getRS("customer_order_total"));
            bOk.setText(SP.getRS("return_to_customer_order"));
            panelDates.setVisible(false);
        }

        orderTotal = pOrderTotal;

        // The old tenders and the table model's payment list are passed to PayUtils, and the sum
        // it returns becomes totalPaid. The table is then told its data changed so it redraws.
        totalPaid = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, payHistTM.getRetTranPs());

        payHistTM.fireTableDataChanged();

        // For example, a total of 250.00 with 100.00 paid leaves 150.00 outstanding; for a
        // cancelled order this value is worked out but not shown.
        outstanding = orderTotal - totalPaid;

    }

    /**
     * Queues the date search for the next payment field. The search runs only when a sales frame
     * is set and isLoggedIn(false) returns true; otherwise nothing happens.
     */
    public void changeNextLaybyDate() {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (frSales != null && frSales.isLoggedIn(false)) {
                    dfNextPayDate.actionSearch();
                }
            }
        });

    }

    public void changeFinalLaybyDate() {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (frSales != null && frSales.isLoggedIn(false)) {
                    dfFinalPayDate.actionSearch();
                }
            }
        });

    }

    /**
     * Built from the stored formatter, so after an accepted OK it includes the user's edit.
     */
    public java.sql.Date getNextPayDate() {
        return new java.sql.Date(nextPayDate.getTime());
    }

    public java.sql.Date getFinalPayDate() {
        return new java.sql.Date(finalPayDate.getTime());
    }

    public boolean getAllowChangeLaybyDate() {
        return allowChangeLaybyDate;
    }

}
