/*
 * Builds the search form row by row: each enabled option calls addField, which puts a label and
 * field on the current row, adds the field to the focus order and moves the row on, so the buttons
 * end up under the last field. Options that are off add no row, the user never fills those fields,
 * and they add no condition. On OK the date fields are checked first and any invalid one stops the
 * whole action. The conditions are then built in a fixed order into one string, which is appended
 * to the caller's filter. Date literals follow the online flag.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * Asks for the filters of a transaction history search (the person history): transaction (docket)
 * number, reference number, names, phone, product code, dates, delivery address, carton number,
 * as the HistoryOptions allow. On OK the filters are appended to the filter buffer as SQL
 * conditions (" AND ...") on the transaction header alias H (RET_TRANH), and "OK" is put in the
 * result buffer. Dates are written for head office (Oracle) when searching online, else for the
 * local database.
 */
public class DlgHistoryFilter extends PosDialog {

    private HistoryOptions options;
    /**
     * True selects the Oracle TO_DATE form in sqlDate; false selects the CAST form.
     */
    private boolean online;
    /**
     * Appended to, never cleared, so conditions the caller put there before are kept.
     */
    private StringBuffer sbFilter;
    /**
     * Ends as "OK" or "CANCEL" when a button closes the dialog.
     */
    private StringBuffer sbResult;

    private JPanel paMain = new JPanel(new GridBagLayout());
    private TouchTextField tfTransNumber = new TouchTextField();
    private TouchTextField tfRefNumber = new TouchTextField();
    private TouchTextField tfFirstname = new TouchTextField();
    private TouchTextField tfSurname = new TouchTextField();
    private TouchTextField tfPhone = new TouchTextField();
    private TouchTextField tfProductCode = new TouchTextField();
    private PosDateField tfDateFrom;
    private PosDateField tfDateTo;
    private TouchTextField tfDeliveryAddress = new TouchTextField();
    private TouchTextField tfCarton = new TouchTextField();
    private DialogButton bOk = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");
    /**
     * Filled by addField in row order; the two buttons are added last.
     */
    private Vector<Component> focusOrder = new Vector<Component>();
    /**
     * Next free grid row; each addField uses it and moves it on by one.
     */
    private int row = 0;

