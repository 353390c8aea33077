package org.evdevia.tapestry.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs a web application folder in Jetty on a free loopback port, and fetches its pages with one
 * session.
 */
public class WebAppTestServer {
	private final Server server = new Server();

	private String baseURL;

	/**
	 * Sent as Accept-Language when set.
	 */
	public String language;

	public String getBaseURL() {
		return baseURL;
	}

	public void start(String webappDir) throws Exception {
		// CookieHandler.setDefault is JVM-wide, so every HttpURLConnection in the process,
		// including other servers' fetches, shares this cookie store.
		CookieHandler.setDefault(new CookieManager());
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 asks the system for a free port; after start, getLocalPort reads the real one.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(webappDir, "/");
		// The web application's class loader asks its parent first, so classes come from the test
		// classpath.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		baseURL = "http://127.0.0.1:" + connector.getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * The response of a GET, or of a POST when form holds name, value pairs.
	 */
	public Response fetch(String path, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : baseURL + path)
				.openConnection();
		// Redirects are not followed, so a test sees the 3xx status and can read Location through
		// getHeader.
		connection.setInstanceFollowRedirects(false);
		if (language != null)
			connection.setRequestProperty("Accept-Language", language);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// Pairs are read two at a time, so an odd count throws at form[i + 1]. For example,
			// ("a", "x y") gives the body a=x+y, because URLEncoder encodes a space as +.
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.connection = connection;
		// From status 400 up, the body is read from the error stream. That stream may be null, in
		// which case the loop is skipped and body stays empty.
		InputStream is = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; is != null && (n = is.read(buffer)) >= 0;)
			bytes.write(buffer, 0, n);
		response.body = bytes.toByteArray();
		return response;
	}

	public static class Response {
		public int status;
		public HttpURLConnection connection;
		public byte[] body;

		public String getText() throws IOException {
			return new String(body, "UTF-8");
		}

		public String getHeader(String name) {
			return connection.getHeaderField(name);
		}
	}
}
