/*
 * Collects translatable strings from a Tapestry project into one gettext template by running
 * xgettext up to twice. The first run walks the page directory (.html, .jwc, .page) and the
 * resource directory (.script). It writes each message it finds as C source, a #line directive and
 * then a gettext or ngettext call, into one PrintStream piped to the stdin of xgettext. The second
 * run passes xgettext a temporary list of the Java sources and joins their keys into the same
 * output file when the first run happened. Every string sent down the pipe is escaped by
 * printI18nString.
 */
package org.evdevia.tapestry.tools.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Goal which extracts the Gettext keys from Tapestry pages and
 * in addition from Java source files.
 *
 * @goal gettext
 *
 */
public class GetTextMojo extends AbstractMojo {
	/**
	 * The encoding of the pages and Java source files to be processed.
	 * 
	 * @parameter default-value="UTF-8"
	 * @required
	 */
	private String encoding;
	/**
	 * The name of the .pot file.
	 *
	 * @parameter
	 * @required
	 */
	private String keysFile;
	/**
	 * The additional parameters for the gettext command.
	 * 
	 * @parameter default-value=""
	 */
	private String gettextParams;
	/**
	 * The directory where the key file is kept.
	 * 
	 * @parameter expression="${basedir}/po"
	 * @required
	 */
	private File poDirectory;

	/**
	 * The source directory where the Java source files are be found.
	 * 
	 * @parameter expression="${project.build.sourceDirectory}"
	 * @required
	 */
	private File sourceDirectory;

	/**
	 * The resource directory where the script files are be found.
	 * 
	 * @parameter default-value="${basedir}/src/main/resources"
	 * @required
	 */
	private File scriptDirectory;

	/**
	 * The directory with the Tapestry pages.
	 *
	 * @parameter expression="${project.build.directory}/classes"
	 * required
	 */
	private File pageDirectory;

	/**
	 * The XGettext command to use.
	 *
	 * @parameter default-value="xgettext"
	 */
	private String xgettextCmd;

	/**
	 * Strips the base directory and the following separator from the canonical path. For example,
	 * base /p and file /p/target/classes/A.html give target/classes/A.html. A file outside the
	 * base keeps its full canonical path.
	 */
	private static String relativizePath(File basedir, File file) throws IOException {
		String path = file.getCanonicalPath();
		if (path.startsWith(basedir.getAbsolutePath()))
			path = path.substring(basedir.getAbsolutePath().length() + 1);
		return path;
	}

