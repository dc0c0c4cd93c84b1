/*
 * Despatches customer orders through Australia Post. It builds a shipment request from a
 * DespatchInfo, the store's location and a product id, sends it through the online query provider,
 * and copies the returned connote number onto the DespatchInfo. It then downloads the shipping
 * label to a generated file and records the shipment in AUSPOST_MANIFEST. The label filename is
 * kept on the instance, so printLabels opens whichever label the latest requestDespatch produced.
 * Each despatch request ends by purging old files from both label folders.
 */
package jpos.custorder.auspost;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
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
import jpos.logging.RollingLog.LogType;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jdom.Element;

public class AustraliaPost extends Despatcher {
	String accountNo="";
	String apiKey="";
	String apiPassword="";
	String carrierName="";
	String carrierIdx="";
	String freightOption="";
	/**
	 * Age limit handed to ShippingLabelFilePurge for both label folders after every despatch
	 * request.
	 */
	int purgeTime;
	/**
	 * Copied onto every item built for a shipment.
	 */
	boolean authority_to_leave = false;
	/**
	 * Total number of download attempts, shared by all instances, not retries after a first try.
	 */
	private static int downloadRetry = 10;

	String origDescription = "";

	public AustraliaPost(String accountNo, String apiKey, String apiPassword, String carrierIdx, String carrierName, String freightOption, boolean authToLeave, int purgeTime) {
		this.accountNo = accountNo;
		this.apiKey = apiKey;
		this.apiPassword = apiPassword;
		this.carrierIdx = carrierIdx;
		this.freightOption = freightOption;
		this.authority_to_leave = authToLeave;
		this.purgeTime = purgeTime;
	}

	@Override
	public String getDespatcherTitle() {
		if (isManualMode()) {
			return SP.getRS("Manual_Despatch");
		} else {
			return SP.getRS("AusPost_Despatch");
		}
	}

	@Override
	public String getSwitchModeButtonText() {
		if (!isManualMode()) {
			return SP.getRS("Manual_Switch");
		} else {
			return SP.getRS("AusPost_Switch");
		}
	}
	
	@Override
	public boolean hasCredentials() {
		// All three credentials must be non-empty for this to be true.
		return !StringUtils.isNullOrEmpty(this.accountNo) && !StringUtils.isNullOrEmpty(this.apiKey) && !StringUtils.isNullOrEmpty(this.apiPassword);
	}

	public String DefaultAddressField(String field) {
		// Null and empty both become "n/a".
		if (StringUtils.isNullOrEmpty(field))
			return "n/a";
		else
			return field;
	}

	private FileOutputStream CreateNewFileStream(String filename) {
		FileOutputStream f = null;
		try {
			f = new FileOutputStream(filename);
		} catch (FileNotFoundException fnfe) {
			// On failure the method returns null and leaves the reason in printError.
			this.printError = SP.getRS("Cannot_open_file_X_is_it_in_use_by_another_program", filename);
		}
		return f;
	}

	private void writeToDisk(byte[] content, FileOutputStream fileStream) throws IOException {
		// Closing the buffered stream also closes the FileOutputStream passed in.
		try (final BufferedOutputStream bos = new BufferedOutputStream(fileStream)) {
			bos.write(content);
			bos.flush();
		}
	}			
	
    public String escapeXml(String s) {
        // Curly quotes are straightened first so the later steps escape them too, and & is escaped
        // before the others so entities such as &lt; are not escaped twice; for example "a<b"
        // becomes "a&lt;b".
        String toReturn = s.replaceAll("[\\u2018\\u2019]", "'").replaceAll("[\\u201C\\u201D]", "\"");
        return toReturn.replaceAll("&","&amp;").replaceAll(">","&gt;").replaceAll("<","&lt;").replaceAll("\"","&quot;").replaceAll("'","&apos;");
    }
    
