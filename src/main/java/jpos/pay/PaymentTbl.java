/*
 * Sets up a touch table over a PaymentTM with a fixed column order, a left-aligned tender header,
 * a right-aligned amount header and renderer, and a status column capped at 40 pixels. Deletions
 * go through this class so the selection survives them: the selected RetTranP objects are saved,
 * the selection is cleared, the model changes, the rows are reselected by object identity, and the
 * last row is selected if nothing ends up selected.
 */
package jpos.pay;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jpos.XPTableHeaderRenderer;
import jpos.ui.TouchTable;

public class PaymentTbl extends TouchTable
{
  PaymentTM tblModel;
  /**
   * Header renderers bound to this table's own header, one per alignment.
   */
  XPTableHeaderRenderer headerLeftRen = new XPTableHeaderRenderer(this.getTableHeader(),SwingConstants.LEFT);
  XPTableHeaderRenderer headerRightRen = new XPTableHeaderRenderer(this.getTableHeader(),SwingConstants.RIGHT);
  XPTableHeaderRenderer headerCenterRen = new XPTableHeaderRenderer(this.getTableHeader(),SwingConstants.CENTER);
  
	public PaymentTbl(PaymentTM pModel)
	{
    super(pModel);

    headerLeftRen.setPreferredSize(new Dimension(25,25));

		tblModel = pModel;

		this.setRowSelectionAllowed(true);
		this.setDefaultRenderer(Object.class,new PaymentOtherRdr());
		this.getTableHeader().setReorderingAllowed(false);

    
		this.getColumnModel().getColumn(PaymentTM.COL_TENDER).setHeaderRenderer(headerLeftRen);
    
		TableColumnModel tcm = this.getColumnModel();

		tcm.getColumn(PaymentTM.COL_TENDER).setPreferredWidth(100);
		tcm.getColumn(PaymentTM.COL_TENDER).setCellRenderer(new PaymentOtherRdr());

		tcm.getColumn(PaymentTM.COL_DETAILS).setPreferredWidth(200);

    tcm.getColumn(PaymentTM.COL_AMT).setPreferredWidth(100);
		tcm.getColumn(PaymentTM.COL_AMT).setCellRenderer(new PaymentAmtRdr());
    this.getColumnModel().getColumn(PaymentTM.COL_AMT).setHeaderRenderer(headerRightRen);
    
		// The status column prefers 40 pixels and can never grow wider than that.
		TableColumn tc = tcm.getColumn(PaymentTM.COL_STATUS);
		tc.setCellRenderer(new PaymentStatusRdr());
		tc.setPreferredWidth(40);
		tc.setMaxWidth(40);
    
	}


  public void checkRowsSelected()
  {
    if(this.getSelectedRowCount() == 0 && this.getRowCount() > 0)
    {
      // With rows present but none selected, selects the last row, e.g. 4 rows → row 3; an empty
      // table is left alone.
      this.setRowSelectionInterval(this.getRowCount()-1,this.getRowCount()-1);
    }
  }


  public void deleteRow(int row)
  {
    //save the selection so we can set it after we remove the payment
    Vector<RetTranP> vSelRetTranPs = getSelection();

    // The selection is cleared before the model changes, so stale indexes never point at shifted
    // rows; it is then restored from the saved objects, and a removed object simply finds no row.
    this.clearSelection();
    tblModel.deleteRow(row);
    setSelection(vSelRetTranPs);

    checkRowsSelected();
  }

  /**
   * 
   * 
   *
   * @return        Vector of Selected RetTranPs
   */
  public Vector<RetTranP> getSelection()
  {
    Vector<RetTranP> vSelRetTranPs = new Vector<RetTranP>(this.getSelectedRowCount());

    int[] selRows = this.getSelectedRows();

    // selRows and the count come from the same selection, so each selected index maps to its
    // RetTranP.
    for(int i=0;i<this.getSelectedRowCount();i++)
    {
      vSelRetTranPs.add(tblModel.getRetTranP(selRows[i]));
    }

    return vSelRetTranPs;
  }

  public void setSelection(Vector<RetTranP> vSelRetTranPs)
  {
    for(int i=0;i<vSelRetTranPs.size();i++)
    {
      setRowSelection(vSelRetTranPs.get(i));
    }
  }

  public void setRowSelection(RetTranP pRetTranP)
  {
    for(int i=0;i<this.getRowCount();i++)
    {
      if(tblModel.getRetTranP(i) == pRetTranP)
      {
        // setRowSelectionInterval replaces the whole selection, so when setSelection restores
        // several objects, only the last one found stays selected.
        this.setRowSelectionInterval(i,i);
        break;
      }
    }
  }

  public void deleteChgRnd()
  {
    // The same save, clear, change and restore steps as deleteRow, wrapped around the model's
    // change and rounding purge.
    Vector<RetTranP> vRetTranPs = getSelection();
    this.clearSelection();
    tblModel.deleteChgRnd();
    setSelection(vRetTranPs);
    checkRowsSelected();
  }

}
