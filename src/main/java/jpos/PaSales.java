/*
 * Sales-entry panel for a point-of-sale frame. It turns scanned or searched codes into lines of
 * the shared StyleTable, keeps a totals row and the footer buttons in step with that table, and
 * drives checkout, layby, special-order and customer-order flows through DoPayments. Behaviour
 * forks on frParent.frameType (1, 10 or 12) and frParent.transType, both owned by the parent
 * frame, which must be an FrSales because the panel casts to it throughout. Barcode entry flows
 * from the three search fields through insertStyleLine into tblStyles, whose change events call
 * update(). Action methods hold the processing flag while they run, so barcode searches are
 * ignored until they finish.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.basscom.swing.BJTextField;
import jpos.basscom.swing.event.BSearchListener;
import jpos.basscom.swing.event.BValidateListener;
import jpos.coupons.DlgApplyCoupon;
import jpos.custorder.CurrentOrder;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DeliveryInfoDlg;
import jpos.custorder.DeliveryMethods;
import jpos.custorder.DespatchFactory;
import jpos.custorder.DespatchInfo;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgCancelItems;
import jpos.custorder.DlgDeliveryOptions;
import jpos.custorder.DlgPacking;
import jpos.custorder.DlgShipCurrent;
import jpos.custorder.IDespatcher;
import jpos.custorder.scanpack.DlgScanPack;
import jpos.pay.DoPayments;
import jpos.person.PersonDlgProxy;
import jpos.pointspartner.PointsPartner;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.searchfields.TransactionSearchField;
import jpos.tillbalance.TillBalanceUtils;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.VoucherGatewayManager;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class PaSales extends JPanel
{
  /**
   * Evaluated once, when the panel is built. The payment and pack code reads this cached value, so
   * delivery methods set up afterwards are not seen by this panel.
   */
  boolean hasDeliveryMethods = DeliveryMethods.deliveryMethodsExist();
  /**
   * Cleared at the start of every payment() call and set only by LockOrder(), which stores the
   * lock result reported by the frame.
   */
  boolean orderLocked = false;
  /**
   * Cleared at the start of payment() and set true only after a store despatch completes in the
   * frame-type-12 branch of payment().
   */
  boolean orderModified = false;
  /**
   * Re-entry guard for tfCust_actionSearch. Both the search listener and the validate listener of
   * tfCust call that method, and while one call is running a second call returns without doing
   * anything.
   */
  boolean searchingCustomer = false;
  /**
   * Result of the last lookup for a payment of type 850 on the transaction in lastId. While it is
   * true, both barcode search and insertStyleLine refuse new items. update() clears it whenever
   * the total changes.
   */
  boolean paidWithOpenpay = false;
  /**
   * Transaction id recorded by update() when the total changes and the table has rows. A value of
   * 0 means there is none, and the type-850 lookup is skipped.
   */
  long lastId = 0;
  DoPayments doPayments;
  /**
   * Size picker, used when a colour has several SKUs. On validate it looks up the chosen SKU's
   * default barcode, writes it into tfBarcode and queues it for insertion.
   */
  SizeSearchField tfSize = new SizeSearchField() {
    public void actionValidate()
    {
      super.actionValidate();
      String barcode = "";
      // Only the first row is read. With no default barcode the empty string is written and
      // queued, and insertStyleLine answers an empty code with the invalid-barcode text.
      try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB WHERE DB.SKUIDX = " + getidx())) {
        if (sql.next())
          barcode = sql.getString(1);
      } catch (SQLException e) {
        PosUtils.logError(e);
      }
      tfBarcode.clear();
      tfBarcode.setText(barcode);
      // Insertion is queued on the event thread, so it runs after this validate callback has
      // returned, rather than inside it.
      insertStyleLineLater(barcode);
    }
  };
  /**
   * Colour picker, used when a style has several colours. It decides whether the chosen colour can
   * be inserted directly or still needs a size.
   */
  ClrSearchField tfClr = new ClrSearchField() {
    public void actionValidate()
    {
      super.actionValidate();
      try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM SKU K, DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + getidx())) {
        // A second row shows that the colour has more than one SKU. One SKU goes straight in by
        // its default barcode; several open the size picker, seeded with the colour index, the
        // current barcode text and the colour name. Any error is logged and nothing is inserted.
        if (sql.next()) {
          String barcode = sql.getString(2);
          if (sql.next()) {
            tfSize.search(getidx(), tfBarcode.getText(), getText());
          }
          else {
            tfBarcode.clear();
            tfBarcode.setText(barcode);
            insertStyleLineLater(barcode);
          }
        }
      } catch (Exception e) {
        PosUtils.logError(e);
      }
    }
  };
  /**
   * Main scan and search field. actionSearch runs the product search; actionValidate then walks
   * the picked style down to a single SKU barcode, opening the colour and size pickers only where
   * there is more than one choice.
   */
  BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
    public void actionSearch()
    {
      // Does nothing when no user is signed in or while an action method holds the processing
      // flag, so a search cannot start in the middle of a payment or order flow.
      if (frParent.isLoggedIn(true) && !processing) {
        // Refreshes the type-850 flag for the transaction in lastId. When that transaction already
        // holds such a payment, the search is refused with an error message.
        checkTransactionForOpenPayPayments();
        if (paidWithOpenpay) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("Openpay_Exchange_Denied_Error"),
              StoreParams.res.getString("Error"), 0);
          return;
        }
        // The search flag brackets super.actionSearch, so actionValidate acts only on validates
        // raised by this search and not on those raised any other way.
        search = true;
        // The invalid-barcode text left by a rejected scan is not searched for; the field is
        // emptied first.
        if (getText().equals(StoreParams.invalidBarcode))
          setText("");
        super.actionSearch();
        requestFocus();
        selectAll();
        search = false;
      }
    }

    public void actionValidate()
    {
      // Validates that did not come from actionSearch stop here. The flag is consumed at once, so
      // a second validate for the same search is ignored.
      if (!search) return;
      search = false;
      if (!getText().equals(StoreParams.invalidBarcode))
        super.actionValidate();
      // Walks from style to colour. Several colours open the colour picker, a single colour
      // continues to its SKUs, and a style with no colours does nothing.
      try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx())) {
        if (sqlClr.next()) {
          long clridx = sqlClr.getLong(1);
          String clrname = sqlClr.getString(2);
          if (sqlClr.next()) {
            tfClr.search(getidx(), getText());
          }
          else {
            // Same one-or-many SKU test as tfClr uses, run directly when the style has only one
            // colour, so the colour picker is skipped entirely.
            try (SqlQuery sqlBarcode = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM SKU K, DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + clridx)) {
              if (sqlBarcode.next()) {
                String barcode = sqlBarcode.getString(2);
                if (sqlBarcode.next()) {
                  tfSize.search(clridx, getText(), clrname);
                }
                else {
                  tfBarcode.clear();
                  setText(barcode);
                  insertStyleLineLater(barcode);
                }
              }
            }
          }
        }
      } catch (Exception e) {
        PosUtils.logError(e);
      }
    }
  };
  private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
  /**
   * True only for the span of tfBarcode.actionSearch; read and reset by tfBarcode.actionValidate.
   */
  private boolean search = false;
  /**
   * Set by payment, layby, specialOrder, both cancel methods and the history methods while they
   * run, and cleared in their finally blocks. tfBarcode.actionSearch does nothing while it is
   * true.
   */
  private boolean processing = false;

  /**
   * Added to the layout, given its cache and then hidden in frame types 1 and 12; it is never
   * added in frame type 10.
   */
  BJTextField tfHeldSales = new BJTextField();
  /**
   * Hidden by jbInit. Its cache is set in frame type 10, and its hidden columns and descending
   * order are set in frame types 1 and 12.
   */
  TransactionSearchField tfSecSearch = new TransactionSearchField();

  public StyleTable tblStyles;
  private TotalsTable tblTotals;
  /**
   * Table due as of the previous update() call. update() compares it with the new value to decide
   * whether the type, reason, lastId and footer buttons must change.
   */
  private double totalNet;
  /**
   * Outstanding-balance panel. It is added only in frame types 1 and 12, starts hidden, and its
   * field is filled by update().
   */
  protected JPanel pOSBalance = new JPanel();
  protected DecimalField tfOSBalance;
  private LabelSubHeading lOSBalance = new LabelSubHeading();
  /**
   * Non-null only while the discount-scope dialog is open. addDisc will not start again during
   * that time.
   */
  DlgDisc dlgDisc;
  JPanel panelPerson = new JPanel(new GridBagLayout());
  LabelSubHeading lPerson = new LabelSubHeading();
  LabelSubHeading lRewards = new LabelSubHeading();
  LabelSubHeading lGift = new LabelSubHeading();
  LabelSubHeading lCoupons = new LabelSubHeading();
  GridBagLayout gridBagLayout = new GridBagLayout();
  /**
   * True only while cancelLayby runs its cancel payment.
   */
  boolean cancLayby = false;
  /**
   * True only while cancelSpecialOrder runs its cancel payment.
   */
  boolean cancSpecialOrder = false;
  LabelSubHeading lFeedBack = new LabelSubHeading();
  PosFrame frParent;
  LabelSubHeading lSalesRep = new LabelSubHeading();
  /**
   * When non-null and the table is not editable, payment() uses this line's net as the amount due
   * for layby and special-order payments instead of the table due.
   */
  StyleLine OldLBSOCancFee = null;
  LabelSubHeading lCust = new LabelSubHeading();
  LabelSubHeading lCustDets = new LabelSubHeading();
  /**
   * Customer search field; its listeners, cache and search key are set up only in frame type 10.
   */
  public HintTextField tfCust = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
  private SearchPanel custSearchPanel = new SearchPanel(tfCust);
  /**
   * Once a creditCheck call with setDolChecked true has reached the balance-over-limit test, that
   * test is skipped on every later non-account call on this panel.
   */
  boolean crDolChecked = false;
  /**
   * Shown as the customer order number in frame type 10 and as a reference in frame type 12.
   * pack() passes its text into the scan-pack dialog and, for pickup, copies it back.
   */
  StringField tfCustOrderNum = new StringField(30, TouchTextField.FontSize.LARGE);
  LabelSubHeading lCustOrderNum = new LabelSubHeading();
  StoreParams sParams;
  /**
   * Construct the panel
   */
  public PaSales(PosFrame pfrParent)
  {
    // The parent must be an FrSales: DoPayments is built from it by cast, and sParams is taken
    // from it. An exception in jbInit is only logged, so the panel can be left partly built.
    frParent = pfrParent;
    doPayments = new DoPayments((FrSales)frParent);
    sParams = frParent.sParams;
    try  {
      jbInit();
    }  catch  (Exception e)  {
      PosUtils.logError(e);
    }
  }
  /**
   * Component initialization
   *
   * @throws Exception
   */
  protected void jbInit() throws Exception {
    // The style table has to exist first: the totals model, the focus list and the table listener
    // below all refer to it.
    tblStyles = new StyleTable(frParent, null);

    GridBagConstraints panelOSBalanceConstraints = new GridBagConstraints(4, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
    GridBagConstraints lOSBalanceConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 0, 5, 10), 0, 0);
    GridBagConstraints tfOSBalanceConstraints = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 0, 5, 10), 0, 0);
    // The totals table has a single meaningful row; every row index other than 0 is blank. Which
    // columns carry totals depends on the frame type, and any frame type other than 1, 10 or 12
    // shows an empty row.
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
      public Object getValueAt(int row, int col) {
        if (row != 0) return "";
        switch (frParent.frameType) {
          case 1:
            switch (col) {
              case 0: return StoreParams.totalText; // Text
              // Frame type 1 counts quantity without fee lines; frame type 10 below uses the plain
              // quantity.
              case 4: return new PosDouble(tblStyles.getQtyIgnoreFees());
              case 10: return new PosDouble(tblStyles.getDisc());
              case 11: return new PosDouble(tblStyles.getDue());
              default: return "";
            }
          case 10:
            switch (col) {
              case 0: return StoreParams.totalText; // Text
              case 4: return new PosDouble(tblStyles.getQty());
              case 6: return new PosDouble(tblStyles.getDisc());
              case 7: return new PosDouble(tblStyles.getDue());
              default: return "";
            }
          case 12:
            switch (col) {
              case 0: return StoreParams.totalText; // Text
              // Frame type 12 shows outstanding, outstanding-packed, taken and pick-up quantities
              // in columns 4 to 8, before the discount and due in columns 12 and 13.
              case 4: return new PosDouble(tblStyles.getOutstandingQty());
              case 6: return new PosDouble(tblStyles.getOutstandingPackedQty());
              case 7: return new PosDouble(tblStyles.getTakenQty());
              case 8: return new PosDouble(tblStyles.getPickUpQty());
              case 12: return new PosDouble(tblStyles.getDisc());
              case 13: return new PosDouble(tblStyles.getDue());
              default: return "";
            }
          default:
            return "";
        }
      }
    };
    tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);

    // The panel is its own focus cycle. The traversal order comes from the component list v built
    // below, which differs by frame type.
    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<>();
    if (frParent.frameType == 10) {
    	v.add(tfCust);
    	v.add(tfCustOrderNum);
    	v.add(tfBarcode);
      v.add(tblStyles);
      v.add(frParent.paHead.signInButton);
    }
    if (frParent.frameType == 12) {
    	v.add(tfBarcode);
    	v.add(tfCustOrderNum);
      v.add(tblStyles);
      v.add(tfBarcode);
      v.add(frParent.paHead.signInButton);
    }
    else {
      v.add(tfBarcode);
      v.add(tblStyles);
      v.add(tfBarcode);
      v.add(frParent.paHead.signInButton);
    }
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
    // Every change to the style table model recomputes the total and the footer buttons through
    // update().
    tblStyles.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        update();
      }
    });
    this.setLayout(gridBagLayout);
    tfBarcode.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        tfBarcode_focusGained(e);
      }
    });
    tfBarcode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tfBarcode_actionPerformed(e);
      }
    });
    this.setPreferredSize(new Dimension(787, 271));
    lPerson.setLabelWidth(250);
    lPerson.setHorizontalAlignment(SwingConstants.RIGHT);
    lPerson.setVerticalAlignment(SwingConstants.CENTER);
    lRewards.setVisible(false);
    lRewards.setIcon(new ImageIcon(SP.sParams.imagepath + "RewardsIconSmall.png"));
    lRewards.setVerticalAlignment(SwingConstants.CENTER);
    lRewards.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        ((FrSales)frParent).promptForLoyaltyAmounts(true, false);
      }
    });
    lGift.setVisible(false);
    lGift.setIcon(new ImageIcon(SP.sParams.imagepath + "GiftIconSmall.png"));
    lGift.setVerticalAlignment(SwingConstants.CENTER);
    lGift.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        ((FrSales)frParent).promptForRewardsGift(true);
      }
    });
    lCoupons.setVisible(false);
    lCoupons.setIcon(new ImageIcon(SP.sParams.imagepath + "CouponIconSmall.png"));
    lCoupons.setVerticalAlignment(SwingConstants.CENTER);
    lCoupons.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        FrSales sales = (FrSales)frParent;
        if (sales.isLoggedIn(true)) {
          DlgApplyCoupon couponDlg = new DlgApplyCoupon(sales, sales.getCouponCode());
          couponDlg.setVisible(true);
          if (couponDlg.getAccepted())
            if (!couponDlg.getCode().trim().equalsIgnoreCase(sales.getCouponCode())) {
              sales.setCouponCode(couponDlg.getCode());
            }
        }
        sales.setFocus();
      }
    });
    lFeedBack.setLabelWidth(400);
    lSalesRep.setHorizontalAlignment(SwingConstants.RIGHT);
    pOSBalance.setLayout(gridBagLayout);
    pOSBalance.setVisible(false);
    tfOSBalance = new DecimalField(sParams.storeCurrency);
    tfOSBalance.setEnabled(false);
    tfOSBalance.setFieldWidth(110);
    lOSBalance.setHorizontalAlignment(SwingConstants.RIGHT);
    lOSBalance.setText(StoreParams.res.getString("OSBalance") + " ");
    panelPerson.add(lPerson, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
    panelPerson.add(lCoupons, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
    panelPerson.add(lGift, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
    panelPerson.add(lRewards, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    // tfClr, tfSize and the barcode panel are placed in the same grid cell (0,2). Both pickers are
    // hidden at the end of jbInit, so the barcode panel is what shows there.
    add(tfClr, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    add(tfSize, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    add(barcodeSearchPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    add(lFeedBack, new GridBagConstraints(2, 2, 2, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
    add(tfSecSearch, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
    add(panelPerson, new GridBagConstraints(4, 2, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Row 3 holds the style table and takes all spare height (weighty 1.0); the totals table sits
    // directly under it in row 4 with no vertical weight.
    add(tblStyles.getScrollPane(), new GridBagConstraints(0, 3, 6, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
    add(tblTotals.getScrollPane(), new GridBagConstraints(0, 4, 6, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
    add(lSalesRep, new GridBagConstraints(3, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

      // Frame-specific setup follows. Type 10 adds the customer header row and its searches; types
      // 12 and 1 add the held-sales field and the outstanding-balance panel.
      tfSecSearch.setVisible(false);
      if (frParent.frameType == 10) {
          lCust.setText(StoreParams.res.getString("Customer") + " ");
          lCustDets.setHorizontalAlignment(SwingConstants.RIGHT);
          tfCust.setFieldWidth(140);
          tfCustOrderNum.setFieldWidth(140);
          lCustOrderNum.setText(StoreParams.res.getString("Customer_Order_") + " ");
          // Both a search and a validate on the customer field run tfCust_actionSearch. Its
          // re-entry guard keeps one entry from being processed twice at the same time.
          tfCust.addBSearchListener(new BSearchListener() {
              public void actionSearch() {
                  tfCust_actionSearch();
              }

              public void actionShiftSearch() {
              }
          });
        tfCust.addBValidateListener(new BValidateListener() {
          public void actionValidate()
          {
            tfCust_actionSearch();
          }
        });
        tfCust.addFocusListener(new FocusAdapter()
        {
          public void focusGained(FocusEvent e)
          {
            tfCust_focusGained(e);
          }
        });
          add(lCust, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
          add(custSearchPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
          add(lCustOrderNum, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
          add(tfCustOrderNum, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
          add(lCustDets, new GridBagConstraints(4, 0, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 10), 0, 0));
          // The cache arguments are passed as given. The filter keeps customers with ACTIVE = 1
          // whose CUSTIDX does not appear in WHSE_CUST.
          tfCust.setCache(sParams.cacher, sParams.iconn, 421, "561", "", "C.\"ACTIVE\"=1 AND C.CUSTIDX NOT IN (SELECT CUSTIDX FROM WHSE_CUST)");
        tfCust.setSearchKey(KeyEvent.VK_F12);
        tfCust.searchWithEnter(true);
        // Lines cannot be edited in frame type 10 until a customer has been chosen;
        // tfCust_actionSearch makes the frame editable once a person is attached.
        tblStyles.setEditable(false);
        // Secondary search limited to transactions of type 556 where FAMT minus FPAID is above
        // zero, plus the store's warehouse reference filter.
        tfSecSearch.setCache(sParams.cacher, sParams.iconn, 461, "601,602,603", "", "A.FAMT-A.FPAID>0 AND H.TR_TYPE = 556" + sParams.sWhseRefSecWhereRETAIL);
      }
      else if (frParent.frameType == 12) {
          // The reference field appears only when no delivery methods exist or floor-to-door
          // orders are off. pack() uses the same test to hide the reference in the scan-pack
          // dialog.
          if (!hasDeliveryMethods || !SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS)) {
              tfCustOrderNum.setFieldWidth(140);
              lCustOrderNum.setText(StoreParams.res.getString("Reference_") + " ");
              add(lCustOrderNum, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
              add(tfCustOrderNum, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
          }
          add(tfHeldSales, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
          // Held-sales lookup in frame type 12 lists incomplete headers of type 714 that have no
          // payment rows; frame type 1 below uses types 239, 240 and 243 instead.
          tfHeldSales.setCache(sParams.cacher, 622, "887,888,889,890,891,892", "", "H.COMPLETE = 0 AND NOT EXISTS (SELECT 1 FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) AND H.TR_TYPE = 714");
          tfHeldSales.setVisible(false);
          tfSecSearch.hideSearchCols(new String [] { "'O' || W.STORENO || H.DOCKET_NUMBER", "R.CODE" });
          tfSecSearch.setSearchOrderBy("DESC");
          add(pOSBalance, panelOSBalanceConstraints);
          pOSBalance.add(lOSBalance, lOSBalanceConstraints);
          pOSBalance.add(tfOSBalance, tfOSBalanceConstraints);
      }
      else if (frParent.frameType == 1) {
          add(tfHeldSales, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
          tfHeldSales.setCache(sParams.cacher, 622, "887,888,889,890,891,892", "", "H.COMPLETE = 0 AND NOT EXISTS (SELECT 1 FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) AND H.TR_TYPE IN (239, 240, 243)");
          tfSecSearch.hideSearchCols(new String [] { "'L' || W.STORENO || H.TRANS_NUMBER", "R.CODE" });
          tfSecSearch.setSearchOrderBy("DESC");
          tfHeldSales.setVisible(false);
          tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Layby"));
          add(pOSBalance, panelOSBalanceConstraints);
          pOSBalance.add(lOSBalance, lOSBalanceConstraints);
          pOSBalance.add(tfOSBalance, tfOSBalanceConstraints);
      }
      // Both pickers start hidden; they occupy the barcode panel's grid cell.
      tfClr.setVisible(false);
      tfSize.setVisible(false);
  }

  /**
   * Checks whether the transaction in lastId has a payment row of type 850 and stores the answer
   * in the flag. With lastId 0 nothing is queried and the flag keeps its value, which update() has
   * already cleared. A query error is logged and leaves the flag false.
   */
  protected void checkTransactionForOpenPayPayments() {
    if (lastId > 0) {
      paidWithOpenpay = false;
      try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT (1) FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 850 AND VHIDX = " + lastId)) {
        if (sql.next())
          paidWithOpenpay = true;
      } catch (SQLException e) {
        PosUtils.logError(e);
      }
    }
  }

  /**
   * Queues insertStyleLine on the Swing event thread, so it runs after the current handler
   * returns, then puts the caret back in the barcode field with its text selected. The boolean
   * result is not used here.
   */
  private void insertStyleLineLater(String barcode) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        insertStyleLine(barcode);
        tfBarcode.requestFocus();
        tfBarcode.selectAll();
      }
    });
  }

  private boolean insertStyleLine(String barcode) {
    // Without a signed-in user the scan is discarded and the field cleared.
    if (!frParent.isLoggedIn(true)) {
      tfBarcode.clear();
      return false;
    }
    // An open cell edit is committed first, so the table is read with its pending value.
    if (tblStyles.isEditing())
      tblStyles.getCellEditor().stopCellEditing();
    // Lines may not be added to a transaction that already holds a payment of type 850.
    checkTransactionForOpenPayPayments();
    if (paidWithOpenpay) {
      DlgMessage.showMessage(frParent, StoreParams.res.getString("Openpay_Exchange_Denied_Error"),
          StoreParams.res.getString("Error"), 0);
      return false;
    }
    FrSales frSales = (FrSales)frParent;
    // Empty text and the invalid-barcode text never reach addEAN in this branch.
    if (!barcode.equals("") && !barcode.equals(StoreParams.invalidBarcode) && PosUtils.isProductBarcode(barcode)) {
      // Each guard below clears the field and refuses the item: a special order the table says
      // cannot be edited, a refund order, a web-order update, an order on hold, and an order owned
      // by another store as judged by checkChangeOrder.
      if (TransTypes.isSpecialOrder(frParent.transType) && !tblStyles.canEditSpecialOrder()) {
        Object [] objs = { "\n" };
        DlgMessage.showMessage(
            frParent,
            MessageFormat.format(StoreParams.res.getString("cant_modify_special_orders"), objs),
            StoreParams.res.getString("Stop"),
            0);
        tfBarcode.clear();
        return false;
      }
      if (((FrSales)frParent).isRefundFloorToDoorOrder()) {
        DlgMessage.showMessage(
            frParent,
            StoreParams.res.getString("cannot_insert_item_on_refund_order"),
            StoreParams.res.getString("Stop"),
            0);
        tfBarcode.clear();
        return false;
      }
      if (((FrSales)frParent).isWebOrderUpdate()) {
        DlgMessage.showMessage(
            frParent,
            MessageFormat.format(SP.getRS("cannot_insert_item_on_existing_web_order"), "\n"),
            SP.getRS("Stop"),
            0);
        tfBarcode.clear();
        return false;
      }
      if (((FrSales)frParent).isCustOrderOnHold()) {
        DlgMessage.showMessage(
            frParent,
            MessageFormat.format(SP.getRS("Cannot_insert_item_on_hold_order"), "\n"),
            SP.getRS("Stop"),
            0);
        tfBarcode.clear();
        return false;
      }
      if (!checkChangeOrder(frParent.transType)) {
        tfBarcode.clear();
        return false;
      }
      // addEAN returns -1 when it rejects the code, which leaves the invalid-barcode text selected
      // for the next scan. Its third argument is false only in frame type 10.
      if (tblStyles.addEAN(barcode, true, frParent.frameType != 10) == -1) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      tfBarcode.clear();
      return true;
    }
    else if (barcode != "" && !barcode.equals(StoreParams.invalidBarcode) && VoucherGatewayManager.getInstance().isValidGatewayVoucher(barcode)) {
      // Codes the voucher gateway accepts are added as lines through the same addEAN call, without
      // the order guards above.
      if (tblStyles.addEAN(barcode, true, frParent.frameType != 10) == -1) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      } else {
        tfBarcode.clear();
        return true;
      }
    }
    else if (barcode.length() > 3 && barcode.substring(0, 1).toUpperCase().equals("L")
            && frParent.vhidx == -1) {
      // Loyalty card: an L-prefixed code longer than three characters, considered only when no
      // saved transaction is loaded (vhidx -1). It is refused in frame type 10 and on special
      // orders the table will not let be edited.
      if (frParent.frameType == 10) {
	    tfBarcode.setText(StoreParams.invalidBarcode);
	    tfBarcode.selectAll();
    	return false;
      }
      if (TransTypes.isSpecialOrder(frParent.transType) && !tblStyles.canEditSpecialOrder()) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      if (!checkChangeOrder(frParent.transType)) {
        tfBarcode.clear();
        return false;
      }
      // The card must resolve to a person with a peridx; otherwise the invalid-barcode text is
      // shown and the current person is left unchanged.
      Element person = frSales.getPersonByLoyalty(barcode);
      if (!XMLUtils.hasValue(person, "peridx")) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      // The current person, all attached cards and all loyalty discounts are dropped before the
      // new card is added, so the sale carries only one customer's loyalty.
      frSales.person = new Element("person");
      frSales.clearAttachedLoyaltyCards();
      tblStyles.removeAllLoyalyDiscounts();
      frSales.addLoyalty(barcode, person);
      // When the card produced a person, all their cards are attached and tblStyles.beginUpdate
      // and endUpdate are called with nothing between them to refresh the table.
      if (frSales.getPerson().getAttribute("peridx") != null) {
        frSales.addAllLoyaltyCards(false);
        tblStyles.beginUpdate();
        tblStyles.endUpdate();
      }
      tfBarcode.clear();
      return true;
    }
    else if (barcode.length() > 2 && barcode.substring(0, 1).toUpperCase().equals("D")) {
      // D followed by at least two characters: the remainder goes to populate, e.g. D4711 calls
      // populate("4711", false). A false result shows the invalid-barcode text.
      if (!frSales.populate(barcode.substring(1), false)) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      tfBarcode.clear();
      return true;
    }
    else if (barcode.length() > 1 && barcode.substring(0, 1).toUpperCase().equals("I") &&
             !barcode.equals(StoreParams.invalidBarcode)) {
      if (!frSales.populate(barcode.substring(1), true, false)) {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
      tfBarcode.clear();
      return true;
    }
    else {
      PointsPartner match;
      // Points-partner codes are accepted only in frame types 1 and 12, and only when vhidx is -1
      // or docknum is null. getPartnerFromBarcode is evaluated last, so it runs only after the
      // cheaper tests pass, and it assigns match.
      if ((frParent.frameType == 1 || frParent.frameType == 12) &&
          (frParent.vhidx == -1 || frParent.docknum == null) &&
          !barcode.equals("") && !barcode.equals(StoreParams.invalidBarcode) &&
          (match = frSales.pointsPartners.getPartnerFromBarcode(barcode)) != null) {
        StringBuilder message = new StringBuilder();
        // setMembership fills message, which is shown as an error when it returns false and as a
        // success message when it returns true.
        if (!frSales.pointsPartners.setMembership(match, barcode, message)) {
          frParent.paHead.showErrorMessage(message.toString());
          tfBarcode.setText(StoreParams.invalidBarcode);
          tfBarcode.selectAll();
          return false;
        }
        tfBarcode.clear();
        frParent.paHead.showSuccessMessage(message.toString());
        return true;
      }
      else {
        tfBarcode.setText(StoreParams.invalidBarcode);
        tfBarcode.selectAll();
        return false;
      }
    }
  }

  /**
   * Enter in the barcode field: a wait cursor around a direct insertStyleLine call. Refocus and
   * select happen only on acceptance, because on rejection insertStyleLine has already set and
   * selected the invalid-barcode text.
   */
  protected void tfBarcode_actionPerformed(ActionEvent e)
  {
    frParent.setCursor(StoreParams.waitCursor);
    if (insertStyleLine(tfBarcode.getText())) {
      tfBarcode.requestFocus();
      tfBarcode.selectAll();
    }
    frParent.setCursor(StoreParams.normalCursor);
  }

  /**
   * Recomputes totalNet from the table and, only when it differs from the previous value, adjusts
   * the transaction type, reason code, lastId and footer buttons. The first line keeps the old
   * total for that comparison.
   */
  protected void update() {
    double due = totalNet;
    // An empty table sets the total to 0 without asking the table for its due.
    if (tblStyles.getRowCount() > 0)
      totalNet = tblStyles.getDue();
    else
      totalNet = 0;
    if (frParent.transType == 239 && frParent.transType != 558)
      tblStyles.checkShowSpecialOrderCols();
    // Special-order lines stay locked once the order has a docket number; in every other case the
    // table allows editing them.
    if (TransTypes.isSpecialOrder(frParent.transType) && frParent.docknum != null)
      tblStyles.setEditSpecialOrder(false);
    else
      tblStyles.setEditSpecialOrder(true);
    // Example: a type 242 transaction whose total moves from 100 to 80 becomes type 241 and gets
    // reason 568. A change away from 0 leaves the type at 242, because the old due must be
    // non-zero, but still sets reason 568.
    if (due != totalNet) {
      if (frParent.transType == 242 && due != 0)
        frParent.setTransType(241);
      else if (frParent.transType == 245 && due != 0)
        frParent.setTransType(244);
      if (frParent.transType == 242 || frParent.transType == 241)
        tblStyles.setReason("568");
      if (frParent.transType == 245 || frParent.transType == 244)
        tblStyles.setReason("644");
      // Any change in total discards the previous type-850 result. With lines present, the current
      // vhidx is recorded for the next check.
      lastId = 0;
      paidWithOpenpay = false;
      // With lines present the footer offers new layby, new special order and hold; with an empty
      // table the same three buttons switch to layby search, special-order search and recall, with
      // matching status messages.
      if (tblStyles.getRowCount() > 0) {
        lastId = frParent.getVhidx();
        ((PaSalesFoot)((FrSales)frParent).paFoot).bLayBy.setText(StoreParams.res.getString("F6_New_Layby"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bLayBy.setMessage(StatusBar.status_LaybyNew);
        ((PaSalesFoot)((FrSales)frParent).paFoot).bSpecialOrder.setText(StoreParams.res.getString("F5_NewSpecialOrder"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bSpecialOrder.setMessage(StatusBar.status_SpecialOrderNew);
        ((PaSalesFoot)((FrSales)frParent).paFoot).bHold.setText(StoreParams.res.getString("Hold_Sale"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bHold.setMessage(StatusBar.status_HoldSale);
      }
      else {
        ((PaSalesFoot)((FrSales)frParent).paFoot).bLayBy.setText(StoreParams.res.getString("F6_Layby"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bLayBy.setMessage(StatusBar.status_LaybySearch);
        ((PaSalesFoot)((FrSales)frParent).paFoot).bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
        ((PaSalesFoot)((FrSales)frParent).paFoot).bHold.setText(StoreParams.res.getString("Recall_Sale"));
        ((PaSalesFoot)((FrSales)frParent).paFoot).bHold.setMessage(StatusBar.status_RecallSale);
      }
      ((FrSales)frParent).setReturnEnabled();
      // The outstanding balance shows 0 when completing or cancelling an order; otherwise it is
      // the table due minus totPaidOrder, e.g. a due of 300 with 120 paid shows 180.
      if (((FrSales)frParent).lbsoComplete || ((FrSales)frParent).lbsoCancel)
        tfOSBalance.setText(0.0);
      else
        tfOSBalance.setText(tblStyles.getDue() - ((FrSales)frParent).totPaidOrder);
    }
  }

  /**
   * Applies one chosen discount reason to a chosen set of lines. Runs only with rows present and
   * no scope dialog already open. The scope comes from DlgDisc when more than one StyleLine
   * exists; with one StyleLine it is the selected lines without asking.
   */
  protected void addDisc() {
    if (tblStyles.getRowCount() > 0 && dlgDisc == null) {
      if (tblStyles.isEditing())
        tblStyles.getCellEditor().stopCellEditing();
      StringBuffer discType = new StringBuffer();
      int styleCnt = 0;
      // Only StyleLine rows are counted and later discounted; other row kinds in the table are
      // passed over.
      for (int i = 0; i < tblStyles.getRowCount(); i++) {
        if (tblStyles.getItemAt(i) instanceof StyleLine)
          styleCnt++;
      }
      if (styleCnt > 1)  {
        // DlgDisc writes its choice into discType. Any text other than "selected" or "all",
        // including an empty buffer, ends the method below without a discount.
        dlgDisc = new DlgDisc(frParent, true, discType);
        dlgDisc.setVisible(true);
        dlgDisc = null;
      }
      else
        discType.append("selected");
      Vector<StyleLine> styleLines = new Vector<>();
      if (discType.toString().equals("selected")) {
        int[] selRows = tblStyles.getSelectedRows();
        // With no rows selected only the first row is used, and only if it is a StyleLine.
        if (selRows.length == 0 && tblStyles.getRowCount() > 0) {
          if (tblStyles.getItemAt(0) instanceof StyleLine)
            styleLines.add((StyleLine)(tblStyles.getItemAt(0)));
        }
        else {
          for (int i = 0; i < selRows.length; i++)
            if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine)
              styleLines.add((StyleLine)(tblStyles.getItemAt(selRows[i])));
        }
      }
      else if (discType.toString().equals("all")) {
        for (int i = 0; i < tblStyles.getRowCount(); i++)
          if (tblStyles.getItemAt(i) instanceof StyleLine)
            styleLines.add((StyleLine)(tblStyles.getItemAt(i)));
      }
      else
        return;

      Discount discReas = null;
      Security.OverrideUser overrideUser = new Security.OverrideUser();

      // With several reasons the list repeats until the cashier cancels (null) or picks one that
      // is not manager-only or for which security 11122 passes, possibly through an override user.
      if (((FrSales)frParent).discTypes.size() > 1) {
        // The list is shown extra wide when any reason carries the no-further-discounts flag.
        boolean extraWide = false;
        for (Discount d : ((FrSales)frParent).discTypes) {
          if (d.getNoFurtherDiscounts()) {
            extraWide = true;
            break;
          }
        }

        Object [] discs = ((FrSales)frParent).discTypes.toArray();
        while ((discReas = (Discount)(DlgList.showDialog(frParent, StoreParams.res.getString("sel_disc"),
                                                         StoreParams.res.getString("Discount1"),
                                                         discs, discs[0],
                                                         extraWide))) != null &&
               discReas.getManagerOnly() &&
               !Security.hasSecurity(frParent, 11122L, frParent.getUser().getMemidx(), 0, true, overrideUser)) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Discount1"), -1, 0);
        }
      }
      else if (((FrSales)frParent).discTypes.size() == 1) {
        // A single reason is taken without a dialog if it is allowed; with no reasons discReas
        // stays null and the method returns below.
        Discount availableDisc = ((FrSales)frParent).discTypes.elementAt(0);
        if (!availableDisc.getManagerOnly() ||
            Security.hasSecurity(frParent, 11122L, frParent.getUser().getMemidx(), 0, true, overrideUser))
          discReas = availableDisc;
      }

      if (discReas == null)
        return;

      // A manager override is recorded as a SalesRep on the discount; without an override null is
      // passed.
      tblStyles.addDisc(discReas, styleLines, overrideUser.getUser() == null ? null : new SalesRep(overrideUser.getUser()));

      if (sParams.useDisplayDevice)
        sParams.displayDevice.discountChange(tblStyles.getDisc());
    }
  }

  protected Vector<Object> delLines() {
    return tblStyles.delLines();
  }

  /**
   * Starts a layby from the current lines, or opens the secondary search for type 240 when the
   * table quantity is not positive. Every failed check shows a message and returns before any
   * payment, and the finally block always clears processing.
   */
  protected void layby()
  {
    processing = true;
    try {
      if (tblStyles.getQty() > 0)  {
        if (tblStyles.isEditing())
          tblStyles.getCellEditor().stopCellEditing();
        // TillBalanceUtils.canTrade gates every money-taking action in this panel: layby, special
        // order, both cancels and payment.
        if (!TillBalanceUtils.canTrade()) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Error"), 0);
          return;
        }
        // Results 1 and 3 from checkTableForSpecialOrder bar a layby; specialOrder bars results 0
        // and 3 instead.
        int nCheck = tblStyles.checkTableForSpecialOrder();
        if (nCheck == 1 || nCheck == 3) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Error"), 0);
          return;
        }
        if (tblStyles.checkTableForGiftVouchers()) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_layby"), StoreParams.res.getString("Error"), 0);
          return;
        }
        // The recalled-product check is skipped while an order is being completed or cancelled.
        if (!((FrSales) frParent).lbsoCancel && !((FrSales) frParent).lbsoComplete)
          if (tblStyles.checkForRecalledProduct())
            return;

        // Under the retail rewards scheme, loyalty of type 787 or reward gifts on the lines bar a
        // layby.
        if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getLoyaltyTotal(787L) > 0.0) {
            DlgMessage.showMessage(frParent, SP.getRS("rewards_on_layby"), SP.getRS("Error"), 0);
            return;
        }
        
        if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getGifts().size() > 0) {
            DlgMessage.showMessage(frParent, SP.getRS("gifts_on_layby"), SP.getRS("Error"), 0);
            return;
        }

        // Minimum layby value: with a minimum of 50, a due of 49.99 is refused and the message
        // shows the minimum formatted in store currency.
        if (tblStyles.getDue() < sParams.getMinLbSale()) {
          Object [] objs = { sParams.storeCurrency.formatDetailNoScale(sParams.getMinLbSale()) };
          DlgMessage.showMessage(frParent,
                                 MessageFormat.format(StoreParams.res.getString("Layby_Minimum1"), objs),
                                 StoreParams.res.getString("Layby_Minimum"),
                                 0);
          return;
        }

        // The bag prompt applies only when the type is neither 242 nor 241; declining it returns
        // with the cursor and focus restored.
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BAGS)) {
          if (frParent.transType != 242 && frParent.transType != 241) {
            if (!continueAfterBagPrompt()) {
              frParent.setCursor(StoreParams.normalCursor);
              frParent.setFocus();
              return;
            }
          }
        }

        // A layby needs a person: the attach dialog opens, and the method stops if there is still
        // no peridx afterwards.
        if (((FrSales)frParent).getPerson().getAttribute("peridx") == null) {
          ((FrSales)frParent).attachPerson("", false);
          if (((FrSales)frParent).getPerson().getAttribute("peridx") == null)
            return;
        }
        // Same minimum test again, now applied to the due after the bag prompt and person dialogs
        // have run.
        if (tblStyles.getDue() < sParams.getMinLbSale()) {
          Object [] objs = { sParams.storeCurrency.formatDetailNoScale(sParams.getMinLbSale()) };
          DlgMessage.showMessage(frParent,
                                 MessageFormat.format(StoreParams.res.getString("Layby_Minimum1"), objs),
                                 StoreParams.res.getString("Layby_Minimum"),
                                 0);
          return;
        }

        if (((FrSales)frParent).getPerson().getAttribute("peridx") != null)  {
          // The admin fee is negated here and negated back for setOrderDepositDets. A non-zero fee
          // needs a configured fee SKU that builds a valid StyleLine, else the layby is refused.
          double lbAdminFee = sParams.getLBAdminFee(tblStyles.getDue()) * -1;
          if (lbAdminFee != 0) {
            if (sParams.lbAdminFeeSku <= 0) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(
                  frParent,
                  MessageFormat.format(StoreParams.res.getString("no_layby_admin_fee"), objs),
                  StoreParams.res.getString("Error"),
                  0);
              return;
            }
            StyleLine adminStyle = new StyleLine(sParams.lbAdminFeeSku, 1.0, sParams);
            if (!adminStyle.isValid()) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(
                  frParent,
                  MessageFormat.format(StoreParams.res.getString("layby_admin_fee_not_exported"), objs),
                  StoreParams.res.getString("Error"),
                  0);
              return;
            }
          }
          ((FrSales)frParent).updatePersonDisplayText();
          // Types 242 and 241 keep their type; any other becomes 240 and records this store as the
          // origin warehouse.
          if (frParent.transType != 242 && frParent.transType != 241) {
            frParent.setTransType(240);
            ((FrSales)frParent).setFromWidx(sParams.getStoreIdx());
          }
          lFeedBack.setText(StoreParams.res.getString("Layby"));
          // The title starts as the layby text. The due date comes from the store's layby term,
          // the first payment date is set only if not yet set, and a non-null due date is appended
          // to the title.
          String title = StoreParams.res.getString("Layby");
          ((FrSales)frParent).dueDate = sParams.getLDueDate(((FrSales)frParent).dateCalc);
          if (((FrSales)frParent).nextPayDate == null)
            ((FrSales)frParent).setPaymentDate();
          if (((FrSales)frParent).dueDate != null) {
            PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp(((FrSales)frParent).dueDate.getTime()),
                                                                  3, 3, 0);
            title += StoreParams.res.getString("_Due") + " " + dateFormatter.toString();
          }
          doPayments.setOrderDepositDets(tblStyles.getDue(), -lbAdminFee);
          doPayments.doPayment(title, frParent.transType);
          frParent.setCursor(StoreParams.normalCursor);
          // After doPayment the type goes back to 239 and the feedback label is cleared; the
          // boolean result of doPayment is not read.
          frParent.setTransType(239);
          lFeedBack.setText("");
        }
      }
      else
        ((FrSales)frParent).secSearch(240, "");
    }
    finally {
      processing = false;
    }
  }

  /**
   * Mirror of layby for special orders, with its own security right 11135, its own bars and
   * admin-fee SKU, and no minimum value, bag prompt or due date. A non-positive table quantity
   * opens the secondary search for type 243 instead.
   */
  protected void specialOrder()
  {
    processing = true;
    try {
      if (tblStyles.getQty() > 0) {
        if (!frParent.hasSecurity(11135L, 0)) {
          DlgMessage.showMessage(
              frParent,
              StoreParams.res.getString("no_create_special_orders_security"),
              StoreParams.res.getString("Error"),
              0);
          return;
        }
        if (tblStyles.isEditing())
          tblStyles.getCellEditor().stopCellEditing();
        if (!TillBalanceUtils.canTrade()) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Error"), 0);
          return;
        }
        int nCheck = tblStyles.checkTableForSpecialOrder();
        if (nCheck == 0 || nCheck == 3) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("no_special_order"), StoreParams.res.getString("Error"), 0);
          return;
        }
        if (tblStyles.checkTableForGiftVouchers()) {
          DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_special_order"), StoreParams.res.getString("Error"), 0);
          return;
        }
        if (!((FrSales) frParent).lbsoCancel && !((FrSales) frParent).lbsoComplete)
          if (tblStyles.checkForRecalledProduct())
            return;
        
        if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getLoyaltyTotal(787L) > 0.0) {
            DlgMessage.showMessage(frParent, SP.getRS("rewards_on_special_order"), SP.getRS("Error"), 0);
            return;
        }
        
        if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getGifts().size() > 0) {
            DlgMessage.showMessage(frParent, SP.getRS("gifts_on_special_order"), SP.getRS("Error"), 0);
            return;
        }

        if (((FrSales)frParent).getPerson().getAttribute("peridx") == null) {
          ((FrSales)frParent).attachPerson("", false);
          if (((FrSales)frParent).getPerson().getAttribute("peridx") == null)
            return;
        }

        if (((FrSales)frParent).getPerson().getAttribute("peridx") != null) {
          double specialOrdAdminFee = sParams.getSpecOrdAdminFee(tblStyles.getDue()) * -1;
          if (specialOrdAdminFee != 0) {
            if (sParams.specOrdAdminFeeSku <= 0) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(
                  frParent,
                  MessageFormat.format(StoreParams.res.getString("no_special_order_admin_fee"), objs),
                  StoreParams.res.getString("Error"),
                  0);
              return;
            }
            StyleLine adminStyle = new StyleLine(sParams.specOrdAdminFeeSku, 1.0, sParams);
            if (!adminStyle.isValid()) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(
                  frParent,
                  MessageFormat.format(StoreParams.res.getString("special_order_admin_fee_not_exported"), objs),
                  StoreParams.res.getString("Error"),
                  0);
              return;
            }
          }
          ((FrSales)frParent).updatePersonDisplayText();
          if (frParent.transType != 245 && frParent.transType != 244) {
            frParent.setTransType(243);
            ((FrSales)frParent).setFromWidx(sParams.getStoreIdx());
          }
          lFeedBack.setText(StoreParams.res.getString("SpecialOrder"));
          String title = StoreParams.res.getString("SpecialOrder");
          // Unlike layby, null old tenders are passed to DoPayments before the payment runs.
          doPayments.setOrderDepositDets(tblStyles.getDue(), -specialOrdAdminFee);
          doPayments.setXMLOldRetTranPs(null);
          doPayments.doPayment(title, frParent.transType);
          frParent.setCursor(StoreParams.normalCursor);
          frParent.setTransType(239);
          lFeedBack.setText("");
        }
      }
      else
        ((FrSales)frParent).secSearch(243, "");
    }
    finally {
      processing = false;
    }
  }

  /**
   * Opens the secondary search for type 714.
   */
  protected void searchCustOrders() {
    ((FrSales)frParent).secSearch(714, "");
  }


  /**
   * Cancels an order of type 242 or 241 that belongs to this store and whose table is editable. It
   * zeroes all quantities, charges a cancellation fee capped at what has been paid, runs the
   * cancel payment, then calls the no-argument setQtys and puts the type back if needed.
   */
  protected void cancelLayby() {
    processing = true;
    try {
      if (!TillBalanceUtils.canTrade()) {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
        return;
      }
      // An order owned by another store is refused with a message; any other type, or a table that
      // cannot be edited, returns without a message.
      if ((frParent.transType == 242 || frParent.transType == 241) &&
          ((FrSales)frParent).getFromWidx() != sParams.getStoreIdx()) {
        DlgMessage.showMessage(frParent,
                               StoreParams.res.getString("layby_cancel_message"),
                               StoreParams.res.getString("layby_cancel_title"),
                               2);
        return;
      }
      if ((frParent.transType != 242 && frParent.transType != 241) ||
          !tblStyles.isEditable())
        return;
      if (tblStyles.isEditing())
        tblStyles.getCellEditor().stopCellEditing();
      // The admin fee already on the order is taken out of the fee basis and passed separately to
      // DoPayments.
      double lbAdminFee = 0;
      StyleLine lbAdminFeeStyle = tblStyles.getStyle(sParams.lbAdminFeeSku);
      if (lbAdminFeeStyle != null)
        lbAdminFee = lbAdminFeeStyle.getNet();
      double nPaid = 0;
      // The amount already paid comes from the payments children of transRoot, summed by
      // getLBSOPaid.
      if (((FrSales)frParent).transRoot != null && ((FrSales)frParent).transRoot.getChildren("payments") != null) {
        List<?> oldTenders = ((FrSales)frParent).transRoot.getChildren("payments");
        nPaid = getLBSOPaid(oldTenders);
      }
      // Example: due 220 with a 20 admin line gives a basis of 200. If getLBCancFee(200) is 25,
      // cancFee is -25, and with only 15 paid it is capped to -15. With nothing paid the fee
      // becomes 0 and no fee SKU is needed.
      double cancFee = sParams.getLBCancFee(tblStyles.getDue() - lbAdminFee) * -1;
      if (cancFee * -1 > nPaid)
        cancFee = nPaid * -1;
      if (cancFee != 0) {
        // A non-zero fee needs a configured fee SKU that builds a valid StyleLine; otherwise the
        // cancel stops before anything changes.
        if (sParams.lbCancFeeSku <= 0) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(frParent,
                                 MessageFormat.format(StoreParams.res.getString("no_layby_canc_fee"),
                                                      objs), "Error", 0);
          return;
        }
        StyleLine cancStyle = new StyleLine(sParams.lbCancFeeSku, 1.0, sParams);
        if (!cancStyle.isValid()) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(frParent,
                                 MessageFormat.format(StoreParams.res.getString("layby_canc_fee_not_exported"),
                                                      objs), "Error", 0);
          return;
        }
      }
      frParent.setCursor(StoreParams.waitCursor);
      // This flag and the frame's layby-cancelling flag are true only while the cancel payment
      // runs, and both are cleared after it.
      cancLayby = true;
      ((FrSales)frParent).setLaybyCancelling(true);
      int transtype = frParent.transType;
      frParent.setTransType(241);
      // All quantities go to zero before doPayment, which receives the positive fee, the admin fee
      // and transRoot.
      tblStyles.setQtys(0.0);
      frParent.setCursor(StoreParams.normalCursor);
      doPayments.setOrderCancelDets( -cancFee, lbAdminFee, ((FrSales)frParent).transRoot);
      doPayments.doPayment(StoreParams.res.getString("Cancel_Layby"), frParent.transType);
      ((PaSales)frParent.paBody)
          .tblStyles.setQtys();
      // If the type is still 241 and was something else before, the original type is restored.
      if (transtype != frParent.transType && frParent.transType == 241)
        frParent.setTransType(transtype);
      cancLayby = false;
      ((FrSales)frParent).setLaybyCancelling(false);
      frParent.setFocus();
    }
    finally {
      processing = false;
    }
  }

  /**
   * Same flow as cancelLayby for orders of type 245 or 244, with security 11135 required first and
   * the special-order admin and cancellation fee SKUs. Unlike cancelLayby it sets no frame-level
   * cancelling flag.
   */
  protected void cancelSpecialOrder()
  {
    processing = true;
    try {
      if (!frParent.hasSecurity(11135L, 0)) {
        DlgMessage.showMessage(
            frParent,
            StoreParams.res.getString("no_cancel_special_orders_security"),
            StoreParams.res.getString("Stop"),
            0);
        return;
      }
      if (!TillBalanceUtils.canTrade()) {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
        return;
      }
      if ((frParent.transType == 245 || frParent.transType == 244) &&
          ((FrSales)frParent).getFromWidx() != sParams.getStoreIdx()) {
        DlgMessage.showMessage(
            frParent,
            StoreParams.res.getString("specialorder_cancel_message"),
            StoreParams.res.getString("specialorder_cancel_title"),
            2);
        return;
      }
      if ((frParent.transType != 245 && frParent.transType != 244) ||
          !tblStyles.isEditable())
        return;
      if (tblStyles.isEditing())
        tblStyles.getCellEditor().stopCellEditing();
      double spAdminFee = 0;
      StyleLine spAdminFeeStyle = tblStyles.getStyle(sParams.specOrdAdminFeeSku);
      if (spAdminFeeStyle != null)
        spAdminFee = spAdminFeeStyle.getNet();
      double nPaid = 0;
      if (((FrSales)frParent).transRoot != null && ((FrSales)frParent).transRoot.getChildren("payments") != null) {
        List<?> oldTenders = ((FrSales)frParent).transRoot.getChildren("payments");
        nPaid = getLBSOPaid(oldTenders);
      }
      double cancFee = sParams.getSpecOrdCancFee(tblStyles.getDue() - spAdminFee) * -1;
      if (cancFee * -1 > nPaid)
        cancFee = nPaid * -1;
      if (cancFee != 0) {
        if (sParams.specOrdCancFeeSku <= 0) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(
              frParent,
              MessageFormat.format(StoreParams.res.getString("no_special_order_canc_fee"), objs),
              StoreParams.res.getString("Error"),
              0);
          return;
        }
        StyleLine cancStyle = new StyleLine(sParams.specOrdCancFeeSku, 1.0, sParams);
        if (!cancStyle.isValid()) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(
              frParent,
              MessageFormat.format(StoreParams.res.getString("special_order_canc_fee_not_exported"), objs),
              StoreParams.res.getString("Error"),
              0);
          return;
        }
      }
      frParent.setCursor(StoreParams.waitCursor);
      cancSpecialOrder = true;
      int transtype = frParent.transType;
      frParent.setTransType(244);
      tblStyles.setQtys(0.0);
      frParent.setCursor(StoreParams.normalCursor);
      doPayments.setOrderCancelDets( -cancFee, spAdminFee, ((FrSales)frParent).transRoot);
      doPayments.doPayment(StoreParams.res.getString("Cancel_Special_Order"), frParent.transType);
      ((PaSales)frParent.paBody)
          .tblStyles.setQtys();
      if (transtype != frParent.transType && frParent.transType == 244)
        frParent.setTransType(transtype);
      cancSpecialOrder = false;
      frParent.setFocus();
    }
    finally {
      processing = false;
    }
  }

  /**
   * Sums the text of every tender element under each payments element, skipping payment types 456,
   * 457, 642, 643 and 647. A tender without payment_typeidx counts as type 0 and is included.
   * Example: tenders of 50 (type 1) and 10 (type 456) give 50. A bad element is logged and the
   * rest of that payments element is skipped, keeping what was already summed.
   */
  protected double getLBSOPaid(List<?> oldTenders) {
    double nPayAmt = 0;
    Iterator<?> payments = oldTenders.iterator();
    while (payments.hasNext()) {
      try {
        Element nextPayments = (Element)payments.next();
        Iterator<?> tender = nextPayments.getChildren().iterator();
        while (tender.hasNext()) {
          Element nextTender = (Element)tender.next();
          Attribute rcidx = nextTender.getAttribute("payment_typeidx");
          long nPayType = 0;
          if (rcidx != null)
            nPayType = rcidx.getLongValue();

          // Some payment types are not counted towards the amount paid
          if (nPayType != 456 && nPayType != 457 &&
              nPayType != 642 &&
              nPayType != 643 &&
              nPayType != 647)
            nPayAmt += PosUtils.doubleValInternal(nextTender.getText());
        }
      }
      catch (Exception e) {
          PosUtils.logError(e);
      }
    }

    return nPayAmt;
  }

		/**
		 * Checkout for every frame type. After trade, sales-rep and bag checks, a transaction path
		 * runs when the frame type is 12 or 10, the table has rows, or a docket number exists;
		 * otherwise an account payment is taken for the attached person. Each failed check resets
		 * cursor and focus and returns before any payment.
		 */
		protected void payment() {
			processing = true;
			// The lock and modified flags start false for each attempt.
			orderLocked = false;
			orderModified = false;
			try {
				FrSales frSales = (FrSales) frParent;
				// The order timestamp is read before any dialog, so
				// updateCustomerOrderModifiedStatus reports the order as it stood when payment
				// began.
				String currentOrderTimeStamp = GetCurrentOrderTimeStamp();
				if (!TillBalanceUtils.canTrade()) {
					DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
							StoreParams.res.getString("Stop"), 0);
					return;
				}

                if (!SalesRep.isSalesRepValid(frSales.salesRep)) {
                    DlgMessage.showMessage(frParent, SP.getRS("invalid_sales_rep"),
                            SP.getRS("Stop"), 0);
                    return;
                }

                // itemBought is true when at least one line has a positive quantity, so a pure
                // return never gets the bag prompt.
                boolean itemBought = false;
                for (StyleLine sl : tblStyles.getStyleLines()) {
                    if (sl.getQty() > 0) {
                        itemBought = true;
                        break;
                    }
                }

                if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BAGS)
                        && frParent.transType == 239
                        && itemBought) {
                    if (!continueAfterBagPrompt()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }

				if (frSales.frameType == 12 || frSales.frameType == 10
						|| tblStyles.getRowCount() > 0 || frParent.docknum != null) {
					// Returns without a message when every quantity is zero, unless a docket
					// number exists.
					if (!tblStyles.allZeroQtys() || frParent.docknum != null) {
						frParent.setCursor(StoreParams.waitCursor);
						if (tblStyles.isEditing())
							tblStyles.getCellEditor().stopCellEditing();
						// Recalled products are checked for type 239 without a docket number, and
						// for layby, special-order and customer-order types that are neither
						// completing nor cancelling.
						if ((frParent.transType == 239 && frParent.docknum == null) ||
								((TransTypes.isLayby(frParent.transType) || TransTypes.isSpecialOrder(frParent.transType) || TransTypes.isCustOrder(frParent.transType)) &&
								!frSales.lbsoCancel && !frSales.lbsoComplete)) {
							if (tblStyles.checkForRecalledProduct()) {
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
						}
						if (tblStyles.checkForGiftVouchersWithZeroPrice()) {
							DlgMessage.showMessage(frParent, StoreParams.res.getString("GiftVoucherZeroPrice"), 
									StoreParams.res.getString("Stop"), 0);
							frParent.setCursor(StoreParams.normalCursor);
							frParent.setFocus();
							return;
						}
						// Computed once and used both for the type 239 test here and for the
						// order-type tests further down.
						int nCheck = tblStyles.checkTableForSpecialOrder();
						if (frParent.transType == 239) {
							if (nCheck == 1 || nCheck == 3) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							                                    
			                // An exchange is refused when hasAfterpayHistory finds that history on
			                // transRoot.
			                if (frSales.isExchange() && doPayments.hasAfterpayHistory(frSales.transRoot)) {
			                    DlgMessage.showMessage(frParent, SP.getRS("afterpay_no_exchange"), SP.getRS("Payment"), 0);
			                    frParent.setCursor(StoreParams.normalCursor);
			                    frParent.setFocus();
			                    return;
			                }

							// Returns with a negative quantity can be forced to have a customer.
							// The method stops if none is chosen or if attaching loaded a
							// different transaction, detected by a change of vhidx.
							if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.FORCE_CUSTOMER_ENTRY_FOR_RETURNS)
									&& tblStyles.hasNegQtys()
									&& frSales.getPerson().getAttribute("peridx") == null) {
								long startVhidx = frParent.vhidx;
								frSales.attachPerson("", true);
								if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
							}

							// Optional person prompt: skipping it is allowed, but a change of
							// vhidx during the dialog still aborts the payment.
							if (sParams.promptForPerson == 1 && (frParent.vhidx == -1 || frParent.docknum == null) &&
									(frSales.getPerson().getAttribute("peridx") == null)) {
								long startVhidx = frParent.vhidx;
								frSales.attachPerson("", false);
								if (frParent.vhidx != startVhidx) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
							}
						}
						else if (frParent.transType == 714) {
							// Type 714 requires a person, with the same vhidx-change guard.
							if (frSales.getPerson().getAttribute("peridx") == null) {
								long startVhidx = frParent.vhidx;
								frSales.attachPerson("", false);
								if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
							}
							// With delivery methods and floor-to-door orders enabled, the options
							// dialog chooses pickup, delivery or split, prefilled from the person
							// unless the delivery info was edited by hand. Otherwise the option is
							// forced to pickup.
							if (hasDeliveryMethods && SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS)) {
								if (frSales.getPerson() != null) {
									if (!frSales.deliveryInfo.isUserEdited()) {
										frSales.deliveryInfo.populateFromPerson(frSales.getPerson());
									}
								}
								DlgDeliveryOptions typeDlg = new DlgDeliveryOptions(frParent, frSales.deliveryInfo, tblStyles.getOutstandingStockedQty());
								typeDlg.setVisible(true);
								boolean result = typeDlg.getResult();
								if (!result) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
								else {
									// Choices other than split settle the ship-from location now;
									// split settles it after packing below.
									if (frSales.deliveryInfo.getDeliveryOption() != DeliveryInfo.DeliveryOptions.SPLIT) {
										if (!getShipFromLocation(frSales)) {
											frParent.setCursor(StoreParams.normalCursor);
											frParent.setFocus();
											return;
										}
									}
								}
							}
							else {
							    frSales.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
							}
							// Pickup and split need a successful pack followed by a ship-from
							// choice; pure delivery clears any packed quantities instead.
							if (frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP || frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT) {
								if (!pack()) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
								else {
									if (!getShipFromLocation(frSales)) {
										frParent.setCursor(StoreParams.normalCursor);
										frParent.setFocus();
										return;
									}
								}
							}
							else {
								tblStyles.clearPacked();
							}
							if (frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT) {
								// Quantity to deliver is stocked outstanding minus stocked
								// pick-up, e.g. 5 outstanding with 2 picked up leaves 3.
								int totalOutstQty = tblStyles.getOutstandingStockedQty();
								int deliverQty = totalOutstQty - tblStyles.getPickupStockedQty();
							    try (DeliveryInfoDlg deliveryInfoDlg = new DeliveryInfoDlg(frParent, frSales.deliveryInfo, deliverQty, totalOutstQty)){
							      deliveryInfoDlg.setVisible(true);
							      boolean result = deliveryInfoDlg.getResult();
							      if (!result) {
							        frParent.setCursor(StoreParams.normalCursor);
							        frParent.setFocus();
							        return;
							      }
							    } catch (Exception e) {
							      // An exception from the delivery dialog is logged and the flow
							      // continues to the freight line.
							      PosUtils.logError(e);
							    }
							    // The chosen method's price becomes the freight line through
							    // addFreight; a price of 0 removes any existing freight line.
							    addFreight(frSales.deliveryInfo.getDeliveryMethod().getPrice().doubleValue());
							}
						}
						else if (frParent.transType == 715) {
							// Type 715 needs the owning warehouse to exist locally unless this
							// store is the owner.
							long ownerWidx = frSales.getOwnerWidx();
							if (ownerWidx > 0 && ownerWidx != sParams.getStoreIdx() && !OmniChannel.warehouseExistsLocally(ownerWidx)) {
								DlgMessage.showMessage(frParent, SP.getRS("Owner_Not_Exists_Local"), SP.getRS("Error"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							// Refund orders cancel items, cancel non-stocked lines when no stocked
							// quantity is left outstanding, then reassign items for the refund.
							// Other 715 updates pack only when this store is the origin warehouse.
							if (frSales.isRefundFloorToDoorOrder()) {
								if (!cancelItems()) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
								else {
									if (tblStyles.getStockedOutstandingQty() == 0) {
										tblStyles.cancelNonStocked();
									}
									if (!frSales.reassignItemsForRefund()) {
										frParent.setCursor(StoreParams.normalCursor);
										frParent.setFocus();
										return;
									}
								}
							}
							else {
					            if (frSales.getFromWidx() == sParams.getStoreIdx()) {
					                if (!pack()) {
					                    frParent.setCursor(StoreParams.normalCursor);
					                    frParent.setFocus();
					                    return;
					                }
					            }
							}
						}

						// The loyalty-amount prompt runs automatically only when that system
						// setting is on.
						if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.AUTO_PROMPT_FOR_LOYALTY_AMOUNT)) {
							frSales.promptForLoyaltyAmounts(false, true);
						}

                        // Example: an account with 3 available gifts and 1 already on the lines
                        // leaves 2. Choosing the first button opens the gift prompt and payment
                        // stops, so it must be started again.
                        if (RewardsUtils.usingAp21RetailRewards() && (frParent.transType == 239 || frParent.transType == 714) && frSales.getPerson().getAttribute("peridx") != null) {
                            int availableGifts = 0;
                            if (frSales.rewardsApiManager.getAccount() != null) {
                                availableGifts = frSales.rewardsApiManager.getAccount().getAvailableGifts().size() - tblStyles.getGifts().size();
                            }
                            if (availableGifts > 0) {
                                if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Gift_Available"),
                                        StoreParams.res.getString("Gift_Available_Title"), 0, 1) == 0) {
                                    frSales.promptForRewardsGift(true);
                                    frParent.setCursor(StoreParams.normalCursor);
                                    frParent.setFocus();
                                    return;
                                }
                            }
                        }

                        // Redemption for attached cards is requested before the tax lookup and
                        // before due is read.
                        frSales.attachedLoyaltyCards.requestRewardsRedemption(frSales);

                        // A failed external tax lookup aborts the payment; due is read only after
                        // the lookup.
                        if (!tblStyles.externalTaxLookup(true)) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

						double due = tblStyles.getDue();

                        // Points-partner prompt only for types 239 and 714 with a positive due,
                        // the always-prompt setting, no partner yet, and vhidx -1 or no docket
                        // number.
                        if ((frParent.transType == 239 || frParent.transType == 714)
                                && due > 0
                                && frSales.pointsPartners.isAlwaysPrompt() &&
                            (frParent.vhidx == -1 || frParent.docknum == null) &&
                            frSales.pointsPartners.getCurrentPartner() == null) {
                            frSales.pointsPartners.promptForMembershipNumber(frSales);
                        }

						String title = StoreParams.res.getString("Payment");
						double lbsoAdminFee = 0;
						// Order-type specifics follow: title, admin fee taken from the existing
						// fee line, and the same bars as when the order was created.
						if (TransTypes.isLayby(frParent.transType)) {
							if (nCheck == 1 || nCheck == 3) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (tblStyles.checkTableForGiftVouchers()) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_layby"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							StyleLine lbAdminFeeStyle = tblStyles.getStyle(sParams.lbAdminFeeSku);
							if (lbAdminFeeStyle != null)
								lbsoAdminFee = lbAdminFeeStyle.getNet();
							title = StoreParams.res.getString("Layby");
							// The due date in the title and the first payment date apply only
							// while the layby is not being completed.
							if (!frSales.lbsoComplete) {
								if (frSales.dueDate != null) {
									PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp(frSales.dueDate.getTime()),
												3, 3, 0);
									title += StoreParams.res.getString("_Due") + " " + dateFormatter.toString();
								}
								if (frSales.nextPayDate == null)
									frSales.setPaymentDate();
							}
							// A locked table with OldLBSOCancFee set pays that line's net instead
							// of the table due.
							if (!tblStyles.isEditable() && OldLBSOCancFee != null)
								due = OldLBSOCancFee.getNet();
						}
						else if (TransTypes.isSpecialOrder(frParent.transType)) {
							if (nCheck == 0 || nCheck == 3) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("no_special_order"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (tblStyles.checkTableForGiftVouchers()) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_special_order"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							StyleLine specOrdAdminFeeStyle = tblStyles.getStyle(sParams.specOrdAdminFeeSku);
							if (specOrdAdminFeeStyle != null)
								lbsoAdminFee = specOrdAdminFeeStyle.getNet();
							title = StoreParams.res.getString("SpecialOrder");
							if (!tblStyles.isEditable() && OldLBSOCancFee != null)
								due = OldLBSOCancFee.getNet();
						}
						else if (frParent.frameType == 10) {
							// Frame type 10 needs a customer. For a transaction with no transnum
							// the prices are refreshed online, and due is read again from the
							// repriced table.
							if (nCheck == 1 || nCheck == 3) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (frParent.docknum == null && tblStyles.checkForRecalledProduct()) {
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (frSales.getPerson().getAttribute("peridx") == null) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("enter_cust"),
									StoreParams.res.getString("no_cust"), 2);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (frParent.transnum == null) {
								if (!refresh(true)) {
									frParent.setCursor(StoreParams.normalCursor);
									frParent.setFocus();
									return;
								}
								else
									due = tblStyles.getDue();
							}
						}
						else if (frParent.frameType == 12) {
							if (nCheck == 1 || nCheck == 3) {
								DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"), 0);
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (frParent.docknum == null && tblStyles.checkForRecalledProduct()) {
								frParent.setCursor(StoreParams.normalCursor);
								frParent.setFocus();
								return;
							}
							if (!frSales.isRefundFloorToDoorOrder()) {
                                // Store despatch: non-stocked lines are packed first. With
                                // outstanding quantity the order must belong to this store and
                                // something stocked must be packed, and either right 2781 or a
                                // fully packed order is needed before the despatch dialog.
                                if (frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH) {
                                    tblStyles.packNonStocked();
                                }
                                if (frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH && tblStyles.getOutstandingQty() > 0) {
                                    if (checkChangeOrder(frParent.transType)) {
                                        tblStyles.clearPickUp();
                                        if (tblStyles.getCustOrdPackedStkQty() == 0) {
                                            DlgMessage.showMessage(frParent, StoreParams.res.getString("Nothing_Packed"), StoreParams.res.getString("Stop"), 0);
                                            frParent.setCursor(StoreParams.normalCursor);
                                            frParent.setFocus();
                                            return;
                                        }
                                        if (frParent.getSecurity(2781L)[0]
                                                || tblStyles.getOutstandingPackedQty() == tblStyles.getOutstandingQty()
                                           ) {
                                            // Everything still outstanding is set to pick up
                                            // before the goods, non-stocked and freight values are
                                            // handed to despatchInfo.
                                            tblStyles.pickupRemaining();
                                            IDespatcher despatcher = DespatchFactory.getDespatcher(
                                                    String.valueOf(frParent.vhidx)
                                            );
                                            // No despatcher or one without credentials stops the
                                            // payment before any dialog.
                                            if (despatcher == null) {
                                                frParent.setCursor(StoreParams.normalCursor);
                                                frParent.setFocus();
                                                return;
                                            }
                                            if (!despatcher.hasCredentials()) {
                                                DlgMessage.showMessage(frParent, StoreParams.res.getString("Despatch_Interface_Has_No_Credentials"), StoreParams.res.getString("Stop"), 0);
                                                frParent.setCursor(StoreParams.normalCursor);
                                                frParent.setFocus();
                                                return;
                                            }
                                            frSales.despatchInfo.setGoodsValue( tblStyles.getPickupDue() );
                                            frSales.despatchInfo.setNonStockedValue( tblStyles.getNonStockedDue() );
                                            frSales.despatchInfo.setFreightValue( tblStyles.getFreightValue() );
                                            DlgPacking dlgPacking = new DlgPacking(
                                                    frParent,
                                                    frSales.despatchInfo,
                                                    despatcher
                                            );
                                            dlgPacking.setVisible(true);
                                            // A failed despatch undoes the pick-up through
                                            // custOrderClearPickUp and stops the payment.
                                            if (!frSales.despatchInfo.getDespatchSuccessful()) {
                                                custOrderClearPickUp();
                                                frParent.setCursor(StoreParams.normalCursor);
                                                frParent.setFocus();
                                                return;
                                            }
                                            else {
                                                // Successful: show booking summary dialog
                                                if (despatcher.showBookingSummary()) {
                                                    DlgBookingSummary dlgBookingSummary = new DlgBookingSummary(frParent, frSales.despatchInfo, despatcher);
                                                    dlgBookingSummary.setVisible(true);
                                                }
                                            }

                                            // Marks the order as modified only after a successful
                                            // despatch.
                                            orderModified = true;
                                        }
                                        else {
                                            DlgMessage.showMessage(frParent, StoreParams.res.getString("Must_Pack_All"), StoreParams.res.getString("Stop"), 0);
                                            frParent.setCursor(StoreParams.normalCursor);
                                            frParent.setFocus();
                                            return;
                                        }

                                    } else {
                                        frParent.setCursor(StoreParams.normalCursor);
                                        frParent.setFocus();
                                        return;
                                    }
                                } else if (!frSales.isRefundFloorToDoorOrder() && frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchInfo.DespatchType.CUSTOMER_PICKUP &&
                                                        frSales.despatchInfo.getTransactionModifiedStatus() == DespatchInfo.OrderModifiedStatus.ORDER_MODIFIED) {
                                    // A customer-pickup order that despatchInfo reports as
                                    // modified is voided instead of paid.
                                    DlgMessage.showMessage(frParent,
                                                           StoreParams.res.getString("Order_Modified_Message"),
                                                           StoreParams.res.getString("Order_Modified"),
                                                           0);
                                    frParent.voidTrans(false);
                                    frParent.setCursor(StoreParams.normalCursor);
                                    return;
                                }
							}
							title = StoreParams.res.getString("Customer_Order");
						}
						
						// A coupon that no line used is reported and its code cleared before
						// payment.
						if(frSales.getCoupon() != null){
							if(!tblStyles.isCouponUsed()){
								DlgMessage.showMessage(frParent,
			                           SP.getRS("Coupons_DidNotAffectTransaction_Text", "\n", frSales.getCoupon().getName(), frSales.getCoupon().getCode()),
			                           SP.getRS("Coupons_DidNotAffectTransaction_Title"),
			                           2);
								frSales.setCouponCode("");
							}
						}
						// doPayments is built in the constructor; this rebuilds it only if it has
						// been set to null.
						if (doPayments == null)
							doPayments = new DoPayments(frSales);
						frParent.setCursor(StoreParams.normalCursor);
						// Order types pass due, pick-up due, taken due, admin fee and transRoot.
						// Plain sales pass only due, plus transRoot as the old tenders unless this
						// is a recalled sale.
						if (TransTypes.isLayby(frParent.transType) || TransTypes.isSpecialOrder(frParent.transType) || TransTypes.isCustOrder(frParent.transType)) {
							doPayments.setOrderPaymentDets(due, tblStyles.getPickupDue(), tblStyles.getTakenDue(), lbsoAdminFee, frSales.transRoot);
						}
						else {
							doPayments.setPaymentDue(due);
							if (!frSales.isRecallSale())
                                doPayments.setXMLOldRetTranPs(frSales.transRoot);
						}

						if (sParams.useDisplayDevice && frParent.frameType == 1)
							sParams.displayDevice.showPaymentTotal(tblStyles.getDisc(), due);

						// The thank-you display and the modified-status report run only when
						// doPayment returns true.
						if (doPayments.doPayment(title, frParent.transType)) {
							if (sParams.useDisplayDevice && frParent.frameType == 1)
								sParams.displayDevice.ambushNextWelcomeWithAThankyou();
							if (frParent.frameType == 12) {
								updateCustomerOrderModifiedStatus(currentOrderTimeStamp);
							}
						}
					}
					else
						return;
				}
				else { // Account payment
					// Reached with an empty table and no docket outside frame types 10 and 12. It
					// needs an account customer and takes a payment with zero due and no old
					// tenders; frame type 1 then returns to type 239.
					if (frSales.getPerson().getAttribute("peridx") == null) {
						long startVhidx = frParent.vhidx;
						frSales.attachPerson(StoreParams.res.getString("AccountPerson"), false);
						if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
							frParent.setCursor(StoreParams.normalCursor);
							frParent.setFocus();
							return;
						}
					}
					if (!frSales.isAccountCustomer()) {
						DlgMessage.showMessage(frParent, StoreParams.res.getString("not_account_customer"), StoreParams.res.getString("Stop"), 0);
						return;
					}
					String title = StoreParams.res.getString("AccountPayment");
					frParent.setCursor(StoreParams.normalCursor);
					doPayments.setPaymentDue(0.0);
					doPayments.setXMLOldRetTranPsNull();
					doPayments.doPayment(title, frParent.transType);
					if (frParent.frameType == 1)
						frParent.setTransType(239);
				}
			}
			finally {
				processing = false;
			}
		}

	/**
	 * Returns the Timestamp field of the frame's current order; payment() stores it before any
	 * dialog.
	 */
	public String GetCurrentOrderTimeStamp() {
		FrSales frSales = (FrSales) frParent;
		CurrentOrder currentOrder = frSales.GetCurrentOrder();
		String currentTimestamp = currentOrder.Timestamp;
		return currentTimestamp;
	}

	/**
	 * Asks the frame for the order lock and keeps the answer in orderLocked.
	 */
	public boolean LockOrder() {
		FrSales frSales = (FrSales) frParent;
		orderLocked = frSales.GetLock();
		return orderLocked;
	}

	/**
	 * Keeps at most one freight line for the SKU from PosUtils.getFreightSku. A positive amount
	 * creates the line if missing and sets its price; zero or less deletes it. A freight SKU of 0
	 * or less does nothing. begin and endUpdate then refresh the table.
	 */
	public void addFreight(double amount) {
		long freightSku = PosUtils.getFreightSku();
		if (freightSku > 0){
			StyleLine freightLine = tblStyles.getStyle(freightSku);
			if (amount > 0) {
				if (freightLine == null) {
					freightLine = new StyleLine(freightSku, 1.0, sParams);
					tblStyles.addStyleLine(freightLine);
				}
				freightLine.setPrice(amount);
			}
			else if (freightLine != null) 
				tblStyles.deleteLine(freightLine);
			
			tblStyles.beginUpdate();
			tblStyles.endUpdate();
		}
	}

	/**
	 * Reports the order as modified online for store despatches of an existing order from a known
	 * warehouse, or for any customer pickup. Parameters are original vhidx, member, warehouse and
	 * timestamp, e.g. "501,7,3," with an empty last field when there is no timestamp. The reply
	 * replaces SP.sParams.root.
	 */
	private void updateCustomerOrderModifiedStatus(String currentOrderTimeStamp) {
		FrSales frSales = (FrSales) frParent;
		DespatchInfo dispatchInfo = frSales.despatchInfo;
		long widx = frSales.getFromWidx();
		if ((widx > 0 && dispatchInfo != null && dispatchInfo.getOriginalVhidx() > 0 && dispatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH)
				|| (dispatchInfo != null && dispatchInfo.getDespatchType() == DespatchInfo.DespatchType.CUSTOMER_PICKUP)) {
			String parameters = dispatchInfo.getOriginalVhidx() + "," + frParent.getUser().getMemidx() + "," + widx + ",";
			if (currentOrderTimeStamp != null && !currentOrderTimeStamp.isEmpty()) {
				parameters += currentOrderTimeStamp;
			}
			SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("corder_modified", parameters).getXML();
		}
	}
  
  /**
   * Selecting all on focus lets the next scan replace the previous code.
   */
  void tfBarcode_focusGained(FocusEvent e)
  {
    tfBarcode.selectAll();
    frParent.setStatusMsg(StatusBar.status_EANSales);
  }

  void tfCust_focusGained(FocusEvent e)
  {
    frParent.setStatusMsg(StatusBar.status_Cust);
  }

  /**
   * Loads the chosen customer online, runs a credit check and asks for the pickup person. On
   * success the frame becomes editable and transRoot becomes the customer element with the person
   * added. An idx of -1 or 0 clears the person and locks the table.
   */
  void tfCust_actionSearch()
  {
    if (!searchingCustomer) {
      searchingCustomer = true;
      try {
        if (tfCust.getidx() != -1 && tfCust.getidx() != 0) {
          lCustDets.setText(tfCust.getDesc());
          // sParams.root is also overwritten by other online queries in this panel, so the reply
          // is cloned below before it is changed.
          sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("cust", tfCust.getidxStr()).getXML();
          // Offline: the transaction is voided and focus stays in the customer field.
          if (sParams.root == null) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
            frParent.voidTrans(false);
            tfCust.requestFocus();
            return;
          }
          Element cust = (Element)sParams.root.clone();
          if (cust.getAttribute("custidx") == null) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("no_cust_dets"), StoreParams.res.getString("Error"), 0);
            frParent.voidTrans(false);
          }
          else if (creditCheck(frParent, cust, true, true, false, 0)) {
            // The credit check passes setDolChecked true, so the balance-over-limit warning is not
            // repeated on later checks. The person dialog opens only after that check passes.
            try (PersonDlgProxy permaint = new PersonDlgProxy(frParent, SP.getRS("Pickup_Person"), ((FrSales) frParent).getPerson(),
                                                                frParent.getSecurity(11106L),
                                                                new boolean [] { false, false, false, false },
                                                                tfCust.getidx(), false)) {
              permaint.suppressOmneoPersonMaint(true);
              permaint.setVisible(true);
            } catch (Exception ex) {
              PosUtils.logError(ex);
            }
            // A cancelled person dialog resets the customer, locks the table and drops transRoot.
            if (((FrSales)frParent).getPerson().getAttribute("peridx") == null) {
              lCustDets.setText("");
              tblStyles.setEditable(false);
              tfCust.clear();
              tfCust.requestFocus();
              ((FrSales)frParent).transRoot = null;
            }
            else {
              // For a peridx below -1, the PERSON row with that id is given this CUSTIDX before
              // the person is added to cust. A SQL error is logged and the person is then not
              // added.
              if (PosUtils.longVal(((FrSales)frParent).getPerson().getAttribute("peridx").getValue()) < -1) {
                try (Statement stmt = sParams.getStmt()) {
                    stmt.executeUpdate("UPDATE PERSON SET CUSTIDX = " + tfCust.getidx() + 
									   " WHERE PERIDX = " + ((FrSales)frParent).getPerson().getAttribute("peridx").getValue());
                    cust.addContent(((FrSales)frParent).getPerson());
                    } catch (SQLException e) {
                      PosUtils.logError(e);
                    }
              }
              else {
                cust.addContent(((FrSales)frParent).getPerson());
              }
              ((FrSales)frParent).setPerson(((FrSales)frParent).getPerson());
              if (frParent.frameType != 10) {
                  ((FrSales)frParent).addAllLoyaltyCards(true);
                  tblStyles.beginUpdate();
                  tblStyles.endUpdate();
              }
			  try {
				 // Customer note types are keyed to custidx and filled from the note children of
				 // the reply. A custidx that cannot be read as a number is logged and the notes
				 // are skipped.
				 for (int i = 0; i < ((FrSales)frParent).custNoteTypes.size(); i++)
				   ((FrSales)frParent).custNoteTypes.elementAt(i).setKeyIdx(cust.getAttribute("custidx").getLongValue(), false);
				 frParent.addNotes(((FrSales)frParent).custNoteTypes, cust.getChildren("note"));
			  }
			  catch (DataConversionException e) {
				 PosUtils.logError(e);
			  }
              frParent.setEditable(true);
              ((FrSales) frParent).transRoot = cust;
            }
          }
          else
            frParent.voidTrans(false);
        }
        else {
          ((FrSales)frParent).setPerson(new Element("person"));
          lCustDets.setText("");
          tblStyles.setEditable(false);
        }
      } finally {
        searchingCustomer = false;
      }
    }
  }

  /**
   * Returns false when the customer in root must not trade. It tests order suspension, delivery
   * suspension (not for account payments), credit limit and credit days, in that order. Level 2
   * blocks outright; level 1 blocks unless right 2084 and promptContinue allow a warning answered
   * with the first button. An unreadable attribute is logged and the customer passes.
   */
  public boolean creditCheck(Window parentWindow, Element root, boolean setDolChecked, boolean promptContinue, boolean bFromAccountPay, double nPurchaseVal) {
    // Without promptContinue, blocking messages carry the warning title.
    String msgTitle = !promptContinue ? StoreParams.res.getString("Warning") : StoreParams.res.getString("Cannot_Continue");
    try {
      if (root.getAttribute("suspord") != null) {
        if (root.getAttribute("suspord").getIntValue() == 2) {
          // Account payments get customer-suspended wording; other callers get order-status
          // wording.
          if (bFromAccountPay) {
            Object [] objs = { "\n" };
            DlgMessage.showMessage(parentWindow,
                                   MessageFormat.format(StoreParams.res.getString("cust_susp_perm"), objs),
                                   StoreParams.res.getString("Cannot_Continue"),
                                   -1, 0);
          }
          else {
            Object [] objs = { "\n" };
            DlgMessage.showMessage(parentWindow,
                                   MessageFormat.format(StoreParams.res.getString("ord_stat_susp_perm"), objs),
                                   StoreParams.res.getString("Cannot_Continue"),
                                   -1, 0);
          }
          return false;
        }
        else if (root.getAttribute("suspord").getIntValue() == 1) {
          if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
            if (bFromAccountPay) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("cust_susp"), objs),
                                     StoreParams.res.getString("Cannot_Continue"),
                                     -1, 0);
            }
            else {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("ord_stat_susp_contact_ho"), objs),
                                     msgTitle,
                                     -1, 0);
            }
            return false;
          }
          else {
            if (bFromAccountPay) {
              Object [] objs = { "\n" };
              // Only the first button, returning 0, continues.
              if (DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("ord_stat_susp_continue"), objs),
                                     StoreParams.res.getString("Warning"),
                                     2, 2) !=
                                     0)
                 return false;
            }
            else {
              Object [] objs = { "\n" };
              if (DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("ord_stat_susp_continue"), objs),
                                     StoreParams.res.getString("Warning"),
                                     2, 2) !=
                                     0)
                 return false;
            }
          }
        }
      }
      if (!bFromAccountPay && root.getAttribute("suspdel") != null) {
        if (root.getAttribute("suspdel").getIntValue() == 2) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(parentWindow,
                                 MessageFormat.format(StoreParams.res.getString("del_stat_susp_perm"), objs),
                                 StoreParams.res.getString("Cannot_Continue"),
                                 -1, 0);
          return false;
        }
        else if (root.getAttribute("suspdel").getIntValue() == 1) {
          if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
            Object [] objs = { "\n" };
            DlgMessage.showMessage(parentWindow,
                                   MessageFormat.format(StoreParams.res.getString("del_stat_susp_contact_ho"), objs),
                                   msgTitle,
                                   -1, 0);
            return false;
          }
          else {
            Object [] objs = { "\n" };
            if (DlgMessage.showMessage(parentWindow,
                                   MessageFormat.format(StoreParams.res.getString("del_stat_susp_continue"), objs),
                                   StoreParams.res.getString("Warning"),
                                   0, 2) !=
                0)
              return false;
          }
        }
      }
      // A credit limit that is absent or 0 means no limit test.
      if (root.getAttribute("crdol") != null && root.getAttribute("crdol").getDoubleValue() != 0) {
        if (bFromAccountPay) {
          // Account payment compares the limit with balance plus purchase, e.g. limit 1000,
          // balance 900 and purchase 200 give 1100, so the limit is exceeded. Continuing needs
          // right 11136; right 11149 also shows the figures.
          if (root.getAttribute("crdol").getDoubleValue() < root.getAttribute("balance").getDoubleValue() + nPurchaseVal) {
            if (!frParent.hasSecurity(11136L, 0)) {
              Object [] objs = { "\n" };
              DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("cred_lim_exc_contact_ho"), objs),
                                     msgTitle,
                                     -1, 0);
              return false;
            }
            else {
              if (frParent.hasSecurity(11149L, 0)) {
                if (DlgMessage.showMessage(parentWindow,
                                       StoreParams.res.getString("cust_bal_gr") + "\n" +
                                       StoreParams.res.getString("cust_bal") + " " +
                                       sParams.storeCurrency.formatDetailNoScale(root.getAttribute("balance").getDoubleValue() + nPurchaseVal) + "\n" +
                                       StoreParams.res.getString("cred_lim") + " " +
                                       sParams.storeCurrency.formatDetailNoScale(root.getAttribute("crdol").getDoubleValue()) + "\n" +
                                       StoreParams.res.getString("Continue_"),
                                       StoreParams.res.getString("Warning"),
                                       0,
                                       2) !=
                    0)
                  return false;
              }
              else {
                if (DlgMessage.showMessage(parentWindow,
                                       StoreParams.res.getString("cust_bal_gr") + "\n" +
                                       StoreParams.res.getString("Continue_"),
                                       StoreParams.res.getString("Warning"),
                                       0,
                                       2) !=
                    0)
                  return false;
              }
            }
          }
        }
        else if (root.getAttribute("crdol").getDoubleValue() < root.getAttribute("balance").getDoubleValue() && !crDolChecked) {
          // Other callers compare the limit with the balance alone and skip this once crDolChecked
          // is set. The flag is set before asking, so when setDolChecked is true even a refused
          // customer is not tested here again.
          crDolChecked = setDolChecked;
          if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
            Object [] objs = { "\n" };
            DlgMessage.showMessage(parentWindow,
                                   MessageFormat.format(StoreParams.res.getString("cred_lim_exc_contact_ho"), objs),
                                   msgTitle,
                                   -1, 0);
            return false;
          }
          else {
            if (frParent.hasSecurity(11149L, 0)) {
              if (DlgMessage.showMessage(parentWindow,
                                     StoreParams.res.getString("cust_bal_gr") + "\n" +
                                     StoreParams.res.getString("cust_bal") + " " +
                                     sParams.storeCurrency.formatDetailNoScale(root.getAttribute("balance").getDoubleValue()) + "\n" +
                                     StoreParams.res.getString("cred_lim") + " " +
                                     sParams.storeCurrency.formatDetailNoScale(root.getAttribute("crdol").getDoubleValue()) + "\n" +
                                     StoreParams.res.getString("Continue_"),
                                     StoreParams.res.getString("Warning"),
                                     0,
                                     2) !=
                  0)
                return false;
            }
            else {
              if (DlgMessage.showMessage(parentWindow,
                                     StoreParams.res.getString("cust_bal_gr") + "\n" +
                                     StoreParams.res.getString("Continue_"),
                                     StoreParams.res.getString("Warning"),
                                     0,
                                     2) !=
                  0)
                return false;
            }
          }
        }
      }
      // Any crday attribute, whatever its value, counts as exceeded credit days; without it the
      // customer passes.
      if (root.getAttribute("crday") == null)
        return true;
      else if (bFromAccountPay) {
        // Account payment continues only with right 11137 and the first button.
        if (frParent.hasSecurity(11137L, 0)) {
          Object [] objs = { "\n" };
          if (DlgMessage.showMessage(parentWindow,
                                 MessageFormat.format(StoreParams.res.getString("cred_days_exc_continue"), objs),
                                 StoreParams.res.getString("Warning"),
                                 0,
                                 2) !=
              0) {
            return false;
          }
          else
            return true;
        }
        else {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(parentWindow,
                                 MessageFormat.format(StoreParams.res.getString("cred_days_exc_contact_ho"), objs),
                                 msgTitle,
                                 -1, 0);
          return false;
        }
      }
      else {
        if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
          Object [] objs = { "\n" };
          DlgMessage.showMessage(parentWindow,
                                 MessageFormat.format(StoreParams.res.getString("cred_days_exc_contact_ho"), objs),
                                 msgTitle,
                                 -1, 0);
          return false;
        }
        else {
          Object [] objs = { "\n" };
          if (DlgMessage.showMessage(parentWindow,
                                     MessageFormat.format(StoreParams.res.getString("cred_days_exc_continue"), objs),
                                     StoreParams.res.getString("Warning"),
                                     0,
                                     2) !=
              0) {
            return false;
          }
          else
            return true;
        }
      }
    } catch (DataConversionException e) {
      PosUtils.logError(e);
    }
    return true;
  }

  /**
   * Reprices the lines online before payment and credit-checks the result when any quantity is
   * non-zero. A null reply lets payment go on unchanged; any exception shows an error and returns
   * false.
   */
  protected boolean refresh(boolean promptContinue)
  {
    if (!tblStyles.allZeroQtys()) {
      try {
        // Query arguments are customer idx, member idx and the table's ids, joined by @.
        sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("price", tfCust.getidx() + "@" + frParent.getUser().getMemidx() + "@" + tblStyles.getIdxs(3)).getXML();
        if (sParams.root == null)
          return true;
        List<?> skus = sParams.root.getChild("prices").getChildren("sku");
        for (int i = 0; i < skus.size(); i++) {
          Element sku = (Element)(skus.get(i));
          // Each SKU's price, original price, tax and discount default to 0 when absent. When
          // setPriceDets returns true for a positive price, the customer field is disabled.
          if (tblStyles.setPriceDets(sku.getAttribute("skuidx").getLongValue(),
                                 sku.getAttribute("price") == null ? 0 : sku.getAttribute("price").getDoubleValue(),
                                 sku.getAttribute("orig_price") == null ? 0 : sku.getAttribute("orig_price").getDoubleValue(),
                                 sku.getAttribute("tax") == null ? 0 : sku.getAttribute("tax").getDoubleValue(),
                                 sku.getAttribute("discount") == null ? 0 : sku.getAttribute("discount").getDoubleValue(),
                                 true) && sku.getAttribute("price") != null && sku.getAttribute("price").getDoubleValue() > 0)
            tfCust.setEnabled(false);
        }
        // The balance is raised by the current due before the credit check, e.g. 120.5 plus 30.25
        // is written as 150.75, with at most four decimals and no grouping.
        if (sParams.root.getAttribute("balance") != null) {
          DecimalFormat df = new DecimalFormat("#");
          df.setMaximumFractionDigits(4);
          sParams.root.getAttribute("balance").setValue(
              df.format(sParams.root.getAttribute("balance").getDoubleValue() + tblStyles.getDue()));
        }
        // setDolChecked is false here, so this check does not suppress later limit warnings.
        if (creditCheck(frParent, sParams.root, false, promptContinue, false, 0))
          return true;
        else
          return false;
      } catch (Exception e) {
        DlgMessage.showMessage(frParent, StoreParams.res.getString("error_updating_price"), StoreParams.res.getString("Error"), 0);
        PosUtils.logError(e);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false, after a message, when a transaction of type 242, 245 or 715 belongs to another
   * store. Every other type may be changed.
   */
  public boolean checkChangeOrder(int nType) {
    boolean canChange = true;
    if ((nType == 242 || nType == 245 || nType == 715) &&
        ((FrSales)frParent).getFromWidx() != sParams.getStoreIdx()) {
      if (nType == 242)
        DlgMessage.showMessage(frParent, StoreParams.res.getString("layby_change"),
                               StoreParams.res.getString("Stop"), 2);
      else if (nType == 245)
        DlgMessage.showMessage(frParent, StoreParams.res.getString("specialorder_change"),
                               StoreParams.res.getString("Stop"), 2);
      else if (nType == 715)
      DlgMessage.showMessage(frParent, StoreParams.res.getString("custorder_change"),
                             StoreParams.res.getString("Stop"), 2);
      canChange = false;
    }
    return canChange;
  }

  /**
   * Shows the cancel-items dialog only when it has rows; no rows counts as success. The table
   * model is refreshed in every case.
   */
  protected boolean cancelItems() {
    boolean result = true;
    DlgCancelItems dlgCancelItems = new DlgCancelItems(frParent, tblStyles.getStyleLines());
    if (dlgCancelItems.getRowCount() > 0) {
      dlgCancelItems.setVisible(true);
      if (!dlgCancelItems.getResult()) {
        result = false;
      }
    }
    tblStyles.model.fireTableDataChanged();
    return result;
  }

	/**
	 * Opens the scan-pack dialog for types 714 and 715 and returns false only when a shown dialog
	 * reports failure. Other types, and dialogs without rows, return true. Table data is refreshed
	 * afterwards in every case.
	 */
	protected boolean pack() {
		boolean result = true;
		FrSales frSales = (FrSales) frParent;
		if (frParent.transType == 714) {
			// A null option becomes pickup and delivery becomes split, so the dialog is given only
			// pickup or split for type 714.
			if (frSales.deliveryInfo.getDeliveryOption() == null) {
				// Needs to be initialised
				frSales.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
			}
			if (frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY) {
				frSales.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.SPLIT);
			}
			boolean hideReference = !hasDeliveryMethods || !SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS);
			DlgScanPack dlgScanPack = new DlgScanPack(frParent, tblStyles.getStyleLines(), frSales.deliveryInfo.getDeliveryOption(), true, hideReference);
			dlgScanPack.setCustomerReference(tfCustOrderNum.getText());
			if (dlgScanPack.getRowCount() > 0) {
				dlgScanPack.setVisible(true);
				// For pickup the reference typed in the dialog is copied back to the order field;
				// a split that ends fully picked up reverts to pickup.
				if (frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP) {
					// Scan and collect
					tfCustOrderNum.setText(dlgScanPack.getCustomerReference());
				}
				if (dlgScanPack.isFullyPickedUp()) {
					// Mixed delivery method has been fully picked up
					frSales.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
				}
				if (!dlgScanPack.getResult()) {
					result = false;
				}
			}
		}
		else if (frParent.transType == 715) {
			// Type 715 packs for delivery under store despatch and for pickup otherwise, always
			// with the reference hidden.
			DeliveryInfo.DeliveryOptions option =
					frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH ?
							DeliveryInfo.DeliveryOptions.DELIVERY : DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP;
			DlgScanPack dlgScanPack = new DlgScanPack(frParent, tblStyles.getStyleLines(), option, false, true);
			if (dlgScanPack.getRowCount() > 0) {
				dlgScanPack.setVisible(true);
				if (!dlgScanPack.getResult()) {
					result = false;
				}
			}
		}
		tblStyles.model.fireTableDataChanged();
		return result;
	}

  /**
   * Types 242, 241, 245 and 244 open order history, 715 opens customer-order history and 239 opens
   * payment history; other types do nothing.
   */
  protected void history() {
    if (frParent.transType == 242 || frParent.transType == 241 ||
        frParent.transType == 245 || frParent.transType == 244)
      laybyHistory();
    if (frParent.transType == 715)
      custOrderHistory();
    else if (frParent.transType == 239)
      paymentHistory();
  }

  /**
   * History allows editing only when the frame is editable and the order belongs to this store. A
   * missing first payment date is set before it opens.
   */
  protected void laybyHistory() {
    processing = true;
    try {
      if (((FrSales)frParent).nextPayDate == null)
        ((FrSales)frParent).setPaymentDate();
      double due = tblStyles.getDue();
      doPayments.doOrderHistory(
          ((FrSales)frParent).editable && ((FrSales) frParent).getFromWidx() == SP.sParams.getStoreIdx(),
          ((FrSales)frParent).lbsoCancel,
          frParent.transType, due, ((FrSales)frParent).transRoot);
    }
    catch (Exception e) {
      PosUtils.logError(e);
    }
    finally {
    	processing = false;
	}
  }

  	/**
  	 * Customer-order history opens with both the editing and the cancelling flags false.
  	 */
  	protected void custOrderHistory() {
	    processing = true;
	    try {
	      double due = tblStyles.getDue();
	      doPayments.doOrderHistory(false, false, frParent.transType, due, ((FrSales)frParent).transRoot);
	    }
	    catch (Exception e) {
	      PosUtils.logError(e);
	    }
	    finally {
	      processing = false;
	    }
  }

  /**
   * Passes the current due and transRoot to the payment history.
   */
  protected void paymentHistory() {
    processing = true;
    try {
      double due = tblStyles.getDue();
      doPayments.doPaymentHistory(due, ((FrSales)frParent).transRoot);
    }
    catch (Exception e) {
      PosUtils.logError(e);
    }
    finally {
      processing = false;
    }
  }

  /**
   * Without a docket number the transaction is voided. Otherwise, after the first button, the
   * remaining items are cancelled and payment() runs at once.
   */
  protected void custOrderCancelRemaining() {
    if (!TillBalanceUtils.canTrade()) {
      DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
      return;
    }
    if (checkChangeOrder(frParent.transType)) {
      if (frParent.docknum == null)
        frParent.voidTrans(false);
      else {
        if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Cancel_Remaining_Items_Message"), "\n"),
                                   StoreParams.res.getString("Cancel_Remaining_Items_Title"), 0, 3)
            == 0) {
          tblStyles.cancelRemaining();
          payment();
      }
      }
    }
  }

  /**
   * These custOrder helpers apply their table action only when checkChangeOrder allows it, and
   * return whether they did.
   */
  protected boolean custOrderPackRemaining() {
    if (checkChangeOrder(frParent.transType)) {
      tblStyles.packRemaining();
      return true;
    }
    return false;
  }

  protected boolean custOrderPickUpRemaining() {
    if (checkChangeOrder(frParent.transType)) {
      tblStyles.pickupRemaining();
      return true;
    }
    return false;
  }

  protected boolean custOrderClearPickUp() {
    if (checkChangeOrder(frParent.transType)) {
      tblStyles.clearPickUp();
      return true;
    }
    return false;
  }

  /**
   * Prints only when transRoot exists, and closes the receipt after printing.
   */
  protected void printCustOrderPickList() {
    if (((FrSales) frParent).transRoot != null) {
      Receipt r1 = new Receipt(frParent, StoreParams.res.getString("Printing_Picklist"), false, sParams.getDocketConnection(), 0, false);
      r1.printCustOrderPicklist(((FrSales) frParent).transRoot);
      r1.close();
    }
  }

  /**
   * Only for store despatch; a failed reprint shows the despatcher's error text.
   */
  protected void reprintLabels() {
      if (((FrSales)frParent).despatchInfo != null && ((FrSales)frParent).despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH) {
          IDespatcher despatcher = DespatchFactory.getDespatcher();
          boolean result = despatcher.reprintLabels(((FrSales)frParent).despatchInfo);
          if (!result) {
              DlgMessage.showMessage(frParent, despatcher.getPrintError(), SP.getRS("Reprint_Labels"), 0);
          }
      }
  }

    /**
     * Returns true when payment may go on: no bag styles match, a bag is already bought, or the
     * cashier continues from the bag dialog. The setting text, with each @ turned into =, is
     * appended to the style query, e.g. A@B gives A=B. Any error is logged and returns false,
     * which stops the caller.
     */
    private boolean continueAfterBagPrompt() {
        String ref = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.PROMPT_FOR_BAGS);
        ref = ref.replace('@', '=').trim();
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT STYLEIDX FROM STYLE WHERE ACTIVE = 1 AND " + ref)) {
            Vector<Long> bagStyles = new Vector<>();
            while (sql.next())
                bagStyles.add(sql.getLong(1));

            if (bagStyles.size() == 0)
                return true;

            for (StyleLine sl : tblStyles.getStyleLines()) {
                // A bag line counts only with a positive quantity.
                if (sl.getQty() > 0 && bagStyles.contains(sl.getStyleidx())) {
                    return true; // User has bought a bag
                }
            }

            DlgAddBagPrompt addBag = new DlgAddBagPrompt((FrSales)frParent, bagStyles);
            addBag.setVisible(true);

            return addBag.getContinueAfterDialog();
        } catch (Exception e) {
            PosUtils.logError(e);
            frParent.setCursor(StoreParams.normalCursor);
            frParent.setFocus();
        }

        return false;
    }

    /**
     * Without ship-from-current-store, or for pickup, returns true at once. For delivery or split
     * the ship-current dialog decides. Any other option, including null, returns false.
     */
    private boolean getShipFromLocation(FrSales frSales) {
        if (sParams.bShipFromCurrentStore && frSales.deliveryInfo.getDeliveryOption() != DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP) {
            if (frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || frSales.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT) {
                if (sParams.bShipFromCurrentStore) {
                  DlgShipCurrent shipCurrentDlg = new DlgShipCurrent(frParent, frSales.despatchInfo);
                  shipCurrentDlg.setVisible(true);
                  return shipCurrentDlg.getResult();
                }
            }
            else {
                return false;
            }
        }
        return true;
    }


}
