/*
 * Callback given either the parsed signature elements or an error code and message; it returns a
 * String.
 */
package org.evdevia.tapestry.sl.service;

import java.util.Collection;

import org.apache.tapestry.IRequestCycle;
import org.w3c.dom.Node;

public interface SignatureHandler {
	
	String handleSignature(Collection<Node> signatures, IRequestCycle cycle);
	String handleError(int errCode, String errMessage, IRequestCycle cycle);
	
}
