/*
 * Books a StarTrack shipment for a customer order, saves its shipping label and prints it.
 * requestDespatch calls createPackingOrder, which does four things in turn. It builds a JSON
 * payload from the DespatchInfo and the store's location. It sends the payload through the
 * "aps_create_packing_order" online query and reads the connote and label URL from the XML reply.
 * It downloads the label to a file with retries and inserts a row into AUSPOST_MANIFEST.
 * printLabels later opens the file named in the inherited lastGeneratedLabelFilename, so it
 * depends on a prior requestDespatch call. Both methods report problems through the inherited
 * printError field.
 */
package jpos.custorder.auspost;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.custorder.DespatchInfo;
import jpos.custorder.Despatcher;
import jpos.custorder.Pack;
import jpos.custorder.ShippingLabelFilePurge;
import jpos.logging.RollingLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jdom.Element;

/**
 * Despatcher backed by the StarTrack online queries; each instance holds one account's
 * credentials, carrier index and freight option.
 */
public class StarTrack extends Despatcher {

    String accountNo = "";
    String apiKey = "";
    String apiPassword = "";
    String carrierName = "";
    String carrierIdx = "";
    String freightOption = "";
    /**
     * Age limit passed to ShippingLabelFilePurge for both label folders after every despatch
     * request, successful or not.
     */
    int purgeTime;
    /**
     * Starting authority-to-leave flag for every item; buildShipment clears it per item when the
     * looked-up product does not allow it.
     */
    boolean authority_to_leave = false;
    /**
     * Total download attempts made by DownloadFileRetry; static, so every instance shares it.
     */
    private static int downloadRetry = 10;
    String origDescription = "";


    public StarTrack(String account_no, String api_key, String api_password, String carrier_idx, String carrier_name, String freigt_option, boolean auth_to_leave, int _purgeLogTime) {
        accountNo = account_no;
        apiKey = api_key;
        apiPassword = api_password;
        carrierIdx = carrier_idx;
        freightOption = freigt_option;
        authority_to_leave = auth_to_leave;
        purgeTime = _purgeLogTime;
    }

    @Override
    public String getDespatcherTitle() {

        // The title follows the mode inherited from Despatcher, so switching modes changes it
        // without rebuilding this object.
        if (isManualMode()) return SP.getRS("Manual_Despatch");
        return SP.getRS("StarTrack_Despatch");
    }

    @Override
    public String getSwitchModeButtonText() {
        // The button names the mode the user would switch to, so in StarTrack mode it offers the
        // manual switch.
        if (!isManualMode()) return SP.getRS("Manual_Switch");
        return  SP.getRS("StarTrack_Switch");
    }

    @Override
    public boolean hasCredentials() {
        // All three API credentials must be non-empty; carrierIdx and freightOption are not
        // checked here.
        return !StringUtils.isNullOrEmpty(accountNo) && !StringUtils.isNullOrEmpty(apiKey) && !StringUtils.isNullOrEmpty(apiPassword);
    }

    /**
     * Returns "n/a" for null or empty input, so "" becomes "n/a" and any other text is returned
     * unchanged.
     */
    public String DefaultAddressField(String s){
        if (StringUtils.isNullOrEmpty(s)) {
            return "n/a";
        }
        return s;
    }

    private FileOutputStream CreateNewFileStream(String filename) {

        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {

            // Failure is reported through printError plus a null return, so callers must check for
            // null before writing.
            printError = SP.getRS("Cannot_open_file_X_is_it_in_use_by_another_program",filename);
            return null;
        }
        return fs;
    }

    /**
     * The try-with-resources closes the buffered stream, which also closes fileStream, so the
     * caller cannot reuse that stream afterwards.
     */
    private void writeToDisk(byte[] content, FileOutputStream fileStream) throws IOException {
        // Create a BufferedOutputStream object for more efficient disk writing
        try (BufferedOutputStream bos = new BufferedOutputStream(fileStream)) {
            // Write the byte array content to the BufferedOutputStream
            bos.write(content);
            bos.flush();
        }

    }

    /**
     * Curly quotes are straightened first so they get escaped too, and & is replaced before the
     * other entities so their ampersands are not escaped twice; for example, ‘A & B’ becomes
     * &apos;A &amp; B&apos;.
     */
    public String escapeXml(String s) {
        String result = s.replaceAll("[\\u2018\\u2019]", "'")
                .replaceAll("[\\u201C\\u201D]", "\"");
        return result.replaceAll("&", "&amp;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;");
    }

