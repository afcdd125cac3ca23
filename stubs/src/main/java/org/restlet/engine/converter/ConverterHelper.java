// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.engine.converter;

import java.io.IOException;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * Converts between objects and representations of some media types.
 */
public abstract class ConverterHelper
{
	/**
	 * The media types this converter reads and writes, the one it prefers first.
	 */
	public abstract List<MediaType> getMediaTypes();

	public abstract <T> T toObject(Representation source, Class<T> target) throws IOException;

	public abstract Representation toRepresentation(Object source, MediaType target) throws IOException;
}
