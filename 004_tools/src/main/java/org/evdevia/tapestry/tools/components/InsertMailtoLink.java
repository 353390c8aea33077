/*
 * Renders an a element whose href is a mailto URL, built from the to, cc and bcc addresses, the
 * subject and the body, followed by link text made from the recipient name and address. Each
 * address list merges a single-address parameter with a collection through join. When atSign is
 * anything other than "@", every "@" in the addresses and the link text is replaced by it. Subject
 * and body are URL-encoded with urlCharset. tagStyle picks which of name and address appear as
 * text, and keepBody appends the component's own body.
 */
package org.evdevia.tapestry.tools.components;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Vector;

import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.ITemplateComponent;
import org.apache.tapestry.annotations.ComponentClass;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.engine.IPageLoader;
import org.apache.tapestry.spec.IComponentSpecification;

/**
 * Component {@link InsertMailtoLink}.
 * 
 * 
 */
@ComponentClass(allowBody = true, allowInformalParameters = true, reservedParameters = "href")
public abstract class InsertMailtoLink extends BaseComponent implements ITemplateComponent {
	/**
	 * @see org.apache.tapestry.BaseComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
	 *      org.apache.tapestry.IRequestCycle)
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		writer.begin("a");
		// replaceAt holds only for a non-empty atSign different from "@", so the default '@'
		// leaves addresses as they are.
		boolean replaceAt = (this.getAtSign() != null && this.getAtSign().length() > 0 && !this.getAtSign().equals("@"));
		Vector<String> mailtoParams = new Vector<String>();
		// The to part is always added; with no addresses it is just "mailto:".
		String toList = join(this.getToAdr(), this.getToAdrs(), ", ");
		if (replaceAt) {
			// atSign is a replaceAll replacement string, so a "$" or "\" in it is read as a group
			// reference or an escape.
			toList = toList.replaceAll("@", this.getAtSign());
		}
		mailtoParams.add("mailto:" + toList);
		String ccList = join(this.getCcAdr(), this.getCcAdrs(), ", ");
		// cc and bcc are added only when non-empty, so no empty "cc=" appears.
		if (ccList.length() > 0) {
			if (replaceAt) {
				ccList = ccList.replaceAll("@", this.getAtSign());
			}
			mailtoParams.add("cc=" + ccList);
		}
		String bccList = join(this.getBccAdr(), this.getBccAdrs(), ", ");
		if (bccList.length() > 0) {
			if (replaceAt) {
				bccList = bccList.replaceAll("@", this.getAtSign());
			}
			mailtoParams.add("bcc=" + bccList);
		}
		String urlCharset = this.getUrlCharset();
		// An unset or empty urlCharset falls back to UTF-8.
		if (urlCharset == null || urlCharset.length() == 0)
			urlCharset = "UTF-8";
		String subject = this.getSubject();
		if (subject != null && subject.length() > 0) {
			try {
				// URLEncoder encodes a space as "+"; the replace turns it into %20, so "Hi there"
				// becomes "Hi%20there".
				subject = URLEncoder.encode(subject, urlCharset).replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				// unknown charset: the subject stays unencoded
			}
			mailtoParams.add("subject=" + subject);
		}
		String mailBody = this.getMailBody();
		if (mailBody != null && mailBody.length() > 0) {
			try {
				// Line endings become CRLF: each %0D%0A is first reduced to %0A, then every %0A
				// becomes %0D%0A, so "a\nb" and "a\r\nb" both give "a%0D%0Ab"; a lone CR stays
				// %0D.
				mailBody = URLEncoder.encode(mailBody, urlCharset).replace("+", "%20").replace("%0D%0A", "%0A").replace("%0A", "%0D%0A");
			} catch (UnsupportedEncodingException e) {
				// unknown charset: the body stays unencoded
			}
			mailtoParams.add("body=" + mailBody);
		}
		// The parts are joined with "&amp;", and then the first separator becomes "?". For
		// example, mailto:a@b, cc=c@d and subject=Hi give "mailto:a@b?cc=c@d&amp;subject=Hi".
		String mailtoRefString = join(null, mailtoParams, "&amp;").replaceFirst("&amp;", "?");
		// URLEncoder turns spaces into "+", which become %20 above; a "+" in an address stays. The
		// space in the ", " address separator becomes %20 too. The value is already escaped, so it
		// is written raw.
		writer.attributeRaw("href", mailtoRefString.replace(" ", "%20"));
		// Informal parameters follow href; href is a reserved parameter, so they cannot replace
		// it.
		renderInformalParameters(writer, cycle);
		writer.closeTag();
		// By default the text is the name when toName is set, and the address otherwise.
		boolean writeNameToBody = this.getToName() != null && this.getToName().length() > 0;
		boolean writeAdrToBody = !writeNameToBody;
		// Only the values toAdr, toNameAdr, toName and none change the default; any other value
		// leaves it as it is.
		if (this.getTagStyle() != null && this.getTagStyle().length() > 0) {
			if (this.getTagStyle().equals("toAdr")) {
				writeNameToBody = false;
				writeAdrToBody = true;
			}
			if (this.getTagStyle().equals("toNameAdr")) {
				writeNameToBody = true;
				writeAdrToBody = true;
			}
			if (this.getTagStyle().equals("toName")) {
				writeNameToBody = true;
				writeAdrToBody = false;
			}
			if (this.getTagStyle().equals("none")) {
				writeNameToBody = false;
				writeAdrToBody = false;
			}
		}
		StringBuffer ourBody = new StringBuffer();
		if (writeNameToBody && this.getToName() != null && this.getToName().length() > 0)
			ourBody.append(this.getToName());
		// Only the single toAdr appears in the text; addresses in toAdrs never do.
		if (writeAdrToBody && this.getToAdr() != null && this.getToAdr().length() > 0) {
			// With both shown, the text reads "Name <address>".
			if (writeNameToBody && this.getToName() != null && this.getToName().length() > 0) {
				ourBody.append(' ');
				ourBody.append("<" + this.getToAdr() + ">");
			} else
				ourBody.append(this.getToAdr());
		}
		if (ourBody.length() > 0) {
			String ourBodyString = ourBody.toString();
			if (replaceAt) {
				ourBodyString = ourBodyString.replaceAll("@", this.getAtSign());
			}
			if (this.isTagNbsp()) {
				// Joining words with &nbsp; keeps the link text on one line.
				String[] bodyWords = ourBodyString.split("\\s+");
				boolean first = true;
				for (String bodyWord : bodyWords) {
					if (first)
						first = false;
					else
						writer.printRaw("&nbsp;");
					// Words go through print and are escaped; only the separator is written raw.
					writer.print(bodyWord);
				}
			} else {
				writer.print(ourBodyString);
			}
		}
		// keepBody defaults to false, so the enclosed body is dropped unless it is requested.
		if (this.isKeepBody()) {
			renderBody(writer, cycle);
		}
		writer.end();
	}

	/**
	 * @see org.apache.tapestry.ITemplateComponent#finishLoad(org.apache.tapestry.IRequestCycle,
	 *      org.apache.tapestry.engine.IPageLoader,
	 *      org.apache.tapestry.spec.IComponentSpecification)
	 */
	public void finishLoad(IRequestCycle cycle, IPageLoader loader, IComponentSpecification specification) {
	}

