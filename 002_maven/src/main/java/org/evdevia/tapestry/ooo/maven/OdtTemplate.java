/*
 * Reads the content.xml and styles.xml entries of an ODT archive into DOM documents and rewrites
 * the content into a component template, then writes that content back out as XML. replaceHints
 * walks every text node for hints enclosed in '@' pairs and every frame whose draw:name follows
 * the SvgComponent pattern. It records the edits in three lists and applies them only after the
 * walk: span wraps and table-cell rewrites first, then SVG frame replacements, then node removals.
 * Table cells get pattern and locale attributes from their cell, data and text styles.
 * readTemplate must run before replaceHints or writeTemplate, since those use the basename, doc
 * and styles fields it fills.
 */
package org.evdevia.tapestry.ooo.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.maven.plugin.logging.Log;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdtTemplate {

	private static final TransformerFactory transformerFactory = newTransformerFactory();

	public static final String OFFICE_NS = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
	public static final String STYLE_NS = "urn:oasis:names:tc:opendocument:xmlns:style:1.0";
	public static final String TEXT_NS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
	public static final String TABLE_NS = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
	public static final String NUMBER_NS = "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0";
	public static final String FO_NS = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0";

	/**
	 * Built once and shared by parseZipEntry and writeTemplate. Both call newTransformer() with no
	 * stylesheet, which gives an identity transform, so it only parses a stream into a DOM or
	 * serializes a DOM to a stream.
	 */
	private static TransformerFactory newTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		// keep the parser from resolving external DTDs and entities of the template
		try {
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			// attributes not supported by this implementation
		}
		return factory;
	}

	/**
	 * Pairs a node reached by a navigation hint with the text left after the navigation
	 * characters. replaceHints either wraps the node in a span with that id, or rewrites it as a
	 * table cell when the id starts with '='.
	 */
	private static class AddSpanEntry {
		private final String id;

		private final Node node;

		AddSpanEntry(String id, Node node) {
			this.id = id;
			this.node = node;
		}

		public String getId() {
			return id;
		}

		public Node getNode() {
			return node;
		}
	}

	/**
	 * Values parsed from a frame's draw:name by processNode, applied later by replaceHints when it
	 * swaps the frame for a span.
	 */
	private static class AddSvgEntry {
		private final int width;
		private final int height;
		private final double scale;
		private final String[] ids;
		private final Node node;

		AddSvgEntry(Node node, int width, int height, double scale, String[] ids) {
			this.width = width;
			this.height = height;
			this.scale = scale;
			this.ids = ids;
			this.node = node;
		}

		public String[] getIds() {
			return ids;
		}

		public Node getNode() {
			return node;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public double getScale() {
			return scale;
		}
	}

	/**
	 * File name without a trailing ".odt", checked case-insensitively but kept in its own case, so
	 * "Report.ODT" gives "Report"; writeTemplate() names its output from it.
	 */
	private String basename;

	/**
	 * DOM of content.xml; replaceHints changes it in place and writeTemplate serializes it.
	 */
	private Document doc;
	/**
	 * DOM of styles.xml, used only as a second place to look up styles; it is never written.
	 */
	private Document styles;

	private Log logger;

	public OdtTemplate(Log logger) {
		this.logger = logger;
	}

	public void readTemplate(String filename) throws IOException, TransformerException {
		readTemplate(new File(filename));
	}

	/**
	 * Reads the archive's entries in order until one has the exact name. The ZipInputStream is
	 * then positioned at that entry's data and serves directly as the transform source. The stream
	 * is closed on both a return and a throw, and an IOException follows if no entry matches. Each
	 * call reopens the file, so reading two entries reads the archive twice.
	 */
	private static Document parseZipEntry(File file, String entryName) throws TransformerException, IOException {
		ZipInputStream is = new ZipInputStream(new FileInputStream(file));
		try {
			ZipEntry entry = is.getNextEntry();
			while (entry != null) {
				if (entryName.equals(entry.getName())) {
					Transformer transformer = transformerFactory.newTransformer();
					StreamSource source = new StreamSource(is);
					DOMResult result = new DOMResult();
					transformer.transform(source, result);
					return (Document) result.getNode();
				}
				entry = is.getNextEntry();
			}
		} finally {
			is.close();
		}
		throw new IOException("File [" + file.getName() + "] does not contain an entry named [" + entryName + "].");

	}

	public void readTemplate(File file) throws IOException, TransformerException {
		String filename = file.getName();
		if (filename.toLowerCase().endsWith(".odt")) {
			basename = filename.substring(0, filename.length() - 4);
		} else {
			basename = filename;
		}

		doc = parseZipEntry(file, "content.xml");
		styles = parseZipEntry(file, "styles.xml");
	}

	/**
	 * Looks only at direct children of baseNode, not deeper descendants. Text and other nodes have
	 * no local name, so they fail the first test. A null styleName accepts the first element of
	 * the given type, whatever its style:name.
	 */
	private static Element findStyle(Node baseNode, String elementNS, String elementName, String styleName) {
		for (Node n = baseNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (elementName.equals(n.getLocalName()) && elementNS.equals(n.getNamespaceURI())
					&& n.getNodeType() == Node.ELEMENT_NODE
					&& (styleName == null || styleName.equals((((Element) n).getAttributeNS(STYLE_NS, "name"))))) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * getElementsByTagNameNS finds every office:<styleCatalog> element anywhere in the document.
	 * Each one's direct children are searched in document order, and the first match is returned.
	 */
	private static Element findStyleRecursive(Document doc, String styleCatalog, String elementNS, String elementName,
			String styleName) {
		NodeList styles = doc.getDocumentElement().getElementsByTagNameNS(OFFICE_NS, styleCatalog);
		for (int i = 0; i < styles.getLength(); i++) {
			Element e = findStyle(styles.item(i), elementNS, elementName, styleName);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Search order is content styles, content automatic styles, styles.xml styles, then styles.xml
	 * automatic styles. The first hit wins, so a name defined in content.xml shadows the same name
	 * in styles.xml. Returns null before any template has been read.
	 */
	private Element findStyle(String elementNS, String elementName, String styleName) {
		if (doc == null) {
			return null;
		}

		Element e = findStyleRecursive(doc, "styles", elementNS, elementName, styleName);
		if (e != null) {
			return e;
		}
		e = findStyleRecursive(doc, "automatic-styles", elementNS, elementName, styleName);
		if (e != null) {
			return e;
		}

		if (styles == null) {
			return null;
		}

		e = findStyleRecursive(styles, "styles", elementNS, elementName, styleName);
		if (e != null) {
			return e;
		}
		e = findStyleRecursive(styles, "automatic-styles", elementNS, elementName, styleName);
		return e;
	}

	/**
	 * Searches every descendant of the given properties type inside the style, in document order,
	 * and returns the attribute value from the first one that has it. Returns null when none does.
	 */
	private static String findStyleProperty(Element style, String styleTypeNS, String styleType, String attrNS,
			String attrName) {
		NodeList nl = style.getElementsByTagNameNS(styleTypeNS, styleType);
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				Attr x = e.getAttributeNodeNS(attrNS, attrName);
				if (x != null) {
					return x.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Resolves an inherited property. It takes the style's own value first, then follows
	 * style:parent-style-name through styles of the same element type, recursing up the chain. The
	 * parent != style test stops a style that names itself as parent. If the chain yields nothing,
	 * the first style:default-style found is consulted once.
	 */
	private String findStylePropertyRecursive(Element style, String styleTypeNS, String styleType, String attrNS,
			String attrName) {
		String r = findStyleProperty(style, styleTypeNS, styleType, attrNS, attrName);
		if (r != null) {
			return r;
		}
		Attr parentName = style.getAttributeNodeNS(STYLE_NS, "parent-style-name");
		if (parentName != null) {
			Element parent = findStyle(style.getNamespaceURI(), style.getLocalName(), parentName.getValue());
			if (parent != null && parent != style) {
				return findStylePropertyRecursive(parent, styleTypeNS, styleType, attrNS, attrName);
			}
		}

		Element def = findStyle(STYLE_NS, "default-style", null);
		if (def != null) {
			return findStyleProperty(def, styleTypeNS, styleType, attrNS, attrName);
		}

		return null;
	}

	/**
	 * Takes fo:language and fo:country through the inheritance chain; for example "de" and "CH"
	 * give the locale de_CH. Without a language the JVM default locale is used, so the output then
	 * depends on the machine that runs the build.
	 */
	private Locale findStyleLocale(Element style) {
		String language = findStylePropertyRecursive(style, STYLE_NS, "text-properties", FO_NS, "language");
		String country = findStylePropertyRecursive(style, STYLE_NS, "text-properties", FO_NS, "country");

		if (null == language) {
			return Locale.getDefault();
		}

		if (null == country) {
			return new Locale(language);
		}

		return new Locale(language, country);
	}

	/**
	 * Appends literal text to a format pattern that itself sits inside a single-quoted ognl
	 * string, so every quote of the pattern is written as \'. A literal run opens with \' and
	 * closes with \'. An apostrophe becomes \'\', a double quote gets a backslash, and a control
	 * character becomes a three-digit octal escape, so a tab (9) gives \011.
	 */
	private static void quoteOgnlFmtInlineString(StringBuffer sb, String s) {
		int l;
		boolean open = false;
		// Counts the \' pairs at the end of sb. An odd number means the buffer ends with the
		// closing quote of an earlier literal run. For "\'ab\'", two characters gives one pair,
		// which is odd, so that quote is cut and the run is reopened, merging adjacent text
		// elements. An escaped apostrophe "\'\'" is an even count and stays.
		for (l = sb.length(); l >= 2; l -= 2) {
			if (sb.charAt(l - 1) != '\'' || sb.charAt(l - 2) != '\\') {
				break;
			}
		}
		if (((sb.length() - l) & 3) != 0) {
			sb.setLength(sb.length() - 2);
			open = true;
		}

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0 && c < 0x20) {
				sb.append(String.format(Locale.US, "\\%03o", (int) c));
			} else if (c == '\'') {
				sb.append("\\'\\'");
			} else {
				if (!open) {
					sb.append("\\'");
					open = true;
				}
				if (c == '\"') {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		if (open) {
			sb.append("\\'");
		}
	}

	/**
	 * Resolves the cell's style, then its data style of the date or time kind. Each number:* child
	 * is turned, in order, into date pattern letters, "long" giving the wider form. For children
	 * day long, text ".", month long, text ".", year long, the pattern is
	 * ognl:'dd\'.\'MM\'.\'yyyy'. Throws IOException when either style is missing.
	 */
	private void prepareDateTableCell(Element tableCell, String value, boolean isTime) throws IOException {
		String styleName = tableCell.getAttributeNS(TABLE_NS, "style-name");
		Element style = findStyle(STYLE_NS, "style", styleName);
		if (style == null) {
			throw new IOException("Cannot find style [" + styleName + "] of table cell.");
		}

		String dataStyleName = style.getAttributeNS(STYLE_NS, "data-style-name");
		String styleType = isTime ? "time-style" : "date-style";
		Element dataStyle = findStyle(NUMBER_NS, styleType, dataStyleName);
		if (dataStyle == null) {
			throw new IOException("Cannot find " + styleType + " [" + dataStyleName + "] of style [" + styleName
					+ "].");
		}

		Locale locale = findStyleLocale(style);

		StringBuffer sb = new StringBuffer();
		sb.append("ognl:'");
		for (Node n = dataStyle.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (NUMBER_NS.equals(e.getNamespaceURI())) {

					if ("era".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("GG");
						} else {
							sb.append("G");
						}
					} else if ("year".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("yyyy");
						} else {
							sb.append("yy");
						}
					} else if ("month".equals(e.getLocalName())) {
						boolean textual = "true".equals(e.getAttributeNS(NUMBER_NS, "textual"));
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append(textual ? "MMMM" : "MM");
						} else {
							sb.append(textual ? "MMM" : "M");
						}
					} else if ("week-of-year".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("ww");
						} else {
							sb.append("w");
						}
					} else if ("day".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("dd");
						} else {
							sb.append("d");
						}
					} else if ("day-of-week".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("EEEE");
						} else {
							sb.append("EEE");
						}
					} else if ("am-pm".equals(e.getLocalName())) {
						sb.append("aaa");
					} else if ("hours".equals(e.getLocalName())) {
						// With an AM/PM element the hours count on a 12-hour clock.
						boolean twelveHours = dataStyle.getElementsByTagNameNS(NUMBER_NS, "am-pm").getLength() > 0;
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append(twelveHours ? "hh" : "HH");
						} else {
							sb.append(twelveHours ? "h" : "H");
						}
					} else if ("minutes".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("mm");
						} else {
							sb.append("m");
						}
					} else if ("seconds".equals(e.getLocalName())) {
						if ("long".equals(e.getAttributeNS(NUMBER_NS, "style"))) {
							sb.append("ss");
						} else {
							sb.append("s");
						}
					} else if ("text".equals(e.getLocalName())) {
						quoteOgnlFmtInlineString(sb, e.getTextContent());
					}

				}
			}
		}
		sb.append("'");

		// The component now computes the cell, so the office value attributes and every child,
		// including the sample content, are removed. The locale is written as a quoted ognl string
		// such as ognl:'de_DE'.
		tableCell.setAttribute("value", "ognl:" + value);
		tableCell.setAttribute("pattern", sb.toString());
		tableCell.setAttribute("locale", "ognl:'" + locale.toString() + "'");
		tableCell.setAttribute("jwcid", isTime ? "@ooo:OOoTimeTableCell" : "@ooo:OOoDateTableCell");

		tableCell.removeAttributeNS(OFFICE_NS, "value-type");
		tableCell.removeAttributeNS(OFFICE_NS, isTime ? "time-value" : "date-value");

		while (tableCell.getFirstChild() != null) {
			tableCell.removeChild(tableCell.getFirstChild());
		}
	}

	/**
	 * Builds the integer part from n positions down to 1. A comma goes before each position
	 * divisible by 3, a '0' where the position is within min-integer-digits, and a '#' elsewhere.
	 * Grouping forces at least 4 positions so a comma appears. For grouping, min 1 and 2 decimals:
	 * n=4 gives '#', n=3 gives ",#", then '#', then '0', so "#,##0.00". A non-numeric attribute
	 * throws NumberFormatException.
	 */
	private static void appendNumberFormat(StringBuffer sb, Element e, boolean isScientific) {
		Attr decimalPlacesAttr = e.getAttributeNodeNS(NUMBER_NS, "decimal-places");
		Integer decimalPlaces = decimalPlacesAttr == null ? null : Integer.valueOf(decimalPlacesAttr.getValue());
		Attr minIntegerDigitsAttr = e.getAttributeNodeNS(NUMBER_NS, "min-integer-digits");
		Integer minIntegerDigits = minIntegerDigitsAttr == null ? null : Integer.valueOf(minIntegerDigitsAttr
				.getValue());
		boolean grouping = "true".equals(e.getAttributeNS(NUMBER_NS, "grouping"));

		int n;
		if (minIntegerDigits == null) {
			n = grouping ? 4 : 1;
		} else if (grouping) {
			n = minIntegerDigits < 4 ? 4 : minIntegerDigits;
		} else {
			n = minIntegerDigits < 1 ? 1 : minIntegerDigits;
		}
		for (; n > 0; --n) {
			if (grouping && (n % 3) == 0) {
				sb.append(',');
			}
			if (minIntegerDigits != null && n <= minIntegerDigits) {
				sb.append('0');
			} else {
				sb.append('#');
			}
		}

		if (decimalPlaces != null) {
			sb.append('.');
			for (int i = 0; i < decimalPlaces; i++) {
				sb.append('0');
			}
		}

		if (isScientific) {
			sb.append("E0");
		}
	}

	/**
	 * Converts one number, currency or percentage style into a single subpattern. It uses its
	 * number, scientific-number, text and currency-symbol children in order, and style:map
	 * children are skipped because they are not in NUMBER_NS. A text of exactly "%" in a
	 * percentage style stays an unquoted '%'; other text, such as a currency symbol "EUR", is
	 * quoted as a literal. For percentages a trailing '%' is added when the pattern does not
	 * already end with one, so number min 1 with 2 decimals gives "0.00%".
	 */
	private String buildDecimalFormatStringInner(Element numberStyle, boolean percentage) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (Node n = numberStyle.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (NUMBER_NS.equals(e.getNamespaceURI())) {
					if ("number".equals(e.getLocalName())) {
						appendNumberFormat(sb, e, false);
					} else if ("scientific-number".equals(e.getLocalName())) {
						appendNumberFormat(sb, e, true);
					} else if ("text".equals(e.getLocalName()) || "currency-symbol".equals(e.getLocalName())) {
						if (percentage && "%".equals(e.getTextContent())) {
							sb.append('%');
						} else {
							quoteOgnlFmtInlineString(sb, e.getTextContent());
						}
					}
				}
			}
		}
		if (percentage && (sb.length() <= 0 || sb.charAt(sb.length() - 1) != '%')) {
			sb.append('%');
		}

		return sb.toString();
	}

	/**
	 * Builds a positive;negative pattern from style:map children. Whitespace is stripped from each
	 * condition, so "value() >= 0" still matches "value()>=0". When only one half comes from a
	 * map, this style supplies the other; for example a map value()>=0 to a style giving "#,##0"
	 * plus this style's own "-#,##0" gives "#,##0;-#,##0". Without usable maps the style's own
	 * single pattern is returned. Other conditions are logged and ignored.
	 */
	private String buildDecimalFormatString(Element numberStyle, boolean percentage) throws IOException {
		String posFormat = null;
		String negFormat = null;

		for (Node n = numberStyle.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (STYLE_NS.equals(e.getNamespaceURI()) && "map".equals(e.getLocalName())) {
					Attr cond = e.getAttributeNodeNS(STYLE_NS, "condition");
					Attr applyStyleName = e.getAttributeNodeNS(STYLE_NS, "apply-style-name");
					if (cond != null && applyStyleName != null) {
						Element applyStyle = findStyle(numberStyle.getNamespaceURI(), numberStyle.getLocalName(),
								applyStyleName.getValue());
						if (applyStyle == null) {
							throw new IOException("Cannot find apply-style [" + applyStyleName + "] for condition ["
									+ cond.getValue() + "] of number style ["
									+ numberStyle.getAttributeNS(STYLE_NS, "name") + "].");
						}

						String condition = cond.getValue().replaceAll("\\s", "");
						if ("value()>=0".equals(condition)) {
							posFormat = buildDecimalFormatStringInner(applyStyle, percentage);
						} else if ("value()<0".equals(condition)) {
							negFormat = buildDecimalFormatStringInner(applyStyle, percentage);
						} else {
							logger.warn("Cannot interpret condition [" + cond.getValue() + "] for apply-style-name ["
									+ applyStyleName + "] inside number style ["
									+ numberStyle.getAttributeNS(STYLE_NS, "name") + "].");
						}
					}
				}
			}
		}

		if (posFormat != null) {
			if (negFormat == null) {
				negFormat = buildDecimalFormatStringInner(numberStyle, percentage);
			}
		} else if (negFormat != null) {
			if (posFormat == null) {
				posFormat = buildDecimalFormatStringInner(numberStyle, percentage);
			}
		} else {
			return buildDecimalFormatStringInner(numberStyle, percentage);
		}

		return posFormat + ";" + negFormat;
	}

	/**
	 * float_curr_perc is 0 for float, 1 for currency or 2 for percentage. It indexes both arrays
	 * below, so the data style element name and the component id always correspond. The pattern
	 * attribute is set only when the cell style names a data style; the locale is always taken
	 * from the cell style.
	 */
	private void prepareFloatTableCell(Element tableCell, String value, int float_curr_perc) throws IOException {
		String[] styleTypes = { "number-style", "currency-style", "percentage-style" };
		String[] componentNames = { "@ooo:OOoFloatTableCell", "@ooo:OOoCurrencyTableCell", "@ooo:OOoPercentageTableCell" };

		String styleName = tableCell.getAttributeNS(TABLE_NS, "style-name");
		Element style = findStyle(STYLE_NS, "style", styleName);
		if (style == null) {
			throw new IOException("Cannot find style [" + styleName + "] of table cell.");
		}

		Attr dataStyleName = style.getAttributeNodeNS(STYLE_NS, "data-style-name");
		Locale locale = findStyleLocale(style);
		if (dataStyleName != null) {
			String styleType = styleTypes[float_curr_perc];
			Element dataStyle = findStyle(NUMBER_NS, styleType, dataStyleName.getValue());
			if (dataStyle == null) {
				throw new IOException("Cannot find " + styleType + " [" + dataStyleName.getValue() + "] of style ["
						+ styleName + "].");
			}

			tableCell
					.setAttribute(
							"pattern",
							"ognl:'" + buildDecimalFormatString(dataStyle, float_curr_perc == 2) + "'");
		}

		tableCell.setAttribute("value", "ognl:" + value);
		tableCell.setAttribute("locale", locale.toString());
		tableCell.setAttribute("jwcid", componentNames[float_curr_perc]);

		tableCell.removeAttributeNS(OFFICE_NS, "value");
		tableCell.removeAttributeNS(OFFICE_NS, "value-type");

		// Currency cells keep their currency code by moving office:currency to a plain currency
		// attribute before the office attributes are dropped.
		if (float_curr_perc == 1) {
			Attr cur = tableCell.getAttributeNodeNS(OFFICE_NS, "currency");
			if (cur != null) {
				tableCell.setAttribute("currency", cur.getValue());
				tableCell.removeAttributeNS(OFFICE_NS, "currency");
			}
		}

		while (tableCell.getFirstChild() != null) {
			tableCell.removeChild(tableCell.getFirstChild());
		}
	}

	/**
	 * Needs no style lookup. It only binds the value expression and clears the sample content and
	 * office value attributes.
	 */
	private void prepareStringTableCell(Element tableCell, String value) throws IOException {
		tableCell.setAttribute("value", "ognl:" + value);
		tableCell.setAttribute("jwcid", "@ooo:OOoStringTableCell");

		tableCell.removeAttributeNS(OFFICE_NS, "value");
		tableCell.removeAttributeNS(OFFICE_NS, "value-type");

		while (tableCell.getFirstChild() != null) {
			tableCell.removeChild(tableCell.getFirstChild());
		}
	}

	private void prepareBooleanTableCell(Element tableCell, String value) throws IOException {
		String styleName = tableCell.getAttributeNS(TABLE_NS, "style-name");
		Element style = findStyle(STYLE_NS, "style", styleName);
		if (style == null) {
			throw new IOException("Cannot find style [" + styleName + "] of table cell.");
		}

		Locale locale = findStyleLocale(style);
		tableCell.setAttribute("locale", locale.toString());
		tableCell.setAttribute("value", "ognl:" + value);
		tableCell.setAttribute("jwcid", "@ooo:OOoBooleanTableCell");

		tableCell.removeAttributeNS(OFFICE_NS, "value");
		tableCell.removeAttributeNS(OFFICE_NS, "boolean-value");
		tableCell.removeAttributeNS(OFFICE_NS, "value-type");

		while (tableCell.getFirstChild() != null) {
			tableCell.removeChild(tableCell.getFirstChild());
		}
	}

	/**
	 * Reached from replaceHints for ids beginning with '=', so such a hint must navigate to a
	 * table:table-cell element. The office:value-type chooses the handler. A missing value-type
	 * reads as an empty string and ends in the unknown value-type IOException.
	 */
	private void prepareTableCell(Element tableCell, String value) throws IOException {
		if (!TABLE_NS.equals(tableCell.getNamespaceURI())) {
			throw new IOException("Invalid namespace [" + tableCell.getNamespaceURI() + "] of table cell.");
		}
		if (!"table-cell".equals(tableCell.getLocalName())) {
			throw new IOException("Invalid local name [" + tableCell.getLocalName() + "] of table cell.");
		}

		String valueType = tableCell.getAttributeNS(OFFICE_NS, "value-type");
		if ("date".equals(valueType)) {
			prepareDateTableCell(tableCell, value, false);
		} else if ("time".equals(valueType)) {
			prepareDateTableCell(tableCell, value, true);
		} else if ("float".equals(valueType)) {
			prepareFloatTableCell(tableCell, value, 0);
		} else if ("currency".equals(valueType)) {
			prepareFloatTableCell(tableCell, value, 1);
		} else if ("percentage".equals(valueType)) {
			prepareFloatTableCell(tableCell, value, 2);
		} else if ("boolean".equals(valueType)) {
			prepareBooleanTableCell(tableCell, value);
		} else if ("string".equals(valueType)) {
			prepareStringTableCell(tableCell, value);
		} else {
			throw new IOException("Unknown value-type [" + valueType + "] of table cell.");
		}
	}

	private int doHint(Node node, int startIndex, int endIndex, List<Node> remove_nodes, List<AddSpanEntry> add_spans) {
		int ret = startIndex;
		String hint = node.getTextContent().substring(startIndex + 1, endIndex);
		logger.debug("OdtTemplate.doHint(): Found tag " + hint);

		if (hint.charAt(0) != '[' && hint.charAt(0) != ']' && hint.charAt(0) != '-' && hint.charAt(0) != '+') {
			logger.debug("OdtTemplate.doHint(): @: tag, becomes a ognl@insert-ion");
			Node parent = node.getParentNode();
			Node hnode;

			Node next = null;
			if (endIndex < node.getTextContent().length() - 1) {
				String rem = node.getTextContent().substring(endIndex + 1);

				next = node;
				if (startIndex > 0) {
					String head = node.getTextContent().substring(0, startIndex);
					hnode = doc.createTextNode(head);
					parent.insertBefore(hnode, node);
				}
				node.setTextContent(rem);
				ret = 0;
			} else {
				next = node.getNextSibling();
				if (startIndex > 0) {
					String head = node.getTextContent().substring(0, startIndex);
					node.setTextContent(head);
				} else {
					parent.removeChild(node);
					ret = -1;
				}
			}

			Element span = doc.createElement("span");
			if (hint.charAt(0) == ':') {
				span.setAttribute("jwcid", "@Insert");
				span.setAttribute("value", "ognl" + hint);
			} else {
				span.setAttribute("jwcid", hint);
			}

			if (next == null) {
				parent.appendChild(span);
			} else {
				parent.insertBefore(span, next);
			}
		} else {
			// A navigation hint is deleted from the text, and scanning resumes at startIndex,
			// which now holds what followed it. The target is only recorded, because it may be an
			// ancestor or sibling of nodes the walk has not finished.
			node.setTextContent(node.getTextContent().substring(0, startIndex)
					+ node.getTextContent().substring(endIndex + 1));

			logger.debug("OdtTemplate.doHint(): @NAV tag, navigate via [, ], ^, +, kill via #");

			// Moves from the text node one step per character: '[' to the parent, ']' to the first
			// child, '-' to the previous sibling, '+' to the next sibling. For "[[=row.price" in a
			// paragraph inside a cell, the first '[' reaches the paragraph and the second reaches
			// the cell, leaving id "=row.price".
			int i = 0;
			Node target = node;
			boolean do_continue = true;

			while (do_continue) {
				switch (hint.charAt(i)) {
				case '[':
					target = target.getParentNode();
					i++;
					break;
				case ']':
					target = target.getFirstChild();
					i++;
					break;
				case '-':
					target = target.getPreviousSibling();
					i++;
					break;
				case '+':
					target = target.getNextSibling();
					i++;
					break;
				default:
					do_continue = false;
					break;
				}
			}

			String id = hint.substring(i);
			if (id.equals("#")) {
				logger.debug("Removing " + target.getNodeName());
				remove_nodes.add(target);
			} else {
				logger.debug("Adding " + id + " to " + target.getNodeName());
				add_spans.add(new AddSpanEntry(id, target));
			}
		}

		return ret;
	}

	/**
	 * Walks the tree depth-first. Text nodes are scanned for '@'-delimited hints, and draw:frame
	 * elements are checked for SVG component names. An empty pair "@@" or a lone '@' ends the scan
	 * of that text node, and so does a node that doHint removed.
	 */
	private void processNode(Node node, List<Node> remove_nodes, List<AddSpanEntry> add_spans, List<AddSvgEntry> add_svgs) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			int hintStart;
			int hintEnd = 0;
			do {
				String text = node.getTextContent();

				hintStart = text.indexOf('@', hintEnd);

				if (hintStart >= 0) {
					hintEnd = text.indexOf('@', hintStart + 1);
					if (hintEnd > hintStart + 1) {
						hintEnd = doHint(node, hintStart, hintEnd, remove_nodes, add_spans);
					} else {
						hintEnd = -1;
					}
				} else {
					hintEnd = -1;
				}

			} while (hintEnd >= 0 && hintEnd < node.getTextContent().length());
		} else {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				// Matches on the prefixed tag name, so only frames using the prefix "draw" are
				// recognized. For the name "@SvgComponent:400:300:.5:chart@", splitting on ':' and
				// '@' gives "", "SvgComponent", "400", "300", ".5", "chart". That yields width
				// 400, height 300, scale 0.5 and ids {"chart"}. The scale needs a decimal point to
				// match.
				if ("draw:frame".equals(e.getTagName())) {
					String name = e.getAttribute("draw:name");
					if (name != null && name.matches("@SvgComponent:[0-9]+:[0-9]+:[0-9]*\\.[0-9]+(:[a-zA-Z_]+)+@")) {
						String[] parts = name.split("[:@]");
						String[] ids = new String[parts.length - 5];
						System.arraycopy(parts, 5, ids, 0, ids.length);

						int width = Integer.valueOf(parts[2]);
						int height = Integer.valueOf(parts[3]);
						double scale = Double.valueOf(parts[4]);

						add_svgs.add(new AddSvgEntry(node, width, height, scale, ids));
					}
				}
			}
			// the next sibling is taken before processing, since processing may remove or insert nodes
			Node nn;
			for (Node n = node.getFirstChild(); n != null; n = nn) {
				nn = n.getNextSibling();
				// join text split by soft page breaks, so hints spanning a break are found
				while (n.getNodeType() == Node.TEXT_NODE && nn != null && nn.getNodeType() == Node.ELEMENT_NODE
						&& "text:soft-page-break".equals(((Element) nn).getNodeName()) && nn.getNextSibling() != null
						&& nn.getNextSibling().getNodeType() == Node.TEXT_NODE) {
					Node nnn = nn.getNextSibling();
					n.setTextContent(n.getTextContent() + nnn.getTextContent());
					n.getParentNode().removeChild(nn);
					n.getParentNode().removeChild(nnn);
					nn = n.getNextSibling();
				}
				processNode(n, remove_nodes, add_spans, add_svgs);
			}
		}
	}

	/**
	 * Requires readTemplate first. After the walk, span entries are applied in the order found. A
	 * leading number gives how many nodes the span wraps, starting with the target and taking its
	 * following siblings, so "3row" wraps the target and the next two siblings in a span with
	 * jwcid "row". A missing count or 0 means 1. Too few siblings throws IOException.
	 */
	public void replaceHints() throws IOException {
		Node root = doc.getDocumentElement();

		List<Node> remove_nodes = new ArrayList<Node>();
		List<AddSpanEntry> add_spans = new ArrayList<AddSpanEntry>();
		List<AddSvgEntry> add_svgs = new ArrayList<AddSvgEntry>();
		processNode(root, remove_nodes, add_spans, add_svgs);

		for (AddSpanEntry entry : add_spans) {
			Node node = entry.getNode();
			String hint = entry.getId();
			if (hint.startsWith("=")) {
				prepareTableCell((Element) node, hint.substring(1));
			} else {
				int count = 0;
				int i;
				for (i = 0; hint.charAt(i) >= '0' && hint.charAt(i) <= '9'; i++) {
					count = count * 10 + (hint.charAt(i) - '0');
				}
				if (count == 0) {
					count = 1;
				}

				String id = hint.substring(i);

				Element span = doc.createElement("span");
				span.setAttribute("jwcid", id);
				Node parent = node.getParentNode();
				parent.replaceChild(span, node);
				span.appendChild(node);

				while (--count > 0) {
					Node next = span.getNextSibling();
					if (next == null) {
						throw new IOException("Non-exisiting node moved to span [" + id + "] (remaining nodes: "
								+ count + ").");
					}

					parent.removeChild(next);
					span.appendChild(next);
				}
			}
		}

		// Each recorded frame is replaced by a span numbered in document order, ooo_svg_1,
		// ooo_svg_2 and so on. The span copies the frame's attributes except the two height ones
		// and style:rel-width, and it holds one empty child span per id. The frame and its
		// children are not carried over.
		int isvg = 1;
		for (AddSvgEntry entry : add_svgs) {
			Node node = entry.getNode();
			String[] hints = entry.getIds();

			Element span = doc.createElement("span");
			NamedNodeMap attrs = node.getAttributes();
			boolean have_rel_width = false;
			double width = 0.0;
			for (int i = 0; i < attrs.getLength(); i++) {
				Node att = attrs.item(i);
				if ("style:rel-width".equals(att.getNodeName())) {
					have_rel_width = true;
				} else {
					// width in points
					if ("svg:width".equals(att.getNodeName())) {
						String v = att.getNodeValue();
						if (v.endsWith("cm")) {
							width = 28.346456692913385 * Double.valueOf(v.substring(0, v.length() - 2));
						} else if (v.endsWith("mm")) {
							width = 2.834645669291339 * Double.valueOf(v.substring(0, v.length() - 2));
						} else if (v.endsWith("in")) {
							width = 72.0 * Double.valueOf(v.substring(0, v.length() - 2));
						} else if (v.endsWith("pt")) {
							width = Double.valueOf(v.substring(0, v.length() - 2));
						}
					}

					if (!"svg:height".equals(att.getNodeName()) && !"style:rel-height".equals(att.getNodeName())) {
						span.setAttributeNodeNS((Attr) att.cloneNode(true));
					}
				}
			}

			span.setAttribute("jwcid", "ooo_svg_" + isvg + "@SvgComponent");
			span.setAttribute("width", "ognl:" + entry.getWidth());
			span.setAttribute("height", "ognl:" + entry.getHeight());
			span.setAttribute("targetScale", "ognl:" + Double.toString(entry.getScale()));
			if (have_rel_width && width > 0.0) {
				span.setAttribute("targetWidth", "ognl:" + Double.toString(width));
			}

			span.setAttribute("oooMode", "ognl:true");

			Node parent = node.getParentNode();
			parent.replaceChild(span, node);

			for (int i = 0; i < hints.length; i++) {
				Element sub = doc.createElement("span");
				sub.setAttribute("jwcid", hints[i]);
				span.appendChild(sub);
			}
			isvg++;
		}

		// Removals run last, so the span wrapping and frame replacement above still find every
		// recorded node in its original place.
		Iterator<Node> nodeIt = remove_nodes.iterator();
		while (nodeIt.hasNext()) {
			Node node = nodeIt.next();
			node.getParentNode().removeChild(node);
		}
	}

	/**
	 * The relative name resolves against the working directory, so reading "Report.odt" writes
	 * Report.xml there. Only the content document is written.
	 */
	public void writeTemplate() throws IOException, TransformerException {
		writeTemplate(basename + ".xml");
	}

	public void writeTemplate(String filename) throws IOException, TransformerException {
		writeTemplate(new File(filename));
	}

	/**
	 * Serializes the content DOM with the identity transform. An existing file is overwritten, and
	 * the stream is closed even when the transform fails.
	 */
	public void writeTemplate(File file) throws IOException, TransformerException {
		FileOutputStream os = new FileOutputStream(file);
		StreamResult result = new StreamResult(os);

		DOMSource source = new DOMSource(doc);
		Transformer transformer = transformerFactory.newTransformer();
		try {
			transformer.transform(source, result);
		} finally {
			os.close();
		}
	}
}
