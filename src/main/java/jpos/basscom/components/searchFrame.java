/*
 * Shows a modal lookup dialog for a BJTextField: rows come from a Cacher query, are filtered by
 * two search fields and are paged into a JTable, and the chosen row is handed back to that field.
 * The constructor stores its arguments and calls initUI, which loads column attributes, builds the
 * SQL fragments and the layout, runs the first query through UsrPopulate and then shows the
 * dialog. UsrPopulate turns the field texts into the where clause kept in slWhere, and the inner
 * SearchTableModel fetches blocks into the shared dataSet map, which the table reads from. ok() or
 * fini() ends the search; both go through closeSearch, which releases the query handle and tells
 * the BJTextField the search is over.
 */
package jpos.basscom.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.StringUtils;
import jpos.basscom.cache.Cacher;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.swing.FocusTraversalPolicy;
import jpos.basscom.utils.TypConv;
import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;
import jpos.ui.TouchTable;
import jpos.ui.TouchTableCellRenderer;
import jpos.ui.TouchTextField;

public class searchFrame extends JDialog implements KeyEventDispatcher
{
   /**
    * Shared by every instance; supplies the button captions, the title prefix and the default
    * no-data text.
    */
   static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
   /**
    * Block size handed to startSearch; UsrPopulate raises it to 1024 for a comma-separated code
    * list, and getFirstBlock puts it back to 40 on every path, so the larger size lasts for one
    * query only.
    */
   private int recordsToFetch = 40;
   private Cacher cacher = null;
   private ToServ toserv = null;
   private String searchHandle = null;
   private String mandTable; 
   private String fromTable;
   private String where;
   private boolean bOK = false;
   private long cacheidx;
   /**
    * Keyed by the 1-based column number as a string ("1", "2", ...); each inner map may hold
    * COLNAME, COLSORT, COLWIDTH, COLALIGN, COLTITLE and EDITABLE, and is filled by
    * cacher.getColAttribs in loadCache.
    */
   private Hashtable<String, Hashtable<String, String>> colAttr = new Hashtable<String, Hashtable<String, String>>();
   /**
    * Keyed by the 1-based row number as a string; each row maps "colN" to the text of column N,
    * and "col0" is read by ok() as the row index value.
    */
   private Hashtable<String, Hashtable<String, String>> dataSet = new Hashtable<String, Hashtable<String, String>>();
   /**
    * Returns the live map, so callers see the rows the dialog has loaded and see them cleared when
    * closeSearch runs.
    */
   public Hashtable<String, Hashtable<String, String>> getDataSet()
   {
	   return dataSet;
   }
   /**
    * Next row number to ask the cacher for; popVector sets it to one past the current row count.
    */
   private int nextRec = 0;
   private int colCount;
   /**
    * Rebuilt by each UsrPopulate call and read by getFirstBlock as the filter for startSearch.
    */
   private StringBuffer slWhere = new StringBuffer("");
   private BJTextField bjField;
   private boolean endReached;
   private String sOldCode;
   private String sOldDesc;
   /**
    * Row count after the last fetched block; UsrPopulate uses it to tell the table those rows are
    * gone before refetching.
    */
   private int gLast = 0;
   private int nLast = 0;
   private int nFirst = 0;
   /**
    * 1-based index into sortCols of the column the query is ordered by; header clicks change it.
    */
   private int nOrderByCol = 1;
   private String orderByDir = "ASC";
   private String codeSqlColumn = null;
   private String othersSqlColumn = null;
   private String titleExt = "";
   private String[] hideCols;
   private String[] sortCols;
   private TableColumn column = null;
   private BorderLayout borderLayout1 = new BorderLayout();
   private TouchTextField jTextField1 = new TouchTextField();
   private TouchTextField jTextField2 = new TouchTextField();
   public JPanel centerPanel = new JPanel();
   public JPanel southPanel = new JPanel();
   public JPanel northPanel = new JPanel();
   /**
    * True until initUI has shown the first result; the multi-code lookup, the one-result
    * auto-accept and the no-data close happen only while it is set.
    */
   private boolean firstTime = true;
   private boolean multi = true;
   /**
    * Last selected view column and row, kept up to date by columnClick and rowClick, and -1 until
    * something is selected; the mouse-release handler uses them to toggle a checkbox cell.
    */
   private int selectedCol    = -1;
   private int selectedRow    = -1;	         
   private SearchTableModel tableModel = new SearchTableModel();
   private VisibleRowTable tableScrollPane = new VisibleRowTable(tableModel);
   private DialogButton okButton = new DialogButton(res.getString("Ok"));
   private DialogButton cancelButton = new DialogButton(res.getString("Cancel"));
   private String customNoDataMessage = null;
   private boolean suppressNoDataMessage = false;
   
