/*
 * Runs the tender loop of one transaction. The setters store the amount due, transaction type, pay
 * type filter, old payments and order dates, and initDialog reads them each time the dialog is
 * shown. Each Tender press either takes a tender (pay type dialog, then amount dialog, then
 * terminal or gateway) or gives a refund; both append RetTranP lines to paymentTM, whose total
 * feeds the due, paid and balance fields. Rounding and change lines follow a tender when the
 * balance calls for them. EFTPOS lines are also written at once under an unfinished header, which
 * dbInsertRetTranPs deactivates once the sale is written, and lines marked EFT_OK block both
 * delete and cancel.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosDateFormatter;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.TransTypes;
import jpos.basscom.IntBuffer;
import jpos.basscom.LongBuffer;
import jpos.pay.afterpay.AfterpayGateway;
import jpos.pay.afterpay.AfterpayTran;
import jpos.pay.braintree.Braintree;
import jpos.pay.braintree.BraintreeTran;
import jpos.pay.openpay.DlgOpenpayCustomerId;
import jpos.pay.openpay.DlgOriginalPaymentRefOpenpay;
import jpos.pay.openpay.DlgWaitingForConfirmationOpenpay;
import jpos.pay.openpay.OpenpayTran;
import jpos.pay.paypal.Paypal;
import jpos.pay.paypal.PaypalTran;
import jpos.pay.qantas.DlgQantasApproval;
import jpos.pay.qantas.Qantas;
import jpos.pay.qantas.QantasTransaction;
import jpos.pay.zip.DlgOriginalPaymentRef;
import jpos.pay.zip.DlgShopInStore;
import jpos.pay.zip.DlgWaitingForConfirmation;
import jpos.pay.zip.Order;
import jpos.pay.zip.ZipPayTran;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.ui.TouchToggleButton;
import jpos.voucher.CreditNoteIssueAdapter;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.GatewayVoucherTran;
import jpos.voucher.VoucherGatewayManager;

/** The payment of a transaction: takes the tenders (and gives the change or refund) until the amount
*   due is paid, routing each pay type to its dialog or payment gateway. When the balance is nil the
*   transaction is completed through the sales screen (FrSales.completeTrans), which writes the payments
*   with dbInsertRetTranPs.
*/
public class PaymentDlg extends PayDialog
{
  /**
   * Supplies the sub-dialogs (pay type, amount, change, account and so on) that the tender and
   * refund steps show.
   */
  private PayDlgs payDlgs;

  private GridBagLayout gridBagLayoutAll = new GridBagLayout();
  private LabelSubHeading lTitle = new LabelSubHeading();
  private LabelNormal lOrderDates = new LabelNormal();

