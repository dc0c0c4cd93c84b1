/*
 * Holds the settings for one payment gateway: credentials, keys, URLs, currency and reference
 * codes. It can take them from three sources. The first is a local database row whose XML blob
 * matches the gateway type's stored number. The second is an online query keyed by the pay type
 * index from GetPayTypeIdx. The third is an XML element supplied by the caller. Every string field
 * starts as "" and stays that way unless the chosen source supplies it, so callers should expect
 * empty values. The setters can then override values in memory.
 */
package jpos.pay;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;

import org.jdom.Element;

public class PaymentGatewayConfig {
	
	/**
	 * Each constant carries the number under which its gateway type is stored in the database and
	 * in received XML, from 0 for SECURE_PAY to 8 for OPENPAY.
	 */
	public enum PaymentGatewayType {
		SECURE_PAY(0L),
		PAYPAL_REST(1L),
		PAYPAL_CLASSIC(2L),
		AFTER_PAY(3L),
		BRAINTREE(4L),
		MANUAL_PAYMENT(5L),
		ZIP(6L),
		ADYEN(7L),
		OPENPAY(8L);

		private long databaseTypeValue;

		PaymentGatewayType(long databaseTypeValue) {
			this.databaseTypeValue = databaseTypeValue;
		}
		
		public long getDatabaseTypeValue() {
			return databaseTypeValue;
		}
		
		/**
		 * Scans all constants in order and returns the first whose stored number matches. Any
		 * number without a match, such as 9, returns null.
		 */
		public static PaymentGatewayType fromDatabaseTypeValue(long databaseTypeValue) {
			for (PaymentGatewayType type : PaymentGatewayType.values()) {
				if (type.getDatabaseTypeValue() == databaseTypeValue) {
					return type;
				}
			}
			
			return null;
		}
	}
	
	private PaymentGatewayType paymentGatewayType;
	/**
	 * Becomes true only when config arrives as XML through the element constructor or a non-null
	 * online result. The local database path never sets it.
	 */
	private boolean configRetrievedFromHO = false;
	/**
	 * Keeps the whole XML the values were read from. It stays null when no row, no parsable blob
	 * or no online element was found.
	 */
	private Element paymentGatewayXml = null;
	/**
	 * Filled only by the local database path, from the REFCODE row's first column. With the other
	 * sources it stays "".
	 */
	private String getewayIdx = "";
	private String gatewayCode = "";
	private String merchantID = "";
	private String password = "";
	private String connectTo = "";
	private String currency = "";
	private String userName = "";
	private String merchantAccountID = "";
	private String privateKey = "";
	private String publicKey = "";
	private String AP21EncryptionKey = "";
	private String livePrefix = "";
	private String commsMethod = "";
	private String keyIdentifier = "";
	private String keyVersion = "";
	private String passphrase = "";
	private String cloudApiUrl = "";  // Cloud API
	private String apiUrl = "";       // HTTP API
	
	/**
	 * Loads at once, so paymentGatewayType must be non-null. Both load paths dereference it:
	 * through getDatabaseTypeValue on the local path and through the switch in GetPayTypeIdx on
	 * the online path.
	 */
	public PaymentGatewayConfig(PaymentGatewayType paymentGatewayType, boolean getFromOnline) {
		this.paymentGatewayType = paymentGatewayType;
		loadConfig(getFromOnline);
	}

