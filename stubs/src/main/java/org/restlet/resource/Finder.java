// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/**
 * Creates a new instance of a ServerResource class for each call and lets it answer.
 */
public class Finder extends Restlet
{
	private final Class<?> targetClass;

	public Finder(Context context, Class<?> targetClass)
	{
		super(context);
		this.targetClass = targetClass;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public ServerResource create(Request request, Response response) throws ReflectiveOperationException
	{
		return (ServerResource) targetClass.getDeclaredConstructor().newInstance();
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		ServerResource resource;
		try
		{
			resource = create(request, response);
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			response.setStatus(new Status(Status.SERVER_ERROR_INTERNAL, e));
			return;
		}
		resource.init(getContext(), request, response);
		if (response.getStatus().isSuccess())
			resource.handle();
		resource.release();
	}
}
