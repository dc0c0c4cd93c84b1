/*
 * Renders table cells with per-column number formats and alignments, and shows valid Link values
 * in a hover-aware link style. getTableCellRendererComponent loads the column's format into the
 * shared field format before delegating to the superclass, and formatValue reads that field later,
 * so it has to be set again for every cell. The renderer also listens to its parent table's mouse
 * events. It records the hovered cell in rolloverRow and rolloverColumn, switches the hand cursor
 * on and off, and opens links on click. Subclasses override getCellForegroundAt and getCellFontAt
 * to colour or restyle individual cells.
 */
package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import jpos.ui.TouchTableCellRenderer;

/**
 * TableCellRenderer for PosTables.  In addition to the default functionality,
 * it formats table cells according to column type (ie Currency (currFormat) or
 * Number (decFormat).)  It also allows alternate colouring of rows with
 * the use case of shading out void lines.
 */
public class PosRenderer extends TouchTableCellRenderer implements MouseListener,
		MouseMotionListener {
	/**
	 * Only columns 0 to 33 have slots in the arrays below; a higher column index makes
	 * setColumnFormat or getTableCellRendererComponent throw ArrayIndexOutOfBoundsException.
	 */
	private static final int ARRAY_SIZE = 34;
	private NumberFormat[] colNumFormats = new NumberFormat[ARRAY_SIZE];
	private int[] colAlignments = new int[ARRAY_SIZE];
	/**
	 * The format of the column being rendered, replaced on each render call; null makes
	 * formatValue return values unchanged.
	 */
	private NumberFormat format;
	private boolean printZero = true;
	private ImageIcon warningImage;
	private JTable parentTable;
	/**
	 * A value of -1 in either rollover field means no cell is hovered.
	 */
	private int rolloverRow = -1;
	private int rolloverColumn = -1;

	/**
	 * Field initializers run after the superclass constructor, so this captures the foreground
	 * colour the renderer starts with.
	 */
	public final Color defaultColour = getForeground();

	public PosRenderer(JTable parentTable) {
		Arrays.fill(colNumFormats, null);
		Arrays.fill(colAlignments, SwingConstants.LEFT);
		// The warning icon is loaded and scaled to 16x16 once here, then reused for every flagged
		// cell.
		warningImage = new ImageIcon(getScaledImage(new ImageIcon(SP.sParams.imagepath + "warn.gif").getImage(), 16, 16));
		this.parentTable = parentTable;
		if (this.parentTable != null) {
			parentTable.addMouseListener(this);
			parentTable.addMouseMotionListener(this);
		}
	}

	/**
	 * Resize the image.  Also makes sure we don't get the "jerky" scaling that
	 * Image.getScaledInstance() gives.
	 */
	private Image getScaledImage(Image srcImg, int w, int h) {
		BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = resizedImg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(srcImg, 0, 0, w, h, null);
		g2.dispose();
		return resizedImg;
	}

	public void setPrintZero(boolean printZero) {
		this.printZero = printZero;
	}

	/**
	 * Parses the value's text with the current format and formats the result again. A value that
	 * parses to 0 becomes "" when printZero is false.
	 */
	protected Object formatValue(Object value, boolean printZero) {
		try	{
			if (format == null || value == null)
				return value;
			double numVal = format.parse(value.toString()).doubleValue();
			if (printZero == false && numVal == 0)
				return "";
			return format.format(numVal);
		}
		catch (ParseException e) {
			// Text the format cannot parse is shown as it was given.
			return value;
		}
	}
	
	public void setValue(Object value) {
		// The same renderer component draws every cell, so the icon is cleared first; otherwise a
		// warning icon would carry over to later cells.
		setIcon(null);
		if (value instanceof PosDualValue) {
			PosDualValue dual = (PosDualValue) value;
			if (printZero == false && dual.doubleValue()==0) {
				super.setValue(formatValue(dual.doubleValue(),printZero));
			} else {
				// Shows the primary and other values, for example "5.00 (3.00)". Both are
				// formatted with printZero forced on, so a zero other value still shows.
				super.setValue(String.format("%s (%s)",
						formatValue(dual.doubleValue(),true),
						formatValue(dual.getOtherValue(),true)
						));
				if (dual.isWarning()) {
					setIcon(warningImage);
				}
			}
		} else
			super.setValue(formatValue(value, printZero));
	}

	/**
	 * Set a column's format
	 * @param col number of the column, first column is 0
	 * @param numFormat format to apply to the numbers in this column
	 * @param alignment one of SwingConstants.LEFT, SwingConstants.CENTER or SwingConstants.RIGHT
	 */
	public void setColumnFormat(int col, NumberFormat numFormat, int alignment){
		colNumFormats[col] = numFormat;
		colAlignments[col] = alignment;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// This must happen before the superclass call, because the value is formatted during that
		// call.
		format = colNumFormats[column];
		setHorizontalAlignment(colAlignments[column]);
		Component renComp = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

		Color c = getCellForegroundAt(value, row, column);
		// A selected cell keeps the selection colour only when no override colour is returned.
		if (isSelected == false || c != null) renComp.setForeground(c);
		Font font = getCellFontAt(value, row, column);
		if (font != null) renComp.setFont(font);
		
		if (value instanceof Link && ((Link) value).isValid() &&  renComp instanceof JLabel) {
			JLabel renLabel = (JLabel) renComp;
			LinkStyle style;
			// Hover takes precedence over visited, and visited over unvisited.
			if (row == rolloverRow && column == rolloverColumn)
				style = LinkStyle.ACTIVE;
			else if (((Link) value).isVisited())
					style = LinkStyle.VISITED;
			else
				style = LinkStyle.UNVISITED;
			renLabel.setText(style.format(renLabel.getText()));
		}
		return renComp;
	}
	
	public Color getCellForegroundAt(Object value, int row, int column) {
		return defaultColour;
	}
	
	public Font getCellFontAt(Object value, int row, int column) {
		return getFont();
	}

	/**
	 * Copies all 34 format and alignment slots and the printZero flag, but not the parent table or
	 * the rollover state.
	 */
	public void copyContents(PosRenderer copyTo){
		for (int i=0; i<ARRAY_SIZE; i++)
			copyTo.setColumnFormat(i, colNumFormats[i], colAlignments[i]);
		copyTo.setPrintZero(printZero);
	}

	private void updateRolloverColumn(MouseEvent e) {
		if (parentTable != null) {
			int row = parentTable.rowAtPoint(e.getPoint());
			int col = parentTable.columnAtPoint(e.getPoint());

			// The repaint and cursor work run only when the hovered cell changes, not on every
			// mouse move.
			if (row != rolloverRow || col != rolloverColumn) {
				rolloverRow = row;
				rolloverColumn = col;
				parentTable.repaint();
				if (rolloverRow > -1 && rolloverColumn > -1) {
                    Cursor currentCursor = parentTable.getCursor();
					// Check if the mouseover row/column has a Link object with a target.
					Object cellVal = parentTable.getModel().getValueAt(row, col);
					if (cellVal instanceof Link && ((Link) cellVal).isValid()) {
						// The hand cursor replaces only the default cursor, and the default
						// replaces only the hand, so any other cursor set on the table is left
						// alone.
						if (currentCursor == null || currentCursor.getType() == Cursor.DEFAULT_CURSOR)
							parentTable.setCursor(new Cursor(Cursor.HAND_CURSOR));
					} else {
						if (currentCursor != null && currentCursor.getType() == Cursor.HAND_CURSOR)
							parentTable.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				} 
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		updateRolloverColumn(e);
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		updateRolloverColumn(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (parentTable != null) {
			rolloverRow = -1;
			rolloverColumn = -1;
			parentTable.repaint();
			Cursor currentCursor = parentTable.getCursor();
			if (currentCursor != null && currentCursor.getType() == Cursor.HAND_CURSOR)
				parentTable.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	// Unimplemented methods
	
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseDragged(MouseEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (parentTable != null) {
			int row = parentTable.rowAtPoint(e.getPoint());
			int col = parentTable.columnAtPoint(e.getPoint());
			if (row > -1 && col > -1) {
				Object cellValue = parentTable.getModel().getValueAt(row, col);
				if (cellValue instanceof Link) {
					((Link) cellValue).open();
					// The repaint lets the clicked link redraw, for example in its visited style.
					parentTable.repaint();
				}
			}
		}
	}



}
