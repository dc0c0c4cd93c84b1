/*
 * Shows a coloured message that fades in and out using FadeLabel's alpha. Each show sets the text
 * and colour, relayouts the parent, notifies listeners with onShow and fades in. It also restarts
 * a one-shot timer whose expiry starts the fade-out, and onHide fires when that fade-out
 * completes. Painting fills a translucent rounded box at the current alpha and then lets the
 * superclass draw the label.
 */
package jpos.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

import jpos.FadeLabel;
import jpos.FadeListener;
import jpos.PaHead;

/**
 * Message that fades in over the screen header, stays for a few seconds and
 * fades out again. Green for success, red for errors.
 */
public class NotificationLabel extends FadeLabel {

    /**
     * The timer is restarted together with fadeIn, so this duration includes the fade-in time.
     */
    private static final int DISPLAY_MILLIS = 4000;
    /**
     * Corner arc diameter for both the fill and the outline.
     */
    private static final int ARC = 10;

    private EventListenerList fadeListeners = new EventListenerList();
    private Timer hideTimer;

    /**
     * @param fadeMillis time a full fade in or out takes
     * @param refreshMillis time between two steps of the fade
     */
    public NotificationLabel(int fadeMillis, int refreshMillis) {
        super(fadeMillis, refreshMillis);
        setFont(Fonts.BoldText);
        setForeground(Colours.BLACK);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(new EmptyBorder(10, 20, 10, 20));
        // Non-opaque so Swing does not fill a square background; paintComponent draws the rounded
        // one.
        setOpaque(false);
        hideTimer = new Timer(DISPLAY_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fadeOut();
            }
        });
        // One shot per show: each show fades out once.
        hideTimer.setRepeats(false);
    }

    public void showSuccess(PaHead parent, String message) {
        showMessage(parent, message, Colours.NOTIFICATION_SUCCESS);
    }

    public void showError(PaHead parent, String message) {
        showMessage(parent, message, Colours.NOTIFICATION_FAILURE);
    }

    private void showMessage(PaHead parent, String message, Color colour) {
        setText(message);
        setBackground(colour);
        if (parent != null) {
            // The new text can change the label's preferred size, so the header is laid out again.
            parent.revalidate();
            parent.repaint();
        }
        fireOnShow();
        fadeIn();
        // restart, not start: showing again while visible discards the pending fade-out and counts
        // the full time again.
        hideTimer.restart();
    }

    @Override
    protected void fadeFinished(boolean shown) {
        // Only the end of a fade-out is reported; the end of a fade-in fires nothing.
        if (!shown) {
            fireOnHide();
        }
    }

    public void addFadeListener(FadeListener l) {
        fadeListeners.add(FadeListener.class, l);
    }

    private void fireOnShow() {
        for (FadeListener l : fadeListeners.getListeners(FadeListener.class)) {
            l.onShow();
        }
    }

    private void fireOnHide() {
        for (FadeListener l : fadeListeners.getListeners(FadeListener.class)) {
            l.onHide();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (getAlpha() > 0f && getBackground() != null) {
            // Draws on a copy so the composite and antialiasing do not carry over to the text
            // painted by super.paintComponent on g.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
            g2.setColor(getBackground());
            // Width and height minus one keep the outline's right and bottom edges inside the
            // component.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
            g2.setColor(Colours.GREY);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
            g2.dispose();
        }
        super.paintComponent(g);
    }
}
