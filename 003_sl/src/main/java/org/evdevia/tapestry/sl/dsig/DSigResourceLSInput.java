/*
 * Implements the DOM Load and Save LSInput as a plain holder, so a resolver can hand a parser a
 * schema or DTD that ships on the classpath. The constructor opens the resource as the byte stream
 * and stores the ids and base URI. All other members are plain fields with getters and setters,
 * and the character stream, string data and encoding start out null.
 */
package org.evdevia.tapestry.sl.dsig;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * Reads a schema or DTD from the classpath resource at resourcePath, reported under the given
 * public and system ids.
 */
public class DSigResourceLSInput implements LSInput {

	private InputStream byteStream;
	private Reader characterStream;
	private String stringData;
	private String publicId;
	private String systemId;
	private String baseURI;
	private String encoding;
	private boolean certifiedText;

	public DSigResourceLSInput(String resourcePath, String publicId, String systemId, String baseURI) {
		// Loaded through this class's own class loader, so resourcePath is relative to the
		// classpath root with no leading slash; getResourceAsStream gives null when nothing is
		// found, leaving the byte stream null.
		this.byteStream = DSigResourceLSInput.class.getClassLoader().getResourceAsStream(resourcePath);
		this.publicId = publicId;
		this.systemId = systemId;
		this.baseURI = baseURI;
	}

	public InputStream getByteStream() {
		return byteStream;
	}

	public void setByteStream(InputStream byteStream) {
		this.byteStream = byteStream;
	}

	public Reader getCharacterStream() {
		return characterStream;
	}

	public void setCharacterStream(Reader characterStream) {
		this.characterStream = characterStream;
	}

	public String getStringData() {
		return stringData;
	}

	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean getCertifiedText() {
		return certifiedText;
	}

	public void setCertifiedText(boolean certifiedText) {
		this.certifiedText = certifiedText;
	}
}
