/*
 * Shows a modal, read-only table of a customer order's split transactions so the user can pick one
 * to refund. The constructor keeps the order XML, and jbInit parses it into a SplitOrdersModel.
 * okDialog and getDetailsAsHtml share that model's data list. When OK or a double-click accepts a
 * refundable row, that row's index is appended to the caller's StringBuffer and the dialog closes.
 * Cancel, or closing without a refundable choice, leaves the buffer as the caller passed it.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.weborder.Product;
import jpos.weborder.SplitTransaction;
import jpos.weborder.SplitTransactions;
import jpos.weborder.WebOrderStatus;

import org.jdom.Element;

/**
 * A dialog listing the split transactions of a customer order, from which one
 * is chosen for refund.
 */
public class DlgSplitOrderList extends PosDialog {
	/**
	 * Has one row per parsed split transaction and three fixed columns, whose indices match the
	 * column widths set in jbInit.
	 */
	private class SplitOrdersModel extends AbstractTableModel {
		private static final int ORDER_COLUMN = 0;
		private static final int STORE_COLUMN = 1;
		private static final int DETAILS_COLUMN = 2;
		private String orderColumnName = SP.getRS("Order");
		private String storeName = SP.getRS("Store_Name");
		private String detailsColumnName = SP.getRS("Product");
		private static final int COL_COUNT = 3;
		List<SplitTransaction> data;

		/**
		 * Serialises the element back to text and parses that text into transactions. Any failure
		 * propagates as an Exception, which the dialog constructor logs.
		 */
		public SplitOrdersModel(Element splitOrdersXml) throws Exception {
			String temp = XMLUtils.toString(splitOrdersXml);
			SplitTransactions splitTrans = SplitTransactions.createTransactionsFromXmlString(temp);
			data = splitTrans.getSplitTransactions();
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public int getColumnCount() {
			return COL_COUNT;
		}

		/**
		 * Can't edit anything, so just return false
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Returns an empty string instead of throwing for a row outside the list or an unknown
			// column.
			if (row < data.size() && row >= 0) {
				switch (col) {
				case ORDER_COLUMN:
					return data.get(row).getOrderNumber();
				case STORE_COLUMN:
					return data.get(row).getStore();
				case DETAILS_COLUMN:
					// Puts all of a transaction's products into one HTML cell. This is why jbInit
					// resizes the rows to fit their text.
					return getDetailsAsHtml(data.get(row));
				}
			}
			return "";
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case ORDER_COLUMN:
				return orderColumnName;
			case STORE_COLUMN:
				return storeName;
			case DETAILS_COLUMN:
				return detailsColumnName;
			default:
				return "";
			}
		}
	}

	private GridBagLayout gridBagLayout = new GridBagLayout();
	private PosScrollPane scrollPane = new PosScrollPane();
	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private LabelSubHeading labelMessage = new LabelSubHeading();
	private PosTable tblSplitOrders;
	private SplitOrdersModel tableModel;
	/**
	 * Is read only by jbInit to build the table model.
	 */
	private Element splitOrdersXml;
	private String parentOrderNum;
	/**
	 * Is owned by the caller. The dialog only appends to it, and only on an accepted OK.
	 */
	private StringBuffer wstIdx;

	/**
	 * Create the dialog.
	 * 
	 * @param frame
	 * @param splitOrdersXml
	 * @param orderNum
	 * @param wstIdx - receives the index of the chosen transaction
	 */
	public DlgSplitOrderList(PosFrame frame, Element splitOrdersXml, String orderNum, StringBuffer wstIdx) {
		// The last argument is true, so the dialog is modal.
		super(frame, StoreParams.res.getString("Customer_Order"), true);
		this.splitOrdersXml = splitOrdersXml;
		parentOrderNum = orderNum;
		this.wstIdx = wstIdx;

		try {
			// Build errors, such as XML that will not parse, are logged rather than rethrown, so
			// construction still completes.
			jbInit();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	/**
	 * Build the dialog contents.
	 *
	 * @throws Exception
	 */
	void jbInit() throws Exception {
		getContentPane().setLayout(gridBagLayout);

		// table display
		tableModel = new SplitOrdersModel(splitOrdersXml);
		tblSplitOrders = new PosTable(this, tableModel);

		// Column layout
		// ORDER_COLUMN
		tblSplitOrders.getColumnModel().getColumn(0).setPreferredWidth(100);
		tblSplitOrders.getColumnModel().getColumn(0).setMinWidth(100);
		tblSplitOrders.getColumnModel().getColumn(0).setMaxWidth(200);
		// STORE_COLUMN
		tblSplitOrders.getColumnModel().getColumn(1).setPreferredWidth(150);
		tblSplitOrders.getColumnModel().getColumn(1).setMinWidth(150);
		tblSplitOrders.getColumnModel().getColumn(1).setMaxWidth(200);
		// DETAILS_COLUMN
		tblSplitOrders.getColumnModel().getColumn(2).setPreferredWidth(700);
		tblSplitOrders.getColumnModel().getColumn(2).setMinWidth(700);
		tblSplitOrders.getColumnModel().getColumn(2).setMaxWidth(800);
		tblSplitOrders.getColumnModel().getColumn(2).setResizable(true);

		// The details cells can hold several products, so each row height follows its own text
		// rather than one fixed height.
		tblSplitOrders.updateRowHeightsToFitText();
		// With single selection, getMinSelectionIndex in okDialog is the one chosen row.
		tblSplitOrders.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Always select first item
		tblSplitOrders.selectFirstRow();

		// Exactly one row gets the single-transaction prompt. Any other count, including zero,
		// gets the multiple prompt naming the parent order number, wrapped in html tags.
		if (tblSplitOrders.getModel().getRowCount() == 1)
			labelMessage.setText(StoreParams.res.getString("Select_single_tran_for_refund"));
		else
			labelMessage.setText(String.format("<html>%s</html>",
					SP.getRS("Select_from_multiple_tran_for_refund", parentOrderNum)));

		bOK.setText(StoreParams.res.getString("Load_Order"));
		// The OK button and a double-click both go through okDialog, so they share the same refund
		// check.
		bOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});

		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		tblSplitOrders.addMouseListener(new MouseAdapter() {
			// Take double-click as OK button press
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1)
					okDialog();
			}
		});

