/*
 * Contract of a virtual host, which loads and shuts down applications by name, tracks clients by
 * integer id, and owns the thread pools, the IO scheduler and the UDP transport manager. It also
 * carries the per-host lists of media readers, writers, packetizers, transcoders, DVR recorders
 * and media casters. Listeners for acceptors, applications and idle workers are registered with
 * add methods and dropped with the matching remove methods. Timeouts, idle frequencies, pool sizes
 * and pending-byte limits are exposed as getter and setter pairs. init takes the home path, and
 * shutdown and shutdownApplication end the host or one application.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	/**
	 * Content type codes for audio and video, kept as plain ints; getMediaReaderContentType also
	 * answers an int for a stream extension.
	 */
	public static final int CONTENTTYPE_AUDIO = 0x08;
	public static final int CONTENTTYPE_VIDEO = 0x09;

	/**
	 * Each add method here registers a callback that the matching remove method further down
	 * unregisters; IAcceptorNotify receives the host port and a raw map on acceptor create and
	 * destroy.
	 */
	public void addAcceptorListener(IAcceptorNotify notify);

	public void addApplicationListener(IApplicationNotify notify);

	public void addIdleWorkerListener(IIdleWorkerNotify notify);

	/**
	 * Adds a stream to the host's startup streams, which startStartupStreams and
	 * stopStartupStreams act on after the delay from setStartupStreamsDelayTime.
	 */
	public void addStartupStream(StartupStream startupStream);

	public IApplication getApplication(String appName);

	public List<String> getApplicationFolderNames();

	/**
	 * A java.util.concurrent ReadWriteLock, since WMSReadWriteLock extends that interface, so
	 * callers take readLock() or writeLock() from it.
	 */
	public WMSReadWriteLock getApplicationLock();

	/**
	 * Raw List, unlike the typed getApplicationFolderNames, so callers must cast its elements.
	 */
	public List getApplicationNames();

	public int getApplicationTimeout();

	public AuthenticationList getAuthenticationList();

	public CEACaptionConversionContext getCEACaptionConversionContext();

	public IClient getClient(int clientId);

	/**
	 * Overload with a create flag, beside getClient(int) which takes no such choice.
	 */
	public IClient getClient(int clientId, boolean create);

	public int getClientIdleFrequency();

	public int getClientTimeout();

	/**
	 * Two kinds of counter: the overall ConnectionCounter, and a ConnectionCounterSimple chosen by
	 * an int connection type.
	 */
	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public int getConnectionLimit();

	public int getCoreTransportPoolSize();

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public Properties getDynamicLogProperties();

	public int getFileIOPoolSize();

	/**
	 * HTTP streamer adapters are stored with putHTTPStreamerAdapter and looked up here by the same
	 * adapter id.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId);

	public HTTPStreamerContext getHTTPStreamerContext();

	public HTTPStreamerList getHTTPStreamerList();

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();

	/**
	 * Three pools are exposed (handler, transport and general); setCoreHandlerPoolSize and
	 * setCoreTransportPoolSize size the first two, but only the transport size has a getter.
	 */
	public ThreadPool getHandlerThreadPool();

	public String getHomePath();

	public HostPortList getHostPortsList();

	public IOScheduler getIOScheduler();

	public int getIdleCheckFrequency();

	public int getIdleMinimumWaitTime();

	public IdleWorkersUtil getIdleWorkers();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * IO performance counters, either overall or for one performance type given as an int.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int ioPerformanceType);

	public int getKeepAliveTimeout();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public ILiveStreamRecordManager getLiveStreamRecordManager();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public WMSProperties getManagerProperties();

	public int getMaximumPendingReadBytes();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public MediaCasterList getMediaCasterList();

	public MediaCasterSettings getMediaCasterSettings();

	public int getMediaReaderContentType(String streamExt);

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();

	public String getName();

	public HostPortConfig getNetConnectionHostPortConfig();

	public int getNetConnectionIdleFrequency();

	/**
	 * Source of net connection ids, one per call.
	 */
	public int getNextNetConnectionId();

	public int getPingTimeout();

	public WMSProperties getProperties();

	public PushPublishContext getPushPublishContext();

	public RTPContext getRTPContext();

	/**
	 * Incoming and outgoing RTP traffic have separate UDP datagram settings.
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public int getRTPIdleFrequency();

	public IVHostRTSPRequestValidator getRTSPRequestValidator();

	public int getStartupStreamsDelayTime();

	public StreamList getStreamTypes();

	public ThreadPool getThreadPool();

	/**
	 * Uptime in fractional seconds.
	 */
	public double getTimeRunningSeconds();

	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	public ThreadPool getTransportThreadPool();

	public UDPTransportManager getUDPTransportManager();

	public int getUnidentifiedSessionTimeout();

	public int getValidationFrequency();

	/**
	 * Takes the host's home path, which getHomePath returns later.
	 */
	public void init(String homePath);

	public boolean isApplicationLoaded(String appName);

	public boolean isShuttingDown();

	public boolean isStartStarupStreams();

	public void killClient(int clientId);

	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter);

	public void removeAcceptorListener(IAcceptorNotify notify);

	public void removeApplicationListener(IApplicationNotify notify);

	public void removeClient(int clientId);

	public void removeIdleWorkerListener(IIdleWorkerNotify notify);

	public void setAdminInterfaceHostPort(HostPort hp);

	public void setApplicationTimeout(int applicationTimeout);

	public void setClientIdleFrequency(int clientIdleFrequency);

	public void setClientTimeout(int clientTimeout);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public void setFileIOPoolSize(int fileIOPoolSize);

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	/**
	 * Sets the idle worker count; getIdleWorkers gives the IdleWorkersUtil, and the idle check
	 * frequency and minimum wait time are set separately.
	 */
	public void setIdleWorkerCount(int idleWorkerCount);

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	public void setPingTimeout(int pingTimeout);

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public void setStartStarupStreams(boolean startStartupStreams);

	public void setStartupStreamsDelayTime(int startupStreamsDelayTime);

	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);

	public void setValidationFrequency(int validationFrequency);

	public void shutdown();

	public void shutdownApplication(String appName);

	/**
	 * Overload that adds a deleteFiles flag to shutdownApplication(String).
	 */
	public void shutdownApplication(String appName, boolean deleteFiles);

	public boolean startApplicationInstance(String appName);

	/**
	 * Starts an instance by application and instance name, or by application name alone, and
	 * reports the outcome as a boolean.
	 */
	public boolean startApplicationInstance(String appName, String applInstName);

	public void startStartupStreams();

	public void stopStartupStreams();

	public void updateLoggingDuration();
}
