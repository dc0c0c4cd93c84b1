/*
 * Lets a user scan cartons and post them as receipt transactions, one per purchase order or
 * warehouse transfer. validateTrans asks the user to confirm the scanned counts, and completeTrans
 * blocks a second run while one is active. completeTrans(boolean) groups the table's cartons,
 * allocates their style lines to stock reservations, and loads special orders for the purchase
 * orders involved. It then writes the transactions and, only on success, prints reservation
 * dockets and special orders. writeTransactions fills transactionsCreated with the new header
 * indexes, which assignDocketNumbersAndSentToHO and printReceipt then read in the same order.
 */
package jpos.quickreceipts;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SkuReservation;
import jpos.SpecialOrderReceiptProcessor;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

/**
 * Frame for quick receipts: the body panel holds the barcode field and carton table, and the foot
 * panel holds the buttons and status bar; most methods cast paBody and paFoot to these types.
 */
public class FrQuickReceipts extends PosFrame {

    /**
     * True only while completeTrans() is running; a call that arrives during that time returns
     * false at once.
     */
    private boolean completing = false;

    protected Element transRoot = null;

    /**
     * VHIDX values, as strings, of the headers written by the last writeTransactions call; it is
     * cleared at the start of that call, on void and after printing.
     */
    private Vector<String> transactionsCreated = new Vector<String>();

    /**
     * Creates the quick receipts screen.
     *
     * @param pmenu, the menu controller
     * @param psParams, StoreParams of the store to whose database subsequent
     * calls will point.
     */
    public FrQuickReceipts(PosMenuController pmenu, StoreParams psParams) {
        //available / max
        super( pmenu, null, 13, 11161L,
                 psParams, StoreParams.res.getString("Quick_Receipts"));

        // The panels must exist before voidTrans(false) below, which clears the table and the
        // barcode field and sets the buttons through them.
        this.paBody = new PaQuickReceipts(this);
        contentPane.add( paBody, BorderLayout.CENTER );

        this.paFoot = new PaQuickReceiptsFoot(this);
        contentPane.add( paFoot, BorderLayout.SOUTH );

        // With logout false, the guard in voidTrans passes without a login check, so the screen
        // always starts empty.
        voidTrans(false);
    }

    /**
     * Sets the focus on the barcode field.
     *
     */
    public void setFocus() {

        // Focus and the button refresh happen only when isLoggedIn(false) reports a user.
        if( isLoggedIn(false) == true ) {
            ((PaQuickReceipts) paBody).tfBarcode.requestFocus();
            setButtons();
        }
    }

    protected void setTransType() {
        // Default type 251 is the same code writeTransactions stores as TR_TYPE for purchase order
        // cartons; transfers use 250.
        setTransType(251);
    }

    public void setTransType( int ptype ) {
        transType = ptype;

        // UI updates are skipped while paBody is still null.
        if (paBody != null) {
            setButtons();
            ((PaQuickReceipts) paBody).tfBarcode.requestFocus();
            ((PaQuickReceipts) paBody).tfBarcode.setText("");
        }
    }