		scrollPane.setMinimumSize(new Dimension(800, 300));
		scrollPane.setPreferredSize(new Dimension(800, 400));

		getContentPane().add(labelMessage,
				new GridBagConstraints(0, 0, 0, 1, 2.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 0, 5, 0), 0, 0));
		getContentPane().add(scrollPane, new GridBagConstraints(0, 1, 0, 1, 2.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// OK and Cancel sit in columns 1 and 2 of the bottom row with equal weight. Their east and
		// west anchors bring them together near the middle.
		getContentPane().add(bOK, new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(bCancel, new GridBagConstraints(2, 2, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		scrollPane.getViewport().add(tblSplitOrders, null);

		// Setup Focus working
		setFocusCycleRoot(true);
		// Sets the focus order to the table, then OK, then Cancel.
		Vector<Component> v = new Vector<Component>();
		v.add(tblSplitOrders);
		v.add(bOK);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);

		pack();
		PosUtils.centreWindow(this);
	}

	public void okDialog() {
		// Depends on a row being selected, which selectFirstRow provides when the table is built.
		SplitTransaction tran = tableModel.data.get(tblSplitOrders.getSelectionModel().getMinSelectionIndex());
		boolean canRefund = false;
		// Stops at the first refundable product. For example, a product with status Imported, qty
		// 3, packed 1, despatched 1 and no pick run gives 3 > 2 and so qualifies. With despatched
		// 2 it gives 3 > 3, which is false, so it does not qualify.
		for (Product product : tran.getProducts()) {
			if (product.getStatusNumber() == WebOrderStatus.Imported
					|| product.getStatusNumber() == WebOrderStatus.ImportedOnHold) {
				// Refundable if some qty is not yet packed/despatched and it is not in a pick run
				if (product.getQty() > product.getPackedQty() + product.getDespatchedQty()
						&& (product.getPickRun() == null || product.getPickRun().isEmpty())) {
					canRefund = true;
					break;
				}
			}
		}

		// On failure the message is shown and the dialog stays open, so another row can be tried.
		if (canRefund) {
			wstIdx.append(String.valueOf(
					tableModel.data.get(tblSplitOrders.getSelectionModel().getMinSelectionIndex()).getWstIdx()));
			dispose();
		} else {
			DlgMessage.showMessage(this, StoreParams.res.getString("cannot_refund_transaction"));
		}
	}

	/**
	 * Closes without touching wstIdx.
	 */
	public void cancelDialog() {
		dispose();
	}

	/**
	 * Handles no keys of its own and returns false for every key.
	 */
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	/**
	 * Formats the resource template once per product and joins the results inside a single html
	 * element. The arguments are the style, colour and size text, the blue colour as an rgb
	 * string, the price, the quantity and the status.
	 */
	public String getDetailsAsHtml(SplitTransaction tran) {
		StringBuilder html = new StringBuilder("<html>");
		// Builds the rgb string from the colour's components, so components 10, 20 and 200 give
		// rgb(10,20,200).
		String rgbBlue = String.format("rgb(%s,%s,%s)", Colours.BLUE.getRed(), Colours.BLUE.getGreen(),
				Colours.BLUE.getBlue());
		String template = SP.getRS("Split_Order_Detail_Html_Template");

		for (Product prod : tran.getProducts())
			html.append(MessageFormat.format(template, prod.getStyleClrSizeDisplay(), rgbBlue,
					PosDouble.valueOf(prod.getPrice()).toString(), PosDouble.valueOf(prod.getQty(), 0).toString(),
					prod.getStatus()));

		html.append("</html>");
		return html.toString();
	}
}
