/*
 * Wraps one Carton as a row of the quick-receipts table and maps each column index of
 * QuickReceiptsTableModel to the matching carton value. The table model calls getVal for display,
 * and other classes reach the carton through getCarton.
 */
package jpos.quickreceipts;

import java.text.MessageFormat;

import jpos.PosDouble;
import jpos.PosUtils;
import jpos.SP;

public class QuickReceiptsLine {
    /**
     * Read from the resources once per line and used as the MessageFormat pattern for the
     * carton-number column.
     */
    private final String x_of_y = SP.getRS("x_of_y");
    private Carton carton;

    protected QuickReceiptsLine(Carton carton) {
        this.carton = carton;
    }

    protected Object getVal(int colIndex) {
        Object val;
        try {
            switch (colIndex) {
                case QuickReceiptsTableModel.BARCODE_COLUMN:
                    val = carton.getBarcode();
                    break;
                case QuickReceiptsTableModel.TRANSACTION_COLUMN:
                    val = carton.getTransDescription();
                    break;
                case QuickReceiptsTableModel.DELIVERY_NUMBER_COLUMN:
                    val = carton.getDeliveryNumber();
                    break;
                case QuickReceiptsTableModel.SUPPLIER_COLUMN:
                    val = carton.getFromName();
                    break;
                case QuickReceiptsTableModel.QTY_COLUMN:
                    val = PosDouble.valueOf(carton.getTotalQty());
                    break;
                case QuickReceiptsTableModel.CARTON_NUMBER_COLUMN:
                    // The number and total are passed in as strings, so MessageFormat inserts them
                    // as they are, without locale or grouping formatting. A carton the model
                    // renumbers shows its new number the next time this cell is read.
                    val = MessageFormat.format(x_of_y, String.valueOf(carton.getCartonNumber()), String.valueOf(carton.getTotalNumberCartons()));
                    break;
                default:
                    val = null;
            }
        } catch (Exception e) {
            // Any exception from the carton is logged and gives a null cell, so one bad line does
            // not stop the table from painting.
            val = null;
            PosUtils.logError(e);
        }

        return val;
    }

    protected Carton getCarton() {
        return carton;
    }
}
