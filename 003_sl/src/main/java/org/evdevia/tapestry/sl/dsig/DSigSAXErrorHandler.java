/*
 * Logs SAX parse warnings, errors and fatal errors at the matching level, formatted as
 * systemId(line:column): message.
 */
package org.evdevia.tapestry.sl.dsig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DSigSAXErrorHandler implements ErrorHandler {
	private static final Log log = LogFactory.getLog(DSigSAXErrorHandler.class);
	
	private static String makeMsg(SAXParseException pe) {
		StringBuffer sb = new StringBuffer();
		// A null system id appears as null, and unknown line or column numbers as -1.
		sb.append(pe.getSystemId());
		sb.append("(");
		sb.append(pe.getLineNumber());
		sb.append(":");
		sb.append(pe.getColumnNumber());
		sb.append("): ");
		sb.append(pe.getMessage());
		return sb.toString();
	}
	
	@Override
	public void error(SAXParseException pe) throws SAXException {
		// Nothing is rethrown, so validation errors do not stop the parse.
		log.error(makeMsg(pe));
	}

	@Override
	public void fatalError(SAXParseException pe) throws SAXException {
		log.fatal(makeMsg(pe));
	}

	@Override
	public void warning(SAXParseException pe) throws SAXException {
		log.warn(makeMsg(pe));
	}

}
