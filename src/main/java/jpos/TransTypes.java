/*
 * Integer codes for transaction types, with static predicates that group codes into families. The
 * predicates take a long, so callers can pass wider code values without a cast.
 */
package jpos;

// constants for transaction types
public class TransTypes {

   public final static int SALE		 	   =	239;
   public final static int	TRANSIN		     = 250;
   public final static int	TRANSOUT	     	= 249;
   public final static int	STKTAKE		     = 247;
   public final static int	STKPORECEIPT	= 251;
   public final static int	DIRECTSTKRECEIPT=	248;
   public final static int	SPECIALORDER	= 243;
   public final static int	SPECORDPAYMENT	=	245;
   public final static int	SPECORDUPDATE 	=	244;
   public final static int	LAYBY			= 240;
   public final static int	LAYBYPAYMENT	= 242;
   public final static int	LAYBYUPDATE	    =	241;
   public final static int	STKPORETURN	    =	252;
   public final static int DEBTOR_SALE     =  556;
   public final static int INVOICEPAYMENT  =  558;
   public final static int TILL_BALANCE    =  564;    // NOLOC
   public final static int WITHDRAWAL      =  546;    // NOLOC
   public final static int EXPENSE         =  547;    // NOLOC
   public final static int RESERVATION     =  614;    // NOLOC
   public final static int TRANSFER_REQUEST = 691;    // NOLOC
   public final static int OPEN_TILL       = 620;
   public final static int CUST_ORDER      = 714;
   public final static int CUST_ORDER_UPDATE = 715;
   public final static int PLANNED_ORDER   = 1;

   /**
    * Matches the layby family: 240, 241 and 242.
    */
   public static boolean isLayby(long transType) {
     return (transType == LAYBY || transType == LAYBYPAYMENT
         || transType == LAYBYUPDATE );
   }
   /**
    * Matches the special order family: 243, 244 and 245.
    */
   public static boolean isSpecialOrder(long transType) {
      return (transType == SPECIALORDER || transType == SPECORDPAYMENT
          || transType == SPECORDUPDATE );
    }
   /**
    * Matches customer orders and their updates: 714 and 715.
    */
   public static boolean isCustOrder(long transType) {
      return (transType == CUST_ORDER || transType == CUST_ORDER_UPDATE);
   }

   /**
    * Only code 239 counts as a sale; DEBTOR_SALE (556) does not.
    */
   public static boolean isSale(long transType) {
      return (transType == SALE);
   }

}
