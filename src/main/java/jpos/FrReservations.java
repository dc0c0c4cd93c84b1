/*
 * Lists stock reservations and lets staff unreserve, sell or save them; the frame never completes
 * a transaction itself, because validateTrans and completeTrans always return false and isVoid
 * always returns true. Each action works on the selected table row, or on the only row when the
 * table holds exactly one. Unreserving takes a lock of type 614 on the reservation's transaction
 * number and releases it in a finally block. Selling saves a changed available quantity, releases
 * that lock and passes the reservation to the menu controller. The three running flags stop a
 * second click from re-entering delete, sell or save while the first is still in progress.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

public class FrReservations extends PosFrame {

	/**
	 * Person note types loaded for table index 12, appended in setNotes to the types passed in.
	 */
	Vector<NoteType> perNoteTypes = new Vector<>();

	// Busy running delete flag:
	boolean runningDelete = false;

	// Take reservation into sale flag:
	boolean runningSell = false;

	// Busy saving reservation details flag:
	boolean runningSave = false;

	public FrReservations(PosMenuController pmenu, StoreParams psParams) {
		// Panels are built before the note types are read, so the body exists before any later
		// refresh or notes call.
		super(pmenu, null, 11, 11126L, psParams,
				StoreParams.res.getString("Stock_Reservations"));

		paBody = new PaReservations(this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaReserveFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);

		NoteType.readNoteTypes(perNoteTypes, 12L, 0L, sParams);

	}

	public void resetStatus() {
		((PaReserveFoot) paFoot).statusBar.reset();
	}

	public void refreshImage() {
		((PaReservations) paBody).tblReserve.RefreshImage();
	}

	protected void setTransnum() {
	}

	public void printReceipt(boolean reprint) {
		if (reprint) {
			// Only reprints do anything; an ordinary print request is ignored.
			int row = ((PaReservations) paBody).tblReserve.getSelectedRow();

			if ((row == -1) && (((PaReservations) paBody).tblReserve.getRowCount() == 1)) {
				row = 0;
			}

			if (row == -1) {
				DlgMessage.showMessage(this, StoreParams.res.getString("select_line"), StoreParams.res
						.getString("Reprint"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				((PaReservations) paBody).tblReserve.getReservation(row).printDockets(this, true);
			}
		}
	}

	public boolean validateTrans() {
		return false;
	}

	public void setStatusMsg(String msg) {

		((PaReserveFoot) paFoot).statusBar.setMessage(msg);
	}

	public void setFocus() {
		((PaReservations) paBody).tfPerName.requestFocus();
	}

	public void processLogin() {
	}

	public void setStatusText(String msg) {
		((PaReserveFoot) paFoot).statusBar.setText(msg);
	}

	public void delLines() {
		int row;
		SkuReservation res;
		String msg;
		boolean locked = false;
		String lineTransnum = "";

		// The flag is cleared in finally, so every early return below also re-enables deletion.
		if (runningDelete) {
			return;
		}

		try {
			runningDelete = true;

			row = ((PaReservations) paBody).tblReserve.getSelectedRow();

			if ((row == -1) && (((PaReservations) paBody).tblReserve.getRowCount() == 1)) {
				row = 0;
			}

			if (row == -1) {
				DlgMessage.showMessage(this, StoreParams.res
						.getString("select_reservation_unreserve"), StoreParams.res.getString("Stop"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			res = ((PaReservations) paBody).tblReserve.getReservation(row);
			lineTransnum = res.getTransnum();

			// A reservation whose style line is not valid is rejected before any lock is taken.
			if (!res.getStyleLine().isValid()) {
				Object[] objs = { "\n", "\n" };

				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res
						.getString("reservation_unaccessible"), objs), StoreParams.res
						.getString("Reservation_")
						+ " " + lineTransnum, JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (!lockTransaction(lineTransnum, lineTransnum, 614)) {
				return;
			}

			// Set only after the lock succeeds, so finally releases only a lock this call actually
			// holds.
			locked = true;

			// Rejects a reservation changed since it was loaded; isUpToDate is checked after
			// locking so no other change can slip in between.
			if (res.isUpToDate(false)) {
				msg = StoreParams.res.getString("confirm_unreserve") + "\n";
				msg += StoreParams.res.getString("Customer") + " : "
						+ ((PaReservations) paBody).tblReserve.getValueAt(row, 0) + "\n";
				// Joins the product code from columns 5, 6 and 7 with dots and skips empty parts;
				// "ABC", "RED" and "" give "ABC.RED".
				msg += StoreParams.res.getString("Product_Code")
						+ " : "
						+ ((PaReservations) paBody).tblReserve.getValueAt(row, 5)
						+ (((PaReservations) paBody).tblReserve.getValueAt(row, 6)
								.toString().length() > 0 ? "."
										+ ((PaReservations) paBody).tblReserve.getValueAt(row, 6)
										: "")
						+ (((PaReservations) paBody).tblReserve.getValueAt(row, 7)
								.toString().length() > 0 ? "."
										+ ((PaReservations) paBody).tblReserve.getValueAt(row, 7)
										: "");

				if (DlgMessage.showMessage(this, msg, StoreParams.res.getString("Unreserve"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					// The row is removed from the table before the database reversal, so a
					// training user or a failed reversal still loses the row from the screen.
					res = ((PaReservations) paBody).tblReserve.removeReservation(row);

					// Don't unreserve if user is running in training mode:
					if (!getUser().isTraningUser()) {
						try {
							PosUtils.startTrans(sParams.conn);

							res.reverseReservation(getUser().getMemidx(), getUser().getPeridx(), null);

							PosUtils.endTrans(sParams.conn);
						} catch (Exception e) {
							// A failed reversal is rolled back and logged, with no message to the
							// user.
							PosUtils.releaseTrans(sParams.conn);
							PosUtils.logError(e);
						}
					}
				}
			} else {
				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res
						.getString("reservation_modified"), "\n"), StoreParams.res
						.getString("Reservation_")
						+ " " + res.getTransnum(), JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			runningDelete = false;
			if (locked) {
				clearLock(lineTransnum, 614);
			}
		}
	}

	protected void setTransType() {
	}

	public boolean isVoid() {
		return true;
	}

	public boolean completeTrans(boolean pcomplete) {
		return false;
	}

	public void refresh() {
		if (isLoggedIn(false)) {
			setCursor(StoreParams.waitCursor);
			((PaReservations) paBody).clear();
			((PaReservations) paBody).populate("");
			setCursor(StoreParams.normalCursor);
		}
	}

	protected void updateSec(boolean[] formSec) {
		if (isLoggedIn(false)) {
			setCursor(StoreParams.waitCursor);
			((PaReservations) paBody).populate("");
			setCursor(StoreParams.normalCursor);
		} else {
			((PaReservations) paBody).clear();
		}
	}

	public void sellItem() {
		if (runningSell) {
			return;
		}

		try {
			runningSell = true;
			int row = ((PaReservations) paBody).tblReserve.getSelectedRow();

			if ((row == -1) && (((PaReservations) paBody).tblReserve.getRowCount() == 1)) {
				row = 0;
			}

			if (row == -1) {
				DlgMessage.showMessage(this, StoreParams.res.getString("select_reservation_sell"),
						StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (!((PaReservations) paBody).tblReserve.getReservation(row).getStyleLine().isValid()) {
				Object[] objs = { "\n", "\n" };

				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res
						.getString("reservation_unaccessible"), objs), StoreParams.res
						.getString("Reservation_")
						+ " " + ((PaReservations) paBody).tblReserve.getReservation(row).getTransnum(),
						JOptionPane.ERROR_MESSAGE);
			} else {
				// A changed available quantity is stored before the hand-off so the sale sees the
				// saved value.
				if (((PaReservations) paBody).tblReserve.getReservation(row).getStyleLine().isAvailQtyChanged()) {
					saveLine(row);
				}

				clearLock(((PaReservations) paBody).tblReserve.getReservation(row).getTransnum(),
						614);

				// The row leaves the table only if the menu accepts the reservation.
				if (menu.addReservation(this, ((PaReservations) paBody).tblReserve.getReservation(row))) {
					((PaReservations) paBody).tblReserve.removeReservation(row);
				}
			}
		} finally {
			runningSell = false;
		}
	}

	public void save() {
		if (runningSave) {
			return;
		}

		try {
			runningSave = true;

			// Each line commits in its own database transaction, so one failing line does not undo
			// the others.
			for (int i = 0; i < ((PaReservations) paBody).tblReserve.getRowCount(); i++) {
				saveLine(i);
			}

			// Screen locks are released before the body reloads its data.
			clearScreenLocks();

			((PaReservations) paBody).update();
		} finally {
			runningSave = false;
		}
	}

	private void saveLine(int i) {
		SkuReservation res = ((PaReservations) paBody).tblReserve.getReservation(i);

		if (res.getStyleLine().isAvailQtyChanged()) {
			try {
				PosUtils.startTrans(sParams.conn);

				res.updateAvailQty();

				PosUtils.endTrans(sParams.conn);
			} catch (SQLException e) {
				PosUtils.releaseTrans(sParams.conn);
				PosUtils.logError(e);
			}
		}
	}

	public boolean keyPressed(KeyEvent e) {
		// F7 and F8 go through the buttons' own click handling rather than calling sellItem or
		// save directly; any other key returns false so it can be handled elsewhere.
		if (e.getKeyCode() == KeyEvent.VK_F7) {
			((PaReserveFoot) paFoot).bSell.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_F8) {
			((PaReserveFoot) paFoot).bSave.doClick();
		} else {
			return false;
		}
		return true;
	}

	public void notesSet() {
	}

	public void setNotes(Vector<NoteType> pnoteTypes) {
		int row;
		SkuReservation reservation;
		Vector<NoteType> types;
		int i;

		row = ((PaReservations) paBody).tblReserve.getSelectedRow();

		// Does nothing without a selected row; the passed types are copied into a new vector
		// before the person types are added.
		if (row > -1) {
			types = new Vector<>(pnoteTypes);
			types.addAll(perNoteTypes);

			notes.clear();

			reservation = ((PaReservations) paBody).tblReserve.getReservation(row);

			for (i = 0; i < types.size(); i++) {
				// Table 23 notes are keyed to the reservation's vhidx, and table 12 notes to its
				// person index; the flag for table 12 is true only when that index is negative.
				if (types.elementAt(i).getTblidx() == 23L) {
					types.elementAt(i).setKeyIdx(reservation.getVhidx(), true);
				} else {
					if (types.elementAt(i).getTblidx() == 12L) {
						types.elementAt(i).setKeyIdx(reservation.getPeridx(), reservation.getPeridx() < 0);
					}
				}
			}

			try {
				// Notes come from the reservation XML and then from the person's note children; a
				// failure is logged and the types are still passed on.
				addNotes(types, reservation.getNotesXML());
				addNotes(types, reservation.getPerson().getChildren("note"));
			} catch (Exception ex) {
				PosUtils.logError(ex);
			}

			super.setNotes(types);
		}
	}

	public boolean checkExit() {
		// Asks the base class to confirm exit only when rows are loaded and saving is still
		// enabled.
		if ((((PaReservations) paBody).tblReserve.model.data.size() > 0)
				&& ((PaReserveFoot) paFoot).bSave.isEnabled()) {
			return super.checkExit();
		}
		return true;
	}
}
