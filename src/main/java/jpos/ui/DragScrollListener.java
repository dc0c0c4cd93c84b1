/*
 * Turns vertical drags on a component into scrolling of the nearest enclosing JViewport. A press
 * records the screen point and the view position, and each drag scrolls by the distance moved
 * since that press, clamped to the component's height. Release clears both, so a drag with no
 * recorded press does nothing. The object must be added as both a mouse listener and a motion
 * listener, since the press and the drag come through different interfaces.
 */
package jpos.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Lets a touch screen user scroll a component in its scroll pane by dragging it
 * up or down with a finger.
 */
public class DragScrollListener implements MouseListener, MouseMotionListener {

    private JComponent component;
    private Point startPoint;
    private Point startViewPosition;

    public DragScrollListener(JComponent component) {
        this.component = component;
    }

    private JViewport getViewport() {
        return (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, component);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        JViewport viewport = getViewport();
        if (viewport != null) {
            // Screen coordinates are used because the component moves as it scrolls, so
            // component-relative points would shift under the finger.
            startPoint = e.getLocationOnScreen();
            startViewPosition = viewport.getViewPosition();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        JViewport viewport = getViewport();
        if (viewport == null || startPoint == null) {
            return;
        }
        // Moving the finger up gives a positive dy, which scrolls the content down, so the content
        // follows the finger.
        int dy = startPoint.y - e.getLocationOnScreen().y;
        Rectangle viewRect = viewport.getViewRect();
        int maxY = Math.max(0, component.getHeight() - viewRect.height);
        // Example: component height 800 and view height 300 give maxY 500, so a start of 450 plus
        // dy 100 is clamped from 550 to 500.
        int y = Math.max(0, Math.min(maxY, startViewPosition.y + dy));
        // Skips the call when the position is unchanged, which avoids a repaint.
        if (y != viewRect.y) {
            viewport.setViewPosition(new Point(viewRect.x, y));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        startPoint = null;
        startViewPosition = null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
