/*
 * Renders a date entry field as a text input with a popup button whose calendar is driven by an
 * injected client-side script, and reads the typed date back on submit. Rendering first gathers
 * locale data (month and weekday names, first weekday, minimal days in the first week), the
 * pattern, the current value, the interval and the holiday dates into a symbol map. It runs the
 * script with that map, then writes the input, and writes the button only when the field is
 * enabled. String lists for the script are built by makeStringList, which escapes non-ASCII
 * characters through escape. On rewind the submitted text is parsed and stored through setValue,
 * or recorded as a format error.
 */
package org.evdevia.tapestry.tools.components;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IScript;
import org.apache.tapestry.PageRenderSupport;
import org.apache.tapestry.TapestryUtils;
import org.apache.tapestry.annotations.Asset;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.InjectScript;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.form.AbstractFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;

/**
 * Simple date picker using no IFrames and javascript only.
 *
 */
@ComponentClass(allowInformalParameters = true, allowBody = false)
public abstract class LightDatePicker extends AbstractFormComponent {
	/**
	 * Keys of the symbol map handed to the calendar script; the script reads its settings under
	 * these names.
	 */
	private static final String SYM_NAME = "name";
	private static final String SYM_FORMNAME = "formName";

	private static final String SYM_MONTHNAMES = "monthNames";
	private static final String SYM_SHORT_MONTHNAMES = "shortMonthNames";
	private static final String SYM_WEEKDAYNAMES = "weekDayNames";
	private static final String SYM_SHORT_WEEKDAYNAMES = "shortWeekDayNames";
	private static final String SYM_FIRSTDAYINWEEK = "firstDayInWeek";
	private static final String SYM_MINDAYSINFIRSTWEEK = "minimalDaysInFirstWeek";

	private static final String SYM_FORMAT = "format";

	private static final String SYM_INCL_WEEK = "includeWeek";

	private static final String SYM_VALUE = "value";
	
	private static final String SYM_INTERVAL = "interval";
	private static final String SYM_HOLIDAYS = "holidays";

	/**
	 * Format-String to be used.
	 */
	@Parameter
	public abstract String getFormat();

	@Parameter(defaultValue = "true")
	public abstract boolean isReferenceRight();

	@Parameter(required = true)
	public abstract Date getValue();

	public abstract void setValue(Date value);

	@Parameter(defaultValue = "true")
	public abstract boolean isIncludeWeek();
	
	@Parameter
	public abstract Collection getHolidays();
	
	@Asset("/org/apache/tapestry/form/DatePickerIcon.png")
	public abstract IAsset getPopIcon();

	public abstract IAsset getIcon();

	@Parameter(defaultValue = "0")
	public abstract int getReviewInterval();

	@Parameter
	public abstract boolean isDisabled();

	@InjectScript("form/LightDatePicker.script")
	public abstract IScript getScript();

	/**
	 * Renders this component: the text input, the calendar script and the
	 * popup button.
	 * 
	 * @param writer
	 *            The renderer.
	 * @param cycle
	 *            The request cycle object.
	 */
	protected void renderFormComponent(IMarkupWriter writer, IRequestCycle cycle) {
		String name = getName();
		// An unset or empty format falls back to yyyy-MM-dd; rewindFormComponent applies the same
		// default so the text written here can be parsed back.
		String format = (getFormat() == null || getFormat().length() == 0) ? "yyyy-MM-dd" : getFormat();
		SimpleDateFormat formatter = new SimpleDateFormat(format, getPage().getLocale());
		boolean disabled = isDisabled();
		Locale locale = getPage().getLocale();
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		Calendar cal = Calendar.getInstance(locale);
		Date value = getValue();

		Map symbols = new HashMap();
		symbols.put(SYM_NAME, name);

		symbols.put(SYM_FORMAT, format);

		symbols.put(SYM_INCL_WEEK, isIncludeWeek() ? Boolean.TRUE : Boolean.FALSE);

		// DateFormatSymbols month arrays hold thirteen entries, so indices 0 to 11 give the twelve
		// months; makeStringList takes an exclusive end index, not a count.
		symbols.put(SYM_MONTHNAMES, makeStringList(dfs.getMonths(), 0, 12));
		symbols.put(SYM_SHORT_MONTHNAMES, makeStringList(dfs.getShortMonths(), 0, 12));
		// Weekday arrays are indexed by Calendar constants from 1, with index 0 unused, so indices
		// 1 to 7 give seven names starting at Sunday.
		symbols.put(SYM_WEEKDAYNAMES, makeStringList(dfs.getWeekdays(), 1, 8));
		symbols.put(SYM_SHORT_WEEKDAYNAMES, makeStringList(dfs.getShortWeekdays(), 1, 8));
		// Shifted to zero-based: Calendar.SUNDAY (1) becomes 0 and Calendar.MONDAY (2) becomes 1.
		symbols.put(SYM_FIRSTDAYINWEEK, new Integer(cal.getFirstDayOfWeek() - 1));
		symbols.put(SYM_MINDAYSINFIRSTWEEK, new Integer(cal.getMinimalDaysInFirstWeek()));
		symbols.put(SYM_FORMNAME, getForm().getName());
		
		symbols.put(SYM_VALUE, value);
		symbols.put(SYM_INTERVAL, getReviewInterval());
	
		//adding a list of holidays to the calendar
		if (getHolidays() != null) {
			Iterator it=getHolidays().iterator();
			int i=0;
			int size=getHolidays().size();
			String [] dates=new String[size];
			
			while(it.hasNext()) {
				// Holiday elements must be Calendar instances, or this cast throws
				// ClassCastException; each becomes a yyyy-MM-dd string in iteration order.
				Calendar calendar = (Calendar) it.next();
				//transform the calendar to a string
				SimpleDateFormat dateForm = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
				dateForm.applyPattern("yyyy-MM-dd");
				dates[i]=dateForm.format(new Date(calendar.getTimeInMillis()));
				i++;
			}
			symbols.put(SYM_HOLIDAYS, makeStringList(dates, 0, dates.length));	
		} else {
			// With a null array and the range 0 to 0 the loop never runs, so the script receives
			// an empty list instead of a missing symbol.
			symbols.put(SYM_HOLIDAYS, makeStringList(null, 0, 0));
		}

		PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);

