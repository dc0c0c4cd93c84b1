/*
 * Shows a small dialog with a "printing" message while a daemon ThreadEODReport prints the report.
 * It waits up to the configured timeout, then reports either a timeout or the error that the
 * thread recorded in a shared IOErrorHandler. The constructor reads the timeout and builds the
 * layout, and PrintEODReport does the work and hides the dialog afterwards.
 */
package ReceiptPrinter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.sql.Connection;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.StoreParams;
import jpos.ui.LabelSubHeading;

public class EODReport extends javax.swing.JDialog {

    JPanel jPanel1 = new JPanel();
    /**
     * Preferred, minimum and maximum sizes all return 400 by 100 pixels, so the layout manager
     * cannot stretch or shrink the label.
     */
    LabelSubHeading jLabel1 = new LabelSubHeading() {

        public Dimension getPreferredSize() {
            return new java.awt.Dimension(400, 100);
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    };
    private Connection conn;
    boolean reprint = false;
    String docknum = "";
    private long nPrinterTimeout = 0;

    BorderLayout borderLayout1 = new BorderLayout();

    public EODReport(Frame parent, String title, boolean modal, Connection conn, String docket_number, boolean preprint) {
        super(parent, title, modal);
        this.conn = conn;
        docknum = docket_number;
        reprint = preprint;
        // The timeout is read once, as seconds, and PrintEODReport multiplies it by 1000 for join.
        // A value of 0 makes join wait with no limit.
        nPrinterTimeout = PosUtils.longVal(StoreDetails.getString("timeout"));

        try {
            jbInit();
            pack();

        } catch (Exception e) {
            PosUtils.logError(e);
        }

    }

    public void close() {
        dispose();
    }

    private void jbInit() throws Exception {
        jPanel1.setLayout(borderLayout1);
        jPanel1.setToolTipText("");
        jPanel1.setMinimumSize(new java.awt.Dimension(400, 100));

        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(jPanel1);
        jPanel1.add(jLabel1, BorderLayout.WEST);
        setSize(400, 100);
        PosUtils.centreWindow(this);
    }

    public boolean PrintEODReport() {
        setVisible(true);
        IOErrorHandler errorHandler = new IOErrorHandler();
        // Paints the dialog and the label directly, so the message is drawn before this thread
        // blocks in join.
        paint(getGraphics());
        jLabel1.setText(StoreParams.res.getString("Printing_Report"));
        jLabel1.paint(jLabel1.getGraphics());

        ThreadEODReport eod = new ThreadEODReport(conn, docknum, reprint, errorHandler);
        // Making the thread a daemon means a print thread still running after the timeout does not
        // keep the JVM alive.
        eod.setDaemon(true);
        eod.start();
        try {
            // Blocks for at most nPrinterTimeout seconds. An interrupt is logged, and the code
            // then falls through to the checks below.
            eod.join(nPrinterTimeout * 1000);
        } catch (InterruptedException e) {
            PosUtils.logError(e);
        }

        // A thread still alive here means the wait timed out, and the thread is left running.
        // Otherwise, any error the handler recorded is shown, with a newline and the error message
        // passed as the two format arguments.
        if (eod.isAlive()) {
            // printing did not finish before the timeout
            DlgMessage.showMessage(EODReport.this,
                    StoreParams.res.getString("Error_printing_message"),
                    StoreParams.res.getString("Error_printing"), 0);
        } else if (errorHandler.isError()) {
            DlgMessage.showMessage(EODReport.this,
                    MessageFormat.format(
                            StoreParams.res.getString("error_creating_receipt_new"),
                            "\n", errorHandler.getErrorMessage()),
                    StoreParams.res.getString("Error"), 0);

        }

        setVisible(false);
        // Returns true in every case. The outcome reaches the user only through the message
        // dialogs.
        return true;
    }

}
