/*
 * A text field that ties a typed code to a row looked up through a Cacher, and keeps the last
 * accepted text, its index and its description in oldVal, oldidx and oldDesc. A double-click, the
 * search key (F12 unless changed) or Enter (when enabled) runs search, which opens a searchFrame
 * if the top-level ancestor is a Window. With Shift held, these gestures call actionShiftSearch
 * instead. On a permanent focus loss, changed text is validated: doValidate looks up the code,
 * fills the three fields from sqlReturn, and on failure opens the search and restores the old
 * text. Every insert or removal in the document first asks an enclosing BJDialog or BJTable
 * through actionEdit2.
 */
package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.components.searchFrame;
import jpos.basscom.swing.event.BSearchListener;
import jpos.basscom.swing.event.BValidateListener;
import jpos.basscom.utils.Utils;
import jpos.ui.TouchTextField;

public class BJTextField extends TouchTextField {
  static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
  /**
   * When false, actionEdit2 allows every edit without asking any parent.
   */
  protected boolean bivEditMsgToParent = true;
  public String strInst;
  /**
   * Static, so calling setSearchKey on one field changes the search key for every BJTextField.
   */
  private static int searchKey = KeyEvent.VK_F12;
  private boolean bSearchWithEnter = false;
  /**
   * oldVal is the last accepted text; hasValueChanged compares against it, and a failed validation
   * restores it. oldidx stays null until first set, and getidx maps null or "" to -1.
   */
  private String oldVal = "", oldDesc = "", oldidx = null;
  /**
   * A value of 0 turns off the cache lookup, so doValidate accepts any non-empty text.
   */
  private long cacheidx = 0;
  private Cacher cacher = null;
  private ToServ toserv = null;
  /**
   * idxCol and codeCol are resolved by loaditCache; while either is null, each lookup reloads them
   * first.
   */
  private String mandTable = null, fromTable = null, where = null, idxCol = null, codeCol = null;
  private boolean valid = false;
  /**
   * cacher.validate fills this array, and the code reads its slots as index, displayed code and
   * description.
   */
  private String[] sqlReturn = new String[] { "", "", "" };
  private String rsetInstance = null;
  private boolean multi = false;
  private boolean bSearch = false;
  private String titleExtension = "";
  private String[] hideCols;
  /**
   * Once the document length reaches this value, insertString drops further input.
   */
  private int nivMaxChars = Integer.MAX_VALUE;
  private String orderByDir = "ASC";
  private boolean bShowSearchForOneResult = false;
  private String customNoDataMessage = null;
  private boolean suppressNoDataMessage = false;

  public BJTextField() {
    this(FontSize.NORMAL);
  }

  public BJTextField(FontSize fontSize) {
    super(fontSize);
    try {
      jbInit();
    } catch (Exception e) {
      Utils.logError(e);
    }
  }

  public void setSearchKey(int pSearchKey) {
    searchKey = pSearchKey;
  }

  public void focusPop(long idx) {
  }

  public boolean isSearching() {
    return bSearch;
  }

  public void hideSearchCols(String[] hideCols) {
    this.hideCols = hideCols;
  }

  public String[] getHideSearchCols() {
    return hideCols;
  }

  public void doSearch() {
    doSearch(titleExtension);
  }

  public void doSearch(String titleExt) {
    doSearch(titleExt, getTopLevelAncestor());
  }

  public void doSearch(Container parent) {
    doSearch(titleExtension, parent);
  }

  /**
   * bSearch blocks re-entry: it is set here and cleared only by searchFinished, so it stays true
   * even when the parent is not a Window and no frame is shown. After the frame is built, the text
   * is reset to oldVal.
   */
  public void doSearch(String titleExt, Container parent) {
    if (!bSearch) {
      bSearch = true;
      if (parent instanceof Window) {
        showSearchFrame(titleExt, (Window)parent);
      }
      setText(oldVal);
    }
  }

  /**
   * The frame receives this field itself, the cache settings and all search options, including the
   * column-hiding and no-data settings.
   */
  public void showSearchFrame(String titleExt, java.awt.Window parent) {
    new searchFrame(this, cacher, toserv, cacheidx, mandTable, fromTable, where, parent, titleExt, hideCols, multi, orderByDir, this.customNoDataMessage,
        this.suppressNoDataMessage);
  }

  public void setMulti(boolean multi) {
    this.multi = multi;
  }

