/*
 * Starts the example application and follows its Report as PDF link. While the answer still offers
 * Ask for it again, it follows that link, at most 30 times. The final answer must have the PDF
 * content type and a body beginning with %PDF. The server is stopped in finally even when an
 * assertion fails.
 */
package org.evdevia.tapestry.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.tapestry.tools.WebAppTestServer;
import org.junit.Test;

public class ExampleTest {
	@Test
	public void renderLinkReturnsTheReportAsPdf() throws Exception {
		WebAppTestServer server = new WebAppTestServer();
		server.start("src/main/webapp");
		try {
			String home = server.fetch("/app").getText();
			Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>Report as PDF</a>").matcher(home);
			assertTrue(home, m.find());
			WebAppTestServer.Response response = server.fetch(m.group(1).replace("&amp;", "&"));
			for (int i = 0; i < 30 && response.getText().contains("Ask for it again"); i++) {
				m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>Ask for it again</a>").matcher(response.getText());
				assertTrue(m.find());
				response = server.fetch(m.group(1).replace("&amp;", "&"));
			}
			assertEquals(response.getText(), "application/pdf", response.getHeader("Content-Type"));
			// ISO-8859-1 maps each byte to one char, so the first four bytes are compared exactly.
			assertEquals("%PDF", new String(response.body, 0, 4, "ISO-8859-1"));
		} finally {
			server.stop();
		}
	}
}
