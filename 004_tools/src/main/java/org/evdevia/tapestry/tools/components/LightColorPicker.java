/*
 * Form component that edits a color string. On render it runs the picker script, links its
 * stylesheet and draws a clickable swatch with a label. It also adds a hidden form field that
 * carries the current value, whether or not the picker is disabled. On rewind the submitted value
 * is kept only in a seven-character form starting with "#"; any other value sets it to null. Each
 * instance in one request gets a distinct element id from a counter stored as a request-cycle
 * attribute.
 */
package org.evdevia.tapestry.tools.components;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IScript;
import org.apache.tapestry.PageRenderSupport;
import org.apache.tapestry.TapestryUtils;
import org.apache.tapestry.annotations.Asset;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.InjectScript;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.form.AbstractFormComponent;
import org.evdevia.tapestry.tools.I18nHelper;

@ComponentClass(allowInformalParameters = true, allowBody = false)
public abstract class LightColorPicker extends AbstractFormComponent {
	protected static Log log = LogFactory.getLog(LightColorPicker.class);

	/**
	 * Request-cycle attribute key holding the last id handed out; the counter lasts for a single
	 * cycle.
	 */
	public static final String LINK_ID_PROP = "org.evdevia.tapestry.tools.components.form.LightColorPicker::lastId";

	@Parameter
	public abstract boolean isDisabled();

	@InjectScript("form/LightColorPicker.script")
	public abstract IScript getScript();

	@Parameter(required = true)
	public abstract String getValue();

	public abstract void setValue(String value);

	@Parameter(required = false)
	public abstract String getLabel();

	@Asset("/org/evdevia/tapestry/tools/components/form/LightColorPicker.css")
	public abstract IAsset getStylesheet();

	/**
	 * The first call in a cycle returns 1 and each later call returns one more, giving ids such as
	 * "lcp1" and "lcp2".
	 */
	private Integer fetchMyId(IRequestCycle cycle) {
		Object idObj = cycle.getAttribute(LINK_ID_PROP);
		Integer id;
		if (idObj != null) {
			id = (Integer) idObj + 1;
		} else {
			id = new Integer(1);
		}
		cycle.setAttribute(LINK_ID_PROP, id);
		return id;
	}

	protected void renderFormComponent(IMarkupWriter writer, IRequestCycle cycle) {
		String name = getName();
		// Returns only when the cycle is rewinding while this form is not.
		if (!getForm().isRewinding() && cycle.isRewinding())
			return;
		String id = "lcp" + fetchMyId(cycle);

		String col = getValue();

		// A null or empty value is replaced by "x" before it reaches the script and the hidden
		// field.
		if (col == null || col.length() == 0)
			col = "x";

		if (!isDisabled()) {
			Map symbols = new HashMap();
			symbols.put("id", id);
			symbols.put("col", col);
			// The I18n instance is handed to the script as a symbol.
			symbols.put("i18n", I18nHelper.getI18n(this));
			PageRenderSupport pageRenderSupport = TapestryUtils.getPageRenderSupport(cycle, this);
			getScript().execute(this, cycle, pageRenderSupport, symbols);
			String label = getLabel();
			// Without a label the text is "Color " followed by the component name.
			if (label == null || label.length() == 0)
				label = "Color " + getName();
			writer.beginEmpty("link");
			writer.attribute("rel", "stylesheet");
			writer.attribute("type", "text/css");
			writer.attribute("href", this.getStylesheet().buildURL());
			writer.closeTag();
			writer.begin("table");
			writer.attribute("cellspacing", "2");
			writer.attribute("cellpadding", "2");
			writer.begin("tr");
			writer.begin("td");
			writer.begin("div");
			// The swatch div and its click handler share the per-instance id, which ties them to
			// this picker.
			writer.attribute("id", "colTarget_" + id);
			writer.attribute("onClick", "chooseColor('" + id + "')");
			writer.attribute("class", "colortarget");
			writer.end();
			writer.end();
			writer.begin("td");
			writer.print(label);
			writer.end();
			writer.end();
			writer.end();
		}
		// The hidden field is added even when disabled; rewind then ignores the submitted value.
		this.getForm().addHiddenValue(name, id, col);
	}

	protected void rewindFormComponent(IMarkupWriter writer, IRequestCycle cycle) {
		if (!isDisabled()) {
			String col = cycle.getParameter(getName());
			// A value such as "#1a2b3c" is kept; anything else, including a short form like
			// "#abc", becomes null.
			if (col.length() != 7 || col.charAt(0) != '#')
				col = null;
			setValue(col);
		}
	}

}
