/*
 * Renders an HTML form that posts a security-layer CreateXMLSignatureRequest to the slURL
 * endpoint, serialized into a hidden XMLRequest field, with a hidden DataURL pointing at the
 * injected signature service. The data to sign is either referenced by URL from another engine
 * service or embedded from the dataToSign element, and exactly one of the two must be given. An
 * optional XSLT, inlined from an asset or included by absolute URL, becomes a transform ahead of
 * exclusive canonicalization. Both URLs go through toEncoded, which adds the session id to the
 * path.
 */
package org.evdevia.tapestry.sl.components;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.engine.IPageLoader;
import org.apache.tapestry.spec.IComponentSpecification;
import org.apache.tapestry.web.WebRequest;
import org.evdevia.tapestry.sl.Namespaces;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@ComponentClass(allowBody = false)
public abstract class SignatureComponent extends BaseComponent {
	private static Log log = LogFactory.getLog(SignatureComponent.class);

	@Parameter(defaultValue = "ognl:'http://127.0.0.1:3495/http-security-layer-request'")
	public abstract String getSlURL();
	
	/**
	 * Name of an engine service looked up in the service map; its link, built with dataParameters,
	 * becomes the DataObject Reference. Must not be combined with dataToSign.
	 */
	@Parameter
	public abstract String getDataService();

	@Parameter
	public abstract Object getDataParameters();

	/**
	 * Passed as the parameter of the signature service link that is written into the DataURL
	 * field.
	 */
	@Parameter
	public abstract String getSignatureHandler();
	
	/**
	 * When set, an XSLT transform is added and the final MIME type becomes application/xhtml+xml;
	 * when null, the data is signed as text/xml.
	 */
	@Parameter
	public abstract String getXsltPath();
	
	@Parameter(defaultValue="ognl:false")
	public abstract boolean isInlineXslt();
	
	@Parameter
	public abstract String getSubmitLabel();
	
	/**
	 * Embedded by deep import into sl:XMLContent; used only when dataService is null.
	 */
	@Parameter
	public abstract Element getDataToSign();
	
	@InjectObject("service:tapestry.sl.sign")
	public abstract IEngineService getSignatureService();
	
	protected String toEncoded(ILink link, WebRequest request) {
		String sessionId = request.getSession(true).getId();
		String url = link.getAbsoluteURL(request.getScheme(), request.getServerName(), request.getServerPort(), null, true);
		// If either the URL or the session id is null, the URL is returned unchanged.
		if (url != null && sessionId != null) {
			String path = url;
			String query = "";
			String anchor = "";
			int question = url.indexOf('?');
			if (question >= 0) {
				path = url.substring(0, question);
				query = url.substring(question);
			}
			// The anchor is looked for only in the part before the query, and is put back after
			// the session suffix but before the query.
			int pound = path.indexOf('#');
			if (pound >= 0) {
				anchor = path.substring(pound);
				path = path.substring(0, pound);
			}
			StringBuffer sb = new StringBuffer(path);
			// An empty path, or one the link has already encoded, gets no session suffix.
			if (sb.length() > 0 && path.indexOf(";jsessionid=") < 0) {
				sb.append(";jsessionid=");
				sb.append(sessionId);
			}
			sb.append(anchor);
			sb.append(query);
			return sb.toString();
		}
		return url;
	}
	
	@SuppressWarnings("deprecation")
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		WebRequest request = cycle.getInfrastructure().getRequest();
		ILink dataLink = null;
		if (getDataService() != null) {
			if (getDataToSign() != null) {
				throw new ApplicationRuntimeException("Only one of the "
						+ " two parammeters dataService or dataToSign may be specified.", 
						getLocation(), null);
			}
			dataLink = cycle.getInfrastructure().getServiceMap().
				getService(getDataService()).
				getLink(false, getDataParameters());
		} else if (getDataToSign() == null) {
			throw new ApplicationRuntimeException(
				"Either dataService or dataToSign must be specified.", 
				getLocation(), null);
		}
			
