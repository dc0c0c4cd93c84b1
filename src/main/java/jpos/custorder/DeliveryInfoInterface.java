/*
 * Bridges an embedded JxBrowser delivery-details page to the POS. The constructor caches the
 * country and delivery-method lists, and the page reads them as JSON and reads the context fields
 * directly. save() then writes the form back into the shared DeliveryInfo. Before writing, save()
 * may run address verification through KleberUtils on the Swing event thread, and that check can
 * open dialogs letting the operator take a corrected address, keep the entered one, or cancel. A
 * successful save() or exit() closes the owning PosDialog through okDialog or cancelDialog.
 */
package jpos.custorder;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.browser.BrowserUtils;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.person.Country;
import jpos.person.DlgPickAddress;
import jpos.person.Location;

/**
 * Members marked JsAccessible are called from the page script; the rest are used only on the Java
 * side.
 */
public class DeliveryInfoInterface {

    // the pos dialog that owns the delivery information
    private PosDialog parent;

    // cached objects populated at construction
    private List<Country> countryList;
    /**
     * Delivery methods in database sort order; save() looks the submitted id up in this same list,
     * and every id offered by getDeliveryMethodsJSON comes from it.
     */
    private DeliveryMethods methods;

    // cached selection lists
    private ArrayList<ListValue> countries = new ArrayList<>();
    /**
     * Id/name pairs handed to the page: countries are keyed by country code, delivery methods by
     * the method id written as a decimal string.
     */
    private ArrayList<ListValue> deliveryMethods = new ArrayList<>();

    private KleberUtils kleberUtils;
    /**
     * The caller's own DeliveryInfo object; save() mutates it in place, and hasAddressChanged
     * compares the submitted form against its values before they are overwritten.
     */
    private DeliveryInfo deliveryInfo;

    // context available to javascript
    @JsAccessible
    public DeliveryInfoContext context;

    /**
     * The context snapshot is taken before anything else. Countries with a null or empty name are
     * left out of the page's list.
     */
    public DeliveryInfoInterface(PosDialog parent, DeliveryInfo deliveryInfo, String heading, KleberUtils utils) {
        this.parent = parent;
        this.deliveryInfo = deliveryInfo;
        this.context = new DeliveryInfoContext(deliveryInfo, heading);
        this.kleberUtils = utils;

        countryList = Country.getCountryList();
        for (Country country : countryList) {
            if (!StringUtils.isNullOrEmpty(country.getName())) {
                countries.add(new ListValue(country.getCode(), country.getName(), null));
            }
        }

        // We want the delivery methods set up and cached
        methods = new DeliveryMethods();
        // The list keeps the order DeliveryMethods sorted into (default methods first, then by
        // ascending price), so the page shows them in that order.
        for (int i = 0; i < methods.size(); i++) {
            deliveryMethods.add(new ListValue(Long.toString(this.methods.get(i).getId()), this.methods.get(i).getName(), null));
        }

    }

    /**
     * A name rejected by isInsideImagePath yields an empty string. A missing file has
     * File.length() of 0, so it also yields an empty string. The buffer is sized from the file
     * length and filled by a single read call.
     */
    @JsAccessible
    public String loadImage(String filename) {

        if (!isInsideImagePath(SP.sParams.imagepath, filename)) {
            return Base64.getEncoder().encodeToString(new byte[0]);
        }
        File TF = new File(SP.sParams.imagepath + filename);
        byte bArray[] = new byte[(int) TF.length()];
        try {
            try (FileInputStream fileInputStreamReader = new FileInputStream(TF)) {
                fileInputStreamReader.read(bArray);
            }
        } catch (FileNotFoundException ignored) {
            // leave byte array blank
        } catch (IOException ignored) {
            // leave byte array blank
        }
        return Base64.getEncoder().encodeToString(bArray);
    }

