/*
 * Carries a failure from the service calls, holding either a parsed ErrorResponse from an HTTP
 * error or the underlying exception. Its getters supply defaults when no ErrorResponse is present.
 */
package jpos.kleber;

import jpos.SP;
import jpos.StringUtils;
import jpos.kleber.KleberModels.ErrorResponse;

public class KleberApiException extends Exception {
    /**
     * Null when built from a cause or a plain message.
     */
    private ErrorResponse apiError;

    public KleberApiException(String message, ErrorResponse apiError) {
        super(message);
        this.apiError = apiError;
    }

    public KleberApiException(String message, Exception e) {
        super(message, e);
    }

    public KleberApiException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return apiError != null ? apiError.errorCode : "";
    }

    public String getErrorId() {
        return apiError != null ? apiError.errorId : "";
    }

    public int getHttpStatusCode() {
        // -1 marks that no HTTP error response was recorded.
        return apiError != null ? apiError.httpStatusCode : -1;
    }

    public String getErrorMessage() {
        if (apiError != null) {
            if (!StringUtils.isNullOrEmpty(apiError.message)) {
                return apiError.message;
            } else {
                // With a blank API message, falls back to a resource string formatted with the
                // error code and status.
                return SP.getRS("afterpay_missing_error", "\n", apiError.errorCode, apiError.httpStatusCode);
            }
        }

        // Without an ErrorResponse, the cause's message is preferred over this exception's own.
        return getCause() != null ? getCause().getMessage() : getMessage();
    }
}
