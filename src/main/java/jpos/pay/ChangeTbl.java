/*
 * Shows a ChangeTM as a touch table with a tender column and an editable amount column, and moves
 * keyboard focus into the amount editor. A caller arms setInitialFocus, and the next focus gain
 * runs initialFocus, which starts editing the first row's amount after pending events are
 * processed. Each selection change tries to open the chosen cell's editor. setFocusLastEdited
 * reopens the cell the model last recorded.
 */
package jpos.pay;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import jpos.XPTableHeaderRenderer;
import jpos.ui.TouchTable;

public class ChangeTbl extends TouchTable {

  ChangeTM tblModel;
  ChangeAmtCellEd changeAmtCellEd = new ChangeAmtCellEd();
  /**
   * Set by setInitialFocus and cleared on the first focus gain, so initialFocus runs once per
   * arming.
   */
  boolean bInitialFocus = false;
  XPTableHeaderRenderer headerLeftRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.LEFT);
  XPTableHeaderRenderer headerRightRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.RIGHT);
  XPTableHeaderRenderer headerCenterRen = new XPTableHeaderRenderer(getTableHeader(), SwingConstants.CENTER);

  /**
   * Construct a ChangeTbl, with initial model pModel.
   *
   * @param pModel
   */
  public ChangeTbl(ChangeTM pModel) {
    super(pModel);
    tblModel = pModel;

    setRowSelectionAllowed(true);

    setDefaultRenderer(java.lang.Object.class, new PaymentOtherRdr());

    getTableHeader().setReorderingAllowed(false);

    PayUtils.setTableTabing(this);

    addFocusListener(new java.awt.event.FocusListener() {
      public void focusGained(FocusEvent fe) {
        if (bInitialFocus) {
          bInitialFocus = false;
          initialFocus();
        }
      }

      public void focusLost(FocusEvent fe) {
      }

    });

    changeAmtCellEd.setFont(getFont());
    
    
    // Only the tender and amount columns exist because ChangeTM reports two columns. The amount
    // column gets the right-aligned header and the shared editor.
    TableColumnModel tcm = getColumnModel();
    tcm.getColumn(ChangeTM.COL_TENDER).setPreferredWidth(100);
    tcm.getColumn(ChangeTM.COL_TENDER).setCellRenderer(new ChangeOtherRdr());
    tcm.getColumn(ChangeTM.COL_AMT   ).setPreferredWidth(100);
    tcm.getColumn(ChangeTM.COL_AMT   ).setCellRenderer(new ChangeAmtRdr());
    tcm.getColumn(ChangeTM.COL_AMT   ).setCellEditor(changeAmtCellEd);
    getColumnModel().getColumn(ChangeTM.COL_AMT).setHeaderRenderer(headerRightRen);
  }

  
  public void changeSelection(int row, int column, boolean toggle, boolean extend) {
    super.changeSelection(row, column, toggle, extend);
    // editCellAt returns false for cells that ChangeTM marks read-only, such as the tender column
    // or a rounding row, so focus only moves into a real editor.
    if (editCellAt(row, column)) 
      getEditorComponent().requestFocusInWindow();
  }


  public void setInitialFocus() {
    bInitialFocus = true;
    tblModel.setLastColEdited(-1);
    tblModel.setLastRowEdited(-1);
  }


  public void initialFocus() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Deferred so the edit starts after the current focus event is handled. If row 0 is a
        // rounding row, its amount is not editable and nothing is selected.
        if (getRowCount() > 0 && editCellAt(0, ChangeTM.COL_AMT)) {
          changeSelection(0, ChangeTM.COL_AMT, false, false);
          tblModel.setLastColEdited(ChangeTM.COL_AMT);
          tblModel.setLastRowEdited(0);
        }
      }
    });
  }


  public void setFocusLastEdited() {
    // Acts only for rows above 0, so the -1 left by setInitialFocus and row 0 are both skipped.
    // The row count is checked again inside the runnable because rows can be removed, for example
    // by deleteRnd, before it runs.
    if (tblModel.getLastRowEdited() > 0) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (getRowCount() > tblModel.getLastRowEdited() && editCellAt(tblModel.getLastRowEdited(), tblModel.getLastColEdited()))
            changeSelection(tblModel.getLastRowEdited(), tblModel.getLastColEdited(), false, false);
        }
      });
    }
  }

  public void setFont(Font font) {
    super.setFont(font);
    // The null checks cover calls made while the superclass is still being built, before this
    // class's field initializers have run.
    if (changeAmtCellEd != null) changeAmtCellEd.setFont(font);
    if (getTableHeader() != null) getTableHeader().setFont(font);
  }
}
