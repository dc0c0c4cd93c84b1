/*
 * Holds one optional timestamp, a locale, a style and a kind (date, time or both), and converts
 * the timestamp to and from text. Display text and parsing use the locale's DateFormat patterns,
 * rewritten to four-digit years and moved off the Buddhist calendar. Parsing is strict, and
 * afterwards two-digit and overlong years are corrected. A separate internal form uses fixed
 * English patterns, and setTimestampInternal reads the JDBC timestamp form back. Objects compare
 * by timestamp, with a null timestamp ordered first.
 */
package jpos;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;


public class PosDateFormatter implements Comparable<PosDateFormatter> {
  public static final int FULL = DateFormat.FULL;
  public static final int LONG = DateFormat.LONG;
  public static final int MEDIUM = DateFormat.MEDIUM;
  public static final int SHORT = DateFormat.SHORT;

  /**
   * Values for format; any other value makes string parsing do nothing and makes toString return
   * an empty string.
   */
  public static final int DATE_ONLY = 0;
  public static final int TIME_ONLY = 1;
  public static final int DATE_TIME = 2;

  /**
   * Defaults used by the constructors that take no style; the four-argument constructors replace
   * all three.
   */
  private int dateStyle = SHORT;
  private int timeStyle = MEDIUM;
  private int format = DATE_TIME;
  /**
   * May be null, meaning no value; toString and toStringInternal then return an empty string and
   * getTime returns 0.
   */
  private Timestamp timestamp;
  private Locale locale;

  /**
   * Keeps the default styles (short date, medium time, both shown) in the default locale.
   */
  public PosDateFormatter(Timestamp timestamp) { // current default format
    this.timestamp = timestamp;
    locale = Locale.getDefault();
  }

  public PosDateFormatter(Timestamp timestamp, int dateStyle, int timeStyle, int format) {
    this.timestamp = timestamp;
    locale = Locale.getDefault();
    setFormat(dateStyle, timeStyle, format);
  }

  public PosDateFormatter(Timestamp timestamp, Locale locale) {
    this.timestamp = timestamp;
    this.locale = locale;
  }

  /**
   * The one style is used for both the date and the time.
   */
  public PosDateFormatter(Timestamp timestamp, Locale locale, int style, int format) {
    this.timestamp = timestamp;
    this.locale = locale;
    setFormat(style, format);
  }

  public Timestamp getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Timestamp timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Changes an existing Timestamp in place, so a caller holding the object from getTimestamp sees
   * the new time.
   */
  public void setTime(long time) {
    if(timestamp == null) {
      timestamp = new Timestamp(time);
    } else {
      timestamp.setTime(time);
    }
  }

  public long getTime() {
    if(timestamp == null) {
      return 0;
    } else {
      return timestamp.getTime();
    }
  }

