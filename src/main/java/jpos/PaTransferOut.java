/*
 * Builds the body of the transfer out screen. The barcode field walks from a style through colour
 * and size searches to one SKU's default barcode, which is added to the style table. The panel
 * also holds the destination (a store or a supplier), the connote and the total quantity. The
 * store and supplier lists are read once in jbInit, and later checked against a typed supplier
 * code or a transfer request's store. Entering the number picked by the transfer request search
 * loads that request instead, voiding any work in progress and filling the table with required
 * quantities that getIsOverReceipt later checks against.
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
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * Body of the transfer out screen (FrTransferOut): the items scanned out of the
 * store, and where they go: another store (transfer, 249), or back to a supplier
 * (direct stock return, 252). A transfer can also be made from a transfer request
 * raised by the receiving store.
 */
public class PaTransferOut extends JPanel {
    // search cache (at head office) of the open transfer requests
    static final long TRANSFER_REQUEST_CACHE = 691L;

    /**
     * Size picker for a colour with more than one SKU; its idx is used as a SKUIDX.
     */
    private SizeSearchField tfSize = new SizeSearchField() {

        // Only the first row's default barcode is used. With no row, or on a query error, barcode
        // stays empty, and insertStyleLine rejects the empty string, so nothing is added.
        public void actionValidate() {
            super.actionValidate();
            String barcode = "";
            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn,
                        "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + this.getidx())) {
                    if (sql.next()) {
                        barcode = sql.getString(1);
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
            // The barcode goes into the field as well as into the deferred insert, which later
            // sets the field to empty or to the invalid marker unless the barcode was empty.
            tfBarcode.clear();
            tfBarcode.setText(barcode);
            insertStyleLineLater(barcode);
        }

    };

    /**
     * Colour picker for a style with more than one colour; its idx is used as a CLRIDX.
     */
    private ClrSearchField tfClr = new ClrSearchField() {

        // The colour's SKUs decide the next step: two or more open the size search for this
        // colour, exactly one adds that SKU's default barcode, and none does nothing.
        public void actionValidate() {
            super.actionValidate();
            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn,
                        "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K "
                        + "WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + this.getidx())) {
                    if (sql.next()) {
                        String barcode = sql.getString(2);
                        // Only whether a second row exists matters, so a colour with 2 SKUs and
                        // one with 20 both go to the size search.
                        if (sql.next()) {
                            tfSize.search(this.getidx(), tfBarcode.getText(), this.getText());
                        } else {
                            tfBarcode.clear();
                            tfBarcode.setText(barcode);
                            insertStyleLineLater(barcode);
                        }
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }

    };

    BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {

        public void actionSearch() {
            // Does nothing unless frParent reports a signed in user, possibly after asking for a
            // sign in.
            if (frParent.isLoggedIn(true)) {
                // Marks that the next actionValidate follows a search started here; the flag is
                // cleared there, so one search gives one validation.
                search = true;
                // The invalid marker left by a failed insert is cleared first, so it is not
                // searched for.
                if (this.getText().equals(StoreParams.invalidBarcode)) {
                    this.setText("");
                }
                super.actionSearch();
                // Focus comes back with the text selected, so the next scan replaces it.
                this.requestFocus();
                this.selectAll();
            }
        }

        public void actionValidate() {
            // A validation not preceded by actionSearch returns at once.
            if (!search) {
                return;
            }
            search = false;
            // The invalid marker is not a product, so validation stops here.
            if (this.getText().equals(StoreParams.invalidBarcode)) {
                return;
            }
            super.actionValidate();
            try {
                // The field's idx is used as a STYLEIDX, and that style's colours are listed.
                try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C "
                        + "WHERE C.STYLEIDX = " + this.getidx())) {
                    if (sqlClr.next()) {
                        long clridx = sqlClr.getLong(1);
                        String clrname = sqlClr.getString(2);
                        // With more than one colour, the colour search takes over, and its
                        // actionValidate continues the chain.
                        if (sqlClr.next()) {
                            tfClr.search(this.getidx(), this.getText());
                        } else {
                            // With exactly one colour, its SKUs decide the next step, the same way
                            // as in the colour field.
                            try (SqlQuery sqlSku = new SqlQuery(sParams.conn,
                                    "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K "
                                    + "WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + clridx)) {
                                if (sqlSku.next()) {
                                    String apn = sqlSku.getString(2);
                                    // Two or more SKUs open the size search labelled with the
                                    // colour name; a single SKU is added at once by its default
                                    // barcode.
                                    if (sqlSku.next()) {
                                        tfSize.search(clridx, this.getText(), clrname);
                                    } else {
                                        tfBarcode.clear();
                                        this.setText(apn);
                                        insertStyleLineLater(apn);
                                    }
                                }
                            }
                        }
                    }
                    // Runs after every branch of the style query. apn was already passed by value
                    // to insertStyleLineLater, so clearing here does not change what gets
                    // inserted.
                    tfBarcode.clear();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }

    };

    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);

    private boolean search = false;

    /**
     * Lines being transferred; built in jbInit, where a model listener sends every change to
     * update.
     */
    StyleTable tblStyles;

    LabelNormal lTot = new LabelNormal();

    /**
     * Total of the table's quantities, written only by update; the field is disabled in jbInit.
     */
    DecimalField tfTot = new DecimalField(StoreParams.qtyFormat, 0);

    LabelSubHeading lFeedBack = new LabelSubHeading();

    /**
     * Shows the number of a loaded transfer request.
     */
    LabelSubHeading lFeedBack2 = new LabelSubHeading();

    LabelSubHeading lTo = new LabelSubHeading();

    /**
     * Destination store, searched through the store cache set in jbInit; visible unless the
     * destination is a supplier.
     */
    HintTextField tfWhse = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);

    private SearchPanel whseSearchPanel = new SearchPanel(tfWhse);

    /**
     * Active suppliers this store may use, read once in jbInit; searchSupplier and
     * validateSupplier work only from this list.
     */
    Vector<Reference> suppliers = new Vector<Reference>();

    HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE) {

        // the suppliers are held locally: search them with a list
        protected void actionSearch() {
            if (frParent.isLoggedIn(true)) {
                searchSupplier();
            }
        }

        protected void actionValidate() {
            // The code is validated again only when hasValueChanged reports a change.
            if (hasValueChanged()) {
                validateSupplier();
            }
        }

    };

