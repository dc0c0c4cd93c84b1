/*
 * Drives the sales screen through its own key handler, buttons and table editors, and answers each
 * dialog it opens with a chain of window handlers from Ui. Each test signs in, scans the two
 * seeded barcodes and checks the due total on the screen. The rows written to RET_TRANH, RET_TRAND
 * and the payments are then read back, limited to headers above the last VHIDX taken before the
 * test. The shared field f holds the open frame, so the helpers and the @After step act on
 * whichever frame the test opened last.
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

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * The sales screen (frame 1) as the cashier uses it: scanning, discounts, held sales, line and sale changes, returns
 * and the payment dialog with its change, the rows written and the docket printed.
 */
public class SalesTest {
    /**
     * Scanning these two barcodes gives lines of 29.95 and 12.50, so both together are due 42.45,
     * the total the tests start from.
     */
    static final String TEE = "9300000001113", MUG = "9300000002110";

    /**
     * Set by each test before any helper runs, because scan, key, foot and edit all read it; it is
     * null only if a test fails before signing in.
     */
    FrSales f;

    /**
     * Presses F3 and answers Yes when lines are still on screen, so a failed test does not leave a
     * sale for the next one; it does nothing when the table is empty or no frame was opened.
     */
    @After
    public void leaveNoSale() throws Exception {
        if (f != null && body(f).tblStyles.getRowCount() > 0)
            key(KeyEvent.VK_F3, Ui.press(SP.getRS("Yes")));
    }

    @Test
    public void twoItemsAreScannedAndOneDiscountedWithAManagersAuthority() throws Exception {
        f = sales("CASHIER", "1234");
        scan(TEE);
        scan(MUG);
        // 29.95 for the tee plus 12.50 for the mug.
        assertEquals(42.45, body(f).tblStyles.getDue(), 0.001);
        discountMug("20%");
        // 20% off the 12.50 mug leaves 10.00, so the due total becomes 29.95 + 10.00 = 39.95.
        assertEquals(29.95 + 10.00, body(f).tblStyles.getDue(), 0.001);
        // The discount is added as a third line (row 2), and its second column shows the reason
        // chosen.
        assertEquals("MANAGER", body(f).tblStyles.getValueAt(2, 1).toString());
    }

    @Test
    public void aHeldSaleIsRecalledWithItsDiscount() throws Exception {
        f = sales("CASHIER", "1234");
        // Only headers with a larger VHIDX are looked at below, so sales left by earlier tests are
        // not counted.
        long before = lastVhidx();
        scan(TEE);
        Ui.runOnce(() -> foot().bHold.doClick(), Ui.message());
        scan(TEE);
        scan(MUG);
        discountMug("20%");
        // Cleared after the first hold so that index 0 is the second hold's message.
        Ui.messages.clear();
        Ui.runOnce(() -> foot().bHold.doClick(), Ui.message());
        assertEquals(SP.getRS("Hold_Sale") + ": " + SP.getRS("Sale_held"), Ui.messages.get(0));
        assertEquals(0, body(f).tblStyles.getRowCount());
        // Both holds left an incomplete header without a docket number; ordered by VHIDX, the
        // second row is the sale with the discount.
        List<Object[]> held = rows("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND COMPLETE = 0 AND DOCKET_NUMBER IS NULL ORDER BY VHIDX", before);
        assertEquals(2, held.size());
        long second = ((Number) held.get(1)[0]).longValue();
        // The discount survives holding as a detail row of the second held sale.
        assertEquals(1, rows("SELECT 1 FROM RET_TRAND WHERE VHIDX = ? AND DISCOUNT_REASIDX = 2104", second).size());

        // the search of held sales shows both: the second is chosen
        Ui.runOnce(() -> foot().bHold.doClick(), w -> {
            JTable list = Ui.find(w, JTable.class, t -> true);
            for (int row = 0; row < list.getRowCount(); row++)
                if (String.valueOf(second).equals(String.valueOf(list.getValueAt(row, 0))))
                    list.setRowSelectionInterval(row, row);
            // The list dialog is closed through its visible button whose text is "ok" in any case.
            Ui.find(w, AbstractButton.class, b -> b.isShowing() && "ok".equalsIgnoreCase(b.getText())).doClick();
        });
        // Tee, mug and the mug's discount line come back, with the same 39.95 due.
        assertEquals(3, body(f).tblStyles.getRowCount());
        assertEquals(39.95, body(f).tblStyles.getDue(), 0.001);
        // Once recalled, the held header is no longer active.
        assertEquals(0, rows("SELECT 1 FROM RET_TRANH WHERE VHIDX = ? AND \"ACTIVE\" = 1", second).size());
    }

