package jpos.basscom.swing;

import javax.swing.DefaultCellEditor;

/**
 * Cell editor of the basscom tables using a check box.
 */
public class BDefTblCellEditor extends DefaultCellEditor {
  public BDefTblCellEditor(BJCheckBox checkBox) {
    // The edited value comes back as a Boolean; the BJTable model keeps it as its text, "true" or
    // "false".
    super(checkBox);
  }
}
