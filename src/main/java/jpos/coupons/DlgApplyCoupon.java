/*
 * Modal dialog in which the cashier types a coupon code or picks one of the current customer's
 * coupons, which copies its code into the field. When the sales frame's person has a non-zero
 * peridx, a private CouponManager fetches that person's coupons once at build time and shows each
 * as a two-line HTML row. OK sets accepted before closing; the caller then reads getAccepted and
 * getCode, as the dialog itself redeems nothing.
 */
package jpos.coupons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.SP;
import jpos.XMLUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;
import jpos.ui.TouchTextField;

public class DlgApplyCoupon extends PosDialog {

  private LabelSubHeading lCouponCode = new LabelSubHeading();
  private TouchTextField tfCouponCode = new TouchTextField();
  private TouchList<String> couponsList = new TouchList<String>();
  private PosScrollPane couponSP;

  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);
  private boolean accepted = false;
  /**
   * Used only to list coupons; it never redeems.
   */
  private CouponManager couponManager = new CouponManager();
  private Vector<String> couponDetails;
  /**
   * Parallel to couponDetails: row i of the list shows coupon i.
   */
  private Vector<Coupon> availableCoupons;

  public DlgApplyCoupon(PosFrame frame, String defaultCode) {
    super(frame, SP.getRS("Coupons_DlgApplyCoupon_Title"), true);
    jbInit(defaultCode);
  }

  public boolean getAccepted() {
    return accepted;
  }

  public String getCode() {
    return tfCouponCode.getText();
  }

  private void jbInit(String defaultCode) {
    JPanel main = new JPanel(new GridBagLayout());

    // Tall rows fit the two-line HTML text from getCouponDetails.
    couponsList.setFixedCellHeight(70);
    couponSP = new PosScrollPane(couponsList);
    couponSP.setPreferredSize(new Dimension(350, 300));
    couponSP.setMinimumSize((new Dimension(350, 200)));

    lCouponCode.setText(SP.getRS("Coupons_DlgApplyCoupon_Prompt"));

    tfCouponCode.setFieldWidth(350);

    bOk.setText(SP.getRS("OK"));
    bOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        accepted = true;
        dispose();
      }
    });
    bCancel.setText(SP.getRS("Cancel"));
    bCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    // Each selection change copies the chosen coupon's code into the text field.
    couponsList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent listSelectionEvent) {
        setSelectedCouponToRedeem();
      }
    });


    main.add(lCouponCode, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    main.add(tfCouponCode, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    main.add(couponSP, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    main.add(bOk, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
    main.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));

    getContentPane().add(main);

    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(tfCouponCode);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);

    // The parent frame must be a FrSales, otherwise this cast throws.
    FrSales salesFr = (FrSales) frParent;
    if (XMLUtils.getLongValue(salesFr.getPerson(), "peridx") != 0)
    {
      if (couponManager.requestGetCoupons(XMLUtils.getLongValue(salesFr.getPerson(), "peridx"))) {
        availableCoupons = couponManager.getCoupons();
        setCouponDetails();
        couponsList.setListData(couponDetails);
        // Selecting the first row and filling the field pre-fills the first coupon's code.
        couponsList.setSelectedIndex(0);
        setSelectedCouponToRedeem();
      }
    }

    pack();

    setLocationRelativeTo(getParent());

    // Applied after the list, so a passed-in code replaces the auto-filled one; defaultCode must
    // not be null.
    if (!defaultCode.isEmpty()) {
      tfCouponCode.setText(defaultCode);
    }
  }

  @Override
  public void okDialog() {
    // Routed through the buttons so keyboard OK and cancel run the same listeners.
    bOk.doClick();
  }

  @Override
  public void cancelDialog() {
    bCancel.doClick();
  }

  @Override
  public boolean myKeyPressed(KeyEvent k) {
    return false;
  }

  private void setCouponDetails() {
    // A reply without a coupons element leaves the list null; an empty vector keeps the list empty
    // instead of failing.
    if (availableCoupons == null) {
      availableCoupons = new Vector<Coupon>();
    }
    couponDetails = new Vector<>(availableCoupons.size());

    for (int i = 0; i < availableCoupons.size(); i++) {
      couponDetails.add(availableCoupons.get(i).getCouponDetails());
    }
  }

  private void setSelectedCouponToRedeem() {
    if(couponDetails != null && couponDetails.size() > 0) {
      int i = couponsList.getSelectedIndex();
      // The bounds check also covers no selection, where the index is -1.
      if (i >= 0 && i < availableCoupons.size()) {
        tfCouponCode.setText(availableCoupons.get(i).getCode());
      }
    }
  }
}
