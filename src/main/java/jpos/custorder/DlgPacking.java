/*
 * Shows a modal dialog that collects packing details for despatching an order, in one of two modes
 * chosen by the despatcher. In automatic mode the user edits pack counts in a table, and the pack
 * and weight totals are recalculated from those counts plus the order's products; OK then asks the
 * despatcher to book the despatch. In manual mode the user picks a carrier and service type and
 * types a consignment note, which are written back to the shared DespatchInfo. The four boolean
 * flags coordinate the double-digit count warning with a pending or running OK. Toggling the mode
 * closes this dialog and opens a fresh one over the same DespatchInfo.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosCheckBox;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.RefCombo;
import jpos.Reference;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.basscom.swing.BJTextField;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * Dialogue to acquire packing details.
 */
public class DlgPacking extends PosDialog  {

	/**
	 * Blocks re-entry into okDialog while an OK is already being handled; the finally block in
	 * okDialog clears it.
	 */
	private boolean processing = false;		
	/**
	 * True only while the double-digit pack count warning is open, so that an OK arriving then is
	 * deferred rather than run.
	 */
	private boolean messageShowing = false;	
	/**
	 * Set when the user rejects a count while okDialog is running, so okDialog stops after
	 * stopCellEditing returns.
	 */
	private boolean cancelProcessing = false;	
	/**
	 * Records an OK that arrived while the warning was open; setValueAt replays it once an
	 * accepted count has been applied.
	 */
	private boolean retryOkDialog = false;	

	private static final String PACK_TYPE_HEADING = SP.getRS("Pack_Type");
	private static final String QTY_HEADING = SP.getRS("Quantity");

	DespatchInfo despatchInfo = null;
	IDespatcher despatcher;

	private GridBagLayout gridBagLayout = new GridBagLayout();
	private PosScrollPane scrollPane = new PosScrollPane();
	private PosTable tblPacks;
	private AbstractTableModel tableModel;
	private TouchTextArea taAddress = new TouchTextArea();
	private PosCheckBox isPoBox = new PosCheckBox();
	private PosCheckBox authorityToLeave = new PosCheckBox();

	private LabelSubHeading lOrderNumber = new LabelSubHeading();
	private LabelNormal lAddress = new LabelNormal();
	private LabelNormal lConsignmentNote = new LabelNormal();
	private LabelNormal lCarrierSelection = new LabelNormal();
	private LabelNormal lServiceTypeSelection = new LabelNormal();
	private LabelNormal lTotalPacks = new LabelNormal();
	private LabelNormal lTotalWeight = new LabelNormal();
	private LabelNormal lCarrier = new LabelNormal();
	private LabelNormal lServiceType = new LabelNormal();
	private LabelNormal lCarrierName = new LabelNormal();
	private LabelNormal lServiceTypeName = new LabelNormal();
	private LabelNormal lTotalPacksValue = new LabelNormal();
	private LabelNormal lTotalWeightValue = new LabelNormal();


	/**
	 * Never added to the layout; setTotals uses it to format the pack total, and okDialog reads
	 * that total back.
	 */
	private DecimalField dfTotalPacks = new DecimalField(StoreParams.qtyFormat, 0, TouchTextField.FontSize.LARGE);
	private DecimalField dfTotalWeight = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
	private RefCombo cmbCarrierSelection;
	private RefCombo cmbServiceTypeSelection;
	private BJTextField dfConsignmentNote = new BJTextField();
	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private DialogButton bToggleDespatchMode = new DialogButton("") {
		@Override public int getButtonWidth() { return 150; }
	};

	/**
	 * Table model over a Vector of Pack objects; populate replaces the Vector, and only the count
	 * column can be edited.
	 */
	private class PackTableModel extends AbstractTableModel {

		private DlgPacking parentDialog;

		public PackTableModel(DlgPacking parent) {
			super();
			parentDialog = parent;
		}

		private static final int CODE_COLUMN = 0;
		private static final int COUNT_COLUMN = 1;
		private static final int COL_COUNT = 2;