    /**
     * Gson serialises these fields by name, so field names become JSON keys in the request;
     * renaming a field changes the payload.
     */
    public class Address{
        public String name;
        public String business_name;
        public String[] lines;
        public String suburb;
        public String state;
        public String postcode;
        public String country;
        public String phone;
        public String email;

    }

    /**
     * One Item is created per physical package, with the numbers stored as strings.
     */
    public class Item{
        public String item_reference;
        public String product_id;
        public String packaging_type;
        public String weight;
        public String length;
        public String width;
        public String height;
        public boolean authority_to_leave;

    }

    public class Shipment{
        public String customer_reference_1;
        public boolean email_tracking_enabled;
        public Address from;
        public Address to;
        public Vector<Item> items;

        /**
         * Nested objects are created up front so buildShipment can assign their fields directly.
         */
        public Shipment() {
            from = new Address();
            to = new Address();
            items = new Vector<Item>();
        }
    }

    /**
     * Credentials and order identifiers travel beside the shipment in the payload but are left out
     * of the logged request.
     */
    public class PayloadHeader{
        public String AccId;
        public String ApiKey;
        public String ApiPassword;
        public long Vhidx;
        public String CustOrderNum;
    }

    public class Payload{

        public PayloadHeader headers;
        public Shipment shipment;

        public Payload()
        {
            headers = new PayloadHeader();
            shipment = new Shipment();
        }
    };

    /**
     * Returns the result of the manifest insert; an exception from a missing reply element or an
     * empty item list propagates to requestDespatch, which turns it into false.
     */
    private boolean createPackingOrder(DespatchInfo despatchInfo) throws Exception {
        Payload payload = new Payload();
        payload.headers.AccId = accountNo;
        payload.headers.ApiKey = apiKey;
        payload.headers.ApiPassword = apiPassword;

        payload.headers.Vhidx = despatchInfo.getOriginalVhidx();
        payload.headers.CustOrderNum = despatchInfo.getCustomerOrderNumber();

        payload.shipment = buildShipment(despatchInfo);

        Gson gson = new Gson();
        String sendString = "";
        String connote = "";
        String itemId = "";
        String labelURL = "";
        String shipmentId = "";
        sendString = gson.toJson(payload);
        // Only the shipment is logged, so the header credentials never reach the STARTRACK log.
        String logString = gson.toJson(payload.shipment);
        try {
            RollingLog.log(RollingLog.LogType.STARTRACK, Level.INFO, "Shipment Request" + System.lineSeparator() + logString);
        } catch (Exception e){
            RollingLog.log(RollingLog.LogType.STARTRACK,logString, e);
            // If logging the request fails, the order query is never sent.
            return false;
        }

        Element xr = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_create_packing_order", sendString).getXML();

        try {
            RollingLog.log(RollingLog.LogType.STARTRACK, Level.INFO, "Shipment Respsonse" + System.lineSeparator() + XMLUtils.toString(xr));
        } catch (Exception e){
            RollingLog.log(RollingLog.LogType.STARTRACK,logString, e);
            return false;
        }
        // Only the first item element is read, and its connote stands for the whole despatch; a
        // reply without itemList or item throws NullPointerException here.
        connote = xr.getChild("itemList").getChild("item").getAttributeValue("connoteId");
        itemId = xr.getChild("itemList").getChild("item").getAttributeValue("itemId");
        labelURL = xr.getAttributeValue("labelURL");
        shipmentId = xr.getAttributeValue("shipmentId");

        despatchInfo.setConnoteNumber(connote);
        despatchInfo.setReadyDateTime(DateFormat.getDateTimeInstance().format(new Date()));
        despatchInfo.setCarrierIdx(carrierIdx);
        despatchInfo.setCarrierName("StarTrack Express");
        despatchInfo.setFinalCarrierIdx(carrierIdx);

        // Kept in an inherited field because printLabels opens this file in a later call.
        lastGeneratedLabelFilename = generateLabelsFilename(despatchInfo);

        // A failed label download only shows a dialog; the manifest row is still written, and
        // success depends on the insert alone.
        Boolean shipping = DownloadFileRetry(labelURL, lastGeneratedLabelFilename);
        if (!shipping){
            DlgMessage.showMessage(null, SP.getRS("Cannot_Download_Label"), StoreParams.res.getString("Stop"), 1);
        }

        // The product id comes from the first item, so a despatch whose packs all have a zero
        // count leaves items empty and get(0) throws.
        boolean result = saveDataToDatabase(shipmentId, despatchInfo.getConnoteNumber(), despatchInfo.getCustomerOrderNumber(), labelURL, payload.shipment.items.get(0).product_id, despatchInfo.getCarrierName() );

        despatchInfo.setDespatchSuccessful(result);
        return  despatchInfo.getDespatchSuccessful();
    }

