/*
 * Turns a scanned barcode, or a style picked from a search, into a single SKU and hands it to the
 * subclass's processSku. A scan is resolved directly through the BARCODE table. A style search
 * narrows step by step: a style with more than one colour opens the colour search, and a colour
 * with more than one SKU opens the size search. A single candidate at any step is processed at
 * once. After each attempt the barcode field is either cleared or shows the invalid-barcode marker
 * with its text selected.
 */
package jpos.searchfields;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.SwingUtilities;

import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.ui.TouchTextField;

public abstract class ProductClrSizeSearch
{
	/**
	 * Set when a search starts from the barcode field and reset by the next validation, so only a
	 * validation that follows such a search runs the style drill-down.
	 */
	private boolean searching = false;
	private SizeSearchField sizeSearchField;
	private ClrSearchField clrSearchField;
	private BarcodeSearchField barcodeSearchField;
	private SearchPanel barcodeSearchPanel;
	private TouchTextField.FontSize fontSize;
	private Window parent;
	
	/**
	 * Returning true clears the barcode field; returning false makes it show the invalid-barcode
	 * marker.
	 */
	public abstract boolean processSku(final long skuidx, final String defaultBarcode);
	
	public boolean processBarcodeScan(final String barcode)
	{
		try
		{
			boolean scanned = false;
			try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT B.SKUIDX FROM BARCODE B WHERE B.CODE = ? ");)
			{
				stmt.setString(1, barcode);
				try (ResultSet result = stmt.executeQuery();)
				{
					// Only the first matching SKU is used; with no match, processSku is not called
					// and false is returned.
					if (result.next())
					{
						final long skuidx = result.getLong(1);
						scanned = processSku(skuidx, barcode);
					}
				}
			}

			return scanned;
		}
		catch (Exception e)
		{
			// Any failure, including a database error or an exception thrown by processSku, is
			// logged and reported as an unsuccessful scan.
			PosUtils.logError(e);
			return false;
		}
	}
	
	public BarcodeSearchField getBarcodeSearchField()
	{
		return barcodeSearchField;
	}
	
	public ClrSearchField getClrSearchField()
	{
		return clrSearchField;
	}
	
	public SizeSearchField getSizeSearchField()
	{
		return sizeSearchField;
	}
	
	public SearchPanel getSearchPanel()
	{
		return barcodeSearchPanel;
	}
	
	// The parent is the window that the Clr and Size search fields are added to.
	public ProductClrSizeSearch(Window parent, TouchTextField.FontSize fontSize)
	{
		this.fontSize = fontSize;
		this.parent = parent;
		init();
	}
	
