/*
 * Drives the sales screen through two gift voucher sales and checks what they leave in the
 * database and on the docket. The first test issues a store voucher under a fresh number, shows
 * that the same number is refused on a second sale, and then spends part of it on the next sale.
 * The second test sells a digital voucher through a local HTTP server that stands in for the
 * voucher gateway. That server declines the first order, so the sale is completed on a retry. The
 * current value of sequence XRET_TRANH gives the header of the sale just saved.
 */
package jpos;

import static jpos.SalesMoreTest.body;
import static jpos.SalesMoreTest.edit;
import static jpos.SalesMoreTest.payCash;
import static jpos.SalesMoreTest.sales;
import static jpos.SalesMoreTest.scan;
import static jpos.TenderTest.update;
import static org.junit.Assert.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import jpos.pay.PaymentDlg;
import jpos.ui.TouchTextField;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;

import org.junit.Test;

/**
 * Gift vouchers sold on the sales screen: a voucher of the store is issued (GVCN_MAINT) when its sale is completed,
 * and a digital voucher is ordered from the voucher gateway; the number is on the line and the docket.
 */
public class GiftVoucherTest {

    @Test
    public void aSoldVoucherIsIssuedOnceAndTakenOnTheNextSale() throws Exception {
        FrSales f = sales();
        // A number from the voucher utilities rather than a literal, so the sale does not meet a
        // voucher issued by an earlier run.
        String number = VoucherUtils.getNextVoucherNumber("14001").toString();
        // Scanning GIFTVOUCHER opens a prompt for the voucher number, which the second argument
        // answers by typing it.
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, Ui.type(number));
        // The line's price becomes the voucher's value, which is read back as AMT 30.00 at the
        // end.
        edit(f, 0, StyleTableModel.SALES_PRICE_COLUMN, "30.00");
        payCash(f, "30");
        String docket = SalesTest.docket(docketBarcode(SP.sParams.currVal("XRET_TRANH")));
        assertTrue(docket, docket.contains("Gift Voucher " + number));

