/*
 * Turns texts, timestamps and cent amounts into display strings, and every method returns an empty
 * string for a null input. Date and time output comes from six FastDateFormat fields that
 * checkFormatters creates on demand, and each date or time method calls it before using a field.
 * The formats are medium dates, short times and the two combined, in a plain set and in a set
 * built with the JVM default time zone. The UtcTimestamp, millisecond and Date overloads reduce to
 * Calendar or Date formatting. The date, time and snip methods are synchronized on the instance,
 * while the euro formatters touch no shared state.
 */
package org.evdevia.tapestry.tools.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.evdevia.util.datetime.UtcTimestamp;

public class FormatTools {
	/**
	 * Plain formatters created without an explicit zone; the Calendar overloads reuse their
	 * pattern and locale together with the calendar's own zone.
	 */
	protected FastDateFormat dateFormatter;

	protected FastDateFormat timeFormatter;
	
	protected FastDateFormat dateTimeFormatter;
	
	/**
	 * Formatters bound to the JVM default time zone as it stands on the first call of
	 * checkFormatters.
	 */
	protected FastDateFormat localDateFormatter;

	protected FastDateFormat localTimeFormatter;
	
	protected FastDateFormat localDateTimeFormatter;
	
	/**
	 * Fills only the fields that are still null, so repeated calls keep the first instances and a
	 * subclass may preset any field to replace it.
	 */
	protected void checkFormatters() {
		if (dateFormatter == null) {
			dateFormatter = FastDateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		if (timeFormatter == null) {
			timeFormatter = FastDateFormat.getTimeInstance(DateFormat.SHORT);
		}
		if (dateTimeFormatter == null) {
			dateTimeFormatter = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		}
		if (localDateFormatter == null) {
			localDateFormatter = FastDateFormat.getDateInstance(DateFormat.MEDIUM, TimeZone.getDefault());
		}
		if (localTimeFormatter == null) {
			localTimeFormatter = FastDateFormat.getTimeInstance(DateFormat.SHORT, TimeZone.getDefault());
		}
		if (localDateTimeFormatter == null) {
			localDateTimeFormatter = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, TimeZone.getDefault());
		}
	}

	/**
	 * A null string gives empty text, and a string of at most length characters is returned
	 * unchanged. A longer one keeps length minus 4 characters plus " ...", so the result is
	 * exactly length long; with length 10, a 12-character string keeps 6 characters. A length
	 * below 4 makes substring throw when truncation is needed.
	 */
	public final synchronized String snipText(String s, int length) {
		if (s == null) {
			return "";
		}
		if (s.length() <= length) {
			return s;
		}
		return s.substring(0, length - 4) + " ...";
	}

	/**
	 * Applies a limit of 128 characters.
	 */
	public final synchronized String snipText(String s) {
		return this.snipText(s, 128);
	}

	public final synchronized String calendarToDate(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return this.calendarToDate(ut.toCalendar());
	}

	public final synchronized String calendarToDate(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		// Builds a formatter from the cached pattern and locale but with the calendar's time zone,
		// so the date is shown as it reads in that calendar.
		return FastDateFormat.getInstance(dateFormatter.getPattern(), calendar.getTimeZone(), dateFormatter.getLocale()).format(calendar);
	}

	public final synchronized String calendarToLocalDate(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		// Unlike calendarToDate, no formatter is built for the calendar's zone; the cached
		// default-zone one is used.
		return localDateFormatter.format(calendar);
	}
	
	public final synchronized String calendarToLocalDate(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return calendarToLocalDate(ut.toCalendar());
	}

	public final synchronized String calendarToDate(Long millis) {
		if (millis == null) {
			return "";
		}
		// The calendar gets the default zone and locale, and the plain formatter is applied
		// directly rather than a per-zone copy as in the Calendar overload.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return dateFormatter.format(calendar);
	}

