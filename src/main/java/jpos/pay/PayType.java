/*
 * Holds one payment type's settings and the running per-till totals used while taking payments
 * with it. Callers fill the public settings; setChangeTypes and setRefundTypes parse paired
 * comma-separated index and amount lists, keeping only entries whose REFCODE row is active.
 * roundAmt rounds an amount to the configured multiple, and filter decides whether the type is
 * offered under a given PayTypeFilter. addTotal adds each payment to a till total, which it loads
 * from the database the first time, and raises totalCheck; doTotalCheck then consumes that flag to
 * warn when the till limit is exceeded. All database access uses the shared connection in
 * SP.sParams.
 */
package jpos.pay;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.basscom.DecBuffer;
import jpos.basscom.LongBuffer;

//------------------------------------------------------------------------------
public class PayType {
   /**
    * Fixed idx values that code compares against idx to recognise particular types; in this
    * document DEBTOR_ACCOUNT, AFTERPAY_POS, QANTAS and VII_RETURN_VOUCHER are checked.
    */
   public static final long     LAYBY                                    =  456;
   public static final long     LAYBY_DEPOSIT                            =  457;
   public static final long     WITHDRAWAL                               =  548;
   public static final long     SPECIAL_ORDER                            =  642;
   public static final long     SPECORD_DEPOSIT                          =  643;
   public static final long     ACCOUNT_PAYMENT                          =  647;
   public static final long     ROUND                                    =  518;
   public static final int      DEBTOR_ACCOUNT                           =  420;
   public static final int      LAYBYADJUSTMENT                          =  568;
   public static final int      LAYBYCANCELLATION                        =  569;
   public static final int      SPECIALORDERADJUSTMENT                   =  644;
   public static final int      SPECIALORDERCANCELLATION                 =  645;
   public static final int      CUST_ORDER_PAYMENT                       =  716;
   public static final int      CUST_ORDER_PICKUP                        =  730;
   public static final int      AFTERPAY_POS                             =  776;
   public static final int      ZIPPAY                                   =  795;
   public static final int      PAYPAL_REST                              =  847;
   public static final int      BRAINTREE                                =  848;
   public static final int      OPENPAY                                  =  850;

   public static final int      QANTAS                                   =  863;

   public static final int      CREDIT_NOTE                              =  418;
   public static final int      GIFT_VOUCHER                             =  419;
   public static final int      VII_RETURN_VOUCHER                       =  862;

   /**
    * Compared with the constants above, and bound as the payment type key in the till total
    * queries of initTotalAmount.
    */
   public long                  idx;
   public String                code;
   public String                desc;
   public String                intCode;
   public boolean               round;
   /**
    * Read only when round is true; roundDirection selects -1 down, 0 closest or 1 up, and any
    * other value leaves the amount unrounded.
    */
   public DecBuffer             roundMultiple                            = new DecBuffer();
   public int                   roundDirection;
   /**
    * Private and reached through isTillCounting/setTillCounting; doTotalCheck does nothing while
    * it is false.
    */
   private boolean              bTillCounting;
   /**
    * Till limit settings read by doTotalCheck: the amount above which to warn, how many counted
    * payments must pass before warning again, and an optional custom message.
    */
   public DecBuffer             tillMaxAmt                               = new DecBuffer();
   public LongBuffer            tillCount                                = new LongBuffer();
   public boolean               openTill;
   public String                tillMsg;
   public DecBuffer             minPayment                               = new DecBuffer();
   public DecBuffer             maxPayment                               = new DecBuffer();
   public DecBuffer             maxOverridePayment                       = new DecBuffer();
   public DecBuffer             maxCashout                               = new DecBuffer();
   /**
    * Index strings kept in the order they were parsed. Duplicates are appended again, while the
    * matching Hashtable entry is overwritten with the later amount.
    */
   public Vector<String>                changeTypeIdxs                           = new Vector<>();
   public Hashtable<String, DecBuffer>  changeTypeMaxAmts                        = new Hashtable<>();
   public Vector<String>                refundTypeIdxs                           = new Vector<>();
   public Hashtable<String, DecBuffer>  refundTypeMaxAmts                        = new Hashtable<>();
   public boolean               isCash;
   public boolean               isEFT;
   public boolean               isVoucher;
   public boolean               isAccount;
   public boolean               isCreditNote;
   public boolean               isCheque;
   public boolean               isViiVoucher;
   public boolean               isExcluded;
   /**
    * Running state: totalCount counts payments passed to addTotal with count set,
    * userWarnedAtCount records totalCount at the last warning, and totalCheck marks a total that
    * doTotalCheck has not yet checked.
    */
   public long                  totalCount;
   public long                  userWarnedAtCount;
   public DecBuffer             totalAmount                              = new DecBuffer();
   public boolean               totalCheck;
   public boolean               isEftposWltPay;
   public String                wltPayCode;


