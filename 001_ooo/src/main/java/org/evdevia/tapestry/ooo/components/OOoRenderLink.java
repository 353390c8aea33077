/*
 * Builds a link to the injected OOo render service rather than to a page. getLink packs the target
 * page, the parameters converted to an Object array, the target file type (pdf by default), an
 * optional file name and the attachment flag into an OOoRenderServiceParameter, then asks the
 * service for a link to it.
 */
package org.evdevia.tapestry.ooo.components;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.link.AbstractLinkComponent;
import org.apache.tapestry.link.DirectLink;
import org.evdevia.tapestry.ooo.service.OOoRenderServiceParameter;

@ComponentClass(allowBody = true)
public abstract class OOoRenderLink extends AbstractLinkComponent {
	@Parameter
	public abstract String getTargetPage();

	@Parameter
	public abstract Object getParameters();

	@Parameter(defaultValue = "literal:pdf")
	public abstract String getTargetFileType();

	@Parameter(required=false)
	public abstract String getTargetFileName();

	@Parameter(defaultValue = "false")
	public abstract boolean getAttachment(); 

	@InjectObject("service:tapestry.ooo.renderOOo")
	public abstract IEngineService getOOoRenderService();

	public ILink getLink(IRequestCycle cycle) {
		Object[] serviceParameters = DirectLink
				.constructServiceParameters(getParameters());
		OOoRenderServiceParameter rsp = new OOoRenderServiceParameter(
				getTargetPage(), serviceParameters, getTargetFileType());
		rsp.setTargetFileName(getTargetFileName());
		rsp.setAttachment(getAttachment());
		// The false argument asks for a link that is not meant for a form post.
		return getOOoRenderService().getLink(false, rsp);
	}

}
