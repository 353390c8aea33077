/*
 * Renders a percentage table cell: the raw value goes into office:value and a percent-formatted
 * text into a text:p paragraph, using the given locale or the default one and an optional pattern.
 * A null value leaves the element empty.
 */
package org.evdevia.tapestry.ooo.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;

@ComponentClass(allowBody = true, reservedParameters = "office:value,office:value-type")
public abstract class OOoPercentageTableCell extends AbstractComponent {
	@Parameter
	public abstract String getPattern();

	@Parameter
	public abstract String getLocale();

	@Parameter(required=true)
	public abstract Object getValue();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);

		Object value = getValue();
		if (value != null) {
			writer.appendAttribute("office:value", value.toString());
			writer.appendAttribute("office:value-type", "percentage");
			writer.begin("text:p");
			Locale locale = LocaleUtils.toLocale(getLocale());
			NumberFormat format;
			// The percent format scales by 100, so 0.25 is stored as "0.25" but shown as "25%" in
			// en_US.
			if (locale == null)
				format = NumberFormat.getPercentInstance();
			else
				format = NumberFormat.getPercentInstance(locale);
			String pattern = getPattern();
			// A pattern replaces the whole format, and DecimalFormat keeps the scaling by 100 only
			// if the pattern contains a percent sign.
			if (pattern != null && format instanceof DecimalFormat)
				((DecimalFormat) format).applyPattern(pattern);
			writer.print(format.format(value));
			writer.end();
		}
		writer.end();
	}

}
