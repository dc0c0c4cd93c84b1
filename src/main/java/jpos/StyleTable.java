/*
 * Displays and edits a transaction's lines in a Swing table backed by StyleTableModel: style
 * lines, their discount lines and notes. The column layout is chosen by the parent frame's
 * frameType. Lines arrive from scanned barcodes through addEAN, which also runs the voucher issue
 * and card fee flows, or from transaction XML through populate; most other methods loop over the
 * model's rows to total money and quantities or to change every line at once. Manual, loyalty and
 * promotion discounts are grouped as MultiLineDisc objects held in discs, and setDisc, addDisc,
 * delLines and chkDiscRateChg keep that list, the style lines and the model's discount rows in
 * step. beginUpdate and endUpdate form a nesting counter; the model listener, delLines and
 * populate wrap their work in them so the rewards return amount, the promotion engine and the
 * external tax lookup run once, when the outermost update ends.
 */
package jpos;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jpos.Promotions.PromotionUtils;
import jpos.cardfee.CardFee;
import jpos.cardfee.CardFeeUtils;
import jpos.rewards.Gift;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.HintTextField;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;
import jpos.ui.Colours;
import jpos.voucher.BaseVoucher;
import jpos.voucher.DlgPhysicalDigital;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.Voucher;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherIssueAdapter;
import jpos.voucher.VoucherUtils;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Relies on the editors (stringEd, qtyEd, currEd, extendedTaxEd), header renderers, renderer,
 * columnModel and sParams it inherits. Every hard-coded column index below belongs to the column
 * layout of one frame type, so a column number means different things in different frames.
 */
public class StyleTable extends PosTable {
	/**
	 * Pixel bounds for quantity columns, applied by setQtyColumnWidth: minimum 70, preferred 90,
	 * maximum 130.
	 */
	private static final int MIN_WIDTH_QTY = 70;

	private static final int PREF_WIDTH_QTY = 90;

	private static final int MAX_WIDTH_QTY = 130;

	/**
	 * Wider bounds (130 to 150, preferred 140) for the returned-quantity columns 5 and 6.
	 * setReturnQtyColumnWidth applies them when a sale is a return or when populate finds linked
	 * returns.
	 */
	private static final int MIN_WIDTH_RET_QTY = 130;

	private static final int PREF_WIDTH_RET_QTY = 140;

	private static final int MAX_WIDTH_RET_QTY = 150;

	/**
	 * Bounds for money columns (70 to 150, preferred 90), applied by setCurrencyColumnWidth.
	 */
	private static final int MIN_WIDTH_CURR = 70;

	private static final int PREF_WIDTH_CURR = 90;

	private static final int MAX_WIDTH_CURR = 150;

	/**
	 * Preferred width given to the price column after removeTax renames it (column 7 in frame type
	 * 1, 9 in frame type 12); clear restores the currency width.
	 */
	private static final int PRICE_WIDTH_AFTER_REMOVING_TAX = 110;

	/**
	 * Discount groups currently on the table. setDisc and addDisc add to it, delLines,
	 * deleteLoyaltiesAndPromos, deleteAllDiscounts and removeAllLoyalyDiscounts remove from it,
	 * and clear empties it. setDisc and canAddLoyaltyDisc search it, so it must stay in step with
	 * the DiscLine rows in the model.
	 */
	private Vector<MultiLineDisc> discs = new Vector<MultiLineDisc>();

	/**
	 * Public so callers can reach the model directly; jbInit sets it to the model passed to the
	 * constructor, or to a new StyleTableModel when that is null.
	 */
	public StyleTableModel model;

	/**
	 * Search field wrapped by searchEd, which becomes the default editor for String columns and
	 * the editor of column 12 in frame type 1; its lookup is limited by the warehouse clause set
	 * in jbInit.
	 */
	private HintTextField searchField;

	private DefaultCellEditor searchEd;

	protected PosFrame frParent;

	/**
	 * Set by removeTax so model.removeTax runs only once; clear resets it and renames the price
	 * column back to Price.
	 */
	private boolean taxRemoved = false;

	/**
	 * Becomes true in populate the first time a style element carries pos_vshidx. From then on
	 * every populated style line gets setLoadFromHOFlag(true), including later ones without that
	 * attribute, because no method here sets it back to false.
	 */
	private boolean loadedFromHO = false;

	/**
	 * Note types for style-level notes, read in jbInit; while this is empty, showStyleNotes does
	 * nothing.
	 */
	private Vector<NoteType> styleNoteTypes = new Vector<NoteType>();

	/**
	 * Note types for line notes, used when populate rebuilds notes from XML and by setNotes, which
	 * does nothing while this is empty.
	 */
	private Vector<NoteType> detailNoteTypes = new Vector<NoteType>();

	/**
	 * Nesting depth of beginUpdate/endUpdate pairs; the recalculation in endUpdate runs only when
	 * the depth goes from 1 to 0.
	 */
	private int lockUpdate = 0;

	/**
	 * One-shot voucher value set through setReturnVoucherAmount. addEAN uses it instead of the
	 * refund amount when defaulting a new voucher's price, then sets it back to zero so it applies
	 * to a single voucher.
	 */
	private double priceVii = 0.0;

	// Initialise the discount engine when the class is loaded
	static {
		PromotionUtils.preInitialiseDiscountEngine();
	}

	/**
	 * Opens an update batch and returns the depth before the increment, so the outermost caller
	 * gets 0. Every call must be paired with endUpdate, normally in a finally block as the
	 * listener, delLines and populate do. A missing endUpdate leaves the depth above zero, and
	 * promotions and tax lookup then stop running.
	 */
	public int beginUpdate() {
		return lockUpdate++;
	}

	/**
	 * Closes an update batch and returns the depth before the decrement. Example: delLines calls
	 * beginUpdate (0 to 1), and a model event inside it calls beginUpdate again (1 to 2). That
	 * inner endUpdate sees 2 and only decrements; the outer endUpdate sees 1, recalculates, and
	 * leaves 0.
	 */
	public int endUpdate() {
		// An unmatched endUpdate would drive the depth negative. Instead it is logged and the
		// depth is forced to 1, so this call still recalculates and ends at 0.
		if (lockUpdate == 0) {
			PosUtils.logError(new Exception("StyleTable: Update count below 0"));
			lockUpdate = 1;
		}

		// Only the outermost end recalculates. Model events fired while recalculating arrive with
		// the depth still at 1, so the listener's own begin/end pair sees 2 and does not re-enter
		// this block.
		if (lockUpdate == 1) {
			if (frParent instanceof FrSales) {
				FrSales frSales = (FrSales) frParent;
				// getReturnedRewardsTotal can come out negative; the amount passed to the loyalty
				// cards is clamped at zero.
				if (frSales.shouldReturnRewards()) {
					double rewardsReturned = getReturnedRewardsTotal();
					frSales.attachedLoyaltyCards.setRewardsReturnAmount(Math.max(rewardsReturned, 0.0));
				}
			}
			// Promotions run before the tax lookup, so the lookup works on the lines and discounts
			// as the promotion engine left them.
			processPromotions();

			// External tax lookup is called once per change to the table.
			externalTaxLookup(false);
		}
		return lockUpdate--;
	}

	/**
	 * Takes the parent window as the PosFrame. Any exception thrown while building the columns and
	 * editors is logged, not passed on, so the constructor itself does not fail on it.
	 */
	public StyleTable(PosFrame pFrame, StyleTableModel pmodel) {
		super(pFrame, pmodel);
		frParent = (PosFrame) getParentWindow();
		try {
			jbInit(pmodel);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Builds the editors, note types, model listener and column layout. The column switch comes
	 * after setModel because it reads columns from the column model built for that model. Frame
	 * types with no case keep the default widths and editors.
	 */
	private void jbInit(StyleTableModel pmodel) throws Exception {

		/* define searchField */
		searchField = new HintTextField(SP.getRS("Search_F12"));
		// allow searching any warehouse (except internal ones other than this store)
		searchField.setCache(sParams.cacher, 701, "", "", "AND (W.\"TYPE\" = 'W' OR W.WIDX = "+sParams.getStoreIdx()+") ", false);
		searchField.setSearchKey(KeyEvent.VK_F12);
		searchField.setShowSearchForOneResult(true);

		// Selection changes update the product image through RefreshImage, which clears the image
		// when the selected row is not a style line.
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				RefreshImage();
			}

		});

		// One click starts editing instead of the text field editor's usual two.
		searchEd = new DefaultCellEditor(searchField);
		searchEd.setClickCountToStart(1);
		setDefaultEditor(String.class, searchEd);

		// Fills the two note type lists from the store parameters. An empty style list later turns
		// off the notes popup in addEAN; an empty detail list turns off setNotes.
		NoteType.readNoteTypes(styleNoteTypes, 99, 0, sParams);
		NoteType.readNoteTypes(detailNoteTypes, 315, 0, sParams);

		model = pmodel;
		if (model == null)
			model = new StyleTableModel(frParent, sParams);
		setModel(model);

