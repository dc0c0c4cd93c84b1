/*
 * Sends payment, polling, void, refund and void-refund requests for a till to a payment provider,
 * and records each one in the ZIPPAY_REQUEST table. Each public operation builds a request object
 * and serializes it with Gson, leaving out transient fields. It passes the JSON to
 * processReqeustViaProvider, parses the reply into the matching RequestResult subclass, copies its
 * status onto the ZipPayTran, logs both sides and writes the outcome through updateResponse. Rows
 * are keyed by the request's reference string: payments and refunds insert a row first through
 * saveRequest, while polls and voids update the row they act on. NEED_REVERSE marks rows still to
 * be undone; ReverseIncompleteZipTrans replays them and removeNeedReverseFlag clears them.
 */
package jpos.pay.zip;

import JCP.JcpApi;
import JCP.JcpRequestResult;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.logging.RollingLog;
import jpos.pay.RetTranP;

public class ZipPay {
	
	/**
	 * Selects the provider command in processReqeustViaProvider and, through getRequestType, which
	 * branch of updateResponse writes a result.
	 */
	public enum RequestType {
		Payment,
		Refund,
		VoidPayment,
		VoidRefund,
		Polling;
	}
	
	/**
	 * Common shape of a provider reply as Gson fills it. Its status and HTTP code drive both the
	 * caller's return value and the NEED_REVERSE and IN_PROGRESS flags that updateResponse stores.
	 */
	public abstract class RequestResult {
		
		public ZipStatus status;
		public int HttpStatusCode;
		public String ErrorMessage;
		public String ErrorDetails;
		/**
		 * Raw request and response details. resultLogging rewrites entries whose key contains
		 * "body" or equals "delete response" from JSON strings into parsed elements before
		 * logging.
		 */
		public Map<String, Object> RequestResponseLog;
		
		/**
		 * True for any 2xx code, such as 200 or 204, and false for 302 or 500. A reply that sets
		 * no HTTP code leaves the field at 0 and counts as failed.
		 */
		public boolean IsSucess(){
			return HttpStatusCode >= 200 && HttpStatusCode <= 299;
		}
		
		/**
		 * Set by the caller after parsing; Gson skips it in both directions because it is
		 * transient. It is the REQUEST_ID that updateResponse updates.
		 */
		protected transient String tranReference;
		
		/**
		 * Subclasses override this, and the value picks the SQL branch in updateResponse.
		 */
		protected RequestType getRequestType(){
			return RequestType.VoidPayment;
		}
	}
	
	public class PaymentResult extends RequestResult{
		
		/**
		 * The receipt number becomes the payment id. RequestPayment keeps it as the STAN for
		 * polling, and updateResponse saves it as RESPONSE_ID.
		 */
		@SerializedName("receipt_number")
		public long PaymentId;
		
		@Override
		protected RequestType getRequestType(){
			return RequestType.Payment;
		}
		
	}
	
	public class PollingResult extends RequestResult{
		@Override
		protected RequestType getRequestType() {
			return RequestType.Polling;
		}
	}

	public class VoidPaymentResult extends RequestResult{
		@Override
		protected RequestType getRequestType() {
			return RequestType.VoidPayment;
		}
	}

	public class RefundResult extends RequestResult{
		@Override
		protected RequestType getRequestType() {
			return RequestType.Refund;
		}
	}

	public class VoidRefundResult extends RequestResult{
		@Override
		protected RequestType getRequestType() {
			return RequestType.VoidRefund;
		}
	}
		
	/**
	 * Base for every outgoing request. URL, key and timeout go into the JSON, while the transient
	 * requestType stays out of it and only routes the request.
	 */
	public class ZipPayRequest {
		public ZipPayRequest(String apiUrl, String apiKey){
			this.ApiUrl = apiUrl;
			this.ApiKey = apiKey;
			// Default timeout; PollingRequest lowers it to 5000.
			this.Timeout = 20000;			
		}
		
		public String ApiUrl;
		public String ApiKey;
		public Integer Timeout;
		
