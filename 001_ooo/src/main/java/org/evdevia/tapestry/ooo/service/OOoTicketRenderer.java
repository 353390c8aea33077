/*
 * Supplies the render service with its conversion engine, fresh conversion tickets for a page and
 * the wait timeout in milliseconds.
 */
package org.evdevia.tapestry.ooo.service;

import java.io.IOException;

import org.apache.tapestry.IPage;
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileEngine;

public interface OOoTicketRenderer {

	public OOoFileEngine getOOoFileEngine();
	
	public OOoFileConversionTicket makeConversionTicket(IPage page, String sourceExtension, OOoFileConversionTicket.TargetFileType targetType) throws IOException;

	public long getRenderTimeout();

}
