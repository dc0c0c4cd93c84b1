package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.FocusManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.ui.TableCellCheckbox;
import jpos.ui.TouchTable;

/**
 * PosTable is a extension of TouchTable which smooths over some rough edges of using
 * TouchTables for POS-type input/display duties.
 */
public class PosTable extends TouchTable {
	private PosScrollPane scrollPane = null;	/** Scroll pane that contains the Table **/

	public PosCellEditor stringEd;
	public PosCellEditor currEd;
	public PosCellEditor extendedTaxEd;
	public PosCellEditor qtyEd;
	StringField stringField;
	private boolean bInLastEditableField = false;
	private boolean bStopRobotTab;
	Component cThis = this;

	protected EventListenerList posTableListeners = new EventListenerList();

	// Make PosTable use the PosRenderer, which maintains column formats.
	public PosRenderer renderer = new PosRenderer(this) {
		@Override
		public Color getCellForegroundAt(Object value, int row, int column) {
			return PosTable.this.getDisplayForegroundAt(value, row, column);
		}

		public Font getCellFontAt(Object value, int row, int column) {
			return PosTable.this.getDisplayFontAt(value, row, column);
		}


	};
	public XPTableHeaderRenderer headerLeftRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.LEFT);
	public XPTableHeaderRenderer headerRightRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.RIGHT);
	public XPTableHeaderRenderer headerCenterRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.CENTER);
	StoreParams sParams;

	private Window parentWindow = null;

	public PosTable(Window parent, AbstractTableModel model) {
		super(model);
		parentWindow = parent;
		sParams = SP.sParams;
		init();
	}

	/**
	 * Only PosFrame or PosDialog parents record activity; any other window, or null, is ignored.
	 */
	private void setLastAction() {
		// parent is a PosFrame?
		if (parentWindow instanceof PosFrame) {
			((PosFrame) parentWindow).setLastAction();
		} // if (parentWindow instanceof PosFrame)
		else
			if (parentWindow instanceof PosDialog) {
				((PosDialog) parentWindow).setLastAction();
			} // else if (parentWindow instanceof PosDialog)
	} // private void setLastAction()

	private void init() {
		// If the user clicks the mouse, reset the last action time
		// of the parent frame.
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setLastAction();
			}
		}); // addMouseListener(new MouseAdapter()

		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setLastAction();
			}
		});

		// Created here so getScrollPane() is never null after construction.
		setScrollPane(new PosScrollPane());

		// Prevent column swapping via drag and drop
		getTableHeader().setReorderingAllowed(false);

		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// if there is no cell edit in progress,
				if (!isEditing())
					// Edit the current selected cell.
					cellEdit(getSelectedRow(), getSelectedColumn());

				// The robot TAB fires only when focus arrives from another component onto a
				// non-editable first-column cell while some cell is editable; focus coming from
				// the named classes, or after stopRobotTab(true), stays put.
				if (bStopRobotTab == false &&
					getSelectedRow() > -1 && getSelectedColumn() == 0 &&
				    PosTable.this.getRowCount() > 0 && isCellEditable(getSelectedRow(), getSelectedColumn()) == false &&
					e.getOppositeComponent() != null &&
					e.getOppositeComponent().getClass().getName().startsWith("jpos.StyleTable") == false &&
					e.getOppositeComponent().getClass().getName().startsWith("jpos.PosTable") == false &&
					e.getOppositeComponent().getClass().getName().startsWith("jpos.PaEndOfDay") == false &&
					isAnyCellEditable())
				{
					try {
						// we can't call KeyboardFocusManager.focusNextComponent, because if fact,
						// this thread is being called BEFORE the KeyboardFocusManager knows
						// we are trying to change focus. So, instead, we use a Robot to press
						// TAB, which gives the rounting of keys out properly.
						Robot rob = new Robot();
						rob.keyPress(KeyEvent.VK_TAB);
						rob.keyRelease(KeyEvent.VK_TAB);
					} // try
					catch (Exception ex) {
		                PosUtils.logError(ex);
					} // catch (Exception ex)
				} // if (bStopRobotTab == false ...
				// Marks that focus landed on the editable bottom-right cell, so the next TAB
				// leaves the table instead of wrapping.
				if (getSelectedRow() > -1 && getSelectedColumn() > -1 &&
					isCellEditable(getSelectedRow(), getSelectedColumn() ) &&		// then this is an editable cell.
					getSelectedRow() == getRowCount()-1 &&							// and it is the last row
					getSelectedColumn() == getColumnCount()-1)						// and the last column
				{ // if
					bInLastEditableField = true;
				} // if
				else
					bInLastEditableField = false;

				// reset so it only occurs for one focus
				stopRobotTab(false);
			} // public void focusGained(FocusEvent e)

			public void focusLost(FocusEvent e) {
				// A temporary loss, such as to a popup, commits the pending edit rather than
				// leaving it open.
				if (isEditing() && e.isTemporary()) {
					// stop editing and save edits
					getCellEditor().stopCellEditing();
				}
			}
		});

		// Make TAB tab, not jump cells.
		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_TAB)
					tabPressed(e);
			} // public void keyPressed(KeyEvent e)
			//  The following code addresses the case when a tab is pressed and the
			//  column header has moved the focus.  In this case, the table has
			//  no rows and consequently no cells which are editable. This means
			//  that when the tab button is pressed the PosCellEditor never knows
			//  about it.  Similarly in the reverse jTab case shift+Tab.  This
			//  addresses the case where the focus has come to the table. ie from the
			//  header above.  Checking the row count prevents problems when there
			//  are rows and jTab is pressed.
	        public void keyReleased(KeyEvent e) {
	        	if (e.getKeyCode() == KeyEvent.VK_TAB && getRowCount()==0) {
				  tabPressed(e);
	        	}
	        }
		});

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Row and column selection listeners both start an edit once the selection
				// settles, so moving either way opens the new cell.
				if (e.getValueIsAdjusting()==false)
				cellEdit(getSelectedRow(), getSelectedColumn());
			}
		});

		getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()==false)
				cellEdit(getSelectedRow(), getSelectedColumn());
			}
		});


		setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);			// the widths of the table components are adjusted appropriately

		DecimalField decimalField = new DecimalField(sParams.storeCurrency) {
			/**
			 * Make decimalField eat TAB clicks, and process them in PosTable
			 */
			public void processKeyEvent(KeyEvent e){
				super.processKeyEvent(e);
				// The field handles the key itself first, then PosTable moves the selection; all
				// four editor fields do the same.
				if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_TAB)
					PosTable.this.tabPressed(e);
			}
		};
		currEd = new PosCellEditor(decimalField);
		currEd.setClickCountToStart(1);

		DecimalField extendedTaxField = new DecimalField(StoreParams.extendedTaxFormat, 4) {
			/**
			 * Make extendedTaxField eat TAB clicks, and process them in PosTable
			 */
			public void processKeyEvent(KeyEvent e){
				super.processKeyEvent(e);
				if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_TAB)
					PosTable.this.tabPressed(e);
			}
		};
		extendedTaxEd = new PosCellEditor(extendedTaxField);
		extendedTaxEd.setClickCountToStart(1);


		DecimalField qtyField = new DecimalField(StoreParams.qtyFormat,4) {
			public void processKeyEvent(KeyEvent e){
				super.processKeyEvent(e);
				if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_TAB)
					PosTable.this.tabPressed(e);
			}
		};
		qtyField.setHorizontalAlignment(SwingConstants.CENTER);
		qtyEd = new PosCellEditor(qtyField);
		qtyEd.setClickCountToStart(1);

		// Default editor for PosDoubles is qty.
		setDefaultEditor(PosDouble.class, qtyEd);

		stringField = new StringField() {
			/**
			 * Make stringField eat TAB clicks, and process them in PosTable
			 */
			public void processKeyEvent(KeyEvent e){
				super.processKeyEvent(e);
				if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_TAB)
					PosTable.this.tabPressed(e);
			}
		};
		stringEd = new PosCellEditor(stringField);
		stringEd.setClickCountToStart(1);
		// Default editor for Strings is stringEd.
		setDefaultEditor(String.class, stringEd);

		// Switch the default renderer to PosRenderer. This persists
		// across the data model being switched, as opposed to the
		// renderer being on the columns.
		setDefaultRenderer(Object.class, renderer);
		setDefaultEditor(Boolean.class, new PosCellEditor(new TableCellCheckbox()));
		setDefaultRenderer(Boolean.class, new TableCellCheckbox());

		// If the value is 0, by default set it to blank
		renderer.setPrintZero(false);
		setRowSelectionAllowed(true);
	}

	/**
	 * Set the pane that the Table will be contained within.
	 */
	public void setScrollPane(PosScrollPane scrollPane) {
		this.scrollPane = scrollPane;
		// The table is added to the given pane's viewport; AWT removes it from any previous
		// parent, and a null pane throws.
		scrollPane.getViewport().add(this, null);
	}

	public PosScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * Edit the indicated cell, if allowed.
	 */
	protected void cellEdit(int viewRow,int col) {
		// Indices out of range, including -1 for no selection, are ignored.
		if(viewRow<getRowCount() && col<getColumnCount() &&
				viewRow>=0 && col>=0) {
	    	if(editCellAt(viewRow, col)) {
				// focus the edit field not just the current cell
				Component ed = getEditorComponent();
				// Focus goes to the editor component so typing reaches the field, not the table.
				if(ed != null)
					ed.requestFocus();
	    	}
		}
	}

	/**
	 * Adds a tablemodellistener to the tablemodel we manage
	 * This also adds itself to the PosTableListeners (from which
	 * the tableValueChanging method will be called).
	 */
	public void addTableModelListener(TableModelListener tml) {
		// Only PosTableListener instances are asked by fireTableValueChangingEvent; every listener
		// is also put on the model current at this call.
		if (tml instanceof PosTableListener) posTableListeners.add(PosTableListener.class, (PosTableListener)tml);
		getModel().addTableModelListener(tml);
	}

	/**
	 * Basically, make PosTable extend TableModel, and have the methods
	 * necessary to make stopCellEditing work properly. (The standard
	 * setValueAt is not called because it is called AFTER the exit
	 * selection is changed (the cell which is about to be entered)).
	 */
	public Object fireTableValueChangingEvent(Object aValue, int viewRow, int column) throws Exception {
		// May this value be entered into the table?

		Object[] listeners = posTableListeners.getListenerList();
		// The list holds class and listener pairs, hence the step of two. Listeners are asked in
		// order: the first refusal throws, the first replacement is returned, and later listeners
		// are not asked.
		for (int i=0; i<listeners.length; i+=2) {
	    	// The row is converted to a model index; the column is passed as given.
	    	PosTableModelEvent event = new PosTableModelEvent(dataModel, convertRowIndexToModel(viewRow), column, aValue);
	    	((PosTableListener)listeners[i+1]).tableValueChanging(event);
			if (event.getAllow()==false) throw new Exception("Not Allowed");
			else if (event.getHasChanged()) return event.getNewValue();
		}
		return aValue;
	}

	/**
	 * Set the value in the data model, if we don't have an edit in progress, or the edit validates
	 */
	public void setValueAt(Object aValue, int viewRow, int column) {

		// Checks run only while a PosCellEditor is active; a refusal sets its abort flag and the
		// model keeps its old value.
		if (getCellEditor() instanceof PosCellEditor) {
			try {
				aValue = fireTableValueChangingEvent(aValue, viewRow, column);
			}
			catch (Exception e) {
				((PosCellEditor) getCellEditor()).setAbortStopCellEditing(true);
				return;
			}
		}
		super.setValueAt(aValue, viewRow, column);
	}

	/**
	 * By the time this method is called, the cell being rendered is really
	 * not the one selected.  However, it's better than nothing.
	 */
	public Color getDisplayForegroundAt(Object value, int viewRow, int column) {
		return renderer.defaultColour;
	}

	public Font getDisplayFontAt(Object value, int row, int column) {
		return renderer.getFont();
	}

	/**
	 * Move to the next/previous (shift) field. "next field" is defined as
	 * the first available Model field to the right.
	 */
	protected void tabPressed(KeyEvent e) {
		boolean bFocusGone = false;

		// Consumed so JTable's own TAB handling does not also move the selection.
		e.consume();
		int row, col;
		row = getSelectedRow();
		col = getSelectedColumn();
		// With nothing editable, TAB just passes focus to the previous or next component.
		if (isAnyCellEditable() == false) {
			if (e.isShiftDown())
				FocusManager.getCurrentManager().focusPreviousComponent(this);
		  else
			  FocusManager.getCurrentManager().focusNextComponent(this);
			return;
		}
		if (e.isShiftDown()) {
			// Shift+TAB on the first cell, or with no row selected, leaves the table backwards.
			if (row>=0 && ( row != 0 || col != 0)) {
				// Move one column to the left.
				if (col>0) {
					// If we can't edit this column, move one further back
					if (isCellEditable(row, col) == false)
						setColumnSelectionInterval(col-1, col-1);
				}
				// At the left edge; move up one row
				else {
					if (row > 0)
						setRowSelectionInterval(row-1, row-1);
					// Move to the last column unconditionally
					// (will be moved back if appropriate)
					setColumnSelectionInterval(getColumnCount()-1, getColumnCount()-1);
				}
			}
			else {
				// at the top.  Go back one field
				if (isEditing()) getCellEditor().stopCellEditing();
				setColumnSelectionInterval(0, 0);
				FocusManager.getCurrentManager().focusPreviousComponent(this);
				bFocusGone = true;
			}
		}
		else {
			// If at the last row or off the list move a field forward...
			if (row<0 || (row==getRowCount()-1 && col == getColumnCount()-1) && isCellEditable(row, col) == false ||
				bInLastEditableField == true) {
				if (isEditing()) getCellEditor().stopCellEditing();
				if (bInLastEditableField == true) {
				  setRowSelectionInterval(getRowCount()-1, getRowCount()-1);
				  setColumnSelectionInterval(0,0);
				  bInLastEditableField = false;
				}
				else
					setColumnSelectionInterval(0,0);
				// Before focus leaves, the selection moves to the nearest editable row at or
				// above, so a return lands on an editable row.
				for (int i=getSelectedRow(); i>=0; i--)
					if (isRowEditable(i)) {
						setRowSelectionInterval(i, i);
						break;
					}
				FocusManager.getCurrentManager().focusNextComponent(this);
				bFocusGone = true;
			}
			else
				if (col>=getColumnCount()-1 && (col >= getColumnCount() || isCellEditable(row, col)==false)) {
				// if at the end of a row, go back to the start of the next row.
				if (row+1<getRowCount()) {
					setRowSelectionInterval(row+1,row+1);
				}
				else setRowSelectionInterval(getRowCount()-1,getRowCount()-1);
				setColumnSelectionInterval(0,0);
			  }
			  // Move one column to the right.
			  else if (isCellEditable(row, col)==false) {
					// If this column is not editable, then move one further on
					setColumnSelectionInterval(col+1,col+1);
			} // else
		} // else
		if (bFocusGone == false) {
			row = getSelectedRow();
			col = getSelectedColumn();
			// if the row/column is not editable, tab to the next
			// Note - alwways check because an empty table returns false.
			if (isCellEditable(row, col) == false) tabPressed(e);
		} // if (bFocusGone == false) 
	}

	/**
	 * check if at least one cell in our table is editable
	 * @return true if at least one cell is editable
	 */
	public boolean isAnyCellEditable() {
		// Scans every cell; it runs on each TAB, so cost grows with rows times columns.
		for (int i=0; i<getRowCount(); i++)
			for (int j=0; j<getColumnCount(); j++)
				if (isCellEditable(i,j)) return true;
		return false;
	}

	/**
	 * Check if any cell of the specified row is editable
	 * @return true if at least one cell of the row is editable
	 */
	public boolean isRowEditable(int viewRow) {
		for (int i=0; i<getColumnCount(); i++)
			if (isCellEditable(viewRow,i)) return true;
		return false;
	}

	/*
	 * Select the first row of the table
	 */
	public void selectFirstRow()
	{
		if(getRowCount() > 0)
		{
			this.setRowSelectionInterval(0,0);
		}
		if(getColumnCount() > 0)
		{
			this.setColumnSelectionInterval(0,0);
		}
	}

	/*
	 * Select the given row of the table
	 */
	public void selectRow(int viewRow)
	{
		if (viewRow>-1 && getRowCount() > viewRow)
		{
			this.setRowSelectionInterval(viewRow, viewRow);
			if(getColumnCount() > 0)
			{
				this.setColumnSelectionInterval(0,0);
			}
		}
	}

	// This is for a couple of unusual cases where the selection of the
	// table row must (in a very rare case) be selected.
	public void setRowSelectionIntervalLater(final int startRow, final int endRow) {

		// Runs after pending events, so it applies after selection changes made while handling the
		// current event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setRowSelectionInterval(startRow, endRow);
			}
		});
	}

	/**
	 * This is a very specific routine where if this called before the
	 * table sets the focus, then robotics (sending the TAB key) are
	 * not sent.
	 */
	public void stopRobotTab(boolean stop) {
		// Applies to the next focus gain only; focusGained resets it to false.
		bStopRobotTab = stop;
	}

	public Window getParentWindow() {
		return parentWindow;
	}
}
