/*
 * Builds a one-field discount entry dialog: a title, a hint picked by the number of lines, and a
 * text field filled from the caller's buffer. Enter in the field and the OK button both go through
 * okDialog, which normalises and checks the text before writing it back. Only okDialog and
 * cancelDialog change the buffer, so the suggested value stays there until one of them runs.
 * numLines is compared only with 1: it picks the hint and decides whether a "P" price is allowed.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Asks for the value of a discount that can be overridden (MultiLineDisc). The buffer given holds
 * the suggested value and gets the value entered: an amount ("5.00"), a percentage ("10%") or, for
 * a discount on one line, the new price ("20P"); it is emptied when the dialog is cancelled.
 */
public class DlgDiscAmt extends PosDialog {

    private StringBuffer amt;
    /**
     * Number of sale lines the discount covers; only the value 1 is treated specially.
     */
    private int numLines;
    private LabelSubHeading lTitle = new LabelSubHeading();
    private LabelNormal lHint = new LabelNormal();
    private StringField tfAmt = new StringField(20);
    private DialogButton bOK = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    public DlgDiscAmt(PosFrame frParent, String title, boolean modal, StringBuffer pamt, int pnumLines) {
        super(frParent, title, modal);
        amt = pamt;
        numLines = pnumLines;
        try {
            jbInit(title);
            pack();
            PosUtils.centreWindow(this);
            tfAmt.requestFocus();
            // Selecting the prefilled suggestion means the first key typed replaces it rather than
            // adding to it.
            tfAmt.selectAll();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(String title) throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        lTitle.setText(title);
        // With one line the hint mentions the new-price form; with any other count, including 0,
        // the general hint is shown.
        lHint.setText(SP.getRS(numLines == 1 ? "Discount_amount_hint_price" : "Discount_amount_hint"));
        tfAmt.setFieldWidth(160);
        tfAmt.setText(amt.toString());
        // Enter in the field accepts directly, so the user need not tab to OK.
        tfAmt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        setAcceptOnEnter(false);
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 24, 4, 24), 0, 0));
        getContentPane().add(lHint, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 24, 4, 24), 0, 0));
        getContentPane().add(tfAmt, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 24, 4, 24), 0, 0));
        getContentPane().add(bOK, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 24, 17, 5), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 5, 17, 24), 0, 0));

        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(tfAmt);
        v.add(bOK);
        v.add(bCancel);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(v));
    }

    public void okDialog() {
        // Trimmed and upper-cased before any check, so " 20p " becomes "20P" and a lower-case p is
        // still seen as a price.
        String value = tfAmt.getText().trim().toUpperCase();
        // Blank input does nothing: the dialog stays open and the buffer keeps its suggested
        // value.
        if (value.length() == 0)
            return;
        // A price form is rejected for several lines: with "20P" and numLines 3 a message is shown
        // and the dialog stays open, buffer unchanged. With numLines 1 the same text is accepted.
        if (value.endsWith("P") && numLines != 1) {
            DlgMessage.showMessage(frParent, SP.getRS("Discount_price_one_line"), SP.getRS("Discount1"), 2);
            tfAmt.requestFocus();
            return;
        }
        // The buffer is replaced, not added to, so the suggestion does not stay in front of the
        // new value.
        amt.setLength(0);
        amt.append(value);
        dispose();
    }

    public void cancelDialog() {
        // Emptying the buffer is how the caller tells a cancel from an accepted value.
        amt.setLength(0);
        dispose();
    }

    protected boolean myKeyPressed(KeyEvent e) {
        // No keys are handled here; false is returned for all of them.
        return false;
    }
}
