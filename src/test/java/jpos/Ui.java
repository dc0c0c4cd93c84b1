package jpos;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jpos.ui.TouchTextArea;

/**
 * Drives the program as a user does, under Xvfb: the store parameters are loaded as PosMain loads them, screens
 * are opened through PosMenuController, and each modal dialog that a step shows is answered by the next handler.
 */
public class Ui {
    /** the text ("title: message") of every DlgMessage answered by {@link #message()} */
    public static final List<String> messages = new ArrayList<>();

    /**
     * This is synchronized and loads the store parameters once, so it can be called before every
     * screen or printer use.
     */
    public static synchronized void start() throws Exception {
        if (SP.sParams == null)
            SP.sParams = new StoreParams();
    }

    /**
     * Opens a screen through the menu controller and signs the user in with the sign-in dialog (signing out
     * another user first).
     */
    public static PosFrame open(int frameNumber, String user, String password) throws Exception {
        start();
        AtomicReference<PosFrame> frame = new AtomicReference<>();
        run(() -> frame.set(PosMenuController.getInstance().openFrame(frameNumber, false, null)));
        PosFrame f = frame.get();
        // The user name is compared ignoring case.
        if (f.isLoggedIn(false) && !user.equalsIgnoreCase(f.getUser().getMemName()))
            run(() -> f.paHead.logoff(false));
        if (!f.isLoggedIn(false))
            run(() -> f.isLoggedIn(true), signIn(user, password));
        return f;
    }


    /**
     * Runs a step on the event thread. Each time another dialog comes to the front while it runs, the next
     * handler answers it; a dialog with no handler left fails the test.
     */
    @SafeVarargs
    public static void run(Runnable step, Consumer<Window>... handlers) throws Exception {
        List<Window> seen = new ArrayList<>();
        Window[] answered = { null };
        drive(step, handlers, 200, showing -> {
            for (Window w : showing)
                if (!seen.contains(w))
                    seen.add(w);
            // The newest dialog still showing, by the order in which each was first seen, is the
            // one in front.
            Window top = null;
            for (Window w : seen)
                if (w.isShowing())
                    top = w;
            // The dialog just answered stays the newest while its handler is still queued, so it
            // gets no second handler. One that returns to the front after a later dialog closes is
            // answered again, which runOnce avoids.
            if (top == answered[0])
                return null;
            return answered[0] = top;
        });
    }

    /**
     * Like {@link #run}, for steps that show a dialog and at once another over it (a maintenance dialog opening its
     * search): a dialog is answered only once it has stayed in front for half a second.
     */
    @SafeVarargs
    public static void runSettled(Runnable step, Consumer<Window>... handlers) throws Exception {
        Window[] front = { null }, answered = { null };
        long[] since = { 0 };
        drive(step, handlers, 0, showing -> {
            // The last showing dialog in Window.getWindows() order is taken as the one in front.
            Window top = showing.isEmpty() ? null : showing.get(showing.size() - 1);
            // Any change of the front dialog, including to none, restarts the 500 ms wait.
            if (top != front[0]) {
                front[0] = top;
                since[0] = System.currentTimeMillis();
            } else if (top != null && top != answered[0] && System.currentTimeMillis() - since[0] >= 500) {
                return answered[0] = top;
            }
            return null;
        });
    }

    /**
     * Like {@link #run}, for steps whose dialogs open others over them (the payment dialog and its tenders): each
     * dialog is answered once each time it shows, so one that comes back to the front when the dialog it opened
     * closes is left alone.
     */
    @SafeVarargs
    public static void runOnce(Runnable step, Consumer<Window>... handlers) throws Exception {
        List<Window> answered = new ArrayList<>();
        drive(step, handlers, 200, showing -> {
            // Dialogs that have closed are forgotten, so a dialog shown again gets a fresh answer.
            answered.removeIf(w -> !w.isShowing());
            Window top = null;
            // Of the dialogs not yet answered, the last one showing is taken.
            for (Window w : showing)
                if (!answered.contains(w))
                    top = w;
            if (top != null)
                answered.add(top);
            return top;
        });
    }