		/**
		 * Set by each subclass constructor. The casts in saveRequest and the command choice depend
		 * on it matching the subclass.
		 */
		protected transient RequestType requestType;
				
	}
	
	/**
	 * Purchase request. It reads the till number from the enclosing ZipPay's sParams, so it is
	 * built on a constructed ZipPay.
	 */
	public class PaymentRequest extends ZipPayRequest {

		public PaymentRequest(String apiUrl, String apiKey, String locationId, long vhidx, Order order, String salesRep, double payAmount, String shopInStoreCode) {
			super(apiUrl, apiKey);
			requestType = RequestType.Payment;
			this.Vhidx = vhidx;			
			accountIdentifier = new AccountIdentifier(shopInStoreCode);
			originator = new Originator(locationId, sParams.tillnum, salesRep);
			// A fresh random UUID for each payment. It is sent as refCode and also becomes the row
			// key REQUEST_ID, which later voids and polls use to find this row.
			TranReference = UUID.randomUUID().toString();
			this.payAmount = payAmount;
			this.order = order;
		}

		public double payAmount;
		public AccountIdentifier accountIdentifier;
		public Originator originator;
		@SerializedName("refCode")
		public String TranReference;
		public Order order;
		private transient long Vhidx;
	}
	
	/**
	 * Status check for an earlier payment, identified by the provider's payment id rather than by
	 * reference.
	 */
	public class PollingRequest extends ZipPayRequest {

		public PollingRequest(String apiUrl, String apiKey, long paymentId) {
			super(apiUrl, apiKey);
			requestType = RequestType.Polling;
			this.PaymentId = paymentId;
			Timeout = 5000;
		}

		public long PaymentId;
	}
	
	/**
	 * Void of a payment. It reuses the original payment's reference, so updateResponse writes the
	 * outcome to the REVERSE_ columns of that payment's own row.
	 */
	public class VoidPaymentRequest extends ZipPayRequest {
		public VoidPaymentRequest(String apiUrl, String apiKey, String locationId, String salesRep, String tranReference) {
			super(apiUrl, apiKey);
			requestType = RequestType.VoidPayment;
			TranReference = tranReference;
			originator = new Originator(locationId, sParams.tillnum, salesRep);
		}

		@SerializedName("refCode")
		public String TranReference;
		public Originator originator;
	}

	/**
	 * Refund against an earlier payment id. It gets its own new reference and therefore its own
	 * ZIPPAY_REQUEST row.
	 */
	public class RefundRequest extends ZipPayRequest {
		public RefundRequest(String apiUrl, String apiKey, String locationId, long paymentId, long vhidx, String salesRep, double amount) {
			super(apiUrl, apiKey);
			requestType = RequestType.Refund;
			originator = new Originator(locationId, sParams.tillnum, salesRep);
			PaymentId = paymentId;
			Vhidx = vhidx;
			Amount = amount;
			TranReference = UUID.randomUUID().toString();
		}
		
		public long PaymentId;
		@SerializedName("refCode")
		public String TranReference;
		@SerializedName("refundAmount")
		public double Amount;

		/**
		 * Not sent; saveRequest stores it in VHIDX.
		 */
		private transient long Vhidx;

		public Originator originator;
	}

	/**
	 * Void of a refund, sent with the original payment id and the refund's own reference. That
	 * reference also selects the refund row to update.
	 */
	public class VoidRefundRequest extends ZipPayRequest {

		public VoidRefundRequest(String apiUrl, String apiKey, String locationId, String salesRep, long paymentId, String tranReference) {
			super(apiUrl, apiKey);
			requestType = RequestType.VoidRefund;
			PaymentId = paymentId;
			TranReference = tranReference;			
			originator = new Originator(locationId, sParams.tillnum, salesRep);
		}
		
		@SerializedName("refCode")
		public String TranReference;
		public long PaymentId;
		public Originator originator;
	}
	
	/**
	 * Identifies the location, till and staff member; deviceRefCode holds the till number passed
	 * in by the request constructors.
	 */
	public class Originator {
		public Originator(String locationId, String deviceName, String salesRep){
			this.locationId = locationId;
			this.deviceRefCode = deviceName;
			staffActor = new StaffActor();
			staffActor.refCode = salesRep;
		}
		
