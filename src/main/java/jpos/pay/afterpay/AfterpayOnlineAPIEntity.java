/*
 * Defines the JSON shapes that Gson writes and reads for the Afterpay API: money amounts, refund
 * requests and responses, orders and error bodies. Public field names are the wire names.
 * API_CURRENCY is the upper-cased store currency code, read once when the class loads.
 */
package jpos.pay.afterpay;

import java.time.Instant;
import java.util.UUID;

import jpos.SP;

public class AfterpayOnlineAPIEntity
{
	public static String API_CURRENCY = SP.sParams.storeCurrency.getCode().toUpperCase();

	public static class Amount
	{
		public String amount;
		public String currency;

		public Amount(double amount)
		{
			// The amount is sent as text, so 12.5 goes out as "12.5" in the store currency.
			this.amount = Double.toString(amount);
			this.currency = API_CURRENCY;
		}

		public double getAmount()
		{
			try
			{
				// Text that does not parse as a number gives 0.0 rather than an exception.
				return Double.parseDouble(this.amount);
			} catch (NumberFormatException e)
			{
			}

			return 0.0;
		}
	}

	public static class RefundRequest
	{
		public String requestId;
		public String merchantReference;
		public Amount amount;

		public RefundRequest(String merchantReference, double amount)
		{
			this.amount = new Amount(amount);
			this.merchantReference = merchantReference;

			// Each construction draws a new random UUID, so a resent refund needs the same
			// instance to reuse its requestId.
			requestId = UUID.randomUUID().toString();
		}
	}

	/**
	 * Extends the request so Gson fills the echoed requestId, merchantReference and amount along
	 * with the refund's id and time.
	 */
	public static class RefundResponse extends RefundRequest
	{
		public String refundId;
		public String refundedAt;

		public RefundResponse(String merchantReference, double amount)
		{
			super(merchantReference, amount);
		}

		public Instant getRefundedAt()
		{
			// Expects ISO-8601 instant text such as "2020-01-01T00:00:00Z"; other text makes
			// Instant.parse throw.
			return Instant.parse(refundedAt);
		}
	}

	public static class OrderResponse
	{
		public String id;
		public String status;
		public String created;
		public String merchantReference;
		public Amount originalAmount;
		public RefundResponse[] refunds;
	}

	public static class ErrorResponse
	{
		public String errorCode;
		public String errorId;
		public String message;
		public int httpStatusCode;

		public ErrorResponse(String errorCode, String errorId, String message, int httpStatusCode)
		{
			this.errorCode = errorCode;
			this.errorId = errorId;
			this.message = message;
			this.httpStatusCode = httpStatusCode;
		}
	}
}
