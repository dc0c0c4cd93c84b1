package jpos;

import static jpos.SalesMoreTest.body;
import static jpos.SalesMoreTest.edit;
import static jpos.SalesMoreTest.foot;
import static jpos.SalesMoreTest.scan;
import static jpos.Ui.choose;
import static jpos.Ui.type;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.text.JTextComponent;

import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils.TillBalanceType;

import org.junit.After;
import org.junit.Test;

/**
 * Completing a sale on the sales screen and what follows it: the price override of a line, the customer created
 * offline carried by the sale, the reprint of the last docket and the digital receipt offered at completion.
 */
public class SaleCompletionTest {
    static final String TEE = SalesMoreTest.TEE, MUG = SalesMoreTest.MUG;

    FrSales f;

    @After
    public void leaveNoSale() throws Exception {
        // Any sale left open is reset with the confirmation answered, so the next test starts on
        // an empty screen.
        if (f != null && !f.isVoid())
            Ui.run(() -> foot(f).bReset.doClick(), Ui.press(SP.getRS("Yes")));
    }

    @Test
    public void aPriceOverrideIsForTheLineItIsGivenOn() throws Exception {
        f = SalesMoreTest.sales();
        scan(f, MUG);
        scan(f, TEE);
        edit(f, 1, StyleTableModel.SALES_QTY_COLUMN, "2");
        // 20.00 each for the two tees of the second line (the mug of the first costs less than that)
        Ui.run(() -> body(f).tblStyles.setRowSelectionInterval(1, 1));
        Ui.runOnce(() -> f.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED)),
            Ui.press(SP.getRS("OK")), choose("DAMAGED"), type("20P"));
        assertEquals(12.50 + 40.00, body(f).tblStyles.getDue(), 0.001);
    }

    @Test
    public void aSaleForTheFirstCustomerCreatedOfflineCarriesThatCustomer() throws Exception {
        f = CustomerTest.sales();
        long before = Ui.lastVhidx();
        scan(f, MUG);
        // the first person created offline is numbered -1: created here, or found when an earlier test made it
        List<Object[]> first = Ui.rows("SELECT FIRSTNAME, SURNAME FROM PERSON WHERE PERIDX = ?", -1);
        // If the person is new, the search makes it with a unique surname and creates it.
        // Otherwise it finds the existing names and accepts.
        boolean create = first.isEmpty();
        Ui.runSettled(() -> f.attachPerson("", false), create
                ? CustomerTest.search("Sam", CustomerTest.unique("Offline"), SP.getRS("New"))
                : CustomerTest.search((String) first.get(0)[0], (String) first.get(0)[1], SP.getRS("OK")),
            Ui.press(SP.getRS(create ? "F9_Create_Person" : "F9_Accept")));
        assertEquals(-1, XMLUtils.getLongValue(f.getPerson(), "peridx"));
        SalesMoreTest.payCash(f, "12.50");
        // The offline person's negative number is written into the sale header unchanged.
        assertEquals("-1", CustomerTest.value("SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before));
    }

    @Test
    public void theLastSaleAndTheEndOfDayAreReprintedFromTheirScreens() throws Exception {
        // the manager has the right to reprint
        f = (FrSales) Ui.open(1, "MANAGER", "9999");
        long before = Ui.lastVhidx();
        scan(f, MUG);
        SalesMoreTest.payCash(f, "12.50");
        reprinted(f, CustomerTest.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before));

        FrTillBalance eod = (FrTillBalance) Ui.open(15, "MANAGER", "9999");
        Ui.run(() -> TillTest.countRow(TillTest.tenders(eod), "Cash"), TillTest.count("$10", "3"));
        Ui.run(() -> Ui.button(eod.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
        // the end of day screen closed when it was done: opened again, it prints its report again
        reprinted(Ui.open(15, "MANAGER", "9999"), TillTest.lastBalance(TillBalanceType.END_OF_DAY));
        TillTest.signOut();
    }

    /** Functions, Reprint on the screen: its docket printed again, marked as a reprint */
    static void reprinted(PosFrame screen, String docket) throws Exception {
        TillTest.clearPrinter();
        Ui.run(() -> screen.menuReprint.doClick());
        String printed = TillTest.printed();
        // The printed text is the failure message, so a failing run shows what was printed.
        assertTrue(printed, printed.contains(SP.getRS("Reprint")) && printed.contains("D001" + docket));
    }

    @Test
    public void withTheDigitalReceiptSetTheCustomerChoosesAnEmailInsteadOfPaper() throws Exception {
        Ui.start();
        // This setting stays on for the rest of the run unless it is put back, so the finally
        // block resets it to 0. Each change is followed by reload() so that the new value takes
        // effect.
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARLNKIDX = 1 WHERE PARIDX = 699");
        SystemSettings.reload();
        try {
            f = (FrSales) Ui.open(1, "MANAGER", "9999");
            long before = Ui.lastVhidx();
            scan(f, MUG);
            TillTest.clearPrinter();
            Ui.runOnce(() -> foot(f).bPayment.doClick(), Ui.press(SP.getRS("F2_tender")), choose("Cash"), type("12.50"), w -> {
                assertTrue(w instanceof jpos.pay.ReceiptDeliveryMethodDlg);
                // Print is pressed before Email. The rows and the printer file checked below show
                // that the email choice is the one that stands.
                Ui.button(w, SP.getRS("F9_Print")).doClick();
                Ui.button(w, SP.getRS("F7_Email")).doClick();
                // Once Email is chosen, the only text field that is showing and enabled is the one
                // for the address.
                Ui.find(w, JTextComponent.class, c -> c.isShowing() && c.isEnabled()).setText("sam@example.com");
                Ui.button(w, SP.getRS("F10_Proceed")).doClick();
            });
            // The sale is the first row of type 239 after the highest VHIDX read before scanning,
            // so rows from earlier tests are not picked up.
            Object[] sale = Ui.rows("SELECT RECEIPT_EMAIL, DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before).get(0);
            assertEquals("sam@example.com", sale[0]);
            // no paper docket: the cash drawer opens all the same
            TillTest.drawerKicked();
            // No docket with this sale's barcode has been printed, although the drawer was kicked.
            assertFalse(TillTest.printed().contains("D001" + sale[1]));
            // a reprint offers it again, with the address kept: printed this time
            Ui.run(() -> f.menuReprint.doClick(), w -> {
                assertEquals("sam@example.com", Ui.find(w, StringField.class, c -> true).getText());
                Ui.button(w, SP.getRS("F10_Proceed")).doClick();
            });
            assertTrue(TillTest.printed().contains("D001" + sale[1]));
        } finally {
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARLNKIDX = 0 WHERE PARIDX = 699");
            SystemSettings.reload();
        }
    }
}
