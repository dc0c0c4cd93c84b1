/*
 * Asks the user to confirm rejecting the current customer order, with wording that depends on
 * whether it is a customer pickup. OK calls FrSales.rejectCustOrder with the stored order and
 * member ids. If that succeeds the current sale is voided and the dialog closes. If the user is
 * not logged in, or the rejection fails, the dialog stays open with the normal cursor. Cancel just
 * closes it.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextArea;

public class DlgRejectOrderConfirmation extends PosDialog {

  private FrSales sales;
  private long vhidx;
  private long memidx;
  private boolean isCustPickup;
  private DialogButton bOK = new DialogButton("");
  private DialogButton bCancel = new DialogButton("");
  private LabelNormal lConfirmationMessage= new LabelNormal();

  public DlgRejectOrderConfirmation(PosFrame salesFrame, String title, boolean modal,long vhidx,long memidx, boolean isCustPickup) {
    super(salesFrame, title, modal);
    // The frame must be an FrSales, or this cast throws ClassCastException before any component is
    // built.
    sales=(FrSales)salesFrame;
    this.vhidx=vhidx;
    this.memidx=memidx;
    this.isCustPickup = isCustPickup;
    try {
      jbInitDlgComponents();
    }
    catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  private void jbInitDlgComponents() throws Exception {
    //bOK button
    bOK.setText(StoreParams.res.getString("ok"));
    bOK.addActionListener(
      e -> okDialog());
    //bCancel button
    bCancel.setText(StoreParams.res.getString("cancel"));
    bCancel.addActionListener(
        e -> cancelDialog());



    //create panel 1

    JPanel messagePanel = new JPanel();

    javax.swing.JLabel lImage = new javax.swing.JLabel();

    // A read-only, unfocusable text area with the panel background, so the wrapped message reads
    // like a label.
    TouchTextArea jTextArea = new TouchTextArea();
    jTextArea.setEditable(false);
    jTextArea.setFocusable(false);
    jTextArea.setBackground(javax.swing.UIManager.getColor("Panel.background"));

    // Pickup orders get their own confirmation wording; every other order uses the general
    // message.
    if(this.isCustPickup){
      jTextArea.setText(SP.getRS("Confirm_Reassign_Pickup_Order_Message"));
    }else {
      jTextArea.setText(SP.getRS("Confirm_Reassign_Order_Message"));
    }

    //GUI Stuff
    messagePanel.setLayout(new GridBagLayout());
    messagePanel.add(lImage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    messagePanel.add(jTextArea, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 1, 1));

    lImage.setIcon(new javax.swing.ImageIcon("images/Inform.gif"));
    lImage.paint(lImage.getGraphics());

    // On a JDialog this sets the content pane's layout, which the adds below rely on.
    setLayout(new GridBagLayout());

    getContentPane().add(messagePanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

    // Each button takes half the width, with OK anchored east and Cancel west, so the pair meets
    // in the middle.
    getContentPane().add(bOK, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    getContentPane().add(bCancel, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));


    setResizable(false);

    //Add buttons to their own focus group
    java.util.Vector<Component> v = new java.util.Vector<Component>();
    v.add(bOK);
    v.add(bCancel);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);

    pack();
    PosUtils.centreWindow(this);
  }

  public void cancelDialog() {
    dispose();
  }

  public void okDialog() {
    this.setCursor(StoreParams.waitCursor);
    // Both checks must pass before voidTrans runs; otherwise only the cursor is reset and the user
    // can try again or cancel.
    if (sales.isLoggedIn(false)) {
      if (sales.rejectCustOrder(vhidx, memidx)) {
        sales.voidTrans(false);
        this.setCursor(StoreParams.normalCursor);
        dispose();
        return;
      }
    }
    this.setCursor(StoreParams.normalCursor);
  }

  protected boolean myKeyPressed(KeyEvent e) {
    return false;
  }


}
