/*
 * Builds each kind of payment dialog only when first asked for, bound to the FrSales given at
 * construction, and caches it in a field so later calls reuse the same instance. Most add methods
 * also append the cached dialog to a Vector of PayDialog supplied by the caller, so the caller
 * builds an ordered list of dialogs to step through. The history, remit and change methods take no
 * vector and only return the dialog. The Qantas approval dialog differs: each call builds a new
 * one and first takes the previous one out of the vector. dispose() disposes and clears the
 * dialogs it covers, so a later add call for one of those builds a fresh instance.
 */
package jpos.pay;

import java.util.Vector;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.qantas.DlgQantasApproval;

/** Manages the creation and disposal of any new PayDialogs.
*/
public class PayDlgs
{
   /**
    * Each dialog field caches one instance: null means it has not been built yet or was cleared by
    * dispose().
    */
   private PayTypeDlg dPayTypeDlg;
   private VoucherNumDlg dVoucherNumDlg;
   private CreditNoteNumDlg dCreditNoteNumDlg;
   private TenderValDlg dTenderValDlg;
   private TenderEFTValsDlg dTenderEFTValsDlg;
   private TenderValDlg dlgZipPay;
   private TenderValDlg dlgOpenpay;
   private DlgQantasApproval dlgQantasPay;
   /**
    * These fields are package-private, unlike the private ones above, so other classes in jpos.pay
    * can reach these dialogs directly.
    */
   LaybyDepositDlg dLaybyDepositDlg;
   LaybyPaymentDlg dLaybyPaymentDlg;
   LaybyCancelDlg dLaybyCancelDlg;
   CustOrderPaymentDlg dCustOrderPaymentDlg;
   CustOrderCancelDlg dCustOrderCancelDlg;
   private OrderHistoryDlg dLaybyHistoryDlg;
   private AccountPaymentDlg dAccountPaymentDlg;
   private AccountRemitDlg dAccountRemitDlg;
   private ChangeDlg dChangeDlg;
   private PaymentHistoryDlg dPaymentHistoryDlg;
   RefsDlg dRefsDlg;
   FrSales frSales;

  /** Create the PayDlgs creator*/
  public PayDlgs ( FrSales pFrSales )
  {
    // Every dialog built later is given this same FrSales.
    frSales = pFrSales;
  }

  /** Add the PayTypeDlg to the vector of PayDialogs
  *   @return the PayTypeDlg which has been created and added.
  */
  public PayTypeDlg addPayTypeDlg ( Vector<PayDialog> vDlgs )
  {
    // Lazy creation: the dialog is built only on first use, and the resource string for the key is
    // looked up only then.
    if ( dPayTypeDlg == null )
    {
      dPayTypeDlg = new PayTypeDlg ( frSales, SP.getRS("tender_type") );
    }
    // The dialog is appended on every call, even if it is already in the vector, because
    // Vector.add does not check for duplicates. Calling this twice with one vector puts the same
    // instance in twice.
    vDlgs.add ( dPayTypeDlg );
    return dPayTypeDlg;
  }

