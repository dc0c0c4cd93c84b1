/*
 * Drives one coupon redemption per sale against the online coupon service and mirrors each request
 * in the local COUPON_REQUEST table so unfinished ones can be settled later. A redeem records a
 * pending row and asks the server to hold the coupon; finalise writes the coupon onto the
 * transaction, marks the row for commit and confirms it, while cancel or reset releases it.
 * handleResponse and every request method share requestId and requestIdPending. If a cancel or
 * confirm leaves the request pending, cleanupNextReset makes the next public reset replay this
 * till's pending rows through cleanup.
 */
package jpos.coupons;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Consumer;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;

import org.jdom.Element;

public class CouponManager {

  /**
   * Coupon the server accepted for the current request; null when none is held.
   */
  private Coupon currentCoupon;
  private Vector<Coupon> coupons = new Vector<Coupon>();
  /**
   * Random UUID sent with every redeem, cancel and confirm call, and the key of the matching
   * COUPON_REQUEST row.
   */
  private String requestId;
  /**
   * True from recordRequest until the server confirms, cancels or definitively rejects the
   * request.
   */
  private boolean requestIdPending;
  private String lastError;
  /**
   * Set when a request could not be resolved; the next reset that allows cleanup then retries all
   * pending rows.
   */
  private boolean cleanupNextReset;
  private String thirdPartyCouponCode;

  public CouponManager() {
    // Nothing is pending yet, so this only issues the first requestId and attempts no cleanup.
    reset(1l, false);
  }

  public Coupon getCoupon() {
    return currentCoupon;
  }

  public Vector<Coupon> getCoupons() {
    return coupons;
  }

  public String getLastError() {
    return lastError;
  }

  public void setThirdPartyCouponCode(String thirdPartyCouponCode) {
    this.thirdPartyCouponCode = thirdPartyCouponCode;
  }

  public String getThirdPartyCouponCode() {
    return thirdPartyCouponCode;
  }

  public boolean tryRedeemCoupon(String couponCode, String perIdx, long memIdx) {
    // Cleared first so a failed redeem never leaves a coupon from an earlier attempt.
    currentCoupon = null;
    boolean success = requestRedeem(couponCode, perIdx, memIdx);
    // A coupon the server accepted is released again when its promotion is missing locally, so the
    // server does not keep holding it.
    if (success && currentCoupon != null && !checkPromoExists(currentCoupon.getPromoIdx())) {
      cancel(memIdx);
      lastError = SP.getRS("Coupons_PromoNotExists", "\n");
      return false;
    }
    return success;
  }

  public void reset(long memIdx) {
    reset(memIdx, true);
  }

  /**
   * Cancel must run before the new requestId is made, since it acts on the old one; errors are
   * logged so the manager always ends with a fresh id and nothing pending.
   */
  public void reset(long memIdx, boolean canCleanup) {
    try {
      cancel(memIdx);
      if (canCleanup && cleanupNextReset) {
        cleanup();
      }
    } catch (Exception e) {
      PosUtils.logError(e);
    }
    currentCoupon = null;
    requestId = UUID.randomUUID().toString();
    requestIdPending = false;
  }

  public void cancel(long memIdx) {
    if (requestIdPending) {
      requestCancel(memIdx);
      // Still pending means the cancel was offline, got no reply or got an unexpected error; its
      // row stays pending for cleanup.
      if (requestIdPending) {
        cleanupNextReset = true;
      }
    }
    currentCoupon = null;
  }

  public boolean finalise(long vhIdx, long memIdx) {
    // With no coupon held there is nothing to confirm, and the result is true.
    boolean success = currentCoupon == null || requestConfirm(vhIdx, memIdx, true);
    // A still-pending request is left to its row: a failed confirmation stays marked NEEDS_COMMIT,
    // and a failed redeem with no coupon stays pending and is cancelled by cleanup.
    if (requestIdPending){
      cleanupNextReset = true;
    }
    requestIdPending = false;
    // requestIdPending is already false here, so this reset sends no cancel and only prepares a
    // new requestId.
    reset(memIdx, false);
    return success;
  }