		ILink signatureLink = getSignatureService().getLink(false, getSignatureHandler());

		writer.begin("form");
		writer.appendAttribute("method", "post");
		writer.appendAttribute("action", getSlURL());
		writer.closeTag();
		
		// The value attribute is added only after the request document is built, and must come
		// before the closeTag that follows the try block.
		writer.beginEmpty("input");
		writer.appendAttribute("name", "XMLRequest");
		writer.appendAttribute("type", "hidden");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for createElementNS with prefixes and for parsing the
			// inline stylesheet with this same builder.
			dbf.setNamespaceAware(true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.newDocument();
			
			Element root = doc.createElementNS(Namespaces.SL_NS_URI, "CreateXMLSignatureRequest");
			root.setPrefix(Namespaces.SL_NS_PREFIX);
			doc.appendChild(root);
			
			Element keyboxIdentifier = doc.createElementNS(Namespaces.SL_NS_URI, "KeyboxIdentifier");
			keyboxIdentifier.setPrefix(Namespaces.SL_NS_PREFIX);
			// The key pair identifier is fixed; no parameter changes it.
			keyboxIdentifier.appendChild(doc.createTextNode("SecureSignatureKeypair"));
			root.appendChild(keyboxIdentifier);
			
			Element dataObjInfo = doc.createElementNS(Namespaces.SL_NS_URI, "DataObjectInfo");
			dataObjInfo.setPrefix(Namespaces.SL_NS_PREFIX);
			dataObjInfo.setAttribute("Structure", "enveloping");
			root.appendChild(dataObjInfo);
			
			Element dataObj = doc.createElementNS(Namespaces.SL_NS_URI, "DataObject");
			dataObj.setPrefix(Namespaces.SL_NS_PREFIX);
			// Referenced data gets a session-encoded absolute URL; inline data must be imported
			// because it belongs to another document, and the deep import copies its whole
			// subtree.
			if (dataLink != null) {
				dataObj.setAttribute("Reference", toEncoded(dataLink, request));
			} else {
				Element xmlContent = doc.createElementNS(Namespaces.SL_NS_URI, "XMLContent");
				xmlContent.setPrefix(Namespaces.SL_NS_PREFIX);
				xmlContent.appendChild(doc.importNode(getDataToSign(), true));
				dataObj.appendChild(xmlContent);
			}
			dataObjInfo.appendChild(dataObj);
						
			Element transfInfo = doc.createElementNS(Namespaces.SL_NS_URI, "TransformsInfo");
			transfInfo.setPrefix(Namespaces.SL_NS_PREFIX);
			dataObjInfo.appendChild(transfInfo);
			
			Element transforms = doc.createElementNS(Namespaces.DSIG_NS_URI, "Transforms");
			transforms.setPrefix(Namespaces.DSIG_NS_PREFIX);
			transfInfo.appendChild(transforms);
			
			// E.g. xsltPath null gives Transforms holding only exclusive c14n and MIME type
			// text/xml; with a path, XSLT then c14n and application/xhtml+xml.
			String finalMimeType;
			if (getXsltPath() == null) {
				finalMimeType = "text/xml";
			} else {
				// Appended before the canonicalization transform, since XML signature transforms
				// are applied in document order.
				Element transform = doc.createElementNS(Namespaces.DSIG_NS_URI, "Transform");
				transform.setPrefix(Namespaces.DSIG_NS_PREFIX);
				transform.setAttribute("Algorithm", "http://www.w3.org/TR/1999/REC-xslt-19991116");
				transforms.appendChild(transform);
				
				if (isInlineXslt()) {
					// The path is resolved as an asset relative to the context root and this
					// component's specification; the stream is closed in finally even when parsing
					// fails.
					InputStream xsltIs = cycle.getInfrastructure().getAssetFactory().createAsset(
							cycle.getInfrastructure().getContextRoot(), getSpecification(),
							getXsltPath(), null, getLocation()
						).getResourceAsStream();
					Document xsltDoc;
					try {
						xsltDoc = builder.parse(xsltIs);
					} finally {
						xsltIs.close();
					}
					Node stylesheet = doc.importNode(xsltDoc.getDocumentElement(), true);
					transform.appendChild(stylesheet);
				} else {
					// Minimal XSLT 1.0 wrapper whose include points at the absolute URL of
					// xsltPath, so the stylesheet is fetched by whoever applies the transform.
					Element stylesheet = doc.createElementNS(Namespaces.XSL_NS_URI, "stylesheet");
					stylesheet.setPrefix(Namespaces.XSL_NS_PREFIX);
					stylesheet.setAttribute("version", "1.0");
					transform.appendChild(stylesheet);
					
					Element include = doc.createElementNS(Namespaces.XSL_NS_URI, "include");
					include.setPrefix(Namespaces.XSL_NS_PREFIX);
					include.setAttribute("href", cycle.getAbsoluteURL(getXsltPath()));
					stylesheet.appendChild(include);
				}

				finalMimeType = "application/xhtml+xml";
			}
			Element c14n = doc.createElementNS(Namespaces.DSIG_NS_URI, "Transform");
			c14n.setPrefix(Namespaces.DSIG_NS_PREFIX);
			c14n.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
			transforms.appendChild(c14n);

			Element finalMetaDataInfo = doc.createElementNS(Namespaces.SL_NS_URI, "FinalDataMetaInfo");
			finalMetaDataInfo.setPrefix(Namespaces.SL_NS_PREFIX);
			transfInfo.appendChild(finalMetaDataInfo);
			
			Element mimeType = doc.createElementNS(Namespaces.SL_NS_URI, "MimeType");
			mimeType.setPrefix(Namespaces.SL_NS_PREFIX);
			mimeType.appendChild(doc.createTextNode(finalMimeType));
			finalMetaDataInfo.appendChild(mimeType);
			
			// Under the default DOM Level 3 configuration this also performs namespace fixup,
			// adding declarations for the prefixed elements before serialization.
			doc.normalizeDocument();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			StringWriter xmlWriter = new StringWriter();
			StreamResult res = new StreamResult(xmlWriter);
			transformer.transform(new DOMSource(root), res);
			String xmlString = xmlWriter.toString();
			log.debug("XMLRequest=" + xmlString);
			writer.appendAttribute("value", xmlString);
		} catch (ParserConfigurationException e) {
			throw new ApplicationRuntimeException("Error building SL request", e);
		} catch (TransformerConfigurationException e) {
			throw new ApplicationRuntimeException("Error building SL request", e);
		} catch (TransformerException e) {
			throw new ApplicationRuntimeException("Error serializing SL request", e);
		} catch (SAXException e) {
			throw new ApplicationRuntimeException("Error parsing inline XSLT stylesheet", e);
		} catch (IOException e) {
			throw new ApplicationRuntimeException("Error reading inline XSLT stylesheet", e);
		}
		writer.closeTag();
		
		writer.beginEmpty("input");
		writer.appendAttribute("name", "DataURL");
		writer.appendAttribute("type", "hidden");
		// Absolute, session-encoded link to the signature service carrying the signatureHandler
		// name.
		writer.appendAttribute("value", toEncoded(signatureLink, request));
		writer.closeTag();
		
		writer.beginEmpty("input");
		writer.appendAttribute("type", "submit");
		writer.appendAttribute("value", getSubmitLabel());
		writer.closeTag();
		
		writer.end();
	}
  
	/**
	 * Delegates to the inherited no-argument finishLoad; the cycle, loader and specification are
	 * not used.
	 */
	public void finishLoad(IRequestCycle cycle, IPageLoader loader,
		      IComponentSpecification specification) {
		      super.finishLoad();
	}

}
