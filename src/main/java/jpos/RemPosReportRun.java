package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSetMetaData;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ReceiptPrinter.PrintReceipt;
import ReceiptPrinter.StoreDetails;
import jpos.basscom.components.ToServ;
import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;

/**
 * Runs a report defined by a GENREP row with the selections made in RemPosReport, then shows it
 * (preview) or prints it on the receipt printer.
 *
 * The command (sComSend) holds, separated by \u0003: member, number of options, GENREPIDX,
 * the where clause of the selections, the readable selections, then 1/0 for each option.
 *
 * A report with a REPNAME is run at Head Office by the online report provider, which returns the
 * report text. A report without a REPNAME but with a BLOBIDX is run on the till: its BLOBTEXT is a
 * SELECT on the local database in which #WHERE# is replaced by the where clause, #MEMIDX# by the
 * member and #OPT1#, #OPT2#... by 1/0 for the options; the rows are laid out in columns.
 * In the report text \u0003 also ends a line, and the receipt printer codes (~L, ~B, ...) are
 * hidden in the preview.
 */
public class RemPosReportRun extends JDialog {

    private static final String SEP = "\u0003";

    Connection conn;
    ToServ toserv;
    String title;
    StringBuffer sComSend;
    int action;
    long nGenRepIdx;
    long nMemidx;
    String reportText = null;

    JPanel buttonsPanel = new JPanel();
    PosScrollPane reportScroll = new PosScrollPane();
    JTextArea taReport = new JTextArea();
    DialogButton jbPrint = new DialogButton("");
    DialogButton jbClose = new DialogButton("");

