/*
 * Builds the footer strip of the sales frame: action buttons, two labels and a status bar, laid
 * out on a five-column GridBag grid. jbInit picks which buttons appear and where from
 * sales.frameType (1, 10 or 12), and setButtons later shows, hides, enables or disables them for a
 * transaction type code. Each button handler follows the same path: check sales.isLoggedIn(true),
 * call into the FrSales frame or its paBody cast to PaSales, then hand focus back with
 * sales.setFocus(). The panel must be built with an FrSales frame, because every handler reads the
 * sales and sParams fields set in the constructor.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.coupons.DlgApplyCoupon;
import jpos.ui.FormButton;
import jpos.ui.FormCompleteButton;
import jpos.ui.LabelNormal;

/**
 * Description: Footer panel for the sales window
 */
public class PaSalesFoot extends JPanel {
  protected FormCompleteButton bPayment =
      new FormCompleteButton(StoreParams.res.getString("Enter_the_payment"));
  protected FormButton bDisc =
      new FormButton(StoreParams.res.getString("Enter_a_discount"));
  protected FormButton bDelete =
      new FormButton(StoreParams.res.getString("Delete_the_selected"));
  protected FormButton bLayBy =
      new FormButton(StatusBar.status_LaybySearch);
  protected FormButton bSpecialOrder =
      new FormButton(StatusBar.status_SpecialOrderSearch);
  protected FormButton bReset =
      new FormButton(StoreParams.res.getString("Clear_the_current"));
  protected FormButton bCancelLayBy =
      new FormButton(StoreParams.res.getString("Cancel_this_Layby"));
  protected FormButton bReturn =
      new FormButton(StoreParams.res.getString("Return_the_item_s_on"));
  protected FormButton bHold =
      new FormButton(StatusBar.status_RecallSale);
  protected FormButton bPerson =
      new FormButton(StoreParams.res.getString("attach_person"));

  protected FormButton bReserve  = new FormButton(StoreParams.res.getString("Reserve_Stock"));
  /**
   * Set in bReserve_actionPerformed, which skips re-entry while the flag is true and always clears
   * it in a finally block, so an exception from reserveStk cannot leave reserve permanently
   * blocked.
   */
  private boolean reserveExecuting = false; //this is to indicate if the reserve button is already executing.

  protected FormButton bAccountSearch =
      new FormButton(StoreParams.res.getString("Debtor_Sale_Search"));
  protected FormCompleteButton bRefresh =
      new FormCompleteButton(StoreParams.res.getString("Refresh"));
  protected FormButton bKit =
      new FormButton(StoreParams.res.getString("Kit_entry"));
  protected FormButton bHistory =
      new FormButton(StoreParams.res.getString("F8_payment_history"));
  protected FormButton bChangeSalesRep =
      new FormButton(StoreParams.res.getString("Change_Sales_Rep"));
  protected FormButton bCustOrder =
      new FormButton(StatusBar.status_CustOrderSearch);
  protected FormButton bCancelCustOrder =
      new FormButton(StatusBar.status_CancelCustOrder);
  protected FormButton bPrintPickList =
      new FormButton(StatusBar.status_PrintPickList);
  protected FormButton bReprintLabels =
      new FormButton(StatusBar.status_ReprintLabels);
  protected FormButton bReassignOrder =
      new FormButton(StatusBar.status_ReassignOrder);
  protected FormButton bCoupon =
      new FormButton(StatusBar.status_ApplyCoupon);
  protected LabelNormal lCoupon = new LabelNormal();
  protected LabelNormal lOnHold = new LabelNormal();

  protected StatusBar statusBar = new StatusBar();