    /**
     * Fills the customer address from DespatchInfo and the sender address from the store location
     * query, adds one item per pack unit, then sets product and authority-to-leave from the
     * product lookup.
     */
    private Shipment buildShipment(DespatchInfo despatchInfo) {
        Shipment shipment = new Shipment();

        //Consumer details
        shipment.to.name = despatchInfo.getCustomerName();
        shipment.to.business_name = despatchInfo.getCompanyName();
        shipment.customer_reference_1 = despatchInfo.getCustomerOrderNumber();
        shipment.email_tracking_enabled = true;
        shipment.to.lines = new String[]{despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2()};
        shipment.to.suburb = despatchInfo.getCity();
        shipment.to.state = despatchInfo.getState();
        shipment.to.postcode = despatchInfo.getPostcode();
        shipment.to.phone = despatchInfo.getBestPhoneNumber();
        shipment.to.email = despatchInfo.getEmail();

        /* From address is sourced from the store location info query */
        Element xr = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_store_location_info", "").getXML();

        // JDOM getAttribute returns null for an absent attribute, so a reply missing any of these
        // throws NullPointerException; the sender's business name and email stay null.
        shipment.from.name = xr.getAttribute("tradename").getValue();

        shipment.from.lines = new String[]{xr.getAttribute("address1").getValue(), xr.getAttribute("address2").getValue()};
        shipment.from.suburb = xr.getAttribute("city").getValue();
        shipment.from.state = xr.getAttribute("state").getValue();
        shipment.from.postcode = xr.getAttribute("postcode").getValue();
        shipment.from.phone = xr.getAttribute("phone").getValue();

        // Counts individual items, not pack types: packs with counts 3 and 1 add four items and
        // give packCount 4.
        int packCount = 0;

        for (Pack pack : despatchInfo.getPacks()) {
            // Packs with a count of zero or less add no items.
            if (pack.getCount() > 0) {
                for (int i = 0; i < pack.getCount(); i++) {
                    Item item = new Item();
                    item.packaging_type = pack.getAlternativeName();
                    item.weight = String.valueOf(pack.getWeight());
                    item.width = String.valueOf(pack.getWidth());
                    // Height is taken from the pack's depth.
                    item.height = String.valueOf(pack.getDepth());
                    item.length = String.valueOf(pack.getLength());
                    item.authority_to_leave = authority_to_leave;

                    shipment.items.add(item);
                    packCount += 1;
                }
            }
        }

        /* Product id is looked up from the account, carrier, freight option and pack count */
        String pString = accountNo + "," + carrierIdx + "," + freightOption + "," + packCount + "," + apiKey + "," + apiPassword;
        // Parameters are sent comma-joined in a fixed order (account, carrier index, freight
        // option, item count, key, password), so the query relies on that position.
        xr = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_get_product_id", pString).getXML();
        String productId = xr.getAttributeValue("productId");
        String optionAtl = xr.getAttributeValue("product_atl");
        boolean optionATL = false;
        try {
            // Boolean.parseBoolean yields true only for "true" in any case; a missing or other
            // value gives false and turns authority to leave off for all items.
            optionATL = Boolean.parseBoolean(optionAtl);
        } catch (Exception e) {
            DlgMessage.showMessage(null, "Unable to process authority to leave option for this product");
        }

        for (Item item : shipment.items) {
            item.product_id = productId;
            // This step can only turn authority to leave off, never on, so an item keeps it only
            // when both the constructor flag and the product allow it.
            if (item.authority_to_leave == true && optionATL == false) {
                item.authority_to_leave = false;
            }
        }

        return shipment;
    }

