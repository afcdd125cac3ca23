// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

/**
 * An HTTP method; the standard ones are shared instances.
 */
public final class Method
{
	public static final Method DELETE = new Method("DELETE");
	public static final Method GET = new Method("GET");
	public static final Method HEAD = new Method("HEAD");
	public static final Method OPTIONS = new Method("OPTIONS");
	public static final Method POST = new Method("POST");
	public static final Method PUT = new Method("PUT");

	private static final Method[] standard = { DELETE, GET, HEAD, OPTIONS, POST, PUT };

	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	public static Method valueOf(String name)
	{
		for (Method method : standard)
		{
			if (method.name.equalsIgnoreCase(name))
				return method;
		}
		// A null name throws here, while Restlet's Method.valueOf gives null.
		return new Method(name.toUpperCase());
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object o)
	{
		return o instanceof Method && ((Method) o).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
