/*
 * Starts the program, opens the default frame and checks the sign-in prompt against a wrong
 * password and then the cashier's. Moves through the File menu from screen to screen as the
 * manager, and refuses a screen the cashier's security does not cover. Frames are reached through
 * the PosMenuController singleton, and dialogs are answered by Ui handlers in the order they
 * appear.
 */
package jpos;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import jpos.tillbalance.FrTillBalance;

import org.junit.Test;

/** The start and the shell: sign-in on the first screen, and the File menu switching screens with their security. */
public class ShellTest {

    @Test
    public void signInRefusesAWrongPasswordThenAcceptsTheCashier() throws Exception {
        Ui.start();
        PosMenuController menu = PosMenuController.getInstance();
        // A one-element array lets the lambda run by Ui.run hand the opened frame back to the
        // test.
        PosFrame[] frame = new PosFrame[1];
        Ui.run(() -> frame[0] = menu.openFrame(menu.defaultFrame, false, null));
        assertTrue(frame[0] instanceof FrSales);
        // Any user still signed in from an earlier test is logged off, so the prompt is shown.
        if (frame[0].isLoggedIn(false))
            Ui.run(() -> frame[0].paHead.logoff(false));

        Ui.messages.clear();
        // The wrong password gives an error message, Cancel closes the prompt, and the frame stays
        // signed out.
        Ui.run(() -> frame[0].isLoggedIn(true), Ui.signIn("CASHIER", "4321"), Ui.message(), Ui.press(SP.getRS("Cancel")));
        assertEquals(SP.getRS("Incorrect_Password") + ": " + SP.getRS("Incorrect_Password"), Ui.messages.get(0));
        assertFalse(frame[0].isLoggedIn(false));

        // The user name is typed in lower case and is still accepted, as memidx 1.
        Ui.run(() -> frame[0].isLoggedIn(true), Ui.signIn("cashier", "1234"));
        assertTrue(frame[0].isLoggedIn(false));
        assertEquals(1, frame[0].getUser().getMemidx());
    }

    @Test
    public void fileMenuOpensEachScreenTheUserMayUse() throws Exception {
        PosFrame from = Ui.open(4, "MANAGER", "9999");
        PosMenuController menu = PosMenuController.getInstance();
        // Every listed screen is opened once, and the list ends with 4 so the loop comes back to
        // the frame it started on.
        for (int frameNumber : new int[] { 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 4 }) {
            PosFrame current = menu.getOpenFrame();
            // leaving a till balance being counted asks first
            Consumer<Window>[] confirm = current instanceof FrTillBalance ? new Consumer[] { Ui.message() } : new Consumer[0];
            Ui.run(() -> current.menuFile_actionPerformed(new ActionEvent(current, 0, String.valueOf(frameNumber))), confirm);
            assertEquals(frameNumber, menu.getOpenFrame().frameType);
            assertTrue(menu.getOpenFrame().isVisible());
            // Each switch keeps the manager (memidx 2) signed in.
            assertEquals(2, menu.getOpenFrame().getUser().getMemidx());
        }
        assertSame(from, menu.getOpenFrame());
    }

    @Test
    public void aScreenWithoutTheUsersSecurityIsRefused() throws Exception {
        Ui.start();
        PosMenuController menu = PosMenuController.getInstance();
        User cashier = new User(SP.sParams);
        // The cashier is signed in directly against Security.SALES, with no frame involved.
        assertTrue(cashier.attemptLogin("CASHIER", "1234", Security.SALES, true, false));
        Ui.messages.clear();
        PosFrame[] opened = new PosFrame[1];
        // Frame 2 is refused with a message and nothing is opened.
        Ui.run(() -> opened[0] = menu.openFrame(2, true, cashier), Ui.message());
        assertNull(opened[0]);
        assertEquals(SP.getRS("Insufficient_security") + ": " + SP.getRS("no_security"), Ui.messages.get(0));
    }
}