    public RemPosReportRun(Connection conn, Frame parent, boolean modal, ToServ toserv, String title,
            StringBuffer sComSend, int action, long genRepIdx, long memidx) {
        super(parent, title, modal);
        this.conn = conn;
        this.toserv = toserv;
        this.title = title;
        this.sComSend = sComSend;
        this.action = action;
        this.nGenRepIdx = genRepIdx;
        this.nMemidx = memidx;
        try {
            jbInit();
            runReport();
            taReport.setText(previewText());
            taReport.setCaretPosition(0);
            pack();
            PosUtils.centreWindow(this);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        taReport.setEditable(false);
        taReport.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        reportScroll.setPreferredSize(new Dimension(650, 500));
        reportScroll.getViewport().add(taReport, null);

        jbPrint.setText(StoreParams.res.getString("Alt_P_Print"));
        jbClose.setText(StoreParams.res.getString("Close"));
        jbPrint.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPrint();
            }
        });
        jbClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Close();
            }
        });
        buttonsPanel.add(jbPrint);
        buttonsPanel.add(jbClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(reportScroll, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * Gets the report text from Head Office or from the local database.
     */
    void runReport() {
        String repName = "";
        long blobIdx = 0;
        try (SqlQuery sql = new SqlQuery(conn, "SELECT REPNAME, COALESCE(BLOBIDX, 0) FROM GENREP WHERE GENREPIDX = " + nGenRepIdx)) {
            if (sql.next()) {
                repName = StringUtils.nullToEmpty(sql.getString(1)).trim();
                blobIdx = sql.getLong(2);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return;
        }

        try {
            if (repName.length() > 0) {
                if (toserv != null && toserv.getStatus(conn) == ToServ.OFFLINE) {
                    DlgMessage.showMessage(this, SP.getRS("Report_Needs_Head_Office", title), StoreParams.res.getString("Offline"), 1);
                    return;
                }
                reportText = SP.sParams.OnlineReportProvider.executeAndReturnReport(repName, sComSend.toString());
            } else if (blobIdx != 0) {
                reportText = runLocalReport(Utils.getBLOBText(conn, blobIdx));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, Utils.stringWrap(e.getMessage() == null ? e.toString() : e.getMessage(), 100, false),
                    StoreParams.res.getString("Error"), 1);
            return;
        }

        if (reportText != null) {
            reportText = reportText.replace("\r\n", "\n").replace(SEP, "\n");
        }
        if (StringUtils.isNullOrEmpty(reportText) || reportText.trim().length() == 0) {
            reportText = null;
            DlgMessage.showMessage(this, SP.getRS("Report_No_Data", title), title, 1);
        }
    }

    /**
     * Runs the SELECT of a till report and lays its rows out in columns under a heading.
     */
    String runLocalReport(String select) throws Exception {
        if (StringUtils.isNullOrEmpty(select))
            return null;
        String[] parts = sComSend.toString().split(SEP, -1);
        String where = parts.length > 3 && parts[3].trim().length() > 0 ? parts[3] : "1=1";
        String readable = parts.length > 4 ? parts[4].trim() : "";
        int nOpts = parts.length > 1 ? PosUtils.intVal(parts[1]) : 0;

        String sql = select.replace("#WHERE#", where).replace("#MEMIDX#", String.valueOf(nMemidx));
        for (int i = 1; i <= nOpts; i++) {
            String opt = parts.length > 4 + i ? parts[4 + i] : "0";
            sql = sql.replace("#OPT" + i + "#", opt);
        }

        java.util.Vector<String[]> rows = new java.util.Vector<String[]>();
        int[] widths;
        boolean[] numeric;
        try (SqlQuery query = new SqlQuery(conn, sql)) {
            ResultSetMetaData md = query.getMetaData();
            int cols = md.getColumnCount();
            widths = new int[cols];
            numeric = new boolean[cols];
            String[] head = new String[cols];
            for (int c = 0; c < cols; c++) {
                head[c] = md.getColumnLabel(c + 1);
                widths[c] = head[c].length();
                int type = md.getColumnType(c + 1);
                numeric[c] = type == java.sql.Types.NUMERIC || type == java.sql.Types.DECIMAL || type == java.sql.Types.INTEGER
                        || type == java.sql.Types.BIGINT || type == java.sql.Types.SMALLINT || type == java.sql.Types.DOUBLE
                        || type == java.sql.Types.FLOAT || type == java.sql.Types.REAL;
            }
            rows.add(head);
            while (query.next()) {
                String[] row = new String[cols];
                for (int c = 0; c < cols; c++) {
                    row[c] = StringUtils.nullToEmpty(query.getString(c + 1)).trim();
                    widths[c] = Math.max(widths[c], row[c].length());
                }
                rows.add(row);
            }
        }
        if (rows.size() <= 1)
            return null;

        StringBuilder sb = new StringBuilder();
        sb.append(title).append("\n");
        if (readable.length() > 0)
            sb.append(readable).append("\n");
        sb.append("\n");
        for (int r = 0; r < rows.size(); r++) {
            String[] row = rows.elementAt(r);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.length; c++) {
                if (c > 0)
                    line.append(' ');
                String pad = repeat(' ', widths[c] - row[c].length());
                line.append(numeric[c] ? pad + row[c] : row[c] + pad);
            }
            sb.append(rtrim(line.toString())).append("\n");
            if (r == 0) {
                int len = 0;
                for (int c = 0; c < widths.length; c++)
                    len += widths[c] + (c > 0 ? 1 : 0);
                sb.append(repeat('-', len)).append("\n");
            }
        }
        return sb.toString();
    }

    private static String repeat(char ch, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(ch);
        return sb.toString();
    }

    private static String rtrim(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ')
            end--;
        return s.substring(0, end);
    }

    /**
     * The report text without the receipt printer codes.
     */
    String previewText() {
        if (reportText == null)
            return "";
        return reportText.replaceAll("~[A-Za-z]", "");
    }

    /**
     * Prints the report on the receipt printer.
     */
    public void doPrint() {
        if (reportText == null)
            return;
        this.setCursor(StoreParams.waitCursor);
        try (PrintReceipt r = new PrintReceipt(StringUtils.nullToEmpty(StoreDetails.getString("printerport")),
                StringUtils.nullToEmpty(StoreDetails.getString("printerfont")))) {
            r.PrintString(PrintReceipt.jLeft);
            r.PrintString(PrintReceipt.fontANormal);
            String text = reportText.endsWith("\n") ? reportText : reportText + "\n";
            r.PrintString(text);
            r.FeedAndCut();
        } catch (Exception e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, String.valueOf(e.getMessage()), StoreParams.res.getString("Error_printing"), 0);
        } finally {
            this.setCursor(StoreParams.normalCursor);
        }
    }

    /**
     * Ends the run: closes the preview if it is showing.
     */
    public void Close() {
        setVisible(false);
        dispose();
    }

    @Override
    public void setVisible(boolean b) {
        // nothing to preview when the report gave no text
        if (b && reportText == null)
            return;
        super.setVisible(b);
    }
}
