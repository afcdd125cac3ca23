// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

/**
 * An object as JSON, through Jackson: either an object to write, or received content to read as a
 * given class.
 */
public class JacksonRepresentation<T> extends OutputRepresentation
{
	private T object;
	private final Class<T> objectClass;
	private final Representation source;
	private ObjectMapper objectMapper;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
		this.objectClass = null;
		this.source = null;
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(source.getMediaType());
		this.objectClass = objectClass;
		this.source = source;
	}

	public ObjectMapper getObjectMapper()
	{
		if (objectMapper == null)
		{
			objectMapper = new ObjectMapper();
			objectMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return objectMapper;
	}

	/**
	 * The object, read from the received content on first use.
	 */
	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			try (InputStream in = source.getStream())
			{
				object = getObjectMapper().readValue(in, objectClass);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (object == null && source != null)
			source.write(outputStream);
		else
			getObjectMapper().writeValue(outputStream, object);
	}
}
