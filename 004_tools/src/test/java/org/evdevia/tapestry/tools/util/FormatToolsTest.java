/*
 * Checks FormatTools' date, euro and snipping helpers against fixed inputs and expected strings.
 */
package org.evdevia.tapestry.tools.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.evdevia.util.datetime.UtcTimestamp;
import org.junit.Test;

public class FormatToolsTest {
	private FormatTools tools = new FormatTools();

	@Test
	public void formatsDatesAndTimesOfEachKind() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// German locale and the Vienna zone are set for the assertions, and both old defaults are
		// restored in finally so other tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
		try {
			// 1188140707042 ms is 2007-08-26 15:05:07.042 UTC. In Vienna summer time (UTC+2) that
			// is 17:05, which the Local methods print; the others print the UTC fields.
			UtcTimestamp ut = new UtcTimestamp(1188140707042L);
			assertEquals("26.08.2007", tools.calendarToDate(ut));
			assertEquals("15:05", tools.calendarToTime(ut));
			assertEquals("17:05", tools.calendarToLocalTime(ut));
			assertEquals("26.08.2007, 17:05", tools.calendarToLocalDateTime(Long.valueOf(1188140707042L)));
			Calendar c = ut.toCalendar();
			assertEquals("26.08.2007, 15:05", tools.calendarToDateTime(c));
			assertEquals("26.08.2007", tools.calendarToLocalDate(c.getTime()));
			assertEquals("", tools.calendarToDate((Calendar) null));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void formatsEuroAmounts() {
		// Amounts are in cents. 123456 gives 1234,56, with a comma and no grouping; -50 keeps the
		// leading zero as -0,50; true appends a space and the euro sign.
		assertEquals("1234,56", tools.formatEuroAmount(Integer.valueOf(123456)));
		assertEquals("12,05 \u20ac", tools.formatEuroAmount(Integer.valueOf(1205), true));
		assertEquals("-0,50", tools.formatEuroAmount(Integer.valueOf(-50)));
		assertEquals("-12,05 \u20ac", tools.formatEuroAmount(Integer.valueOf(-1205), true));
		// A Long beyond int range still comes out to the cent.
		assertEquals("30000000000,07", tools.formatEuroAmount(Long.valueOf(3000000000007L)));
		assertEquals("-30000000000,07", tools.formatEuroAmount(Long.valueOf(-3000000000007L)));
		assertEquals("", tools.formatEuroAmount((Long) null));
	}

	@Test
	public void snipsText() {
		// The length includes the suffix: 10 gives six characters of text plus a space and three
		// dots.
		assertEquals("012345 ...", tools.snipText("0123456789abcde", 10));
		assertEquals("short", tools.snipText("short", 10));
		assertEquals("", tools.snipText(null));
	}
}
