/*
 * Renders a bold, localized greeting: the translation of "Hello World!" is looked up through
 * I18nHelper and printed inside a b element.
 */
package org.evdevia.tapestry.tools.components;

import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.ITemplateComponent;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.engine.IPageLoader;
import org.apache.tapestry.spec.IComponentSpecification;
import org.evdevia.tapestry.tools.I18nHelper;

/**
 * Component {@link HelloWorld}.
 * 
 * 
 */
@ComponentClass(allowBody = false, allowInformalParameters = true)
public abstract class HelloWorld extends BaseComponent implements ITemplateComponent {

	/**
	 * @see org.apache.tapestry.BaseComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
	 *      org.apache.tapestry.IRequestCycle)
	 */
	@Override
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// I18nHelper keys the lookup by the superclass of this object's runtime class and by the
		// locale of the page's engine.
		org.xnap.commons.i18n.I18n i18n = I18nHelper.getI18n(this);
		writer.begin("b");
		writer.closeTag();
		// print escapes markup characters, so a translation cannot inject tags.
		writer.print(i18n.tr("Hello World!"));
		writer.end();
	}

	/**
	 * @see org.apache.tapestry.ITemplateComponent#finishLoad(org.apache.tapestry.IRequestCycle,
	 *      org.apache.tapestry.engine.IPageLoader,
	 *      org.apache.tapestry.spec.IComponentSpecification)
	 */
	public void finishLoad(IRequestCycle cycle, IPageLoader loader, IComponentSpecification specification) {
		// Only the no-argument finishLoad is called; the loader and specification are not passed
		// to the superclass.
		super.finishLoad();
	}
}
