package jpos.pay;

import bass.eftpos.ETran;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;

import org.jdom.Element;

import jpos.FrSales;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.DecBuffer;
import jpos.basscom.LongBuffer;
import jpos.pay.eftpos.EFTRecoveryDlg;
import jpos.pay.eftpos.EftposUtils;

/** Helpers shared by the payment dialogs: reading the payments of a past transaction from its XML
*   (the "payments" elements of the transaction, each holding "tender" elements whose text is the amount).
*/
public class PayUtils
{
  /** How the customer wants the receipt of a sale. */
  public enum ReceiptDeliveryMethod
  {
    EMAIL_ONLY,
    EMAIL_AND_PRINT,
    PRINT_ONLY,
    SMS_ONLY,
    EMAIL_AND_SMS,
    SMS_AND_PRINT,
    EMAIL_AND_SMS_AND_PRINT
  }

  /** Is the pay type one of the order balance lines (layby/special order/customer order totals and
  *   deposits, account payments), which are not money paid by the customer. */
  private static boolean isOrderBalanceType(long payTypeIdx)
  {
    // These lines are left out of the total paid in tendersXMLToVRetTranPs.
    return payTypeIdx == PayType.LAYBY || payTypeIdx == PayType.LAYBY_DEPOSIT
        || payTypeIdx == PayType.SPECIAL_ORDER || payTypeIdx == PayType.SPECORD_DEPOSIT
        || payTypeIdx == PayType.ACCOUNT_PAYMENT || payTypeIdx == PayType.CUST_ORDER_PAYMENT
        || payTypeIdx == PayType.CUST_ORDER_PICKUP;
  }

  /** Build a RetTranP from a "tender" element. */
  private static RetTranP tenderXMLToRetTranP(Element payments, Element tender) throws Exception
  {
    // payment_typeidx is required: without it this throws, and the caller logs the tender and
    // skips it.
    PayType payType = PayTypes.getPayType(tender.getAttribute("payment_typeidx").getLongValue());
    RetTranP retTranP = new RetTranP(payType, PosUtils.doubleValInternal(tender.getTextTrim()));
    if (tender.getAttribute("vshidx") != null)
    {
      retTranP.vshIdx = tender.getAttribute("vshidx").getLongValue();
    }
    // vhidx and crdt can be set on the tender or once on its payments element; the tender's value
    // wins.
    String vhidx = attribute(tender, payments, "vhidx");
    if (vhidx.length() > 0)
    {
      retTranP.vhIdx.setValue(PosUtils.longVal(vhidx));
    }
    String crdt = attribute(tender, payments, "crdt");
    if (crdt.length() > 0)
    {
      try
      {
        // A date that cannot be parsed is logged, and the line keeps the date RetTranP gave it.
        PosDateFormatter date = new PosDateFormatter(null, 3, 3, 0);
        date.setTimestampInternal(crdt);
        if (date.getTimestamp() != null)
        {
          retTranP.tranDate = new Timestamp(date.getTime());
        }
      }
      catch (IllegalArgumentException e)
      {
        PosUtils.logError(e);
      }
    }
    if (tender.getAttribute("cashout_amount") != null)
    {
      retTranP.setCashout(PosUtils.doubleValInternal(tender.getAttributeValue("cashout_amount")));
    }
    retTranP.setPaymentNum(tender.getAttributeValue("payment_num"));
    retTranP.setCardType(tender.getAttributeValue("card_type"));
    // A negative amount marks the ETran as a refund, while the amounts are passed positive. EFT_OK
    // makes the line count as approved.
    if (tender.getAttributeValue("stan") != null && !tender.getAttributeValue("stan").isEmpty())
    {
      // the EFTPOS/gateway payment: refunds and reversals quote its STAN
      ETran eTran = new ETran("", retTranP.getAmount() < 0, Math.abs(retTranP.getAmount()), Math.abs(retTranP.getCashout()),
                              SP.sParams.storeCurrency.getCode(), "");
      eTran.setStan(tender.getAttributeValue("stan"));
      eTran.setCardType(retTranP.getCardType());
      retTranP.setEFTTran(eTran);
      retTranP.setEFTStatus(RetTranP.EFT_OK);
    }
    // Change lines are those with a sequence number above 99 and a negative amount. EFT pay types
    // are never marked as change here.
    if (tender.getAttribute("sequence_number") != null && tender.getAttribute("sequence_number").getIntValue() > 99
        && retTranP.getAmount() < 0 && !payType.isEFT)
    {
      retTranP.setChange();
    }
    if (payType.idx == PayType.ROUND)
    {
      retTranP.setRounding();
    }
    return retTranP;
  }

