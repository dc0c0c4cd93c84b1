/*
 * Receives stock into this store from a transfer picked at head office, from a purchase order, or
 * as a direct receipt with a typed reference. loadTransfer, loadLines and getOnline fill the line
 * table and the shared fields for where the stock comes from. validateTrans checks the quantities.
 * completeTrans(boolean) writes everything in one database transaction and then updates the
 * reservations it allocated. printReceipt prints from those same reservations and special orders
 * and then clears them. voidTrans resets every shared field to its "none" value (-1, 0 or null),
 * which is the state isVoid and validateTrans test for.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

/**
 * The screens that receive stock into the store (frame 3): stockreceipt.FrStockReceipt and
 * FrTransferIn. A receipt is one of:
 * <ul>
 * <li>250 transfer in: a transfer sent to this store by another store, searched for at head office
 * (F6) and loaded with the online query "trans";</li>
 * <li>251 purchase order receipt: a purchase order of this store, loaded with the online query
 * "porder" (stock receipt screen only);</li>
 * <li>248 direct stock receipt: items received without a transfer or order, with a reference
 * (stock receipt screen only, security ADHOC_RECEIPTS).</li>
 * </ul>
 * The lines show the required quantity, the quantity received before and the quantity received
 * now. The receipt is written as RET_TRANH (FROM_WIDX / SUPPLIERIDX / PORDIDX / ORIG_TRANIDX of what
 * was received) with adjustment lines (the quantity received now) and sent to head office through
 * YRET_TRANH. Received stock is then allocated to the store's reservations, and the special orders
 * of a received purchase order are printed.
 */
public abstract class FrTransferInAbstact extends PosFrame {

    /** head office search cache of transactions (RET_TRANH H), as for the transfer requests */
    protected static final long TRANSACTION_CACHE = 691L;

    /** the purchase order being received, -1 when none */
    public long pordidx = -1;

    /** the transfer or purchase order being received, as loaded from head office */
    protected Element transRoot = null;

    /** where the stock comes from: the sending store (transfers) or the supplier (purchase orders) */
    protected long fromWidx = 0;
    /**
     * Zero means none: setLongOrNull writes NULL for any value that is not above zero. carrierIdx
     * comes from the transfer's "carrier" attribute in loadTransfer.
     */
    protected long supplierIdx = 0;
    protected long carrierIdx = 0;
    /** the transfer being received (its VHIDX at head office), -1 when none */
    protected long origTranIdx = -1;
    /** the carton (SSCC) being received, null when none */
    protected String sscc = null;

    /** the items must be scanned: the received quantities cannot be typed, lines cannot be deleted */
    public boolean forceScan = false;

    /**
     * Re-entry guard for completeTrans(): it is set for the whole of super.completeTrans() and
     * reset in a finally block.
     */
    private boolean completing = false;

    /**
     * Filled by completeTrans(boolean) with the reservations the received lines were allocated to.
     * printReceipt reads it for the reservation dockets, and it is cleared by voidTrans or by a
     * first print.
     */
    private Vector<SkuReservation> reservations = new Vector<SkuReservation>();

    /**
     * Holds at most the one special order of the purchase order being received; it is filled only
     * for purchase order receipts in completeTrans(boolean).
     */
    private Vector<Element> specialOrders = new Vector<Element>();

    /**
     * Search field for the F6 transfer search; it is never placed on screen here, and its result
     * is read through getidx() and getText().
     */
    protected BJTextField tfTransferSearch = new BJTextField();

