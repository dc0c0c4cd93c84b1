/*
 * Shows a modal countdown dialog while an Openpay order awaits confirmation, polling the order
 * status in the background and closing with a true or false result. Activating the window starts a
 * once-per-second timer that refreshes the countdown, gives up after 300 seconds, and judges the
 * transaction's order and plan status when no poll is running. Each tick also asks the event
 * thread to run the polling runnable on a new thread, which waits until its next due time and then
 * requests the order status. The shared lock keeps status checks, polls and the cancel request
 * from overlapping.
 */
package jpos.pay.openpay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.PosUtils;
import jpos.SP;
import jpos.pay.PayDialog;
import jpos.pay.RetTranP;
import jpos.pay.openpay.Openpay.OrderStatus;
import jpos.pay.openpay.Openpay.PlanStatus;
import jpos.pay.openpay.Openpay.PollingBy;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class DlgWaitingForConfirmationOpenpay extends JDialog
{
	protected JPanel	panelAll		= new JPanel();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private LabelSubHeading lWaitingForConfirmation = new LabelSubHeading();
	private LabelSubHeading lCountdown = new LabelSubHeading();
	private DialogButton cancelButton = new DialogButton("");
	
	/**
	 * Read through getResult after the modal setVisible returns; okDialog sets it true and
	 * cancelDialog sets it false.
	 */
	protected boolean result = false;
	int kedCount = 0;
	
	protected static final int PAD0	= 0;
	protected static final int PAD1	= 5;
	protected static final int PAD2	= 10;
	protected static final int PAD3	= 20;
	
	Component initComp;
	
	private Timer timer;
	private long timeOutSecs;
	private LocalTime startTime;
	private LocalTime endTime;
	/**
	 * When the polling thread may send its next request: 15 seconds after start for the first,
	 * then 5 seconds after each request; both cancel paths set it to now to end the wait early.
	 */
	private LocalTime nextPollTime;
	Duration durationLeft;
	
	Openpay openpay;
	OpenpayTran openpayTran;
	RetTranP retTranP;
	/**
	 * Held for a whole poll cycle and around every status check and cancel request; being
	 * reentrant, cancelDialog can take it again when the timer task that already holds it calls
	 * it.
	 */
	ReentrantLock lock = new ReentrantLock();
	StringBuilder retMessage = new StringBuilder();
	PollingRunnable polling;
	
	
	/**
	 * One instance is reused for every poll; each thread start runs one wait-then-request cycle.
	 */
	public class PollingRunnable implements Runnable 
	{

		/**
		 * cancelDialog clears enabled to stop later cycles; finished is false only while a cycle
		 * runs, and both startPolling and the timer read it.
		 */
		boolean enabled = true;
		boolean finished = true;
		
		public PollingRunnable(LocalTime sTime)
		{
			nextPollTime = sTime.plusSeconds(15);
		}
		
	    public void run() 
	    {
	    	if (enabled)
	    	{
	    		lock.lock();
	    		
	    		try 
	    		{
	    			finished = false;
	    			
	    			// Cleared first so getPollingMessage reflects only this poll.
	    			retMessage.setLength(0); 
	    			// busy-wait until the next poll is due (or cancel moves it to now)
	    			while(LocalTime.now().isBefore(nextPollTime)) 
	    			{ 
	    			} 
	    			
	    			// No request is sent after the 300-second deadline.
	    			if (endTime.isAfter(LocalTime.now()))
	    			{
	    				openpay.GetOrderStatusRequest(retTranP, PollingBy.OrderId , retMessage);
	    				// The next wait is measured from when this request returns.
	    				nextPollTime = LocalTime.now().plusSeconds(5);
	    			}
				} 
	    		catch (Exception e) 
				{
					// Failures are only logged; finished is reset in finally so a later tick can
					// start another cycle.
					PosUtils.logError(e);
				}
				finally
				{
					finished = true;
					lock.unlock();
				}
	    	}
	    }  
	}
	
	public DlgWaitingForConfirmationOpenpay(PayDialog parent, String title, RetTranP retTranP)
	{
		// Modal, so setVisible(true) blocks the caller until okDialog or cancelDialog hides the
		// dialog.
		super(parent, title, true);
		openpay = SP.sParams.getOpenpay();
		openpayTran = (OpenpayTran) retTranP.getETran();
		this.retTranP = retTranP;
		
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}	
	
	
	private void jbInit()
	{
		panelAll.setLayout(gridBagLayout1);
		lWaitingForConfirmation.setText(SP.getRS("openpay_waiting_for_confirmation"));
		lCountdown.setText(String.valueOf(timeOutSecs));
		cancelButton.setText("Cancel");
		
		getContentPane().add(panelAll);
		panelAll.add(lWaitingForConfirmation, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
		panelAll.add(lCountdown, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
		panelAll.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
		
		// The 300-second window starts when the dialog is built, not when it is shown.
		startTime = LocalTime.now();
		endTime = startTime.plusSeconds(300);
		durationLeft = Duration.between(startTime, endTime);
		timeOutSecs = durationLeft.getSeconds();

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Moving the poll time to now ends a busy-waiting poll, so cancelDialog gets the
				// lock sooner.
				nextPollTime = LocalTime.now();
				cancelDialog();
			}
		}); 
		
		// Closing the window goes through cancelDialog, so the cancel request is still sent.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				nextPollTime = LocalTime.now();
				cancelDialog();
			}

			public void windowActivated(WindowEvent e)
			{
				SwingUtilities.invokeLater(new Runnable() 
				{
		            public void run() 
		            {                 	
		                // Each activation replaces the previous timer, so only one countdown runs.
		                if (timer != null)
		                	timer.cancel();
		                timer = new Timer();
		                timer.schedule(new TimerTask()
		                {
		                    @Override
		                    public void run() 
		                    {
 
		                    	// Shows the seconds computed on the previous tick, e.g. 299
		                    	// becomes 04:59.
		                    	String timestring = String.format("%02d:%02d",timeOutSecs / 60, timeOutSecs % 60);
		                    	lCountdown.setText(String.valueOf(timestring));
		                        getContentPane().repaint();
		                        
		                        if (endTime.isAfter(LocalTime.now()))
				    			{
		                        	// getSeconds drops the fraction, so 299.6 seconds left counts
		                        	// as 299.
		                        	durationLeft = Duration.between(LocalTime.now(), endTime);
				    				timeOutSecs = durationLeft.getSeconds();
				    			}
		                        else
		                        	cancelDialog();
		                        
		                        if ((polling != null) && (polling.finished)) 
		                        {
		                        	lock.lock();
		                        	
		                        	try
		                        	{
		                        		// Keeps waiting while nothing is Refused or Expired and
		                        		// the order is Received or the plan NotProcessed or
		                        		// BeingProcessed; any other state ends the dialog, with OK
		                        		// only for an Approved order and an Active plan, e.g.
		                        		// Refused leads to cancelDialog.
		                        		if ((openpayTran.getOpenpayStatus().OrderStatus != OrderStatus.Refused) && (openpayTran.getOpenpayStatus().PlanStatus != PlanStatus.Expired) &&
		                        				((openpayTran.getOpenpayStatus().OrderStatus == OrderStatus.Received) || (openpayTran.getOpenpayStatus().PlanStatus == PlanStatus.NotProcessed)  ||
		                        				(openpayTran.getOpenpayStatus().PlanStatus == PlanStatus.BeingProcessed)))
		    	    	    			{
		    	    	    			}	
		                        		else
		                        		{
			                        		timer.cancel();
	
			                        		if ((openpayTran.getOpenpayStatus().OrderStatus == OrderStatus.Approved) && (openpayTran.getOpenpayStatus().PlanStatus == PlanStatus.Active))
			                        			okDialog();
			                        		else
			                        			cancelDialog();	
			                        		// Skips scheduling another poll once a final state is
			                        		// seen.
			                        		return;
		                        		}
		                        	}
		                        	finally
		                        	{
		                        		lock.unlock();	
		                        	}
		                        }
		                        
		                        SwingUtilities.invokeLater(new Runnable() 
				                {
				                    public void run() 
				                    {
				                    	startPolling(startTime);
				                    }
				                });
		                     }
		                }, 0, 1000);
		            }
					
		        });
			}
		});
	}
	
	public void dispose()
	{
		super.dispose();
	}
	
	public void setVisible(boolean visible)
	{
		setLocationRelativeTo(null);
		super.setVisible(visible);
	}
	
	public void cancelDialog()
	{
		// Stops later ticks first, so none can reach okDialog or start a poll.
		if (timer != null)
        	timer.cancel(); 
		
		lock.lock();
		
		try
		{
			if (polling != null)
				polling.enabled = false;
			
			// True unless the order is Received and the plan Expired; only that pair skips the
			// cancel request.
			if ((openpayTran.getOpenpayStatus().OrderStatus != OrderStatus.Received) 
					|| (openpayTran.getOpenpayStatus().PlanStatus != PlanStatus.Expired) 
					|| (openpayTran.getOpenpayStatus().OrderStatus == null && openpayTran.getOpenpayStatus().PlanStatus == null))
			{
				StringBuilder processMsg = new StringBuilder();
            	try
            	{
            		// A failed cancel request is logged and the dialog still closes with a false
            		// result.
            		openpay.CancelPaymentRequest(retTranP, processMsg);
            	}
            	catch (Exception e)
            	{
            		PosUtils.logError(e);
            	}
			}
		}
		finally
		{
			lock.unlock();
		}
		
		result = false;
		setVisible(false);
	}
	
	public void okDialog()
	{
		result = true;
		setVisible(false);
	}
	
	public boolean getResult()
	{
		return result;
	}
	
	private void startPolling(LocalTime sTime) 
	{
		// Polls only while the order is Received or has no status yet.
		if ((openpayTran.getOpenpayStatus().OrderStatus == OrderStatus.Received) || (openpayTran.getOpenpayStatus().OrderStatus == null))
		{
			if (polling == null)
			{
				polling = new PollingRunnable(sTime);	
			}
			// Starts a thread only if the previous cycle has finished and cancel has not disabled
			// polling.
			if (polling.finished && polling.enabled)
			{
				new Thread(polling).start();
			}
		}
    }
	
	public String getPollingMessage()
	{
		// Reads the buffer without taking the lock, so it returns whatever the latest poll wrote.
		return retMessage.toString();
	}
}
