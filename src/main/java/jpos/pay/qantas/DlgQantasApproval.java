/*
 * Shows a dialog that waits for a Qantas transaction's status to leave Created, polling in the
 * background and counting down to a timeout. When the window is activated, one timer checks the
 * status every 3.5 seconds and starts a polling thread, and a second timer ticks each second to
 * count down. Status changes and the countdown move the dialog between four modes, and each mode
 * rebuilds the content with its populate method. A ReentrantLock keeps the polling thread, the
 * status check and cancellation from overlapping. setTransaction and setRetTranP must be called
 * before the window is shown, and getResult is read after it hides.
 */
package jpos.pay.qantas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.pay.PayDialog;
import jpos.pay.RetTranP;
import jpos.ui.DialogButton;

public class DlgQantasApproval extends PayDialog {

    /**
     * Used for polling the transaction status and for cancelling it while still in Polling mode.
     */
    private Qantas qantas;
    private QantasTransaction qantasTransaction;
    /**
     * This starts in Polling to match the view jbInit builds, so the first
     * triggerModeChange(Polling) does nothing.
     */
    private Mode currentMode = Mode.Polling;

    private JLabel userPromptLabel = new JLabel();
    private JLabel timeoutPromptLine1 = new JLabel();
    private JLabel timeoutPromptLine2 = new JLabel();
    private JLabel successImage = new JLabel();
    private JLabel spinner = new JLabel();
    private JLabel timeoutText = new JLabel();
    private RetTranP retTranP;
    private DialogButton okButton;
    private DialogButton cancelButton;

    private double balanceDue;
    private String membershipNumber;

    private Timer pollingTimer;
    private Timer timeoutTimer;

    /**
     * Seconds left on the countdown. The default of 60 is replaced by the transaction's timeout in
     * setTransaction. The status check only runs while this is above 0.
     */
    private int timeOutSecs = 60;

    /**
     * Held during each pollForUpdate, during the timer's status read and during cancelDialog, so
     * status is never read or cancelled mid-update.
     */
    ReentrantLock lock = new ReentrantLock();

    StringBuilder retMessage = new StringBuilder();

    JPanel panelMain;
    JPanel panelWaitingConfirmation;
    JPanel panelReceivedConfirmation;
    JPanel panelTimeoutOccured;

    /**
     * Set to true only by okDialog. Cancel, timeout and earn-only all leave it false.
     */
    private boolean result;

    private PollingRunnable polling;

    /**
     * panelMain is added to the content pane before jbInit, because populateForPolling fills it.
     */
    public DlgQantasApproval(FrSales frame,String header) {
        super(frame, header);
        qantas = new Qantas();
        panelMain = new JPanel();
        getContentPane().add(panelMain);
        jbInit();
    }

