package com.splunk.util;

import java.util.Locale;

public class TimeUtils {
	/** The current time as epoch seconds with milliseconds, e.g. "1404857486.123". */
	public static String getSplunkTime() {
		long ms = System.currentTimeMillis();
		// Locale.ROOT keeps the dot; %03d pads 5 ms to ".005".
		return String.format(Locale.ROOT, "%d.%03d", ms / 1000, ms % 1000);
	}
}
