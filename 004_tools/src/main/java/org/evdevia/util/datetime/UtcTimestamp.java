package org.evdevia.util.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A point in time, given in milliseconds since the epoch, whose fields are read in UTC.
 */
public class UtcTimestamp implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long millis;

	public UtcTimestamp(long millis) {
		this.millis = millis;
	}

	public Calendar toCalendar() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		return c;
	}

	public int getHour() {
		return toCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return toCalendar().get(Calendar.MINUTE);
	}

	public int getSecond() {
		return toCalendar().get(Calendar.SECOND);
	}

	public int getMilliSecond() {
		return toCalendar().get(Calendar.MILLISECOND);
	}
}
