/*
 * Loads the active partners once when built and serves as the membership strategy for the prompt
 * dialog. After a successful setMembership it keeps the chosen partner and number. It builds the
 * title, label and name list from the partner count and opens the dialog. setCurrentPartner can
 * also fix the current partner by id, reading it from the database when it is not in the loaded
 * list.
 */
package jpos.pointspartner;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jpos.Barcode.BarcodeType;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

public class PointsPartnerManager implements IMembershipStrategy {

	/**
	 * For example, the stored prefixes "601,602" split into {"601","602"}.
	 */
	public static final String PREFIX_SEPARATOR = ",";
	private List<PointsPartner> partners;
	/**
	 * True when any loaded partner has its always-prompt flag set. Once set, it stays true.
	 */
	boolean alwaysPrompt = false;
	private PointsPartner currentPartner;
	private String membershipNumber;

	public List<PointsPartner> getPartners() {
		return partners;
	}

	public PointsPartner getCurrentPartner() {
		return currentPartner;
	}

	public void setCurrentPartner(PointsPartner currentPartner) {
		this.currentPartner = currentPartner;
	}

	/**
	 * Searches the loaded partners first. If none matches, it queries that id without the active
	 * filter, so an inactive partner can still become current.
	 */
	public void setCurrentPartner(long currentPartnerRcidx) {
		for (PointsPartner existing: partners) {
			if (existing.getPartnerIdx() == currentPartnerRcidx) {
				this.currentPartner = existing;
				return;
			}
		}
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT R.RCIDX, R.NAME, P.CARD_PREFIXES, COALESCE(P.VALIDATION_FLAG,0),  "
				+ "COALESCE(P.ALWAYS_PROMPT_FLAG,0), NVL(P.OVERRIDE_DOCKET_FLAG,0), "
				+ "COALESCE(OVERRIDE_DOCKET_TEXT, ''), "
				+ "COALESCE(P.OVERRIDE_DISPLAY_MESSAGE_FLAG,0), COALESCE(P.OVERRIDE_DISPLAY_MESSAGE_TEXT, '') "
				+ "FROM REFCODE R "
				+ "JOIN POINTS_PARTNER P ON R.RCIDX = P.RCIDX WHERE R.RGIDX = 443 AND R.RCIDX = " + currentPartnerRcidx
				)) {
			// Columns are read by position in SELECT order. The COALESCE calls turn missing flags
			// into 0 and missing texts into empty strings.
			if (sql.next()) {
				long partnerIdx = sql.getLong(1);
				String partnerName = StringUtils.nullToEmpty(sql.getString(2));
				String[] cardPrefixes = StringUtils.nullToEmpty(sql.getString(3)).split(PREFIX_SEPARATOR);
				BarcodeType barcodeType = BarcodeType.getBarcodeType(sql.getInt(4));
				boolean prompt = sql.getBoolean(5);
				boolean overrideDocket = sql.getBoolean(6);
				String overrideText = StringUtils.nullToEmpty(sql.getString(7));
				boolean overrideDisplayText = sql.getBoolean(8);
				String displayText =  StringUtils.nullToEmpty(sql.getString(9));
				currentPartner = new PointsPartner(partnerIdx, partnerName, cardPrefixes, barcodeType, prompt, overrideDocket, overrideText, displayText, overrideDisplayText);
				return;
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		// Reached when no row matches or the query fails. The current partner then becomes a
		// placeholder with the given id, an empty name and null prefixes and barcode type.
		currentPartner = new PointsPartner(currentPartnerRcidx, "", null, null, false, false, "", "", false);
	}
	
	public String getMembershipNumber() {
		return membershipNumber != null ? membershipNumber : "";
	}

	public void setMembershipNumber(String membershipNumber) {
		this.membershipNumber = membershipNumber;
	}

	public boolean isAlwaysPrompt() {
		return alwaysPrompt;
	}

	/**
	 * A query error is logged, leaving the list empty or holding only the rows read before the
	 * failure.
	 */
	public PointsPartnerManager() {
		partners = new ArrayList<>();
		currentPartner = null;
		membershipNumber = "";
		// Partners are sorted by name and then by id. This is the order used for the prompt list
		// and for the prefix search in getPartnerFromBarcode.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT R.RCIDX, R.NAME, P.CARD_PREFIXES, COALESCE(P.VALIDATION_FLAG,0), "
				+ " COALESCE(P.ALWAYS_PROMPT_FLAG,0), COALESCE(P.OVERRIDE_DOCKET_FLAG,0), COALESCE(OVERRIDE_DOCKET_TEXT, ''), "
				+ "COALESCE(P.OVERRIDE_DISPLAY_MESSAGE_FLAG,0), COALESCE(P.OVERRIDE_DISPLAY_MESSAGE_TEXT, '') "
				+ "FROM REFCODE R "
				+ "JOIN POINTS_PARTNER P ON R.RCIDX = P.RCIDX WHERE R.RGIDX = 443 AND R.\"ACTIVE\" = 1 ORDER BY R.NAME, R.RCIDX")) {
			while (sql.next()) {
				long partnerIdx = sql.getLong(1);
				String partnerName = StringUtils.nullToEmpty(sql.getString(2));
				String[] cardPrefixes = StringUtils.nullToEmpty(sql.getString(3)).split(PREFIX_SEPARATOR);
				BarcodeType barcodeType = BarcodeType.getBarcodeType(sql.getInt(4));
				boolean prompt = sql.getBoolean(5);
				boolean overrideDocket = sql.getBoolean(6);
				String overrideText = StringUtils.nullToEmpty(sql.getString(7));
				boolean overrideDisplayText = sql.getBoolean(8);
				String displayText =  StringUtils.nullToEmpty(sql.getString(9));
				if (prompt) {
					alwaysPrompt = true;
				}
				partners.add(new PointsPartner(partnerIdx, partnerName, cardPrefixes, barcodeType, prompt, overrideDocket, overrideText, displayText, overrideDisplayText));
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public void promptForMembershipNumber(PosFrame parent) {
		// With exactly one partner no list is passed, so the dialog leaves out the names area. The
		// dialog is disposed after setVisible returns.
		DlgMembershipNumber dialog = new DlgMembershipNumber(parent, getPromptTitle(), getPromptLabel(), this, partners.size() == 1 ? null : getPromptList());
		dialog.setVisible(true);
		dialog.dispose();
	}

	private String getPromptTitle() {
		if (partners.size() == 1) {
			return MessageFormat.format(SP.getRS("points_partner_title_single"), partners.get(0).getPartnerName());
		}
		return SP.getRS("points_partner_title_multi");
	}

	private String getPromptLabel() {
		if (partners.size() == 1) {
			// The partner's own display text is used only when its flag is set and the text is not
			// empty; otherwise the standard prompt naming the partner is used.
			if (partners.get(0).isOverrideDisplayText() && !StringUtils.isNullOrEmpty(partners.get(0).GetDisplayText())) {
				return partners.get(0).GetDisplayText();
			} else {
				return SP.getRS("points_partner_prompt_single", partners.get(0).getPartnerName());
			}
		}
		return SP.getRS("points_partner_prompt_multi");
	}

	/**
	 * For example, partners A, B and C give "(A" + separator + "B" + separator + "C)". An empty
	 * list gives "()".
	 */
	private String getPromptList() {
		StringBuilder listBuilder = new StringBuilder();
		listBuilder.append('(');
		boolean first = true;
		for (PointsPartner partner : partners) {
			if (first) {
				first = false;
			} else {
				listBuilder.append(SP.getRS("points_partner_prompt_multi_separator"));
			}
			listBuilder.append(partner.getPartnerName());
		}
		listBuilder.append(')');
		return listBuilder.toString();
	}

	@Override
	public boolean setMembership(PointsPartner partner, String membershipNumber, StringBuilder message) {
		boolean needValidatePrefix;
		if (partner == null && partners.size() == 1) {
			partner = partners.get(0);
		}
		if (partner != null) {
			needValidatePrefix = true;
		} else {
			partner = getPartnerFromBarcode(membershipNumber);
			needValidatePrefix = false;
			if (partner == null) {
				message.append(SP.getRS("points_partner_error_no_partner"));
				return false;
			}
		}
		if (!partner.validateMembership(membershipNumber, needValidatePrefix, message)) {
			return false;
		}
		this.currentPartner = partner;
		this.membershipNumber = membershipNumber;
		message.append(SP.getRS("points_partner_confirmed", partner.getPartnerName()));
		return true;
	}

	@Override
	public PointsPartner getPartnerFromBarcode(String barcode) {
		// The first match in list order wins. For example, if one partner has prefix "60" and a
		// later one has "601", the number "6012" goes to the earlier partner.
		for (PointsPartner partner: partners) {
			if (partner.validatePrefix(barcode)) {
				return partner;
			}
		}
		return null;
	}

}
