/*
 * Runs the stock receipt screen. It fetches what is to be received from head office (a purchase
 * order, a carton or docket label, or a planned transfer), fills the body's style table with its
 * lines, and passes keys, buttons and status text to the foot panel. Each loader first asks
 * whether to abandon a receipt in progress (isVoid/checkExit), then calls voidTrans before setting
 * transRoot, transnum and the source indexes. The carton field is shared state: loadCarton sets
 * it, completeTrans reads it to record received quantities, and voidTrans and printReceipt clear
 * it.
 */
package jpos.stockreceipt;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.FrTransferInAbstact;
import jpos.PaTransferInAbstract;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.Security;
import jpos.SqlQuery;
import jpos.TransTypes;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.StyleTable;
import jpos.XMLUtils;
import jpos.basscom.swing.BJTextField;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The stock receipt screen (frame 3): receives transfers sent to this store (F6), purchase orders
 * (F4), cartons (SSCC labels, when receiving by carton), and direct receipts (F5). The items are
 * scanned, imported from a file (Alt+I), or all received at once (F8); F7 prints the check list of
 * the transfer or order. Planned transfers to this store can be looked at.
 */
public class FrStockReceipt extends FrTransferInAbstact {

    /** head office search cache of the open purchase orders (PORDH P) */
    static final long PURCH_ORDER_CACHE = 692L;

    /**
     * Never shown on screen; purchOrderSearch opens its cached search, set up in the constructor.
     * After a pick, getidx holds the order's index and getText its number.
     */
    private BJTextField tfPurchOrderSearch = new BJTextField();

    /**
     * Does the same for planned transfers: transferOrderSearch reads getidx to see whether one was
     * picked and passes getText to populate.
     */
    private BJTextField tfTransferOrderSearch = new BJTextField();

    /** the carton being received, null when none */
    private Carton carton = null;

    public FrStockReceipt(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, psParams, StoreParams.res.getString("Stock_Receipt"));
        // The status methods and keyPressed cast and use paFoot with no null check; setButtons is
        // the only member here that tolerates an unset foot.
        paBody = new PaStockReceipt(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaStockReceiptFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);

