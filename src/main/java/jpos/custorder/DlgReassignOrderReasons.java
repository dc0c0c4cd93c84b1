/*
 * Shows a modal table of the stock lines still to be packed on a customer order and, when the user
 * confirms, asks for a reassignment reason and sends a rejection request. The lines come from the
 * caller's style lines, or, when the dialog is opened from the order list, from an online
 * "transaction_skus" query keyed by vhidx. ProductDetailsModel filters those lines into Product
 * rows, and a one-row totals table below them sums the prices. okDialog closes the dialog and
 * shows DlgReason. It then sends the order id, member, store, reason, notes and products to
 * FrSales.rejectCustOrder. On success it either flags the rejection for the order-list caller or
 * voids the current sale.
 */
package jpos.custorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import jpos.DlgReason;
import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.SystemSettings;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.User;
import jpos.ui.DialogButton;

import org.jdom.Element;

public class DlgReassignOrderReasons extends PosDialog {
  /**
   * Order id sent as "vhidx" in the payload; getStyleLines only queries online when it is above
   * zero.
   */
  private long vhidx;
  private User user;
  /**
   * Set only when the dialog came from the order list and rejectCustOrder succeeded; callers read
   * it through getHasRejectedOrder.
   */
  private boolean hasRejectedOrder = false;
  /**
   * True only through the order-list constructor; it picks price over net in getProductList and
   * picks flagging over voiding in okDialog.
   */
  private boolean isFromOrderList = false;
  public DespatchInfo despatchInfo = new DespatchInfo();
  GridBagLayout gridBagLayout = new GridBagLayout();
  PosScrollPane scrollPane = new PosScrollPane();
  DialogButton bReassign = new DialogButton("");
  DialogButton bCancel = new DialogButton("");
  PosTable tblProductDetails;
  private TotalsTable tblTotals;
  private List<StyleLine> styleLines;
  /**
   * Passed to DlgReason along with the reason index and notes buffers.
   */
  public static final int REASSIGN_REASONS = 462;
  /**
   * Passed to StyleLine.getStockQuantity to fill the Free Stock column.
   */
  public static final int POS_FREE_STOCK_FORMULA_ID = 22;
  /**
   * Compared case-insensitively with the ORDER_REASSIGNMENT_REASON_REQUIRED setting, so "yes" or
   * "YES" also makes notes mandatory.
   */
  public static final String YES_NOTES_MANDATORY = "Yes";

  private static final int TOT_TABLE_TOTAL_ROW = 0;
  /**
   * Column indices must match the switch cases in getColumnName and getValueAt, and COL_PRICE is
   * the only column the totals row sums.
   */
  private static final int COL_PRODUCT_DETAILS = 0;
  private static final int COL_QUANTITY = 1;
  private static final int COL_FREE_STOCK = 2;
  private static final int COL_PRICE = 3;
  private static final int NUM_COLUMNS = 4;

