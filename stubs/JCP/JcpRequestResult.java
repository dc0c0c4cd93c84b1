// Stand-in for JCP.JcpRequestResult (not available here): the result of a request made over the maker's JCP bridge
// to .NET objects. It holds whether the request succeeded, the messages of a failure and the value returned.
package JCP;

public class JcpRequestResult {

    private boolean success;
    private String customMessage;
    private String errorMessage;
    private String stackTrace;
    private Object requestResult;

    public JcpRequestResult(boolean success, Object requestResult, String customMessage, String errorMessage, String stackTrace) {
        this.success = success;
        this.requestResult = requestResult;
        this.customMessage = customMessage;
        this.errorMessage = errorMessage;
        this.stackTrace = stackTrace;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public int getRequestResultAsInt() {
        if (requestResult instanceof Number) {
            return ((Number) requestResult).intValue();
        }
        return requestResult == null ? -1 : Integer.parseInt(requestResult.toString().trim());
    }

    public String getRequestResultAsString() {
        return requestResult == null ? null : requestResult.toString();
    }

    public String getRequestResultAsXmlString() {
        return getRequestResultAsString();
    }

    // The value at the index when the request returned several values (an array), else the value itself for index 0.
    public String getRequestResultAsString(int index) {
        if (requestResult instanceof Object[]) {
            Object value = ((Object[]) requestResult)[index];
            return value == null ? null : value.toString();
        }
        return index == 0 ? getRequestResultAsString() : null;
    }
}
