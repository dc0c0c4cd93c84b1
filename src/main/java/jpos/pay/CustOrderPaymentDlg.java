/*
 * Runs the Swing payment dialog for a customer order. setOrderDets must be called first: it works
 * out the amount paid so far, the amount outstanding and the balance due from the earlier tenders
 * and the order totals. initDialog then copies these into read-only fields and prefills the one
 * editable payment amount. okDialog checks the entered amount against the finalise, maximum and
 * minimum rules before passing it to PayDialog. The reverse-last button, or F6, loads the last
 * reversible payment's amount and confirms straight away, and stealth mode confirms a zero payment
 * without user input.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

public class CustOrderPaymentDlg extends PayDialog {

	//Vars passed in
	private boolean finaliseOrder = false;
	/**
	 * Upper limit for a payment in okDialog. It is clamped to zero when earlier payments exceed
	 * the due total, unless the order is being finalised or refunded.
	 */
	private double outstanding = 0;
    /**
     * Outstanding amount before clamping, so inStealthMode can still see an order that is exactly
     * settled.
     */
    private double totalOutstandingBalance = 0;

    /**
     * Last reversible payment found in the old tenders. When it is null the reverse button is
     * disabled and ReverseLast does nothing.
     */
    private RetTranP lastRetTranP;
	
	// Panel + layout
	private GridBagLayout gridBagLayoutAll = new GridBagLayout();
	private GridBagLayout gridBagLayoutDets = new GridBagLayout();
	private JPanel panelDets = new JPanel(gridBagLayoutDets);

	private LabelNormal lPickupTotal = new LabelNormal();
	private DecimalField dfPickupTotal = new DecimalField(SP.sParams.storeCurrency);
	private double pickupTotal;
	
	private LabelNormal lTotalPaid = new LabelNormal();
	private DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency);
	private double totalPaid;
	
	private LabelNormal lBalanceDue = new LabelNormal();
	private DecimalField dfBalanceDue = new DecimalField(SP.sParams.storeCurrency);
	private double balanceDue;
    /**
     * balanceDue with negatives shown as zero, under the same rule as outstanding. balanceDue
     * itself stays negative for okDialog's minimum check.
     */
    private double balanceDueDisplay;
	
	private LabelNormal lThisPayment = new LabelNormal();
	private DecimalField dfThisPayment = new DecimalField(SP.sParams.storeCurrency);
	/**
	 * Prefilled from balanceDueDisplay by setOrderDets, replaced by the accepted amount in
	 * okDialog, and read by inStealthMode.
	 */
	private double thisPayment;
	
	private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
	private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
	private DialogButton bOk = new DialogButton("", this);
	private DialogButton bCancel = new DialogButton("", this);
	/**
	 * Fixed width of 160 for this button, overriding the DialogButton default.
	 */
	private DialogButton bReverseLast = new DialogButton("", this) {
		@Override
		public int getButtonWidth() {
			return 160;
		}
	};
	
		
	//Constructor
	public CustOrderPaymentDlg(FrSales parentFrame, String title) {
		// Any exception from the layout code is logged rather than rethrown, so the dialog can
		// still be created with an incomplete layout.
		super(parentFrame, title);
		
		//Lay out screen
		try {
			jbInit();
            pack();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

    /**
     * Builds four label and amount rows, with only the last one editable and the reverse button
     * beside it, above an OK/Cancel footer.
     */
    private void jbInit() throws Exception {
		lPickupTotal.setText(SP.getRS("pickup_total"));
		setAmtFieldProp(dfPickupTotal);
		dfPickupTotal.setEnabled(false);
		
		lTotalPaid.setText(SP.getRS("total_paid"));
		setAmtFieldProp(dfTotalPaid);
		dfTotalPaid.setEnabled(false);

		lBalanceDue.setText(SP.getRS("balance_due"));
		setAmtFieldProp(dfBalanceDue);
		dfBalanceDue.setEnabled(false);

		lThisPayment.setText(SP.getRS("this_payment"));
		setAmtFieldProp(dfThisPayment);


		panelDets.setBorder(BorderFactory.createEtchedBorder());

        panelDets.add(lPickupTotal, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
		panelDets.add(dfPickupTotal, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));

		panelDets.add(lTotalPaid, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
		panelDets.add(dfTotalPaid, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));

		panelDets.add(lBalanceDue, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
		panelDets.add(dfBalanceDue, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));

		panelDets.add(lThisPayment, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
		panelDets.add(dfThisPayment, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
		panelDets.add(bReverseLast, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));

		dfPickupTotal.setText("");
		dfTotalPaid.setText("");
		dfBalanceDue.setText("");
		dfThisPayment.setText("");
		
		//Add buttons to panel
		setOkButton(bOk);

		setCancelButton(bCancel);
		
		bReverseLast.setText(SP.getRS("reverse_last_payment"));
		bReverseLast.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Repeat clicks are dropped while a reversal is queued; the flag is cleared only
				// after ReverseLast has run on the event queue.
				if (isRunning == false && isVisible() == true) {
            	    isRunning = true;
            	    SwingUtilities.invokeLater(new Runnable() {
            	        @Override
						public void run() {
            	        	ReverseLast();
            	    	    isRunning = false;
            	        }
            	    });
            	}
			}
		});
		
		panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));

		panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 10), 0, 0));

		panelFooter.setLayout(gridBagLayoutFooter);
		
        panelAll.setLayout(gridBagLayoutAll);
						
		panelAll.add(panelDets, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 1, 1));
		panelAll.add(panelFooter, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));

		getContentPane().add(panelAll);
		setFocusCycleRoot(true);

		//Explicitly define the only component that can be traversed to by tabbing
		Vector<Component> v = new Vector<Component>();
		v.add(dfThisPayment);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);

    }

	@Override
	public boolean initDialog() {
		// Fields are filled before the base class initialises, so setOrderDets must already have
		// been called.
		populateFields();	
		return super.initDialog();
	}

	private void populateFields() {
		dfBalanceDue.setText(balanceDueDisplay);
		dfTotalPaid.setText(totalPaid);
		dfPickupTotal.setText(pickupTotal);
		dfThisPayment.setText(thisPayment);
		
		bReverseLast.setEnabled(lastRetTranP != null);
	}
	
	public double getPaymentAmt() {
		return dfThisPayment.getDouble();
	}
	
	@Override
	public void okDialog() {
		// The checks use this rounded value, but the amount stored once they pass is read from the
		// field again without rounding.
		double thisPayment = PayType.roundDec(dfThisPayment.getDouble());
		
		//Check its not less than min or more than max
		if (finaliseOrder == true && thisPayment != balanceDue) {
			DlgMessage.showMessage(this
					, StoreParams.res.getString("cust_order_balance_must_be_paid")
					, StoreParams.res.getString("cust_order_payment")
					, 1);
			dfThisPayment.setText(balanceDue);
			dfThisPayment.requestFocus();
			dfThisPayment.selectAll();
			return;
		}
		if (thisPayment > outstanding) {
			DlgMessage.showMessage(this
					, MessageFormat.format(StoreParams.res.getString("cust_order_max_payment"), PosDouble.valueOf(outstanding).toString())
					, StoreParams.res.getString("cust_order_payment")
					, 1);
			dfThisPayment.setText(outstanding);
			dfThisPayment.requestFocus();
			dfThisPayment.selectAll();
			return;
		}
		if (thisPayment < balanceDue) {
			DlgMessage.showMessage(this
					, MessageFormat.format(StoreParams.res.getString("cust_order_min_payment"), PosDouble.valueOf(balanceDue).toString())
					, StoreParams.res.getString("cust_order_payment")
					, 1);
			dfThisPayment.setText(balanceDue);
			dfThisPayment.requestFocus();
			dfThisPayment.selectAll();
			return;
		}
				
		//If get to here its okay
		this.thisPayment = dfThisPayment.getDouble();
		super.okDialog();
	}
	
	@Override
	public void cancelDialog() {
		// Cancel only clears the result and hides the dialog; it does not call the base cancel.
		result = false;
		setVisible(false);
	}

	@Override
	public boolean myKeyPressed(KeyEvent k) {
		//If F6 pressed then simulate button press
		if (k.getKeyCode() == KeyEvent.VK_F6) {
			// Goes through doClick, so the button's isRunning and visibility guard also applies to
			// F6. Returning true marks the key as handled.
			bReverseLast.doClick();
			return true;
		}
		
		return false;
	}

    @Override
	public boolean getResult() {
		return result;
	}

	//Method to set amounts
	public void setOrderDets(double pDueTotal, double pPickupTotal, double pTakenTotal, List<?> pOldTendersXML, boolean finaliseOrder, DeliveryInfo deliveryInfo, boolean refundOrder) {
		// Receives the earlier tenders converted by PayUtils; only the paid total returned by that
		// call is used here.
		Vector<RetTranP> vOldRetTranPs = new Vector<RetTranP>();
		
		//Set finalise
		this.finaliseOrder = finaliseOrder;
		
		//Set total paid.. remember payments are positive for amount paid and negative for refunds against Take
		//We need -ve so deduct takenTotal
		double paidPreviously = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, vOldRetTranPs);
		// Example: due 100, pickup 60, taken 0 and 30 paid before give totalPaid 30 and
		// outstanding 70. For a pickup, balanceDue is 60 - 30 = 30; for a delivery it is 70.
		totalPaid = paidPreviously-pTakenTotal;

        //Get last payment (i.e. last reversable payment) if one exists
        lastRetTranP = PayUtils.tendersXMLToLastLaybyRetTranP(pOldTendersXML);
		
        //Outstanding is the total outstanding for this order, whereas the balance due is the balance due in respect
        //of a payment at the point of pickup. This can be different if there is a deposit
        double outstanding = PayType.roundDec(pDueTotal - paidPreviously);

        // Example: 110 paid on a 100 order gives -10, which is clamped to 0 for a normal payment,
        // while totalOutstandingBalance keeps -10.
        if (outstanding < 0 && finaliseOrder == false && refundOrder == false) {
            this.outstanding = 0;
        } else {
            this.outstanding = outstanding;
        }
        this.totalOutstandingBalance = outstanding;

        //If a delivery or split delivery the balance due = outstanding
        if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT || refundOrder == true) {
            balanceDue = this.outstanding;
        } else {
            // For a pickup, the balance due is the pickup total less what has been paid so far,
            // including the taken adjustment.
            balanceDue = PayType.roundDec(pPickupTotal - totalPaid);
        }
        if (balanceDue < 0 && finaliseOrder == false && refundOrder == false) {
            balanceDueDisplay = 0;
        } else {
            balanceDueDisplay = balanceDue;
        }
		pickupTotal = pPickupTotal;

		//Set labels
		lPickupTotal.setText(SP.getRS("pickup_total"));
		
		if (finaliseOrder) {
			setTitle(SP.getRS("cust_order_payment_finalise"));
		} else {
			setTitle(SP.getRS("cust_order_payment"));
		}
		
		//Set default payment amount to equal the displayed balance due
		thisPayment = balanceDueDisplay;
	}
	
	/**
	 * Calls super.okDialog directly, so the reversal amount skips the range checks. It also leaves
	 * the thisPayment field unchanged, so callers read getPaymentAmt.
	 */
	public void ReverseLast() {
		//There should always be one to reverse but if not DO NOTHING
		if (lastRetTranP != null) {
            dfThisPayment.setText(lastRetTranP.getAmount());
            super.okDialog();
		}
	}

    @Override
    protected boolean inStealthMode() {
        // Stealth applies only to a zero payment, and only when the unclamped outstanding is
        // exactly zero or the despatch type is store despatch. A null despatchInfo counts as not
        // store despatch.
        return thisPayment == 0 && (totalOutstandingBalance == 0 || (frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH));
    }

    @Override
    protected void stealthModeAction() {
        // The done flag is set before okDialog, which still runs its checks. When finalising, a
        // zero payment against a nonzero balance due shows the usual message instead of closing.
        setStealthModeDone(true);
        okDialog();
    }

}
