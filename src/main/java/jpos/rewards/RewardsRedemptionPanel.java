/*
 * Lets the operator redeem a customer's rewards balance against the current transaction, inside
 * the manual loyalty discount dialog. load() must run before the panel is shown. It clears the
 * previous account, loads the account for the sale's person through the sales screen's rewards API
 * manager, and prefills the amount. It then calls updateDisplay(), which fills the labels, the
 * minimum-spend state and the two progress bars from that account and from the totals the
 * LoyaltyRedemptionPanel base class provides. validateInputs() checks the entered amount against
 * the loaded balance and the transaction total. OK and Cancel only forward to the parent dialog.
 */
package jpos.rewards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DecimalField;
import jpos.DlgManualLoyaltyDiscount;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.LoyaltyRedemptionPanel;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;
import jpos.person.PersonUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeadingStrong;

/**
 * A rewards redemption panel
 */
public class RewardsRedemptionPanel extends LoyaltyRedemptionPanel
{
  private LabelNormal labelImage = new LabelNormal();
  private LabelSubHeadingStrong labelPerson = new LabelSubHeadingStrong();
  private LabelNormal labelProgram = new LabelNormal("");
  private LabelNormal labelTier = new LabelNormal("");
  private LabelNormal labelTierMinimumSpend = new LabelNormal("");
  private LabelNormal labelRewardsBalance = new LabelNormal("");
  private LabelNormal labelTransactionValue = new LabelNormal("");
  private LabelNormal labelBelowMinimumSpendWarning = new LabelNormal("");
  private LabelNormal labelPointsCappedWarning = new LabelNormal("");

  /**
   * Each bar is redrawn in updateDisplay() and hidden whenever its updateProgressBar call returns
   * false.
   */
  RewardsProgressBar progressNextTier = new RewardsProgressBar(RewardsProgressBar.DisplayType.NEXT_TIER);
  RewardsProgressBar progressNextReward = new RewardsProgressBar(RewardsProgressBar.DisplayType.NEXT_REWARD);

  private LabelStrong labelRedeemAmountTitle = new LabelStrong();
  /**
   * Holds the amount to redeem, formatted in the store currency; getAmount() reads it back as a
   * double.
   */
  private DecimalField dfRedeemAmount = new DecimalField(SP.sParams.storeCurrency);
  private DialogButton bOK = new DialogButton("");
  private DialogButton bCancel = new DialogButton("");

  /**
   * Balance of the loaded account, or 0 when no account loaded; it is the upper limit checked in
   * validateInputs().
   */
  private double availableRewards = 0.0;
  /**
   * Stays null until load() succeeds; updateDisplay() skips every account-specific row while it is
   * null.
   */
  private RewardsAccount rewardsAccount;
  private DlgManualLoyaltyDiscount parentDlg;

