package jpos;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Cell editor of the PosTables. When the table refuses a value
 * (PosTable.setValueAt calls setAbortStopCellEditing(true)) stopCellEditing
 * reports that editing was not stopped, so the value is not taken.
 */
public class PosCellEditor extends DefaultCellEditor {

    private boolean abortStopCellEditing = false;

    public PosCellEditor(JTextField textField) {
        super(textField);
    }

    public PosCellEditor(JCheckBox checkBox) {
        super(checkBox);
    }

    public void setAbortStopCellEditing(boolean abortStopCellEditing) {
        this.abortStopCellEditing = abortStopCellEditing;
    }

    @Override
    public boolean stopCellEditing() {
        // Reset before super.stopCellEditing, which stores the value through the table's
        // setValueAt. Only a refusal raised during this stop then counts, and the flag is cleared
        // again for the next edit.
        abortStopCellEditing = false;
        boolean stopped = super.stopCellEditing();
        if (abortStopCellEditing) {
            abortStopCellEditing = false;
            return false;
        }
        return stopped;
    }
}
