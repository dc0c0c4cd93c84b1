/*
 * Shows a dialog for counting one tender of a till balance and writing the count back into its
 * TenDets. Cash tenders get a table of Denomination rows with an editable count. Other tenders get
 * a table of individual PosDouble amounts, where the user can add lines. The constructor keeps the
 * caller's TenDets and works on a copy: jbInit picks the table model from payType.isCash, lays out
 * the form and calls populate to load the copy's rows. Each table change reruns setTotals for the
 * total and the variance against the expected amount. okDialog copies the model rows into the
 * original TenDets, recomputes nCounted and marks the caller's StringBuffer; cancelDialog only
 * disposes.
 */
package jpos.tillbalance;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.DecimalField;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Dialog for counting cash and other tenders
 * 
 */
public class DlgTillBalanceCount extends PosDialog {
	/**
	 * When false, the table cells are read-only, the Add and OK buttons are disabled, and okDialog
	 * returns without doing anything.
	 */
	private boolean bEditable = false;
	/**
	 * Only decides whether the expected and variance fields and their labels are laid out;
	 * setTotals fills them either way.
	 */
	private boolean bShowingVariances = false;
	private static final String sDENOMINATION = SP.getRS("Denomination");
	private static final String sCOUNT = SP.getRS("Count");
	private static final String sAMOUNT = SP.getRS("Amount");
	private TenDets tenDetOrig; //Saved original model - NB contents will change
	private TenDets tenDetCopy; //In-use copy - NB contents will change
	/**
	 * Owned by the caller; only okDialog writes to it, so an unchanged buffer after the dialog
	 * closes means it was cancelled or closed another way.
	 */
	private StringBuffer sbOkPressed; //1 = ok has been pressed
	// Declare controls
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private PosScrollPane scrollPane = new PosScrollPane();
	/**
	 * Created in jbInit together with tableModel, before tblInit configures its columns.
	 */
	private PosTable tblCount;
	/**
	 * Holds either a CashTableModel or an OtherTableModel; code throughout casts it after checking
	 * tenDetCopy.payType.isCash, so the model type and that flag must always agree.
	 */
	private AbstractTableModel tableModel;
	private LabelSubHeading lTotal = new LabelSubHeading();
	private LabelSubHeading lExpected = new LabelSubHeading();
	private LabelSubHeading lVariance = new LabelSubHeading();
	/**
	 * The total, expected and variance fields are set to disabled in jbInit, so they only display
	 * values that setTotals and populate write.
	 */
	private DecimalField dfTotal = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
	private DecimalField dfExpected = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
	private DecimalField dfVariance = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private DialogButton bAdd = new DialogButton("");

    /*Define data model*/
    private class CashTableModel extends AbstractTableModel {
    	
        /**
         * Column 0 holds the Denomination object itself, rendered through its toString as the
         * code; column 1 holds its count.
         */
        private final static int CODE_COLUMN   = 0;
        private final static int COUNT_COLUMN   = 1;
        private final static int COL_COUNT = 2;
        
        /**
         * Rows are the Denomination objects taken from the TenDets copy; setValueAt changes their
         * counts in place.
         */
        Vector<Denomination> data = new Vector<Denomination>();

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return COL_COUNT;
        }
        
        /**
         * The denomination column is never editable; the count column follows the dialog's
         * editable flag.
         */
        @Override
		public boolean isCellEditable(int row,int col) {
	    	 switch(col) {
	      	case CODE_COLUMN: return false;
				case COUNT_COLUMN: return bEditable;
				default: return false;
	      }
        }

        /**
         * Row indexes out of range return an empty string instead of throwing.
         */
        public Object getValueAt(int row, int col) {
           if(row >= data.size() || row < 0) 	return "";
           
           switch(col) {
		      	case CODE_COLUMN: return data.elementAt(row);
				case COUNT_COLUMN: return new Integer(data.elementAt(row).nCount);
				default: return "";
           }
        }
        
