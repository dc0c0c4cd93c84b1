/*
 * Holds one tier's id, its name, whether accrual counts only full-price sales, and the minimum
 * spend needed before redeeming. It has no setters, and toString() returns the name so a tier can
 * be shown directly in labels.
 */
package jpos.rewards;

/**
 * The tier in a rewards program
 */
public class RewardsTier
{
  private long id;
  private String name;
  private boolean accrualOnFullPriceOnly = false;
  private double minimumSpendToRedeem = 0.0;

  public RewardsTier(long id, String name, boolean accrualOnFullPriceOnly, double minSpend)
  {
    this.id = id;
    this.name = name;
    this.accrualOnFullPriceOnly = accrualOnFullPriceOnly;
    this.minimumSpendToRedeem = minSpend;
  }

  public long getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public boolean isAccrualOnFullPriceOnly()
  {
    return accrualOnFullPriceOnly;
  }

  public double getMinimumSpendToRedeem() {
    return minimumSpendToRedeem;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
