/*
 * Sends a PayPal refund for an earlier captured payment and turns any failure into a readable
 * message. One PayPalHttpClient is built in the constructor from the gateway settings and reused
 * by every RefundPayment call. RefundPayment reads the amount, currency and original capture id
 * from the RetTranP, logs the request, executes it, logs the reply, and on success stores the
 * refund id as the transaction reference. On failure it logs the exception and appends one message
 * to the caller's processMsg buffer, using PayPal's JSON error body when it can be parsed.
 */
package jpos.pay.paypal;

import bass.eftpos.StringUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.paypal.core.PayPalEnvironment;
import com.paypal.core.PayPalHttpClient;
import com.paypal.http.HttpResponse;
import com.paypal.http.exceptions.HttpException;
import com.paypal.payments.CapturesRefundRequest;
import com.paypal.payments.Money;
import com.paypal.payments.Refund;
import com.paypal.payments.RefundRequest;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;

import jpos.SP;
import jpos.logging.RollingLog;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.RetTranP;

public class Paypal {

    /**
     * Issue codes compared with the issue of the first detail entry in a PayPal error body; each
     * maps to a fixed message in RefundPayment.
     */
    public final static String ERR_FULLY_REFUNDED = "CAPTURE_FULLY_REFUNDED";
    public final static String ERR_REFUND_AMT_EXCEEDED = "REFUND_AMOUNT_EXCEEDED";
    public final static String ERR_INVALID_PAYMENT_ID = "INVALID_RESOURCE_ID";
    public final static String ERR_CURRENCY_MISMATCH = "REFUND_CAPTURE_CURRENCY_MISMATCH";

    private PayPalEnvironment environment;
    private PayPalHttpClient client;

    public Paypal(PaymentGatewayConfig gatewayConfig)
    {
        // The comparison is case-sensitive after trimming, so only exactly "Test" selects the
        // sandbox; "test" or any other value selects the live environment.
        environment = gatewayConfig.getConnectTo().trim().equals("Test")
                ? new PayPalEnvironment.Sandbox(gatewayConfig.getMerchantID(), gatewayConfig.getPassword())
                : new PayPalEnvironment.Live(gatewayConfig.getMerchantID(), gatewayConfig.getPassword());
        // Created once per instance and shared by every refund sent through this object.
        client = new PayPalHttpClient(environment);
    }