	private void init()
	{
		barcodeSearchField = new BarcodeSearchField(fontSize)
		{
			@Override
			public void actionSearch()
			{
				ProductClrSizeSearch.this.searching = true;
				// The invalid-barcode marker is cleared so it is not used as search text.
				if (getText().equals(StoreParams.invalidBarcode))
				{
					clear();
				}
				super.actionSearch();
				requestFocus(); // Get focus back after the search.
				selectAll();
			}
			
			@Override
			public void actionValidate()
			{
				if (!ProductClrSizeSearch.this.searching)
					return;
				
				ProductClrSizeSearch.this.searching = false;
				// While the field still shows the invalid-barcode marker, validation does nothing
				// more.
				if (!getText().equals(StoreParams.invalidBarcode))
				{
					super.actionValidate();
					
					try (PreparedStatement stmtClr = SP.sParams.conn.prepareStatement("SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX =?");)
					{
						// This field's cache holds styles, so getidx() here is the chosen style's
						// index.
						stmtClr.setLong(1, getidx());
						try (ResultSet resultClr = stmtClr.executeQuery();)
						{
							// A style with no colour rows ends here with no further action.
							if (resultClr.next())
							{
								final long clridx = resultClr.getLong(1);
								final String clrname = resultClr.getString(2);
								
								// User picked a style.
								// Next, we check to see whether they selected a style that has multiple colours.
								if (resultClr.next())
								{
									// With two or more colours, the colour search takes over and
									// continues in the colour field's actionValidate.
									clrSearchField.search(getidx(), getText());
								}
								else
								{
									try (PreparedStatement stmtSku = SP.sParams.conn.prepareStatement("SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = ?");)
									{
										stmtSku.setLong(1, clridx);
										try (ResultSet resultSku = stmtSku.executeQuery();)
										{
											// Multiple sizes: let the user pick one, otherwise use the only sku.
											if (resultSku.next())
											{
												final long skuidx = resultSku.getLong(1);
												final String defaultBarcode = resultSku.getString(2);
												
												if (resultSku.next())
												{
													sizeSearchField.search(clridx, getText(), clrname);
												}
												else
												{
													// Exactly one SKU, counting only SKUs that have a
													// default barcode, so its barcode is shown.
													// Processing is posted to the event queue so it runs
													// after the current validation finishes.
													setText(defaultBarcode);
													SwingUtilities.invokeLater(new Runnable()
													{
														public void run()
														{
															if (!processSku(skuidx, defaultBarcode))
															{
																setText(StoreParams.invalidBarcode);
																selectAll();
															}
															else
															{
																clear();
															}
														}
													});
												}
											} // if resultSku.next()
										} // try ResultSet resultSku
									} // try PreparedStatement stmtSku
								} // else - single clr
							} // if resultClr.next()
						} // try ResultSet resultClr
					} // try PreparedStatement stmtClr
					catch(Exception e)
					{
						PosUtils.logError(e);
					}
				}
			}
		};
		barcodeSearchField.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				barcodeSearchField.selectAll();
			}
		});
		
		barcodeSearchField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Action events treat the field's text as a complete barcode rather than as a
				// style search.
				if (!processBarcodeScan(barcodeSearchField.getText()))
				{
					barcodeSearchField.setText(StoreParams.invalidBarcode);
					barcodeSearchField.selectAll();
				}
				else
				{
					barcodeSearchField.clear();
				}
			}
		});

		sizeSearchField = new SizeSearchField()
		{
			@Override
			public void actionValidate()
			{
				super.actionValidate();
				
				// If the SKU has no default barcode these defaults remain, and processSku still
				// runs with SKU index 0 and an empty barcode.
				String tempDefaultBarcode = "";
				long tempSkuidx = 0;
				try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = ?");)
				{
					stmt.setLong(1, getidx());
					try (ResultSet result = stmt.executeQuery();)
					{
						if (result.next())
						{
							tempDefaultBarcode = result.getString(1);
							tempSkuidx = getidx();
						}
					}
				}
				catch (SQLException e)
				{
					PosUtils.logError(e);
				}
				
				// Final copies are needed because the Runnable below can only capture effectively
				// final locals.
				final long skuidx = tempSkuidx;
				final String defaultBarcode = tempDefaultBarcode;
				barcodeSearchField.setText(tempDefaultBarcode);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (!processSku(skuidx, defaultBarcode))
						{
							barcodeSearchField.setText(StoreParams.invalidBarcode);
							barcodeSearchField.selectAll();
						}
						else
						{
							barcodeSearchField.clear();
						}
					}
				});
			}
		};

		clrSearchField = new ClrSearchField()
		{
			public void actionValidate()
			{
				super.actionValidate();

				try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = ?");)
				{
					// This field's cache holds colours, so getidx() here is the chosen colour's
					// index.
					stmt.setLong(1, getidx());
					try (ResultSet result = stmt.executeQuery();)
					{
						if (result.next())
						{
							final long skuidx = result.getLong(1);
							final String defaultBarcode = result.getString(2);
							
							// Multiple sizes: let the user pick one, otherwise use the only sku.
							if (result.next())
							{
								// The colour index, the barcode field's text and this field's text
								// are passed on to the size search.
								sizeSearchField.search(getidx(), barcodeSearchField.getText(), getText());
							}
							else
							{
								barcodeSearchField.setText(defaultBarcode);
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										if (!processSku(skuidx, defaultBarcode))
										{
											barcodeSearchField.setText(StoreParams.invalidBarcode);
											barcodeSearchField.selectAll();
										}
										else
										{
											barcodeSearchField.clear();
										}
									}
								});
							}
						}
					}
				}
				catch (SQLException e)
				{
					PosUtils.logError(e);
				}
			}
		};
		
		barcodeSearchPanel = new SearchPanel(barcodeSearchField);
		
		// Both drill-down fields start hidden and are added to the parent window given to the
		// constructor.
		clrSearchField.setVisible(false);
		sizeSearchField.setVisible(false);
		parent.add(clrSearchField);
		parent.add(sizeSearchField);
	}
	
	public boolean hasValue()
	{
		// True only for non-empty text that is not the invalid-barcode marker.
		return !StringUtils.isNullOrEmpty(barcodeSearchField.getText()) && !barcodeSearchField.getText().equals(StoreParams.invalidBarcode); 
	}
}
