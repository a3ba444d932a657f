/*
 * Time helpers: the current epoch time, a clock-style countdown of remaining milliseconds, and a
 * date-time string in the device time zone.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	/**
	 * 86,400,000 ms, the divisor that splits whole days off a remaining time.
	 */
	private static final long DAY = 24 * HOUR;

	/**
	 * Milliseconds since the epoch.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * VIP countdown text. The day part, String.format(dayFormat, days), leads only when at least
	 * one whole day is left; the rest is HH:mm:ss. For example 273906000 ms with "%d days" gives
	 * "3 days 04:05:06", and 3906000 ms gives "01:05:06". A negative remain counts as zero.
	 */
	public static String formatRemaining(long remain, String dayFormat) {
		// Clamping first keeps every part from going negative. An expired VIP shows "00:00:00".
		long ms = Math.max(0, remain);
		long days = ms / DAY;
		long hours = (ms % DAY) / HOUR;
		long minutes = (ms % HOUR) / MINUTE;
		long seconds = (ms % MINUTE) / SECOND;
		String time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		if (days > 0) {
			// dayFormat must take a single long argument and is applied with the default locale.
			return String.format(dayFormat, days) + " " + time;
		}
		return time;
	}

	/**
	 * "yyyy-MM-dd HH:mm" in the device time zone.
	 */
	public static String formatDate(long time) {
		// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return format.format(new Date(time));
	}
}
