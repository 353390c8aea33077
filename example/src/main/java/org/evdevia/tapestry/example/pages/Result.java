/*
 * Holds what the signature handler sets: the serialized signature on success, or the error code
 * and text on failure.
 */
package org.evdevia.tapestry.example.pages;

import org.apache.tapestry.html.BasePage;

public abstract class Result extends BasePage {
	public abstract String getSignature();

	public abstract void setSignature(String signature);

	public abstract int getErrorCode();

	public abstract void setErrorCode(int errorCode);

	public abstract String getErrorText();

	public abstract void setErrorText(String errorText);
}
