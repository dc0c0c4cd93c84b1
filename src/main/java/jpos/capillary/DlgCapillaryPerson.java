/*
 * A modal dialog that shows an embedded browser page for finding a loyalty member and hands the
 * chosen person back to the POS. init reads the setup, registers a global key dispatcher and puts
 * a JavaBridge object at window.storeportal in each frame; loadPage then opens the page with till
 * credentials in the query string. Page script calls the bridge to store an external ID, docket
 * number or customer JSON, and three of its four methods hide the dialog, which ends the modal
 * show. The caller then reads the getters, isPersonSelected and hasFailedToLoad, and must call
 * close to dispose the browser and remove the dispatcher.
 */
package jpos.capillary;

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
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;
import jpos.logging.RollingLog;

@SuppressWarnings("serial")
public class DlgCapillaryPerson extends JDialog implements AutoCloseable, KeyEventDispatcher {

    /**
     * Methods marked JsAccessible are callable from page script as storeportal methods and write
     * the outer dialog's fields directly.
     */
    public class JavaBridge {

        @JsAccessible
        public void memberProfile_addToSale(String externalId) {
            setPersonFromCapillary(externalId);
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_returnToPOS() {
            setVisible(false);
        }

        @JsAccessible
        public void memberProfile_loadTransaction(String externalId, String transactionId) {
            // Stores the transaction ID before resolving the person, so the caller can read both
            // after the dialog hides.
            docketNumber = transactionId;
            setPersonFromCapillary(externalId);
            setVisible(false);
        }
        
        @JsAccessible
        public void memberProfile_loadNewCustomer(String customerJson) {
            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                    String.format("Cap Cust response : %s", customerJson));
            // Only stores the JSON and leaves the dialog open; getCapillaryCustomer parses this
            // value later.
            custJson = customerJson;
        }

    }

    private String baseUrl;
    private BrowserControl browserControl;
    private String username;
    private String password;
    private long peridx;
    private String externalId;
    private String docketNumber;
    private String custJson;
    private CapillaryCustomer customer;
    private PosFrame parent;
    /**
     * Set only when the main frame fails to load; sub-frame failures are ignored.
     */
    private boolean failedToLoad = false;
    /**
     * True only after an external ID has been matched to an active PERLOYALTY row.
     */
    private boolean personSelected = false;

    public DlgCapillaryPerson(PosFrame parent) {
        // Modal, so setVisible(true) blocks the caller until a bridge callback, Escape or a load
        // failure hides the dialog.
        super(parent, SP.getRS("Loading_dots"), true);
        this.parent = parent;
        init();
    }

    private void init() {
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
        });

        // Registered globally so key events reach this dialog even while the browser component has
        // focus, which lets the Escape listener fire. close removes it again.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        
        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        
        baseUrl = RestRequest.formatBaseURL(setup.getPersonScreenUrl());
        username = setup.getUsername();
        // Stored as a hex MD5 hash; loadPage sends this hash, not the setup's plain value.
        password = CapillaryUtils.getMd5Password(setup.getPassword());       
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                    String.format("Capillary PersonScreen URL : %s", setup.getPersonScreenUrl()));      
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.CONFIG, 
                    String.format("Capillary LoayalityAPI URL : %s", setup.getLoyaltyApiUrl()));      

        browserControl = new BrowserControl();
        // Runs on each frame load before page scripts, so window.storeportal already exists when
        // the page calls it.
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            JsObject value = (JsObject) params.frame().executeJavaScript("window");
            value.putProperty("storeportal", new JavaBridge());
            return InjectJsCallback.Response.proceed();
        });
        browserControl.getBrowser().navigation().on(FrameLoadFailed.class, event -> {
            if (event.frame().isMain()) {
                failedToLoad = true;
                setVisible(false);
            }
        });
        
        browserControl.getBrowser().on(TitleChanged.class, event ->
                setTitle(event.browser().title()));
        
        add(browserControl);

        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Width is 80% of the usable screen width and height is the full usable height; for
        // example, 1920x1040 bounds give a 1536x1040 dialog.
        setSize((int) (screenSize.width * 0.8), screenSize.height);
        browserControl.initialiseSplitterPosition(screenSize.height);

        PosUtils.centreWindow(this);
    }

    public void setPersonFromAp21(long peridx) {
        this.peridx = peridx;
        // externalId becomes null when the person has no active card row.
        externalId = CapillaryUtils.getCardNumberFromDatabase(this.peridx);
    }

    private void setPersonFromCapillary(String externalId) {
        this.externalId = externalId;
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        // A negative index means the card is not active in PERLOYALTY. personSelected stays false
        // and the error is shown before the callback hides the dialog.
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), 
                        SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else {
            personSelected = true;
        }
        
    }
    
    private void setPersonFromCapillaryCust(String custJson) {
                
        CapillaryResult capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // getCapillaryCustomer never returns null, so a blank customer gives a null externalId.
        // getPeridxFromDatabase turns that into -1, which takes the error branch.
        customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);
        externalId = customer.getExternalId();
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        } else {
            personSelected = true;
            DlgMessage.showMessage(this, "Capillary external ID has been sent to Ap21 POS: ID = " + externalId);
        }
    }
    
    /**
     * Follows the same steps as setPersonFromCapillaryCust, except that success leaves
     * personSelected unchanged and shows no confirmation.
     */
    private void setPersonFromCapillaryCustNew(String custJson) {
                
        CapillaryResult capillaryResult = CapillaryUtils.loadCapillaryResult(custJson);
        if (capillaryResult == null) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetCustomer"), 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (!capillaryResult.response.status.success) {
            personSelected = false;
            DlgMessage.showMessage(this, capillaryResult.response.status.message, 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        customer = CapillaryUtils.getCapillaryCustomer(capillaryResult);
        externalId = customer.getExternalId();
        peridx = CapillaryUtils.getPeridxFromDatabase(externalId);
        if (peridx < 0) {
            personSelected = false;
            DlgMessage.showMessage(this, SP.getRS("capillary_failed_GetExternalId"), 
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public long getPersonId() {
        return peridx;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDocketNumber() {
        return docketNumber;
    }
    
    public String getCustomerJson() {
        return custJson;
    }

    /**
     * Parses the stored JSON on every call and may show error dialogs. If parsing stops early, the
     * customer from an earlier call, or null, is returned.
     */
    public CapillaryCustomer getCapillaryCustomer() {
        setPersonFromCapillaryCustNew(custJson);
        return customer;
    }
 
    public void loadPage() {
        // Example: base B and username "T1" give "B?till=T1&password=<md5 hex>"; the values are
        // appended without URL encoding.
        String url = baseUrl;
        url += "?till=" + username;
        url += "&password=" + password;
       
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
        // Returning false lets normal dispatch continue, so the focused component still gets the
        // key. processKeyEvent only feeds this dialog's own key listeners.
        if (isActive()) {
            processKeyEvent(e);
        }    
        return false;
    }

}
