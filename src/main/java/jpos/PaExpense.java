/*
 * Lets a completed cash withdrawal be looked up by docket number and broken into expense lines,
 * keeping the amount returned to the till up to date as lines change. The docket handler checks
 * the withdrawal with two queries, stores its transaction index and docket on the parent frame,
 * then calls the frame's insertLine. insertRow appends lines to the ExpenseTableModel, and every
 * event from that model reaches update, which recomputes the returned amount. validateData is
 * meant to pass before db_insertExpenses writes the lines, which needs the frame's vhidx already
 * set. clearFields empties the lines and fields for the next expense.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Body of the petty cash expense screen (FrExpense).
 * An expense accounts for an earlier cash withdrawal: the withdrawal is found by
 * its docket number, then the money spent is entered as expense lines (expense
 * type, details, tax and amount). What was not spent goes back into the till.
 */
public class PaExpense extends JPanel {
    // reference group holding the expense types
    static final long EXPENSE_TYPES_RGIDX = 275L;

    /**
     * Column positions used by the model, the column setup in jbInit and the selection calls; they
     * must stay in step with the order of colNames.
     */
    private static final int EXPENSE_COLUMN = 0;
    private static final int DETAILS_COLUMN = 1;
    private static final int TAX_COLUMN = 2;
    private static final int AMOUNT_COLUMN = 3;

    GridBagLayout gridBagLayout = new GridBagLayout();
    /**
     * Store settings shared with the rest of the program: database connection, currency, rounding
     * and the current store.
     */
    StoreParams sParams;
    /**
     * The parent frame holds state this panel reads and writes: editable, fromVhidx, vhidx and
     * transnum.
     */
    FrExpense frParent;

    /**
     * Filled once by loadReasons during construction, in code order.
     */
    Vector<Reference> reasons = new Vector<Reference>();

    LabelSubHeading lFeedBack = new LabelSubHeading();
    LabelNormal lWNum = new LabelNormal();
    TouchTextField tfWNum = new TouchTextField(TouchTextField.FontSize.LARGE);
    LabelNormal lAmt = new LabelNormal();
    /**
     * Shows the withdrawal total; tfAmt and tfReturn are both disabled, so only code sets them,
     * and they are built in jbInit because they need the store currency.
     */
    DecimalField tfAmt;
    LabelNormal lReturn = new LabelNormal();
    DecimalField tfReturn;
    ExpenseTableModel expensesModel = new ExpenseTableModel();
    PosTable tblExpenses;
    LabelNormal lNotes = new LabelNormal();
    MLengthTextArea tpNotes = new MLengthTextArea(250);
    PosScrollPane spNotes = new PosScrollPane();

    /** One expense line. */
    class ExpenseLine {
        Reference expense;
        String details;
        /**
         * Tax is part of amt, not added to it: db_insertExpenses takes amt minus tax as the net,
         * and validateData requires 0 <= tax < amt.
         */
        double tax;
        double amt;

        ExpenseLine(Reference pexpense, String pdetails, double ptax, double pamt) {
            expense = pexpense;
            details = pdetails;
            tax = ptax;
            amt = pamt;
        }
    }

    /**
     * Lines are held in data, which insertRow, delLines and clearFields change directly before
     * firing the matching model event.
     */
    class ExpenseTableModel extends AbstractTableModel {
        Vector<ExpenseLine> data = new Vector<ExpenseLine>();
        String colNames[] = {StoreParams.res.getString("Expense"), StoreParams.res.getString("Details"),
                StoreParams.res.getString("Tax"), StoreParams.res.getString("Amount")};

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        /**
         * The expense type is fixed when a row is inserted; the other columns can be edited only
         * while the parent frame is editable.
         */
        public boolean isCellEditable(int row, int col) {
            return frParent.editable && col != EXPENSE_COLUMN;
        }

