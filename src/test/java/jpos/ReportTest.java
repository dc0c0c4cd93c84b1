package jpos;

import static jpos.Ui.choose;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ReceiptPrinter.StoreDetails;
import jpos.labelprinting.BulkLabelPrintDlg;
import jpos.labelprinting.LabelPrintingDlg;
import jpos.labelprinting.ScanLabelPrintDlg;
import jpos.searchfields.BarcodeSearchField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The till's own functions of the Functions menu (labels, reports, open till, budget, password, slide show), the
 * AvaTax tax lookup of a sale and the image printer run from the command line.
 */
public class ReportTest {

    static PosFrame screen() throws Exception {
        return Ui.open(4, "MANAGER", "9999");
    }

    /** clicks the Functions menu item with the text of the key */
    static Runnable menu(PosFrame f, String key) {
        return () -> {
            for (int i = 0; i < f.menuFunc.getItemCount(); i++) {
                JMenuItem item = f.menuFunc.getItem(i);
                if (item != null && SP.getRS(key).equals(item.getText())) {
                    item.doClick();
                    return;
                }
            }
            fail("no Functions item " + SP.getRS(key));
        };
    }

    /** notes the class of the dialog, then answers it */
    static Consumer<Window> at(List<Class<?>> seen, Consumer<Window> then) {
        return w -> {
            seen.add(w.getClass());
            then.accept(w);
        };
    }

    static String printer() throws Exception {
        return new String(Files.readAllBytes(new File(StoreDetails.getString("printerport")).toPath()), "Cp437");
    }

    static void lineStatus(int status) throws Exception {
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE STOREPARAMS SET LINE_STATUS = ?", status);
    }

    // ---- labels

