package jpos.voucher.vii;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.XMLUtils;

import org.jdom.Element;

/**
 * Settings of the Vii voucher gateway: its address, credentials and store ids.
 *
 * They are kept like the payment gateway settings: the voucher gateway row (REFCODE RGIDX 454, EXTEND 0 = Vii)
 * links (LINKIDX) to a BLOBTEXT row holding XML whose root element carries the gift card settings as attributes and
 * whose child element Digital carries the settings of the digital (e-mailed) voucher ordering service:
 * <pre>
 * &lt;Vii Url="..." Username="..." Password="..." StoreId="..." StoreGroupId="..." AIIC="..." CATI="..." CAIC="..."
 *      MinValue="..." MaxValue="..."&gt;
 *   &lt;Digital Url="..." Username="..." Password="..." SourceId="..." CardDesign="..."
 *            DigitalRefundCardDesign="..." MailOrderBin="..."/&gt;
 * &lt;/Vii&gt;
 * </pre>
 */
public class ViiConfig {

    /**
     * Settings of the digital voucher (new order) service.
     */
    public static class DigitalConfig {
        /**
         * Every setting starts as "" and stays so when there is no Digital element.
         */
        private String url = "";
        private String username = "";
        private String password = "";
        private String sourceId = "";
        private String cardDesign = "";
        private String digitalRefundCardDesign = "";
        private String mailOrderBin = "";

        private DigitalConfig(Element xml) {
            if (xml != null) {
                url = XMLUtils.getValue(xml, "Url");
                username = XMLUtils.getValue(xml, "Username");
                password = XMLUtils.getValue(xml, "Password");
                sourceId = XMLUtils.getValue(xml, "SourceId");
                cardDesign = XMLUtils.getValue(xml, "CardDesign");
                digitalRefundCardDesign = XMLUtils.getValue(xml, "DigitalRefundCardDesign");
                mailOrderBin = XMLUtils.getValue(xml, "MailOrderBin");
            }
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getSourceId() {
            return sourceId;
        }

        /** Card design of vouchers sold */
        public String getCardDesign() {
            return cardDesign;
        }

        /** Card design of vouchers given as a refund */
        public String getDigitalRefundCardDesign() {
            return digitalRefundCardDesign;
        }

        public String getMailOrderBin() {
            return mailOrderBin;
        }
    }

    private String url = "";
    private String username = "";
    private String password = "";
    private String storeId = "";
    private String storeGroupId = "";
    private String aiic = "";
    private String cati = "";
    private String caic = "";
    /**
     * 0, that is no limit, when nothing is loaded.
     */
    private double minValue = 0;
    private double maxValue = 0;
    /**
     * Never null: a config without XML still has empty digital settings.
     */
    private DigitalConfig digitalConfig = new DigitalConfig(null);

    /**
     * Loads the settings of the voucher gateway row.
     *
     * @param rcIdx REFCODE.RCIDX of the voucher gateway (RGIDX 454)
     */
    public ViiConfig(long rcIdx) {
        // Only a row of RGIDX 454 is read; with no row, every setting keeps its default.
        try (SqlQuery qry = new SqlQuery(SP.sParams.conn,
                "SELECT B.BLOBTEXT FROM BLOBTEXT B JOIN REFCODE R ON B.BLOBIDX = R.LINKIDX WHERE R.RCIDX = ? AND R.RGIDX = 454", rcIdx)) {
            if (qry.next()) {
                // A null BLOBTEXT is treated like no XML.
                Element xml = qry.getString(1) != null ? XMLUtils.getElementFromXMLString(qry.getString(1)) : null;
                if (xml != null) {
                    url = XMLUtils.getValue(xml, "Url");
                    username = XMLUtils.getValue(xml, "Username");
                    password = XMLUtils.getValue(xml, "Password");
                    storeId = XMLUtils.getValue(xml, "StoreId");
                    storeGroupId = XMLUtils.getValue(xml, "StoreGroupId");
                    aiic = XMLUtils.getValue(xml, "AIIC");
                    cati = XMLUtils.getValue(xml, "CATI");
                    caic = XMLUtils.getValue(xml, "CAIC");
                    minValue = XMLUtils.getDoubleValue(xml, "MinValue");
                    maxValue = XMLUtils.getDoubleValue(xml, "MaxValue");
                    // The Digital element may be missing; DigitalConfig then keeps its defaults.
                    digitalConfig = new DigitalConfig(xml.getChild("Digital"));
                }
            }
        } catch (Exception e) {
            // Any failure, XML parsing included, is only logged; settings read before it keep
            // their values, and the rest keep their defaults.
            PosUtils.logError(e);
        }
    }

    /** Address the gift card requests are posted to */
    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreGroupId() {
        return storeGroupId;
    }

    public String getAIIC() {
        return aiic;
    }

    public String getCATI() {
        return cati;
    }

    public String getCAIC() {
        return caic;
    }

    /** Lowest value a voucher can be sold for, 0 = no limit */
    public double getMinValue() {
        return minValue;
    }

    /** Highest value a voucher can be sold for, 0 = no limit */
    public double getMaxValue() {
        return maxValue;
    }

    public DigitalConfig getDigitalConfig() {
        return digitalConfig;
    }
}
