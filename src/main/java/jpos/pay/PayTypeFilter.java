/*
 * Holds four flags that PayType.filter reads to decide which payment types are offered. The main
 * constructor derives them from the sales frame, the transaction type number and the amount due;
 * the no-argument constructor leaves all four false, and cloneMe copies them into a new instance.
 */
package jpos.pay;

import jpos.FrSales;
import jpos.TransTypes;
import jpos.custorder.DeliveryInfo;

//------------------------------------------------------------------------------
public class PayTypeFilter {

   /**
    * Package-private, so PayType.filter reads them directly.
    */
   boolean  bAccount;
   boolean  bDebtor;
   boolean  bDebtorOnly;
   boolean  bAfterpay;

   //---------------------------------------------------------------------------
   public PayTypeFilter(FrSales pFrSales, int pTransType, double pDue) {
      bAccount       = getAccoutFlag(pFrSales, pTransType, pDue);
      bDebtor        = false;
      bDebtorOnly    = false;

      // Runs after bDebtor and bDebtorOnly are reset, so only this method can set them.
      setDebtorFlags(pFrSales, pDue);

      // Afterpay is allowed in three cases: transaction type 239 that is not an exchange, type 714
      // with a DELIVERY or SPLIT delivery option, or any customer-order type with a negative
      // amount due.
      bAfterpay      = ((pTransType == 239) && !pFrSales.isExchange()) ||
                       ((pTransType == 714) &&
                        ((pFrSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY) ||
                         (pFrSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT))) ||
                       (TransTypes.isCustOrder(pTransType) &&
                        (Math.signum(pDue) == -1));
   }

   //---------------------------------------------------------------------------
   public PayTypeFilter() {
      bAccount       = false;
      bDebtor        = false;
      bDebtorOnly    = false;
      bAfterpay      = false;
   }

   //---------------------------------------------------------------------------
   public PayTypeFilter cloneMe() {
      PayTypeFilter clone  = new PayTypeFilter();

      clone.bAccount    = bAccount;
      clone.bDebtor     = bDebtor;
      clone.bDebtorOnly = bDebtorOnly;
      clone.bAfterpay   = bAfterpay;
      return clone;
   }

   //---------------------------------------------------------------------------
   private boolean getAccoutFlag(FrSales pFrSales, int pTransType, double pDue) {
      // Type 242 or 245 with a zero totOrder, or type 241 or 244 with nothing due, returns false.
      // Otherwise the flag is true only for an account customer on a frame whose frameType is not
      // 10.
      if (((pTransType == 242) || (pTransType == 245)) && (pFrSales.totOrder == 0)) {
         return false;
      }
      else if (((pTransType == 241) || (pTransType == 244)) && (pDue == 0)) {
         return false;
      }
      else {
         return  pFrSales.isAccountCustomer() && (pFrSales.frameType != 10);
      }
   }

   //---------------------------------------------------------------------------
   private void setDebtorFlags(FrSales pFrSales, double pDue) {
      // Only frameType 10 can set these. In that case bDebtor ends up true exactly when transnum
      // is null, and bDebtorOnly is set when transnum is null and pDue is negative.
      if (pFrSales.frameType == 10) {
         if (pFrSales.transnum != null) {
            bDebtor = false;
         }
         else  if (pDue < 0) {
            bDebtor     = true;
            bDebtorOnly = true;
         }
         bDebtor = (pFrSales.transnum == null);
      }
      else {
         bDebtor = false;
      }
   }
}
