/*
 * Carries out gift card balance checks, loads, redemptions and digital voucher orders against Vii
 * through one ViiApi built from the store's ViiConfig, turning each response into a
 * GatewayVoucher. Every response passes through checkResponse, which throws unless the response
 * code is 0. A load or redemption that fails with an exception asking for an undo is undone before
 * the exception is rethrown. Loads and sent orders are remembered per transaction header idx, and
 * orders not sent directly are held the same way. Cancelling undoes or drops them, while
 * finaliseTransaction sends the held orders and forgets the rest.
 */
package jpos.voucher.vii;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.PosUtils;
import jpos.StringUtils;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherGatewayException;

/**
 * The Vii gift card gateway: balance enquiries, redemptions, loads and digital voucher orders through ViiApi.
 *
 * Loads and orders sent during a transaction are remembered against the transaction (its header idx) until the
 * transaction is finalised, so that they can be undone when the transaction is cancelled.
 */
public class ViiGateway implements IVoucherGateway {

    /**
     * Both are set once in the constructor; api reads its settings from config.
     */
    private ViiConfig config;
    private ViiApi api;

    // the recipient's name must be entered for a digital voucher
    private boolean isNameRequired = true;

    // loads and orders sent to Vii for a transaction not yet finalised
    private Map<Long, List<GatewayVoucher>> loadRequests = new HashMap<>();
    /**
     * Orders already sent, keyed like loadRequests, so cancelNewOrderRequests can undo them.
     */
    private Map<Long, List<GatewayVoucher>> newOrderRequests = new HashMap<>();

    // orders to send when the transaction is finalised
    private Map<Long, List<NewOrderRequest>> deferredOrders = new HashMap<>();

    /**
     * Connects to the Vii gateway and checks that it knows this store.
     *
     * @param rcIdx REFCODE.RCIDX of the voucher gateway (RGIDX 454)
     * @throws VoucherGatewayException when the gateway is not set up or not available
     */
    public ViiGateway(long rcIdx) throws VoucherGatewayException {
        config = new ViiConfig(rcIdx);

        // No URL means no usable settings (ViiConfig leaves fields empty when the row or XML is
        // missing), so construction stops before an api is built.
        if (StringUtils.isNullOrEmpty(config.getUrl()))
            throw new ViiApiException(false, "vii_fail_config");

        api = new ViiApi(config);

        // Fails construction when Vii does not answer code 0 for this store.
        checkResponse(api.VerifyStore());
    }

    // ================================================
    // Card status ids of Vii
    // ================================================
    public static GatewayVoucher.Status getCardStatus(String cardStatusId) {
        // Null and any id not listed below give UNKNOWN.
        if (cardStatusId == null)
            return GatewayVoucher.Status.UNKNOWN;

        // Trimmed, so " 20" still maps to ACTIVE.
        switch (cardStatusId.trim()) {
            case "10":
                return GatewayVoucher.Status.NOT_ISSUED;
            case "20":
                return GatewayVoucher.Status.ACTIVE;
            case "30":
                return GatewayVoucher.Status.EXPIRED;
            case "40":
                return GatewayVoucher.Status.SUSPENDED;
            case "50":
                return GatewayVoucher.Status.CANCELLED;
            default:
                return GatewayVoucher.Status.UNKNOWN;
        }
    }

    public boolean getIsNameRequired() {
        return isNameRequired;
    }

    /**
     * Only stores the flag; nothing in this class reads it besides getIsNameRequired.
     */
    public void setisNameRequried(boolean isNameRequired) {
        this.isNameRequired = isNameRequired;
    }

    @Override
    public GatewayVoucher getBalance(String voucherNumber, String pin) throws VoucherGatewayException {
        CheckBalanceResponse resp = api.CheckCardBalance(voucherNumber, pin);
        checkResponse(resp);

        GatewayVoucher voucher = new GatewayVoucher(this, voucherNumber);
        voucher.setSerialNumber(resp.getSerialNumber());
        voucher.setCardStatus(resp.getCardStatusId());
        voucher.setAuthCode(resp.getAuthCode());
        voucher.setGatewayTransactionId(resp.getTransactionId());
        voucher.setGatewayMessage(resp.getResponseMessage());
        voucher.setIssueDate(resp.getIssuanceDate());
        voucher.setExpiryDate(resp.getExpiryDate());
        // the current balance less the amount held by pre-authorisations is available
        voucher.setOriginalAmount(resp.getCurrentBalance());
        // E.g. current balance 50 and available 30 give original 50 and used 20.
        voucher.setUsedAmount(resp.getCurrentBalance() - resp.getAvailableBalance());

        return voucher;
    }

