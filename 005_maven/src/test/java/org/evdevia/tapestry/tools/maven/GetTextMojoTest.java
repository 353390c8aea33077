/*
 * Writes a small source tree into a temporary folder and sets the mojo's private fields by
 * reflection, as Maven would from its configuration. It then runs execute and reads the file
 * produced. The gettext tests expect each key with its file:line reference, taken from templates,
 * page and component specifications, scripts and Java source. The msgmerge test expects an
 * existing translation to be kept and a new key to be added untranslated.
 */
package org.evdevia.tapestry.tools.maven;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.maven.plugin.AbstractMojo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goals on a small tree, with the defaults their tags state.
 */
public class GetTextMojoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates parent folders as needed and always writes UTF-8; a test that needs another encoding
	 * overwrites the file afterwards.
	 */
	private File write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * getDeclaredField looks only at the mojo's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static void set(AbstractMojo mojo, String name, Object value) throws Exception {
		Field f = mojo.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(mojo, value);
	}

	@Test
	public void gettextWritesEveryKeyWithItsFileAndLine() throws Exception {
		write("pages/Home.html", "<html>\n<h1><span jwcid=\"@tools:I18n\" msg=\"Main Menu\"/></h1>\n"
				+ "<span jwcid=\"@I18n\" msg=\"%d file\" nmsg=\"%d files\" n=\"ognl:n\"/>\n"
				+ "<input jwcid=\"@Submit\" value=\"ognl:i18n.tr('Sch&ouml;n')\"/>\n"
				+ "<span jwcid=\"@I18n\" msg=\"Say &quot;hi&quot; to C:\\dir\"/><span jwcid=\"@I18n\" msg=\"a\tb\"/>\n</html>\n");
		write("pages/Home.page", "<page-specification><component id=\"c\" type=\"Any\">"
				+ "<binding name=\"title\" expression=\"i18n.tr('From a page')\"/></component></page-specification>\n");
		write("pages/Box.jwc", "<component-specification><component id=\"d\" type=\"Any\">"
				+ "<binding name=\"title\">i18n.tr('From a jwc')</binding></component></component-specification>\n");
		write("resources/Picker.script", "<script><body><unique>\nvar t = \"${i18n.tr('From a script')}\";\n</unique></body></script>\n");
		write("java/Hello.java", "class Hello {\n\tString s = i18n.tr(\"From Java\");\n}\n");

		String pot = gettext("UTF-8");
		assertTrue(pot, pot.contains("Home.html:2\nmsgid \"Main Menu\""));
		// A key containing %d is marked c-format, and nmsg becomes msgid_plural.
		assertTrue(pot, pot.contains("Home.html:3\n#, c-format\nmsgid \"%d file\"\nmsgid_plural \"%d files\""));
		assertTrue(pot, pot.contains("Home.html:4\nmsgid \"Sch\u00f6n\""));
		// In the PO string, quotes and backslashes are escaped with a backslash and the tab
		// becomes \t.
		assertTrue(pot, pot.contains("Home.html:5\nmsgid \"Say \\\"hi\\\" to C:\\\\dir\"") && pot.contains("msgid \"a\\tb\""));
		assertTrue(pot, pot.contains("Home.page:1\nmsgid \"From a page\""));
		assertTrue(pot, pot.contains("Box.jwc:1\nmsgid \"From a jwc\""));
		assertTrue(pot, pot.contains("Picker.script:1\nmsgid \"From a script\""));
		assertTrue(pot, pot.contains("Hello.java:2\nmsgid \"From Java\""));
	}

	@Test
	public void gettextReadsPagesInTheirEncoding() throws Exception {
		File page = write("pages/Home.html", "");
		// ü and ß are written as single Latin-1 bytes, which decode to the expected key only when
		// the mojo reads with the encoding it was given.
		Files.write(page.toPath(), "<span jwcid=\"@I18n\" msg=\"Gr\u00fc\u00dfe\"/>\n".getBytes("ISO-8859-1"));
		String pot = gettext("ISO-8859-1");
		assertTrue(pot, pot.contains("msgid \"Gr\u00fc\u00dfe\""));
	}

	private String gettext(String encoding) throws Exception {
		GetTextMojo mojo = new GetTextMojo();
		set(mojo, "encoding", encoding);
		set(mojo, "xgettextCmd", "xgettext");
		set(mojo, "gettextParams", "-ktr");
		set(mojo, "keysFile", "keys.pot");
		set(mojo, "poDirectory", folder.getRoot());
		set(mojo, "pageDirectory", new File(folder.getRoot(), "pages"));
		set(mojo, "scriptDirectory", new File(folder.getRoot(), "resources"));
		set(mojo, "sourceDirectory", new File(folder.getRoot(), "java"));
		mojo.execute();
		return read(new File(folder.getRoot(), "keys.pot"));
	}

	@Test
	public void msgmergeAddsNewKeysToEachPoFile() throws Exception {
		// The template holds Old and New; de.po translates only Old, as Alt.
		write("po/keys.pot", "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
				+ "msgid \"Old\"\nmsgstr \"\"\n\nmsgid \"New\"\nmsgstr \"\"\n");
		File po = write("po/de.po", "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
				+ "msgid \"Old\"\nmsgstr \"Alt\"\n");

		MsgMergeMojo mojo = new MsgMergeMojo();
		set(mojo, "msgmergeCmd", "msgmerge");
		set(mojo, "keysFile", "keys.pot");
		set(mojo, "poDirectory", new File(folder.getRoot(), "po"));
		mojo.execute();

		String merged = read(po);
		// Alt must survive the merge, and New must arrive with an empty msgstr.
		assertTrue(merged, merged.contains("msgid \"Old\"\nmsgstr \"Alt\"") && merged.contains("msgid \"New\"\nmsgstr \"\""));
	}
}
