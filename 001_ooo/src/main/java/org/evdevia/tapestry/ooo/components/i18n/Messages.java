/*
 * Default fallback texts for the true.value and false.value keys when no locale bundle matches.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "TRUE" },
		{ "false.value", "FALSE" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
