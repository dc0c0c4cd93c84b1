package jpos;

import static org.junit.Assert.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.text.JTextComponent;

import jpos.pay.ChangeTM;
import jpos.pay.ChangeTbl;
import jpos.pay.PayDialog;
import jpos.pay.PayTypes;

import org.junit.Test;

/**
 * The tenders beyond cash, taken on the sales screen's payment dialog: EFTPOS (through the till's terminal, logged
 * in EFTPOS_LOG), gift vouchers and credit notes (their balances in GVCN_MAINT), the payment gateways, the lay-by
 * deposit, and the error paths of the voucher and credit note numbers.
 */
public class TenderTest {

    /**
     * These are the PAYMENT_TYPEIDX values written to RET_TRANP. Several queries below repeat them
     * as literals.
     */
    static final long EFTPOS = 503, GIFT_VOUCHER = 504, CREDIT_NOTE = 505, ZIP = 795, OPENPAY = 850, PAYPAL = 847;

    // ---------------------------------------------------------------------------------------------
    // The jobs

    @Test
    public void aSaleIsPaidPartByGiftVoucherAndPartByEftpos() throws Exception {
        double used = number("SELECT USED_AMT FROM GVCN_MAINT WHERE NUM = '100001' AND \"TYPE\" = 0");
        double logged = number("SELECT COUNT(*) FROM EFTPOS_LOG");
        FrSales f = sales();
        scan(f, "9300000001113");
        scan(f, "9300000002110");
        Ui.runOnce(() -> payButton(f).doClick(),
            tenders(2), payType(GIFT_VOUCHER), type("100001"), voucherAmount("5"),
            payType(EFTPOS), Ui.press(SP.getRS("OK")));

        long vhidx = SP.sParams.currVal("XRET_TRANH");
        // The two scanned items cost 29.95 + 12.5 = 42.45. The voucher pays 5 and EFTPOS pays the
        // remaining 37.45.
        assertEquals("504 5.0 100001 0 null|503 37.45 null 3 VISA|", payments(vhidx));
        assertEquals(used + 5, number("SELECT USED_AMT FROM GVCN_MAINT WHERE NUM = '100001' AND \"TYPE\" = 0"), 0.001);
        // Each EFTPOS payment adds two log rows.
        assertEquals(logged + 2, number("SELECT COUNT(*) FROM EFTPOS_LOG"), 0);
        String docket = docket(vhidx);
        assertTrue(docket, docket.contains("Gift Voucher 100001"));
        assertTrue(docket, docket.contains("STAN " + text("SELECT STAN FROM RET_TRANP WHERE VHIDX = " + vhidx + " AND PAYMENT_TYPEIDX = 503")));
        // An empty item table means the sale finished and the screen was cleared.
        assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
    }

    @Test
    public void aCreditNoteIssuedOnAReturnIsRedeemedOnTheNextSale() throws Exception {
        FrSales f = sales();
        scan(f, "9300000001113");
        Ui.run(() -> ((PaSalesFoot) f.paFoot).bReturn.doClick(), firstReason());
        Ui.runOnce(() -> payButton(f).doClick(), tenders(1), give(CREDIT_NOTE, 29.95));
        long refund = SP.sParams.currVal("XRET_TRANH");
        String creditNote = text("SELECT PAYMENT_NUM FROM RET_TRANP WHERE VHIDX = " + refund + " AND PAYMENT_TYPEIDX = 505");
        assertNotNull(creditNote);
        assertEquals(-29.95, number("SELECT PAYMENT_AMOUNT FROM RET_TRANP WHERE VHIDX = " + refund), 0.001);
        assertEquals("29.95 0.0", balance(creditNote));
        assertTrue(docket(refund).contains("Credit Note " + creditNote));

        scan(f, "9300000002110");
        Ui.runOnce(() -> payButton(f).doClick(), tenders(2), payType(CREDIT_NOTE), type(creditNote), Ui.press(SP.getRS("OK")));
        // the credit note is taken whole: the change is given as a new credit note
        long sale = SP.sParams.currVal("XRET_TRANH");
        // The only negative line on the sale is the change credit note.
        String change = text("SELECT PAYMENT_NUM FROM RET_TRANP WHERE VHIDX = " + sale + " AND PAYMENT_AMOUNT < 0");
        // The sale of 12.5 takes the whole 29.95 credit note, so 12.5 - 29.95 = -17.45 goes back
        // as a new credit note.
        assertEquals("505 29.95 " + creditNote + " 0 null|505 -17.45 " + change + " 0 null|", payments(sale));
        assertEquals("29.95 29.95", balance(creditNote));
        assertEquals("17.45 0.0", balance(change));
    }

