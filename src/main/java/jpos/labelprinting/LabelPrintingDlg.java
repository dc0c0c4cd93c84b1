/*
 * Lets the user look up one item and print labels for it. A scan goes through the search
 * component, which passes the resolved SKU index to processSku. That stores the index in
 * currentSkuidx and calls populate, which builds a SkuLabel for the chosen price date and fills
 * the read-only fields. If a barcode matches no SKU, processBarcodeScan treats the input as a
 * style code and narrows it by colour or size, or loads the only SKU. Edits to quantity and price
 * are pushed into skuLabel as they happen, and print validates and writes that label. The scan and
 * bulk buttons record nextDialog and dispose the dialog so the caller can read getNextDialogType.
 */
package jpos.labelprinting;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosComboBox;
import jpos.PosDateField;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.searchfields.ProductClrSizeSearch;
import jpos.searchfields.SearchButton;
import jpos.searchfields.SearchPanel;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**<p>Dialog used to print labels for a single item.</p>
 * <br><br>
 * The user searches for an item by barcode or style code, and the dialog shows the
 * item's barcode, style code, description, colour, size, original price and price.
 * Users with the right security may override the price, and the price date can be
 * changed to recalculate the price.  The label format and the number of labels can
 * be chosen before printing.
 * <br><br>
 * The dialog implements the ILabelDialog interface because the scan and bulk buttons
 * close it and tell the caller which label dialog to show next.
 */
public class LabelPrintingDlg extends PosDialog implements ILabelDialog
{
	/**
	 * Label data for the loaded item; stays null until populate succeeds, and a failed lookup sets
	 * it back to null, so every method that touches it checks for null first.
	 */
	private SkuLabel skuLabel;
    /**
     * Set by processSku just before populate; the price-date listener reuses it to rebuild the
     * label for a new date.
     */
    private long currentSkuidx;
    /**
     * Stays NONE when the dialog is closed with Close; the Scan and Bulk buttons set it just
     * before disposing, and the caller reads it back through getNextDialogType.
     */
    private LabelDialogType nextDialog = LabelDialogType.NONE;
    
    private LabelSubHeading headingLabel;
    private LabelNormal productBarcodeLabel;
    private LabelNormal	productCodeLabel;
    private LabelNormal productDescriptionLabel;
    private LabelNormal colourCodeLabel;
    private LabelNormal sizeValueLabel;
    private LabelNormal origPriceLabel;
    private LabelNormal	priceLabel;
    private LabelNormal quantityLabel;
    private LabelNormal labelFormat;
    /**
     * Its selected entry is copied into skuLabel only at print time, so changing format never
     * triggers a reload.
     */
    private PosComboBox<LabelFormat> cmbFormat = new PosComboBox<LabelFormat>(new LabelFormats());

    private ProductClrSizeSearch search;
    private TouchTextField productBarcodeField;
    private TouchTextField productCodeField;
    private TouchTextField productDescriptionField;
    private TouchTextField colourCodeField;
    private TouchTextField sizeValueField;
    private DecimalField origPriceField;
    private PosDateField priceDate;
    private DecimalField priceField;
    private TouchTextField quantityField;
    
    private DialogButton scanButton;
    private DialogButton bulkButton;
    private DialogButton printButton;
    private DialogButton closeButton;

