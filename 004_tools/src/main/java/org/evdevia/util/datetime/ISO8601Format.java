package org.evdevia.util.datetime;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * ISO 8601 date and time without zone. A Calendar is written in its own time zone; a Date or a
 * Number of milliseconds since the epoch in the default time zone.
 */
public class ISO8601Format extends Format {
	private static final long serialVersionUID = 1L;

	public static final String MILLISECOND_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private final String pattern;

	public ISO8601Format(String pattern) {
		this.pattern = pattern;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (obj instanceof Calendar) {
			Calendar c = (Calendar) obj;
			format.setTimeZone(c.getTimeZone());
			obj = c.getTime();
		}
		return format.format(obj, toAppendTo, pos);
	}

	public Object parseObject(String source, ParsePosition pos) {
		return new SimpleDateFormat(pattern).parse(source, pos);
	}
}
