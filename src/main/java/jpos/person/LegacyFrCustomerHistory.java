/*
 * A Swing panel that shows a customer's transaction history as two stacked read-only tables: the
 * transactions, and the line items of whichever transaction is selected. The caller supplies the
 * transaction rows through populateTransTable and the line items for every transaction at once
 * through populateDetailData. Selecting a row filters the stored line items by comparing the
 * hidden first column, the transaction number, with each item's getVhidx. Other zero-width columns
 * carry the docket and transaction type, which the owning LegacyPersonDlg can read through
 * getSelectedTransDocket and getSelectedTrType after the view button calls it. populateDetailData
 * should be called before the user selects a row, because the filter reads whatever list is stored
 * at that moment.
 */
package jpos.person;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import jpos.PosDouble;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

@SuppressWarnings("serial")
public class LegacyFrCustomerHistory extends JPanel
{	
	/**
	 * Model over the transaction list with seven columns. Only four of them get headers and
	 * visible widths; the number, docket and type-code columns stay zero-width and are read back
	 * by index.
	 */
	private class TransactionModel extends AbstractTableModel
	{
		Vector<TranHist> data=new Vector<TranHist>();

		public int getRowCount()
		{
			return data.size();
		}

		public int getColumnCount()
		{
			return COL_TRANS_COUNT;
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		
		/**
		 * Each column index maps to one TranHist getter. The total is wrapped in PosDouble so that
		 * the currency format set in tblInit applies to it. An out-of-range column yields an empty
		 * string instead of throwing.
		 */
		public Object getValueAt(int row, int col)
		{
			switch(col)
			{				
				case TRANSNUM_COLUMN:
					return data.elementAt(row).getTransNum();
					
				case DATE_TIME_COLUMN:
					return data.elementAt(row).getTransDate();
					
				case STORE_COLUMN:
					return data.elementAt(row).getStore();
					
				case TYPE_COLUMN:
					return data.elementAt(row).getType();
					
				case TOTAL_COLUMN:
					return new PosDouble(data.elementAt(row).getTotal());

				case DOCKET_COLUMN:
					return data.elementAt(row).getDocket();
					
				case TRTYPE_COLUMN:
					return data.elementAt(row).getTrType();
					
				default:
					return "";
			}
		}
		
		/**
		 * The hidden columns fall through to an empty header.
		 */
		public String getColumnName(int col)
		{
			switch(col)
			{	
				case DATE_TIME_COLUMN:
					return DATETIME;
					
				case STORE_COLUMN:
					return STORE;
					
				case TYPE_COLUMN:
					return TYPE;
					
				case TOTAL_COLUMN:
					return TOTAL;
					
				default:
					return "";
			}
		}
	}

	/**
	 * Model for the line items of the selected transaction; the selection listener refills its
	 * data from the full detail list.
	 */
	private class DetailModel extends AbstractTableModel
	{
		Vector<TranDetail> data=new Vector<TranDetail>();

		public int getRowCount()
		{
			return data.size();
		}

		public int getColumnCount()
		{
			return COL_DETAIL_COUNT;
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		
		/**
		 * The selection listener compares column 0 (vhidx) with the transaction number. Net is
		 * wrapped in PosDouble for the formatted renderer.
		 */
		public Object getValueAt(int row, int col)
		{			
			switch(col)
			{					
				case VHIDX_COLUMN:
					return data.elementAt(row).getVhidx();
					
				case VSHIDX_COLUMN:
					return data.elementAt(row).getVshidx();
				
				case SKU_COLUMN:
					return data.elementAt(row).getSku();
					
				case DESCRIPTION_COLUMN:
					return data.elementAt(row).getDescription();
					
				case QTY_COLUMN:
					return data.elementAt(row).getQty();
					
				case NET_COLUMN:
					return new PosDouble(data.elementAt(row).getNet());
					
				default:
					return "";
			}
		}
		
		public String getColumnName(int col)
		{
			switch(col)
			{	
				case SKU_COLUMN:
					return SKU;
					
				case DESCRIPTION_COLUMN:
					return Description;
					
				case QTY_COLUMN:
					return Qty;
										
				case NET_COLUMN:
					return Net;
										
				default:
					return "";
			}
		}
	}

