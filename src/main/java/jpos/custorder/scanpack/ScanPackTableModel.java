/*
 * Table model holding one row per outstanding unit of each style line, built by populate, with
 * checkbox columns for packing, pick-up and cancelling. Row edits and the bulk operations change
 * each row's packed, pick-up or cancelled state, and each row in turn adjusts its style line's
 * quantities, so the style lines are changed in place as the user works. The boolean constructor
 * with true gives cancel mode, where only the cancel column is shown. Totals are counted from the
 * rows on each call rather than stored.
 */
package jpos.custorder.scanpack;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.SP;
import jpos.StyleLine;
import jpos.custorder.DeliveryInfo;

public class ScanPackTableModel extends AbstractTableModel {
    public static final int DESCRIPTION_COLUMN = 0;
    public static final int PACK_COLUMN = 1;
    public static final int PICKUP_COLUMN = 2;
    public static final int CANCEL_COLUMN = 3;
    private static final int COL_COUNT = 4;

    private static final String DESCRIPTION_HEADING = SP.getRS("Description");
    private static final String PACKED_HEADING = SP.getRS("Packed");
    private static final String TAKE_NOW_HEADING = SP.getRS("Take_Now");
    private static final String PICKUP_HEADING = SP.getRS("Pick_Up");
    private static final String CANCEL_HEADING = SP.getRS("Cancel_column");

    /**
     * Rows made from the same style line share that style line object, so changing one row's state
     * adjusts quantities that are common to all of its rows.
     */
    private Vector<ScanPackLine> data = new Vector<ScanPackLine>();
    /**
     * Null when built with the boolean constructor; null is treated as neither split nor delivery.
     */
    private DeliveryInfo.DeliveryOptions option;
    private boolean cancelItems;

    public ScanPackTableModel(DeliveryInfo.DeliveryOptions option) {
        this.option = option;
        this.cancelItems = false;
    }

    public ScanPackTableModel(boolean cancelItems) {
        this.cancelItems = cancelItems;
    }

    public int getRowCount() {
        return data.size();
    }

    public int getColumnCount() {
        return COL_COUNT;
    }

    /**
     * Pick-up checkboxes are editable only where that column is shown, whereas pack and cancel
     * stay editable and are hidden by zero width in the table instead.
     */
    public boolean isCellEditable(int row, int col) {
        switch (col) {
            case PACK_COLUMN:
                return true;
            case CANCEL_COLUMN:
                return true;
            case PICKUP_COLUMN:
                return showPickupColumn();
            case DESCRIPTION_COLUMN:
            default:
                return false;
        }
    }

    /**
     * Returns false only in cancel mode; setValueAt consults it before ticking a row as packed.
     */
    public boolean allowManualPacking() {
        if (cancelItems)
            return false;
        return true;
    }

    public Object getValueAt(int row, int col) {
        if (row >= data.size() || row < 0)
            return "";
        switch (col) {
            case DESCRIPTION_COLUMN:
                return data.elementAt(row).toString();
            case PACK_COLUMN:
                return data.elementAt(row).isPacked();
            case PICKUP_COLUMN:
                return data.elementAt(row).isPickup();
            case CANCEL_COLUMN:
                return data.elementAt(row).isCancelled();
            default:
                return "";
        }
    }

    public void setValueAt(Object value, int row, int col) {
        if (row >= data.size() || row < 0 || value == null)
            return;
        switch (col) {
            case PACK_COLUMN:
                // Manually packing an item is only allowed when the packing security permits it
                if (!((Boolean) value)
                        || data.elementAt(row).ignoreManualPackingSecurity()
                        || allowManualPacking()) {
                    // Unticking is always applied. Ticking passes when the row was packed before,
                    // its item is not stocked, or the model is not in cancel mode, so only a new
                    // tick of a stocked item in cancel mode is refused.
                    data.elementAt(row).setPacked((Boolean) value);
                }
                break;
            case PICKUP_COLUMN:
                data.elementAt(row).setPickup((Boolean) value);
                break;
            case CANCEL_COLUMN:
                // Un-cancelling is always applied; cancelling also needs canChangeCancelValue, and
                // a value equal to the current state is skipped.
                if ((data.elementAt(row).isCancelled() && !(Boolean) value)
                        || (!data.elementAt(row).isCancelled() && (Boolean) value && canChangeCancelValue(data.elementAt(row))))
                    data.elementAt(row).setCancelled((Boolean) value);
                break;
            case DESCRIPTION_COLUMN:
                // nothing to do
            default:
                break;
        }
        // The row is announced as updated even when the edit was refused, so the view redraws the
        // checkbox back to the row's real state.
        fireTableRowsUpdated(row, row);
    }

    public Class<?> getColumnClass(int column) {
        switch (column) {
            case PACK_COLUMN:
            case PICKUP_COLUMN:
            case CANCEL_COLUMN:
                return Boolean.class;
            default:
                return super.getColumnClass(column);
        }
    }

    public String getColumnName(int col) {
        switch (col) {
            case DESCRIPTION_COLUMN:
                return DESCRIPTION_HEADING;
            case PACK_COLUMN:
                // A null option differs from SPLIT, so the boolean constructor always gets the
                // packed heading.
                return option != DeliveryInfo.DeliveryOptions.SPLIT ? PACKED_HEADING: TAKE_NOW_HEADING;
            case PICKUP_COLUMN:
                return PICKUP_HEADING;
            case CANCEL_COLUMN:
                return CANCEL_HEADING;
            default:
                return "";
        }
    }

