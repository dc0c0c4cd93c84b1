/*
 * Drives the payment stage of a sale. It collects order totals, fees and earlier tenders from the
 * caller and the transaction XML, runs a chain of payment dialogs, and writes the resulting tender
 * rows to the database. Callers set the transaction type and one of the order detail setters, then
 * call doPayment. doPayment builds a dialog sequence from the type and the cancel flag, walks it
 * forwards and backwards, and feeds the amount due into the single PaymentDlg. dbInserts reads
 * paymentDue, cancelFee and adminFee as doPayment left them. The two PosDateFormatter objects are
 * handed to PaymentDlg at construction and later updated in place with setTime, never replaced.
 */
package jpos.pay;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;
import java.util.Vector;

import jpos.FrSales;
import jpos.PaSales;
import jpos.PosDateFormatter;
import jpos.SP;
import jpos.StyleLine;
import jpos.SystemSettings;
import jpos.TransTypes;
import jpos.basscom.IntBuffer;

import org.jdom.Element;

public class DoPayments
{
  /**
   * Created once in the constructor and reused across runs; doPayment appends it as the last
   * dialog, and dbInserts hands the final tender rows to it.
   */
  private PaymentDlg        dlgPayment;
  private PayDlgs           payDlgs;

  private FrSales           frSales;

  private double            orderTotal;
  private double            pickupTotal;
  private double            takenTotal;
  /**
   * Set by the detail setters; for types 240 and 243 doPayment overwrites it with the fee chosen
   * in the deposit dialog, which dbInserts then posts as a fee line.
   */
  private double            adminFee;

  private double            cancelFee;
  /**
   * Chooses the cancel dialogs over the payment dialogs; only setOrderCancelDets sets it true, and
   * the other two detail setters reset it to false.
   */
  private boolean           cancelOrder = false;
  private double            paymentDue;

  /**
   * The payments children of the transaction XML, or null when there are none or reading them
   * failed; passed to most dialogs as the earlier tenders.
   */
  private List<?>           oldTendersXML;
  /**
   * Computed from oldTendersXML by PayUtils.getLaybyTotal; dbInserts subtracts it from orderTotal
   * so that only the difference is posted.
   */
  private double            oldOrderTotal;
  private String            orderNumDesc;
  private String            transNumber;
  private PosDateFormatter  nextPayDate  = new PosDateFormatter( null, 3, 3, 0 );
  private PosDateFormatter  finalPayDate = new PosDateFormatter( null, 3, 3, 0 );
  private int               transType;

  /**
   * Filled in place and cleared in place, never reassigned, so each call to setOldRetTranPs passes
   * the same Vector object.
   */
  private Vector<RetTranP>  vOldRetTranPs = new Vector<RetTranP>();
  private String            oldDocketNumber = "";

  public DoPayments( FrSales pFrSales )
  {
    frSales = pFrSales;
    payDlgs = new PayDlgs( frSales );
    dlgPayment = new PaymentDlg( frSales, "", payDlgs );
    dlgPayment.setNextPayDate( nextPayDate );
    dlgPayment.setFinalPayDate( finalPayDate );
  }


  public PaymentDlg getPaymentDlg()
  {
    return dlgPayment;
  }


  public boolean isPrintingGiftDocket()
  {
    return dlgPayment.isPrintingGiftDocket();
  }


  public boolean isPrintingCustAddr()
  {
    return dlgPayment.isPrintingCustAddr();
  }


