/*
 * Swing table of outstanding customer orders that keeps its columns and rows in a
 * CustomerOrderTableModel and mostly delegates to it. Columns come from numeric ids in the
 * OUTSTANDING_ORDER_DIALOG setting text, with a default set as fallback. A column-model listener
 * sizes each column as it is added and, for the Pick column, adds header mouse handling that ticks
 * or unticks every row and shows a tooltip. populateOutstandingOrders queries head office and
 * replaces the rows with orders parsed by getOrders.
 */
package jpos.custorder.outstanding;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jpos.PosDateFormatter;
import jpos.PosTable;
import jpos.SP;
import jpos.SystemSettings;
import jpos.XMLUtils;

import org.jdom.Element;

public class CustomerOrderTable extends PosTable
{
	/**
	 * Used when the setting's number is below 1.
	 */
	private static final int defaultMaxOrders = 200;
	private static final String pickToolip = SP.getRS("Check_All");
	private static final CustomerOrderTableColumn defaultColumns[] =
		{
			CustomerOrderTableColumn.IconTimer, CustomerOrderTableColumn.CustOrderNum, CustomerOrderTableColumn.Carrier, CustomerOrderTableColumn.Status, CustomerOrderTableColumn.Pick
		};
	private CustomerOrderTableModel model;
	private long totalOrders = 0;
	private long maxOrders = 0;
	
	public CustomerOrderTable(Window parentWindow)
	{
		super(parentWindow, new CustomerOrderTableModel());
		// The model is kept as its concrete type so the delegating methods below can reach
		// order-specific operations.
		model = (CustomerOrderTableModel)getModel();
		
		maxOrders = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.OUTSTANDING_ORDER_DIALOG);
		if (maxOrders < 1)
			maxOrders = defaultMaxOrders;
		
