/*
 * Starts one Jetty server on src/test/webapp for the whole class, renders the Components page
 * under a chosen Accept-Language, and checks parts of the HTML. render sets the shared server's
 * language before each fetch, so a call never inherits another test's language. part pulls out the
 * inner HTML of the first paragraph with a given id. submit renders the page in English, copies
 * its hidden inputs into a form post with the given pairs, and reads back the paragraph with id
 * saved.
 */
package org.evdevia.tapestry.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools components on a page of a Tapestry application.
 */
public class ToolsComponentsTest {
	private static WebAppTestServer server = new WebAppTestServer();

	@BeforeClass
	public static void start() throws Exception {
		server.start("src/test/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String render(String language) throws Exception {
		server.language = language;
		return server.fetch("/app?service=page&page=Components").getText();
	}

	private static String part(String html, String id) {
		// DOTALL lets a part span line breaks, and the lazy group ends the match at the first
		// closing p tag after the id. If no paragraph has the id, the assertion fails and prints
		// the whole page.
		Matcher m = Pattern.compile("<p id=\"" + id + "\">(.*?)</p>", Pattern.DOTALL).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	@Test
	public void helloWorldIsTranslated() throws Exception {
		assertEquals("<b>Hallo, Erde!</b>", part(render("de"), "hello"));
		// For ja the test expects the English text, while de is translated.
		assertEquals("<b>Hello World!</b>", part(render("ja"), "hello"));
	}

	@Test
	public void i18nFormatsItsArguments() throws Exception {
		String html = render("de");
		assertEquals("Hallo, Erde!", part(html, "msg"));
		assertEquals("<span class=\"x\">Max has 3</span>", part(html, "array"));
		assertEquals("Eva has 1", part(html, "collection"));
		assertEquals("2 files", part(html, "plural"));
		assertEquals("one file", part(html, "singular"));
	}

	@Test
	public void insertMailtoLinkWritesHrefAndText() throws Exception {
		String html = render("en");
		// Spaces become %20 rather than +, the & in the subject becomes %26, and the body's line
		// break becomes %0D%0A. The separators between parameters are written as &amp; in the HTML
		// attribute.
		assertEquals("<a href=\"mailto:max@mail.example?cc=a@mail.example,%20b@mail.example&amp;bcc=c@mail.example"
				+ "&amp;subject=Hi%20there%20%26%20more&amp;body=Dear%20Max%2C%0D%0Abye\">Max&nbsp;Muster</a>", part(html, "mail1"));
		assertEquals("<a href=\"mailto:max(at)mail.example\">Max Muster &lt;max(at)mail.example&gt;</a>", part(html, "mail2"));
		assertEquals("<a href=\"mailto:max+news@mail.example?body=a%0D%0Ab%0D%0Ac\">Body</a>", part(html, "mail3"));
	}

	@Test
	public void scriptsGetTheirSymbols() throws Exception {
		String html = render("de");
		assertTrue(html, html.contains("chooseColor('lcp1')") && html.contains("lcpSetColor('lcp1', 'x');")
				&& html.contains("var lcpNoColor = \"keine Farbe\";") && html.contains("LightColorPicker.css"));
		assertTrue(html, html.contains("ldpConfig['date'] = { form: 'form', format: 'dd.MM.yyyy', monthNames: [\"Januar\", ")
				&& html.contains("firstDay: 0,") && html.contains("minDays: 1, includeWeek: true, holidays: [\"2007-12-25\"] };")
				&& !html.contains("ldpConfig['date'].value")
				&& html.contains("calendarToggle(document.getElementsByName('date')[0]);"));
		// [2007, 7] is the fixed date 26 August 2007 from Components.getFixedDate, with the month
		// counted from 0. That field is disabled and gets no calendarToggle call.
		assertTrue(html, html.contains("name=\"fixeddis\"") && html.contains("value=\"2007-08-26\"")
				&& html.contains("disabled=\"disabled\"") && html.contains("ldpConfig['fixed'].value = [2007, 7];") && !html.contains("getElementsByName('fixed')"));
		assertTrue(html, html.contains("%2Ffckeditor%2Ffckeditor.js") && html.contains("var fck_area = new FCKeditor('area');")
				&& html.contains("fck_area.Width = '50%';") && html.contains("fck_area.Height = '200px';")
				&& html.contains("fck_area.ToolbarSet = 'Default';") && html.contains("fck_area.ReplaceTextarea();"));
	}

	private static String submit(String... fields) throws Exception {
		String html = render("en");
		List<String> form = new ArrayList<String>();
		// The id attribute is optional between name and value; the value is posted as found, with
		// entities left undecoded.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" (?:id=\"[^\"]*\" )?value=\"([^\"]*)\"").matcher(html);
		// A hidden input named like the first field is dropped, so the posted value replaces the
		// picker's own value instead of being sent twice. fields must hold at least one pair.
		while (m.find())
			if (!m.group(1).equals(fields[0]))
				form.addAll(Arrays.asList(m.group(1), m.group(2)));
		form.addAll(Arrays.asList(fields));
		// The POST still carries Accept-Language en from the render above.
		return part(server.fetch("/app", form.toArray(new String[form.size()])).getText(), "saved");
	}

	@Test
	public void pickersKeepValidValuesOnRewind() throws Exception {
		// The saved text reads color|date|dated|flag. 24.12.2007, entered as dd.MM.yyyy, comes
		// back as 2007-12-24. Inputs the pickers reject (x, red, not a date) come back empty, and
		// so do empty inputs.
		assertEquals("#00ff00|2007-12-24|2007-12-25|false", submit("color", "#00ff00", "date", "24.12.2007", "dated", "2007-12-25"));
		assertEquals("||2007-12-25|true", submit("color", "x", "date", "not a date", "dated", "2007-12-25"));
		assertEquals("|||false", submit("color", "red", "date", "", "dated", ""));
	}
}
