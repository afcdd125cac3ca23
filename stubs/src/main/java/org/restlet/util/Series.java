// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of named values (parameters, headers) that may hold one name several times.
 */
public class Series<T extends NamedValue<String>> extends CopyOnWriteArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> entryClass;

	public Series(Class<T> entryClass)
	{
		this.entryClass = entryClass;
	}

	public boolean add(String name, String value)
	{
		try
		{
			return add(entryClass.getConstructor(String.class, String.class).newInstance(name, value));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("cannot create a " + entryClass.getName(), e);
		}
	}

	public T getFirst(String name, boolean ignoreCase)
	{
		for (T entry : this)
		{
			if (ignoreCase ? entry.getName().equalsIgnoreCase(name) : entry.getName().equals(name))
				return entry;
		}
		return null;
	}

	public T getFirst(String name)
	{
		return getFirst(name, false);
	}

	public String getFirstValue(String name, boolean ignoreCase)
	{
		T entry = getFirst(name, ignoreCase);
		return entry == null ? null : entry.getValue();
	}

	public String getFirstValue(String name)
	{
		return getFirstValue(name, false);
	}
}
