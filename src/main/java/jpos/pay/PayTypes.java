package jpos.pay;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.DecBuffer;
import jpos.basscom.IntBuffer;
import jpos.basscom.LongBuffer;
import jpos.basscom.SqlSel;

/**
 * Holds the pay type lists shared by the whole POS. They are loaded once, in the static block, and
 * read later through the static getters.
 */
public class PayTypes
{
    public static Vector<PayType>   vPayTypes      = new Vector<PayType>();                          // ALL payment types
    /**
     * Keeps the order of SP.sParams.saleTypeIdxs. Wallet types sold through idx 625 follow
     * directly after it.
     */
    public static Vector<PayType>   vSalePayTypes  = new Vector<PayType>();
    static Vector<PayType>          vRefundPayTypes = new Vector<PayType>();                         // payment types for refunds (in the order as entered in parameters).
    public static PayType           cashPayType    = null;                                           // default cash pay type
    /**
     * Holds every wallet copy, including those not offered for sale (POS_PAYTYPE not 1), so that
     * refunds can match any card type.
     */
    private static Vector<PayType>  vWalletTypes   = new Vector<PayType>();                          // EFTPOS wallet payment types

    /**
     * Runs once, when the class is first used. Every failure is logged and swallowed, so the class
     * still loads, possibly with partly filled lists and cashPayType still null.
     */
    static
    {
        try
        {
            // These buffers are bound once to the result columns below. Each sql.next() refills
            // them, so they must live outside the loop.
            StringBuffer  idx                     = new StringBuffer();
            StringBuffer  intCode                 = new StringBuffer();
            StringBuffer  desc                    = new StringBuffer();
            StringBuffer  code                    = new StringBuffer();
            StringBuffer  round                   = new StringBuffer();
            DecBuffer     roundMultiple           = new DecBuffer();
            IntBuffer     roundDirection          = new IntBuffer();
            StringBuffer  tillEODCounting         = new StringBuffer();
            DecBuffer     tillMaxAmt              = new DecBuffer();
            LongBuffer    tillCount               = new LongBuffer();
            StringBuffer  tillMsg                 = new StringBuffer();
            StringBuffer  openTill                = new StringBuffer();
            DecBuffer     minPayment              = new DecBuffer();
            DecBuffer     maxPayment              = new DecBuffer();
            DecBuffer     maxOverridePayment      = new DecBuffer();
            DecBuffer     maxCashout              = new DecBuffer();
            StringBuffer  changeTypeIdxs          = new StringBuffer();
            StringBuffer  changeTypeAmts          = new StringBuffer();
            StringBuffer  refundTypeIdxs          = new StringBuffer();
            StringBuffer  refundTypeAmts          = new StringBuffer();
            StringBuffer  isCash                  = new StringBuffer();
            StringBuffer  isEFT                   = new StringBuffer();
            StringBuffer  isVoucher               = new StringBuffer();
            StringBuffer  isAccount               = new StringBuffer();
            StringBuffer  isCheque                = new StringBuffer();
            StringBuffer  isExcluded              = new StringBuffer();
            StringBuffer  isCreditNote            = new StringBuffer();

            // The outer join keeps pay types without a REFCODE row in group 39. For those, CODE
            // and NAME come back empty, and the fallbacks below fill them in.
            SqlSel sql = new SqlSel(SP.sParams.conn, "SELECT T.RCIDX, R.CODE, R.NAME,  T.ALT_CODE, T.ROUND, T.ROUND_MULTIPLE, " +
                                                     "T.ROUND_DIRECTION, T.TILL_EOD_COUNTING, T.TILL_MAX_AMT, T.TILL_COUNT, " +
                                                     "T.TILL_MSG, T.OPEN_TILL, T.MIN_PAYMENT, T.MAX_PAYMENT, T.MAX_OVERRIDE_PAYMENT, T.MAX_CASHOUT, " +
                                                     "T.CHANGE_TYP_IDXS, T.CHANGE_TYP_AMTS, " +
                                                     "T.REFUND_TYP_IDXS, T.REFUND_TYP_AMTS, T.EXCLUDE, " +
                                                     "T.IS_CASH, T.IS_EFT, T.IS_VOUCHER, T.IS_ACCOUNT, T.IS_CREDIT_NOTE, T.IS_CHEQUE " +
                                                     "FROM RET_PAY_TYPES T LEFT OUTER JOIN REFCODE R ON T.RCIDX = R.RCIDX and R.RGIDX = 39 " +
                                                     "ORDER BY R.RCIDX ");

            try
            {
                // The order of appendInto calls must match the SELECT column order, not the
                // declaration order. EXCLUDE is column 21, and IS_CREDIT_NOTE comes before
                // IS_CHEQUE.
                sql.appendInto(idx);                      //  1
                sql.appendInto(intCode);                  //  2
                sql.appendInto(desc);                     //  3
                sql.appendInto(code);                     //  4
                sql.appendInto(round);                    //  5
                sql.appendInto(roundMultiple);            //  6
                sql.appendInto(roundDirection);           //  7
                sql.appendInto(tillEODCounting);          //  8
                sql.appendInto(tillMaxAmt);               //  9
                sql.appendInto(tillCount);                // 10
                sql.appendInto(tillMsg);                  // 11
                sql.appendInto(openTill);                 // 12
                sql.appendInto(minPayment);               // 13
                sql.appendInto(maxPayment);               // 14
                sql.appendInto(maxOverridePayment);       // 15
                sql.appendInto(maxCashout);               // 16
                sql.appendInto(changeTypeIdxs);           // 17
                sql.appendInto(changeTypeAmts);           // 18
                sql.appendInto(refundTypeIdxs);           // 19
                sql.appendInto(refundTypeAmts);           // 20
                sql.appendInto(isExcluded);               // 21
                sql.appendInto(isCash);                   // 22
                sql.appendInto(isEFT);                    // 23
                sql.appendInto(isVoucher);                // 24
                sql.appendInto(isAccount);                // 25
                sql.appendInto(isCreditNote);             // 26
                sql.appendInto(isCheque);                 // 27

                PayType payType;

                while (sql.next())
                {
                    payType = new PayType(Long.parseLong(idx.toString()), code.toString());
                    // desc falls back to ALT_CODE when NAME is empty, and intCode falls back to
                    // ALT_CODE when R.CODE is empty.
                    payType.desc            = ((desc.toString().equals(""))) ? code.toString() : desc.toString();
                    payType.intCode         = ((intCode.toString().equals(""))) ? code.toString() : intCode.toString();
                    // Runs after desc is set. With ALT_CODE "" and NAME "Gift", code becomes
                    // "Gift". If both are empty, code stays empty.
                    if ((payType.code == null) || (payType.code.equals("")))
                    {
                        payType.code = payType.desc;
                    }

                    payType.roundMultiple.setValue(roundMultiple.doubleValue());
                    // Only the exact string "1" counts as true. An empty or NULL column gives
                    // false, and so do the flags below.
                    payType.round           = round.toString().equals("1");
                    payType.roundDirection  = roundDirection.intValue();
                    payType.setTillCounting(tillEODCounting.toString().equals("1"));
                    payType.tillMaxAmt.setValue(tillMaxAmt.doubleValue());
                    payType.tillCount.setValue(tillCount.longValue());
                    payType.tillMsg         = tillMsg.toString();
                    payType.openTill        = openTill.toString().equals("1");
                    payType.minPayment.setValue(minPayment);
                    payType.maxPayment.setValue(maxPayment);
                    payType.maxOverridePayment.setValue(maxOverridePayment);
                    payType.maxCashout.setValue(maxCashout);

                    // The lists are parsed by PayType. They are read later as changeTypeIdxs /
                    // refundTypeIdxs, with maximum amounts keyed by the same idx strings.
                    payType.setChangeTypes(changeTypeIdxs.toString(), changeTypeAmts.toString());
                    payType.setRefundTypes(refundTypeIdxs.toString(), refundTypeAmts.toString());

                    payType.isCash          = isCash.toString().equals("1");
                    payType.isEFT           = isEFT.toString().equals("1");
                    payType.isVoucher       = isVoucher.toString().equals("1");
                    payType.isAccount       = isAccount.toString().equals("1");
                    payType.isCreditNote    = isCreditNote.toString().equals("1");
                    payType.isCheque        = isCheque.toString().equals("1");
                    payType.isExcluded      = isExcluded.toString().equals("1");
                    // Rows from RET_PAY_TYPES are never wallet types. Wallet copies are made only
                    // in loadWalletPayTypes.
                    payType.isEftposWltPay  = false;
                    payType.wltPayCode      = "";

                    // The base type is added before its wallet copies, so it precedes them in
                    // vPayTypes. getPayType skips the copies anyway.
                    vPayTypes.add(payType);
                    // Wallet copies are created only for idx 625, and only when
                    // isEftposProviderAdyen() is true.
                    if ((payType.idx == 625L) && SP.sParams.isEftposProviderAdyen())
                    {
                        loadWalletPayTypes(payType);
                    }
                }

                // Get the payment types to support for sale transactions
                StringTokenizer tok = new StringTokenizer(SP.sParams.saleTypeIdxs, ",");
                while (tok.hasMoreTokens())
                {
                    String sIdx = tok.nextToken();
                    // Blank tokens are skipped, but tokens are parsed untrimmed. Every listed idx
                    // must exist, or getPayType throws and the rest of the load stops.
                    if (!sIdx.trim().equals(""))
                    {
                        PayType pt = getPayType(Long.parseLong(sIdx));
                        vSalePayTypes.add(pt);
                        //Need to add the wallet types to the payment types
                        if ((pt.idx == 625L) && SP.sParams.isEftposProviderAdyen())
                        {
                            // Adds only the wallet copies that made it into vPayTypes (POS_PAYTYPE
                            // 1).
                            for (int i = 0; i < vPayTypes.size(); i++)
                            {
                                if (vPayTypes.get(i).isEftposWltPay)
                                {
                                    vSalePayTypes.add(vPayTypes.get(i));
                                }
                            }
                        }
                        // The first cash type in saleTypeIdxs order becomes the default cash type.
                        if ((cashPayType == null) && (pt.isCash))
                        {
                            cashPayType = pt;
                        }
                    }
                }
                // At least one sale type must be cash. The throw is caught below, so
                // vRefundPayTypes then stays empty.
                if (cashPayType == null)
                {
                    throw new Exception("No cash payment types");
                }
                // Get the payment types to support for refund transactions
                tok = new StringTokenizer(SP.sParams.refundTypeIdxs, ",");
                while (tok.hasMoreTokens())
                {
                    String sIdx = tok.nextToken();
                    if (!sIdx.trim().equals(""))
                    {
                        // Refund types are kept in parameter order. No wallet copies are added
                        // here.
                        PayType pt = getPayType(Long.parseLong(sIdx));
                        vRefundPayTypes.add(pt);
                    }
                }
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
            }
            finally
            {
                // Closes the query even when the loop or a parse throws.
                sql.close();
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    // Get the vector of all PayTypes configured in the database
    public static Vector<PayType> getPayTypes()
    {
        // Returns the shared static vector itself, so changes made by callers alter the global
        // list.
        return vPayTypes;
    }

    // Get the vector of Sale PayTypes the POS is configured to use, using the filter to enable those that are valid
    public static Vector<PayType> getSalePayTypes(final PayTypeFilter pPayTypeFilter)
    {
        // filterPayTypes builds a new vector on every call, so callers may change the result
        // freely.
        return filterPayTypes(vSalePayTypes, pPayTypeFilter, false);
    }

    // Get the vector of Refund PayTypes the POS is configured to use
    public static Vector<PayType> getRefundPayTypes(final PayTypeFilter pPayTypeFilter)
    {
        return filterPayTypes(vRefundPayTypes, pPayTypeFilter, true);
    }

    // Get the pay type matching the idx passed in. This is from the global list, not that supported
    public static PayType getPayType(final long idx) throws Exception
    {
        // Wallet copies are skipped so that an idx always resolves to the base row. This never
        // returns null; a missing idx throws.
        for (int iIdx = 0; iIdx < vPayTypes.size(); iIdx++)
        {
            if ((vPayTypes.get(iIdx).idx == idx) && (!vPayTypes.get(iIdx).isEftposWltPay))
            {
                return vPayTypes.get(iIdx);
            }
        }
        throw new Exception("Payment Type idx=" + idx + " not found");
    }

    // loads the wallet payment types for the EFTPOS type
    private static void loadWalletPayTypes(final PayType payType)
    {
        // Each active REFCODE row in group 457 that has a WALLET_PAYTYPES row becomes one wallet
        // copy. Errors are only logged, so the wallet list may be partial.
        try (PreparedStatement wltPayStmt = SP.sParams.conn.prepareStatement("SELECT R.CODE, W.CODE AS WALLET_CODE, W.POS_PAYTYPE " +
                                                                             "FROM REFCODE R JOIN WALLET_PAYTYPES W ON R.RCIDX = W.RCIDX " +
                                                                             "WHERE R.RGIDX = 457 AND R.ACTIVE = 1"))
        {
            try (ResultSet result = wltPayStmt.executeQuery())
            {
                while (result.next())
                {
                    // Starts from the base type, then replaces the code and the wallet fields.
                    PayType walletPayType = new PayType(payType);
                    walletPayType.code = result.getString("CODE");
                    walletPayType.isEftposWltPay = true;
                    walletPayType.wltPayCode = result.getString("WALLET_CODE");
                    // Every wallet row is kept for card matching, but only POS_PAYTYPE 1 rows are
                    // offered in vPayTypes.
                    vWalletTypes.add(walletPayType);
                    if (result.getInt("POS_PAYTYPE") == 1)
                    {
                        vPayTypes.add(walletPayType);
                    }
                }
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    // Build the vChangeRetTranP vector for those payment types that can provide change for the specified payments vector.
    // The function sets the allowedChangeAmount for each returned RetTranP. This is not the change, just the max this payment type can return.
    // The amount set is the sum, over the payments, of the tendered amount or, where it is not larger, the configured
    // maximum (changeTypeMaxAmts) for that change type.
    // The vChangeRetTranP vector is a set of dummy RetTranPs based on the change pay type (not a deep copy of the payments vector).
    // If pbOverride is true every change type may return the full change total and all filtered sale payment types are added.
    public static Vector<RetTranP> getChangeRetTranPs(double pChangeTotal, final Vector<RetTranP> pVPayments,
                                                      final PayTypeFilter pPayTypeFilter, final boolean pbOverride)
    {
        Vector<RetTranP> vChangeRetTranPs = new Vector<RetTranP>();
        Hashtable<PayType, RetTranP> hChangeRetTranPs = new Hashtable<PayType, RetTranP>();
        RetTranP retTranP;
        RetTranP changeRetTranP;
        PayType changePayType;
        if (pVPayments != null)
        {
            try
            {
                boolean prioritiseCash = false;
                for (Iterator<RetTranP> it = pVPayments.iterator(); it.hasNext(); )
                {
                    retTranP = it.next();
                    // Zero and negative tenders give no change allowance.
                    if (retTranP.getAmount() > 0.0)
                    {
                        for (String changeIdx : retTranP.getPayType().changeTypeIdxs)
                        {
                            if (!changeIdx.trim().isEmpty())
                            {
                                DecBuffer changeMaxAmt = retTranP.getPayType().changeTypeMaxAmts.get(changeIdx);
                                changePayType = getPayType(Long.parseLong(changeIdx));
                                // A change type must be one of the filtered sale types and must
                                // also pass filter(..., true).
                                if (getSalePayTypes(pPayTypeFilter).contains(changePayType))
                                {
                                    if (changePayType.filter(pPayTypeFilter, true))
                                    {
                                        // Cash paid with cash change available: cash becomes the first change pay type.
                                        if ((retTranP.getPayType().isCash) && (changePayType.isCash))
                                        {
                                            prioritiseCash = true;
                                        }
                                        // The hashtable keeps one RetTranP per change type, so
                                        // allowances from several tenders add up. For example, a
                                        // 50 and a 20 tender, each with a maximum of 10, give 20.
                                        changeRetTranP = hChangeRetTranPs.get(changePayType);
                                        if (changeRetTranP == null)
                                        {
                                            changeRetTranP = new RetTranP(changePayType, 0.0);
                                            changeRetTranP.setChange();
                                            hChangeRetTranPs.put(changePayType, changeRetTranP);
                                            vChangeRetTranPs.add(changeRetTranP);
                                        }
                                        if (pbOverride)
                                        {
                                            // Override sets the full change total rather than
                                            // adding to it.
                                            changeRetTranP.allowedChangeAmount = pChangeTotal;
                                        }
                                        else
                                        {
                                            // The maximum is rounded with PayType.roundDec before
                                            // the comparison. A null maximum means no limit. For
                                            // example, a maximum of 100 on a 50 tender allows 50.
                                            if ((!changeMaxAmt.isNull()) &&
                                                    !(PayType.roundDec(changeMaxAmt.doubleValue()) > retTranP.getAmount()))   // Restricted on this amount?
                                            {
                                                changeRetTranP.allowedChangeAmount += changeMaxAmt.doubleValue();
                                            }
                                            else // Not restricted: allow the tendered amount
                                            {
                                                changeRetTranP.allowedChangeAmount += retTranP.getAmount();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Cash moves to the front only when a cash tender offered cash change and there is
                // more than one change type.
                if ((prioritiseCash) && (vChangeRetTranPs.size() > 1))
                {
                    for (final RetTranP change : vChangeRetTranPs)
                    {
                        if (change.getPayType().isCash)
                        {
                            vChangeRetTranPs.remove(change);
                            vChangeRetTranPs.add(0, change);
                            // The break is needed: iterating further after changing the vector
                            // would throw ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
            }
            // Runs even if the loop above failed part way. With null payments the result is empty,
            // even with override on.
            if (pbOverride)
            {
                addOverrideChangeTypes(vChangeRetTranPs, hChangeRetTranPs, pChangeTotal, pPayTypeFilter);
            }
        }
        return vChangeRetTranPs;
    }

    // Ensures every filtered sale pay type (except EFTPOS wallet types) can be selected to return the full change total.
    // This does NOT set any pointers to the original tender lines.
    public static void addOverrideChangeTypes(Vector<RetTranP> pvChangeRetTranPs, Hashtable<PayType, RetTranP> phChangeRetTranPs, double pChangeTotal,
            final PayTypeFilter pPayTypeFilter)
    {
        // This local list shadows the static vPayTypes. It holds only the filtered sale types.
        Vector<PayType> vPayTypes = getSalePayTypes(pPayTypeFilter);
        RetTranP retTranP;
        PayType payType;
        for (int iIdx = 0; iIdx < vPayTypes.size(); iIdx++)
        {
            payType = vPayTypes.get(iIdx);
            // Wallet copies are never added as override change types.
            if ((payType.filter(pPayTypeFilter, true)) && (!payType.isEftposWltPay))
            {
                retTranP = phChangeRetTranPs.get(payType);
                if (retTranP == null)
                {
                    retTranP = new RetTranP(payType, 0.0);
                    retTranP.setChange();
                    retTranP.allowedChangeAmount = pChangeTotal;
                    phChangeRetTranPs.put(payType, retTranP);
                    pvChangeRetTranPs.add(retTranP);
                }
                else
                {
                    // An existing entry keeps its other fields. Only its allowance is raised to
                    // the full total.
                    retTranP.allowedChangeAmount = pChangeTotal;
                }
            }
        }
    }

    // Build the vRefundRetTranP vector for those payment types that can be refunded for the specified payments vector.
    // The function sets the allowedChangeAmount for each returned RetTranP. This is not the change, just the max this payment type can return.
    // The amount set is the sum, over the payments, of the tendered amount or, where it is not larger, the configured
    // maximum (refundTypeMaxAmts) for that refund type. A final rounding payment is added to every refund type.
    // The vRefundRetTranP vector is a set of dummy RetTranPs based on the refund pay type (not a deep copy of the payments vector).
    // Without payments all filtered refund pay types are returned with the full change total.
    // If pbOverride is true all filtered sale payment types are added as well.
    public static Vector<RetTranP> getRefundRetTranPs(double pChangeTotal, final Vector<RetTranP> pVPayments,
                                                      final PayTypeFilter pPayTypeFilter, final boolean pbOverride)
    {
        Vector<RetTranP> vRefundRetTranPs = new Vector<RetTranP>();
        Hashtable<PayType, RetTranP> hRefundRetTranPs = new Hashtable<PayType, RetTranP>();
        // With null or empty payments, the else branch offers every filtered refund type for the
        // full total.
        if ((pVPayments != null) && (pVPayments.size() != 0))
        {
            try
            {
                RetTranP rtpLastRound = null;
                for (int i = 0; i < pVPayments.size(); i++)
                {
                    RetTranP retTranP = pVPayments.elementAt(i);
                    // A tender of idx 518 is not refunded by type. Its amount is added to every
                    // refund type at the end, and if there are several such tenders, only the last
                    // one counts.
                    if (retTranP.getPayType().idx == 518L)
                    {
                        rtpLastRound = retTranP;
                    }
                    else if (retTranP.getAmount() > 0.0)
                    {
                        for (int j = 0; j < retTranP.getPayType().refundTypeIdxs.size(); j++)
                        {
                            String refundIdx = retTranP.getPayType().refundTypeIdxs.get(j);
                            if (!refundIdx.trim().equals(""))
                            {
                                DecBuffer refundMaxAmt = retTranP.getPayType().refundTypeMaxAmts.get(refundIdx);
                                PayType refundPayType = getPayType(Long.parseLong(refundIdx));
                                // These refund types are only offered for a tender of the same type
                                if ((refundPayType.idx == 776L) && (retTranP.getPayType().idx != 776L))
                                {
                                    continue;
                                }
                                if ((refundPayType.idx == 795L) && (retTranP.getPayType().idx != 795L))
                                {
                                    continue;
                                }
                                if ((refundPayType.idx == 847L) && (retTranP.getPayType().idx != 847L))
                                {
                                    continue;
                                }
                                if ((refundPayType.idx == 848L) && (retTranP.getPayType().idx != 848L))
                                {
                                    continue;
                                }
                                if ((SP.sParams.isEftposProviderAdyen()) && (refundPayType.isEFT) && (retTranP.getPayType().isEFT != true))
                                {
                                    continue;                          //leave out EFT types for non-EFT tenders for Adyen
                                }
                                if (refundPayType.filter(pPayTypeFilter, true))
                                {
                                    // One RetTranP per refund type. Later tenders of the same
                                    // refund type add to its allowance.
                                    RetTranP refundRetTranP = hRefundRetTranPs.get(refundPayType);
                                    if (refundRetTranP == null)
                                    {
                                        refundRetTranP = new RetTranP(refundPayType, 0.0);
                                        refundRetTranP.setChange();
                                        hRefundRetTranPs.put(refundPayType, refundRetTranP);
                                        vRefundRetTranPs.add(refundRetTranP);
                                        //Check if we need a pointer to the original tender line
                                        if ((refundRetTranP.getPayType().isEFT == true) || (refundRetTranP.getPayType().idx == 776L) ||
                                                (refundPayType.idx == 795L) || (refundPayType.idx == 847L) ||
                                                (refundPayType.idx == 848L) || (refundPayType.idx == 850L))
                                        {
                                            // Links to the first tender that produced this refund
                                            // type.
                                            refundRetTranP.origRetTranP = retTranP;
                                            if ((refundRetTranP.getPayType().isEFT) && (SP.sParams.isEftposProviderAdyen()))
                                            {
                                                //Use the wallet pay type matching the card type of the original tender
                                                PayType eftWallet = getEftposWalletPayType(refundRetTranP.origRetTranP);
                                                if (eftWallet != null)
                                                {
                                                    // The hashtable key stays refundPayType, so later
                                                    // tenders still find this entry after its pay type
                                                    // is swapped.
                                                    refundRetTranP.setPayType(eftWallet);
                                                }
                                            }
                                        }
                                    }
                                    else if (refundRetTranP.getPayType().isEFT && (SP.sParams.isEftposProviderAdyen()))
                                    {
                                        // Several tenders share this EFT refund type: use the plain EFT type, not linked to a single tender
                                        refundRetTranP.setPayType(refundPayType);
                                        // Several tenders share this EFT refund type, so it is no
                                        // longer linked to one tender or card.
                                        refundRetTranP.origRetTranP = null;
                                    }

                                    // Unlike change, the maximum is not rounded here. A null
                                    // maximum means no limit. For example, a 30 tender with a
                                    // maximum of 20 allows 20.
                                    if ((!refundMaxAmt.isNull()) &&
                                            !(refundMaxAmt.doubleValue() > retTranP.getAmount()))  // restricted on this amount
                                    {
                                        refundRetTranP.allowedChangeAmount += refundMaxAmt.doubleValue();
                                    }
                                    else  // Not restricted: allow the tendered amount
                                    {
                                        refundRetTranP.allowedChangeAmount += retTranP.getAmount();
                                    }
                                    // Each tender overwrites the card type, so the last tender
                                    // wins.
                                    refundRetTranP.setCardType(retTranP.getCardType());
                                }
                            }
                        }
                    }
                }


                // Last Round must be added to all payment types.
                if ((rtpLastRound != null) && (rtpLastRound.getAmount() > 0.0))
                {
                    // Only refund types already collected get the amount. If there are none, it is
                    // dropped.
                    for (int i = 0; i < vRefundRetTranPs.size(); i++)
                    {
                        RetTranP refundRetTranP = vRefundRetTranPs.get(i);
                        refundRetTranP.allowedChangeAmount += rtpLastRound.getAmount();
                    }
                }
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
            }
        }
        else
        {
            Vector<PayType> vRPayTypes = getRefundPayTypes(pPayTypeFilter);
            for (int iIdx = 0; iIdx < vRPayTypes.size(); iIdx++)
            {
                PayType refundPayType = vRPayTypes.get(iIdx);
                // These entries have no link to any tender.
                RetTranP refundRetTranP = new RetTranP(refundPayType, 0.0);
                refundRetTranP.allowedChangeAmount = pChangeTotal;
                refundRetTranP.setChange();
                hRefundRetTranPs.put(refundPayType, refundRetTranP);
                vRefundRetTranPs.add(refundRetTranP);
            }
        }
        // Unlike getChangeRetTranPs, override also applies when there are no payments.
        if (pbOverride)
        {
            addOverrideChangeTypes(vRefundRetTranPs, hRefundRetTranPs, pChangeTotal, pPayTypeFilter);
        }
        return vRefundRetTranPs;
    }

    //Get the adyen eftpos wallet pay type using the cardtype on the retTranP eTran
    public static PayType getEftposWalletPayType(RetTranP retTranP)
    {
        // Returns null when there is no tender, no ETran, no card type, or no matching wallet.
        if ((retTranP != null) && (retTranP.getETran() != null))
        {
            String cardType = retTranP.getETran().getCardType();
            // The card type must exactly equal a WALLET_CODE. The first match wins, including
            // wallet types not offered for sale.
            if (!cardType.isEmpty())
            {
                for (int i = 0; i < vWalletTypes.size(); i++)
                {
                    //Match the card type to the wallet code
                    if (vWalletTypes.get(i).wltPayCode.equals(cardType))
                    {
                        return vWalletTypes.get(i);
                    }
                }
            }
        }
        return null;
    }

    // This function filters the passed in pvPayTypes Vector<PayType> using the PayTypeFilter provided. pbChange is passed on to PayType.filter.
    public static Vector<PayType> filterPayTypes(final Vector<PayType> pvPayTypes, final PayTypeFilter pPayTypeFilter, final boolean pbChange)
    {
        // Keeps the input order and leaves the input vector unchanged.
        Vector<PayType> vFilteredSalePayTypes = new Vector<PayType>();

        for (int iIdx = 0; iIdx < pvPayTypes.size(); iIdx++)
        {
            PayType pt = pvPayTypes.get(iIdx);
            if (pt.filter(pPayTypeFilter, pbChange))
            {
                vFilteredSalePayTypes.add(pt);
            }
        }
        return vFilteredSalePayTypes;
    }

    public static void checkTotals(JFrame frame)
    {
        PayType payType;
        for (int iIdx = 0; iIdx < vPayTypes.size(); iIdx++)
        {
            payType = vPayTypes.get(iIdx);
            // This includes wallet copies that were added to vPayTypes.
            payType.doTotalCheck(frame);
        }
    }
}
