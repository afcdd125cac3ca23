package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Logs an RTMP push in at its destination: adds the credentials to the connect query string and answers
 * the destination's challenge in the connect response.
 */
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);
	public PushPublishRTMP getPublisher();
	public String getUserName();
	public void setUserName(String userName);
	public String getPassword();
	public void setPassword(String password);
	/**
	 * Receives the query string already joined from connectionQueryStr and the connect append, and
	 * returns the string actually sent.
	 */
	public String addAuthQueryString(String queryString);
	/**
	 * Called for every connect response that has an info object, before its code is checked.
	 */
	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
