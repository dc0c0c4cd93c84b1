/*
 * Shows a bold totals table with no header below a parent PosTable and keeps its columns lined up
 * with the parent's. It shares the parent's horizontal scroll model and copies its renderer. It
 * copies the parent's column widths whenever the parent's column margins change. On each parent
 * resize it shows or hides its own vertical scrollbar to match the parent's.
 */
package jpos;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

import jpos.ui.Fonts;
import jpos.ui.UIConstants;

public class TotalsTable extends PosTable {
	private PosTable parentTable;
	public TotalsTable(Window parentWindow, PosTable parentTable, TotalsTableModel tableModel) {
		super(parentWindow, tableModel);
		this.parentTable = parentTable;
		init();
	}
	private void init() {
		setFocusable(false);
		setCellSelectionEnabled(false);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Height fits every model row plus 2 pixels, so 2 rows give 2 × TABLE_ROW_HEIGHT + 2; the
		// minimum size uses the same rule.
		PosScrollPane scrollPane = new PosScrollPane() {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = getModel().getRowCount() * UIConstants.TABLE_ROW_HEIGHT + 2;
				return d;
			}
			public Dimension getMinimumSize() {
				Dimension d = super.getPreferredSize();
				d.height = getModel().getRowCount() * UIConstants.TABLE_ROW_HEIGHT + 2;
				return d;
			}
		}; 
		setScrollPane(scrollPane); 
	
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Sharing the parent's scrollbar model makes both tables scroll sideways together, even
		// though this table's horizontal bar is never shown.
		scrollPane.getHorizontalScrollBar().setModel(parentTable.getScrollPane().getHorizontalScrollBar().getModel());
		parentTable.renderer.copyContents(renderer);
		setTableHeader(null);
		setFont(Fonts.BoldText);
						
		parentTable.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {

			}
			public void componentMoved(ComponentEvent e) {

			}
			public void componentResized(ComponentEvent e) {					
				// Copying the parent's vertical bar reserves the same width on the right, so the
				// column edges of both tables stay in line.
				if (TotalsTable.this.parentTable.getScrollPane().getVerticalScrollBar().isVisible()) { 
					TotalsTable.this.getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				} else {
					TotalsTable.this.getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				}
			}
			public void componentShown(ComponentEvent e) {

			}			
		});
		
		parentTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
				setColumnWidths();
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
	}
	
 	/**
 	 * Fixes each column to the parent's current width by setting max, preferred and min to the
 	 * same value. Parent columns beyond this table's column count are skipped.
 	 */
 	private void setColumnWidths() {
		for (int i = 0; i < parentTable.getColumnCount(); i++) {
			if (getColumnCount() > i) {
				getColumnModel().getColumn(i).setMaxWidth(parentTable.getColumnModel().getColumn(i).getWidth());
				getColumnModel().getColumn(i).setPreferredWidth(parentTable.getColumnModel().getColumn(i).getWidth());
				getColumnModel().getColumn(i).setMinWidth(parentTable.getColumnModel().getColumn(i).getWidth());
			}
		}
	}
}
