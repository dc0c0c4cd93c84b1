/*
 * Runs the Swing screen that builds, saves and reviews outgoing stock transfers. Type 249 sends
 * stock to another store's warehouse, and type 252 returns stock straight to a supplier against an
 * order number. While the frame is editable, the body panel (PaTransferOut) collects lines,
 * destination and connote, and the footer (PaTransferFoot) buttons drive the actions.
 * completeTrans() guards the base completion, validateTrans() checks the entry, and
 * completeTrans(boolean) writes the header and lines inside one database transaction. populate()
 * loads an existing transfer from an XML element and makes the frame read-only. In that state
 * setButtons() can swap Complete for Save Connote so that saveConnoteNumber() can update the
 * consignment note online and then locally. The carrier and delins buffers, the reservations list
 * and tr_vhidx are shared across these steps, and voidTrans() resets all of them.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import jpos.basscom.utils.Utils;

import org.jdom.Element;

public class FrTransferOut extends PosFrame {

    /**
     * Re-entry guard: true only while super.completeTrans() is running, so a second complete
     * request during that call returns false at once.
     */
    private boolean completing = false;
    /**
     * Taken from the store params when the frame is built.
     */
    boolean         forceScan = false;

    /**
     * XML of the loaded transfer request; null disables the checklist print, receipt-all and Save
     * Connote buttons in setButtons(), and printPickList() hands it to the receipt; voidTrans()
     * clears it.
     */
    protected Element transRoot = null;

    /**
     * Set from the "widx" attribute in populate() for non-252 transfers, then compared with this
     * store's index in setButtons() and setEditable().
     */
    long despatchWidx = 0; // store the transfer was despatched from; only there can the connote be updated
    /**
     * A value of -1 means no linked request: the header gets NULL in ORIG_TRANIDX, and the online
     * "comp_tr" step in completeTrans(boolean) is skipped.
     */
    long tr_vhidx = -1; // transfer request idx
    /**
     * Written to the CORDER column of the new header.
     */
    String tr_number = "";
    /**
     * Computed by canCancelTransfer() in populate(); read only in setButtons() while the frame is
     * read-only.
     */
    boolean canCancel = false;
    /**
     * Holds the carrier index as text, and "-1" means none chosen. It is handed to the DlgReason
     * dialog and compared before and after, so the dialog edits this buffer in place. While it is
     * "-1", validateTrans() asks for delivery instructions and the header gets NULL for
     * CARRIERIDX.
     */
    StringBuffer carrier = new StringBuffer("-1");
    /**
     * Delivery instruction text, edited in place by the same dialog and saved to NOTES1.
     */
    StringBuffer delins = new StringBuffer();

    /**
     * Reservations held against lines on this transfer; each is reversed after the lines are
     * written, and delLines() drops those whose style line was deleted.
     */
    Vector<SkuReservation> reservations = new Vector<SkuReservation>();
    /**
     * Read once per frame, so a change to the setting shows only in frames built afterwards.
     */
    private boolean canUpdateTransferConnote = SystemSettings.getInstance()
            .getBoolean(SystemSettings.SystemSetting.UPDATE_TRANSFER_CONNOTE);

    /**
     * Builds the body and footer panels before calling voidTrans(), which dereferences both
     * panels.
     */
    public FrTransferOut(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, null, 2, 11103L, psParams, StoreParams.res.getString("Transfer_Out"));
        forceScan = psParams.isForceScanInTransferOut();
        paBody = new PaTransferOut(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaTransferFoot(this);

        contentPane.add(paFoot, BorderLayout.SOUTH);
        // With logout false the login check in voidTrans() is skipped, so the empty form is set up
        // without any prompt.
        voidTrans(false);

    }

    public void setFocus() {
        // Nothing is focused or refreshed unless isLoggedIn(false) reports a login.
        if (isLoggedIn(false)) {
            ((PaTransferOut) paBody).tfBarcode.requestFocus();
            setButtons();
        }
    }

    protected void setTransType() {
        // Treats -1 as "no type chosen yet", which falls back to type 249 and unlocks the type
        // buttons.
        setTransType(-1);
    }

    /**
     * For -1, this re-enables the Direct and Transfer Request buttons and uses type 249. Any other
     * type is stored as given, passed to the body's destination field, and locks both buttons so
     * the type can't change mid-entry. Type 252 also shows the order number field, moves focus
     * there and puts the direct-return text in the feedback label.
     */
    public void setTransType(int type) {
        if (type == -1) {
            if (null != paFoot) {
                ((PaTransferFoot) paFoot).bDirect.setEnabled(true);
                ((PaTransferFoot) paFoot).bTrReq.setEnabled(true);
            }
            transType = 249;
        } else {
            transType = type;
            if (paBody != null) {
                ((PaTransferOut) paBody).setToField(transType);
                if (transType == 252) {
                    ((PaTransferOut) paBody).tfPurNum.setVisible(true);
                    ((PaTransferOut) paBody).lPurNum.setText(StoreParams.res.getString("Order_"));
                    ((PaTransferOut) paBody).tfPurNum.requestFocus();
                    ((PaTransferOut) paBody).lFeedBack.setText(StoreParams.res.getString("Direct_Stock_Return"));
                }
                ((PaTransferFoot) paFoot).bDirect.setEnabled(false);
                ((PaTransferFoot) paFoot).bTrReq.setEnabled(false);

            }
        }
    }

    /**
     * Returns true only when every check passes and the user confirms. A false result comes from a
     * disabled Complete button, a zero or negative quantity, a missing mandatory connote, a
     * missing supplier or order number for type 252, or a missing warehouse for any other type. It
     * also comes from leaving the delivery dialog unchanged, failing the online eligibility check,
     * or declining the final prompt.
     */
    public boolean validateTrans() {
        PaTransferOut body = (PaTransferOut) paBody;
        if (body.tblStyles.isEditing()) {
            // Commits the value still being typed in a cell, so getQty() below counts it.
            body.tblStyles.getCellEditor().stopCellEditing();
        }

        if (!((PaTransferFoot) paFoot).bComplete.isEnabled()) {
            return false;
        }
        if (body.tblStyles.getQty() <= 0) {
            return false;
        }

        // The text is trimmed, so a connote of only spaces counts as empty when the setting makes
        // it mandatory.
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.TRANS_OUT_CONNOTE_MANDATORY)
                && body.tfConnote.getText().trim().length() < 1) {
            DlgMessage.showMessage(this, StoreParams.res.getString("Con_note_to_be_mandatory"),
                    StoreParams.res.getString("Stop"), 1);
            ((PaTransferOut) paBody).tfConnote.requestFocus();
            return false;
        }

        if (transType == 252) {
            if (body.tfSupplier.getText().length() == 0 || body.tfSupplier.getidx() <= 0) {
                DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a6"),
                        StoreParams.res.getString("Stop"), 1);
                body.tfSupplier.requestFocus();
                return false;
            }

            if (body.tfPurNum.getText().equals("")) {
                DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a1"),
                        StoreParams.res.getString("Stop"), 1);
                body.tfPurNum.requestFocus();
                return false;
            }

            // With no carrier chosen, the delivery dialog opens, and leaving both carrier and
            // instructions as they were aborts the completion.
            if (carrier.toString().equals("-1")) {
                if (!delinstructions()) {
                    return false;
                }
            }

            // The plural key is used only when the total is above 1, so a total of 1 or 0.5 takes
            // the singular text. A total of 3 gives "3", the plural text and the supplier name,
            // then a new line with the order reference.
            String msg = body.tfTot.getText() + " "
                    + StoreParams.res.getString(body.tfTot.getDouble() > 1 ? "units_transfered" : "unit_transfered")
                    + " " + body.tfSupplier.getDesc() + "\n" + StoreParams.res.getString("Reference") + " : "
                    + body.tfPurNum.getText();
            // Only a return value of 0 from the dialog counts as confirmation.
            if (DlgMessage.showMessage(this, msg, StoreParams.res.getString("Confirm_trans"), 2, 3) != 0) {
                return false;
            }
        } else {

            // Covers type 249 and any type other than 252, all of which need a destination
            // warehouse with a positive index.
            if (body.tfWhse.getText().length() == 0 || body.tfWhse.getidx() <= 0) {
                DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a8"),
                        StoreParams.res.getString("Stop"), 1);
                body.tfWhse.requestFocus();
                return false;
            }

            if (carrier.toString().equals("-1")) {
                if (!delinstructions()) {
                    return false;
                }
            }

            // check if all styles are in range of transfer location
            if (!validateTransferOnline()) {
                return false;
            }

            // Same confirmation as for a supplier return, but naming the destination warehouse and
            // without a reference line.
            String msg = body.tfTot.getText() + " "
                    + StoreParams.res.getString(body.tfTot.getDouble() > 1 ? "units_transfered" : "unit_transfered")
                    + " " + body.tfWhse.getDesc();
            if (DlgMessage.showMessage(this, msg, StoreParams.res.getString("Confirm_trans"), 2, 3) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs several guards before handing off to the base frame's completion. It first refuses
     * re-entry, then saves the connote when the frame is in connote-edit mode, and stops on an
     * over-receipt. When the under-transfer warning is on, it also asks once about lines short of
     * their requested quantity.
     */
    public boolean completeTrans() {

        if (completing) {
            return false;
        }

        // This state (Complete hidden and disabled, Save Connote visible and enabled) is set by
        // setButtons() for a read-only transfer at its despatch store. Here the complete action
        // saves the connote and returns false, so no new transaction is made.
        if (!((PaTransferFoot) paFoot).bComplete.isEnabled() && !((PaTransferFoot) paFoot).bComplete.isVisible()
                && ((PaTransferFoot) paFoot).bSaveConnote.isVisible()
                && ((PaTransferFoot) paFoot).bSaveConnote.isEnabled()) {
            saveConnoteNumber();
            return false;
        }

        if (((PaTransferOut) paBody).getIsOverReceipt()) {
            return false;
        }

        // check under transfer warning
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.TRANSFER_OUT_UNDER_TRANSFER_WARNING)) {
            PaTransferOut body = (PaTransferOut) paBody;

            for (int i = 0; i < body.tblStyles.getRowCount(); i++) {
                if (body.tblStyles.model.getItemAt(i) instanceof StyleLine) {
                    if (((StyleLine) body.tblStyles.model.getItemAt(i)).getQty() < ((StyleLine) body.tblStyles.model
                            .getItemAt(i)).getReqQty()) {
                        if (DlgMessage.showMessage(this, StoreParams.res.getString("You_cannot_under_receipt"),
                                StoreParams.res.getString("Warning"), 0, 2) != 0) {
                            body.tblStyles.changeSelection(i, 0, false, false);
                            completing = false;
                            return false;
                        }
                        break;
                    }
                }
            }
        }

        // Set only after the guards pass; the finally block clears it even if the base completion
        // throws.
        completing = true;
        try {
            return super.completeTrans();
        }
        finally {
            completing = false;
        }

    }

    /**
     * Writes the transfer within one database transaction. It draws a new header index, inserts
     * the header with COMPLETE 0, copies references, inserts the lines and then sets COMPLETE to
     * 1. Next it records the header with yTabInsert and reverses the reservations. For a linked
     * request it must also get an online "comp_tr" reply before endTrans. Any failure releases the
     * transaction instead of ending it and returns false.
     */
    public boolean completeTrans(boolean pcomplete) {
        try {
            // The literal text null goes into the SQL, so an unset carrier, warehouse or supplier
            // is stored as NULL.
            String carrieridx = carrier.toString().equals("-1") ? "null" : carrier.toString();
            // The warehouse is written only for non-252 types with a positive index. For example,
            // index 17 gives "17", while a supplier return gives null.
            String toWhseidx = (transType == 252 || ((PaTransferOut) paBody).tfWhse.getidx() <= 0)
                    ? "null" : String.valueOf(((PaTransferOut) paBody).tfWhse.getidx());
            String supplier = (transType == 252
                    && ((PaTransferOut) paBody).tfSupplier.getidx() > 0) ? String
                            .valueOf(((PaTransferOut) paBody).tfSupplier.getidx()) : "null";
            String connote = ((PaTransferOut) paBody).tfConnote.getText();
            // Keeps only the first 250 characters, so a 300-character note loses its last 50.
            if (connote.length() > 250) {
                connote = connote.substring(0, 250);
            }
            // The transaction starts before the sequence value is drawn, so that value and every
            // write below share it.
            PosUtils.startTrans(sParams.conn);
            vhidx = sParams.nextVal("XRET_TRANH");
            try (Statement stmt = sParams.conn.createStatement()) {
                // The header goes in with COMPLETE 0. ORIG_TRANIDX and CORDER link it to the
                // transfer request when tr_vhidx is not -1.
                stmt.executeUpdate(" INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, "
                        + "TRANS_NUMBER, TRAND,  SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE,  "
                        + "CARRIERIDX, TO_WIDX, SUPPLIERIDX, TILL_NUMBER, NOTES1, NOTES2, SALE_DATE, "
                        + "ORIG_TRANIDX, CORDER) " + " VALUES (" + vhidx + ", " + transType + ", 1, "
                        + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum)
                        + ", current_timestamp, " + getUser().getPeridx() + "," + getUser().getMemidx()
                        + ", " + getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
                        + PosUtils.StringToSqlString(docknum) + ", 0, " + carrieridx + ", " + toWhseidx + ", " + supplier
                        + ", " + PosUtils.StringToSqlString(sParams.tillnum) + ", "
                        + PosUtils.StringToSqlString(delins.toString()) + ", " + PosUtils.StringToSqlString(connote)
                        + ", TRUNC_DATE(current_timestamp), " + (tr_vhidx == -1 ? "NULL" : tr_vhidx) + ","
                        + PosUtils.StringToSqlString(tr_number) + ")");

                // Copies the reference rows keyed on this store's WIDX across to the new RET_TRANH
                // row.
                Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(),
                        23L, "RET_TRANH", "VHIDX", vhidx);
                ((PaTransferOut) paBody).tblStyles.db_insertLines();
                // The header is flagged complete only after its lines are inserted, addressed
                // through currVal of the same sequence that gave vhidx.
                stmt.executeUpdate(
                        "UPDATE RET_TRANH SET COMPLETE = 1 " + "WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + ";");
            }

            sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));

            // Reservations are reversed inside the still-open transaction, tagged with the user
            // and docket number.
            for (int i = 0; i < reservations.size(); i++) {
                reservations.elementAt(i).reverseReservation(getUser().getMemidx(), getUser().getPeridx(), docknum);
            }

            // A transfer made from a request must be confirmed online. Being offline or getting a
            // null reply releases the local transaction and returns false, so nothing is ended.
            if (tr_vhidx != -1) {
                if (!sParams.checkIConn()) {
                    PosUtils.releaseTrans(sParams.conn);
                    DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                            StoreParams.res.getString("Offline"), -1, 0);
                    return false;
                }
                SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("comp_tr", tr_vhidx + "").getXML();
                if (SP.sParams.root == null) {
                    PosUtils.releaseTrans(sParams.conn);
                    DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                            StoreParams.res.getString("Offline"), -1, 0);
                    return false;
                }
            }
            // Reached only when every step above succeeded.
            PosUtils.endTrans(sParams.conn);
            return true;
        }
        catch (Exception e) {
            // Any exception from the SQL, the reference copy or the line insert releases the
            // transaction, logs the error and reports failure.
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Editable frame: Complete is enabled only with a positive quantity and no docket number.
     * Otherwise Complete shows disabled and Save Connote is hidden. A loaded request enables
     * checklist and receipt-all, and Cancel stays off. Read-only frame: Cancel follows canCancel.
     * At the despatch store, with connote updates allowed, Save Connote replaces Complete and
     * starts disabled.
     */
    public void setButtons() {
        if (editable) {
            if (((PaTransferOut) paBody).tblStyles.getQty() > 0 && docknum == null) {
                ((PaTransferFoot) paFoot).bComplete.setEnabled(true);
            }
            else {
                ((PaTransferFoot) paFoot).bComplete.setEnabled(false);
                ((PaTransferFoot) paFoot).bComplete.setVisible(true);
                ((PaTransferFoot) paFoot).bSaveConnote.setVisible(false);
                ((PaTransferFoot) paFoot).bSaveConnote.setEnabled(false);
            }

            // With no request loaded, Save Connote is disabled too, whatever the branch above did.
            if (transRoot == null) {
                ((PaTransferFoot) paFoot).bPrintCheckList.setEnabled(false);
                ((PaTransferFoot) paFoot).bTrReqRecAll.setEnabled(false);
                ((PaTransferFoot) paFoot).bSaveConnote.setEnabled(false);
            }
            else {
                ((PaTransferFoot) paFoot).bPrintCheckList.setEnabled(true);
                ((PaTransferFoot) paFoot).bTrReqRecAll.setEnabled(true);
            }

            ((PaTransferFoot) paFoot).bCancelTransfer.setEnabled(false);
        }
        else {
            if (canCancel) {
                ((PaTransferFoot) paFoot).bCancelTransfer.setEnabled(true);
            }
            else {
                ((PaTransferFoot) paFoot).bCancelTransfer.setEnabled(false);
            }

            if (canUpdateTransferConnote && sParams.getStoreIdx() == despatchWidx) {
                ((PaTransferFoot) paFoot).bComplete.setVisible(false);
                ((PaTransferFoot) paFoot).bComplete.setEnabled(false);
                ((PaTransferFoot) paFoot).bSaveConnote.setVisible(true);
                ((PaTransferFoot) paFoot).bSaveConnote.setEnabled(false);
                // Save Connote stays disabled until a key is typed in the connote field, which
                // this listener watches; each pass through this branch registers one more
                // listener.
                addKeyListenerToConnoteField();
            }

        }
    }

    /**
     * With logout true, the reset happens only if isLoggedIn(true) succeeds; with false it always
     * happens. It clears the lines, destination, order number, connote, delivery details,
     * reservations, request link and cancel flag, then refreshes the buttons.
     */
    public void voidTrans(boolean logout) {
        if (!logout || isLoggedIn(!logout)) {
            super.voidTrans(logout);
            reservations.clear();
            ((PaTransferOut) paBody).tfWhse.clear();
            ((PaTransferOut) paBody).tfPurNum.setVisible(false);
            ((PaTransferOut) paBody).lPurNum.setText("");
            ((PaTransferOut) paBody).tfPurNum.setText("");
            ((PaTransferOut) paBody).tfConnote.setText("");
            // The buffers are reset in place, so the same objects stay in use for the next dialog
            // and for completeTrans().
            carrier.replace(0, carrier.length(), "-1");
            delins.replace(0, delins.length(), "");

            ((PaTransferOut) paBody).tblStyles.clear();
            ((PaTransferOut) paBody).tfBarcode.setText("");
            ((PaTransferOut) paBody).lFeedBack.setText(StoreParams.res.getString("Transfer"));
            ((PaTransferOut) paBody).lFeedBack2.setText("");
            ((PaTransferOut) paBody).lFeedBack.setForeground(getDefaultColor());
            // Unlinks any transfer request; together with transRoot being null, setButtons() below
            // disables the request-only buttons.
            tr_vhidx = -1;
            canCancel = false;
            transRoot = null;
            ((PaTransferOut) paBody).tblStyles.showTrOutReqCol(false);
            ((PaTransferOut) paBody).setToField(transType);
            setButtons();
        }
    }

    /**
     * Does nothing while the Delete button is disabled. Reservations are walked from the end, so
     * removing one doesn't shift the entries not yet checked. For example, with three entries it
     * checks index 2, then 1, then 0.
     */
    public void delLines() {
        if (((PaTransferFoot) paFoot).bDelete.isEnabled()) {
            Vector<Object> lines = ((PaTransferOut) paBody).delLines();
            for (int i = reservations.size() - 1; i >= 0; i--) {
                if (lines.contains(reservations.elementAt(i).getStyleLine())) {
                    reservations.remove(i);
                }
            }
            setFocus();
        }
    }

    /**
     * Opens the delivery instructions dialog over the shared carrier and delins buffers. It
     * returns false only when the user is logged in and leaves both values as they were, for
     * example when the carrier is still "-1". Choosing carrier 5 makes the buffer "5", which
     * differs, so it returns true. When isLoggedIn(true) fails, no dialog opens and it returns
     * true.
     */
    protected boolean delinstructions() {
        if (isLoggedIn(true)) {
            String carr = carrier.toString();
            String del = delins.toString();
            DlgReason dlgdelins = new DlgReason(this, StoreParams.res.getString("Delivery_Instructions"), true, 202L,
                    carrier, delins, editable, "", false);
            dlgdelins.setVisible(true);
            if (carr.equals(carrier.toString()) && del.equals(delins.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps F5 to Direct, F6 to Transfer Request, F7 to checklist, F8 to receipt-all and F4 to
     * Cancel. A key fires its button only when that button is both enabled and visible. It returns
     * true when a button was clicked and false otherwise.
     */
    public boolean keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F5 && ((PaTransferFoot) paFoot).bDirect.isEnabled()
                && ((PaTransferFoot) paFoot).bDirect.isVisible())

        {
            ((PaTransferFoot) paFoot).bDirect.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F6 && ((PaTransferFoot) paFoot).bTrReq.isEnabled()
                && ((PaTransferFoot) paFoot).bTrReq.isVisible()) {
            ((PaTransferFoot) paFoot).bTrReq.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F7 && ((PaTransferFoot) paFoot).bPrintCheckList.isEnabled()
                && ((PaTransferFoot) paFoot).bPrintCheckList.isVisible()) {
            ((PaTransferFoot) paFoot).bPrintCheckList.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F8 && ((PaTransferFoot) paFoot).bTrReqRecAll.isEnabled()
                && ((PaTransferFoot) paFoot).bTrReqRecAll.isVisible()) {
            ((PaTransferFoot) paFoot).bTrReqRecAll.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F4 && ((PaTransferFoot) paFoot).bCancelTransfer.isEnabled()
                && ((PaTransferFoot) paFoot).bCancelTransfer.isVisible()) {
            ((PaTransferFoot) paFoot).bCancelTransfer.doClick();
        }
        else {
            return false;
        }
        return true;
    }

    public void setStatusText(String msg) {
        ((PaTransferFoot) paFoot).statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        ((PaTransferFoot) paFoot).statusBar.setMessage(msg);
    }

    public void resetStatus() {
        ((PaTransferFoot) paFoot).statusBar.reset();
    }

    /**
     * A frame counts as void only when it has no style rows and no transaction number has been
     * assigned.
     */
    public boolean isVoid() {
        if (((PaTransferOut) paBody).tblStyles.getRowCount() == 0 && transnum == null) {
            return true;
        }
        return false;
    }

    /**
     * In read-only mode the connote field stays enabled only at the despatch store, and only when
     * connote updates are allowed. setButtons() runs last, so the buttons match the new state.
     */
    protected void setEditable(boolean peditable) {
        super.setEditable(peditable);
        ((PaTransferOut) paBody).tblStyles.setEditable(editable);
        ((PaTransferOut) paBody).tfWhse.setEnabled(editable);
        ((PaTransferOut) paBody).tfSupplier.setEnabled(editable);
        ((PaTransferOut) paBody).tfPurNum.setEnabled(editable);
        ((PaTransferOut) paBody).tfConnote
                .setEnabled(editable || (canUpdateTransferConnote && sParams.getStoreIdx() == despatchWidx));
        ((PaTransferFoot) paFoot).bDelete.setEnabled(editable);
        ((PaTransferFoot) paFoot).bDirect.setEnabled(editable);
        setButtons();
    }

    /**
     * Loads a saved transfer from its XML element, fills the header fields for the transfer type,
     * and fills the style table. On success it marks the frame read-only. If the base populate
     * declines, this returns true without loading more. A missing supplier or warehouse, a table
     * load failure or any exception returns false.
     */
    public boolean populate(Element trans) {
        try {

            // Cleared first so a failed load can't leave Cancel enabled from an earlier transfer.
            canCancel = false;
            if (!super.populate(trans)) {
                return true;
            }

            // The docket text is "D" + store number + docket number. For example, store "012" with
            // docket "345" shows "D012345", and an unknown store shows the "000" default.
            String storeno = "000";
            if (trans.getAttribute("widx") != null) {
                Store store = ((PaTransferOut) paBody)
                        .getTransferOutStore(trans.getAttribute("widx").getLongValue());
                if (store != null) {
                    storeno = store.getStoreNo();
                }
            }

            if (trans.getAttribute("notes2") != null) {
                ((PaTransferOut) paBody).tfConnote.setText(trans.getAttribute("notes2").getValue());
            }

            // For a supplier return, the order number is shown and the supplier is matched by
            // index in the body's supplier list. A supplier index that isn't in the list stops the
            // load with an error.
            if (transType == 252) {
                ((PaTransferOut) paBody).tfPurNum.setText(trans.getAttribute("trans_number").getValue());
                ((PaTransferOut) paBody).lFeedBack.setText(StoreParams.res.getString("Docket_") + " D" + storeno
                        + trans.getAttribute("docket_number").getValue());

                boolean bFound;
                if (trans.getAttribute("supplieridx") != null) {
                    bFound = false;
                    for (int j = 0; j < ((PaTransferOut) paBody).suppliers.size(); j++) {
                        if (((PaTransferOut) paBody).suppliers.elementAt(j)
                                .getIdx() == trans.getAttribute("supplieridx").getLongValue()) {
                            ((PaTransferOut) paBody).tfSupplier
                                    .setAll(((PaTransferOut) paBody).suppliers.elementAt(j).getIdx(),
                                    ((PaTransferOut) paBody).suppliers.elementAt(j).getCode(),
                                    ((PaTransferOut) paBody).suppliers.elementAt(j).getName());
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        Object[] objs = { "\n" };
                        DlgMessage.showMessage(this,
                                MessageFormat.format(
                                        StoreParams.res.getString("Unable_retrieve_no_supplier_sec"), objs),
                                StoreParams.res.getString("Error"), 0);
                        return false;
                    }
                }

            }
            else {
                // Any other type is a store transfer. It records whether it can be cancelled and
                // which store despatched it, which later decides whether the connote may be
                // edited.
                canCancel = canCancelTransfer(trans);

                if (trans.getAttribute("widx") != null) {
                    despatchWidx = trans.getAttribute("widx").getLongValue();
                }

                String sComplete = "";
                if (trans.getAttribute("transfer_complete_flag") != null) {
                    int nCompleteFlag = trans.getAttribute("transfer_complete_flag").getIntValue();
                    // A flag of 3 shows the cancelled text, any other positive flag shows the
                    // complete text, and 0 or a missing flag adds nothing.
                    if (nCompleteFlag == 3) {
                        sComplete = StoreParams.res.getString("tr_cancelled");
                    }
                    else if (nCompleteFlag > 0) {
                        sComplete = StoreParams.res.getString("tr_complete");
                    }
                }

                ((PaTransferOut) paBody).lFeedBack.setText(StoreParams.res.getString("Transfer_") + " "
                        + trans.getAttribute("trans_number").getValue());
                ((PaTransferOut) paBody).lFeedBack2.setText(StoreParams.res.getString("Docket_") + " D"
                        + storeno + trans.getAttribute("docket_number").getValue() + " "
                        + sComplete);

                // A destination store that can't be found clears the warehouse field and stops the
                // load with an error.
                if (trans.getAttribute("to_widx") != null) {
                    Store store;
                    if ((store = ((PaTransferOut) paBody).getTransferOutStore(
                            trans.getAttribute("to_widx").getLongValue())) != null) {
                        ((PaTransferOut) paBody).tfWhse.setAll(store.getWidx(), store.getCode(),
                                store.getName());
                    }
                    else {
                        ((PaTransferOut) paBody).tfWhse.clear();
                        Object[] objs = { "\n" };
                        DlgMessage.showMessage(this,
                                MessageFormat.format(
                                        StoreParams.res.getString("Unable_retrieve_no_security"), objs),
                                StoreParams.res.getString("Error"), 0);
                        return false;
                    }
                }

            }

            if (((PaTransferOut) paBody).tblStyles.populate(trans)) {
                // A missing carrier attribute restores "-1", so this transfer counts as having no
                // carrier chosen.
                carrier.replace(0, carrier.length(),
                        trans.getAttribute("carrier") != null ? trans.getAttribute("carrier").getValue()
                                : "-1");
                if (trans.getAttribute("notes1") != null) {
                    delins.replace(0, delins.length(),
                            trans.getAttribute("notes1") != null ? trans.getAttribute("notes1").getValue() : "");

                }

                // Makes the frame read-only, which also sets the connote field and buttons through
                // setButtons().
                setEditable(false);
                return true;
            }
            else {
                ((PaTransferOut) paBody).tfBarcode
                        .setText(StoreParams.res.getString("Error_loading"));
                return false;
            }

        }
        catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }

    }

    private void addKeyListenerToConnoteField() {
        ((PaTransferOut) paBody).tfConnote.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
                ((PaTransferFoot) paFoot).bSaveConnote.setEnabled(true);
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {

            }
        });
    }

    /**
     * Returns true only when the complete flag is missing or 0 and the "widx" attribute equals
     * this store's index as text. For example, widx "7" at store 7 with flag 0 gives true. A flag
     * that isn't a number throws, is logged and gives false.
     */
    private boolean canCancelTransfer(Element trans) {
        boolean result = false;
        try {

            if ((trans.getAttribute("transfer_complete_flag") == null
                    || trans.getAttribute("transfer_complete_flag").getIntValue() == 0)
                    && (trans.getAttribute("widx") != null
                            && trans.getAttribute("widx").getValue().equals(String.valueOf(sParams.getStoreIdx())))) {
                result = true;
            }

        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
        return result;
    }

    /**
     * Prints the transfer held in vhidx through the docket connection; if the receipt can't be
     * loaded, an error is shown, and the receipt is closed either way.
     */
    public void printReceipt(boolean reprint) {
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Transfer"), false,
                sParams.getDocketConnection(), vhidx,
                reprint);
        if (r1.isValidReceipt()) {
            r1.PrintTransferOut();
        }
        else {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
                    StoreParams.res.getString("Error"), 0);
        }
        r1.close();
    }

    /**
     * Prints the checklist from the loaded request XML in transRoot rather than from a saved
     * header, so index 0 is passed.
     */
    public void printPickList() {
        Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Pick"), false,
                sParams.getDocketConnection(), 0, false);
        r1.printTransferChecklist(transRoot);
        r1.close();
    }

    /**
     * Type 249 takes the next transfer number, zero-padded to 8 places, and type 252 uses the
     * typed order number. Other types leave transnum as it was, and a failure is only logged.
     */
    protected void setTransnum() {
        try {
            if (transType == 249) {
                transnum = PosUtils.padZeroes(sParams.getNextTransferNum("FrTransferOut.setTransnum"),
                        8);
            }
            else if (transType == 252) {
                transnum = ((PaTransferOut) paBody).tfPurNum.getText();
            }
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    protected void updateSec(boolean[] formSec) {

    }

    /**
     * Any attached note whose type has table index 23 colours the feedback label; the colour is
     * never reset here.
     */
    public void notesSet() {
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.elementAt(i);
            if (note.noteType.getTblidx() == 23L) {
                ((PaTransferOut) paBody).lFeedBack.setForeground(notesColor);
            }
        }
    }

    /**
     * Asks the base exit check only when editable lines exist; a read-only or empty frame may
     * always close.
     */
    public boolean checkExit() {
        if (editable && ((PaTransferOut) paBody).tblStyles.model.getData().size() > 0) {
            return super.checkExit();
        }
        return true;
    }

    /**
     * Needs security 11150 and a live connection. After the search it warns if the link dropped
     * during it. A chosen request's text is put in the barcode field, and the barcode action is
     * run to load it.
     */
    public void transferReqSearch() {
        if (hasSecurity(11150L, 0)) {
            if (sParams.checkIConn()) {
                ((PaTransferOut) paBody).tfTransferReqSearch.clear();
                // Captured just before the search, so a later false reading means the connection
                // was lost during it.
                boolean wasOnline = sParams.checkIConn();
                ((PaTransferOut) paBody).tfTransferReqSearch.doSearch();
                if (wasOnline && !sParams.checkIConn()) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"),
                            StoreParams.res.getString("Error"), -1, 0);
                }
                if (((PaTransferOut) paBody).tfTransferReqSearch.getidx() > 0) {
                    ((PaTransferOut) paBody).tfBarcode
                            .setText(((PaTransferOut) paBody).tfTransferReqSearch.getText());
                    ((PaTransferOut) paBody).tfBarcode_actionPerformed(null);
                }
            }
            else {
                DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                        StoreParams.res.getString("Offline"), -1, 0);
            }
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);

        }
    }

    public void refreshImage() {
        ((PaTransferOut) paBody).tblStyles.RefreshImage();
    }

    @Override
    public void processLogin() {
    }

    public void receiptAll() {
        // Needs security 11118 before the body receives every line.
        if (hasSecurity(11118L, 0)) {
            ((PaTransferOut) paBody).receiptAll();
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);
        }
    }

    /**
     *
     * cancels a transfer with online connectivity and voids the transaction
     *
     */
    public void cancelTransfer() {
        // Needs security 11157, the user's confirmation and a live connection. It sends the docket
        // number, store index and member index as "cancel_tr". A non-null reply shows a
        // confirmation and voids the frame. A null reply leaves the frame as it is with no
        // message.
        if (hasSecurity(11157L, 0)) {
            if (DlgMessage.showMessage(this,
                    MessageFormat.format(StoreParams.res.getString("Cancel_Transfer_Question"),
                            docknum),
                    StoreParams.res.getString("Cancel_Transfer_Msg_Hdr"), 0,
                    3) != 0) {
                return;
            }
            if (!sParams.checkIConn()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
                        StoreParams.res.getString("Offline"), -1, 0);
            }
            else {
                sParams.root = sParams.OnlineQueryProvider
                        .getOnlineQuery("cancel_tr", docknum + "," + sParams.getStoreIdx() + ","
                                + getUser().getMemidx())
                        .getXML();
                if (sParams.root != null) {
                    DlgMessage.showMessage(this,
                            StoreParams.res.getString("Cancel_Transfer_Msg_Body"),
                            StoreParams.res.getString("Cancel_Transfer_Msg_Hdr"),
                            -1, 1);
                    voidTrans(false);
                }
            }
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1, 0);
        }
    }

    /**
     * Checks the destination against every SKU on the transfer, but only when the setting that
     * blocks ineligible products is on. The query argument is the warehouse index followed by
     * ",skuidx" for each style line, for example "12,101,102". When offline or with no reply, the
     * user may carry on by answering 0. Any invalid SKU is named from local style data and blocks
     * the transfer.
     */
    public boolean validateTransferOnline() {
        if (!SystemSettings.getInstance()
                .getBoolean(SystemSettings.SystemSetting.PREVENT_TRANSFER_OF_INELIGIBLE_PRODUCTS)) {
            return true;
        }
        String toWhseidx;
        String skus;
        StyleTable styleTable;
        toWhseidx = String.valueOf(((PaTransferOut) paBody).tfWhse.getidx());
        skus = "";
        styleTable = ((PaTransferOut) paBody).tblStyles;

        for (int i = 0; i < styleTable.getRowCount(); i++) {
            if (styleTable.model.getRow(i) instanceof StyleLine) {
                skus += "," + ((StyleLine) styleTable.model.getRow(i)).getSkuidx();
            }
        }

        // No style lines, or a warehouse index of 0, gives nothing to check, so the transfer
        // passes.
        if (skus.length() == 0 || toWhseidx.equals("0")) {
            return true;
        }

        // Offline, the user's choice decides: an answer of 0 lets the transfer through without the
        // check.
        if (!sParams.checkIConn()) {
            return (DlgMessage.showMessage(this,
                    MessageFormat.format(SP.getRS("Cant_validate_transfer_online"), "\n", "\n"),
                    StoreParams.res.getString("Offline"), 0, 2) == 0);
        }
        else {
            Element transferValidation = SP.sParams.OnlineQueryProvider
                    .getOnlineQuery("transfer_validation", toWhseidx + skus).getXML();

            if (transferValidation == null) {
                return (DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("Cant_validate_transfer_online"), "\n", "\n"),
                        StoreParams.res.getString("Offline"), 0,
                        2) == 0);
            }
            else {
                String invaidStyles = "";
                // Each "sku" child of "invalid_skus" is looked up locally. SKUs with no local
                // match add nothing to the list.
                Element invalidSkusHeader = transferValidation.getChild("invalid_skus");
                if (invalidSkusHeader != null) {
                    @SuppressWarnings("unchecked")
                    List<Element> invalidSkus = invalidSkusHeader.getChildren("sku");
                    for (int i = 0; i < invalidSkus.size(); i++) {
                        // the sku idx comes from the online reply, so only a number goes into the query
                        try (SqlQuery sql = new SqlQuery(sParams.conn,
                                "SELECT S.STYLECODE || ' ' || S.NAME || ' ' || C.CLRCODE || ' ' || K.SIZEVAL "
                                        + "FROM STYLE S, CLR C, SKU K "
                                        + "WHERE S.STYLEIDX = C.STYLEIDX AND C.CLRIDX = K.CLRIDX AND K.SKUIDX = "
                                        + Long.parseLong(invalidSkus.get(i).getText().trim()))) {
                            if (sql.next()) {
                                invaidStyles += "\n" + sql.getString(1);
                            }
                        }
                        catch (Exception e) {
                            // A bad SKU value or a lookup error blocks the transfer rather than
                            // letting it through unchecked.
                            Utils.logError(e);
                            return false;
                        }
                    }
                }

                // Any named invalid product blocks the transfer, and the message lists them under
                // the destination warehouse's name.
                if (invaidStyles.length() > 0) {
                    DlgMessage.showMessage(this,
                            MessageFormat.format(SP.getRS("Invalid_Products_On_Transfer"),
                                    ((PaTransferOut) paBody).tfWhse.getText(), invaidStyles),
                            SP.getRS("Error"), 0);
                    return false;
                }
                else {
                    return true;
                }
            }
        }
    }

    /**
     * Updates the connote of a transfer already saved at this store. It first strips the text down
     * to characters allowed in XML. It then sends store index, header index, docket number and
     * connote, joined by commas, as "updt_transfer_connote". Only a "1" result updates NOTES2 on
     * the local type-249 header and disables Save Connote again.
     */
    protected void saveConnoteNumber() {
        long widx = sParams.getStoreIdx();
        long pos_vhidx = vhidx;
        String docket_number = docknum;
        String connote = ((PaTransferOut) paBody).tfConnote.getText();

        if (connote != null || !"".equals(connote)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < connote.length(); i++) {
                char c = connote.charAt(i);
                // Keeps tab, line feed, carriage return and the XML 1.0 character ranges, so a
                // control character such as 0x1B is dropped.
                if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                        || (c >= 0xE000 && c <= 0xFFFD) ||
                        (c >= 0x10000 && c <= 0x10FFFF)) {
                    sb.append(c);
                }
            }
            connote = sb.toString();
        }

        // The server is updated first, so the local row changes only after the online update has
        // been accepted.
        if (sParams.checkIConn()) {
            Element onlineResult = sParams.OnlineQueryProvider
                    .getOnlineQuery("updt_transfer_connote",
                            widx + "," + pos_vhidx + "," + docket_number + "," + connote)
                    .getXML();

            if (XMLUtils.getValue(onlineResult, "result").equals("1")) {
                // The local update matches store, header index, docket number and type 249, so it
                // touches only this store's own outgoing transfer.
                try (PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET NOTES2 = ? "
                        + "WHERE WIDX = ? AND VHIDX = ? AND DOCKET_NUMBER = ? AND TR_TYPE = 249")) {
                    prepStmt.setString(1, connote);
                    prepStmt.setLong(2, widx);
                    prepStmt.setLong(3, pos_vhidx);
                    prepStmt.setString(4, docket_number);
                    prepStmt.executeUpdate();
                    ((PaTransferFoot) paFoot).bSaveConnote.setEnabled(false);
                }
                catch (Exception e) {
                    PosUtils.logError(e);
                }
            }
            else {
                DlgMessage.showMessage(this, SP.getRS("Save_Connote_Error"),
                        SP.getRS("Save_Connote_Title"), -1, 64);
            }
        }
        else {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Error"),
                    -1, 64);
        }
    }
}
