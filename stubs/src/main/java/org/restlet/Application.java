// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.service.StatusService;

/**
 * A set of resources behind one inbound root, created on start by createInboundRoot(). Errors of a call
 * get their entity from the status service (when it fails, the status stays without one). A "media" query
 * parameter (json or xml) stands for an Accept header, so a client can pick the answer's format in the URI.
 */
public class Application extends Restlet
{
	private static final Logger logger = Logger.getLogger(Application.class.getName());
	private static final ThreadLocal<Application> current = new ThreadLocal<Application>();

	private String name;
	private String description;
	private String owner;
	private String author;
	private volatile StatusService statusService = new StatusService();
	private volatile Restlet inboundRoot;

	public Application()
	{
		this(null);
	}

	public Application(Context context)
	{
		super(context);
	}

	/**
	 * The application handling the current thread's call.
	 */
	public static Application getCurrent()
	{
		return current.get();
	}

	public Restlet createInboundRoot()
	{
		return null;
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (isStarted())
			return;
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		if (inboundRoot != null)
			inboundRoot.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (inboundRoot != null)
			inboundRoot.stop();
		super.stop();
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		Application previous = current.get();
		current.set(this);
		try
		{
			tunnelMediaType(request);
			if (inboundRoot == null)
				response.setStatus(Status.SERVER_ERROR_INTERNAL, "no inbound root");
			else
				inboundRoot.handle(request, response);
		}
		catch (Throwable t)
		{
			logger.log(Level.WARNING, "call " + request + " failed", t);
			response.setStatus(statusService.getStatus(t, request, response));
		}
		finally
		{
			if (previous == null)
				current.remove();
			else
				current.set(previous);
		}
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			// as Restlet's status filter: a status service that fails leaves the status without a custom entity
			try
			{
				response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
			}
			catch (RuntimeException e)
			{
				logger.log(Level.WARNING, "Unable to get the custom status representation", e);
			}
		}
	}

	private final void tunnelMediaType(Request request)
	{
		Reference ref = request.getResourceRef();
		if (ref == null || ref.getQuery() == null)
			return;
		String media = ref.getQueryAsForm().getFirstValue("media");
		if (media == null)
			return;
		MediaType type = "json".equalsIgnoreCase(media) ? MediaType.APPLICATION_JSON : "xml".equalsIgnoreCase(media) ? MediaType.APPLICATION_XML : MediaType.valueOf(media.contains("/") ? media : null);
		if (type != null)
			request.getClientInfo().parseAccept(type.getName());
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}
}
