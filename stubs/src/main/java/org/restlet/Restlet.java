// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import org.restlet.data.Status;

/**
 * Something that handles calls. It starts itself on its first call if nobody started it before.
 */
public abstract class Restlet
{
	private volatile Context context;
	private volatile boolean started;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public boolean isStarted()
	{
		return started;
	}

	public synchronized void start() throws Exception
	{
		started = true;
	}

	public synchronized void stop() throws Exception
	{
		started = false;
	}

	public void handle(Request request, Response response)
	{
		// Unlike Restlet, this sets no thread-current response or context.
		if (!started)
		{
			try
			{
				start();
			}
			catch (Exception e)
			{
				response.setStatus(new Status(Status.SERVER_ERROR_INTERNAL, e));
			}
		}
	}
}
