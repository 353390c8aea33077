/*
 * Error page whose message text the render service sets before activating it.
 */
package org.evdevia.tapestry.ooo.pages;

import org.apache.tapestry.html.BasePage;

public abstract class OOoError extends BasePage {

	public abstract String getErrorMessage();
	public abstract void setErrorMessage(String errorMessage);

}
