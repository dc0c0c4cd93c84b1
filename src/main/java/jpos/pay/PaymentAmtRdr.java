package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.PosDouble;
import jpos.ui.TouchTableCellRenderer;

/**
 * Renders payment amounts right aligned as PosDouble text, using the row colour from the payment
 * table model.
 */
public class PaymentAmtRdr extends TouchTableCellRenderer
{
    public PaymentAmtRdr()
    {
        setHorizontalAlignment(RIGHT);
    }

    @Override
    public void setValue(Object value)
    {
        // if the value is a non-null Number, show it formatted as a PosDouble
        if (value != null && value instanceof Number)
        {
            Number numberValue = (Number) value;
            PosDouble posDouble = new PosDouble(numberValue.doubleValue());
            // Values that are not numbers are shown unchanged.
            value = posDouble.toString();
        }

        super.setValue(value);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The table must be a PaymentTbl, or this cast throws.
        Color clrNew = ((PaymentTbl) table).tblModel.getForground(row);
        if (clrNew != null)// use the row's own foreground colour
        {
            c.setForeground(clrNew);
        }
        else if (!isSelected)// return to the default foreground if not selected
        {
            // Renderer components are reused across cells, so a colour from an earlier row would
            // otherwise stay.
            c.setForeground(null);
        }

        return c;
    }
}
