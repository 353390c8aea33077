/*
 * Renders a float table cell whose office:value is the value's plain toString, while the text:p
 * paragraph shows it through the locale's NumberFormat, which a pattern can replace. A null value
 * leaves the element empty.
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
public abstract class OOoFloatTableCell extends AbstractComponent {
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
			// The attribute stays locale-neutral: with locale de_DE, the value 1234.5 is written
			// as office:value "1234.5" but displayed as "1.234,5".
			writer.appendAttribute("office:value", value.toString());
			writer.appendAttribute("office:value-type", "float");
			writer.begin("text:p");
			Locale locale = LocaleUtils.toLocale(getLocale());
			NumberFormat format;
			if (locale == null)
				format = NumberFormat.getInstance();
			else
				format = NumberFormat.getInstance(locale);
			String pattern = getPattern();
			// The pattern is applied only when the factory returned a DecimalFormat; otherwise it
			// is ignored.
			if (pattern != null && format instanceof DecimalFormat)
				((DecimalFormat) format).applyPattern(pattern);
			writer.print(format.format(value));
			writer.end();
		}
		writer.end();
	}
}
