/*
 * Runs one virtual host: it loads the host's configuration, keeps the registry of clients and of
 * lazily created applications, and drives the background services they share. The constructor
 * builds the per-type counters and tries to attach an optional plugin by reflection. init then
 * loads every config section, starts the watchdog, thread pools, idle workers and transport
 * contexts, and shutdown undoes this after killing every client and removing every application.
 * Every access to clientMap and applicationMap in this class happens under the one applicationLock
 * read-write lock. The inner validator and notifier classes sit between per-application counters
 * and the host-wide counters, combining host limits with the server's own checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * The host is its own default HTTP-streamer and RTSP request validator (see
 * httpStreamerRequestValidator and rtspRequestValidator below), so both validate methods at the
 * end of the class run unless a setter installs another validator.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	//--------------------------------------------------------------------------------------------------
	// Resource constants
	//--------------------------------------------------------------------------------------------------
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = XMLFILE_RESOURCE_PREFIX + "";
	public static final String AUTHENTICATION_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String STREAMS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String MEDIAREADERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String MEDIAWRITERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String MP3TAGS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String CEACAPTIONCONVERSION_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String HTTPSTREAMERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String LIVESTREAMPACKETIZERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String LIVESTREAMTRANSCODERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String DVR_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String VHOST_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String MEDIACASTERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String RTP_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String STARTUPSTREAMS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String TIMEDTEXTPROVIDERS_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String HOSTPORTTEMPLATES_XML = XMLFILE_RESOURCE_PATH + "";
	public static final String PUSHPUBLISHPROFILES_XML = XMLFILE_RESOURCE_PATH  + "";
 
	//--------------------------------------------------------------------------------------------------
	// Default Properties constants
	//--------------------------------------------------------------------------------------------------
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Used as the initial unidentifiedSessionTimeout. closeUnidentifiedSessions compares it with
	 * differences of System.currentTimeMillis, so 30000 is 30 seconds and the sweep runs about
	 * every 15 seconds.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;

	//--------------------------------------------------------------------------------------------------

	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * The host whose counters and limits are checked. getLicenseCounter and the
		 * LicenseValidator instance in the VHost fields are both built with this, so it is the
		 * enclosing host.
		 */
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * XORs holderKey in place with bytes of a BigInteger taken from MediaStreamBase.sinfo, so
		 * the caller's array is changed. For license type 1 it also rejects once the host's
		 * current count has reached the live transcoder maximum. A maximum of 0 or less means no
		 * host limit. Example: with a maximum of 4 and a current count of 4, bValidated becomes
		 * false. The server's validator still runs and sees the transformed key.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder holder, byte[] holderKey)
		{
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(7 * 39,""));
			byte[] keyBytes = x.toByteArray();
			
			// The key index is shifted by 2 and wraps around the key length. With a 3-byte key,
			// holderKey[0] uses keyBytes[2], holderKey[1] uses keyBytes[0] and holderKey[2] uses
			// keyBytes[1].
			for (int i = 0 ; i <  holderKey.length ; i++)
				holderKey[i] = (byte) (holderKey[i] ^ (keyBytes[(i + 2) % keyBytes.length]));

			boolean bValidated = true;
			int licenseType = licenseCounter.getLicenseType();
			long current = vhost.getLicenseCounter(licenseType).getCurrent();
			
			switch (licenseType)
			{
				case 1:
					int maxTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maxTranscodes > 0 && current >= maxTranscodes)
					{
						bValidated = false;
					}
					break;
			}
			

			// The server validator is called first and always runs, even when the host check has
			// already failed. The license is accepted only when both agree.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter,holder,holderKey) && bValidated;
		}
	}

	//--------------------------------------------------------------------------------------------------
	class ConnectionValidator implements IConnectionValidator
	{
		/**
		 * The host whose connection limit and host-wide counter are consulted. It is set to the
		 * enclosing VHost when the connectionValidator field is initialized.
		 */
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * Transforms holderKey in place the same way as validateLicense, then asks the server
		 * validator. A positive host connectionLimit overrides that answer. Once the host-wide
		 * current count reaches the limit, the admin server is notified and false is returned.
		 * Example: with limit 100 and current 100 the connection is refused even if the server
		 * accepted it. With limit 0 the server's answer is returned unchanged.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] holderKey)
		{
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",-6 - -13));
			byte[] keyBytes = x.toByteArray();
			
			for (int i = 0 ; i <  holderKey.length ; i++)
				holderKey[i] = (byte) (holderKey[i] ^ (keyBytes[(i + 2) % keyBytes.length]));
			
			// The server's verdict. It is returned as is whenever the host limit is not hit.
			boolean exceeded = ((Server)vhost.server).getConnectionValidator().validateConnection(connectionCounter, holder, holderKey);
			int limit = vhost.getConnectionLimit();
			if (limit > 0 && vhost.getConnectionCounter().getCurrent() >= limit)
			{
				// A failing notification is swallowed so that it cannot turn the rejection into an
				// exception for the caller.
				try
				{
					IClient client = holder.getClient();
					if (client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.getChars(343, ""));
				}
				catch(Exception e)
				{
				}
				return false;
			}
			return exceeded;
		}
	}

	//--------------------------------------------------------------------------------------------------

	class LicenseNotifier implements ILicenseNotify
	{
		/**
		 * Notifies the host-wide license counters when an application's license counter changes.
		 * getApplication registers one of these per license type on each new application.
		 */
		private VHost vhost = null;
		/**
		 * The reference pattern: a copy of ModuleConnect.keyBytes XORed with one sinfo key at
		 * offset 11. Each callback compares against it after the counter has handled a fresh copy.
		 */
		private byte[] licenseBytes = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			licenseBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes,0,licenseBytes,0,ModuleConnect.keyBytes.length);
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",16 + 54));
			byte[] keyBytes = x.toByteArray();
			
			for (int i = 0 ; i <  licenseBytes.length ; i++)
				licenseBytes[i] = (byte) (licenseBytes[i] ^ (keyBytes[(i + 11) % keyBytes.length]));
		}

		/**
		 * XORs the given array in place with a second sinfo key at offset 8 and compares each byte
		 * with the stored pattern. On the first mismatch it logs both byte values and ends the JVM
		 * through System.exit(0). The counter call before it must therefore leave the copy in a
		 * form that this XOR maps back to the stored pattern.
		 */
		private final void verifyLicenseBytes(byte[] licenseBytes)
		{
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(58 - 25,""));
			byte[] keyBytes = x.toByteArray();
			
			for (int i = 0 ; i <  ModuleConnect.keyBytes.length ; i++)
			{
				licenseBytes[i] = (byte) (licenseBytes[i] ^ (keyBytes[(i + 8) % keyBytes.length]));
				if (licenseBytes[i] != this.licenseBytes[i])
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					logger.error(JSON.endsWith("",589/127) + (int)licenseBytes[i] + "" + (int)this.licenseBytes[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * Passes a fresh copy of the pattern to the host counter for the same license type, so the
		 * counter can change it without touching licenseBytes, and then checks the copy. The same
		 * copy-then-verify order is used for reject and disconnect.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder,Date date, long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);

			// The license type from the application's counter selects the host's counter. Types 0
			// to 19 exist, matching the 20 counters built in the constructor.
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(holder, date,logValueMax, cloneBytes);
			verifyLicenseBytes(cloneBytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int reason,Date date, long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);

			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(holder,reason,date,logValueMax,cloneBytes);
			verifyLicenseBytes(cloneBytes);
		}
		
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean extf,Date date,long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(licenseBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);

			// A disconnect lowers the host-wide count for this license type. That lowered count is
			// what validateLicense compares against the transcoder maximum for type 1.
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(holder,extf,date,logValueMax,cloneBytes);
			verifyLicenseBytes(cloneBytes);
		}

	}

	/**
	 * Mirrors application connection events into the host-wide ConnectionCounter and into the
	 * per-type ConnectionCounterSimple array. getApplication attaches one of these to each new
	 * application's connection counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		/**
		 * The reference pattern for connection callbacks. It is built like licenseBytes but from a
		 * different sinfo key.
		 */
		private byte[] connectionBytes = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			connectionBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes,0,connectionBytes,0,ModuleConnect.keyBytes.length);
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(61,""));
			byte[] keyBytes = x.toByteArray();
			
			for (int i = 0 ; i <  connectionBytes.length ; i++)
				connectionBytes[i] = (byte) (connectionBytes[i] ^ (keyBytes[(i + 11) % keyBytes.length]));
		}
		
		/**
		 * Works like LicenseNotifier.verifyLicenseBytes: it XORs in place at offset 8, compares
		 * with the stored pattern, and on a mismatch logs both values and exits the JVM.
		 */
		private final void verifyConnectionBytes(byte[] connectionBytes)
		{
			BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(25 * 23,""));
			byte[] keyBytes = x.toByteArray();
			
			for (int i = 0 ; i <  ModuleConnect.keyBytes.length ; i++)
			{
				connectionBytes[i] = (byte) (connectionBytes[i] ^ (keyBytes[(i + 8) % keyBytes.length]));
				if (connectionBytes[i] != this.connectionBytes[i])
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					logger.error(Base64.getChars(784 / 193,"") + (int)connectionBytes[i] + "" + (int)this.connectionBytes[i]);
					System.exit(0);
				}
			}
		}
			

		/**
		 * Updates the host counter with a fresh pattern copy, then the simple counter for the
		 * holder's connection type, then verifies the copy. connectionCounters belongs to the
		 * enclosing VHost, which is the same host as the vhost field because getApplication passes
		 * this.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date currentDate,long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(connectionBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);
			
			vhost.connectionCounter.incrementAccept(holder, currentDate, logValueMax, cloneBytes);
			// getConnectionType indexes an array of 8, so connection types must be 0 to 7.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, currentDate, logValueMax);
			verifyConnectionBytes(cloneBytes);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date currentDate,long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(connectionBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);
			
			vhost.connectionCounter.incrementReject(holder,reason, currentDate, logValueMax,cloneBytes);
			connectionCounters[holder.getConnectionType()].incrementReject(holder,reason, currentDate, logValueMax);
			verifyConnectionBytes(cloneBytes);
		}
		
		/**
		 * A disconnect is applied to both the host-wide and the per-type counters, so the count
		 * ConnectionValidator checks against connectionLimit goes down again.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean needNotify, Date currentDate,long logValueMax)
		{
			byte[] cloneBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(connectionBytes,0,cloneBytes,0,ModuleConnect.keyBytes.length);
			
			vhost.connectionCounter.decrement(holder, needNotify, currentDate,logValueMax, cloneBytes);
			connectionCounters[holder.getConnectionType()].decrement(holder, needNotify, currentDate,logValueMax);
			verifyConnectionBytes(cloneBytes);
		}
	}

	//--------------------------------------------------------------------------------------------------
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications by name. Entries are created only in getApplication and removed only in
	 * removeApplication, both under the write lock of applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * Source of NetConnection ids. getNextNetConnectionId synchronizes on this object so that
	 * concurrent callers get distinct values.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID	mediaCasterIds = new MediaCasterID(100);

	/**
	 * 60000 + 30000 = 90000 ms. checkClientTimeout kills a client whose last touch is more than
	 * this long ago.
	 */
	private int clientTimeout = 1000 * 60 * 1 + 1000 * 30;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 250;
	private int applicationTimeout = 6 * 1000;
	/**
	 * 8000 + 4000 = 12000.
	 */
	private int pingTimeout = 8 * 1000 + 4 * 1000;
	private int validationFrequency = 8 * 1000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 1024 * 512 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 1024 * 512;
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2 * 1000;
	/**
	 * A value of 0 or less turns off closeUnidentifiedSessions entirely.
	 */
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * -1 means no sweep has run yet, so the first watchdog pass always sweeps.
	 */
	private long lastSessionCheckTime = -1;
	/**
	 * 0 means init creates no transport pool and getTransportThreadPool falls back to the server's
	 * pool. coreHandlerPoolSize below works the same way.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init once, during init. Changing it afterwards does not resize the
	 * scheduler.
	 */
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPorts = new HostPortList();

	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList	mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * HostPort to a two-entry map holding the IoAcceptor and its handler. addAcceptor,
	 * removeAcceptor and getAcceptors guard it with synchronized(acceptors).
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per IO performance type. Indexes 0 to 7 are valid for updateIOPerformance(int)
	 * and getIoPerformanceCounter(int).
	 */
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type. The constructor builds counter i for type i and attaches
	 * licenseValidator to each one.
	 */
	private LicenseCounter[]  licenseCounters = new LicenseCounter[20];	
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by connection type, 0 to 7. ConnectionNotifier updates these alongside the host-wide
	 * connectionCounter.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;
	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * 0 or less means no host limit in ConnectionValidator. A positive value caps connections
	 * across all applications of this host.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	/**
	 * Guards clientMap and applicationMap. Several paths take it again while already holding it,
	 * for example shutdown calling killClient and removeApplication, so it must stay reentrant.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String outputStreamClassPath = "";
	/**
	 * Resolved from outputStreamClassPath. It stays null when loading fails, and getOutputStream
	 * then returns null.
	 */
	private Class outputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	/**
	 * Taken from the Server singleton, so a Server must exist before any VHost is built.
	 * removeClient returns ids to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList(); 
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Pause in ms between consecutive startup streams. init overwrites it from a host property,
	 * using the current value as the default.
	 */
	private int startupStreamsDelayTime = 0;

	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	
	private boolean startStartupStreams = true;
	/**
	 * Defaults to this host. setHTTPStreamerRequestValidator can install another validator;
	 * rtspRequestValidator below works the same way.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen=2048;
	
	private int rtspMaxPathLen=2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList();

	//--------------------------------------------------------------------------------------------------
	public VHost(String name)
	{
		// The connections, idle workers and counters are built here, but nothing starts running
		// until init.
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);

		idleWorkers = new IdleWorkersUtil();
		// Ids for new clients come from a server-wide generator rather than a per-host one.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Loads the default output stream class at once, so getOutputStream works even if
		// configuration never sets another class path.
		setByteArrayOutputStreamBaseClassPath(JSON.endsWith("",123+109));
		
		// ioPerformanceByType and connectionCounters both have 8 slots, so one loop fills both.
		for(int i=0;i<ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			// Each counter gets its own index as its license type, matching the lookup in
			// getLicenseCounter. licenseValidator is already set because field initializers run
			// before the constructor body.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		// Runs last, after the property maps exist, because the plugin's results are stored in
		// properties.
		loadWinMediaPlugin();
	}
	//--------------------------------------------------------------------------------------------------
	private final void loadWinMediaPlugin()
	{
		// Loads a class by name, creates it with its no-argument constructor, and calls a method
		// that takes an IVHost with this host. On success it records both the instance and its
		// Class in properties for invokeWinMediaPlugin. Any exception, such as the class not being
		// present, is swallowed, so the plugin is simply absent and later invokes do nothing.
		try
		{
			Class theClass = Class.forName(Base64.getChars(-5 - 16, ""));
			if (theClass != null)
			{
				Object theObject = theClass.newInstance();
				if (theObject != null)
				{
					Method method = theClass.getMethod(Base64.getChars(3 - -43, ""), new Class[]{IVHost.class});
					if (method != null)
					{
						method.invoke(theObject, new Object[]{this});
						properties.put(JSON.endsWith("",640/109), theObject);
						properties.put(Base64.getChars(182, ""),theClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	//--------------------------------------------------------------------------------------------------
	private final void invokeWinMediaPlugin(String methodName)
	{
		// Looks up a Class and an instance stored in properties and calls the named no-argument
		// method on the instance. If either is missing, or the method cannot be found or fails,
		// nothing happens and no error reaches the caller.
		try
		{
			Class theClass = (Class)properties.get(Base64.getChars(596/170, ""));
			if (theClass != null)
			{
				Object theObject = properties.get(JSON.endsWith("",1064/201));
				if (theObject != null)
				{
					Method method = theClass.getMethod(methodName);
					if (method != null)
					{
						method.invoke(theObject);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	//--------------------------------------------------------------------------------------------------
	public void initWinMedia()
	{
		// Called at the end of init. startWinMedia and stopWinMedia are not called anywhere in
		// this class.
		invokeWinMediaPlugin(Base64.getChars(191, ""));
	}
	//--------------------------------------------------------------------------------------------------
	public void startWinMedia()
	{
		invokeWinMediaPlugin(JSON.endsWith("",620/93));
	}
	//--------------------------------------------------------------------------------------------------
	public void stopWinMedia()
	{
		invokeWinMediaPlugin(Base64.getChars(-36 - -26, ""));
	}
	//--------------------------------------------------------------------------------------------------
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	//--------------------------------------------------------------------------------------------------
	@NoMBean
	public void init(String homePath)
	{
		// The home path must be set first because loadConfigFiles and configureLogging build their
		// paths from it.
		this.homePath = resolveHomePath(homePath);
		// Config files load before logging is reconfigured, so their log messages go through
		// whatever logging setup exists at that point.
		loadConfigFiles();
		configureLogging();

		// The watchdog is a daemon thread, so it does not keep the JVM alive. shutdown stops it
		// with halt.
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(Base64.getChars(55 * 63, ""));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		ioScheduler.init(fileIOPoolSize);
		
		// Pool sizes are read only here, after loadConfigFiles, so changing them later does not
		// create, resize or remove the running pools.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.endsWith("",327/71) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, JSON.endsWith("",294/56) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The idle workers are configured from the host settings before they start. The settings
		// are not applied again afterwards.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		udpTransportManager.init(this);
		
		rtpContext.init();
		
		httpStreamerContext.init();
		
		liveStreamRecordManager.init(this);
		
		// The current field value is the fallback when the property is not set.
		startupStreamsDelayTime = properties.getPropertyInt(Base64.getChars(746/115, ""), startupStreamsDelayTime);
		
		initWinMedia();
	}

	//--------------------------------------------------------------------------------------------------
	public boolean isHomePathAppPath()
	{
		// In config-URL mode the home path is never treated as the application root, so
		// configureLogging always proceeds.
		if (Bootstrap.isServerURLConfig())
			return false;
		String appPath = Bootstrap.getServerHome(1);
		File hf = new File(homePath);
		File af = new File(appPath);
		// File.equals compares pathnames, not resolved locations, so a relative or linked form of
		// the same folder counts as different.
		return hf.equals(af);
	}
	//--------------------------------------------------------------------------------------------------
	private final void configureLogging()
	{
		if (!isHomePathAppPath())			// don't reset logging if homePath is the same as approot
		{
			// A log config file under the host home takes precedence. Otherwise the config is
			// fetched from the config URL with this host's name as a parameter. If neither is
			// available, logging is left as it is.
			String logFilePath = homePath + File.separatorChar + JSON.endsWith("",5-(-50)) + File.separatorChar + JSON.endsWith("",833/216);
			if (new File(logFilePath).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logFilePath), this);
			}
			else if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.getChars(61 + 93, "") + URLUtils.encodeValue(getName()) + Base64.getChars(21*21, "") + URLUtils.encodeValue(Base64.getChars(57*51, ""))), this);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	public void shutdown()
	{
		// Shuts the host down in a fixed order: the transport contexts, then the idle workers,
		// then, under the write lock, every client and every application, and finally the
		// watchdog, the pools and the IO scheduler. Errors while removing clients or applications
		// are logged and the remaining shutdown steps still run.
		List appNameKeys = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		
		idleWorkers.halt();

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// The ids are copied first because killClient removes entries from clientMap.
			// Iterating the live key set while doing that would fail.
			appNameKeys.addAll(clientMap.keySet());

			for (Integer clientID : (List<Integer>) appNameKeys)
				killClient(clientID);
			
			appNameKeys.clear();

			appNameKeys.addAll(applicationMap.keySet());

			// Each name is in applicationMap, so getApplication returns the loaded application
			// rather than creating one.
			for (String appName : (List<String>) appNameKeys)
			{
				IApplication app = getApplication(appName);
				VHostUtils.clearLoggingContext();
				// removeApplication is called with notifyListeners true so that shutdown tells the
				// application's listeners. The host's destroy listeners are told in every case.
				if (app != null)
					removeApplication(app, true);
				VHostUtils.clearLoggingContext();
			}

			appNameKeys.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(49*49, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchDogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		// After shutdown getIOScheduler returns null, so callers that still run must not use it.
		ioScheduler = null;
	}

	//--------------------------------------------------------------------------------------------------
	public void shutdownApplication(String appName)
	{
		shutdownApplication(appName, false);
	}

	//--------------------------------------------------------------------------------------------------
	private final void deleteApplicationFolder(String appName)
	{
		try
		{
			// Any failure, including a missing or undeletable folder, is only logged, so callers
			// go on as if the delete had happened.
			String appPath = Application.getApplicationPath(this, appName);
			if (appPath != null)
			{
				File appFolder = new File(appPath);
				if (appFolder.exists())
					FileUtils.deleteFolder(appFolder);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",39*3) + appName + Base64.getChars(-4 - 14, ""), e);
		}
	}

	//--------------------------------------------------------------------------------------------------
	public void shutdownApplication(String appName, boolean deleteFiles)
	{
		// Holds the write lock for the whole call, so no other thread can reload the application
		// while it is being torn down.
		WMSReadWriteLock applicationLock = getApplicationLock();

		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application) applicationMap.get(appName);
			if (app == null)
			{
				// An application that is not loaded can still have its folder deleted.
				if (deleteFiles)
					deleteApplicationFolder(appName);
			}
			else
			{
				// It is marked not running before its files are deleted and its instances shut
				// down.
				app.setRunningToFalse();
				if (deleteFiles)
					deleteApplicationFolder(appName);
				List instanceNames = app.getAppInstanceNames();
				for (String instanceName : (List<String>)instanceNames)
				    app.shutdownAppInstance(instanceName);
				// notifyListeners false only affects app.shutdown. removeApplication still calls
				// notifyApplicationDestroy.
				removeApplication(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",59 * 33), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	//--------------------------------------------------------------------------------------------------
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	//--------------------------------------------------------------------------------------------------
	public boolean startApplicationInstance(String appName, String applInstName)
	{
		// Returns true only when getApplication finds or creates the application and
		// getAppInstance returns an instance. getApplication can create an application whose
		// folder exists, so this call can load one.
		boolean isInstanceStarted = false;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// A null application or instance name is replaced by a default name.
			if (appName == null)
				appName = JSON.endsWith("",9 * 53);
			if (applInstName == null)
				applInstName = Base64.getChars(41*5, "");

			IApplication app = getApplication(appName);

			if (app != null && app.getAppInstance(applInstName) != null)
				isInstanceStarted = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(-66 - 60, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return isInstanceStarted;
	}
	//--------------------------------------------------------------------------------------------------
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName,null);
	}
	//--------------------------------------------------------------------------------------------------
	public boolean touchApplicationInstance(String appName, String applInstName)
	{
		// Like startApplicationInstance, but it also calls touch() on the instance it finds. It
		// returns false when the application or instance cannot be found, not only on error.
		boolean isTouched = false;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = JSON.endsWith("",699/167);
			if (applInstName == null)
				applInstName = JSON.endsWith("",48 - -55);

			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance appInst = app.getAppInstance(applInstName);
				if (appInst != null)
				{
					appInst.touch();
					isTouched = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",337/58), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return isTouched;
	}
	//--------------------------------------------------------------------------------------------------
	public List getApplicationFolderNames()
	{
		// Combines the directories under the host's applications folder with the folder names from
		// the config URL, when one is set. Names are not merged, so a name present in both places
		// appears twice.
		List list = new ArrayList();

		String homepath = getHomePath();
		String appsPath = homepath + Base64.getChars(847 / 236, "");
		File appDir = new File(appsPath);
		if (appDir.exists())
		{
			File[] fileList = appDir.listFiles();
			for (int i = 0; i < fileList.length; i++)
			{
				File file = fileList[i];
				if (!file.getName().startsWith(""))
				{
					if (file.exists() && file.isDirectory())
						list.add(file.getName());
				}
			}
		}

		if (Bootstrap.getConfigURL() != null)
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("",65 + 95) + URLUtils.encodeValue(getName()) + Base64.getChars(12+84, "") + URLUtils.encodeValue(Base64.getChars(43*63, "")))));

		return list;
	}
	//--------------------------------------------------------------------------------------------------
	public List getApplicationNames()
	{
		// Lists only the loaded applications, as a copy taken under the read lock. Applications
		// that merely have a folder are left out; getApplicationFolderNames lists those.
		List list = new ArrayList();

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",46 - -2), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return list;
	}

	//--------------------------------------------------------------------------------------------------
	private final void removeApplication(IApplication app, boolean notifyListeners)
	{
		((Application) app).setRunningToFalse();
		((Application) app).addIOPerformance(ioPerformance);
		// The application is marked not running and its IO counts are folded into the host total
		// before it shuts down, so its traffic stays in the host figures. It is then removed from
		// the map under the write lock and destroy listeners are told. When the caller already
		// holds the write lock, as shutdown and removeIdleApplications do, the listeners run
		// inside it.
		app.shutdown(notifyListeners);

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applicationMap.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",816/162), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}

	//--------------------------------------------------------------------------------------------------
	private final String resolveHomePath(String homePath)
	{
		// Returns the path unchanged; no resolving happens here.
		return homePath;
	}

	//--------------------------------------------------------------------------------------------------
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	//--------------------------------------------------------------------------------------------------
	private final void loadConfigFiles()
	{
		// Each config section tries up to three sources in turn: a file under the host's conf path
		// if it exists, then the config URL with this host's name and the file name as parameters,
		// then a built-in default. Success is logged at info or debug level. When all sources
		// fail, an error naming the local path is logged and the next section still loads. The
		// vhost settings and startup streams sections have no built-in default, and the media
		// casters section logs nothing when the URL succeeds.
		String connectionID = Bootstrap.getConfigURL();

		String vhostPath = homePath + JSON.endsWith("",62 - 32);
		String vhostName = JSON.endsWith("",49*11);
		
		// stream types
		String filePath = vhostPath + Base64.getChars(31 + 100, "");
		// bLoaded is reset before every section, so the first !bLoaded test always passes. This
		// keeps the three steps of each section alike.
		boolean bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",813/181));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(33*43, "") + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",81 + 55) + URLUtils.encodeValue(vhostName + JSON.endsWith("",492/120))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",62+43));
		}
		if (!bLoaded)
		{
			bLoaded = StreamUtils.loadConfigFile(streamTypes, Base64.getChars(-15 - -58, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(64+20, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",1186/212) + filePath);

		// media readers
		filePath = vhostPath + JSON.endsWith("",62+88);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",29 - -43));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(-39 - 13, "") + URLUtils.encodeValue(this.getName()) + Base64.getChars(22 - -40, "") + URLUtils.encodeValue(vhostName + Base64.getChars(19+73, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(-4 - -53, ""));
		}
		if (!bLoaded)
		{
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.getChars(1 - 5, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(11+41, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",13 * 39) + filePath);


		// media writers
		filePath = vhostPath + Base64.getChars(-4 + 126, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",966/180));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(23*7, "") + URLUtils.encodeValue(this.getName()) + Base64.getChars(-49 - 11, "") + URLUtils.encodeValue(vhostName + JSON.endsWith("",50 - 43))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(8+102, ""));
		}
		if (!bLoaded)
		{
			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.endsWith("",1227/243));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",23 - 15));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(992/201, "") + filePath);


		// MP3 tag map
		filePath = vhostPath + Base64.getChars(122 + 27, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",57*5));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",190/38) + URLUtils.encodeValue(this.getName()) + Base64.getChars(-8 + 37, "") + URLUtils.encodeValue(vhostName + JSON.endsWith("",293/73))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",866/167));
		}
		if (!bLoaded)
		{
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, Base64.getChars(1257/215, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",51*19));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(8 - 38, "") + filePath);

		// CEA caption conversion contexts
		filePath = vhostPath + JSON.endsWith("",873/151);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",5 - 52));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",92 - 58) + URLUtils.encodeValue(this.getName()) + Base64.getChars(616/133, "") + URLUtils.encodeValue(vhostName + Base64.getChars(121+70, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(-14 - -63, ""));
		}
		if (!bLoaded)
		{
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.getChars(127+118, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",45*39));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-47 - 47) + filePath);
		
		
		// HTTP streamers
		filePath = vhostPath + Base64.getChars(758/249, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(-25 - 57, ""));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",-64 - -41) + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",-14 - -3) + URLUtils.encodeValue(vhostName + Base64.getChars(51-(-46), ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(1155/250, ""));
		}
		if (!bLoaded)
		{
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.getChars(106+17, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(110 + 105, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(120 - 59, "") + filePath);
		
		// live stream packetizers
		filePath = vhostPath + JSON.endsWith("",21*59);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(33*31, ""));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",69 - 22) + URLUtils.encodeValue(this.getName()) + Base64.getChars(-17 - 44, "") + URLUtils.encodeValue(vhostName + Base64.getChars(13 - -23, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",35 - 24));
		}
		if (!bLoaded)
		{
			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, JSON.endsWith("",751/173));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(252/70, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",102 + 58) + filePath);
		
		// live stream transcoders
		filePath = vhostPath + Base64.getChars(449/65, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",59*21));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",-39-10) + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",104 - 52) + URLUtils.encodeValue(vhostName + Base64.getChars(518/141, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(971/140, ""));
		}
		if (!bLoaded)
		{
			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, Base64.getChars(35*59, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(116 - 90, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",39*61) + filePath);
		
		// DVR
		filePath = vhostPath + Base64.getChars(392/92, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",303/58));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(-6 - -62, "") + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",432/91) + URLUtils.encodeValue(vhostName + Base64.getChars(17+104, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",39*59));
		}
		if (!bLoaded)
		{
			bLoaded = DvrUtils.loadConfigFile(this, Base64.getChars(376/101, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",-3 - -52));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(969/144, "") + filePath);
		
		// vhost settings
		filePath = vhostPath +JSON.endsWith("",37 - 6);
		bLoaded = false;
		if (!bLoaded)
			properties.put(JSON.endsWith("",3 - -54), "");
			
		if (!bLoaded && (new File(filePath)).exists())
			bLoaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		if (!bLoaded && connectionID != null)
			bLoaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",367/89) + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",33*11) + URLUtils.encodeValue(vhostName + Base64.getChars(-40 - -7, ""))));
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-20 - -55) + filePath);
		

		// media casters
		filePath = vhostPath + Base64.getChars(1176/170, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",1 + 79));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(94+43, "") + URLUtils.encodeValue(this.getName()) + Base64.getChars(936/139, "") + URLUtils.encodeValue(vhostName + JSON.endsWith("",21*63))));
		}
		if (!bLoaded)
		{
			bLoaded = MediaCasterUtils.loadConfigFile(this, Base64.getChars(-9 - 49, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(-53 - -15, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",19*25) + filePath);
		
		// RTP
		filePath = vhostPath + JSON.endsWith("",9 - 2);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",37*5));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",583/174) + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",-63 - -48) + URLUtils.encodeValue(vhostName + Base64.getChars(65-42, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",836/253));
		}
		if (!bLoaded)
		{
			bLoaded = RTPUtils.loadConfigFile(this.getRTPContext(), Base64.getChars(62+46, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(1672/249, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(196/37, "") + filePath);
		
		// authentication
		filePath = vhostPath + Base64.getChars(586/89, "");
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(69-47, ""));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(37*31, "") + URLUtils.encodeValue(this.getName()) + Base64.getChars(49+4, "") + URLUtils.encodeValue(vhostName + JSON.endsWith("",25 * 41))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",35*3));
		}
		if (!bLoaded)
		{
			bLoaded = AuthenticationUtils.loadConfigFile(this, JSON.endsWith("",871/168));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(113+73, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(-20 - 52, "") + filePath);
		
		// startup streams
		filePath = vhostPath + JSON.endsWith("",75 - 69);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
			bLoaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(filePath));
		if (!bLoaded && connectionID != null)
			bLoaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",35 + 82) + URLUtils.encodeValue(this.getName()) + Base64.getChars(40-(-20), "") + URLUtils.encodeValue(vhostName + Base64.getChars(-10 - 1, ""))));
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(58 - 19, "") + filePath);
		
		// timed text providers
		filePath = vhostPath + JSON.endsWith("",430/81);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",7*7));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, Base64.getChars(27*11, "") + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",11*21) + URLUtils.encodeValue(vhostName + Base64.getChars(35+7, ""))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",5*25));
		}
		if (!bLoaded)
		{
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, JSON.endsWith("",923/194));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(10+75, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(871/201, "") + filePath);

		
		// push publish profiles
		filePath = vhostPath + JSON.endsWith("",11+1);
		bLoaded = false;
		if (!bLoaded && (new File(filePath)).exists())
		{
			bLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(90+17, ""));
		}
		if (!bLoaded && connectionID != null)
		{
			bLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(connectionID, JSON.endsWith("",7-(-23)) + URLUtils.encodeValue(this.getName()) + JSON.endsWith("",-8-(-14)) + URLUtils.encodeValue(vhostName + JSON.endsWith("",55*27))));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",1381/212));
		}
		if (!bLoaded)
		{
			bLoaded = PushPublishUtils.loadConfigFile(this, JSON.endsWith("",744/218));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(31+79, ""));
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(61 * 27, "") + filePath);

		// Runs after every section has loaded, so each adapter registered through
		// putHTTPStreamerAdapter by then is initialized once, here.
		initHTTPStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public int getNextNetConnectionId()
	{
		int id = 0;
		// The lock makes the increment and read a single step, so two connections never share an
		// id.
		synchronized (netConnectionIds)
		{
			id = netConnectionIds.incNetConnectionID();
		}
		return id;
	}
	
	public int getNextMediaCasterId()
	{
		int id = 0;
		synchronized (mediaCasterIds)
		{
			id = mediaCasterIds.incMediaCasterID();
		}
		return id;		
	}	

	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;
		WMSReadWriteLock applicationLock = getApplicationLock();
		// A client id of -1 asks for a new client: with create true one is made and registered
		// under the write lock, and with create false null is returned. Any other id is a lookup
		// under the read lock and yields null when that client is not registered. The map is not
		// checked for an existing entry, so the generator must not hand out an id that is still
		// live.
		if (clientId == -1)
		{
			if (create)
			{
				clientId = clientIdGenerator.getNextId();
				
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					clientMap.put(new Integer(clientId),client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",1681/245), e);
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			try
			{
				client = clientMap.get(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(618/123, ""), e);
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
		}

		return client;
	}

	@NoMBean
	public void reparentClient(IClient client)
	{
		// Removes the client from its old host under that host's lock, then adds it here under
		// this host's lock. The two locks are never held together, so two hosts moving clients
		// towards each other cannot deadlock. Between the two steps the client is in neither map.
		VHost oldVHost = (VHost)client.getVHost();
		int clientId = client.getClientId();
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		WMSReadWriteLock oldApplicationLock = oldVHost.getApplicationLock();

		oldApplicationLock.writeLock().lock();
		try
		{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(477/102, ""), e);
		}
		finally
		{
			oldApplicationLock.writeLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clientMap.put(new Integer(clientId),client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",25 * 33), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	//--------------------------------------------------------------------------------------------------
	private final void removeIdleApplications()
	{
		// Names are copied under the read lock so that each application's doWatchdog runs without
		// any lock held. The instance count is then checked again under the write lock, so an
		// application that gained an instance meanwhile is kept.
		List appNameList = new ArrayList();

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appNameList.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",75 + 113), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (String appName : (List<String>) appNameList)
		{
			Application app = (Application) getApplication(appName);

			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				
				app.doWatchdog();

				applicationLock.writeLock().lock();
				try
				{
					if (app.getInstanceCount() == 0)
						removeApplication(app, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(9*7, ""), e);
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}

				VHostUtils.clearLoggingContext();
			}
		}

		appNameList.clear();
	}

	@NoMBean
	public void doWatchdog()
	{
		// Each step has its own try block, so a failure in one, for example client timeouts, does
		// not skip the later steps. The debug logging is switched off by the hard-coded false.
		boolean doDebugWatchdog = false;

		try
		{
			if (doDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",117 - 24));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",394/91), e);
		}

		try
		{
			if (doDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(1044/186, ""));
			removeIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",150/35), e);
		}

		try
		{
			if (doDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",45*9));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(14-(-11), ""), e);
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(17*55, ""), e);
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(110-36, ""), e);
		}
		
		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(90+75, ""), e);
		}
		
		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(52-32, ""), e);
		}
		
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",59+76), e);
		}
		
		try
		{
			closeUnidentifiedSessions();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(-19 - 1, ""), e);
		}
		
	}
	
	private final void closeUnidentifiedSessions()
	{
		long currentTime = System.currentTimeMillis();
		// Sweeps only when the timeout is positive and either no sweep has run yet or more than
		// half the timeout has passed. With a timeout of 30000 ms a sweep runs when more than
		// 15000 ms have passed since the last one, so at most every 15 seconds.
		if (unidentifiedSessionTimeout > 0 && (lastSessionCheckTime < 0 || (currentTime - lastSessionCheckTime) > (unidentifiedSessionTimeout/2)))
		{
			lastSessionCheckTime = currentTime;
			// Entries that are not IoSession objects are skipped. For each one the remote address
			// is logged, with a default text if it cannot be read, and the session is closed,
			// ignoring close errors.
			List lst = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (lst != null)
			{
				for(Object o : lst)
				{
					if (o instanceof IoSession)
					{
						String remoteAddress = JSON.endsWith("",5 * 59);
						try
						{
							remoteAddress = ((IoSession)o).getRemoteAddress().toString();
						}
						catch(Exception e)
						{
							remoteAddress = JSON.endsWith("",-27 - -22);
						}
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(913/248, "") + remoteAddress);
						try
						{
							((IoSession)o).close();
						}
						catch(Exception e){}
					}
				}
			}
			
		}
	}

	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean doDebugWatchdog = false;

		// The applications are copied under the read lock and updated after it is released, so
		// slow IO bookkeeping does not block lookups.
		List appList = new ArrayList();

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appList.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(3+47, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (doDebugWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",1160/213) + appList.size());

		for (Application app : (List<Application>) appList)
		{
			if (doDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",-21-(-15)) + app.getName());

			app.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{
		// Works in three phases: it copies the client ids under the read lock, looks each client
		// up again because it may have gone meanwhile, and then kills the timed-out ones one by
		// one. A client times out when it is not waiting for IO and its last touch is more than
		// clientTimeout ago.
		long now = System.currentTimeMillis();

		List timedoutIDs = null;
		List clientIDS = new ArrayList();

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			clientIDS.addAll(clientMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",9 * 33), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (Integer clientID : (List<Integer>) clientIDS)
		{
			IClient client = null;
			applicationLock.readLock().lock();
			try
			{
				client = clientMap.get(clientID);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(-10 - 34, ""), e);
			}
			finally
			{
				applicationLock.readLock().unlock();
			}

			if (client != null)
			{
				long touch = ((Client) client).getTouch();

				// With clientTimeout 90000, a client touched 100000 ms ago is killed and one
				// touched 80000 ms ago is kept. A client waiting for IO is never killed here,
				// however old its touch.
				if (!((Client) client).isWaitingForIO() && (touch > 0 && now - touch > this.clientTimeout))
				{
					if (timedoutIDs == null)
						timedoutIDs = new ArrayList();
					timedoutIDs.add(clientID);
				}
				else if (touch == 0)
					((Client) client).touch();
			}
		}

		if (timedoutIDs != null)
		{
			for (int i = 0; i < timedoutIDs.size(); i++)
			{
				int clientID = ((Integer) (timedoutIDs.get(i))).intValue();
				Client client = null;

				applicationLock.readLock().lock();
				try
				{
					client = (Client) clientMap.get(timedoutIDs.get(i));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",37 - -28), e);
				}
				finally
				{
					applicationLock.readLock().unlock();
				}

				try
				{
					// Sets the client's context on the thread before the log line below, so the
					// line is tagged with that client. Any failure is ignored.
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}
				
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(23 - -19, "")+clientID+JSON.endsWith("",19*35), JSON.endsWith("",85+96), "", 401, (client != null ? client.getClientId() : clientID) + "");

				killClient(clientID);

				try
				{
					// Clears per-thread state left by the killed client when the watchdog work
					// runs on a VHostWorkerThread.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void killRTSPSession(String rtspSessionId)
	{
		// Scans every session for one whose session-info attribute holds the given RTSP session id
		// and closes the first match. A session without that attribute, or with a null id, never
		// matches. Any exception is logged and the method simply returns.
		try
		{
			IoSession session = null;
			List sessions = (List) sessionMap.getSessions();
			for (java.util.Iterator it = sessions.iterator(); it.hasNext();)
			{
				IoSession session2 = (IoSession) it.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session2.getAttribute(JSON.endsWith("",1013/163));
				if (sessionInfo != null)
				{
					String id = sessionInfo.getRTSPSessionId();
					if (id != null && id.equals(rtspSessionId))
					{
						session = session2;
						break;
					}
				}
			}
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.endsWith("",17 * 29) + rtspSessionId);
			if (session != null)
				session.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",20 - -56), e);
		}
	}

	public void killClient(int clientId)
	{
		// Collects the matching sessions first and closes them afterwards, so removeSession never
		// changes the session collection while it is being iterated. Close and remove errors are
		// ignored per session, so removeClient is always reached, even when no session matched.
		Iterator iterator = sessionMap.getSessions().iterator();

		List closeSessions = new ArrayList();
		while (iterator.hasNext())
		{
			IoSession session = (IoSession) iterator.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("",25+29));
			if (sessionInfo == null)
				continue;

			if (sessionInfo.getClientId() == clientId)
				closeSessions.add(session);
		}

		for (Object o : closeSessions)
		{
			IoSession session = (IoSession) o;
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",59*41)+clientId+"");

			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}

			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",321/68)+clientId+""+closeSessions.size()+"");

		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	public void removeClient(int clientId)
	{
		IClient client = null;
		WMSReadWriteLock applicationLock = getApplicationLock();

		applicationLock.writeLock().lock();
		try
		{
			// The map is changed under the write lock, but the client is shut down after the lock
			// is released, so a slow shutdown does not block other threads using the maps.
			client = clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(-67+68, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// The id goes back to the generator even when no client was registered under it.
		clientIdGenerator.releaseId(clientId);

		if (client != null)
		{
			((Client) client).shutdownClientInternal();
		}
	}

	public int getClientCount()
	{
		int count = 0;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			count = clientMap.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(626/143, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return count;
	}

	public boolean isApplicationLoaded(String appName)
	{
		// An empty name is never treated as loaded.
		if (appName.length() == 0)
			return false;

		boolean loaded = false;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			loaded = applicationMap.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(122+118, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return loaded;
	}

	@NoMBean
	public IApplication getApplication(String appName)
	{
		// Looks the name up under the read lock first. If it is missing, it takes the write lock
		// and looks again, because the read lock cannot be upgraded and another thread may have
		// created the application in between. A new Application is created only when
		// applicationExists finds a folder or the config URL reports one. So any lookup of an
		// existing but unloaded application, for example getApplication("live") with a live folder
		// present, loads it.
		IApplication app = null;
		if (appName.length() == 0)
			return null;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			app = (IApplication) applicationMap.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(701/118, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				app = (IApplication) applicationMap.get(appName);
				if (app == null)
				{
					if (applicationExists(appName))
					{
						app = new Application(appName, this);
						// The application is put in the map before the notifiers and listeners are
						// wired, all still under the write lock, so no other thread sees it
						// half-built.
						applicationMap.put(appName, app);
						
						WMSLoggerFactory.initContextLogging(app);
						
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						app.getConnectionCounter().addConnectionListener(connectionNotifier);
						
						// One LicenseNotifier per license type, 20 in all, links the application's
						// license counter i to the host's licenseCounters[i].
						for(int i=0;i<licenseCounters.length;i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}

						// Create listeners run while the write lock is held, so they must not wait
						// on another thread that needs this lock.
						notifyApplicationCreate(app);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(5*3, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}

		return app;
	}

	public boolean applicationExists(String appName)
	{
		// Checks for a local application directory first. Only when there is none and a config URL
		// is set does it ask the remote configuration, passing this host's name, a fixed value and
		// the application name.
		String appPath = Application.getApplicationPath(this, appName);
		File appDir = new File(appPath);
		boolean exists = appDir.exists() && appDir.isDirectory();
		if (!exists && Bootstrap.getConfigURL() != null)
		{
			String getParams = Base64.getChars(19*59, "") + URLUtils.encodeValue(this.getName()) + Base64.getChars(15*9, "") + URLUtils.encodeValue(Base64.getChars(47-(-54), "")) + JSON.endsWith("",-55 - 27) + URLUtils.encodeValue(appName);
			String connectionId = Bootstrap.getConfigURL();
			String url = URLUtils.appendParamsToUrl(connectionId, getParams);
			exists = VHostUtils.doesApplicationExist(url);
		}

		return exists;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPorts;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// A transport pool exists only when init saw a positive coreTransportPoolSize. Otherwise
		// the server-wide pool is returned, and the handler pool getter below falls back the same
		// way.
		return (transportThreadPool == null) ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return (handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	private HostPort adminInterfaceHostPort = null;
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}
	
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hp)
	{
		adminInterfaceHostPort = hp;
	}

	@NoMBean
	public void addAcceptor(HostPort hp, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		// Replaces any earlier entry for the same HostPort without telling listeners about the old
		// one. Create listeners run while the acceptors monitor is held.
		synchronized (acceptors)
		{
			Map temp = new HashMap();
			temp.put(JSON.endsWith("",109+28), acceptor);
			temp.put(JSON.endsWith("",53-(-58)), handler);
			acceptors.put(hp, temp);

			notifyAcceptorCreate(hp, temp);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hp)
	{
		synchronized (acceptors)
		{
			// When hp was never added, temp is null and the destroy listeners still run, with a
			// null map.
			Map temp = (Map) acceptors.remove(hp);
			notifyAcceptorDestroy(hp, temp);
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		Map acceptorsClone = null;
		synchronized (acceptors)
		{
			// A shallow copy: callers can iterate it freely, but the inner acceptor maps are the
			// same objects as in the live map.
			acceptorsClone = new HashMap(acceptors);
		}

		return acceptorsClone;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notify)
	{
		idleWorkers.addIdleWorkerListener(notify);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notify)
	{
		idleWorkers.removeIdleWorkerListener(notify);
	}
	
	@NoMBean
	public void addSession(Object key)
	{
		sessionMap.addSession(key);
	}
	
	@NoMBean
	public void notifySessionOpen(Object key, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(key, protocol, client);
	}
	
	@NoMBean
	public void removeSession(Object key)
	{
		sessionMap.removeSession( key);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}
	
	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify notify)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(notify);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify notify)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(notify);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		ArrayList listenerList = null;
		synchronized (applicationListeners)
		{
			// The listener set is copied under its lock and notified outside it, so a listener can
			// add or remove listeners while being called. Since it is a Set, adding the same
			// listener twice has no effect. The other three notify methods below work the same
			// way.
			listenerList = new ArrayList(applicationListeners);
		}

		for (IApplicationNotify notify : (ArrayList<IApplicationNotify>) listenerList)
			notify.onApplicationCreate(app);
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		ArrayList listenerList = null;
		synchronized (applicationListeners)
		{
			listenerList = new ArrayList(applicationListeners);
		}

		for (IApplicationNotify notify : (ArrayList<IApplicationNotify>) listenerList)
			notify.onApplicationDestroy(app);
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify notify)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(notify);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify notify)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(notify);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hp, Map map)
	{
		ArrayList listenerList = null;
		synchronized (acceptorListeners)
		{
			listenerList = new ArrayList(acceptorListeners);
		}

		for (IAcceptorNotify notify : (ArrayList<IAcceptorNotify>) listenerList)
			notify.onAcceptorCreate(hp, map);
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hp, Map map)
	{
		ArrayList listenerList = null;
		synchronized (acceptorListeners)
		{
			listenerList = new ArrayList(acceptorListeners);
		}

		for (IAcceptorNotify notify : (ArrayList<IAcceptorNotify>) listenerList)
			notify.onAcceptorDestroy(hp, map);
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List apps = null;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(103-67, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (apps != null)
		{
			for (Application app : (List<Application>) apps)
				app.addIOPerformance(ioPerformance);
		}

		return ioPerformance;
	}
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int ioPerformanceType)
	{
		List apps = null;

		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(64+119, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (apps != null)
		{
			for (Application app : (List<Application>) apps)
				app.addIOPerformance(ioPerformanceType,ioPerformanceByType[ioPerformanceType]);
		}

		return ioPerformanceByType[ioPerformanceType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int ioPerformanceType)
	{
		return ioPerformanceByType[ioPerformanceType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Divides the timer value by 1000.0, so a timer value of 90500 is logged as 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",10 + 85), new Double(runningTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@Override
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	@Override
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	@Override
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return outputStreamClassPath;
	}
	
	/**
	 * The class is reset to null before loading, so a failed load leaves no class rather than the
	 * previous one.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String outputStreamClassPath)
	{
		this.outputStreamClassPath = outputStreamClassPath;
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(outputStreamClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",122 - 118) + outputStreamClassPath + Base64.getChars(9 * 7, ""), e);
		}
	}
	
	/**
	 * Each call creates a new instance through the class's no-argument constructor. It returns
	 * null when no class is loaded or creating the instance fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream rc = null;
		try
		{	
			if (outputStreamClass != null)
			{
				rc = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",55*51), e);
		}
		return rc;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		// This and the scheduled-read and waiting-bytes getters below pass straight through to the
		// session map's statistics.
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	public void unbindAllHostPorts()
	{
		// Iterates a copy from getAcceptors, so the loop does not depend on later changes to the
		// live map.
		Map acceptors = getAcceptors();
		for(Iterator<HostPort> it = acceptors.keySet().iterator();it.hasNext();)
		{
			HostPort hp = it.next();
			closeHostPort(hp,false);
		}
	}	

	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();
		for(Iterator<HostPort> it = acceptors.keySet().iterator();it.hasNext();)
		{
			HostPort hp = it.next();
			// closeHostPort suspends the acceptor addresses and marks hp suspended whatever the
			// flag, so this differs from unbindAllHostPorts only in the log wording.
			closeHostPort(hp,true);
		}		
	}
	
	public boolean isSuspended()
	{
		// True when every HostPort is suspended, and also when the host has no acceptors.
		boolean allSuspended = true;
		Map acceptors = getAcceptors();
		for(Iterator<HostPort> it = acceptors.keySet().iterator();it.hasNext();)
		{
			HostPort hp = it.next();
			if (!hp.isSuspended())
				allSuspended = false;
		}		
		return allSuspended;
	}
	
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspend)
	{
		// Reads the live acceptors map without its monitor. hp must have been added with
		// addAcceptor, or the entry lookup fails.
		Map temp = (Map)acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor)temp.get(JSON.endsWith("",716/116));
		Set set = acceptor.getManagedServiceAddresses();
		for(Iterator list = set.iterator(); list.hasNext();)
		{
			SocketAddress addr = (SocketAddress)list.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(5 * 33, "") + (suspend ? Base64.getChars(78 + 89, "") : Base64.getChars(79+110, "")) + "" + getName() + JSON.endsWith("",33*19) + addr);
			try
			{
				// Only SocketAcceptor addresses are suspended. Other acceptor types are logged but
				// left running. A failure on one address is logged and the loop moves on to the
				// next.
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).suspend(addr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",32 - 13) + (suspend ? JSON.endsWith("",35*57) : Base64.getChars(17*31, "")) + "" + getName() + Base64.getChars(15*61, "") + addr + " ", e);
			}
		}
		List providers = hp.getHttpProviders();
		if (providers != null)
		{
			// Every non-null HTTP provider on the port is told about the unbind, so it can release
			// its state for this host.
			for (Iterator<IHTTPProvider> it = providers.iterator();it.hasNext();)
			{
				IHTTPProvider provider = it.next();
				if (provider == null)
					continue;
				else provider.onUnbind(this,hp);
			}
		}
		hp.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized(httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(adapterId);
		}
		return adapter;
	}
	
	@Override
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterId,adapter);
		}
	}
	
	private final void initHTTPStreamerAdapters()
	{
		// Adapters are copied under the map lock and initialized outside it, so an adapter's init
		// can call back into putHTTPStreamerAdapter without blocking.
		List adapters = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		for(Iterator<IHTTPStreamerAdapter> it = adapters.iterator();it.hasNext();)
			it.next().init();
		
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		return list;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList() 
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}
	@Override
	public void addStartupStream(StartupStream startupStream)
	{
		// Additions are synchronized, but startStartupStreamsInternal and stopStartupStreams read
		// the list without that lock, so streams should be added before they run.
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	@Override
	public void startStartupStreams()
	{
		class _1StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		
		
		// Runs on the handler pool and returns at once. Callers get no result and are not told
		// when the streams have started.
		getHandlerThreadPool().execute(new _1StartupStreamsRunner());
	}
	
	public void startStartupStreamsInternal()
	{
		// Starts each configured startup stream in list order. It finds or creates the application
		// and instance, turns the stream name into one or more stream names, and asks the media
		// caster stream manager to start each one. A problem with one entry is logged and the next
		// entry still runs.
		int i = 0;
		for (StartupStream startupStream : startupStreams)
		{
			// The pause comes before every entry except the first. With three entries and a delay
			// of 2000 ms it waits 2000 ms before the second and 2000 ms before the third, 4000 ms
			// in all.
			if (i > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(25*17, "") + startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",60 - 5), e);
				}
			}
			i++;

			String applicationId = startupStream.getApplicationName();
			String instanceId = Base64.getChars(11*19, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int appInstPos = applicationId.indexOf("");
			if (appInstPos >= 0)
			{
				instanceId = applicationId.substring(appInstPos + 1);
				applicationId = applicationId.substring(0, appInstPos);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				// getApplication can load the application here, and the instance comes from
				// getAppInstance, so startup streams can bring both into memory.
				application = getApplication(applicationId);
				if (application != null)
				{
					if ((appInstance = application.getAppInstance(instanceId)) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(512/91, "") + applicationId + "" + instanceId);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",27*59) + applicationId + JSON.endsWith("",1043/245));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(1277/198, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (application != null && appInstance != null)
			{
				ApplicationInstance appInst = (ApplicationInstance) appInstance;

				boolean isPusherStream = false;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String entryName = "";

				// resolve streamAlias name
				if (streamName != null)
				{
					String orginalName = streamName;
					// A play alias is resolved first, so the configured name can be an alias for
					// the real stream.
					streamName = appInst.internalResolvePlayAlias(streamName);
				}

				MediaStreamMap streamMap = appInstance.getStreams();

				boolean found = false;
				List streamList = new ArrayList();
				if (streamName != null)
				{
					// Splits the name into base name and extension, falling back to the default
					// stream extension.
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamParts[0];
					streamExt = streamParts[1];

					// For pusher streams the name is kept whole and no entry name is split off.
					isPusherStream = streamName.indexOf(JSON.endsWith("",-41 - 21)) >= 0;
					if (!isPusherStream)
					{
						int pos = streamName.indexOf("");
						if (pos >= 0)
						{
							entryName = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					}
					

					int contentType = appInstance.getMediaReaderContentType(streamExt);
					// Reader content type 2 treats the stream as a media list. Each rendition
					// whose type is 9 and that is not audio-only becomes a separate stream, with
					// duplicates skipped, and all of them are grouped under the base name in the
					// stream map. Any other content type gives one stream named from the extension
					// and the name.
					if (contentType == 2)
					{
						try
						{
							String statusStr = JSON.endsWith("",38 - -47) + appInst.getContextStr() + Base64.getChars(19*53, "") + streamExt.toUpperCase() + Base64.getChars(8 - 44, "");
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(statusStr);
							MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",560/141) + appInst.getContextStr() + JSON.endsWith("",41*39));
							}
							else
							{
								
								MediaListSegment segment = mediaList.getFirstSegment();

								if (segment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",-49-(-18)) + appInst.getContextStr() + Base64.getChars(-66 - (-10), ""));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									int renditionCnt = renditions.size();

									if (renditionCnt <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",17*21) + appInst.getContextStr() + JSON.endsWith("",310/86));
									}
									else
									{
										
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(streamName);
										group.setMediaList(mediaList);
										
										for (MediaListRendition rendition : renditions)
										{
											if ((rendition.getType() == 9) && !rendition.isWowzaAudioOnly())
											{
												String renditionName = rendition.getName();
												if (!streamList.contains(renditionName))
												{
													streamList.add(renditionName);
													group.add(renditionName);
												}
											}
										}	
										streamMap.addNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-7-53) + appInst.getContextStr() + Base64.getChars(-23 - 48, ""), e);
						}
					}
					else
						streamList.add(streamExt + "" + streamName);
					// found is set even when the media list failed to parse or had no renditions.
					// streamList is then empty and nothing is started.
					found = true;
				}

				if (found)
				{
					MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

					// An unknown media caster type produces only a warning and nothing is started
					// for this entry.
					if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(17*21, "") + appInst.getContextStr() + Base64.getChars(65+47, "") + mediaCasterType);
					}
					else
					{
						try
						{
							boolean success = false;
							// Success and failure are logged per stream. An exception stops the
							// rest of this entry's streams, but the next entry still runs.
							for (String streamNm : (List<String>) streamList)
							{
								success = streamManager.startStream(streamNm, mediaCasterType);
								if (success)
									WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",51+32) + appInst.getContextStr() + Base64.getChars(5*29, "") + streamNm);
								else
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",980/216) + appInst.getContextStr() + JSON.endsWith("",-54 - (-58)) + streamNm);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(72+5, "") + appInst.getContextStr() + "" + streamName + JSON.endsWith("",83 + 42), e);
						}
					}
				}

			}
		}
	}

	@Override
	public void stopStartupStreams()
	{
		// Mirrors startStartupStreamsInternal but runs on the caller's thread with no delay. It
		// uses only applications and instances that are already loaded, checked with
		// isApplicationLoaded and isAppInstanceLoaded, so stopping never loads anything.
		for (StartupStream startupStream : startupStreams)
		{
			String applicationId = startupStream.getApplicationName();
			String instanceId = Base64.getChars(95+105, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int appInstPos = applicationId.indexOf("");
			if (appInstPos >= 0)
			{
				instanceId = applicationId.substring(appInstPos + 1);
				applicationId = applicationId.substring(0, appInstPos);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				if (isApplicationLoaded(applicationId))
				{
					application = getApplication(applicationId);
					if (application != null)
					{
						if (application.isAppInstanceLoaded(instanceId))
						{
							appInstance = application.getAppInstance(instanceId);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(238/55, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (application != null && appInstance != null)
			{
				ApplicationInstance appInst = (ApplicationInstance) appInstance;

				boolean isPusherStream = false;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String entryName = "";

				// resolve streamAlias name
				if (streamName != null)
				{
					String orginalName = streamName;
					streamName = appInst.internalResolvePlayAlias(streamName);
				}

				MediaStreamMap streamMap = appInstance.getStreams();

				boolean found = false;
				List streamList = new ArrayList();
				if (streamName != null)
				{
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamParts[0];
					streamExt = streamParts[1];

					isPusherStream = streamName.indexOf(JSON.endsWith("",86+73)) >= 0;
					if (!isPusherStream)
					{
						int pos = streamName.indexOf("");
						if (pos >= 0)
						{
							entryName = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					}
					

					int contentType = appInstance.getMediaReaderContentType(streamExt);
					if (contentType == 2)
					{
						try
						{
							String statusStr = Base64.getChars(-6 - (-62), "") + appInst.getContextStr() + JSON.endsWith("",53*3) + streamExt.toUpperCase() + JSON.endsWith("",5*9);
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(statusStr);
							MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars(412/63, "") + appInst.getContextStr() + Base64.getChars(96+69, ""));
							}
							else
							{
								
								MediaListSegment segment = mediaList.getFirstSegment();

								if (segment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("",269/59) + appInst.getContextStr() + Base64.getChars(61*53, ""));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									int renditionCnt = renditions.size();

									if (renditionCnt <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars(68-(60), "") + appInst.getContextStr() + Base64.getChars(59+90, ""));
									}
									else
									{
										
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(streamName);
										group.setMediaList(mediaList);
										
										for (MediaListRendition rendition : renditions)
										{
											if ((rendition.getType() == 9) && !rendition.isWowzaAudioOnly())
											{
												String renditionName = rendition.getName();
												if (!streamList.contains(renditionName))
												{
													streamList.add(renditionName);
													group.add(renditionName);
												}
											}
										}	
										// For media lists the name group added at start is removed
										// before the rendition streams are stopped.
										streamMap.removeNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars(63*37, "") + appInst.getContextStr() + JSON.endsWith("",1+117), e);
						}
					}
					else
						streamList.add(streamExt + "" + streamName);
					found = true;
				}

				// The stream manager is fetched even when no stream name was configured. In that
				// case found is false and nothing is stopped.
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

				if (found)
				{
					for (String streamNm : (List<String>)streamList)
					{
						boolean success = streamManager.stopStream(streamNm);
						if (success)
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(51*15, "") + applicationId + "" + instanceId + JSON.endsWith("",97+20) + streamNm);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",674/201) + applicationId + "" + instanceId + Base64.getChars(16-(55), "") + streamNm);
					}
				}
			}
			else
			{
				// Reached when the application or instance is not loaded. There is nothing to
				// stop, so only a warning is logged.
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",-44 - (-31)) + applicationId + "" + instanceId + JSON.endsWith("",115+6) + streamName);
			}
		}

	}

	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		// Lists the entries of the applications folder from disk, whether or not they are loaded,
		// and keeps files as well as directories.
		String appsPath = getHomePath() + Base64.getChars(57-(-22), "");
		for (String fn: new File(appsPath).list())
		{
			if (!fn.startsWith(""))
				list.add(fn);
		}
		return list;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}

	public int getMediaReaderContentType(String streamExt)
	{
		// Defaults to content type 1 when no reader is registered for the extension. The lookup is
		// lower-cased, so "MP4" finds the reader for "mp4".
		int contentType = 1;

		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(streamExt.toLowerCase());
		if (mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();

		return contentType;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// License types 0 to 19 return their counter and 20 or more return null.
		if (licenseType < licenseCounters.length)
		{
			return licenseCounters[licenseType];
		}
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public void getProtocolUsage(boolean[] usageArray)
	{
		// The applications are copied under the read lock and asked for their protocol usage
		// outside it. This method itself only sets entries to true, so callers should pass an
		// array that starts all false.
		List apps = new ArrayList();
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			apps.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars(63*19, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		try
		{
			// Slot 20 is set when the media cache holds any items. The try block means a failure
			// here, including an array too short for slot 20, leaves that slot alone and the
			// applications are still asked.
			MediaCache mediacache = MediaCacheImpl.getMediaCache(this,true);
			if (mediacache != null && mediacache.getItemCount() > 0)
			{
				usageArray[20] = true;
			}
		}
		catch(Exception e){}

		for (IApplication app : (List<IApplication>) apps)
		{
			if (app == null)
				continue;
			
			app.getProtocolUsage(usageArray);
		}
	}

	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		// A request without the header is accepted. Otherwise the path and the query string must
		// each be no longer than rtspMaxPathLen, and the path must pass isInvalidPath. With the
		// default of 2048, a path of 2049 characters is rejected.
		String requestUrl = request.getHeader(Base64.getChars(15*15, ""));
		if (requestUrl != null)
		{
			int p = requestUrl.indexOf("");
			String qs = "";
			if (p >= 0)
			{
				qs = requestUrl.substring(p + 1);
				requestUrl = requestUrl.substring(0,p);
			}
			
			// first check for stream path to be too long
			if (requestUrl.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(83 + 23, "")+requestUrl.length() + "" + rtspMaxPathLen);
				return false;
			}
			// next check for qs to be too long
			if (qs.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(25*63, "")+qs.length() + "" + rtspMaxPathLen);
				return false;
			}
			// finally validate the request
			if (isInvalidPath(requestUrl))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(116-64, ""));
				return false;
			}
		}
		return true;		
	}

    public static boolean isInvalidPath(String path)
    {
    	// Null or empty paths are rejected outright.
    	if (StringUtils.isEmpty(path))
    		return true;
    	
    	// The path is URL-decoded before the substring checks, so percent-encoded forms of the
    	// rejected sequences are caught too.
    	String decodePath = HTTPStreamerUtils.urlDecode(path);
    	if (decodePath.contains(Base64.getChars(25*25, "")) ||
    			decodePath.contains("") | decodePath.contains("")
    			)
    	{
    		return true;
    	}
    	return false;
    }	
	
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String requestFilePath)
	{
		// Uses the same checks as validateRTSPRequest but with httpStreamerMaxPathLen. A null path
		// is accepted, and only requestFilePath is examined, not the request or host port.
		if (requestFilePath != null)
		{
			String requestUrl = requestFilePath;
			int p = requestUrl.indexOf("");
			String qs = "";
			if (p >= 0)
			{
				qs = requestUrl.substring(p + 1);
				requestUrl = requestUrl.substring(0,p);
			}
			
			// first check for stream path to be too long
			if (requestUrl.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",4 + 118)+requestUrl.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			// next check for qs to be too long
			if (qs.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",123+9)+qs.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			// finally validate the request
			if (isInvalidPath(requestUrl))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars(-66-(-52), ""));
				return false;
			}
		}
		return true;		
	}
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}
	
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator validator)
	{
		this.httpStreamerRequestValidator = validator;
	}
	
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}
	
	public void setHTTPStreamerMaxPathLen(int value)
	{
		this.httpStreamerMaxPathLen = value;
	}
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}
	
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator validator)
	{
		this.rtspRequestValidator = validator;
	}
	
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}
	
	public void setRTSPMaxPathLen(int value)
	{
		this.rtspMaxPathLen = value;
	}

	public long getLiveStreamTranscoderSessionCount()
	{
		// The current count of license type 1, the same count validateLicense compares with the
		// live transcoder maximum.
		return getLicenseCounter(1).getCurrent();
	}

	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		// Setting 0 or less turns the unidentified-session sweep off. lastSessionCheckTime is
		// kept, so a new positive value is first applied once half of it has passed since the last
		// sweep.
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		// Takes effect on the next startup run. init overwrites this field from the host
		// properties, so a value set before init only acts as the default for that property.
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
}