	/**
	 * Returns false without sending if a log call throws. Exceptions from the query, response
	 * parsing, item lookup or shipment building propagate to requestDespatch.
	 */
	private boolean createPackingOrder(DespatchInfo despatchInfo) throws Exception {
		
		boolean result = false;
		
		Payload p = new Payload();
		p.headers.AccId = this.accountNo;
		p.headers.ApiKey = this.apiKey;
		p.headers.ApiPassword = this.apiPassword;
		p.headers.Vhidx = despatchInfo.getOriginalVhidx();
		p.headers.CustOrderNum = despatchInfo.getCustomerOrderNumber();
		p.shipment = buildShipment(despatchInfo);
        
		final Gson gson = new Gson();
		// Serialised before masking, so the sent JSON carries the real credentials.
		String json = gson.toJson(p);

		// Copy of the request for the log, without the API credentials
		p.headers.ApiKey = "****";
		p.headers.ApiPassword = "****";
		String logJson = gson.toJson(p);
		// Puts the real credentials back after the masked log copy is made.
		p.headers.ApiKey = this.apiKey;
		p.headers.ApiPassword = this.apiPassword;
		
		try {
			RollingLog.log(LogType.AUSPOST, Level.INFO, "Shipment Request"+System.lineSeparator()+logJson);
		} catch (Exception ex) {
			RollingLog.log(LogType.AUSPOST, logJson, ex);
			return result;
		}
				
		Element xml = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_create_packing_order", json).getXML();

		try {
			RollingLog.log(LogType.AUSPOST, Level.INFO, "Shipment Response"+System.lineSeparator()+XMLUtils.toString(xml));
		} catch (Exception ex) {
			RollingLog.log(LogType.AUSPOST, logJson, ex);			
			return result;
		}
		
		// If itemList or item is absent, getChild returns null and the resulting exception reaches
		// requestDespatch.
		String connote = xml.getChild("itemList").getChild("item").getAttributeValue("connoteId");
		xml.getChild("itemList").getChild("item").getAttributeValue("itemId");
		String labelURL = xml.getAttributeValue("labelURL");
		String shipmentId = xml.getAttributeValue("shipmentId");
		
		despatchInfo.setConnoteNumber(connote);
		DateFormat df = DateFormat.getDateTimeInstance();
		despatchInfo.setReadyDateTime(df.format(new Date()));
		despatchInfo.setCarrierIdx(this.carrierIdx);
		despatchInfo.setCarrierName("Australia Post");
		despatchInfo.setFinalCarrierIdx(this.carrierIdx);
		// Stored on the instance so printLabels can open this label later.
		this.lastGeneratedLabelFilename = generateLabelsFilename(despatchInfo);
		
		boolean isRetriveShippingLabel = DownloadFileRetry(labelURL, this.lastGeneratedLabelFilename);
		
		// A failed label download only shows a message; the manifest row is still saved and the
		// despatch can still succeed.
		if(!(isRetriveShippingLabel)) {
			DlgMessage.showMessage(null  , SP.getRS("Cannot_Download_Label"), StoreParams.res.getString("Stop"), 1);
		}
		
		// Every item carries the same product id, so the first is used. With no pack counts above
		// zero the item list is empty and get(0) throws.
		result = saveDataToDatabase(shipmentId, despatchInfo.getConnoteNumber(), despatchInfo.getCustomerOrderNumber(), labelURL, p.shipment.items.get(0).product_id, despatchInfo.getCarrierName());
		
		despatchInfo.setDespatchSuccessful(result);
		return despatchInfo.getDespatchSuccessful();
	}
	
