package jpos.taxlookup;

import jpos.StringUtils;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.person.Country;

/**
 * The address a sale's goods are sent to, for the tax lookup: the delivery address entered for the sale
 * (delivery or split delivery), or else the address of a customer order the store despatches.
 * When neither applies the goods leave at the store and the tax is worked out for the store's address.
 */
public class TaxLookupDeliveryInfo
    {
    private boolean deliveryAddressLoaded = false;
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String city = "";
    private String state = "";
    private String postcode = "";
    private Country country = new Country();

    public TaxLookupDeliveryInfo(DeliveryInfo deliveryInfo, DespatchInfo despatchInfo)
        {
        // A sale's own delivery address (delivery or split) takes precedence. A despatched
        // customer order is used only when there is none. Any other case leaves the address
        // unloaded.
        if (deliveryInfo != null && (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY
                                     || deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT))
            {
            setAddress(deliveryInfo.getAddressLine1(), deliveryInfo.getAddressLine2(), deliveryInfo.getCity(), deliveryInfo.getState(),
                       deliveryInfo.getPostcode(), deliveryInfo.getCountry());
            }
        else if (despatchInfo != null && despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH)
            {
            setAddress(despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2(), despatchInfo.getCity(), despatchInfo.getState(),
                       despatchInfo.getPostcode(), despatchInfo.getCountry());
            }
        }

    /**
     * Null parts become "", and parts are trimmed. The country is never null. The address counts
     * as loaded even with empty parts, so isDeliveryAddressComplete must also be checked.
     */
    private void setAddress(String addressLine1, String addressLine2, String city, String state, String postcode, Country country)
        {
        this.addressLine1 = StringUtils.nullToEmpty(addressLine1).trim();
        this.addressLine2 = StringUtils.nullToEmpty(addressLine2).trim();
        this.city = StringUtils.nullToEmpty(city).trim();
        this.state = StringUtils.nullToEmpty(state).trim();
        this.postcode = StringUtils.nullToEmpty(postcode).trim();
        this.country = (country != null ? country : new Country());
        deliveryAddressLoaded = true;
        }

    /**
     * @return true when the sale's goods are delivered (a delivery address was taken from the sale)
     */
    public boolean isDeliveryAddressLoaded()
        {
        return deliveryAddressLoaded;
        }

    /**
     * @return true when the address has what the tax service needs to place it: street, city, postcode and country
     */
    public boolean isDeliveryAddressComplete()
        {
        // The second address line and the state are not required.
        return !addressLine1.isEmpty() && !city.isEmpty() && !postcode.isEmpty() && !country.getCode().isEmpty();
        }

    public String getAddressLine1()
        {
        return addressLine1;
        }

    public String getAddressLine2()
        {
        return addressLine2;
        }

    public String getCity()
        {
        return city;
        }

    public String getState()
        {
        return state;
        }

    public String getPostcode()
        {
        return postcode;
        }

    public Country getCountry()
        {
        return country;
        }
    }
