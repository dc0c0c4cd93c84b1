/*
 * Lets the operator choose how the change or refund owed on a sale is paid out across pay types,
 * and shows how much is still outstanding. Either setChangeDets or setRefundDets must be called
 * before initDialog. Each one stores the required total, the original payments and the filter,
 * then loads the table model's rows from PayTypes. Every table-model event on tmChange calls
 * revalidateChange, which recomputes total paid and outstanding from the table. okDialog closes
 * the dialog only once outstanding is exactly zero. The override button (or F4) rebuilds the rows
 * with the override flag set, and getChange hands back the non-zero rows.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class ChangeDlg extends PayDialog {

  private GridBagLayout gridBagLayoutAll = new GridBagLayout();

  private LabelSubHeading lDocketNumber = new LabelSubHeading();

  private GridBagLayout gridBagLayoutDets = new GridBagLayout();
  private JPanel panelDets = new JPanel(gridBagLayoutDets);

  LabelSubHeading lRequiredChangeTotal = new LabelSubHeading();
  private DecimalField dfRequiredChangeTotal = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  /**
   * Target amount that outstanding is measured against; set only by setChangeDets or
   * setRefundDets.
   */
  private double requiredChangeTotal;

  private LabelSubHeading lTotalPaid = new LabelSubHeading();
  private DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  /**
   * Holds the negated, rounded table total, so change rows entered as negative amounts show here
   * as a positive amount paid.
   */
  private double totalPaid;

  /**
   * The listener added in jbInit is registered on this model, so its events drive
   * revalidateChange.
   */
  private ChangeTM tmChange = new ChangeTM(this);
  private ChangeTbl tblChange = new ChangeTbl(tmChange);
  private PosScrollPane spChange = new PosScrollPane(tblChange);

  private LabelSubHeading lOutstanding = new LabelSubHeading();
  private DecimalField dfOutstanding = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  private double outstanding;

  /**
   * Chooses between refund and change wording in initDialog and between the refund and change row
   * builders in changeOverride.
   */
  private boolean isRefund;
  private PayTypeFilter payTypeFilter;
  /**
   * Original payments kept so changeOverride can rebuild rows and initDialog can scan their pay
   * types; it is null until a set...Dets method runs.
   */
  private Vector<RetTranP> vPayments;

  private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  private JPanel panelFooter = new JPanel(gridBagLayoutFooter);

  private DialogButton bChangeOverride = new DialogButton("", this);
  private DialogButton bOk = new DialogButton("", this);
  private DialogButton bCancel = new DialogButton("", this);

  /**
   * Any exception during layout is logged rather than thrown, so the dialog may be shown only
   * partly built.
   */
  public ChangeDlg(FrSales parentFrame, String title) {
    super(parentFrame, title);
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  private void jbInit() throws Exception {
    panelAll.setLayout(gridBagLayoutAll);

    initPanelDetails();
    initPanelFooter();

    panelAll.add(lDocketNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
      new Insets(20, 20, 10, 20), 0, 0));

    panelAll.add(panelDets, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTH, GridBagConstraints.BOTH,
      new Insets(10, 20, 10, 20), 0, 0));

    panelAll.add(panelFooter, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTH, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0), 0, 0));

    this.getContentPane().add(panelAll);

    // Focus cycles only through the change table, so keyboard traversal never leaves it.
    this.setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(tblChange);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);

    // Keeps the three total fields in step with every edit or reload of the change rows.
    tmChange.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        revalidateChange();
      }
    });
  }

  private void initPanelDetails() {

    lRequiredChangeTotal.setText(SP.getRS("change_total"));
    dfRequiredChangeTotal.setEnabled(false);

    tblChange.revalidate();

    // Height starts at 11 table rows here; initDialog later shrinks it to 7 rows before packing.
    spChange.setPreferredSize(new Dimension(100, 11 * tblChange.getRowHeight()));

    lTotalPaid.setText(SP.getRS("total_paid"));
    dfTotalPaid.setEnabled(false);

    lOutstanding.setText(SP.getRS("outstanding"));
    dfOutstanding.setEnabled(false);

    dfRequiredChangeTotal.setFieldWidth(160);
    dfTotalPaid.setFieldWidth(160);
    dfOutstanding.setFieldWidth(160);

    panelDets.setBorder(BorderFactory.createEtchedBorder());
    panelDets.add(new LabelNormal(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelDets.add(lRequiredChangeTotal, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
    panelDets.add(dfRequiredChangeTotal, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));

    panelDets.add(spChange, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

    panelDets.add(lTotalPaid, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelDets.add(dfTotalPaid, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));

    panelDets.add(lOutstanding, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
    panelDets.add(dfOutstanding, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));

    // Fields stay blank until revalidateChange first fills them.
    dfRequiredChangeTotal.setText("");
    dfTotalPaid.setText("");
    dfOutstanding.setText("");
  }

  private void initPanelFooter() {
    // isRunning blocks repeat clicks while an override is queued, and clicks are ignored while the
    // dialog is hidden. The work runs later on the event thread, and the flag is cleared only
    // after changeOverride returns.
    bChangeOverride.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          if (!isRunning && isVisible()) {
            isRunning = true;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                changeOverride();
                isRunning = false;
              }
            });
          }
        } catch (Exception ex) {
        }
      }
    });

    this.setOkButton(bOk);
    this.setCancelButton(bCancel);

    panelFooter.add(bChangeOverride, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(10, 10, 5, 10), 0, 0));

    panelFooter.add(bOk, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(5, 10, 10, 5), 0, 0));

    panelFooter.add(bCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(5, 5, 10, 10), 0, 0));

    panelFooter.setLayout(gridBagLayoutFooter);

  }

  /**
   * Appends, without clearing the caller's vector first, every row whose amount is not exactly
   * zero. For example, rows of 5.00, 0.00 and -2.00 add the 5.00 and -2.00 rows.
   */
  public void getChange(Vector<RetTranP> vRetTranPs) {
    for (int i = 0; i < tmChange.vRetTranPs.size(); i++) {
      RetTranP retTranP = tmChange.vRetTranPs.get(i);
      if (retTranP.getAmount() != 0D) {
        vRetTranPs.add(retTranP);
      }
    }
  }

  @Override
  public boolean initDialog() {
    // The loop stops at the first payment whose pay type idx matches either of the two ids, so at
    // most one flag ends up true.
    boolean hasAfterpay = false;
    boolean hasZip = false;
    for (RetTranP pay : vPayments) {
      if (pay.getPayType().idx == 776L) {
        hasAfterpay = true;
        break;
      } else if (pay.getPayType().idx == 795L) {
        hasZip = true;
        break;
      }
    }
    // Override is offered only if the security check passes and no payment carries either of those
    // pay type ids; this is re-evaluated each time the dialog is initialised.
    bChangeOverride.setEnabled(this.frSales.hasSecurity(11128L, 0) && !hasAfterpay && !hasZip);

    if (isRefund) {
      setTitle(SP.getRS("set_refund"));
      lRequiredChangeTotal.setText(SP.getRS("refund_total"));
      bChangeOverride.setText(SP.getRS("F4_refund_override"));
    } else {
      setTitle(SP.getRS("set_change"));
      lRequiredChangeTotal.setText(SP.getRS("change_total"));
      bChangeOverride.setText(SP.getRS("F4_change_override"));
    }

    // Fills the totals before the dialog is shown, since the fields were blanked at construction.
    revalidateChange();

    // Resizes to 7 rows before pack() so the packed dialog uses the new height.
    spChange.setPreferredSize(new Dimension(100, 7 * tblChange.getRowHeight()));

    tblChange.setInitialFocus();

    pack();

    return super.initDialog();
  }

  public void revalidateChange() {
    // For example, required 10.00 with a table total of -7.50 gives totalPaid 7.50 and outstanding
    // 2.50.
    totalPaid = PayType.roundDec(-tmChange.getTotal());
    outstanding = requiredChangeTotal - totalPaid;

    dfRequiredChangeTotal.setText(requiredChangeTotal);
    dfTotalPaid.setText(totalPaid);
    dfOutstanding.setText(outstanding);
  }

  @Override
  public void okDialog() {

    // Ends any in-progress cell edit so its typed value reaches the model before totals are
    // checked.
    if (tblChange.getCellEditor() != null) {
      tblChange.getCellEditor().stopCellEditing();
    }

    // Deferred to a later event-thread turn, then totals are recomputed. The exact zero test on
    // outstanding relies on totalPaid having been rounded; any other value keeps the dialog open
    // and returns focus to the last edited cell.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        revalidateChange();
        if (outstanding == 0D) {
          ChangeDlg.super.okDialog();
        } else {
          tblChange.setFocusLastEdited();
        }
      }
    });
  }

  @Override
  public boolean myKeyPressed(KeyEvent k) {
    // F4 goes through the button's click, so the enabled state and the isRunning guard apply to it
    // too.
    if (k.getKeyCode() == KeyEvent.VK_F4) {
      bChangeOverride.doClick();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean getResult() {
    return result;
  }

  /**
   * Puts the dialog into refund mode and resets totalPaid. Rows are built with the override flag
   * false, and the model is given both the refund and the total due.
   */
  public void setRefundDets(double pTotalDue, double pRefund, Vector<RetTranP> pVPayments, PayTypeFilter pPayTypeFilter) {

    isRefund = true;

    requiredChangeTotal = pRefund;

    vPayments = pVPayments;
    payTypeFilter = pPayTypeFilter;
    totalPaid = 0;

    Vector<RetTranP> vRefundRetTranPs = PayTypes.getRefundRetTranPs(requiredChangeTotal, pVPayments, pPayTypeFilter, false);
    tblChange.tblModel.vRetTranPs = vRefundRetTranPs;
    tblChange.tblModel.setRequiredChangeTotal(pRefund);
    tblChange.tblModel.setTotalDue(pTotalDue);
  }

  /**
   * Change-mode counterpart of setRefundDets, building its rows with getChangeRetTranPs and the
   * override flag false.
   */
  public void setChangeDets(double pTotalDue, double pRequiredChangeTotal, Vector<RetTranP> pVPayments, PayTypeFilter pPayTypeFilter) {

    isRefund = false;

    requiredChangeTotal = pRequiredChangeTotal;

    vPayments = pVPayments;
    payTypeFilter = pPayTypeFilter;
    totalPaid = 0;

    Vector<RetTranP> vChangeRetTranPs = PayTypes.getChangeRetTranPs(requiredChangeTotal, pVPayments, pPayTypeFilter, false);
    tblChange.tblModel.vRetTranPs = vChangeRetTranPs;
    tblChange.tblModel.setRequiredChangeTotal(pRequiredChangeTotal);
    tblChange.tblModel.setTotalDue(pTotalDue);
  }

  /**
   * Disables the button so the override is applied once per showing. It then replaces the rows
   * with ones built from the stored payments and filter using the override flag true, and fires a
   * data-change event so the table reloads.
   */
  private void changeOverride() {

    bChangeOverride.setEnabled(false);

    if (isRefund) {
      Vector<RetTranP> vRefundRetTranPs;
      vRefundRetTranPs = PayTypes.getRefundRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, true);
      tblChange.tblModel.vRetTranPs = vRefundRetTranPs;
      tblChange.tblModel.fireTableDataChanged();
    } else {
      Vector<RetTranP> vChangeRetTranPs;
      vChangeRetTranPs = PayTypes.getChangeRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, true);
      tblChange.tblModel.vRetTranPs = vChangeRetTranPs;
      tblChange.tblModel.fireTableDataChanged();
    }
  }

}
