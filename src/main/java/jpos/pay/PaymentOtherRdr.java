package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.ui.TouchTableCellRenderer;

/** Renderer for the text columns of the payment and change tables.
*   Change and rounding lines (and account payments) are coloured as their table model says.
*/
public class PaymentOtherRdr extends TouchTableCellRenderer
{
    /**
     * Text columns are left-aligned.
     */
    public PaymentOtherRdr()
    {
        setHorizontalAlignment(LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        Color clrNew = null;
        if (table instanceof PaymentTbl)
        {
            clrNew = ((PaymentTbl) table).tblModel.getForground(row);
        }
        else if (table instanceof ChangeTbl && row < table.getRowCount())
        {
            // The row is checked against the row count before the change model is asked for its
            // colour.
            clrNew = ((ChangeTbl) table).tblModel.getForground(row);
        }

        if (clrNew != null)// use the row's own foreground colour
        {
            c.setForeground(clrNew);
        }
        else if (!isSelected)// return to the default foreground if not selected
        {
            // The component may be reused for later cells, so without this reset one row's colour
            // would carry over to the next.
            c.setForeground(null);
        }

        return c;
    }
}
