/*
 * Records a cash expense payout at the till and can reload a saved one for viewing. The frame owns
 * a PaExpense body and a PaPCFoot footer; expense lines come in through a reason-list dialog on
 * insert (F5). The no-argument completeTrans drives completion through the base class, which
 * reaches completeTrans(boolean). That method writes the header, tag copies, two tenders and the
 * expense lines inside one database transaction, and flags the header complete only at the end.
 * populate rebuilds the screen from a transaction XML element and locks it read-only, and
 * voidTrans resets the frame for the next entry.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;

import jpos.basscom.utils.Utils;
import jpos.tillbalance.TillBalanceUtils;

import org.jdom.Element;

public class FrExpense extends PosFrame {

	/**
	 * Source transaction index; -1 means none, and insertLine refuses to add lines while it stays
	 * -1, and voidTrans puts it back to -1.
	 */
	protected long fromVhidx = -1;

	/**
	 * Re-entry guard for completeTrans(), so a second trigger during completion is ignored and
	 * returns false.
	 */
	private boolean bCompleting = false;

	public FrExpense(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 8, 1043L,
				psParams, StoreParams.res.getString("Expense_Detail"));

		try {
			jbInit();

		} catch (Exception e) {
			// Errors from building the panels are only logged, so the frame can still be created
			// with parts of its layout missing.
			PosUtils.logError(e);
		}
	}

	private void jbInit() {
		paBody = new PaExpense(sParams, this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaPCFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);

		// Starts from a cleared state; with logout false the login check in voidTrans is skipped.
		voidTrans(false);
	}

	public void insertLine() {
		// The insert button's enabled state doubles as the permission check, so a keyboard F5 is
		// refused whenever the button is.
		if (((PaPCFoot) paFoot).bInsert.isEnabled()) {

			if (fromVhidx != -1) {
				Object[] reasonsArray = ((PaExpense) paBody).reasons.toArray();

				Reference reason = (Reference) DlgList
						.showDialog(this, StoreParams.res.getString("sel_expense"), StoreParams.res
								.getString("Expense"), reasonsArray, reasonsArray[0]);

				// A cancelled dialog returns null and adds nothing; new rows start with empty
				// details and zero tax and amount.
				if (reason != null) {
					((PaExpense) paBody).insertRow(reason, "", 0, 0);
				}
			}
		}
	}

	public void setFocus() {
		if (isLoggedIn(false)) {
			// Focus goes to the number field if it is enabled, otherwise to the expense table.
			if (((PaExpense) paBody).tfWNum.isEnabled()) {
				((PaExpense) paBody).tfWNum.requestFocus();
			} else if (((PaExpense) paBody).tblExpenses.isEnabled()) {

				// Stops an open cell editor first so the pending edit is committed before focus
				// moves.
				if (((PaExpense) paBody).tblExpenses.isEditing()) {
					((PaExpense) paBody).tblExpenses.getCellEditor().stopCellEditing();
				}
				((PaExpense) paBody).tblExpenses.requestFocus();
			}
		}
	}

	protected void setTransType() {
		transType = 547;
	}

	public boolean validateTrans() {
		// validate till open
		if (!TillBalanceUtils.canTrade()) {
			DlgMessage.showMessage(this, StoreParams.res
					.getString("start_of_day_required_before_trading"), StoreParams.res
					.getString("Stop"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (!((PaPCFoot) paFoot).bComplete.isEnabled()) {
			return false;
		}

		if (!((PaExpense) paBody).validateData()) {
			return false;
		}

		return true;
	}

	public boolean completeTrans(boolean pcomplete) {

		// Save expense header data:

		try {
			// Every write below shares this transaction, so a failure at any step rolls back all
			// of them in the catch.
			PosUtils.startTrans(sParams.conn);

			// Allocate the new transaction index:
			vhidx = sParams.nextVal("XRET_TRANH");

			// Generate SQL insert string:
			String sql = "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", "
					+ "WIDX, TRAND,  TILL_NUMBER, STAFF_SALE_FLAG, NOTES1, SREPIDX, MEMBER_GENERATEDIDX, "
					+ "TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, ORIG_TRANIDX, TRANS_NUMBER, SALE_DATE) "
					+ "VALUES(?, ?, 1, ?, CURRENT_TIMESTAMP, ?, 0, ?, ?, ?, ?, ?, ?, 0, ?, ?, TRUNC_DATE(current_timestamp))";

			try (PreparedStatement prepStmt = sParams.conn.prepareStatement(sql)) {
				prepStmt.setLong(1, vhidx);
				prepStmt.setInt(2, transType);
				prepStmt.setLong(3, sParams.getStoreIdx());
				prepStmt.setString(4, sParams.tillnum);
				prepStmt.setString(5, ((PaExpense) paBody).tpNotes.getText());
				prepStmt.setLong(6, getUser().getPeridx());
				prepStmt.setLong(7, getUser().getMemidx());
				prepStmt.setLong(8, getUser().getPeridx());
				prepStmt.setLong(9, getUser().getMemidx());
				// Null docket and transaction numbers are stored as empty strings rather than SQL
				// NULL.
				prepStmt.setString(10, (docknum == null ? "" : docknum));
				prepStmt.setLong(11, fromVhidx);
				prepStmt.setString(12, (transnum == null ? "" : transnum));

				prepStmt.executeUpdate();
			}

			// Copy any tags:
			Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams
					.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);

			// Insert tenders:
			Tender withDrawal = new Tender(548L, ((PaExpense) paBody).tfAmt
					.getDouble() * -1, sParams);
			withDrawal.db_insert_tender();

			// Any cash handed back is stored as a positive tender of the store's cash payment
			// type.
			Tender returnAmt = new Tender(SP.getCashPayType(), ((PaExpense) paBody).tfReturn
					.getDouble(), sParams);
			returnAmt.db_insert_tender();

			// insert expenses
			((PaExpense) paBody).db_insertExpenses();

			// Set complete flag on the transaction:
			try (Statement stmt = sParams.conn.createStatement()) {
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + vhidx);
			}

			sParams.yTabInsert("RET_TRANH", "VHIDX", "" + vhidx);

			PosUtils.endTrans(sParams.conn);

		} catch (Exception e) {
			// Undoes every write since startTrans; the vhidx already drawn from the sequence is
			// not reused.
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			return false;
		}

		return true;
	}

	public void delLines() {
		if (((PaPCFoot) paFoot).bDelete.isEnabled()) {
			((PaExpense) paBody).delLines();
		}
	}

	public void voidTrans(boolean logout) {
		// When not logging out the reset always runs; when logging out it runs only if
		// isLoggedIn(false) is true.
		if (!logout || isLoggedIn(!logout)) {
			super.voidTrans(logout);

			fromVhidx = -1;

			((PaExpense) paBody).clearFields();
			((PaExpense) paBody).lFeedBack.setForeground(getDefaultColor());
		}
	}

	public boolean keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_F5) {
			insertLine();
		}

		return true;
	}

	public void setStatusText(String msg) {
		((PaPCFoot) paFoot).statusBar.setText(msg);
	}

	public void setStatusMsg(String msg) {
		((PaPCFoot) paFoot).statusBar.setMessage(msg);
	}

	public void resetStatus() {
		((PaPCFoot) paFoot).statusBar.reset();
	}

	public void refreshImage() {
	}

	protected void setTransnum() {
	}

	public boolean isVoid() {
		// Counts as void only when the table is empty and no transaction number has been assigned.
		if (((PaExpense) paBody).tblExpenses.getRowCount() == 0 && transnum == null) {
			return true;
		}

		return false;
	}

	protected void updateSec(boolean[] formSec) {
	}

	/**
	 * Controls are set from the editable field after the base call, not directly from the
	 * parameter.
	 */
	protected void setEditable(boolean peditable) {
		super.setEditable(peditable);

		((PaExpense) paBody).tfWNum.setEnabled(editable);
		((PaExpense) paBody).tpNotes.setEnabled(editable);

		((PaPCFoot) paFoot).bComplete.setEnabled(editable);
		((PaPCFoot) paFoot).bDelete.setEnabled(editable);
		((PaPCFoot) paFoot).bInsert.setEnabled(editable);
	}

	public boolean populate(Element trans) {
		try {
			if (super.populate(trans)) {
				// Falls back to store number "000" when the element has no widx attribute.
				String storeno = (trans.getAttribute("widx") != null ? sParams.getStore(
						trans.getAttribute("widx").getLongValue()).getStoreNo() : "000");

				((PaExpense) paBody).lFeedBack.setText(StoreParams.res.getString("Docket_") + " D"
						+ storeno + docknum);

				((PaExpense) paBody).tfWNum.setText(storeno + transnum);

				if (trans.getAttribute("notes1") != null) {
					((PaExpense) paBody).tpNotes.setText(trans.getAttribute("notes1").getValue());
				}

				List<?> payments = trans.getChild("payments").getChildren("tender");

				for (int i = 0; i < payments.size(); i++) {
					// Tender 548 restores the expense amount by negating the stored value; the
					// cash pay type fills the return field, and any other tender is ignored.
					if (((Element) payments.get(i)).getAttribute("payment_typeidx").getLongValue() == 548L) {
						((PaExpense) paBody).tfAmt.setText(PosUtils
								.doubleValInternal(((Element) payments.get(i)).getText()) * -1);
					} else if (((Element) payments.get(i)).getAttribute("payment_typeidx")
							.getLongValue() == SP.getCashPayType()) {
						((PaExpense) paBody).tfReturn.setText(((Element) payments.get(i)).getText());
					}
				}

				if (trans.getChild("styles") != null) {
					List<?> expenses = trans.getChild("styles").getChildren("style");

					for (int i = 0; i < expenses.size(); i++) {
						Reference expense = new Reference(((Element) expenses.get(i)).getAttribute(
								"line_code").getLongValue());

						double amt = ((Element) expenses.get(i)).getAttribute("price")
								.getDoubleValue();
						// Recovers the tax inside a tax-inclusive price; a price of 115 at taxper
						// 15 gives 115 - 115/1.15 = 15.
						double tax = amt
								- (amt / (1 + (((Element) expenses.get(i)).getAttribute("taxper")
										.getDoubleValue() / 100)));

						String details = "";

						if (((Element) expenses.get(i)).getAttribute("descrip1") != null) {
							details = ((Element) expenses.get(i)).getAttribute("descrip1")
									.getValue();
						}

						((PaExpense) paBody).insertRow(expense, details, tax, amt);
					}
				}

				// A loaded transaction is view-only, so editing is switched off after the lines
				// are filled.
				setEditable(false);

			}
		} catch (Exception e) {
			PosUtils.logError(e);
			// Any parse or lookup failure clears the partly filled screen before returning false.
			voidTrans(false);
			return false;
		}

		return true;
	}

	public void printReceipt(boolean reprint) {
		Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false, sParams
				.getDocketConnection(), vhidx, reprint);
		if (receipt.isValidReceipt()) {
			receipt.PrintExpense();
		} else {
			Object[] objs = { "\n" };
			DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res
					.getString("Unable_retrieve"), objs), StoreParams.res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
		// The receipt is closed whether or not it could be printed.
		receipt.close();
	}

	public void notesSet() {

		for (int i = 0; i < this.notes.size(); i++) {
			Note note = this.notes.elementAt(i);

			// Highlights the feedback label when any note uses table index 23, the same index
			// paired with RET_TRANH when tags are copied.
			if (note.noteType.getTblidx() == 23L) {
				((PaExpense) paBody).lFeedBack.setForeground(notesColor);
			}
		}
	}

	public boolean checkExit() {
		// Asks the base class to confirm exit only while an editable expense has lines; otherwise
		// exit is allowed at once.
		if (editable && ((PaExpense) paBody).tblExpenses.getRowCount() > 0) {
			return super.checkExit();
		}

		return true;
	}

	@Override
	public void processLogin() {
	}

	public boolean completeTrans() {
		boolean bResult = false;

		if (!bCompleting) {
			bCompleting = true;
			bResult = super.completeTrans();
			// A successful completion clears the frame so the next expense starts empty.
			if (bResult) {
				voidTrans(false);
			}
			bCompleting = false;
		}

		return bResult;
	}
}