    public int getTotalPacked() {
        int total = 0;
        for (ScanPackLine line : data) {
            total += line.isPacked() ? 1 : 0;
        }
        return total;
    }

    public int getTotalPickup() {
        int total = 0;
        for (ScanPackLine line : data) {
            total += line.isPickup() ? 1 : 0;
        }
        return total;
    }

    public int getTotalCancelled() {
        int total = 0;
        for (ScanPackLine line : data) {
            total += line.isCancelled() ? 1 : 0;
        }
        return total;
    }

    /**
     * Appends to the existing rows and never clears them. For a non-stock line, split orders set
     * the packed quantity to the taken quantity, set pick-up to zero and add no rows, while
     * delivery orders skip the line unchanged. Other options, null included, list non-stock lines
     * the same way as stocked ones.
     */
    public void populate(List<StyleLine> styleLines) {
        for (StyleLine line : styleLines) {
            // Non-stock items are not listed for split or delivery orders
            if (line.getStkFlag() == 0) {
                if (option == DeliveryInfo.DeliveryOptions.SPLIT) {
                    line.setPackedQty(line.getTakenQty()); // All non-stock items that were taken are "packed and ready"
                    line.setPickUpQty(0.0);
                    continue;
                } else if (option == DeliveryInfo.DeliveryOptions.DELIVERY) {
                    continue;
                }
            }
            // if we are to cancel items make special ScanPackLines for them.
            if (cancelItems) {
                data.addAll(ScanPackLine.createCancelItemLines(line));
                continue;
            }
            data.addAll(ScanPackLine.createScanPackLines(line));
        }
    }



    /**
     * Packs the first unpacked row with this SKU, in row order. If the pick-up column is hidden
     * the row is also marked picked up, which works because it was just packed. For example, with
     * three rows for the SKU and two of them packed, a scan packs the third and returns SUCCESS.
     * The next scan finds only packed rows and returns SKU_FULLY_PACKED, and a SKU with no rows
     * returns NOT_ON_ORDER.
     */
    public ScanPackResult packSku(long skuidx) {
        boolean foundSku = false;
        for (ScanPackLine line : data) {
            if (line.getSkuidx() == skuidx) {
                foundSku = true;
                if (!line.isPacked()) {
                    line.setPacked(true);
                    if (!showPickupColumn()) {
                        line.setPickup(true);
                    }
                    fireTableDataChanged();
                    return ScanPackResult.SUCCESS;
                }
            }
        }
        if (foundSku) {
            return ScanPackResult.SKU_FULLY_PACKED;
        } else {
            return ScanPackResult.NOT_ON_ORDER;
        }
    }

    /**
     * Returns true for every row here; both cancel edits and cancelRemaining ask it before
     * cancelling a row.
     */
    public boolean canChangeCancelValue(ScanPackLine line) {
        return true;
    }

    /**
     * Packs every unpacked row and returns how many changed, firing a single change event only if
     * any did. Unlike packSku, it leaves pick-up untouched.
     */
    public int packRemaining() {
        int packedCount = 0;
        for (ScanPackLine line : data) {
            if (!line.isPacked()) {
                line.setPacked(true);
                packedCount++;
            }
        }
        if (packedCount > 0) {
            fireTableDataChanged();
        }
        return packedCount;
    }

    /**
     * Unpacking a row also clears its pick-up, through ScanPackLine.setPacked.
     */
    public void unpackAll() {
        boolean hasChanged = false;

        for (ScanPackLine line : data) {
            if (line.isPacked()) {
                line.setPacked(false);
                hasChanged = true;
            }
        }
        if (hasChanged) {
            fireTableDataChanged();
        }
    }

    public int cancelRemaining() {
        int canceledCount = 0;
        for (ScanPackLine line : data) {
            if (!line.isCancelled() && canChangeCancelValue(line)) {
                line.setCancelled(true);
                canceledCount++;
            }
        }
        if (canceledCount > 0) {
            fireTableDataChanged();
        }
        return canceledCount;
    }

    public void undoCancel() {
        int undoCount = 0;
        for (ScanPackLine line : data) {
            if (line.isCancelled()) {
                line.setCancelled(false);
                undoCount++;
            }
        }
        if (undoCount > 0) {
            fireTableDataChanged();
        }
    }



    /**
     * Only packed rows are picked up, since a row cannot be picked up before it is packed; returns
     * the number of rows changed.
     */
    public int pickupRemaining() {
        int pickupCount = 0;
        for (ScanPackLine line : data) {
            if (line.isPacked() && !line.isPickup()) {
                line.setPickup(true);
                pickupCount++;
            }
        }
        if (pickupCount > 0) {
            fireTableDataChanged();
        }
        return pickupCount;
    }

    public boolean showPickupColumn() {
        return !cancelItems && option != DeliveryInfo.DeliveryOptions.DELIVERY && option != DeliveryInfo.DeliveryOptions.SPLIT;
    }

    public boolean showPackColumn() {
        return !cancelItems;
    }

    public boolean showCancelColumn() {
        return cancelItems;
    }

    /**
     * Stops at the first packed row whose style line has a non-empty customisation; unpacked rows
     * are ignored.
     */
    public boolean getHasCustomisation() {
        boolean hasCustomisation = false;
        for(ScanPackLine line : data) {
            if(line.hasCustomisation() && line.isPacked()) {
                hasCustomisation = true;
                break;
            }
        }
        return hasCustomisation;
    }
}
