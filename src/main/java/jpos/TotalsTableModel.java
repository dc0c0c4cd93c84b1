package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The model of a totals table (TotalsTable): one row under a screen's table, with the same
 * columns as that table. The screen overrides getValueAt to give the totals of the columns it
 * totals; the row is redrawn whenever the table's data changes.
 */
public class TotalsTableModel extends AbstractTableModel {
    protected TableModel parentModel;

    public TotalsTableModel(TableModel pparentModel) {
        parentModel = pparentModel;
        // Any change to the screen's table, including added or removed rows, redraws the totals
        // row, because totals depend on every row. With one row this updates row 0 only.
        parentModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                fireTableRowsUpdated(0, getRowCount() - 1);
            }
        });
    }

    public int getRowCount() {
        return 1;
    }

    public int getColumnCount() {
        return parentModel.getColumnCount();
    }

    public String getColumnName(int col) {
        return parentModel.getColumnName(col);
    }

    /**
     * Object for every column, whatever the table's own column classes, so each total is drawn as
     * text.
     */
    public Class<?> getColumnClass(int col) {
        return Object.class;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public Object getValueAt(int row, int col) {
        return "";
    }
}