    public DlgHistoryFilter(PosFrame frame, String title, boolean ponline, HistoryOptions poptions,
            StringBuffer psbFilter, StringBuffer psbResult) {
        super(frame, title, true);
        online = ponline;
        options = poptions;
        sbFilter = psbFilter;
        sbResult = psbResult;
        tfDateFrom = new PosDateField(this);
        tfDateTo = new PosDateField(this);
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        // The order of these checks sets both the order of the rows on screen and the Tab order.
        if (options.searchTransactionNumber()) {
            addField(StoreParams.res.getString("Docket_"), tfTransNumber);
        }
        if (options.searchReferenceNumber()) {
            addField(StoreParams.res.getString("Reference"), tfRefNumber);
        }
        if (options.searchFirstname()) {
            addField(StoreParams.res.getString("First_Name"), tfFirstname);
        }
        if (options.searchSurname()) {
            addField(StoreParams.res.getString("Surname"), tfSurname);
        }
        if (options.searchPhone()) {
            addField(StoreParams.res.getString("Phone"), tfPhone);
        }
        if (options.searchProductCode()) {
            addField(StoreParams.res.getString("Product_Code"), tfProductCode);
        }
        // One option gives two rows, from and to.
        if (options.searchTransactionDates()) {
            addField(StoreParams.res.getString("Date_From"), tfDateFrom);
            addField(StoreParams.res.getString("Date_To"), tfDateTo);
        }
        if (options.searchDeliveryAddress()) {
            addField(StoreParams.res.getString("Delivery_Address"), tfDeliveryAddress);
        }
        if (options.searchReceiptCartonNumber()) {
            addField(StoreParams.res.getString("QR_Carton_Number"), tfCarton);
        }

        bOk.setText(StoreParams.res.getString("OK"));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bOk_actionPerformed();
            }
        });
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCancel_actionPerformed();
            }
        });
        // row now points just below the last field. With three options on, the fields use rows 0
        // to 2 and the buttons go on row 3.
        paMain.add(bOk, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
        paMain.add(bCancel, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
        paMain.setMinimumSize(new Dimension(420, 100));
        getContentPane().add(paMain);

        focusOrder.add(bOk);
        focusOrder.add(bCancel);
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(focusOrder));

        // Packed only after every row is added, so the dialog size fits the options that are on.
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Label in column 0 with no weight, field in column 1 with weight 1.0, so extra width goes to
     * the field side.
     */
    private void addField(String label, TouchTextField field) {
        LabelNormal l = new LabelNormal();
        l.setText(label);
        field.setFieldWidth(220);
        paMain.add(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        paMain.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        focusOrder.add(field);
        row++;
    }

    /**
     * Same layout for a date field, but no width is set on it.
     */
    private void addField(String label, PosDateField field) {
        LabelNormal l = new LabelNormal();
        l.setText(label);
        paMain.add(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        paMain.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        focusOrder.add(field);
        row++;
    }

    /** the text as an SQL string literal */
    private static String sqlText(String text) {
        // Doubles each single quote so the text stays one literal: O'Brien becomes 'O''Brien'.
        return "'" + text.replace("'", "''") + "'";
    }

    /** the date as an SQL date literal of the database searched */
    private String sqlDate(Timestamp date) {
        // Only the day is kept, so any time of day in the value is dropped.
        String text = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return online ? "TO_DATE('" + text + "', 'YYYY-MM-DD')" : "CAST('" + text + "' AS DATE)";
    }

    private void bOk_actionPerformed() {
        // A null bound means no date condition on that side.
        Timestamp from = null;
        Timestamp to = null;
        if (options.searchTransactionDates()) {
            // An empty date field means no bound. A non-empty one that fails validation gets focus
            // back, and the dialog stays open with both buffers unchanged.
            if (tfDateFrom.getText().trim().length() > 0) {
                tfDateFrom.actionValidate(true);
                if (!tfDateFrom.isValidDate()) {
                    tfDateFrom.requestFocus();
                    return;
                }
                from = tfDateFrom.getValue();
            }
            if (tfDateTo.getText().trim().length() > 0) {
                tfDateTo.actionValidate(true);
                if (!tfDateTo.isValidDate()) {
                    tfDateTo.requestFocus();
                    return;
                }
                to = tfDateTo.getValue();
            }
        }

        StringBuilder where = new StringBuilder();
        String text = tfTransNumber.getText().trim().toUpperCase();
        if (text.length() > 0) {
            // a docket as printed: D + store number + docket number
            if (text.startsWith("D")) {
                // After the D is removed, the second test matches when the stored docket number
                // ends the typed text. For example, "D0312345" becomes "0312345", which matches a
                // stored "12345" through '0312345' LIKE '%12345'.
                text = text.substring(1);
            }
            where.append(" AND (H.DOCKET_NUMBER = ").append(sqlText(text))
                    .append(" OR ").append(sqlText(text)).append(" LIKE '%' || H.DOCKET_NUMBER)");
        }
        text = tfRefNumber.getText().trim().toUpperCase();
        if (text.length() > 0) {
            where.append(" AND UPPER(H.TRANS_NUMBER) LIKE ").append(sqlText(text + "%"));
        }
        text = tfFirstname.getText().trim().toUpperCase();
        if (text.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM PERSON HFP WHERE HFP.PERIDX = H.CLIENTIDX AND UPPER(HFP.FIRSTNAME) LIKE ")
                    .append(sqlText(text + "%")).append(")");
        }
        text = tfSurname.getText().trim().toUpperCase();
        if (text.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM PERSON HFS WHERE HFS.PERIDX = H.CLIENTIDX AND UPPER(HFS.SURNAME) LIKE ")
                    .append(sqlText(text + "%")).append(")");
        }
        // Phone text is not upper-cased and is matched anywhere in the number, so "555" finds any
        // number that contains it.
        text = tfPhone.getText().trim();
        if (text.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM PHONENUM HFN WHERE HFN.PERIDX = H.CLIENTIDX AND HFN.PHONENUM LIKE ")
                    .append(sqlText("%" + text + "%")).append(")");
        }
        text = tfProductCode.getText().trim().toUpperCase();
        if (text.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM RET_TRAND HFD, SKU HFK, CLR HFC, STYLE HFST "
                    + "WHERE HFD.VHIDX = H.VHIDX AND HFK.SKUIDX = HFD.SKUIDX AND HFC.CLRIDX = HFK.CLRIDX "
                    + "AND HFST.STYLEIDX = HFC.STYLEIDX AND UPPER(HFST.STYLECODE) LIKE ")
                    .append(sqlText(text + "%")).append(")");
        }
        if (from != null) {
            where.append(" AND H.SALE_DATE >= ").append(sqlDate(from));
        }
        if (to != null) {
            where.append(" AND H.SALE_DATE <= ").append(sqlDate(to));
        }
        text = tfDeliveryAddress.getText().trim().toUpperCase();
        if (text.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM LOCN HFL WHERE HFL.LOCNIDX = H.DELIVERY_LOCNIDX AND "
                    + "UPPER(COALESCE(HFL.ADRS1, '') || ' ' || COALESCE(HFL.ADRS2, '') || ' ' || COALESCE(HFL.CITY, '')) LIKE ")
                    .append(sqlText("%" + text + "%")).append(")");
        }
        text = tfCarton.getText().trim();
        if (text.length() > 0) {
            where.append(" AND H.SSCC = ").append(sqlText(text));
        }

        // Only reached when every date was valid; the whole group of conditions is added in one
        // step.
        sbFilter.append(where.toString());
        sbResult.setLength(0);
        sbResult.append("OK");
        dispose();
    }

    private void bCancel_actionPerformed() {
        // The filter buffer is left as it was; only the result says cancel.
        sbResult.setLength(0);
        sbResult.append("CANCEL");
        dispose();
    }

    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    /**
     * Goes through the button's listener, so keyboard accept and a mouse click run the same code.
     */
    public void okDialog() {
        bOk.doClick();
    }

    public void cancelDialog() {
        bCancel.doClick();
    }
}