  /**
   * Returns true once the user gets past the last dialog, which is PaymentDlg, and false if they
   * back out before the first one.
   */
  public boolean doPayment( String pTitle, int pTransType )
  {
    payDlgs.addPaymentHistoryDlg().setSaleDets();

    Vector<PayDialog> vDlgs = new Vector<PayDialog>();

    // Stored first because the branches below and dbInserts test the field transType rather than
    // the parameter.
    setTransType( pTransType );
    if( (pTransType == 240) || (pTransType == 243) )
    {
      LaybyDepositDlg dLaybyDepositDlg = payDlgs.addLaybyDepositDlg( vDlgs );
      // The dialog gets the total including the admin fee, so an orderTotal of 200 with an
      // adminFee of 10 is shown as 210.
      dLaybyDepositDlg.setLaybyDets( TransTypes.isLayby( transType ), orderTotal + adminFee,
          adminFee, frSales.nextPayDate, frSales.dueDate );
    }
    else if( (pTransType == 241) || (pTransType == 242)
        || (pTransType == 244) || (pTransType == 245) )
    {
      if( cancelOrder )
      {
        LaybyCancelDlg dLaybyCancelDlg = payDlgs.addLaybyCancelDlg( vDlgs );
        dLaybyCancelDlg.setLaybyDets( TransTypes.isLayby( transType ), cancelFee, oldTendersXML );
      }
      else
      {
        LaybyPaymentDlg dLaybyPaymentDlg = payDlgs.addLaybyPaymentDlg( vDlgs );
        dLaybyPaymentDlg.setLaybyDets( TransTypes.isLayby( transType ), orderTotal, adminFee,
            oldTendersXML, frSales.nextPayDate, frSales.dueDate, frSales.getFromWidx() );
      }
    }
    else if( TransTypes.isCustOrder( transType ) )
    {
      if( cancelOrder )
      {
        CustOrderCancelDlg dCustOrderCancelDlg = payDlgs.addCustOrderCancelDlg( vDlgs );
        dCustOrderCancelDlg.setOrderDets( oldTendersXML );
      }
      else
      {
        CustOrderPaymentDlg dCustOrderPaymentDlg = payDlgs.addCustOrderPaymentDlg( vDlgs );
        // The boolean argument is true when the outstanding quantity minus the pick-up quantity is
        // exactly zero.
        dCustOrderPaymentDlg.setOrderDets( orderTotal, pickupTotal, takenTotal, oldTendersXML,
            ((PaSales) frSales.paBody).tblStyles.getOutstandingQty()
                - ((PaSales) frSales.paBody).tblStyles.getPickUpQty() == 0.0,
            frSales.deliveryInfo, frSales.isRefundFloorToDoorOrder() );
      }
    }

    RefsDlg dRefsDlg = payDlgs.addRefsDlg( vDlgs );
    // The refs dialog is kept only when it has references and the type is 714, 240, 243 or 239.
    // Otherwise the last entry of vDlgs is dropped and its refs are cleared.
    if( (dRefsDlg.getRefCount() == 0)
        || ( (pTransType != 714)
          && (pTransType != 240)
          && (pTransType != 243)
          && (pTransType != 239)) )
    {
      vDlgs.remove( vDlgs.size() - 1 );
      dRefsDlg.setRefsXML( null );
    }
    // Refs XML is then set from the root's refs child, or cleared when there is no root, whether
    // or not the dialog stayed in the sequence.
    if( frSales.transRoot == null )
    {
      dRefsDlg.setRefsXML( null );
    }
    else
    {
      dRefsDlg.setRefsXML( frSales.transRoot.getChild( "refs" ) );
    }

    // PaymentDlg is always last, so accepting it ends the walk.
    vDlgs.add( dlgPayment );
    for( PayDialog p : vDlgs )
    {
      p.setStealthModeDone( false );
    }
    // Step forward on success, back to the previous dialog on cancel
    int step = 0;
    // With three dialogs, cancelling the second returns to the first. Cancelling the first takes
    // step to -1 and ends the run with false.
    while( step < vDlgs.size() )
    {
      PayDialog dlgPay = vDlgs.get( step );

      boolean bRoundingOnly = false;

      // The amount due is read from the earlier dialogs each time PaymentDlg is reached, so a
      // value changed after stepping back is picked up on the next pass.
      if( dlgPay instanceof PaymentDlg )
      {
        if( (pTransType == 240) || (pTransType == 243) )
        {
          setPaymentDue( payDlgs.dLaybyDepositDlg.getDepositAmt() );
          adminFee = payDlgs.dLaybyDepositDlg.getLaybyFee();
        }
        else if( (pTransType == 241) || (pTransType == 242)
            || (pTransType == 244) || (pTransType == 245) )
        {
          if( cancelOrder )
          {
            // A refund becomes a negative amount due; a refund of 50 gives a paymentDue of -50.
            setPaymentDue( -payDlgs.dLaybyCancelDlg.getRefundAmt() );
          }
          else
          {
            setPaymentDue( payDlgs.dLaybyPaymentDlg.getPaymentAmt() );
          }
        }
        else if( TransTypes.isCustOrder( pTransType ) )
        {
          if( cancelOrder )
          {
            setPaymentDue( -payDlgs.dCustOrderCancelDlg.getRefundAmt() );
          }
          else
          {
            setPaymentDue( payDlgs.dCustOrderPaymentDlg.getPaymentAmt() );
            
            // One unit of the last currency digit times the configured setting; with precision 2
            // and a setting of 5 this is 0.01 * 5 = 0.05.
            double roundingVarianceThreshhold = Math.pow( 0.1, 
                                                          SP.sParams.storeCurrency.getPrecision() ) *
                                                SystemSettings.getInstance()
                                                .getNumber( SystemSettings.SystemSetting
                                                    .AUTO_ROUNDING_FOR_ORDER_PAYMENT_VARIANCE );
            // A nonzero due within the threshold, with nothing outstanding beyond the pick-up, is
            // flagged as rounding only; for example 0.03 against 0.05 qualifies, while 0.0 never
            // does.
            if( paymentDue != 0.0 )
            {
              if( ( Math.abs( paymentDue ) <= roundingVarianceThreshhold) &&
                  ( ((PaSales) frSales.paBody).tblStyles.getOutstandingQty()
                      - ((PaSales) frSales.paBody).tblStyles.getPickUpQty() == 0.0 ) )
              {
                bRoundingOnly = true;
              }
            }
          }
        }

        // A new filter is built on every visit from the current type and amount due.
        PayTypeFilter payTypeFilter = new PayTypeFilter( frSales, pTransType, paymentDue );
        dlgPayment.setPaymentDetails( pTitle, paymentDue, pTransType, payTypeFilter );
        dlgPayment.setOldRetTranPs( oldDocketNumber, vOldRetTranPs, oldTendersXML );
        dlgPayment.setRoundVariancePay( bRoundingOnly );
      }

      // When no user is logged in nothing is shown. At the check below, only PaymentDlg can then
      // advance on its result, and any other dialog counts as a cancel and steps back.
      if( frSales.isLoggedIn( false ) )
      {
        dlgPay.setVisible( true );
      }

      if( dlgPay.getResult() && (frSales.isLoggedIn( false ) || (dlgPay instanceof PaymentDlg)) )
      {
        if( dlgPay instanceof LaybyDepositDlg )
        {
          // Dates are copied into the shared formatters only when the dialog reports isLayby.
          if( payDlgs.dLaybyDepositDlg.isLayby )
          {
            nextPayDate.setTime( payDlgs.dLaybyDepositDlg.getNextPayDate().getTime() );
            finalPayDate.setTime( payDlgs.dLaybyDepositDlg.getFinalPayDate().getTime() );
          }
        }
        else if( dlgPay instanceof LaybyPaymentDlg )
        {
          if( payDlgs.dLaybyPaymentDlg.isLayby )
          {
            nextPayDate.setTime( payDlgs.dLaybyPaymentDlg.getNextPayDate().getTime() );
            finalPayDate.setTime( payDlgs.dLaybyPaymentDlg.getFinalPayDate().getTime() );
          }
        }
        else if( dlgPay instanceof LaybyCancelDlg )
        {
          // The fee chosen in the cancel dialog replaces the one given to setOrderCancelDets, and
          // dbInserts posts it.
          cancelFee = payDlgs.dLaybyCancelDlg.getLaybyFee();
        }
        step++;
      }
      else if( --step < 0 )
      {
        return false;
      }
    }
    return true;
  }


