/*
 * Shows one customer order as HTML in an embedded browser component. Two templates are read from
 * classpath resources when each panel is created, one for customer pickup orders and one for
 * despatch orders. loadOrder fills the chosen template's tokens with HTML-escaped order fields and
 * loads the result, and clearOrder shows an empty page. close releases the browser's objects.
 */
package jpos.custorder.outstanding;

import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.PosUtils;
import jpos.browser.BrowserControl;
import jpos.labelprinting.TemplateParser;
import jpos.ui.Colours;

public class OrderPanel extends JPanel implements AutoCloseable {
    private BrowserControl browserControl;
    /**
     * Field initializers run before the constructor body, so both templates are in memory before
     * the browser is created; a failed read leaves a short error page in their place.
     */
    private String despatchTemplate = loadTemplate("despatchOrderTemplate.html");
    private String pickupTemplate = loadTemplate("pickupOrderTemplate.html");

    public OrderPanel(){
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createLineBorder(Colours.GREY));

        browserControl = new BrowserControl();

        // Register callback for mailto links to make sure they're handled by the default application.
        browserControl.getBrowser().navigation().set(StartNavigationCallback.class, (StartNavigationCallback) params -> {
            // mailto links go to the desktop mail client and the browser navigation is ignored, so
            // the page stays as it is; every other URL navigates normally.
            if (params.url().startsWith("mailto:") && Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop != null) {
                    try {
                        URI uri = new URI(params.url());
                        desktop.mail(uri);
                    } catch (Exception e){
                    }
                }
                return StartNavigationCallback.Response.ignore();
            }
            return StartNavigationCallback.Response.start();
        });

        add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void close() {
        if (browserControl != null)
        {
            browserControl.disposeBrowserObjects();
        }
    }

    public void loadOrder(CustomerOrder order) {
        TemplateParser parser = new TemplateParser(order.getOrderType() == OrderType.CustomerPickup ? pickupTemplate : despatchTemplate);
        parser.replaceToken("orderType", escapeHTML(order.getOrderTypeString()));
        parser.replaceToken("orderStatus", escapeHTML(order.getOrderStatusString()));
        parser.replaceToken("transNum", escapeHTML(order.getTransNum()));
        parser.replaceToken("custOrderNum", escapeHTML(order.getCustOrderNum()));
        parser.replaceToken("docketNum", escapeHTML(order.getDocketNum()));
        parser.replaceToken("orderDate", escapeHTML(order.getOrderDateString()));
        parser.replaceToken("customer", escapeHTML(order.getCustomer()));
        parser.replaceToken("phone", escapeHTML(order.getPhone()));
        parser.replaceToken("mobile", escapeHTML(order.getMobile()));
        parser.replaceToken("email", escapeHTML(order.getEmail()));
        parser.replaceToken("address", escapeHTML(order.getAddress()));
        // Numeric quantities are converted directly and need no escaping.
        parser.replaceToken("qtyToPack", Long.toString(order.getQtyToPack()));
        // Quantity ready for pickup is the outstanding total less what is still to pack, so 5
        // outstanding with 2 to pack gives 3.
        parser.replaceToken("qtyReadyForPickup", Long.toString(order.getTotalOutstandingQty() - order.getQtyToPack()));
        parser.replaceToken("carrier", escapeHTML(order.getCarrier()));
        parser.replaceToken("serviceType", escapeHTML(order.getServiceType()));
        parser.replaceToken("sla", escapeHTML(order.getSLA()));

        browserControl.loadHTML(parser.toString());
    }

    public void clearOrder() {
        browserControl.loadHTML("<html />");
    }

    public static String escapeHTML(String string) {
        // "&" must be replaced first so the entities added by later steps are not escaped again.
        // Newlines become <br /> last so that tag keeps its angle brackets, and "a<b\nc" becomes
        // "a&lt;b<br />c".
        return string.replaceAll("&", "&amp;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;")
                .replaceAll("\n", "<br />");
    }

    private static String loadTemplate(String file) {
        StringBuffer fileData = new StringBuffer();
        // A missing resource makes getResource return null, so openStream throws and the catch
        // logs it and returns the fallback page.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(OrderPanel.class.getResource("/jpos/custorder/outstanding/" + file).openStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line is ended with \n again, since readLine strips line endings.
                fileData.append(line);
                fileData.append("\n");
            }
            return fileData.toString();
        } catch (Exception e) {
            PosUtils.logError(e);
            return "<html><body><span>Unable to load template.</span></body></html>";
        }
    }
}
