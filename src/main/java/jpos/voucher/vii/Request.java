/*
 * Base for the XML requests sent to the voucher service. JAXB writes RequestType and viiTranId
 * from fields, and writes the credential and store elements from getters that read the attached
 * ViiConfig when marshalling. The constructor stamps a random UUID as the transaction ID.
 * serialise hands the object to XmlSerialiser, optionally with the config detached so those
 * getters yield null. Subclasses add their own elements and root name, and use formatAmount to
 * render money in the store currency's precision.
 */
package jpos.voucher.vii;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import jpos.SP;

@XmlAccessorType(XmlAccessType.FIELD)
public class Request {
    private final static String NEW_ORDER_REQUEST = "NewOrder";

    /**
     * Built on the first formatAmount call and then reused, so a later change in store currency
     * precision is not picked up by this instance.
     */
    @XmlTransient
    private DecimalFormat amountFormatter;

    /**
     * Transient, so the config object itself is not written; its values reach the XML only through
     * the getters below.
     */
    @XmlTransient
    private ViiConfig config;

    @XmlElement(name = "RequestType")
    private String requestType;

    @XmlElement(name = "viiTranId")
    private String transactionId;

    public String getRequestType() {
        return requestType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @XmlElement(name = "viiUserName")
    public String getUsername() {
        // NewOrder requests take the user name from the digital config; all other types take it
        // from the main config.
        return (config != null
                ? (requestType.equals(NEW_ORDER_REQUEST)
                        ? config.getDigitalConfig().getUsername()
                        : config.getUsername()) : null);
    }

    @XmlElement(name = "viiPassword")
    public String getPassword() {
        return (config != null
                ? (requestType.equals(NEW_ORDER_REQUEST)
                        ? config.getDigitalConfig().getPassword()
                        : config.getPassword()) : null);
    }

    @XmlElement(name = "StoreId")
    public String getStoreId() {
        return (config != null ? config.getStoreId() : null);
    }

    @XmlElement(name = "AIIC")
    public String getAIIC() {
        return (config != null ? config.getAIIC() : null);
    }

    @XmlElement(name = "CATI")
    public String getCATI() {
        return (config != null ? config.getCATI() : null);
    }

    @XmlElement(name = "CAIC")
    public String getCAIC() {
        return (config != null ? config.getCAIC() : null);
    }

    /** Specifically defined here to enable a late bind of the config, allows serialisation and deserialisation without
     * supplying authentication variables
     */
    public void setConfig(ViiConfig config) {
        this.config = config;
    }

    //Required by JAXB
    protected Request() {
    }

    public Request(ViiConfig config, String requestType) {
        this.requestType = requestType;
        this.config = config;
        // Each new request gets a fresh random UUID string, which callers may replace with
        // setTransactionId.
        this.transactionId = UUID.randomUUID().toString();
    }

    public String serialise() throws JAXBException {
        return serialise(true);
    }

    public String serialise(boolean withConfig) throws JAXBException {
        // config is restored in the finally block even if marshalling throws, so detaching it for
        // one call does not leave the request without credentials.
        ViiConfig tempConfig = config;
        try {
            if (!withConfig)
                config = null;
            return XmlSerialiser.serialise(this);
        } finally {
            config = tempConfig;
        }
    }

    protected String formatAmount(double amount) {
        // A precision of zero or less uses pattern "0", so 12.9 formats as "12".
        if (amountFormatter == null) {
            //Create format string
            if (SP.sParams.storeCurrency.getPrecision() <= 0)
                amountFormatter = new DecimalFormat("0");
            else {
                // Example: precision 2 gives the four-char pattern "0.00", and with FLOOR rounding
                // 12.349 formats as "12.34" and 0.5 as "0.50".
                char[] format = new char[SP.sParams.storeCurrency.getPrecision() + 2];//require 2 'non-precision' digits (the 0. bit)
                format[0] = '0';
                format[1] = '.';
                Arrays.fill(format, 2, SP.sParams.storeCurrency.getPrecision() + 2, '0');
                amountFormatter = new DecimalFormat(new String(format));
            }

            amountFormatter.setRoundingMode(RoundingMode.FLOOR);
        }
        return amountFormatter.format(amount);
    }
}