    @Test
    public void aSaleIsPaidInCashWithChangeAndItsDocketPrinted() throws Exception {
        f = sales("CASHIER", "1234");
        long before = lastVhidx();
        scan(TEE);
        scan(MUG);
        List<String> change = new ArrayList<>();
        // The handlers answer, in order, the payment dialog (tender), the choice of Cash, the
        // amount 50 and last the dialog whose text field shows the change.
        key(KeyEvent.VK_F9, Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("50"), w -> {
            change.add(Ui.find(w, JTextComponent.class, t -> true).getText());
            Ui.button(w, SP.getRS("OK")).doClick();
        });
        assertEquals(0, body(f).tblStyles.getRowCount());
        // 50.00 tendered less 42.45 due is 7.55 change.
        assertTrue(change.get(0), change.get(0).contains("7.55"));

        List<Object[]> sale = rows("SELECT VHIDX, DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239 AND COMPLETE = 1", before);
        assertEquals(1, sale.size());
        long vhidx = ((Number) sale.get(0)[0]).longValue();
        String docket = (String) sale.get(0)[1];
        assertNotNull(docket);
        // One detail row per item, each with quantity 1.
        assertEquals(2, rows("SELECT 1 FROM RET_TRAND WHERE VHIDX = ? AND SKUIDX IN (111, 211) AND QTY = 1", vhidx).size());
        // The cash payment is stored as the 50.00 tendered plus a negative 7.55 line for the
        // change.
        assertEquals("501 50.00, 501 -7.55", payments(vhidx));
        // the docket (with its barcode) and then the cash drawer's opening go to the printer
        String printed = docket("D" + SP.sParams.getStore().getStoreNo() + docket);
        assertTrue(printed, printed.contains("42.45") && printed.contains("7.55"));
    }

    @Test
    public void anItemIsReturnedOnANewSaleAndRefundedInCash() throws Exception {
        f = sales("CASHIER", "1234");
        long before = lastVhidx();
        scan(MUG);
        // F7 turns the scanned line into a return with the reason "Faulty", so the mug's 12.50
        // counts as -12.50.
        key(KeyEvent.VK_F7, choose("Faulty"));
        assertEquals(-12.50, body(f).tblStyles.getDue(), 0.001);
        // The refund dialog lists the tenders in a table; the amount goes into column 1 of the row
        // whose first column is "Cash".
        key(KeyEvent.VK_F9, Ui.press(SP.getRS("F2_tender")), w -> {
            // the amount typed into the cash line of the refund
            JTable refunds = Ui.find(w, JTable.class, t -> true);
            for (int row = 0; row < refunds.getRowCount(); row++)
                if ("Cash".equals(refunds.getValueAt(row, 0)) && refunds.editCellAt(row, 1))
                    ((JTextComponent) refunds.getEditorComponent()).setText("12.50");
            Ui.button(w, SP.getRS("OK")).doClick();
        });
        assertEquals(0, body(f).tblStyles.getRowCount());
        List<Object[]> sale = rows("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND COMPLETE = 1", before);
        long vhidx = ((Number) sale.get(0)[0]).longValue();
        // The returned mug is written with a quantity of -1.
        assertEquals(1, rows("SELECT 1 FROM RET_TRAND WHERE VHIDX = ? AND SKUIDX = 211 AND QTY = -1", vhidx).size());
        // The refund is a single negative cash line for the full 12.50.
        assertEquals("501 -12.50", payments(vhidx));
    }

    @Test
    public void aLineIsDeletedAndTheSaleVoided() throws Exception {
        f = sales("CASHIER", "1234");
        scan(TEE);
        scan(MUG);
        discountMug("20%");
        // the discounted mug goes with its discount line
        Ui.run(() -> body(f).tblStyles.setRowSelectionInterval(1, 1));
        // F2 removes the selected mug together with its discount, leaving only the tee at 29.95.
        key(KeyEvent.VK_F2);
        assertEquals(1, body(f).tblStyles.getRowCount());
        assertEquals(29.95, body(f).tblStyles.getDue(), 0.001);
        // voiding asks first: No keeps the sale, Yes clears it
        key(KeyEvent.VK_F3, Ui.press(SP.getRS("No")));
        assertEquals(1, body(f).tblStyles.getRowCount());
        key(KeyEvent.VK_F3, Ui.press(SP.getRS("Yes")));
        assertEquals(0, body(f).tblStyles.getRowCount());
    }

