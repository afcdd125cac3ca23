// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.jackson;

import java.io.IOException;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.representation.Representation;

/**
 * Converts objects to and from JSON through Jackson.
 */
public class JacksonConverter extends ConverterHelper
{
	@Override
	public List<MediaType> getMediaTypes()
	{
		return List.of(MediaType.APPLICATION_JSON);
	}

	@Override
	public <T> T toObject(Representation source, Class<T> target) throws IOException
	{
		return new JacksonRepresentation<T>(source, target).getObject();
	}

	@Override
	public Representation toRepresentation(Object source, MediaType target) throws IOException
	{
		JacksonRepresentation<Object> representation = new JacksonRepresentation<Object>(source);
		if (target != null)
			representation.setMediaType(target);
		return representation;
	}
}
