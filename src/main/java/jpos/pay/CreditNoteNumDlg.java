/*
 * Asks the cashier to scan or type a credit note number and checks it on OK before closing.
 * setRetTranPs must be called before initDialog, which pre-fills the field from the payment's
 * existing number. Validation tidies the entered text and hands it to a credit note redeem adapter
 * kept on the payment. On success the voucher's available amount and number are copied into that
 * payment; otherwise the dialog stays open with the text selected for re-entry.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.CreditNoteRedeemAdapter;
import jpos.voucher.VoucherUtils;

public class CreditNoteNumDlg
    extends PayDialog
{
  private LabelSubHeading lCreditNoteNum = new LabelSubHeading();
  private TouchTextField tfCreditNoteNum = new TouchTextField();
  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * These are the payments already on the sale, passed to the redeem adapter when it is first
   * created.
   */
  private Vector<RetTranP> vRetTranPs;
  private RetTranP retTranP;

  public CreditNoteNumDlg(FrSales parentFrame, String title)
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


  private void jbInit() throws Exception
  {

    panelAll.setLayout(gridBagLayout1);
    lCreditNoteNum.setText("");

    tfCreditNoteNum.setText("");
    tfCreditNoteNum.setFieldWidth(100);
    tfCreditNoteNum.setHorizontalAlignment(JTextField.RIGHT);

    setOkButton(bOk);
    setCancelButton(bCancel);
    getContentPane().add(panelAll);
    panelAll.add(lCreditNoteNum, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelAll.add(tfCreditNoteNum, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
    panelAll.add(bOk, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelAll.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
    // set focus cycle
    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(tfCreditNoteNum);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    // Only the number field is handed to the traversal policy.
    setFocusTraversalPolicy(ftp);
  }

  public void setRetTranPs(Vector<RetTranP> pVRetTranPs, RetTranP pRetTranP)
  {
    this.vRetTranPs = pVRetTranPs;
    this.retTranP = pRetTranP;
  }

  public RetTranP getRetTranP()
  {
    return retTranP;
  }
  
  public boolean initDialog()
  {    
    // retTranP must be set first; a null payment here throws.
    tfCreditNoteNum.setText(retTranP.getPaymentNum());
    lCreditNoteNum.setText(SP.getRS("scan_creditNote"));
    setTitle(SP.getRS("validate_credit_note"));
    pack();
    return super.initDialog();
  }



  // Called when pressing OK; closes only if the credit note number is valid.
  public void okDialog()
  {
    if (validateCreditNoteNum())
      super.okDialog();
  }


  // key shortcuts are disabled on this dialog
  public boolean myKeyPressed(KeyEvent k)
  {
    return false;
  }


  public boolean getResult()
  {
    return result;
  }

  private boolean validateCreditNoteNum()
  {
    // The text is cleaned with VoucherUtils first, so the prefix check below sees the tidied text.
    tfCreditNoteNum.setText(jpos.voucher.VoucherUtils.cleanVoucherNumber(tfCreditNoteNum.getText()));
    try {
      // strip a leading "C" prefix from the scanned number
      if (tfCreditNoteNum.getText().length() > 0 && tfCreditNoteNum.getText(0, 1).toUpperCase().equals("C"))
        tfCreditNoteNum.setText(tfCreditNoteNum.getText().substring(1));
      } catch (Exception e) {
      // Any failure while stripping the prefix leaves an empty field, and that empty text is what
      // the adapter receives.
      tfCreditNoteNum.setText("");
    }
    
    // The adapter is created once and kept on the payment, so a retry after a rejected number
    // reuses the same adapter.
    if(retTranP.getCreditNoteAdapter() == null)
    	retTranP.setCreditNoteAdapter(new CreditNoteRedeemAdapter(frSales, vRetTranPs));
    if (retTranP.getCreditNoteAdapter().processNumber(tfCreditNoteNum.getText())){
      retTranP.setAmount(retTranP.getCreditNoteAdapter().getVoucher().getAvailableAmount());
      retTranP.setPaymentNum(retTranP.getCreditNoteAdapter().getVoucher().getNumber());
      return true;
    }
    tfCreditNoteNum.requestFocus();
    // Selection is deferred until the focus request is handled, so the whole text is highlighted
    // and the next scan replaces it.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        tfCreditNoteNum.selectAll();
      }
    });
    return false;
  }

}
