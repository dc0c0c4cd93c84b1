/*
 * Each test opens a sales screen through Ui and drives it as a cashier would, then checks what was
 * written. Scanning posts an action event on the barcode field, keys go straight to keyPressed,
 * and each dialog that opens is answered by a Consumer<Window> handler given to Ui.run, runOnce or
 * runSettled. The last VHIDX is read before the sale, so queries with VHIDX > before see only the
 * RET_TRANH, RET_TRAND and RET_TRANP rows this test made. Dockets are read back from the printer
 * port file. The field f holds the screen in use, the @After method resets any sale left on it,
 * and SaleCompletionTest reuses the static helpers.
 */
package jpos;

import static jpos.Ui.choose;
import static jpos.Ui.lastVhidx;
import static jpos.Ui.payments;
import static jpos.Ui.rows;
import static jpos.Ui.type;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import jpos.ui.TouchTextField;

import org.jdom.Element;

import org.junit.After;
import org.junit.Test;

/**
 * The sales screen's jobs beyond a plain cash sale, as PaSales and PaSalesFoot wire them: the sales rep, the customer,
 * reservations, lay-bys, special orders, customer orders (frame 12), gift vouchers, the card fee, notes, coupons and
 * debtor sales (frame 10), with the rows written and the dockets printed; then the refusals they rest on.
 */
public class SalesMoreTest {

    /**
     * Frame 1 signed in as CASHIER with 1234; the cast holds only while that frame is an FrSales,
     * and tests that need wider rights open it as MANAGER instead.
     */
    static FrSales sales() throws Exception {
        return (FrSales) Ui.open(1, "CASHIER", "1234");
    }

    /**
     * The body and foot panels are cast to their sales types so the tests can reach their fields
     * and buttons.
     */
    static PaSales body(FrSales f) {
        return (PaSales) f.paBody;
    }

    static PaSalesFoot foot(FrSales f) {
        return (PaSalesFoot) f.paFoot;
    }

    static void scan(FrSales f, String barcode) throws Exception {
        // Both steps run in one Ui.run call: postActionEvent fires the field's action listeners as
        // the Enter key would, so the screen acts on the barcode just set.
        Ui.run(() -> {
            body(f).tfBarcode.setText(barcode);
            body(f).tfBarcode.postActionEvent();
        });
    }

    /** types into the dialog's last field (this payment of an order) and presses OK */
    static Consumer<Window> typeLast(String text) {
        return w -> {
            List<JTextComponent> fields = new ArrayList<>();
            // ArrayList.add always returns true, so the predicate is always false and no component
            // matches; the call serves only to collect every showing, editable text component into
            // fields, in the order Ui.find visits them.
            Ui.find(w, JTextComponent.class, c -> c.isShowing() && c.isEditable() && !fields.add(c));
            // The last one collected gets the text; with no editable field the list is empty and
            // get throws IndexOutOfBoundsException, failing the test.
            fields.get(fields.size() - 1).setText(text);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** the person dialog: searched for the seeded customer Jane Citizen, then attached */
    @SuppressWarnings("unchecked")
    static Consumer<Window>[] attachJane() {
        // Two handlers, taken in turn: the first answers the person search dialog, the second
        // presses F9_Accept on the window that follows. Building an array of a generic type is why
        // the unchecked warning is suppressed.
        return new Consumer[] {
            (Consumer<Window>) w -> {
                List<TouchTextField> fields = new ArrayList<>();
                // The same collecting trick as in typeLast, here over every TouchTextField whether
                // shown or not; index 1 is the second one found.
                Ui.find(w, TouchTextField.class, c -> !fields.add(c));
                fields.get(1).setText("Citizen"); // the surname

                // Search runs first so that OK takes the customer it found.
                Ui.button(w, SP.getRS("Search")).doClick();
                Ui.button(w, SP.getRS("OK")).doClick();
            },
            Ui.press(SP.getRS("F9_Accept")) };
    }

    /**
     * Barcodes of seeded products; traced through the assertions below, the tee costs 29.95 and is
     * SKU 111, the mug costs 12.50 and the sofa 800.00.
     */
    static final String TEE = "9300000001113", MUG = "9300000002110", SOFA = "9300000110035";

    /**
     * Set by each test before it drives the screen, so leaveNoSale can reset whatever sale that
     * test left open.
     */
    FrSales f;

    @After
    public void leaveNoSale() throws Exception {
        // A test that failed before opening a screen leaves f null; isVoid is true once a sale is
        // completed or reset, so only an unfinished sale is reset, with its confirmation answered
        // Yes.
        if (f != null && !f.isVoid())
            Ui.run(() -> foot(f).bReset.doClick(), Ui.press(SP.getRS("Yes")));
    }

    @SafeVarargs
    static void key(FrSales f, int modifiers, int code, Consumer<Window>... handlers) throws Exception {
        // The event goes straight to the frame's keyPressed, so no component needs the focus; the
        // handlers answer the windows the key opens.
        Ui.run(() -> f.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)), handlers);
    }

