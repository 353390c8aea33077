/*
 * Renders a string table cell: a non-null value's toString is written both into office:value and
 * as the text of a text:p paragraph, after the element's informal parameters. A null value leaves
 * the element empty.
 */
package org.evdevia.tapestry.ooo.components;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;

/**
 * Reserving these names stops informal parameters from supplying attributes the component writes
 * itself.
 */
@ComponentClass(allowBody = true, reservedParameters = "office:value,office:value-type")
public abstract class OOoStringTableCell extends AbstractComponent {
	@Parameter(required=true)
	public abstract Object getValue();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin(getTemplateTagName());
		renderInformalParameters(writer, cycle);
		Object value = getValue();
		if (value != null) {
			writer.appendAttribute("office:value", value.toString());
			writer.appendAttribute("office:value-type", "string");
			writer.begin("text:p");
			writer.print(value.toString());
			writer.end();
		}
		writer.end();
	}
}