	/**
	 * Writes the string as the body of a C string literal, with HTML entities
	 * resolved and non-ASCII characters written as octal escaped UTF-8 bytes.
	 */
	private static void printI18nString(PrintStream os, String s) {
		// These replacements resolve the entities named here and no others, so any other entity
		// reaches xgettext unchanged.
		s = s.replace("&Auml;", "Ä");
		s = s.replace("&Ouml;", "Ö");
		s = s.replace("&Uuml;", "Ü");
		s = s.replace("&auml;", "ä");
		s = s.replace("&ouml;", "ö");
		s = s.replace("&uuml;", "ü");
		s = s.replace("&szlig;", "ß");
		s = s.replace("&lt;", "<");
		s = s.replace("&gt;", ">");
		s = s.replace("&quot;", "\"");
		// &amp; is resolved last so that "&amp;lt;" yields the text "&lt;" and not "<".
		s = s.replace("&amp;", "&");

		// Each code point is written in a form that stays valid inside a C string literal, so the
		// bytes xgettext reads are UTF-8 whatever the stream encoding. A double quote is escaped
		// unless a backslash already escapes it.
		boolean escaped = false;
		// Steps by code point rather than by char, so a surrogate pair is encoded as one character
		// of four UTF-8 bytes.
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			final int c = s.codePointAt(i);
			// For the input a\"b, the backslash sets escaped, so the quote after it gets no second
			// backslash.
			if (c == '"' && !escaped)
				os.print('\\');
			// Two backslashes in a row cancel out: the second one clears escaped, so a quote after
			// them is escaped again.
			escaped = !escaped && c == '\\';

			// I am not dealing with negative numbers.
			// I am not handling more than 6 bytes of encoding UTF-8.
			if (c < 32) {
				// Control characters become three-digit octal escapes, for example a newline (10)
				// becomes \012, so the literal stays on one line.
				os.format("\\%03o", c);
			} else if (c < (1 << 7)) {
				// Other ASCII passes through as is, including backslashes, so escape sequences
				// already in the text keep their meaning in C.
				os.print((char) c);
			} else if (c < (1 << 11)) {
				// Two-byte form. For example, ä is 228: (228>>6)|0xc0 = 0xc3, giving \303, and
				// (228&0x3f)|0x80 = 0xa4, giving \244.
				os.format("\\%03o", (c >> 6) | 0xc0);
				os.format("\\%03o", (c & 0x3f) | 0x80);
			} else if (c < (1 << 16)) {
				// Three-byte form. For example, the euro sign 0x20AC gives 0xe2, 0x82 and 0xac,
				// printed as \342\202\254.
				os.format("\\%03o", (c >> 12) | 0xe0);
				os.format("\\%03o", ((c >> 6) & 0x3f) | 0x80);
				os.format("\\%03o", (c & 0x3f) | 0x80);
			} else if (c < (1 << 21)) {
				// Four-byte form, reached only by supplementary code points that came from a
				// surrogate pair.
				os.format("\\%03o", (c >> 18) | 0xf0);
				os.format("\\%03o", ((c >> 12) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 6) & 0x3f) | 0x80);
				os.format("\\%03o", (c & 0x3f) | 0x80);
			} else if (c < (1 << 26)) {
				os.format("\\%03o", (c >> 24) | 0xf8);
				os.format("\\%03o", ((c >> 18) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 12) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 6) & 0x3f) | 0x80);
				os.format("\\%03o", (c & 0x3f) | 0x80);
			} else if (c < (1 << 31)) {
				os.format("\\%03o", (c >> 30) | 0xfc);
				os.format("\\%03o", ((c >> 24) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 18) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 12) & 0x3f) | 0x80);
				os.format("\\%03o", ((c >> 6) & 0x3f) | 0x80);
				os.format("\\%03o", (c & 0x3f) | 0x80);
			}
		}	
	}

	/**
	 * Walks the parsed HTML tree depth first. Only tags that carry a jwcid attribute can emit
	 * anything, and the children of every node are visited, whether or not that node matched.
	 */
	private void processHtmlNodeList(NodeList nodes, PrintStream os, String filename) {
		for (int i = 0; i < nodes.size(); i++) {
			Node e = nodes.elementAt(i);
			if (e instanceof Tag) {
				Tag tag = (Tag)e;
				String jwcid = tag.getAttribute("jwcid");
				if (jwcid != null) {
					// Accepts a plain @I18n, and also a library-qualified form such as
					// @contrib:I18n with anything before the @.
					if (jwcid.equals("@I18n") || jwcid.matches(".*@[a-zA-Z_]+:I18n")) {
						String msg = tag.getAttribute("msg");
						String nmsg = tag.getAttribute("nmsg");
						if (getLog().isDebugEnabled()) {
							getLog().debug("Found @I18n [msg" + msg + ",nmsg=" + nmsg + "].");
						}
						if (msg != null) {
							// The row of the tag's start position plus one is written as the
							// #line, so xgettext reports the page file and line instead of the
							// position in the stream.
							os.format("#line %d \"%s\"\n", e.getPage().row(e.getStartPosition()) + 1, filename);
							if (nmsg == null) {
								// Page text is literal, so its backslashes are escaped for the C literal.
								os.print("gettext(\"");
								// Page text is escaped before printI18nString, so backslashes
								// arrive doubled and its quote handling then escapes every quote.
								printI18nString(os, msg.replace("\\", "\\\\"));
								os.print("\");\n");
							} else {
								os.print("ngettext(\"");
								printI18nString(os, msg.replace("\\", "\\\\"));
								os.print("\",\"");
								printI18nString(os, nmsg.replace("\\", "\\\\"));
								// The count argument 0 is only there to make the call well formed:
								// xgettext records the singular and plural forms and never
								// evaluates the call.
								os.print("\",0);\n");
							}
						}
					} else {
						// For any other component, only these three attributes are checked for
						// OGNL expressions that call i18n.tr.
						String[] tags = new String[]{"title", "value", "label"};
						for (int j = 0; j < tags.length; j++) {
							String v = tag.getAttribute(tags[j]);
							if (v != null && v.startsWith("ognl:")) {
								// The call drops the five-character ognl: prefix and passes the
								// rest with the tag's line.
								parseOgnlExpression(v.substring(5), os, e.getPage().row(e.getStartPosition()) + 1, filename);
							}
						}
					}
				}
			}
			final NodeList children = e.getChildren();
			if (children != null) {
				processHtmlNodeList(children, os, filename);
			}
		}
	}

	private void processHtmlFile(File file, PrintStream os, String filename)
			throws ParserException, IOException {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Processing html file [" + file + "].");
		}
		FileInputStream fis = new FileInputStream(file);
		// The page is decoded with the configured encoding, and the stream is closed only after
		// parse has read it all.
		Page page = new Page(fis, encoding);
		Parser p = new Parser(new Lexer(page));
		NodeList top_nodes;
		try {
			// With a null filter, parse returns the top-level nodes, and the walk reaches the rest
			// through the children.
			top_nodes = p.parse(null);
		} finally {
			fis.close();
		}
		if (top_nodes != null) {
			processHtmlNodeList(top_nodes, os, filename);
		}
	}

	/**
	 * Finds every i18n.tr('...') call in an OGNL string and emits its literal argument under the
	 * given line. For example, "i18n.tr('Save')" moves j past the 9-character opening to index 9
	 * and stops i at the quote at 13, which emits Save.
	 */
	private static void parseOgnlExpression(String expression, PrintStream os, int line, String filename) {
		int i = 0;
		do {
			int j = expression.indexOf("i18n.tr('", i);
			if (j < 0)
				break;
			j += 9;
			i = j;
			boolean quote = false;
			while (i < expression.length()) {
				// A quote directly after a backslash does not end the argument, so it\'s is
				// emitted raw and C reads it as it's.
				if (!quote && expression.charAt(i) == '\'') {
					os.format("#line %d \"%s\"\n", line, filename);
					os.print("gettext(\"");
					printI18nString(os, expression.substring(j, i));
					os.print("\");\n");
					break;
				}
				// If no closing quote follows, this loop runs to the end, and the outer condition
				// then ends the scan.
				quote = expression.charAt(i) == '\\';
				++i;
			}
		} while (i < expression.length());
	}

	private static void processJwcComponent(org.w3c.dom.Node component, PrintStream os, String filename) {
		for (org.w3c.dom.Node n = component.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("binding")) {
				String expression = null;
				final org.w3c.dom.Node expn = n.getAttributes().getNamedItem("expression");
				if (expn != null) {
					expression = expn.getNodeValue();
				} else {
					expression = n.getTextContent();
				}
				if (expression != null) {
					parseOgnlExpression(expression, os, 1, filename);
				}
			}
		}
	}

	private void processJwcFile(File file, PrintStream os, String filename)
			throws IOException, TransformerException, SAXException {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Processing jwc file [" + file + "].");
		}
		// The XML is parsed without validation and without loading the external DTD or entities,
		// so no DTD is fetched. An identity transform copies it into a DOM.
		final FileInputStream fis = new FileInputStream(file);

		final DOMResult result = new DOMResult();
		final InputSource source = new InputSource(fis);
		final XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setFeature("http://xml.org/sax/features/validation", false);
		// This feature name belongs to the Xerces parser; a reader that does not recognise it
		// throws a SAXException here.
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXSource src = new SAXSource(reader, source);

		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer();
		try {
			transformer.transform(src, result);
		} finally {
			fis.close();
		}

		final Document doc = (Document)result.getNode();
		final Element root = doc.getDocumentElement();
		// Only component elements that are direct children of the root are scanned; nested ones
		// are not.
		for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("component")) {
				processJwcComponent(n, os, filename);
			}
		}
	}

	/**
	 * Recurses through the page directory. File names in #line directives are relative to basedir.
	 */
	private void processDir(File basedir, File dir, PrintStream os)
			throws ParserException, IOException, TransformerException, SAXException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getPath().endsWith(".html"))
					processHtmlFile(files[i], os, relativizePath(basedir, files[i]));
				else if (files[i].getPath().endsWith(".jwc") || files[i].getPath().endsWith(".page"))
					processJwcFile(files[i], os, relativizePath(basedir, files[i]));
			} else if (files[i].isDirectory()) {
				processDir(basedir, files[i], os);
			}
		}
	}

	/**
	 * Parses the script file the same way as a .jwc file, then scans the text of each unique
	 * element inside a body element for ${...} expressions.
	 */
	private void processScriptFile(File file, PrintStream os, String filename)
			throws IOException, TransformerException, SAXException {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Processing script file [" + file + "].");
		}
		final FileInputStream fis = new FileInputStream(file);

		final DOMResult result = new DOMResult();
		final InputSource source = new InputSource(fis);
		final XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setFeature("http://xml.org/sax/features/validation", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXSource src = new SAXSource(reader, source);

		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer();
		try {
			transformer.transform(src, result);
		} finally {
			fis.close();
		}

		Document doc = (Document)result.getNode();
		final Element root = doc.getDocumentElement();
		final org.w3c.dom.NodeList bodies = root.getElementsByTagName("body");
		for (int i = 0; i < bodies.getLength(); i++) {
			org.w3c.dom.Node n = bodies.item(i);
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				final org.w3c.dom.NodeList uniques = ((Element)n).getElementsByTagName("unique");
				for (int j = 0; j < uniques.getLength(); j++) {
					final String initScript = uniques.item(j).getTextContent();
					if (initScript != null) {
						int pos = 0;
						// pos always moves at least two past the found "${", so the loop ends even
						// when a line is never closed.
						while ((pos = initScript.indexOf("${", pos)) >= 0) {
							pos += 2;
							int br_pos = initScript.indexOf("\n", pos);
							int cl_pos = initScript.indexOf("}", pos);
							// the expression must be closed before the end of its line
							if (cl_pos >= 0 && (br_pos < 0 || cl_pos < br_pos)) {
								// For example, var t = ${i18n.tr('Hi')}; yields the expression
								// i18n.tr('Hi'), which parseOgnlExpression handles.
								String expr = initScript.substring(pos, cl_pos);
								parseOgnlExpression(expr, os, 1, filename);
								pos = cl_pos + 1;
							} else if (br_pos >= 0) {
								// An unclosed ${ moves the scan to the next line. With no brace
								// and no newline left, the next indexOf starts just past the ${.
								pos = br_pos + 1;
							}
						}
					}
				}
			}
		}
	}

	private void processResourceDir(File basedir, File dir, PrintStream os)
			throws IOException, TransformerException, SAXException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getPath().endsWith(".script"))
					processScriptFile(files[i], os, relativizePath(basedir, files[i]));
			} else if (files[i].isDirectory()) {
				processResourceDir(basedir, files[i], os);
			}
		}
	}

	/**
	 * Parses nothing. It writes the relative path of each .java file on its own line, which makes
	 * the list for --files-from.
	 */
	private void processSourceDir(File basedir, File dir, PrintStream os) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getPath().endsWith(".java")) {
					String path = relativizePath(basedir, files[i]);
					os.println(path);
					if (getLog().isDebugEnabled()) {
						getLog().debug("Processing JAVA file [" + path + "].");
					}
				}
			} else if (files[i].isDirectory()) {
				processSourceDir(basedir, files[i], os);
			}
		}
	}

	public void execute() throws MojoExecutionException, MojoFailureException {
		Process gettext_process = null;
		try {
			// The current directory is the base for all relative paths. xgettext inherits the same
			// working directory, so the listed Java paths resolve for it.
			File basedir = new File(".").getCanonicalFile();
			File outFile = new File(poDirectory, keysFile);

			// The page phase runs only when the page directory exists; skipping it also drops -j
			// from the Java phase.
			if (pageDirectory.isDirectory()) {
				ArrayList<String> xgettext_args = new ArrayList<String>();
				xgettext_args.add(xgettextCmd);
				// The generated stream is UTF-8, whatever the encoding of the pages.
				xgettext_args.add("--from-code=UTF-8");
				xgettext_args.add("--language=C");
				xgettext_args.add("--output=" + outFile.getAbsolutePath());

				if (gettextParams != null && gettextParams.length() > 0) {
					String[] xargs = gettextParams.split("\\s+");
					for (String arg : xargs) {
						xgettext_args.add(arg);
					}
				}
				// The - argument makes xgettext read the generated C from stdin.
				xgettext_args.add("-");

				final ProcessBuilder gettext_builder = new ProcessBuilder(xgettext_args);
				// xgettext's messages go to the build's output, so a full pipe never blocks it.
				gettext_builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
				final StringBuffer sb = new StringBuffer();
				sb.append("Starting [");
				for (int j = 0; j < xgettext_args.size(); j++) {
					if (j > 0)
						sb.append(' ');
					sb.append(xgettext_args.get(j));
				}
				sb.append("] for the files in [");
				sb.append(pageDirectory.getAbsolutePath());
				sb.append("].");
				getLog().info(sb);
				gettext_process = gettext_builder.start();
				// UTF-8 matches --from-code=UTF-8. printI18nString also escapes every non-ASCII
				// character as octal.
				PrintStream os = new PrintStream(gettext_process.getOutputStream(), false, "UTF-8");
				processDir(basedir, pageDirectory, os);
				if (scriptDirectory.isDirectory()) {
					processResourceDir(basedir, scriptDirectory, os);
				} else {
					getLog().warn("resource directory [" + scriptDirectory + "] is not a directory.");
				}
				// Closing the stream ends xgettext's input, so waitFor can return.
				os.close();
				gettext_process.getOutputStream().close();
				int result = gettext_process.waitFor();
				// The field is cleared once the process has exited, so the finally block destroys
				// only a process that a failure left running.
				gettext_process = null;
				if (result != 0) {
					throw new MojoExecutionException("The gettext process returned a non-zero exit value [" + result + "]");
				}
			} else {
				getLog().warn("page directory [" + pageDirectory  + "] is not a directory.");
			}

			if (sourceDirectory.isDirectory()) {
				ArrayList<String> xgettext_args = new ArrayList<String>();
				xgettext_args.add(xgettextCmd);
				xgettext_args.add("--from-code=" + encoding);
				if (pageDirectory.isDirectory()) {
					// -j joins the Java keys into the .pot file written by the page phase instead
					// of overwriting it.
					xgettext_args.add("-j");
				}
				File tmpFile = File.createTempFile("maven", ".files");
				PrintStream filesStream = new PrintStream(tmpFile, "UTF-8");
				// The list is complete and closed before xgettext starts, because xgettext reads
				// it by name.
				processSourceDir(basedir, sourceDirectory, filesStream);
				filesStream.close();
				xgettext_args.add("--files-from=" + tmpFile.getAbsolutePath());
				xgettext_args.add("--output=" + outFile.getAbsolutePath());

				if (gettextParams != null && gettextParams.length() > 0) {
					String[] xargs = gettextParams.split("\\s+");
					for (String arg : xargs) {
						xgettext_args.add(arg);
					}
				}

				final ProcessBuilder gettext_builder = new ProcessBuilder(xgettext_args);
				// xgettext's messages go to the build's output, so a full pipe never blocks it.
				gettext_builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
				final StringBuffer sb = new StringBuffer();
				sb.append("Starting [");
				for (int j = 0; j < xgettext_args.size(); j++) {
					if (j > 0)
						sb.append(' ');
					sb.append(xgettext_args.get(j));
				}
				sb.append("] for the files in [");
				sb.append(sourceDirectory.getPath());
				sb.append("].");
				getLog().info(sb);
				gettext_process = gettext_builder.start();
				// This run takes its input from the file list, so stdin is closed at once.
				gettext_process.getOutputStream().close();
				int result = gettext_process.waitFor();
				gettext_process = null;
				// The temporary list is deleted only after a normal exit; on an exception it stays
				// on disk.
				tmpFile.delete();
				if (result != 0) {
					throw new MojoExecutionException("The gettext process returned a non-zero exit value [" + result + "]");
				}
			}
		} catch (IOException e) {
			throw new MojoExecutionException("I/O error processing page directory [" + pageDirectory + "]", e);
		} catch (ParserException e) {
			throw new MojoExecutionException("HTML syntax error processing page directory [" + pageDirectory + "]", e);
		} catch (TransformerException e) {
			throw new MojoExecutionException("XML transformer error processing page directory [" + pageDirectory + "]", e);
		} catch (SAXException e) {
			throw new MojoExecutionException("SAX error processing page directory [" + pageDirectory + "]", e);
		} catch (InterruptedException e) {
			throw new MojoExecutionException("Interrupt processing page directory [" + pageDirectory+ "]", e);
		} finally {
			// A process still running here means an exception left it unfinished, so it is killed.
			if (gettext_process != null) {
				gettext_process.destroy();
			}
		}
	}
}
