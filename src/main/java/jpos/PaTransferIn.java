package jpos;

/**
 * Body of the transfer in screen (FrTransferIn): the receipt panel of frame 3 for transfers
 * sent to this store.
 */
public class PaTransferIn extends PaTransferInAbstract {

    public PaTransferIn(FrTransferIn pfrParent) {
        super(pfrParent);
        // This replaces the Stock_Receipt heading that the superclass sets in jbInit.
        lFeedBack.setText(StoreParams.res.getString("Transfer_In"));
    }
}
