// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Server;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.representation.Representation;

/**
 * The registry of server connector helpers and converters (callers may reorder or replace them; the
 * first that fits wins).
 */
public class Engine
{
	private static final Engine instance = new Engine();

	private final List<ConnectorHelper<Server>> registeredServers = new CopyOnWriteArrayList<ConnectorHelper<Server>>();
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<ConverterHelper>();

	private Engine()
	{
		registeredServers.add(new HttpServerHelper(null));
		registeredServers.add(new HttpsServerHelper(null));
		registeredConverters.add(new JacksonConverter());
	}

	public static Engine getInstance()
	{
		return instance;
	}

	public List<ConnectorHelper<Server>> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<ConverterHelper> getRegisteredConverters()
	{
		return registeredConverters;
	}

	/**
	 * A new helper for the server, of the first registered class that supports its protocol; null if none.
	 */
	@SuppressWarnings("unchecked")
	public ConnectorHelper<Server> createHelper(Server server) throws ReflectiveOperationException
	{
		for (ConnectorHelper<Server> prototype : registeredServers)
		{
			if (prototype.getProtocols().contains(server.getProtocol()))
				return prototype.getClass().getConstructor(Server.class).newInstance(server);
		}
		return null;
	}

	/**
	 * Reads the content as the class, with the first converter for its media type.
	 */
	public <T> T toObject(Representation source, Class<T> target) throws IOException
	{
		for (ConverterHelper converter : registeredConverters)
		{
			for (MediaType type : converter.getMediaTypes())
			{
				if (type.includes(source.getMediaType()))
					return converter.toObject(source, target);
			}
		}
		throw new IOException("no converter reads " + source.getMediaType() + " as " + target.getName());
	}

	/**
	 * Writes the object in the media type the client prefers among those the converters write; with no
	 * client, in the first converter's first type.
	 */
	public Representation toRepresentation(Object source, ClientInfo client) throws IOException
	{
		List<MediaType> types = new ArrayList<MediaType>();
		for (ConverterHelper converter : registeredConverters)
			types.addAll(converter.getMediaTypes());
		MediaType preferred = client == null ? (types.isEmpty() ? null : types.get(0)) : client.getPreferredMediaType(types);
		for (ConverterHelper converter : registeredConverters)
		{
			if (converter.getMediaTypes().contains(preferred))
				return converter.toRepresentation(source, preferred);
		}
		throw new IOException("no converter writes " + source.getClass().getName() + (client == null ? "" : " in a media type the client accepts"));
	}
}