    /**
     * Runs the step and, while it runs, answers the dialog that the chooser picks from those showing (standing
     * answers first, then the handlers in turn). On a failure every dialog is closed, so that the next test starts
     * on a screen with none.
     */
    private static void drive(Runnable step, Consumer<Window>[] handlers, long pause,
            java.util.function.Function<List<Window>, Window> chooser) throws Exception {
        Deque<Consumer<Window>> queue = new ArrayDeque<>(Arrays.asList(handlers));
        AtomicReference<Throwable> error = new AtomicReference<>();
        boolean[] done = { false };
        // The step runs on the event thread. A modal dialog it opens runs its own event loop
        // there, so answers posted with invokeLater still run while the step is blocked.
        SwingUtilities.invokeLater(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                // The done array is the monitor shared by the event thread and the polling test
                // thread.
                synchronized (done) { done[0] = true; }
            }
        });
        // A step gets 60 seconds, counting the time its dialogs take to be answered.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            synchronized (done) { if (done[0]) break; }
            List<Window> showing = new ArrayList<>();
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                    showing.add(w);
            Window next = chooser.apply(showing);
            if (next != null) {
                // Standing answers take no handler from the queue, so the handlers list only the
                // dialogs the test expects.
                Consumer<Window> handler = standingAnswer(next);
                if (handler == null)
                    handler = queue.poll();
                // giveUp always ends in fail, so a null handler is never used.
                if (handler == null)
                    giveUp("unexpected dialog " + describe(next), done);
                Consumer<Window> answer = handler;
                Thread.sleep(pause);
                SwingUtilities.invokeLater(() -> answer.accept(next));
            }
            if (System.currentTimeMillis() > deadline)
                giveUp("step did not end; dialogs showing: " + showing.size()
                        + (showing.isEmpty() ? "" : ", " + describe(showing.get(showing.size() - 1))), done);
            Thread.sleep(50);
        }
        // The step's own exception is rethrown here, only once the step has ended.
        if (error.get() != null)
            throw new AssertionError(error.get());
        // Handlers left over mean the dialogs they were written for never showed.
        if (!queue.isEmpty())
            fail(queue.size() + " expected dialog(s) did not show");
    }

    /** closes the dialogs showing until the step has ended (for at most 20 seconds), then fails */
    private static void giveUp(String why, boolean[] done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (done) { if (done[0]) break; }
            // Disposing the dialogs again on every pass lets a step blocked in a chain of modal
            // dialogs return. The test still fails after at most 20 seconds.
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                    SwingUtilities.invokeLater(w::dispose);
            Thread.sleep(200);
        }
        fail(why);
    }

    /**
     * The prompts that follow a first sign-in, answered the same way whenever they show: clocking on, and the
     * password of the offline key of the person data (seeded as "offline").
     */
    static Consumer<Window> standingAnswer(Window w) {
        // the "Printing ..." windows shown while a docket or report prints need no answer
        if (w instanceof ReceiptPrinter.Receipt || w instanceof ReceiptPrinter.EODReport)
            return d -> {};
        // the EFTPOS terminal's dialog closes itself when the terminal answers
        if (w instanceof jpos.pay.eftpos.EFTDlg)
            return d -> {};
        if (w instanceof DlgClock)
            return press(SP.getRS("OK"));
        if (w instanceof jpos.crypt.DlgPrompt && SP.getRS("Offline_Key_Title").equals(((Dialog) w).getTitle()))
            return d -> {
                find(d, JTextComponent.class, c -> c.isShowing() && c.isEditable()).setText("offline");
                button(d, SP.getRS("OK")).doClick();
            };
        return null;
    }

    /** answers the sign-in dialog */
    public static Consumer<Window> signIn(String user, String password) {
        return w -> {
            // The user name field is the first showing text field that isn't the password field.
            find(w, JTextComponent.class, c -> !(c instanceof JPasswordField) && c.isShowing()).setText(user);
            find(w, JPasswordField.class, c -> true).setText(password);
            button(w, SP.getRS("Sign_In")).doClick();
        };
    }

    /** records the message of a DlgMessage and presses its first button */
    public static Consumer<Window> message() {
        return w -> {
            messages.add(((Dialog) w).getTitle() + ": " + find(w, TouchTextArea.class, c -> true).getText());
            // The first showing button is pressed, whatever its text.
            find(w, AbstractButton.class, c -> c.isShowing()).doClick();
        };
    }

    /** presses a button of the dialog by its text */
    public static Consumer<Window> press(String text) {
        return w -> button(w, text).doClick();
    }

    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
    }

    /**
     * The search is depth first and returns the first match, or null if there is none. Callers use
     * the result directly, so a missing component fails with a NullPointerException.
     */
    public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static String describe(Window w) {
        TouchTextArea text = find(w, TouchTextArea.class, c -> true);
        return w.getClass().getSimpleName() + " \"" + ((Dialog) w).getTitle() + "\"" + (text == null ? "" : ": " + text.getText());
    }

    /** the rows of a query on the till's database */
    public static List<Object[]> rows(String sql, Object... args) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        // JDBC parameters are numbered from 1.
        try (PreparedStatement q = SP.sParams.conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                q.setObject(i + 1, args[i]);
            try (ResultSet rs = q.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++)
                        row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** the highest transaction key written so far */
    public static long lastVhidx() throws Exception {
        // COALESCE gives 0 when RET_TRANH has no rows.
        return ((Number) rows("SELECT COALESCE(MAX(VHIDX), 0) FROM RET_TRANH WHERE VHIDX > ?", -1).get(0)[0]).longValue();
    }

    /** the RET_TRANP rows of a transaction: "type amount, ..." */
    public static String payments(long vhidx) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object[] row : rows("SELECT PAYMENT_TYPEIDX, PAYMENT_AMOUNT FROM RET_TRANP WHERE VHIDX = ? ORDER BY VSHIDX", vhidx))
            text.append(text.length() == 0 ? "" : ", ").append(row[0]).append(' ').append(String.format("%.2f", ((Number) row[1]).doubleValue()));
        return text.toString();
    }

    /** selects an item of the dialog's list and presses OK */
    public static Consumer<Window> choose(String item) {
        return w -> {
            JList<?> list = find(w, JList.class, l -> true);
            // The loop doesn't stop at the first match, so the last equal item is the one
            // selected. With no match, OK is pressed with nothing selected.
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (String.valueOf(list.getModel().getElementAt(i)).equals(item))
                    list.setSelectedIndex(i);
            button(w, SP.getRS("OK")).doClick();
        };
    }

    /** types into the dialog's first editable field and presses OK */
    public static Consumer<Window> type(String text) {
        return w -> {
            find(w, JTextComponent.class, c -> c.isShowing() && c.isEditable()).setText(text);
            button(w, SP.getRS("OK")).doClick();
        };
    }
}
