/*
 * Builds the footer of the stock enquiry window: a grid of buttons above a status bar spanning the
 * full width. Each button's listener calls a handler that finds the panel's top-level window, asks
 * it as a PosFrame whether a user is logged in, and only then casts it to FrStkEnquiry to run a
 * stock search of one StockType, open the item, raise a request or adjust stock. Which
 * customer-order buttons appear is fixed once, during construction, by the
 * SP.sParams.bUsingCustOrders switch. Several buttons start disabled, so their handlers run only
 * once something enables them.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.ui.FormButton;

public class PaStkEnquiryFoot extends JPanel {

    /**
     * Constructor captions here are replaced in jbInit by shorter function-key labels.
     */
    FormButton bSoh = new FormButton(StoreParams.res.getString("Search_for_book_stock"));
    GridBagLayout gridBagLayout = new GridBagLayout();
    StatusBar statusBar = new StatusBar();
    /**
     * Stored by the constructor; the customer-order switch in jbInit reads SP.sParams rather than
     * this field.
     */
    StoreParams sParams;
    FormButton bTrans = new FormButton(StoreParams.res.getString("Search_for_transit_stock"));
    FormButton bLayby = new FormButton(StoreParams.res.getString("Search_for_layby_stock"));
    FormButton bRes = new FormButton(StoreParams.res.getString("Search_for_reserved_stock"));
    FormButton bIncOrders = new FormButton(StoreParams.res.getString("Search_for_incoming_stock"));
    FormButton bLink = new FormButton(StoreParams.res.getString("open_item"));
    FormButton bRequest = new FormButton(StoreParams.res.getString("Create_request"));
    FormButton bStockAdjustment = new FormButton(StoreParams.res.getString("Perform_stock_adjustment"));

    FormButton bCustOrders = new FormButton(StoreParams.res.getString("Search_for_cust_order_stock"));
    FormButton bCustOrdersPacked = new FormButton(StoreParams.res.getString("Search_for_cust_order_packed_stock"));

    /**
     * A failure while building the layout is logged and swallowed, so the caller may get a partly
     * built panel.
     */
    public PaStkEnquiryFoot(StoreParams psParams) {
        try {
            sParams = psParams;
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    void jbInit() throws Exception {
        setLayout(gridBagLayout);

        bSoh.setText(StoreParams.res.getString("F4_SOH"));
        bSoh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSoh_actionPerformed(e);
            }
        });

        bTrans.setText(StoreParams.res.getString("F5_TRANS"));
        bTrans.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bTrans_actionPerformed(e);
            }
        });

        bLayby.setText(StoreParams.res.getString("F6_Layby"));
        bLayby.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bLayby_actionPerformed(e);
            }
        });
        bRes.setText(StoreParams.res.getString("F8_Reserved"));
        bRes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bRes_actionPerformed(e);
            }
        });

        bIncOrders.setText(StoreParams.res.getString("F11_IncOrders"));
        bIncOrders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bIncOrders_actionPerformed(e);
            }
        });
        bCustOrders.setText(StoreParams.res.getString("Cust_Orders"));
        bCustOrders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCustOrders_actionPerformed(e);
            }
        });
        bCustOrdersPacked.setText(StoreParams.res.getString("Cust_Orders_Packed"));
        bCustOrdersPacked.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCustOrdersPacked_actionPerformed(e);
            }
        });

        // Its caption comes from the F7_Sell key while its handler calls openItem.
        bLink.setText(StoreParams.res.getString("F7_Sell"));
        bLink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bLink_actionPerformed(e);
            }
        });

        bRequest.setText(StoreParams.res.getString("Alt_R_Request"));
        bRequest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bRequest_actionPerformed(e);
            }
        });

        bStockAdjustment.setText(StoreParams.res.getString("Alt_S_Stock_Adjustment"));
        bStockAdjustment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bStockAdjustment_actionPerformed(e);
            }
        });

        // Row 0 holds the five search buttons in columns 0 to 4; every column has weight 1.0, so
        // spare width is shared evenly among the six columns.
        add(bSoh, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bTrans, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bLayby, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bRes, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(bIncOrders, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        // Column 5 stacks the item, request and adjustment buttons in rows 0 to 2, right-aligned,
        // with a 20-pixel left inset to set them apart from the search buttons.
        add(bLink, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 5), 0, 0));

        add(bRequest, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 5), 0, 0));
        add(bStockAdjustment, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 5), 0, 0));

        // Read only here, so changing the switch after the panel is built does not add or remove
        // these buttons.
        if (SP.sParams.bUsingCustOrders) {
            // When shown, the two customer-order searches fill row 1 under the first two search
            // buttons.
            add(bCustOrders, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                    , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            add(bCustOrdersPacked, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                    , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));

        } else {
            // With the switch off these buttons are never added to the panel; they are also hidden
            // and, below, disabled.
            bCustOrders.setVisible(false);
            bCustOrdersPacked.setVisible(false);
        }

        // Row 3 across all six columns keeps the status bar below the third action row in column
        // 5.
        add(statusBar,
                new GridBagConstraints(0, 3, 6, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));

        // Disabled buttons deliver no action events, so these handlers do nothing until
        // setEnabled(true) is called on the button.
        bIncOrders.setEnabled(false);
        bRequest.setEnabled(false);
        bStockAdjustment.setEnabled(false);
        bCustOrders.setEnabled(false);
        bCustOrdersPacked.setEnabled(false);

    }

    /**
     * The top-level ancestor is looked up on each click and must be both a PosFrame and a
     * FrStkEnquiry; if the panel is not yet in a window the ancestor is null and the call throws
     * NullPointerException. For example, F4 SOH passes StockType.SOH and F5 passes IN_TRANSIT.
     */
    void bSoh_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.SOH);
        }
    }

    void bTrans_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.IN_TRANSIT);
        }
    }

    void bLayby_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.LAYBY);
        }
    }

    void bRes_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.RESERVED);
        }
    }

    void bIncOrders_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.INCOMING_ORDERS);
        }
    }
    /**
     * Reachable only when the customer-order switch placed this button on the panel and it has
     * been enabled.
     */
    void bCustOrders_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.CUST_ORDERS);
        }
    }
    void bCustOrdersPacked_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).search(FrStkEnquiry.StockType.CUST_ORDERS_PACKED);
        }
    }
    /**
     * Unlike the search handlers, this and the two below call a dedicated frame method instead of
     * search with a StockType.
     */
    void bLink_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).openItem();
        }
    }

    /**
     * Starts disabled in jbInit, as does the stock adjustment button below.
     */
    void bRequest_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).requestItem();
        }
    }

    void bStockAdjustment_actionPerformed(ActionEvent e) {
        if (((PosFrame) getTopLevelAncestor()).isLoggedIn(true)) {
            ((FrStkEnquiry) getTopLevelAncestor()).stockAdjustment();
        }
    }

}
