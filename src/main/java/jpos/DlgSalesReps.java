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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.basscom.swing.BJTextField;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

/**
 * Dialog to select a sales rep
 */
public class DlgSalesReps extends PosDialog 
{
	static Object result = null;
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private GridBagLayout gridBagLayoutButtons = new GridBagLayout();
	private JPanel panel = new JPanel();
	private JPanel panelButtons = new JPanel();
	 private LabelSubHeading labelMessage = new LabelSubHeading();
	private TouchList<Object> salesRepsList = null;
	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private DialogButton bSearch = new DialogButton("");
	private BJTextField tfSearch = new BJTextField();
	private PosScrollPane PosScrollPane1 = null;

	/**
	 * Constructor to create Select Dialog
	 * @param frame
	 * @param title
	 * @param modal
	 * @param message - message to display above sales reps list
	 * @param selectionValues - array of sales rep names
	 * @param initialSelectionValue - initial sales rep to have highlighted
	 */
	public DlgSalesReps( PosFrame frame, String title, boolean modal, String message, Object[] selectionValues, Object initialSelectionValue)
	{
		super( frame, title, modal);
		salesRepsList = new TouchList<Object>(selectionValues);
		try
		{
			jbInit();
			labelMessage.setText(message);
			salesRepsList.setSelectedValue(initialSelectionValue, true);			
		}
		catch( Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Show Select Dialog
	 * @param parentComponent
	 * @param message
	 * @param title
	 * @param selectionValues
	 * @param initialSelectionValue
	 * @return selected value
	 */
	public static Object showDialog(Component parentComponent, String message, String title, Object[] selectionValues, Object initialSelectionValue)
	{
		DlgSalesReps dialog = new DlgSalesReps((PosFrame) parentComponent, title, true, message, selectionValues, initialSelectionValue);
		dialog.setVisible(true);
		return (result);
	}

	/**
	 * Initialize Dialog
	 * @throws Exception
	 */
	private void jbInit() throws Exception
	{
		String sTrainingUsers = "";
		if ( sParams.trainUsers.indexOf("\u0003") > -1)
		{
			StringTokenizer toks = new StringTokenizer( sParams.trainUsers.substring(0, sParams.trainUsers.indexOf("\u0003")), ",");			
			while ( toks.hasMoreTokens())
				if ( sTrainingUsers.length() == 0)				
					sTrainingUsers = toks.nextToken();				
				else
					sTrainingUsers = sTrainingUsers + "," + toks.nextToken();
		}
		
		if ( sTrainingUsers.length() > 0)
			sTrainingUsers = " AND M.MEMIDX NOT IN (" + sTrainingUsers + ") ";
		  tfSearch.setCache(sParams.cacher, 825L, "", "MEMBER M", 
				  			"AND M.MEMIDX = P.MEMIDX AND M.\"ACTIVE\" = 1 " + sTrainingUsers + sParams.sWhseRefSecWherePERSON);
		tfSearch.setShowSearchForOneResult(true);		
		panel.setLayout(gridBagLayout);
		panelButtons.setLayout(gridBagLayoutButtons);
		PosScrollPane1 = new PosScrollPane(salesRepsList);

		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				result = salesRepsList.getSelectedValue();
				dispose();
			}
		});

		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				result = null;
				dispose();
			}
		});
		bSearch.setText(StoreParams.res.getString("Search_F12"));
		bSearch.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				// reset result to null 
				result = null;
				tfSearch.clear();
				tfSearch.doSearch();
				if (tfSearch.getidx() != 0L)
				{
					SalesRep sRep = new SalesRep();
					sRep.setSalesRep(tfSearch.getidx(), sParams);
					result = sRep;
				}
				if (result != null)
				 dispose();
			}
		});

		
		PosScrollPane1.setMinimumSize(new Dimension( 250, 100));
		PosScrollPane1.setPreferredSize(new Dimension( 250, 100));

		salesRepsList.addMouseListener(new MouseAdapter() {
			public void mouseClicked( MouseEvent e)
			{
				if ( e.getClickCount() > 1 )
					bOk.doClick();
			}
		});

		panel.setMinimumSize( new Dimension(350, 400));
		panel.setPreferredSize( new Dimension(350, 400));
		getContentPane().add( panel);
		panel.add( labelMessage, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 1));
		panel.add( PosScrollPane1, new GridBagConstraints(0, 1, 0, 1, 0.0, 1.0
									,GridBagConstraints.CENTER, GridBagConstraints.BOTH
									,new Insets(5, 5, 5, 5), 0, 1));
		panel.add( panelButtons, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
									,GridBagConstraints.SOUTH, GridBagConstraints.NONE
									,new Insets(0, 0, 0, 0), 0, 0));
		panelButtons.add( bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 0));
		panelButtons.add( bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 0));
		
		panelButtons.add(bSearch, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE
				, new Insets(0, 5, 5, 5), 0, 0));
		panelButtons.add(tfSearch, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE
				,new Insets(0, 5, 5, 5), 0, 0));
		
		// The search field is only used through the search button
		tfSearch.setVisible(false);

		PosScrollPane1.getViewport().add( salesRepsList);
		
		// Setup Focus working
		setFocusCycleRoot( true);
		Vector<Component> v = new Vector<Component>();
		v.add( salesRepsList);
		v.add( bOk);
		v.add( bCancel);		
		v.add( bSearch);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy( v);
		setFocusTraversalPolicy( ftp);

		pack();
		PosUtils.centreWindow( this);
	}

	/*
	 * @see jpos.PosDialog#myKeyPressed(java.awt.event.KeyEvent)
	 */
	protected boolean myKeyPressed( KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_F12)
		{
			bSearch.doClick();
			return true;
		}
		return false;
	}

	/*
	 * @see jpos.PosDialog#okDialog()
	 */
	public void okDialog()
	{
		bOk.doClick();
	}
	
	/*
	 * @see jpos.PosDialog#cancelDialog()
	 */
	public void cancelDialog()
	{
		bCancel.doClick();
	}
}
