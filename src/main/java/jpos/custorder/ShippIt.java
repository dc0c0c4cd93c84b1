/*
 * Books a shipment for a customer-order despatch through a shipping platform exchange and saves
 * the label files it returns. requestDespatch calls order, which uses buildOrder to turn a
 * DespatchInfo into a Request and sends its JSON through ShippItProvider. order then parses a
 * ShipmentResult, copies carrier, tracking and connote data back onto the DespatchInfo, and
 * downloads the label, customs invoice and manifest into files whose names go into inherited
 * fields. A rejected booking that still got a tracking number is cancelled with DeleteOrder.
 * freightTypes, keyed "carrierIdx+serviceIdx", is read both to choose a courier or service and to
 * map the returned courier back to indexes.
 */
package jpos.custorder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.logging.RollingLog;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ShippIt extends Despatcher
{
	/**
	 * Platform name passed as the first argument of every ShippItProvider call.
	 */
	private static String shippit = "shippit";
	
	/**
	 * Number of download attempts per file in DownloadFileRetry; the attempts run back to back
	 * with no pause between them.
	 */
	private static int downloadRetry = 10;
	
	String apiUrl = "";
	String apiKey = "";
	
	/**
	 * Keys have the form "carrierIdx+serviceIdx", and entries for dynamically allocated services
	 * have an empty carrier part, as in "+serviceIdx". Each value supplies the courier or service
	 * name and the delivery window sent in the request.
	 */
	Map<String, ShippingOptions> freightTypes;
	boolean autoManifest;
	
	/**
	 * Only the exact string "1" turns automatic manifesting on; any other value, "true" included,
	 * leaves it off, and a null argument throws.
	 */
	public ShippIt(String apiUrl, String apiKey, Map<String, ShippingOptions> freightTypes, String autoManifest){ 
		this.apiUrl = apiUrl;
		this.apiKey = apiKey;
		this.freightTypes = freightTypes;
		this.autoManifest = autoManifest.equals("1");
	}
	

	/**
	 * Returns pretty-printed request JSON for the log with Credentials.Apikey removed. The removal
	 * works on a separate JSON tree, so the Request itself still carries the key. Renaming the
	 * Credentials or Apikey fields would stop the masking.
	 */
	private String requestLogging(Request request)
	{

		Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		
		JsonObject tree = prettyJson.toJsonTree(request).getAsJsonObject();
		JsonObject credentials = tree.getAsJsonObject("Credentials");
		if (credentials != null)
		{
			credentials.remove("Apikey");
		}
		
		return prettyJson.toJson(tree);	
		
	}
	
	/**
	 * Pretty-prints the result for the log. It first turns every log entry whose key contains
	 * "body" or equals "delete response" from a JSON string into a parsed element, so the entry
	 * nests as JSON instead of an escaped string. This changes result.RequestResponseLog in place.
	 * Any failure, such as a null log map or an entry that is not valid JSON, falls back to
	 * compact output of the result as it then stands.
	 */
	private String resultLogging(ShipmentResult result)
	{
		
		try	
		{

			if (result == null) 
				return "null";
			
			
			Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
			
			for (String key : result.RequestResponseLog.keySet()) {
				if (!key.toLowerCase().contains("body") && !key.toLowerCase().equals("delete response")) continue;
				
				JsonElement jElement = prettyJson.fromJson((String) result.RequestResponseLog.get(key), JsonElement.class);
				
				result.RequestResponseLog.replace(key, jElement);
			}
			
			return prettyJson.toJson(result);
		}
		catch (Exception e)
		{
			return new Gson().toJson(result);
		}
		
	}
	
	/**
	 * Returns true only when the platform reports success. A rejected booking sets printError,
	 * while a provider call that throws is only logged. A label, invoice or manifest that cannot
	 * be downloaded shows a dialog but still returns true, because the booking already exists.
	 */
	private boolean order(DespatchInfo despatchInfo)
	{

		Request request = buildOrder(despatchInfo);
		if (request == null) return false;		
		
		Gson json = new Gson();			
		String jRequest = json.toJson(request);
		String jResult = "";
		
		
		try
		{
            RollingLog.log(RollingLog.LogType.SHIPPIT, Level.INFO, "Shipment Request" + System.lineSeparator() + requestLogging(request));
			// Throws only when the exchange call itself fails; for a rejected booking the returned
			// string is still the platform's JSON result, with Successful false.
			jResult = ShippItProvider.ProcessTransaction(shippit, jRequest);	
		}
		catch (Exception e)
		{
			RollingLog.log(RollingLog.LogType.SHIPPIT, requestLogging(request), e);				
			return false;
		}
		
		ShipmentResult result = json.fromJson(jResult, ShipmentResult.class);		
        
        RollingLog.log(RollingLog.LogType.SHIPPIT, Level.INFO, "Shipment Request Result" + System.lineSeparator() + resultLogging(result));			
		
		if (!result.Successful)
		{
			printError = "ShippIt Error: " + result.ErrorMessage + "\n" + result.ErrorDetails;
			
			// Cancels a rejected booking that still produced a tracking number, so that no
			// shipment is left on the platform; the outcome of the delete is only logged.
			if (!StringUtils.isNullOrEmpty(result.TrackingNumber))
			{
				DeleteOrder(result.TrackingNumber);
			}
			
			return false;	
		}			
			
		despatchInfo.setConnoteNumber(result.ConsigmentNote);	
		String carrierIdx = "";
		String serviceIdx = "";		
		
		// freight type keys have the form "carrierIdx+serviceIdx"
		for(Map.Entry<String, ShippingOptions> pair : freightTypes.entrySet()){
			if (pair.getValue().getName().equals(result.Courier))
			{
				// Limit 2 keeps everything after the first "+" as the service part: "3+7" gives
				// carrier "3" and service "7", and "+7" gives carrier "" and service "7". When no
				// option name equals the returned courier, both indexes stay empty.
				String[] splitParts = pair.getKey().split("\\+",2);
                carrierIdx = splitParts[0];
                serviceIdx = splitParts[1];
				break;
			}
		}
		
		// The loop took the first entry whose name matches the courier, which need not be the
		// requested service, so for a dynamic service type the requested index is kept.
		if (despatchInfo.isDynamicServiceType(despatchInfo.getServiceTypeIdx()))
		{
			serviceIdx = despatchInfo.getServiceTypeIdx();
		}
		
		despatchInfo.setCarrierName(result.Courier);	
		despatchInfo.setFinalCarrierIdx(carrierIdx);
		despatchInfo.setFinalServiceTypeIdx(serviceIdx);
		despatchInfo.setTrackingNumber(result.TrackingNumber);			
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		// The ready time is the local time of booking, formatted with the default locale's
		// date-time format.
		despatchInfo.setReadyDateTime(dateFormat.format(new Date()));			
		
		lastGeneratedLabelFilename = generateLabelsFilename(despatchInfo);
				
		// A missing "Shipping" entry gives a null URL, which DownloadFileRetry rejects without
		// making any request.
		boolean succ = DownloadFileRetry(result.Labels.get("Shipping"), lastGeneratedLabelFilename);
		
		if (!succ)
		{
			DlgMessage.showMessage(null, SP.getRS("Cannot_Download_Label"), StoreParams.res.getString("Stop"), 1);
		}
		
		
		if (result.Labels.containsKey("CustomsInvoice"))
		{
			lastGeneratedInvoiceFilename = generateInvoiceFilename(despatchInfo);  
			succ = DownloadFileRetry(result.Labels.get("CustomsInvoice"), lastGeneratedInvoiceFilename);
			if (!succ) 
			{
				DlgMessage.showMessage(null, SP.getRS("Cannot_Download_CustomsInvoice"), StoreParams.res.getString("Stop"), 1);
			}
		
		}

		// A shipment already ReadyForPickup counts as manifested even if no manifest file is
		// downloaded; otherwise the result of the manifest download decides.
		boolean manifestDownloaded = result.LatestStatus == TrackingStatus.ReadyForPickup;
		
		if (result.Labels.containsKey("Manifest"))
		{
			lastGeneratedConsignmentFilename = generateConsignmentFilename(despatchInfo);
			succ = DownloadFileRetry(result.Labels.get("Manifest"), lastGeneratedConsignmentFilename);
			if (!manifestDownloaded){
				manifestDownloaded = succ;  	
			}
		}
		else
		{
			// With no manifest link there is no consignment file for this despatch, so the name
			// left from an earlier despatch is cleared.
			lastGeneratedConsignmentFilename = null;
		}
		
		// Only with automatic manifesting on does a missing manifest clear the consignment file
		// name and warn the user; with it off, a failed manifest download keeps the generated
		// name.
		if (!manifestDownloaded && autoManifest) 
		{
			lastGeneratedConsignmentFilename = null;
			if (autoManifest) 
			{
				DlgMessage.showMessage(null, SP.getRS("Cannot_Download_Manifest"), StoreParams.res.getString("Stop"), 1);
			}
		}
		
		despatchInfo.setDespatchSuccessful(result.Successful);
		
		return result.Successful;
	}
	
	/**
	 * Cancels a booked shipment by tracking number and returns the platform's success flag. The
	 * Request constructor creates the Credentials object, so only the URL, key and tracking number
	 * need setting; all other fields keep their defaults.
	 */
	private boolean DeleteOrder(String trackingNumber)
	{
		Request request = new Request();
		request.ApiUrl = this.apiUrl;
		request.Credentials.Apikey = apiKey;		
		request.TrackingNumber = trackingNumber;
	
		Gson json = new Gson();			
		
		String jRequest = "";
		String jResult = "";
		
		jRequest = json.toJson(request);
		
		try
		{
            RollingLog.log(RollingLog.LogType.SHIPPIT, Level.INFO, "Delete Shipment " + System.lineSeparator() + requestLogging(request));
			jResult = ShippItProvider.DeleteTransaction(shippit, jRequest);	
		}
		catch (Exception e)
		{
			RollingLog.log(RollingLog.LogType.SHIPPIT, requestLogging(request), e);				
			return false;
		}
		
		ShipmentResult result = json.fromJson(jResult, ShipmentResult.class);		
        
        RollingLog.log(RollingLog.LogType.SHIPPIT, Level.INFO, "Delete Shipment Result" + System.lineSeparator() + resultLogging(result));
			
		return result.Successful;
	}
	
	/**
	 * Tries up to downloadRetry times and stops at the first success; a null or empty URL returns
	 * false with no attempt. The suppressErrors flag passed on is true for every attempt except
	 * the last.
	 */
	private Boolean DownloadFileRetry(String url, String filename){
    	if (StringUtils.isNullOrEmpty(url))
    		return false;
    	
    	Boolean fileDownloaded = false;
    	
    	for(int i = 0; i<downloadRetry; i++){
    		if (i == downloadRetry - 1)
    			fileDownloaded = DownloadFile(url, filename, false);
    		else
    			fileDownloaded = DownloadFile(url, filename, true);
    		
    		if (fileDownloaded)
    			break;   			
    	}
    	
    	return fileDownloaded;
    }
	
    /**
     * Fetches url with a fresh default HTTP client and writes the body to filename, replacing any
     * existing file. Returns true only for status 200 with a body that was written; any other
     * status, or no body, logs a warning. When suppressErrors is true, exceptions are written with
     * PosUtils.logError; when it is false they are not.
     */
    private boolean DownloadFile(String url, String filename, boolean suppressErrors)
    {
    	CloseableHttpClient client = HttpClients.createDefault();
    	
    	HttpGet httpGet = new HttpGet(url);

    	CloseableHttpResponse response;
    	
    	try
    	{
    		response = client.execute(httpGet);
    	}
    	catch (Exception e)
    	{
    		if (suppressErrors)
    		{
    			PosUtils.logError("Failed to get " + url);
        		PosUtils.logError(e);    			
    		}
    		
    		return false;
    	}

    	HttpEntity resEntity = response.getEntity();
    	
    	if (resEntity != null && response.getStatusLine().getStatusCode() == 200) 
    	{
    		try
    		{
        		FileOutputStream file = new FileOutputStream(filename);
        		// BufferedHttpEntity reads the whole response body into memory before it is
        		// written to the file.
        		BufferedHttpEntity bufferedEntly = new BufferedHttpEntity(resEntity);
        		bufferedEntly.writeTo(file);
        		file.flush();
        		file.close();    			
    		}
    		catch (IOException e)
    		{
    			if (suppressErrors)
    			{
    				PosUtils.logError("Failed to save " + url + " to  " + filename);
    				PosUtils.logError(e);    				
    			}

    			return false;
    		}
    	}
    	else
    	{
            RollingLog.log(RollingLog.LogType.SHIPPIT, Level.WARNING, "Saving File: " + url + " " + filename);				
    		return false;
    	}		

        return true;
    }	
	
	/**
	 * Builds the booking request, or sets printError and returns null when a pack in use lacks a
	 * dimension or a weight. With a dynamic service type or no carrier index, the "+serviceIdx"
	 * entry sets Service and leaves Courier for the platform to return; otherwise the
	 * "carrierIdx+serviceIdx" entry sets Courier. A key with no entry sets neither field, and the
	 * request is still sent.
	 */
	private Request buildOrder(DespatchInfo despatchInfo)
	{
		Request Order = new Request();
		
		boolean dynamicCarrierAllocation = despatchInfo.isDynamicServiceType(despatchInfo.getServiceTypeIdx());
   
        ShippingOptions option = null;
		
        if (dynamicCarrierAllocation || StringUtils.isNullOrEmpty(despatchInfo.getCarrierIdx()))
        {
        	if (!StringUtils.isNullOrEmpty(despatchInfo.getServiceTypeIdx()))
    		{
    			option = freightTypes.get("+" + despatchInfo.getServiceTypeIdx());   			
    			if (option != null)
    			{
        			Order.Service = option.getName();
    				Order.DeliveryWindow = option.getDeliveryWindow();    					
    			}
    		}
        	
        }
		else
		{
			option = freightTypes.get(despatchInfo.getCarrierIdx() + "+" + despatchInfo.getServiceTypeIdx());

			
			if (option != null)
			{
				Order.Courier = option.getName();
				Order.DeliveryWindow = option.getDeliveryWindow();	
			}
		}

		// The raw indexes are sent whatever the freight lookup found.
		Order.CourierIdx = despatchInfo.getCarrierIdx();
		Order.ServiceIdx = despatchInfo.getServiceTypeIdx();
		Order.StoreId = String.valueOf(SP.sParams.getStoreIdx());
		Order.ProductCurrency = despatchInfo.getOrderCurrencyCode();
		
		Order.Credentials.Apikey = apiKey;
		Order.ApiUrl = apiUrl;
		Order.OrderReference = despatchInfo.getCustomerOrderNumber();
		Order.AutomaticOrderManifesting = autoManifest;
		Order.PrintCustomsInvoice = despatchInfo.printCustomsInvoice();
		Order.AllowMultipleCartons = despatchInfo.allowMultipleCartons();
		Order.ToAddress.Contact = despatchInfo.getCustomerName();
		Order.ToAddress.Phone = despatchInfo.getBestPhoneNumber();
		Order.ToAddress.Email = despatchInfo.getEmail();
		Order.ToAddress.Address1 = despatchInfo.getAddressLine1();
		Order.ToAddress.Address2 = despatchInfo.getAddressLine2();
		Order.ToAddress.Postcode = despatchInfo.getPostcode();
		Order.ToAddress.Suburb = despatchInfo.getCity();
		Order.ToAddress.State = despatchInfo.getState();
		Order.ToAddress.Company = despatchInfo.getCompanyName();
		Order.ToAddress.DeliveryInstructions = despatchInfo.getDeliveryInstructions();
		Order.ToAddress.Country = despatchInfo.getCountry().getCode();		
		Order.CustomerShippingFeePaid = despatchInfo.getFreightValue();
		Order.ToAddress.IsPOBox = despatchInfo.isPoBox();
		Order.ToAddress.AuthorityToLeave = despatchInfo.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave;

		Order.FromAddress.Country = despatchInfo.getCountryOfOrigin().getCode();

		if (despatchInfo.getExpectedDeliveryDate() != null)
		{
			Order.DeliveryDate = despatchInfo.getExpectedDeliveryDate().format(DateTimeFormatter.ISO_LOCAL_DATE);

		}
		
		// Each carton's weight is an even share of the total product weight plus the pack's own
		// weight. For example, products 2 x 1.5 and 1 x 2.0 total 5.0; packs with counts 2 and 0
		// give 2 packs, so 2.5 each, and a pack weighing 0.3 gets 2.8.
		double totWeight = 0;
		
		for (Product product : despatchInfo.getProducts())
		{			
			totWeight = totWeight + product.getWeight() * product.getQuantity();
		}
		
		int totalPacks = 0;
		
		for (Pack pack : despatchInfo.getPacks())
		{
			totalPacks += pack.getCount();
		}		
		
		// With no packs the share is 0, which avoids a division by zero.
		double avgWeight = totalPacks > 0 ? totWeight / totalPacks : 0;
		
		for (Pack pack : despatchInfo.getPacks())
		{
			// Packs with a zero count are skipped, so only the packs actually used must be fully
			// configured.
			if (pack.getCount() > 0)
			{
				if (pack.getLength() > 0 && pack.getWidth() > 0 && pack.getDepth() > 0 && pack.getWeight() > 0)
				{
					Carton parcelAttributes = new Carton();
					parcelAttributes.Length = pack.getLength()/100;
					parcelAttributes.Width = pack.getWidth()/100;
					parcelAttributes.Height = pack.getDepth()/100;
					parcelAttributes.Weight = PosUtils.scale(avgWeight + pack.getWeight(),4);
					parcelAttributes.Quantity = pack.getCount();
					parcelAttributes.Name = pack.getAlternativeName();
					Order.Cartons.addElement(parcelAttributes);					
				}
				else
				{
					printError = SP.getRS("Pack_Type_X_is_not_configured_correctly_it_must_have_length_width_depth_and_weight_setup", pack.getName());
					return null;	
				}
			}
			
		}
		
		for (Product product : despatchInfo.getProducts())
		{
						
			// Products with a quantity of zero or less are left out of the product list.
			if (product.getQuantity() > 0.0)
			{
				ProductAttributes productAttributes = new ProductAttributes();
				productAttributes.Quantity = product.getQuantity();
				productAttributes.Price = product.getPrice();
				productAttributes.Weight = product.getWeight();
				productAttributes.Title = product.getTitle();
				productAttributes.Sku = product.getSku();
				productAttributes.TariffCode = product.getTariffCode();
				productAttributes.OriginCountryCode = product.getOriginCountryCode();
				
				Order.Products.addElement(productAttributes);					
			}

		}		
		
		return Order;			
	}
	

	@Override
	public String getDespatcherTitle()
	{
		// The title names the mode currently in use.
		if (isManualMode())
		{
			return SP.getRS("Manual_Despatch");
		}
		else
		{
			return SP.getRS("ShippIt_Despatch");
		}
	}

	@Override
	public String getSwitchModeButtonText()
	{
		// The button names the mode it switches to, the opposite of the current one.
		if (!isManualMode())
		{
			return SP.getRS("Manual_Switch");
		}
		else
		{
			return SP.getRS("ShippIt_Switch");
		}
	}

	/**
	 * Purging runs in finally, so it happens whether order succeeds, fails or throws. Each folder
	 * keeps 180 days of files, and ShippingLabelFilePurge skips any folder already purged today.
	 */
	@Override
	public boolean requestDespatch(DespatchInfo despatchInfo)
	{
		try
		{
			return order(despatchInfo);			
		}
		finally
		{
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelLogDirectory(), 180);
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelDirectory(), 180);
		}
	}

	@Override
	public boolean hasCredentials()
	{
		// Both the key and the URL must be non-empty; user and password are not checked.
		return !StringUtils.isNullOrEmpty(this.apiKey) &&  !StringUtils.isNullOrEmpty(this.apiUrl);
	}
	
	/**
	 * buildOrder handles dynamic services through the "+serviceIdx" freight entry.
	 */
	@Override
	public boolean canDoDynamicCarrierAllocation()
	{
		return true;
	}	
	
    /**
     * Gson serializes these public field names as written, so they form the JSON contract with the
     * exchange, and renaming one changes the request sent. Fields left null, such as
     * InternationalShipping here, are omitted under Gson's default settings.
     */
    public class Request {
    	
    	/**
    	 * Nested objects and lists are created up front so that callers can assign into them
    	 * without null checks.
    	 */
    	public Request(){
    		ToAddress = new Address();
    		Cartons = new Vector<Carton>();
    		Products =  new Vector<ProductAttributes>();
    		Credentials = new PlatformCredentials();
    		FromAddress = new Address();    		    		
    	}
    	 
       	public String ApiUrl;
       	public String Courier;
        public String Service;
        public String CourierIdx;
        public String ServiceIdx;
        public String StoreId;        
        public String OrderReference;
        /**
         * Address validation is requested unless a caller turns it off.
         */
        public Boolean ValidateAddress = true;
        public String TrackingNumber;
        public PlatformCredentials Credentials;
        public Address ToAddress;
        public Vector<Carton> Cartons;
        public Vector<ProductAttributes> Products;

        public Boolean AutomaticOrderManifesting;
        public Boolean PrintCustomsInvoice;
        public Boolean AllowMultipleCartons;
        public Boolean InternationalShipping;
        public Address FromAddress;
        public String DeliveryDate;
        public double CustomerShippingFeePaid;
        public String DeliveryWindow;
        public String ProductCurrency;
    }



	/**
	 * One carton type with its count and per-carton weight; that weight already includes the
	 * pack's own weight.
	 */
	public class Carton
	{		
		public int Quantity;
		
		public double Weight;
		
		public double Width;
		
		public double Height;
		
		public double Length;
		
		public String Name;
	}
	
	public class ProductAttributes 
	{
		public double Quantity;
        public double Price;

        public double Weight;
        
        public String Title;
        
        public String Sku;
        
        public String TariffCode;
        
        public String OriginCountryCode;
	}
	
	public class Address
	{

		public String Description;
		public String Contact;
		public String Phone;
		public String Email;
		public String Address1;
		public String Address2;
		public String Postcode;
		public String State;
		public String Suburb;
		public String Company;
		public String DeliveryInstructions;
		public String Country;	
		public Boolean IsResidence;
		public Boolean IsPOBox;
		public Boolean AuthorityToLeave;
	}
	
	
    /**
     * Only Apikey is set in this class, and requestLogging strips it by this exact name.
     */
    public class PlatformCredentials {
        public String User;
        public String Password;
        public String Apikey;
    }
	
	/**
	 * Gson fills this from the platform's JSON by field name, so each name must match its response
	 * key exactly.
	 */
	public class ShipmentResult {
		
		public Boolean Successful;
		
		public String ErrorMessage;
		public String ErrorDetails;
		
		/**
		 * Values are typed Object so that resultLogging can swap raw JSON strings for parsed JSON
		 * elements.
		 */
		public Map<String, Object> RequestResponseLog;
    
		public Boolean CanRetry;
    
		/**
		 * The keys read here are "Shipping", "CustomsInvoice" and "Manifest", each mapping to a
		 * download URL.
		 */
		public Map<String, String> Labels;
		public String TrackingNumber;
		public String ConsigmentNote;
		public String TrackingUrl;
		public String Courier;
		public TrackingStatus LatestStatus;
        
        public String PickupAt; 
	}
	
	/**
	 * The platform sends numeric status codes, and SerializedName maps each code to a constant.
	 * The codes must match, not the declaration order.
	 */
	public enum TrackingStatus {
	    @SerializedName("0")
	    Unknown,
	    @SerializedName("1")
	    OrderPlaced,
	    @SerializedName("2")
	    DespatchInProgress,
	    @SerializedName("3")
	    ReadyForPickup,
	    @SerializedName("4")
	    InTransit,
	    @SerializedName("5")
	    WithDriver,
	    @SerializedName("6")
	    Completed,
	    @SerializedName("7")
	    DeliveryAttempted,
	    @SerializedName("8")
	    AwaitingCollection,
	    @SerializedName("9")
	    ReturnedToSender,
	    @SerializedName("10")
	    Cancelled
	}
	
}
