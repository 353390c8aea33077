/*
 * Stand-in for the citizen-card environment (a card reader with its signing software), which is not
 * rebuilt here. It listens on loopback (port: first argument, default 3495) at
 * /http-security-layer-request, takes the form's XMLRequest and DataURL, signs the data object (the
 * content at its Reference URL, or its inline XMLContent) with an enveloping XML signature made with
 * a key pair made at start, posts the CreateXMLSignatureResponse as XMLResponse to DataURL and hands
 * that reply back to the browser. A request it cannot read gets an ErrorResponse instead.
 * Run: java stubs/security-layer/SecurityLayerStandIn.java [port]
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SecurityLayerStandIn {
	static final String SL = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

	static KeyPair keyPair;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3495;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/http-security-layer-request", SecurityLayerStandIn::handle);
		server.start();
		System.out.println("Security layer stand-in on http://127.0.0.1:" + port + "/http-security-layer-request");
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(read(exchange.getRequestBody()), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String response;
		try {
			// Signs at once, while the real citizen-card environment first asks the cardholder to
			// confirm with the signature PIN; this stub has no such step.
			response = sign(form.get("XMLRequest"));
		} catch (Exception e) {
			response = "<sl:ErrorResponse xmlns:sl=\"" + SL + "\"><sl:ErrorCode>1000</sl:ErrorCode><sl:Info>"
					+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</sl:Info></sl:ErrorResponse>";
		}
		String dataURL = form.get("DataURL");
		if (dataURL == null) {
			reply(exchange, 200, "text/xml;charset=UTF-8", response.getBytes("UTF-8"), null);
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(dataURL).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = connection.getOutputStream();
		os.write(("XMLResponse=" + URLEncoder.encode(response, "UTF-8")).getBytes("UTF-8"));
		os.close();
		int status = connection.getResponseCode();
		InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		reply(exchange, status, connection.getContentType(), is == null ? new byte[0] : read(is), connection.getHeaderField("Location"));
	}

	static String sign(String xmlRequest) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document request = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlRequest)));
		Element dataObject = (Element) request.getElementsByTagNameNS(SL, "DataObject").item(0);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(SL, "sl:CreateXMLSignatureResponse");
		doc.appendChild(root);
		Node data;
		if (dataObject.hasAttribute("Reference")) {
			byte[] content = read(new URL(dataObject.getAttribute("Reference")).openStream());
			try {
				data = doc.importNode(dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(content)).getDocumentElement(), true);
			} catch (org.xml.sax.SAXException e) {
				data = doc.createTextNode(new String(content, "UTF-8"));
			}
		} else {
			Element xmlContent = (Element) dataObject.getElementsByTagNameNS(SL, "XMLContent").item(0);
			Node child = xmlContent.getFirstChild();
			while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
				child = child.getNextSibling();
			data = doc.importNode(child == null ? xmlContent : child, true);
		}
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		XMLObject object = factory.newXMLObject(Collections.singletonList(new DOMStructure(data)), "signed-data", null, null);
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		factory.newXMLSignature(
				factory.newSignedInfo(
						factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
						Collections.singletonList(factory.newReference("#signed-data", factory.newDigestMethod(DigestMethod.SHA256, null)))),
				kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keyPair.getPublic()))),
				Collections.singletonList(object), null, null)
				.sign(new DOMSignContext(keyPair.getPrivate(), root));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body, String location) throws java.io.IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		if (location != null)
			exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static byte[] read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) >= 0;)
			bytes.write(buffer, 0, n);
		is.close();
		return bytes.toByteArray();
	}
}
