/*
 * Validates a voucher number entered for sale, prepares the voucher the transaction will issue,
 * and holds the recipient details collected for it. processNumber first resolves the number to a
 * local VoucherType or, through the gateway mapping table, to a gateway number, and rejects
 * numbers already on the transaction. It then either creates a gateway voucher for a number inside
 * a gateway range or runs the local checks before createVoucher. Each rejection shows a message
 * and returns false, while true means the inherited voucher is set and ready to issue. The
 * recipient setters only store values, except SetDigital, which relies on the e-mail already being
 * set.
 */
package jpos.voucher;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;

public class VoucherIssueAdapter extends VoucherAdapter {

    private String _recipientFirstName = "";
    private String _recipientSurname = "";
    private String _recipientEmail = "";
    private String _message = "";
    private Boolean _isDigital = false;

    private Window parentWindow;
    /**
     * Numbers already on the current transaction, read only to refuse duplicates.
     */
    private Vector<String> existingVouchers;
    /**
     * Reset by every processNumber call, and set to null when the number maps to a gateway number.
     */
    private VoucherType voucherType = null;

    public VoucherIssueAdapter(Window parentWindow, Vector<String> existingVouchers)
    {
        this.existingVouchers = existingVouchers;
        this.parentWindow = parentWindow;
    }

    public boolean processNumber(String voucherNumber)
    {
        return processNumber(voucherNumber, false);
    }

    /**
     * Checks a voucher number and creates the voucher to be issued.
     */
    public boolean processNumber(String voucherNumber, boolean test) {
        // Null or empty input is refused without a message.
        if (voucherNumber == null || voucherNumber.equals("")) {
            return false;
        }

        voucherType = VoucherUtils.getVoucherType(voucherNumber);

        // Scan and check, voucher range, length, type to find VoucherType
        if (voucherType != null) {
            // quick check to see if this voucher type is actually a mapping which needs an internal number instead
            String mappedVoucher = VoucherGatewayManager.getMappedVoucher(voucherNumber);
            // Clearing voucherType sends the mapped number down the gateway path. The duplicate
            // check below then compares the gateway number, not the scanned one.
            if (!StringUtils.isNullOrEmpty(mappedVoucher)) {
                voucherNumber = mappedVoucher;
                voucherType = null;
            }
        }

        // Don't allow the same voucher to be added twice to a transaction
        for (int i = 0; i < existingVouchers.size(); i++) {
            // Both sides are padded to 20 characters first, so a duplicate is judged on the padded
            // forms rather than the raw strings.
            if (PosUtils.PadRight(existingVouchers.elementAt(i), 20, "0")
                .equals(PosUtils.PadRight(voucherNumber, 20, "0"))) {
                DlgMessage.showMessage(parentWindow,
                    StoreParams.res.getString("voucher_number_already_on_transaction"),
                    StoreParams.res.getString("Stop"),
                    0);

                return false;
            }
        }

        // Numbers within a gateway range are issued through the gateway
        if (voucherType == null
                && VoucherGatewayManager.isGatewayInUse()
                && VoucherGatewayManager.getInstance().isValidGatewayVoucher(voucherNumber)) {
            // Passing the window makes a failed gateway creation show its error to the user before
            // this returns false.
            if (!VoucherGatewayManager.isGatewayReady(parentWindow))
                return false;

            createGatewayVoucher(VoucherGatewayManager.getInstance().getGateway(), voucherNumber);
        } else
        {
            // Only active, non-promo, non-imported local types can be sold here. Anything else,
            // including a number with no type, falls to the invalid-number message.
            if (voucherType != null
                    && voucherType.getIssueType() != VoucherType.IssueType.PROMO
                    && !voucherType.isImport()) {
                // An inactive type is reported as not at store when its range is not at this
                // store, and as suspended otherwise.
                if (!voucherType.isActive()) {
                    // Not at store or suspended?
                    if (!voucherType.isRangeAtStore()) {
                        DlgMessage.showMessage(
                                parentWindow,
                                StoreParams.res.getString("voucher_not_at_store"),
                                StoreParams.res.getString("Stop"),
                                0);
                    } else {
                        DlgMessage.showMessage(
                                parentWindow,
                                StoreParams.res.getString("voucher_type_suspended"),
                                StoreParams.res.getString("Stop"),
                                0);
                    }

                    return false;
                }

                if (voucherType.useCheckDigit()) {
                    if (!VoucherUtils.verifyCheckDigit(voucherNumber)) {
                        DlgMessage.showMessage(
                                parentWindow,
                                StoreParams.res.getString("voucher_number_not_valid"),
                                StoreParams.res.getString("Stop"),
                                0);

                        return false;
                    }
                }

                // While any gateway is configured, local voucher types cannot be issued at all,
                // and the message names the gateway type.
                if (VoucherGatewayManager.isGatewayInUse()) {
                    DlgMessage.showMessage(parentWindow,
                            MessageFormat.format(SP.getRS("voucher_issue_gateway_only"), VoucherGatewayManager.getInstance().getGatewayTypeName()),
                            SP.getRS("Stop"),
                            0);
                    return false;
                }

                // Every rejection above comes before this call, so no voucher is created for a
                // refused number.
                createVoucher(voucherType, voucherNumber);

                if (getVoucher().isIssued()) {
                    // Voucher already issued
                    DlgMessage dlgMessage = new DlgMessage(
                            parentWindow,
                            SP.getRS("Stop"),
                            StoreParams.res.getString("voucher_issued"),
                            2,
                            JOptionPane.ERROR_MESSAGE);

                    dlgMessage.getOkButton().setText(SP.getRS("Details"));
                    dlgMessage.getCancelButton().setText(SP.getRS("Close"));

                    // The OK button was relabelled Details, so OK opens the status dialog, which
                    // reads the voucher just created through loadDetails(this).
                    if (dlgMessage.showMessage() == JOptionPane.OK_OPTION) {
                        DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(
                                (PosFrame) parentWindow, StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"),
                                true);

                        dlgStatusDetails.loadDetails(this);

                        dlgStatusDetails.setVisible(true);
                    }

                    // Dropped after either choice, so a refused issue leaves no voucher on the
                    // adapter.
                    destroyVoucher();
                    return false;
                }
            } else {
                // Not found, or promo voucher, or imported one
                DlgMessage.showMessage(
                        parentWindow,
                        StoreParams.res.getString("voucher_number_not_valid"),
                        StoreParams.res.getString("Stop"),
                        0);

                return false;
            }
        }

        return true;
    }

    public String GetRecipientFirstName() {
        return _recipientFirstName;
    }

    public void SetRecipientFirstName(String value) {
        _recipientFirstName = value;
    }

    public String GetRecipientSurname() {
        return _recipientSurname;
    }

    public void SetRecipientSurname(String value) {
        _recipientSurname = value;
    }

    public String GetRecipientEmail() {
        return _recipientEmail;
    }

    public void SetRecipientEmail(String value) {
        _recipientEmail = value;
    }

    public boolean IsDigital() {
        return _isDigital;
    }

    /**
     * The gateway voucher is created with the recipient e-mail as its number, so SetRecipientEmail
     * must be called first. Passing false only clears the flag and does not undo an earlier
     * creation.
     */
    public void SetDigital(boolean value) {
        if (value) {
            // Create a gateway voucher for the recipient's e-mail
            createGatewayVoucher(VoucherGatewayManager.getInstance().getGateway(), _recipientEmail);
            _isDigital = true;
        } else {
            _isDigital = false;
        }
    }

    public String GetMessage() {
        return _message;
    }

    public void SetMessage(String value) {
        _message = value;
    }
}
