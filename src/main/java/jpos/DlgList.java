/*
 * Builds a modal single-choice list: the constructor builds the list from the values, lays it out
 * and highlights the initial value. showDialog then shows the dialog, which blocks until OK or
 * Cancel disposes it, and returns the result field. OK, a double-click on a row and okDialog all
 * run the OK button's listener. Cancel and cancelDialog leave the result null. Note that
 * showDialog takes message before title while the constructor takes title first; showDialog passes
 * them in the constructor's order.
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
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

/**
 * Dialog to pick one value from a list
 */
public class DlgList extends PosDialog
{
	/**
	 * Normal dialog width; the list's scroll pane is 100 pixels narrower.
	 */
	private static final int WIDTH = 350;
	/**
	 * Width used when extraWide is true.
	 */
	private static final int EXTRA_WIDE_WIDTH = 550;
	/**
	 * Height of the main panel; the list takes whatever height is left.
	 */
	private static final int HEIGHT = 400;

	/**
	 * Stays null unless OK was pressed; showDialog returns it after the dialog closes.
	 */
	private Object result = null;
	private int width;
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private GridBagLayout gridBagLayoutButtons = new GridBagLayout();
	private JPanel panel = new JPanel();
	private JPanel panelButtons = new JPanel();
	private LabelSubHeading labelMessage = new LabelSubHeading();
	private TouchList<Object> list = null;
	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private PosScrollPane scrollPane = null;

	/**
	 * @param frame
	 * @param title
	 * @param message - message to display above the list
	 * @param selectionValues - values to choose from
	 * @param initialSelectionValue - value to have highlighted
	 * @param extraWide - make the dialog wider for long values
	 */
	public DlgList(PosFrame frame, String title, String message, Object[] selectionValues, Object initialSelectionValue, boolean extraWide)
	{
		super(frame, title, true);
		width = extraWide ? EXTRA_WIDE_WIDTH : WIDTH;
		// Made before jbInit because jbInit wraps this list in the scroll pane and wires listeners
		// to it.
		list = new TouchList<Object>(selectionValues);
		try
		{
			jbInit();
			labelMessage.setText(message);
			// Done after layout; the true argument asks the list to scroll so the initial value is
			// visible.
			list.setSelectedValue(initialSelectionValue, true);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Show the list dialog
	 * @return the selected value, or null if cancelled
	 */
	public static Object showDialog(PosFrame frame, String message, String title, Object[] selectionValues, Object initialSelectionValue)
	{
		return showDialog(frame, message, title, selectionValues, initialSelectionValue, false);
	}

	/**
	 * Show the list dialog
	 * @return the selected value, or null if cancelled
	 */
	public static Object showDialog(PosFrame frame, String message, String title, Object[] selectionValues, Object initialSelectionValue, boolean extraWide)
	{
		// Title and message are passed in the constructor's order, the reverse of this method's
		// parameters.
		DlgList dialog = new DlgList(frame, title, message, selectionValues, initialSelectionValue, extraWide);
		// The dialog is modal, so this call returns only after OK or Cancel has disposed it.
		dialog.setVisible(true);
		return dialog.result;
	}

	private void jbInit() throws Exception
	{
		panel.setLayout(gridBagLayout);
		panelButtons.setLayout(gridBagLayoutButtons);
		// Only one row can be chosen, so getSelectedValue gives the single answer.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane = new PosScrollPane(list);

		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Whatever is highlighted when OK is pressed becomes the result.
				result = list.getSelectedValue();
				dispose();
			}
		});

		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = null;
				dispose();
			}
		});

		list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click accepts the clicked row, through the same listener as OK.
				if (e.getClickCount() > 1)
					bOk.doClick();
			}
		});

		// The scroll pane is 100 pixels narrower than the panel, 250 or 450 wide. Its 100 pixel
		// height is only a floor: its weights and BOTH fill let it take the rest of the 400 pixel
		// panel height.
		scrollPane.setMinimumSize(new Dimension(width - 100, 100));
		scrollPane.setPreferredSize(new Dimension(width - 100, 100));
		panel.setMinimumSize(new Dimension(width, HEIGHT));
		panel.setPreferredSize(new Dimension(width, HEIGHT));
		getContentPane().add(panel);
		panel.add(labelMessage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 1));
		panel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
									,GridBagConstraints.CENTER, GridBagConstraints.BOTH
									,new Insets(5, 5, 5, 5), 0, 1));
		panel.add(panelButtons, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
									,GridBagConstraints.SOUTH, GridBagConstraints.NONE
									,new Insets(0, 0, 0, 0), 0, 0));
		panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 0));
		panelButtons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
									,GridBagConstraints.CENTER, GridBagConstraints.NONE
									,new Insets(5, 5, 5, 5), 0, 0));

		// Setup Focus working
		setFocusCycleRoot(true);
		// Tab moves from the list to OK to Cancel and then back to the list.
		Vector<Component> v = new Vector<Component>();
		v.add(list);
		v.add(bOk);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);

		// Packed after all parts are added, so the preferred sizes set above decide the dialog
		// size.
		pack();
		PosUtils.centreWindow(this);
	}

	protected boolean myKeyPressed(KeyEvent e)
	{
		// No keys are handled here; false is returned for all of them.
		return false;
	}

	public void okDialog()
	{
		bOk.doClick();
	}

	public void cancelDialog()
	{
		// Sets the result to null through the Cancel listener.
		bCancel.doClick();
	}
}
