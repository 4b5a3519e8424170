package com.velledex.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDate extends Date {

	/**
	 * Formatter for HTTP dates, kept per thread because SimpleDateFormat is
	 * not thread-safe.
	 */
	private static final ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			return createFormatter();
		}

		// Each thread builds its own instance through initialValue, so instances are never shared
		// across threads.
		private synchronized SimpleDateFormat createFormatter() {
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		}
	};

	/**
	 * The zone is set again on every call, so GMT applies even if some caller changed this
	 * thread's formatter.
	 */
	private static SimpleDateFormat gmtFormatter() {
		final SimpleDateFormat f = FORMATTER.get();
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/**
	 * Parse an encoded HTTP date.
	 * 
	 * @return Miliseconds since Unix Epoch (January 1st, 1970, at 00:00:00 UTC)
	 */
	public static long parse2(String encoded) throws ParseException {
		// Throws ParseException when the text does not match the pattern, for example "Sun, 6 Nov
		// 1994 08:49:37 GMT".
		return gmtFormatter().parse(encoded).getTime();
	}

	/**
	 * Format this long as an HTTP date in GMT
	 * 
	 * @param time
	 *            number of miliseconds since January 1st, 1970, at 00:00:00 UTC
	 */
	public static String format2(long time) {
		return gmtFormatter().format(time);
	}

	@Override
	public final String toString() {
		return gmtFormatter().format(this);
	}

}
