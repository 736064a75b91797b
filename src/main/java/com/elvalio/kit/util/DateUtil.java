/*
 * Converts between Date objects and text, and does calendar arithmetic on dates. Parsing and
 * formatting go through two lazily created SimpleDateFormat instances: one in the device's default
 * time zone and one fixed to UTC. Each call applies its own pattern and uses the formatter while
 * holding that formatter's lock, because applyPattern changes shared state that the next caller
 * would otherwise inherit. Failed parses log and return null, while formatting replaces a null
 * date with the current time. The calendar helpers use Calendar.getInstance, so they follow the
 * default time zone and locale.
 */
package com.elvalio.kit.util;

import android.text.format.DateUtils;

import com.elvalio.kit.development.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	// Standard date time format: Ex) 2012-01-01T23:59:59
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	// Format for day strings: Ex) 2012-01-01
	public static final String DAY_FORMAT = "yyyy-MM-dd";

	public static final long SECONDS_PER_DAY = 60 * 60 * 24;

	/**
	 * Read with the UTC parsing helpers, this is time 0 of the Unix epoch.
	 */
	public static final String DISTANT_PAST = "1970-01-01T00:00:00";

	private static final String TAG = "DateUtil";

	// Shared formatters; every use synchronizes on the formatter
	public static SimpleDateFormat dateUtilityDF, dateUtilityUTCDF;

	/**
	 * Creation happens under the class lock, so concurrent first calls share one instance. It
	 * starts with the default pattern, and callers apply their own pattern before each use.
	 */
	private static synchronized SimpleDateFormat getStandardDateFormatter() {

		if (dateUtilityDF == null) {
			dateUtilityDF = new SimpleDateFormat();
		}

		return dateUtilityDF;
	}
	/**
	 * The UTC zone is set once here; applyPattern leaves the time zone alone, so uses through
	 * these helpers read and write UTC wall-clock times.
	 */
	private static synchronized SimpleDateFormat getUTCDateFormatter() {

		if (dateUtilityUTCDF == null) {
			dateUtilityUTCDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateUtilityUTCDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return dateUtilityUTCDF;
	}


	public static Date dateFromUTCDateTimeString(String dateString) {

		return dateFromUTCString(dateString, DATE_TIME_FORMAT);
	}

	/**
	 * Returns null when the text does not fit the format, so callers must check the result.
	 * Parsing is lenient and may stop before the end of the text, so a full match followed by
	 * extra characters such as a trailing Z still parses.
	 */
	public static Date dateFromUTCString(String dateString, String format) {

		Date date = null;
		SimpleDateFormat utcDateFormatter = getUTCDateFormatter();

		try {
			// The pattern change and the parse stay under one lock; otherwise another thread could
			// apply a different pattern between the two calls.
			synchronized(utcDateFormatter) {
				utcDateFormatter.applyPattern(format);

				date = utcDateFormatter.parse(dateString);
			}

		} catch (ParseException e) {
			DebugLog.e(TAG, "ParseException: " + e);
		}

		return date;
	}

	public static Date dateFromDateTimeString(String dateString) {

		return dateFromString(dateString, DATE_TIME_FORMAT);
	}

	/**
	 * Same contract as the UTC parse, but the text is read in the default time zone. A null string
	 * is logged and yields null without reaching the parser.
	 */
	public static Date dateFromString(String dateString, String format) {

		if (dateString == null) {

			DebugLog.e(TAG, "Date time string is null!!");
			return null;
		}

		SimpleDateFormat currentDateFormat = getStandardDateFormatter();

		Date date = null;

		try {

			synchronized( currentDateFormat ) {
				currentDateFormat.applyPattern(format);

				date = currentDateFormat.parse(dateString);
			}
		} catch (ParseException e) {

			DebugLog.e(TAG, "ParseException: " + e);
		}

		return date;
	}

	public static String formatDate(Date date) {

		return formatDate(date, DATE_TIME_FORMAT);
	}

	/**
	 * Formats in the default time zone. A null date is logged and replaced with the current time,
	 * so the result is never null.
	 */
	public static String formatDate(Date date, String format) {

		String dateString = null;

		if (date == null) {
			DebugLog.e(TAG, "*******  DATE SENT IN IS NULL. REPLACING WITH CURRENT DATE  ********");
			date = new Date();
		}

		SimpleDateFormat currentDateFormat = getStandardDateFormatter();

		synchronized( currentDateFormat ) {

			currentDateFormat.applyPattern(format);
			dateString = currentDateFormat.format(date);
		}

		return dateString;
	}

	public static String formatDateUTC(Date date) {

		return formatDateUTC(date, DATE_TIME_FORMAT);
	}

	/**
	 * UTC counterpart of formatDate: an instant shown as 23:30 at UTC+2 comes out as 21:30.
	 */
	public static String formatDateUTC(Date date, String format) {

		String dateString = null;

		if (date == null) {
			DebugLog.e(TAG, "*******  DATE SENT IN IS NULL. REPLACING WITH CURRENT DATE  ********");
			date = new Date();
		}

		SimpleDateFormat currentUTCDateFormat = getUTCDateFormatter();

		synchronized(currentUTCDateFormat) {

			currentUTCDateFormat.applyPattern(format);
			dateString = currentUTCDateFormat.format(date);
		}

		return dateString;
	}

	/**
	 * Round-trips the current time through the UTC string and back, which drops the milliseconds.
	 * For example, 12:00:00.750 becomes 12:00:00.000.
	 */
	public static Date dateUTC() {

		return dateFromUTCDateTimeString(formatDateUTC(new Date()));
	}

	/**
	 * Mutates the given Date and returns that same object. timeInterval is in milliseconds, so one
	 * hour is 3600000.
	 */
	public static Date addTimeInterval(Date date, long timeInterval) {

		date.setTime(date.getTime() + timeInterval);

		return date;
	}

	/**
	 * Adds calendar days in the default zone rather than fixed 24-hour blocks. It returns a new
	 * Date and leaves the argument untouched.
	 */
	public static Date dateByAddingDaysToDate(Date date, int numDays) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, numDays);

		return calendar.getTime();
	}

	/**
	 * Returns date1 minus date2 in whole seconds, truncated toward zero; 90500 ms gives 90. The
	 * result is negative when date1 is earlier.
	 */
	public static int timeIntervalSinceDate(Date date1, Date date2) {

		int secs = (int) ((date1.getTime() - date2.getTime()) / 1000);
		return secs;
	}

	public static int timeIntervalSinceDate(Calendar date1, Calendar date2) {

		int secs = (int) ((date1.getTimeInMillis() - date2.getTimeInMillis()) / 1000);
		return secs;
	}

	public static Date distantFuture() {

		return dateByAddingDaysToDate(new Date(), 365 * 100);
	}

	/**
	 * Compares calendar days in the default zone by formatting each date as yyyyMMdd, so 00:01 and
	 * 23:59 of one day match.
	 */
	public static boolean isSameDay(Date date1, Date date2) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String s1 = sdf.format(date1);
		String s2 = sdf.format(date2);

		return s1.equals(s2);
	}

	/**
	 * True only when date1 falls on a later calendar day than date2, checking year, then month,
	 * then day of month. The same day gives false.
	 */
	public static boolean isDayAfterOtherDay(Date date1, Date date2) {

		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);

		if (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR))
			return true;
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {

			if (calendar1.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH))
				return true;
			if (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) {

				if (calendar1.get(Calendar.DAY_OF_MONTH) > calendar2.get(Calendar.DAY_OF_MONTH))
					return true;
			}
		}

		return false;
	}

	// From the Date given, returns an int 1 to 31 representing the day of the month.
	public static int getDayOfMonth(Date date) {

		// Null returns 0, a value no real date produces here.
		if (date == null) {
			return 0;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return day;
	}

	public static String getDayOfMonthAsString(Date date) {

		if (date == null) {
			DebugLog.e(TAG, "getDayAsStringFromDate(): date is null");
			return "";
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return "" + day;
	}

	// From the Date given, returns an int 1 to 7 representing the day of the week.
	public static int getDayOfWeek(Date date) {

		// Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7; a null date gives 0.
		if (date == null) {
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int dayInt = calendar.get(Calendar.DAY_OF_WEEK);

		return dayInt;
	}
    
    /**
     * Month names are always English, whatever the locale; a null date gives an empty string.
     */
    public static String getMonthAsStringFromDate(Date date) {

    	if (date == null) {
			DebugLog.e(TAG, "getMonthAsStringFromDate(): date is null");
			return "";
		}

	    Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
	    
	    String monthString;
	    switch (calendar.get(Calendar.MONTH)) {
	        case Calendar.JANUARY:
	            monthString = "January";
	            break;
	        case Calendar.FEBRUARY:
	            monthString = "February";
	            break;
	        case Calendar.MARCH:
	            monthString = "March";
	            break;
	        case Calendar.APRIL:
	             monthString = "April";
	            break;
	        case Calendar.MAY:
	            monthString = "May";
	            break;
	        case Calendar.JUNE:
	            monthString = "June";
	            break;
	        case Calendar.JULY:
	            monthString = "July";
	            break;
	        case Calendar.AUGUST:
	            monthString = "August";
	            break;
	        case Calendar.SEPTEMBER:
	            monthString = "September";
	            break;
	        case Calendar.OCTOBER:
	            monthString = "October";
	            break;
	        case Calendar.NOVEMBER:
	            monthString = "November";
	            break;
	        case Calendar.DECEMBER:
	            monthString = "December";
	            break;
	        default:
	            monthString = "January";
	            break;
	    }
	    
	    return monthString;
	}
    
	public static String getYearAsStringFromDate(Date date) {
    	
    	if (date == null) {
			DebugLog.e(TAG, "getYearAsStringFromDate(): date is null");
			return "";
		}

    	Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
	    	    
	    int yearInt = calendar.get(Calendar.YEAR);
	    String yearString = "" + yearInt;
	    return yearString;
	}

	// From the Date given, returns a Date of the same day which has the time set to
	// 00:00:00 (midnight)
	public static Date startOfDayForDate(Date date) {

		// Fields are cleared in the default zone. The argument is not modified, since setTime only
		// reads its millisecond value.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	// From the Date given, returns a Date of the same day which has the time set to
	// 23:59:59.999 (one millisecond before midnight)
	public static Date endOfDayForDate(Date date) {

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);

		return c.getTime();
	}

	public static boolean isToday(Date date) {
		return DateUtils.isToday(date.getTime());
	}
	
	/**
	 * Shifts the date forward by 86400000 ms (24 hours) and asks whether the result is today, so
	 * yesterday at 10:00 becomes today at 10:00.
	 */
	public static boolean isYesterday(Date date) {
		return DateUtils.isToday(date.getTime() + 86400000);
	}
	
	/**
	 * Mirror of isYesterday, shifting back by 24 hours.
	 */
	public static boolean isTomorrow(Date date) {
		return DateUtils.isToday(date.getTime() - 86400000);
	}
}