   //---------------------------------------------------------------------------
   public PayType(long pIdx, String pCode) {
      // Only the key and code are set here. All other settings keep their field defaults until the
      // caller fills them.
      idx               = pIdx;
      code              = pCode;
      totalCount        = 0;
      userWarnedAtCount = 0;
      totalCheck        = false;
   }

   //---------------------------------------------------------------------------
   public PayType(PayType payType) {
      // The DecBuffer, Vector and Hashtable fields are assigned by reference, so the copy and the
      // source share those objects, including the running totalAmount.
      idx               = payType.idx;
      code              = payType.code;
      desc              = payType.desc;
      intCode           = payType.intCode;
      roundMultiple     = payType.roundMultiple;
      round             = payType.round;
      roundDirection    = payType.roundDirection;
      bTillCounting     = payType.bTillCounting;
      tillMaxAmt        = payType.tillMaxAmt;
      tillCount         = payType.tillCount;
      tillMsg           = payType.tillMsg;
      openTill          = payType.openTill;
      minPayment        = payType.minPayment;
      maxPayment        = payType.maxPayment;
      maxOverridePayment= payType.maxOverridePayment;
      maxCashout        = payType.maxCashout;
      changeTypeIdxs    = payType.changeTypeIdxs;
      changeTypeMaxAmts = payType.changeTypeMaxAmts;
      refundTypeIdxs    = payType.refundTypeIdxs;
      refundTypeMaxAmts = payType.refundTypeMaxAmts;
      isCash            = payType.isCash;
      isEFT             = payType.isEFT;
      isVoucher         = payType.isVoucher;
      isAccount         = payType.isAccount;
      isCreditNote      = payType.isCreditNote;
      isCheque          = payType.isCheque;
      isExcluded        = payType.isExcluded;
      totalCount        = payType.totalCount;
      userWarnedAtCount = payType.userWarnedAtCount;
      totalAmount       = payType.totalAmount;
      totalCheck        = payType.totalCheck;
      isEftposWltPay    = payType.isEftposWltPay;
      wltPayCode        = payType.wltPayCode;
   }

   //---------------------------------------------------------------------------
   public boolean isViiRefundVoucher() {
      // True only for the VII_RETURN_VOUCHER key.
      return (idx == VII_RETURN_VOUCHER);
   }

   //---------------------------------------------------------------------------
   public void setChangeTypes(String idxs, String amts) {
      // Walks the two lists in step, pairing the n-th index with the n-th amount. For example,
      // idxs "12,15" with amts "5.00" gives 12 with 5.00, then 15 with an empty amount because
      // amts has run out. Nothing happens for a null or empty idxs.
      if (!StringUtils.isNullOrEmpty(idxs)) {
         int idxPos = 0;
         int amtPos = 0;
         int lastIdxPos = 0;
         int lastAmtPos = 0;

         // One statement is reused for every entry. Any exception, including one from a null amts,
         // stops parsing and is logged; entries added before it remain.
         try (PreparedStatement prepStmtActiveRefcode = SP.sParams.conn.prepareStatement("SELECT \"ACTIVE\" FROM REFCODE WHERE RCIDX = ?")) {
            while (idxPos < idxs.length()) {
               idxPos = idxs.indexOf(",", lastIdxPos);
               amtPos = amts.indexOf(",", lastAmtPos);
               if (idxPos == -1) {
                  idxPos = idxs.length();
               }
               if (amtPos == -1) {
                  amtPos = amts.length();
               }

               String cidx = idxs.substring(lastIdxPos, idxPos);

               // Once amts is used up, lastAmtPos passes amtPos, so every remaining index gets an
               // empty amount.
               String sAmt = (lastAmtPos <= amtPos) ? amts.substring(lastAmtPos, amtPos) : "";

               DecBuffer amt;
               // A blank amount, a single space or an unparsable amount all become an empty
               // DecBuffer, not zero.
               if (sAmt.equals("") || sAmt.equals(" ")) {
                  amt = new DecBuffer();
               }
               else {
                  try {
                     double dAmt = PosUtils.doubleValInternal(sAmt);
                     amt = new DecBuffer(dAmt);
                  }
                  catch (Exception e) {
                     amt = new DecBuffer();
                  }
               }

               // Blank index slots, as in "12,,15" or a trailing comma, are skipped. The amount
               // pointer still moves on, so later pairs stay aligned.
               if (!cidx.equals("") && !cidx.equals(" ")) {
                  prepStmtActiveRefcode.setLong(1, PosUtils.longVal(cidx));

                  try (ResultSet result = prepStmtActiveRefcode.executeQuery()) {
                     // An entry is kept only if a REFCODE row exists and its ACTIVE column is 1.
                     if (result.next() && (result.getInt(1) == 1)) {
                        changeTypeIdxs.add(cidx);
                        changeTypeMaxAmts.put(cidx, amt);
                     }
                  }
               }

               // Steps one past each comma. At the end of idxs, idxPos equals its length, which
               // ends the loop.
               lastIdxPos = idxPos + 1;
               lastAmtPos = amtPos + 1;
            }
         }
         catch (Exception e) {
            PosUtils.logError(e);
         }
      }
   }

