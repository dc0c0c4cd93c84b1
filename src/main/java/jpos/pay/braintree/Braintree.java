/*
 * Issues Braintree refunds for a returned transaction through the Braintree Java SDK, using
 * credentials from PaymentGatewayConfig. RefundRequest checks that an original payment id is
 * present, sends the refund, and logs the request and response as pretty JSON to the Braintree
 * rolling log. It records the new transaction id on success. Failures become localized text
 * appended to the caller's StringBuilder, and the method returns false.
 */
package jpos.pay.braintree;

import bass.eftpos.StringUtils;

import com.braintreegateway.BraintreeGateway;
import com.braintreegateway.Configuration;
import com.braintreegateway.Environment;
import com.braintreegateway.Result;
import com.braintreegateway.Transaction;
import com.braintreegateway.TransactionRefundRequest;
import com.braintreegateway.exceptions.NotFoundException;
import com.braintreegateway.exceptions.TimeoutException;
import com.braintreegateway.exceptions.UnexpectedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.SP;
import jpos.logging.RollingLog;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.RetTranP;

public class Braintree
{

	private String merchantId;
	private String merchantAccountId;
	private String publicKey;
	private String privateKey;
	private Environment environment;
	private BraintreeGateway gateway;

	public Braintree(PaymentGatewayConfig gatewayConfig)
	{
		this.merchantId = gatewayConfig.getMerchantID();
		this.merchantAccountId = gatewayConfig.getMerchantAccountID();
		this.publicKey = gatewayConfig.getPublicKey();
		this.privateKey = gatewayConfig.getPrivateKey();
		// Only the exact value "Test" selects the sandbox; any other value connects to production.
		this.environment = gatewayConfig.getConnectTo().equals("Test") ? Environment.SANDBOX : Environment.PRODUCTION;
		this.gateway = new BraintreeGateway(this.environment, this.merchantId, this.publicKey, this.privateKey);
		Configuration config = gateway.getConfiguration();
		Logger log = config.getLogger();
		// Silences the SDK's own logger, leaving the rolling log as the record of each call.
		log.setLevel(Level.OFF);
		config.setLogger(log);
	}

	public boolean RefundRequest(RetTranP retTranP, StringBuilder processMsg)
	{
		try
		{
			BraintreeTran braintreeTran = (BraintreeTran)retTranP.getETran();

			TransactionRefundRequest refundRequest = new TransactionRefundRequest();
			// Refunds are always sent positive, rounded to two places half-even, so an amount of
			// -10.5 is sent as 10.50.
			refundRequest.amount((new BigDecimal(Math.abs(retTranP.getAmount())).setScale(2, BigDecimal.ROUND_HALF_EVEN)));
			refundRequest.merchantAccountId(this.merchantAccountId);

			// Returns before any network call when the original Braintree transaction id is
			// missing.
			if(StringUtils.isNullOrEmpty(braintreeTran.getOrigStan()))
			{
				SetProcessMessage(processMsg, "Cannot find original Braintree payment ID");
				return false;
			}

			RollingLog.log(RollingLog.LogType.BRAINTREE, Level.INFO, GetRequestLog(braintreeTran.getOrigStan(), refundRequest));

			Result<Transaction> result = gateway.transaction().refund(braintreeTran.getOrigStan(), refundRequest);
			RollingLog.log(RollingLog.LogType.BRAINTREE, Level.INFO, "Braintree Refund Result" + System.lineSeparator() + GetResponseLog(result));

			if(result.isSuccess())
			{
				// On success the refund's own transaction id overwrites the tran's reference,
				// while the original id stays in origStan.
				braintreeTran.setReference(result.getTarget().getId().toString());
				return true;
			}
			else if(!StringUtils.isNullOrEmpty(result.getMessage()))
			{
				SetProcessMessage(processMsg, result.getMessage());
			}
		}
		catch(Exception ex)
		{
			RollingLog.log(RollingLog.LogType.BRAINTREE, Level.INFO, GetResponseLog(ex));

			// Each SDK exception type maps to its own message; other exceptions pass their own
			// message through.
			if(ex instanceof NotFoundException)
			{
				SetProcessMessage(processMsg, "The original payment reference provided is invalid");
			}
			else if(ex instanceof UnexpectedException)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Error communicating with Braintree.");
				sb.append("\r\n");
				sb.append("Please check your internet connection and try again.");
				SetProcessMessage(processMsg, sb.toString());
			}
			else if(ex instanceof TimeoutException)
			{
				SetProcessMessage(processMsg, "The refund request has timed out. Please try again.");
			}
			else
			{
				SetProcessMessage(processMsg, ex.getMessage());
			}
		}

		return false;
	}

	private void SetProcessMessage(StringBuilder processMsg, String error)
	{
		if(!StringUtils.isNullOrEmpty(error))
		{
			try
			{
				// Messages are localized by turning spaces into underscores and looking up the
				// result as a resource key, so "Cannot find original Braintree payment ID" becomes
				// "Cannot_find_original_Braintree_payment_ID".
				String err = error.replace(" ", "_");
				// Text is appended only when the lookup yields a non-empty string, so an unmapped
				// message adds nothing.
				if(!StringUtils.isNullOrEmpty(SP.getRS(err)))
				{
					processMsg.append(SP.getRS(err));
					processMsg.append("\r\n");
				}
			}
			catch(Exception ex)
			{
				// If the resource lookup throws, the raw message is appended instead.
				processMsg.append(error);
				processMsg.append("\r\n");
			}
		}
	}

	private String GetRequestLog(String origStan, TransactionRefundRequest refundRequest)
	{
		StringBuilder requestLog = new StringBuilder();
		requestLog.append("Braintree Refund Request");
		requestLog.append("\r\n");
		requestLog.append("Original Payment Stan: " + origStan);
		requestLog.append("\r\n");

		Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		requestLog.append("Braintree Refund Request: " + prettyJson.toJson(refundRequest));
		return requestLog.toString();
	}

	private String GetResponseLog(Object e)
	{
		Gson prettyJson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		return "Braintree Refund Response: " + prettyJson.toJson(e);
	}

}
