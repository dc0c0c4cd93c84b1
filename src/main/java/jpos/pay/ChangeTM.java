package jpos.pay;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import jpos.DlgMessage;
import jpos.PosDouble;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.Colours;

/**
 * Table model for the change tendered on a sale. Amounts are held as negative values on each
 * RetTranP, and rows flagged as rounding are added and removed only by this class.
 */
public class ChangeTM extends AbstractTableModel
{

  private int lastRowEdited = -1;
  private int lastColEdited = -1;

  private double requiredChangeTotal;  // must be -ve
  private double totalDue;  // must be +ve

  Vector<RetTranP> vRetTranPs = new Vector<RetTranP>();


  static final int COL_TENDER    = 0;
  static final int COL_AMT       = 1;
  static final int COL_MIN       = 2;  // not shown: COL_COUNT limits the table to tender and amount
  static final int COL_MAX       = 3;
  static final int COL_COUNT     = 2;
  
  JDialog dlgParent;

  public ChangeTM(JDialog pDlgParent){
  	dlgParent = pDlgParent;
  }


  public int getRowCount() { return vRetTranPs.size(); }
  public int getColumnCount() { return COL_COUNT; }


  public Object getValueAt(int row, int col) {
    // Any row outside the list gives an empty string rather than an exception.
    if (row >= vRetTranPs.size() | row < 0)
      return "";
    RetTranP payment = vRetTranPs.get(row);
    
    switch (col) {
      case COL_TENDER: return payment.getPayType().code;
      case COL_AMT:    return payment.getTMAmount();
      case COL_MIN:    return payment.getPayType().minPayment.isNull() == true ? null : new PosDouble(payment.getPayType().minPayment.doubleValue());
      case COL_MAX:    return new PosDouble(payment.getMaxChangePayment(getRoundError(), requiredChangeTotal));
      default: return "";
    }
  }

  /** Value of name of each column in the table. */
  public String getColumnName(int col) {
    switch (col) {
      case COL_TENDER: return "Tender";
      case COL_AMT: return SP.getRS("amount");
      case COL_MIN: return SP.getRS("min");
      case COL_MAX: return SP.getRS("max");
      default: return "";
    }
  }

  // what class of object is in each column?
  public Class<?> getColumnClass(int column) {
    switch (column) {
      case COL_TENDER:  return super.getColumnClass(column);
      case COL_AMT   :  return PosDouble.class;
      case COL_MIN   :  return PosDouble.class;
      case COL_MAX   :  return PosDouble.class;
      default:          return super.getColumnClass(column);
    }
  }


  public boolean isCellEditable(int row, int col) {
    switch (col) {
      case COL_TENDER: return false;
      // Rounding rows are never editable. Only their presence is recalculated.
      case COL_AMT:    return row < vRetTranPs.size() && vRetTranPs.elementAt(row).isRounding() == false;
      case COL_MIN:    return false;
      case COL_MAX:    return false;
      default: return false;
    }
  }