  /** Add the VoucherNumDlg to the vector of PayDialogs
  *   @return the VoucherNumDlg which has been created and added.
  */
  public VoucherNumDlg addVoucherNumDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dVoucherNumDlg == null )
    {
      dVoucherNumDlg = new VoucherNumDlg ( frSales, SP.getRS("validate_voucher") );
    }
    vDlgs.add ( dVoucherNumDlg );
    return dVoucherNumDlg;
  }

  /**
   * Follows the same lazy, cached pattern as addTenderValDlg but keeps its own TenderValDlg
   * instance, so it is a separate object from the general tender value dialog.
   */
  public TenderValDlg addZipPayDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dlgZipPay == null )
    {
      dlgZipPay = new TenderValDlg ( frSales, SP.getRS("zippay_dlg") );
    }
    vDlgs.add ( dlgZipPay );
    return dlgZipPay;
  }

  /**
   * Keeps a third, separate TenderValDlg instance, built and cached the same way as the zip pay
   * one.
   */
  public TenderValDlg addOpenpayDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dlgOpenpay == null )
    {
      dlgOpenpay = new TenderValDlg ( frSales, SP.getRS("openpay_dlg") );
    }
    vDlgs.add ( dlgOpenpay );
    return dlgOpenpay;
  }

  /** Add the CreditNoteNumDlg to the vector of PayDialogs
  *   @return the CreditNoteNumDlg which has been created and added.
  */
  public CreditNoteNumDlg addCreditNoteNumDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dCreditNoteNumDlg == null )
    {
      dCreditNoteNumDlg = new CreditNoteNumDlg ( frSales, SP.getRS("validate_voucher") );
    }
    vDlgs.add ( dCreditNoteNumDlg );
    return dCreditNoteNumDlg;
  }

  /** Add the TenderValDlg to the vector of PayDialogs
  *   @return the TenderValDlg which has been created and added.
  */
  public TenderValDlg addTenderValDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dTenderValDlg == null )
    {
      dTenderValDlg = new TenderValDlg ( frSales, SP.getRS("tender_value") );
    }
    vDlgs.add ( dTenderValDlg );
    return dTenderValDlg;
  }

  /** Add the TenderEFTValsDlg to the vector of PayDialogs
  *   @return the TenderEFTValsDlg which has been created and added.
  */
  public TenderEFTValsDlg addTenderEFTValsDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dTenderEFTValsDlg == null )
    {
      dTenderEFTValsDlg = new TenderEFTValsDlg ( frSales, SP.getRS("eftpos_value") );
    }
    vDlgs.add ( dTenderEFTValsDlg );
    return dTenderEFTValsDlg;
  }
  
  public LaybyDepositDlg addLaybyDepositDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dLaybyDepositDlg == null )
    {
      dLaybyDepositDlg = new LaybyDepositDlg (frSales, SP.getRS("layby_deposit") );
    }
    vDlgs.add(dLaybyDepositDlg);
    return dLaybyDepositDlg;    
  }

  public LaybyPaymentDlg addLaybyPaymentDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dLaybyPaymentDlg == null )
    {
      dLaybyPaymentDlg = new LaybyPaymentDlg (frSales, SP.getRS("layby_payment") );
    }
    vDlgs.add(dLaybyPaymentDlg);
    return dLaybyPaymentDlg;    
  }

  public LaybyCancelDlg addLaybyCancelDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dLaybyCancelDlg == null )
    {
      dLaybyCancelDlg = new LaybyCancelDlg (frSales, SP.getRS("cancel_layby") );
    }
    vDlgs.add(dLaybyCancelDlg);
    return dLaybyCancelDlg;    
  }

  /**
   * Unlike the other add methods, this builds a new approval dialog on every call and does not
   * reuse a cached one.
   */
  public DlgQantasApproval addQantasApprovalDlg(Vector<PayDialog> vDlgs)
  {
    if ( dlgQantasPay != null )
    {
      // Taking out the old instance keeps the vector from holding both the old and the new
      // approval dialog.
      vDlgs.remove(dlgQantasPay); // Remove the previous dialog before a new one replaces it
    }
      // The title is a fixed string, not a resource lookup through SP.getRS.
      dlgQantasPay = new DlgQantasApproval(frSales,"Qantas Payment");
      vDlgs.add(dlgQantasPay);
      return dlgQantasPay;
  }

  /**
   * Adds nothing to a vector, so this dialog is not one of the caller's payment steps. It is only
   * built on first call, cached and returned.
   */
  public OrderHistoryDlg addLaybyHistoryDlg ( )
  {
    if ( dLaybyHistoryDlg == null )
    {
      dLaybyHistoryDlg = new OrderHistoryDlg (frSales, SP.getRS("layby_history") );
    }
    return dLaybyHistoryDlg;    
  }

  public CustOrderPaymentDlg addCustOrderPaymentDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dCustOrderPaymentDlg == null )
    {
      dCustOrderPaymentDlg = new CustOrderPaymentDlg (frSales, SP.getRS("cust_order_payment") );
    }
    vDlgs.add(dCustOrderPaymentDlg);
    return dCustOrderPaymentDlg;    
  }

  public CustOrderCancelDlg addCustOrderCancelDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dCustOrderCancelDlg == null )
    {
      dCustOrderCancelDlg = new CustOrderCancelDlg (frSales, SP.getRS("cancel_customer_order") );
    }
    vDlgs.add(dCustOrderCancelDlg);
    return dCustOrderCancelDlg;    
  }

  public AccountPaymentDlg addAccountPaymentDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dAccountPaymentDlg == null )
    {
      dAccountPaymentDlg = new AccountPaymentDlg (frSales, SP.getRS("account_payment") );
    }
    vDlgs.add(dAccountPaymentDlg);
    return dAccountPaymentDlg;    
  }

  /**
   * Same as addLaybyHistoryDlg: builds the dialog once and returns the cached instance without
   * taking a vector.
   */
  public AccountRemitDlg addAccountRemitDlg ( )
  {
    if ( dAccountRemitDlg == null )
    {
      dAccountRemitDlg = new AccountRemitDlg (frSales, SP.getRS("account_remit") );
    }
    return dAccountRemitDlg;    
  }

  /**
   * Same as addLaybyHistoryDlg: builds the dialog once and returns the cached instance without
   * taking a vector.
   */
  public ChangeDlg addSetChangeDlg ( )
  {
    if ( dChangeDlg == null )
    {
      dChangeDlg = new ChangeDlg (frSales, SP.getRS("set_change") );
    }
    return dChangeDlg;    
  }

  public PaymentHistoryDlg addPaymentHistoryDlg ( )
  {
    if ( dPaymentHistoryDlg == null )
    {
      dPaymentHistoryDlg = new PaymentHistoryDlg (frSales, SP.getRS("payment_history") );
    }
    return dPaymentHistoryDlg;    
  }
  
  public RefsDlg addRefsDlg ( Vector<PayDialog> vDlgs )
  {
    if ( dRefsDlg == null )
    {
      dRefsDlg = new RefsDlg ( frSales, SP.getRS("statistics") );
    }
    vDlgs.add ( dRefsDlg );
    return dRefsDlg;
  }
  
  /** Dispose of any created PayDialogs.*/
  public void dispose()
  {
    // Each covered dialog is disposed and then its field set to null, so the matching add method
    // afterwards builds a new dialog instead of handing back a disposed one. A second call to
    // dispose() does nothing more, because the null checks skip fields already cleared.
    if ( dPayTypeDlg != null )
    {
      dPayTypeDlg.dispose();
      dPayTypeDlg = null;
    }
    if ( dVoucherNumDlg != null )
    {
      dVoucherNumDlg.dispose();
      dVoucherNumDlg = null;
    }
    if ( dTenderValDlg != null )
    {
      dTenderValDlg.dispose();
      dTenderValDlg = null;
    }
    if ( dTenderEFTValsDlg != null )
    {
      dTenderEFTValsDlg.dispose();
      dTenderEFTValsDlg = null;
    }
    if ( dLaybyDepositDlg != null )
    {
      dLaybyDepositDlg.dispose();
      dLaybyDepositDlg = null;
    }
    if ( dLaybyCancelDlg != null )
    {
      dLaybyCancelDlg.dispose();
      dLaybyCancelDlg = null;
    }
    if ( dLaybyPaymentDlg != null )
    {
      dLaybyPaymentDlg.dispose();
      dLaybyPaymentDlg = null;
    }
    if ( dCustOrderCancelDlg != null )
    {
      dCustOrderCancelDlg.dispose();
      dCustOrderCancelDlg = null;
    }
    if ( dCustOrderPaymentDlg != null )
    {
      dCustOrderPaymentDlg.dispose();
      dCustOrderPaymentDlg = null;
    }
    if ( dRefsDlg != null )
    {
      dRefsDlg.dispose();
      dRefsDlg = null;
    }
  }
}
