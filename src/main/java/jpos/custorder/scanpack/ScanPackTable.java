/*
 * Swing table over a ScanPackTableModel that sizes and renders its pack, pick-up and cancel
 * columns from the model's show flags, then forwards scan, bulk pack, pick-up, cancel and undo
 * calls to the model. Every call that changes rows first stops any active cell edit. That commits
 * a half-finished checkbox edit through the model before the bulk change runs, so the edit is not
 * applied afterwards on top of it.
 */
package jpos.custorder.scanpack;

import java.awt.Window;
import java.util.List;

import jpos.PosTable;
import jpos.StyleLine;

public class ScanPackTable extends PosTable {
    ScanPackTableModel model;

    public ScanPackTable(Window parent, ScanPackTableModel model) {
        super(parent, model);
        this.model = model;
        init();
    }

    private void init() {
        // A width of 0 for the preferred, minimum and maximum sizes hides the column while keeping
        // its index, so the model's column constants still line up with the table's columns.
        int width = model.showPackColumn() ? 80 : 0;
        getColumnModel().getColumn(ScanPackTableModel.PACK_COLUMN).setPreferredWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.PACK_COLUMN).setMinWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.PACK_COLUMN).setMaxWidth(width);

        width = model.showPickupColumn() ? 80 : 0;
        getColumnModel().getColumn(ScanPackTableModel.PICKUP_COLUMN).setPreferredWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.PICKUP_COLUMN).setMinWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.PICKUP_COLUMN).setMaxWidth(width);

        width = model.showCancelColumn() ? 80 : 0;
        getColumnModel().getColumn(ScanPackTableModel.CANCEL_COLUMN).setPreferredWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.CANCEL_COLUMN).setMinWidth(width);
        getColumnModel().getColumn(ScanPackTableModel.CANCEL_COLUMN).setMaxWidth(width);

        getColumnModel().getColumn(ScanPackTableModel.DESCRIPTION_COLUMN).setHeaderRenderer(headerLeftRen);
        getColumnModel().getColumn(ScanPackTableModel.PACK_COLUMN).setHeaderRenderer(headerCenterRen);
        getColumnModel().getColumn(ScanPackTableModel.PICKUP_COLUMN).setHeaderRenderer(headerCenterRen);
        getColumnModel().getColumn(ScanPackTableModel.CANCEL_COLUMN).setHeaderRenderer(headerCenterRen);

        renderer.setColumnFormat(ScanPackTableModel.DESCRIPTION_COLUMN, null, 2);
        renderer.setColumnFormat(ScanPackTableModel.PACK_COLUMN, null, 0);
        renderer.setColumnFormat(ScanPackTableModel.PICKUP_COLUMN, null, 0);
        renderer.setColumnFormat(ScanPackTableModel.CANCEL_COLUMN, null, 0);
    }

    public void populate(List<StyleLine> styleLines) {
        model.populate(styleLines);
    }

    public ScanPackResult packSku(long skuidx) {
        if (isEditing())
            getCellEditor().stopCellEditing();
        return model.packSku(skuidx);
    }

    public int packRemaining() {
        if (isEditing())
            getCellEditor().stopCellEditing();
        return model.packRemaining();
    }

    public int pickupRemaining() {
        if (isEditing())
            getCellEditor().stopCellEditing();
        return model.pickupRemaining();
    }

    /**
     * There is one row per unit, so the order is fully packed when every row is packed; an empty
     * table also counts as fully packed, since 0 equals 0.
     */
    public boolean isFullyPacked() {
        int totalPacked = model.getTotalPacked();
        int rowCount = model.getRowCount();
        return totalPacked == rowCount;
    }

    /**
     * True only when some but not all rows are packed, e.g. 2 of 5; both 0 of 5 and 5 of 5 give
     * false.
     */
    public boolean isPartiallyPacked() {
        int totalPacked = model.getTotalPacked();
        int rowCount = model.getRowCount();
        return totalPacked > 0 && totalPacked != rowCount;
    }

    public boolean isFullyPickedUp() {
        return model.getTotalPickup() == model.getRowCount();
    }

    public int cancelRemaining() {
        if (isEditing())
            getCellEditor().stopCellEditing();
        return model.cancelRemaining();
    }

    public void undoCancel() {
        if (isEditing())
            getCellEditor().stopCellEditing();
        model.undoCancel();
    }

    public void unpackAll() {
        if (isEditing())
            getCellEditor().stopCellEditing();
        model.unpackAll();
    }

    /**
     * Like isFullyPacked, this compares the cancelled count with the row count, so an empty table
     * is fully cancelled.
     */
    public boolean isFullyCancelled() {
        return (model.getTotalCancelled() == model.getRowCount());
    }

    /**
     * True only if some packed row's style line has a customisation.
     */
    public boolean getHasCustomisation() {
        return model.getHasCustomisation();
    }
}
