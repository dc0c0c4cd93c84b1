package jpos.pay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import jpos.ui.TouchTableCellRenderer;

/** Renderer for the date, tender and details columns of the PayHistTbl.
*   Colours red the change and rounding payments.
*/
public class PayHistOtherRdr extends TouchTableCellRenderer
{
    public PayHistOtherRdr()
    {
        setHorizontalAlignment(LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
      // The table must be a PayHistTbl. A row colour overrides the selection colour.
      Color clrNew = ((PayHistTbl)table).tblModel.getForground(row);
      if(clrNew != null)
      {
        c.setForeground(clrNew);
      }
      else
      {
        // Clears the colour left over from the last cell this reused renderer drew. Selected rows
        // keep the selection foreground.
        if (!isSelected) c.setForeground(null);
      }
      return c;
    }
}
