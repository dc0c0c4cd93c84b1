package jpos;

import static jpos.SalesMoreTest.body;
import static jpos.SalesMoreTest.edit;
import static jpos.SalesMoreTest.payCash;
import static jpos.SalesMoreTest.sales;
import static jpos.SalesMoreTest.scan;
import static org.junit.Assert.*;

import java.util.List;

import jpos.voucher.VoucherUtils;

import org.junit.Test;

/**
 * Gift vouchers sold on the sales screen: a voucher of the store is issued (GVCN_MAINT) when its sale is completed,
 * and its number is on the docket.
 */
public class GiftVoucherTest {

    @Test
    public void aSoldVoucherIsIssuedOnceAndTakenOnTheNextSale() throws Exception {
        FrSales f = sales();
        String number = VoucherUtils.getNextVoucherNumber("14001").toString();
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, Ui.type(number));
        edit(f, 0, StyleTableModel.SALES_PRICE_COLUMN, "30.00");
        payCash(f, "30");
        String docket = SalesTest.docket(docketBarcode(SP.sParams.currVal("XRET_TRANH")));
        assertTrue(docket, docket.contains("Gift Voucher " + number));

        // the number can't be sold again
        Ui.messages.clear();
        Ui.run(() -> { body(f).tfBarcode.setText("GIFTVOUCHER"); body(f).tfBarcode.postActionEvent(); }, Ui.type(number),
            w -> {
                Ui.messages.add(Ui.describe(w));
                Ui.button(w, SP.getRS("Close")).doClick();
            }, Ui.press(SP.getRS("Cancel")));
        assertEquals(List.of("DlgMessage \"" + SP.getRS("Stop") + "\": " + SP.getRS("voucher_issued")), Ui.messages);
        assertEquals(0, body(f).tblStyles.getRowCount());

        // it pays for the next sale
        scan(f, SalesMoreTest.MUG);
        Ui.runOnce(() -> TenderTest.payButton(f).doClick(), Ui.press(SP.getRS("F2_tender")),
            TenderTest.payType(TenderTest.GIFT_VOUCHER), TenderTest.type(number), TenderTest.voucherAmount("12.50"));
        assertEquals("30.00 12.50", TenderTest.text("SELECT CAST(AMT AS NUMERIC(18,2)) || ' ' || CAST(USED_AMT AS NUMERIC(18,2)) "
            + "FROM GVCN_MAINT WHERE \"TYPE\" = 0 AND NUM = '" + number + "'"));
    }

    /** the barcode printed on the docket of a transaction */
    static String docketBarcode(long vhidx) throws Exception {
        return "D" + SP.sParams.getStore().getStoreNo() + TenderTest.text("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx);
    }
}
