/*
 * Renders a payment status number in a table cell as a coloured dot icon, centred, using selection
 * colours on selected rows. One label instance is reused for every cell.
 */
package jpos.pay;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import jpos.SP;
import jpos.ui.LabelNormal;

public class PaymentStatusRdr extends LabelNormal implements TableCellRenderer {

	private ImageIcon imagePending = new ImageIcon(SP.sParams.imagepath + "dotYellow20x20.jpg");
	private ImageIcon imageDeclined = new ImageIcon(SP.sParams.imagepath + "dotRed20x20.jpg");
	private ImageIcon imageIncomplete = new ImageIcon(SP.sParams.imagepath + "dotYellow20x20.jpg");
	private ImageIcon imageOk = new ImageIcon(SP.sParams.imagepath + "dotGreen20x20.jpg");
	
	public PaymentStatusRdr(){
		this.setHorizontalTextPosition(JLabel.CENTER);
		this.setHorizontalAlignment(JLabel.CENTER);
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
        	setForeground(table.getSelectionForeground());
        	super.setBackground(table.getSelectionBackground());
        } else {
        	setForeground(table.getForeground());
        	setBackground(table.getBackground());
        }
		// The value must be an Integer. Statuses 1 and 2 show the same yellow image, 4 red and 3
		// green. Any other number clears the icon.
		int status = ((Integer)value).intValue();
		if (status == 1) {
			setIcon(imagePending);
		} else if (status == 4) {
			setIcon(imageDeclined);
		} else if (status == 2) {
			setIcon(imageIncomplete);
		} else if (status == 3) {
			setIcon(imageOk);
		} else {
			setIcon(null);
		}
		return this;
	}
}
