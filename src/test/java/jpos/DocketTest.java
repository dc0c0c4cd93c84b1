package jpos;

import static jpos.Ui.choose;
import static jpos.Ui.lastVhidx;
import static jpos.Ui.type;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * The dockets of completed jobs as they are printed to the printer port: a sale's discounts, total and tax, and the
 * lines of an expense.
 */
public class DocketTest {

    @Test
    public void aDiscountedSalePrintsItsDiscountOnceTheTotalPaidAndItsTax() throws Exception {
        FrSales f = SalesMoreTest.sales();
        long before = lastVhidx();
        SalesMoreTest.scan(f, SalesMoreTest.TEE);
        SalesMoreTest.key(f, 0, KeyEvent.VK_F4, choose("DAMAGED"), type("10%"));
        SalesMoreTest.payCash(f, "26.95");
        String docket = (String) SalesMoreTest.one("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX > ? AND TR_TYPE = 239", before);
        // the printed docket's name is D, the store number, then the docket number
        String printed = SalesMoreTest.docket("D" + SP.sParams.getStore().getStoreNo() + docket);
        // the tee at its price, its discount with the reason, the total charged and the tax it includes (26.95 / 11)
        assertTrue(printed, printed.matches("(?s).*\n  Black M +1 +29\\.95\n  DISCOUNT Damaged Goods +-3\\.00\n-+\n"
                + "[^\n]*" + SP.getRS("Total") + " +26\\.95[^\n]*\n" + SP.getRS("including_tax") + " +2\\.45\nCash +26\\.95\n.*"));
    }

    @Test
    public void anExpenseWithoutDetailsPrintsItsType() throws Exception {
        // the description carries nanoTime, so the withdrawal is found again by its own text
        String withdrawal = TillTest.withdraw("20", "Milk money " + System.nanoTime());
        FrExpense f = (FrExpense) Ui.open(8, "MANAGER", "9999");
        PaExpense body = (PaExpense) f.paBody;
        Ui.run(() -> TillTest.findWithdrawal(body, withdrawal), TillTest.pick("Milk"));
        Ui.run(() -> TillTest.edit(body.tblExpenses, 0, 3, "4.40"));
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick());
        // the expense (547) points through ORIG_TRANIDX at the withdrawal (546) it was made from
        String docket = TillTest.text("SELECT H.DOCKET_NUMBER FROM RET_TRANH H, RET_TRANH W WHERE H.TR_TYPE = 547 "
                + "AND H.ORIG_TRANIDX = W.VHIDX AND W.TR_TYPE = 546 AND W.DOCKET_NUMBER = ?", withdrawal);
        String printed = SalesMoreTest.docket("D" + SP.sParams.getStore().getStoreNo() + docket);
        // the type on a line of its own, then quantity 1 and 4.40, with no detail text
        assertTrue(printed, printed.matches("(?s).*\nMilk +\n +1 +4\\.40\n.*"));
    }
}
