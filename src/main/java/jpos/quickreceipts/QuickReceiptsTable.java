/*
 * Shows scanned carton lines in a PosTable backed by a QuickReceiptsTableModel, and sets column
 * widths, header alignment and number formats. It wraps the model's add, query and delete calls.
 * Deletion works per carton: selecting any line of a carton removes every line sharing its hidden
 * barcode. Rows are removed from the highest index down so the indices still waiting to be deleted
 * stay valid. The total quantity is summed here from the model's per-row values.
 */
package jpos.quickreceipts;

import java.util.Arrays;
import java.util.Vector;

import jpos.PosFrame;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.StoreParams;

public class QuickReceiptsTable extends PosTable {
    private QuickReceiptsTableModel model;

    /**
     * The model argument may be null, in which case defineColumns creates one before the columns
     * are configured.
     */
    protected QuickReceiptsTable(PosFrame parent, QuickReceiptsTableModel model) {
        super(parent, model);
        this.model = model;
        try {
            defineColumns();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * The barcode and text columns can range between their minimum and 600 pixels. The units and
     * carton-number columns are fixed at 80 and 120 pixels because their minimum and maximum equal
     * the preferred width.
     */
    protected void defineColumns() throws Exception {
        if(model == null) {
            model = new QuickReceiptsTableModel();
        }
        this.setModel(model);

        columnModel.getColumn(QuickReceiptsTableModel.BARCODE_COLUMN).setPreferredWidth(200);
        columnModel.getColumn(QuickReceiptsTableModel.BARCODE_COLUMN).setMinWidth(200);
        columnModel.getColumn(QuickReceiptsTableModel.BARCODE_COLUMN).setMaxWidth(600);

        columnModel.getColumn(QuickReceiptsTableModel.TRANSACTION_COLUMN).setPreferredWidth(300);
        columnModel.getColumn(QuickReceiptsTableModel.TRANSACTION_COLUMN).setMinWidth(200);
        columnModel.getColumn(QuickReceiptsTableModel.TRANSACTION_COLUMN).setMaxWidth(600);

        columnModel.getColumn(QuickReceiptsTableModel.DELIVERY_NUMBER_COLUMN).setPreferredWidth(150);
        columnModel.getColumn(QuickReceiptsTableModel.DELIVERY_NUMBER_COLUMN).setMinWidth(130);
        columnModel.getColumn(QuickReceiptsTableModel.DELIVERY_NUMBER_COLUMN).setMaxWidth(600);

        columnModel.getColumn(QuickReceiptsTableModel.SUPPLIER_COLUMN).setPreferredWidth(200);
        columnModel.getColumn(QuickReceiptsTableModel.SUPPLIER_COLUMN).setMinWidth(130);
        columnModel.getColumn(QuickReceiptsTableModel.SUPPLIER_COLUMN).setMaxWidth(600);

        columnModel.getColumn(QuickReceiptsTableModel.QTY_COLUMN).setPreferredWidth(80);
        columnModel.getColumn(QuickReceiptsTableModel.QTY_COLUMN).setMinWidth(80);
        columnModel.getColumn(QuickReceiptsTableModel.QTY_COLUMN).setMaxWidth(80);

        columnModel.getColumn(QuickReceiptsTableModel.CARTON_NUMBER_COLUMN).setPreferredWidth(120);
        columnModel.getColumn(QuickReceiptsTableModel.CARTON_NUMBER_COLUMN).setMinWidth(120);
        columnModel.getColumn(QuickReceiptsTableModel.CARTON_NUMBER_COLUMN).setMaxWidth(120);

        // Text columns get left-aligned headers and the two numeric columns right-aligned ones.
        columnModel.getColumn(QuickReceiptsTableModel.BARCODE_COLUMN).setHeaderRenderer(headerLeftRen);
        columnModel.getColumn(QuickReceiptsTableModel.TRANSACTION_COLUMN).setHeaderRenderer(headerLeftRen);
        columnModel.getColumn(QuickReceiptsTableModel.DELIVERY_NUMBER_COLUMN).setHeaderRenderer(headerLeftRen);
        columnModel.getColumn(QuickReceiptsTableModel.SUPPLIER_COLUMN).setHeaderRenderer(headerLeftRen);
        columnModel.getColumn(QuickReceiptsTableModel.QTY_COLUMN).setHeaderRenderer(headerRightRen);
        columnModel.getColumn(QuickReceiptsTableModel.CARTON_NUMBER_COLUMN).setHeaderRenderer(headerRightRen);

        renderer.setColumnFormat(QuickReceiptsTableModel.QTY_COLUMN, StoreParams.qtyFormat, 4);
        // The carton-number column holds text that QuickReceiptsLine has already formatted, so it
        // gets no format pattern.
        renderer.setColumnFormat(QuickReceiptsTableModel.CARTON_NUMBER_COLUMN, null, 4);


        // Passing -1 means no single column triggered the fit, so JTable adjusts all columns to
        // the table width.
        sizeColumnsToFit(-1);
    }

    /**
     * Returns the typed model so callers get the quick-receipt helpers without casting.
     */
    @Override
    public QuickReceiptsTableModel getModel() {
        return model;
    }

    /**
     * The new line is appended at the end, then selected, and its index is returned.
     */
    protected int addRow(QuickReceiptsLine row) {
        int rownum = model.addLine(row);
        selectRow(rownum);
        return rownum;
    }

    protected String getBarcode(int row) {
        return model.getBarcode(row);
    }

    protected double getQty(int row) {
        return model.getQty(row);
    }

    /**
     * Sums each row's carton quantity, so lines of 12 and 6 units give 18 and an empty table gives
     * 0.
     */
    protected double getTotalQty() {
        double tot = 0;
        for (int i = 0; i < this.getRowCount(); i++) {
            tot += model.getQty(i);
        }
        return tot;
    }

    /**
     * Editing is stopped and the selection cleared before the rows go, so neither one refers to a
     * removed row.
     */
    protected void clear() {
        if (isEditing()) {
            this.getCellEditor().stopCellEditing();
        }
        this.clearSelection();
        model.clear();
    }

    /**
     * Collects the selected rows plus every other row with the same hidden barcode; for rows A, A,
     * B with row 1 selected, the list becomes [1, 0]. oldBarcode skips the rescan when consecutive
     * selected rows share a barcode, and the contains checks keep each index only once.
     */
    protected void deleteSelectedLines() {
        int[] rows = getSelectedRows();
        // selected rows plus every other row of the same carton
        Vector<Integer> rowList = new Vector<>();
        String oldBarcode = "";
        for (int i = 0; i < rows.length; i++) {
            if (!rowList.contains(rows[i])) {
                rowList.add(rows[i]);
            }
            String newBarcode = model.getBarcode(rows[i]);
            if (!newBarcode.equals(oldBarcode)) {
                for (int j = 0; j < model.getRowCount(); j++) {
                    if (rows[i] != j) {
                        if (model.getBarcode(j).equals(newBarcode) && !rowList.contains(j)) {
                            rowList.add(j);
                        }
                    }
                }
                oldBarcode = newBarcode;
            }
        }
        deleteLines(rowList);
    }

    /**
     * Any edit in progress is discarded first.
     */
    protected void deleteLines(Vector<Integer> rows) {
        if (this.getCellEditor() != null) {
            this.getCellEditor().cancelCellEditing();
        }

        // Sorting ascending and deleting from the end keeps lower indices valid, so [1, 0] becomes
        // [0, 1] and row 1 is removed before row 0.
        Object[] sortedRows = rows.toArray();
        Arrays.sort(sortedRows);

        for (int i = sortedRows.length - 1; i >= 0; i--) {
            model.deleteLine((Integer) sortedRows[i]);
        }
    }
}