  public void setPaymentDue( double pPaymentDue )
  {
    paymentDue = pPaymentDue;
  }


/**
 * No transaction XML is read here, so earlier tenders and dates keep whatever values an earlier
 * call left.
 */
public void setOrderDepositDets( double pOrderTotal, double pAdminFee )
  {
    orderTotal = pOrderTotal;
    adminFee = pAdminFee;
    cancelOrder = false;
  }


  /**
   * transType should be set first, because setOrderXMLTransDets branches on it when it builds the
   * description and dates.
   */
  public void setOrderPaymentDets( double pOrderTotal, double pPickupTotal, double pTakenTotal,
      double pAdminFee, Element pTransRoot )
  {
    orderTotal = pOrderTotal;
    pickupTotal = pPickupTotal;
    takenTotal = pTakenTotal;
    adminFee = pAdminFee;

    setOrderXMLTransDets( pTransRoot );
    setXMLOldRetTranPs( pTransRoot );
    cancelOrder = false;
  }


  /**
   * orderTotal is zeroed, so for types 241 and 244 dbInserts posts the fee minus the earlier
   * total; an old total of 120 with a fee of 15 gives -105.
   */
  public void setOrderCancelDets( double pCancelFee, double pAdminFee, Element pTransRoot )
  {
    orderTotal = 0.0;
    adminFee = pAdminFee;
    cancelFee = pCancelFee;

    setOrderXMLTransDets( pTransRoot );
    setXMLOldRetTranPs( pTransRoot );
    cancelOrder = true;
  }


