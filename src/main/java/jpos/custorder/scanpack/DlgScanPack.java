/*
 * Runs a modal dialog in which staff scan barcodes to mark the lines of a pickup, delivery or
 * split order as packed, and as picked up where that applies. Each scanned SKU goes from the
 * search component's processSku into packSku, which asks the ScanPackTable to pack it and shows
 * the result's message on failure. The totals table is built over the same table model. Manual
 * packing (row clicks and Pack All) is open to new orders or after a security check, which runs
 * silently at start-up or with a prompt through F4. OK checks whether a partially packed customer
 * pickup may be accepted; if not, it either unpacks everything or, with override security and a
 * reason, rejects the order and voids the transaction.
 */
package jpos.custorder.scanpack;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.DlgReason;
import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.SystemSettings;
import jpos.TotalsTable;
import jpos.custorder.DeliveryInfo;
import jpos.searchfields.ProductClrSizeSearch;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Keys F4, F5, F6 and Enter are routed through myKeyPressed. The outcome is exposed through
 * getResult, getCustomerReference, isFullyPacked and isFullyPickedUp once the dialog has closed.
 */
public class DlgScanPack extends PosDialog {

    /**
     * Resolved once when the class loads and picked by getOptionTitle for the heading.
     */
    private static final String PICKUP_TITLE = SP.getRS("Scan_Pack_Pickup_Title");
    private static final String DELIVERY_TITLE = SP.getRS("Scan_Pack_Delivery_Title");
    private static final String SPLIT_TITLE = SP.getRS("Scan_Pack_Split_Title");

    /**
     * Built once per class from the store's image path and shared by every instance through
     * getOptionIcon.
     */
    private static final ImageIcon PICKUP_ICON = new ImageIcon(SP.sParams.imagepath + "order_type_pickup_small.png");
    private static final ImageIcon DELIVERY_ICON = new ImageIcon(SP.sParams.imagepath + "order_type_delivery_small.png");
    private static final ImageIcon SPLIT_ICON = new ImageIcon(SP.sParams.imagepath + "order_type_split_small.png");

    /**
     * Compared case-sensitively with the reassignment-reason system setting in okDialog to decide
     * whether reason notes are mandatory.
     */
    public static final String YES_NOTES_MANDATORY = "Yes";
    /**
     * Passed to DlgReason in okDialog together with the reason index and notes buffers.
     */
    public static final int REASSIGN_REASONS = 462;

    /**
     * Holds letters or digits typed while neither text field has focus. The dialog key listener
     * appends to it and the barcode field's focus listener drains it, both synchronizing on this
     * buffer.
     */
    private StringBuffer searchText = new StringBuffer();

    private LabelSubHeading headingLabel;

    //Search
    private ProductClrSizeSearch search;

    private ScanPackTable scanPackTable;
    private TotalsTable totalsTable;
    private ScanPackTotalsTableModel scanPackTotalsTableModel;
    // Main Buttons
    private DialogButton enableManualPackingButton = new DialogButton("") {
        // This button alone gets a fixed width of 180.
        public int getButtonWidth() {
            return 180;
        }
    };
    private DialogButton packAllButton = new DialogButton("");
    private DialogButton pickupAllButton = new DialogButton("");
    private DialogButton okButton = new DialogButton("");

    private LabelNormal custRefLabel = new LabelNormal();
    private StringField custRefField = new StringField(30);

    private List<jpos.StyleLine> styleLines;
    private DeliveryInfo.DeliveryOptions deliveryOption;
    private boolean newOrder;
    private boolean hideReference;

    /**
     * Stays false unless okDialog reaches its save path. cancelDialog and every reject or unpack
     * branch leave it false.
     */
    private boolean result = false;
    /**
     * Set during init by a non-prompting check and later by requestManualPackSecurity. Together
     * with newOrder it decides isManualPackingAllowed.
     */
    private boolean manualPackSecurityGranted = false;

    public DlgScanPack(PosFrame frame, List<jpos.StyleLine> styleLines, DeliveryInfo.DeliveryOptions deliveryOption, boolean newOrder, boolean hideReference) {
        super(frame, SP.getRS("Scan_Pack_Title"), true);
        this.styleLines = styleLines;
        this.deliveryOption = deliveryOption;
        this.newOrder = newOrder;
        this.hideReference = hideReference;
        // Enter is handled in myKeyPressed instead, which confirms only when the search field
        // holds no value.
        this.setAcceptOnEnter(false);
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());