	/**
	 * Reads lowercase underscore tag names. userName, livePrefix, commsMethod, keyIdentifier,
	 * keyVersion, passphrase, cloudApiUrl and the gateway index are not read here, so they stay
	 * "".
	 */
	public PaymentGatewayConfig(Element payGatewayXml) {
		configRetrievedFromHO = true;
		paymentGatewayXml = payGatewayXml;
		// An unknown gateway_type value leaves the type null, and GetPayTypeIdx would then throw
		// NullPointerException when it switches on it.
		paymentGatewayType = PaymentGatewayType.fromDatabaseTypeValue(
						XMLUtils.getLongValue(paymentGatewayXml,"gateway_type"));
		merchantID = XMLUtils.getValue(paymentGatewayXml, "merchant_id");
		merchantAccountID = XMLUtils.getValue(paymentGatewayXml, "merchant_account_id");
		password = XMLUtils.getValue(paymentGatewayXml, "password");
		privateKey = XMLUtils.getValue(paymentGatewayXml, "private_key");
		publicKey = XMLUtils.getValue(paymentGatewayXml, "public_key");
		connectTo = XMLUtils.getValue(paymentGatewayXml, "connect_to");
		AP21EncryptionKey = XMLUtils.getValue(paymentGatewayXml, "encryption_key");
		gatewayCode = XMLUtils.getValue(paymentGatewayXml, "gateway_refcode");
		currency = XMLUtils.getValue(paymentGatewayXml, "currency");
		apiUrl = XMLUtils.getValue(paymentGatewayXml, "api_url");
	}
	
	// this is used to get pay type
	public int GetPayTypeIdx()
	{
		int payTypeIdx;
		// Only five gateways map to a pay type index; SECURE_PAY, PAYPAL_CLASSIC, MANUAL_PAYMENT
		// and ADYEN fall to -1. For example, ZIP gives 795 and AFTER_PAY gives 776.
		switch (paymentGatewayType) {
			case BRAINTREE:
				payTypeIdx = 848;
				break;
			case PAYPAL_REST:
				payTypeIdx = 847;	
				break;
			case ZIP:
				payTypeIdx = 795;
				break;
			case AFTER_PAY:
				payTypeIdx = 776;
				break;
			case OPENPAY:
				payTypeIdx = 850;
				break;
			default:
				payTypeIdx = -1;
				break;
		}
		return payTypeIdx;
	}
	
	/**
	 * The flag picks the source. false reads the local database. true asks the online query
	 * provider, using GetPayTypeIdx rather than the stored type number as the key.
	 */
	private void loadConfig(boolean getFromOnline) {
		if (!getFromOnline) {
			// Selects active REFCODE rows in group 431 joined to their BLOBTEXT. EXTEND is
			// compared as text, so AFTER_PAY is looked up as "3".
			try ( 
				PreparedStatement stmt = SP.sParams.conn.prepareStatement(
					"SELECT R.RCIDX, R.CODE, B.BLOBTEXT FROM BLOBTEXT B JOIN REFCODE R ON B.BLOBIDX = R.LINKIDX WHERE R.\"ACTIVE\" = 1 AND R.RGIDX = 431 AND R.EXTEND = ?");	) {
					stmt.setString(1, String.valueOf(paymentGatewayType.getDatabaseTypeValue()));
					try (ResultSet result = stmt.executeQuery()) {
						// Only the first matching row is used. With no row, every field keeps its
						// default and paymentGatewayXml stays null.
						if (result.next()) {
							getewayIdx = result.getString(1);
							gatewayCode = result.getString(2);
							String blobData = result.getString(3);
							// The local blob uses capitalised tag names, unlike the online and
							// constructor XML. It also supplies the extra fields that those
							// sources do not.
							Element blobXml = XMLUtils.getElementFromXMLString(blobData);
							paymentGatewayXml = blobXml;
							// If the blob does not parse, the index and code from the row are
							// already set but every blob field keeps its default.
							if (blobXml != null) {
								merchantID = XMLUtils.getValue(blobXml, "MerchantID");
								password = XMLUtils.getValue(blobXml, "Password");
								connectTo = XMLUtils.getValue(blobXml, "ConnectTo");
								currency = XMLUtils.getValue(blobXml, "Currency");
								userName = XMLUtils.getValue(blobXml, "UserName");
								merchantAccountID = XMLUtils.getValue(blobXml, "MerchantAccountID");
								privateKey = XMLUtils.getValue(blobXml, "PrivateKey");
								publicKey = XMLUtils.getValue(blobXml, "PublicKey");
								AP21EncryptionKey = XMLUtils.getValue(blobXml, "AP21EncryptionKey");
								livePrefix = XMLUtils.getValue(blobXml, "LivePrefix");
								commsMethod =  XMLUtils.getValue(blobXml, "CommsMethod");
								keyIdentifier = XMLUtils.getValue(blobXml, "KeyIdentifier");
								keyVersion =  XMLUtils.getValue(blobXml, "KeyVersion");
								passphrase =  XMLUtils.getValue(blobXml, "Passphrase");
								cloudApiUrl = XMLUtils.getValue(blobXml, "CloudApiUrl");
								apiUrl = XMLUtils.getValue(blobXml, "ApiUrl");
							}
						}
					}
				} catch (Exception e) {
					PosUtils.logError(e);
				}
		} else {
			// A type with no mapped pay type index sends "-1" as the query key.
			Element payGatewayXml = SP.sParams.OnlineQueryProvider.getOnlineQuery("payment_gateway",String.valueOf(GetPayTypeIdx()), false).getXML();
			// A null result leaves every field at its default.
			if (payGatewayXml == null) {
				configRetrievedFromHO = false;
			} else {	// retrieved from HO
				configRetrievedFromHO = true;
				// The flag is already true here even when the root element has another name. In
				// that case no field is copied and paymentGatewayXml stays null.
				if (payGatewayXml.getName().equals("payment_gateway")) {
					paymentGatewayXml = payGatewayXml;
					merchantID = XMLUtils.getValue(paymentGatewayXml, "merchant_id");
					merchantAccountID = XMLUtils.getValue(paymentGatewayXml, "merchant_account_id");
					password = XMLUtils.getValue(paymentGatewayXml, "password");
					privateKey = XMLUtils.getValue(paymentGatewayXml, "private_key");
					publicKey = XMLUtils.getValue(paymentGatewayXml, "public_key");
					connectTo = XMLUtils.getValue(paymentGatewayXml, "connect_to");
					AP21EncryptionKey = XMLUtils.getValue(paymentGatewayXml, "encryption_key");
					gatewayCode = XMLUtils.getValue(paymentGatewayXml, "gateway_refcode");
					currency = XMLUtils.getValue(paymentGatewayXml, "currency");
					apiUrl = XMLUtils.getValue(paymentGatewayXml, "api_url");
				}
			}
		}
	}
	