  public void setTansNumber( String pTransNumber )
  {
    transNumber = pTransNumber;
  }


  /**
   * All rows share one sequence counter. Fee style lines and adjustment rows come first for the
   * deposit types and for 241 and 244. Then comes a row of minus paymentDue on the order's own pay
   * type, then PaymentDlg's tenders. The return value is what dbInsertRetTranPs reports.
   */
  public boolean dbInserts( Connection con ) throws Exception
  {
    IntBuffer sequence = new IntBuffer( 0 );
    if( (transType == 240) || (transType == 243) )
    {
      // The fee line is written only when the fee is nonzero and the StyleLine reports it is
      // valid.
      if( adminFee != 0 )
      {
    	long sku = (transType == 240) ? SP.sParams.lbAdminFeeSku : SP.sParams.specOrdAdminFeeSku;  
        StyleLine slLBAdminFee = new StyleLine( sku, 1.0, SP.sParams );
        slLBAdminFee.setPrice( adminFee );
        if( slLBAdminFee.isValid() )
        {
          slLBAdminFee.db_insertline();
        }
      }
      long payType = (transType == 240) ? 456L : 642L;
      RetTranP p = new RetTranP( PayTypes.getPayType( payType ), orderTotal + adminFee );
      p.setRef1( transNumber );
      p.dbInsert( dlgPayment, con, SP.sParams.currVal( "XRET_TRANH" ), sequence );
    }
    else if( (transType == 241) || (transType == 244) )
    {
      // A cancelFee left from an earlier cancel is ignored unless this run is a cancel.
      if( !cancelOrder )
      {
        cancelFee = 0.0;
      }
      if( cancelFee != 0.0 )
      {
        long sku = (transType == 241) ? 
                        SP.sParams.lbCancFeeSku : SP.sParams.specOrdCancFeeSku;
        StyleLine slLBAdminFee = new StyleLine( sku, 1.0, SP.sParams );
        slLBAdminFee.setPrice( cancelFee );
        if( slLBAdminFee.isValid() )
        {
          slLBAdminFee.db_insertline();
        }
      }
      // Only the change against the earlier total is posted, rounded by PayType.roundDec. An
      // orderTotal of 150 against an oldOrderTotal of 100 with no fee posts 50, and equal totals
      // post nothing.
      if( PayType.roundDec( orderTotal - oldOrderTotal + cancelFee ) != 0.0 )
      {
        long payType = (transType == 241) ? 
                              456L : 642L;
        RetTranP p = new RetTranP( PayTypes.getPayType( payType ),
                                   orderTotal - oldOrderTotal + cancelFee );
        p.setRef1( transNumber );
        p.dbInsert( dlgPayment, con, SP.sParams.currVal( "XRET_TRANH" ), sequence );
      }
    }

    // The amount due is posted negated: a payment of 30 writes -30, and a refund of 50 writes 50.
    if( TransTypes.isLayby( transType ) || TransTypes.isSpecialOrder( transType ) )
    {
      long payType = TransTypes.isLayby( transType ) ? 457L : 643L;
      RetTranP p = new RetTranP( PayTypes.getPayType( payType ), -paymentDue );
      p.setRef1( transNumber );
      p.dbInsert( dlgPayment, con, SP.sParams.currVal( "XRET_TRANH" ), sequence );
    }
    else if( TransTypes.isCustOrder(transType) )
    {
      RetTranP p = new RetTranP( PayTypes.getPayType( 716L ), -paymentDue );
      p.setRef1( transNumber );
      p.dbInsert( dlgPayment, con, SP.sParams.currVal( "XRET_TRANH" ), sequence );
    }
    // PaymentDlg's tenders are numbered from 100, whatever the rows above reached.
    sequence.setValue( 100 );

    boolean shouldRounds = dlgPayment.dbInsertRetTranPs( con, sequence );  
    return shouldRounds;
  }


