package jpos.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Default cell renderer of the touch tables: padded cells and a heavier
 * border round the cell that has the focus.
 */
public class TouchTableCellRenderer extends DefaultTableCellRenderer {

    public TouchTableCellRenderer() {
        super();
        setFont(Fonts.PlainText);
        setBorder(UIConstants.TABLE_CELL_BORDER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // This must come after the call to super, which sets its own border for the focused cell;
        // it replaces that with the touch borders.
        setBorder(hasFocus ? UIConstants.TABLE_SELECTED_CELL_BORDER : UIConstants.TABLE_CELL_BORDER);
        return this;
    }
}
