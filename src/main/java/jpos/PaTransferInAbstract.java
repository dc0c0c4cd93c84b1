package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.SearchPanel;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Body of the screens that receive stock into the store (frame 3): the stock receipt screen
 * (stockreceipt.FrStockReceipt) and the transfer in screen (FrTransferIn).
 *
 * It shows what is being received (a transfer sent to this store, a purchase order, or a direct
 * receipt with a reference), where it comes from, and its lines: the required quantity, the
 * quantity received before, and the quantity received now (scanned, or typed when the received
 * column may be edited). StyleTableModel tells the panel when a scanned item may not be added
 * (notify* methods).
 */
public abstract class PaTransferInAbstract extends JPanel {

    /**
     * This is the search field for styles: actionSearch opens the search, and actionValidate takes
     * the style picked. The search flag lets validate go on only after a search started from this
     * field.
     */
    public BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {

        public void actionSearch() {
            if (frParent.isLoggedIn(true)) {
                search = true;
                // The invalid-barcode marker left by a failed scan is not search text, so it is
                // emptied first.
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
            if (this.getText().equals(StoreParams.invalidBarcode)) {
                return;
            }
            super.actionValidate();
            // the style picked: its default barcode when it has only one sku
            String barcode = "";
            // Counting stops at two, because only whether the style has one active sku or several
            // matters. On a query error, the count read so far is kept.
            int skus = 0;
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K, CLR C "
                    + "WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX AND K.\"ACTIVE\" = 1 AND C.STYLEIDX = ?",
                    this.getidx())) {
                while (sql.next() && skus < 2) {
                    barcode = sql.getString(1);
                    skus++;
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
            // This is the search field's own clear(), not the panel's, so the receipt lines stay.
            this.clear();
            // If no active sku has a default barcode, nothing is added and no message is shown.
            if (skus == 1) {
                insertStyleLine(barcode);
            } else if (skus > 1) {
                frParent.setStatusMsg(StoreParams.res.getString("Scan_the_barcode"));
            }
        }

    };

    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);

    private boolean search = false;

    public StyleTable tblStyles;

    public LabelSubHeading lFeedBack = new LabelSubHeading();

    public LabelSubHeading lFeedBack2 = new LabelSubHeading();

    protected LabelNormal lFrom = new LabelNormal();

    public LabelSubHeading lFromName = new LabelSubHeading();

    protected LabelNormal lRef = new LabelNormal();

    public TouchTextField tfRef = new TouchTextField();

    protected LabelNormal lConnote = new LabelNormal();

    public TouchTextField tfConnote = new TouchTextField();

    protected LabelNormal lReq = new LabelNormal();

    protected DecimalField tfReq = new DecimalField(StoreParams.qtyFormat, 0);

    protected LabelNormal lTot = new LabelNormal();

    protected DecimalField tfTot = new DecimalField(StoreParams.qtyFormat, 0);

    private GridBagLayout gridBagLayout = new GridBagLayout();

    protected FrTransferInAbstact frParent;

    protected StoreParams sParams;

