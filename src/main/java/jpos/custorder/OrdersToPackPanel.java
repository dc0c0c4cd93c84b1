/*
 * A Swing panel that shows how many customer orders are waiting to be packed, with a pulsing
 * border whose colour and rate follow the order urgency. The constructor builds the label and Show
 * button and then registers the panel as an order count listener. Each count change rewrites the
 * label as HTML and shows or hides the panel through setVisible(boolean, Urgency). Double-clicking
 * the label or pressing Show opens the customer-orders frame after login and online checks, then
 * shows an outstanding-orders dialog on a later Swing event pass. close() hands the border its own
 * close call and unregisters the listener, so it pairs with the constructor.
 */
package jpos.custorder;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jpos.DlgMessage;
import jpos.IOrderCountListener;
import jpos.PosFrame;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.Urgency;
import jpos.custorder.outstanding.OutstandingOrderDlg;
import jpos.ui.ColourPanel;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelStrong;
import jpos.ui.PulseBorder;

public class OrdersToPackPanel extends ColourPanel implements IOrderCountListener, AutoCloseable{
	private LabelStrong label = new LabelStrong();
	private DialogButton buttonShow;
	private final String ordersToPackTooltip = StoreParams.res.getString("x_orders_to_pack");
	private final String orderToPackTooltip = StoreParams.res.getString("x_order_to_pack");
	private final String priorityOrdersText = StoreParams.res.getString("x_priority_orders");
	private final String priorityOrderText = StoreParams.res.getString("x_priority_order");
	private PosFrame frParent;
	private PulseBorder border;
	
	public OrdersToPackPanel(PosFrame frParent) {
		super(Colours.CHART_DARK_BLUE);
		this.frParent = frParent;
		init();
	}
	
	private void init() {
		setLayout(new GridBagLayout());
		
		// add pulsing border
		this.border = new PulseBorder(this, 3);
		setBorder(border);
		
		// custom dialog button to give extra width
		buttonShow = new DialogButton("") {
			@Override
			public int getButtonWidth() {
				return 80;
			}
		};

		buttonShow.setFocusable(false);
		buttonShow.setText(SP.getRS("Show"));	
		buttonShow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openCustOrdersToPack();
			}
		});
		
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setBorder(new EmptyBorder(5, 5, 5, 5));
		label.setForeground(Colours.WHITE);
		label.setIconTextGap(15);
		label.setIcon(new ImageIcon(SP.sParams.imagepath+"OutstandingOrders.png"));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openCustOrdersToPack();
				}
			}
		});
		
		// element 1 - label to show number of orders
		add(label, new GridBagConstraints(
				0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(7, 10, 7, 0),
				0, 0));
		
		// element 2 - button to show orders
		add(buttonShow, new GridBagConstraints(
				1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(7, 10, 7, 15),
				0, 0));
		
		
		// Registered only after the label and border exist, since orderCountChanged uses both;
		// close() undoes this registration.
		SP.sParams.getOrderCountListener().registerListener(this);
	}

	@Override
	public void orderCountChanged(int orderCount, Urgency urgency, int priorityOrderCount) {
		setLabelText(orderCount, priorityOrderCount);
		if (orderCount > 0) {
			setVisible(true, urgency);
		} else {
			// hide pulsing
			setVisible(false, urgency);
		}
	}	

	/**
	 * Returns quietly if no one is logged in, and shows an offline message and returns without a
	 * connection. If the frame cannot be opened (null), nothing happens. Automatic sign-in is
	 * tried first, then a manual sign-in; if both fail the dialog is never shown.
	 */
	public void openCustOrdersToPack() {
		if (!(frParent.isLoggedIn(true))) {
			return;
		}
		
		if (!SP.sParams.checkIConn()) {
			DlgMessage.showMessage(frParent, 
					StoreParams.res.getString("must_be_online"),
					StoreParams.res.getString("Offline"), 
					-1, 0);
			return;
		}
		
		PosFrame custOrders = frParent.menu.openFrame(12, false, frParent.getUser());
		if (custOrders != null) {
			// log-in
			if (!custOrders.autoSignIn(frParent.getUser())) {
				if (!custOrders.paHead.signIn()) {
					return;
				}
			}
			
			// The dialog is built on a later event-queue pass, and try-with-resources closes it
			// once setVisible returns and the selection has been read.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try (OutstandingOrderDlg orderDlg = new OutstandingOrderDlg(custOrders);) {
						orderDlg.setVisible(true);
						// if they made a selection - add the master sales order
						if (!StringUtils.isNullOrEmpty(orderDlg.getSelection())) {
							// Only a non-empty selection is passed to populate on the opened
							// frame; a cancelled dialog leaves the frame unchanged.
							custOrders.menu.populate(custOrders, 714, orderDlg.getSelection());
						}
					}
				}
			});
		}
	}
	
	public void setButtonsEnabled(boolean enabled) {
		buttonShow.setEnabled(enabled);
	}
	

	
	/**
	 * Singular strings are used as they are for a count of 1, and plural ones get the count
	 * through MessageFormat. Example: 3 orders and 1 priority order give "<html>" +
	 * priorityOrderText + "<br />" + the plural text with 3 + "</html>". With no priority orders
	 * the first line and the break are both empty.
	 */
	private void setLabelText(int orderCount, int priorityOrderCount) {
		if (orderCount > 0) {
			String priorityOrders = "";
			if (priorityOrderCount > 0) {
				priorityOrders = priorityOrderCount == 1 ? priorityOrderText 
						: MessageFormat.format(priorityOrdersText, priorityOrderCount);
			}

			String ordersToPack =orderCount == 1 ? orderToPackTooltip 
					: MessageFormat.format(ordersToPackTooltip, orderCount);
			
			label.setText(MessageFormat.format("<html>{0}{1}{2}</html>"
					, 
							priorityOrders
							, 
							priorityOrders.length() > 0 ? "<br />" : "" 
							,  
							ordersToPack));
		} else {
			label.setText("");
		}
	}
	
	/**
	 * CRITICAL maps to red at 60, ALERT to amber at 20, and anything else, including null, to dark
	 * blue at 6. A border that is already pulsing gets changePanelColour; otherwise the base
	 * colour is set directly. Hiding calls stopPulse(false), which keeps the colour.
	 */
	public void setVisible(boolean visible, Urgency urgency) {
		if (visible) {
			Color newColour;
			int pulseFrequency;
			
			if (urgency == Urgency.CRITICAL) {
				newColour = Colours.CHART_RED;
				pulseFrequency = 60;
			} else if (urgency == Urgency.ALERT) {
				newColour = Colours.CHART_AMBER;
				pulseFrequency = 20;
			} else {
				newColour = Colours.CHART_DARK_BLUE;
				pulseFrequency = 6;
			}
			
			if (border.getPulsesPerMinute() > 0.0) {
				changePanelColour(newColour);
			} else {
				setBaseColour(newColour);
			}
			
			border.pulse(pulseFrequency);
		} else {
			// turn off border - keep existing colour
			border.stopPulse(false);
		}
		
		super.setVisible(visible);
	}

	@Override
	public void close() {
		if (this.border != null) {
			this.border.close();
		}
		
		SP.sParams.getOrderCountListener().unregisterListener(this);
	}
}