    @Override
    public GatewayVoucher loadVoucher(long transactionId, long gvcnidx, String voucherNumber, double amount, String reference) throws VoucherGatewayException {
        // The transaction date is set before sending, and the request's transaction id is what
        // undo and cancelAllLoadRequests later send back to Vii.
        LoadRequest request = new LoadRequest(config, voucherNumber, amount, reference);
        request.setTransactionDateTime(new Date());

        LoadResponse resp;
        try {
            resp = api.LoadGiftVoucher(request);
        } catch (ViiApiException e) {
            // The exception decides whether Vii may have applied the load. If so it is undone with
            // the same transaction id, and the exception is then rethrown either way.
            if (e.requiresUndo())
                undo(voucherNumber, request.getTransactionId());
            throw e;
        }
        // A response with a non-zero code throws here, after the call, so the load is not
        // remembered and is not undone.
        checkResponse(resp);

        GatewayVoucher voucher = new GatewayVoucher(this, voucherNumber);
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setReceiptNumber(resp.getReceiptNumber());
        voucher.setAuthCode(resp.getAuthCode());
        voucher.setReference(resp.getExternalReference());
        voucher.setCardStatus(resp.getCardStatusId());
        voucher.setGatewayMessage(resp.getResponseMessage());
        voucher.setIssueDate(resp.getIssuanceDate());
        voucher.setExpiryDate(resp.getExpiryDate());
        voucher.setOriginalAmount(resp.getAvailableBalance());
        voucher.setUsedAmount(0);

        // The key must be the same transaction header idx later passed to cancelAllLoadRequests or
        // finaliseTransaction, or the load is never undone nor forgotten.
        loadRequests.computeIfAbsent(transactionId, k -> new ArrayList<>()).add(voucher);

        return voucher;
    }

    @Override
    public GatewayVoucher orderVoucher(long customId, long sorhdridx, String recipientType, String fName, String lName, String email, double amount, String designId,
            double quantity) throws VoucherGatewayException {
        // The custom id goes in as the source reference, and the refund design flag is chosen by
        // comparing designId with the configured refund design.
        NewOrderRequest request = new NewOrderRequest(config, fName, lName, email, "", amount, String.valueOf(customId), quantity, isRefundDesign(designId));

        return sendOrder(sorhdridx, request, email, amount);
    }

    @Override
    public GatewayVoucher orderVoucher(long salesHdrIdx, long gvcnIdx, String recipientType, String lName, String fName, String email, double amount, String designId,
            double quantity, boolean direct) throws VoucherGatewayException {
        NewOrderRequest request = new NewOrderRequest(config, fName, lName, email, "", amount, String.valueOf(salesHdrIdx), quantity, isRefundDesign(designId));

        // Direct orders go to Vii now. Others are queued under the header idx and only sent by
        // finaliseTransaction.
        if (direct)
            return sendOrder(salesHdrIdx, request, email, amount);

        // sent when the transaction is finalised
        deferredOrders.computeIfAbsent(salesHdrIdx, k -> new ArrayList<>()).add(request);

        // No Vii order number exists yet, so the e-mail address serves as the voucher number, and
        // the voucher is marked deferred with the requested amount and whole quantity.
        GatewayVoucher voucher = new GatewayVoucher(this, email);
        voucher.setDeferred(true);
        voucher.setOriginalAmount(amount);
        voucher.setQuantityOrdered(String.valueOf((int) quantity));
        voucher.setGatewayTransactionId(request.getTransactionId());

        return voucher;
    }

    @Override
    public void cancelAllLoadRequests(long sorhdridx) {
        // Removing first means a second cancel for the same transaction undoes nothing again.
        List<GatewayVoucher> loads = loadRequests.remove(sorhdridx);

        if (loads != null) {
            for (GatewayVoucher voucher : loads)
                undo(voucher.getNumber(), voucher.getGatewayTransactionId());
        }
    }

    @Override
    public void cancelNewOrderRequests(long sorhdridx) {
        // Queued orders were never sent, so dropping them is enough.
        deferredOrders.remove(sorhdridx);

        // Sent orders are undone with the transaction id their request carried.
        List<GatewayVoucher> orders = newOrderRequests.remove(sorhdridx);

        if (orders != null) {
            for (GatewayVoucher voucher : orders)
                undo(voucher.getNumber(), voucher.getGatewayTransactionId());
        }
    }

    @Override
    public GatewayVoucher redeemVoucher(long tranIdx, long gvcnIdx, String voucherNumber, String pin, double amount, String currencyCode) throws VoucherGatewayException {
        // The POS transaction idx is passed as the reference of the redemption.
        RedemptionRequest request = new RedemptionRequest(config, voucherNumber, pin, amount, String.valueOf(tranIdx));
        request.setTransactionDateTime(new Date());

        RedemptionResponse resp;
        try {
            resp = api.RedeemGiftVoucher(request);
        } catch (ViiApiException e) {
            // Same as in loadVoucher: undo only when the exception asks for it, then rethrow.
            if (e.requiresUndo())
                undo(voucherNumber, request.getTransactionId());
            throw e;
        }
        checkResponse(resp);

        GatewayVoucher voucher = new GatewayVoucher(this, voucherNumber);
        voucher.setPin(pin);
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setReceiptNumber(resp.getReceiptNumber());
        voucher.setAuthCode(resp.getAuthCode());
        voucher.setReference(resp.getExternalReference());
        voucher.setSettlementDate(resp.getSettlementDate());
        voucher.setCardStatus(resp.getCardStatusId());
        voucher.setGatewayMessage(resp.getResponseMessage());
        voucher.setIssueDate(resp.getIssuanceDate());
        voucher.setExpiryDate(resp.getExpiryDate());
        // the balance before this redemption, of which the amount redeemed is used
        voucher.setOriginalAmount(resp.getAvailableBalance() + amount);
        voucher.setUsedAmount(amount);

        return voucher;
    }

