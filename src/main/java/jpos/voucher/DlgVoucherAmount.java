/*
 * Asks how much of one voucher's balance to use as a payment on the current transaction and writes
 * the accepted amount back into the payment line. On opening, the payment field starts at the
 * rounded voucher balance or the payment line's amount, whichever is lower. okDialog rounds and
 * checks the entered value and only then stores it and hides the dialog. Callers read isAmountSet
 * after the modal dialog closes to learn whether an amount was accepted.
 */
package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.pay.RetTranP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Dialog to set the amount for a single voucher via a dialog.
 * This dialog is used to set for example how much to take off a gift card when
 * several gift cards are added to a transaction.
 * The lower of the balance left and the total of the receipt will be the starting amount. 
 * 
 */
public class DlgVoucherAmount extends PosDialog
{
  private LabelSubHeading lTitle = new LabelSubHeading();
  private JPanel panelMain = new JPanel();
  private LabelNormal lBalance = new LabelNormal();
  private DecimalField dfBalance = new DecimalField(SP.sParams.storeCurrency);
  private LabelNormal lPayment = new LabelNormal();
  private DecimalField dfPayment = new DecimalField(SP.sParams.storeCurrency);
  private DialogButton bOk = new DialogButton("");
  private DialogButton bCancel = new DialogButton("");
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  
  /**
   * Supplies the voucher, the rounding rule and the limit amount; okDialog overwrites its amount
   * when the entry is accepted.
   */
  private RetTranP retTranP;
  /**
   * Stays false unless okDialog accepts a value; cancel and every rejected entry set it back to
   * false.
   */
  private boolean amountSet = false;
  /**
   * Saved so the field can be reset to it after a rejected entry.
   */
  private double startingAmount = 0;

  public DlgVoucherAmount(PosFrame frParent, String title, RetTranP retTranP)
  {
    super(frParent, title, true);
    
    this.retTranP = retTranP;
    
    try
    {
      // Any exception while building the dialog is only logged, so the dialog may open partly
      // built.
      jbInit();
      pack();
    }
    catch(Exception e)
    {
      PosUtils.logError(e);
    }
  }
  
  private void jbInit() throws Exception
  {
    panelMain.setLayout(gridBagLayout1);

    lTitle.setText(SP.getRS("Enter_Voucher_Amount"));
    // The balance field is disabled and only displays the voucher's available amount.
    dfBalance.setText(PosDouble.valueOf(getVoucher().getAvailableAmount()).toString());
    dfBalance.setFieldWidth(150);
    dfBalance.setHorizontalAlignment(JTextField.RIGHT);
    dfBalance.setEnabled(false);
    dfPayment.setFieldWidth(150);
    dfPayment.setHorizontalAlignment(JTextField.RIGHT);
    lBalance.setText(SP.getRS("Balance"));
    lPayment.setText(SP.getRS("Payment"));

    bOk.setText(StoreParams.res.getString("OK"));
    bOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okDialog();
      }
    });
    bCancel.setText(StoreParams.res.getString("Cancel"));
    bCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelDialog();
      }
    });
    
    getContentPane().add(panelMain);
    panelMain.add(lTitle,     new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
    panelMain.add(lBalance,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelMain.add(dfBalance,  new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
    panelMain.add(lPayment,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelMain.add(dfPayment, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
    panelMain.add(bOk, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelMain.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
    
    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(dfPayment);
    // Only the payment field takes focus.
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
	setFocusTraversalPolicy(ftp);
    
    pack();
    PosUtils.centreWindow(this);
    
    // Example: a balance of 30.00 against a line amount of 25.00 starts at 25.00, while a balance
    // of 20.00 against 25.00 starts at 20.00.
    if (retTranP.getPayType().roundAmt(getVoucher().getAvailableAmount()) > retTranP.getAmount())
    {
      this.startingAmount = retTranP.getAmount();
    }
    else
    {
      this.startingAmount = retTranP.getPayType().roundAmt(getVoucher().getAvailableAmount());
    }

    dfPayment.setText(PosDouble.valueOf(this.startingAmount).toString());
  }
  
  public void okDialog()
  {
    // Round payment.
    double amountRnd = retTranP.getPayType().roundAmt(dfPayment.getDouble());

    // An unrounded entry is replaced by its rounded value and the dialog stays open, so a second
    // OK is needed to accept it.
    if (amountRnd != dfPayment.getDouble())
    {
      // Just set the decimal field to the rounded version.
      dfPayment.setText(amountRnd);
    }
    else if (amountRnd <= 0)
    {
      // Must fill in amount.
      dfPayment.selectAll();
      // Zero or negative amounts are rejected by selecting the text for re-entry, with no message.
      amountSet = false;
    }
    // Check payment is not greater than balance.
    else if (amountRnd > retTranP.getPayType().roundAmt(getVoucher().getAvailableAmount()))
    {
      DlgMessage.showMessage(this, SP.getRS("Voucher_Amount_Exceeds_Balance"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
      dfPayment.setText(PosDouble.valueOf(this.startingAmount).toString());
      dfPayment.selectAll();
      amountSet = false;
    }
    // Check payment is not greater than receipt amount.
    else if (amountRnd > retTranP.getAmount())
    {
      DlgMessage.showMessage(this, SP.getRS("Voucher_Amount_Exceeds_Transaction"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
      dfPayment.setText(PosDouble.valueOf(this.startingAmount).toString());
      dfPayment.selectAll();
      amountSet = false;
    }
    else
    {
      // Uses setVisible(false) rather than dispose so the caller can still call isAmountSet.
      retTranP.setAmount(amountRnd);
      amountSet = true;
      setVisible(false);
    }
   }// End of ok dialog

  private BaseVoucher getVoucher()
  {
    // Assumes the payment line carries a voucher adapter; the balance shown and the limit checks
    // both read from it.
    return retTranP.getVoucherAdapter().getBaseVoucher();
  }

  public void cancelDialog()
  {
    amountSet = false;
    setVisible(false);
  }

  protected boolean myKeyPressed(KeyEvent e)
  {
    return false;
  }

  public boolean isAmountSet()
  {
    return amountSet;
  }

}