	private Shipment buildShipment(DespatchInfo despatchInfo) {
		Shipment s = new Shipment();
        s.customer_reference_1 = despatchInfo.getCustomerOrderNumber();
        s.email_tracking_enabled = true;
        s.to.name = despatchInfo.getCustomerName();
        s.to.business_name = despatchInfo.getCompanyName();
        // Only two address lines are sent for each party.
        s.to.lines = new String[] {despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2()};
        s.to.suburb = despatchInfo.getCity();
        s.to.state = despatchInfo.getState();
        s.to.postcode = despatchInfo.getPostcode();
        s.to.phone = despatchInfo.getBestPhoneNumber();
        s.to.email = despatchInfo.getEmail();
        
		// Store details come from an online query with an empty argument; a missing attribute
		// gives null and getValue then throws.
		Element store = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_store_location_info", "").getXML();

        s.from.name = store.getAttribute("tradename").getValue();
        s.from.lines = new String[] {store.getAttribute("address1").getValue(), store.getAttribute("address2").getValue()};
        s.from.suburb = store.getAttribute("city").getValue();
        s.from.state = store.getAttribute("state").getValue();
        s.from.postcode = store.getAttribute("postcode").getValue();
        s.from.phone = store.getAttribute("phone").getValue();
        
        int packCount = 0;
        
        // A pack with count n adds n identical items; packs counted 2 and 1 give three items and a
        // packCount of 3.
        for (Pack pack : despatchInfo.getPacks()) {
        	if (pack.getCount() > 0) {
        		for (int i =0; i<pack.getCount(); i++) {
	        		Item itm = new Item();
	        		itm.packaging_type = pack.getAlternativeName();
	        		itm.weight = String.valueOf(pack.getWeight());
	        		itm.width = String.valueOf(pack.getWidth());
	        		// The pack's depth is sent as the item height.
	        		itm.height = String.valueOf(pack.getDepth());
	        		itm.length = String.valueOf(pack.getLength());
	        		itm.authority_to_leave = this.authority_to_leave;
	        		s.items.add(itm);
	        		packCount += 1;
        		}
        	}
        }
        
		// A comma-joined string in this order: account, carrier index, freight option, item count,
		// key, password; for example "A1,3,EXP,3,k,p".
		String payloadXML = (this.accountNo + "," + this.carrierIdx 
				+ "," + this.freightOption  + "," + packCount
				+ "," + this.apiKey + "," + this.apiPassword);

		Element productPayload = SP.sParams.OnlineQueryProvider.getOnlineQuery("aps_get_product_id", payloadXML).getXML();
		
		String productId = productPayload.getAttributeValue("productId");

		// The product id is looked up once per shipment and applied to each item.
		for (Item itm : s.items) {
			itm.product_id = productId;
		}
        
		return s;
	}
	
