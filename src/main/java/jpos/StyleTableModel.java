/*
 * Keeps the line items of a point-of-sale document as a Swing table model. All rows live in one
 * Vector: each StyleLine row is followed by its DiscLine discount rows and then its Note rows. The
 * parent frame's frameType chooses the column headers in the constructor. The same value decides
 * which cells can be edited, how typed values are adjusted in setValueAt, and which quantity
 * column is refreshed when a scan merges into an existing line. delLine can move removed rows into
 * a second `deleted` Vector, and the db_ methods save rows from either list by index. After
 * removeTax is called, every line added later also has its tax removed, until clear resets this.
 */
package jpos;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.cardfee.CardFeeUtils;
import jpos.stockreceipt.FrStockReceipt;
import jpos.stockreceipt.PaStockReceipt;
import jpos.voucher.VoucherUtils;

public class StyleTableModel extends AbstractTableModel {

	/**
	 * Filled by the constructor from the frame type's branch, so its length and order must match
	 * the column constants for that frame type.
	 */
	String[] columnNames;
	/**
	 * Mixed rows of StyleLine, DiscLine and Note. A style line's DiscLine and Note rows sit
	 * directly below it, up to the next StyleLine; delLine, refund and addNote all depend on this
	 * order.
	 */
	private Vector<Object> data = new Vector<Object>();
	/**
	 * Rows that delLine removed with storeDeleted set, in removal order. getDelDue,
	 * db_insertDelLineAdj, db_delLine and setDelReason index into this list, not into data; clear
	 * and clearDeleted empty it.
	 */
	private Vector<Object> deleted = new Vector<Object>();
	
	StoreParams sParams;
	/**
	 * When set by a caller, db_insertLine appends each note it saves for the first time to this
	 * vector.
	 */
	Vector<Object> vDetailNotesSaved = null;
	
	/**
	 * When false, addEAN, addSku, addDiscLine and delLine change nothing, and isCellEditable
	 * reports every cell read-only.
	 */
	boolean editable = true;
	/**
	 * Lets a new line's price be edited even after a non-zero price was set; without it, only
	 * lines whose price before user change is 0.0 are price-editable.
	 */
	boolean canChangeprice = false;
	/**
	 * When true, addEAN keeps a line that reports itself invalid instead of returning -1.
	 */
	boolean allowInvalid = false;
	boolean bShowCostCol = false;
	/**
	 * In the sales frame this flag gates editing of both the DelTo column and the Cost column.
	 */
	boolean bShowDelToCol = false;
	/**
	 * Only stored by setPopulatingRecall and read back by IsRecall within this class.
	 */
	boolean bPopulatingRecall = false;
	/**
	 * When false in the sales frame (type 1), every cell is read-only, whatever the row.
	 */
	boolean bEditSpecialOrder = true;
	/**
	 * Read by addSku: in the transfer-out frame (type 2) a transfer request line takes the given
	 * quantity as its required quantity and starts with 0.
	 */
	boolean bIsTransferRequest = false;
	
	/**
	 * Together with the store's extended-tax setting, decides whether the tax rate or tax amount
	 * cell is editable.
	 */
	private boolean canEditTax = true;
	private boolean showReceivedCols = true;
	private boolean allowEditingReceivedCol = true;
	private boolean allowEditingTransferOutCol = true;
	
	//
	// Parent frame, used for security checks
	//
	private PosFrame frParent;
	
	/**
	 * Set once by removeTax and reset by clear. While true, addEAN, addSku and addStyleLine strip
	 * tax from each line they add, so new lines match the rows already stripped.
	 */
	private boolean bTaxRemoved = false;
	/**
	 * Chosen in the constructor for frame types 3 and 12 only, and passed to every StyleLine this
	 * model builds.
	 */
	private boolean loadStockOnHand = false;

	// Sales table
	public static final int SALES_CODE_COLUMN = 0;
	/**
	 * Column indexes for the sales frame (type 1). They follow the fourteen headers built for that
	 * frame type in the constructor.
	 */
	public static final int SALES_DESC_COLUMN = 1;
	public static final int SALES_COLOUR_COLUMN = 2;
	public static final int SALES_SIZE_COLUMN = 3;
	public static final int SALES_QTY_COLUMN = 4;
	public static final int SALES_REFUND_ORIG_QTY_COLUMN = 5;
	public static final int SALES_REFUND_RETURNED_QTY_COLUMN = 6;
	public static final int SALES_PRICE_COLUMN = 7;
	public static final int SALES_EXT_TAX_RATE_COLUMN = 8;
	public static final int SALES_EXT_TAX_AMT_COLUMN = 9;
	public static final int SALES_DISC_COLUMN = 10;
	public static final int SALES_NET_COLUMN = 11;
	public static final int SALES_DELTO_COLUMN = 12;
	public static final int SALES_COST_COLUMN = 13;
	
	// Debtor Sales table
	public static final int DEBTOR_SALES_CODE_COLUMN = 0;
	/**
	 * Column indexes for the debtor sales frame (type 10), matching its eight headers.
	 */
	public static final int DEBTOR_SALES_DESC_COLUMN = 1;
	public static final int DEBTOR_SALES_COLOUR_COLUMN = 2;
	public static final int DEBTOR_SALES_SIZE_COLUMN = 3;
	public static final int DEBTOR_SALES_QTY_COLUMN = 4;
	public static final int DEBTOR_SALES_PRICE_COLUMN = 5;
	public static final int DEBTOR_SALES_DISC_COLUMN = 6;
	public static final int DEBTOR_SALES_NET_COLUMN = 7;
	
	// Cust Orders table
	public static final int CUST_ORDERS_CODE_COLUMN = 0;
	/**
	 * Column indexes for the customer orders frame (type 12), matching its fourteen headers.
	 */
	public static final int CUST_ORDERS_DESC_COLUMN = 1;
	public static final int CUST_ORDERS_COLOUR_COLUMN = 2;
	public static final int CUST_ORDERS_SIZE_COLUMN = 3;
	public static final int CUST_ORDERS_QTY_OUTSTANDING_COLUMN = 4;
	public static final int CUST_ORDERS_REFUND_RETURNED_QTY_COLUMN = 5;
	public static final int CUST_ORDERS_QTY_PACKED_COLUMN = 6;
	public static final int CUST_ORDERS_QTY_TAKEN_COLUMN = 7;
	public static final int CUST_ORDERS_QTY_PICKUP_COLUMN = 8;
	public static final int CUST_ORDERS_PRICE_COLUMN = 9;
	public static final int CUST_ORDERS_EXT_TAX_RATE_COLUMN = 10;
	public static final int CUST_ORDERS_EXT_TAX_AMT_COLUMN = 11;
	public static final int CUST_ORDERS_DISC_COLUMN = 12;
	public static final int CUST_ORDERS_NET_COLUMN = 13;
	
