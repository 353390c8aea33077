/*
 * Stores the signatures and error details it receives in static fields, so a test can read them
 * after the request has ended. handleSignature returns the page name Done, while handleError
 * activates that page on the cycle and returns null.
 */
package org.evdevia.tapestry.sl;

import java.util.Collection;

import org.apache.tapestry.IRequestCycle;
import org.evdevia.tapestry.sl.service.SignatureHandler;
import org.w3c.dom.Node;

/**
 * Keeps what the signature service hands it, and sends the browser to the page Done.
 */
public class RecordingSignatureHandler implements SignatureHandler {
	public static Collection<Node> signatures;
	public static int errCode;
	public static String errMessage;

	public String handleSignature(Collection<Node> signatures, IRequestCycle cycle) {
		RecordingSignatureHandler.signatures = signatures;
		return "Done";
	}

	public String handleError(int errCode, String errMessage, IRequestCycle cycle) {
		RecordingSignatureHandler.errCode = errCode;
		RecordingSignatureHandler.errMessage = errMessage;
		cycle.activate("Done");
		return null;
	}
}
