package jpos.stockreceipt;

import jpos.PaTransferInAbstract;
import jpos.PosUtils;
import jpos.SystemSettings;

/**
 * Body of the stock receipt screen (FrStockReceipt): the receipt panel of frame 3, which also
 * takes carton labels (SSCC) when stock is received by carton (system setting
 * STOCK_RECEIPT_BY_CARTON): a scanned code that is not a product barcode is looked up as a carton.
 */
public class PaStockReceipt extends PaTransferInAbstract {

    private boolean receiptByCarton = false;

    public PaStockReceipt(FrStockReceipt pfrParent) {
        super(pfrParent);
        // Read once, when the panel is built.
        receiptByCarton = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.STOCK_RECEIPT_BY_CARTON);
    }

    protected boolean scanned(String code) {
        if (super.scanned(code)) {
            return true;
        }
        // Only codes the product scan did not take are tried as cartons. Codes with a comma
        // (barcode,qty) and product barcodes never are. It returns true even when the lookup
        // fails, since the invalid code is shown here.
        if (receiptByCarton && code.indexOf(',') == -1 && !PosUtils.isProductBarcode(code)) {
            tfBarcode.setText("");
            if (!((FrStockReceipt) frParent).loadCarton(code)) {
                tfBarcode.setText(jpos.StoreParams.invalidBarcode);
                tfBarcode.selectAll();
            }
            return true;
        }
        return false;
    }
}