    protected PaTransferInAbstract(FrTransferInAbstact pfrParent) {
        frParent = pfrParent;
        sParams = frParent.sParams;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        tblStyles = new StyleTable(frParent, null);
        // Every change to the table recalculates the totals and the frame's buttons through
        // update().
        tblStyles.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                update();
            }

        });

        this.setLayout(gridBagLayout);
        tfBarcode.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                tfBarcode.selectAll();
                frParent.setStatusMsg(StatusBar.status_EANTransferIn);
            }

        });
        tfBarcode.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }

        });

        lFeedBack.setText(StoreParams.res.getString("Stock_Receipt"));
        lFrom.setText(StoreParams.res.getString("From"));
        lRef.setText(StoreParams.res.getString("Reference"));
        lConnote.setText(StoreParams.res.getString("Con_note"));
        lReq.setText(StoreParams.res.getString("Required"));
        lTot.setText(StoreParams.res.getString("Received"));
        tfRef.setFieldWidth(200);
        tfConnote.setFieldWidth(200);
        // Connote is shown only. The required and received totals are display fields filled by
        // update().
        tfConnote.setEditable(false);
        tfReq.setEnabled(false);
        tfReq.setFieldWidth(80);
        tfTot.setEnabled(false);
        tfTot.setFieldWidth(80);

        this.add(lFeedBack,
                new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(lFeedBack2,
                new GridBagConstraints(2, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(barcodeSearchPanel,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 10, 0), 0, 0));
        this.add(lFrom,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(lFromName,
                new GridBagConstraints(3, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(lRef,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 10, 10, 10), 0, 0));
        this.add(tfRef,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(lConnote,
                new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(tfConnote,
                new GridBagConstraints(3, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 10, 10), 0, 0));
        this.add(tblStyles.getScrollPane(),
                new GridBagConstraints(0, 3, 6, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 10, 0, 10), 0, 0));
        this.add(lReq,
                new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(tfReq,
                new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(lTot,
                new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));
        this.add(tfTot,
                new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 10, 10), 0, 0));

        setFocusCycleRoot(true);
        // Tab order is barcode, reference, table, back to barcode, then the frame's sign-in
        // button.
        Vector<Component> v = new Vector<>();
        v.add(tfBarcode);
        v.add(tfRef);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(frParent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Scanned barcode: a product, or the docket number of a transfer picked by the transfer
     * search (FrTransferInAbstact.transferSearch).
     */
    public void tfBarcode_actionPerformed(Object e) {
        String text = tfBarcode.getText().trim();
        // If nothing was scanned, or the invalid marker is still in the field, the scan is
        // ignored.
        if (text.length() == 0 || text.equals(StoreParams.invalidBarcode)) {
            return;
        }
        frParent.setCursor(StoreParams.waitCursor);
        try {
            if (!scanned(text)) {
                insertStyleLine(text);
            }
            tfBarcode.requestFocus();
            tfBarcode.selectAll();
        } finally {
            frParent.setCursor(StoreParams.normalCursor);
        }
    }

    /**
     * Lets a screen take a scanned code that is not a product (a transfer docket, a carton).
     *
     * @return true when the code was taken
     */
    protected boolean scanned(String code) {
        if (frParent.isTransferSearchResult(code)) {
            frParent.loadTransfer(code);
            tfBarcode.setText("");
            return true;
        }
        return false;
    }

    /**
     * Adds the scanned product; more than one may be scanned at once as barcode,qty.
     *
     * @return the row added to, -1 for an unknown barcode, -2 when the item was refused
     */
    public int insertStyleLine(String barcode) {
        if (barcode.equals("") || barcode.equals(StoreParams.invalidBarcode)) {
            return -1;
        }
        if (!frParent.editable) {
            return -2;
        }
        if (frParent.transType == TransTypes.TRANSIN && frParent.transnum == null) {
            // a transfer is received from its docket: it must be searched for first
            DlgMessage.showMessage(frParent, StoreParams.noTrans, StoreParams.res.getString("Stop"), 0);
            tfBarcode.setText("");
            return -2;
        }
        // another barcode of a sku already on the receipt is counted on its line
        String code = barcode.indexOf(',') > -1 ? barcode.substring(0, barcode.indexOf(',')) : barcode;
        // Only the code before the comma is looked up. For example, "A,3", whose sku is already on
        // a line added as "B", becomes "B,3", so 3 is counted on that line instead of starting
        // another. code.length() is untrimmed, so the ",3" suffix is cut at the right place.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT SKUIDX FROM BARCODE WHERE CODE = ?", code.trim())) {
            if (sql.next()) {
                StyleLine line = tblStyles.getStyle(sql.getLong(1));
                if (line != null && line.getBarcode() != null && line.getBarcode().length() > 0
                        && !line.getBarcode().equals(code.trim())) {
                    barcode = line.getBarcode() + barcode.substring(code.length());
                }
            }
        } catch (Exception e) {
            // A lookup failure is logged, and the barcode is then added as scanned.
            PosUtils.logError(e);
        }
        int row;
        try {
            row = tblStyles.addEAN(barcode);
        } catch (NumberFormatException n) {
            row = -1;
        }
        if (row == -1) {
            // The marker stays selected so that the next scan replaces it.
            tfBarcode.setText(StoreParams.invalidBarcode);
            tfBarcode.selectAll();
        } else {
            tfBarcode.setText("");
        }
        return row;
    }

    /** The scanned item would be received over the quantity required. */
    public void notifyOverReceipt() {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("You_cannot_over_receipt"),
                StoreParams.res.getString("Stop"), 0);
    }

    /** The scanned item is not on the transfer being received. */
    public void notifyItemNotOnTransfer() {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("Item_not_on_transfer"),
                StoreParams.res.getString("Stop"), 0);
    }

    /** The scanned item is not on the purchase order being received. */
    public void notifyItemNotOnPurchOrder() {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("Item_not_on_purchase_order"),
                StoreParams.res.getString("Stop"), 0);
    }

    /** Receives the outstanding quantity of every line (received = required). */
    protected void receiptAll() {
        // Only lines below their required quantity are raised, and lines already over keep theirs.
        // The table is notified once after the loop, which gives a single update().
        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            if (tblStyles.model.getItemAt(i) instanceof StyleLine) {
                StyleLine line = (StyleLine) tblStyles.model.getItemAt(i);
                if (line.getReqQty() > line.getQty()) {
                    line.setQty(line.getReqQty());
                }
            }
        }
        tblStyles.model.fireTableDataChanged();
    }

    /** @return the quantity received now (all lines) */
    public double getReceivedQty() {
        // This is the total minus what was received before. For example, a line with 4 received
        // earlier and 10 shown now gives 6.
        return tblStyles.getQty() - tblStyles.getOrigQty();
    }

    /**
     * @return the first line received under its required quantity, or -1
     */
    protected int getUnderReceivedRow() {
        // This returns the table row index of the first short line. Rows that are not StyleLine
        // are skipped.
        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            if (tblStyles.model.getItemAt(i) instanceof StyleLine) {
                StyleLine line = (StyleLine) tblStyles.model.getItemAt(i);
                if (line.getQty() < line.getReqQty()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return true when any line was received over its required quantity (unexpected stock)
     */
    protected boolean hasOverReceived() {
        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            if (tblStyles.model.getItemAt(i) instanceof StyleLine) {
                StyleLine line = (StyleLine) tblStyles.model.getItemAt(i);
                if (line.getQty() > line.getReqQty()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Vector<Object> delLines() {
        return tblStyles.delLines();
    }

    /** Clears the panel for a new receipt. */
    public void clear() {
        tblStyles.clear();
        tfBarcode.setText("");
        tfRef.setText("");
        tfConnote.setText("");
        lFromName.setText("");
        lFeedBack2.setText("");
        // The feedback colour goes back to the frame's default.
        lFeedBack.setForeground(frParent.getDefaultColor());
    }

    protected void update() {
        tfReq.setText(tblStyles.getReqQty());
        tfTot.setText(getReceivedQty());
        // setButtons is called only once the frame has its foot. Table changes before that update
        // the totals alone.
        if (frParent.paFoot != null) {
            frParent.setButtons();
        }
    }
}
