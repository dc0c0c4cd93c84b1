/*
 * Turns numeric cell values into PosDouble strings before the base touch renderer shows them, and
 * takes each row's text colour from the ChangeTbl model, so one renderer instance serves every
 * amount cell.
 */
package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.PosDouble;
import jpos.ui.TouchTableCellRenderer;

/** Renderer for the amount column of the ChangeTbl: right aligned currency, change and rounding in red. */
public class ChangeAmtRdr extends TouchTableCellRenderer
{
    public ChangeAmtRdr()
    {
        setHorizontalAlignment(RIGHT);
    }

    @Override
    public void setValue(Object value)
    {
        // Only Number values are converted; text and null go to the base renderer unchanged.
        if (value != null && value instanceof Number)
        {
            value = new PosDouble(((Number) value).doubleValue()).toString();
        }
        super.setValue(value);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The cast means this renderer only works inside a ChangeTbl; any other JTable throws
        // ClassCastException.
        Color clrNew = ((ChangeTbl) table).tblModel.getForground(row);
        if (clrNew != null)
        {
            c.setForeground(clrNew);
        }
        else if (!isSelected)
        {
            // The component is reused for every cell, so without this reset one row's colour would
            // carry over to the next unselected rows; selected rows keep the base renderer's
            // selection colour.
            c.setForeground(null);
        }

        return c;
    }
}
