/*
 * Mutable value holder for one order line: two long identifiers, the recipient's name, surname and
 * email, a message, a gross amount, an external reference, a quantity and a refund-voucher flag.
 * It does no validation and no computation; the constructor stores its arguments as given and each
 * setter replaces one field.
 */
package jpos.voucher.vii;

public class ViiOrderItem
{
    private long _vhidx, _vshidx;
    private String _recipientName, _recipientSurname, _recipientEmail, _message, _externalReference;
    /**
     * Both are doubles, so quantities may be fractional and the gross amount carries binary
     * floating-point rounding; nothing here checks sign or range.
     */
    private double _gross, _qty;
    private boolean _isRefundVoucher;

    /**
     * Parameter order differs from the field declarations: gross comes before externalReference
     * and qty after it, so positional calls must follow this list, not the fields.
     */
    public ViiOrderItem(long vhidx,
                        long vshidx,
                        String recipientName,
                        String recipientSurname,
                        String recipientEmail,
                        String message,
                        double gross,
                        String externalReference,
                        double qty,
                        boolean isRefundVoucher)
    {
        this._vhidx = vhidx;
        this._vshidx = vshidx;
        this._recipientName = recipientName;
        this._recipientSurname = recipientSurname;
        this._recipientEmail = recipientEmail;
        this._message = message;
        this._gross = gross;
        this._externalReference = externalReference;
        this._qty = qty;
        this._isRefundVoucher = isRefundVoucher;
    }

    public long getVhidx() {
        return _vhidx;
    }

    public void setVhidx(long vhidx) {
        this._vhidx = vhidx;
    }

    public long getVshidx() {
        return _vshidx;
    }

    public void setVshidx(long vshidx) {
        this._vshidx = vshidx;
    }

    public String getRecipientName() {
        return _recipientName;
    }

    public void setRecipientName(String recipientName) {
        this._recipientName = recipientName;
    }

    public String getRecipientSurname() {
        return _recipientSurname;
    }

    public void setRecipientSurname(String recipientSurname) {
        this._recipientSurname = recipientSurname;
    }

    public String getRecipientEmail() {
        return _recipientEmail;
    }

    public void setRecipientEmail(String recipientEmail) {
        this._recipientEmail = recipientEmail;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public double getGross() {
        return _gross;
    }

    public void setGross(double gross) {
        this._gross = gross;
    }

    public String getExternalReference() {
        return _externalReference;
    }

    public void setExternalReference(String externalReference) {
        this._externalReference = externalReference;
    }

    public double getQty() {
        return _qty;
    }

    public void setQty(double qty) {
        this._qty = qty;
    }

    public boolean isRefundVoucher() {
        return _isRefundVoucher;
    }

    /**
     * Pairs with isRefundVoucher in bean style, so the property name is refundVoucher.
     */
    public void setRefundVoucher(boolean isRefundVoucher) {
        _isRefundVoucher = isRefundVoucher;
    }

}
