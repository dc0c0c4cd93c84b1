/*
 * List in the look of the touch tables, with the plain font, a fixed row height and the row
 * selection colours. A drag listener on both mouse and motion events lets rows be scrolled by
 * dragging.
 */
package jpos.ui;

import java.util.Vector;

import javax.swing.JList;

/**
 * List with touch sized rows, in the look of the touch tables.
 */
public class TouchList<T> extends JList<T> {

    public TouchList() {
        super();
        init();
    }

    public TouchList(T[] listData) {
        super(listData);
        init();
    }

    public TouchList(Vector<? extends T> listData) {
        super(listData);
        init();
    }

    private void init() {
        setFont(Fonts.PlainText);
        setFixedCellHeight(UIConstants.TABLE_ROW_HEIGHT);
        setSelectionForeground(Colours.BLACK);
        setSelectionBackground(Colours.SELECTED_ROW);
        // One listener gets both registrations so it sees the press as well as the drags that
        // follow it.
        DragScrollListener l = new DragScrollListener(this);
        addMouseListener(l);
        addMouseMotionListener(l);
    }
}
