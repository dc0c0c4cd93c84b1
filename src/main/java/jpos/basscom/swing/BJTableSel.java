package jpos.basscom.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.PosDateFormatter;
import jpos.SP;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.utils.Utils;
import jpos.ui.TouchTextField;

/**
 * Selection criteria table of reports and bulk jobs. Each row is a criterion on
 * a database column: codes looked up through a search cache (addCache), codes of
 * a reference group (addRefGrp, addRefObj) or a date range (addDate); any row
 * can also take blank (null) values. extract() turns the entries into an SQL
 * where clause (getWhere) and a readable summary (getReadableSelections).
 */
public class BJTableSel extends BJTable {
  /** the optional columns, see hideColumn */
  public enum TableColumn {
    FROM, TO, NULLS
  }

  /** local search cache of the codes of a reference group (REFCODE R, callers add R.RGIDX = n) */
  public static final long REFCODE_CACHEIDX = 700;

  private static final String COL_DESC = "colDesc";
  private static final String COL_SEL = "colSel";
  private static final String COL_FROM = "colFrom";
  private static final String COL_TO = "colTo";
  private static final String COL_NULLS = "colNulls";
  /**
   * These are model indexes, fixed by the column order of setUp. hideColumn removes view columns,
   * so view positions differ from them.
   */
  private static final int MODEL_COL_SEL = 1;
  private static final int MODEL_COL_FROM = 2;
  private static final int MODEL_COL_TO = 3;
  private static final int MODEL_COL_NULLS = 4;

  private static final int TYPE_CACHE = 0;
  private static final int TYPE_DATE = 1;

  private int database;
  private Connection conn;
  private ToServ toserv;
  private Cacher cacher;
  private BJTextField searchField;
  private boolean usingLongName = false;
  private Vector<Selection> selections = new Vector<Selection>();
  private String where = "";
  private String readable = "";
  private boolean validationOk = true;

  /**
   * @param database SQL dialect of the where clause, Utils.ORACLE or Utils.FIREBIRD
   *        (extract can give another)
   */
  public BJTableSel(int database) {
    super();
    this.database = database;
    setUp(new String[] { COL_DESC, COL_SEL, COL_FROM, COL_TO, COL_NULLS },
        new String[] { SP.getRS("Sel_Criteria"), SP.getRS("Sel_Values"), SP.getRS("From"), SP.getRS("Sel_To"), SP.getRS("Sel_Blank") },
        new int[] { SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.CENTER },
        new int[] { 180, 250, 110, 110, 60 },
        new int[] { COL_TEXT, COL_TEXT, COL_TEXT, COL_TEXT, COL_CHECKBOX }, 5, true, true, false);
    getTableHeader().setReorderingAllowed(false);
    // Editors are found by model index, which stays correct once a column is hidden.
    getModelColumn(MODEL_COL_FROM).setCellEditor(new DateCellEditor());
    getModelColumn(MODEL_COL_TO).setCellEditor(new DateCellEditor());
  }

  /**
   * One criterion
   */
  private class Selection {
    int type;
    long cacheidx;
    String column;
    String desc;
    String fromTable = "";
    String cacheWhere = "";
    String idxs = "";
    String codes = "";
    String descs = "";
  }

