package jpos.pay;

import bass.eftpos.ETran;
import bass.eftpos.TransactionMode;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Date;

import javax.swing.JDialog;

import jpos.PosDouble;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.IntBuffer;
import jpos.basscom.LongBuffer;
import jpos.pay.eftpos.EFTDlg;
import jpos.pay.eftpos.EftposUtils;
import jpos.voucher.CreditNoteAdapter;
import jpos.voucher.VoucherAdapter;

/** One payment line (tender, change or rounding) of a transaction: a row of RET_TRANP.
*/
public class RetTranP
{
  // EFT status of the line, shown by PaymentStatusRdr
  public static final int EFT_NONE       = 0;
  public static final int EFT_PENDING    = 1;
  public static final int EFT_INCOMPLETE = 2;
  public static final int EFT_OK         = 3;
  public static final int EFT_DECLINED   = 4;

  public long       vshIdx = 0;                 // RET_TRANP.VSHIDX, 0 = not yet written
  public LongBuffer vhIdx = new LongBuffer();   // RET_TRANP.VHIDX of the transaction
  public Date       tranDate;                   // when the payment was taken (history lines)
  public double     allowedChangeAmount = 0;    // the most this change/refund type may give back
  public RetTranP   origRetTranP;               // tender a refund line goes back to

  private PayType   payType;
  private double    amount;
  private double    cashout;
  private String    paymentNum = "";
  private String    ref1 = "";
  private String    cardType = "";
  private String    authorisedBy = "";
  private boolean   change = false;
  private boolean   rounding = false;
  private int       eftStatus = EFT_NONE;
  private int       sequenceNumber = 0;
  private TransactionMode eftMode = TransactionMode.STANDARD;
  private ETran     eTran;
  private RetTranP  reversingRetTranP;
  private VoucherAdapter    voucherAdapter;
  private CreditNoteAdapter creditNoteAdapter;

  public RetTranP(PayType pPayType, double pAmount)
  {
    payType = pPayType;
    // Amounts are rounded both here and in the setters.
    amount = PayType.roundDec(pAmount);
  }

  public PayType getPayType() { return payType; }

  public void setPayType(PayType pPayType) { payType = pPayType; }

  public double getAmount() { return amount; }

  public void setAmount(double pAmount) { amount = PayType.roundDec(pAmount); }

  public double getCashout() { return cashout; }

  public void setCashout(double pCashout) { cashout = PayType.roundDec(pCashout); }

  public String getPaymentNum() { return paymentNum; }

  public void setPaymentNum(String pPaymentNum) { paymentNum = (pPaymentNum == null) ? "" : pPaymentNum; }

  public void setRef1(String pRef1) { ref1 = (pRef1 == null) ? "" : pRef1; }

  public void setAuthorisedBy(String pAuthorisedBy) { authorisedBy = pAuthorisedBy; }

  public boolean isChange() { return change; }

  public void setChange() { change = true; }

  public boolean isRounding() { return rounding; }

  public void setRounding() { rounding = true; }

  public int getEFTStatus() { return eftStatus; }

  public void setEFTStatus(int pEFTStatus) { eftStatus = pEFTStatus; }

  public TransactionMode getEftMode() { return eftMode; }

  public void setEftMode(TransactionMode pEftMode) { eftMode = pEftMode; }

  public ETran getETran() { return eTran; }

  /** Attach the EFTPOS/gateway transaction of this payment (null to drop it). */
  public void setEFTTran(ETran pETran)
  {
    eTran = pETran;
    // Dropping the transaction resets the status. Attaching one leaves the status as it was.
    if (eTran == null)
    {
      eftStatus = EFT_NONE;
    }
  }

  /** The line this one reverses (EFTPOS recovery): its STAN is sent as the original STAN. */
  public void setReversingRetTranP(RetTranP pRetTranP) { reversingRetTranP = pRetTranP; }

  public VoucherAdapter getVoucherAdapter() { return voucherAdapter; }

  public void setVoucherAdapter(VoucherAdapter pVoucherAdapter) { voucherAdapter = pVoucherAdapter; }

  public CreditNoteAdapter getCreditNoteAdapter() { return creditNoteAdapter; }

  public void setCreditNoteAdapter(CreditNoteAdapter pCreditNoteAdapter) { creditNoteAdapter = pCreditNoteAdapter; }

