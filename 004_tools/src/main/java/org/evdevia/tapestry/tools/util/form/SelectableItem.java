/*
 * Contract for entries shown by BaseItemSelectionModel: an id and a display name.
 */
package org.evdevia.tapestry.tools.util.form;

public interface SelectableItem
{

	public abstract Long getId();

	public abstract String getPrettyName();

}