		/**
		 * Nested so that the JSON gets a staffActor object with a refCode field.
		 */
		public class StaffActor {
			public String refCode;
		}
		public String locationId;
		public String deviceRefCode;
		public StaffActor staffActor;		
	}
	
	public class AccountIdentifier {
		public AccountIdentifier(String shopInStoreCode){
			Value = shopInStoreCode;
		}
		
		public String Value;
		
	}
	
	/**
	 * Shared by every request and database call; sParams supplies the connection and the till
	 * number.
	 */
	StoreParams sParams;
	String apiUrl;
	String apiKey;
	String locationId;
	public ZipPay(StoreParams sParams, String apiUrl, String apiKey, String locationId) {
		this.sParams = sParams;
		this.apiUrl = apiUrl;
		this.apiKey = apiKey;
		this.locationId = locationId;
	}	

	/**
	 * Returns true only when the provider answers Pending, after which the caller goes on to poll.
	 * Any other status, including null, returns false and adds the reply's error text to
	 * processMsg.
	 */
	public boolean RequestPayment(RetTranP retTranP, StringBuilder processMsg) throws Exception {		
		// A null transaction index falls back to 0, which is then stored in VHIDX.
		long vhidx = 0;
		if (retTranP.vhIdx.isNotNull()) {
			vhidx = retTranP.vhIdx.longValue();
		} 		
		
		ZipPayTran zipTran = (ZipPayTran)retTranP.getETran();
		PaymentRequest paymentRequest = new PaymentRequest(apiUrl, apiKey, locationId, vhidx, zipTran.getOrder(), zipTran.getSalesRepName(), retTranP.getAmount(), zipTran.getShopInStoreCode());
		
		// The row is inserted with IN_PROGRESS = 1 before the call, so it exists even if the
		// provider call throws.
		saveRequest(paymentRequest);
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Payment Request" + System.lineSeparator() + requestLogging(paymentRequest));
		
		// Stored before sending, so the transaction carries the reference even when the call
		// fails.
		zipTran.setReference(paymentRequest.TranReference);
		
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		String resultJson = processReqeustViaProvider(paymentRequest.requestType, json.toJson(paymentRequest));
		PaymentResult paymentResult = json.fromJson(resultJson, PaymentResult.class);
		// Copied from the request so that updateResponse can find the row.
		paymentResult.tranReference = paymentRequest.TranReference;
		
		if(paymentResult.status != null){
			zipTran.setZipStatus(paymentResult.status);
		}
		
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Payment Result" + System.lineSeparator() + resultLogging(paymentResult));
		updateResponse(paymentResult);
			
		if (paymentResult.status == ZipStatus.Pending) {
			// The payment id is kept as the STAN. PollRequestStatus parses it back with
			// Long.parseLong, so a poll needs this step to have run first.
			zipTran.setStan(String.valueOf(paymentResult.PaymentId));
			return true;
		}

		if(paymentResult.ErrorMessage != null && !paymentResult.ErrorMessage.isEmpty()){
			processMsg.append(paymentResult.ErrorMessage); 
			processMsg.append("\r\n");
		}
		if(paymentResult.ErrorDetails != null && !paymentResult.ErrorDetails.isEmpty()){
			processMsg.append(paymentResult.ErrorDetails); 
		}
		return false;
	}
	
