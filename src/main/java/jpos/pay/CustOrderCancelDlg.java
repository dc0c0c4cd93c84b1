/*
 * Shows the total already paid against a customer order and the refund to give back on cancelling
 * it, both in disabled fields. The caller sets the figures with setOrderDets before initDialog,
 * which copies them into the fields. okDialog reads the refund back from its field before closing,
 * and getRefundAmt then returns it. The refund is the payment total passed through
 * PayType.roundDec, with nothing subtracted.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

public class CustOrderCancelDlg
    extends PayDialog
{
  private GridBagLayout gridBagLayoutAll = new GridBagLayout();
  private GridBagLayout gridBagLayoutDets = new GridBagLayout();
  private JPanel panelDets = new JPanel(gridBagLayoutDets);

  private LabelNormal lTotalPayments = new LabelNormal();
  private DecimalField dfTotalPayments = new DecimalField(SP.sParams.storeCurrency);
  /**
   * Set only by setOrderDets; refund is derived from it.
   */
  private double totalPayments;

  private LabelNormal lRefund = new LabelNormal();
  private DecimalField dfRefund = new DecimalField(SP.sParams.storeCurrency);
  private double refund;

  private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);

  public CustOrderCancelDlg(FrSales parentFrame, String title) {
    super(parentFrame, title);
    try
    {
      jbInit();
      pack();
    }
    catch (Exception e) {
    	PosUtils.logError(e);
    }
  }



  private void jbInit() throws Exception
  {
    lTotalPayments.setText(SP.getRS("total_payments"));
    // Both amount fields are disabled, so the figures are shown rather than entered.
    dfTotalPayments.setEnabled(false);

    lRefund.setText(SP.getRS("refund"));
    dfRefund.setEnabled(false);

    panelDets.setBorder(BorderFactory.createEtchedBorder());
    panelDets.add(lTotalPayments     , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 50, 0));
    panelDets.add(dfTotalPayments    , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 160, 0));
    panelDets.add(lRefund            , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 50, 0));
    panelDets.add(dfRefund           , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 160, 0));

    // Cleared here; the real values arrive through populateFields when the dialog is initialised.
    dfTotalPayments.setText("");
    dfRefund.setText("");

    setOkButton(bOk);
    setCancelButton(bCancel);
    panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
    panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));
    panelFooter.setLayout(gridBagLayoutFooter);

    panelAll.setLayout(gridBagLayoutAll);
    panelAll.add(panelDets, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 1, 1));
    panelAll.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));
    getContentPane().add(panelAll);
    
    // set focus cycle
    setFocusCycleRoot(true);
    // Only the OK button is given to the focus traversal policy, since no field here takes input.
    Vector<Component> v = new Vector<Component>();
    v.add(bOk);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);   
  }


  public boolean initDialog() {
    // The fields are filled from totalPayments and refund, so setOrderDets must already have run;
    // otherwise they show the zero defaults.
    populateFields();
    return super.initDialog();
  }

  private void populateFields() {
              dfTotalPayments.setText(totalPayments);
              dfRefund.setText(refund);
  }
  

  // called when this screen closing after pressing OK
  public double getRefundAmt() {
	  return refund;
  }


  public void okDialog() {
	// Taken from the disabled field, so it is the value populateFields put there.
	refund = dfRefund.getDouble();  
    super.okDialog();
  }
  
  
  public boolean getResult()
  {
    return result;
  }


  public void setOrderDets(List<?> pOldTendersXML) {
	  Vector<RetTranP> vOldRetTranPs = new Vector<RetTranP>();
	  // Converts the stored tender XML into payments and keeps only the returned total. The filled
	  // vector is local and is dropped afterwards.
	  totalPayments = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, vOldRetTranPs);
	  setOrderDets(totalPayments);
  }
  
  public void setOrderDets(double pTotalPayments) {
	  totalPayments = pTotalPayments;
	  // The refund is the total rounded by PayType.roundDec; nothing else is deducted from it.
	  refund = PayType.roundDec(totalPayments);

	  lTotalPayments.setText(SP.getRS("total_payments"));
	  setTitle(SP.getRS("cancel_customer_order"));
  }



  protected boolean myKeyPressed(KeyEvent k)
  {
    return false;
  }


}
