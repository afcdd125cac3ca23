// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

/**
 * An object as XML, through XStream (which reads the XStream annotations of the object's class): either
 * an object to write, or received content to read as a given class. Reading only admits the types the
 * caller allows on getXstream().
 */
public class XstreamRepresentation<T> extends OutputRepresentation
{
	private T object;
	private final Class<T> objectClass;
	private final Representation source;
	private XStream xstream;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		this.objectClass = null;
		this.source = null;
	}

	public XstreamRepresentation(Representation source, Class<T> objectClass)
	{
		super(source.getMediaType());
		this.objectClass = objectClass;
		this.source = source;
	}

	public XStream getXstream()
	{
		if (xstream == null)
		{
			// This always uses the XML driver, while Restlet's picks a JSON driver when the media
			// type is JSON.
			xstream = new XStream();
			if (objectClass != null)
				xstream.processAnnotations(objectClass);
			else if (object != null)
				xstream.processAnnotations(object.getClass());
		}
		return xstream;
	}

	/**
	 * The object, read from the received content on first use.
	 */
	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			try (InputStream in = source.getStream())
			{
				object = (T) getXstream().fromXML(in);
			}
			catch (XStreamException | ClassCastException e)
			{
				throw new IOException("cannot read " + objectClass.getName() + " from XML", e);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (object == null && source != null)
		{
			source.write(outputStream);
			return;
		}
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		try
		{
			getXstream().toXML(object, writer);
		}
		catch (XStreamException e)
		{
			throw new IOException("cannot write " + object.getClass().getName() + " as XML", e);
		}
		writer.flush();
	}
}
