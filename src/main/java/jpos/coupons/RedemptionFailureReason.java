/*
 * Maps the error codes returned by the coupon server to translation keys for user messages.
 */
package jpos.coupons;

import jpos.SP;

public enum RedemptionFailureReason {
	InvalidCouponCode    ("Coupons_RedemptionFailureReason_InvalidCouponCode"),
	NotActive            ("Coupons_RedemptionFailureReason_NotActive"),
	NotEnabled           ("Coupons_RedemptionFailureReason_NotEnabled"),
	NotYetValid          ("Coupons_RedemptionFailureReason_NotYetValid"),
	Expired              ("Coupons_RedemptionFailureReason_Expired"),
	AlreadyRedeemed      ("Coupons_RedemptionFailureReason_AlreadyRedeemed"),
	RedemptionPending    ("Coupons_RedemptionFailureReason_RedemptionPending"),
	MaximumRedemptionsExceeded("Coupons_RedemptionFailureReason_MaximumRedemptionsExceeded"),
	NotValidForPerson    ("Coupons_RedemptionFailureReason_NotValidForPerson"),
	NotValidForStore     ("Coupons_RedemptionFailureReason_NotValidForStore"),
  RequestAlreadyFinalised("Coupons_RedemptionFailureReason_RequestAlreadyFinalised"),
  InvalidRequestId     ("Coupons_RedemptionFailureReason_InvalidRequestId");

	private static final String defaultTranslationKey = "Coupons_RedemptionFailureReason_Default";

	private String translationKey;

	private RedemptionFailureReason(String translationKey) {
		this.translationKey = translationKey;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	/**
	 * Matches a code to a constant name ignoring case, e.g. "expired" gives Expired; unknown or
	 * null codes give null.
	 */
	public static RedemptionFailureReason getReason(String reasonCode) {
		for (RedemptionFailureReason reason : values()) {
			if (reason.name().equalsIgnoreCase(reasonCode)) {
			  return reason;
      }
    }
		return null;
	}

	/**
	 * CouponManager calls this for any reply with a non-empty error_code.
	 */
	public static String getErrorMessage(String reasonCode) {
		RedemptionFailureReason reason = getReason(reasonCode);
		if (reason != null) {
			return SP.getRS(reason.getTranslationKey());
		}
		// Unknown codes fall back to the default message, with the raw code passed to it as an
		// argument.
		return SP.getRS(defaultTranslationKey, reasonCode);
	}
}
