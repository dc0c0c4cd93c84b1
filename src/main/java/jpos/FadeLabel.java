package jpos;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Label that fades in and out. It starts hidden (fully transparent).
 */
public class FadeLabel extends JLabel {

    private static final int DEFAULT_REFRESH_MILLIS = 40;

    private float alpha = 0f;
    private float target = 0f;
    private float step;
    private Timer timer;
    private String toolTipMessage;

    /**
     * @param fadeMillis time a full fade in or out takes
     */
    public FadeLabel(int fadeMillis) {
        this(fadeMillis, DEFAULT_REFRESH_MILLIS);
    }

    /**
     * @param fadeMillis time a full fade in or out takes
     * @param refreshMillis time between two steps of the fade
     */
    public FadeLabel(int fadeMillis, int refreshMillis) {
        super();
        // Fraction of full opacity per tick: a 400 ms fade at 40 ms refresh gives 0.1, so ten
        // ticks. A fadeMillis of zero or less jumps in one tick, and the step never exceeds 1.
        step = fadeMillis > 0 ? Math.min(1f, (float) refreshMillis / fadeMillis) : 1f;
        timer = new Timer(refreshMillis, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clamping to the target makes alpha land exactly on it, which the equality test
                // below needs to stop the timer.
                if (alpha < target) {
                    alpha = Math.min(target, alpha + step);
                } else {
                    alpha = Math.max(target, alpha - step);
                }
                if (alpha == target) {
                    timer.stop();
                    updateToolTip();
                    // fadeFinished runs once per fade that ran. It is not called when fadeTo asks
                    // for the alpha the label already has.
                    fadeFinished(alpha > 0f);
                }
                repaint();
            }
        });
        timer.setRepeats(true);
        timer.setCoalesce(true);
    }

    public void fadeIn() {
        fadeTo(1f);
    }

    public void fadeOut() {
        fadeTo(0f);
    }

    private void fadeTo(float value) {
        target = value;
        updateToolTip();
        // A new target during a fade turns the running timer around from the current alpha; no
        // second timer is started.
        if (alpha != target && !timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Called when a fade has finished.
     * @param shown true when the label is now fully shown, false when it is hidden
     */
    protected void fadeFinished(boolean shown) {
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Sets the tool tip, which is only given while the label is shown.
     */
    public void setToolTipMessage(String message) {
        toolTipMessage = message;
        updateToolTip();
    }

    private void updateToolTip() {
        // The tool tip follows the target, not alpha: it appears as a fade in starts and goes as a
        // fade out starts.
        if (target > 0f && toolTipMessage != null && toolTipMessage.length() > 0) {
            setToolTipText(toolTipMessage);
        } else {
            setToolTipText(null);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (alpha <= 0f) {
            return;
        }
        // A copy of the Graphics takes the composite, so the caller's Graphics keeps its own
        // composite.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paintComponent(g2);
        g2.dispose();
    }
}