   /**
    * constructor
    * @param bjField
    * @param cacher
    * @param toserv
    * @param cacheidx
    * @param mandTable
    * @param fromTable
    * @param where
    * @param parent
    * @param titleExt
    * @param hideCols
    * @param bMulti
    * @param spOrderByDir
    * @param customNoDataMessage
    * @param suppressNoDataMessage
    */
   public searchFrame(BJTextField bjField, 
                      Cacher cacher,
                      ToServ toserv,
                      long cacheidx,
                      String mandTable,
                      String fromTable,
                      String where,
                      Window parent,
                      String titleExt,
                      String hideCols[],
                      boolean bMulti,
                      String spOrderByDir,
                      String customNoDataMessage,
                      boolean suppressNoDataMessage)
   {	  
	  // Application-modal, so the setVisible(true) at the end of initUI blocks until the dialog is
	  // disposed, and the constructor returns only after the search has ended.
	  super(parent,Dialog.ModalityType.APPLICATION_MODAL);
      try
      {
         this.hideCols = hideCols;
         this.bjField = bjField;
         this.cacher = cacher;
         this.cacheidx = cacheidx;
         this.toserv = toserv;
         this.mandTable = mandTable;
         this.fromTable = fromTable;
         this.where = where;
         this.titleExt = titleExt;
         multi = bMulti;
         orderByDir = spOrderByDir;
         
         okButton.setText(res.getString("Ok"));
         cancelButton.setText(res.getString("Cancel"));
         
         this.customNoDataMessage = customNoDataMessage;
         this.suppressNoDataMessage = suppressNoDataMessage;
         
         // Any exception from initUI is logged here and not passed on to the caller.
         initUI();
      }
      catch (Exception e)
      {
         Utils.logError(e);
      }
   }
   /**
    * returns the table
    * @return the table
    */
   public TouchTable getTable()
   {
	   // The table lives inside the VisibleRowTable scroll pane, and every listener in this class
	   // goes through this same field.
	   return tableScrollPane.table;
   }
   /**
    * returns hashmap of column attributes
    * @return hashmap of column attributes
    */
   public Hashtable<String, Hashtable<String, String>>  getColumnAttributes()
   {
       return colAttr;
   }
   /**
    * getRealColumnName -  get real column name (from sql def)
    * @param col
    * @return
    */
   private String getRealColumnName(int col)
   {
     String colName = "";

     // Column attributes are keyed by the number as a string, so column 1 is looked up as "1"; a
     // missing column or a missing COLNAME gives "".
     Hashtable colsHash = (Hashtable) colAttr.get(col + "");
     if (colsHash != null)
       if (colsHash.get("COLNAME") != null) {
         colName = (String) colsHash.get("COLNAME");
       }

     return colName;
   }
   /**
    * isAggregateColumn
    * @param col
    * @return
    */
   private boolean isAggregateColumn(int col)
   {
      // Matches on the upper-cased text, so a COLNAME such as "sum(qty)" counts as an aggregate
      // and is kept out of the free-text search expression.
      String colName = getRealColumnName(col).toUpperCase();
      return (colName.contains("SUM(") ||
              colName.contains("AVG(") || 
              colName.contains("COUNT(") || 
              colName.contains("MAX(") || 
              colName.contains("MIN("));
   }
   /**
    * getColumnSort - get column sort
    * @param col
    * @return
    */
   private String getColumnSort(int col)
   {
     String sort = "";

     // Returns "" when there is no COLSORT; initUI turns only null or "0" into the UPPER(name)
     // default.
     Hashtable colsHash = (Hashtable) colAttr.get(col + "");
     if (colsHash != null)
       if (colsHash.get("COLSORT") != null) {
         sort = (String) colsHash.get("COLSORT");
       }

     return sort;
   }
   /**
    * UsrPopulate - builds the where clause from the search fields and reloads the data
    * @return false if the dialog has been closed
    */
   private boolean UsrPopulate()
   {
	   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	   // Each call starts a fresh clause, so the filter always reflects both fields as they are
	   // now.
	   slWhere.setLength(0);
	   // can we have multiple codes (separated by commas)
	   if (firstTime & multi & (jTextField1.getText().length() > 0 & jTextField1.getText().indexOf(",") > 0))
	   {
		   // put together a SQL where clause to get the multiple codes
		   slWhere.append(codeSqlColumn + " IN (" + quoteSplit(jTextField1.getText()) + ")");
		   // With codes "A1,B2" the clause becomes codeSqlColumn IN (...) with each token passed
		   // through Utils.StrToDBX and joined by commas, and the description field is then
		   // ignored because slWhere is no longer empty.
		   recordsToFetch = 1024;
	   }
	   if (slWhere.length() == 0)
	   {
		   if (jTextField1.getText().length() > 0)
		   {
			   // Prefix match on the first column, ignoring case: "AB" matches any code that
			   // starts with "ab" or "AB".
			   slWhere.append(       " UPPER(" + codeSqlColumn       + ") LIKE UPPER (" + Utils.StrToDBX(jTextField1.getText() + "%") + ")");
		   }
		   if (jTextField2.getText().length() > 0)
		   {
		      // Each space-separated word must appear somewhere in the joined non-code columns:
		      // "red car" gives ( UPPER(othersSqlColumn) LIKE UPPER(StrToDBX("%red%")) AND
		      // UPPER(othersSqlColumn) LIKE UPPER(StrToDBX("%car%")) ), joined to any code
		      // condition with AND.
		      StringTokenizer st = new StringTokenizer(jTextField2.getText()," ");
		      int nCount = 0;
		      while (st.hasMoreTokens())
		      {
		          if (nCount == 0)
		          {
		              if (slWhere.length() > 0)
		              {
		                  slWhere.append(" AND ");
		              }
		              slWhere.append("(");
		          }
		          
		          if (nCount > 0)
		          {
		              slWhere.append(" AND ");
		          }
		              
		          slWhere.append(" UPPER(" + othersSqlColumn + ") LIKE UPPER (" + Utils.StrToDBX("%"+st.nextToken()+"%") + ")");
		          
		          nCount++;
		      }
		      
		      if (nCount > 0)
		      {
		          slWhere.append(")");
		      }
		           
		   }
	   }
	   
	   // Selection is cleared and the old rows are reported as deleted before getFirstBlock clears
	   // dataSet, so the table never asks for rows the model no longer has.
	   tableScrollPane.table.getSelectionModel().clearSelection();
	   tableModel.fireTableRowsDeleted(0,gLast);
	   tableModel.getFirstBlock();
	   // After a first-time comma-list lookup every returned row is selected and the code field is
	   // emptied, so the list text does not become a filter on the next refresh.
	   if (multi & dataSet.size() > 0 & firstTime & jTextField1.getText().length() > 0 & jTextField1.getText().indexOf(",") > -1)
	   {
		   // show all found
		   tableScrollPane.table.getSelectionModel().setSelectionInterval(0,dataSet.size()-1);
		   jTextField1.setText("");
	   }
	   else
		   if (dataSet.size() > 0) tableScrollPane.table.getSelectionModel().setSelectionInterval(0,0);
	   
	   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	   
	   // With exactly one match in single-select mode, the row is accepted at once unless the
	   // field asks to show the dialog anyway; returning false tells initUI the dialog is already
	   // closed.
	   if (dataSet.size() == 1 && firstTime && !multi && !bjField.getShowSearchForOneResult())
	   {
		   // if only one record then jump out with data
	       ok();
	       return false;
	   }
	   else if (dataSet.size() == 0 && firstTime && !multi)
	   {		   
		   // An empty first result in single-select mode closes the dialog, after a message using
		   // customNoDataMessage when that is non-empty and the bundle text otherwise.
		   if (!suppressNoDataMessage)
		   {
		       DlgMessage.showMessage(this, StringUtils.nullOrEmptyToValue(customNoDataMessage, res.getString("No_Data_Found"))
		                              ,getTitle(), 1);
		   }
		   
	       fini();
	       return false;				
	   }
	   else
		   return true;
   }
   /**
    * initUI
    */
   private void initUI() throws Exception
   {
	   // Registered first so every key event reaches dispatchKeyEvent; dispose removes it again,
	   // including on the early exits below.
	   KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

	   if (cacher == null)
       {
           closeSearch();
           dispose();
           return;
       }
		
		// loadCache fills colAttr; nothing below can run without column attributes.
		if (this.loadCache() == false)
		{
			closeSearch();
	        dispose();
			return;
		}
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		colCount = colAttr.size();
		
		
		// The first column is always treated as the code column for prefix and IN filters.
		codeSqlColumn = getRealColumnName(1);
		String tochar = "TO_CHAR(";
		String tochar_bracket = ")";
		// Without a ToServ the TO_CHAR wrapper is dropped; for columns NAME and QTY this gives
		// "COALESCE(NAME, '') || COALESCE(QTY, '')" here and the same names each wrapped in
		// TO_CHAR(...) when a ToServ is present.
		if (toserv == null) { tochar = ""; tochar_bracket = ""; } // local version
		
		othersSqlColumn = "";
		for (int loop = 2; loop <= colCount; loop++) {
			if (!isAggregateColumn(loop)) {
				if (othersSqlColumn.length() > 0) {
					othersSqlColumn = othersSqlColumn + " || ";
				}

				othersSqlColumn = othersSqlColumn + "COALESCE(" + tochar + getRealColumnName(loop) + tochar_bracket + ", '')";
			}
		}
		
		
		// sortCols is 0-based while column numbers are 1-based, so sortCols[n-1] holds the ORDER
		// BY text for column n; a missing or "0" COLSORT falls back to UPPER(real column name).
		sortCols = new String[colCount];
		for(int loop = 0; loop<colCount; loop++)
		{
			sortCols[loop] = getColumnSort(loop+1);
			if (sortCols[loop] == null) 
            {
                sortCols[loop] = "0";
            }
            
			if (sortCols[loop].equals("0")) 
            {
                sortCols[loop] = "UPPER(" + getRealColumnName(loop+1) + ")";
            }
		}
		
		if (colCount == 0)
		{
			closeSearch();
	        dispose();
		}
    	getContentPane().setLayout(borderLayout1);
        setSize(new Dimension(400, 600));
    	// Closing from the title bar runs closeSearch and then dispose; fini does the same for the
    	// buttons and keys.
    	this.addWindowListener(new java.awt.event.WindowAdapter()
    	{
    		@Override
			public void windowClosing(WindowEvent e)
    		{
    			searchFrame.this.this_windowClosing(e);
    			searchFrame.this.dispose();
    		}
    	});
        
	   	// get cache name
	   	String sCacheName = cacher.getCacheName(toserv, cacheidx);

	   	// A null cache name ends the search before any component or listener is set up.
	   	if (sCacheName == null)
	   	{
	   		closeSearch();
	        dispose();
	   		return;
	   	}

    	setTitle(res.getString("Search") + " " + sCacheName + " " + titleExt);

   		// on focus gained store the current code
   		jTextField1.addFocusListener(new FocusListener()
   		{
   			/*
   			 * (non-Javadoc)
   			 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
   			 */
   			@Override
            public void focusGained(FocusEvent e)
   			{
   				// The text at focus gain is kept so focusLost can skip the requery when nothing
   				// was typed.
   				sOldCode = new String(jTextField1.getText());
   			}

   			/*
   			 * (non-Javadoc)
   			 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   			 */
   			@Override
            public void focusLost(FocusEvent  e)
   			{
   				if (jTextField1.getText().compareTo(sOldCode) != 0)
   				{
   					UsrPopulate();
   				}
   			}
   		});

   		jTextField2.addFocusListener(new FocusListener()
   		{
   			/*
   			 * (non-Javadoc)
   			 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
   			 */
   			@Override
            public void focusGained(FocusEvent e)
   			{
   				sOldDesc = new String(jTextField2.getText());
   			}

   			/*
   			 * (non-Javadoc)
   			 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   			 */
   			@Override
            public void focusLost(FocusEvent  e)
   			{
   				if (jTextField2.getText().compareTo(sOldDesc) != 0)
   				{
   					UsrPopulate();
   				}
   			}
   		});


   		cancelButton.addActionListener(new java.awt.event.ActionListener()
   		{
   			@Override
            public void actionPerformed(ActionEvent e)
   			{
   				cancelButton_actionPerformed(e);
   			}
   		});

   		okButton.addActionListener(new java.awt.event.ActionListener()
   		{
   			@Override
            public void actionPerformed(ActionEvent e)
   			{
   				okButton_actionPerformed(e);
   			}
   		});
   		northPanel.setLayout(new GridBagLayout()); 
		southPanel.setLayout(new GridBagLayout());
   		southPanel.add(okButton,new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
   				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
   		southPanel.add(cancelButton,new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
   				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		// Weights 0.13 and 1.0 give most of the extra width to the description field; setColWidths
		// later sets each field's width to match the table columns.
		northPanel.add(jTextField1, new GridBagConstraints(0, 0, 1, 1, 0.13, 0.0
   				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		northPanel.add(jTextField2, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
   				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		getContentPane().add(northPanel, BorderLayout.NORTH);
	    getContentPane().add(centerPanel, BorderLayout.CENTER);
	    getContentPane().add(southPanel, BorderLayout.SOUTH);
	    // BorderLayout holds one component per region, so the scroll pane takes the centre slot
	    // that centerPanel was added to.
	    getContentPane().add(tableScrollPane, BorderLayout.CENTER);
   		// set initial text
   		jTextField1.setText(bjField.getText());

           tableScrollPane.table.setRequestFocusEnabled(true);
           tableModel.fireTableStructureChanged();
		// A false result means the dialog has already been closed or disposed inside UsrPopulate,
		// so no listeners are added and it is never shown.
		if (UsrPopulate() == false) return;
        tableScrollPane.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		// Hiding runs after the first populate so the column model already has one column per
		// attribute entry.
		if (hideCols != null)
		{
			if (hideCols.length > 0)
			{
				// mark columns that are indicated to be hidden
				for(int loop = 1; loop <= colCount; loop++)
				{
					markHide(getRealColumnName(loop), loop-1);
				}
			}
		}
	
   		setColWidths();
   		
        tableScrollPane.table.sizeColumnsToFit(-1);
   		

   		if (!multi)
        {
            tableScrollPane.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

           tableScrollPane.table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
   		{
   			@Override
            public void valueChanged(ListSelectionEvent e)
   			{
   				rowFocus(e);
   			}
   		});

           // A single release toggles the last selected editable cell, and a double click accepts
           // the selection.
           tableScrollPane.table.addMouseListener(new MouseAdapter()
   		{
   			@Override
            public void mouseReleased(java.awt.event.MouseEvent e)
   			{
   			   if (e.getClickCount () == 1 && selectedCol > -1 && selectedRow > -1)
   			   {
   			     // toggle value if current cell is editable - otherwise leave value unchanged
   			     if(tableScrollPane.table.isCellEditable(selectedRow, selectedCol)) toggleCheckbox(selectedRow, selectedCol);
   			   }
   			}

   			@Override
            public void mouseClicked(MouseEvent e)
   			{
   				if (e.getClickCount () == 2)
   				{
   					ok();
   				}
   			}
   		});

           // Only the lowest selected index is kept, so in a multi-row selection selectedRow is
           // the topmost row.
           tableScrollPane.table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
   		{
   			@Override
            public void valueChanged(ListSelectionEvent e)
   			{
   				// from the selection - get the row number
   				rowClick(e);
   			}
   		});

           tableScrollPane.table.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() 
           {
             public void valueChanged(ListSelectionEvent e) 
             { 
               columnClick(e);
             }
           });
           
   		tableScrollPane.table.addKeyListener(new KeyAdapter()
   		{
   			@Override
            public void keyPressed(KeyEvent e)
   			{
   				// Keys pressed while the table has focus are handled here; the window-level
   				// listener below defers to this one by checking hasFocus.
   				if (e.getKeyCode () == KeyEvent.VK_ENTER)
   				{
   					ok();
   				}
   				
               else if (e.getKeyCode () == KeyEvent.VK_ESCAPE)
   				{
   					fini();
   				}
                
               else if (e.getKeyCode () == KeyEvent.VK_S && e.isAltDown())
   				{
                    // get focus to first field
                    new FocusRequester(jTextField1);
                }
   			}
   		});

           addKeyListener(new KeyAdapter()
   		{
   			@Override
            public void keyPressed(KeyEvent e)
   			{
   				if (!tableScrollPane.table.hasFocus())
   				{
   					this_keyPressed(e);
   				}
   			}
   		});

		// Lazy paging: with 40 rows loaded and 20 visible, any scroll that puts the bottom visible
		// row past 15 fetches the next block, and getNextBlock returns at once once the end is
		// reached or a row was accepted.
		tableScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e)
			{

				int bottom = tableScrollPane.getBottomVisibleRow();
				int lastdata = dataSet.size();

				if (bottom > lastdata - tableScrollPane.getVisibleRows() - 5)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					tableModel.getNextBlock();
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});


		tableScrollPane.table.getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
            public void mouseClicked(MouseEvent e)
			{
				// Builds a 1-based column number so it can be compared with nOrderByCol and used
				// as the "colN" key.
				int col = tableScrollPane.table.convertColumnIndexToView(tableScrollPane.table.columnAtPoint(e.getPoint())) + 1;
				
				// For an editable column, a header click sets every loaded row to the opposite of
				// the first row's value: if row 1 is "true" all become "false", otherwise all
				// become "true".
				if (tableScrollPane.table.isCellEditable(0, col - 1)) {
					if(dataSet != null)
				    {
				        String newVal = null;
				        for (int i=0;i<dataSet.size();i++) {
				          Hashtable<String, String> cols = dataSet.get(String.valueOf(i+1));
				          if (i == 0) {
				            newVal = (cols.get("col" + col) != null && cols.get("col" + col).equals("true") ? "false" : "true");
				          }
				          cols.put("col" + col,newVal);
				        }
				    }
				}
				else {
    				// Clicking the current sort column flips ASC and DESC; clicking another column
    				// sorts it ascending; either way the query is rerun from the first block.
    				if (col == nOrderByCol)
    				{
    					// reverse current order by
    					if (orderByDir.equals("ASC"))
    					{
    						orderByDir = "DESC";
    					}
    					else
    					{
    						orderByDir = "ASC";
    					}
    
    				}
    				else
    				{
    					orderByDir = "ASC";
    
    				}
    				nOrderByCol = col;
    				UsrPopulate();
				}
			}
		});

