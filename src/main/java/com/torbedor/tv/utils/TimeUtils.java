/*
 * Parses an RFC 3339 date string into milliseconds since the epoch.
 */
package com.torbedor.tv.utils;

import android.text.format.Time;

public class TimeUtils {
	public static long parseDate(String date) {
		Time time = new Time();
		time.parse3339(date);
		return time.toMillis(true);
	}
}
