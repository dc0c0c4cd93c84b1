/*
 * Carries a failed Afterpay call either as a parsed API error or as a wrapped cause. The getters
 * fall back to "" and -1 when no API error is attached. isResultUnknown uses the status code to
 * flag failures where the call may still have taken effect.
 */
package jpos.pay.afterpay;

import java.util.Arrays;
import java.util.List;

import jpos.SP;
import jpos.StringUtils;

public class AfterpayOnlineAPIErrorException extends Exception
{
	private static final long serialVersionUID = 1L;
	/**
	 * A 409 reply, or -1 for a failure with no API error such as an I/O exception, marks the
	 * result as unknown.
	 */
	public static final List<Integer> UNKNOWN_RESULT_HTTP_STATUS_CODES = Arrays.asList(409, -1);

	private AfterpayOnlineAPIEntity.ErrorResponse apiError;

	public AfterpayOnlineAPIErrorException(String message, AfterpayOnlineAPIEntity.ErrorResponse apiError)
	{
		super(message);
		this.apiError = apiError;
	}

	public AfterpayOnlineAPIErrorException(String message, Exception ex)
	{
		super(message, ex);
	}

	public AfterpayOnlineAPIErrorException(String message)
	{
		super(message);
	}

	public String getErrorCode()
	{
		return apiError != null ? apiError.errorCode : "";
	}

	public String getErrorId()
	{
		return apiError != null ? apiError.errorId : "";
	}

	public int getHttpStatusCode()
	{
		return apiError != null ? apiError.httpStatusCode : -1;
	}

	public boolean isResultUnknown()
	{
		return UNKNOWN_RESULT_HTTP_STATUS_CODES.contains(getHttpStatusCode());
	}

	public String getErrorMessage()
	{
		if(apiError != null)
		{
			// A blank API message is replaced by the localized afterpay_missing_error text, which
			// is filled with the error code and HTTP status.
			if(!StringUtils.isNullOrEmpty(apiError.message))
				return apiError.message;
			else
				return SP.getRS("afterpay_missing_error", "\n", apiError.errorCode, apiError.httpStatusCode);
		}

		// Without an API error, the wrapped cause's message is preferred over the generic message
		// given at construction.
		return getCause() != null ? getCause().getMessage() : getMessage();
	}
}
