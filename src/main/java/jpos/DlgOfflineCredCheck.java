/*
 * Asks for the name of whoever approved an offline credit check and passes the answer back by
 * appending to a StringBuffer owned by the caller. OK appends the typed text and closes, but only
 * when the field is non-empty; Cancel appends the marker "<CANCEL>" and closes. okDialog and
 * cancelDialog click the matching buttons, so keyboard paths run the same handlers.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

public class DlgOfflineCredCheck  extends PosDialog {

  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JPanel paMain = new JPanel();
  LabelNormal lTitle1 = new LabelNormal();
  LabelNormal lTitle2 = new LabelNormal();
  LabelNormal lTitle3 = new LabelNormal();
  TouchTextField tfApprovedBy = new TouchTextField();
  DialogButton bOk = new DialogButton("");
  DialogButton bCancel = new DialogButton("");
  /**
   * Caller-owned buffer that the dialog only appends to; the caller reads it after the dialog
   * closes and tells the cancel marker apart from an approver name.
   */
  StringBuffer sbExtraWhere;
  boolean bOnline;

  public DlgOfflineCredCheck(PosFrame frame, JDialog dlgParent, String title, boolean modal,
      StringBuffer sbpExtraWhere) {
    super(frame, dlgParent, title, modal);
    // The reference is kept, not copied, so appends made here are visible to the caller.
    sbExtraWhere=sbpExtraWhere;
    try {
      jbInit();
    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  private void jbInit() throws Exception {
    lTitle1.setText(StoreParams.res.getString("offline_credit_check_message1"));
    lTitle2.setText(StoreParams.res.getString("offline_credit_check_message2"));
    lTitle3.setText(StoreParams.res.getString("offline_credit_check_message3"));
    tfApprovedBy.setFieldWidth(200);
    tfApprovedBy.setText("");
    bOk.setActionCommand("bOk");
    bOk.setText(StoreParams.res.getString("OK"));
    bCancel.setActionCommand("bCancel");
    bCancel.setText(StoreParams.res.getString("Cancel"));

    // Three message lines, the approver field and the two buttons sit in five rows; the buttons
    // share the last row.
    paMain.setPreferredSize(new Dimension(480, 200));
    paMain.setLayout(gridBagLayout1);
    getContentPane().add(paMain);
    paMain.add(lTitle1, new GridBagConstraints(0, 0, 2, 1, 0.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.NONE,
        new Insets(10, 10, 5, 10), 0, 0));
    paMain.add(lTitle2, new GridBagConstraints(0, 1, 2, 1, 0.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.NONE,
        new Insets(0, 10, 5, 10), 0, 0));
    paMain.add(lTitle3, new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.NONE,
        new Insets(0, 10, 5, 10), 0, 0));
    paMain.add(tfApprovedBy, new GridBagConstraints(0, 3, 2, 1, 0.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.NONE,
        new Insets(0, 10, 5, 10), 0, 0));
    paMain.add(bOk, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(5, 10, 10, 5), 0, 0));
    paMain.add(bCancel, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(5, 5, 10, 10), 0, 0));
    // pack sizes the dialog before centreWindow places it.
    pack();
    PosUtils.centreWindow(this);

    bCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bCancel_actionPerformed(e);
      }
    });
    bOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bOk_actionPerformed(e);
      }
    });

  }

  /**
   * myKeyPressed
   *
   * @param e KeyEvent
   * @return boolean
   */
  protected boolean myKeyPressed(KeyEvent e) {
    // No keys are handled here; every key returns false.
    return false;
  }

  /**
   * okDialog
   */
  public void okDialog() {
    // Clicking the button keeps the non-empty check in one handler.
    bOk.doClick();
  }

  /**
   * Override to implement cancel button handler
   */
  public void cancelDialog() {
    bCancel.doClick();
  }

  void bOk_actionPerformed(ActionEvent e) {
    // With an empty field nothing is appended and the dialog stays open.
    if(tfApprovedBy.getText().length()>0) {
      sbExtraWhere.append(tfApprovedBy.getText());
      dispose();
    }

  }
  void bCancel_actionPerformed(ActionEvent e) {
    // The marker is appended rather than set, so anything the caller put in the buffer beforehand
    // stays ahead of it.
    sbExtraWhere.append("<CANCEL>");
    dispose();
  }
}
