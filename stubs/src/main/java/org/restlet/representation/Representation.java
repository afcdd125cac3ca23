// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;

/**
 * The content of a message: a media type, an optional disposition, and the bytes that write() produces.
 * Text is UTF-8.
 */
public abstract class Representation
{
	private volatile MediaType mediaType;
	private volatile Disposition disposition;

	protected Representation()
	{
	}

	protected Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Disposition getDisposition()
	{
		return disposition;
	}

	public void setDisposition(Disposition disposition)
	{
		this.disposition = disposition;
	}

	public abstract void write(OutputStream outputStream) throws IOException;

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	public String getText() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes);
		// The text is always decoded as UTF-8, while Restlet decodes with the representation's own
		// character set.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