  // attribute of the tender, else of its payments element, else ""
  private static String attribute(Element tender, Element payments, String name)
  {
    if (tender.getAttributeValue(name) != null)
    {
      return tender.getAttributeValue(name);
    }
    if (payments != null && payments.getAttributeValue(name) != null)
    {
      return payments.getAttributeValue(name);
    }
    return "";
  }

  /** Fill pvRetTranPs with the tenders of the old payments.
  *   @return the total paid by the customer (order balance lines left out)
  */
  public static double tendersXMLToVRetTranPs(List<?> pTendersXML, Vector<RetTranP> pvRetTranPs)
  {
    double totalPaid = 0;
    // Cleared first, so with null input the vector is left empty and the total is 0.
    pvRetTranPs.removeAllElements();
    if (pTendersXML == null)
    {
      return 0;
    }
    for (Object oPayments : pTendersXML)
    {
      Element payments = (Element) oPayments;
      for (Object oTender : payments.getChildren("tender"))
      {
        try
        {
          // A tender that fails to load is logged and skipped; the other tenders are still added
          // and counted.
          RetTranP retTranP = tenderXMLToRetTranP(payments, (Element) oTender);
          pvRetTranPs.add(retTranP);
          if (!isOrderBalanceType(retTranP.getPayType().idx))
          {
            totalPaid += retTranP.getAmount();
          }
        }
        catch (Exception e)
        {
          PosUtils.logError(e);
        }
      }
    }
    // Rounded to the currency's decimals, so float drift from adding many amounts does not reach
    // the callers.
    return PayType.roundDec(totalPaid);
  }

  /** The deposit line of the last layby/special order/customer order payment: its amount is the
  *   negative of that payment, so it is what reverses it. null when there is none.
  */
  public static RetTranP tendersXMLToLastLaybyRetTranP(List<?> pTendersXML)
  {
    RetTranP last = null;
    if (pTendersXML == null)
    {
      return null;
    }
    for (Object oPayments : pTendersXML)
    {
      Element payments = (Element) oPayments;
      for (Object oTender : payments.getChildren("tender"))
      {
        try
        {
          Element tender = (Element) oTender;
          long payTypeIdx = tender.getAttribute("payment_typeidx").getLongValue();
          if (payTypeIdx == PayType.LAYBY_DEPOSIT || payTypeIdx == PayType.SPECORD_DEPOSIT
              || payTypeIdx == PayType.CUST_ORDER_PAYMENT)
          {
            // A later match replaces an earlier one, across all payments elements in document
            // order, so the last one wins.
            last = tenderXMLToRetTranP(payments, tender);
          }
        }
        catch (Exception e)
        {
          PosUtils.logError(e);
        }
      }
    }
    // A deposit line of 0 counts as no deposit.
    if (last != null && last.getAmount() == 0)
    {
      return null;
    }
    return last;
  }

