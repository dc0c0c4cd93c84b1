/*
 * Shows the rows of a PayHistTM in a touch table with fixed column order, set widths and a
 * renderer for each column, and adds up the payment amounts.
 */
package jpos.pay;

import java.util.Vector;

import javax.swing.table.TableColumnModel;

import jpos.ui.TouchTable;

/** For displaying a history of payments in a dialog.
*/
public class PayHistTbl extends TouchTable
{
  /**
   * Kept with its own type so PayHistAmtRdr can cast the table to PayHistTbl and read each row's
   * foreground colour from it.
   */
  PayHistTM tblModel;
  
  public PayHistTbl ( PayHistTM pModel )
  {
    super (pModel);
    tblModel = pModel;
    setRowSelectionAllowed(true);
    setDefaultRenderer(Object.class, new PayHistOtherRdr());
    // Columns cannot be reordered, so view column indices always match the PayHistTM column
    // constants used below.
    getTableHeader().setReorderingAllowed(false);
    TableColumnModel tcm = getColumnModel();
    tcm.getColumn(PayHistTM.COL_DATE).setPreferredWidth(75);
    tcm.getColumn(PayHistTM.COL_TENDER).setPreferredWidth(75);
    tcm.getColumn(PayHistTM.COL_TENDER).setCellRenderer(new PayHistOtherRdr());
    tcm.getColumn(PayHistTM.COL_DETAILS).setPreferredWidth(175);
    tcm.getColumn(PayHistTM.COL_DETAILS).setCellRenderer(new PayHistOtherRdr());
    tcm.getColumn(PayHistTM.COL_AMT).setPreferredWidth(50);
    // PayHistAmtRdr right-aligns the amount, formats numbers as currency and colours change and
    // rounding rows red.
    tcm.getColumn(PayHistTM.COL_AMT).setCellRenderer(new PayHistAmtRdr());
  }

  /**
   * Adds up getAmount() over the model's payment vector and returns the sum through
   * PayType.roundDec. An empty vector passes 0 to roundDec, and amounts of 20.00 and -5.50 give
   * 14.50 before rounding.
   */
  public double getTotal()
  {
	  Vector<RetTranP> vRetTranPs = tblModel.getRetTranPs();
      double total = 0;
      for (int i=0; i<vRetTranPs.size(); i++)
      {
          total += vRetTranPs.get(i).getAmount();
      }
      return PayType.roundDec(total);
  }

}
