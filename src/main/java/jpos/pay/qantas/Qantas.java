/*
 * Runs a points transaction against a remote online-query service in four kinds of call: start,
 * poll, update (complete or cancel) and undo. Every network method first checks connectivity,
 * sends a comma-joined payload under a named query, and reads attributes of the returned JDOM
 * Element. Results are written into the QantasTransaction passed in, and that object carries state
 * from one call to the next. startTransaction must succeed first, because it stores the
 * transaction ID, ap21 ID and version that the later payloads send back. Failures become a false
 * return (undo mostly excepted), an operator dialog and usually a log entry.
 */
package jpos.pay.qantas;

import java.util.logging.Level;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.SP;
import jpos.logging.RollingLog;

import org.jdom.Element;

/**
 * Has no fields, so all progress lives in the QantasTransaction handed to each call and one
 * instance can serve any number of transactions.
 */
public class Qantas {

    /**
     * Returns true only when the start query answers with status_code 200 and carries non-empty
     * ID, ap21 ID, status, version and timeout attributes. The timeout may be empty, in which case
     * the default is used. The IDs and timeout are stored before status and version are parsed, so
     * a bad status or version string can return false after those fields have changed.
     */
    public boolean startTransaction(FrSales parent, QantasTransaction transaction, String membershipNumber) {

        // The offline check comes before any request, so nothing is sent or logged when there is
        // no connection.
        if (!SP.sParams.checkIConn()) {
            DlgMessage.showMessage(parent, SP.getRS("qantas_error_offline"));
            return false;
        }

        // Send start request and wait for response

        Element response = null;
        try {
            // The amount follows the membership number after a comma. The log line gets the masked
            // form instead, so the full membership number never reaches the log.
            String payload = membershipNumber + "," + transaction.getAmount();
            String maskedPayload = QantasTransaction.maskCharacters(membershipNumber) + "," + transaction.getAmount();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Start Transaction Request"
                    + System.lineSeparator() + maskedPayload);

            // The named query "qantas_start" selects the server-side operation, and getXML yields
            // the response root or null.
            response = SP.sParams.OnlineQueryProvider
                    .getOnlineQuery("qantas_start", payload)
                    .getXML();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Polling Response"
                    + System.lineSeparator() + response);
            // A null root is treated as a failed start and reported through the same catch as
            // network errors.
            if (response == null) {
                throw new Exception(SP.getRS("qantas_error_failed_start"));
            }

