/*
 * Collects one payment toward a layby or special order, showing the total, the amount paid so far,
 * the balance and the suggested payment, plus next and final due dates for laybys only.
 * setLaybyDets must run first: it derives totalPaid, outstanding, the suggested thisPayment and
 * minPayment from the old tenders. initDialog then reads two security rights and copies that state
 * into the fields. okDialog checks the entered amount in a fixed order, stores the dates and hands
 * off to PayDialog.okDialog. The three extra buttons share the parent's isRunning flag and defer
 * their work with invokeLater, and F5, F7 and F6 click them.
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
import java.util.List;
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

public class LaybyPaymentDlg extends PayDialog
{
  /**
   * True for a layby, which shows the dates panel and applies the deposit terms; false for a
   * special order, which hides the dates and suggests the whole balance.
   */
  protected boolean isLayby = true;
  /**
   * Compared with the current store index in okDialog; a payment that clears the balance is
   * refused while the two differ.
   */
  private long nOrigWidx = 0;

  /**
   * Set by the second security check in initDialog; when true, a layby payment may go below the
   * terms minimum.
   */
  private boolean bReducePaymentSec = false;

  /**
   * Null when the old tenders hold no last layby payment; this disables bReverseLast and makes
   * ReverseLast do nothing.
   */
  private RetTranP lastRetTranP;

  private GridBagLayout gridBagLayoutAll = new GridBagLayout();

  /**
   * Set in initDialog; it enables both change-date buttons and gates changeNextLaybyDate and
   * changeFinalLaybyDate.
   */
  private boolean bAllowChangeLaybyDateSec = false;
  private GridBagLayout gridBagLayoutDates = new GridBagLayout();
  private JPanel panelDates = new JPanel(gridBagLayoutDates);
  private LabelNormal      lNextPayDate  = new LabelNormal();
  private PosDateField    dfNextPayDate  = new PosDateField(this);
  /**
   * Holds the stored next due date; dfNextPayDate only displays it, and getDates writes edited
   * values back here.
   */
  private PosDateFormatter    nextPayDate  = new PosDateFormatter(null, 3, 3, 0);
  private DialogButton       bNextPayDate  = new DialogButton("", this);
  private LabelNormal      lFinalPayDate  = new LabelNormal();
  private PosDateField    dfFinalPayDate  = new PosDateField(this);
  private PosDateFormatter    finalPayDate  = new PosDateFormatter(null, 3, 3, 0);
  private DialogButton       bFinalPayDate  = new DialogButton("", this);

  private GridBagLayout gridBagLayoutDets = new GridBagLayout();
  private JPanel panelDets = new JPanel(gridBagLayoutDets);
  private LabelSubHeading lLaybyTotal = new LabelSubHeading();
    private DecimalField    dfLaybyTotal = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  private double laybyTotal;
  private LabelSubHeading lTotalPaid = new LabelSubHeading();
    private DecimalField    dfTotalPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  private double totalPaid;
  private LabelNormal lOutstanding = new LabelNormal();
    private DecimalField    dfOutstanding = new DecimalField(SP.sParams.storeCurrency);
  /**
   * Derived in setLaybyDets as the rounded total minus totalPaid; negative when the order is
   * overpaid.
   */
  private double outstanding;
  private LabelNormal lThisPayment = new LabelNormal();
    private DecimalField    dfThisPayment = new DecimalField(SP.sParams.storeCurrency);
  /**
   * The suggested payment from setLaybyDets; okDialog replaces it with the entered amount once
   * every check passes.
   */
  private double thisPayment;
  /**
   * Lowest amount okDialog accepts; 0 unless the suggested payment is negative.
   */
  private double minPayment;

  private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);
  private DialogButton bReverseLast = new DialogButton("", this);

  /**
   * Taken off laybyTotal before the minimum deposit is computed, so the terms minimum ignores the
   * fee.
   */
  private double fee;

  /**
   * Any exception from building the components is logged and not rethrown, so construction always
   * returns.
   */
  public LaybyPaymentDlg(FrSales parentFrame, String title)
  {
    super(parentFrame, title);
    try
    {
      jbInit();
      pack();
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
  }

  /**
   * Builds three stacked panels: dates, amounts and footer buttons. The date fields are disabled,
   * so the user changes them only through the buttons' search action.
   */
  private void jbInit() throws Exception
  {
    lNextPayDate.setText(SP.getRS("next_payment_due"));
    setDateFieldProp(dfNextPayDate);
    dfNextPayDate.setEnabled(false);
    dfNextPayDate.setDisabledTextColor(Colours.BLACK);
    bNextPayDate.setText(SP.getRS("F7_change_date"));
    // isRunning blocks a second click until the deferred call has run. changeNextLaybyDate defers
    // its own work again, so the flag is cleared before the search runs.
    bNextPayDate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(!isRunning && LaybyPaymentDlg.this.isVisible()) {
          isRunning = true;
          SwingUtilities.invokeLater(new Runnable() {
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
    bFinalPayDate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(!isRunning && LaybyPaymentDlg.this.isVisible()) {
          isRunning = true;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              changeFinalLaybyDate();
              isRunning = false;
            }
          });
        }
      }
    });

    panelDates.setBorder(BorderFactory.createEtchedBorder());
    panelDates.add(lNextPayDate,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelDates.add(dfNextPayDate,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
    panelDates.add(bNextPayDate, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
    panelDates.add(lFinalPayDate,  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelDates.add(dfFinalPayDate,  new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
    panelDates.add(bFinalPayDate, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));

    lLaybyTotal.setText(SP.getRS("layby_total"));
    setAmtFieldProp(dfLaybyTotal);
    dfLaybyTotal.setEnabled(false);
    lTotalPaid.setText(SP.getRS("total_paid"));
    setAmtFieldProp(dfTotalPaid);
    dfTotalPaid.setEnabled(false);
    lOutstanding.setText(SP.getRS("balance_due"));
    setAmtFieldProp(dfOutstanding);
    dfOutstanding.setEnabled(false);
    lThisPayment.setText(SP.getRS("this_payment"));
    setAmtFieldProp(dfThisPayment);

    panelDets.setBorder(BorderFactory.createEtchedBorder());
    panelDets.add(lLaybyTotal,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelDets.add(dfLaybyTotal,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
    panelDets.add(lTotalPaid, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelDets.add(dfTotalPaid, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
    panelDets.add(lOutstanding,  new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelDets.add(dfOutstanding, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
    panelDets.add(lThisPayment,  new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelDets.add(dfThisPayment, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
    panelDets.add(bReverseLast, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));

    // The fields start blank; populateFields fills them each time initDialog runs.
    dfNextPayDate.setValue("");
    dfFinalPayDate.setValue("");
    dfLaybyTotal.setText("");
    dfTotalPaid.setText("");
    dfOutstanding.setText("");
    dfThisPayment.setText("");

    setOkButton(bOk);
    setCancelButton(bCancel);
    bReverseLast.setText(SP.getRS("reverse_last_payment"));
    bReverseLast.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(!isRunning && LaybyPaymentDlg.this.isVisible()) {
          isRunning = true;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              ReverseLast();
              isRunning = false;
            }
          });
        }
      }
    });

    panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
    panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));

    panelFooter.setLayout(gridBagLayoutFooter);

    panelAll.setLayout(gridBagLayoutAll);
    panelAll.add(panelDates,  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 10, 20), 1, 1));
    panelAll.add(panelDets, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 1, 1));
    panelAll.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
              , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

    getContentPane().add(panelAll);
    setFocusCycleRoot(true);

    // The focus cycle holds only the payment field, so Tab never lands on the read-only fields or
    // the buttons.
    Vector<Component> v = new Vector<Component>();
    v.add(dfThisPayment);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  /**
   * Does nothing without the date-change right. Login is checked again when the deferred task
   * runs, because the state may change between the click and that point.
   */
  public void changeNextLaybyDate() {
    if(bAllowChangeLaybyDateSec) SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if(frSales != null && frSales.isLoggedIn(false)) {
          dfNextPayDate.actionSearch();
        }
      }
    });
  }


  public void changeFinalLaybyDate() {
    if(bAllowChangeLaybyDateSec) SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if(frSales != null && frSales.isLoggedIn(false)) {
          dfFinalPayDate.actionSearch();
        }
      }
    });
  }

  /**
   * The two security flags must be read before populateFields, which enables the buttons from
   * them. Call setLaybyDets first, or the amounts and dates shown are stale.
   */
  public boolean initDialog()
  {
      bAllowChangeLaybyDateSec = frSales.hasSecurity(11131L, 0);
      bReducePaymentSec = frSales.hasSecurity(11138L, 0);
      populateFields();
      return(super.initDialog());
  }


  /**
   * A date formatter with no timestamp shows as a blank field and is not read as a date.
   */
  private void populateFields()
  {
    dfOutstanding.setText(outstanding);
    dfTotalPaid.setText(totalPaid);
    dfLaybyTotal.setText(laybyTotal);
    dfThisPayment.setText(thisPayment);
    if(nextPayDate.getTimestamp() != null) dfNextPayDate.setValue(new Timestamp(nextPayDate.getTime()));
    else dfNextPayDate.setValue("");
    if(finalPayDate.getTimestamp() != null) dfFinalPayDate.setValue(new Timestamp(finalPayDate.getTime()));
    else dfFinalPayDate.setValue("");

    bNextPayDate.setEnabled(bAllowChangeLaybyDateSec);
    bFinalPayDate.setEnabled(bAllowChangeLaybyDateSec);
    bReverseLast.setEnabled(lastRetTranP != null);
  }

  /**
   * Reads the field as typed, not the thisPayment field, so it reflects edits made after okDialog
   * ran.
   */
  public double getPaymentAmt() {
    return(dfThisPayment.getDouble());
  }

  /**
   * Each failed check corrects the field, refocuses it and returns with the dialog still open, so
   * the user must press OK again. For example, with 80 outstanding an entry of 95 is reset to 80.
   */
  public void okDialog() {

    String sMessage = null;
    String sTitle = null;
    Object[] objs = new Object[1];

    if (PayType.roundDec(dfThisPayment.getDouble()) > outstanding) {
      dfThisPayment.setText(outstanding);
      dfThisPayment.requestFocus();
      dfThisPayment.selectAll();
      return;
    }

    // Below minPayment, the entry is replaced by the suggestion from setLaybyDets rather than by
    // the minimum.
    if (PayType.roundDec(dfThisPayment.getDouble()) < minPayment) {
      dfThisPayment.setText(thisPayment);
      dfThisPayment.requestFocus();
      dfThisPayment.selectAll();
      return;
    }

    // Example: a total of 210 with a fee of 10 asks the store terms for the deposit on 200. If
    // only 30 is outstanding, the cap below lowers the minimum to 30.
    double termsMinPayment = PayType.roundDec((isLayby ? SP.sParams.getMinLbDep(this.laybyTotal-this.fee) : SP.sParams.getMinSpecOrdDep(this.laybyTotal-this.fee)));

    // the terms minimum never exceeds the outstanding amount
    if (termsMinPayment > outstanding) termsMinPayment = outstanding;

    // Applies only to laybys, only when the user lacks the reduce right, and only when the store
    // parameter requires the minimum deposit on every payment; the field is then reset to the
    // terms minimum.
    if (isLayby && !bReducePaymentSec && SP.sParams.getLbMinDeposAll() && PayType.roundDec(dfThisPayment.getDouble()) < termsMinPayment) {
      objs[0] = "\n";
      sMessage = MessageFormat.format(SP.getRS("no_reduce_payment_security"), objs);
      sTitle = StoreParams.res.getString("Insufficient_security");
      DlgMessage.showMessage(this, sMessage, sTitle);
      dfThisPayment.setText(termsMinPayment);
      dfThisPayment.requestFocus();
      dfThisPayment.selectAll();
      return;
    }

    // A payment that would clear the balance is stopped with a message when the current store
    // index differs from nOrigWidx; the dialog stays open.
    if(PayType.roundDec(dfThisPayment.getDouble()) >= outstanding && SP.sParams.getStoreIdx() != nOrigWidx) {
      if (isLayby) {
        sMessage = StoreParams.res.getString("layby_complete_message");
        sTitle = StoreParams.res.getString("layby_complete_title");
      } else {
        sMessage = StoreParams.res.getString("specialorder_complete_message");
        sTitle = StoreParams.res.getString("specialorder_complete_title");
      }
      DlgMessage.showMessage(this, sMessage, sTitle, 2);
      return;
    }

    // The dates are stored before the parent completes the payment, so getNextPayDate and
    // getFinalPayDate then return the edited values.
    getDates();
    thisPayment = dfThisPayment.getDouble();
    // Marks the order as completing only when the rounded payment equals the rounded balance
    // exactly.
    frSales.setCompletingOrder(PayType.roundDec(thisPayment) == PayType.roundDec(outstanding));
    super.okDialog();
  }


  /**
   * Runs only for laybys. If a field cannot be read, it is focused and selected, and both stored
   * dates keep their old values.
   */
  private void getDates() {

    if(isLayby) {
      long newNextPayDate;
      try {
        newNextPayDate = dfNextPayDate.getDateFormatter().getTime();
      } catch (Exception ex) {
        dfNextPayDate.requestFocus();
        dfNextPayDate.selectAll();
        return;
      }
      long newFinalPayDate;
      try {
        newFinalPayDate = dfFinalPayDate.getDateFormatter().getTime();
      } catch (Exception ex) {
        dfFinalPayDate.requestFocus();
        dfFinalPayDate.selectAll();
        return;
      }
      // Example: a next date on the 20th with a final date on the 15th stores both as the 15th and
      // updates the next-date field to match.
      if(newNextPayDate > newFinalPayDate) {
        newNextPayDate = newFinalPayDate;
        dfNextPayDate.setValue(new Timestamp(newFinalPayDate));
        nextPayDate.setTime(newNextPayDate);
        finalPayDate.setTime(newFinalPayDate);
        return;
      }
      nextPayDate.setTime(newNextPayDate);
      finalPayDate.setTime(newFinalPayDate);
    }

  }

  /**
   * Returns true when the key was mapped to a button, so the caller can treat it as consumed; any
   * other key returns false.
   */
  public boolean myKeyPressed(KeyEvent keyEvent) {

    if(keyEvent.getKeyCode() == KeyEvent.VK_F5) {
      bFinalPayDate.doClick();
      return(true);
    } else if(keyEvent.getKeyCode() == KeyEvent.VK_F7) {
      bNextPayDate.doClick();
      return(true);
    } else if(keyEvent.getKeyCode() == KeyEvent.VK_F6) {
      bReverseLast.doClick();
      return(true);
    }

    return(false);
  }

  public boolean getResult() {
    return(result);
  }

  /**
   * Must be called before initDialog. For a layby both dates must be non-null, since getTime is
   * called on them.
   */
  public void setLaybyDets(boolean pIsLayby, double pTotal, double pFee, List<?> pOldTendersXML, Date pNextPayDate
          , Date pFinalPayDate, long npOrigWidx) {
    this.isLayby = pIsLayby;
    Vector<RetTranP> vOldRetTranPs = new Vector<RetTranP>();
    // totalPaid is the sum returned from the old tenders list; the last layby payment is taken
    // from the same list.
    totalPaid = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, vOldRetTranPs);
    lastRetTranP = PayUtils.tendersXMLToLastLaybyRetTranP(pOldTendersXML);
    outstanding = PayType.roundDec(pTotal - totalPaid);
    laybyTotal = pTotal;
    this.fee = pFee;
    nOrigWidx = npOrigWidx;

    if(this.isLayby) {
      this.nextPayDate.setTime(pNextPayDate.getTime());
      this.finalPayDate.setTime(pFinalPayDate.getTime());
      lLaybyTotal.setText(SP.getRS("layby_total"));
      setTitle(SP.getRS("layby_payment"));
      panelDates.setVisible(true);
      // suggest the configured minimum deposit, excluding the fee
      thisPayment = PayType.roundDec(SP.sParams.getMinLbDep(pTotal - pFee));
      if (thisPayment > outstanding) thisPayment = outstanding; // never suggest more than is outstanding
    }else {
      lLaybyTotal.setText(SP.getRS("special_order_total"));
      setTitle(SP.getRS("special_order_payment"));
      panelDates.setVisible(false);
      // A special order suggests the whole remaining balance.
      thisPayment = PayType.roundDec(outstanding);
    }

    // Example: with 5 overpaid, outstanding is -5, the suggestion is capped to -5 and minPayment
    // becomes -5. okDialog then accepts only -5, because the upper and lower limits are equal.
    if (thisPayment < 0) { //We're offering to return some money, so check overpaid amount against minimum
        minPayment = thisPayment;
    } else minPayment = 0;
  }

  /**
   * Builds a new Date from the stored formatter time on each call, so callers never share the
   * formatter's state.
   */
  public Date getNextPayDate() {
    return(new Date(nextPayDate.getTime()));
  }

  public Date getFinalPayDate() {
    return(new Date(finalPayDate.getTime()));
  }

  /**
   * Puts the last payment's amount in the field and submits through the parent directly. This
   * skips every check in okDialog and does not set the completing-order flag.
   */
  public void ReverseLast() {
    if(lastRetTranP != null) {
      dfThisPayment.setText(lastRetTranP.getAmount());
      getDates();
      super.okDialog();
    }
  }

}
