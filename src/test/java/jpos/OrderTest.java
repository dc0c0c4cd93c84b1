/*
 * Drives customer orders on frame 12: entering a kit, and the scan-pack dialog that stands between
 * the payment button and the payment. It also checks the outstanding-orders panel, which is fed by
 * an answer built in ordersToPack. The static helpers open the frame, scan into the sale, attach a
 * stored customer, scan inside the pack dialog and read the packed quantity of each line. Each
 * test voids its sale or refreshes the order count at the end, so that the next test starts from
 * an empty frame and no orders to pack.
 */
package jpos;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.text.JTextComponent;

import jpos.custorder.scanpack.DlgScanPack;
import jpos.pay.CustOrderPaymentDlg;
import jpos.searchfields.BarcodeSearchField;

import org.junit.Test;

/**
 * Customer orders on frame 12, the despatch side: kit entry, and the scan-pack that a pick-up order goes through
 * before its payment. The outstanding-orders queue is read from head office only (online query outst_web_orders).
 */
public class OrderTest {

    /**
     * The barcodes of a coffee mug and a medium tee.
     */
    static final String MUG = "9300000002110", TEE_M = "9300000001113";

    /**
     * The frame is opened under the MANAGER login.
     */
    static FrSales orders() throws Exception {
        return (FrSales) Ui.open(12, "MANAGER", "9999");
    }

    static void scan(FrSales f, String barcode) throws Exception {
        PaSales body = (PaSales) f.paBody;
        Ui.run(() -> { body.tfBarcode.setText(barcode); body.tfBarcode.postActionEvent(); });
    }

    /** attaches the seeded customer Jane Citizen as the person lookup of the till gives her */
    static void attachJane(FrSales f) throws Exception {
        // The person record with key 1001 is read from the till's local store and set as the
        // order's customer.
        org.jdom.Element person = XMLLocal.getElement(SP.sParams.conn, "person", "1001");
        Ui.run(() -> f.setPerson(person));
    }

    /** scans a barcode in the scan-pack dialog */
    static Consumer<Window> packScan(String barcode) {
        return w -> {
            // The first text field that is showing is used, so a field that is not on screen is
            // not the one scanned into.
            BarcodeSearchField field = Ui.find(w, BarcodeSearchField.class, c -> c.isShowing());
            field.setText(barcode);
            field.postActionEvent();
        };
    }

    /**
     * The result is in table order, one value per line, for example [1.0] after one mug is fully
     * packed.
     */
    static List<Double> packed(FrSales f) {
        List<Double> packed = new ArrayList<>();
        for (StyleLine line : ((PaSales) f.paBody).tblStyles.getStyleLines())
            packed.add(line.getPackedQty());
        return packed;
    }

    static void clear(FrSales f) throws Exception {
        Ui.run(() -> f.voidTrans(false));
    }

    @Test
    public void kitEntryAddsTheProductsOfTheKitToTheOrder() throws Exception {
        FrSales f = orders();
        PaSalesFoot foot = (PaSalesFoot) f.paFoot;
        String[] kit = new String[1];
        // The kit dialog's preselected entry is recorded before OK is pressed, to show which kit
        // was entered.
        Ui.run(() -> foot.bKit.doClick(), w -> {
            kit[0] = String.valueOf(Ui.find(w, javax.swing.JList.class, c -> true).getSelectedValue());
            Ui.press(SP.getRS("OK")).accept(w);
        });
        assertEquals("Tee and Mug Pack", kit[0]);
        List<Long> skus = new ArrayList<>();
        for (StyleLine line : ((PaSales) f.paBody).tblStyles.getStyleLines())
            skus.add(line.getSkuidx());
        // Entering a kit adds three lines in this order, ahead of anything scanned.
        assertEquals(List.of(111L, 112L, 211L), skus);
        clear(f);
    }

    @Test
    public void aPickUpOrderIsScannedAndPackedBeforeItsPayment() throws Exception {
        FrSales f = orders();
        scan(f, MUG);
        attachJane(f);
        String[] pickupTotal = new String[1];
        // Payment first opens the scan-pack dialog; only after its OK does the order payment
        // dialog follow, handled by the second handler.
        Ui.run(() -> ((PaSalesFoot) f.paFoot).bPayment.doClick(),
                w -> {
                    assertTrue(w instanceof DlgScanPack);
                    packScan(MUG).accept(w);
                    // the customer takes it now
                    Ui.button(w, SP.getRS("F6_Pick_Up_All")).doClick();
                    Ui.button(w, SP.getRS("OK")).doClick();
                },
                w -> {
                    assertTrue(w instanceof CustOrderPaymentDlg);
                    pickupTotal[0] = Ui.find(w, DecimalField.class, c -> c.isShowing()).getText();
                    Ui.button(w, SP.getRS("Cancel")).doClick();
                });
        // The pick-up total equals the mug's price, because the only line is picked up in full.
        assertEquals("12.50", pickupTotal[0]);
        assertEquals(List.of(1.0), packed(f));
        clear(f);
    }