    public boolean validateTrans() {
        PaQuickReceipts body = (PaQuickReceipts) paBody;

        // if user hits enter to complete or restart, make sure last edited cell stops
        if( body.tblCartons.isEditing() ) {
            // Commits the pending cell edit to the model, so the row count and totals read below
            // include it.
            body.tblCartons.getCellEditor().stopCellEditing();
        }

        // A disabled complete button means setButtons or setEditable ruled completion out, so no
        // confirmation dialog is shown.
        if( !((PaQuickReceiptsFoot) paFoot).bComplete.isEnabled() ) {
            return false;
        }

        // Nothing to receive: an empty table or a total quantity of zero or less.
        if( body.tblCartons.getRowCount() == 0 || body.tblCartons.getTotalQty() <= 0 ) {
            return false;
        }

        String msg = null;

        // Picks the message by plurality: 3 rows with 10 units gives the plural form, 1 row with 5
        // units gives "barcode_scanned_total_units", and any total of 1 or less (even over 2 rows)
        // gives the singular unit form.
        if( body.tblCartons.getRowCount() > 1 && body.tblCartons.getTotalQty() > 1 ) {
            msg = "barcodes_scanned_total_units";
        }
        else if( body.tblCartons.getTotalQty() > 1 ) {
            msg = "barcode_scanned_total_units";
        }
        else {
            msg = "barcode_scanned_total_unit";
        }

        // ask the user to confirm the scanned cartons and units
        return DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString(msg),
                body.tfTotalCartons.getText(), body.tfTotalUnits.getText()),
                StoreParams.res.getString("Confirm_rec"), 2, 3) == 0;
    }

    public boolean completeTrans() {

        // guard against starting a second completion while one is running
        if ( completing ) {
            return false;
        }
	// The finally block resets the flag even if the superclass completion throws, so a failure
	// does not lock the screen.
	completing = true;
        try {
            return super.completeTrans();
        } finally {
            completing = false;
        }
    }

    /**
     * Returns whether the transactions were written; reservation and special order printing happen
     * only after that write succeeds.
     */
    public boolean completeTrans( boolean pcomplete ) {
        PaQuickReceipts body = (PaQuickReceipts) paBody;

        Vector<QuickReceiptsLine> lines = body.tblCartons.getModel().getData();

        Vector<Vector<Carton>> cartonGroups = new Vector<Vector<Carton>>();

        // group cartons together by transfer number/po_number and delivery number
        for (QuickReceiptsLine line : lines) {
            // Each line is matched first-fit against the first carton of every group. For example,
            // cartons A and B on PO 12, delivery D1, and C on PO 12, delivery D2, give the groups
            // [A, B] and [C].
            boolean bFound = false;

            // only group cartons together if receipt per carton is not setup
            if( jpos.SP.sParams.bReceiptPerCarton == false ) {
                for (Vector<Carton> cartonGroup : cartonGroups) {
                    if(cartonGroup.elementAt(0).getTransDescription().equals(line.getCarton().getTransDescription()) &&
                       cartonGroup.elementAt(0).getDeliveryNumber().equals(line.getCarton().getDeliveryNumber()) ) {

                        cartonGroup.add(line.getCarton());
                        bFound = true;
                        break;
                    }
                }
            }

            // Cartons with no matching group, and every carton when receipt per carton is set,
            // start a group of their own, so each group holds at least one carton.
            if( !bFound ) {
                Vector<Carton> v = new Vector<Carton>();
                v.add(line.getCarton());

                cartonGroups.add(v);
            }
        }

        // Style lines are taken from every carton in table order, whatever the grouping, so
        // reservations see the whole receipt.
        Vector<StyleLine> styleLines = new Vector<StyleLine>();

        for (QuickReceiptsLine line : lines) {
            for (CartonContent content : line.getCarton().getContents()) {
                styleLines.add(content.getStyleLine());
            }
        }

        // A non-empty result only triggers an informational message here; the reservations are
        // refreshed and printed after the write.
        Vector<SkuReservation> reservations = SkuReservation.allocateTransfersToReservations(styleLines);

        if( reservations.size() > 0 ) {
        	
        	DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("stk_reserved"), "\n"), 
            		StoreParams.res.getString("Reserved_Stock"), 1);
        } 
        
        // Keeps each purchase order index once, in first-seen order; warehouse transfer cartons
        // add nothing.
        Vector<String> pordidxs = new Vector<String>();
        
        for (QuickReceiptsLine line : lines) 
        {
        	if(line.getCarton().getTransType().equals("PO")) {
        		if( !pordidxs.contains(line.getCarton().getTransIdx()) ) {
        			pordidxs.add(line.getCarton().getTransIdx());
        		}
        	}
        }

        Vector<Element> specialOrders = new Vector<Element>();

        for( String pordidx : pordidxs ) {
        	
        	Element specialOrder = SpecialOrderReceiptProcessor.loadSpecialOrderFromPurchaseOrder(PosUtils.longVal(pordidx));
        	
            // Purchase orders without a special order return null and are dropped.
            if( specialOrder != null ) {
                specialOrders.add(specialOrder);
            }
        }

        if( specialOrders.size() > 0 ) {
        	DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("SpecialOrder_stk"), "\n"), 
            		StoreParams.res.getString("Reserved_Stock"), 1);
        }
 
        // Both messages are shown before anything is written, so the user may see them even if the
        // write then fails.
        boolean success = writeTransactions(cartonGroups);

        if(success) {
            try {
            	//need to reload all affected
            	
            	Vector<SkuReservation> reservationsToPrint = new Vector<SkuReservation>();
            	
            	for( SkuReservation reservation : reservations ) {
            		
            		// Each reservation refreshes its available quantity, but a docket is printed
            		// once per VHIDX. For example, two reservations with VHIDX 7 and one with 9
            		// give two dockets.
            		reservation.updateAvailQty();
            		
            		boolean markedToPrint=false;
            		
            		for( SkuReservation reservationToPrint : reservationsToPrint ) {
                		if( reservationToPrint.getVhidx() == reservation.getVhidx() ) {
                			markedToPrint=true;
                			break;
                		}
                	}
            		
                	if(!markedToPrint) {
                		reservationsToPrint.add(reservation);	
                	}
                	
                }
            	
            	for( SkuReservation reservationToPrint : reservationsToPrint ) {
            		reservationToPrint.printStoreDocket(this, true);	
            	}
            	
            } catch(Exception e) {
                // A failure while refreshing or printing reservations is only logged: success
                // stays true and the special orders are still printed.
                PosUtils.logError(e);
            }

            for (Element specialOrder : specialOrders) {
                SpecialOrderReceiptProcessor.printSpecialOrder(this, specialOrder);
            }
        }

        return success;
    }

    private boolean writeTransactions(Vector<Vector<Carton>> cartonGroup) {
        // Keeps only the headers created by this call, so docket assignment and printing never
        // touch earlier ones.
        transactionsCreated.clear();

        try {
            // Header, carton-received and line inserts run between startTrans and endTrans; any
            // exception calls releaseTrans and returns false before docket numbers are assigned.
            PosUtils.startTrans(sParams.conn);

            // Headers go in as active and incomplete, with dates taken from the database clock;
            // assignDocketNumbersAndSentToHO sets COMPLETE later.
            try (PreparedStatement stmtHeader = sParams.conn.prepareStatement("INSERT INTO RET_TRANH("
                    + "VHIDX, "
                    + "TR_TYPE, "
                    + "\"ACTIVE\", "
                    + "WIDX, "
                    + "TRANS_NUMBER, "
                    + "TRAND, "
                    + "SREPIDX, "
                    + "MEMBER_GENERATEDIDX, "
                    + "TRANSSREPIDX, "
                    + "TRANSMEMIDX, "
                    + "DOCKET_NUMBER, "
                    + "COMPLETE, "
                    + "TILL_NUMBER, "
                    + "FROM_WIDX, "
                    + "TO_WIDX, "
                    + "SUPPLIERIDX, "
                    + "CARRIERIDX, "
                    + "PORDIDX, "
                    + "SALE_DATE, "
                    + "SSCC) "
                    + "VALUES("
                    + "?, " // VHIDX
                    + "?, " // TR_TYPE
                    + "1, " //"ACTIVE"
                    + "?, " // WIDX
                    + "?, " // TRANS_NUMBER
                    + "CURRENT_TIMESTAMP, " // TRAND
                    + "?, " // SREPIDX
                    + "?, " // MEMBER_GENERATEDIDX
                    + "?, " // TRANSSREPIDX
                    + "?, " // TRANSMEMIDX
                    + "?, " // DOCKET_NUMBER
                    + "0, " // COMPLETE
                    + "?, " // TILL_NUMBER
                    + "?, " // FROM_WIDX
                    + "?, " // TO_WIDX
                    + "?, " // SUPPLIERIDX
                    + "?, " // CARRIERIDX
                    + "?, " // PORDIDX
                    + "TRUNC_DATE(CURRENT_TIMESTAMP), " // SALE_DATE
                    + "?)"); //SSCC

                 PreparedStatement stmtCartonsReceived = sParams.conn.prepareStatement("INSERT INTO CARTONS_RECEIVED(CARTON, RECEIVE_DATE) SELECT ?, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CARTONS_RECEIVED WHERE CARTON = ?)")) {

                for (int i = 0; i < cartonGroup.size(); i++) {
                    // Header fields come from the group's first carton; grouping ensures the other
                    // cartons share its transaction description and delivery number.
                    Carton firstCarton = cartonGroup.elementAt(i).elementAt(0);

                    long vhidx = sParams.nextVal("XRET_TRANH");

                    stmtHeader.setLong(1, vhidx); // VHIDX
                    // 251 for purchase orders, 250 for anything else.
                    stmtHeader.setInt(2, firstCarton.getTransType().equals("PO") ? 251 : 250); // TR_TYPE
                    stmtHeader.setLong(3, sParams.getStoreIdx()); // WIDX
                    stmtHeader.setString(4, firstCarton.getDeliveryNumber()); // TRANS_NUMBER
                    stmtHeader.setLong(5, getUser().getPeridx()); // SREPIDX
                    stmtHeader.setLong(6, getUser().getMemidx()); // MEMBER_GENERATEDIDX
                    stmtHeader.setLong(7, getUser().getPeridx()); // TRANSSREPIDX
                    stmtHeader.setLong(8, getUser().getMemidx()); // TRANSMEMIDX
                    // Docket numbers are assigned only after every header has been inserted and
                    // the transaction has ended.
                    stmtHeader.setNull(9, Types.VARCHAR); // DOCKET_NUMBER - To be updated after all have been inserted
                    stmtHeader.setString(10, sParams.tillnum); // TILL_NUMBER

                    // Purchase orders set supplier and PO index. Transfers set source warehouse,
                    // this store as destination, and a carrier when one is present.
                    if (firstCarton.getTransType().equals("PO")) {
                        stmtHeader.setNull(11, Types.INTEGER); // FROM_WIDX
                        stmtHeader.setNull(12, Types.INTEGER); // TO_WIDX
                        stmtHeader.setLong(13, PosUtils.longVal(firstCarton.getSupplierIdx())); // SUPPLIERIDX
                        stmtHeader.setNull(14, Types.INTEGER); // CARRIERIDX
                        stmtHeader.setLong(15, PosUtils.longVal(firstCarton.getTransIdx())); // PORDIDX
                    }
                    else {
                        stmtHeader.setString(11, firstCarton.getFromWarehouseIdx()); // FROM_WIDX
                        stmtHeader.setLong(12, sParams.getStoreIdx()); // TO_WIDX
                        stmtHeader.setNull(13, Types.INTEGER); // SUPPLIERIDX
                        // An empty or null carrier index is stored as NULL instead of being
                        // parsed.
                        if (firstCarton.getCarrierIdx() != null && !firstCarton.getCarrierIdx().isEmpty()) {
                            stmtHeader.setLong(14, PosUtils.longVal(firstCarton.getCarrierIdx())); // CARRIERIDX
                        }
                        else {
                            stmtHeader.setNull(14, Types.INTEGER); // CARRIERIDX
                        }
                        stmtHeader.setNull(15, Types.INTEGER); // PORDIDX
                    }
                    // when receipting per carton, the carton's hidden barcode is stored as the SSCC
                    if( SP.sParams.bReceiptPerCarton == true && cartonGroup.elementAt(i).size()>0 ) {
                        stmtHeader.setString(16, cartonGroup.elementAt(i).elementAt(0).getHiddenBarcode()); // SSCC
                    }
                    else {
                        stmtHeader.setNull(16, Types.VARCHAR); // SSCC
                    }
                    
                    stmtHeader.executeUpdate();

                    Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", vhidx);

                    for (int j = 0; j < cartonGroup.elementAt(i).size(); j++) {
                        Carton carton = cartonGroup.elementAt(i).elementAt(j);

                        // insert carton record to make sure it won't be used again
                        stmtCartonsReceived.setString(1, carton.getHiddenBarcode()); // CARTON
                        // The first parameter is the value inserted and the second feeds the NOT
                        // EXISTS check, so a barcode already recorded adds no second row.
                        stmtCartonsReceived.setString(2, carton.getHiddenBarcode()); // CARTON
                        stmtCartonsReceived.executeUpdate();

                        for (int k = 0; k < carton.getContents().size(); k++) {
                            CartonContent content = carton.getContents().elementAt(k);

                            // Each style line inserts itself through db_insertline while the
                            // transaction started above is still open.
                            content.getStyleLine().db_insertline();
                        }
                    }

                    // The index is recorded only after its whole group has been written without
                    // error.
                    transactionsCreated.add(String.valueOf(vhidx));
                }
            }

            PosUtils.endTrans(sParams.conn);
        } catch(Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);

            return false;
        }

        // Runs after endTrans, outside the transaction started above; its result becomes the
        // method's result.
        if (!assignDocketNumbersAndSentToHO()) {
            return false;
        }

        return true;
    }

    /**
     * Uses transactionsCreated in insertion order and calls setDocketnum once per header, so each
     * header gets the docket number current at that step. The first exception stops the loop and
     * returns false; headers already handled keep their docket number and completion.
     */
    private boolean assignDocketNumbersAndSentToHO() {
        try (PreparedStatement stmtComplete = sParams.conn.prepareStatement("UPDATE RET_TRANH SET DOCKET_NUMBER = ?, COMPLETE = 1 WHERE VHIDX = ?")) {
            for (int i = 0; i < transactionsCreated.size(); i++) {
                String idx = transactionsCreated.elementAt(i);

                setDocketnum();

                stmtComplete.setString(1, docknum);
                // VHIDX is bound as a string because the list holds string values.
                stmtComplete.setString(2, idx);
                stmtComplete.executeUpdate();

                sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(idx));
            }

            return true;
        } catch (Exception e) {
            PosUtils.logError(e);

            return false;
        }
    }

    /**
     * Enables the delete and complete buttons depending on the scanned
     * cartons.
     *
     */
    protected void setButtons() {

        // Delete needs at least one row, while complete needs a positive total quantity, so a
        // table holding only zero-quantity cartons allows delete but not complete.
        if (((PaQuickReceipts) paBody).tblCartons.getRowCount() > 0) {
            ((PaQuickReceiptsFoot) paFoot).bDelete.setEnabled(true);
        }
        else {
            ((PaQuickReceiptsFoot) paFoot).bDelete.setEnabled(false);
        }

        if (((PaQuickReceipts) paBody).tblCartons.getTotalQty() > 0) {
            ((PaQuickReceiptsFoot) paFoot).bComplete.setEnabled(true);
        }
        else {
            ((PaQuickReceiptsFoot) paFoot).bComplete.setEnabled(false);
        }
    }

    /**
     * Clears the screen and restarts the transaction.<br>
     *
     * @param logout - true if the transaction is being voided due to a logout.
     */
    public void voidTrans( boolean logout ) {
        // A normal void always proceeds; a logout void proceeds only when isLoggedIn(true) reports
        // a user.
        if (!logout || isLoggedIn(!logout)) {
            super.voidTrans(logout);

            transRoot = null;
            ((PaQuickReceipts) paBody).tblCartons.clear();
            ((PaQuickReceipts) paBody).tfBarcode.setText("");
            ((PaQuickReceipts) paBody).barcodeClear();

            // After a void, printReceipt has nothing to print.
            transactionsCreated.clear();

            setButtons();
        }
    }

    public void delLines() {
        // The enabled state of the delete button decides whether the selected rows may be removed.
        if (((PaQuickReceiptsFoot) paFoot).bDelete.isEnabled()) {
            ((PaQuickReceipts) paBody).delLines();
            setFocus();
        }
    }

    protected void setTransnum() {
    }

    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    public void setStatusText( String msg ) {
        ((PaQuickReceiptsFoot) paFoot).statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        ((PaQuickReceiptsFoot) paFoot).statusBar.setMessage(msg);
    }

    public void resetStatus() {
        ((PaQuickReceiptsFoot) paFoot).statusBar.reset();
    }

    public boolean isVoid() {
        // A screen with no scanned rows counts as void.
        return (((PaQuickReceipts) paBody).tblCartons.getRowCount() == 0) ? true : false;
    }

    protected void updateSec( boolean[] formSec ) {
    }

    /**
     * Both buttons follow editable directly, replacing the row and quantity rules of setButtons
     * until it runs again.
     */
    protected void setEditable( boolean peditable ) {
        super.setEditable(peditable);
        ((PaQuickReceiptsFoot) paFoot).bComplete.setEnabled(editable);
        ((PaQuickReceiptsFoot) paFoot).bDelete.setEnabled(editable);
    }

    public void notesSet() {
    }

    public boolean populate( Element trans ) {
        return true;
    }

    public boolean checkExit() {
        // The superclass exit check runs only when the screen is editable and has scanned rows;
        // otherwise exit is allowed at once.
        if( editable && ((PaQuickReceipts) paBody).tblCartons.getModel().getData().size()>0) {
            return super.checkExit();
        }
        return true;
    }

    public void refreshImage() {
    }

    public void processLogin() {
    }

    public void printReceipt(boolean reprint) {
        // Prints a transfer-in receipt for each created header; an invalid receipt shows an error
        // and the loop moves on to the next header.
        for (int i = 0; i < transactionsCreated.size(); i++) {
            Receipt r1 = new Receipt(this, StoreParams.res.getString("Printing_Transfer"), false,
                        sParams.getDocketConnection(), PosUtils.longVal(transactionsCreated.elementAt(i)), reprint);

            if (r1.isValidReceipt()) {
                r1.PrintTransferIn();
            } else {
                Object[] objs = {"\n"};

                DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
                        StoreParams.res.getString("Error"), 0);
            }

            // Each receipt is closed whether it printed or not.
            r1.close();
        }

        // Clearing the list means a second call prints nothing until writeTransactions runs again.
        transactionsCreated.clear();
    }
}
