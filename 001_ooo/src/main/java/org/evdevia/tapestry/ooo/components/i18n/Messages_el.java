/*
 * Bundle for the el locale giving the true.value and false.value texts as Unicode escapes; other
 * keys fall back to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_el extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "\u03A3\u03A9\u03A3\u03A4\u038C" },
		{ "false.value", "\u039B\u0386\u0398\u039F\u03A3" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
