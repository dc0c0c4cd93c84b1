/*
 * Extends the ETran base with Zip-specific state: request and response instants, a reversal flag,
 * a shop-in-store code, the order, a sales rep name and a ZipStatus. Refunds and sales are built
 * with blank first and last base arguments, zero cashout and the store currency. Several
 * card-style setters throw UnsupportedOperationException on every call. getZipStatusDesc maps
 * statuses to display text.
 */
package jpos.pay.zip;

import bass.eftpos.ETran;

import java.time.Instant;

import jpos.SP;

public class ZipPayTran extends ETran {
    private Instant requestAt;
    private Instant responseAt;
    private boolean needReverse;
    private String shopInStoreCode;
    private Order order;
    private String salesRepName;
    /**
     * Null until setZipStatus is called.
     */
    private ZipStatus zipStatus;

    public ZipPayTran(boolean refund, double amount) throws Exception {
        // The store currency code is upper-cased, so "aud" becomes "AUD".
        super("", refund, amount, 0.0, SP.sParams.storeCurrency.getCode().toUpperCase(), "");
    }

    @Override
    public String toString() {
        // Multi-line summary in which the base class's stan is labelled as the Zip receipt number.
        return "ZipPay Tran\n" +
                "Request Id: " + getRequestId() + "\n" +
                "Reference: " + getReference() + "\n" +
                "Refund: " + getRefund() + "\n" +
                "Amount: " + getAmount() + "\n" +
                "ZipPay Receipt Num: " + getStan();
    }

    public Instant getRequestAt() {
        return requestAt;
    }

    public void setRequestAt(Instant requestAt) {
        this.requestAt = requestAt;
    }

    public Instant getResponseAt() {
        return responseAt;
    }

    public void setResponseAt(Instant responseAt) {
        this.responseAt = responseAt;
    }

    public boolean getNeedReverse() {
        return needReverse;
    }

    public void setNeedReverse(boolean needReverse) {
        this.needReverse = needReverse;
    }

    public String getShopInStoreCode() {
        return shopInStoreCode;
    }

    public void setShopInStoreCode(String shopInStoreCode) {
        this.shopInStoreCode = shopInStoreCode;
    }

    public void setAccountType(String accountType) {
        // This setter and the four that follow throw on every call, so base-class code calling any
        // of them on a ZipPayTran gets the exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCardType(String cardType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCashout(double cashout) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setAuthCode(String authCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSettlement(String settlement) {
        throw new UnsupportedOperationException();
    }

    public void setReceipt(String receipt) {
        throw new UnsupportedOperationException();
    }

    public Order getOrder() {
        return order;
    }

    public String getSalesRepName() {
        return salesRepName;
    }

    public ZipStatus getZipStatus() {
        return zipStatus;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setSalesRepName(String salesRepName) {
        this.salesRepName = salesRepName;
    }

    public void setZipStatus(ZipStatus status) {
        this.zipStatus = status;
    }

    public String getZipStatusDesc() {
        // Cancelled, Expired, Declined and Approved map to resource strings. Pending, TimeOut and
        // Unkonwn return their enum names, and null returns an empty string.
        if (zipStatus != null) {
            if (zipStatus == ZipStatus.Cancelled) {
                return SP.getRS("zippay_payment_cancelled");
            }
            if (zipStatus == ZipStatus.Expired) {
                return SP.getRS("zippay_payment_expired");
            }
            if (zipStatus == ZipStatus.Declined) {
                return SP.getRS("zippay_payment_declined");
            }
            if (zipStatus == ZipStatus.Approved) {
                return SP.getRS("zippay_payment_approved");
            }
            return zipStatus.toString();
        }
        
        return "";
    }
}