  private javax.swing.table.TableColumn getModelColumn(int modelIndex) {
    // The column is searched by model index because view indexes shift after hideColumn.
    for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
      if (getColumnModel().getColumn(i).getModelIndex() == modelIndex)
        return getColumnModel().getColumn(i);
    }
    // null when the column has been hidden.
    return null;
  }

  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  public void setToServ(ToServ toserv) {
    this.toserv = toserv;
  }

  public void setCacher(Cacher cacher) {
    this.cacher = cacher;
  }

  /**
   * The field used to enter and search the codes of a row.
   */
  public void setSearchField(BJTextField searchField) {
    this.searchField = searchField;
    javax.swing.table.TableColumn column = getModelColumn(MODEL_COL_SEL);
    if (column != null) {
      column.setCellEditor(new SearchCellEditor(searchField) {
        protected void configure(BJTextField field, int row) {
          Selection s = selections.elementAt(row);
          field.setCache(cacher, toserv, s.cacheidx, "", s.fromTable, s.cacheWhere, true);
          field.setAllStr(s.idxs, s.codes, s.descs);
        }

        protected void store(BJTextField field, int row) {
          Selection s = selections.elementAt(row);
          // The typed text is kept as it is. Empty text clears the indexes and descriptions.
          s.codes = field.getText();
          s.idxs = s.codes.length() == 0 ? "" : field.getidxStr();
          s.descs = s.codes.length() == 0 ? "" : field.getDesc();
        }
      });
    }
  }

  /**
   * Whether rows without a description take the long name (of the search cache
   * or reference group) rather than the short one.
   */
  public void setUsingLongName(boolean usingLongName) {
    this.usingLongName = usingLongName;
  }

  /**
   * Adds a row selecting codes through a search cache.
   *
   * @param quidx the search cache
   * @param dbTable alias of the table in the report SQL
   * @param desc description of the row ("" for the name of the cache)
   * @param dbColumn the column holding the index of the code
   * @param exTable extra FROM tables of the search
   * @param exWhere extra condition of the search
   */
  public void addCache(long quidx, String dbTable, String desc, String dbColumn, String exTable, String exWhere) {
    Selection s = new Selection();
    s.type = TYPE_CACHE;
    s.cacheidx = quidx;
    s.column = columnName(dbTable, dbColumn);
    s.fromTable = nvl(exTable);
    s.cacheWhere = nvl(exWhere);
    s.desc = nvl(desc);
    if (s.desc.length() == 0) {
      // The cache name is read only with long names and a cacher set. The definition is loaded
      // before its name is asked for.
      if (usingLongName && cacher != null) {
        cacher.loadCacheSql(toserv, quidx, "", s.fromTable, s.cacheWhere);
        s.desc = nvl(cacher.getCacheName(toserv, quidx));
      }
      // The column name is the last fallback.
      if (s.desc.length() == 0)
        s.desc = dbColumn;
    }
    addSelection(s);
  }

  /**
   * Adds a date range row.
   */
  public void addDate(String dbTable, String desc, String dbColumn) {
    Selection s = new Selection();
    s.type = TYPE_DATE;
    s.column = columnName(dbTable, dbColumn);
    s.desc = nvl(desc).length() > 0 ? desc : dbColumn;
    addSelection(s);
  }

  /**
   * Adds a row selecting codes of one reference group.
   *
   * @param rgidx the reference group
   * @param dbTable alias of the table in the report SQL
   * @param desc description of the row ("" for the name of the group; with setUsingLongName(true)
   *        the name of the group is put after it)
   * @param dbColumn the REFn column of the table holding the group
   * @param secTblIdx reference object whose workgroup security applies (0 for none)
   * @param storeIdx the store of the user (for the security)
   */
  public void addRefGrp(long rgidx, String dbTable, String desc, String dbColumn, int secTblIdx, Object storeIdx) {
    String rowDesc;
    // With long names, the group name follows the given description. For example, "Item" with the
    // group "Colour" gives "Item Colour".
    if (nvl(desc).length() == 0)
      rowDesc = refGroupName(rgidx);
    else if (usingLongName)
      rowDesc = desc + " " + refGroupName(rgidx);
    else
      rowDesc = desc;
    addRefRow(rgidx, dbTable, rowDesc, dbColumn, secTblIdx, storeIdx);
  }

  private void addRefRow(long rgidx, String dbTable, String rowDesc, String dbColumn, int secTblIdx, Object storeIdx) {
    Selection s = new Selection();
    s.type = TYPE_CACHE;
    s.cacheidx = REFCODE_CACHEIDX;
    s.column = columnName(dbTable, dbColumn);
    // The group condition is followed by any workgroup security, as "R.RGIDX = 5 AND ...".
    s.cacheWhere = "R.RGIDX = " + rgidx + refSecurityWhere(rgidx, secTblIdx, storeIdx);
    s.desc = rowDesc;
    addSelection(s);
  }

  /**
   * Adds a row for each reference group of a reference object (table).
   *
   * @param tblidx the reference object (REFTBL.TBLIDX)
   * @param dbTable alias of the table in the report SQL
   * @param desc put before the group names ("" for none)
   * @param secTblIdx reference object whose workgroup security applies (0 for none)
   * @param storeIdx the store of the user (for the security)
   */
  public void addRefObj(long tblidx, String dbTable, String desc, int secTblIdx, Object storeIdx) {
    if (conn == null)
      return;
    // The groups are read first, so this statement is closed before refGroupName runs its own
    // queries.
    Vector<long[]> groups = new Vector<long[]>();
    try (PreparedStatement stmt = conn.prepareStatement("SELECT T.RGIDX, T.RG_ORD FROM REFTBL T, REFGRP G "
        + "WHERE G.RGIDX = T.RGIDX AND G.\"ACTIVE\" = 1 AND T.TBLIDX = ? ORDER BY T.RG_ORD")) {
      stmt.setLong(1, tblidx);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // RG_ORD n names the column "REFn".
          groups.add(new long[] { rs.getLong(1), rs.getLong(2) });
        }
      }
    } catch (SQLException e) {
      Utils.logError(e);
    }
    for (long[] group : groups) {
      String name = refGroupName(group[0]);
      addRefRow(group[0], dbTable, nvl(desc).length() > 0 ? desc + " " + name : name, "REF" + group[1], secTblIdx, storeIdx);
    }
  }

  private void addSelection(Selection s) {
    selections.add(s);
    addNewRow();
    setRowHdrValueAt(s.desc, getLastRow());
  }

  private String refGroupName(long rgidx) {
    if (conn == null)
      return "";
    try (PreparedStatement stmt = conn.prepareStatement("SELECT S_NAME, L_NAME FROM REFGRP WHERE RGIDX = ?")) {
      stmt.setLong(1, rgidx);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          String name = usingLongName ? rs.getString(2) : rs.getString(1);
          // The chosen name falls back to the short name when it is empty.
          return nvl(name).length() > 0 ? name : nvl(rs.getString(1));
        }
      }
    } catch (SQLException e) {
      Utils.logError(e);
    }
    return "";
  }

  private String refSecurityWhere(long rgidx, int secTblIdx, Object storeIdx) {
    // No security applies without a security object (secTblIdx of 0 or less), a connection or a
    // store.
    if (secTblIdx <= 0 || conn == null || storeIdx == null)
      return "";
    String sec = "";
    try (Statement stmt = conn.createStatement()) {
      // The text of storeIdx must be a number. Otherwise a NumberFormatException leaves this
      // method.
      sec = Utils.GetWhseRGSecWhereSQL(stmt, Long.parseLong(storeIdx.toString()), rgidx,
          Utils.getWorkgroupTypeForRefObject(secTblIdx), "R");
    } catch (SQLException e) {
      Utils.logError(e);
    }
    // " AND " is put first so the result can follow the group condition.
    return nvl(sec).trim().length() > 0 ? " AND " + sec : "";
  }

  /**
   * Hides one of the optional columns.
   */
  public void hideColumn(TableColumn column) {
    // Any value other than FROM or TO means NULLS.
    int modelIndex = column == TableColumn.FROM ? MODEL_COL_FROM : column == TableColumn.TO ? MODEL_COL_TO : MODEL_COL_NULLS;
    javax.swing.table.TableColumn tc = getModelColumn(modelIndex);
    // Hiding the same column twice finds nothing and does nothing.
    if (tc != null)
      getColumnModel().removeColumn(tc);
  }

  public boolean isCellEditable(int row, int column) {
    int modelColumn = convertColumnIndexToModel(column);
    // Rows beyond the criteria are not editable.
    if (row < 0 || row >= selections.size())
      return false;
    Selection s = selections.elementAt(row);
    switch (modelColumn) {
      case MODEL_COL_SEL:
        return s.type == TYPE_CACHE && searchField != null && cacher != null;
      case MODEL_COL_FROM:
      case MODEL_COL_TO:
        return s.type == TYPE_DATE;
      case MODEL_COL_NULLS:
        // Blanks can be chosen on every row, whatever its type.
        return true;
      default:
        return false;
    }
  }

  /**
   * Ends an edit in progress (keeping its value), as when the table loses the focus.
   */
  public void doLoseFocus() {
    stopEditing();
  }

  /**
   * Whether a search is open on the search field.
   */
  public boolean isBusy() {
    return searchField != null && searchField.isSearching();
  }

  /**
   * Whether all entries are valid (the last date entered could be read, and no edit was refused).
   */
  public boolean isValidationOk() {
    // An edit still open counts as not valid.
    return validationOk && !isEditing();
  }

  /**
   * Builds the where clause and the readable summary from the entries.
   *
   * @param database SQL dialect, Utils.ORACLE or Utils.FIREBIRD
   */
  public void extract(int database) {
    this.database = database;
    // Any edit in progress is ended first, so its value is taken.
    stopEditing();
    StringBuilder sql = new StringBuilder();
    StringBuilder text = new StringBuilder();

    for (int row = 0; row < selections.size(); row++) {
      Selection s = selections.elementAt(row);
      // The cell is read by name, so this works even with the column hidden; it then stays
      // "false".
      boolean nulls = "true".equals(getCellValueAt(row, COL_NULLS));
      String cond = null;
      String read = null;

      if (s.type == TYPE_DATE) {
        String from = getCellValueAt(row, COL_FROM);
        String to = getCellValueAt(row, COL_TO);
        // A date that cannot be read gives null and counts as not entered.
        String fromSql = dateLiteral(from);
        String toSql = dateLiteral(to);
        if (fromSql != null && toSql != null) {
          // One day is added to the To date and "<" is used, so the whole To day is included,
          // times of day too.
          cond = "(" + s.column + " >= " + fromSql + " AND " + s.column + " < " + toSql + " + 1)";
        } else if (fromSql != null) {
          cond = s.column + " >= " + fromSql;
        } else if (toSql != null) {
          cond = s.column + " < " + toSql + " + 1";
        }
        // The summary line is written only when a date condition was built.
        if (cond != null)
          read = s.desc + ": " + from + " - " + to;
      } else if (s.idxs.length() > 0) {
        // The indexes from the search field (the stored list) are put into the IN list as they
        // are.
        cond = s.column + " IN (" + s.idxs + ")";
        read = s.desc + ": " + s.codes;
      }

      if (nulls) {
        // Blanks alone give IS NULL. Otherwise IS NULL is ORed with the condition inside
        // parentheses, so the AND joining the rows keeps the pair together.
        cond = cond == null ? s.column + " IS NULL" : "(" + cond + " OR " + s.column + " IS NULL)";
        read = (read == null ? s.desc + ": " : read + ", ") + SP.getRS("Sel_Blank");
      }

      // A row with nothing entered adds nothing. With no entries at all, the where clause is
      // empty.
      if (cond != null) {
        if (sql.length() > 0)
          sql.append(" AND ");
        sql.append(cond);
        if (text.length() > 0)
          text.append("; ");
        text.append(read);
      }
    }
    where = sql.toString();
    readable = text.toString();
  }

  public String getWhere() {
    return where;
  }

  public String getReadableSelections() {
    return readable;
  }

  /**
   * An entered date as an SQL date of the dialect, or null if none was entered.
   */
  private String dateLiteral(String value) {
    if (value == null || value.trim().length() == 0)
      return null;
    PosDateFormatter formatter = new PosDateFormatter(null, 3, 3, 0);
    try {
      formatter.setTimestamp(value);
    } catch (Exception e) {
      return null;
    }
    if (formatter.getTimestamp() == null)
      return null;
    // The date is written as yyyy-MM-dd and then wrapped in the date form of the dialect.
    String date = new SimpleDateFormat("yyyy-MM-dd").format(formatter.getTimestamp());
    // Any dialect other than Firebird gets the Oracle form.
    if (database == Utils.FIREBIRD)
      return "CAST('" + date + "' AS DATE)";
    return "TO_DATE('" + date + "','YYYY-MM-DD')";
  }

  private static String columnName(String dbTable, String dbColumn) {
    return nvl(dbTable).length() > 0 ? dbTable + "." + dbColumn : dbColumn;
  }

  private static String nvl(String s) {
    return s == null ? "" : s;
  }

  /**
   * Editor of the date cells: the date is checked (and shown in the date
   * format) when the edit stops; F12 opens the calendar.
   */
  private class DateCellEditor extends DefaultCellEditor {
    private TouchTextField field;

    DateCellEditor() {
      super(new TouchTextField());
      field = (TouchTextField)getComponent();
      setClickCountToStart(1);
      field.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_F12) {
            String date = BJDateField.search(field.getTopLevelAncestor(), field.getText());
            // Closing the calendar without choosing a date keeps the typed text.
            if (date != null && date.length() > 0)
              field.setText(date);
          }
        }
      });
    }

    public boolean stopCellEditing() {
      String date = BJDateField.validate(SwingUtilities.getWindowAncestor(BJTableSel.this), field.getText());
      // An invalid date keeps the editor open and marks the entries as not valid.
      if ("INVALID".equals(date)) {
        validationOk = false;
        return false;
      }
      // A valid date clears the mark and is shown as returned.
      validationOk = true;
      field.setText(date);
      return super.stopCellEditing();
    }
  }
}
