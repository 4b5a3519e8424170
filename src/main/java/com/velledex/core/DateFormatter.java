package com.velledex.core;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class DateFormatter {

	public static String formatDate(long milliSecond, String dateFormat) {
		// Formatter for the given pattern, or the default pattern if the
		// given one is empty.
		SimpleDateFormat formatter = new SimpleDateFormat(
				dateFormat.isEmpty() ? "MM-dd-yyyy kk:mm:ss,SSS" : dateFormat);
		Date date = new Date(milliSecond);
		return formatter.format(date);
	}

	/**
	 * These arrays are not used by any method in this class.
	 */
	private static final String[] TIME_UNITS = { "h", "m", "s" };
	private static final String[] TIME_SEPARATORS = { ":", ":", "" };

	// Hides default constructor
	private DateFormatter() {
	}


}
