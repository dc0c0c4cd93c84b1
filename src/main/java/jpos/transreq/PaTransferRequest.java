/*
 * Builds the panel where a transfer request is entered. A barcode field adds lines to a style
 * table, a totals row sits beneath it, and a field labelled From picks a warehouse. A barcode
 * lookup goes through the colour field and then the size field. Each of those opens its search
 * only when the database returns more than one match; a single match becomes its default barcode
 * and is queued through insertStyleLineLater. The warehouse list is loaded once in jbInit and
 * matched by index in getSelectedStore. Table changes call back into the owning frame, which must
 * be an FrTransferRequest.
 */
package jpos.transreq;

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

import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.StyleTable;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class PaTransferRequest extends JPanel {

    /**
     * When a size is chosen, looks up that SKU's default barcode, shows it in the barcode field
     * and queues it for insertion. If there is no row or the query fails, an empty string is
     * queued, and insertStyleLine ignores it.
     */
    private SizeSearchField tfSize = new SizeSearchField() {

        public void actionValidate() {
            super.actionValidate();
            String barcode = "";
            try {
                try (
                        SqlQuery sql = new SqlQuery(sParams.conn,
                                "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + this.getidx())) {
                    if (sql.next()) {
                        barcode = sql.getString(1);
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
            tfBarcode.clear();
            tfBarcode.setText(barcode);
            insertStyleLineLater(barcode);
        }

    };

    /**
     * When a colour is picked, reads the default barcodes of that colour's SKUs. Two or more rows
     * open the size search, exactly one is added directly, and none does nothing.
     */
    private ClrSearchField tfClr = new ClrSearchField() {

        public void actionValidate() {
            super.actionValidate();
            try {
                try (
                        SqlQuery sql = new SqlQuery(sParams.conn,
                                "SELECT K.SKUIDX, DB.CODE "
                                + "FROM DEFAULT_BARCODE DB, SKU K "
                                + "WHERE DB.SKUIDX = K.SKUIDX "
                                + "AND K.CLRIDX = " + this.getidx())) {
                    if (sql.next()) {
                        String barcode = sql.getString(2);
                        // A second row means several sizes, so the size search is opened with the
                        // colour index, the barcode text and the colour name.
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

    protected BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {

        // Works only for a logged-in user. It sets search so that the next actionValidate is
        // processed, and it first blanks any of the three feedback messages so they are not
        // searched for.
        public void actionSearch() {
            if (parent.isLoggedIn(true)) {
                search = true;
                if (this.getText().equals(StoreParams.invalidBarcode)
                        || this.getText().equals(StoreParams.noTrans)
                        || this.getText().equals(StoreParams.invalidTrans)) {
                    this.setText("");
                }
                super.actionSearch();
                this.requestFocus();
                this.selectAll();
            }
        }

        // Acts once per search: the flag is reset before any work, so a validation not preceded by
        // actionSearch returns at once. The validated index is used as a style index. One colour
        // with one default barcode is added straight away; several colours or several sizes open
        // the next search field.
        public void actionValidate() {
            if (!search) {
                return;
            }
            search = false;
            if (this.getText().equals(StoreParams.invalidBarcode)
                    || this.getText().equals(StoreParams.noTrans)
                    || this.getText().equals(StoreParams.invalidTrans)) {
                return;
            }
            super.actionValidate();
            try {
                try (
                        SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C "
                                + "WHERE C.STYLEIDX = " + this.getidx())) {
                    if (sqlClr.next()) {
                        long clridx = sqlClr.getLong(1);
                        String clrname = sqlClr.getString(2);
                        if (sqlClr.next()) {  // if more than 1 result, show search window
                            tfClr.search(this.getidx(), this.getText());
                        } else {  // only 1 result
                            try (
                                    SqlQuery sqlSku = new SqlQuery(sParams.conn,
                                            "SELECT K.SKUIDX, DB.CODE "
                                            + "FROM DEFAULT_BARCODE DB, SKU K "
                                            + "WHERE DB.SKUIDX = K.SKUIDX "
                                            + "AND K.CLRIDX = " + clridx)) {
                                if (sqlSku.next()) {
                                    String apn = sqlSku.getString(2);
                                    if (sqlSku.next()) {  // if more than 1 result, show search window
                                        tfSize.search(clridx, this.getText(), clrname);
                                    } else {  // only 1 result
                                        tfBarcode.clear();
                                        this.setText(apn);
                                        insertStyleLineLater(apn);
                                    }
                                }
                            }
                        }
                    }
                    // Runs after every completed lookup, whether or not a colour row was found. A
                    // queued insertion already holds apn as its parameter, so it still adds that
                    // barcode after this clear.
                    tfBarcode.clear();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }

    };

    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);

    /**
     * Set by the barcode field's actionSearch and consumed by its actionValidate, so validation
     * runs at most once per search.
     */
    private boolean search = false;

    protected StyleTable tblStyles;

    private TotalsTable tblTotals;

    protected LabelSubHeading lFrom = new LabelSubHeading();

    protected HintTextField tfWhse = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);

    private SearchPanel whseSearchPanel = new SearchPanel(tfWhse);

    /**
     * Warehouses offered for the From field, filled once in jbInit and searched by
     * getSelectedStore.
     */
    private Vector<Reference> stores = new Vector<Reference>();

    private GridBagLayout gridBagLayout = new GridBagLayout();

    protected LabelSubHeading lFeedBack = new LabelSubHeading();

    protected LabelSubHeading lFeedBack2 = new LabelSubHeading();

    private PosFrame parent;

    private StoreParams sParams;

    public PaTransferRequest(PosFrame pfrParent) {
        parent = pfrParent;
        sParams = parent.sParams;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Loads the warehouse list, configures the search fields and tables, lays out the grid and
     * sets the focus order. A failed warehouse query is logged and leaves the list empty, and the
     * rest of the setup still runs.
     */
    private void jbInit() throws Exception {
        try {
            // Keeps active warehouses other than this store that are not closed, not of type V,
            // and pass the extra warehouse filter from StoreParams, ordered by code.
            try (
                    SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME "
                            + "FROM REFCODE R, WHSE W "
                            + "WHERE R.RCIDX = W.WIDX "
                            + "AND W.\"TYPE\" <> 'V' "
                            + "AND R.\"ACTIVE\" = 1 "
                            + "AND R.RCIDX <> " + sParams.getStoreIdx() + " "
                            + " AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP) "
                            + sParams.sWhseRefSecWhereWHSETransRequests + " "
                            + "ORDER BY R.CODE")) {
                while (sql.next()) {
                    // Each Reference is built from name, code and index, taken from columns 3, 2
                    // and 1.
                    stores.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        
        // Applies the same store, closing-date and warehouse-filter conditions as the list query,
        // so a chosen index can be found in stores.
        tfWhse.setCache(sParams.cacher, 985, "3798,3797", "", "R.RCIDX <> " + sParams.getStoreIdx() + " "
                + " AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP) "
                + sParams.sWhseRefSecWhereWHSETransRequests);
        // F12 opens the search, Enter also searches, and the search window is shown even when it
        // has a single result.
        tfWhse.setSearchKey(KeyEvent.VK_F12);
        tfWhse.searchWithEnter(true);
        tfWhse.setShowSearchForOneResult(true);

        tblStyles = new StyleTable(parent, null);
        // Every table change refreshes the frame's buttons through update.
        tblStyles.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                update();
            }

        });

        // Fills row 0 only: column 0 holds the total label and column 4 holds tblStyles.getQty().
        // Every other cell is blank.
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {

            public Object getValueAt(int row, int col) {
                if (row != 0) {
                    return "";
                }
                switch (col) {
                    case 0:
                        return StoreParams.totalText;
                    case 4:
                        return new PosDouble(tblStyles.getQty());
                    default:
                        return "";
                }
            }

        };

        tblTotals = new TotalsTable(parent, tblStyles, totalsTableModel);

        this.setLayout(gridBagLayout);
        tfBarcode.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                tfBarcode_focusGained(e);
            }

        });
        tfBarcode.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }

        });
        lFrom.setText(StoreParams.res.getString("From"));
        tfWhse.setFieldWidth(200);
        lFeedBack.setText(StoreParams.res.getString("Transfer_Request"));

        // tfClr and tfSize share one grid cell and start hidden. lFeedBack2 shares row 1 with the
        // barcode panel but has a 220-pixel left inset, so it sits to the right of it.
        this.add(barcodeSearchPanel,
                new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 10, 0), 0, 0));
        this.add(lFeedBack2,
                new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 220, 0, 0), 0, 0));
        this.add(lFrom,
                new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(whseSearchPanel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(tblStyles.getScrollPane(),
                new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 10, 0, 10), 0, 0));
        this.add(tblTotals.getScrollPane(),
                new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                        new Insets(0, 10, 10, 10), 0, 0));
        this.add(tfClr,
                new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 10), 0, 0));
        this.add(tfSize,
                new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 10), 0, 0));

        tfClr.setVisible(false);
        tfSize.setVisible(false);

        // Makes the panel its own focus cycle so that focus moves through the listed order:
        // barcode, warehouse, table, barcode again, then the sign-in button.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(tfBarcode);
        v.add(tfWhse);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(parent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Defers the insertion to a later turn of the Swing event queue, so the search field that
     * called it finishes its own handling before the table and barcode text change.
     */
    private void insertStyleLineLater(final String barcode) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                insertStyleLine(barcode);
            }

        });
    }

    /**
     * Returns false for an empty barcode, for the invalid-barcode message, or when the table
     * throws NumberFormatException; otherwise it returns true. It still returns true when addEAN
     * gives -1. In that case the field shows the invalid-barcode message, selected so that the
     * next scan replaces it.
     */
    protected boolean insertStyleLine(String barcode) {
        if (barcode.equals("") || barcode.equals(StoreParams.invalidBarcode)) {
            return false;
        }
        try {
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
     * Pressing Enter in the barcode field adds the typed barcode under a wait cursor. Focus and
     * selection return to the field only when insertStyleLine returns true.
     */
    protected void tfBarcode_actionPerformed(ActionEvent e) {
        parent.setCursor(StoreParams.waitCursor);
        if (insertStyleLine(tfBarcode.getText())) {
            tfBarcode.requestFocus();
            tfBarcode.selectAll();
        }
        parent.setCursor(StoreParams.normalCursor);
    }

    /**
     * Walks the selected rows from the last index to the first. When they are in ascending order,
     * removing a row never shifts one still to be removed; for example, rows 1 and 3 are removed
     * as 3, then 1.
     */
    protected void delLines() {
        int[] rows = tblStyles.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            tblStyles.delLine(rows[i], false, true);
        }
    }

    /**
     * Requires the parent frame to be an FrTransferRequest. Any other PosFrame makes this cast
     * throw ClassCastException on the first table change.
     */
    protected void update() {
        ((FrTransferRequest) parent).setButtons();
    }

    protected void db_populateQty(String num, String vhidx) {
    }

    /**
     * Selects the whole field so the next scan overwrites it, and shows the transfer-request
     * scanning hint in the status bar.
     */
    private void tfBarcode_focusGained(FocusEvent e) {
        tfBarcode.selectAll();
        parent.setStatusMsg(StatusBar.status_EANTransferRequest);
    }

    /**
     * Adds one unit of the SKU and repaints its row. A negative row result skips the repaint.
     */
    public void addSku(Long skuidx) {
        int row = tblStyles.addSku(skuidx, 1, false, true);
        if (row > -1) {
            tblStyles.model.fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Returns null when the warehouse index is zero or below, or when it matches no loaded store;
     * otherwise it returns the match found by a linear scan.
     */
    public Reference getSelectedStore() {
        if (tfWhse.getidx() <= 0) {
            return null;
        }
        for (int i = 0; i < stores.size(); i++) {
            if (stores.elementAt(i).getIdx() == tfWhse.getidx()) {
                return stores.elementAt(i);
            }
        }
        return null;
    }

    /**
     * A null store clears the field; otherwise the field takes the store's index, code and name.
     */
    public void setSelectedStore(Reference store) {
        if (store != null) {
            tfWhse.setAll(store.getIdx(), store.getCode(), store.getName());
        } else {
            tfWhse.clear();
        }
    }

    /**
     * Returns the stored list itself, so changes made by callers also affect getSelectedStore.
     */
    public Vector<Reference> getStores() {
        return stores;
    }

}