	public final synchronized String calendarToLocalDate(Long millis) {
		if (millis == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return localDateFormatter.format(calendar);
	}

	public final synchronized String calendarToDate(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return dateFormatter.format(date);
	}

	public final synchronized String calendarToLocalDate(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return localDateFormatter.format(date);
	}

	public final synchronized String calendarToTime(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return calendarToTime(ut.toCalendar());
	}

	public final synchronized String calendarToLocalTime(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return calendarToLocalTime(ut.toCalendar());
	}

	public final synchronized String calendarToTime(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		// The time is shown in the calendar's own zone through a new formatter that has the cached
		// short-time pattern and locale.
		return FastDateFormat.getInstance(timeFormatter.getPattern(), calendar.getTimeZone(), timeFormatter.getLocale()).format(calendar);
	}

	public final synchronized String calendarToLocalTime(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		return localTimeFormatter.format(calendar);
	}

	public final synchronized String calendarToTime(Long millis) {
		if (millis == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return timeFormatter.format(calendar);
	}

	public final synchronized String calendarToLocalTime(Long millis) {
		if (millis == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return localTimeFormatter.format(calendar);
	}

	public final synchronized String calendarToTime(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return timeFormatter.format(date);
	}

	public final synchronized String calendarToLocalTime(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return localTimeFormatter.format(date);
	}

	public final synchronized String calendarToDateTime(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return calendarToDateTime(ut.toCalendar());
	}

	public final synchronized String calendarToLocalDateTime(UtcTimestamp ut) {
		if (ut == null) {
			return "";
		}
		return calendarToLocalDateTime(ut.toCalendar());
	}

	public final synchronized String calendarToDateTime(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		// As with dates and times, the calendar's zone is applied through a new formatter that
		// keeps the cached pattern and locale.
		return FastDateFormat.getInstance(dateTimeFormatter.getPattern(), calendar.getTimeZone(), dateTimeFormatter.getLocale()).format(calendar);
	}

	public final synchronized String calendarToLocalDateTime(Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		checkFormatters();
		return localDateTimeFormatter.format(calendar);
	}

	public final synchronized String calendarToDateTime(Long millis) {
		if (millis == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return dateTimeFormatter.format(calendar);
	}

	public final synchronized String calendarToLocalDateTime(Long millis) {
		if (millis == null) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis.longValue());
		checkFormatters();
		return localDateTimeFormatter.format(calendar);
	}

	/**
	 * Date values carry no zone of their own, so the cached plain formatter is used as it is.
	 */
	public final synchronized String calendarToDateTime(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return dateTimeFormatter.format(date);
	}

	public final synchronized String calendarToLocalDateTime(Date date) {
		if (date == null) {
			return "";
		}
		checkFormatters();
		return localDateTimeFormatter.format(date);
	}

	/**
	 * Delegates without the currency sign.
	 */
	public final String formatEuroAmount(Integer cents) {
		if (cents == null) {
			return "";
		}
		return formatEuroAmount(cents, false);
	}

	/**
	 * Writes the euros, a comma and exactly two cent digits. Integer division truncates toward
	 * zero, so 1205 gives 12,05, -250 gives -2,50 and -50 gives -0,50.
	 */
	public final String formatEuroAmount(Integer cents, boolean withEuro) {
		if (cents == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int euros = cents.intValue() / 100;
		// Between 0 and -1 euro the euro part is 0, which has no sign of its own.
		if (cents.intValue() < 0 && euros == 0)
			sb.append('-');
		sb.append(euros);
		sb.append(',');
		// The euro part already carries the sign, so the cents use the absolute remainder; each
		// digit is made a character by its offset from '0'.
		int euroCents = Math.abs(cents.intValue() % 100);
		sb.append((char) (euroCents / 10 + '0'));
		sb.append((char) (euroCents % 10 + '0'));
		if (withEuro) {
			// When withEuro is set, a space and the euro sign follow the amount.
			sb.append(" \u20ac");
		}
		return sb.toString();
	}

	public final String formatEuroAmount(Long cents) {
		if (cents == null) {
			return "";
		}
		return formatEuroAmount(cents, false);
	}

	/**
	 * Same layout as the Integer version, with long arithmetic for amounts beyond the int range;
	 * -5 gives -0,05.
	 */
	public final String formatEuroAmount(Long cents, boolean withEuro) {
		if (cents == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		long euros = cents.longValue() / 100L;
		if (cents.longValue() < 0L && euros == 0L)
			sb.append('-');
		sb.append(euros);
		sb.append(',');
		long euroCents = Math.abs(cents.longValue() % 100L);
		sb.append((char) (euroCents / 10L + '0'));
		sb.append((char) (euroCents % 10L + '0'));
		if (withEuro) {
			sb.append(" \u20ac");
		}
		return sb.toString();
	}
}