    /**
     * Setup errors are logged and not rethrown, so the caller always receives a dialog object even
     * if building the screen failed part way.
     */
    public LabelPrintingDlg(PosFrame parentFrame)
    {
        super(parentFrame, StoreParams.res.getString("Label_Printing"), true);
        
        try
        {
            initialiseScreen();
            pack();
            PosUtils.centreWindow(this);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    /**
	 * Create the screen. The Layout consists of a series of grid bag layouts.
	 */
	private void initialiseScreen()
	{

		// Main Panel.

		JPanel panelMain = new JPanel(new GridBagLayout());
		JPanel panelHeader = new JPanel(new GridBagLayout());
		JPanel panelBody = new JPanel(new GridBagLayout());
		JPanel panelPrice = new JPanel(new GridBagLayout());
		JPanel panelFooter = new JPanel(new GridBagLayout());

		// The Headings.

		headingLabel = new LabelSubHeading(getTitle());
		labelFormat = new LabelNormal(SP.getRS("Label_Print_Format"));
		
		// The textual fields that will display data.

		productBarcodeLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Product_Barcode"));
		productCodeLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Product_Code"));
		productDescriptionLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Product_Description"));
		colourCodeLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Colour_Code"));
		sizeValueLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Size_Value"));
		origPriceLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Original_Price"));
		priceLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Price"));
		quantityLabel = new LabelNormal(StoreParams.res.getString("Label_Printing_Quantity"));

		// Preselecting the first entry means getSelectedItem is not null at print time whenever at
		// least one format exists.
		if (cmbFormat.getItemCount() > 0)
			cmbFormat.setSelectedIndex(0);
		
		//If there is more than 1 label format, then show the fields associated with the format.
		if(cmbFormat.getItemCount() <= 1)
		{
			labelFormat.setVisible(false);
			cmbFormat.setVisible(false);
		}
		
		cmbFormat.setFieldWidth(240);
		
		// The search field and panel.

		search = new ProductClrSizeSearch(this, TouchTextField.FontSize.LARGE) {

			// Called once the search has resolved a SKU; returning false (populate failed) tells
			// the search that the item was not found.
			@Override
			public boolean processSku(long skuidx, String barcode)
			{
					currentSkuidx = skuidx;
					return populate();
			}

			// Tries the normal barcode lookup first and only falls back to matching a style code
			// when that finds no SKU.
			@Override
			public boolean processBarcodeScan(String barcode)
			{
				// If it fails here, then we search for a style.
				boolean foundSku = super.processBarcodeScan(barcode);
				if (!foundSku)
				{

					// Returns one row for an active style with this code, counting its active
					// colours and active SKUs that have a default barcode, plus the lowest ids and
					// codes. The inner joins mean a returned row has at least one colour and one
					// SKU, and the min values are only used in branches where the matching count
					// is 1, so they name that single colour or SKU.
					try (PreparedStatement stmtStyle = SP.sParams.conn.prepareStatement("select s.STYLEIDX, count(distinct c.CLRIDX), min(c.CLRIDX), min(c.CLRCODE), count(distinct u.SKUIDX), min(u.SKUIDX), min(db.code) \r\n" + 
							"from style s join clr c on s.STYLEIDX = c.STYLEIDX and c.\"ACTIVE\" = 1\r\n" + 
							"join sku u on u.\"ACTIVE\" = 1 and u.CLRIDX = c.CLRIDX\r\n" + 
							"join DEFAULT_BARCODE db on u.skuidx = db.skuidx\r\n" + 
							"where s.STYLECODE = ? and s.\"ACTIVE\" = 1\r\n" + 
							"group by s.styleidx"))
					{
						// Input longer than 40 characters is cut to its first 40 before binding,
						// and that cut value is also what is shown back in the search field as the
						// style code.
						if(barcode.length() > 40)
							barcode = barcode.substring(0, 40);
						stmtStyle.setString(1, barcode);

						try (ResultSet resultStyle = stmtStyle.executeQuery())
						{
							if(resultStyle.next())
							{
								// We have found an item that matches the Style Code
								// Barcode.
								final String styleCode = barcode;
								final long styleidx = resultStyle.getLong(1);
								final int clrCount = resultStyle.getInt(2);
								final long clrIdx = resultStyle.getLong(3);
								final String clrCode = resultStyle.getString(4);
								final int skuCount = resultStyle.getInt(5);
								final long skuIdx = resultStyle.getLong(6);
								final String skuBarcode = resultStyle.getString(7);
								

								// Chooses the next step from the counts. For example, 3 colours
								// opens the colour picker; 1 colour with 4 SKUs opens the size
								// picker for that colour; 1 colour with 1 SKU loads that SKU
								// directly.
								if (clrCount > 1)
								{
									// Queued on the event thread so the picker runs only after
									// this scan handler has returned to the search component.
									SwingUtilities.invokeLater(new Runnable() {
										public void run()
										{
											search.getBarcodeSearchField().setText(styleCode);
											search.getClrSearchField().search(styleidx, styleCode);
										}
									});
								}
								else if(clrCount == 1 && skuCount > 1)
								{
									//Search by size.
									SwingUtilities.invokeLater(new Runnable() {
										public void run()
										{
											search.getBarcodeSearchField().setText(styleCode);
											search.getSizeSearchField().search(clrIdx, styleCode, clrCode);
										}
									});
									
								}
								else
								{
									// The field shows the SKU's default barcode at once. Loading
									// is deferred; on failure the invalid-barcode text is shown
									// selected, so the next scan overwrites it, and on success the
									// field is cleared for the next scan.
									search.getBarcodeSearchField().setText(skuBarcode);
									SwingUtilities.invokeLater(new Runnable() {
										public void run()
										{
											if (!processSku(skuIdx, skuBarcode))
											{
												search.getBarcodeSearchField().setText(StoreParams.invalidBarcode);
												search.getBarcodeSearchField().selectAll();
											}
											else
												search.getBarcodeSearchField().clear();
										}
									});
								}
								// The scan counts as handled once a style matched, even though the
								// SKU is resolved later; the deferred processSku result does not
								// change this return value.
								foundSku = true;
							}
						}
					}
					catch (SQLException e)
					{
						// A database error is logged and the scan is reported as not found.
						PosUtils.logError(e);
					}
				}
				return foundSku;
			}		
		};

		// Setup the Date field.
		priceDate = new PosDateField(this) {

			// Rebuilding the label rereads the price for the new date, and also replaces any typed
			// quantity or price override with the new label's values.
			public void valueChanged()
			{
				// Reload the label data for the new price date.
				LabelPrintingDlg.this.populate();
			}

		};

		// Now setup the fields.

		setupFieldProperties(search.getBarcodeSearchField(), 344, true);
		
		productCodeField = new TouchTextField("");
		setupFieldProperties(productCodeField, 240, false);

		productBarcodeField = new TouchTextField("");
		setupFieldProperties(productBarcodeField, 240, false);
		
		productCodeField = new TouchTextField("");
		setupFieldProperties(productCodeField, 240, false);

		productDescriptionField = new TouchTextField("");
		setupFieldProperties(productDescriptionField, 240, false);

		colourCodeField = new TouchTextField("");
		setupFieldProperties(colourCodeField, 240, false);

		sizeValueField = new TouchTextField("");
		setupFieldProperties(sizeValueField, 240, false);

		origPriceField = new DecimalField(SP.sParams.storeCurrency);
		setupFieldProperties(origPriceField, 100, false);

		// Wraps the date field with a calendar button; this panel, not the bare field, is what
		// gets laid out beside the price.
		SearchPanel priceDateSearchPanel = new SearchPanel(priceDate,
				SearchButton.SearchIcon.CALENDAR);

		setupFieldProperties(priceDate, 95, true);
		// Defaults the price date to the current time, so the first lookup prices the item as of
		// now.
		priceDate.setValue(new Timestamp(new Date().getTime()));

		// Only users with the price override right may edit the price.
		final boolean overridePrice = frParent.getUser().hasSecurity(
				11117L, 0);

		// The price is editable only with the override right, and the commit listeners below are
		// attached only in that case.
		priceField = new DecimalField(SP.sParams.storeCurrency);
		setupFieldProperties(priceField, 100, overridePrice);
		if (overridePrice)
		{
			// Leaving the field commits the typed price into the label; gaining focus selects the
			// text so typing replaces it.
			priceField.addFocusListener(new FocusAdapter() {

				@Override
				public void focusLost(FocusEvent e)
				{
					updatePrice();
				}
				@Override
				public void focusGained(FocusEvent e)
				{
					priceField.selectAll();
				}
			});

			// Pressing Enter commits the price the same way as leaving the field.
			priceField.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					updatePrice();
				}
			});
		}