	/**
	 * The transaction and detail indices overlap because they index two different models. Each set
	 * must stay contiguous from 0, since the column counts below are derived from its last index.
	 */
	private static final int TRANSNUM_COLUMN      = 0;
	private static final int DATE_TIME_COLUMN     = 1;
	private static final int STORE_COLUMN         = 2;
	private static final int TYPE_COLUMN          = 3;
	private static final int TOTAL_COLUMN         = 4;
	private static final int DOCKET_COLUMN        = 5;
	private static final int TRTYPE_COLUMN        = 6;
	private static final int VHIDX_COLUMN         = 0;
	private static final int VSHIDX_COLUMN        = 1;
	private static final int SKU_COLUMN           = 2;
	private static final int DESCRIPTION_COLUMN   = 3;
	private static final int QTY_COLUMN           = 4;
	private static final int NET_COLUMN           = 5;
	
	/**
	 * Each count is the last index plus one: 6+1 gives 7 transaction columns, and 5+1 gives 6
	 * detail columns.
	 */
	private static final int COL_TRANS_COUNT     = TRTYPE_COLUMN+1;
	private static final int COL_DETAIL_COUNT    = NET_COLUMN+1;
	
	/**
	 * Header texts are resolved once from resources when the class loads.
	 */
	private static final String DATETIME     = SP.getRS("DateTime");
	private static final String STORE        = SP.getRS("Store");
	private static final String TYPE         = SP.getRS("Type");
	private static final String TOTAL        = SP.getRS("Total");
	private static final String SKU          = SP.getRS("Style_Colour_Size");
	private static final String Description  = SP.getRS("Description");
	private static final String Qty          = SP.getRS("Qty");
	private static final String Net          = SP.getRS("Net");
	
	/**
	 * Pixel limits applied by setColumnSizes.
	 */
	private static final int MAX_COLUMN_WIDTH             = 700;
	private static final int MIN_COLUMN_WIDTH             = 35;
	private static final int PREFERRED_COLUMN_WIDTH       = 200;	
	private static final int PREFERRED_NET_COLUMN_WIDTH     = 90;
	private static final int PREFERRED_NUM_COLUMN_WIDTH   = 35;	
	private static final int PREFERRED_TEXT_COLUMN_WIDTH  = 300;
	private static final int PREFERRED_SKU_COLUMN_WIDTH	  = 375;
		
	private GridBagLayout gridBagLayout  = new GridBagLayout();	
	private PosScrollPane scrollPaneTrans  = new PosScrollPane();	
	private PosScrollPane scrollPaneDetail = new PosScrollPane();
	
	private TransactionModel transModel;
	private PosTable         tblTransactions;
	
	private DetailModel      detailModel;
	private PosTable         tblDetails;
	
	/**
	 * Owning dialog. Both tables are built with it, and it is called back to view the selected
	 * transaction.
	 */
	private LegacyPersonDlg dlgParentPerson;
	
	private LabelSubHeading lTransHeader    = new LabelSubHeading();
	private LabelSubHeading lTransDetail        = new LabelSubHeading();
	
	/**
	 * Line items for all transactions, replaced by populateDetailData and read only by the
	 * selection listener; detailModel.data holds the filtered subset.
	 */
	private Vector<TranDetail> detailData = new Vector<TranDetail>();
	
	private DialogButton bViewTransaction = new DialogButton("");
	
