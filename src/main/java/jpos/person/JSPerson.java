/*
 * Holds a snapshot of a person's details read from a JxBrowser JavaScript object. The constructor
 * copies each scalar property through the BrowserUtils helpers. It then fills the references and
 * custom-data maps by walking the ordinals and field ids that PersonAttributes supplies, so the
 * maps' keys follow those attributes rather than whatever the object holds. Only the address and
 * loyalties can change afterwards, through updateAddress and setLoyalties. The getters hand back
 * the stored maps and list themselves, so changes made through them affect this instance.
 */
package jpos.person;

import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.StringUtils;
import jpos.browser.BrowserUtils;

public class JSPerson {
    private String perIdx;
    private String custIdx;
    private String memIdx;
    private String memName;
    private String memPass;
    private String firstName;
    private String surname;
    private String dob;
    private String jobTitle;
    /**
     * Holds the raw integer read from the "sendMarketing" property; isPrivacy reports true only
     * when it equals 1, so 0, 2 or any other value reads as false.
     */
    private int privacy;
    private String sex;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postcode;
    private String country;
    private boolean addressValidated;
    private String mainPhone;
    private String workPhone;
    private String otherPhone;
    private String taxExemptionReasonIdx;
    private String taxExemptionCertificate;
    private String email;
    /**
     * Keyed by reference ordinal; after construction it holds an entry for every ordinal from the
     * attributes, with "" where the value was blank.
     */
    private Map<String, String> references = new HashMap<>();
    /**
     * Keyed by custom-data field id, each value a trimmed string array, which is empty when the
     * script array had no elements.
     */
    private Map<String, String[]> customData = new HashMap<>();
    /**
     * The constructor never fills this, so it stays empty until setLoyalties supplies a list.
     */
    private List<PersonContext.Loyalty> loyalties = new ArrayList<>();
    private boolean enforceFormatting;

    public String getPerIdx() {
        return this.perIdx;
    }

    public String getCustIdx() {
        return this.custIdx;
    }

    public String getMemIdx() {
        return this.memIdx;
    }

    public String getMemName() {
        return this.memName;
    }

