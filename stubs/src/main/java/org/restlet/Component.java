// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

/**
 * Servers and the host that routes their calls to the attached applications.
 */
public class Component extends Restlet
{
	private final ServerList servers = new ServerList(this);
	private final VirtualHost defaultHost = new VirtualHost(new Context());

	public Component()
	{
		super(new Context());
	}

	public ServerList getServers()
	{
		return servers;
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	/**
	 * Starts the host (so the applications build their routes) and then the servers; a server whose port
	 * is taken throws java.net.BindException.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		defaultHost.start();
		for (Server server : servers)
			server.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		defaultHost.stop();
		super.stop();
	}

	@Override
	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}
}
