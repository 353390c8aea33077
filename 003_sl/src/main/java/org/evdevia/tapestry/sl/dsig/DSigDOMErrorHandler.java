/*
 * Logs each DOM error at the level matching its severity, formatted as uri(line:column): message,
 * and always returns true.
 */
package org.evdevia.tapestry.sl.dsig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

public class DSigDOMErrorHandler implements DOMErrorHandler {
	private static final Log log = LogFactory.getLog(DSigDOMErrorHandler.class);
	
	private static String makeMsg(DOMError err) {
		StringBuffer sb = new StringBuffer();
		// A null URI appears as the text null.
		sb.append(err.getLocation().getUri());
		sb.append("(");
		sb.append(err.getLocation().getLineNumber());
		sb.append(":");
		sb.append(err.getLocation().getColumnNumber());
		sb.append("): ");
		sb.append(err.getMessage());
		return sb.toString();
	}
	
	@Override
	public boolean handleError(DOMError err) {
		switch (err.getSeverity()) {
		case DOMError.SEVERITY_WARNING:
			log.warn(makeMsg(err));
			break;
		case DOMError.SEVERITY_ERROR:
			log.error(makeMsg(err));
			break;
		case DOMError.SEVERITY_FATAL_ERROR:
			log.fatal(makeMsg(err));
			break;
		// Severities outside the three known ones are logged at info.
		default:
			log.info(makeMsg(err));
			break;
		}
		// True asks the DOM implementation to continue processing.
		return true;
	}

}
