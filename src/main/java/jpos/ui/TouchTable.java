/*
 * A table styled for touch use. init sets the row height, grid, fonts and selection colours,
 * replaces the header with one of fixed height, and attaches a DragScrollListener.
 * updateRowHeightsToFitText grows each row to fit its rendered cells.
 */
package jpos.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TouchTable extends JTable {

	public TouchTable() {
		super();
		init();
	}

	public TouchTable(TableModel dm) {
		super(dm);
		init();
	}

	private void init() {
		addDragScrollListener();
		setRowHeight(UIConstants.TABLE_ROW_HEIGHT);
		setShowGrid(true);
		setGridColor(Colours.GRID_LINES);
		setFont(Fonts.PlainText);
		setSelectionForeground(Colours.BLACK);
		setSelectionBackground(Colours.SELECTED_ROW);

		// The anonymous header keeps JTableHeader's width but forces TABLE_HEADER_HEIGHT. The bold
		// font is set after the header is installed so that it reaches the new header.
		setTableHeader(new JTableHeader(getColumnModel()) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = UIConstants.TABLE_HEADER_HEIGHT;
				return d;
			}
		});
		getTableHeader().setFont(Fonts.BoldText);
	}

	private void addDragScrollListener() {
		// One listener instance is registered for both click and motion events, so presses and
		// drags reach the same object.
		DragScrollListener l = new DragScrollListener(this);
		addMouseListener(l);
		addMouseMotionListener(l);
	}

	/**
	 * Each row gets the tallest preferred renderer height among its cells, floored at the table's
	 * default row height and at TABLE_ROW_HEIGHT. For example, cells wanting 25 and 60 give a row
	 * of 60.
	 */
	public void updateRowHeightsToFitText() {
		for (int row = 0; row < getRowCount(); row++) {
			int rowHeight = getRowHeight();
			for (int column = 0; column < getColumnCount(); column++) {
				Component comp = prepareRenderer(getCellRenderer(row, column), row, column);
				rowHeight = Math.max(rowHeight, Math.max(comp.getPreferredSize().height, UIConstants.TABLE_ROW_HEIGHT));
			}
			setRowHeight(row, rowHeight);
		}
	}
}
