/*
 * Shows a redemption web page in an embedded browser inside the manual loyalty discount dialog,
 * and captures the result that the page sends back. init builds the browser, exposes a JavaBridge
 * object to the page's scripts, and keeps the dialog title in step with the page title. load
 * builds the page URL from the till credentials, the loyalty card number and the transaction
 * total. When the page calls the bridge with its JSON, the panel stores the amount, points,
 * balance and coupon values and then accepts the dialog. destroyPanel releases the browser
 * objects.
 */
package jpos.capillary;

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
import jpos.browser.BrowserControl;

public class CapillaryLoyaltyRedemptionPanel extends LoyaltyRedemptionPanel {

    private BrowserControl browserControl;
    private String baseUrl;
    private String redeemRewardJson;
    private String username;
    private String password;
    private String externalId;
    private double pointsToBeRedeemed;
    private double pointsBalance;
    private String couponCode;

    public CapillaryLoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        super(parentDlg);

        try {
            // Any failure in init is logged rather than thrown, so the panel still exists but
            // browserControl may be left null.
            init();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    private void init() {
        // Enter must not accept the dialog, because acceptance comes from the bridge callback
        // through okDialog.
        getParentDlg().setAcceptOnEnter(false);
        setLayout(new BorderLayout());

        //Load (and store) the URL
        CapillaryLoyaltySetup setup = new CapillaryLoyaltySetup();
        // This is empty when no site URL is configured in CapillaryLoyaltySetup.
        baseUrl = RestRequest.formatBaseURL(setup.getRedemptionScreenUrl());
        username = setup.getUsername();
        // The stored value is the result of CapillaryUtils.getMd5Password and is sent in the query
        // string by loadPage.
        password = CapillaryUtils.getMd5Password(setup.getPassword());

        browserControl = new BrowserControl();
        // JxBrowser runs this callback for each loaded frame before the page's own scripts, so the
        // page can find window.storeportal as soon as it starts.
        browserControl.getBrowser().set(InjectJsCallback.class, params -> {
            //Set the Javascript object that allows the redemption details to be send back
            JsObject value = (JsObject) params.frame().executeJavaScript("window");
            // A fresh bridge is attached on every injection, and only its @JsAccessible methods
            // can be called from the page.
            value.putProperty("storeportal", new JavaBridge());
            //Allow the page to carry on
            return InjectJsCallback.Response.proceed();
        });

        browserControl.getBrowser().on(TitleChanged.class, event -> {
            getParentDlg().setTitle(event.browser().title());
        });

        add(browserControl, BorderLayout.CENTER);

        // 600 is used for both the preferred size and the splitter position.
        setPreferredSize(new Dimension(600, 600));
        browserControl.initialiseSplitterPosition(600);
    }

    @Override
    public void destroyPanel() {
        // The null check covers the case where init threw before the browser was created.
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
    }

    @Override
    public void load() {
        loadPage();
    }

    /**
     * The URL is rebuilt on every load from the current card and total, for example
     * base?till=U&password=P&externalId=CARD&balanceAmount=12.5.
     */
    public void loadPage() {
        String url = baseUrl;
        url += "?till=" + username;
        url += "&password=" + password;
        url += "&externalId=" + getLoyaltyInfo().getCardNo();
        url += "&balanceAmount=" + getTransactionTotal();

        browserControl.loadURL(url);
    }

    /**
     * This returns the raw JSON from the last page callback, or null until the page has called
     * back.
     */
    public String getRedeemRewardJson() {
        return redeemRewardJson;
    }

    public double getPoints() {
        return pointsToBeRedeemed;
    }

    public void setPoints(double points) {
        pointsToBeRedeemed = points;
    }

    public double getPointsBalance() {
        return pointsBalance;
    }

    public void setPointsBalance(double points) {
        pointsBalance = points;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * The page calls this bridge, exposed as window.storeportal, to hand the redemption result
     * back to the panel.
     */
    public class JavaBridge {

        @JsAccessible
        public void memberProfile_redemptiondata(String redeemJson) {
            // The raw JSON is kept before parsing, so it is available even when parsing returns
            // null.
            redeemRewardJson = redeemJson;

            CapillaryRedemption redeemData = CapillaryUtils.loadCapillaryRedemptionData(redeemJson);
            if (redeemData != null) {
                // Amount, points and balance change only for redeemable data; otherwise they keep
                // their earlier values, which are 0 on a new panel.
                if (redeemData.isRedeemable) {
                    setAmount(redeemData.maxAmountCanBeRedeemed);
                    setPoints(redeemData.pointsToBeRedeemed);
                    setPointsBalance(redeemData.currentPointsBalance);
                }

                // The coupon is taken whether or not the points are redeemable.
                if (redeemData.couponCode != null) {
                    setCouponCode(redeemData.couponCode);
                }
            }

            // The dialog is accepted on every callback, including when parsing fails.
            getParentDlg().okDialog();
        }

    }
}