   		// on first display select the first row
   		if (firstTime)
   		{
   			firstTime = false;
   			// Only in single-select mode does the table take focus with row 0 selected; in multi
   			// mode focus stays on the search fields.
   			if (dataSet.size() > 0 & multi == false)
                requestFocus(tableScrollPane.table, 0, 0);
   		}
   		
        setFocusCycleRoot(true);
        
        //Create a Vector of components to add to a FocusTraversalPolicy object
        Vector<Component> v = new Vector<Component>(); //List to hold focus components
        // Tab cycles only between the two search fields, since the dialog is its own focus cycle
        // root.
        v.add(jTextField1);
        v.add(jTextField2);
        
        FocusTraversalPolicy ftp = new FocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
        
        // Hook for subclasses, run after the layout and listeners are in place and before the
        // dialog is centred and shown.
        initCustomisedUI();
        
        // now centre display 
        PosUtils.centreWindow(this);

        // and show us
        setVisible(true);
        
   } // end of function
   /**
    * rowClick
    * @param e
    */
   private void rowClick(ListSelectionEvent e)
   {
		// from the selection - get the row number
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();

		// Selection events with an empty selection keep the previous selectedRow.
		if (!lsm.isSelectionEmpty())
		{
			// Find out which indexes are selected.
			int minRow = lsm.getMinSelectionIndex();
			selectedRow = minRow;
		}   
   }
   /**
    * columnClick
    * @param e
    */
   private void columnClick(ListSelectionEvent e)
   {
     // from the selection - get the column number
     ListSelectionModel lsm = (ListSelectionModel)e.getSource();

     if (!lsm.isSelectionEmpty())
     {
       // Find out which indexes are selected.
       int minCol = lsm.getMinSelectionIndex();
       selectedCol = minCol;
     }
   }
   /**
    * toggleCheckbox
    * @param row
    * @param col
    */
   private void toggleCheckbox(int row, int col)
   {
     // get current value
     if(col > -1 && row > -1)
     if (tableScrollPane.table.isCellEditable(row, col))
     if(tableScrollPane.table.getValueAt(row,col).equals("true"))
       tableScrollPane.table.setValueAt("false", row, col);
     else
       tableScrollPane.table.setValueAt("true", row, col);
   }
   /**
    * loadCache - load caches
    * @return
    */
   public boolean loadCache()
   {
	  // The SQL definition must be loaded before getColAttribs can fill colAttr; the boolean from
	  // getColAttribs decides whether initUI goes on.
	  cacher.loadCacheSql(toserv,cacheidx, mandTable, fromTable, where);
	  
      // which now loads the colAttr attributes
      return cacher.getColAttribs(toserv, cacheidx, colAttr);
   }
   /**
    * initCustomisedUI
    */
   public void initCustomisedUI()
   {
    // do nothing 
   }
   /**
    * this_keyPressed -
    * @param e
    */
   public boolean this_keyPressed(KeyEvent e)
   {
	   // Reached through the window key listener only when the table lacks focus, so Enter and
	   // Escape in the search fields also accept or close.
	   if (e.getKeyCode () == KeyEvent.VK_ENTER)
	   {
		   ok();
	   }
       else if (e.getKeyCode () == KeyEvent.VK_ESCAPE)
	   {
		   fini();
	   }
       else if (e.getKeyCode () == KeyEvent.VK_S && e.isAltDown())
	   {
           // get focus to first field
           new FocusRequester(jTextField1);
       }
       else if (e.getKeyCode () == KeyEvent.VK_UP)
	   {
		   if (tableScrollPane.table.getSelectedRow() > 0)
		   {   
			   // Single-select mode moves with changeSelection (toggle on, extend off); multi mode
			   // replaces the whole selection with the one row above, dropping other selected
			   // rows.
			   if (!multi)
               {
                   tableScrollPane.table.changeSelection(tableScrollPane.table.getSelectedRow() - 1,tableScrollPane.table.getSelectedColumn(),true, false);
               }
               else
               {
                   tableScrollPane.table.setRowSelectionInterval(tableScrollPane.table.getSelectedRow()-1, tableScrollPane.table.getSelectedRow()-1);
               }
		   }
	   }
	   else if (e.getKeyCode () == KeyEvent.VK_DOWN && tableScrollPane.table.getSelectedRow() < tableScrollPane.table.getRowCount()-1)
	   {
		   if (!multi)
		   {
			   tableScrollPane.table.changeSelection(tableScrollPane.table.getSelectedRow() + 1,tableScrollPane.table.getSelectedColumn(),true, false);
		   }
		   else
		   {
			   tableScrollPane.table.setRowSelectionInterval(tableScrollPane.table.getSelectedRow()+1, tableScrollPane.table.getSelectedRow()+1);
		   }
	   }
	   return true;
   }
   /**
    * markHide
    * @param colName
    * @param columnNum
    */
   private void markHide(String colName, int columnNum)
   {
      // Kept in the shared column field; the match against hideCols is an exact, case-sensitive
      // comparison with the real column name.
      column = tableScrollPane.table.getColumnModel().getColumn(columnNum);
      // hide the column by setting all its widths to zero
      if (Arrays.asList(hideCols).contains(colName))
      {
         column.setMaxWidth(0); 
         column.setMinWidth(0); 
         column.setWidth(0);
         column.setPreferredWidth(0); 
      }
   }
   /**
    * getColumnWidth
    * @param col
    * @return
    */
   public double getColumnWidth(int col)
   {
     double nWidth = 0.0;

     // Takes a 0-based view index and reads the attribute of column col+1; a missing COLWIDTH
     // gives 0.0.
     Hashtable colsHash = (Hashtable) colAttr.get((col + 1) + "");
     if (colsHash != null)
       if (colsHash.get("COLWIDTH") != null) {
         nWidth = TypConv.toDouble((String) colsHash.get("COLWIDTH"));
       }

     return nWidth;
   }
   /**
    * getColumnAlign
    * @param col
    * @return
    */
   public int getColumnAlign(int col)
   {
     int nAlign = 0;
     
     // Also 0-based; 0 left, 1 right and 2 centre are mapped in setColWidths, and any other value
     // keeps the renderer's own alignment.
     Hashtable colsHash = (Hashtable) colAttr.get((col + 1) + "");
     if (colsHash != null)
       if (colsHash.get("COLALIGN") != null) {
         nAlign = TypConv.toInt((String) colsHash.get("COLALIGN"));
       }
     
     return nAlign;
   }
   /**
    * setColWidths
    */
   private void setColWidths()
   {
      // set column widths
      int tabWidth = 0; // total table width
      int codeWidth = 0; // width of the first column i.e. the code
      // COLWIDTH is scaled by this factor: a width of 2.5 becomes 275 pixels, and 0 or a missing
      // width becomes 1.0, i.e. 110 pixels.
      int dpi = 110;
     
      for (int i = 0; i < colCount; i++)
      {
         column = tableScrollPane.table.getColumnModel().getColumn(i);

         // Columns zeroed by markHide keep width zero, get no renderer and add nothing to the
         // total.
         if (column.getPreferredWidth() > 0)
         {
            double setWidth = getColumnWidth(i);
            if (setWidth == 0.0) 
            {
                setWidth = 1.0;
            }
            int actualWidth = (int)(setWidth * dpi);
            column.setPreferredWidth(actualWidth);
            int colAlign = getColumnAlign(i);
            TouchTableCellRenderer ren = new TouchTableCellRenderer();
            if (colAlign == 0) { 
              ren.setHorizontalAlignment(SwingConstants.LEFT);
            }
            else if (colAlign == 1) { 
              ren.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            else if (colAlign == 2) { 
              ren.setHorizontalAlignment(SwingConstants.CENTER);
            }
            column.setCellRenderer(ren);
			tabWidth += actualWidth;
			if (i == 0)
			{
				codeWidth = actualWidth;
				// The code field matches the first column, two pixels narrower, and the
				// description field spans the remaining columns.
				jTextField1.setFieldWidth(actualWidth-2);
			}
         }
      }
      jTextField2.setFieldWidth(tabWidth-codeWidth);

	// if the total width is too small sort it out
	
		if (tabWidth < 384) tabWidth = 384;
	
      java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit()
                                                      .getScreenSize();

      double scWidth = tabWidth+30;
      if (scWidth > screenSize.getWidth()) scWidth = screenSize.getWidth();
      
    setSize(new Dimension((int)scWidth, 600));
   }
   /**
    * rowFocus
    * @param e
    */
   private void rowFocus(ListSelectionEvent e)
   {

   }
   /**
    * SearchTableModel - table model class
    */
   class SearchTableModel extends AbstractTableModel
   {
      /**
       * getColumnCount
       * @return
       */
      @Override
      public int getColumnCount()
      {
         // Both counts are read live from the shared maps, so the table changes size as blocks are
         // fetched or dataSet is cleared.
         return colCount;
      }
      /**
       * getRowCount
       * @return
       */
      @Override
      public int getRowCount()
      {
         return dataSet.size();
      }
      /**
       * getColumnName
       * @param col
       * @return the name of the column
       */
      @Override
      public String getColumnName(int col)
      {
		  // colAttr uses 1-based keys, so view column 0 reads entry "1"; with no COLTITLE the
		  // header is blank.
		  Hashtable<String, String> colsHash = colAttr.get(col+1+"");
		  if (colsHash!=null)
			  if (colsHash.get("COLTITLE")!=null)
				  return colsHash.get("COLTITLE");
		  return "";
      }
      /**
       * getValueAt
       * @param row
       * @param col
       * @return
       */
      @Override
      public Object getValueAt(int row, int col)
      {
    	   // Column -1 reads the "col0" entry; null values become "" and an empty dataSet gives
    	   // "0".
    	   if(dataSet != null && dataSet.size()>0) {
             Hashtable<String, String> cols = dataSet.get((row + 1 + ""));
             return StringUtils.nullToEmpty(cols.get("col"+(col+1)));
           }
           else {
        	   return "0";
           }
      }
      public void setValueAt(Object value, int row, int col) {
          // Writes outside the loaded rows or known columns are ignored; values are stored as
          // text, so checkbox cells hold "true" or "false".
          if(row >= getRowCount() || col >= getColumnCount())
            return;
          
          if(dataSet != null && dataSet.size()>0) {
              Hashtable<String, String> cols = dataSet.get(String.valueOf(row + 1));
              if(cols != null)
              {
                cols.put("col" + (col + 1),value.toString());
                fireTableCellUpdated(row,col);
              }
           }
       }
      /**
       * getColumnClass
       * @param col
       * @return the class of specified column
       */
      @Override
      public Class<?> getColumnClass(int col)
      {
         // Every cell comes back as a String, so each column reports String.class, even when there
         // are no rows.
         return getValueAt(0,col).getClass();
      }
      /**
       * isCellEditable
       * @param row
       * @param col
       * @return true if cell can be edited
       */
      @Override
      public boolean isCellEditable(int row, int col)
      {
		// Editable only when the column's EDITABLE attribute is the exact text "true"; every row
		// of a column behaves the same.
		Hashtable<String, String> colsHash = colAttr.get(col+1+"");
		if (colsHash!=null)
		  if (colsHash.get("EDITABLE")!=null)
		    if (colsHash.get("EDITABLE").equals("true")) return true;
		return false;
      }
      
      /**
       * clearHandle
       */
      public void clearHandle()
      {
		// Nulling the handle after release lets closeSearch and getFirstBlock both call this
		// without releasing it twice.
		if(searchHandle != null)
		{
			cacher.clearQH(searchHandle,toserv);
			searchHandle = null;
		}
      }
      
      /**
       * getFirstBlock (local)
       */
      public void getFirstBlock()
      {
    	// A new first block drops all loaded rows and the previous handle before asking the cacher
    	// for a new one.
    	endReached = false;
        gLast = 0;
        clearHandle();
    	dataSet.clear();
    	nextRec = 0;
        
        searchHandle = cacher.getQueryHandler(toserv, cacheidx, mandTable, fromTable, where);
        
        if (searchHandle == null) 
        {
            recordsToFetch = 40;
            endReached = true;
            return;
        }
        		
        // Orders by the sort text of column nOrderByCol plus the direction, e.g. "UPPER(NAME)
        // DESC"; a failed start marks the end so scrolling stops fetching.
        if (!cacher.startSearch(searchHandle, toserv, cacheidx, recordsToFetch, slWhere.toString(), dataSet, sortCols[nOrderByCol-1] + " " + orderByDir)) 
        {
            recordsToFetch = 40;
            endReached = true;
            return;
        }
	
	// and now reset to normal recsToFetch
	recordsToFetch = 40;
   	popVector();
      }

      /**
       * popVector
       */
      public void popVector()
      {
    	  // First block of 40 rows: nextRec 0, so rows 0 to 40 are reported inserted and nextRec
    	  // becomes 41; a second block that raises the count to 80 reports 41 to 80 and sets
    	  // nextRec to 81.
    	  nLast = dataSet.size();
	  nFirst = nextRec;
	  if (nLast >= nextRec) fireTableRowsInserted(nFirst, nLast);
	  gLast = nLast;
	  
	  // set next record number to be fetched
	  nextRec = nLast + 1;
      }
      /**
       * getNextBlock
       */
      public void getNextBlock()
      {
	// No more fetching once a row has been accepted, or once a block came back empty or failed.
	if (bOK) return;
	if (endReached) return;

	boolean gotmore = cacher.getNextBlock(searchHandle, toserv, cacheidx, dataSet, nextRec);
	if (gotmore == false)
	{
		endReached = true;
		return;
	}
	// If the row count did not reach nextRec, nothing new arrived and paging stops.
	if (dataSet.size() < nextRec)
	{
		endReached = true;
		return;
	}
	popVector();
      }
   }
   /**
    * okButton_actionPerformed
    * @param e
    */
   void okButton_actionPerformed(ActionEvent e)
   {
      ok();
   }
   /**
    * ok
    */
   private void ok()
   {
      // Guards against a second accept, e.g. a double click and Enter both reaching here.
      if (bOK) return;
      
      int row = tableScrollPane.table.getSelectedRow();
      StringBuffer idxs = new StringBuffer("");
      StringBuffer codes = new StringBuffer("");
      StringBuffer descs = new StringBuffer("");
      if (row > -1) // selection has been made
      {
         bOK = true;
         // Column -1 reads the "col0" value; columns 0 and 1 give the code and description passed
         // back.
         idxs.append((String) tableModel.getValueAt(row, -1));
         codes.append((String) tableModel.getValueAt(row, 0));
         descs.append((String) tableModel.getValueAt(row, 1));
         
         if (multi)
         {
            int[] rowSel = tableScrollPane.table.getSelectedRows();
            int selCount = tableScrollPane.table.getSelectedRowCount();
            // getSelectedRow returns the lowest selected index, which is also rowSel[0], so the
            // loop starts at 1 and each further row adds a comma-separated entry to all three
            // lists.
            for (int n = 1; n < selCount; n++)
            {
               idxs.append("," + (String) tableModel.getValueAt(rowSel[n], -1));
               codes.append("," + (String) tableModel.getValueAt(rowSel[n], 0));
               descs.append("," + (String) tableModel.getValueAt(rowSel[n], 1));
            }
         }
         
         bjField.setFromSearch(idxs.toString(),codes.toString(),descs.toString(),this);
   	  // Nothing happens when no row is selected; the dialog stays open.
   	  fini();
      }
   } // end ok
   /**
    * fini
    */
   void fini()
   {
      // closeSearch runs before dispose so the field is notified and the handle released while the
      // dialog still exists.
      closeSearch();
      dispose();
   }
   /**
    * cancelButton_actionPerformed
    * @param e
    */
   void cancelButton_actionPerformed(ActionEvent e)
   {
      fini();
   }
   /**
    * this_windowClosing
    * @param e
    */
   void this_windowClosing(WindowEvent e)
   {
	   closeSearch();
   }
   /**
    * closeSearch
    */
   void closeSearch()
   {
      // Runs on every way out, including the early exits in initUI, so the field always learns the
      // search ended.
      bjField.searchFinished();
      
      if(tableModel != null) 
      {
          tableModel.clearHandle();
      }
      
      if(toserv!=null) toserv.setSearchurl(false);
      dataSet.clear();
   }
   /**
    * quoteSplit -
    * @param str
    * @return
    */
   public String quoteSplit(String str)
   {
    // Each comma-separated token goes through Utils.StrToDBX and the results are joined with
    // commas; StringTokenizer skips empty tokens, so "A,,B" yields two entries.
    StringTokenizer st = new StringTokenizer(str, ",");
    StringBuffer s = new StringBuffer("");

    while (st.hasMoreTokens())
    {
      if (s.length() > 0 )
      {
        s.append("," + Utils.StrToDBX(st.nextToken()));
      }
      else
      {
        s.append(Utils.StrToDBX(st.nextToken()));
      }
    }
    return s.toString();
   }
   /**
    * requestFocus
    * @param table
    * @param row
    * @param column
    */
   public final void requestFocus(JTable table, int row, int column)
   {
      // Focuses the table and selects exactly one row.
      table.requestFocus();
      table.setRowSelectionInterval(row, row);
   }
   /**
    * FocusRequester
    */
   class FocusRequester implements Runnable
   {
     private Component comp;
     /**
      * constructor
      * @param comp
      */
     public FocusRequester(Component comp)
     {
       this.comp = comp;
       try
       {
          // Focus is requested later on the event thread, after the current key event has been
          // handled.
          SwingUtilities.invokeLater(this);
       }
       catch (Exception e)
       {
          Utils.logError(e);
       }
     }
     /**
      * run
      */
     public void run()
     {
       comp.requestFocus();
       // Selects the whole text of jTextField1 so the next typing replaces the old filter.
       jTextField1.select(0, jTextField1.getText().length());
     }
   }
   @Override
   public boolean dispatchKeyEvent(KeyEvent e) 
   {
       // While this dialog is the active window, every key event is also run through its own
       // processKeyEvent, so the window key listener sees keys typed into child fields; returning
       // false lets normal dispatch go on.
       if(this.isActive())
       {
           this.processKeyEvent(e);
       }
       return false;
   }
   @Override
   public void dispose() 
   {
       // Removing the dispatcher here covers every close path, since each one ends in dispose.
       KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
       super.dispose();
   }
   
}
