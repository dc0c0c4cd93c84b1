/*
 * Holds one coupon as returned by the coupon server and renders it for display; every field is set
 * only through a constructor.
 */
package jpos.coupons;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Coupon {

  private long id;
  private String code;
  private String name;
  private long campaignId;
  private long promoIdx;
  private LocalDate validTo;

  public Coupon(long id, String code, String name, long campaignId, long promoIdx) {
    this.id = id;
    this.code = code;
    this.name = name;
    this.campaignId = campaignId;
    this.promoIdx = promoIdx;
  }

  /**
   * validTo is set only here; the five-argument form leaves it null, which means no expiry line.
   */
  public Coupon(long id, String code, String name, long campaignId, long promoIdx, LocalDate validTo) {
    this(id, code, name, campaignId, promoIdx);
    this.validTo = validTo;
  }

  public long getId() {
    return id;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public long getCampaignId() {
    return campaignId;
  }

  public long getPromoIdx() {
    return promoIdx;
  }

  public LocalDate getValidTo() {
    return validTo;
  }

  /**
   * Gives an empty string when there is no expiry, otherwise the date as day/month/four-digit year
   * after a dash.
   */
  public String getValidToString() {
    if (validTo == null)
      return "";

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    return "- Expires " + formatter.format(validTo);
  }

  public String getCouponDetails() {
    return String.format("<html><b style=\"font-size:1.25em; \">%s</b><br> <p>%s %s</p></html>", name, code, getValidToString());
  }

}
