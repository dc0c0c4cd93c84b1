/*
 * Collects a voucher number, typed or read from a card swipe, and turns it into a voucher payment
 * on the payment line. setRetTranPs must be called before initDialog, because initDialog and the
 * validation both read that payment line. The number is passed to the line's voucher adapter. A
 * local voucher may first need a PIN from VoucherPinDlg, and its type's balance rule then sets the
 * amount. A gateway voucher gets a GatewayVoucherTran and an amount dialog, and is marked EFT
 * pending. On failure the EFT transaction is cleared and the field is reselected for another try.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.DlgVoucherAmount;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.GatewayVoucherTran;
import jpos.voucher.VoucherRedeemAdapter;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;

public class VoucherNumDlg extends PayDialog
{
  private LabelSubHeading lVoucherNum = new LabelSubHeading();
  private TouchTextField tfVoucherNum = new TouchTextField();
  private DialogButton bOk=new DialogButton("",this);
  private DialogButton bCancel=new DialogButton("",this);

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Passed to a new VoucherRedeemAdapter when the payment line has none; retTranP is the line that
   * validateVoucherNum reads and updates.
   */
  private Vector<RetTranP> vRetTranPs;
  private RetTranP retTranP;
  private VoucherPinDlg dVoucherPinDlg;

  public VoucherNumDlg(FrSales pFrSales, String message)
  {
    super(pFrSales,message);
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
    lVoucherNum.setText("");
    tfVoucherNum.setText("");
    tfVoucherNum.setFieldWidth(100);
    tfVoucherNum.setHorizontalAlignment(SwingConstants.RIGHT);
    tfVoucherNum.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent e) {}
      public void keyReleased(KeyEvent e) {}
      @Override
      public void keyTyped(KeyEvent e)
      {
        // A card swipe ends with '?' after a ';' or '%' start sentinel: submit automatically
        if ((e.getKeyChar() == '?') && (tfVoucherNum.getText().length() > 1) &&
            (tfVoucherNum.getText().substring(0, 1).equals(";") || tfVoucherNum.getText().substring(0, 1).equals("%")))
        {
          // Key listeners see the '?' before the field inserts it, so okDialog is deferred until
          // the full swiped text, sentinel included, is in the field.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              okDialog();
            }
          });
        }
      }
    });
    setOkButton(bOk);
    setCancelButton(bCancel);
    getContentPane().add(panelAll);
    panelAll.add(lVoucherNum, new GridBagConstraints(0, 0, 2, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelAll.add(tfVoucherNum, new GridBagConstraints(0, 1, 2, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
    
    panelAll.add(bOk, new GridBagConstraints(0, 2, 1, 1, 1, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
    panelAll.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1, 0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));    
    
    // The traversal policy holds only the number field, so focus inside the dialog always lands on
    // it.
    setFocusCycleRoot(true);
    //Transfer focus to voucher number input field
    Vector<Component> v = new Vector<Component>();
    v.add(tfVoucherNum);
    // Create and set the policy
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  /**
   * Must be called before initDialog; with no line set, initDialog fails on a null retTranP.
   */
  public void setRetTranPs(Vector<RetTranP> pVRetTranPs, RetTranP pRetTranP)
  {
    vRetTranPs = pVRetTranPs;
    retTranP = pRetTranP;
  }

  public RetTranP getRetTranP()
  {
    return retTranP;
  }

  public boolean initDialog()
  {
    // Prefills any number already stored on the line, so reopening the dialog shows the current
    // voucher.
    tfVoucherNum.setText(retTranP.getPaymentNum());

    lVoucherNum.setText(SP.getRS("scan_voucher_2"));
    setTitle(SP.getRS("validate_voucher"));

    pack();

    return super.initDialog();
  }

  /**
   * The dialog stays open while validation fails, so the operator can rescan or cancel.
   */
  public void okDialog()
  {
    if (validateVoucherNum()){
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
   * Returns true only when a voucher was resolved and an amount was settled. As a side effect it
   * writes the amount, payment number and EFT state onto retTranP.
   */
  private boolean validateVoucherNum() {
    VoucherType vt;
    VoucherType.BalanceRules balanceRules;
    boolean bOk = false;

    // The cleaned number is written back so the operator sees exactly what is looked up.
    tfVoucherNum.setText(VoucherUtils.cleanVoucherNumber(tfVoucherNum.getText()));
    String voucherNumber = tfVoucherNum.getText();
    // A leading "CN", in any case, is dropped before lookup: "cn1234" is processed as "1234".
    if (voucherNumber.length() > 0 && voucherNumber.toUpperCase().startsWith("CN")) {
      voucherNumber = voucherNumber.substring(2);
    }

    // The adapter is created once and kept on the payment line, so a retry after a failed number
    // reuses it.
    if (retTranP.getVoucherAdapter() == null) {
      retTranP.setVoucherAdapter(new VoucherRedeemAdapter(frSales, vRetTranPs));
    }
    if (retTranP.getVoucherAdapter().processNumber(voucherNumber)) {
      // Local voucher
      if (retTranP.getVoucherAdapter().getVoucher() != null) {
        // A PIN is asked for only when the adapter is a VoucherRedeemAdapter that requests one;
        // cancelling or failing the PIN dialog leaves bOk false.
        boolean pinValid = true;
        if ((retTranP.getVoucherAdapter() instanceof VoucherRedeemAdapter) &&
            ((VoucherRedeemAdapter)retTranP.getVoucherAdapter()).promptForPin()) {
          dVoucherPinDlg = new VoucherPinDlg(frSales, SP.getRS("enter_pin"), retTranP.getVoucherAdapter().getVoucher());
          dVoucherPinDlg.setVisible(true);
          if (!dVoucherPinDlg.getResult()) {
            pinValid = false;
          }
        }
        if (pinValid) {
          vt = retTranP.getVoucherAdapter().getVoucher().getVoucherType();
          balanceRules = vt.getBalanceRules();
          // GIVE_CHANGE applies the voucher's whole available amount, whatever is due.
          if (balanceRules == VoucherType.BalanceRules.GIVE_CHANGE) {
            retTranP.setAmount(retTranP.getVoucherAdapter().getVoucher().getAvailableAmount());
            bOk = true;
          }
          else if (balanceRules == VoucherType.BalanceRules.RETAIN_VALUE) {
            Object[] objs = {retTranP.getVoucherAdapter().getVoucher().getVoucherType().getName()};
            // DlgVoucherAmount gets retTranP and sets its amount itself; the voucher is accepted
            // only if an amount was entered.
            DlgVoucherAmount dlgVoucherAmount = new DlgVoucherAmount(frSales, MessageFormat.format(SP.getRS("Voucher_Value"), objs), retTranP);
            dlgVoucherAmount.setVisible(true);
            if (dlgVoucherAmount.isAmountSet()) {
              bOk = true;
            }
            dlgVoucherAmount.dispose();
          }
          else if (balanceRules == VoucherType.BalanceRules.WRITE_OFF) {
            // WRITE_OFF caps the payment: if the available amount, after the pay type's rounding,
            // is 30.00 and the line amount is 25.00, the 25.00 stays; if only 20.00 is available,
            // the amount becomes 20.00.
            if (retTranP.getPayType().roundAmt(retTranP.getVoucherAdapter().getVoucher().getAvailableAmount()) > retTranP.getAmount()) {
              /** @todo Ask if they wish to write off the amount */
              retTranP.setAmount(retTranP.getAmount());
            }
            else {
              retTranP.setAmount(retTranP.getVoucherAdapter().getVoucher().getAvailableAmount());
            }
            bOk = true;
          }
        }
      }

      // Gateway voucher
      GatewayVoucher gatewayVoucher = retTranP.getVoucherAdapter().getGatewayVoucher();
      if (gatewayVoucher != null) {
        try {
          // Built with the current amount first; the amount is copied in again after the operator
          // confirms it in the dialog.
          retTranP.setEFTTran(new GatewayVoucherTran(gatewayVoucher.getNumber(), gatewayVoucher.getPin(), retTranP.getAmount()));
          DlgVoucherAmount dlgVoucherAmount = new DlgVoucherAmount(frSales, SP.getRS("voucher_redemption"), retTranP);
          dlgVoucherAmount.setVisible(true);
          if (dlgVoucherAmount.isAmountSet()) {
            retTranP.getETran().setAmount(retTranP.getAmount());
            retTranP.setEFTStatus(RetTranP.EFT_PENDING);
            bOk = true;
          }
          dlgVoucherAmount.dispose();
        }
        catch (Exception e) {
          PosUtils.logError(e);
          return false;
        }
      }
    }

    if (bOk) {
      // The stored number comes from the adapter's base voucher, not from the text that was typed.
      retTranP.setPaymentNum(retTranP.getVoucherAdapter().getBaseVoucher().getNumber());
    }
    else {
      // A failed attempt leaves no EFT transaction on the line. selectAll is deferred until the
      // focus change is done, so the next scan replaces the old text.
      retTranP.setEFTTran(null);
      tfVoucherNum.requestFocus();
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          tfVoucherNum.selectAll();
        }
      });
    }
    

    return bOk;
  }
}
