/*
 * Starts the test web application once and checks three things over HTTP: the forms rendered by
 * the Sign page, the errors shown by the Both and Neither pages, and how the sign service passes a
 * posted XMLResponse to the handler named in the request. form cuts one div out of a page and
 * unescapes it so the expected XML can be written literally; answer sends a response document as
 * the XMLResponse parameter.
 */
package org.evdevia.tapestry.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.tapestry.tools.WebAppTestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The sl library in a Tapestry application: the form SignatureComponent renders, and the sign
 * service receiving the security layer's answer.
 */
public class SlLibraryTest {
	/**
	 * Namespace declarations put on the root of each hand-written response and expected on the
	 * rendered transforms.
	 */
	private static final String SL = "xmlns:sl=\"http://www.buergerkarte.at/namespaces/securitylayer/1.2#\"";
	private static final String DSIG = "xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\"";

	private static WebAppTestServer server = new WebAppTestServer();

	@BeforeClass
	public static void start() throws Exception {
		server.start("src/test/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String form(String html, String id) {
		Matcher m = Pattern.compile("<div id=\"" + id + "\">(.*?)</div>", Pattern.DOTALL).matcher(html);
		assertTrue(html, m.find());
		// &amp; is replaced last, so an escaped &amp;lt; ends as &lt; and not as <.
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	@Test
	public void signatureFormCarriesTheRequest() throws Exception {
		String html = server.fetch("/app?service=page&page=Sign").getText();
		String inline = form(html, "inline");
		assertTrue(inline, inline.startsWith("<form method=\"post\" action=\"http://127.0.0.1:3495/sl\">"));
		assertTrue(inline, inline.contains("<sl:DataObject><sl:XMLContent><order xmlns=\"urn:test\">42 apples</order></sl:XMLContent></sl:DataObject>"));
		assertTrue(inline, inline.contains("<dsig:Transforms " + DSIG + "><dsig:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></dsig:Transforms>")
				&& inline.contains("<sl:MimeType>text/xml</sl:MimeType>"));
		// The DataURL must point back to this application's sign service, with the session id in
		// the path and handler test, so the answer reaches RecordingSignatureHandler.
		assertTrue(inline, inline.matches("(?s).*<input name=\"DataURL\" type=\"hidden\" value=\"http://127.0.0.1:\\d+/app;jsessionid=[^?;]+\\?handler=test&service=sign\" />.*")
				&& inline.contains("<input type=\"submit\" value=\"Sign\" />"));

		String reference = form(html, "reference");
		assertTrue(reference, reference.contains("action=\"http://127.0.0.1:3495/http-security-layer-request\""));
		// The reference variant sends a URL of the Done page as the data object, an XSLT
		// transform, and the XHTML MIME type.
		assertTrue(reference, reference.matches("(?s).*<sl:DataObject Reference=\"http://127.0.0.1:\\d+/app;jsessionid=[^?;]+\\?page=Done&amp;service=page\"/>.*"));
		assertTrue(reference, reference.contains("<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xslt-19991116\"><xsl:stylesheet")
				&& reference.contains("<p>Signed</p>") && reference.contains("<sl:MimeType>application/xhtml+xml</sl:MimeType>"));

		String url = form(html, "url");
		// The url variant includes the stylesheet by an absolute link to this server on whatever
		// port it runs.
		assertTrue(url, url.matches("(?s).*<xsl:include href=\"http://127.0.0.1:\\d+/style.xsl\"/>.*"));
	}

	@Test
	public void signatureFormNeedsExactlyOneDataSource() throws Exception {
		assertTrue(server.fetch("/app?service=page&page=Both").getText().contains("Only one of the  two parammeters dataService or dataToSign may be specified."));
		assertTrue(server.fetch("/app?service=page&page=Neither").getText().contains("Either dataService or dataToSign must be specified."));
	}

	private static WebAppTestServer.Response answer(String handler, String xml) throws Exception {
		// The handler name goes in the query string and the XML as the XMLResponse parameter.
		return server.fetch("/app?service=sign&handler=" + handler, "XMLResponse", xml);
	}

	@Test
	public void signatureResponseReachesTheHandlerWhichNamesThePage() throws Exception {
		WebAppTestServer.Response response = answer("test", "<sl:CreateXMLSignatureResponse " + SL + " " + DSIG + "><dsig:Signature>"
				+ "<dsig:SignedInfo><dsig:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
				+ "<dsig:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/><dsig:Reference URI=\"#o\">"
				+ "<dsig:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><dsig:DigestValue>AAAA</dsig:DigestValue></dsig:Reference>"
				+ "</dsig:SignedInfo><dsig:SignatureValue>AAAA</dsig:SignatureValue><dsig:Object Id=\"o\">data</dsig:Object></dsig:Signature>"
				+ "</sl:CreateXMLSignatureResponse>");
		// handleSignature returned Done, so the service answers with a redirect to that page
		// instead of rendering it.
		assertEquals(302, response.status);
		assertTrue(response.getHeader("Location"), response.getHeader("Location").matches("http://127.0.0.1:\\d+/app\\?page=Done&service=page"));
		// The handler must get exactly the dsig:Signature element, whose Object text is data.
		assertEquals(1, RecordingSignatureHandler.signatures.size());
		Element signature = (Element) RecordingSignatureHandler.signatures.iterator().next();
		assertEquals("Signature", signature.getLocalName());
		assertEquals("data", signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Object").item(0).getTextContent());
	}

	@Test
	public void errorsReachTheHandler() throws Exception {
		// The spaces around the error code must not stop it being read as 6001, and the escaped
		// &amp; in Info must reach the handler as a plain &.
		WebAppTestServer.Response response = answer("test", "<sl:ErrorResponse " + SL + "><sl:ErrorCode> 6001 </sl:ErrorCode>"
				+ "<sl:Info>Cancelled by the user &amp; the card</sl:Info></sl:ErrorResponse>");
		// handleError activated Done and returned null, so that page is rendered in this response
		// rather than reached by a redirect.
		assertTrue(response.getText().contains("<p>Done</p>"));
		assertEquals(6001, RecordingSignatureHandler.errCode);
		assertEquals("Cancelled by the user & the card", RecordingSignatureHandler.errMessage);

		// An unrecognized root element reaches the handler as code 4106 with a parse error
		// message.
		answer("test", "<sl:Unknown " + SL + "/>");
		assertEquals(4106, RecordingSignatureHandler.errCode);
		assertEquals("Parse error while interpreting XMLResponse.", RecordingSignatureHandler.errMessage);

		// An unknown handler name gives an error page that names it.
		response = answer("nobody", "<sl:ErrorResponse " + SL + "/>");
		assertTrue(response.getText(), response.getText().contains("Cannot find a signature handler with name [nobody]."));
	}
}
