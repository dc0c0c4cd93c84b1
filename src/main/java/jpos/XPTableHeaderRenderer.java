package jpos;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Column header renderer with a fixed alignment, drawn in the look of the
 * table's header (its font, colours and the look and feel's header cell border).
 */
public class XPTableHeaderRenderer extends DefaultTableCellRenderer {

    private JTableHeader header;

    public XPTableHeaderRenderer(JTableHeader header, int alignment) {
        super();
        this.header = header;
        setHorizontalAlignment(alignment);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Takes the header of the table being drawn, and falls back to the one given here when
        // there is no table.
        JTableHeader h = (table != null && table.getTableHeader() != null) ? table.getTableHeader() : header;
        if (h != null) {
            setFont(h.getFont());
            setForeground(h.getForeground());
            setBackground(h.getBackground());
        }
        // Read on every call, so the border follows a change of look and feel.
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setText(value == null ? "" : value.toString());
        return this;
    }
}