	/**
	 * Asks for the current status of the payment whose id is in the transaction's STAN and returns
	 * that status, which may be null. Error text is appended to processMsg whatever the status.
	 */
	public ZipStatus PollRequestStatus(ZipPayTran zipTran, StringBuilder processMsg) throws Exception{
		
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		
		// A null or non-numeric STAN makes Long.parseLong throw before anything is sent.
		PollingRequest pollingRequest = new PollingRequest(apiUrl, apiKey, Long.parseLong(zipTran.getStan()));
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Poll Payment Request" + System.lineSeparator() + requestLogging(pollingRequest));
		String resultJson = processReqeustViaProvider(pollingRequest.requestType, json.toJson(pollingRequest));
		PollingResult pollingResult = json.fromJson(resultJson, PollingResult.class);
		// Uses the payment's reference, so the poll updates the payment row and clears IN_PROGRESS
		// once the status is no longer Pending.
		pollingResult.tranReference = zipTran.getReference();
		
		if(pollingResult.status != null){
			zipTran.setZipStatus(pollingResult.status);
		}
		
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Poll Payment Result" + System.lineSeparator() + resultLogging(pollingResult));
		
		updateResponse(pollingResult);
				
		SetProcessMessage(processMsg, pollingResult);	
		
		return pollingResult.status;
	}

	/**
	 * Voids a payment by its reference and returns true only on a Cancelled status. A null or
	 * empty reference fails at once without calling the provider.
	 */
	public boolean ReversePaymentRequest(ZipPayTran zipTran, StringBuilder processMsg) throws Exception {
		
		if(zipTran.getReference() == null || zipTran.getReference().isEmpty()){
			processMsg.append("Original payment reference is empty");
			return false;			
		}				
				
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		
		VoidPaymentRequest voidRequest = new VoidPaymentRequest(apiUrl, apiKey, locationId, zipTran.getSalesRepName(), zipTran.getReference()); 
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Reverse Payment Request" + System.lineSeparator() + requestLogging(voidRequest));
		String resultJson = processReqeustViaProvider(voidRequest.requestType, json.toJson(voidRequest));
		VoidPaymentResult voidResult = json.fromJson(resultJson, VoidPaymentResult.class);
		voidResult.tranReference = zipTran.getReference();

		if(voidResult.status != null){
			zipTran.setZipStatus(voidResult.status);
		}
		
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Reverse Payment Result" + System.lineSeparator() + resultLogging(voidResult));		
		
		updateResponse(voidResult);
		
		if(voidResult.status == ZipStatus.Cancelled){
			return true;
		}
		SetProcessMessage(processMsg, voidResult);
		return false;
	}

	/**
	 * Refunds the transaction amount against the original payment id held in OrigStan. Success is
	 * judged by the HTTP code alone, not by the status.
	 */
	public boolean RefundPayment(RetTranP retTranP, StringBuilder processMsg) throws Exception {
		
		ZipPayTran zipTran = (ZipPayTran)retTranP.getETran();	
		// Math.abs turns a return amount such as -25.50 into a refund of 25.50. A non-numeric
		// OrigStan throws here.
		RefundRequest refundRequest = new RefundRequest(apiUrl, apiKey, locationId, Long.parseLong(zipTran.getOrigStan()), retTranP.vhIdx.longValue(), zipTran.getSalesRepName(), Math.abs(retTranP.getAmount()));
		
		saveRequest(refundRequest);
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Refund Request" + System.lineSeparator() + requestLogging(refundRequest));
		
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		String resultJson = processReqeustViaProvider(refundRequest.requestType, json.toJson(refundRequest));
		RefundResult refundResult = json.fromJson(resultJson, RefundResult.class);
		refundResult.tranReference = refundRequest.TranReference;
		
		updateResponse(refundResult);
		
		if(refundResult.status != null){
			zipTran.setZipStatus(refundResult.status);
		}
		
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Refund Result" + System.lineSeparator() + resultLogging(refundResult));				
		
		if(refundResult.IsSucess()){
			// On success the transaction's reference becomes the refund's own reference, which
			// ReverseRefundRequest later needs in order to void it.
			zipTran.setReference(refundResult.tranReference);
			return true;
		}
		
		SetProcessMessage(processMsg, refundResult);
		
		return false;
	}