  /**
   * Loads the earlier tenders of pTransRoot, then shows them with the docket number in the history
   * dialog.
   */
  public void doPaymentHistory( double pSaleTotal, Element pTransRoot )
  {
    setXMLOldRetTranPs( pTransRoot );
    PaymentHistoryDlg dPaymentHistoryDlg = payDlgs.addPaymentHistoryDlg();
    oldDocketNumber = PayUtils.getDocketNumber( pTransRoot );
    dPaymentHistoryDlg.setSaleDets( oldDocketNumber, oldTendersXML );
    dPaymentHistoryDlg.setVisible( true );

    if( dPaymentHistoryDlg.getResult() )
    {
    }
  }


  /**
   * If the dialog is accepted and allows date changes, the new dates are passed to frSales.
   */
  public void doOrderHistory( boolean pEditable, boolean pCanceled, int pTransType,
                              double pLaybyTotal, Element pTransRoot )
  {
    setTransType( pTransType );

    setOrderXMLTransDets( pTransRoot );
    setXMLOldRetTranPs( pTransRoot );
    OrderHistoryDlg dOrderHistoryDlg = payDlgs.addLaybyHistoryDlg();
    // New Date objects are built from the formatters' times, so the dialog receives separate
    // values rather than the shared formatters.
    dOrderHistoryDlg.setOrderDets( pEditable, pCanceled, transType, orderNumDesc, pLaybyTotal,
                                   new Date( nextPayDate.getTime() ),
                                   new Date( finalPayDate.getTime() ),
                                   oldTendersXML );
    dOrderHistoryDlg.setVisible( true );

    if( dOrderHistoryDlg.getResult() )
    {
      if( dOrderHistoryDlg.getAllowChangeLaybyDate() )
      {
        frSales.changeLayByDates( dOrderHistoryDlg.getNextPayDate(), dOrderHistoryDlg
            .getFinalPayDate() );
      }
    }
  }