    private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);

    LabelNormal lPurNum = new LabelNormal();

    TouchTextField tfPurNum = new TouchTextField();

    LabelNormal lConnote = new LabelNormal();

    TouchTextField tfConnote = new TouchTextField();

    /**
     * Its idx and text are compared with the barcode field in tfBarcode_actionPerformed, to tell a
     * picked request number from a scanned barcode.
     */
    BJTextField tfTransferReqSearch = new BJTextField();

    /**
     * This store plus the stores its security allows; getTransferOutStore checks a transfer
     * request's store against it.
     */
    private Vector<Store> stores = new Vector<Store>();

    private GridBagLayout gridBagLayout = new GridBagLayout();

    private FrTransferOut frParent;

    private StoreParams sParams;

    public PaTransferOut(FrTransferOut pfrParent) {
        frParent = pfrParent;
        sParams = frParent.sParams;
        try {
            // Errors in jbInit are logged, and the panel is left built only as far as it got.
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        String whseSec = Utils.GetWhseSecWhereSQL(sParams.conn, sParams.getStoreIdx(), Utils.TRANSFER_OUT_WORKGRPS, "W", Utils.FIREBIRD);
        // The security clause is wrapped as " AND (...)" when there is one, and is empty
        // otherwise.
        whseSec = (whseSec.length() > 0) ? " AND (" + whseSec + ") " : "";
        // The OR always keeps this store. The other branch is 1 = 1 followed by the security
        // clause, so with no clause every active store whose type is not V is listed, and with a
        // clause only the stores it allows. A query error is logged and leaves stores without
        // rows.
        try {
            // this store is kept too, for the store number of its own dockets
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME, W.STORENO "
                    + "FROM REFCODE R, WHSE W "
                    + "WHERE R.RCIDX = W.WIDX "
                    + "AND W.\"TYPE\" <> 'V' "
                    + "AND R.\"ACTIVE\" = 1 "
                    + "AND (R.RCIDX = " + sParams.getStoreIdx() + " OR (1 = 1 " + whseSec + ")) "
                    + "ORDER BY R.CODE")) {
                while (sql.next()) {
                    stores.add(new Store(sql.getString(3), sql.getString(2), sql.getString(4), sql.getLong(1)));
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        // Suppliers get their own work group clause, wrapped inside the query text only when it is
        // not empty.
        String supplierSec = Utils.GetWhseSecWhereSQL(sParams.conn, sParams.getStoreIdx(), Utils.SUPPLIER_WORKGRPS, "S", Utils.FIREBIRD);
        try {
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT S.SUPPLIERIDX, S.CODE, S.NAME "
                    + "FROM SUPPLIER S "
                    + "WHERE S.\"ACTIVE\" = 1 "
                    + (supplierSec.length() > 0 ? "AND (" + supplierSec + ") " : "")
                    + "ORDER BY S.CODE")) {
                while (sql.next()) {
                    suppliers.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        // The store search leaves out this store and stores whose close date is already past, and
        // applies the same security clause as the stores list.
        tfWhse.setCache(sParams.cacher, 985, "3798,3797", "", "R.RCIDX <> " + sParams.getStoreIdx() + " "
                + " AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP) "
                + whseSec);
        tfWhse.setSearchKey(KeyEvent.VK_F12);
        tfWhse.searchWithEnter(true);
        tfWhse.setShowSearchForOneResult(true);
        tfWhse.setFieldWidth(200);

        tfSupplier.setSearchKey(KeyEvent.VK_F12);
        tfSupplier.setFieldWidth(200);
        // Enter in the supplier field also validates the typed code, besides actionValidate.
        tfSupplier.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                validateSupplier();
            }

        });

        // Transfer requests are limited to headers whose TO_WIDX is this store.
        tfTransferReqSearch.setCache(sParams.cacher, sParams.iconn, TRANSFER_REQUEST_CACHE, "", "",
                "H.TR_TYPE = 691 AND H.TO_WIDX = " + sParams.getStoreIdx());

        tblStyles = new StyleTable(frParent, null);
        // Every table model change goes to update, which keeps the total and the parent's buttons
        // current.
        tblStyles.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                update();
            }

        });

        this.setLayout(gridBagLayout);
        tfBarcode.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                tfBarcode_focusGained(e);
            }

        });
        // Enter in the barcode field either loads a transfer request or inserts the scanned
        // barcode.
        tfBarcode.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }

        });
        tfTot.setEnabled(false);
        tfTot.setFieldWidth(80);
        tfPurNum.setFieldWidth(150);
        // The purchase number field starts hidden.
        tfPurNum.setVisible(false);
        tfConnote.setFieldWidth(200);
        lTot.setText(StoreParams.res.getString("Total_Qty"));
        lConnote.setText(StoreParams.res.getString("Con_note"));
        lFeedBack.setText(StoreParams.res.getString("Transfer"));

        this.add(lFeedBack,
                new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(lFeedBack2,
                new GridBagConstraints(2, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(barcodeSearchPanel,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 10, 0), 0, 0));
        this.add(lTo,
                new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        // The store and supplier panels share cell (4,1); setToField makes exactly one of them
        // visible.
        this.add(whseSearchPanel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(supplierSearchPanel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(lPurNum,
                new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(tfPurNum,
                new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(lConnote,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 10, 10, 10), 0, 0));
        this.add(tfConnote,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(tblStyles.getScrollPane(),
                new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 10, 0, 10), 0, 0));
        // tfClr, tfSize and lTot share cell (3,4); the two search fields are hidden just after the
        // layout.
        this.add(tfClr,
                new GridBagConstraints(3, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 10), 0, 0));
        this.add(tfSize,
                new GridBagConstraints(3, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 10), 0, 0));
        this.add(lTot,
                new GridBagConstraints(3, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(tfTot,
                new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));

        tfClr.setVisible(false);
        tfSize.setVisible(false);
        // The screen starts as a store transfer: the store panel shows and the supplier field is
        // cleared.
        setToField(TransTypes.TRANSOUT);

        setFocusCycleRoot(true);
        // Components handed to PosFocusTraversalPolicy in order: barcode, store, supplier,
        // purchase number, connote, table, barcode again, then the heading's sign in button.
        Vector<Component> v = new Vector<>();
        v.add(tfBarcode);
        v.add(tfWhse);
        v.add(tfSupplier);
        v.add(tfPurNum);
        v.add(tfConnote);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(frParent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /** Shows the store to transfer to, or the supplier for a direct stock return. */
    protected void setToField(int transType) {
        // Only a direct stock return goes to a supplier; any other type, such as TRANSOUT, shows
        // the store field. The field being hidden is cleared, so its earlier value does not stay
        // behind.
        boolean toSupplier = (transType == TransTypes.STKPORETURN);
        lTo.setText(StoreParams.res.getString(toSupplier ? "Supplier" : "To"));
        whseSearchPanel.setVisible(!toSupplier);
        supplierSearchPanel.setVisible(toSupplier);
        if (!toSupplier) {
            tfSupplier.clear();
        } else {
            tfWhse.clear();
        }
    }

    private void searchSupplier() {
        // With no suppliers there is nothing to choose, and the field keeps what was typed.
        if (suppliers.size() == 0) {
            return;
        }
        Object[] list = suppliers.toArray();
        // Every supplier is listed with the first one preselected; a null result leaves the field
        // unchanged.
        Reference supplier = (Reference) DlgList.showDialog(frParent, StoreParams.res.getString("Supplier"),
                StoreParams.res.getString("Supplier"), list, list[0]);
        if (supplier != null) {
            tfSupplier.setAll(supplier.getIdx(), supplier.getCode(), supplier.getName());
            tfPurNum.requestFocus();
        }
    }

    /** A supplier code typed in is matched against the suppliers list. */
    private void validateSupplier() {
        // An empty code clears the supplier. Otherwise the first supplier whose code matches
        // ignoring case is taken, so "ab1" picks code "AB1"; with no match the full list opens.
        String code = tfSupplier.getText().trim();
        if (code.length() == 0) {
            tfSupplier.clear();
            return;
        }
        for (int i = 0; i < suppliers.size(); i++) {
            if (suppliers.elementAt(i).getCode().equalsIgnoreCase(code)) {
                tfSupplier.setAll(suppliers.elementAt(i).getIdx(), suppliers.elementAt(i).getCode(),
                        suppliers.elementAt(i).getName());
                tfPurNum.requestFocus();
                return;
            }
        }
        searchSupplier();
    }

    private void insertStyleLineLater(final String barcode) {
        // Runs insertStyleLine on the event thread after the current event has been handled,
        // rather than inside the search field's validation.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                insertStyleLine(barcode);
            }

        });
    }

    protected boolean insertStyleLine(String barcode) {
        // Empty text and the invalid marker are never inserted and return false.
        if (barcode.equals("") || barcode.equals(StoreParams.invalidBarcode)) {
            return false;
        }
        try {
            // A -1 from addEAN is treated as an invalid barcode: the field shows the marker,
            // selected, for the next scan. Both outcomes return true; only a NumberFormatException
            // returns false.
            if (tblStyles.addEAN(barcode) == -1) {
                tfBarcode.setText(StoreParams.invalidBarcode);
                tfBarcode.selectAll();
            } else {
                tfBarcode.setText("");
            }
            return true;
        } catch (NumberFormatException n) {
            return false;
        }
    }

    /**
     * Scanned barcode, or the number of the transfer request picked by the
     * transfer request search (FrTransferOut.transferReqSearch).
     */
    protected void tfBarcode_actionPerformed(Object e) {
        // The wait cursor is put back in finally, even when loading or inserting throws.
        frParent.setCursor(StoreParams.waitCursor);
        try {
            // The text counts as a request number only when the request search holds a pick (idx >
            // 0) with the same text, say both "1042"; otherwise it is treated as a scan. After an
            // insert that returns true, focus stays here with the text selected.
            if (tfTransferReqSearch.getidx() > 0 && tfBarcode.getText().equals(tfTransferReqSearch.getText())) {
                loadTransferRequest();
            } else if (insertStyleLine(tfBarcode.getText())) {
                tfBarcode.requestFocus();
                tfBarcode.selectAll();
            }
        } finally {
            frParent.setCursor(StoreParams.normalCursor);
        }
    }

    /** Loads the picked transfer request: its lines become the required quantities. */
    private void loadTransferRequest() {
        // The number is read before the request search is cleared.
        String number = tfTransferReqSearch.getText();
        tfTransferReqSearch.clear();
        tfBarcode.setText("");
        // Any lines, or a request already loaded, are voided first, so the request starts on an
        // empty screen.
        if (tblStyles.getRowCount() > 0 || frParent.tr_vhidx != -1) {
            frParent.voidTrans(false);
        }
        Element root = sParams.OnlineQueryProvider.getOnlineQuery("trans", number).getXML();
        // Without XML a message is shown only when offline; an online failure returns with no
        // message.
        if (root == null) {
            if (!sParams.checkIConn()) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"),
                        StoreParams.res.getString("Offline"), -1, 0);
            }
            return;
        }
        try {
            Store store = null;
            // A request naming a store must name one in stores, or loading stops with a security
            // message. A request with no widx attribute is loaded without setting the store.
            if (root.getAttribute("widx") != null) {
                store = getTransferOutStore(root.getAttribute("widx").getLongValue());
                if (store == null) {
                    DlgMessage.showMessage(frParent, java.text.MessageFormat.format(
                            StoreParams.res.getString("Unable_retrieve_no_security"), "\n"),
                            StoreParams.res.getString("Error"), 0);
                    return;
                }
            }
            // The required quantity column is shown before populate fills it. If populate fails,
            // the table is cleared and the barcode field shows the error text.
            tblStyles.showTrOutReqCol(true);
            if (!tblStyles.populate(root)) {
                tblStyles.clear();
                tfBarcode.setText(StoreParams.res.getString("Error_loading"));
                return;
            }
            // Stored on the parent screen: transRoot lets receiptAll run, tr_vhidx (-1 when the
            // attribute is absent) turns on the over transfer check, and tr_number falls back to
            // the number searched for.
            frParent.transRoot = root;
            frParent.tr_vhidx = root.getAttribute("vhidx") != null ? root.getAttribute("vhidx").getLongValue() : -1;
            frParent.tr_number = root.getAttribute("trans_number") != null
                    ? root.getAttribute("trans_number").getValue() : number;
            if (store != null) {
                tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
            }
            lFeedBack2.setText(StoreParams.res.getString("Transfer_Request") + " " + frParent.tr_number);
            frParent.setButtons();
        } catch (Exception ex) {
            // Attribute parse errors are logged; values already set on the parent stay set.
            PosUtils.logError(ex);
        }
    }

    /** Sends the required quantity of every line of the transfer request. */
    protected void receiptAll() {
        // Runs only with a loaded request. After setQtys, fireTableDataChanged makes the view and
        // the model's listeners pick up the new quantities.
        if (frParent.transRoot != null) {
            tblStyles.setQtys();
            tblStyles.model.fireTableDataChanged();
        }
    }

    /** More sent than the transfer request asked for is not allowed. */
    protected boolean getIsOverReceipt() {
        // Without a loaded request there is no required quantity to go over.
        if (frParent.tr_vhidx == -1) {
            return false;
        }
        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            // Only StyleLine rows are checked; other row objects are skipped.
            if (tblStyles.model.getItemAt(i) instanceof StyleLine) {
                StyleLine line = (StyleLine) tblStyles.model.getItemAt(i);
                // The first line over its required quantity ends the check, for example required 5
                // and sent 6, and is selected for correction. Equal quantities pass.
                if (line.getQty() > line.getReqQty()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("You_cannot_over_transfer"),
                            StoreParams.res.getString("Stop"), 0);
                    tblStyles.changeSelection(i, 0, false, false);
                    return true;
                }
            }
        }
        return false;
    }

    protected Vector<Object> delLines() {
        return tblStyles.delLines();
    }

    /** The store with this index, if this store may transfer to it (or it is this store). */
    protected Store getTransferOutStore(long widx) {
        // Linear search by index; returns null when the store is not in stores, including when the
        // stores query failed.
        for (int i = 0; i < stores.size(); i++) {
            if (stores.elementAt(i).getWidx() == widx) {
                return stores.elementAt(i);
            }
        }
        return null;
    }

    protected void update() {
        tfTot.setText(tblStyles.getQty());
        // setButtons runs only once the parent has a foot panel.
        if (frParent.paFoot != null) {
            frParent.setButtons();
        }
    }

    private void tfBarcode_focusGained(FocusEvent e) {
        // Selecting all lets a new scan replace the previous text.
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANSearch);
    }

}
