/*
 * Bundle for the fi locale overriding both texts, the false text holding one Unicode escape; other
 * keys fall back to Messages.
 */
package org.evdevia.tapestry.ooo.components.i18n;

import java.util.ListResourceBundle;

public class Messages_fi extends ListResourceBundle {

	private static final Object[][] contents_ = {
		{ "true.value", "TOSI" },
		{ "false.value", "EP\u00c4TOSI" } };

	protected Object[][] getContents() {
		return contents_;
	}
}
