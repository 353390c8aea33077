/*
 * Bundle for the de locale overriding the true.value and false.value texts; other keys fall back
 * to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_de extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "WAHR" },
		{ "false.value", "FALSCH" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
