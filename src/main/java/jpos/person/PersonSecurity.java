/*
 * Gathers a user's permission arrays and a set of global point-of-sale settings into one object,
 * and exposes its getters to JavaScript in an embedded JxBrowser page through @JsAccessible. The
 * constructor loads the permission arrays from the User by numeric security code, and the field
 * initializers read the settings, so every value is fixed when the object is built and later
 * changes to settings are not seen. The level-based getters all go through one range-checked
 * lookup. hasRewardsAssignSec is the only method that asks the User again at call time.
 */
package jpos.person;

import com.teamdev.jxbrowser.js.JsAccessible;

import jpos.PosFrame;
import jpos.SP;
import jpos.Security;
import jpos.Settings;
import jpos.SystemSettings;
import jpos.User;
import jpos.rewards.RewardsProgram;
import jpos.rewards.RewardsUtils;

public class PersonSecurity {

	private boolean[] personMaintSec;
	private boolean[] loyaltySec;
	private boolean[] salesRepSec;
	private boolean[] historyAllStoresSec;
	private boolean[] fingerPrintSec;

	/**
	 * Fingerprints count as in use only when the login option is on and a provider object exists;
	 * canEditFingerPrints depends on this flag.
	 */
	private boolean fingerPrintsInUse = SP.sParams.bUsingFingerprintLogin && SP.sParams.FingerprintProvider != null;

	private boolean[] modifyTaxExempSec;
	private boolean[] rewardsHistorySec;
	private boolean[] rewardsAssignSec;

	private boolean usingExtendedTax;
	private boolean usingTaxLookup;

	private boolean enforcePhoneValidation = SystemSettings.getInstance()
			.getBoolean(SystemSettings.SystemSetting.ENFORCE_PHONE_NUM_VALIDATION);
	private boolean extendedLoyaltyProgram = SystemSettings.getInstance()
			.getBoolean(SystemSettings.SystemSetting.EXTENDED_LOYALTY_PROGRAM);
	private long emailMandatory = SystemSettings.getInstance()
			.getNumber(SystemSettings.SystemSetting.MANDATORY_PERSON_EMAIL);
	private long emailMandatoryWhenMarketingTicked = SystemSettings.getInstance()
			.getNumber(SystemSettings.SystemSetting.EMAIL_MANDATORY_WHEN_MARKETING_TICKED);
	private boolean showHistory = SystemSettings.getInstance()
			.getBoolean(SystemSettings.SystemSetting.DISPLAY_POS_PERSON_SPENDING);
	private boolean editLoyaltyAtStore = SystemSettings.getInstance()
			.getBoolean(SystemSettings.SystemSetting.EDIT_LOALTY_AT_STORE);
	private boolean usingRewards = RewardsUtils.usingAp21RetailRewards();
	/**
	 * The program count is taken once from getAllPrograms at construction, so programs added
	 * afterwards are not reflected.
	 */
	private int rewardsProgramCount = RewardsProgram.getAllPrograms().size();
	private boolean stateAndPostcodeMandatory = Settings.isPostcodeMandatory();
	private boolean hidePrivacyCheckbox = SP.sParams.bHidePrivateCheckBox;
	private long sendMarketingDefaultValue = SP.sParams.bDefaultPrivateOn;
	private boolean enforceFormattingDefault = SP.sParams.bEnforceFormatting;
	private boolean enforceRewardSecurityPrompt = SystemSettings.getInstance()
			.getBoolean(SystemSettings.SystemSetting.PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM);
	private PosFrame parent;

	private User member;

	/**
	 * Loads the loyalty and sales-rep arrays from the member's own security; the other constructor
	 * lets a caller pass arrays obtained elsewhere.
	 */
	public PersonSecurity(User member, PosFrame parent) {
		this(member, member.getSecurity(11106L), member.getSecurity(11104L), parent);
	}

	public PersonSecurity(User member, boolean[] loyaltySec, boolean[] salesRepSec, PosFrame parent) {
		this.personMaintSec = member.getSecurity(11160L);
		this.historyAllStoresSec = member.getSecurity(11151L);
		this.fingerPrintSec = member.getSecurity(11141L);

		this.modifyTaxExempSec = member.getSecurity(11166L);
		this.rewardsHistorySec = member.getSecurity(11179L);
		this.rewardsAssignSec = member.getSecurity(11181L);

		this.loyaltySec = loyaltySec;
		this.salesRepSec = salesRepSec;
		this.usingExtendedTax = SP.sParams.bUsingExtendedTax;
		this.usingTaxLookup = SP.sParams.bUsingTaxLookup;

		this.member = member;
		this.parent = parent;
	}