    @Test
    public void scanPackRefusesWrongAndRepeatedScansAndPartialPacking() throws Exception {
        FrSales f = orders();
        scan(f, MUG);
        scan(f, TEE_M);
        attachJane(f);
        Ui.messages.clear();
        // Handlers answer in turn: two mug scans, where the second is refused as already packed; a
        // barcode not on the order, which is refused; and OK with the tee unpacked, which is
        // refused as partial packing. The dialog then stays open with the packing undone.
        Ui.run(() -> ((PaSalesFoot) f.paFoot).bPayment.doClick(),
                w -> { packScan(MUG).accept(w); packScan(MUG).accept(w); },
                Ui.message(),
                packScan("9300000001120"),
                Ui.message(),
                Ui.press(SP.getRS("OK")),
                Ui.message(),
                w -> {
                    // the partial pack was undone: nothing is packed now
                    assertTrue(w instanceof DlgScanPack);
                    assertEquals(List.of(0.0, 0.0), packed(f));
                    w.dispose();
                });
        String error = SP.getRS("Error") + ": ";
        // For the partial packing refusal, only the first sentence of the resource text, up to its
        // first full stop, is expected.
        assertEquals(List.of(error + SP.getRS("Scan_Pack_Sku_Fully_Packed"), error + SP.getRS("Scan_Pack_Not_On_Order"),
                SP.getRS("Partial_Packing_Not_Allow_Title") + ": " + SP.getRS("Partial_Packing_Not_Allow").split("\\.")[0] + "."),
                Ui.messages);
        clear(f);
    }

    /** head office's answer to outst_web_orders: the count, and the orders it sent (priority flag, quantity to pack,
     *  critical time) */
    static org.jdom.Element ordersToPack(int count, String... orders) {
        org.jdom.Element answer = new org.jdom.Element("outst_web_orders").setAttribute("count", String.valueOf(count));
        for (String order : orders) {
            // The limit -1 keeps trailing empty fields, so "1,1," yields three fields with an
            // empty critical time; without it fields[2] would be out of range.
            String[] fields = order.split(",", -1);
            answer.addContent(new org.jdom.Element("order").setAttribute("priority_flag", fields[0])
                .setAttribute("outst_pack_qty", fields[1]).setAttribute("critical_utc_date", fields[2]));
        }
        return answer;
    }

    @Test
    public void theOrdersToPackPanelShowsHeadOfficesCountOnEveryScreen() throws Exception {
        FrSales f = orders();
        // The panel sits in the frame's head, and every frame shows the same shared count.
        jpos.custorder.OrdersToPackPanel panel = f.paHead.panelOutstandingOrders;
        // nothing to show from start
        assertFalse(panel.isVisible());
        try {
            // 3 to pack; of the 2 sent, one is a priority and one is past its critical time
            Ui.run(() -> SP.sParams.getOrderCountListener().setOrders(ordersToPack(3, "1,1,", "0,2,2020-01-01 00:00")));
            assertTrue(panel.isVisible());
            // A priority order adds a line above the count.
            assertEquals("<html>" + SP.getRS("x_priority_order") + "<br />" + java.text.MessageFormat.format(SP.getRS("x_orders_to_pack"), 3)
                + "</html>", Ui.find(panel, jpos.ui.LabelStrong.class, c -> true).getText());
            // The panel turns red, which the test ties to an order being a priority or past its
            // critical time.
            assertEquals(jpos.ui.Colours.CHART_RED, panel.getBaseColour());
            // a screen opened later shows the same count
            assertTrue(Ui.open(1, "MANAGER", "9999").paHead.panelOutstandingOrders.isVisible());
        } finally {
            // read again offline (and with SYSPARAM 753 off): none
            Ui.run(() -> SP.sParams.getOrderCountListener().refresh());
        }
        // After the refresh with no head office the count is gone and the panel hides again.
        assertFalse(panel.isVisible());
    }

    @Test
    public void theOutstandingOrdersQueueNeedsHeadOffice() throws Exception {
        FrSales f = orders();
        // The test relies on the till being offline.
        assertFalse(SP.sParams.checkIConn());
        Ui.messages.clear();
        try {
            Ui.run(() -> SP.sParams.getOrderCountListener().setOrders(ordersToPack(1)));
            Ui.run(() -> Ui.button(f.paHead.panelOutstandingOrders, SP.getRS("Show")).doClick(), Ui.message());
        } finally {
            Ui.run(() -> SP.sParams.getOrderCountListener().refresh());
        }
        // Pressing Show while offline only gives a message; the orders frame stays the open one.
        assertSame(f, PosMenuController.getInstance().getOpenFrame());
        assertEquals(List.of(SP.getRS("Offline") + ": " + SP.getRS("must_be_online")), Ui.messages);
    }
}