  private GridBagLayout gridBagLayoutDets = new GridBagLayout();
  private JPanel panelDets = new JPanel(gridBagLayoutDets);
  /**
   * Holds every line of this payment; its total drives the paid and balance fields, and it writes
   * the lines in dbInsertRetTranPs.
   */
  private PaymentTM paymentTM = new PaymentTM();
  private PaymentTbl paymentTbl = new PaymentTbl(paymentTM);
  private PosScrollPane spPayments = new PosScrollPane(paymentTbl);
  private LabelSubHeading lDue = new LabelSubHeading();
  private DecimalField dfDue = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  private LabelSubHeading lPaid = new LabelSubHeading();
  private DecimalField dfPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  private LabelSubHeading lBalance = new LabelSubHeading();
  private DecimalField dfBalance = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);

  private TouchToggleButton bGiftDocket = new TouchToggleButton();
  private TouchToggleButton bCustAddr = new TouchToggleButton();

  private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
  private DialogButton bTender = new DialogButton("", this);
  private DialogButton bDelete = new DialogButton("", this);
  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);

  private String title = "";
  /**
   * Rounded when set; a negative value makes Tender give a refund and adds the old docket to the
   * title.
   */
  private double paymentDue;
  private int transType;
  private PayTypeFilter payTypeFilter = new PayTypeFilter();
  /**
   * When set, initDialog adds a rounding line for the whole amount due to an empty table; deleting
   * every line clears it so it is not added again.
   */
  private boolean roundVariancePay = false;
  /**
   * 0 means no header yet; doEFT creates one on the first EFTPOS line and setPaymentDetails resets
   * it.
   */
  private long unfinishedVhidx = 0;   // the sale's unfinished header (COMPLETE = 0) its EFTPOS lines are written under

  private String oldDocketNumber = "";
  /**
   * The earlier transaction's lines, handed to the change dialog as the targets refunds can go
   * back to.
   */
  private Vector<RetTranP> vOldRetTranPs = new Vector<RetTranP>();
  private List<?> oldTendersXML;

  /**
   * Shown under the title only for layby and special order types that have a next payment date.
   */
  private PosDateFormatter nextPayDate;
  private PosDateFormatter finalPayDate;

  /**
   * Errors while building the layout are logged, not thrown.
   */
  public PaymentDlg(FrSales parentFrame, String title, PayDlgs pPayDlgs)
  {
    super(parentFrame, title);
    payDlgs = pPayDlgs;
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
   * Stacks title, order dates, details and footer in one column; only the details row takes extra
   * height (weighty 1.0).
   */
  private void jbInit() throws Exception
  {
    panelAll.setLayout(gridBagLayoutAll);

    initPanelDetails();
    initPanelFooter();

    panelAll.add(lTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(PAD3, PAD3, PAD1, PAD3), 0, 0));
    panelAll.add(lOrderDates, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(PAD0, PAD3, PAD1, PAD3), 0, 0));
    panelAll.add(panelDets, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(PAD2, PAD3, PAD2, PAD3), 0, 0));
    panelAll.add(panelFooter, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(PAD0, PAD0, PAD0, PAD0), 0, 0));

    getContentPane().add(panelAll);
    setFocusCycleRoot(true);

    // The focus policy is given tender, table, delete, OK and cancel in that order; the two
    // toggles are not in this list.
    Vector<Component> v = new Vector<Component>();
    v.add(bTender);
    v.add(paymentTbl);
    v.add(bDelete);
    v.add(bOk);
    v.add(bCancel);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  private void initPanelDetails()
  {
    spPayments.setPreferredSize(new Dimension(500, 200));
    spPayments.setMinimumSize(new Dimension(500, 150));

    lDue.setText(SP.getRS("amount_due"));
    lPaid.setText(SP.getRS("total_paid"));
    lBalance.setText(SP.getRS("balance_due"));
    setAmtFieldProp(dfDue);
    setAmtFieldProp(dfPaid);
    setAmtFieldProp(dfBalance);
    // The three amount fields only display what refreshTotals writes into them.
    dfDue.setEnabled(false);
    dfPaid.setEnabled(false);
    dfBalance.setEnabled(false);

    bGiftDocket.setText(SP.getRS("gift_docket"));
    bCustAddr.setText(SP.getRS("print_cust_address"));

    panelDets.setBorder(BorderFactory.createEtchedBorder());
    // The table spans all three columns of row 0; the toggles sit in column 0 beside the due and
    // paid rows.
    panelDets.add(spPayments, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(PAD2, PAD3, PAD2, PAD3), 0, 0));
    panelDets.add(lDue, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD1, PAD2), 0, 0));
    panelDets.add(dfDue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD2, PAD1, PAD3), 0, 0));
    panelDets.add(lPaid, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD1, PAD2), 0, 0));
    panelDets.add(dfPaid, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD2, PAD1, PAD3), 0, 0));
    panelDets.add(lBalance, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD1, PAD2), 0, 0));
    panelDets.add(dfBalance, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(PAD1, PAD2, PAD1, PAD3), 0, 0));
    panelDets.add(bGiftDocket, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(PAD1, PAD3, PAD1, PAD2), 0, 0));
    panelDets.add(bCustAddr, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(PAD1, PAD3, PAD1, PAD2), 0, 0));
  }

  private void initPanelFooter()
  {
    setOkButton(bOk);
    setCancelButton(bCancel);
    bTender.setText(SP.getRS("F2_tender"));
    bDelete.setText(SP.getRS("F3_delete_payment"));

    bTender.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // isRunning stops a second click, or F2 or Enter sent through doClick, from starting
        // another addPayment while the first one's dialogs are open; finally clears it even when
        // addPayment throws.
        if (!isRunning && isVisible())
        {
          isRunning = true;
          try
          {
            addPayment();
          }
          finally
          {
            isRunning = false;
          }
        }
      }
    });
    bDelete.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        deletePayment();
      }
    });

    panelFooter.add(bTender, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
    panelFooter.add(bDelete, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
    panelFooter.add(bOk, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
    panelFooter.add(bCancel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD2, PAD2, PAD3, PAD2), 0, 0));
  }

  // ---------------------------------------------------------------------------------------------
  // Set up by DoPayments

  public void setNextPayDate(PosDateFormatter pNextPayDate)
  {
    nextPayDate = pNextPayDate;
  }

  public void setFinalPayDate(PosDateFormatter pFinalPayDate)
  {
    finalPayDate = pFinalPayDate;
  }

  /** The amount due (negative = to refund) and the pay types allowed for this transaction type. */
  public void setPaymentDetails(String pTitle, double pPaymentDue, int pTransType, PayTypeFilter pPayTypeFilter)
  {
    title = pTitle;
    // Rounded here so that the exact comparisons with 0 made on the balance work on the same
    // scale.
    paymentDue = PayType.roundDec(pPaymentDue);
    transType = pTransType;
    payTypeFilter = pPayTypeFilter;
    // Clearing the rows and the header index starts a fresh payment each time the dialog is set up
    // again.
    paymentTM.deleteAllRows();
    unfinishedVhidx = 0;
  }

  /** The payments already made on the transaction (returns, order payments): refunds go back to them. */
  public void setOldRetTranPs(String pOldDocketNumber, Vector<RetTranP> pvOldRetTranPs, List<?> pOldTendersXML)
  {
    oldDocketNumber = (pOldDocketNumber == null) ? "" : pOldDocketNumber;
    vOldRetTranPs = pvOldRetTranPs;
    oldTendersXML = pOldTendersXML;
  }

  /** The amount due is only a rounding variance of the order: it is settled by a rounding line. */
  public void setRoundVariancePay(boolean pRoundVariancePay)
  {
    roundVariancePay = pRoundVariancePay;
  }

  public boolean isPrintingGiftDocket()
  {
    return bGiftDocket.isSelected();
  }

  public boolean isPrintingCustAddr()
  {
    return bCustAddr.isSelected();
  }

  /** Write the payments into RET_TRANP for the transaction just written (XRET_TRANH).
  *   @throws SQLException when a payment could not be written, so the caller's transaction is rolled back
  */
  public boolean dbInsertRetTranPs(Connection con, IntBuffer sequence) throws SQLException
  {
    // The lines go under the current value of XRET_TRANH, so the caller must have written this
    // transaction's header on the same connection first.
    boolean ok = paymentTM.dbInsertRetTranPs(this, con, SP.sParams.currVal("XRET_TRANH"), sequence);
    if (!ok)
    {
      throw new SQLException("The payments of the transaction were not written");
    }
    if (unfinishedVhidx != 0)
    {
      // The EFTPOS lines were also written under the unfinished header; once the sale is written
      // that header is set inactive, so start-up recovery no longer offers it.
      PayUtils.deleteEftposIncompleteHdr(null, new LongBuffer(unfinishedVhidx));
    }
    for (RetTranP retTranP : paymentTM.getRetTranPs())
    {
      // Pay type totals are updated for every line; change and rounding lines pass false as the
      // first argument.
      retTranP.getPayType().addTotal(!retTranP.isChange() && !retTranP.isRounding(), retTranP.getAmount());
    }
    // ok is always true here, because false has already thrown.
    return ok;
  }

  // ---------------------------------------------------------------------------------------------

  @Override
  public boolean initDialog()
  {
    setTitle(title);
    lTitle.setText(title);
    // The old docket number is shown only on a refund, when the amount due is negative.
    if (!oldDocketNumber.isEmpty() && paymentDue < 0)
    {
      lTitle.setText(title + " (" + oldDocketNumber + ")");
    }
    // Both date objects must be present but only the next date needs a value; a missing final date
    // is shown as empty.
    if ((TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType)) && nextPayDate != null
        && finalPayDate != null && nextPayDate.getTimestamp() != null)
    {
      lOrderDates.setText(MessageFormat.format(SP.getRS("next_payment_final_payment"), nextPayDate.toString(),
          finalPayDate.getTimestamp() == null ? "" : finalPayDate.toString()));
      lOrderDates.setVisible(true);
    }
    else
    {
      lOrderDates.setVisible(false);
    }
    bGiftDocket.setSelected(false);
    // The gift docket is offered only on a plain sale with money owed; both toggles are cleared
    // each time the dialog is shown.
    bGiftDocket.setVisible(transType == TransTypes.SALE && paymentDue > 0);
    bCustAddr.setSelected(false);
    bCustAddr.setVisible(frSales != null && frSales.getPerson().getAttribute("peridx") != null);

    // Added only to an empty table, so showing the dialog again does not add a second line.
    // Example: 0.02 due with roundVariancePay set adds a 0.02 ROUND line and the balance becomes
    // 0.
    if (paymentTM.getRowCount() == 0 && roundVariancePay && paymentDue != 0)
    {
      try
      {
        RetTranP rounding = new RetTranP(PayTypes.getPayType(PayType.ROUND), paymentDue);
        rounding.setRounding();
        paymentTM.appendPayment(rounding);
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
      }
    }
    refreshTotals();
    pack();
    return super.initDialog();
  }

  private double getBalance()
  {
    // Rounded so the exact == 0 tests elsewhere are not thrown off by floating point remainders;
    // 10.10 due less 10.10 paid gives exactly 0.
    return PayType.roundDec(paymentDue - paymentTM.getTotal());
  }

  private void refreshTotals()
  {
    dfDue.setText(paymentDue);
    dfPaid.setText(paymentTM.getTotal());
    dfBalance.setText(getBalance());
    // OK is enabled only at a zero balance; okDialog checks the balance again.
    bOk.setEnabled(getBalance() == 0);
    paymentTbl.checkRowsSelected();
  }

  /** Take the next tender, or give the refund, for the balance. */
  private void addPayment()
  {
    double balance = getBalance();
    // Refund when the tenders exceed the amount due, or when the transaction is a refund with
    // nothing left. Example: -30.00 due and no lines gives a balance of -30.00 and a refund of
    // 30.00; once it is refunded the balance is 0 and giveRefund(0) returns at once.
    if (balance < 0 || (balance == 0 && paymentDue < 0))
    {
      giveRefund(-balance);
    }
    else if (balance > 0 || (paymentTM.getRowCount() == 0 && payTypeFilter.bDebtor))
    {
      // a debtor's account payment starts from nothing due: the remittance to the account comes first
      takeTender(balance);
    }
    refreshTotals();
    // At least one line is needed to finish, so a zero amount due does not close the dialog by
    // itself.
    if (getBalance() == 0 && paymentTM.getRowCount() > 0)
    {
      okDialog();
    }
  }

  private void takeTender(double balance)
  {
    // Every payDlgs call made for this tender is given the same vector.
    Vector<PayDialog> vDlgs = new Vector<PayDialog>();
    PayTypeDlg dPayTypeDlg = payDlgs.addPayTypeDlg(vDlgs);
    PayType payType;
    try
    {
      dPayTypeDlg.setupSaleTenderList(payTypeFilter);
      dPayTypeDlg.setVisible(true);
      if (!dPayTypeDlg.getResult())
      {
        return;
      }
      payType = dPayTypeDlg.getPayType();
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      return;
    }
    if (payType == null)
    {
      return;
    }

    // The tender starts at the balance rounded by the pay type.
    RetTranP retTranP = new RetTranP(payType, payType.roundAmt(balance));
    // The line is tied to the sales screen's header when that screen already has one.
    if (frSales != null && frSales.vhidx > 0)
    {
      retTranP.vhIdx.setValue(frSales.vhidx);
    }
    // A line is kept only when both the amount dialog and the terminal or gateway accept it.
    if (tenderDialog(retTranP, balance, vDlgs) && processTender(retTranP))
    {
      paymentTM.appendPayment(retTranP);
      paymentTbl.setRowSelection(retTranP);
      // Rounding comes before change, so the change is worked out on the balance after rounding.
      roundBalance(payType);
      if (getBalance() < 0)
      {
        giveChange();
      }
    }
  }

  // The dialog that takes the amount (and number) of the tender of this pay type
  private boolean tenderDialog(RetTranP retTranP, double balance, Vector<PayDialog> vDlgs)
  {
    PayType payType = retTranP.getPayType();
    // The order of the tests matters: the EFT, voucher and credit note flags are checked before
    // the DEBTOR_ACCOUNT index and the general account flag, so a pay type with several flags gets
    // the first dialog that matches.
    if (payType.isEFT)
    {
      TenderEFTValsDlg dlg = payDlgs.addTenderEFTValsDlg(vDlgs);
      dlg.setPaymentTM(paymentTM);
      dlg.setRetTranP(retTranP);
      dlg.setVisible(true);
      return dlg.getResult();
    }
    else if (payType.isVoucher)
    {
      VoucherNumDlg dlg = payDlgs.addVoucherNumDlg(vDlgs);
      dlg.setRetTranPs(paymentTM.getRetTranPs(), retTranP);
      dlg.setVisible(true);
      return dlg.getResult();
    }
    else if (payType.isCreditNote)
    {
      CreditNoteNumDlg dlg = payDlgs.addCreditNoteNumDlg(vDlgs);
      dlg.setRetTranPs(paymentTM.getRetTranPs(), retTranP);
      dlg.setVisible(true);
      return dlg.getResult();
    }
    else if (payType.idx == PayType.DEBTOR_ACCOUNT)
    {
      AccountRemitDlg dlg = payDlgs.addAccountRemitDlg();
      dlg.setRetTranP(retTranP);
      dlg.setCustBalance(PayUtils.getBalance(null, frSales));
      dlg.setVisible(true);
      return dlg.getResult();
    }
    else if (payType.isAccount)
    {
      AccountPaymentDlg dlg = payDlgs.addAccountPaymentDlg(vDlgs);
      dlg.setRetTranP(retTranP);
      // The balance due is passed as the maximum amount of an account charge.
      dlg.setMaxAmt(balance);
      dlg.setVisible(true);
      return dlg.getResult();
    }
    else if (payType.idx == PayType.QANTAS)
    {
      try
      {
        DlgQantasApproval dlg = payDlgs.addQantasApprovalDlg(vDlgs);
        QantasTransaction tran = new QantasTransaction(false, retTranP.getAmount());
        // Qantas is asked to start the transaction first: the dialog polls it until the member answers
        if (!new Qantas().startTransaction(frSales, tran, frSales.pointsPartners.getMembershipNumber()))
        {
          return false;
        }
        // The line carries the Qantas transaction before the approval dialog polls it.
        retTranP.setEFTTran(tran);
        dlg.setRetTranP(retTranP);
        dlg.setTransaction(tran);
        dlg.setBalanceDue(balance);
        dlg.setMembershipNumber(frSales.pointsPartners.getMembershipNumber());
        dlg.setVisible(true);
        if (dlg.getResult())
        {
          // On approval the membership number becomes the line's payment number.
          retTranP.setPaymentNum(frSales.pointsPartners.getMembershipNumber());
          retTranP.setEFTStatus(RetTranP.EFT_OK);
          return true;
        }
      }
      catch (Exception e)
      {
        // Any exception, including one from a missing points partner, ends in false and no line.
        PosUtils.logError(e);
      }
      return false;
    }
    else
    {
      TenderValDlg dlg;
      // Zip and Openpay use their own amount dialogs and all other types use the general one; each
      // is a TenderValDlg set up the same way.
      if (payType.idx == PayType.ZIPPAY)
      {
        dlg = payDlgs.addZipPayDlg(vDlgs);
      }
      else if (payType.idx == PayType.OPENPAY)
      {
        dlg = payDlgs.addOpenpayDlg(vDlgs);
      }
      else
      {
        dlg = payDlgs.addTenderValDlg(vDlgs);
      }
      dlg.setPaymentTM(paymentTM);
      dlg.setRetTranP(retTranP);
      dlg.setVisible(true);
      return dlg.getResult();
    }
  }

  // The EFTPOS terminal or payment gateway takes the tender
  private boolean processTender(RetTranP retTranP)
  {
    PayType payType = retTranP.getPayType();
    StringBuilder processMsg = new StringBuilder();
    try
    {
      // A pay type that matches no branch here, or a voucher without a gateway transaction, falls
      // through to the final true and needs no outside approval.
      if (payType.isEFT)
      {
        return doEFT(retTranP);
      }
      else if (payType.isVoucher && retTranP.getETran() instanceof GatewayVoucherTran)
      {
        // gateway voucher: the gateway redeems the amount now
        GatewayVoucherTran voucherTran = (GatewayVoucherTran) retTranP.getETran();
        GatewayVoucher voucher = VoucherGatewayManager.getInstance().getGateway(this).redeemVoucher(
            frSales.vhidx, retTranP.getVoucherAdapter().getGatewayVoucher().getGvcnidx(), voucherTran.getVoucherNumber(),
            voucherTran.getPin(), retTranP.getAmount(), SP.sParams.storeCurrency.getCode());
        // The gateway's receipt number is kept as the voucher transaction's STAN, which origStan
        // reads back for refunds.
        voucherTran.setTransactionId(voucher.getGatewayTransactionId());
        voucherTran.setAuthCode(voucher.getAuthCode());
        voucherTran.setStan(voucher.getReceiptNumber());
        retTranP.setEFTStatus(RetTranP.EFT_OK);
        return true;
      }
      else if (payType.idx == PayType.ZIPPAY)
      {
        // Zip runs a customer dialog, then a payment request, then a waiting dialog that polls for
        // confirmation; a failure at either of the last two steps drops the transaction from the
        // line.
        ZipPayTran zipTran = new ZipPayTran(false, retTranP.getAmount());
        zipTran.setSalesRepName(salesRepName());
        zipTran.setOrder(new Order(((PaSales) frSales.paBody).tblStyles.getStyleLines()));
        DlgShopInStore dlgShopInStore = new DlgShopInStore(frSales, SP.getRS("zippay_dlg"), zipTran);
        dlgShopInStore.setVisible(true);
        if (!dlgShopInStore.getResult())
        {
          // Cancelling the customer dialog is not treated as a decline: no message is shown and no
          // line is added.
          return false;
        }
        retTranP.setEFTTran(zipTran);
        if (!SP.sParams.getZipPay().RequestPayment(retTranP, processMsg))
        {
          return gatewayDeclined(retTranP, processMsg.toString());
        }
        DlgWaitingForConfirmation dlgWaiting = new DlgWaitingForConfirmation(this, SP.getRS("zippay_dlg"), zipTran);
        dlgWaiting.setVisible(true);
        if (!dlgWaiting.getResult())
        {
          return gatewayDeclined(retTranP, dlgWaiting.getPollingMessage());
        }
        retTranP.setEFTStatus(RetTranP.EFT_OK);
        return true;
      }
      else if (payType.idx == PayType.OPENPAY)
      {
        OpenpayTran openpayTran = new OpenpayTran(false, retTranP.getAmount());
        openpayTran.setSalesRepName(salesRepName());
        openpayTran.setCart(((PaSales) frSales.paBody).tblStyles.getStyleLines());
        DlgOpenpayCustomerId dlgCustomerId = new DlgOpenpayCustomerId(frSales, SP.getRS("openpay_dlg"), openpayTran);
        dlgCustomerId.setVisible(true);
        if (!dlgCustomerId.getResult())
        {
          return false;
        }
        retTranP.setEFTTran(openpayTran);
        if (!SP.sParams.getOpenpay().RequestPayment(retTranP, processMsg))
        {
          return gatewayDeclined(retTranP, processMsg.toString());
        }
        // Unlike Zip, the Openpay waiting dialog is given the whole line.
        DlgWaitingForConfirmationOpenpay dlgWaiting = new DlgWaitingForConfirmationOpenpay(this, SP.getRS("openpay_dlg"), retTranP);
        dlgWaiting.setVisible(true);
        if (!dlgWaiting.getResult())
        {
          return gatewayDeclined(retTranP, dlgWaiting.getPollingMessage());
        }
        retTranP.setEFTStatus(RetTranP.EFT_OK);
        return true;
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      // An exception from any gateway is shown as a decline carrying its message.
      return gatewayDeclined(retTranP, e.getMessage());
    }
    return true;
  }

  private boolean gatewayDeclined(RetTranP retTranP, String message)
  {
    // Clears the gateway transaction from the line; returning false keeps the line out of the
    // table.
    retTranP.setEFTTran(null);
    DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("payment_declined"), retTranP.getPayType().code, "\n",
        message == null ? "" : message), SP.getRS("Stop"), 0);
    return false;
  }

  private String salesRepName()
  {
    if (frSales != null && frSales.getUser() != null)
    {
      return frSales.getUser().getMemName();
    }
    // "POS" is used when the sales screen has no user.
    return "POS";
  }

  // EFTPOS: the terminal approves or declines the line; a declined one is not kept. The line is written first, under
  // the sale's unfinished header (closed when the sale is written), for PayUtils.recoverIncompleteEftpos
  private boolean doEFT(RetTranP retTranP)
  {
    StringBuffer sbMessage = new StringBuffer();
    try
    {
      // One unfinished header per payment: it is created on the first EFTPOS line and reused by
      // later ones until setPaymentDetails resets it.
      if (unfinishedVhidx == 0)
      {
        unfinishedVhidx = SP.sParams.nextVal("XRET_TRANH");
        // COMPLETE = 0, ACTIVE = 1 and this till's number are what
        // PayUtils.recoverIncompleteEftpos selects on at start-up.
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, TILL_NUMBER, COMPLETE) "
            + "VALUES (?, ?, 1, ?, CURRENT_TIMESTAMP, ?, 0)", unfinishedVhidx, transType, SP.sParams.getStoreIdx(), SP.sParams.tillnum);
      }
      retTranP.dbInsert(this, SP.sParams.conn, unfinishedVhidx, new IntBuffer(100));
    }
    catch (SQLException e)
    {
      // A database failure is only logged, and the terminal is still asked to take the payment.
      PosUtils.logError(e);
    }
    if (retTranP.doEFT(this, sbMessage))
    {
      return true;
    }
    // On a decline the terminal's message is shown and false keeps the line out of the table.
    DlgMessage.showMessage(this, sbMessage.toString(), SP.getRS("eftpos_declined"), 0);
    return false;
  }

  // A cash tender that rounds leaves only its rounding variance: settle it with a rounding line
  private void roundBalance(PayType payType)
  {
    double balance = getBalance();
    // A rounding line is added only when the pay type rounds and the whole remainder rounds to 0
    // in it. Example: with rounding to 0.05, 0.02 left gives roundAmt 0.00, so a 0.02 ROUND line
    // clears it; 0.03 rounds to 0.05 and no line is added.
    if (balance != 0 && payType.round && payType.roundAmt(balance) == 0)
    {
      try
      {
        RetTranP rounding = new RetTranP(PayTypes.getPayType(PayType.ROUND), balance);
        rounding.setRounding();
        paymentTM.appendPayment(rounding);
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
      }
    }
  }

  /** The tenders are more than due: choose the pay types the change is given in. */
  private void giveChange()
  {
    // Positive, because the balance is negative after over-tendering; 50.00 tendered on 42.30 due
    // gives change of 7.70.
    double change = -getBalance();

    // Only one pay type can give the change (cash, as a rule): give it all in that type
    Vector<RetTranP> vChangeTypes = PayTypes.getChangeRetTranPs(change, paymentTM.getRetTranPs(), payTypeFilter, false);
    // The single candidate must cover all the change; otherwise, or when there are several
    // candidates, the change dialog lets the operator split it.
    if (vChangeTypes.size() == 1 && vChangeTypes.get(0).allowedChangeAmount >= change)
    {
      RetTranP changeLine = vChangeTypes.get(0);
      // The change line is negative and rounded by its pay type. Example: 7.72 change in a type
      // that rounds to 0.05 becomes -7.70, leaving a balance of -0.02 that roundBalance settles
      // with a -0.02 ROUND line.
      changeLine.setAmount(-changeLine.getPayType().roundAmt(change));
      if (changeLine.getPayType().isCreditNote)
      {
        issueCreditNote(changeLine);
      }
      // Change that rounds to 0 adds no line and no change-due dialog; only the rounding line
      // remains.
      if (changeLine.getAmount() != 0)
      {
        paymentTM.appendPayment(changeLine);
      }
      roundBalance(changeLine.getPayType());
      if (changeLine.getAmount() != 0)
      {
        Vector<RetTranP> vChange = new Vector<RetTranP>();
        vChange.add(changeLine);
        ChangeDueDlg dChangeDueDlg = new ChangeDueDlg(frSales, vChange);
        dChangeDueDlg.setVisible(true);
        dChangeDueDlg.dispose();
      }
      return;
    }

    ChangeDlg dChangeDlg = payDlgs.addSetChangeDlg();
    dChangeDlg.setChangeDets(paymentDue, change, paymentTM.getRetTranPs(), payTypeFilter);
    dChangeDlg.setVisible(true);
    if (dChangeDlg.getResult())
    {
      Vector<RetTranP> vChange = new Vector<RetTranP>();
      dChangeDlg.getChange(vChange);
      for (RetTranP retTranP : vChange)
      {
        if (retTranP.getPayType().isCreditNote)
        {
          issueCreditNote(retTranP);
        }
        paymentTM.appendPayment(retTranP);
      }
      if (!vChange.isEmpty())
      {
        ChangeDueDlg dChangeDueDlg = new ChangeDueDlg(frSales, vChange);
        dChangeDueDlg.setVisible(true);
        dChangeDueDlg.dispose();
      }
    }
    else
    {
      // No change taken: the last tender is taken back
      paymentTM.deleteChgRnd();
      int last = paymentTM.getRowCount() - 1;
      // An approved EFTPOS or gateway tender is kept, which leaves a negative balance that the
      // next Tender press handles as a refund.
      if (last >= 0 && paymentTM.getRetTranP(last).getEFTStatus() != RetTranP.EFT_OK)
      {
        paymentTbl.deleteRow(last);
      }
    }
  }

  // A credit note given back (as a refund or as change) is a new credit note: its number is printed on the
  // docket, and writing the line issues it (GVCN_MAINT)
  private void issueCreditNote(RetTranP retTranP)
  {
    CreditNoteIssueAdapter adapter = new CreditNoteIssueAdapter();
    // Each call takes a fresh number from the XCREDIT_NOTE sequence; the issued voucher's number
    // becomes the line's payment number.
    adapter.processNumber(Long.toString(SP.sParams.nextVal("XCREDIT_NOTE")));
    retTranP.setCreditNoteAdapter(adapter);
    retTranP.setPaymentNum(adapter.getVoucher().getNumber());
  }

  /** Refund pRefund: choose the pay types (back to the original tenders where they must) and run
  *   the EFTPOS/gateway refunds.
  */
  private void giveRefund(double pRefund)
  {
    if (pRefund == 0)
    {
      return;
    }
    ChangeDlg dChangeDlg = payDlgs.addSetChangeDlg();
    // The change dialog is given the earlier transaction's lines so refunds can be sent back to
    // them.
    dChangeDlg.setRefundDets(paymentDue, pRefund, vOldRetTranPs, payTypeFilter);
    dChangeDlg.setVisible(true);
    if (!dChangeDlg.getResult())
    {
      return;
    }
    Vector<RetTranP> vRefunds = new Vector<RetTranP>();
    dChangeDlg.getChange(vRefunds);
    // Each refund is processed separately; a declined one is left out while the others still go
    // ahead, so the balance can stay non-zero.
    for (RetTranP refund : vRefunds)
    {
      if (frSales != null && frSales.vhidx > 0)
      {
        refund.vhIdx.setValue(frSales.vhidx);
      }
      if (processRefund(refund))
      {
        paymentTM.appendPayment(refund);
      }
    }
    if (getBalance() != 0)
    {
      // A remainder left after the refunds gets a rounding line only when cash rounding would take
      // it to 0.
      roundBalance(PayTypes.cashPayType);
    }
  }

  // The original STAN of the tender a refund goes back to
  private String origStan(RetTranP refund)
  {
    // Empty when the refund has no original line with a gateway transaction and STAN; Zip and
    // Openpay then ask the operator for the reference.
    if (refund.origRetTranP != null && refund.origRetTranP.getETran() != null && refund.origRetTranP.getETran().getStan() != null)
    {
      return refund.origRetTranP.getETran().getStan();
    }
    return "";
  }

  private boolean processRefund(RetTranP refund)
  {
    long payTypeIdx = refund.getPayType().idx;
    // Gateways are given a positive amount with the refund flag set on their transaction, while
    // the line itself stays negative.
    double amount = Math.abs(refund.getAmount());
    StringBuilder processMsg = new StringBuilder();
    boolean ok = true;
    try
    {
      if (refund.getPayType().isEFT)
      {
        // EFTPOS refunds are written under the unfinished header and sent to the terminal, the
        // same as tenders.
        return doEFT(refund);
      }
      else if (payTypeIdx == PayType.AFTERPAY_POS)
      {
        AfterpayTran afterpayTran = new AfterpayTran(true, amount);
        afterpayTran.setOrigStan(origStan(refund));
        refund.setEFTTran(afterpayTran);
        // The header index is passed as 0 when the line has none.
        ok = AfterpayGateway.getInstance().createAfterpayTran(this, afterpayTran,
            refund.vhIdx.isNull() ? 0 : refund.vhIdx.longValue(), processMsg);
      }
      else if (payTypeIdx == PayType.ZIPPAY)
      {
        ZipPayTran zipTran = new ZipPayTran(true, amount);
        zipTran.setSalesRepName(salesRepName());
        zipTran.setOrigStan(origStan(refund));
        if (zipTran.getOrigStan().isEmpty())
        {
          DlgOriginalPaymentRef dlg = new DlgOriginalPaymentRef(frSales, zipTran);
          dlg.setVisible(true);
          if (!dlg.getResult())
          {
            // Cancelling the reference dialog drops this refund without a decline message.
            return false;
          }
        }
        refund.setEFTTran(zipTran);
        ok = SP.sParams.getZipPay().RefundPayment(refund, processMsg);
      }
      else if (payTypeIdx == PayType.OPENPAY)
      {
        OpenpayTran openpayTran = new OpenpayTran(true, amount);
        openpayTran.setSalesRepName(salesRepName());
        openpayTran.setOrigStan(origStan(refund));
        if (openpayTran.getOrigStan().isEmpty())
        {
          DlgOriginalPaymentRefOpenpay dlg = new DlgOriginalPaymentRefOpenpay(frSales, openpayTran);
          dlg.setVisible(true);
          if (!dlg.getResult())
          {
            return false;
          }
        }
        refund.setEFTTran(openpayTran);
        ok = SP.sParams.getOpenpay().RefundPayment(refund, processMsg, false);
      }
      else if (payTypeIdx == PayType.PAYPAL_REST)
      {
        PaypalTran paypalTran = new PaypalTran(true, amount);
        paypalTran.setOrigStan(origStan(refund));
        refund.setEFTTran(paypalTran);
        ok = new Paypal(SP.sParams.getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.PAYPAL_REST))
            .RefundPayment(refund, processMsg);
      }
      else if (payTypeIdx == PayType.BRAINTREE)
      {
        BraintreeTran braintreeTran = new BraintreeTran(true, amount);
        braintreeTran.setOrigStan(origStan(refund));
        refund.setEFTTran(braintreeTran);
        ok = new Braintree(SP.sParams.getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.BRAINTREE))
            .RefundRequest(refund, processMsg);
      }
      else if (refund.getPayType().isCreditNote)
      {
        issueCreditNote(refund);
        // A credit note refund issues a new note and needs no gateway.
        return true;
      }
      else
      {
        // Any other pay type needs no outside approval.
        return true;
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      processMsg.append(e.getMessage());
      ok = false;
    }
    if (!ok)
    {
      return gatewayDeclined(refund, processMsg.toString());
    }
    // Only an accepted gateway refund is marked EFT_OK, which then blocks deleting it and
    // cancelling the dialog.
    refund.setEFTStatus(RetTranP.EFT_OK);
    return true;
  }

  /** Remove the selected payment (and the change and rounding worked out from it). Payments approved
  *   by the EFTPOS terminal or a gateway cannot be removed.
  */
  private void deletePayment()
  {
    int row = paymentTbl.getSelectedRow();
    if (row < 0 || row >= paymentTM.getRowCount())
    {
      return;
    }
    RetTranP retTranP = paymentTM.getRetTranP(row);
    // Approved money cannot be removed from the table once it has been taken or given.
    if (retTranP.getEFTStatus() == RetTranP.EFT_OK)
    {
      DlgMessage.showMessage(this, SP.getRS("approved_payment_cant_delete"), SP.getRS("Stop"), 0);
      return;
    }
    paymentTbl.deleteRow(row);
    // Change and rounding lines are removed along with any deleted line, since they were worked
    // out from the old balance.
    paymentTbl.deleteChgRnd();
    if (roundVariancePay && paymentTM.getRowCount() == 0)
    {
      // Cleared so a later initDialog does not add the variance line again to the empty table.
      roundVariancePay = false;
    }
    refreshTotals();
  }

  private boolean hasApprovedPayments()
  {
    for (RetTranP retTranP : paymentTM.getRetTranPs())
    {
      if (retTranP.getEFTStatus() == RetTranP.EFT_OK)
      {
        return true;
      }
    }
    return false;
  }

  /** The balance is paid: complete the transaction. */
  @Override
  public void okDialog()
  {
    if (getBalance() != 0)
    {
      DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("balance_outstanding"),
          SP.sParams.storeCurrency.formatDetailNoScale(getBalance())), SP.getRS("Stop"), 0);
      return;
    }
    // result is set before completeTrans and reset if it fails, in which case the dialog stays
    // open.
    result = true;
    if (frSales != null)
    {
      if (!frSales.completeTrans())
      {
        result = false;
        return;
      }
      // Totals are checked only after the transaction has been completed.
      PayTypes.checkTotals(frSales);
    }
    super.okDialog();
  }

  @Override
  public void cancelDialog()
  {
    // Money already approved by the terminal or a gateway blocks cancelling; the payment has to be
    // finished.
    if (hasApprovedPayments())
    {
      DlgMessage.showMessage(this, SP.getRS("approved_payments_cant_cancel"), SP.getRS("Stop"), 0);
      return;
    }
    // Dropping the lines means a later showing starts with an empty table.
    paymentTM.deleteAllRows();
    super.cancelDialog();
  }

  @Override
  protected boolean myKeyPressed(KeyEvent k)
  {
    // Only key presses are handled; key releases and typed events are passed on.
    if (k.getID() != KeyEvent.KEY_PRESSED)
    {
      return false;
    }
    if (k.getKeyCode() == KeyEvent.VK_F2)
    {
      // doClick goes through the button's listener, so the isRunning guard covers F2 and Enter as
      // well.
      bTender.doClick();
      return true;
    }
    else if (k.getKeyCode() == KeyEvent.VK_F3 || k.getKeyCode() == KeyEvent.VK_DELETE)
    {
      bDelete.doClick();
      return true;
    }
    else if (k.getKeyCode() == KeyEvent.VK_ENTER && getBalance() != 0)
    {
      bTender.doClick();
      return true;
    }
    return false;
  }

  @Override
  public boolean getResult()
  {
    return result;
  }
}