  /**
   * Uses the caller's lines and leaves isFromOrderList false, so a successful rejection voids the
   * current transaction. Errors in jbInit are logged and the dialog is still built.
   */
  public DlgReassignOrderReasons(PosFrame frame, List<StyleLine> styleLines, String title, boolean modal, long vhidx, User user) {
    super(frame, title, modal);
    this.styleLines = styleLines;
    this.vhidx = vhidx;
    this.user = user;
    try {
      jbInit();
    } catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  public DlgReassignOrderReasons(PosFrame frame, String title, boolean modal, long vhidx, User user) {
    super(frame, title, modal);
    // The flag and vhidx are set before getStyleLines, which reads vhidx, and before jbInit, whose
    // ProductDetailsModel reads isFromOrderList. getStyleLines sits outside the try, so a parse
    // error there escapes the constructor.
    isFromOrderList = true;
    this.vhidx = vhidx;
    this.styleLines = getStyleLines();
    this.user = user;
    try {
      jbInit();
    } catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  void jbInit() throws Exception {
    setMinimumSize(new Dimension(800, 600));
    JPanel panelFooter = new JPanel(new GridBagLayout());
    JPanel tm_panel = new JPanel(new GridBagLayout());
    this.getContentPane().setLayout(gridBagLayout);
    tblProductDetails = new PosTable(this, new ProductDetailsModel(styleLines));
    // The totals model always has one row: "Total" under product details, the summed price under
    // price, and blanks elsewhere.
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblProductDetails.getModel()) {
      public Object getValueAt(int row, int col) {
        if (row == TOT_TABLE_TOTAL_ROW) {
          if (col == COL_PRICE) {
            return new PosDouble(((ProductDetailsModel) tblProductDetails.getModel()).getColumnTotal(col));
          } else if (col == COL_PRODUCT_DETAILS) {
            return StoreParams.res.getString("Total");
          }
        }
        return "";
      }

      public int getRowCount() {
        return 1;
      }
    };

    tblTotals = new TotalsTable(frParent, tblProductDetails, totalsTableModel);

    // Minimum widths add up to 540 px, which fits inside the 800 px minimum dialog width.
    tblProductDetails.getColumnModel().getColumn(COL_PRODUCT_DETAILS).setMinWidth(300);
    tblProductDetails.getColumnModel().getColumn(COL_QUANTITY).setMinWidth(80);
    tblProductDetails.getColumnModel().getColumn(COL_FREE_STOCK).setMinWidth(80);
    tblProductDetails.getColumnModel().getColumn(COL_PRICE).setMinWidth(80);

    bReassign.setText(StoreParams.res.getString("Reassign"));
    bReassign.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okDialog();
      }
    });
    bCancel.setText(StoreParams.res.getString("Cancel"));
    bCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });
    scrollPane.setMinimumSize(new Dimension(800,26));
    scrollPane.setPreferredSize(new Dimension(800,200));
    // The table panel gets all the vertical weight, so extra height goes to the product list and
    // the footer keeps its natural height.
    this.getContentPane().add(
        tm_panel,
        new GridBagConstraints(0, 0, 3, 1, 2.0, 1.0
                               , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    tm_panel.add(
        scrollPane,
        new GridBagConstraints(0, 0, 3, 1, 2.0, 1.0
                               , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // The totals table sits directly under the product table with zero vertical weight, so it
    // stays one row high.
    tm_panel.add(
        tblTotals.getScrollPane(),
        new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
                               , GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(
        panelFooter,
        new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0
                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
    panelFooter.add(
        bReassign,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                               , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
    panelFooter.add(
        this.bCancel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                               , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    // The table joins the scroll pane only after both panels are laid out.
    scrollPane.getViewport().add(tblProductDetails, null);
    PosUtils.centreWindow(this);
  }

  public void cancelDialog() {
    dispose();
  }

  /**
   * The dialog is disposed first so the modal reason dialog stands alone. reasonIdx starts as
   * "-1", and if DlgReason leaves it unchanged nothing is sent.
   */
  public void okDialog() {

    dispose();

    StringBuffer reasonIdx = new StringBuffer("-1");
    StringBuffer notes = new StringBuffer();

    DlgReason reason = new DlgReason(PosMenuController.getInstance().getOpenFrame(), SP.getRS("Reassign_Order_Reason"),
                                     true, REASSIGN_REASONS, reasonIdx, notes, true, "", 250,
                                     SystemSettings.getInstance().getText(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED)
        .equalsIgnoreCase(YES_NOTES_MANDATORY), false);
    reason.setVisible(true);

    if (!reasonIdx.toString().equals("-1")) {
      Security.OverrideUser overrideUser = new Security.OverrideUser();
      // An override user, when one is returned, is recorded as the acting member instead of the
      // dialog's user.
      long memidx = overrideUser.getUser() == null ? user.getMemidx() : overrideUser.getUser().getMemidx();
      frParent.setCursor(StoreParams.waitCursor);
      // If not logged in, nothing is sent and the cursor is restored.
      if (((FrSales)frParent).isLoggedIn(false)) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("vhidx", Long.valueOf(vhidx));
        payload.put("memidx", memidx);
        payload.put("widx", sParams.getStoreIdx());
        // The reason and notes go in as the StringBuffer objects DlgReason filled, not as copies.
        payload.put("reason_rcidx", reasonIdx);
        payload.put("reason_notes", notes);
        // The live Product vector from the table model goes out as the product list.
        payload.put("products", ((ProductDetailsModel) tblProductDetails.getModel()).getProducts());
        // On failure, control falls through to restore the cursor; the dialog is already disposed.
        if (((FrSales)frParent).rejectCustOrder(payload)) {
          if (this.isFromOrderList) {
            hasRejectedOrder = true;
          } else {
            ((FrSales)frParent).voidTrans(false);
          }
          frParent.setCursor(StoreParams.normalCursor);
          dispose();
          return;
        }
      }
      frParent.setCursor(StoreParams.normalCursor);
    }
  }

  /**
   * Returns an empty list when vhidx is zero or less, when there is no connection, when the reply
   * root is not "transaction_skus", or when the reply has no children. Each child element becomes
   * a StyleLine built from its skuidx and qty attributes, with its price attribute set as the line
   * price. A missing attribute or a non-numeric value throws.
   */
  private List<StyleLine> getStyleLines() {
    List<StyleLine> result = new Vector<StyleLine>();
    if (vhidx > 0 && sParams.checkIConn()) {
      // The reply is stored in the shared SP.sParams.root and then read back through sParams.root,
      // so other users of that field see this result.
      SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("transaction_skus", vhidx+"").getXML();
      if (sParams.root != null && sParams.root.getName().equals("transaction_skus") && sParams.root.getChildren().size() > 0) {
        for (int i = 0; i < sParams.root.getChildren().size(); i++) {
          Element element0 = (Element)sParams.root.getChildren().get(i);
          StyleLine newLine = new StyleLine(Long.parseLong(element0.getAttribute("skuidx").getValue()),
              Integer.parseInt(element0.getAttribute("qty").getValue()), SP.sParams, SP.sParams.bUsingSOHInCustOrders);
          newLine.setPrice(new PosDouble(element0.getAttribute("price").getValue()).doubleValue());
          result.add(newLine);
        }
      }
    }
    return result;
  }

  public boolean getHasRejectedOrder() {
    return hasRejectedOrder;
  }

  /**
   * Returns false for every key event.
   */
  protected boolean myKeyPressed(KeyEvent e) {
    return false;
  }

  /**
   * Read-only model over the Product rows built once in the constructor, one row per product that
   * still needs packing.
   */
  private class ProductDetailsModel extends AbstractTableModel {
    Vector<Product> products = new Vector<Product>();

    public ProductDetailsModel(List<StyleLine> styleLines) {
      this.products = getProductList(styleLines);
    }

    public int getRowCount() {
      return products.size();
    }

    public int getColumnCount() {
      return NUM_COLUMNS;
    }

    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case COL_PRODUCT_DETAILS:
          return StoreParams.res.getString("Product_Details");
        case COL_QUANTITY:
          return StoreParams.res.getString("Quantity");
        case COL_FREE_STOCK:
          return StoreParams.res.getString("Free_Stock");
        case COL_PRICE:
          return StoreParams.res.getString("Price");
        default:
          return "";
      }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case COL_PRODUCT_DETAILS:
          return products.elementAt(rowIndex).getTitle();
        case COL_QUANTITY:
          // Quantity and free stock are cast to int for display, so 2.5 shows as 2.
          return Integer.valueOf((int) products.elementAt(rowIndex).getQuantity());
        case COL_FREE_STOCK:
          return Integer.valueOf((int) products.elementAt(rowIndex).getFreeStock());
        case COL_PRICE:
          // Price is wrapped in PosDouble for display, as in the totals row.
          return new PosDouble(products.elementAt(rowIndex).getPrice());
        default:
          return "";
      }
    }

    /**
     * returns the price total for the Total row.
     */
    public double getColumnTotal(int col) {
      // Sums the price of every product whatever col is passed; rows of 10.00 and 5.50 give 15.50.
      double totalPrice = 0;

      for (Product product : products) {
        totalPrice += product.getPrice();
      }

      return totalPrice;
    }

    /**
     * Keeps only lines whose stock flag is 1 and that still have stock to pack, with qty minus
     * packedQty as the row quantity. For example, qty 5 with 2 packed gives a row of 3, and qty 3
     * with 3 packed is dropped. Order-list lines use the price set from the query; other lines use
     * their net value.
     */
    private Vector<Product> getProductList(List<StyleLine> styleLines) {
      Vector<Product> result = new Vector<Product>();
      for (StyleLine line : styleLines) {
        double outstandingToPacked = line.getQty() - line.getPackedQty();
        if (line.getStkFlag() == 1) {
          if (outstandingToPacked > 0) {
            if (isFromOrderList) {
              // Arguments in order: outstanding quantity, description, price, SKU id as text, two
              // empty strings, and free stock.
              result.add(new Product(outstandingToPacked, line.getFullSkuDescription(), line.getPrice(),
                                     String.valueOf(line.getSkuidx()), "","", line.getStockQuantity(POS_FREE_STOCK_FORMULA_ID)));
            } else {
              result.add(new Product(outstandingToPacked, line.getFullSkuDescription(), line.getNet(),
                                     String.valueOf(line.getSkuidx()), "","", line.getStockQuantity(POS_FREE_STOCK_FORMULA_ID)));
            }
          }
        }
      }
      return result;
    }

    /**
     * Returns the model's own vector, which okDialog puts in the rejection payload.
     */
    public Vector<Product> getProducts() {
      return products;
    }
  }


}
