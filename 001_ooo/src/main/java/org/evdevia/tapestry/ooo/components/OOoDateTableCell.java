/*
 * Renders a date table cell: office:date-value holds the value through ISO8601Format with
 * millisecond precision, and a text:p paragraph shows it with the locale's date format or the
 * given pattern. A Date is first wrapped in a Calendar built for the locale before the ISO
 * formatter sees it, while other values reach that formatter unchanged. The paragraph formats the
 * original value, not that Calendar. A null value leaves the element empty.
 */
package org.evdevia.tapestry.ooo.components;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;
import org.evdevia.util.datetime.ISO8601Format;

@ComponentClass(allowBody = true, reservedParameters = "office:value,office:date-value,office:value-type")
public abstract class OOoDateTableCell extends AbstractComponent {
	@Parameter
	public abstract String getPattern();

	@Parameter
	public abstract String getLocale();

	@Parameter(required = true)
	public abstract Object getValue();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);
		Object value = getValue();
		Locale locale = LocaleUtils.toLocale(getLocale());
		if (value != null) {
			Format valueFormat = new ISO8601Format(ISO8601Format.MILLISECOND_FORMAT);
			if (value instanceof Date) {
				Calendar c;
				if (locale == null)
					c = Calendar.getInstance();
				else
					c = Calendar.getInstance(locale);
				c.setTime((Date) value);
				writer.appendAttribute("office:date-value", valueFormat.format(c));
			} else
				writer.appendAttribute("office:date-value", valueFormat.format(value));
			writer.appendAttribute("office:value-type", "date");
			writer.begin("text:p");
			// Without a pattern the locale's default date format is used.
			Format format;
			if (getPattern() == null)
				format = locale == null ? DateFormat.getDateInstance() : DateFormat.getDateInstance(DateFormat.DEFAULT, locale);
			else if (locale == null)
				format = new SimpleDateFormat(getPattern());
			else
				format = new SimpleDateFormat(getPattern(), locale);
			// java.text.DateFormat accepts a Date or a Number of epoch milliseconds here; any
			// other type throws IllegalArgumentException.
			writer.print(format.format(value));
			writer.end();
		}
		writer.end();
	}
}
