package jpos.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel for a scroll pane on the touch screens: it takes the width of the
 * viewport (so it only scrolls up and down) and scrolls a row of input at a time.
 */
public class TouchPanel extends JPanel implements Scrollable {

    public TouchPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One input row per step, in either direction and orientation.
        return UIConstants.INPUT_HEIGHT;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block moves by the whole visible extent in that orientation.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The panel is always as wide as the viewport, so content wraps to that width rather than
        // scrolling sideways.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // fill the viewport when it is taller than the panel
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}
