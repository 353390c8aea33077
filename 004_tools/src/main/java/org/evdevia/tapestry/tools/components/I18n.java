/*
 * Prints a translated message, optionally wrapped in the component's template tag. msg is the key
 * for a singular translation; when nmsg is also bound, trn chooses between the two forms using n,
 * which must then be given. Any args are substituted into the translated text with String.format
 * under the engine locale. args may be an array, a Collection or a single value. Nothing is
 * written while the cycle rewinds.
 */
package org.evdevia.tapestry.tools.components;

import java.util.Collection;
import java.util.Locale;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;
import org.evdevia.tapestry.tools.I18nHelper;

/**
 * Component {@link I18n}.
 * 
 * 
 */
@ComponentClass(allowBody = false, allowInformalParameters = true)
public abstract class I18n extends AbstractComponent {

	/**
	 * @see org.apache.tapestry.AbstractComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
	 *      org.apache.tapestry.IRequestCycle)
	 */
	@Override
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		if (cycle.isRewinding())
			return;
		String msg = this.getMsg();
		String nmsg = this.getNmsg();
		Object args = this.getArgs();
		Integer n = this.getN();
		Locale locale = cycle.getEngine().getLocale();
		// Translations are looked up for the page's class, not for this component's class.
		org.xnap.commons.i18n.I18n i18n = I18nHelper.getI18n(cycle.getPage());
		// A wrapping element is written whenever class is bound, even if renderTag is false.
		boolean render = isParameterBound("class") || getRenderTag();
		if (render) {
			writer.begin(getTemplateTagName());
			renderInformalParameters(writer, cycle);
		}
		if (nmsg == null) {
			if (args == null)
				writer.print(i18n.tr(msg));
			else if (args instanceof Object[]) {
				// The Object[] is passed as the varargs array itself, so element i fills the i-th
				// format specifier.
				writer.print(String.format(locale, i18n.tr(msg), (Object[]) args));
			} else if (args instanceof Collection) {
				// The Collection becomes an array, so its elements fill the specifiers in
				// iteration order.
				writer.print(String.format(locale, i18n.tr(msg), ((Collection<?>) args).toArray()));
			} else
				writer.print(String.format(locale, i18n.tr(msg), args));
		} else {
			// Plural mode needs n; without it an ApplicationRuntimeException is thrown, carrying
			// this component's location.
			if (n == null)
				throw new ApplicationRuntimeException(Tapestry.format("I18n.argument-missing", "n"), this, getLocation(), null);
			// With no catalog entry, an n of 1 yields msg and any other count yields nmsg.
			if (args == null)
				writer.print(i18n.trn(msg, nmsg, n.intValue()));
			else if (args instanceof Object[]) {
				writer.print(String.format(locale, i18n.trn(msg, nmsg, n.intValue()), (Object[]) args));
			} else if (args instanceof Collection) {
				writer.print(String.format(locale, i18n.trn(msg, nmsg, n.intValue()), ((Collection<?>) args).toArray()));
			} else
				writer.print(String.format(locale, i18n.trn(msg, nmsg, n.intValue()), args));
		}
		if (render) {
			writer.end();
		}
	}

	@Parameter(required = false)
	public abstract String getMsg();

	@Parameter(required = false)
	public abstract String getNmsg();

	@Parameter(required = false)
	public abstract Integer getN();

	@Parameter(required = false)
	public abstract Object getArgs();

	@Parameter(required = false, defaultValue = "true")
	public abstract boolean getRenderTag();
	
	
}
