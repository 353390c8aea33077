/*
 * Receives the outcome of a signature request and shows it on the Result page. On success, each
 * signature node is serialized in turn into one string, with nothing between nodes. On error, the
 * code and message are set. Both paths activate Result and return null.
 */
package org.evdevia.tapestry.example;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.evdevia.tapestry.example.pages.Result;
import org.evdevia.tapestry.sl.service.SignatureHandler;
import org.w3c.dom.Node;

/**
 * Shows what the security layer answered on the page Result.
 */
public class ExampleSignatureHandler implements SignatureHandler {

	/**
	 * A failing transform is rethrown as ApplicationRuntimeException before anything is set on
	 * Result. An empty collection stores an empty string.
	 */
	public String handleSignature(Collection<Node> signatures, IRequestCycle cycle) {
		Result result = (Result) cycle.getPage("Result");
		StringWriter out = new StringWriter();
		try {
			for (Node signature : signatures)
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signature), new StreamResult(out));
		} catch (TransformerException e) {
			throw new ApplicationRuntimeException(e);
		}
		result.setSignature(out.toString());
		cycle.activate(result);
		return null;
	}

	public String handleError(int errCode, String errMessage, IRequestCycle cycle) {
		Result result = (Result) cycle.getPage("Result");
		result.setErrorCode(errCode);
		result.setErrorText(errMessage);
		cycle.activate(result);
		return null;
	}
}
