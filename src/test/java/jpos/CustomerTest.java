/*
 * Drives the sales screen through the Ui helper with the till set offline. It attaches customers
 * by person search, by the new-person form, by loyalty-card scan and by phone search, then checks
 * the person on the sale and the rows written to the database. Small static helpers read private
 * Swing fields by reflection, fill text fields, press buttons and read one SQL value. Each test
 * gives Ui a starting action, then one handler per window it expects, in order. Tests that change
 * SYSPARAM rows or till properties restore them in finally blocks, and most end by voiding the
 * sale so the next one starts empty.
 */
package jpos;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.text.JTextComponent;

import jpos.crypt.PersonCrypt;
import jpos.person.DlgPersonSearchResult;
import jpos.person.LegacyPersonDlg;
import jpos.person.PersonUtils;

import org.junit.Test;

/**
 * Customers on the sales screen: the person maintenance (LegacyPersonDlg through PersonDlgProxy, the till's default),
 * its search, loyalty cards, the person data kept offline, and the dialogs hosting a web page.
 */
public class CustomerTest {

    /** the sales screen, offline from head office: the person data paths of these tests are the till's own */
    static FrSales sales() throws Exception {
        Ui.start();
        // The line status is written before Ui.open, so the sales screen opened afterwards finds
        // the till offline.
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE STOREPARAMS SET LINE_STATUS = 0");
        return (FrSales) Ui.open(1, "CASHIER", "1234");
    }