		quantityField = new TouchTextField("");
		setupFieldProperties(quantityField, 100, true);
		// The integer-only document must be installed before the listener is added below; a
		// listener attached to the replaced document would never fire.
		quantityField.setDocument(PosUtils.createIntegerValidationDocument(false));
		quantityField.setHorizontalAlignment(SwingConstants.RIGHT);
		quantityField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e)
			{
				quantityField.selectAll();
			}
		});

		// Every edit copies the quantity into skuLabel, so writeToDisk reads the quantity from the
		// label rather than the field. populate's own setText fires this too, writing the label's
		// quantity back into it.
		quantityField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				LabelPrintingDlg.this.updatePrintQuantity();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				LabelPrintingDlg.this.updatePrintQuantity();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				LabelPrintingDlg.this.updatePrintQuantity();
			}
		});	
		
		scanButton = new DialogButton("");
		scanButton.setText(StoreParams.res.getString("Label_Print_Scan_Button"));

		scanButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Records the choice before closing so the caller opens the scan dialog next.
				nextDialog = LabelDialogType.SCAN;
				cancelDialog();
			}
		});
		
		bulkButton = new DialogButton("");
		bulkButton.setText(StoreParams.res.getString("Label_Print_Bulk_Button"));

		bulkButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Bulk printing needs a live connection; when offline a message is shown and the
				// dialog stays open with nextDialog unchanged.
				if(!sParams.checkIConn())
					DlgMessage.showMessage(	LabelPrintingDlg.this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
				else
				{
					nextDialog = LabelDialogType.BULK;
					cancelDialog();
				}
			}
		});
		
		printButton = new DialogButton("");
		printButton.setText(StoreParams.res.getString("Alt+P_Print"));

		printButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				print();
				
			}
		});

		closeButton = new DialogButton("");
		closeButton.setText(StoreParams.res.getString("Close"));

		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Closing here leaves nextDialog as NONE, so the caller opens no further label
				// dialog.
				cancelDialog();
			}
		});

		getContentPane().add(panelMain);

		// Now add the different panels to it.

		// First is the header panel.
		panelMain.add(panelHeader, new GridBagConstraints(0, 0, 1,
				1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Second is the body panel.
		panelMain.add(panelBody, new GridBagConstraints(0, 1, 1,
				1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						0, 0, 0, 0), 0, 0));
		
		// Next is the footer panel.
		panelMain.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0,
				1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Now add the label heading to the header panel. 

		panelHeader.add(headingLabel, new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 20, 0, 20), 0, 0));
		
		// Scan and Bulk sit to the right of the heading on the same header row; the search panel
		// below spans all three columns.
		panelHeader.add(scanButton, new GridBagConstraints(1, 0, 1, 1,
				0, 1.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
		
		panelHeader.add(bulkButton, new GridBagConstraints(2, 0, 1, 1,
				0, 1.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 5, 0, 20), 0, 0));

		// Now add the search panel to the header panel, below the heading. This
		// will enable scanning or search for items.

		panelHeader.add(search.getSearchPanel(), new GridBagConstraints(0, 1, 3,
				1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(10, 20, 20, 20), 0, 0));
		

		// Next we add all the labels and their fields.
		//Price field can add price, and date fields.
		panelPrice.add(priceField, new GridBagConstraints(0, 0, 1, 1,
				1, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
				
		// Price and price date share one row in panelPrice, which is then placed in the body
		// beside the price caption.
		panelPrice.add(priceDateSearchPanel, new GridBagConstraints(1, 0, 1, 1,
				0, 1.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		

		// Captions fill column 0, rows 0 to 8, and their fields go in column 1 on the same rows,
		// so a new field needs a matching row index in both columns.
		panelBody.add(productBarcodeLabel, new GridBagConstraints(0, 0, 1, 1,
				0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
		
		panelBody.add(productCodeLabel, new GridBagConstraints(0, 1, 1, 1, 0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 5, 20), 0, 0));
		
		
		panelBody.add(productDescriptionLabel, new GridBagConstraints(0, 2,
				1, 1, 0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(colourCodeLabel, new GridBagConstraints(0, 3, 1, 1,
				0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(sizeValueLabel, new GridBagConstraints(0, 4, 1, 1,
				0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(origPriceLabel, new GridBagConstraints(0, 5, 1, 1, 0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 5, 20), 0, 0));

		panelBody.add(priceLabel, new GridBagConstraints(0, 6, 1, 1,
				0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(labelFormat, new GridBagConstraints(0, 7, 1, 1, 0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(quantityLabel, new GridBagConstraints(0, 8, 1, 1, 0,
			1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 20, 5, 20), 0, 0));

		// Now add all the fields.

		panelBody.add(productBarcodeField, new GridBagConstraints(1, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));
		
		panelBody.add(productCodeField, new GridBagConstraints(1, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));

		panelBody.add(productDescriptionField, new GridBagConstraints(1, 2, 1,
				1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));

		panelBody.add(colourCodeField, new GridBagConstraints(1, 3, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));

		panelBody.add(sizeValueField, new GridBagConstraints(1, 4, 1, 1, 1.0,
				1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));

		panelBody.add(origPriceField, new GridBagConstraints(1, 5, 1, 1, 1.0,
				1.0, 17, GridBagConstraints.NONE,
				new Insets(0, 20, 5, 20), 0, 0));

		//Price field.
		panelBody.add(panelPrice, new GridBagConstraints(1, 6, 1,
				1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 20, 5, 20), 0, 0));
		
		// label formats field.
		panelBody.add(cmbFormat, new GridBagConstraints(1, 7, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 20), 0, 0));
		
		// Quantity field
		panelBody.add(quantityField, new GridBagConstraints(1, 8, 1, 1, 1.0,
			1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 20, 5, 20), 0, 0));

		// Now to finish off we add this to the footer we insert the print
		// button,and the close buttons.

		panelFooter.add(printButton, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(10, 0, 10, 15), 0, 0));

		panelFooter.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 15, 10, 0), 0, 0));

		// Tab order covers only the editable fields and buttons; the read-only item fields and the
		// Scan button are left out of the cycle.
		setFocusCycleRoot(true);
		Vector<Component> tabOrder = new Vector<Component>();
		tabOrder.add(search.getBarcodeSearchField());
		tabOrder.add(priceField);
		tabOrder.add(priceDate);
		tabOrder.add(cmbFormat);
		tabOrder.add(quantityField);
		tabOrder.add(printButton);
		tabOrder.add(closeButton);
		tabOrder.add(bulkButton);
		
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);
    }

	/**
	 * Returns false when no label can be built, which processSku passes back to the search.
	 */
	private boolean populate()
	{

		// The label is built for the current SKU at the selected price date, so the same SKU can
		// yield a different price for another date.
		skuLabel = PrinterLabelFactory.createSkuLabel(currentSkuidx, priceDate.getValue());

		if (skuLabel == null)
		{
			// Not found, show the bad item.
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Label_Print_Cant_Find_Style"), 
					getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		productBarcodeField.setText(skuLabel.getDefaultBarcode());
		productCodeField.setText(skuLabel.getStyleCode());
		productDescriptionField.setText(skuLabel.getStyleName());
		colourCodeField.setText(skuLabel.getColourCode());
		sizeValueField.setText(skuLabel.getSizeValue());
		// Prices are shown with the store currency's precision.
		origPriceField.setText(new PosDouble(skuLabel.getOrigPrice(), SP.sParams.storeCurrency.getPrecision()).toString());
		
		priceField.setText(new PosDouble(skuLabel.getPrice(), SP.sParams.storeCurrency.getPrecision()).toString());
		
		// The quantity starts at the label's own print quantity and may then be edited.
		quantityField.setText(String.valueOf(skuLabel.getPrintQuantity()));

		// Moves the caret to the start so a long description shows its beginning rather than its
		// end.
		productDescriptionField.setCaretPosition(0);
		return true;
	}
	
	/**
	 * Checks, in order, that an item is loaded, that the chosen format validates and that the
	 * quantity is in range, then writes the label. It returns true only when the write succeeded,
	 * and on each failure it shows a message and moves focus to the field to fix.
	 */
	private boolean writeToDisk()
	{
		if (skuLabel == null)
		{
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Label_Print_Select_Product"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			search.getBarcodeSearchField().requestFocus();
			return false;
		}
		
		// The selected format is set on the label before validation, because validate is called on
		// the label's format.
		skuLabel.setLabelFormat((LabelFormat)cmbFormat.getSelectedItem());
		if(!skuLabel.getLabelFormat().validate())
		{
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Label_Print_Template_File_Doesnt_Exist"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			search.getBarcodeSearchField().requestFocus();
			return false;				
		}
			
		skuLabel.setLabelFormat((LabelFormat)cmbFormat.getSelectedItem());
			
		// Read from the label, which the quantity field's document listener keeps in step with
		// what was typed.
		long printQty = skuLabel.getPrintQuantity();
		
		// Accepted range is 1 to 100. For example, 0 shows the enter-quantity message, 150 shows
		// the maximum message, and 100 prints.
		if (printQty <= 0)
		{
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Label_Print_Enter_Quantity"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			quantityField.requestFocus();
			return false;
		}
		if (printQty > 100)
		{
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Label_Print_Max_Quantity"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			quantityField.requestFocus();
			return false;
		}
		
		try
		{
			// A false result shows a failure message; an exception is only logged, with no
			// message, and the method returns false.
			if (!skuLabel.writeLabelToFile())
			{
				DlgMessage.showMessage(frParent, StoreParams.res
						.getString("Label_Print_Failed_to_Print"), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				search.getBarcodeSearchField().requestFocus();
				return false;
			}
			else
			{
				// Picks the singular or plural message, passing the quantity as the single format
				// argument.
				if (printQty == 1)
				{
					DlgMessage
							.showMessage(
									frParent,
									MessageFormat
											.format(StoreParams.res
													.getString("Label_Print_X_label_sent_to_printer"),
													String.valueOf(printQty)),		
									getTitle(),
									JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					DlgMessage
							.showMessage(
									frParent,
									MessageFormat
											.format(StoreParams.res
													.getString("Label_Print_X_labels_sent_to_printer"),
													String.valueOf(printQty)),
									getTitle(),
									JOptionPane.INFORMATION_MESSAGE);
				}
				return true;
			}
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
			return false;
		}

	}

    /**
     * Sets width and editability together; width is the field's preferred width passed to
     * setFieldWidth.
     */
    private void setupFieldProperties(TouchTextField field, int width, boolean editable) 
    {
        field.setFieldWidth(width);
        field.setEditable(editable);
    }
    
	/**
	 * Ignored until an item is loaded, since the quantity lives on the label.
	 */
	private void updatePrintQuantity()
	{
		if(this.skuLabel != null)
		{
			this.skuLabel.setPrintQuantity(PosUtils.intVal(quantityField.getText()));
		}
	}
	
	/**
	 * Stores the typed price on the label, then writes the label's value back so the field shows
	 * what the label holds.
	 */
	private void updatePrice()
	{
		if(this.skuLabel != null)
		{
			this.skuLabel.setPrice(priceField.getDouble());
			priceField.setText(this.skuLabel.getPrice());
		}
	}
	
	/**
	 * On success focus returns to the search field for the next scan; on failure writeToDisk has
	 * already moved focus to the field at fault.
	 */
	private void print()
    {
    	boolean result = writeToDisk();
    	if(result)
    		search.getBarcodeSearchField().requestFocus();
    }

	@Override
	public void cancelDialog()
	{
		// Only disposes the dialog; nextDialog keeps whatever the buttons set, so the caller can
		// still read it afterwards.
		dispose();
		
	}



	@Override
	protected boolean myKeyPressed(KeyEvent e)
	{
		// Alt+P works as a shortcut by clicking the Print button, and returns true to mark the key
		// as handled.
		if (e.getKeyCode() == KeyEvent.VK_P && e.isAltDown())
		{
			printButton.doClick();
			return true;
		}		
		return false;
	}
	
	@Override
	public LabelDialogType getNextDialogType()
	{
		// NONE unless Scan or Bulk closed the dialog.
		return this.nextDialog;
	}

	@Override
	public void showDialog()
	{
		// Shows the dialog; the caller reads getNextDialogType once it has closed.
		setVisible(true);
	}

	/**
	 * Does nothing here; the dialog is closed only through cancelDialog.
	 */
	@Override
	public void okDialog()
	{
		
	}
}
