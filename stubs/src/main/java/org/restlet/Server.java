// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;

/**
 * A server connector: listens on an address and port for a protocol, through the helper that the Engine
 * has registered for that protocol, and hands each call to the next Restlet.
 */
public class Server extends Restlet
{
	private final Protocol protocol;
	private volatile String address;
	private final int port;
	private volatile Restlet next;
	private ConnectorHelper<Server> helper;

	public Server(Context context, Protocol protocol, String address, int port, Restlet next)
	{
		super(context == null ? new Context() : context);
		this.protocol = protocol;
		this.address = address;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (isStarted())
			return;
		// Unlike Restlet, whose engine only logs a warning when no connector supports the
		// protocol, this throws.
		ConnectorHelper<Server> created = Engine.getInstance().createHelper(this);
		if (created == null)
			throw new IllegalStateException("no server connector registered for " + protocol);
		created.start();
		helper = created;
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (helper != null)
			helper.stop();
		helper = null;
		super.stop();
	}

	@Override
	public void handle(Request request, Response response)
	{
		if (next == null)
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		else
			next.handle(request, response);
	}
}
