/*
 * Pairs a name with a SignatureHandler so the handler can be looked up by that name; the inherited
 * BaseLocatable keeps its configuration location.
 */
package org.evdevia.tapestry.sl.service;

import org.apache.hivemind.impl.BaseLocatable;

public class SignatureHandlerContribution extends BaseLocatable {

	private String name;
	private SignatureHandler signatureHandler;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public SignatureHandler getSignatureHandler() {
		return signatureHandler;
	}
	public void setSignatureHandler(SignatureHandler signatureHandler) {
		this.signatureHandler = signatureHandler;
	}
	
	
}
