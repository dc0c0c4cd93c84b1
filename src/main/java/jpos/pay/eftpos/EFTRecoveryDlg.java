/*
 * A recovery dialog for a sale whose EFTPOS payments must be reversed: it shows the docket number,
 * the payments in a history table and their total, and offers Process or Skip. setSaleDets must be
 * called before the dialog is initialised, because initDialog copies the total that it computes
 * into the disabled total field. Process reverses each payment in turn, writing an opposite-signed
 * reversal and sending it through EFT, with a retry prompt on failure. The dialog confirms only if
 * every reversal succeeds; otherwise it ends as cancelled.
 */
package jpos.pay.eftpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.IntBuffer;
import jpos.pay.PayDialog;
import jpos.pay.PayHistTM;
import jpos.pay.PayHistTbl;
import jpos.pay.PayUtils;
import jpos.pay.RetTranP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

public class EFTRecoveryDlg extends PayDialog {

  GridBagLayout gridBagLayoutAll = new GridBagLayout();

  LabelSubHeading lDocketNumber = new LabelSubHeading();

  GridBagLayout gridBagLayoutDets = new GridBagLayout();
  JPanel panelDets = new JPanel(gridBagLayoutDets);
  PayHistTM payHistTM = new PayHistTM();
  PayHistTbl payHistTbl = new PayHistTbl(payHistTM);
  PosScrollPane spPayHist = new PosScrollPane(payHistTbl);

  LabelNormal lMessage = new LabelNormal();