	@Override
	public boolean printLabels(DespatchInfo despatchInfo) {
		// Cleared first so an error from an earlier print cannot fail this one.
		this.printError = null;
		try {
			// Opens the file from the last createPackingOrder; a non-empty string returned means
			// it failed.
			String err = SP.sParams.PrinterProvider.openDocument(this.lastGeneratedLabelFilename);

			if (!StringUtils.isNullOrEmpty(err))
				this.printError = err;
				
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Succeeds only when no error message was recorded.
		if (StringUtils.isNullOrEmpty(this.printError)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean requestDespatch(DespatchInfo despatchInfo) {
		try {
			if (createPackingOrder(despatchInfo)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			PosUtils.logError(this.printError);
			return false;
		} finally {
			// Runs whether the despatch succeeded, failed or threw, purging both the label log
			// folder and the label folder.
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelLogDirectory(), purgeTime);
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelDirectory(), purgeTime);
		}
	}

	@Override
	public boolean canDoDynamicCarrierAllocation() {
		return false;
	}
	
	/**
	 * Gson writes field names as declared, so header keys appear as AccId and similar, while
	 * shipment keys use snake case.
	 */
	public class Payload {
		public PayloadHeader headers;
		public Shipment shipment;
		
		public Payload () {
			this.headers = new PayloadHeader();
			this.shipment = new Shipment();
		}
	}
	
	public class PayloadHeader {
		public String AccId;
		public String ApiKey;
		public String ApiPassword;
		/**
		 * Filled from the DespatchInfo's original vhidx.
		 */
		public long Vhidx;
		public String CustOrderNum;
	}
	
	public class Shipment {
        public String customer_reference_1;
        public boolean email_tracking_enabled;
        public Address from;
        public Address to;
        public Vector<Item> items;
        
        public Shipment() {
        	this.from = new Address();
        	this.to = new Address();
        	this.items = new Vector<Item>();
        }
	}
	public class Address {
		public String name;
		public String business_name;
		public String[] lines;
		public String suburb;
		public String state;
		public String postcode;
		/**
		 * Never set when building a shipment; Gson omits null fields by default.
		 */
		public String country;
		public String phone;
		public String email;
	}
	public class Item {
		/**
		 * Never set when building a shipment, so Gson leaves it out.
		 */
		public String item_reference;
		public String product_id;
		public String packaging_type;
		public String weight;
		public String length;
		public String width;
		public String height;
		public boolean authority_to_leave;
	}
		
	/**
	 * Inserts one unmanifested row (MANIFESTED 0), taking its ID from the AUSPOST_MANIFEST_ID
	 * generator and its date from the database clock. Any exception is logged and gives false.
	 */
	private boolean saveDataToDatabase(String shipmentId, String connote, String custOrderNumber, String labelUrl, String productId, String carrierName) {
		try {
			try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO AUSPOST_MANIFEST"
				+ "(ID, SHIPMENT_ID, SHIPMENT_DATE, CONNOTE, CORDER_NUM, FREIGHT_OPTION, CARRIERIDX, "
				+ "LABEL_URL, PRODUCT_ID, CARRIER_NAME, MANIFESTED) VALUES "
				+ "((SELECT GEN_ID(AUSPOST_MANIFEST_ID, 1 ) FROM RDB$DATABASE),?,CURRENT_TIMESTAMP(2),?,?,?,?,?,?,?,0)")) {
			        // Parameters follow the column order after ID: shipment, connote, order
			        // number, freight option, carrier index, label URL, product id, carrier name.
			        stmt.setString(1, shipmentId);
			        stmt.setString(2, connote);  
			        stmt.setString(3, custOrderNumber); 
			        stmt.setString(4, this.freightOption);
			        stmt.setString(5, this.carrierIdx);
			        stmt.setString(6, labelUrl);
			        stmt.setString(7, productId);
			        stmt.setString(8, carrierName);
			        stmt.executeUpdate();   
			}       
		} catch (Exception ex) {
			PosUtils.logError(ex);
			return false;
		} 
		return true;
	}
	
	/**
	 * Succeeds only on HTTP 200 with a body, writing the whole response to filePath and replacing
	 * any existing file.
	 */
	private boolean DownloadFile(String url, String filePath, boolean suppressErrors) {
		CloseableHttpClient client = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(url);
		CloseableHttpResponse response;
		try {
			response = client.execute(httpGet);
		} catch (Exception e) {
			if (suppressErrors) {
				PosUtils.logError("Failed to get " + url);
				PosUtils.logError(e);
			}
			return false;
		}
		HttpEntity entity = response.getEntity();

		if (entity != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			try {
				FileOutputStream file = new FileOutputStream(filePath);
		        // Buffers the entity's content before writing it to the file.
		        BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
		        bufferedHttpEntity.writeTo(file);
		        file.flush();
		        file.close();										
		        
			} catch (IOException e) {
				if (suppressErrors) {
					PosUtils.logError("Failed to save " + url + " to  " + filePath);
					PosUtils.logError(e);
				}				
				return false;
			}

			return true;
		} else {
			// Non-200 responses and empty bodies are logged to the Australia Post log with the URL
			// and target path.
			RollingLog.log(LogType.AUSPOST, Level.WARNING, "Saving File: " + url+" "+filePath);
			return false;
		}
		
	}
	
	/**
	 * Returns false at once for a null or empty URL, otherwise calls DownloadFile up to
	 * downloadRetry times back to back with no delay and stops at the first success.
	 */
	private Boolean DownloadFileRetry(String url, String filePath) {
				
		if (StringUtils.isNullOrEmpty(url))
			return false;
		boolean result = false;
		for (int i=0; i<downloadRetry; i++) {
			
			// Only the final attempt passes false as the third argument; earlier attempts pass
			// true.
			if (i==downloadRetry-1)
				result = DownloadFile(url, filePath, false);
			else
				result = DownloadFile(url, filePath, true);
			
			if (result)
				break;
		}
		
		return result;
	}
}
