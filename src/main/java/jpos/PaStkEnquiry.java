/*
 * Shows the quantity of one kind of stock for a style in every permitted store, one row per store
 * and colour, with a column per size and a total column. A barcode or style code leads to
 * loadStyle, which rebuilds the colour, size and SKU tables, resets the table columns and calls
 * populate for stock on hand. populate sends an online query, places each returned SKU quantity in
 * a row and size column through those tables, and sorts the rows. The selected cell is turned back
 * into a SKU for the sell and transfer request actions, which open other screens through the
 * parent frame's menu. The allowed stores and the store objects are cached for the panel's
 * lifetime, while reset clears only the style state.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.SearchPanel;
import jpos.transreq.FrTransferRequest;
import jpos.transreq.PaTransferRequest;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * Body of the stock enquiry screen (FrStkEnquiry): the stock of a style in every
 * store this store may look at, by colour and size. Stock levels of all stores are
 * held by head office, so each kind of stock (on hand, in transit, on layby,
 * reserved, on order, ...) is asked for online.
 */
public class PaStkEnquiry extends JPanel {
    GridBagLayout gridBagLayout = new GridBagLayout();
    FrStkEnquiry frParent;
    StoreParams sParams;

    String sStyleCode = "";
    String sStyleName = "";
    /**
     * Set by populate to the effective type; stockAdjustment acts only when this is SOH.
     */
    FrStkEnquiry.StockType currentStockType = FrStkEnquiry.StockType.NONE;

    /**
     * -1 means no style is loaded; it is set only after loadStyle has read the style, and populate
     * refuses values of 0 or less.
     */
    private long styleidx = -1;
    /**
     * Set by actionSearch and used up by actionValidate, so validation follows only a search.
     */
    private boolean search = false;

    /**
     * Decides which store columns appear, the header of the reference column and the sort order;
     * each StkEnquiryStore is also built with it.
     */
    private StkEnquirySettings settings = new StkEnquirySettings();
    /**
     * One StkEnquiryStore per store index, kept across styles.
     */
    private Hashtable<Long, StkEnquiryStore> storeCache = new Hashtable<Long, StkEnquiryStore>();
    /**
     * Null until the first populate with a style, then kept for the panel's lifetime.
     */
    private Set<Long> allowedStores = null;

    // the colours and sizes of the style
    private Vector<Long> clrIdxs = new Vector<Long>();
    private Vector<String> clrCodes = new Vector<String>();
    /**
     * A size's position here is its offset from the first size column.
     */
    private Vector<String> sizes = new Vector<String>();
    // skuidx by "clridx,size"
    private Hashtable<String, Long> skus = new Hashtable<String, Long>();
    // size position by skuidx
    private Hashtable<Long, Integer> skuSize = new Hashtable<Long, Integer>();
    /**
     * Colour position by skuidx.
     */
    private Hashtable<Long, Integer> skuClr = new Hashtable<Long, Integer>();

    BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {

        // When logged in, marks a search, removes the invalid-barcode marker so the search starts
        // empty, then runs the search and returns focus to the field.
        public void actionSearch() {
            if (frParent.isLoggedIn(true)) {
                search = true;
                if (this.getText().equals(StoreParams.invalidBarcode)) {
                    this.setText("");
                }
                super.actionSearch();
                this.requestFocus();
                this.selectAll();
            }
        }

        public void actionValidate() {
            if (!search) {
                return;
            }
            search = false;
            // The invalid-barcode marker is never looked up; a found item with a positive index is
            // loaded with no colour (-1).
            if (this.getText().equals(StoreParams.invalidBarcode)) {
                return;
            }
            super.actionValidate();
            if (this.getidx() > 0) {
                long idx = this.getidx();
                tfBarcode.clear();
                loadStyle(idx, -1);
            }
        }

    };

    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
    LabelSubHeading lFeedBack = new LabelSubHeading();
    LabelSubHeading lStockType = new LabelSubHeading();
    StockTableModel stockModel = new StockTableModel();
    PosTable tblStock;

