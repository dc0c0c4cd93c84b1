/*
 * LoyaltyCard holds a loyalty card in memory: id, number, program details, expiry formatter,
 * balances and isNew/isEdited flags. Nothing here loads or saves. Setters do not touch the flags;
 * callers set them through flagAsNew and flagAsEdited.
 */
package jpos;

//-----------------------------------------------------------------------------------------------
public class LoyaltyCard
{
  // ========== Member List ==========
  private long cardId = 0;
  private String cardNumber = "";
  private LoyaltyDetails loyaltyProgram;
  /**
   * Each card gets its own formatter. There is no setter, so the expiry is changed through the
   * object getExpiryDate returns.
   */
  private PosDateFormatter expiryDate = new PosDateFormatter(null, 3, 3, 0);
  private double balance = 0;
  private double creditStatusBalance = 0;
  private boolean isNew = false;
  private boolean isEdited = false;

  public long getCardId()
  {
    return this.cardId;
  }

  public void setCardId(long cardId)
  {
    this.cardId = cardId;
  }

  public String getCardNumber()
  {
    return this.cardNumber;
  }

  public void setCardNumber(String cardNumber)
  {
    this.cardNumber = cardNumber;
  }

  public PosDateFormatter getExpiryDate()
  {
    return this.expiryDate;
  }

  public double getBalance()
  {
    return this.balance;
  }

  public void setBalance(double balance)
  {
    this.balance = balance;
  }

  public LoyaltyDetails getLoyaltyProgram()
  {
    return this.loyaltyProgram;
  }

  public void setLoyaltyProgram(LoyaltyDetails loyaltyProgram)
  {
    this.loyaltyProgram = loyaltyProgram;
  }

  /**
   * This wraps the Reference in a new LoyaltyDetails, replacing any program set before.
   */
  public void setLoyaltyProgram(Reference loyaltyReference)
  {
    this.loyaltyProgram = new LoyaltyDetails(loyaltyReference);
  }

  public boolean isNew()
  {
    return this.isNew;
  }

  public void flagAsNew(boolean isNew)
  {
    this.isNew = isNew;
  }

  public boolean isEdited()
  {
    return this.isEdited;
  }

  public void flagAsEdited(boolean isEdited)
  {
    this.isEdited = isEdited;
  }

  public double getCreditStatusBalance()
  {
    return creditStatusBalance;
  }

  public void setCreditStatusBalance(double creditStatusBalance)
  {
    this.creditStatusBalance = creditStatusBalance;
  }
}
