/*
 * Maps schema and DTD lookups onto bundled classpath resources, returning a DSigResourceLSInput
 * built from the resource path and the given ids. Schemas are matched by target namespace, and for
 * dsig and dsig filter2 also by their public location when no namespace is given; DTDs are matched
 * for the XMLSchema 2001 DTD and its datatypes DTD. Any other request is logged at debug level and
 * answered with null, which under the LSResourceResolver contract makes the parser open the system
 * id itself.
 */
package org.evdevia.tapestry.sl.dsig;

import javax.xml.XMLConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.tapestry.sl.Namespaces;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class DSigLSResourceResolver implements LSResourceResolver {
	private static final Log log = LogFactory.getLog(DSigLSResourceResolver.class);
	
	/**
	 * Each *_LOCATION constant is a public system id, and its *_RESPATH partner is the classpath
	 * path of the bundled copy.
	 */
	public static final String SL_NS_LOCATION = "http://www.buergerkarte.at/konzept/securitylayer/spezifikation/aktuell/core/Core-1.2.xsd";
	public static final String SL_SCHEMA_RESPATH = "at/buergerkarte/securitylayer/core/Core-1.2.xsd";
	public static final String ETSI_NS_LOCATION = "http://uri.etsi.org/01903/v1.1.1/XAdES.xsd";
	public static final String ETSI_SCHEMA_RESPATH = "org/etsi/xades/XAdES-1.1.1.xsd";
	public static final String DSIG_NS_LOCATION = "http://www.w3.org/TR/xmldsig-core/xmldsig-core-schema.xsd";
	public static final String DSIG_SCHEMA_RESPATH = "org/w3/xmldsig/core/xmldsig-core-schema.xsd";
	public static final String DSIG_FILTER2_NS_LOCATION = "http://www.w3.org/TR/xmldsig-filter2/xmldsig-filter2.xsd";
	public static final String DSIG_FILTER2_SCHEMA_RESPATH = "org/w3/xmldsig/filter2/xmldsig-filter2.xsd";
	public static final String XML_NS_LOCATION = "http://www.w3.org/2001/xml.xsd";
	public static final String XML_SCHEMA_RESPATH = "org/w3/xml/xml-2001.xsd";

	public static final String XSD_DTD_PUBLIC_ID = "-//W3C//DTD XMLSchema 200102//EN";
	public static final String XSD_DTD_LOCATION = "http://www.w3.org/2001/XMLSchema.dtd";
	public static final String XSD_DTD_RESPATH = "org/w3/xml/XMLSchema-2001.dtd";
	public static final String XSD_DATATYPES_DTD_RESPATH = "org/w3/xml/datatypes-2001.dtd";
	
	@Override
	public LSInput resolveResource(String type, String namespaceURI,
			String publicId, String systemId, String baseURI) {
		
		if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
			// When the caller gives no systemId, the public location is substituted so the
			// returned input still carries one.
			if (Namespaces.DSIG_NS_URI.equals(namespaceURI)) {
				return new DSigResourceLSInput(DSIG_SCHEMA_RESPATH, publicId, 
						(systemId == null) ? DSIG_NS_LOCATION : systemId, baseURI);
			}
			// With no namespace only the exact dsig location matches, and the systemId is passed
			// through as given.
			if (namespaceURI == null && DSIG_NS_LOCATION.equals(systemId)) {
				return new DSigResourceLSInput(DSIG_SCHEMA_RESPATH, publicId, 
						systemId, baseURI);
			}
			if (Namespaces.DSIG_FILTER2_NS_URI.equals(namespaceURI)) {
				return new DSigResourceLSInput(DSIG_FILTER2_SCHEMA_RESPATH, publicId, 
						(systemId == null) ? DSIG_FILTER2_NS_LOCATION : systemId, baseURI);
			}
			if (namespaceURI == null && DSIG_FILTER2_NS_LOCATION.equals(systemId)) {
				return new DSigResourceLSInput(DSIG_FILTER2_SCHEMA_RESPATH, publicId, 
						systemId, baseURI);
			}
			// The SL, ETSI and xml namespace schemas are recognized by namespace only, never by
			// location alone.
			if (Namespaces.SL_NS_URI.equals(namespaceURI)) {
				return new DSigResourceLSInput(SL_SCHEMA_RESPATH, publicId, 
						(systemId == null) ? SL_NS_LOCATION : systemId, baseURI);
			}
			if (Namespaces.ETSI_NS_URI.equals(namespaceURI)) {
				return new DSigResourceLSInput(ETSI_SCHEMA_RESPATH, publicId, 
						(systemId == null) ? ETSI_NS_LOCATION : systemId, baseURI);
			}
			if (Namespaces.XML_NS_URI.equals(namespaceURI)) {
				return new DSigResourceLSInput(XML_SCHEMA_RESPATH, publicId, 
						(systemId == null) ? XML_NS_LOCATION : systemId, baseURI);
			}			
		}
		else if ("http://www.w3.org/TR/REC-xml".equals(type)) {
			if (XSD_DTD_PUBLIC_ID.equals(publicId) && XSD_DTD_LOCATION.equals(systemId)) {
				return new DSigResourceLSInput(XSD_DTD_RESPATH, publicId, 
						systemId, baseURI);
			}
			// datatypes.dtd is a relative reference, so it is matched only when the base is the
			// XMLSchema DTD location and the public id is datatypes.
			if (XSD_DTD_LOCATION.equals(baseURI) && "datatypes".equals(publicId) 
					&& "datatypes.dtd".equals(systemId)) {
				return new DSigResourceLSInput(XSD_DATATYPES_DTD_RESPATH, publicId, 
						systemId, baseURI);
			}
		}
		log.debug("type=" + type);
		log.debug("namespaceURI=" + namespaceURI);
		log.debug("publicId=" + publicId);
		log.debug("systemId=" + systemId);
		log.debug("baseURI=" + baseURI);
		return null;
	}

}
