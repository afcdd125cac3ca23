/*
 * Contract for one push from this server. init takes the application instance, the source stream
 * and its name, and both the resolved and unresolved push map; connect, disconnect and
 * resetConnection then drive the link. Implementations expose counts of attempted, retried and
 * failed messages and the destination settings. createPushPublishSession makes the session object
 * that stands for a running push.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

/**
 * A push publisher: sends one stream of this server to another server (RTMP, RTP, HLS, HDS or DASH).
 */
public interface IPushPublish
{
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> resolvedPushPublishMap, HashMap<String, String> unresolvedPushPublishMap, boolean pushPublishStreamDebug);
	public void connect();
	public void disconnect();
	public void resetConnection();
	public Boolean isConnected();
	public long getMessagesAttemptedCount();
	public long getMessagesRetriedCount();
	public long getMessagesFailedCount();
	public String getContextStr();
	public WMSProperties getProperties();
	public String getSrcStreamName();
	public void setSrcStreamName(String srcStreamName);
	public String getDstStreamName();
	public void setDstStreamName(String dstStreamName);
	public void setStreamName(String srcStreamName);
	public String getHostname();
	public void setHost(String hostName);
	public void setHostname(String hostName);
	public void setDebugLog(boolean enabled);
	public int getPort();
	public void setPort(int port);
	/**
	 * setPort has int and String overloads; setMapFileIndex takes only a String, yet both getters
	 * return int.
	 */
	public void setPort(String port);
	public int getMapFileIndex();
	public void setMapFileIndex(String index);
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getPushPublishType();
	public IPushPublishSession createPushPublishSession();
	public IMediaStream getSrcStream();
	public void setSrcStream(IMediaStream stream);
}
