package jpos.pay;

import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import jpos.DecimalField;
import jpos.PosDouble;
import jpos.SP;

/**
 * One DecimalField is reused for every edited cell. Cell values must be PosDouble, or the cast
 * fails.
 */
public class ChangeAmtCellEd extends AbstractCellEditor implements TableCellEditor {

	JComponent component = new DecimalField(SP.sParams.storeCurrency);

	// This method is called each time a cell in a column
	// using this editor is about to be edited.
	// This method must return the component used for this editing.
	public Component getTableCellEditorComponent(JTable table, Object value,
	        boolean isSelected, int rowIndex, int vColIndex) {
		((DecimalField) component).setText(((PosDouble) value).doubleValue());
		return component;
	}

	public void setFont(Font font) {
		component.setFont(font);
	}

	// This method is called when editing is completed.
	// It must return the new value to be stored in the cell.
	public Object getCellEditorValue() {
		// Always returns a new PosDouble built from the field, not the original cell value.
		return new PosDouble(((DecimalField) component).getDouble());
	}
}
