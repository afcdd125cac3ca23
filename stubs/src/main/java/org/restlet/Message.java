// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.MediaType;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

/**
 * What requests and responses share: attributes, entity, date, and the extra HTTP headers, which are kept
 * as a Series of Header in the attribute named HEADERS_ATTRIBUTE.
 */
public abstract class Message
{
	public static final String HEADERS_ATTRIBUTE = "org.restlet.http.headers";

	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private volatile Representation entity;
	private volatile Date date;

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	@SuppressWarnings("unchecked")
	public Series<Header> getHeaders()
	{
		Object headers = attributes.get(HEADERS_ATTRIBUTE);
		if (headers == null)
		{
			attributes.putIfAbsent(HEADERS_ATTRIBUTE, new Series<Header>(Header.class));
			headers = attributes.get(HEADERS_ATTRIBUTE);
		}
		return (Series<Header>) headers;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String value, MediaType mediaType)
	{
		setEntity(new StringRepresentation(value, mediaType));
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}
}
