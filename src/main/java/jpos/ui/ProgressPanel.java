/*
 * Ties a JProgressBar to a SwingWorker's progress property and offers a cancel button. The call
 * order is executeTask, which resets, attaches the listener, enables the button and starts the
 * worker; then markAsFinished, usually from the worker's done(), which detaches the listener and
 * colours the bar. The task field holds the current worker, and reset and cancelTask read it.
 * reset detaches the worker and returns the bar to empty green with the button disabled.
 */
package jpos.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import jpos.SP;

/**
 * Progress bar with an abort button for a background task (SwingWorker).
 * The bar follows the task's progress property (0 - 100). When verbose, the
 * percentage is written on the bar.
 */
public class ProgressPanel extends JPanel {

    private boolean verbose;
    private JProgressBar progressBar = new JProgressBar(0, 100);
    private DialogButton abortButton = new DialogButton("");
    private SwingWorker<?, ?> task;
    /**
     * A single listener instance is kept so the same object can be removed from the worker later.
     */
    private PropertyChangeListener progressListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("progress".equals(evt.getPropertyName())) {
                // SwingWorker reports progress as an int from 0 to 100, boxed, matching the bar's
                // range.
                progressBar.setValue((Integer) evt.getNewValue());
            }
        }
    };

    public ProgressPanel(boolean verbose) {
        super(new GridBagLayout());
        this.verbose = verbose;
        init();
    }

    private void init() {
        progressBar.setFont(Fonts.PlainText);
        progressBar.setStringPainted(verbose);
        // Keeps the default preferred width but matches the button height so the two line up.
        progressBar.setPreferredSize(new Dimension(progressBar.getPreferredSize().width, UIConstants.BUTTON_HEIGHT));
        progressBar.setForeground(Colours.PROGRESS_GREEN);

        abortButton.setText(SP.getRS("Cancel"));
        abortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelTask();
            }
        });

        // weightx 1 with horizontal fill gives the bar all spare width; the button keeps its
        // natural size.
        add(progressBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        add(abortButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        // Starts with the button disabled, because no task exists yet.
        reset();
    }

    public Component getAbortButton() {
        return abortButton;
    }

    /**
     * Starts the task, following its progress until it finishes.
     * The task's done() should call markAsFinished.
     */
    public void executeTask(SwingWorker<?, ?> worker) {
        // Detaches any previous worker first, so a leftover worker can no longer move the bar.
        reset();
        task = worker;
        task.addPropertyChangeListener(progressListener);
        abortButton.setEnabled(true);
        task.execute();
    }

    /**
     * Asks the running task to stop.
     */
    public void cancelTask() {
        if (task != null && !task.isDone()) {
            // Passing true lets the worker's thread be interrupted; a finished task is not
            // cancelled, but the button is disabled in either case.
            task.cancel(true);
        }
        abortButton.setEnabled(false);
    }

    /**
     * Shows the outcome: a full green bar on success, red on failure.
     */
    public void markAsFinished(boolean success) {
        abortButton.setEnabled(false);
        if (task != null) {
            task.removePropertyChangeListener(progressListener);
        }
        if (success) {
            // Fills the bar, since the last reported progress may be below 100.
            progressBar.setValue(progressBar.getMaximum());
            progressBar.setForeground(Colours.PROGRESS_GREEN);
        } else {
            progressBar.setForeground(Colours.RED);
            // The text is replaced only when verbose, because only then is string painting on.
            if (verbose && task != null && task.isCancelled()) {
                progressBar.setString(SP.getRS("Cancelled"));
            }
        }
    }

    public void reset() {
        if (task != null) {
            task.removePropertyChangeListener(progressListener);
            task = null;
        }
        progressBar.setValue(0);
        // A null string makes the bar paint its percentage again instead of a leftover
        // "Cancelled".
        progressBar.setString(null);
        progressBar.setForeground(Colours.PROGRESS_GREEN);
        abortButton.setEnabled(false);
    }
}
