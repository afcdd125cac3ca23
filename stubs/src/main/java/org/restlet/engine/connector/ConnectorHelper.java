// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.engine.connector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Restlet;
import org.restlet.data.Protocol;

/**
 * The code that does a connector's work for some protocols. The Engine keeps one prototype per helper
 * class (made with a null connector) and makes a new one for each connector.
 */
public abstract class ConnectorHelper<T extends Restlet>
{
	private final T helped;
	private final List<Protocol> protocols = new CopyOnWriteArrayList<Protocol>();

	public ConnectorHelper(T helped)
	{
		this.helped = helped;
	}

	public T getHelped()
	{
		return helped;
	}

	public List<Protocol> getProtocols()
	{
		return protocols;
	}

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;
}