  public void updateThirdPartyCoupon(long vhIdx, String source){
    // After a successful write the code is cleared so it is not written twice; on a SQL error it
    // is kept.
    if (!thirdPartyCouponCode.isEmpty()) {
      try {
        SqlQuery.executeUpdate(SP.sParams.conn,
                "UPDATE RET_TRANH SET THIRD_PARTY_COUPON_CODE = ?, THIRD_PARTY_COUPON_SOURCE = ? WHERE VHIDX = ?",
                thirdPartyCouponCode, source, vhIdx);
        setThirdPartyCouponCode("");
      } catch (SQLException e) {
        PosUtils.logError(e);
      }
    }
  }

  private boolean requestRedeem(String couponCode, String perIdx, long memIdx) {
    if (!checkState()) {
      return false;
    }
    // The pending row is written before the server call, so a redeem whose reply is lost can still
    // be cancelled by cleanup.
    recordRequest(memIdx);

    // Parameters are comma-joined as store, person, requestId, code, member.
    Element response = SP.sParams.OnlineQueryProvider
        .getOnlineQuery("coupon_redemption_request", String.format("%s,%s,%s,%s,%s",
            SP.sParams.getStoreIdx(), perIdx, requestId, couponCode, getMemIdxParameter(memIdx)))
        .getXML();

    // The redeem reply carries no expiry, so the coupon is built without validTo.
    return handleResponse(response, resp -> currentCoupon = new Coupon(
        XMLUtils.getLongValue(response, "coupon_id"),
        XMLUtils.getValue(response, "coupon_code"),
        XMLUtils.getValue(response, "coupon_name"),
        XMLUtils.getLongValue(response, "coupon_campaignid"),
        XMLUtils.getLongValue(response, "coupon_promoidx")
    ));
  }

  public boolean requestGetCoupons(long perIdx) {
    if (!checkState()) {
      return false;
    }

    // Listing records no request, but a failed reply is still written against the current
    // requestId row through handleResponse.
    Element response = SP.sParams.OnlineQueryProvider
            .getOnlineQuery("get_coupons", String.format("%s,%s",
                    SP.sParams.getStoreIdx(), String.valueOf(perIdx)))
            .getXML();

    // On success coupons is replaced outright and becomes null when the reply has no coupons
    // element.
    return handleResponse(response, resp -> coupons = loadCouponsFromXml(resp));
  }


  /**
   * Returns null for a null element or one without a coupons child, otherwise a vector, possibly
   * empty, in document order.
   */
  private Vector<Coupon> loadCouponsFromXml(Element couponsXml) {
    if (couponsXml != null) {
      Vector<Coupon> data = new Vector<Coupon>();

      Element coupons = couponsXml.getChild("coupons");

      if (coupons != null) {
        List<?> couponList = coupons.getChildren("coupon");

        for (Object obj : couponList) {
        Element coupon = (Element) obj;

        data.add(new Coupon(
                  XMLUtils.getLongValue(coupon, "coupon_id"),
                  XMLUtils.getValue(coupon, "coupon_code"),
                  XMLUtils.getValue(coupon, "coupon_name"),
                  XMLUtils.getLongValue(coupon, "coupon_campaignid"),
                  XMLUtils.getLongValue(coupon, "coupon_promoidx"),
                  XMLUtils.getDate(coupon, "valid_to")
          ));
        }
        return data;
      }
    }
    return null;
  }

  private boolean requestCancel(long memIdx) {
    // Offline leaves requestIdPending true, which cancel reads as a failure to resolve.
    if (!checkState()) {
      return false;
    }

    Element response = SP.sParams.OnlineQueryProvider
        .getOnlineQuery("coupon_redemption_cancel",
                String.format("%s,%s", requestId, getMemIdxParameter(memIdx)))
        .getXML();

    return handleResponse(response, resp -> flagRequestAsResolved(false));
  }