    @Test
    public void theZipAndOpenpayTendersReachTheirGateways() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        Ui.messages.clear();
        // each asks for the customer's code and sends the request through its gateway class (the gateways' provider,
        // a .NET bridge, is not on this machine: the payment is declined with its message and is not kept)
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(ZIP), Ui.press(SP.getRS("OK")), type("ABC123"),
            Ui.message());
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(OPENPAY), Ui.press(SP.getRS("OK")), type("4000"),
            Ui.message());
        // Message i belongs to the i-th payment attempt above: Zip first, then Openpay.
        for (int i = 0; i < 2; i++)
            assertTrue(Ui.messages.get(i), Ui.messages.get(i).startsWith(SP.getRS("Stop") + ": "
                + java.text.MessageFormat.format(SP.getRS("payment_declined"), i == 0 ? "Zip" : "Openpay", "\n", "")));
        assertEquals(12.5, number("SELECT AMOUNT FROM ZIPPAY_REQUEST WHERE REQUEST_TIME = (SELECT MAX(REQUEST_TIME) FROM ZIPPAY_REQUEST)"), 0.001);
        // Openpay's request holds the same 12.5 sale in cents (12.5 × 100 = 1250), while Zip's
        // holds dollars.
        assertEquals(1250, number("SELECT AMOUNT FROM OPENPAY_REQUEST WHERE REQUEST_TIME = (SELECT MAX(REQUEST_TIME) FROM OPENPAY_REQUEST)"), 0.001);
        // Both payments were declined, so the sale is still open and is voided to leave the screen
        // empty.
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aLaybyDepositIsTakenByEftpos() throws Exception {
        FrSales f = sales();
        scan(f, "9300000001113");
        // a new lay-by is for a customer: the person is found and accepted, then the deposit is taken
        Ui.runSettled(() -> Ui.button(f.paFoot, SP.getRS("F6_New_Layby")).doClick(), w -> {
            List<JTextComponent> fields = new ArrayList<>();
            // The predicate adds each showing text component to fields and then returns false, so
            // no component ever matches and the search visits them all. fields ends up holding
            // every showing field in the order the search visits them.
            Ui.find(w, JTextComponent.class, c -> c.isShowing() && fields.add(c) && false);
            fields.get(1).setText("Citizen");
            Ui.button(w, SP.getRS("Search")).doClick();
            Ui.find(w, javax.swing.JTable.class, c -> true).setRowSelectionInterval(0, 0);
            Ui.button(w, SP.getRS("OK")).doClick();
        }, Ui.press(SP.getRS("F9_Accept")), Ui.press(SP.getRS("OK")), tenders(1), payType(EFTPOS), Ui.press(SP.getRS("OK")));
        // the minimum deposit is 10% (STOREPARAMS.LB_MIN_DEPOSIT_PER), rounded to 3.00; the lay-by line holds the total
        long vhidx = SP.sParams.currVal("XRET_TRANH");
        assertEquals("240 1001", text("SELECT TR_TYPE || ' ' || CLIENTIDX FROM RET_TRANH WHERE VHIDX = " + vhidx));
        // The lines sum to the lay-by total: 29.95 - 3.0 + 3.0 = 29.95.
        assertEquals("456 29.95 null 0 null|457 -3.0 null 0 null|503 3.0 null 3 VISA|", payments(vhidx));
        assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
        // The customer is detached once the lay-by is taken.
        assertNull(f.getPerson().getAttribute("peridx"));
    }

    @Test
    public void aPaypalRefundThatCannotReachPaypalIsDeclinedWithPaypalsOwnMessage() throws Exception {
        // PayPal's address is the SDK's own: here a local proxy stands in the way and refuses to reach it
        java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread refuser = new Thread(() -> {
            // Closing the proxy in the finally block makes accept() throw. That IOException is
            // swallowed and the loop then ends on isClosed().
            while (!proxy.isClosed()) {
                try (java.net.Socket s = proxy.accept()) {
                    // The request is read before the 502 is written. A refused CONNECT makes the
                    // JDK's HTTPS client fail with the "Unable to tunnel through proxy" message
                    // that is asserted below.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                } catch (java.io.IOException e) {
                }
            }
        });
        refuser.start();
        // These are JVM-wide properties, so every HTTPS connection in the process goes through the
        // refusing proxy until the finally block clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        FrSales f = sales();
        try {
            scan(f, "9300000001113");
            Ui.run(() -> ((PaSalesFoot) f.paFoot).bReturn.doClick(), firstReason());
            Ui.messages.clear();
            Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), give(PAYPAL, 29.95), Ui.message());
            // List.of is an exact match, so this also asserts that only one message appeared.
            assertEquals(List.of(SP.getRS("Stop") + ": " + java.text.MessageFormat.format(SP.getRS("payment_declined"), "PayPal", "\n",
                "Unable to tunnel through proxy. Proxy returns \"HTTP/1.1 502 Bad Gateway\"\r\n")), Ui.messages);
            // the refund is not kept: the return is still on the screen and no PayPal line is written
            assertEquals(1, ((PaSales) f.paBody).tblStyles.getRowCount());
            // This counts PayPal lines over the whole table, not only this transaction, so it
            // holds only while the database has no PayPal payment at all.
            assertEquals(0, number("SELECT COUNT(*) FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 847"), 0);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
            Ui.run(() -> f.voidTrans(false));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Error paths

    @Test
    public void aVoucherNumberThatDoesNotExistIsRefused() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        Ui.messages.clear();
        // 199999 is in the range of the sold vouchers but was never sold; 999 is in no range
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(GIFT_VOUCHER), numbers("199999", "999"),
            Ui.message(), Ui.message());
        String refused = SP.getRS("Stop") + ": " + SP.getRS("voucher_number_not_valid");
        assertEquals(List.of(refused, refused), Ui.messages);
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aGiftVoucherPaymentOfNothingIsNotTaken() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        boolean[] askedAgain = { false };
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(GIFT_VOUCHER), numbers("100001"), w -> {
            voucherAmount("0").accept(w);
            // If the dialog is still showing after OK with 0, it refused the amount and is asking
            // again.
            askedAgain[0] = w.isShowing();
            Ui.button(w, SP.getRS("Cancel")).doClick();
        });
        assertTrue("the voucher amount dialog asks for an amount", askedAgain[0]);
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aUsedUpCreditNoteIsRefused() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        Ui.messages.clear();
        // the seeded credit note 214002 is used up; a number shorter than 4 digits is no credit note
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(CREDIT_NOTE), numbers("214002", "12"),
            w -> {
                // The used-up note is refused in a message dialog inside the number dialog, which
                // is described and closed here. The short number's refusal comes back through
                // Ui.message.
                Ui.messages.add(Ui.describe(w));
                Ui.button(w, SP.getRS("Close")).doClick();
            }, Ui.message());
        assertEquals(List.of("DlgMessage \"" + SP.getRS("Stop") + "\": " + SP.getRS("CN_AlreadyRedeemed"),
            SP.getRS("Stop") + ": " + java.text.MessageFormat.format(SP.getRS("CN_Invalid"), "\n")), Ui.messages);
        Ui.run(() -> f.voidTrans(false));
    }


    // ---------------------------------------------------------------------------------------------
    // tenders2: the Vii voucher gateway, Qantas, cheque and account tenders

    static final long CHEQUE = 502, CHARGE = 14031, QANTAS = 863;

    @Test
    public void aViiVoucherReachesTheViiGateway() throws Exception {
        // a Vii gateway (REFCODE group 454, type 0) for 16-digit numbers starting 628, its address a local port that
        // answers every request with HTTP 503
        List<String> requests = new ArrayList<>();
        // Port 0 takes any free port. The actual port is read back into the gateway's Url.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 503 with no response body.
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        server.start();
        FrSales f = sales();
        try {
            update("INSERT INTO BLOBTEXT (BLOBIDX, KEYIDX, BLOBTEXT) VALUES (14020, 14020, '<Vii Url=\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/vii\" Username=\"till\" Password=\"pw\" StoreId=\"1\"/>')");
            update("INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, LINKIDX, \"EXTEND\", ACTIVE) VALUES (14020, 454, 'VII', 'Vii', 14020, '0', 1)");
            update("INSERT INTO VOUCHER_GATEWAY_RANGE (IDX, VOUCHER_GATEWAY_IDX, PREFIX, LENGTH) VALUES (14020, 14020, '628', 16)");
            // The manager is cleared after the inserts so it reads the new gateway. It is cleared
            // again after the deletes so later tests do not see a gateway whose rows are gone.
            jpos.voucher.VoucherGatewayManager.clearInstance();
            scan(f, "9300000002110");
            Ui.messages.clear();
            Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(GIFT_VOUCHER), numbers("6280000000000001"),
                Ui.message());
            // the gateway checks the store first (VerifyStore) and is refused: the voucher is not taken
            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).contains("VerifyStore"));
            assertEquals(List.of(SP.getRS("Error") + ": " + java.text.MessageFormat.format(SP.getRS("voucher_gateway_not_available"),
                "\n", "Vii", java.text.MessageFormat.format(SP.getRS("vii_fail_http"), 503))), Ui.messages);
        } finally {
            Ui.run(() -> f.voidTrans(false));
            // The deletes run in the reverse order of the inserts: first the range, then the
            // REFCODE row, then the BLOBTEXT it links to.
            update("DELETE FROM VOUCHER_GATEWAY_RANGE WHERE IDX = 14020");
            update("DELETE FROM REFCODE WHERE RCIDX = 14020");
            update("DELETE FROM BLOBTEXT WHERE BLOBIDX = 14020");
            jpos.voucher.VoucherGatewayManager.clearInstance();
            server.stop(0);
        }
    }

    @Test
    public void theQantasTenderIsOfferedForAPointsPartnerMemberAndAsksQantas() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        scan(f, "2799123456785"); // the Fly Points partner's card
        Ui.messages.clear();
        // Qantas is asked through head office: offline, the code's own message, and no tender is taken
        Ui.runOnce(() -> payButton(f).doClick(), tenderThenCancel(), payType(QANTAS), Ui.message());
        assertEquals(1, Ui.messages.size());
        assertTrue(Ui.messages.get(0), Ui.messages.get(0).endsWith(": " + SP.getRS("qantas_error_offline")));
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void aSaleIsPaidByCheque() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        Ui.runOnce(() -> payButton(f).doClick(), tenders(1), payType(CHEQUE), Ui.press(SP.getRS("OK")));
        long vhidx = SP.sParams.currVal("XRET_TRANH");
        assertEquals("502 12.5 null 0 null|", payments(vhidx));
        assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
    }

    @Test
    public void aSaleIsChargedToTheCustomersAccountWithAnOfflineCreditCheck() throws Exception {
        FrSales f = sales();
        scan(f, "9300000002110");
        Ui.runSettled(() -> f.attachPerson("", false), CustomerTest.search("Alex", "Accountholder", SP.getRS("OK")),
            Ui.press(SP.getRS("F9_Accept")));
        // head office can't check the account's credit offline: whoever approved it is asked for and kept
        Ui.runOnce(() -> payButton(f).doClick(), tenders(1), payType(CHARGE), Ui.press(SP.getRS("OK")),
            type("MANAGER"));
        long vhidx = SP.sParams.currVal("XRET_TRANH");
        assertEquals("14031 12.5 null 0 null|", payments(vhidx));
        // The name typed at the credit check prompt is kept on the payment line.
        assertEquals("MANAGER", text("SELECT AUTHORISED_BY FROM RET_TRANP WHERE VHIDX = " + vhidx));
        assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
    }

    @Test
    public void anUnfinishedEftposPaymentIsOfferedForReversalAtStartUp() throws Exception {
        FrSales f = sales();
        // a sale the till stopped in: its EFTPOS payment was sent to the terminal (EFTPOS_LOG) but the sale never finished
        long vhidx = SP.sParams.nextVal("XRET_TRANH"), vshidx = SP.sParams.nextVal("XRET_TRANP");
        update("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", COMPLETE, TILL_NUMBER, DOCKET_NUMBER, WIDX, TRAND) "
            + "VALUES (" + vhidx + ", 239, 1, 0, '" + SP.sParams.tillnum + "', 'R" + vhidx + "', 1001, CURRENT_TIMESTAMP)");
        update("INSERT INTO RET_TRANP (VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, EFT_STATUS, CARD_TYPE) "
            + "VALUES (" + vshidx + ", " + vhidx + ", 1, 20, 503, 1, 1, 'VISA')");
        update("INSERT INTO EFTPOS_LOG (EPLIDX, VSHIDX, TILL_NUMBER, CRDT, ACTION, LOG_TEXT) VALUES (GEN_ID(XEFTPOS_LOG, 1), " + vshidx + ", '"
            + SP.sParams.tillnum + "', CURRENT_TIMESTAMP, 'REQUEST', 'Purchase 20.00')");
        List<String> offered = new ArrayList<>();
        try {
            Ui.runOnce(() -> jpos.pay.PayUtils.recoverIncompleteEftpos(f), w -> {
                offered.add(Ui.describe(w));
                Ui.button(w, SP.getRS("Process")).doClick();
            });
            assertEquals(List.of("EFTRecoveryDlg \"" + SP.getRS("eftpos_recovery") + "\""), offered);
            // the terminal reverses the payment: a -20 line, and the unfinished sale is closed
            assertEquals("503 20.0 null 1 VISA|503 -20.0 null 3 VISA|", payments(vhidx));
            assertEquals(0, number("SELECT \"ACTIVE\" FROM RET_TRANH WHERE VHIDX = " + vhidx), 0);
        } finally {
            // The sale is deactivated even when an assertion fails, so later start-ups are not
            // offered it again.
            update("UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX = " + vhidx);
        }
    }

    /**
     * The change is committed at once when the connection does not auto-commit.
     */
    static void update(String sql) throws Exception {
        try (java.sql.Statement stmt = SP.sParams.conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
        if (!SP.sParams.conn.getAutoCommit())
            SP.sParams.conn.commit();
    }

    // ---------------------------------------------------------------------------------------------

    static FrSales sales() throws Exception {
        return (FrSales) Ui.open(1, "CASHIER", "1234");
    }

    static javax.swing.AbstractButton payButton(FrSales f) {
        return ((PaSalesFoot) f.paFoot).bPayment;
    }

    static void scan(FrSales f, String barcode) throws Exception {
        Ui.run(() -> {
            ((PaSales) f.paBody).tfBarcode.setText(barcode);
            ((PaSales) f.paBody).tfBarcode.postActionEvent();
        });
    }

    /** presses Tender on the payment dialog once for each tender */
    static Consumer<Window> tenders(int count) {
        return w -> {
            // Stops early once the dialog closes, for example when the last tender completes the
            // payment.
            for (int i = 0; i < count && w.isShowing(); i++)
                Ui.button(w, SP.getRS("F2_tender")).doClick();
        };
    }

    /** presses Tender on the payment dialog, then cancels the payment */
    static Consumer<Window> tenderThenCancel() {
        return w -> {
            Ui.button(w, SP.getRS("F2_tender")).doClick();
            Ui.button(w, SP.getRS("Cancel")).doClick();
        };
    }

    /** picks a pay type on the pay type list */
    static Consumer<Window> payType(long idx) {
        return w -> {
            JList<?> list = Ui.find(w, JList.class, c -> true);
            try {
                for (int i = 0; i < list.getModel().getSize(); i++)
                    if (PayTypes.getPayType(idx).code.equals(list.getModel().getElementAt(i)))
                        list.setSelectedIndex(i);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** types each number into the number dialog and presses OK (its OK runs later: here it is run at once, as each
     *  is refused), then cancels the dialog */
    static Consumer<Window> numbers(String... numbers) {
        return w -> {
            for (String number : numbers) {
                Ui.find(w, JTextComponent.class, c -> c.isShowing() && c.isEditable()).setText(number);
                ((PayDialog) w).okDialog();
            }
            ((PayDialog) w).cancelDialog();
        };
    }

    static void typeInto(Window w, String text) {
        Ui.find(w, JTextComponent.class, c -> c.isShowing() && c.isEditable()).setText(text);
        Ui.button(w, SP.getRS("OK")).doClick();
    }

    static Consumer<Window> type(String text) {
        return w -> typeInto(w, text);
    }

    static Consumer<Window> firstReason() {
        return w -> {
            Ui.find(w, JList.class, c -> c.isShowing()).setSelectedIndex(0);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** the payment of the voucher amount dialog (the field under the voucher's balance) */
    static Consumer<Window> voucherAmount(String amount) {
        return w -> {
            List<JTextComponent> fields = new ArrayList<>();
            // The same collect-all search as in the lay-by test: the predicate always returns
            // false, so fields gathers every showing text field and the search itself finds
            // nothing.
            Ui.find(w, JTextComponent.class, c -> c.isShowing() && fields.add(c) && false);
            // The amount is taken to be the last showing field. If another editable field is ever
            // added below it, this types into the wrong one.
            fields.get(fields.size() - 1).setText(amount);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** gives the whole change or refund in one pay type on the change/refund dialog */
    static Consumer<Window> give(long payType, double amount) {
        return w -> {
            ChangeTbl table = Ui.find(w, ChangeTbl.class, c -> true);
            // A cell still being edited would write its own value back when editing stops and
            // overwrite the value set below. Cancelling the edit first keeps the model value.
            if (table.getCellEditor() != null)
                table.getCellEditor().cancelCellEditing();
            ChangeTM model = (ChangeTM) table.getModel();
            for (int row = 0; row < model.getRowCount(); row++)
                if (model.getRetTranP(row).getPayType().idx == payType)
                    model.setValueAt(new PosDouble(amount), row, 1);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    static double number(String sql) throws Exception {
        Ui.start();
        try (ResultSet rs = SP.sParams.conn.createStatement().executeQuery(sql)) {
            // The result of next() is not checked, so every query passed here must return a row. A
            // NULL value in that row reads as 0.
            rs.next();
            return rs.getDouble(1);
        }
    }

    static String text(String sql) throws Exception {
        try (ResultSet rs = SP.sParams.conn.createStatement().executeQuery(sql)) {
            // Returns null when the query finds no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** pay type, amount, number, EFT status and card type of each payment of a transaction */
    static String payments(long vhidx) throws Exception {
        StringBuilder s = new StringBuilder();
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT, PAYMENT_NUM, EFT_STATUS, "
                + "CARD_TYPE FROM RET_TRANP WHERE VHIDX = ? ORDER BY SEQUENCE_NUMBER")) {
            stmt.setLong(1, vhidx);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next())
                    s.append(rs.getLong(1) + " " + rs.getDouble(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getString(5) + "|");
            }
        }
        return s.toString();
    }

    /** amount and used amount of a credit note */
    static String balance(String creditNote) throws Exception {
        // For example, "29.95 0.0" is an amount of 29.95 with nothing used.
        return number("SELECT AMT FROM GVCN_MAINT WHERE \"TYPE\" = 1 AND NUM = '" + creditNote + "'") + " "
            + number("SELECT USED_AMT FROM GVCN_MAINT WHERE \"TYPE\" = 1 AND NUM = '" + creditNote + "'");
    }

    /** the docket printed for a transaction, from the printer port (a file) */
    static String docket(long vhidx) throws Exception {
        String port = text("SELECT PRINTERPORT FROM STOREPARAMS");
        String docketNumber = text("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx);
        // The printer port is a file holding Cp437 bytes.
        String printed = new String(Files.readAllBytes(Paths.get(port)), "Cp437");
        // The docket runs from the first place its number appears to the end of the file, so any
        // later output is included.
        int at = printed.indexOf(docketNumber);
        assertTrue("docket " + docketNumber + " not printed", at >= 0);
        return printed.substring(at);
    }
}