  /**
   * Parses with the pattern for the current format and throws ParseException when the text does
   * not match, which leaves the old timestamp in place.
   */
  public void setTimestamp(String timestampString)
    throws ParseException
  {
    SimpleDateFormat simpleDateFormat = null;
    if (format == DATE_ONLY) {
      simpleDateFormat = convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(dateStyle, locale));
    } else if (format == TIME_ONLY) {
      simpleDateFormat = convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(timeStyle, locale));
    } else if (format == DATE_TIME) {
      simpleDateFormat = convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale));
    }
    if (simpleDateFormat != null) {
      // Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling them
      // over.
      simpleDateFormat.setLenient(false);
      if (timestamp == null) {
        timestamp = new Timestamp(simpleDateFormat.parse(timestampString).getTime());
      } else {
        timestamp = new Timestamp(simpleDateFormat.parse(timestampString).getTime());
      }
      // Needed because a four-digit pattern still reads a typed two-digit year literally, so 24
      // would otherwise stay year 24.
      fixYear();
    }
  }

  /**
   * Corrects the parsed year in place. Years below 100 are moved into the 100-year window that
   * starts 80 years before now, and years above 9999 are cut to their first four digits.
   */
  private void fixYear() {
    Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), locale);
    calendar.setTime(timestamp);
    int year = calendar.get(Calendar.YEAR);
    if (year < 100) { // Fix to allow both zero based year (2-digit year) and four-digit year.
      Calendar startDate = new GregorianCalendar(TimeZone.getDefault(), locale); // 80 years ago
      startDate.setTime(new Date());
      startDate.add(Calendar.YEAR, -80);
      int startYear = startDate.get(Calendar.YEAR);
      // Example: if 80 years back is 1950, ambiguousStartYear is 50, so a parsed 30 becomes 30 +
      // 1900 + 100 = 2030 while 75 becomes 75 + 1900 = 1975.
      int ambiguousStartYear = startYear % 100;
      year += (startYear / 100) * 100 + (year < ambiguousStartYear ? 100 : 0);
      calendar.set(Calendar.YEAR, year);
      timestamp.setTime(calendar.getTimeInMillis());
    } else if (year > 9999) { // Keep only the first four digits of the year.
      try {
        // For example, 20245 becomes 2024; the fallback to 9999 applies only if parsing those
        // digits fails.
        year = Integer.parseInt(String.valueOf(year).substring(0, 4));
      } catch (Exception e) {
        year = 9999;
      }
      calendar.set(Calendar.YEAR, year);
      timestamp.setTime(calendar.getTimeInMillis());
    }
  }

  public void setFormat(int style, int format) {
    setFormat(style, style, format);
  }

  /**
   * Only stores the settings; the next parse or toString builds a fresh formatter from them.
   */
  public void setFormat(int dateStyle, int timeStyle, int format) {
    this.dateStyle = dateStyle;
    this.timeStyle = timeStyle;
    this.format = format;
  }

  public void setTimestampInternal(String timestampString)
    throws IllegalArgumentException
  {
    if ( timestampString == null
      || timestampString.equals("")) {
      this.timestamp = null;
    } else {
      // A trimmed length of 10 is the yyyy-mm-dd date form, which gets midnight appended because
      // Timestamp.valueOf needs a time part; other malformed text makes valueOf throw
      // IllegalArgumentException.
      if (timestampString.trim().length() == 10) {
        timestampString = timestampString + " 00:00:00.0";
      }
      this.timestamp = java.sql.Timestamp.valueOf(timestampString);
    }
  }

  /**
   * Formats for display in the locale with four-digit years; a null timestamp, an unknown format
   * or any formatting error all give an empty string.
   */
  public String toString() {
    try{
      if( timestamp == null ) return "";
      switch (format) {
      case DATE_ONLY:
        return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(dateStyle, locale)).format(timestamp);
      case TIME_ONLY:
        return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(timeStyle, locale)).format(timestamp);
      case DATE_TIME:
        return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)).format(timestamp);
      }
      return "";
    }
    catch(Exception e){
      return "";
    }
  }

  /**
   * Locale-independent form using fixed English patterns; for example, date-only gives yyyy-MM-dd,
   * which setTimestampInternal reads back after appending midnight.
   */
  public String toStringInternal(){
    try{
      if( timestamp == null ) return "";
      SimpleDateFormat simpleDateFormat = null;
      switch (format) {
      case DATE_ONLY:
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return simpleDateFormat.format(timestamp);
      case TIME_ONLY:
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        return simpleDateFormat.format(timestamp);
      case DATE_TIME:
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return simpleDateFormat.format(timestamp);
      }
      return "";
    }catch(Exception e){
      return "";
    }
  }

  public String getDatePattern() {
    return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(dateStyle, locale)).toPattern();
  }

  public String getTimePattern() {
    return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(timeStyle, locale)).toPattern();
  }

  public String getDateTimePattern() {
    return convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)).toPattern();
  }

  /**
   * Widens a two-digit year in the pattern, so M/d/yy becomes M/d/yyyy; patterns that already hold
   * yyyy are left alone. The passed object is changed and returned.
   */
  private SimpleDateFormat convertPatternTo4DigitYear(SimpleDateFormat simpleDateFormat) {
    String pattern = simpleDateFormat.toPattern();
    if (pattern != null) {
      if (!pattern.contains("yyyy")) {
        // Replace 2-digit year in pattern with 4-digit year
        if (pattern.contains("yy")) {
          pattern = pattern.replace("yy", "yyyy");
          simpleDateFormat.applyPattern(pattern);
        }
      }
    }
    // A Buddhist calendar numbers years differently from the Gregorian years this class parses and
    // corrects, so it is replaced by a Gregorian calendar in the same locale.
    if ("buddhist".equals(simpleDateFormat.getCalendar().getCalendarType())) {
      simpleDateFormat.setCalendar(new GregorianCalendar(TimeZone.getDefault(), locale));
    }
    return simpleDateFormat;
  }

  /**
   * Sets the date to midnight of its day in the default time zone, changing the passed object in
   * place; null is ignored.
   */
  public static void truncateTime(java.sql.Date date) {
    if (date != null) {
      Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
      cal.setTimeInMillis(date.getTime());
      // HOUR is cleared and HOUR_OF_DAY is set to 0, so neither the 12-hour nor the 24-hour field
      // keeps the old hour.
      cal.clear(Calendar.HOUR);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MILLISECOND);
      date.setTime(cal.getTimeInMillis());
    }
  }

  /**
   * Same midnight truncation as the java.sql.Date overload, applied to a Timestamp in place.
   */
  public static void truncateTime(Timestamp time) {
    if (time != null) {
      Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
      cal.setTimeInMillis(time.getTime());
      cal.clear(Calendar.HOUR);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MILLISECOND);
      time.setTime(cal.getTimeInMillis());
    }
  }

  /**
   * Prints the locale and the timestamp in every date, time and combined style to standard output.
   */
  public void dump() {
    System.out.println(locale.toString());
    System.out.println("Date");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(SHORT, locale)).format(timestamp));
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(MEDIUM, locale)).format(timestamp));
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(LONG, locale)).format(timestamp));
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(FULL, locale)).format(timestamp));
    System.out.println("\nTime");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(SHORT, locale)).format(timestamp));
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(MEDIUM, locale)).format(timestamp));
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(LONG, locale)).format(timestamp));
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(FULL, locale)).format(timestamp));
    System.out.println("\nDate/Time");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(SHORT, SHORT, locale)).format(timestamp));
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(MEDIUM, MEDIUM, locale)).format(timestamp));
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(LONG, LONG, locale)).format(timestamp));
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(FULL, FULL, locale)).format(timestamp));


  }

  /**
   * Prints the adjusted patterns instead of formatted values, in the same layout as dump.
   */
  public void dumpPatterns() {
    System.out.println(locale.toString());
    System.out.println("Date");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(SHORT, locale)).toPattern());
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(MEDIUM, locale)).toPattern());
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(LONG, locale)).toPattern());
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateInstance(FULL, locale)).toPattern());
    System.out.println("\nTime");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(SHORT, locale)).toPattern());
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(MEDIUM, locale)).toPattern());
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(LONG, locale)).toPattern());
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getTimeInstance(FULL, locale)).toPattern());
    System.out.println("\nDate/Time");
    System.out.println("Short: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(SHORT, SHORT, locale)).toPattern());
    System.out.println("Med: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(MEDIUM, MEDIUM, locale)).toPattern());
    System.out.println("Long: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(LONG, LONG, locale)).toPattern());
    System.out.println("Full: " + convertPatternTo4DigitYear((SimpleDateFormat)DateFormat.getDateTimeInstance(FULL, FULL, locale)).toPattern());

  }

  @Override
  public int compareTo(PosDateFormatter anotherPosDateFormatter) {
    // A null argument is treated like a null timestamp, so two empty values compare equal and an
    // empty value sorts before any set one.
    if (timestamp == null) {
      if (anotherPosDateFormatter == null || anotherPosDateFormatter.timestamp == null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (anotherPosDateFormatter == null || anotherPosDateFormatter.timestamp == null) {
        return 1;
      } else {
        return timestamp.compareTo(anotherPosDateFormatter.timestamp);
      }
    }
  }

}
