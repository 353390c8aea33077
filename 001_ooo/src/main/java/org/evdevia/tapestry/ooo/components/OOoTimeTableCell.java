/*
 * Renders a time table cell. The value may be a Calendar, a Date, a UtcTimestamp or a Number of
 * milliseconds. Its hour, minute, second and millisecond go into office:time-value through
 * appendTimeValue. UtcTimestamp and Number values are then replaced by Calendars so FastDateFormat
 * can print them into a text:p paragraph. Values of other types get no office:time-value and are
 * passed to the formatter unchanged. A null value leaves the element empty.
 */
package org.evdevia.tapestry.ooo.components;

import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;
import org.evdevia.util.datetime.UtcTimestamp;

@ComponentClass(allowBody = true, reservedParameters = "office:value,office:time-value,office:value-type")
public abstract class OOoTimeTableCell extends AbstractComponent {
	@Parameter
	public abstract String getPattern();

	@Parameter
	public abstract String getLocale();

	@Parameter(required = true)
	public abstract Object getValue();

	/**
	 * Writes the fields as an ISO 8601 duration, and Locale.US keeps the digits ASCII. For 9:05:07
	 * with ms 0 the value is "PT09H05M07S"; with ms 42 it is "PT09H05M07.042S".
	 */
	private static void appendTimeValue(IMarkupWriter writer, int h, int m, int s, int ms) {
		String timeValue;
		if (ms == 0)
			timeValue = String.format(Locale.US, "PT%02dH%02dM%02dS", h, m, s);
		else
			timeValue = String.format(Locale.US, "PT%02dH%02dM%02d.%03dS", h, m, s, ms);
		writer.appendAttribute("office:time-value", timeValue);
	}
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);
		Object value = getValue();
		Locale locale = LocaleUtils.toLocale(getLocale());
		if (value != null) {
			if (value instanceof Calendar) {
				Calendar c = (Calendar)value;
				appendTimeValue(writer, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
			} else if (value instanceof Date) {
				Date d = (Date)value;
				// A Date gives no milliseconds, and its deprecated getters read the fields in the
				// default time zone.
				appendTimeValue(writer, d.getHours(), d.getMinutes(), d.getSeconds(), 0);
			} else if (value instanceof UtcTimestamp) {
				UtcTimestamp u = (UtcTimestamp)value;
				appendTimeValue(writer, u.getHour(), u.getMinute(), u.getSecond(), u.getMilliSecond());
				value = u.toCalendar();
			} else if (value instanceof Number) {
				long l = ((Number)value).longValue();
				// The fields come from plain arithmetic on the millisecond count, with no time
				// zone. For example, 3723004 gives 1 h, 2 min, 3 s and 4 ms, written as
				// "PT01H02M03.004S"; hours wrap at 24.
				appendTimeValue(writer, (int)((l / 3600000L) % 24), (int)((l / 60000L) % 60), (int)((l / 1000L) % 60), (int)(l % 1000));
				final Calendar c;
				if (locale == null)
					c = Calendar.getInstance();
				else
					c = Calendar.getInstance(locale);
				c.setTimeInMillis(l);
				value = c;
			}

			writer.appendAttribute("office:value-type", "time");
			writer.begin("text:p");
			// FastDateFormat also formats the Calendars built above, in their own time zone.
			// Without a pattern the locale's medium time format is used.
			Format format;
			if (getPattern() == null)
				format = FastDateFormat.getTimeInstance(FastDateFormat.MEDIUM, locale);
			else if (locale == null)
				format = FastDateFormat.getInstance(getPattern());
			else
				format = FastDateFormat.getInstance(getPattern(), locale);
			writer.print(format.format(value));
			writer.end();
		}
		writer.end();
	}
}
