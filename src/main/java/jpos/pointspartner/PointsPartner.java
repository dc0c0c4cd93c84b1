/*
 * Holds one loyalty partner's settings and checks a membership number against them. A number is
 * tested first against the card prefixes, when asked, and then against the barcode format unless
 * the type is NONE. When an error builder is supplied, it receives a localized message naming the
 * partner that describes the first failed check.
 */
package jpos.pointspartner;

import jpos.Barcode;
import jpos.Barcode.BarcodeType;
import jpos.SP;

public class PointsPartner {

	public long getPartnerIdx() {
		return partnerIdx;
	}

	public String getPartnerName() {
		// A null name is returned as an empty string, so callers can put it into messages
		// directly.
		return partnerName != null ? partnerName : "";
	}

	public String[] getCardPrefixes() {
		return cardPrefixes;
	}

	public Barcode.BarcodeType getBarcodeType() {
		return barcodeType;
	}

	public boolean isAlwaysPrompt() {
		return alwaysPrompt;
	}

	public boolean isOverrideDocketText() {
		return overrideDocketText;
	}

	/**
	 * Returns the docket text given to the constructor.
	 */
	public String getOverrideText() {
		return docketText;
	}

	public String GetDisplayText() {
		return displayText;
	}

	public boolean isOverrideDisplayText() {
		return overrideDisplayText;
	}

	private long partnerIdx;

	private String partnerName;
	private String[] cardPrefixes;
	private BarcodeType barcodeType;
	private boolean alwaysPrompt;
	private boolean overrideDocketText;
	private String docketText;
	private String displayText;
	private boolean overrideDisplayText;

	public PointsPartner(long partnerIdx, String partnerName, String[] cardPrefixes, BarcodeType barcodeType, boolean alwaysPrompt, boolean overrideDocketText, String docketText, String displayText, boolean overrideDisplayText) {
		this.partnerIdx = partnerIdx;
		this.partnerName = partnerName;
		this.cardPrefixes = cardPrefixes;
		this.barcodeType = barcodeType;
		this.alwaysPrompt = alwaysPrompt;
		this.overrideDocketText = overrideDocketText;
		this.docketText = docketText;
		this.displayText = displayText;
		this.overrideDisplayText = overrideDisplayText;
	}

	public boolean validateMembership(String membershipNum) {
		return validateMembership(membershipNum, true, null);
	}

	public boolean validateMembership(String membershipNum, boolean checkPrefix) {
		return validateMembership(membershipNum, checkPrefix, null);
	}

	/**
	 * Example: with prefixes {"12","34"}, the number "345" passes the prefix check; if the barcode
	 * type is NONE, it is accepted without a format check. Passing checkPrefix false skips
	 * straight to the barcode check.
	 */
	public boolean validateMembership(String membershipNum, boolean checkPrefix, StringBuilder error) {
		if (checkPrefix && !validatePrefix(membershipNum)) {
			if (error != null) {
				error.append(SP.getRS("points_partner_error_prefix", partnerName));
			}
			return false;
		}
		if (barcodeType != BarcodeType.NONE && !Barcode.isValid(membershipNum, barcodeType)) {
			if (error != null) {
				error.append(SP.getRS("points_partner_error_barcode", partnerName));
			}
			return false;
		}
		return true;
	}

	/**
	 * Empty prefixes are skipped, so a partner whose prefix string split to {""} matches no
	 * number.
	 */
	public boolean validatePrefix(String membershipNum) {
		for (String prefix : cardPrefixes) {
			if (prefix.length() > 0 && membershipNum.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

}
