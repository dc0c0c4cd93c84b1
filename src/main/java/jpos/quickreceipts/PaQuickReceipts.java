/*
 * Builds the carton-scanning screen for quick receipts, made of a barcode field, a table of
 * scanned cartons and a one-row totals table beneath it. Pressing Enter in the field first checks
 * the barcode against the current table and against the CARTONS_RECEIVED database table. When the
 * store is online, it then fetches the carton lines with the receipt_carton online query and
 * appends each parsed carton to the table. Every table model change recomputes the unit and carton
 * totals and asks the parent frame, which must be a FrQuickReceipts, to refresh its buttons. The
 * barcodeMap set of distinct carton barcodes is shared by the totals row, line deletion and
 * barcodeClear.
 */
package jpos.quickreceipts;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.searchfields.BarcodeSearchField;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class PaQuickReceipts extends JPanel {
    /**
     * The search and validate hooks do nothing, so a scan is handled only by the action listener
     * registered in init.
     */
    protected BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
        public void actionSearch() {
        }

        public void actionValidate() {
        }
    };
    protected QuickReceiptsTable tblCartons;
    private TotalsTable tblTotals;
    protected DecimalField tfTotalUnits;
    protected DecimalField tfTotalCartons;
    private GridBagLayout gridBagLayout = new GridBagLayout();
    private PosFrame frParent;
    private StoreParams sParams;

    // distinct carton barcodes in the table, used for the carton count
    private HashMap<String, Integer> barcodeMap = new HashMap<>();

    /**
     * Errors during construction are logged rather than thrown, so a failing init leaves a partly
     * built panel.
     */
    protected PaQuickReceipts(PosFrame pfrParent) {
        frParent = pfrParent;
        sParams = frParent.sParams;
        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() throws Exception {
        tfTotalUnits = new DecimalField(StoreParams.qtyFormat, 4);
        tfTotalCartons = new DecimalField(StoreParams.qtyFormat, 4);

        // A null model makes the table create its own QuickReceiptsTableModel.
        tblCartons = new QuickReceiptsTable(frParent, null);
        // Any insert, delete or cell update in the cartons table, including carton renumbering,
        // refreshes the totals fields and the frame's buttons.
        tblCartons.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                update();
            }
        });
        // Only row 0 of the totals table carries values: column 4 sums the units of all lines and
        // column 5 counts distinct carton barcodes.
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblCartons.getModel()) {
            public Object getValueAt(int row, int col) {
                if (row != 0) return "";
                switch (col) {
                    case 0:
                        return StoreParams.totalText;
                    case 4: // Total Qty
                        return new PosDouble(tblCartons.getTotalQty());
                    case 5:
                        // Reading column 5 is what fills barcodeMap, with each row's hidden
                        // barcode added once, so three lines of carton A and one of carton B count
                        // as 2. Rendering this cell also pushes the count into tfTotalCartons.
                        for (int i = 0; i < tblCartons.getRowCount(); i++) {
                            if (!barcodeMap.containsKey(tblCartons.getBarcode(i))) {
                                barcodeMap.put(tblCartons.getBarcode(i), 1);
                            }
                        }
                        tfTotalCartons.setText(barcodeMap.entrySet().size());
                        // An empty map shows a blank cell rather than 0.
                        return barcodeMap.entrySet().size() > 0 ? String.valueOf(barcodeMap.entrySet().size()) : "";
                    default:
                        return "";
                }
            }
        };
        tblTotals = new TotalsTable(frParent, tblCartons, totalsTableModel);

        this.setLayout(gridBagLayout);
        tfBarcode.setHint(SP.getRS("Scan_Carton"));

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


        this.add(tfBarcode,
                new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 10, 0), 0, 0));

        this.add(tblCartons.getScrollPane(),
                new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 10, 0, 10), 0, 0));

        this.add(tblTotals.getScrollPane(),
                new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0
                        , GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                        new Insets(0, 10, 10, 10), 0, 0));

        // As a focus cycle root, the panel keeps keyboard focus traversal inside itself, following
        // the component list built below.
        this.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(tfBarcode);
        v.add(tblCartons);
        v.add(tfBarcode);
        v.add(frParent.paHead.signInButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Empty input and the invalid-barcode marker itself are ignored, so pressing Enter again on a
     * rejected scan does nothing.
     */
    private void tfBarcode_actionPerformed(ActionEvent e) {
        if (!tfBarcode.getText().isEmpty() &&
                !tfBarcode.getText().equals(StoreParams.invalidBarcode)) {
            frParent.setCursor(StoreParams.waitCursor);
            try {
                processCartonScan(tfBarcode.getText());
                // This line also runs when processCartonScan returns early because the store is
                // offline, so the field is cleared in that case too.
                tfBarcode.setText("");
                tfBarcode.selectAll();
                tfBarcode.requestFocus();
            } catch (CartonException ex) {
                // An exception without detail still marks the field invalid, just without a
                // dialog.
                if (ex.getMessageDetail() != null) {
                    DlgMessage.showMessage(frParent,
                            ex.getMessageDetail(), StoreParams.res.getString("Stop"), 0);
                }
                // Leaving the marker text selected lets the next scan overwrite it.
                tfBarcode.setText(StoreParams.invalidBarcode);
                tfBarcode.selectAll();
                tfBarcode.requestFocus();
            }
            frParent.setCursor(StoreParams.normalCursor);
        }
    }

    /**
     * Validation runs first and throws CartonException for a repeated barcode, so nothing is
     * queried for a rejected scan.
     */
    private void processCartonScan(String barcode) throws CartonException {
        validateBarcode(barcode);

        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(frParent,
                    StoreParams.res.getString("must_be_online"), StoreParams.res
                            .getString("Offline"), -1, 0);
            return;
        }

        // The result is stored in the shared sParams.root. The query argument is the barcode and
        // the store index joined by a comma.
        sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("receipt_carton", barcode + "," + sParams.getStoreIdx()).getXML();

        if (sParams.root != null) {
            // Each child element is one carton line, and elements from which Carton builds nothing
            // (null) are skipped.
            for (Object child : sParams.root.getChildren()) {
                Carton carton = Carton.createCartonFromXml((Element) child);

                if (carton != null) {
                    tblCartons.addRow(new QuickReceiptsLine(carton));
                }
            }
        }
    }

    /**
     * Checks the current session first, comparing hidden barcodes so that lines whose shown
     * barcode was blanked still match. It then checks the CARTONS_RECEIVED table for an earlier
     * receipt.
     */
    private void validateBarcode(String barcode) throws CartonException {
        for (int i = 0; i < tblCartons.getRowCount(); i++) {
            if (tblCartons.getBarcode(i).equals(barcode)) {
                throw new CartonException("Error", StoreParams.res.getString("barcode_scanned_in_this_session"));
            }
        }

        try {
            try (PreparedStatement stmt = sParams.conn.prepareStatement("SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?")) {
                stmt.setString(1, barcode);
                try (ResultSet r = stmt.executeQuery()) {
                    if (r.next()) {
                        throw new CartonException("Error", StoreParams.res.getString("barcode_scanned_in_previous_session"));
                    }
                }
            }
        } catch (SQLException e) {
            // A database error is only logged, so the barcode then passes validation.
            PosUtils.logError(e);
        }
    }

    /**
     * Barcodes are read from the selected rows before deletion because deleting shifts row
     * indices. The table then also removes the other lines of the same cartons.
     */
    protected void delLines() {
        for (int idx : tblCartons.getSelectedRows()) {
            String deleteBarcode = tblCartons.getBarcode(idx);
            if (barcodeMap.containsKey(deleteBarcode)) {
                barcodeMap.remove(deleteBarcode);
            }
        }
        tblCartons.deleteSelectedLines();
    }

    /**
     * Empties the distinct-carton set only and leaves the table rows untouched.
     */
    protected void barcodeClear() {
        barcodeMap.clear();
    }

    /**
     * The carton count is the size of barcodeMap as last filled by the totals row's column 5. An
     * empty table blanks both fields instead of showing 0.
     */
    private void update() {
        if (tblCartons.getRowCount() > 0) {
            tfTotalUnits.setText(tblCartons.getTotalQty());
            tfTotalCartons.setText(barcodeMap.entrySet().size());
        } else {
            tfTotalUnits.setText("");
            tfTotalCartons.setText("");
        }
        ((FrQuickReceipts) frParent).setButtons();
    }

    /**
     * Selecting the text on focus lets a new scan replace the old input, including the
     * invalid-barcode marker.
     */
    private void tfBarcode_focusGained(FocusEvent e) {
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANQuickReceipts);
    }

}
