/*
 * Holds the payment lines (RetTranP) of one transaction in a Vector and exposes them as a
 * read-only four-column Swing table model: status, tender, details and amount. The methods that
 * append and delete lines fire matching table events so views repaint, while setRetTranPs swaps
 * the backing vector without any event. Totals and existence checks scan the lines, and the totals
 * round their sums through PayType.roundDec. dbInsertRetTranPs and dbUpdateRetTranPs push the same
 * lines to RET_TRANP through each line's own dbInsert/dbUpdate, and the update path also
 * deactivates database rows that are no longer in the list.
 */
package jpos.pay;

import bass.eftpos.TransactionMode;

import java.awt.Color;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.IntBuffer;
import jpos.pay.eftpos.EftposUtils;
import jpos.ui.Colours;

public class PaymentTM extends AbstractTableModel
{
  /**
   * Backing list whose order is the row order; getRetTranPs hands out this same instance, so
   * changes made to it from outside fire no table events.
   */
  private Vector<RetTranP> vRetTranPs = new Vector<RetTranP>(); 

  /**
   * Column indexes. COL_COUNT is the number of columns, and PaymentTbl uses the same constants to
   * pick renderers and widths.
   */
  static final int COL_STATUS = 0;
  static final int COL_TENDER = 1;
  static final int COL_DETAILS = 2;
  static final int COL_AMT = 3;
  static final int COL_COUNT = 4;

  public PaymentTM()
  {
  }
  
  public int getRowCount()
  {
    return vRetTranPs.size();
  }

  public int getColumnCount()
  {
    return COL_COUNT;
  }

  public Object getValueAt(int row,int col)
  {
    // Rows out of range yield an empty string instead of throwing.
    if (row >= vRetTranPs.size() | row < 0)
      return "";

    RetTranP payment = vRetTranPs.get(row);

    switch(col)
    {
      case COL_STATUS:
        // Boxed EFT status, drawn by the status renderer that PaymentTbl installs on this column.
        return new Integer(payment.getEFTStatus());

      case COL_TENDER:
        {
          String tender = payment.getPayType().code;

          // Mail/telephone-order EFT lines get the short MOTO resource text appended in brackets,
          // e.g. code "VI" becomes "VI (x)", where x is that resource's value.
          if (payment.getEftMode() == TransactionMode.MOTO)
          {
            // Mail Order/Tel. Order
            tender += MessageFormat.format(" ({0})",SP.getRS("TransactionMode_MOTO_Short"));
          }

          return tender;
        }

      case COL_DETAILS:
      	return payment.getTMDetails();

      case COL_AMT:
        return payment.getTMAmount();

      default:
        return "";
    }
  }

  public String getColumnName(int col)
  {
    switch(col)
    {
      case COL_STATUS:      //eft
        return "";

      case COL_TENDER:      //tender
        return SP.getRS("tender");

      case COL_DETAILS:      //details
        return SP.getRS("details");

      case COL_AMT:         //amount
        return SP.getRS("amount");

      default:
        return "";
    }

  }

  /**
   * The amount column reports Float so the table treats it as numeric; all other columns keep the
   * superclass default.
   */
  public Class getColumnClass(int column)
  {
    Class dataType = super.getColumnClass(column);

    if(column == COL_AMT)
      dataType = Float.class;

    return dataType;
  }

  public boolean isCellEditable(int row,int col)
  {
    return false;
  }

  /**
   * Always black, whatever the value or cell; the red highlighting is done by getForground
   * instead.
   */
  public Color getDisplayForegroundAt(Object oValue,int row,int column)
  {
    return Colours.BLACK;
  }

  public void appendPayment(RetTranP pmt)
  {
    vRetTranPs.add(pmt);
    // Fires an insert event for just the new last index, e.g. appending to 3 rows reports row 3.
    fireTableRowsInserted(vRetTranPs.size()-1,vRetTranPs.size()-1);
  }

