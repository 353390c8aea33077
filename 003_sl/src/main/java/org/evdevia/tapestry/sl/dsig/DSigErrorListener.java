/*
 * Logs XSLT transformation warnings, errors and fatal errors at the matching level, using the
 * exception's message and location.
 */
package org.evdevia.tapestry.sl.dsig;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSigErrorListener implements ErrorListener {
	private static final Log log = LogFactory.getLog(DSigErrorListener.class);

	@Override
	public void error(TransformerException ex) throws TransformerException {
		// Only logs and never rethrows, so this listener itself never aborts a transformation.
		log.error(ex.getMessageAndLocation());
	}

	@Override
	public void fatalError(TransformerException ex) throws TransformerException {
		log.fatal(ex.getMessageAndLocation());
	}

	@Override
	public void warning(TransformerException ex) throws TransformerException {
		log.warn(ex.getMessageAndLocation());
	}
}
