package jpos;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.text.JTextComponent;

import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils;
import jpos.tillbalance.TillBalanceUtils.TillBalanceType;
import jpos.ui.TouchTextArea;

import org.junit.Test;

/**
 * The cash office: withdrawals, petty cash expenses, and the till balances (till balance, start of day, end of day)
 * with their dockets, report and cash drawer.
 */
public class TillTest {

    // ------------------------------------------------------------------------------------------------------------
    // the jobs

    @Test
    public void withdrawalTakesCashOutOfTheTillAndPrintsItsDocket() throws Exception {
        String reason = "Float for the bank run " + System.nanoTime();
        String docket = withdraw("20.03", reason);

        long vhidx = number("SELECT VHIDX FROM RET_TRANH WHERE TR_TYPE = 546 AND COMPLETE = 1 AND DOCKET_NUMBER = ?", docket);
        // paid out in cash, so rounded like cash
        assertEquals("548 20.05, 501 -20.05", payments(vhidx));
        String printed = printed();
        assertTrue(printed, printed.contains("D001" + docket) && printed.contains(reason)
                && printed.matches("(?s).*\n" + SP.getRS("Withdrawal") + " +20\\.05\nCash +-20\\.05\n.*"));
        // the screen is ready for the next one
        assertTrue(((FrWithDrawal) PosMenuController.getInstance().getOpenFrame()).isVoid());

        // a reason ending in the QR code of a web address prints its text, then the code once
        String address = "https://shop.example/r?d=" + System.nanoTime();
        docket = withdraw("1", "Bank slip <QR:" + address + ">");
        printed = printed();
        printed = printed.substring(printed.lastIndexOf("Bank slip"), printed.lastIndexOf("D001" + docket));
        assertEquals(printed, 1, printed.split("\u001D\\(k\u0003\u00001Q0", -1).length - 1);
        assertTrue(printed, printed.contains(address + "\u001D(k"));
    }

    @Test
    public void expenseAccountsForAWithdrawalAndReturnsTheRestToTheTill() throws Exception {
        String withdrawal = withdraw("50", "Petty cash " + System.nanoTime());
        FrExpense f = (FrExpense) Ui.open(8, "MANAGER", "9999");
        PaExpense body = (PaExpense) f.paBody;
        Ui.run(() -> findWithdrawal(body, withdrawal), pick("Postage"));
        Ui.run(() -> {
            edit(body.tblExpenses, 0, 1, "Stamps");
            edit(body.tblExpenses, 0, 2, "2.00");
            edit(body.tblExpenses, 0, 3, "22.00");
        });
        assertEquals(28.0, body.tfReturn.getDouble(), 0.001);
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick());

        long vhidx = number("SELECT H.VHIDX FROM RET_TRANH H, RET_TRANH W WHERE H.TR_TYPE = 547 AND H.COMPLETE = 1 "
                + "AND H.ORIG_TRANIDX = W.VHIDX AND W.TR_TYPE = 546 AND W.DOCKET_NUMBER = ?", withdrawal);
        assertEquals("548 -50.00, 501 28.00", payments(vhidx));
        assertEquals("3102 Stamps 22.00 10.00", text("SELECT LINE_CODE || ' ' || DESCRIP1 || ' ' || CAST(PRICE AS NUMERIC(9,2)) "
                + "|| ' ' || CAST(TAXPER AS NUMERIC(9,2)) FROM RET_TRAND WHERE VHIDX = ?", vhidx));
        String docket = text("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = ?", vhidx);
        String printed = printed();
        assertTrue(printed, printed.contains(SP.getRS("Expense")) && printed.contains("D001" + docket)
                && printed.contains("Stamps") && printed.contains("22.00") && printed.contains("28.00"));