   //---------------------------------------------------------------------------
   public void setRefundTypes(String idxs, String amts) {
      // Uses the same parsing and ACTIVE check as setChangeTypes, but fills the refund
      // collections.
      if (!StringUtils.isNullOrEmpty(idxs)) {
         int idxPos = 0;
         int amtPos = 0;
         int lastIdxPos = 0;
         int lastAmtPos = 0;

         try (PreparedStatement prepStmtActiveRefcode = SP.sParams.conn.prepareStatement("SELECT \"ACTIVE\" FROM REFCODE WHERE RCIDX = ?")) {
            while (idxPos < idxs.length()) {
               idxPos = idxs.indexOf(",", lastIdxPos);
               amtPos = amts.indexOf(",", lastAmtPos);
               if (idxPos == -1) {
                  idxPos = idxs.length();
               }
               if (amtPos == -1) {
                  amtPos = amts.length();
               }

               String ridx = idxs.substring(lastIdxPos, idxPos);

               String sAmt = (lastAmtPos <= amtPos) ? amts.substring(lastAmtPos, amtPos) : "";

               DecBuffer amt;
               if (sAmt.equals("") || sAmt.equals(" ")) {
                  amt = new DecBuffer();
               }
               else {
                  try {
                     double dAmt = PosUtils.doubleValInternal(sAmt);
                     amt = new DecBuffer(dAmt);
                  }
                  catch (Exception e) {
                     amt = new DecBuffer();
                  }
               }

               if (!ridx.equals("") && !ridx.equals(" ")) {
                  prepStmtActiveRefcode.setLong(1, PosUtils.longVal(ridx));

                  try (ResultSet result = prepStmtActiveRefcode.executeQuery()) {
                     if (result.next() && (result.getInt(1) == 1)) {
                        refundTypeIdxs.add(ridx);
                        refundTypeMaxAmts.put(ridx, amt);
                     }
                  }
               }

               lastIdxPos = idxPos + 1;
               lastAmtPos = amtPos + 1;
            }
         }
         catch (Exception e) {
            PosUtils.logError(e);
         }
      }
   }

   //---------------------------------------------------------------------------
   public double roundAmt(double amt) {
      double ieeeRemainder;
      double quotient;
      double rndMultiple;

      // Rounding works on the absolute value, and the sign is restored at the end. As a result,
      // "down" and "up" move toward or away from zero for negative amounts too.
      boolean bIsNeg = amt < 0;
      amt = roundDec(Math.abs(amt));

      if (round) {
         rndMultiple    = roundMultiple.doubleValue();
         // Math.IEEEremainder can return a negative value, so it is shifted into the range 0 to
         // the multiple. For example, with 1.23 and 0.05 the raw remainder is -0.02, which becomes
         // 0.03, and the quotient is then 24.
         ieeeRemainder  = roundDec(Math.IEEEremainder(amt, rndMultiple));
         if (ieeeRemainder < 0) {
            ieeeRemainder = roundDec(ieeeRemainder + rndMultiple);
         }

         quotient = roundDec((amt - ieeeRemainder) / rndMultiple);

         // An exact multiple is left unchanged. With the example above, down gives 24 × 0.05 =
         // 1.20 and up gives 25 × 0.05 = 1.25.
         if (ieeeRemainder != 0) {
            switch (roundDirection) {
               case -1: // down
                  amt = quotient * rndMultiple;
                  break;

               case 0: // closest
                  // Math.round rounds the ratio half-up. For example, 1.23 / 0.05 = 24.6 rounds to
                  // 25, giving 1.25; 1.225 gives 24.5, which also rounds to 25.
                  amt = Math.round(roundDec(amt / rndMultiple)) * rndMultiple;
                  break;

               case 1: // up
                  amt = (quotient + 1) * rndMultiple;
                  break;
            }
         }
      }

      if (bIsNeg) {
         return roundDec(-amt);
      }
      else {
         return roundDec(amt);
      }
   }

