/*
 * Issues Afterpay refunds from the till and records each request in the AFTERPAY_REQUEST table, so
 * that a refund cut short can be reconciled later. It works through a single shared instance that
 * wraps an AfterpayOnlineAPI client. createAfterpayTran writes the request row with IN_PROGRESS =
 * 1 before calling the API, then records the outcome with updateResponse. When the outcome is
 * unknown, the user may retry, and the order's refund list is searched to learn whether the refund
 * went through. At startup, initialise builds the client from the store parameters, then runs
 * reverseIncompleteAfterpayTrans to resolve rows left unanswered and to warn about answered
 * refunds still flagged in progress. The api field and the connection in the store parameters are
 * the shared state; until initialiseGateway succeeds, isConfigured is false and refunds are
 * refused.
 */
package jpos.pay.afterpay;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;

import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.ExceptionInjector;
import jpos.PosDateFormatter;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.PaymentGatewayConfig;

public class AfterpayGateway {

    /**
     * Created on the first getInstance call and shared by the static reconciliation methods, which
     * reach the client through it.
     */
    private static AfterpayGateway gateway;

    /**
     * An HTTP 404 with this error code from getOrder means the order is unknown to Afterpay;
     * getRefund turns it into a null result instead of an error.
     */
    private static final String NOT_FOUND_CODE = "not_found";

    private StoreParams storeParams;
    /**
     * Stays null until initialiseGateway finds a usable config; isConfigured, exists and the
     * refund paths all depend on it being set.
     */
    private AfterpayOnlineAPI api;

    public static AfterpayGateway getInstance() {
        if (gateway == null) {
            gateway = new AfterpayGateway();
        }
        return gateway;
    }