    /**
     * Builds the polling view straight away. Neither timer starts until the window is first
     * activated.
     */
    public void jbInit() {
        getContentPane().setMinimumSize(new Dimension(400, 250));
        ImageIcon ico = new ImageIcon(SP.sParams.imagepath + "qantaslogo.png");
        setIconImage(ico.getImage());
        populateForPolling();
        setResizable(false);

        // Each activation cancels and restarts both timers. timeOutSecs is not reset, so the
        // countdown resumes from where it was.
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        if (pollingTimer != null) {
                            pollingTimer.cancel();
                        }

                        pollingTimer = new Timer();
                        // Runs on the timer thread right away and then every 3500 ms. When the
                        // last poll has finished and time remains, it reads the status under the
                        // lock. BurnSelected with selected value 0 goes to EarnOnly, BurnSelected
                        // with any other value goes to Success, and any other status that is not
                        // Created cancels the dialog. Otherwise it queues another startPolling.
                        pollingTimer.schedule(new TimerTask() {
                            public void run() {
                                // This is skipped before the first poll, when polling is still
                                // null, while a poll thread is running, and once the countdown
                                // reaches 0.
                                if (polling != null && polling.finished && timeOutSecs > 0) {
                                    lock.lock();
                                    try {
                                        if (qantasTransaction.getStatus() != QantasTransactionStatus.Created) {
                                            // Once a final status is seen, the timer is stopped
                                            // and return skips scheduling another poll.
                                            pollingTimer.cancel();
                                            SwingUtilities.invokeLater(new Runnable () {
                                                public void run() {
                                                    if (qantasTransaction.getStatus() == QantasTransactionStatus.BurnSelected) {
                                                        if (qantasTransaction.getSelectedValue() == 0) {
                                                            triggerModeChange(Mode.EarnOnly);
                                                        } else {
                                                            triggerModeChange(Mode.Success);
                                                        }
                                                        // Disabling the runnable stops any queued
                                                        // startPolling call from starting a new thread.
                                                        polling.enabled = false;
                                                    } else {
                                                        cancelDialog();
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    finally
                                    {
                                        lock.unlock();
                                    }

                                }
                                // Reached whenever no final status was seen. startPolling itself
                                // decides whether a thread actually starts.
                                SwingUtilities.invokeLater(new Runnable () {
                                    public void run() {
                                        startPolling();
                                    }
                                });
                            }
                        }, 0, 3500);

                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        // The countdown is only restarted in Polling mode, so activating the
                        // window over a result or timeout view leaves it stopped.
                        if (currentMode != Mode.Polling) return;

                        timeoutTimer = new Timer();
                        // Each tick shows the current value and then decrements it. Once it shows
                        // 0, the same tick switches to Timeout if still polling. For example, with
                        // a timeout of 3 the ticks show 3, 2, 1, 0 and Timeout starts on the
                        // fourth tick, about 3 seconds in.
                        timeoutTimer.schedule(new TimerTask() {
                            public void run() {
                                SwingUtilities.invokeLater(new Runnable () {
                                    public void run() {
                                        timeoutText.setText(String.valueOf(timeOutSecs));
                                        getContentPane().repaint();
                                        if (timeOutSecs > 0) {
                                            timeOutSecs--;
                                        } else {
                                            if (currentMode == Mode.Polling) {
                                                triggerModeChange(Mode.Timeout);
                                                polling.enabled = false;
                                            }
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                    }
                });
            }
        });

    }

    /**
     * Runs one poll per thread start. finished is false only while pollForUpdate is running. Once
     * enabled is false nothing in this class sets it back to true.
     */
    public class PollingRunnable implements Runnable {
        boolean enabled = true;
        boolean finished = true;


        public void stopPolling() {
            enabled = false;
        }

        public void run() {
            if (enabled) {
                lock.lock();
                 try {
                    finished = false;
                    // The shared message buffer is cleared before each poll.
                    retMessage.setLength(0);
                    qantas.pollForUpdate(frSales, qantasTransaction);
                } catch (Exception e) {
                    // Poll failures are only logged, so the timer keeps scheduling further polls.
                    PosUtils.logError(e);
                } finally {
                    // finished is reset in finally, so a poll that throws does not block later
                    // polls.
                    finished = true;
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Creates the runnable on first use and starts a new thread only while the status is Created,
     * the previous run has finished and polling is still enabled.
     */
    private void startPolling() {
        if (qantasTransaction.getStatus() == QantasTransactionStatus.Created) {
            if (polling == null) {
                polling = new PollingRunnable();
            }
            if (polling.finished) {
                if (polling.enabled) new Thread(polling).start();
            }
        }
    }

    /**
     * Rebuilds the waiting view. The countdown text and the spinner share grid cell (0,0), so they
     * are drawn over each other.
     */
    private void populateForPolling() {
        panelMain.removeAll();
        panelWaitingConfirmation = new JPanel(new GridBagLayout());
        panelMain.add(panelWaitingConfirmation, new GridBagConstraints(0, 0, 1, 1, 0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));

        spinner.setIcon(new ImageIcon(SP.sParams.imagepath + "loading_spinner.gif"));
        spinner.setHorizontalAlignment(SwingConstants.CENTER);
        userPromptLabel = new JLabel(SP.getRS("qantas_user_prompt_label"));
        // Built from the current timeOutSecs. Because jbInit runs in the constructor, before
        // setTransaction, this first shows 60 until the first countdown tick replaces the text.
        timeoutText = new JLabel(String.valueOf(timeOutSecs));

        cancelButton = new DialogButton("");
        cancelButton.setText(SP.getRS("Cancel"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // result is cleared before cancelDialog, which also clears it.
                result = false;
                cancelDialog();
            }
        });

        panelWaitingConfirmation.add(timeoutText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelWaitingConfirmation.add(spinner, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelWaitingConfirmation.add(userPromptLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelWaitingConfirmation.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        // Cancel is the only focusable control in this view.
        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(cancelButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Stops the countdown and shows the burn confirmation. OK calls okDialog, which applies the
     * selected value.
     */
    private void populateForSuccess()
    {
        timeoutTimer.cancel();
        panelMain.removeAll();
        panelReceivedConfirmation = new JPanel(new GridBagLayout());
        panelMain.add(panelReceivedConfirmation, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));

        successImage.setIcon(new ImageIcon(SP.sParams.imagepath + "success.png"));
        successImage.setHorizontalAlignment(SwingConstants.CENTER);
        successImage.setSize(150, 150);
        // A new label replaces the field's previous instance, since panelMain.removeAll already
        // dropped the old one.
        userPromptLabel = new JLabel(SP.getRS("qantas_user_selected_burn_label"));

        okButton = new DialogButton("");
        okButton.setText(SP.getRS("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        panelReceivedConfirmation.add(successImage, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelReceivedConfirmation.add(userPromptLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 5), 0, 0));
        panelReceivedConfirmation.add(okButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 5), 0, 0));

        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(okButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);

        getContentPane().repaint();
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Same layout as the success view, but OK calls earnOnlyDialog, which clears the EFT
     * transaction and leaves result false.
     */
    private void populateForEarnOnly()
    {
        timeoutTimer.cancel();
        panelMain.removeAll();
        panelReceivedConfirmation = new JPanel(new GridBagLayout());
        panelMain.add(panelReceivedConfirmation, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));

        successImage.setIcon(new ImageIcon(SP.sParams.imagepath + "success.png"));
        successImage.setHorizontalAlignment(SwingConstants.CENTER);
        successImage.setSize(150, 150);
        userPromptLabel = new JLabel(SP.getRS("qantas_earn_only_selected"));

        okButton = new DialogButton("");
        okButton.setText(SP.getRS("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                earnOnlyDialog();
            }
        });

        panelReceivedConfirmation.add(successImage, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelReceivedConfirmation.add(userPromptLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 5), 0, 0));
        panelReceivedConfirmation.add(okButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 5), 0, 0));

        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(okButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);

        getContentPane().repaint();
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Shows the timeout view. Its button reads OK but runs cancelDialog, and because the mode is
     * then Timeout, the remote cancel is skipped.
     */
    private void populateForTimeout(){
        panelMain.removeAll();
        panelTimeoutOccured = new JPanel(new GridBagLayout());
        panelMain.add(panelTimeoutOccured, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));

        successImage.setIcon(new ImageIcon(SP.sParams.imagepath + "Timeout.png"));
        successImage.setHorizontalAlignment(SwingConstants.CENTER);
        successImage.setSize(150, 150);

        timeoutPromptLine1 = new JLabel(SP.getRS("qantas_error_timeout"));
        timeoutPromptLine2 = new JLabel(SP.getRS("qantas_error_tryagain"));

        cancelButton = new DialogButton("");
        cancelButton.setText(SP.getRS("OK"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        panelTimeoutOccured.add(successImage, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelTimeoutOccured.add(timeoutPromptLine1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panelTimeoutOccured.add(timeoutPromptLine2, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        // Placed in grid row 4 and row 3 is empty; GridBagLayout gives empty rows no height, so
        // the button sits directly below the second line.
        panelTimeoutOccured.add(cancelButton, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        setFocusCycleRoot(true);
        Vector<Component> tabOrder = new Vector<Component>();
        tabOrder.add(cancelButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabOrder);
        setFocusTraversalPolicy(ftp);

        getContentPane().repaint();
        pack();
        PosUtils.centreWindow(this);
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String number) {
        membershipNumber = number;
    }

    public Mode getMode() {
        return currentMode;
    }

    /**
     * This only records the mode. triggerModeChange is what also rebuilds the view.
     */
    public void setMode(Mode newMode)
    {
        currentMode = newMode;
    }

    /**
     * Asking for the current mode does nothing, so a view is never rebuilt twice. Timeout falls
     * into default, which just returns.
     */
    public void triggerModeChange(Mode mode)
    {
        if (currentMode == mode) return;

        setMode(mode);
        switch(currentMode)
        {
            case Polling:
                populateForPolling();
                return;
            case Success:
                populateForSuccess();
                return;
            case EarnOnly:
                populateForEarnOnly();
                return;
            case Timeout:
                populateForTimeout();
            default:
                return;
        }
    }

    public double getBalanceDue() {
        return balanceDue;
    }

    public void setBalanceDue(double balanceDue) {
        this.balanceDue = balanceDue;
    }

    public void setRetTranP(RetTranP pRetTranP){
        retTranP = pRetTranP;
    }

    public QantasTransaction getTransaction() {
        return qantasTransaction;
    }

    /**
     * The countdown is taken from the transaction here. It must be set before the window is
     * activated, because both timer tasks and startPolling dereference it.
     */
    public void setTransaction(QantasTransaction tran) {
        qantasTransaction = tran;
        timeOutSecs = tran.getTimeout();

    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * The button is disabled and both timers are stopped first, so no new check or poll is
     * scheduled. It then waits for the lock, so any poll in flight finishes before the EFT
     * transaction is cleared. The remote cancel is requested only in Polling mode, and its errors
     * are logged and do not stop the dialog from closing.
     */
    public void cancelDialog() {
        cancelButton.setEnabled(false);
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        lock.lock();

        try {
            if(polling != null)
            {
                polling.enabled = false;
            }
            retTranP.setEFTTran(null);
            try
            {
                if (currentMode == Mode.Polling)
                {
                    qantas.cancelTransaction(frSales, qantasTransaction);
                }
            } catch (Exception e)
            {
                PosUtils.logError(e.getMessage());
            }

        } finally {
            lock.unlock();
        }

        result = false;
        setVisible(false);
    }

    /**
     * Replaces the RetTranP amount with the value chosen on the Qantas side and marks the dialog
     * as accepted.
     */
    public void okDialog() {
        retTranP.setAmount(qantasTransaction.getSelectedValue());
        result = true;
        setVisible(false);
    }

    /**
     * For the caller this looks like a cancel (no EFT transaction and result false), but no cancel
     * request is sent to Qantas.
     */
    public void earnOnlyDialog() {
        retTranP.setEFTTran(null);
        result  = false;
        setVisible(false);
    }

    public boolean getResult() {
        return result;
    }

    protected boolean myKeyPressed(KeyEvent k) {
        return false;
    }

    /**
     * Polling is the initial mode. Success and EarnOnly are entered from a BurnSelected status,
     * and Timeout when the countdown runs out.
     */
    private enum Mode {
        Polling,
        Success,
        EarnOnly,
        Timeout,
    }
}
