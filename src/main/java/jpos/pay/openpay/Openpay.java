/*
 * Sends payment, status-poll, cancel and refund calls to an external payment provider through
 * JcpApi, and keeps the OPENPAY_REQUEST table in step with each one. Each public call builds a
 * request object and serialises it with Gson, together with the shared Credentials, passes both to
 * processReqeustViaProvider, and deserialises the reply into a Result subclass. Payment and refund
 * requests are first inserted by saveRequest, and replies are then written back through
 * updateResponse for the same VHIDX. RequestPayment falls back to a status poll when no status
 * code came back. ReverseIncompleteOpenpayTrans polls every payment left on an incomplete sale,
 * then refunds it, cancels it or only flags it, depending on the order and plan status.
 */
package jpos.pay.openpay;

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
import java.util.Vector;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.logging.RollingLog;
import jpos.pay.PayTypes;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.RetTranP;

public class Openpay {

    /**
     * One Credentials instance is shared by every call on this object, and each request method
     * overwrites its RequestType before serialising it, so calls on one instance should not
     * overlap.
     */
    private Credentials cred;
    /**
     * Supplies the JDBC connection and till number used by every OPENPAY_REQUEST read and write in
     * this class.
     */
    private StoreParams sParams;

    /**
     * Chooses both the provider command in processReqeustViaProvider and which OPENPAY_REQUEST
     * columns updateResponse changes; None falls to the default polling command.
     */
    public enum RequestTypes {
        None,
        OrderRequest,
        RefundRequest,
        OrderStatusRequest,
        CancelOrderRequest
    }

    /**
     * Filled by Gson from the status reply by constant name; a name that matches no constant is
     * read as null, so comparisons against these values then fail.
     */
    public enum OrderStatus{
        Received,
        Approved,
        Rejected,
        Refused,
        Pending,
        Unknown
    }

    /**
     * Paired with OrderStatus in ReverseIncompleteOpenpayTrans and updateResponse to decide
     * whether a payment is refunded, cancelled or marked finished.
     */
    public enum PlanStatus{
        NotProcessed,
        BeingProcessed,
        Active,
        Refunded,
        Finished,
        Errored,
        Refused,
        Lodged,
        Expired
    }

    public enum PollingBy{
        OrderId,
        RetailerOrderNo
    }

    /**
     * The store code becomes the username, while the password and API URL come from the gateway
     * config; only Timeout gets a fixed value here.
     */
    public Openpay(StoreParams sParams , PaymentGatewayConfig gatewayConfig){
        cred = new Credentials(sParams.getStore().getCode(), gatewayConfig.getPassword(), gatewayConfig.getApiUrl());
        this.sParams = sParams;
    }

    /**
     * Vhidx is transient, so the Gson instances in this class leave it out of the JSON sent to the
     * provider, but saveRequest still reads it to key the database row.
     */
    public class Request{
        @SuppressWarnings("FieldMayBeFinal")
        protected transient String Vhidx;
    }

    /**
     * Serialised whole as the second JSON argument of every provider call, with RequestType naming
     * the operation.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public class Credentials {
        public String Username;
        public String Password;
        public String ApiUrl;
        public Integer Timeout;
        @SuppressWarnings("unused")
        public String RequestType;

        public Credentials(String username, String password , String apiUrl){
            this.Username = username;
            this.Password = password;
            this.ApiUrl = apiUrl;
            this.Timeout = 20000;   //20 seconds

        }
    }

    /**
     * Amounts are whole cents: RequestPayment passes Math.round(amount * 100), so a 12.34 sale is
     * sent as 1234.
     */
    @SuppressWarnings("WeakerAccess")
    public class PaymentRequest extends Request {

        @SerializedName(value = "customerJourney")
        public CustomerJourney CustomerJourney;

        @SerializedName(value = "purchasePrice")
        public int OrderAmount;
        @SerializedName(value = "retailerOrderNo")
        public String OrderNo;

        @SerializedName(value = "source")
        public String Source;

        /**
         * Serialised under the field name Cart, since no SerializedName is set on it.
         */
        public Vector<CartItem> Cart;