  public RewardsRedemptionPanel(DlgManualLoyaltyDiscount parentDlg)
  {
    super(parentDlg);
    this.parentDlg = parentDlg;

    try
    {
      // Any exception from building the layout is logged, not thrown, so the dialog still gets a
      // panel, possibly only partly built.
      init();
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
  }

  private void init()
  {
    this.setBackground(Color.WHITE);

    progressNextTier.setBackground(Color.WHITE);
    progressNextReward.setBackground(Color.WHITE);

    progressNextTier.setPreferredSize(new Dimension(132, 132));
    progressNextReward.setPreferredSize(new Dimension(132, 132));

    labelImage.setIcon(new ImageIcon(SP.sParams.imagepath + "RewardsIcon.png"));
    labelImage.setHorizontalAlignment(SwingConstants.CENTER);

    labelProgram.setMaxWidth(400);
    labelTier.setMaxWidth(400);

    labelPointsCappedWarning.setHorizontalAlignment(SwingConstants.CENTER);
    labelPointsCappedWarning.setForeground(Color.decode("#92740C"));

    labelRedeemAmountTitle.setText(SP.getRS("Rewards_Redeem_Amount"));
    labelBelowMinimumSpendWarning.setLabelWidth(320);
    dfRedeemAmount.setFieldWidth(320);
    // Starts at zero so getAmount() returns 0 until load() prefills the field.
    dfRedeemAmount.setText("0");

    labelBelowMinimumSpendWarning.setHorizontalAlignment(SwingConstants.CENTER);
    labelBelowMinimumSpendWarning.setForeground(Color.decode("#92740C"));

    bOK.setText(SP.getRS("OK"));
    bOK.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        // The buttons do no checking themselves; closing and any validation are left to the parent
        // dialog.
        getParentDlg().okDialog();
      }
    });

    bCancel.setText(SP.getRS("Cancel"));
    bCancel.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent e)
      {
        getParentDlg().cancelDialog();
      }
    });

    // A single column: every component goes into column 0, with rows 0 to 12 stacked top to
    // bottom.
    this.setLayout(new GridBagLayout());

    // Image
    this.add(labelImage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
    // Person
    this.add(labelPerson, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    // Program
    this.add(labelProgram, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    // Tier
    this.add(labelTier, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    // Tier Minimum Spend
    this.add(labelTierMinimumSpend, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    // Points Capped
    this.add(labelPointsCappedWarning, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    // Transaction Value Message
    this.add(labelTransactionValue, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
    // Rewards Balance
    this.add(labelRewardsBalance, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 10), 0, 0));

    // Progress panel with next tier and next rewards
    JPanel progressPanel = new JPanel(new GridBagLayout());
    progressPanel.setBackground(Color.WHITE);
    // The two progress bars sit side by side in columns 0 and 1 of their own sub-panel, which
    // fills row 8.
    progressPanel.add(progressNextTier, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
    progressPanel.add(progressNextReward, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

    this.add(progressPanel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Redeem amount title
    this.add(labelRedeemAmountTitle, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 2, 10), 0, 0));
    // Redeem amount
    this.add(dfRedeemAmount, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 50, 5, 50), 0, 0));
    // Below tier minimum spend warning
    this.add(labelBelowMinimumSpendWarning, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));

    // Button panel at bottom
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBackground(Color.WHITE);
    buttonPanel.add(bOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 32, 5), 0, 0));
    buttonPanel.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 32, 10), 0, 0));

    this.add(buttonPanel, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // For keeping keyboard focus
    this.setFocusCycleRoot(true);
    // The focus list is passed to PosFocusTraversalPolicy in the order amount field, OK, Cancel;
    // making the panel a focus cycle root keeps traversal inside it.
    Vector v = new Vector<Component>();
    v.add(dfRedeemAmount);
    v.add(bOK);
    v.add(bCancel);

    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);
  }

  public double getAmount()
  {
    return dfRedeemAmount.getDouble();
  }

  public void load()
  {
    // Resetting first means an account from an earlier load is never shown if this load fails or
    // the parent is not a sales screen.
    availableRewards = 0.0;
    rewardsAccount = null;
    boolean preventPrepopAmtFlag = false;
    try
    {
      // Only a sales-screen parent loads an account. Otherwise the balance stays 0 and the amount
      // is prefilled with min(0, transaction total).
      if (parentDlg.frParent instanceof FrSales)
      {
        FrSales sales = (FrSales) parentDlg.frParent;
        // The person's peridx is read from the sale's person XML. A false result shows the
        // manager's last error, and the panel keeps no account.
        if (sales.rewardsApiManager.loadAccount(XMLUtils.getLongValue(sales.getPerson(), "peridx")))
        {
          rewardsAccount = sales.rewardsApiManager.getAccount();
          availableRewards = rewardsAccount.getCurrentRewardsBalance();
          // The prevent flag is known only after a successful load; in every other case it stays
          // false, so the amount is still prefilled.
          preventPrepopAmtFlag = rewardsAccount.getRewardsProgram().getPreventPrepopAmtFlag();
        }
        else
        {
          DlgMessage.showMessage(getParentDlg(), sales.rewardsApiManager.getLastError(), SP.getRS("Error"), 0);
        }
      }
    }
    catch (Exception e)
    {
      // State assigned before the exception is kept, and the prefill and display steps below still
      // run.
      PosUtils.logError(e);
    }

    // Prepopulation of points amount to redeem can be turned off per program.
    if (!preventPrepopAmtFlag)
    {
      // Balance 50.00 with a total of 32.50 prefills 32.50; balance 20.00 with the same total
      // prefills 20.00.
      dfRedeemAmount.setText(Math.min(availableRewards, getTransactionTotal()));
    }
    getParentDlg().setTitle(SP.getRS("Rewards_Redemption"));
    // Runs after the prefill because it may overwrite the amount with 0 when the transaction is
    // below the tier minimum spend.
    updateDisplay();
  }

  private void updateDisplay()
  {
    labelPerson.setText(PersonUtils.getPerName(getPerson()));

    if (rewardsAccount != null)
    {
      labelProgram.setText(rewardsAccount.getRewardsProgram().toString());
      labelTier.setText(MessageFormat.format(SP.getRS("Rewards_Tier"), rewardsAccount.getCurrentTier().toString()));

      // The minimum-spend line appears only when the tier sets a positive minimum.
      if (rewardsAccount.getCurrentTierMinimumSpend() > 0)
      {
        labelTierMinimumSpend.setText(MessageFormat.format(SP.getRS("Tier_Minimum_Spend"), SP.sParams.storeCurrency.prependSymbol(PosDouble.valueOf(rewardsAccount.getCurrentTierMinimumSpend()).toString())));
      }
      else
      {
        labelTierMinimumSpend.setText("");
      }

      // The minimum is met when the total equals it or exceeds it. With a minimum of 100 and a
      // total of 80, the else branch locks the field at 0.
      if (getTransactionTotal() >= rewardsAccount.getCurrentTierMinimumSpend())
      {
        // The amount itself was already prepopulated in load(), if the program allows it.
        dfRedeemAmount.setEnabled(true);
        labelBelowMinimumSpendWarning.setText("");
      }
      else
      {
        dfRedeemAmount.setEditable(false);
        dfRedeemAmount.setText(0.0);
        // The warning shows only when there is a balance to redeem; with a zero balance the label
        // keeps its previous text.
        if (rewardsAccount.getCurrentRewardsBalance() > 0)
        {
          labelBelowMinimumSpendWarning.setText(SP.getRS("Below_Tier_Minimum_Spend_Warning"));
        }
      }

      // Show points capped message if applicable.
      labelPointsCappedWarning.setText(pointsCapped() ? SP.getRS("Points_Capped_Warning") : "");

      // The capped flag is passed through so each bar can reflect an account that has reached its
      // points cap.
      progressNextTier.setVisible(progressNextTier.updateProgressBar(rewardsAccount, getAccrueSpendTotal(), pointsCapped()));
      progressNextReward.setVisible(progressNextReward.updateProgressBar(rewardsAccount, getAccrueSpendTotal(), pointsCapped()));
    }
    // These two rows update even when no account loaded; the balance then shows 0.
    labelTransactionValue.setText(MessageFormat.format(SP.getRS("Rewards_Current_Transaction"), SP.sParams.storeCurrency.prependSymbol(PosDouble.valueOf(getTransactionTotal()).toString())));
    labelRewardsBalance.setText(MessageFormat.format(SP.getRS("Rewards_Balance_Long"), SP.sParams.storeCurrency.prependSymbol(PosDouble.valueOf(availableRewards).toString())));
  }

  @Override
  public boolean validateInputs()
  {
    boolean isValid = true;

    // A negative entry is silently reset to 0 before the limit checks, so it never fails
    // validation.
    if (dfRedeemAmount.getDouble() < 0)
    {
      dfRedeemAmount.setText(0.0);
    }
    // The balance check wins over the total check, and at most one message is shown. Balance 20,
    // total 15, amount 18 fails on the transaction total; amount 25 fails on the balance.
    if (getAmount() > availableRewards)
    {
      DlgMessage.showMessage(getParentDlg(), SP.getRS("Redemption_exceeds_available_rewards"), SP.getRS("Invalid_Redemption_Amount"), 0);
      isValid = false;
    }
    else if (getAmount() > getTransactionTotal())
    {
      DlgMessage.showMessage(getParentDlg(), SP.getRS("Redemption_exceeds_transaction_total"), SP.getRS("Invalid_Redemption_Amount"), 0);
      isValid = false;
    }

    return isValid;
  }

  /**
   * Returns flag indicating whether or not the account points value has reached the points cap.
   */
  public boolean pointsCapped()
  {
    // A cap of 0 or less means no cap. With a cap of 1000, a points value of 1000 counts as
    // capped. It needs a loaded account and is called only inside updateDisplay()'s non-null
    // branch.
    if (rewardsAccount.getPointsCap() > 0 && rewardsAccount.getPointsValue() >= rewardsAccount.getPointsCap())
    {
      return true;
    }
    return false;
  }
}