  // expects a PosDouble amount for the amount column; it is stored as a -ve change amount
  public void setValueAt(Object value, int row, int col) {
    // The last-edited cell is recorded before the bounds and null checks, so even a rejected edit
    // moves the cell that ChangeTbl.setFocusLastEdited returns to.
    setLastRowEdited(row);
    setLastColEdited(col);
    if (row >= vRetTranPs.size() || row < 0)
      return;
    if (value == null)
      return;

    RetTranP payment = vRetTranPs.get(row);
    switch (col) {
      case COL_AMT:
      	double newAmt = ((PosDouble)value).doubleValue();
      	// A negative entry is dropped without a message, and the stored amount stays as it was.
      	if(newAmt < 0) {
      		// < 0 is not accepted. it must be > 0
      		break;
      	}
      	
      	// check is above max allowable
      	if(newAmt > payment.getMaxChangePayment(getRoundError(), requiredChangeTotal)) {
      		Object[] objs = {payment.getPayType().code, SP.sParams.storeCurrency.formatDetailNoScale(payment.getMaxChangePayment(getRoundError(), requiredChangeTotal))};
      		DlgMessage.showMessage(dlgParent, MessageFormat.format(SP.getRS("max_change"), objs), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
      		payment.setAmount(PayType.roundDec(-payment.getMaxChangePayment(getRoundError(), requiredChangeTotal)));
          fireTableCellUpdated(row, col);
          testRounding();  // this can insert an extra row.
      	}
      	else {
          payment.setAmount(PayType.roundDec(-newAmt));
          fireTableCellUpdated(row, col);
          testRounding();  // this can insert an extra row.
      	}
          break;

    }
  }


  public void setRequiredChangeTotal(double pRequiredChangeTotal) {
    requiredChangeTotal = pRequiredChangeTotal;
  }


public void setTotalDue(double pTotalDue) {
  totalDue = pTotalDue;
}


	/** Tests whether a rounding error is truley a rounding error,
	 *  i.e. that requiredChangeTotal plus getTotal balances to the nearest fraction.
	 */
	private void testRounding()
	{
	// Earlier rounding rows are removed first, so getTotal excludes them and at most one rounding
	// row exists afterwards.
	deleteRnd();

	try {
	  // check how much still to pay/give back
	  double roundError = getRoundError();
	  double balanceDue = PayType.roundDec(requiredChangeTotal + getTotal());
	  // A rounding row is added only when the remaining balance, negated, equals the rounding
	  // error exactly. Any other shortfall is left as it is.
	  if (roundError != 0 && PayType.roundDec(-balanceDue) == roundError)   // if rounding error exists and balanceDue doesn't include currency
	    {
	    // add rounding error tender
	    RetTranP rounding = new RetTranP(PayTypes.getPayType(518), roundError);
	    rounding.setRounding();
	    appendPayment(rounding);
	    balanceDue -= rounding.getAmount();
	    balanceDue = PayType.roundDec(balanceDue);
	    }
	} catch (Exception e) {
	  PosUtils.logError(e);
	}
	}




	/** Method to get the last rounding error, so it can be compared against requiredChangeTotal here.
	 *	We check requiredChangeTotal, instead of checking the actual amount entered(against the balance),
	 *	so that we can check the rounding rules make sense.
	 *	This is why we need to check that both ways in the rounding check. i.e. roundDec(-requiredChangeTotal) and roundError
	 */
	private double getRoundError()
	{
	// Stays 0 when no row's pay type has the round flag set. The first such row supplies the rule
	// for every line.
	double roundError = 0;
	PayType ptRoundRule = null;  // all lines of ChangeTM should have PayTypes with same round rules / or no rules.

	// first find PayType with rounding rule
	for (int line = 0; line < getRowCount(); line++)
	  {
	  RetTranP pmt = getRetTranP(line);
	  if (pmt.getPayType().round) {
	    ptRoundRule = pmt.getPayType();
	    break;
	    }
	  }

	// get rounding error
	if (ptRoundRule != null) {
	  // For example, with totalDue 10.02 and roundAmt(10.02) of 10.00, rndErrPrice is 0.02.
	  double rndErrPrice = PayType.roundDec(totalDue - ptRoundRule.roundAmt(totalDue));
	  double paid = PayType.roundDec(totalDue + requiredChangeTotal);  // required change total is -ve
	  double rndErrPaid = PayType.roundDec(paid - ptRoundRule.roundAmt(paid));  // check the same rounding error would occur
	  double rndChange;
	  // Both branches pass a negative value to roundAmt. A positive total is moved below zero by
	  // 1000000, rounded, and then moved back.
	  if (requiredChangeTotal < 0)
	    rndChange = ptRoundRule.roundAmt(requiredChangeTotal); /** this may not work either because the rounding digit could be 5*/
	  else
	    rndChange = PayType.roundDec(ptRoundRule.roundAmt(-1000000 + requiredChangeTotal) + 1000000);  // 1000000 is an arbitrary number
	  double rndErrChange = PayType.roundDec(rndChange - requiredChangeTotal);
	  // If the paid figure already rounds cleanly, the error comes from the price; otherwise it
	  // comes from the change.
	  if (rndErrPaid == 0)
	    roundError = rndErrPrice;
	  else
	    roundError = rndErrChange;
	  }
  return roundError;
	}


	/** Method to test whether a rounding difference exists, and if it does,
	 *  whether the difference is truly a rounding difference, when adding
	 *  total and amount paid.
	 */
	public void testRoundingTotalPlusPaid()
	{
	deleteRnd();

	PayType ptRoundRule = null;  // all lines of ChangeTM should have PayTypes with same round rules / or no rules.
	for (int line = 0; line < getRowCount(); line++)
	  {
	  RetTranP pmt = getRetTranP(line);
	  if (pmt.getPayType().round) {
	    ptRoundRule = pmt.getPayType();
	    break;
	    }
	  }

	if (ptRoundRule != null) {
	  // The rounding error is the difference between the total's own rounding error and the paid
	  // figure's. For example, 0.02 minus 0.00 gives 0.02.
	  double paid = totalDue + requiredChangeTotal + getTotal();
	  double rndErrTotal = PayType.roundDec(totalDue - ptRoundRule.roundAmt(totalDue));
	  double rndErrPaid = PayType.roundDec(paid - ptRoundRule.roundAmt(paid));
	  double rndError = PayType.roundDec(rndErrTotal - rndErrPaid);  // the actual rounding error
	  double balanceDue = PayType.roundDec(requiredChangeTotal + getTotal());
	  try {
	    // The rounding row is built before the check but appended only if it passes.
	    RetTranP rounding = new RetTranP(PayTypes.getPayType(518), rndError);
	    rounding.setRounding();
	    if (rounding.getAmount() != 0 && PayType.roundDec(-balanceDue) == rounding.getAmount())   // if rounding error exists and balanceDue doesn't include currency
	      {                     // currency: i.e. 5 - 4.95 = 0.05 but balance is 0.50
	      // add rounding error tender
	      appendPayment(rounding);
	      balanceDue -= rounding.getAmount();
	      balanceDue = PayType.roundDec(balanceDue);
	      }
	  } catch (Exception e) {
	    PosUtils.logError(e);
	  }
	  }
	}



	/** Method to test whether a rounding difference exists, and if it does,
	 *  whether the difference is a true rounding difference.
	 *  This version calculates the rounding error by taking the rounded balance due
	 *  from the unrounded balance due.
	 */
	public void testRoundingBal()
	{
	/* What may happen here is that we can accidentally treat a
	'genuine' underpayment(.20) to be a rounding error(.15) and
	subtract them resulting in a small excess(.05) not factored into
	the calculation of changeTotal later.
	 Fix would be to check the entered amount so rounding difference
	 (and ONLY that amount) can be added to this tender.
	 It is safe just to check requiredChangeTotal, because if correct(it is)
	 it implies that total and amountPaid must balance.
	 It may be good to have in place both checks.
	*/
	deleteRnd();

	PayType ptRoundRule = null;  // all lines of ChangeTM should have PayTypes with same round rules / or no rules.
	for (int line = 0; line < getRowCount(); line++)
	  {
	  RetTranP pmt = getRetTranP(line);
	  if (pmt.getPayType().round) {
	      ptRoundRule = pmt.getPayType();
	      break;
	  }
	}
	// get rounding error
	if (ptRoundRule != null) {
	  double balanceDue = PayType.roundDec(requiredChangeTotal + getTotal());
	  // Subtracts what rounding adds to totalDue. The rounding amount is therefore totalDue minus
	  // roundAmt(totalDue); for example, 10.02 minus 10.00 gives 0.02.
	  double rndBalanceDue = balanceDue - (ptRoundRule.roundAmt(totalDue) - totalDue);
	  rndBalanceDue = PayType.roundDec(rndBalanceDue);
	  try {
	    RetTranP rounding = new RetTranP(PayTypes.getPayType(518), rndBalanceDue - balanceDue);
	    rounding.setRounding();
	    if (rounding.getAmount() != 0 && PayType.roundDec(-balanceDue) == rounding.getAmount())   // if rounding error exists and balanceDue doesn't include currency
	      {
			// add rounding error tender
			appendPayment(rounding);
			balanceDue -= rounding.getAmount();
			balanceDue = PayType.roundDec(balanceDue);
	      }
	  } catch (Exception e) {
	    PosUtils.logError(e);
	  }
	}
	}


	public void deleteRnd()
	{
	// Walks backwards so that removing a row does not shift rows not yet visited.
	for (int line = getRowCount()-1; line >= 0; line--)
	  {
	  RetTranP pmt = getRetTranP(line);
	  if (pmt.isRounding()) {
	    deleteRow(line);
	    fireTableRowsDeleted(line, line);
	    }
	  }
	}


	public RetTranP getRetTranP(int line)
    {
	return vRetTranPs.get(line);
    }

  /**
   * Always black, whatever the row.
   */
  public Color getDisplayForegroundAt(Object value, int row, int column) {
    return Colours.BLACK;
  }


  // append payment to end of table. must use this method instead of accessing vRetTranPs outside this class!!
  public void appendPayment(RetTranP pmt)
  {
  vRetTranPs.add(pmt);
  // Notifies listeners of the single row just added at the end.
  fireTableRowsInserted(vRetTranPs.size() - 1, vRetTranPs.size() - 1);
  }


  /**
   * Fires no table event. Callers must notify listeners, as deleteRnd does.
   */
  public void deleteRow(int row)
  {
  vRetTranPs.remove(row);
  }


  /**
   * Fires no table event.
   */
  public void deleteAllRows()
  {
  vRetTranPs.removeAllElements();
  }


 public RetTranP getPayment(int line)
 {
	 return vRetTranPs.get(line);
 }


    public Color getForground(int line) {
        // Null leaves the renderer's default colour. Change and rounding rows are drawn red.
        Color c = null; // Default foreground colour.
        if (vRetTranPs.get(line).isChange() || vRetTranPs.get(line).isRounding())
            c = Colours.RED;
        return c;
    }



  // get total amount paid
  public double getTotal()
  {
    // Sums the signed amounts of every row, rounding rows included, and rounds once at the end.
    double totalAmount = 0;
    for ( int i=0; i<vRetTranPs.size(); i++ ) {
      RetTranP retTranP = vRetTranPs.get(i);
      totalAmount += retTranP.getAmount();
    }
    return PayType.roundDec(totalAmount);
  }


  public int getLastColEdited()
  {
    return lastColEdited;
  }


  public void setLastColEdited(int lastColEdited)
  {
    this.lastColEdited = lastColEdited;
  }

  
  public int getLastRowEdited()
  {
    return lastRowEdited;
  }
  
  
  public void setLastRowEdited(int lastRowEdited)
  {
    this.lastRowEdited = lastRowEdited;
  }
}
