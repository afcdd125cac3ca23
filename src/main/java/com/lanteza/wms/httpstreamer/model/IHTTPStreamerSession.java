/*
 * Contract of one HTTP streaming session. It covers identity and client details, the stream
 * played, logging counters, activity and timeout state, stream domain checks, redirects, DVR info
 * and VOD transcoder indexes. Adapters and application contexts share it across the requests of
 * one client.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public interface IHTTPStreamerSession
{
	void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSessionInfo, IHTTPStreamerApplicationContext appContext);

	void addIOPerformance(IOPerformanceCounter ioCounter);

	void addIOPerformance2(IOPerformanceCounter ioCounter);

	void addStreamDomainStr(String streamDomainStr);

	void addStreamDomainStrs(List<String> streamNameList);

	void addUserHTTPHeaders(IHTTPResponse httpResp);

	boolean checkAndSetPlayLogged();

	void clearLoggingValues();

	void doSessionRedirect(IHTTPResponse httpRes);

	void doSessionRedirect(IHTTPResponse httpRes, String redirectURL, String contentType, int responseCode);

	void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	boolean getAndClearNotifyCreate();

	IApplicationInstance getAppInstance();

	ConnectionHolder getConnectionHolder();

	DvrSessionInfo getDvrSessionInfo();

	ElapsedTimer getElapsedTime();

	IOPerformanceCounter getIOPerformanceCounter();

	String getIpAddress();

	long getLastRequest();

	String getLiveStreamingPacketizer();

	Object getLock();

	long getPlayDuration();

	long getPlaySeek();

	long getPlayStart();

	String getQueryStr();

	String getRedirectSessionURL();

	String getReferrer();

	int getServerPort();

	String getSessionId();

	int getSessionProtocol();

	int getSessionType();

	IMediaStream getStream();

	String getStreamExt();

	String getStreamName();

	/**
	 * Stream name parts are stored and read back under a caller-chosen string key.
	 */
	HTTPStreamerStreamNameParts getStreamNameParts(String key);

	double getTimeRunningSeconds();

	IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex();

	<T extends IHTTPStreamerTranscoderVODDestinationIndex> Map<String,T> getTranscoderVODIndexDestinationsMap();

	List<String> getTranscoderVODIndexDestinationsOrder();

	TranscoderVODSession getTranscoderVODSession();

	String getUri();

	String getUserQueryStr();

	String getVODTranscodeNGRP();

	boolean isAcceptSession();

	boolean isActive();

	boolean isHTTPOrigin();

	boolean isRedirectSession();

	boolean isSecure();

	/**
	 * Both isTimeout and touch take timeNow from the caller, so they must be given the same time
	 * base.
	 */
	boolean isTimeout(long timeNow);

	boolean isValidStreamDomainStr(String streamPathStr);

	boolean isValidated();

	void lockRepeaterStreams(List<String> streamNames, String mediacasterType, String vhostName, String appInstName);

	void putFileInfo(String key, HTTPStreamerFileInfo fileInfo);

	void putStreamNameParts(String key, HTTPStreamerStreamNameParts streamNameParts);

	void rejectSession();

	void setActive(boolean isActive);

	void setAppInstance(IApplicationInstance appInstance);

	void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	void setHTTPOrigin(boolean isHTTPOrigin);

	void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	void setSessionId(String sessionId);

	void setSessionTimeout(int sessionTimeout);

	void setSessionType(int sessionType);

	void setStream(IMediaStream stream);

	void setStreamExt(String streamExt);

	void setStreamName(String streamName);

	void setTimeoutSession(boolean timeoutSession);

	void setVHost(IVHost vhost);

	void shutdown();

	void touch(long timeNow);

	void updateLoggingValues();

	String validStreamDomainToString();

	void setSecure(boolean isSecure);

	void setTranscoderVODSession(TranscoderVODSession transcoderVODSession);
}
