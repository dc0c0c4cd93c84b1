/*
 * LoyaltyRedemptionPanel is the abstract Swing base for loyalty redemption screens shown inside a
 * DlgManualLoyaltyDiscount. It stores the shared state those screens use: loyalty info, the person
 * XML element, the amount, the transaction and accrue-spend totals, and the parent dialog. Its
 * hooks load, validateInputs, destroyPanel and getSelectedGift do nothing or return defaults, so
 * subclasses override only what they need. The nested factory picks the concrete panel from the
 * program id and the current configuration.
 */
package jpos;

import javax.swing.JPanel;

import jpos.capillary.CapillaryLoyaltyRedemptionPanel;
import jpos.omneo.ApiLoyaltyRedemptionPanel;
import jpos.omneo.OmneoLoyaltyRedemptionPanel;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.rewards.GiftRedemptionPanel;
import jpos.rewards.GiftSku;
import jpos.rewards.RewardsRedemptionPanel;
import jpos.rewards.RewardsUtils;

import org.jdom.Element;

//-----------------------------------------------------------------------------------------------
// Abstract class of loyalty program redemption panel
public abstract class LoyaltyRedemptionPanel extends JPanel
{
  // ========== Nested Definitions ==========

  //===========================
  public static class LoyaltyRedemptionPanelFactory
  //===========================
  {
    /**
     * The first matching check wins. Program 787 with Ap21 retail rewards on gets a rewards or
     * gift panel even if the Omneo setup also covers 787. The Capillary flag is checked after both
     * Omneo checks, whatever the program id. giftMode matters only in the 787 branch. The manual
     * panel is the fallback.
     */
    public static LoyaltyRedemptionPanel create(DlgManualLoyaltyDiscount parent, long loyaltyProgramId, boolean giftMode)
    {
      if (RewardsUtils.usingAp21RetailRewards() && loyaltyProgramId == 787)
      {
        if (giftMode)
          return new GiftRedemptionPanel(parent);

        return new RewardsRedemptionPanel(parent);
      }

      // A new setup object is created on each call.
      OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
      if (setup.isUsingLoyaltyRedemptionScreen(loyaltyProgramId))
        return new OmneoLoyaltyRedemptionPanel(parent);

      if (setup.isUsingLoyaltyApi(loyaltyProgramId))
        return new ApiLoyaltyRedemptionPanel(parent);

      if (SP.sParams.bUsingCapillaryRewards)
        return new CapillaryLoyaltyRedemptionPanel(parent);

      return new ManualLoyaltyRedemptionPanel(parent);
    }
  }

  // ========== Member List ==========

  private AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo;
  /**
   * This stays null until setPerson is called.
   */
  private Element person;
  private double amount = 0;
  private double transactionTotal = 0;
  private double accrueSpendTotal = 0;
  private DlgManualLoyaltyDiscount parentDlg;

  // =============================================================================================
  public LoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg)
  {
    // Only the dialog is stored; the totals and amount stay at zero until their setters run.
    this.parentDlg = parentDlg;
  }

  // =============================================================================================
  public double getAmount()
  {
    return this.amount;
  }

  // =============================================================================================
  public void setAmount(double amount)
  {
    this.amount = amount;
  }

  // =============================================================================================
  public double getTransactionTotal()
  {
    return this.transactionTotal;
  }

  // =============================================================================================
  public void setTransactionTotal(double transactionTotal)
  {
    this.transactionTotal = transactionTotal;
  }

  // =============================================================================================
  public double getAccrueSpendTotal()
  {
    return this.accrueSpendTotal;
  }

  // =============================================================================================
  public void setAccrueSpendTotal(double accrueSpendTotal)
  {
    this.accrueSpendTotal = accrueSpendTotal;
  }

  // =============================================================================================
  public Element getPerson()
  {
    return this.person;
  }

  // =============================================================================================
  public void setPerson(Element person)
  {
    this.person = person;
  }

  // =============================================================================================
  public void setLoyaltyDetails(AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo)
  {
    // This writes the same field as setLoyaltyInfo, so either setter can be used.
    this.loyaltyInfo = loyaltyInfo;
  }

  // =============================================================================================
  public AttachedLoyaltyManager.LoyaltyInfo getLoyaltyInfo()
  {
    return this.loyaltyInfo;
  }

  // =============================================================================================
  public void setLoyaltyInfo(AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo)
  {
    this.loyaltyInfo = loyaltyInfo;
  }

  // =============================================================================================
  public DlgManualLoyaltyDiscount getParentDlg()
  {
    return this.parentDlg;
  }

  // =============================================================================================
  public void load()
  {
  }

  // =============================================================================================
  public boolean validateInputs()
  {
    // By default every input is accepted; subclasses override this to block bad input.
    return true;
  }

  // =============================================================================================
  public void destroyPanel()
  {
  }

  // =============================================================================================
  public GiftSku getSelectedGift() {
    // The base panel returns null, meaning no gift is selected.
    return null;
  }
}