        public Object getValueAt(int row, int col) {
            // Rows outside the list return an empty string instead of throwing.
            if (row < 0 || row >= data.size()) return "";
            ExpenseLine line = data.elementAt(row);
            switch (col) {
                case EXPENSE_COLUMN:
                    // Shows the type's name, or its code when the name is null or empty.
                    return line.expense.getName() != null && line.expense.getName().length() > 0
                            ? line.expense.getName() : line.expense.getCode();
                case DETAILS_COLUMN:
                    return line.details;
                case TAX_COLUMN:
                    // Tax and amount come back as PosDouble; jbInit gives these two columns the
                    // store currency format, right aligned.
                    return new PosDouble(line.tax);
                case AMOUNT_COLUMN:
                    return new PosDouble(line.amt);
                default:
                    return "";
            }
        }

        public void setValueAt(Object value, int row, int col) {
            // Null values and rows outside the list are ignored; the expense column falls to the
            // default case and returns without firing an event.
            if (row < 0 || row >= data.size() || value == null) return;
            ExpenseLine line = data.elementAt(row);
            switch (col) {
                case DETAILS_COLUMN:
                    line.details = value.toString();
                    break;
                case TAX_COLUMN:
                    // The edited text is parsed and rounded by sParams.rnd before it is stored, so
                    // getTotAmt sums rounded values.
                    line.tax = sParams.rnd(PosUtils.doubleValFormatted(value.toString()));
                    break;
                case AMOUNT_COLUMN:
                    line.amt = sParams.rnd(PosUtils.doubleValFormatted(value.toString()));
                    break;
                default:
                    return;
            }
            // The cell event reaches the listener added in jbInit, so each edit recomputes the
            // returned amount.
            fireTableCellUpdated(row, col);
        }

        /**
         * Sums amt only, which already includes tax; an empty list gives 0.
         */
        double getTotAmt() {
            double tot = 0;
            for (int i = 0; i < data.size(); i++) {
                tot += data.elementAt(i).amt;
            }
            return tot;
        }
    }

