/*
 * Table cell renderer that drops fixed colors whenever the look and feel is reapplied and shows
 * null values as empty text.
 */
package jpos.basscom.swing;

import jpos.ui.TouchTableCellRenderer;

public class BDefTblRowHdrRenderer extends TouchTableCellRenderer
{

  public void updateUI()
  {
    super.updateUI();
    setForeground(null);
    setBackground(null);
  }

  protected void setValue(Object value)
  {
    setText(value == null ? "" : value.toString());
  }
}
