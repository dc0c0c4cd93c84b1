/*
 * Modal dialog for choosing how an order is fulfilled: customer pickup, delivery or split. Each
 * choice writes its option into the DeliveryInfo (when one is given) and closes with result true.
 * Cancel closes with false and leaves the info untouched. Delivery and split need a security check
 * at most once per dialog. It is treated as passed when the incoming info already holds DELIVERY
 * or SPLIT. The split button appears only when more than one stocked item is counted.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.IconButton;
import jpos.ui.LabelSubHeading;

public class DlgDeliveryOptions extends PosDialog {

	/**
	 * True only after a choice closes the dialog through okDialog.
	 */
	private boolean result = false;
	/**
	 * Once true, delivery and split clicks skip the security check; set by the constructor for an
	 * existing delivery or split option, or by the first successful check.
	 */
	private boolean deliverySecurityGranted = false;

    private DeliveryInfo deliveryInfo;
    
    private LabelSubHeading label = new LabelSubHeading();
    private DialogButton bCancel = new DialogButton("");
    private IconButton bPickup = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_pickup.png"));
    private IconButton bDelivery = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_delivery.png"));
    private IconButton bSplit = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_split.png"));

    private double stockedItemCount;
    
	public DlgDeliveryOptions(PosFrame frame, DeliveryInfo deliveryInfo, double stockedItemCount) {
		super(frame, SP.getRS("DlgNewOrderType_Title"), true);
		this.deliveryInfo = deliveryInfo;
		this.stockedItemCount = stockedItemCount;
		
		// init must run first, since the switch below focuses buttons and reads bSplit's enabled
		// state, both of which init sets up.
		init();
		
    	if (deliveryInfo != null) {
			// An existing delivery or split choice counts as already authorised; any other option
			// takes the default branch, grants nothing and requests no focus.
			switch (deliveryInfo.getDeliveryOption()) {
			case DELIVERY: {
				this.deliverySecurityGranted = true;
				bDelivery.requestFocusInWindow();
				break;
			}
			case SPLIT: {
				this.deliverySecurityGranted = true;
				// Split is disabled when it is not on the panel, so focus is only requested when
				// it can actually be used.
				if (bSplit.isEnabled()) {
					bSplit.requestFocusInWindow();
				}
				break;
			}	
			default:
				break;
			}
    	}
	}
	
	private void init() {
		setAcceptOnEnter(false);
		setResizable(false);
		
		label.setText(SP.getRS("DlgNewOrderType_Label"));
		
		bCancel.setText(StoreParams.res.getString("Cancel"));
		
		bPickup.setText(SP.getRS("NewOrderType_Pickup"));
		bDelivery.setText(SP.getRS("NewOrderType_Delivery"));
		bSplit.setText(SP.getRS("NewOrderType_Split"));
	
		JPanel panelOptions = new JPanel(new GridBagLayout());
		panelOptions.add(bPickup, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		panelOptions.add(bDelivery, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		// The count is a double: 1.0 or 0.5 disables split and leaves it off the panel, while 1.5
		// or 2.0 adds it.
		if (stockedItemCount <= 1) {
			bSplit.setEnabled(false);
		} else {
			panelOptions.add(bSplit, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
	                GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		}
		
		JPanel panelCancel = new JPanel(new GridBagLayout());
		panelCancel.add(bCancel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		
		// Main panel
		JPanel panelMain = new JPanel(new GridBagLayout());
		panelMain.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelMain.add(panelOptions, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
		panelMain.add(panelCancel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0));
		getContentPane().add(panelMain);
		
		bPickup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pickup needs no security; with a null deliveryInfo the click still closes with
				// result true but records no option.
				if (DlgDeliveryOptions.this.deliveryInfo != null) {
					DlgDeliveryOptions.this.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
				}
				okDialog();

			}
		});

		bDelivery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failed security check leaves the dialog open so another option can be chosen.
				if (validateDeliverySecurity()) {
					if (DlgDeliveryOptions.this.deliveryInfo != null) {
						DlgDeliveryOptions.this.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.DELIVERY);
					}
					okDialog();
				}
			}
		});

		bSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (validateDeliverySecurity()) {
					if (DlgDeliveryOptions.this.deliveryInfo != null) {
						DlgDeliveryOptions.this.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.SPLIT);
					}
					okDialog();
				}
			}
		});

		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		setFocusCycleRoot(true);
		Vector<Component> v = new Vector<Component>();
		// bSplit stays in the focus list even when it was never added to the panel.
		v.add(bPickup);
		v.add(bDelivery);
		v.add(bSplit);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);

		pack();
		PosUtils.centreWindow(this);
	}
	
	public boolean getResult() {
		return result;
	}
	
	private boolean validateDeliverySecurity() {
		if (!deliverySecurityGranted) {
			// Asks Security.hasSecurity about right 11170 for the current user's memidx; a refusal
			// shows the insufficient-security message and returns false.
			if (!Security.hasSecurity(frParent,
					11170L,
					frParent.getUser().getMemidx(), 0,
					true)) {
				DlgMessage.showMessage(this, SP.getRS("no_security"),
						SP.getRS("Insufficient_security"), -1, 0);
				return false;
			} else {
				// Remembered so a later delivery or split click in the same dialog is not checked
				// again.
				deliverySecurityGranted = true;
			}
		}
		return true;
	}
	
	@Override
	public void cancelDialog() {
		// Cancelling returns false; the dialog itself does not modify deliveryInfo on this path.
		result = false;
		dispose();
	}

	@Override
	public void okDialog() {
		result = true;
		dispose();
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		// No dialog-specific keys are handled, and init turns off accepting on Enter.
		return false;
	}
}
