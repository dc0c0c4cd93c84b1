/*
 * Builds the footer for the expense and withdrawal frames: Reset, Insert, Delete and Complete
 * buttons above a status bar. Each button handler asks the parent frame whether a user is logged
 * in and then delegates the action to the frame. Withdrawal frames hide Insert and Delete. On
 * expense frames, Complete first warns when the body's return amount is negative.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.ui.FormButton;

public class PaPCFoot extends JPanel
{
	GridBagLayout gridBagLayout	= new GridBagLayout();
	FormButton bInsert			= new FormButton(StoreParams.res.getString("Insert_new_expense_line"));
	FormButton bDelete			= new FormButton(StoreParams.res.getString("Delete_the_selected"));
	FormButton bComplete		= new FormButton(StatusBar.status_Complete);
	FormButton bVoid			= new FormButton(StoreParams.res.getString("Clear_the_current"));
	StatusBar statusBar			= new StatusBar();

    PosFrame parentfr;
    
	public PaPCFoot(PosFrame frParent)
	{
		try
		{
		    parentfr = frParent;
		    
			jbInit();
		}
		catch(Exception ex)
		{
			PosUtils.logError(ex);
		}
	}
	
	void jbInit() throws Exception
	{	
		bInsert.setText(StoreParams.res.getString("Insert_F5"));
		bInsert.addActionListener(new ActionListener()
		{
    		public void actionPerformed(ActionEvent e)
    		{
    			bInsert_actionPerformed(e);
    		}
		});
		
	    bDelete.setText(StoreParams.res.getString("F2_Delete"));
    	bDelete.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			bDelete_actionPerformed(e);
    		}
		});
    	
    	this.setLayout(gridBagLayout);
		
		bComplete.setText(StoreParams.res.getString("F9_Complete"));
		bComplete.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
    			bComplete_actionPerformed(e);
			}
		});
		
		bVoid.setText(StoreParams.res.getString("F3_Reset"));
		bVoid.addActionListener(new ActionListener()
		{
    		public void actionPerformed(ActionEvent e)
    		{
    			bVoid_actionPerformed(e);
    		}
		});
    	
		// Reset and Complete both take horizontal weight 1.0, anchored EAST and WEST, so the spare
		// width goes to the outer columns and the four buttons stay grouped in the middle.
		this.add(bVoid, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(bInsert, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(bDelete, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(bComplete, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		this.add(statusBar, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		
		// Withdrawal frames hide Insert and Delete, so the FrExpense cast in
		// bInsert_actionPerformed can only be reached through a visible button on a non-withdrawal
		// frame.
		if ((parentfr instanceof FrWithDrawal)) 
		{
	        bDelete.setVisible(false);
	        bInsert.setVisible(false);
		} 
	}
	
	void bVoid_actionPerformed(ActionEvent e)
	{
        if(parentfr.isLoggedIn(true))
        {
        	parentfr.voidTrans(true);
        }
	}

	void bDelete_actionPerformed(ActionEvent e)
	{
        if(parentfr.isLoggedIn(true))
        {
        	parentfr.delLines();
        }
	}

	void bInsert_actionPerformed(ActionEvent e)
	{
        if(parentfr.isLoggedIn(true))
        {
            ((FrExpense)parentfr).insertLine();
        }
	}

	void bComplete_actionPerformed(ActionEvent e)
	{
		if(parentfr instanceof FrExpense)
		{
			// The return field of the expense body is parsed; a negative value, such as "-5.00",
			// gives -5 and triggers an OK/Cancel warning. Cancel aborts completion, and OK
			// continues to the checks below.
			PosDouble expense = new PosDouble(((PaExpense)parentfr.paBody).tfReturn.getText());
			if(expense.doubleValue() < 0 && 
					DlgMessage.showMessage(parentfr, StoreParams.res.getString("Expense_greater_than_withdrawal"), StoreParams.res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION)
			{
				return;
			}
		}
		
        // Completion also requires the button to be enabled, so invoking the handler while the
        // button is disabled does nothing.
        if(bComplete.isEnabled() && parentfr.isLoggedIn(true))
        {
            parentfr.completeTrans();
        }
	}
}
