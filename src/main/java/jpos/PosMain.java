package jpos;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the POS: reads the till settings (jpos.properties, through Settings), opens the store
 * parameters on the local database, and opens the default screen, asking for a sign in.
 */
public class PosMain {

    /**
     * The XML factory properties come first, so they are set before anything else in the program
     * loads XML.
     */
    public static void main(String[] args) {
        // HashCache needs Oracle's xmlparserv2 on the class path; keep the JDK's own JAXP factories as the defaults
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        // Every screen reads SP.sParams, so a failure here shows the error and ends with status 1
        // before any screen is built.
        try {
            // the constructor sets SP.sParams itself while it loads; set it again for clarity
            SP.sParams = new StoreParams();
        } catch (Exception e) {
            PosUtils.logError(e);
            // Falls back to toString so the dialog is never blank when the exception has no
            // message.
            JOptionPane.showMessageDialog(null, e.getMessage() == null ? e.toString() : e.getMessage(), "jpos",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // The screens and the start-up recovery run on the Swing event thread, after the store
        // parameters are loaded.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PosMenuController menu = PosMenuController.getInstance();
                PosFrame frame = menu.openFrame(menu.defaultFrame, false, null);
                // openFrame has already told the user why the screen could not be opened.
                if (frame == null) {
                    System.exit(1);
                }
                // the web orders to pack, shown in each screen's header
                SP.sParams.getOrderCountListener().start();
                frame.isLoggedIn(true);
                // payments left unfinished when the till stopped: EFTPOS reversals, Afterpay's own recovery, Openpay and Zip reversals
                jpos.pay.PayUtils.recoverIncompleteEftpos(frame);
                jpos.pay.afterpay.AfterpayGateway.initialise();
                reverseIncompleteGatewayPayments();
            }
        });
    }

    /**
     * At start-up: the Openpay and Zip payments of sales left unfinished are reversed at their gateways (those set up).
     */
    static void reverseIncompleteGatewayPayments() {
        // Each gateway has its own try, so an Openpay failure is only logged and Zip is still
        // reversed.
        try {
            if (SP.sParams.getOpenpay() != null)
                SP.sParams.getOpenpay().ReverseIncompleteOpenpayTrans();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        try {
            if (SP.sParams.getZipPay() != null)
                SP.sParams.getZipPay().ReverseIncompleteZipTrans();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }
}
