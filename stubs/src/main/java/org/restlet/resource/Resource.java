// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.resource;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.restlet.util.Series;

/**
 * What server and client resources share: the current request and response and shortcuts into them.
 */
public abstract class Resource
{
	private static final Logger logger = Logger.getLogger(Resource.class.getName());

	private volatile Context context;
	private volatile Request request;
	private volatile Response response;

	/**
	 * Binds the resource to a call and runs doInit(); a failure there becomes the response status.
	 */
	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
		try
		{
			doInit();
		}
		catch (Throwable t)
		{
			doCatch(t);
		}
	}

	/**
	 * Ends the call's use of the resource; runs doRelease().
	 */
	public void release()
	{
		try
		{
			doRelease();
		}
		catch (Throwable t)
		{
			doCatch(t);
		}
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	/**
	 * Sets the status for a failure, as the application's status service sees it.
	 */
	protected void doCatch(Throwable throwable)
	{
		Application application = getApplication();
		if (!(throwable instanceof ResourceException))
			logger.log(Level.WARNING, "resource " + getClass().getName() + " failed on " + request, throwable);
		StatusService service = application == null || application.getStatusService() == null ? new StatusService() : application.getStatusService();
		setStatus(service.getStatus(throwable, request, response));
	}

	public Application getApplication()
	{
		return Application.getCurrent();
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	public Representation getRequestEntity()
	{
		return request == null ? null : request.getEntity();
	}

	public Method getMethod()
	{
		return request == null ? null : request.getMethod();
	}

	public Reference getReference()
	{
		return request == null ? null : request.getResourceRef();
	}

	public ClientInfo getClientInfo()
	{
		return request == null ? null : request.getClientInfo();
	}

	/**
	 * The decoded parameters of the request's query.
	 */
	public Series<Parameter> getQuery()
	{
		return getReference() == null ? new Series<Parameter>(Parameter.class) : getReference().getQueryAsForm();
	}

	/**
	 * The response status; null while the resource has no response.
	 */
	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	/**
	 * Sets the response status; a resource used outside a call gets a response of its own to hold it.
	 */
	public void setStatus(Status status)
	{
		if (response == null)
			response = new Response(request);
		response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		setStatus(new Status(status, description));
	}
}
