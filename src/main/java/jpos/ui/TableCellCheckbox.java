/*
 * Renders boolean table cells as a centred, opaque check box. It takes the table's selection or
 * normal colours and uses a heavier border on the focused cell.
 */
package jpos.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Check box shown in, and used to edit, the boolean cells of the touch tables.
 */
public class TableCellCheckbox extends JCheckBox implements TableCellRenderer {

    /**
     * Opacity is needed for the per-cell background colour to be painted, and border painting lets
     * the cell borders set in the renderer show.
     */
    public TableCellCheckbox() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // A Boolean is used as is. Anything else is ticked only when its text is "true" in any
        // case, so null (text "null") or "yes" leaves the box clear.
        setSelected(value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equalsIgnoreCase(String.valueOf(value)));
        setBorder(hasFocus ? UIConstants.TABLE_SELECTED_CELL_BORDER : UIConstants.TABLE_CELL_BORDER);
        return this;
    }
}
