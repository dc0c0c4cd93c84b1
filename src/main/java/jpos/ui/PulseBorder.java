package jpos.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Glow border that pulses: the glow fades in and out a number of times a
 * minute to draw attention to the panel.
 */
public class PulseBorder extends GlowBorder {

    private static final int REFRESH_MILLIS = 40;

    private double pulsesPerMinute = 0.0;
    private double level = 0.0;
    private long startTime;
    private Timer timer;
    private JPanel parent;

    public PulseBorder(JPanel parent, int maxThickness) {
        super(parent, maxThickness);
        this.parent = parent;
        timer = new Timer(REFRESH_MILLIS, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Period of one pulse, e.g. 30 pulses a minute gives 2000 ms. pulse() starts the
                // timer only with a positive rate.
                double periodMillis = 60000.0 / pulsesPerMinute;
                double phase = ((System.currentTimeMillis() - startTime) % periodMillis) / periodMillis;
                // Raised cosine: 0 at the start of a period, 1 halfway, back to 0 at the end.
                // Example: 500 ms into a 2000 ms period, phase is 0.25 and level is 0.5.
                level = 0.5 - 0.5 * Math.cos(2 * Math.PI * phase);
                repaintParent();
            }
        });
        timer.setRepeats(true);
        timer.setCoalesce(true);
    }

    public double getPulsesPerMinute() {
        return pulsesPerMinute;
    }

    /**
     * Starts pulsing, or changes the rate if already pulsing.
     */
    public void pulse(int pulsesPerMinute) {
        if (pulsesPerMinute <= 0) {
            stopPulse(false);
            return;
        }
        // Repeated calls with the same rate while pulsing leave the phase alone, so the glow does
        // not jump back to zero.
        if (this.pulsesPerMinute != pulsesPerMinute || !timer.isRunning()) {
            this.pulsesPerMinute = pulsesPerMinute;
            // A new pulse starts from no glow.
            startTime = System.currentTimeMillis();
            timer.start();
        }
    }

    /**
     * Stops pulsing.
     * @param keepGlow true to leave the glow fully on, false to take it away
     */
    public void stopPulse(boolean keepGlow) {
        timer.stop();
        pulsesPerMinute = 0.0;
        level = keepGlow ? 1.0 : 0.0;
        repaintParent();
    }

    /**
     * Stops the pulse timer for good.
     */
    public void close() {
        // Unlike stopPulse, this leaves level as it is and does not repaint, so the glow stays at
        // its last strength.
        timer.stop();
        pulsesPerMinute = 0.0;
    }

    @Override
    public Color transformColour(Color colour) {
        Color c = super.transformColour(colour);
        // Scales the glow's alpha by the pulse level, e.g. alpha 200 at level 0.5 becomes 100.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(c.getAlpha() * level));
    }

    private void repaintParent() {
        if (parent != null) {
            parent.repaint();
        }
    }
}
