/*
 * Turns stored epoch-millisecond times into display text, building a new SimpleDateFormat per call
 * so no formatter is shared between threads.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	// Formats epoch milliseconds with a SimpleDateFormat pattern, in the server's time zone.
	public static String longdateToString(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}
}