		// Every symbol the script needs must already be in the map at this point, as it is
		// executed here with the page's render support.
		getScript().execute(this, cycle, pageRenderSupport, symbols);

		// print <input> tag
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		// a disabled input gets a different name; its value is posted through
		// a hidden field under the real name.
		if (!disabled) {
			writer.attribute("name", name);
		} else {
			writer.attribute("name", name + "dis");
		}
		// The title shows the pattern in its localized form as a typing hint.
		writer.attribute("title", formatter.toLocalizedPattern());

		// With no bound value, no value attribute is written and the field renders empty.
		String formattedDate = null;
		if (value != null)
			formattedDate = formatter.format(value);
		if (formattedDate != null)
			writer.attribute("value", formattedDate);
		if (disabled)
			writer.attribute("disabled", "disabled");

		renderInformalParameters(writer, cycle);

		// in disabled mode, a hidden value-holder is required
		if (disabled) {
			// formattedDate is null when no date is bound, and that null is what the hidden value
			// receives.
			getForm().addHiddenValue(name, formattedDate);
		}

		writer.printRaw("&nbsp;");

		if (!disabled) { // print actual popup button
			writer.begin("a");
			writer.attribute("href", "#");
			// calendarToggle receives the first element in the page carrying this component's
			// name.
			writer.attribute("onclick", "calendarToggle(document.getElementsByName('" + name + "')[0]);");

			IAsset icon = getPopIcon();
			writer.beginEmpty("img");
			writer.attribute("src", icon.buildURL());
			writer.attribute("border", 0);
			writer.attribute("style", "vertical-align:bottom");
			writer.end();
		}

		// If the current request already carries text under this field's name, it is parsed after
		// rendering and copied into the bound value; empty or unparsable text leaves the value
		// unchanged.
		String textValue = cycle.getParameter(name);
		if (textValue == null || textValue.length() == 0)
			return;
		try {
			Date date = formatter.parse(textValue);
			setValue(date);
		} catch (ParseException pe) {
			return;
		}
	}

	/**
	 * Joins a[offset] up to a[length - 1] as double-quoted items separated by a comma and a space,
	 * for use as a script list. Example: {"a", "b", "c"} with 1 and 3 gives "b", "c". A
	 * zero-length range returns an empty string without reading a.
	 */
	private String makeStringList(String[] a, int offset, int length) {
		StringBuffer b = new StringBuffer();
		for (int i = offset; i < length; ++i) {
			b.append('\"');
			// Characters below 128 are copied as they are; any other becomes a backslash-u escape,
			// so the script text stays ASCII.
			char[] ch = a[i].toCharArray();
			for (int j = 0; j < ch.length; ++j) {
				if (ch[j] < 128)
					b.append(ch[j]);
				else
					b.append(escape(ch[j]));
			}
			b.append('\"');
			if (i < (length - 1))
				b.append(", ");
		}
		return b.toString();
	}

	/**
	 * Builds a four-digit uppercase hex escape by emitting nibbles lowest first and reversing at
	 * the end. For é (0x00E9) the loop appends 9, E, 0, 0, then u and a backslash, and the reverse
	 * gives a backslash, u and 00E9.
	 */
	private static String escape(char c) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 4; ++i) {
			b.append(Integer.toHexString(c & 0x0f).toUpperCase());
			c >>>= 4;
		}
		b.append("u\\");
		return b.reverse().toString();
	}

	/**
	 * Tries to obtain the value for the control from the request cycle and
	 * display that again later.
	 * 
	 * @param writer
	 *            The renderer.
	 * @param cycle
	 *            The request cycle object.
	 */
	protected void rewindFormComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// An empty entry clears the date. A parse failure is recorded as this field's error, and
		// the bound value keeps its previous date.
		String value = cycle.getParameter(getName());
		if (value == null || value.length() == 0) {
			setValue(null);
			return;
		}
		try {
			// Uses the same default pattern and page locale as rendering, so text written by
			// renderFormComponent parses back here.
			String format = (getFormat() == null || getFormat().length() == 0) ? "yyyy-MM-dd" : getFormat();
			SimpleDateFormat formatter = new SimpleDateFormat(format, getPage().getLocale());
			Date date = formatter.parse(value);
			setValue(date);
		} catch (ParseException pe) {
			getForm().getDelegate().record(pe.getMessage(), ValidationConstraint.DATE_FORMAT);
		}
	}
}
