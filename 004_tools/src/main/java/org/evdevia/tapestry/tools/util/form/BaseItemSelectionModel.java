/*
 * Adapts a list of SelectableItem entries to Tapestry's IPropertySelectionModel, labelling each
 * option with the item's pretty name and submitting its position as the value. When null is
 * allowed, a null option sits at index 0 and every item shifts up by one, which getLabel,
 * getOption and getOptionCount all account for.
 */
package org.evdevia.tapestry.tools.util.form;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * A property selection model that displays it's entries using the entity's
 * pretty name property.
 * <p>
 * If <code>allowNullValue == true</code>, then the first entry is
 * <code>null</code> with the label <code>nullValueText</code>!
 * 
 * 
 */
public class BaseItemSelectionModel<T extends SelectableItem> implements Serializable, IPropertySelectionModel {
	private static final long serialVersionUID = -7482675415024591607L;

	protected List<T> items;

	protected String nullValueText = "-";

	protected boolean allowNullValue;

	public BaseItemSelectionModel(List<T> itemList, boolean nullAllowed) {
		// The given list is kept by reference, so later changes to it change the options; the
		// Collection constructor copies instead.
		this.items = itemList;
		if (items == null)
			this.items = new Vector<T>();
		allowNullValue = nullAllowed;
	}

	public BaseItemSelectionModel(Collection<T> itemList, boolean nullAllowed) {
		this.items = new Vector<T>();
		if (itemList != null)
			this.items.addAll(itemList);
		allowNullValue = nullAllowed;
	}

	public BaseItemSelectionModel(List<T> itemList) {
		this(itemList, false);
	}

	public BaseItemSelectionModel(Collection<T> itemList) {
		this(itemList, false);
	}

	public String getLabel(int index) {
		if (allowNullValue) {
			if (index == 0)
				return nullValueText;
			// With null allowed, index 3 maps to items.get(2).
			return items.get(index - 1).getPrettyName();
		}
		return items.get(index).getPrettyName();
	}

	public Object getOption(int index) {
		if (allowNullValue) {
			if (index == 0)
				return null;
			return items.get(index - 1);
		}
		return items.get(index);
	}

	public int getOptionCount() {
		if (allowNullValue)
			return items.size() + 1;
		return items.size();
	}

	public String getValue(int index) {
		// The value is the option index as text, so translateValue resolves it against the list
		// order at submit time.
		return Integer.toString(index);
	}

	public Object translateValue(String value) {
		// parseInt throws NumberFormatException on non-numeric input; with null allowed, "0" gives
		// null.
		return this.getOption(Integer.parseInt(value));
	}

	public boolean isDisabled(int index) {
		return false;
	}

	/**
	 * @return the nullValueText
	 */
	public String getNullValueText() {
		return nullValueText;
	}

	/**
	 * @param nullValueText
	 *            the nullValueText to set
	 */
	public void setNullValueText(String nullValueText) {
		this.nullValueText = nullValueText;
	}
}
