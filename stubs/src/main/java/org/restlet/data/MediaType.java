// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A media type ("type/subtype"); the known ones are shared instances, so callers may compare them by identity.
 */
public final class MediaType
{
	private static final Map<String, MediaType> registry = new ConcurrentHashMap<String, MediaType>();

	public static final MediaType ALL = register("*/*", "All media");
	public static final MediaType APPLICATION_JSON = register("application/json", "JavaScript Object Notation document");
	public static final MediaType APPLICATION_XML = register("application/xml", "XML document");
	public static final MediaType APPLICATION_OCTET_STREAM = register("application/octet-stream", "Raw octet stream");
	public static final MediaType TEXT_HTML = register("text/html", "HTML document");
	public static final MediaType TEXT_PLAIN = register("text/plain", "Plain text");
	public static final MediaType TEXT_XML = register("text/xml", "XML text");

	private final String name;
	private final String description;

	private MediaType(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	private static MediaType register(String name, String description)
	{
		MediaType type = new MediaType(name, description);
		registry.put(name, type);
		return type;
	}

	/**
	 * The media type of a name such as a Content-Type value; parameters after ';' are dropped.
	 */
	public static MediaType valueOf(String name)
	{
		if (name == null)
			return null;
		int semi = name.indexOf(';');
		String key = (semi < 0 ? name : name.substring(0, semi)).trim().toLowerCase();
		if (key.isEmpty())
			return null;
		MediaType type = registry.get(key);
		return type != null ? type : new MediaType(key, key);
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getMainType()
	{
		int slash = name.indexOf('/');
		return slash < 0 ? name : name.substring(0, slash);
	}

	public String getSubType()
	{
		int slash = name.indexOf('/');
		return slash < 0 ? "*" : name.substring(slash + 1);
	}

	/**
	 * Whether this type, possibly with wildcards, covers the given type.
	 */
	public boolean includes(MediaType included)
	{
		if (included == null)
			return false;
		if (!getMainType().equals("*") && !getMainType().equals(included.getMainType()))
			return false;
		return getSubType().equals("*") || getSubType().equals(included.getSubType());
	}

	public boolean equals(Object o)
	{
		return o instanceof MediaType && ((MediaType) o).name.equals(name);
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
