/*
 * Left-aligned renderer whose text colour comes row by row from the ChangeTbl model's
 * getForground.
 */
package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.ui.TouchTableCellRenderer;

/** Renderer for the tender column of the ChangeTbl: change and rounding lines in red. */
public class ChangeOtherRdr extends TouchTableCellRenderer
{
    public ChangeOtherRdr()
    {
        setHorizontalAlignment(LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // This cast ties the renderer to ChangeTbl.
        Color clrNew = ((ChangeTbl) table).tblModel.getForground(row);
        if (clrNew != null)
        {
            c.setForeground(clrNew);
        }
        else if (!isSelected)
        {
            // Clears a colour left on the shared component by an earlier row, except on selected
            // rows.
            c.setForeground(null);
        }

        return c;
    }
}
