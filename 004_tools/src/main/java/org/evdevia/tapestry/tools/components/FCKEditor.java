package org.evdevia.tapestry.tools.components;

import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IScript;
import org.apache.tapestry.PageRenderSupport;
import org.apache.tapestry.TapestryUtils;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.InjectScript;
import org.apache.tapestry.annotations.Parameter;

/**
 * Component {@link FCKEditor}.
 * 
 */
@ComponentClass(allowBody = false, allowInformalParameters = false)
public abstract class FCKEditor extends AbstractComponent {

	/**
	 * Component parameter property containing a Javascript expression to be
	 * used for height attribute: Default: <i>200px</i>
	 * 
	 * @return The property
	 */
	@Parameter(required = false, defaultValue = "literal:200px")
	public abstract String getHeight();

	/**
	 * Component parameter property containing a Javascript expression to be
	 * used for width attribute: Default: <i>100%</i>
	 * 
	 * @return The property
	 */
	@Parameter(required = false, defaultValue = "literal:100%")
	public abstract String getWidth();

	/**
	 * Component parameter property containing a Javascript expression for id
	 * attribute: Mandatory
	 * 
	 * @return The property
	 */
	@Parameter(required = true)
	public abstract String getTextAreaId();

	/**
	 * Component parameter property containing a Javascript expression for
	 * toolbarSet attribute: Default: <i>Default</i>
	 * 
	 * @return The property
	 */
	@Parameter(required = false, defaultValue = "literal:Default")
	public abstract String getToolbarSet();

	@InjectScript("form/fckeditor.script")
	public abstract IScript getScript();

	/**
	 * @see org.apache.tapestry.AbstractComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
	 *      org.apache.tapestry.IRequestCycle)
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Script output only makes sense while rendering; during a rewind the component
		// contributes nothing.
		if (!cycle.isRewinding()) {

			PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);

			// The keys must match the symbol names used in form/fckeditor.script. Values are
			// passed unchanged, so the defaults arrive as the plain strings "200px", "100%" and
			// "Default".
			Map<String, String> symbols = new HashMap<String, String>();
			symbols.put("textAreaId", getTextAreaId());
			symbols.put("width", getWidth());
			symbols.put("height", getHeight());
			symbols.put("toolbarSet", getToolbarSet());
			getScript().execute(this, cycle, pageRenderSupport, symbols);
		}

	}
}