  public String getCardType()
  {
    // A non-empty card type from the transaction overrides the stored one.
    if (eTran != null && eTran.getCardType() != null && !eTran.getCardType().isEmpty())
    {
      return eTran.getCardType();
    }
    return cardType;
  }

  public void setCardType(String pCardType) { cardType = (pCardType == null) ? "" : pCardType; }

  /** Amount as shown in the tables: change is shown as the positive amount given back. */
  public PosDouble getTMAmount()
  {
    // Change is held as a negative amount.
    return new PosDouble(change ? -amount : amount);
  }

  /** Details column of the payment tables. */
  public String getTMDetails()
  {
    StringBuilder sb = new StringBuilder();
    if (change)
    {
      sb.append(SP.getRS("change"));
    }
    else if (rounding && payType.idx != PayType.ROUND)
    {
      sb.append(SP.getRS("rounding"));
    }
    if (paymentNum.length() > 0)
    {
      append(sb, paymentNum);
    }
    if (eTran != null)
    {
      append(sb, getCardType());
      if (eTran.getStan() != null)
      {
        append(sb, eTran.getStan());
      }
    }
    else if (cardType.length() > 0)
    {
      append(sb, cardType);
    }
    if (cashout != 0)
    {
      append(sb, SP.getRS("cash_out") + " " + new PosDouble(cashout));
    }
    if (ref1.length() > 0)
    {
      append(sb, ref1);
    }
    return sb.toString();
  }

  private static void append(StringBuilder sb, String s)
  {
    // Null and empty parts are skipped, and the others are joined by single spaces.
    if (s == null || s.isEmpty())
    {
      return;
    }
    if (sb.length() > 0)
    {
      sb.append(" ");
    }
    sb.append(s);
  }

  /** The most that may be given back on this change/refund line: the change still required
  *   (less the rounding error when this pay type rounds), no more than allowedChangeAmount.
  */
  public double getMaxChangePayment(double pRoundError, double pRequiredChangeTotal)
  {
    double max = Math.abs(pRequiredChangeTotal);
    if (payType.round)
    {
      // The rounding error moves the limit toward zero. Example: required change -10.03 and error
      // 0.03 give 10.03 - 0.03 = 10.00.
      max = PayType.roundDec(max + (pRequiredChangeTotal < 0 ? -pRoundError : pRoundError));
    }
    // allowedChangeAmount defaults to 0, so a line where it was never set allows no change at all.
    if (allowedChangeAmount < max)
    {
      max = allowedChangeAmount;
    }
    return PayType.roundDec(max);
  }

  /** Insert the line into RET_TRANP for the header pVHIdx with the next sequence number. */
  public boolean dbInsert(Window parent, Connection con, long pVHIdx, IntBuffer sequence)
  {
    try (PreparedStatement stmt = con.prepareStatement("INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, " +
                                                       "SEQUENCE_NUMBER, CASHOUT_AMOUNT, CRDT, REF1, PAYMENT_NUM, EFT_STATUS, CARD_TYPE, STAN, " +
                                                       "AUTH_CODE, AUTHORISED_BY) VALUES (?, ?, 1, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?)"))
    {
      // The new key is stored on the line before the insert runs. Later updates and the EFT
      // reference use it.
      vshIdx = SP.sParams.nextVal("XRET_TRANP");
      vhIdx.setValue(pVHIdx);
      stmt.setLong(1, vshIdx);
      stmt.setLong(2, pVHIdx);
      // Fills parameters 3 to 13, in the same order as the column list.
      setValues(stmt, 3, sequence);
      stmt.executeUpdate();
      // The counter is advanced only after a successful insert. A caller passing the same buffer
      // for each line gets consecutive numbers.
      sequence.setValue(sequence.intValue() + 1);
      EftposUtils.debugPoint(parent, "Payment inserted: " + payType.code + " " + amount + " VSHIDX: " + vshIdx);
      return true;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      return false;
    }
  }

  /** Update the line already in RET_TRANP (amounts, sequence and EFT details). */
  public boolean dbUpdate(Window parent, Connection con, IntBuffer sequence)
  {
    try (PreparedStatement stmt = con.prepareStatement("UPDATE RET_TRANP SET PAYMENT_AMOUNT = ?, PAYMENT_TYPEIDX = ?, SEQUENCE_NUMBER = ?, " +
                                                       "CASHOUT_AMOUNT = ?, REF1 = ?, PAYMENT_NUM = ?, EFT_STATUS = ?, CARD_TYPE = ?, STAN = ?, " +
                                                       "AUTH_CODE = ?, AUTHORISED_BY = ?, \"ACTIVE\" = 1 WHERE VSHIDX = ?"))
    {
      setValues(stmt, 1, sequence);
      // Parameter 12 is the WHERE key; setValues fills parameters 1 to 11.
      stmt.setLong(12, vshIdx);
      stmt.executeUpdate();
      EftposUtils.debugPoint(parent, "Payment updated: " + payType.code + " " + amount + " VSHIDX: " + vshIdx);
      return true;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      return false;
    }
  }

