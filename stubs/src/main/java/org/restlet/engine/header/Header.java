// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.engine.header;

import java.util.Objects;

import org.restlet.util.NamedValue;

public class Header implements NamedValue<String>
{
	private String name;
	private String value;

	public Header(String name, String value)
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
		return o instanceof Header && Objects.equals(name, ((Header) o).name) && Objects.equals(value, ((Header) o).value);
	}

	public int hashCode()
	{
		return Objects.hash(name, value);
	}

	public String toString()
	{
		return name + (value == null ? "" : ": " + value);
	}
}
