/*
 * Shows a dialog where the user picks a reason code from one reference group and types notes,
 * returning both by rewriting the caller's StringBuffers in place. The constructor stores the
 * inputs and calls jbInit, which loads the group's active codes from the database, chooses between
 * one list and a parent/child pair of lists, lays out the window and sets the focus order. In
 * parent/child mode, picking a parent rebuilds the child list through renderChildListFromParent,
 * which also rebuilds the focus order. okDialog and cancelDialog write the chosen id, -1 or 0 back
 * to the id buffer; only okDialog writes the notes.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

public class DlgReason extends PosDialog {

  /**
   * List the user picks the reason from; in parent/child mode this object is replaced each time
   * the parent selection changes, so an older reference to it goes stale.
   */
  private TouchList<Reference> lstRefcode;
  /**
   * List of distinct parent codes; it is created only in parent/child mode and stays null
   * otherwise.
   */
  private TouchList<Reference> lstParentRefcode;
  private LabelSubHeading lTitle = new LabelSubHeading();
  private DialogButton bOK = new DialogButton("");
  private DialogButton bCancel = new DialogButton("");
  /**
   * Group whose codes are listed; any value of -1 or below shows only the notes area and makes
   * okDialog write 0 as the id.
   */
  private long rgidx;
  /**
   * Caller-owned buffer: its text picks the preselected code, and it is overwritten with the
   * chosen id, -1 or 0 when the dialog closes.
   */
  private StringBuffer rcidx;
  /**
   * Caller-owned buffer: its text seeds the notes area, and it is replaced with the typed notes
   * only when OK succeeds.
   */
  private StringBuffer notes;
  /**
   * Extra SQL condition added to the WHERE clause; the constructor puts AND in front of it when it
   * is not empty.
   */
  private String sExtraWhere = "";
  private boolean notesAreMandatory;

  private boolean isReturn;
  /**
   * Set in jbInit only when some loaded code has a parent id above 0 and the dialog is for a
   * return; it selects the two-list layout and focus order.
   */
  private boolean renderParentChildDialog = false;
  /**
   * Every code loaded for the group, in query order; the child list is built by filtering this
   * vector by parent id.
   */
  private Vector<Reference> refcodes = new Vector<Reference>();
  /**
   * One entry per run of equal parent ids in query order; only ids above 0 count as a real parent
   * when the layout is chosen.
   */
  private Vector<Reference> parentRefcodes = new Vector<Reference>();

  private MLengthTextArea tpNotes;
  private LabelNormal lReason = new LabelNormal();
  private LabelNormal lParentReason = new LabelNormal();
  private LabelNormal lNotes = new LabelNormal();
  private PosScrollPane scrollNotes = new PosScrollPane();
  private PosScrollPane scrollParentReason = new PosScrollPane();
  private PosScrollPane scrollReason = new PosScrollPane();

  private GridBagLayout gridBagLayout = new GridBagLayout();


  /**
   * Passes 250 as the notes length limit and makes the notes optional.
   */
  public DlgReason(PosFrame frParent, String sTitle, boolean modal, long prgidx, StringBuffer prcidx, StringBuffer pnotes, boolean editable, String spExtraWhere, boolean isReturn) {
    this(frParent, sTitle, modal, prgidx, prcidx, pnotes, editable, spExtraWhere, 250, false, isReturn);
  }

  public DlgReason(PosFrame frParent, String sTitle, boolean modal, long prgidx, StringBuffer prcidx, StringBuffer pnotes, boolean editable, String spExtraWhere, int maxNotesLength, boolean notesAreMandatory, boolean isReturn) {
    super(frParent, sTitle, modal);
    try {
      rgidx = prgidx;
      rcidx = prcidx;
      notes = pnotes;
      sExtraWhere = spExtraWhere;
      this.notesAreMandatory = notesAreMandatory;
      this.isReturn=isReturn;

      // A null filter becomes empty, and a non-empty one gets a leading AND, so "X=1" becomes "
      // AND X=1" and can follow the group test in the query.
      if (sExtraWhere == null)
        sExtraWhere = "";
      if (sExtraWhere.length() > 0)
        sExtraWhere = " AND " + sExtraWhere;

      tpNotes = new MLengthTextArea(maxNotesLength);

      jbInit(sTitle);
      pack();
      PosUtils.centreWindow(this);
      // Focus goes to the parent list or the reason list when a group is given, and to the notes
      // area when there is none; the read-only case disables input and focuses Cancel.
      if (editable) {
        if (rgidx > -1) {
          if (renderParentChildDialog) {
            lstParentRefcode.requestFocus();
          } else {
            lstRefcode.requestFocus();
          }
        } else
          tpNotes.requestFocus();
      } else {
        // Runs after jbInit has built lstRefcode, which setEditable uses.
        setEditable(false);
        bCancel.requestFocus();
      }
    } catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  /**
   * Builds the whole window: it loads codes when a group is given, picks the layout mode and
   * places components on a GridBag grid (title row 0, list labels row 1, lists row 2, notes label
   * row 3, notes row 4, buttons row 5), then sets the focus order.
   */
  void jbInit(String sTitle) throws Exception {
    this.getContentPane().setLayout(gridBagLayout);

    lTitle.setText(sTitle);
    bOK.setText(StoreParams.res.getString("OK"));
    bOK.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        okDialog();
      }
    });
    bCancel.setText(StoreParams.res.getString("Cancel"));
    bCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });

    scrollReason.setPreferredSize(new Dimension(259, 200));
    scrollNotes.setPreferredSize(new Dimension(259, 131));

    boolean refcodeParentExists = false;
    // Populate the Reasons
    if (rgidx > -1) {
      // Build the query
      try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME, G.L_NAME, REFPARENT.RCIDX, REFPARENT.CODE, REFPARENT.NAME, GROUPPARENT.L_NAME " +
            "FROM REFCODE R " +
            " JOIN REFGRP G ON R.RGIDX = G.RGIDX " +
            " LEFT JOIN REFCODE REFPARENT ON REFPARENT.RCIDX = R.RPCIDX AND REFPARENT.ACTIVE = 1 " +
            " LEFT JOIN REFGRP GROUPPARENT ON GROUPPARENT.RGIDX = REFPARENT.RGIDX AND GROUPPARENT.ACTIVE = 1" +
            " WHERE R.RGIDX = " + rgidx + " " + sExtraWhere + " AND R.ACTIVE = 1 " +
            " ORDER BY REFPARENT.NAME, R.NAME")) {

        int cnt = 0;
        int index = 0;
        // Starts at 0, so a first row whose parent id is 0 adds no parent entry; after that, a row
        // adds a parent only when its id differs from the previous row's.
        long previousParentRcidx = 0 ;
        while (sql.next()) {
          // Both labels are set on every row, so the dialog shows the group names from the last
          // row fetched.
          lReason.setText(MessageFormat.format(StoreParams.res.getString("Select_"), new Object[] { sql.getString(4) }));
          lParentReason.setText(MessageFormat.format(StoreParams.res.getString("Select_"), new Object[] { sql.getString(8) }));
          // The child reference keeps its own id (column 1) and its parent's id (column 5), which
          // the child list is later filtered on.
          Reference reference = new Reference(sql.getString(3), sql.getString(2), sql.getLong(1), sql.getLong(5));
          Reference parentReference = new Reference(sql.getString(7), sql.getString(6), sql.getLong(5));
          reference.setShowName(true);
          parentReference.setShowName(true);
          refcodes.add(reference);

          // Add a single entry for each parent in the parent list
          if( parentReference.getIdx() != previousParentRcidx) {
            parentRefcodes.add(parentReference);
          }
          previousParentRcidx = parentReference.getIdx();
          // The incoming id buffer is compared as text with column 1; the matching row's position
          // becomes the preselection, and 0 is used when no row matches.
          if (sql.getString(1).equals(rcidx.toString()))
            index = cnt;
          cnt++;
        }

        //Only render the dialog which includes the Parent Refcodes
        //If a parent exists
        //If this is a return dialog
        for (Reference r:parentRefcodes) {
          if ( r.getIdx() > 0) {
            refcodeParentExists = true;
            break;
          }
        }
        // Parent/child mode needs both an existing parent and a return dialog; otherwise one flat
        // list of all codes is shown.
        renderParentChildDialog = refcodeParentExists && isReturn;
        if ( renderParentChildDialog) {
          lstParentRefcode = new TouchList<>(parentRefcodes);
          lstParentRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          int parentIndex = 0;
          // Finds the parent of the preselected code; with parents [5, 7] and a preselected code
          // under 7, parentIndex becomes 1.
          for (int i = 0; i < parentRefcodes.size(); i++)
            if (parentRefcodes.get(i).getIdx() == refcodes.get(index).getParentIdx()) parentIndex = i;
          long selectedParentIdx = parentRefcodes.get(parentIndex).getIdx();
          renderChildListFromParent(selectedParentIdx);
          if (!parentRefcodes.isEmpty()) lstParentRefcode.setSelectedIndex(parentIndex);
          int childIndex = 0;
          // Converts the position in the full list into a position in the filtered child list:
          // with parent ids [5,5,7,7,7] and index 3, one earlier row has parent 7, so the child
          // index becomes 1.
          if (refcodes.get(index).getParentIdx() == selectedParentIdx)
            for (int i = 0; i < index; i++)
              if (refcodes.get(i).getParentIdx() == selectedParentIdx) childIndex++;
          index = childIndex;
        } else {
          lstRefcode = new TouchList<>(refcodes);
        }
        if (!refcodes.isEmpty())
          lstRefcode.setSelectedIndex(index);
        lstRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      } catch (SQLException sqlX) {
        // A failed query closes the dialog; lstRefcode may still be null afterwards, which the
        // next step covers.
        dispose();
      }
    }
    // Ensures an empty list exists when no group was given or loading failed, because later code
    // reads lstRefcode.
    if (lstRefcode == null) lstRefcode = new TouchList<>();
    tpNotes.setText(notes.toString());
    // Gives the notes area the same border as the lists.
    tpNotes.setBorder(lstRefcode.getBorder());

    lReason.setHorizontalAlignment(SwingConstants.LEFT);

    lNotes.setText(StoreParams.res.getString("Enter_any_additional"));
    // The else below belongs to the inner if, so when no group is given neither a list nor its
    // label is added to the window.
    if (rgidx > -1)
      if (renderParentChildDialog) {
        lParentReason.setHorizontalAlignment(SwingConstants.LEFT);
        scrollParentReason.setPreferredSize(new Dimension(259, 200));
        this.getContentPane().add(scrollParentReason, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 8), 0, 0));
        scrollParentReason.getViewport().add(lstParentRefcode, null);
        this.getContentPane().add(scrollReason, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 8, 0, 29), 0, 0));
        scrollReason.getViewport().add(lstRefcode, null);
    this.getContentPane().add(lReason, new GridBagConstraints(1, 1, 2, 1, 0.5, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 8, 4, 0), 0, 0));
      this.getContentPane().add(lParentReason, new GridBagConstraints(0, 1, 2, 1, 0.5, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 24, 4, 0), 0, 0));

        // Once a parent selection settles, a new child list is built for that parent and put into
        // the reason scroll pane, and its first entry is selected if any codes were loaded.
        lstParentRefcode.addListSelectionListener(new ListSelectionListener(){
          @Override
          public void valueChanged(ListSelectionEvent e) {
            if ( !e.getValueIsAdjusting()){
              renderChildListFromParent(lstParentRefcode.getSelectedValue().getIdx());
              scrollReason.getViewport().add(lstRefcode);
              if (refcodes.size() >0 ) {
                lstRefcode.setSelectedIndex(0);
              }
            }
          }
        });

      } else {
        // Single-list mode: the reason list spans both columns.
        this.getContentPane().add(scrollReason, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 29), 0, 0));
        scrollReason.getViewport().add(lstRefcode, null);
        this.getContentPane().add(lReason, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 24, 4, 0), 0, 0));
      }
    this.getContentPane().add(scrollNotes, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 29), 0, 0));
    scrollNotes.getViewport().add(tpNotes, null);

    // In parent/child mode OK sits at the right of column 0 and Cancel at the left of column 1,
    // each 24 pixels from the middle; otherwise each button is centred in its column.
    this.getContentPane().add(bOK, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
        ,renderParentChildDialog?GridBagConstraints.EAST:GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 0, 17, renderParentChildDialog?24:0), 0, 0));
    this.getContentPane().add(bCancel, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
        ,renderParentChildDialog?GridBagConstraints.WEST:GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, renderParentChildDialog?24:0, 17, 0), 0, 0));

    this.getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 0, 5), 0, 0));
    this.getContentPane().add(lNotes, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 24, 4, 0), 0, 0));

    // Create custom focus traversal policy
    createFocusTraversalPolicy(renderParentChildDialog);
  }

  /**
   * Replaces lstRefcode with a new list holding only the codes whose parent id equals parentRcidx;
   * the focus order is rebuilt because it still holds the old list object.
   */
  private void renderChildListFromParent(long parentRcidx) {
    Vector<Reference> tempRefcodes = new Vector<Reference>();
    for (Reference r : refcodes) {
      if(r.getParentIdx()==parentRcidx) {
        tempRefcodes.add(r);
      }
    }
    lstRefcode=new TouchList<>(tempRefcodes);
      lstRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      createFocusTraversalPolicy(true);
  }

  /**
   * Tab order is parent list, reason list, notes, OK, Cancel; both lists are left out when there
   * is no group, and the parent list is left out outside parent/child mode.
   */
  private void createFocusTraversalPolicy(boolean renderParentChildDialog) {
    setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    if (rgidx > -1) {
      if (renderParentChildDialog) {
        v.add(lstParentRefcode);
      }
      v.add(lstRefcode);
    }
    v.add(tpNotes);
    v.add(bOK);
    v.add(bCancel);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);
  }

  @Override
  public boolean myKeyPressed(KeyEvent e) {
    return false;
  }

  /**
   * Toggles only OK, the reason list and the notes; Cancel stays usable.
   */
  private void setEditable(boolean editable) {
    bOK.setEnabled(editable);
    lstRefcode.setEnabled(editable);
    tpNotes.setEnabled(editable);
  }

  /**
   * Writes the chosen id as text: the selected code's id, -1 when nothing is selected, or 0 when
   * there is no group.
   */
  @Override
  public void okDialog() {
    if (rgidx > -1) {
      if (lstRefcode.getSelectedIndex() != -1)
        rcidx.replace(0, rcidx.length(), String.valueOf(lstRefcode.getSelectedValue().getIdx()));
      else
        rcidx.replace(0, rcidx.length(), "-1");
    } else
      rcidx.replace(0, rcidx.length(), "0");

    // With mandatory notes and an empty notes area the dialog stays open; the id buffer has
    // already been overwritten, but the notes buffer is left unchanged.
    if (notesAreMandatory && tpNotes.getText().length() == 0) {
      DlgMessage.showMessage(frParent, StoreParams.res.getString("Additional_Notes_Required"), this.getTitle(), 0);
    }
    else {
      notes.replace(0, notes.length(), tpNotes.getText());
      dispose();
    }
  }

  /**
   * Cancel always writes -1 and leaves the notes buffer as it was.
   */
  @Override
  public void cancelDialog() {
    rcidx.replace(0, rcidx.length(), "-1");
    dispose();
  }
}
