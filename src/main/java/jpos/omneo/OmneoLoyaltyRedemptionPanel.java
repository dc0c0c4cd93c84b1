/*
 * Shows a web redemption screen inside the loyalty discount dialog and lets that page report its
 * result back to Java. The browser is built once during construction; load() then opens the screen
 * URL, with the store code, staff member, terminal, type, transaction total and any card number
 * added as query parameters. The page calls the object published as window.storeportal: confirming
 * a redemption stores the amount and accepts the dialog, while returning to POS cancels it. Page
 * title changes are copied onto the dialog title, and destroyPanel releases the browser objects.
 */
package jpos.omneo;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.BorderLayout;
import java.awt.Dimension;

import jpos.DlgManualLoyaltyDiscount;
import jpos.LoyaltyRedemptionPanel;
import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.browser.BrowserControl;

public class OmneoLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {
    private BrowserControl browserControl;
    private String baseUrl;


    /**
     * Default constructor
     *
     * @param parentDlg The parent dialog
     */
    public OmneoLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);

        // Any failure while building the UI is only logged, so the panel can exist without a
        // browser control.
        try {
            init();
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    /**
     * Initialises the panel UI object
     */
    private void init() {
        // Turned off so that Enter does not accept the dialog; acceptance comes from the page's
        // confirmation callback.
        getParentDlg().setAcceptOnEnter(false);
        setLayout(new BorderLayout());

        OmneoLoyaltySetup setup = new OmneoLoyaltySetup();

        // Request base url
        this.baseUrl = RestRequest.formatBaseURL(setup.getLoyaltyRedemptionScreenUrl());

        this.browserControl = new BrowserControl();
        // Expose the Java bridge to the page as window.storeportal
        this.browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            // The callback runs as each frame's script context is created, before page scripts
            // execute, so the bridge is already present when the page looks for it.
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("storeportal", new JavaBridge());

            return InjectJsCallback.Response.proceed();
        });
        this.browserControl.getBrowser().on(TitleChanged.class, event -> {
            getParentDlg().setTitle(event.browser().title());
        });

        // Add browser to UI
        this.add(this.browserControl, BorderLayout.CENTER);

        this.setPreferredSize(new Dimension(600, 600));

        browserControl.initialiseSplitterPosition(600);
    }


    /**
     * The destructor
     */
    @Override
    public void destroyPanel() {
        // The null check covers the case where init failed before the browser control was created.
        if (this.browserControl != null)
            this.browserControl.disposeBrowserObjects();
    }


    /**
     * Initialise the screen for running ready to accept discount entry
     */
    @Override
    public void load() {
        loadPage();
    }
    /**
     * Load the web page
     */
    public void loadPage() {
        // Append additional parameters
        String url = this.baseUrl;

        url += "?storeID=" + SP.sParams.getStore(SP.sParams.getStoreIdx()).getCode();
        url += "&staffID=" + getParentDlg().frParent.getUser().getMemidx();
        url += "&terminalID=" + SP.sParams.tillnum;
        url += "&type=POS";
        // Caps what the page may redeem at the current transaction total.
        url += "&maxRedeem=" + getTransactionTotal();

        // The member ID is sent only for a non-null, non-empty card number, so the page can fall
        // back to its own member lookup.
        if (getLoyaltyInfo().getCardNo() != null && getLoyaltyInfo().getCardNo().length() > 0)
            url += "&memberID=" + getLoyaltyInfo().getCardNo();

        this.browserControl.loadURL(url);
    }


    public class JavaBridge {
        @JsAccessible
        public void redeemReward_returnConfirmation(String memberID, double redeemAmount) {
            setAmount(redeemAmount);

            // The amount is set before the dialog is accepted, so the dialog's accept handling
            // sees the redeemed value.
            getParentDlg().okDialog();

        }

        @JsAccessible
        public void memberProfile_returnToPOS() {

            getParentDlg().cancelDialog();
        }
    }

}
