/*
 * Draws a table cell as a centered check box, ticked for a Boolean true or the text "true" in any
 * case, in the table's selection or normal colours, with a focus border.
 */
package jpos.basscom.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import jpos.ui.UIConstants;

/**
 * Shows a check box for cells holding a Boolean or the text "true"/"false".
 */
public class BDefTblCellCheckBoxRenderer extends BJCheckBox implements TableCellRenderer {
  public BDefTblCellCheckBoxRenderer() {
    super();
    setHorizontalAlignment(SwingConstants.CENTER);
    setBorderPainted(true);
    // Opaque so the background colours set per cell are painted.
    setOpaque(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }
    // A null value becomes "null", so it shows unticked; "TRUE" shows ticked.
    setSelected(value instanceof Boolean ? ((Boolean)value).booleanValue() : "true".equalsIgnoreCase(String.valueOf(value)));
    setBorder(hasFocus ? UIConstants.TABLE_SELECTED_CELL_BORDER : UIConstants.TABLE_CELL_BORDER);
    // The one component serves every cell, so each call resets colours, tick and border.
    return this;
  }
}
