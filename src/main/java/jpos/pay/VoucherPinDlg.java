/*
 * Dialog that asks for a PIN and closes only when the entry passes validation. When a voucher is
 * given, the entry must equal that voucher's stored PIN after VoucherUtils.decryptPin. Without a
 * voucher, it must be exactly four digits. Callers read getResult to see whether the operator
 * confirmed, and getPin for the entered text.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.DlgMessage;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.Voucher;
import jpos.voucher.VoucherUtils;

public class VoucherPinDlg extends PayDialog
{
  private LabelSubHeading lPinNum = new LabelSubHeading();
  private TouchTextField tfPinNum = new TouchTextField();
  private DialogButton bOk=new DialogButton("",this);
  private DialogButton bCancel=new DialogButton("",this);

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
   /**
    * When null, only the four-digit format is checked; otherwise the entry is compared with this
    * voucher's PIN.
    */
   Voucher voucher;

  public VoucherPinDlg(Frame parentFrame, String title)
  {
    // No voucher, so validation falls back to the four-digit format check.
    this(parentFrame, title, null);
  }

  public VoucherPinDlg(Frame parentFrame, String title, Voucher voucher)
  {
    super(parentFrame, title);
    this.voucher = voucher;
    try
    {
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
    panelAll.setLayout(gridBagLayout1);
    lPinNum.setText("");
    tfPinNum.setText("");
    tfPinNum.setFieldWidth(100);
    tfPinNum.setHorizontalAlignment(SwingConstants.RIGHT);
    setOkButton(bOk);
    setCancelButton(bCancel);
    getContentPane().add(panelAll);
    panelAll.add(lPinNum, new GridBagConstraints(0, 0, 2, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelAll.add(tfPinNum, new GridBagConstraints(0, 1, 2, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
    panelAll.add(bOk, new GridBagConstraints(0, 3, 1, 1, 1, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelAll.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 1, 0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
      //Transfer focus to PIN input field
    setFocusCycleRoot(true);

    Vector<Component> v = new Vector<Component>();
    v.add(tfPinNum);
    // Create and set the policy
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  public boolean initDialog()
  {
    // Cleared each time the dialog opens, so an earlier entry is never carried over.
    tfPinNum.setText("");

    lPinNum.setText(SP.getRS("enter_pin"));
    setTitle(SP.getRS("enter_pin"));

    pack();

    return super.initDialog();
  }
  public void okDialog()
  {
    if (validatePinNum()){
      super.okDialog();
    }
  }

  public boolean myKeyPressed(KeyEvent k)
  {
    return false;
  }

  public boolean getResult()
  {
    return result;
  }

  /**
   * Returns the raw field text, with no check of its own; it has passed validation only after an
   * OK result.
   */
  public String getPin() {
    return tfPinNum.getText();
  }

  private boolean validatePinNum() {
    boolean bOk = true;

    if (voucher != null) {
      // An exact string match: an entry of "0123" fails against a decrypted PIN of "123".
      if (!VoucherUtils.decryptPin(voucher.getPin()).equals(tfPinNum.getText())) {
        bOk = false;
        DlgMessage.showMessage(frSales, StoreParams.res.getString("voucher_pin_invalid"), StoreParams.res.getString("Stop"), 0);
      }
    }
    else if (!tfPinNum.getText().matches("^[0-9]{4}$")) {
      bOk = false;
      DlgMessage.showMessage(frSales, StoreParams.res.getString("voucher_pin_invalid"), StoreParams.res.getString("Stop"), 0);
    }

    // After a rejected PIN, the field is refocused and its text selected, so the next entry
    // replaces it.
    if (!bOk) {
      tfPinNum.requestFocus();
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          tfPinNum.selectAll();
        }
      });
    }

    return bOk;
  }
}
