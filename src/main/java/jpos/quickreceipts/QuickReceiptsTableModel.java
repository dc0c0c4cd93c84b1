/*
 * Holds the scanned carton lines in order and exposes them as a read-only table of six columns
 * with localized headers. Adding a line blanks its shown barcode when the same hidden barcode is
 * already present. Both adding and deleting renumber the cartons that share the affected line's
 * transaction description and delivery number. Listeners learn of each insert, delete and changed
 * carton-number cell through the events fired here.
 */
package jpos.quickreceipts;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.SP;

public class QuickReceiptsTableModel extends AbstractTableModel {
    /**
     * Filled once in the constructor, and their order must match the column constants below.
     */
    String[] columnNames;
    private Vector<QuickReceiptsLine> data = new Vector<>();

    public static final int BARCODE_COLUMN = 0;
    public static final int TRANSACTION_COLUMN = 1;
    public static final int DELIVERY_NUMBER_COLUMN = 2;
    public static final int SUPPLIER_COLUMN = 3;
    public static final int QTY_COLUMN = 4;
    public static final int CARTON_NUMBER_COLUMN = 5;

    public QuickReceiptsTableModel() {
        this.columnNames = new String[] {
                SP.getRS("QR_Barcode")
                , SP.getRS("QR_Transaction")
                , SP.getRS("QR_Delivery_Number")
                , SP.getRS("QR_Supplier")
                , SP.getRS("QR_Units")
                , SP.getRS("QR_Carton_Number")
        };
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Rows out of range return an empty string instead of throwing.
     */
    public Object getValueAt(int row, int col) {
        if (row >= 0 && row < data.size()) {
            return data.elementAt(row).getVal(col);
        }
        return "";
    }


    /**
     * Edits are ignored, and isCellEditable keeps every cell read-only.
     */
    public void setValueAt(Object value, int row, int col) {
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    protected void clear() {
        data.clear();
        fireTableDataChanged();
    }

    /**
     * Returns the index of the new last row. Renumbering runs after the insert event, so the new
     * row already exists when its number cell is updated.
     */
    protected int addLine(QuickReceiptsLine row) {
        // a carton already in the table shows no barcode on its further lines
        for(int i = 0; i < data.size(); i++) {
            if(data.get(i).getCarton().getHiddenBarcode().equals(row.getCarton().getHiddenBarcode())) {
                // This changes the Carton object itself while its hidden barcode stays, so lookups
                // by barcode still find it.
                row.getCarton().setBarcode("");
                break;
            }
        }

        data.add(row);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
        assignCartonNumbers(row.getCarton());

        return getRowCount() - 1;
    }

    /**
     * Returns the first line whose hidden barcode matches, or null if none does.
     */
    protected QuickReceiptsLine getCarton(String barcode) {
        for(int i = 0; i < data.size(); i++) {
            if(data.elementAt(i).getCarton().getHiddenBarcode().equals(barcode)) {
                return data.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Invalid indices are ignored. The removed carton is kept so the remaining members of its
     * group can be renumbered afterwards.
     */
    protected void deleteLine(int row) {
        if(row >= 0 && row < data.size()) {
            Carton carton = data.elementAt(row).getCarton();

            data.remove(row);
            fireTableRowsDeleted(row, row);
            assignCartonNumbers(carton);
        }
    }

    /**
     * The live vector is returned, and changes made through it fire no table events.
     */
    protected Vector<QuickReceiptsLine> getData() {
        return data;
    }

    protected double getQty(int row) {
        if (row >= 0 && row < data.size()) {
            return data.elementAt(row).getCarton().getTotalQty();
        }
        return 0;
    }

    protected String getBarcode(int row) {
        // the hidden barcode is kept even when the shown barcode is blank
        if (row >= 0 && row < data.size()) {
            return data.elementAt(row).getCarton().getHiddenBarcode();
        }
        return "";
    }

    private void assignCartonNumbers(Carton carton) {
        // cartons sharing transaction and delivery number are numbered in sequence
        int cartonNumber = 1;

        // Numbers follow row order: with groups X, Y, X in rows 0 to 2, rows 0 and 2 get 1 and 2,
        // and deleting row 0 turns the old row 2 into number 1. Only cells whose number actually
        // changes fire an update.
        for(int i = 0; i < data.size(); i++) {
            Carton otherCarton = data.elementAt(i).getCarton();

            if(otherCarton.getTransDescription().equals(carton.getTransDescription()) && otherCarton.getDeliveryNumber().equals(carton.getDeliveryNumber())) {
                if(otherCarton.getCartonNumber() != cartonNumber) {
                    otherCarton.setCartonNumber(cartonNumber);
                    fireTableCellUpdated(i, CARTON_NUMBER_COLUMN);
                }

                cartonNumber++;
            }
        }
    }
}
