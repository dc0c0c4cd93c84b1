/*
 * Static helpers for Swing screens: a query wrapper that logs failures, loading a BLOB as an AWT
 * Image, cursor setters, a titled panel with no layout manager, and a probe that reduces a
 * database column's type to "S", "D" or "N". Each helper stands alone and keeps no state.
 */
package jpos.basscom.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import jpos.PosUtils;
import jpos.basscom.utils.Utils;

public abstract class BUtils {
  public static boolean queryStmt(Connection connpDB, String spSQL, int npCols, Vector<Vector<String>> vResult) {
    // When the query fails, the first cell of vResult is logged as the error text, followed by the
    // SQL wrapped at 80 characters.
    if (!Utils.queryStmt(connpDB, spSQL, npCols, vResult)) {
      PosUtils.logError(vResult.elementAt(0).elementAt(0) + '\n' + Utils.stringWrap(spSQL, 80, false));
      return false;
    } else {
      return true;
    }
  }

  public static Image getBLOBImage(Connection connpDB, long nBlobidx) {
    byte[] byteArr = Utils.getBLOB(connpDB, nBlobidx);
    return Toolkit.getDefaultToolkit().createImage(byteArr);
  }

  public static void setDefaultCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  public static void setCrossHairCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
  }

  public static void setMoveCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }

  public static void setWaitCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public static void setEResizeCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
  }

  public static void setWResizeCursor(Component comp) {
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
  }

  public static JPanel groupBox(String title, int width, int height) {
    Border etched = BorderFactory.createEtchedBorder();
    TitledBorder titledBorder = BorderFactory.createTitledBorder(etched, title, TitledBorder.LEFT, TitledBorder.TOP);
    JPanel grpBox = new JPanel();
    // With a null layout, children must be placed with setBounds, and the panel keeps the fixed
    // size given here.
    grpBox.setLayout(null);
    grpBox.setSize(width, height);
    grpBox.setBorder(titledBorder);
    return grpBox;
  }

  public static String getColumnType(Connection pConn, String sTable, String sColumn) {
    // return the column type,
    // parameters:
    // @connection : connection to database
    // @sTable : table name to check
    // @sColumn : column name to get returned value
    // @S : string
    // @N : number

    String sColType = "S";

    Statement stmt = null;

    try {
      stmt = pConn.createStatement();
      ResultSet rs = null;
      try {
        // The condition 1 = 2 returns no rows, so only the result metadata is read to learn the
        // column type.
        rs = stmt.executeQuery("SELECT " + sColumn + " FROM " + sTable + ", DUAL WHERE 1 = 2 ");
        ResultSetMetaData rsmd = rs.getMetaData();
        int nType = rsmd.getColumnType(1);

        // date and time columns are reported as "D"
        if (nType == Types.CHAR || nType == Types.VARCHAR) {
          sColType = "S";
        } else if (nType == Types.DATE || nType == Types.TIME || nType == Types.TIMESTAMP) {
          sColType = "D";
        } else {
          sColType = "N";
        }
      } finally {
        Utils.closeResultSet(rs);
      }
    } catch (SQLException sql) {
      // Any SQL error gives the default "S".
      return sColType;
    } finally {
      Utils.closeStatement(stmt);
    }

    return sColType;
  }
}
