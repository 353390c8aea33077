/*
 * Builds a new DOM document on each call of getData and returns from it one element, order, in
 * namespace urn:test, holding the text 42 apples.
 */
package org.evdevia.tapestry.sl.pages;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tapestry.html.BasePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Sign extends BasePage {
	public Element getData() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element order = doc.createElementNS("urn:test", "order");
		order.setTextContent("42 apples");
		return order;
	}
}
