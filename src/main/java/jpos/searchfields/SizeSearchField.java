/*
 * Search field over a cached lookup limited to rows whose SKU has at least one barcode with a
 * non-null code. search narrows that lookup to one colour index and runs a search labelled with
 * the style and colour codes.
 */
package jpos.searchfields;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import jpos.SP;
import jpos.StoreParams;
import jpos.basscom.swing.BJTextField;

public class SizeSearchField extends BJTextField {
  private final String BASE_WHERE =
      "EXISTS (" +
      "SELECT 1 " +
      "FROM BARCODE B " +
      "WHERE B.SKUIDX = K.SKUIDX " +
      "AND B.CODE IS NOT NULL" +
      ")";

  public SizeSearchField() {
    super();
    setCache(SP.sParams.cacher, 244, "", "", BASE_WHERE);
  }

  public void search(final long clridx, final String styleCode, final String clrCode) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        clear();
        // Rebuilt from BASE_WHERE on each call, so a previous colour filter is replaced rather
        // than stacked.
        setWhere(BASE_WHERE + " AND K.CLRIDX = " + clridx);
        Object [] objs = {styleCode, clrCode};
        doSearch(MessageFormat.format(StoreParams.res.getString("style_clr"), objs));
      }
    });
  }
}