	@Parameter
	public abstract String getToAdr();

	public abstract void setToAdr(String toAdr);

	@Parameter
	public abstract String getToName();

	@Parameter(defaultValue = "")
	public abstract String getTagStyle();

	@Parameter(defaultValue = "")
	public abstract String getSubject();

	/**
	 * The quoted default evaluates to the one-character string "@".
	 */
	@Parameter(defaultValue = "'@'")
	public abstract String getAtSign();

	@Parameter(defaultValue = "null")
	public abstract Collection<String> getToAdrs();

	@Parameter(defaultValue = "")
	public abstract String getCcAdr();

	@Parameter
	public abstract Collection<String> getCcAdrs();

	@Parameter(defaultValue = "")
	public abstract String getBccAdr();

	@Parameter
	public abstract Collection<String> getBccAdrs();

	@Parameter(defaultValue = "")
	public abstract String getMailBody();

	@Parameter(defaultValue = "false")
	public abstract boolean isKeepBody();

	@Parameter(defaultValue = "true")
	public abstract boolean isTagNbsp();

	@Parameter(defaultValue = "'UTF-8'")
	public abstract String getUrlCharset();

	/**
	 * Skips null and empty entries, puts sep only between the items it keeps, and uses ", " when
	 * sep is null or empty; for example, first "a" with more {"", "b"} and sep "; " gives "a; b".
	 * An empty first with no items gives "".
	 */
	protected String join(String first, String[] more, String sep) {
		StringBuffer sb = new StringBuffer();
		boolean suppressSep = true;
		if (first != null && first.length() > 0) {
			sb.append(first);
			suppressSep = false;
		}
		String mySep = sep;
		if (mySep == null || mySep.length() == 0)
			mySep = ", ";
		if (more != null && more.length > 0) {
			for (String next : more) {
				if (next != null && next.length() != 0) {
					if (suppressSep)
						suppressSep = false;
					else
						sb.append(mySep);
					sb.append(next);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same rules as the array overload, applied to a Collection. For the mailto parts first is
	 * null, so the first part starts the string.
	 */
	protected String join(String first, Collection<String> more, String sep) {
		StringBuffer sb = new StringBuffer();
		boolean suppressSep = true;
		if (first != null && first.length() > 0) {
			sb.append(first);
			suppressSep = false;
		}
		String mySep = sep;
		if (mySep == null || mySep.length() == 0)
			mySep = ", ";
		if (more != null && more.size() > 0) {
			for (String next : more) {
				if (next != null && next.length() != 0) {
					if (suppressSep)
						suppressSep = false;
					else
						sb.append(mySep);
					sb.append(next);
				}
			}
		}
		return sb.toString();
	}

}
