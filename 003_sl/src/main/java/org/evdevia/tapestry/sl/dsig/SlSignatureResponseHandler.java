/*
 * Streams an SL response through SAX and does one of two things: it copies each dsig Signature
 * subtree into its own DOM document, or it reads the code and message of an error response.
 * startElement and endElement track the nesting depth and the kind of root element. While a
 * Signature is open, every event is forwarded to a DOM-building TransformerHandler. When the
 * Signature closes, its DOM is schema-validated and its root element is added to the signature
 * list. The getters are meant to be read after the parse ends.
 */
package org.evdevia.tapestry.sl.dsig;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.evdevia.tapestry.sl.Namespaces;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SlSignatureResponseHandler implements TransformerHandler {

	/**
	 * Shared by all instances; a new TransformerHandler is made from it for each Signature
	 * element.
	 */
	private static SAXTransformerFactory transformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
	
	static {
		transformerFactory.setErrorListener(new DSigErrorListener());
	}
	
	
	/**
	 * Kind of root element seen at depth 0; it is reset to unknown when the root closes.
	 */
	private static final int UNKNOWN_TOP_NODE = 0;
	private static final int SIG_RESP_TOP_NODE = 1;
	private static final int ERR_RESP_TOP_NODE = 2;
	
	
	/**
	 * Which ErrorResponse child is open, which decides where character data goes.
	 */
	private static final int UNKNOWN_ERR_NODE = 0;
	private static final int ERROR_CODE_ERR_NODE = 1; 
	private static final int INFO_ERR_NODE = 2; 
	 
	
	private int topNode;
	private int errNode;
	
	/**
	 * Number of currently open elements; startElement reads it before incrementing, and endElement
	 * decrements it first.
	 */
	private int depth;

	/**
	 * Prefix bound to the dsig namespace outside the captured subtree; it is replayed into each
	 * captured Signature document so that prefixed names there stay bound.
	 */
	private String dsigPrefix;
	private DOMResult domResult;

	
	/**
	 * Non-null exactly while a Signature element is open; every forwarding method tests it.
	 */
	private TransformerHandler domHandler; 
	
	/**
	 * These results stay null when the response has no such part; signatures is created when the
	 * first Signature completes.
	 */
	private Integer errCode;
	private String errMessage;
	private Collection<Node> signatures;
	
	/**
	 * The parser creates a fresh handler for each parse, so these start values are never reset
	 * afterwards.
	 */
	SlSignatureResponseHandler() {
		this.topNode = UNKNOWN_TOP_NODE;
		this.errNode = UNKNOWN_ERR_NODE;
		this.depth = 0;
	}

	/**
	 * Text goes to the DOM while a Signature is being captured; otherwise it is kept only inside
	 * ErrorCode or Info, and text anywhere else is dropped.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (domHandler != null) 
			domHandler.characters(ch, start, length);
		else if (topNode == ERR_RESP_TOP_NODE) {
			switch (errNode) {
			case ERROR_CODE_ERR_NODE:
				try {
					// The text is trimmed before conversion, so ' 4106 ' gives 4106, while
					// non-numeric text aborts the whole parse.
					errCode = Integer.valueOf(new String(ch, start, length).trim());
				} catch (NumberFormatException e) {
					throw new SAXException("Invalid ErrorCode received.", e);
				}
				break;
			case INFO_ERR_NODE:
				// The parser may hand the text over in several chunks, so each one is appended.
				errMessage = errMessage == null ? new String(ch, start, length) : errMessage + new String(ch, start, length);
				break;
			default:
				break;
			}
		}
	}

	public void endDocument() throws SAXException {
		// Do nothing here
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		--depth;
		if (domHandler != null) {
			domHandler.endElement(uri, localName, qName);
			// Signature opens at depth 1 and raises it to 2, and its children go higher, so depth
			// falls below 2 here only when the Signature itself closes.
			if (depth < 2) {
				// End of Signature 
				if (dsigPrefix != null)
					domHandler.endPrefixMapping(dsigPrefix);
				// The DOM result is complete only after endDocument; clearing the handler stops
				// later events from being forwarded.
				domHandler.endDocument();
				domHandler = null;
				if (signatures == null)
					signatures = new ArrayList<Node>();
				
				Document sigDoc = (Document) domResult.getNode(); 
				domResult = null;
				
				// Validates the captured Signature against the dsig schema during
				// normalizeDocument, using DSigLSResourceResolver to locate schema resources and
				// DSigDOMErrorHandler for reported errors.
				DOMConfiguration cfg = sigDoc.getDomConfig();
				cfg.setParameter("error-handler", new DSigDOMErrorHandler());
				cfg.setParameter("resource-resolver", new DSigLSResourceResolver());
				cfg.setParameter("schema-type", XMLConstants.W3C_XML_SCHEMA_NS_URI);
				cfg.setParameter("schema-location", DSigLSResourceResolver.DSIG_NS_LOCATION);
				cfg.setParameter("validate", true);
				sigDoc.normalizeDocument();
				// Only the root element is kept, and it still belongs to its own Document.
				signatures.add(sigDoc.getDocumentElement());
			}
		} else if (depth == 0)
			topNode = UNKNOWN_TOP_NODE;
		else if (depth == 1 && topNode == ERR_RESP_TOP_NODE)
			errNode = UNKNOWN_ERR_NODE; 
	}


	/**
	 * Outside a Signature only the dsig prefix is tracked; clearing it when its scope ends keeps a
	 * stale binding out of a later Signature.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		if (domHandler != null) 
			domHandler.endPrefixMapping(prefix);
	else if (prefix.equals(dsigPrefix))
		dsigPrefix = null;
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (domHandler != null) 
			domHandler.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		if (domHandler != null) 
			domHandler.processingInstruction(target, data);
	}

	public void setDocumentLocator(Locator locator) {
		if (domHandler != null) 
			domHandler.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		if (domHandler != null) 
			domHandler.skippedEntity(name);
		
	}

	public void startDocument() throws SAXException {
		// Do nothing here
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// At depth 0 only the two SL response roots are accepted, and any other root aborts the
		// parse.
		if (depth == 0) {
			if (!Namespaces.SL_NS_URI.equals(uri))
				throw new SAXException("Expecting top-level element in namespace [" + Namespaces.SL_NS_URI + "].");
			if ("CreateXMLSignatureResponse".equals(localName))
				topNode = SIG_RESP_TOP_NODE;
			else if ("ErrorResponse".equals(localName))
				topNode = ERR_RESP_TOP_NODE;
			else
				throw new SAXException("Unknown response type [" + localName + "] received.");				
		} else if (depth == 1) {
			switch (topNode)  {
			case SIG_RESP_TOP_NODE:
				if (!Namespaces.DSIG_NS_URI.equals(uri))
					throw new SAXException("Expecting 1st sub element in namespace [" + Namespaces.DSIG_NS_URI + "].");
				if (!"Signature".equals(localName))
					throw new SAXException("Unknown CreateXMLSignatureResponse sub-element [" + localName + "] received.");
				
				try {
					// A new handler and DOMResult for each Signature make every captured signature
					// a separate Document.
					TransformerHandler handler = transformerFactory.newTransformerHandler();
					domResult = new DOMResult();
					handler.setResult(domResult);
					domHandler = handler;
					domHandler.startDocument();
					// Prefix mappings for enclosing elements, and for Signature itself, arrive
					// before this handler exists, so the dsig binding is replayed here.
					if (dsigPrefix != null)
						domHandler.startPrefixMapping(dsigPrefix, Namespaces.DSIG_NS_URI);
					domHandler.startElement(uri, localName, qName, atts);
				} catch (TransformerConfigurationException e) {
					throw new SAXException("failed to construct DOM handler.",e);
				}
				
				break;
			case ERR_RESP_TOP_NODE:
				if (!Namespaces.SL_NS_URI.equals(uri))
					throw new SAXException("Expecting 1st sub element in namespace [" + Namespaces.SL_NS_URI + "].");
				if ("ErrorCode".equals(localName))
					errNode = ERROR_CODE_ERR_NODE;
				else if ("Info".equals(localName))
					errNode = INFO_ERR_NODE;
				else
					throw new SAXException("Unknown ErrorResponse sub-element [" + localName + "] received.");
				break;
			default:
				// Reached only if an element appears at depth 1 with no known root.
				throw new SAXException("Internal error.");
			}
		} else if (domHandler != null)
			domHandler.startElement(uri, localName, qName, atts);
		else
			throw new SAXException("Malformed error response received.");
		// Forwarded elements are counted too, so depth keeps counting levels inside the Signature.
		++depth;
	}

	/**
	 * Prefix mappings arrive before the startElement they belong to, so a dsig declaration on
	 * Signature is recorded here and replayed once capture starts.
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (domHandler != null) 
			domHandler.startPrefixMapping(prefix, uri);
		else if (Namespaces.DSIG_NS_URI.equals(uri))
			dsigPrefix = prefix;
	}


	public Integer getErrCode() {
		return errCode;
	}


	public String getErrMessage() {
		return errMessage;
	}


	/**
	 * Null when no Signature completed, for example for an ErrorResponse.
	 */
	public Collection<Node> getSignatures() {
		return signatures;
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		if (domHandler != null) 
			domHandler.comment(ch, start, length);
	}

	public void endCDATA() throws SAXException {
		if (domHandler != null) 
			domHandler.endCDATA();
	}

	public void endDTD() throws SAXException {
		if (domHandler != null) 
			domHandler.endDTD();
	}

	public void endEntity(String name) throws SAXException {
		if (domHandler != null) 
			domHandler.endEntity(name);
	}

	public void startCDATA() throws SAXException {
		if (domHandler != null) 
			domHandler.startCDATA();
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		if (domHandler != null) 
			domHandler.startDTD(name, publicId, systemId);
	}

	public void startEntity(String name) throws SAXException {
		if (domHandler != null) 
			domHandler.startEntity(name);
	}

	public String getSystemId() {
		if (domHandler != null)
			return domHandler.getSystemId();
		return null;
	}

	/**
	 * Meaningful only during a Signature capture; null otherwise.
	 */
	public Transformer getTransformer() {
		if (domHandler != null)
			return domHandler.getTransformer();
		return null;
	}

	/**
	 * Ignored outside a Signature, because each capture sets its own DOMResult.
	 */
	public void setResult(Result result) throws IllegalArgumentException {
		if (domHandler != null) 
			domHandler.setResult(result);
	}

	public void setSystemId(String systemID) {
		if (domHandler != null)
			domHandler.setSystemId(systemID);
	}

	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
		if (domHandler != null)
			domHandler.notationDecl(name, publicId, systemId);
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
		if (domHandler != null)
			domHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

}
