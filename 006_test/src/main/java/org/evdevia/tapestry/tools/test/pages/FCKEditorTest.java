/*
 * Test page for editing two HTML fragments that Tapestry keeps between requests, each seeded from
 * a literal initial value; getI18n hands the template a translator from I18nHelper.
 */
package org.evdevia.tapestry.tools.test.pages;

import org.apache.tapestry.IPage;
import org.apache.tapestry.annotations.InitialValue;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.html.BasePage;
import org.evdevia.tapestry.tools.I18nHelper;
import org.xnap.commons.i18n.I18n;

public abstract class FCKEditorTest extends BasePage {
	@Persist
	@InitialValue ("literal:Das ist <u>ein</u> <b>Test</b>")
	public abstract String getInputHtml ();

	public abstract void setInputHtml (String html);

	@Persist
	@InitialValue ("literal:Das ist <u>der zweite</u> <b>Test</b>")
	public abstract String getInputHtmlB ();

	public abstract void setInputHtmlB (String b);
	
	/**
	 * Returning the page itself redisplays it instead of navigating away.
	 */
	public IPage doSave() {
		return this;
	}
	
	public I18n getI18n() {
		return I18nHelper.getI18n(this);
	}
}