  public void setCustomNoDataMessage(String customNoDataMessage) {
    this.customNoDataMessage = customNoDataMessage;
  }

  public void setSuppressNoDataMessage(boolean suppressNoDataMessage) {
    this.suppressNoDataMessage = suppressNoDataMessage;
  }

  /**
   * The index becomes "0" rather than empty, so getidx returns 0 afterwards, not -1.
   */
  public void clear() {
    setAllStr("0", "", "");
  }

  public void searchFinished() {
    bSearch = false;
  }

  public Cacher getCacher() {
    return cacher;
  }

  public long getCacheidx() {
    return cacheidx;
  }

  public void setTitleExt(String titleExtension) {
    this.titleExtension = titleExtension;
  }

  public ToServ getToServ() {
    return toserv;
  }

  public String getmandTable() {
    return mandTable;
  }

  public String getfromTable() {
    return fromTable;
  }

  public String getwhere() {
    return where;
  }

  public String getidxStr() {
    return oldidx;
  }

  /**
   * For example, "42" gives 42, and null or "" gives -1; other non-numeric text makes
   * Long.parseLong throw NumberFormatException.
   */
  public long getidx() {
    if (oldidx != null && !oldidx.equals("")) {
      return Long.parseLong(oldidx);
    } else {
      return -1;
    }
  }

  public String getDesc() {
    return oldDesc;
  }

  public void setidx(long idx) {
    oldidx = String.valueOf(idx);
  }

  public void setidxStr(String idx) {
    oldidx = idx;
  }

  public void setVal(String val) {
    // A null is kept as "" in oldVal, but the text itself is set to val as given.
    oldVal = (val == null ? "" : val);
    setText(val);
  }

  public void setDesc(String desc) {
    oldDesc = desc;
  }

  public boolean getMulti() {
    return multi;
  }

  /**
   * The search dialog is shrunk to 0 by 0 rather than closed. Because oldVal already equals the
   * new text, actionValidate normally runs no further lookup, and no validate listener is fired
   * here.
   */
  public void setFromSearch(String idx, String val, String desc, javax.swing.JDialog searchWin) {
    oldidx = (idx == null ? "" : idx);
    oldVal = (val == null ? "" : val);
    setText(oldVal);
    oldDesc = (desc == null ? "" : desc);
    searchWin.setSize(0, 0);
    valid = true;
    actionValidate();
  }

  public void setAllStr(String idx, String val, String desc) {
    // Nulls become "", and oldVal is set before setText, so the new text does not count as a
    // change.
    oldidx = (idx == null ? "" : idx);
    oldVal = (val == null ? "" : val);
    setText(oldVal);
    oldDesc = (desc == null ? "" : desc);
  }

  public void setAll(long idx, String val, String desc) {
    setAllStr(idx + "", val, desc);
  }

  public BJTextField(String text) {
    super(text);
    try {
      jbInit();
    } catch (Exception e) {
      Utils.logError(e);
    }
  }

  public void search() {
    // actionSearch is overridable and defaults to doSearch; listeners are told afterwards.
    actionSearch();
    fireActionSearch();
  }