  LabelNormal lTotalPaid = new LabelNormal();
  DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency);
  /**
   * Set by setSaleDets from the table total and shown by populateFields; it stays 0 if setSaleDets
   * was not called first.
   */
  double totalPaid;

  GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  JPanel panelFooter = new JPanel(gridBagLayoutFooter);
  DialogButton bOk = new DialogButton("", this);
  DialogButton bCancel = new DialogButton("", this);

  /**
   * The sale header index, used for the reversal inserts and the skip log.
   */
  long vhIdx;
  /**
   * The payments to reverse, in the same order as the table rows, because setSaleDets gives the
   * same vector to the table model.
   */
  Vector<RetTranP> vRetTranPs;

  public EFTRecoveryDlg(Frame parentFrame, String title) {
    super(parentFrame, title);

    try {
      jbInit();
      pack();
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  private void jbInit() throws Exception {
    panelAll.setLayout(gridBagLayoutAll);

    lDocketNumber.setText("D123456789");

    lMessage.setText(MessageFormat.format(SP.getRS("eftpos_recovery_message"), SP.sParams.eftpos.getProviderName()));

    initPanelDetails();
    initPanelFooter();

    panelAll.add(lMessage, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(20, 20, 10, 20), 0, 0));

    panelAll.add(lDocketNumber, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH, new Insets(20, 20, 10, 20), 0, 0));

    panelAll.add(panelDets, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
        new Insets(10, 20, 10, 20), 0, 0));

    panelAll.add(panelFooter, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    getContentPane().add(panelAll);
    setFocusCycleRoot(true);

    Vector<Component> v = new Vector<Component>();
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  private void initPanelDetails() {
    payHistTbl.revalidate();
    spPayHist.setPreferredSize(new Dimension(500, 100));
    spPayHist.setMinimumSize(new Dimension(500, 100));

    lTotalPaid.setText(SP.getRS("total_paid"));

    setAmtFieldProp(dfTotalPaid);
    dfTotalPaid.setEnabled(false);

    panelDets.setBorder(BorderFactory.createEtchedBorder());

    panelDets.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));

    panelDets.add(spPayHist, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(10, 20, 10, 20), 0, 100));

    panelDets.add(lTotalPaid, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(10, 20, 10, 10), 0, 0));

    panelDets.add(dfTotalPaid, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(10, 10, 10, 20), 0, 0));
    // Left blank here; populateFields fills in the real total when the dialog is initialised.
    dfTotalPaid.setText("");
  }

  private void initPanelFooter() {
    setOkButton(bOk);
    setCancelButton(bCancel);

    bOk.setText(SP.getRS("Process"));
    bCancel.setText(SP.getRS("Skip"));

    panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(10, 10, 20, 10), 0, 0));

    panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(10, 10, 20, 10), 0, 0));
    panelFooter.setLayout(gridBagLayoutFooter);
  }

  @Override
  public boolean initDialog() {
    // Fills the total first, then returns PayDialog's own initialisation result.
    populateFields();
    return super.initDialog();
  }

  private void populateFields() {
    dfTotalPaid.setText(totalPaid);
  }

  @Override
  public void okDialog() {

    // A failed or abandoned reversal calls super.cancelDialog() directly, so the "skipped by user"
    // debug point in this class's cancelDialog is logged only for Skip.
    if (reverseEFTPOS()) {
      super.okDialog();
    } else {
      super.cancelDialog();
    }
  }

  @Override
  public void cancelDialog() {
    EftposUtils.debugPoint(this, "Eftpos reversal process skipped by user\n" + "VHIDX: " + vhIdx);

    super.cancelDialog();
  }

  @Override
  public boolean myKeyPressed(KeyEvent k) {
    return false;
  }

  @Override
  public boolean getResult() {
    return result;
  }

  private boolean reverseEFTPOS() {
    EftposUtils.debugPoint(this, "Starting eftpos reversal process");

    // Makes the configured delay apply only between consecutive payments, never before the first
    // one.
    boolean firstEftposPayment = true;

    for (int i = 0; i < vRetTranPs.size(); i++) {
      RetTranP rtpReversing = vRetTranPs.get(i);

      // Builds the reversal with the same pay type and negated amounts, for example a 50.00
      // payment with 20.00 cashout becomes -50.00 with -20.00 cashout, linked back to the original
      // payment.
      RetTranP rtp = new RetTranP(rtpReversing.getPayType(), -rtpReversing.getAmount());
      rtp.setCashout(-rtpReversing.getCashout());
      rtp.setReversingRetTranP(rtpReversing);

      // Highlights the payment now being reversed; index i matches the table row because both come
      // from the same vector.
      payHistTbl.setRowSelectionInterval(i, i);
      IntBuffer sequence = new IntBuffer(100);

      try {
        // The reversal record is inserted before the terminal is contacted.
        rtp.dbInsert(this, SP.sParams.conn, vhIdx, sequence);

        StringBuffer sbMessage = new StringBuffer();

        if (!firstEftposPayment) {
          EftposUtils.eftposPaymentDelay();
        }

        firstEftposPayment = false;

        // Retries the same reversal until doEFT succeeds or the user declines; clearing the
        // message buffer stops the text from earlier attempts from building up. Returning false
        // stops the remaining payments, while reversals already sent stay in place.
        while (!rtp.doEFT(this, sbMessage)) {
          if (processRetryMessage(rtp)) {
            sbMessage.setLength(0);
          } else {
            // User has decided not to retry tran
            return false;
          }
        }
      } catch (Exception ex) {
        // Any exception from the insert or the EFT call abandons the whole reversal run.
        PosUtils.logError(ex);
        return false;
      }
    }

    EftposUtils.debugPoint(this, "Eftpos reversal process complete");
    return true;
  }

  /**
   * Maps the prompt result to retry or stop: 1 (Not now) and 2 (Never) both deactivate the payment
   * record and return false, and any other result returns true to retry.
   */
  private boolean processRetryMessage(RetTranP retTranP) throws SQLException {
    DlgMessage dlgMessage = new DlgMessage(this, SP.getRS("eftpos_try_again"), MessageFormat.format(
        SP.getRS("eftpos_try_again_yes_no"), "", "\n"), 1, 3);

    dlgMessage.getNoButton().setText(SP.getRS("Not_Now"));
    dlgMessage.getCancelButton().setText(SP.getRS("Never"));
    // The close action is set to 1, the same value handled below as Not now.
    dlgMessage.setCloseAction(1);
    int result = dlgMessage.showMessage();

    if (result == 1) {
      // "Not now"
      EftposUtils.logInfo(SP.sParams.conn, Long.toString(retTranP.vshIdx), EftposUtils.Action.INFORMATION,
          "Eftpos reversal process temporarily cancelled by user. Record has been deactivated");

      deactivateRetTranP(retTranP);
      DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("temporarily_cancel_recovery_message"), "\n"),
          SP.getRS("eftpos_recovery"), -1, 1);
      return false;
    } else if (result == 2) {
      // "Never"
      EftposUtils.logInfo(SP.sParams.conn, Long.toString(retTranP.vshIdx), EftposUtils.Action.INFORMATION,
          "Eftpos reversal process permanently cancelled by user. Contact bank to reverse payment. Record has been deactivated");

      deactivateRetTranP(retTranP);
      // Unlike Not now, Never also deletes the incomplete EFTPOS header for the sale.
      PayUtils.deleteEftposIncompleteHdr(this, retTranP.vhIdx);
      DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("permanently_cancel_recovery_message"), "\n"),
          SP.getRS("eftpos_recovery"), -1, 1);

      return false;
    }

    return true;
  }

  private void deactivateRetTranP(RetTranP retTranP) throws SQLException {
    // Marks every RET_TRANP row with this VSHIDX inactive rather than deleting it.
    try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VSHIDX = ?");) {

      stmt.setLong(1, retTranP.vshIdx);
      stmt.execute();
    }
  }

  /**
   * Must be called before the dialog is initialised so that the total and the reversal list are in
   * place.
   */
  public void setSaleDets(long pVHIdx, String pDocketNumber, Vector<RetTranP> pRetTranPs) {
    lDocketNumber.setText(pDocketNumber);
    vRetTranPs = pRetTranPs;
    vhIdx = pVHIdx;

    payHistTM.setRetTranPs(pRetTranPs);

    // The model must already hold the payments, otherwise the table total would not include them.
    totalPaid = payHistTbl.getTotal();

    payHistTM.fireTableDataChanged();
    payHistTbl.revalidate();
  }
}
