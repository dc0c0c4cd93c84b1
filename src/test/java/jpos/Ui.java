package jpos;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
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

    public static synchronized void start() throws Exception {
        if (SP.sParams == null)
            SP.sParams = new StoreParams();
    }

    /** opens a screen through the menu controller and signs the user in with the sign-in dialog */
    public static PosFrame open(int frameNumber, String user, String password) throws Exception {
        start();
        AtomicReference<PosFrame> frame = new AtomicReference<>();
        run(() -> frame.set(PosMenuController.getInstance().openFrame(frameNumber, false, null)));
        if (!frame.get().isLoggedIn(false))
            run(() -> frame.get().isLoggedIn(true), signIn(user, password));
        return frame.get();
    }

    /**
     * Runs a step on the event thread. Each time another dialog comes to the front while it runs, the next
     * handler answers it; a dialog with no handler left fails the test.
     */
    @SafeVarargs
    public static void run(Runnable step, Consumer<Window>... handlers) throws Exception {
        Deque<Consumer<Window>> queue = new ArrayDeque<>(Arrays.asList(handlers));
        AtomicReference<Throwable> error = new AtomicReference<>();
        boolean[] done = { false };
        SwingUtilities.invokeLater(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                synchronized (done) { done[0] = true; }
            }
        });
        List<Window> seen = new ArrayList<>();
        Window answered = null;
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            synchronized (done) { if (done[0]) break; }
            Window top = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && !seen.contains(w))
                    seen.add(w);
            }
            for (Window w : seen) {
                if (w.isShowing())
                    top = w;
            }
            if (top != null && top != answered) {
                answered = top;
                Consumer<Window> handler = standingAnswer(top);
                if (handler == null)
                    handler = queue.poll();
                if (handler == null) {
                    Window shown = top;
                    SwingUtilities.invokeLater(() -> shown.dispose());
                    fail("unexpected dialog " + describe(top));
                }
                Window dialog = top;
                Consumer<Window> answer = handler;
                Thread.sleep(200);
                SwingUtilities.invokeLater(() -> answer.accept(dialog));
            }
            if (System.currentTimeMillis() > deadline)
                fail("step did not end; dialog in front: " + (top == null ? "none" : describe(top)));
            Thread.sleep(50);
        }
        if (error.get() != null)
            throw new AssertionError(error.get());
        if (!queue.isEmpty())
            fail(queue.size() + " expected dialog(s) did not show");
    }

    /**
     * The prompts that follow a first sign-in, answered the same way whenever they show: clocking on, and the
     * password of the offline key of the person data (seeded as "offline").
     */
    static Consumer<Window> standingAnswer(Window w) {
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
            find(w, JTextComponent.class, c -> !(c instanceof JPasswordField) && c.isShowing()).setText(user);
            find(w, JPasswordField.class, c -> true).setText(password);
            button(w, SP.getRS("Sign_In")).doClick();
        };
    }

    /** records the message of a DlgMessage and presses its first button */
    public static Consumer<Window> message() {
        return w -> {
            messages.add(((Dialog) w).getTitle() + ": " + find(w, TouchTextArea.class, c -> true).getText());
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
}
