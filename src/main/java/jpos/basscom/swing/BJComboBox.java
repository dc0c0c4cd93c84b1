/*
 * Combo box that can be refilled from a vector, finds entries by equals and keeps a duplicate-free
 * list of validation listeners.
 */
package jpos.basscom.swing;

import java.util.Vector;

import javax.swing.JComboBox;

import jpos.basscom.swing.event.BValidateListener;

public class BJComboBox extends JComboBox<Object>
{
  protected int oldIndex;
  protected Object oldValue;
  private transient Vector<BValidateListener> BValidateListeners;

  public BJComboBox()
  {
    super();
  }

  /**
   * True only when item equals an existing entry.
   */
  protected boolean actionValidate(Object item)
  {
    if (getItemIndex(item) > -1)
        return true;
      else
        return false;
  }

  public void populateList(Vector<Object> vItem)
  {
    removeAllItems();
    for (int cnt = 0; cnt < vItem.size(); cnt++)
    {
      addItem(vItem.elementAt(cnt));
    }
  }

  /**
   * Linear scan calling obj.equals on each entry, so obj must be non-null; returns the first
   * matching index, or -1 when none matches or the list is empty.
   */
  public int getItemIndex(Object obj)
  {
    for (int cnt = 0; cnt < this.getItemCount(); cnt++)
    {
      if (obj.equals(this.getItemAt(cnt)))
      {
        return cnt;
      }
    }
    return -1;
  }

  /**
   * Vector is created on first use; a listener already present by equals is skipped.
   */
  public synchronized void addBValidateListener(BValidateListener l)
  {
    if (BValidateListeners == null)
      BValidateListeners = new Vector<BValidateListener>(2);
    if (!BValidateListeners.contains(l))
    {
      BValidateListeners.addElement(l);
    }
  }
}
