/*
 * Checks a voucher number entered for redemption against the current sale and, when it passes,
 * leaves a loaded voucher in the base adapter's state; most rejections show a dialog and return
 * false. A number matching a local voucher type can be remapped to a gateway number, and gateway
 * vouchers are checked online with a PIN and stored through setGatewayVoucher. Local vouchers then
 * go through the duplicate, type, check-digit, issue, currency, balance and expiry checks in that
 * order. createVoucher must run before any getVoucher call, and destroyVoucher clears the voucher
 * on each later rejection. The promptForPin flag is set as a side effect for the caller to read
 * afterwards.
 */
package jpos.voucher;

import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PosDateFormatter;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.RetTranP;
import jpos.pay.VoucherPinDlg;

public class VoucherRedeemAdapter extends VoucherAdapter {
    /**
     * Payments already on the sale, held by reference from the caller and only read, to reject a
     * voucher number that has already been used.
     */
    private java.util.Vector<RetTranP> existingPayments;
    private PosFrame parentWindow;
    /**
     * Null here means the number is not in a local range, which sends it to the gateway or
     * internal-number lookup.
     */
    private VoucherType voucherType;
    /**
     * Set to true only for secure sold vouchers, then cleared again when no PIN is on record and
     * the voucher was issued at this store.
     */
    private boolean promptForPin;
    
    /**
     * voucherType and promptForPin start as null and false until processNumber runs.
     */
    public VoucherRedeemAdapter(PosFrame parentWindow, java.util.Vector<RetTranP> existingPayments ) {
        this.existingPayments = existingPayments;
        this.parentWindow = parentWindow;
    }

    /**
     * Meaningful only after processNumber has run, since the flag is written there.
     */
    public boolean promptForPin() {
        return promptForPin;
    }
    