  private void jbInit() throws Exception {
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Only a double-click on an editable, enabled field searches, and Shift selects the
        // shift-search variant.
        if (e.getClickCount() == 2 && isEditable() && isEnabled()) {
          if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) { // shift search
            actionShiftSearch();
            fireActionShiftSearch();
          } else {
            search();
          }
        }
      }
    });

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Unlike the mouse handler, the key handler does not check whether the field is editable
        // or enabled.
        if (e.getKeyCode() == searchKey || (bSearchWithEnter && e.getKeyCode() == KeyEvent.VK_ENTER)) {
          if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) { // shift search
            actionShiftSearch();
            fireActionShiftSearch();
          } else {
            search();
          }
        }
      }
    });

    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        // Recording the text on entry means only edits made during this focus count as changes on
        // exit.
        actionInitSearch();
        selectAll();
      }

      public void focusLost(FocusEvent e) {
        // Temporary focus losses, such as switching to another window, are ignored. Validate
        // listeners fire after actionValidate whether or not the validation succeeded.
        if (!e.isTemporary()) {
          if (hasValueChanged()) {
            actionValidate();
            fireActionValidate();
          }
        }
      }
    });
  }

  @Override
  protected Document createDefaultModel() {
    return new TextDocument();
  }

  protected class TextDocument extends PlainDocument {
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      // Text is inserted only while the length is below nivMaxChars and the parent allows the
      // edit; otherwise it is silently discarded.
      if (getLength() < nivMaxChars) {
        if (BJTextField.this.actionEdit2())
          super.insertString(offs, str, a);
      }
    }

    public void remove(int offs, int len) throws BadLocationException {
      if (BJTextField.this.actionEdit2())
        super.remove(offs, len);
    }
  }

  public void setEditMsgToParent(boolean bEditMsgToParent) {
    bivEditMsgToParent = bEditMsgToParent;
  }

  public boolean getEditMsgToParent() {
    return bivEditMsgToParent;
  }

  protected void actionClick() {
  }

  protected void actionDoubleClick() {
  }

  protected void actionDoubleClick2() {
  }

  protected void actionEdit() {
  }

  /**
   * The direct parent is used when it is a BJTable, as when the field serves as a cell editor;
   * otherwise the top-level ancestor is used. Only a BJDialog or BJTable can refuse an edit, and
   * any other or null ancestor allows it.
   */
  protected boolean actionEdit2() {
    if (!bivEditMsgToParent)
      return true;

    Container parent = this.getParent();
    if (!(parent instanceof jpos.basscom.swing.BJTable))
      parent = getTopLevelAncestor();

    if (parent != null) {
      if (parent instanceof BJDialog) {
        if (!((BJDialog)parent).actionEdit())
          return false;
      } else if (parent instanceof BJTable) {
        if (!((BJTable)parent).actionEdit())
          return false;
      }
    }

    return true;
  }

  private void actionInitSearch() {
    oldVal = getText();
  }

  protected void actionValidate() {
    if (hasValueChanged())
      doValidate();
  }

  public boolean hasValueChanged() {
    return !oldVal.equals(getText());
  }

  /**
   * Empty text clears the index and description and counts as valid. With cacheidx 0, any text
   * passes. Otherwise the lookup uses codeCol with mandTable and where, and on success the text is
   * replaced by the returned code. A failure opens the search, restores oldVal and takes focus
   * back. A success makes the current text the new oldVal.
   */
  public boolean doValidate() {
    valid = true;

    if (!getText().equals("")) {
      if (cacheidx != 0) {
        if (cacher == null) {
          valid = false;
        } else {
          if (idxCol == null || codeCol == null) {
            if (!loaditCache())
              valid = false;
          }

          if (valid) {
            rsetInstance = cacher.getQueryHandler(toserv, cacheidx, mandTable, "", where);
            if (rsetInstance == null || rsetInstance.equals("")) {
              valid = false;
            } else {
              valid = cacher.validate(rsetInstance, toserv, cacheidx, codeCol, getText(), sqlReturn, multi);
              if (valid && sqlReturn[0] != null && !sqlReturn[0].equals("")) {
                oldidx = sqlReturn[0];
                setText(sqlReturn[1]);
                oldDesc = sqlReturn[2];
              } else {
                valid = false;
              }

              // The query handler is released after every lookup that obtained one, whether or not
              // it matched.
              cacher.clearQH(rsetInstance, toserv);
            }
          }
        }
      }
    } else {
      oldidx = "";
      oldDesc = "";
    }

    if (!valid) {
      doSearch();
      setText(oldVal);
      requestFocus();
      return valid;
    } else {
      oldVal = getText();
      return true;
    }
  }

  protected void actionSearch() {
    doSearch();
  }

  protected void actionShiftSearch() {
  }

  /**
   * loaditCache runs at once, so idxCol and codeCol are ready before the first validation.
   */
  public void setCache(Cacher cacher, ToServ toserv, long cacheidx, String mandTable, String fromTable, String where, boolean bMulti) {
    this.cacher = cacher;
    this.toserv = toserv;
    this.cacheidx = cacheidx;
    this.mandTable = mandTable;
    this.fromTable = fromTable;
    this.where = where;
    multi = bMulti;
    loaditCache();
  }

  public void setSearchOrderBy(String spOrderByDir) {
    orderByDir = spOrderByDir;
  }

  public String getSearchOrderByDir() {
    return orderByDir;
  }

  public void setCache(Cacher cacher, long cacheidx, String mandTable, String fromTable, String where) {
    setCache(cacher, (ToServ)null, cacheidx, mandTable, fromTable, where, false);
  }

  public void setCache(Cacher cacher, long cacheidx, String mandTable, String fromTable, String where, boolean bMulti) {
    setCache(cacher, (ToServ)null, cacheidx, mandTable, fromTable, where, bMulti);
  }

  public void setCache(Cacher cacher, ToServ toserv, long cacheidx, String mandTable, String fromTable, String where) {
    setCache(cacher, toserv, cacheidx, mandTable, fromTable, where, false);
  }

  public void setmandTable(String mandTable) {
    this.mandTable = mandTable;
  }

  public void setfromTable(String fromTable) {
    this.fromTable = fromTable;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  public void setToServ(ToServ toserv) {
    this.toserv = toserv;
  }

  public void setMany(String mandTable, String fromTable, String where) {
    this.mandTable = mandTable;
    this.fromTable = fromTable;
    this.where = where;
  }

  public boolean populate(long idx) {
    return populate(idx + "");
  }

  /**
   * Unlike doValidate, this looks up by idxCol, passes empty table and where arguments, and leaves
   * oldVal untouched.
   */
  public boolean populate(String idx) {
    valid = true;

    if (cacher == null) {
      valid = false;
    } else {
      if (idxCol == null || codeCol == null) {
        if (!loaditCache())
          valid = false;
      }

      if (valid) {
        rsetInstance = cacher.getQueryHandler(toserv, cacheidx, "", "", "");
        if (rsetInstance == null || rsetInstance.equals("")) {
          valid = false;
        } else {
          valid = cacher.validate(rsetInstance, toserv, cacheidx, idxCol, idx, sqlReturn, multi);
          if (valid && sqlReturn[0] != null && !sqlReturn[0].equals("")) {
            oldidx = sqlReturn[0];
            setText(sqlReturn[1]);
            oldDesc = sqlReturn[2];
          } else {
            valid = false;
          }
        }
      }
    }

    return valid;
  }

  /**
   * codeCol is always column 0 of the cached query, and success depends only on idxCol being
   * found.
   */
  private boolean loaditCache() {
    cacher.loadCacheSql(toserv, cacheidx, mandTable, fromTable, where);
    idxCol = cacher.getUniqueidxName(toserv, cacheidx);
    codeCol = cacher.getColName(toserv, 0, cacheidx);

    if (idxCol == null)
      return false;
    else
      return true;
  }

  public void setMaximumCharacters(int maxChars) {
    nivMaxChars = maxChars;
  }

  public int getMaximumCharacters() {
    return nivMaxChars;
  }

  public void setFocus() {
    requestFocus();
    selectAll();
  }

  transient private Vector<BSearchListener> BSearchListeners;

  /**
   * The list is created on first use, and a listener already present is not added twice.
   */
  public synchronized void addBSearchListener(BSearchListener l) {
    if (BSearchListeners == null) {
      BSearchListeners = new Vector<BSearchListener>(2);
    }
    if (!BSearchListeners.contains(l)) {
      BSearchListeners.addElement(l);
    }
  }

  /**
   * Nothing happens until at least one listener has been added.
   */
  protected void fireActionSearch() {
    if (BSearchListeners != null) {
      for (BSearchListener l : BSearchListeners) {
        l.actionSearch();
      }
    }
  }

  protected void fireActionShiftSearch() {
    if (BSearchListeners != null) {
      for (BSearchListener l : BSearchListeners) {
        l.actionShiftSearch();
      }
    }
  }

  transient private Vector<BValidateListener> BValidateListeners;

  public synchronized void addBValidateListener(BValidateListener l) {
    if (BValidateListeners == null) {
      BValidateListeners = new Vector<BValidateListener>(2);
    }
    if (!BValidateListeners.contains(l)) {
      BValidateListeners.addElement(l);
    }
  }

  protected void fireActionValidate() {
    if (BValidateListeners != null) {
      for (BValidateListener l : BValidateListeners) {
        l.actionValidate();
      }
    }
  }

  public void searchWithEnter(boolean pbSearchWithEnter) {
    bSearchWithEnter = pbSearchWithEnter;
  }

  /**
   * This flag is only stored and returned here.
   */
  public void setShowSearchForOneResult(boolean bShow) {
    bShowSearchForOneResult = bShow;
  }

  public boolean getShowSearchForOneResult() {
    return bShowSearchForOneResult;
  }
}
