package org.evdevia.tapestry.tools.util.form;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * A property selection model that displays its string entries directly,
 * using each string as both label and value.
 * <p>
 * If <code>allowNullValue == true</code>, then the first entry is
 * <code>null</code> with the label <code>nullValueText</code>!
 * 
 * 
 */
public class StringItemSelectionModel implements Serializable, IPropertySelectionModel
{
	private static final long serialVersionUID = -7482675415024591607L;

	protected Vector<String> strings;

	protected String nullValueText = "-";

	protected boolean allowNullValue;

	public StringItemSelectionModel(List<String> stringList, boolean nullAllowed)
	{
		// Copies the given list, so later changes to it do not show up.
		this.strings = new Vector<String> ();
		if (stringList != null)
			this.strings.addAll(stringList);
		allowNullValue = nullAllowed;
	}

	public StringItemSelectionModel(Collection<String> stringList, boolean nullAllowed)
	{
		this.strings = new Vector<String> ();
		if (stringList != null)
			this.strings.addAll(stringList);
		allowNullValue = nullAllowed;
	}

	public StringItemSelectionModel(List<String> stringList)
	{
		this(stringList, false);
	}

	public StringItemSelectionModel(Collection<String> stringList)
	{
		this(stringList, false);
	}

	public String getLabel(int index)
	{
		if (allowNullValue)
		{
			if (index == 0)
				return nullValueText;
			// Index 0 is the null entry, so strings shift by one.
			return strings.get(index - 1);
		}
		return strings.get(index);
	}

	public Object getOption(int index)
	{
		if (allowNullValue)
		{
			if (index == 0)
				return null;
			return strings.get(index - 1);
		}
		return strings.get(index);
	}

	public int getOptionCount()
	{
		if (allowNullValue)
			return strings.size() + 1;
		return strings.size();
	}

	public String getValue(int index)
	{
		// The string itself is the submitted value, and the null entry submits an empty string.
		// translateValue maps them back and does not depend on list order.
		if (allowNullValue && index == 0)
			return "";
		return getLabel(index);
	}

	public Object translateValue(String value)
	{
		if (allowNullValue && "".equals(value))
			return null;
		return value;
	}

	public boolean isDisabled(int index)
	{
		return false;
	}
}
