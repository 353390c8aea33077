/*
 * Page shown while a conversion is still running, offering a link back to the render service for
 * the same ticket.
 */
package org.evdevia.tapestry.ooo.pages;

import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.html.BasePage;
import org.evdevia.tapestry.ooo.service.OOoReRenderServiceParameter;

public abstract class OOoTimeOut extends BasePage {

	public abstract OOoReRenderServiceParameter getRenderParameter();
	public abstract void setRenderParameter(OOoReRenderServiceParameter oooReRenderServiceParameter);

	@InjectObject("service:tapestry.ooo.renderOOo")
	public abstract IEngineService getOOoRenderService();
	
	/**
	 * Builds a GET link from the stored re-render parameter, so the service skips page rendering
	 * and waits on the existing ticket again.
	 */
	public ILink getLink() {
		return getOOoRenderService().getLink(false, getRenderParameter());
	}
	
	public String getLinkURL() {
		return getLink().getURL();
	}
	
}
