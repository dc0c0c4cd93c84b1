/*
 * A modal dialog that shows the loyalty member profile web page in an embedded browser and
 * collects which member the page picks. A "storeportal" object is put on the page's window. Page
 * scripts call it to add a member to the sale, load a transaction, or return. Each call records
 * the member and hides the dialog. Callers build the dialog, may preset a person with
 * setPersonFromAp21, call loadPage, and show it. After it hides, they read the failure flag,
 * selection flag, person id, card number and docket number. Finally they call close, which frees
 * the browser and unregisters the key dispatcher.
 */
package jpos.omneo;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;

public class DlgOmneoPerson extends JDialog implements AutoCloseable, KeyEventDispatcher {
    private String baseUrl;
    private BrowserControl browserControl;
    private long peridx;
    private String cardNumber;
    private String docketNumber;
    private PosFrame parent;
    /**
     * Set only when the main frame fails to load; a failed subframe does not count.
     */
    private boolean failedToLoad = false;
    /**
     * Set only by the page callbacks, not by setPersonFromAp21.
     */
    private boolean personSelected = false;

    public DlgOmneoPerson(PosFrame parent) {
        super(parent, SP.getRS("Loading_dots"), true);
        this.parent = parent;
        init();
    }

    private void init() {
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
        });

        // Registered with the global focus manager, so close() must remove it. While the dialog is
        // active, every key event is routed to the Escape listener, including events aimed at the
        // embedded browser.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

        OmneoLoyaltySetup setup = new OmneoLoyaltySetup();

        baseUrl = RestRequest.formatBaseURL(setup.getPersonScreenUrl());

        browserControl = new BrowserControl();
        // Each frame's window gets a JavaBridge as "storeportal", so page scripts can call
        // window.storeportal.memberProfile_addToSale and the other methods.
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject window = (JsObject)params.frame().executeJavaScript("window");
            window.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });

        browserControl.getBrowser().navigation().on(FrameLoadFailed.class, event -> {
            if (event.frame().isMain()) {
                failedToLoad = true;
                setVisible(false);
            }
        });

        browserControl.getBrowser().on(TitleChanged.class, titleChanged -> setTitle(titleChanged.browser().title()));

        this.add(browserControl);
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Uses 80% of the usable screen width and its full height.
        this.setSize((int) (screenSize.width * 0.8), screenSize.height);
        browserControl.initialiseSplitterPosition(screenSize.height);

        PosUtils.centreWindow(this);
    }

    public void setPersonFromAp21(long peridx) {
        this.peridx = peridx;
        // The card number is read from the database for this person; personSelected is left
        // unchanged.
        this.cardNumber = OmneoUtils.getCardNumberFromDatabase(this.peridx);
    }

    private void setPersonFromOmneo(String cardNumber) {
        this.cardNumber = cardNumber;
        peridx = OmneoUtils.getPeridxFromDatabase(this.cardNumber);
        personSelected = true;
    }

    public long getPersonId() {
        return peridx;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getDocketNumber() {
        return docketNumber;
    }

    public void loadPage() {
        String url = baseUrl + "/";

        // A null or empty card number is left out, so the page opens without a member: base +
        // "/?storeID=...".
        if (cardNumber != null && cardNumber.length() > 0) {
            url += cardNumber + "/";
        }
        // Example result: base + "/1234/?storeID=S1&staffID=7&terminalID=2&type=POS".
        url += "?storeID=" + SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode();
        url += "&staffID=" + parent.getUser().getMemidx();
        url += "&terminalID=" + SP.sParams.tillnum;
        url += "&type=POS";

        browserControl.loadURL(url);
    }

    public boolean hasFailedToLoad() {
        return failedToLoad;
    }

    public boolean isPersonSelected() {
        return personSelected;
    }

    @Override
    public void close() throws Exception {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }

        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (this.isActive()) {
            this.processKeyEvent(e);
        }
        // Returning false lets the event continue through normal dispatch after the dialog has
        // handled it.
        return false;
    }

    public class JavaBridge {
        @JsAccessible
        public void memberProfile_addToSale(String memberID) {
            setPersonFromOmneo(memberID);
            DlgOmneoPerson.this.setVisible(false);
        }

        @JsAccessible
        public void memberProfile_returnToPOS() {
            DlgOmneoPerson.this.setVisible(false);
        }

        @JsAccessible
        public void memberProfile_loadTransaction(String memberID, String transactionID) {
            // Keep the transaction id as the docket number
            docketNumber = transactionID;
            // The docket is set before the person, so both are ready when the caller sees the
            // dialog hide.
            setPersonFromOmneo(memberID);
            DlgOmneoPerson.this.setVisible(false);
        }
    }
}
