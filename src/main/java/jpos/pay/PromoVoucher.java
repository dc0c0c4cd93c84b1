/*
 * Plain mutable holder for a promotion voucher line: a description, a promo reason idx and a line
 * type, with getters and setters and no checks.
 */
package jpos.pay;

public class PromoVoucher
{
  private String promoDescription;
  private long promoReasonIdx;
  /**
   * Defaults to 6 and is not set by the constructor; only setLineType changes it.
   */
  private int lineType = 6;

  public PromoVoucher(String promoDescription, long promoReasonIdx)
  {
    this.promoDescription = promoDescription;
    this.promoReasonIdx = promoReasonIdx;
  }

  public String getPromoDescription()
  {
    return promoDescription;
  }

  public void setPromoDescription(String promoDescription)
  {
    this.promoDescription = promoDescription;
  }

  public long getPromoReasonIdx()
  {
    return promoReasonIdx;
  }

  public void setPromoReasonIdx(long promoReasonIdx)
  {
    this.promoReasonIdx = promoReasonIdx;
  }

  public int getLineType()
  {
    return lineType;
  }

  public void setLineType(int lineType)
  {
    this.lineType = lineType;
  }
}
