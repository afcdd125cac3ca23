/*
 * Declares, as signatures only, the operations a running application instance exposes; the type
 * keeps no state of its own. Listener add and remove methods cover clients, DVR recorders and
 * stream managers, HTTP sessions, packetizers, transcoders, media casters, readers, writers,
 * streams, modules, push publishing, RTP and shared objects. Notify methods take the object whose
 * lifecycle is being reported, and most also take the stream or stream name it concerns. Most
 * settings come as get and set pairs, and several lookups are overloaded by protocol id, by name,
 * or by both.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A running instance of an application: its clients, streams, modules, shared objects and settings.
 */
public interface IApplicationInstance
{
	/**
	 * Most add...Listener methods in this interface have a remove...Listener counterpart further
	 * down that takes the same listener type.
	 */
	public void addClientListener(IClientNotify listener);

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener);

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener);

	public void addHTTPListener(IHTTPSessionNotify listener);

	/**
	 * Takes the session object itself, whereas addHTTPListener just above takes an observer of
	 * sessions; removeHTTPStreamerSession is the counterpart of this method.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session);

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener);

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener);

	public void addMediaCasterListener(IMediaCasterNotify listener);

	/**
	 * Overload for the IMediaCasterNotify2 type, chosen by the argument's static type; an object
	 * that implements both notify interfaces must be cast to one of them, or the call will not
	 * compile.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener);

	public void addMediaReaderListener(IMediaReaderActionNotify listener);

	public void addMediaStreamListener(IMediaStreamNotify listener);

	public void addMediaWriterListener(IMediaWriterActionNotify listener);

	public void addModuleListener(IModuleNotify listener);

	/**
	 * Associates a stream with a name; removePlayStreamByName takes only the stream, and the play
	 * stream count, map and list getters take or return names as String.
	 */
	public void addPlayStreamByName(IMediaStream stream, String name);

	public void addPublisher(Publisher publisher);

	/**
	 * Associates a push publish session with a stream; getPushPublishSessions(IMediaStream) and
	 * removePushPublishSessions work from the stream alone.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession);

	public void addPushPublishSessionListener(IPushPublishSessionNotify pushPublishSessionListener);

	/**
	 * The all-ports form and the two-int range form pair with isRTPIncomingDatagramPortValid,
	 * which checks one port. DatagramPortRange in this package treats both bounds as inclusive, so
	 * 5000 to 5001 admits two ports there.
	 */
	public void addRTPIncomingDatagramPortAll();

	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd);

	public void addRTPListener(IRTPSessionNotify listener);

	public void addRTPSession(RTPSession session);

	/**
	 * The boolean picks between persistent and non-persistent shared objects, and
	 * getSharedObjects(boolean) and removeSharedObjectListener take the same flag.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject);

	/**
	 * There are three overloads: a client list without params, a client list with varargs params,
	 * and a form with no client list. A call broadcastMsg(list, "m") fits both of the first two,
	 * and Java prefers the fixed-arity one, this overload.
	 */
	public void broadcastMsg(List<IClient> clients, String methodName);

	public void broadcastMsg(List<IClient> clients, String methodName, Object ... params);

	public void broadcastMsg(String methodName, Object ... params);

	/**
	 * Each containment check takes a name. The matching get...List methods return one String
	 * rather than a collection, and the set...List methods take one String.
	 */
	public boolean containsDvrRecorder(String name);

	public boolean containsHTTPStreamer(String streamerName);

	public boolean containsLiveStreamPacketizer(String name);

	public boolean containsLiveStreamTranscoder(String name);

	/**
	 * Storage getters come in Dir and Path pairs for StreamStorage, RsoStorage and StreamKey, and
	 * only the Dir forms have setters; decodeStorageDir turns one storage dir string into another.
	 */
	public String decodeStorageDir(String storageDir);

	/**
	 * Read back as an array; it can be written either as an array through setAllowDomains or from
	 * a single string through parseAllowDomains.
	 */
	public String[] getAllowDomains();

	public IApplication getApplication();

	public int getApplicationInstanceTouchTimeout();

	public int getApplicationTimeout();

	/**
	 * Both lookups take a plain int, one named as an index and the other as a client id, so
	 * passing one where the other belongs compiles without warning.
	 */
	public IClient getClient(int index);

	public IClient getClientById(int clientId);

	/**
	 * The total has its own incClientCountTotal further down, while the current count has no
	 * setter in this interface.
	 */
	public int getClientCount();

	public int getClientCountTotal();

	public int getClientIdleFrequency();

	public List<IClient> getClients();

	/**
	 * The client list's lock is a WMSReadWriteLock from the backport concurrency package, and it
	 * is handed out here to callers.
	 */
	public WMSReadWriteLock getClientsLockObj();

	/**
	 * With no argument this returns the ConnectionCounter; with an int type it returns a
	 * ConnectionCounterSimple, the same split IApplication makes.
	 */
	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public String getContextStr();

	public String getDateStarted();

	public DvrApplicationContext getDvrApplicationContext();

	public WMSProperties getDvrProperties();

	public String getDvrRecorderList();

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);

	public String getHTTPStreamerList();

	public WMSProperties getHTTPStreamerProperties();

	/**
	 * There are four count overloads: all, by protocol and name, by name, and by protocol. The int
	 * and String single-argument forms differ only in type, so 3 and "3" reach different
	 * overloads.
	 */
	public int getHTTPStreamerSessionCount();

	public int getHTTPStreamerSessionCount(int protocol, String name);

	public int getHTTPStreamerSessionCount(String name);

	public int getHTTPStreamerSessionCount(int protocol);

	/**
	 * Counts are boxed as Integer. Map.get on an absent name gives null, and unboxing that null
	 * into an int throws NullPointerException; the play stream and RTP session count maps behave
	 * the same.
	 */
	public Map<String,Integer> getHTTPStreamerSessionCountsByName(int protocol);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name);

	/**
	 * The name is spelled IO here but Io on IApplication, so the two counter getters are separate
	 * methods and neither name works on the other interface.
	 */
	public IOPerformanceCounter getIOPerformanceCounter();

	public IOPerformanceCounter getIOPerformanceCounter(int connectionType);

	public long getLastTouchTime();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public String getLiveStreamPacketizerList();

	public WMSProperties getLiveStreamPacketizerProperties();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	public String getLiveStreamTranscoderList();

	public WMSProperties getManagerProperties();

	public int getMaxStorageDirDepth();

	public int getMaximumPendingReadBytes();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public List<MediaCacheSourceFilter> getMediaCacheFilters();

	public WMSProperties getMediaCasterProperties();

	/**
	 * Media caster streams are read here as a MediaCasterStreamMap, and they are started, stopped
	 * and reset by name through the methods near the end.
	 */
	public MediaCasterStreamMap getMediaCasterStreams();

	/**
	 * The media list provider, stream file mapper, stream name alias provider and media caster
	 * validator each have a matching setter further down.
	 */
	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public IMediaListProvider getMediaListProvider();

	public int getMediaReaderContentType(String mediaType);

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public int getMediacasterRTPRTSPRTPTransportMode();

	public ModuleFunctions getModFunctions();

	/**
	 * Returns Object, so the caller casts it to the module's class; a wrong cast throws
	 * ClassCastException at the call site.
	 */
	public Object getModuleInstance(String moduleName);

	public ModuleList getModuleList();

	public String getName();

	public int getPingTimeout();

	public int getPlayStreamCount(String name);

	public Map<String,Integer> getPlayStreamCountsByName();

	public List<IMediaStream> getPlayStreamsByName(String name);

	public WMSProperties getProperties();

	/**
	 * The void form can only answer by writing into the array passed in, so the caller allocates
	 * it; the no-argument form returns an array instead.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);

	public boolean[] getProtocolUsage();

	public List<String> getPublishStreamNames();

	public int getPublisherCount();

	public List<Publisher> getPublishers();

	public int getPushPublishSessionCount();

	public List<IPushPublishSession> getPushPublishSessions();

	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream);

	public int getRTPAVSyncMethod();

	public int getRTPIdleFrequency();

	public int getRTPMaxRTCPWaitTime();

	public String getRTPPlayAuthenticationMethod();

	public WMSProperties getRTPProperties();

	public String getRTPPublishAuthenticationMethod();

	/**
	 * RTP session counts and lists come for all sessions or by name, with a per-name count map
	 * alongside.
	 */
	public int getRTPSessionCount();

	public int getRTPSessionCount(String name);

	public Map<String,Integer> getRTPSessionCountsByName();

	public List<RTPSession> getRTPSessions();

	public List<RTPSession> getRTPSessions(String name);

	public String getRTSPBindIpAddress();

	public String getRTSPConnectionAddressType();

	public String getRTSPConnectionIpAddress();

	public int getRTSPMaximumPendingWriteBytes();

	public String getRTSPOriginAddressType();

	public String getRTSPOriginIpAddress();

	public int getRTSPSessionTimeout();

	public String getRepeaterOriginUrl();

	public String getRepeaterQueryString();

	public String getRsoStorageDir();

	public String getRsoStoragePath();

	public String getSharedObjectReadAccess();

	public String getSharedObjectWriteAccess();

	/**
	 * Both the no-argument and boolean overloads return ISharedObjects; the boolean is the same
	 * persistence flag that the shared object listener methods take.
	 */
	public ISharedObjects getSharedObjects();

	public ISharedObjects getSharedObjects(boolean isPersistentObject);

	public String getStreamAudioSampleAccess();

	public int getStreamCount();

	public IMediaStreamFileMapper getStreamFileMapper();

	public String getStreamKeyDir();

	public String getStreamKeyPath();

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider();

	public WMSProperties getStreamProperties();

	public String getStreamReadAccess();

	public WMSProperties getStreamRecorderProperties();

	public String getStreamStorageDir();

	public String getStreamStoragePath();

	public String getStreamType();

	public String getStreamVideoSampleAccess();

	public String getStreamWriteAccess();

	public MediaStreamMap getStreams();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getTimedTextProperties();

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public WMSProperties getTranscoderProperties();

	public IVHost getVHost();

	/**
	 * The provider list is set as one String, but it can be read back either as that String or as
	 * a List of String.
	 */
	public String getVODTimedTextProviderList();

	public List<String> getVODTimedTextProviderSet();

	public int getValidationFrequency();

	public void incClientCountTotal();

	public boolean isAcceptConnection();

	public boolean isDebugAppTimeout();

	public boolean isLive();

	public boolean isMediaCacheSourceAllowed(String source);

	public boolean isRTPIncomingDatagramPortValid(int port);

	public boolean isValidateFMLEConnections();

	/**
	 * Notifies for DVR stream managers, DVR recorders and packetizers come as create, destroy and
	 * init sets. Create takes the stream name for all three, and init takes it only for recorders
	 * and packetizers.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName);

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);

	/**
	 * HTTP and RTP session notifies come only as create and destroy, and each takes the session
	 * alone.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession);

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession);

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	/**
	 * Transcoder notifies take the input IMediaStream instead of a stream name, on each of create,
	 * init and destroy.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream);

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream);

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream);

	/**
	 * Media reader notifies cover create, init, open, metadata extraction and close; every one
	 * except create also takes the IMediaStream.
	 */
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream mediaStream);

	public void notifyMediaReaderCreate(IMediaReader mediaReader);

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream mediaStream);

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream mediaStream);

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream mediaStream);

	/**
	 * Media writer notifies pass FLV metadata as a String-keyed Map of Objects, and the written
	 * output as a File.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream mediaStream, Map<String,Object> metaData);

	public void notifyMediaWriterOnWriteComplete(IMediaStream mediaStream, File outputFile);

	public void notifyPushPublishSessionCreate(String connectionId, IMediaStream stream, IPushPublishSession pushPublishSession);

	public void notifyPushPublishSessionDestroy(String connectionId, IMediaStream stream, IPushPublishSession pushPublishSession);

	public void notifyRTPSessionCreate(RTPSession rtpSession);

	public void notifyRTPSessionDestroy(RTPSession rtpSession);

	public void parseAllowDomains(String domains);

	/**
	 * Reads an instance config by file name and returns it as a String; writeAppInstConfig takes
	 * XML text and returns a boolean.
	 */
	public String readAppInstConfig(String fileName);

	public void registerPlayRTPSession(RTPSession session);

	public void removeClientListener(IClientNotify listener);

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener);

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener);

	public void removeHTTPListener(IHTTPSessionNotify listener);

	public void removeHTTPStreamerSession(IHTTPStreamerSession session);

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener);

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener);

	public void removeMediaCasterListener(IMediaCasterNotify listener);

	public void removeMediaReaderListener(IMediaReaderActionNotify listener);

	public void removeMediaStreamListener(IMediaStreamNotify listener);

	public void removeMediaWriterListener(IMediaWriterActionNotify listener);

	public void removeModuleListener(IModuleNotify listener);

	public void removePlayStreamByName(IMediaStream stream);

	public void removePublisher(Publisher publisher);

	public void removePushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession);

	public void removePushPublishSessionListener(IPushPublishSessionNotify pushPublishSessionListener);

	public void removePushPublishSessions(IMediaStream stream);

	public void removeRTPListener(IRTPSessionNotify listener);

	public void removeRTPSession(RTPSession session);

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject);

	public boolean resetMediaCasterStream(String name);

	public boolean resetMediaCasterStream(String name, String streamExt);

	public void setAcceptConnection(boolean acceptConnection);

	public void setAllowDomains(String[] url);

	public void setApplicationInstanceTouchTimeout(int timeout);

	public void setApplicationTimeout(int applicationTimeout);

	public void setClientIdleFrequency(int clientIdleFrequency);

	public void setDebugAppTimeout(boolean state);

	public void setDvrRecorderList(String dList);

	public void setHTTPStreamerList(String hList);

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl);

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl control);

	public void setLiveStreamPacketizerList(String pList);

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl control);

	public void setLiveStreamTranscoderList(String tList);

	public void setMaxStorageDirDepth(int maxStorageDirDepth);

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster validator);

	public void setMediaListProvider(IMediaListProvider mediaListProvider);

	public void setMediacasterRTPRTSPRTPTransportMode(int mode);

	public void setName(String name);

	public void setPingTimeout(int pingTimeout);

	public void setRTPAVSyncMethod(int m);

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public void setRTPMaxRTCPWaitTime(int time);

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod);

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod);

	public void setRTSPBindIpAddress(String ipAddress);

	public void setRTSPConnectionAddressType(String adrType);

	public void setRTSPConnectionIpAddress(String address);

	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes);

	public void setRTSPOriginAddressType(String adrType);

	public void setRTSPOriginIpAddress(String address);

	public void setRTSPSessionTimeout(int timeout);

	public void setRepeaterOriginUrl(String originUrl);

	public void setRepeaterQueryString(String repeaterQueryString);

	public void setRsoStorageDir(String rsoDir);

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public void setStreamFileMapper(IMediaStreamFileMapper fileMapper);

	public void setStreamKeyDir(String streamKeyDir);

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider);

	public void setStreamReadAccess(String streamReadAccess);

	public void setStreamStorageDir(String streamStorageDir);

	public void setStreamType(String streamType);

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public void setStreamWriteAccess(String streamWriteAccess);

	public void setVODTimedTextProviderList(String lvodTimedTextProviderList);

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public void setValidationFrequency(int validationFrequency);

	/**
	 * Takes two positional booleans, restart and manual, so swapping them still compiles;
	 * IApplication.shutdown takes a single boolean of a different meaning.
	 */
	public void shutdown(boolean restart, boolean manual);

	public void shutdownClient(IClient client);

	/**
	 * Both overloads take only Strings: the three-argument form takes the name and extension
	 * apart, and the two-argument form takes them joined in one string. The compiler cannot catch
	 * arguments passed in the wrong order.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExtension, String mediaCasterName);

	public boolean startMediaCasterStream(String streamNameExt, String mediaCasterName);

	public void stopMediaCasterStream(String streamName);

	public void touch();

	public boolean writeAppInstConfig(String fileName, String xml);
}