    @Test
    public void theQuantityIsChangedAndThePriceOnlyWithTheRight() throws Exception {
        f = sales("CASHIER", "1234");
        scan(TEE);
        // A quantity of 2 on the 29.95 tee makes 59.90.
        edit(0, StyleTableModel.SALES_QTY_COLUMN, "2");
        assertEquals(59.90, body(f).tblStyles.getDue(), 0.001);
        StyleTable t = body(f).tblStyles;
        // The column is converted from model to view index because the table may show columns in
        // another order.
        assertFalse(t.isCellEditable(0, t.convertColumnIndexToView(StyleTableModel.SALES_PRICE_COLUMN)));
        // The cashier's sale is voided before the manager signs in, so the new frame starts empty.
        key(KeyEvent.VK_F3, Ui.press(SP.getRS("Yes")));

        f = sales("MANAGER", "9999");
        scan(TEE);
        edit(0, StyleTableModel.SALES_QTY_COLUMN, "2");
        // With the right, the price is set to 25.00, so 2 × 25.00 = 50.00.
        edit(0, StyleTableModel.SALES_PRICE_COLUMN, "25.00");
        assertEquals(50.00, body(f).tblStyles.getDue(), 0.001);
        // a part quantity is kept in the total quantity shown under the lines
        edit(0, StyleTableModel.SALES_QTY_COLUMN, "1.5");
        assertEquals(1.5, body(f).tblStyles.getQtyIgnoreFees(), 0.001);
    }

    // ---------------------------------------------------------------------------------------------
    // error paths

    @Test
    public void anUnknownBarcodeAndAnOfflineDocketAreRefused() throws Exception {
        f = sales("CASHIER", "1234");
        // A barcode that matches no item leaves no line and replaces the field's text with
        // StoreParams.invalidBarcode.
        scan("9399999999999");
        assertEquals(StoreParams.invalidBarcode, body(f).tfBarcode.getText());
        assertEquals(0, body(f).tblStyles.getRowCount());
        // returning by docket number asks head office for the sale: offline it is refused
        Ui.messages.clear();
        Ui.runOnce(() -> {
            // A code starting with "D" is taken as a docket number to look up for a return, not as
            // an item barcode.
            body(f).tfBarcode.setText("D00100000001");
            body(f).tfBarcode.postActionEvent();
        }, Ui.message());
        assertEquals(SP.getRS("Offline") + ": " + SP.getRS("must_be_online"), Ui.messages.get(0));
        assertEquals(StoreParams.invalidBarcode, body(f).tfBarcode.getText());
    }

    @Test
    public void aDiscountAboveTheLineOrWithoutAuthorityIsRefused() throws Exception {
        f = sales("CASHIER", "1234");
        scan(TEE);
        scan(MUG);
        // Row 1, the 12.50 mug, is the line to be discounted.
        Ui.run(() -> body(f).tblStyles.setRowSelectionInterval(1, 1));
        // more than the line is refused and asked again; cancelling leaves the line as it was
        Ui.messages.clear();
        // Typing 13.00 against a 12.50 line gives the error message, and Cancel on the repeated
        // prompt leaves the due total at 42.45.
        key(KeyEvent.VK_F4, Ui.press(SP.getRS("OK")), choose("DAMAGED"), type("13.00"), Ui.message(), Ui.press(SP.getRS("Cancel")));
        assertEquals(SP.getRS("Discount1") + ": " + SP.getRS("disc_too_high"), Ui.messages.get(0));
        assertEquals(42.45, body(f).tblStyles.getDue(), 0.001);
        // the manager's discount needs a user with the right: the cashier's own sign-in is refused
        key(KeyEvent.VK_F4, Ui.press(SP.getRS("OK")), choose("MANAGER"), authorise("CASHIER", "1234"), Ui.message(),
            Ui.press(SP.getRS("Cancel")), Ui.message(), Ui.press(SP.getRS("Cancel")));
        assertEquals(42.45, body(f).tblStyles.getDue(), 0.001);
        assertEquals(2, body(f).tblStyles.getRowCount());
    }