        /**
         * Reporting Integer for the count column gives it numeric handling; other columns use the
         * default class.
         */
        @Override
        public Class<?> getColumnClass(int column) {
        	switch(column) {
        		case COUNT_COLUMN:
        			return Integer.class;
        	}
        	return super.getColumnClass(column);
        }

        /**
         * The value is cast to String, so the count editor must hand back a String. A negative
         * parsed count is ignored and the old count stays; for example "5" sets 5, while "-2"
         * leaves the count unchanged.
         */
        public void setValueAt(Object value, int row, int col) {
           if(row >= data.size() || row < 0 || value == null) return;

           switch(col) {
        		case COUNT_COLUMN:
        			int nCount = PosUtils.intVal((String)value);
        			if(nCount >= 0) data.elementAt(row).nCount = nCount;
              break;
           }
           // Fires even when the value was rejected, so listeners such as the totals update still
           // run.
           fireTableCellUpdated(row, col);
        }
        
        @Override
        public String getColumnName(int col) {
            switch(col) {
            	case CODE_COLUMN: return sDENOMINATION;
    	        case COUNT_COLUMN: return sCOUNT;
    	        default: return "";
	        }
        }

    }
    
    
    /**
     * Holds one row per counted item of a non-cash tender, each a PosDouble amount, with a 1-based
     * row number shown beside it.
     */
    private class OtherTableModel extends AbstractTableModel {
    	
        private final static int ROW_NUM_COLUMN   = 0;
        private final static int AMOUNT_COLUMN   = 1;
        private final static int COL_COUNT = 2;
        
        /**
         * Rows are replaced rather than changed in place, because setValueAt stores a new
         * PosDouble.
         */
        Vector<PosDouble> data = new Vector<PosDouble>();

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return COL_COUNT;
        }
        
        @Override
		public boolean isCellEditable(int row,int col) {
	    	 switch(col) {
	      	case ROW_NUM_COLUMN: return false;
				case AMOUNT_COLUMN: return bEditable;
				default: return false;
	      }
        }

        public Object getValueAt(int row, int col) {
           if(row >= data.size() || row < 0) 	return "";
           
           switch(col) {
		      	// Shows 1-based numbers, so row index 0 displays as 1.
		      	case ROW_NUM_COLUMN: return row + 1;
				case AMOUNT_COLUMN: return data.elementAt(row);
				default: return "";
           }
        }
        
        @Override
        public Class<?> getColumnClass(int column) {
        	switch(column) {
        		case ROW_NUM_COLUMN:
        			return Integer.class;
        		case AMOUNT_COLUMN:
        			return PosDouble.class;
        	}
        	return super.getColumnClass(column);
        }

        /**
         * The value is parsed from its text form. An amount above 9.9999999999E10 is ignored and
         * the old row is kept; for example 12.5 replaces the row with 12.5, while 1.0E11 leaves it
         * as it was. Negative amounts are not rejected here.
         */
        public void setValueAt(Object value, int row, int col) {
           if(row >= data.size() || row < 0 || value == null) return;

           switch(col) {
        		case AMOUNT_COLUMN:
        			double nAmount = PosUtils.doubleValFormatted(value.toString());
        			if(nAmount <= 9.9999999999E10) data.set(row, PosDouble.valueOf(nAmount));
              break;
           }
           fireTableCellUpdated(row, col);
        }
        
        /**
         * The row-number column has an empty header.
         */
        @Override
        public String getColumnName(int col) {
            switch(col) {
    	        case AMOUNT_COLUMN: return sAMOUNT;
    	        default: return "";
	        }
        }

    }
    
    /**
     * Form constructor.
     * @param frame Frame Form will be placed on
     * @param title Unused, the title is built from the tender code
     * @param modal Dialog is modal
     * @param message Unused
     * @param pTenDet The tenDet to edit
     * @param pbEditable True if editable, false for display only
     * @param pbShowingVariances True if the expected, count and variances will be displayed
     * @param psbOkPressed Set to 1 if OK pressed
     */
    public DlgTillBalanceCount(PosFrame frame, String title, boolean modal, String message, TenDets pTenDet, boolean pbEditable, boolean pbShowingVariances, StringBuffer psbOkPressed) {
        // The window title comes from the tender's pay type code, not from the title argument.
        super(frame, MessageFormat.format(SP.getRS("tender_count_title"), new Object[] {pTenDet.payType.code}), modal);
        frParent = frame;
        sParams = frParent.sParams;
        bEditable = pbEditable;
        bShowingVariances = pbShowingVariances;
        // Edits go to this copy until OK is pressed; okDialog later overwrites the original's data
        // and nCounted.
        tenDetCopy = pTenDet.copy();
        tenDetOrig = pTenDet;	//Save original - NB will be changed
        //Save pointer to oKPressed
        sbOkPressed = psbOkPressed; 
        // Exceptions during setup are logged and not thrown, so the caller still gets a dialog
        // object even if setup stopped partway.
        try  {
            jbInit();
        } catch(Exception e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Initialise form, called from constructor.
     */
    private void jbInit() throws Exception  {
    	
    	// This choice fixes which model every later cast uses for the rest of the dialog's life.
    	if(tenDetCopy.payType.isCash) {
	    	tableModel = new CashTableModel();
    	} else {
    		tableModel = new OtherTableModel();
    	}

    	// tblInit needs the table to exist because it configures its columns, editors and
    	// listener.
    	tblCount = new PosTable(this, tableModel);
    	tblInit();
    	
    	lTotal.setHorizontalAlignment(SwingConstants.LEFT);
    	lTotal.setText(SP.getRS("Total"));
    	
    	lExpected.setHorizontalAlignment(SwingConstants.LEFT);
    	lExpected.setText(SP.getRS("Expected"));
    	
    	lVariance.setHorizontalAlignment(SwingConstants.LEFT);
    	lVariance.setText(SP.getRS("Variance"));

    	dfTotal.setEnabled(false);
    	dfTotal.setFieldWidth(110);

    	dfExpected.setEnabled(false);
    	dfExpected.setFieldWidth(110);

    	dfVariance.setEnabled(false);
    	dfVariance.setFieldWidth(110);

    	bAdd.setText(StoreParams.res.getString("Add_Line"));
    	bAdd.addActionListener(new ActionListener() { 
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			addLine();
    		}
    	});
    	// Add and OK are disabled in display-only mode; Cancel stays enabled so the dialog can
    	// still be closed.
    	bAdd.setEnabled(bEditable);
    	
    	bOK.setText(StoreParams.res.getString("OK"));
    	bOK.addActionListener(new ActionListener() { 
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			okDialog();
    		}
    	});
    	bOK.setEnabled(bEditable);
    		
    	bCancel.setText(StoreParams.res.getString("Cancel"));
    	bCancel.addActionListener(new ActionListener() { 
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			cancelDialog();
    		}
    	});

    	scrollPane.setMinimumSize(new Dimension(400, 482));
    	scrollPane.setPreferredSize(new Dimension(400, 482));
    	
        //Initialise form
        this.setLayout(gridBagLayout);

        scrollPane.getViewport().add(tblCount, null);

        // The table spans both grid columns and gets the vertical weight, so it takes the extra
        // height when the dialog grows.
        this.getContentPane().add(scrollPane, new GridBagConstraints(0, 0, 2, 1, 1, 2
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH
                , new Insets(5, 5, 5, 5), 0, 0));

        // Only non-cash tenders get the Add button, because addLine works only on OtherTableModel.
        if(!tenDetCopy.payType.isCash) {
        	this.getContentPane().add(bAdd, new GridBagConstraints(0, 1, 1, 1, 1, 0
        			, GridBagConstraints.WEST, GridBagConstraints.NONE
        			, new Insets(0, 5, 5, 5), 0, 0));
        }
        
        // The total field and its label share grid cell (1,1); the field is anchored east and the
        // label west, so they sit side by side in the same cell.
        this.getContentPane().add(dfTotal, new GridBagConstraints(1, 1, 1, 1, 1, 0
        		, GridBagConstraints.EAST, GridBagConstraints.NONE
        		, new Insets(0, 5, 5, 5), 0, 0));
        this.getContentPane().add(lTotal, new GridBagConstraints(1, 1, 1, 1, 1, 0
        		, GridBagConstraints.WEST, GridBagConstraints.NONE
        		, new Insets(0, 5, 5, 5), 0, 0));
        // The expected and variance rows use the same shared-cell arrangement on rows 2 and 3.
        if(bShowingVariances) {
            this.getContentPane().add(dfExpected, new GridBagConstraints(1, 2, 1, 1, 1, 0
            		, GridBagConstraints.EAST, GridBagConstraints.NONE
            		, new Insets(0, 5, 5, 5), 0, 0));
            this.getContentPane().add(dfVariance, new GridBagConstraints(1, 3, 1, 1, 1, 0
            		, GridBagConstraints.EAST, GridBagConstraints.NONE
            		, new Insets(0, 5, 5, 5), 0, 0));
            this.getContentPane().add(lExpected, new GridBagConstraints(1, 2, 1, 1, 1, 0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE
            		, new Insets(0, 5, 5, 5), 0, 0));
            this.getContentPane().add(lVariance, new GridBagConstraints(1, 3, 1, 1, 1, 0
            		, GridBagConstraints.WEST, GridBagConstraints.NONE
            		, new Insets(0, 5, 5, 5), 0, 0));
        }
        
        // OK and Cancel sit on row 4, below the optional variance rows.
        this.getContentPane().add(bOK, new GridBagConstraints(0, 4, 1, 1, 1, 0
                , GridBagConstraints.EAST, GridBagConstraints.NONE
                , new Insets(0, 5, 5, 5), 0, 0));
        this.getContentPane().add(bCancel, new GridBagConstraints(1, 4, 1, 1, 1, 0
                , GridBagConstraints.WEST, GridBagConstraints.NONE
                , new Insets(0, 5, 5, 5), 0, 0));

        //Initialise tab controls
        this.setFocusCycleRoot(true);
        // The table is the only entry in the focus order.
        Vector<Component> v = new Vector<Component>();
        v.add(tblCount);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
        
        // populate runs last so that its row selection and the first totals update act on a table
        // that is fully built and laid out.
        pack();
        PosUtils.centreWindow(this);
        populate();
    }
    
    //Initialise table, incl. constant fields
    private void tblInit() {

    	// Mode 0 is single selection, so at most one row is selected at a time.
    	tblCount.setSelectionMode(0);
    	
    	// For cash, both columns are right-aligned; the count column is shown in quantity format
    	// and edited with the table's quantity editor.
    	if(tenDetCopy.payType.isCash) {
	    	tblCount.getColumnModel().getColumn(0).setPreferredWidth(200);
	    	tblCount.getColumnModel().getColumn(0).setMinWidth(95);
	    	tblCount.getColumnModel().getColumn(0).setMaxWidth(700);
	    	tblCount.getColumnModel().getColumn(1).setPreferredWidth(200);
	    	tblCount.getColumnModel().getColumn(1).setMinWidth(95);
	    	tblCount.getColumnModel().getColumn(1).setMaxWidth(700);
	    	
	    	//Make columns right aligned
	    	tblCount.getColumnModel().getColumn(0).setHeaderRenderer(tblCount.headerRightRen);
	    	tblCount.getColumnModel().getColumn(1).setHeaderRenderer(tblCount.headerRightRen);
	    	tblCount.renderer.setColumnFormat(0, null, SwingConstants.RIGHT);
	    	tblCount.renderer.setColumnFormat(1, StoreParams.qtyFormat, SwingConstants.RIGHT);
	    	((DecimalField) tblCount.qtyEd.getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
	    	tblCount.getColumnModel().getColumn(1).setCellEditor(tblCount.qtyEd);
    	} else {
	    	// For other tenders, the narrow column 0 shows row numbers; column 1 is shown in
	    	// currency format and edited with the currency editor.
	    	tblCount.getColumnModel().getColumn(0).setPreferredWidth(20);
	    	tblCount.getColumnModel().getColumn(0).setMinWidth(20);
	    	tblCount.getColumnModel().getColumn(0).setMaxWidth(50);
	    	tblCount.getColumnModel().getColumn(1).setPreferredWidth(200);
	    	tblCount.getColumnModel().getColumn(1).setMinWidth(95);
	    	tblCount.getColumnModel().getColumn(1).setMaxWidth(700);
	    	
	    	//Set column alignment
	    	tblCount.getColumnModel().getColumn(0).setHeaderRenderer(tblCount.headerLeftRen);
	    	tblCount.getColumnModel().getColumn(1).setHeaderRenderer(tblCount.headerRightRen);
	    	tblCount.renderer.setColumnFormat(0, StoreParams.qtyFormat, SwingConstants.RIGHT);
	    	tblCount.renderer.setColumnFormat(1, sParams.currFormat, SwingConstants.RIGHT);
	    	tblCount.getColumnModel().getColumn(1).setCellEditor(tblCount.currEd);
	    	
	    	//Process down arrow on last line
	    	tblCount.currEd.getComponent().addKeyListener(new KeyAdapter() {
	    		@Override
	    		public void keyPressed(KeyEvent e) {
	    			if(e.getKeyCode() == KeyEvent.VK_DOWN) {
	    				int nRow = tblCount.getSelectedRow();
	    				if(nRow > -1 && nRow == tblCount.getRowCount() - 1) {
	    					addLine();
	    				}
	    			}
	    		}
	    	});
    	}

    	// Each change event reported through the table recomputes the totals, including the one
    	// fired from populate.
    	tblCount.addTableModelListener(new TableModelListener() {
    		@Override
    		public void tableChanged(TableModelEvent e) {
    			setTotals();
    		}
    	});
    }
    
    /**
     * Only valid for non-cash tenders, since it casts to OtherTableModel. It appends a zero amount
     * and announces the insert at the new last index; for example, with 3 rows the new row is
     * index 3. The selection and scroll run later on the event thread, after the current key or
     * button event has finished.
     */
    private void addLine() {
		((OtherTableModel) tableModel).data.add(new PosDouble(0));
     	((OtherTableModel) tableModel).fireTableRowsInserted(tblCount.getRowCount()-1, tblCount.getRowCount()-1);
     	SwingUtilities.invokeLater(new Runnable() { 
     		@Override
     		public void run() {
     			tblCount.setRowSelectionInterval(tblCount.getRowCount()-1, tblCount.getRowCount()-1);
     			tblCount.setColumnSelectionInterval(1, 1);
     			tblCount.scrollRectToVisible(tblCount.getCellRect(tblCount.getSelectedRow(), 1, true));
     		}
     	});
    }
    
    //Populate form
    private void populate() {
    	// The expected amount is set before the rows are loaded, because the data-changed event
    	// below triggers setTotals, which reads this field to compute the variance.
    	dfExpected.setText(tenDetCopy.nExpected);
    	
    	// The copy's data must hold Denomination elements for cash and PosDouble elements
    	// otherwise, or these casts fail.
    	for(int i = 0; i < tenDetCopy.data.size(); i++) {
    		if(tenDetCopy.payType.isCash) {
        		((CashTableModel) tableModel).data.add((Denomination) tenDetCopy.data.elementAt(i)); 
    		} else {
        		((OtherTableModel) tableModel).data.add((PosDouble) tenDetCopy.data.elementAt(i)); 
    		}
    	}
    	// A non-cash tender with no amounts gets one zero line so there is always a cell to edit.
    	if(!tenDetCopy.payType.isCash) {
    		if(((OtherTableModel) tableModel).data.size() == 0) ((OtherTableModel) tableModel).data.add(new PosDouble(0)); 
    	}
    	tableModel.fireTableDataChanged();
    	// When rows exist, the first row and the value column are selected; both branches pick
    	// column 1.
    	if(tblCount.getRowCount() > 0) {
    		tblCount.setRowSelectionInterval(0,0);
    		if(tenDetCopy.payType.isCash) {
    			tblCount.setColumnSelectionInterval(1, 1);
    		} else {
    			tblCount.setColumnSelectionInterval(1, 1);
    		}
    	}
    }

    /**
     * Dialog cancelled
     */
    @Override
	public void cancelDialog() {
        // Closes without touching the original TenDets or the OK buffer.
        this.dispose();
    }
    
    /**
     * Handle key presses
     * @param e KeyEvent object
     * @return True when key processed
     */
    @Override
	protected boolean myKeyPressed(KeyEvent e) {
        // Returns false for every key, so no key is treated as handled here.
        return false;
    }

    /**
     * Dialog ok pressed
     */
    @Override
	public void okDialog() {
    	// In display-only mode OK does nothing, not even close the dialog. Any cell still being
    	// edited is committed first so its value is not lost.
    	if(!bEditable) return;
    	
    	//Finish any cell editing
    	if(tblCount.isEditing()) tblCount.getCellEditor().stopCellEditing();
    	
    	//Copy changes back to real object
    	tenDetOrig.data.clear();
    	// nCounted is reset and then rebuilt from the rows below, so it always matches the data
    	// written back.
    	tenDetOrig.nCounted = 0;

    	// Every cash row is written back, including those with a zero count.
    	if(tenDetCopy.payType.isCash) {
	    	for(int i = 0; i < ((CashTableModel) tableModel).data.size(); i++) {
	    		tenDetOrig.data.add(((CashTableModel) tableModel).data.elementAt(i)); 
	    		tenDetOrig.nCounted += ((Denomination) tenDetOrig.data.elementAt(i)).getAmount(); 
	    	}
    	} else {
	    	// Zero amounts are dropped, so blank added lines are not kept. For example, rows 10, 0
	    	// and 5.5 give data [10, 5.5] and nCounted 15.5.
	    	for(int i = 0; i < ((OtherTableModel) tableModel).data.size(); i++) {
	    		if(((OtherTableModel) tableModel).data.elementAt(i).doubleValue() != 0) {
		    		tenDetOrig.data.add(((OtherTableModel) tableModel).data.elementAt(i)); 
		    		tenDetOrig.nCounted += ((OtherTableModel) tableModel).data.elementAt(i).doubleValue(); 
	    		}
	    	}
    	}

    	// The buffer is cleared before "1" is appended, so it holds exactly "1" afterwards.
    	sbOkPressed.setLength(0);
    	sbOkPressed.append("1"); //OK pressed
    	this.dispose();
    }
    
    //Set total fields
    private void setTotals() {
      //Do running total
      double nTotal = 0;

      // The total is rebuilt from all rows on each change, not adjusted step by step.
      if(tenDetCopy.payType.isCash) {
	      for(int i = 0; i < ((CashTableModel) tableModel).data.size(); i++) {
	      	nTotal += ((CashTableModel) tableModel).data.elementAt(i).getAmount();
	      }
      } else {
	      for(int i = 0; i < ((OtherTableModel) tableModel).data.size(); i++) {
	      	nTotal += ((OtherTableModel) tableModel).data.elementAt(i).doubleValue();
	      }
      }
      dfTotal.setText(nTotal);
      // The variance is total minus expected, both read back from their fields; for example, a
      // total of 95 against an expected 100 shows -5.
      dfVariance.setText(dfTotal.getDouble() - dfExpected.getDouble());
      // Only an exact zero variance is shown in black; any other value, above or below, is shown
      // in red.
      if(dfVariance.getDouble() == 0) {
    	  dfVariance.setDisabledTextColor(Colours.BLACK);
      } else {
    	  dfVariance.setDisabledTextColor(Colours.RED);
      }
  }        

}