        public PaymentRequest(String vhidx, String orderNumber, CustomerJourney custJourney, int amount, Vector<CartItem> cartItems){
            this.Source = "Apparel21-POS";
            this.CustomerJourney = custJourney;
            this.OrderNo = orderNumber;
            this.Vhidx = vhidx;
            this.OrderAmount = amount;
            this.Cart = cartItems;
        }
    }

    /**
     * Only one of the two ids is filled by GetOrderStatusRequest, depending on the PollingBy
     * value; the other is null.
     */
    @SuppressWarnings("WeakerAccess")
    public class OrderStatusRequest extends Request{
        public String OrderId;
        public String RetailOrderNo;

        public OrderStatusRequest(String paymentId, String retailerOrderNo ){
            this.OrderId = paymentId;
            this.RetailOrderNo = retailerOrderNo;

        }
    }

    /**
     * Both the amount and the saved AMOUNT column are positive cents; RefundPayment takes the
     * absolute value of the sale amount. NewPurchasePrice is never set, so it goes out as 0.
     */
    public class RefundRequest extends Request {
        @SerializedName(value = "newPurchasePrice")
        public int NewPurchasePrice;
        @SerializedName(value = "reducePriceBy")
        public int RefundAmount;
        @SerializedName(value = "fullRefund")
        public Boolean FullRefund;
        public String OrderId;

        public RefundRequest(String vhidx, String paymentId, int amount, Boolean fullRefund){
            this.Vhidx = vhidx;
            this.RefundAmount = amount;
            this.OrderId = paymentId;
            this.FullRefund = fullRefund;
        }
    }

    /**
     * Carries only the provider order id; CancelPaymentRequest checks that this id is present
     * before building one.
     */
    public class CancelPaymentRequest extends Request {

        public String OrderId;

        public CancelPaymentRequest(String paymentId){
            this.OrderId = paymentId;
        }
    }

    /**
     * HttpStatusCode and the error fields come from the provider JSON, while callers set
     * RequestType and Vhidx after deserialising, before they call updateResponse.
     */
    public abstract class Result {
        protected transient String tranReference;
        public int HttpStatusCode;
        /**
         * resultLogging may replace string values in this map with parsed JSON elements, so after
         * logging its values are not always strings.
         */
        public Map<String, Object> RequestResponseLog;
        public String ErrorMessage;
        public String ErrorDetails;
        @SuppressWarnings("WeakerAccess")
        public String RequestType;
        @SuppressWarnings("WeakerAccess")
        public transient String Vhidx;

