/*
 * Shows a countdown while the Zip service is polled on background threads, and closes once the
 * transaction leaves Pending. Each time the window is activated, a java.util.Timer starts ticking
 * every second. A tick updates the countdown label and checks the status once the last poll has
 * finished: Approved closes through okDialog, and any other non-Pending status closes through
 * cancelDialog. Otherwise the tick asks startPolling, on the event thread, to launch another poll.
 * A ReentrantLock makes polls, status checks and the reversal in cancelDialog take turns.
 * cancelDialog stops the timer, disables polling and requests a reversal unless the status is
 * Cancelled, Expired or Declined.
 */
package jpos.pay.zip;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.PosUtils;
import jpos.SP;
import jpos.pay.PayDialog;
import jpos.ui.LabelSubHeading;

@SuppressWarnings("serial")
public class DlgWaitingForConfirmation extends JDialog {
    
    protected JPanel panelAll = new JPanel();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private LabelSubHeading lWaitingForConfirmation = new LabelSubHeading();
    private LabelSubHeading lCountdown = new LabelSubHeading();
    
    /**
     * Set to true only by okDialog; the caller reads it through getResult after the modal
     * setVisible(true) returns.
     */
    protected boolean result = false;
    
    int kedCount = 0;
    
    protected static final int PAD0 = 0;
    protected static final int PAD1 = 5;
    protected static final int PAD2 = 10;
    protected static final int PAD3 = 20;

    Component initComp;
    
    private Timer timer;
    /**
     * Starts at 60 and drops by one per tick with a floor of 0; it is not reset when a new timer
     * starts on reactivation.
     */
    private int timeOutSecs = 60;
    
    ZipPay zipPay;
    ZipPayTran zipTran;
    /**
     * Taken by the polling thread, the timer thread and cancelDialog, so a status read or a
     * reversal never overlaps a poll in progress.
     */
    ReentrantLock lock = new ReentrantLock();
    /**
     * Cleared at the start of each poll and filled by PollRequestStatus, so it holds only the
     * latest poll's message.
     */
    StringBuilder retMessage = new StringBuilder();

    /**
     * A single instance is reused for every poll. enabled is cleared by cancelDialog to stop later
     * polls. finished starts true so the first poll can be launched, and it stays false while a
     * poll is running.
     */
    public class PollingRunnable implements Runnable {
        boolean enabled = true;
        boolean finished = true;
        
        @Override
        public void run() {
            if (!enabled) return;
            lock.lock();
            try {
                finished = false;
                retMessage.setLength(0);
                
                // The timer learns the outcome only by reading the status from zipTran after this
                // call has finished.
                zipPay.PollRequestStatus(zipTran, retMessage);
                
            } catch (Exception e) {
                PosUtils.logError(e);
            } finally {
                // Reset in finally, so a poll that throws still lets the next tick start another
                // one.
                finished = true;
                lock.unlock();
            }
        }
    }
    
    PollingRunnable polling;

    public DlgWaitingForConfirmation(PayDialog parent, String title, ZipPayTran zipTran) {
        // Modal: the caller's setVisible(true) blocks until okDialog or cancelDialog hides the
        // dialog.
        super(parent, title, true);
        zipPay = SP.sParams.getZipPay();
        this.zipTran = zipTran;
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() {
        panelAll.setLayout(gridBagLayout1);
        lWaitingForConfirmation.setText(SP.getRS("zippay_waiting_for_confirmation"));
        lCountdown.setText(String.valueOf(timeOutSecs));

        getContentPane().add(panelAll);
        panelAll.add(lWaitingForConfirmation, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD1, PAD3), 0, 0));
        panelAll.add(lCountdown, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD1, PAD3), 0, 0));
        
        // The window close button is routed to cancelDialog, so the reversal logic runs instead of
        // a plain hide.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
        	@Override public void windowClosing(WindowEvent e) {
        		cancelDialog();
        	}
        	// Activation can happen more than once; each time, any earlier timer is cancelled
        	// before a new one starts, so only one timer ticks at a time.
        	@Override public void windowActivated(WindowEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                    	if (timer != null) timer.cancel();
                    	timer = new Timer();
                        // First tick runs at once, then every 1000 ms.
                        timer.schedule( 
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                    	lCountdown.setText(String.valueOf(timeOutSecs));
                                    	getContentPane().repaint();
                                        // The first tick shows 60, the 61st shows 0, and later
                                        // ticks keep showing 0; reaching 0 does not by itself
                                        // close the dialog.
                                        if (timeOutSecs > 0) {
                                            timeOutSecs--;
                                        }
                                        
                                        // once the last poll has finished, close the dialog if the payment is no longer pending
                                        if (polling != null && polling.finished) {
                                            // polling is created only by startPolling, which
                                            // requires Pending, so this check is skipped until the
                                            // first poll has been launched.
                                            lock.lock();
                                            try {
                                                if (zipTran.getZipStatus() != ZipStatus.Pending) {
                                                    timer.cancel();
                                                    if (zipTran.getZipStatus() == ZipStatus.Approved) {
                                                        okDialog();
                                                    } else {
                                                        cancelDialog();
                                                    }
                                                    // Returning here skips scheduling another poll,
                                                    // because the timer has been cancelled and the
                                                    // dialog is closing.
                                                    return;
                                                }
                                            } finally {
                                                lock.unlock();
                                            }
                                        }
                                        
                                        // Queued on the event thread every tick; startPolling
                                        // launches a thread only when no poll is running and
                                        // polling is still enabled.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPolling();
                                            }
                                        });
                                    }
                                }, 
                                0,
                                1000
                        );
                    }
                });
        	}
        });

    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void setVisible(boolean visible) {
        // Centres the dialog on the screen each time it is shown or hidden.
        setLocationRelativeTo(null);
        super.setVisible(visible);
    }

    public void cancelDialog() {
    	// The timer is stopped first so no new tick can launch a poll. The lock then waits for any
    	// poll in progress to finish before polling is disabled and a reversal is considered.
    	if (timer != null) timer.cancel();
        lock.lock();
        try {
            if (polling != null) {
                polling.enabled = false;
            }
            
            // A reversal is requested for every other status, including Pending, Approved,
            // TimeOut, Unkonwn and null. A failed reversal is only logged, and the dialog still
            // closes with result false.
            if (zipTran.getZipStatus() != ZipStatus.Cancelled 
                    && zipTran.getZipStatus() != ZipStatus.Expired
                    && zipTran.getZipStatus() != ZipStatus.Declined) {

                // reverse transaction
                StringBuilder processMsg = new StringBuilder();
                try {
                    zipPay.ReversePaymentRequest(zipTran, processMsg);
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }
            
        } finally {
            lock.unlock();
        }
        
        result = false;
        setVisible(false);
    }

    public void okDialog() {
        result = true;
        setVisible(false);
    }

    public boolean getResult() {
        return result;
    }

    private void startPolling() {
        // Polls only while Pending. The runnable is created on first use, and each poll runs on a
        // new thread.
        if (zipTran.getZipStatus() == ZipStatus.Pending) {
            if (polling == null) {
                polling = new PollingRunnable();
            }
            if (polling.finished && polling.enabled) {
                new Thread(polling).start();
            }
        }
    }
    
    public String getPollingMessage() {
        // Text from the most recent poll; it is empty while a poll has just cleared it or before
        // any poll has run.
        return retMessage.toString();
    }
}