  /** The order total recorded so far: the sum of the layby and special order total lines. */
  public static double getLaybyTotal(List<?> pTendersXML)
  {
    double total = 0;
    if (pTendersXML == null)
    {
      return 0;
    }
    for (Object oPayments : pTendersXML)
    {
      for (Object oTender : ((Element) oPayments).getChildren("tender"))
      {
        Element tender = (Element) oTender;
        try
        {
          long payTypeIdx = tender.getAttribute("payment_typeidx").getLongValue();
          // Only the layby and special order total lines count; deposits and customer order lines
          // do not.
          if (payTypeIdx == PayType.LAYBY || payTypeIdx == PayType.SPECIAL_ORDER)
          {
            total += PosUtils.doubleValInternal(tender.getTextTrim());
          }
        }
        catch (Exception e)
        {
          PosUtils.logError(e);
        }
      }
    }
    return PayType.roundDec(total);
  }

  /** The docket of the transaction as printed: D + store number + docket number. */
  public static String getDocketNumber(Element pTransRoot)
  {
    // No docket attribute gives "". A missing widx or a failed store lookup leaves out the store
    // part, e.g. store "12" and docket "345" give "D12345", or "D345".
    if (pTransRoot == null || pTransRoot.getAttributeValue("docket_number") == null)
    {
      return "";
    }
    String storeNo = "";
    try
    {
      if (pTransRoot.getAttribute("widx") != null)
      {
        storeNo = SP.sParams.getStore(pTransRoot.getAttribute("widx").getLongValue()).getStoreNo();
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return "D" + storeNo + pTransRoot.getAttributeValue("docket_number");
  }

  /** The order (layby/special order/customer order) number of the transaction. */
  public static String getTransNumber(Element pTransRoot)
  {
    if (pTransRoot == null || pTransRoot.getAttributeValue("trans_number") == null)
    {
      return "";
    }
    return pTransRoot.getAttributeValue("trans_number");
  }

  /** Set the next payment date and the final (due) date of a layby/special order from its XML. */
  public static void getLaybyDates(Element pTransRoot, PosDateFormatter pNextPayDate, PosDateFormatter pFinalPayDate)
  {
    try
    {
      // If the next pay date throws, the final date is not set either.
      pNextPayDate.setTimestampInternal(pTransRoot.getAttributeValue("next_pay_date") == null ? ""
          : pTransRoot.getAttributeValue("next_pay_date"));
      pFinalPayDate.setTimestampInternal(pTransRoot.getAttributeValue("due_date") == null ? ""
          : pTransRoot.getAttributeValue("due_date"));
    }
    catch (IllegalArgumentException e)
    {
      PosUtils.logError(e);
    }
  }

  /** The account balance of the sale's customer (online "cust" query); null when not known. */
  public static DecBuffer getBalance(AccountPaymentDlg pDlg, FrSales pFrSales)
  {
    // When there is no customer, no custidx or no balance, or the query fails, the buffer is
    // returned unset rather than null.
    DecBuffer balance = new DecBuffer();
    try
    {
      Element person = pFrSales.getPerson();
      if (person != null && person.getAttribute("custidx") != null)
      {
        Element cust = SP.sParams.OnlineQueryProvider.getOnlineQuery("cust", person.getAttributeValue("custidx")).getXML();
        if (cust != null && cust.getAttributeValue("balance") != null)
        {
          balance.setValue(PosUtils.doubleValInternal(cust.getAttributeValue("balance")));
        }
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return balance;
  }

  /** Tab and Shift+Tab leave the table for the next/previous component instead of moving between cells. */
  public static void setTableTabing(JTable pTable)
  {
    // Making Tab the traversal key lets the focus manager take it before the table's own Tab
    // binding for moving between cells.
    Set<AWTKeyStroke> forward = new HashSet<AWTKeyStroke>();
    forward.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
    Set<AWTKeyStroke> backward = new HashSet<AWTKeyStroke>();
    backward.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
    pTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
    pTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);
  }

  /**
   * At start-up: the EFTPOS payments of a sale this till left unfinished (RET_TRANH.COMPLETE = 0, the payment sent to
   * the terminal as logged in EFTPOS_LOG) are offered for reversal, one sale at a time (EFTRecoveryDlg). A sale whose
   * payments are reversed is closed.
   */
  public static void recoverIncompleteEftpos(java.awt.Frame parent)
  {
    // Keeps the VHIDX order of the query, so sales are offered in that order and each sale's lines
    // stay in SEQUENCE_NUMBER order.
    java.util.Map<Long, Vector<RetTranP>> sales = new java.util.LinkedHashMap<Long, Vector<RetTranP>>();
    java.util.Map<Long, String> dockets = new java.util.HashMap<Long, String>();
    // Only this till's active, unfinished sales, and only lines in pending, incomplete or OK
    // status that have an EFTPOS_LOG entry.
    try (jpos.SqlQuery qry = new jpos.SqlQuery(SP.sParams.conn, "SELECT H.VHIDX, H.DOCKET_NUMBER, P.VSHIDX, P.PAYMENT_TYPEIDX, "
        + "P.PAYMENT_AMOUNT, P.CASHOUT_AMOUNT, P.CARD_TYPE FROM RET_TRANH H JOIN RET_TRANP P ON P.VHIDX = H.VHIDX "
        + "WHERE H.COMPLETE = 0 AND H.\"ACTIVE\" = 1 AND P.\"ACTIVE\" = 1 AND P.EFT_STATUS IN (?, ?, ?) AND H.TILL_NUMBER = ? "
        + "AND EXISTS (SELECT 1 FROM EFTPOS_LOG L WHERE L.VSHIDX = P.VSHIDX) ORDER BY H.VHIDX, P.SEQUENCE_NUMBER",
        RetTranP.EFT_PENDING, RetTranP.EFT_INCOMPLETE, RetTranP.EFT_OK, SP.sParams.tillnum))
    {
      while (qry.next())
      {
        RetTranP retTranP = new RetTranP(PayTypes.getPayType(qry.getLong("PAYMENT_TYPEIDX")), qry.getDouble("PAYMENT_AMOUNT"));
        retTranP.vshIdx = qry.getLong("VSHIDX");
        retTranP.vhIdx.setValue(qry.getLong("VHIDX"));
        retTranP.setCashout(qry.getDouble("CASHOUT_AMOUNT"));
        retTranP.setCardType(qry.getString("CARD_TYPE"));
        sales.computeIfAbsent(qry.getLong("VHIDX"), k -> new Vector<RetTranP>()).add(retTranP);
        // All rows of a sale come from the same header, so the last row's docket number stands for
        // the sale.
        dockets.put(qry.getLong("VHIDX"), qry.getString("DOCKET_NUMBER"));
      }
    }
    catch (Exception e)
    {
      // If the query fails, nothing is offered.
      PosUtils.logError(e);
      return;
    }
    for (java.util.Map.Entry<Long, Vector<RetTranP>> sale : sales.entrySet())
    {
      // Each dialog is shown and closed before the next sale is offered.
      EFTRecoveryDlg dlg = new EFTRecoveryDlg(parent, SP.getRS("eftpos_recovery"));
      dlg.setSaleDets(sale.getKey(), dockets.get(sale.getKey()), sale.getValue());
      dlg.setVisible(true);
      if (dlg.getResult())
      {
        // Only when the dialog's result is true; otherwise the sale stays unfinished and is
        // offered again at the next start-up.
        deleteEftposIncompleteHdr(dlg, new LongBuffer(sale.getKey()));
      }
      dlg.dispose();
    }
  }

  /** The EFTPOS payments of an unfinished sale can never be reversed: drop the sale's header. */
  public static void deleteEftposIncompleteHdr(EFTRecoveryDlg pDlg, LongBuffer pVHIdx)
  {
    // A null or unset index does nothing.
    if (pVHIdx == null || pVHIdx.isNull())
    {
      return;
    }
    EftposUtils.debugPoint(pDlg, "Deactivating incomplete transaction VHIDX: " + pVHIdx);
    // COMPLETE = 0 keeps a completed sale from being deactivated here. Errors are only logged,
    // never thrown to the caller.
    try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX = ? AND COMPLETE = 0"))
    {
      stmt.setLong(1, pVHIdx.longValue());
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
  }
}
