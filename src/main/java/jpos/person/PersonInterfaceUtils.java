/*
 * Backs the person maintenance screen of the POS. It checks an edited person against name, contact
 * and address rules, optionally verifies the address through kleberUtils and writes the edits into
 * a person XML element. That element is sent as a "saveperson" request online and then locally,
 * and a new person falls back to an encrypted offline-only save. Server replies arrive through the
 * shared SP.sParams.root element and are merged back into the same element, and a match with
 * existing people can swap the caller's context through a ContextContainer. Loading, deleting,
 * history search, rewards sign-up, fingerprint enrolment, CreateCapillaryPerson and loyalty-card
 * editing reuse the same element, dialogs and wait cursor.
 */
package jpos.person;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.teamdev.jxbrowser.js.JsArray;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.DlgHistoryFilter;
import jpos.DlgList;
import jpos.DlgMessage;
import jpos.HistoryOptions;
import jpos.HistoryOptionsBuilder;
import jpos.PaSales;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.UareU.UareUFingerprintProvider;
import jpos.XMLLocal;
import jpos.XMLUtils;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.AuthenticationToken;
import jpos.basscom.utils.Utils;
import jpos.browser.ListWrapper;
import jpos.capillary.CapillaryCustomer;
import jpos.capillary.CapillaryResult;
import jpos.capillary.CapillaryUtils;
import jpos.crypt.PersonCrypt;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.person.PersonContext.Loyalty;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsAdjustDlg;
import jpos.rewards.RewardsAdjustType;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsProgram;
import jpos.rewards.RewardsUtils;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class PersonInterfaceUtils
{
	/**
	 * Owning frame, taken from parent.frParent in the constructor; it supplies the current user
	 * and frame type and owns the dialogs that are not owned by parent.
	 */
	private PosFrame frParent;
	private PosDialog parent;
	/**
	 * Customer index of the account the screen was opened from. When it is set and the frame type
	 * is 10, buildXml ties the person to it, and createOrUpdatePerson and acceptPerson refuse
	 * people of another customer.
	 */
	private String accountCustIdx;
	/**
	 * Supplies country codes, editable reference groups and custom data templates; buildXml writes
	 * only the groups and templates listed here.
	 */
	private PersonAttributes attributes;
	
	/**
	 * Container for a new person context set while saving or loading a person.
	 */
	public static class ContextContainer
	{
		/**
		 * Written by save, saveCapillaryPerson and createOrUpdatePerson when a different person
		 * takes over, either a matched existing person or a fresh context for a new one. The
		 * caller must read it back after the call rather than keep its own reference.
		 */
		public PersonContext context;
	};
	
	/**
	 * Encapsulates variety of outcomes when saving a person to the POS.
	 */
	private static class SaveResult
	{
		/**
		 * Set only when the request completed and its reply was merged without any stop condition.
		 */
		public boolean success = false;
		/**
		 * Set when the reply reported a problem the user has been told about, such as a duplicate
		 * card number or member name; createOrUpdatePerson then skips the local and offline saves.
		 */
		public boolean saveError = false;
		/**
		 * Set together with saveError when an existing person (non-empty perIdx) matched other
		 * people, so createOrUpdatePerson does not also show its generic online-update failure
		 * message.
		 */
		public boolean matchingError = false;

		public SaveResult() {}
	}
	
	/**
	 * Read once per instance. When true, phone numbers are stripped to digits, '+' and '.' before
	 * they are stored, and a new or changed main phone must pass libphonenumber validation.
	 */
	private boolean enforcePhoneValidation = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_PHONE_NUM_VALIDATION);
	
    /**
     * Helper enumeration to represent possible mandatory values for PERSON.EMAIL
     */
    public enum EmailPhoneValidation
    {
    	/**
    	 * Order matters: validatePerson maps the numeric MANDATORY_PERSON_EMAIL setting to these
    	 * constants by ordinal, so 0 is NotMandatory and 4 is Either, and any other value stops
    	 * every save.
    	 */
    	NotMandatory,
		Email,
		Phone,
		Both,
		Either
    }

	/**
	 * Kept as a long because the setting is numeric; it is range-checked in validatePerson before
	 * the cast to an ordinal.
	 */
	private long emailOrPhoneMandatory = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.MANDATORY_PERSON_EMAIL);
	private long emailMandatoryWhenMarketingTicked = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.EMAIL_MANDATORY_WHEN_MARKETING_TICKED);
	/**
	 * Read once; createOrUpdatePerson only considers rewards sign-up when this is true.
	 */
	private boolean usingRewards = RewardsUtils.usingAp21RetailRewards();
	/**
	 * Loaded once per instance, and getSignUpProgram picks only from this list, so a program added
	 * later is offered only by a new instance.
	 */
	private Vector<RewardsProgram> rewardPrograms = RewardsProgram.getAllPrograms();
	/**
	 * Controls whether loadPerson applies spending and transaction history to the context.
	 */
	private boolean showHistory = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.DISPLAY_POS_PERSON_SPENDING);
	
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	
	private KleberUtils kleberUtils;
    private Connection localConn;
	private PersonSecurity security;
	
	/**
	 * Keeps references only. localConn is queried later by validateState, and security answers
	 * every permission check, so both must remain usable for the life of the instance.
	 */
	public PersonInterfaceUtils(PosDialog parent, PersonAttributes attributes,
			String accountCustIdx, KleberUtils kleberUtils, Connection localConn, PersonSecurity security)
	{
		this.parent = parent;
		this.frParent = parent.frParent;
		this.accountCustIdx = accountCustIdx;
		this.attributes = attributes;
		this.kleberUtils = kleberUtils;
		this.localConn = localConn;
		this.security = security;
	}
	
	/**
	 * Validate a person name according to SP.sParams.bEnforceFormatting and the name type specified.
	 * 
	 * @param name the name to validate
	 * @param enforce true for strict name formatting, false to also allow digits
	 * @return true if validation passed, otherwise false
	 */
	private boolean validatePersonName(String name, boolean enforce)
	{
		// With formatting off, any name passes. When enforced, the name must start with an
		// upper-case letter followed by letters, spaces and ' & / -, so "O'Brien" passes and
		// "mary" fails. When not enforced, digits are allowed anywhere, so "3rd Floor" passes.
		if (!SP.sParams.bEnforceFormatting)
			return true;
		if (enforce)
			return name.matches("[A-Z][ a-zA-Z'&/-]*");
		return name.matches("[a-zA-Z0-9][ a-zA-Z0-9'&/-]*");
	}

	/**
	 * Determines whether a <code>String</code> value has changed.
	 * Attempts to ignore the difference between null and empty values by
	 * converting {@code null} inputs to empty values.
	 * @param value1 the first value.
	 * @param value2 the second value.
	 * @return true if the values have changed, otherwise false.
	 */
	private boolean hasChanged(final String value1, final String value2) {
		// Example: null against "" is unchanged, while "abc" against "ABC" is a change, because
		// the comparison is case-sensitive.
		return !StringUtils.nullToEmpty(value2).equals(StringUtils.nullToEmpty(value1));
	}

	/**
	 * Clean phone number by removing every character other than digits, '+' and '.'.
	 *
	 * @param text phone number need to be cleaned.
	 * @exception NullPointerException will be thrown when pass in a null string.
	 * @return cleaned string.
	 */
	private String cleanPhoneNumber(String text) {
		// Example: "(09) 555-1234 ext.2" becomes "095551234.2"; spaces, brackets, dashes and
		// letters are all dropped.
		return text.replaceAll("[^+\\d.]", "");
	}
	
	/**
	 * Cleans a phone number string according to system settings.
	 * @param phone Phone number string.
	 * @return The corrected phone number string.
	 */
	public String getCleanPhoneNumber(String phone) {
		// Null becomes empty first, so the result is never null and callers such as buildXml can
		// write it straight into an element.
		phone = StringUtils.nullToEmpty(phone);
        if (enforcePhoneValidation == true) {
        	return cleanPhoneNumber(phone);
        }
        else {
        	return phone;
        }
	}
	
	/**
	 * Use Google API to check if it is a valid phone number in place.
	 * 
	 * @param phone - phone number
	 * @param countryCode - country code in ISO Alpha-2 format
	 * @return true if validation passed or is not enforced, otherwise false
	 */
	public boolean isPhoneNumberValid(String phone, String countryCode) {
		// With validation off every number passes, so callers need not check the setting
		// themselves.
		if (!enforcePhoneValidation) {
			return true;
		}
    	
		// Skip the check if phone number or country code is null or empty
        if (StringUtils.isNullOrEmpty(phone) || StringUtils.isNullOrEmpty(countryCode)) {
        	return true;
        }
        try {
            // parse reads national numbers in the given region's format. Text that cannot be
            // parsed counts as invalid rather than skipped.
            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, countryCode);
            return phoneUtil.isValidNumber(number);
        }
        catch (NumberParseException e) {
            return false;
        }      
    }
	
	/**
	 * Get Phone Number with international prefix by country code 
	 * 
	 * @param phoneNum Phone Number to be parsed
	 * @param countryCode - country code in ISO Alpha-2 format
	 * @return Phone number with international prefix
	 */
	public String getPhoneNumberWithInternationalPrefix(String phoneNum, String countryCode) {
		
		// Without a region the number cannot be interpreted, so it is returned unchanged;
		// unparsable numbers are also returned as given.
		if (StringUtils.isNullOrEmpty(countryCode)) {
			return phoneNum;
		}
		
		try {
			  // Example: "0412345678" with "AU" is formatted as "+61 412 345 678".
			  Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNum, countryCode);
			  return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
        	return phoneNum;
        }
	}
	
	/**
	 * Determines whether a state string is in the list of states for a particular country
	 * @param state the state to lookup
	 * @param countryName the name of the country
	 * @return true if the state exists in the country, otherwise false
	 */
	private boolean validateState(String state, String countryName)
	{
		boolean bOk = false;
		int count = 0;
		
		try {
			
			// Rows are the distinct upper-cased states stored for the country, with null states
			// read as empty strings. The loop stops at the first match, so the comparison ignores
			// case but not surrounding spaces.
			try(SqlQuery qry = new SqlQuery(localConn,
					"SELECT DISTINCT(UPPER(COALESCE(STATE,''))) FROM POSTCODE WHERE UPPER(COUNTRY) = ? ",
					countryName.toUpperCase()))
			{
				while (qry.next()) {
					count++;
					if (qry.getString(1).equals(state.toUpperCase())) {
						bOk = true;
						break;
					}
				}
				// A country with no POSTCODE rows has no state list to check against, so any state
				// is accepted. A query error leaves bOk false, and the state is rejected.
				if (count == 0) {
					bOk = true;
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return bOk;
	}
	
	/**
	 * Checks whether a given user code is an internal user.
	 * @param code the user code to check.
	 * @return true if the code is an internal user code, otherwise false.
	 */
	private boolean isInternalUserCode(String code)
	{
		// Trimming and upper-casing come first, so " sys " and "Bass" match the reserved codes;
		// null counts as empty and is not internal.
		String user = StringUtils.nullToEmpty(code).trim().toUpperCase();
		if (user.equals("BASS"))
			return true;
		if (user.equals("SYS"))
			return true;
		if (user.equals("WORKFLOW"))
			return true;	
		if (user.equals("PRINTSVR"))
			return true;
		
		return false;
	}
	
	/**
	 * Validates a person.
	 * @param context the person context to check.
	 * @param person the new state of the person to check.
	 * @return true if the person is valid, otherwise false.
	 */
	private boolean validatePerson(PersonContext context, JSPerson person)
	{
		// Checks run in a fixed order: names, the email/phone requirement, phone and email format,
		// address completeness, city length and the member code. The first failure shows its own
		// message and returns false, so the user sees one problem at a time.
		if (StringUtils.isNullOrEmpty(person.getFirstName())) {
			DlgMessage.showMessage(
					parent,
					StoreParams.res.getString("You_must_enter_a3"),
					StoreParams.res.getString("Stop"),
					0);
			return false;
		}
		
		if (!validatePersonName(person.getFirstName(), person.getEnforceFormatting())) {
			if (person.getEnforceFormatting()) {
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("Name_Validation"),
						StoreParams.res.getString("Stop"),
						0);
			}
			else {
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("Name_Digit_Validation"),
						StoreParams.res.getString("Stop"),
						0);
			}
			return false;
		}
		
		if (StringUtils.isNullOrEmpty(person.getSurname())) {
			DlgMessage.showMessage(
					parent,
					StoreParams.res.getString("You_must_enter_a3"),
					StoreParams.res.getString("Stop"),
					0);
			return false;
		}
		
		if (!validatePersonName(person.getSurname(), person.getEnforceFormatting())) {
			if (person.getEnforceFormatting()) {
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("Name_Validation"),
						StoreParams.res.getString("Stop"),
						0);
			}
			else {
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("Name_Digit_Validation"),
						StoreParams.res.getString("Stop"),
						0);
			}
			return false;
		}
		
		// Check Email/phone mandatory setting
        if (emailOrPhoneMandatory < 0 || emailOrPhoneMandatory >= EmailPhoneValidation.values().length) {
            // A setting outside the enum's range rejects every save; the default branch of the
            // switch below shows the same message.
            DlgMessage.showMessage(parent, StoreParams.res.getString("Enforce_Phone_Num_Validation_Out_Of_Range"), StoreParams.res.getString("Stop"), 0);
            return false;
        }
        // Example: setting 4 selects Either, which fails only when both email and main phone are
        // empty; setting 3 (Both) fails when either one is empty.
        switch (EmailPhoneValidation.values()[(int) emailOrPhoneMandatory]) {
                case NotMandatory:
                    break;

                case Email:
                    if (StringUtils.isNullOrEmpty(person.getEmail())) {
                        DlgMessage.showMessage(parent, StoreParams.res.getString("Email_Mandatory"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }
                    break;
                case Phone:
                    if (StringUtils.isNullOrEmpty(person.getMainPhone())) {
                        DlgMessage.showMessage(parent, StoreParams.res.getString("Phone_Mandatory"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }
                    break;
                case Both:
                    if (StringUtils.isNullOrEmpty(person.getEmail()) || StringUtils.isNullOrEmpty(person.getMainPhone())) {
                        DlgMessage.showMessage(parent, StoreParams.res.getString("Email_And_Phone_Mandatory"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }
                    break;
                case Either:
                    if (StringUtils.isNullOrEmpty(person.getEmail()) && StringUtils.isNullOrEmpty(person.getMainPhone())) {
                        DlgMessage.showMessage(parent, StoreParams.res.getString("Email_Or_Phone_Mandatory"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }
                    break;
                default:
                    DlgMessage.showMessage(parent, StoreParams.res.getString("Enforce_Phone_Num_Validation_Out_Of_Range"), StoreParams.res.getString("Stop"), 0);
                    return false;
         }

        // Check Phone number validation
        
        final String mainPhone = getCleanPhoneNumber(person.getMainPhone());
		// The phone is cleaned before the comparison below. When the stored value was also
		// cleaned, a reformatted but equal number is therefore not treated as changed.
		final String countryCode = attributes.getCountryCode(person.getCountry());
        
	    // Only a new or changed main phone is validated, so a stored number that no longer passes
	    // does not block edits to other fields. For a new person the context is empty, so any
	    // entered number is checked.
	    if (hasChanged(context.mainPhone, mainPhone) && enforcePhoneValidation && !isPhoneNumberValid(mainPhone, attributes.getCountryCode(person.getCountry()))) {
			DlgMessage.showMessage(
					parent,
					MessageFormat.format(StoreParams.res.getString("Invalid_Contact"), person.getCountry()),
					StoreParams.res.getString("Stop"),
					0);
			return false;
		}
		
		// Email follows the same rule: it is checked only when changed and non-empty, using the
		// validator held by SP.sParams.
		if (hasChanged(context.email, person.getEmail()) && !StringUtils.isNullOrEmpty(person.getEmail())
			&& !SP.sParams.getEmailValidator().validate(person.getEmail()))
		{
			DlgMessage.showMessage(
					parent, StoreParams.res.getString("Email_must_have_@"), StoreParams.res.getString("Stop"), 0);
			return false;
		}
		
		
		// Address fields are only checked when the address has not been validated.
		boolean isNZ = countryCode.equals("NZ");
		// When person.isAddressValidated() is true, the whole completeness block below is skipped.
		// For NZ addresses a state is never required or checked.
		final boolean bHaveAddress = !StringUtils.isNullOrEmpty(person.getAddress1());
		if (!person.isAddressValidated()) {
				
			if (bHaveAddress) {
				
				if (Settings.isPostcodeMandatory()) {
					
					if (StringUtils.isNullOrEmpty(person.getCity())) {
						DlgMessage.showMessage(
								parent,
								StoreParams.res.getString("City_validation"),
								StoreParams.res.getString("Stop"),
								0);
						return false;
					}
					
					
		            if (!isNZ && StringUtils.isNullOrEmpty(person.getState())) {
		                DlgMessage.showMessage(
		                		parent,
		                		StoreParams.res.getString("State_validation"),
		                		StoreParams.res.getString("Stop"),
		                		0);
		                return false;
		            }
		            
		            if (!isNZ && !StringUtils.isNullOrEmpty(person.getState())) {
		                if (Settings.isStateValidation()) {
		                    if (!validateState(person.getState(), person.getCountry())) {
		                        DlgMessage.showMessage(
		                        		parent,
		                        		MessageFormat.format(StoreParams.res.getString("State_Value_Not_Valid"), person.getState()),
		                        		StoreParams.res.getString("Stop"),
		                        		0);
		                        return false;
		                    }
		                }
		            }
		
					if (StringUtils.isNullOrEmpty(person.getPostcode())) {
						DlgMessage.showMessage(
								parent,
								StoreParams.res.getString("Post_code_validation"),
								StoreParams.res.getString("Stop"),
								0);
						return false;
					}
					
				} else {
					
					if (StringUtils.isNullOrEmpty(person.getCity())) {
						DlgMessage.showMessage(
								parent,
								StoreParams.res.getString("City_validation"),
								StoreParams.res.getString("Stop"),
								0);
						return false;
					}
					
				}
			}
			
			// A second address line without a first is rejected regardless of settings.
			if (!StringUtils.isNullOrEmpty(person.getAddress2())
				&& StringUtils.isNullOrEmpty(person.getAddress1()))
			{
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("AddLine2_validation"),
						StoreParams.res.getString("Stop"),
						0);
				return false;
			}
			
					
	        // Outside NZ, a non-empty state is checked against the POSTCODE table even when there
	        // is no address line.
	        if (!isNZ && !StringUtils.isNullOrEmpty(person.getState())) {
	            if (Settings.isStateValidation()) {
	                if (!validateState(person.getState(), person.getCountry())) {
	                    DlgMessage.showMessage(
	                    		parent,
	                    		MessageFormat.format(StoreParams.res.getString("State_Value_Not_Valid"), person.getState()),
	                    		StoreParams.res.getString("Stop"),
	                    		0);
	                    return false;
	                }
	            }
	        }
	        
	        // A city on its own also brings in the state and postcode requirements when postcodes
	        // are mandatory.
	        if (!StringUtils.isNullOrEmpty(person.getCity())) {
				
				if (Settings.isPostcodeMandatory()) {
							
					if (!isNZ && StringUtils.isNullOrEmpty(person.getState())) {
						DlgMessage.showMessage(
								parent,
								StoreParams.res.getString("State_validation"),
								StoreParams.res.getString("Stop"),
								0);
						return false;
					}
			
					if (StringUtils.isNullOrEmpty(person.getPostcode())) {
						DlgMessage.showMessage(
								parent,
								StoreParams.res.getString("Post_code_validation"),
								StoreParams.res.getString("Stop"),
								0);
						return false;
					}
				}
			}
	        
	        
		}
		
		// This length limit applies whether or not the address was validated, to every person that
		// passed the earlier checks.
		if (person.getCity().length() > 50) {
			DlgMessage.showMessage(
					parent,
					StoreParams.res.getString("City_length_validation"),
					StoreParams.res.getString("Stop"),
					0);
			return false;
		}
		
		if (!StringUtils.isNullOrEmpty(person.getMemName())) {

			// Whitespace anywhere in the member code, as in "JOHN SMITH", rejects it.
			Pattern pattern = Pattern.compile("\\s");
			Matcher matcher = pattern.matcher(person.getMemName());
			boolean found = matcher.find();
			if (found) {
				DlgMessage.showMessage(
						parent,
						StoreParams.res.getString("SCode_Cannot_Have_Whitespace"),
						StoreParams.res.getString("Stop"),
						0);
				return false;
			}
			
			// The comparison ignores case and treats a null stored code as empty, so renaming
			// "jsmith" to "JSMITH" is not a change.
			final boolean memnameChanged = !person.getMemName().toUpperCase().equals(
					StringUtils.nullToEmpty(context.memName).toUpperCase());
			if (memnameChanged)
			{
				// Reserved codes are refused only when the member code changes, so an existing
				// member with a reserved code can still be saved.
				if (isInternalUserCode(person.getMemName())) {
					DlgMessage.showMessage(
							parent,
							MessageFormat.format(
									SP.getRS("Internal_Memname_Not_Allowed"),
									person.getMemName().toUpperCase().trim()),
							StoreParams.res.getString("Stop"),
							0);
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Determines whether a person's address has changed.
	 * @param context the person context to check.
	 * @param person the new state of the person's address to check.
	 * @return true if the address has changed, otherwise false.
	 */
	private boolean hasAddressChanged(PersonContext context, JSPerson person)
	{
		// A difference in any single field counts. Fields compare case-sensitively with null equal
		// to empty, except country, which is upper-cased with Locale.ROOT so that "nz" and "NZ"
		// match.
		return hasChanged(context.address1, person.getAddress1()) ||
			   hasChanged(context.address2, person.getAddress2()) ||
			   hasChanged(context.city    , person.getCity()    ) ||
			   hasChanged(context.state   , person.getState()   ) ||
			   hasChanged(context.postcode, person.getPostcode()) ||
			   hasChanged(
					   StringUtils.nullToEmpty(context.country).toUpperCase(Locale.ROOT),
					   StringUtils.nullToEmpty(person.getCountry()).toUpperCase(Locale.ROOT));
	}
	
	private boolean verifyAddress(JSPerson person)
	{
		try {
			parent.setCursor(StoreParams.waitCursor);
			final String countryCode = attributes.getCountryCode(person.getCountry());
			boolean verificationRequired = kleberUtils.AddressValidationEnabledForCountry(countryCode)
					&& !person.isAddressValidated()
					&& person.getAddress1() != null && !person.getAddress1().trim().isEmpty() 
					&& person.getCity() != null && !person.getCity().trim().isEmpty(); 

			if (!verificationRequired)
				return true;

			KleberModels.DtResponse.Address req = new KleberModels.DtResponse.Address();
			req.AddressLine1 = person.getAddress1();
			req.AddressLine2 = person.getAddress2();
			req.City = person.getCity();
			req.State = person.getState();
			req.Postcode = person.getPostcode();
			req.Country = countryCode;
			// A blocking remote call; the cursor is reset right after it so the dialogs that
			// follow do not show the wait cursor.
			final KleberModels.KleberResponse<KleberModels.DtResponse.AddressVerifyResult> response = kleberUtils.VerifyAddress(req, countryCode);
			parent.setCursor(StoreParams.normalCursor);
			// No candidate address at all stops the save without any message.
			if (response.DtResponse.ResultCount <= 0)
				return false;
			
			// Only the first result is used.
			KleberModels.DtResponse.AddressVerifyResult result = response.DtResponse.Result.get(0);
			switch (result.MatchType)
			{
				case Correct:
					if (result.addressChanged)
					{
						KleberModels.DtResponse.Address newAddress = new KleberModels.DtResponse.Address();
						newAddress.AddressLine1 = result.AddressLine1;
						newAddress.AddressLine2 = result.AddressLine2;
						newAddress.City = result.City;
						newAddress.State = result.State;
						newAddress.Postcode = result.Postcode;
						newAddress.Country = result.Country;
						
						// If the suggestion differs from the entry only in letter case or
						// surrounding spaces, it is taken silently. Any other difference goes to
						// DlgPickAddress, where the user chooses between the entered and suggested
						// address.
						if (newAddress.AddressLine1.trim().equalsIgnoreCase(req.AddressLine1.trim())
							&& newAddress.AddressLine2.trim().equalsIgnoreCase(req.AddressLine2.trim())
							&& newAddress.City.trim().equalsIgnoreCase(req.City.trim())
							&& newAddress.State.trim().equalsIgnoreCase(req.State.trim())
							&& newAddress.Postcode.trim().equalsIgnoreCase(req.Postcode.trim()))
						{
							//Ignore changes in case only.
							person.updateAddress(newAddress.AddressLine1, newAddress.AddressLine2,
								newAddress.City, newAddress.State, newAddress.Postcode);
							return true;
						}
						
						DlgPickAddress dlg = 
							new DlgPickAddress(frParent, parent, newAddress, req);
						try {
							// CANCEL stops the save, OLD keeps the entered address and NEW applies
							// the suggestion; any other result proceeds with the entered address.
							// The dialog is disposed whichever branch returns.
							switch (dlg.getResult()) {
								case CANCEL:
									return false;
								case OLD:
									return true;
								case NEW:
									person.updateAddress(newAddress.AddressLine1, newAddress.AddressLine2,
										newAddress.City, newAddress.State, newAddress.Postcode);
									return true;
								default:
									return true;
							}
						} finally {
							dlg.dispose();
							dlg = null;
						}
					}
					return true;
				case PhantomPrimaryPoint:
					// For this match type, a non-zero button answer lets the save proceed and
					// button 0 stops it.
					if (DlgMessage.showMessage(
							frParent,
							SP.getRS("Phantom_Primary_Point"),
							StoreParams.res.getString("Address_Validation"),
							0,
							3) != 0) {
						return true;
					}
					return false;
				default:
					// For other match types the mapping is reversed: button 0 proceeds with the
					// unverified address and any other answer stops the save.
					if (DlgMessage.showMessage(
							frParent,
							SP.getRS("Could_Not_Verify_Address"),
							StoreParams.res.getString("Address_Validation"),
							0,
							3) != 0) {
						return false;
					}
					return true;
			}
		} catch (KleberApiException e) {
			// On a timeout or an unknown host, button 0 lets the user save without verification;
			// any other service error is logged and stops the save.
			parent.setCursor(StoreParams.normalCursor);
			if (e.getCause() instanceof SocketTimeoutException) {
				if (DlgMessage.showMessage(
						frParent,
						StoreParams.res.getString("Kleber_Address_Verify_Failure"),
						StoreParams.res.getString("Kleber_Timeout"),
						0,
						3) == 0) {
					return true;
				}
				return false;
			} else if (e.getCause() instanceof UnknownHostException) {
				if (DlgMessage.showMessage(
						frParent,
						StoreParams.res.getString("Kleber_Address_Verify_Failure"),
						StoreParams.res.getString("Kleber_Connection_Failed"),
						0,
						3) == 0) {
					return true;
				}
				return false;
			}
			PosUtils.logError(e);
			return false;
		} finally {
			parent.setCursor(StoreParams.normalCursor);
		}
	}
	
	/**
	 * Writes the edited JSPerson into the person element in place, keeping ids and children
	 * already present. Custom data and loyalty children are rebuilt from scratch, while locn,
	 * phone numbers, references and member are updated in place. The active flag is false only
	 * when deletePerson calls this.
	 */
	private void buildXml(JSPerson jsPerson, Element person, PersonContext context, boolean active)
	{
		// Clears the marker that offlineOnlySave sets, so a person saved offline and edited again
		// goes through the normal save.
		person.removeAttribute("loaded_offline");
		// Records the logged-in user's member index as the updater.
		person.setAttribute("upmemidx", String.valueOf(frParent.getUser().getMemidx()));
		person.setAttribute("firstname", jsPerson.getFirstName());
		person.setAttribute("surname", jsPerson.getSurname());
		person.setAttribute("dob", jsPerson.getDob());
		person.setAttribute("jobtitle", jsPerson.getJobTitle());
		person.setAttribute("privacy", jsPerson.isPrivacy() ? "1" : "0");
		person.setAttribute("tax_exemptidx", jsPerson.getTaxExemptionReasonIdx());
		person.setAttribute("tax_exempt_certificate", jsPerson.getTaxExemptionCertificate());

		// The person is tied to the account only in frame type 10 with an account customer index;
		// otherwise any existing custidx attribute is left as it was.
		if (frParent.frameType == 10 &&
				!StringUtils.isNullOrEmpty(accountCustIdx))
		{
			person.setAttribute("custidx", accountCustIdx);
		}
		person.setAttribute("sex", jsPerson.getSex());
		person.setAttribute("active", active ? "1" : "0");
		
		// 	Write address fields
		Element locn = person.getChild("locn");
		if (locn == null) {
			locn = new Element("locn");
			person.addContent(locn);
		}
		locn.setAttribute("adrs1", jsPerson.getAddress1());
		locn.setAttribute("adrs2", jsPerson.getAddress2());
		locn.setAttribute("city", jsPerson.getCity());
		locn.setAttribute("state", jsPerson.getState());
		locn.setAttribute("postcode", jsPerson.getPostcode());
		locn.setAttribute("country", jsPerson.getCountry());
		
		// 	Write phone numbers
		Element phone = PersonUtils.getPhone(person, PersonUtils.PhoneType.MAIN);
		// After this block a main phone element always exists, even when empty, while work and
		// other phones are created only when a cleaned number exists. cleanPerson later drops
		// phone elements with empty text.
		if (phone != null) {
			phone.setText(getCleanPhoneNumber(jsPerson.getMainPhone()));
		} else { // No main phone yet
			phone = new Element("phonenum");
			phone.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.MAIN.getDatabaseValue()));
			phone.setText(getCleanPhoneNumber(jsPerson.getMainPhone()));
			locn.addContent(phone);
		}
		
		// An existing work phone is overwritten, possibly with an empty string, so clearing the
		// number empties the element rather than removing it.
		Element work = PersonUtils.getPhone(person, PersonUtils.PhoneType.WORK);
		if (work != null) {
			work.setText(getCleanPhoneNumber(jsPerson.getWorkPhone()));
		} else if (!getCleanPhoneNumber(jsPerson.getWorkPhone()).equals("")) {
			work = new Element("phonenum");
			work.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.WORK.getDatabaseValue()));
			work.setText(getCleanPhoneNumber(jsPerson.getWorkPhone()));
			locn.addContent(work);
		}
		
		Element other = PersonUtils.getPhone(person, PersonUtils.PhoneType.OTHER);
		if (other != null) {
			other.setText(getCleanPhoneNumber(jsPerson.getOtherPhone()));
		} else if (!getCleanPhoneNumber(jsPerson.getOtherPhone()).equals("")) {
			other = new Element("phonenum");
			other.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.OTHER.getDatabaseValue()));
			other.setText(getCleanPhoneNumber(jsPerson.getOtherPhone()));
			locn.addContent(other);
		}
		
		Element email = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
		// Computed before the text is overwritten, so it compares the stored email with the new
		// one; a person with no email element is compared against empty.
		boolean hasEmailChanged = hasChanged(email != null ? email.getText() : "", jsPerson.getEmail());
		if (email != null) {
			email.setText(jsPerson.getEmail());
		} else if (!StringUtils.isNullOrEmpty(jsPerson.getEmail())) {
			email = new Element("phonenum");
			email.setAttribute("phonetyidx", String.valueOf(PersonUtils.PhoneType.EMAIL.getDatabaseValue()));
			email.setText(jsPerson.getEmail());
			locn.addContent(email);
		}
		
		// Attribute for email changed
		if (email != null)
			email.setAttribute("email_changed", String.valueOf(hasEmailChanged));
		
		//	Write person references
		Element references = person.getChild("references");
		// References are written as attributes named "ref" plus the order number, for example ref3
		// for order 3.
		if (references == null) {
			references = new Element("references");
			person.addContent(references);
		}
		
		for (String ord : attributes.getReferenceOrds().getList()) {
			PersonAttributes.ReferenceGroup group = attributes.getReferenceGroup(ord);
			// Groups that are not editable are skipped, so their stored values survive untouched.
			if (!group.isEditable()) {
				continue;
			}
			
			// An empty selection removes the attribute instead of writing an empty one.
			String rcidx = jsPerson.getReferences().get(ord);
			if (!StringUtils.isNullOrEmpty(rcidx)) {
				references.setAttribute("ref" + ord, rcidx);
			} else {
				references.removeAttribute("ref" + ord);
			}
		}
		
		// Update Custom Data cards and custom data fields
		Element customData =  person.getChild("custom_data");
		// Custom data is replaced as a whole: every template and field from attributes is written
		// even when it has no value, so the server receives the full set.
		if (customData != null) {
			person.removeContent(customData);
		}
		
		customData = new Element("custom_data");
		person.addContent(customData);
		
		for (PersonAttributes.CustomDataTemplate template : attributes.getCustomDataTemplates().getList()) {
			Element card = new Element("card");
			card.setAttribute("template_idx", template.getId());
			card.setAttribute("template_name", StringUtils.nullToEmpty(template.getName()));
			customData.addContent(card);
			
			for (PersonAttributes.CustomDataField field : template.getFields().getList()) {
				Element fieldElement = new Element("field");
				fieldElement.setAttribute("field_idx", field.getId());
				fieldElement.setAttribute("field_name", StringUtils.nullToEmpty(field.getName()));
				fieldElement.setAttribute("type", field.getType());
				card.addContent(fieldElement);
				
				// Values are keyed by field id. A TagList field gets one tag child per value.
				String[] values = jsPerson.getCustomData().get(field.getId());
				// For a TagList, list_idx takes the field's rg idx, or the custom list idx when
				// that is null or empty.
				if ("TagList".equals(field.getType())) {
					fieldElement.setAttribute("tag_type", field.getListControlType());
					fieldElement.setAttribute("list_idx",
							StringUtils.nullOrEmptyToValue(field.getRgIdx(), field.getCustomListIdx()));
					
					if (values != null) {
						for (String value : values) {
							Element tag = new Element("tag");
							tag.setAttribute("idx", value);
							fieldElement.addContent(tag);
						}
					}
				}
				else {
					// Fields other than TagList keep only their first value, or empty when there
					// is none.
					fieldElement.setAttribute("value", values != null && values.length > 0 ? values[0] : "");
				}
			}
		}
		
		// A member element exists only while a member code is entered; clearing the code removes
		// the whole member child.
		if (!StringUtils.isNullOrEmpty(jsPerson.getMemName())) {
			Element member = person.getChild("member");
			if (member == null) {
				member = new Element("member");
				person.addContent(member);
			}
			
			// Member details are written only when sales-rep security 2 is granted and the code is
			// not reserved. Otherwise only memfull is stripped, and the other member attributes
			// stay as they were.
			if (security.getSalesRepSec(2) &&
					!isInternalUserCode(jsPerson.getMemName()))
			{
				member.setAttribute("memname", jsPerson.getMemName());
				member.setAttribute("memfull", jsPerson.getFirstName() + " " + jsPerson.getSurname());
				member.setAttribute("email", jsPerson.getEmail());
			
				// The password and token are regenerated when a password was typed, or when the
				// member has no memidx yet. The password is upper-cased before Utils.encrypt.
				if (!StringUtils.isNullOrEmpty(jsPerson.getMemPass()) ||
						member.getAttribute("memidx") == null )
				{
					member.setAttribute("mempwd", Utils.encrypt(jsPerson.getMemPass().toUpperCase()));
					AuthenticationToken authToken = new AuthenticationToken();
					// When the token cannot be initialised, the literal "FAILED" is sent in its
					// place; save separately handles an AUTH_TOKEN_FAILED reply from the server.
					if (authToken.initialise(jsPerson.getMemName(), jsPerson.getMemPass())) {
						member.setAttribute("memtoken", authToken.generateToken());
					} else {
						member.setAttribute("memtoken", "FAILED");
					}
				}
			} else {
				if (member.getAttribute("memfull") != null) {
					member.removeAttribute("memfull");
				}
			}

		} else {
			person.removeChild("member");
		}
		
		// Every perloyalty child is rebuilt from jsPerson in list order; save later pairs server
		// replies with these children by position.
		person.removeChildren("perloyalty");
		// Pattern "#" with up to four decimals: 12.5 gives "12.5", 3.0 gives "3", and 1.23456
		// gives "1.2346" under the default half-even rounding.
		DecimalFormat df = new DecimalFormat("#");
		df.setMaximumFractionDigits(4);
		for (int i = 0; i < jsPerson.getLoyalties().size(); i++) {
			Element loyalty = new Element("perloyalty");
			Loyalty loyal = jsPerson.getLoyalties().get(i);
			loyalty.setAttribute("rcidx", String.valueOf(loyal.loyaltyIdx));
			loyalty.setText(loyal.loyaltyCode);
			// A missing expiry is sent as an empty attribute, which cleanPerson strips after a
			// successful save.
			if (loyal.expiryDate.getTimestamp() != null) {
				loyalty.setAttribute("expiry", loyal.expiryDate.getTimestamp().toString());
			}
			else {
				loyalty.setAttribute("expiry", ""); 
			}

			// Zero ids, empty card numbers and zero balances are left out. A card without loyalidx
			// is the kind the prefetch step in save hands new ids to.
			if (loyal.cardId != 0) {
				loyalty.setAttribute("loyalidx", String.valueOf(loyal.cardId));
			}
			if (!loyal.cardNumber.equals("")) {
				loyalty.setAttribute("cardno", loyal.cardNumber);
			}
			
			if (loyal.balance != 0.0) {
				loyalty.setAttribute("ltot", df.format(loyal.balance));
			}
			
			if (loyal.creditStatusBalance != 0.0) {
				loyalty.setAttribute("credit_status", df.format(loyal.creditStatusBalance));
			}

			if (loyal.widx != 0) {
				loyalty.setAttribute("widx", String.valueOf(loyal.widx));
			}
			
			if (loyal.pos_idx != 0) {
				loyalty.setAttribute("pos_idx", String.valueOf(loyal.pos_idx));
			}
			
			person.addContent(loyalty);
		}
		
		// Mark any loyalty cards that have been removed
		long cardId = 0;
		// Each card in the loaded context that is missing from the edited list is sent as a bare
		// perloyalty carrying only loyalidx. These markers have no rcidx, so save does not pair
		// them with server replies, and cleanPerson drops them afterwards.
		for (int i = 0; i < context.loyalties.size(); i++) {
			cardId = context.loyalties.get(i).cardId;
			if (isLoyaltyDeleted(cardId, jsPerson.getLoyalties())) {
				Element loyalty = new Element("perloyalty");
				loyalty.setAttribute("loyalidx", String.valueOf(cardId));
				person.addContent(loyalty);
			}
		}
	}
	
	/**
	 * Checks whether a loyalty Card ID has been deleted.
	 * @param cardId
	 * @param loyalties
	 */
	private boolean isLoyaltyDeleted(long cardId, List<Loyalty> loyalties){
		// Linear search by cardId; an empty list reports every card as deleted.
		for (int i = 0; i < loyalties.size(); i++) {
				if (loyalties.get(i).cardId == cardId) {
					return false;
				}
		}
		return true;
	}

	
	/**
	 * Sends the person element as a "saveperson" request and merges the returned ids into it.
	 * Online, it first requests prefetched ids and then sends the real request, storing the reply
	 * in SP.sParams.root. The local path goes through SP.sParams.getXML, and SP.sParams.root is
	 * read afterwards for either path. A "people" reply means the data matched existing people,
	 * and the save ends with saveError set after the user picks one.
	 */
	private SaveResult save(boolean online, JSPerson jsPerson, Element person, ContextContainer container)
	{
		SaveResult saveResult = new SaveResult();

		try
		{
			parent.setCursor(StoreParams.waitCursor);
			XMLOutputter outx = new XMLOutputter();
			boolean queryResult = true;
			
			if (online) {
				// get a prefetch reply from server so we can get all the id's this new person needs
				final Element prefetch = SP.sParams.OnlineQueryProvider.getOnlineQuery(
						"saveperson", outx.outputString(person) + (char) 3 + "prefetch").getXML();
				// A null prefetch reply returns with every flag false, which createOrUpdatePerson
				// treats as an online failure.
				if (prefetch == null)
					return saveResult;	// There has been an error, no further processing possible
	
				// Prefetched ids are stored as prefetch_* attributes beside the real id
				// attributes, not in their place.
				if (!prefetch.getAttributes().isEmpty()) {
					if (prefetch.getAttribute("peridx") != null) {
						person.setAttribute("prefetch_peridx", prefetch.getAttributeValue("peridx"));
						person.getChild("locn").setAttribute("prefetch_locnidx", prefetch.getAttributeValue("locnidx"));
						Element phoneNumbers = prefetch.getChild("phonenumbers");
						if (phoneNumbers != null) {
							Iterator<?> i = phoneNumbers.getChildren().iterator();
							while (i.hasNext()) {
								Element prefetchPhoneNum = (Element) i.next();
								// Phone numbers are matched by phone type, so the prefetched id
								// for type N lands on the locn phonenum with phonetyidx N; types
								// missing from the element are ignored.
								Element phoneNum = (Element) XPath.selectSingleNode(person, "locn/phonenum[@phonetyidx='" +
									prefetchPhoneNum.getAttributeValue("phonetyidx") + "']");
								if (phoneNum != null) {
										phoneNum.setAttribute("prefetch_phonenumidx",
											prefetchPhoneNum.getAttributeValue("phonenumidx"));
								}
							}
						}	// if (phoneNumbers != null)
					}	// if (prefetch.getAttribute("peridx") != null)
					
					// Set only when the server returns a memidx; buildXml creates the member child
					// whenever a member code is entered.
					if (prefetch.getAttribute("memidx") != null) {
						person.getChild("member").setAttribute("prefetch_memidx", prefetch.getAttributeValue("memidx"));
					}
					
					if (prefetch.getAttribute("loyalidx") != null) {
						List<?> loyalties = person.getChildren("perloyalty");
						// Ids arrive comma-separated and are handed out in order to cards without
						// loyalidx. Example: reply "501,502" with cards A (loyalidx 7), B and C
						// gives B 501 and C 502, and A is skipped.
						String[] idxes = prefetch.getAttributeValue("loyalidx").split(",");
						for (int i = 0, pos = 0; i < idxes.length; i++) {
							while (pos < loyalties.size()) {
								Element loyalty = (Element) loyalties.get(pos++);
								if (loyalty.getAttribute("loyalidx") == null) {
									loyalty.setAttribute("prefetch_loyalidx", idxes[i]);
									break;
								}
							}
						}
					}
				}
				
				// Now send on as usual
				SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery(
					"saveperson", outx.outputString(person) + (char) 3 + SP.sParams.getStoreIdx()).getXML();
				if (SP.sParams.root == null)
				{
					queryResult = false;
				}
			} else {
				// Save locally
				queryResult = SP.sParams.getXML(frParent, "saveperson", outx.outputString(person) +
					(char) 3 + SP.sParams.getStoreIdx(), false);
			}
		
			if (queryResult) {
				// The reply of whichever path ran, read from the shared root element.
				Element idxs = SP.sParams.root;
	
				// if we have more than one person returned this is an exception case and must be dealt
				// with on a case-by-case basis
				if (idxs.getName().equals("people")) {
					// Fills the per_exists message with "create" or "update" followed by four line
					// breaks.
					Object[] objs = {StringUtils.isNullOrEmpty(jsPerson.getPerIdx()) ? "create" : "update",
									 "\n", "\n", "\n", "\n"};
					parent.setCursor(StoreParams.normalCursor);
					// Only button 0 opens the match handling; whatever the answer, the save still
					// ends below with saveError set.
					if (DlgMessage.showMessage(parent, MessageFormat.format(StoreParams.res.getString("per_exists"), objs),
						StoreParams.res.getString("Stop"), 0, 3) == 0) {
						// Several matches open DlgPersonSearchResult with their non-empty peridx
						// values, where the user can start a new person or pick one. A single
						// match is loaded directly.
						if (idxs.getChildren("person").size() > 1 ) {
							List<String> existingPeridxs = new ArrayList<String>();
							
							for (Object p : idxs.getChildren("person")) {
								Element per = (Element) p;
								String currPeridx = XMLUtils.getValue(per, "peridx");
								if(!currPeridx.isEmpty()) {
									existingPeridxs.add(currPeridx);
								}
							}

							DlgPersonSearchResult.Result result = DlgPersonSearchResult.showDialog(frParent, parent, SP.getRS("Person_Search"), true, online,
									StringUtils.nullToEmpty(accountCustIdx), jsPerson.getFirstName(),
									jsPerson.getSurname(), jsPerson.getMainPhone(),
									jsPerson.getEmail(), "", existingPeridxs);

							if (result.getButtonPressed() == DlgPersonSearchResult.Button.NEW) {
								// Reset the person
								clearPerson(person);
								// A new context is built from the search fields, with proper-cased
								// names, and handed back through the container.
								container.context = new PersonContext();
								prePopulateNewPerson(result, container.context);
							} else if (result.getButtonPressed() == DlgPersonSearchResult.Button.OK) {
								if (result.getPerIdx() != 0) {
									// Person exists, get the idx and load up their details
									try {
										// Loads the chosen person into the same element; a thrown
										// error is logged and leaves the container unchanged.
										container.context = loadPerson(String.valueOf(result.getPerIdx()), online, person, null);
									}
									catch (Exception ex) {
										PosUtils.logError(ex);
									}
								}
							}						
						} else {
							// load up person call
							Element loadedPerson = idxs.getChild("person");
							// When the match has a pos_idx and its widx equals this store's index,
							// its peridx is replaced by that pos_idx before it is loaded.
							long actualPeridx = XMLUtils.getLongValue(loadedPerson, "pos_idx");
							if (actualPeridx != 0 &&
								XMLUtils.getLongValue(loadedPerson, "widx") == SP.sParams.getStoreIdx()) {
								loadedPerson.setAttribute("peridx", String.valueOf(actualPeridx));
							}
							
							container.context = loadPerson(String.valueOf(actualPeridx), online, person, loadedPerson);
						}
					}	
										
					// saveError blocks the local and offline saves, and matchingError records that
					// an existing person was being updated.
					saveResult.saveError = true;
					if (!StringUtils.isNullOrEmpty(jsPerson.getPerIdx()))
						saveResult.matchingError = true;
					// Whatever happens, we can't continue
					return saveResult;
				} else {
					if (idxs.getChild("member") != null) {
						// A member error is shown according to its code, with unknown codes shown
						// verbatim, and it stops the save before any ids are merged.
						if (idxs.getChild("member").getAttribute("error") != null) {
							parent.setCursor(StoreParams.normalCursor);
							if(idxs.getChild("member").getAttribute("error").getValue().equals("MEMNAME_IN_USE")) {
								// memname already being used, show error message
								Object[] objs = {"\n"};
								DlgMessage.showMessage(parent, MessageFormat.format(
									StoreParams.res.getString("sper_code_used"), objs), StoreParams.res.getString("Error"), 0);
							} else if (idxs.getChild("member").getAttribute("error").getValue().equals("AUTH_TOKEN_FAILED")) {
								// auth token problem
								Object[] objs = {"\n"};
								DlgMessage.showMessage(parent, StoreParams.res.getString("sper_auth_invalid"),
									StoreParams.res.getString("Error"), 0);
							} else if (idxs.getChild("member").getAttribute("error").getValue().equals("MEMBER_LOGGED_INTO_HO")) {
								// logged into HO, show error message
								Object[] objs = {"\n"};
								DlgMessage.showMessage(parent, StoreParams.res.getString("sper_logged_in_ho"),
									StoreParams.res.getString("Error"), 0);
							} else if (idxs.getChild("member").getAttribute("error").getValue().equals("CANT_CREATE_MEMBER")) {
								// can't create HO staff when offline, show error message
								Object[] objs = {"\n"};
								DlgMessage.showMessage(parent, MessageFormat.format(
									StoreParams.res.getString("cant_create_member_offline"), objs), StoreParams.res.getString("Error"), 0);
							} else {
								// unknown error
								DlgMessage.showMessage(parent, idxs.getChild("member").getAttribute("error").getValue(),
									StoreParams.res.getString("Error"), 0);
							}
							saveResult.saveError = true;
							return saveResult;
						}
						// Moves memidx and every child element of the reply's member into the
						// person's member. detach shrinks the live child list, so the loop ends
						// once the list is empty.
						person.getChild("member").setAttribute(idxs.getChild("member").getAttribute("memidx").detach());
						List<?> grps = idxs.getChild("member").getChildren();
						while (grps.size() > 0)
							person.getChild("member").addContent((Element) ((Element) grps.get(0)).detach());
					}
	
					// The reply's peridx replaces the element's, so after a successful save the
					// element carries the server's id; createOrUpdatePerson checks for it.
					person.setAttribute(idxs.getAttribute("peridx").detach());
					if (idxs.getChild("locn") != null) {
						Element lidxs = idxs.getChild("locn");
						person.getChild("locn").setAttribute(lidxs.getAttribute("locnidx").detach());
						List<?> phonenums = person.getChild("locn").getChildren("phonenum");
						// Only phone numbers without an id take one from the reply, looked up by
						// their phone type.
						for (int i = 0; i < phonenums.size(); i++) {
							Element phonenum = (Element) phonenums.get(i);
							if(phonenum.getAttribute("phonenumidx") == null) {
								phonenum.setAttribute(PersonUtils.getPhone(idxs, PersonUtils.PhoneType.getPhoneType(
										phonenum.getAttribute("phonetyidx").getValue())).getAttribute("phonenumidx").detach());
							}
						}
					}
				}
	
				// make sure no card numbers have been used!!!
				List<?> loyals = person.getChildren("perloyalty");
				// Server perloyalty replies line up, in order, with the element's cards that have
				// rcidx. idxsCnt advances only on those cards, so removal markers take no reply.
				// An error on the next reply in line stops the save and shows that card's number.
				List<?> loyalidxs = idxs.getChildren("perloyalty");
				int idxsCnt = 0;
				for (int i = 0; i < loyals.size(); i++) {
					Element loyalty = (Element) loyals.get(i);
					if ((idxsCnt < loyalidxs.size()) &&
						(((Element) loyalidxs.get(idxsCnt)).getAttribute("error") != null)) {
						// cardno already being used, show error message and return
						DlgMessage.showMessage(parent, MessageFormat.format(
							StoreParams.res.getString("cardNo_used"), loyalty.getAttributeValue("cardno"), "\n"),
							StoreParams.res.getString("Error"), 0);
						saveResult.saveError = true;
						return saveResult;
					}
	
					// Copies loyalidx and cardno from the paired reply.
					if (loyalty.getAttribute("rcidx") != null) {
						loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("loyalidx").detach());
						loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("cardno").detach());
						idxsCnt++;
					}
				}
				
				Element customData = idxs.getChild("custom_data");
				if (customData != null) {
					
					// Custom data errors only warn: all messages are joined one per line into a
					// single dialog, the errors child is dropped, and the server's custom_data
					// replaces the element's.
					Element errors = customData.getChild("errors");
					if (errors != null) {
						StringBuilder errorBuilder = new StringBuilder();
						for (Object error : errors.getChildren("error")) {
							errorBuilder.append(((Element)error).getText());
							errorBuilder.append('\n');
						}

						if (errorBuilder.length() > 0) {
							DlgMessage.showMessage(parent, 
								MessageFormat.format(SP.getRS("custom_data_save_warning"), "\n", errorBuilder.toString()),
								SP.getRS("Warning"),
								2);
						}

						errors.detach();
					}
					person.removeChildren("custom_data");
					person.addContent(customData.detach());
				}
							
				// Reached only when no stop condition returned earlier.
				saveResult.success = true;
			}
		} catch (Exception e) {
            // Any exception is logged and leaves success false, so callers see it as a failed
            // save.
            PosUtils.logError(e);
        }
		finally
		{
			parent.setCursor(StoreParams.normalCursor);	
		}

		return saveResult;
	}
	
	/**
	 * Load  person by updating PERSON element
	 * 
	 * @param peridx Person ID to be loaded
	 * @param online Operation mode, online or offline
	 * @param personElement XML element representing person, which will be updated
	 * @param personToLoad Alternative person XML (pre-loaded from search). If null, will be loaded from server or local DB
	 * @return Context of the selected person
	 */
	public PersonContext loadPerson(final String peridx, boolean online, Element personElement, Element personToLoad)
	{
		Element person = personToLoad;
		try
		{
			// The fetched person is moved into personElement, which keeps its identity for the
			// caller, and the cursor is restored in the finally block.
			parent.setCursor(StoreParams.waitCursor);

			if (personToLoad == null) {
				// OK, let's get the data
				if (online) {
					// Online, the request is peridx and store index joined by a comma, and the
					// same pos_idx/widx substitution as in save applies to people of this store.
					person = SP.sParams.OnlineQueryProvider.getOnlineQuery("person",
						peridx + "," + SP.sParams.getStoreIdx(), false).getXML();
					long actualPeridx = XMLUtils.getLongValue(person, "pos_idx");
					if (actualPeridx != 0 && XMLUtils.getLongValue(person, "widx") == SP.sParams.getStoreIdx())
						person.setAttribute("peridx", String.valueOf(actualPeridx));
				} else {
					try {
						// Offline, the person comes from the local XML store; any error is logged
						// and null is returned without a message.
						person = XMLLocal.getElement(SP.sParams.conn, "person", peridx);
					}
					catch (Exception e) {
						PosUtils.logError(e);
						return null;
					}
				}
			}

			// A reply without peridx counts as a failed load and returns null after a message, so
			// callers must handle a null context.
			if (person == null || person.getAttribute("peridx") == null) {	// Load failed
				DlgMessage.showMessage(parent, SP.getRS("Person_Load_Failed"),
						SP.getRS("Error"), 0);
				return null;
			}
			
			// Must run before the context is built, because updateContextFromPersonXml reads
			// personElement, not the fetched element.
			moveToPersonElement(person, personElement);
			PersonContext context = new PersonContext();
			PersonContext.updateContextFromPersonXml(personElement, context, attributes);
			RewardsAccount rewardsAccount = null;
			
			// History and rewards come from one "cust_hist" request. It is sent only online, for
			// non-guest people, with a live connection, and when history display or rewards are in
			// use; its third value is security.getRewardsHistorySec(0) as text.
			if (online && (showHistory || RewardsUtils.usingAp21RetailRewards())
					&& !isGuestAccount(personElement) && SP.sParams.checkIConn()) {
				Element history = SP.sParams.OnlineQueryProvider.getOnlineQuery("cust_hist", personElement.getAttribute("peridx").getValue()
						+ "," + String.valueOf(SP.sParams.getStoreIdx()) + "," +  String.valueOf(security.getRewardsHistorySec(0))).getXML();
				if (history != null) {
					// History and transactions are applied only when the spending-display setting
					// is on, even if the request was made for rewards alone.
					if (showHistory) {
						PersonContext.updateContextFromHistoryXml(history, context);
						PersonContext.updateContextFromTransactionsXml(history,
							context);
					}
					if (RewardsUtils.usingAp21RetailRewards()) {
						final Element rewards = history.getChild("rewards_account");
						if (rewards != null) {
							rewardsAccount = new RewardsAccount();
							rewardsAccount.loadFromXml(XMLUtils.getLongValue(personElement, "peridx"), rewards);
							Element redemptiohHistory = rewards.getChild("redemption_history");
							if (redemptiohHistory != null) {
								PersonContext.updateContextFromRedemptionHistoryXml(redemptiohHistory, context);
							}
						}
					}
				}
			} else if (RewardsUtils.usingAp21RetailRewards()
					&& !isGuestAccount(personElement) && !SP.sParams.checkIConn()) {
				// Without a live connection, the rewards account is loaded from local data
				// instead.
				rewardsAccount = new RewardsAccount();
				rewardsAccount.loadOffline(XMLUtils.getLongValue(personElement, "peridx"));
			}
			// The rewards account index and immediate-issue flag are copied onto the element as
			// attributes, so code reading the XML later sees them.
			if (rewardsAccount != null) {
				PersonContext.updateContextFromRewardsAccount(rewardsAccount, context);
				personElement.setAttribute(new Attribute("RewardsAccountIdx", String.valueOf(context.rewardsAccountIdx)));
				personElement.setAttribute(new Attribute("ImmediateRewardsProcessing", String.valueOf(context.rewardsProgramImmediatelyIssueRewards)));
			}
				
			// If we are online and the local copy of the person is out of date, save it to the local database
			if (online && PersonUtils.isLocalPersonOutOfDate(person)) {
				// When the local copy is out of date, the online copy is also saved locally; the
				// result of that save is not checked.
				final XMLOutputter outx = new XMLOutputter();
				SP.sParams.getXML(parent.frParent, "saveperson", outx.outputString(person) + (char) 3 + SP.sParams.getStoreIdx(), false);
			}
				
			return context;
		} finally {
			parent.setCursor(StoreParams.normalCursor);
		}
	}
	
	/**
	 * Saves just the person info locally
	 * 
	 * @param person Personal info
	 * @return server response success or fail
	 */
	private boolean offlineOnlySave(Element person)
	{
		boolean queryResult = false;
		
		// Saving requires PersonCrypt's key, or button 0 in the warning dialog; otherwise nothing
		// is sent and false is returned.
		if (PersonCrypt.getInstance().keyExists() || 
			DlgMessage.showMessage(frParent, SP.getRS("Offline_Key_Check_Person", "\r\n"),
			SP.getRS("Offline_Key_Check_Person_Hdr"), 0, 2) == 0) {
			try {
				parent.setCursor(StoreParams.waitCursor);
				final XMLOutputter outx = new XMLOutputter();

				// Uses the "saveofflineperson" request; the code below reads its reply from
				// SP.sParams.root.
				queryResult = SP.sParams.getXML(frParent, "saveofflineperson", outx.outputString(person) + (char) 3 +
						SP.sParams.getStoreIdx(), false);
			} finally {
				parent.setCursor(StoreParams.normalCursor);
			}
		}
			
		if (!queryResult) {
			// we have failed to save the info even on this store's local server
			return false;
		} else {
			// The peridx is cloned rather than detached, leaving the reply intact. loaded_offline
			// marks the element, and buildXml removes that marker on the next edit.
			person.setAttribute((Attribute) SP.sParams.root.getAttribute("peridx").clone());
			person.setAttribute("loaded_offline", "true");

			// make sure no card numbers have been used!!!
			List<?> loyals = person.getChildren("perloyalty");
			List<?> loyalidxs = SP.sParams.root.getChildren("perloyalty");
			int idxsCnt = 0;
			// Same positional card-number check as in save.
			for (int i = 0; i < loyals.size(); i++) {
				Element loyalty = (Element) loyals.get(i);
				if ((idxsCnt < loyalidxs.size()) &&
					(((Element) loyalidxs.get(idxsCnt)).getAttribute("error") != null)) {
					// cardno already being used, show error message and return
					DlgMessage.showMessage(parent, MessageFormat.format(
						StoreParams.res.getString("cardNo_used"), loyalty.getAttributeValue("cardno"), "\n"),
						StoreParams.res.getString("Error"), 0);
					return false;
				}

				if (loyalty.getAttribute("rcidx") != null) {
					loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("loyalidx").detach());
					loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("cardno").detach());
					idxsCnt++;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Replaces personElement's children and attributes with those of element, leaving element
	 * empty. JDOM lists are live, so detaching index 0 shrinks each list until its loop ends.
	 * Errors are logged and can leave a partial move.
	 */
	private void moveToPersonElement(Element element, Element personElement)
	{
		try
		{
			personElement.getChildren().clear();
			personElement.getAttributes().clear();
			
			List<?> contents = element.getChildren();
			while (contents.size() > 0)
				personElement.addContent((Element) ((Element) contents.get(0)).detach());

			List<?> attributes = element.getAttributes();
			while (attributes.size() > 0)
				personElement.setAttribute(((Attribute) attributes.get(0)).detach());
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}	
	}

	/**
	 * Empties the element in place through JDOM's live lists, so every holder of the reference
	 * sees the empty person.
	 */
	public void clearPerson(Element personElement)
	{
		personElement.getChildren().clear();
		personElement.getAttributes().clear();	
	}

	/**
	 * Copies the search fields into the context: the first name goes through toProperCase, the
	 * surname through surnameExceptions, and postcode, email and phone are copied as given.
	 * Neither name may be null, since toProperCase lower-cases it.
	 */
	public void prePopulateNewPerson(DlgPersonSearchResult.Result result, PersonContext context)
	{
		context.firstName = toProperCase(result.getFirstName());
		
		context.surname = surnameExceptions(result.getSurname());
		
		context.postcode = result.getPostCode();
		context.email = result.getEmail();
		context.mainPhone = result.getPhone();	
	}
	
	
	/**
	 * Drops empty attributes from the person, locn, member and loyalty elements, phone numbers
	 * with empty text, and loyalty children without rcidx, such as buildXml's removal markers.
	 * Each loop runs backwards because removing from a live JDOM list shifts the entries after it.
	 */
	private void cleanPerson(Element person)
	{
		List<?> attributes = person.getAttributes();
		int t;
		for (t = attributes.size() - 1; t >= 0; t--)
			if (((Attribute) attributes.get(t)).getValue().equals(""))
				person.removeAttribute((Attribute) attributes.get(t));
		
		if (person.getChild("locn") != null) {
			attributes = person.getChild("locn").getAttributes();
			for (t = attributes.size() - 1; t >= 0; t--)
				if (((Attribute) attributes.get(t)).getValue().equals(""))
					person.getChild("locn").removeAttribute((Attribute) attributes.get(t));
			
			List<?> phonenums = person.getChild("locn").getChildren("phonenum");
			for (t = phonenums.size() - 1; t >= 0; t--)
				if (((Element) phonenums.get(t)).getText().equals(""))
					person.getChild("locn").removeContent((Element) phonenums.get(t));
		}
		
		if (person.getChild("member") != null) {
			attributes = person.getChild("member").getAttributes();
			for (t = attributes.size() - 1; t >= 0; t--)
				if (((Attribute) attributes.get(t)).getValue().equals(""))
					person.getChild("member").removeAttribute((Attribute) attributes.get(t));
		}
		
		List<?> loyalties = person.getChildren("perloyalty");
		for (t = loyalties.size() - 1; t >= 0; t--) {
			if (((Element) loyalties.get(t)).getAttribute("rcidx") == null)
				person.removeContent((Element) loyalties.get(t));
			else {
				attributes = ((Element) loyalties.get(t)).getAttributes();
				for (int j = attributes.size() - 1; j >= 0; j--)
					if (((Attribute) attributes.get(j)).getValue().equals(""))
						((Element) loyalties.get(t)).removeAttribute((Attribute) attributes.get(j));
			}
		}

	}
	
	/**
	 * Validates a Capillary customer result and returns an error message.
	 * @param capillaryResult the Capillary customer result.
	 * @return An error message if any, otherwise the empty string.
	 */
	private String validateCapillaryResult(CapillaryResult capillaryResult) {
		// A null result means the customer could not be read, and a failed status returns the
		// server's message; the empty string means valid.
		String errorMsg = "";
		if (capillaryResult == null) {
			errorMsg = SP.getRS("capillary_failed_GetCustomer");
			return errorMsg;
		}
		if (!capillaryResult.response.status.success) {
			errorMsg = capillaryResult.response.status.message;
			return errorMsg;
		}
		return errorMsg;
	}
	
	/**
	 * Validates a capillary customer and returns an error message.
	 * @param capillaryCustomer the capillary customer to validate.
	 * @return The capillary customer error message if invalid. Otherwise the empty string.
	 */
	private String validateCapillaryCustomer(CapillaryCustomer capillaryCustomer) {
		// Checks run in order: both names, then at least one of email and mobile, then a loyalty
		// type. The first failure's message is returned.
		String errorMsg = "";
		if (StringUtils.isNullOrEmpty(capillaryCustomer.getFirstName()) || StringUtils.isNullOrEmpty(capillaryCustomer.getLastName())) {
			errorMsg = SP.getRS("capillary_failed_EmptyNewCustomer");
			return errorMsg;	
		}
		if (StringUtils.isNullOrEmpty(capillaryCustomer.getEmail()) && StringUtils.isNullOrEmpty(capillaryCustomer.getMobile())) {
			errorMsg = SP.getRS("capillary_failed_EmptyContactDetail");
			return errorMsg;
		}
		if (StringUtils.isNullOrEmpty(capillaryCustomer.getLoyaltyTypeIdx())) {
			errorMsg = SP.getRS("capillary_loyaltytype_not_setup", capillaryCustomer.getCustomerType());
			return errorMsg;
		}
		
		return errorMsg;
	}
	
	/**
	 * Creates a person based on a Capillary JSON string.
	 * @param capillaryJson the JSON to create the person from.
	 * @param person the person XML element.
	 * @param container the container to store the updated context.
	 * @return true if the operation completed successfully, otherwise false.
	 */
	public boolean CreateCapillaryPerson(String capillaryJson, Element person, ContextContainer container) {
		String errorMsg = "";
		final CapillaryResult capillaryResult = CapillaryUtils.loadCapillaryResult(capillaryJson);
		
		// The JSON is parsed once, and the first validation error is shown before the element is
		// touched.
		errorMsg = validateCapillaryResult(capillaryResult);
		if (!StringUtils.isNullOrEmpty(errorMsg)) {
			DlgMessage.showMessage(parent, errorMsg, SP.getRS("capillary_failed_title"), 0);
			return false;
		}

		CapillaryCustomer capillaryCustomer = new CapillaryCustomer();
		capillaryCustomer = CapillaryUtils.getCapillaryCustomer(capillaryResult);
		errorMsg = validateCapillaryCustomer(capillaryCustomer);
		if (!StringUtils.isNullOrEmpty(errorMsg)) {
			DlgMessage.showMessage(parent, errorMsg, SP.getRS("capillary_failed_title"), 0);
			return false;
		}
		
		// Builds only names, email, mobile and one loyalty card; unlike buildXml, it adds no
		// member, reference or custom data child.
		person.setAttribute("firstname", capillaryCustomer.getFirstName());
		person.setAttribute("surname", capillaryCustomer.getLastName());
		
		// Build Capillary customer to be passed into POS
		Element locn = new Element("locn");
		Element perloyalty = new Element("perloyalty");
		Element phonenum = new Element("phonenum");
		Element email = new Element("phonenum");
		
		if (!StringUtils.isNullOrEmpty(capillaryCustomer.getEmail())) {
			email.setAttribute("phonetyidx", "159"); // Email Type ID
			email.addContent(capillaryCustomer.getEmail());
			locn.addContent(email);
		}
		
		if (!StringUtils.isNullOrEmpty(capillaryCustomer.getMobile())) {
			phonenum.setAttribute("phonetyidx", "154"); // Mobile Type ID
			phonenum.addContent(capillaryCustomer.getMobile());
			locn.addContent(phonenum);
		}
		
		// The loyalty card uses the customer's loyalty type, with its external id as the card
		// number.
		perloyalty.setAttribute("rcidx", capillaryCustomer.getLoyaltyTypeIdx());
		perloyalty.setAttribute("cardno", capillaryCustomer.getExternalId());

		person.addContent(locn);
		person.addContent(perloyalty);
		
		boolean success = true;
		SaveResult saveResult;
		// Call save online saveperson
		saveResult = saveCapillaryPerson(true, capillaryJson, person, container, capillaryCustomer);
		
		// Returns true once the online save succeeds, with a local save following when there was
		// no saveError. An online failure shows the customer's stored error, if any, after the
		// generic message.
		if (saveResult.success) {
			if (!saveResult.saveError) {
				// Save locally
				 saveResult = saveCapillaryPerson(false, capillaryJson, person, container, capillaryCustomer);
			}
		} else {
			// Online save failed, show the error and return false
			DlgMessage.showMessage(parent,
					SP.getRS("Person_Online_Update_Failed") + (StringUtils.isNullOrEmpty(capillaryCustomer.errorMsg) 
							? "" : capillaryCustomer.errorMsg),
							StoreParams.res.getString("Stop"),
					0);
			return false;
		}
		return true;
	}
	
	/**
	 * Saves a Capillary person.
	 * @param online whether to attempt to save online.
	 * @param capillaryJson the capillary JSON to save.
	 * @param person the person XML element.
	 * @param container the context holder.
	 * @param capillaryCustomer the capillary customer information.
	 * @return the save result status.
	 */
	private SaveResult saveCapillaryPerson(boolean online, String capillaryJson, Element person, ContextContainer container, CapillaryCustomer capillaryCustomer)
	{
		// Mirrors save without dialogs: errors go into capillaryCustomer.errorMsg for the caller
		// to show, and a single matching person is loaded into the container and counted as
		// success.
		final XMLOutputter outx = new XMLOutputter();
		SaveResult saveResult = new SaveResult();
		saveResult.success = false;
		saveResult.saveError = false;
		
		try
		{
			frParent.setCursor(StoreParams.waitCursor);
			final XMLOutputter xmlOut = new XMLOutputter();
			boolean queryResult = true;
			
			if (online) {
				
				// get a prefetch reply from server so we can get all the id's this new person needs
				final Element prefetch = SP.sParams.OnlineQueryProvider.getOnlineQuery(
						"saveperson", xmlOut.outputString(person) + (char) 3 + "prefetch").getXML();
				if (prefetch == null)
					return saveResult;	// There has been an error, no further processing possible

				if (!prefetch.getAttributes().isEmpty()) {
					// Unlike save, the peridx and locnidx prefetch ids are copied whenever the
					// reply has any attribute at all.
					person.setAttribute("prefetch_peridx", prefetch.getAttributeValue("peridx"));
					person.getChild("locn").setAttribute("prefetch_locnidx", prefetch.getAttributeValue("locnidx"));
					Element phoneNumbers = prefetch.getChild("phonenumbers");
					if (phoneNumbers != null) {
						Iterator<?> i = phoneNumbers.getChildren().iterator();
						while (i.hasNext()) {
							Element prefetchPhoneNum = (Element) i.next();
							Element phoneNum = (Element) XPath.selectSingleNode(person, "locn/phonenum[@phonetyidx='" +
								prefetchPhoneNum.getAttributeValue("phonetyidx") + "']");
							if (phoneNum != null) {
									phoneNum.setAttribute("prefetch_phonenumidx",
									prefetchPhoneNum.getAttributeValue("phonenumidx"));
							}
						}
					}
				}
				
				if (prefetch.getAttribute("memidx") != null) {
					person.getChild("member").setAttribute("prefetch_memidx", prefetch.getAttributeValue("memidx"));
				}
				
				if (prefetch.getAttribute("loyalidx") != null) {
					List<?> loyalties = person.getChildren("perloyalty");
					String[] idxes = prefetch.getAttributeValue("loyalidx").split(",");
					for (int i = 0, pos = 0; i < idxes.length; i++) {
						while (pos < loyalties.size()) {
							Element loyalty = (Element) loyalties.get(pos++);
							if (loyalty.getAttribute("loyalidx") == null) {
								loyalty.setAttribute("prefetch_loyalidx", idxes[i]);
								break;
							}
						}
					}
				}
				
				// Now send on as usual
				SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery(
					"saveperson", xmlOut.outputString(person) + (char) 3 + SP.sParams.getStoreIdx()).getXML();
				if (SP.sParams.root == null)
				{
					queryResult = false;
				}
			} else {
				// Save locally
				queryResult = SP.sParams.getXML(frParent, "saveperson", xmlOut.outputString(person) +
					(char) 3 + SP.sParams.getStoreIdx(), false);
			}
			
			if (queryResult) {
				Element idxs = SP.sParams.root;
	
				// A list of people means matching persons were found
				if (idxs.getName().equals("people")) {					
					// More than one match is an error here, because no dialog is offered to
					// choose; CreateCapillaryPerson shows the fixed message.
					if (idxs.getChildren("person").size() > 1) {
						// Set error message and quit customer matching
						capillaryCustomer.errorMsg = "More than one matching person found and should not be a valid case for Capillary";
						saveResult.saveError = true;
						return saveResult;
					} else {
						// load up person call
						Element loadedPerson = idxs.getChild("person");
						long actualPeridx = XMLUtils.getLongValue(loadedPerson, "pos_idx");
						if (actualPeridx != 0 &&
							XMLUtils.getLongValue(loadedPerson, "widx") == SP.sParams.getStoreIdx()) {
							loadedPerson.setAttribute("peridx", String.valueOf(actualPeridx));
						}
						// A single match replaces the element's content with that person and
						// reports success, so CreateCapillaryPerson then saves it locally too.
						container.context = loadPerson(String.valueOf(actualPeridx), online, person, loadedPerson);
						saveResult.success = true;
						return saveResult;
					}
				}
				else {
					person.setAttribute(idxs.getAttribute("peridx").detach());
					if (idxs.getChild("locn") != null) {
						Element lidxs = idxs.getChild("locn");
						person.getChild("locn").setAttribute(lidxs.getAttribute("locnidx").detach());
						List<?> phonenums = person.getChild("locn").getChildren("phonenum");
						for (int i = 0; i < phonenums.size(); i++) {
							Element phonenum = (Element) phonenums.get(i);
							if(phonenum.getAttribute("phonenumidx") == null) {
								phonenum.setAttribute(PersonUtils.getPhone(idxs, PersonUtils.PhoneType.getPhoneType(
									phonenum.getAttribute("phonetyidx").getValue())).getAttribute("phonenumidx").detach());
							}
						}
					}

					// make sure no card numbers have been used
					List<?> loyals = person.getChildren("perloyalty");
					List<?> loyalidxs = idxs.getChildren("perloyalty");
					int idxsCnt = 0;
					// Same positional card check as in save, but the message goes into errorMsg
					// instead of a dialog.
					for (int i = 0; i < loyals.size(); i++) {
						Element loyalty = (Element) loyals.get(i);
						if ((idxsCnt < loyalidxs.size()) &&
							(((Element) loyalidxs.get(idxsCnt)).getAttribute("error") != null)) {
							// cardno already being used, add error message
							String errorMsg = MessageFormat.format(
								StoreParams.res.getString("cardNo_used"), loyalty.getAttributeValue("cardno"), "\n");
							
							capillaryCustomer.errorMsg = errorMsg;
							saveResult.saveError = true;
							saveResult.success = false;
							return saveResult;
						}
						if (loyalty.getAttribute("rcidx") != null) {
							loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("loyalidx").detach());
							loyalty.setAttribute(((Element) loyalidxs.get(idxsCnt)).getAttribute("cardno").detach());
							idxsCnt++;
						}
					}	
				}
								
				saveResult.success = true;
			}
		} catch (Exception e) {
            PosUtils.logError(e);
        }
		finally
		{
			frParent.setCursor(StoreParams.normalCursor);	
		}

		return saveResult;
	}

	/**
	 * Creates or updates a person in the remote POS.
	 * @param context
	 * @param jsPerson
	 * @param personElement
	 * @param newContext
	 * @return true on success.
	 */
	public boolean createOrUpdatePerson(PersonContext context, JSPerson jsPerson, Element personElement, ContextContainer newContext)
	{
	    // We have a result and it has come form an account card so we may have some add button
    	// operation which may involve the person search result dialogue.
    	if (frParent.frameType == 10 &&
    			!StringUtils.isNullOrEmpty(accountCustIdx) &&
    			!StringUtils.isNullOrEmpty(jsPerson.getPerIdx()) &&
            	!accountCustIdx.equals(String.valueOf(jsPerson.getCustIdx()))) {
            // With frame type 10 and an account customer, an existing person of another customer
            // is refused; the message names the customer shown in the sales panel.
            DlgMessage.showMessage(parent, MessageFormat.format(
            		SP.getRS("Selected_person_does_not_belong_to_account"),
            		((PaSales) frParent.paBody).tfCust.getText()),
            		SP.getRS("Stop"), 0);
        	return false;
        } // else selected person has passed validation.

        // Guest accounts can't be edited here
        if (isGuestAccount(personElement)) {
            // Guest accounts, flagged by guest_account equal to 1, are never saved from here.
            DlgMessage.showMessage(parent,
        			StoreParams.res.getString("No_Edit_Guest_Person"),
        			StoreParams.res.getString("Stop"), 0);
            return false;
        }
        
        // Check that we can edit person
        if (StringUtils.isNullOrEmpty(jsPerson.getPerIdx())) { // We only check for a create
            // Creating a person needs person maintenance security 1. The passed context is then
            // replaced by an empty one, so validatePerson treats every entered phone and email as
            // changed.
            if (!security.getPersonMaintSec(1)) {
            	DlgMessage.showMessage(parent,
            			StoreParams.res.getString("No_Add_Person_Security"),
            			StoreParams.res.getString("Stop"), 0);
                return false;
            }
            context = new PersonContext();
        }
        
        // We can't edit staff even if we have the general person security
        if (!StringUtils.isNullOrEmpty(jsPerson.getPerIdx())
    			&& (!StringUtils.isNullOrEmpty(context.memIdx)
    				&& !security.getSalesRepSec(2))) {
    		// Editing a person with a member index also needs sales-rep security 2, and editing
    		// anyone needs person maintenance security 2.
    		DlgMessage.showMessage(parent,
					StoreParams.res.getString("No_Edit_Staff_Security"),
					StoreParams.res.getString("Stop"), 0);
    		return false;
    	}
        if (!StringUtils.isNullOrEmpty(jsPerson.getPerIdx()) &&
        		!security.getPersonMaintSec(2)) {
        	DlgMessage.showMessage(parent,
        			StoreParams.res.getString("No_Edit_Person_Security"),
        			StoreParams.res.getString("Stop"), 0);
            return false;
        }		
		
		// Validation and address verification both run before the element is touched, so a
		// rejection leaves it as it was; verification runs only when an address field changed.
		if (!validatePerson(context, jsPerson))
			return false;
		
		if (hasAddressChanged(context, jsPerson))
		{
			if (!verifyAddress(jsPerson))
				return false;
		}
		
		// Check whether we might want to sign them up for rewards
		final RewardsProgram signUpProgram =
			(!frParent.getUser().isTraningUser() &&
			!isGuestAccount(personElement) &&
			usingRewards &&
			StringUtils.isNullOrEmpty(context.rewardsProgramIdx) ?
				checkForRewardsSignUp() : null);
        
		// Reset the person element only for a new person
		if (StringUtils.isNullOrEmpty(jsPerson.getPerIdx())) {
			// The rewards program was chosen above, before the element is cleared. It is offered
			// only to non-training users, for non-guest people without a program. For a new
			// person, the fresh context reaches the caller through newContext, and the element is
			// emptied so buildXml starts from nothing.
			newContext.context = context;
			clearPerson(personElement);
		}

		// active is true here; only deletePerson writes false.
		buildXml(jsPerson, personElement, context, true);
		
		boolean success = true;
		// Training users skip every save, yet still reach the clean-up, context update and true
		// result below.
		if (!frParent.getUser().isTraningUser()) {
			// Save the person remotely now
			SaveResult saveResult;
			// The online save comes first. Only an online success without saveError is followed by
			// the same save locally, and the promo cache purge flag is set after any online
			// success.
			saveResult = save(true, jsPerson, personElement, newContext); // Save online
	        if (saveResult.success) {
	        	if (!saveResult.saveError) {
	        		saveResult = save(false, jsPerson, personElement, newContext); // Save Locally
	        	}
	        	SP.sParams.setPromoCachePurgeFlag(true);
	        } else {
	        	// Existing people have no offline fallback: a failed update is reported unless a
	        	// match dialog already dealt with it. New people are saved offline-only, unless
	        	// the online attempt already ended with saveError.
	        	if (!StringUtils.isNullOrEmpty(jsPerson.getPerIdx())) {
		        	// An existing person could not be updated online
		        	if (!saveResult.matchingError) {
		        		DlgMessage.showMessage(parent,
		        				SP.getRS("Person_Online_Update_Failed"),
		        				StoreParams.res.getString("Stop"),
		        				0);
		        	}
		        	saveResult.saveError = true;
	        	} else {
		        	// We can't save online so save on local client PC for later upload when we are online again
		        	if (!saveResult.saveError)
		        		saveResult.saveError = !offlineOnlySave(personElement);
	        	}
	        }
			// When a local save ran, its outcome decides this, because saveResult was replaced by
			// its result.
			success = !saveResult.saveError;
		}

		// && binds tighter than ||, so a non-training save that produced no peridx returns false,
		// and any failure returns false as well, leaving the dialog open.
		if (personElement.getAttribute("peridx") == null && !frParent.getUser().isTraningUser()
			|| !success)
			return false;	// Not saved so return false and leave the dialog open.

		// If we got this far we have all the info which might need to be returned to the database
		// and then some so before we leave let's give up some juj-juice by chopping off all the
		// attributes and children from the xml of the person which have no data
		cleanPerson(personElement);	
		
		// Update the context with the data that has been saved
		PersonContext.updateContextFromPersonXml(personElement, context, attributes);

		// Rewards Sign up, only if the save was otherwise successful
		if (signUpProgram != null)
			rewardsSignUp(context, signUpProgram, personElement);

		return true;
	}

	/**
	 * Accepts a person in the remote POS.
	 * 
	 * @param context
	 * @param person
	 * @return true on success.
	 */
	public boolean acceptPerson(PersonContext context, Element person) {

		// We have a result and it has come from an account card so we may have some add button
    	// operation which may involve the person search result dialogue.
    	if (frParent.frameType == 10 &&
    			!StringUtils.isNullOrEmpty(accountCustIdx) &&
    			!StringUtils.isNullOrEmpty(context.perIdx) &&
            	!accountCustIdx.equals(String.valueOf(context.custIdx))) {
            // Same account ownership check as createOrUpdatePerson, using the context's ids.
            DlgMessage.showMessage(parent, MessageFormat.format(
            		SP.getRS("Selected_person_does_not_belong_to_account"),
            		((PaSales) frParent.paBody).tfCust.getText()),
            		SP.getRS("Stop"), 0);
        	return false;
        } 
		
		// Accepts without saving; a person with no peridx is accepted only for training users, and
		// cleanPerson then strips empty values.
		if (person.getAttribute("peridx") == null &&
				!frParent.getUser().isTraningUser())
			return false;

		cleanPerson(person);
		return true;
	}
	
	/**
	 * History search for selected history type
	 * 
	 * @param perIdx Person ID
	 * @param allStores History search scope, true for all stores, false for only this store
	 * @return True if search performed, false if failed.
	 */
	public boolean historySearch(String perIdx, boolean allStores)
	{
		// Show dialog for Filter Options
		StringBuffer sWhere = new StringBuffer();
		// True only when the user picks a result and the follow-up menu is populated.
		boolean bResult = false;

		// Searching all stores needs history-all-stores security 0 and a live connection; either
		// failure shows a message and returns false.
		if (allStores && !security.getHistoryAllStoresSec(0)) {
    		DlgMessage.showMessage(parent, StoreParams.res.getString("no_security"),
					StoreParams.res.getString("Insufficient_security"), -1, 0);
    	} else if (allStores && !SP.sParams.checkIConn()) {
    		DlgMessage.showMessage(parent, StoreParams.res.getString("must_be_online"),
					StoreParams.res.getString("Offline"), -1, 0);
    	} else {

    		// The filter dialog offers transaction number, reference, product code and dates. It
    		// appends its conditions to sWhere and writes "OK" into result when confirmed.
    		HistoryOptions options = new HistoryOptionsBuilder()
    			.transactionNumber()
    			.referenceNumber()
    			.productCode()
    			.transactionDates()
    			.build();

			final StringBuffer result = new StringBuffer();
			final DlgHistoryFilter histFilter = new DlgHistoryFilter(frParent,
					StoreParams.res.getString("Person_History_Search_Filter"),
					SP.sParams.checkIConn(),
					options,
					sWhere, result);
			histFilter.setVisible(true);

			if (result.toString().equals("OK") ) {

				// Now do the search using the selected options
				final BJTextField searchField = allStores ?
						SP.sParams.tfHistAll : SP.sParams.tfHistStore;
				parent.setCursor(StoreParams.waitCursor);
				
				try {
					if (SP.sParams.checkIConn()) {
						String sExtraWhere;
						// Online, a negative perIdx is matched through POS_PERIDX of active people
						// at this store, so "-12" at store 3 adds "P.WIDX = 3 AND P.POS_PERIDX =
						// -12". Any other value is matched directly against CLIENTIDX. Both forms
						// exclude inactive rows and TR_TYPE 614 rows that have a NOTES1 value.
						if (PosUtils.longVal(perIdx) < 0) {
							sExtraWhere = "H.VHIDX = H.VHIDX AND H.\"ACTIVE\" > 0 AND decode(H.TR_TYPE, 614, H.NOTES1, NULL) IS NULL " +
									"AND H.CLIENTIDX IN( SELECT P.PERIDX FROM PERSON P WHERE P.ACTIVE = 1 AND P.WIDX = " +
									SP.sParams.getStoreIdx() + " AND P.POS_PERIDX = " + PosUtils.longVal(perIdx) + ") ";
						 }
						else {
							sExtraWhere = "H.VHIDX = H.VHIDX AND H.\"ACTIVE\" > 0 AND decode(H.TR_TYPE, 614, H.NOTES1, NULL) IS NULL " +
									"AND H.CLIENTIDX = " + PosUtils.longVal(perIdx) + " ";
						}
						// Without allStores, the search is limited to rows whose H.WIDX is this
						// store.
						sExtraWhere = sExtraWhere + (allStores ? "" : " AND H.WIDX = " + SP.sParams.getStoreIdx());
						// A field already bound to a server only gets its where clause replaced;
						// otherwise its cache is set up first.
						if (searchField.getToServ() != null)
							searchField.setWhere(sExtraWhere + sWhere.toString() + SP.sParams.sWhseRefSecWhereRETAIL);
						else {
							searchField.setCache(SP.sParams.cacher, SP.sParams.iconn, 265L,
							"382,367,368,369,370,371,372,375,861,961",
							"", sExtraWhere + sWhere.toString() + SP.sParams.sWhseRefSecWhereRETAIL);
						}
					}
					else {
						// Search the person history in the local database
						String sExtraWhere = "H.COMPLETE > 0 AND H.\"ACTIVE\" > 0 AND (H.TR_TYPE != 614 OR H.NOTES1 IS NULL)  AND H.CLIENTIDX = " + PosUtils.longVal(perIdx);
					
						// The local search uses the same exclusions plus COMPLETE > 0, with no
						// store filter; a field already on a local cache only has its where clause
						// replaced.
						if ((searchField.getCacher() != null) &&
							(searchField.getToServ() == null))
							searchField.setWhere(sExtraWhere + sWhere.toString() + SP.sParams.sWhseRefSecWhereRETAIL);
						else
							searchField.setCache(SP.sParams.cacher, 661L,
								"922,923,924",
								"RET_TRANH H " +
									"LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 " +
									"LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX " +
									"LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX " +
									"LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX",
								sExtraWhere + sWhere.toString() + SP.sParams.sWhseRefSecWhereRETAIL);
					}
				} finally {
					parent.setCursor(StoreParams.normalCursor);
				}
				searchField.clear();
				searchField.setShowSearchForOneResult(true);
				// The connection state is sampled before the search, so a connection lost during
				// it can be reported afterwards.
				boolean wasOnline = SP.sParams.checkIConn();
				searchField.doSearch(parent);
				
				if (wasOnline && !SP.sParams.checkIConn()) {
					DlgMessage.showMessage(parent,
						StoreParams.res.getString("online_search_error"),
						StoreParams.res.getString("Error"), -1, 0);
				}
				
				// Single-result display is switched off again, so it stays limited to this search.
				searchField.setShowSearchForOneResult(false);
				
				// Launch the relevant after search menu actions
				if (!searchField.getText().equals("")) {
					parent.setCursor(StoreParams.waitCursor);
					try {
						// The field's idx and its text without the first character are passed on
						// to populate the frame menu.
						frParent.menu.populate(frParent, (int) searchField.getidx(), searchField.getText().substring(1));
						bResult = true;
					} finally {
						parent.setCursor(StoreParams.normalCursor);
					}
				}
			}
		}
		
		return bResult;
	}
		
	/**
	 * Writes the person with active set to 0 through the same saveperson requests, online and then
	 * locally, without checking either result; training users skip both. Returns false for an
	 * unsaved person, for a member when staff security 3 is missing, for guest accounts, or for
	 * any confirmation answer other than button 0.
	 */
	public boolean deletePerson(PersonContext context, JSPerson jsPerson, Element personElement) 
	{
		if (StringUtils.isNullOrEmpty(jsPerson.getPerIdx())) {
			return false;
		}
		
		// We can't delete staff even if we have the general person security
		if (!StringUtils.isNullOrEmpty(jsPerson.getMemIdx())) {
			if (!security.getSalesRepSec(3)) {
				DlgMessage.showMessage(parent, StoreParams.res.getString("No_Edit_Staff_Security"),
						StoreParams.res.getString("Stop"), 0);
				return false;
			}
		}
		
		// Guest accounts can't be edited here
		if (isGuestAccount(personElement)) {
			DlgMessage.showMessage(parent, 
							StoreParams.res.getString("No_Edit_Guest_Person"),
							StoreParams.res.getString("Stop"), 0);
			return false;	
		}
		
		if (DlgMessage.showMessage(frParent, StoreParams.res.getString("del_person_confirm"), 
					StoreParams.res.getString("del_person"), 0, 2) != 0)
			return false;

		try {
			buildXml(jsPerson, personElement, context, false);
			
			// Let's not save if the user is in training mode
			if (!frParent.getUser().isTraningUser()) {
				final XMLOutputter outx = new XMLOutputter();
				
				// Save the info online
				SP.sParams.OnlineQueryProvider.getOnlineQuery("saveperson", outx.outputString(personElement) + (char) 3 +	SP.sParams.getStoreIdx()).getXML();

				// Save the info locally as well
				SP.sParams.getXML(frParent, "saveperson", outx.outputString(personElement) +
					(char) 3 + SP.sParams.getStoreIdx(), false);
			}
			
			// Chop off all the attributes and children from the xml of the person which have no data
			if (personElement.getAttribute("peridx") != null || frParent.getUser().isTraningUser())
				cleanPerson(personElement);
			return true;
		}
		catch (Exception ex) {
			PosUtils.logError(ex);
			return false;
		}
		
	}
	
	/**
	 * Signs the saved person up through the rewards API, then copies the new account into the
	 * context and puts the account index and immediate-issue flag on the element. On failure, the
	 * API's last error is shown. perIdx must parse as a long.
	 */
	private boolean rewardsSignUp(PersonContext currentContext, RewardsProgram program, Element personElement) {
		
		final IRewardsApiManager apiManager = RewardsApiFactory.getApiManager();
		if (apiManager.signUp(Long.valueOf(currentContext.perIdx), program.getId(), frParent.getUser()))	{	  	
			PersonContext.updateContextFromRewardsAccount(apiManager.getAccount(), currentContext);
			personElement.setAttribute(new Attribute("RewardsAccountIdx", String.valueOf(currentContext.rewardsAccountIdx)));
	    	personElement.setAttribute(new Attribute("ImmediateRewardsProcessing", String.valueOf(currentContext.rewardsProgramImmediatelyIssueRewards)));
	    	return true;
        } else {
        	DlgMessage.showMessage(parent, apiManager.getLastError(), SP.getRS("Rewards_Sign_up"));
        	return false;
        }
	}
	
	/**
	 * No programs gives null, a single program is taken without asking, and several programs are
	 * offered in DlgList with the first preselected.
	 */
	private RewardsProgram getSignUpProgram() {
		if (rewardPrograms.size() > 0) {
			final RewardsProgram program;
			if (rewardPrograms.size() == 1) {
				program = rewardPrograms.elementAt(0);
			} else {
				final Object[] programsArray = rewardPrograms.toArray();
				program = (RewardsProgram) DlgList.showDialog (frParent, 
		        		SP.getRS("Select_Rewards_Program"), SP.getRS("Rewards_Program"),
	                    programsArray, programsArray[0], true);
			}
			
			return program;
		}
		return null;
	}
	
	/**
	 * Manual sign-up, available only for a person that already has a peridx.
	 */
	public boolean rewardsSignUp(PersonContext currentContext, Element personElement) {
		if (StringUtils.isNullOrEmpty(currentContext.perIdx))
			return false;
		
		final RewardsProgram program = getSignUpProgram();
		if (program != null) {
			return rewardsSignUp(currentContext, program, personElement);
		}
		
		return false;

	}
	
	/**
	 * Opens the redemption dialog for a saved person; true only means the dialog was shown.
	 */
	public boolean manualRewardsRedeem(PersonContext currentContext) {
		if (StringUtils.isNullOrEmpty(currentContext.perIdx))
			return false;
		
		new RewardsAdjustDlg(frParent, SP.getRS("Rewards_Manual_Redemption"),
				currentContext, RewardsAdjustType.REDEEM);
		
		return true;
	}
	
	/**
	 * Opens the reissue dialog, with maxAmount and parentIdx passed through; true only means the
	 * dialog was shown.
	 */
	public boolean manualRewardsReissue(PersonContext currentContext, double maxAmount, String parentIdx) {
		if (StringUtils.isNullOrEmpty(currentContext.perIdx))
			return false;
		
		new RewardsAdjustDlg(frParent, SP.getRS("Rewards_Manual_Reissue"),
				currentContext, RewardsAdjustType.REISSUE, maxAmount, parentIdx);

		return true;
	}
	
	/**
	 * Returns the program to sign up to, or null. With auto sign-up, a user who passes the rights
	 * check is signed up without a prompt. When PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM is on,
	 * that check is hasRewardsAssignSec(2) instead of getRewardsAssignSec(2). A failed check falls
	 * through to the prompt.
	 */
	private RewardsProgram checkForRewardsSignUp() {
		// Sign up without prompting when auto sign-up is enabled
       if (RewardsUtils.isAutoSignup()) {
           if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM)) {
        	    if (security.hasRewardsAssignSec(2))
        	    	return getSignUpProgram();
			} else {
				 if (security.getRewardsAssignSec(2))
					 return getSignUpProgram();
			}
       }

        // The prompt is shown when the user has the right or the override setting is on, and
        // button 0 accepts; after acceptance, the same rights check as above decides.
        final boolean accepted = (security.getRewardsAssignSec(2) || SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM))
                && DlgMessage.showMessage(
                    parent,
                    SP.getRS("Rewards_Sign_Up_Prompt_Message"),
                    SP.getRS("Rewards_Sign_Up_Prompt_Title"),
                    0,
                    3) == 0;
        
        if (accepted) {
        	if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM)) {
        	    if (security.hasRewardsAssignSec(2))
        	    	return getSignUpProgram();
			} else {
				 if (security.getRewardsAssignSec(2))
					 return getSignUpProgram();
			}
        }
        
        return null;
	}
	
	/**
	 * Case-insensitive lookup of the enrollment ID in the client database; any error is logged and
	 * counts as not registered. The statement and result set are closed in finally blocks.
	 */
	private boolean isFingerPrintRegistered(final String key) {
		try {
			final PreparedStatement pstmt = SP.sParams.conn.prepareStatement("SELECT 1 FROM FINGERPRINT_ENROLLMENTS WHERE UPPER(ID) = ?");
			try {
				pstmt.setString(1, key.toUpperCase());
				final ResultSet result = pstmt.executeQuery();
				try {
					return result.next();
				}
				finally {
					if (result != null)
						result.close();
				}
			}
			finally {
				if (pstmt != null)
					pstmt.close();
			}
		}
		catch (Exception e) {
			PosUtils.logError(e);
		}
		return false;
	}
		
	/**
	 * Enrols a fingerprint under the upper-cased member code. Reserved codes are ignored, an empty
	 * code shows a prompt, and nothing happens unless fingerprint login is on and a provider is
	 * set. An existing enrollment needs button 0 in the confirmation before enrolling again. ERROR
	 * and DUPLICATE results show messages, and any other result finishes silently.
	 */
	public void scanFingerPrint(final String memName) {
		
		if (isInternalUserCode(memName))
			return;
		
        if (!StringUtils.isNullOrEmpty(memName)) {
        	
        	if (SP.sParams.bUsingFingerprintLogin && 
        			SP.sParams.FingerprintProvider != null)
    		{
        		String key = memName.toUpperCase();
        		try {
        			if (isFingerPrintRegistered(key)) {
        				if (DlgMessage.showMessage(frParent,
 					           MessageFormat.format(StoreParams.res.getString("fingerprint_already_exists"), key, "\n"),
 					           StoreParams.res.getString("Stop"),
 					           0,
 					           3) != 0)
        					return;
        			}
	
        			UareUFingerprintProvider.EnrollmentResult result = SP.sParams.FingerprintProvider.performEnrollment(key);
        			switch (result) {
	        			case ERROR:
	        				DlgMessage.showMessage(frParent,
	     					           StoreParams.res.getString("Fingerprint_Scanner_Registration_failed"),
	     					           StoreParams.res.getString("Stop"),
	     					           0);
	        				break;
	        			case DUPLICATE:
	        				DlgMessage.showMessage(frParent,
	     					           MessageFormat.format(
	     					            		StoreParams.res.getString("fingerprint_already_used"),
	     					            		"\n"),
	     					           StoreParams.res.getString("Stop"),
	     					           0);
	        				break;
        			}
            	}
				catch (Exception ex) {
					PosUtils.logError(ex);
				}
    		}
        } else {
        	DlgMessage.showMessage(frParent,
				           StoreParams.res.getString("Enter_SCode2"),
				           StoreParams.res.getString("Stop"),
				           0);
        }		
	}	
	
	/**
	 * A person counts as a guest only when the guest_account attribute reads as 1.
	 */
	public static boolean isGuestAccount(Element personElement) {
		return XMLUtils.getLongValue(personElement, "guest_account") == 1;
	}
	
	/**
	 * Lower-cases and trims, then upper-cases each ASCII letter that starts the string or follows
	 * a non-letter. Example: "  mary-JANE o'neil " becomes "Mary-Jane O'Neil". Non-ASCII letters
	 * count as separators, so the letter after one is capitalised. A null input throws.
	 */
	public static String toProperCase(String s)
	{
		StringBuffer sb = new StringBuffer(s.toLowerCase().trim());
		boolean bUpper = true;
		for (int i = 0; i < sb.length(); i++) {
			if ((sb.charAt(i) >= 'A' && sb.charAt(i) <= 'Z') 
					|| (sb.charAt(i) >= 'a' && sb.charAt(i) <= 'z') ) {
				if (bUpper)
					sb.replace(i, i + 1, String.valueOf(sb.charAt(i)).toUpperCase());
				bUpper = false;
			} else {
				bUpper = true;
			}
		}

		return sb.toString();
	}
	
	/**
	 * Converts a surname to proper case, upper-casing the letter after a leading "Mc"
	 * (so Mccarthy becomes McCarthy) and turning a leading "Van Der " into "Van der ".
	 * 
	 * @param s The string to convert
	 * @return Converted string
	 */
	public static String surnameExceptions(String s)
	{
		// Example: "mccarthy" becomes "McCarthy" and "van der berg" becomes "Van der Berg". The Mc
		// rule needs at least three characters, so "mc" stays "Mc".
		s = toProperCase(s);
		if (s.length() > 2 && s.startsWith("Mc"))
			s = s.substring(0, 2) + s.substring(2, 3).toUpperCase() + s.substring(3, s.length());
		
		if (s.startsWith("Van Der ")) {
			s = "Van d" + s.substring(5, s.length());
		}
		
		return s;
	}
	
	/**
	 * The new card is added to the caller's list only when the dialog ends with SAVE; the same
	 * wrapper is returned.
	 */
	public ListWrapper<Loyalty> addLoyaltyCard(ListWrapper<Loyalty> loyalties) {
		final Loyalty newLoyalty = new Loyalty();
		DlgEditLoyalty dlg = new DlgEditLoyalty(frParent, parent, newLoyalty, loyalties, DlgEditLoyalty.EditLoyaltyMode.ADD_NEW, false);
		if (dlg.getResult() == DlgEditLoyalty.EditLoyaltyResult.SAVE) {
			loyalties.getList().add(newLoyalty);
		}
		
		dlg.dispose();
		dlg = null;
		
		return loyalties;
	}
	
	/**
	 * An unknown card id leaves the list unchanged. A manager-only card needs security 11165 for
	 * the current user, and when that is granted, the override is passed to the dialog.
	 */
	public ListWrapper<Loyalty> editLoyaltyCard(int cardId, ListWrapper<Loyalty> loyalties) {
		Loyalty loyalty = getLoyaltyByCardId(cardId, loyalties);
		if (loyalty != null) {
			boolean securityOverridden = false;
			if (loyalty.managerOnly) {
				if (Security.hasSecurity(frParent, 11165L, frParent.getUser().getMemidx(), 0, true)) {
					securityOverridden = true;
				}
				else {
					DlgMessage.showMessage(parent,
						MessageFormat.format(SP.getRS("cant_edit_manager_loyalty"), loyalty.programName),
						SP.getRS("Insufficient_security"), -1,
						0);
					
					return loyalties;
				}
			}
			DlgEditLoyalty dlg = new DlgEditLoyalty(frParent, parent, loyalty, loyalties, DlgEditLoyalty.EditLoyaltyMode.EDIT_EXISTING, securityOverridden);
			if (dlg.getResult() == DlgEditLoyalty.EditLoyaltyResult.SAVE) {
				// After SAVE, the edited fields are copied onto every entry with the same cardId.
				for (int i = 0; i < loyalties.size(); i++) {
					Loyalty editedLoyalty = loyalties.get(i);
					if (editedLoyalty.cardId == loyalty.cardId) {
						editedLoyalty.loyaltyIdx = loyalty.loyaltyIdx;
						editedLoyalty.loyaltyCode = loyalty.loyaltyCode;
						editedLoyalty.programName = loyalty.programName;
						editedLoyalty.cardNumber = loyalty.cardNumber;
						editedLoyalty.expiryDateStr = loyalty.expiryDateStr;
					}
				}
	
			}
			dlg.dispose();
			dlg = null;
		}
		
		return loyalties;
	}
	
	/**
	 * Returns the first entry with the given cardId, or null.
	 */
	private Loyalty getLoyaltyByCardId(int cardId, ListWrapper<Loyalty> loyalty) {
		for (int i = 0; i < loyalty.size(); i++) {
			if (loyalty.get(i).cardId == cardId) {
				return loyalty.get(i);
			}
		}
		return null;
	}

	/**
	 * Copies the references into a new ArrayList-backed wrapper; the Loyalty objects themselves
	 * are shared with the source list.
	 */
	public ListWrapper<Loyalty> LoyaltyToListWrapper(List<Loyalty> loyalties) {
		ListWrapper<Loyalty> loyaltyList = new ListWrapper<Loyalty>(new ArrayList<Loyalty>());
		for (Loyalty loyalty : loyalties) {
			loyaltyList.getList().add(loyalty);
		}
		return loyaltyList;
	}
	
	/**
	 * Casts each JS array element to Loyalty; on any error, it is logged and the entries converted
	 * so far are returned.
	 */
	public List<Loyalty> JsLoyaltyToList(JsArray loyalties) {
		List<Loyalty> loyaltyList = new ArrayList<Loyalty>();
		try {
            for (int i = 0; i < loyalties.length(); i++) {
                loyaltyList.add((Loyalty) loyalties.get(i));
            }
	    } catch (Exception e) {
	        PosUtils.logError(e);
	    }
	    return loyaltyList;
	}
}