	public boolean getConfigRetrievedFromHO() {
		return configRetrievedFromHO;
	}
	
	public Element getPaymentGatewayXml() {
		return paymentGatewayXml;
	}
	
	public String getGatewayIdx() {
		return getewayIdx;
	}
			
	public String getGatewayCode() {
		return gatewayCode;
	}

	/**
	 * Setters change only the field. Neither paymentGatewayXml nor the database row is updated, so
	 * a later reload from either source overwrites them.
	 */
	public void setGatewayCode(String gatewayCode) {
		this.gatewayCode = gatewayCode;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConnectTo() {
		return connectTo;
	}

	public void setConnectTo(String connectTo) {
		this.connectTo = connectTo;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMerchantAccountID() {
		return merchantAccountID;
	}

	public void setMerchantAccountID(String merchantAccountID) {
		this.merchantAccountID = merchantAccountID;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getAP21EncryptionKey() {
		return AP21EncryptionKey;
	}

	/**
	 * No "this." is needed because the parameter name differs in case from the field.
	 */
	public void setAP21EncryptionKey(String aP21EncryptionKey) {
		AP21EncryptionKey = aP21EncryptionKey;
	}

	public String getLivePrefix() {
		return livePrefix;
	}

	public void setLivePrefix(String livePrefix) {
		this.livePrefix = livePrefix;
	}

	public String getCommsMethod() {
		return commsMethod;
	}

	public void setCommsMethod(String commsMethod) {
		this.commsMethod = commsMethod;
	}

	public String getKeyIdentifier() {
		return keyIdentifier;
	}

	public void setKeyIdentifier(String keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	public String getKeyVersion() {
		return keyVersion;
	}

	public void setKeyVersion(String keyVersion) {
		this.keyVersion = keyVersion;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

    public String getCloudApiUrl() {
        return cloudApiUrl;
    }
    
    public void setCloudApiUrl(String cloudApiUrl) {
        this.cloudApiUrl = cloudApiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }
}