        // Limits the search to orders for this store index that are not complete.
        tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, PURCH_ORDER_CACHE, "", "",
                "P.WIDX = " + sParams.getStoreIdx() + " AND P.COMPLETE = 0");
        // planned transfers: transfers to this store not yet despatched
        tfTransferOrderSearch.setCache(sParams.cacher, sParams.iconn, TRANSACTION_CACHE, "", "",
                "H.TR_TYPE = 249 AND H.TO_WIDX = " + sParams.getStoreIdx() + " AND H.COMPLETE = 0");

        // Starts the screen with no receipt loaded and no carton.
        voidTrans(false);
    }

    private PaStockReceiptFoot foot() {
        return (PaStockReceiptFoot) paFoot;
    }

    public void setButtons() {
        // Returns early while paFoot is unset, as it is before the constructor assigns it.
        if (paFoot == null) {
            return;
        }
        PaStockReceiptFoot foot = foot();
        boolean loaded = transRoot != null;
        // Completing needs an editable receipt, no docket number yet and at least one unit
        // received.
        foot.bComplete.setEnabled(editable && docknum == null && body().getReceivedQty() > 0);
        foot.bDelete.setEnabled(editable && !forceScan);
        foot.bRecAll.setEnabled(editable && loaded && !forceScan);
        foot.bPrintCheckList.setEnabled(loaded);
        foot.bDirect.setEnabled(editable && isVoid());
        foot.bSearch.setEnabled(editable);
        foot.bSearchPO.setEnabled(editable);
        // Import needs a source to receive against: a transfer with a number, or a purchase order
        // with an index above 0. A direct receipt needs neither.
        foot.bImport.setEnabled(editable && ((transType == TransTypes.TRANSIN && transnum != null)
                || (transType == TransTypes.STKPORECEIPT && pordidx > 0L) || transType == TransTypes.DIRECTSTKRECEIPT));
    }

    public void voidTrans(boolean logout) {
        // The carton is dropped on every plain void, but on logout only when isLoggedIn(false) is
        // true; the superclass void runs in every case.
        if (!logout || isLoggedIn(false)) {
            carton = null;
        }
        super.voidTrans(logout);
    }

    public void setTransType(int type) {
        super.setTransType(type);
        // Once the receipt is direct, the direct button (F5) is turned off; the null check skips
        // this while paFoot is unset.
        if (paFoot != null && type == TransTypes.DIRECTSTKRECEIPT) {
            foot().bDirect.setEnabled(false);
        }
    }

    public boolean keyPressed(KeyEvent e) {
        PaStockReceiptFoot foot = foot();
        // Each key acts only while its button is enabled, so the keys follow the state setButtons
        // gives the foot. Returns true when a key was used and false to let the caller handle it.
        if (e.getKeyCode() == KeyEvent.VK_F4 && foot.bSearchPO.isEnabled()) {
            foot.bSearchPO.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F5 && foot.bDirect.isEnabled()) {
            foot.bDirect.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F6 && foot.bSearch.isEnabled()) {
            foot.bSearch.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F7 && foot.bPrintCheckList.isEnabled()) {
            foot.bPrintCheckList.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F8 && foot.bRecAll.isEnabled()) {
            foot.bRecAll.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_I && e.isAltDown() && foot.bImport.isEnabled()) {
            foot.bImport.doClick();
        } else {
            return false;
        }
        return true;
    }

    public void setStatusText(String msg) {
        foot().statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        foot().statusBar.setMessage(msg);
    }

    public void resetStatus() {
        foot().statusBar.reset();
    }

    // ---------------------------------------------------------------------------------------------
    // Purchase orders

    /**
     * Searches head office for this store's open purchase orders (F4) and loads the one picked.
     */
    public void purchOrderSearch() {
        // Checks read security first, then the head office connection, before any search opens.
        if (!hasSecurity(Security.PURCH_ORDERS_SEARCH, Security.READ)) {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);
            return;
        }
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                    StoreParams.res.getString("Offline"), -1, 0);
            return;
        }
        tfPurchOrderSearch.clear();
        tfPurchOrderSearch.doSearch(this);
        // Checks the connection again because the search itself runs against head office; if it
        // dropped meanwhile, the pick is not loaded.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"),
                    StoreParams.res.getString("Error"), -1, 0);
            return;
        }
        // An index above 0 means an order was picked; otherwise nothing is loaded.
        if (tfPurchOrderSearch.getidx() > 0) {
            loadPurchOrder(tfPurchOrderSearch.getidx(), tfPurchOrderSearch.getText());
        }
    }

    /**
     * Loads the purchase order from head office (online query "porder"), to be received.
     */
    private void loadPurchOrder(long ppordidx, String number) {
        // A receipt in progress is kept when the user declines to leave it (checkExit returns
        // false).
        if (!isVoid() && !checkExit()) {
            return;
        }
        voidTrans(false);
        Element root = getOnline("porder", ppordidx + "," + sParams.getStoreIdx());
        // A null answer leaves the screen empty, as voidTrans left it.
        if (root == null) {
            return;
        }
        setTransType(TransTypes.STKPORECEIPT);
        transRoot = root;
        pordidx = ppordidx;
        supplierIdx = XMLUtils.getLongValue(root, "supplieridx");
        String ponum = XMLUtils.getValue(root, "trans_number");
        // Uses the order number from head office; when that is empty, falls back to the number
        // shown in the search.
        transnum = ponum.length() > 0 ? ponum : number;
        PaTransferInAbstract body = body();
        body.tfRef.setText(transnum);
        body.lFromName.setText(XMLUtils.getValue(root, "supplier"));
        body.lFeedBack2.setText(MessageFormat.format(StoreParams.res.getString("Purchase_Order_x"), transnum));
        // A failed line load voids the half-filled receipt and shows the error in the barcode
        // field.
        if (!loadLines(root)) {
            voidTrans(false);
            body.tfBarcode.setText(StoreParams.res.getString("Error_loading"));
            return;
        }
        // Applied a second time once the lines are in; the first call, before loadLines, acted on
        // an empty order.
        setTransType(TransTypes.STKPORECEIPT);
    }

    // ---------------------------------------------------------------------------------------------
    // Cartons and labels

    /**
     * Loads what the scanned label is from head office (online query "stock_receipt_carton"): a
     * carton (SSCC) of an advance shipping notice (answer a Carton element), or a transfer or purchase
     * order not shipped by cartons (answer a NonASNTransaction element). Its items are then received.
     *
     * @return false when the code is neither
     */
    protected boolean loadCarton(String code) {
        // A label already recorded locally stops here with a message. True is returned so the
        // caller does not also report an invalid barcode. If the local lookup fails, it is only
        // logged and the online lookup goes ahead.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT 1 FROM CARTONS_RECEIVED WHERE CARTON = ?", code)) {
            if (sql.next()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("barcode_scanned_in_previous_session"),
                        StoreParams.res.getString("Stop"), 0);
                return true;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        // Offline the code cannot be identified, so it is treated as not a label.
        if (!sParams.checkIConn()) {
            return false;
        }
        Element root = sParams.OnlineQueryProvider.getOnlineQuery("stock_receipt_carton",
                code + "," + sParams.getStoreIdx()).getXML();
        if (root == null) {
            return false;
        }
        // The answer may be the element itself or may wrap it, so both are tried; a Carton takes
        // precedence over a NonASNTransaction.
        Element cartonXml = root.getName().equals("Carton") ? root : root.getChild("Carton");
        Element tranXml = root.getName().equals("NonASNTransaction") ? root : root.getChild("NonASNTransaction");
        try {
            if (cartonXml != null) {
                // Writes the element back to text because the Carton factory parses from a string.
                Carton c = Carton.createCartonFromXmlString(new XMLOutputter().outputString(cartonXml));
                // An empty carton counts as unknown (false). This return, like the other early
                // ones, still passes through finally, which refreshes the table.
                if (c.getItems().size() == 0) {
                    return false;
                }
                // Declining to leave a receipt in progress returns true: the label was recognised,
                // just not loaded.
                if (!isVoid() && !checkExit()) {
                    return true;
                }
                voidTrans(false);
                carton = c;
                sscc = code;
                transRoot = cartonXml;
                setReceiptOf(c.getTranType(), c.getItems().get(0).getTranIdx(), c.getTranNum(), c.GetFrom(),
                        c.getFromIdx(), c.GetConNote());
                body().lFeedBack2.setText(MessageFormat.format(StoreParams.res.getString("Carton_x_of_y"), code,
                        c.getCartonsReceivedInASN().size() + 1, Math.max(c.getCartonsInASN().size(), 1)));
                // Each item goes through addReceiptLine, so items of the same sku merge into one
                // line.
                for (CartonItem item : c.getItems()) {
                    addReceiptLine(item);
                }
            } else if (tranXml != null) {
                NonASNTransaction t = NonASNTransaction.createTransactionFromXmlString(
                        new XMLOutputter().outputString(tranXml));
                if (t.getItems().size() == 0) {
                    return false;
                }
                if (!isVoid() && !checkExit()) {
                    return true;
                }
                voidTrans(false);
                transRoot = tranXml;
                setReceiptOf(t.GetTranType(), t.GetTranIdx(), t.GetTranNum(), t.GetFrom(), t.getFromIdx(),
                        t.GetConNote());
                body().lFeedBack2.setText(StoreParams.res.getString("Docket_") + " " + code);
                for (TransactionItem item : t.getItems()) {
                    addReceiptLine(item);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            voidTrans(false);
            return false;
        } finally {
            body().tblStyles.model.fireTableDataChanged();
        }
        // Re-applies the type that setReceiptOf chose, now that the lines are loaded.
        setTransType(transType);
        return true;
    }

    /**
     * Sets what is received: a purchase order ("PO") from a supplier, otherwise a transfer from a store.
     */
    private void setReceiptOf(String tranType, long tranIdx, String tranNum, String from, long fromIdx, String conNote) {
        // Any other type, including null, is received as a transfer.
        boolean purchOrder = "PO".equals(tranType);
        setTransType(purchOrder ? TransTypes.STKPORECEIPT : TransTypes.TRANSIN);
        transnum = tranNum;
        if (purchOrder) {
            pordidx = tranIdx;
            supplierIdx = fromIdx;
        } else {
            origTranIdx = tranIdx;
            fromWidx = fromIdx;
        }
        PaTransferInAbstract body = body();
        // Null values from head office show as empty fields.
        body.tfRef.setText(transnum == null ? "" : transnum);
        body.tfConnote.setText(conNote == null ? "" : conNote);
        body.lFromName.setText(from == null ? "" : from);
    }

    /**
     * Adds an item of the carton or transaction: its quantity is required, its received quantity was
     * received before. The same sku twice is one line.
     */
    private void addReceiptLine(TransactionItem item) {
        StyleTable table = body().tblStyles;
        StyleLine line = table.getStyle(item.getSkuidx());
        // A new line is added with the item's quantity, then its three quantities are zeroed so
        // that the additions below are their only source.
        if (line == null) {
            int row = table.addSku(item.getSkuidx(), item.getQty(), true, false);
            // A negative row means the sku could not be added, and the item is skipped.
            if (row < 0) {
                return;
            }
            line = (StyleLine) table.getItemAt(row);
            line.setReqQty(0);
            line.setOrigQty(0);
            line.setQty(0);
        }
        // Quantities accumulate across items of the same sku. For example, items of 3 and 2 units
        // with 1 and 0 received before give a required quantity of 5, and both the original and
        // current quantities come to 1.
        line.setReqQty(line.getReqQty() + item.getQty());
        line.setOrigQty(line.getQty(StyleLine.QTY_ORIG) + item.getPrevReceivedQty());
        line.setQty(line.getQty() + item.getPrevReceivedQty());
    }

    /**
     * Writes the receipt; the quantities received are put in the carton too (for the check of
     * unexpected items).
     */
    public boolean completeTrans(boolean pcomplete) {
        // Only a carton receipt records quantities back; other receipts go straight to the
        // superclass.
        if (carton != null) {
            StyleTable table = body().tblStyles;
            for (int i = 0; i < table.getRowCount(); i++) {
                if (table.getItemAt(i) instanceof StyleLine) {
                    StyleLine line = (StyleLine) table.getItemAt(i);
                    try {
                        // The change quantity is floored at 0, so a line reduced below its earlier
                        // quantity records nothing received. A line the carton rejects is logged
                        // and the remaining lines carry on.
                        carton.setReceivedQty(line.getBarcode(), line.getSkuidx(), Math.max(line.getQty(StyleLine.QTY_CHANGE), 0));
                    } catch (IllegalArgumentException e) {
                        PosUtils.logError(e);
                    }
                }
            }
        }
        return super.completeTrans(pcomplete);
    }

    public void printReceipt(boolean reprint) {
        super.printReceipt(reprint);
        // The carton ends with the printed receipt, so the next scan starts without one.
        carton = null;
    }

    // ---------------------------------------------------------------------------------------------
    // Planned transfers

    /**
     * Searches head office for the transfers planned to this store and shows the one picked.
     */
    public void transferOrderSearch() {
        // Online status is checked before the receipt in progress is abandoned, so being offline
        // never costs the user the current receipt.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                    StoreParams.res.getString("Offline"), -1, 0);
            return;
        }
        if (!isVoid() && !checkExit()) {
            return;
        }
        tfTransferOrderSearch.clear();
        tfTransferOrderSearch.doSearch(this);
        if (tfTransferOrderSearch.getidx() > 0) {
            // The wait cursor is restored in finally even when populate throws.
            setCursor(StoreParams.waitCursor);
            try {
                populate(tfTransferOrderSearch.getText());
            } finally {
                setCursor(StoreParams.normalCursor);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Foot buttons

    /**
     * Prints the check list of the transfer or purchase order being received.
     */
    public void printCheckList() {
        // There is nothing to print until a transfer or order is loaded into transRoot.
        if (transRoot == null) {
            return;
        }
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Check"), false,
                sParams.getDocketConnection(), 0, false);
        r1.printTransferChecklist(transRoot);
        r1.close();
    }

    /**
     * Receives the barcodes scanned into or read from a file (one a line, barcode or barcode,qty).
     * The barcodes that could not be added are listed.
     */
    public void ImportBarcodes(Vector<String> barcodes) {
        // Null or empty input does nothing, not even clearing the barcode field.
        if (barcodes == null || barcodes.size() == 0) {
            return;
        }
        StringBuilder invalid = new StringBuilder();
        int invalidCount = 0;
        setCursor(StoreParams.waitCursor);
        try {
            for (String barcode : barcodes) {
                // Blank lines are skipped and not counted as invalid.
                if (barcode == null || barcode.trim().length() == 0) {
                    continue;
                }
                if (body().insertStyleLine(barcode.trim()) == -1) {
                    invalidCount++;
                    // Every failure is counted but only the first 20 are listed: 25 bad lines give
                    // a count of 25 and a list of 20.
                    if (invalidCount <= 20) {
                        invalid.append("\n").append(barcode.trim());
                    }
                }
            }
        } finally {
            setCursor(StoreParams.normalCursor);
        }
        body().tfBarcode.setText("");
        if (invalidCount > 0) {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Import_invalid_barcodes"),
                    invalidCount, invalid.toString()), StoreParams.res.getString("Import_from_file"), 1);
        }
        // Focus returns to the screen after any message.
        setFocus();
    }
}
