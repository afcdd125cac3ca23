// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;

/**
 * Turns failures into statuses, and error statuses into the entity sent back.
 */
public class StatusService
{
	/**
	 * The entity of an error response; by default the status as plain text.
	 */
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return new StringRepresentation(status.toString(), MediaType.TEXT_PLAIN);
	}

	/**
	 * The status of a failure: a ResourceException's own status, else an internal server error.
	 */
	public Status getStatus(Throwable throwable, Request request, Response response)
	{
		if (throwable instanceof ResourceException)
			return ((ResourceException) throwable).getStatus();
		return new Status(Status.SERVER_ERROR_INTERNAL, throwable);
	}
}
