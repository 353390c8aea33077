/*
 * Builds a minimal OpenDocument text file in a temporary folder, runs GenTemplatesMojo over that
 * folder, and checks the template it writes under the same base name. CONTENT holds hints between
 * @ signs: @:name@ in running text, typed cells whose text starts with @[[=, a row marked
 * @[[[Loop@ and one marked @[[[#@. The assertions expect the hints replaced by component markup,
 * with patterns and locale taken from the cells' number styles, the Loop row wrapped in a span,
 * and the # row removed.
 */
package org.evdevia.tapestry.ooo.maven;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenTemplatesMojoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * N1 has two decimals with grouping, D1 long day, month and year separated by dots, and T1
	 * long hours and minutes with AM/PM; ce1 also sets language de and country AT. Each cell's
	 * value attributes and visible text follow its hint, e.g. 15:05 shows as 03:05PM.
	 */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
			+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\""
			+ " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"><office:automatic-styles>"
			+ "<number:number-style style:name=\"N1\"><number:number number:decimal-places=\"2\" number:min-integer-digits=\"1\" number:grouping=\"true\"/></number:number-style>"
			+ "<number:date-style style:name=\"D1\"><number:day number:style=\"long\"/><number:text>.</number:text><number:month number:style=\"long\"/>"
			+ "<number:text>.</number:text><number:year number:style=\"long\"/></number:date-style>"
			+ "<number:time-style style:name=\"T1\"><number:hours number:style=\"long\"/><number:text>:</number:text><number:minutes number:style=\"long\"/><number:am-pm/></number:time-style>"
			+ "<style:style style:name=\"ce1\" style:family=\"table-cell\" style:data-style-name=\"N1\"><style:text-properties fo:language=\"de\" fo:country=\"AT\"/></style:style>"
			+ "<style:style style:name=\"ce2\" style:family=\"table-cell\" style:data-style-name=\"D1\"/>"
			+ "<style:style style:name=\"ce3\" style:family=\"table-cell\" style:data-style-name=\"T1\"/>"
			+ "</office:automatic-styles><office:body><office:text>"
			+ "<text:p>Hello @:name@!</text:p>"
			+ "<table:table><table:table-row><table:table-cell table:style-name=\"ce1\" office:value-type=\"float\" office:value=\"1\"><text:p>@[[=amount@1</text:p></table:table-cell>"
			+ "<table:table-cell table:style-name=\"ce2\" office:value-type=\"date\" office:date-value=\"2007-08-26\"><text:p>@[[=day@26.08.2007</text:p></table:table-cell>"
			+ "<table:table-cell table:style-name=\"ce3\" office:value-type=\"time\" office:time-value=\"PT15H05M00S\"><text:p>@[[=at@03:05PM</text:p></table:table-cell></table:table-row>"
			+ "<table:table-row><table:table-cell office:value-type=\"string\"><text:p>@[[[Loop@x</text:p></table:table-cell></table:table-row>"
			+ "<table:table-row><table:table-cell office:value-type=\"string\"><text:p>@[[[#@gone</text:p></table:table-cell></table:table-row>"
			+ "</table:table></office:text></office:body></office:document-content>";

	/**
	 * styles.xml is only an empty root element.
	 */
	private static final String STYLES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"/>";

	@Test
	public void turnsHintsAndTypedCellsIntoATemplate() throws Exception {
		File ooo = folder.newFolder("ooo");
		// Only content.xml and styles.xml go into the zip; no mimetype or manifest entry is
		// written.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ooo, "Report.odt")));
		zip.putNextEntry(new ZipEntry("content.xml"));
		zip.write(CONTENT.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("styles.xml"));
		zip.write(STYLES.getBytes("UTF-8"));
		zip.close();
		File pages = new File(folder.getRoot(), "pages");

		// The two directory fields are private, so set writes them by reflection before execute.
		GenTemplatesMojo mojo = new GenTemplatesMojo();
		set(mojo, "oooDirectory", ooo);
		set(mojo, "pageDirectory", pages);
		mojo.execute();

		String xml = new String(Files.readAllBytes(new File(pages, "Report.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<text:p>Hello <span jwcid=\"@Insert\" value=\"ognl:name\"/>!</text:p>"));
		// N1 must turn into the pattern #,##0.00 and ce1's language and country into the locale
		// de_AT.
		assertTrue(xml, xml.matches(".*<table:table-cell [^>]*jwcid=\"@ooo:OOoFloatTableCell\"[^>]*/>.*")
				&& xml.contains("pattern=\"ognl:'#,##0.00'\"") && xml.contains("value=\"ognl:amount\"") && xml.contains("locale=\"de_AT\""));
		// D1 must turn into dd'.'MM'.'yyyy, with the quotes escaped inside the OGNL string
		// literal.
		assertTrue(xml, xml.matches(".*<table:table-cell [^>]*jwcid=\"@ooo:OOoDateTableCell\"[^>]*/>.*")
				&& xml.contains("pattern=\"ognl:'dd\\'.\\'MM\\'.\\'yyyy'\"") && xml.contains("value=\"ognl:day\""));
		// T1's long hours and minutes with AM/PM must turn into hh':'mmaaa.
		assertTrue(xml, xml.matches(".*<table:table-cell [^>]*jwcid=\"@ooo:OOoTimeTableCell\"[^>]*/>.*") && xml.contains("pattern=\"ognl:'hh\\':\\'mmaaa'\""));
		assertTrue(xml, xml.contains("<span jwcid=\"Loop\"><table:table-row>"));
		// No hint may survive: neither the # row's text nor any leftover @[ marker.
		assertTrue(xml, !xml.contains("gone") && !xml.contains("@["));
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
