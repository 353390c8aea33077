/*
 * Sets up a SAX reader with external entity loading disabled, feeds the response through a new
 * SlSignatureResponseHandler and exposes that handler's results. The String and InputStream
 * overloads wrap their input and delegate to parse(InputSource). Each parse replaces the previous
 * handler, and the getters return null until a parse has begun.
 */
package org.evdevia.tapestry.sl.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SlSignatureResponseParser {

	private SlSignatureResponseHandler responseHandler;
	
	public void parse(InputSource inputSource) throws SAXException, IOException  {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// The response comes from the client, so external entities are not resolved
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// These two features are set directly, so a reader that lacks them throws; the features
		// that follow go through setOptionalFeature and are skipped when unsupported.
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		setOptionalFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		setOptionalFeature(reader, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		responseHandler = new SlSignatureResponseHandler();
		reader.setContentHandler(responseHandler);
		// Registering the handler for lexical and DTD events lets comments, CDATA and DTD events
		// inside a Signature reach the captured DOM.
		reader.setProperty("http://xml.org/sax/properties/lexical-handler", responseHandler);
		reader.setDTDHandler(responseHandler);
		reader.parse(inputSource);
	}
	
	/**
	 * Swallows only the not-recognized and not-supported cases.
	 */
	private static void setOptionalFeature(XMLReader reader, String name, boolean value) {
		try {
			reader.setFeature(name, value);
		} catch (SAXNotRecognizedException e) {
			// feature not available in this parser implementation
		} catch (SAXNotSupportedException e) {
			// feature not available in this parser implementation
		}
	}
	
	public void parse(InputStream is) throws SAXException, IOException {
		parse(new InputSource(is));
	}
	
	public void parse(String xmlData) throws SAXException, IOException {
		parse(new InputSource(new StringReader(xmlData)));
	}
	
	public Integer getErrCode() {
		if (responseHandler == null)
			return null;
		return responseHandler.getErrCode();
	}
	
	public String getErrMessage() {
		if (responseHandler == null)
			return null;
		return responseHandler.getErrMessage();
	}

	public Collection<Node> getSignatures() {
		if (responseHandler == null)
			return null;
		return responseHandler.getSignatures();
	}
	
}
