/*
 * Opens each stock screen of the File menu as the manager and drives it through its barcode field,
 * store fields and buttons. Each result is checked in the messages shown, the RET_TRANH, RET_TRAND
 * and RET_STTD rows written and the printer file. The helpers share Ui's handlers and message
 * list, read one value by SQL, and read private fields by reflection. Most tests clear their
 * screen with voidTrans(false) so the next test starts empty, and the reservation tests first make
 * a reservation on the sales screen and then open it on the reservations screen.
 */
package jpos;

import static org.junit.Assert.*;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

import jpos.basscom.swing.BJTextField;
import jpos.quickreceipts.FrQuickReceipts;
import jpos.searchfields.BarcodeSearchField;
import jpos.stockreceipt.FrStockReceipt;
import jpos.transreq.FrTransferRequest;

import org.junit.Test;

/**
 * The stock screens of the File menu on the seeded data, offline: stock enquiry (4), transfer out (2), transfer
 * request (9), stock receipt (3), stock take (5), reservations (11) and quick receipts (13).
 */
public class StockTest {
    /**
     * Scanning TEE_M gives item 111 and MUG gives item 211, the SKUIDX values checked below.
     */
    static final String TEE_M = "9300000001113";
    static final String MUG = "9300000002110";

    /**
     * Opens the frame with this number signed in as the manager, whose rights cover every stock
     * screen.
     */
    static PosFrame open(int frameNumber) throws Exception {
        return Ui.open(frameNumber, "MANAGER", "9999");
    }

    /** scans a code into the screen's barcode field (typed, then Enter) */
    static void scan(PosFrame f, String code) throws Exception {
        Ui.run(() -> {
            // Takes the first showing BarcodeSearchField in the body, because the screens keep it
            // under different field names.
            BarcodeSearchField tf = Ui.find(f.paBody, BarcodeSearchField.class, c -> c.isShowing());
            tf.setText(code);
            tf.postActionEvent();
        });
        Ui.run(() -> { });
    }

    /** types a store code into a store field and leaves it */
    static void store(BJTextField tf, String code) throws Exception {
        // doValidate runs the field's check as leaving the field would, so the destination store
        // is looked up and set.
        Ui.run(() -> {
            tf.setText(code);
            tf.doValidate();
        });
    }

