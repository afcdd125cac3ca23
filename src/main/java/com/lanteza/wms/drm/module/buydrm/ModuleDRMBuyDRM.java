/*
 * Connects the server's HTTP streaming packagers to a PlayReady key source. When a Cupertino,
 * Smooth or MPEG-DASH session or live packetizer needs a key for a chunk, the matching handler
 * asks the shared BuyDRMKeyCache for the stream's key, then copies the result into the
 * CupertinoEncInfo, PlayReadyKeyInfo or CencInfo the packager will use. onAppStart must run before
 * any handler: it reads every setting from application properties, picks either a stream-name
 * mapper class or a stream map file, builds the cache and starts a daemon worker. Each handler
 * checks its protocol switch and isSetupGood before looking up a key, acts on the response status,
 * tells registered listeners, and registers a stream license only when a real key was applied.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Both BuyDRMKeyCache and BuyDRMWorker are handed this module. The configuration fields are
 * written in onAppStart and then read by the handlers and through the getters.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";
	
	/**
	 * These defaults are computed when the object is built. onAppStart replaces each one only when
	 * the matching application property is present.
	 */
	private String serviceUrl = Base64.getChars(3 * 53, "");
	/**
	 * Null unless configured. A null value keeps isSetupGood false, so every handler returns early
	 * with a warning.
	 */
	private String userKey = null;
	private String serverKey = Base64.getChars(488/126, "");
	/**
	 * Null unless configured. keyIdGenSharedSecret puts it first in the hashed input, and Java
	 * string concatenation turns a null into the text "null", so ids stay deterministic either
	 * way.
	 */
	private String keyIdGenSharedSecret = null;
	private String drmSystemSuffix = Base64.getChars(1112/203, "");

	private IApplicationInstance appInstance = null;
	/**
	 * Filled in onAppStart with the vhost, application and instance names. getEnvMap hands out
	 * this live map, while copyEnvMap returns a detached copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no mapper class is configured and a non-empty map file path is given. Either
	 * this or streamNameToKeyInfo must be non-null for isSetupGood to pass.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor that isServerAvailable synchronizes on. getLock exposes it so collaborators can
	 * synchronize on the same object.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Handed to the worker once in onAppStart. setWorkInterval only changes this field, so a
	 * worker that is already running keeps its old interval.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000; //30 minutes
	/**
	 * Created in onAppStart. The handlers, doWork and clearKeyCache all dereference it, so none of
	 * them can run before startup.
	 */
	private BuyDRMKeyCache keyCache  = null;
	/**
	 * When true, a lookup that ends in status 3 or 5 installs a random key pointing at
	 * failLicenseURL, so packaging continues instead of leaving the chunk keyless.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL placed on every random key made by setFakeKey. It is overridable by property.
	 */
	private String failLicenseURL = JSON.endsWith("", 294 / 71);
	private int requestTimeout = 5000;
	private int licenseTimeout = 5000;
	/**
	 * Optional mapper from stream name to key info. It is loaded in onAppStart when its class
	 * property is set, and in that case it takes precedence over a map file.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * SecureRandom created by the constructor once the checks pass. keyIdGenRandom draws from it,
	 * while setFakeKey makes its own generator on each call.
	 */
	private Random random = null;
	/**
	 * Guarded by its own monitor in add, remove and each notify method. Being a HashSet,
	 * registering the same listener instance twice keeps one entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyDetails = true;
	/**
	 * All three protocol switches default to false, so every handler returns at once until its
	 * property enables it.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
	
	/**
	 * Key under which this module's DRM entry is stored in a CencInfo. onAppStart builds it as a
	 * fixed prefix plus drmSystemSuffix, and hasCencDrm matches it by equals.
	 */
	String drmSystemKey = null;
	protected boolean matchedStreamsUseSameKey = false;

	
	/**
	 * Construction fails unless two checks on values held in MediaStreamBase.sinfo pass. A string
	 * entry and a BigInteger entry's bytes are passed through RTMPRequestAdapter.fS, and the
	 * result must contain each of two strings built from further sinfo entries and fN output.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String licKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger licKeyVal = (BigInteger)MediaStreamBase.sinfo.get("");
			licKey = RTMPRequestAdapter.fS(licKeyVal.toByteArray(), licKey);
			if (licKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(45*49, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(630/115, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// The SecureRandom is created only after the checks, so a rejected construction allocates
		// nothing further.
		random = new SecureRandom();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first because the rest of startup and every handler log with
		// appInstance.getContextStr().
		this.appInstance = appInstance;

		String fullname = appInstance.getContextStr();

		getLogger().info(JSON.endsWith("", 40 - -26) + fullname + ""); //$NON-NLS-1$

		WMSProperties props = appInstance.getProperties();

		// Every property read passes the field's current value as its default. An absent property
		// therefore keeps the initializer's value, for example workInterval stays 250 and
		// requestTimeout 5000.
		serviceUrl = props.getPropertyStr(JSON.endsWith("", 4 - -48), serviceUrl);
		userKey = props.getPropertyStr(JSON.endsWith("", 1205 / 178), userKey);
		serverKey = props.getPropertyStr(Base64.getChars(4 - 35, ""),serverKey);
		debugLog = props.getPropertyBoolean(Base64.getChars(23 - 47, ""), debugLog);
		logKeyDetails = props.getPropertyBoolean(Base64.getChars(327 / 54, ""),logKeyDetails);
		pathDelimiter = props.getPropertyStr(JSON.endsWith("", 29 + 105), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.getChars(-16 - 41, ""), nameDelimiter);
		workInterval = props.getPropertyInt(JSON.endsWith("", -20 - -36), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.getChars(805 / 233, ""), cacheTimeout);
		matchedStreamsUseSameKey = props.getPropertyBoolean(JSON.endsWith("", -43 - -12), matchedStreamsUseSameKey);
		ifFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", 1190 / 187), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.getChars(919 / 198, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.endsWith("", 21 * 45), requestTimeout);
		licenseTimeout = props.getPropertyInt(JSON.endsWith("", 320 / 69), licenseTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(JSON.endsWith("", 39 - -24), keyIdGenSharedSecret);
		drmSystemSuffix = props.getPropertyStr(Base64.getChars(5 * 31, ""), drmSystemSuffix);
		// Must follow the suffix read. If the suffix changes, CencInfo objects carrying the old
		// key are no longer recognised by hasCencDrm, so a fresh lookup happens for them.
		drmSystemKey = Base64.getChars(472/97, "") + drmSystemSuffix;
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.getChars(81 + 41, ""),smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.endsWith("", 554 / 113), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(JSON.endsWith("", 7 * 7), mpegDashEnabled);
		
		// Optional list of listener classes. Each trimmed, non-empty entry is loaded through
		// addActionListener(String), which logs a failing class and moves on rather than aborting
		// startup.
		String actionClasses = props.getPropertyStr(Base64.getChars(20 - 22,""), null);
		if (actionClasses != null)
		{
			String[] classNames = actionClasses.split("");
			for(int i=0;i<classNames.length;i++)
			{
				String className = classNames[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing userKey is only logged. Startup continues, but isSetupGood stays false until
		// setUserKey supplies one.
		if (userKey == null)
			getLogger().error(JSON.endsWith("", 1336 / 242));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

	    // These variables are used only to expand the stream map file path below. envMap, filled
	    // later, is the map kept for the rest of the module.
	    Map <String,String> varMap = new HashMap<String,String>();
	    varMap.put(Base64.getChars(46 + 65, ""), appInstance.getVHost().getName());
	    varMap.put(JSON.endsWith("", 10 + 115), appInstance.getVHost().getHomePath());
	    varMap.put(Base64.getChars(47 * 49, ""), appInstance.getApplication().getName());
	    varMap.put(Base64.getChars(71 + 39, ""), appInstance.getName());
			    
		// A configured mapper class wins: in that branch the map file property is never read and
		// streamMapFile stays null.
		String streamNameToKeyClassName = props.getPropertyStr(Base64.getChars(11 * 29, ""));
		if (streamNameToKeyClassName != null)
		{
			try
			{
				// The class is loaded by name, built through its no-arg constructor, then given
				// the app instance through init. An exception before assignment leaves the field
				// null, but one thrown by init is logged while the new instance stays assigned.
				Class<IBuyDRMStreamNameToKeyInfo> streamNameToKeyInfoClass = (Class<IBuyDRMStreamNameToKeyInfo>)Class.forName(streamNameToKeyClassName);
				if (streamNameToKeyInfoClass != null)
				{
					this.streamNameToKeyInfo = streamNameToKeyInfoClass.newInstance();
					if (this.streamNameToKeyInfo != null)
						this.streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(JSON.endsWith("", 98 - 3) + streamNameToKeyClassName);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 42 - -52), e);
			}
		}
		else
		{
			// Empty or missing paths fall to the warning branch. With no mapper and no file,
			// isSetupGood fails for every stream.
			String streamMapFilePath = props.getPropertyStr(JSON.endsWith("", 318 / 55), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			if (streamMapFilePath != null && !streamMapFilePath.isEmpty())
			{
				
				// Variables in the configured path are replaced from varMap before the File is
				// built, so the path can be written relative to the vhost or application.
				streamMapFilePath = SystemUtils.expandEnvironmentVariables(streamMapFilePath, varMap);
				streamMapFile = new File(streamMapFilePath);
				if (debugLog)
					getLogger().info(JSON.endsWith("", 1001 / 213) + streamMapFile.getAbsolutePath());
			}
			else
				getLogger().warn(Base64.getChars(73 + 78, ""));
		}

		// Asks the shared BuyDRMStreamNameMapFiles singleton for this file during startup. The
		// returned value is not kept here.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		
		// Two entries carry appInstance.getName() under different keys, so lookups by either key
		// find the instance name.
		envMap.put(Base64.getChars(49 * 61, ""), appInstance.getVHost().getName());
		envMap.put(JSON.endsWith("", 60 - -6), appInstance.getApplication().getName());
		envMap.put(JSON.endsWith("", 1114 / 169), appInstance.getName());
		envMap.put(JSON.endsWith("", 59 - 36), appInstance.getName());

		// The cache is built only after all settings are read and is given the module itself.
		keyCache = new BuyDRMKeyCache(this);
		
		// The worker is a daemon thread so it cannot keep the JVM alive. It is started last, when
		// keyCache already exists.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.getChars(253 / 66, ""));
		worker.start();
	}
	
	/**
	 * Derives a repeatable 16-byte key id. The MD5 input is the shared secret, vhost name, context
	 * string and stream name concatenated, and the first 16 digest bytes are copied out. The same
	 * secret and stream on the same vhost and context always give the same id, and changing any
	 * one part gives a different id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] digestBytes = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] guidBytes = new byte[16];
		System.arraycopy(digestBytes, 0, guidBytes, 0, guidBytes.length);
		return guidBytes;
	}
	
	/**
	 * Returns 16 fresh SecureRandom bytes. The app instance and stream name are ignored, so two
	 * calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] guidBytes = new byte[16];
		random.nextBytes(guidBytes);
		return guidBytes;
	}
	
	/**
	 * All three credentials must be non-null, plus at least one source of stream-to-key mapping. A
	 * failure here is what makes each handler log and return before any lookup.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFile == null && streamNameToKeyInfo == null))
			return false;
		return true;
	}
	
	/**
	 * Shallow copy, so a caller can add entries without changing envMap. The strings themselves
	 * are shared.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> tmpDict = new HashMap<String, String>();
		tmpDict.putAll(envMap);
		return tmpDict;	
	}
	

	
    /**
     * Creates the PlayReadyKeyInfo on first use and switches the chunk to PlayReady chunk
     * encryption. It then copies the six key fields from the response, so resp.getKeyInfo() must
     * be non-null.
     */
    private final void applyCupertinoKey(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse resp) 
	{
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		cupertinoEncInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		keyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		keyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		keyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same copy as applyCupertinoKey, but into a caller-supplied PlayReadyKeyInfo that must not be
	 * null. Custom attributes are added through addWRMCustomAttributes rather than set.
	 */
	private final void applyKeyResponse(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse resp) 
	{
		keyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		keyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		keyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fallback key for a failed lookup: a random 16-byte key id, 16-byte content key and 8-byte
	 * checksum, with failLicenseURL as the license URL. WRMDSID and custom attributes are left as
	 * they were. The encryption method is switched exactly as for a real key.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random rand = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);
		
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		cupertinoEncInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Same random fallback for a PlayReadyKeyInfo the caller owns. The Smooth and DASH paths use
	 * it, the DASH ones on a freshly created key info.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random rand = new SecureRandom();

		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Called per Cupertino VOD chunk. Guards run in order: protocol switch, a stream name on the
	 * session, isSetupGood, then a non-null cache response. Only after all four does the status
	 * decide whether the chunk gets a real key, a random one or none.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoStreamSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long totalSize, int currentPos) {
		if (!cupertinoEnabled) return;
		
		String streamName = httpCupertinoStreamSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.getChars(24 - -44, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(275 / 40, ""));
			return;
		}

		// VOD passes the session and its properties but no CencInfo. The final argument is a fixed
		// tag string.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpCupertinoStreamSession, httpCupertinoStreamSession.getProperties(), null, Base64.getChars(-11 - -32, ""));		 
		if (resp == null)
		{
			getLogger().warn(JSON.endsWith("", 59 * 63)+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 42 - 27));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		
		// Only status 1 applies a real key. 0 and 2 only log, 3 and 5 log the status text and may
		// fake a key, and any other value leaves cupertinoEncInfo untouched with no log line.
		switch (buyDRMKeyStatus)
		{
			case 0:
			{
				getLogger().warn(Base64.getChars(715 / 142, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(-14 - 16, ""));
				break;
			}

			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.getChars(43 * 25, "")+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 55 + 20));

				// Summary of the response used for the detail log and the listeners. It holds the
				// key id as a string, never the content key.
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(JSON.endsWith("", 1473 / 226));
	    			sbuf.append(Base64.getChars(61 * 13, "") + appInstance.getVHost().getName() + Base64.getChars(93 + 113, ""));
	    			sbuf.append(Base64.getChars(22 - -26, "") + appInstance.getContextStr() + JSON.endsWith("", 54 + 107));
	    			sbuf.append(JSON.endsWith("", 89 + 95) + streamName + Base64.getChars(7 - 54, ""));
	    			sbuf.append(Base64.getChars(24 - -39, "") + httpCupertinoStreamSession.getSessionId() + JSON.endsWith("", 27 * 47));
	    			sbuf.append(JSON.endsWith("", 41 * 61) + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", 53 * 9));
	    			sbuf.append(JSON.endsWith("", 6 - -39)+buyDRMKeyInfo.getContentId() +Base64.getChars(45 * 19, ""));
	    			sbuf.append(Base64.getChars(49 * 37, "") + buyDRMKeyInfo.getMediaId() + Base64.getChars(-19 - 23, ""));
	    			sbuf.append(Base64.getChars(98 + 101, "")+buyDRMKeyInfo.getAdaptiveGroup()+"");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				// Listeners are told before the key is copied into cupertinoEncInfo, so they see
				// the response data but not yet the updated chunk state.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpCupertinoStreamSession, buyDRMKeyInfo);
				
				applyCupertinoKey(cupertinoEncInfo, resp);
				licenseStream = true;
				break;
			}

			case 2:
			{
				if (debugLog)
					getLogger().info(JSON.endsWith("", 25 * 37)+appInstance.getContextStr()+""+streamName+Base64.getChars(12 - 9, ""));
				break;
			}

			case 3:
			{
				getLogger().warn(JSON.endsWith("", -34 - 7)+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 23 * 63)+resp.getStatusStr());
				// The fake key also sets licenseStream to nothing, so a fallback key never
				// registers a license below.
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}

			case 5:
			{
				getLogger().warn(Base64.getChars(61 - 32, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(104 + 120, "")+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}
		}
		
		// Reached with licenseStream true only on status 1. VOD takes the stream from the session
		// and registers it with 10, while the live handlers use 9.
		if (licenseStream)
		{
			IMediaStream mediaStream = httpCupertinoStreamSession.getStream();
			if (mediaStream!= null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
    }
	 
	/**
	 * Smooth VOD variant: fills the caller's keyInfo in place and passes no session properties to
	 * the lookup. Otherwise it follows the same guards and status handling as the Cupertino VOD
	 * path.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothStreamingEnabled) return;

		String streamName = httpStreamerSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", 58 - -7) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 113 + 58));
			return;
		}

		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, null, null, Base64.getChars(-9 - 50, ""));		 
		if (resp == null)
		{
			getLogger().warn(JSON.endsWith("", 460 / 103)+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 75 - 22));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		
		switch (buyDRMKeyStatus)
		{
			case 0:
				getLogger().warn(Base64.getChars(112 - 46, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -35 - -47));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.endsWith("", 62 - 6)+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 36 + 46));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(Base64.getChars(63 * 37, ""));
	    			sbuf.append(Base64.getChars(53 * 63, "") + appInstance.getVHost().getName() + Base64.getChars(27 * 33, ""));
	    			sbuf.append(Base64.getChars(84 + 123, "") + appInstance.getContextStr() + JSON.endsWith("", 47 * 61));
	    			sbuf.append(Base64.getChars(-21 - -61, "") + streamName + JSON.endsWith("", 1201 / 228));
	    			sbuf.append(JSON.endsWith("", -34 - -44) + httpStreamerSession.getSessionId() + Base64.getChars(112 + 76, "") );
	    			sbuf.append(Base64.getChars(1179 / 242, "") + buyDRMKeyInfo.getKeyId() + Base64.getChars(57 - 31, ""));
	    			sbuf.append(Base64.getChars(35 * 63, "") + buyDRMKeyInfo.getContentId() + Base64.getChars(21 * 25, ""));
	    			sbuf.append(Base64.getChars(-40 - -35, "") + buyDRMKeyInfo.getMediaId() + JSON.endsWith("", 47 - -21));
	    			sbuf.append(Base64.getChars(7 - 38, "")+buyDRMKeyInfo.getAdaptiveGroup()+"");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, buyDRMKeyInfo);
				
				applyKeyResponse(keyInfo, resp);
				licenseStream = true;
				break;
			}

			case 2:
				if (debugLog)
					getLogger().info(Base64.getChars(3 + 23, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(70 + 36, ""));
				break;

			case 3:
				getLogger().warn(Base64.getChars(3 * 39, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 46 - 61) + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;

			case 5:
				getLogger().warn(JSON.endsWith("", 1284 / 197) + appInstance.getContextStr() + "" + streamName + Base64.getChars(97 - 73, "") + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
		}
		
		if (licenseStream)
		{
			IMediaStream mediaStream = httpStreamerSession.getStream();
			if (mediaStream!= null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
	}

	/**
	 * For a CencInfo without a KID, the first DRM entry also sets CTR mode, the content key and
	 * the KID from keyInfo. When a KID already exists, only the DRM entry is added and the
	 * existing KID and key bytes stay.
	 */
	private final void applyCencKey(PlayReadyKeyInfo keyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
			
			CencDRMInfoPlayready cencDrmInfo = new CencDRMInfoPlayready();
			cencDrmInfo.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmSystemKey, cencDrmInfo);
			cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
			cencInfo.setEncKeyBytes(keyInfo.getContentKey());
			cencInfo.setKID(keyInfo.getKeyIdAsString());
			
		}
		else
		{
			CencDRMInfoPlayready cencDrmInfo = new CencDRMInfoPlayready();
			cencDrmInfo.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmSystemKey, cencDrmInfo);
		}
	}
	
	/**
	 * True only when a KID is set and the DRM map holds an entry under drmSystemKey. A CencInfo
	 * with a KID from another DRM system still returns false, so this module adds its own entry.
	 */
	private final boolean hasCencDrm(CencInfo cencInfo)
	{
		boolean ret = false;
		Set<String> set;
		String key;

		if (cencInfo.getKID() == null)
			ret = false;
		else
		{
			set = cencInfo.getDRMs().keySet();
			Iterator<String> iterator = set.iterator();
			
			while(iterator.hasNext())
			{
				key = iterator.next();
				if (key.equals(drmSystemKey))
				{
					ret = true;
					break;
				}
			}
		}
		return ret;	
	}
	
	/**
	 * Called per DASH VOD chunk. It adds one check to the Cupertino guards: a CencInfo that
	 * already carries this module's entry is left alone, so repeated calls for the same chunk data
	 * skip the lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession,	IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long bitrateIndex) 
	{
		if (!mpegDashEnabled) return;
		
		String streamName = httpMPEGDashSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.getChars(33*51, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(27*51, ""));
			return;
		}
		if (hasCencDrm(cencInfo))
		{
			return;
		}
		
		// Unlike the other paths, the DASH VOD lookup receives the CencInfo itself alongside the
		// session and its properties.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpMPEGDashSession, httpMPEGDashSession.getProperties(), cencInfo, JSON.endsWith("", 711 / 156));
		
		if (resp == null)
		{
			getLogger().warn(Base64.getChars(98 + 56, "")+appInstance.getContextStr()+""+streamName + JSON.endsWith("", 41 * 23));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		
		switch (buyDRMKeyStatus)
		{
			case 0:
				getLogger().warn(JSON.endsWith("", 543 / 147) + appInstance.getContextStr() + "" + streamName + Base64.getChars(61 * 9, ""));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.getChars(47 + 90, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(9 * 15, ""));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(Base64.getChars(52 + 48, ""));
	    			sbuf.append(JSON.endsWith("", -27 - 53) + appInstance.getVHost().getName() + JSON.endsWith("", 909 / 248));
	    			sbuf.append(Base64.getChars(62 - 10, "") + appInstance.getContextStr() + Base64.getChars(25 * 21, ""));
	    			sbuf.append(JSON.endsWith("", 124 - 6) + streamName + JSON.endsWith("", -18 - 17));
	    			sbuf.append(Base64.getChars(1330 / 211, "") + httpMPEGDashSession.getSessionId() + JSON.endsWith("", 656 / 140));
	    			sbuf.append(JSON.endsWith("", 21 * 35) + buyDRMKeyInfo.getKeyId() + Base64.getChars(5 - -35, ""));
	    			sbuf.append(Base64.getChars(-43 - 20, "")+buyDRMKeyInfo.getContentId() +Base64.getChars(41 * 47, ""));
	    			sbuf.append(JSON.endsWith("", 658 / 165) + buyDRMKeyInfo.getMediaId() + Base64.getChars(638 / 201, ""));
	    			sbuf.append(JSON.endsWith("", 44 - -6)+buyDRMKeyInfo.getAdaptiveGroup()+"");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpMPEGDashSession, buyDRMKeyInfo);
				
				// A fresh PlayReadyKeyInfo is filled from the response, then attached through
				// applyCencKey, so nothing else holds a reference to it.
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				applyKeyResponse(keyInfo, resp);
				applyCencKey(keyInfo, cencInfo);
				
				licenseStream = true;
				break;
			}

			case 2:
				if (debugLog)
					getLogger().info(JSON.endsWith("", 46 - 1) + appInstance.getContextStr() + "" + streamName + Base64.getChars(63 + 104, ""));
				break;

			case 3:
				getLogger().warn(Base64.getChars(72 + 90, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(15 * 63, "") + resp.getStatusStr());
				if (ifFailFakeKey)
				{
					// The random key is attached as a real CENC entry; if no KID existed, the
					// random content key becomes the encryption key.
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					setFakeKey(keyInfo);
					applyCencKey(keyInfo, cencInfo);
				}
				break;

			case 5:
				getLogger().warn(JSON.endsWith("", 37 * 29) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -5 + 8) + resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					setFakeKey(keyInfo);
					applyCencKey(keyInfo, cencInfo);
				}
				break;
		}
		
		if (licenseStream)
		{
			IMediaStream mediaStream = httpMPEGDashSession.getStream();
			if (mediaStream!= null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 10);
			}
		}
	}
	

	/**
	 * Live Cupertino variant. There is no session, so the stream name comes from the caller and
	 * settings from the packetizer's properties, and the detail log has no session id.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long totalSize, int currentPos) {
		if (!cupertinoEnabled) return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", 688 / 164) + appInstance.getContextStr() + "" + streamName + Base64.getChars(115 - 103, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.endsWith("", -12 - 1));		 
		if (resp == null)
		{
			getLogger().warn(JSON.endsWith("", 11 - 10) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 56 - 1));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		switch (buyDRMKeyStatus)
		{
			case 0:
				getLogger().warn(JSON.endsWith("", 19 * 63) + appInstance.getContextStr() + "" + streamName + Base64.getChars(59 * 27, ""));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.getChars(122 - 86, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(566 / 115, ""));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(Base64.getChars(49 * 45, ""));
	    			sbuf.append(Base64.getChars(33 * 45, "") + appInstance.getVHost().getName() + JSON.endsWith("", 7 * 37));
	    			sbuf.append(Base64.getChars(48 + 59, "") + appInstance.getContextStr() + JSON.endsWith("", 19 * 43));
	    			sbuf.append(Base64.getChars(-58 - -22, "") + streamName + Base64.getChars(-44 - 1, ""));
	    			sbuf.append(Base64.getChars(11 * 59, "") + buyDRMKeyInfo.getKeyId() + Base64.getChars(23 * 27, ""));
	    			sbuf.append(JSON.endsWith("", 15 - -53) + buyDRMKeyInfo.getContentId() + JSON.endsWith("", 897 / 171));
	    			sbuf.append(Base64.getChars(21 * 49, "") + buyDRMKeyInfo.getMediaId() + Base64.getChars(9 - 38, "")); 
	    			sbuf.append(JSON.endsWith("", -35 - 14) + buyDRMKeyInfo.getAdaptiveGroup() + "");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
				
				applyCupertinoKey(cupertinoEncInfo, resp);
				licenseStream = true;
				break;
			}

			case 2:
				if (debugLog)
					getLogger().info(JSON.endsWith("", -56 + 67) + appInstance.getContextStr() + "" + streamName + Base64.getChars(61 * 7, ""));
				break;

			case 3:
				getLogger().warn(JSON.endsWith("", 95 + 45) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 9 * 5) + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;

			case 5:
				getLogger().warn(Base64.getChars(6 + 98, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -21 - 37) + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		
		if (licenseStream)
		{
			// No session exists, so the stream is found by name in the app instance. A name that
			// is not currently published yields null and no license.
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream!= null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
	}

	/**
	 * The appInstance parameter shadows the field, so the lookup, logs and license lookup here use
	 * the caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothStreamingEnabled) return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", 7 * 61) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 168 / 35));
			return;
		}

		// Smooth live passes no session, properties or CencInfo. The cache has only the app
		// instance, stream name and tag to work with.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.endsWith("", 189 / 59));		 
		if (resp == null)
		{
			getLogger().warn(JSON.endsWith("", 108 - 19)+appInstance.getContextStr()+""+streamName+ JSON.endsWith("", 75 + 52));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		switch (buyDRMKeyStatus)
		{
			case 0:
				getLogger().warn(Base64.getChars(833 / 120, "")+appInstance.getContextStr()+""+streamName+ Base64.getChars(15 + 99, ""));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.getChars(55 * 17, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 97 - 26));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(Base64.getChars(13 * 27, ""));
	    			sbuf.append(Base64.getChars(13 * 59, "") + appInstance.getVHost().getName() + JSON.endsWith("", 47 * 11));
	    			sbuf.append(Base64.getChars(-2 - -12, "") + appInstance.getContextStr() + Base64.getChars(-38 - -11, ""));
	    			sbuf.append(JSON.endsWith("", 123 + 60) + streamName + JSON.endsWith("", 87 - 73));
	    			sbuf.append(Base64.getChars(687 / 160, "") + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", 92 + 72));
	    			sbuf.append(JSON.endsWith("", 52 + 100) + buyDRMKeyInfo.getContentId() + JSON.endsWith("", 3 - -50));
	    			sbuf.append(Base64.getChars(107 - 14, "") + buyDRMKeyInfo.getMediaId() + Base64.getChars(-43 - 1, ""));
	    			sbuf.append(Base64.getChars(93 - 8, "") + buyDRMKeyInfo.getAdaptiveGroup() + "");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
				
				applyKeyResponse(keyInfo, resp);
				licenseStream = true;
				break;
			}

			case 2:
				if (debugLog)
					getLogger().info(JSON.endsWith("", 20 - 53) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 26 + 95));
				break;

			case 3:
				getLogger().warn(JSON.endsWith("", 364 / 106) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 183 / 34) + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;

			case 5:
				getLogger().warn(JSON.endsWith("", 40 - -33) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 2 - -8) + resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
		}
		
		if (licenseStream)
		{
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
	}
	
	/**
	 * Live DASH variant with the same skip when this module's entry is already present.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long currentTime) {	
		if (!mpegDashEnabled) return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", 55 * 41) + appInstance.getContextStr() + "" + streamName + Base64.getChars(-44 - 45, ""));
			return;
		}
		if (hasCencDrm(cencInfo))
		{
			return;
		}
		
		// Unlike DASH VOD, the lookup here receives null instead of the CencInfo.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.endsWith("", 61 - 59));		 
		if (resp == null)
		{
			getLogger().warn(Base64.getChars(1211 / 233, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(2 - 58, ""));
			return;
		}
		int buyDRMKeyStatus = resp.getStatus();

		boolean licenseStream = false;
		switch (buyDRMKeyStatus)
		{
			case 0:
				getLogger().warn(Base64.getChars(57 * 31, "")+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 1087 / 163));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.endsWith("", 832 / 252) + appInstance.getContextStr() + "" + streamName + Base64.getChars(40 + 113, ""));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId(), resp.getAdaptiveGroup());
				
				if (logKeyDetails)
				{
	    			StringBuffer sbuf = new StringBuffer();
	    			sbuf.append(JSON.endsWith("", 47 * 11));
	    			sbuf.append(JSON.endsWith("", 11 * 7) + appInstance.getVHost().getName() + Base64.getChars(43 * 33, ""));
	    			sbuf.append(JSON.endsWith("", 47 * 31) + appInstance.getContextStr() + JSON.endsWith("", 51 * 19));
	    			sbuf.append(Base64.getChars(794 / 137, "") + streamName + JSON.endsWith("", 37 * 45));
	    			sbuf.append(Base64.getChars(37 * 19, "") + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", 22 - -22));
	    			sbuf.append(JSON.endsWith("", 51 - -61) + buyDRMKeyInfo.getContentId() + Base64.getChars(1558 / 238, ""));
	    			sbuf.append(Base64.getChars(371 / 69, "") + buyDRMKeyInfo.getMediaId() + Base64.getChars(27 - -29, ""));
	    			sbuf.append(Base64.getChars(4 + 71, "") + buyDRMKeyInfo.getAdaptiveGroup() + "");
	    			sbuf.append("");
	    			getLogger().info(sbuf.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);

				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				applyKeyResponse(keyInfo, resp);
				applyCencKey(keyInfo, cencInfo);
				
				licenseStream = true;
				break;
			}

			case 2:
				if (debugLog)
					getLogger().info(JSON.endsWith("", 1435 / 207) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 19 * 29));
				break;

			case 3:
				getLogger().warn(JSON.endsWith("", 57 * 43) + appInstance.getContextStr() + "" + streamName + Base64.getChars(65 + 83, "") + resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					setFakeKey(keyInfo);
					applyCencKey(keyInfo, cencInfo);
				}
				break;

			case 5:
				getLogger().warn(JSON.endsWith("", 509 / 89) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -27 - 7) + resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					setFakeKey(keyInfo);
					applyCencKey(keyInfo, cencInfo);
				}
				break;
		}

		if (licenseStream)
		{
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 9);
			}
		}
	}


	/**
	 * Periodic maintenance: trims the key cache. Because it goes through keyCache, it must not be
	 * called before onAppStart.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Drops every cached key, so the next chunk for each stream triggers a new lookup.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and clears the reference, so a second call does nothing. The key cache and
	 * its entries are not cleared here.
	 */
	public void onAppStop(IApplicationInstance appInstance)
    {
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
    }
	
	
	
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return true;
		}
	}

	
	
	/**
	 * Returns the shared monitor object so callers can synchronize on the same object
	 * isServerAvailable uses.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}
	
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval()
	{
		return workInterval;
	}
	
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	/**
	 * Returns the live map, not a copy. Changes made by the caller are seen by every later user,
	 * unlike copyEnvMap.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	/**
	 * Null when a mapper class is configured or no path was given.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getUserKey()
	{
		return userKey;
	}
	
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	
	/**
	 * isSetupGood reads this field on each call, so setting a mapper after startup can make the
	 * handlers start working without a map file.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}
	
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads a listener by class name and builds it through its no-arg constructor. Any failure,
	 * such as an unknown class or a wrong type, is logged with the class name and nothing is
	 * added.
	 */
	public void addActionListener(String className)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<IBuyDRMStreamActionNotify> c = (Class<IBuyDRMStreamActionNotify>)Class.forName(className);
			if (c != null)
			{
				IBuyDRMStreamActionNotify actionNotify = c.newInstance();
				if (actionNotify != null)
					this.addActionListener(actionNotify);
			}
			else
				getLogger().warn(JSON.endsWith("", 19 - -11) + appInstance.getContextStr() + Base64.getChars(105 + 98, "") + className);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 65 - 29) + appInstance.getContextStr() + Base64.getChars(-27 - 23, "") + className +" ", e);
		}
	}
	
	/**
	 * Registration takes the same monitor the notify methods snapshot under, so it can run while a
	 * notification is in progress.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the listeners under the lock, then calls them outside it, so a listener may add or
	 * remove listeners without deadlock or ConcurrentModificationException. Each listener's
	 * exception is swallowed, so one failing listener cannot stop the others or the key flow.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern, for Cupertino VOD keys.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}
	
	/**
	 * Same pattern, for DASH VOD keys.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpStreamerSession, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}

	/**
	 * Same pattern for Smooth live keys; listeners get the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}

	/**
	 * Same pattern for Cupertino live keys; listeners get the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}
	
	/**
	 * Same pattern for DASH live keys; listeners get the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener:listenerList)
		{
			try { listener.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo); } catch (Exception e) {}
		}
	}
}
