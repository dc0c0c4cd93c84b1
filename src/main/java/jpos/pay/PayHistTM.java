package jpos.pay;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.PosDateFormatter;
import jpos.SP;
import jpos.ui.Colours;

/** The table model for the payment history table.
*/

public class PayHistTM extends AbstractTableModel
{
  private Vector<RetTranP> vRetTranPs = new Vector<RetTranP>();
  final static int COL_DATE = 0, COL_TENDER = 1, COL_DETAILS = 2, COL_AMT = 3, COL_COUNT=4;

  public PayHistTM()
  {
  }

  /** Sets the payments from a vector of RetTranPs.
  * @param pvRetTranPs The vector of RetTranPs
  */
  public void setRetTranPs ( Vector<RetTranP> pvRetTranPs )
  {
    // This keeps the caller's vector rather than a copy, so later appends and deletes here change
    // that vector too.
    vRetTranPs = pvRetTranPs;
    fireTableDataChanged();
  }

  /** Fetch the vector of payments
  * @return a vector of tran payments
  */
  public Vector<RetTranP> getRetTranPs() { return vRetTranPs; }

  /** Find the total of the amount column
  * @return the total amount column
  */
  public double getTotal()
  {
      double total = 0;
      // This sums every payment, change and rounding lines included, then rounds with
      // PayType.roundDec.
      for (int line=getRowCount()-1;line>=0;line--)
      {
          total += vRetTranPs.get(line).getAmount();
      }
      return PayType.roundDec(total);
  }

  /** Return the number of rows (number of payments)
  */
  public int getRowCount()
  {
    return vRetTranPs.size();
  }

  /** Return the number of columns (number of fields in a payment)
  * @return the column count
  */
  public int getColumnCount()
  {
    return COL_COUNT;
  }

  /** Return the value of any cell of the Payments Table
  * @param row The row number of the table
  * @param col The column number of the table
  * @return a string value for the col, row
  */
  public Object getValueAt(int row,int col)
  {
    // A row outside the list shows an empty string instead of throwing.
    if ( row >= vRetTranPs.size() | row < 0 ) return "";
    RetTranP payment = vRetTranPs.get(row);
    switch ( col )
    {
      case COL_DATE:
        // A payment with no date shows the current time.
        return new PosDateFormatter(payment.tranDate == null ? new Timestamp(new Date().getTime()) : new Timestamp(payment.tranDate.getTime()), 3, 3, 0);
      case COL_TENDER:
        return payment.getPayType().code;
      case COL_DETAILS:
        return payment.getTMDetails();
      case COL_AMT:
      	return payment.getTMAmount(); 
    }
    return "";
  }

  /** Fetch the name of the specified column
  * @param col The column index
  * @return the name of the column.
  */
  public String getColumnName(int col)
  {
    switch(col)
    {
      case COL_DATE:
        return SP.getRS("date");
      case COL_TENDER:
        return SP.getRS("tender");
      case COL_DETAILS:
        return SP.getRS("details");
      case COL_AMT:
        return SP.getRS("amount");
    }
    return "";
  }

  /** Fetch the class of an objects in a specific column
  * @param column The column index
  * @return the class of the column.
  */
  public Class<?> getColumnClass(int column)
 {
   // Only the date column reports its own class, so the table can choose a renderer for it. Other
   // columns report Object.
   switch (column)
   {
     case COL_DATE:
       return PosDateFormatter.class;
   }
   return super.getColumnClass(column);
 }

  public boolean isCellEditable(int row,int col) { return false; }

  /** Simply returns black.
  */
  public Color getDisplayForegroundAt ( Object value, int row, int column )
  {
    return Colours.BLACK;
  }

  /** Append a payment.
  * @param pmt The payment being appended.
  */
  public void appendPayment ( RetTranP pmt )
  {
    // No table event is fired here, so the caller must refresh the view.
    vRetTranPs.add( pmt );
  }

  /** Delete a payment.
  * @param row The row being deleted
  */
  public void deleteRow(int row)
  {
    // This throws if row is out of range. No table event is fired.
    vRetTranPs.remove(row);
  }

  /** Delete all payments*/
  public void deleteAllRows()
  {
    // No table event is fired, so the caller must refresh the view.
    vRetTranPs.removeAllElements();
  }

  /** Retrieve a specific payment
  * @param line The row number of the table to retrieve
  * @return The payment of the row in the table
  */
  public RetTranP getPayment ( int line ){
    return vRetTranPs.get(line);
  }

  /** Find the colour of the font for the line in the table
  * @param line The row number of the table
  * @return A red foreground for change or rounding payments, null for others.
  */
  public Color getForground ( int line )
  {
    // A null result means no override, and the amount renderer falls back to the default colour.
    Color c = null;
    if(vRetTranPs.get(line).isChange()||
        vRetTranPs.get(line).isRounding()){
      c = Colours.RED;
    }
    return c;
  }

}
