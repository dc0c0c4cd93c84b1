package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.PosDouble;
import jpos.ui.TouchTableCellRenderer;

/** Renderer for the amount column of the PayHistTbl.
*   Colours red the amount for change and rounding transactions.
*/
public class PayHistAmtRdr extends TouchTableCellRenderer
{
    public PayHistAmtRdr()
    {
        setHorizontalAlignment(RIGHT);
    }

    /** Format the value as Currency and set. */
    @Override
    public void setValue(Object value)
    {
        // Any Number is shown in currency format. Other values pass through unchanged, such as the
        // empty string shown for out-of-range rows.
        if (value != null && value instanceof Number)
        {
            Number numberValue = (Number) value;
            value = new PosDouble(numberValue.doubleValue()).toString(); //Format as currency
        }
        super.setValue(value);
    }

    /* Whenever this cell is used change the color accordingly.
     * Red for change or rounding, default otherwise.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
      // This renderer only works inside a PayHistTbl; any other table fails this cast.
      Color clrNew = ((PayHistTbl)table).tblModel.getForground(row);
      if(clrNew != null)
      {
        c.setForeground(clrNew);
      }
      else
      {
        // One renderer paints every cell, so this clears red left over from an earlier row.
        // Selected rows keep the selection colour.
        if (!isSelected) c.setForeground(null);
      }
    return c;
    }

}