        /**
         * Only a 2xx status counts as success; a reply with no status code leaves the field at 0,
         * which RequestPayment treats as an unknown outcome.
         */
        public boolean IsSucess(){
            return HttpStatusCode >= 200 && HttpStatusCode <= 299;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class PaymentResult extends Result{
        public String OrderId;
        public int BlackListMatch;
        /**
         * Holds the provider's next-step instructions, such as a form-post URL, read from the
         * nextAction object of the reply.
         */
        @SerializedName(value = "nextAction")
        public NextAction NAction;

        public class NextAction{
            @SerializedName(value = "type")
            String Type;
            @SerializedName(value = "formPost")
            FormPost FmPost;
        }

        public class FormPost{
            @SerializedName(value = "formPostUrl")
            String FormPostUrl;
        }

        public class FormField{
            @SerializedName(value = "fieldName")
            String FieldName;
            @SerializedName(value = "fieldValue")
            String FieldValue;
        }

    }

    /**
     * PurchasePrice and RetailerAmount are whole cents as the provider reports them; only the two
     * status enums and OrderId are read in this class.
     */
    public class OrderStatusResult extends Result{
        public String OrderId;
        public int PurchasePrice;
        public int RetailerAmount;
        public OrderStatus OrderStatus;
        public PlanStatus PlanStatus;
    }

    public class MinMaxResult extends Result{
        public int MinPrice;
        public int MaxPrice;
    }

    public class RefundResult extends Result{
        public String OrderId;
        /**
         * Set by RefundPayment rather than by the provider, and read by updateResponse to decide
         * whether REVERSED becomes 1.
         */
        public Boolean isReversed;
    }

    /**
     * Returns true when the provider accepts the payment, or when a follow-up poll finds an order
     * that was neither rejected nor refused. In either case the provider order id is stored as the
     * stan on the transaction.
     */
    public boolean RequestPayment(RetTranP retTranP, StringBuilder processMsg) throws Exception {

        // A null vhIdx leaves this empty, and the later Integer.parseInt calls in updateResponse
        // and UpdatePaymentId then throw NumberFormatException.
        String vhidx = "";

        if(retTranP.vhIdx.isNotNull()) {
            vhidx = retTranP.vhIdx.toString();
        }

        OpenpayTran openpayTran = (OpenpayTran) retTranP.getETran();
        // The same store-plus-hyphen-plus-vhidx text is rebuilt in GetOrderStatusRequest, which
        // lets a payment with an unknown outcome be found again by this number.
        String retailerOrderNo = SP.sParams.getStore() + "-" + vhidx;
        PaymentRequest paymentRequest = new PaymentRequest(vhidx, retailerOrderNo, openpayTran.getCustomerJourney(), (int) Math.round(retTranP.getAmount() * 100), openpayTran.getCart());

        // The row is inserted with an empty PAYMENT_ID before the provider is called, so a failed
        // or lost call still leaves an IN_PROGRESS row for this sale.
        saveRequest(paymentRequest, RequestTypes.OrderRequest);

        cred.RequestType = Openpay.RequestTypes.OrderRequest.toString();

        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Payment Request" + System.lineSeparator() + requestLogging(paymentRequest, cred));
        // The same Gson instance serialises the request and parses the reply, so transient fields
        // such as Vhidx are neither sent nor read.
        Gson json =  new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
        String resultJson = processReqeustViaProvider(RequestTypes.OrderRequest, json.toJson(paymentRequest), json.toJson(cred));
        PaymentResult paymentResult  = json.fromJson(resultJson, PaymentResult.class);
        // updateResponse selects its SQL by comparing this string, so it must be set before the
        // call below.
        paymentResult.RequestType = RequestTypes.OrderRequest.toString();
        paymentResult.Vhidx = vhidx;

        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Payment Result" + System.lineSeparator() + resultLogging(paymentResult));

        updateResponse(paymentResult);
        if(paymentResult.IsSucess()) {
            openpayTran.setOpenpayStatus(null, null);
            openpayTran.setStan(String.valueOf(paymentResult.OrderId));
            return true;
        } else {
            // A zero status with no order id means no usable reply came back, so the code asks the
            // provider whether an order exists under the retailer order number before it reports a
            // failure.
            if(paymentResult.OrderId == null && paymentResult.HttpStatusCode == 0){
                //Check if the payment was made successfully
                StringBuilder processMessage = new StringBuilder();
                // The poll also runs updateResponse, which only counts the poll and may clear
                // IN_PROGRESS; the payment id is written separately by UpdatePaymentId.
                OrderStatusResult statusResult = GetOrderStatusRequest(retTranP, PollingBy.RetailerOrderNo, processMessage);
                if(statusResult.OrderId != null && !statusResult.OrderId.isEmpty()
                        && statusResult.OrderStatus != OrderStatus.Rejected && statusResult.OrderStatus != OrderStatus.Refused)
                {
                    openpayTran.setOpenpayStatus(statusResult.OrderStatus, statusResult.PlanStatus);
                    openpayTran.setStan(String.valueOf(statusResult.OrderId));
                    // The result of recording the id decides the return value, so a database
                    // failure here reports the payment as failed even though the provider holds an
                    // order.
                    return UpdatePaymentId(vhidx, statusResult.OrderId );
                }
            }
            // Only ErrorDetails is copied to the caller's message, and only when it is non-empty.
            SetProcessMessage(processMsg, paymentResult);
        }

        return false;
    }

    /**
     * Writes the provider order id onto the PAYMENT row for this sale. Any exception, including a
     * non-numeric vhidx, is logged and turned into false.
     */
    public boolean UpdatePaymentId(String vhidx, String orderId ){
        String sqlStmnt = "UPDATE OPENPAY_REQUEST " +
                           "  SET PAYMENT_ID = ? " +
                         "  WHERE VHIDX = ? "  +
                         " AND REQUEST_TYPE = 'PAYMENT' ";


        try(PreparedStatement stmt = sParams.conn.prepareStatement(sqlStmnt)) {
            stmt.setString(1, orderId);
            stmt.setInt(2, Integer.parseInt(vhidx));
            stmt.execute();

            // With auto-commit off, PosUtils.endTrans is called right after the update so the
            // change is not left inside a pending transaction.
            if(!sParams.conn.getAutoCommit()) {
                PosUtils.endTrans(sParams.conn);
            }
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Polls the provider by either the stored stan or the store-and-vhidx retailer number, copies
     * the returned statuses onto the transaction, records the poll and appends any error details
     * to processMsg.
     */
    public OrderStatusResult GetOrderStatusRequest(RetTranP retTranP, PollingBy pollingby, StringBuilder processMsg) throws Exception {
        OpenpayTran openpayTran = (OpenpayTran) retTranP.getETran();
        String orderId = null;
        String retailerOrderNo = null;

        if(pollingby == PollingBy.OrderId){
            orderId = openpayTran.getStan();
        } else if (pollingby == PollingBy.RetailerOrderNo) {
            // This must match the retailer order number that RequestPayment sent, or the provider
            // cannot find the order.
            retailerOrderNo = SP.sParams.getStore() + "-" + retTranP.vhIdx.toString();
        }

        OrderStatusRequest pollingRequest = new OrderStatusRequest(orderId, retailerOrderNo);
        cred.RequestType = Openpay.RequestTypes.OrderStatusRequest.toString();
        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Poll Payment Request" + System.lineSeparator() +  requestLogging(pollingRequest, cred));
        Gson json =  new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
        String resultJson = processReqeustViaProvider(RequestTypes.OrderStatusRequest, json.toJson(pollingRequest), json.toJson(cred));
        OrderStatusResult pollingResult  = json.fromJson(resultJson, OrderStatusResult.class);
        // The statuses are copied before any success check, so a failed poll can leave null
        // statuses on the transaction.
        openpayTran.setOpenpayStatus(pollingResult.OrderStatus, pollingResult.PlanStatus);
        pollingResult.RequestType = Openpay.RequestTypes.OrderStatusRequest.toString();
        pollingResult.Vhidx = retTranP.vhIdx.toString();
        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Poll Payment Result" + System.lineSeparator() + resultLogging(pollingResult));

        // For a status poll this only counts the poll, and it clears IN_PROGRESS on
        // Received+Expired or Approved+Active; see the second block of updateResponse.
        updateResponse(pollingResult);
        SetProcessMessage(processMsg, pollingResult);

        return pollingResult;
    }

    /**
     * Cancels the provider order held in the transaction's stan and returns true only on a 2xx
     * reply. With no stan, the provider is never called and processMsg explains why.
     */
    public boolean CancelPaymentRequest(RetTranP retTranP, StringBuilder processMsg) throws Exception {

        OpenpayTran openpayTran = (OpenpayTran) retTranP.getETran();
        if(openpayTran.getStan() != null && !openpayTran.getStan().isEmpty()) {
            cred.RequestType = Openpay.RequestTypes.CancelOrderRequest.toString();
            CancelPaymentRequest voidRequest = new CancelPaymentRequest(openpayTran.getStan());

            RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Reverse Payment Request" + System.lineSeparator() + requestLogging(voidRequest, cred));
            Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
            String resultJson = processReqeustViaProvider(RequestTypes.CancelOrderRequest, json.toJson(voidRequest), json.toJson(cred));

            PaymentResult cancelResult = json.fromJson(resultJson, PaymentResult.class);
            RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Reverse Payment Result" + System.lineSeparator() + resultLogging(cancelResult));

            // Cancel replies reuse PaymentResult, so updateResponse can read OrderId from them
            // when it writes PAYMENT_ID.
            cancelResult.RequestType = RequestTypes.CancelOrderRequest.toString();
            cancelResult.Vhidx = retTranP.vhIdx.toString();
            updateResponse(cancelResult);

            if (cancelResult.IsSucess()) {
                return true;
            } else {
                SetProcessMessage(processMsg, cancelResult);
            }
        } else {
            processMsg.append("Original payment reference is empty");
        }

        return false;
    }

    /**
     * Refunds either the sale's own provider order, when isReverse is true, or the original sale's
     * order for a normal return, always as a partial refund for the absolute amount.
     */
    public boolean RefundPayment(RetTranP retTranP, StringBuilder processMsg, Boolean isReverse) throws Exception {

        OpenpayTran openpayTran = (OpenpayTran) retTranP.getETran();
        cred.RequestType = Openpay.RequestTypes.RefundRequest.toString();
        String stan = isReverse ? openpayTran.getStan() : openpayTran.getOrigStan();
        // Math.abs allows a negative return amount: -25.50 becomes 2550 cents.
        RefundRequest refundRequest = new RefundRequest(retTranP.vhIdx.toString(), stan, (int) Math.abs(Math.round(retTranP.getAmount() * 100)), false);

        // Inserts a REFUND row whose PAYMENT_ID is the order being refunded, before the provider
        // is contacted.
        saveRequest(refundRequest, RequestTypes.RefundRequest);

        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Refund Request" + System.lineSeparator() + requestLogging(refundRequest, cred));
        Gson json = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
        String resultJson = processReqeustViaProvider(RequestTypes.RefundRequest, json.toJson(refundRequest), json.toJson(cred));

        RefundResult refundResult = json.fromJson(resultJson, RefundResult.class);
        refundResult.RequestType = RequestTypes.RefundRequest.toString();
        refundResult.Vhidx = retTranP.vhIdx.toString();
        // updateResponse unboxes this flag, and true sets REVERSED = 1 on the rows for this VHIDX.
        refundResult.isReversed = isReverse;
        updateResponse(refundResult);
        RollingLog.log(RollingLog.LogType.OPENPAY, Level.INFO, "Openpay Refund Result" + System.lineSeparator() + resultLogging(refundResult));

        if(refundResult.IsSucess()){
            return true;
        } else {
            SetProcessMessage(processMsg, refundResult);
            return false;
        }
    }

    /**
     * Walks payment rows whose sale header is still active but incomplete, newest VHIDX first, and
     * settles each one with the provider. Only SQLException is caught, so a provider failure on
     * one row stops the rest.
     */
    public void ReverseIncompleteOpenpayTrans() throws Exception {
        // Rows with an empty or 'null' PAYMENT_ID are skipped; String.valueOf of a null order id
        // elsewhere in this class stores the text null.
        String sqlStmnt = "SELECT H.VHIDX, "
                + " O.PAYMENT_ID, "
                + " O.AMOUNT"
                + " FROM OPENPAY_REQUEST O,"
                + " RET_TRANH H"
                + " WHERE O.VHIDX = H.VHIDX"
                + " AND COALESCE(CANCELLED,0) <> 1 "
                + " AND COALESCE(REVERSED,0) <> 1"
                + " AND H.ACTIVE = 1"
                + " AND O.PAYMENT_ID IS NOT NULL AND O.PAYMENT_ID NOT IN ('','null')"
                + " AND H.COMPLETE = 0 "
                + " AND O.REQUEST_TYPE = 'PAYMENT'"
                + " ORDER BY O.VHIDX"
                + " DESC ";
        OpenpayTran openpayTran = null;
        try (PreparedStatement getRequestStmt = SP.sParams.conn.prepareStatement(sqlStmnt)){
            try(ResultSet result = getRequestStmt.executeQuery()){
                while(result.next()) {
                    StringBuilder processMessage = new StringBuilder();
                    int vhidx = result.getInt(1);
                    String paymentId = result.getString(2);
                    double amount = result.getDouble(3);
                    // The AMOUNT column holds cents, so the payment line gets amount / 100: 2550
                    // becomes 25.5, which RefundPayment turns back into 2550.
                    openpayTran = new OpenpayTran(false, amount);
                    openpayTran.setSalesRepName("POS");
                    openpayTran.setStan(paymentId);
                    RetTranP retTranP = new RetTranP(PayTypes.getPayType(850), amount / 100);
                    retTranP.vhIdx.setValue(vhidx);
                    retTranP.setEFTTran(openpayTran);

                    //Get payment status and if complete (not rejected or refused) reverse
                    OrderStatusResult statusResult = GetOrderStatusRequest(retTranP, PollingBy.OrderId, processMessage);

                    // Approved with an active plan means the money was taken, so it is refunded
                    // against the stan with isReverse true.
                    if (statusResult.OrderStatus == OrderStatus.Approved && statusResult.PlanStatus == PlanStatus.Active) {
                        RefundPayment(retTranP, processMessage, true);
                    } else if ((statusResult.OrderStatus == OrderStatus.Received && statusResult.PlanStatus == PlanStatus.NotProcessed)||
                               (statusResult.OrderStatus == OrderStatus.Received && statusResult.PlanStatus == PlanStatus.BeingProcessed)) {
                        // Received and not yet processed or still processing means no plan is
                        // active yet, so the order is cancelled instead of refunded.
                        CancelPaymentRequest(retTranP, processMessage);
                    }else if ((statusResult.OrderStatus == OrderStatus.Approved && statusResult.PlanStatus == PlanStatus.Refunded)||
                              (statusResult.OrderStatus == OrderStatus.Received && statusResult.PlanStatus == PlanStatus.Expired)){
                        // An order that was already refunded, or a received one that expired,
                        // needs no provider call; it is only marked reversed and no longer in
                        // progress. Any other status pair is left for a later run.
                        String sqlStmntUpdt = "UPDATE OPENPAY_REQUEST " +
                                               " SET IN_PROGRESS = 0 , "+
                                               " REVERSED = 1 "+
                                               " WHERE VHIDX = ? " +
                                               " AND REQUEST_TYPE = 'PAYMENT' ";
                        try(PreparedStatement stmt = sParams.conn.prepareStatement(sqlStmntUpdt)) {
                            stmt.setInt(1, vhidx);
                            stmt.execute();

                            if(!sParams.conn.getAutoCommit()) {
                                PosUtils.endTrans(sParams.conn);
                            }
                        }
                    }
                }

            }
        }
        catch (SQLException e){
            PosUtils.logError(e);
        }
    }

    /**
     * Inserts an in-progress row only for payment and refund requests; any other type does
     * nothing. AMOUNT is stored in cents as a double.
     */
    private void saveRequest(Request request, RequestTypes requesttype) throws SQLException {
        if(requesttype == RequestTypes.OrderRequest || requesttype == RequestTypes.RefundRequest) {
            try(PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO OPENPAY_REQUEST(VHIDX, TILL_NAME, REQUEST_TIME, REQUEST_TYPE, AMOUNT, PAYMENT_ID, IN_PROGRESS ) VALUES(?, ?, ?, ?, ?, ?, 1)")) {
                String vhidx = request.Vhidx;
                double amount = requesttype == RequestTypes.OrderRequest ? ((PaymentRequest)request).OrderAmount : ((RefundRequest)request).RefundAmount;

                stmt.setString(1, vhidx);
                stmt.setString(2, sParams.tillnum);
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setString(4, requesttype == RequestTypes.OrderRequest ? "PAYMENT" : "REFUND");
                stmt.setDouble(5, amount);
                // Payments start with an empty PAYMENT_ID, which is filled later; refunds store
                // the order being refunded, where a null id becomes the text null.
                stmt.setString(6, (requesttype == RequestTypes.OrderRequest ? "" : String.valueOf(((RefundRequest)request).OrderId)));
                stmt.execute();

                if(!sParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(sParams.conn);
                }
            }
        }
    }

    /**
     * Writes a provider reply to OPENPAY_REQUEST in two ways. Payment, cancel and refund replies
     * set status, time, trimmed errors and flags on every row with that VHIDX, not only the row of
     * their own type. Status polls bump a counter.
     */
    private void updateResponse(Result result) throws SQLException {
        String reversed = " NULL ";
        // The type check compares references to the enum name strings, which works because callers
        // assign RequestType from the same toString values.
        if(result.RequestType == RequestTypes.OrderRequest.toString() ||
           result.RequestType == RequestTypes.CancelOrderRequest.toString() ||
           result.RequestType == RequestTypes.RefundRequest.toString()){
            // The ~ tokens are replaced with SQL text below, while the status, time, errors and
            // VHIDX stay bound parameters in that order.
            String sqlStmnt = "UPDATE OPENPAY_REQUEST " +
                    "  SET RESPONSE_HTTP_STATUS = ? , " +
                    " RESPONSE_TIME = ?, " +
                    " RESPONSE_ERROR_CODE = ? , " +
                    " RESPONSE_ERROR_MESSAGE = ? , " +
                    " CANCELLED = ~CANCELLED , " +
                    " IN_PROGRESS = ~INPROGRESS , " +
                    " PAYMENT_ID =  ~PAYMENT_ID , "+
                    " REVERSED =  ~REVERSED "+
                    " WHERE VHIDX = ? " ;
            String errorMsg = null;
            String errorDetails = null;
            if(result.ErrorMessage != null && !result.ErrorMessage.isEmpty()) {
                // Error text is cut to 249 characters and details to 1999, so a longer provider
                // message is trimmed before it is stored.
                errorMsg = result.ErrorMessage.substring(0, Math.min(result.ErrorMessage.length(), 249));
            }
            if(result.ErrorDetails != null && !result.ErrorDetails.isEmpty()) {
                errorDetails = result.ErrorDetails.substring(0, Math.min(result.ErrorDetails.length(), 1999));
            }
            String inProgress;
            // A payment reply leaves the row in progress until a status poll or reversal settles
            // it, while refund and cancel replies clear the flag.
            if(result.RequestType == Openpay.RequestTypes.OrderRequest.toString()){
                inProgress = "1";
            } else if(result.RequestType == RequestTypes.RefundRequest.toString() ||
                    result.RequestType == RequestTypes.CancelOrderRequest.toString()) {
                inProgress = "0";
            } else {
                inProgress = " IN_PROGRESS ";
            }

            sqlStmnt = sqlStmnt.replace("~INPROGRESS", inProgress);
            String cancelled;
            // Only a cancel reply sets CANCELLED = 1; payment and refund replies write NULL, which
            // the reversal query reads as not cancelled through COALESCE.
            if (result.RequestType == Openpay.RequestTypes.CancelOrderRequest.toString()) {
                cancelled = "1";
            } else if (result.RequestType == RequestTypes.OrderStatusRequest.toString()) {
                cancelled = " CANCELLED ";
            } else {
                cancelled = " NULL ";
            }

            sqlStmnt = sqlStmnt.replace("~CANCELLED", cancelled);
            String paymentId;
            // the payment id comes from the provider response, so quotes are escaped before it is inlined
            if((result.RequestType == RequestTypes.OrderRequest.toString() ||
                result.RequestType == RequestTypes.CancelOrderRequest.toString())){
                PaymentResult paymentResult = (PaymentResult) result;
                // A null OrderId becomes the quoted text null, which ReverseIncompleteOpenpayTrans
                // excludes.
                paymentId = "'" + String.valueOf(paymentResult.OrderId).replace("'", "''") + "'";
            }else if(result.RequestType == RequestTypes.RefundRequest.toString() ){
                RefundResult refundResult = (RefundResult) result;
                paymentId = "'" + String.valueOf(refundResult.OrderId).replace("'", "''") + "'";
                // REVERSED stays NULL unless this refund was a reversal, so any payment or cancel
                // reply for the same VHIDX writes NULL over an earlier 1.
                if(refundResult.isReversed){
                    reversed = "1";
                }
            }else {
                paymentId = " PAYMENT_ID ";
            }
            sqlStmnt = sqlStmnt.replace("~PAYMENT_ID", paymentId);
            sqlStmnt = sqlStmnt.replace("~REVERSED", reversed);
            try(PreparedStatement stmt = sParams.conn.prepareStatement(sqlStmnt)) {
                stmt.setInt(1, result.HttpStatusCode);
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmt.setString(3, errorMsg);
                stmt.setString(4, errorDetails);
                // Integer.parseInt needs a numeric vhidx; an empty one throws
                // NumberFormatException, which is not a declared SQLException.
                stmt.setInt(5, Integer.parseInt(result.Vhidx));
                stmt.execute();

                if(!sParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(sParams.conn);
                }
            }
        }

        if (result.RequestType == RequestTypes.OrderStatusRequest.toString()) {
            // Received+Expired and Approved+Active both mean the outcome is settled, so the rows
            // stop being in progress; other status pairs only raise the poll count.
            if((((OrderStatusResult)result).OrderStatus == OrderStatus.Received &&
                ((OrderStatusResult)result).PlanStatus == PlanStatus.Expired)||
               (((OrderStatusResult)result).OrderStatus == OrderStatus.Approved &&
                ((OrderStatusResult)result).PlanStatus == PlanStatus.Active)){
                // The IN_PROGRESS = 1 filter means rows that are already settled keep their poll
                // count unchanged on this branch.
                String sqlStmnt = "UPDATE OPENPAY_REQUEST " +
                        "  SET IN_PROGRESS = 0 , " +
                        " ORDER_STATUS_REQUEST_COUNT = COALESCE(ORDER_STATUS_REQUEST_COUNT,0)+ 1" +
                        "  WHERE VHIDX = ? " +
                        " AND IN_PROGRESS = 1 ";
                try(PreparedStatement stmt = sParams.conn.prepareStatement(sqlStmnt)) {
                    stmt.setInt(1, Integer.parseInt(result.Vhidx));
                    stmt.execute();

                    if(!sParams.conn.getAutoCommit()) {
                        PosUtils.endTrans(sParams.conn);
                    }
                }

            } else {
                String sqlStmnt = "UPDATE OPENPAY_REQUEST " +
                        "  SET ORDER_STATUS_REQUEST_COUNT = COALESCE(ORDER_STATUS_REQUEST_COUNT,0)+ 1 " +
                        "  WHERE VHIDX = ? ";
                try(PreparedStatement stmt = sParams.conn.prepareStatement(sqlStmnt)) {
                    stmt.setInt(1, Integer.parseInt(result.Vhidx));
                    stmt.execute();
                    if (!sParams.conn.getAutoCommit()) {
                        PosUtils.endTrans(sParams.conn);
                    }
                }
            }
        }
    }

    /**
     * Maps the request type to a provider command and runs it through JcpApi with the request and
     * credentials JSON, returning the reply text. A failed invocation is rethrown as a plain
     * Exception carrying the provider error message.
     */
    private static String processReqeustViaProvider(RequestTypes requestType, String json, String jsonCredentials) throws Exception{
        String command;

        switch (requestType){
            case OrderRequest:
                command = "SendPaymentRequest";
                break;
            case RefundRequest:
                command = "SendRefundRequest";
                break;
            case CancelOrderRequest:
                command = "SendCancelPaymentRequest";
                break;
            case OrderStatusRequest:
                command = "SendPollingRequest";
                break;

            // Only RequestTypes.None reaches this case, and it is sent as a status poll.
            default:
                command = "SendPollingRequest";
        }

        JcpRequestResult result = JcpApi.InvokeStaticMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.OpenpayProvider", command, new Object[] {json, jsonCredentials});
        if(result.getSuccess()) {
            return result.getRequestResultAsString();
        } else {
            throw new Exception(result.getErrorMessage());
        }
    }

    /**
     * Appends rather than replaces, so the caller's message can gather details from several calls;
     * null or empty details add nothing.
     */
    private void SetProcessMessage(StringBuilder processMsg, Result result) {
        if (result.ErrorDetails != null && !result.ErrorDetails.isEmpty()){
            processMsg.append(result.ErrorDetails);
        }
    }

    /**
     * The password is replaced in the logged credentials JSON by its PosUtils.HashData form, so
     * the log never shows the plain value.
     */
    private String requestLogging(Request request, Credentials cred){
        Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        return prettyJson.toJson(request) + "\n" + prettyJson.toJson(cred).replace(cred.Password, PosUtils.HashData(cred.Password));
    }

    /**
     * Pretty-prints a result for the log, with embedded body strings expanded as JSON; a null
     * result yields the text null.
     */
    private String resultLogging(Result result){
        try {
            if (result != null) {
                //if there are elements with body as key, convert it from string to json for readablity
                Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                // This loop edits the result's own map, so later readers see parsed elements
                // instead of the original strings.
                for (String key : result.RequestResponseLog.keySet()) {
                    // Keys are matched without regard to case: any key containing body, or exactly
                    // delete response, is parsed as JSON.
                    if (key.toLowerCase().contains("body") || (key.toLowerCase().equals("delete response"))){
                        JsonElement jElement = prettyJson.fromJson((String)result.RequestResponseLog.get(key), JsonElement.class);
                        result.RequestResponseLog.replace(key, jElement);
                    }
                }

                return prettyJson.toJson(result);
            }

            return "null";
        } catch (Exception e) {
            // If parsing or printing fails, for example when a body is not valid JSON or the log
            // map is null, the result is written as compact JSON instead.
            return new Gson().toJson(result);
        }
    }
}
