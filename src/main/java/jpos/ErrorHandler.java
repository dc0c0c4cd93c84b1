package jpos;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes messages to the till's error log (errors.log in the log directory, Settings key logPath).
 */
public class ErrorHandler
{
    public static final ErrorHandler frErrors = new ErrorHandler();

    /**
     * SimpleDateFormat is not thread safe. It is shared by every instance, and logToFileOnly locks
     * only its own instance, so the formatter has its own lock.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Logs the message to the error log and to the console.
     */
    public static void logMessage(String message)
    {
        System.err.println(message);
        frErrors.logToFileOnly(message);
    }

    /**
     * Logs the message to the error log only.
     */
    public synchronized void logToFileOnly(String message)
    {
        File dir = new File(Settings.getString("logPath", "logs"));
        dir.mkdirs();
        // The file is opened in append mode and closed again for each message, and the log
        // directory is created first if missing.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "errors.log"), true)))
        {
            synchronized (timeFormat)
            {
                out.println(timeFormat.format(new Date()) + " " + message);
            }
        }
        catch (Exception e)
        {
            // When the log file cannot be written, the message goes to the console instead.
            System.err.println(message);
        }
    }
}