  private boolean requestConfirm(long vhidx, long memIdx, boolean updateTransaction) {
    if (updateTransaction) {
      updateTransaction(vhidx);
    }
    // Marking NEEDS_COMMIT with the transaction before checking the connection lets cleanup
    // confirm it later if the server cannot be reached now.
    flagRequestForCommit(vhidx);
    if (!checkState()) {
      // Couldn't talk to the server - if we come back online later, we can query the redemption status
      return false;
    }

    Element response = SP.sParams.OnlineQueryProvider
        .getOnlineQuery("coupon_redemption_confirm",
            String.format("%s,%s", requestId, getMemIdxParameter(memIdx)))
        .getXML();

    return handleResponse(response, resp -> flagRequestAsResolved(true));
  }

  private boolean handleResponse(Element response, Consumer<Element> successAction) {
    if (response != null) {
      String result = XMLUtils.getValue(response, "result");
      if (result.equals("true")) {
        if (successAction != null) {
          successAction.accept(response);
        }
        return true;
      } else {
        boolean expectedError = false;
        String error = XMLUtils.getValue(response, "error_code");
        // A coded error is a definitive rejection: it gets a translated message and resolves the
        // request; otherwise the server's message or a generic one is used and the request stays
        // pending.
        if (!StringUtils.isNullOrEmpty(error)) {
          error = RedemptionFailureReason.getErrorMessage(error);
          expectedError = true;
        } else {
          error = StringUtils.nullOrEmptyToValue(XMLUtils.getValue(response, "error_message"), SP.getRS("Coupons_UnknownError"));
        }
        lastError = error;
        updateErrorOnRequest(error, expectedError);
      }
    } else {
      // No reply at all counts as unexpected, keeping the request pending for a retry.
      lastError = SP.getRS("Coupons_NoResponse");
      updateErrorOnRequest(lastError, false);
    }
    return false;
  }

  private boolean checkState() {
    if (!SP.sParams.checkIConn()) {
      lastError = SP.getRS("Offline");
      return false;
    }
    return true;
  }

  private static String getMemIdxParameter(long memIdx) {
    // Non-positive member indexes are sent as 1, e.g. 0 becomes "1" while 57 stays "57".
    return String.valueOf(memIdx > 0 ? memIdx : 1);
  }

  private static boolean checkPromoExists(long promoIdx) {
    // Non-positive indexes and query errors both count as missing, which makes tryRedeemCoupon
    // release the coupon.
    if (promoIdx <= 0) {
      return false;
    }
    try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM PROMO WHERE PROIDX = ?", promoIdx)) {
      return qry.next();
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
    return false;
  }

