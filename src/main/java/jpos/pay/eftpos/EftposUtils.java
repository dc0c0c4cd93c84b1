/*
 * Static EFTPOS helpers for logging and pacing. logInfo writes each event to the rolling
 * transaction log and to the EFTPOS_LOG table for the till. debugPoint logs a message and also
 * shows it in a dialog when the debug setting includes the screen. eftposPaymentDelay pauses
 * between consecutive payments for the configured number of milliseconds.
 */
package jpos.pay.eftpos;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.logging.RollingLog;

public class EftposUtils {

  public enum Action {
    REQUEST, RESPONSE, INFORMATION;
  }

  public enum EftposDebugMode {

    OFF, SCREEN_ONLY, FILE_ONLY, FILE_AND_SCREEN;
  }

  public static void logInfo(Connection con, String vshidx, Action action, String logText) {

    if (logText == null) {
      logText = "";
    }

    // The rolling log gets the full text; only the database copy is cut short below.
    RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, "EFTPOS " + action.toString() + ": " + logText + "\nVSHIDX: " + vshidx);

    if (logText.length() > 200) {
      // Trims the text to its first 200 characters for LOG_TEXT, so a 250-character message is
      // stored as 200.
      logText = logText.substring(0, 200);
    }

    try (PreparedStatement stmt = con.prepareStatement("Insert into EFTPOS_LOG(EPLIDX, VSHIDX, TILL_NUMBER, CRDT, ACTION, LOG_TEXT) values (?, ?, ?, CURRENT_TIMESTAMP, ?, ?)");) {
      stmt.setLong(1, SP.sParams.nextVal("XEFTPOS_LOG"));
      stmt.setString(2, vshidx);
      stmt.setString(3, SP.sParams.tillnum);
      stmt.setString(4, action.toString());
      stmt.setString(5, logText);
      stmt.executeUpdate();
    } catch (Exception e) {
      // Database failures are logged and swallowed, so callers carry on even when the log row is
      // missing.
      PosUtils.logError(e);
    }
  }

  /* Logs the debug message and also shows it in a dialog when the eftpos debug mode includes the screen. */
  public static void debugPoint(Window parent, String message) {
    try {
      RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, message);

      EftposDebugMode mode = Settings.getEftposDebugMode();

      // The rolling log entry above is written in every mode, including OFF; the mode only decides
      // whether the dialog appears.
      if (mode == EftposDebugMode.SCREEN_ONLY || mode == EftposDebugMode.FILE_AND_SCREEN) {
        DlgMessage.showMessage(parent, message, "Transaction Debug Message");
      }
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  public static void eftposPaymentDelay() {
    // A negative setting turns the pause off and zero sleeps for no time; if the sleep is
    // interrupted, the method simply returns early.
    if (Settings.getEftposPaymentDelay() >= 0) {
      try {
        Thread.sleep(Settings.getEftposPaymentDelay());
      } catch (Exception e) {
        ; // Ignore
      }
    }
  }
}