    @Override
    public void cancelRedemption(long tranIdx, long gvcnIdx, GatewayVoucher gw) {
        // A null voucher has nothing to undo; undo also skips a voucher with no gateway
        // transaction id.
        if (gw != null)
            undo(gw.getNumber(), gw.getGatewayTransactionId());
    }

    @Override
    public void finaliseTransaction(long sorhdridx) {
        // Removing the queue first keeps these orders from being sent twice if finaliseTransaction
        // runs again.
        List<NewOrderRequest> orders = deferredOrders.remove(sorhdridx);

        if (orders != null) {
            for (NewOrderRequest request : orders) {
                try {
                    NewOrderResponse resp = api.NewGiftVoucher(request);
                    checkResponse(resp);
                } catch (VoucherGatewayException e) {
                    // the sale is complete: keep the order (without credentials) in the log so it can be sent again
                    PosUtils.logError(e);
                    // The retry template is built in its own try so a failure there is logged
                    // without stopping the other orders.
                    try {
                        PosUtils.logError("Vii order not sent for transaction " + sorhdridx + ": " + request.generateRetryTemplate());
                    } catch (Exception ex) {
                        PosUtils.logError(ex);
                    }
                }
            }
        }

        // the loads and orders of the transaction stand
        loadRequests.remove(sorhdridx);
        // Forgetting these means a later cancel of this transaction no longer undoes its loads or
        // orders.
        newOrderRequests.remove(sorhdridx);
    }

    @Override
    public boolean hasDigitalVouchers() {
        // Digital vouchers are offered only when the Digital element gave a URL.
        return !StringUtils.isNullOrEmpty(config.getDigitalConfig().getUrl());
    }

    @Override
    public double getMinValue() {
        return config.getMinValue();
    }

    @Override
    public double getMaxValue() {
        return config.getMaxValue();
    }

    @Override
    public void close() throws Exception {
        // Clears the remembered requests without undoing any of them or sending queued orders.
        loadRequests.clear();
        newOrderRequests.clear();
        deferredOrders.clear();
    }

    // ================================================
    // Send a digital voucher order now
    // ================================================
    private GatewayVoucher sendOrder(long sorhdridx, NewOrderRequest request, String email, double amount) throws VoucherGatewayException {
        NewOrderResponse resp = api.NewGiftVoucher(request);
        checkResponse(resp);

        // The voucher number is the Vii order number, with the e-mail address passed as the
        // fallback value.
        GatewayVoucher voucher = new GatewayVoucher(this, StringUtils.nullOrEmptyToValue(resp.getViiOrderNumber(), email));
        voucher.setPin(resp.getActivationPin());
        voucher.setQuantityOrdered(resp.getQuantityOrdered());
        voucher.setReference(resp.getSourceReference());
        voucher.setGatewayTransactionId(request.getTransactionId());
        voucher.setGatewayMessage(resp.getResponseMessage());
        voucher.setOriginalAmount(amount);

        // Only orders that Vii accepted reach this line, so only they are undone on cancel.
        newOrderRequests.computeIfAbsent(sorhdridx, k -> new ArrayList<>()).add(voucher);

        return voucher;
    }

    private boolean isRefundDesign(String designId) {
        // False for an empty designId, so an unset refund design never matches an empty id.
        return !StringUtils.isNullOrEmpty(designId) && designId.equals(config.getDigitalConfig().getDigitalRefundCardDesign());
    }

    // ================================================
    // Undo a request sent to Vii; failures are only logged
    // ================================================
    private boolean undo(String cardNumber, String transactionId) {
        // Without a transaction id there is no request to undo.
        if (transactionId == null)
            return false;

        try {
            checkResponse(api.Undo(cardNumber, transactionId));
            return true;
        } catch (VoucherGatewayException e) {
            // Failures are logged rather than thrown so that cancelling continues with the other
            // requests.
            PosUtils.logError("Vii undo of transaction " + transactionId + " failed: " + e.getMessage());
            return false;
        }
    }

    // ================================================
    // Vii answers response code 0 when the request succeeded
    // ================================================
    private static void checkResponse(Response resp) throws ViiApiException {
        if (resp == null)
            throw new ViiApiException(false, "vii_fail_empty");

        int code;
        try {
            // A null code becomes "" and fails to parse, as does any non-number, giving -1.
            // Padding is trimmed, so " 0 " passes and "05" parses to 5 and fails.
            code = Integer.parseInt(StringUtils.nullToEmpty(resp.getResponseCode()).trim());
        } catch (NumberFormatException e) {
            code = -1;
        }

        // The message and the raw code go into the exception, each as "" when null.
        if (code != 0)
            throw new ViiApiException(false, "vii_fail_response", StringUtils.nullToEmpty(resp.getResponseMessage()), StringUtils.nullToEmpty(resp.getResponseCode()));
    }
}
