/*
 * Test page that keeps one DatePOJO in the session for its date picker. Before each render it
 * creates the object if none is stored, so bindings have a target; saving does nothing more.
 */
package org.evdevia.tapestry.tools.test.pages;

import org.apache.tapestry.IPage;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.html.BasePage;
import org.evdevia.tapestry.tools.test.data.DatePOJO;

public abstract class DatePickerTest extends BasePage implements IPage, PageBeginRenderListener {
	public void pageBeginRender(PageEvent event) {
		super.pageEndRender(event);
		// Checked on every render, so a stored object is reused rather than replaced.
		if (getPojo() == null)
			setPojo(new DatePOJO());
	}

	public void doSave() {
		// Doesn't do much ...
	}

	@Persist
	abstract public DatePOJO getPojo();

	abstract public void setPojo(DatePOJO pojo);
}
