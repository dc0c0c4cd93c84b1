/*
 * Fetches a special order as XML through the online query service and prints a receipt for it.
 * Printing happens only when the order's last sub-transaction belongs to this store and that
 * transaction's header exists locally.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Element;

public class SpecialOrderReceiptProcessor {

    public static Element loadSpecialOrderFromPurchaseOrder(long pordidx){
        Element specialOrder = null;
        if(pordidx > -1){
        	// Purchase order indexes below 0 skip the query and yield null. The result comes back
        	// in the shared SP.sParams.root, which is cleared once taken so later readers do not
        	// see this order.
        	SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("specordp", "" + pordidx).getXML();
			if (SP.sParams.root != null){
				try {
					specialOrder = SP.sParams.root;
					SP.sParams.root = null;
				} catch (Exception ex) {
					PosUtils.logError(ex);
				}
			}
        }
        return specialOrder;
    }

    public static void printSpecialOrder(PosFrame parent, Element specialOrder){
        if(specialOrder == null || specialOrder.getAttribute("vhidx") == null)
            return;
        boolean bPrinted = false;
        long vhidx = 0;
        Element lastTrans = null;
		try {
			List<?> subtrans = specialOrder.getChildren("subtrans");
			// The last subtrans child decides where the order is held. With no such child, get(-1)
			// throws and the exception is only logged, so no message is shown.
			lastTrans = (Element) subtrans.get(subtrans.size() - 1);
            if (lastTrans.getAttribute("widx") != null &&
                    PosUtils.longVal(lastTrans.getAttribute("widx").getValue()) ==
                    SP.sParams.getStoreIdx()) {

                // The local header is found by the sub-transaction's docket number, and its VHIDX
                // lets the receipt load the docket, which is printed as a reprint.
                try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT VHIDX FROM RET_TRANH WHERE DOCKET_NUMBER = ?")) {
                    stmt.setString(1, lastTrans.getAttribute("docket_number").getValue());
                    try (ResultSet result = stmt.executeQuery()) {
                        if (result.next()) {
                            // Store Order so print a receipt
                            vhidx = result.getLong(1);
                            specialOrder.setAttribute("fromtransin", "1");
                            Receipt receipt = new Receipt(parent, StoreParams.res.getString("Printing_Receipt"), false,
                                    SP.sParams.getDocketConnection(), vhidx, true);
                            receipt.PrintSpecialOrder(specialOrder);
                            bPrinted = true;
                        }
                    }
                }
            }

			// A path that printed nothing, such as another store's order or a docket missing
			// locally, shows an error instead.
			if(!bPrinted){
				DlgMessage.showMessage(parent,
						MessageFormat.format(StoreParams.res.getString("CouldNotPrintSpecialOrder"), "\n"),
						StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}

		} catch (Exception e) {
			PosUtils.logError(e);
		}

    }
}
