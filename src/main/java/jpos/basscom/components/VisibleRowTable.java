/*
 * Scroll pane around a TouchTable that reports which rows its viewport shows by hit-testing the
 * viewport edges against the table.
 */
package jpos.basscom.components;

import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import jpos.basscom.utils.Utils;
import jpos.ui.TouchTable;

public class VisibleRowTable extends JScrollPane
{
  public TouchTable table = new TouchTable();

  public VisibleRowTable(TableModel model)
  {
    table.setModel(model);
    this.setViewportView(table);
  }

  public int getTopVisibleRow()
  {
    return table.rowAtPoint(getViewport().getViewPosition());
  }

  /**
   * Probes one viewport height below the top edge; past the last row rowAtPoint yields -1, so the
   * last row index is returned instead.
   */
  public int getBottomVisibleRow()
  {
    Point p = getViewport().getViewPosition();
    p.y += getViewport().getExtentSize().getHeight();
    int p2 = table.rowAtPoint(new Point(0, p.y));
    return p2 > -1 ? p2 : table.getRowCount() - 1;
  }

  public int getVisibleRows()
  {
    // Counts whole rows only: a 200-pixel viewport with 16-pixel rows gives 12.
    int nVisible = (int)getViewport().getExtentSize().getHeight() / table.getRowHeight();
    return nVisible;
  }

  public VisibleRowTable()
  {
  try
  {
    jbInit();
  }
  catch (Exception e)
  {
    Utils.logError(e);
  }
  }

  private void jbInit() throws Exception
  {
    this.setViewportView(table);
  }
}