        // the number can't be sold again
        Ui.messages.clear();
        // The handlers answer the dialogs in turn: the number prompt, the refusal message
        // (recorded, then closed), and the prompt again, which is cancelled so no line is added.
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, Ui.type(number),
            w -> {
                Ui.messages.add(Ui.describe(w));
                Ui.button(w, SP.getRS("Close")).doClick();
            }, Ui.press(SP.getRS("Cancel")));
        assertEquals(List.of("DlgMessage \"" + SP.getRS("Stop") + "\": " + SP.getRS("voucher_issued")), Ui.messages);
        assertEquals(0, body(f).tblStyles.getRowCount());

        // it pays for the next sale
        scan(f, SalesMoreTest.MUG);
        // The mug is paid by gift voucher under the same number, taking 12.50 of the 30.00.
        Ui.runOnce(() -> TenderTest.payButton(f).doClick(), Ui.press(SP.getRS("F2_tender")),
            TenderTest.payType(TenderTest.GIFT_VOUCHER), TenderTest.type(number), TenderTest.voucherAmount("12.50"));
        // TYPE 0 selects the store's own voucher, so 30.00 issued minus 12.50 used leaves 17.50 on
        // it.
        assertEquals("30.00 12.50", TenderTest.text("SELECT CAST(AMT AS NUMERIC(18,2)) || ' ' || CAST(USED_AMT AS NUMERIC(18,2)) "
            + "FROM GVCN_MAINT WHERE \"TYPE\" = 0 AND NUM = '" + number + "'"));
    }

    @Test
    public void aDigitalVoucherSoldIsOrderedFromTheVoucherGateway() throws Exception {
        // the Vii gateway (REFCODE group 454, type 0) with digital vouchers, both at a local port: the store check is
        // answered, the first order declined and the next one given a number
        List<String> orders = new ArrayList<>();
        // Port 0 lets the system pick a free port; the actual port is read back for the URL once
        // the server is up.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread while the till waits for the answer, so the
        // orders list is filled before the assertions read it.
        server.createContext("/", x -> {
            String request = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            String answer = "<Response><ResponseCode>0</ResponseCode></Response>";
            // Only requests holding NewOrder are recorded, because add on a list returns true.
            // With the short-circuit, the first order gets code 51 and every later one gets an
            // order number; any other request, such as the store check, gets a bare code 0.
            if (request.contains("NewOrder") && orders.add(request) && orders.size() == 1)
                answer = "<Response><ResponseCode>51</ResponseCode><ResponseMessage>Unknown card design</ResponseMessage></Response>";
            else if (request.contains("NewOrder"))
                answer = "<Response><ResponseCode>0</ResponseCode><ViiOrderNumber>VO77001</ViiOrderNumber></Response>";
            byte[] body = answer.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        FrSales f = sales();
        try {
            // Gateway settings point both the till side and the digital order side at the local
            // server.
            update("INSERT INTO BLOBTEXT (BLOBIDX, KEYIDX, BLOBTEXT) VALUES (14090, 14090, '<Vii Url=\"" + url + "/vii\" Username=\"till\" "
                + "Password=\"pw\" StoreId=\"1\"><Digital Url=\"" + url + "/order\" Username=\"web\" Password=\"pw\" SourceId=\"3\" "
                + "CardDesign=\"BIRTHDAY\"/></Vii>')");
            // The row in group 454 links to the settings by LINKIDX 14090, the same key the
            // finally block deletes.
            update("INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, LINKIDX, \"EXTEND\", ACTIVE) VALUES (14090, 454, 'VII', 'Vii', 14090, '0', 1)");
            // The instance is cleared again in the finally block, after the rows are gone.
            VoucherGatewayManager.clearInstance();
            // Choosing Digital leads to the recipient form instead of a number prompt.
            Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); },
                Ui.press(SP.getRS("Dlg_DigPhy_Digital")), recipient("sam.reader@example.com", "Sam", "Reader"));
            edit(f, 0, StyleTableModel.SALES_PRICE_COLUMN, "25.00");
            Ui.messages.clear();
            Ui.runOnce(() -> TenderTest.payButton(f).doClick(), Ui.press(SP.getRS("F2_tender")), Ui.choose("Cash"), Ui.type("25"),
                w -> {
                    // the declined order is shown; OK on the payment completes the sale again
                    Ui.message().accept(w);
                    // The click is queued so that it runs after this handler returns and the
                    // message dialog is closed; pressing OK again retries the sale, which sends
                    // the second order.
                    SwingUtilities.invokeLater(() -> {
                        for (Window p : Window.getWindows())
                            if (p instanceof PaymentDlg && p.isShowing())
                                Ui.button(p, SP.getRS("ok")).doClick();
                    });
                });
            // The outer message puts a line break before the gateway's own text, which carries the
            // decline reason and code 51 from the first answer.
            assertEquals(List.of(SP.getRS("Error") + ": " + java.text.MessageFormat.format(SP.getRS("error_saving_transaction"), "\n",
                java.text.MessageFormat.format(SP.getRS("vii_fail_response"), "Unknown card design", "51"))), Ui.messages);
            // Exactly two orders are expected: the declined one and the retry.
            assertEquals(2, orders.size());
            for (String part : new String[] { "<FirstName>Sam</FirstName>", "<LastName>Reader</LastName>",
                    "<Email>sam.reader@example.com</Email>", "<TotalAmount>25.00</TotalAmount>" })
                assertTrue(orders.get(1), orders.get(1).contains(part));
            // The current value of sequence XRET_TRANH is the header of the sale that succeeded on
            // the retry.
            long vhidx = SP.sParams.currVal("XRET_TRANH");
            assertEquals("VO77001 14090", TenderTest.text("SELECT GVNUM || ' ' || VOUCHER_GATEWAY_IDX FROM RET_TRAND WHERE VHIDX = " + vhidx));
            String docket = SalesTest.docket(docketBarcode(vhidx));
            assertTrue(docket, docket.contains("Gift Voucher VO77001"));
            // A digital voucher keeps its number only on the line, so no store voucher row exists
            // under it; the delta 0 asks for an exact zero.
            assertEquals(0, TenderTest.number("SELECT COUNT(*) FROM GVCN_MAINT WHERE NUM = 'VO77001'"), 0);
        } finally {
            // Cleanup runs whether the test passed or failed: it voids any open sale, removes the
            // gateway rows and stops the server at once.
            Ui.run(() -> f.voidTrans(false));
            update("DELETE FROM REFCODE WHERE RCIDX = 14090");
            update("DELETE FROM BLOBTEXT WHERE BLOBIDX = 14090");
            VoucherGatewayManager.clearInstance();
            server.stop(0);
        }
    }

    /** the barcode printed on the docket of a transaction */
    static String docketBarcode(long vhidx) throws Exception {
        // For example, store 1 with docket number 42 would give D142.
        return "D" + SP.sParams.getStore().getStoreNo() + TenderTest.text("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx);
    }

    /** fills the digital voucher's recipient form (e-mail, first name, surname) and presses OK */
    static Consumer<Window> recipient(String email, String firstName, String surname) {
        return w -> {
            List<TouchTextField> fields = new ArrayList<>();
            // Because the predicate returns false for every field, the search never stops and the
            // list gets all text fields in search order; the form is taken to hold e-mail, first
            // name and surname in that order.
            Ui.find(w, TouchTextField.class, c -> !fields.add(c));
            fields.get(0).setText(email);
            fields.get(1).setText(firstName);
            fields.get(2).setText(surname);
            Ui.button(w, SP.getRS("Dlg_Dig_Ok")).doClick();
        };
    }
}
