/*
 * Runs the test application from src/main/webapp in one Jetty server shared by the class. It
 * checks that the home page links to each test page and that each page renders, that posted form
 * values come back, and that the locale switches to German. The session cookie carries state
 * between tests, so localeChangesToGerman switches back to English at its end.
 */
package org.evdevia.tapestry.tools.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.tapestry.tools.WebAppTestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestApplicationTest {
	private static WebAppTestServer server = new WebAppTestServer();

	@BeforeClass
	public static void start() throws Exception {
		server.start("src/main/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Posts the page's form with its hidden fields and the given name, value pairs.
	 */
	private static String submit(String page, String... fields) throws Exception {
		String html = server.fetch(page).getText();
		List<String> form = new ArrayList<String>();
		// Unlike the tools test, this pattern expects value right after name, with no id between
		// them. &amp; is turned back into & because fetch URL-encodes the value again.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find())
			form.addAll(Arrays.asList(m.group(1), m.group(2).replace("&amp;", "&")));
		form.addAll(Arrays.asList(fields));
		WebAppTestServer.Response response = server.fetch("/app", form.toArray(new String[form.size()]));
		// Any status other than 200 fails, with the page text as the message.
		assertEquals(response.getText(), 200, response.status);
		return response.getText();
	}

	@Test
	public void everyPageRenders() throws Exception {
		String home = server.fetch("/app").getText();
		assertTrue(home, home.contains("<h1><span>Main Menu</span></h1>") && home.contains("<b>Hello World!</b>"));
		for (String page : new String[] { "LightDatePickerTest", "DatePickerTest", "LightColorPickerTest", "FCKEditorTest",
				"InsertMailtoLinkTest", "DownloadInfo" }) {
			// The home page writes & as &amp; inside href, while the fetch uses a plain &.
			assertTrue(page, home.contains("/app?page=" + page + "&amp;service=page"));
			WebAppTestServer.Response response = server.fetch("/app?page=" + page + "&service=page");
			assertEquals(page, 200, response.status);
			assertTrue(response.getText(), response.getText().contains("<h1>"));
		}
	}

	@Test
	public void formsKeepThePostedValues() throws Exception {
		String dates = submit("/app?page=LightDatePickerTest&service=page", "name", "Max", "lightDate", "24.12.2007",
				"otherDate", "2008-01-31", "Submit", "Save");
		assertTrue(dates, dates.contains("value=\"Max\"") && dates.contains("value=\"24.12.2007\"")
				&& dates.contains("value=\"2008-01-31\""));
		String colors = submit("/app?page=LightColorPickerTest&service=page", "color", "#ff0000", "Submit", "Save");
		assertTrue(colors, colors.contains("Saved: #ff0000"));
	}

	@Test
	public void localeChangesToGerman() throws Exception {
		// Posting locale=de through the home page's form changes the session's locale, so the same
		// response is already German.
		String home = submit("/app", "locale", "de");
		assertTrue(home, home.contains("Hauptmen\u00fc") && home.contains("Hallo, Erde!"));
		submit("/app", "locale", "en");
	}
}