    @Test
    public void aShelfLabelIsWrittenFromTheShippedTemplate() throws Exception {
        PosFrame f = screen();
        File out = new File(Settings.getString("labelPrinter", "labels.prn"));
        int before = out.exists() ? Files.readAllBytes(out.toPath()).length : 0;
        Ui.messages.clear();
        Ui.run(menu(f, "Label_Printing"), w -> {
            BarcodeSearchField barcode = Ui.find(w, BarcodeSearchField.class, c -> true);
            barcode.setText("9300000001113");
            barcode.postActionEvent();
            Ui.button(w, SP.getRS("Alt+P_Print")).doClick();
        }, Ui.message(), Ui.press(SP.getRS("Close")));
        assertEquals(SP.getRS("Label_Printing") + ": " + SP.getRS("Label_Print_X_label_sent_to_printer", "1"), Ui.messages.get(0));
        String label = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).substring(before);
        if (before == 0)
            out.delete(); // the till's default label printer file, made by the test
        assertTrue(label, label.contains("^FDClassic Tee^FS"));
        assertTrue(label, label.contains("^FDTEE100 BLK M^FS"));
        assertTrue(label, label.contains("^FD$29.95^FS"));
        assertTrue(label, label.contains("^FD930000000111^FS"));
        assertTrue(label, label.contains("^PQ1"));
        assertFalse(label, label.contains("{") || label.contains("WAS"));
    }

    @Test
    public void theScanDialogPrintsTheLabelOfEachScan() throws Exception {
        PosFrame f = screen();
        File out = new File(Settings.getString("labelPrinter", "labels.prn"));
        int before = out.exists() ? Files.readAllBytes(out.toPath()).length : 0;
        Ui.run(menu(f, "Label_Printing"), Ui.press(SP.getRS("Label_Print_Scan_Button")), w -> {
            BarcodeSearchField barcode = Ui.find(w, BarcodeSearchField.class, c -> true);
            barcode.setText("9300000002110");
            barcode.postActionEvent();
            // the dialog's queue prints in the background: close it once the label is out
            new Thread(() -> {
                for (int i = 0; i < 100 && out.length() == before; i++)
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                SwingUtilities.invokeLater(() -> Ui.button(w, SP.getRS("Close")).doClick());
            }).start();
        });
        String label = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).substring(before);
        if (before == 0)
            out.delete(); // the till's default label printer file, made by the test
        assertTrue(label, label.contains("^FDCoffee Mug^FS") && label.contains("^FDMUG200 WHT ^FS") && label.contains("^FD$12.50^FS"));
    }

    @Test
    public void theLabelDialogsOpenOneAnotherAndBulkNeedsHeadOffice() throws Exception {
        PosFrame f = screen();
        List<Class<?>> seen = new ArrayList<>();
        Ui.messages.clear();
        Ui.run(menu(f, "Label_Printing"),
                at(seen, Ui.press(SP.getRS("Label_Print_Scan_Button"))),
                at(seen, Ui.press(SP.getRS("Label_Print_Single_Button"))),
                at(seen, Ui.press(SP.getRS("Label_Print_Bulk_Button"))),
                Ui.message(),
                at(seen, Ui.press(SP.getRS("Close"))));
        assertEquals(List.of(LabelPrintingDlg.class, ScanLabelPrintDlg.class, LabelPrintingDlg.class, LabelPrintingDlg.class), seen);
        assertEquals(SP.getRS("Offline") + ": " + SP.getRS("must_be_online"), Ui.messages.get(0));

        seen.clear();
        lineStatus(1);
        try {
            Ui.run(menu(f, "Label_Printing"),
                    at(seen, Ui.press(SP.getRS("Label_Print_Bulk_Button"))),
                    at(seen, Ui.press(SP.getRS("Close"))));
        } finally {
            lineStatus(0);
        }
        assertEquals(List.of(LabelPrintingDlg.class, BulkLabelPrintDlg.class), seen);
    }

    // ---- reports

    @Test
    public void theReportsListRunsATillReportWithItsOption() throws Exception {
        PosFrame f = screen();
        String[] text = new String[2];
        List<Class<?>> seen = new ArrayList<>();
        Ui.run(menu(f, "Reports"), w -> {
            JList<?> list = Ui.find(w, JList.class, c -> true);
            text[0] = list.getModel().getSize() + ":" + list.getModel().getElementAt(0) + "," + list.getModel().getElementAt(1);
            choose("Price List").accept(w);
        }, at(seen, Ui.press(SP.getRS("Alt_V_Preview"))), at(seen, w -> {
            text[1] = Ui.find(w, JTextArea.class, c -> true).getText();
            Ui.press(SP.getRS("Close")).accept(w);
        }), at(seen, Ui.press(SP.getRS("Cancel"))));
        assertEquals("2:Price List,Store Sales", text[0]);
        assertEquals(List.of(RemPosReport.class, RemPosReportRun.class, RemPosReport.class), seen);
        assertTrue(text[1], text[1].startsWith("Price List\n"));
        assertTrue(text[1], text[1].matches("(?s).*\nTEE100 +Classic Tee +M +29.95\n.*"));
        assertTrue(text[1], text[1].matches("(?s).*\nMUG200 +Coffee Mug +12.50\n.*"));
        assertFalse(text[1], text[1].contains("SUNDRY")); // the option to include till products is off
    }

    @Test
    public void aTillReportPrintsWithItsOptionTicked() throws Exception {
        PosFrame f = screen();
        Ui.run(menu(f, "Reports"), choose("Price List"), w -> {
            ((RemPosReport) w).optionsTable.setCellValueAt("true", 0, "colVal");
            Ui.button(w, SP.getRS("Alt_P_Print")).doClick();
            Ui.button(w, SP.getRS("Cancel")).doClick();
        });
        String docket = printer();
        assertTrue(docket, docket.contains("Price List\n"));
        assertTrue(docket, docket.matches("(?s).*\nSUNDRY +Sundry +VARIANCE +0.00\n.*"));
    }

    @Test
    public void aHeadOfficeReportIsRefusedOffline() throws Exception {
        PosFrame f = screen();
        Ui.messages.clear();
        Ui.run(menu(f, "Reports"), choose("Store Sales"), Ui.press(SP.getRS("Alt_P_Print")), Ui.message(),
                Ui.press(SP.getRS("Cancel")));
        assertEquals(SP.getRS("Offline") + ": " + SP.getRS("Report_Needs_Head_Office", "Store Sales"), Ui.messages.get(0));
    }

    // ---- open till, budget, password, slide show

    @Test
    public void openTillPrintsItsDocketAndOpensTheDrawer() throws Exception {
        PosFrame f = screen();
        Ui.run(menu(f, "Open_Till"));
        String docket = printer();
        assertTrue(docket, docket.contains(SP.getRS("Open_Till")));
        assertTrue(docket, docket.endsWith("\u001Bp\u0000\u0019\u0078"));
    }

    @Test
    public void theBudgetNeedsHeadOffice() throws Exception {
        PosFrame f = screen();
        Ui.messages.clear();
        Ui.run(menu(f, "Budget"), Ui.message());
        assertEquals(SP.getRS("Stop") + ": " + SP.getRS("no_current_budget"), Ui.messages.get(0));
    }

    static Consumer<Window> passwords(String old, String typed, String verify) {
        return w -> {
            List<JPasswordField> fields = new ArrayList<>();
            Ui.find(w, JPasswordField.class, c -> !fields.add(c));
            fields.get(0).setText(old);
            fields.get(1).setText(typed);
            fields.get(1).dispatchEvent(new KeyEvent(fields.get(1), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
            fields.get(2).setText(verify);
            Ui.button(w, SP.getRS("change_pass_button")).doClick();
        };
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndTheNewOnes() throws Exception {
        PosFrame f = screen();
        Ui.messages.clear();
        Ui.run(menu(f, "change_pass_button"), Ui.message(),
                passwords("", "", ""), Ui.message(),
                passwords("1111", "Secret1", "Secret1"), Ui.message(),
                passwords("9999", "Secret1", "Secret2"), Ui.message(),
                passwords("9999", "Secret1", "Secret1"));
        String unsuccessful = SP.getRS("pass_change_unsuccess") + ": ";
        assertEquals(List.of(SP.getRS("password_valid_header") + ": " + SP.getRS("password_valid"),
                unsuccessful + SP.getRS("blank_pass"), unsuccessful + SP.getRS("old_pass_wrong"),
                SP.getRS("pass_missmatch_header") + ": " + SP.getRS("pass_missmatch")), Ui.messages);
        // head office did not answer the change: the password stays
        User manager = new User(SP.sParams);
        assertTrue(manager.attemptLogin("MANAGER", "9999", Security.SALES, true, false));
    }

    @Test
    public void theSlideShowShowsTheImagesOfItsFolder() throws Exception {
        PosFrame f = screen();
        File dir = new File(SP.sParams.slideShowPath);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        SwingUtilities.invokeAndWait(menu(f, "SlideShow"));
        DlgImage show = null;
        for (Window w : Window.getWindows())
            if (w instanceof DlgImage && w.isShowing())
                show = (DlgImage) w;
        assertNotNull(show);
        assertEquals(SP.getRS("SlideShow"), show.getTitle());
        DlgImage shown = show;
        SwingUtilities.invokeAndWait(() -> shown.dispose());
        new File(dir, "a.png").delete();
    }

    @Test
    public void theTillsEftposProviderIsKeptInItsGeneralTillSettings() throws Exception {
        Ui.start();
        assertTrue(SP.sParams.eftpos instanceof bass.eftpos.posnet.PosNetEftpos);
        String key = GeneralTillSettings.SettingsType.EFTPOS.toString();
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM GENERAL_TILL_SETTINGS WHERE SETTINGS_KEY = ?", key);
        try {
            assertEquals("", GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, SP.sParams.conn));
            GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, "adyen", SP.sParams.conn);
            GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, "posnet", SP.sParams.conn);
            assertEquals("posnet", GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, SP.sParams.conn));
        } finally {
            GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, "posnet", SP.sParams.conn);
        }
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) FROM GENERAL_TILL_SETTINGS WHERE SETTINGS_KEY = ?", key)) {
            assertTrue(sql.next());
            assertEquals(1, sql.getInt(1));
        }
    }

    // ---- the image printer from the command line

    @Test
    public void printImageSendsTheImageToThePort() throws Exception {
        File image = File.createTempFile("logo", ".png");
        File port = File.createTempFile("port", ".prn");
        BufferedImage black = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(black, "png", image);
        ProcessBuilder printImage = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "ReceiptPrinter.PrintImage", port.getPath(), image.getPath()).inheritIO();
        assertEquals(0, printImage.start().waitFor());
        byte[] sent = Files.readAllBytes(port.toPath());
        assertTrue(sent.length > 8);
        assertEquals("\u001Ba\u0001", new String(sent, 0, 3, "Cp437")); // centred
        // a file that is no image is left out, and nothing is sent
        Files.write(image.toPath(), "no image".getBytes());
        Files.write(port.toPath(), new byte[0]);
        assertEquals(0, printImage.start().waitFor());
        assertEquals(0, port.length());
        image.delete();
        port.delete();
    }

    // ---- AvaTax

    /** an AvaTax service on this machine; answers every request with the status and body given */
    static HttpServer avaTax(int status, String body, List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(status, answer.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** AvaTax's answer: 8.25% state tax on the one line */
    static final String TAX_ANSWER = "{\"id\":1,\"code\":\"T1\",\"status\":\"Saved\",\"totalAmount\":29.95,\"totalTax\":2.47,"
            + "\"totalTaxCalculated\":2.47,\"addresses\":[],\"lines\":[{\"lineNumber\":\"1\",\"tax\":2.47,\"taxCalculated\":2.47,"
            + "\"details\":[{\"rate\":0.0825,\"tax\":2.47,\"jurisType\":\"STA\"}]}]}";

    static void avaTaxSettings(String account, String url) throws Exception {
        SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE STOREPARAMS SET AVATAX_ACCOUNT = ?, AVATAX_LICENSE = ?, AVATAX_COMPANY_CODE = ?, "
                + "AVATAX_URL = ?", account, account == null ? null : "LICENCE", account == null ? null : "DEMO", url);
    }

    static double[] tax = new double[1];
    static boolean[] taxLookupDisabled = new boolean[1];

    /** scans the item into a sale with the tax looked up (its tax in tax[0]), then voids the sale */
    @SafeVarargs
    static StyleLine sell(Consumer<Window>... handlers) throws Exception {
        FrSales f = (FrSales) Ui.open(1, "MANAGER", "9999");
        boolean extended = SP.sParams.bUsingExtendedTax, lookup = SP.sParams.bUsingTaxLookup;
        SP.sParams.bUsingExtendedTax = SP.sParams.bUsingTaxLookup = true;
        PaSales body = (PaSales) f.paBody;
        StyleLine[] line = new StyleLine[1];
        try {
            Ui.run(() -> {
                body.tfBarcode.setText("9300000001113");
                body.tfBarcode.postActionEvent();
                line[0] = (StyleLine) body.tblStyles.getItemAt(0);
                tax[0] = line[0].getTax();
                taxLookupDisabled[0] = f.isTaxLookupDisabled();
            }, handlers);
        } finally {
            SP.sParams.bUsingExtendedTax = extended;
            SP.sParams.bUsingTaxLookup = lookup;
            Ui.run(() -> f.voidTrans(false, false, true));
            f.setTaxLookupDisabledForTransaction(false);
        }
        return line[0];
    }

    @Test
    public void aSalesTaxIsLookedUpAtTheConfiguredAvaTax() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = avaTax(200, TAX_ANSWER, requests);
        try {
            avaTaxSettings("1100000000", "http://127.0.0.1:" + server.getAddress().getPort());
            StyleLine line = sell();
            assertEquals(2.47 / 29.95 * 100, line.getExtTaxPer(), 0.0001);
            assertEquals(2.47, tax[0], 0.001);
            assertFalse(taxLookupDisabled[0]);
        } finally {
            server.stop(0);
            avaTaxSettings(null, null);
        }
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /api/v2/transactions/create"));
        assertTrue(request, request.contains("\"companyCode\":\"DEMO\"") && request.contains("\"amount\":29.95,") && request.contains("\"itemCode\":\"TEE100.BLK.M\""));
    }

    @Test
    public void aCompletedSaleCommitsItsTaxToAvaTax() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = avaTax(200, TAX_ANSWER, requests);
        FrSales f = (FrSales) Ui.open(1, "MANAGER", "9999");
        boolean extended = SP.sParams.bUsingExtendedTax, lookup = SP.sParams.bUsingTaxLookup;
        try {
            avaTaxSettings("1100000000", "http://127.0.0.1:" + server.getAddress().getPort());
            SP.sParams.bUsingExtendedTax = SP.sParams.bUsingTaxLookup = true;
            PaSales body = (PaSales) f.paBody;
            Ui.run(() -> {
                body.tfBarcode.setText("9300000001113");
                body.tfBarcode.postActionEvent();
            });
            Ui.runOnce(() -> ((PaSalesFoot) f.paFoot).bPayment.doClick(), Ui.press(SP.getRS("F2_tender")), w -> {
                ((JList<?>) Ui.find(w, JList.class, c -> true)).setSelectedValue("CASH", false);
                Ui.button(w, SP.getRS("OK")).doClick();
            }, Ui.press(SP.getRS("OK")));
        } finally {
            SP.sParams.bUsingExtendedTax = extended;
            SP.sParams.bUsingTaxLookup = lookup;
            server.stop(0);
            avaTaxSettings(null, null);
        }
        String commit = requests.get(requests.size() - 1);
        assertTrue(commit, commit.contains("\"type\":\"SalesInvoice\"") && commit.contains("\"commit\":true"));
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("\"code\":\"D001(\\d+)\"").matcher(commit);
        assertTrue(commit, code.find());
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT D.NET, A.TAX, A.JURIS_RATE FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
                + "JOIN AVATAX_SALE_ITEMS_DET A ON A.VSHIDX = D.VSHIDX WHERE H.DOCKET_NUMBER = ? AND H.TILL_NUMBER = ?", code.group(1), SP.sParams.tillnum)) {
            assertTrue(sql.next());
            assertEquals(29.95, sql.getDouble(1), 0.001);
            assertEquals(2.47, sql.getDouble(2), 0.001);
            assertEquals(0.0825, sql.getDouble(3), 0.00001);
            assertFalse(sql.next());
        }
    }

    /** records the failed lookup's message and turns the lookup off for the sale */
    static Consumer<Window> failed() {
        return w -> {
            Ui.messages.add(((java.awt.Dialog) w).getTitle() + ": " + Ui.find(w, jpos.ui.TouchTextArea.class, c -> true).getText());
            Ui.button(w, SP.getRS("Tax_Lookup_Disable")).doClick();
        };
    }

    @Test
    public void aFailedTaxLookupOffersRetryDisableOrClose() throws Exception {
        // no settings
        Ui.messages.clear();
        sell(failed());
        assertEquals(SP.getRS("Tax_Lookup_Failed") + ": " + SP.getRS("AvaTax_Account_Missing") + "\n" + SP.getRS("AvaTax_License_Missing")
                + "\n" + SP.getRS("AvaTax_Company_Code_Missing") + "\n" + SP.getRS("AvaTax_Remote_URL_Missing") + "\n", Ui.messages.get(0));
        assertTrue(taxLookupDisabled[0]); // for this sale

        // the service refuses the request
        List<String> requests = new ArrayList<>();
        HttpServer server = avaTax(400, "{\"error\":{\"code\":\"InvalidAddress\",\"message\":\"The address is not valid.\","
                + "\"details\":[{\"description\":\"Postcode 3000 is not in WA.\"}]}}", requests);
        try {
            avaTaxSettings("1100000000", "http://127.0.0.1:" + server.getAddress().getPort());
            Ui.messages.clear();
            sell(failed());
            assertEquals(SP.getRS("Tax_Lookup_Failed") + ": " + SP.getRS("AvaTax_Exception") + "\nThe address is not valid.\nPostcode 3000 is not in WA.",
                    Ui.messages.get(0));
        } finally {
            server.stop(0);
        }

        // nothing answers at the address
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            avaTaxSettings("1100000000", url);
            Ui.messages.clear();
            sell(failed());
            assertEquals(SP.getRS("Tax_Lookup_Failed") + ": " + SP.getRS("AvaTax_Online_Communication_Error", url, "\n"), Ui.messages.get(0));
        } finally {
            avaTaxSettings(null, null);
        }
    }
}
