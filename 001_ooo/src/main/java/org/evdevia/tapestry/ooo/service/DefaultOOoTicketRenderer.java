/*
 * Creates conversion tickets whose source is a fresh temp file named after the page and whose
 * target path shares that file's stem, with both files flagged not to be kept.
 */
package org.evdevia.tapestry.ooo.service;

import java.io.File;
import java.io.IOException;

import org.apache.tapestry.IPage;
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileEngine;

public class DefaultOOoTicketRenderer implements OOoTicketRenderer {

	private OOoFileEngine oooFileEngine;
	/**
	 * Milliseconds the render service waits for a ticket before showing the timeout page; defaults
	 * to ten seconds.
	 */
	private long renderTimeout = 10000L;
	
	public OOoFileEngine getOOoFileEngine() {
		return oooFileEngine;
	}
	
	public void setOOoFileEngine(OOoFileEngine oooFileEngine) {
		this.oooFileEngine = oooFileEngine;
	}
	
	public long getRenderTimeout() {
		return renderTimeout;
	}
	
	public void setRenderTimeout(long renderTimeout) {
		this.renderTimeout = renderTimeout;
	}
	
	public OOoFileConversionTicket makeConversionTicket(IPage page, String sourceExtension, OOoFileConversionTicket.TargetFileType targetType) throws IOException {
		OOoFileConversionTicket ret = new OOoFileConversionTicket();
		ret.setKeepOOoFile(false);
		ret.setKeepTargetFile(false);
		ret.setTargetFileType(targetType);
		// File.createTempFile rejects prefixes shorter than three characters, so the page name
		// must have at least three.
		File oooFile = File.createTempFile(page.getPageName(), "." + sourceExtension);
		ret.setOooFileName(oooFile.getAbsolutePath());
		String targetSuffix = "." + targetType.toExtension();
		// Strips the source extension and its dot, then appends the target suffix:
		// /tmp/Report123.odt with source odt and a target extension of pdf becomes
		// /tmp/Report123.pdf.
		ret.setTargetFileName(ret.getOooFileName().substring(0, ret.getOooFileName().length() - sourceExtension.length() - 1) + targetSuffix);
		ret.setTargetPrettyName(page.getPageName() + targetSuffix);
		return ret;
	}

}
