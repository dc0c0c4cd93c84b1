/*
 * Builds the shipping integration named by the shipping_api online query's XML element, passing it
 * the API settings stored as attributes on that same element. Each recognized name maps to one
 * despatcher type. No configuration, an unknown name, or Australia Post and StarTrack without the
 * integration enabled all yield null.
 */
package jpos.custorder;

import java.util.LinkedHashMap;
import java.util.Map;

import jpos.DlgMessage;
import jpos.SP;
import jpos.Settings;
import jpos.custorder.auspost.AustraliaPost;
import jpos.custorder.auspost.StarTrack;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class DespatchFactory {
    public static IDespatcher getDespatcher() {
        // Delegates with an empty vhidx.
        return getDespatcher("");
    }

    public static IDespatcher getDespatcher(String vhidx) {
        Element elm = SP.sParams.OnlineQueryProvider.getOnlineQuery("shipping_api", vhidx).getXML();
        if (elm == null) return null;
        // name is read through getAttribute(...).getValue(), so it must be present; the other
        // attributes come through getAttributeValue and are null when absent.
        String name = elm.getAttribute("name").getValue();
        String apiUrl = elm.getAttributeValue("apiUrl");
        String apiKey = elm.getAttributeValue("apiKey");
        String apiUsername = elm.getAttributeValue("apiUsername");
        String apiPassword = elm.getAttributeValue("apiPassword");
        if (name.equals("temando"))
            return new Temando(apiUrl, apiUsername, apiPassword);
        if (name.equals("shippit")) {
            Map<String, ShippingOptions> freightTypes = new LinkedHashMap<String, ShippingOptions>();
            // Each option is keyed by carrierIdx and serviceTypeIdx joined with +, so 5 and 12
            // give "5+12". The LinkedHashMap keeps document order, and a later option with the
            // same key replaces the earlier one.
            for (Object child : elm.getChild("freight_options").getChildren("option")) {
                Element option = (Element) child;
                String serviceCarrier = option.getAttributeValue("carrierIdx") + "+" + option.getAttributeValue("serviceTypeIdx");
                ShippingOptions shipping = new ShippingOptions(option.getAttributeValue("name"), option.getAttributeValue("deliveryWindow"));
                freightTypes.put(serviceCarrier, shipping);
            }
            String autoManifest = elm.getAttribute("autoManifest").getValue();
            return new ShippIt(apiUrl, apiKey, freightTypes, autoManifest);
        }
        if(name.equals("manual")){
            return new ManualDespatch();
        }
        if(name.equals("australiapost") || name.equals("startrack")) {
            if (Settings.isUsingAusPostIntegration()) {
                String carrierIdx = elm.getAttribute("carrierIdx").getValue();
                String carrierName = elm.getAttribute("carrierName").getValue();
                String freightOption = elm.getAttribute("freightOption").getValue();
                // The purge time defaults to 180 when the attribute is absent or not an integer,
                // and authToLeave likewise defaults to false when absent or not a boolean.
                int purgeTime = 180;
                try {
                    if (elm.getAttribute("purge") != null)
                        purgeTime = elm.getAttribute("purge").getIntValue();
                } catch (DataConversionException e) {
                    e.printStackTrace();
                }

                boolean authToLeave = false;
                try {
                    if (elm.getAttribute("authToLeave") != null)
                        authToLeave = elm.getAttribute("authToLeave").getBooleanValue();
                } catch (DataConversionException e) {
                    e.printStackTrace();
                }
                if(name.equals("australiapost"))
                    return new AustraliaPost(apiUsername, apiKey, apiPassword,
                            carrierIdx, carrierName, freightOption, authToLeave, purgeTime);
                else
                    return new StarTrack(apiUsername, apiKey, apiPassword,
                            carrierIdx, carrierName, freightOption, authToLeave, purgeTime);
            }else {
                // Without the integration enabled, the operator sees a message and no despatcher
                // is returned.
                DlgMessage.showMessage(null, SP.getRS("Integration_Unavailable_Error"));
                return null;
            }
        }
        return null;
    }
}
