/*
 * Modal dialog that shows outstanding customer orders in a filterable table next to a detail
 * panel, so the user can pick one order or print pick lists for several. The constructor builds
 * the layout, sizes the dialog from the parent frame and loads a limited set of orders. The "load
 * all" link reloads the set without the limit. Accepting an order and printing both pass each
 * order through the SLA cutoff check, which may prompt, require a security permission or reject
 * the order first. After the dialog closes, callers read the chosen docket number through
 * getSelection; close releases the detail panel.
 */
package jpos.custorder.outstanding;

import ReceiptPrinter.Receipt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.LinkStyle;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.custorder.DlgReassignOrderReasons;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class OutstandingOrderDlg extends PosDialog implements AutoCloseable {
    /**
     * HTML template that shows the loaded-count message in bold on one line; populate inserts the
     * formatted count text at %s.
     */
    private final static String loadedFormat = "<html><nobr><span style=\"font-weight:bold\">%s</span></nobr></html>";
    private final static String loadAll = SP.getRS("Load_All");
    
    private CustomerOrderTable orderList;
    private OrderPanel orderPanel;
    private DialogButton printButton = new DialogButton("");
    private TouchTextField searchField = new TouchTextField();
    private DialogButton okButton = new DialogButton("");
    private DialogButton cancelButton = new DialogButton("");
    private LabelNormal loadAllLabel = new LabelNormal();
    private LabelStrong loadedLabel = new LabelStrong();
    /**
     * Docket number of the order accepted in okDialog, minus any leading "D"; it stays null until
     * then and cancelDialog sets it back to null.
     */
    private String selection = null;

    /**
     * Outcomes of canPackOrderUsingSLA: let the order go ahead, reject it, or leave it untouched
     * and keep the dialog open.
     */
    private static final int RESULT_PACK = 1;
    private static final int RESULT_REJECT = 2;
    private static final int RESULT_DO_NOTHING = 3;
    
    /**
     * init must run first because populate and resizeDialog work on the components it creates; the
     * dialog takes 98% of the parent's width and 90% of its height.
     */
    public OutstandingOrderDlg(PosFrame frame) {
        super(frame, SP.getRS("Outstanding_Orders"), true);
        init();
        resizeDialog(frame, 0.98f, 0.9f);
        populate(true);
    }
    
    public String getSelection() {
        return selection;
    }

    private void init() {
        orderList = new CustomerOrderTable(this);
        orderPanel = new OrderPanel();

        orderList.addSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // called once when the mouse is released
                if (!e.getValueIsAdjusting() && e.getSource() instanceof ListSelectionModel) {
                    boolean selectionExists = false;
                    ListSelectionModel listModel = (ListSelectionModel)e.getSource();
                    
                    // Only rows between the first and last changed index are checked, and each
                    // selected one is loaded into the panel, so when several are selected the last
                    // one shown wins.
                    for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
                        if (listModel.isSelectedIndex(i)) {
                            selectionExists = true;
                            orderPanel.loadOrder(orderList.getOrder(i));
                        }
                    }
                    
                    // With no selected row in the changed range, the detail panel is cleared
                    // instead of keeping a stale order.
                    if (!selectionExists) {
                        orderPanel.clearOrder();
                    }

                }
            }
        });

        orderList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a selected row accepts it the same way as the OK button.
                if (e.getClickCount() == 2 && orderList.getSelectedRow() > -1) {
                    okDialog();
                }
                
            }
        });
        
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                Component focusComp = getFocusOwner();
                // Arrow keys move the table selection only while focus is outside the table, for
                // example in the search field; when the table has focus its own key handling
                // applies.
                if (focusComp == null || (focusComp != orderList && focusComp.getParent() != orderList)) {
                    if (e.getKeyCode() == KeyEvent.VK_UP) {
                        // Stops at the first row; with no selection the row is -1 and nothing
                        // happens.
                        if (orderList.getSelectedRow() > 0) {
                            orderList.changeSelection(orderList.getSelectedRow() - 1, orderList.getSelectedColumn(), false, false);
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        // With no selection, -1 is below rowCount-1 whenever rows exist, so Down
                        // selects row 0.
                        if (orderList.getSelectedRow() < orderList.getRowCount() - 1) {
                            orderList.changeSelection(orderList.getSelectedRow() + 1, orderList.getSelectedColumn(), false, false);
                        }
                    }
                }
            }
        });

        okButton.setText(StoreParams.res.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        cancelButton.setText(StoreParams.res.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        printButton.setText(SP.getRS("Print_Picklists"));
        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printPickLists();
            }
        });
        // The print button is shown only when the table shows its print column.
        printButton.setVisible(orderList.isPrintColumnVisible());
        
        loadAllLabel.setText(LinkStyle.UNVISITED.format(loadAll));
        loadAllLabel.setToolTipText(SP.getRS("Load_All_Orders"));
        loadAllLabel.setVisible(false); // only visible when some results not loaded
        loadAllLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reloads without the limit, then resets the cursor so the hand cursor set on
                // mouse entry does not stay on the parent.
                populate(false);
                loadAllLabel.getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                loadAllLabel.getParent().setCursor(new Cursor(Cursor.HAND_CURSOR));
                loadAllLabel.setText(LinkStyle.ACTIVE.format(loadAll));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                loadAllLabel.getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                loadAllLabel.setText(LinkStyle.UNVISITED.format(loadAll));
            }
        });
        
        searchField.setHint(SP.getRS("Search_Cust_Order"));
        // Every kind of document change refilters the table using the whole current text.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                orderList.filter(searchField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                orderList.filter(searchField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                orderList.filter(searchField.getText());
            }
        });

        // Zero preferred sizes leave the 0.6/0.4 GridBag weights alone to split the space, instead
        // of content sizes.
        orderList.getScrollPane().setPreferredSize(new Dimension(0, 0));
        orderPanel.setPreferredSize(new Dimension(0, 0));

        JPanel controlPanel = new JPanel(new GridBagLayout());

        controlPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        controlPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        controlPanel.add(loadedLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 30, 0, 0), 0, 0));

        controlPanel.add(loadAllLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));

        // Empty label with weight 1.0 takes up spare width and pushes the print button to the
        // right edge.
        controlPanel.add(new JLabel(), new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 0), 0, 0));

        controlPanel.add(printButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        // Zero preferred width keeps the control row from widening the first column beyond its
        // weight.
        controlPanel.setPreferredSize(new Dimension(0, controlPanel.getPreferredSize().height));

        JPanel panelMain = new JPanel(new GridBagLayout());
        panelMain.add(searchField, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        panelMain.add(orderList.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 0.6, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panelMain.add(orderPanel, new GridBagConstraints(1, 1, 1, 1, 0.4, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panelMain.add(controlPanel, new GridBagConstraints(0, 2, 1, 1, 0.6, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        getContentPane().add(panelMain);
        setFocusCycleRoot(true);

        // Focus cycles through search, table, OK and print only; cancel is not part of the
        // traversal order.
        Vector<Component> v = new Vector<>();
        v.add(searchField);
        v.add(orderList);
        v.add(okButton);
        v.add(printButton);

        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }

    /**
     * Centres a box, scaled from the parent's bounds, on the parent; a 1000x800 parent at (0,0)
     * with 0.98/0.9 gives 980x720 at (10,40).
     */
    private void resizeDialog(java.awt.Window frParent, float scaleWidth, float scaleHeight) {
        Rectangle parentRect = frParent.getBounds();
        int width = (int)(parentRect.width * scaleWidth);
        int height = (int)(parentRect.height * scaleHeight);

        int x = (int)(parentRect.x + parentRect.width / 2.0f - width / 2.0f);
        int y = (int)(parentRect.y + parentRect.height / 2.0f - height / 2.0f);

        setBounds(x, y, width, height);
    }

    private void populate(boolean limited) {
        // Clearing the search fires the document listener, which filters with empty text before
        // the reload.
        searchField.setText("");
        orderList.populateOutstandingOrders(limited);
        orderList.selectFirstRow();
        // When fewer rows than the total are loaded, the link appears and the message shows
        // "loaded/total"; for 50 of 120 it shows "50/120" with the 50 in normal weight. Otherwise
        // a singular or plural message shows the row count.
        if (orderList.getRowCount() < orderList.getTotalOrderCount()) {
            loadAllLabel.setVisible(true);
            loadedLabel.setText(String.format(loadedFormat,
                    MessageFormat.format(SP.getRS("Orders_Loaded"), MessageFormat.format("<span style=\"font-weight:normal\">{0}/</span>{1}", orderList.getRowCount(), orderList.getTotalOrderCount()))));
        } else {
            loadAllLabel.setVisible(false);
            loadedLabel.setText(MessageFormat.format(orderList.getRowCount() == 1 ? SP.getRS("Order_Loaded") : SP.getRS("Orders_Loaded"), orderList.getRowCount()));
        }
    }

    private void printPickLists() {
        // The two lists are used as parallel lists: the docket at index i belongs to the order at
        // index i.
        List<CustomerOrder> orders = orderList.getOrdersToPrint();
        List<String> dockets = orderList.getOrderDocketsToPrint();
        if (dockets.size() > 0) {
            // Printing needs the online connection to fetch each transaction, so it stops at once
            // when offline.
            if (!SP.sParams.checkIConn()) {
                DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
                return;
            }
            // dockets already removed shift the positions of the remaining ones
            int removed = 0;
            // Each order goes through the SLA check in print mode, and every order that may not be
            // packed drops its docket. With orders A, B and C where B and C fail, B removes
            // dockets[1], and C then removes dockets[2-1], which is C's docket.
            for (CustomerOrder order : orders) {
                int checkSLA = canPackOrderUsingSLA(order, true);
                if (checkSLA == RESULT_REJECT) { 
                    rejectOrder(order);
                }
                if (checkSLA != RESULT_PACK) {
                    //remove order from the tran list so we dont print this one
                    int index = orders.indexOf(order);
                    dockets.remove(index - removed);
                    removed++;
                }
            }
            // Every order was dropped by the SLA check, so there is nothing to print.
            if (dockets.size() == 0) {
                return;
            }
            // A result of 0 from the confirmation means go ahead; a single Receipt window serves
            // every docket and is closed afterwards.
            if (DlgMessage.showMessage(this, MessageFormat.format(dockets.size() > 1 ? SP.getRS("Print_x_picklists") : SP.getRS("Print_x_picklist"), dockets.size()), SP.getRS("Print_Picklists"), 2, 3) == 0) {
                Receipt r1 = new Receipt(OutstandingOrderDlg.this, SP.getRS("Printing_Picklist"), false, SP.sParams.getDocketConnection(), 0L, false);
                r1.setVisible(true);
                for (String docket : dockets) {
                    // A null transaction while offline shows the message and stops the loop; a
                    // null while still online skips only that docket.
                    Element trans = SP.sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();
                    if (trans != null) {
                        // print picklist
                        r1.printCustOrderPicklist(trans);
                    } else if (!SP.sParams.checkIConn()) {
                        DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
                        break;
                    }
                }
                r1.setVisible(false);
                r1.close();
            }
        } else {
            DlgMessage.showMessage(this, SP.getRS("No_transactions_selected_to_print"), SP.getRS("Print_Picklists"), 1);
        }
    }

    @Override
    public void cancelDialog() {
        // Clearing the selection makes the caller see no chosen order after a cancel.
        selection = null;
        dispose();
    }

    /**
     * When a reason is required, the reason dialog decides the outcome and the order leaves the
     * list only if that dialog reports a rejection. Otherwise the sales frame rejects it directly
     * and it is removed.
     */
    private void rejectOrder(CustomerOrder order) {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED)) {
            DlgReassignOrderReasons dlgReassignOrderReasons = new DlgReassignOrderReasons(frParent, StoreParams.res.getString("Confirm_Reassign_Order"), true, order.getVhIdx(), frParent.getUser());
            dlgReassignOrderReasons.setVisible(true);
            if (dlgReassignOrderReasons.getHasRejectedOrder()) {
                orderList.removeOrder(order);
            }
        } else {
            ((FrSales)frParent).rejectCustOrder(order.getVhIdx(), frParent.getUser().getMemidx());
            orderList.removeOrder(order);
        }
    }

    /**
     * Orders with no expected delivery date or no SLA always return RESULT_PACK. isPrintView
     * changes only the label on the No button.
     */
    private int canPackOrderUsingSLA(CustomerOrder order, boolean isPrintView) {
        if (order.getExpectedDeliveryDate() != null && order.getServiceLevelAgreement() != null) {
            // An order past the hard cutoff skips the soft warning and goes straight to the
            // missed-cutoff dialog.
            boolean canPackOrder = !order.hasPassedSLAHardCutoff();
            if (canPackOrder && order.needPromptSLASoftCutoffWarning()) {
                int softCutoffWarningResult = DlgMessage.showMessage(this, order.getServiceLevelAgreement().getCutoffWarningMessage(), SP.getRS("Cutoff_warning_dlg"), 1, 3);
                // Results 2 and -1 leave the order alone. Result 1 keeps it packable, and any
                // other result, such as 0, treats it as past cutoff.
                if (softCutoffWarningResult == 2 || softCutoffWarningResult == -1) {
                    return RESULT_DO_NOTHING;
                }
                canPackOrder = softCutoffWarningResult == 1;
            }
            if (!canPackOrder) {
                String missPickupMessage = MessageFormat.format(SP.getRS("After_Cutoff_Desp_Time"), order.getCustOrderNum());
                DlgMessage dlgMessage;
                boolean yesToReject = false;
                // Only SLAs that reject on missed pickup offer rejection; otherwise the Yes button
                // is only an acknowledgement.
                if (order.getServiceLevelAgreement().getRejectOrderOnMissedPickup()) {
                    missPickupMessage += "\n" + SP.getRS("Reject_cust_order");
                    yesToReject = true;
                    dlgMessage = new DlgMessage(this, SP.getRS("After_Cutoff_Desp_Title"), missPickupMessage, 1, 2);
                    dlgMessage.getYesButton().setText(SP.getRS("Reassign_Despatch_Store"));
                } else {
                    dlgMessage = new DlgMessage(this, SP.getRS("After_Cutoff_Desp_Title"), missPickupMessage, 0, 2);
                    dlgMessage.getYesButton().setText(SP.getRS("OK"));
                }
                if (!isPrintView) {
                    dlgMessage.getNoButton().setText(SP.getRS("Continue_Booking"));
                } else {
                    dlgMessage.getNoButton().setText(SP.getRS("Continue_Printing"));
                }
                // Closing the window returns 2, which falls through to RESULT_DO_NOTHING below.
                dlgMessage.setCloseAction(2);
                int dlgResult = dlgMessage.showMessage();
                if (dlgResult == 1) {
                // Packing past the cutoff needs the user to pass this security check; a failure
                // returns RESULT_DO_NOTHING rather than rejecting, as the comment below explains.
                if (Security.hasSecurity(frParent, 11172L, frParent.getUser().getMemidx(),
                        2, true)) {
                    return RESULT_PACK;
                } else {
                    // If they don't have authority to pack orders past SLA then prevent this pack...
                    // ...but don't call rejectOrder because this can remove it from the outstanding orders list now
                    return RESULT_DO_NOTHING;
                }
                } else if (dlgResult == 0) {
                    if (yesToReject) {
                        return RESULT_REJECT;
                    } else {
                        return RESULT_DO_NOTHING;
                    }
                } else {
                    return RESULT_DO_NOTHING;
                }
            }
        }
        return RESULT_PACK;
    }
    
    @Override
    public void okDialog() {
        // With no selected order the dialog closes and selection stays null.
        CustomerOrder order = orderList.getSelectedOrder();
        if (order != null) {
            int checkSLA = canPackOrderUsingSLA(order, false);
            if (checkSLA == RESULT_REJECT) { 
                rejectOrder(order);
            }
            // A rejected or held order keeps the dialog open with no selection made.
            if (checkSLA != RESULT_PACK) return;

            selection = order.getDocketNum();
            // A leading "D" is dropped, so "D12345" becomes "12345".
            if (selection != null && selection.startsWith("D")) {
                selection = selection.substring(1);
            }
        }

        dispose();
    }
    
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    /**
     * Separate from dispose: callers must call close themselves, for example through
     * try-with-resources, to release the detail panel.
     */
    @Override
    public void close() {
        if (orderPanel != null) {
            orderPanel.close();
        }
    }

}
