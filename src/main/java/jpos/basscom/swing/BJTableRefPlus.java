package jpos.basscom.swing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.DlgMessage;
import jpos.SP;
import jpos.basscom.cache.Cacher;
import jpos.basscom.utils.Utils;

/**
 * Table to enter reference codes: one row per reference group of a reference
 * object (the REFn columns of a table), with the code (searched through the
 * search field) and its description. The chosen codes are given back by the
 * position of their REFn column.
 */
public class BJTableRefPlus extends BJTable {
  private static final String COL_REF = "colRef";
  private static final String COL_CODE = "colCode";
  private static final String COL_DESC = "colDesc";
  /**
   * This is a model index. View positions are found through convertColumnIndexToView.
   */
  private static final int MODEL_COL_CODE = 1;

  private Connection conn;
  private Cacher cacher;
  private BJTextField searchField;
  private Vector<RefRow> refs = new Vector<RefRow>();

  /**
   * @param database SQL dialect of the connection, Utils.ORACLE or Utils.FIREBIRD
   *        (the lookups of this table are written the same for both)
   */
  public BJTableRefPlus(int database) {
    super();
    // Column 0 is the row header, holding the reference name, and is never edited.
    setUp(new String[] { COL_REF, COL_CODE, COL_DESC },
        new String[] { SP.getRS("Reference"), SP.getRS("Code"), SP.getRS("Description") },
        new int[] { SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT },
        new int[] { 150, 100, 200 },
        new int[] { COL_TEXT, COL_TEXT, COL_TEXT }, 3, true, true, false);
    getTableHeader().setReorderingAllowed(false);
  }

  /**
   * One reference group
   */
  private class RefRow {
    long tblidx;
    long rgidx;
    int rgOrd;
    boolean mandatory;
    String name = "";
    String idx = "";
  }

  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  public void setCacher(Cacher cacher) {
    this.cacher = cacher;
  }

  /**
   * The field used to enter and search the codes.
   */
  public void setSearchField(BJTextField searchField) {
    this.searchField = searchField;
    // Only the code column gets the search editor. Until the search field and the cacher are set,
    // isCellEditable keeps every cell read-only.
    getColumnModel().getColumn(convertColumnIndexToView(MODEL_COL_CODE)).setCellEditor(new SearchCellEditor(searchField) {
      protected void configure(BJTextField field, int row) {
        RefRow r = refs.elementAt(row);
        // The search shows only the codes of this row's reference group.
        field.setCache(cacher, null, BJTableSel.REFCODE_CACHEIDX, "", "", "R.RGIDX = " + r.rgidx, false);
        // The field starts from the row's current index, code and description, so an unchanged
        // edit keeps them.
        field.setAllStr(r.idx, getCellValueAt(row, COL_CODE), getCellValueAt(row, COL_DESC));
      }

      protected void store(BJTextField field, int row) {
        RefRow r = refs.elementAt(row);
        // Clearing the code clears its index and its description (model column 2).
        boolean empty = field.getText().trim().length() == 0;
        r.idx = empty ? "" : field.getidxStr();
        model.setText(empty ? "" : field.getDesc(), row, 2);
      }
    });
  }

