package org.evdevia.tapestry.sl.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hivemind.util.Defense;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.apache.tapestry.services.ResponseBuilder;
import org.apache.tapestry.util.ContentType;
import org.apache.tapestry.web.WebRequest;
import org.apache.tapestry.web.WebResponse;
import org.evdevia.tapestry.sl.dsig.DSigLSResourceResolver;
import org.evdevia.tapestry.sl.dsig.DSigSAXErrorHandler;
import org.evdevia.tapestry.sl.dsig.SlSignatureResponseParser;
import org.xml.sax.SAXException;

/**
 * This class receives the response of the signature card client, parses
 * the result via a SAX parser and finally invokes the appropriate
 * SignatureHandler instance. After that it redirects to a final page based on
 * the result of the signature handler.
 * 
 * @see SlSignatureResponseParser
 * @see SignatureHandler
 * 
 * @see org.apache.tapestry.engine.IEngineService
 */
public class SignatureService implements IEngineService {
	private static Log log = LogFactory.getLog(SignatureService.class);

	private LinkFactory _linkFactory;
	private IEngineService pageService;

	private Map<String, SignatureHandler> signatureHandlerMap;
	private SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	private DocumentBuilderFactory documentBuilderFactory;

	public final static String HANDLER_PARAM = "handler";

	/**
	 * Compiles the security-layer core schema from the classpath. If the schema cannot be
	 * compiled, construction fails with SAXException.
	 */
	public SignatureService() throws IOException, SAXException {
		schemaFactory.setResourceResolver(new DSigLSResourceResolver());
		schemaFactory.setErrorHandler(new DSigSAXErrorHandler());
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		InputStream schemaIs = SignatureService.class.getClassLoader()
				.getResourceAsStream(DSigLSResourceResolver.SL_SCHEMA_RESPATH);
		try {
			documentBuilderFactory.setSchema(schemaFactory.newSchema(new StreamSource(schemaIs)));
		} finally {
			schemaIs.close();
		}
	}

	/**
	 * Constructs a URL.
	 * 
	 * @param post
	 *            post
	 * @param parameter
	 *            a String with the signature handler. The name of the signature
	 *            handler is a parameter that is passed to the action that calls
	 *            the signature handler. The parameter MUST be of type String!
	 * @return an ILink object.
	 */
	public ILink getLink(boolean post, Object parameter) {
		// Only String parameters are accepted, since the value becomes the handler request
		// parameter read back in service.
		Defense.isAssignable(parameter, String.class, "parameter");

		Map parameters = new HashMap();
		parameters.put(HANDLER_PARAM, parameter);

		return _linkFactory.constructLink(this, post, parameters, true);
	}

	public String getName() {
		return "sign";
	}

	/**
	 * Receives as request parameter {@link SignatureService#HANDLER_PARAM} and
	 * XMLResponse. Based on the first parameter it finds the appropriate
	 * signature handler, parses the XMLResponse and passes the result to the
	 * handler. If the handler returns a page name from
	 * {@link SignatureHandler#handleSignature(java.util.Collection, IRequestCycle)}
	 * or {@link SignatureHandler#handleError(int, String, IRequestCycle)}, the
	 * client is redirected to that page through the page service; otherwise the
	 * current response is rendered.
	 * 
	 * @param cycle
	 *            The current request cycle.
	 */
	public void service(IRequestCycle cycle) throws IOException {
		//
		// Get the signature handler
		// and check if it exists
		String handlerName = cycle.getParameter(HANDLER_PARAM);
		// The handler is looked up before parsing, so an unknown name fails without touching the
		// response.
		SignatureHandler handler = signatureHandlerMap.get(handlerName);

		if (handler == null) {
			log.error("Cannot find a signature handler with name [" + handlerName + "].");
			throw new IOException("Cannot find a signature handler with name [" + handlerName + "].");
		}

		// Get the XMLResponse buffer
		String xmlResponse = cycle.getParameter("XMLResponse");

		if (xmlResponse == null) {
			log.error("Cannot find an XMLResponse request parameter.");
			throw new IOException("Cannot find an XMLResponse request parameter.");
		}

		if (log.isDebugEnabled()) {
			// Logs the whole response, signature content included, at debug level.
			log.debug("XMLResponse=" + xmlResponse);
		}

		SlSignatureResponseParser parser = new SlSignatureResponseParser();
		String pageName = null;

		try {
			parser.parse(xmlResponse);

			// Non-null means at least one Signature was parsed. Otherwise the response is treated
			// as an error response.
			if (parser.getSignatures() != null) {
				pageName = handler.handleSignature(parser.getSignatures(), cycle);
			} else {
				pageName = handler.handleError(parser.getErrCode(), parser.getErrMessage(), cycle);
			}
		} catch (SAXException e) {
			log.error("Parse error while interpreting XMLResponse", e);
			// Parse failures reach the handler as error code 4106 instead of propagating, so the
			// handler still chooses the page.
			pageName = handler.handleError(4106, "Parse error while interpreting XMLResponse.", cycle);
		}

		// A null page name renders the current response in place.
		if (pageName == null) {
			ResponseBuilder builder = cycle.getResponseBuilder();
			builder.renderResponse(cycle);
		} else {
			ILink link = pageService.getLink(false, pageName);
			WebRequest req = cycle.getInfrastructure().getRequest();
			// Location needs an absolute URL, so it is built from the scheme, host and port of the
			// incoming request.
			String absURL = link.getAbsoluteURL(req.getScheme(), req.getServerName(), req.getServerPort(), null, true);

			log.debug("absURL=" + absURL);
			WebResponse resp = cycle.getInfrastructure().getResponse();
			// The body only repeats the target as text. The redirect itself rests on the 302
			// status and the Location header.
			resp.setStatus(302);
			resp.setHeader("Location", absURL);
			PrintWriter pw = resp.getPrintWriter(new ContentType("text/html;charset=UTF-8"));
			pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			pw.println("<html>");
			pw.println("<head>");
			pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
			pw.println("<title>Signature response</title>");
			pw.println("</head>");
			pw.println("<body>");
			pw.println("<p>You will be redirected to " + absURL + "</p>");
			pw.println("</body>");
			pw.println("</html>");
			pw.flush();
		}
	}

	public void setLinkFactory(LinkFactory linkFactory) {
		this._linkFactory = linkFactory;
	}

	public void setSignatureHandlerContributions(List<SignatureHandlerContribution> signatureHandlerContributions) {
		// Rebuilt on each call. With duplicate names, the later contribution wins.
		this.signatureHandlerMap = new HashMap<String, SignatureHandler>(signatureHandlerContributions.size());
		for (SignatureHandlerContribution contribution : signatureHandlerContributions) {
			signatureHandlerMap.put(contribution.getName(), contribution.getSignatureHandler());
		}
	}

	public void setPageService(IEngineService pageService) {
		this.pageService = pageService;
	}
}
