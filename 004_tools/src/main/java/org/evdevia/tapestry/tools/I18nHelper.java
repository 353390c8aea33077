package org.evdevia.tapestry.tools;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.IPage;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Helper class for internationalization (I18n).
 * 
 */
public abstract class I18nHelper {
	/**
	 * Retrieve an I18n instance for the given page.
	 * @param page
	 *            Tapestry page
	 * @return I18n instance
	 */
	public static I18n getI18n(IPage page) {
		// The runtime class of a page is a subclass generated from the abstract page class, so the
		// superclass name selects the message bundle.
		Class clazz = page.getClass().getSuperclass();
		return I18nFactory.getI18n(clazz.getName(), "i18n.Messages", clazz.getClassLoader(), page.getEngine().getLocale(), 0);
	}

	/**
	 * Retrieve an I18n instance for the given component.
	 * @param c
	 *            Tapestry component
	 * @return I18n instance
	 */
	public static I18n getI18n(IComponent c) {
		Class clazz = c.getClass().getSuperclass();
		// Unlike the page variant, the bundle is looked up through the class loader of the I18n
		// library class, not the component's.
		return I18nFactory.getI18n(clazz.getName(), "i18n.Messages", I18n.class.getClassLoader(), c.getPage().getEngine().getLocale(), 0);
	}
}
