/*
 * Builds a form with the loyalty programme, the person, the transaction total and an editable
 * redemption amount, with OK and Cancel handed to the parent dialog. The base class keeps the
 * amount, the person and the loyalty info, and the setters here also show them on screen. load()
 * fills the total and proposes an amount. validateInputs() accepts an amount only if it is from
 * zero up to the transaction total.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.person.PersonUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

import org.jdom.Element;

/**
 * The loyalty redemption panel of a loyalty programme kept by the store itself (no rewards API):
 * the user types the amount of the loyalty discount, at most the transaction total.
 */
public class ManualLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {
    private GridBagLayout gridBagLayout = new GridBagLayout();
    private LabelNormal lblDiscountTitle = new LabelNormal();
    private LabelNormal lblDiscountName = new LabelNormal();
    private LabelNormal lblPersonTitle = new LabelNormal();
    private LabelNormal lblPersonName = new LabelNormal();
    private LabelNormal lblCurrentTransaction = new LabelNormal();
    private LabelNormal lblCurrentTransactionValue = new LabelNormal();
    private LabelNormal lblLoyaltyAmountTitle = new LabelNormal();
    /**
     * The amount is typed in the store's currency.
     */
    private DecimalField dfLoyaltyAmount = new DecimalField(SP.sParams.storeCurrency);
    private DialogButton bOK = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    public ManualLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);
        // A failure while building is logged rather than thrown, which can leave the panel partly
        // built.
        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() {
        lblDiscountTitle.setText(SP.getRS("Loyalty_Program"));
        lblPersonTitle.setText(SP.getRS("Person"));
        lblCurrentTransaction.setText(SP.getRS("Current_Transaction"));
        lblLoyaltyAmountTitle.setText(SP.getRS("Redeem"));
        dfLoyaltyAmount.setFieldWidth(110);
        dfLoyaltyAmount.setText("0");
        bOK.setText(StoreParams.res.getString("OK"));
        bOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK and Cancel do nothing here but call the parent dialog.
                getParentDlg().okDialog();
            }
        });
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getParentDlg().cancelDialog();
            }
        });
        lblDiscountTitle.setLabelWidth(150);
        lblDiscountName.setLabelWidth(250);
        lblPersonTitle.setLabelWidth(150);
        lblPersonName.setLabelWidth(250);
        lblCurrentTransaction.setLabelWidth(150);
        lblCurrentTransactionValue.setLabelWidth(250);
        lblLoyaltyAmountTitle.setLabelWidth(150);

        setLayout(gridBagLayout);
        // Two columns: the titles sit right-aligned in column 0 and the values left-aligned in
        // column 1 for rows 0 to 3. The buttons take row 4 across both columns.
        add(lblDiscountTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblDiscountName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblPersonTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblPersonName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblCurrentTransaction, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblCurrentTransactionValue, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblLoyaltyAmountTitle, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(dfLoyaltyAmount, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(bOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        buttonPanel.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        // Tab moves only between the amount field and the two buttons, and the labels are skipped.
        setFocusCycleRoot(true);
        Vector<Component> components = new Vector<>();
        components.add(dfLoyaltyAmount);
        components.add(bOK);
        components.add(bCancel);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(components));
    }

    public double getAmount() {
        // Reads the field as it is now, so a typed value wins over the one passed to setAmount.
        return dfLoyaltyAmount.getDouble();
    }

    public void setAmount(double amount) {
        // Stored in the base class and shown in the field.
        super.setAmount(amount);
        dfLoyaltyAmount.setText(amount);
    }

    public void setPerson(Element person) {
        super.setPerson(person);
        lblPersonName.setText(PersonUtils.getPerName(person));
    }

    public void setLoyaltyInfo(AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo) {
        super.setLoyaltyInfo(loyaltyInfo);
        lblDiscountName.setText(loyaltyInfo.getLoyaltyDetails().getLoyalty().getName());
    }

    public void load() {
        lblCurrentTransactionValue.setText(PosDouble.valueOf(getTransactionTotal()).toString());
        // Proposes the smaller of the new loyalty amount and the total: 30 against a total of 25
        // gives 25. With no info or an amount of zero or less, the field keeps its text (0 at
        // first).
        if (getLoyaltyInfo() != null && getLoyaltyInfo().getNewLoyaltyAmount() > 0)
            dfLoyaltyAmount.setText(Math.min(getLoyaltyInfo().getNewLoyaltyAmount(), getTransactionTotal()));
        getParentDlg().setTitle(SP.getRS("Loyalty_Redemption"));
        // The text is selected so that typing replaces the proposed amount.
        dfLoyaltyAmount.requestFocusInWindow();
        dfLoyaltyAmount.selectAll();
    }

    public boolean validateInputs() {
        // Only a negative amount is refused here; zero passes.
        if (dfLoyaltyAmount.getDouble() < 0) {
            DlgMessage.showMessage(getParentDlg(), SP.getRS("disc_too_low"), SP.getRS("Invalid_Redemption_Amount"), 0);
            return false;
        }
        // With a total of 25, an amount of 25.01 is refused and 25 is accepted.
        if (getAmount() > getTransactionTotal()) {
            DlgMessage.showMessage(getParentDlg(),
                    SP.getRS("Redemption_exceeds_transaction_total"),
                    SP.getRS("Invalid_Redemption_Amount"),
                    0);
            return false;
        }
        return true;
    }
}
