// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

/**
 * The servers of a component; each one added hands its calls to the component.
 */
public class ServerList extends CopyOnWriteArrayList<Server>
{
	private static final long serialVersionUID = 1L;

	private final transient Restlet next;

	public ServerList(Restlet next)
	{
		this.next = next;
	}

	public Server add(Protocol protocol, int port)
	{
		// Each server gets a new Context here, unlike Restlet, which gives it a child of the
		// component's context.
		Server server = new Server(new Context(), protocol, null, port, next);
		add(server);
		return server;
	}
}
