/*
 * Shows a list of notes as read-only rich text and, unless read-only, lets the user add a note of
 * a chosen type with an optional reference code. The constructor keeps the caller's note and type
 * vectors, builds the UI in jbInit and then renders with displayNotes. Picking a type runs
 * SelectNewType, which shows and fills the reference combo when the type needs one. Saving by
 * button, F8 or focus reaching the split pane runs saveNote, which prepends a new Note to the
 * shared vector and re-renders. Callers read the result back through getNotes, which returns the
 * vector they passed in.
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.rtf.RTFEditorKit;

import jpos.basscom.utils.Utils;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchList;
import jpos.ui.TouchTextArea;

public class DlgNotes extends PosDialog {
	
  private TitledBorder titledBorder;
  private GridBagLayout gridBagLayoutMain = new GridBagLayout();
  private GridLayout gridLayoutTop = new GridLayout();
  private GridBagLayout gridBagLayoutBottom = new GridBagLayout();
  private JPanel jPanelTop = new JPanel();
  private JPanel jPanelBottom = new JPanel();
  private PosScrollPane scrollerTop = new PosScrollPane();
  private PosScrollPane scrollerBottomLeft = new PosScrollPane();
  private PosScrollPane scrollerBottomRight = new PosScrollPane();
  private JEditorPane epNotsDisplay = new JEditorPane();
  /**
   * Editor for a new note; its text is what saveNote stores and what decides whether btnSave is
   * enabled.
   */
  private MLengthTextArea mlNotesEditor = new MLengthTextArea(7000);
  /**
   * Built in jbInit from the sorted type vector, so list indices line up with vTypes after
   * sorting.
   */
  private TouchList<NoteType> listNoteTypes;
  private LabelNormal lRefGroup = new LabelNormal();
  private LabelNormal lComments = new LabelNormal();
  private RefCombo cmbRefcode = new RefCombo();
  private TouchTextArea notesTextArea = new TouchTextArea();
  private DialogButton btnSave = new DialogButton("");

  /**
   * Shared by the display pane and displayNotes, which parses the generated RTF through it.
   */
  private RTFEditorKit rtf = new RTFEditorKit();

  private User user;
  private String[] saMonth = new String[12];
  /**
   * The caller's vector, not a copy: saveNote inserts into it and getNotes hands the same object
   * back.
   */
  private Vector<Note> vNotes;
  /**
   * Replaced in jbInit by a sorted vector, so every index lookup uses the sorted order rather than
   * the caller's.
   */
  private Vector<NoteType> vTypes;
  /**
   * Index into vTypes of the selected type, or -1 before any selection.
   */
  private int nCurrent = -1;
  private NoteType currentType;
  /**
   * True when no types were supplied or the caller asked for read-only; then the entry panel is
   * never added and saveNote does nothing.
   */
  private boolean bReadOnly;
  /**
   * Set when saveNote shows the missing-reference message, so the next focus gain on the split
   * pane only clears it instead of trying to save again.
   */
  private boolean msgShown = false;

  public DlgNotes(PosFrame frame, String title, boolean modal, User pUser,
      Vector<Note> vpNotes, Vector<NoteType> vpTypes, boolean preadOnly) {
    super(frame, title, modal);
    frParent.setCursor(StoreParams.waitCursor);
    try {
      vTypes = vpTypes;
      // With no types there is nothing to file a note under, so an empty type vector forces
      // read-only just like the flag.
      if (vpTypes.size() == 0 || preadOnly) {
        bReadOnly = true;
      }
      else {
        bReadOnly = false;
      }

      user = pUser;
      vNotes = vpNotes;
      // jbInit must run first because it sorts the types and installs the RTF kit that
      // displayNotes reads into.
      jbInit();
      displayNotes();
    }
    catch (Exception ex) {
      // A failure is only logged, so the dialog may open partly built; the cursor is still
      // restored below.
      PosUtils.logError(ex);
    }
    frParent.setCursor(StoreParams.normalCursor);
  }

  /**
   * The event is not used, which is why jComboRefcode_itemStateChanged can call this with null.
   */
  private void DoEdit(KeyEvent e) {
    // Enable btnSave only while the editor holds some text
    btnSave.setEnabled(mlNotesEditor.getText().length() > 0);
  }

  private void saveNote() {
    Reference ref = null;

    // Guards every save path (button, F8, split-pane focus): nothing happens in read-only mode or
    // while the editor is empty.
    if (!bReadOnly && btnSave.isEnabled()) {
      // A reference is required only when the combo is visible, which SelectNewType arranges for
      // types with nRgidx > 0; otherwise ref stays null.
      if(cmbRefcode.isVisible())
        ref = (Reference) cmbRefcode.getSelectedItem();

      if (cmbRefcode.isVisible() && ref == null) {
    	// Flag is set before the message so the focus listener on the split pane skips the focus
    	// gain that follows.
    	msgShown = true;
        DlgMessage.showMessage(this, StoreParams.res.
            getString("must_select_reference"), lRefGroup.getText(), 2);
      }
      else {
        // Mark to insert
        Date dNow = new Date();
        // Creation time stored on the note and shown by displayNotes in its header line.
        Timestamp tNow = new Timestamp(dNow.getTime());
        Note myNote = new Note(0L, currentType, user, ref, mlNotesEditor.getText(), tNow, 0L,
                               sParams);

        // Add as top element
        vNotes.insertElementAt(myNote, 0);
        // Clearing the editor before re-rendering leaves it empty for the next note; displayNotes
        // then shows the new note first and restores focus through setFocus.
        mlNotesEditor.setText("");
        displayNotes();

        // disable btnSave for new notes
        btnSave.setEnabled(false);
      }
    }
  }

  /**
   * Rebuilds the whole display from vNotes on every call as one RTF string, so vNotes order
   * (newest first after saves) is the display order.
   */
  private void displayNotes() {
    PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 2);
    setCursor(StoreParams.waitCursor);
    StringBuffer s1 = new StringBuffer();
    String sCRLF = new String("\r\n");
    String sNewline = new String("\n");

    // Cleared first because rtf.read inserts at offset 0; without this the old text would remain
    // after the new.
    epNotsDisplay.setText("");
    s1.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang3081{\\fonttbl{\\f0\\fswiss\\fcharset0 Arial;}}\\viewkind4\\uc1");
    // Colour table whose entries 1 and 2 are used below as \cf1 for note text and \cf2 for the
    // reference line; \cf0 is the default colour.
    s1.append("{\\colortbl ;\\red7\\green82\\blue169;\\red208\\green2\\blue27;\\red61\\green176\\blue24;}");

    try {
      for (int nCount = 0; nCount < vNotes.size(); nCount++) {
        Note note = vNotes.elementAt(nCount);

        // Each note starts with an unindented header line in bold underline in the default colour.
        s1.append("\\cf0 \\pard\\li000\\f0\\fs24\\b\\ul ");

        s1.append(note.getLoginName() + "  (" +
                         note.noteType.sObjectName +
                         ") " + note.noteType.sName +
                         ":\\b0  ");

        try {
          // A date that fails to format is silently skipped, so the header just lacks its date and
          // the note still renders.
          dateFormatter.setTimestampInternal(note.dCreated.toString());
          s1.append(dateFormatter.toString());
        }
        catch (Exception e) {}
        	
        // Ends the header and indents the following lines by 568 twips.
        s1.append("\\ul0\\par \\cf2 \\li568\\b0 \\i0 ");
        // compareTo("") > 0 holds for any non-empty string, so the reference line appears only for
        // a non-null, non-empty group name.
        if (note.ref != null && note.ref.getGroupName() != null && note.ref.getGroupName().compareTo("") > 0) {
          s1.append(note.ref.getGroupName() + ": " +
                           note.ref.getCode() + "\\par ");
        }

        // Note text: replace CRLF with EOL, then replace EOL with par
        s1.append("\\cf1 \\li568 ");
        if (note.sNotes != null) {
          // Escaping runs before the \par substitution so inserted control words keep their
          // backslashes; for example "a{b\r\nc" becomes "a\{b\r\nc", then "a\{b\nc", then
          // "a\{b\par \n\rc".
          String sTemp = Utils.stringReplace(escapeRtf(note.sNotes), sCRLF, sNewline);
          s1.append(Utils.stringReplace(sTemp, sNewline, "\\par \n\r"));
        }
        s1.append("\\par");
      }

      // terminate rtf cmd
      s1.append("}");

      StringReader stream = new StringReader(s1.toString());
      // Parses the finished RTF into the pane's document; any parse or read failure is logged and
      // its message shown in the pane instead.
      rtf.read(stream, epNotsDisplay.getDocument(), 0);
    }
    catch (Exception e) {
      PosUtils.logError(e);
      epNotsDisplay.setText("Exception: " + e.getMessage());
    }

    setCursor(StoreParams.normalCursor);
    setFocus();
  }

  /**
   * Puts a backslash before each \, { and } so note text cannot start RTF groups or control words;
   * "x}y" becomes "x\}y". The caller checks for null first, since s.length() would throw.
   */
  private static String escapeRtf(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '{' || c == '}') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private void SelectNewType() {
    int nIndex = listNoteTypes.getSelectedIndex();

    // Skips the -1 that the list reports when nothing is selected.
    if (nIndex > -1 && nIndex <= vTypes.size()) {
      nCurrent = nIndex;
      currentType = vTypes.elementAt(nCurrent);

      // Types with a positive nRgidx need a reference; their options are taken from a temporary
      // RefCombo built for that nRgidx and copied into cmbRefcode item by item.
      if (vTypes.elementAt(nCurrent).nRgidx > 0) {
        cmbRefcode.removeAllItems();
        RefCombo temp = new RefCombo(vTypes.elementAt(nCurrent).
                                     nRgidx, "", "R.CODE");

        // Then load reference codes
        for (int i = 0; i < temp.getItemCount(); i++) {
          cmbRefcode.addItem(temp.getItemAt(i));
        }
        // The label shows the group name of the first option; with no options it keeps its
        // previous text.
        if(temp.getItemCount() > 0)
          lRefGroup.setText( temp.getItemAt(0).getGroupName());
        // Nothing is preselected, so saveNote refuses to save until the user picks a reference.
        cmbRefcode.setSelectedIndex( -1);

        lRefGroup.setVisible(true);
        cmbRefcode.setVisible(true);
      }
      else {
        lRefGroup.setVisible(false);
        cmbRefcode.setVisible(false);
      }

      // Update Save btn state
      btnSave.setEnabled(mlNotesEditor.getText().length() > 0);
    }
  }

  private void jbInit() throws Exception {
	// Sort the note types by name, ignoring case
	Vector<NoteType> sortedTypes = new Vector<NoteType>();
	// Insertion sort by toString ignoring case; a type goes before the first entry that compares
	// greater, so equal names keep input order. For beta, Alpha, alpha: [beta], then [Alpha,
	// beta], then [Alpha, alpha, beta].
	for(int i=0; i<vTypes.size(); i++) {
		NoteType type = vTypes.elementAt(i); 
		int j;
		for(j=0; j<sortedTypes.size(); j++) {
			if(type.toString().compareToIgnoreCase(sortedTypes.elementAt(j).toString())<0) {
				sortedTypes.add(j, type);
				break;
			}
		}
		// The inner loop ran to the end without inserting, so the type sorts after everything so
		// far.
		if(j==sortedTypes.size()) {
			sortedTypes.add(type);
		}
	}
	// A new vector replaces vTypes, leaving the caller's vector in its original order.
	vTypes=sortedTypes;
    listNoteTypes = new TouchList<NoteType>(sortedTypes);

    titledBorder = new TitledBorder("");
    setModal(true);
    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        this_windowActivated(e);
      }
    });
    getContentPane().setLayout(gridBagLayoutMain);
    jPanelTop.setAlignmentY( (float) 0.0);
    jPanelTop.setBorder(titledBorder);
    jPanelTop.setLayout(gridLayoutTop);
    epNotsDisplay.setEditorKit(rtf);
    epNotsDisplay.setBackground(Colours.WHITE);
    epNotsDisplay.setEditable(false);

    mlNotesEditor.setAlignmentX(0.0F);
    mlNotesEditor.setBackground(Colours.WHITE);
    // Each key release re-evaluates whether saving is allowed.
    mlNotesEditor.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        DoEdit(e);
      }
    });
    jPanelBottom.setLayout(gridBagLayoutBottom);

    // Load month strings
    saMonth[0] = new String(StoreParams.res.getString("Jan"));
    saMonth[1] = new String(StoreParams.res.getString("Feb"));
    saMonth[2] = new String(StoreParams.res.getString("Mar"));
    saMonth[3] = new String(StoreParams.res.getString("Apr"));
    saMonth[4] = new String(StoreParams.res.getString("May"));
    saMonth[5] = new String(StoreParams.res.getString("Jun"));
    saMonth[6] = new String(StoreParams.res.getString("Jul"));
    saMonth[7] = new String(StoreParams.res.getString("Aug"));
    saMonth[8] = new String(StoreParams.res.getString("Sep"));
    saMonth[9] = new String(StoreParams.res.getString("Oct"));
    saMonth[10] = new String(StoreParams.res.getString("Nov"));
    saMonth[11] = new String(StoreParams.res.getString("Dec"));

    btnSave.setText(StoreParams.res.getString("F8_Save"));
    btnSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jSave_actionPerformed(e);
      }
    });

    listNoteTypes.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        listNoteTypes_valueChanged(e);
      }
    });

    notesTextArea.setText(StoreParams.res.getString("Note_Types"));
    notesTextArea.setBackground(UIManager.getColor("control"));
    notesTextArea.setEditable(false);

    jPanelTop.setPreferredSize(new Dimension(600, 300));
    jPanelBottom.setPreferredSize(new Dimension(600, 100));
    scrollerBottomLeft.setMaximumSize(new Dimension(1000, 1000));
    scrollerBottomLeft.setMinimumSize(new Dimension(220, 30));
    scrollerBottomLeft.setPreferredSize(new Dimension(220, 30));
    cmbRefcode.setFieldWidth(120);
    scrollerBottomRight.setMaximumSize(new Dimension(1000, 1000));
    scrollerBottomRight.setMinimumSize(new Dimension(400, 30));
    scrollerBottomRight.setPreferredSize(new Dimension(400, 30));
    lComments.setText(StoreParams.res.getString("Enter_Comments"));
    // Choosing a reference re-checks the save button, as a typed key does.
    cmbRefcode.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        jComboRefcode_itemStateChanged(e);
      }
    });
    jPanelTop.add(scrollerTop, null);
    jPanelBottom.add(scrollerBottomLeft,
                     new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0
                                            , GridBagConstraints.WEST,
                                            GridBagConstraints.BOTH,
                                            new Insets(0, 0, 0, 0), 0, 0));

    scrollerBottomLeft.getViewport().add(listNoteTypes);
    jPanelBottom.add(cmbRefcode,
                     new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 2, 0), 0, 0));
    jPanelBottom.add(lRefGroup,
                     new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    jPanelBottom.add(scrollerBottomRight,
                     new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH,
                                            new Insets(0, 2, 0, 0), 0, 0));
    jPanelBottom.add(lComments,
                     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    jPanelBottom.add(btnSave,
                     new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.SOUTH,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 15, 0, 3), 0, 0));
    jPanelBottom.add(notesTextArea,
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    scrollerBottomRight.getViewport().add(mlNotesEditor);
    scrollerTop.getViewport().add(epNotsDisplay);
    jPanelBottom.setAlignmentY( (float) 1.0);
    jPanelBottom.setBorder(titledBorder);
    getContentPane().add(jPanelTop,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                                , GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
    // Both panels are added and then placed in the split pane; adding a component to a second
    // container removes it from the first, so in the end they live only inside the split pane at
    // row 1.
    if (!bReadOnly) {
      getContentPane().add(jPanelBottom,
                           new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                                                  , GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0, 0));
      JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jPanelTop, jPanelBottom);
      pane.setDividerLocation(0.5);
      getContentPane().add(pane,
              new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                      , GridBagConstraints.CENTER,
                      GridBagConstraints.BOTH,
                      new Insets(0, 0, 0, 0), 0, 0));
      // Focus reaching the split pane tries a save, which the guards in saveNote turn into a no-op
      // unless text is present; when msgShown is set this single focus gain only resets it.
      pane.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if(!msgShown) {
					saveNote();
				} else {
					msgShown = false;
				}
			}
      });
      
    }


    // Do default select
    if (vTypes.size() > 0) {
      // Preselects the first sorted type so a note can be saved without touching the list.
      nCurrent = 0;
      currentType = vTypes.elementAt(nCurrent);
      listNoteTypes.setSelectedIndex(0);
    }

    // Either branch calls SelectNewType directly, so the reference controls match the preselected
    // type once setup ends.
    if (vTypes.size() < 2)
      SelectNewType();
    else if (vTypes.size() > 1)
      SelectNewType();

    // Set the default size and centre the dialog horizontally at the top of the screen
    if (bReadOnly)
      setSize(750, 300);
    else
      setSize(750, 500);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    setLocation( (screenSize.width - frameSize.width) / 2, 1);
    
    setFocusCycleRoot(true);
	// Focus cycle runs type list, reference combo, notes editor.
	Vector<Component> v = new Vector<Component>();
	v.add(listNoteTypes);
	v.add(cmbRefcode);
	v.add(mlNotesEditor);
	PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
	this.setFocusTraversalPolicy(ftp);

	setFocus();
  }

  /////////////////////
  //	Event Listener Methods
  //////////////////

  //Save button
  void jSave_actionPerformed(ActionEvent event) {
    saveNote();
  }

  //Notes type selected
  void listNoteTypes_valueChanged(ListSelectionEvent e) {
    // Acts only on the final event of a selection gesture, so SelectNewType runs once per change.
    if (!e.getValueIsAdjusting())
      SelectNewType();
  }

  //////////////////////////
  //	Overridden superclass methods
  /////////////////////
  
  public boolean myKeyPressed(KeyEvent e) {
      // F8 saves just like the button; returning true reports the key as handled, false leaves it
      // to others.
      if (e.getKeyCode() == KeyEvent.VK_F8) {
          saveNote();
          return true;
      }
      return false;
  }

  /**
   * Request focus on the first in the focus cycle.
   */
  public void setFocus() {
    // Deferred with invokeLater so focus is requested after the current event finishes. Read-only
    // focuses the display, more than one type focuses the list, otherwise the editor; the editor
    // text is then selected so typing replaces it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Request focus to the dialog
        if (bReadOnly)
          epNotsDisplay.requestFocus();
        else if (vTypes.size() > 1)
          listNoteTypes.requestFocus();
        else
          mlNotesEditor.requestFocus();

        //Select notes editor content
        mlNotesEditor.select(0, mlNotesEditor.getText().length());
      }
    });
  }

  /**
   * Close the dialog.
   */
  public void cancelDialog() {
    // Closing keeps any notes already added in vNotes, where getNotes still finds them.
    dispose();
  }

	public void okDialog() {
	}

	void jComboRefcode_itemStateChanged(ItemEvent e) {
	  // Only SELECTED events count; the deselect event sent when the item changes is ignored.
	  if ( e.getStateChange() == ItemEvent.SELECTED) {
	    DoEdit(null);
	  }
	}
	
	/**
	 * Each activation, including return from the missing-reference message, repeats the focus
	 * rules of setFocus.
	 */
	void this_windowActivated(WindowEvent e) {
	    setFocus();
	}

  /**
   * Same vector the constructor received, with notes added in this dialog at the front, newest
   * first.
   */
  public Vector<Note> getNotes() {
    return vNotes;
  }
}