    /** One line of the enquiry: a colour of the style in a store. */
    class StockLine {
        StkEnquiryStore store;
        int clr;
        double[] qtys;

        StockLine(StkEnquiryStore pstore, int pclr) {
            store = pstore;
            clr = pclr;
            qtys = new double[sizes.size()];
        }

        double getTotal() {
            double tot = 0;
            for (int i = 0; i < qtys.length; i++) {
                tot += qtys[i];
            }
            return tot;
        }
    }

    /**
     * Columns are the optional store columns, then colour, one per size, then total: with code and
     * name shown and 3 sizes, columns 0-1 are store, 2 colour, 3-5 sizes, 6 total, 7 in all.
     */
    class StockTableModel extends AbstractTableModel {
        Vector<StockLine> data = new Vector<StockLine>();
        Vector<String> storeCols = new Vector<String>();

        /**
         * Rebuilt from settings on each call; callers fire the structure change.
         */
        void setColumns() {
            storeCols.clear();
            if (settings.isShowWhseCode()) storeCols.add("CODE");
            if (settings.isShowWhseName()) storeCols.add("NAME");
            if (settings.isShowWhseRef()) storeCols.add("REF");
        }

        int getClrColumn() {
            return storeCols.size();
        }

        int getFirstSizeColumn() {
            return storeCols.size() + 1;
        }

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return getFirstSizeColumn() + sizes.size() + 1;
        }

        public String getColumnName(int col) {
            if (col < storeCols.size()) {
                String col1 = storeCols.elementAt(col);
                if (col1.equals("CODE")) return StoreParams.res.getString("Store");
                if (col1.equals("NAME")) return StoreParams.res.getString("Name");
                // The third store column is headed with the configured reference group name.
                return settings.getWhseRefGroup();
            }
            if (col == getClrColumn()) return StoreParams.res.getString("Colour");
            if (col == getColumnCount() - 1) return StoreParams.res.getString("Total");
            return sizes.elementAt(col - getFirstSizeColumn());
        }

