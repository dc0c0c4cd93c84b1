/*
 * Text field whose search window depends on a mode. CUSTOMER_ORDERS opens a CustOrderSearchFrame
 * fed with this field's own cache, table, filter and column settings, while NORMAL, the default,
 * keeps the inherited frame.
 */
package jpos.searchfields;

import java.awt.Window;

import jpos.basscom.swing.BJTextField;

public class TransactionSearchField extends BJTextField {

    public enum SearchMode {CUSTOMER_ORDERS, NORMAL};
    private SearchMode searchMode = SearchMode.NORMAL;

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public void showSearchFrame(String titleExt, Window parent) {
        if (searchMode == SearchMode.CUSTOMER_ORDERS) {
            new CustOrderSearchFrame(this, getCacher(), getToServ(), getCacheidx(), getmandTable(), getfromTable(), getwhere(), parent, titleExt,
                    getHideSearchCols(), getMulti(), getSearchOrderByDir(), ""); }
        else
            super.showSearchFrame(titleExt, parent);
    }
}
