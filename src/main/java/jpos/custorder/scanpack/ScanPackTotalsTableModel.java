/*
 * Totals row under the scan-pack table. Only row 0 has values: the total label and, for each shown
 * checkbox column, the ticked count out of all rows, read from the ScanPackTableModel on each
 * call.
 */
package jpos.custorder.scanpack;

import java.text.MessageFormat;

import jpos.SP;
import jpos.StoreParams;
import jpos.TotalsTableModel;

public class ScanPackTotalsTableModel extends TotalsTableModel {
    private static String x_of_y = SP.getRS("x_of_y2");

    private ScanPackTableModel scanPackTableModel;

    public ScanPackTotalsTableModel(ScanPackTableModel scanPackTableModel) {
        super(scanPackTableModel);
        this.scanPackTableModel = scanPackTableModel;
    }

    public Object getValueAt(int row, int col) {
        if (row != 0) {
            return "";
        }
        switch (col) {
            case ScanPackTableModel.DESCRIPTION_COLUMN:
                return StoreParams.totalText;
            case ScanPackTableModel.PACK_COLUMN:
                // Counts are passed as strings so MessageFormat inserts them as plain digits
                // instead of applying locale number formatting; for example, 3 and 5 fill the
                // pattern's first and second arguments. Hidden columns show an empty string.
                return scanPackTableModel.showPackColumn()
                        ? MessageFormat.format(x_of_y, String.valueOf(scanPackTableModel.getTotalPacked()), String.valueOf(scanPackTableModel.getRowCount()))
                        : "";
            case ScanPackTableModel.PICKUP_COLUMN:
                return scanPackTableModel.showPickupColumn()
                        ? MessageFormat.format(x_of_y, String.valueOf(scanPackTableModel.getTotalPickup()), String.valueOf(scanPackTableModel.getRowCount()))
                        : "";
            case ScanPackTableModel.CANCEL_COLUMN:
                return scanPackTableModel.showCancelColumn()
                        ? MessageFormat.format(x_of_y, String.valueOf(scanPackTableModel.getTotalCancelled()), String.valueOf(scanPackTableModel.getRowCount()))
                        : "";
            default:
                return "";
        }
    }
}
