/*
 * Builds a new DOM document on each call and returns one order element from it, in namespace
 * urn:example:order, with the attributes item=apples and count=42. The element is not appended to
 * the document.
 */
package org.evdevia.tapestry.example.pages;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tapestry.html.BasePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Sign extends BasePage {
	public Element getOrder() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element order = doc.createElementNS("urn:example:order", "order");
		order.setAttribute("item", "apples");
		order.setAttribute("count", "42");
		return order;
	}
}
