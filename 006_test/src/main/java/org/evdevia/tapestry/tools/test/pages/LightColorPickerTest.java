/*
 * Test page that keeps one LightColorPOJO in the session for its colour picker. Before each render
 * it creates the object if none is stored, so bindings have a target; saving does nothing more.
 */
package org.evdevia.tapestry.tools.test.pages;

import org.apache.tapestry.IPage;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.html.BasePage;
import org.evdevia.tapestry.tools.test.data.LightColorPOJO;

public abstract class LightColorPickerTest extends BasePage implements IPage, PageBeginRenderListener {
	public void pageBeginRender(PageEvent event) {
		super.pageEndRender(event);
		// A stored object is kept, so edits survive later renders.
		if (getPojo() == null)
			setPojo(new LightColorPOJO());
	}

	public void doSave() {
		// Doesn't do much ...

	}

	@Persist
	abstract public LightColorPOJO getPojo();

	abstract public void setPojo(LightColorPOJO pojo);
}
