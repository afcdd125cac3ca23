// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/**
 * Content held as bytes, e.g. a received HTTP body.
 */
public class ByteArrayRepresentation extends Representation
{
	private final byte[] bytes;

	public ByteArrayRepresentation(byte[] bytes, MediaType mediaType)
	{
		super(mediaType);
		this.bytes = bytes;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		outputStream.write(bytes);
	}
}