        // Uses the same security id as requestManualPackSecurity, but with the final argument
        // false, so no prompt appears while the dialog is being built.
        manualPackSecurityGranted = Security.hasSecurity(frParent, 11173L, frParent.getUser().getMemidx(), 2, false);

        // Heading
        headingLabel = new LabelSubHeading(getOptionTitle(deliveryOption));
        headingLabel.setIcon(getOptionIcon(deliveryOption));
        headingLabel.setIconTextGap(10);

        // Search Field
        search = new ProductClrSizeSearch(this, TouchTextField.FontSize.LARGE) {
            // Every SKU the search resolves is packed here. It returns true even when packSku
            // fails, because that failure has already been shown to the user.
            @Override
            public boolean processSku(long skuidx, String barcode) {
                packSku(skuidx);
                return true;
            }
        };

        // When the barcode field gains focus, any buffered keystrokes become its text and the
        // buffer is cleared. Without this, the first characters typed before the focus moved would
        // be lost.
        search.getBarcodeSearchField().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                synchronized (searchText) {
                    if (searchText.length() > 0) {
                        search.getBarcodeSearchField().setText(searchText.toString());
                        searchText.setLength(0);
                    }
                }
            }
        });

        // requestFocusInWindow does not move focus at once, so typed characters wait in
        // searchText. For example, typing "7" while the table has focus buffers "7", and the
        // barcode field shows "7" once it gains focus.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                synchronized (searchText) {
                    if (!search.getBarcodeSearchField().hasFocus() && !custRefField.hasFocus() && Character.isLetterOrDigit(e.getKeyChar())) {
                        search.getBarcodeSearchField().requestFocusInWindow();
                        searchText.append(e.getKeyChar());
                    }
                }
            }
        });

        // Customer Reference
        custRefLabel.setText(SP.getRS("Reference_"));
        custRefField.setText("");
        custRefField.setFieldWidth(140);
        // The reference appears only for a new, non-split order when hideReference is false. Every
        // other case hides both the label and the field.
        if (hideReference || (!newOrder || deliveryOption == DeliveryInfo.DeliveryOptions.SPLIT)) {
            custRefLabel.setVisible(false);
            custRefField.setVisible(false);
        }

        // Table
        ScanPackTableModel scanPackTableModel = new ScanPackTableModel(deliveryOption) {
            @Override
            public boolean allowManualPacking() {
                boolean allowed = isManualPackingAllowed();
                if (!allowed) {
                    DlgMessage.showMessage(DlgScanPack.this, SP.getRS("Scan_Barcode_To_Pack_Message"), SP.getRS("Scan_Barcode_To_Pack_Title"), 0);
                }
                return allowed;
            }
        };
        scanPackTable = new ScanPackTable(this, scanPackTableModel);

        // The totals model wraps the same table model, so the totals follow every pack and pickup
        // change in the table.
        scanPackTotalsTableModel = new ScanPackTotalsTableModel(scanPackTableModel);
        totalsTable = new TotalsTable(this, scanPackTable, scanPackTotalsTableModel);

        // Rows are filled only after both tables are wired, so the totals table sees the initial
        // data.
        scanPackTable.populate(styleLines);
        scanPackTable.getScrollPane().setPreferredSize(new Dimension(600, 402));

        // Enable Manual Packing Button
        enableManualPackingButton.setText(StoreParams.res.getString("F4_Enable_Manual_Packing"));
        enableManualPackingButton.addActionListener(new ActionListener() {
            // The button is disabled while the security prompt is open. If access is granted,
            // manageManualPacking hides the button before it is re-enabled.
            public void actionPerformed(ActionEvent e) {
                enableManualPackingButton.setEnabled(false);
                requestManualPackSecurity();
                enableManualPackingButton.setEnabled(true);

            }
        });
        // Sets the initial state from the flag computed above: the F4 button is shown and Pack All
        // is disabled unless manual packing is already allowed.
        manageManualPacking();

        // Pack All Button
        packAllButton.setText(StoreParams.res.getString("F5_Pack_All"));
        packAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                packAllButton.setEnabled(false);
                packRemaining();
                packAllButton.setEnabled(true);
            }

        });
        // A hidden Pack All also ignores F5, because myKeyPressed checks visibility.
        if (deliveryOption == DeliveryInfo.DeliveryOptions.SPLIT) {
            packAllButton.setVisible(false);
        }

        // Pick Up All Button
        pickupAllButton.setText(StoreParams.res.getString("F6_Pick_Up_All"));
        pickupAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pickupAllButton.setEnabled(false);
                pickupRemaining();
                pickupAllButton.setEnabled(true);
            }
        });
        // Pick Up All is hidden for delivery and split orders. For those, save() calls the table's
        // pickupRemaining when the dialog closes.
        if (deliveryOption == DeliveryInfo.DeliveryOptions.DELIVERY || deliveryOption == DeliveryInfo.DeliveryOptions.SPLIT) {
            pickupAllButton.setVisible(false);
        }

        // OK Button

        okButton.setText(StoreParams.res.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        // The header holds the heading, search and reference; the body holds the line and totals
        // tables; the footer holds the action buttons and OK. The empty JLabels with weight 1.0
        // absorb spare width.
        JPanel panelMain = new JPanel(new GridBagLayout());
        JPanel panelHeader = new JPanel(new GridBagLayout());
        JPanel panelBody = new JPanel(new GridBagLayout());
        JPanel panelFooter = new JPanel(new GridBagLayout());

        getContentPane().add(panelMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panelMain.add(panelHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelBody, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        panelHeader.add(headingLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 10), 0, 0));
        panelHeader.add(search.getSearchPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 10), 0, 0));
        panelHeader.add(new JLabel(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 10), 0, 0));
        panelHeader.add(custRefLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 5), 0, 0));
        panelHeader.add(custRefField, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 0, 10), 0, 0));
        panelHeader.add(enableManualPackingButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 0, 10), 0, 0));

        panelBody.add(scanPackTable.getScrollPane(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        panelBody.add(totalsTable.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

        panelFooter.add(packAllButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
        panelFooter.add(pickupAllButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
        panelFooter.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        panelFooter.add(okButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        // Tab order runs barcode field, then reference field, then table, and cycles within the
        // dialog.
        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(search.getBarcodeSearchField());
        tabOrder.add(custRefField);
        tabOrder.add(scanPackTable);

        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        this.setFocusTraversalPolicy(ftp);

        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Shows the F4 button and disables Pack All while manual packing is not allowed, and does the
     * reverse once it is. Called at start-up and after security is granted.
     */
    private void manageManualPacking() {
        if (isManualPackingAllowed()) {
            enableManualPackingButton.setVisible(false);
            packAllButton.setEnabled(true);
        } else {
            enableManualPackingButton.setVisible(true);
            packAllButton.setEnabled(false);
        }
    }

    /**
     * Any result other than SUCCESS shows that result's message as an error and returns false. A
     * successful pack shows nothing.
     */
    private boolean packSku(long skuidx) {
        ScanPackResult result = scanPackTable.packSku(skuidx);
        if (result != ScanPackResult.SUCCESS) {
            DlgMessage.showMessage(this, result.getMessage(), SP.getRS("Error"), 0);
            return false;
        }
        return true;
    }

    public String getCustomerReference() {
        // A null text becomes an empty string.
        return StringUtils.nullToEmpty(custRefField.getText());
    }

    public void setCustomerReference(String customerReference) {
        custRefField.setText(customerReference);
    }

    public boolean getResult() {
        return result;
    }

    public boolean isFullyPacked() {
        return scanPackTable.isFullyPacked();
    }
    
    public boolean isFullyPickedUp() {
        return scanPackTable.isFullyPickedUp();
    }

    /**
     * Still runs save, so delivery and split orders get their remaining lines picked up, but the
     * result is false.
     */
    public void cancelDialog() {
        save();
        result = false;
        dispose();
    }

    public void okDialog() {

        // Three outcomes are possible: partial packing is rejected, the user stops at the
        // customisation warning, or the lines are saved with result true.
        boolean shouldShowPartialPackingError = shouldShowPartialPackingError();
        if (shouldShowPartialPackingError) {
            long vhidx = frParent.getVhidx();
            // With a vhidx of -1 there is no order to reassign. A notice is shown and every line
            // is unpacked, and the dialog stays open for rescanning.
            if (vhidx == -1) {
                // Only the first sentence of the message applies when there is no order to reassign
                String textContent = SP.getRS("Partial_Packing_Not_Allow");
                // The split is on literal periods, and the first piece gets a period added back.
                // For example, "Not allowed. Reassign?" becomes "Not allowed.", and a text with no
                // period is shown whole plus a period.
                String[] parts = textContent.split("\\.");
                String textContentModified = parts[0] + ".";
                DlgMessage.showMessage(this, textContentModified, SP.getRS("Partial_Packing_Not_Allow_Title"), -1, 0);
                scanPackTable.unpackAll();
            } else {
                // MessageFormat replaces placeholder {0} with a line break. Answer 0 goes on to
                // reassignment; any other answer unpacks every line and leaves the dialog open.
                int selected = DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Partial_Packing_Not_Allow"), "\n"), SP.getRS("Partial_Packing_Not_Allow_Title"), 0, 2);

                if (selected == 0) {

                    Security.OverrideUser overrideUser = new Security.OverrideUser();
                    // Both checks prompt (true) and share one OverrideUser, and both must pass
                    // before the reason dialog opens. A failed check shows its own
                    // insufficient-security message.
                    if (Security.hasSecurity(frParent, 11178L, frParent.getUser().getMemidx(), 2, true, overrideUser)) {
                        if (Security.hasSecurity(frParent, 11177L, frParent.getUser().getMemidx(), 2, true, overrideUser)) {

                            // This dialog is disposed and all lines unpacked before the reason
                            // dialog opens.
                            this.dispose();
                            scanPackTable.unpackAll();
                            // DlgReason receives these buffers, which are read after it closes. If
                            // reasonIdx still reads "-1", no rejection is sent and only the cursor
                            // is restored.
                            StringBuffer reasonIdx = new StringBuffer("-1");
                            StringBuffer notes = new StringBuffer();
                            DlgReason reason = new DlgReason(PosMenuController.getInstance().getOpenFrame(), SP.getRS("Reassign_Order_Reason"), true, REASSIGN_REASONS, reasonIdx, notes, true, "", 250, YES_NOTES_MANDATORY.equals(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED)),false);

                            reason.setVisible(true);

                            frParent.setCursor(StoreParams.waitCursor);
                            if (!reasonIdx.toString().equals("-1") && vhidx != -1) {
                                // The request is sent through frParent cast to FrSales, so this
                                // branch requires the parent frame to be an FrSales.
                                Map<String, Object> payload = new HashMap<String, Object>();
                                payload.put("vhidx", vhidx);
                                payload.put("memidx", frParent.getUser().getMemidx());
                                payload.put("widx", sParams.getStoreIdx());
                                payload.put("reason_rcidx", reasonIdx);
                                payload.put("reason_notes", notes);

                                // Only a successful rejection voids the transaction. On failure
                                // the cursor is reset and the result stays false.
                                if (((FrSales) frParent).rejectCustOrder(payload)) {
                                    ((FrSales) frParent).voidTrans(false);
                                    frParent.setCursor(StoreParams.normalCursor);
                                    dispose();
                                    return;
                                }
                            }
                            frParent.setCursor(StoreParams.normalCursor);

                        } else {
                            DlgMessage.showMessage(this, SP.getRS("Insufficient_security_reassign_customer_pickup_order"), SP.getRS("Insufficient_security"), -1, 0);

                        }
                    } else {
                        DlgMessage.showMessage(this, SP.getRS("Insufficient_security_reassign_partially_packed_pickup_order"), SP.getRS("Insufficient_security"), -1, 0);
                    }
                } else {
                    scanPackTable.unpackAll();
                }
            }
        } else {

            if (scanPackTable.getHasCustomisation()) {
                // Answer 2 closes the dialog without saving, leaving the result false. Any other
                // answer continues to save.
                int option = DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Product_Has_Customisation"), "\n"), SP.getRS("Product_Has_Customisation_Title"), 2, 2);
                if (option == 2) {
                    dispose();
                    return;
                }
            }
            save();
            result = true;
            dispose();
        }
    }

    private boolean shouldShowPartialPackingError() {
        // True only for a customer pickup that is partially packed when partial packing is not
        // permitted. The permission comes from the parent's partialCCAllowed when a transaction is
        // available, otherwise from the store parameter. For example, a pickup with two of three
        // lines packed and partialCCAllowed false gives true.
        boolean isCustomerPickUp = deliveryOption == DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP;
        boolean isPartiallyPacked = scanPackTable.isPartiallyPacked();
        boolean transactionAvailable = frParent.transactionAvailable;
        boolean partialPackingAllowed = transactionAvailable ? frParent.partialCCAllowed : SP.sParams.allowPartialPacking;
        return isCustomerPickUp && !partialPackingAllowed && isPartiallyPacked;
    }

    protected boolean myKeyPressed(KeyEvent e) {
        // The function keys act only on visible, enabled buttons, so options hidden for this order
        // type cannot be reached by key. Enter confirms only when the search field is empty, so a
        // typed barcode is searched first. Returns true when the key was handled.
        if (e.getKeyCode() == KeyEvent.VK_F4 && enableManualPackingButton.isVisible() && enableManualPackingButton.isEnabled()) {
            enableManualPackingButton.doClick();
            return true;
        } else if (e.getKeyCode() == KeyEvent.VK_F5 && packAllButton.isVisible() && packAllButton.isEnabled()) {
            packAllButton.doClick();
            return true;
        } else if (e.getKeyCode() == KeyEvent.VK_F6 && pickupAllButton.isVisible() && pickupAllButton.isEnabled()) {
            pickupAllButton.doClick();
            return true;
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER && !search.hasValue()) {
            okDialog();
            return true;
        }
        return false;
    }

    private void save() {
        // Customer pickups are left unchanged. For delivery and split orders, the table's
        // pickupRemaining runs and its count is ignored.
        if (deliveryOption == DeliveryInfo.DeliveryOptions.DELIVERY || deliveryOption == DeliveryInfo.DeliveryOptions.SPLIT) {
            scanPackTable.pickupRemaining();
        }
    }

    private void packRemaining() {
        // Returns silently when manual packing is not allowed. A packed count of zero tells the
        // user there was nothing to pack.
        if (!isManualPackingAllowed()) {
            return;
        }

        int packedCount = scanPackTable.packRemaining();
        if (packedCount == 0) {
            DlgMessage.showMessage(this, SP.getRS("Nothing_To_Pack_Message"), SP.getRS("Nothing_To_Pack_Title"), 1);
        }
    }

    private void pickupRemaining() {
        // A zero count means one of two things: the lines are already fully picked up, or some
        // lines still need packing before they can be picked up.
        int pickupCount = scanPackTable.pickupRemaining();
        if (pickupCount == 0) {
            if (scanPackTable.isFullyPickedUp()) {
                DlgMessage.showMessage(this, SP.getRS("Nothing_To_Pickup_Message"), SP.getRS("Nothing_To_Pickup_Title"), 1);
            } else {
                DlgMessage.showMessage(this, SP.getRS("Pack_Before_Pickup_Message"), SP.getRS("Nothing_To_Pickup_Title"), 1);
            }
        }
    }

    private boolean isManualPackingAllowed() {
        // New orders allow manual packing without any security check.
        return manualPackSecurityGranted || newOrder;
    }

    private boolean requestManualPackSecurity() {
        // Prompts for the same security id checked silently in init. On success it sets the flag
        // and refreshes the buttons, so later calls return true at once.
        if (manualPackSecurityGranted) {
            return true;
        }
        if (Security.hasSecurity(frParent, 11173L, frParent.getUser().getMemidx(), 2, true)) {
            manualPackSecurityGranted = true;
            manageManualPacking();
            return true;
        }
        return false;
    }

    public int getRowCount() {
        // Counts the rows of the packing table's model, not the totals table.
        return scanPackTable.getModel().getRowCount();
    }

    private static String getOptionTitle(DeliveryInfo.DeliveryOptions deliveryOption) {
        // Options other than the three listed fall back to the generic dialog title.
        switch (deliveryOption) {
            case CUSTOMER_PICKUP:
                return PICKUP_TITLE;
            case DELIVERY:
                return DELIVERY_TITLE;
            case SPLIT:
                return SPLIT_TITLE;
            default:
                return SP.getRS("Scan_Pack_Title");
        }
    }

    private static ImageIcon getOptionIcon(DeliveryInfo.DeliveryOptions deliveryOption) {
        // Options other than the three listed get a null icon, so the heading shows text only.
        switch (deliveryOption) {
            case CUSTOMER_PICKUP:
                return PICKUP_ICON;
            case DELIVERY:
                return DELIVERY_ICON;
            case SPLIT:
                return SPLIT_ICON;
            default:
                return null;
        }
    }
}
