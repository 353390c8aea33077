/*
 * Starts the web application from src/test/webapp once for the class, fetches the Cells page a
 * single time and checks its markup, then follows render links through the server. row cuts one
 * table row out of that page by id, and render follows a link and keeps asking again while the
 * time-out page comes back. After the server stops, no thread with the engine worker's name may
 * still be alive.
 */
package org.evdevia.tapestry.ooo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.tapestry.tools.WebAppTestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ooo library in a Tapestry application: its cell components, OOoRenderLink, and the
 * renderOOo service with its OOoTimeOut and OOoError pages.
 */
public class OOoLibraryTest {
	private static WebAppTestServer server = new WebAppTestServer();

	/**
	 * Holds the Cells page text fetched once in start; row and render search it.
	 */
	private static String cells;

	@BeforeClass
	public static void start() throws Exception {
		server.start("src/test/webapp");
		cells = server.fetch("/app?service=page&page=Cells").getText();
	}

	/**
	 * The engine's worker ends with the application's registry.
	 */
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread.getName(), thread.getName().equals("OOo file engine worker") && thread.isAlive());
	}

	private static String row(String id) {
		// The lazy .*? stops at the first closing tr, so one tr element is returned; without
		// DOTALL the row must sit on one line.
		Matcher m = Pattern.compile("<tr id=\"" + id + "\">(.*?)</tr>").matcher(cells);
		assertTrue(cells, m.find());
		return m.group(1);
	}

	@Test
	public void cellsWriteValueTypeValueAndFormattedText() {
		// Each cell carries its value type and machine value as attributes and the formatted text
		// in text:p, escaped as XML; e.g. the float 1234.5 must read 1.234,50.
		assertEquals("<table:table-cell office:value=\"a &lt; b\" office:value-type=\"string\"><text:p>a &lt; b</text:p></table:table-cell>", row("string"));
		assertEquals("<table:table-cell office:value=\"1234.5\" office:value-type=\"float\"><text:p>1.234,50</text:p></table:table-cell>", row("float"));
		assertEquals("<table:table-cell office:value=\"1234.5\" office:value-type=\"currency\" office:currency=\"USD\"><text:p>$ 1.234,50</text:p></table:table-cell>",
				row("currency").replace('\u00a0', ' '));
		assertEquals("<table:table-cell office:value=\"0.125\" office:value-type=\"percentage\"><text:p>12.5%</text:p></table:table-cell>", row("percentage"));
		assertEquals("<table:table-cell office:date-value=\"2007-08-26T00:00:00.000\" office:value-type=\"date\"><text:p>26. August 2007</text:p></table:table-cell>", row("date"));
		assertEquals("<table:table-cell office:time-value=\"PT09H05M07S\" office:value-type=\"time\"><text:p>09:05:07</text:p></table:table-cell>", row("time"));
		// startsWith leaves the text after the prefix unchecked, here the formatted time with
		// milliseconds.
		assertTrue(row("millis"), row("millis").startsWith("<table:table-cell office:time-value=\"PT12H34M56.789S\" office:value-type=\"time\"><text:p>"));
		assertEquals("<table:table-cell office:boolean-value=\"true\" office:value-type=\"boolean\"><text:p>WAHR</text:p></table:table-cell>", row("boolean"));
		assertTrue(row("defaults"), row("defaults").startsWith("<table:table-cell office:date-value=\"2007-08-26T00:00:00.000\" office:value-type=\"date\"><text:p>26.08.2007</text:p></table:table-cell>"
				+ "<table:table-cell office:time-value=\"PT09H05M07S\" office:value-type=\"time\"><text:p>09:05:07</text:p></table:table-cell>"
				+ "<table:table-cell office:boolean-value=\"false\" office:value-type=\"boolean\"><text:p>"));
		// A null value gives a bare cell that keeps only its style name.
		assertEquals("<table:table-cell table:style-name=\"A1\"></table:table-cell>", row("null"));
	}

	@Test
	public void renderLinkCarriesPageFileTypeFileNameAndAttachment() {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>PDF</a>").matcher(cells);
		assertTrue(cells, m.find());
		String href = m.group(1);
		assertTrue(href, href.startsWith("/app?"));
		// Each query part is checked with contains, so their order within the link does not
		// matter.
		for (String part : new String[] { "service=renderOOo", "page=Report", "filetype=pdf", "filename=report", "attachment=1", "sp=cx", "sp=7" })
			assertTrue(href, href.contains(part));
	}

	/**
	 * The conversion outlasts the render timeout, so the first answer is OOoTimeOut, whose link asks
	 * for the same ticket until the file is there.
	 */
	private static WebAppTestServer.Response render(String linkText) throws Exception {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + linkText + "</a>").matcher(cells);
		assertTrue(m.find());
		// The href comes from HTML, so escaped ampersands are turned back before fetching.
		WebAppTestServer.Response response = server.fetch(m.group(1).replace("&amp;", "&"));
		assertTrue(response.getText(), response.getText().contains("The document is still being made."));
		// Allows up to 60 further requests; each time-out page must offer a link that carries a
		// ticket id.
		for (int i = 0; i < 60 && response.getText().contains("The document is still being made."); i++) {
			m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>Ask for it again</a>").matcher(response.getText());
			assertTrue(response.getText(), m.find());
			assertTrue(m.group(1), m.group(1).contains("ticket="));
			response = server.fetch(m.group(1).replace("&amp;", "&"));
		}
		return response;
	}

	@Test
	public void renderServiceStreamsThePdfAfterTheTimeOutPage() throws Exception {
		WebAppTestServer.Response response = render("PDF");
		assertEquals(response.getText(), "application/pdf", response.getHeader("Content-Type"));
		assertEquals("attachment; filename=\"report.pdf\"", response.getHeader("Content-Disposition"));
		assertTrue(new String(response.body, 0, 5, "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void renderServiceShowsTheErrorPageWhenTheConversionFails() throws Exception {
		// The XLSX link's conversion fails, so the final page must show the error text.
		String text = render("XLSX").getText();
		assertTrue(text, text.contains("The document could not be made: The conversion has failed."));
	}
}