        public Object getValueAt(int row, int col) {
            if (row < 0 || row >= data.size()) return "";
            StockLine line = data.elementAt(row);
            if (col < storeCols.size()) {
                String col1 = storeCols.elementAt(col);
                if (col1.equals("CODE")) return line.store.getStoreCode();
                if (col1.equals("NAME")) return line.store.getStoreName();
                return line.store.getDisplayRefCode();
            }
            if (col == getClrColumn()) return clrCodes.elementAt(line.clr);
            if (col == getColumnCount() - 1) return new PosDouble(line.getTotal());
            double qty = line.qtys[col - getFirstSizeColumn()];
            // Zero quantities show blank; the total always shows.
            return (qty == 0) ? "" : new PosDouble(qty);
        }
    }

    public PaStkEnquiry(FrStkEnquiry pfrParent) {
        frParent = pfrParent;
        // sParams comes from the frame, so it must be set before jbInit.
        sParams = frParent.sParams;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout);

        tblStock = new PosTable(frParent, stockModel);
        // Size columns keep fixed widths and the table scrolls sideways when there are many sizes.
        tblStock.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblStock.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cell selection lets the selected column choose the size in getSelectedSku.
        tblStock.setCellSelectionEnabled(true);
        tblStock.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click runs the frame's openItem.
                if (e.getClickCount() > 1) {
                    frParent.openItem();
                }
            }
        });
        // Sets the columns for the empty table: store and colour columns, then only the total.
        setColumnFormats();

        tfBarcode.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfBarcode.selectAll();
                frParent.setStatusMsg(StatusBar.status_EANSearch);
            }
        });
        // Enter in the field starts the lookup.
        tfBarcode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }
        });

        this.add(barcodeSearchPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
        this.add(lFeedBack, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 10, 10), 0, 0));
        this.add(lStockType, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));
        this.add(tblStock.getScrollPane(), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        // Focus moves between the barcode field and the table, with the field repeated at the end
        // of the list.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(tfBarcode);
        v.add(tblStock);
        v.add(tfBarcode);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Must run after sizes or settings change. The structure change can replace the table's
     * columns, so widths and renderers are set after it: store columns 120, colour 80, sizes and
     * total 60 with the centred quantity format.
     */
    private void setColumnFormats() {
        stockModel.setColumns();
        stockModel.fireTableStructureChanged();
        for (int i = 0; i < stockModel.getColumnCount(); i++) {
            if (i <= stockModel.getClrColumn()) {
                tblStock.getColumnModel().getColumn(i).setPreferredWidth(i == stockModel.getClrColumn() ? 80 : 120);
                tblStock.getColumnModel().getColumn(i).setHeaderRenderer(tblStock.headerLeftRen);
            } else {
                tblStock.getColumnModel().getColumn(i).setPreferredWidth(60);
                tblStock.getColumnModel().getColumn(i).setHeaderRenderer(tblStock.headerCenterRen);
                tblStock.renderer.setColumnFormat(i, StoreParams.qtyFormat, SwingConstants.CENTER);
            }
        }
    }

    /** A barcode scanned, or a style code typed in. */
    void tfBarcode_actionPerformed(ActionEvent e) {
        // The text is first read as a barcode giving style and colour, then as an active style
        // code; if neither matches, the field shows the invalid marker, selected. The wait cursor
        // is restored on every path by the finally block.
        if (!frParent.isLoggedIn(true)) return;
        String code = tfBarcode.getText().trim();
        if (code.length() == 0 || code.equals(StoreParams.invalidBarcode)) return;
        frParent.setCursor(StoreParams.waitCursor);
        try {
            long foundStyle = -1;
            long foundClr = -1;
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT C.STYLEIDX, C.CLRIDX FROM BARCODE B, SKU K, CLR C "
                    + "WHERE B.CODE = ? AND K.SKUIDX = B.SKUIDX AND C.CLRIDX = K.CLRIDX", code)) {
                if (sql.next()) {
                    foundStyle = sql.getLong(1);
                    foundClr = sql.getLong(2);
                }
            }
            if (foundStyle == -1) {
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT S.STYLEIDX FROM STYLE S "
                        + "WHERE S.STYLECODE = ? AND S.\"ACTIVE\" = 1", code)) {
                    if (sql.next()) {
                        foundStyle = sql.getLong(1);
                    }
                }
            }
            if (foundStyle == -1) {
                tfBarcode.setText(StoreParams.invalidBarcode);
                tfBarcode.selectAll();
                return;
            }
            tfBarcode.setText("");
            loadStyle(foundStyle, foundClr);
        } catch (Exception ex) {
            PosUtils.logError(ex);
        } finally {
            frParent.setCursor(StoreParams.normalCursor);
        }
    }

    /** Loads the colours and sizes of a style, then shows its stock on hand. */
    private void loadStyle(long pstyleidx, long pclridx) {
        // reset runs first, so a failed or unknown style leaves an empty panel with styleidx at
        // -1, and populate then refuses.
        reset();
        try {
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT S.STYLECODE, S.NAME FROM STYLE S WHERE S.STYLEIDX = ?",
                    pstyleidx)) {
                if (!sql.next()) return;
                sStyleCode = sql.getString(1);
                sStyleName = sql.getString(2);
            }
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, C.CLRIDX, C.CLRCODE, K.SIZEVAL "
                    + "FROM CLR C, SKU K "
                    + "WHERE C.STYLEIDX = ? AND K.CLRIDX = C.CLRIDX AND K.\"ACTIVE\" = 1 "
                    + "ORDER BY K.SIZESEQ, C.CLRCODE", pstyleidx)) {
                // Rows come ordered by size sequence then colour code, so both lists take
                // first-seen order: rows (S, red), (S, blue), (M, red) give sizes [S, M] and
                // colours [red, blue].
                while (sql.next()) {
                    long clridx = sql.getLong(2);
                    // A SKU with no size value is shown under "Each".
                    String size = sql.getString(4) == null ? StoreParams.res.getString("Each") : sql.getString(4);
                    if (!clrIdxs.contains(clridx)) {
                        clrIdxs.add(clridx);
                        clrCodes.add(sql.getString(3));
                    }
                    if (!sizes.contains(size)) {
                        sizes.add(size);
                    }
                    skus.put(clridx + "," + size, sql.getLong(1));
                    skuSize.put(sql.getLong(1), sizes.indexOf(size));
                    skuClr.put(sql.getLong(1), clrIdxs.indexOf(clridx));
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return;
        }
        // Only reached when both queries succeeded.
        styleidx = pstyleidx;
        lFeedBack.setText(sStyleCode + " " + sStyleName);
        setColumnFormats();
        frParent.refreshImage();
        populate(FrStkEnquiry.StockType.SOH);
    }

    /** The stores whose stock this store may see. */
    private Set<Long> getAllowedStores() {
        // Computed once. The store itself is always included, plus the stores matched by the
        // security clause from Utils; when that clause is empty, "1 = 1" lets every store in. A
        // query failure is logged and whatever was read is kept.
        if (allowedStores == null) {
            allowedStores = new HashSet<Long>();
            String sec = Utils.GetWhseSecWhereSQL(sParams.conn, sParams.getStoreIdx(), Utils.STOCK_ENQUIRY_WORKGRPS, "W",
                    Utils.FIREBIRD);
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT W.WIDX FROM WHSE W "
                    + "WHERE W.WIDX = " + sParams.getStoreIdx() + (sec.length() > 0 ? " OR (" + sec + ")" : " OR 1 = 1"))) {
                while (sql.next()) {
                    allowedStores.add(sql.getLong(1));
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
        return allowedStores;
    }

    /**
     * Creates the store object on first use with the current settings and reuses it afterwards.
     */
    private StkEnquiryStore getStore(long widx) {
        StkEnquiryStore store = storeCache.get(widx);
        if (store == null) {
            store = new StkEnquiryStore(widx, settings);
            storeCache.put(widx, store);
        }
        return store;
    }

    /**
     * Asks head office for the stock of the current style of the given kind:
     * query "stkenq" with "type,styleidx,widx", answered by
     * &lt;store widx=".."&gt;&lt;sku skuidx=".."&gt;qty&lt;/sku&gt;...&lt;/store&gt;...
     */
    public boolean populate(FrStkEnquiry.StockType stockType) {
        // The table, label and adjustment button are updated before any check, so a refused call
        // still shows the new type over an empty table. Returns false with no style, when offline
        // (after a message), on a null reply or on an error.
        FrStkEnquiry.StockType type = frParent.getEffectiveStockType(stockType);
        stockModel.data.clear();
        stockModel.fireTableDataChanged();
        currentStockType = type;
        frParent.controlStockAdjustmentButton(type);
        lStockType.setText(getStockTypeText(type));
        if (styleidx <= 0) {
            return false;
        }
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"),
                    StoreParams.res.getString("Offline"), -1, 0);
            return false;
        }
        frParent.setCursor(StoreParams.waitCursor);
        try {
            // E.g. stock on hand for style 1001 at store 7 sends "SOH,1001,7".
            Element root = sParams.OnlineQueryProvider.getOnlineQuery("stkenq",
                    type.name() + "," + styleidx + "," + sParams.getStoreIdx()).getXML();
            if (root == null) {
                return false;
            }
            Set<Long> allowed = getAllowedStores();
            List<?> stores = root.getChildren("store");
            for (int i = 0; i < stores.size(); i++) {
                Element storeEle = (Element) stores.get(i);
                long widx = storeEle.getAttribute("widx").getLongValue();
                // Stores outside the allowed set are skipped.
                if (!allowed.contains(widx)) continue;
                StkEnquiryStore store = getStore(widx);
                // Rows for this store, one per colour.
                Hashtable<Integer, StockLine> lines = new Hashtable<Integer, StockLine>();
                List<?> skuEles = storeEle.getChildren("sku");
                for (int j = 0; j < skuEles.size(); j++) {
                    Element skuEle = (Element) skuEles.get(j);
                    long skuidx = skuEle.getAttribute("skuidx").getLongValue();
                    double qty = PosUtils.doubleValInternal(skuEle.getText());
                    // Zero quantities and SKUs not in the loaded style are skipped, so a store
                    // with no stock adds no row.
                    if (qty == 0 || !skuSize.containsKey(skuidx)) continue;
                    int clr = skuClr.get(skuidx);
                    StockLine line = lines.get(clr);
                    if (line == null) {
                        line = new StockLine(store, clr);
                        lines.put(clr, line);
                    }
                    // Repeated entries for a SKU add up.
                    line.qtys[skuSize.get(skuidx)] += qty;
                }
                // Rows are added in colour order; sortLines sets the final order.
                for (int clr = 0; clr < clrIdxs.size(); clr++) {
                    if (lines.containsKey(clr)) {
                        stockModel.data.add(lines.get(clr));
                    }
                }
            }
            sortLines();
            stockModel.fireTableDataChanged();
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        } finally {
            frParent.setCursor(StoreParams.normalCursor);
        }
    }

    private void sortLines() {
        // Store totals are worked out first for the default sort, which puts the store with most
        // stock first: store A at 10 and B at 25 puts B's rows before A's. Ties fall back to store
        // index, then colour, so a store's rows stay together in colour order.
        final Hashtable<Long, Double> storeTotals = new Hashtable<Long, Double>();
        for (StockLine line : stockModel.data) {
            Double tot = storeTotals.get(line.store.getWidx());
            storeTotals.put(line.store.getWidx(), (tot == null ? 0 : tot) + line.getTotal());
        }
        Collections.sort(stockModel.data, new Comparator<StockLine>() {
            public int compare(StockLine a, StockLine b) {
                int result = 0;
                switch (settings.getSortBy()) {
                    case WHSE_CODE:
                        result = a.store.getStoreCode().compareTo(b.store.getStoreCode());
                        break;
                    case WHSE_NAME:
                        result = a.store.getStoreName().compareTo(b.store.getStoreName());
                        break;
                    case WHSE_REF:
                        result = a.store.getDisplayRefCode().compareTo(b.store.getDisplayRefCode());
                        break;
                    default:
                        result = Double.compare(storeTotals.get(b.store.getWidx()), storeTotals.get(a.store.getWidx()));
                        break;
                }
                if (result == 0) result = Long.compare(a.store.getWidx(), b.store.getWidx());
                if (result == 0) result = a.clr - b.clr;
                return result;
            }
        });
    }

    private String getStockTypeText(FrStkEnquiry.StockType type) {
        // The three order types share one label; NONE and any other type give an empty label.
        switch (type) {
            case SOH: return StoreParams.res.getString("F4_SOH");
            case IN_TRANSIT: return StoreParams.res.getString("F5_TRANS");
            case LAYBY: return StoreParams.res.getString("F6_Layby");
            case RESERVED: return StoreParams.res.getString("F8_Reserved");
            case INCOMING_ORDERS:
            case PURCH_ORDERS:
            case TRANS_PENDING: return StoreParams.res.getString("F11_IncOrders");
            case CUST_ORDERS: return StoreParams.res.getString("Cust_Orders");
            case CUST_ORDERS_PACKED: return StoreParams.res.getString("Cust_Orders_Packed");
            default: return "";
        }
    }

    /** The sku of the selected cell (or of the selected line when its colour has one size). */
    private long getSelectedSku() {
        int row = tblStock.getSelectedRow();
        if (row < 0 || row >= stockModel.data.size()) {
            return -1;
        }
        StockLine line = stockModel.data.elementAt(row);
        long clridx = clrIdxs.elementAt(line.clr);
        // Store, colour and total columns give an offset outside the size range.
        int col = tblStock.getSelectedColumn() - stockModel.getFirstSizeColumn();
        if (col >= 0 && col < sizes.size()) {
            // A size cell gives that colour and size's SKU, or -1 when that combination does not
            // exist.
            Long skuidx = skus.get(clridx + "," + sizes.elementAt(col));
            return skuidx == null ? -1 : skuidx;
        }
        // Otherwise the colour's only SKU is used: a colour with S alone gives the S SKU, while S
        // and M (or none) give -1.
        long found = -1;
        for (int i = 0; i < sizes.size(); i++) {
            Long skuidx = skus.get(clridx + "," + sizes.elementAt(i));
            if (skuidx != null) {
                if (found != -1) return -1;
                found = skuidx;
            }
        }
        return found;
    }

    /**
     * Shows a message when no SKU can be found; callers still check the result.
     */
    private long getSelectedSkuOrTell(FrStkEnquiry fr) {
        long skuidx = getSelectedSku();
        if (skuidx <= 0) {
            DlgMessage.showMessage(fr, StoreParams.res.getString("select_item"), StoreParams.res.getString("Stop"), 0);
        }
        return skuidx;
    }

    /** Sells the selected item: it is scanned into the sales screen. */
    public void openItem(FrStkEnquiry fr) {
        // Nothing happens without a default barcode; otherwise the barcode is typed into the sales
        // body of the frame from openFrame(1, ...) and its handler runs with a null event.
        long skuidx = getSelectedSkuOrTell(fr);
        if (skuidx <= 0) return;
        String barcode = "";
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB WHERE DB.SKUIDX = ?", skuidx)) {
            if (sql.next()) {
                barcode = sql.getString(1);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        if (barcode.length() == 0) return;
        PosFrame sales = fr.menu.openFrame(1, true, fr.getUser());
        if (sales != null && sales.paBody instanceof PaSales) {
            ((PaSales) sales.paBody).tfBarcode.setText(barcode);
            ((PaSales) sales.paBody).tfBarcode_actionPerformed(null);
        }
    }

    /** Requests the selected item from the store of the selected line (transfer request). */
    public void requestItem(FrStkEnquiry fr) {
        long skuidx = getSelectedSkuOrTell(fr);
        if (skuidx <= 0) return;
        // A positive SKU means a valid row is selected, so this index is in range.
        long widx = stockModel.data.elementAt(tblStock.getSelectedRow()).store.getWidx();
        PosFrame request = fr.menu.openFrame(9, true, fr.getUser());
        if (request instanceof FrTransferRequest && request.paBody instanceof PaTransferRequest) {
            PaTransferRequest body = (PaTransferRequest) request.paBody;
            // The own store is not preselected; other stores are picked from the request body's
            // list, and no match keeps its default.
            if (widx != sParams.getStoreIdx()) {
                for (Reference store : body.getStores()) {
                    if (store.getIdx() == widx) {
                        body.setSelectedStore(store);
                        break;
                    }
                }
            }
            body.addSku(skuidx);
        }
    }

    /** Stock on hand is adjusted on the stock take screen. */
    public void stockAdjustment(FrStkEnquiry fr) {
        // Acts only while stock on hand is shown.
        if (currentStockType != FrStkEnquiry.StockType.SOH) return;
        fr.menu.openFrame(5, true, fr.getUser());
    }

    /**
     * Clears the style data, rows, type and labels, then rebuilds the columns for no sizes; the
     * structure change fired there also covers the cleared rows. allowedStores and storeCache are
     * kept.
     */
    public void reset() {
        styleidx = -1;
        sStyleCode = "";
        sStyleName = "";
        clrIdxs.clear();
        clrCodes.clear();
        sizes.clear();
        skus.clear();
        skuSize.clear();
        skuClr.clear();
        stockModel.data.clear();
        currentStockType = FrStkEnquiry.StockType.NONE;
        lFeedBack.setText("");
        lStockType.setText("");
        setColumnFormats();
        tfBarcode.setText("");
        frParent.refreshImage();
    }
}
