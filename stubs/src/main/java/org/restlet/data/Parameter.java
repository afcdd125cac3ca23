// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.util.Objects;

import org.restlet.util.NamedValue;

/**
 * Not Comparable, unlike Restlet's Parameter, so natural-order sorting throws.
 */
public class Parameter implements NamedValue<String>
{
	private String name;
	private String value;

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean equals(Object o)
	{
		return o instanceof Parameter && Objects.equals(name, ((Parameter) o).name) && Objects.equals(value, ((Parameter) o).value);
	}

	public int hashCode()
	{
		return Objects.hash(name, value);
	}

	public String toString()
	{
		return name + (value == null ? "" : "=" + value);
	}
}