    /** a name no other run has used (letters only: the form takes no digits in names) */
    static String unique(String prefix) {
        // Appends the microsecond count as base-26 letters, least significant first: a count of 28
        // gives 28 % 26 = 2 ('c'), then 1 ('b'), so "Tester" becomes "Testercb". A count of zero
        // or less adds nothing, and the prefix comes back unchanged.
        StringBuilder s = new StringBuilder(prefix);
        for (long n = System.nanoTime() / 1000; n > 0; n /= 26)
            s.append((char) ('a' + n % 26));
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and fails the test. A field of the wrong type fails with a
            // ClassCastException where the result is assigned, not here.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so callers need no
            // checked-exception handling.
            throw new AssertionError(e);
        }
    }

    static void type(Window w, String field, String text) {
        JTextComponent c = field(w, field);
        // setText replaces the whole text at once and fires no key events.
        c.setText(text);
    }

    /** the person search: types the details and presses a button */
    static Consumer<Window> search(String firstName, String surname, String button) {
        return w -> {
            assertTrue(w instanceof DlgPersonSearchResult);
            type(w, "tfFirstName", firstName);
            type(w, "tfSurname", surname);
            // For OK, Search is pressed first so the typed name has a result row to accept. Other
            // buttons, such as New, are pressed straight after typing, so the names carry over to
            // the next form.
            if (button.equals(SP.getRS("OK")))
                Ui.button(w, SP.getRS("Search")).doClick();
            Ui.button(w, button).doClick();
        };
    }

    static String value(String sql, Object... args) throws Exception {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, args)) {
            // Returns the first column of the first row as a string, or null when the query finds
            // no row, so numeric ids are compared as text.
            return q.next() ? q.getString(1) : null;
        }
    }

    static PaSales body(FrSales f) {
        return (PaSales) f.paBody;
    }

    static void clear(FrSales f) throws Exception {
        // The void runs through Ui.run, not directly on the test thread.
        Ui.run(() -> f.voidTrans(false, false, true));
    }

    @Test
    public void aNewCustomerIsCreatedAndAttachedToTheSale() throws Exception {
        FrSales f = sales();
        String surname = unique("Tester");
        Ui.runSettled(() -> f.attachPerson("", false), search("Alex", surname, SP.getRS("New")), w -> {
            assertTrue(w instanceof LegacyPersonDlg);
            type(w, "tfPhone", "0412 345 678");
            type(w, "tfEmail", "alex@example.com");
            Ui.button(w, SP.getRS("F9_Create_Person")).doClick();
        });
        // A person created while offline is expected to get a negative id.
        long peridx = XMLUtils.getLongValue(f.getPerson(), "peridx");
        assertTrue(peridx < 0);
        assertEquals("Alex " + surname, PersonUtils.getPerName(f.getPerson()));
        // The active PERSON row, the PERSON_OFFLINE row holding the contact details and a YPERSON
        // row must all exist under that same negative id.
        assertEquals(surname, value("SELECT SURNAME FROM PERSON WHERE PERIDX = ? AND \"ACTIVE\" = 1", peridx));
        assertEquals("alex@example.com", value("SELECT EMAIL FROM PERSON_OFFLINE WHERE PERIDX = ?", peridx));
        assertNotNull(value("SELECT YPERIDX FROM YPERSON WHERE PERIDX = ?", peridx));
        clear(f);
    }

    @Test
    public void aCustomerIsFoundByNameAndKeptReadOnlyOffline() throws Exception {
        FrSales f = sales();
        // An existing seeded person, found by name and accepted with OK after the automatic
        // Search.
        Ui.runSettled(() -> f.attachPerson("", false), search("Jane", "Citizen", SP.getRS("OK")), w -> {
            // head office keeps existing persons: offline the form shows them but does not edit them
            assertFalse(((JTextComponent) field(w, "tfFirstName")).isEditable());
            assertFalse(((JTextComponent) field(w, "tfEmail")).isEditable());
            Ui.button(w, SP.getRS("F9_Accept")).doClick();
        });
        // 1001 is the seeded person's id, and the label shows the name followed by the loyalty
        // programme.
        assertEquals(1001, XMLUtils.getLongValue(f.getPerson(), "peridx"));
        assertTrue(body(f).lPerson.getText().startsWith("Jane Citizen, VIP Club"));
        clear(f);
    }

    @Test
    public void aLoyaltyCardGivenToANewCustomerAttachesByScanOnTheNextSale() throws Exception {
        FrSales f = sales();
        // The card number is "LVIP" plus the last eight digits of the clock, for example
        // 1234567890123 gives "LVIP67890123". The starting letters matter: programme 2001 refuses
        // "LPTS123" in a later test.
        String card = "LVIP" + (System.currentTimeMillis() % 100000000);
        Ui.runSettled(() -> f.attachPerson("", false), search("Lee", unique("Carder"), SP.getRS("New")), w -> {
            // On the person form, the add-card button is pressed before create. The next handler
            // fills in the card window that follows.
            Ui.button(w, SP.getRS("F5_Add_New")).doClick();
            Ui.button(w, SP.getRS("F9_Create_Person")).doClick();
        }, w -> {
            ((RefCombo) field(w, "programField")).selectRcidx(2001);
            type(w, "cardNumberField", card);
            Ui.button(w, SP.getRS("Save")).doClick();
        });
        long peridx = XMLUtils.getLongValue(f.getPerson(), "peridx");
        // The card row links programme 2001 and this card number to the new person's id.
        assertEquals(String.valueOf(peridx), value("SELECT PERIDX FROM PERLOYALTY WHERE CARDNO = ? AND RCIDX = 2001 AND \"ACTIVE\" = 1", card));
        clear(f);

        // After the void, scanning only the card number attaches the same person on the next sale.
        scan(f, card);
        assertEquals(peridx, XMLUtils.getLongValue(f.getPerson(), "peridx"));
        assertTrue(body(f).lPerson.getText().endsWith(", VIP Club"));
        clear(f);
    }

    @Test
    public void anEncryptedContactIsFoundByPhoneAndShownDecrypted() throws Exception {
        FrSales f = sales();
        PersonCrypt crypt = PersonCrypt.getInstance();
        // The encryption key is fetched only when none exists yet, on the UI thread with the sales
        // frame as owner.
        if (!crypt.keyExists())
            Ui.run(() -> crypt.acquireKey(f));
        // a person as head office sends it: phone and e-mail encrypted, found through the blind indexes
        long peridx = 900000000 + SP.sParams.nextVal("XPERSON");
        // 10000000 + millis % 90000000 always has eight digits, so the phone always has ten. For
        // example, a remainder of 2345678 gives "0412345678".
        String phone = "04" + (10000000 + System.currentTimeMillis() % 90000000);
        String surname = unique("Crypt");
        try (java.sql.PreparedStatement insert = SP.sParams.conn.prepareStatement("INSERT INTO PERSON (PERIDX, \"ACTIVE\", "
                + "FIRSTNAME, SURNAME, WIDX, PHONE, EMAIL) VALUES (?, 1, 'Robin', ?, 1001, ?, ?)")) {
            insert.setLong(1, peridx);
            insert.setString(2, surname);
            // Phone and e-mail are stored as encrypted bytes, so a plain SQL match on them cannot
            // find the person.
            insert.setBytes(3, crypt.encryptValue(phone));
            insert.setBytes(4, crypt.encryptValue("robin@example.com"));
            insert.executeUpdate();
        }
        // The blind-index rows written here for the phone, built with the phone transforms, are
        // what the phone search matches.
        crypt.generateBlindIndexes(SP.sParams.conn, PersonCrypt.PHONE_INDEX_NAME, peridx, phone, PersonCrypt.PHONE_TRANSFORMS);

        Ui.runSettled(() -> f.attachPerson("", false), w -> {
            // The phone is typed with spaces, "0412 345 678", yet the table must show the
            // unspaced, decrypted number in column 3.
            type(w, "tfPhone", phone.substring(0, 4) + " " + phone.substring(4, 7) + " " + phone.substring(7));
            Ui.button(w, SP.getRS("Search")).doClick();
            javax.swing.JTable table = field(w, "tblPersons");
            // Exactly one row must match, with the surname in column 1.
            assertEquals(1, table.getRowCount());
            assertEquals(surname, table.getValueAt(0, 1));
            assertEquals(phone, table.getValueAt(0, 3));
            Ui.button(w, SP.getRS("OK")).doClick();
        }, Ui.press(SP.getRS("F9_Accept")));
        assertEquals(peridx, XMLUtils.getLongValue(f.getPerson(), "peridx"));
        // Asking for the EMAIL phone type returns the decrypted e-mail address.
        assertEquals("robin@example.com", PersonUtils.getPhoneNum(f.getPerson(), PersonUtils.PhoneType.EMAIL));
        clear(f);
    }

    static void scan(FrSales f, String barcode) throws Exception {
        Ui.run(() -> {
            body(f).tfBarcode.setText(barcode);
            // postActionEvent acts like pressing Enter in the barcode field.
            body(f).tfBarcode.postActionEvent();
        });
    }

    static Consumer<Window> redeem(String amount) {
        return w -> {
            // Ui.find picks the DecimalField that is showing, so a hidden field of the same type
            // in the dialog is skipped.
            DecimalField field = Ui.find(w, DecimalField.class, c -> c.isShowing());
            field.setText(amount);
            Ui.button(w, SP.getRS("OK")).doClick();
        };
    }

    @Test
    public void loyaltyValueIsRedeemedByAmountUpToTheSaleTotal() throws Exception {
        FrSales f = sales();
        scan(f, "9300000001113");
        // A product is scanned first so the sale has a total, then the loyalty card attaches
        // person 15001.
        scan(f, "LPTS15001");
        assertEquals(15001, XMLUtils.getLongValue(f.getPerson(), "peridx"));
        assertTrue(body(f).lRewards.isVisible());
        // Cleared so that message index 0 belongs to this test.
        Ui.messages.clear();
        // the rewards icon: the amount to redeem, at most the sale's total (29.95)
        Ui.runOnce(() -> f.promptForLoyaltyAmounts(true, false), w -> {
            assertEquals(SP.getRS("Loyalty_Redemption"), ((java.awt.Dialog) w).getTitle());
            // 40 is over the sale total of 29.95 and brings up the refusal that the Ui.message
            // handler takes. 5 is within the total and is kept.
            redeem("40").accept(w);
            redeem("5").accept(w);
        }, Ui.message());
        assertEquals(SP.getRS("Invalid_Redemption_Amount") + ": " + SP.getRS("Redemption_exceeds_transaction_total"), Ui.messages.get(0));
        // the amount kept is the loyalty discount the discount engine gave for it (none when the engine is missing)
        assertEquals(body(f).tblStyles.getLoyaltyTotal(15001), f.attachedLoyaltyCards.getCard(15001).getNewLoyaltyAmount(), 0.001);
        clear(f);
    }

    @Test
    public void anUnfinishedOmneoRedemptionIsReversedAtTheConfiguredAddressWhenANewSaleStarts() throws Exception {
        FrSales f = sales();
        // Synchronized because the HTTP server records calls on its own threads while the test
        // thread reads them.
        java.util.List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Port 0 lets the system pick a free port. The server is not started until the first
        // attempt has failed.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().getPath());
            // The token path gets a bearer token. Every other path gets a success body, so the
            // reversal call is taken as done.
            byte[] answer = (exchange.getRequestURI().getPath().equals("/oauth/token")
                    ? "{\"token_type\":\"Bearer\",\"access_token\":\"t\"}" : "{\"data\":{\"success\":true}}").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // a redemption made an hour ago whose sale never finished
        long transidx = SP.sParams.nextVal("XOMNEO_TRANSACTION");
        // The row has no reversal date, which makes it an unfinished redemption for this till.
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO OMNEO_TRANSACTION (TRANSIDX, CARD_NUMBER, AMOUNT, TILL_NAME, MEMIDX, "
                + "REDEMPTION_DATE, OMNEO_TRANSACTION_ID) VALUES (?, 'OMN15001', 5, ?, 1, DATEADD(-1 HOUR TO CURRENT_TIMESTAMP), 'R15001')",
                transidx, SP.sParams.tillnum);
        // the store's Omneo setup (SYSPARAM 734 names the WHSE column linking the store to it), its API on this machine
        int closedPort;
        // The socket takes a free port and closes at once, so nothing listens there and the first
        // reversal attempt cannot connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort;
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO OMNEO_LOYALTY_SETUP (LOYALTYIDX, RCIDX, API_URL, CLIENT_ID, CLIENT_SECRET, "
                + "API_AUTH_VERSION, PERSON_ID_TYPE) VALUES (15001, 1001, ?, 'till', 'secret', 'v2', 'card')", url);
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARSTR = 'WIDX' WHERE PARIDX = 734");
        // Settings are reloaded so the SYSPARAM change is seen by the next void.
        SystemSettings.reload();
        try {
            clear(f); // the API is not answering: the reversal is retried later
            // One failed attempt is counted, and the reversal date stays empty.
            assertEquals("1", value("SELECT REVERSAL_ATTEMPT_COUNT FROM OMNEO_TRANSACTION WHERE TRANSIDX = ? AND REVERSAL_DATE IS NULL", transidx));
            server.start();
            // The setup is pointed at the running server, so the second void retries against it.
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE OMNEO_LOYALTY_SETUP SET API_URL = ? WHERE LOYALTYIDX = 15001",
                    "http://127.0.0.1:" + server.getAddress().getPort());
            clear(f);
        } finally {
            // The server is stopped and the setup removed whatever the outcome, before the
            // assertions that could fail.
            server.stop(0);
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARSTR = '' WHERE PARIDX = 734");
            SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM OMNEO_LOYALTY_SETUP WHERE LOYALTYIDX = 15001");
            SystemSettings.reload();
        }
        // The refund path must have been called, and the reversal date is now set.
        assertTrue(calls.contains("/api/v1/redemption-refund"));
        assertNotNull(value("SELECT REVERSAL_DATE FROM OMNEO_TRANSACTION WHERE TRANSIDX = ?", transidx));
    }

    @Test
    public void aPointsPartnerCardIsScannedOntoTheSaleAndABadOneRefused() throws Exception {
        FrSales f = sales();
        scan(f, "2799123456784"); // the partner's prefix, a wrong EAN-13 check digit
        assertNull(f.pointsPartners.getCurrentPartner());
        // A refused barcode leaves the invalid-barcode marker text in the field.
        assertEquals(StoreParams.invalidBarcode, body(f).tfBarcode.getText());
        // The same digits with the correct check digit are accepted as a membership number.
        scan(f, "2799123456785");
        assertEquals(15020, f.pointsPartners.getCurrentPartner().getPartnerIdx());
        assertEquals("2799123456785", f.pointsPartners.getMembershipNumber());
        clear(f);
        // Voiding the sale also drops the partner.
        assertNull(f.pointsPartners.getCurrentPartner());
    }

    /** sets a till setting (jpos.properties) for this run; null removes it */
    static void setting(String key, String value) throws Exception {
        // Goes through the private static getProperties and changes the object it returns, so the
        // change is seen by the rest of this run.
        java.lang.reflect.Method m = Settings.class.getDeclaredMethod("getProperties");
        m.setAccessible(true);
        java.util.Properties props = (java.util.Properties) m.invoke(null);
        if (value == null)
            props.remove(key);
        else
            props.setProperty(key, value);
    }

    static boolean browserClosed(Object dialog) {
        // Reads the dialog's private browserControl field and asks whether its browser is closed.
        jpos.browser.BrowserControl control = field(dialog, "browserControl");
        return control.getBrowser().isClosed();
    }

    @Test
    public void theDialogsHostingAWebPageOpenAndClose() throws Exception {
        FrSales f = sales();
        // An array, because the lambdas can only write through an effectively final reference.
        // Each slot keeps one dialog for the checks made after it is gone.
        Object[] shown = new Object[4];
        // the person maintenance web page, when the till does not use the Swing form
        setting("legacyPersonMaintenance", "false");
        try {
            Ui.run(() -> f.attachPerson("", false), w -> {
                shown[0] = w;
                ((PosDialog) w).cancelDialog();
            });
        } finally {
            setting("legacyPersonMaintenance", null);
        }
        assertTrue(shown[0] instanceof jpos.person.PersonDlg);
        assertTrue(browserClosed(shown[0]));
        // Cancelling leaves the sale without a person.
        assertNull(f.getPerson().getAttribute("peridx"));

        Ui.run(() -> {
            // The handler given to Ui.run cancels this dialog. After that getResult is false, and
            // try-with-resources closes it, which must close its browser.
            try (jpos.custorder.DeliveryInfoDlg dlg = new jpos.custorder.DeliveryInfoDlg(f, f.deliveryInfo, 1, 2)) {
                shown[1] = dlg;
                dlg.setVisible(true);
                assertFalse(dlg.getResult());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, w -> ((PosDialog) w).cancelDialog());
        assertTrue(browserClosed(shown[1]));

        Ui.run(() -> {
            try (jpos.omneo.DlgOmneoPerson dlg = new jpos.omneo.DlgOmneoPerson(f)) {
                shown[2] = dlg;
                dlg.loadPage();
                dlg.setVisible(true);
                assertFalse(dlg.isPersonSelected());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, w -> w.setVisible(false));
        assertTrue(browserClosed(shown[2]));

        // Capillary's pages: their address is the store's setting (SYSPARAM 806: site@api), none in the seed
        assertFalse(new jpos.capillary.CapillaryLoyaltySetup().isUsingCapillaryMicrositeScreen());
        // The setting holds the site and API addresses joined by '@', both on port 9 of this
        // machine.
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARSTR = 'http://127.0.0.1:9/crm/@http://127.0.0.1:9/api' WHERE PARIDX = 806");
        String[] url = new String[1];
        try {
            Ui.run(() -> {
                try (jpos.capillary.DlgCapillaryPerson dlg = new jpos.capillary.DlgCapillaryPerson(f)) {
                    shown[3] = dlg;
                    dlg.loadPage();
                    // The address is read after loadPage and before the dialog is shown.
                    url[0] = ((jpos.browser.BrowserControl) field(dlg, "browserControl")).getBrowser().url();
                    dlg.setVisible(true);
                    assertFalse(dlg.isPersonSelected());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, w -> w.setVisible(false));
        } finally {
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARSTR = '' WHERE PARIDX = 806");
        }
        // The page is the site address plus "index.php?till=". The assert message shows the actual
        // address.
        assertTrue(url[0], url[0].startsWith("http://127.0.0.1:9/crm/index.php?till="));
        assertTrue(browserClosed(shown[3]));
    }

    // ---- error paths

    static void setSysParam(int paridx, long value) throws Exception {
        // Writes PARLNKIDX, not PARSTR, and reloads so the value takes effect at once.
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE SYSPARAM SET PARLNKIDX = ? WHERE PARIDX = ?", value, paridx);
        SystemSettings.reload();
    }

    @Test
    public void anInvalidEmailOrPhoneNumberIsRefusedWithTheFormsMessage() throws Exception {
        FrSales f = sales();
        Ui.messages.clear();
        setSysParam(710, 1); // ENFORCE_PHONE_NUM_VALIDATION: numbers checked by libphonenumber for the country
        try {
            Ui.runSettled(() -> f.attachPerson("", false), search("Pat", unique("Wrong"), SP.getRS("New")), w -> {
                type(w, "tfEmail", "pat.example.com");
                // An address without '@' is refused with the first message.
                Ui.button(w, SP.getRS("F9_Create_Person")).doClick();
                type(w, "tfEmail", "pat@example.com");
                javax.swing.JComboBox<?> countries = field(w, "cmbCountries");
                // Selects Australia by its code, so the phone is checked against that country.
                for (int i = 0; i < countries.getItemCount(); i++)
                    if ("AU".equals(((jpos.person.Country) countries.getItemAt(i)).getCode()))
                        countries.setSelectedIndex(i);
                // the form takes the country of the phone number once the selection's event has been handled
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // "0412 34" is too short for the country, so create is refused with the second
                    // message, and Cancel then leaves the form.
                    type(w, "tfPhone", "0412 34");
                    Ui.button(w, SP.getRS("F9_Create_Person")).doClick();
                    Ui.button(w, SP.getRS("Cancel")).doClick();
                });
            }, Ui.message(), Ui.message());
        } finally {
            setSysParam(710, 0);
        }
        assertEquals(SP.getRS("Stop") + ": " + SP.getRS("Email_must_have_@"), Ui.messages.get(0));
        assertEquals(SP.getRS("Stop") + ": " + SP.getRS("Invalid_Contact", "Australia"), Ui.messages.get(1));
        // Neither attempt attaches a person to the sale.
        assertFalse(f.getPerson().getAttribute("peridx") != null);
    }

    @Test
    public void aCardNumberNotOfTheProgrammeIsRefused() throws Exception {
        FrSales f = sales();
        Ui.messages.clear();
        Ui.runSettled(() -> f.attachPerson("", false), search("Kim", unique("Card"), SP.getRS("New")), w -> {
            Ui.button(w, SP.getRS("F5_Add_New")).doClick();
            Ui.button(w, SP.getRS("Cancel")).doClick();
        }, w -> {
            ((RefCombo) field(w, "programField")).selectRcidx(2001);
            // Programme 2001 refuses this number. The message says the first two characters must
            // be "VIP", unlike the "LVIP" card accepted above.
            type(w, "cardNumberField", "LPTS123");
            Ui.button(w, SP.getRS("Save")).doClick();
            Ui.button(w, SP.getRS("Cancel")).doClick();
        }, Ui.message());
        assertEquals(SP.getRS("Invalid_CardNo") + ": " + SP.getRS("first_two_digs", "VIP"), Ui.messages.get(0));
        assertNull(f.getPerson().getAttribute("peridx"));
    }

    @Test
    public void aCouponNeedsHeadOfficeAndIsRefusedOffline() throws Exception {
        FrSales f = sales();
        Ui.messages.clear();
        // Offline, the coupon is refused with a message, and the coupon label stays empty.
        Ui.run(() -> f.setCouponCode("SAVE10"), Ui.message());
        assertEquals(SP.getRS("Coupons_ApplyCouponButton_Text") + ": " + SP.getRS("Offline"), Ui.messages.get(0));
        assertEquals("", ((PaSalesFoot) f.paFoot).lCoupon.getText());
        clear(f);
    }

    @Test
    public void anUnfinishedRetailRewardsRedemptionWaitsForHeadOfficeWhileOffline() throws Exception {
        FrSales f = sales();
        long transidx = SP.sParams.nextVal("XREWARDS_REDEMPTION_REQUEST");
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO REWARDS_REDEMPTION_REQUEST (TRANSIDX, PERIDX, AMOUNT, TILL_NAME, MEMIDX, "
                + "REQUEST_DATE, REQUEST_ID) VALUES (?, 1001, 5, ?, 1, DATEADD(-1 HOUR TO CURRENT_TIMESTAMP), 'RR15001')",
                transidx, SP.sParams.tillnum);
        // the store uses Ap21 Retail Rewards (SYSPARAM 760 and a programme): its requests go through head office
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO REWARDS_PROGRAM (PROGRAM_IDX, PROGRAM_NAME, \"ACTIVE\") VALUES (?, 'Rewards', 1)",
                transidx);
        setSysParam(760, 1);
        // reset makes RewardsUtils read the changed setting and programme again.
        jpos.rewards.RewardsUtils.reset();
        try {
            // Offline, the void only counts one attempt and leaves the reversal date empty.
            clear(f);
        } finally {
            SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM REWARDS_PROGRAM WHERE PROGRAM_IDX = ?", transidx);
            setSysParam(760, 0);
            jpos.rewards.RewardsUtils.reset();
            // A second void runs after the cleanup, so the screen is left empty with rewards
            // switched off.
            clear(f);
        }
        assertEquals("1", value("SELECT REVERSAL_ATTEMPT_COUNT FROM REWARDS_REDEMPTION_REQUEST WHERE TRANSIDX = ? AND REVERSAL_DATE IS NULL", transidx));
    }
}