        // a withdrawal is accounted for once
        Ui.messages.clear();
        Ui.run(() -> findWithdrawal(body, withdrawal), Ui.message());
        assertEquals(List.of(stop("Withdrawal_already_expensed")), Ui.messages);
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F3_Reset")).doClick());
    }

    @Test
    public void startOfDayCountsTheTillKeepsTheFloatAndPrintsItsReport() throws Exception {
        clearPrinter();
        FrTillBalance f = (FrTillBalance) Ui.open(14, "CASHIER", "1234");
        drawerKicked();
        PosTable tenders = tenders(f);
        Ui.run(() -> countRow(tenders, "Cash"), count("$50", "2", "$2", "1"));
        // the float kept can't be more than the cash counted
        List<String> floats = new ArrayList<>();
        Ui.run(() -> Ui.button(f.paBody, SP.getRS("F5_Change_Float")).doClick(), w -> {
            JTextComponent amount = Ui.find(w, DecimalField.class, c -> true);
            amount.setText("500");
            Ui.button(w, SP.getRS("OK")).doClick();
            floats.add(amount.getText());
            amount.setText("100");
            Ui.button(w, SP.getRS("OK")).doClick();
        });
        assertEquals(List.of("102.00"), floats);
        Ui.messages.clear();
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
        assertEquals(List.of(SP.getRS("Continue_") + ": " + SP.getRS("cash_up")), Ui.messages);

        String docket = lastBalance(TillBalanceType.START_OF_DAY);
        assertEquals(100.0, amount("SELECT FIRST 1 FLOATAMT FROM TILL_BALANCES WHERE TYPEIDX = 501 AND TILL_NUMBER = ? "
                + "ORDER BY UPDT DESC", SP.sParams.tillnum), 0.001);
        String printed = printed();
        assertTrue(printed, printed.contains(TillBalanceType.START_OF_DAY.getDisplayValue()) && printed.contains("D001" + docket));
        // done, the till goes back to selling
        assertTrue(PosMenuController.getInstance().getOpenFrame() instanceof FrSales);
        signOut();
    }

    @Test
    public void tillBalancePostsTheVarianceOfEachTenderAndClosesWhatItCounted() throws Exception {
        String withdrawal = withdraw("20", "Window cleaner " + System.nanoTime());
        clearPrinter();
        FrTillBalance f = (FrTillBalance) Ui.open(6, "MANAGER", "9999");
        drawerKicked();
        PosTable tenders = tenders(f);
        int cash = row(tenders, "Cash");
        double expected = ((PosDouble) tenders.getModel().getValueAt(cash, 2)).doubleValue();
        Ui.run(() -> countRow(tenders, "Cash"), count("$20", "1"));
        Ui.messages.clear();
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
        String docket = text("SELECT EOD_DOCKET FROM RET_TRANH WHERE TR_TYPE = 546 AND COMPLETE = 2 AND DOCKET_NUMBER = ?",
                withdrawal);
        assertEquals(docket, lastBalance(TillBalanceType.TILL_BALANCE));
        long vhidx = number("SELECT VHIDX FROM RET_TRANH WHERE TR_TYPE = 564 AND DOCKET_NUMBER = ?", docket);
        assertEquals(20 - expected, amount("SELECT PAYMENT_AMOUNT FROM RET_TRANP WHERE VHIDX = ? AND PAYMENT_TYPEIDX = 501",
                vhidx), 0.001);
        // the variance line (the variance product) carries the total of the tenders' variances, which the manager
        // was shown before completing
        double variance = amount("SELECT SUM(PAYMENT_AMOUNT) FROM RET_TRANP WHERE VHIDX = ?", vhidx);
        assertEquals(variance, amount("SELECT PRICE FROM RET_TRAND WHERE VHIDX = ? AND SKUIDX = 911", vhidx), 0.001);
        assertEquals(List.of(SP.getRS("Till_Variance") + ": " + MessageFormat.format(StoreParams.res.getString("You_have_a_variance_of"),
                SP.sParams.currFormat.format(variance)) + "\n" + SP.getRS("Do_you_wish_to")), Ui.messages);
        String printed = printed();
        assertTrue(printed, printed.contains(TillBalanceType.TILL_BALANCE.getDisplayValue()) && printed.contains("D001" + docket)
                && printed.contains(SP.sParams.currFormat.format(20 - expected)));
    }

    @Test
    public void endOfDayClosesTheDayAndReportsItsTakings() throws Exception {
        String withdrawal = withdraw("10", "Milk " + System.nanoTime());
        clearPrinter();
        FrTillBalance f = (FrTillBalance) Ui.open(15, "CASHIER", "1234");
        drawerKicked();
        Ui.run(() -> countRow(tenders(f), "Cash"), count("$10", "3"));
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());

        String docket = text("SELECT EOD_DOCKET FROM RET_TRANH WHERE TR_TYPE = 546 AND COMPLETE = 2 AND DOCKET_NUMBER = ?", withdrawal);
        assertEquals(docket, lastBalance(TillBalanceType.END_OF_DAY));
        long closed = number("SELECT COUNT(*) FROM RET_TRANH WHERE EOD_DOCKET = ? AND TR_TYPE <> 564", docket);
        String printed = printed();
        assertTrue(printed, printed.contains(TillBalanceType.END_OF_DAY.getDisplayValue()) && printed.contains("D001" + docket)
                && printed.matches("(?s).*" + SP.getRS("Transactions") + " +" + closed + "\n.*")
                && printed.contains(SP.getRS("Takings")) && printed.contains(SP.getRS("Withdrawal")));
        assertTrue(PosMenuController.getInstance().getOpenFrame() instanceof FrSales);
        signOut();
    }

    // ------------------------------------------------------------------------------------------------------------
    // what is refused

    @Test
    public void aWithdrawalNeedsAnAmountThatFits() throws Exception {
        String reason = "Refused " + System.nanoTime();
        FrWithDrawal f = (FrWithDrawal) Ui.open(7, "MANAGER", "9999");
        PaWithDrawal body = (PaWithDrawal) f.paBody;
        Ui.messages.clear();
        for (String amount : new String[] { "0", "1000000000" }) {
            Ui.run(() -> {
                body.tfAmt.setText(amount);
                body.tpNotes.setText(reason);
            });
            Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
        }
        assertEquals(List.of(stop("enter_amt"), stop("value_too_large")), Ui.messages);
        assertEquals(0, number("SELECT COUNT(*) FROM RET_TRANH WHERE NOTES1 = ?", reason));
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F3_Reset")).doClick());
        assertTrue(f.isVoid());
    }

    @Test
    public void anExpenseMustAccountForAWithdrawalWithValidLines() throws Exception {
        String withdrawal = withdraw("30", "Refused expense " + System.nanoTime());
        FrExpense f = (FrExpense) Ui.open(8, "MANAGER", "9999");
        PaExpense body = (PaExpense) f.paBody;
        Runnable complete = () -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick();
        Ui.messages.clear();
        Ui.run(complete, Ui.message());
        Ui.run(() -> findWithdrawal(body, "99999999"), Ui.message());
        Ui.run(() -> findWithdrawal(body, withdrawal), Ui.press(SP.getRS("Cancel")));
        Ui.run(complete, Ui.message());
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("Insert_F5")).doClick(), pick("Cleaning"));
        Ui.run(complete, Ui.message());
        Ui.run(() -> {
            edit(body.tblExpenses, 0, 2, "5.00");
            edit(body.tblExpenses, 0, 3, "5.00");
        });
        Ui.run(complete, Ui.message());
        assertEquals(List.of(SP.getRS("Stop") + ": " + StatusBar.status_WithdrawalNumber, stop("Withdrawal_not_found"),
                stop("sel_expense"), stop("enter_amt"), SP.getRS("Stop") + ": " + StatusBar.status_TaxAmount),
                Ui.messages);

        // spending more than was withdrawn is asked about first
        Ui.messages.clear();
        Ui.run(() -> {
            edit(body.tblExpenses, 0, 2, "0");
            edit(body.tblExpenses, 0, 3, "40.00");
        });
        Ui.run(complete, answer(SP.getRS("Cancel")));
        assertEquals(List.of(SP.getRS("Warning") + ": " + SP.getRS("Expense_greater_than_withdrawal")), Ui.messages);
        assertEquals(0, number("SELECT COUNT(*) FROM RET_TRANH H, RET_TRANH W WHERE H.TR_TYPE = 547 AND H.ORIG_TRANIDX = W.VHIDX "
                + "AND W.TR_TYPE = 546 AND W.DOCKET_NUMBER = ?", withdrawal));
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F3_Reset")).doClick());
        assertTrue(f.isVoid());
    }

    @Test
    public void startAndEndOfDayAreEnforcedWhenTheStoreAsksForThem() throws Exception {
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARLNKIDX = 1 WHERE PARIDX = 708");
        SystemSettings.reload();
        try {
            if (TillBalanceUtils.getLastTillBalance() != TillBalanceType.END_OF_DAY) {
                FrTillBalance eod = (FrTillBalance) Ui.open(15, "CASHIER", "1234");
                Ui.run(() -> Ui.button(eod.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
            }
            Ui.messages.clear();
            // after the end of day the till does not trade
            FrWithDrawal withdrawal = (FrWithDrawal) Ui.open(7, "MANAGER", "9999");
            Ui.run(() -> ((PaWithDrawal) withdrawal.paBody).tfAmt.setText("5"));
            Ui.run(() -> Ui.button(withdrawal.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
            Ui.run(() -> Ui.button(withdrawal.paFoot, SP.getRS("F3_Reset")).doClick());
            // nor balances again
            PosFrame[] frame = new PosFrame[1];
            Ui.run(() -> frame[0] = withdrawal.menu.openFrame(15, true, withdrawal.getUser()), Ui.message());
            FrTillBalance refused = (FrTillBalance) frame[0];
            assertFalse(Ui.button(refused.paFoot, SP.getRS("F9_Complete")).isEnabled());
            assertEquals(List.of(stop("start_of_day_required_before_trading"),
                    stop("start_of_day_required_before_continuing")), Ui.messages);

            // the start of day, from the File menu, opens it again
            Ui.run(() -> refused.menuFile_actionPerformed(new ActionEvent(refused, 0, "14")));
            FrTillBalance start = (FrTillBalance) refused.menu.getOpenFrame();
            assertEquals(14, start.frameType);
            Ui.run(() -> Ui.button(start.paFoot, SP.getRS("F9_Complete")).doClick(), Ui.message());
            PosFrame sales = start.menu.getOpenFrame();
            Ui.messages.clear();
            Ui.run(() -> sales.menuFile_actionPerformed(new ActionEvent(sales, 0, "14")), Ui.message());
            assertEquals(List.of(stop("end_of_day_required_before_continuing")), Ui.messages);
            PosFrame again = start.menu.getOpenFrame();
            Ui.run(() -> again.menuFile_actionPerformed(new ActionEvent(again, 0, "15")));
            FrTillBalance end = (FrTillBalance) start.menu.getOpenFrame();
            assertEquals(15, end.frameType);
            assertTrue(Ui.button(end.paFoot, SP.getRS("F9_Complete")).isEnabled());
            Ui.run(() -> end.menuFile_actionPerformed(new ActionEvent(end, 0, "1")), Ui.message());
            signOut();
        } finally {
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARLNKIDX = 0 WHERE PARIDX = 708");
            SystemSettings.reload();
        }
    }

    // ------------------------------------------------------------------------------------------------------------

    /** makes a withdrawal on the withdrawal screen, and gives its docket number */
    static String withdraw(String amount, String reason) throws Exception {
        FrWithDrawal f = (FrWithDrawal) Ui.open(7, "MANAGER", "9999");
        PaWithDrawal body = (PaWithDrawal) f.paBody;
        Ui.run(() -> {
            body.tfAmt.setText(amount);
            body.tpNotes.setText(reason);
        });
        Ui.run(() -> Ui.button(f.paFoot, SP.getRS("F9_Complete")).doClick());
        return text("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE TR_TYPE = 546 AND NOTES1 = ?", reason);
    }

    static void findWithdrawal(PaExpense body, String docket) {
        body.tfWNum.setText(docket);
        body.tfWNum.postActionEvent();
    }

    /** picks an expense type in the list */
    static Consumer<Window> pick(String name) {
        return w -> {
            @SuppressWarnings("unchecked")
            JList<Object> list = Ui.find(w, JList.class, c -> true);
            ListModel<Object> model = list.getModel();
            for (int i = 0; i < model.getSize(); i++)
                if (name.equals(((Reference) model.getElementAt(i)).getName()))
                    list.setSelectedIndex(i);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** types a value into a cell as a user does */
    static void edit(JTable t, int row, int col, String text) {
        if (t.isEditing())
            t.getCellEditor().stopCellEditing();
        t.editCellAt(row, col);
        ((JTextComponent) t.getEditorComponent()).setText(text);
        t.getCellEditor().stopCellEditing();
    }

    static PosTable tenders(FrTillBalance f) {
        return Ui.find(f.paBody, PosTable.class, c -> true);
    }

    static int row(PosTable t, String tender) {
        for (int row = 0; row < t.getRowCount(); row++)
            if (tender.equals(String.valueOf(t.getModel().getValueAt(row, 0))))
                return row;
        throw new AssertionError("no tender " + tender);
    }

    /** selects a tender and presses Enter to count it */
    static void countRow(PosTable t, String tender) {
        int row = row(t, tender);
        t.setRowSelectionInterval(row, row);
        t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    }

    /** counts the cash: pairs of denomination and how many */
    static Consumer<Window> count(String... counts) {
        return w -> {
            PosTable t = Ui.find(w, PosTable.class, c -> true);
            for (int i = 0; i < counts.length; i += 2)
                for (int row = 0; row < t.getRowCount(); row++)
                    if (t.getValueAt(row, 0).toString().equals(counts[i]))
                        edit(t, row, 1, counts[i + 1]);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    /** records a message like Ui.message() and answers it with the button given */
    static Consumer<Window> answer(String button) {
        return w -> {
            Ui.messages.add(((Dialog) w).getTitle() + ": " + Ui.find(w, TouchTextArea.class, c -> true).getText());
            Ui.button(w, button).doClick();
        };
    }

    static String stop(String key) {
        return SP.getRS("Stop") + ": " + SP.getRS(key);
    }

    /** the docket of this till's last till balance, checking its type */
    static String lastBalance(TillBalanceType type) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT FIRST 1 DOCKET_NUMBER, TILL_BALANCE_TYPE, COMPLETE FROM RET_TRANH "
                + "WHERE TR_TYPE = 564 AND TILL_NUMBER = ? ORDER BY VHIDX DESC", SP.sParams.tillnum)) {
            assertTrue(q.next());
            assertEquals(type.getDatabaseValue(), q.getInt(2));
            assertEquals(2, q.getInt(3));
            return q.getString(1);
        }
    }

    static String payments(long vhidx) throws Exception {
        List<String> list = new ArrayList<>();
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT FROM RET_TRANP WHERE VHIDX = ? "
                + "ORDER BY SEQUENCE_NUMBER", vhidx)) {
            while (q.next())
                list.add(q.getLong(1) + " " + String.format("%.2f", q.getDouble(2)));
        }
        return String.join(", ", list);
    }

    static String text(String sql, Object... binds) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, binds)) {
            assertTrue(sql, q.next());
            return q.getString(1);
        }
    }

    static long number(String sql, Object... binds) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, binds)) {
            assertTrue(sql, q.next());
            return q.getLong(1);
        }
    }

    static double amount(String sql, Object... binds) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, binds)) {
            assertTrue(sql, q.next());
            return q.getDouble(1);
        }
    }

    /** signs out of the screen in front (the sales screen the till balances go back to) */
    static void signOut() throws Exception {
        PosFrame f = PosMenuController.getInstance().getOpenFrame();
        Ui.run(() -> f.paHead.logoff(false));
    }

    static void clearPrinter() throws Exception {
        Ui.start();
        new File(SP.sParams.printerPort).delete();
    }

    static String printed() throws Exception {
        return new String(Files.readAllBytes(new File(SP.sParams.printerPort).toPath()), "Cp437");
    }

    /** the till balance screens open the cash drawer when the user signs in */
    static void drawerKicked() throws Exception {
        for (int i = 0; i < 50 && !(new File(SP.sParams.printerPort).exists() && printed().contains("\u001Bp")); i++)
            Thread.sleep(100);
        assertTrue(printed().contains("\u001Bp\u0000"));
    }
}
