/*
 * Books a freight despatch with the broker's SOAP makeBooking operation and stores what the broker
 * returns on the DespatchInfo. requestDespatch wraps makeBooking. makeBooking calls buildBooking,
 * which builds the envelope as one string from the order's packs and products, the store's
 * location record and the customer address. makeBooking then posts the envelope and parses the
 * reply with JDOM, reading it through find and text whatever the namespace. Failures are reported
 * through the inherited printError text instead of exceptions. The label and consignment PDFs are
 * decoded into the delivery label directory, and the label folders are purged after every attempt.
 */
package jpos.custorder;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Despatch through the Temando freight broker. A booking is made with the SOAP operation
 * makeBooking at the API address of the shipping_api settings, signed in with the API user name
 * and password. The goods are the packs of the order (centimetres and kilograms), picked up from
 * the store (get_store_location_info) and delivered to the customer. Temando returns the booking,
 * the consignment number and the label and consignment documents (PDF, base 64), which are saved
 * in the delivery label directory for printing.
 */
public class Temando extends Despatcher {

	/**
	 * Namespaces of the SOAP envelope, of the broker's schema (which also prefixes the SOAPAction
	 * header) and of the WS-Security header that carries the user name token.
	 */
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TEMANDO_NS = "http://api.temando.com/schema/2009_06/server.xsd";
	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/**
	 * Connection settings given to the constructor; hasCredentials reports true only when all
	 * three are non-empty.
	 */
	String apiUrl = "";
	String apiUsername = "";
	String apiPassword = "";

	public Temando(String apiUrl, String apiUsername, String apiPassword) {
		this.apiUrl = apiUrl;
		this.apiUsername = apiUsername;
		this.apiPassword = apiPassword;
	}

	@Override
	public String getDespatcherTitle() {
		// The title follows the current mode, while the switch button below names the other mode,
		// so the two read opposite resources.
		if (isManualMode()) {
			return SP.getRS("Manual_Despatch");
		} else {
			return SP.getRS("Temando_Despatch");
		}
	}

	@Override
	public String getSwitchModeButtonText() {
		if (!isManualMode()) {
			return SP.getRS("Manual_Switch");
		} else {
			return SP.getRS("Temando_Switch");
		}
	}

	@Override
	public boolean hasCredentials() {
		return !StringUtils.isNullOrEmpty(apiUrl) && !StringUtils.isNullOrEmpty(apiUsername)
				&& !StringUtils.isNullOrEmpty(apiPassword);
	}

	@Override
	public boolean canDoDynamicCarrierAllocation() {
		// Always false; makeBooking keeps the carrier and service chosen before the request as the
		// final ones.
		return false;
	}