  private FrSales sales;
  private StoreParams sParams;
  private GridBagLayout gridBagLayout = new GridBagLayout();
  /**
   * Read once when the panel is constructed; any value above zero shows the coupon label and
   * button. Later changes to the setting are not picked up by an existing panel.
   */
  private boolean couponsEnabled = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.REDEEM_COUPONS_AT_POS)>0;

  // Constraints for different Button rows
  private GridBagConstraints R1C1 = new GridBagConstraints(0,0,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5, 5, 2, 2),0,0);
  private GridBagConstraints R1C2 = new GridBagConstraints(1,0,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5, 2, 2, 2),0,0);
  private GridBagConstraints R1C3 = new GridBagConstraints(2,0,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5, 2, 2, 2),0,0);
  /**
   * Column 3 is the only button column with weightx 1.0, so it takes up any spare width and keeps
   * columns 0 to 2 packed to the left. The Insets use 5 on the outer edges of the grid and 2
   * between cells.
   */
  private GridBagConstraints R1C4 = new GridBagConstraints(3,0,1,1,1.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5, 2, 2, 5),0,0);

  private GridBagConstraints R2C1 = new GridBagConstraints(0,1,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 5, 2, 2),0,0);
  private GridBagConstraints R2C2 = new GridBagConstraints(1,1,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 2, 2),0,0);
  private GridBagConstraints R2C3 = new GridBagConstraints(2,1,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 2, 2),0,0);
  private GridBagConstraints R2C4 = new GridBagConstraints(3,1,1,1,1.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 2, 5),0,0);

  private GridBagConstraints R3C1 = new GridBagConstraints(0,2,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 5, 5, 2),0,0);
  private GridBagConstraints R3C2 = new GridBagConstraints(1,2,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 5, 2),0,0);
  private GridBagConstraints R3C3 = new GridBagConstraints(2,2,1,1,0.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 5, 2),0,0);
  private GridBagConstraints R3C4 = new GridBagConstraints(3,2,1,1,1.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 5, 5),0,0);

  /**
   * The frameType 10 layout places no buttons in column 3 of rows 1 and 2, because
   * refreshConstraints puts the refresh button there with zero weight. These two variants move the
   * spare-width weight onto column 2.
   */
  private GridBagConstraints R2C3Debtor = new GridBagConstraints(2,1,1,1,1.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 2, 2),0,0);

  private GridBagConstraints R3C3Debtor = new GridBagConstraints(2,2,1,1,1.0,0.0,
              GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 2, 5, 2),0,0);


  /**
   * The cast to FrSales and jbInit both run inside the try. A frame of another type, or any
   * failure while building, is only logged, which leaves the panel partly or wholly empty.
   */
  public PaSalesFoot(PosFrame pFrame) {
    try {
      sales = (FrSales) pFrame;
      // sParams must be assigned before jbInit runs, because jbInit reads sParams.bUsingLaybys,
      // bUsingSpecialOrders and kitOrderEntry.
      sParams = sales.sParams;
      jbInit();
    }
    catch(Exception e) {
      PosUtils.logError(e);
    }
  }

  /**
   * Sets text and listeners on every button first, then adds only the ones the current frameType
   * uses. The constraint fields declared below this method are still ready in time, because Java
   * runs all field initialisers before the constructor body calls jbInit.
   */
  private void jbInit() throws Exception {
    // bPayment
    bPayment.setText(StoreParams.res.getString("F9_Payment"));
    bPayment.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bPayment_actionPerformed(e);
      }
    });

    // bHistory
    bHistory.setText(StoreParams.res.getString("F8_payment_history"));
    bHistory.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bHistory_actionPerformed(e);
      }
    });

    // bChangeSalesRep
    bChangeSalesRep.setText(StoreParams.res.getString("Alt_S_Change_Sales_Rep"));
    bChangeSalesRep.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bChangeSalesRep_actionPerformed(e);
      }
    });

    // bRefresh
    bRefresh.setText(StoreParams.res.getString("F6_Refresh"));
    bRefresh.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bRefresh_actionPerformed(e);
      }
    });

    // bKit
    bKit.setText(StoreParams.res.getString("Alt+K_Kit"));
    bKit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bKit_actionPerformed(e);
      }
    });

    // bDisc
    bDisc.setText(StoreParams.res.getString("F4_Discount"));
    bDisc.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bDisc_actionPerformed(e);
      }
    });

    // bDelete
    bDelete.setText(StoreParams.res.getString("F2_Delete"));
    bDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bDelete_actionPerformed(e);
      }
    });

    // bLayBy
    bLayBy.setText(StoreParams.res.getString("F6_Layby"));
    // The layby buttons are hidden from the start when the store does not use laybys. setButtons
    // applies the same sParams check again whenever it shows them.
    bLayBy.setVisible(sParams.bUsingLaybys);
    bLayBy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bLayBy_actionPerformed(e);
      }
    });

    // bSpecialOrder
    bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
    bSpecialOrder.setVisible(sParams.bUsingSpecialOrders);
    bSpecialOrder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bSpecialOrder_actionPerformed(e);
      }
    });

    // bCustOrder
    bCustOrder.setText(StoreParams.res.getString("F5_CustOrderSearch"));
    bCustOrder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bCustOrder_actionPerformed(e);
      }
    });

    // bCancelCustOrder
    bCancelCustOrder.setText(StoreParams.res.getString("F6_Cancel_Order"));
    bCancelCustOrder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bCancelCustOrder_actionPerformed(e);
      }
    });

    // bPrintPickList
    bPrintPickList.setText(StoreParams.res.getString("F7_Print_Picklist"));
    bPrintPickList.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bPrintPickList_actionPerformed(e);
      }
    });

    // bReassignOrder
    bReassignOrder.setEnabled(false);
    bReassignOrder.setText(StoreParams.res.getString("Alt_R_Reassign_Order"));
    bReassignOrder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bReassignOrder_actionPerformed(e);
      }
    });

    // bReprintLabels
    bReprintLabels.setEnabled(false);
    bReprintLabels.setText(StoreParams.res.getString("Reprint_Labels"));
    bReprintLabels.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bReprintLabels_actionPerformed(e);
      }
    });

    // bReset
    bReset.setText(StoreParams.res.getString("F3_Reset"));
    bReset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bReset_actionPerformed(e);
      }
    });

    // bCancelLayBy
    bCancelLayBy.setText(StoreParams.res.getString("F6_Cancel_LB"));
    bCancelLayBy.setVisible(sParams.bUsingLaybys);
    bCancelLayBy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bCancelLayBy_actionPerformed(e);
      }
    });

    // bReturn
    bReturn.setText(StoreParams.res.getString("F7_Return"));
    bReturn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bReturn_actionPerformed(e);
      }
    });

    // bHold
    bHold.setText(StoreParams.res.getString("Recall_Sale"));
    bHold.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bHold_actionPerformed(e);
      }
    });

    // bPerson
    changeAttachPersonButton(false);
    bPerson.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bPerson_actionPerformed(e);
      }
    });

    bReserve.setText(StoreParams.res.getString("AltZ"));
    // Swing's multi-click threshold makes the button ignore mouse presses that arrive within 5000
    // ms of the previous one. This works alongside the reserveExecuting flag to stop repeated
    // reserve requests.
    bReserve.setMultiClickThreshhold(5000);
    bReserve.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        bReserve_actionPerformed(e);
      }
    });

    // bAccountSearch
    bAccountSearch.setText(StoreParams.res.getString("F5_Search"));
    bAccountSearch.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bAccountSearch_actionPerformed(e);
      }
    });

    // bCoupon
    bCoupon.setText(SP.getRS("Coupons_ApplyCouponButton_Text"));
    bCoupon.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bCoupon_actionPerformed(e);
      }
    });
    bCoupon.setVisible(couponsEnabled);
		// Gives the coupon label the coupon button's width so the two line up when stacked in
		// column 3.
		lCoupon.setLabelWidth(bCoupon.getButtonWidth());
    lCoupon.setHorizontalAlignment(SwingConstants.CENTER);
    lCoupon.setVerticalAlignment(SwingConstants.BOTTOM);
    lCoupon.setText("");
    lCoupon.setVisible(couponsEnabled);
    
    // On Hold label
    lOnHold.setHorizontalAlignment(SwingConstants.CENTER);
    lOnHold.setVerticalAlignment(SwingConstants.BOTTOM);
    lOnHold.setText(StoreParams.res.getString("Order_On_Hold_Title"));
    lOnHold.setVisible(false);
    
    setLayout(gridBagLayout);
    // The status bar sits on row 3 and spans all five columns, under the three button rows.
    add(statusBar, statusBarConstraints);
    if (sales.frameType==1) {
      add(bSpecialOrder, R1C1);
      add(bChangeSalesRep, R1C2);
      add(bHistory, R1C3);

      add(bLayBy, R2C1);
      // bLayBy and bCancelLayBy share cell R2C1. setButtons keeps at most one of them visible:
      // type 239 hides the cancel button, and types 242/241 hide the layby button.
      add(bCancelLayBy, R2C1);
      add(bReturn, R2C2);
      add(bHold, R2C3);
      add(bReserve, R2C4);

      add(bDisc, R3C1);
      add(bReset, R3C2);
      add(bDelete, R3C3);
      add(bPerson, R3C4);
      if (couponsEnabled) {
        add(lCoupon, couponLabelConstraints);
        add(bCoupon, couponButtonConstraints);
      }

      // paymentConstraints places the button in column 4 across rows 1 and 2 with fill BOTH, so it
      // is as tall as two button rows.
      add(bPayment, paymentConstraints);

    }
    else if (sales.frameType==10) {
      add(bAccountSearch, R2C1);
      add(bReturn, R2C2);
      if (sParams.kitOrderEntry)
        add(bKit, R2C3Debtor);
      else {
        bKit.setEnabled(false);
        // When kits are off, an empty label takes the kit cell so that column 2 still carries the
        // weight from R2C3Debtor and the layout keeps its shape.
        add(new LabelNormal(), R2C3Debtor); // Add the spacer
      }

      add(bDisc, R3C1);
      add(bReset, R3C2);
      add(bDelete, R3C3Debtor);

      add(bRefresh, refreshConstraints);
      add(bPayment, paymentConstraints);
      // Discounts start disabled in this layout, and nothing else in this panel turns them back
      // on.
      bDisc.setEnabled(false);
    }
    else if (sales.frameType==12) {
      add(bCustOrder, R1C1);
      add(bChangeSalesRep, R1C2);
      add(bHistory, R1C3);
      add(bPrintPickList, R1C4);

      // Reassign and reprint are added only when the ship-from-store setting is above zero.
      // Otherwise they are never placed in the panel at all.
      if (SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.SHIP_FROM_STORE)>0) {
        add(bReassignOrder, R2C1);
        add(bReprintLabels, R2C2);
      }

      if (sParams.kitOrderEntry)
        add(bKit, R2C3);
      else
        bKit.setEnabled(false);

      add(bCancelCustOrder, R2C4);

      add(bDisc, R3C1);
      add(bReset, R3C2);
      add(bDelete, R3C3);
      add(bPerson, R3C4);
      if (couponsEnabled) {
        add(lCoupon, couponLabelConstraints);
        add(bCoupon, couponButtonConstraints);
      }
      // lOnHold was set hidden above. onHoldLabelConstraints gives it weighty 0.5, so when it
      // becomes visible it takes vertical space in column 3 of row 1.
      add(lOnHold, onHoldLabelConstraints);
      add(bPayment, paymentConstraints);
      // Replaces the F9_Payment text that was set at the top of jbInit.
      bPayment.setText(StoreParams.res.getString("F9_Pack_Pay"));
    }

  }

  /**
   * These constraint fields come after jbInit in the source, but they are still initialised before
   * the constructor body runs.
   */
  private GridBagConstraints couponLabelConstraints = new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                                             GridBagConstraints.VERTICAL, new Insets(2, 5, 5, 5), 0, 0);
  private GridBagConstraints couponButtonConstraints = new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                                              GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0);

  private GridBagConstraints paymentConstraints = new GridBagConstraints(4, 1, 1, 2, 0.0, 0.0,
              GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(2, 5, 5, 5),0,0);
  private GridBagConstraints refreshConstraints = new GridBagConstraints(3, 1, 1, 2, 0.0, 0.0,
              GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(2, 5, 5, 5),0,0);
  private GridBagConstraints statusBarConstraints = new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0,
              GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5, 0, 0, 0),0,0);
  private GridBagConstraints onHoldLabelConstraints = new GridBagConstraints(3, 1, 1, 1, 0.0, 0.5, 
              GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(2, 5, 5, 5), 0, 0);
  

  /**
   * Does nothing when the button is disabled. After an on-hold order is rejected, or a return
   * quantity fails validation, the method returns without restoring focus.
   */
  void bPayment_actionPerformed(ActionEvent e) {
    if (bPayment.isEnabled()) {
      if (sales.isCustOrderOnHold()) {
        DlgMessage.showMessage(sales,
        StoreParams.res.getString("Cannot_Pack_On_Hold_Order"),
            StoreParams.res.getString("Error"), 1);
        return;
      }
      else if (sales.isLoggedIn(true) && !sales.isModalChildVisible()) {

        // Only frameType 1 checks return-mode quantities: if the table confirms return mode and
        // any quantity is invalid, payment stops with a message.
        if (sales.frameType == 1) {
          if (((PaSales)sales.paBody).tblStyles.confirmReturnMode()) {
            if (!((PaSales)sales.paBody).tblStyles.isQtyValid()) {
              DlgMessage.showMessage(sales, StoreParams.res.getString("No_Valid_Qty"));
              return;
            }
          }
        }

        // Over Return Warning:
        if (!((PaSales)sales.paBody).tblStyles.validateTransactionForOverReturns()) {
          // When over-returns are found, the override dialog lists every return error. A false
          // result cancels payment and restores the cursor and focus.
          DlgReturnOverride ovr = new DlgReturnOverride(sales, ((PaSales)sales.paBody).tblStyles.getAllTransactionReturnErrors());
          ovr.setVisible(true);
          boolean result = ovr.getResult();
          if (result == false) {
            sales.setCursor(StoreParams.normalCursor);
            sales.setFocus();
            return;
          }
        }

        // The button is disabled while payment() runs, then re-enabled according to sales.editable
        // rather than forced on. A transaction that is no longer editable therefore leaves payment
        // disabled.
        bPayment.setEnabled(false);
        ((PaSales)sales.paBody).payment();
        bPayment.setEnabled(sales.editable);
      }
      // Runs after a successful payment and also when the login check fails or a modal child
      // window is open.
      sales.setFocus();
    }
  }

  void bDisc_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      ((PaSales)sales.paBody).addDisc();
    sales.setFocus();
  }

  void bDelete_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      sales.delLines();
    sales.setFocus();
  }

  void bLayBy_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bLayBy.setEnabled(false);
      ((PaSales)sales.paBody).layby();
      bLayBy.setEnabled(true);
    }
    sales.setFocus();
  }

  void bSpecialOrder_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bSpecialOrder.setEnabled(false);
      // Chooses the action from the button's current text. setButtons switches that text to
      // F5_CancelSpecialOrder for transaction types 245 and 244.
      if (bSpecialOrder.getText().equals(StoreParams.res.getString("F5_CancelSpecialOrder")))
        ((PaSales)sales.paBody).cancelSpecialOrder();
      else
        ((PaSales)sales.paBody).specialOrder();
      bSpecialOrder.setEnabled(true);
    }
    sales.setFocus();
  }

  /**
   * Unlike the other handlers, this one has no login check and does not restore focus.
   */
  void bReset_actionPerformed(ActionEvent e) {
    sales.voidTrans(true, true, true);
  }

  void bCancelLayBy_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bCancelLayBy.setEnabled(false);
      ((PaSales)sales.paBody).cancelLayby();
      bCancelLayBy.setEnabled(true);
    }
    sales.setFocus();
  }

  /**
   * Works out which style lines to return. If exactly one StyleLine is in the table, row 0 is
   * selected. Otherwise each selected discount or note row is replaced by its parent style line's
   * row. The result is then checked before returnGoods is called.
   */
  void bReturn_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      int nonDiscStyleLinesCount = 0; // How many non-discount lines on the screen?
      // Counting stops as soon as a second StyleLine is found, because only the cases "exactly
      // one" and "more than one" matter.
      for (int i=0;i<((PaSales)sales.paBody).tblStyles.getRowCount();i++) {
        if (((PaSales)sales.paBody).tblStyles.getItemAt(i) instanceof StyleLine)
          nonDiscStyleLinesCount++;
        if (nonDiscStyleLinesCount > 1)
          break;
      }
      if (nonDiscStyleLinesCount == 1) {
        // Select the only non-discount line's row:
        ((PaSales)sales.paBody).tblStyles.setRowSelectionInterval(0, 0);
      }else{
        // Move the selection from discount and note lines to their parent style line:
        int[] rows = ((PaSales)sales.paBody).tblStyles.getSelectedRows();
        // Loops over the array read before any changes, so adding and removing selection rows
        // inside the loop does not change which rows it visits.
        for(int i: rows)
        {
          Object line = ((PaSales)sales.paBody).tblStyles.getItemAt(i);
          if (line instanceof DiscLine) {
            // Assumes a style's discount lines come directly after its row. Example: style at row
            // 4, discounts at rows 5 and 6; selected row 6 has discNum 1, so row 6-1-1 = 4 is
            // selected and row 6 deselected.
            int discNum =
                ( (DiscLine) line).getStyleParent().getDiscLines().indexOf(line);
            ( (PaSales)sales.paBody).tblStyles.
                addRowSelectionInterval(i - discNum - 1, i - discNum - 1);
            ( (PaSales)sales.paBody).tblStyles.removeRowSelectionInterval(i, i);
          } else if (line instanceof Note) {
            // Notes follow all of the style's discount lines. Example: style at row 4, two
            // discounts, first note at row 7; numNotesDiscs = 2+0, so row 7-2-1 = 4 is selected.
            int numNotesDiscs =
                ( (Note) line).styleParent.getDiscLines().size() +
                ( (Note) line).styleParent.getNotes().indexOf(line);
            ( (PaSales)sales.paBody).tblStyles.
                addRowSelectionInterval(i - numNotesDiscs - 1, i - numNotesDiscs - 1);
            ( (PaSales)sales.paBody).tblStyles.removeRowSelectionInterval(i, i);
          }
        }
      }
      // Reads the selection again after the adjustments. An empty selection stops with a message
      // before any return is made.
      int[] rows = ((PaSales)sales.paBody).tblStyles.getSelectedRows();
      if (rows.length == 0) {
        DlgMessage.showMessage(sales,
            StoreParams.res.getString("You_must_select_a"),
            StoreParams.res.getString("No_rows_selected"),
            1);
        return;
      }

      // Check if gift vouchers or returns are selected.  If so we can't return them.
      if (sales.checkGiftVoucherLines(rows)) {
        DlgMessage.showMessage(sales,
                               StoreParams.res.getString("cannot_return_vouchers"),
                               StoreParams.res.getString("Error"),
                               1);
        return ;
      }
      if (sales.checkReturnLines(rows)) {
        DlgMessage.showMessage(sales,
                               StoreParams.res.getString("cannot_return_returns"),
                               StoreParams.res.getString("Error"),
                               1);
        return ;
      }
      sales.returnGoods(rows);
    }
    sales.setFocus();
  }

  /**
   * Each branch sets only some of the buttons, so any button a branch does not mention keeps the
   * state left by earlier calls or by jbInit. Transaction type codes not listed here change
   * nothing.
   */
  void setButtons(int tr_type) {
    if (tr_type == 239) {
      bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
      bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
      bSpecialOrder.setEnabled(true);
      bCancelLayBy.setVisible(false);
      bReturn.setVisible(true);
      bLayBy.setVisible(sParams.bUsingLaybys);
      bLayBy.setEnabled(true);
      bHold.setVisible(true);
      // Visibility of the reserve button comes from Settings.isScreenEnabled(11) each time this
      // branch runs.
      bReserve.setVisible(Settings.isScreenEnabled(11));
      bPerson.setVisible(true);
      lCoupon.setVisible(couponsEnabled);
      bCoupon.setVisible(couponsEnabled);
      ((PaSales)sales.paBody).pOSBalance.setVisible(false);
    }
    else if (tr_type == 242 || 
             tr_type == 241) {
      bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
      bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
      bSpecialOrder.setEnabled(false);
      bCancelLayBy.setVisible(sParams.bUsingLaybys);
      bLayBy.setVisible(false);
      bLayBy.setEnabled(true);
      bHold.setEnabled(false);
      bReserve.setEnabled(false);
      bPerson.setEnabled(false);
      lCoupon.setVisible(couponsEnabled);
      bCoupon.setVisible(couponsEnabled);
      ( (PaSales)sales.paBody).pOSBalance.setVisible(true);
      // For types 242 and 241, returns are allowed only when sales.lbsoComplete is true.
      if (sales.lbsoComplete) {
        bReturn.setEnabled(true);
      }
      else {
        bReturn.setEnabled(false);
      }
    }
    else if (tr_type == 245 ||
             tr_type == 244) {
      bSpecialOrder.setText(StoreParams.res.getString("F5_CancelSpecialOrder"));
      bSpecialOrder.setMessage(StatusBar.status_SpecialOrderCancel);
      bSpecialOrder.setEnabled(true);
      bCancelLayBy.setVisible(false);
      bReturn.setEnabled(false);
      bLayBy.setVisible(sParams.bUsingLaybys);
      bLayBy.setEnabled(false);
      bHold.setEnabled(false);
      bReserve.setEnabled(false);
      bPerson.setEnabled(false);
      lCoupon.setVisible(couponsEnabled);
      bCoupon.setVisible(couponsEnabled);
      ( (PaSales)sales.paBody).pOSBalance.setVisible(true);
    }
    else if (tr_type == 714) {
      bCustOrder.setEnabled(true);
      bReturn.setEnabled(false);
      bHold.setEnabled(false);
      bPerson.setEnabled(true);
      lCoupon.setVisible(couponsEnabled);
      bCoupon.setVisible(couponsEnabled);
      ( (PaSales)sales.paBody).pOSBalance.setVisible(true);
    }
    else if (tr_type == 715) {
      bCustOrder.setEnabled(true);
      bReturn.setEnabled(false);
      bHold.setEnabled(false);
      bPerson.setEnabled(false);
      lCoupon.setVisible(couponsEnabled);
      bCoupon.setVisible(couponsEnabled);
      ( (PaSales)sales.paBody).pOSBalance.setVisible(true);
    }
  }

  void bHold_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      sales.HoldRecall();
    sales.setFocus();
  }

  void bPerson_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
    {
      // A new person is attached in any of these cases: a recalled sale whose person is not valid,
      // a returning sale, no transRoot, or a vhidx attribute that is missing or empty. Otherwise
      // the person on the existing transaction is changed. The transRoot null test comes before
      // the getAttributeValue calls so that they never run on null.
      if ((sales.isRecallSale()&&!sales.isPersonValid())||sales.isReturningSale()||sales.transRoot==null||sales.transRoot.getAttributeValue("vhidx")==null||sales.transRoot.getAttributeValue("vhidx").isEmpty()) {
  		sales.attachPerson("",false);
  	  } else {
        sales.changePersonOnExistingTransaction();
      }
    }
    sales.setFocus();
  }

  void bReserve_actionPerformed(ActionEvent e) {
    // Skips the call when a reserve is already running. Both the flag and the disabled state are
    // reset in finally, whether or not reserveStk throws.
    if (sales.isLoggedIn(true) && !reserveExecuting) {
      try{
        reserveExecuting = true;
        bReserve.setEnabled(false);
        sales.reserveStk();
      }finally{
        reserveExecuting = false;
        bReserve.setEnabled(true);
      }
    }
    sales.setFocus();
  }


  void bHistory_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      ( (PaSales)sales.paBody).history();
    sales.setFocus();
  }

  void bChangeSalesRep_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      sales.changeSalesRep();
    sales.setFocus();
  }

  void bRefresh_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      ( (PaSales)sales.paBody).refresh(false);
    sales.setFocus();
  }

  void bKit_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
  	 // Kit entry exists only for frame types 10 and 12; in any other frame type the click just
  	 // restores focus.
  	 if (sales.frameType == 10) {
         sales.kitEntryDebtor();
      } else if (sales.frameType == 12) {
         sales.kitEntryCustOrder();
      }
    }
    sales.setFocus();
  }

  void bAccountSearch_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true))
      sales.secSearch(556, "", false);
    sales.setFocus();
  }
  
  void bCoupon_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      DlgApplyCoupon couponDlg = new DlgApplyCoupon(sales, sales.getCouponCode());
      couponDlg.setVisible(true);
      // The new code is stored only when the dialog was accepted and its trimmed text differs,
      // ignoring case, from the current code. Example: current "ABC" with " abc " entered leaves
      // the code unchanged. The stored value is the untrimmed dialog text.
      if (couponDlg.getAccepted() && !couponDlg.getCode().trim().equalsIgnoreCase(sales.getCouponCode())) {
        sales.setCouponCode(couponDlg.getCode());
      }
    }
    sales.setFocus();
  }

  void bCustOrder_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bCustOrder.setEnabled(false);
      ( (PaSales)sales.paBody).searchCustOrders();
      bCustOrder.setEnabled(true);
    }
    sales.setFocus();
  }

  void bCancelCustOrder_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bCancelCustOrder.setEnabled(false);
      ( (PaSales)sales.paBody).custOrderCancelRemaining();
      bCancelCustOrder.setEnabled(true);
    }
    sales.setFocus();
  }

  void bPrintPickList_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bPrintPickList.setEnabled(false);
      ( (PaSales)sales.paBody).printCustOrderPickList();
      bPrintPickList.setEnabled(true);
    }
    sales.setFocus();
  }

  void bReassignOrder_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bReassignOrder.setEnabled(false);
      // The try/finally re-enables the button even when the reassign call throws.
      try {
        sales.reassignDespatchLocation();
      } finally {
        bReassignOrder.setEnabled(true);
      }
    }
    sales.setFocus();
  }

  void bReprintLabels_actionPerformed(ActionEvent e) {
    if (sales.isLoggedIn(true)) {
      bReprintLabels.setEnabled(false);
      // As with reassign, finally restores the button whether or not reprinting succeeds.
      try {
        ( (PaSales)sales.paBody).reprintLabels();
      } finally {
        bReprintLabels.setEnabled(true);
      }
    }
    sales.setFocus();
  }
  
  /**
   * Public so other classes can switch the person button between its attach and change-person
   * labels. jbInit calls it with false to set the starting label.
   */
  public void changeAttachPersonButton(boolean changeMode) {
  	if (changeMode) {
      bPerson.setText(StoreParams.res.getString("AltC_Change_Person"));
  	} else {
      bPerson.setText(StoreParams.res.getString("AltC"));
  	}
  }
}