   //---------------------------------------------------------------------------
   public boolean filter(PayTypeFilter pPayTypeFilter, boolean pbChange) {
      // The checks are ordered. The debtor account type depends only on bDebtor, and a debtor-only
      // filter then rejects every other type.
      if (idx == DEBTOR_ACCOUNT) {
         return pPayTypeFilter.bDebtor;
      }
      else if (pPayTypeFilter.bDebtorOnly) {
        return false;
      }
      else if (idx == AFTERPAY_POS) {
         // Afterpay is offered only when the filter allows it and pbChange is true.
         return pPayTypeFilter.bAfterpay && pbChange;
      }
      else if (pbChange && isEFT && SP.sParams.isEFTPOSLoggedIn && SP.sParams.eftpos.disableRefund()) {
         return false;
      }
      else {
         // Types that are none of account, EFT, voucher or excluded always pass. Account types
         // need the filter's bAccount flag, and EFT types need an EFTPOS login; both must also not
         // be excluded. Vouchers pass whenever pbChange is false, regardless of isExcluded.
         return ((!isAccount && !isEFT && !isExcluded && !isVoucher) || (isAccount && pPayTypeFilter.bAccount && !isExcluded) || (isEFT && SP.sParams.isEFTPOSLoggedIn && !isExcluded) || (isVoucher && !pbChange));
      }
   }

   //---------------------------------------------------------------------------
   public static double roundDec(double amt) {
      // Every amount in roundAmt passes through this shared SP.sParams rounding.
      return SP.sParams.rnd(amt);
   }

   //---------------------------------------------------------------------------
   public void addTotal(boolean count, double amount) {
      // Only counted payments move totalCount, which doTotalCheck uses to space out repeat
      // warnings; the amount is always added.
      if (count) {
         totalCount++;
      }

      // The first addition seeds the total from the database, so payments already recorded on this
      // till are included.
      if (totalAmount.isNull()) {
         initTotalAmount();
      }

      totalAmount.setValue(totalAmount.doubleValue() + amount);
      // Marks the new total for the next doTotalCheck call.
      totalCheck = true;
   }

   //---------------------------------------------------------------------------
   private void initTotalAmount() {
      // Sums this type's active payments in transactions with COMPLETE 1 or 4 on the current till.
      // It then adds the most recent FLOATAMT row for the type and till; either part adds nothing
      // when no row is found.
      double tillTot = 0;

      try {
         try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT SUM(PAYMENT_AMOUNT) FROM RET_TRANP P, RET_TRANH RH WHERE P.PAYMENT_TYPEIDX = ? AND RH.VHIDX = P.VHIDX AND RH.COMPLETE IN (1, 4)" +
                                                                                                   " AND RH.TILL_NUMBER = ? AND P.\"ACTIVE\" = 1 AND RH.\"ACTIVE\" = 1 GROUP BY P.PAYMENT_TYPEIDX")) {

            stmt.setLong(1, idx);
            stmt.setString(2, SP.sParams.tillnum);

            try (ResultSet result = stmt.executeQuery()) {
               if (result.next()) {
                  tillTot += result.getDouble(1);
               }
            }
         }

         // Ordering by UPDT descending and reading the first row takes the latest float.
         try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT FLOATAMT FROM TILL_BALANCES WHERE TYPEIDX = ? AND TILL_NUMBER = ? ORDER BY UPDT DESC")) {
            stmt.setLong(1, idx);
            stmt.setString(2, SP.sParams.tillnum);

            try (ResultSet result = stmt.executeQuery()) {
               if (result.next()) {
                  tillTot += result.getDouble(1);
               }
            }
         }
      }
      catch (SQLException e) {
         // After an SQL error, whatever was summed before the error is still stored as the total.
         PosUtils.logError(e);
      }

      totalAmount.setValue(tillTot);
   }

   //---------------------------------------------------------------------------
   public void doTotalCheck(JFrame frame) {
      if (totalCheck && isTillCounting()) {
         // The warning needs a positive limit that the total exceeds. It then fires if there is no
         // tillCount, if no warning has been recorded yet, or if at least tillCount counted
         // payments have passed since the last one; for example, with tillCount 5 and a last
         // warning at 10, the next comes at totalCount 15.
         if (tillMaxAmt.isNotNull() && (tillMaxAmt.doubleValue() > 0) && ((totalAmount.doubleValue() > tillMaxAmt.doubleValue()) && (tillCount.isNull() || (userWarnedAtCount == 0) || (((totalCount - userWarnedAtCount) >= tillCount.longValue()))))) {
            DlgMessage.showMessage(frame, tillMsg.length() > 0 ? tillMsg : MessageFormat.format(SP.getRS("tillLimitAmountMsg"), code), MessageFormat.format(SP.getRS("tillLimitAmountTitle"), code), -1, JOptionPane.WARNING_MESSAGE);

            userWarnedAtCount = totalCount;
         }
         // Cleared whether or not a warning was shown, so the next check waits for another
         // addTotal.
         totalCheck = false;
      }
   }

   //---------------------------------------------------------------------------
   public boolean isTillCounting() {
      return bTillCounting;
   }

   //---------------------------------------------------------------------------
   public void setTillCounting(boolean tillCounting) {
      bTillCounting = tillCounting;
   }

}
