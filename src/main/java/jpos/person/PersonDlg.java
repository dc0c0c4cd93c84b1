/*
 * Shows a modal person maintenance dialog and records whether the user chose to attach the person.
 * The constructor builds a PersonInterface and exposes it, with address helpers, to an embedded
 * browser page. The page itself is loaded only when the dialog is made visible. When alternative
 * person maintenance is enabled and not suppressed, setVisible first opens an external person
 * dialog. The browser page is shown only if that dialog fails to load. Either path ends by setting
 * attachRequested, which callers read after the modal dialog closes. close() must be called to
 * release the browser and the PersonInterface.
 */
package jpos.person;

import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.sql.Connection;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.browser.BrowserControl;
import jpos.capillary.DlgCapillaryPerson;
import jpos.kleber.KleberUtils;
import jpos.omneo.DlgOmneoPerson;

import org.jdom.Element;

/** Displays the person maintenance dialog. */
public class PersonDlg extends PosDialog implements AutoCloseable {
    private static final int WIDTH = 980;
    /**
     * Extra width added when the browser debugger is shown, so the debugger panel sits beside a
     * full-width page.
     */
    private static final int DEBUG_WIDTH = 800;

    private BrowserControl browserControl;
    private Element person;
    private Element locn;
    private PersonInterface personInterface;
    /**
     * True only after okDialog or after an external dialog led to a person being loaded into
     * personInterface; every cancel path resets it to false.
     */
    private boolean attachRequested = false;
    /**
     * When true, setVisible skips the external person dialogs and always shows the browser page.
     */
    private boolean suppressOmneoPersonMaint = false;

    public PersonDlg(PosFrame frame, String title, Element pPerson, boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement) throws Exception {
        this(frame, title, pPerson, pLoyalSec, pSalesRepSec, accountCustidx, loadPersonFromElement, SP.getRS("Attach"));
    }