	/**
	 * Levels 0 to 3 index the array directly and any other level yields false, so an out-of-range
	 * level never throws, but the array must be non-null and hold at least level + 1 entries. For
	 * example, level 4 returns false without touching the array, while level 2 returns array[2].
	 */
	private static boolean getSecurityFromArray(boolean[] array, int level) {
		if (level < 0 || level > 3) {
			return false;
		}
		return array[level];
	}

	@JsAccessible
	public boolean getPersonMaintSec(int level) {
		return getSecurityFromArray(personMaintSec, level);
	}

	@JsAccessible
	public boolean getLoyaltySec(int level) {
		return getSecurityFromArray(loyaltySec, level);
	}

	@JsAccessible
	public boolean getSalesRepSec(int level) {
		return getSecurityFromArray(salesRepSec, level);
	}

	@JsAccessible
	public boolean canEditFingerPrints() {
		// The && short-circuits, so fingerPrintSec[2] is only read when fingerprints are in use.
		return (fingerPrintsInUse && fingerPrintSec[2]);
	}

	@JsAccessible
	public boolean areFingerPrintsInUse() {
		return fingerPrintsInUse;
	}

	@JsAccessible
	public boolean getHistoryAllStoresSec(int level) {
		return getSecurityFromArray(historyAllStoresSec, level);
	}

	@JsAccessible
	public boolean getEnforcePhoneNumValidation() {
		return enforcePhoneValidation;
	}

	@JsAccessible
	public boolean getModifyTaxExempSec(int level) {
		return getSecurityFromArray(modifyTaxExempSec, level);
	}

	@JsAccessible
	public boolean isExtendedTaxInUse() {
		return usingExtendedTax;
	}

	@JsAccessible
	public boolean isTaxLookupInUse() {
		return usingTaxLookup;
	}

	@JsAccessible
	public boolean isExtendedLoyaltyProgram() {
		return extendedLoyaltyProgram;
	}

	/**
	 * Returns the raw numeric setting rather than a boolean despite the name, so the page has to
	 * interpret the number itself.
	 */
	@JsAccessible
	public long isEmailMandatory() {
		return emailMandatory;
	}

	@JsAccessible
	public long isEmailMandatoryWhenMarketingTicked() {
		return emailMandatoryWhenMarketingTicked;
	}

	@JsAccessible
	public boolean getEnforceFormattingDefault() {
		return enforceFormattingDefault;
	}

	@JsAccessible
	public boolean canEditLoyaltyAtStore() {
		return editLoyaltyAtStore;
	}

	@JsAccessible
	public boolean isUsingRewards() {
		return usingRewards;
	}

	@JsAccessible
	public int getRewardProgramCount() {
		return rewardsProgramCount;
	}

	@JsAccessible
	public boolean getRewardsHistorySec(int level) {
		return getSecurityFromArray(rewardsHistorySec, level);
	}

	/**
	 * Unlike getRewardsAssignSec, which reads the array loaded in the constructor, this calls
	 * member.hasSecurity at call time with the frame and a fresh OverrideUser each time, so its
	 * result can differ from the cached array.
	 */
	@JsAccessible
	public boolean hasRewardsAssignSec(int level) {
		Security.OverrideUser overrideUser = new Security.OverrideUser();
		return member.hasSecurity(parent, 11181L, level, true, overrideUser);
	}

	@JsAccessible
	public boolean getRewardsAssignSec(int level) {
		return getSecurityFromArray(rewardsAssignSec, level);
	}

	@JsAccessible
	public boolean getHidePrivacyFlag() {
		return hidePrivacyCheckbox;
	}

	@JsAccessible
	public long getSendMarketingDefaultValue() {
		return sendMarketingDefaultValue;
	}

	@JsAccessible
	public boolean getStateAndPostcodeMandatory() {
		return stateAndPostcodeMandatory;
	}

	@JsAccessible
	public boolean canShowHistory() {
		return showHistory;
	}

	@JsAccessible
	public boolean getEnforceRewardSecurityPrompt() {
		return enforceRewardSecurityPrompt;
	}
}