  /**
   * Adds a row for each reference group of a reference object.
   *
   * @param tblidx the reference object (REFTBL.TBLIDX)
   * @param dbTable table of the reference object, put before the group names ("" for none)
   * @param desc title of the reference column ("" to keep the default)
   * @param mandatory every reference of these rows must be entered
   * @param refsToDisplay comma separated RGIDXs of the groups to show
   */
  public void addRefObj(int tblidx, String dbTable, String desc, boolean mandatory, String refsToDisplay) {
    // The header is changed even when no rows are added below.
    if (desc != null && desc.length() > 0) {
      getColumnModel().getColumn(convertColumnIndexToView(0)).setHeaderValue(desc);
    }
    // Spaces are removed so "1, 2" matches like "1,2".
    String list = refsToDisplay == null ? "" : refsToDisplay.replace(" ", "");
    if (conn == null || list.length() == 0)
      return;

    try (PreparedStatement stmt = conn.prepareStatement("SELECT T.RGIDX, T.RG_ORD, G.S_NAME, G.L_NAME FROM REFTBL T, REFGRP G "
        + "WHERE G.RGIDX = T.RGIDX AND G.\"ACTIVE\" = 1 AND T.TBLIDX = ? ORDER BY T.RG_ORD")) {
      stmt.setLong(1, tblidx);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // Comma-wrapped, so only whole RGIDXs match. For example, "3,12" does not take group 1
          // or 2.
          if (!("," + list + ",").contains("," + rs.getLong(1) + ","))
            continue;
          RefRow r = new RefRow();
          r.tblidx = tblidx;
          r.rgidx = rs.getLong(1);
          r.rgOrd = rs.getInt(2);
          r.mandatory = mandatory;
          // The long name is used, or the short name when the long one is null or empty.
          String name = rs.getString(4) != null && rs.getString(4).length() > 0 ? rs.getString(4) : rs.getString(3);
          r.name = (dbTable != null && dbTable.length() > 0 ? dbTable + " " : "") + (name == null ? "" : name);
          // refs and the table rows are added together, so refs element n always belongs to table
          // row n.
          refs.add(r);
          addNewRow();
          setRowHdrValueAt(r.name, getLastRow());
        }
      }
    } catch (SQLException e) {
      Utils.logError(e);
    }
  }

  public boolean isCellEditable(int row, int column) {
    // This replaces the model's rule: only the code column is editable, and only once the search
    // field and the cacher are set.
    return convertColumnIndexToModel(column) == MODEL_COL_CODE && searchField != null && cacher != null;
  }

  /**
   * Checks that every mandatory reference is entered and every code typed is
   * known; tells the user and selects the row otherwise.
   */
  public boolean validateMand() {
    // Any edit in progress is ended first, so the code being typed is stored before the check.
    stopEditing();
    for (int row = 0; row < refs.size(); row++) {
      RefRow r = refs.elementAt(row);
      boolean typed = getCellValueAt(row, COL_CODE).trim().length() > 0;
      // A row fails if it is mandatory and has no index, or if a code was typed but no index is
      // known for it.
      if ((r.mandatory && r.idx.length() == 0) || (typed && r.idx.length() == 0)) {
        DlgMessage.showMessage(SwingUtilities.getWindowAncestor(this), SP.getRS("Refs_Enter_Reference", r.name), SP.getRS("Error"), 0);
        setRowSelectionInterval(row, row);
        setColumnSelectionInterval(convertColumnIndexToView(MODEL_COL_CODE), convertColumnIndexToView(MODEL_COL_CODE));
        return false;
      }
    }
    return true;
  }

  /**
   * Shows the given codes.
   * @param idxs RCIDX for REF1, REF2, ... (null, "" or "null" for none)
   */
  public void populateIdxs(String[] idxs) {
    for (int row = 0; row < refs.size(); row++) {
      RefRow r = refs.elementAt(row);
      // rgOrd is the 1-based n of REFn, so rgOrd 2 reads idxs[1]. An rgOrd outside the array means
      // no code. idxs must not be null.
      String idx = r.rgOrd > 0 && r.rgOrd <= idxs.length ? idxs[r.rgOrd - 1] : null;
      String code = "";
      String name = "";
      // The text "null", as getIdxsByTbl writes it, counts as no code.
      if (idx == null || idx.trim().length() == 0 || idx.equals("null")) {
        idx = "";
      } else if (conn != null) {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT CODE, NAME FROM REFCODE WHERE RCIDX = ?")) {
          // A non-numeric index throws. It is caught below and the row is cleared.
          stmt.setLong(1, Long.parseLong(idx.trim()));
          try (ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
              code = rs.getString(1);
              name = rs.getString(2);
            } else {
              // An RCIDX not found in REFCODE is cleared.
              idx = "";
            }
          }
        } catch (Exception e) {
          Utils.logError(e);
          idx = "";
        }
      }
      r.idx = idx.trim();
      setCellValueAt(code, row, COL_CODE);
      setCellValueAt(name, row, COL_DESC);
    }
  }

  /**
   * Gives the entered codes by REFn position: idxs[n-1] is the RCIDX for REFn, null where none.
   */
  public void getIdxs(String[] idxs) {
    // Every position is cleared first, so a REFn without a row, or without a code, is null.
    for (int i = 0; i < idxs.length; i++)
      idxs[i] = null;
    for (RefRow r : refs) {
      if (r.idx.length() > 0 && r.rgOrd > 0 && r.rgOrd <= idxs.length)
        idxs[r.rgOrd - 1] = r.idx;
    }
  }

  /**
   * Gives the entered codes of one reference object by REFn position:
   * refs[n-1] is the RCIDX for REFn, "null" where none (for SQL).
   */
  public void getIdxsByTbl(String[] idxs, int tblidx) {
    for (int i = 0; i < idxs.length; i++)
      idxs[i] = "null";
    for (RefRow r : refs) {
      // Only rows of the given reference object are taken.
      if (r.tblidx == tblidx && r.idx.length() > 0 && r.rgOrd > 0 && r.rgOrd <= idxs.length)
        idxs[r.rgOrd - 1] = r.idx;
    }
  }
}