  public void setTransType( int pTransType )
  {
    transType = pTransType;
  }

  
  /**
   * Fills ten reference indexes from the refs dialog's table, or ten "null" strings when no refs
   * dialog has been created.
   */
  public String[] getRefTblIdxs()
  {
    String[] refs = new String[10];
    if( payDlgs.dRefsDlg != null )
    {
      payDlgs.dRefsDlg.tblRefs.getIdxsByTbl( refs, 23 );
    }
    else
    {
      for( int i = 0; i < 10; i++ )
      {
        refs[i] = "null";
      }
    }
    return refs;
  }


  /**
   * A null root clears the description, the transaction number and both dates. Types that match
   * none of the three branches leave them unchanged.
   */
  public void setOrderXMLTransDets( Element pTransRoot )
  {
    if( pTransRoot == null )
    {
      setOrderXMLTransDetsNull();
      return;
    }
    if( TransTypes.isLayby( transType ) )
    {
      orderNumDesc = (SP.getRS( "Layby_" ) + " L" + PayUtils.getTransNumber( pTransRoot ));
      // Both dated types read their next and final dates from the XML into the shared formatters.
      PayUtils.getLaybyDates( pTransRoot, nextPayDate, finalPayDate );
    }
    else if( TransTypes.isSpecialOrder( transType ) )
    {
      orderNumDesc = (SP.getRS( "SpecialOrder_" ) + " S" + PayUtils.getTransNumber( pTransRoot ));
      PayUtils.getLaybyDates( pTransRoot, nextPayDate, finalPayDate );
    }
    else if( TransTypes.isCustOrder( transType ) )
    {
      // The feedback-message form is used only when frSales reports this kind of refund and the
      // root has a sordidx attribute; it reads trans_number straight from the root.
      if( (frSales.isRefundFloorToDoorOrder()) && (pTransRoot.getAttribute( "sordidx" ) != null) )
      {
        orderNumDesc = (SP.getRS( "Customer_order_feedback_message_simple",
                                  pTransRoot.getAttribute( "trans_number" ).getValue() ) );
      }
      else
      {
        orderNumDesc = (SP.getRS( "CustomerOrder_" ) + " O" + PayUtils.getTransNumber( pTransRoot ));
      }
    }
  }


  public void setOrderXMLTransDetsNull()
  {
    transNumber = "";
    orderNumDesc = "";
    nextPayDate.setTimestampInternal( "" );
    finalPayDate.setTimestampInternal( "" );
  }


  /**
   * An empty payments list is stored as null rather than as an empty list.
   */
  public void setXMLOldRetTranPs( Element pTransRoot )
  {    
    if( pTransRoot == null )
    {
      setXMLOldRetTranPsNull();
    }
    else
    {
      oldDocketNumber = PayUtils.getDocketNumber( pTransRoot );
      try
      {
        if( pTransRoot.getChildren( "payments" ).size() > 0 )
        {
          oldTendersXML = pTransRoot.getChildren( "payments" );
        }
        else
        {
          oldTendersXML = null;
        }
        PayUtils.tendersXMLToVRetTranPs( oldTendersXML, vOldRetTranPs );
        oldOrderTotal = PayUtils.getLaybyTotal( oldTendersXML );
      }
      catch( Exception e )
      {
        setXMLOldRetTranPsNull();
      }
    }
  }


  public void setXMLOldRetTranPsNull()
  {
    oldTendersXML = null;
    oldOrderTotal = 0.0;
    vOldRetTranPs.removeAllElements();
  }


  /**
   * Reads nothing from the fields and changes none; a null root or a root without payments gives
   * false.
   */
  public boolean hasAfterpayHistory( Element pTransRoot ) 
  {
    if( (pTransRoot != null) && (pTransRoot.getChildren( "payments" ).size() > 0) ) 
    {
      List<?> tenderXml = pTransRoot.getChildren( "payments" );
      Vector<RetTranP> tenders = new Vector<RetTranP>();
      PayUtils.tendersXMLToVRetTranPs( tenderXml, tenders );
      // True if any converted tender has pay type index 776.
      return tenders.stream().anyMatch( p->p.getPayType().idx == 776L );
    }
    
    return false;
  }
}
