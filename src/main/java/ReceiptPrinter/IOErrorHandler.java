/*
 * Holds an error flag and message, starting false and empty; either setError overload sets the
 * flag and replaces the message, and nothing resets them.
 */
package ReceiptPrinter;

public class IOErrorHandler
{
    private String errorMessage;
    private boolean error;

    public IOErrorHandler()
    {
        error = false;
        errorMessage = "";
    }

    public boolean isError()
    {
        return error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setError(Exception e)
    {
        errorMessage = e.getLocalizedMessage();
        error = true;
    }

    public void setError(String errorMessage)
    {
        this.errorMessage = errorMessage;
        error = true;
    }
}
