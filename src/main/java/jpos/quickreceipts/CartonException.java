package jpos.quickreceipts;

/**
 * Thrown when a scanned carton cannot be received: the carton barcode was
 * already scanned, the carton has no contents, or a product in it is unknown.
 * The message detail is the text shown to the user.
 */
public class CartonException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageDetail;

    /**
     * @param message the short message (e.g. "Error")
     * @param messageDetail the text shown to the user, or null to show nothing
     */
    public CartonException(String message, String messageDetail) {
        // Joins the two parts with ": ". For example, ("Error", "Carton already scanned") gives
        // "Error: Carton already scanned". A null detail leaves just the message.
        super(messageDetail != null ? message + ": " + messageDetail : message);
        this.messageDetail = messageDetail;
    }

    /**
     * @return the text to show to the user, or null
     */
    public String getMessageDetail() {
        return messageDetail;
    }
}
