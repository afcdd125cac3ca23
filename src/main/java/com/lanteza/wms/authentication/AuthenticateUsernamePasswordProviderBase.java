/*
 * Implements the three context setters of the username and password provider, storing each in a
 * protected field, and leaves getPassword and userExists to subclasses.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
