/*
 * Modal dialog where the user marks an order's style lines as cancelled in a scan-pack table, with
 * a totals table built over the same model. The table model vetoes changes to any line already
 * assigned to a pick slip run. A cancel-all button, also reachable by F5, marks every remaining
 * line. OK keeps the marks and sets the result, while cancelling the dialog reverts them through
 * undoCancel. After the dialog closes, callers read getResult, isFullyCancelled and getRowCount.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.TotalsTable;
import jpos.custorder.scanpack.ScanPackLine;
import jpos.custorder.scanpack.ScanPackTable;
import jpos.custorder.scanpack.ScanPackTableModel;
import jpos.custorder.scanpack.ScanPackTotalsTableModel;
import jpos.ui.DialogButton;

public class DlgCancelItems extends PosDialog {

    private ScanPackTable scanPackTable;
    private TotalsTable totalsTable;
    private ScanPackTotalsTableModel scanPackTotalsTableModel;
    private DialogButton cancelAllButton = new DialogButton("");
    private DialogButton okButton = new DialogButton("");

    private List<StyleLine> styleLines;
    /**
     * Set true only by okDialog and false by cancelDialog; getResult also requires at least one
     * cancelled line.
     */
    private boolean result = false;

    public DlgCancelItems(PosFrame frame, List<StyleLine> styleLines) {
        super(frame, SP.getRS("Cancel_dlg"), true);
        this.styleLines = styleLines;
        setAcceptOnEnter(false);
        init();
    }

    private void init() {
        setLayout(new GridBagLayout());

        // Anonymous model subclass whose canChangeCancelValue acts as a veto when the user tries
        // to change a line's cancel value.
        ScanPackTableModel scanPackTableModel = new ScanPackTableModel(true) {
            @Override
            public boolean canChangeCancelValue(ScanPackLine line) {
                // Lines already assigned to a pick slip run cannot be cancelled
                if (line.getPickSlipRun() != null && !line.getPickSlipRun().equals("")) {
                    // A non-null, non-empty run name blocks the change with an error message;
                    // returning false leaves the line's cancel value as it was.
                    DlgMessage.showMessage(DlgCancelItems.this, StoreParams.res.getString("Cannot_refund_product_line"), StoreParams.res.getString("Error"), JOptionPane.OK_OPTION);
                    return false;
                } else
                	return true;
            }
        };
        // The table and totals model share the one table model, so the totals reflect the same
        // lines; populate runs last, once both tables are wired to it.
        scanPackTable = new ScanPackTable(this, scanPackTableModel);
        scanPackTotalsTableModel = new ScanPackTotalsTableModel(scanPackTableModel);
        totalsTable = new TotalsTable(this, scanPackTable, scanPackTotalsTableModel);
        scanPackTable.populate(styleLines);

        // Fixed preferred size for the lines area, which pack below uses to size the dialog.
        scanPackTable.getScrollPane().setPreferredSize(new Dimension(600, 402));

        cancelAllButton.setText(SP.getRS("Cancel_dlg_cancel_all"));
        cancelAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button is disabled while cancelRemaining runs and enabled again afterwards.
                cancelAllButton.setEnabled(false);
                scanPackTable.cancelRemaining();
                cancelAllButton.setEnabled(true);
            }
        });

        okButton.setText(StoreParams.res.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        JPanel panelMain = new JPanel(new GridBagLayout());
        JPanel panelHeader = new JPanel(new GridBagLayout());
        JPanel panelBody = new JPanel(new GridBagLayout());
        JPanel panelFooter = new JPanel(new GridBagLayout());

        // Panels
        getContentPane().add(panelMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelBody, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Add header panel components
        panelHeader.add(new JLabel(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(7, 10, 0, 10), 0, 0));

        // Add body panel components
        panelBody.add(scanPackTable.getScrollPane(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        panelBody.add(totalsTable.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

        // Add footer panel components
        panelFooter.add(cancelAllButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
        // The empty label in column 2 has the only horizontal weight, so it takes the spare width
        // and pushes OK to the right, leaving cancel-all on the left.
        panelFooter.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        panelFooter.add(okButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<>();
        tabOrder.add(scanPackTable);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);

        pack();

        // These zero preferred widths for totals columns 1 and 2 are set after pack, so they do
        // not feed into the packed dialog size.
        totalsTable.getColumnModel().getColumn(1).setPreferredWidth(0);
        totalsTable.getColumnModel().getColumn(2).setPreferredWidth(0);
        PosUtils.centreWindow(this);
    }

    public boolean getResult() {
        // True only when OK was pressed and the model reports more than zero cancelled; pressing
        // OK with nothing marked returns false.
        return result && ((ScanPackTableModel) scanPackTable.getModel()).getTotalCancelled() > 0;
    }
    
    public boolean isFullyCancelled() {
        return scanPackTable.isFullyCancelled();
    }

    @Override
    public void cancelDialog() {
        // Reverts every mark made in this dialog before closing, so a cancelled dialog leaves the
        // lines unchanged.
        scanPackTable.undoCancel();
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
        // F5 triggers cancel-all only while that button is visible and enabled; returning true
        // marks the key as handled.
        if (e.getKeyCode() == KeyEvent.VK_F5 && cancelAllButton.isVisible() && cancelAllButton.isEnabled()) {
            cancelAllButton.doClick();
            return true;
        }
        return false;
    }

    public int getRowCount() {
        // Reads the model's row count, which is still available after the dialog is disposed.
        return scanPackTable.getModel().getRowCount();
    }

}