    /**
     *
     * @param voucherNumber
     * @return true if the voucher has been successfully added but there might be some limitation.
     * return false if the voucher has not been added for any reason. Other errors will already have been
     * presented to the user.
     */
    @Override
    public boolean processNumber(String voucherNumber) {
        // Null or empty input returns false without showing any message.
        if (voucherNumber == null || voucherNumber.equals("")) {
            return false;
        }

        // If a mapping exists, a locally recognised number is swapped for the mapped number and
        // its local type is dropped. This routes it to the gateway branch below.
        this.voucherType = VoucherUtils.getVoucherType(voucherNumber);
        if((this.voucherType != null)){
            String mappedVoucher= VoucherGatewayManager.getMappedVoucher(voucherNumber);
            if(!StringUtils.isNullOrEmpty(mappedVoucher)){
                voucherNumber=mappedVoucher;
                this.voucherType=null;
            }
        }
        
        // The gateway is tried only when no local type is set. If it is not in use or rejects the
        // number, control falls through to the internal-number lookup.
        if ((this.voucherType == null) && VoucherGatewayManager.isGatewayInUse()) {
            if( VoucherGatewayManager.getInstance().isValidGatewayVoucher(voucherNumber)){

                // A gateway that is not ready ends processing here.
                if( !VoucherGatewayManager.isGatewayReady(this.parentWindow) ) return false;

                // The PIN and the result are read only after the dialog has been shown and
                // disposed.
                VoucherPinDlg dlgPin = new VoucherPinDlg(this.parentWindow, SP.getRS("enter_pin"));
                dlgPin.setVisible(true);
                dlgPin.dispose();

                if (dlgPin.getResult()) {
                    try {
                        // The balance is queried with the entered PIN. A positive balance keeps
                        // that PIN on the voucher, clears the gateway transaction id, and stores
                        // it as the current gateway voucher.
                        GatewayVoucher voucher = VoucherGatewayManager.getInstance().getGateway().getBalance(voucherNumber, dlgPin.getPin());
                        if (voucher.getAvailableAmount() > 0.0d) {
                            voucher.setPin(dlgPin.getPin());
                            voucher.setGatewayTransactionId(null);
                            setGatewayVoucher(voucher);
                        }
                        else {
                            // For a zero or negative balance, the OK button is relabelled Details.
                            // Picking it (result 0) stores the voucher briefly so that
                            // loadDetails(this) can show it, and then it is destroyed. Both
                            // buttons return false.
                            DlgMessage dlgMessage = new DlgMessage(parentWindow,SP.getRS("Stop"),SP.getRS("voucher_gateway_no_available_funds"),2,0);
                            dlgMessage.getOkButton().setText(SP.getRS("Details"));
                            dlgMessage.getCancelButton().setText(SP.getRS("Close"));

                            if (dlgMessage.showMessage() == 0) {
                                setGatewayVoucher(voucher);
                                DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(parentWindow,SP.getRS("Gift_Voucher_Balance_Enquiry"),true);
                                dlgStatusDetails.loadDetails(this);
                                dlgStatusDetails.setVisible(true);
                                
                                destroyVoucher();
                            }
                            return false;
                        }
                        
                        return true;
                    }
                    catch( VoucherGatewayException e ) {
                        DlgMessage.showMessage(parentWindow, e.getMessage(), SP.getRS("Error"), 0);
                        return false;
                    }
                }
                else {
                    // A cancelled PIN dialog returns false without a message.
                    return false;
                }
            }
        }
        
        // This is the last attempt to find a type, through the internal number. A null internal
        // number leaves the type null, so it is reported as invalid.
        if (voucherType == null) {
            voucherNumber = VoucherUtils.getInternalNum(voucherNumber);
            if( voucherNumber != null ) voucherType = VoucherUtils.getVoucherType(voucherNumber);
            if ( voucherType == null) {
                DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_number_not_valid"), StoreParams.res.getString("Stop"), 0); //"voucher number not valid"
                return false;
            }
        }
           
        // Both numbers are padded on the right with "0" to 20 characters before comparing. So
        // "123" and "1230" end up the same and count as the same voucher.
        for (int i = 0; i < existingPayments.size(); ++i) {
            RetTranP retTranP = existingPayments.elementAt(i);
            if (retTranP.getPayType().isVoucher) {
                if (PosUtils.PadRight(voucherNumber, 20, "0").equals(PosUtils.PadRight(retTranP.getPaymentNum(), 20, "0"))) {
                    DlgMessage.showMessage(parentWindow, SP.getRS("GV_AlreadyRedeemed"), SP.getRS("Stop"), -1, 0);
                    return false;
                }
            }
        }
        
        // An inactive promo type is rejected. The message says the range is not at this store, or
        // that it is at the store but suspended. Inactive sold types pass this check.
        if(!voucherType.isActive() && voucherType.getIssueType() == VoucherType.IssueType.PROMO) {
            if(!voucherType.isRangeAtStore()){
                DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_not_at_store"), StoreParams.res.getString("Stop"), 0);
            } else {
                DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_type_suspended"), StoreParams.res.getString("Stop"), 0);
            }
            return false;
        } else if((voucherType.getIssueType() == VoucherType.IssueType.SOLD || (voucherType.getIssueType() == VoucherType.IssueType.PROMO && voucherType.isIssueWithSale())) && !VoucherUtils.isVoucherNumberExists(voucherNumber)){
            DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_number_not_valid"), StoreParams.res.getString("Stop"), 0); //"voucher number not valid"
            return false;
        }
        
        if (voucherType.useCheckDigit() && !VoucherUtils.verifyCheckDigit(voucherNumber)) {
            DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_number_not_valid"), StoreParams.res.getString("Stop"), 0); //"voucher number not valid"
            return false;
        }
         
            
        // This builds the voucher held by the base adapter; every getVoucher call below depends on
        // it.
        createVoucher(voucherType, voucherNumber);

        if(!getVoucher().isIssued()){
            DlgMessage.showMessage(parentWindow, SP.getRS("GV_NotIssued"), SP.getRS("Stop"), -1, 0);
            destroyVoucher();
            return false;
        }
        
        // An empty currency index is accepted as the store currency. Any other index must match
        // the store's, or the voucher is rejected.
        if (!getVoucher().getCurrencyIdx().equals("") && !getVoucher().getCurrencyIdx().equals(SP.sParams.storeCurrency.getIdx())) {
            Object[] objs = {"Gift voucher", getVoucher().getNumber(), getVoucher().getCurrencyCode(), SP.sParams.storeCurrency.getCode()};
            DlgMessage.showMessage(parentWindow, MessageFormat.format(SP.getRS("voucher_creditnote_wrong_currency"), objs),
                    StoreParams.res.getString("Stop"), 0); //"wrong currency"
            destroyVoucher();
            return false;
        } else if (SP.sParams.storeCurrency.round(getVoucher().getAvailableAmount()) <= 0.0d) {
            DlgMessage dlgMessage = new DlgMessage(parentWindow, SP.getRS("Stop"), StoreParams.res.getString("GV_AlreadyRedeemed"), 2, 0);
            dlgMessage.getOkButton().setText(SP.getRS("Details"));
            dlgMessage.getCancelButton().setText(SP.getRS("Close"));

            if (dlgMessage.showMessage() == 0) {
                DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(parentWindow, StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"),true);
                dlgStatusDetails.loadDetails(this);
                dlgStatusDetails.setVisible(true);
            }

            destroyVoucher();
            return false;
        } else if( getVoucher().getExpiryDate() != null ) {
            // Both dates go through truncateTime before the comparison, so the test compares days
            // and a voucher is rejected only once today is after its expiry.
            java.sql.Date dToday = new java.sql.Date(new java.util.Date().getTime());
            jpos.PosDateFormatter.truncateTime(dToday);
            jpos.PosDateFormatter.truncateTime(getVoucher().getExpiryDate());
            if (dToday.getTime() > getVoucher().getExpiryDate().getTime()) {
                PosDateFormatter dateFormatter = new PosDateFormatter(new java.sql.Timestamp(getVoucher().getExpiryDate().getTime()), 3, 3, 0);

                Object[] objs = {dateFormatter.toString()};
                DlgMessage dlgMessage = new DlgMessage(parentWindow, SP.getRS("Stop"), MessageFormat.format(SP.getRS("GV_Expired"), objs), 2, 0);
                dlgMessage.getOkButton().setText(SP.getRS("Details"));
                dlgMessage.getCancelButton().setText(SP.getRS("Close"));

                if (dlgMessage.showMessage() == 0) {
                    DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(parentWindow, StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"),true);
                    dlgStatusDetails.loadDetails(this);
                    dlgStatusDetails.setVisible(true);
                }

                destroyVoucher();
                return false;
            }
        }

        // Secure sold vouchers need a PIN at redemption. When no PIN is on record, only vouchers
        // issued at this store are accepted, and they skip the PIN prompt; others are rejected.
        if(voucherType.isSecure() && voucherType.getIssueType() == VoucherType.IssueType.SOLD) {
            promptForPin = true;
            if(!getVoucher().isPinAvailable()){
                if((getVoucher().getIssuedStore() == null) || (!getVoucher().getIssuedStore().equals(String.valueOf(SP.sParams.getStoreIdx())))){
                    DlgMessage.showMessage(parentWindow, StoreParams.res.getString("vouche_outofdate"), StoreParams.res.getString("Stop"), 0);
                    destroyVoucher();
                    return false;
                } else{
                    promptForPin = false;
                }
            }
        }
        
        return true;
    }
}
