package jpos;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * What the Functions menu, the heading and the start-up reach: the balance enquiries of gift vouchers and credit notes,
 * the notes of a sale line, the online/offline indicator, the reversals of unfinished Openpay and Zip payments, and
 * the stock available to a reservation.
 */
public class StartAndMenuTest {

    /** the item of the Functions menu with this resource text */
    static JMenuItem function(PosFrame f, String key) {
        for (int i = 0; i < f.menuFunc.getItemCount(); i++)
            if (f.menuFunc.getItem(i) != null && SP.getRS(key).equals(f.menuFunc.getItem(i).getText()))
                return f.menuFunc.getItem(i);
        throw new AssertionError("no menu item " + key);
    }

    /** an enquiry of the Functions menu: the number typed, the texts of the details shown, then the enquiry closed */
    static String enquire(PosFrame f, String key, String number) throws Exception {
        StringBuilder shown = new StringBuilder();
        Ui.run(() -> function(f, key).doClick(), Ui.type(number), w -> {
            // append never returns null, so the test is false for every label; it serves only to
            // collect each label's text, each followed by "|".
            Ui.find(w, JLabel.class, l -> shown.append(l.getText()).append('|') == null);
            Ui.button(w, SP.getRS("OK")).doClick();
        }, Ui.press(SP.getRS("Cancel")));
        return shown.toString();
    }

    @Test
    public void theBalancesOfASoldVoucherAndAnIssuedCreditNoteAreShownFromTheMenu() throws Exception {
        FrSales f = TenderTest.sales();
        // a credit note issued for a return
        TenderTest.scan(f, SalesMoreTest.TEE);
        Ui.run(() -> ((PaSalesFoot) f.paFoot).bReturn.doClick(), TenderTest.firstReason());
        Ui.runOnce(() -> TenderTest.payButton(f).doClick(), TenderTest.tenders(1), TenderTest.give(TenderTest.CREDIT_NOTE, 29.95));
        // The credit note is the payment on the transaction just completed, the sequence's current
        // value.
        String creditNote = TenderTest.text("SELECT PAYMENT_NUM FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 505 AND VHIDX = " + SP.sParams.currVal("XRET_TRANH"));
        String shown = enquire(f, "Credit_Note_Enquiry", creditNote);
        // Labels are framed by "|", so only whole texts match: 29.95 cannot match inside a longer
        // number.
        assertTrue(shown, shown.contains(MessageFormat.format(SP.getRS("Credit_Note_Number_"), creditNote) + "|")
            && shown.contains("|" + PosDouble.valueOf(29.95) + "|"));
        // the voucher sold at this store (seeded), with what is left on it
        double left = TenderTest.number("SELECT AMT - USED_AMT FROM GVCN_MAINT WHERE NUM = '100001' AND \"TYPE\" = 0");
        shown = enquire(f, "Gift_Voucher_Balance_Enquiry", "100001");
        assertTrue(shown, shown.contains("100001") && shown.contains("|" + PosDouble.valueOf(left) + "|"));
    }

    @Test
    public void aNoteIsSavedOnTheSelectedLine() throws Exception {
        FrSales f = SalesMoreTest.sales();
        long before = Ui.lastVhidx();
        SalesMoreTest.scan(f, SalesMoreTest.TEE);
        SalesMoreTest.scan(f, SalesMoreTest.MUG);
        Ui.run(() -> SalesMoreTest.body(f).tblStyles.setRowSelectionInterval(0, 0));
        Ui.run(() -> function(f, "Line_Notes").doClick(), w -> {
            javax.swing.JTextArea editor = Ui.find(w, MLengthTextArea.class, c -> true);
            editor.setText("Engrave the initials");
            // The text is set without typing; a key release is sent after it as typing would send.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_S, 's'));
            Ui.button(w, SP.getRS("F8_Save")).doClick();
            w.dispose();
        });
        // The sale is paid in full, 29.95 + 12.50, before the note is looked up by its line.
        SalesMoreTest.payCash(f, "42.45");
        // The note is on the first line, the tee (SKU 111).
        assertEquals("111 3202 Engrave the initials", SalesMoreTest.one("SELECT D.SKUIDX || ' ' || L.TYPEIDX || ' ' || B.BLOBTEXT "
            + "FROM AP21LOG L JOIN BLOBTEXT B ON B.BLOBIDX = L.NOTES_BLOBIDX JOIN RET_TRAND D ON D.VSHIDX = L.FROMIDX "
            + "WHERE L.FROM_TABLE = 'RET_TRAND' AND D.VHIDX > ?", before));
    }

