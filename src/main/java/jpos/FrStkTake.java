/*
 * Runs a count of the store's stock as one open stock take, which each reset of the screen reloads
 * and shows again. Scans go from the barcode field into the style table, and the table's model
 * listener refreshes the total and the foot buttons. Saving writes the header once, taking a new
 * vhidx, and then rewrites the lines; completing saves first and then marks the header complete.
 * vhidx, editable and the table's rows together decide what save, void and exit do. The foot
 * buttons and status bar are found among paFoot's components, so paFoot must be set before
 * voidTrans runs, as the constructor does.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.SearchPanel;
import jpos.stockreceipt.PaStockReceiptFoot;
import jpos.ui.FormButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * The stock take screen (frame 5): the store's stock is counted by scanning every item. The count
 * is kept as a stock take transaction (RET_TRANH TR_TYPE 247, COMPLETE 0) with one RET_STTD line a
 * sku; it is saved as the count goes (F8), taken up again when the screen is opened, and completed
 * (F9) to be sent to head office. Barcodes not on file are kept on the screen, and can be looked
 * up again (Alt+V) once the products have arrived; they are not saved. F3 voids the count.
 */
public class FrStkTake extends PosFrame {

    /**
     * The search field: actionSearch raises the search flag, and only a validation that follows
     * one of this field's own searches adds a line.
     */
    private BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {

        public void actionSearch() {
            if (isLoggedIn(true)) {
                search = true;
                // The invalid-barcode marker that insertStyleLine leaves in the field is never
                // searched for.
                if (this.getText().equals(StoreParams.invalidBarcode)) {
                    this.setText("");
                }
                super.actionSearch();
                this.requestFocus();
                this.selectAll();
            }
        }

        public void actionValidate() {
            // A validation that no search from this field came before does nothing, and clearing
            // the flag means one search gives at most one line.
            if (!search) {
                return;
            }
            search = false;
            super.actionValidate();
            // the style picked: its default barcode when it has only one sku
            String barcode = "";
            int skus = 0;
            // Reads at most two default barcodes of the style's active skus, which is enough to
            // tell one sku from several. For example, a style with three active skus stops at skus
            // = 2 and adds nothing, while a style with one leaves its code in barcode and skus =
            // 1.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K, CLR C "
                    + "WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX AND K.\"ACTIVE\" = 1 AND C.STYLEIDX = ?",
                    this.getidx())) {
                while (sql.next() && skus < 2) {
                    barcode = sql.getString(1);
                    skus++;
                }
            } catch (Exception e) {
                // A failed query leaves skus at 0, so no line is added.
                PosUtils.logError(e);
            }
            // The field is cleared whatever was found; a style with zero or several skus gives no
            // line.
            this.clear();
            if (skus == 1) {
                insertStyleLine(barcode);
            }
        }

    };

    /**
     * Raised by the field's actionSearch and consumed by its actionValidate.
     */
    private boolean search = false;

    StyleTable tblStyles;

    private LabelSubHeading lFeedBack = new LabelSubHeading();

    private LabelSubHeading lFeedBack2 = new LabelSubHeading();

    private LabelNormal lTot = new LabelNormal();

    private DecimalField tfTot = new DecimalField(StoreParams.qtyFormat, 0);

    /**
     * Read once in the constructor from CONSOLIDATE_STOCK_TAKE_LINES and passed as is to every
     * addEAN call.
     */
    private boolean consolidate = true;

    /**
     * Stops completeTrans() from being entered again while a completion is still running.
     */
    private boolean completing = false;

    /** a completed stock take is being shown: the open one is not loaded */
    private boolean populating = false;

    public FrStkTake(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, null, 5, Security.STOCK_TAKE, psParams, StoreParams.res.getString("Stock_Take"));
        consolidate = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CONSOLIDATE_STOCK_TAKE_LINES);
        paBody = createBody();
        contentPane.add(paBody, BorderLayout.CENTER);
        // The foot is added after the body; update and setEditable skip setButtons while paFoot is
        // null, because footButton reads its components.
        paFoot = new PaStockReceiptFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);
        // Resets the screen, which also loads any open stock take of this store.
        voidTrans(false);
    }

    private JPanel createBody() {
        JPanel body = new JPanel(new GridBagLayout());
        tblStyles = new StyleTable(this, null);
        // Barcodes not on file are kept as invalid lines rather than refused; insertStyleLine and
        // revalidation look for them.
        tblStyles.setAllowInvalid(true);
        // Every change to the table refreshes the total quantity and the enabled foot buttons.
        tblStyles.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                update();
            }
        });
        tfBarcode.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfBarcode.selectAll();
                setStatusMsg(StatusBar.status_EANSearch);
            }
        });
        tfBarcode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed();
            }
        });
        tfTot.setEnabled(false);
        tfTot.setFieldWidth(80);
        lTot.setText(StoreParams.res.getString("Total_Qty"));
        lFeedBack.setText(StoreParams.res.getString("Stock_Take"));

        body.add(lFeedBack, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        body.add(lFeedBack2, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        body.add(new SearchPanel(tfBarcode), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
        body.add(tblStyles.getScrollPane(), new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        body.add(lTot, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));
        body.add(tfTot, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));

        // The focus cycle stays within the body, in the order listed for PosFocusTraversalPolicy,
        // with tfBarcode listed twice.
        body.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(tfBarcode);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(paHead.signInButton);
        body.setFocusTraversalPolicy(new PosFocusTraversalPolicy(v));
        return body;
    }

    // ---------------------------------------------------------------------------------------------
    // Scanning

    private void tfBarcode_actionPerformed() {
        String text = tfBarcode.getText().trim();
        // Empty input and the invalid-barcode marker are ignored, so pressing Enter again after a
        // failed scan adds nothing.
        if (text.length() == 0 || text.equals(StoreParams.invalidBarcode)) {
            return;
        }
        // The finally block restores the normal cursor even when the insert throws.
        setCursor(StoreParams.waitCursor);
        try {
            insertStyleLine(text);
            tfBarcode.requestFocus();
            tfBarcode.selectAll();
        } finally {
            setCursor(StoreParams.normalCursor);
        }
    }

    /** Counts the scanned item (barcode or barcode,qty); a barcode not on file is kept as it is. */
    private void insertStyleLine(String barcode) {
        // A completed stock take on show is read only.
        if (!editable) {
            return;
        }
        // addEAN returns the row the scan went to, or -1 when it gave no line; a row that holds an
        // invalid StyleLine is a barcode not on file that was kept.
        int row = tblStyles.addEAN(barcode, consolidate, false);
        if (row > -1 && tblStyles.getItemAt(row) instanceof StyleLine
                && !((StyleLine) tblStyles.getItemAt(row)).isValid()) {
            setStatusText(StoreParams.invalidBarcode + " " + barcode);
        }
        // On -1 the marker stays in the field, and both entry paths then ignore it; otherwise the
        // field is emptied for the next scan.
        tfBarcode.setText(row == -1 ? StoreParams.invalidBarcode : "");
    }

    private void update() {
        tfTot.setText(tblStyles.getQty());
        if (paFoot != null) {
            setButtons();
        }
    }

    private void setButtons() {
        FormButton bSave = footButton("F8_Save");
        if (bSave != null) {
            // Save is enabled when there are lines, or when a header exists even with no lines, so
            // that removing every line can still be saved.
            bSave.setEnabled(editable && (tblStyles.getRowCount() > 0 || vhidx != -1));
        }
        FormButton bRevalidate = footButton("ALT_V_RevalidateBarcodes");
        if (bRevalidate != null) {
            // Revalidation is offered only while the table holds some invalid quantity.
            bRevalidate.setEnabled(editable && tblStyles.getInvalidQty() != 0);
        }
    }

    /** a button of the foot (PaStockReceiptFoot keeps them to its package), by its text */
    private FormButton footButton(String key) {
        // The button is matched on its translated text, so a button whose text differs from the
        // resource is not found and stays as it was.
        String text = StoreParams.res.getString(key);
        for (Component c : paFoot.getComponents()) {
            if (c instanceof FormButton && text.equals(((FormButton) c).getText())) {
                return (FormButton) c;
            }
        }
        return null;
    }

    /**
     * Finds the first StatusBar in the foot, or null, in which case the status setters below do
     * nothing.
     */
    private StatusBar statusBar() {
        for (Component c : paFoot.getComponents()) {
            if (c instanceof StatusBar) {
                return (StatusBar) c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // The stock take in the database

    /**
     * Shows the stock take of this store still being counted, if there is one.
     */
    private void loadOpenStockTake() {
        // Takes the newest open, active stock take of this store by highest VHIDX; any older open
        // ones are not shown.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT VHIDX, TRAND FROM RET_TRANH "
                + "WHERE TR_TYPE = ? AND WIDX = ? AND COMPLETE = 0 AND \"ACTIVE\" = 1 ORDER BY VHIDX DESC",
                TransTypes.STKTAKE, sParams.getStoreIdx())) {
            // With none open, vhidx keeps its value and the table stays empty.
            if (!sql.next()) {
                return;
            }
            vhidx = sql.getLong(1);
            if (sql.getTimestamp(2) != null) {
                lFeedBack2.setText(MessageFormat.format(StoreParams.res.getString("Stock_take_started"),
                        sql.getTimestamp(2)));
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            // Without a header the lines are not read.
            return;
        }
        try {
            // beginUpdate and endUpdate bracket the bulk load, and endUpdate runs in finally even
            // when the load fails.
            tblStyles.beginUpdate();
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT D.SKUIDX, D.QTY FROM RET_STTD D "
                    + "WHERE D.VHIDX = ? AND D.SKUIDX IS NOT NULL", vhidx)) {
                while (sql.next()) {
                    // Lines without a sku are skipped.
                    tblStyles.addSku(sql.getLong(1), sql.getDouble(2), true, false);
                }
            }
            // the lines now belong to the saved stock take (a deleted line is removed from it)
            PosUtils.startTrans(sParams.conn);
            // The delete and the rewrite share one transaction; if it fails, the transaction is
            // released and the lines stay on screen.
            SqlQuery.executeUpdate(sParams.conn, "DELETE FROM RET_STTD WHERE VHIDX = ?", vhidx);
            tblStyles.db_saveStkTake(vhidx, 0);
            PosUtils.endTrans(sParams.conn);
        } catch (SQLException e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
        } finally {
            tblStyles.endUpdate();
        }
    }

    /**
     * Writes the count: the stock take header the first time, then every line (RET_STTD); lines
     * deleted since are removed.
     */
    private boolean db_save() {
        try {
            PosUtils.startTrans(sParams.conn);
            // On the first save the header gets a new VHIDX from XRET_TRANH, this till, the user
            // as both creator and transaction person, and COMPLETE 0.
            if (vhidx == -1) {
                vhidx = sParams.nextVal("XRET_TRANH");
                SqlQuery.executeUpdate(sParams.conn, "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, "
                        + "TILL_NUMBER, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, SALE_DATE) "
                        + "VALUES (?, ?, 1, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, 0, TRUNC_DATE(CURRENT_TIMESTAMP))",
                        vhidx, TransTypes.STKTAKE, sParams.getStoreIdx(), sParams.tillnum,
                        getUser().getPeridx(), getUser().getMemidx(), getUser().getPeridx(), getUser().getMemidx());
                // Copies the references of the store's WHSE row onto the new RET_TRANH row.
                Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(),
                        23L, "RET_TRANH", "VHIDX", vhidx);
            }
            // The header and lines commit together; any exception releases the transaction and
            // returns false.
            tblStyles.db_saveStkTake(vhidx, 0);
            PosUtils.endTrans(sParams.conn);
            return true;
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Saves the count so far (F8).
     */
    public void save() {
        if (!editable) {
            return;
        }
        // A cell still being edited is committed first, so that its value is saved.
        if (tblStyles.isEditing()) {
            tblStyles.getCellEditor().stopCellEditing();
        }
        // With nothing scanned and nothing saved before, there is nothing to write.
        if (tblStyles.getRowCount() == 0 && vhidx == -1) {
            return;
        }
        // Invalid lines are not written, so the user must confirm (answer 0) before saving without
        // them.
        if (tblStyles.getInvalidQty() != 0
                && DlgMessage.showMessage(this, StoreParams.res.getString("Stock_take_invalid_not_saved"),
                        StoreParams.res.getString("Warning"), 0, 2) != 0) {
            return;
        }
        setCursor(StoreParams.waitCursor);
        try {
            if (db_save()) {
                setStatusText(StoreParams.res.getString("Stock_take_saved"));
            } else {
                DlgMessage.showMessage(this, StoreParams.res.getString("Stock_take_not_saved"),
                        StoreParams.res.getString("Error"), 0);
            }
        } finally {
            setCursor(StoreParams.normalCursor);
        }
        // Refreshes Save, which now also takes into account the header just created.
        setButtons();
    }

    /**
     * Looks the barcodes not on file up again (products may have arrived since they were scanned),
     * then saves the count and shows it again.
     */
    public void revalidateBarcodesSaveAndRefresh() {
        if (!editable) {
            return;
        }
        if (tblStyles.isEditing()) {
            tblStyles.getCellEditor().stopCellEditing();
        }
        Vector<String> invalid = new Vector<String>();
        // Invalid lines are taken out from the bottom up, so deleting row i doesn't shift rows not
        // yet visited, and inserting at index 0 keeps the list in table order. For example,
        // invalid rows 2 and 5 are removed as 5 and then 2, and the list ends as [row 2, row 5].
        for (int i = tblStyles.getRowCount() - 1; i >= 0; i--) {
            if (tblStyles.getItemAt(i) instanceof StyleLine && !((StyleLine) tblStyles.getItemAt(i)).isValid()) {
                StyleLine line = (StyleLine) tblStyles.getItemAt(i);
                invalid.add(0, line.getBarcode() + "," + StoreParams.qtyFormat.format(line.getQty()));
                tblStyles.delLine(i, false, false);
            }
        }
        int stillInvalid = 0;
        for (String scan : invalid) {
            // Each one is scanned again in the "barcode,qty" form so its count is kept; a barcode
            // that is still not on file comes back as an invalid line.
            int row = tblStyles.addEAN(scan, consolidate, false);
            if (row > -1 && tblStyles.getItemAt(row) instanceof StyleLine
                    && !((StyleLine) tblStyles.getItemAt(row)).isValid()) {
                stillInvalid++;
            }
        }
        // Saved on the same condition as save(), but without its prompt about invalid lines.
        if (tblStyles.getRowCount() > 0 || vhidx != -1) {
            db_save();
        }
        tblStyles.model.fireTableDataChanged();
        // For example, 5 rescanned with 2 still invalid reports 3 found and 2 not.
        setStatusText(MessageFormat.format(StoreParams.res.getString("Barcodes_revalidated"),
                invalid.size() - stillInvalid, stillInvalid));
        setFocus();
    }

    // ---------------------------------------------------------------------------------------------
    // PosFrame

    public void setFocus() {
        if (isLoggedIn(false)) {
            tfBarcode.requestFocus();
            setButtons();
        }
    }

    protected void setTransType() {
        setTransType(TransTypes.STKTAKE);
    }

    protected void setEditable(boolean peditable) {
        super.setEditable(peditable);
        // The table follows the editable state the base class has just set.
        tblStyles.setEditable(editable);
        if (paFoot != null) {
            setButtons();
        }
    }

    /**
     * F3: voids the stock take being counted (after asking), or clears a completed one from the
     * screen. Otherwise (logout false) the screen is cleared and the saved count shown again.
     */
    public void voidTrans(boolean logout) {
        if (logout) {
            if (!isLoggedIn(false)) {
                return;
            }
            // It asks only when there is an open count to lose; a read-only completed stock take
            // is simply cleared.
            if (editable && (vhidx != -1 || tblStyles.getRowCount() > 0)) {
                if (DlgMessage.showMessage(this, StoreParams.res.getString("Stock_take_void"),
                        StoreParams.res.getString("Warning"), 0, 2) != 0) {
                    return;
                }
                // The lines are deleted and the header made inactive in one transaction; COMPLETE
                // = 0 leaves a completed header untouched.
                if (vhidx != -1) {
                    try {
                        PosUtils.startTrans(sParams.conn);
                        SqlQuery.executeUpdate(sParams.conn, "DELETE FROM RET_STTD WHERE VHIDX = ?", vhidx);
                        SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX = ? "
                                + "AND COMPLETE = 0", vhidx);
                        PosUtils.endTrans(sParams.conn);
                    } catch (SQLException e) {
                        PosUtils.releaseTrans(sParams.conn);
                        PosUtils.logError(e);
                    }
                }
            }
        }
        super.voidTrans(logout);
        tblStyles.clear();
        tfBarcode.setText("");
        lFeedBack.setText(StoreParams.res.getString("Stock_Take"));
        lFeedBack.setForeground(getDefaultColor());
        lFeedBack2.setText("");
        // After a confirmed void the header is inactive, so nothing is reloaded; a plain reset
        // (logout false) brings back the last saved count.
        if (!populating) {
            loadOpenStockTake();
        }
        setButtons();
    }

    public boolean isVoid() {
        // The screen counts as void only with no lines and no header.
        return tblStyles.getRowCount() == 0 && vhidx == -1;
    }

    public boolean checkExit() {
        // the count is kept: only what was scanned since the last save is lost
        if (editable && tblStyles.getRowCount() > 0) {
            return super.checkExit();
        }
        return true;
    }

    public void delLines() {
        if (editable) {
            tblStyles.delLines();
            setFocus();
        }
    }

    public boolean validateTrans() {
        if (tblStyles.isEditing()) {
            tblStyles.getCellEditor().stopCellEditing();
        }
        // With no lines there is nothing to complete.
        if (tblStyles.getRowCount() == 0) {
            return false;
        }
        // Invalid barcodes block completion, and unlike save there is no way past this message.
        if (tblStyles.getInvalidQty() != 0) {
            DlgMessage.showMessage(this, StoreParams.res.getString("Stock_take_invalid_barcodes"),
                    StoreParams.res.getString("Stop"), 0);
            return false;
        }
        // Completion must be confirmed with the total quantity shown, and only answer 0 goes on.
        return DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Stock_take_complete"),
                tfTot.getText()), StoreParams.res.getString("Stock_Take"), 2, 3) == 0;
    }

    public boolean completeTrans() {
        // A second entry returns false at once, and finally clears the flag even when the base
        // completion throws.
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
        // A stock take carries no transaction number.
        transnum = null;
    }

    /**
     * Saves the count and completes the stock take, to be sent to head office.
     */
    public boolean completeTrans(boolean pcomplete) {
        // The count is saved first, and if that fails nothing is marked complete.
        if (!db_save()) {
            return false;
        }
        try {
            // The header is marked complete with the docket number and till, and TRAND is stamped
            // again. This update runs outside db_save's transaction, so a failure here leaves the
            // count saved but still open.
            SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET COMPLETE = 1, DOCKET_NUMBER = ?, "
                    + "TRAND = CURRENT_TIMESTAMP, TILL_NUMBER = ? WHERE VHIDX = ?", docknum, sParams.tillnum, vhidx);
            sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
            return true;
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    public void printReceipt(boolean reprint) {
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Report"), false,
                sParams.getDocketConnection(), vhidx, reprint);
        if (r1.isValidReceipt()) {
            r1.PrintStkTakeLocn(0);
        } else {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
                    StoreParams.res.getString("Error"), 0);
        }
        r1.close();
    }

    /**
     * Shows a completed stock take (search).
     */
    public boolean populate(org.jdom.Element trans) {
        // The flag is raised only around the base populate and is cleared in finally, even when
        // that populate fails.
        populating = true;
        try {
            if (!super.populate(trans)) {
                return false;
            }
        } finally {
            populating = false;
        }
        lFeedBack2.setText(docknum == null ? "" : StoreParams.res.getString("Docket_") + " " + docknum);
        // The table is filled from the same element; on failure the error text is shown in the
        // barcode field.
        if (!tblStyles.populate(trans)) {
            tfBarcode.setText(StoreParams.res.getString("Error_loading"));
            return false;
        }
        setEditable(false);
        return true;
    }

    public boolean keyPressed(KeyEvent e) {
        // F8 and Alt+V are handled here; any other key returns false so the caller can handle it.
        if (e.getKeyCode() == KeyEvent.VK_F8) {
            save();
            setFocus();
        } else if (e.getKeyCode() == KeyEvent.VK_V && e.isAltDown()) {
            revalidateBarcodesSaveAndRefresh();
        } else {
            return false;
        }
        return true;
    }

    public void setStatusText(String msg) {
        StatusBar statusBar = statusBar();
        if (statusBar != null) {
            statusBar.setText(msg);
        }
    }

    public void setStatusMsg(String msg) {
        StatusBar statusBar = statusBar();
        if (statusBar != null) {
            statusBar.setMessage(msg);
        }
    }

    public void resetStatus() {
        StatusBar statusBar = statusBar();
        if (statusBar != null) {
            statusBar.reset();
        }
    }

    protected void updateSec(boolean[] formSec) {
    }

    public void notesSet() {
        for (int i = 0; i < notes.size(); i++) {
            // The heading is coloured with notesColor when any note's type has tblidx 23;
            // voidTrans puts the default colour back.
            if (notes.elementAt(i).noteType.getTblidx() == 23L) {
                lFeedBack.setForeground(notesColor);
            }
        }
    }

    public void refreshImage() {
        tblStyles.RefreshImage();
    }

    public void processLogin() {
    }
}
