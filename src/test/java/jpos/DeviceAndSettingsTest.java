package jpos;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import jpos.display.device.PosSaleDisplayDevice;
import jpos.pay.PayUtils;

import org.junit.Test;

/**
 * The till's devices and seeded settings: an EFTPOS payment the till stopped in is offered for reversal, the sales
 * screen's icons are drawn and clickable, a sale goes through with the customer display setting on and no display,
 * and the Zip and Openpay requests carry the seeded gateway settings.
 */
public class DeviceAndSettingsTest {

    @Test
    public void anEftposPaymentTheTillStoppedInIsOfferedForReversal() throws Exception {
        FrSales f = TenderTest.sales();
        // the last sale's VHIDX, so only headers made by this test are looked at
        long before = Ui.lastVhidx();
        TenderTest.scan(f, SalesTest.MUG);
        List<String> offered = new ArrayList<>();
        try {
            // 5.00 of the 12.50 is paid by EFTPOS, then the till stops: the sale is never written. At the next start the
            // recovery finds the payment and the terminal reverses it
            Ui.runOnce(() -> TenderTest.payButton(f).doClick(), w -> {
                Ui.button(w, SP.getRS("F2_tender")).doClick();
                // recovery runs while the tender window is still open, as if the till had stopped
                // mid-payment; dispose then drops that window
                PayUtils.recoverIncompleteEftpos(f);
                w.dispose();
            }, TenderTest.payType(TenderTest.EFTPOS), TenderTest.type("5"), w -> {
                offered.add(Ui.describe(w));
                Ui.button(w, SP.getRS("Process")).doClick();
            });
            assertEquals(List.of("EFTRecoveryDlg \"" + SP.getRS("eftpos_recovery") + "\""), offered);
            long vhidx = (Long) SalesMoreTest.one("SELECT VHIDX FROM RET_TRANH WHERE VHIDX > ? AND COMPLETE = 0", before);
            // the 5.00 EFTPOS payment (503) and its reversal
            assertEquals("503 5.00, 503 -5.00", Ui.payments(vhidx));
            assertEquals(0, TenderTest.number("SELECT \"ACTIVE\" FROM RET_TRANH WHERE VHIDX = " + vhidx), 0);
        } finally {
            // deactivates any incomplete sale left, even on failure, so later tests do not recover
            // it
            TenderTest.update("UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX > " + before + " AND COMPLETE = 0");
            Ui.run(() -> f.voidTrans(false));
        }
    }

    @Test
    public void theLoyaltyGiftAndCouponIconsAreDrawnAndTheLoyaltyAndCouponIconsOpenTheirDialogs() throws Exception {
        FrSales f = TenderTest.sales();
        PaSales body = (PaSales) f.paBody;
        assertTrue(body.lGift.getIcon().getIconWidth() > 0);
        List<String> shown = new ArrayList<>();
        try {
            // the loyalty card's customer shows the rewards icon, and the coupon icon as coupons are redeemed (SYSPARAM 805)
            TenderTest.scan(f, "LPTS15001");
            for (JLabel icon : List.of(body.lRewards, body.lCoupons))
                Ui.run(() -> {
                    assertTrue(icon.isShowing() && icon.getWidth() > 0 && icon.getIcon().getIconWidth() > 0);
                    // a single click at (5, 5) inside the icon
                    icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
                }, w -> {
                    shown.add(((java.awt.Dialog) w).getTitle());
                    Ui.button(w, SP.getRS("Cancel")).doClick();
                });
        } finally {
            Ui.run(() -> f.voidTrans(false));
        }
        assertEquals(List.of(SP.getRS("Loyalty_Redemption"), SP.getRS("Coupons_DlgApplyCoupon_Title")), shown);
    }

    @Test
    public void aSaleIsScannedPaidAndPrintedWithTheCustomerDisplayOnAndNoDisplay() throws Exception {
        FrSales f = TenderTest.sales();
        // the till setting displayDevice names a display, as StoreParams.loadDevices reads it; none answers (JCP)
        SP.sParams.displayDeviceName = "LineDisplay";
        SP.sParams.useDisplayDevice = true;
        SP.sParams.displayDevice = new PosSaleDisplayDevice(SP.sParams);
        try {
            TenderTest.scan(f, SalesTest.TEE);
            TenderTest.scan(f, SalesTest.MUG);
            assertEquals(2, ((PaSales) f.paBody).tblStyles.getRowCount());
            SalesMoreTest.payCash(f, "42.45");
            assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
            assertTrue(TenderTest.docket(SP.sParams.currVal("XRET_TRANH")).contains("42.45"));
        } finally {
            // restored so other tests run without a display
            SP.sParams.displayDeviceName = "";
            SP.sParams.useDisplayDevice = false;
            SP.sParams.displayDevice = null;
        }
    }

    @Test
    public void theZipAndOpenpayRequestsCarryTheSeededUrlAndKey() throws Exception {
        FrSales f = TenderTest.sales();
        TenderTest.scan(f, SalesTest.MUG);
        try {
            Ui.runOnce(() -> TenderTest.payButton(f).doClick(), TenderTest.tenderThenCancel(), TenderTest.payType(TenderTest.ZIP),
                Ui.press(SP.getRS("OK")), TenderTest.type("ABC123"), Ui.message());
            Ui.runOnce(() -> TenderTest.payButton(f).doClick(), TenderTest.tenderThenCancel(), TenderTest.payType(TenderTest.OPENPAY),
                Ui.press(SP.getRS("OK")), TenderTest.type("4000"), Ui.message());
        } finally {
            Ui.run(() -> f.voidTrans(false));
        }
        String zip = lastRequest("zip", "Zip Payment Request"), openpay = lastRequest("openpay", "Openpay Payment Request");
        assertTrue(zip, zip.contains("\"ApiUrl\": \"http://127.0.0.1:14080/zip\"")
            && zip.contains("\"ApiKey\": \"" + PosUtils.HashData("zip-test-key") + "\""));
        assertTrue(openpay, openpay.contains("\"ApiUrl\": \"http://127.0.0.1:14080/openpay\"")
            && openpay.contains("\"Password\": \"" + PosUtils.HashData("openpay-test-key") + "\""));
    }

    /** the last request logged in the gateway's rolling log (logs/<name>_0.log) */
    static String lastRequest(String name, String heading) throws Exception {
        // _0 is the current file of the rolling log
        String log = new String(Files.readAllBytes(new File(SP.sParams.getLogpath(), name + "_0.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(name + " request not logged", log.contains(heading));
        // from the last heading on, so only the latest request is returned
        return log.substring(log.lastIndexOf(heading));
    }
}