	// Transferin table
	public static final int TRANSFERIN_CODE_COLUMN = 0;
	/**
	 * Column indexes for the receipt frame (type 3), covering both stock receipts and transfer
	 * receipts.
	 */
	public static final int TRANSFERIN_DESC_COLUMN = 1;
	public static final int TRANSFERIN_COLOUR_COLUMN = 2;
	public static final int TRANSFERIN_SIZE_COLUMN = 3;
	public static final int TRANSFERIN_REQ_COLUMN = 4;
	public static final int TRANSFERIN_PREV_RECEIVED_COLUMN = 5;
	public static final int TRANSFERIN_RECEIVED_COLUMN = 6;
	
	// Transferout table
	public static final int TRANSFEROUT_CODE_COLUMN = 0;
	/**
	 * Column indexes for the transfer-out frame (type 2).
	 */
	public static final int TRANSFEROUT_DESC_COLUMN = 1;
	public static final int TRANSFEROUT_COLOUR_COLUMN = 2;
	public static final int TRANSFEROUT_SIZE_COLUMN = 3;
	public static final int TRANSFEROUT_REQ_COLUMN = 4;
	public static final int TRANSFEROUT_QTY_COLUMN = 5;
	
	// Transfer request table
	public static final int TRANSFER_REQ_CODE_COLUMN = 0;
	/**
	 * Column indexes for frame type 9, which has a single editable quantity column.
	 */
	public static final int TRANSFER_REQ_DESC_COLUMN = 1;
	public static final int TRANSFER_REQ_COLOUR_COLUMN = 2;
	public static final int TRANSFER_REQ_SIZE_COLUMN = 3;
	public static final int TRANSFER_REQ_QTY_COLUMN = 4;
	
	// Stock take table
	public static final int STKTAKE_BARCODE_COLUMN = 0;
	/**
	 * Column indexes for the stock take frame (type 5), where a barcode column comes before the
	 * code.
	 */
	public static final int STKTAKE_CODE_COLUMN = 1;
	public static final int STKTAKE_DESC_COLUMN = 2;
	public static final int STKTAKE_COLOUR_COLUMN = 3;
	public static final int STKTAKE_SIZE_COLUMN = 4;
	public static final int STKTAKE_QTY_COLUMN = 5;
	
	// Note table
	public static final int NOTE_CODE_COLUMN = 0;
	/**
	 * For Note rows, getValueAt gives the note's ref in column 0 and the Note object itself in
	 * column 1.
	 */
	public static final int NOTE_DESC_COLUMN = 1;
	
	/**
	 * Constructor.
	 */
	protected StyleTableModel(PosFrame frParent, StoreParams psParams) {
		// Keeps the store parameters and parent frame, then builds the header array with text
		// looked up through SP.getRS. A frame type with no branch here leaves columnNames unset.
		sParams = psParams;
		this.frParent = frParent;
		
		// For receipts, the required-quantity heading shows the stock-on-hand wording when the
		// store uses stock on hand in stock receipts. The same flag is passed on to new lines.
		if(frParent.frameType == 3){
            loadStockOnHand = SP.sParams.bUsingSOHInStockReceipts;
            String outstandingHeading = loadStockOnHand ? SP.getRS("RequiredSoh") : SP.getRS("Required");

            columnNames = new String[]{SP.getRS("Code"),
                    SP.getRS("Description"),
                    SP.getRS("Colour"),
                    SP.getRS("Size"),
                    outstandingHeading ,
                    SP.getRS("Prev_Rec"),
                    SP.getRS("Received") };
            }
		else if(frParent.frameType == 5){
			// Stock take headers put the barcode first, so every other stock take column sits one
			// place to the right of the transfer layouts.
			columnNames = new String[]{SP.getRS("Barcode"),
					SP.getRS("Code"),
					SP.getRS("Description"),
					SP.getRS("Colour"),
					SP.getRS("Size"),
					SP.getRS("Qty") };
		}
		else if(frParent.frameType == 2){
			// Transfer-out headers: required quantity next to the quantity being sent.
			columnNames = new String[]{SP.getRS("Code"),
					SP.getRS("Description"),
					SP.getRS("Colour"),
					SP.getRS("Size"),
					SP.getRS("Required"),
					SP.getRS("Qty")};
		}
		else if(frParent.frameType == 9){
			// Frame type 9 headers: only code, description, colour, size and quantity.
			columnNames = new String[]{SP.getRS("Code"),
					SP.getRS("Description"),
					SP.getRS("Colour"),
					SP.getRS("Size"),
					SP.getRS("Qty") };
		}
		else if(frParent.frameType == 1){
			// Sales headers, fourteen in all, in the same order as SALES_CODE_COLUMN through
			// SALES_COST_COLUMN.
			columnNames = new String[]{SP.getRS("Code"),
					SP.getRS("Description"),
					SP.getRS("Colour"),
					SP.getRS("Size"),
					SP.getRS("Qty"),
					SP.getRS("OrigQty"),
					SP.getRS("ReturnedQty"),
					SP.getRS("Price"),
					SP.getRS("Tax_"),
					SP.getRS("Tax"),
					SP.getRS("Disc"),
					SP.getRS("Net"),
					SP.getRS("DelTo"),
					SP.getRS("Cost")
					
			};
		}
		else if(frParent.frameType == 12){
            // For customer orders, the outstanding heading and the lines' stock-on-hand loading
            // follow the store's customer-order stock-on-hand setting.
            loadStockOnHand = SP.sParams.bUsingSOHInCustOrders;
            String outstandingHeading = loadStockOnHand ? SP.getRS("OutstandingSoh") : SP.getRS("Outstanding");

            columnNames = new String[]{SP.getRS("Code"),
                    SP.getRS("Description"),
                    SP.getRS("Colour"),
                    SP.getRS("Size"),
                    outstandingHeading,
                    SP.getRS("ReturnedQty"),
                    SP.getRS("Packed"),
                    SP.getRS("Taken"),
                    SP.getRS("Pick_Up"),
                    SP.getRS("Price"),
                    SP.getRS("Tax_"),
                    SP.getRS("Tax"),
                    SP.getRS("Disc"),
                    SP.getRS("Net")};
		}
		else if(frParent.frameType == 10){
			// Debtor sales headers: a shorter sales layout with no tax, refund or cost columns.
			columnNames = new String[]{SP.getRS("Code"),
					SP.getRS("Description"),
					SP.getRS("Colour"),
					SP.getRS("Size"),
					SP.getRS("Qty"),
					SP.getRS("Price"),
					SP.getRS("Disc"),
					SP.getRS("Net")};
		}
	}

	/**
	 * Clears the table for new data.
	 */
	protected void clear() {
		// Empties the live rows and the deleted rows, tells listeners, then clears the tax-removed
		// flag so later lines keep their tax.
		data.clear();
		deleted.clear();
		fireTableDataChanged();
		bTaxRemoved = false;
	}

	
	/**
	 * Clears the deleted lines.
	 */
	protected void clearDeleted() {
		// Drops only the deleted rows, usually after they have been saved; live rows stay as they
		// are.
		deleted.clear();
	}

	
	