            // The code is compared as text, so only the exact string "200" passes. Any other code
            // uses the response's message attribute as the error text. JDOM returns null for a
            // missing attribute, so a response with no status_code fails at contentEquals and also
            // lands in the catch.
            if (!response.getAttributeValue("status_code").contentEquals("200")) {
                throw new Exception(response.getAttributeValue("message"));
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while contacting Qantas: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, SP.getRS("qantas_error") + " \n" + e.getMessage());
            return false;
        }

        // Process Transaction ID data
        String qantasTransactionId = null;
        try {
            // A missing or empty transaction ID is only logged, with no dialog, before returning
            // false.
            qantasTransactionId = response.getAttributeValue("qantasTransactionId");
            if (qantasTransactionId == null || qantasTransactionId.length() == 0) {
                throw new Exception(SP.getRS("qantas_error_no_data"));
            }
        } catch (Exception e) {
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, "Error: " + e.getMessage());
            return false;
        }

        // Process AP21 Transaction ID data
        String ap21QantasId = null;
        try {
            // The ap21 ID is required because later poll, update and undo payloads send it back.
            ap21QantasId = response.getAttributeValue("ap21QantasId");
            if (ap21QantasId == null || ap21QantasId.length() == 0) {
                DlgMessage.showMessage(parent, "No Apparel 21 Qantas Id was received. Unable to continue");
                return false;
            }
        } catch (Exception e) {
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO,
                    "An error occured processing Apparel21 Qantas Transaction Id: " + e.getMessage());
            return false;
        }

        // Process transaction status data
        String qantasTransactionStatus = null;
        try {
            // The status is only checked for presence here. Turning it into an enum waits until
            // after the IDs are stored.
            qantasTransactionStatus = response.getAttributeValue("status");
            if (qantasTransactionStatus == null || qantasTransactionStatus.length() == 0) {
                DlgMessage.showMessage(parent, SP.getRS("qantas_error_no_status"));
                return false;
            }
        } catch (Exception e) {
        }

        // Process last known version data
        String lastKnownVersion = null;
        try {
            // An empty version shows a specific message. A missing attribute gives null, length()
            // throws, and the catch shows the generic error instead.
            lastKnownVersion = response.getAttributeValue("last_known_version");
            if (lastKnownVersion.length() == 0) {
                DlgMessage.showMessage(parent, SP.getRS("qantas_error_no_version"));
                return false;
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, SP.getRS("qantas_error") + " \n" + e.getMessage());
            return false;
        }

        // Process timeout data
        int timeout = 60;
        try {
            String timeoutStr = response.getAttributeValue("timeout");
            if (timeoutStr.length() == 0) {
                DlgMessage.showMessage(parent, "No timeout provided for Qantas. Defaulting to 60 seconds.");
            } else {
                timeout = Integer.parseInt(response.getAttributeValue("timeout"));
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, SP.getRS("qantas_error") + " \n" + e.getMessage());
            return false;
        }

        // Update data to transaction object
        transaction.setMembershipNumber(membershipNumber);
        transaction.setQantasTransactionId(qantasTransactionId);
        transaction.setAp21TransactionId(ap21QantasId);
        transaction.setTimeout(timeout);

        try {
            // parseStatus needs an exact, case-sensitive constant name: "BurnSelected" parses,
            // "burnselected" throws IllegalArgumentException.
            transaction.setStatus(parseStatus(qantasTransactionStatus));
        } catch (IllegalArgumentException e) {
            DlgMessage.showMessage(parent, "Invalid transaction status data received. Unable to continue");
            return false;
        }

        try {
            // NumberFormatException extends IllegalArgumentException, so a non-numeric version
            // such as "v2" is caught here.
            transaction.setVersion(Integer.parseInt(lastKnownVersion));
        } catch (IllegalArgumentException e) {
            DlgMessage.showMessage(parent, "Invalid version data received: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Asks for the latest server state of a started transaction. It stores the status and version,
     * adds points and dollar value when the status is BurnSelected, and adds a burn reference when
     * it is Complete. Status is stored before version and points are checked, so a false return
     * can still leave a newer status in the transaction.
     */
    public boolean pollForUpdate(FrSales parent, QantasTransaction transaction) {

        // Returns false while offline with no dialog, unlike startTransaction.
        if (!SP.sParams.checkIConn()) {
            return false;
        }

        // Request transaction update
        Element response = null;
        try {
            // Both IDs come from what startTransaction stored, so polling before a successful
            // start sends "null,null".
            String payload = transaction.getTransactionNumber() + "," + transaction.getAp21TransactionId();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Polling Request"
                    + System.lineSeparator() + payload);
            response = SP.sParams.OnlineQueryProvider
                    .getOnlineQuery("qantas_poll", payload)
                    .getXML();
            if (response == null) {
                throw new Exception("No transaction data returned.");
            }

            // Same status_code rule as the start query; the response is logged only after it
            // passes.
            if(!response.getAttributeValue("status_code").contentEquals("200")){
                throw new Exception(response.getAttributeValue("message"));
            }

            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Polling Response"
                    + System.lineSeparator() + response);
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while contacting Qantas: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, "An error occured while contacting Qantas: \n" + e.getMessage());
            return false;
        }

        // Process transaction status update data
        try {
            // A non-empty status must parse to a constant. Empty text throws, and a missing
            // attribute fails at length(); both end in the catch below.
            String status = response.getAttributeValue("status");
            if (status.length() > 0) {
                try {
                    transaction.setStatus(parseStatus(status));
                } catch (IllegalArgumentException e) {
                    throw new Exception("Invalid input string for enum: " + e.getMessage());
                }
            } else {
                throw new Exception("Invalid transaction status data received. Unable to continue");
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    "An error occured while processing data: \n" + e.getMessage());
            return false;
        }

        // Process transaction version update data
        try {
            // The attribute here is "version", while the start response uses "last_known_version".
            // Empty text returns false with a dialog but no log entry.
            String version = response.getAttributeValue("version");
            if (version.length() > 0) {
                try {
                    transaction.setVersion(Integer.parseInt(version));
                } catch (IllegalArgumentException e) {
                    throw new Exception("Invalid input string for version: " + e.getMessage());
                }
            } else {
                DlgMessage.showMessage(parent, "Invalid transaction status data received. Unable to continue");
                return false;
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    "An error occured while processing data: \n" + e.getMessage());
            return false;
        }

        // Process transaction points update data
        if (transaction.getStatus() == QantasTransactionStatus.BurnSelected) {
            // Process points burnt data
            try {
                // Read only when the status just stored is BurnSelected. points_burnt must be a
                // whole number, so "1500" parses but "1500.0" throws.
                String pointsBurnt = response.getAttributeValue("points_burnt");
                if (pointsBurnt.length() > 0) {
                    try {
                        transaction.setPointsBurnt(Integer.parseInt(pointsBurnt));
                    } catch (IllegalArgumentException e) {
                        throw new Exception("Invalid input string for points burnt: " + e.getMessage());
                    }
                } else {
                    DlgMessage.showMessage(null, "Invalid data was received from Qantas. Unable to continue");
                    return false;
                }
            } catch (Exception e) {
                DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
                RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, "An error occured while processing data: \n" + e.getMessage());
                return false;
            }

            // Process dollar value data
            try {
                // dollar_value is parsed as a double, for example "12.50" becomes 12.5, and is
                // stored as the transaction's selected value.
                String value = response.getAttributeValue("dollar_value");
                if (value.length() > 0) {
                    try {
                        transaction.setSelectedValue(Double.parseDouble(value));
                    } catch (IllegalArgumentException e) {
                        throw new Exception("Invalid input string for dollar value: " + e.getMessage());
                    }
                } else {
                    DlgMessage.showMessage(parent, "Invalid transaction points data was received from Qantas. Unable to continue");
                    return false;
                }
            } catch (Exception e) {
                DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
                RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, "An error occured while processing data: \n" + e.getMessage());
                return false;
            }

            // Set only after both points and value are stored, so a true flag means both came from
            // the same poll.
            transaction.setBurnSelected(true);
        }

        // Process complete data
        if (transaction.getStatus() == QantasTransactionStatus.Complete) {
            // Process return burn reference
            String burnReference = response.getAttributeValue("burnReference");
            // The burn reference is optional. An absent or empty attribute leaves any earlier
            // reference unchanged.
            if (burnReference != null && burnReference.length() != 0) {
                transaction.setBurnReference(burnReference);
            }
        }

        return true;
    }

    public boolean completeTransaction(FrSales parent, QantasTransaction tran, StringBuffer retMessage) {
        // The text "Complete" must equal the enum constant name, because updateTransaction
        // compares it against the polled status.
        return updateTransaction(parent, tran, "Complete");
    }

    public boolean cancelTransaction(FrSales parent, QantasTransaction tran) {
        // The text "Cancelled" matches QantasTransactionStatus.Cancelled for the fallback check in
        // updateTransaction.
        return updateTransaction(parent, tran, "Cancelled");
    }

    /**
     * Asks the server to move the transaction to the given status, sending the current version
     * with the request. With a 200 response it stores the returned status and optional burn
     * reference. With no response it falls back to a poll and judges success from the status that
     * poll leaves behind.
     */
    public boolean updateTransaction(FrSales parent, QantasTransaction tran, String status) {

        if (!SP.sParams.checkIConn()) {
            return false;
        }

        Element response = null;
        try {
            double value = tran.getSelectedValue() == 0 ? tran.getAmount() : tran.getSelectedValue();
            // Four comma-joined fields: transaction ID, ap21 ID, requested status and version.
            // With version 3 and status "Complete" the payload ends ",Complete,3".
            String payload = tran.getTransactionNumber() + "," + tran.getAp21TransactionId() + "," + status
                    + "," + tran.getVersion();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Update Transaction Request"
                    + System.lineSeparator() + payload);
            response = SP.sParams.OnlineQueryProvider
                    .getOnlineQuery("qantas_update", payload)
                    .getXML();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Update Transaction Response"
                    + System.lineSeparator() + response);
            if (response == null) {
                // Without a response, the result rests only on the status the poll stores in tran.
                // Completing succeeds only if that is Complete, cancelling only if it is
                // Cancelled, and otherwise the operator is asked to try again.
                pollForUpdate(parent, tran);

                // Display success or failure of transaction status to operator
                if (status.contentEquals("Complete")) {
                    if (tran.getStatus() == QantasTransactionStatus.Complete) {
                        return true;
                    } else {
                        throw new Exception("Transaction cannot be completed at this time. Please try again.");
                    }
                } else if (status.contentEquals("Cancelled")) {
                    if (tran.getStatus() == QantasTransactionStatus.Cancelled) {
                        return true;
                    } else {
                        throw new Exception("Transaction cannot be cancelled at this time. Please try again.");
                    }
                }

                // Reached only when the requested status is neither "Complete" nor "Cancelled".
                throw new Exception("No transaction data returned.");
            }

            if (!response.getAttributeValue("status_code").contentEquals("200")) {
                throw new Exception(response.getAttributeValue("message"));
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while contacting Qantas: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    "An error occured while contacting Qantas: \n" + e.getMessage());
            return false;
        }

        // Process transaction status update data
        try {
            String newStatus = response.getAttributeValue("status");
            if (newStatus.length() > 0) {
                try {
                    // The status is stored first. A status that fails to parse throws before the
                    // burn reference is read, so the reference is not updated.
                    tran.setStatus(parseStatus(newStatus));
                } catch (IllegalArgumentException e) {
                    throw new Exception("Invalid input string for enum: " + e.getMessage());
                }

                // Get return burn reference
                String burnReference = response.getAttributeValue("burnReference");
                if (burnReference != null && burnReference.length() != 0) {
                    tran.setBurnReference(burnReference);
                }
                return true;
            } else {
                DlgMessage.showMessage(parent, "Invalid transaction status data received. Unable to continue");
                return false;
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    "An error occured while processing data: \n" + e.getMessage());
            return false;
        }
    }

    /**
     * Asks the server to reverse a transaction. It returns false only when the undo query gives no
     * response, the follow-up poll does not show Undo, and the retry count is not 3. Offline,
     * errors and all answered requests return true.
     */
    public boolean undoTransaction(FrSales parent, QantasTransaction tran, String action) {

        if (!SP.sParams.checkIConn()) {
            String errorMessage = "It looks like there is a connection problem. \n" +
                    "Please contact head office if points got used.";
            DlgMessage.showMessage(parent, errorMessage);
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    errorMessage + "\nExternal Reference: " + tran.getAp21TransactionId());
            // Offline counts as finished: the operator is told to contact head office, and the
            // ap21 ID is logged as the reference.
            return true;
        }

        // This dialog appears before the request is sent.
        DlgMessage.showMessage(parent, "Undo-ing Qantas Transaction ");

        String payload = tran.getTransactionNumber() + "," + tran.getAp21TransactionId();
        Element response = null;
        try {
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Undo Transaction Request"
                    + System.lineSeparator() + payload);
            response = SP.sParams.OnlineQueryProvider
                    .getOnlineQuery("qantas_undo", payload)
                    .getXML();
            RollingLog.log(RollingLog.LogType.QANTAS, Level.INFO, "Qantas Undo Transaction Response"
                    + System.lineSeparator() + response);
            if (response == null) {
                // As in updateTransaction, a missing response is resolved by polling and checking
                // the status stored afterward.
                pollForUpdate(parent, tran);
                // Display success or failure of transaction status to operator
                if (tran.getStatus() == QantasTransactionStatus.Undo) {
                    return true;
                } else {
                    // The counter lives in tran and is never reset here. The first and second
                    // failed attempts return false, and the third returns true with the
                    // head-office message.
                    tran.addUndoRetryCount();
                    if (tran.getUndoRetryCount() != 3) {
                        String errorMessage = "Transaction cannot be " + action + " at this time. Please try again.";
                        DlgMessage.showMessage(parent, errorMessage);
                        RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE, errorMessage);
                        return false;
                    } else {
                        String errorMessage = "It looks like there is a connection problem. \n" +
                                "Please contact head office if points got used.";
                        DlgMessage.showMessage(parent, errorMessage);
                        RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                                errorMessage + "\nExternal Reference: " + tran.getAp21TransactionId());
                        return true;
                    }
                }
            }
            if (!response.getAttributeValue("status_code").contentEquals("200")) {
                throw new Exception(response.getAttributeValue("message"));
            }
        } catch (Exception e) {
            DlgMessage.showMessage(parent, "An error occured while processing data: \n" + e.getMessage());
            RollingLog.log(RollingLog.LogType.QANTAS, Level.SEVERE,
                    "An error occured while processing data: \n" + e.getMessage());
            // Errors, including a non-200 code, still return true after the dialog and log entry.
            return true;
        }

        // Process transaction status data
        String status = response.getAttributeValue("status");
        if (status != null && status.length() > 0) {
            try {
                QantasTransactionStatus tranStatus = parseStatus(status);
                // An OK status is not stored, so tran keeps its previous status. Any other
                // constant, such as Undo, replaces it.
                if (tranStatus != QantasTransactionStatus.OK) {
                    tran.setStatus(tranStatus);
                }
            } catch (IllegalArgumentException e) {
                // An unparseable status only shows a dialog; the method still returns true.
                DlgMessage.showMessage(parent, "Invalid input string for enum");
            }
        } else {
            DlgMessage.showMessage(parent, "Invalid transaction status data received. Unable to continue");
        }

        return true;
    }

    /**
     * Wraps Enum.valueOf, which needs an exact match. Callers check for empty text first, and a
     * null input would throw NullPointerException rather than IllegalArgumentException.
     */
    private QantasTransactionStatus parseStatus(String input) throws IllegalArgumentException {
        QantasTransactionStatus qantasStatus = QantasTransactionStatus.valueOf(input);
        return qantasStatus;
    }
}