		Vector<Pack> data = new Vector<Pack>();

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public int getColumnCount() {
			return COL_COUNT;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			switch (col) {
			case CODE_COLUMN:
				return false;
			case COUNT_COLUMN:
				return true;
			default:
				return false;
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Out-of-range rows yield an empty string, so a table repainting against a shorter
			// Vector does not fail.
			if (row >= data.size() || row < 0)
				return "";
			switch (col) {
			case CODE_COLUMN:
				return data.elementAt(row);
			case COUNT_COLUMN:
				// Boxed as Integer to match getColumnClass, so the count column is rendered and
				// edited as a number.
				return new Integer(data.elementAt(row).getCount());
			default:
				return "";
		}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case COUNT_COLUMN:
				return Integer.class;
			default:
				return super.getColumnClass(column);
			}
		}


		@Override
		public void setValueAt(Object value, int row, int col) {
			if ((row >= data.size()) || row < 0 || value == null)
				return;
			switch (col) {
			case COUNT_COLUMN:
				// Thousands separators are removed before parsing, so "1,200" becomes 1200 and
				// then triggers the warning below.
				int count = PosUtils.intVal( ((String)value).replaceAll(",", "" ));
				// An unchanged count returns early, before fireTableCellUpdated, so totals are not
				// recalculated and a pending OK is not replayed.
				if (count == data.elementAt(row).getCount()){
					return;
				}
				// Negative counts are ignored but still fall through to fire an update, which
				// leaves the stored count unchanged.
				if (count >= 0) {
					// A count of ten or more needs explicit confirmation. For example, typing 12
					// shows the warning, and only an OK answer stores 12.
					if (count >= 10) {
						messageShowing = true;
						try {
							int answer = DlgMessage.showMessage(parentDialog, SP.getRS("Double_Digit_Pack_Count_Warning", count), 
									SP.getRS("Warning"),
									0, 
									3, 
									1);
							if (answer == JOptionPane.OK_OPTION) {
								data.elementAt(row).setCount(count);
							} else {
								// Rejected count: drop any pending OK and abort one already running
								retryOkDialog = false;
								if (processing) {
									cancelProcessing = true;
								}
								return;
							}
						} finally {
							messageShowing = false;
						}
					} else {
						data.elementAt(row).setCount(count);
					}

				}
				break;
			}
			fireTableCellUpdated(row, col);
			// Replays an OK that okDialog deferred because it was entered while the warning above
			// was open.
			if (retryOkDialog) {
				retryOkDialog = false;
				okDialog();
			}
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case CODE_COLUMN:
				return PACK_TYPE_HEADING;
			case COUNT_COLUMN:
				return QTY_HEADING;
			default:
				return "";
			}
		}
	}

	/**
	 * Initialise the dialogue, laying out the components etc.
	 */
	public DlgPacking(PosFrame frame, DespatchInfo despatchInfo, IDespatcher despatcher) {
		// The title joins the localised heading with the despatcher's own title; the dialog is
		// modal.
		super(frame, SP.getRS("Packing_Information") + " - " + despatcher.getDespatcherTitle() , true);
		frParent = frame;
		this.despatchInfo = despatchInfo;
		this.despatcher  = despatcher;
		// A layout failure is only logged, so the constructor still returns a dialog that may be
		// partly built.
		try {
			jbInit();
		} catch(Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		// Runs first because the product list must be complete before populate triggers setTotals,
		// which adds product weights.
		addProducts();
		
		lOrderNumber.setHorizontalAlignment(SwingConstants.LEFT);
		lOrderNumber.setText(MessageFormat.format(SP.getRS("Order_X"), despatchInfo.getOrderNumber()));

		lAddress.setHorizontalAlignment(SwingConstants.LEFT);
		lAddress.setText(SP.getRS("Deliver_To_Address"));

		taAddress.setText(formatAddress());
		taAddress.setEditable(false);
		
		isPoBox.setText(SP.getRS("PO_Box_Address"));
		isPoBox.setSelected(despatchInfo.isPoBox());
		// Ticking the box writes straight into despatchInfo, so the change is kept even if the
		// dialog is then cancelled.
		isPoBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				despatchInfo.setPoBox(isPoBox.isSelected());
			}
		});
		
		authorityToLeave.setText(SP.getRS("Auth_To_Leave"));
		// Shown for information only; it reflects the order's unattended delivery option and
		// cannot be changed here.
		authorityToLeave.setEnabled(false);
		authorityToLeave.setSelected(despatchInfo.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave);
		
		tableModel = new PackTableModel(this);
		tblPacks = new PosTable(this, tableModel);
		tblInit();

		lTotalPacks.setHorizontalAlignment(SwingConstants.LEFT);
		lTotalPacks.setText(SP.getRS("Total_Packs"));
		lTotalWeight.setHorizontalAlignment(SwingConstants.LEFT);
		lTotalWeight.setText(SP.getRS("Total_Weight"));

		lCarrierSelection.setHorizontalAlignment(SwingConstants.LEFT);
		lCarrierSelection.setText(SP.getRS("Carrier_Label"));

		lServiceTypeSelection.setHorizontalAlignment(SwingConstants.LEFT);
		lServiceTypeSelection.setText(SP.getRS("ServiceType_Label"));
		
		lConsignmentNote.setHorizontalAlignment(SwingConstants.LEFT);
		lConsignmentNote.setText(SP.getRS("Consignment_Note_Number"));
		
		lCarrier.setHorizontalAlignment(SwingConstants.LEFT);
		lCarrier.setText(SP.getRS("Carrier_Label"));
		
		lCarrierName.setHorizontalAlignment(SwingConstants.LEFT);
		lCarrierName.setText("SomeOne");
		
		lServiceType.setHorizontalAlignment(SwingConstants.LEFT);
		lServiceType.setText(SP.getRS("ServiceType_Label"));
		
		lServiceTypeName.setHorizontalAlignment(SwingConstants.LEFT);
		lServiceTypeName.setText("SomeOne");

		// Plain combos keep these fields non-null in automatic mode; the manual branch replaces
		// them with reference-backed ones.
		cmbCarrierSelection = new RefCombo();
		cmbServiceTypeSelection = new RefCombo();
		
		dfConsignmentNote.setEnabled(true);
		dfConsignmentNote.setFieldWidth(300);
		dfConsignmentNote.setMaximumCharacters(50);


		bOK.setText(StoreParams.res.getString("OK"));
		bOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});

		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		bToggleDespatchMode.setText(despatcher.getSwitchModeButtonText());
		bToggleDespatchMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleDespatchMode();
			}
		});



		scrollPane.setMinimumSize(new Dimension(400, 190));
		scrollPane.setPreferredSize(new Dimension(400, 190));

		setLayout(gridBagLayout);
		scrollPane.getViewport().add(tblPacks, null);

		int currentRow = 0;
		getContentPane().add(lOrderNumber, new GridBagConstraints(0, currentRow++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(lAddress, new GridBagConstraints(0, currentRow++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(taAddress, new GridBagConstraints(0, currentRow++, 2, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		if (!despatcher.isManualMode()) {
			// The PO box and authority-to-leave boxes share one grid cell with WEST and EAST
			// anchors, so they sit at opposite ends of a single row.
			getContentPane().add(isPoBox, new GridBagConstraints(0, currentRow, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
			if(despatchInfo.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave) {
				getContentPane().add(authorityToLeave, new GridBagConstraints(0, currentRow, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
			}
			currentRow ++;
			
			getContentPane().add(scrollPane, new GridBagConstraints(0, currentRow++, 2, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

			// Because && binds tighter than ||, the carrier row is hidden when there is no carrier
			// index, or when the despatcher allocates carriers dynamically and the service type is
			// dynamic.
			boolean hideCarrierInfo = StringUtils.isNullOrEmpty(despatchInfo.getCarrierIdx());
			hideCarrierInfo = hideCarrierInfo || despatcher.canDoDynamicCarrierAllocation() && despatchInfo.isDynamicServiceType(despatchInfo.getServiceTypeIdx());

			if(!hideCarrierInfo) {
				getContentPane().add(lCarrier, new GridBagConstraints(0, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				getContentPane().add(lCarrierName, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				currentRow ++;
				lCarrierName.setText(despatchInfo.getCarrierDescription());
			}
			
			if(!StringUtils.isNullOrEmpty(despatchInfo.getServiceTypeIdx())) {
				getContentPane().add(lServiceType, new GridBagConstraints(0, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				getContentPane().add(lServiceTypeName, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
				lServiceTypeName.setText(despatchInfo.getServiceTypeDescription());
				currentRow ++;
			}
			
			getContentPane().add(lTotalPacks, new GridBagConstraints(0, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			getContentPane().add(lTotalPacksValue, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			currentRow ++;
			
			getContentPane().add(lTotalWeight, new GridBagConstraints(0, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			getContentPane().add(lTotalWeightValue, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			currentRow ++;

		} else {
			
			if(despatchInfo.getUnattendedDeliveryOption() == UnattendedDeliveryOptions.AuthorityToLeave) {
				getContentPane().add(authorityToLeave, new GridBagConstraints(0, currentRow ++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
			}
			
			// Each manual-mode combo lists reference records and shows their names; each is given
			// a fixed 200-pixel width.
			cmbCarrierSelection = new RefCombo(202L, "", "R.NAME");
			cmbCarrierSelection.setShowName(true);
			cmbCarrierSelection.setFieldWidth(200);
			
			cmbServiceTypeSelection = new RefCombo(259L, "", "R.NAME");
			cmbServiceTypeSelection.setShowName(true);
			cmbServiceTypeSelection.setFieldWidth(200);
			
			getContentPane().add(lCarrierSelection, new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			getContentPane().add(cmbCarrierSelection, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			currentRow ++;

			getContentPane().add(lServiceTypeSelection, new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			getContentPane().add(cmbServiceTypeSelection, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			currentRow ++;
			
			getContentPane().add(lConsignmentNote, new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			getContentPane().add(dfConsignmentNote, new GridBagConstraints(1, currentRow, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			currentRow ++;
		}
		
		if(despatcher.allowManualOverride()) {
			JPanel buttonToggleDespatchPanel = new JPanel(new GridBagLayout());
			buttonToggleDespatchPanel.add(bToggleDespatchMode, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			// Placed at grid row 0 across both columns, the toggle button shares the order
			// number's row and is pushed to the right edge.
			getContentPane().add(buttonToggleDespatchPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(bOK, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		// currentRow is now the first unused row in either mode, so the OK and Cancel buttons
		// always come last.
		getContentPane().add(buttonPanel, new GridBagConstraints(0, currentRow, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		setFocusCycleRoot(true);
		Vector<Component> focusOrder = new Vector<Component>();
		// Focus cycles only through the table in automatic mode, or through the two combos and the
		// note field in manual mode.
		if (!despatcher.isManualMode()) {
			focusOrder.add(tblPacks);
		}
		else {
			focusOrder.add(cmbCarrierSelection);
			focusOrder.add(cmbServiceTypeSelection);
			focusOrder.add(dfConsignmentNote);
			
			if (!despatchInfo.getConnoteNumber().isEmpty()) {
				dfConsignmentNote.setText(despatchInfo.getConnoteNumber());
			}
			
			
			// A carrier stored by name takes priority over one stored by index; with neither set,
			// the combo starts with nothing selected.
			if (despatchInfo.getCarrierName().isEmpty() && StringUtils.isNullOrEmpty(despatchInfo.getCarrierIdx())) {
				cmbCarrierSelection.setSelectedIndex(-1);
			} else {
				long carrierIdx = !despatchInfo.getCarrierName().isEmpty() ? despatchInfo.getCarrierIdxFromName() : PosUtils.longVal(despatchInfo.getCarrierIdx());
				Reference ref = cmbCarrierSelection.getRef(carrierIdx);
				cmbCarrierSelection.setSelectedItem(ref);
			}
			cmbCarrierSelection.requestFocus();
			
			// A final service type index that parses to 0 leaves the combo unselected; otherwise
			// the matching reference is selected.
			if (PosUtils.longVal(despatchInfo.getFinalServiceTypeIdx()) == 0) {
				cmbServiceTypeSelection.setSelectedIndex(-1);
			} else {
				Reference ref = cmbServiceTypeSelection.getRef(PosUtils.longVal(despatchInfo.getFinalServiceTypeIdx()));
				cmbServiceTypeSelection.setSelectedItem(ref);
			}
		}
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(focusOrder);
		setFocusTraversalPolicy(ftp);

		pack();
		PosUtils.centreWindow(this);

		// Runs after packing, and its fireTableDataChanged reaches setTotals through the listener
		// set up in tblInit, which fills the total labels.
		populate();
	}

	/**
	 * Rebuilds despatchInfo's product list from the sales screen; clearing it first stops a
	 * reopened dialog from adding duplicates. The parent frame must be an FrSales whose body is a
	 * PaSales.
	 */
	private void addProducts() {
		despatchInfo.getProducts().clear();
		
		Product product = null;
		Element tran = ((FrSales)frParent).transRoot;
		Vector<Object> detailLines = ((PaSales)frParent.paBody).tblStyles.model.getData();
		List<?> styles = tran.getChild("styles").getChildren("style");
		
		for(int i = 0; i < detailLines.size(); i++) {
			if(detailLines.get(i) instanceof StyleLine) {
				StyleLine line = (StyleLine)detailLines.get(i);
				Double qty = line.getOutstandingPackedQty();
				// Only style lines with an outstanding packed quantity and a stock flag of 1
				// become products, and the product quantity is that outstanding amount.
				if(qty != null && line.getStkFlag() == 1) {
					String title = line.getSkuDescription(); 
					// The unit price is the line's net divided by its quantity; for example, a net
					// of 30 over a quantity of 3 gives 10.
					double price = line.getNet() / line.getQty();
					String sku = line.getBarcode(); 
					String skuidx = String.valueOf(line.getSkuidx());
					String tariffCode = "";
					String originCountryCode = "";
					double weight = line.getWeight();
					
					// Looks up the matching style element in the transaction XML by skuidx to get
					// tariff and origin codes. If several match, the last one wins.
					for(int j = 0; j < styles.size(); j++) {
						Element style = (Element)styles.get(j);
						if(style.getAttributeValue("skuidx").equals(skuidx)) {
							tariffCode = style.getAttributeValue("hs_code"); 
							originCountryCode = style.getAttributeValue("country_of_origin");
							
							// A non-empty shipping description replaces the SKU description as the
							// product title.
							if(style.getAttributeValue("shipping_prod_desc") != null && !style.getAttributeValue("shipping_prod_desc").isEmpty()) {
								title = style.getAttributeValue("shipping_prod_desc");
							}
						}
					}
					product = new Product(qty.doubleValue(), title, price, sku, 
							tariffCode, weight, originCountryCode);
					despatchInfo.getProducts().add(product);
				}
			}
		}
	}

	/**
	 * Sets up column widths and alignment, and makes the count column use the table's quantity
	 * editor.
	 */
	private void tblInit() {
		tblPacks.getColumnModel().getColumn(0).setPreferredWidth(200);
		tblPacks.getColumnModel().getColumn(0).setMinWidth(95);
		tblPacks.getColumnModel().getColumn(0).setMaxWidth(700);

		tblPacks.getColumnModel().getColumn(1).setPreferredWidth(200);
		tblPacks.getColumnModel().getColumn(1).setMinWidth(95);
		tblPacks.getColumnModel().getColumn(1).setMaxWidth(700);

		tblPacks.getColumnModel().getColumn(0).setHeaderRenderer(tblPacks.headerLeftRen);
		tblPacks.getColumnModel().getColumn(1).setHeaderRenderer(tblPacks.headerRightRen);

		tblPacks.renderer.setColumnFormat(0, null, SwingConstants.LEFT);
		tblPacks.renderer.setColumnFormat(1, StoreParams.qtyFormat, SwingConstants.RIGHT);

		((DecimalField)tblPacks.qtyEd.getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		tblPacks.getColumnModel().getColumn(1).setCellEditor(tblPacks.qtyEd);	

		// Any model change, including a single cell edit or a full data reload, recalculates both
		// totals.
		tblPacks.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				setTotals();		
			}
		});

	}

	private void populate() {
		dfTotalWeight.setText("0");
		((PackTableModel)tableModel).data = despatchInfo.getPacks();		
		tableModel.fireTableDataChanged();
		// Selecting the first row's count cell lets the user start typing a count straight away.
		if (tblPacks.getRowCount() > 0)	{			
			tblPacks.setRowSelectionInterval(0, 0);
			tblPacks.setColumnSelectionInterval(1, 1);
		}
	}

	/**
	 * Builds the multi-line address block, skipping empty parts. State and postcode share a line,
	 * so "VIC" and "3000" give "VIC, 3000". Postcode and country code are always added.
	 */
	private String formatAddress() {
		StringBuilder address = new StringBuilder();

		if(!StringUtils.isNullOrEmpty(despatchInfo.getCustomerName())) {
			address.append(String.format("%s\n", despatchInfo.getCustomerName()));
		}
		
		if (!StringUtils.isNullOrEmpty(despatchInfo.getCompanyName())) {
			address.append(String.format("%s\n", despatchInfo.getCompanyName()));
		}
		
		if(!StringUtils.isNullOrEmpty(despatchInfo.getAddressLine1())) {
			address.append(String.format("%s\n", despatchInfo.getAddressLine1()));
		}

		if(!StringUtils.isNullOrEmpty(despatchInfo.getAddressLine2())) {
			address.append(String.format("%s\n", despatchInfo.getAddressLine2()));
		}

		if(!StringUtils.isNullOrEmpty(despatchInfo.getCity())) {
			address.append(String.format("%s\n", despatchInfo.getCity()));
		}

		if(!StringUtils.isNullOrEmpty(despatchInfo.getState())) {
			address.append(String.format("%s, ", despatchInfo.getState()));
		}

		address.append(String.format("%s\n", despatchInfo.getPostcode()));
		address.append(despatchInfo.getCountry().getCode());
		
		if (!StringUtils.isNullOrEmpty(despatchInfo.getPhone())) {
			// Only the phone line starts with a blank line. If there is no phone, mobile, email
			// and instructions follow the country code directly.
			address.append(String.format("\n\nPhone: %s", despatchInfo.getPhone()));
		} 
		
		if (!StringUtils.isNullOrEmpty(despatchInfo.getMobile())) {
			address.append(String.format("\nMobile: %s", despatchInfo.getMobile()));
		}

		if (!StringUtils.isNullOrEmpty(despatchInfo.getEmail())) {
			address.append(String.format("\nEmail: %s", despatchInfo.getEmail()));
		}
		
		if (!StringUtils.isNullOrEmpty(despatchInfo.getDeliveryInstructions())) {
			address.append(String.format("\nDelivery Instructions: %s", despatchInfo.getDeliveryInstructions()));
		}

		return address.toString();
	}

	@Override
	public void cancelDialog() {
		// In manual mode the values entered so far are kept in despatchInfo even on cancel. The
		// despatch-successful flag is left untouched.
		if (despatcher.isManualMode()) saveManualDetails();
		dispose();
	}

	/**
	 * Saves manual entries before flipping the mode, so switching back later can preload them. The
	 * new dialog reruns addProducts and layout for the new mode, and its setVisible blocks until
	 * it closes because it is modal.
	 */
	public void toggleDespatchMode() {
		if (despatcher.isManualMode()) saveManualDetails();
		despatcher.setManualMode(!despatcher.isManualMode());
		
		dispose();
		DlgPacking dlgPacking = new DlgPacking(frParent, despatchInfo, despatcher);
		dlgPacking.setVisible(true);
	}

	private void saveManualDetails() {
		despatchInfo.setConnoteNumber(dfConsignmentNote.getText());

		if (cmbCarrierSelection.getSelectedIndex() > -1) {
			Reference selectedCarrier = (Reference) cmbCarrierSelection.getSelectedItem();
			despatchInfo.setCarrierName(selectedCarrier.getName());
		} else {
			despatchInfo.setCarrierName("");
		}
		
		if (cmbServiceTypeSelection.getSelectedIndex() > -1) {
			Reference selectedServiceType = (Reference) cmbServiceTypeSelection.getSelectedItem();
			despatchInfo.setFinalServiceTypeIdx(String.valueOf(selectedServiceType.getIdx()));
		} else {
			despatchInfo.setFinalServiceTypeIdx("");
		}
	}
	
	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void okDialog() {

		// Ignores a second OK while one is running; an OK during the count warning is queued
		// through retryOkDialog instead.
		if (processing){
			return;
		}
		if (messageShowing){
			retryOkDialog = true;
			return;
		}

		processing = true;
		bOK.setEnabled(false);
		try {

			// Committing an open edit may call setValueAt and show the count warning. If the user
			// rejects the count, cancelProcessing ends this OK.
			if(tblPacks.isEditing()) {
				tblPacks.getCellEditor().stopCellEditing();
				if (cancelProcessing){
					return;
				}
			}
			// An order that has changed, or whose change check failed, marks the despatch
			// unsuccessful, closes the dialog and voids the transaction.
			switch (despatchInfo.getTransactionModifiedStatus()) {
			case ORDER_MODIFIED:
				DlgMessage.showMessage(frParent, StoreParams.res.getString("Order_Modified_Message"), StoreParams.res.getString("Order_Modified"), JOptionPane.OK_OPTION);
				despatchInfo.setDespatchSuccessful(false);
				dispose();
				frParent.voidTrans(false);
				return;
			case ONLINE_QUERY_FAILED:
				DlgMessage.showMessage(frParent, StoreParams.res.getString("Order_Modified_Check_Failed"), StoreParams.res.getString("Order_Modified_Check"), JOptionPane.OK_OPTION);
				despatchInfo.setDespatchSuccessful(false);
				dispose();
				frParent.voidTrans(false);
				return;
			default:
			}
			
			// When a service level agreement exists and refuses authorisation, the dialog stays
			// open with nothing changed.
			if (despatchInfo.getServiceLevelAgreement() != null && !despatchInfo.getServiceLevelAgreement().authoriseDespatch(frParent)) {
				return;
			}

			if (!despatcher.isManualMode()) {
				// The total is the one last computed by setTotals, so a zero pack count shows a
				// nothing-to-despatch message instead of booking.
				if (dfTotalPacks.getDouble() > 0)
					requestBooking();
				else {
					DlgMessage.showMessage(this, SP.getRS("Nothing_to_despatch_message"), 
							SP.getRS("Nothing_to_despatch_title"), 
							JOptionPane.OK_OPTION);
				}
			}
			else{
				// Checks carrier, then service type, then consignment note; only the first missing
				// item is reported, and the dialog stays open.
				if (cmbCarrierSelection.getSelectedIndex() < 0) {
					DlgMessage.showMessage(this, SP.getRS("No_Carrier_Message"), 
							SP.getRS("No_Carrier"), JOptionPane.OK_OPTION);
					despatchInfo.setDespatchSuccessful(false);
				} else if (cmbServiceTypeSelection.getSelectedIndex() < 0) {
					DlgMessage.showMessage(this, SP.getRS("No_ServType_Message"), 
							SP.getRS("No_ServType"), JOptionPane.OK_OPTION);
					despatchInfo.setDespatchSuccessful(false);
				} else if (dfConsignmentNote.getText().length() == 0) {
					DlgMessage.showMessage(this, SP.getRS("No_Connote_Message"), 
							SP.getRS("No_Connote"), JOptionPane.OK_OPTION);
					despatchInfo.setDespatchSuccessful(false);
				} else {
					saveManualDetails();
					despatchInfo.setDespatchSuccessful(true);
					dispose();
				}
			}
		} finally {
			// Runs on every return path, including the early ones above, so the flags are cleared
			// and OK is enabled again.
			processing = false;
			cancelProcessing = false;
			bOK.setEnabled(true);
		}
	}

	/**
	 * Closes the dialog only when the despatcher reports success; on failure it shows the
	 * despatcher's print error and stays open. The wait cursor is restored in every case.
	 */
	private void requestBooking() {
		this.setCursor(StoreParams.waitCursor);
		try {
			if(despatcher.requestDespatch(despatchInfo)) {
				dispose();
			} else {
				DlgMessage.showMessage(frParent, despatcher.getPrintError(), SP.getRS("Error"), JOptionPane.OK_OPTION);
			}
		} finally {
			this.setCursor(StoreParams.normalCursor);
		}	
	}

	/**
	 * Pack count is the sum of pack counts. Weight adds count times pack weight to each product's
	 * weight times quantity. For example, 2 packs of 0.5 plus products of quantity 3 and weight
	 * 1.2 give 2 packs and 4.6.
	 */
	private void setTotals() {
		int totalCount = 0;
		double totalWeight = 0;
		for (int i = 0; i < (((PackTableModel) tableModel).data.size()); i++) {
			Pack p = (((PackTableModel) tableModel).data.elementAt(i));
			totalCount += p.getCount();
			totalWeight += (p.getCount() * p.getWeight());
		}
		
		for(int i = 0; i < despatchInfo.getProducts().size(); i++) {
			Product p = despatchInfo.getProducts().elementAt(i);
			totalWeight += (p.getWeight() * p.getQuantity());
		}
		
		dfTotalPacks.setText(totalCount);
		dfTotalWeight.setText(PosDouble.valueOf(totalWeight).toString());

		// The labels copy the fields' text, so they display the totals in the fields' formats.
		lTotalPacksValue.setText(dfTotalPacks.getText());
		lTotalWeightValue.setText(dfTotalWeight.getText());			
	}
}
