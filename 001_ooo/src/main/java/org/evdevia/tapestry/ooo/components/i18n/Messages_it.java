/*
 * Bundle for the it locale overriding the true.value and false.value texts; other keys fall back
 * to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_it extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "VERO" },
		{ "false.value", "FALSO" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
