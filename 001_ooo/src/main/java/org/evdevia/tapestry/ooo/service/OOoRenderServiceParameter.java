/*
 * Extends the external service parameter with the target file type, an optional download name and
 * the attachment flag, which OOoRenderService.getLink encodes into the link.
 */
package org.evdevia.tapestry.ooo.service;

import org.apache.tapestry.engine.ExternalServiceParameter;
import org.evdevia.ooo.engine.OOoFileConversionTicket;

public class OOoRenderServiceParameter extends ExternalServiceParameter {
    /**
     * Must be set before a link is built, since getLink always writes its extension; the two
     * shorter constructors leave it null.
     */
    private OOoFileConversionTicket.TargetFileType targetFileType;
    /**
     * Optional display name; when null the link omits it and the page-derived name is used.
     */
    private String targetFileName;
    private boolean attachment;
	
	public OOoRenderServiceParameter(String pageName) {
		super(pageName);
	}

	public OOoRenderServiceParameter(String pageName, Object[] serviceParameters) {
		super(pageName, serviceParameters);
	}

	public OOoRenderServiceParameter(String pageName, Object[] serviceParameters, OOoFileConversionTicket.TargetFileType targetFileType) {
		super(pageName, serviceParameters);
		this.targetFileType = targetFileType;
	}

	/**
	 * Resolves the type from an extension string through TargetFileType.fromExtension.
	 */
	public OOoRenderServiceParameter(String pageName, Object[] serviceParameters, String targetFileType) {
		super(pageName, serviceParameters);
		this.targetFileType = OOoFileConversionTicket.TargetFileType.fromExtension(targetFileType);
	}

    public OOoFileConversionTicket.TargetFileType getTargetFileType() {
        return targetFileType;
    }

    public void setTargetFileType(OOoFileConversionTicket.TargetFileType targetFileType) {
        this.targetFileType = targetFileType;
    }
    
    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

}