    @Test
    public void aPaymentShortOfTheSaleCannotCompleteIt() throws Exception {
        f = sales("CASHIER", "1234");
        long before = lastVhidx();
        scan(MUG);
        // 10.00 of 12.50 leaves a balance: OK stays off, and Cancel takes the payment back
        List<String> state = new ArrayList<>();
        // The first handler gets the payment dialog; its tender click opens the prompts answered
        // by choose and type, and the OK state is read only after they close.
        key(KeyEvent.VK_F9, w -> {
            Ui.button(w, SP.getRS("F2_tender")).doClick();
            state.add(Ui.button(w, SP.getRS("OK")).isEnabled() + " " + ((jpos.pay.PaymentDlg) w).isVisible());
            Ui.button(w, SP.getRS("Cancel")).doClick();
        }, choose("Cash"), type("10"));
        // With 10.00 of 12.50 paid, OK is disabled and the dialog stays open until Cancel is
        // pressed.
        assertEquals("[false true]", state.toString());
        assertEquals(1, body(f).tblStyles.getRowCount());
        // No completed header was written, and the line stays on screen.
        assertEquals(0, rows("SELECT 1 FROM RET_TRANH WHERE VHIDX > ? AND COMPLETE = 1", before).size());
    }

    // ---------------------------------------------------------------------------------------------

    static FrSales sales(String user, String password) throws Exception {
        // Opens frame 1, the sales screen, signed in as this user.
        return (FrSales) Ui.open(1, user, password);
    }

    static PaSales body(FrSales f) {
        return (PaSales) f.paBody;
    }

    PaSalesFoot foot() {
        return (PaSalesFoot) f.paFoot;
    }

    /** a barcode scanned into the sales screen's scan field */
    void scan(String barcode) throws Exception {
        Ui.run(() -> {
            body(f).tfBarcode.setText(barcode);
            body(f).tfBarcode.postActionEvent();
        });
    }

    /**
     * Builds a KEY_PRESSED event for the code and hands it straight to the frame's key handler;
     * the handlers answer, in order, the windows it opens.
     */
    @SafeVarargs
    final void key(int code, Consumer<Window>... handlers) throws Exception {
        Ui.runOnce(() -> f.this_keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)), handlers);
    }

    /** F4 on the mug (second line) with the manager's discount, authorised by the manager */
    void discountMug(String amount) throws Exception {
        // The table needs row 1 selected before F4, because the discount is applied to the
        // selected line.
        Ui.run(() -> body(f).tblStyles.setRowSelectionInterval(1, 1));
        key(KeyEvent.VK_F4, Ui.press(SP.getRS("OK")), choose("MANAGER"), authorise("MANAGER", "9999"), type(amount));
    }

    /**
     * col is a model column, converted to the view index. The edit starts on the cell, sets the
     * editor's text and commits with stopCellEditing, and fails if the cell cannot be edited.
     */
    void edit(int row, int col, String value) throws Exception {
        StyleTable t = body(f).tblStyles;
        Ui.runOnce(() -> {
            assertTrue(t.editCellAt(row, t.convertColumnIndexToView(col)));
            ((JTextComponent) t.getEditorComponent()).setText(value);
            t.getCellEditor().stopCellEditing();
        });
    }

    static Consumer<Window> authorise(String user, String password) {
        return w -> {
            // The user name goes into the visible text field that is not the password field, the
            // password into the password field.
            Ui.find(w, JTextComponent.class, c -> !(c instanceof JPasswordField) && c.isShowing()).setText(user);
            Ui.find(w, JPasswordField.class, c -> true).setText(password);
            Ui.button(w, SP.getRS("Authorise")).doClick();
        };
    }

    /** the printer file (STOREPARAMS.PRINTERPORT) once the docket with this barcode is in it */
    static String docket(String barcode) throws Exception {
        // Reads the printer's file path from STOREPARAMS.
        String port = (String) rows("SELECT PRINTERPORT FROM STOREPARAMS WHERE 1 = ?", 1).get(0)[0];
        String text = "";
        // Re-reads the file every 200 ms for up to 10 seconds, because the docket is printed after
        // the screen has already cleared.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Files.exists(Paths.get(port)))
                text = new String(Files.readAllBytes(Paths.get(port)), StandardCharsets.ISO_8859_1);
            int at = text.lastIndexOf(barcode);
            // Accepted only once the escape sequence appears after the barcode. The text returned
            // starts one character after the escape of the last such sequence before the barcode,
            // or is the whole file if there is none, and the call fails after the timeout.
            if (at >= 0 && text.lastIndexOf("\u001Bp") > at)
                return text.substring(text.lastIndexOf("\u001Bp", at) + 1);
        }
        fail("no docket " + barcode + " in " + port);
        return null;
    }
}
