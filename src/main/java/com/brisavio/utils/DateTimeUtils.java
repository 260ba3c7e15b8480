/*
 * Parses date strings in many layouts, or as raw epoch milliseconds, into Joda DateTime values and
 * turns them into Date objects or fixed-pattern strings. Every public parse or convert method goes
 * through the private parseDate. It first tries to read the whole string as a signed number, and
 * otherwise tries a formatter array in order, returning the first success. The public methods pick
 * their output pattern by index in allDateFormatters or allTimeFormatters, so reordering those
 * arrays changes both which layout wins a parse and what the converters print.
 */
package com.brisavio.utils;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeUtils {

    /**
     * Formatters are tried in array order, and the first one that parses the whole string wins.
     * Index 0 is the first parse attempt and also the output pattern of both UTC converters. Index
     * 2 and the last entry are the printing patterns of convertToISODate and
     * convertToStatisticsFormat. Every entry except index 0 is fixed to UTC, so input without an
     * offset is read as UTC.
     */
    private static final DateTimeFormatter[] allDateFormatters = {
            DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSSZ"),
            ISODateTimeFormat.dateTimeNoMillis().withZoneUTC(),
            ISODateTimeFormat.date().withZoneUTC(),
            ISODateTimeFormat.dateTime().withZoneUTC(),
            DateTimeFormat.forPattern("MM/dd/YYYY").withZoneUTC(),
            DateTimeFormat.forPattern("MM.dd.YYYY").withZoneUTC(),
            DateTimeFormat.forPattern("MM-dd-YYYY").withZoneUTC(),
            DateTimeFormat.forPattern("YYYY/MM/dd").withZoneUTC(),
            DateTimeFormat.forPattern("YYYY-MM-dd").withZoneUTC(),
            DateTimeFormat.forPattern("YYYY.MM.dd").withZoneUTC(),
            DateTimeFormat.forPattern("YYYYMMdd").withZoneUTC(),
            DateTimeFormat.forPattern("MM/dd/YYYY HH.mm").withZoneUTC(),
            DateTimeFormat.forPattern("MM.dd.YYYY HH.mm").withZoneUTC(),
            DateTimeFormat.forPattern("MM-dd-YYYY HH.mm").withZoneUTC(),
    };
    /**
     * Used only for all-digit input that passes longValueApplicableForDateWithoutDelimiters, and
     * it is tried before the epoch-millisecond fallback.
     */
    private static final DateTimeFormatter dateFormatWithoutDelimiters = DateTimeFormat.forPattern("YYYYMMdd").withZoneUTC();

    /**
     * Same first-match order as allDateFormatters, but with no fixed zone, so input without an
     * offset is read in the JVM default zone.
     */
    private static final DateTimeFormatter[] allTimeFormatters = {
            ISODateTimeFormat.dateTimeNoMillis(),
            ISODateTimeFormat.date(),
            ISODateTimeFormat.dateTime(),
            DateTimeFormat.forPattern("MM/dd/YYYY HH.mm"),
            DateTimeFormat.forPattern("MM.dd.YYYY HH.mm"),
            DateTimeFormat.forPattern("MM-dd-YYYY HH.mm"),
    };

    public static Date parseDate(String date) throws IllegalArgumentException {
        return parseDate(date, allDateFormatters).toCalendar(Locale.US).getTime();
    }

    public static String convertToBrisavioFormatUTCDate(String date) throws IllegalArgumentException {
        // Only year, month and day are kept, read in the parsed value's own zone, and midnight UTC
        // is built from them, so the time and offset are dropped rather than converted. For
        // example, "20011001" becomes 1 Oct 2001 00:00 UTC, printed with the index 0 pattern.
        DateTime dateTime = parseDate(date, allDateFormatters);
        DateTime result = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0,
                ISOChronology.getInstance(DateTimeZone.UTC));
        return allDateFormatters[0].print(result);
    }

    public static String convertToBrisavioFormatUTCTime(String date) throws IllegalArgumentException {
        DateTime dateTime = parseDate(date, allDateFormatters);
        // Unlike the date variant, this keeps the instant and only shifts it into UTC before
        // printing.
        return allDateFormatters[0].print(dateTime.withZone(DateTimeZone.UTC));
    }

    //2016-11-05
    public static String convertToISODate(String date) throws IllegalArgumentException {
        DateTime dateTime = parseDate(date, allDateFormatters);
        return allDateFormatters[2].print(dateTime);
    }

    public static String convertToStatisticsFormat(String date) throws IllegalArgumentException {
        DateTime dateTime = parseDate(date, allDateFormatters);
        // Prints with the last array entry: month-day-year plus hours and minutes, in UTC.
        return allDateFormatters[allDateFormatters.length - 1].print(dateTime);
    }

    public static Date parseTime(String time) throws IllegalArgumentException {
        // Uses the zone-less list, so date-only layouts such as MM/dd/YYYY are rejected here,
        // though all-digit input still takes the numeric path.
        return parseDate(time, allTimeFormatters).toCalendar(Locale.US).getTime();
    }

    /**
     * Shared by every public parser. An all-digit string, optionally signed, never reaches the
     * formatter list. A null string fails at length().
     */
    private static DateTime parseDate(String date, DateTimeFormatter[] formatters) throws IllegalArgumentException {
        int length = date.length();
        if (length > 0) {
            boolean numeric = true;
            boolean negate = false;
            int i = 0;
            long number = 0;

            char c = date.charAt(i++);
            // A lone character below '0', such as "+", would otherwise pass the numeric scan as
            // the number 0, so it is rejected at once.
            if (c < '0' && date.length() == 1)
                throw new IllegalArgumentException("Unsupported date format " + date);
            // A leading '-' or '+' is a sign; any other first character must be a digit for the
            // string to count as numeric.
            if (c == '-') {
                negate = true;
            } else if (c != '+') {
                // char is unsigned, so a character below '0' wraps to a large value and fails the
                // <= 9 test.
                c -= '0';
                if (c >= 0 && c <= 9) {
                    number += c;
                } else {
                    numeric = false;
                }
            }
            // Accumulates decimal digits; the first non-digit stops the scan and sends the string
            // to the formatters.
            while (numeric && i < length) {
                c = date.charAt(i++);
                c -= '0';
                if (c >= 0 && c <= 9) {
                    number *= 10;
                    number += c;
                } else {
                    numeric = false;
                }
            }
            if (numeric) {
                // An eight-digit value such as 20011001 is tried as yyyyMMdd first. If that parse
                // throws, for example on 20010231, which passes the range checks, the value falls
                // through to epoch milliseconds.
                if (longValueApplicableForDateWithoutDelimiters(number))
                    try {
                        return dateFormatWithoutDelimiters.parseDateTime(date);
                    } catch (Exception suppressed) {
                    }
                // Any other all-digit string is epoch milliseconds in the default zone. "2001001"
                // gives 2,001,001 ms after the epoch, and "20011501" fails the month check and is
                // read the same way.
                return new DateTime(negate ? -number : number);
            }
        }
        // Reached for non-numeric and empty strings; each formatter's exception is discarded and
        // the next formatter is tried.
        for (DateTimeFormatter formatter : formatters) {
            try {
                return formatter.parseDateTime(date);
            } catch (Exception iae) {}
        }
        throw new IllegalArgumentException("Unsupported date format " + date);
    }

    /**
     * Accepts only values from 10000000 up to but not including 99991231 whose last two digits are
     * 01–31 and middle two are 01–12. It checks ranges, not real month lengths.
     */
    private static boolean longValueApplicableForDateWithoutDelimiters(long value) {
        if (value >= 0) {
            //yyyyMMdd
            if (value <= 9999999 || value >= 99991231) {
                return false;
            }
            long day = value % 100;
            long month = value / 100 % 100;
            if (day < 1 || day > 31) {
                return false;
            }
            if (month < 1 || month > 12) {
                return false;
            }
            return true;

        } else {
            return false;
        }
    }

    public static String toISOString(java.util.Date date) {
        DateTime dateTime = new DateTime(date);
        // Prints only the yyyy-MM-dd date part, in the JVM default zone.
        return allTimeFormatters[1].print(dateTime);
    }

    public static String toDateString(java.util.Date date) {
        DateTime dateTime = new DateTime(date);
        // Prints the full ISO date-time with milliseconds and offset, in the default zone.
        return allTimeFormatters[2].print(dateTime);
    }

    public static long toTimestamp(java.util.Date date) {
        return date.getTime();
    }

    public static void main(String[] args) {
        // Runs the converters on offset input, a valid yyyyMMdd value, and values that fail the
        // yyyyMMdd checks by length, upper bound, month or day.
        Date date = parseDate("1967-01-01T00:00:00.000+0100");
        System.out.println(date);
        System.out.println(convertToBrisavioFormatUTCDate("1967-01-01T00:00:00.000+0100"));
        System.out.println(convertToBrisavioFormatUTCDate("1977-01-01T00:00:00.000-0400"));
        System.out.println(convertToBrisavioFormatUTCDate("20011001"));
        System.out.println(convertToBrisavioFormatUTCDate("2001001"));
        System.out.println(convertToBrisavioFormatUTCDate("99991001"));
        System.out.println(convertToBrisavioFormatUTCDate("99999999"));
        System.out.println(convertToBrisavioFormatUTCDate("20011501"));
        System.out.println(convertToBrisavioFormatUTCDate("20011099"));
    }

}
