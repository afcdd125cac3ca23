// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.Status;

/**
 * A call's response: status, entity, and the challenges sent to an unauthenticated client.
 */
public class Response extends Message
{
	private final Request request;
	private volatile Status status = Status.SUCCESS_OK;
	private final List<ChallengeRequest> challengeRequests = new CopyOnWriteArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = new Status(status, description);
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}

	public String toString()
	{
		return String.valueOf(status);
	}
}
