/*
 * Shows a read-only summary of the change to hand back, one line per payment, with a single OK
 * button. The constructor keeps the payment vector and builds a centred, non-editable text pane.
 * initDialog formats each payment's amount and pay type code with a resource pattern, joins the
 * lines, and packs the dialog to fit.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.Fonts;

public class ChangeDueDlg extends PayDialog {

  private JTextPane textAreaChangeDue;
  private DialogButton bOk = new DialogButton("", this);
  private GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Read only in initDialog, so any change to the vector made before the dialog is shown still
   * appears.
   */
  private Vector<RetTranP> changePayments;

  public ChangeDueDlg(FrSales parentFrame, Vector<RetTranP> changePayments) {
    super(parentFrame, SP.getRS("Change_Due"));
    this.changePayments = changePayments;
    try {
      jbInit();
    } catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  private void jbInit() throws Exception {
    panelAll.setLayout(gridBagLayout1);

    // Centring is set on the document's default style, so every line of the message is centred.
    StyledDocument document = new DefaultStyledDocument();
    Style defaultStyle = document.getStyle("default");
    StyleConstants.setAlignment(defaultStyle, StyleConstants.ALIGN_CENTER);

    textAreaChangeDue = new JTextPane(document);
    textAreaChangeDue.setEditable(false);
    // Not focusable, so the OK button, the only entry in the focus policy, keeps focus.
    textAreaChangeDue.setFocusable(false);

    textAreaChangeDue.setBackground(UIManager.getColor("Panel.background"));
    textAreaChangeDue.setFont(Fonts.H2);

    setOkButton(bOk);

    this.getContentPane().add(panelAll);

    panelAll.add(textAreaChangeDue, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(20, 20, 10, 20), 0, 0));

    panelAll.add(bOk, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(10, 20, 20, 10), 0, 0));


    this.setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(bOk);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);
  }

  @Override
  public boolean initDialog() {

    // Lines are joined with a newline only between entries, so two payments give "line1\nline2"
    // and an empty vector leaves the pane blank.
    String changeMessage = "";

    for (RetTranP changePayment : changePayments) {
      if (changeMessage.length() > 0) {
        changeMessage += "\n";
      }
      changeMessage += MessageFormat.format(SP.getRS("Change_Due_Name_Value"),
        changePayment.getTMAmount(), changePayment.getPayType().code);
    }

    textAreaChangeDue.setText(changeMessage);

    pack();

    return super.initDialog();
  }

  @Override
  public boolean myKeyPressed(KeyEvent k) {
    // Returns false for every key, so none are handled here.
    return false;
  }

}