    public String getMemPass() {
        return this.memPass;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getSurname() {
        return this.surname;
    }

    public String getDob() {
        return this.dob;
    }

    public String getJobTitle() {
        return this.jobTitle;
    }

    public boolean isPrivacy() {
        return (this.privacy == 1) ? true : false;
    }

    public String getSex() {
        return this.sex;
    }

    public String getAddress1() {
        return this.address1;
    }

    public String getAddress2() {
        return this.address2;
    }

    public String getCity() {
        return this.city;
    }

    public String getState() {
        return this.state;
    }

    public String getPostcode() {
        return this.postcode;
    }

    public String getCountry() {
        return this.country;
    }

    public boolean isAddressValidated() {
        return this.addressValidated;
    }

    public String getMainPhone() {
        return this.mainPhone;
    }

    public String getWorkPhone() {
        return this.workPhone;
    }

    public String getOtherPhone() {
        return this.otherPhone;
    }

    public String getTaxExemptionReasonIdx() {
        return this.taxExemptionReasonIdx;
    }

    public String getTaxExemptionCertificate() {
        return this.taxExemptionCertificate;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean getEnforceFormatting() {
        return this.enforceFormatting;
    }

    public Map<String, String> getReferences() {
        return this.references;
    }

    public Map<String, String[]> getCustomData() {
        return this.customData;
    }

    public List<PersonContext.Loyalty> getLoyalties() {
        return this.loyalties;
    }

    public void setLoyalties(final List<PersonContext.Loyalty> loyals) {
        this.loyalties = loyals;
    }

    /**
     * Replaces only these five fields; country and addressValidated keep the values read from the
     * script object.
     */
    public void updateAddress(final String address1, final String address2, final String city, final String state, final String postcode) {
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.postcode = postcode;
    }

    public JSPerson(final JsObject person, final PersonAttributes attributes) throws IllegalStateException {
        this.perIdx = BrowserUtils.getJsStringProperty(person, "perIdx");
        this.memIdx = BrowserUtils.getJsStringProperty(person, "memIdx");
        this.memName = BrowserUtils.getJsStringProperty(person, "memName");
        this.memPass = BrowserUtils.getJsStringProperty(person, "memPass");
        this.custIdx = BrowserUtils.getJsStringProperty(person, "custIdx");
        this.firstName = BrowserUtils.getJsStringProperty(person, "firstName");
        this.surname = BrowserUtils.getJsStringProperty(person, "surname");
        this.dob = BrowserUtils.getJsStringProperty(person, "dob");
        this.jobTitle = BrowserUtils.getJsStringProperty(person, "jobTitle");
        this.privacy = BrowserUtils.getJsIntProperty(person, "sendMarketing");
        this.sex = BrowserUtils.getJsStringProperty(person, "sex");
        this.address1 = BrowserUtils.getJsStringProperty(person, "address1");
        this.address2 = BrowserUtils.getJsStringProperty(person, "address2");
        this.city = BrowserUtils.getJsStringProperty(person, "city");
        this.state = BrowserUtils.getJsStringProperty(person, "state");
        this.postcode = BrowserUtils.getJsStringProperty(person, "postcode");
        this.country = BrowserUtils.getJsStringProperty(person, "country");
        this.addressValidated = BrowserUtils.getJsBooleanProperty(person, "addressValidated");
        this.mainPhone = BrowserUtils.getJsStringProperty(person, "mainPhone");
        this.email = BrowserUtils.getJsStringProperty(person, "email");
        this.workPhone = BrowserUtils.getJsStringProperty(person, "workPhone");
        this.otherPhone = BrowserUtils.getJsStringProperty(person, "otherPhone");
        this.taxExemptionReasonIdx = BrowserUtils.getJsStringProperty(person, "taxExemptionReasonIdx");
        this.taxExemptionCertificate = BrowserUtils.getJsStringProperty(person, "taxExemptionCertificate");
        this.enforceFormatting = BrowserUtils.getJsBooleanProperty(person, "enforceFormatting");

        // Both the "references" object and each per-ordinal entry must be present: a missing one
        // makes orElse return null, and the next property or get call then throws
        // NullPointerException.
        final JsObject refList = (JsObject) person.property("references").orElse(null);
        for (final String ord : attributes.getReferenceOrds().getList()) {
            final JsArray valueArray = (JsArray) refList.property(ord).orElse(null);
            // Only the first array element is used, and it must be a Java String or the cast
            // throws ClassCastException; for [" 12 ", "x"] the stored value is "12".
            final String value = ((String) valueArray.get(0)).trim();
            // A value of only spaces is empty after trimming, so it falls to the else branch and
            // is stored as "" just like an empty one.
            if (!StringUtils.isNullOrEmpty(value)) {
                references.put(ord, value);
            }
            else {
                references.put(ord, "");
            }
        }

        final JsObject customDataList = (JsObject) person.property("customData").orElse(null);
        // Iterates every field of every template; if two templates share a field id, the later put
        // replaces the earlier array.
        for (final PersonAttributes.CustomDataTemplate template : attributes.getCustomDataTemplates().getList()) {
            for (final PersonAttributes.CustomDataField field : template.getFields().getList()) {
                final JsArray value = (JsArray) customDataList.property(field.getId()).orElse(null);
                // A zero-length array maps to a fresh empty array instead of going through the
                // converter; the "customData" object and each field's array must exist, for the
                // same null reason as with references.
                customData.put(field.getId(), value.length() > 0 ? jsArrayToJavaArray(value) : new String[0]);
            }
        }

    }

    /**
     * Copies a script array into a Java array, trimming each element, so [" a ", "b "] becomes
     * {"a", "b"}; an element that is not a Java String throws ClassCastException.
     */
    private static String[] jsArrayToJavaArray(final JsArray array) {
        final String[] javaArray = new String[(int) array.length()];
        for (int i = 0; i < javaArray.length; ++i) {
            javaArray[i] = ((String) array.get(i)).trim();
        }
        return javaArray;
    }
}