	@Override
	public boolean requestDespatch(DespatchInfo despatchInfo) {
		// Any exception from the HTTP call or the parsing becomes a false return; a message
		// already in printError is kept, otherwise the exception text is shown.
		try {
			return makeBooking(despatchInfo);
		} catch (Exception e) {
			PosUtils.logError(e);
			if (StringUtils.isNullOrEmpty(printError))
				printError = "Temando Error: " + e.getMessage();
			return false;
		} finally {
			// Runs in finally, so both label folders are purged after every attempt, whether the
			// booking succeeded, failed or threw.
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelLogDirectory(), 180);
			ShippingLabelFilePurge.getDefault().purgeFolder(SP.sParams.getDeliveryLabelDirectory(), 180);
		}
	}

	private boolean makeBooking(DespatchInfo despatchInfo) throws Exception {
		// Cleared first so an error left by an earlier despatch is not reported for this one;
		// buildBooking sets it when it returns null.
		printError = null;
		String request = buildBooking(despatchInfo);
		if (request == null)
			return false;

		String response;
		int status;
		// The client and the response are both closed by try-with-resources before parsing starts;
		// only the status code and the body text are kept.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(apiUrl);
			post.setHeader("SOAPAction", TEMANDO_NS + "#makeBooking");
			post.setEntity(new StringEntity(request, ContentType.create("text/xml", StandardCharsets.UTF_8)));
			try (CloseableHttpResponse httpResponse = client.execute(post)) {
				status = httpResponse.getStatusLine().getStatusCode();
				// A reply without a body becomes empty text, which then fails to parse and is
				// reported by its HTTP status.
				response = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			}
		}

		SAXBuilder builder = new SAXBuilder();
		// External entities are switched off so that a DOCTYPE in the reply cannot make the parser
		// read outside files or URLs.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root;
		try {
			Document doc = builder.build(new StringReader(response));
			root = doc.getRootElement();
		} catch (Exception e) {
			// A reply that cannot be parsed, such as an HTML error page, is logged in full with
			// its status, while the user sees only the status code.
			PosUtils.logError("Temando response " + status + ": " + response);
			printError = "Temando Error: HTTP " + status;
			return false;
		}

		Element fault = find(root, "Fault");
		// A SOAP Fault anywhere in the reply, or any status other than 200, fails the booking; the
		// fault string is shown when there is one, else the status, e.g. a 500 with no fault gives
		// Temando Error: HTTP 500.
		if (fault != null || status != 200) {
			String reason = fault == null ? "" : text(fault, "faultstring");
			printError = "Temando Error: " + (StringUtils.isNullOrEmpty(reason) ? "HTTP " + status : reason);
			PosUtils.logError(printError);
			return false;
		}

		Element result = find(root, "makeBookingResponse");
		// When the reply has no makeBookingResponse element, the fields are searched from the root
		// instead.
		if (result == null)
			result = root;

		String connote = text(result, "consignmentNumber");
		// The consignment number is preferred and the booking number is used when it is missing;
		// with neither, the connote is set to empty text.
		if (StringUtils.isNullOrEmpty(connote))
			connote = text(result, "bookingNumber");
		despatchInfo.setConnoteNumber(connote);
		despatchInfo.setTrackingNumber(text(result, "requestId"));

		Element carrier = find(result, "carrier");
		// The carrier name is replaced only when the reply names a company, so a blank name never
		// overwrites the one already set.
		if (carrier != null && !StringUtils.isNullOrEmpty(text(carrier, "companyName")))
			despatchInfo.setCarrierName(text(carrier, "companyName"));
		despatchInfo.setFinalCarrierIdx(despatchInfo.getCarrierIdx());
		despatchInfo.setFinalServiceTypeIdx(despatchInfo.getServiceTypeIdx());
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		// The ready time is the moment the reply was handled, formatted in the default locale's
		// date and time style.
		despatchInfo.setReadyDateTime(dateFormat.format(new Date()));

		lastGeneratedLabelFilename = generateLabelsFilename(despatchInfo);
		// A label that cannot be saved shows a message but does not fail the despatch, since the
		// broker has already accepted the booking.
		if (!saveDocument(text(result, "labelDocument"), lastGeneratedLabelFilename)) {
			DlgMessage.showMessage(null, SP.getRS("Cannot_Download_Label"), StoreParams.res.getString("Stop"), 1);
		}

		lastGeneratedConsignmentFilename = generateConsignmentFilename(despatchInfo);
		// A missing or unsaved consignment document clears its filename instead of showing a
		// message.
		if (!saveDocument(text(result, "consignmentDocument"), lastGeneratedConsignmentFilename))
			lastGeneratedConsignmentFilename = null;

		despatchInfo.setDespatchSuccessful(true);
		return true;
	}

	/** Writes a base 64 document of the response to a file. */
	private boolean saveDocument(String base64, String filename) {
		// Empty or absent text counts as no document and returns false without creating a file.
		if (StringUtils.isNullOrEmpty(base64))
			return false;
		try (FileOutputStream file = new FileOutputStream(filename)) {
			// The MIME decoder ignores line breaks inside the base 64 text and trim drops
			// surrounding white space, so wrapped documents still decode.
			file.write(Base64.getMimeDecoder().decode(base64.trim()));
			file.flush();
		} catch (Exception e) {
			PosUtils.logError("Failed to save " + filename);
			PosUtils.logError(e);
			return false;
		}
		return true;
	}

	private String buildBooking(DespatchInfo despatchInfo) {
		// The attributes of the store record supply the pickup address and postcode; without the
		// record no request can be built.
		Element store = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_store_location_info", "").getXML();
		if (store == null) {
			printError = SP.getRS("Temando_No_Store_Address");
			return null;
		}

		double totWeight = 0;
		// The goods weight is each product's weight times its quantity, summed; e.g. 2 items of
		// 1.5 and 1 item of 3 give 6.
		for (Product product : despatchInfo.getProducts())
			totWeight += product.getWeight() * product.getQuantity();

		int totalPacks = 0;
		// All pack counts are summed, including the ones the loop below skips, and the goods
		// weight is spread evenly over them: counts 2 and 1 with 6 of goods give an average of 2
		// per pack.
		for (Pack pack : despatchInfo.getPacks())
			totalPacks += pack.getCount();
		double avgWeight = totalPacks > 0 ? totWeight / totalPacks : 0;

		StringBuilder anythings = new StringBuilder();
		for (Pack pack : despatchInfo.getPacks()) {
			// Packs with no positive count are left out; any counted pack without a positive
			// length, width, depth and weight aborts the whole booking and names that pack.
			if (pack.getCount() <= 0)
				continue;
			if (pack.getLength() <= 0 || pack.getWidth() <= 0 || pack.getDepth() <= 0 || pack.getWeight() <= 0) {
				printError = SP.getRS("Pack_Type_X_is_not_configured_correctly_it_must_have_length_width_depth_and_weight_setup", pack.getName());
				return null;
			}
			// Dimensions are rounded up to whole centimetres (30.2 becomes 31), with depth sent as
			// height; each unit's weight is the pack's own weight plus the average goods weight,
			// to two places, so a 0.25 pack with an average of 2 is sent as 2.25.
			anythings.append("<anything>")
					.append(tag("class", "General Goods"))
					.append(tag("subclass", "Household Goods"))
					.append(tag("packaging", "Parcel"))
					.append(tag("qualifierFreightGeneralFragile", "N"))
					.append(tag("distanceMeasurementType", "Centimetres"))
					.append(tag("weightMeasurementType", "Kilograms"))
					.append(tag("length", String.valueOf(Math.round(Math.ceil(pack.getLength())))))
					.append(tag("width", String.valueOf(Math.round(Math.ceil(pack.getWidth())))))
					.append(tag("height", String.valueOf(Math.round(Math.ceil(pack.getDepth())))))
					.append(tag("weight", String.valueOf(PosUtils.scale(avgWeight + pack.getWeight(), 2))))
					.append(tag("quantity", String.valueOf(pack.getCount())))
					.append(tag("description", StringUtils.isNullOrEmpty(pack.getAlternativeName()) ? pack.getName() : pack.getAlternativeName()))
					.append("</anything>");
		}
		// Empty when every pack had a zero or negative count.
		if (anythings.length() == 0) {
			printError = SP.getRS("Temando_No_Packs");
			return null;
		}

		// A missing origin country becomes empty text and a missing destination falls back to the
		// origin, so such a delivery is always sent as Domestic.
		String originCountry = despatchInfo.getCountryOfOrigin() == null ? "" : despatchInfo.getCountryOfOrigin().getCode();
		String destinationCountry = despatchInfo.getCountry() == null ? originCountry : despatchInfo.getCountry().getCode();
		boolean domestic = destinationCountry.equals(originCountry);
		// A company name makes the destination a business, which also decides which PO box flag
		// element is sent.
		boolean business = !StringUtils.isNullOrEmpty(despatchInfo.getCompanyName());

		StringBuilder anywhere = new StringBuilder("<anywhere>")
				.append(tag("itemNature", domestic ? "Domestic" : "International"))
				.append(tag("itemMethod", "Door to Door"))
				.append(tag("originCountry", originCountry))
				.append(tag("originCode", store.getAttributeValue("postcode")))
				.append(tag("originSuburb", store.getAttributeValue("city")))
				.append(tag("originIs", "Business"))
				.append(tag("originBusNotBefore", "N"))
				.append(tag("destinationCountry", destinationCountry))
				.append(tag("destinationCode", despatchInfo.getPostcode()))
				.append(tag("destinationSuburb", despatchInfo.getCity()));
		if (business)
			anywhere.append(tag("destinationIs", "Business")).append(tag("destinationBusPostalBox", despatchInfo.isPoBox() ? "Y" : "N"));
		else
			anywhere.append(tag("destinationIs", "Residence")).append(tag("destinationResPostalBox", despatchInfo.isPoBox() ? "Y" : "N"));
		anywhere.append("</anywhere>");

		Calendar now = Calendar.getInstance();
		// Ready on today's date, in the morning or afternoon half according to the current hour.
		String anytime = "<anytime>"
				+ tag("readyDate", new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()))
				+ tag("readyTime", now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM")
				+ "</anytime>";

		// The currency element is left out when the order has no currency code.
		String general = "<general>"
				+ tag("goodsValue", String.valueOf(PosUtils.scale(despatchInfo.getGoodsValue(), 2)))
				+ (StringUtils.isNullOrEmpty(despatchInfo.getOrderCurrencyCode()) ? "" : tag("goodsCurrency", despatchInfo.getOrderCurrencyCode()))
				+ "</general>";

		// The store's trading name is used as both the contact and the company of the pickup.
		String origin = "<origin>"
				+ tag("contactName", store.getAttributeValue("tradename"))
				+ tag("companyName", store.getAttributeValue("tradename"))
				+ tag("street", join(store.getAttributeValue("address1"), store.getAttributeValue("address2")))
				+ tag("suburb", store.getAttributeValue("city"))
				+ tag("state", store.getAttributeValue("state"))
				+ tag("code", store.getAttributeValue("postcode"))
				+ tag("country", originCountry)
				+ tag("phone1", store.getAttributeValue("phone"))
				+ "</origin>";

		String destination = "<destination>"
				+ tag("contactName", despatchInfo.getCustomerName())
				+ (business ? tag("companyName", despatchInfo.getCompanyName()) : "")
				+ tag("street", join(despatchInfo.getAddressLine1(), despatchInfo.getAddressLine2()))
				+ tag("suburb", despatchInfo.getCity())
				+ tag("state", despatchInfo.getState())
				+ tag("code", despatchInfo.getPostcode())
				+ tag("country", destinationCountry)
				+ tag("phone1", despatchInfo.getBestPhoneNumber())
				+ tag("email", despatchInfo.getEmail())
				+ "</destination>";

		String instructions = despatchInfo.getDeliveryInstructions();
		// For authority to leave, the localised wording goes before any typed instructions, joined
		// with a comma; when the result is empty, no instructions element is sent.
		if (despatchInfo.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave)
			instructions = join(SP.getRS("Temando_Authority_To_Leave"), instructions);

		// The credentials are escaped here by hand because they are not written through tag, which
		// escapes every other value.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns:tem=\"" + TEMANDO_NS + "\">"
				+ "<soapenv:Header><wsse:Security xmlns:wsse=\"" + WSSE_NS + "\"><wsse:UsernameToken>"
				+ "<wsse:Username>" + escapeXml(apiUsername) + "</wsse:Username>"
				+ "<wsse:Password>" + escapeXml(apiPassword) + "</wsse:Password>"
				+ "</wsse:UsernameToken></wsse:Security></soapenv:Header>"
				+ "<soapenv:Body><tem:makeBooking>"
				+ "<anythings>" + anythings + "</anythings>"
				+ anywhere + anytime + general + origin + destination
				+ "<payment>" + tag("paymentType", "Account") + "</payment>"
				+ (StringUtils.isNullOrEmpty(instructions) ? "" : tag("instructions", instructions))
				+ tag("reference", despatchInfo.getCustomerOrderNumber())
				+ tag("labelPrinterType", "Standard")
				+ "</tem:makeBooking></soapenv:Body></soapenv:Envelope>";
	}

	/**
	 * Trims both parts and puts a comma between them only when both are non-empty: (" 1 Main St ",
	 * null) gives "1 Main St" and ("Unit 2", "1 Main St") gives "Unit 2, 1 Main St".
	 */
	private static String join(String first, String second) {
		String a = StringUtils.nullToEmpty(first).trim();
		String b = StringUtils.nullToEmpty(second).trim();
		if (a.isEmpty())
			return b;
		if (b.isEmpty())
			return a;
		return a + ", " + b;
	}

	private static String tag(String name, String value) {
		// A null value gives an empty element, e.g. tag("state", null) is <state></state>.
		return "<" + name + ">" + escapeXml(StringUtils.nullToEmpty(value)) + "</" + name + ">";
	}

	private static String escapeXml(String s) {
		// Ampersands are replaced first so the entities added afterwards are not escaped again:
		// A&B <x> becomes A&amp;B &lt;x&gt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The first element of that name (any namespace) at or below parent. */
	private static Element find(Element parent, String name) {
		// Depth-first search in document order that checks the element itself before its children;
		// names are compared without prefix, so soapenv:Fault matches Fault.
		if (parent.getName().equals(name))
			return parent;
		for (Iterator<?> it = parent.getChildren().iterator(); it.hasNext();) {
			Element found = find((Element) it.next(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = find(parent, name);
		// Callers test the result for emptiness, not null, because a name with no element gives
		// empty text.
		return e == null ? "" : e.getTextTrim();
	}
}
