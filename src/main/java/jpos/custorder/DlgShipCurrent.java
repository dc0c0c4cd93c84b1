/*
 * Asks whether a customer order ships from the current location or another one, and writes the
 * choice into the DespatchInfo passed in by the caller. Current and Other both record a ship-from
 * flag, set result to true and close. Cancel sets result to false and leaves DespatchInfo
 * untouched. Because the dialog is modal, the caller reads getResult after it closes to tell
 * whether a choice was made.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.IconButton;
import jpos.ui.LabelSubHeading;

public class DlgShipCurrent extends PosDialog {
  private boolean result = false;
  private DespatchInfo despatchInfo;
  private LabelSubHeading label = new LabelSubHeading();
  private DialogButton bCancel = new DialogButton("");
  /**
   * Icons are loaded from the configured image path when the dialog is created.
   */
  private IconButton bCurrent = new IconButton("", new ImageIcon(SP.sParams.imagepath + "ship_from_current.png"));
  private IconButton bOther = new IconButton("", new ImageIcon(SP.sParams.imagepath + "ship_from_other.png"));


  public DlgShipCurrent(PosFrame frame, DespatchInfo despatchInfo) {
    super(frame, SP.getRS("DlgShipCurrent_Title"), true);
    this.despatchInfo = despatchInfo;
    init();
    // Focus is requested for Other once the components exist.
    bOther.requestFocusInWindow();
  }

  private void init() {
    setAcceptOnEnter(false);
    setResizable(false);
    label.setText(SP.getRS("DlgShipCurrent_Label"));
    bCancel.setText(StoreParams.res.getString("Cancel"));
    bCurrent.setText(SP.getRS("DlgShipCurrent_Current"));
    bOther.setText(SP.getRS("DlgShipCurrent_Other"));
    // The two choices sit side by side in one row, with Cancel in its own panel beneath them.
    JPanel panelOptions = new JPanel(new GridBagLayout()); //panel holding the ship-from buttons
    panelOptions.add(bCurrent, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,10,0,10), 0, 0));
    panelOptions.add(bOther, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,10,0,10), 0, 0));
    JPanel panelCancel = new JPanel(new GridBagLayout());
    panelCancel.add(bCancel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    JPanel panelMain = new JPanel(new GridBagLayout());
    panelMain.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10,20,10,20), 0, 0));
    panelMain.add(panelOptions, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10,10,10,10), 0, 0));
    panelMain.add(panelCancel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10,20,10,20), 0, 0));
    getContentPane().add(panelMain);
    bCurrent.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okDialog();
      }
    });
    bOther.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setOther();
      }
    });
    bCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });

    // Tab cycles through Current, Other and Cancel in that order, and no other components.
    setFocusCycleRoot(true);
    //Add buttons to their own focus group
    java.util.Vector<Component> v = new java.util.Vector<Component>();
    v.add(bCurrent);
    v.add(bOther);
    v.add(bCancel);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);

    pack();
    PosUtils.centreWindow(this);
  }

  /**
   * True only after Current or Other was pressed; false after Cancel or if the dialog is closed
   * any other way.
   */
  public boolean getResult() {
    return this.result;
  }

  public void setOther() {
    // Writes to the caller's DespatchInfo, so the caller sees the choice directly.
    despatchInfo.setShipFromCurrent(false);
    result = true;
    dispose();
  }


  public void cancelDialog() {
    // DespatchInfo keeps whatever ship-from value it had before.
    result = false;
    dispose();
  }

  public void okDialog() {
    // Marks the order as shipping from the current location.
    despatchInfo.setShipFromCurrent(true);
    result = true;
    dispose();
  }

  protected boolean myKeyPressed(KeyEvent e) {
    return false;

  }


}