    @Override
    public boolean printLabels(DespatchInfo despatchInfo)    {


        // Cleared first so a message from an earlier despatch cannot fail this print.
        printError = null;
        // try to print then checking for null as it sets the print error field
        // and returns true for ok and false for problem
        try {

            // openDocument returns error text, and null or empty means the label opened.
            String labelError = SP.sParams.PrinterProvider.openDocument(lastGeneratedLabelFilename);

            if (!StringUtils.isNullOrEmpty(labelError))
            {
                printError = labelError;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;

        }

        // False is returned on an exception or on any non-empty error text.
        if (!StringUtils.isNullOrEmpty(printError)){
            return false;
        }
        return true;
    }

    @Override
    public boolean requestDespatch(DespatchInfo despatchInfo) {
        try {
            return createPackingOrder(despatchInfo);
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }  finally {

            // The finally block purges both label folders after every request, including failed
            // ones and ones that threw.
            ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelLogDirectory(), purgeTime);
            ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelDirectory(), purgeTime);
        }
    }

    @Override
    public boolean canDoDynamicCarrierAllocation() {
        // Always false, so this despatcher never chooses among carriers dynamically.
        return false;
    }

    private boolean saveDataToDatabase(String shipmentId,String connote, String custOrderNum, String labelUrl, String productId, String carrierName ) {

        // ID is drawn from the AUSPOST_MANIFEST_ID generator, SHIPMENT_DATE is the database's
        // current timestamp, and MANIFESTED starts at 0; freight option and carrier index come
        // from fields.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO AUSPOST_MANIFEST(ID, SHIPMENT_ID, SHIPMENT_DATE, CONNOTE, CORDER_NUM, FREIGHT_OPTION, CARRIERIDX, LABEL_URL, PRODUCT_ID, CARRIER_NAME, MANIFESTED) VALUES ((SELECT GEN_ID(AUSPOST_MANIFEST_ID, 1 ) FROM RDB$DATABASE),?,CURRENT_TIMESTAMP(2),?,?,?,?,?,?,?,0)")) {
            stmt.setString(1, shipmentId);
            stmt.setString(2, connote);
            stmt.setString(3, custOrderNum);
            stmt.setString(4, freightOption);
            stmt.setString(5, carrierIdx);
            stmt.setString(6, labelUrl);
            stmt.setString(7, productId);
            stmt.setString(8, carrierName);
            stmt.executeUpdate();
        } catch (Exception e) {

            PosUtils.logError(e);
            return false;
        }

        return true;
    }

    /**
     * When suppressErrors is true, request and save failures are written to the error log; with
     * false they return silently.
     */
    private boolean DownloadFile(String urlString, String filePath, boolean suppressErrors){

        HttpResponse response;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(urlString);

        try {
            response = httpClient.execute(httpGet);
        } catch (Exception e) {

            if (suppressErrors == true){
                PosUtils.logError("Failed to get " + urlString);
                PosUtils.logError(e);
            }
            return false;
        }
        HttpEntity entity = response.getEntity();
        // Any status other than 200, or a missing body, logs a STARTRACK warning whatever the flag
        // is, and counts as a failure.
        if (entity != null && response.getStatusLine().getStatusCode() == 200) {

            try {
                FileOutputStream file = new FileOutputStream(filePath);
                // BufferedHttpEntity reads the whole body into memory before it is written to
                // filePath.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                bufferedEntity.writeTo(file);
                file.flush();
                file.close();
            } catch (IOException e) {

                if (suppressErrors == true) {
                    PosUtils.logError("Failed to save " + urlString + " to  " + filePath);
                    PosUtils.logError(e);
                }
                return false;
            }
        } else {

            RollingLog.log(RollingLog.LogType.STARTRACK, Level.WARNING, "Saving File: " + urlString + " " + filePath);

            return false;
        }
        return true;
    }

    /**
     * Makes up to downloadRetry (10) attempts back to back with no delay and returns on the first
     * success; a null or empty URL returns false without any request.
     */
    private Boolean DownloadFileRetry(String urlString, String filePath) {
        boolean result = false;

        if (StringUtils.isNullOrEmpty(urlString)) {
            return false;
        }

        // the last attempt passes false as the error flag
        for (int count = 0; count < downloadRetry; count++) {

            // Only the final attempt (count 9) passes false, so that attempt's request and save
            // failures are not logged.
            if (count == downloadRetry -1) {
                result = DownloadFile(urlString, filePath, false);
            }
            else {
                result = DownloadFile(urlString, filePath, true);
            }

            if (result) {
                return result;
            }
        }
        return false;
    }

}
