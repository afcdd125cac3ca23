/*
 * Holds the common state of a push-publish session (type, implementation, stream, profile) through
 * plain accessors. getContextStr builds a log prefix from the profile and, when present, the
 * implementation's own context string.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;	
	
	public int getType()
	{
		return type;
	}
	
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getContextStr()
	{
		String ret = Base64.getChars(99 + 64, "") + profile;
		// With no implementation set, the context holds only the profile part.
		if (pushPublishImpl != null)
		{
			ret += " " + pushPublishImpl.getContextStr();
		}
		
		return ret;
	}

}