		// Every model event is wrapped in an update batch. Quantity or price edits therefore reach
		// checkUpdate first and then, at the outermost level, trigger the rewards, promotion and
		// tax recalculation in endUpdate.
		addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				try {
					beginUpdate();
					checkUpdate(e);
				} finally {
					endUpdate();
				}
			}
		});

		// Each case sets one frame type's column layout: widths, which columns are edited by which
		// editor, header alignment and display formats.
		switch (frParent.frameType) {
		// Frame type 1 layout: text columns 0 to 3, quantity 4, returned-quantity columns 5 and 6,
		// and price 7. Then extended tax rate 8 and amount 9, money columns 10 and 11 (11 is the
		// due column refreshed by checkUpdate), deliver-to search 12 and cost 13.
		case 1:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);
			setCurrencyColumnWidth(7);
			// Show/Hide refund 'Ret Qty Req' and 'Ret Qty Rec' columns
			showOrHideRefundQtyColumns();
			// Runs after the price column is sized and before columns 10 and 11, and hides column
			// 8 or 9 (or both) according to the extended tax settings.
			showOrHideExtendedTaxColumns();

			setCurrencyColumnWidth(10);
			setCurrencyColumnWidth(11);

			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(4).setCellEditor(qtyEd);
			columnModel.getColumn(7).setCellEditor(currEd);
			columnModel.getColumn(8).setCellEditor(extendedTaxEd);
			columnModel.getColumn(9).setCellEditor(currEd);
			// Column 12 is edited with the warehouse search field; showDelToCol resizes or hides
			// this same column.
			columnModel.getColumn(12).setCellEditor(searchEd);
			columnModel.getColumn(13).setCellEditor(currEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(7).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(8).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(9).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(10).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(11).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(12).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(13).setHeaderRenderer(headerRightRen);

			// Cost and deliver-to start hidden; checkShowSpecialOrderCols shows them when a line
			// needs them.
			showCostCol(false);
			showDelToCol(false);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(6, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(5, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(7, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(8, StoreParams.extendedTaxFormat, JLabel.RIGHT);
			renderer.setColumnFormat(9, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(10, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(11, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(13, sParams.currFormat, JLabel.RIGHT);
			break;

		// Frame type 2 layout: quantity columns 4 and 5, with only 5 given an editor. Column 4 is
		// sized here and then hidden by showTrOutReqCol(false) at the end of the case;
		// showTrOutReqCol(true) brings it back.
		case 2:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);
			setQtyColumnWidth(5);

			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(5).setCellEditor(qtyEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerRightRen);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(5, StoreParams.qtyFormat, JLabel.CENTER);

			showTrOutReqCol(false);
			break;

		// Frame type 3 layout: three quantity columns 4 to 6, with only 6 given an editor.
		case 3:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);
			setQtyColumnWidth(5);
			setQtyColumnWidth(6);

			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(6).setCellEditor(qtyEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);
			renderer.setPrintZero(true);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(5, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(6, StoreParams.qtyFormat, JLabel.CENTER);
			break;

		// Frame type 5 puts the description text in column 2 rather than 1, which is why populate
		// writes descrip1 to column 2 for this frame. Quantity column 5 is the only column given
		// an editor here.
		case 5:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(700);

			columnModel.getColumn(1).setPreferredWidth(100);
			columnModel.getColumn(1).setMinWidth(100);
			columnModel.getColumn(1).setMaxWidth(300);

			columnModel.getColumn(2).setPreferredWidth(400);
			columnModel.getColumn(2).setMinWidth(100);
			columnModel.getColumn(2).setMaxWidth(700);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(400);

			columnModel.getColumn(4).setPreferredWidth(200);
			columnModel.getColumn(4).setMinWidth(75);
			columnModel.getColumn(4).setMaxWidth(200);

			setQtyColumnWidth(5);

			columnModel.getColumn(5).setCellEditor(qtyEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
			renderer.setPrintZero(true);

			renderer.setColumnFormat(5, StoreParams.qtyFormat, JLabel.CENTER);
			break;

		// Frame type 9 layout: text columns 0 to 3 and one quantity column 4 with an editor.
		case 9:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);

			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(4).setCellEditor(qtyEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			break;

		// Frame type 10 layout: quantity 4, editable price 5, and money columns 6 and 7;
		// checkUpdate treats 7 as the due column.
		case 10:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);
			setCurrencyColumnWidth(5);
			setCurrencyColumnWidth(6);
			setCurrencyColumnWidth(7);

			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(4).setCellEditor(qtyEd);
			columnModel.getColumn(5).setCellEditor(currEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(6).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(7).setHeaderRenderer(headerRightRen);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(5, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(6, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(7, sParams.currFormat, JLabel.RIGHT);

			break;

		// Frame type 12 layout: quantity 4, returned quantity 5, further quantity columns 6 to 8,
		// and price 9. Then extended tax rate 10 and amount 11, and money columns 12 and 13 (13 is
		// the due column refreshed by checkUpdate).
		case 12:
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(0).setMinWidth(95);
			columnModel.getColumn(0).setMaxWidth(300);

			columnModel.getColumn(1).setPreferredWidth(400);
			columnModel.getColumn(1).setMinWidth(130);
			columnModel.getColumn(1).setMaxWidth(700);

			columnModel.getColumn(2).setPreferredWidth(200);
			columnModel.getColumn(2).setMinWidth(75);
			columnModel.getColumn(2).setMaxWidth(400);

			columnModel.getColumn(3).setPreferredWidth(200);
			columnModel.getColumn(3).setMinWidth(75);
			columnModel.getColumn(3).setMaxWidth(200);

			setQtyColumnWidth(4);
			setQtyColumnWidth(6);
			setQtyColumnWidth(7);
			// Column 8 is the pickup column; it starts hidden until showPickupCol(true) gives it
			// quantity bounds.
			showPickupCol(false);
			setCurrencyColumnWidth(9);
			// Show/Hide refund 'Ret Qty Req' and 'Ret Qty Rec' columns
			showOrHideRefundQtyColumns();
			showOrHideExtendedTaxColumns();

			setCurrencyColumnWidth(12);
			setCurrencyColumnWidth(13);
			columnModel.getColumn(1).setCellEditor(stringEd);
			columnModel.getColumn(4).setCellEditor(qtyEd);
			columnModel.getColumn(6).setCellEditor(qtyEd);
			columnModel.getColumn(7).setCellEditor(qtyEd);
			columnModel.getColumn(8).setCellEditor(qtyEd);
			columnModel.getColumn(9).setCellEditor(currEd);
			columnModel.getColumn(10).setCellEditor(extendedTaxEd);
			columnModel.getColumn(11).setCellEditor(currEd);

			columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
			columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(7).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(8).setHeaderRenderer(headerCenterRen);
			columnModel.getColumn(9).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(10).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(11).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(12).setHeaderRenderer(headerRightRen);
			columnModel.getColumn(13).setHeaderRenderer(headerRightRen);

			renderer.setColumnFormat(3, null, JLabel.CENTER);
			renderer.setColumnFormat(4, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(6, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(7, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(8, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(5, StoreParams.qtyFormat, JLabel.CENTER);
			renderer.setColumnFormat(9, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(10, StoreParams.extendedTaxFormat, JLabel.RIGHT);
			renderer.setColumnFormat(11, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(12, sParams.currFormat, JLabel.RIGHT);
			renderer.setColumnFormat(13, sParams.currFormat, JLabel.RIGHT);

			break;

		default:
		}
		// Passes -1 because no single column's resize prompted this fit.
		sizeColumnsToFit(-1);
	}

	/**
	 * Shows at most one extended tax column. For frame type 1 the pair is rate 8 and amount 9;
	 * frame type 12 uses 10 and 11.
	 */
	private void showOrHideExtendedTaxColumns() {
		int rateCol = 8;
		int amountCol = 9;

		if (frParent.frameType == 12) {
			rateCol = 10;
			amountCol = 11;
		}

		// With extended tax and tax lookup, only the looked-up amount shows. With extended tax
		// alone, only the editable rate shows. Without extended tax, both are hidden.
		if (sParams.bUsingExtendedTax) {
			if (sParams.bUsingTaxLookup) {
				hideColumn(rateCol);
				setCurrencyColumnWidth(amountCol);
			} else {
				setCurrencyColumnWidth(rateCol);
				hideColumn(amountCol);
			}
		} else {
			hideColumn(rateCol);
			hideColumn(amountCol);
		}
	}

	/**
	 * Stores the value for the next voucher added by addEAN on frame type 1. It only takes effect
	 * when vouchers default to the refund amount, the due is negative and the voucher line has no
	 * price yet.
	 */
	public void setReturnVoucherAmount(final double price) {
		this.priceVii = price;
	}

	// Show refund 'Ret Qty Req' and 'Ret Qty Rec' columns for a returning sale
	public void showOrHideRefundQtyColumns() {
		// Only a FrSales parent is affected. Outside a returning sale, frame type 12 hides column
		// 5 and frame type 1 hides 5 and 6. During a returning sale both 5 and 6 are widened to
		// the return-quantity bounds whatever the frame type.
		if (frParent instanceof FrSales) {
			FrSales frSales = (FrSales) frParent;
			if (!frSales.isReturningSale()) {
				// Hide refund 'Ret Qty Req' and 'Ret Qty Rec' columns for all
				// other transactions
				if (frParent.frameType == 12) {
					hideColumn(5);
				}
				if (frParent.frameType == 1) {
					hideColumn(6);
					hideColumn(5);
				}
			} else {
				setReturnQtyColumnWidth(5);
				setReturnQtyColumnWidth(6);
			}
		}
	}

	/**
	 * Adds one barcode with consolidation and price display both on.
	 */
	public int addEAN(String EAN) {
		return addEAN(EAN, true, true);
	}

	public int addEAN(String EAN, boolean consolidate, boolean showPrice) {
		return addEAN(EAN, consolidate, showPrice, false);
	}

	/**
	 * Returns the model row of the added or merged line, or a negative value when the barcode
	 * matched neither a style nor a gateway voucher scan SKU or the quantity is zero (-1). Returns
	 * -2 when a line was added and then taken off again: a gift-only item, a refused voucher, no
	 * voucher number, a cancelled voucher dialog, a gateway error, or a card fee not chosen.
	 */
	public int addEAN(String EAN, boolean consolidate, boolean showPrice, boolean isGiftVoucherCredNote) {
		double qty = 1;

		// A quantity may follow the barcode after a comma (barcode,qty)
		if (EAN.indexOf(",") != -1) {
			// Example: "ABC123,3" gives quantity 3 and barcode "ABC123". Only the first comma
			// splits the text, and the quantity is parsed with doubleValFormatted.
			qty = PosUtils.doubleValFormatted(EAN.substring(EAN.indexOf(",") + 1));
			EAN = EAN.substring(0, EAN.indexOf(","));
		}

		// A zero quantity, including one typed after the comma, adds nothing and returns -1 before
		// the model is touched.
		if (qty == 0)
			return -1;

		// Index of the current last row. A returned row above this value is a newly appended line,
		// so style notes are shown only for new lines, not when the scan was merged into an
		// existing row.
		int numlines = model.getRowCount() - 1;

		// With consolidate on, the model may add the quantity to an existing row and return that
		// row's index.
		int linenum = model.addEAN(this, EAN, qty, consolidate, showPrice);

		try {
			// if style line not found then see if EAN corresponds to a Gateway
			// voucher scan SKU
			String voucherBarcode = null;

			// A miss is retried as a gateway voucher scan SKU. voucherBarcode stays null unless
			// that lookup returns a value, and a non-null value later skips the issue dialog.
			if (linenum <= -1) {
				// attempt to see if valid EAN
				voucherBarcode = VoucherGatewayManager.getInstance().getGatewayVoucherScanSkuBarcode(EAN);
				// if valid EAN attempt to add the voucher SKU barcode
				if (!StringUtils.isNullOrEmpty(voucherBarcode)) {
					linenum = model.addEAN(this, voucherBarcode, qty, consolidate, showPrice);
				}
			}

			if (linenum > -1 && model.getItemAt(linenum) instanceof StyleLine) {

				StyleLine newLine = (StyleLine) model.getItemAt(linenum);
				// Gift-only items cannot be added on frame types 1, 10 or 12: the user is told and
				// the line is removed again with -2.
				if (newLine.isGiftOnly() && (frParent.frameType == 1
						|| frParent.frameType == 10 || frParent.frameType == 12)) {
					DlgMessage.showMessage(frParent,
							MessageFormat.format(SP.getRS("Gift_Only_Message"), new Object[] { "\n" }),
							SP.getRS("Gift_Only_Title"), 1);
					this.delLine(linenum, false, false);

					linenum = -2;
				} else if (VoucherUtils.isVoucher(newLine.getSkuidx())) {
					if (frParent.frameType == 10 || frParent.frameType == 12) {
						DlgMessage.showMessage(frParent, frParent.frameType == 10 ? SP.getRS("no_giv_debtor") : SP.getRS("no_giv_cust_order"), SP.getRS("Gift_Voucher"), 1);
						this.delLine(linenum, false, false);
						linenum = -2;
					} else if (frParent.frameType == 1) {

						// Show a dialog to issue the voucher
						Vector<String> vExistingVouchers = getAllVoucherNumbers();
						// If vouchers default to the refund amount and the balance due
						// is negative, set the voucher value from it
						if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.DEFAULT_VOUCHER_VALUE_TO_REFUND_AMOUNT)) {
							// Example: a due of -40.00 and a voucher line at 0.00 give a price of
							// limitVoucherValue(40.00), unless priceVii was set, in which case
							// that value is used and cleared. A positive due, or a line that
							// already has a price, is left alone.
							double due = getDue();
							if (due < 0 && newLine.getPrice() == 0.0) {
								newLine.getPriceBeforeUserChange();
								double price = VoucherGatewayManager.getInstance().limitVoucherValue(Math.abs(due));
								if (priceVii != 0.0) {
									price = priceVii;
									priceVii = 0.0;
								}
								newLine.setPrice(price);
								// Raises a model event for the row. Since addEAN is not inside an
								// update batch, the listener's endUpdate reruns promotions and tax
								// lookup for the new price.
								model.fireTableCellUpdated(linenum, 1);
							}
						}
						VoucherIssueAdapter voucherIssueAdapter = new VoucherIssueAdapter(frParent, vExistingVouchers);

						// When a gateway voucher barcode was scanned the issue dialog is skipped,
						// so pass the barcode onto the voucher adapter to process.
						if (voucherBarcode != null) {
							// A scanned gateway voucher skips the dialog. The scanned code itself,
							// not the scan SKU barcode, is handed to the adapter as the voucher
							// number.
							voucherIssueAdapter.processNumber(EAN);
						} else if (VoucherUtils.usingCreditNoteGiftCards() && isGiftVoucherCredNote) {
							// if credit note refunding to gift card get a gift card number for credit note
							String vouchType = VoucherUtils.getCreditNoteGiftVoucherType();
							String vouchNum = VoucherUtils.getNextVoucherNumber(vouchType).toString();
							if (!"0".equals(vouchNum)) {
								voucherIssueAdapter.processNumber(vouchNum);
							} else {
								// No voucher number available to issue.
								model.delLine(linenum, frParent, false, false);
								linenum = -2;
							}
						} else {
							// Check if gateway exists, and whether it supports digital vouchers
							try {
								// If the gateway supports digital vouchers, show the dialog that lets
								// the user choose between physical and digital vouchers. Otherwise show the normal
								// voucher issue dialog.
								IVoucherGateway digGatewayCheck = VoucherGatewayManager.getInstance().getGateway();

								if (digGatewayCheck.hasDigitalVouchers()) {
									DlgPhysicalDigital d = new DlgPhysicalDigital(frParent, SP.getRS("Issue_Voucher"), voucherIssueAdapter, true);
									d.setVisible(true);
									d.dispose();
								} else {
									DlgVoucherIssue d = new DlgVoucherIssue(frParent, SP.getRS("Issue_Voucher"), voucherIssueAdapter);
									d.setVisible(true);
									d.dispose();
								}
							} catch (Exception e) {
								// Any exception while getting or querying the gateway falls back
								// to the plain issue dialog.
								DlgVoucherIssue d = new DlgVoucherIssue(frParent, SP.getRS("Issue_Voucher"), voucherIssueAdapter);
								d.setVisible(true);
								d.dispose();
							}

						}

						// The adapter holds whatever voucher the dialog produced. A null voucher
						// or an empty number means nothing was issued, and the line is removed
						// with -2.
						BaseVoucher voucher = voucherIssueAdapter.getBaseVoucher();
						if (voucher != null && voucher.getNumber() != null && !voucher.getNumber().equals("")) {
							// A Voucher gets its number, an expiry computed from its voucher type,
							// and no gateway index. Any other BaseVoucher is handled as a gateway
							// voucher: its price is limited, digital recipient details are copied
							// when chosen, and the number is stored as a new gateway voucher
							// number.
							if (voucher instanceof Voucher) {
								newLine.setVoucher(voucher.getNumber(), ((Voucher) voucher).getVoucherType().calcExpirySold(),
										null, voucherIssueAdapter.IsDigital(), voucherIssueAdapter.GetRecipientEmail());
								model.fireTableCellUpdated(linenum, 1);
							} else {
								try {
									VoucherGatewayManager.getInstance().getGateway();

									double limitedPrice = VoucherGatewayManager.getInstance().limitVoucherValue(
											newLine.getPrice());

									// The price is replaced only when limitVoucherValue returns a
									// different amount, so a price already within the limit is
									// left as it is.
									if (limitedPrice != newLine.getPrice()) {
										if (newLine.getPrice() == 0.0) {
											newLine.getPriceBeforeUserChange();
										}
										newLine.setPrice(limitedPrice);
									}

									// Set digital voucher details
									if (voucherIssueAdapter.IsDigital()) {
										newLine.setDigitalVoucherDetails(
												voucherIssueAdapter.GetRecipientFirstName(),
												voucherIssueAdapter.GetRecipientSurname(),
												voucherIssueAdapter.GetRecipientEmail(),
												voucherIssueAdapter.GetMessage());
									}

									newLine.setNewGatewayVoucherNum(voucher.getNumber());
									model.fireTableCellUpdated(linenum, 1);
								} catch (SQLException e) {
									// A database error here removes the line rather than leaving a
									// gateway voucher line without a number.
									PosUtils.logError(e);
									model.delLine(linenum, frParent, false, false);
									linenum = -2;
								}
							}
						} else {
							model.delLine(linenum, frParent, false, false);
							linenum = -2;
						}
					}
				} else if (CardFeeUtils.isCardFee(newLine.getSkuidx())) {
					// processCardFee prices the fee line; when it returns false, the line is
					// removed with -2.
					if (processCardFee(newLine)) {
						model.fireTableCellUpdated(linenum, 1);
					} else {
						model.delLine(linenum, frParent, false, false);
						linenum = -2;
					}
				} else if (sParams.useDisplayDevice && frParent.frameType == 1) {
					// if using a display device send a request
					// to add a product to the display.
					sParams.displayDevice.productChange(newLine.getSkuidx(), newLine.getPrice(), (qty > 0), getDisc());
				}
			}

			// For a kept row, cellEdit is called on the first editable column and the editor is
			// then cancelled at once, which leaves that cell as the selection with no editor open.
			if (linenum > -1) {
				// find first column which is editable.
				for (int col = 0; col < getColumnCount(); col++) {
					if (getModel().isCellEditable(linenum, col)) {
						cellEdit(linenum, col); // a helper function in PosTable
						changeSelection(linenum, col, false, false);
						getCellEditor(linenum, col).cancelCellEditing();
						break;
					}
				}
				// Show the style notes for a newly added style on the main sales screens
				if ((frParent.frameType == 1 || frParent.frameType == 10 || frParent.frameType == 12) && linenum > numlines) {
					showStyleNotes(linenum);
				}
			}
		} catch (Exception ex) {
			// Any exception is logged and the row index reached so far is returned, so a caller
			// can get a valid row even when a later step failed.
			PosUtils.logError(ex);
		}

		return linenum;
	}

	/**
	 * Process a Card Fee SKU. Ask the user which type of Card fee it is (e.g. VISA,
	 * MASTERCARD etc), and apply the relevant percentage to the current 'amount due'
	 * 
	 * @param newLine SKU line just added
	 * @return true if the card fee type is selected, or false if the user cancelled
	 *         out of selecting the fee
	 */
	private boolean processCardFee(final StyleLine newLine) {
		// Frame type 12 refuses card fees. Frame types 1 and 10 ask the user to pick a fee and
		// price the line as that percentage of the current due; every other frame type accepts the
		// line unchanged. Returns false when no card fees exist (after a message) or the user
		// cancels.
		if (frParent.frameType == 12) {
			DlgMessage.showMessage(frParent, SP.getRS("no_card_fee_cust_order"), SP.getRS("Card_Fee"), 1);
			return false;
		}

		if (frParent.frameType == 1 || frParent.frameType == 10) {
			// If this is one of the Card Fee SKUs then set the card fee percentage
			// based on the amount due.
			List<CardFee> cardFeesList = CardFeeUtils.getCardFees();
			if (cardFeesList.size() > 0) {
				Object[] cardFees = cardFeesList.toArray();
				CardFee cardFee = (CardFee) DlgList.showDialog(frParent,
						SP.getRS("Select_Card_Fee"), 
						SP.getRS("Card_Fee"), 
						cardFees, 
						cardFees[0]);
				
				if (cardFee != null) {
					double due = getDue();
					newLine.getPriceBeforeUserChange();
					// Example: a due of 250.00 and a 1.5 percent fee give 250 / 100 * 1.5 = 3.75.
					// The description becomes the style description combined with the fee's text.
					newLine.setPrice(due / 100 * cardFee.getFeePercent());
					newLine.changeStyleDescription(MessageFormat.format(SP.getRS("card_fee_style_desc"),
							new Object[] {newLine.styledesc.trim(), cardFee.toString()}));
					return true;
				}
			} else {
				DlgMessage.showMessage(frParent,
						SP.getRS("no_card_fees_message"),
						SP.getRS("no_card_fees_title"), 1);
			}
		} else {
			return true;
		}

		return false;
	}

	private void showStyleNotes(int linenum) {
		try {
			// Only acts for a real style row and when style note types exist. Notes are read from
			// the database by the line's style index, and elements for which createNote returns
			// null are dropped. The dialog appears only if at least one note remains; errors are
			// logged, not thrown, so the added line stays.
			if (linenum > -1 && linenum < model.getData().size() && model.getItemAt(linenum) instanceof StyleLine
					&& styleNoteTypes.size() > 0) {
				Vector<Element> notesXml = Note.getNotes(((StyleLine) model.getItemAt(linenum)).getStyleidx(), "STYLE",
						sParams.conn);

				if (notesXml.size() > 0) {
					Vector<Note> notes = new Vector<Note>();

					for (int i = 0; i < notesXml.size(); i++) {
						Note note = Note.createNote(notesXml.get(i), styleNoteTypes);
						if (note != null)
							notes.add(note);
					}

					if (notes.size() > 0) {
						DlgNotes dlgNotes = new DlgNotes(frParent, StoreParams.res.getString("Product_Notes"), true,
								null, notes, styleNoteTypes, true);
						dlgNotes.setVisible(true);
					}
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	public boolean isEditable() {
		return model.isEditable();
	}

	/**
	 * Adds by SKU index without the selection, voucher or notes handling that addEAN does;
	 * populate uses it and treats -1 as failure.
	 */
	public int addSku(long sku, double qty, boolean oldLine, boolean bMergeQty) {
		int linenum = model.addSku(sku, qty, oldLine, bMergeQty);
		return linenum;
	}

	/**
	 * Selects the new row after adding it.
	 */
	public int addStyleLine(StyleLine row) {
		int rownum = model.addStyleLine(row);
		selectRow(rownum);
		return rownum;
	}

	public void initOrigQtys() {
		for (int i = 0; i < getRowCount(); i++)
			model.initOrigQtys(i);

	}

	public void setOrigQtys(double qty) {
		for (int i = 0; i < getRowCount(); i++)
			model.setOrigQty(i, qty);
	}

	public void setOrigQty(int row, double qty) {
		model.setOrigQty(row, qty);
	}

	public void setQtys(double qty) {
		for (int i = 0; i < getRowCount(); i++)
			model.setQty(i, qty);
	}

	public void setQtysToOrig() {
		for (int i = 0; i < getRowCount(); i++)
			model.setQty(i, model.getOrigQty(i));
	}

	public void setQtys() {
		for (int i = 0; i < getRowCount(); i++)
			model.setQty(i);
	}

	public void setEditable(boolean ed) {
		model.setEditable(ed);
	}

	public void setEditSpecialOrder(boolean pbEditSpecialOrder) {
		model.setEditSpecialOrder(pbEditSpecialOrder);
	}

	public boolean canEditSpecialOrder() {
		return model.canEditSpecialOrder();
	}

	public void setNewRow(int row, boolean pnew) {
		model.setNewRow(row, pnew);
	}

	/**
	 * Each row's due is summed unrounded and the total is rounded once with sParams.rnd, so
	 * per-row fractions add up before rounding. The other money totals below follow the same
	 * pattern.
	 */
	public double getDue() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getDue(i);

		return sParams.rnd(total);
	}

	/**
	 * The portion of the due available for manual loyalty discounts.
	 */
	public double getDueAvailableForManualLoyalty() {
		// Same sum as getDue, but using each row's share that is available for manual loyalty
		// discounts.
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getDueAvailableForManualLoyalty(i);

		return sParams.rnd(total);
	}

	/**
	 * The portion of the due that can accrue rewards.
	 */
	public double getDueApplicableForRewardsAccrual() {
		double total = 0;
		// Accrual on full price only is taken from the current tier of the attached rewards
		// account, when that rewards scheme is in use and an account is present; for any other
		// parent frame it stays false.
		boolean accrueOnFullPriceOnly = false;
		if (frParent instanceof FrSales) {
			FrSales sales = (FrSales)frParent;
			accrueOnFullPriceOnly = RewardsUtils.usingAp21RetailRewards() 
					&& sales.rewardsApiManager.getAccount() != null 
					&& sales.rewardsApiManager.getAccount().getCurrentTier().isAccrualOnFullPriceOnly();
		}
		
		for (int i = 0; i < getRowCount(); i++)
			total += model.getDueApplicableForRewardsAccrual(i, accrueOnFullPriceOnly);

		return sParams.rnd(total);
	}

	public double getPickupDue() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getPickupDue(i);

		return sParams.rnd(total);
	}

	public double getNonStockedDue() {
		double total = 0;

		// Non-stocked lines are those with stock flag 0; their pickup due is what gets summed.
		for (int i = 0; i < getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine && ((StyleLine) model.getRow(i)).getStkFlag() == 0)
				total += model.getPickupDue(i);
		}
		return sParams.rnd(total);
	}

	public double getFreightValue() {
		double total = 0;
		// The freight SKU index comes from PosUtils, and every style row with that SKU adds its
		// pickup due.
		long skuidx = PosUtils.getFreightSku();

		for (int i = 0; i < getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine && ((StyleLine) model.getRow(i)).getSkuidx() == skuidx)
				total += model.getPickupDue(i);
		}

		return sParams.rnd(total);
	}

	public double getTakenDue() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getTakenDue(i);

		return sParams.rnd(total);
	}

	public double getDelDue() {
		double total = 0;

		// Iterates the model's deleted rows, not the visible ones.
		for (int i = 0; i < model.getDelRowCnt(); i++)
			total += model.getDelDue(i);

		return sParams.rnd(total);
	}

	public double getGross() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getGross(i);

		return sParams.rnd(total);
	}

	public double getTax() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getTax(i);

		return sParams.rnd(total);
	}

	public double getDisc() {
		double total = 0;

		for (int i = 0; i < getRowCount(); i++)
			total += model.getDisc(i);

		return sParams.rnd(total);
	}

	public double getQty() {
		// Quantity totals are plain sums with no rounding, unlike the money totals.
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getQty(i);
		return tot;
	}
	
	// Total quantity, ignoring fee lines
	public double getQtyIgnoreFees() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getQtyIgnoreFees(i);
		return tot;
	}
	
	public double getAvailQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getAvailQty(i);
		return tot;
	}

	/**
	 * Sums the quantities of style lines that fail isValid; non-style rows are ignored.
	 */
	public double getInvalidQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			if (model.getRow(i) instanceof StyleLine && !((StyleLine) model.getRow(i)).isValid())
				tot += model.getQty(i);
		return tot;
	}

	public double getReqQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getReqQty(i);
		return tot;
	}

	public double getOrigQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getOrigQty(i);
		return tot;
	}

	public double getPickUpQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getPickUpQty(i);
		return tot;
	}

	// Custom Ordering
	public int getPackedStockedQty() {
		// Returns 0 unless the transaction type is a customer order; only stocked lines (stock
		// flag 1) count.
		int tot = 0;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					if (((StyleLine) model.getRow(i)).getStkFlag() == 1)
						tot += ((StyleLine) model.getRow(i)).getPackedQty();
				}
			}
		}

		return tot;
	}

	public int getCustOrdPackedStkQty() {
		// For each stocked line, packed minus taken is wrapped in a BigDecimal at scale 4 and
		// truncated to an int. Packed 5 and taken 2 add 3; packed 2.5 and taken 0 add 2.
		int tot = 0;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					if (((StyleLine) model.getRow(i)).getStkFlag() == 1)
						tot += new BigDecimal(((StyleLine) model.getRow(i)).getPackedQty() - ((StyleLine) model.getRow(i)).getTakenQty()).setScale(4).intValue();
				}
			}
		}
		return tot;
	}

	// Custom Ordering - packed quantity for both stock and non-stock lines
	public int getCustOrdPackedQty() {
		// As getCustOrdPackedStkQty, but over every style line, stocked or not.
		int tot = 0;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					tot += new BigDecimal(((StyleLine) model.getRow(i)).getPackedQty() - ((StyleLine) model.getRow(i)).getTakenQty()).setScale(4).intValue();
				}
			}
		}
		return tot;
	}

	// Custom Ordering
	public int getOutstandingStockedQty() {
		// Outstanding quantity of stocked lines only; 0 outside customer orders.
		int tot = 0;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					if (((StyleLine) model.getRow(i)).getStkFlag() == 1)
						tot += ((StyleLine) model.getRow(i)).getOutstandingQty();
				}
			}
		}

		return tot;
	}

	// Custom Ordering
	public boolean isFullyPacked() {
		// Starts true and turns false when any style line's outstanding quantity differs from its
		// outstanding packed quantity. Outside customer orders, or with no style lines, it stays
		// true.
		boolean fullyPacked = true;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					if (((StyleLine) model.getRow(i)).getOutstandingQty() != ((StyleLine) model.getRow(i))
							.getOutstandingPackedQty()) {
						fullyPacked = false;
					}
				}
			}
		}

		return fullyPacked;
	}

	public int getPickupStockedQty() {
		// Pickup quantity of stocked lines only; 0 outside customer orders.
		int tot = 0;

		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					if (((StyleLine) model.getRow(i)).getStkFlag() == 1)
						tot += ((StyleLine) model.getRow(i)).getPickUpQty();
				}
			}
		}

		return tot;
	}

	// Custom Ordering
	public double getPackedQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getPackedQty(i);
		return tot;
	}

	// Custom Ordering
	public double getOutstandingQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getOutstandingQty(i);
		return tot;
	}

	// Custom Ordering
	public double getStockedOutstandingQty() {
		// Stocked lines only, unlike getOutstandingQty, which sums every row through the model.
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				if (((StyleLine) model.getItemAt(i)).getStkFlag() == 1)
					tot += line.getOutstandingQty();
			}
		}

		return tot;
	}

	// Custom Ordering
	public double getOutstandingPackedQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getOutstandingPackedQty(i);
		return tot;
	}

	public double getTakenQty() {
		double tot = 0;
		for (int i = 0; i < getRowCount(); i++)
			tot += model.getTakenQty(i);
		return tot;
	}

	public double getQty(int row) {
		return model.getQty(row);
	}

	public Object getItemAt(int row) {
		return model.getItemAt(row);
	}

	public StyleLine getStyle(long skuidx) {
		return model.getStyle(skuidx);
	}

	public double getReqQty(int row) {
		return model.getReqQty(row);
	}

	public double getOrigQty(int row) {
		return model.getOrigQty(row);
	}

	public String getBarcode(int row) {
		return model.getBarcode(row);
	}

	public void setColumnName(int col, String name) {
		model.setColumnName(col, name);

		// update the header value directly and repaint the header
		TableColumnModel tcm = tableHeader.getColumnModel();
		// Renaming in the model alone does not reach the header that is already built, so the
		// column's header value is set and the header repainted here as well.
		TableColumn tc = tcm.getColumn(col);
		tc.setHeaderValue(name);
		tableHeader.repaint();
	}

	/**
	 * Inserts every row through the model's default insert, without the per-type choice made by
	 * the public overload.
	 */
	protected void db_insertLines() throws SQLException {
		for (int i = 0; i < getRowCount(); i++)
			model.db_insertLine(i);
	}

	public void db_insertLines(int transType) throws SQLException {
		// Each row's quantity is backed up before it is written. Transaction types 241, 244, 250,
		// 251, 248, 558 and 715 use the adjustment insert, 242 and 245 write nothing for the rows,
		// and all others use the normal insert. Deleted rows are written as adjustments only for
		// 241, 244 and 715.
		int row = 0;
		// Loop through the rows - this will insert style lines and any other
		// class which inherits from DbTableLine
		for (row = 0; row < getRowCount(); row++) {
			model.backupQtyBeforeSave(row);

			if (transType == 241 || transType == 244 || transType == 250 || transType == 251 || transType == 248
					|| transType == 558 || transType == 715)
				model.db_insertLineAdj(row); // calls the adjustment
			// version of db_insertLine
			else if (transType == 242 || transType == 245)
				; // do nothing, ignore variances
			else
				model.db_insertLine(row); // calls the superclass version of
			// db_insertLine
		}
		// Deleted lines are saved separately for adjustments
		if (transType == 241 || transType == 244 || transType == 715)
			for (int i = 0; i < model.getDelRowCnt(); i++)
				model.db_insertDelLineAdj(i);
	}

	/**
	 * Writes each row against the stock take, deletes rows removed from the table, then purges
	 * zero-quantity lines that no longer qualify. clearDeleted runs last, after the deletes have
	 * been written.
	 */
	protected void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException {
		// Loop through the rows - this will insert style lines and any other
		// class which inherits from DbTableLine
		for (int i = 0; i < getRowCount(); i++)
			model.db_saveStkTake(i, vhidx, st_vshidx);

		// Also delete any items that were scanned in and then deleted
		for (int i = 0; i < model.getDelRowCnt(); i++)
			model.db_delLine(i);

		// Also delete any items where the quantity has been set to zero
		db_removeInvalidStkTakeLines(vhidx);

		model.clearDeleted();
	}

	// Delete zero-quantity stock take lines for missing, inactive or non-stocked SKUs
	private void db_removeInvalidStkTakeLines(long vhidx) {
		// Deletes RET_STTD rows for this vhidx that have QTY 0 and whose SKUIDX is null or does
		// not join to an active SKU of a style with STKFLAG 1. Failures are logged and swallowed,
		// so db_saveStkTake still goes on to clearDeleted.
		try {
			try (Statement stmt = sParams.conn.createStatement()) {
				stmt.executeUpdate("DELETE FROM RET_STTD D WHERE D.QTY = 0 AND (D.SKUIDX IS NULL OR NOT EXISTS(" + "SELECT 1 FROM SKU K, CLR C, STYLE S WHERE S.STYLEIDX = C.STYLEIDX AND C.CLRIDX = K.CLRIDX AND K.SKUIDX = D.SKUIDX "
						+ "AND COALESCE(S.STKFLAG,0) = 1 AND K.\"ACTIVE\" = 1)) AND VHIDX = " + vhidx);
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Applies the reason to the live rows and to the deleted rows, so both carry it.
	 */
	protected void setReason(String reasidx) {
		for (int i = 0; i < getRowCount(); i++)
			model.setReason(i, reasidx);

		for (int j = 0; j < model.getDelRowCnt(); j++)
			model.setDelReason(j, reasidx);
	}

	public void clear() {
		// stop editing before finished
		if (isEditing())
			getCellEditor().stopCellEditing();

		// Column visibility is reset for the frame type before the model is emptied: cost and
		// deliver-to are hidden on frame type 1, the transfer request column on frame type 2, and
		// the refund quantity columns are set for the current sale.
		if (frParent.frameType == 1) {
			showCostCol(false);
			showDelToCol(false);
		} else if (frParent.frameType == 2) {
			showTrOutReqCol(false);
		}

		showOrHideRefundQtyColumns();

		// clear row selected
		clearSelection();

		// Model rows and discount groups are cleared together, so discs does not keep groups whose
		// rows are gone.
		model.clear();
		discs.clear();

		if (this.taxRemoved == true) {
			// Clear the tax removed flag so that tax will be added to prices again.
			this.taxRemoved = false;
			// Set the Original Prices column back to 'Price'
			if (frParent.frameType == 1) {
				// Frame type 1 renames column 7 and frame type 12 renames column 9, matching what
				// removeTax changed.
				this.setColumnName(7, SP.getRS("Price"));
				setCurrencyColumnWidth(7);
			} else if (frParent.frameType == 12) {
				this.setColumnName(9, SP.getRS("Price"));
				setCurrencyColumnWidth(9);
			}
		}
	}

	/**
	 * An empty table counts as all zero.
	 */
	public boolean allZeroQtys() {
		// true if no rows or the qtys on all rows = 0
		for (int i = 0; i < getRowCount(); i++)
			if (model.isNonZeroQty(i))
				return false;
		return true;
	}

	public boolean hasNegQtys() {
		for (int i = 0; i < getRowCount(); i++)
			if (model.isNegQty(i))
				return true;
		return false;
	}

	public boolean isExchange() {
		double prevSign = 0;

		for (int i = 0; i < getRowCount(); i++) {
			// Detects a mix of positive and negative quantities. prevSign holds the sign of the
			// last non-zero row, and zero rows are skipped without resetting it. Example:
			// quantities 1, 0, -2 give prevSign 1, then a skip, then -1 times 1 = -1, so true;
			// quantities 1 and 3 give false.
			if (Math.signum(model.getQty(i)) * prevSign == -1)
				return true;
			else if (model.getQty(i) != 0)
				prevSign = Math.signum(model.getQty(i));
		}

		return false;
	}

	/**
	 * Deletes the selected rows with fee checking and the storing of deleted lines both on.
	 */
	public Vector<Object> delLines() {
		// Find out which rows are selected to delete
		int[] rows = this.getSelectedRows();
		Vector<Integer> rowList = new Vector<Integer>();

		for (int i = 0; i < rows.length; i++)
			rowList.add(new Integer(rows[i]));

		return this.delLines(rowList, true, true);
	}

	/**
	 * Matches rows by identity, not equals, and deletes every matching row with fee checking and
	 * storing off; nothing happens when no row matches.
	 */
	public void deleteLine(Object deleteMe) {
		Vector<Integer> deleteList = new Vector<Integer>();

		for (int i = 0; i < getRowCount(); i++)
			if (model.getRow(i) == deleteMe)
				deleteList.add(new Integer(i));

		if (deleteList.size() > 0)
			delLines(deleteList, false, false);
	}

	/**
	 * Runs as one update batch, so promotions and tax lookup happen once after all deletions.
	 * Returns every object the model removed, which can be more than the rows asked for.
	 */
	public Vector<Object> delLines(Vector<Integer> rows, boolean checkFeeSku, boolean storeDeleted) {
		try {
			beginUpdate();
			// before deleting any rows make sure the cell editor has been
			// canceled
			if (getCellEditor() != null)
				getCellEditor().cancelCellEditing();

			// if any of the lines to delete are discounts then delete all the
			// lines on
			// that manual discount
			for (int i = rows.size() - 1; i >= 0; i--) {
				// Walks the request from the end so rows.remove(i) does not shift indices still to
				// be visited. Rows appended for sibling discount lines land after i and are not
				// checked again.
				Object line = this.getItemAt(rows.elementAt(i).intValue());
				if (line instanceof DiscLine) {
					DiscLine discLine = (DiscLine) line;
					if (!discLine.isNew()) {
						rows.remove(i); // a discount from HO can't be deleted
					} else if (discLine.isRewardsDiscount() && discLine.getStyleParent().getGift() != null) {
						rows.remove(i); // a rewards reward has a corresponding gift so can't be deleted
					} else if (discLine.isManualDiscount()) {
						for (int j = 0; j < discLine.getDiscParent().getDiscLines().size(); j++) {
							Integer discRowNum = new Integer(model.rowNumOf(discLine.getDiscParent().getDiscLines().elementAt(j)));
							if (!rows.contains(discRowNum))
								rows.add(discRowNum);
						}
						// Deleting any row of a new manual discount deletes the whole group: all
						// its rows join the request and the group leaves discs.
						discs.remove(discLine.getDiscParent());
					} else {
						rows.remove(i); // ignore non-manual discount
						// lines
					}
				}
			}

			//Store in an array so that we can use Arrays.sort
			Object[] sortedRows = rows.toArray();
			// Sorting and then deleting from the highest row down keeps the lower row numbers
			// valid. Example: a request of 5, 2, 7 deletes 7, then 5, then 2.
			Arrays.sort(sortedRows);

			// Update the data model, loop backwards through the rows
			Vector<Object> delLines = new Vector<Object>();
			for (int i = sortedRows.length - 1; i >= 0; i--) {
				delLines
						.addAll(model.delLine(((Integer) sortedRows[i]).intValue(), this.frParent, checkFeeSku, storeDeleted));
			}

			// Each deleted style line has its manual discounts re-evaluated through
			// chkDiscRateChg, so the groups it shared with remaining lines are recalculated.
			for (int i = 0; i < delLines.size(); i++) {
				if (delLines.elementAt(i) instanceof StyleLine) {
					chkDiscRateChg((StyleLine) delLines.elementAt(i));
				}
			}
			return delLines;
		} finally {
			endUpdate();
		}
	}

	public Vector<Object> delLine(int row, boolean checkFeeSku, boolean storeDeleted) {
		Vector<Integer> rowList = new Vector<Integer>();
		rowList.add(new Integer(row));

		return this.delLines(rowList, checkFeeSku, storeDeleted);
	}

	/**
	 * Clean up the table before sending discounts to the discount engine.
	 */
	public void cleanTableForDiscountEngine() {
		// Just leave the manual discounts in, but remove all the rest
		deleteLoyaltiesAndPromos();

		// Merge split lines back together so promotions are applied afresh
		mergeSplitLines();

		// Make sure that new lines are validated
		model.fireTableDataChanged();
	}

	// Clean up all promotion discounts and loyalty discounts
	// prior to sending info off to the discount engine
	private void deleteLoyaltiesAndPromos() {
		// Just leave the manual discounts in, but remove all the rest
		Vector<Integer> rowList = new Vector<Integer>();
		// Collects new, non-manual discount rows; manual discounts and rows loaded from earlier
		// transactions stay. Each collected row is then unlinked from its style line, its discount
		// group, discs and the model data directly, without firing model events.
		for (int i = 0; i < model.getData().size(); i++)
			if (model.getData().elementAt(i) instanceof DiscLine && !((DiscLine) model.getData().elementAt(i)).isManualDiscount()
					&& ((DiscLine) model.getData().elementAt(i)).isNew())
				rowList.add(new Integer(i));

		// before deleting any rows make sure the cell editor has been canceled
		if (getCellEditor() != null)
			getCellEditor().cancelCellEditing();

		// Removal runs from the highest index down, so the collected indices stay valid while the
		// data vector shrinks.
		for (int i = rowList.size() - 1; i >= 0; i--) {
			DiscLine line = (DiscLine) this.getItemAt(rowList.elementAt(i).intValue());
			line.getStyleParent().removeDisc(line);
			line.getDiscParent().getDiscLines().remove(line);
			discs.remove(line.getDiscParent());
			model.getData().remove(line);
		}
	}

	// Removes all new discounts
	public void deleteAllDiscounts() {
		// Like deleteLoyaltiesAndPromos, but also removes new manual discounts; discounts that are
		// not new are kept, and no model event is fired.
		Vector<Integer> rowList = new Vector<Integer>();
		for (int i = 0; i < model.getData().size(); i++)
			if (model.getData().elementAt(i) instanceof DiscLine && ((DiscLine) model.getData().elementAt(i)).isNew())
				rowList.add(new Integer(i));

		// before deleting any rows make sure the cell editor has been canceled
		if (getCellEditor() != null)
			getCellEditor().cancelCellEditing();

		for (int i = rowList.size() - 1; i >= 0; i--) {
			DiscLine line = (DiscLine) this.getItemAt(rowList.elementAt(i).intValue());
			line.getStyleParent().removeDisc(line);
			line.getDiscParent().getDiscLines().remove(line);
			discs.remove(line.getDiscParent());
			model.getData().remove(line);
		}
	}

	// Merge new style lines back into the line they were split from when the
	// price and discounts match
	private void mergeSplitLines() {
		// Rejoins a new style line with the line it was split from when both have the same price
		// and hasSameDiscounts holds. Example: line A with quantity 2 and its split B with
		// quantity 1, both at 20.00 with no discounts, leave A at 3 with B's packed and pickup
		// quantities added, and B and its discount rows removed. Works on the data vector
		// directly, without firing events.
		StyleLine styleLine = null;
		StyleLine splitFromStyleLine = null;

		// This needs to be done in reverse - the split line comes after
		// the line it was split from.
		for (int i = model.getData().size() - 1; i >= 0; i--) {
			if (model.getData().elementAt(i) instanceof StyleLine) 
			{
				if (((StyleLine) model.getData().elementAt(i)).isNew())
				{
					styleLine = (StyleLine) model.getData().elementAt(i);
					splitFromStyleLine = styleLine.getSplitFromStyleLine();
					if (splitFromStyleLine != null && splitFromStyleLine.getPrice() == styleLine.getPrice()
							&& hasSameDiscounts(styleLine, splitFromStyleLine))
					{
						// Remove style line in preference to splitFromStyleLine
						splitFromStyleLine.setQty(splitFromStyleLine.getQty() + styleLine.getQty());
						splitFromStyleLine.setPackedQty(splitFromStyleLine.getPackedQty() + styleLine.getPackedQty());
						splitFromStyleLine.setPickUpQty(splitFromStyleLine.getPickUpQty() + styleLine.getPickUpQty());

						for (int j = styleLine.getDiscLines().size() - 1; j >= 0; j--) 
						{
							DiscLine line = styleLine.getDiscLines().elementAt(j);
							styleLine.removeDisc(line);
							line.getDiscParent().getDiscLines().remove(line);
							model.getData().remove(line);
						}
						model.getData().remove(styleLine);
					}
				}
			}
		}
	}

	// Return true if the style lines have no discounts or share the same
	// manual discount
	private boolean hasSameDiscounts(StyleLine styleLine1, StyleLine styleLine2) 
	{
		// Only the first discount line of each is compared: both lines must have none, or both
		// must start with a manual discount from the same group.
		if (styleLine1.getDiscLines().size() == 0 && styleLine2.getDiscLines().size() == 0)
			return true;

		if (styleLine1.getDiscLines().size() > 0 && styleLine2.getDiscLines().size() > 0
				&& styleLine1.getDiscLines().elementAt(0).isManualDiscount()
				&& styleLine2.getDiscLines().elementAt(0).isManualDiscount()
				&& styleLine1.getDiscLines().elementAt(0).getDiscParent() == styleLine2
						.getDiscLines().elementAt(0).getDiscParent()) 
		{
			return true;
		}

		return false;
	}

	/**
	 * Loads lines from a transaction XML document inside one update batch. Under each styles
	 * element, style children add rows, and discount children attach to the last style row added,
	 * tracked in row, so a discount must follow its style line. Returns false if a SKU cannot be
	 * added or any exception occurs (logged); otherwise it initialises original quantities and
	 * selects the first row.
	 */
	public boolean populate(Element root) {
		try {
			beginUpdate();

			long rootTransactionType = XMLUtils.getLongValue(root, "tr_type");
			long LBcancelIdx = -1;
			// Finds the subtrans marked as a lay-by cancel; with none, the index stays -1. Under a
			// styles element with that vhidx, only style elements with a positive quantity are
			// loaded, and discount elements are skipped.
			Iterator<?> subtrans = root.getChildren("subtrans").iterator();
			while (subtrans.hasNext()) {
				Element sub = (Element) subtrans.next();
				if (sub.getAttribute("layby_cancel") != null)
					LBcancelIdx = sub.getAttribute("vhidx").getLongValue();
			}

			Iterator<?> styles = root.getChildren("styles").iterator();
			while (styles.hasNext()) {
				Element styleshdr = (Element) styles.next();
				Iterator<?> substyles = styleshdr.getChildren().iterator();
				int row = 0;
				boolean bTagAsOld = false;

				while (substyles.hasNext()) {
					boolean bMerged = false;
					Element ele = (Element) substyles.next();
					// if we are cancelling a lay-by retrieval then only
					// positive style lines are added
					if (styleshdr.getAttribute("vhidx") == null
							|| (styleshdr.getAttribute("vhidx").getLongValue() != LBcancelIdx
									|| (ele.getName().equals("style") && (PosUtils.doubleValInternal(ele.getText()) > 0)))) {
						// Try merging style lines on recall
						if (ele.getAttribute("orig_vshidx") != null && !isRecall()) {
							// Outside a recall, an element with orig_vshidx is merged into an
							// existing row with the same vshidx: a style adds its quantity, taken
							// and packed amounts to that row, and a discount is marked merged and
							// skipped. If no row matches, the style is added as a new line below.
							if (ele.getName().equals("style")) {
								// Style line
								double qty = PosUtils.doubleValInternal(ele.getText());
								double taken = ele.getAttribute("taken") != null ? ele.getAttribute("taken").getDoubleValue() : 0.0;
								double packed = ele.getAttribute("packed") != null ? ele.getAttribute("packed").getDoubleValue() : 0.0;
								bMerged = mergeLines(ele.getAttribute("orig_vshidx").getLongValue(), qty, taken, packed);
							} else {
								bMerged = true;
							}
						}

						if (!bMerged) {
							// old_held_value of 1 marks a held line. It is tagged as old and keeps
							// its promotion and loyalty discounts even on a recall.
							boolean oldHeldLine = ele.getAttribute("old_held_value") != null && ele.getAttribute("old_held_value").getIntValue() == 1;
							double totalReturnQty = 0.0;
							double origQty = 0;

							if (ele.getName().equals("style")) {
								double qty = PosUtils.doubleValInternal(ele.getText());

								// For transaction types 250, 251 and 248, the row is created with
								// the descrip2 quantity, and its quantity is set to the element
								// text further down. A purchase order adds trecq to the text, so
								// the row holds requested plus received.
								if (root.getAttribute("tr_type") != null
										&& (root.getAttribute("tr_type").getLongValue() == 250
										|| root.getAttribute("tr_type").getLongValue() == 251 || root.getAttribute(
										"tr_type").getLongValue() == 248)) {
									// Stock adjustments and stock takes hold the original
									// quantity in descrip2
									qty = ele.getAttribute("descrip2") != null ? ele.getAttribute("descrip2").getDoubleValue() : 0.0;
								} else if (root.getName().equals("porder"))
									qty += ele.getAttribute("trecq").getDoubleValue(); // requested + received

								// A docket number on the root, or a held line, marks the row as
								// old, and setNewRow later receives the opposite flag.
								if ((root.getAttribute("docket_number") != null) || oldHeldLine)
									bTagAsOld = true;
								else 
									bTagAsOld = false;

								// Each element adds its own row without merging quantities. A -1
								// from addSku ends the load with false, and rows already added
								// stay in the table.
								if ((row = addSku(ele.getAttribute("skuidx").getLongValue(), qty, bTagAsOld, false)) == -1)
									return false;

								// Get node notes and populate node styles
								List<?> notes = ele.getChildren("note");
								for (int i = 0; i < notes.size(); i++) {
									Note note = Note.createNote((Element) notes.get(i), detailNoteTypes);
									if (note != null)
										model.addNote((StyleLine) this.getItemAt(row), note, row);
								}

								// Fill in original vshidx as it may diff from value on the HO
								if (isRecall()) {
									// reload original vshidx when doing a recall
									if (ele.getAttribute("orig_vshidx") != null)
										((StyleLine) model.getRow(row)).setVshidx((ele.getAttribute("orig_vshidx").getLongValue()));
								} else if (ele.getAttribute("vshidx") != null)
									((StyleLine) model.getRow(row)).setVshidx(ele.getAttribute("vshidx").getLongValue());

								// pos_vshidx keeps the point-of-sale identifier; when it is
								// absent, the line's own vshidx is used.
								if (ele.getAttribute("pos_vshidx") != null) {
									((StyleLine) model.getRow(row)).setPosVshidx(ele.getAttribute("pos_vshidx").getLongValue());
									loadedFromHO = true;
								} else 
									((StyleLine) model.getRow(row)).setPosVshidx(((StyleLine) model.getRow(row)).getVshidx());

								// Rewards
								if (TransTypes.isLayby(rootTransactionType)) {
									((StyleLine) model.getRow(row)).setUseDiscountAdjustmentFlag(true);
								}

								if (loadedFromHO)
									((StyleLine) model.getRow(row)).setLoadFromHOFlag(true);

								if (ele.getAttribute("pozdidx") != null)
									((StyleLine) model.getRow(row)).setPozdidx(ele.getAttribute("pozdidx").getLongValue());

								// The descrip1 field holds the value for style lines
								if (ele.getAttribute("descrip1") != null) {
									// descrip1 goes into the description column: column 2 for
									// frame type 5, column 1 for the other listed frames. Voucher
									// details below are read only when descrip1 is present.
									switch (frParent.frameType) {
									case 1:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									case 2:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									case 3:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									case 5:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 2);
										break;
									case 9:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									case 10:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									case 12:
										model.setValueAt(ele.getAttribute("descrip1").getValue(), row, 1);
										break;
									default:
									}

									// Gift Vouchers
									// - store the gift voucher number so that it is not wiped off on subsequent refunds
									if (ele.getAttribute("gvnum") != null) {
										Date dExpiry = null;
										if (ele.getAttribute("expiry_date") != null) {
											// expiry_date must be in the yyyy-mm-dd hh:mm:ss form
											// that Timestamp.valueOf accepts; any other form
											// throws, and populate then logs it and returns false.
											dExpiry = new Date(Timestamp.valueOf(ele.getAttribute("expiry_date").getValue()).getTime());
										}

										((StyleLine) model.getRow(row)).setVoucher(ele.getAttribute("gvnum").getValue(),
												dExpiry,
												XMLUtils.getValue(ele, "voucher_gateway_idx"),
												XMLUtils.getBooleanValue(ele, "gvgate_isdigital"),
												XMLUtils.getValue(ele, "gvgate_rec_email"));
									}

								}

								if (ele.getAttribute("ret_reasidx") != null) {
									((StyleLine) model.getRow(row)).reasonIdx.setLength(0);
									((StyleLine) model.getRow(row)).reasonIdx.append(ele.getAttribute("ret_reasidx").getValue());
								}

								if (ele.getAttribute("override_srepidx") != null)
									((StyleLine) model.getRow(row)).setReturnOverrideSalesRep(new SalesRep(ele.getAttribute("override_srepidx").getLongValue(), sParams));

								// Rewards
								long promoIdx = 0;
								if (ele.getAttribute("promoidx") != null) 
									promoIdx = ele.getAttribute("promoidx").getLongValue();
								((StyleLine) model.getRow(row)).setAttachedPromoIdx(promoIdx);

								long giftidx = XMLUtils.getLongValue(ele, "gift_idx");
								if (giftidx > 0) {
									Gift gift = new Gift();
									gift.setGiftId(giftidx);
									((StyleLine) model.getRow(row)).setGift(gift);
								}

								// A line without a customisation attribute compares as an empty
								// string, so it matches only returns whose customisation is also
								// empty.
								String eleSkuIdx = ele.getAttribute("skuidx").getValue();
								String eleCustomisation = "";
								if (ele.getAttribute("customisation") != null) {
									eleCustomisation = ele.getAttribute("customisation").getValue();
								}
								XMLUtils.getValue(root, "sordidx");
								String warehouse = XMLUtils.getValue(root, "widx");
								String transNum = XMLUtils.getValue(root, "trans_number");
								String docketNum = XMLUtils.getValue(root, "docket_number");
								String custOrder = XMLUtils.getValue(root, "notes2");

								// Linked returns are looked up by the docket number, or by the
								// transaction number when the docket number is empty. A non-empty
								// notes2 value switches to a lookup by customer order.
								String data = "".equals(docketNum) ? transNum : docketNum;
								ArrayList<LinkedReturn> linkedReturns = 
										(custOrder.isEmpty() ? 
												PosUtils.getLinkedReturns(warehouse, data) 
												: PosUtils.getLinkedCustOrderReturns(custOrder));

								if (!linkedReturns.isEmpty()) {
									for (int i = 0; i < linkedReturns.size(); i++) {
										LinkedReturn ret = linkedReturns.get(i);
										// A return counts for this line only when both SKU and
										// customisation match. Returned quantities are stored
										// negative and flipped here. Example: returns of -1 and -2
										// add 1 and 2, so totalReturnQty is 3, and origQty comes
										// from the first match.
										if (ret.getSkuIdx().equals(eleSkuIdx) && ret.getCustomisation().equals(eleCustomisation)) {
											double retQty = (ret.getReturnedQty() * -1);
											((StyleLine) model.getRow(row)).addReturnData(SP.getRS("Return_Item_Date",
													retQty, ret.getReturnDate())
													+ " "
													+ SP.getRS("At_Store", ret.getStore()));

											totalReturnQty += retQty;

											// when we have multiple items only the first will have the orig qty
											if (origQty == 0) 
												origQty = ret.getOriginalQty();
										}
									}
								}

								// When something was returned, column 6 is widened and shows the
								// returned total, and column 5 shows the original quantity.
								if (totalReturnQty > 0) {
									setReturnQtyColumnWidth(6);
									model.setReturnedQty(row, totalReturnQty);
									model.setValueAt(new PosDouble(totalReturnQty, 0), row, 6);
									model.setValueAt(new PosDouble(origQty, 0), row, 5);
								}

								// Without a linked return, the original quantity is the element
								// text made positive: "-2" becomes 2.
								origQty = (origQty == 0) ? PosUtils.doubleValInternal(ele.getText()) : origQty;
								//make sure original quantity is positive
								if (origQty < 0) {
									origQty *= -1;
								}
								model.setOriginalQty(row, origQty);

								if (frParent.frameType == 1) {
									// Restore the deliver-to, cost and customisation if they exist
									if (ele.getAttribute("delto") != null && ele.getAttribute("delto").getLongValue() != 0) {
										// The deliver-to code is read from REFCODE by its index;
										// the query is closed in finally even when reading fails.
										SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CODE FROM REFCODE WHERE RCIDX = " + ele.getAttribute("delto").getLongValue());
										try {
											if (sql.next()) {
												((StyleLine) model.getRow(row)).setDelTo(sql.getString(1));
												((StyleLine) model.getRow(row)).setDelToIdx(ele.getAttribute("delto").getLongValue());
											}
										} finally {
											if (sql != null)
												sql.close();
										}
									}

									if (ele.getAttribute("cost") != null && ele.getAttribute("cost").getDoubleValue() > 0)
										((StyleLine) model.getRow(row)).setCost(ele.getAttribute("cost").getDoubleValue());

									if (ele.getAttribute("customisation") != null) {
										((StyleLine) model.getRow(row)).setCustomisation(ele.getAttribute("customisation").getValue());
									}
								}

								if (frParent.frameType == 3 && SP.sParams.bUsingSOHInStockReceipts) {
									if (ele.getAttribute("soh_qty") != null) {
										((StyleLine) model.getRow(row)).setQtySoh(ele.getAttribute("soh_qty").getDoubleValue());
									}
								}

								// Frame type 1 writes the price as text into column 7, which
								// raises a model event. The tax rate, extended tax rate and
								// do-not-refresh flag follow; a non-numeric tax_donotrefresh_flag
								// makes Integer.parseInt throw, ending populate with false.
								if (frParent.frameType == 1) {
									// Price includes tax at this point
									model.setValueAt(new PosDouble(PosUtils.doubleValInternal(ele.getAttribute("price").getValue())).toString(), row, 7);
									if (ele.getAttribute("taxper") != null) {
										((StyleLine) model.getRow(row)).setTaxPer(ele.getAttribute("taxper").getDoubleValue());
									}
									if (sParams.bUsingExtendedTax && ele.getAttribute("ext_taxrate") != null) {
										((StyleLine) model.getRow(row)).setExtTaxPer(ele.getAttribute("ext_taxrate").getDoubleValue());
										model.fireTableCellUpdated(row, 8);
									}
									if (ele.getAttribute("tax_donotrefresh_flag") != null) {
										if (Integer.parseInt(ele.getAttribute("tax_donotrefresh_flag").getValue()) == 1) {
											((StyleLine) model.getRow(row)).setDoNotRefreshTax(true);
										}
									}

									// Set the column name to be the owners currency name after loading an order/retrieving an invoice.
									if (((FrSales) frParent).ownerCurrency != null) {
										this.setColumnName(7, MessageFormat.format(StoreParams.res
												.getString("Price_Currency"), new Object[] { (((FrSales) frParent).ownerCurrency) }));
									}
									setNewRow(row, !bTagAsOld);
								} else if (frParent.frameType == 12) {
									// Price includes tax at this point
									model.setValueAt(new PosDouble(PosUtils.doubleValInternal(ele.getAttribute("price").getValue())).toString(), row, 9);
									if (ele.getAttribute("taxper") != null) {
										((StyleLine) model.getRow(row)).setTaxPer(ele.getAttribute("taxper").getDoubleValue());
									}
									if (sParams.bUsingExtendedTax && ele.getAttribute("ext_taxrate") != null) {
										((StyleLine) model.getRow(row)).setExtTaxPer(ele.getAttribute("ext_taxrate").getDoubleValue());
										model.fireTableCellUpdated(row, 10);
									}
									if (ele.getAttribute("tax_donotrefresh_flag") != null) {
										if (Integer.parseInt(ele.getAttribute("tax_donotrefresh_flag").getValue()) == 1) {
											((StyleLine) model.getRow(row)).setDoNotRefreshTax(true);
										}
									}

									if (ele.getAttribute("taken") != null) {
										((StyleLine) model.getRow(row)).setTakenQty(ele.getAttribute("taken").getDoubleValue());
									}

									if (SP.sParams.bUsingSOHInCustOrders) {
										if (ele.getAttribute("soh_qty") != null) {
											((StyleLine) model.getRow(row)).setQtySoh(ele.getAttribute("soh_qty").getDoubleValue());
										}
									}

									if (ele.getAttribute("packed") != null) {
										((StyleLine) model.getRow(row)).setPackedQty(ele.getAttribute("packed").getDoubleValue());
									}

									if (ele.getAttribute("sozdidx") != null) {
										((StyleLine) model.getRow(row)).setSozdidx(ele.getAttribute("sozdidx").getLongValue());

									}

									if ((ele.getAttribute("pickrun")) != null) {
										((StyleLine) model.getRow(row)).setPickSlipRun((ele.getAttribute("pickrun").getValue()));
									}

									// Set the column name to be the owners currency name after loading an order/retrieving an invoice.
									if (((FrSales) frParent).ownerCurrency != null) {
										this.setColumnName(9, MessageFormat.format(StoreParams.res
												.getString("Price_Currency"), new Object[] { (((FrSales) frParent).ownerCurrency) }));
									}

									if (ele.getAttribute("customisation") != null) {
										((StyleLine) model.getRow(row)).setCustomisation(ele.getAttribute("customisation").getValue());
									}

									setNewRow(row, !bTagAsOld);
								} else if (frParent.frameType == 10) {

									// Frame type 10 needs price, orig_price, taxper and
									// ext_taxrate; a missing one throws and populate returns
									// false. Prices arrive without tax, and tax is added: price
									// 100 at 10 percent becomes 100 + 100 * 10 / 100 = 110.
									double price = ele.getAttribute("price").getDoubleValue();
									double origPrice = ele.getAttribute("orig_price").getDoubleValue();
									double taxper = ele.getAttribute("taxper").getDoubleValue();
									double ext_taxrate = ele.getAttribute("ext_taxrate").getDoubleValue();

									StyleLine style = (StyleLine) model.getRow(row);
									style.setTaxPer(taxper);
									style.setExtTaxPer(ext_taxrate);
									style.setPrice(price + (price * style.getTaxPer()) / 100);
									style.setOrigPrice(origPrice + (origPrice * style.getTaxPer()) / 100);
									style.setDebtorAccountSale(true);
									// This row event carries all columns, which checkUpdate's
									// column tests do not match. Inside populate's batch it only
									// repaints; recalculation waits for populate's own endUpdate.
									model.fireTableRowsUpdated(row, row);
								} else if (root.getAttribute("tr_type") != null
										&& (root.getAttribute("tr_type").getLongValue() == 250
										|| root.getAttribute("tr_type").getLongValue() == 251 || root.getAttribute(
										"tr_type").getLongValue() == 248)) {
									// Set the updated quantity from the line text
									model.setQty(row, PosUtils.doubleValInternal(ele.getText()));
								} else if (root.getName().equals("porder"))
									addSku(ele.getAttribute("skuidx").getLongValue(), ele.getAttribute("trecq").getDoubleValue(), true, true); // received
								//qty only

								model.setNonReturnableFlag(row, XMLUtils.getBooleanValue(ele, "non_returnable"));

							} else if (ele.getName().equals("discount")) {
								// A loyalty discount is identified by line_code, any other
								// discount by reasonidx.
								boolean bLoyalty = false;
								if (ele.getAttribute("loyalty") != null) {
									if (ele.getAttribute("loyalty").getBooleanValue()) 
										bLoyalty = true;
								}

								// Fill in pos_vshidx value as the value on the
								// HO may be rather different
								long pos_vshidx = -1;

								// The row identifier comes from orig_vshidx on a recall, otherwise
								// from pos_vshidx, then vshidx; it stays -1 when none is present.
								if (isRecall()) {
									// reload original vshidx when doing a recall
									if (ele.getAttribute("orig_vshidx") != null)
										pos_vshidx = ele.getAttribute("orig_vshidx").getLongValue();
								} else if (ele.getAttribute("pos_vshidx") != null)
									pos_vshidx = ele.getAttribute("pos_vshidx").getLongValue();
								else if (ele.getAttribute("vshidx") != null)
									pos_vshidx = ele.getAttribute("vshidx").getLongValue();

								long promoIdx = 0;
								if (ele.getAttribute("promoidx") != null) {
									promoIdx = ele.getAttribute("promoidx").getLongValue();
								}

								long overrideSrepidx = 0;
								if (ele.getAttribute("override_srepidx") != null) {
									overrideSrepidx = ele.getAttribute("override_srepidx").getLongValue();
								}

								// On recall, promotion and loyalty discounts are not reloaded
								// unless the line was held
								if (!isRecall() || (promoIdx == 0 && !bLoyalty)
										|| oldHeldLine) {
									// The discount is marked new only on a recall of a line that
									// was not held. It joins an existing group of the same type
									// and rate where setDisc allows merging.
									setDisc(
											bLoyalty ? ele.getAttribute("line_code").getLongValue() : ele.getAttribute("reasonidx").getLongValue(),
													PosUtils.doubleValInternal(ele.getText()),
													row,
													isRecall() && !oldHeldLine,
													bLoyalty,
													pos_vshidx,
													promoIdx,
													MultiLineDisc.MessageCode.NORMAL,
													overrideSrepidx,
													true,
													XMLUtils.getValue(ele, "descrip1"),
													XMLUtils.getValue(ele, "descrip2"),
													XMLUtils.getLongValue(ele, "coupon_idx"),
													XMLUtils.getLongValue(ele, "promo_v"));
								}
							}
						}
					}
				}
			}

			// Original quantities are captured only after every line and discount is in place.
			initOrigQtys();
			selectFirstRow();
			return true;

		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		} finally {
			endUpdate();
		}

	}

	/**
	 * True when every model row balances; an empty table is balanced.
	 */
	public boolean balanced() {
		for (int i = 0; i < model.getRowCount(); i++)
			if (!model.isBalanced(i))
				return false;

		return true;
	}

	public void setPriceChangeAllowed(boolean priceChange) {
		model.canChangeprice = priceChange;
	}

	public void setPopulatingRecall(boolean bPopulatingRecall) {
		model.setPopulatingRecall(bPopulatingRecall);
	}

	public boolean isRecall() {
		return model.IsRecall();
	}

	/**
	 * A loyalty card is refused when the same card is already in discs, or when an earlier card is
	 * incompatible. Two cards are compatible if either lists the other's index, or if the earlier
	 * one is 787. Example: with card 5 applied, card 6 is allowed if 6's list contains "5" or 5's
	 * list contains "6"; otherwise a message names both cards and false is returned. A repeated
	 * card returns false with no message.
	 */
	public boolean canAddLoyaltyDisc(Reference loyalty) {
		// loyalty 787 is always compatible
		if (loyalty.getIdx() == 787)
			return true;

		Vector<String> compatibles = MultiLineDisc.getCompatibles(loyalty);
		// make sure another discount card hasn't already been used or that it
		// isn't incompatible
		for (int i = 0; i < discs.size(); i++) {
			if (discs.elementAt(i).isLoyalty()) {
				Reference prevLoyalty = discs.elementAt(i).getLoyalty();
				if (loyalty.getIdx() == prevLoyalty.getIdx()) {
					return false;
				}
				// check if either of the loyalties says that they are
				// compatible
				else if (prevLoyalty.getIdx() != 787
						&& !compatibles.contains(String.valueOf(prevLoyalty.getIdx()))
						&& !MultiLineDisc.getCompatibles(prevLoyalty).contains(String.valueOf(loyalty.getIdx()))) {
					// incompatible discount card
					Object[] objs = new Object[] { "'" + loyalty.getName() + "'",
							"'" + discs.elementAt(i).getLoyalty().getName() + "'" };
					DlgMessage.showMessage(frParent,
							MessageFormat.format(StoreParams.res.getString("cards_not_compatible"), objs),
							StoreParams.res.getString("Incompatible_cards"), 1);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Drops loyalty groups from discs only; their discount rows stay in the model.
	 */
	public void removeAllLoyalyDiscounts() {
		MultiLineDisc disc;
		Vector<MultiLineDisc> removeList = new Vector<MultiLineDisc>();

		for (Iterator it = discs.iterator(); it.hasNext();) {
			disc = (MultiLineDisc) it.next();
			if (disc.isLoyalty())
				removeList.add(disc);
		}
		discs.removeAll(removeList);
	}

	// Comma-separated list of style (1), colour (2) or sku (3) idxs on the table
	public String getIdxs(int level) {
		// Level 1 gives the style indexes of every style row, level 2 the colour indexes and level
		// 3 the SKU indexes, duplicates included. Example: styles 10, 10 and 12 give "10,10,12".
		// Any other level, or no style rows, gives "-1".
		String idxs = "";
		for (int i = 0; i < model.getRowCount(); i++) {
			if (model.getData().elementAt(i) instanceof StyleLine) {
				if (level == 1)
					idxs += ((StyleLine) model.getData().elementAt(i)).getStyleidx() + ",";
				else if (level == 2)
					idxs += ((StyleLine) model.getData().elementAt(i)).getClridx() + ",";
				else if (level == 3)
					idxs += ((StyleLine) model.getData().elementAt(i)).getSkuidx() + ",";
			}
		}
		if (idxs.length() > 0)
			return idxs.substring(0, idxs.length() - 1);
		else
			return "-1";
	}

	// Set price, tax and discount for style lines of a sku that have no price yet
	public boolean setPriceDets(long skuidx, double price, double origPrice, double tax, double discount, boolean pAccountSale) {
		// Only lines of this SKU that still have a zero price are filled, and tax is added to both
		// prices: price 50 at 10 percent becomes 55. A positive discount adds a new discount of
		// type 557 at that rate. Returns true when at least one line was updated.
		boolean priceUpdated = false;
		Object line;

		for (int i = 0; i < getRowCount(); i++) {
			line = getItemAt(i);
			if (line instanceof StyleLine) {
				if (((StyleLine) line).getSkuidx() == skuidx && ((StyleLine) line).getPrice() == 0) {
					((StyleLine) line).setPrice(price + (price * (tax / 100))); // Add
					// tax
					((StyleLine) line).setOrigPrice(origPrice + (origPrice * (tax / 100))); // Add
					// tax
					((StyleLine) line).setTaxPer(tax);
					((StyleLine) line).setDebtorAccountSale(pAccountSale);

					if (discount > 0) {
						setDisc(557, discount, i, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL);
					}

					// Refreshes the frame's price column: 7 for frame type 1, 5 for 10 and 9 for
					// 12; other frame types fire nothing.
					switch (frParent.frameType) {
					case 1:
						model.fireTableCellUpdated(i, 7);
						break;
					case 10:
						model.fireTableCellUpdated(i, 5);
						break;
					case 12:
						model.fireTableCellUpdated(i, 9);
						break;
					}

					priceUpdated = true;
				}
			}
		}

		return priceUpdated;
	}

	/**
	 * Refunds the line at the given row.
	 * 
	 * @param pRow The selected index in the table of the line to return
	 * @param owner The parent PosFrame in whose context this is occurring
	 */
	public boolean refund(int pRow, PosFrame owner, SalesRep returnOverrideSalesRep) {
		return model.refund(pRow, owner, returnOverrideSalesRep);
	}

	public boolean isGiftVoucher(int row) {
		if (model.getItemAt(row) instanceof StyleLine && VoucherUtils.isVoucher(((StyleLine) model.getItemAt(row)).getSkuidx()))
			return true;
		else
			return false;
	}

	/**
	 * A gateway voucher is a voucher SKU line that also carries a voucher gateway index.
	 */
	public boolean isGatewayGiftVoucher(int row) {
		if (model.getItemAt(row) instanceof StyleLine 
				&& VoucherUtils.isVoucher(((StyleLine) model.getItemAt(row)).getSkuidx()) 
				&& !StringUtils.isNullOrEmpty(((StyleLine) model.getItemAt(row)).getVoucherGatewayIdx())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A return line is a style line with a negative quantity.
	 */
	public boolean isReturnLine(int row) {
		if (model.getItemAt(row) instanceof StyleLine && this.getQty(row) < 0)
			return true;
		else
			return false;
	}

	public void setAllowInvalid(boolean allowInvalid) {
		model.setAllowInvalid(allowInvalid);
	}

	// Sets the available quantities, online from the stock query or by asking the user when offline
	public boolean setStkAvailability() {
		// Returns false for an empty table or when the user cancels an offline prompt, otherwise
		// true. Online, one stkavail query covers every SKU; offline, the user is asked line by
		// line.
		if (this.getRowCount() > 0) {
			String skus = "";
			for (int i = 0; i < this.getRowCount(); i++)
				if (model.getRow(i) instanceof StyleLine)
					skus += "," + ((StyleLine) model.getRow(i)).getSkuidx();

			// The query argument is the store index followed by each style line's SKU index: store
			// 3 with SKUs 101 and 102 gives "3,101,102". The reply is kept in the shared
			// sParams.root, and a null reply takes the offline path.
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("stkavail", sParams.getStoreIdx() + "," + skus.substring(1)).getXML();
			if (sParams.root != null) {
				List<?> stk = sParams.root.getChildren("sku");

				for (int i = 0; i < stk.size(); i++) {
					for (int j = 0; j < this.getRowCount(); j++) {
						StyleLine style;
						try {
							if (model.getRow(j) instanceof StyleLine && ((StyleLine) model.getRow(j)).getSkuidx() == ((Element) stk.get(i)).getAttribute("skuidx").getLongValue()) {
								style = (StyleLine) model.getRow(j);
								double availQty = PosUtils.doubleValInternal(((Element) stk.get(i)).getText());
								// The available quantity is capped at the line's quantity and
								// floored at zero: quantity 3 with 2 available gives 2, and -1
								// available gives 0. The break means only the first row with that
								// SKU is updated.
								style.setQty(StyleLine.QTY_AVAIL, Math.min(style.getQty(), Math.max(availQty, 0)));
								break;
							}
						} catch (DataConversionException e) {
							PosUtils.logError(e);
						}
					}

				}
			} else {
				for (int i = 0; i < this.getRowCount(); i++) {
					if (model.getRow(i) instanceof StyleLine) {
						StyleLine style = (StyleLine) model.getRow(i);
						// A single-unit line becomes a yes/no question: a response of 0 sets 1
						// available, any other response 0.
						if (style.getQty() == 1.0) {
							Object[] objs = new Object[] { "\n", "\n", style.stylecode, style.clrcode, style.size };

							if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res
									.getString("is_available"), objs), StoreParams.res.getString("Offline"),
									0, 3) == 0) {
								style.setQty(StyleLine.QTY_AVAIL, 1.0);
							} else {
								style.setQty(StyleLine.QTY_AVAIL, 0.0);
							}
						} else {
							String availQty = "";

							// Other lines loop until the text parses in the currency format. A
							// cancelled prompt returns false at once, leaving earlier lines
							// already set.
							while (availQty.equals("")) {
								Object[] objs = new Object[] { "\n", "\n", style.stylecode, style.clrcode, style.size };
								availQty = JOptionPane.showInputDialog(frParent, MessageFormat.format(StoreParams.res
										.getString("enter_available"), objs), StoreParams.res.getString("Offline"),
										JOptionPane.QUESTION_MESSAGE);

								try {
									if (availQty != null)
										SP.sParams.currFormat.parse(availQty); // test it under the system locale
									else
										return false;
								} catch (ParseException e) {
									availQty = "";
								}
							}
							// The typed amount is capped and floored the same way as the online
							// reply.
							style.setQty(StyleLine.QTY_AVAIL, Math.min(style.getQty(), Math.max(PosUtils.doubleValFormatted(availQty), 0)));
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	// removes all discount lines
	public void removeDiscounts() {
		// Deletes from the end so earlier indices stay valid. Each delLine is its own update
		// batch, and deleting one manual discount row takes its whole group with it.
		for (int i = getRowCount() - 1; i >= 0; i--) {
			if (model.getRow(i) instanceof DiscLine)
				this.delLine(i, true, false);
		}
	}

	// Displays a dialog to view or enter the notes for the selected style line
	public void setNotes() {
		// Uses the selected row, or the last row when nothing is selected, then moves up to the
		// nearest style line, so a discount or note row edits its style's notes.
		if (detailNoteTypes.size() > 0 && this.getRowCount() > 0) {
			int row = this.getSelectedRow();

			if (row == -1)
				row = this.getRowCount() - 1;

			Object style = this.getItemAt(row);

			while (!(style instanceof StyleLine))
				style = this.getItemAt(--row);

			// show the notes dialog in read-only mode
			// if the table cannot be edited.
			if (model.isEditable() || ((StyleLine) style).getNotes().size() > 0) {
				// The dialog opens read-only when the table cannot be edited, and not at all when
				// it cannot be edited and the line has no notes. Notes still without a styleParent
				// after the dialog are the new ones, and they are attached through addNote.
				DlgNotes dlgNotes = new DlgNotes(frParent, StoreParams.res.getString("Notes"), true,
						frParent.getUser(), ((StyleLine) style).getNotes(), detailNoteTypes, !this.model.isEditable());
				dlgNotes.setVisible(true);

				// addNote sets note.styleparent to this StyleLine, which is
				// then used to validate
				// note, therefore call addNote after finish populating note
				for (int i = 0; i < ((StyleLine) style).getNotes().size(); i++)
					if (((StyleLine) style).getNotes().elementAt(i).styleParent == null)
						model.addNote((StyleLine) style, ((StyleLine) style).getNotes().elementAt(i), row);
			}

		}
	}

	@Override
	public Color getDisplayForegroundAt(Object value, int row, int column) {
		// A negative row uses the default colour. Discount rows are blue when their group is valid
		// and red otherwise. Invalid style lines are blue if non-stocked and red if stocked, valid
		// lines with a negative quantity are red, notes are grey, and everything else uses the
		// default.
		if (row < 0) {
			return renderer.defaultColour;
		}
		Object line = getItemAt(row);
		if (line instanceof DiscLine) {
			if (((DiscLine) line).getDiscParent().isDiscValid())
				return Colours.BLUE;
			else
				return Colours.RED;
		} else if (line instanceof StyleLine) {
			if (!((StyleLine) line).isValid()) {
				if (((StyleLine) line).getStkFlag() == 0)
					return Colours.BLUE;
				else
					return Colours.RED;
			} else if (this.getQty(row) < 0)
				return Colours.RED;

		} else if (line instanceof Note)
			return Colours.GREY;
		return renderer.defaultColour;
	}

	protected boolean addDiscLine(DiscLine disc) {
		return model.addDiscLine(disc);
	}

	/**
	 * The selected line is remembered as an object because building the MultiLineDisc inserts
	 * discount rows and shifts indices; afterwards the same object is found and reselected. A
	 * discount that produced no discount lines is not kept in discs.
	 */
	public void addDisc(jpos.Discount discType, Vector<StyleLine> lines, SalesRep overrideSalesRep) {
		Object selectedLine = null;
		MultiLineDisc discount;
		int nSelectedLine;

		if (this.getSelectedRowCount() == 1) {
			nSelectedLine = getSelectedRow();
			if (nSelectedLine > -1)
				selectedLine = model.getItemAt(nSelectedLine);
		}

		this.clearSelection();
		discount = new MultiLineDisc(this, discType, lines, overrideSalesRep);
		if (discount.getDiscLines().size() > 0)
			discs.add(discount);

		// restore the previously selected row
		if (selectedLine != null) {
			for (int i = 0; i < model.getRowCount(); i++) {
				if (model.getRow(i) == selectedLine) {
					this.setRowSelectionInterval(i, i);
					break;
				}
			}
			return;
		}
	}

	public void setDisc(final long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, final long pos_vshidx,
			final long promoIdx, MultiLineDisc.MessageCode messageCode) {
		// Defaults: no override sales rep, merging allowed, and no descriptions, coupon or voucher
		// flag.
		this.setDisc(discIdx, rate, row, newDisc, bLoyalty, pos_vshidx, promoIdx, messageCode, 0, true, null, null, 0, 0);
	}

	public void setDisc(final long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, final long pos_vshidx,
			final long promoIdx, MultiLineDisc.MessageCode messageCode, long overrideSalesRepIdx, boolean mergeWherePossible,
			String description1) {

		this.setDisc(discIdx, rate, row, newDisc, bLoyalty, pos_vshidx, promoIdx, messageCode, overrideSalesRepIdx,
				mergeWherePossible, description1, null, 0, 0);
	}

	public void setDisc(final long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, final long pos_vshidx,
			final long promoIdx, MultiLineDisc.MessageCode messageCode, long overrideSalesRepIdx, boolean mergeWherePossible,
			String descrip1, String descrip2, final long couponIdx, final long isVoucher) {
		// A discount or note row resolves to the style line it belongs to, so the discount is
		// attached to that style line.
		Object style = getItemAt(row);
		// if a discount or Note row is selected, attach the Disc to the
		// associated style line
		if (style instanceof DiscLine) {
			style = ((DiscLine) style).getStyleParent();
		} else if (style instanceof Note)
			style = ((Note) style).styleParent;

		// Plain discounts (not loyalty, no promotion) join an existing group with the same
		// discount index and the same rate compared to 8 decimal places. Example: a rate of 10
		// becomes 0.10000000 and joins a group whose current rate scales to the same value; no new
		// group is created.
		if (!bLoyalty && promoIdx == 0 && mergeWherePossible) {
			for (int i = 0; i < discs.size(); i++) {
				MultiLineDisc disc = discs.elementAt(i);
				// add to an existing discount of the same type and rate
				if (disc.getDiscount().getIdx() == discIdx
						&& PosUtils.scale(disc.getCurrDiscPer(), 8) == PosUtils.scale(rate / 100, 8)) {
					disc.addDiscLine((StyleLine) style, pos_vshidx);
					return;
				}
			}
		}

		MultiLineDisc disc;

		// Otherwise a new group is built with the rate as a fraction, so 10 becomes 0.1.
		// Descriptions, coupon and rewards program name are set before reEvalDiscAmt and
		// addDiscLine, and the group is then added to discs.
		disc = new MultiLineDisc(this, new Discount(discIdx, true), newDisc, bLoyalty, promoIdx, messageCode);

		disc.setPromoV((int) isVoucher);
		disc.setFinalRate(PosUtils.scale(rate / 100, 8), MultiLineDisc.DiscountType.PERCENTAGE);
		if (overrideSalesRepIdx > 0)
			disc.setOverrideSalesRep(new SalesRep(overrideSalesRepIdx, sParams));

		disc.setDescription(descrip1, descrip2);

		// For coupons, ensure the written coupon code is populated
		if (!newDisc && discIdx == 849) {
			// A loaded coupon discount (not new, index 849) takes its coupon id from couponIdx and
			// its code from descrip2.
			disc.setCoupon(couponIdx, descrip2);
		}

		// Rewards - if this was a rewards tier discount then set the 
		// name of the rewards program associated with it (for display purposes).
		if (frParent instanceof FrSales) {
			// With a FrSales parent, index 787 under either rewards scheme gets the program name
			// from the attached account, and a new 849 discount takes the sale's current coupon.
			// The else-if chain applies at most one branch.
			FrSales sales = (FrSales)frParent;

			if (RewardsUtils.usingAp21RetailRewards() && discIdx == 787
					&& sales.rewardsApiManager.getAccount() != null && sales.rewardsApiManager.getAccount().getRewardsProgram() != null) {
				disc.setRewardsProgramName(sales.rewardsApiManager.getAccount().getRewardsProgram().getName());
			} else if (newDisc && discIdx == 849 && sales.getCoupon() != null) {
				disc.setCoupon(sales.getCoupon().getId(), sales.getCoupon().getCode());
			} else if (RewardsUtils.usingCapillaryRewards() && discIdx == 787
					&& sales.rewardsApiManager.getAccount() != null && sales.rewardsApiManager.getAccount().getRewardsProgram() != null) {
				disc.setRewardsProgramName(sales.rewardsApiManager.getAccount().getRewardsProgram().getName());
			}
		}

		disc.reEvalDiscAmt();
		disc.addDiscLine((StyleLine) style, pos_vshidx);
		discs.add(disc);
	}

	/**
	 * Only frame types 1, 10 and 12 react. An update to a quantity, price or tax column
	 * re-evaluates the manual discounts of each affected style row; when that refreshed nothing,
	 * the due column (11, 7 or 13) is fired here. Inserted rows have their manual discounts
	 * re-evaluated too, and other event types and columns are ignored.
	 */
	private void checkUpdate(TableModelEvent e) {
		// update the style discount figure if the quantity or price changed
		if (frParent.frameType == 1 || frParent.frameType == 10
				|| frParent.frameType == 12) {
			if (e.getType() == TableModelEvent.UPDATE) {
				if ((frParent.frameType == 1 && (e.getColumn() == 4 || e.getColumn() == 7
						|| e.getColumn() == 8 || e.getColumn() == 9))
						|| (frParent.frameType == 10 && (e.getColumn() == 4 || e.getColumn() == 5))
						|| (frParent.frameType == 12 && (e.getColumn() == 4 || e.getColumn() == 6
						|| e.getColumn() == 7 || e.getColumn() == 8 || e.getColumn() == 9 || e.getColumn() == 10 || e
						.getColumn() == 11))) {
					for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
						Object line = this.getItemAt(row);
						if (line instanceof StyleLine) {
							if (!chkDiscRateChg((StyleLine) line)) {
								// Notify discount (in case price/due has changed) if not already done
								if (frParent.frameType == 1)
									model.fireTableCellUpdated(row, 11);
								else if (frParent.frameType == 10)
									model.fireTableCellUpdated(row, 7);
								else if (frParent.frameType == 12)
									model.fireTableCellUpdated(row, 13);
							}
						}
					}
				}
			}
			else if (e.getType() == TableModelEvent.INSERT) {
				for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
					if (getItemAt(row) instanceof StyleLine)
						chkDiscRateChg((StyleLine) getItemAt(row));
				}
			}
		}
	}

	// Process promotions at the table level, rather than per line
	public void processPromotions() {
		// Runs the promotion engine over the whole table for frame types 1, 10 and 12, whose
		// parent is cast to FrSales. The payment button is disabled during the run and re-enabled
		// in finally, even when the engine throws.
		if (frParent.frameType == 1 || frParent.frameType == 10
				|| frParent.frameType == 12) {
			Object selectedObject = null;
			int row, selectedRow = -1;

			// Preserve the selection so that the discounts are immediately visible
			if (getSelectedRowCount() >= 1 && getSelectedRow() < model.getData().size() && getSelectedRow() > -1) {
				// The selected row and its object are saved because the engine can add or remove
				// discount rows.
				selectedRow = getSelectedRow();
				selectedObject = model.getData().elementAt(selectedRow);
			}

			// Apply discount manager to the products that have been added or
			// amounts changed, if on a sales screen
			String perIdx = ((FrSales) frParent).person.getAttribute("peridx") != null ? ((FrSales) frParent).person.getAttribute("peridx").getValue() : "";
			
			// Disable payment buttons while the promotion engine is processing
			((PaSalesFoot) ((FrSales) frParent).paFoot).bPayment.setEnabled(false);

			// perIdx is the customer's peridx attribute, or an empty string when the person has
			// none.
			try {
				PromotionUtils.processTransaction(
						this, 
						perIdx, 
						frParent.getPromotionsEnabled(),
						((FrSales) frParent).generatePromoEngineExtraProperties());
			} finally {
				// Re-enable the payment buttons (even if an exception occured).
				((PaSalesFoot) ((FrSales) frParent).paFoot).bPayment.setEnabled(true);
			}

			// Select the previously selected row if possible
			if (this.getSelectedRowCount() == 0) {
				// Reselects only when the selection was lost: first the saved object's new index,
				// then the old index, then row 0, clamped to the last row. Example: row 7 was
				// selected and its line removed, leaving 5 rows, so row 4 is selected.
				row = -1;

				if (selectedObject != null)
					row = model.getData().indexOf(selectedObject);

				if (row < 0)
					row = selectedRow;

				if (row < 0)
					row = 0;

				// keep the selection within the table bounds
				if (row >= this.getRowCount())
					row = this.getRowCount() - 1;

				if (row > -1 && row < this.getRowCount()) {
					setRowSelectionInterval(row, row);
				}
			}

			// Make sure that the loyalty card amounts agree with the ones in the discount engine
			((FrSales) frParent).attachedLoyaltyCards.fixUpAmounts((FrSales) frParent);
		}
	}

	// Re-evaluates the manual discounts on a style line
	private boolean chkDiscRateChg(StyleLine style) {
		// Returns true when any manual discount on the line reported a change through
		// reEvalDiscAmt. checkUpdate then skips its own due refresh, because the due and discount
		// rows of every line in that group were fired here. Only new manual discounts are touched.
		boolean retVal = false;

		// Mark the manual discounts as not validated before the
		// recalculation of the manual discount amounts
		for (DiscLine discLine : style.getDiscLines())
			if (discLine.isManualDiscount() && discLine.isNew())
				discLine.setValidated(false);

		for (DiscLine discLine : style.getDiscLines()) {
			if (discLine.isManualDiscount() && discLine.isNew()) {
				MultiLineDisc discount = discLine.getDiscParent();
				// A changed group refreshes the due column of every style line in it and each of
				// its discount rows; rows not found in the model (index -1) are skipped.
				if (discount.reEvalDiscAmt()) { // this causes reprocessing of other discLines
					retVal = true;
					for (int i = 0; i < discount.getDiscLines().size(); i++) {
						// update the styleTable model so that
						// the styles lines and manual discounts are immediately updated
						int discIndex = model.rowNumOf(discount.getDiscLines().elementAt(i));
						int styleIndex = model.rowNumOf(discount.getDiscLines().elementAt(i).getStyleParent());

						if (styleIndex > -1) {
							if (frParent.frameType == 1)
								model.fireTableCellUpdated(styleIndex, 11); // Due
							else if (frParent.frameType == 10)
								model.fireTableCellUpdated(styleIndex, 7); // Due
							else if (frParent.frameType == 12)
								model.fireTableCellUpdated(styleIndex, 13); // Due
						}

						if (discIndex > -1)
							model.fireTableRowsUpdated(discIndex, discIndex); // Discount and Due
					}
				} else {
					// An unchanged group still repaints this discount row.
					int discIndex = model.rowNumOf(discLine);
					if (discIndex > -1)
						model.fireTableRowsUpdated(discIndex, discIndex); // Discount and Due
				}

				// Mark as validated AFTER
				// re-calculation of the manual discount amounts
				discLine.setValidated(true);
			}
		}

		return retVal;
	}

	/**
	 * Column 4 and the model's transfer request flag are changed together.
	 */
	public void showTrOutReqCol(boolean bShow) {
		if (bShow) {
			model.setTransferRequest(true);
			setQtyColumnWidth(4);
		} else {
			model.setTransferRequest(false);
			hideColumn(4);
		}
	}

	// This hides and shows the received qty column
	public void showReceivedCols(boolean bShow) {
		// Column 6 and the model's received-columns flag are changed together.
		if (bShow) {
			model.setShowReceivedCols(true);
			setQtyColumnWidth(6);
		} else {
			model.setShowReceivedCols(false);
			hideColumn(6);
		}
	}

	public void showRequiredCols(boolean bShow) {
		if (bShow) {
			setQtyColumnWidth(4);
		} else {
			hideColumn(4);
		}
	}

	public void showPrevReceivedCols(boolean bShow) {
		if (bShow) {
			setQtyColumnWidth(5);
		} else {
			hideColumn(5);
		}
	}

	public void showDelToCol(boolean bShow) {
		if (bShow) {
			model.bShowDelToCol = true;
			// The deliver-to column gets its own bounds (150 to 500, preferred 250) rather than
			// the currency widths.
			this.columnModel.getColumn(12).setMinWidth(150);
			this.columnModel.getColumn(12).setMaxWidth(500);
			this.columnModel.getColumn(12).setPreferredWidth(250);
		} else {
			model.bShowDelToCol = false;
			hideColumn(12);
		}
	}

	public void showCostCol(boolean bShow) {
		if (bShow) {
			model.bShowCostCol = true;
			setCurrencyColumnWidth(13);
		} else {
			model.bShowCostCol = false;
			hideColumn(13);
		}
	}

	public void showPickupCol(boolean bShow) {
		if (bShow) {
			setQtyColumnWidth(8);
		} else {
			hideColumn(8);
		}
	}

	// Sets the visibility of the cost and del to columns
	public void checkShowSpecialOrderCols() {
		// With a docket number on a transaction that is not a special order, both columns are
		// hidden. Otherwise cost shows if any style line allows a cost change, and deliver-to
		// shows if any line generates a purchase order.
		boolean bCostCol = false;
		boolean bDelToCol = false;

		if (frParent.docknum != null && !TransTypes.isSpecialOrder(frParent.transType)) {
			bCostCol = false;
			bDelToCol = false;
		} else {
			// Loop through to see if we need the cost and delto cols
			for (int i = 0; i < getRowCount(); i++) {
				if (model.getItemAt(i) instanceof StyleLine) {
					if (((StyleLine) model.getItemAt(i)).getChangeCost())
						bCostCol = true;

					if (((StyleLine) model.getItemAt(i)).getGenPurchaseOrder())
						bDelToCol = true;
				}
			}
		}

		showCostCol(bCostCol);
		showDelToCol(bDelToCol);
	}

	// Checks that the table doesn't contain an
	// invalid combination of special order types
	public int checkTableForSpecialOrder() {
		// Returns 1 for transaction types 243, 244 and 245. Otherwise it counts getGenProduct,
		// getGenPurchaseOrder and getGenTransferOrder lines, plus normal lines other than the
		// admin and cancel fee SKUs; one line can count under several flags.
		if (frParent.transType == 243 || frParent.transType == 245
				|| frParent.transType == 244) {
			return 1;
		} else {
			int nCountGenProd = 0;
			int nCountGenPurchOrd = 0;
			int nCountGenTransferOrd = 0;
			int nCountNormal = 0;
			boolean bFound = false;

			for (int i = 0; i < getRowCount(); i++) {
				bFound = false;
				if (model.getItemAt(i) instanceof StyleLine) {
					if (((StyleLine) model.getItemAt(i)).getGenProduct()) {
						nCountGenProd++;
						bFound = true;
					}

					if (((StyleLine) model.getItemAt(i)).getGenPurchaseOrder()) {
						nCountGenPurchOrd++;
						bFound = true;
					}

					if (((StyleLine) model.getItemAt(i)).getGenTransferOrder()) {
						nCountGenTransferOrd++;
						bFound = true;
					}

					if (!bFound && ((StyleLine) model.getItemAt(i)).getSkuidx() != sParams.specOrdAdminFeeSku 
							&& ((StyleLine) model.getItemAt(i)).getSkuidx() != sParams.specOrdCancFeeSku) {
						nCountNormal++;
					}
				}

			}

			// 3 marks a mix of normal and getGenProduct lines, or of purchase and transfer order
			// lines. After that: 0 when any normal line exists, 1 for product lines only, 2 for
			// purchase or transfer lines only, and 0 when none. Example: one normal and one
			// purchase order line give 0, since neither mix rule applies.
			if (nCountNormal > 0 && nCountGenProd > 0) {
				return 3;
			} else if (nCountGenPurchOrd > 0 && nCountGenTransferOrd > 0) {
				return 3;
			} else if (nCountNormal > 0) {
				return 0;
			} else if (nCountGenProd > 0) {
				return 1;
			} else if (nCountGenPurchOrd > 0 || nCountGenTransferOrd > 0) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Stops at the first gift voucher; an empty table gives false.
	 */
	public boolean checkTableForGiftVouchers() {
		boolean bGift = false;

		for (int i = 0; i < this.getRowCount(); i++) {
			if (isGiftVoucher(i)) {
				bGift = true;
				break;
			}
		}
		return bGift;
	}

	/**
	 * The same check, limited to the given row indexes.
	 */
	public boolean checkTableForGiftVouchers(int[] rows) {
		boolean bGift = false;

		for (int i = 0; i < rows.length; i++) {
			if (isGiftVoucher(rows[i])) {
				bGift = true;
				break;
			}
		}
		return bGift;
	}

	public boolean checkTableForReturns(int[] rows) {
		boolean bReturnLine = false;

		for (int i = 0; i < rows.length; i++) {
			if (isReturnLine(rows[i])) {
				bReturnLine = true;
				break;
			}
		}
		return bReturnLine;
	}

	/**
	 * Collects new style lines that are gateway gift vouchers.
	 */
	public List<StyleLine> getNewGatewayVoucherLines() {
		List<StyleLine> lines = new Vector<StyleLine>();
		for(int i =0; i < this.getRowCount(); i++) {
			if(model.getItemAt(i) instanceof StyleLine && this.isGatewayGiftVoucher(i) && ((StyleLine)model.getItemAt(i)).isNew()){
				lines.add((StyleLine)model.getItemAt(i));
			}
		}
		return lines;
	}

	/**
	 * Every voucher number on the table, duplicates included; addEAN passes this list to the
	 * voucher issue adapter.
	 */
	public Vector<String> getAllVoucherNumbers() {
		Vector<String> vExistingVouchers = new Vector<String>();

		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getItemAt(i) instanceof StyleLine 
					&& ((StyleLine) model.getItemAt(i)).getGvNum() != null) {
				vExistingVouchers.add(((StyleLine) model.getItemAt(i)).getGvNum());
			}
		}

		return vExistingVouchers;
	}

	public boolean checkForRecalledProduct() {
		boolean bRecall = false;

		for (int i = 0; i < this.getRowCount(); i++) {
			// Stops at the first recalled product with a positive quantity. When its recall log
			// index is positive, the recall note is read from the log text, and a message then
			// shows the description and reason. A failed query is logged, and the message appears
			// with an empty reason.
			if (model.getItemAt(i) instanceof StyleLine && ((StyleLine) model.getItemAt(i)).isRecallProd()
					&& ((StyleLine) model.getItemAt(i)).getQty() > 0) {
				bRecall = true;

				String sReason = "";
				if (((StyleLine) model.getItemAt(i)).getRecalLogIdx() > 0) {
					try
					{
						SqlQuery sql = new SqlQuery(sParams.conn, "SELECT B.BLOBTEXT FROM BLOBTEXT B, AP21LOG L WHERE " 
								+ "L.NOTES_BLOBIDX = B.BLOBIDX AND L.LOGIDX = " + ((StyleLine) model.getItemAt(i)).getRecalLogIdx());
						try
						{
							if (sql.next())
								sReason = sql.getString(1);
						}
						finally
						{
							if (sql != null) 
								sql.close();
						}
					}
					catch (Exception e)
					{
						PosUtils.logError(e);
					}
				}

				Object[] objs = new Object[]{((StyleLine) model.getItemAt(i)).styledesc, "\n", sReason}; 
				DlgMessage.showMessage(frParent, 
						MessageFormat.format(StoreParams.res.getString("ProdRecallMsg"), objs), 
						StoreParams.res.getString("ProdRecall"),
						0);
				break;
			}
		}
		return bRecall;
	}

	public boolean checkForGiftVouchersWithZeroPrice() {
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getItemAt(i) instanceof StyleLine && isGiftVoucher(i) && ((StyleLine) model.getItemAt(i)).getPrice() == 0)
				return true;
		}

		return false;
	}

	/**
	 * Passes the selected style line's code and description to the parent; any other selection
	 * passes empty strings.
	 */
	public void RefreshImage() {
		if (getSelectedRow() > -1 && getSelectedRow() < getRowCount() && model.getItemAt(getSelectedRow()) instanceof StyleLine) {
			frParent.ChangeImage(((StyleLine) model.getItemAt(getSelectedRow())).stylecode,
					((StyleLine) model.getItemAt(getSelectedRow())).styledesc);
		} else {
			frParent.ChangeImage("", "");
		}
	}

	// Adds the quantities to the existing line with the same vshidx
	private boolean mergeLines(long vshidx, double qty, double taken, double packed) {
		// Adds to the first style row with the same vshidx and stops there: quantity 2 with 1
		// incoming becomes 3, and taken and packed add the same way. Returns false when no row has
		// that vshidx, so populate adds a new line instead.
		boolean bMerged = false;

		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine && ((StyleLine) model.getRow(i)).getVshidx() == vshidx) {
				((StyleLine) model.getRow(i)).setQty(((StyleLine) model.getRow(i)).getQty() + qty);
				((StyleLine) model.getRow(i)).setTakenQty(((StyleLine) model.getRow(i)).getTakenQty() + taken);
				((StyleLine) model.getRow(i)).setPackedQty(((StyleLine) model.getRow(i)).getPackedQty() + packed);
				bMerged = true;
				model.fireTableRowsUpdated(i, i);
				break;
			}
		}

		return bMerged;
	}

	/**
	 * Customer orders only: each style line whose packed quantity differs from its quantity is
	 * packed in full.
	 */
	public void packRemaining() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine 
						&& ((StyleLine) model.getRow(i)).getQty() != ((StyleLine) model.getRow(i)).getPackedQty()) {
					((StyleLine) model.getRow(i)).setPackedQty(((StyleLine) model.getRow(i)).getQty());
					model.fireTableRowsUpdated(i, i);
				}
			}
		}
	}

	// pack all non-stocked items only
	public void packNonStocked() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine 
						&& ((StyleLine) model.getRow(i)).getQty() != ((StyleLine) model.getRow(i)).getPackedQty() 
						&& ((StyleLine) model.getRow(i)).getStkFlag() == 0) {
					((StyleLine) model.getRow(i)).setPackedQty(((StyleLine) model.getRow(i)).getQty());
					model.fireTableRowsUpdated(i, i);
				}
			}
		}
	}

	// cancel all non-stocked items only
	public void cancelNonStocked() {
		// Sets quantity 0 on positive non-stocked lines that carry no voucher number; voucher
		// lines are left as they are.
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					StyleLine line = (StyleLine) model.getRow(i);
					if (line.getQty() > 0 && line.getStkFlag() == 0 && (line.getGvNum() == null || line.getGvNum().isEmpty())) {
						((StyleLine) model.getRow(i)).setQty(0);
						model.fireTableRowsUpdated(i, i);
					}
				}
			}
		}
	}

	/**
	 * Pickup becomes packed minus taken: packed 5 and taken 2 give 3.
	 */
	public void pickupRemaining() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine 
						&& ((StyleLine) model.getRow(i)).getPackedQty() != ((StyleLine) model.getRow(i)).getTakenQty()) {
					((StyleLine) model.getRow(i)).setPickUpQty(
							((StyleLine) model.getRow(i)).getPackedQty() - ((StyleLine) model.getRow(i)).getTakenQty());
					model.fireTableRowsUpdated(i, i);
				}
			}
		}
	}

	public void clearPickUp() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					((StyleLine) model.getRow(i)).setPickUpQty(0);
					model.fireTableRowsUpdated(i, i);
				}
			}
		}
	}

	public void clearPacked() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					StyleLine line = (StyleLine) model.getRow(i);
					line.setPickUpQty(0);
					// Packed goes back to the line's original packed quantity, and pickup to 0.
					line.setPackedQty(line.getQty(StyleLine.QTY_ORIG_PACKED));
					model.fireTableRowsUpdated(i, i);
				}
			}
		}
	}

	public void cancelRemaining() {
		if (TransTypes.isCustOrder(frParent.transType)) {
			// New lines with nothing taken are collected and deleted together at the end, with the
			// storing of deleted lines on. Other lines are cut back to what was taken: quantity 5,
			// packed 4 and taken 2 become quantity 2, packed 2 and pickup 0.
			Vector<Integer> deleteList = new Vector<Integer>();

			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					StyleLine styleRow = (StyleLine) model.getRow(i);

					// If new then delete line
					if (styleRow.isNew() && styleRow.getTakenQty() == 0) {
						deleteList.add(new Integer(i));
					} else {
						// Else set all quantities to be equal to the taken quantity
						if (styleRow.getPickUpQty() != 0) {
							styleRow.setPickUpQty(0);
							model.fireTableRowsUpdated(i, i);
						}
						if (styleRow.getPackedQty() != styleRow.getTakenQty()) {
							styleRow.setPackedQty(styleRow.getTakenQty());
							model.fireTableRowsUpdated(i, i);
						}
						if (styleRow.getQty() != styleRow.getTakenQty()) {
							styleRow.setQty(styleRow.getTakenQty());
							model.fireTableRowsUpdated(i, i);
						}
					}
				}
			}

			// Delete rows for lines that have no taken quantity
			if (deleteList.size() > 0)
				delLines(deleteList, false, true);
		}
	}

	/**
	 * The bounds are zeroed first so a hidden column starts from a known state. The maximum is
	 * then raised before the preferred and minimum widths, so each new value lies within bounds
	 * already set: 130, then 90, then 70.
	 */
	private void setQtyColumnWidth(int col) {
		this.columnModel.getColumn(col).setMinWidth(0);
		this.columnModel.getColumn(col).setMaxWidth(0);
		this.columnModel.getColumn(col).setPreferredWidth(0);

		this.columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_QTY);
		this.columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_QTY);
		this.columnModel.getColumn(col).setMinWidth(MIN_WIDTH_QTY);
	}

	/**
	 * Same sequence as setQtyColumnWidth, with 150, 140 and 130.
	 */
	private void setReturnQtyColumnWidth(int col) {
		this.columnModel.getColumn(col).setMinWidth(0);
		this.columnModel.getColumn(col).setMaxWidth(0);
		this.columnModel.getColumn(col).setPreferredWidth(0);
		this.columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_RET_QTY);
		this.columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_RET_QTY);
		this.columnModel.getColumn(col).setMinWidth(MIN_WIDTH_RET_QTY);
	}

	/**
	 * Leaves the column at bounds 70 to 150 with preferred width 90, which also brings back a
	 * hidden column.
	 */
	private void setCurrencyColumnWidth(int col) {
		this.columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
		this.columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_CURR);
		this.columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);

		this.columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);
		this.columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_CURR);
		this.columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
	}

	/**
	 * The column stays in the model but takes no space with zero bounds; confirmReturnMode relies
	 * on column 6 having width 0 while hidden.
	 */
	private void hideColumn(int col) {
		this.columnModel.getColumn(col).setMinWidth(0);
		this.columnModel.getColumn(col).setPreferredWidth(0);
		this.columnModel.getColumn(col).setMaxWidth(0);
	}

	/**
	 * Style lines only; discount and note rows are not logged.
	 */
	public Vector<IActionDetailLogWriter> getRowsToLog() {
		Vector<IActionDetailLogWriter> logRows = new Vector<IActionDetailLogWriter>();

		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getItemAt(i) instanceof StyleLine) {
				logRows.add((StyleLine) model.getItemAt(i));
			}
		}

		return logRows;
	}

	// Returns a vector of style lines on the table.
	public Vector<StyleLine> getStyleLines() {
		Vector<StyleLine> lines = new Vector<StyleLine>();
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				lines.add((StyleLine) model.getRow(i));
			}
		}
		return lines;
	}

	// for external tax lookup (e.g. Avatax) ...
	public Vector<StyleLine> getTaxLookupStyleLines() {
		// Lines whose requiresTaxLookup is true; externalTaxLookup does nothing when this is
		// empty.
		Vector<StyleLine> lines = new Vector<StyleLine>();
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				if (line.requiresTaxLookup())
					lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Sets whether the tax amount on these lines can be edited
	 * @param canEditTax flag to determine if user can edit tax column
	 */
	public void setCanEditTax(boolean canEditTax) {
		model.setCanEditTax(canEditTax);
	}

	// for external tax lookup (e.g. Avatax) ...
	public boolean externalTaxLookup(boolean allowLogging) {
		// Only frame types 1 and 12 with the lookup enabled, and only when some line needs it.
		// Returns true when the lookup succeeds, is not needed or has no provider, and false when
		// it fails.
		if ((frParent.frameType == 1 || frParent.frameType == 12)
				&& !frParent.isTaxLookupDisabled()) {
			int response;
			Vector<StyleLine> styleLines = getTaxLookupStyleLines();
			if (styleLines.size() > 0) {
				ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();

				if (taxLookup != null) {				
					// On a failure with a message the user chooses. Response 1 disables the lookup
					// for the transaction and returns false. Response 2, the value setCloseAction
					// also sets, ends the loop with false, and any other response retries with
					// freshly built person and delivery details.
					do {
						TaxLookupPerson taxPerson = new TaxLookupPerson(((FrSales) frParent).getPerson());
						TaxLookupDeliveryInfo taxDelivInfo = new TaxLookupDeliveryInfo(((FrSales) frParent).deliveryInfo, ((FrSales) frParent).despatchInfo);
						// The data-changed event fired on success arrives while endUpdate still
						// holds the depth at 1, so the listener does not start another lookup.
						if (taxLookup.calculateTax(styleLines, taxPerson, taxDelivInfo, allowLogging)) {
							// refresh the whole table so the tax and due values are updated
							model.fireTableDataChanged();
							return true;
						} else {
							String errorMessage = taxLookup.getLastErrorMessage();
							// A failure with no message returns false without asking the user.
							if (errorMessage.length() <= 0) {
								return false;
							}

							DlgMessage dlgMessage = new DlgMessage(frParent, SP.getRS("Tax_Lookup_Failed"),
									errorMessage, 1, 0);

							dlgMessage.getYesButton().setText(SP.getRS("Tax_Lookup_Retry"));
							dlgMessage.getNoButton().setText(SP.getRS("Tax_Lookup_Disable"));
							dlgMessage.getCancelButton().setText(SP.getRS("Tax_Lookup_Close"));
							dlgMessage.setCloseAction(2);

							response = dlgMessage.showMessage();
							if (response == 1) {
								frParent.setTaxLookupDisabledForTransaction(true);
								return false;
							}
						}
					} while (response != 2);

					return false;
				}
			}
		}
		return true;
	}

	// Gets the Loyalty Total of a Particular Loyalty Idx
	public double getLoyaltyTotal(long loyaltyIdx) {
		// New loyalty discount rows of this loyalty are summed unrounded and rounded once.
		double total = 0;

		for (int i = 0; i < model.getData().size(); i++) {
			if (model.getData().elementAt(i) instanceof DiscLine) {
				DiscLine disc = (DiscLine) model.getData().elementAt(i);
				if (disc.isLoyalty() && disc.getDiscParent().getLoyalty().getIdx() == loyaltyIdx && disc.isNew())
					total += disc.getNetUnrounded();

			}
		}
		return sParams.rnd(total);
	}

	// Calculates the total value of rewards that are to be returned, and hence
	// to be added back to the token balance.
	public double getReturnedRewardsTotal() {
		// Only discount rows loaded from earlier transactions count: rewards loyalty rows, and
		// rewards discounts whose style line has no gift. Their nets are negative, so subtracting
		// them gives a positive total: nets of -3.00 and -2.00 give 5.00.
		double total = 0;

		for (int i = 0; i < model.getData().size(); i++) {
			if (model.getData().elementAt(i) instanceof DiscLine) {
				DiscLine disc = (DiscLine) model.getData().elementAt(i);
				if (disc.isNew())
					continue;

				if (disc.isRewardsLoyalty() || (disc.isRewardsDiscount() && disc.getStyleParent().getGift() == null)) {
					total -= disc.getNetUnrounded(); // Negative number!
				}
			}
		}
		return sParams.rnd(total);
	}

	public Vector<Gift> getGifts() {
		// Cycle through the style lines. If they contain a Gift then add that to
		// the vector and return it.
		Vector<Gift> gifts = new Vector<Gift>();
		// New style lines carrying a gift.
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				if (line.isNew() && line.getGift() != null) {
					gifts.add(line.getGift());
				}
			}
		}
		return gifts;
	}

	// As above, but return the actual lines
	public Vector<StyleLine> getGiftLines() {
		// Cycle through the style lines. If they contain a Gift then add that
		// line to the vector and return it.
		Vector<StyleLine> giftLines = new Vector<StyleLine>();
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				if (line.isNew() && line.getGift() != null) {
					giftLines.add(line);
				}
			}
		}
		return giftLines;
	}

	// Are coupons being used?
	public boolean isCouponUsed() {
		// True when any new discount row is a coupon.
		for (int i = 0; i < model.getData().size(); i++) {
			if (model.getData().elementAt(i) instanceof DiscLine) {
				DiscLine disc = (DiscLine) model.getData().elementAt(i);
				if (disc.isNew() && disc.isCoupon())
					return true;

			}
		}
		return false;
	}

	// used by removeTax()
	private void setPriceColumnWidthAfterRemovingTax(int col) {
		// Preferred width 110 within the currency bounds.
		this.columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
		this.columnModel.getColumn(col).setPreferredWidth(PRICE_WIDTH_AFTER_REMOVING_TAX);
		this.columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);
	}

	public void removeTax() {
		// Runs once per transaction: taxRemoved blocks a second call until clear resets it. Frame
		// type 1 renames column 7, and frame type 12 column 9.
		if (!taxRemoved) {
			model.removeTax();

			if (frParent.frameType == 1) {
				this.setColumnName(7, SP.getRS("Price_no_tax"));
				setPriceColumnWidthAfterRemovingTax(7);
			} else if (frParent.frameType == 12) {
				this.setColumnName(9, SP.getRS("Price_no_tax"));
				setPriceColumnWidthAfterRemovingTax(9);
			}
			taxRemoved = true;
		}
	}

	// Prevents the over-return of items from transactions
	public boolean validateTransactionForOverReturns() {
		// Checks only when the transaction has a number. Each style line must keep original +
		// (quantity - returned) at zero or more. Example: original 3, quantity -2 and returned 2
		// give 3 + (-2 - 2) = -1, so false.
		if (frParent.transnum != null && !"".equals(frParent.transnum)) {
			// the original quantity plus the quantity on the line, less the
			// quantity already returned, must not be negative
			for (int i = 0; i < this.getRowCount(); i++) {
				if (model.getRow(i) instanceof StyleLine) {
					StyleLine line = (StyleLine) model.getRow(i);
					double origiqty = line.getOriginalQuantity();
					double qty = line.getQty();
					double retQuant = line.getReturnedQuantity();
					double quantityBalance = origiqty + (qty - retQuant);
					if (quantityBalance < 0.0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The same balance test, without the transaction number check, and only for lines with a
	 * negative quantity. The key is the SKU code with dots turned into spaces, and a later line
	 * with the same key replaces the earlier entry. The value is the line's over-return list, or a
	 * new empty vector when that list is empty.
	 */
	public Map<String, Vector<String>> getAllTransactionReturnErrors() {
		Map<String, Vector<String>> returns = new HashMap<String, Vector<String>>();

		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				double origiqty = line.getOriginalQuantity();
				double qty = line.getQty();
				double retQuant = line.getReturnedQuantity();
				double quantityBalance = origiqty + (qty - retQuant);
				String skucode = line.getSkuCode().replace('.', ' ');

				if (quantityBalance < 0.0 && qty < 0) {
					if (line.getOverReturns().isEmpty()) {
						returns.put(skucode, new Vector<String>());
					} else {
						returns.put(skucode, line.getOverReturns());
					}
				}
			}
		}
		return returns;
	}

	/**
	 * True when any style line has a non-zero quantity; an empty table, or one with only zero
	 * quantities, gives false.
	 */
	public boolean isQtyValid() {
		boolean isValid = false;
		for (int i = 0; i < this.getRowCount(); i++) {
			if (model.getRow(i) instanceof StyleLine) {
				StyleLine line = (StyleLine) model.getRow(i);
				double qty = line.getQty();
				if (qty != 0) {
					isValid = true;
				}
			}
		}
		return isValid;
	}

	// Return mode is on when the returned quantity column is visible
	public boolean confirmReturnMode() {
		boolean isReturn = false;
		// Return mode is read from the current width of column 6, which hideColumn sets to 0 and
		// which showOrHideRefundQtyColumns and populate widen.
		int width = columnModel.getColumn(6).getWidth();

		if (width != 0) {
			isReturn = true;
		}

		return isReturn;
	}
}
