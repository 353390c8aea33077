/*
 * Page with no logic of its own; all behaviour comes from BasePage.
 */
package org.evdevia.tapestry.tools.test.pages;

import org.apache.tapestry.html.BasePage;

public abstract class DownloadInfo extends BasePage {

}
