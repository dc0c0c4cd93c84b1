/*
 * Builds the choice dialog: two radio buttons in one button group, so exactly one is on, then OK
 * and Cancel, with the caller's StringBuffer as the only way the answer gets back. The constructor
 * empties that buffer first, so it stays empty unless okDialog runs. Up and Down swap the choice
 * without moving focus, and the focus cycle is kept to the four controls.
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

import javax.swing.ButtonGroup;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchRadioButton;

/**
 * Asks whether a discount is for the selected lines of the sale or for all its lines (F4 on the
 * sales screen when the sale has more than one product). The answer is put in the buffer given:
 * "selected" or "all", or nothing when the dialog is cancelled.
 */
public class DlgDisc extends PosDialog {

    private StringBuffer discType;
    private LabelSubHeading lTitle = new LabelSubHeading();
    /**
     * Created already selected, so pressing OK straight away answers "selected".
     */
    private TouchRadioButton rbSelected = new TouchRadioButton(SP.getRS("Discount_Selected_Lines"), true);
    private TouchRadioButton rbAll = new TouchRadioButton(SP.getRS("Discount_All_Lines"));
    private ButtonGroup group = new ButtonGroup();
    private DialogButton bOK = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    public DlgDisc(PosFrame frParent, boolean modal, StringBuffer pdiscType) {
        super(frParent, SP.getRS("Discount1"), modal);
        discType = pdiscType;
        // Clears any text the caller left in the buffer, so a dialog closed without OK never
        // returns stale text.
        discType.setLength(0);
        try {
            jbInit();
            pack();
            PosUtils.centreWindow(this);
            // Focus starts on the default choice, so Enter or Up/Down act on the radio buttons
            // first.
            rbSelected.requestFocus();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        lTitle.setText(SP.getRS("Apply_discount_to"));
        group.add(rbSelected);
        group.add(rbAll);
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
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 24, 8, 24), 0, 0));
        getContentPane().add(rbSelected, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 24, 4, 24), 0, 0));
        getContentPane().add(rbAll, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 24, 4, 24), 0, 0));
        getContentPane().add(bOK, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 24, 17, 5), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 5, 17, 24), 0, 0));

        // Makes the dialog its own focus cycle, so Tab moves only through the controls listed
        // below, in that order.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(rbSelected);
        v.add(rbAll);
        v.add(bOK);
        v.add(bCancel);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(v));
    }

    public void okDialog() {
        // Emptied before appending, so OK pressed twice still leaves one word, not "allall".
        discType.setLength(0);
        // Only rbAll is tested; any other state, including the default, gives "selected".
        discType.append(rbAll.isSelected() ? "all" : "selected");
        dispose();
    }

    public void cancelDialog() {
        discType.setLength(0);
        dispose();
    }

    protected boolean myKeyPressed(KeyEvent e) {
        // Up and Down both flip between the two buttons, since there are only two. For example,
        // Down with "selected" on turns "all" on.
        if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            if (rbSelected.isSelected())
                rbAll.setSelected(true);
            else
                rbSelected.setSelected(true);
            // Returns true only for Up and Down; every other key gives false.
            return true;
        }
        return false;
    }
}
