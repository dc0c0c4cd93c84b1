/*
 * Parses '@'-separated period strings and turns a recurrence rule (a daily, weekly, monthly or
 * yearly type plus day, week, month and next-type numbers) into localized text or into the next
 * date the rule falls on. Each String-taking method splits its string into those fields and passes
 * them to the matching five- or six-argument overload. Text comes from the TransJavaCommon
 * resource bundle held in the static res field, assembled through the Desc helpers that map day,
 * week and month numbers to bundle keys. Date work copies the start date into a fresh midnight
 * calendar and moves it with add, set and day-by-day walks, using dayOfWeek and getLastDayOfMonth.
 */
package jpos.basscom.utils;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PeriodCalc {

    /**
     * Loaded once when the class initializes, for the default locale; ResourceBundle.getBundle
     * throws MissingResourceException if no bundle with this base name exists, and each getString
     * below throws the same if its key is absent.
     */
    static ResourceBundle res = ResourceBundle
            .getBundle("TransJavaCommon");

    /**
     * Method getPeriodRecurDesc.
     * 
     * @param String
     *            sPeriodString
     * @return String
     */
    public static String getPeriodRecurDesc(String sPeriodString) {
        // Delimiters come back as tokens, so an empty field shows up as a bare "@" instead of
        // vanishing. Layout is type@day@week@month@nextType; for example "M@15@@1@0" yields type
        // M, day 15, week -1 (empty), month 1 and nextType 0.
        StringTokenizer toks = new StringTokenizer(sPeriodString, "@", true);
        // The type token is taken without checks; an empty string makes this nextToken throw
        // NoSuchElementException.
        String DMWY = toks.nextToken();
        String sDim = null;
        // -1 marks an absent field, and the overloads test for it with checks such as nWk == -1
        // and nWk < 0.
        int day = -1;
        int week = -1;
        int month = -1;
        int next_type = -1;

        // A string starting with "@" has no type, so every number stays -1 and the overload
        // receives "@" as its type.
        if (!DMWY.equals("@")) {
            // Skips the separator after the type; the type must be followed by "@" or this call
            // throws NoSuchElementException.
            toks.nextToken();
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                // A value token is followed by its own separator, which is consumed here; a bare
                // "@" is itself the separator of an empty field, so nothing extra is skipped.
                if (!sDim.equals("@")) {
                    // TypConv.toInt turns a non-numeric field into 0, not -1, so such a field
                    // counts as present.
                    day = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    week = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    month = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            // The last field has no trailing separator, so nothing is skipped after it.
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    next_type = TypConv.toInt(sDim);
                }
            }

        }

        return getPeriodRecurDesc(DMWY, day, week, month, next_type);

    }

    /**
     * Method getPeriodDesc.
     * 
     * @param String
     *            sPeriodString
     * @return String
     */
    public static String getPeriodDesc(String sPeriodString) {
        // Same field parsing as the String overload of getPeriodRecurDesc; only the final call
        // differs.
        StringTokenizer toks = new StringTokenizer(sPeriodString, "@", true);
        String DMWY = toks.nextToken();
        String sDim = null;
        int day = -1;
        int week = -1;
        int month = -1;
        int next_type = -1;

        if (!DMWY.equals("@")) {
            toks.nextToken();
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    day = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    week = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    month = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    next_type = TypConv.toInt(sDim);
                }
            }

        }

        return getPeriodDesc(DMWY, day, week, month, next_type);

    }

    /**
     * execute calculation of next schedule date
     * 
     * @parameter fromCalender - inputed calendar date
     * @return GregorianCalendar - completely calcuated Calendar
     */
    public static GregorianCalendar getNextDate(String sPeriodString,
            GregorianCalendar fromCalender) {
        // Same parsing again, handing the fields and the start date to the six-argument
        // getNextDate.
        StringTokenizer toks = new StringTokenizer(sPeriodString, "@", true);
        String DMWY = toks.nextToken();
        String sDim = null;
        int day = -1;
        int week = -1;
        int month = -1;
        int next_type = -1;

        if (!DMWY.equals("@")) {
            toks.nextToken();
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    day = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    week = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    month = TypConv.toInt(sDim);
                    toks.nextToken();
                }
            }
            if (toks.hasMoreTokens()) {
                sDim = toks.nextToken();
                if (!sDim.equals("@")) {
                    next_type = TypConv.toInt(sDim);
                }
            }

        }
        return getNextDate(DMWY, day, week, month, next_type, fromCalender);
    }

    /**
     * Get Period Recurrence Description
     * 
     * @param sDWMY - D/W/M/Y period type
     * @param nDay - Day
     * @param nWk - Week or Week of Month
     * @param nMth - Month
     * @param nNextType - Get next period of Current Month
     */
    public static String getPeriodRecurDesc(String sDWMY, int nDay, int nWk,
            int nMth, int nNextType) {
        // Stays null when sDWMY is none of D, W, M or Y, so callers can receive null.
        String sDesc = null;
        if (sDWMY.equals("D")) {
            // Counts of 1 or less, including the -1 absent marker, take the singular text: nDay 3
            // formats Every_0_Days with 3, while nDay 1 or -1 gives Every_Day.
            if (nDay > 1) {
                Object[] args = { new Integer(nDay) };
                sDesc = MessageFormat.format(res.getString("Every_0_Days"),
                        args);
            } else {
                sDesc = res.getString("Every_Day");
            }
        } else if (sDWMY.equals("W")) {
            // For W, nWk holds the interval in weeks and nDay the weekday number.
            if (nWk > 1) {
                Object[] args = { new Integer(nWk) };
                sDesc = MessageFormat.format(res
                        .getString("Every_0_weeks_on"), args);
            } else {
                sDesc = res.getString("Every_week_on");
            }
            // Weekly text always ends with the weekday name, e.g. nWk 2 with nDay 5 formats
            // Every_0_weeks_on with 2 and then appends the Thursday text.
            sDesc = sDesc + DayDescX(nDay);
        } else if (sDWMY.equals("M")) {
            // Any week value other than -1 selects the nth-weekday text (ordinal from WkDescX,
            // weekday from DayDescX); -1 selects the fixed day-of-month text with nDay as a plain
            // number.
            if (nWk != -1) {
                Object[] args = { WkDescX(nWk), DayDescX(nDay) };
                sDesc = MessageFormat.format(res
                        .getString("The_0_1_of_every"), args);
            } else {
                Object[] args = { new Integer(nDay) };
                sDesc = MessageFormat.format(res
                        .getString("Day_0_of_every"), args);
            }
            // An interval of 0 or 1 reads as a single month; others put the number before the
            // plural key, e.g. nMth 3 appends 3 and then the months text. No spaces are added
            // here, so spacing has to come from the bundle strings.
            if (nMth == 0 || nMth == 1) {
                sDesc = sDesc + res.getString("month");
            } else {
                sDesc = sDesc + nMth + res.getString("months");
            }
        } else if (sDWMY.equals("Y")) {
            // With no week, nDay is a day of month shown with an ordinal suffix, e.g. 22 becomes
            // 22 plus the nd text; with a week index nDay is a weekday instead. nMth is 0-based,
            // so 0 is January.
            if (nWk == -1) {
                Object[] args = { MthDescX(nMth), NumDayDescX(nDay) };
                sDesc = MessageFormat.format(res.getString("Every_0_on_1_"),
                        args);
            } else {
                Object[] args = { WkDescX(nWk), DayDescX(nDay), MthDescX(nMth) };
                sDesc = MessageFormat.format(res.getString("Every_0_1_in_2_"),
                        args);
            }
        }
        return sDesc;
    }

    /**
     * Get Period Description
     * 
     * @param sDWMY - D/W/M/Y period type
     * @param nDay - Day
     * @param nWk - Week or Week of Month
     * @param nMth - Month
     * @param nNextType - Get next period of Current Month
     */
    public static String getPeriodDesc(String sDWMY, int nDay, int nWk,
            int nMth, int nNextType) {
        String sDesc = null;

        if (sDWMY.equals("D")) { // Daily recurrence
            // Unlike the recurrence text, only exactly 1 takes the singular key; 0 and -1 are
            // formatted as numbers into After_0_Days.
            if (nDay != 1) {
                Object[] args = { new Integer(nDay) };
                sDesc = MessageFormat.format(res.getString("After_0_Days"),
                        args);
            } else {
                sDesc = res.getString("After_1_Day");
            }
        } else if (sDWMY.equals("W")) { // Weekly reccurrence
            if (nWk > 1) {
                Object[] args = { new Integer(nWk) };
                sDesc = MessageFormat.format(res
                        .getString("After_0_weeks_on"), args);
            } else {
                sDesc = res.getString("After_1_week_on");
            }
            sDesc = sDesc + DayDescX(nDay);
        } else if (sDWMY.equals("M")) { // Monhtly reccurrence
            if (nWk != -1) {
                Object[] args = { WkDescX(nWk), DayDescX(nDay) };
                sDesc = MessageFormat.format(res.getString("The_0_1_in"), args);
            } else {
                // nNextType 0 or the absent -1 chooses the up_to text, and any other value chooses
                // next. The result is the Day text, the number and then that word, joined without
                // added spaces.
                if (nNextType == 0 || nNextType == -1) {
                    sDesc = res.getString("up_to");
                } else {
                    sDesc = res.getString("next");
                }
                sDesc = res.getString("Day") + nDay + sDesc;
            }
            // The singular key here is 1month, not the month key used by getPeriodRecurDesc.
            if (nMth == 0 || nMth == 1) {
                sDesc = sDesc + res.getString("1month");
            } else {
                sDesc = sDesc + nMth + res.getString("months");
            }
        } else if (sDWMY.equals("Y")) { // Yearly reccurrence
            // The yearly texts are built from fixed English words around the localized month, day
            // and week names, not from bundle patterns.
            if (nWk == -1) {
                sDesc = "On " + MthDescX(nMth) + " " + NumDayDescX(nDay);
            } else {
                sDesc = "The " + WkDescX(nWk) + " " + DayDescX(nDay) + " in "
                        + MthDescX(nMth);
            }
        }

        return sDesc;
    }

    /**
     * Get Next Period Date
     * 
     * @param sDWMY - D/W/M/Y period type
     * @param nDay - Day
     * @param nWk - Week or Week of Month
     * @param nMth - Month
     * @param nNextType - Get next period of Current Month
     * @return GregorianCalendar - next date
     */
    public static GregorianCalendar getNextDate(String sDWMY, int nDay,
            int nWk, int nMth, int nNextType, GregorianCalendar fromCalender) {
        // Only the first non-blank character of the type is used; a blank type makes charAt throw
        // StringIndexOutOfBoundsException.
        char sType = sDWMY.trim().charAt(0);
        int myYear = fromCalender.get(Calendar.YEAR);
        int myMonth = fromCalender.get(Calendar.MONTH);
        int myDayOfMonth = fromCalender.get(Calendar.DATE);
        // Built from year, month and day only, so the copy sits at midnight while fromCalender
        // keeps its time of day. In the comparisons below, a fromCalender later on the same day
        // therefore counts as past a match on that day, and the match moves on to the next period.
        GregorianCalendar tempCalender = new GregorianCalendar(myYear, myMonth,
                myDayOfMonth);
        tempCalender.setFirstDayOfWeek(Calendar.SATURDAY); // set first
                                                            // day of week
        int nDaySet = 0;
        int nWkLoop = 0;

        switch (sType) {
        case 'D':
            // Adds nDay days and rolls over month and year ends, e.g. the 30th of a 31-day month
            // plus 3 lands on the 2nd of the next month.
            tempCalender.add(GregorianCalendar.DATE, nDay);
            break;
        case 'W':
            // Walks forward one day at a time and stops on the nWk-th day whose weekday matches
            // nDay, counting the start day itself. Example: nWk 2 and nDay 2 (Monday) from a
            // Monday counts that day and stops one week later; from a Tuesday with nWk 1 it stops
            // on the next Monday. An nWk of 0 or less leaves the date unchanged.
            if (nWk > 0) {
                nWkLoop = nWk;
                while (true) {
                    // A valid target weekday recurs within every 7 days, so each such walk ends.
                    if (tempCalender.get(Calendar.DAY_OF_WEEK) == dayOfWeek(nDay)) {
                        nWkLoop--;
                    }
                    if (nWkLoop == 0) {
                        break;
                    }
                    tempCalender.add(GregorianCalendar.DATE, 1);
                }
            }
            break;
        case 'M':
            // In lenient mode a set of DATE outside the month's range rolls into a neighbouring
            // month instead of throwing when the fields are computed.
            tempCalender.setLenient(true); // for allow to exceed month
                                            // date.
            if (nWk < 0) {
                // An interval of 0 or below is treated as one month.
                if (nMth <= 0) {
                    nMth = 1;
                }
                // nNextType 0 allows a date later in the current month: from the 10th, with nDay
                // 15 and nMth 1, it adds 0 months and gives the 15th; from the 20th it adds 1
                // month. Any other nNextType, including -1, always moves nMth months ahead.
                if (nNextType == 0) {
                    tempCalender.set(Calendar.DATE, 1); // for math month
                    if (fromCalender.get(Calendar.DATE) > nDay) {
                        tempCalender.add(Calendar.MONTH, nMth);
                    } else {
                        tempCalender.add(Calendar.MONTH, nMth - 1);
                    }

                } else {
                    tempCalender.set(Calendar.DATE, 1); // for math month
                    tempCalender.add(Calendar.MONTH, nMth);
                }
                // An nDay beyond the target month's length is clamped to its last day, e.g. nDay
                // 31 in a 30-day month gives the 30th; DefaultDayNum turns a day of 0 into 1.
                int nLastDay = getLastDayOfMonth(tempCalender); // get
                                                                // The
                                                                // Last
                                                                // day
                                                                // of
                                                                // Month
                if (nDay > nLastDay) {
                    tempCalender.set(Calendar.DATE, DefaultDayNum(nLastDay));
                } else {
                    tempCalender.set(Calendar.DATE, DefaultDayNum(nDay));
                }
            }
            else { // nth weekday of the month
                // In the nth-weekday form nMth is applied as an offset of nMth - 1 months, so 0
                // and 1 both stay in the current month.
                if (nMth > 1) {
                    tempCalender.add(Calendar.MONTH, nMth - 1);
                }

                // Week 4 means the last such weekday: the search starts at the month's last day
                // and steps back until the weekday matches nDay.
                if (nWk == 4) { // if Last week
                    int nLastDay = getLastDayOfMonth(tempCalender);
                    tempCalender.set(Calendar.DATE, nLastDay);
                    while (tempCalender.get(Calendar.DAY_OF_WEEK) != dayOfWeek(nDay)) {
                        tempCalender.add(Calendar.DATE, -1);
                    }
                    // If current date is past the next schedule date
                    if (fromCalender.getTime().compareTo(tempCalender.getTime()) > 0) {
                        // Moving to day 1 before adding a month keeps a late day from overflowing;
                        // the search then repeats from the next month's last day.
                        tempCalender.set(Calendar.DATE, 1);
                        tempCalender.add(Calendar.MONTH, 1);
                        tempCalender.set(Calendar.DATE, getLastDayOfMonth(tempCalender));
                        while (tempCalender.get(Calendar.DAY_OF_WEEK) != dayOfWeek(nDay)) {
                            tempCalender.add(Calendar.DATE, -1);
                        }
                    }
                } else { // if 1,2,3 week
                    // Weeks 0 to 3 select the first to fourth match: the walk starts at day 1 and
                    // stops once the counter drops below zero, i.e. on the (nWk + 1)-th matching
                    // weekday. Example: nWk 1 with nDay 2 gives the month's second Monday.
                    tempCalender.set(Calendar.DATE, 1);
                    nWkLoop = nWk;
                    while (true) {
                        if (tempCalender.get(Calendar.DAY_OF_WEEK) == dayOfWeek(nDay)) {
                            nWkLoop--;
                        }
                        if (nWkLoop < 0) {
                            // If current date is past the next schedule date
                            if (fromCalender.getTime().compareTo(tempCalender.getTime()) > 0) {
                                // If that date has passed, the same count is repeated from day 1
                                // of the following month; this second result is returned without a
                                // further check.
                                tempCalender.set(Calendar.DATE, 1);
                                tempCalender.add(Calendar.MONTH, 1);
                                nWkLoop = nWk;
                                while (true) {
                                    if (tempCalender.get(Calendar.DAY_OF_WEEK) == dayOfWeek(nDay)) {
                                        nWkLoop--;
                                    }
                                    if (nWkLoop < 0) {
                                        break;
                                    }
                                    tempCalender.add(GregorianCalendar.DATE, 1);
                                }
                            }
                            break;
                        }
                        tempCalender.add(GregorianCalendar.DATE, 1);
                    }
                }
            }
            break;
        case 'Y':
            if (nWk < 0) {
                // nMth is a 0-based month in fromCalender's year; day 1 is set before the month so
                // that a late start day, such as the 31st, cannot overflow into the following
                // month when moved into a 30-day month.
                tempCalender.set(Calendar.DATE, 1);
                tempCalender.set(Calendar.MONTH, nMth);
                nDaySet = getLastDayOfMonth(tempCalender); // get
                                                            // The
                                                            // last
                                                            // day
                                                            // of
                                                            // Month
                if (nDaySet > nDay) { // if Last day is bigger
                                        // than specify day
                    nDaySet = nDay;
                }
                // The day is the smaller of nDay and the month's length: nMth 1 with nDay 29 gives
                // the 28th in a non-leap year.
                tempCalender.set(Calendar.DATE, nDaySet);
                // If current date is past the next schedule
                // date
                if (fromCalender.getTime().compareTo(tempCalender.getTime()) > 0) {
                    // When the date has passed, the same month one year later is used, and the day
                    // is clamped again because February's length can differ between years.
                    tempCalender.set(Calendar.DATE, 1);
                    tempCalender.add(Calendar.YEAR, 1);
                    nDaySet = getLastDayOfMonth(tempCalender); // get
                                                                // The
                                                                // last
                                                                // day
                                                                // of
                                                                // Month
                    if (nDaySet > nDay) { // if Last day is
                                            // bigger than
                                            // specify day
                        nDaySet = nDay;
                    }

                    tempCalender.set(Calendar.DATE, nDaySet);
                }
            } else { // nth weekday of the month
                // Same last-weekday search as in the monthly case, but in month nMth of the
                // current year, or of the next year if that date has passed.
                if (nWk == 4) { // if Last week
                    tempCalender.set(Calendar.DATE, 1);
                    tempCalender.set(Calendar.MONTH, nMth);
                    tempCalender.set(Calendar.DATE, getLastDayOfMonth(tempCalender));
                    while (tempCalender.get(Calendar.DAY_OF_WEEK) != dayOfWeek(nDay)) { // if
                                                                                        // it
                                                                                        // not
                                                                                        // match
                                                                                        // Date
                                                                                        // of
                                                                                        // the
                                                                                        // day
                        tempCalender.add(Calendar.DATE, -1);
                    }
                    // If current date is past the next schedule
                    // date, add 1 year
                    if (fromCalender.getTime().compareTo(tempCalender.getTime()) > 0) {
                        tempCalender.set(Calendar.DATE, 1);
                        tempCalender.set(Calendar.YEAR, myYear + 1);
                        tempCalender.set(Calendar.MONTH, nMth);
                        tempCalender.set(Calendar.DATE, getLastDayOfMonth(tempCalender));
                        while (tempCalender.get(Calendar.DAY_OF_WEEK) != dayOfWeek(nDay)) { // if
                                                                                            // it
                                                                                            // not
                                                                                            // match
                                                                                            // Date
                                                                                            // of
                                                                                            // the
                                                                                            // day
                            tempCalender.add(Calendar.DATE, -1);
                        }
                    }
                } else { //  if 1,2,3 week
                    // Replaced by a new calendar at day 1 of month nMth and walked to the (nWk +
                    // 1)-th match as in the monthly case; if that date has passed, the walk is
                    // redone in the next year.
                    tempCalender = new GregorianCalendar(myYear, nMth, 1);
                    nWkLoop = nWk;
                    while (true) {
                        if (tempCalender.get(Calendar.DAY_OF_WEEK) == dayOfWeek(nDay)) {
                            nWkLoop--;
                        }
                        if (nWkLoop < 0) {
                            // If current date is past the next schedule
                            // date
                            if (fromCalender.getTime().compareTo(tempCalender.getTime()) > 0) {
                                nWkLoop = nWk;
                                tempCalender = new GregorianCalendar(myYear + 1, nMth, 1);
                                while (true) {
                                    if (tempCalender.get(Calendar.DAY_OF_WEEK) == dayOfWeek(nDay)) {
                                        nWkLoop--;
                                    }
                                    if (nWkLoop < 0) {
                                        break;
                                    }
                                    tempCalender.add(GregorianCalendar.DATE, 1);
                                }
                            }
                            break;
                        }
                        tempCalender.add(GregorianCalendar.DATE, 1);
                    }
                }
            }
            break;
        // An unknown type returns the start date unchanged except that its time of day is dropped.
        default:
            break;
        }
        return tempCalender; // return correctly calculated Calendar
    }

    /**
     * Returns 1 if the day number is 0, otherwise the day number itself
     * 
     * @param int parWk
     * @return int
     */

    private static int DefaultDayNum(int parWk) {
        // Only 0 is changed; negative or oversized days pass through as they are.
        switch (parWk) {
        case 0:
            return 1;
        default:
            return parWk;
        }
    }

    /**
     * Get the last day number of Month
     * 
     * @param GregorianCalendar
     *            inCalender
     * @return int
     */

    private static int getLastDayOfMonth(GregorianCalendar inCalender) {
        int lastDay = 0;
        // Reads the 0-based month from the calendar and uses GregorianCalendar.isLeapYear on its
        // year for February, giving 28 to 31.
        switch (inCalender.get(Calendar.MONTH)) {
        case 0: // January
            lastDay = 31;
            break;
        case 1: // February

            if (inCalender.isLeapYear(inCalender.get(Calendar.YEAR))) {
                lastDay = 29; // check if leap year
            } else {
                lastDay = 28;
            }
            break;
        case 2: // March
            lastDay = 31;
            break;
        case 3: // April
            lastDay = 30;
            break;
        case 4: // May
            lastDay = 31;
            break;
        case 5: // June
            lastDay = 30;
            break;
        case 6: // July
            lastDay = 31;
            break;
        case 7: // August
            lastDay = 31;
            break;
        case 8: // September
            lastDay = 30;
            break;
        case 9: // October
            lastDay = 31;
            break;
        case 10: // November
            lastDay = 30;
            break;
        case 11: // Decemeber
            lastDay = 31;
            break;
        }
        return lastDay;
    }

    /**
     * Function Number + Adjective Description
     * 
     * @param int nDay
     * @return String
     */
    private static String NumDayDescX(int nDay) {
        String slPrefix = String.valueOf(nDay);
        String sDay = null;
        // Picks the English ordinal suffix: 1, 21 and 31 take st, 2 and 22 take nd, 3 and 23 take
        // rd, and every other number, including 11 to 13, takes th.
        switch (nDay) {
        case 1:
            sDay = res.getString("st");
            break;
        case 2:
            sDay = res.getString("nd");
            break;
        case 3:
            sDay = res.getString("rd");
            break;
        case 21:
            sDay = res.getString("st");
            break;
        case 22:
            sDay = res.getString("nd");
            break;
        case 23:
            sDay = res.getString("rd");
            break;
        case 31:
            sDay = res.getString("st");
            break;
        default:
            sDay = res.getString("th");
            break;
        }
        return slPrefix + sDay;
    }

    /**
     * Description of Day (Sunday, Monday, Tuesday , etc..)
     * 
     * @param int nDay
     * @return String
     */
    private static String DayDescX(int nDay) {
        String sDay = null;
        // Day numbers run from 0 to 7, with both 0 and 7 meaning Saturday and 1 meaning Sunday,
        // the same scale dayOfWeek uses; other values give the Wrong_Day_data text.
        switch (nDay) {
        case 0: // Saturday
            sDay = res.getString("Saturday");
            break;
        case 1:// Sunday
            sDay = res.getString("Sunday");
            break;
        case 2:// Monday
            sDay = res.getString("Monday");
            break;
        case 3:// Tuesday
            sDay = res.getString("Tuesday");
            break;
        case 4:// Wedensday
            sDay = res.getString("Wedensday");
            break;
        case 5:// Thursday
            sDay = res.getString("Thursday");
            break;
        case 6:// Friday
            sDay = res.getString("Friday");
            break;
        case 7:// Saturday
            sDay = res.getString("Saturday");
            break;
        default:// Wrong data
            sDay = res.getString("Wrong_Day_data");
            break;
        }
        return sDay;
    }

    /**
     * convert Day Number to Calendar Day Number
     * 
     * @param int nDay
     * @return int
     */
    private static int dayOfWeek(int nDay) {
        // Converts the 0 to 7 day scale into Calendar.DAY_OF_WEEK values; any number outside that
        // scale falls back to Calendar.MONDAY.
        switch (nDay) {
        case 0:
            return Calendar.SATURDAY;
        case 1:
            return Calendar.SUNDAY;
        case 2:
            return Calendar.MONDAY;
        case 3:
            return Calendar.TUESDAY;
        case 4:
            return Calendar.WEDNESDAY;
        case 5:
            return Calendar.THURSDAY;
        case 6:
            return Calendar.FRIDAY;
        case 7:
            return Calendar.SATURDAY;
        default:
            return Calendar.MONDAY;
        }
    }

    /**
     * Description of Week of Month (First, Second, ..., Last)
     * 
     * @param int nWk
     * @return String
     */
    private static String WkDescX(int nWk) {
        String sWk = null;
        // Week indexes are 0-based (0 is First, 3 is Fourth) and 4 means Last, the same values
        // getNextDate treats as the first to fourth match and the last match.
        switch (nWk) {
        case 0: // First
            sWk = res.getString("First");
            break;
        case 1: // Second
            sWk = res.getString("Second");
            break;
        case 2: // Third
            sWk = res.getString("Third");
            break;
        case 3: // Fourth
            sWk = res.getString("Fourth");
            break;
        case 4: // the Last
            sWk = res.getString("Last");
            break;
        default:
            sWk = res.getString("Wrong_Week_data");
            break;
        }

        return sWk;
    }

    /**
     * Description of Month based on Resource Bundle file
     * 
     * @param int nMth
     * @return String
     */
    private static String MthDescX(int nMth) {

        String sMth = null;
        // Months are 0-based like Calendar.MONTH, with 0 for January and 11 for December; other
        // values give the Wrong_Month_data text.
        switch (nMth) {
        case 0: // January
            sMth = res.getString("January");
            break;
        case 1:// Feb.
            sMth = res.getString("Febuary");
            break;
        case 2: // Mar.
            sMth = res.getString("March");
            break;
        case 3: // Apr.
            sMth = res.getString("April");
            break;
        case 4: // May
            sMth = res.getString("May");
            break;
        case 5: // June
            sMth = res.getString("June");
            break;
        case 6: // July
            sMth = res.getString("July");
            break;
        case 7:// Aug.
            sMth = res.getString("August");
            break;
        case 8: // Sept.
            sMth = res.getString("September");
            break;
        case 9: // Oct.
            sMth = res.getString("October");
            break;
        case 10: // Nov.
            sMth = res.getString("November");
            break;
        case 11:// Dec.
            sMth = res.getString("December");
            break;
        default:// Wrong data
            sMth = res.getString("Wrong_Month_data");
            break;

        }
        return sMth;
    }

}
