/*
 * Static text helpers: null-safe emptiness checks, number parsing that accepts comma or dot
 * decimals, entity escaping and unescaping, e-mail shape checks, and clock-style time and pace
 * strings. It also builds compact size labels and loads raw HTML resources as plain text. The only
 * shared data is the units table read by formatLong.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.text.Html;

import com.elvalio.kit.development.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static final String CHECKMARK = "\u2713";
	public static final String  COPYRIGHT = "\u00A9";
	public static final String  REGISTERED = "\u00AE";
	public static final String  TRADEMARK = "\u2122";

	private static final String TAG = "StringUtil";

	/**
	 * Suffixes indexed by formatLong; each recursive step moves one entry along.
	 */
	public static String[] units = {"KB", "MB", "b", "t"};


	// Tests to find out it the given string is null or empty
	// (a string is considered valid if it's not null and has a length greater than 0)
	public static boolean isStringEmpty(String aString) {

		if (aString == null) {
			return true;
		} 
		else {
			return aString.isEmpty();
		}
	}

	/**
	 * Returns 0 for null, empty or unparseable text. When both separators appear, the later one is
	 * the decimal point, so "1.234,5" and "1,234.5" both give 1234.5. A lone comma is always read
	 * as a decimal point, so "1,234" gives 1.234.
	 */
	public static float stringToFloat(String aString) {

		float value = 0;

		if (!StringUtil.isStringEmpty(aString)) {

			try {

				// Handle international comma/decimal point formats
				if (aString.contains(",") && aString.contains(".")) {

					if (aString.lastIndexOf(",") > aString.lastIndexOf(".")) {
						value = Float.parseFloat(aString.replace(".", "").replace(",", "."));
					} else {
						value = Float.parseFloat(aString.replace(",", ""));
					}
				} else if (aString.contains(",")) {

					value = Float.parseFloat(aString.replace(",", "."));
				} else {

					value = Float.parseFloat(aString);
				}

			} catch (NumberFormatException exception) {

				DebugLog.e(TAG, "NumberFormatException: " + exception);
				DebugLog.e(TAG, "Caught crash exception on string: " + aString);
			}
		}

		return value;
	}

	public static String encodeStringForJSON(String aString) {

		if (aString != null) {
			// The ampersand is replaced first so the entities added below are not escaped again.
			// Tabs and newlines are removed, and decodeStringForJSON does not restore them.
			aString = aString.replace("&", "&amp;");
			aString = aString.replace("<", "&lt;");
			aString = aString.replace(">", "&gt;");
			aString = aString.replace("'", "&apos;");
			aString = aString.replace("\"", "&quot;");
			aString = aString.replace("\t", "");
			aString = aString.replace("\n", "");
		}

		return aString;
	}

	public static String decodeStringForJSON(String aString) {

		if (aString != null) {
			aString = aString.replace("&amp;", "&");
			aString = aString.replace("&lt;", "<");
			aString = aString.replace("&gt;", ">");
			aString = aString.replace("&apos;", "'");
			aString = aString.replace("&quot;", "\"");
		}

		return aString;
	}

	// Tests to see if a given string is a valid e-mail address
	public static boolean validateEmail(String emailAddress) {

		if (emailAddress == null ) {
			return false;
		} else if (emailAddress.length()==0) {
			return false;
		} else if (emailAddress.contains(" ")) {
			return false;
		}

		Pattern p = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");
		Matcher m = p.matcher(emailAddress);

		return m.matches();
	}

	/**
	 * 3725 seconds gives 1:02:05. Hours are not wrapped, so 90000 gives 25:00:00.
	 */
	public static String formatSeconds(int totalSeconds) {

		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		return String.format("%01d:%02d:%02d", hours, minutes, seconds);
	}

	public static String formatSeconds(int totalSeconds, boolean hideHours) {

		// In this branch minutes are taken mod 60, so with hideHours 3725 seconds shows as 2:05,
		// dropping the hour.
		if (totalSeconds / 3600 < 1 || hideHours) {

			int minutes = (totalSeconds / 60) % 60;
			int seconds = totalSeconds % 60;

			return String.format("%01d:%02d", minutes, seconds);
		}
		else {

			int hours = totalSeconds / 3600;
			int minutes = (totalSeconds / 60) % 60;
			int seconds = totalSeconds % 60;

			return String.format("%01d:%02d:%02d", hours, minutes, seconds);
		}
	}

	public static String formatSeconds(int totalSeconds, boolean hideHours, boolean hideMinutes) {

		// Under a minute, or with hideMinutes, only the seconds part is kept: 3725 with
		// hideMinutes gives 0:05.
		if (totalSeconds / 60 < 1 || hideMinutes) {

			return String.format("0:%02d", totalSeconds % 60);
		}
		else {
			if (totalSeconds / 3600 < 1 || hideHours) {

				int minutes = (totalSeconds / 60) % 60;
				int seconds = totalSeconds % 60;

				return String.format("%01d:%02d", minutes, seconds);
			}
			else {

				int hours = totalSeconds / 3600;
				int minutes = (totalSeconds / 60) % 60;
				int seconds = totalSeconds % 60;

				return String.format("%01d:%02d:%02d", hours, minutes, seconds);
			}
		}
	}

	/**
	 * The integer part becomes the first field, and the fraction times 60, truncated, becomes the
	 * second: 5.5 gives 5:30 and 5.999 gives 5:59.
	 */
	public static String getFormattedPace(float pace) {
		int minutes = (int)pace;
		int seconds = (int)((pace - minutes) * 60);
		String str = String.format("%01d:%02d", minutes, seconds);
		return str;
	}

	/**
	 * Reparses a DATE_TIME_FORMAT string in the default zone and locale into weekday, month, day,
	 * year and 12-hour time with AM/PM. Any failure, including null input, returns the input
	 * unchanged.
	 */
	public static String formatTimeStamp(String input) {

		SimpleDateFormat dateFormatter = new SimpleDateFormat(DateUtil.DATE_TIME_FORMAT, Locale.getDefault());
		Date workoutDate;
		try {
			workoutDate = dateFormatter.parse(input);
			SimpleDateFormat timeformat = new SimpleDateFormat("E',' MMM dd',' yyyy hh:mm a", Locale.getDefault());
			return timeformat.format(workoutDate);

		} catch (Exception e) {
			DebugLog.e(TAG, "Exception thrown in formatTimestamp(): " + e);
		}

		return input;
	}

	/**
	 * Each step drops the last two digits and divides by 10.0, which divides by 1000 and keeps one
	 * truncated decimal. So 1234567 becomes 1234.5, still 1000 or more, and recursing with index 1
	 * gives 1.2 and "1.2MB". Results above 9.99, or whole results, print without the decimal, so
	 * 15300 gives "15KB". The index plus the steps taken must stay below units.length.
	 */
	public static String formatLong(double val, int index) {

		long longValue = (long) val;
		double result = (longValue / 100) / 10.0;
		boolean wholeNumber = (result * 10.0) % 10.0 == 0.0;

		if (result >= 1000) {
			index++;
			return formatLong(result, index);
		} else {
			return (result > 99.9 || wholeNumber || (!wholeNumber && result > 9.99) ? "" + (int) result : "" + result)
					+ "" + units[index];
		}
	}

	/**
	 * Lines are joined with no separator, and Html.fromHtml then turns the markup into plain text,
	 * so line breaks come only from tags.
	 */
	public static String loadHtmlText(Context c, int resourceId) {

		InputStream textFileStream = c.getResources().openRawResource(resourceId);

		BufferedReader br = new BufferedReader(new InputStreamReader(textFileStream));
		String line;

		String text = "";

		try {
			while (( line = br.readLine()) != null) {

				DebugLog.d("LoadHtmlText", line);

				text = text + line;
			}

			textFileStream.close();
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		text = Html.fromHtml(text).toString();

		return text;
	}

	/**
	 * sentence must be non-null and non-empty; only the first character changes.
	 */
	public static String upperCaseFirstCharacter(String sentence) {
		char[] chars = sentence.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}
}