	// when void fails, refund can be made instead of void 
	public boolean RefundPaymentWhenVoidFails(ZipPayTran zipTran, StringBuilder processMsg) throws Exception {
		
		// Used when a void fails. It refunds the full amount against the payment id in OrigStan
		// and records the outcome on the original payment row as a reversal.
		if(zipTran.getOrigStan() == null || zipTran.getOrigStan().isEmpty()){
			processMsg.append("Original payment id is empty");
			return false;			
		}		

		// A transaction index of 0 is passed and the request is never saved, so no refund row is
		// created.
		RefundRequest refundRequest = new RefundRequest(apiUrl, apiKey, locationId, Long.parseLong(zipTran.getOrigStan()), 0, zipTran.getSalesRepName(), zipTran.getAmount());
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Refund Result When Void Fails" + System.lineSeparator() + requestLogging(refundRequest));
		
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		String resultJson = processReqeustViaProvider(refundRequest.requestType, json.toJson(refundRequest));
		VoidPaymentResult refundResult = json.fromJson(resultJson, VoidPaymentResult.class);
		// Takes the original payment's reference rather than the refund's, so updateResponse
		// writes to that payment row's REVERSE_ columns.
		refundResult.tranReference = zipTran.getReference();
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Refund Result When Void Fails" + System.lineSeparator() + resultLogging(refundResult));

		// An approved refund counts as a completed reversal. Mapping it to Cancelled makes
		// updateResponse store NEED_REVERSE = 0, as a successful void would.
		if(refundResult.status == ZipStatus.Approved){
			refundResult.status = ZipStatus.Cancelled;
		}		
		
		updateResponse(refundResult);
		
		if(refundResult.IsSucess()){
			return true;
		}
		
		SetProcessMessage(processMsg, refundResult);
		return false;
	}
	
	/**
	 * Voids a refund. It needs both the original payment id in OrigStan and the refund reference,
	 * and returns true only on Cancelled.
	 */
	public boolean ReverseRefundRequest(ZipPayTran zipTran, StringBuilder processMsg) throws Exception {
		
		if(zipTran.getOrigStan() == null || zipTran.getOrigStan().isEmpty() || zipTran.getReference() == null || zipTran.getReference().isEmpty()){
			processMsg.append("Original payment reference is empty");
			return false;
		}		
		
		Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();		
		VoidRefundRequest voidRequest = new VoidRefundRequest(apiUrl, apiKey, locationId, zipTran.getSalesRepName(), Long.parseLong(zipTran.getOrigStan()), zipTran.getReference());
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Reverse Refund Request" + System.lineSeparator() + requestLogging(voidRequest));
		
		String resultJson = processReqeustViaProvider(voidRequest.requestType, json.toJson(voidRequest));
		VoidRefundResult voidResult = json.fromJson(resultJson, VoidRefundResult.class);
		voidResult.tranReference = zipTran.getReference();
		
		if(voidResult.status != null){
			zipTran.setZipStatus(voidResult.status);
		}
		
		RollingLog.log(RollingLog.LogType.ZIP, Level.INFO, "Zip Reverse Refund Result" + System.lineSeparator() + resultLogging(voidResult));
		
		updateResponse(voidResult);
		
		if(voidResult.status == ZipStatus.Cancelled){
			return true;
		}
		
		if(voidResult.ErrorMessage != null && !voidResult.ErrorMessage.isEmpty()){
			processMsg.append(voidResult.ErrorMessage); 
			processMsg.append("\r\n");
		}
		if(voidResult.ErrorDetails != null && !voidResult.ErrorDetails.isEmpty()){
			processMsg.append(voidResult.ErrorDetails); 
		}
		return false;
	}
	