	/**
	 * Sets the editable flag.
	 */
	protected void setEditable(boolean ed) {
		editable = ed;
	}

	
	/**
	 * Sets the new row flag.
	 */
	protected void setNewRow(int row, boolean pnew) {
		// Rows that are not style lines are left unchanged.
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setNew(pnew);
		}
	}

	
	
	public void setPopulatingRecall(boolean pbPopulatingRecall) {
		bPopulatingRecall = pbPopulatingRecall;
	}
	
	public boolean IsRecall() {
		return bPopulatingRecall;
	}
	
	public void setEditSpecialOrder(boolean pbEditSpecialOrder) {
		bEditSpecialOrder = pbEditSpecialOrder;
	}
	
	public boolean canEditSpecialOrder() {
		return bEditSpecialOrder;
	}

	
	/**
	 * Asks for a refund reason and turns the row's style line into a return.
	 */
	protected boolean refund(int row, PosFrame owner, SalesRep returnOverrideSalesRep) {
		// The row may be a discount or note row. The loop walks upward to its owning style line,
		// so a StyleLine must exist at or above the given row.
		Object line = data.elementAt(row);

		// walk back to the style line owning this row
		while (!(line instanceof StyleLine)) {
			line = data.elementAt(--row);
		}
		
		StyleLine style = (StyleLine) line;
		
		// reasonIdx is a mutable text buffer, and "-1" means no reason has been chosen. The dialog
		// gets the same buffer and writes the chosen reason into it. A line that already has a
		// reason returns true at once and is not changed.
		if (style.reasonIdx.toString().equals("-1")){
			DlgReason reas = new DlgReason(owner, StoreParams.refundreasmsg+" : "+style.stylecode, true,
					272L,
					style.reasonIdx, style.reasonNotes, true, "R.RCIDX NOT IN(568, 569, 644, 645)",
					true);
			
			reas.setVisible(true);
			
			// The dialog was closed without a reason, so the line is left as it was and false is
			// returned.
			if (style.reasonIdx.toString().equals("-1")){
				return false;
			}
			else{
				if (style.getQty() > 0){
					//
					// Only lines with a positive qty are turned into returns
					//
					double retQty = style.getQty() * -1.0;
					if(style.getReturnedQuantity() > 0.0) {
						retQty = (style.getOriginalQuantity() - style.getReturnedQuantity()) * -1.0;
						if(retQty >= 0.0) {
							retQty = -1.0;
						}
					}
					style.setQty(retQty);
					// Once the line is a return, its original quantity is reset and it is detached
					// from any promotion.
					style.setOrigQty(0);
					style.setAttachedPromoIdx(0);
					
					// Records the sales rep supplied by the caller on the return line.
					style.setReturnOverrideSalesRep( returnOverrideSalesRep );
					
					// The customer display is updated only in the sales frame and only when the
					// store uses a display device.
					if (sParams.useDisplayDevice && owner.frameType == 1){
						sParams.displayDevice.productChange(style.getSkuidx(), style.getPrice(), false, style.getDisc());
					}
				}
			}
			// Repaints the style row and the discount rows below it, since row now points at the
			// style line. This runs even when the quantity was not positive and the line was not
			// changed.
			fireTableRowsUpdated(row, row + style.getNumDiscs());
			return true;
		}
		else{
			return true;
		}
	}
	
	
	/**
	 * Adds a line for the given barcode, or consolidates it into an existing line.
	 */
	protected int addEAN(PosTable context, String EAN, double pqty, boolean consolidate, boolean showPrice) {
		// Returns the index of the row that was updated or added. It returns -1 for an invalid
		// line when invalid lines are not allowed, and -2 when the model is read-only or a receipt
		// rule refuses the item.
		EAN = EAN.trim();
		if (editable) {
			// Looks for a line to merge into only when consolidate is true; the first matching
			// style line wins.
			for (int i = 0; i < data.size() && consolidate; i++) {
				if (data.elementAt(i) instanceof StyleLine) {
					StyleLine row = (StyleLine) getRow(i);
					// A scan merges only into a line with the same barcode, no non-loyalty
					// discount and a quantity of zero or more. Vouchers and card fees never merge
					// except in stock take. During layby, special order or customer order payment
					// and update transactions, only new lines can merge.
					if ( EAN.equals(row.getBarcode()) 
						&& !row.hasNonLoyaltyDisc() 
						&& row.getQty()>=0.0 
						&& (!(VoucherUtils.isVoucher(row.getSkuidx()) || CardFeeUtils.isCardFee(row.getSkuidx()))  //voucher && monetary card fee cannot consolidate either.
							|| frParent.frameType == 5) 
						&& (!(frParent.transType == TransTypes.LAYBYPAYMENT
							|| frParent.transType == TransTypes.LAYBYUPDATE
							|| frParent.transType == TransTypes.SPECORDPAYMENT 
							|| frParent.transType == TransTypes.SPECORDUPDATE 
							|| frParent.transType == TransTypes.CUST_ORDER_UPDATE) 
						|| row.isNew()) ) {
						
						// Let listeners veto the consolidated quantity
						if ( !canSetValueAt( context, row.getQty(StyleLine.QTY_CHANGE) + pqty, i, 6 ) ) return i;
						
						// Adds the scanned quantity to the existing line: a line at 2 with a scan
						// of 1 becomes 3.
						row.setQty(row.getQty() + pqty);
						
						// Tells the table that the frame type's quantity column changed. Frame
						// types not listed get no cell event here.
						switch (frParent.frameType) {
							case 1:
								fireTableCellUpdated (i, SALES_QTY_COLUMN);
								break;
							case 5:
								fireTableCellUpdated (i, STKTAKE_QTY_COLUMN);
								break;
								
							case 3:
								fireTableCellUpdated (i, TRANSFERIN_RECEIVED_COLUMN);
								break;
							case 2:
								fireTableCellUpdated (i, TRANSFEROUT_QTY_COLUMN);
								break;
							case 9:
								fireTableCellUpdated (i, TRANSFER_REQ_QTY_COLUMN);
								break;
							case 12:
								fireTableCellUpdated (i, CUST_ORDERS_QTY_OUTSTANDING_COLUMN);//4
								break;
							case 10:
								fireTableCellUpdated (i, DEBTOR_SALES_QTY_COLUMN);//4
								break;
						}
						return i;
					}
				}
			}

			// Stock take passes false as the second StyleLine argument; every other frame type
			// passes true.
			StyleLine newline = new StyleLine(EAN, frParent.frameType != 5, sParams, loadStockOnHand);
			// When the price is not to be shown, the new line is priced at zero.
			if (!showPrice){
				newline.setPrice(0.0);
			}
			
			if (bTaxRemoved) {
				newline.removeTax();
			}
			newline.setQty(pqty);
			
			// The invalid line is dropped before it reaches data, so the table does not change.
			if (!newline.isValid() && !allowInvalid) {
				return -1;	
			}
			
			// Receipt-only checks. Each refusal tells the receipt panel first and then returns -2,
			// so no line is added.
			if (frParent.frameType == 3) {
				//Stock receipt validations
				
				FrTransferInAbstact frame;
				PaTransferInAbstract panel;
				
				// The parent frame is used as a stock receipt when it is one; any other receipt
				// parent is cast to a transfer receipt.
				if (frParent instanceof FrStockReceipt) { //Stock receipt
					frame = (FrStockReceipt)this.frParent;
					panel = (PaStockReceipt)frame.paBody;
				} else {                                       //Transfer receipt
					frame = (FrTransferIn)this.frParent;
					panel = (PaTransferIn)frame.paBody;
				}
				
				//Adding a line to an existing transfer or purchase order is only allowed when over-receipting is allowed
				if ((frame.transType == 250 || frame.transType == 251)
						&& (frParent.transnum != null || frame.pordidx != -1) ) {
					// Both the frame and the panel types are needed so the panel's notify method
					// can explain the refusal.
					if (!frame.canOverReceipt()) {
						panel.notifyOverReceipt();
						return -2;
					}
				}
				
				if (frame.transType == 250 && frame.transnum != null && ! frame.canReceiptItemsNotOnTransfer()) {
					//
					// Not allowed to receipt items which do not belong on the transfer
					//
					panel.notifyItemNotOnTransfer();
					return -2;
				}
				
				if (frame.transType == 251 && frame.pordidx != -1 && ! frame.canReceiptItemsNotOnPurchOrder()) {
					//
					// Not allowed to receipt items which do not belong on the purchase order
					//
					panel.notifyItemNotOnPurchOrder();
					return -2;
				}
				
			}
			// The new line is added at the end of the table, after any discount or note rows of
			// the last style line.
			data.add(newline);
			int row = getRowCount() - 1;
			fireTableRowsInserted(row, row);
	     
			// The index returned is the first element equal to the new line; if none is found, the
			// last row is used.
			row = data.indexOf(newline);
			if (row > -1){
				return row;
			}
			return getRowCount() - 1;
		}

		// The model is read-only, so nothing is added.
		return -2;
	}
	
	
	/**
	 * Asks the table to send a value-changing event. Any exception from a listener counts as a
	 * veto.
	 */
	private boolean canSetValueAt( PosTable context, double value, int row, int col ) {
		try {
			context.fireTableValueChangingEvent( value, row, col );
		} catch( Exception e) {
			return false;
		}
		
		return true;
	}


	/**
	 * Discount and note rows count as zero quantity.
	 */
	protected boolean isNonZeroQty(int row) {
		return data.elementAt(row) instanceof StyleLine
		    && ((StyleLine) data.elementAt(row)).getQty() != 0.0;
	}

	/**
	 * True only for style lines holding a return quantity; false for discount and note rows.
	 */
	protected boolean isNegQty(int row) {
		return data.elementAt(row) instanceof StyleLine
		    && ((StyleLine) data.elementAt(row)).getQty() < 0.0;
	}

	/**
	 * Returns the first style line with the given sku index, or null when there is none.
	 */
	protected StyleLine getStyle(long skuidx) {
		for (int i = 0; i < data.size(); i++) {
			if (data.elementAt(i) instanceof StyleLine) {
				if (((StyleLine) data.elementAt(i)).getSkuidx() == skuidx) {
					return (StyleLine) data.elementAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the row index, -1 when the new line is invalid, or -2 when the model is read-only.
	 * With bMergeQty set, the quantity is added to the first line with the same sku, and no table
	 * event is fired for that change.
	 */
	protected int addSku(long skuIdx, double qty, boolean oldLine, boolean bMergeQty) {
		if (editable) {
			if (bMergeQty) {
				for (int i = 0; i < data.size(); i++) {
					if (data.elementAt(i) instanceof StyleLine) {
						if (skuIdx == ((StyleLine) data.elementAt(i)).getSkuidx()) {
							((StyleLine) data.elementAt(i)).setQty(((StyleLine) data.elementAt(i)).getQty()+qty);
							return i;
						}
					}
				}
			}
			StyleLine newline = new StyleLine(skuIdx, qty, sParams, loadStockOnHand);
			// oldLine marks a line loaded from an existing document rather than newly entered.
			newline.setNew(!oldLine);
			// For receipts, column 4 is set to "0" through setVal, and the given quantity becomes
			// the required quantity.
			if (frParent.frameType == 3){
				newline.setVal(4, "0", frParent.frameType);
				newline.setReqQty(qty);
			}
			// A transfer request in the transfer-out frame takes the quantity as required, starts
			// with 0 sent, and is flagged as a request line.
			if (frParent.frameType == 2 && isTransferRequest()){
				newline.setVal(4, "0", frParent.frameType);
				newline.setReqQty(qty);
				newline.setQty(0);
				newline.setTransferRequest(true);
			}
			if (newline.isValid()) {
				data.add(newline);
				int row = getRowCount() - 1;
				// Tax is stripped after the line is added but before listeners are told, so the
				// first repaint already shows the stripped line.
				if (bTaxRemoved) {
					newline.removeTax();
				}
				fireTableRowsInserted(row, row);
				return row;
			}
			return -1;
		}
		return -2;
	}

	/**
	 * Appends a line built elsewhere, with no editable or validity check, and returns its index.
	 */
	protected int addStyleLine(StyleLine row) {
		data.add(row);
		if (bTaxRemoved) {
			row.removeTax();
		}
		fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
		return getRowCount() - 1;
	}

	protected int addNote(StyleLine style, Note note, int row) {
		// A note already in the style's list is not added a second time, but a new table row is
		// still inserted.
		if (!style.getNotes().contains(note)) {
			style.getNotes().add(note);
		}
		note.styleParent = style;
		// row must be the style line's own index. The note goes below all its discount rows: a
		// style at 4 with 2 discounts places the note at 7. A newer note therefore goes above any
		// earlier notes.
		row = row + style.getDiscLines().size();
		data.insertElementAt(note, row + 1);
		fireTableRowsInserted(row + 1, row + 1);
		return row + 1;
	}

	/**
	 * Inserts a discount line below its style line and that line's earlier discounts.
	 */
	public boolean addDiscLine(DiscLine disc){
	    // The disc must already be in its style parent's discount list. Its row is the parent's
	    // row plus its position in that list plus 1: parent at 2 and list index 1 gives row 4.
	    if(editable){
		      int row = data.indexOf(disc.getStyleParent())
		                    +disc.getStyleParent().getDiscLines().indexOf(disc)
		                        +1;
		      data.add(row, disc);
		      fireTableRowsInserted(row,row);
		      return true;
	    }
	    return false;
	 }

	/**
	 * Returns the removed rows, with the targeted row first. The list is empty when the model is
	 * read-only, the row is past the end, or the security check refuses a layby fee. The frParent
	 * parameter, not the field, is used for the security check and its message.
	 */
	protected Vector<Object> delLine(int row, PosFrame frParent, boolean checkFeeSku, boolean storeDeleted) {
		Object line;
		Vector<Object> lines = new Vector<Object>(5, 1);
		if (editable && row < data.size()) {
			line = data.elementAt(row);
			lines.add(line);
			if (line instanceof StyleLine) {
				// Removing a layby fee line needs a security right from the given frame. Without
				// it, a message is shown and nothing is removed.
				if (checkFeeSku) {
					if ( sParams.isLaybyFeeSku(((StyleLine)line).getSkuidx()) 
    					&& !frParent.hasSecurity(11129L, 0)) {
						DlgMessage.showMessage(
    						frParent, 
							StoreParams.res.getString("no_security"), 
							StoreParams.res.getString("Remove_Layby_Fee"), 
							2);

						// ignore this delete line request
						lines.clear();
						return lines;
					}	
				}
				
				//
				// remove all the disc lines and notes from the styleline
				//
				while (row + 1 < data.size() && !(data.elementAt(row + 1) instanceof StyleLine)) {
					lines.add(data.remove(row + 1));
					// if this is a discLine, it is also in the parent discline list, so remove it there
					if (lines.elementAt(lines.size() - 1) instanceof DiscLine) {
						((DiscLine) lines.elementAt(lines.size() - 1)).getDiscParent().getDiscLines().remove(lines.elementAt(lines.size() - 1));
					}
				}
								
				// Clears the split-from link on any other style line that points at the line being
				// removed, so no remaining line refers to it.
				for (int i = 0; i < data.size(); i++) {
					if (data.elementAt(i) instanceof StyleLine 
						&& data.elementAt(i) != line
						&& ((StyleLine) data.elementAt(i)).getSplitFromStyleLine() != null
						&& ((StyleLine) data.elementAt(i)).getSplitFromStyleLine() == line) {
						
						((StyleLine) data.elementAt(i)).setSplitFromStyleLine(null);
					}
				}
				
			} else if (line instanceof DiscLine) {
				
				((DiscLine) line).getStyleParent()
						         .removeDisc((DiscLine) line);
				
				//
				// remove from the disc parent
				//
				((DiscLine) line).getDiscParent().getDiscLines().remove(line);
				
			} else if (line instanceof Note) {
				((Note) line).styleParent.getNotes().remove(line);
			}
			
			//
			// finally remove the line itself
			//
			data.remove(row);
			
			// Keeping the removed rows lets later save steps reverse or delete them through the
			// db_ methods that work on deleted rows.
			if(storeDeleted){
				deleted.addAll(lines);
			}
			
			// The removed block is row through row + lines.size() - 1: a style line with two
			// discounts clears three rows.
			fireTableRowsDeleted(row, row + lines.size() - 1);
		}
		return lines;
	}
	
	/**
	 * Discount and note rows give 0.0; the same rule holds for the per-row quantity getters below.
	 */
	protected double getQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getQty();
		} 
		return 0.0;
	}
	
	protected void setReturnedQty(int row, double qty){
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setReturnedQuantity(qty);
		}
	}
	
	protected double getReturnedQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getReturnedQuantity();
		} 
		return 0.0;
	}
	
	protected void setOriginalQty(int row, double qty){
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setOriginalQuantity(qty);
		}
	}
	
	protected double getOriginalQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getOriginalQuantity();
		} 
		return 0.0;
	}
	
	/**
	 * Layby and special order admin and cancellation fee lines give 0, so totals built from this
	 * leave the fee lines out.
	 */
	protected double getQtyIgnoreFees(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			StyleLine styleLine = (StyleLine) data.elementAt(row);

			if ( styleLine.getSkuidx() != sParams.lbAdminFeeSku 
				&& styleLine.getSkuidx() != sParams.lbCancFeeSku 
				&& styleLine.getSkuidx() != sParams.specOrdAdminFeeSku 
				&& styleLine.getSkuidx() != sParams.specOrdCancFeeSku ) {
				return styleLine.getQty();
			}
		} 
		return 0;
	}
	
	protected double getPickUpQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getPickUpQty();
		}
		return 0.0;
	}

	protected double getPackedQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getPackedQty();
		}
		return 0.0;
	}

	protected double getOutstandingQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getOutstandingQty();
		}
		return 0.0;
	}

	protected double getOutstandingPackedQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getOutstandingPackedQty();
		}
		return 0.0;
	}
	
	protected double getTakenQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getTakenQty();
		}
		return 0.0;
	}

	/**
	 * Reads the line's available quantity through QTY_AVAIL.
	 */
	protected double getAvailQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine)data.elementAt(row)).getQty(StyleLine.QTY_AVAIL);
		} 
		return 0.0;
	}

	/**
	 * Returns the raw row with no range check, unlike getRow.
	 */
	protected Object getItemAt( int row ) {
		return data.elementAt( row );
	}

	protected double getOrigQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG);
		} 
		return 0.0;
	}
	
	
	protected double getReqQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_REQ);
		} 
		return 0.0;
	}
	
	/**
	 * The count of deleted rows, which is the bound for indexes passed to the methods that work on
	 * deleted rows.
	 */
	protected int getDelRowCnt(){
		return deleted.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * Changes the shared header array in place; no table event is fired here.
	 */
	public void setColumnName(int col, String name) {
		columnNames[col] = name;
	}

	/**
	 * In stock take, column 0 comes straight from the line's barcode before the row type is
	 * checked. Other rows ask their own object for the value of the column in this frame type.
	 */
	public Object getValueAt(int row, int col) {
		Object line = data.elementAt(row);

		if (frParent.frameType == 5 && col == 0)
			return ((StyleLine) line).getBarcode();

		if (line instanceof DiscLine) {
			return ((DiscLine)line).getVal(col, frParent.frameType);
		} else if (line instanceof StyleLine) {
			return ((StyleLine)line).getVal(col, frParent.frameType);
		} else if (line instanceof Note) {
			switch (col) {
				case 0:
					return ((Note) line).ref;
				case 1:
					// The Note object itself is returned, so how it looks depends on the cell
					// renderer.
					return line;
				default:
					return "";
			}
		}
		return "";
	}

	/**
	 * Only style lines can be edited, and only while the model is editable. Each frame type opens
	 * a fixed set of columns under the conditions below; every other cell is read-only.
	 */
	public boolean isCellEditable(int row, int col) {
		boolean bCanEdit;

		if ( 	
			!editable
			|| 
			(frParent.frameType == 1 && ! bEditSpecialOrder)) {
			bCanEdit = false;
		}
		else if( row >= data.size()) {
			bCanEdit = false;
		}
		else if (data.elementAt(row) instanceof StyleLine) {
			StyleLine ele = (StyleLine) data.elementAt(row);
			switch (frParent.frameType) {
				case 1:
					switch (col) {
						case SALES_DESC_COLUMN:
							// Description can be edited only on new, valid lines with a zero stock
							// flag, no gift voucher number and no card fee sku.
							if (ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid() && ! CardFeeUtils.isCardFee(ele.getSkuidx()) ) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;

						case SALES_QTY_COLUMN:
							// Gift vouchers, layby fee skus, card fees and gift lines have a fixed
							// quantity.
							if (ele.getGvNum() != null || sParams.isLaybyFeeSku(ele.getSkuidx()) || CardFeeUtils.isCardFee(ele.getSkuidx()) || ele.getGift() != null) {
								bCanEdit = false;
							} else {
								bCanEdit = true;
							}
							break;
							
						case SALES_REFUND_ORIG_QTY_COLUMN:
							if ( ! ele.isNew()) {
								bCanEdit = false;
							} else {
								bCanEdit = true;
							}
							break;
						
						case SALES_REFUND_RETURNED_QTY_COLUMN:
							bCanEdit = false;
							break;
							
						case SALES_PRICE_COLUMN:
							// A new line whose price before user change is 0.0 can be priced even
							// without canChangeprice.
							if (ele.isNew()
								&& (canChangeprice || ele.getPriceBeforeUserChange() == 0.0)) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case SALES_EXT_TAX_RATE_COLUMN:
							// The tax rate and tax amount cells never open together: tax lookup
							// opens the amount cell, and no lookup opens the rate cell.
							if (ele.isNew() && sParams.bUsingExtendedTax && canEditTax && !sParams.bUsingTaxLookup) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case SALES_EXT_TAX_AMT_COLUMN:
							if (ele.isNew() && sParams.bUsingExtendedTax && canEditTax && sParams.bUsingTaxLookup) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case SALES_DELTO_COLUMN:
							if (ele.getGenPurchaseOrder() && bShowDelToCol) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case SALES_COST_COLUMN:
							if (ele.getChangeCost() && bShowDelToCol) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						default:
							bCanEdit = false;
					}
					break;

				case 10:
					switch (col) {
						case DEBTOR_SALES_DESC_COLUMN:
							if (ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid() && ! CardFeeUtils.isCardFee(ele.getSkuidx()) ) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case DEBTOR_SALES_QTY_COLUMN:
							if (ele.getGvNum() != null || sParams.isLaybyFeeSku(ele.getSkuidx()) || CardFeeUtils.isCardFee(ele.getSkuidx()) || ele.getGift() != null) {
								bCanEdit = false;
							} else {
								bCanEdit = true;
							}
							break;
							
						default:
							bCanEdit = false;
					}
					break;

				case 12:
					switch (col) {
						case CUST_ORDERS_DESC_COLUMN:
							if (ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid() && ! CardFeeUtils.isCardFee(ele.getSkuidx()) ) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;

						case CUST_ORDERS_QTY_OUTSTANDING_COLUMN:
							if (ele.getGvNum() == null && !CardFeeUtils.isCardFee(ele.getSkuidx()) && ele.getGift() == null) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
						
						case CUST_ORDERS_PRICE_COLUMN:
							if (ele.isNew()
								&& (canChangeprice || ele.getPriceBeforeUserChange() == 0.0)) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case CUST_ORDERS_EXT_TAX_RATE_COLUMN:
							// In customer orders the tax cells also require a quantity of zero or
							// more, so return lines keep their tax.
							if (ele.isNew() && ele.getQty() >= 0 && sParams.bUsingExtendedTax && canEditTax && !sParams.bUsingTaxLookup) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						case CUST_ORDERS_EXT_TAX_AMT_COLUMN:
							if (ele.isNew() && ele.getQty() >= 0 && sParams.bUsingExtendedTax && canEditTax && sParams.bUsingTaxLookup) {
								bCanEdit = true;
							} else {
								bCanEdit = false;
							}
							break;
							
						default:
							bCanEdit = false;
					}
					break;

				case 3:
					switch (col) {
						case TRANSFERIN_RECEIVED_COLUMN:
							// The received column opens only while it is both shown and allowed to
							// be edited.
							bCanEdit = showReceivedCols && allowEditingReceivedCol;
							break;
						default:
							bCanEdit = false;
					}
					break;
				case 2://Transfer to a store
					switch (col) {
						case TRANSFEROUT_QTY_COLUMN:
							bCanEdit = allowEditingTransferOutCol; // this will be controlled by the allowEditingTransferOutCol flag
						break;					
						default:
							bCanEdit = false;
					}
					break;
				case 9:				//Transfer from a store
					switch (col) {
						case TRANSFER_REQ_QTY_COLUMN:
							bCanEdit = true;
							break;
						default:
							bCanEdit = false;
					}
					break;
				case 5:
					switch (col) {
					case STKTAKE_QTY_COLUMN:
						bCanEdit = true;
						break;
					default:
						bCanEdit = false;
						break;
				}
					break;
				default:
					bCanEdit = false;
			}
		} else {
			bCanEdit = false;
		}

		return bCanEdit;
	}
	
	protected void setNonReturnableFlag(int row, boolean nonReturnable){
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setNonReturnable(nonReturnable);			
		}
	}
		
	/**
	 * Adjusts the typed value for the frame type, then passes it to the line's setVal. Any
	 * exception is logged and not passed on, so a failed edit leaves the table as it was.
	 */
	public void setValueAt(Object value, int row, int col) {

		try {
			Object orgValue = value;
			
			if ( row < getRowCount()) {
				if (data.elementAt(row) instanceof DiscLine) {
					// Editing a discount row stores nothing; it only repaints that row and the row
					// above it.
					fireTableRowsUpdated(row - 1, row);
				}
				else if (data.elementAt(row) instanceof StyleLine) {
					double val = -1;
					// In receipts, the typed number is taken as the quantity received now and
					// added to what was received before. Typing 3 with 5 received earlier stores
					// 8, and the received column is scaled to 0 decimal places.
					if (frParent.frameType == 3 && col != STKTAKE_BARCODE_COLUMN) {
						val = PosUtils.doubleValFormatted(value.toString());
						val += ((StyleLine)data.elementAt(row)).getQty(StyleLine.QTY_ORIG);
						if (col == TRANSFERIN_RECEIVED_COLUMN) {
							val = PosUtils.scale(val, 0);
						}
						value = PosDouble.valueOf(val);
					}
					
					
					// Transfer-out quantities are scaled to 0 decimal places before they are
					// stored.
					if (frParent.frameType == 2 && col == TRANSFEROUT_QTY_COLUMN){
						value = PosDouble.valueOf(PosUtils.scale(PosUtils.doubleValFormatted(value.toString()), 0));
					}
					
					if (frParent.frameType == 3 
						&& col == STKTAKE_BARCODE_COLUMN) {
						//not allow overwrite the barcode
						value = orgValue;
					} else if (frParent.frameType == 3 
						&& PosUtils.doubleValFormatted(value.toString()) < ((StyleLine)data.elementAt(row)).getQty(StyleLine.QTY_ORIG)) {
						
						//received qty cannot drop below the previously received qty
						value = PosDouble.valueOf(((StyleLine)data.elementAt(row)).getQty(StyleLine.QTY_ORIG));
					} else if (PosUtils.doubleValFormatted(value.toString()) < 0.0) {
							
						// Negative quantities become "0" in the frame type's quantity columns. In
						// sales and debtor sales, a line whose current quantity is already
						// negative (a return) may keep a negative value.
						switch ( frParent.frameType ) {	
							case 1:
								double newVal = PosUtils.doubleValFormatted(value.toString());								
									
								if (col == SALES_QTY_COLUMN) {
									StyleLine line = (StyleLine) data.elementAt(row);
									// Only a line holding a positive quantity is blocked from
									// going negative here; in the other frame types a current
									// quantity of zero is blocked too.
									if(line.getQty() > 0) {
										value = "0";
									}
								}
								break;
							case 12:
								if ((col == CUST_ORDERS_QTY_OUTSTANDING_COLUMN
										|| col == CUST_ORDERS_QTY_PACKED_COLUMN
										|| col == CUST_ORDERS_QTY_PICKUP_COLUMN)
										&& ((StyleLine) data.elementAt(row)).getQty() >= 0.0) {
									//no negative
									value = "0";
								}
								break;
							case 10:
								if (col == DEBTOR_SALES_QTY_COLUMN && ((StyleLine) data.elementAt(row)).getQty() >= 0.0) {
									//no negative;
									value = "0";
								}
								break;
							case 3 :
								if (col == TRANSFERIN_RECEIVED_COLUMN) {
									//no negative;
									value = "0";
								}
								break;
							case 5 :
								if (col == STKTAKE_QTY_COLUMN) {
									//no negative;
									value = "0";
								}
								break;
							case 9 :
								if (col == TRANSFER_REQ_QTY_COLUMN) {
									//no negative;
									value = "0";
								}
								break;
							case 2 :
								if (col == TRANSFEROUT_QTY_COLUMN) {
									//no negative;
									value = "0";
								}
								break;
						}
					}

					// Quantity, sku and price are read before setVal so the customer display can
					// be told how the line changed.
					double qtyBefore = ((StyleLine) data.elementAt(row)).getQty();
					long skuIdx = ((StyleLine) data.elementAt(row)).getSkuidx();
					double price = ((StyleLine) data.elementAt(row)).getPrice();
					
					// setVal returns false when it rejects the value. The cell event is fired only
					// when the value was accepted.
					if (((StyleLine) data.elementAt(row)).setVal(col, value, frParent.frameType)) {
						fireTableCellUpdated(row, col);

						if (sParams.useDisplayDevice && frParent.frameType == 1) {
							if (col == SALES_PRICE_COLUMN) {
								price = PosUtils.doubleValFormatted(value.toString());
								// In the sales frame the parent must be an FrSales whose body is a
								// PaSales, since its table's discount is passed to the display.
								sParams.displayDevice.productChange(skuIdx, price, true, ((PaSales)((FrSales) frParent).paBody).tblStyles.getDisc());
							}
							else if (col == SALES_QTY_COLUMN) {
								double qtyAfter = PosUtils.doubleValFormatted(value.toString());
								
								// The display is told only when the quantity really changed, with
								// a flag showing whether it went up.
								if (qtyBefore != qtyAfter) {
									sParams.displayDevice.productChange(skuIdx, price, (qtyBefore < qtyAfter),
										((PaSales)((FrSales) frParent).paBody).tblStyles.getDisc());	
								}
							}
						}
					} else {
						// A rejected value shows the line's error message only when that message
						// is not empty.
						if (! ((StyleLine) data.elementAt(row)).getSetValErrorMessage().equals("")) {
							DlgMessage.showMessage(frParent, ((StyleLine) data.elementAt(row)).getSetValErrorMessage(), StoreParams.res.getString("Stop"),0);
						}					
					}
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	
	
	/**
	 * Returns the style line's net; discount and note rows give 0.0.
	 */
	protected double getDue(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getNet();
		} else {
			return 0.0;
		}
	}

	
	/**
	 * Only new, discountable, non-voucher lines count. Negative nets are raised to zero, so a
	 * refund line of -20 adds nothing.
	 */
	protected double getDueAvailableForManualLoyalty(int row) {

		if (data.elementAt(row) instanceof StyleLine) {
			StyleLine s = (StyleLine) data.elementAt(row);

			// Include only new, discountable lines that are not vouchers
			if ( !s.getSkuPrice().stopDiscountsClr() && s.isNew() && ! VoucherUtils.isVoucher(s.getSkuidx()) ) {
					
					return Math.max(((StyleLine) data.elementAt(row)).getNet(), 0.0);
			}
		} 
		return 0.0;
	}

	protected double getDueApplicableForRewardsAccrual(int row, boolean accrueOnFullPriceOnly) {
		
		// The freight sku is looked up on every call.
		long freightSku=PosUtils.getFreightSku();
		
		if (data.elementAt(row) instanceof StyleLine) {
			StyleLine s = (StyleLine) data.elementAt(row);

			// Include only new lines; ignore freight and default skus
			if (s.isNew() 
				&& s.getSkuidx() != freightSku 
				&& !SP.sParams.defaultSkus.contains(String.valueOf(s.getSkuidx()))) {
				// With the flag set, only full price lines count
				
				boolean fullPriceStyleLine = (! s.hasMarkdown() && ! s.hasNonLoyaltyDisc());
				
				// With accrueOnFullPriceOnly set, marked-down lines and lines with a non-loyalty
				// discount add nothing. Unlike manual loyalty, a negative net is returned as it
				// is.
				if (! accrueOnFullPriceOnly || fullPriceStyleLine) {
					return ((StyleLine) data.elementAt(row)).getNet();
				}
			}
		}
		
		return 0.0;
	}
	
	protected double getPickupDue(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getPickupNet();
		} 
		return 0.0;
	}

	protected double getTakenDue(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getTakenNet();
		} 
		return 0.0;
	}
	
	/**
	 * Indexes the deleted list, not the live rows.
	 */
	protected double getDelDue(int row) {
		if (deleted.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) deleted.elementAt(row)).getNet();
		} 
		return 0.0;
	}

	protected double getGross(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getGross(2);
		} 
		return 0.0;
	}
	
	protected String getBarcode(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getBarcode();
		}
		return "";
	}


	/**
	 * Only discount rows give a value here; style and note rows give 0.0.
	 */
	protected double getDisc(int row) {
		if (data.elementAt(row) instanceof DiscLine) {
			return ((DiscLine) data.elementAt(row)).getNet();
		} 
		return 0.0;
	}

	
	protected double getTax(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			return ((StyleLine) data.elementAt(row)).getTax();
		} 
		return 0.0;
	}

	
	protected boolean isEditable() {
		return editable;
	}

	//
	//insert the new lines into the table
	//
	protected void db_insertLine(int row) throws SQLException {
		// Saves the row through its own object, and any SQLException is passed to the caller. A
		// note is saved only if nLogidx is 0: it is first keyed to its style parent's vshidx and
		// recorded in vDetailNotesSaved when that list is set.
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).db_insertline();
		} else if (data.elementAt(row) instanceof DiscLine) {
			((DiscLine) data.elementAt(row)).db_insertline();
		} else if (data.elementAt(row) instanceof Note) {
			if (((Note) data.elementAt(row)).nLogidx == 0){
				((Note) data.elementAt(row)).noteType.setKeyIdx(((Note) data.elementAt(row)).styleParent.getVshidx(), true);
				if( vDetailNotesSaved != null){
					vDetailNotesSaved.add(data.elementAt(row));	
				}
				
				((Note) data.elementAt(row)).db_save();
			}
		}
	}
	

	/**
	 * Pairs with setQty(int), which puts the backed-up quantity back.
	 */
	protected void backupQtyBeforeSave(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).backupQtyBeforeSave();
		}
	}
	
	
	/**
	 * Style lines are marked as adjustments before they are inserted; note rows are not saved by
	 * this path.
	 */
	protected void db_insertLineAdj(int row) throws SQLException {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setAdjustment();
			((StyleLine) data.elementAt(row)).db_insertline();
		} else if (data.elementAt(row) instanceof DiscLine) {
			((DiscLine) data.elementAt(row)).db_insertline();
		}
	}

	/**
	 * Reverses a deleted line that had been saved before: its quantity becomes minus the original
	 * and its packed quantity minus the original packed, with pickup 0. Original 4 and packed 1
	 * give -4 and -1. Discount rows are written only if they were not new.
	 */
	protected void db_insertDelLineAdj(int row) throws SQLException {
		if (deleted.elementAt(row) instanceof StyleLine) {
			((StyleLine) deleted.elementAt(row)).setQty(0 - ((StyleLine) deleted.elementAt(row)).getQty(StyleLine.QTY_ORIG));
			((StyleLine) deleted.elementAt(row)).setPackedQty(0 - ((StyleLine) deleted.elementAt(row)).getQty(StyleLine.QTY_ORIG_PACKED));
			((StyleLine) deleted.elementAt(row)).setPickUpQty(0);
			((StyleLine) deleted.elementAt(row)).db_insertline();
		} else if (deleted.elementAt(row) instanceof DiscLine && !((DiscLine) deleted.elementAt(row)).isNew()) {
			((DiscLine) deleted.elementAt(row)).db_insertline();
		}
	}

	/**
	 * Only style lines are saved to the stock take; other rows are skipped.
	 */
	protected void db_saveStkTake(int row, long vhidx, long st_vshidx) throws SQLException {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).db_saveStkTake(vhidx, st_vshidx);     
		}
	}

	
	/**
	 * Indexes the deleted list; only style lines are deleted from the database.
	 */
	protected void db_delLine(int row) throws SQLException {
		if (deleted.elementAt(row) instanceof StyleLine) {
			((StyleLine) deleted.elementAt(row)).db_delLine();     
		}
	}

	protected void setReason(int row, String reasidx) {
		if (data.elementAt(row) instanceof StyleLine) {
			// A reason is recorded only when the quantity differs from the original. The buffer's
			// contents are replaced in place rather than the reference being changed.
			if (((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG) != ((StyleLine) data.elementAt(row)).getQty()) {
				((StyleLine) data.elementAt(row)).reasonIdx.replace(0, ((StyleLine) data.elementAt(row)).reasonIdx.length(), reasidx);
			}
		}
	}

	/**
	 * Deleted lines always take the reason, whatever their quantity.
	 */
	protected void setDelReason(int row, String reasidx) {
		if (deleted.elementAt(row) instanceof StyleLine) {
			((StyleLine) deleted.elementAt(row)).reasonIdx.replace(0, ((StyleLine) deleted.elementAt(row)).reasonIdx.length(), reasidx);
		}
	}

	protected boolean isBalanced(int row) {
		// Frame types other than receipts always count as balanced. Receipts compare the values
		// shown for the required and previously received columns.
		if (frParent.frameType != 3) return true;
		return (((StyleLine) data.elementAt(row)).getVal(TRANSFERIN_REQ_COLUMN, frParent.frameType).equals(
				((StyleLine) data.elementAt(row)).getVal(TRANSFERIN_PREV_RECEIVED_COLUMN, frParent.frameType))
		);
	}
	
	
	
	/**
	 * Returns null past the end; a negative row still throws.
	 */
	protected Object getRow(int row) {
		if (data.size() > row){
			return data.elementAt(row);
		}
		else{
			return null;
		}
	}

	protected void initOrigQtys(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).initOrigQtys();
		}
	}
	
	
	protected void setOrigQty(int row, double qty) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setOrigQty(qty);
		}
	}
	
	
	/**
	 * Sets the quantity without telling the table, so the caller must repaint.
	 */
	protected void setQty(int row, double qty) {
		if (data.elementAt(row) instanceof StyleLine) {
				
				((StyleLine) data.elementAt(row)).setQty(qty);
		}
	}
	
	protected void setCost(int row, double cost) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setCost(cost);
		}
	}
	
	
	/**
	 * Puts back the quantity saved by backupQtyBeforeSave.
	 */
	protected void setQty(int row) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setQty(((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_BACKUP));
		}
	}
	
	public void setAllowInvalid(boolean pallowInvalid) {
		allowInvalid = pallowInvalid;
	}

	/**
	 * Gives -1 when the object is not a live row.
	 */
	protected int rowNumOf(Object row) {
		return data.indexOf(row);
	}

	public void setTransferRequest(boolean b) {
		bIsTransferRequest = b;
	}
	
	public boolean isTransferRequest() {
		return bIsTransferRequest;
	}
	
	
	
	/**
	 * Returns the live Vector itself, so changes made through it skip table events and the deleted
	 * list.
	 */
	public Vector<Object> getData(){
		return data;
	}
	
	public void setCanEditTax(boolean canEditTax) {
		this.canEditTax = canEditTax;
	}
	
	public void setShowReceivedCols(boolean showReceivedCols) {
		this.showReceivedCols = showReceivedCols;
	}
	
	public void setAllowEditingReceivedCol(boolean allowEditing) {
		allowEditingReceivedCol = allowEditing;
	}
	
	public void setAllowEditingTransferOutCol(boolean allowEditing) {
		allowEditingTransferOutCol = allowEditing;
	}

	public void removeTax() {
		// Runs once until clear. The flag is set even when the table is empty, so lines added
		// later still have their tax stripped.
		if (!bTaxRemoved) {
			if (data.size() > 0) {
				for (int i=0;i<data.size();i++) {
					if (data.elementAt(i) instanceof StyleLine) {
						((StyleLine)getRow(i)).removeTax();
					}
				}
				// One update event covers every row, including discount and note rows, because tax
				// changes can affect the values they show.
				fireTableRowsUpdated(0, data.size() - 1);
			}
			bTaxRemoved = true;
		}
	}
}
