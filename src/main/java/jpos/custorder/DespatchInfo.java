/*
 * Holds the despatch details of one customer order: delivery address and contacts, carrier and
 * service type choices, packs, products and the store's return address. The constructor loads pack
 * types, the store code, the store's return location and the country of origin, and it queries the
 * shared connection SP.sParams.conn each time an instance is created. Carrier, reference-name and
 * service-type lookups query REFCODE when called, and they return a fixed default when a row is
 * missing. Modification, current-order, lock and unlock requests go through the online query
 * provider, and each reply is stored in the shared SP.sParams.root before its attributes are moved
 * into a local element and read. Setting either address line recomputes the PO box flag.
 */
package jpos.custorder;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.person.Country;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class DespatchInfo {
	/**
	 * Pairs each despatch type with the integer stored for it; mapDespatchType converts that
	 * integer back.
	 */
	public enum DespatchType{
		CUSTOMER_PICKUP(0), STORE_DESPATCH(1);
		private int m_IntValue = 0;
		DespatchType(int value) {
			m_IntValue = value;
		}
		public int getIntegerValue() {
			return m_IntValue;
		}
		/**
		 * Linear search over the constants; an integer with no match, such as 5, falls through to
		 * getDefault() and yields CUSTOMER_PICKUP instead of failing.
		 */
		public static DespatchType mapDespatchType(int intDespatchType) {
			for ( DespatchType elm : DespatchType.values())
				if (elm.getIntegerValue() == intDespatchType) return elm;

			return getDefault();
		}

		public static DespatchType getDefault() {
			return CUSTOMER_PICKUP;
		}
	}

	/**
	 * Result of getTransactionModifiedStatus; ONLINE_QUERY_FAILED also covers a reply with no
	 * last_updated attribute or a non-numeric change_pending_widx.
	 */
	public  enum OrderModifiedStatus
	{
		ORDER_NOT_MODIFIED,
		ORDER_MODIFIED,
		ONLINE_QUERY_FAILED
	}

	/**
	 * Result of getLock: LOCKED when this caller holds the lock or there is no original order,
	 * ALREADY_LOCKED when another holder is named, OFFLINE when the connection check fails.
	 */
	public enum OrderLockingStatus
	{
		UNLOCKED,
		LOCKED,
		ALREADY_LOCKED,
		ONLINE_QUERY_FAILED,
		OFFLINE
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing DespatchInfo; getLock sets
	 * OrderLockStatus on every path and sets Error to an empty string unless the server reports an
	 * error.
	 */
	public class Lock
	{
		public OrderLockingStatus OrderLockStatus;
		public String lockedByName;
		public String LockedBySystem;
		public Date LockedSince;
		public String Error;
		public boolean ErrorDontContinue;
	}

	private DespatchType despatchType = DespatchType.getDefault();
	private String orderNumber;
	private String customerOrderNumber;
	private String customerName;
	private boolean despatchSuccessful = false;
	private String readyDateTime;
	private String deliveryLocnidx;
	private String billingLocnidx;
	private String companyName;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String state;
	private String postcode;
	/**
	 * Starts as a new Country so getCountry().getCode() in getBestPhoneNumber has an object to
	 * call until a caller replaces it.
	 */
	private Country country = new Country();
	private String phone;
	private String mobile;
	private double goodsValue = 0;
	private String email;
	private String despatchLocation;
	private String dateLastModified;
	private String originalDocketNumber;
	/**
	 * Set only by LoadReturnLocation; it stays false when the query finds no row or throws.
	 */
	private boolean returnAddressExists;
	private String returnCompanyName;
	private String returnContactName;
	private String returnAddressLine1;
	private String returnAddressLine2;
	private String returnCity;
	private String returnState;
	private String returnPostcode;
	private Country returnCountry = new Country();
	private Country countryOfOrigin = new Country();
	private String returnPhone;
	private String returnEmail;
	private boolean poBox;
	private long originalVhidx;
	private UnattendedDeliveryOptions unattendedDeliveryOption;
	private String deliveryInstructions;

	/**
	 * Filled once by the constructor; products is created on first use in getProducts instead.
	 */
	private Vector<Pack> packs;
	private Vector<Product> products;
	/**
	 * Left null until set; getConnoteNumber maps null to an empty string.
	 */
	private String connoteNumber = null;
	private String carrierName = "";
	private double nonStockedDue;
	private double freightValue = 0;
	private String carrierIdx;
	private String serviceTypeIdx;
	/**
	 * Reset by setServiceTypeIdx and overridden by setFinalServiceTypeIdx, so the later of the two
	 * calls decides its value.
	 */
	private String finalServiceTypeIdx;
	private String origin;
	/**
	 * Compiled in the constructor and used by checkForPoBox on every address-line change.
	 */
	private Pattern poBoxPattern;
	private String trackingNumber;
	private ServiceLevelAgreement serviceLevelAgreement = null;
	/**
	 * When null or empty, getFinalCarrierIdx falls back to a lookup of carrierName.
	 */
	private String finalCarrierIdx;
	private LocalDate expectedDeliveryDate;
	private boolean shipFromCurrent = false;
	private String orderCurrencyCode;

	/**
	 * The two database loads catch and log their own errors, so a failed query leaves empty packs
	 * or default return fields and construction still completes.
	 */
	public DespatchInfo() {
		loadPackTypes();
		loadDespatchLocation();
		LoadReturnLocation();
		loadCountryOfOrigin();
		// Matches "p", any dots, "o", any dots, at least one whitespace, then "box", ignoring
		// case: "P.O. Box 12" and "po box" match, "POBox" does not because whitespace is required.
		poBoxPattern = Pattern.compile("p[\\.]*o[\\.]*[\\s]+box", Pattern.CASE_INSENSITIVE); //Match PO Box and P.O. Box
	}

	/**
	 * The vector is created before the query, so getPacks returns an empty vector rather than null
	 * when the query fails.
	 */
	private void loadPackTypes() {
		packs = new Vector<>();
		try (SqlQuery sql=new SqlQuery(SP.sParams.conn,
              "SELECT R.RCIDX, R.CODE, R.NAME, R.LINKIDX as WEIGHT, P.\"LENGTH\", P.WIDTH, P.DEPTH, "+
                     "P.ALT_NAME FROM REFCODE R, PACK_TYPE_EXTEND P WHERE R.RGIDX = 29 AND R.RCIDX = P.RCIDX AND "+
                     "R.\"ACTIVE\" = 1 ORDER BY R.NAME")) { 
           
            // Each active row becomes one Pack in NAME order; the WEIGHT value is read from the
            // LINKIDX column through its alias.
            while (sql.next()) {
            	Pack pt = new Pack(sql.getLong("RCIDX") , sql.getString("CODE"), sql.getString("NAME"), sql.getString("ALT_NAME"),
            			sql.getDouble("WEIGHT"), sql.getDouble("LENGTH"), sql.getDouble("WIDTH"), sql.getDouble("DEPTH"));
                packs.add(pt);
            }
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void loadDespatchLocation() {
		// The despatch location is the current store's code.
		despatchLocation = SP.sParams.getStore().getCode();
	}

	public DespatchType getDespatchType() {
		return despatchType;
	}
	public void setDespatchType(DespatchType despatchType) {
		this.despatchType = despatchType;
	}

	public String getCompanyName() {
		return StringUtils.nullToEmpty(companyName);
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getDeliveryLocnidx() {
		return deliveryLocnidx;
	}
	public void setDeliveryLocnidx(String deliveryLocnidx) {
		this.deliveryLocnidx = deliveryLocnidx;
	}
	public String getBillingLocnidx() {
		return billingLocnidx;
	}
	public void setBillingLocnidx(String billingLocnidx) {
		this.billingLocnidx = billingLocnidx;
	}

	public String getAddressLine1() {
		return StringUtils.nullToEmpty(addressLine1);
	}

	/**
	 * Setting either address line reruns checkForPoBox and overwrites any value given earlier
	 * through setPoBox.
	 */
	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
		checkForPoBox();
	}

	public String getAddressLine2() {
		return StringUtils.nullToEmpty(addressLine2);
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
		checkForPoBox();
	}

	public String getCity() {
		return StringUtils.nullToEmpty(city);
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return StringUtils.nullToEmpty(state);
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPostcode() {
		return StringUtils.nullToEmpty(postcode);
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public Country getCountry() {
		return country;
	}
	public void setCountry(Country country) {
		this.country = country;
	}
	public String getPhone() {
		return StringUtils.nullToEmpty(phone);
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMobile() {
		return StringUtils.nullToEmpty(mobile);
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	/**
	 * Checks four times in a fixed order: the mobile field, then the phone field, first as type
	 * MOBILE and then as FIXED_LINE_OR_MOBILE. The first number that passes is returned in E.164
	 * form. For example, with an empty mobile and a phone that parses as a valid mobile for the
	 * country, the second check returns it as "+" followed by the country code and digits.
	 */
	public String getBestPhoneNumber() {

		//look for a mobile number

		String validatedNumber = validateAndReturnPhoneNumber(getMobile(), getCountry().getCode(), PhoneNumberUtil.PhoneNumberType.MOBILE);
		if (validatedNumber.length() > 0) return validatedNumber;

		validatedNumber = validateAndReturnPhoneNumber(getPhone(), getCountry().getCode(), PhoneNumberUtil.PhoneNumberType.MOBILE);
		if (validatedNumber.length() > 0) return validatedNumber;

		//didn't find a mobile number, look for a phone number which could be fixed or mobile
		validatedNumber = validateAndReturnPhoneNumber(getMobile(), getCountry().getCode(), PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
		if (validatedNumber.length() > 0) return validatedNumber;

		validatedNumber = validateAndReturnPhoneNumber(getPhone(), getCountry().getCode(), PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
		if (validatedNumber.length() > 0) return validatedNumber;
		//didn't find a phone number, return mobile if it exists
		if ( getMobile().length() > 0) return getMobile();

		//nothing else matches so return phone
		return getPhone();
	}

	/**
	 * Returns an empty string when either input is empty, when parsing fails, when the number is
	 * invalid for the region, or when its type differs from the one requested. The ISO code is the
	 * default region for numbers written without a leading "+".
	 */
	private static String validateAndReturnPhoneNumber(String phone, String isoCountryCode, PhoneNumberUtil.PhoneNumberType type) {
	    if (StringUtils.isNullOrEmpty(phone) || StringUtils.isNullOrEmpty(isoCountryCode)) {
	        return "";
	    }


	    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	    Phonenumber.PhoneNumber phoneNumber = null;
	    try {
	      phoneNumber = phoneUtil.parse(phone, isoCountryCode);
	      if (phoneUtil.isValidNumber(phoneNumber)) {
	        // phone number is valid for the given country
	        if (phoneUtil.getNumberType(phoneNumber) == type) {
	        	return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
	        }
	      }
	    } catch (NumberParseException e) {
	    	// unparseable number is treated as no number
	    }
	    return "";
	  }

	/**
	 * Returns the field itself, so changes a caller makes to the vector are seen by this object.
	 */
	public Vector<Pack> getPacks() {
		return packs;
	}

	/**
	 * Created on first call, so this never returns null.
	 */
	public Vector<Product> getProducts() {
		if (products == null) {
			products = new Vector<>();
		}
		return products;
	}

	public String getOrderNumber() {
		return StringUtils.nullToEmpty(orderNumber);
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getCustomerOrderNumber() {
		return StringUtils.nullToEmpty(customerOrderNumber);
	}

	public void setCustomerOrderNumber(String customerOrderNumber) {
		this.customerOrderNumber = customerOrderNumber;
	}
	public String getCustomerName() {
		return StringUtils.nullToEmpty(customerName);
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCarrierName() {
		return StringUtils.nullToEmpty(carrierName);
	}

	/**
	 * Looks up the active reference code whose CODE or NAME equals carrierName, ignoring case, and
	 * returns its RCIDX. It returns 0 for an empty name, no match, or a logged exception.
	 */
	public long getCarrierIdxFromName() {
		if (StringUtils.isNullOrEmpty(carrierName)) {
			return 0;
		}
		try {
			try (PreparedStatement stmt=SP.sParams.conn.prepareStatement("SELECT R.RCIDX "+
                                "FROM REFCODE R "+
                                "WHERE R.RGIDX = 202 "+
                                "AND R.\"ACTIVE\" = 1 "+
                                "  AND (UPPER(R.CODE) = UPPER(?) OR UPPER(R.NAME) = UPPER(?))")) {                           
				// The CODE comparison uses at most 15 characters and the NAME comparison at most
				// 40, so a 20-character name is matched against CODE by its first 15 characters
				// and against NAME in full.
				stmt.setString(1, carrierName.length() > 15 ? carrierName.substring(0, 15) : carrierName);
				stmt.setString(2, carrierName.length() > 40 ? carrierName.substring(0, 40) : carrierName);
				try (ResultSet result=stmt.executeQuery()) {
					if (result.next()) {
						// When several rows match, the first row returned wins.
						return result.getLong(1);
					}
				}		
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return 0;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}
	public String getEmail() {
		return StringUtils.nullToEmpty(email);
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getConnoteNumber() {
		return StringUtils.nullToEmpty(connoteNumber);
	}

	public double getGoodsValue() {
		return goodsValue;
	}


	public void setGoodsValue(double goodsValue) {
		this.goodsValue = goodsValue;
	}

	public void setConnoteNumber(String connoteNumber) {
		this.connoteNumber = connoteNumber;
	}

	public String getDespatchLocation() {
		return StringUtils.nullToEmpty(despatchLocation);
	}

	public boolean getDespatchSuccessful() {
		return despatchSuccessful;
	}

	public void setDespatchSuccessful(boolean Successful) {
		this.despatchSuccessful = Successful;
	}

	public void setReadyDateTime(String readyDate) {
		this.readyDateTime = readyDate;
	}

	public String getReadyDateTime() {
		return StringUtils.nullToEmpty(readyDateTime);
	}

	public void setNonStockedValue(double nonStocked) {
		this.nonStockedDue = nonStocked;
	}

	public void setFreightValue(double freightVal) {
		freightValue = freightVal;
	}

	/**
	 * getTransactionModifiedStatus compares this value with the server's last_updated attribute as
	 * plain strings.
	 */
	public void setDateLastModified(String lastModified) {
		dateLastModified = lastModified;
	}

	public String getDateLastModified() {
		return dateLastModified;
	}


	public void setOriginalDocketNumber(String originalDocketNumber) {
		this.originalDocketNumber = originalDocketNumber;
	}

	public String getOriginalDocketNumber() {
		return originalDocketNumber;
	}


	public double getNonStockedValue() {
		return nonStockedDue;
	}


	public double getFreightValue() {
		return freightValue;
	}

	public String getOrderCurrencyCode() {
		return orderCurrencyCode;
	}

	public void setOrderCurrencyCode(String orderCurrencyCode) {
		this.orderCurrencyCode = orderCurrencyCode;
	}

	/**
	 * Without an original docket number no query is made and the order counts as not modified.
	 */
	public OrderModifiedStatus getTransactionModifiedStatus() {
		if (getOriginalDocketNumber() == null) {
			return OrderModifiedStatus.ORDER_NOT_MODIFIED;
		}

       // Replaces the shared SP.sParams.root, so any other code that reads root afterwards sees
       // this reply.
       SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("trans", getOriginalDocketNumber()).getXML();

       if (SP.sParams.root == null) {
           return OrderModifiedStatus.ONLINE_QUERY_FAILED;
       }
       //Then parse through the results
       Element trans = new Element("transaction");
       // Detaching an attribute removes it from the live list, so the loop keeps taking index 0
       // until root has no attributes left.
       List attributes = SP.sParams.root.getAttributes();
       while (attributes.size() > 0) {
    	   trans.setAttribute(((Attribute)(attributes.get(0))).detach());
       }

       if (trans.getAttribute("last_updated") != null && trans.getAttribute("last_updated").getValue() != null ) {
    	   //a change pending from another store counts as modified
           try {
        	   // A pending change recorded against a store index other than this store's counts as
        	   // modified even when the timestamps agree; a non-numeric value yields
        	   // ONLINE_QUERY_FAILED.
        	   if ( (trans.getAttribute("change_pending_widx") != null) &&
        			   (trans.getAttribute("change_pending_widx").getLongValue() != SP.sParams.getStoreIdx()) ) {
        		   return OrderModifiedStatus.ORDER_MODIFIED;
        	   }
		} catch (DataConversionException e) {
			return OrderModifiedStatus.ONLINE_QUERY_FAILED;
		}
           // Exact string equality, so a timestamp written in any other format counts as a
           // modification.
           if (trans.getAttribute("last_updated").getValue().equals(getDateLastModified())) {
        	   return OrderModifiedStatus.ORDER_NOT_MODIFIED;
           } else {
        	   return OrderModifiedStatus.ORDER_MODIFIED;
           }
       } else {
           return OrderModifiedStatus.ONLINE_QUERY_FAILED;
       }
	}

	/**
	 * Returns a CurrentOrder on every path. An original index of 0 returns it as constructed, and
	 * query failures or exceptions report through its Error field.
	 */
	public CurrentOrder getCurrentOrder()
	{
		CurrentOrder currentOrder = new CurrentOrder();

		try {
			long vhidx = getOriginalVhidx();
			if (vhidx == 0)
			{
				//return an empty ...
	    		return currentOrder;
			}

	        SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("current_order", Long.toString(vhidx)).getXML();

	        if (SP.sParams.root != null) {
	            Element currentOrderElm = new Element("current_order");
		        List attrib = SP.sParams.root.getAttributes();
		        while (attrib.size() > 0) {
		        	currentOrderElm.setAttribute(((Attribute)attrib.get(0)).detach());
		        }

		        // A missing attribute makes getAttribute return null, and the exception that
		        // follows is caught below and reported through Error.
		        String sVhidx = currentOrderElm.getAttribute("vhidx").getValue();
		        String sTimestamp = currentOrderElm.getAttribute("timestamp").getValue();
		        String sError = currentOrderElm.getAttribute("error").getValue();

		        //pass in stuff
		        currentOrder.Vhidx = sVhidx;
		        currentOrder.Timestamp = sTimestamp;
		        currentOrder.Error = sError;
		        return currentOrder;
	        } else {
	        	currentOrder.Error = "Online query failed";
	        	return currentOrder;
	        }
		}
        catch (Exception e)
        {
        	// A message longer than 500 characters is cut to its first 499, and a null message
        	// becomes an empty string.
        	String errorDetails = e.getMessage();
        	if ((errorDetails != null) && (errorDetails.length() > 500))
        		errorDetails = errorDetails.substring(0, 499);
    		currentOrder.Error = (errorDetails == null) ? "" : errorDetails;
    		return currentOrder;
		}
	}

	/**
	 * Checks run in order: no original order gives LOCKED, a failed connection check gives
	 * OFFLINE, and a null reply gives ONLINE_QUERY_FAILED. Only after these is the reply parsed.
	 * The request argument is "vhidx,memidx", for example "1234,7".
	 */
	public Lock getLock(long memidx)
	{
		Lock lock = new Lock();
		lock.Error ="";

		long vhidx = getOriginalVhidx();
		if (vhidx == 0)
		{
			//no original order to lock, treat as locked
    		lock.OrderLockStatus = OrderLockingStatus.LOCKED;
    		return lock;
		}

		if (!(SP.sParams.checkIConn()))
		{
    		lock.OrderLockStatus = OrderLockingStatus.OFFLINE;
    		return lock;
		}

       SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("lock", Long.toString(vhidx) + "," + Long.toString(memidx)).getXML();

       if (SP.sParams.root == null) {
    	   lock.OrderLockStatus = OrderLockingStatus.ONLINE_QUERY_FAILED;
    	   return lock;
       }
       //Then parse through the results
       Element lockElm = new Element("lock");
       List attrib = SP.sParams.root.getAttributes();
       while (attrib.size() > 0) {
    	   lockElm.setAttribute(((Attribute)attrib.get(0)).detach());
       }

       try {
           // haveLock true means this caller now holds the lock; otherwise an empty error
           // attribute means another holder, and a non-empty one is a server error.
           if (lockElm.getAttribute("haveLock").getBooleanValue()) // got lock
           {
        	   lock.OrderLockStatus = OrderLockingStatus.LOCKED;
           }
		else if (lockElm.getAttribute("error").getValue().length() == 0) //already locked, by someone else
		   {
        	   lock.lockedByName = lockElm.getAttribute("lockedByName").getValue();
        	   lock.LockedBySystem = lockElm.getAttribute("lockedBySystem").getValue();
        	   lock.OrderLockStatus = OrderLockingStatus.ALREADY_LOCKED;
		   }
		   else //other error
		   {
			   // The two known error codes are replaced by resource strings from SP.getRS; any
			   // other error text is kept as sent, along with the dontContinue flag.
			   lock.Error = lockElm.getAttribute("error").getValue();
			   lock.ErrorDontContinue = lockElm.getAttribute("dontContinue").getBooleanValue();
			   if ( lock.Error.equals("OrderNotFound") )
				   lock.Error = SP.getRS("Order_Not_Found_For_Locking");
			   if ( lock.Error.equals("OrderHasPendingUpdates") )
				   lock.Error = SP.getRS("Order_Has_Pending_Updates");

			   lock.OrderLockStatus = OrderLockingStatus.ONLINE_QUERY_FAILED;
		   }
	} catch (DataConversionException e) {
		lock.OrderLockStatus = OrderLockingStatus.ONLINE_QUERY_FAILED;
	}
       return lock;
	}


	/**
	 * Sends "vhidx,modified", for example "1234,true", only when there is an original order and
	 * the connection check passes. The reply is stored in SP.sParams.root but not examined here.
	 */
	public void getUnlock(boolean modified)
	{
		Long vhidx = getOriginalVhidx();
		if (vhidx == 0)
		{
			//no original order, so no unlock request is sent
			return;
		}

		if (SP.sParams.checkIConn())
		{
	       SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("unlock", Long.toString(vhidx) + "," + Boolean.toString(modified)).getXML();
		}
	}

	/**
	 * Follows the store's whse.sfs_return_widx through an active refcode to an active locn row and
	 * reads only its first row. The left joins make each phone number optional, so a missing
	 * number is stored as null and its getter returns an empty string.
	 */
	private void LoadReturnLocation() {

    	try (
      	PreparedStatement stmt = SP.sParams.conn.prepareStatement(
               "select l.contact, l.tradename, l.adrs1, l.adrs2, l.city, l.state, " +
               "l.postcode, l.country, main.phonenum as main_num, email.phonenum as email_num " + 
               "from whse w " + 
               "join refcode r on w.sfs_return_widx = r.rcidx and r.\"ACTIVE\" = 1 " +
               "join locn l on l.locnidx = r.linkidx and l.\"ACTIVE\" = 1 " +
               "left join phonenum main on main.locnidx = l.locnidx and main.phonetyidx = 154 and main.\"ACTIVE\" = 1 " +
               "left join phonenum email on email.locnidx = l.locnidx and email.phonetyidx = 159 and email.\"ACTIVE\" = 1 " +
               "where w.widx = ?");
      	) {
    		stmt.setLong(1, SP.sParams.getStoreIdx());
    		
    		try (ResultSet result=stmt.executeQuery()) {
    			if (result.next()) {
                   returnAddressExists = true;
                   returnCompanyName = result.getString("TRADENAME");
                   returnContactName = result.getString("CONTACT");
                   returnAddressLine1 = result.getString("ADRS1");
                   returnAddressLine2 = result.getString("ADRS2");
                   returnCity = result.getString("CITY");
                   returnState = result.getString("STATE");
                   returnPostcode = result.getString("POSTCODE");
                   // The country column is wrapped as a Country built from its text.
                   returnCountry = new Country(result.getString("COUNTRY"));
                   returnPhone = result.getString("MAIN_NUM");
                   returnEmail = result.getString("EMAIL_NUM");
    			}
    			else {
    		      returnAddressExists = false;
    		   }
    		}
    	}
    	catch (Exception e) {
    		PosUtils.logError(e);
    	}		
	}

	/**
	 * Country of origin comes from PosUtils instead of the database queries above.
	 */
	private void loadCountryOfOrigin() {
		countryOfOrigin = PosUtils.getCountryOfOrigin();
	}

	public String getReturnCompanyName() {
		return StringUtils.nullToEmpty(returnCompanyName);
	}

	public String getReturnContactName() {
		return StringUtils.nullToEmpty(returnContactName);
	}

	public String getReturnAddressLine1() {
		return StringUtils.nullToEmpty(returnAddressLine1);
	}

	public String getReturnAddressLine2() {
		return StringUtils.nullToEmpty(returnAddressLine2);
	}

	public String getReturnCity() {
		return StringUtils.nullToEmpty(returnCity);
	}

	public String getReturnState() {
		return StringUtils.nullToEmpty(returnState);
	}

	public String getReturnPostcode() {
		return StringUtils.nullToEmpty(returnPostcode);
	}

	public Country getReturnCountry() {
		return returnCountry;
	}

	public String getReturnPhone() {
		return StringUtils.nullToEmpty(returnPhone);
	}

	public String getReturnEmail() {
		return StringUtils.nullToEmpty(returnEmail);
	}

	public boolean getReturnAddressExists() {
		return returnAddressExists;
	}

	public Country getCountryOfOrigin() { return countryOfOrigin; }

	public boolean isPoBox() {
		return poBox;
	}

	public void setPoBox(boolean poBox) {
		this.poBox = poBox;
	}

	public void setCarrierIdx(String carrierIdx) {
		this.carrierIdx = carrierIdx;
	}

	/**
	 * Also resets the final service type, so any override through setFinalServiceTypeIdx must be
	 * made after this call.
	 */
	public void setServiceTypeIdx(String serviceTypeIdx) {
		this.serviceTypeIdx = serviceTypeIdx;
		finalServiceTypeIdx = serviceTypeIdx;
	}

	public void setFinalServiceTypeIdx(String serviceTypeIdx) {
		finalServiceTypeIdx = serviceTypeIdx;
	}

	public void setFinalCarrierIdx(String carrierIdx) {
		finalCarrierIdx = carrierIdx;
	}

	public String getCarrierIdx() {
		return carrierIdx;
	}

	public String getServiceTypeIdx() {
		return serviceTypeIdx;
	}

	public String getFinalServiceTypeIdx() {
		return finalServiceTypeIdx;
	}

	/**
	 * EXTEND is coalesced to "0", and the type counts as dynamic only when the text starts with
	 * "1": "1@0@1" gives true, "0" gives false. An empty index, a missing row or a logged
	 * exception also gives false.
	 */
	public boolean isDynamicServiceType(String serviceTypeIdx) {
		if (StringUtils.isNullOrEmpty(serviceTypeIdx)) {
			return false;
		}
		try {
         try (PreparedStatement stmt=SP.sParams.conn.prepareStatement(
                                        "SELECT COALESCE(R.EXTEND, '0') "+
                                              "FROM REFCODE R "+
                                              "WHERE R.RCIDX = ?")) {  
            stmt.setString(1, serviceTypeIdx);
            try (ResultSet sql=stmt.executeQuery()) {
            if (sql.next()) {

            	String extend = sql.getString(1);
            	if (extend.startsWith("1")) {
                	// a leading "1" marks a dynamic service type
            	   return true;
            	}
            }
            }
         } 
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return false;
	}

	/**
	 * Splits EXTEND on "@" and returns true when the third field starts with "0": "1@0@0@1" gives
	 * true and "1@0@1" gives false. Fewer than three fields, as with the coalesced "0", an empty
	 * index, no row, or an exception all give true.
	 */
	public boolean printCustomsInvoice() {
		if (StringUtils.isNullOrEmpty(serviceTypeIdx)) {
			return true;
		}
		try {
         try (PreparedStatement stmt=SP.sParams.conn.prepareStatement(
                                        "SELECT COALESCE(R.EXTEND, '0') "+
                                              "FROM REFCODE R "+
                                              "WHERE R.RCIDX = ?")) {  
           stmt.setString(1, serviceTypeIdx);
           try (ResultSet sql=stmt.executeQuery()) {
           if (sql.next()) {

              String extend = sql.getString(1);
              String[] serviceTypeSettings = extend.split("@");
              if (serviceTypeSettings.length < 3) {
                 return true;
              }
              return serviceTypeSettings[2].startsWith("0");
           }
           }
         }
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return true;
	}

	/**
	 * Splits EXTEND on "@" and reads the fourth field: "1@0@0@1" gives true and "1@0@0@0" gives
	 * false. Fewer than four fields, an empty index, no row, or an exception all give true.
	 */
	public boolean allowMultipleCartons() {
		if (StringUtils.isNullOrEmpty(serviceTypeIdx)) {
			return true;
		}

		try (PreparedStatement stmt=SP.sParams.conn.prepareStatement(
                                     "SELECT COALESCE(R.EXTEND, '0') "+
                                           "FROM REFCODE R "+
                                           "WHERE R.RCIDX = ?")) {
			stmt.setString(1, serviceTypeIdx);
			try (ResultSet sql=stmt.executeQuery()) {
			if (sql.next()) {
				String extend = sql.getString(1);
				String[] serviceTypeSettings = extend.split("@");
				if (serviceTypeSettings.length < 4) {
					return true;
				}
				return serviceTypeSettings[3].startsWith("1");
			}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return true;
	}

    /**
     * An explicit final carrier index is parsed with PosUtils.longVal; otherwise the result comes
     * from getCarrierIdxFromName, which gives 0 when nothing matches.
     */
    public Long getFinalCarrierIdx() {
		if (finalCarrierIdx != null && !finalCarrierIdx.isEmpty()) {
			return PosUtils.longVal(finalCarrierIdx);
		}
		return getCarrierIdxFromName();
    }

	/**
	 * Package-private. Returns NAME for an active RCIDX, and an empty string for an empty index,
	 * no row, or a logged exception.
	 */
	String getRefName(String rcidx) {
		if (StringUtils.isNullOrEmpty(rcidx)) {
			return "";
		}
		try {
			try (PreparedStatement stmt=SP.sParams.conn.prepareStatement("SELECT R.NAME "+
                                "FROM REFCODE R "+
                                "WHERE R.RCIDX = ? "+
                                "AND R.\"ACTIVE\" = 1 ")) { 
				
				stmt.setString(1, rcidx);
				try (ResultSet result=stmt.executeQuery()) {
					if (result.next()) {
						return result.getString(1);
					}
				} // try (result)
			} // try (stmt)
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return "";
	}

	public String getCarrierDescription() {
		return getRefName(carrierIdx);
	}

	public String getServiceTypeDescription() {
		return getRefName(serviceTypeIdx);
	}

	/**
	 * Returns E.EXT_CODE for reference code rcidx, mapped under the active group-440 code equal to
	 * thirdPartyCode ignoring case. Both reference rows must be active; otherwise the result is an
	 * empty string.
	 */
	public String getThirdPartyRefocde(String thirdPartyCode, String rcidx) {
		if ( StringUtils.isNullOrEmpty(thirdPartyCode) || StringUtils.isNullOrEmpty(rcidx)) {
			return "";
		}
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT E.EXT_CODE "+
                   "FROM REFCODE_EXTERNAL E, REFCODE R1, REFCODE R2 "+
                   "WHERE E.EXT_RCIDX = R1.RCIDX "+
                   "AND R1.RGIDX = 440 "+
                   "AND R1.\"ACTIVE\" = 1 "+
                   "AND UPPER(R1.CODE) = UPPER(?) "+
                   "AND E.RCIDX = R2.RCIDX "+
                   "AND R2.\"ACTIVE\" = 1 "+
                   "AND R2.RCIDX = ?")) {
			
			stmt.setString(1, thirdPartyCode);
			stmt.setString(2, rcidx);
			try (ResultSet result=stmt.executeQuery()) {
				if (result.next()) {
					return result.getString(1);
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return "";
	}

	private void checkForPoBox() {
	    String fullAddress = StringUtils.nullToEmpty(getAddressLine1()) + " " + StringUtils.nullToEmpty(getAddressLine2());
		boolean poBox = poBoxPattern.matcher(fullAddress).find();
		setPoBox(poBox);
	}


	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDeliveryInstructions() {
		return StringUtils.nullToEmpty(deliveryInstructions);
	}

	public void setDeliveryInstructions(String deliveryInstructions) {
		this.deliveryInstructions = deliveryInstructions;
	}

	public UnattendedDeliveryOptions getUnattendedDeliveryOption() {
		return unattendedDeliveryOption;
	}

	public void setUnattendedDeliveryOption(UnattendedDeliveryOptions unattendedDeliveryOption) {
		this.unattendedDeliveryOption = unattendedDeliveryOption;
	}

	public ServiceLevelAgreement getServiceLevelAgreement() {
		return serviceLevelAgreement;
	}

	public void setServiceLevelAgreement(ServiceLevelAgreement serviceLevelAgreement) {
		this.serviceLevelAgreement = serviceLevelAgreement;
	}

	/**
	 * A value of 0 means there is no original order; getCurrentOrder, getLock and getUnlock then
	 * skip their online queries.
	 */
	public long getOriginalVhidx() {
		return originalVhidx;
	}

	public void setOriginalVhidx(long originalVhidx) {
		this.originalVhidx = originalVhidx;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}





	public LocalDate getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(LocalDate expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public void setShipFromCurrent(boolean shipFromcurrent) {
		this.shipFromCurrent = shipFromcurrent;

	}

	public boolean getShipFromCurrent() {
		return this.shipFromCurrent;
	}
}