		setDefaultRenderer(OrderTypeString.class, new OrderTypeIconRenderer(this));
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Registered before createColumns so each column the setting adds is configured as it
		// arrives.
		getColumnModel().addColumnModelListener(new TableColumnModelListener()
		{
			public void columnSelectionChanged(ListSelectionEvent e) { }
			public void columnRemoved(TableColumnModelEvent e) { }
			public void columnMoved(TableColumnModelEvent e) { }
			public void columnMarginChanged(ChangeEvent e) { }
			
			public void columnAdded(TableColumnModelEvent e)
			{
				configureColumn(e);
			}
			
			private void configureColumn(TableColumnModelEvent e)
			{
				// The target index is the new column's position in the column model.
				int index = e.getToIndex();
				CustomerOrderTableColumn col = model.getColumnType(index);
				if (col != null)
				{
					TableColumn tableCol = getColumnModel().getColumn(index);
					if (col.getWidth() > 0)
					{
						tableCol.setPreferredWidth(col.getWidth());
						// Non-resizable columns are pinned by setting min, max and preferred width
						// to the same value.
						if (!col.isResizable())
						{
							tableCol.setMinWidth(col.getWidth());
							tableCol.setMaxWidth(col.getWidth());
							tableCol.setResizable(false);
						}
					}
					if (col == CustomerOrderTableColumn.Pick)
					{
						final JTableHeader header = getTableHeader();
						if (header != null)
						{
							MouseAdapter listener = new MouseAdapter()
							{
								// The toggle state lives in the listener and persists across
								// clicks, so the first header click ticks every row and the next
								// clears them.
								boolean state = false;
								
								@Override
								public void mouseClicked(MouseEvent e)
								{
									if (columnAtPoint(e.getPoint()) == index)
									{
										state = !state;
										// Editing stops first so an open editor cannot write its
										// own value back over the bulk update.
										if (isEditing())
											getCellEditor().stopCellEditing();
										for (int i = 0; i < getRowCount(); i++)
											setValueAt(state, i, index);
									}
								}
								
								@Override
								public void mouseDragged(MouseEvent e)
								{
									updateTooltip(e);
								}
								
								@Override
								public void mouseMoved(MouseEvent e)
								{
									updateTooltip(e);
								}
								
								private void updateTooltip(MouseEvent e)
								{
									int col = header.columnAtPoint(e.getPoint());
									// The tooltip is set on the header renderer component and
									// cleared when the pointer leaves the Pick column, so it
									// appears only over that column.
									TableCellRenderer renderer = (tableCol.getHeaderRenderer() != null ? tableCol.getHeaderRenderer() : header.getDefaultRenderer());
									if (renderer instanceof JComponent)
									{
										if (col == index)
											((JComponent)renderer).setToolTipText(pickToolip);
										else
											((JComponent)renderer).setToolTipText(null);
										header.repaint();
									}
								}
							};
							header.addMouseListener(listener);
							header.addMouseMotionListener(listener);
						}
					}
				}
			}
		});
		createColumns();
	}
	
	private void createColumns()
	{
		// Ids are split on non-word characters, e.g. "1, 4;7" gives 1, 4 and 7; non-numeric
		// entries and unknown ids are skipped.
		String[] cols = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.OUTSTANDING_ORDER_DIALOG).trim().split("\\W+");
		for (int i = 0; i < cols.length; i++)
		{
			try
			{
				int colId = Integer.parseInt(cols[i]);
				CustomerOrderTableColumn col = CustomerOrderTableColumn.getById(colId);
				if (col != null)
					model.addColumn(col);
			}
			catch (NumberFormatException e) { }
		}
		
		// Falls back to the default columns when the setting produced none.
		if (model.getColumnCount() == 0)
			for (CustomerOrderTableColumn col : defaultColumns)
				model.addColumn(col);
	}
	
	public void addColumn(CustomerOrderTableColumn column)
	{
		model.addColumn(column);
	}
	
	public void addOrders(List<CustomerOrder> orders, boolean overwrite)
	{
		model.addOrders(orders, overwrite);
	}
	
	public void addOrder(CustomerOrder order)
	{
		model.addOrder(order);
	}
	
	public CustomerOrder getOrder(int row)
	{
		return model.getOrder(row);
	}
	
	public void addSelectionListener(ListSelectionListener listener)
	{
		getSelectionModel().addListSelectionListener(listener);		
	}
	
	public boolean populateOutstandingOrders(boolean limited)
	{
		// Editing stops before the rows are replaced so no editor is left bound to a stale row.
		if (isEditing())
			getCellEditor().stopCellEditing();
		
		totalOrders = 0;
		// -1 is sent when the list is not limited.
		long maxOrders = (limited ? this.maxOrders : -1);
		// Without a connection, false is returned and the rows are left alone; with one, true is
		// returned even if no result arrives, in which case the count stays 0.
		if (SP.sParams.checkIConn())
		{
			Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("outst_web_orders", Long.toString(SP.sParams.getStoreIdx()) + ',' + Long.toString(maxOrders)).getXML();
			if (result != null)
			{
				// The count comes from the result itself and may exceed the number of order rows
				// loaded.
				totalOrders = XMLUtils.getLongValue(result, "count");
				model.addOrders(getOrders(result), true);
			}
			return true;
		}
		return false;
	}
	
	/** the orders of head office's answer to outst_web_orders */
	public static List<CustomerOrder> getOrders(Element result)
	{
		List<CustomerOrder> orders = new ArrayList<>();
		// One formatter is shared by every order built from this result.
		PosDateFormatter formatter = new PosDateFormatter(null, 3, 3, 2);
		List<?> orderElements = result.getChildren();
		for (Object order : orderElements)
			orders.add(new CustomerOrder((Element)order, formatter));
		return orders;
	}
	
	public long getTotalOrderCount()
	{
		return totalOrders;
	}
	
	public CustomerOrder getSelectedOrder()
	{
		return model.getOrder(getSelectedRow());
	}
	
	public List<String> getOrderDocketsToPrint()
	{
		return model.getOrderDocketsToPrint();	
	}
	
	public List<CustomerOrder> getOrdersToPrint()
	{
		return model.getOrdersToPrint();
	}
	
	public boolean isPrintColumnVisible()
	{
		return model.isPrintColumnVisible();
	}
	
	public void filter(String searchString)
	{
		model.filter(searchString);
		// Selects the first row of the filtered list.
		selectFirstRow();
	}
	
	public void removeOrder(CustomerOrder order)
	{
		int row = model.getOrderRow(order),
			col = model.columns.indexOf(CustomerOrderTableColumn.Pick);
			
		// Editing stops before the Pick cell is cleared and the row removed, so the editor cannot
		// write back into a row that no longer exists.
		if (isEditing())
			getCellEditor().stopCellEditing();

		setValueAt(false, row, col);
		model.removeOrder(order);
	}
}
