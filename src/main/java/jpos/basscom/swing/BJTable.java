package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jpos.ui.TouchTable;
import jpos.ui.TouchTableCellRenderer;

/**
 * Table of the basscom screens. Columns are set up by name (setUp) and cells
 * are read and written by row and column name. All values are kept as text;
 * check box columns hold "true" or "false". Edits are passed on to the parent
 * BJDialog (actionEdit) unless setEditMsgToParent(false) is called.
 */
public class BJTable extends TouchTable {
  /** column types of setUp */
  public static final int COL_TEXT = 0;
  public static final int COL_CHECKBOX = 4;

  protected boolean bivEditMsgToParent = true;
  protected BJTableModel model = new BJTableModel();
  /**
   * The model reads this so the row header column is never edited.
   */
  private boolean bRowHdr = false;

  public BJTable() {
    super();
    setModel(model);
  }

  /**
   * Defines the columns.
   *
   * @param names column names, used to address cells
   * @param titles column header titles
   * @param alignments horizontal alignment of each column (SwingConstants.LEFT, CENTER, RIGHT)
   * @param widths preferred width of each column
   * @param columnTypes COL_TEXT or COL_CHECKBOX
   * @param nCols number of columns
   * @param bShowHeader show the column headers
   * @param bRowHdr the first column is a row header (not editable, set with setRowHdrValueAt)
   * @param bMultiSelect allow several rows to be selected
   */
  public void setUp(String[] names, String[] titles, int[] alignments, int[] widths, int[] columnTypes, int nCols,
      boolean bShowHeader, boolean bRowHdr, boolean bMultiSelect) {
    this.bRowHdr = bRowHdr;
    // setColumns fires a structure change, which rebuilds the column model. Renderers and editors
    // are therefore set after it, and calling setUp again drops the earlier column setup and all
    // rows. Every array needs at least nCols entries.
    model.setColumns(names, titles, columnTypes, nCols);

    for (int i = 0; i < nCols; i++) {
      // Right after the rebuild, view index i is model index i.
      TableColumn column = getColumnModel().getColumn(i);
      column.setHeaderValue(titles[i]);
      column.setPreferredWidth(widths[i]);
      if (bRowHdr && i == 0) {
        BDefTblRowHdrRenderer renderer = new BDefTblRowHdrRenderer();
        renderer.setHorizontalAlignment(alignments[i]);
        column.setCellRenderer(renderer);
      } else if (columnTypes[i] == COL_CHECKBOX) {
        BJCheckBox checkBox = new BJCheckBox();
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellEditor(new BDefTblCellEditor(checkBox));
        column.setCellRenderer(new BDefTblCellCheckBoxRenderer());
      } else {
        TouchTableCellRenderer renderer = new TouchTableCellRenderer();
        renderer.setHorizontalAlignment(alignments[i]);
        column.setCellRenderer(renderer);
        BJTextField field = new BJTextField();
        field.setHorizontalAlignment(alignments[i]);
        DefaultCellEditor editor = new DefaultCellEditor(field);
        // One click starts the edit.
        editor.setClickCountToStart(1);
        column.setCellEditor(editor);
      }
    }

    if (!bShowHeader && getTableHeader() != null) {
      // A zero height hides the header.
      getTableHeader().setPreferredSize(new Dimension(0, 0));
    }
    setSelectionMode(bMultiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
  }

  public void addNewRow() {
    model.addRow();
  }

  public int getLastRow() {
    // -1 when the table has no rows.
    return getRowCount() - 1;
  }

  public void setRowHdrValueAt(String value, int row) {
    // The row header is model column 0.
    model.setText(value, row, 0);
  }

  public void setCellValueAt(String value, int row, String colName) {
    // colName must be one given to setUp. An unknown name gives index -1, and elementAt then
    // throws.
    model.setText(value, row, model.getColumnIndex(colName));
  }

  public String getCellValueAt(int row, String colName) {
    return model.getText(row, model.getColumnIndex(colName));
  }

  public void setEditMsgToParent(boolean bEditMsgToParent) {
    bivEditMsgToParent = bEditMsgToParent;
  }

  public boolean getEditMsgToParent() {
    return bivEditMsgToParent;
  }

  /**
   * Passes an edit up to the parent dialog.
   * @return false if the parent refuses the edit
   */
  public boolean actionEdit() {
    // With messages to the parent off, every edit is accepted.
    if (!bivEditMsgToParent)
      return true;

    // Only a BJDialog window can refuse an edit. Any other window, or no window at all, accepts
    // it.
    Container parent = getTopLevelAncestor();
    if (parent instanceof BJDialog) {
      return ((BJDialog)parent).actionEdit();
    }
    return true;
  }

  protected boolean isRowHdr() {
    return bRowHdr;
  }

  /**
   * Stops an edit in progress, keeping the value.
   */
  protected void stopEditing() {
    if (isEditing()) {
      // The editor may refuse to stop, for example while a search is open or when a code is
      // invalid. The edit then stays open.
      getCellEditor().stopCellEditing();
    }
  }

  /**
   * Editor of code cells: the search field of the table. Before each edit the
   * field is given the search (cache) of the row (configure), and when the edit
   * stops the typed codes are validated against it and the indexes kept (store).
   */
  protected abstract class SearchCellEditor extends DefaultCellEditor {
    private BJTextField field;
    /**
     * This is the row of the current edit, remembered so store writes to the same row.
     */
    private int row = -1;

    public SearchCellEditor(BJTextField field) {
      super(field);
      this.field = field;
      setClickCountToStart(1);
    }

    protected abstract void configure(BJTextField field, int row);

    protected abstract void store(BJTextField field, int row);

    public java.awt.Component getTableCellEditorComponent(javax.swing.JTable table, Object value, boolean isSelected, int row, int column) {
      this.row = row;
      configure(field, row);
      field.setVisible(true);
      return field;
    }

    public Object getCellEditorValue() {
      return field.getText();
    }

    public boolean stopCellEditing() {
      // The edit cannot end while a search window is open.
      if (field.isSearching())
        return false;
      // Only changed text is validated. Returning false keeps the editor open.
      if (field.hasValueChanged() && !field.doValidate())
        return false;
      // The row may no longer exist, since setColumns clears all rows.
      if (row > -1 && row < getRowCount())
        store(field, row);
      // store runs before the value reaches the model through setValueAt.
      return super.stopCellEditing();
    }
  }

  /**
   * Model holding the cells as text.
   */
  protected class BJTableModel extends AbstractTableModel {
    private Vector<String> names = new Vector<String>();
    private Vector<String> titles = new Vector<String>();
    private int[] types = new int[0];
    private Vector<Vector<String>> rows = new Vector<Vector<String>>();

    public void setColumns(String[] names, String[] titles, int[] columnTypes, int nCols) {
      this.names.clear();
      this.titles.clear();
      // Rows are cleared because they were sized for the old column count.
      types = new int[nCols];
      for (int i = 0; i < nCols; i++) {
        this.names.add(names[i]);
        this.titles.add(titles[i]);
        types[i] = columnTypes[i];
      }
      rows.clear();
      fireTableStructureChanged();
    }

    public int getColumnIndex(String name) {
      return names.indexOf(name);
    }

    public int getColumnType(int col) {
      return types[col];
    }

    public void addRow() {
      Vector<String> row = new Vector<String>();
      for (int i = 0; i < names.size(); i++) {
        // Check box cells start as "false" so they always hold a definite value.
        row.add(types[i] == COL_CHECKBOX ? "false" : "");
      }
      rows.add(row);
      fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public String getText(int row, int col) {
      return rows.elementAt(row).elementAt(col);
    }

    public void setText(String value, int row, int col) {
      rows.elementAt(row).set(col, value == null ? "" : value);
      fireTableCellUpdated(row, col);
    }

    public int getRowCount() {
      return rows.size();
    }

    public int getColumnCount() {
      return names.size();
    }

    public String getColumnName(int col) {
      return titles.elementAt(col);
    }

    public Object getValueAt(int row, int col) {
      return getText(row, col);
    }

    public boolean isCellEditable(int row, int col) {
      return !(bRowHdr && col == 0);
    }

    public void setValueAt(Object value, int row, int col) {
      String text = value == null ? "" : value.toString();
      // An unchanged value does not ask the parent.
      if (!text.equals(getText(row, col))) {
        // A refused edit leaves the old text.
        if (!actionEdit())
          return;
        setText(text, row, col);
      }
    }
  }
}
