/*
 * Provides a Swing frame for building a stock transfer request. The body panel holds a barcode
 * field, a style table and a warehouse field, and the footer holds Complete and Delete buttons and
 * a status bar. setButtons keeps those buttons in step with the table contents. validateTrans
 * checks the quantity and warehouse and asks for confirmation. completeTrans(boolean) then writes
 * the request header, its references and its lines in one database transaction. The header is
 * inserted as incomplete and marked complete only after the lines are in. Several PosFrame hooks
 * are left empty because this frame has no receipt, transaction number or docket number to set.
 */
package jpos.transreq;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.Note;
import jpos.PosDouble;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.StoreParams;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

public class FrTransferRequest extends PosFrame {

    /**
     * Set while completeTrans() runs so that a second call, such as a repeated button press,
     * returns false instead of saving twice.
     */
    private boolean completing = false;
    protected Element transRoot = null;

    public FrTransferRequest(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, null, 9, 11153L, psParams, StoreParams.res.getString("Transfer_Requests"));

        // Both panels must exist before voidTrans, which casts and clears paBody and paFoot.
        paBody = new PaTransferRequest(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaTransferRequestFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);
        voidTrans(false);
    }

    /**
     * Focus and button refresh happen only when a user is logged in.
     */
    public void setFocus() {
        if (isLoggedIn(false)) {
            PaTransferRequest pa = (PaTransferRequest) paBody;
            pa.tfBarcode.requestFocus();
            setButtons();
        }
    }

    protected void setTransType() {
        setTransType(691);

    }

    /**
     * The null check skips the UI updates while the body panel has not been created yet.
     */
    public void setTransType(int ptype) {
        transType = ptype;
        if (paBody != null) {
            setButtons();
            ((PaTransferRequest) paBody).tfBarcode.requestFocus();
            ((PaTransferRequest) paBody).tfBarcode.setText("");
        }
    }

    /**
     * Stopping the cell editor first commits any quantity still being typed before getQty is read.
     * Failures from a disabled Complete button or a zero quantity return false silently. A missing
     * warehouse shows a message, and otherwise the user confirms, e.g. 12 units from "Main"; only
     * result 0 (OK) continues.
     */
    public boolean validateTrans() {
        PaTransferRequest pa = (PaTransferRequest) paBody;
        if (pa.tblStyles.isEditing()) {
            pa.tblStyles.getCellEditor().stopCellEditing();
        }
        if (!((PaTransferRequestFoot) paFoot).bComplete.isEnabled()) {
            return false;
        }
        if (pa.tblStyles.getQty() <= 0) {
            return false;
        }
        if (pa.tfWhse.getText().length() == 0 || pa.tfWhse.getidx() <= 0) {

            DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a8"));
            pa.tfWhse.requestFocus();
            return false;

        } else {
            Object[] objs = new Object[2];
            objs[0] = PosDouble.valueOf(pa.tblStyles.getQty(), 4);
            objs[1] = pa.tfWhse.getDesc();

            int iResult = DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Request_units_from"), objs), StoreParams.res.getString("Confirm_Request"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (iResult != 0) {
                return false;
            }
        }
        return true;
    }

    public void printReceipt(boolean preprint) {

    }

    /**
     * The finally block clears the guard even if the superclass completion throws.
     */
    public boolean completeTrans() {
        if (completing) {
            return false;
        }
        completing = true;
        try {
            return super.completeTrans();
        } finally {
            completing = false;
        }
    }

    public boolean completeTrans(boolean pcomplete) {
        PreparedStatement stmt;
        try {
            PosUtils.startTrans(sParams.conn);

            // The header key comes from the XRET_TRANH sequence, and the transaction number joins
            // it to the store number, e.g. store "12" and key 5001 give "12-5001".
            vhidx = sParams.nextVal("XRET_TRANH");
            String transNunber = sParams.getStore().getStoreNo() + "-" + vhidx;
            // The header goes in with COMPLETE 0. WIDX is the chosen supplying warehouse and
            // TO_WIDX is this store, and the current user is stored as both sales rep and
            // transaction rep.
            stmt = sParams.conn.prepareStatement("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, TILL_NUMBER, TO_WIDX, SALE_DATE) VALUES(?, ?, 1, ?, ?, current_timestamp, ?, ?, ?, ?, 0, ?, ?, TRUNC_DATE(current_timestamp))");
            try {
                PaTransferRequest pa = (PaTransferRequest) paBody;
                stmt.setLong(1, vhidx);
                stmt.setInt(2, transType);
                stmt.setLong(3, pa.tfWhse.getidx());
                stmt.setString(4, transNunber);
                stmt.setLong(5, getUser().getPeridx());
                stmt.setLong(6, getUser().getMemidx());
                stmt.setLong(7, getUser().getPeridx());
                stmt.setLong(8, getUser().getMemidx());
                stmt.setString(9, sParams.tillnum);
                stmt.setLong(10, sParams.getStoreIdx());
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

            // References attached to this store's WHSE row are copied onto the new header.
            Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", vhidx);

            PaTransferRequest pa = (PaTransferRequest) paBody;
            pa.tblStyles.db_insertLines(transType);

            // The header is flagged complete only after its lines are inserted, so a failure
            // before this point leaves no completed request.
            stmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?");
            try {
                stmt.setLong(1, sParams.currVal("XRET_TRANH"));
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

            sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));

            // Commits everything; any exception above rolls the whole transaction back, logs it
            // and returns false without a message to the user.
            PosUtils.endTrans(sParams.conn);
        } catch (Exception ex) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(ex);
            return false;
        }

        // The success message names the warehouse the units were requested from.
        Object[] objs = new Object[1];
        objs[0] = ((PaTransferRequest) (paBody)).tfWhse.getDesc();
        DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Request_sent"), objs), StoreParams.res.getString("Request_complete"), JOptionPane.INFORMATION_MESSAGE);

        return true;

    }

    /**
     * Buttons are managed here only when no docket number is set. Delete needs at least one row,
     * and Complete needs a positive total quantity.
     */
    protected void setButtons() {
        if (docknum == null) {
            if (((PaTransferRequest) paBody).tblStyles.getRowCount() > 0) {
                ((PaTransferRequestFoot) paFoot).bDelete.setEnabled(true);
            } else {
                ((PaTransferRequestFoot) paFoot).bDelete.setEnabled(false);
            }
            if (((PaTransferRequest) paBody).tblStyles.getQty() > 0) {
                ((PaTransferRequestFoot) paFoot).bComplete.setEnabled(true);
            } else {
                ((PaTransferRequestFoot) paFoot).bComplete.setEnabled(false);
            }
        }

    }

    /**
     * For a logout the reset runs only if isLoggedIn(false) passes; a plain void skips that check.
     * The panel fields are cleared before setButtons so both buttons end up disabled.
     */
    public void voidTrans(boolean plogout) {
        if (!plogout || isLoggedIn(!plogout)) {
            super.voidTrans(plogout);
            transRoot = null;
            ((PaTransferRequest) paBody).tblStyles.clear();
            ((PaTransferRequest) paBody).tfWhse.clear();
            ((PaTransferRequest) paBody).tfBarcode.setText("");
            ((PaTransferRequest) paBody).lFeedBack2.setText("");
            ((PaTransferRequest) paBody).lFeedBack.setForeground(getDefaultColor());
            setButtons();
        }

    }

    /**
     * Deletion is honoured only when the Delete button is enabled, and focus then returns to the
     * barcode field.
     */
    public void delLines() {
        if (((PaTransferRequestFoot) paFoot).bDelete.isEnabled()) {
            ((PaTransferRequest) paBody).delLines();
            setFocus();
        }
    }

    /**
     * No keys are handled by this frame.
     */
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    public void setStatusText(String text) {
        ((PaTransferRequestFoot) paFoot).statusBar.setText(text);
    }

    public void setStatusMsg(String message) {
        ((PaTransferRequestFoot) paFoot).statusBar.setMessage(message);
    }

    public void resetStatus() {
        ((PaTransferRequestFoot) paFoot).statusBar.reset();
    }

    protected void setTransnum() {
    }

    protected void setDocketnum() {

    }

    protected void updateSec(boolean[] sec) {
    }

    /**
     * Counts as void only when the table has no rows and no warehouse has been chosen.
     */
    public boolean isVoid() {
        if (((PaTransferRequest) paBody).tblStyles.getRowCount() == 0 && ((PaTransferRequest) paBody).tfWhse.getidx() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The superclass call sets the editable field that the following lines read.
     */
    protected void setEditable(boolean peditable) {
        super.setEditable(peditable);
        ((PaTransferRequest) paBody).tblStyles.setEditable(editable);
        ((PaTransferRequest) paBody).tfWhse.setEnabled(editable);
        ((PaTransferRequestFoot) paFoot).bComplete.setEnabled(editable);
        ((PaTransferRequestFoot) paFoot).bDelete.setEnabled(editable);
    }

    public boolean populate(Element ptransRoot) {
        return true;
    }

    /**
     * The feedback label is recoloured when any attached note's type has table index 23.
     */
    public void notesSet() {

        Note note;
        for (int i = 0; i < notes.size(); i++) {
            note = notes.elementAt(i);
            if (note.noteType.getTblidx() == 23L) {
                ((PaTransferRequest) paBody).lFeedBack.setForeground(notesColor);
            }
        }
    }

    /**
     * Leaving without a prompt is allowed when the frame is read-only or the table has no data;
     * otherwise the superclass decides.
     */
    public boolean checkExit() {
        if (!editable || ((PaTransferRequest) paBody).tblStyles.model.getData().size() <= 0) {
            return true;
        }
        return super.checkExit();

    }

    public void processLogin() {
    }

    public void refreshImage() {
        ((PaTransferRequest) paBody).tblStyles.RefreshImage();
    }

}