    public PersonDlg(PosFrame frame, String title, Element pPerson, boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement, String attachButtonLabel) throws Exception {
        super(frame, title, true);
        setResizable(false);

        person = pPerson;

        Connection conn = null;
        try {
            conn = StoreParams.createNewConnection();
            // A zero or negative accountCustidx is passed as an empty string, so no account is
            // linked.
            personInterface = new PersonInterface(this, accountCustidx > 0 ? String.valueOf(accountCustidx) : "", person, new PersonAttributes(), conn, KleberUtils.getInstance(sParams), new PersonSecurity(frame.getUser(), pLoyalSec, pSalesRepSec, frame), attachButtonLabel);

            // The person is reloaded from the database only when asked and the element carries a
            // non-empty peridx; otherwise the element is used as given.
            if (loadPersonFromElement && !StringUtils.isNullOrEmpty(XMLUtils.getValue(person, "peridx"))) {
                personInterface.loadPerson(SP.sParams.checkIConn(), XMLUtils.getValue(person, "peridx"));
            }

            setLayout(new GridBagLayout());
            browserControl = new BrowserControl(true);
            browserControl.setBoundObject("viewType", 0);
            browserControl.setBoundObject("kleberUtils", new KleberUtils(sParams));
            browserControl.setBoundObject("personInterface", personInterface);

            // Allow mailto requests through to the OS for email facility
            browserControl.getBrowser().navigation().set(StartNavigationCallback.class, params -> {
                // Navigation is ignored, not started, so the browser never leaves the page; any
                // failure to open the mail client is swallowed.
                if(params.url().startsWith("mailto:") && Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop != null) {
                        try {
                            URI uri = new URI(params.url());
                            desktop.mail(uri);
                        } catch (Exception ignored) {}
                    }
                    return StartNavigationCallback.Response.ignore();
                }
                else {
                    return StartNavigationCallback.Response.start();
                }
            });

            // With the debugger hidden, page script errors would otherwise go unseen, so
            // error-level console messages are written to the log with their line and source.
            if(!Settings.showBrowserDebugger()) {
                browserControl.getBrowser().on(ConsoleMessageReceived.class, event -> {
                    ConsoleMessage consoleMessage = event.consoleMessage();
                    if(consoleMessage.level() == ConsoleMessageLevel.LEVEL_ERROR) {
                        PosUtils.logError("Error in Person Maintenance UI: " + consoleMessage.message() + "\nLine: " + consoleMessage.lineNumber() + "\n" + consoleMessage.source());
                    }
                });
            }

            add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Width is 980, or 1780 with the debugger, and height is 90% of the parent's height;
            // the splitter is then placed at 980 so the page keeps its width.
            resizeDialog(frame, Settings.showBrowserDebugger() ? WIDTH + DEBUG_WIDTH : WIDTH, 0.90F);
            browserControl.initialiseSplitterPosition(1, WIDTH);
            browserControl.requestViewFocus();
        }
        catch(Exception error) {
            // On failure, everything built so far is released and the original exception is
            // rethrown, so the caller gets no half-built dialog.
            if(conn != null) conn.close();
            if(personInterface != null) personInterface.close();
            if(browserControl != null) browserControl.disposeBrowserObjects();
            throw error;
        }
    }

    private void loadPage() {
        // A positive port loads the page from a local HTTP server on that port; otherwise the
        // built page packaged in the jar is used.
        if(Settings.getReactAppPort() > 0) {
            browserControl.loadURL("http://127.0.0.1:" + Settings.getReactAppPort());
        }
        else {
            browserControl.loadFromJar("/jpos/browser/react_app/build/index.html");
        }
    }

    @Override
    public void cancelDialog() {
        attachRequested = false;
        dispose();
    }

    @Override
    public void okDialog() {
        attachRequested = true;
        dispose();
    }

    public boolean isAttachRequested() {
        return attachRequested;
    }

    public void suppressOmneoPersonMaint(boolean suppressOmneoPersonMaint) {
        this.suppressOmneoPersonMaint = suppressOmneoPersonMaint;
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        // this view handles its own keys so return false from this method
        return(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // The external dialog runs modally inside this call; its loader returns false only when
        // that dialog failed to load, and only then is the browser page loaded and shown instead.
        if (visible && frParent.isAlternativePersonMaintEnabled() && !suppressOmneoPersonMaint) {
            if(frParent.isOmneoPersonMaintEnabled()) {
                if (!loadOmneoPersonView()) {
                    loadPage();
                    super.setVisible(true);
                }
            }
            else if(frParent.isCapillaryPersonMaintEnabled()) {
                if(!loadCapillaryPersonView()) {
                    loadPage();
                    super.setVisible(true);
                }
            }
        }
        else {
            // The page is loaded only on show, so a dialog that is built but never shown loads
            // nothing.
            if (visible) {
                loadPage();
            }
            super.setVisible(visible);
        }
    }

    private boolean loadOmneoPersonView() {
        try(DlgOmneoPerson dlg = new DlgOmneoPerson(frParent)) {
            // A peridx that fails to parse is logged and leaves 0, which is still passed to the
            // external dialog.
            if(person.getAttribute("peridx") != null) {
                long peridx = 0;

                try {
                    peridx = person.getAttribute("peridx").getLongValue();
                }
                catch(Exception error) {
                    PosUtils.logError(error);
                }

                dlg.setPersonFromAp21(peridx);
            }

            dlg.loadPage();
            dlg.setVisible(true);

            // A failed load returns false so setVisible falls back to the browser page; closing
            // without a selection counts as handled and returns true with no attach.
            if(dlg.hasFailedToLoad()) {
                return false;
            }
            else if(!dlg.isPersonSelected()) {
                attachRequested = false;
                return true;
            }

            String docketNumber = StringUtils.nullToEmpty(dlg.getDocketNumber());
            if(docketNumber.length() > 0) {
                // A leading D is dropped before lookup, so "D1234" is looked up as "1234".
                if(docketNumber.toUpperCase().startsWith("D")) docketNumber = docketNumber.substring(1);
                if(!frParent.populate(docketNumber)) {
                    DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_transaction_in_ap21"), docketNumber, "\n"), SP.getRS("cant_find_transaction_in_ap21_title"));
                }
            }

            long selectedPeridx = dlg.getPersonId();
            // A person is attached only if loadPerson succeeds; a zero id with a card number means
            // the card matched no local person.
            if(selectedPeridx != 0) {
                if(personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))) {
                    attachRequested = true;
                }
            }
            else {
                String cardNumber = StringUtils.nullToEmpty(dlg.getCardNumber());
                if(cardNumber.length() > 0) {
                    DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_person_in_ap21"), cardNumber, "\n"), SP.getRS("cant_find_person_in_ap21_title"));
                    attachRequested = false;
                }
            }
        }
        catch(Exception error) {
            PosUtils.logError(error);
        }

        return true;
    }

    private boolean loadCapillaryPersonView() {
        try(DlgCapillaryPerson dlg = new DlgCapillaryPerson(frParent)) {
            if(person.getAttribute("peridx") != null) {
                long peridx = 0;

                try {
                    peridx = person.getAttribute("peridx").getLongValue();
                }
                catch(Exception error) {
                    PosUtils.logError(error);
                }

                dlg.setPersonFromAp21(peridx);
            }

            dlg.loadPage();
            dlg.setVisible(true);

            if(dlg.hasFailedToLoad()) {
                return false;
            }
            else if(!dlg.isPersonSelected()) {
                attachRequested = false;
                return true;
            }

            long selectedPeridx = dlg.getPersonId();
            String externalId = StringUtils.nullToEmpty(dlg.getExternalId());
            // The selected customer is handed to the frame even when no local person is found.
            frParent.setCapillaryCustomer(dlg.getCapillaryCustomer());

            if(selectedPeridx != 0) {
                if(personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))) {
                    attachRequested = true;
                }
            }
            else {
                // With no local id, a person is created from the customer JSON; the new id comes
                // from the returned context if one was set, otherwise from the element's peridx
                // attribute.
                attachRequested = false;
                if(externalId.length() > 0) {
                    String custJson = dlg.getCustomerJson();
                    if(custJson != null && custJson.length() > 0) {
                        PersonInterfaceUtils.ContextContainer container = new PersonInterfaceUtils.ContextContainer();
                        Element capillaryPerson = new Element("person");
                        if(personInterface.utils.CreateCapillaryPerson(custJson, capillaryPerson, container)) {
                            if(container.context != null) {
                                personInterface.context = container.context;
                                // A non-numeric perIdx throws here, and the outer catch logs it.
                                selectedPeridx = Long.parseLong(personInterface.context.perIdx);
                            }
                            else {
                                selectedPeridx = capillaryPerson.getAttribute("peridx").getLongValue();
                            }

                            if(selectedPeridx != 0) {
                                if(personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))) {
                                    attachRequested = true;
                                }
                            }
                        }
                    }
                    else {
                        DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_person_in_ap21"), externalId, "\n"), SP.getRS("cant_find_person_in_ap21_title"));
                    }
                }
            }
        }
        catch(Exception error) {
            PosUtils.logError(error);
        }

        return true;
    }

    /** Sizes the dialog and centres it on the parent.
     * @param frParent used to determine position against parent.
     * @param width the width of the dialog.
     * @param scaleHeight the fraction of the parent's height to use e.g. 0.5 gives half the parent's height.
     */
    private void resizeDialog(Window frParent, int width, float scaleHeight) {
        Rectangle parentRect = frParent.getBounds();
        int height = (int)(parentRect.height * scaleHeight);
        // For a parent at (0,0) sized 1920x1080, a width of 980 and a scale of 0.9, height is 972,
        // x is 960-490=470 and y is 540-486=54.
        int x = (int)(parentRect.x + parentRect.width / 2.0f - width / 2.0f);
        int y = (int)(parentRect.y + parentRect.height / 2.0f - height / 2.0f);

        setBounds(x, y, width, height);
    }

    @Override
    public void close() throws Exception {
        // Either field may be null if the constructor failed, hence the checks.
        if(browserControl != null) browserControl.disposeBrowserObjects();
        if(personInterface != null) personInterface.close();
    }

    @Override
    public boolean this_keyPressed(KeyEvent e) {
        // Ctrl+R reloads the page only while the debugger is shown; all other keys are left
        // unhandled.
        if(e.getKeyCode() == KeyEvent.VK_R && e.isControlDown() && Settings.showBrowserDebugger()) {
            browserControl.reload();
            return(true);
        }
        else {
            return(false);
        }
    }

    /** Utility function to display a message in the pos UI.
     * @param message the message to be displayed.
     */
    public void showMessage(String message) {
        DlgMessage.showMessage(this, message);
    }
}