    static void edit(FrSales f, int row, int col, String value) throws Exception {
        StyleTable t = body(f).tblStyles;
        Ui.run(() -> {
            // col is a model index: convertColumnIndexToView finds where that column now shows, so
            // hidden or moved columns don't shift the edit. editCellAt returns false for a cell
            // that can't be edited, which fails the assertion rather than typing nowhere.
            assertTrue(t.editCellAt(row, t.convertColumnIndexToView(col)));
            ((JTextComponent) t.getEditorComponent()).setText(value);
            // stopCellEditing commits the typed text to the model; without it the value would stay
            // in the editor only.
            t.getCellEditor().stopCellEditing();
        });
    }

    /** pays the sale in cash (F9), the amount exactly */
    static void payCash(FrSales f, String amount) throws Exception {
        // Handlers in order: the F2_tender button, the Cash tender, then the amount, which must
        // match the due, such as 12.50 for the mug alone.
        Ui.runOnce(() -> foot(f).bPayment.doClick(), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type(amount));
    }

    @Test
    public void theSalesRepIsChangedForTheSale() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, MUG);
        key(f, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_S, choose("Morgan Manager"));
        assertEquals(SP.getRS("Sales_Rep_", "Morgan Manager"), body(f).lSalesRep.getText());
        payCash(f, "12.50");
        // The concatenation gives the rep's index then the transacting member's: 2 for the rep
        // chosen and 1 for the user signed in, so changing the rep does not change who made the
        // sale.
        assertEquals("2 1", one("SELECT SREPIDX || ' ' || TRANSMEMIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before));
        // the next sale is the signed-in user's again
        assertEquals(SP.getRS("Sales_Rep_", "Casey Cashier"), body(f).lSalesRep.getText());
    }

    @Test
    public void aCustomerIsSearchedForAndAttachedToTheSale() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, MUG);
        attach(f);
        assertEquals("Jane Citizen, VIP Club", body(f).lPerson.getText());
        assertEquals(SP.getRS("AltC"), foot(f).bPerson.getText());
        // The amount is read from the table after the customer is attached rather than fixed, and
        // formatted to two decimals for typing.
        payCash(f, String.format("%.2f", body(f).tblStyles.getDue()));
        long vhidx = ((Number) one("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before)).longValue();
        // 1001 is the seeded customer's person index, the same one loadNewLayby reads from
        // XMLLocal.
        assertEquals(1001L, ((Number) one("SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX = ?", vhidx)).longValue());
        // A docket is found by its barcode: D, then the store number, then the sale's docket
        // number.
        String docket = docket("D" + SP.sParams.getStore().getStoreNo() + one("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = ?", vhidx));
        assertTrue(docket, docket.contains("Jane Citizen"));
    }

    @Test
    public void stockIsReservedForTheCustomer() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, TEE);
        attach(f);
        key(f, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_Z, Ui.press(SP.getRS("Yes"))); // offline: the tee is in the store
        assertTrue(f.isVoid());
        Object[] res = rows("SELECT VHIDX, DOCKET_NUMBER, CLIENTIDX, COMPLETE FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 614", before).get(0);
        assertEquals("1001 1", res[2] + " " + res[3]);
        // The casts keep the quantities whole in the concatenated text: SKU 111, one reserved and
        // one still available.
        assertEquals("111 1 1", one("SELECT SKUIDX || ' ' || CAST(QTY AS INTEGER) || ' ' || CAST(QTY_AVAIL AS INTEGER) FROM RET_TRAND WHERE VHIDX = ?", res[0]));
        String docket = docket("D" + SP.sParams.getStore().getStoreNo() + res[1]);
        assertTrue(docket, docket.contains(SP.getRS("Reservation")) && docket.contains("Jane Citizen"));
    }

    @Test
    public void aLaybyIsStartedWithItsDeposit() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, TEE);
        attach(f);
        // Handlers: OK on the lay-by prompt, then a 3.00 cash deposit out of the tee's 29.95.
        Ui.runOnce(() -> foot(f).bLayBy.doClick(), Ui.press(SP.getRS("OK")), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("3"));
        assertTrue(f.isVoid());
        // COMPLETE = 1 keeps only the finished lay-by header, which is TR_TYPE 240.
        Object[] lb = rows("SELECT VHIDX, DOCKET_NUMBER, TRANS_NUMBER, CLIENTIDX, NEXT_PAY_DATE, DUE_DATE FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 240 AND COMPLETE = 1", before).get(0);
        assertEquals(1001L, ((Number) lb[3]).longValue());
        assertNotNull(lb[2]);
        assertNotNull(lb[4]);
        assertNotNull(lb[5]);
        // the lay-by's total, the deposit taken from it, and the cash
        assertEquals("456 29.95, 457 -3.00, 501 3.00", payments(((Number) lb[0]).longValue()));
        String docket = docket("D" + SP.sParams.getStore().getStoreNo() + lb[1]);
        // The lay-by's own number is printed with an L before it.
        assertTrue(docket, docket.contains("L" + lb[2]) && docket.contains("Jane Citizen"));
        // the deposit is not change given
        assertTrue(docket, docket.contains("Layby Deposit") && !docket.contains("Change Layby"));
    }

    @Test
    public void aNoteIsWrittenWithTheSale() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, MUG);
        Ui.run(() -> f.menuNotes.doClick(), w -> {
            javax.swing.JTextArea editor = Ui.find(w, jpos.MLengthTextArea.class, c -> true);
            editor.setText("Gift wrap please");
            // setText fires no key events, so one key release is sent as typing would give, before
            // Save is pressed.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
            Ui.button(w, SP.getRS("F8_Save")).doClick();
            // The notes window is closed here once saved.
            w.dispose();
        });
        payCash(f, "12.50");
        long vhidx = ((Number) one("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before)).longValue();
        // The note is logged against the sale's header with type 3201, its text kept in BLOBTEXT.
        assertEquals("3201 Gift wrap please", one("SELECT L.TYPEIDX || ' ' || B.BLOBTEXT FROM AP21LOG L JOIN BLOBTEXT B ON B.BLOBIDX = L.NOTES_BLOBIDX WHERE L.FROMIDX = ? AND L.FROM_TABLE = 'RET_TRANH'", vhidx));
    }

    @Test
    public void aGiftVoucherIsSoldAtTheValueTyped() throws Exception {
        f = sales();
        long before = lastVhidx();
        // The GIFTVOUCHER keyword opens a prompt for the voucher's number, answered with 100500.
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, type("100500"));
        assertEquals("Gift Voucher 100500", body(f).tblStyles.getValueAt(0, 1).toString().trim());
        // The voucher's value is set by editing its price cell; the cash paid then matches it.
        edit(f, 0, StyleTableModel.SALES_PRICE_COLUMN, "50.00");
        payCash(f, "50");
        Object vhidx = one("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before);
        // SKU 11001 is the voucher line, keeping the price set and the number typed.
        assertEquals("11001 50.00 100500", one("SELECT SKUIDX || ' ' || CAST(PRICE AS NUMERIC(18,2)) || ' ' || GVNUM FROM RET_TRAND WHERE VHIDX = ?", vhidx));
    }

    @Test
    public void theCardFeeIsAddedAsAShareOfTheAmountDue() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, TEE);
        // Worked through: 1.50% of the tee's 29.95 is 0.449, rounded to 0.45, so the due becomes
        // 30.40.
        Ui.run(() -> { body(f).tfBarcode.setText("CARDFEE"); body(f).tfBarcode.postActionEvent(); }, choose("Visa (1.50%)"));
        assertEquals(30.40, body(f).tblStyles.getDue(), 0.001);
        payCash(f, "30.40");
        Object vhidx = one("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before);
        // SKU 11002 is the fee line.
        assertEquals("11002 0.45", one("SELECT SKUIDX || ' ' || CAST(NET AS NUMERIC(18,2)) FROM RET_TRAND WHERE VHIDX = ? AND SKUIDX = 11002", vhidx));
    }

    @Test
    public void aSpecialOrderIsStartedWithItsDeposit() throws Exception {
        // The manager, as the cashier lacks the right to special orders (see the refusal test
        // below).
        f = (FrSales) Ui.open(1, "MANAGER", "9999");
        long before = lastVhidx();
        scan(f, SOFA);
        attach(f);
        Ui.runOnce(() -> foot(f).bSpecialOrder.doClick(), Ui.press(SP.getRS("OK")), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("80"));
        assertTrue(f.isVoid());
        Object[] so = rows("SELECT VHIDX, DOCKET_NUMBER, TRANS_NUMBER, CLIENTIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 243 AND COMPLETE = 1", before).get(0);
        assertEquals(1001L, ((Number) so[3]).longValue());
        // The sofa's 800.00, a deposit of 80.00 taken from it, and the cash.
        assertEquals("642 800.00, 643 -80.00, 501 80.00", payments(((Number) so[0]).longValue()));
        String docket = docket("D" + SP.sParams.getStore().getStoreNo() + so[1]);
        // The special order's number is printed with an S before it.
        assertTrue(docket, docket.contains("S" + so[2]) && docket.contains("Jane Citizen"));
    }

    @Test
    public void aCustomerOrderIsTakenAndPaidForInFull() throws Exception {
        f = (FrSales) Ui.open(12, "MANAGER", "9999");
        long before = lastVhidx();
        scan(f, TEE);
        attach(f);
        // nothing is picked up now: the whole order is paid for
        Ui.runOnce(() -> foot(f).bPayment.doClick(), Ui.press(SP.getRS("OK")), typeLast("29.95"), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("29.95"));
        assertTrue(f.isVoid());
        Object[] co = rows("SELECT VHIDX, DOCKET_NUMBER, TRANS_NUMBER, CLIENTIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 714 AND COMPLETE = 1", before).get(0);
        assertEquals(1001L, ((Number) co[3]).longValue());
        // No total line as the lay-by has: only the order payment of 29.95 taken off, and the
        // cash.
        assertEquals("716 -29.95, 501 29.95", payments(((Number) co[0]).longValue()));
        assertEquals("111 1", one("SELECT SKUIDX || ' ' || CAST(QTY AS INTEGER) FROM RET_TRAND WHERE VHIDX = ?", co[0]));
        String docket = docket("D" + SP.sParams.getStore().getStoreNo() + co[1]);
        assertTrue(docket, docket.contains("O" + co[2]) && docket.contains("Jane Citizen"));
    }

    /**
     * Starts a lay-by of the tee with a $3 deposit, then shows it as head office answers the search for it (the till
     * is offline here, and no head office runs: its answer is built from the lay-by's rows).
     */
    Object[] loadNewLayby() throws Exception {
        f = sales();
        long before = lastVhidx();
        scan(f, TEE);
        attach(f);
        Ui.runOnce(() -> foot(f).bLayBy.doClick(), Ui.press(SP.getRS("OK")), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("3"));
        Object[] lb = rows("SELECT VHIDX, DOCKET_NUMBER, TRANS_NUMBER FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 240", before).get(0);
        // The element carries the lay-by's header, customer, lines and tenders as the attributes
        // and text that populate reads.
        Element trans = new Element("trans");
        trans.setAttribute("vhidx", lb[0].toString());
        trans.setAttribute("tr_type", "240");
        trans.setAttribute("widx", String.valueOf(SP.sParams.getStoreIdx()));
        trans.setAttribute("docket_number", lb[1].toString());
        trans.setAttribute("trans_number", lb[2].toString());
        // Cloned because a JDOM element can have only one parent, so the one XMLLocal returns is
        // neither moved nor rejected if it already has one.
        trans.addContent((Element) XMLLocal.getElement(SP.sParams.conn, "person", "1001").clone());
        Element styles = new Element("styles");
        trans.addContent(styles);
        // One style per line: SKU, price and VSHIDX as attributes, the quantity as text.
        for (Object[] line : rows("SELECT SKUIDX, PRICE, QTY, VSHIDX FROM RET_TRAND WHERE VHIDX = ?", lb[0])) {
            Element style = new Element("style");
            style.setAttribute("skuidx", line[0].toString());
            style.setAttribute("price", line[1].toString());
            style.setAttribute("vshidx", line[3].toString());
            style.setText(line[2].toString());
            styles.addContent(style);
        }
        Element payments = new Element("payments");
        trans.addContent(payments);
        // One tender per payment row: its type as an attribute and its amount as text, such as 457
        // with -3.00 for the deposit.
        for (Object[] pay : rows("SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT FROM RET_TRANP WHERE VHIDX = ?", lb[0])) {
            Element tender = new Element("tender");
            tender.setAttribute("payment_typeidx", pay[0].toString());
            tender.setText(pay[1].toString());
            payments.addContent(tender);
        }
        // populate returns true once the screen has taken the transaction; aLaybyIsPaidOff then
        // finds it on a lay-by payment.
        Ui.run(() -> assertTrue(f.populate(trans)));
        // The lay-by's VHIDX, docket number and trans number, for checking the transaction that
        // follows it.
        return lb;
    }

    @Test
    public void aLaybyIsPaidOff() throws Exception {
        Object[] lb = loadNewLayby();
        assertEquals(TransTypes.LAYBYPAYMENT, f.transType);
        // Outstanding: 29.95 less the 3.00 deposit gives 26.95.
        assertEquals(26.95, body(f).tfOSBalance.getDouble(), 0.001);
        Ui.runOnce(() -> foot(f).bPayment.doClick(), typeLast("26.95"), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("26.95"));
        assertTrue(f.isVoid());
        // The payment is found by ORIG_TRANIDX pointing back at the lay-by's VHIDX; it keeps the
        // lay-by's trans number.
        Object[] pay = rows("SELECT VHIDX, TR_TYPE, TRANS_NUMBER, DOCKET_NUMBER FROM RET_TRANH WHERE ORIG_TRANIDX = ?", lb[0]).get(0);
        assertEquals(TransTypes.LAYBYPAYMENT + " " + lb[2], pay[1] + " " + pay[2]);
        assertEquals("457 -26.95, 501 26.95", payments(((Number) pay[0]).longValue()));
    }

    @Test
    public void aLaybyIsCancelledAndItsDepositRefunded() throws Exception {
        Object[] lb = loadNewLayby();
        Ui.runOnce(() -> foot(f).bCancelLayBy.doClick(), Ui.press(SP.getRS("OK")), Ui.press(SP.getRS("F2_tender")), w -> {
            // the deposit refunded in cash
            JTable refunds = Ui.find(w, JTable.class, t -> true);
            // Only a Cash row whose amount cell can be edited gets 3.00, the deposit taken.
            for (int row = 0; row < refunds.getRowCount(); row++)
                if ("Cash".equals(refunds.getValueAt(row, 0)) && refunds.editCellAt(row, 1))
                    ((JTextComponent) refunds.getEditorComponent()).setText("3.00");
            Ui.button(w, SP.getRS("OK")).doClick();
        });
        assertTrue(f.isVoid());
        Object[] canc = rows("SELECT VHIDX, TR_TYPE, TRANS_NUMBER, LAYBY_CANCEL FROM RET_TRANH WHERE ORIG_TRANIDX = ?", lb[0]).get(0);
        // TR_TYPE 241 with LAYBY_CANCEL set to 1, under the lay-by's own trans number.
        assertEquals("241 " + lb[2] + " 1", canc[1] + " " + canc[2] + " " + canc[3]);
        // the lay-by's total taken back, its deposit given back in cash
        assertEquals("456 -29.95, 457 3.00, 501 -3.00", payments(((Number) canc[0]).longValue()));
    }

    // ---------------------------------------------------------------------------------------------
    // Error paths

    @Test
    public void aLaybyUnderTheMinimumIsRefusedBeforeAskingForTheCustomer() throws Exception {
        f = sales();
        long before = lastVhidx();
        // The mug's 12.50 is under the 20.00 minimum.
        scan(f, MUG);
        // Cleared so this refusal is message 0.
        Ui.messages.clear();
        Ui.run(() -> foot(f).bLayBy.doClick(), Ui.message());
        assertEquals(SP.getRS("Layby_Minimum") + ": " + SP.getRS("Layby_Minimum1", "20.00"), Ui.messages.get(0));
        // No person was asked for, the type stays SALE, and no header row is written.
        assertNull(f.getPerson().getAttribute("peridx"));
        assertEquals(TransTypes.SALE, f.transType);
        assertEquals(0L, one("SELECT COUNT(*) FROM RET_TRANH WHERE VHIDX > ?", before));
    }

    @Test
    public void specialOrdersNeedTheRightAndTheirOwnProductsAndLaybysNoVouchers() throws Exception {
        // the cashier has no right to special orders
        f = sales();
        scan(f, SOFA);
        Ui.messages.clear();
        Ui.run(() -> foot(f).bSpecialOrder.doClick(), Ui.message());
        assertEquals(SP.getRS("Error") + ": " + SP.getRS("no_create_special_orders_security"), Ui.messages.get(0));
        // a gift voucher is not put on lay-by
        Ui.run(() -> foot(f).bReset.doClick(), Ui.press(SP.getRS("Yes")));
        scan(f, TEE);
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, type("100501"));
        Ui.run(() -> foot(f).bLayBy.doClick(), Ui.message());
        assertEquals(SP.getRS("Error") + ": " + SP.getRS("gift_vouchers_on_layby"), Ui.messages.get(1));
        Ui.run(() -> foot(f).bReset.doClick(), Ui.press(SP.getRS("Yes")));
        // a stocked product is not a special order
        f = (FrSales) Ui.open(1, "MANAGER", "9999");
        scan(f, TEE);
        Ui.run(() -> foot(f).bSpecialOrder.doClick(), Ui.message());
        // The tee is a stocked product, so even the manager is refused.
        assertEquals(SP.getRS("Error") + ": " + SP.getRS("no_special_order"), Ui.messages.get(2));
        assertEquals(TransTypes.SALE, f.transType);
    }

    @Test
    public void aCardFeeNotChosenIsNotAdded() throws Exception {
        f = sales();
        scan(f, TEE);
        // Cancel on the card fee chooser leaves only the tee's line and its 29.95 due.
        Ui.run(() -> { body(f).tfBarcode.setText("CARDFEE"); body(f).tfBarcode.postActionEvent(); }, Ui.press(SP.getRS("Cancel")));
        assertEquals(1, body(f).tblStyles.getRowCount());
        assertEquals(29.95, body(f).tblStyles.getDue(), 0.001);
    }

    @Test
    public void offlineNoLaybyIsFoundToPayOrCancelNoCouponIsTakenAndNoDebtorFound() throws Exception {
        f = sales();
        Ui.messages.clear();
        // F6 on an empty sale searches head office for a lay-by to pay or cancel
        Ui.run(() -> foot(f).bLayBy.doClick(), Ui.message());
        // remove(0) empties the list, so the coupon message is next at index 0.
        assertEquals(SP.getRS("Offline") + ": " + SP.getRS("must_be_online"), Ui.messages.remove(0));
        scan(f, TEE);
        Ui.run(() -> foot(f).bCoupon.doClick(), w -> {
            Ui.find(w, JTextComponent.class, c -> c.isShowing() && c.isEditable()).setText("SAVE10");
            Ui.button(w, SP.getRS("OK")).doClick();
        }, Ui.message());
        assertEquals(SP.getRS("Coupons_ApplyCouponButton_Text") + ": " + SP.getRS("Offline"), Ui.messages.get(0));
        // The refused coupon leaves none held and its label empty.
        assertNull(f.getCoupon());
        assertEquals("", foot(f).lCoupon.getText());

        // Frame 10 takes debtor sales.
        FrSales debtors = (FrSales) Ui.open(10, "MANAGER", "9999");
        Ui.run(() -> debtors.keyPressed(new KeyEvent(debtors, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)), Ui.message());
        assertEquals(SP.getRS("Offline") + ": " + SP.getRS("must_be_online"), Ui.messages.get(1));
        // No debtor was found, so the table cannot be edited.
        assertFalse(body(debtors).tblStyles.isEditable());
        // the debtor sale's columns 5 and 6 are its price and discount: shown, not hidden as the refund columns are
        assertTrue(body(debtors).tblStyles.getColumnModel().getColumn(StyleTableModel.DEBTOR_SALES_PRICE_COLUMN).getMaxWidth() > 0);
        assertTrue(body(debtors).tblStyles.getColumnModel().getColumn(StyleTableModel.DEBTOR_SALES_DISC_COLUMN).getMaxWidth() > 0);
        // f is pointed at frame 1 as the cashier again, so the @After reset acts on that screen
        // and not on the debtor one.
        f = (FrSales) Ui.open(1, "CASHIER", "1234");
    }

    /** Alt+C: the person dialog opens its search at once */
    static void attach(FrSales f) throws Exception {
        // The handlers from attachJane answer the person dialog and then accept.
        Ui.runSettled(() -> f.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED)), attachJane());
    }

    static Object one(String sql, Object... args) throws Exception {
        List<Object[]> r = rows(sql, args);
        // The SQL is the assertion's message, so a failure names its query; any row count but one
        // fails.
        assertEquals(sql, 1, r.size());
        return r.get(0)[0];
    }

    /** the docket with this barcode, from the printer file (STOREPARAMS.PRINTERPORT) */
    static String docket(String barcode) throws Exception {
        // WHERE 1 = ? with the argument 1 matches every row, so one requires STOREPARAMS to hold
        // exactly one row.
        String port = (String) one("SELECT PRINTERPORT FROM STOREPARAMS WHERE 1 = ?", 1);
        String text = "";
        // Polls every 200 ms for up to ten seconds, rereading the whole file each pass, since the
        // docket may not be written yet.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Files.exists(Paths.get(port)))
                text = new String(Files.readAllBytes(Paths.get(port)), StandardCharsets.ISO_8859_1);
            // lastIndexOf takes the newest docket with this barcode.
            int at = text.lastIndexOf(barcode);
            if (at >= 0) {
                // The last ESC t sequence before the barcode is taken as the docket's start, or 0
                // if there is none; the result stops before the barcode, leaving it out.
                int start = text.lastIndexOf("\u001Bt", at);
                return text.substring(Math.max(start, 0), at);
            }
        }
        // Reached only after ten seconds without the barcode; the return after fail is never
        // reached but the compiler needs it.
        fail("no docket " + barcode + " in " + port);
        return null;
    }
}