    /**
     * Returns true only when the call succeeds and the refund id has been stored on the ETran.
     * Every exception is caught, so callers see false plus text appended to processMsg, which is
     * added to and never cleared.
     */
    public boolean RefundPayment(RetTranP retTranP, StringBuilder processMsg)
    {
        try {
            Refund refund = null;

            Money amount = new Money();
            amount.currencyCode(retTranP.getETran().getCurrency().getCurrencyCode());
            // Math.abs drops the sign, so a return amount held as negative is sent to PayPal as
            // the positive amount to refund.
            amount.value(String.valueOf(Math.abs(retTranP.getAmount())));

            RefundRequest refundRequest = new RefundRequest();
            refundRequest.amount(amount);

            // The original transaction's stan is used as the id of the capture being refunded.
            CapturesRefundRequest request = new CapturesRefundRequest(retTranP.getETran().getOrigStan())
                    .requestBody(refundRequest);

            // The request is logged before it is sent, so it stays in the log even when execute
            // throws.
            RollingLog.log(RollingLog.LogType.PAYPAL, Level.INFO, GetRequestLog(retTranP.getETran().getOrigStan(), refundRequest));

            HttpResponse<Refund> response = client.execute(request);
            refund = response.result();

            RollingLog.log(RollingLog.LogType.PAYPAL, Level.INFO, GetResponseLog(refund));

            // The PayPal refund id replaces the ETran reference only after a response has been
            // received.
            retTranP.getETran().setReference(refund.id());

            return true;
        }

        catch (Exception e)
        {
            // The exception itself is serialised to the log before it is turned into a message.
            RollingLog.log(RollingLog.LogType.PAYPAL, Level.INFO, GetResponseLog(e));
            if (e instanceof HttpException) {
                HttpException http = (HttpException)e;
                String error = "";
                // A 401 gets the localised authentication message, and the body is not parsed.
                if (http.statusCode() == 401) {
                    error = SP.getRS("paypal_auth_failed");
                } else {
                    // The naming policy maps JSON keys to the PascalCase fields, e.g. "debug_id"
                    // onto DebugId and "details" onto Details.
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    PaypalHttpException ex = null;
                    try {
                        // The exception message is read as PayPal's JSON error body. If it is not
                        // valid JSON, ex stays null and the generic message is used.
                        ex = gson.fromJson(http.getMessage(), PaypalHttpException.class);
                    } catch (JsonParseException parseEx) {
                        // body is not JSON; the generic message below is used
                    }
                    // Only the first detail is used. With issue "REFUND_AMOUNT_EXCEEDED" the fixed
                    // text "Cannot refund more than original payment" is used. An unknown issue
                    // "X" with description "Y" gives "X: Y". If either field is empty, error stays
                    // empty and nothing is appended.
                    if (ex != null && ex.Details != null && ex.Details.size() > 0) {
                        String issue = ex.Details.get(0).Issue;
                        String desc = ex.Details.get(0).Description;
                        if (!StringUtils.isNullOrEmpty(issue) && !StringUtils.isNullOrEmpty(desc)) {
                            if (issue.equals(ERR_FULLY_REFUNDED)) {
                                error = "This payment has already been fully refunded";
                            } else if (issue.equals(ERR_REFUND_AMT_EXCEEDED)) {
                                error = "Cannot refund more than original payment";
                            } else if (issue.equals(ERR_INVALID_PAYMENT_ID)) {
                                error = "The original payment reference provided is invalid";
                            } else if (issue.equals(ERR_CURRENCY_MISMATCH)) {
                                error = "Refund must be in the same currency as the original payment";
                            } else {
                                error = issue +": "+ desc;
                            }
                        }
                    } else if (ex != null && !StringUtils.isNullOrEmpty(ex.Name) && !StringUtils.isNullOrEmpty(ex.Message)) {
                        // This is reached only when there is no detail list, e.g. name
                        // "INVALID_REQUEST" with message "Bad" gives "INVALID_REQUEST: Bad".
                        error = ex.Name +": "+ ex.Message;
                    } else {
                        error = "Something went wrong while processing PayPal refund";
                    }
                }
                SetProcessMessage(processMsg, error);
            } else if (e instanceof UnknownHostException) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error communicating with PayPal.");
                sb.append("\r\n");
                sb.append("Please check your internet connection and try again.");
                SetProcessMessage(processMsg, sb.toString());
            } else if (e instanceof SocketTimeoutException) {
                SetProcessMessage(processMsg, "The refund request has timed out. Please try again.");
            } else {
                // A null or empty message from any other exception appends nothing to processMsg.
                SetProcessMessage(processMsg, e.getMessage());
            }
            return false;
        }
    }

    /**
     * Appends the text plus CRLF, skipping null or empty text, so repeated failures build up one
     * line each.
     */
    private void SetProcessMessage(StringBuilder processMsg, String error) {
        if (!StringUtils.isNullOrEmpty(error)) {
            processMsg.append(error);
            processMsg.append("\r\n");
        }
    }

    private String GetRequestLog(String origStan, RefundRequest refundRequest)
    {
        StringBuilder requestLog = new StringBuilder();
        requestLog.append("PayPal Refund Request");
        requestLog.append("\r\n");
        requestLog.append("Original Payment Stan: " + origStan);
        requestLog.append("\r\n");

        // HTML escaping is disabled so characters such as '<' or '=' appear as-is in the log
        // instead of as unicode escapes.
        Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        requestLog.append("PayPal Refund Request: " + prettyJson.toJson(refundRequest));
        return requestLog.toString();
    }

    /**
     * Takes Object so the same formatter logs both a Refund result and a caught exception.
     */
    private String GetResponseLog(Object e)
    {
        Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        return "PayPal Refund Response: " + prettyJson.toJson(e);
    }
}
