/*
 * A panel inside the manual loyalty discount dialog for redeeming a member's reward balance
 * against the current transaction. load() shows the transaction total and asks the sales frame's
 * rewards API manager for the card's balance. It then pre-fills the redeem field with the smaller
 * of the balance and the total. validateInputs() sets a negative entry to zero and rejects any
 * amount above the balance or the total, showing a message. getAmount() gives the parent dialog
 * the entered value. setPerson and setLoyaltyInfo pass the data to the base class first, then fill
 * the person and discount labels.
 */
package jpos.omneo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.AttachedLoyaltyManager;
import jpos.DecimalField;
import jpos.DlgManualLoyaltyDiscount;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.LoyaltyRedemptionPanel;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.XMLUtils;
import jpos.person.PersonUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

import org.jdom.Element;

public class ApiLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {
    private GridBagLayout gridBagLayout = new GridBagLayout();
    private LabelNormal lblDiscountTitle = new LabelNormal();
    private LabelNormal lblDiscountName = new LabelNormal();
    private LabelNormal lblPersonTitle = new LabelNormal();
    private LabelNormal lblPersonName = new LabelNormal();
    private LabelNormal lblAvailableRewards = new LabelNormal();
    private LabelNormal lblAvailableRewardsValue = new LabelNormal();
    private LabelNormal lblCurrentTransaction = new LabelNormal();
    private LabelNormal lblCurrenttransactionValue = new LabelNormal();
    private LabelNormal lblLoyaltyAmountTitle = new LabelNormal();
    private DecimalField dfLoyaltyAmount = new DecimalField(SP.sParams.storeCurrency);
    private DialogButton bOK = new DialogButton("");
    /**
     * Holds the balance from the most recent successful lookup. load() sets it to 0 first, so
     * after a failed lookup any positive amount is rejected.
     */
    private double availableRewards = 0;
    private DlgManualLoyaltyDiscount parentDlg;

    public ApiLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);
        this.parentDlg = parentDlg;
        try {
            // Errors during layout are only logged, so the panel is still built even if it is only
            // partly laid out.
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() {
        lblDiscountTitle.setText(SP.getRS("Loyalty_Program"));
        lblPersonTitle.setText(SP.getRS("Person"));
        lblAvailableRewards.setText(SP.getRS("Available_Rewards"));
        lblCurrentTransaction.setText(SP.getRS("Current_Transaction"));
        lblLoyaltyAmountTitle.setText(SP.getRS("Redeem"));
        dfLoyaltyAmount.setFieldWidth(110);
        dfLoyaltyAmount.setText("0");
        bOK.setText(StoreParams.res.getString("OK"));
        bOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The OK button hands control to the parent dialog's okDialog rather than closing
                // the dialog from here.
                getParentDlg().okDialog();
            }
        });
        lblDiscountTitle.setLabelWidth(150);
        lblDiscountName.setLabelWidth(250);

        lblPersonTitle.setLabelWidth(150);
        lblPersonName.setLabelWidth(250);

        lblAvailableRewards.setLabelWidth(150);
        lblAvailableRewardsValue.setLabelWidth(250);

        lblCurrentTransaction.setLabelWidth(150);
        lblCurrenttransactionValue.setLabelWidth(250);

        lblLoyaltyAmountTitle.setLabelWidth(150);

        setLayout(gridBagLayout);

        // Two-column grid: titles sit right-aligned in column 0 and values left-aligned in column
        // 1 for rows 0 to 4. Row 5 holds the button panel across both columns.
        add(lblDiscountTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblDiscountName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(lblPersonTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblPersonName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(lblAvailableRewards, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblAvailableRewardsValue, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(lblCurrentTransaction, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(lblCurrenttransactionValue, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(lblLoyaltyAmountTitle, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(dfLoyaltyAmount, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(bOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        // Tab moves only between the amount field and OK, because the labels are not in the
        // traversal list.
        setFocusCycleRoot(true);
        Vector<Component> components = new Vector<>();
        components.add(dfLoyaltyAmount);
        components.add(bOK);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(components);
        setFocusTraversalPolicy(ftp);
    }

    @Override
    public double getAmount() {
        return dfLoyaltyAmount.getDouble();
    }

    @Override
    public void setPerson(Element person) {
        super.setPerson(person);
        lblPersonName.setText(PersonUtils.getPerName(person));
    }

    @Override
    public void setLoyaltyInfo(AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo) {
        super.setLoyaltyInfo(loyaltyInfo);
        lblDiscountName.setText(loyaltyInfo.getLoyaltyDetails().getDiscount().getName());
    }

    @Override
    public void load() {

        lblCurrenttransactionValue.setText(PosDouble.valueOf(getTransactionTotal()).toString());
        lblAvailableRewardsValue.setText("");
        availableRewards = 0;
        try {
            // Only a FrSales parent can look up a balance. With any other parent, availableRewards
            // stays 0 and the field is pre-filled with 0.
            if (this.parentDlg.frParent instanceof FrSales) {
                FrSales sales = (FrSales) this.parentDlg.frParent;

                // The lookup uses the loyalty card number and the sale person's "peridx" value.
                // When it returns false, the manager's last error is shown and the balance label
                // stays empty.
                if (sales.rewardsApiManager.requestBalance(getLoyaltyInfo().getCardNo(), XMLUtils.getLongValue(sales.getPerson(), "peridx"))) {
                    availableRewards = sales.rewardsApiManager.getBalance();
                    lblAvailableRewardsValue.setText(PosDouble.valueOf(availableRewards).toString());
                } else {
                    DlgMessage.showMessage(this.getParentDlg(),
                            sales.rewardsApiManager.getLastError(),
                            SP.getRS("omneo_failed_title"), 1);
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        // This also runs after a failed lookup. For example, a balance of 30 with a total of 45.50
        // pre-fills 30, and a balance of 80 pre-fills 45.50.
        dfLoyaltyAmount.setText(Math.min(availableRewards, getTransactionTotal()));
        getParentDlg().setTitle(SP.getRS("Loyalty_Redemption"));
    }

    @Override
    public boolean validateInputs() {
        // A negative entry is set to 0 before the checks, so -5 becomes 0 and passes when the
        // balance and total are not negative.
        if (dfLoyaltyAmount.getDouble() < 0) {
            dfLoyaltyAmount.setText(0.0);
        }

        // The balance is checked before the total. For example, with a balance of 20, a total of
        // 50 and an amount of 25, the "exceeds available rewards" message is shown and false is
        // returned.
        if (this.getAmount() > availableRewards) {
            DlgMessage.showMessage(this.getParentDlg(),
                    SP.getRS("Redemption_exceeds_available_rewards"),
                    SP.getRS("Invalid_Redemption_Amount"),
                    0);
            return false;
        }

        if (this.getAmount() > this.getTransactionTotal()) {
            DlgMessage.showMessage(getParentDlg(),
                    SP.getRS("Redemption_exceeds_transaction_total"),
                    SP.getRS("Invalid_Redemption_Amount"),
                    0);
            return false;
        }

        return true;
    }
}