    /** the alpha of the heading's indicator with this icon (statuson.png / statusoff.png), once its fade reached the one expected */
    static float indicator(PosFrame f, String icon, float expected) throws Exception {
        FadeLabel label = Ui.find(f.paHead, FadeLabel.class, l -> l.getIcon() != null && l.getIcon().toString().endsWith(icon));
        // Waits up to 5 seconds, in steps of 100 ms; the alpha returned is the last one read, so a
        // fade that never arrives fails with its actual value.
        for (long end = System.currentTimeMillis() + 5000; label.getAlpha() != expected && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        return label.getAlpha();
    }

    @Test
    public void theHeadingShowsTheTillOffline() throws Exception {
        PosFrame f = TenderTest.sales();
        // the till is offline (STOREPARAMS.LINE_STATUS 0)
        assertEquals(1f, indicator(f, "statusoff.png", 1f), 0f);
        assertEquals(0f, indicator(f, "statuson.png", 0f), 0f);
        // told the link is up, then down again (as the online queries are when head office answers "LinkDown")
        SP.sParams.getStatusListener().setStatus(true);
        assertEquals(1f, indicator(f, "statuson.png", 1f), 0f);
        SP.sParams.getStatusListener().setStatus(false);
        assertEquals(1f, indicator(f, "statusoff.png", 1f), 0f);
        assertEquals(0f, indicator(f, "statuson.png", 0f), 0f);
    }

    /** a gateway's log (the gateway's password is masked in it: an empty one between every character) */
    static String log(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(SP.sParams.getLogpath() + name + "_0.log")), StandardCharsets.UTF_8)
            .replace(PosUtils.HashData(""), "");
    }

    @Test
    public void theUnfinishedOpenpayAndZipPaymentsAreReversedAtStart() throws Exception {
        Ui.start();
        // A new number from the sequence, so the inserted rows cannot meet an existing
        // transaction.
        long vhidx = SP.sParams.nextVal("XRET_TRANH");
        String zipReference = "ZIPREV" + vhidx, openpayOrder = "OPREV" + vhidx;
        // a sale left unfinished with an Openpay payment the gateway took, and a Zip payment that needs reversing
        TenderTest.update("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", COMPLETE, TILL_NUMBER) VALUES (" + vhidx + ", 239, 1, 0, '"
            + SP.sParams.tillnum + "')");
        try {
            // Both requests are left unfinished: the Openpay one in progress, the Zip one needing
            // reversal.
            TenderTest.update("INSERT INTO OPENPAY_REQUEST(VHIDX, REQUEST_TYPE, AMOUNT, PAYMENT_ID, IN_PROGRESS) VALUES ('" + vhidx
                + "', 'PAYMENT', 1250, '" + openpayOrder + "', 1)");
            TenderTest.update("INSERT INTO ZIPPAY_REQUEST(REQUEST_ID, VHIDX, AMOUNT, REQUEST_TYPE, NEED_REVERSE, RESPONSE_ID) VALUES ('"
                + zipReference + "', " + vhidx + ", 12.5, 'PURCHASEPAYMENT', 1, '77')");
            PosMain.reverseIncompleteGatewayPayments();
            // each gateway is asked (its provider is not on this machine, so the request goes no further than its log)
            assertTrue(log("openpay").contains("Openpay Poll Payment Request") && log("openpay").contains(openpayOrder));
            assertTrue(log("zip").contains("Zip Reverse Payment Request") && log("zip").contains(zipReference));
        } finally {
            // The rows are removed even when an assertion fails, so later starts do not find the
            // unfinished sale again.
            TenderTest.update("DELETE FROM ZIPPAY_REQUEST WHERE REQUEST_ID = '" + zipReference + "'");
            TenderTest.update("DELETE FROM OPENPAY_REQUEST WHERE VHIDX = '" + vhidx + "'");
            TenderTest.update("DELETE FROM RET_TRANH WHERE VHIDX = " + vhidx);
        }
    }

    @Test
    public void aReservationTakesTheStockAvailable() throws Exception {
        FrSales f = SalesMoreTest.sales();
        long before = Ui.lastVhidx();
        SalesMoreTest.scan(f, SalesMoreTest.TEE);
        SalesMoreTest.attach(f);
        Ui.messages.clear();
        // offline, the user is asked whether the tee is in the store: it is, so it is held for the customer
        SalesMoreTest.key(f, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_Z, w -> {
            Ui.messages.add(Ui.describe(w));
            Ui.button(w, SP.getRS("Yes")).doClick();
        });
        // The question names the style TEE100, BLK and size M, with the line breaks passed in.
        assertEquals("DlgMessage \"" + SP.getRS("Offline") + "\": " + SP.getRS("is_available", "\n", "\n", "TEE100", "BLK", "M"), Ui.messages.get(0));
        // One tee reserved, with one unit available to the reservation.
        assertEquals("111 1 1", SalesMoreTest.one("SELECT D.SKUIDX || ' ' || CAST(D.QTY AS INTEGER) || ' ' || CAST(D.QTY_AVAIL AS INTEGER) "
            + "FROM RET_TRAND D JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.VHIDX > ? AND H.TR_TYPE = 614", before));
    }
}