	/**
	 * Replays reversals for every row still marked NEED_REVERSE, newest transaction index first.
	 * Rows of any type other than REFUND are voided by reference; if the void is not Cancelled,
	 * they fall back to a refund of the stored amount against RESPONSE_ID. REFUND rows are
	 * void-refunded with their ORIGINAL_PAYMENT_ID. A SQLException is logged and swallowed, while
	 * a provider failure propagates and ends the loop.
	 */
	public void ReverseIncompleteZipTrans() throws Exception {

		try (PreparedStatement getRequestStmt = SP.sParams.conn.prepareStatement("SELECT Z.REQUEST_ID, Z.REQUEST_TYPE, Z.ORIGINAL_PAYMENT_ID, Z.RESPONSE_ID, Z.AMOUNT FROM ZIPPAY_REQUEST Z WHERE Z.NEED_REVERSE = 1 ORDER BY Z.VHIDX DESC"); ResultSet result = getRequestStmt.executeQuery()) {

			while (result.next()) {
				
				StringBuilder processMessage = new StringBuilder();
				String tranReference = result.getString(1);
				String requestType = result.getString(2);
				String paymentId = result.getString(3);
				String responseId = result.getString(4);
				double amount = result.getDouble(5);
				
				if(!requestType.equals("REFUND") ){
					ZipPayTran payment = new ZipPayTran(false, 0);				
					payment.setReference(tranReference);
					// Fixed staff code used for reversals that run without a cashier.
					payment.setSalesRepName("POS");
					
					if(!ReversePaymentRequest(payment, processMessage)){
						payment.setAmount(amount);
						payment.setOrigStan(responseId);
						RefundPaymentWhenVoidFails(payment, processMessage);
					}					
				}
				else{
					ZipPayTran payment = new ZipPayTran(true, 0);
					payment.setReference(tranReference);
					payment.setSalesRepName("POS");
					payment.setOrigStan(paymentId);
					ReverseRefundRequest(payment, processMessage);
				}
			}		
		}
		catch(SQLException e){
			PosUtils.logError(e);
		}
	}	
	
