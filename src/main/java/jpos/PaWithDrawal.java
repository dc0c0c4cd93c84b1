/*
 * Lays out the withdrawal amount field and a reason text area. Enter in the amount moves focus to
 * the reason, and each field puts its own status message on the parent screen when it gains focus.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Body of the cash withdrawal screen (FrWithDrawal): the amount taken out of
 * the till in cash and the reason for it.
 */
public class PaWithDrawal extends JPanel {
    GridBagLayout gridBagLayout = new GridBagLayout();
    StoreParams sParams;

    // the withdrawal is paid out in cash, so the amount is rounded like cash
    PayType payType = PayTypes.cashPayType;

    LabelSubHeading lFeedBack = new LabelSubHeading();
    LabelNormal lAmt = new LabelNormal();
    /**
     * Created in jbInit rather than here, because it needs sParams.storeCurrency, and field
     * initialisers run before the constructor sets sParams.
     */
    DecimalField tfAmt;
    LabelNormal lNotes = new LabelNormal();
    MLengthTextArea tpNotes = new MLengthTextArea(250);
    PosScrollPane spNotes = new PosScrollPane();

    public PaWithDrawal(StoreParams psParams) {
        sParams = psParams;
        // Errors in jbInit are logged, and the panel is left built only as far as it got.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout);

        tfAmt = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
        tfAmt.setFieldWidth(150);
        // The top-level window is cast to PosFrame, so the panel must sit in a PosFrame when
        // either field gains focus.
        tfAmt.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                ((PosFrame) getTopLevelAncestor()).setStatusMsg(StatusBar.status_WithdrawalAmount);
            }
        });
        // Enter in the amount moves on to the reason.
        tfAmt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tpNotes.requestFocus();
            }
        });

        tpNotes.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                ((PosFrame) getTopLevelAncestor()).setStatusMsg(StatusBar.status_Notes);
            }
        });
        // The text area scrolls inside a fixed 400 by 150 box; with fill NONE the grid keeps that
        // size.
        spNotes.getViewport().add(tpNotes, null);
        spNotes.setPreferredSize(new Dimension(400, 150));
        spNotes.setMinimumSize(new Dimension(400, 150));

        lFeedBack.setText(StoreParams.res.getString("Withdrawal"));
        lAmt.setText(StoreParams.res.getString("Amount"));
        lNotes.setText(StoreParams.res.getString("Reason"));

        this.add(lFeedBack, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
        this.add(lAmt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        this.add(tfAmt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));
        this.add(lNotes, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        this.add(spNotes, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));

        setFocusCycleRoot(true);
        // Components handed to PosFocusTraversalPolicy in order: amount, reason, then amount
        // again.
        Vector<Component> v = new Vector<Component>();
        v.add(tfAmt);
        v.add(tpNotes);
        v.add(tfAmt);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }
}