    protected FrTransferInAbstact(PosMenuController pmenu, StoreParams psParams, String ptitle) {
        super(pmenu, null, 3, Security.TRANSFERS, psParams, ptitle);
        // Read once when the frame is built, so a changed setting applies only to frames built
        // afterwards.
        forceScan = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.STOCK_RECEIPT_FORCE_SCAN);
        // Limits the search to type 249 transactions sent to this store that are complete and
        // whose transfer complete flag is null or zero.
        tfTransferSearch.setCache(sParams.cacher, sParams.iconn, TRANSACTION_CACHE, "", "",
                "H.TR_TYPE = 249 AND H.TO_WIDX = " + sParams.getStoreIdx()
                + " AND H.COMPLETE > 0 AND COALESCE(H.TRANSFER_COMPLETE_FLAG, 0) = 0");
    }

    /**
     * paBody must be a PaTransferInAbstract; any other panel fails with a ClassCastException on
     * the first call.
     */
    protected PaTransferInAbstract body() {
        return (PaTransferInAbstract) paBody;
    }

    // ---------------------------------------------------------------------------------------------
    // What the user may do

    public boolean canOverReceipt() {
        // Only the READ right of the security item is checked; the two canReceipt methods below
        // follow the same rule.
        return hasSecurity(Security.OVER_RECEIPT_STOCK, Security.READ);
    }

    public boolean canReceiptItemsNotOnTransfer() {
        return hasSecurity(Security.RECEIPT_ITEMS_NOT_ON_TRANSFER, Security.READ);
    }

    public boolean canReceiptItemsNotOnPurchOrder() {
        return hasSecurity(Security.RECEIPT_ITEMS_NOT_ON_PURCHASE_ORDER, Security.READ);
    }

    /** enables the foot's buttons for the state of the receipt */
    public abstract void setButtons();

    // ---------------------------------------------------------------------------------------------
    // PosFrame

    public void setFocus() {
        // Does nothing unless a user is logged in, so the buttons are not enabled for a locked
        // frame.
        if (isLoggedIn(false)) {
            // A direct receipt cannot be validated without a reference, so an editable one with an
            // empty reference puts focus there rather than on the barcode field.
            if (transType == TransTypes.DIRECTSTKRECEIPT && body().tfRef.getText().trim().length() == 0 && editable) {
                body().tfRef.requestFocus();
            } else {
                body().tfBarcode.requestFocus();
            }
            setButtons();
        }
    }

    /**
     * The default type applied by voidTrans after it resets a receipt.
     */
    protected void setTransType() {
        setTransType(TransTypes.TRANSIN);
    }

    public void setTransType(int type) {
        transType = type;
        if (paBody != null) {
            PaTransferInAbstract body = body();
            // The reference is shown for direct receipts or whenever a transaction number is
            // loaded, but it can be typed only in an editable direct receipt.
            body.lRef.setVisible(type == TransTypes.DIRECTSTKRECEIPT || transnum != null);
            body.tfRef.setVisible(type == TransTypes.DIRECTSTKRECEIPT || transnum != null);
            body.tfRef.setEnabled(type == TransTypes.DIRECTSTKRECEIPT && editable);
            if (type == TransTypes.DIRECTSTKRECEIPT) {
                body.lFeedBack.setText(StoreParams.res.getString("Direct_Stock_Receipt"));
                body.tfRef.requestFocus();
            } else if (type == TransTypes.STKPORECEIPT) {
                body.lFeedBack.setText(StoreParams.res.getString("Purchase_Order_Receipt"));
            } else {
                body.lFeedBack.setText(StoreParams.res.getString("Transfer_In"));
            }
            // The foot may not exist yet while the frame is being built, and setButtons needs it.
            if (paFoot != null) {
                setButtons();
            }
        }
    }

    protected void setEditable(boolean peditable) {
        super.setEditable(peditable);
        body().tblStyles.setEditable(editable);
        // With forced scanning the received column cannot be typed into, so quantities can change
        // only by scanning.
        body().tblStyles.model.setAllowEditingReceivedCol(!forceScan);
        body().tfRef.setEnabled(editable && transType == TransTypes.DIRECTSTKRECEIPT);
        if (paFoot != null) {
            setButtons();
        }
    }

    public void voidTrans(boolean logout) {
        // A logout with no user logged in leaves the receipt as it is.
        if (!logout || isLoggedIn(false)) {
            super.voidTrans(logout);
            // Back to the "none" values tested by isVoid, validateTrans and setLongOrNull.
            pordidx = -1;
            transRoot = null;
            fromWidx = 0;
            supplierIdx = 0;
            carrierIdx = 0;
            origTranIdx = -1;
            sscc = null;
            reservations.clear();
            specialOrders.clear();
            body().clear();
            // A completed receipt shown earlier may have hidden some quantity columns, so all
            // three groups are shown again.
            body().tblStyles.showRequiredCols(true);
            body().tblStyles.showPrevReceivedCols(true);
            body().tblStyles.showReceivedCols(true);
            setTransType();
            setButtons();
        }
    }

    public boolean isVoid() {
        // The receipt counts as empty only with no lines, no transaction number and no purchase
        // order.
        return body().tblStyles.getRowCount() == 0 && transnum == null && pordidx == -1;
    }

    public boolean checkExit() {
        // A read-only (shown) receipt or an empty one closes without asking the user.
        if (editable && !isVoid()) {
            return super.checkExit();
        }
        return true;
    }

    public void delLines() {
        // Forced scanning forbids deleting lines as well as typing quantities.
        if (editable && !forceScan) {
            body().delLines();
            setFocus();
        }
    }

    public boolean validateTrans() {
        PaTransferInAbstract body = body();
        // Commits a value still being typed in a cell, so the totals below include it.
        if (body.tblStyles.isEditing()) {
            body.tblStyles.getCellEditor().stopCellEditing();
        }
        // A transfer receipt needs a loaded transfer number, and a purchase order receipt needs a
        // purchase order.
        if ((transType == TransTypes.TRANSIN && transnum == null) || (transType == TransTypes.STKPORECEIPT && pordidx == -1)) {
            DlgMessage.showMessage(this, StoreParams.noTrans, StoreParams.res.getString("Stop"), 0);
            return false;
        }
        if (transType == TransTypes.DIRECTSTKRECEIPT && body.tfRef.getText().trim().length() == 0) {
            DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a1"),
                    StoreParams.res.getString("Stop"), 1);
            body.tfRef.requestFocus();
            return false;
        }
        // A total of zero or less is refused without a message.
        double received = body.getReceivedQty();
        if (received <= 0) {
            return false;
        }
        // Over and under receipt are checked only when there are required quantities, which a
        // direct receipt does not have.
        if (transType != TransTypes.DIRECTSTKRECEIPT) {
            // Over receipt is blocked outright without the OVER_RECEIPT_STOCK security.
            if (!canOverReceipt() && body.hasOverReceived()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("You_cannot_over_receipt"),
                        StoreParams.res.getString("Stop"), 0);
                return false;
            }
            int row = body.getUnderReceivedRow();
            // Under receipt is only a warning. Unless the user answers with the first option (0),
            // the first under-received row is selected and validation stops.
            if (row > -1 && DlgMessage.showMessage(this, StoreParams.res.getString("You_cannot_under_receipt"),
                    StoreParams.res.getString("Warning"), 0, 2) != 0) {
                body.tblStyles.changeSelection(row, 0, false, false);
                return false;
            }
        }
        String from = body.lFromName.getText();
        // The key is chosen by the total: 1 gives "unit_received" and 1.5 gives "units_received".
        // The sender's name is used, or the reference when the name is empty, as it is for direct
        // receipts.
        String msg = MessageFormat.format(StoreParams.res.getString(received > 1 ? "units_received" : "unit_received"),
                body.tfTot.getText(), from.length() > 0 ? from : body.tfRef.getText());
        // Only answer 0 confirms the receipt.
        return DlgMessage.showMessage(this, msg, StoreParams.res.getString("Confirm_rec"), 2, 3) == 0;
    }

    public boolean completeTrans() {
        // A second call while one is running returns false at once.
        if (completing) {
            return false;
        }
        completing = true;
        try {
            return super.completeTrans();
        } finally {
            completing = false;
        }
    }

    protected void setTransnum() {
        // Only a direct receipt takes its number from the reference field; transfers and purchase
        // orders keep transnum as it was loaded.
        if (transType == TransTypes.DIRECTSTKRECEIPT) {
            transnum = body().tfRef.getText().trim();
        }
        // transfers and purchase orders keep the number of what is received
    }

    /**
     * Writes the receipt: the header, the quantities received now (adjustment lines), and the
     * carton received. Then the received stock is allocated to the store's reservations.
     */
    public boolean completeTrans(boolean pcomplete) {
        PaTransferInAbstract body = body();

        // Only lines with a positive QTY_CHANGE are allocated, so lines with nothing received now
        // reserve nothing.
        Vector<StyleLine> received = new Vector<StyleLine>();
        for (int i = 0; i < body.tblStyles.getRowCount(); i++) {
            if (body.tblStyles.model.getItemAt(i) instanceof StyleLine
                    && ((StyleLine) body.tblStyles.model.getItemAt(i)).getQty(StyleLine.QTY_CHANGE) > 0) {
                received.add((StyleLine) body.tblStyles.model.getItemAt(i));
            }
        }
        // Allocation is worked out before anything is written, and it replaces the reservations
        // kept from any earlier receipt.
        reservations = SkuReservation.allocateTransfersToReservations(received);
        specialOrders.clear();
        // A purchase order receipt looks up its special order; a null result means there is none.
        if (transType == TransTypes.STKPORECEIPT) {
            Element specialOrder = SpecialOrderReceiptProcessor.loadSpecialOrderFromPurchaseOrder(pordidx);
            if (specialOrder != null) {
                specialOrders.add(specialOrder);
            }
        }

        String trNumber = transnum;
        // TRANS_NUMBER takes at most 30 characters: a 35-character reference is stored as its
        // first 30.
        if (trNumber != null && trNumber.length() > 30) {
            trNumber = trNumber.substring(0, 30);
        }
        try {
            // Everything from the header to the head office record runs in one transaction. Any
            // exception releases it, logs the error and returns false, without touching the
            // reservations.
            PosUtils.startTrans(sParams.conn);
            // The new header's key comes from the XRET_TRANH sequence and is kept in vhidx for
            // printReceipt.
            vhidx = sParams.nextVal("XRET_TRANH");
            // COMPLETE is inserted as 0 and set to 1 only after the lines and the carton are
            // written.
            try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", "
                    + "WIDX, TRANS_NUMBER, TRAND, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, "
                    + "COMPLETE, TILL_NUMBER, FROM_WIDX, TO_WIDX, SUPPLIERIDX, CARRIERIDX, PORDIDX, ORIG_TRANIDX, NOTES2, "
                    + "SALE_DATE, SSCC) "
                    + "VALUES (?, ?, 1, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "TRUNC_DATE(CURRENT_TIMESTAMP), ?)")) {
                // Placeholders are filled in the order of the column list, counting from 1.
                // SREPIDX and TRANSSREPIDX both get the user's peridx, and the two member columns
                // both get memidx.
                int i = 1;
                stmt.setLong(i++, vhidx);
                stmt.setInt(i++, transType);
                stmt.setLong(i++, sParams.getStoreIdx());
                stmt.setString(i++, trNumber);
                stmt.setLong(i++, getUser().getPeridx());
                stmt.setLong(i++, getUser().getMemidx());
                stmt.setLong(i++, getUser().getPeridx());
                stmt.setLong(i++, getUser().getMemidx());
                stmt.setString(i++, docknum);
                stmt.setString(i++, sParams.tillnum);
                // For example, pordidx -1 on a transfer receipt and fromWidx 0 on a direct receipt
                // are both stored as NULL.
                setLongOrNull(stmt, i++, fromWidx);
                // TO_WIDX is always this store.
                stmt.setLong(i++, sParams.getStoreIdx());
                setLongOrNull(stmt, i++, supplierIdx);
                setLongOrNull(stmt, i++, carrierIdx);
                setLongOrNull(stmt, i++, pordidx);
                setLongOrNull(stmt, i++, origTranIdx);
                // NOTES2 holds the consignment note field, the same attribute loadTransfer and
                // populate read back.
                stmt.setString(i++, body.tfConnote.getText());
                stmt.setString(i++, sscc);
                stmt.executeUpdate();
            }
            Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(),
                    23L, "RET_TRANH", "VHIDX", vhidx);
            body.tblStyles.db_insertLines(transType);
            // A carton is recorded only when an SSCC is set. MATCHING (CARTON) makes a carton
            // received again update its date instead of adding a second row.
            if (sscc != null) {
                SqlQuery.executeUpdate(sParams.conn, "UPDATE OR INSERT INTO CARTONS_RECEIVED(CARTON, RECEIVE_DATE) "
                        + "VALUES (?, CURRENT_TIMESTAMP) MATCHING (CARTON)", sscc);
            }
            // Marked complete last, after all the other rows are written.
            SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?", vhidx);
            sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
            PosUtils.endTrans(sParams.conn);
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }

        // the received stock now reserved for customers
        for (SkuReservation reservation : reservations) {
            // The receipt is already committed, so a failing reservation is logged and skipped and
            // the method still returns true.
            try {
                reservation.updateAvailQty();
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
        return true;
    }

    private static void setLongOrNull(PreparedStatement stmt, int index, long value) throws java.sql.SQLException {
        // Both 0 and -1 count as none and become NULL.
        if (value > 0) {
            stmt.setLong(index, value);
        } else {
            stmt.setNull(index, Types.BIGINT);
        }
    }

    /**
     * Prints the receipt docket, the unexpected items (received over what was required), and the
     * dockets of reservations and special orders that the received stock went to.
     */
    public void printReceipt(boolean reprint) {
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Transfer"), false,
                sParams.getDocketConnection(), vhidx, reprint);
        if (r1.isValidReceipt()) {
            r1.PrintTransferIn();
            // The unexpected-items docket prints only on a first print, never for direct receipts,
            // and only when some line was over received.
            if (!reprint && transType != TransTypes.DIRECTSTKRECEIPT && body().hasOverReceived()) {
                r1.PrintStockReceiptUnexpected();
            }
        } else {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
                    StoreParams.res.getString("Error"), 0);
        }
        r1.close();

        // A reprint prints the receipt docket alone and leaves the reservation and special order
        // lists as they are.
        if (!reprint) {
            if (reservations.size() > 0) {
                DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("stk_reserved"), "\n"),
                        StoreParams.res.getString("Reserved_Stock"), 1);
                // Several reservations can share one transaction, so each vhidx prints once:
                // reservations with vhidx 5, 5 and 7 give two dockets.
                Vector<Long> printed = new Vector<Long>();
                for (SkuReservation reservation : reservations) {
                    if (!printed.contains(reservation.getVhidx())) {
                        printed.add(reservation.getVhidx());
                        reservation.printStoreDocket(this, true);
                    }
                }
            }
            if (specialOrders.size() > 0) {
                DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("SpecialOrder_stk"), "\n"),
                        StoreParams.res.getString("Reserved_Stock"), 1);
                for (Element specialOrder : specialOrders) {
                    SpecialOrderReceiptProcessor.printSpecialOrder(this, specialOrder);
                }
            }
            // Cleared so the dockets are not printed again with a later receipt.
            reservations.clear();
            specialOrders.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Transfers

    /**
     * Searches head office for the transfers sent to this store and not yet received (F6), and
     * loads the one picked.
     */
    public void transferSearch() {
        if (!hasSecurity(Security.TRANSFER_SEARCH, Security.READ)) {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);
            return;
        }
        // The search runs against head office and needs the online connection.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                    StoreParams.res.getString("Offline"), -1, 0);
            return;
        }
        tfTransferSearch.clear();
        tfTransferSearch.doSearch(this);
        // Checked again because the connection can drop during the search.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"),
                    StoreParams.res.getString("Error"), -1, 0);
            return;
        }
        // An index above zero means a transfer was picked. Its docket goes through the barcode
        // handler as if it had been typed there.
        if (tfTransferSearch.getidx() > 0) {
            body().tfBarcode.setText(tfTransferSearch.getText());
            body().tfBarcode_actionPerformed(null);
        }
    }

    /** @return true when the code is the docket of the transfer just picked by the transfer search */
    protected boolean isTransferSearchResult(String code) {
        // True only when the code matches the text of the current pick exactly.
        return tfTransferSearch.getidx() > 0 && code.equals(tfTransferSearch.getText());
    }

    /**
     * Loads the transfer with this docket number from head office, to be received.
     */
    protected void loadTransfer(String docket) {
        // Clears the earlier pick so that isTransferSearchResult no longer matches it for later
        // codes.
        tfTransferSearch.clear();
        // A receipt in progress must be empty, or the user must agree to leave it, before it is
        // voided.
        if (!isVoid() && !checkExit()) {
            return;
        }
        voidTrans(false);
        // getOnline has already shown a message when the result is null.
        Element root = getOnline("trans", docket);
        if (root == null) {
            return;
        }
        try {
            // A missing attribute skips its check. When present, the type must be TRANSOUT and the
            // destination must be this store.
            if (root.getAttribute("tr_type") != null && root.getAttribute("tr_type").getIntValue() != TransTypes.TRANSOUT) {
                DlgMessage.showMessage(this, StoreParams.invalidTrans, StoreParams.res.getString("Stop"), 0);
                return;
            }
            if (root.getAttribute("to_widx") != null
                    && root.getAttribute("to_widx").getLongValue() != sParams.getStoreIdx()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("Transfer_not_for_this_store"),
                        StoreParams.res.getString("Stop"), 0);
                return;
            }
            // A transfer already flagged as received cannot be received again.
            if (XMLUtils.getLongValue(root, "transfer_complete_flag") > 0) {
                DlgMessage.showMessage(this, StoreParams.res.getString("tr_complete"), StoreParams.res.getString("Stop"), 0);
                return;
            }
            // Set again after the lines are loaded, because the reference is shown only once
            // transnum is no longer null.
            setTransType(TransTypes.TRANSIN);
            transRoot = root;
            // The head office key of the transfer, or -1 when the attribute is missing.
            origTranIdx = root.getAttribute("vhidx") != null ? root.getAttribute("vhidx").getLongValue() : -1;
            fromWidx = XMLUtils.getLongValue(root, "widx");
            carrierIdx = XMLUtils.getLongValue(root, "carrier");
            // Falls back to the docket that was typed when the transfer has no trans_number.
            transnum = root.getAttribute("trans_number") != null ? root.getAttribute("trans_number").getValue() : docket;
            PaTransferInAbstract body = body();
            body.tfConnote.setText(XMLUtils.getValue(root, "notes2"));
            body.tfRef.setText(transnum);
            Store from = fromWidx > 0 ? sParams.getStore(fromWidx) : null;
            // Shows "code name" of the sending store, or nothing when the store is unknown
            // locally.
            body.lFromName.setText(from != null ? from.getCode() + " " + from.getName() : "");
            body.lFeedBack2.setText(StoreParams.res.getString("Docket_") + " " + docket);
            // Any line that fails to load voids the whole receipt and shows the error text in the
            // barcode field.
            if (!loadLines(root)) {
                voidTrans(false);
                body.tfBarcode.setText(StoreParams.res.getString("Error_loading"));
                return;
            }
            setTransType(TransTypes.TRANSIN);
        } catch (Exception e) {
            PosUtils.logError(e);
            voidTrans(false);
        }
    }

    /**
     * Adds the lines of a transfer or purchase order to be received: the required quantity is the
     * line's quantity (for a purchase order plus what was received already, attribute trecq), the
     * quantity received before is trecq.
     */
    protected boolean loadLines(Element root) {
        StyleTable table = body().tblStyles;
        // The name of the root element is the only thing that tells a purchase order from a
        // transfer.
        boolean purchOrder = root.getName().equals("porder");
        try {
            table.beginUpdate();
            Iterator<?> styles = root.getChildren("styles").iterator();
            while (styles.hasNext()) {
                Iterator<?> lines = ((Element) styles.next()).getChildren("style").iterator();
                while (lines.hasNext()) {
                    Element ele = (Element) lines.next();
                    double prevReceived = ele.getAttribute("trecq") != null ? ele.getAttribute("trecq").getDoubleValue() : 0.0;
                    // A purchase order line with text 6 and trecq 4 needs 10, with 4 received
                    // before. A transfer line with text 6 and trecq 4 needs 6.
                    double required = PosUtils.doubleValInternal(ele.getText()) + (purchOrder ? prevReceived : 0.0);
                    long skuidx = ele.getAttribute("skuidx").getLongValue();
                    // The same sku appearing again is merged into the existing line: the required
                    // and previously received quantities are added to it.
                    StyleLine line = table.getStyle(skuidx);
                    if (line != null) {
                        // the same sku twice: one line
                        line.setReqQty(line.getReqQty() + required);
                        line.setOrigQty(line.getQty(StyleLine.QTY_ORIG) + prevReceived);
                        line.setQty(line.getQty() + prevReceived);
                        continue;
                    }
                    // A sku that cannot be added aborts the whole load with false.
                    int row = table.addSku(skuidx, required, true, false);
                    if (row < 0) {
                        return false;
                    }
                    line = (StyleLine) table.getItemAt(row);
                    line.setReqQty(required);
                    line.setOrigQty(prevReceived);
                    line.setQty(prevReceived);
                    if (ele.getAttribute("vshidx") != null) {
                        line.setVshidx(ele.getAttribute("vshidx").getLongValue());
                    }
                    if (ele.getAttribute("pozdidx") != null) {
                        line.setPozdidx(ele.getAttribute("pozdidx").getLongValue());
                    }
                    // The stock on hand quantity is taken only when the store setting asks for it
                    // and the attribute is present.
                    if (SP.sParams.bUsingSOHInStockReceipts && ele.getAttribute("soh_qty") != null) {
                        line.setQtySoh(ele.getAttribute("soh_qty").getDoubleValue());
                    }
                }
            }
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        } finally {
            // Runs on failure too, so the table never stays in update mode and always repaints.
            table.endUpdate();
            table.model.fireTableDataChanged();
        }
    }

    /**
     * @return the answer of the head office query, or null (after a message) when offline or none
     */
    protected Element getOnline(String query, String data) {
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                    StoreParams.res.getString("Offline"), -1, 0);
            return null;
        }
        // Only a null XML answer is reported here; the caller gets null either way.
        Element root = sParams.OnlineQueryProvider.getOnlineQuery(query, data).getXML();
        if (root == null) {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
                    StoreParams.res.getString("Error"), 0);
        }
        return root;
    }

    /**
     * Shows a completed receipt (search / reprint).
     */
    public boolean populate(Element trans) {
        // A failed base populate returns false before any field here is touched.
        if (!super.populate(trans)) {
            return false;
        }
        try {
            PaTransferInAbstract body = body();
            // Reapplies the labels and the visibility of the reference for the current transType
            // and transnum.
            setTransType(transType);
            fromWidx = XMLUtils.getLongValue(trans, "from_widx");
            // Set to -1 when the receipt has no purchase order, which matches the value voidTrans
            // uses.
            pordidx = trans.getAttribute("pordidx") != null ? trans.getAttribute("pordidx").getLongValue() : -1;
            body.tfConnote.setText(XMLUtils.getValue(trans, "notes2"));
            body.tfRef.setText(transnum == null ? "" : transnum);
            Store from = fromWidx > 0 ? sParams.getStore(fromWidx) : null;
            body.lFromName.setText(from != null ? from.getCode() + " " + from.getName() : "");
            // The docket label is "D", then the store number, then docknum, with nothing added
            // when docknum is null.
            body.lFeedBack2.setText(StoreParams.res.getString("Docket_") + " D"
                    + sParams.getStore().getStoreNo() + (docknum == null ? "" : docknum));
            if (!body.tblStyles.populate(trans)) {
                body.tfBarcode.setText(StoreParams.res.getString("Error_loading"));
                return false;
            }
            // A receipt that is only being shown becomes read-only.
            setEditable(false);
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Simple parts

    public void receiptAll() {
        // Receiving everything at once needs an editable receipt with a loaded transfer or order,
        // and is not allowed when forceScan is set.
        if (!editable || transRoot == null || forceScan) {
            return;
        }
        if (hasSecurity(Security.RECEIPT_ALL, Security.READ)) {
            body().receiptAll();
        } else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);
        }
    }

    protected void updateSec(boolean[] formSec) {
    }

    public void notesSet() {
        for (int i = 0; i < notes.size(); i++) {
            // Any note whose table index is 23, the same index passed with RET_TRANH at the header
            // write, colours the feedback label.
            if (notes.elementAt(i).noteType.getTblidx() == 23L) {
                body().lFeedBack.setForeground(notesColor);
            }
        }
    }

    public void refreshImage() {
        body().tblStyles.RefreshImage();
    }

    public void processLogin() {
    }

    public boolean keyPressed(KeyEvent e) {
        // No key is handled here, so false is always returned.
        return false;
    }
}