	/**
	 * Records only Payment and Refund requests, with IN_PROGRESS = 1; other types return without
	 * writing. It commits when the connection is not in auto-commit mode.
	 */
	private void saveRequest(ZipPayRequest request) throws SQLException {

		if(request.requestType != RequestType.Payment && request.requestType != RequestType.Refund){
			return;
		}
		
		try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO ZIPPAY_REQUEST(REQUEST_ID, REQUEST_TIME, LOCATION_ID, VHIDX, AMOUNT, REQUEST_TYPE, TILL_NAME, IN_PROGRESS, ORIGINAL_PAYMENT_ID) VALUES(?, ?, ?, ?, ?, ?, ?, 1, ?)")) {
			
			long vhidx = request.requestType == RequestType.Payment ? ((PaymentRequest)request).Vhidx : ((RefundRequest)request).Vhidx;
			String tranReference = request.requestType == RequestType.Payment ? ((PaymentRequest)request).TranReference : ((RefundRequest)request).TranReference;
			double amount = request.requestType == RequestType.Payment ? ((PaymentRequest)request).payAmount : ((RefundRequest)request).Amount;
			
			stmt.setString(1, tranReference);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setString(3, locationId);
			stmt.setLong(4, vhidx);
			stmt.setDouble(5, amount);
			stmt.setString(6, request.requestType == RequestType.Payment ? "PURCHASEPAYMENT" : "REFUND");
			stmt.setString(7, sParams.tillnum);
			// A payment has no original payment, so this column gets an empty string; a refund
			// stores the id of the payment it refunds.
			stmt.setString(8, request.requestType == RequestType.Payment ? "" : String.valueOf(((RefundRequest)request).PaymentId));
			stmt.execute();
			
			if(!sParams.conn.getAutoCommit()){
				PosUtils.endTrans(sParams.conn);
			}
		}		
	}
	
	/**
	 * Writes a reply onto the row whose REQUEST_ID is result.tranReference, choosing columns by
	 * request type. Payments and refunds fill the main response columns, polls update the status
	 * on the payment row, and voids fill the REVERSE_ columns. Each branch commits when
	 * auto-commit is off.
	 */
	private void updateResponse(RequestResult result) throws SQLException {

		if(result.getRequestType() == RequestType.Payment || result.getRequestType() == RequestType.Refund){
			try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE ZIPPAY_REQUEST SET RESPONSE_HTTP_STATUS = ?, RESPONSE_ID = ?, RESPONSE_TIME = ?, RESPONSE_ERROR_CODE = ?, RESPONSE_ERROR_MESSAGE = ?, NEED_REVERSE = ?, IN_PROGRESS = ?, REQUEST_STATUS = ? WHERE REQUEST_ID = ?")) {

				stmt.setInt(1, result.HttpStatusCode);
				// Only a payment reply has a payment id, so refund rows get null.
				stmt.setString(2, result.getRequestType() == RequestType.Payment ? String.valueOf(((PaymentResult)result).PaymentId) : null);
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

				if (result.ErrorMessage != null && !result.ErrorMessage.isEmpty()) {
					// The error code is cut to at most 249 characters and the details to at most
					// 1999. For example, a 300-character message keeps its first 249.
					stmt.setString(4, result.ErrorMessage.substring(0, Math.min(result.ErrorMessage.length(), 249)));
				} else {
					stmt.setString(4, null);
				}

				if (result.ErrorDetails != null && !result.ErrorDetails.isEmpty()) {
					stmt.setString(5, result.ErrorDetails.substring(0, Math.min(result.ErrorDetails.length(), 1999)));
				} else {
					stmt.setString(5, null);
				}

				// Any 2xx reply marks the row as needing reversal. It stays marked until a
				// reversal or removeNeedReverseFlag clears it.
				stmt.setInt(6, result.IsSucess() ? 1 : 0);
				// Only Pending keeps the row in progress, until PollRequestStatus updates it.
				stmt.setInt(7, result.status == ZipStatus.Pending ? 1 : 0);
				stmt.setString(8, result.status != null ? result.status.name() : "");
				stmt.setString(9, result.tranReference);

				stmt.execute();

				if (!sParams.conn.getAutoCommit()) {
					PosUtils.endTrans(sParams.conn);
				}
			}
		}
		else if(result.getRequestType() == RequestType.Polling){
			try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE ZIPPAY_REQUEST SET RESPONSE_HTTP_STATUS = ?, RESPONSE_TIME = ?,RESPONSE_ERROR_CODE = ?, RESPONSE_ERROR_MESSAGE = ?, NEED_REVERSE = ?, IN_PROGRESS = ?, REQUEST_STATUS = ? WHERE REQUEST_ID = ?")) {

				stmt.setInt(1, result.HttpStatusCode);
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

				if (result.ErrorMessage != null && !result.ErrorMessage.isEmpty()) {
					stmt.setString(3, result.ErrorMessage.substring(0, Math.min(result.ErrorMessage.length(), 249)));
				} else {
					stmt.setString(3, null);
				}

				if (result.ErrorDetails != null && !result.ErrorDetails.isEmpty()) {
					stmt.setString(4, result.ErrorDetails.substring(0, Math.min(result.ErrorDetails.length(), 1999)));
				} else {
					stmt.setString(4, null);
				}

				// Only a final non-approved status clears the reversal mark. Approved, Pending or
				// a null status leave NEED_REVERSE = 1.
				stmt.setInt(5, result.status == ZipStatus.Cancelled || result.status == ZipStatus.Declined || result.status == ZipStatus.Expired ? 0 : 1);
				stmt.setInt(6, result.status == ZipStatus.Pending ? 1 : 0);
				stmt.setString(7, result.status != null ? result.status.name() : null);
				stmt.setString(8, result.tranReference);

				stmt.execute();

				if (!sParams.conn.getAutoCommit()) {
					PosUtils.endTrans(sParams.conn);
				}
			}
		}
		else {
			try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE ZIPPAY_REQUEST SET REVERSE_RESPONSE_HTTP_STATUS = ?, REVERSE_RESPONSE_TIME = ?, REVERSE_RESPONSE_ERROR_CODE = ?, REVERSE_RESPONSE_ERROR_MESSAGE = ?, NEED_REVERSE = ?, IN_PROGRESS = ? WHERE REQUEST_ID = ?")) {

				stmt.setInt(1, result.HttpStatusCode);
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

				if (result.ErrorMessage != null && !result.ErrorMessage.isEmpty()) {
					stmt.setString(3, result.ErrorMessage.substring(0, Math.min(result.ErrorMessage.length(), 249)));
				} else {
					stmt.setString(3, null);
				}

				if (result.ErrorDetails != null && !result.ErrorDetails.isEmpty()) {
					stmt.setString(4, result.ErrorDetails.substring(0, Math.min(result.ErrorDetails.length(), 1999)));
				} else {
					stmt.setString(4, null);
				}

				// Only Cancelled clears the reversal mark, so after a failed void the row stays
				// for ReverseIncompleteZipTrans to retry.
				stmt.setInt(5, result.status == ZipStatus.Cancelled ? 0 : 1);
				// IN_PROGRESS is cleared on any 2xx reply and set to 1 otherwise.
				stmt.setInt(6, result.IsSucess() ? 0 : 1);
				stmt.setString(7, result.tranReference);

				stmt.execute();

				if (!sParams.conn.getAutoCommit()) {
					PosUtils.endTrans(sParams.conn);
				}
			}
		}
	}
	
	/**
	 * Passes the JSON to the provider through JcpApi as the single argument of a static method
	 * chosen by request type, and returns the reply string. A failed call throws an Exception
	 * carrying the provider's error text, so no result is parsed or stored.
	 */
	private static String processReqeustViaProvider(RequestType requestType, String json) throws Exception {
		String command;

		switch (requestType) {
			case Payment:
				command = "SendPaymentRequest";
				break;
			case VoidPayment:
				command = "SendVoidPaymentRequest";
				break;
			case Refund:
				command = "SendRefundRequest";
				break;
			case VoidRefund:
				command = "SendVoidRefundRequest";
				break;
			// Polling uses the polling command, as does any type not listed above.
			default:
				command = "SendPollingRequest";
				break;
		}
		
		JcpRequestResult result = JcpApi.InvokeStaticMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.ZipPayProvider", command, new Object[] { json });
		if (result.getSuccess()) {
			return result.getRequestResultAsString();
		} else {
			throw new Exception(result.getErrorMessage());
		}
	}
	
	/**
	 * Appends ErrorMessage and then a CRLF, then ErrorDetails, skipping empty parts. For example,
	 * "Declined" and "No funds" give "Declined\r\nNo funds".
	 */
	private void SetProcessMessage(StringBuilder processMsg, RequestResult result)
	{
		if(result.ErrorMessage != null && !result.ErrorMessage.isEmpty()){
			processMsg.append(result.ErrorMessage); 
			processMsg.append("\r\n");
		}
		if(result.ErrorDetails != null && !result.ErrorDetails.isEmpty()){
			processMsg.append(result.ErrorDetails); 
		}
	}
	
	
	/**
	 * Pretty-prints the request for the log, replacing each occurrence of the API key with its
	 * hash from PosUtils.HashData.
	 */
	private String requestLogging(ZipPayRequest request) {

		Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		return prettyJson.toJson(request).replace(apiKey, PosUtils.HashData(apiKey));
	}
	
	/**
	 * Pretty-prints a result for the log with the API key hashed. It changes the result's
	 * RequestResponseLog in place, parsing body entries into JSON elements. If the map is null or
	 * a body is not valid JSON, the exception is caught and plain compact Gson output is returned.
	 */
	private String resultLogging(RequestResult result) {
		
		try {
			if (result == null) {
				return "null";
			}

			Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
			for (String key : result.RequestResponseLog.keySet()) {
				if (key.toLowerCase().contains("body") || key.toLowerCase().equals("delete response")) {
					// Replace JSON string with JsonElement in logging
					JsonElement jElement = prettyJson.fromJson((String) result.RequestResponseLog.get(key), JsonElement.class);
					result.RequestResponseLog.replace(key, jElement);
				}
			}

			return prettyJson.toJson(result).replace(apiKey, PosUtils.HashData(apiKey));
		} catch (Exception e) {
			return new Gson().toJson(result);
		}
	}

	/**
	 * Clears the reversal mark on every Approved row of the given transaction index, so
	 * ReverseIncompleteZipTrans no longer undoes them. SQL errors are logged, not thrown.
	 */
	public static void removeNeedReverseFlag(long vhidx) {
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE ZIPPAY_REQUEST SET NEED_REVERSE = 0 WHERE VHIDX = ? AND REQUEST_STATUS = 'Approved'")) {
			stmt.setLong(1, vhidx);
			stmt.execute();
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}	
}
