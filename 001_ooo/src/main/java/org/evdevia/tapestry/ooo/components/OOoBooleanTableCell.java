/*
 * Renders a boolean table cell: the element named by the template tag gets its informal
 * parameters, office:boolean-value and office:value-type, then a text:p paragraph holding the
 * localized word for true or false from the Messages bundle. A null value leaves the element
 * empty.
 */
package org.evdevia.tapestry.ooo.components;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.LocaleUtils;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;

@ComponentClass(allowBody = true, reservedParameters = "office:value,office:boolean-value,office:value-type")
public abstract class OOoBooleanTableCell extends AbstractComponent {
	@Parameter(required=true)
	public abstract Object getValue();

	@Parameter
	public abstract String getLocale();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);
		Object value = getValue();
		if (value != null) {
			writer.appendAttribute("office:boolean-value", value.toString());
			writer.appendAttribute("office:value-type", "boolean");
			writer.begin("text:p");

			Locale locale = LocaleUtils.toLocale(getLocale());
			ResourceBundle messages = ResourceBundle.getBundle(
			"org.evdevia.tapestry.ooo.components.i18n.Messages", locale == null ? Locale.getDefault() : locale);

			String key = "false.value";
			// Only an actual Boolean true selects true.value; any other object, such as the String
			// "true", is shown as false.value, although its toString still went into
			// office:boolean-value.
			if (value instanceof Boolean && ((Boolean) value))
				key = "true.value";
			writer.print(messages.getString(key));
			writer.end();
		}
		writer.end();
	}
}