  public void deleteChgRnd()
  {
    
    // Walks from the last row to the first, so removing a row does not shift the indexes still to
    // be visited.
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      RetTranP pmt = getRetTranP(line);
      // EFT payments with status 3 are kept
      if(((pmt.getPayType().isEFT) && (pmt.getEFTStatus() == RetTranP.EFT_OK)) == false)
        {
        // Only change or rounding lines are removed, and an EFT line whose status is EFT_OK
        // survives even if it is change or rounding.
        if (pmt.isChange() || pmt.isRounding())
          {
          deleteRow(line);
          }
        }
    }
  }

  /**
   * Delegates to the idx overload, so lines match by pay type idx rather than by object.
   */
  public double getTotal(PayType pPayType)
  {
    return getTotal(pPayType.idx);
  }
  
  /**
   * 
   *
   * @param pPayType - idx of PayType
   * @return - total of PRET_TRANP.PAMOUNT of this pPayType
   */
  public double getTotal(long pPayType)
  {
    double total = 0;

    for(int line = getRowCount()-1;line >= 0;line--)
    {
      RetTranP rtp = getRetTranP(line);
      
      if(rtp.getPayType().idx == pPayType)
      {
        total += rtp.getAmount();
      }
    }
    
    // The sum is rounded once at the end by PayType.roundDec, not line by line.
    return PayType.roundDec(total);
  }

  /**
   * 
   * 
   *
   * @return - total of PRET_TRANP.CASHOUT for all EFT payments
   */
  public double getTotalCashout()
  {
    double total = 0;
  
    for(int line = getRowCount()-1;line >= 0;line--)
      {
      RetTranP rtp = getRetTranP(line);
      // Only EFT lines add their cashout; lines of other pay types are skipped.
      if (rtp.getPayType().isEFT)
        {
        total += rtp.getCashout();
        }
      }
    return PayType.roundDec(total);
  }
  
  /**
   * 
   *
   * @param pPayType - payment type
   * @return - total of PRET_TRANP.PAMOUNT of this pPayType (no change)
   */
  public double getTotalNoChange(PayType pPayType)
  {
    double total = 0;
  
    for(int line = getRowCount()-1;line >= 0;line--)
      {
      RetTranP rtp = getRetTranP(line);
      
      // Matches the pay type by reference, unlike getTotal(PayType), which compares idx; a
      // different PayType instance with the same idx is not counted.
      if(rtp.getPayType() == pPayType)
        {
        if(rtp.isChange() == false)
          {
          total += rtp.getAmount();
          }
        }
      }
    
    return PayType.roundDec(total);
  }

  /**
   * 
   * 
   *
   * @return        total of PRET_TRANP.PAMOUNT for all payments other than Change and Rounding
   */
  public double getTotalNoChange()
  {
    double total = 0;
  
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      RetTranP rtp = getRetTranP(line);

      if (!rtp.isChange())
      {
        if (!rtp.isRounding())
        {
          total += rtp.getAmount();
        }
      }
    }
    
    return PayType.roundDec(total);
  }

  /**
   * 
   *
   * @return      - total of PRET_TRANP.PAMOUNT for all payments
   */
  public double getTotal()
  {
    double total = 0;

    for(int line = getRowCount()-1;line >= 0;line--)
    {
      // Includes change and rounding lines, unlike getTotalNoChange().
      total += getRetTranP(line).getAmount();
    }
    
    return PayType.roundDec(total);
  }

  /**
   * 
   *
   * @return      - true if AccountLine Exists
   */
  public boolean getAccountLineExists()
  {
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      // Stops at the first account line found; an empty list returns false.
      if(getRetTranP(line).getPayType().isAccount)
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * 
   *
   * @return      - true if EFTLine Exists
   */
  public boolean getEFTLineExists()
  {
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      if(getRetTranP(line).getPayType().isEFT)
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * 
   *
   * @return      - true if a line of the given PayType Exists
   */
  public boolean getPayTypeLineExists(long payTypeIdx)
  {
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      // Compares idx only, so a line with any PayType instance carrying that idx counts.
      if(getRetTranP(line).getPayType().idx == payTypeIdx)
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * 
   *
   * @return      - true if WalletPayLine Exists
   */
  public boolean getWalletPayLineExists()
  {
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      if(getRetTranP(line).getPayType().isEftposWltPay)
      {
        return true;
      }
    }
    
    return false;
  }

  public void deleteRow(int row)
  {
    // Removes by index and reports that single row; an index outside the list throws from
    // Vector.remove.
    vRetTranPs.remove(row);
    fireTableRowsDeleted(row,row);
  }

  public void deleteRow(RetTranP pRetTranP)
  {
    for(int line = getRowCount()-1;line >= 0;line--)
    {
      // Matches by reference, so only that exact object is removed, and because the scan runs
      // backward and stops at the first hit, only its last occurrence goes.
      if(getRetTranP(line) == pRetTranP)
      {
        vRetTranPs.remove(line);
        fireTableRowsDeleted(line,line);
        break;
      }
    }
  }

  public void deleteAllRows()
  {
    vRetTranPs.removeAllElements();
    // One data-changed event covers the removal of every row at once.
    fireTableDataChanged();
  }
  
  public boolean dbInsertRetTranPs(Window parent,Connection con,long pVHIdx,IntBuffer sequence )
  {
    boolean success = true;
    RetTranP retTranP = null;
    // Keeps inserting after a failure, so one bad line does not stop the rest; the result is false
    // if any insert failed.
    for (int row = 0; row < vRetTranPs.size(); row++)
    {
      retTranP = vRetTranPs.get(row);

      //insert payment
      if(!retTranP.dbInsert(parent,con,pVHIdx,sequence))
      {
        success = false;
      }

    }
    return success;
  }

  public boolean dbUpdateRetTranPs(Window parent,Connection con,long pVHIdx)
  {
    boolean bOk = false;
    IntBuffer sequence = new IntBuffer();
    StringBuffer validVSHIdxs = new StringBuffer();

    // For each line in order, the sequence buffer is set to row + 100 (row 0 → 100, row 2 → 102);
    // lines with vshIdx 0 are inserted and the others updated, and the first failure returns false
    // at once, leaving later lines and the deactivation step undone.
    for (int row = 0; row < vRetTranPs.size(); row++)
    {
      // sequence numbers of these payments start at 100
      sequence.setValue(row + 100);

      RetTranP retTranP = vRetTranPs.get(row);

      //update payment
      if (retTranP.vshIdx == 0)
        {
        if(!retTranP.dbInsert(parent,con,pVHIdx,sequence))
          {
          return false;
          }
        }
      else
        {
        if(!retTranP.dbUpdate(parent,con,sequence))
          {
          return false;
          }
        }
      
      // Builds the comma list of kept vshIdx values without a leading comma, e.g. 15,16,20.
      if (row == 0)
      {
        validVSHIdxs.append(retTranP.vshIdx);
      }
      else
      {
        validVSHIdxs.append("," + retTranP.vshIdx);
      }
    }
    
    // Deactivate rows no longer present
    EftposUtils.debugPoint(parent,"Deactivating removed payments...");
    EftposUtils.debugPoint(parent,PosUtils.getDatabaseColumnAsText(SP.sParams.conn,
                                           "RET_TRANP",
                                           "VSHIDX",
                                           "VHIDX = " + pVHIdx + " and VSHIDX not in(" + validVSHIdxs.toString() + ") and SEQUENCE_NUMBER > 99"));
     // Rows of this header with SEQUENCE_NUMBER above 99 (the range this method assigns) and a
     // vshIdx not in the list get ACTIVE = 0 rather than being deleted; the header idx is bound as
     // a parameter.
     String sSql = "UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VHIDX = ? and VSHIDX not in("
                  + validVSHIdxs.toString()
                  + ") and SEQUENCE_NUMBER > 99";
    try (PreparedStatement stmt = con.prepareStatement(sSql))
    {
      stmt.setLong(1,pVHIdx);
      stmt.execute();
      // True only when the deactivation statement runs without an exception; any exception is
      // logged and false is returned.
      bOk = true; 
    }
    catch(Exception e)
    {
      PosUtils.logError(e);
    }
    return bOk;
  }

  public RetTranP getRetTranP(int line)
  {
    // Throws for an out-of-range line, unlike getValueAt.
    return vRetTranPs.get(line);
  }
  
  public Vector<RetTranP> getRetTranPs()
  {
    return vRetTranPs;
  }

  /**
   * @param v
   * Set the retTranPs for the current form.
   */
  public void setRetTranPs( Vector<RetTranP> v)
  {
    // Keeps the caller's vector instance as the model's rows and fires no table event.
    vRetTranPs = v;
  }
  
  /**
   * @param line
   */
  public Color getForground(int line)
  {
    Color c = null;
    // Null means no colour override, both for lines out of range and when an exception is
    // swallowed here.
    try
    {
      if(line >= 0 && line < this.getRowCount())
      {
        RetTranP retTranP = vRetTranPs.get(line);

        // Red for change and rounding lines and for the pay type whose idx is 647.
        if(retTranP.isChange() ||
           retTranP.isRounding() ||
           retTranP.getPayType().idx == 647)
        {
          c = Colours.RED;
        }
      }
    }
    catch(Exception e)
    {
    }

    return c;
  }
  
}