  private void recordRequest(long memIdx) {
    // Pending is set even if the row write fails, so cancel still contacts the server.
    requestIdPending = true;
    try {
      // The commit, cancel and error columns are reset so a row for this requestId starts fresh;
      // memIdx is stored unmapped.
      SqlQuery.executeUpdate(SP.sParams.conn,
          "UPDATE OR INSERT INTO COUPON_REQUEST (REQUEST_ID, LAST_REQUEST_DATE, TILL_NAME, MEMIDX, PENDING, NEEDS_COMMIT, VHIDX, CANCEL_DATE, COMMIT_DATE, LAST_ERROR, LAST_ERROR_DATE) "
              + "VALUES (?, CURRENT_TIMESTAMP, ?, ?, 1, 0, NULL, NULL, NULL, NULL, NULL)",
          requestId, SP.sParams.tillnum, memIdx);
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
  }

  private void flagRequestForCommit(long vhIdx) {
    try {
      SqlQuery.executeUpdate(SP.sParams.conn,
          "UPDATE COUPON_REQUEST SET LAST_REQUEST_DATE = CURRENT_TIMESTAMP, NEEDS_COMMIT = 1, VHIDX = ? WHERE REQUEST_ID = ?",
          vhIdx, requestId);
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
  }

  private void updateTransaction(long vhIdx) {
    if (currentCoupon != null) {
      try {
        SqlQuery.executeUpdate(SP.sParams.conn,
                "UPDATE RET_TRANH SET COUPON_CAMPAIGN_IDX = ?, COUPON_IDX = ? WHERE VHIDX = ?",
                currentCoupon.getCampaignId(), currentCoupon.getId(), vhIdx);
      } catch (SQLException e) {
        PosUtils.logError(e);
      }
    }
  }

  private void flagRequestAsResolved(boolean committed) {
    requestIdPending = false;
    try {
      // Clears both flags and stamps either the commit or the cancel date.
      SqlQuery.executeUpdate(SP.sParams.conn,
          "UPDATE COUPON_REQUEST SET PENDING = 0, NEEDS_COMMIT = 0, "
              + (committed ? "COMMIT_DATE = CURRENT_TIMESTAMP " : "CANCEL_DATE = CURRENT_TIMESTAMP ")
              + "WHERE REQUEST_ID = ?",
          requestId);
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
  }

  private void updateErrorOnRequest(String error, boolean expectedError) {
    // Only expected errors end the request; unexpected ones keep it pending and just record the
    // error text, cut to 4000 characters.
    if (expectedError) {
      requestIdPending = false;
    }
    try {
      SqlQuery.executeUpdate(SP.sParams.conn,
          "UPDATE COUPON_REQUEST SET " + (expectedError ? "PENDING = 0, NEEDS_COMMIT = 0, " : "")
              + "LAST_ERROR = ?, " + "LAST_ERROR_DATE = CURRENT_TIMESTAMP " + "WHERE REQUEST_ID = ?",
          StringUtils.truncate(error, 4000), requestId);
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
  }

  private void cleanup() {
    if (!SP.sParams.checkIConn()) {
      return;
    }
    boolean failureOccurred = false;
    // The loop reuses the request fields to drive requestConfirm and requestCancel per row, so
    // they are saved here and restored afterwards.
    Coupon prevCurrentCoupon = currentCoupon;
    String prevRequestId = requestId;
    boolean prevRequestIdPending = requestIdPending;
    String prevLastError = lastError;
    // Selects this till's pending rows, oldest first, flagging whether the last request falls
    // within the past day.
    try (
        SqlQuery qry = new SqlQuery(SP.sParams.conn,
            "SELECT REQUEST_ID, NEEDS_COMMIT, VHIDX, CASE WHEN LAST_REQUEST_DATE > CURRENT_TIMESTAMP - 1 THEN 1 ELSE 0 END AS STILL_RELEVANT "
                + "FROM COUPON_REQUEST WHERE PENDING = 1 AND TILL_NAME = ? ORDER BY LAST_REQUEST_DATE",
            SP.sParams.tillnum)) {
      while (qry.next()) {
        currentCoupon = null;
        requestId = qry.getString("REQUEST_ID");
        requestIdPending = true;
        lastError = null;
        // NEEDS_COMMIT is checked first, so a sale awaiting confirmation is confirmed however old;
        // other rows older than a day are closed locally without a server call, and recent ones
        // are cancelled.
        if (qry.getBoolean("NEEDS_COMMIT")) {
          requestConfirm(qry.getLong("VHIDX"), 1, false);
        } else if (!qry.getBoolean("STILL_RELEVANT")) {
          updateErrorOnRequest("Pending for more than 24 hours. No longer relevant.", true);
        } else {
          requestCancel(1);
        }
        // Any row left pending makes the next reset try again.
        if (requestIdPending) {
          failureOccurred = true;
        }
      }
    } catch (SQLException e) {
      PosUtils.logError(e);
    }
    currentCoupon = prevCurrentCoupon;
    requestId = prevRequestId;
    requestIdPending = prevRequestIdPending;
    lastError = prevLastError;
    cleanupNextReset = failureOccurred;
  }

  /**
   * Runs cleanup on a fresh manager; its retry flag is discarded with it, and any exception is
   * logged.
   */
  public static void cleanupPendingRequests() {
    try {
      CouponManager manager = new CouponManager();
      manager.cleanup();
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }
}
