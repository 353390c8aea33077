/*
 * Bundle for the ru locale giving the true.value and false.value texts as Unicode escapes; other
 * keys fall back to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_ru extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "\u0418\u0421\u0422\u0418\u041d\u0410" },
		{ "false.value", "\u041b\u041e\u0416\u042c" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
