/*
 * Static date helpers that parse a typed string with a PosDateFormatter, either just checking it
 * or opening a calendar dialog on it, and return the formatter's text.
 */
package jpos.basscom.swing;

import java.awt.Container;
import java.awt.Window;
import java.text.ParseException;

import jpos.DlgMessage;
import jpos.PosDateFormatter;
import jpos.PosDateSearch;
import jpos.SP;

public class BJDateField
{
  public  BJDateField()
  {
  }

  /**
   * Returns empty text for null or empty input, the formatted date on success, or the marker
   * INVALID after showing an error message.
   */
  public static String validate(Window parent, String dateStr)
  {
    String result = "";
    PosDateFormatter posDateFormatter = new PosDateFormatter(null, 3, 3, 0);

    if (dateStr == null || dateStr.isEmpty())
    {
      posDateFormatter.setTimestampInternal("");
      result = "";
    }
    else
    {
      try
      {
        posDateFormatter.setTimestamp(dateStr);
        result = posDateFormatter.toString();
      }
      catch(Exception e)
      {
        DlgMessage.showMessage(parent, SP.getRS("Invalid_Date_Format"),
             SP.getRS("Error"), 0);
        result = "INVALID";
      }
    }
    return result;
  }

  public static String search(Container parent, String dateStr)
  {
    String result = "";
    PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);

    if (dateStr != null && !dateStr.isEmpty())
    {
      try
      {
        // A parse failure is ignored, so the calendar opens without the typed date.
        dateFormatter.setTimestamp(dateStr);
      }
      catch (ParseException pex)
      {
      }

    }
    // Only a Window parent gets the calendar; otherwise the result stays empty.
    if (parent instanceof Window)
    {
      PosDateSearch sdlg = new PosDateSearch((Window)parent, SP.getRS("Calendar"), true, dateFormatter, -1, -1);
      sdlg.setVisible(true);
      result = dateFormatter.toString();
    }
    return result;
  }

}