    /**
     * Both paths are made absolute and normalized so that .. segments collapse before the prefix
     * test. For example, imagepath /pos/img/ with filename ../etc/x becomes /pos/etc/x, which does
     * not start with /pos/img and is rejected. The filename is appended by plain string
     * concatenation, so imagepath needs a trailing separator: /pos/img plus a.png gives
     * /pos/imga.png, which Path.startsWith (comparing whole name elements) rejects. An empty
     * filename resolves to the base itself and is rejected too.
     */
    private static boolean isInsideImagePath(String imagePath, String filename) {
        // A null imagepath is treated as empty, which makes the base the current working
        // directory.
        String basePath = imagePath == null ? "" : imagePath;
        try {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path target = Paths.get(basePath + filename).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Serializes whatever Location.getLocationList returns for the given country; a fresh Gson per
     * call keeps no state between calls.
     */
    @JsAccessible
    public String getCitiesJSON(String country) {
        Gson gson = new Gson();
        String citiesJson = gson.toJson(Location.getLocationList(country));
        return citiesJson;
    }

    /**
     * Gson serializes ListValue through its fields, not its getters, so the JSON carries id, value
     * and the raw displayValue, which is empty here.
     */
    @JsAccessible
    public String getCountriesJSON() {
        Gson gson = new Gson();
        String countriesJson = gson.toJson(countries);
        return countriesJson;
    }

    @JsAccessible
    public String getDeliveryMethodsJSON() {
        Gson gson = new Gson();
        String typesJson = gson.toJson(deliveryMethods);
        return typesJson;
    }

    /**
     * Returning false keeps the page open after verification rejects the address. Otherwise every
     * form field is copied into deliveryInfo, the record is marked user-edited and the dialog is
     * closed before returning true.
     */
    @JsAccessible
    public boolean save(JsObject deliveryInfo) {

        JSAddress address = new JSAddress(deliveryInfo);
        if (!address.fromKleber
                && hasAddressChanged(address)
                && kleberUtils.AddressValidationEnabledForCountry(address.country.getCode())
                && !address.addressLine1.trim().isEmpty()
                && !address.city.trim().isEmpty()) {

            // verifyAddress opens Swing dialogs, so it is wrapped in a ResultRunnable that runs on
            // the event dispatch thread and hands its boolean back.
            ResultRunnable<Boolean> runnable = new ResultRunnable<Boolean>() {
                @Override
                public Boolean execute() {
                    return verifyAddress(address);
                }
            };

            try {
                // The call blocks until verification has finished, so getResult is read only after
                // run has stored the value.
                invokeOnEventDispatchThread(runnable);
                if (!runnable.getResult().booleanValue()) {
                    return false;
                }
            } catch (Exception ex) {
                // Any exception from the verification run is only logged, including an
                // InvocationTargetException wrapping one thrown on the event thread, and the save
                // then continues with the address as entered.
                PosUtils.logError(ex);
            }
        }

        // verifyAddress may already have replaced the JSAddress fields with validated values. The
        // fields after the address are read straight from the JsObject and do not pass through
        // JSAddress's trimming.
        this.deliveryInfo.setAddressLine1(address.addressLine1);
        this.deliveryInfo.setAddressLine2(address.addressLine2);
        this.deliveryInfo.setCity(address.city);
        this.deliveryInfo.setState(address.state);
        this.deliveryInfo.setPostcode(address.postcode);
        this.deliveryInfo.setCountry(address.country);
        this.deliveryInfo.setContactName(BrowserUtils.getJsStringProperty(deliveryInfo, "name"));
        this.deliveryInfo.setCompany(BrowserUtils.getJsStringProperty(deliveryInfo, "company"));
        this.deliveryInfo.setPhone(BrowserUtils.getJsStringProperty(deliveryInfo, "phone"));
        this.deliveryInfo.setEmail(BrowserUtils.getJsStringProperty(deliveryInfo, "email"));
        this.deliveryInfo.setDeliveryInstructions(BrowserUtils.getJsStringProperty(deliveryInfo, "deliveryInstructions"));

        // The page's deliveryMethod value is matched against each method id written as a decimal
        // string; for example, id 17 matches "17".
        DeliveryMethod method = this.methods.stream().filter(x -> Long.toString(x.getId()).equalsIgnoreCase(BrowserUtils.getJsStringProperty(deliveryInfo, "deliveryMethod"))).findFirst().get();
        this.deliveryInfo.setDeliveryMethod(method);
        this.deliveryInfo.setUserEdited(true);

        // okDialog runs only after every field has been written.
        this.parent.okDialog();
        return true;
    }

    @JsAccessible
    public void exit() {
        // Closes the dialog through cancelDialog and leaves deliveryInfo untouched.
        this.parent.cancelDialog();
    }

    /**
     * A snapshot of deliveryInfo, taken once at construction and exposed to the page as public
     * fields; later changes to deliveryInfo are not reflected here.
     */
    @JsAccessible
    public class DeliveryInfoContext {
        public String name;
        public String company;
        public String addressLine1;
        public String addressLine2;
        public String city;
        public String state;
        public String postcode;
        public String country;
        public String phone;
        public String email;
        public String deliveryInstructions;
        public String heading;
        public String deliveryMethod;
        public long unattendedDeliveryOption;
        public boolean enforcePhoneValidation;

        public DeliveryInfoContext(DeliveryInfo deliveryInfo, String heading) {
            this.name = deliveryInfo.getContactName();
            this.company = deliveryInfo.getCompany();
            this.addressLine1 = deliveryInfo.getAddressLine1();
            this.addressLine2 = deliveryInfo.getAddressLine2();
            this.city = deliveryInfo.getCity();
            this.state = deliveryInfo.getState();
            this.postcode = deliveryInfo.getPostcode();
            // The page works with a country name. When the stored country's text is empty, the
            // configured store country's name is used instead. JSAddress later matches this name
            // back to a Country, ignoring case.
            this.country = deliveryInfo.getCountry().toString();
            if (this.country.isEmpty()) {
                this.country = Settings.getCountry().getName();
            }
            this.phone = deliveryInfo.getPhone();
            this.email = deliveryInfo.getEmail();
            this.deliveryInstructions = deliveryInfo.getDeliveryInstructions();
            DeliveryMethod method = deliveryInfo.getDeliveryMethod();
            // With no stored method, deliveryMethod stays null.
            if (method != null) {
                this.deliveryMethod = Long.toString(deliveryInfo.getDeliveryMethod().getId());
            }
            this.unattendedDeliveryOption = deliveryInfo.getUnattendedDeliveryOption();
            this.heading = heading;
            // Copied from system settings once, at construction.
            this.enforcePhoneValidation = (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_PHONE_NUM_VALIDATION));
        }
    }

    /**
     * An id/value pair for page selection lists. Null arguments become empty strings, so the
     * getters never return null.
     */
    public class ListValue {
        private String id;
        private String value;
        private String displayValue;
        public ListValue(String id, String value, String displayValue) {
            this.id = StringUtils.nullToEmpty(id);
            this.value = StringUtils.nullToEmpty(value);
            this.displayValue = StringUtils.nullToEmpty(displayValue);
        }
        @JsAccessible
        public String getId() {
            return id;
        }
        @JsAccessible
        public String getValue() {
            return this.value;
        }
        @JsAccessible
        public String getDisplayValue() {
            // Falls back to value when no display text was given, as for every country and
            // delivery method built in this class.
            return this.displayValue.isEmpty() ? this.value : this.displayValue;
        }
    }

    /**
     * A read-only city, state and postcode holder with getters exposed to the page; unlike
     * ListValue, it keeps nulls as given.
     */
    public class LocationDetails {
        private String city;
        private String state;
        private String postcode;
        public LocationDetails(String city, String state, String postcode) {
            this.city = city;
            this.state = state;
            this.postcode = postcode;
        }
        @JsAccessible
        public String getCity() {
            return this.city;
        }
        @JsAccessible
        public String getState() {
            return this.state;
        }
        @JsAccessible
        public String getPostcode() {
            return this.postcode;
        }
    }

    /**
     * A trimmed copy of the page's address fields. verifyAddress may overwrite the five text
     * fields with validated values before save() copies them into deliveryInfo.
     */
    private class JSAddress {
        String addressLine1;
        String addressLine2;
        String city;
        String state;
        String postcode;
        boolean fromKleber;
        Country country = new Country();

        public JSAddress(JsObject deliveryInfo) {
            // A missing property becomes an empty string, so these fields are never null.
            addressLine1 = ((String)deliveryInfo.property("addressLine1").orElse("")).trim();
            addressLine2 = ((String)deliveryInfo.property("addressLine2").orElse("")).trim();
            city = ((String)deliveryInfo.property("city").orElse("")).trim();
            state = ((String)deliveryInfo.property("state").orElse("")).trim();
            postcode = ((String)deliveryInfo.property("postcode").orElse("")).trim();

            // Country is matched by name, not code, ignoring case and surrounding spaces. When
            // nothing matches, the default-constructed Country is kept, and its code is what
            // save() passes to AddressValidationEnabledForCountry.
            Optional<Country> opt = countryList.stream().filter(x -> x.getName().equalsIgnoreCase(((String)deliveryInfo.property("country").orElse("")).trim())).findFirst();
            if (opt.isPresent()) {
                country = opt.get();
            }
            // An absent fromKleber counts as false, so verification is still considered.
            fromKleber = (Boolean)deliveryInfo.property("fromKleber").orElse(false);
        }
    }

    /**
     * Compares each trimmed field ignoring case, treating a null stored value as empty, and stops
     * at the first difference. For example, a stored "12 Main St " against an entered "12 main st"
     * counts as unchanged, so no verification runs.
     */
    private boolean hasAddressChanged(JSAddress address) {
        if (!address.addressLine1.equalsIgnoreCase(this.deliveryInfo.getAddressLine1() != null ? this.deliveryInfo.getAddressLine1().trim() : "")) {
            return true;
        } else if  (!address.addressLine2.equalsIgnoreCase(this.deliveryInfo.getAddressLine2() != null ? this.deliveryInfo.getAddressLine2().trim() : "")) {
            return true;
        } else if  (!address.city.equalsIgnoreCase(this.deliveryInfo.getCity() != null ? this.deliveryInfo.getCity().trim() : "")) {
            return true;
        } else if  (!address.state.equalsIgnoreCase(this.deliveryInfo.getState() != null ? this.deliveryInfo.getState().trim() : "")) {
            return true;
        } else if  (!address.postcode.equalsIgnoreCase(this.deliveryInfo.getPostcode() != null ? this.deliveryInfo.getPostcode().trim() : "")) {
            return true;
        } else if  (!address.country.getName().equalsIgnoreCase(this.deliveryInfo.getCountry().getName() != null ? this.deliveryInfo.getCountry().getName().trim() : "")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true to let save() continue and false to keep the page open, and may rewrite the
     * address fields of the JSAddress passed in. Must run on the event dispatch thread because
     * several branches open modal dialogs.
     */
    private boolean verifyAddress(JSAddress address) {
        try {
            // set up the verification data
            KleberModels.DtResponse.Address req = new KleberModels.DtResponse.Address();
            req.AddressLine1 = address.addressLine1;
            req.AddressLine2 = address.addressLine2;
            req.City = address.city;
            req.State = address.state;
            req.Postcode = address.postcode;
            req.Country = address.country.getCode();

            // The country code travels both inside the request and as the separate country
            // argument.
            KleberModels.KleberResponse<KleberModels.DtResponse.AddressVerifyResult> response = kleberUtils.VerifyAddress(req, req.Country);
            // With no candidate, the address is rejected without any prompt, so save() returns
            // false and the operator stays on the form.
            if (response.DtResponse.ResultCount <= 0) {
                // no match found
                return false;
            }

            // Only the first result is considered.
            KleberModels.DtResponse.AddressVerifyResult result = response.DtResponse.Result.get(0);

            // Update address if needed
            boolean shouldProceed = true;
            switch(result.MatchType) {
                case Correct:
                    // prompt to use validated address if there are differences
                    if (result.addressChanged) {
                        KleberModels.DtResponse.Address newAddress = new KleberModels.DtResponse.Address();
                        newAddress.AddressLine1 = result.AddressLine1;
                        newAddress.AddressLine2 = result.AddressLine2;
                        newAddress.City = result.City;
                        newAddress.State = result.State;
                        newAddress.Postcode = result.Postcode;
                        newAddress.Country = result.Country;

                        // If the suggestion differs from the entry only in letter case or
                        // surrounding spaces, it is adopted without asking; for example, entered
                        // "12 main st" and returned "12 Main St". Country is not part of this
                        // comparison.
                        if (newAddress.AddressLine1.trim().equalsIgnoreCase(req.AddressLine1.trim())
                            && newAddress.AddressLine2.trim().equalsIgnoreCase(req.AddressLine2.trim())
                            && newAddress.City.trim().equalsIgnoreCase(req.City.trim())
                            && newAddress.State.trim().equalsIgnoreCase(req.State.trim())
                            && newAddress.Postcode.trim().equalsIgnoreCase(req.Postcode.trim()))
                        {
                            address.addressLine1 = newAddress.AddressLine1;
                            address.addressLine2 = newAddress.AddressLine2;
                            address.city = newAddress.City;
                            address.state = newAddress.State;
                            address.postcode = newAddress.Postcode;
                            return true;
                        }
                        else {
                            // Otherwise the operator chooses: CANCEL rejects, OLD keeps the
                            // entered values, and NEW copies the suggestion in. The dialog is
                            // disposed whichever is chosen.
                            DlgPickAddress dlg = new DlgPickAddress(this.parent.frParent, this.parent, newAddress, req);
                            try {
                                switch (dlg.getResult()) {
                                    case CANCEL:
                                        return false; // the operator decided to cancel
                                    case OLD:
                                        shouldProceed = true;
                                        break;
                                    case NEW:
                                        address.addressLine1 = newAddress.AddressLine1;
                                        address.addressLine2 = newAddress.AddressLine2;
                                        address.city = newAddress.City;
                                        address.state = newAddress.State;
                                        address.postcode = newAddress.Postcode;
                                        shouldProceed = true;
                                        break;
                                }
                            } finally {
                                dlg.dispose();
                                dlg = null;
                            }
                        }
                    }
                    break;
                case PhantomPrimaryPoint:
                    String text = SP.getRS("Phantom_Primary_Point");
                    // Here a showMessage result of 0 rejects the save, and any other result
                    // proceeds.
                    int yesno_result = DlgMessage.showMessage(this.parent.frParent, text, StoreParams.res.getString("Address_Validation"), 0, 3);
                    if (yesno_result == 0) {
                        shouldProceed = false;
                    } else {
                        shouldProceed = true;
                    }
                    break;
                default:
                    // ask if they want to proceed
                    text = SP.getRS("Could_Not_Verify_Address");
                    yesno_result = DlgMessage.showMessage(this.parent.frParent, text, StoreParams.res.getString("Address_Validation"), 0, 3);
                    if (yesno_result == 0) {
                        // yes was selected. Proceed with what was entered.
                        shouldProceed = true;
                    } else {
                        shouldProceed = false;
                    }
                    break;
            }

            return shouldProceed;

        }
        catch (KleberApiException e) {
            // On a timeout or an unresolvable host, the operator can save the unverified address
            // (result 0) or stay on the form. Any other API failure is logged and rejected without
            // a prompt.
            if (e.getCause() instanceof SocketTimeoutException) {
                // prompt to continue with non-verified address
                int yesno_result = DlgMessage.showMessage(this.parent.frParent, StoreParams.res.getString("Kleber_Address_Verify_Failure"), StoreParams.res.getString("Kleber_Timeout"), 0, 3);
                if (yesno_result == 0) {
                    return true;
                } else {
                    return false;
                }

            }
            else if (e.getCause() instanceof UnknownHostException) {
                int yesno_result = DlgMessage.showMessage(this.parent.frParent, StoreParams.res.getString("Kleber_Address_Verify_Failure"), StoreParams.res.getString("Kleber_Connection_Failed"), 0, 3);
                if (yesno_result == 0) {
                    return true;
                } else {
                    return false;
                }
            }
            else {
                // log and reject
                PosUtils.logError(e);
                return false;
            }
        }
    }

    /**
     * The wait-cursor task is queued first. Off the event thread, it therefore runs before the
     * runnable that invokeAndWait queues behind it; on the event thread, the work runs at once and
     * the cursor changes only afterwards. The normal cursor is queued in finally, so it is
     * restored even when the runnable throws.
     */
    private void invokeOnEventDispatchThread(Runnable runnable) throws InvocationTargetException, InterruptedException {
        SwingUtilities.invokeLater(() -> {
            parent.setCursor(StoreParams.waitCursor);
        });

        try {
            if (!SwingUtilities.isEventDispatchThread()) {
                // invokeAndWait cannot be called from the event thread itself, hence the direct
                // run in the else branch. Exceptions thrown through invokeAndWait arrive wrapped
                // in InvocationTargetException.
                SwingUtilities.invokeAndWait(runnable);
            }
            else {
                runnable.run();
            }
        } finally {
            SwingUtilities.invokeLater(() -> {
                parent.setCursor(StoreParams.normalCursor);
            });
        }
    }

    /**
     * Adapts a value-returning task to Runnable so it can be passed to SwingUtilities; run stores
     * the result, and getResult returns null until run has executed.
     */
    private abstract class ResultRunnable<T> implements Runnable {
        private T result;

        public abstract T execute();

        @Override
        public void run() {
            result = execute();
        }

        public T getResult() { return result; }
    }
}
