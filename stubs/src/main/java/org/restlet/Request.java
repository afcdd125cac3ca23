// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;

/**
 * A call's request: method, target reference (and the host and original references), client, credentials.
 */
public class Request extends Message
{
	private volatile Method method;
	private volatile Reference resourceRef;
	private volatile Reference originalRef;
	private volatile Reference hostRef;
	private volatile Protocol protocol;
	private volatile ChallengeResponse challengeResponse;
	private final ClientInfo clientInfo = new ClientInfo();

	public Request()
	{
	}

	public Request(Method method, String resourceUri)
	{
		this(method, new Reference(resourceUri));
	}

	public Request(Method method, Reference resourceRef)
	{
		this.method = method;
		this.resourceRef = resourceRef;
	}

	public Method getMethod()
	{
		return method;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	public void setOriginalRef(Reference originalRef)
	{
		this.originalRef = originalRef;
	}

	public Reference getHostRef()
	{
		return hostRef;
	}

	public void setHostRef(Reference hostRef)
	{
		this.hostRef = hostRef;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public String toString()
	{
		return method + " " + resourceRef;
	}
}
