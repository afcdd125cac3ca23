// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/**
 * Runs beforeHandle(); on CONTINUE hands the call to the next Restlet, then runs afterHandle() (also on
 * SKIP); on STOP the call ends here.
 */
public class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		this(context, null);
	}

	public Filter(Context context, Restlet next)
	{
		super(context);
		this.next = next;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		if (next == null)
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "the filter has no next Restlet");
		else
			next.handle(request, response);
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		switch (beforeHandle(request, response))
		{
		case CONTINUE:
			// The result of doHandle is ignored, unlike Restlet, where anything but CONTINUE skips
			// afterHandle.
			doHandle(request, response);
			afterHandle(request, response);
			break;
		case SKIP:
			afterHandle(request, response);
			break;
		default:
			break;
		}
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (next != null)
			next.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (next != null)
			next.stop();
		super.stop();
	}
}
