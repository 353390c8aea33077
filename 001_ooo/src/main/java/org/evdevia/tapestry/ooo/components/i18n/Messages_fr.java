/*
 * Bundle for the fr locale overriding the true.value and false.value texts; other keys fall back
 * to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_fr extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "VRAI" },
		{ "false.value", "FAUX" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
