/*
 * A text field for a date that parses and reformats its text through a date-only formatter in the
 * locale's short style with four-digit years. Any key press marks the content as unvalidated until
 * actionValidate succeeds. actionSearch opens a calendar dialog that shares the same formatter and
 * copies its result back. Both actions end by calling the valueChanged hook, which does nothing
 * here.
 */
package jpos;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;

import javax.swing.JOptionPane;

import jpos.basscom.swing.BJTextField;

public class PosDateField extends BJTextField {
  /**
   * Set to false by any key press and at the start of validate; it becomes true only after the
   * text parsed or was empty.
   */
  private boolean bIsValid = true;
  private jpos.PosDateFormatter dateFormatter;
  PosDateSearch dtSearch;
  private Window parent = null;
  /**
   * -1 when not given; passed unchanged to the calendar dialog.
   */
  private int yearsBeforeToday = -1, yearsAfterToday = -1;

  public PosDateField(Window parent) {
    this(parent, -1, -1);
  }

  public PosDateField(Window parent, int yearsBeforeToday, int yearsAfterToday) {
    this.parent = parent;
    this.yearsBeforeToday = yearsBeforeToday;
    this.yearsAfterToday = yearsAfterToday;
    try {
      dateFormatter = new PosDateFormatter(null, PosDateFormatter.SHORT, PosDateFormatter.SHORT, PosDateFormatter.DATE_ONLY);
    } catch (Exception e) {
      PosUtils.logError(e);
    }
    addKeyListener(new KeyAdapter() {
       public void keyPressed(KeyEvent e) {
         super.keyPressed(e);
         bIsValid = false;
       }
    });
  }

  public Timestamp getValue() {
    return dateFormatter.getTimestamp();
  }

  public void setValue(Timestamp timestamp) {
    dateFormatter.setTimestamp(timestamp);
    setText(dateFormatter.toString());
  }

  public void setValue(String timestamp) {
    dateFormatter.setTimestampInternal(timestamp);
    setText(dateFormatter.toString());
  }

  public void actionValidate() {
     actionValidate(true);
  }

  public void actionValidate(boolean showMessage) {
    String fmtVal = validate(this.getText(), showMessage);
    // On failure the typed text stays, focus returns to the field and valueChanged is not called.
    if(fmtVal.equals("INVALID")) {
      this.requestFocus();
      return;
    }
    if(!fmtVal.equals(this.getText())) {
      setText(fmtVal);
    }
    valueChanged();
  }

  public void actionSearch() {
    String fmtVal = search(parent, this.getText() );
    // An empty result leaves the text unchanged, but valueChanged still runs.
    if( !fmtVal.equals("")
        && !fmtVal.equals(this.getText())  ) {
      setText(fmtVal);
    }
    valueChanged();
  }

  private String validate(String timestampString, boolean showMessage) {
    bIsValid = false;

    if (timestampString != null && !timestampString.equals("")) {
        try {
          dateFormatter.setTimestamp(timestampString);
        } catch (Exception e) {
          if (showMessage) {
            DlgMessage.showMessage(parent, SP.getRS("Invalid_Date_Format"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
          }
          // Sentinel string matched by actionValidate.
          return "INVALID";
        }
      bIsValid = true;
      return dateFormatter.toString();
    } else {
      // Empty or null text clears the stored timestamp and counts as valid, so getValue then
      // returns null.
      dateFormatter.setTimestampInternal("");
      bIsValid = true;
      return "";
    }
  }

  private PosDateSearch getDateSearch() {
    // Created on first use and then reused, so the dialog keeps working on the same formatter.
    if(dtSearch == null) {
      dtSearch = new PosDateSearch(parent, SP.getRS("Calendar"), true, dateFormatter, yearsBeforeToday, yearsAfterToday);
    }
    return dtSearch;
  }

  private String search(Window parent, String dateStr) {
    getDateSearch().setVisible(true);
    // The dialog was given this same formatter, so any date it set there is read back here.
    return dateFormatter.toString();
  }

  public void valueChanged() {}

  public boolean isValidDate() { return bIsValid; }

  public PosDateFormatter getDateFormatter() { return dateFormatter; }
}