    public PaExpense(StoreParams psParams, FrExpense pfrParent) {
        sParams = psParams;
        frParent = pfrParent;
        // A failure while building the panel is logged, not thrown, so the panel is still created.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        // Expense types are read before the widgets are built; a read failure is logged inside
        // loadReasons and setup goes on.
        loadReasons();

        this.setLayout(gridBagLayout);

        // Built here, not where the field is declared, because field initialisers run before the
        // constructor sets sParams.
        tfAmt = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
        tfAmt.setEnabled(false);
        tfAmt.setFieldWidth(150);
        tfReturn = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
        tfReturn.setEnabled(false);
        tfReturn.setFieldWidth(150);

        tfWNum.setFieldWidth(200);
        tfWNum.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                frParent.setStatusMsg(StatusBar.status_WithdrawalNumber);
            }
        });
        // Enter in the docket field starts the withdrawal lookup.
        tfWNum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfWNum_actionPerformed(e);
            }
        });

        // Also needs frParent, so it is built after the constructor has set it.
        tblExpenses = new PosTable(frParent, expensesModel);
        tblExpenses.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblExpenses.getColumnModel().getColumn(EXPENSE_COLUMN).setPreferredWidth(200);
        tblExpenses.getColumnModel().getColumn(DETAILS_COLUMN).setPreferredWidth(300);
        tblExpenses.getColumnModel().getColumn(TAX_COLUMN).setPreferredWidth(100);
        tblExpenses.getColumnModel().getColumn(AMOUNT_COLUMN).setPreferredWidth(100);
        tblExpenses.getColumnModel().getColumn(EXPENSE_COLUMN).setHeaderRenderer(tblExpenses.headerLeftRen);
        tblExpenses.getColumnModel().getColumn(DETAILS_COLUMN).setHeaderRenderer(tblExpenses.headerLeftRen);
        tblExpenses.getColumnModel().getColumn(TAX_COLUMN).setHeaderRenderer(tblExpenses.headerRightRen);
        tblExpenses.getColumnModel().getColumn(AMOUNT_COLUMN).setHeaderRenderer(tblExpenses.headerRightRen);
        tblExpenses.renderer.setColumnFormat(TAX_COLUMN, sParams.currFormat, SwingConstants.RIGHT);
        tblExpenses.renderer.setColumnFormat(AMOUNT_COLUMN, sParams.currFormat, SwingConstants.RIGHT);
        tblExpenses.getColumnModel().getColumn(DETAILS_COLUMN).setCellEditor(tblExpenses.stringEd);
        tblExpenses.getColumnModel().getColumn(TAX_COLUMN).setCellEditor(tblExpenses.currEd);
        tblExpenses.getColumnModel().getColumn(AMOUNT_COLUMN).setCellEditor(tblExpenses.currEd);
        // This listener is on the column selection model, so the status hint changes when the
        // selected column changes, not on a row change alone.
        tblExpenses.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setColumnStatus();
            }
        });
        tblExpenses.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setColumnStatus();
            }
        });
        // Every model event (insert, delete, edit, clear) recomputes the returned amount through
        // update.
        expensesModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                update();
            }
        });
        PosScrollPane spExpenses = tblExpenses.getScrollPane();
        spExpenses.setPreferredSize(new Dimension(700, 250));

        tpNotes.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                frParent.setStatusMsg(StatusBar.status_Notes);
            }
        });
        spNotes.getViewport().add(tpNotes, null);
        spNotes.setPreferredSize(new Dimension(400, 80));
        spNotes.setMinimumSize(new Dimension(400, 80));

        lFeedBack.setText(StoreParams.res.getString("Expense"));
        lWNum.setText(StoreParams.res.getString("Withdrawal_Number"));
        lAmt.setText(StoreParams.res.getString("Withdrawal"));
        lReturn.setText(StoreParams.res.getString("Returned_to_till"));
        lNotes.setText(StoreParams.res.getString("Notes"));

        // Row 0 holds the heading across four columns, row 1 the docket and withdrawal amount, row
        // 2 the table, which takes the spare space in both directions, and row 3 the notes and the
        // returned amount.
        this.add(lFeedBack, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
        this.add(lWNum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        this.add(tfWNum, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));
        this.add(lAmt, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        this.add(tfAmt, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));
        this.add(spExpenses, new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        this.add(lNotes, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));
        this.add(spNotes, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));
        this.add(lReturn, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));
        this.add(tfReturn, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));

        // Focus order given to PosFocusTraversalPolicy: docket, table, notes, and the docket again
        // at the end.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(tfWNum);
        v.add(tblExpenses);
        v.add(tpNotes);
        v.add(tfWNum);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /** Reads the expense types offered by the insert button. */
    private void loadReasons() {
        // Only active codes of the group are read; each row becomes Reference(name, code, index)
        // from columns 3, 2 and 1. A failure is logged and keeps whatever rows were read before
        // it.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME FROM REFCODE R "
                + "WHERE R.RGIDX = ? AND R.\"ACTIVE\" = 1 ORDER BY R.CODE", EXPENSE_TYPES_RGIDX)) {
            while (sql.next()) {
                reasons.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Picks the status hint from the selected column; with no column selected (-1) no case matches
     * and the message is left as it was.
     */
    private void setColumnStatus() {
        switch (tblExpenses.getSelectedColumn()) {
            case EXPENSE_COLUMN:
                frParent.setStatusMsg(StatusBar.status_SelectExpense);
                break;
            case DETAILS_COLUMN:
                frParent.setStatusMsg(StatusBar.status_Notes);
                break;
            case TAX_COLUMN:
                frParent.setStatusMsg(StatusBar.status_TaxAmount);
                break;
            case AMOUNT_COLUMN:
                frParent.setStatusMsg(StatusBar.status_TotAmount);
                break;
        }
    }

    /** Finds the withdrawal being accounted for from the docket number entered. */
    void tfWNum_actionPerformed(ActionEvent e) {
        // Nothing happens unless a user is logged in and the frame is editable.
        if (!frParent.isLoggedIn(true) || !frParent.editable) {
            return;
        }
        String storeno = sParams.getStore(sParams.getStoreIdx()).getStoreNo();
        String docket = tfWNum.getText().trim();
        if (docket.length() == 0) {
            return;
        }
        // A leading "D" in either case is dropped, then the store number prefix: with store number
        // "12", "d12345" becomes "12345" and then "345".
        if (docket.toUpperCase().startsWith("D")) {
            docket = docket.substring(1);
        }
        // The prefix is removed only when something is left after it, so a docket equal to the
        // store number stays whole.
        if (storeno != null && docket.length() > storeno.length() && docket.startsWith(storeno)) {
            docket = docket.substring(storeno.length());
        }

        // -1 means no withdrawal was found.
        long wVhidx = -1;
        double wAmt = 0;
        try {
            // Matches a complete, active header of type 546 at this store with this docket, joined
            // to its active payment lines of type 548, and sums those payments per header; only
            // the first group returned is used.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.VHIDX, SUM(P.PAYMENT_AMOUNT) "
                    + "FROM RET_TRANH H, RET_TRANP P "
                    + "WHERE P.VHIDX = H.VHIDX AND P.PAYMENT_TYPEIDX = 548 AND P.\"ACTIVE\" = 1 "
                    + "AND H.TR_TYPE = 546 AND H.\"ACTIVE\" = 1 AND H.COMPLETE > 0 "
                    + "AND H.WIDX = ? AND H.DOCKET_NUMBER = ? "
                    + "GROUP BY H.VHIDX", sParams.getStoreIdx(), docket)) {
                if (sql.next()) {
                    wVhidx = sql.getLong(1);
                    wAmt = sql.getDouble(2);
                }
            }
            // Not found: the user is told and the docket text is selected for retyping.
            if (wVhidx == -1) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("Withdrawal_not_found"),
                        StoreParams.res.getString("Stop"), 0);
                tfWNum.selectAll();
                return;
            }
            // The withdrawal is refused when any active transaction of type 547 already has it as
            // ORIG_TRANIDX.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT 1 FROM RET_TRANH "
                    + "WHERE TR_TYPE = 547 AND \"ACTIVE\" = 1 AND ORIG_TRANIDX = ?", wVhidx)) {
                if (sql.next()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("Withdrawal_already_expensed"),
                            StoreParams.res.getString("Stop"), 0);
                    tfWNum.selectAll();
                    return;
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return;
        }

        // validateData later checks fromVhidx; the field then shows store number plus docket and
        // stays locked until clearFields enables it again.
        frParent.fromVhidx = wVhidx;
        frParent.transnum = docket;
        tfWNum.setText(storeno + docket);
        tfWNum.setEnabled(false);
        // tfAmt must be set before update, which subtracts the line total from it.
        tfAmt.setText(wAmt);
        update();
        tblExpenses.requestFocus();
        frParent.insertLine();
    }

    /**
     * Appends the line, fires the insert (which runs update through the model listener), selects
     * the new row's amount cell and scrolls to it; focus moves only when the frame is editable.
     */
    public void insertRow(Reference expense, String details, double tax, double amt) {
        expensesModel.data.add(new ExpenseLine(expense, details, tax, amt));
        int row = expensesModel.data.size() - 1;
        expensesModel.fireTableRowsInserted(row, row);
        tblExpenses.setRowSelectionInterval(row, row);
        tblExpenses.setColumnSelectionInterval(AMOUNT_COLUMN, AMOUNT_COLUMN);
        tblExpenses.scrollRectToVisible(tblExpenses.getCellRect(row, AMOUNT_COLUMN, true));
        if (frParent.editable) {
            tblExpenses.requestFocus();
        }
    }

    public boolean validateData() {
        // A pending edit is committed first so its value is checked; then the withdrawal, the line
        // count and each line are checked in table order, and the first failure shows a message,
        // selects the cell and returns false.
        if (tblExpenses.isEditing()) {
            tblExpenses.getCellEditor().stopCellEditing();
        }
        if (frParent.fromVhidx == -1) {
            DlgMessage.showMessage(frParent, StatusBar.status_WithdrawalNumber,
                    StoreParams.res.getString("Stop"), 0);
            tfWNum.requestFocus();
            return false;
        }
        if (expensesModel.data.size() == 0) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("sel_expense"),
                    StoreParams.res.getString("Stop"), 0);
            tblExpenses.requestFocus();
            return false;
        }
        for (int i = 0; i < expensesModel.data.size(); i++) {
            ExpenseLine line = expensesModel.data.elementAt(i);
            // Amounts must be above zero.
            if (line.amt <= 0) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("enter_amt"),
                        StoreParams.res.getString("Stop"), 0);
                tblExpenses.setRowSelectionInterval(i, i);
                tblExpenses.setColumnSelectionInterval(AMOUNT_COLUMN, AMOUNT_COLUMN);
                tblExpenses.requestFocus();
                return false;
            }
            // Tax runs from zero up to, but not including, the amount: with amt 10, tax 10 is
            // refused (net 0) and tax 0 is accepted.
            if (line.tax < 0 || line.tax >= line.amt) {
                DlgMessage.showMessage(frParent, StatusBar.status_TaxAmount,
                        StoreParams.res.getString("Stop"), 0);
                tblExpenses.setRowSelectionInterval(i, i);
                tblExpenses.setColumnSelectionInterval(TAX_COLUMN, TAX_COLUMN);
                tblExpenses.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the expense lines to the expense transaction just created
     * (frParent.vhidx): the expense type in LINE_CODE, the details in DESCRIP1,
     * the amount (tax included) in PRICE/GROSS/NET and the tax as a rate in TAXPER.
     */
    public void db_insertExpenses() throws SQLException {
        // One row per line, each with QTY 1, active, LINE_TYPE 0 and STKFLAG 0; the statement is
        // reused for every line and SQL errors go to the caller.
        try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", QTY, "
                + "GROSS, NET, PRICE, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, LINE_CODE, DESCRIP1, TAXPER) "
                + "VALUES (?, ?, 1, 1, ?, ?, ?, ?, 0, 0, ?, ?, ?)")) {
            for (int i = 0; i < expensesModel.data.size(); i++) {
                ExpenseLine line = expensesModel.data.elementAt(i);
                double net = line.amt - line.tax;
                // Each row gets a new key from the XRET_TRAND sequence through sParams.nextVal.
                stmt.setLong(1, sParams.nextVal("XRET_TRAND"));
                stmt.setLong(2, frParent.vhidx);
                stmt.setDouble(3, line.amt);
                stmt.setDouble(4, line.amt);
                stmt.setDouble(5, line.amt);
                // SEQUENCE_NUMBER is the line's table position, starting at 0.
                stmt.setInt(6, i);
                stmt.setLong(7, line.expense.getIdx());
                stmt.setString(8, line.details);
                // Stored as a percentage of the net: amt 11.00 with tax 1.00 gives net 10.00 and
                // TAXPER 10.0; a zero net stores 0 so there is no division by zero.
                stmt.setDouble(9, net != 0 ? line.tax / net * 100.0 : 0.0);
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Commits any edit, then removes the selected rows from last to first so each index still
     * points at its line; the removed ExpenseLine objects come back in that reverse order.
     */
    public Vector<Object> delLines() {
        Vector<Object> lines = new Vector<Object>();
        if (tblExpenses.isEditing()) {
            tblExpenses.getCellEditor().stopCellEditing();
        }
        int[] rows = tblExpenses.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            lines.add(expensesModel.data.remove(rows[i]));
            expensesModel.fireTableRowsDeleted(rows[i], rows[i]);
        }
        return lines;
    }

    /**
     * Cancels an open edit rather than committing it, clears the lines and fields, and enables the
     * docket field again if the frame is editable; fromVhidx is not changed here.
     */
    public void clearFields() {
        if (tblExpenses.isEditing()) {
            tblExpenses.getCellEditor().cancelCellEditing();
        }
        expensesModel.data.clear();
        expensesModel.fireTableDataChanged();
        frParent.transnum = null;
        tfWNum.setText("");
        tfWNum.setEnabled(frParent.editable);
        tfAmt.setText("");
        tfReturn.setText("");
        tpNotes.setText("");
        lFeedBack.setText(StoreParams.res.getString("Expense"));
    }

    /** What was withdrawn and not spent goes back into the till. */
    protected void update() {
        // Runs only after a withdrawal is chosen; the result is rounded, so withdrawal 50.00 with
        // lines of 12.50 and 20.00 shows 17.50.
        if (frParent.fromVhidx != -1) {
            tfReturn.setText(sParams.rnd(tfAmt.getDouble() - expensesModel.getTotAmt()));
        }
    }
}