    /**
     * Configures the gateway from the global store parameters, then reconciles refunds left
     * incomplete by an earlier run, using the open frame as the dialog parent. Any exception
     * thrown during reconciliation is logged rather than propagated, so startup carries on.
     */
    public static void initialise() {
        AfterpayGateway.getInstance().initialiseGateway(SP.sParams);
        try {
            AfterpayGateway.reverseIncompleteAfterpayTrans(PosMenuController.getInstance().getOpenFrame());
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public static boolean exists() {
        return AfterpayGateway.getInstance().isConfigured();
    }

    /**
     * api is reset to null first, so a rerun with missing or empty settings leaves the gateway
     * unconfigured instead of keeping the previous client. The method returns false when there is
     * no AFTER_PAY config or a required string is empty, and true once the client is built.
     */
    private boolean initialiseGateway(StoreParams storeParams) {
        this.storeParams = storeParams;
        api = null;

        // Parameterised settings
        PaymentGatewayConfig afterpay = null;
        afterpay = storeParams.getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.AFTER_PAY);
        if (afterpay == null) {
            return false;
        }

        String apiUrl = afterpay.getApiUrl();
        String merchantId = afterpay.getMerchantID();
        String key = afterpay.getPassword();

        // Basic check
        if (StringUtils.isNullOrEmpty(apiUrl) || StringUtils.isNullOrEmpty(merchantId) || StringUtils.isNullOrEmpty(merchantId)) {
            return false;
        }
        // The user agent carries the POS version, the Java version and the merchant id, each
        // passed through cleanString so that only letters, digits, dots, underscores and spaces
        // reach the header.
        String userAgent = MessageFormat.format("AfterpayGateway/1.0.0 (AP21POS/{0}; Java/{1}; Merchant/{2})", cleanString(StoreParams.VERSION), cleanString(System.getProperty("java.version")), cleanString(merchantId));

        api = new AfterpayOnlineAPI(apiUrl, userAgent, merchantId, key);
        return true;
    }

    /**
     * Null becomes an empty string, and every run of other characters is removed; for example
     * "1.2-beta" becomes "1.2beta".
     */
    private static String cleanString(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[^a-zA-Z0-9._ ]+","");
    }

    public boolean isConfigured() {
        return api != null;
    }

    // "*not* found" exceptions are treated as null, and this will throw other
    // exceptions
    private AfterpayOnlineAPIEntity.RefundResponse getRefund(Window dialogParent, String payOrderId, String refRequestId, String refMerchantRef, double amount) throws AfterpayOnlineAPIErrorException {

        while (true) {
            try {
                // throw exception for testing
                ExceptionInjector.Inject(ExceptionInjector.Process.AFTERPAYGATEWAY_GET_REFUND_FAILURE, new AfterpayOnlineAPIErrorException("Injected Failure Exception", new AfterpayOnlineAPIEntity.ErrorResponse("injected_exception", "0000", "Injected Failure Exception", 400)));
                ExceptionInjector.Inject(ExceptionInjector.Process.AFTERPAYGATEWAY_GET_REFUND_UNKNOWN, new AfterpayOnlineAPIErrorException("Injected Unknown Exception"));

                AfterpayOnlineAPIEntity.OrderResponse order = api.getOrder(payOrderId);
                if (order.refunds != null) {
                    for (AfterpayOnlineAPIEntity.RefundResponse refund : order.refunds) {
                        // Matching both fields ties the result to this exact attempt rather than
                        // to any earlier refund on the same order.
                        if (refRequestId.equals(refund.requestId) && refMerchantRef.equals(refund.merchantReference)) {
                            return refund;
                        }
                    }
                }
                return null;
            }
            catch (AfterpayOnlineAPIErrorException e) {
                if (e.getHttpStatusCode() == 404 && e.getErrorCode().equals(NOT_FOUND_CODE)) {
                    return null;
                }
                if (e.isResultUnknown()) {
                    if (DlgMessage.showMessage(dialogParent,MessageFormat.format(SP.getRS("afterpay_retry_get_refund"), "\n", SP.sParams.storeCurrency.formatDetailNoScale(amount), payOrderId, e.getErrorMessage()),
                            SP.getRS("afterpay_dlg_error"),JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
                        continue;
                    }
                }
                throw e;
            }
        }
    }

    /**
     * Sends the refund request. On a result-unknown error the user sees the API message plus a
     * retry prompt, and answering yes resends the same RefundRequest object, with the same request
     * id, in the loop. Definite errors, or a declined retry, propagate to createAfterpayTran,
     * which then decides what to record.
     */
    private AfterpayOnlineAPIEntity.RefundResponse createRefund(Window dialogParent, AfterpayOnlineAPIEntity.RefundRequest refundRequest, String payOrderId) throws AfterpayOnlineAPIErrorException {
        while (true) {
            try {
                // test to inject exception
                ExceptionInjector.Inject(ExceptionInjector.Process.AFTERPAYGATEWAY_CREATE_REFUND_FAILURE,  new AfterpayOnlineAPIErrorException("Injected Failure Exception", new AfterpayOnlineAPIEntity.ErrorResponse("injected_exception", "0000", "Injected Failure Exception", 400)));
                ExceptionInjector.Inject(ExceptionInjector.Process.AFTERPAYGATEWAY_CREATE_REFUND_UNKNOWN_FAILURE, new AfterpayOnlineAPIErrorException("Injected Unknown Failure Exception"));

                AfterpayOnlineAPIEntity.RefundResponse response = api.createRefund(refundRequest, payOrderId);
                // Thrown after a successful call, this simulates a lost response for a refund
                // Afterpay has already accepted, which exercises the lookup path in
                // createAfterpayTran.
                ExceptionInjector.Inject(ExceptionInjector.Process.AFTERPAYGATEWAY_CREATE_REFUND_UNKNOWN_SUCCESS, new AfterpayOnlineAPIErrorException("Injected Unknown Success Exception"));

                return response;
            }
            catch (AfterpayOnlineAPIErrorException e) {
                if (e.isResultUnknown()) {

                    if (DlgMessage.showMessage(dialogParent, e.getErrorMessage() + "\n\n" + SP.getRS("afterpay_process_retry"),
                            SP.getRS("afterpay_dlg_error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
                        continue;
                    }
                }
                throw e;
            }

        }
    }


    /**
     * Only refund transactions are supported; a non-refund or an unconfigured gateway returns
     * false with a message. Returns true when the refund succeeds or is found already processed
     * after an unknown result, and false otherwise. Text for the user is appended to
     * processMessage.
     */
    public boolean createAfterpayTran(Window dialogParent, AfterpayTran afterpayTran, long vhidx, StringBuilder processMessage) {

        if (!afterpayTran.getRefund()) {
            processMessage.append(SP.getRS("afterpay_cannot_reverse"));
            return false;
        }

        if (!isConfigured()) {
            processMessage.append(SP.getRS("afterpay_not_configured"));
            return false;
        }

        try {
            // The RefundRequest supplies the request id, which is copied into afterpayTran so that
            // the later lookup and every updateResponse can key on it.
            AfterpayOnlineAPIEntity.RefundRequest refund = new AfterpayOnlineAPIEntity.RefundRequest(afterpayTran.getReference(), afterpayTran.getAmount());
            afterpayTran.setRequestId(refund.requestId);
            afterpayTran.setRequestAt(Instant.now());

            // The request row is inserted and committed before any network call, so a crash during
            // the call leaves a row with IN_PROGRESS = 1 and no response for
            // checkAndNotifyOfUnknownStateRefunds to pick up at the next startup. If the insert
            // fails, no refund is sent.
            if (!logRequest(vhidx, refund.requestId, refund.merchantReference, afterpayTran.getAmount(), afterpayTran.getOrigStan(), "Refund", afterpayTran.getRequestAt())) {
                return false;
            }

            AfterpayOnlineAPIEntity.RefundResponse r = createRefund(dialogParent, refund, afterpayTran.getOrigStan());
            afterpayTran.setStan(r.refundId);
            afterpayTran.setResponseAt(r.getRefundedAt());
            // Recording 201 falls in the 2xx branch of updateResponse, which stores the refund id
            // and time and leaves IN_PROGRESS set.
            updateResponse(refund.requestId, 201, r.refundId, r.getRefundedAt(), null, null, false);
            return true;
        }
        catch (AfterpayOnlineAPIErrorException e) {

            // The outcome is still unknown after any declined retries, so the order is queried to
            // see whether this request's refund landed.
            if (e.isResultUnknown()) {
                try {
                    AfterpayOnlineAPIEntity.RefundResponse refund = getRefund(dialogParent, afterpayTran.getOrigStan(), afterpayTran.getRequestId(), afterpayTran.getReference(), afterpayTran.getAmount());
                    if (refund != null) {
                        // store refund in afterpay table
                        updateResponse(afterpayTran.getRequestId(), 201, refund.refundId, refund.getRefundedAt(), null, null, false);
                        processMessage.append(SP.getRS("afterpay_refund_already_processed"));
                        return true;
                    }
                    // The refund is not on the order, so the original error is stored; when its
                    // status is outside 200–299, updateResponse also clears IN_PROGRESS.
                    updateResponse(afterpayTran.getRequestId(), e.getHttpStatusCode(), null, null, e.getErrorCode(), e.getErrorMessage(), false);
                    processMessage.append(SP.getRS("afterpay_refund_not_processed"));
                    return false;
                }
                catch (AfterpayOnlineAPIErrorException ex) {
                    // cannot get status
                    updateResponse(afterpayTran.getRequestId(), e.getHttpStatusCode(), null, null, e.getErrorCode(), e.getErrorMessage(), true);
                    markManualResolutionRequired(afterpayTran.getRequestId());
                    PosDateFormatter requestTime = new PosDateFormatter(Timestamp.from(afterpayTran.getRequestAt()));
                    processMessage.append(MessageFormat.format(SP.getRS("afterpay_refund_no_result"), "\n", requestTime.toString(), SP.sParams.storeCurrency.formatDetailNoScale(afterpayTran.getAmount()), afterpayTran.getOrigStan()));
                    return false;
                }
            }
            // A definite failure: the API message is shown to the user and stored with its status
            // and error code.
            processMessage.append(e.getErrorMessage());
            updateResponse(afterpayTran.getRequestId(), e.getHttpStatusCode(), null, null, e.getErrorCode(), e.getErrorMessage(), false);
            return false;
        }
    }

    /**
     * Inserts one row per request with IN_PROGRESS = 1 and this till's name, which the startup
     * queries filter on. It commits explicitly when the connection is not in auto-commit, so the
     * row is saved before the API call. Returns false after logging any SQL error.
     */
    private boolean logRequest(long vhidx, String requestId, String merchantRef, double amount, String origStan, String requestType, Instant requestedAt) {
        try {
            try (PreparedStatement ps = storeParams.conn.prepareStatement("INSERT INTO AFTERPAY_REQUEST("
                    + "MERCHANT_REF, REQUEST_ID, REQUEST_TIME, AMOUNT, ORIGINAL_ORDER_ID, REQUEST_TYPE, VHIDX, TILL_NAME, IN_PROGRESS"
                    + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, 1) ")) {
                ps.setString(1, merchantRef);
                ps.setString(2, requestId);
                ps.setTimestamp(3, Timestamp.from(requestedAt));
                ps.setDouble(4, amount);
                ps.setString(5, origStan);
                ps.setString(6, requestType);
                ps.setLong(7, vhidx);
                ps.setString(8, storeParams.tillnum);
                ps.execute();

                if (!storeParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(storeParams.conn);
                }
                return true;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Builds one statement for both outcomes. With a 2xx status it stores the refund id and
     * refunded time, nulls the error fields and leaves IN_PROGRESS untouched. Otherwise it nulls
     * the response id and time, stores the error and clears IN_PROGRESS; for example 201 keeps the
     * row in progress while 404 ends it. refundedAt must be non-null for 2xx, because
     * Timestamp.from is applied to it.
     */
    private boolean updateResponse(String requestId, int httpStatusCode, String refundId, Instant refundedAt, String errCode, String errMsg, boolean resultUnknown) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE AFTERPAY_REQUEST SET RESPONSE_HTTP_STATUS = ?, RESPONSE_ID = ?, RESPONSE_TIME = ?, RESPONSE_ERROR_CODE = ?, RESPONSE_ERROR_MESSAGE = ?, UNKNOWN_STATE = ?");
        // This test is the exact complement of the 2xx branch below, and the added clause has no
        // placeholder, so both branches bind the same seven parameters in the same order.
        if (httpStatusCode < 200 || 300 <= httpStatusCode) {
            sql.append(", IN_PROGRESS = NULL");
        }
        sql.append(" WHERE REQUEST_ID = ?");
        try {
            try (PreparedStatement ps = storeParams.conn.prepareStatement(sql.toString())) {
                if (200 <= httpStatusCode && httpStatusCode < 300) {
                    ps.setInt(1, httpStatusCode);
                    ps.setString(2, refundId);
                    ps.setTimestamp(3, Timestamp.from(refundedAt));
                    ps.setString(4, null);
                    ps.setString(5, null);
                    ps.setInt(6, resultUnknown ? 1 : 0);
                    ps.setString(7, requestId);
                }
                else {
                    ps.setInt(1, httpStatusCode);
                    ps.setString(2, null);
                    ps.setTimestamp(3, null);
                    ps.setString(4, errCode);
                    ps.setString(5, errMsg);
                    ps.setInt(6, resultUnknown ? 1 : 0);
                    ps.setString(7, requestId);
                }
                ps.execute();

                if (!storeParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(storeParams.conn);
                }

                return true;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    // marks answered refunds still flagged in progress as requiring manual resolution
    private static boolean notifyOfIncompleteRefunds(Window parent) {

        try {
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement(
                    "SELECT REFUND.REQUEST_ID, REFUND.REQUEST_TIME, REFUND.RESPONSE_ID, REFUND.ORIGINAL_ORDER_ID, REFUND.AMOUNT " +
                            "FROM AFTERPAY_REQUEST REFUND " +
                            "LEFT OUTER JOIN AFTERPAY_REQUEST PAY " +
                            "ON REFUND.ORIGINAL_ORDER_ID = PAY.RESPONSE_ID " +
                            "WHERE REFUND.IN_PROGRESS = 1 AND REFUND.TILL_NAME = ? " +
                            "AND REFUND.RESPONSE_ID IS NOT NULL " +
                            "AND REFUND.REQUEST_TYPE = 'Refund' " +
                            "AND (PAY.REQUEST_ID IS NULL OR PAY.IN_PROGRESS IS NULL)"
            )) {
                ps.setString(1, SP.sParams.tillnum);
                try (ResultSet results = ps.executeQuery()) {
                    while (results.next()) {
                        String requestId = results.getString(1);
                        Timestamp requestedAt = results.getTimestamp(2);
                        String refundId = results.getString(3);
                        String origStan = results.getString(4);
                        double amount = results.getDouble(5);

                        markManualResolutionRequired(requestId);
                        // Clearing by RESPONSE_ID stops the next startup from selecting this
                        // refund again.
                        removeInProgressFlag(refundId, false);

                        PosDateFormatter requestTime = new PosDateFormatter(requestedAt);
                        DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("afterpay_incomplete_refund"), "\n", refundId, requestTime.toString(), SP.sParams.storeCurrency.formatDetailNoScale(amount), origStan), SP.getRS("warning_trans_failure"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);

                    }

                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return true;
    }

    /**
     * Handles this till's refund rows that were logged but have neither a response id nor a
     * status, meaning the request may have been sent but no answer was recorded. After a warning,
     * Afterpay is asked for the refund. If found, 201 is recorded and manual resolution is
     * flagged; if not found, a 404 is recorded, which clears IN_PROGRESS; if the lookup fails, the
     * row is marked unknown and flagged. Returns false at the first row met while unconfigured,
     * and true otherwise, including after a logged SQL error.
     */
    private static boolean checkAndNotifyOfUnknownStateRefunds(Window parent) {
        AfterpayGateway gw = AfterpayGateway.getInstance();
        try {
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement(
                    "SELECT REFUND.REQUEST_ID, REFUND.REQUEST_TIME, REFUND.AMOUNT, REFUND.ORIGINAL_ORDER_ID, REFUND.MERCHANT_REF " +
                            "FROM AFTERPAY_REQUEST REFUND " +
                            "WHERE REFUND.IN_PROGRESS = 1 AND REFUND.TILL_NAME = ? " +
                            "AND REFUND.RESPONSE_ID IS NULL " +
                            "AND REFUND.REQUEST_TYPE = 'Refund' " +
                            "AND REFUND.RESPONSE_HTTP_STATUS IS NULL "
            )) {
                // Prepared once and rebound for each result row.
                try (PreparedStatement endInProgress = SP.sParams.conn.prepareStatement(
                        "UPDATE AFTERPAY_REQUEST SET IN_PROGRESS = NULL WHERE REQUEST_ID = ?")) {
                    ps.setString(1, SP.sParams.tillnum);
                    try (ResultSet results = ps.executeQuery()) {
                        while (results.next()) {
                            String requestId = results.getString(1);
                            Timestamp attempted = results.getTimestamp(2);
                            double amount = results.getDouble(3);
                            String nominalPaymentId = results.getString(4);
                            String merchantRef = results.getString(5);

                            PosDateFormatter attemptTime = new PosDateFormatter(attempted);
                            DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("afterpay_unknown_state"), "\n", attemptTime.toString(), SP.sParams.storeCurrency.formatDetailNoScale(amount), nominalPaymentId), SP.getRS("warning_trans_failure"), JOptionPane.WARNING_MESSAGE);

                            // Without a client the rows can't be checked, so the loop stops here
                            // and leaves this row and the rest in progress for a later startup.
                            if (gw.isConfigured()) {
                                try {
                                    // mark it as manual resolution required if not hit 404

                                    AfterpayOnlineAPIEntity.RefundResponse refund = gw.getRefund(parent, nominalPaymentId, requestId, merchantRef, amount);
                                    if (refund != null) {
                                        gw.updateResponse(requestId, 201, refund.refundId, refund.getRefundedAt(), null, null, false);
                                        markManualResolutionRequired(requestId);
                                        DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("afterpay_incomplete_refund"), "\n", refund.refundId, attemptTime.toString(), SP.sParams.storeCurrency.formatDetailNoScale(amount), nominalPaymentId), SP.getRS("warning_trans_failure"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                                    }
                                    else {
                                        gw.updateResponse(requestId, 404, null, null, null, "Not found on order", false);
                                        DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("afterpay_incomplete_refund_unsuccessful"), "\n", SP.sParams.storeCurrency.formatDetailNoScale(amount), nominalPaymentId), SP.getRS("warning_trans_failure"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);

                                        // no error registering unsuccessful refund
                                    }
                                }
                                catch (AfterpayOnlineAPIErrorException ex) {
                                    gw.updateResponse(requestId, ex.getHttpStatusCode(), null, null, ex.getErrorCode(), ex.getErrorMessage(), true);
                                    markManualResolutionRequired(requestId);
                                    DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("afterpay_refund_no_result"), "\n", attemptTime.toString(), SP.sParams.storeCurrency.formatDetailNoScale(amount), nominalPaymentId), SP.getRS("warning_trans_failure"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                                }

                                // update request entries
                                endInProgress.setString(1, requestId);
                                endInProgress.execute();
                                if (!SP.sParams.conn.getAutoCommit()) {
                                    PosUtils.endTrans(SP.sParams.conn);
                                }
                            }
                            else {
                                DlgMessage.showMessage(parent, SP.getRS("afterpay_not_configured_unknown_state"), SP.getRS("Error"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return true;
    }

    /**
     * Clears the flag on every row recorded against the given sale index. Unlike the other updates
     * here, it does not call endTrans, so the change takes effect through auto-commit or the
     * caller's transaction.
     */
    public static boolean removeInProgressFlag(long vhidx) {
        try {
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement(
                    "UPDATE AFTERPAY_REQUEST SET IN_PROGRESS = NULL WHERE VHIDX = ?")) {
                ps.setLong(1, vhidx);
                ps.execute();
                return true;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Public form that clears only the rows whose RESPONSE_ID equals the given id.
     */
    public static boolean removeInProgressFlag(String refundId) {
        return removeInProgressFlag(refundId, false);
    }

    /**
     * With clearOrderRequest, rows whose ORIGINAL_ORDER_ID equals the same id are cleared too,
     * meaning refunds made against that order; both placeholders are bound to the one value.
     */
    private static boolean removeInProgressFlag(String refundId, boolean clearOrderRequest) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE AFTERPAY_REQUEST SET IN_PROGRESS = NULL WHERE RESPONSE_ID = ?");
        if (clearOrderRequest) {
            sql.append(" OR ORIGINAL_ORDER_ID = ?");
        }
        try {
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement(sql.toString())) {
                ps.setString(1, refundId);
                if (clearOrderRequest) {
                    ps.setString(2, refundId);
                }
                ps.execute();
                if (!SP.sParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(SP.sParams.conn);
                }
                return true;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * The value is matched against REQUEST_ID, and callers pass request ids. Sets
     * MANUAL_RESOLUTION_REQUIRED = 1 and commits when the connection is not in auto-commit.
     */
    private static boolean markManualResolutionRequired(String refundId) {
        try {
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement(
                    "UPDATE AFTERPAY_REQUEST SET MANUAL_RESOLUTION_REQUIRED = 1 WHERE REQUEST_ID = ?")) {
                ps.setString(1, refundId);
                ps.execute();
                if (!SP.sParams.conn.getAutoCommit()) {
                    PosUtils.endTrans(SP.sParams.conn);
                }
                return true;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Unanswered rows are resolved first. If the gateway is not configured, that step returns
     * false and the check for answered refunds still in progress is skipped as well.
     */
    public static void reverseIncompleteAfterpayTrans(Window parent) {
        if (!checkAndNotifyOfUnknownStateRefunds(parent)) {
            return;
        }
        if (!notifyOfIncompleteRefunds(parent)) {
            return;
        }
    }

}
