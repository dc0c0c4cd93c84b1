/*
 * Builds and shows the balance of this till. load reads the payments taken by pay type and the
 * last floats into one TenderRow per tender. The count dialog fills each countable tender's
 * TenDets, and setTotals works out counted, variance and banking from the rows. populate switches
 * to history mode, where rows carry only the posted variance. After the balance transaction header
 * is inserted, db_updateVariances writes variance tenders and new floats and closes the counted
 * transactions. The shared rows vector and the history flag drive both the table model and every
 * total.
 */
package jpos.tillbalance;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import jpos.DecimalField;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.Tender;
import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * Body of the till balance screens (FrTillBalance): one row per tender held in
 * the till. The expected amount of a tender is what this till took since its
 * last balance (transactions still COMPLETE 1 or 4) plus the float left in it.
 * Tenders counted at the till balance are counted with DlgTillBalanceCount (cash by
 * denomination); the others are taken as expected. The cash float left for the
 * next period can be changed (DlgTillBalanceFloat); the rest of the cash is banked.
 */
public class PaTillBalance extends JPanel {
	/**
	 * Column indexes into colNames and the column model; their order must match colNames.
	 */
	private static final int TENDER_COLUMN = 0;
	private static final int FLOAT_COLUMN = 1;
	private static final int EXPECTED_COLUMN = 2;
	private static final int COUNTED_COLUMN = 3;
	private static final int VARIANCE_COLUMN = 4;

	private StoreParams sParams;
	private FrTillBalance frParent;
	/**
	 * When false, the count dialog opens read-only, the float cannot be changed and the bank bag
	 * number is disabled.
	 */
	private boolean editable = true;
	/**
	 * Whether expected amounts and variances are shown; history forces it on.
	 */
	private boolean showVariances = false;
	/**
	 * Set by populate and cleared by load. In history nothing is countable and only posted
	 * variances count.
	 */
	private boolean history = false;

	/** A tender of the till. */
	private class TenderRow {
		TenDets tenDets;
		/**
		 * The float read from TILL_BALANCES at load; db_updateVariances uses it to decide whether
		 * a float row must be written.
		 */
		double prevFloat = 0;
		/**
		 * The float to leave for the next period. It starts at prevFloat, is capped at the counted
		 * amount and can be changed for cash.
		 */
		double newFloat = 0;
		/**
		 * Set only when the count dialog closes with OK.
		 */
		boolean counted = false;
		/**
		 * Used only in history mode; it holds the posted tender's text.
		 */
		double histVariance = 0;

		TenderRow(TenDets pTenDets) {
			tenDets = pTenDets;
		}

		boolean isCountable() {
			// No tender is countable in history, whatever its pay type says.
			return !history && tenDets.payType.isTillCounting();
		}

		double getVariance() {
			return history ? histVariance : tenDets.getVariance();
		}
	}

	private Vector<TenderRow> rows = new Vector<TenderRow>();

	private class TenderTableModel extends AbstractTableModel {
		String colNames[] = {SP.getRS("Tender"), SP.getRS("Float"), SP.getRS("Expected"), SP.getRS("Counted"),
				SP.getRS("Variance")};

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int col) {
			return colNames[col];
		}

