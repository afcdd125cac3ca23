// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.util.Series;

/**
 * A URI reference: scheme, authority, path and query, kept in their encoded form. The base reference
 * marks the part of the path that the routers have already matched.
 */
public class Reference
{
	private final String scheme;
	private final String authority;
	private final String path;
	private final String query;
	private Reference baseRef;

	public Reference(String uri)
	{
		String rest = uri;
		int hash = rest.indexOf('#');
		if (hash >= 0)
			rest = rest.substring(0, hash);
		int question = rest.indexOf('?');
		query = question < 0 ? null : rest.substring(question + 1);
		if (question >= 0)
			rest = rest.substring(0, question);
		int colon = rest.indexOf("://");
		if (colon > 0)
		{
			scheme = rest.substring(0, colon);
			rest = rest.substring(colon + 3);
			int slash = rest.indexOf('/');
			authority = slash < 0 ? rest : rest.substring(0, slash);
			path = slash < 0 ? "" : rest.substring(slash);
		}
		else
		{
			scheme = null;
			authority = null;
			path = rest;
		}
	}

	public String getScheme()
	{
		return scheme;
	}

	/**
	 * The "host:port" part.
	 */
	public String getAuthority()
	{
		return authority;
	}

	/**
	 * scheme://authority, decoded if asked.
	 */
	public String getHostIdentifier(boolean decode)
	{
		if (scheme == null)
			return null;
		String identifier = scheme + "://" + authority;
		return decode ? decode(identifier) : identifier;
	}

	public String getPath()
	{
		return path;
	}

	public String getPath(boolean decode)
	{
		return decode ? decode(path) : path;
	}

	public String getQuery()
	{
		return query;
	}

	public String getQuery(boolean decode)
	{
		return decode ? decode(query) : query;
	}

	/**
	 * The query's name=value pairs, decoded.
	 */
	public Series<Parameter> getQueryAsForm()
	{
		Series<Parameter> form = new Series<Parameter>(Parameter.class);
		if (query == null || query.isEmpty())
			return form;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			form.add(decode(name.replace('+', ' ')), eq < 0 ? null : decode(pair.substring(eq + 1).replace('+', ' ')));
		}
		return form;
	}

	public Reference getBaseRef()
	{
		return baseRef;
	}

	public void setBaseRef(Reference baseRef)
	{
		this.baseRef = baseRef;
	}

	/**
	 * The encoded path after the base reference's path (the whole path when there is no base).
	 */
	public String getRemainingPart()
	{
		String basePath = baseRef == null ? "" : baseRef.getPath();
		return path.startsWith(basePath) ? path.substring(basePath.length()) : path;
	}

	/**
	 * Decodes %xx escapes (UTF-8); a '+' stays as it is.
	 */
	public static String decode(String text)
	{
		// A '+' is left as it is here, while Restlet's decode goes through java.net.URLDecoder,
		// which turns it into a space.
		if (text == null || text.indexOf('%') < 0)
			return text;
		StringBuilder decoded = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0)
			{
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			decoded.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).append(c);
			bytes.reset();
		}
		return decoded.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
	}

	public String toString()
	{
		return (scheme == null ? "" : scheme + "://" + authority) + path + (query == null ? "" : "?" + query);
	}
}