  /**
   * Writes 11 parameters from col on, in a fixed order that both statements depend on. It also
   * keeps the sequence number, and a null sequence becomes 0.
   */
  private void setValues(PreparedStatement stmt, int col, IntBuffer sequence) throws Exception
  {
    stmt.setDouble(col++, amount);
    stmt.setLong(col++, payType.idx);
    sequenceNumber = sequence.isNull() ? 0 : sequence.intValue();
    stmt.setInt(col++, sequenceNumber);
    stmt.setDouble(col++, cashout);
    setString(stmt, col++, ref1);
    setString(stmt, col++, paymentNum);
    stmt.setInt(col++, eftStatus);
    setString(stmt, col++, getCardType());
    setString(stmt, col++, eTran == null ? null : eTran.getStan());
    setString(stmt, col++, eTran == null ? null : eTran.getAuthCode());
    setString(stmt, col++, authorisedBy);
  }

  private static void setString(PreparedStatement stmt, int col, String value) throws Exception
  {
    // Empty and null strings are both stored as SQL NULL.
    if (value == null || value.isEmpty())
    {
      stmt.setNull(col, Types.VARCHAR);
    }
    else
    {
      stmt.setString(col, value);
    }
  }

  /** Run the EFTPOS transaction of this line on the till's terminal; the line must be in RET_TRANP
  *   already (its VSHIDX is the reference). The outcome is kept in the line's EFT status and row.
  *   @return true if the terminal approved it
  */
  public boolean doEFT(JDialog parent, StringBuffer sbMessage)
  {
    if (SP.sParams.eftpos == null)
    {
      sbMessage.append(SP.getRS("eftpos_not_available"));
      return false;
    }
    String origStan = "";
    // The line being reversed takes precedence over the original tender. The STAN stays empty if
    // neither has one.
    if (reversingRetTranP != null && reversingRetTranP.getETran() != null && reversingRetTranP.getETran().getStan() != null)
    {
      origStan = reversingRetTranP.getETran().getStan();
    }
    else if (origRetTranP != null && origRetTranP.getETran() != null && origRetTranP.getETran().getStan() != null)
    {
      origStan = origRetTranP.getETran().getStan();
    }
    // the reference is the payment line, or the transaction while the line is not written yet
    String reference = (vshIdx != 0) ? Long.toString(vshIdx) : (vhIdx.isNotNull() ? vhIdx.toString() : "");
    // The sign is passed as a separate flag and the amounts as magnitudes. For example, -25.00
    // gives true and 25.00.
    eTran = new ETran(reference, amount < 0, Math.abs(amount), Math.abs(cashout),
                      SP.sParams.storeCurrency.getCode(), origStan);
    eTran.setTransactionMode(eftMode);

    // The line is written as pending before the terminal dialog opens, so the row shows an EFT in
    // progress.
    eftStatus = EFT_PENDING;
    if (vshIdx != 0)
    {
      // The line's own sequence number is passed, so the update keeps its position.
      dbUpdate(parent, SP.sParams.conn, new IntBuffer(sequenceNumber));
    }
    EftposUtils.logInfo(SP.sParams.conn, Long.toString(vshIdx), EftposUtils.Action.REQUEST, eTran.toString());

    EFTDlg dlg = new EFTDlg(parent, eTran, sbMessage);
    dlg.setVisible(true);
    boolean ok = dlg.getOk();

    EftposUtils.logInfo(SP.sParams.conn, Long.toString(vshIdx), EftposUtils.Action.RESPONSE, sbMessage.toString() + "\n" + eTran.toString());
    // Any outcome other than approval is recorded as declined.
    eftStatus = ok ? EFT_OK : EFT_DECLINED;
    if (vshIdx != 0)
    {
      dbUpdate(parent, SP.sParams.conn, new IntBuffer(sequenceNumber));
    }
    return ok;
  }

}
