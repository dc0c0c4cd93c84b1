/*
 * Writes text messages to rotating log files, one set of files per category, using
 * java.util.logging. Each static log call opens a fresh RollingLog for the category. It gets the
 * named Logger, attaches a FileHandler with that category's size and file-count limits and the
 * CRLF formatter, writes one record, then removes and closes the handler. Locking on the enum
 * constant makes writes to one category run one after another. Setup and write errors are
 * swallowed, and a category set to OFF skips both steps.
 */
package jpos.logging;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;

public class RollingLog implements Closeable {

    /**
     * Each constant holds the file name prefix, the logger level, the size of each file in MB, the
     * number of rotated files, and the directory. The path is put directly in front of the file
     * name, so it must end with a separator for the files to land inside that directory.
     */
    public enum LogType {
        AVATAX("avatax", Settings.getTaxLookupLogLevel(), 10, 5, SP.sParams.getLogpath()),
        REST_API("rest_api", Level.INFO, 10, 5, SP.sParams.getLogpath()),
        OMNEO("omneo", Level.INFO, 10, 5, SP.sParams.getLogpath()),
        TRANSACTION("transaction", Level.INFO, 10, 10, SP.sParams.getLogpath()),
        SHIPPIT("shippit", Level.INFO, 10, 10, SP.sParams.getDeliveryLabelLogDirectory() + File.separator),
        ZIP("zip", Level.INFO, 10, 10, SP.sParams.getLogpath()),
        BRAINTREE("braintree", Level.INFO, 10, 10, SP.sParams.getLogpath()),
        PAYPAL("paypal", Level.INFO, 10,10, SP.sParams.getLogpath()),
        KLEBER("kleber", Level.INFO, 10, 10, SP.sParams.getLogpath()),
        OPENPAY("openpay", Level.INFO, 10, 10, SP.sParams.getLogpath()),
        CAPILLARY("capillary", Level.INFO, 10, 5, SP.sParams.getLogpath()),
        AUSPOST("australiapost", Level.INFO, 10, 10,SP.sParams.getDeliveryLabelLogDirectory() + File.separator),
        STARTRACK("startrackexpress", Level.INFO, 10, 10,SP.sParams.getDeliveryLabelLogDirectory() + File.separator),
        QANTAS("qantas",Level.INFO,10,10,SP.sParams.getLogpath()+File.separator);
        private String name;
        private Level level;
        private int fileSizeMb;
        private int numberOfFiles;
        private String logPath;

        LogType(String name, Level level, int fileSizeMb, int numberOfFiles, String logPath) {
            this.name = name;
            this.level = level;
            this.fileSizeMb = fileSizeMb;
            this.numberOfFiles = numberOfFiles;
            this.logPath = logPath;

            // An exception thrown from an enum constructor fails initialisation of the whole
            // LogType class, so one bad AVATAX level from settings makes every category unusable.
            if (level != Level.OFF && level != Level.INFO && level != Level.SEVERE) {
                   throw new UnsupportedOperationException("Supported logging levels are OFF, INFO and SEVERE");
            }
        }

        public String getName() {
            return name;
        }

        public Level getLevel() {
            return level;
        }

        public int getFileSizeMb() {
            return fileSizeMb;
        }

        public int getNumberOfFiles() {
            return numberOfFiles;
        }

        public String getLogPath() {
            return logPath;
        }
    }

    private LogType logType;
    private Logger logger;
    private FileHandler fh;

    private RollingLog(LogType logType) {
        this.logType = logType;
        initialiseLogger();
    }

    /**
     * With OFF, logger and fh stay null; log() returns before using logger, and close() checks fh.
     */
    private void initialiseLogger() {
        if (logType.getLevel() == Level.OFF) {
            return;
        }
        logger = Logger.getLogger(logType.getName());
        logger.setLevel(logType.getLevel());
        try {
            // The %g is replaced by the generation number. The limit is in bytes: 10 MB gives
            // 1048576 * 10 = 10,485,760. Append mode is needed because a handler is reopened on
            // every call and must continue the current file.
            fh = new FileHandler(logType.getLogPath() + logType.getName() + "_%g.log", 1048576 * logType.getFileSizeMb(), logType.getNumberOfFiles(), true);
            fh.setFormatter(new LogFormatter());
            logger.addHandler(fh);
            // Keeps records out of the root logger's handlers, such as the default console output.
            logger.setUseParentHandlers(false);
        } catch (Exception ignored) {
        }
    }

    private void log(String message, Level messageLogLevel) {
        try {
            if (logType.getLevel() == Level.OFF) {
                return;
            }

            if (message == null) {
                message = "";
            }

            //normalise all line breaks to CRLF
            message = message.replace("\r\n", "\n").replace("\n", "\r\n");
            // A message below the category level is dropped. For example, an INFO message to a
            // SEVERE-level category is not written.
            logger.log(messageLogLevel, message);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (fh != null) {
                // Logger.getLogger returns the same named logger every time, so the handler must
                // be removed here or handlers would pile up with each call.
                logger.removeHandler(fh);
                fh.close();
                fh = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Each call opens and then closes the files. Try-with-resources runs close() after the write,
     * before the lock is released.
     */
    public static void log(LogType logType, Level messageLogLevel, String message) {
        //all attempts to log to one log are performed in order
        synchronized (logType) {
            try (RollingLog logger = new RollingLog(logType)) {
                logger.log(message, messageLogLevel);
            } catch (Exception ignored) {
            }
        }
    }

    public static void log(LogType logType, String message, Exception e) {
        String stackTrace = PosUtils.getStackTrace(e);
        if(stackTrace != null) {
            // Only the first 2000 characters of the trace are kept.
            if (stackTrace.length() > 2000) {
                stackTrace = stackTrace.substring(0, 2000);
            }
        }

        if(message == null) {
            message = "";
        }

        // Writes the message, the exception's message and the trace on separate lines. A null
        // e.getMessage() is formatted as the text "null". The result is logged at SEVERE, which
        // passes both the INFO and SEVERE levels.
        message = String.format("%s\n%s\n%s\n", message, e.getMessage(), stackTrace);
        log(logType, Level.SEVERE, message);
    }

    /**
     * One Date is reused for every record, so format is synchronized to stop concurrent calls from
     * overwriting each other's timestamp.
     */
    private class LogFormatter extends Formatter {
        private static final String format = "%s\r\n%s: %s\r\n%s\r\n";
        private final Date date = new Date();

        @Override
        public synchronized String format(LogRecord record) {
            date.setTime(record.getMillis());
            String message = formatMessage(record);
            String throwable = "";

            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The leading newline starts the stack trace on its own line after "LEVEL:
                // message".
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                throwable = sw.toString();
            }

            //returns the date, then "LEVEL: message", then any stack trace
            return String.format(format, date, record.getLevel().getLocalizedName(), message, throwable);
        }

    }
}