		public Object getValueAt(int row, int col) {
			// Rows out of range show blank cells.
			if (row < 0 || row >= rows.size()) return "";
			TenderRow r = rows.elementAt(row);
			switch (col) {
				case TENDER_COLUMN:
					return r.tenDets.payType.code;
				case FLOAT_COLUMN:
					// The float is shown only for cash, and never in history.
					return (history || !r.tenDets.payType.isCash) ? "" : new PosDouble(r.newFloat);
				case EXPECTED_COLUMN:
					return history ? "" : new PosDouble(r.tenDets.nExpected);
				case COUNTED_COLUMN:
					// Counted and variance stay blank for a countable tender until it is counted,
					// so a blind count reveals nothing early. Tenders not counted at the till show
					// their counted amount, which load set to the expected one.
					return (history || (r.isCountable() && !r.counted)) ? "" : new PosDouble(r.tenDets.nCounted);
				case VARIANCE_COLUMN:
					return (!history && r.isCountable() && !r.counted) ? "" : new PosDouble(r.getVariance());
				default:
					return "";
			}
		}
	}

	private GridBagLayout gridBagLayout = new GridBagLayout();
	private TenderTableModel tableModel = new TenderTableModel();
	PosTable tblTenders;
	LabelSubHeading lFeedBack = new LabelSubHeading();
	private LabelNormal lBankBagNumber = new LabelNormal();
	TouchTextField tfBankBagNumber = new TouchTextField();
	private LabelNormal lBank = new LabelNormal();
	DecimalField tfBank;
	private LabelNormal lCounted = new LabelNormal();
	private DecimalField tfCounted;
	private LabelNormal lVariance = new LabelNormal();
	private DecimalField tfVariance;
	DialogButton bChangeFloat = new DialogButton("");

	public PaTillBalance(StoreParams psParams, FrTillBalance pfrParent) {
		sParams = psParams;
		frParent = pfrParent;
		try {
			jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout);

		tfBank = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
		tfBank.setEnabled(false);
		tfBank.setFieldWidth(150);
		tfCounted = new DecimalField(sParams.storeCurrency);
		tfCounted.setEnabled(false);
		tfCounted.setFieldWidth(150);
		tfVariance = new DecimalField(sParams.storeCurrency);
		tfVariance.setEnabled(false);
		tfVariance.setFieldWidth(150);
		tfBankBagNumber.setFieldWidth(200);

		tblTenders = new PosTable(frParent, tableModel);
		tblTenders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblTenders.getColumnModel().getColumn(TENDER_COLUMN).setPreferredWidth(200);
		tblTenders.getColumnModel().getColumn(TENDER_COLUMN).setHeaderRenderer(tblTenders.headerLeftRen);
		for (int i = FLOAT_COLUMN; i <= VARIANCE_COLUMN; i++) {
			tblTenders.getColumnModel().getColumn(i).setHeaderRenderer(tblTenders.headerRightRen);
			// Columns 1 to 4 are right aligned in the store currency format.
			tblTenders.renderer.setColumnFormat(i, sParams.currFormat, SwingConstants.RIGHT);
		}
		tblTenders.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					countTender(tblTenders.getSelectedRow());
				}
			}
		});
		tblTenders.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter is consumed so the table does not also move its selection; a double
					// click starts the same count.
					e.consume();
					countTender(tblTenders.getSelectedRow());
				}
			}
		});
		tblTenders.getScrollPane().setPreferredSize(new Dimension(600, 300));

		bChangeFloat.setText(SP.getRS("F5_Change_Float"));
		bChangeFloat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bChangeFloat_actionPerformed(e);
			}
		});

		lBankBagNumber.setText(SP.getRS("Bank_Bag_Number"));
		lBank.setText(SP.getRS("Banking"));
		lCounted.setText(SP.getRS("Counted"));
		lVariance.setText(SP.getRS("Variance"));
		lBankBagNumber.setVisible(FrTillBalance.promptForBankBagNumber);
		tfBankBagNumber.setVisible(FrTillBalance.promptForBankBagNumber);

		this.add(lFeedBack, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
		this.add(tblTenders.getScrollPane(), new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		this.add(lCounted, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		this.add(tfCounted, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
		this.add(lVariance, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		this.add(tfVariance, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
		this.add(lBank, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 10, 5, 5), 0, 0));
		this.add(tfBank, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 0, 5, 10), 0, 0));
		this.add(lBankBagNumber, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		this.add(tfBankBagNumber, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
		this.add(bChangeFloat, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));

		// Starts as a blind count, with expected amounts and variances hidden.
		updateSec(false);

		setFocusCycleRoot(true);
		Vector<Component> v = new Vector<Component>();
		v.add(tblTenders);
		v.add(tfBankBagNumber);
		// The table is listed twice so focus returns from the bank bag number to the table.
		v.add(tblTenders);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);
	}

	/** Reads the tenders of this till, their expected amounts and floats. */
	public void load() {
		history = false;
		rows.clear();
		Hashtable<Long, Double> taken = new Hashtable<Long, Double>();
		// Sums each pay type's active payments on this till's active transactions with COMPLETE 1
		// or 4. If the query fails, the sums stay empty and the expected amounts are the floats
		// alone.
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT P.PAYMENT_TYPEIDX, SUM(P.PAYMENT_AMOUNT) "
				+ "FROM RET_TRANP P, RET_TRANH RH "
				+ "WHERE RH.VHIDX = P.VHIDX AND RH.COMPLETE IN (1, 4) AND RH.TILL_NUMBER = ? "
				+ "AND P.\"ACTIVE\" = 1 AND RH.\"ACTIVE\" = 1 "
				+ "GROUP BY P.PAYMENT_TYPEIDX", sParams.tillnum)) {
			while (sql.next()) {
				taken.put(sql.getLong(1), sql.getDouble(2));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		Vector<PayType> payTypes = PayTypes.getPayTypes();
		for (int i = 0; i < payTypes.size(); i++) {
			PayType payType = payTypes.elementAt(i);
			// Wallet payments are left out of the balance.
			if (payType.isEftposWltPay) continue;
			double floatAmt = getFloat(payType.idx);
			// Expected is the float plus takings: a float of 200 and takings of 350.50 give
			// 550.50.
			double expected = floatAmt + (taken.containsKey(payType.idx) ? taken.get(payType.idx) : 0);
			// Tenders not counted at the till are listed only when something is expected of them.
			if (!payType.isTillCounting() && expected == 0) continue;

			TenderRow row = new TenderRow(new TenDets(payType));
			row.tenDets.nExpected = sParams.storeCurrency.round(expected);
			row.prevFloat = floatAmt;
			row.newFloat = floatAmt;
			if (payType.isCash) {
				loadDenominations(row.tenDets);
			}
			if (!payType.isTillCounting()) {
				// Tenders not counted at the till are taken as expected.
				row.tenDets.nCounted = row.tenDets.nExpected;
			}
			rows.add(row);
		}

		lFeedBack.setText(frParent.getBalanceType().getDisplayValue());
		tableModel.fireTableDataChanged();
		setTotals();
		if (tblTenders.getRowCount() > 0) {
			// Selects the first countable tender; with -1, focus is not moved to the bank bag
			// field.
			selectNextCountableTender(-1);
		}
	}

	/** The float last left in this till for the pay type. */
	private double getFloat(long typeidx) {
		// The newest row by UPDT wins; the result is 0 when the till has no row or the query
		// fails.
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT FLOATAMT FROM TILL_BALANCES "
				+ "WHERE TYPEIDX = ? AND TILL_NUMBER = ? ORDER BY UPDT DESC", typeidx, sParams.tillnum)) {
			if (sql.next()) {
				return sql.getDouble(1);
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return 0;
	}

	/**
	 * Cash is counted by denomination: the store currency lists the references of
	 * its denominations (comma separated), each one's value in its EXTEND.
	 */
	private void loadDenominations(TenDets tenDets) {
		String denominations = sParams.storeCurrency.getDenominations();
		// Without denominations, the cash tender gets no denomination lines.
		if (denominations == null) return;
		StringTokenizer tok = new StringTokenizer(denominations, ",");
		while (tok.hasMoreTokens()) {
			long rcidx = PosUtils.longVal(tok.nextToken().trim());
			// Tokens that give no positive index are skipped, as are references with no code; each
			// denomination starts at a count of 0.
			if (rcidx <= 0) continue;
			Reference ref = new Reference(rcidx);
			if (ref.getCode() == null || ref.getCode().length() == 0) continue;
			tenDets.data.add(new Denomination(rcidx, ref.getCode(), ref.getName(),
					PosUtils.doubleValInternal(ref.getExtend()), 0));
		}
	}

	private void countTender(int row) {
		if (row < 0 || row >= rows.size()) return;
		TenderRow r = rows.elementAt(row);
		// Only countable rows open the dialog; other rows, and clicks on no row, do nothing.
		if (!r.isCountable()) return;
		// The dialog writes "1" into this buffer when it closes with OK; any other result leaves
		// the row as it was.
		StringBuffer okPressed = new StringBuffer();
		DlgTillBalanceCount dlg = new DlgTillBalanceCount(frParent, "", true, "", r.tenDets, editable,
				showVariances, okPressed);
		dlg.setVisible(true);
		if (okPressed.toString().equals("1")) {
			r.counted = true;
			// The float cannot exceed what was counted. Counting 150 against a float of 200 leaves
			// a float of 150, so this row never makes banking negative.
			if (r.newFloat > r.tenDets.nCounted) {
				r.newFloat = r.tenDets.nCounted;
			}
			tableModel.fireTableRowsUpdated(row, row);
			setTotals();
			// Moves on to the next countable tender below this row.
			selectNextCountableTender(row);
		}
	}

	/** Selects the next tender to count after the row given (-1 = the first one). */
	public void selectNextCountableTender(int fromRow) {
		for (int i = fromRow + 1; i < rows.size(); i++) {
			if (rows.elementAt(i).isCountable()) {
				tblTenders.setRowSelectionInterval(i, i);
				tblTenders.scrollRectToVisible(tblTenders.getCellRect(i, 0, true));
				return;
			}
		}
		// When no countable tender is left after a count, focus goes to the bank bag number if it
		// is shown and enabled.
		if (fromRow >= 0 && tfBankBagNumber.isVisible() && tfBankBagNumber.isEnabled()) {
			tfBankBagNumber.requestFocus();
		}
	}

	private TenderRow getCashRow() {
		// The selected row is used if it is countable cash; otherwise the first countable cash
		// row, or null when there is none.
		int selected = tblTenders.getSelectedRow();
		if (selected >= 0 && selected < rows.size() && rows.elementAt(selected).tenDets.payType.isCash
				&& rows.elementAt(selected).isCountable()) {
			return rows.elementAt(selected);
		}
		for (int i = 0; i < rows.size(); i++) {
			if (rows.elementAt(i).tenDets.payType.isCash && rows.elementAt(i).isCountable()) {
				return rows.elementAt(i);
			}
		}
		return null;
	}

	void bChangeFloat_actionPerformed(ActionEvent e) {
		// A float change needs a logged-in user, an editable balance and a counted cash row.
		if (!frParent.isLoggedIn(true) || !editable) return;
		TenderRow r = getCashRow();
		if (r == null || !r.counted) return;
		DlgTillBalanceFloat dlg = new DlgTillBalanceFloat(frParent, r.tenDets, r.newFloat, SP.getRS("Change_Float"));
		dlg.setVisible(true);
		// The dialog's value replaces the float; fireTableDataChanged redraws the float column and
		// setTotals updates the banking.
		r.newFloat = dlg.getFloat();
		dlg.dispose();
		tableModel.fireTableDataChanged();
		setTotals();
	}

	private void setTotals() {
		tfCounted.setText(getTotalCounted());
		tfVariance.setText(getTotalValiance());
		double bank = 0;
		boolean cashCounted = false;
		for (int i = 0; i < rows.size(); i++) {
			TenderRow r = rows.elementAt(i);
			// Banking is counted cash less the float left: 550.50 counted with a float of 200
			// banks 350.50. Only counted cash rows take part, and none do in history, so banking
			// there is 0.
			if (!history && r.tenDets.payType.isCash && r.counted) {
				bank += r.tenDets.nCounted - r.newFloat;
				cashCounted = true;
			}
		}
		tfBank.setText(sParams.storeCurrency.round(bank));
		// The float button stays off until some cash has been counted.
		bChangeFloat.setEnabled(editable && cashCounted);
	}

	/** Total counted in the till. */
	public double getTotalCounted() {
		double total = 0;
		for (int i = 0; i < rows.size(); i++) {
			// Only counted, countable rows add to the total, so tenders taken as expected and
			// history rows add nothing.
			if (rows.elementAt(i).isCountable() && rows.elementAt(i).counted) {
				total += rows.elementAt(i).tenDets.nCounted;
			}
		}
		return sParams.storeCurrency.round(total);
	}

	/** Total of the cheques counted (they go in the bank bag). */
	public double getTotalCountedCheque() {
		double total = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.elementAt(i).tenDets.payType.isCheque && rows.elementAt(i).isCountable()
					&& rows.elementAt(i).counted) {
				total += rows.elementAt(i).tenDets.nCounted;
			}
		}
		return sParams.storeCurrency.round(total);
	}

	/** Counted less expected, over all tenders. */
	public double getTotalValiance() {
		double total = 0;
		for (int i = 0; i < rows.size(); i++) {
			// Sums every row, counted or not and history or not, before rounding.
			total += rows.elementAt(i).getVariance();
		}
		return sParams.storeCurrency.round(total);
	}

	/** With the variance security the expected amounts and variances are shown (otherwise a blind count). */
	public void updateSec(boolean pShowVariances) {
		// History always shows variances, since a posted balance has nothing else to show.
		showVariances = pShowVariances || history;
		setColumnVisible(EXPECTED_COLUMN, showVariances);
		setColumnVisible(VARIANCE_COLUMN, showVariances);
		lVariance.setVisible(showVariances);
		tfVariance.setVisible(showVariances);
	}

	private void setColumnVisible(int col, boolean visible) {
		if (visible) {
			tblTenders.getColumnModel().getColumn(col).setMaxWidth(200);
			tblTenders.getColumnModel().getColumn(col).setMinWidth(95);
			tblTenders.getColumnModel().getColumn(col).setPreferredWidth(120);
		} else {
			// Hidden columns are squeezed to width 0 instead of removed, so the column indexes
			// stay valid for the renderer and the model.
			tblTenders.getColumnModel().getColumn(col).setMinWidth(0);
			tblTenders.getColumnModel().getColumn(col).setMaxWidth(0);
			tblTenders.getColumnModel().getColumn(col).setPreferredWidth(0);
		}
	}

	public void setEditable(boolean peditable) {
		editable = peditable;
		tfBankBagNumber.setEnabled(editable);
		// Re-run so the float button follows the new editable state.
		setTotals();
	}

	public boolean isEditable() {
		return editable;
	}

	/** Shows a completed till balance: the variance of each tender as it was posted. */
	public boolean populate(Element trans) {
		try {
			// History is set before the rows are built; on an exception, the rows read so far stay
			// and false is returned.
			history = true;
			rows.clear();
			if (trans.getAttribute("bank_bag_num") != null) {
				tfBankBagNumber.setText(trans.getAttribute("bank_bag_num").getValue());
			}
			// The balance type defaults to a till balance when the attribute is missing.
			TillBalanceUtils.TillBalanceType type = TillBalanceUtils.TillBalanceType.TILL_BALANCE;
			if (trans.getAttribute("till_balance_type") != null) {
				type = TillBalanceUtils.TillBalanceType.getTillBalanceTypeFromDatabaseValue(
						trans.getAttribute("till_balance_type").getIntValue());
			}
			String docket = trans.getAttribute("docket_number") != null ? trans.getAttribute("docket_number").getValue() : "";
			lFeedBack.setText(type.getDisplayValue() + " " + SP.getRS("Docket_") + " " + docket);
			if (trans.getChild("payments") != null) {
				List<?> payments = trans.getChild("payments").getChildren("tender");
				for (int i = 0; i < payments.size(); i++) {
					Element payment = (Element) payments.get(i);
					// Each tender's pay type comes from payment_typeidx and its posted variance
					// from the element text. A tender without that attribute ends the load with
					// false.
					TenderRow row = new TenderRow(new TenDets(PayTypes.getPayType(
							payment.getAttribute("payment_typeidx").getLongValue())));
					row.histVariance = PosUtils.doubleValInternal(payment.getText());
					rows.add(row);
				}
			}
			tableModel.fireTableDataChanged();
			updateSec(true);
			setTotals();
			return true;
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
	}

	/**
	 * Posts the till balance into the transaction just created: the variance of
	 * each tender as a payment (when the variance line could be posted), the floats
	 * left in the till for the next period, and closes this till's transactions
	 * counted by this balance.
	 */
	public void db_updateVariances(boolean postVariances) throws Exception {
		// Takes the current XRET_TRANH value as the balance's own header, so this must run after
		// that header has been inserted.
		long vhidx = sParams.currVal("XRET_TRANH");
		for (int i = 0; i < rows.size(); i++) {
			TenderRow r = rows.elementAt(i);
			// Variance tenders are inserted only when requested, and only for tenders with a
			// non-zero variance.
			if (postVariances && r.getVariance() != 0) {
				Tender variance = new Tender(r.tenDets.payType.idx, r.getVariance(), sParams);
				variance.db_insert_tender();
			}
		}
		try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO TILL_BALANCES(TYPEIDX, TILL_NUMBER, "
				+ "FLOATAMT, UPDT) VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
			for (int i = 0; i < rows.size(); i++) {
				TenderRow r = rows.elementAt(i);
				// A float row is written when either float is non-zero. So a float going from 200
				// to 0 writes 0, and the next load reads 0 instead of the old 200.
				if (r.newFloat != 0 || r.prevFloat != 0) {
					stmt.setLong(1, r.tenDets.payType.idx);
					stmt.setString(2, sParams.tillnum);
					stmt.setDouble(3, r.newFloat);
					stmt.executeUpdate();
				}
			}
		}
		// Closes this till's COMPLETE = 1 transactions by setting COMPLETE to 2 and stamping them
		// with the new balance's docket number; the balance itself is excluded by its VHIDX.
		try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET COMPLETE = 2, "
				+ "EOD_DOCKET = (SELECT T.DOCKET_NUMBER FROM RET_TRANH T WHERE T.VHIDX = ?) "
				+ "WHERE COMPLETE = 1 AND TILL_NUMBER = ? AND VHIDX <> ?")) {
			stmt.setLong(1, vhidx);
			stmt.setString(2, sParams.tillnum);
			stmt.setLong(3, vhidx);
			stmt.executeUpdate();
		}
	}
}
