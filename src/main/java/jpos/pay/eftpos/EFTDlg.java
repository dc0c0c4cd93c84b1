/*
 * A modal dialog that runs one EFTPOS transaction on a SwingWorker background thread while it
 * shows an in-progress title and the transaction's description. The worker passes this dialog, the
 * transaction and the caller's message buffer to the configured provider's transaction call. When
 * the worker finishes, done() records the outcome in isOk and disposes the dialog. The caller
 * should call setVisible(true), which blocks until disposal, and then read getOk().
 */
package jpos.pay.eftpos;

import bass.eftpos.ETran;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jpos.PosUtils;
import jpos.SP;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

public class EFTDlg extends JDialog {

  private ETran eftposTran;
  /**
   * Owned by the caller and handed unchanged to the provider's transaction call.
   */
  private StringBuffer sbRetMsg;
  private boolean isOk;

  JPanel panelAll = new JPanel();
  LabelSubHeading lTitle = new LabelSubHeading();
  LabelNormal lDesc = new LabelNormal();

  private SwingWorker<Boolean, Void> worker;

  private static final int PAD = 20;

  public EFTDlg(JDialog parent, ETran pEFTPOSTran, StringBuffer pSBRetMsg) {
    super(parent, "EFTPOS", true);

    eftposTran = pEFTPOSTran;
    sbRetMsg = pSBRetMsg;
    isOk = false;
    // The window's close button does nothing, so the dialog closes only when done() disposes it.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    lTitle.setText(SP.getRS("eftpos_in_progress"));
    lDesc.setText(eftposTran.getDescription());

    GridBagLayout gridBagLayoutAll = new GridBagLayout();
    panelAll.setLayout(gridBagLayoutAll);
    getContentPane().add(panelAll);

    panelAll.add(lTitle, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD, PAD, PAD, PAD), 0, 0));

    panelAll.add(lDesc, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(PAD, PAD, PAD, PAD), 0, 0));

    worker = new SwingWorker<Boolean, Void>() {

      @Override
      protected Boolean doInBackground() throws Exception {

        try {
          return SP.sParams.eftpos.transaction(EFTDlg.this, eftposTran, sbRetMsg);
        } catch (Exception e) {
          // The error is logged on the event thread, and false is returned so that done() sees a
          // failed transaction.
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              PosUtils.logError(e);
            }
          });

          return false;
        }
      }

      @Override
      protected void done() {
        try {
          // isCancelled() is checked first because get() throws on a cancelled worker; exceptions
          // from doInBackground come back through get() and are caught below.
          isOk = !isCancelled() && get();
        } catch (Exception e) {
          isOk = false;
          PosUtils.logError(e);
        }

        dispose();
      }
    };

    pack();
    PosUtils.centreWindow(this);
  }

  @Override
  public void setVisible(boolean visible) {

    // The worker starts before the modal show because super.setVisible(true) blocks until
    // dispose(); once the worker is done, showing again does nothing.
    if (visible && !worker.isDone()) {
      worker.execute();
      super.setVisible(true);
    } else if (!visible) {
      super.setVisible(false);
    }
  }

  public boolean getOk() {
    return isOk;
  }
}
