// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * A failed call, with its status.
 */
public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		this(status, (Throwable) null);
	}

	public ResourceException(Status status, String description)
	{
		this(new Status(status, description));
	}

	public ResourceException(Status status, Throwable cause)
	{
		super(status.getDescription() == null ? status.toString() : status.getDescription(), cause);
		this.status = status;
	}

	public ResourceException(int code)
	{
		this(Status.valueOf(code));
	}

	public ResourceException(Throwable cause)
	{
		this(new Status(Status.SERVER_ERROR_INTERNAL, cause), cause);
	}

	public Status getStatus()
	{
		return status;
	}

	public String toString()
	{
		return getClass().getName() + ": " + status;
	}
}
