/*
 * Declares what server code can do with one connected client. It can accept, reject or redirect
 * the connection, call client functions and ping the client with asynchronous result callbacks,
 * and subscribe streams. It also reads or sets the access rights, Flash version facts, object
 * encoding, buffer and timing figures, and the client's virtual host and application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * A client connected over RTMP (or RTMPT) to an application instance.
 */
public interface IClient
{
	/**
	 * The accept overloads differ only in the description, which is given as none, a String or
	 * AMFData.
	 */
	public void acceptConnection();

	public void acceptConnection(String description);

	public void acceptConnection(AMFData description);

	public void addAcceptConnectionAttribute(String attr, AMFDataObj responseValue);

	public void addAcceptConnectionAttribute(String attr, String responseValue);

	/**
	 * The second form takes an IModuleCallResult for the asynchronous answer, plus any number of
	 * parameters.
	 */
	public void call(String funcName);

	public void call(String funcName, IModuleCallResult asyncCallResult, Object... params);

	public void clearFastPlaySettings();

	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribe(String streamName);

	public void fcUnSubscribeAll();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public int getBufferTime();

	/**
	 * ClientWorker uses this id to tag its error log lines.
	 */
	public int getClientId();

	public long getConnectTime();

	public String getDateStarted();

	public ElapsedTimer getElapsedTime();

	public FastPlaySettings getFastPlaySettings();

	public String getFlashVer();

	public int getIdleFrequency();

	public String getIp();

	public long getLastValidateTime();

	public int getLiveRepeaterCapabilities();

	public String getLiveStreamPacketizerList();

	public String getLiveStreamTranscoderList();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public int getObjectEncoding();

	public String getPageUrl();

	public long getPingRoundTripTime();

	/**
	 * ClientPingResults reads this per check: a value of 0 or less stops pending pings from
	 * expiring.
	 */
	public int getPingTimeout();

	public int getPlayStreamCount();

	public WMSProperties getProperties();

	public int getProtocol();

	public int getPublishStreamCount();

	public String getQueryStr();

	public RTPStream getRTPStream();

	public String getReferrer();

	public String getRepeaterOriginUrl();

	/**
	 * The audio, data and video response objects are looked up per media stream; getResponseAMFObj
	 * takes an int cid instead.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public ResponseFunctions getRespFunctions();

	public AMFObj getResponseAMFObj(int cid);

	public HostPort getServerHostPort();

	public String getSharedObjectReadAccess();

	public String getSharedObjectWriteAccess();

	public String getStreamAudioSampleAccess();

	/**
	 * The overloads add a file extension and then a flag that asks for directories to be made.
	 */
	public File getStreamFile(String streamName);

	public File getStreamFile(String streamName, String fileExt);

	public File getStreamFile(String streamName, String fileExt, boolean doMkDirs);

	public String getStreamReadAccess();

	public String getStreamType();

	public String getStreamVideoSampleAccess();

	public String getStreamWriteAccess();

	/**
	 * The running time comes as a string and, from getTimeRunningSeconds, as a double in seconds.
	 */
	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public String getUri();

	/**
	 * ClientWorker passes this host on to request parsing and function processing.
	 */
	public IVHost getVHost();

	public WOWZSession getWowzSession();

	public boolean isAcceptConnection();

	public boolean isAcceptConnectionSendClientId();

	public boolean isConnected();

	public boolean isEncrypted();

	public boolean isFlashMediaLiveEncoder();

	public boolean isFlashVersion10();

	public boolean isFlashVersion90115();

	public boolean isFlashVersionH264Capable();

	public boolean isLiveRepeater();

	/**
	 * These are boolean views beside the int that getObjectEncoding and setObjectEncoding handle.
	 */
	public boolean isObjectEncodingAMF0();

	public boolean isObjectEncodingAMF3();

	public boolean isSSL();

	public boolean isSecure();

	public boolean isSendCloseOnRejectConnection();

	public boolean isValidateFMLEConnections();

	/**
	 * The reject overloads take a status, a description as String or AMFData, or both.
	 */
	public void rejectConnection();

	public void rejectConnection(String status);

	public void rejectConnection(AMFData description);

	public void reparentClient(IVHost vhost);

	public void setAcceptConnection(boolean acceptConnection);

	public void setAcceptConnectionDescription(String value);

	public void setAcceptConnectionSendClientId(boolean acceptConnectionSendClientId);

	public void setBufferTime(int bufferTime);

	public void setFlashVer(String flashVer);

	public void setIdleFrequency(int frequency);

	public void setLastValidateTime(long lastValidateTime);

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	public void setLiveStreamPacketizerList(String packetizers);

	public void setLiveStreamTranscoderList(String transcoders);

	public void setObjectEncoding(int objectEncoding);

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection);

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	/**
	 * This is a flag setter, separate from shutdownClient, which takes no argument.
	 */
	public void setShutdownClient(boolean shuttingDown);

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public void setStreamReadAccess(String streamReadAccess);

	public void setStreamType(String streamType);

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public void setStreamWriteAccess(String streamWriteAccess);

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public void setWowzSession(WOWZSession wowzSession);

	public void shutdownClient();

	public int testFlashVersion(int[] rules);

	/**
	 * ClientWorker calls this after parsing each request and before running its functions.
	 */
	public void touch();

	/**
	 * The play and publish stream lists are raw, so callers cast their elements.
	 */
	public List getPlayStreams();

	public List getPublishStreams();

	public void rejectConnection(String status, String description);

	public void rejectConnection(String status, AMFData description);

	/**
	 * Each redirect overload adds one more item after the target: a status, then a description as
	 * String or AMFData.
	 */
	public void redirectConnection(String redirectTo);

	public void redirectConnection(String redirectTo, String status);

	public void redirectConnection(String redirectTo, String status, String description);

	public void redirectConnection(String redirectTo, String status, AMFData description);

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void setThreadContext();

	/**
	 * The IModulePingResult given here is the callback type that ClientPingResults later calls
	 * with the send time, ping id and validity.
	 */
	public int ping(IModulePingResult asyncPingResult);

	public ClientWriteListener getWriteListener();

	public void setAcceptConnectionObj(AMFData value);

	public void setAcceptConnectionExObj(AMFDataObj value);
}
