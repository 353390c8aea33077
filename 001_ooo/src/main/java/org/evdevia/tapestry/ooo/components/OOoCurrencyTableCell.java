/*
 * Renders a currency table cell: the raw value goes into office:value, the ISO code of the
 * resolved currency into office:currency, and a locale-formatted amount into a text:p paragraph.
 * The currency comes from the currency parameter if set, otherwise from the locale parameter or
 * the default locale. The same locale drives the number format, which a pattern can replace. A
 * null value leaves the element empty.
 */
package org.evdevia.tapestry.ooo.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;

@ComponentClass(allowBody = true, reservedParameters = "office:value,office:currency,office:value-type")
public abstract class OOoCurrencyTableCell extends AbstractComponent {
	@Parameter
	public abstract String getPattern();

	@Parameter
	public abstract String getLocale();

	@Parameter
	public abstract String getCurrency();

	@Parameter(required=true)
	public abstract Object getValue();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);
		Object value = getValue();
		if (value != null) {
			final Locale locale = LocaleUtils.toLocale(getLocale());
			final Currency currency;
			// An unknown currency code, or a locale without a country such as "fr", makes
			// Currency.getInstance throw IllegalArgumentException.
			if (getCurrency() == null) {
				if (locale == null)
					currency = Currency.getInstance(Locale.getDefault());
				else
					currency = Currency.getInstance(locale);
			} else
				currency = Currency.getInstance(getCurrency());

			writer.appendAttribute("office:value", value.toString());
			writer.appendAttribute("office:value-type", "currency");
			writer
			.appendAttribute("office:currency", currency
					.getCurrencyCode());
			writer.begin("text:p");
			final NumberFormat format;
			if (locale == null)
				format = NumberFormat.getCurrencyInstance();
			else
				format = NumberFormat.getCurrencyInstance(locale);
			String pattern = getPattern();
			if (pattern != null && format instanceof DecimalFormat)
				((DecimalFormat) format).applyPattern(pattern);
			// Set after the pattern so the symbol follows the resolved currency; for example,
			// locale en_US with currency EUR prints a euro sign.
			format.setCurrency(currency);
			writer.print(format.format(value));
			writer.end();
		}
		writer.end();
	}
}
