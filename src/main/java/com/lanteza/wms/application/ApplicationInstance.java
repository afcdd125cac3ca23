/*
 * Holds the runtime state of one application instance: its connected clients, RTP sessions, HTTP
 * streamer sessions, publishers and push-publish sessions, plus configuration copied from the
 * virtual host and the application's config file. Most session collections are guarded by the
 * single read-write lock clientsLock, push-publish collections by pushPublishLock, and each
 * listener set by its own monitor. Every notify method copies its listener set under that monitor
 * and then calls the listeners outside it, so a listener may add or remove listeners while being
 * notified. The constructor builds the maps and counters, applies vhost defaults and then loads
 * the config file, and init() must run afterwards to load persistent shared objects. IO statistics
 * are folded from live sessions into cumulative and per-connection-type counters, and
 * getProtocolUsage turns the live sessions into a flag array.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The instance is also its own default stream-name alias provider and its own packetizer,
 * transcoder and DVR recorder control; the matching fields start out pointing at this, and setters
 * can swap in other objects.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Set through fixName in the constructor, so an empty instance name is replaced by a default;
	 * setName stores its argument unchanged.
	 */
	private String name = "";
	
	/**
	 * Created in the constructor with this instance as owner, so it is null only while the
	 * constructor runs.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type handed to every client in initClient; config loading and setStreamType
	 * may replace it.
	 */
	private String streamType = JSON.endsWith("", 37 + 7);
	
	/**
	 * These property sets are filled while the config file loads, and the getters return the same
	 * objects, so changes made through a getter are seen by every later reader.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	private boolean acceptConnection = true;
	
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	
	/**
	 * Live client list, guarded by clientsLock; callers get copies through getClients so they can
	 * iterate without holding the lock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total that grows on initClient, incClientCountTotal, addRTPSession,
	 * registerPlayRTPSession (new sessions only) and addHTTPStreamerSession; nothing in this class
	 * lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One lock guards clients, clientCountTotal, both RTP session collections, all HTTP streamer
	 * session collections, publishers and lastTouchTime, so a writer on any of them blocks readers
	 * of all.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Non-persistent shared objects; the persistent set below is loaded from disk in init().
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is guarded by synchronizing on the set itself, and the notify methods copy
	 * it before calling out.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishListeners = new HashSet<IPushPublishSessionNotify>();

	/**
	 * Cumulative IO counter that updateIOPerformance refreshes from live sessions and that
	 * removals fold final figures into.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexed 0 to 7; updateIOPerformance(int) reads types 0 to 4
	 * and removeHTTPStreamerSession also feeds type 6.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	
	/**
	 * Last clone taken by addIOPerformance(IOPerformanceCounter); it stays null until the first
	 * call.
	 */
	private IOPerformanceCounter ioPerformanceSnapshot = null;
	/**
	 * Per-type clones kept by addIOPerformance(int, IOPerformanceCounter), one slot per connection
	 * type.
	 */
	private IOPerformanceCounter[] ioPerformanceSnapshots = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built in the constructor with its own index and sharing
	 * licenseValidator; getLicenseCounter returns null for indexes 20 and up.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Filled by ConnectionNotifier, one simple counter per connection type, so accept, reject and
	 * disconnect events are tallied per type as well as overall.
	 */
	private ConnectionCounterSimple[] connectionCountersByType = new ConnectionCounterSimple[8];
	
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the latest client, RTP or HTTP session removal; zero until the first
	 * removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * These two maps are kept in step under the playStreamsByName monitor: stream to name, and
	 * name to the streams playing it.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;

	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Built-in defaults; when the application has a vhost, the constructor overwrites them with
	 * the vhost's values before the config file loads.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	
	/**
	 * A value of -1, or any value not above zero, makes initClient leave the client's own idle
	 * frequency untouched.
	 */
	private int clientIdleFrequency = -1; 
	private int rtpIdleFrequency = -1; 
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	/**
	 * Fallback used by the RTP publish and play authentication getters whenever their own field is
	 * null.
	 */
	private String defaultAuthMethod = JSON.endsWith("", 898 / 234);
	private String rtpPublishAuthMethod = null;
	private String rtpPlayAuthMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven slots indexed by the session's protocol number, each slot given an empty list in the
	 * constructor; a session whose protocol falls outside 0 to 6 is kept only in
	 * httpStreamerSessions.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	/**
	 * Per-protocol map from stream name to sessions, same seven slots; a name's entry is removed
	 * once its list becomes empty.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[7];

	/**
	 * Both push-publish collections are changed only while holding pushPublishLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Upper limit on how many missing path levels createMissingDirectories will walk; zero or less
	 * turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw list strings as given; the parsed, trimmed names used by the contains methods live in
	 * the name lists below.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;	
	
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Every internalResolve method goes through this provider, so replacing it changes alias
	 * handling for all callers.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;

	/**
	 * Stays null until the first range is added, and while null no incoming RTP port is accepted.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * Stays -1 until touch() is first called.
	 */
	private long lastTouchTime = -1L;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.endsWith("", 578 / 103);
	private String rtspConnectionAddressType = JSON.endsWith("", 63 * 35);
	private String rtspOriginIpAddress = Base64.getChars(57 - -34, "");
	private String rtspOriginAddressType = JSON.endsWith("", 765 / 133);
	
	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	
	private DvrApplicationContext dvrApplicationContext = null;
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();

	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;

	private boolean debugAppTimeout = false;
	
	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	private WMSProperties streamRecorderProperties = new WMSProperties();
	
	/**
	 * Read in the constructor from the definition of this instance's stream type; false when that
	 * type has no definition.
	 */
	private boolean live = false;

	/**
	 * Forwards each connection counter event to the simple counter for the holder's connection
	 * type, so per-type tallies follow the overall counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder ch, Date acceptInstant, long acceptTimeMillis)
		{
			// The connection type indexes an eight-slot array, so a type of 8 or more throws
			// ArrayIndexOutOfBoundsException here.
			connectionCountersByType[ch.getConnectionType()].incrementAccept(ch, acceptInstant, acceptTimeMillis);
		}

		@Override
		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder ch, int reason, Date rejectInstant, long rejectTimeMillis)
		{
			connectionCountersByType[ch.getConnectionType()].incrementReject(ch, reason, rejectInstant, rejectTimeMillis);
		}

		@Override
		public void onDisconnect(ConnectionCounter cc, ConnectionHolder ch, boolean accepted, Date disconnectInstant, long disconnectTimeMillis)
		{
			connectionCountersByType[ch.getConnectionType()].decrement(ch, accepted, disconnectInstant, disconnectTimeMillis);
		}
	}

	/**
	 * Unmasks the validation data in place and passes it on to the parent application's connection
	 * validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		@Override
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] data)
		{
			// For index i the key byte used is key[(i + 3) % key.length]; with a four-byte key, i
			// = 0 uses key[3] and i = 1 uses key[0]. The caller's array is changed in place, so
			// the same buffer must not be masked twice.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 301 / 66))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (data[i] ^ key[(i + 3) % key.length]);
			
			// The cast requires the owning application to be an Application; any other
			// IApplication throws ClassCastException.
			return ((Application)owner.application).getConnectionValidator().validateConnection(cc, ch, data);
		}

	}

	/**
	 * Same in-place masking as ConnectionValidator but with a different entry from
	 * MediaStreamBase.sinfo, then delegates to the parent application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		@Override
		public boolean validateLicense(LicenseCounter cc, LicenseHolder ch, byte[] data)
		{
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(16 - -20, ""))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (data[i] ^ key[(i + 3) % key.length]);
			
			return ((Application)owner.application).getLicenseValidator().validateLicense(cc, ch, data);
		}

	}
	
	/**
	 * Order matters: the maps need this, the counters must exist before any connection arrives,
	 * vhost defaults are applied before loadAppConfig so the config file can override them, and
	 * properties read after loading see the file's values.
	 */
	ApplicationInstance(String appInstName, IApplication app)
	{
		this.name = fixName(appInstName);
		this.application = app;
		
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		// Registered before any connection can be counted, so per-type counters never miss an
		// event.
		this.connectionCounter.addConnectionListener(connectionNotifier);

		for(int p=0; p<this.httpStreamerSessionsByProtocolAndName.length; p++)
		{
			this.httpStreamerSessionsByProtocolAndName[p] = new HashMap<String,List<IHTTPStreamerSession>>();
		}
		
		for(int p=0; p<this.httpStreamerSessionsByProtocol.length; p++)
		{
			this.httpStreamerSessionsByProtocol[p] = new ArrayList<IHTTPStreamerSession>();
		}

		for(int t=0; t<this.ioPerformanceByType.length; t++)
		{
			this.ioPerformanceByType[t] = new IOPerformanceCounter();
			this.connectionCountersByType[t] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its index and this instance's validator, so every license
		// check passes through LicenseValidator's masking.
		for(int i=0; i<this.licenseCounters.length; i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}
		
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
			// Copies one vhost property into the instance properties before the config file loads,
			// so the file can still override it.
			if (vhost.getProperties().containsKey(JSON.endsWith("", -11 - -55)))
			{
				this.properties.put(JSON.endsWith("", 3 * 13), vhost.getProperties().get(Base64.getChars(-45 - 53, "")));
			}
		}
		
		this.loadAppConfig();
		// The validator is set only after the config has loaded, so connection checks start
		// against a fully configured instance.
		this.connectionCounter.setConnectionValidator(this.connectionValidator);

		// Read after loadAppConfig so values from the config file take effect; the current field
		// values serve as defaults.
		this.debugAppTimeout = this.properties.getPropertyBoolean(Base64.getChars(25 * 61, ""), this.debugAppTimeout);
		this.validateFMLEConnections = this.properties.getPropertyBoolean(JSON.endsWith("", 501 / 160), this.validateFMLEConnections);

		// Uses the streams map's current delay as the default, so the value changes only when the
		// stream properties hold the key.
		this.streams.setNameGroupRemoveDelayTime(this.streamProperties.getPropertyInt(JSON.endsWith("", 112 - 75), this.streams.getNameGroupRemoveDelayTime()));
		
		String streamType = this.getStreamType();
		// The stream type lookup goes through getVHost() without the null check used above.
		StreamItem sd = this.getVHost().getStreamTypes().getStreamDef(streamType);
		if (sd != null)
		{
			// The live flag defaults to false and keeps that value when the type definition lacks
			// the property.
			live = sd.getProperties().getPropertyBoolean(Base64.getChars(105 + 4, ""), live);
			
			// warn when packetizers are configured for a stream type that is not live
			if (packetizerNames.size() > 0 && !live)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 31 * 19)+getContextStr()+Base64.getChars(-49 - 25, "") + streamType + JSON.endsWith("", 41 * 31) + liveStreamPacketizerList + JSON.endsWith("", -30 - -12));
			}
		}
		
	}
    
	/**
	 * Must run after the constructor; getRsoStoragePath creates the storage folders only while the
	 * application is running.
	 */
	public void init()
	{
		this.persistentSharedObjects.setStorageDir(this.getRsoStoragePath());
		this.persistentSharedObjects.load();
	}
	
	/**
	 * Copies the instance's access and stream settings onto the client, adds it under the write
	 * lock, and fires onClientConnect only after the lock is released so listeners can call back
	 * into methods that take clientsLock.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);		
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);	

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		
		client.setValidateFMLEConnections(this.validateFMLEConnections);
		
		// Only a positive idle frequency is pushed; otherwise the client keeps its own setting.
		if (this.getClientIdleFrequency() > 0)
		{
			client.setIdleFrequency(this.getClientIdleFrequency());
		}
		
		this.clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			this.clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -41 - 6), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
		
		this.notifyClientConnect(client);
	}
	
    /**
     * Rebuilds an expected key by masking a copy of ModuleConnect.keyBytes with two values from
     * MediaStreamBase.sinfo and compares it byte by byte with inKey; at the first differing byte
     * it logs an error and ends the JVM with exit status 1. inKey must be at least as long as
     * keyBytes.
     */
    private static void verifyIntegrity(byte[] inKey)
    {
        byte[] key = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		BigInteger _matchBigInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(726 / 132, ""));    	
		BigInteger _sk = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 92 - 78));    	
		byte[] _matchBigIntBytes = _matchBigInt.toByteArray();
		byte[] _skBytes = _sk.toByteArray();
        
        for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
        {
            // For byte i the first mask byte is taken at (i + 11) modulo its length and the second
            // at (i + 8); with a 16-byte first mask, i = 7 uses byte 2.
            key[i] ^= _matchBigIntBytes[(i+11)%_matchBigIntBytes.length];
            key[i] ^= _skBytes[(i+8)%_skBytes.length];
            
            if (inKey[i] != key[i])
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 660 / 107));
                System.exit(1);
            }
        }
    }
        
	/**
	 * Tears down one client in a fixed order, each step in its own try block so a failure cannot
	 * skip the rest: module disconnect, listeners, shared objects, removal from the list, IO
	 * folding, connection counter release and the key check, then clientRemoveTime is set.
	 */
	@Override
	public void shutdownClient(IClient client)
	{
		try
		{
			// Modules hear about the disconnect before client listeners and before the client
			// leaves the shared objects.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 45 * 47), ex);}

		try
		{
			this.notifyClientDisconnect(client);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(35 + 34, ""), ex);}
		
		try 
		{
			this.sharedObjects.removeClient(client);
			this.persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(695 / 230, ""), ex);}
		
		this.clientsLock.writeLock().lock();
		try
		{
			// Done under the write lock so getClients and updateIOPerformance never see a
			// half-removed client.
			this.clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(502 / 74, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}

		// The client's final figures are folded into the cumulative and type-0 counters here
		// because updateIOPerformance only walks clients still in the list; without this the bytes
		// of departed clients would drop out of the totals. The cast assumes a Client.
		try
		{
			((Client)client).addIOPerformance(this.ioPerformance);
			((Client)client).addIOPerformance2(this.ioPerformanceByType[0]);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(7 - 5, ""), ex);}
		
		try
		{
			// remove connection count
			byte[] key = null;
	        // A fresh copy of ModuleConnect.keyBytes masked with one sinfo value at offset 11; the
	        // array goes to connectionCounter.disconnect and is then checked by verifyIntegrity,
	        // which masks with two values.
	        key = new byte[ModuleConnect.keyBytes.length];
	        System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
    		BigInteger _matchBigInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(712 / 216, ""));    	
    		byte[] _matchBigIntBytes = _matchBigInt.toByteArray();
	        
	        for (int i = 0; i < key.length; i++)
	            key[i] ^= _matchBigIntBytes[(i+11)%_matchBigIntBytes.length];
	        
	        // The vhost-wide application lock is held across the connection counter release, so
	        // the release does not interleave with other work that takes that lock.
	        WMSReadWriteLock applicationLock = this.getVHost().getApplicationLock();
	        applicationLock.writeLock().lock();
	        try
	        {
	        	connectionCounter.disconnect(((Client) client).getConnectionHolder(), key);
	        }
	        catch (Exception ex)
			{
	        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(1005 / 252, ""), ex);
			}
	        finally
	        {
	        	applicationLock.writeLock().unlock();
	        }
			
			// Runs after disconnect has had the key array, and can end the process when the bytes
			// do not match.
			verifyIntegrity(key);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(242 / 49, ""), ex);}
		
		clientRemoveTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Closes every client, RTP session and HTTP streamer session of this instance while holding
	 * the vhost application write lock; each item is handled in its own try block, so one failure
	 * does not stop the rest.
	 */
	public void disconnectAllClients()
	{
		IVHost vHost = this.application.getVHost();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// Iterates over the copy from getClients, so killClient removing the client from the
			// live list does not disturb the loop.
			for(IClient client : this.getClients())
			{
				if (client == null)
					continue;
				
				try
				{
					vHost.killClient(client.getClientId());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(61 * 5, "")+client.getClientId()+Base64.getChars(79 + 103, ""), ex);
				}
			}

			RTPContext rtpContext = vHost.getRTPContext();
			for(RTPSession rtpSession : this.getRTPSessions())
			{
				try
				{
					if (rtpSession == null) continue;
					
					// The RTP IO session is closed before the RTP context shuts the session down.
					BaseIoSession ioSession = rtpSession.getIoSession();
					if (ioSession != null)
						ioSession.close();
					
					rtpContext.shutdownRTPSession(rtpSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 1355 / 251), e);
				}
			}
			
			for(IHTTPStreamerSession session : this.getHTTPStreamerSessions())
			{
				if (session == null)
					continue;
				
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(-15 + 49, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 144 / 36), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Stops media casters first, then removes DVR recorders, then calls the modules' onAppStop and
	 * onAppDestroy, and finally tells module listeners that every module unloads.
	 */
	@Override
	public void shutdown(boolean restart, boolean manual)
	{
		this.mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		ModuleFunctions modFunctions = getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		
		this.notifyModuleUnloadAll();
	}
	
	/**
	 * For each stream, walks the configured packetizer names and removes a packetizer only when
	 * the current packetizer control allows it for that stream, the vhost has a definition for the
	 * name, the definition is not a repeater and a boolean property of the definition is false.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String formatedName = stream.getName();
			ILiveStreamPacketizer packetizer = null;
			
			Map<String,ILiveStreamPacketizer> pMgrs = new HashMap<String,ILiveStreamPacketizer>();
			
			String packetizerListTemp = this.liveStreamPacketizerList;
			if (packetizerListTemp != null && packetizerListTemp.length() > 0)				
			{
				LiveStreamPacketizerList packetizerlist = this.getApplication().getVHost().getLiveStreamPacketizerList();
				packetizerListTemp = packetizerListTemp.replace("", "");
				packetizerListTemp = packetizerListTemp.replace("", "");
				String[] pNames = packetizerListTemp.split(Base64.getChars(53 - -27, ""));
				for(int i=0; i<pNames.length; i++)
				{
					String pName = pNames[i].trim();
					if (pName.length() > 0)	
					{
						// Asks the control returned by getLiveStreamPacketizerControl, so a
						// replacement control decides which packetizers are removed.
						if (this.getLiveStreamPacketizerControl().isLiveStreamPacketize(pName, stream))
						{
							LiveStreamPacketizerItem pDef = packetizerlist.getLiveStreamPacketizerDef(pName);
							if (pDef != null)
							{
								if (!pDef.isRepeater() && !pDef.getProperties().getPropertyBoolean(JSON.endsWith("", 23 * 63), false))
								{
									streams.removeLiveStreamPacketizer(formatedName, pName);
								}							
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the DVR recorder of every stream currently in the streams map, by the stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String formatedName = stream.getName();
			streams.removeDvrRecorder(formatedName);
		}
	}
	
	/**
	 * An empty name is replaced by a fixed default; a null name throws NullPointerException.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
				return Base64.getChars(23 * 17, "");
		return name;
	}
	
	/**
	 * Prefers a local config file at the application's config path; when none exists and a
	 * bootstrap config URL is set, loads from that URL with the vhost name, a fixed value and the
	 * application name added as encoded parameters; otherwise only logs an error.
	 */
	private final void loadAppConfig()
	{
		String appPath = this.application.getConfigPath();
		if (new File(appPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appPath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("", 138 / 32) + URLUtils.encodeValue(this.getVHost().getName()) + Base64.getChars(117 + 74, "") + URLUtils.encodeValue(Base64.getChars(423 / 74, "")) + Base64.getChars(61 * 51, "") + URLUtils.encodeValue(this.getApplication().getName())));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(35 * 55, "") + appPath);
		}
	}
	
	/**
	 * Fires onModuleLoad for each module item, looking each one up by its key.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> keys = this.moduleList.getModuleItems().keySet();
		for(String key : keys)
		{
			ModuleItem mi = this.moduleList.getModuleItem(key);
			this.notifyModuleLoad(mi);
		}		
	}

	/**
	 * Mirror of notifyModuleLoadAll; shutdown calls it as its last step.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> keys = this.moduleList.getModuleItems().keySet();
		for(String key : keys)
		{
			ModuleItem mi = this.moduleList.getModuleItem(key);
			this.notifyModuleUnload(mi);
		}		
	}
	
	@Override
	public IApplication getApplication()
	{
		return this.application;
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return this.streams;
	}
	
	@Override
	public IVHost getVHost()
	{
		return this.application.getVHost();
	}
	
	/**
	 * A configured storage directory wins; otherwise the path is the application path plus a
	 * subfolder, and only while the application is running are that folder and a per-instance
	 * folder created and the instance name appended. When the application is not running the
	 * returned path lacks the instance name.
	 */
	@Override
	public String getStreamStoragePath()
    {
		String streamStoragePath = this.streamStorageDir; 
		if (streamStoragePath.length() == 0)
		{
			streamStoragePath = this.application.getApplicationPath() + File.separatorChar + Base64.getChars(509 / 143, "");
			if (this.application.isRunning())
			{
				File file = null;
				try
				{
					file = new File(streamStoragePath);
					// mkdir creates one level only, which is enough because the application path
					// already exists here.
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(76 + 73, ""), ex);
				}
				
				streamStoragePath += File.separatorChar + this.name;
				try
				{
					file = new File(streamStoragePath);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(785 / 147, ""), ex);
				}				
			}
		}
		return streamStoragePath;
	}

	/**
	 * Same rule as getStreamStoragePath, for the stream key folder: configured value first,
	 * otherwise a default folder that gets a per-instance subfolder only while the application
	 * runs.
	 */
	@Override
	public String getStreamKeyPath()
	{
		String streamKeyPath = this.streamKeyDir; 
		if (streamKeyPath.length() == 0)
		{
			streamKeyPath = this.application.getApplicationPath() + File.separatorChar + JSON.endsWith("", 51 * 49);
			if (this.application.isRunning())
			{
				File file = null;
				try
				{
					file = new File(streamKeyPath);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(78 + 97, ""), ex);}
				
				streamKeyPath += File.separatorChar + this.name;
				try
				{
					file = new File(streamKeyPath);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 27 * 47), ex);}
			}
		}
		return streamKeyPath;
	}

	/**
	 * Same rule again for persistent shared object storage; init() passes the result to the
	 * persistent shared objects before loading them.
	 */
	@Override
	public String getRsoStoragePath()
    {
		String rsoStoragePath = this.rsoStorageDir; 
		if (rsoStoragePath.length() == 0)
		{
			rsoStoragePath = this.application.getApplicationPath() + File.separatorChar + Base64.getChars(23 * 7, "");
			if (this.application.isRunning())
			{
				File file = null;
				try
				{
					file = new File(rsoStoragePath);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 35 * 59), ex);}
				
				rsoStoragePath += File.separatorChar + this.name;
				try
				{
					file = new File(rsoStoragePath);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(25 * 29, ""), ex);}
			}
		}
		return rsoStoragePath;
	}

	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return this.managerProperties;
	}

	@Override
	public String getStreamType()
	{
		return this.streamType;
	}
	
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
    public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	@Override
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

	/**
	 * The read lock keeps the size consistent with concurrent adds and removes.
	 */
	@Override
	public int getClientCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.clients.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(27 + 62, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public int getClientCountTotal()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.clientCountTotal;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 63 * 21), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public void incClientCountTotal()
	{
		this.clientsLock.readLock().lock();
		try
		{
			this.clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 123 - 88), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
	}

	
	/**
	 * Returns a new list, so callers may iterate or change it without holding clientsLock and
	 * without affecting the instance.
	 */
	@Override
	public List<IClient> getClients()
	{
		List<IClient> dclients = new ArrayList<IClient>();
		this.clientsLock.readLock().lock();
		try
		{
			dclients.addAll(this.clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(791 / 213, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return dclients;
	}
	
	@Override
	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 61 - 47));
		return client;
	}
	
	/**
	 * The lookup is done by the vhost rather than in this instance's client list.
	 */
	@Override
	public IClient getClientById(int clientId)
	{
		return this.getVHost().getClient(clientId);
	}

	@Override
	public ISharedObjects getSharedObjects()
	{
		return this.getSharedObjects(false);
	}

	/**
	 * true selects the persistent set loaded in init(), false the transient one.
	 */
	@Override
	public ISharedObjects getSharedObjects(boolean isPersistentObject)
	{
		return isPersistentObject?this.persistentSharedObjects:this.sharedObjects;
	}
	
	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.add(listener);
		}
	}

	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are DVR stream managers are routed only to the DVR stream manager listeners
	 * and never reach packetizer listeners; the same split applies to destroy and init below.
	 */
	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList = null;
		synchronized (this.packetizerListeners) 
		{
			// Copied under the monitor so listeners run unlocked and may register or unregister
			// during the callback.
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		// No per-listener try block: an exception from one listener stops the rest and reaches the
		// caller.
		for (ILiveStreamPacketizerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}		
		
	}
	

	@Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList = null;
		synchronized (this.packetizerListeners) 
		{
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}		
		
	}
	
	@Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// DVR stream managers get the init event without the stream name, because the DVR init
		// callback takes only the manager.
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList = null;
		synchronized (this.packetizerListeners) 
		{
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}		
		
	}

	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.add(listener);
		}
	}

	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called in the set's iteration order, which a HashSet does not fix; an
	 * exception stops later listeners.
	 */
	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized (this.transcoderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamTranscoderCreate(liveStreamTranscoder, inputStream);
		}		
		
	}
	
	@Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized (this.transcoderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamTranscoderDestroy(liveStreamTranscoder, inputStream);
		}		
		
	}
	
	@Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream inputStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized (this.transcoderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamTranscoderInit(liveStreamTranscoder, inputStream);
		}		
		
	}
	
	
	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.add(listener);
		}
	}

	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Same copy-then-call pattern as the other notifiers; the create event carries no stream
	 * because none is bound yet.
	 */
	@Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listenerList = null;
		synchronized (this.mediaReaderListeners) 
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listenerListItem : listenerList) 
		{
			listenerListItem.onMediaReaderCreate(mediaReader);
		}		
		
	}
	
	@Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream mediaStream)
	{
		ArrayList<IMediaReaderActionNotify> listenerList = null;
		synchronized (this.mediaReaderListeners) 
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listenerListItem : listenerList) 
		{
			listenerListItem.onMediaReaderInit(mediaReader, mediaStream);
		}		
		
	}
	
	@Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream mediaStream)
	{
		ArrayList<IMediaReaderActionNotify> listenerList = null;
		synchronized (this.mediaReaderListeners) 
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listenerListItem : listenerList) 
		{
			listenerListItem.onMediaReaderOpen(mediaReader, mediaStream);
		}		
		
	}
	
	@Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream mediaStream)
	{
		ArrayList<IMediaReaderActionNotify> listenerList = null;
		synchronized (this.mediaReaderListeners) 
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listenerListItem : listenerList) 
		{
			listenerListItem.onMediaReaderExtractMetaData(mediaReader, mediaStream);
		}		
		
	}
	
	@Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream mediaStream)
	{
		ArrayList<IMediaReaderActionNotify> listenerList = null;
		synchronized (this.mediaReaderListeners) 
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listenerListItem : listenerList) 
		{
			listenerListItem.onMediaReaderClose(mediaReader, mediaStream);
		}		
		
	}
	
	@Override
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}

	
	/**
	 * IMediaCasterNotify2 listeners share the same set as IMediaCasterNotify ones; the connect and
	 * stream events below reach only the IMediaCasterNotify2 subset.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}
	
	@Override
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notifiers here, each listener call sits in its own try block, so a failing
	 * listener is logged and the rest still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				listenerListItem.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -27 - 54), e);}
		}		
		
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				listenerListItem.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(3 * 47, ""), e);}
		}		
		
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				listenerListItem.onRegisterPlayer(mediaCaster, player);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 88 - 18), e);}
		}		
		
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				listenerListItem.onUnRegisterPlayer(mediaCaster, player);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(43 * 11, ""), e);}
		}		
		
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream inStream)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				listenerListItem.onSetSourceStream(mediaCaster, inStream);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-25 - -10, ""), e);}
		}		
		
	}
	
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				// Listeners that implement only IMediaCasterNotify are skipped for this event.
				if (listenerListItem instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listenerListItem).onConnectStart(mediaCaster);
				}
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(739 / 121, ""), e);}
		}		
		
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				if (listenerListItem instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listenerListItem).onConnectSuccess(mediaCaster);
				}
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(54 + 126, ""), e);}
		}		
		
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				if (listenerListItem instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listenerListItem).onConnectFailure(mediaCaster);
				}
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-58 - 16, ""), e);}
		}		
		
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				if (listenerListItem instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listenerListItem).onStreamStart(mediaCaster);
				}
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 5 * 41), e);}
		}		
		
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerList = null;
		synchronized (this.mediaCasterListeners) 
		{
			listenerList = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify listenerListItem : listenerList) 
		{
			try
			{
				if (listenerListItem instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listenerListItem).onStreamStop(mediaCaster);
				}
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 46 - -33), e);}
		}		
		
	}
	
	@Override
	public void addClientListener(IClientNotify listener)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.add(listener);
		}
	}

	@Override
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.remove(listener);
		}
	}

	@Override
	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized (this.rtpListeners)
		{
			this.rtpListeners.add(listener);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized (this.rtpListeners)
		{
			this.rtpListeners.remove(listener);
		}
	}

	/**
	 * An exception from a listener stops the remaining ones and reaches the caller, since there is
	 * no per-listener try block.
	 */
	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> rtpListenerList = null;
		synchronized (this.rtpListeners) 
		{
			rtpListenerList = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}

		for (IRTPSessionNotify rtpListener : rtpListenerList) 
		{
			rtpListener.onRTPSessionCreate(rtpSession);
		}		
		
	}
	
	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> rtpListenerList = null;
		synchronized (this.rtpListeners) 
		{
			rtpListenerList = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}

		for (IRTPSessionNotify rtpListener : rtpListenerList)
		{
			rtpListener.onRTPSessionDestroy(rtpSession);
		}		
		
	}

	@Override
	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (this.httpListeners)
		{
			this.httpListeners.add(listener);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (this.httpListeners)
		{
			this.httpListeners.remove(listener);
		}
	}

	/**
	 * Passes this instance to each listener along with the session.
	 */
	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> httpListenerList = null;
		synchronized (this.httpListeners) 
		{
			httpListenerList = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}

		for (IHTTPSessionNotify httpListener : httpListenerList) 
		{
			httpListener.notifyHTTPSessionCreate(this, httpSession);
		}		
		
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> httpListenerList = null;
		synchronized (this.httpListeners) 
		{
			httpListenerList = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}

		for (IHTTPSessionNotify httpListener : httpListenerList) 
		{
			httpListener.notifyHTTPSessionDestroy(this, httpSession);
		}		
		
	}
	
	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.add(listener);
		}
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Called with the finished output file; the listener list is copied first so writers finishing
	 * concurrently do not clash over the set.
	 */
	@Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream mediaStream, File outputFile)
	{
		ArrayList<IMediaWriterActionNotify> listenerList = null;
		synchronized (this.mediaWriterListeners) 
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listenerItem : listenerList)
		{
			listenerItem.onWriteComplete(mediaStream, outputFile);
		}		
		
	}

	@Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream mediaStream, Map<String,Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> listenerList = null;
		synchronized (this.mediaWriterListeners) 
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listenerItem : listenerList)
		{
			listenerItem.onFLVAddMetadata(mediaStream, metaData);
		}		
		
	}
	
	@Override
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (this.moduleListeners)
		{
			this.moduleListeners.add(listener);
		}
	}

	@Override
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			this.moduleListeners.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerList = null;
		synchronized (this.moduleListeners) 
		{
			listenerList = new ArrayList<IModuleNotify>(this.moduleListeners);
		}

		for (IModuleNotify listenerListItem : listenerList) 
		{
			listenerListItem.onModuleLoad(moduleItem);
		}		
		
	}
	
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerList = null;
		synchronized (this.moduleListeners) 
		{
			listenerList = new ArrayList<IModuleNotify>(this.moduleListeners);
		}

		for (IModuleNotify listenerListItem : listenerList) 
		{
			listenerListItem.onModuleUnload(moduleItem);
		}		
		
	}
	
	/**
	 * initClient calls this only after releasing clientsLock, so a listener may call getClients or
	 * getClientCount.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> clientListenerList = null;
		synchronized (this.clientListeners) 
		{
			clientListenerList = new ArrayList<IClientNotify>(this.clientListeners);
		}
		
		for (IClientNotify clientListener : clientListenerList)
		{
			clientListener.onClientConnect(client);
		}
	}
	
	/**
	 * shutdownClient calls this inside a try block, so a listener exception is logged without
	 * stopping the teardown.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> clientListenerList = null;
		synchronized (this.clientListeners) 
		{
			clientListenerList = new ArrayList<IClientNotify>(this.clientListeners);
		}
		
		for (IClientNotify clientListener : clientListenerList)
		{
			clientListener.onClientDisconnect(client);
		}
	}
	
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> clientListenerList = null;
		synchronized (this.clientListeners) 
		{
			clientListenerList = new ArrayList<IClientNotify>(this.clientListeners);
		}
		
		for (IClientNotify clientListener : clientListenerList)
		{
			clientListener.onClientAccept(client);
		}
	}
	
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> clientListenerList = null;
		synchronized (this.clientListeners) 
		{
			clientListenerList = new ArrayList<IClientNotify>(this.clientListeners);
		}
		
		for (IClientNotify clientListener : clientListenerList)
		{
			clientListener.onClientReject(client);
		}
	}
	
	
	/**
	 * Stream listeners are kept by the streams map, not by this instance.
	 */
	@Override
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.addMediaStreamListener(listener);
	}

	@Override
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.removeMediaStreamListener(listener);
	}

	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject)
	{
		// The flag picks which shared object set receives the listener, matching
		// getSharedObjects(boolean).
		ISharedObjects sharedObjects = isPersistentObject?this.persistentSharedObjects:this.sharedObjects;
		sharedObjects.addSharedObjectListener(listener);
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject)
	{
		ISharedObjects sharedObjects = isPersistentObject?this.persistentSharedObjects:this.sharedObjects;
		sharedObjects.removeSharedObjectListener(listener);
	}

	
	/**
	 * Copies the clients, RTP sessions and HTTP sessions under the read lock, leaving a list null
	 * when its collection is empty, then has each one add its counters into the cumulative counter
	 * outside the lock so slow sessions do not hold up writers.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> rclients = null;
		List<RTPSession> rrtpSessions = null;
		List<IHTTPStreamerSession> rhttpSessions = null;
		this.clientsLock.readLock().lock();
		try
		{
			if (this.clients.size() > 0)
			{			
				rclients = new ArrayList<IClient>();
				rclients.addAll(this.clients);
			}
			
			if (this.rtpSessions.size() > 0)
			{
				rrtpSessions = new ArrayList<RTPSession>();
				rrtpSessions.addAll(this.rtpSessions);
			}
			
			if (this.httpStreamerSessions.size() > 0)
			{
				rhttpSessions = new ArrayList<IHTTPStreamerSession>();
				rhttpSessions.addAll(this.httpStreamerSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(199 / 46, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		if (rclients != null)
		{
			// Each client is cast to Client to reach addIOPerformance.
			for(IClient client : rclients)
			{
				((Client)client).addIOPerformance(this.ioPerformance);
			}
		}
		
		if (rhttpSessions != null)
		{
			for(IHTTPStreamerSession httpSession : rhttpSessions)
			{
				httpSession.addIOPerformance(this.ioPerformance);
			}
		}
		
		if (rrtpSessions != null)
		{
			for(RTPSession rtpSession : rrtpSessions)
			{
				rtpSession.addIOPerformance(this.ioPerformance);
			}
		}
		
		return this.ioPerformance;
	}
	
	/**
	 * Refreshes one per-type counter: type 0 uses clients, type 1 RTP sessions, and types 2, 3 and
	 * 4 the HTTP sessions of protocols 1, 0 and 2; any other type adds nothing and simply returns
	 * its counter, and a type of 8 or more throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List<IClient> rclients = null;
		List<RTPSession> rrtpSessions = null;
		List<IHTTPStreamerSession> rhttpSessions = null;
		IOPerformanceCounter ioPerformance = this.ioPerformanceByType[connectionType];
		this.clientsLock.readLock().lock();
		try
		{
			if (connectionType == 0)
			{
				if (this.clients.size() > 0)
				{			
					rclients = new ArrayList<IClient>();
					rclients.addAll(this.clients);
				}
			}
			else if (connectionType == 1)
			{
				if (this.rtpSessions.size() > 0)
				{
					rrtpSessions = new ArrayList<RTPSession>();
					rrtpSessions.addAll(this.rtpSessions);
				}
			}
			else if (connectionType == 2
					|| connectionType == 3
					|| connectionType == 4
					)
			{
				// map the connection type to the http session protocol
				int protocol = -1;
				// Worked case: connectionType 3 gives protocol 0, so the sessions in
				// httpStreamerSessionsByProtocol[0] feed ioPerformanceByType[3].
				if (connectionType == 2) protocol = 1;
				else if (connectionType == 3) protocol = 0;
				else if (connectionType == 4) protocol = 2;
				
				if(protocol >= 0 &&
						protocol < this.httpStreamerSessionsByProtocol.length &&
						this.httpStreamerSessionsByProtocol[protocol].size() > 0)
				{
					rhttpSessions = new ArrayList<IHTTPStreamerSession>();
					rhttpSessions.addAll(this.httpStreamerSessionsByProtocol[protocol]);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-43 - 46, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		if (rclients != null)
		{
			for(IClient client : rclients)
			{
				((Client)client).addIOPerformance2(ioPerformance);
			}
		}
		
		if (rhttpSessions != null)
		{
			for(IHTTPStreamerSession httpSession : rhttpSessions)
			{
				httpSession.addIOPerformance2(ioPerformance);
			}
		}
		
		if (rrtpSessions != null)
		{
			for(RTPSession rtpSession : rrtpSessions)
			{
				rtpSession.addIOPerformance2(ioPerformance);
			}
		}
		
		return ioPerformance;
	}
	
	/**
	 * Refreshes the type counter, clones it, passes the clone and the previous snapshot to
	 * addDifference on the caller's counter, then keeps the clone as the new snapshot so the next
	 * call compares against this one.
	 */
	public IOPerformanceCounter addIOPerformance(int connectionType, IOPerformanceCounter ioPerformance)
	{
		this.updateIOPerformance(connectionType);
		
		IOPerformanceCounter lioPerformance = this.ioPerformanceByType[connectionType].clone();
		ioPerformance.addDifference(lioPerformance, this.ioPerformanceSnapshots[connectionType]);
	
		this.ioPerformanceSnapshots[connectionType] = lioPerformance;
		return this.ioPerformanceByType[connectionType];
	}

	/**
	 * Same delta scheme as the per-type version, over the cumulative counter and its single
	 * snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		this.updateIOPerformance();
		IOPerformanceCounter lioPerformance = this.ioPerformance.clone();
		ioPerformance.addDifference(lioPerformance, this.ioPerformanceSnapshot);
		
		this.ioPerformanceSnapshot = lioPerformance;
		return this.ioPerformance;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformance;
	}
	
	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int connectionType)
	{
		return this.ioPerformanceByType[connectionType];
	}
	
	public long getMessagesInCount()
	{
		return this.ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return this.ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return this.ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return this.ioPerformance.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return this.ioPerformance.getMessagesOutBytesRate();
	}
	
	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return this.connectionCountersByType[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	@Override
	public String getDateStarted()
	{
		return this.uptimeTimer.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return this.uptimeTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return this.uptimeTimer.getTimeSeconds();
	}
	
	/**
	 * Elapsed time is converted from milliseconds to seconds; 90500 ms is logged as 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 61 * 33), new Double(this.uptimeTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	@Override
	public void broadcastMsg(List<IClient> clients, String methodName)
	{
		this.broadcastMsg(clients, methodName, (Object[])null);
	}
	
	/**
	 * The parameters are converted to AMF once and reused for every client; null entries in the
	 * list are skipped, and each client is cast to Client.
	 */
	@Override
	public void broadcastMsg(List<IClient> clients, String methodName, Object ... params)
	{
		AMFData[] callParams = AMFUtils.convertParams(params);
		
		for(IClient client : clients)
		{
			if (client == null)
				continue;
			
			((Client)client).callInternal(methodName, null, callParams);
		}		
	}
	
	public void broadcastMsg(String methodName)
	{
		this.broadcastMsg(methodName, (Object[])null);
	}
	
	/**
	 * Sends to a copy of the client list taken under the read lock, so clients joining or leaving
	 * during the send do not disturb the loop.
	 */
	@Override
	public void broadcastMsg(String methodName, Object ... params)
	{
		AMFData[] callParams = AMFUtils.convertParams(params);
		
		List<IClient> rclients = null;
		this.clientsLock.readLock().lock();
		try
		{
			rclients = new ArrayList<IClient>(this.clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 827 / 240), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		for(IClient client : rclients)
		{
			((Client)client).callInternal(methodName, null, callParams);
		}		
	}

	/**
	 * A stream is kept under at most one name: any earlier registration is removed first. Example:
	 * stream s under "a", then added under "b", leaves the "a" list without s (dropped if empty)
	 * and puts s in the "b" list.
	 */
	@Override
	public void addPlayStreamByName(IMediaStream stream, String name)
    {
    	synchronized(this.playStreamsByName)
    	{
    		this.removePlayStreamByName(stream);
    		this.playStreamNames.put(stream, name);
    		
    		List<IMediaStream> list = this.playStreamsByName.get(name);
    		if (list != null)
    		{
    			list.add(stream);
    		}
    		else
    		{
    			list = new ArrayList<IMediaStream>();
    			list.add(stream);
    			this.playStreamsByName.put(name, list);
    		}
    	}
    }
    	
	/**
	 * Does nothing for a stream that was never registered; a name whose list becomes empty is
	 * removed from the map.
	 */
	@Override
    public void removePlayStreamByName(IMediaStream stream)
    {
    	synchronized(this.playStreamsByName)
    	{
	    	String name = this.playStreamNames.get(stream);
	        if (name != null)
	        {
		        this.playStreamNames.remove(stream);
	
	        	List<IMediaStream> list = this.playStreamsByName.get(name);
	        	if (list != null)
	        	{
	        		list.remove(stream);
	        		if (list.size() == 0)
	        			this.playStreamsByName.remove(name);
	        	}
		    }
    	}
    }
    
	/**
	 * Counts are taken under the monitor, so the returned map is a consistent snapshot.
	 */
	@Override
    public Map<String,Integer> getPlayStreamCountsByName()
    {
    	Map<String,Integer> fileCounts = new HashMap<String,Integer>();
    	synchronized(this.playStreamsByName)
    	{
    		for(String name : this.playStreamsByName.keySet())
    		{
    			fileCounts.put(name, new Integer(this.playStreamsByName.get(name).size()));
    		}
    	}
    	return fileCounts;
    }

	@Override
    public int getPlayStreamCount(String name)
    {
    	int count = 0;
    	synchronized(this.playStreamsByName)
    	{
    		List<IMediaStream> list = this.playStreamsByName.get(name);
			if (list != null)
				count = list.size();
    	}
    	return count;
    }
    
	/**
	 * Returns a copy when the name has streams and null when it has none, so callers must check
	 * for null.
	 */
	@Override
	public List<IMediaStream> getPlayStreamsByName(String name)
    {
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> list = this.playStreamsByName.get(name);
			if (list != null)
				return new ArrayList<IMediaStream>(list);
		}
		return null;
    }
	
	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return this.mediaCasterStreams;
	}

	/**
	 * Each watchdog runs in its own try block, so a media caster failure does not stop the stream
	 * watchdog.
	 */
	public void doWatchdog()
	{
		try
		{
			this.mediaCasterStreams.doWatchdog();
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(17 * 15, ""), e);}
		
		try
		{
			this.streams.doWatchdog();
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 322 / 101), e);}
		
	}

	@Override
	public int getStreamCount()
	{
		return this.streams.getCount();
	}
	
	@Override
	public ModuleFunctions getModFunctions()
	{
		return this.modFunctions;
	}
	
	@Override
	public ModuleList getModuleList()
	{
		return this.moduleList;
	}
	
	@Override
	public Object getModuleInstance(String moduleName)
	{
		Object inst = null;
		ModuleItem mi = this.moduleList.getModuleItem(moduleName);
		if (mi != null)
			inst = mi.getInstance();
		return inst;
	}
	
	/**
	 * Returns -1 when no stream of that name exists, otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String name)
	{
		int streamId = -1;
		IMediaStream stream = this.streams.getStream(name);
		if (stream != null)
			streamId = stream.getSrc();
		return streamId;
	}

	@Override
	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}
	
	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	@Override
	public int getPingTimeout()
	{
		return this.pingTimeout;
	}
	
	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	@Override
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}
	
	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}
	
	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}
	
	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@Override
	public String getRepeaterOriginUrl()
	{
		return this.repeaterOriginUrl;
	}
	
	@Override
	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	@Override
	public String getRepeaterQueryString()
	{
		return this.repeaterQueryString;
	}
	
	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	@Override
	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}
	
	@Override
	public void setAllowDomains(String[] url)
	{
		this.allowDomains = url;
	}

	/**
	 * Null clears the list; otherwise the string is split on a fixed separator, entries are
	 * trimmed and empty ones dropped. Entries " a", "" and "b " give {"a", "b"}, and if nothing
	 * remains the field stays null.
	 */
	@Override
	public void parseAllowDomains(String domains)
	{
		if (domains == null)
		{
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		
		List<String> domainList = new ArrayList<String>();
		
		String[] _domains = domains.split(Base64.getChars(17 * 15, ""));
		for(int i=0;i<_domains.length; i++)
		{
			String d = _domains[i].trim();
			if (d.length() > 0)
				domainList.add(d);
		}

		if (domainList.size() > 0)
			this.allowDomains = domainList.toArray(new String[0]);
	}
	
	
	
	@Override
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	/**
	 * Builds a map of vhost name and home path (only when a vhost exists), application name and
	 * instance name, and lets SystemUtils expand those variables inside the given directory
	 * string.
	 */
	@Override
	public String decodeStorageDir(String storageDir)
	{
		Map<String,String> contextMap = new HashMap<String,String>();
		if (this.getVHost() != null)
		{
			contextMap.put(JSON.endsWith("", 59 + 72), this.getVHost().getName());
			contextMap.put(Base64.getChars(263 / 39, ""), this.getVHost().getHomePath());
		}
		contextMap.put(Base64.getChars(-65 - 54, ""), this.getApplication().getName());
		if (this instanceof ApplicationInstance)
			contextMap.put(JSON.endsWith("", 3 + 71), this.getName());
		
		String decodedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, contextMap);		
		
		WMSLoggerFactory.getLogger(null).debug(Base64.getChars(82 - 29, "")+storageDir+""+decodedStorageDir);
		return decodedStorageDir;
	}
	
	/**
	 * Walks up from the target until it finds an existing ancestor, recording each missing part,
	 * and then creates those parts from the top down. Example with /data existing: /data/a/b
	 * yields parts "/a" then "/b", and /data/a and /data/a/b are created in that order.
	 */
	private final void createMissingDirectories(String newStorageDir)
	{
		// A depth of zero or less turns the walk off entirely.
		if (maxStorageDirDepth <= 0) return;
		
		ArrayList<String> newDirs = new ArrayList<String>();
		
		String theStorageDir = newStorageDir.replace("","");
		
		File file = new File(theStorageDir);
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -44 - -40)+file);
		
		// Paths starting with a fixed prefix are left alone and nothing is created for them.
		if (theStorageDir.startsWith(JSON.endsWith("", 1637 / 254)))
			return;
		
		int ccd = 0;
		while(!file.exists())
		{
			String pathName = file.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 13 - 20)+pathName);
			if (pathName == null)
				break;
			
			// The part keeps its leading separator because the substring starts where the parent
			// path ends; for /data/a/b with parent /data/a the part is "/b".
			String dirName = file.toString().substring(pathName.length(),file.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(546 / 108, "")+dirName);
			
			newDirs.add(0, dirName);
			file = new File(pathName);
			ccd++;
			// Reaching the limit logs a warning, and the check after the loop then returns without
			// creating any folder at all.
			if (ccd >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars(21 + 86, "")+maxStorageDirDepth+JSON.endsWith("", 7 * 11)+newStorageDir);
				break;
			}
		}
		
		if (ccd >= maxStorageDirDepth)
			return;
		
		String pathName = file.getAbsolutePath();
		for(String dirName : newDirs)
		{
			pathName += dirName;
			
			file = new File(pathName);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 947 / 173)+file);
				// mkdir reports failure through its return value, so the catch only handles
				// exceptions it throws.
				file.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(124 + 96, "")+pathName+JSON.endsWith("", 84 - 67), ex);
				break;
			}
		}		
	}
	
	@Override
	public String getStreamStorageDir()
	{
		return this.streamStorageDir;
	}
	
	/**
	 * The stored value is the expanded path, so getStreamStorageDir returns it with variables
	 * already replaced.
	 */
	@Override
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createMissingDirectories(this.streamStorageDir);
	}
	
	@Override
	public String getStreamKeyDir()
	{
		return this.streamKeyDir;
	}

	@Override
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createMissingDirectories(this.streamKeyDir);
	}
	
	@Override
	public String getRsoStorageDir()
	{
		return this.rsoStorageDir;
	}
	
	@Override
	public void setRsoStorageDir(String rsoDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoDir);
		createMissingDirectories(this.rsoStorageDir);
	}
	
	@Override
	public String getStreamVideoSampleAccess()
	{
		return this.streamVideoSampleAccess;
	}
	
	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	@Override
	public String getStreamAudioSampleAccess()
	{
		return this.streamAudioSampleAccess;
	}
	
	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return this.streamReadAccess;
	}
	
	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return this.streamWriteAccess;
	}
	
	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@Override
	public String getSharedObjectReadAccess()
	{
		return this.sharedObjectReadAccess;
	}
	
	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	@Override
	public String getSharedObjectWriteAccess()
	{
		return this.sharedObjectWriteAccess;
	}
	
	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getRTPPublishAuthenticationMethod()
	{
		// A null publish method falls back to the instance default, so the getter never returns
		// null unless the default is null.
		return this.rtpPublishAuthMethod!=null?this.rtpPublishAuthMethod:this.defaultAuthMethod;
	}
	
	@Override
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod)
	{
		this.rtpPublishAuthMethod = rtpPublishAuthMethod;
	}
	
	@Override
	public String getRTPPlayAuthenticationMethod()
	{
		return this.rtpPlayAuthMethod!=null?this.rtpPlayAuthMethod:this.defaultAuthMethod;
	}
	
	@Override
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod)
	{
		this.rtpPlayAuthMethod = rtpPlayAuthMethod;
	}
	
	@Override
	public int getRTPMaxRTCPWaitTime()
	{
		return this.rtpMaxRTCPWaitTime;
	}

	@Override
	public void setRTPMaxRTCPWaitTime(int time)
	{
		this.rtpMaxRTCPWaitTime = time;
	}
	
	@Override
	public int getRTPAVSyncMethod()
	{
		return this.rtpAVSyncMethod;
	}

	@Override
	public void setRTPAVSyncMethod(int m)
	{
		this.rtpAVSyncMethod = m;
	}
	
	/**
	 * Returns a new list, empty when no RTP session plays that name.
	 */
	@Override
	public List<RTPSession> getRTPSessions(String name)
	{
		List<RTPSession> rrtpSessions = new ArrayList<RTPSession>();

		this.clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = this.rtpSessionsByName.get(name);
			if (sessions != null)
			{
				rrtpSessions.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 653 / 106), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return rrtpSessions;
	}
	
	@Override
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rrtpSessions = new ArrayList<RTPSession>();

		this.clientsLock.readLock().lock();
		try
		{
			rrtpSessions.addAll(this.rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1088 / 171), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return rrtpSessions;
	}

	
	/**
	 * Taken under the read lock so every count comes from the same moment.
	 */
	@Override
	public Map<String,Integer> getRTPSessionCountsByName()
    {
    	Map<String,Integer> rtpSessionCounts = new HashMap<String,Integer>();
		this.clientsLock.readLock().lock();
		try
		{
			for(String name : this.rtpSessionsByName.keySet())
			{
				rtpSessionCounts.put(name, new Integer(this.rtpSessionsByName.get(name).size()));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(398 / 112, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
    	return rtpSessionCounts;
    }

	@Override
    public int getRTPSessionCount(String name)
    {
    	int count = 0;
    	this.clientsLock.readLock().lock();
    	try
    	{
			List<RTPSession> list = this.rtpSessionsByName.get(name);
			if (list != null)
				count = list.size();
    	}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 145 / 43), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
        return count;
    }
    
	@Override
    public int getRTPSessionCount()
    {
    	int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 59 * 57), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
        return count;
    }

	/**
	 * Adds the session and counts it without checking for an existing entry, unlike
	 * registerPlayRTPSession.
	 */
	@Override
    public void addRTPSession(RTPSession session)
    {
    	this.clientsLock.writeLock().lock();
        try
        {
			this.clientCountTotal++;
			this.rtpSessions.add(session);
        }
        catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 50 + 32), ex);
		}
        finally
        {
        	this.clientsLock.writeLock().unlock();
        }
    }
    
	/**
	 * Indexes the session by its RTSP stream's name when one is set, and adds it to the main list
	 * and the running total only if it is not already there, so repeated calls count it once.
	 */
	@Override
    public void registerPlayRTPSession(RTPSession session)
    {
    	this.clientsLock.writeLock().lock();
		try
    	{
        	RTPStream stream = session.getRTSPStream();
        	if (stream != null)
        	{
        		String name = stream.getStreamName();
        		if (name != null)
	        	{
	        		List<RTPSession> sessions = this.rtpSessionsByName.get(name);
        			if (sessions == null)
	        		{
        				sessions = new ArrayList<RTPSession>();
	        			this.rtpSessionsByName.put(name, sessions);
	        		}
        			
        			if (!sessions.contains(session))
        			{
        				sessions.add(session);
        			}
	        	}
        	}

        	if (!this.rtpSessions.contains(session))
        	{
        		this.clientCountTotal++;
        		this.rtpSessions.add(session);
        	}
    	}
        catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(61 - 60, ""), ex);
		}
        finally
        {
        	this.clientsLock.writeLock().unlock();
        }
    }

	/**
	 * Folds the session's final IO into the cumulative and type-1 counters before removal, outside
	 * the lock, so its bytes stay in the totals after it leaves the list.
	 */
	@Override
    public void removeRTPSession(RTPSession session)
    {
       	session.addIOPerformance(this.ioPerformance);
       	session.addIOPerformance2(this.ioPerformanceByType[1]);

       	this.clientsLock.writeLock().lock();
    	try
    	{
    		RTPStream rtpStream = session.getRTSPStream();
    		if (rtpStream != null)
    		{
        		String name = rtpStream.getStreamName();
        		if (name != null)
	        	{
	        		// The by-name entry is found through the stream's current name, and an emptied
	        		// list is removed from the map.
	        		List<RTPSession> sessions = this.rtpSessionsByName.get(name);
				    if (sessions != null)
				    {
				    	sessions.remove(session);
				    	if (sessions.size() <= 0)
				    		this.rtpSessionsByName.remove(name);
				    }
	        	}	    		
    		}
    		
			this.clientRemoveTime = System.currentTimeMillis();
			this.rtpSessions.remove(session);
    	}
    	catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(1322 / 212, ""), ex);
		}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
    }

    
	/**
	 * A protocol outside 0 to 6 yields an empty list rather than an exception.
	 */
	@Override
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
    {
    	List<IHTTPStreamerSession> rhttpSessions = new ArrayList<IHTTPStreamerSession>();
    	
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocol.length)
			{
				rhttpSessions.addAll(this.httpStreamerSessionsByProtocol[protocol]);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1404 / 202), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return rhttpSessions;
    }
	
	@Override
    public List<IHTTPStreamerSession> getHTTPStreamerSessions()
    {
		List<IHTTPStreamerSession> rhttpSessions = new ArrayList<IHTTPStreamerSession>();
		
		this.clientsLock.readLock().lock();
		try
		{
			rhttpSessions.addAll(this.httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 986 / 211), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return rhttpSessions;
    }

	/**
	 * Sessions of the given protocol playing the given name; empty for an unknown protocol or
	 * name.
	 */
	@Override
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
    {
    	List<IHTTPStreamerSession> httpSessions = new ArrayList<IHTTPStreamerSession>();
    	
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocol.length)
			{
	    		List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
	    		if (sessions != null)
	    			httpSessions.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 27 + 116), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return httpSessions;
    }
    
	/**
	 * Collects the sessions playing that name across all seven protocols; a session sits in at
	 * most one protocol slot, since it is filed under its own protocol.
	 */
	@Override
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
    {
    	List<IHTTPStreamerSession> httpSessions = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			for(int p=0; p<this.httpStreamerSessionsByProtocol.length; p++)
			{
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[p].get(name);
				if (sessions != null)
					httpSessions.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(610 / 201, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return httpSessions;
    }
    
	/**
	 * Map of stream name to session count for one protocol; empty for an out-of-range protocol.
	 */
	@Override
	public Map<String,Integer> getHTTPStreamerSessionCountsByName(int protocol)
    {
		Map<String,Integer> httpStreamerSessionCounts = new HashMap<String,Integer>();
		
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				for(String name : this.httpStreamerSessionsByProtocolAndName[protocol].keySet())
				{
					httpStreamerSessionCounts.put(name, new Integer(this.httpStreamerSessionsByProtocolAndName[protocol].get(name).size()));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(474 / 152, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return httpStreamerSessionCounts;
    }

	/**
	 * Sums the name's session counts over all protocols; a name with two sessions in protocol 0
	 * and one in protocol 2 gives 3.
	 */
	@Override
    public int getHTTPStreamerSessionCount(String name)
    {
    	int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			for(int p=0; p<this.httpStreamerSessionsByProtocolAndName.length; p++)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[p].get(name);
				if (list != null)
					count += list.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(786 / 176, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
        return count;
    }
    
	@Override
    public int getHTTPStreamerSessionCount(int protocol, String name)
    {
    	int count = 0;
    	
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
				if (list != null)
					count = list.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(13 * 35, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
        return count;
    }

	/**
	 * The bounds check uses the by-name array, which has the same seven slots as the list array it
	 * guards.
	 */
	@Override
    public int getHTTPStreamerSessionCount(int protocol)
    {
    	int count = 0;
    	
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				count = this.httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1045 / 204), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
        return count;
    }
    
	@Override
    public int getHTTPStreamerSessionCount()
    {
    	int count = 0;
    	
		this.clientsLock.readLock().lock();
		try
		{
			count = this.httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-35 - 26, ""), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
        return count;
    }

	/**
	 * Counts every call in the running total, including calls for a session already held; the
	 * lists themselves are protected from duplicates by the contains checks.
	 */
	@Override
    public void addHTTPStreamerSession(IHTTPStreamerSession session)
    {
    	this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			if (!this.httpStreamerSessions.contains(session))
			{
				this.httpStreamerSessions.add(session);
			}

			// A protocol outside 0 to 6 keeps the session only in the overall list, so
			// per-protocol and per-name lookups will not find it.
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocol.length)
			{
				if (!this.httpStreamerSessionsByProtocol[protocol].contains(session))
				{
					this.httpStreamerSessionsByProtocol[protocol].add(session);
				}
				
				String name = session.getStreamName();
				if (name != null)
		    	{
		    		List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
	    			if (sessions == null)
		    		{
	    				sessions = new ArrayList<IHTTPStreamerSession>();
		    			this.httpStreamerSessionsByProtocolAndName[protocol].put(name, sessions);
		    		}
		    		if (!sessions.contains(session))
		    			sessions.add(session);
		    	}				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(121 + 88, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
    }
    
	/**
	 * Folds final IO into the cumulative counter and into a type counter chosen from the protocol:
	 * 0 goes to type 3, 1 to 2, 2 to 4 and 4 to 6; other protocols affect only the cumulative
	 * counter. This mirrors the mapping in updateIOPerformance(int).
	 */
	@Override
    public void removeHTTPStreamerSession(IHTTPStreamerSession session)
    {
		try
		{
	    	session.addIOPerformance(this.ioPerformance);
	    	int protocol = session.getSessionProtocol();
	    	if (protocol == 0)
	    		session.addIOPerformance2(this.ioPerformanceByType[3]);
	    	else if (protocol == 1)
	    		session.addIOPerformance2(this.ioPerformanceByType[2]);
	    	else if (protocol == 2)
	    		session.addIOPerformance2(this.ioPerformanceByType[4]);
	    	else if (protocol == 4)
	    		session.addIOPerformance2(this.ioPerformanceByType[6]);
		}
		catch (Exception ex) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(38 + 64, ""), ex);}
    	
    	this.clientsLock.writeLock().lock();
    	try
    	{
			// The removal time is set even if the session was not in any list.
			this.clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 &&
				protocol < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[protocol].remove(session);
					
				String name = session.getStreamName();
			    if (name != null)
			    {
			    	List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByProtocolAndName[protocol].get(name);
				    if (sessions != null)
				    {
				    	sessions.remove(session);
				    	if (sessions.size() <= 0)
				    		this.httpStreamerSessionsByProtocolAndName[protocol].remove(name);
				    }
			    }
			}
    	}
    	catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 126 + 94), ex);
		}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
    }
	
	/**
	 * Returns a copy taken under the read lock, so callers can iterate without holding
	 * clientsLock.
	 */
	@Override
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		this.clientsLock.readLock().lock();
		try
		{
			publishers.addAll(this.publishers);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 488 / 118), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		return publishers;
	}
	
	@Override
	public int getPublisherCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 800 / 133), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public void addPublisher(Publisher publisher)
	{
		this.clientsLock.writeLock().lock();
    	try
    	{
			this.publishers.add(publisher);
    	}
    	catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(61 - 45, ""), ex);
		}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		this.clientsLock.writeLock().lock();
    	try
    	{
			this.publishers.remove(publisher);
    	}
    	catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(1081 / 234, ""), ex);
		}
    	finally
    	{
    		this.clientsLock.writeLock().unlock();
    	}
	}

	@Override
	public WMSProperties getStreamProperties()
	{
		return this.streamProperties;
	}
	
	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return this.mediaCasterProperties;
	}
	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return this.mediaReaderProperties;
	}
	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return this.mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return this.rtpProperties;
	}
	
	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return this.liveStreamPacketizerProperties;
	}
	
	@Override
	public WMSProperties getTranscoderProperties()
	{
		return this.transcoderProperties;
	}
	
	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}

	@Override
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}
	
	@Override
	public WMSProperties getStreamRecorderProperties()
	{
		return this.streamRecorderProperties;
	}
	
	@Override
	public int getMaxStorageDirDepth()
	{
		return this.maxStorageDirDepth;
	}
	
	@Override
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return this.streamFileMapper;
	}

	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper fileMapper)
	{
		this.streamFileMapper = fileMapper;
	}
	
	@Override
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	/**
	 * Stores the raw string, then rebuilds the name list: split on a fixed separator, trim, drop
	 * empties. Names missing from the vhost's packetizer definitions are still kept but logged as
	 * a warning, and a null string leaves the list empty.
	 */
	@Override
	public void setLiveStreamPacketizerList(String pList)
	{
		this.liveStreamPacketizerList = pList;
		
		String[] pNames = null;
		if (this.liveStreamPacketizerList != null)
		{
			pNames = this.liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.getChars(36 + 18, ""));
		}
		
		IVHost vhost = this.getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if (vhost != null)
			packetizerList = vhost.getLiveStreamPacketizerList();
		
		// The name list is cleared and refilled under its monitor so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(this.packetizerNames)
		{
			this.packetizerNames.clear();
			if (pNames != null)
			{
				for(int i=0; i<pNames.length; i++)
				{
					String pName = pNames[i].trim();
					if (pName.length() > 0)	
					{
						if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(pName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 49 * 15)+this.getApplication().getName()+""+this.getName()+Base64.getChars(-59 - -6, "")+pName); 
						}
						
						this.packetizerNames.add(pName);
					}
				}
			}
		}
	}
	
	@Override
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions.
	 */
	@Override
	public void setLiveStreamTranscoderList(String tList)
	{
		this.liveStreamTranscoderList = tList;
	
		String[] tNames = null;
		if (this.liveStreamTranscoderList != null)
		{
			tNames = this.liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.getChars(50 - -6, ""));
		}
		
		IVHost vhost = this.getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
			transcoderList	= vhost.getLiveStreamTranscoderList();
		
		synchronized(this.transcoderNames)
		{
			this.transcoderNames.clear();
			if (tNames != null)
			{
				for(int i=0; i<tNames.length; i++)
				{
					String tName = tNames[i].trim();
					if (tName.length() > 0)	
					{
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(tName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(125 - 91, "")+this.getApplication().getName()+""+this.getName()+Base64.getChars(-52 - 48, "")+tName); 
						}
						
						this.transcoderNames.add(tName);
					}
				}
			}
		}
	}
	
	@Override
	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
	/**
	 * Same parsing, checked against the vhost's HTTP streamer definitions; containsHTTPStreamer
	 * reads the result.
	 */
	@Override
	public void setHTTPStreamerList(String hList)
	{
		this.httpStreamerList = hList;

		String[] hNames = null;
		if (this.httpStreamerList != null)
		{
			hNames = this.httpStreamerList.replace("", "").replace("", "").split(Base64.getChars(47 * 7, ""));
		}
		
		IVHost vhost = this.getVHost();
		HTTPStreamerList httpList = null;
		if (vhost != null)
			httpList = vhost.getHTTPStreamerList();
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (hNames != null)
			{
				for(int i=0; i<hNames.length; i++)
				{
					String hName = hNames[i].trim();
					if (hName.length() > 0)	
					{
						if (httpList != null && !httpList.containsHTTPStreamerDef(hName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 3 * 41)+this.getApplication().getName()+""+this.getName()+JSON.endsWith("", 626 / 96)+hName); 
						}
						
						this.httpStreamerNames.add(hName);
					}
				}
			}
		}	
	}
	
	/**
	 * Exact, case-sensitive match against the trimmed names from setHTTPStreamerList.
	 */
	@Override
    public boolean containsHTTPStreamer(String streamerName)
    {
    	boolean contains = false;
    	
    	synchronized(this.httpStreamerNames)
    	{
    		contains = this.httpStreamerNames.contains(streamerName);
    	}
    	
    	return contains;
    }

	@Override
	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean contains = false;
    	
    	synchronized(this.packetizerNames)
    	{
    		contains = this.packetizerNames.contains(name);
    	}
    	
    	return contains;
	}

	@Override
	public boolean containsDvrRecorder(String name)
	{
		boolean contains = false;
    	
    	synchronized(this.dvrRecorderNames)
    	{
    		contains = this.dvrRecorderNames.contains(name);
    	}
    	
    	return contains;
	}
	
	@Override
	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean contains = false;
    	
    	synchronized(this.transcoderNames)
    	{
    		contains = this.transcoderNames.contains(name);
    	}
    	
    	return contains;
	}

	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider)
	{
		this.streamNameAliasProvider = provider;
	}
	
	/**
	 * Contexts are cached per streamer name. With create set and no cached entry, the class named
	 * in the vhost's streamer definition is loaded by reflection, instantiated and given
	 * init(this, definition); only a context that got this far is cached. Any failure returns null
	 * and is retried on the next call.
	 */
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext httpContext = null;
		// Creation happens inside the monitor, so two threads asking for the same name cannot
		// build two contexts.
		synchronized (this.httpStreamerContexts) 
		{
			httpContext = this.httpStreamerContexts.get(name);
			if (httpContext == null && create)
			{
				IVHost vhost = this.getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 47 * 23));
				}
				else
				{
					HTTPStreamerList httpList = vhost.getHTTPStreamerList();
					if (httpList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(60 - 18, ""));
					}
					else
					{
						HTTPStreamerItem hd = httpList.getHTTPStreamerDef(name);
						if (hd == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 11 * 53)+name);
						}
						else
						{
							String contextClassName = hd.getApplicationContextClass();
							if (contextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 21 * 41)+name);
							}
							else
							{
								try
								{
									Class<?> c = Class.forName(contextClassName);
									if (c != null)
									{
										httpContext = (IHTTPStreamerApplicationContext)c.newInstance();
										httpContext.init(this,hd);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(-60 + 72, "")+name+Base64.getChars(162 / 34, ""));
									}
								}
								catch (Exception e) 
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(59 * 33, "")+name+" ", e);
								}
								
								if (httpContext != null)
									this.httpStreamerContexts.put(name, httpContext);
								
							}
						}
					}
				}
			}
		}
		
		return httpContext;
	}
	
	@Override
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		// The list is created lazily; the first added range makes port checks possible at all.
		if (rtpDatagramPortRanges == null)
		{
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		}
		
		rtpDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}
	
	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
		{
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		}
		
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * No ranges means no port is valid; otherwise a port passes if any range accepts it. With
	 * ranges 6970 to 6999 and 7100 to 7199, port 7150 fails the first range and passes the second.
	 */
	@Override
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpDatagramPortRanges == null)
		{
			return false;
		}
		
		if (rtpDatagramPortRanges.size() == 1)
		{
			return rtpDatagramPortRanges.get(0).isValid(port);
		}
		
		boolean valid = false;
		for(DatagramPortRange dpr : rtpDatagramPortRanges)
		{
			valid = dpr.isValid(port);
			if (valid)
				break;
		}

		return valid;
	}
	
	@Override
	public String readAppInstConfig(String fileName)
	{
		// The file name is appended directly to the stream storage path, so it must carry its own
		// leading separator.
		return Server.readXMLConfig(this.getStreamStoragePath() + "" + fileName);
	}

	@Override
	public boolean writeAppInstConfig(String fileName, String xml)
	{
		return Server.writeXMLConfig(this.getStreamStoragePath() + "" + fileName, xml);
	}

	/**
	 * Default control: every configured packetizer applies to every stream.
	 */
	@Override
	public boolean isLiveStreamPacketize(String liveStreamPacketizerName, IMediaStream stream)
	{
		return true;
	}
		
	@Override
	public boolean isLiveStreamTranscode(String liveStreamTranscoderName, IMediaStream stream)
	{
		// streams produced by the transcoder are not transcoded again
		return !stream.isTranscodeResult();
	}
	
	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}
	
	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl control)
	{
		this.liveStreamPacketizerControl = control;
	}
	
	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}
	
	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl control)
	{
		this.liveStreamTranscoderControl = control;
	}	
	
	@Override
	public boolean resetMediaCasterStream(String name)
	{
		return this.resetMediaCasterStream(name, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * For media-list content (type 2) the list is parsed, a name group holding its qualifying
	 * renditions is registered, and each rendition's caster is reset; otherwise the single name
	 * with its extension is reset. Streams without a running caster are only logged, and success
	 * is never set to false here, so the result is true on every path.
	 */
	@Override
	public boolean resetMediaCasterStream(String name, String streamExt)
	{
		boolean success = true;
		
		IApplicationInstance app = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (app.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					MediaList ml = MediaListUtils.parseMediaList(app, name, streamExt, null);
					if (ml == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 358 / 52)+app.getContextStr()+JSON.endsWith("", 82 - 1));
					}
					else
					{
						MediaListSegment mls = ml.getFirstSegment();
						if (mls == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(94 + 4, "")+app.getContextStr()+Base64.getChars(48 - 41, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mls.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -23 - 61)+app.getContextStr()+Base64.getChars(342 / 87, ""));
							}
							else
							{
								MediaStreamMapGroup msmg = new MediaStreamMapGroup();
								msmg.setName(name);
								msmg.setMediaList(ml);
							
								// add each stream rendition to the group and to the list of names to reset
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// Only renditions of type 9 that the rendition does not flag
									// as audio-only are kept, and each name is added once.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											msmg.add(renditionName);
										}
									}
								}
								streams.addNameGroup(msmg);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -59 - -36)+app.getContextStr()+Base64.getChars(26 + 20, ""), e);
				}						
			}
			else
			{
				streamNames.add(streamExt+""+name);
			}

			MediaCasterStreamMap mediaCasterMap = app.getMediaCasterStreams();
			success = true;
			
			for(String streamName : streamNames)
			{		
				// Splits a name such as ext:path into path and extension; the caster map is keyed
				// by the path.
				String[] sinfo = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				String streamPath = sinfo[0];
				String extension = sinfo[1];

				MediaCasterStreamItem mcsi = mediaCasterMap.getMediaCaster(streamPath);
				if (mcsi != null)
				{
					mcsi.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.endsWith("", 63 * 47)+app.getContextStr() + Base64.getChars(9 * 43, "") + streamPath);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars(3 + 37, "")+app.getContextStr() + Base64.getChars(-22 - 3, "") + streamPath);
				}
			}			
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-8 - 34, "")+app.getContextStr()+JSON.endsWith("", 3 - 54), e);}
		
		return success;
	}	

	/**
	 * Separates the extension from the name, then cuts off any parameters after a marker unless
	 * the name contains a second marker, and starts the remaining name with the extension and
	 * caster name.
	 */
	@Override
	public boolean startMediaCasterStream(String streamNameExt, String mediaCasterName)
	{
		String streamName = streamNameExt;
		String streamExtension = MediaStream.BASE_STREAM_EXT;
		String streamParams = "";
		
		String[] sinfo = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = sinfo[0];
		streamExtension = sinfo[1];
			
		boolean isClientIpStream = streamName.indexOf(Base64.getChars(17 * 9, "")) >= 0;
		int pOffset = streamName.indexOf("");
		if (!isClientIpStream && pOffset >= 0)
		{
			streamParams = streamName.substring(pOffset+1);
			streamName = streamName.substring(0, pOffset);
		}

		return startMediaCasterStream(streamName, streamExtension, mediaCasterName);
	}
	
	/**
	 * Starts one stream, or for media-list content each qualifying rendition, through the caster
	 * stream manager. It returns false when the caster name has no vhost definition or when any
	 * single start fails; the other renditions are still started. Example: three renditions with
	 * one failure gives false with two running.
	 */
	@Override
	public boolean startMediaCasterStream(String streamName, String streamExtension, String mediaCasterName)
	{
		boolean success = false;
		
		IApplicationInstance app = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (app.getMediaReaderContentType(streamExtension) == 2)
			{
				try
				{
					MediaList ml = MediaListUtils.parseMediaList(app, streamName, streamExtension, null);
					if (ml == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 16 + 12)+app.getContextStr()+JSON.endsWith("", 1198 / 243));
					}
					else
					{
						MediaListSegment mls = ml.getFirstSegment();
						if (mls == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -33 + 51)+app.getContextStr()+Base64.getChars(99 + 36, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mls.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 522 / 166)+app.getContextStr()+Base64.getChars(29 * 49, ""));
							}
							else
							{
								MediaStreamMapGroup msmg = new MediaStreamMapGroup();
								msmg.setName(streamName);
								msmg.setMediaList(ml);
	
								// add each stream rendition to the group and to the list of names to start
								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											msmg.add(renditionName);
										}
									}
								}

								// The group is registered before any rendition starts, so the
								// streams map knows the group while its members come up.
								streams.addNameGroup(msmg);
							}
						}
					}
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 72 + 74)+app.getContextStr()+Base64.getChars(74 - 17, ""), e);}						
			}
			else
			{
				streamNames.add(streamExtension+""+streamName);
			}

			MediaCasterStreamMap mediaCasterMap = app.getMediaCasterStreams();
			MediaCasterStreamManager mcsm = mediaCasterMap.getStreamManager();
			IVHost vhost = app.getVHost();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 81 - 78)+app.getContextStr()+Base64.getChars(22 - -13, "") + mediaCasterName);			
			}
			else
			{			
				success = true;
				try
				{
					for(String sName : streamNames)
					{
						boolean result = mcsm.startStream(sName, mediaCasterName);
						if (result)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars(67 + 9, "")+app.getContextStr() + Base64.getChars(17 * 27, "") + sName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 61 * 63)+app.getContextStr() + JSON.endsWith("", 47 * 13) + sName);
							success = false;
						}
					}
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars(-47 - 44, "")+app.getContextStr() + JSON.endsWith("", 82 + 110), e);}
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(107 - 70, "")+app.getContextStr()+JSON.endsWith("", -54 - 11), e);}
		
		return success;
	}

	/**
	 * Failure to stop is logged as a warning and not reported to the caller.
	 */
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamManager mcsm = this.getMediaCasterStreams().getStreamManager();
			boolean result = mcsm.stopStream(streamName);
			if (result)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars(110 - 7, "") + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars(13 * 39, "") + streamName);
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-50 - 29, ""), e);}
	}

	@Override
	public String getContextStr()
	{
		return this.application.getName()+""+this.getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		return this.streams.getPublishStreamNames();
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}
	
	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster validator)
	{
		this.mediaCasterValidator = validator;
	}
	
	/**
	 * Taken under the write lock so getLastTouchTime, under the read lock, sees the latest value.
	 */
	@Override
	public void touch()
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-9 - -40, ""), ex);
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	@Override
	public long getLastTouchTime()
	{
		// Returns -1 when the instance has never been touched, because that is the field's initial
		// value.
		long touchTime = 0; 
		
		this.clientsLock.readLock().lock();
		try
		{
			touchTime = this.lastTouchTime;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 110 + 98), ex);
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return touchTime;
	}
	
	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return this.applicationInstanceTouchTimeout;
	}
	
	@Override
	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		this.applicationInstanceTouchTimeout = timeout;
	}	
	
	@Override
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}

	@Override
	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout = timeout;
	}	
	
	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	@Override
	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maxPendingWriteBytes;
	}

	@Override
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	@Override
	public void setRTSPBindIpAddress(String ipAddress)
	{
		this.rtspBindIpAddress = ipAddress;
	}
		
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}
	
	@Override
	public void setRTSPConnectionIpAddress(String address)
	{
		this.rtspConnectionIpAddress = address;
	}
	
	@Override
	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	@Override
	public void setRTSPConnectionAddressType(String adrType)
	{
		this.rtspConnectionAddressType = adrType;
	}
	
	@Override
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	@Override
	public void setRTSPOriginIpAddress(String address)
	{
		this.rtspOriginIpAddress = address;
	}
	
	@Override
	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}
	
	@Override
	public void setRTSPOriginAddressType(String adrType)
	{
		this.rtspOriginAddressType = adrType;
	}
	

	/**
	 * Default alias resolution reads the play alias file through MediaCasterUtils; the stream
	 * alias case below does the same with the stream alias file.
	 */
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
    {
    	return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
    }
    
	@Override
    public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
    {
    	return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
    }
    
    /**
     * The internalResolve methods pass the caller's context object only to providers that
     * implement IMediaStreamNameAliasProvider2; other providers get just the instance and the
     * name.
     */
    public String internalResolvePlayAlias(String streamName)
    {
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, IClient client)
    {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
    {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
    {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
    public String internalResolveStreamAlias(String streamName)
    {
    	return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }
	
    public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
    {
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}
		
    	return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }

	@Override
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}
	
	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	/**
	 * Default DVR control: every recorder records every stream.
	 */
	@Override
	public boolean shouldDvrRecord(String dvrRecorderName, IMediaStream stream)
	{
		
		return true;
	}
	
	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	@Override
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	/**
	 * Same parsing as the other list setters, checked against the vhost's DVR recorder
	 * definitions; containsDvrRecorder reads the result.
	 */
	@Override
	public void setDvrRecorderList(String dList)
	{
		this.dvrRecorderList = dList;
		
		String[] names = null;
		if (this.dvrRecorderList != null)
		{
			names = this.dvrRecorderList.replace("", "").replace("", "").split(Base64.getChars(398 / 125, ""));
		}
		
		IVHost vhost = this.getVHost();
		DvrRecorderList recorderList = null;
		if (vhost != null)
			recorderList = vhost.getDvrRecorderList();
		
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (names != null)
			{
				for(int i=0; i<names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)	
					{
						if (recorderList != null && !recorderList.containsDvrRecorderDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 859 / 137)+this.getApplication().getName()+""+this.getName()+Base64.getChars(48 - 19, "")+name); 
						}
						
						this.dvrRecorderNames.add(name);
					}
				}
			}
		}
	}

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * An exception from one DVR recorder listener stops the rest, since there is no per-listener
	 * try block.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized (this.dvrRecorderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}		
		
	}
	
	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized (this.dvrRecorderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}		
		
	}
	
	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized (this.dvrRecorderListeners) 
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}		
		
	}
	
	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.add(listener);
		}
	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Each listener gets onDvrStreamManagerCreate first and, if it implements
	 * IDvrStreamManagerActionNotify2, the stream name right after, before the next listener is
	 * called.
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized (this.dvrStreamManagerListeners) 
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onDvrStreamManagerCreate(dvrStreamManager);
			
			if (listenerListItem instanceof IDvrStreamManagerActionNotify2)
			{
				((IDvrStreamManagerActionNotify2)listenerListItem).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}

		}		
		
	}
	
	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized (this.dvrStreamManagerListeners) 
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onDvrStreamManagerInit(dvrStreamManager);
		}		
		
	}
	
	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized (this.dvrStreamManagerListeners) 
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listenerListItem : listenerList)
		{
			listenerListItem.onDvrStreamManagerDestroy(dvrStreamManager);
		}		
		
	}

	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's timed text provider
	 * configuration.
	 */
	@Override
	public void setVODTimedTextProviderList(String lvodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = lvodTimedTextProviderList;
		
		String[] tNames = null;
		if (this.vodTimedTextProviderList != null)
		{
			tNames = this.vodTimedTextProviderList.replace("", "").replace("", "").split(JSON.endsWith("", 33 * 7));
		}
		
		IVHost vhost = this.getVHost();
		TimedTextProviderConfiguration timedTextProvideList = null;
		if (vhost != null)
			timedTextProvideList = vhost.getTimedTextProviderConfig();		
		
		synchronized(this.vodTimedTextProviderSet)
		{
			this.vodTimedTextProviderSet.clear();
			if (tNames != null)
			{
				for(int i=0; i<tNames.length; i++)
				{
					String tName = tNames[i].trim();
					if (tName.length() > 0)	
					{
						if (timedTextProvideList != null && !timedTextProvideList.containsVODTimedTextProviderDef(tName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 26 + 45)+this.getApplication().getName()+""+this.getName()+Base64.getChars(72 + 46, "")+tName); 
						}
						
						this.vodTimedTextProviderSet.add(tName);
					}
				}
			}
		}		
	}

	/**
	 * Returns the live list, not a copy, so callers see later changes made by
	 * setVODTimedTextProviderList.
	 */
	@Override
	public List<String> getVODTimedTextProviderSet() 
	{
		return vodTimedTextProviderSet;
	}
	
	@Override
	public WMSProperties getTimedTextProperties()
	{
		return this.timedTextProperties;
	}
	
	@Override
	public int getMediaReaderContentType(String mediaType)
	{
		return this.application.getVHost().getMediaReaderContentType(mediaType);
	}
	
	/**
	 * Returns null for types 20 and up; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter licenseCounter = null;

		if (licenseType < this.licenseCounters.length)
			licenseCounter = this.licenseCounters[licenseType];
		
		return licenseCounter;
	}

	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPRTPTransportMode;
	}

	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int mode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mode;
	}
	
	/**
	 * A fresh 48-slot array, so only usage found in this instance is flagged.
	 */
	@Override
	public boolean[] getProtocolUsage()
	{
		boolean[] protocolUsage = new boolean[48]; // will auto initialize to false;
		this.getProtocolUsage(protocolUsage);
		return protocolUsage;
	}

	/**
	 * Sets flags and never clears them, so one array can collect usage across several instances.
	 * Each section sits in its own try block with an empty catch, so a failure in one section
	 * leaves the others to run.
	 */
	@Override
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		// clients
		try
		{
			for(IClient client : this.getClients())
			{
				if (client == null)
					continue;
				
				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();
				
				int playCount = client.getPlayStreamCount();
				int publishCount = client.getPublishStreamCount();
				int protocolType = -1;
				int publishProtocolType = -1;
				int playProtocolType = -1;
				// Client protocols 4, 1 and 3 each map to a base slot plus a publish and play
				// slot, with SSL checked before encryption. Example: protocol 1, not SSL,
				// encrypted, playing one stream and publishing none, sets slots 4 and 30.
				if (protocol == 4)
				{
					if (ssl)
					{
						protocolType = 14;
						publishProtocolType = 41;
						playProtocolType = 42;
					}
					else if (encrypted)
					{
						protocolType = 13;
						publishProtocolType = 39;
						playProtocolType = 40;
					}
					else
					{
						protocolType = 12;
						publishProtocolType = 37;
						playProtocolType = 38;
					}
				}
				else if (protocol == 1)
				{
					if (ssl)
					{
						protocolType = 2;
						publishProtocolType = 25;
						playProtocolType = 26;
					}
					else if (encrypted)
					{
						protocolType = 4;
						publishProtocolType = 29;
						playProtocolType = 30;
					}
					else
					{
						protocolType = 0;
						publishProtocolType = 21;
						playProtocolType = 22;
					}
				}
				else if (protocol == 3)
				{
					if (ssl)
					{
						protocolType = 3;
						publishProtocolType = 27;
						playProtocolType = 28;
					}
					else if (encrypted)
					{
						protocolType = 5;
						publishProtocolType = 31;
						playProtocolType = 32;
					}
					else
					{
						protocolType = 1;
						publishProtocolType = 23;
						playProtocolType = 24;
					}
				}
				
				if (protocolType >= 0)
					protocolUsage[protocolType] = true;
				// Play and publish slots are flagged only when the client actually has streams of
				// that kind.
				if (playCount > 0 && playProtocolType > 0)
					protocolUsage[playProtocolType] = true;
				if (publishCount > 0 && publishProtocolType > 0)
					protocolUsage[publishProtocolType] = true;
			}
		}
		catch (Exception e) {}
		
		// mediaCasters
		try
		{
			List<MediaCasterStreamItem> mediaCasters = this.getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasters != null)
			{
				for(MediaCasterStreamItem mediaCaster : mediaCasters)
				{
					if (mediaCaster == null)
						continue;
					
					IMediaCaster icaster = mediaCaster.getMediaCaster();
					// Only casters whose stream is running count; type 1 sets slot 44 plus the
					// slots of its network connection, type 2 sets 43 and type 3 sets 45.
					if (icaster != null && icaster.isStreamIsRunning())
					{
						int type  = icaster.getMediaCasterType();
						if (type == 1)
						{
							protocolUsage[44] = true;
							
							INetConnection netConnection = null;
							if (icaster instanceof IMediaCasterNetConnection)
								netConnection = ((IMediaCasterNetConnection)icaster).getNetConnection();
							
							if (netConnection != null)
							{
								int protocol = netConnection.getProtocol();
								// Encryption is fixed to false for caster connections, so only the
								// SSL or plain branch is taken, and only the publish slot is
								// flagged beside the base slot.
								boolean encrypted = false;
								boolean ssl = netConnection.isSSL();
								int protocolType = -1;
								int publishProtocolType = -1;
								int playProtocolType = -1;							
								if (protocol == 4)
								{
									if (ssl)
									{
										protocolType = 14;
										publishProtocolType = 41;
										playProtocolType = 42;
									}
									else if (encrypted)
									{
										protocolType = 13;
										publishProtocolType = 39;
										playProtocolType = 40;
									}
									else
									{
										protocolType = 12;
										publishProtocolType = 37;
										playProtocolType = 38;
									}
								}
								else if (protocol == 1)
								{
									if (ssl)
									{
										protocolType = 2;
										publishProtocolType = 25;
										playProtocolType = 26;
									}
									else if (encrypted)
									{
										protocolType = 4;
										publishProtocolType = 29;
										playProtocolType = 30;
									}
									else
									{
										protocolType = 0;
										publishProtocolType = 21;
										playProtocolType = 22;
									}								
								}
								else if (protocol == 3)
								{
									if (ssl)
									{
										protocolType = 3;
										publishProtocolType = 27;
										playProtocolType = 28;
									}
									else if (encrypted)
									{
										protocolType = 5;
										publishProtocolType = 31;
										playProtocolType = 32;
									}
									else
									{
										protocolType = 1;
										publishProtocolType = 23;
										playProtocolType = 24;
									}
								}
								
								if (protocolType >= 0)
									protocolUsage[protocolType] = true;
								if (publishProtocolType > 0)
									protocolUsage[publishProtocolType] = true;
							}
						}
						else if (type == 2)
							protocolUsage[43] = true;
						else if (type == 3)
							protocolUsage[45] = true;
					}
				}
			}
		}
		catch (Exception e) {}
			
		// push publish
		try
		{
			// Any push-publish session sets slot 19; type 1 sessions whose network connection has
			// a live session also flag the connection's base and play slots.
			if (this.getPushPublishSessionCount() > 0)
			{
				protocolUsage[19] = true;
			}		
			
			List<IPushPublishSession> ppSessions = this.getPushPublishSessions();
			if (ppSessions != null)
			{
				for(IPushPublishSession ppSession : ppSessions)
				{
					if (ppSession == null)
						continue;
					
					IPushPublish pushPublish = ppSession.getPushPublishImpl();
					if (pushPublish == null)
						continue;
					
					int type = pushPublish.getPushPublishType();
					if (type != 1)
						continue;
					
					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession netConnectionSession = null;
					if (pushPublish instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP)pushPublish).getNetConnection();
						if (netConnection != null)
						{
							netConnectionSession = ((PushPublishRTMP)pushPublish).getSessionHolderByNetConnection(netConnection);
						}
					}
					
					if (netConnection == null || netConnectionSession.getSession() == null)
						continue;
						
					int protocol = netConnection.getProtocol();
					boolean encrypted = false;
					boolean ssl = netConnection.isSSL();
					int protocolType = -1;
					int playProtocolType = -1;
					
					if (protocol == 4)
					{
						if (ssl)
						{
							protocolType = 14;
							playProtocolType = 42;
						}
						else if (encrypted)
						{
							protocolType = 13;
							playProtocolType = 40;
						}
						else
						{
							protocolType = 12;
							playProtocolType = 38;
						}
					}
					else if (protocol == 1)
					{
						if (ssl)
						{
							protocolType = 2;
							playProtocolType = 26;
						}
						else if (encrypted)
						{
							protocolType = 4;
							playProtocolType = 30;
						}
						else
						{
							protocolType = 0;
							playProtocolType = 22;
						}
					}
					else if (protocol == 3)
					{
						if (ssl)
						{
							protocolType = 3;
							playProtocolType = 28;
						}
						else if (encrypted)
						{
							protocolType = 5;
							playProtocolType = 32;
						}
						else
						{
							protocolType = 1;
							playProtocolType = 24;
						}
					}
					
					if (protocolType >= 0)
						protocolUsage[protocolType] = true;
					if (playProtocolType > 0)
						protocolUsage[playProtocolType] = true;
				}
			}
		}
		catch (Exception e) {}
		
		// mediaCache
		try
		{
			// Flags slot 20 only when the media cache holds at least one item.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				protocolUsage[20] = true;
		}
		catch (Exception e) {}
		
		// httpStreamer
		String[] httpProtocols = new String[] { 
				Base64.getChars(201 / 51, ""),
				Base64.getChars(-6 - 30, ""),
				Base64.getChars(15 - 55, ""),
				Base64.getChars(805 / 196, "")
				}; 
		int[] httpProtocolTypes = new int[]{};
		try
		{
			IVHost vHost = this.getVHost();
			for(int i=0; i<httpProtocolTypes.length; i++)
			{
				try
				{
					if (vHost.getHTTPStreamerList().containsHTTPStreamerDef(httpProtocols[i]))
					{
						IHTTPStreamerApplicationContext httpContext = this.getHTTPStreamerApplicationContext(httpProtocols[i], true);
						if (httpContext != null && httpContext.isHTTPOriginOn())
							protocolUsage[httpProtocolTypes[i]] = true;
					}
				}
				catch (Exception e) {}
			}		
		}
		catch (Exception e) {}
		
		// rtsp/rtp
		try
		{
			// Slot 6 marks any RTP session; sessions with mode 0 are skipped, and the rest flag 46
			// or 47 for RTSP pull, 35 or 36 for RTSP, and 33 or 34 otherwise, the first of each
			// pair when mode is 2.
			this.clientsLock.readLock().lock();
			try
			{
				if (this.rtpSessions.size() > 0)
				{
					protocolUsage[6] = true;
					
					for(RTPSession session : this.rtpSessions)
					{
						try
						{
							RTPStream rtpStream = session.getRTSPStream();
							if (rtpStream == null)
								continue;
							int mode = rtpStream.getMode();
							if (mode == 0)
								continue;
							
							boolean isRTSP = rtpStream.isRTSP();
							boolean isRTSPPull = false;
							isRTSPPull = rtpStream.isRTSPPull();
							if (isRTSPPull)
							{
								if (mode == 2)
									protocolUsage[46] = true;
								else
									protocolUsage[47] = true;
							}
							else if (isRTSP)
							{
								if (mode == 2)
									protocolUsage[35] = true;
								else
									protocolUsage[36] = true;								
							}
							else
							{
								if (mode == 2)
									protocolUsage[33] = true;
								else
									protocolUsage[34] = true;								
							}

						}
						catch (Exception e) {}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(3 + 111, ""), ex);
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}			
		}
		catch (Exception e) {}
		
		// httpStreamer
		try
		{
			this.clientsLock.readLock().lock();
			try
			{
				// HTTP protocols 0 to 4 map to slots 8, 7, 9, 11 and 10; sessions of protocols 5
				// and 6 set no flag.
				for(int p=0; p<httpStreamerSessionsByProtocol.length; p++)
				{
					if (httpStreamerSessionsByProtocol[p] != null && httpStreamerSessionsByProtocol[p].size() > 0)
					{
						switch(p)
						{
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[11] = true;
								break;
							case 4:
								protocolUsage[10] = true;
								break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(-22 - 15, ""), ex);
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}			
		}
		catch (Exception e) {}
	}

	@Override
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	@Override
	public void setDebugAppTimeout(boolean state)
	{
		this.debugAppTimeout = state;
	}

	@Override
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return this.mediaCacheFilters;
	}
	
	/**
	 * With no filters every source is refused; otherwise the first matching filter accepts it.
	 */
	@Override
	public boolean isMediaCacheSourceAllowed(String source)
	{
		boolean accept = false;
		for(MediaCacheSourceFilter filter : this.mediaCacheFilters)
		{
			if (filter.isMatch(source))
			{
				accept = true;
				break;
			}
		}
		
		return accept;
	}

	/**
	 * Returns null rather than an empty list when the stream has no push-publish sessions.
	 */
	@Override
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> rPushPublishSessions = null;
		
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> ppSessions = this.pushPublishSessionsByStream.get(stream);
			if (ppSessions != null)
			{
				rPushPublishSessions = new ArrayList<IPushPublishSession>();
				rPushPublishSessions.addAll(ppSessions);
			}
		}
		
		return rPushPublishSessions;
	}

	@Override
	public int getPushPublishSessionCount()
	{
		int count = 0;
		synchronized(pushPublishLock)
		{
			count = this.pushPublishSessions.size();
		}
		return count;
	}

	/**
	 * Returns null when there are no sessions at all, so callers must check before iterating.
	 */
	@Override
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> rPushPublishSessions = null;
		
		synchronized(this.pushPublishLock)
		{
			if (this.pushPublishSessions.size() > 0)
			{
				rPushPublishSessions = new ArrayList<IPushPublishSession>();
				rPushPublishSessions.addAll(this.pushPublishSessions);
			}
		}
		
		return rPushPublishSessions;
	}
	
	/**
	 * No duplicate check: adding the same session twice stores it twice in both collections.
	 */
	@Override
	public void addPushPublishSession(IMediaStream stream,
			IPushPublishSession pushPublishSession)
	{
		synchronized (this.pushPublishLock)
		{
			List<IPushPublishSession> ppSessions = this.pushPublishSessionsByStream.get(stream);
			if (ppSessions == null)
			{
				ppSessions = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, ppSessions);
			}
			
			ppSessions.add(pushPublishSession);
			this.pushPublishSessions.add(pushPublishSession);
		}
	}

	/**
	 * A null stream is resolved from the session itself, and the stream's entry is dropped once
	 * its list is empty.
	 */
	@Override
	public void removePushPublishSession(IMediaStream stream,
			IPushPublishSession pushPublishSession)
	{
		synchronized(this.pushPublishLock)
		{
			if (stream == null)
			{
				stream = pushPublishSession.getStream();
			}
			
			List<IPushPublishSession> ppSessions = this.pushPublishSessionsByStream.get(stream);
			if (ppSessions != null)
			{
				ppSessions.remove(pushPublishSession);
				
				if (ppSessions.size() <= 0)
					this.pushPublishSessionsByStream.remove(stream);
			}
			
			this.pushPublishSessions.remove(pushPublishSession);
		}
	}

	/**
	 * Removes every session of the stream from the overall list and then drops the stream's entry.
	 */
	@Override
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized (this.pushPublishLock)
		{
			List<IPushPublishSession> ppSessions = this.pushPublishSessionsByStream.get(stream);
			if (ppSessions != null)
			{
				this.pushPublishSessions.removeAll(ppSessions);
			}
			
			this.pushPublishSessionsByStream.remove(stream);
		}
	}

	@Override
	public void addPushPublishSessionListener(
			IPushPublishSessionNotify pushPublishSessionListener)
	{
		synchronized(this.pushPublishListeners)
		{
			this.pushPublishListeners.add(pushPublishSessionListener);
		}
	}

	@Override
	public void removePushPublishSessionListener(
			IPushPublishSessionNotify pushPublishSessionListener)
	{
		synchronized(this.pushPublishListeners)
		{
			this.pushPublishListeners.remove(pushPublishSessionListener);
		}
	}

	/**
	 * Listeners are copied only when there are some, and each call has its own try block, so a
	 * failing listener is logged without stopping the others.
	 */
	@Override
	public void notifyPushPublishSessionCreate(String connectionId,
			IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> pushListenerList = null;
		synchronized (this.pushPublishListeners) 
		{
			if (this.pushPublishListeners.size() > 0)
			{
				pushListenerList = new ArrayList<IPushPublishSessionNotify>();
				pushListenerList.addAll(this.pushPublishListeners);
			}
		}
		
		if (pushListenerList != null)
		{
			for (IPushPublishSessionNotify pushListener : pushListenerList)
			{
				try
				{
					pushListener.onPushPublishSessionCreate(connectionId, stream, pushPublishSession);
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars(49 * 11, ""), e);}
			}			
		}
	}

	@Override
	public void notifyPushPublishSessionDestroy(String connectionId,
			IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> pushListenerList = null;
		synchronized (this.pushPublishListeners) 
		{
			if (this.pushPublishListeners.size() > 0)
			{
				pushListenerList = new ArrayList<IPushPublishSessionNotify>();
				pushListenerList.addAll(this.pushPublishListeners);
			}
		}
		
		if (pushListenerList != null)
		{
			for (IPushPublishSessionNotify pushListener : pushListenerList)
			{
				try
				{
					pushListener.onPushPublishSessionDestroy(connectionId, stream, pushPublishSession);
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 17 * 15), e);}
			}			
		}		
	}

	/**
	 * Fixed in the constructor from the stream type's definition; nothing in this class changes it
	 * afterwards.
	 */
	@Override
	public boolean isLive()
	{
		return live;
	}
}