    /**
     * Returns column 1 of the first row as a string, or null when the query returns no row; the
     * query is closed either way.
     */
    static String value(String sql, Object... args) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, args)) {
            return q.next() ? q.getString(1) : null;
        }
    }

    /** the last docket printed */
    static String docket() throws Exception {
        // Reads the whole printer file, so the checks below use contains or match, never equality.
        return new String(Files.readAllBytes(Paths.get(ReceiptPrinter.StoreDetails.getString("printerport"))),
                StandardCharsets.ISO_8859_1);
    }

    /**
     * Looks only in the object's own class, not its superclasses; any reflection failure becomes
     * an AssertionError so the test fails.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the "title: text" form in which Ui records the messages shown.
     */
    static String message(String title, String text) {
        return SP.getRS(title) + ": " + text;
    }

    // ---------------------------------------------------------------------------------------------
    // Stock enquiry

    @Test
    public void stockEnquiryShowsTheItemAndAsksHeadOfficeForItsStock() throws Exception {
        FrStkEnquiry f = (FrStkEnquiry) open(4);
        PaStkEnquiry b = (PaStkEnquiry) f.paBody;
        Ui.messages.clear();
        Ui.run(() -> {
            b.tfBarcode.setText(TEE_M);
            b.tfBarcode.postActionEvent();
        }, Ui.message());
        // The item's code and description are shown, and its sizes become the stock table's
        // columns.
        assertEquals("TEE100 Classic Tee", b.lFeedBack.getText());
        assertEquals("M", b.stockModel.getColumnName(b.stockModel.getFirstSizeColumn()));
        // stock levels are held by head office only
        assertEquals(message("Offline", SP.getRS("must_be_online")), Ui.messages.get(0));
        // Offline the stock query is refused, so the table stays empty.
        assertEquals(0, b.stockModel.getRowCount());
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void stockEnquirySellsAndRequestsOnlyAStockLineAndMarksAnUnknownCode() throws Exception {
        FrStkEnquiry f = (FrStkEnquiry) open(4);
        PaStkEnquiry b = (PaStkEnquiry) f.paBody;
        Ui.messages.clear();
        // Sell and request with no line chosen each give the same stop message, and the screen
        // stays open.
        Ui.run(() -> f.openItem(), Ui.message());
        Ui.run(() -> f.requestItem(), Ui.message());
        assertEquals(message("Stop", SP.getRS("select_item")), Ui.messages.get(0));
        assertEquals(message("Stop", SP.getRS("select_item")), Ui.messages.get(1));
        assertSame(f, PosMenuController.getInstance().getOpenFrame());

        Ui.run(() -> {
            b.tfBarcode.setText("NO-SUCH-ITEM");
            b.tfBarcode.postActionEvent();
        });
        // An unknown code gives no line and leaves StoreParams.invalidBarcode in the field.
        assertEquals(StoreParams.invalidBarcode, b.tfBarcode.getText());
        Ui.run(() -> f.voidTrans(false));
    }

    // ---------------------------------------------------------------------------------------------
    // Transfers

    @Test
    public void aTransferOutToTheSecondStoreIsSavedAndPrinted() throws Exception {
        FrTransferOut f = (FrTransferOut) open(2);
        PaTransferOut b = (PaTransferOut) f.paBody;
        scan(f, TEE_M);
        scan(f, MUG);
        // The second store is entered as the destination.
        store(b.tfWhse, "S002");
        Ui.messages.clear();
        // the delivery instructions offer the seeded carriers, then the transfer is confirmed
        Ui.run(() -> ((PaTransferFoot) f.paFoot).bComplete.doClick(), Ui.press(SP.getRS("OK")), Ui.message());
        assertEquals(message("Confirm_trans", "2 " + SP.getRS("units_transfered") + " Demo Store Two"), Ui.messages.get(0));

        // The header is found by the docket number the frame kept after completing.
        String vhidx = value("SELECT VHIDX FROM RET_TRANH WHERE TR_TYPE = 249 AND DOCKET_NUMBER = ?", f.docknum);
        // Shows the source and destination stores, the carrier, the completed flag and the
        // transfer number in one string.
        assertEquals("1001 1002 13001 1 " + f.transnum, value("SELECT WIDX || ' ' || TO_WIDX || ' ' || CARRIERIDX || ' ' "
                + "|| COMPLETE || ' ' || TRANS_NUMBER FROM RET_TRANH WHERE VHIDX = ?", vhidx));
        assertEquals("2", value("SELECT CAST(SUM(QTY) AS INTEGER) FROM RET_TRAND WHERE VHIDX = ?", vhidx));
        String docket = docket();
        assertTrue(docket, docket.contains("Transfer Out " + f.transnum));
        // (?s) lets .* cross line breaks, so the "To" line can sit anywhere in the docket.
        assertTrue(docket, docket.matches("(?s).*\n" + SP.getRS("To") + " +Demo Store Two\n.*"));
        assertTrue(docket, docket.contains("D001" + f.docknum));
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aTransferRequestToTheSecondStoreIsSaved() throws Exception {
        FrTransferRequest f = (FrTransferRequest) open(9);
        scan(f, TEE_M);
        // The store field is read by reflection, as the test has no typed way to reach it on this
        // screen.
        store(field(f.paBody, "tfWhse"), "S002");
        Ui.messages.clear();
        // Two messages answer in turn: the confirmation of one unit, then the notice that the
        // request was sent.
        Ui.run(() -> Ui.button(f, SP.getRS("F9_Complete")).doClick(), Ui.message(), Ui.message());
        assertEquals(message("Confirm_Request", SP.getRS("Request_units_from", "1", "Demo Store Two")), Ui.messages.get(0));
        assertEquals(message("Request_complete", SP.getRS("Request_sent", "Demo Store Two")), Ui.messages.get(1));

        // asked of the second store, for this one
        assertEquals("691 1002 1001 1 001-" + f.vhidx, value("SELECT TR_TYPE || ' ' || WIDX || ' ' || TO_WIDX || ' ' || "
                + "COMPLETE || ' ' || TRANS_NUMBER FROM RET_TRANH WHERE VHIDX = ?", f.vhidx));
        assertEquals("111 1", value("SELECT SKUIDX || ' ' || CAST(QTY AS INTEGER) FROM RET_TRAND WHERE VHIDX = ?", f.vhidx));
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void transfersAreRefusedWithoutTheirDestinationOrDeliveryInstructions() throws Exception {
        FrTransferOut f = (FrTransferOut) open(2);
        PaTransferOut b = (PaTransferOut) f.paBody;
        scan(f, TEE_M);
        Ui.messages.clear();
        // With no destination, completion stops at the first message.
        Ui.run(() -> ((PaTransferFoot) f.paFoot).bComplete.doClick(), Ui.message());
        assertEquals(message("Stop", SP.getRS("You_must_enter_a8")), Ui.messages.get(0));

        // delivery instructions left unchanged: not sent
        store(b.tfWhse, "S002");
        // Cancel on the delivery instructions sends nothing, so no docket number is given.
        Ui.run(() -> ((PaTransferFoot) f.paFoot).bComplete.doClick(), Ui.press(SP.getRS("Cancel")));
        assertNull(f.docknum);

        // a direct stock return needs its supplier
        Ui.run(() -> ((PaTransferFoot) f.paFoot).bDirect.doClick());
        assertEquals(252, f.transType);
        Ui.run(() -> ((PaTransferFoot) f.paFoot).bComplete.doClick(), Ui.message());
        // Index 1, because the messages were not cleared after the first refusal.
        assertEquals(message("Stop", SP.getRS("You_must_enter_a6")), Ui.messages.get(1));
        assertNull(f.docknum);
        Ui.run(() -> f.voidTrans(false));
        // The type is reset after the void so the next open of this screen does not start as a
        // direct return.
        Ui.run(() -> f.setTransType(-1));

        FrTransferRequest r = (FrTransferRequest) open(9);
        scan(r, MUG);
        Ui.run(() -> Ui.button(r, SP.getRS("F9_Complete")).doClick(), Ui.message());
        // Index 2 follows the two earlier messages; only the ending is compared, since the title
        // may differ.
        assertTrue(Ui.messages.get(2), Ui.messages.get(2).endsWith(": " + SP.getRS("You_must_enter_a8")));
        Ui.run(() -> r.voidTrans(false));
    }

    // ---------------------------------------------------------------------------------------------
    // Stock receipt

    @Test
    public void aDirectStockReceiptIsSavedAndPrinted() throws Exception {
        FrStockReceipt f = (FrStockReceipt) open(3);
        PaTransferInAbstract b = (PaTransferInAbstract) f.paBody;
        // The direct receipt mode is shown in the feedback label.
        Ui.run(() -> Ui.button(f, SP.getRS("F5_Direct_Trans")).doClick());
        assertEquals(SP.getRS("Direct_Stock_Receipt"), b.lFeedBack.getText());
        scan(f, TEE_M);
        scan(f, MUG);
        // The current time in milliseconds modulo 100000000 gives at most 8 digits, so each run
        // uses a new reference.
        String ref = "INV" + System.currentTimeMillis() % 100000000;
        b.tfRef.setText(ref);
        Ui.messages.clear();
        Ui.run(() -> Ui.button(f, SP.getRS("F9_Complete")).doClick(), Ui.message());
        // The confirmation gives the 2 units scanned and the reference.
        assertEquals(message("Confirm_rec", SP.getRS("units_received", "2", ref)), Ui.messages.get(0));

        String vhidx = value("SELECT VHIDX FROM RET_TRANH WHERE TR_TYPE = 248 AND DOCKET_NUMBER = ?", f.docknum);
        // The reference is kept as the transfer number, and this store as the destination.
        assertEquals(ref + " 1001 1", value("SELECT TRANS_NUMBER || ' ' || TO_WIDX || ' ' || COMPLETE FROM RET_TRANH "
                + "WHERE VHIDX = ?", vhidx));
        assertEquals("2", value("SELECT CAST(SUM(QTY) AS INTEGER) FROM RET_TRAND WHERE VHIDX = ?", vhidx));
        String docket = docket();
        assertTrue(docket, docket.contains(ref));
        assertTrue(docket, docket.contains("D001" + f.docknum));
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aDirectReceiptNeedsAReferenceAndTransfersAreFoundOnlyOnline() throws Exception {
        FrStockReceipt f = (FrStockReceipt) open(3);
        Ui.run(() -> Ui.button(f, SP.getRS("F5_Direct_Trans")).doClick());
        scan(f, TEE_M);
        Ui.messages.clear();
        Ui.run(() -> Ui.button(f, SP.getRS("F9_Complete")).doClick(), Ui.message());
        // Without a reference the receipt stops and no docket number is given.
        assertEquals(message("Stop", SP.getRS("You_must_enter_a1")), Ui.messages.get(0));
        assertNull(f.docknum);

        Ui.run(() -> f.voidTrans(false));
        // The search for transfers sent from elsewhere is refused offline.
        Ui.run(() -> f.transferSearch(), Ui.message());
        assertEquals(message("Offline", SP.getRS("must_be_online")), Ui.messages.get(1));
        Ui.run(() -> f.voidTrans(false));
    }

    // ---------------------------------------------------------------------------------------------
    // Stock take

    static StyleTable lines(PosFrame f) {
        // Returns the first StyleTable in the body, which is the screen's line table.
        return Ui.find(f.paBody, StyleTable.class, c -> true);
    }

    @Test
    public void aStockTakeIsSavedThenCompletedAndPrinted() throws Exception {
        FrStkTake f = (FrStkTake) open(5);
        scan(f, TEE_M);
        // The tee is scanned twice so that two lines of the same item can be checked.
        scan(f, TEE_M);
        scan(f, MUG);
        // F8 saves the count incomplete and keeps the header's VHIDX in the frame.
        Ui.run(() -> Ui.button(f, SP.getRS("F8_Save")).doClick());
        long vhidx = f.vhidx;
        assertEquals("0", value("SELECT COMPLETE FROM RET_TRANH WHERE VHIDX = ? AND TR_TYPE = 247", vhidx));
        // the same item counted on two lines adds up
        assertEquals("2", value("SELECT CAST(QTY AS INTEGER) FROM RET_STTD WHERE VHIDX = ? AND SKUIDX = 111", vhidx));

        Ui.messages.clear();
        Ui.run(() -> Ui.button(f, SP.getRS("F9_Complete")).doClick(), Ui.message());
        // The completion message counts 3 units: tee 2 and mug 1.
        assertEquals(message("Stock_Take", SP.getRS("Stock_take_complete", "3")), Ui.messages.get(0));
        assertEquals("1 " + f.docknum, value("SELECT COMPLETE || ' ' || DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = ?", vhidx));
        assertEquals("3", value("SELECT CAST(SUM(QTY) AS INTEGER) FROM RET_STTD WHERE VHIDX = ?", vhidx));
        String docket = docket();
        assertTrue(docket, docket.contains("D001" + f.docknum));
        // The docket prints the colour and size of the tee with its count of 2.
        assertTrue(docket, docket.matches("(?s).*Black M +2\\b.*"));
        Ui.run(() -> f.voidTrans(false));
        // After the completed count is cleared, no lines come back.
        assertEquals(0, lines(f).getRowCount());
    }

    @Test
    public void aSavedStockTakeIsTakenUpAgainLosesADeletedLineAndIsVoided() throws Exception {
        FrStkTake f = (FrStkTake) open(5);
        scan(f, TEE_M);
        scan(f, TEE_M);
        Ui.run(() -> Ui.button(f, SP.getRS("F8_Save")).doClick());
        long vhidx = f.vhidx;

        // cleared and shown again: the saved count, saved again unchanged
        Ui.run(() -> f.voidTrans(false));
        assertEquals(vhidx, f.vhidx);
        assertEquals(1, lines(f).getRowCount());
        Ui.run(() -> Ui.button(f, SP.getRS("F8_Save")).doClick());
        assertEquals("2", value("SELECT CAST(QTY AS INTEGER) FROM RET_STTD WHERE VHIDX = ? AND SKUIDX = 111", vhidx));

        Ui.run(() -> {
            lines(f).changeSelection(0, 0, false, false);
            // Deleting the only line and saving leaves no RET_STTD row for the header.
            f.delLines();
        });
        Ui.run(() -> Ui.button(f, SP.getRS("F8_Save")).doClick());
        assertNull(value("SELECT QTY FROM RET_STTD WHERE VHIDX = ?", vhidx));

        Ui.messages.clear();
        // A void with true asks first, then marks the header inactive and resets vhidx to -1.
        Ui.run(() -> f.voidTrans(true), Ui.message());
        assertEquals(message("Warning", SP.getRS("Stock_take_void")), Ui.messages.get(0));
        assertEquals("0", value("SELECT \"ACTIVE\" FROM RET_TRANH WHERE VHIDX = ?", vhidx));
        assertEquals(-1, f.vhidx);
    }

    // ---------------------------------------------------------------------------------------------
    // Reservations

    /** reserves the mug for Jane Citizen from the sales screen; the reservation's number */
    static String reserveMug() throws Exception {
        FrSales s = (FrSales) open(1);
        scan(s, MUG);
        // Fills the customer search by its private first-name and surname fields, searches, and
        // takes the result with OK.
        Consumer<Window> search = w -> {
            ((JTextComponent) field(w, "tfFirstName")).setText("Jane");
            ((JTextComponent) field(w, "tfSurname")).setText("Citizen");
            Ui.button(w, SP.getRS("Search")).doClick();
            Ui.button(w, SP.getRS("OK")).doClick();
        };
        // offline, the mug is said to be in the store
        Ui.runSettled(() -> s.reserveStk(), search, w -> Ui.button(w, SP.getRS("F9_Accept")).doClick(), Ui.press(SP.getRS("Yes")));
        assertEquals(0, ((PaSales) s.paBody).tblStyles.getRowCount());
        String docket = docket();
        assertTrue(docket, docket.contains("Jane Citizen"));
        // The reservation number is the 8 digits that follow "D001" in the docket's barcode.
        Matcher m = Pattern.compile("D001(\\d{8})").matcher(docket);
        assertTrue(docket, m.find());
        // The reserved mug is held as one available unit for customer 1001.
        assertEquals("1", value("SELECT CAST(SUM(D.QTY_AVAIL) AS INTEGER) FROM RET_TRANH H, RET_TRAND D WHERE H.VHIDX = D.VHIDX "
                + "AND H.TR_TYPE = 614 AND H.TRANS_NUMBER = ? AND H.CLIENTIDX = 1001 AND D.SKUIDX = 211", m.group(1)));
        return m.group(1);
    }

    /** the reservations screen, refreshed, with the reservation's line selected; its row */
    static int selectReservation(FrReservations r, String number) throws Exception {
        // Refreshes the list, selects the row whose transaction number matches, and returns that
        // row, or -1 when the number is not listed.
        Ui.run(() -> r.refresh());
        PaReservations.ReserveTable table = ((PaReservations) r.paBody).tblReserve;
        for (int i = 0; i < table.getRowCount(); i++) {
            if (table.getReservation(i).getTransnum().equals(number)) {
                int row = i;
                Ui.run(() -> table.changeSelection(row, 0, false, false));
                return row;
            }
        }
        return -1;
    }

    @Test
    public void aReservationMadeOnTheSalesScreenIsListedAndSold() throws Exception {
        String number = reserveMug();
        FrReservations r = (FrReservations) open(11);
        assertTrue(selectReservation(r, number) > -1);
        // F7 sends the reserved line to the sales screen, which then becomes the open frame.
        Ui.run(() -> Ui.button(r, SP.getRS("F7_Sell")).doClick());

        // the line goes to the sales screen with the reservation's customer
        FrSales s = (FrSales) PosMenuController.getInstance().getOpenFrame();
        assertEquals(1, ((PaSales) s.paBody).tblStyles.getRowCount());
        assertEquals(211, ((PaSales) s.paBody).tblStyles.getStyleLines().get(0).getSkuidx());
        assertEquals("1001", s.person.getAttributeValue("peridx"));
        // Clears the sale so the next test finds an empty sales screen.
        Ui.run(() -> s.voidTrans(false, false, true));
    }

    @Test
    public void aReleasedReservationIsReversedAndLeavesTheList() throws Exception {
        String number = reserveMug();
        FrReservations r = (FrReservations) open(11);
        assertTrue(selectReservation(r, number) > -1);
        Ui.messages.clear();
        // Releasing asks for confirmation; the message is checked by containment because its text
        // may include the reservation.
        Ui.run(() -> Ui.button(r, SP.getRS("F2_Unreserve")).doClick(), Ui.message());
        assertTrue(Ui.messages.get(0), Ui.messages.get(0).contains(SP.getRS("confirm_unreserve")));
        // The release adds reversing lines, so the header's quantities add up to 0.
        assertEquals("0", value("SELECT CAST(SUM(D.QTY) AS INTEGER) FROM RET_TRANH H, RET_TRAND D WHERE H.VHIDX = D.VHIDX "
                + "AND H.TR_TYPE = 614 AND H.TRANS_NUMBER = ?", number));
        // Once released, the reservation is no longer in the refreshed list.
        assertEquals(-1, selectReservation(r, number));
    }

    // ---------------------------------------------------------------------------------------------
    // Quick receipts

    @Test
    public void quickReceiptsOpenAndRefuseACartonAlreadyReceived() throws Exception {
        FrQuickReceipts f = (FrQuickReceipts) open(13);
        assertTrue(f.isVisible());
        Ui.messages.clear();
        Ui.run(() -> {
            BarcodeSearchField tf = Ui.find(f.paBody, BarcodeSearchField.class, c -> c.isShowing());
            // The seeded data has already received this carton, so the scan stops with a message.
            tf.setText("003930000000130011");
            tf.postActionEvent();
        }, Ui.message());
        assertEquals(message("Stop", SP.getRS("barcode_scanned_in_previous_session")), Ui.messages.get(0));
        Ui.run(() -> f.voidTrans(false));
    }
}