	/**
	 * Any exception while building is logged and swallowed, so a failure leaves a partly built
	 * panel instead of aborting the dialog.
	 */
	public LegacyFrCustomerHistory(LegacyPersonDlg pfrParent)
	{
		super();
		try
		{
			// The parent must be stored before jbInit, because the tables are created with it.
			dlgParentPerson=pfrParent;
			jbInit();
		}
		catch(Exception ex)
		{
			PosUtils.logError(ex);
		}
	}

		
	/**
	 * Builds both tables, then lays out five rows in one grid column: the transactions heading,
	 * the transactions table, the detail heading, the detail table, and the view button at the
	 * bottom right.
	 */
	private void jbInit() throws Exception
	{
		this.setLayout(gridBagLayout);
		
		transModel = new TransactionModel();
		tblTransactions = new PosTable(dlgParentPerson, transModel);
		
		detailModel = new DetailModel();
		tblDetails = new PosTable(dlgParentPerson, detailModel);
		
		// tblInit must run after both tables exist, because it configures their column models and
		// attaches the selection listener.
		tblInit();
		
		scrollPaneTrans.setMinimumSize(new Dimension(400, 100));
		scrollPaneTrans.setPreferredSize(new Dimension(400, 100));
		scrollPaneDetail.setMinimumSize(new Dimension(400, 100));
		scrollPaneDetail.setPreferredSize(new Dimension(400, 100));
		scrollPaneTrans.getViewport().add(tblTransactions, null);
		scrollPaneDetail.getViewport().add(tblDetails, null);
		
		lTransHeader.setText("  "+StoreParams.res.getString("Transactions"));
		lTransHeader.setForeground(Colours.WHITE);
		lTransHeader.setBackground(Colours.BLACK);
		lTransHeader.setOpaque(true);
		lTransHeader.setLabelWidth(400);
		
		lTransDetail.setText("  "+StoreParams.res.getString("Detail"));
		lTransDetail.setForeground(Colours.WHITE);
		lTransDetail.setBackground(Colours.BLACK);
		lTransDetail.setOpaque(true);
		lTransDetail.setLabelWidth(400);
		
		bViewTransaction.setText(StoreParams.res.getString("View_Transaction"));		
		bViewTransaction.addActionListener(new ActionListener() 
		{
            public void actionPerformed(ActionEvent e)
			{
				bViewTran_actionPerformed(e);
            }
        });
		
		add(lTransHeader,   new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// Both scroll panes have weight 1 in each direction, so they share spare space equally
		// while the headings keep their natural size.
		add(scrollPaneTrans,    new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		add(lTransDetail,   new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		add(scrollPaneDetail,    new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, which makes the
		// button the last component in its row and column.
		add(bViewTransaction,   new GridBagConstraints(0, 4, 0, 0, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				
		transModel.fireTableDataChanged();
	}

		
	/**
	 * Sets header alignment and number formats, fixes the column widths, and wires the selection
	 * listener that drives the detail table.
	 */
	private void tblInit()
	{
		tblTransactions.getColumnModel().getColumn(DATE_TIME_COLUMN).setHeaderRenderer(tblTransactions.headerLeftRen);
		tblTransactions.getColumnModel().getColumn(STORE_COLUMN).setHeaderRenderer(tblTransactions.headerLeftRen);
		tblTransactions.getColumnModel().getColumn(TYPE_COLUMN).setHeaderRenderer(tblTransactions.headerLeftRen);
		tblTransactions.getColumnModel().getColumn(TOTAL_COLUMN).setHeaderRenderer(tblTransactions.headerRightRen);
		
		tblDetails.getColumnModel().getColumn(SKU_COLUMN).setHeaderRenderer(tblDetails.headerLeftRen);
		tblDetails.getColumnModel().getColumn(DESCRIPTION_COLUMN).setHeaderRenderer(tblDetails.headerLeftRen);
		tblDetails.getColumnModel().getColumn(QTY_COLUMN).setHeaderRenderer(tblDetails.headerRightRen);
		tblDetails.getColumnModel().getColumn(NET_COLUMN).setHeaderRenderer(tblDetails.headerRightRen);
		
		tblTransactions.renderer.setColumnFormat(TOTAL_COLUMN, SP.sParams.currFormat, JLabel.RIGHT);
		tblDetails.renderer.setColumnFormat(QTY_COLUMN, SP.sParams.currTotFormat, JLabel.RIGHT);
		tblDetails.renderer.setColumnFormat(NET_COLUMN, SP.sParams.currFormat, JLabel.RIGHT);
		
		// Called with true, so the type, total, qty and net columns keep visible widths.
		setColumnSizes(true);
		
		tblTransactions.getTableHeader().setResizingAllowed(true);
		tblDetails.getTableHeader().setResizingAllowed(true);		
		// With single selection, the listener's minimum selection index is the one selected row.
		tblTransactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		ListSelectionModel rowSM = tblTransactions.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{		
				// Intermediate events during a drag are skipped, so the detail list is rebuilt
				// once per final selection.
				if (e.getValueIsAdjusting())
				{
		        	return;
				}
				
		        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		        
		        // When the selection becomes empty, the detail table keeps its previous rows; only
		        // reset clears them.
		        if (lsm.isSelectionEmpty() == false)
		        {
					detailModel.data.removeAllElements();
					
			        int selectedRow = lsm.getMinSelectionIndex();
			        
			        // Column 0 holds the transaction number. Its string form is parsed back to an
			        // int, so a value that is not a whole number throws NumberFormatException. For
			        // example, a selected row with number 1042 keeps every stored detail whose
			        // vhidx is 1042.
			        int trans_num = Integer.parseInt(tblTransactions.getModel().getValueAt(selectedRow, 0).toString());
			        
					// This is a linear scan of every stored detail. A transaction with no matching
					// items leaves the detail table empty.
					for (int i = 0; i < detailData.size(); i++)
					{
						if(detailData.get(i).getVhidx() == trans_num)
							detailModel.data.add(detailData.get(i));
					}
		        
					detailModel.fireTableDataChanged();
		        }
		    }
		});
	}

		
	/**
	 * Hidden columns get a minimum, preferred and maximum width of 0, so they cannot be dragged
	 * into view while their values stay readable from the model. Passing false would also collapse
	 * the type, total, qty and net columns.
	 */
	private void setColumnSizes(boolean showVariance)
	{
		tblTransactions.getColumnModel().getColumn(TRANSNUM_COLUMN).setPreferredWidth(0);
		tblTransactions.getColumnModel().getColumn(TRANSNUM_COLUMN).setMinWidth(0);
		tblTransactions.getColumnModel().getColumn(TRANSNUM_COLUMN).setMaxWidth(0);
		
		tblTransactions.getColumnModel().getColumn(DATE_TIME_COLUMN).setPreferredWidth(PREFERRED_TEXT_COLUMN_WIDTH);
		tblTransactions.getColumnModel().getColumn(DATE_TIME_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
		tblTransactions.getColumnModel().getColumn(DATE_TIME_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);

		tblTransactions.getColumnModel().getColumn(STORE_COLUMN).setPreferredWidth(PREFERRED_TEXT_COLUMN_WIDTH);
		tblTransactions.getColumnModel().getColumn(STORE_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
		tblTransactions.getColumnModel().getColumn(STORE_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);
		
		tblTransactions.getColumnModel().getColumn(TYPE_COLUMN).setPreferredWidth(showVariance ? PREFERRED_COLUMN_WIDTH : 0);
		tblTransactions.getColumnModel().getColumn(TYPE_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
		tblTransactions.getColumnModel().getColumn(TYPE_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);
		
		tblTransactions.getColumnModel().getColumn(TOTAL_COLUMN).setPreferredWidth(showVariance ? PREFERRED_COLUMN_WIDTH : 0);
		tblTransactions.getColumnModel().getColumn(TOTAL_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
		tblTransactions.getColumnModel().getColumn(TOTAL_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);

		tblTransactions.getColumnModel().getColumn(DOCKET_COLUMN).setPreferredWidth(0);
		tblTransactions.getColumnModel().getColumn(DOCKET_COLUMN).setMinWidth(0);
		tblTransactions.getColumnModel().getColumn(DOCKET_COLUMN).setMaxWidth(0);
		
		tblTransactions.getColumnModel().getColumn(TRTYPE_COLUMN).setPreferredWidth(0);
		tblTransactions.getColumnModel().getColumn(TRTYPE_COLUMN).setMinWidth(0);
		tblTransactions.getColumnModel().getColumn(TRTYPE_COLUMN).setMaxWidth(0);
		
		tblDetails.getColumnModel().getColumn(VHIDX_COLUMN).setPreferredWidth(0);
		tblDetails.getColumnModel().getColumn(VHIDX_COLUMN).setMinWidth(0);
		tblDetails.getColumnModel().getColumn(VHIDX_COLUMN).setMaxWidth(0);
		
		tblDetails.getColumnModel().getColumn(VSHIDX_COLUMN).setPreferredWidth(0);
		tblDetails.getColumnModel().getColumn(VSHIDX_COLUMN).setMinWidth(0);
		tblDetails.getColumnModel().getColumn(VSHIDX_COLUMN).setMaxWidth(0);
		
		tblDetails.getColumnModel().getColumn(SKU_COLUMN).setPreferredWidth(PREFERRED_SKU_COLUMN_WIDTH);
		tblDetails.getColumnModel().getColumn(SKU_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
		tblDetails.getColumnModel().getColumn(SKU_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);

		tblDetails.getColumnModel().getColumn(DESCRIPTION_COLUMN).setPreferredWidth(PREFERRED_TEXT_COLUMN_WIDTH);
		tblDetails.getColumnModel().getColumn(DESCRIPTION_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
		tblDetails.getColumnModel().getColumn(DESCRIPTION_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);
		
		tblDetails.getColumnModel().getColumn(QTY_COLUMN).setPreferredWidth(showVariance ? PREFERRED_NUM_COLUMN_WIDTH : 0);
		tblDetails.getColumnModel().getColumn(QTY_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
		tblDetails.getColumnModel().getColumn(QTY_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);
		
		tblDetails.getColumnModel().getColumn(NET_COLUMN).setPreferredWidth(showVariance ? PREFERRED_NET_COLUMN_WIDTH : 0);
		tblDetails.getColumnModel().getColumn(NET_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
		tblDetails.getColumnModel().getColumn(NET_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);
	}

	
	/**
	 * Copies the given elements into the model; the caller's Vector itself is not kept. A
	 * showingFirst above zero fills the placeholder of Transactions_Showing_First_X (for example,
	 * 50 shows the limit of 50 in the heading). Zero or less restores the plain heading. The
	 * detail table and the stored details are left untouched.
	 */
	public void populateTransTable(Vector<TranHist> trans, int showingFirst)
	{		
		if(showingFirst > 0)
		{
			lTransHeader.setText("  "+MessageFormat.format(StoreParams.res.getString("Transactions_Showing_First_X"), showingFirst));
		}
		else
		{
			lTransHeader.setText("  "+StoreParams.res.getString("Transactions"));
		}
		
		transModel.data.removeAllElements();
		
		for (int i = 0; i < trans.size(); i++)
		{
			transModel.data.add(trans.get(i));
		}
				
		transModel.fireTableDataChanged();
	}	
	
	
	public void populateDetailData(Vector<TranDetail> details)
	{
		// Holds the details of all transactions; filtered per selected transaction
		detailData = details;
	}
	
	
	/**
	 * Clears both tables and restores the plain heading, but leaves detailData in place for later
	 * selections.
	 */
	public void reset()
	{
		lTransHeader.setText("  "+StoreParams.res.getString("Transactions"));
		
		transModel.data.removeAllElements();
		transModel.fireTableDataChanged();
		detailModel.data.removeAllElements();
		detailModel.fireTableDataChanged();
	}
	
	
	/**
	 * True only while a transaction row is selected.
	 */
	public boolean isRowSelected()
	{
		if (tblTransactions.getSelectedRow() == -1)
			return false;
		else
			return true;
	}
	
	
	/**
	 * Returns the selected row's hidden docket as a string, or null when no row is selected.
	 */
	public String getSelectedTransDocket()
	{
		int selectedRow = tblTransactions.getSelectedRow();
		
		if(selectedRow > -1)
			return tblTransactions.getModel().getValueAt(selectedRow, DOCKET_COLUMN).toString();
		else
			return null;
	}
	
	
	/**
	 * Parses the selected row's hidden type column; returns 0 when no row is selected.
	 */
	public int getSelectedTrType()
	{
		int selectedRow = tblTransactions.getSelectedRow();
		
		if(selectedRow > -1)
			return Integer.parseInt(tblTransactions.getModel().getValueAt(selectedRow, TRTYPE_COLUMN).toString());
		else
			return 0;
	}
	

    /**
     * Hands viewing to the owning dialog; this panel does not check for a selection first.
     */
    void bViewTran_actionPerformed(ActionEvent e)
	{
		dlgParentPerson.ViewTransaction();
    }
}
