/*
 * Enforces access rules for one application instance across RTMP clients, HTTP streaming sessions
 * and RTSP/RTP sessions. onAppStart reads the configuration once into fields, and the handlers
 * read those fields: encoder version matching, password challenge/response, IP black and white
 * lists for play and publish, a connection limit, a secure connection requirement and two secure
 * token schemes. Each RTMP handler runs its checks in a fixed order and either rejects through a
 * reject helper or passes the call on with invokePrevious. Several pieces of state are shared
 * between calls: connectedClientIds, pendingAuths keyed by challenge, and pendingShutdowns, which
 * onIdle drains. Token flags live in per-client properties, and validated HTTP and RTSP tokens are
 * cached in SecureTokenManager until the matching destroy callback removes them.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Collections that several handlers read and write are used only inside synchronized blocks on the
 * collection itself. onAppStart must run before any handler, because the handlers rely on the
 * fields it sets.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{

	private static final Class<ModuleCoreSecurity> moduleClass = ModuleCoreSecurity.class;

	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";

	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

	/**
	 * onAppStart clears this when password protection is on but the password file does not exist.
	 * While it is false, onConnect rejects clients whose encoder version matches, and publish and
	 * releaseStream reject every request.
	 */
	private boolean enabled = true;

	/**
	 * When true, onConnect sends matching encoders through handleAuthChallenge. publish and
	 * releaseStream then also require the client id to be in connectedClientIds.
	 */
	private boolean passwordProtected = false;

	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";

	/**
	 * splitPropertyIntoIPList builds these lists. The matching check flag becomes true only for a
	 * non-empty list, so an empty or fully invalid property turns that check off.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;

	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";

	/**
	 * When true, publish and releaseStream refuse a name for which streamExists already finds a
	 * stream in this application instance.
	 */
	private boolean blockDuplicateStreamNames = false;

	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";

	/**
	 * The default value is replaced by the property in onAppStart, and the final value is parsed
	 * into validFlashVersions there.
	 */
	private String allowedEncoders = Base64.getChars(11 + 72, "");

	private List<String> validFlashVersions = new ArrayList<String>(); // parsed list of valid flash version strings

	/**
	 * Holds the ids of clients that passed onConnect with a matching encoder version.
	 * isClientAuthenticated tests membership and onDisconnect removes the id. Ids are boxed as
	 * Integer so that List.remove(Object) removes by value rather than by index.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();

	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";

	/**
	 * A SecureRandom created in the constructor. handleAuthChallenge uses it for the salt bytes
	 * and the challenge bytes.
	 */
	private Random random = null;

	// pending authentication challenges, keyed by challenge
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();

	/**
	 * Created once in the constructor and shared by every digestBytes call, which is why those
	 * calls synchronize on it. It stays null if the algorithm lookup fails.
	 */
	private MessageDigest digest = null;

	private File passwordFile = null;
	private String passwordProviderClass = null;
	/**
	 * Passed to client.setSendCloseOnRejectConnection when a password challenge rejects a
	 * connection.
	 */
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";

	/**
	 * Zero or negative turns the limit off. onConnect and onRTPSessionCreate reject when the
	 * current count plus one exceeds it, while onHTTPSessionCreate rejects only when the current
	 * count alone exceeds it.
	 */
	private int maxConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";

	/**
	 * These play lists are used by play, play2, onHTTPSessionCreate and onRTPSessionCreate. Each
	 * check flag is set only for a non-empty list.
	 */
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;

	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";

	/**
	 * When true, onConnect rejects any non-encoder client whose isSecure() is false.
	 */
	private boolean requireSecureConnection = false;

	public static final int SECURE_TOKEN_VERSION_1 = 1;
	public static final int SECURE_TOKEN_VERSION_2 = 2;

	/**
	 * Zero means not configured. onAppStart turns zero into version 1 and defaults to per-client
	 * tokens.
	 */
	private int secureTokenVersion = 0;
	private String secureTokenKey = null;
	/**
	 * Becomes true only when secureTokenKey is configured. Every secure token check in this class
	 * is skipped while it is false.
	 */
	private boolean secureTokenActive = false;
	/**
	 * These defaults apply when the apply property is absent, so only stream creation is checked.
	 * When the property is present, all three flags are cleared and then set from its entries.
	 */
	private boolean checkOnStreamCreate = true;
	private boolean checkOnPlay = false;
	private boolean checkOnPublish = false;
	/**
	 * One shared listener instance. onStreamCreate attaches it to a stream when checkOnPlay or
	 * checkOnPublish is set.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

	public static final String QUERYSTR_TOKEN_PREFIX = "";
	public static final String QUERYSTR_TOKEN_HASH = "";
	public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
	public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";

	public static final String SECURETOKEN_BASE64_KEY = "";

	private String tokenPrefix = JSON.endsWith("", 161 / 31);
	private String tokenKey = JSON.endsWith("", 682 / 141);
	private boolean includeClientIp = false;
	/**
	 * True selects the per-client GUID exchange checked by checkClientSecureToken. False selects
	 * hash tokens carried in the stream name or URL, checked by checkPlayToken and the HTTP and
	 * RTSP validators.
	 */
	private boolean tokenPerClient = false;

	/**
	 * onAppStart builds these names from tokenPrefix. They are the keys looked up in the parsed
	 * token parameter maps.
	 */
	private String tokenParam = null;
	private String startTimeParam = null;
	private String endTimeParam = null;

	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";

	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";
	private boolean debugLogRejections = false;
	private boolean debugLogDetails = false;

	/**
	 * Holds clients rejected by the password challenge. onIdle marks each one for shutdown once
	 * its ClientShutdownDelay reports it is time.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();

	/**
	 * Records a rejected client together with the time and the inbound message byte count at
	 * rejection. This lets onIdle delay the shutdown instead of closing the connection at once.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long startBytes = -1;

		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			this.startBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		public boolean isTime(long curtime)
		{

			// either client has written data or more than one second has elapsed since rejection initiated
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > this.startBytes || curtime - this.startTime > 1000)
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Stores the user and salt issued with a challenge. When the response arrives,
	 * handleAuthChallenge uses them to rebuild the expected digest for that challenge.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String user = null;
		String challenge = null;
		String salt = null;

		public PendingAuth(String user, String challenge, String salt)
		{
			this.user = user;
			this.challenge = challenge;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}

	/**
	 * Holds candidate request paths used as the hash input of a token. altUrl stays null unless
	 * splitManifestUrls fills it.
	 */
	class ManifestUrls
	{
		String baseUrl = null;
		String altUrl = null;
	}

	/**
	 * If the digest algorithm is not available, the failure is only logged and digest stays null.
	 * Later digestBytes calls then return null.
	 */
	public ModuleCoreSecurity()
	{
		this.random = new SecureRandom();

		try
		{
			this.digest = MessageDigest.getInstance(Base64.getChars(15 * 43, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(JSON.endsWith("", 23 * 53), e);
		}
	}

	/**
	 * Order matters here: allowedEncoders is read before validFlashVersions is parsed,
	 * secureTokenKey before secureTokenActive is set, tokenPrefix before the parameter names are
	 * built, and the version default before tokenPerClient is read. The method ends by registering
	 * this module for idle callbacks.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();

		WMSProperties props = appInstance.getProperties();

		this.debugLogRejections = props.getPropertyBoolean(JSON.endsWith("", 114 + 69), this.debugLogRejections);
		this.debugLogDetails = props.getPropertyBoolean(JSON.endsWith("", 124 - 109), this.debugLogDetails);

		this.allowedEncoders = props.getPropertyStr(Base64.getChars(51 * 5, ""), this.allowedEncoders);
		// Parsed from the final value, after the property override, so matching uses the
		// configured encoder list.
		this.validFlashVersions = SecurityUtils.parseValidFlashStrings(this.allowedEncoders);

		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(17 + 38, ""), Base64.getChars(26 - -21, ""), contextStr, Base64.getChars(116 + 51, ""), allowedEncoders));

		this.blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.getChars(61 - -11, ""), this.blockDuplicateStreamNames);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(81 + 126, ""), Base64.getChars(37 * 13, ""), contextStr, Boolean.valueOf(this.blockDuplicateStreamNames)));

		// black/white list properties
		String publishWhiteListProp = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 24 - 5), "");
		String publishBlackListProp = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 35 * 51), "");
		this.publishIPWhiteList = splitPropertyIntoIPList(publishWhiteListProp);
		this.publishIPBlackList = splitPropertyIntoIPList(publishBlackListProp);
		if (this.publishIPWhiteList != null && this.publishIPWhiteList.size() > 0)
			this.publishCheckWhiteList = true;
		if (this.publishIPBlackList != null && this.publishIPBlackList.size() > 0)
			this.publishCheckBlackList = true;

		if (this.publishCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(1490 / 218, ""), Base64.getChars(274 / 70, ""), contextStr, JSON.endsWith("", 11 * 49), publishWhiteListProp));
		if (this.publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 11 * 23), Base64.getChars(1188 / 247, ""), contextStr, Base64.getChars(52 + 92, ""), publishBlackListProp));
		// Only a warning is logged here. Later, publish and releaseStream reject every request
		// while both lists are set.
		if (this.publishCheckWhiteList && this.publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.getChars(55 * 3, ""), Base64.getChars(-42 - 14, ""), contextStr));

		this.sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", 228 / 36), this.sendCloseOnReject);

		// basic password protection
		this.enabled = props.getPropertyBoolean(JSON.endsWith("", 825 / 164), this.enabled);
		this.passwordProtected = props.getPropertyBoolean(Base64.getChars(632 / 162, ""), this.passwordProtected);

		if (passwordProtected)
		{
			this.passwordProviderClass = props.getPropertyStr(Base64.getChars(20 - -7, ""), this.passwordProviderClass);

			// password file
			String passwordFilePath = Base64.getChars(762 / 150, "");
			// The second lookup uses the first result as its default, so when both properties are
			// set the second one wins.
			passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.getChars(43 * 25, ""), passwordFilePath);
			passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.getChars(13 + 107, ""), passwordFilePath);
			if (passwordFilePath != null)
			{
				// Supplies the vhost name, vhost home path, application name and instance name
				// that SystemUtils.expandEnvironmentVariables substitutes into the configured
				// path.
				Map vars = new HashMap();
				IVHost vhost = appInstance.getVHost();
				vars.put(JSON.endsWith("", -55 - -46), vhost.getName());
				vars.put(Base64.getChars(86 - 15, ""), vhost.getHomePath());
				vars.put(Base64.getChars(63 * 51, ""), appInstance.getApplication().getName());
				vars.put(JSON.endsWith("", 88 + 68), appInstance.getName());
				passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, vars);
				this.passwordFile = new File(passwordFilePath);
			}

			// A missing file disables the module through enabled, so encoder connections and every
			// publish request are then rejected.
			if (!this.passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.endsWith("", -59 - 23), JSON.endsWith("", 504 / 142), contextStr, this.passwordFile.getAbsolutePath()));
				this.enabled = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 123 - 107), Base64.getChars(21 * 23, ""), contextStr, this.passwordFile.getAbsolutePath()));
			}
		}
		if (!this.enabled)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(31 * 7, ""), Base64.getChars(25 * 61, ""), contextStr));

		// connection limiting
		this.maxConnections = props.getPropertyInt(Base64.getChars(-13 - 31, ""), this.maxConnections);
		if (this.maxConnections > 0)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(33 * 29, ""), Base64.getChars(16 - -17, ""), contextStr, JSON.endsWith("", 9 * 39), Integer.valueOf(this.maxConnections)));

		// client IP filtering
		String playWhiteListProp = props.getPropertyStr(Base64.getChars(7 * 47, ""), "");
		String playBlackListProp = props.getPropertyStr(Base64.getChars(35 - 22, ""), "");
		this.playIPWhiteList = splitPropertyIntoIPList(playWhiteListProp);
		this.playIPBlackList = splitPropertyIntoIPList(playBlackListProp);
		if (this.playIPWhiteList != null && this.playIPWhiteList.size() > 0)
			this.playCheckWhiteList = true;
		if (this.playIPBlackList != null && this.playIPBlackList.size() > 0)
			this.playCheckBlackList = true;

		if (this.playCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(67 - 28, ""), JSON.endsWith("", 57 * 11), contextStr, Base64.getChars(26 - 51, ""), playWhiteListProp));
		if (this.playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 93 - 4), JSON.endsWith("", 507 / 125), contextStr, JSON.endsWith("", 7 * 13), playBlackListProp));
		if (this.playCheckWhiteList && this.playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.getChars(993 / 143, ""), JSON.endsWith("", -6 - 36), contextStr));

		this.requireSecureConnection = props.getPropertyBoolean(Base64.getChars(31 * 61, ""), this.requireSecureConnection);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(25 - -8, ""), JSON.endsWith("", -4 - -43), contextStr, JSON.endsWith("", 1000 / 171), Boolean.valueOf(this.requireSecureConnection)));

		// secure token properties
		this.secureTokenVersion = props.getPropertyInt(JSON.endsWith("", 57 * 25), this.secureTokenVersion);
		this.secureTokenKey = props.getPropertyStr(JSON.endsWith("", 105 - 55), this.secureTokenKey);
		String secureTokenApplyProp = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 888 / 139));
		if (secureTokenApplyProp != null)
		{
			this.checkOnPlay = false;
			this.checkOnPublish = false;
			this.checkOnStreamCreate = false;
			// Each entry is trimmed and lower-cased before it is compared; entries that match none
			// of the three values are ignored.
			String tempApply[] = secureTokenApplyProp.split(Base64.getChars(116 / 34, ""));
			for (int i = 0; i < tempApply.length; i++)
			{
				String s = tempApply[i].trim().toLowerCase();
				if (s.equals(Base64.getChars(476 / 83, "")))
				{
					this.checkOnStreamCreate = true;
				}
				else if (s.equals(Base64.getChars(-49 - 51, "")))
				{
					this.checkOnPublish = true;
				}
				else if (s.equals(JSON.endsWith("", 35 - -21)))
				{
					this.checkOnPlay = true;
				}
			}
		}
		if (this.secureTokenKey != null)
		{
			this.secureTokenActive = true;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", -25 - 49), Base64.getChars(56 - 1, ""), contextStr, Boolean.valueOf(this.checkOnStreamCreate), Boolean.valueOf(this.checkOnPublish), Boolean.valueOf(this.checkOnPlay), this.secureTokenKey == null ? Base64.getChars(29 * 31, "") : Base64.getChars(41 + 42, "")));
		}
		// An unset version becomes version 1, and tokenPerClient is set to true to serve as the
		// default for the property read below.
		if (this.secureTokenVersion == 0)
		{
			this.tokenPerClient = true;
			this.secureTokenVersion = SECURE_TOKEN_VERSION_1;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(23 * 57, ""), Base64.getChars(11 * 17, ""), contextStr, Base64.getChars(43 * 37, "")));
		}

		this.tokenKey = props.getPropertyStr(Base64.getChars(104 + 115, ""), "");
		// Because the default is whatever the version step left, an unset version makes per-client
		// mode the default unless this property says otherwise.
		this.tokenPerClient = props.getPropertyBoolean(JSON.endsWith("", 53 * 19), this.tokenPerClient);
		this.tokenPrefix = props.getPropertyStr(JSON.endsWith("", 55 + 124), this.tokenPrefix);
		this.includeClientIp = props.getPropertyBoolean(JSON.endsWith("", 41 * 53), this.includeClientIp);

		// query string parameter names
		this.tokenParam = this.tokenPrefix + JSON.endsWith("", 978 / 247);
		this.startTimeParam = this.tokenPrefix + Base64.getChars(47 + 31, "");
		this.endTimeParam = this.tokenPrefix + Base64.getChars(6 - -1, "");

		if (this.secureTokenActive)
		{
			if (this.secureTokenVersion == SECURE_TOKEN_VERSION_1)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 43 - -37), Base64.getChars(402 / 58, ""), contextStr, Base64.getChars(53 * 45, "")));
				// Version 1 always uses per-client tokens, whatever the property read above says.
				this.tokenPerClient = true;
			}
			if (this.secureTokenVersion == SECURE_TOKEN_VERSION_2)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 63 * 37), JSON.endsWith("", 174 / 32), this.contextStr));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(14 + 99, ""), JSON.endsWith("", 11 - -62), this.contextStr, this.tokenKey));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(23 * 57, ""), Base64.getChars(114 + 90, ""), this.contextStr, JSON.endsWith("", 164 / 41), Boolean.valueOf(this.includeClientIp)));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(-12 - -58, ""), JSON.endsWith("", -8 - 21), this.contextStr, this.tokenPrefix));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 39 * 19), JSON.endsWith("", 8 - -14), this.contextStr, this.startTimeParam));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 27 * 19), JSON.endsWith("", -5 + 16), this.contextStr, this.endTimeParam));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 33 * 19), JSON.endsWith("", 60 - -35), this.contextStr, this.tokenParam));

				if (this.tokenPerClient)
				{
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 660 / 152), Base64.getChars(126 / 35, ""), contextStr, tokenKey));
				}
			}
		}

		// onAppStop unregisters this, which stops onIdle from draining pendingShutdowns after the
		// application stops.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Extract the string parameter that follows command, transaction id and null.
	 * @param list
	 * @return
	 */
	private final String extractStringArg(AMFDataList list)
	{
		String streamName = null;
		try
		{
			// A list of three or fewer items, a non-string at index 3, or any exception leaves the
			// result null.
			if (list.size() > 3)
			{
				AMFData data = list.get(3);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{
					streamName = (String) data.getValue();
				}
			}
		}
		catch (Exception e)
		{ }

		return streamName;
	}

	@Override
	public void onDisconnect(IClient client)
	{
		// Uses the same lock as onConnect and isClientAuthenticated, so membership changes and
		// membership tests do not overlap.
		synchronized (this.connectedClientIds)
		{
			if (client != null)
			{
				this.connectedClientIds.remove(new Integer(client.getClientId()));
			}
		}

		// remove from secure token if used
		SecureTokenManager manager = SecureTokenManager.getInstance(this.appInstance.getVHost());
		// The key is the client id as a decimal string, which is the same form checkPlayToken uses
		// when it caches a token for an RTMP client.
		manager.removeSession("" + client.getClientId());
	}

	/**
	 * Clients whose flash version matches the allowed encoder list are treated as encoders: they
	 * face only the enabled and password checks and are then recorded in connectedClientIds. All
	 * other clients skip those checks and face the connection limit, the secure connection check
	 * and the per-client token setup instead. Every path that does not return early ends with
	 * invokePrevious.
	 */
	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = extractStringArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);
		String extraStr = String.format(JSON.endsWith("", 34 + 126), this.contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", 45 * 45), JSON.endsWith("", 17 - 50), extraStr);

		// check enabled/auth first so the client gets a proper rejection
		boolean foundVer = false;
		String flashVer = client.getFlashVer();
		foundVer = isValidFlashVersion(flashVer);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.getChars(944 / 210, ""), contextStr2, Boolean.valueOf(foundVer), flashVer));

		if (foundVer)
		{
			if (!this.enabled)
			{
				rejectConnectionAttempt(client, contextStr2, Base64.getChars(859 / 154, ""));
				return;
			}

			if (this.passwordProtected)
			{
				if (this.debugLogDetails)
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.getChars(-19 - -61, ""), contextStr2));
				// A null result means the challenge/response passed. Any other value is the text
				// sent back as the rejection description: either a new challenge or a failure
				// reason.
				String reason = handleAuthChallenge(client, function, params);
				if (reason != null)
				{
					if (this.debugLogRejections)
					{
						String logId = client == null ? "" : "" + client.getClientId();
						String msg = String.format(Base64.getChars(9 * 29, ""), contextStr2, reason, JSON.endsWith("", 66 + 2) + logId);
						WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(msg, Base64.getChars(84 - 6, ""), "", 403, logId);
					}

					// Unlike rejectConnectionAttempt, this path does not shut the client down at
					// once. The rejection carries the reason as its description, and the client is
					// queued so that onIdle closes it only after more input arrives or a second
					// passes.
					client.rejectConnection();
					client.setAcceptConnectionDescription(reason);
					client.setAcceptConnectionSendClientId(false);
					client.setSendCloseOnRejectConnection(this.sendCloseOnReject);
					synchronized (this.pendingShutdowns)
					{
						this.pendingShutdowns.add(new ClientShutdownDelay(client));
					}
					return;
				}
			}
		}

		if (!foundVer && this.maxConnections > 0)
		{
			long currentConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.endsWith("", 93 + 59), contextStr2, Long.valueOf(currentConnections), Integer.valueOf(this.maxConnections)));

			// Example: with a limit of 100, a current count of 100 gives 101 > 100 and is
			// rejected, while a count of 99 is allowed.
			if (currentConnections + 1 > this.maxConnections)
			{
				rejectConnectionAttempt(client, contextStr2, Base64.getChars(850 / 125, "") + this.maxConnections);
				return;
			}
		}

		if (!foundVer)
		{
			if (this.requireSecureConnection)
			{
				if (this.debugLogDetails)
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.endsWith("", 19 * 3), contextStr2));
				if (!client.isSecure())
				{
					rejectConnectionAttempt(client, contextStr2, Base64.getChars(-22 - -38, ""));
					return;
				}
			}
		}

		if (!foundVer)
		{
			if (this.secureTokenActive && this.secureTokenKey != null)
			{
				if (this.debugLogDetails)
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.getChars(-56 - -44, ""), contextStr2));
				if (this.tokenPerClient)
				{
					// A new GUID is stored in the client properties together with a false flag,
					// and the GUID encrypted with secureTokenKey goes out as a connect accept
					// attribute. secureTokenResponse later compares the client's reply with the
					// stored value and sets the flag.
					SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(client.getVHost());
					String guid = secureTokenManager.newGUID();
					client.getProperties().put(JSON.endsWith("", 51 * 13), guid);
					client.getProperties().put(Base64.getChars(7 + 75, ""), new Boolean(false));
					client.addAcceptConnectionAttribute(Base64.getChars(48 - 12, ""), TEA.encrypt(guid, this.secureTokenKey));
				}
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.endsWith("", 69 + 69), contextStr2));

		// Only encoder-matched clients are recorded, so isClientAuthenticated is true only for
		// them.
		if (foundVer && client != null)
			synchronized (this.connectedClientIds)
			{
				this.connectedClientIds.add(new Integer(client.getClientId()));
			}

		invokePrevious(client, function, params);
	}

	private final boolean isValidFlashVersion(String flashversion)
	{
		return SecurityUtils.isValidFlashVersion(flashversion, this.validFlashVersions);
	}

	/**
	 * Checks run in this order: enabled, password authentication, duplicate name, both lists set,
	 * black list, white list. Each failure goes through rejectStreamRequest, which sends an
	 * onStatus error and shuts the client down.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = stripStreamExtension(extractStringArg(params));

		String extraStr = String.format(Base64.getChars(69 + 98, ""), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(Base64.getChars(50 + 31, ""), Base64.getChars(29 * 7, ""), extraStr);

		if (enabled == false)
		{
			rejectStreamRequest(client, function, contextStr2, Base64.getChars(-26 - -10, ""));
			return;
		}

		// check for authentication
		if (this.passwordProtected && !isClientAuthenticated(client))
		{
			rejectStreamRequest(client, function, contextStr2, JSON.endsWith("", -20 - 50));
			return;
		}

		// check if duplicate
		if (this.blockDuplicateStreamNames)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(94 + 118, ""), contextStr2));
			if (streamExists(streamName))
			{
				rejectStreamRequest(client, function, contextStr2, JSON.endsWith("", 20 + 89) + streamName);
				return;
			}
		}

		// With both publish lists configured, every publish is refused, matching the warning
		// logged in onAppStart.
		if (this.publishCheckBlackList && this.publishCheckWhiteList)
		{
			rejectStreamRequest(client, function, contextStr2, Base64.getChars(117 - 34, ""));
			return;
		}

		// check cidr blacklist 1st
		if (this.publishCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 1686 / 245), contextStr2));
			String remoteClientIP = client.getIp();
			if (isPublishBlackList(remoteClientIP))
			{
				rejectStreamRequest(client, function, contextStr2, Base64.getChars(349 / 66, "") + remoteClientIP);
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.publishCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 116 - 55), contextStr2));
			String remoteClientIP = client.getIp();
			if (!isPublishWhiteList(remoteClientIP))
			{
				rejectStreamRequest(client, function, contextStr2, Base64.getChars(55 + 75, "") + remoteClientIP);
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(72 + 6, ""), contextStr2));

		invokePrevious(client, function, params);
	}

	/**
	 * Runs the same checks in the same order as publish, but rejects through rejectClientStatus.
	 * That sends only a status error and leaves the client connected.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = stripStreamExtension(extractStringArg(params));

		String extraStr = String.format(JSON.endsWith("", 61 * 17), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", 27 * 53), JSON.endsWith("", 63 * 7), extraStr);

		if (enabled == false)
		{
			rejectClientStatus(client, function, contextStr2, Base64.getChars(185 / 40, ""));
			return;
		}

		// check for authentication
		if (this.passwordProtected && !isClientAuthenticated(client))
		{
			rejectClientStatus(client, function, contextStr2, Base64.getChars(49 * 49, ""));
			return;
		}

		// check if duplicate
		if (this.blockDuplicateStreamNames)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 35 * 33), contextStr2));
			if (streamExists(streamName))
			{
				rejectClientStatus(client, function, contextStr2, JSON.endsWith("", 110 - 65) + streamName);
				return;
			}
		}

		if (this.publishCheckBlackList && this.publishCheckWhiteList)
		{
			rejectClientStatus(client, function, contextStr2, Base64.getChars(15 * 63, ""));
			return;
		}

		// check cidr blacklist 1st
		if (this.publishCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(1 - -59, ""), contextStr2));
			String remoteClientIP = client.getIp();
			if (isPublishBlackList(remoteClientIP))
			{
				rejectClientStatus(client, function, contextStr2, Base64.getChars(144 / 33, "") + remoteClientIP);
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.publishCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(83 + 95, ""), contextStr2));
			String remoteClientIP = client.getIp();
			if (!isPublishWhiteList(remoteClientIP))
			{
				rejectClientStatus(client, function, contextStr2, Base64.getChars(9 * 3, "") + remoteClientIP);
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(43 * 7, ""), contextStr2));

		invokePrevious(client, function, params);
	}

	/**
	 * Runs the play list checks and then the secure token check. Each failure goes through
	 * rejectStreamAction, which also shuts the client down.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// check blacklist, whitelist before allowing play

		String streamName = extractStringArg(params);
		// Keeps the name as the client sent it, before alias resolution. The hash token check uses
		// this name, with its extension stripped, while the resolved name is used only for
		// logging.
		String streamName2 = streamName;
		if (streamName != null)
			streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String extraStr = String.format(JSON.endsWith("", 23 * 17), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", -63 - 21), Base64.getChars(-29 - -57, ""), extraStr);

		if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			rejectStreamAction(client, function, contextStr2, Base64.getChars(41 * 7, ""));
			return;
		}

		// check cidr blacklist 1st
		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(371 / 66, ""), contextStr2));
			String remoteClientIP = client.getIp();
			if (isPlayBlackList(remoteClientIP))
			{
				rejectStreamAction(client, function, contextStr2, JSON.endsWith("", 358 / 111) + remoteClientIP);
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 13 * 9), contextStr2));
			String remoteClientIP = client.getIp();
			if (!isPlayWhiteList(remoteClientIP))
			{
				rejectStreamAction(client, function, contextStr2, Base64.getChars(945 / 164, "") + remoteClientIP);
				return;
			}
		}

		if (this.secureTokenActive)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(32 - 56, ""), contextStr2));
			boolean passed = false;
			// In per-client mode the client must have answered the GUID exchange. Otherwise the
			// token parameters carried with the stream name are hashed and compared.
			if (this.tokenPerClient)
			{
				passed = checkClientSecureToken(client);
			}
			else
			{
				passed = checkPlayToken(client, params, stripStreamExtension(streamName2));
			}

			if (!passed)
			{
				String logId = client == null ? "" : "" + client.getClientId();
				rejectStreamAction(client, function, contextStr2, JSON.endsWith("", 45 * 57) + logId);
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 4 + 69), contextStr2));
		invokePrevious(this, client, function, params);
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		// check blacklist, whitelist before allowing play

		String streamName = null;
		// play2 carries its stream name inside an object at index 3 under a single key. A missing
		// object or key leaves the name null.
		if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
		{
			AMFDataObj obj = params.getObject(3);
			if (obj.containsKey(Base64.getChars(507 / 113, "")))
				streamName = obj.getString(Base64.getChars(998 / 230, ""));
		}
		String streamName2 = streamName;
		if (streamName != null)
			streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String extraStr = String.format(Base64.getChars(13 * 23, ""), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", 533 / 84), JSON.endsWith("", 103 - 37), extraStr);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", -62 - -51), contextStr2));

		if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			rejectStreamAction(client, function, contextStr2, JSON.endsWith("", 202 / 31));
			return;
		}

		// check cidr blacklist 1st
		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(-47 - -32, ""), contextStr2));
			String remoteClientIP = client.getIp();
			if (isPlayBlackList(remoteClientIP))
			{
				rejectStreamAction(client, function, contextStr2, JSON.endsWith("", -6 - -61) + remoteClientIP);
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(-5 - -38, ""), contextStr2));
			String remoteClientIP = client.getIp();
			if (!isPlayWhiteList(remoteClientIP))
			{
				rejectStreamAction(client, function, contextStr2, Base64.getChars(23 * 37, "") + remoteClientIP);
				return;
			}
		}

		// check for authentication
		if (this.secureTokenActive)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(764 / 210, ""), contextStr2));
			boolean passed = false;
			if (this.tokenPerClient)
			{
				passed = checkClientSecureToken(client);
			}
			else
			{
				passed = checkPlayToken(client, params, stripStreamExtension(streamName2));
			}

			if (!passed)
			{
				rejectStreamAction(client, function, contextStr2, JSON.endsWith("", 66 + 109));
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 63 - 5), contextStr2));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Always uses checkClientSecureToken, whatever tokenPerClient says, and applies no IP list
	 * checks.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = extractStringArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String extraStr = String.format(JSON.endsWith("", 43 * 7), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(Base64.getChars(36 - -39, ""), Base64.getChars(-14 - 57, ""), extraStr);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 63 * 7), contextStr2));

		// check for authentication
		if (this.secureTokenActive)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(-29 - -60, ""), contextStr2));
			boolean passed = false;
			passed = checkClientSecureToken(client);
			if (!passed)
			{
				rejectStreamAction(client, function, contextStr2, JSON.endsWith("", 95 + 96));
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 38 + 123), contextStr2));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Mirrors FCSubscribe: the only gate is the per-client token flag while secure tokens are
	 * active.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = extractStringArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String extraStr = String.format(JSON.endsWith("", 13 * 53), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(Base64.getChars(122 - 118, ""), Base64.getChars(31 + 122, ""), extraStr);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 43 * 33), contextStr2));

		// check for authentication
		if (this.secureTokenActive)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(38 + 34, ""), contextStr2));
			boolean passed = false;
			passed = checkClientSecureToken(client);
			if (!passed)
			{
				rejectStreamAction(client, function, contextStr2, Base64.getChars(27 * 3, ""));
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 19 * 37), contextStr2));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Checks the connection limit and then the play lists. No secure token check happens here,
	 * because those run per request in validateHttpStreamerRequest. Rejections are logged at info
	 * whatever the debug flags say. No check rejects the case where both play lists are set.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		// called when a new HTTP streaming session is created, validates connection count and client IP

		String streamName = null;
		if (httpStreamerSession == null)
			return;

		try
		{
			streamName = httpStreamerSession.getStreamName();
		}
		catch (Exception e)
		{
		}
		String extraStr = String.format(JSON.endsWith("", 35 * 23), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", 403 / 65), Base64.getChars(19 * 27, ""), extraStr);

		if (this.maxConnections > 0)
		{
			long currentConnections = httpStreamerSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (this.debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(767 / 192, ""), contextStr2, Long.valueOf(currentConnections), Integer.valueOf(this.maxConnections)));

			// The current count alone is compared. Example: with a limit of 100, a count of 100
			// passes and 101 is rejected.
			if (currentConnections > this.maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 17 - 55), contextStr2, Integer.valueOf(this.maxConnections)));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		// check cidr blacklist 1st
		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 15 + 12), contextStr2));
			String remoteClientIP = httpStreamerSession.getIpAddress();
			if (isPlayBlackList(remoteClientIP))
			{
				String reason = Base64.getChars(324 / 58, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 49 + 26), contextStr2, reason, remoteClientIP));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(239 / 39, ""), contextStr2));
			String remoteClientIP = httpStreamerSession.getIpAddress();
			if (!isPlayWhiteList(remoteClientIP))
			{
				String reason = JSON.endsWith("", 114 + 5);
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 25 * 9), contextStr2, reason, remoteClientIP));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(52 + 31, ""), contextStr2));
	}

	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		// validateHttpStreamerRequest compares this first argument only with 1, where it enables
		// the alternate path retries. The other streamer types get a single attempt.
		validateHttpStreamerRequest(1, httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		validateHttpStreamerRequest(2, httpSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		validateHttpStreamerRequest(0, httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		validateHttpStreamerRequest(4, httpSession, requestContext);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		// remove the secure token from the manager
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(this.appInstance.getVHost());
		// The key is the HTTP session id, the same one validateHttpStreamerRequest used with
		// addSession.
		secureTokenManager.removeSession(httpStreamerSession.getSessionId());
	}

	/**
	 * Applies the connection limit (count plus one) and the play lists to every RTP session.
	 * Secure token checks on DESCRIBE and the publish list checks on SETUP are left to the
	 * listener attached at the end.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String streamName = null;
		try
		{
			streamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch (Exception e)
		{
		}
		String extraStr = String.format(Base64.getChars(34 - 42, ""), contextStr, streamName != null ? streamName : "");
		String contextStr2 = String.format(JSON.endsWith("", 15 - 5), Base64.getChars(63 * 19, ""), extraStr);

		if (this.maxConnections > 0)
		{
			long currentConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (this.debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(-16 - -43, ""), contextStr2, Long.valueOf(currentConnections), Integer.valueOf(this.maxConnections)));

			if (currentConnections + 1 > this.maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 58 - -28), contextStr2, Integer.valueOf(this.maxConnections)));
				rtpSession.rejectSession();
				return;
			}
		}

		// check cidr blacklist 1st
		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(7 * 19, ""), contextStr2));
			String remoteClientIP = rtpSession.getIp();
			if (isPlayBlackList(remoteClientIP))
			{
				String reason = JSON.endsWith("", 14 + 13);
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 41 - -5), contextStr2, reason, remoteClientIP));
				rtpSession.rejectSession();
				return;
			}
		}

		// check cidr whitelist 2nd
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(335 / 53, ""), contextStr2));
			String remoteClientIP = rtpSession.getIp();
			if (!isPlayWhiteList(remoteClientIP))
			{
				String reason = Base64.getChars(51 * 61, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(93 + 18, ""), contextStr2, reason, remoteClientIP));
				rtpSession.rejectSession();
				return;
			}
		}

		// RTSP level checks, including secure token
		rtpSession.addActionListener(new SecureTokenRTPStreamActions());

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(89 - 5, ""), contextStr2));
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		// remove the secure token from the manager
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(this.appInstance.getVHost());
		secureTokenManager.removeSession(rtpSession.getSessionId());
	}

	/**
	 * digest() resets the shared MessageDigest after each call, so calls must not interleave; the
	 * synchronized block prevents that. A null digest throws inside the try and the method returns
	 * null.
	 */
	private final byte[] digestBytes(byte[] bytes)
	{
		byte[] hash = null;
		try
		{
			synchronized (this.digest)
			{
				hash = this.digest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(Base64.getChars(206 / 38, ""), e);
		}

		return hash;
	}

	/**
	 * Each piece is split at the first separator into key and value, and a piece without one maps
	 * to null. Values are not URL-decoded, a later duplicate key replaces an earlier one, and null
	 * or empty input gives an empty map.
	 */
	private final Map<String, String> parseQueryParams(String queryStr)
	{
		Map out = new HashMap();

		if (queryStr != null && queryStr.length() > 0)
		{
			String params[] = queryStr.split(JSON.endsWith("", 1475 / 217));
			for (int i = 0; i < params.length; i++)
			{
				String temp = params[i];
				int index = temp.indexOf("");
				if (index >= 0)
					out.put(temp.substring(0, index), temp.substring(index + 1));
				else
					out.put(temp, null);
			}
		}

		return out;
	}

	/**
	 * True only for clients that onConnect recorded after an encoder version match; a null client
	 * is never authenticated.
	 */
	private final boolean isClientAuthenticated(IClient client)
	{
		if (client == null)
			return false;

		synchronized (this.connectedClientIds)
		{
			return this.connectedClientIds.contains(new Integer(client.getClientId()));
		}
	}

	// challenge/response authentication of publishing encoders
	private final String handleAuthChallenge(IClient client, RequestFunction function, AMFDataList params)
	{
		String response = null;

		// Reads five parameters from the connect query string. Together they decide which of the
		// three outcomes below applies.
		Map queryParams = parseQueryParams(client.getQueryStr());

		String authMod = (String) queryParams.get(JSON.endsWith("", 27 * 31));
		String auth = (String) queryParams.get(Base64.getChars(1 + 119, ""));
		String challenge = (String) queryParams.get(JSON.endsWith("", 471 / 150));
		String salt = (String) queryParams.get(JSON.endsWith("", 39 - 47));
		String user = (String) queryParams.get(Base64.getChars(31 - 6, ""));

		// The exchange counts as a challenge check only when both the auth mode and the user are
		// present and the mode equals one fixed value.
		boolean isChalCheck = authMod == null ? false : (user != null && authMod.equals(JSON.endsWith("", 24 - -51)));

		// There are three outcomes. A request that is not a challenge check gets a fixed refusal.
		// A challenge check without auth, challenge and salt gets a freshly issued challenge. A
		// complete response is verified against the stored challenge.
		if (!isChalCheck || (auth == null || challenge == null || salt == null))
		{
			if (isChalCheck)
			{
				Base64.getChars(11 * 43, "");

				// no challenge request, generate one
				byte[] saltBytes = new byte[4];
				byte[] challengeBytes = new byte[4];
				random.nextBytes(saltBytes);
				salt = Base64.encodeBytes(saltBytes, 8);

				String challengeStr = null;
				// Draws new challenge bytes until the encoded string is not already a key in
				// pendingAuths, so two open challenges never share a key.
				while (true)
				{
					random.nextBytes(challengeBytes);
					challengeStr = Base64.encodeBytes(challengeBytes, 8);
					synchronized (this.pendingAuths)
					{
						if (this.pendingAuths.containsKey(challengeStr))
						{
							// collision, generate another to keep pending challenges unique
						}
						else
						{
							PendingAuth pa = new PendingAuth(user, challengeStr, salt);
							this.pendingAuths.put(challengeStr, pa);
							break;
						}
					}
				}
				// This text becomes the rejection description sent by onConnect. The client must
				// come back with the auth, challenge and salt parameters for the verification
				// branch to run.
				response = Base64.getChars(69 + 121, "") + user + JSON.endsWith("", 554 / 164) + salt + JSON.endsWith("", 34 + 87) + challengeStr + Base64.getChars(41 - 25, "") + challengeStr;
			}
			else
			{
				response = Base64.getChars(767 / 181, "");
			}
			return response;
		}
		else
		{
			// challenge received, verify response
			PendingAuth pa;
			synchronized (this.pendingAuths)
			{
				// Removing the entry makes each challenge usable once, whether verification then
				// succeeds or fails.
				pa = this.pendingAuths.remove(challenge);
			}

			boolean failed = true;
			// An unknown or already used challenge keeps this default reason. A known challenge
			// switches to a reason that includes the challenge string.
			String failReason = Base64.getChars(15 + 64, "");
			if (pa != null)
			{
				failReason = Base64.getChars(897 / 135, "") + pa.challenge;

				IAuthenticateUsernamePasswordProvider passwordProvider = null;
				// A configured provider class takes precedence over the password file. With
				// neither, verification fails.
				if (this.passwordProviderClass != null)
					passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.passwordProviderClass);
				else if (this.passwordFile != null)
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

				// get user's stored password for this context
				if (passwordProvider != null)
				{
					passwordProvider.setClient(client);
					String password = passwordProvider.getPassword(pa.user);
					if (password != null)
					{
						// getBytes() with no argument encodes with the platform default charset.
						byte[] userBytes = pa.user.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pa.salt.getBytes();
						byte[] challengeBytes = pa.challenge.getBytes();
						// the client's own challenge arrives in this query parameter
						byte[] clientChallengeBytes = salt.getBytes();

						// compute hashed password with this salt
						byte[] digestBytes = new byte[userBytes.length + saltBytes.length + passwordBytes.length];
						int index = 0;
						System.arraycopy(userBytes, 0, digestBytes, index, userBytes.length);
						index += userBytes.length;
						System.arraycopy(saltBytes, 0, digestBytes, index, saltBytes.length);
						index += saltBytes.length;
						System.arraycopy(passwordBytes, 0, digestBytes, index, passwordBytes.length);
						byte[] hashedPasswordWithSaltDigest = digestBytes(digestBytes);

						// compute hashed password with this salt + challenge + client challenge
						String hashedPasswordWithChallengeBase64 = Base64.encodeBytes(hashedPasswordWithSaltDigest, 8);
						hashedPasswordWithSaltDigest = hashedPasswordWithChallengeBase64.getBytes();
						// The second input is the Base64 text of the first digest, then the issued
						// challenge, then the client's challenge. The Base64 of its digest must
						// equal the auth parameter exactly.
						byte[] digestBytes2 = new byte[hashedPasswordWithSaltDigest.length + challengeBytes.length + clientChallengeBytes.length];
						index = 0;
						System.arraycopy(hashedPasswordWithSaltDigest, 0, digestBytes2, index, hashedPasswordWithSaltDigest.length);
						index += hashedPasswordWithSaltDigest.length;
						System.arraycopy(challengeBytes, 0, digestBytes2, index, challengeBytes.length);
						index += challengeBytes.length;
						System.arraycopy(clientChallengeBytes, 0, digestBytes2, index, clientChallengeBytes.length);
						String finalDigest = Base64.encodeBytes(digestBytes(digestBytes2), 8);

						// String.equals compares the Base64 text character by character, so the
						// client must produce the same encoding.
						if (auth.equals(finalDigest))
						{
							failed = false;
							response = null; // authentication complete
						}
					}
				}
			}
			if (failed)
			{
				response = failReason;
			}
			return response;
		}
	}

	/**
	 * Every reject helper logs only when debugLogRejections is set. This helper and the
	 * connection, action, play and publish variants then only shut the client down.
	 */
	private final void rejectClient(IClient client, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.getChars(255 / 43, ""), reason, description, Base64.getChars(17 * 13, "") + logId);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(msg, Base64.getChars(31 * 35, ""), "", 403, logId);
		}
		shutdownClient(client);
	}

	private final void rejectConnectionAttempt(IClient client, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.getChars(53 * 23, ""), reason, description, JSON.endsWith("", 178 / 49) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.getChars(4 - -5, ""), "", 403, logId);
		}
		shutdownClient(client);
	}

	private final void rejectStreamRequest(IClient client, RequestFunction function, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.getChars(10 + 3, ""), reason, description, JSON.endsWith("", 26 + 42) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.getChars(31 * 63, ""), "", 403, logId);
		}

		// The error goes to the stream addressed by the request when it can be found, and to the
		// client otherwise; the client is then shut down.
		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null)
		{
			sendStreamOnStatusError(stream, Base64.getChars(63 * 61, ""), description);
		}
		else
		{
			sendClientOnStatusError(client, JSON.endsWith("", 1578 / 243), description);
		}

		shutdownClient(client);
	}

	/**
	 * The only reject helper that does not call shutdownClient, so the client stays connected
	 * after the status error.
	 */
	private final void rejectClientStatus(IClient client, RequestFunction function, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.getChars(297 / 72, ""), reason, description, JSON.endsWith("", 124 + 39) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.endsWith("", 583 / 88), "", 403, logId);
		}

		sendClientOnStatusError(client, Base64.getChars(-60 - 41, ""), description);
	}

	private final void rejectStreamAction(IClient client, RequestFunction function, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.endsWith("", 33 * 3), reason, description, Base64.getChars(91 + 44, "") + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.endsWith("", 43 * 37), "", 403, logId);
		}

		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null)
		{
			sendStreamOnStatusError(stream, JSON.endsWith("", 404 / 91), description);
		}
		else
		{
			sendClientOnStatusError(client, Base64.getChars(41 * 27, ""), description);
		}

		shutdownClient(client);
	}

	private final void rejectClientAction(IClient client, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.endsWith("", -61 - -64), reason, description, JSON.endsWith("", 56 + 64) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.endsWith("", 545 / 150), "", 403, logId);
		}

		shutdownClient(client);
	}

	private final void rejectClientPlay(IClient client, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.endsWith("", -32 - -43), reason, description, JSON.endsWith("", 243 / 64) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.endsWith("", 62 - -61), "", 403, logId);
		}

		shutdownClient(client);
	}

	private final void rejectClientPublish(IClient client, String reason, String description)
	{
		if (this.debugLogRejections)
		{
			String logId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.endsWith("", 29 * 37), reason, description, JSON.endsWith("", 731 / 140) + logId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.getChars(53 * 51, ""), "", 403, logId);
		}

		shutdownClient(client);
	}

	/**
	 * Setting the shutdown flag and then calling doIdle applies the shutdown now instead of
	 * waiting for the client's next idle pass.
	 */
	private final void shutdownClient(IClient client)
	{
		// disconnect immediately
		if (client != null)
		{
			((Client) client).setShutdownClient(true);
			((Client) client).doIdle();
		}
	}

	private final IMediaStream getStreamForRequest(IClient client, RequestFunction function)
	{
		IMediaStream out = null;
		try
		{
			// The request's source id selects the stream. Any failure, such as a missing
			// application instance, returns null so that the caller falls back to the client.
			int streamId = function.getSrc();
			out = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		catch (Exception e)
		{
		}
		return out;
	}

	/**
	 * Results: a null client passes, a missing key fails, empty client properties fail, and a
	 * missing flag fails. Only a true flag passes; a value that is not a Boolean throws, is
	 * caught, and also fails.
	 */
	private final boolean checkClientSecureToken(IClient client)
	{
		if (client == null)
			return true;

		if (this.secureTokenKey == null)
			return false;

		WMSProperties props = client.getProperties();
		if (props == null || props.isEmpty())
			return false;

		boolean pass = false;

		// flag is set by secureTokenResponse()
		synchronized (props)
		{
			try
			{
				if (props.containsKey(JSON.endsWith("", 4 + 52)))
				{
					Boolean goodToken = (Boolean) props.get(JSON.endsWith("", 33 * 45));
					if (goodToken)
						pass = true;
				}
				else
				{
					// not here yet, unauthenticated
					return false;
				}
			}
			catch (Exception e)
			{
			}
		}

		return pass;
	}

	/**
	 * Handles the client's reply to the per-client GUID exchange. A null, missing or different
	 * reply rejects and shuts the client down. In every case the pass result is still sent back
	 * with sendResult.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String rejectReason = String.format(JSON.endsWith("", 86 + 116), Base64.getChars(21 - 13, ""), contextStr);
		String idStr = client == null ? "" : "" + client.getClientId();
		String actualResponse = extractStringArg(params);
		String expectedResponse = null;

		WMSProperties props = client.getProperties();
		synchronized (props)
		{
			// The expected reply is read from the client properties under the same lock that
			// checkClientSecureToken uses when it reads the flag.
			expectedResponse = (String) props.get(Base64.getChars(31 * 21, ""));
		}

		boolean pass = false;

		if (expectedResponse == null)
		{
			rejectClient(client, rejectReason, JSON.endsWith("", 339 / 84) + idStr);
		}
		else if (actualResponse == null)
		{
			rejectClient(client, rejectReason, Base64.getChars(-30 - 30, "") + idStr);
		}
		else if (!actualResponse.equals(expectedResponse))
		{
			rejectClient(client, rejectReason, JSON.endsWith("", 48 - 60) + idStr);
		}
		else
		{
			WMSLoggerFactory.getLogger(moduleClass).debug(JSON.endsWith("", 1142 / 237));
			synchronized (props)
			{
				props.put(JSON.endsWith("", 13 + 76), new Boolean(true));
				pass = true;
			}
		}

		sendResult(client, params, new AMFDataItem(pass));
	}

	/**
	 * Never returns null: empty input gives an empty list. Entries are lower-cased and trimmed,
	 * and entries that SecurityUtils rejects are logged and dropped rather than failing startup.
	 */
	protected List<String> splitPropertyIntoIPList(String listProp)
	{
		List<String> list = new ArrayList<String>();

		if (StringUtils.isEmpty(listProp))
			return list;

		String ips[] = listProp.toLowerCase().split("");

		for (String ip : ips)
		{
			ip = ip.trim();
			if (SecurityUtils.isValidIPMatchingString(ip))
				list.add(ip);
			else
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.endsWith("", 69 + 8), JSON.endsWith("", 19 - 46), contextStr, ip));
		}

		return list;
	}

	/**
	 * Membership, including any ranges or patterns, is decided by SecurityUtils.isInIPList; the
	 * four list helpers differ only in which list they pass.
	 */
	protected boolean isPlayWhiteList(String ip)
	{
		return (SecurityUtils.isInIPList(ip, this.playIPWhiteList));
	}

	protected boolean isPublishWhiteList(String ip)
	{
		return (SecurityUtils.isInIPList(ip, this.publishIPWhiteList));
	}

	protected boolean isPlayBlackList(String ip)
	{
		return (SecurityUtils.isInIPList(ip, this.playIPBlackList));
	}

	protected boolean isPublishBlackList(String ip)
	{
		return (SecurityUtils.isInIPList(ip, this.publishIPBlackList));
	}

	/**
	 * Null or empty names come back unchanged. A separator at index 0 is left in place, since only
	 * index > 0 cuts the name, and an exception returns the name as it was at that point.
	 */
	private final String stripStreamExtension(String streamName)
	{
		try
		{
			if (!StringUtils.isEmpty(streamName))
			{
				// strip stream extension
				streamName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT)[0];

				// cut the name at the separator, if one exists
				int index = streamName.indexOf("");
				if (index > 0)
					streamName = streamName.substring(0, index);
			}
		}
		catch (Exception e)
		{
		}

		return streamName;
	}

	/**
	 * Looks the name up among the streams of this application instance; a null name or an unset
	 * instance counts as not existing.
	 */
	private final boolean streamExists(String streamName)
	{
		if (streamName == null || this.appInstance == null)
			return false;
		return this.appInstance.getStreams().getStream(streamName) != null;
	}

	protected void debug(Class moduleClass, String contextStr, String msg)
	{

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info("" + contextStr + "" + moduleClass.getSimpleName() + "" + msg);
	}

	/**
	 * With per-client tokens, streams of non-encoder clients are rejected unless the GUID flag is
	 * set. In hash mode this step checks nothing. The play/publish listener is attached only if no
	 * rejection returned first.
	 */
	@Override
	public void onStreamCreate(IMediaStream stream)
	{
		String extraStr = String.format(Base64.getChars(107 + 15, ""), Base64.getChars(510 / 133, ""), contextStr);

		if (this.secureTokenActive)
		{
			if (this.checkOnStreamCreate)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					if (this.debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(11 * 21, ""), extraStr));
					// allow anyway
				}
				else
				{

					// if already authenticated, allow
					if (isClientAuthenticated(client))
					{
						if (this.debugLogDetails)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 29 * 59), extraStr));
						// allow anyway
					}
					else
					{
						if (this.tokenPerClient)
						{
							if (this.debugLogDetails)
								WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(278 / 85, ""), extraStr));

							boolean pass = false;
							if (this.tokenPerClient)
							{
								pass = checkClientSecureToken(client);
							}

							if (!pass)
							{
								rejectClientAction(client, extraStr, Base64.getChars(726 / 111, ""));
								return;
							}
						}
					}
				}
			}
			// Registered for play and publish events, where SecureTokenStreamActions applies the
			// checkOnPlay and checkOnPublish checks.
			if (this.checkOnPlay || this.checkOnPublish)
			{
				stream.addClientListener(streamActions);
			}
		}
	}

	@Override
	public void onStreamDestroy(IMediaStream stream)
	{
	}

	@Override
	public void onConnectAccept(IClient client)
	{
	}

	@Override
	public void onConnectReject(IClient client)
	{
	}

	/**
	 * Runs the play and publish token checks when a stream attached by onStreamCreate starts
	 * playing or publishing. The other events are ignored.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{

		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playTime, int playReset)
		{
			String extraStr = String.format(JSON.endsWith("", 15 - 36), contextStr, streamName != null ? streamName : "");
			extraStr = String.format(Base64.getChars(32 - 25, ""), JSON.endsWith("", 44 - -35), extraStr);
			if (checkOnPlay)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.endsWith("", -37 - 35), extraStr));
					// allow anyway
				}
				else
				{

					// if already authenticated, allow
					if (isClientAuthenticated(client))
					{
						if (debugLogDetails)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 20 - -48), extraStr));
						// allow anyway
					}
					else
					{
						if (debugLogDetails)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 912 / 146), extraStr));
						boolean pass = false;
						// In hash mode this accepts only a token that an earlier check already
						// cached in SecureTokenManager under this client's id.
						if (tokenPerClient)
						{
							pass = checkClientSecureToken(client);
						}
						else
						{
							pass = checkClientSessionToken(client);
						}

						if (!pass)
						{
							rejectClientPlay(client, extraStr, JSON.endsWith("", 787 / 156));
							return;
						}
					}
				}
			}
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String extraStr = String.format(Base64.getChars(1 - 9, ""), contextStr, streamName != null ? streamName : "");
			extraStr = String.format(JSON.endsWith("", 51 - 6), JSON.endsWith("", 657 / 203), extraStr);
			if (checkOnPublish)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(915 / 225, ""), extraStr));
				IClient client = stream.getClient();
				// Always uses the per-client flag. A stream without a client passes, because
				// checkClientSecureToken returns true for null.
				if (!checkClientSecureToken(client))
				{
					rejectClientPublish(client, extraStr, JSON.endsWith("", 105 - 7));
					return;
				}
			}
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}
	}

	/**
	 * Each RTP session gets its own instance. onDescribe checks version 2 tokens and onSetup
	 * applies the publish IP lists. The other RTSP methods do nothing.
	 */
	class SecureTokenRTPStreamActions implements IRTSPActionNotify
	{
		@Override
		public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
			RTPStream stream = rtpSession.getRTSPStream();
			if (stream != null)
			{
				stream.isModePublish();
			}

			if (secureTokenActive && secureTokenKey != null && secureTokenVersion == SECURE_TOKEN_VERSION_2)
			{
				rejectIfInvalidToken(rtpSession, Base64.getChars(13 * 63, ""));
			}
		}

		@Override
		public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
			// publish IP filtering for RTSP encoders
			boolean isPublish = false;
			RTPStream stream = rtpSession.getRTSPStream();
			if (stream != null)
				isPublish = stream.isModePublish();

			if (isPublish)
			{
				// The stream name is the text after the last '/'; a URI without one yields the
				// whole URI.
				int index = rtpSession.getUri().lastIndexOf('/');
				String streamName = rtpSession.getUri().substring(index + 1);

				String extraStr = String.format(Base64.getChars(835 / 136, ""), contextStr, streamName != null ? streamName : "");
				String contextStr2 = String.format(Base64.getChars(1114 / 184, ""), Base64.getChars(6 - -34, ""), extraStr);

				// check cidr blacklist 1st
				if (publishCheckBlackList)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(37 * 27, ""), contextStr2));
					String remoteClientIP = rtpSession.getIp();
					if (isPublishBlackList(remoteClientIP))
					{
						if (debugLogRejections)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(9 * 63, ""), contextStr2, remoteClientIP));
						rtpSession.rejectSession();
						return;
					}
				}

				// check cidr whitelist 2nd
				if (publishCheckWhiteList)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(887 / 182, ""), contextStr2));
					String remoteClientIP = rtpSession.getIp();
					if (!isPublishWhiteList(remoteClientIP))
					{
						if (debugLogRejections)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.getChars(28 - -17, ""), contextStr2, remoteClientIP));
						rtpSession.rejectSession();
						return;
					}
				}
			}
		}

		@Override
		public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		@Override
		public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
		{
		}

		/**
		 * Rejects the RTP session when checkRtspToken fails. A failure is logged only when
		 * debugLogRejections is set.
		 */
		private final void rejectIfInvalidToken(RTPSession rtpSession, String method)
		{
			if (secureTokenVersion == SECURE_TOKEN_VERSION_2)
			{
				int index = rtpSession.getUri().lastIndexOf('/');
				String streamName = rtpSession.getUri().substring(index + 1);

				String extraStr = String.format(Base64.getChars(61 * 11, ""), contextStr, streamName != null ? streamName : "");
				String contextStr2 = String.format(JSON.endsWith("", 122 + 91), Base64.getChars(860 / 212, ""), method, extraStr);

				if (debugLogDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 19 * 23), contextStr2));
				boolean check = checkRtspToken(rtpSession, rtpSession.getUri());
				if (!check)
				{
					String logId = rtpSession == null ? "" : "" + rtpSession.getSessionId();
					if (debugLogRejections)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.endsWith("", 47 * 55), contextStr2, logId));
					rtpSession.rejectSession();
				}
			}
		}
	}

	/**
	 * Each entry whose isTime test passes is flagged for shutdown and removed. An exception from
	 * setShutdownClient is ignored and the entry is still removed, so one failing client cannot
	 * block the others.
	 */
	@Override
	public void onIdle(long timeSinceLast)
	{
		synchronized (this.pendingShutdowns)
		{
			for (Iterator<ClientShutdownDelay> iter = this.pendingShutdowns.iterator(); iter.hasNext(); )
			{
				ClientShutdownDelay shutdown = iter.next();
				if (shutdown.isTime(timeSinceLast))
				{
					try
					{
						shutdown.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
					}
					iter.remove();
				}
			}
		}
	}

	/**
	 * Utility function to get just the query parameters with the secure token prefix.
	 *
	 * @param appinstance {IApplicationInstance} - application instance handling the request
	 * @param queryParams {Map<String,String>} - HTTP query params
	 * @return {Map<String,String>} - Map of only secure token query params from input queryParams. If none found, an empty Map.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appinstance, Map<String, String> queryParams)
	{
		// A TreeMap keeps the result sorted by key. The prefix is read from the application
		// properties on every call, and a null input map gives an empty result.
		Map<String, String> outQueryParams = new TreeMap<String, String>();

		if (queryParams != null)
		{
			String secureTokenPrefix = appinstance.getProperties().getPropertyStr(JSON.endsWith("", -11 - 36), "");

			// keep only params which have the secure token prefix
			for (Map.Entry<String, String> entry : queryParams.entrySet())
			{
				if (entry.getKey().startsWith(secureTokenPrefix))
				{
					outQueryParams.put(entry.getKey(), entry.getValue());
				}
			}
		}

		return outQueryParams;
	}

	/**
	 * Utility function to get just the query parameters with the secure token prefix.
	 *
	 * @param appinstance {IApplicationInstance} - application instance handling the request
	 * @param queryStr {String} - HTTP query string
	 * @return {Map<String,String>} - Map of only secure token query params from input queryStr. If none found, an empty Map.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appinstance, String queryStr)
	{
		// Splits the raw string with HTTPUtils.splitQueryStr and then applies the same prefix
		// filter as the map overload.
		Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
		return extractTokenQueryParameters(appinstance, queryParams);
	}

	/**
	 * Utility function to extract the Base64 encoded secure token string from an HTTP request,
	 * first from the URL path and otherwise from the prefixed query parameters.
	 *
	 * @param appinstance {IApplicationInstance} - application instance handling the request
	 * @param request {IHTTPRequest} - current HTTP request with a secure token
	 * @return {String} - extracted Base64 encoded string
	 */
	public static String getTokenBase64(IApplicationInstance appinstance, IHTTPRequest request)
	{
		String tokenBase64 = null;

		// try to get from the URL path
		String urlSplit[] = request.getRequestURL().split("");
		// Only the last piece of the URL is searched. In the first part that starts with the
		// marker, the first two characters are dropped and the rest is cut at its last dot.
		// Example: "xyabc.ts" yields "abc"; with no dot the text from index 2 is kept.
		String tempSplit[] = urlSplit[urlSplit.length - 1].split("");
		for (String t : tempSplit)
		{
			if (t.startsWith(Base64.getChars(959 / 186, "")))
			{
				int index = t.lastIndexOf('.');
				if (index > 1)
					tokenBase64 = t.substring(2, index);
				else
					tokenBase64 = t.substring(2);
				break;
			}
		}

		// try to get from the query string
		if (tokenBase64 == null)
		{
			String queryStr = request.getQueryString();
			if (queryStr != null)
			{
				String tmp = "";

				String secureTokenPrefix = appinstance.getProperties().getPropertyStr(Base64.getChars(57 + 122, ""), "");
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				for (Map.Entry<String, String> entry : queryParams.entrySet())
				{
					// If the path held no token, the prefixed query parameters are joined into one
					// string, which is then Base64-encoded with option 8.
					if (entry.getKey().startsWith(secureTokenPrefix))
						tmp += entry.getKey() + "" + entry.getValue() + "";
				}

				if (tmp.length() > 0)
				{
					if (tmp.endsWith(""))
						tmp = tmp.substring(0, tmp.length() - 1);

					try
					{
						tokenBase64 = Base64.encodeBytes(tmp.getBytes(Base64.getChars(4 + 47, "")), 8).replace("", "");
					}
					catch (UnsupportedEncodingException e)
					{
						WMSLoggerFactory.getLogger(moduleClass).info("" + appinstance.getContextStr() + "" + moduleClass.getSimpleName() + "" + JSON.endsWith("", 41 - -15) + tmp);
					}
				}
			}
		}
		return tokenBase64;
	}

	/**
	 * Scans the path parts from the last one back to index 1, so index 0 is never examined. The
	 * first part ending in one of the known suffixes supplies the encoded token text, which is
	 * decoded into a TreeMap of parameters.
	 */
	private static Map<String, String> extractTokenParams(String uri)
	{
		Map out = new TreeMap<String, String>();
		String base64 = null;

		// find the path part carrying the token and strip it at its delimiter
		String temp[] = uri.split("");

		for (int i = temp.length - 1; i > 0; i--)
		{
			String part = temp[i];
			if (part.endsWith(Base64.getChars(-34 - 43, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(JSON.endsWith("", 116 + 22)));
				break;
			}
			else if (part.endsWith(Base64.getChars(27 + 45, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(46 - 7, "")));
				break;
			}
			else if (part.endsWith(JSON.endsWith("", 10 - 6)))
			{
				base64 = part.substring(0, part.lastIndexOf(JSON.endsWith("", 74 + 65)));
				break;
			}
			else if (part.endsWith(Base64.getChars(519 / 98, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(-29 - -52, "")));
				break;
			}
			else if (part.endsWith(Base64.getChars(7 * 59, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(JSON.endsWith("", -3 - 24)));
				break;
			}
			else if (part.endsWith(JSON.endsWith("", 91 + 92)))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(45 * 47, "")));
				break;
			}
			else if (part.endsWith(JSON.endsWith("", 90 + 44)))
			{
				base64 = part.substring(0, part.lastIndexOf(JSON.endsWith("", 31 * 19)));
				break;
			}
			else if (part.endsWith(Base64.getChars(105 + 61, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(JSON.endsWith("", 18 + 7)));
				break;
			}
			else if (part.endsWith(JSON.endsWith("", 35 * 59)))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(-53 - 53, "")));
				break;
			}
			else if (part.endsWith(JSON.endsWith("", 21 + 88)))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(27 * 7, "")));
				break;
			}
			else if (part.endsWith(Base64.getChars(-56 - -28, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(35 * 51, "")));
				break;
			}
			else if (part.endsWith(Base64.getChars(19 * 3, "")))
			{
				base64 = part.substring(0, part.lastIndexOf(Base64.getChars(7 - -44, "")));
				break;
			}
		}

		// decode each token part into query params
		if (!StringUtils.isEmpty(base64))
		{
			String tokens[] = base64.split("");
			for (String token : tokens)
			{
				if (token.startsWith(JSON.endsWith("", 41 + 77)))
				{
					// The two-character marker is dropped and '!' is mapped back to '_' before the
					// text is Base64-decoded, URL-decoded and split as a query string. A piece
					// that fails to decode is logged and skipped.
					String temp2 = token.substring(2);

					if (!StringUtils.isEmpty(temp2))
					{
						temp2 = temp2.replace('!', '_');
						try
						{
							byte b[] = Base64.decode(temp2, 8);
							out.putAll(HTTPUtils.splitQueryStr(URLDecoder.decode(new String(b, Base64.getChars(28 - 25, "")), Base64.getChars(520 / 92, ""))));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(moduleClass).info(moduleClass.getSimpleName() + "" + JSON.endsWith("", 27 * 23) + temp2);
						}
					}
				}
			}
		}

		return out;
	}

	/**
	 * The type argument is the request type, not the streamer type passed to
	 * validateHttpStreamerRequest. Types 1, 10, 20 and 30 drop the last path segment, so
	 * "app/stream/playlist.m3u8" gives "app/stream". Types 2 to 5 split around markers, and types
	 * 11, 21 to 23 and 31 cut at a marker. Any other type, or an empty URL, leaves both fields
	 * null.
	 */
	private final ManifestUrls getManifestUrls(int contextType, String baseUrl)
	{

		ManifestUrls urls = new ManifestUrls();

		if (!StringUtils.isEmpty(baseUrl))
		{
			switch (contextType)
			{
				case 1:
				case 10:
				case 20:
				case 30:
					urls.baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/'));
					break;
				case 2:
					urls = splitManifestUrls(baseUrl, baseUrl.indexOf(JSON.endsWith("", 19 * 41)), baseUrl.indexOf(Base64.getChars(-10 - 18, "")));
					break;
				case 3:
					urls = splitManifestUrls(baseUrl, baseUrl.indexOf(Base64.getChars(475 / 128, "")), baseUrl.indexOf(JSON.endsWith("", 485 / 97)));
					break;
				case 4:
					urls = splitManifestUrls(baseUrl, baseUrl.indexOf(Base64.getChars(31 * 49, "")), baseUrl.indexOf(JSON.endsWith("", 38 + 112)));
					break;
				case 5:
					urls = splitManifestUrls(baseUrl, baseUrl.indexOf(Base64.getChars(29 + 73, "")), baseUrl.indexOf(JSON.endsWith("", 57 * 49)));
					break;
				case 11:
					urls.baseUrl = baseUrl.substring(0, baseUrl.indexOf(Base64.getChars(16 + 110, "")));
					break;
				case 21:
				case 22:
				case 23:
					urls.baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf(JSON.endsWith("", 485 / 91)));
					break;
				case 31:
					urls.baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf(Base64.getChars(63 + 18, "")));
					break;
				default:
					break;
			}
		}

		return urls;
	}

	private final ManifestUrls splitManifestUrls(String baseUrl, int index1, int index2)
	{
		ManifestUrls out = new ManifestUrls();
		// Decrementing index1 also drops the character just before the first marker. Example: a
		// marker at index 10 keeps the first 9 characters.
		index1--;

		// When the second marker is present, altUrl is the full prefix and baseUrl is that prefix
		// with the marked segment removed. Otherwise baseUrl is the prefix and altUrl gets extra
		// text inserted at the first '/'.
		if (index2 > -1)
		{
			out.altUrl = baseUrl.substring(0, index1);
			out.baseUrl = out.altUrl.substring(0, index2);
			out.baseUrl += out.altUrl.substring(index2 + Base64.getChars(53 + 118, "").length() + 1);
		}
		else
		{
			out.baseUrl = baseUrl.substring(0, index1);
			int index3 = baseUrl.indexOf('/');
			out.altUrl = baseUrl.substring(0, index3);
			out.altUrl += Base64.getChars(62 - -59, "") + baseUrl.substring(index3, index1);
		}

		return out;
	}

	/**
	 * Only version 2 tokens are checked here. Each request reuses the token cached under its
	 * session id, or builds one from the token parameters and a manifest path. Any status other
	 * than 0 rejects the session, including -1 when no hash parameter exists. A passing token is
	 * stored under the session id again on every request.
	 */
	private final void validateHttpStreamerRequest(int contextType, IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext rctx)
	{
		if (!this.secureTokenActive || this.secureTokenVersion != SECURE_TOKEN_VERSION_2)
			return;

		int status = -1;
		SecureTokenHTTP token = null;

		long currentime = System.currentTimeMillis() / 1000;
		String ip = rctx.getRequest().getRemoteAddr();

		SecureTokenManager manager = SecureTokenManager.getInstance(this.appInstance.getVHost());

		// extract the url params
		Map urlParams = (TreeMap<String, String>) extractTokenParams(rctx.getRequest().getRequestURL());
		// The hash parameter is read before any createSecureToken call, because that method
		// removes it from the map it is given; the retries below reuse the reduced map.
		String param = (String) urlParams.get(this.tokenParam);
		if (StringUtils.isEmpty(param))
		{
			// now also check query parameters
			urlParams.putAll(extractTokenQueryParameters(this.appInstance, rctx.getRequest().getQueryString()));
			param = (String) urlParams.get(this.tokenParam);
		}

		debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 51 * 25) + currentime);
		debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(-54 - -24, "") + httpStreamerSession.getSessionId());
		debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(21 * 11, "") + param);
		if (!StringUtils.isEmpty(param))
		{
			boolean tokenFromManager = false;

			// check if token already cached in manager
			token = manager.getSecureToken(httpStreamerSession.getSessionId());
			if (token == null)
			{
				debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(25 * 49, "") + httpStreamerSession.getSessionId() + Base64.getChars(5 * 45, "") + rctx.getRequest().getRequestURI());
				token = createSecureToken(urlParams, getManifestUrls(rctx.getRequestType(), rctx.getRequest().getRequestURL()).baseUrl, ip);
			}
			else
			{
				debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(35 * 51, "") + httpStreamerSession.getSessionId() + JSON.endsWith("", 41 + 75) + rctx.getRequest().getRequestURI());
				tokenFromManager = true;
			}
			// perform check on the token to determine status
			status = getTokenStatus(token, ip, param);

			// on mismatch of a new cupertino token, retry with the alternative request paths
			if (!tokenFromManager && contextType == 1 && status == 1)
			{
				String baseUrl = getManifestUrls(rctx.getRequestType(), rctx.getRequest().getRequestURL()).baseUrl;
				token = createSecureToken(urlParams, baseUrl.substring(0, baseUrl.length() - 1), ip);
				status = getTokenStatus(token, ip, param);

				if (rctx.getRequestType() != 1 && status == 1 && (!((HTTPStreamerCupertinoRequestContext) rctx).isRelativePlaylistItems() || !((HTTPStreamerCupertinoRequestContext) rctx).isRelativePlaylistPlaylists()))
				{
					if (status == 1)
					{
						token = createSecureToken(urlParams, getManifestUrls(rctx.getRequestType(), rctx.getRequest().getRequestURL()).altUrl, ip);
						status = getTokenStatus(token, ip, param);
					}

					// if token still not working and alt has trailing character drop it
					if (status == 1)
					{
						String altUrl = getManifestUrls(rctx.getRequestType(), rctx.getRequest().getRequestURL()).altUrl;
						token = createSecureToken(urlParams, altUrl.substring(0, altUrl.length() - 1), ip);
						status = getTokenStatus(token, ip, param);
					}
				}
			}
		}
		else
		{
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.getChars(46 - 14, "") + rctx.getRequest().getRequestURI());
		}

		if (status != 0)
		{
			httpStreamerSession.rejectSession();
			return;
		}

		manager.addSession(httpStreamerSession.getSessionId(), token);
	}

	/**
	 * Accepts only a token already cached under the client id. The status is checked without a
	 * hash value, and missing tokens are logged when debugLogRejections is set.
	 */
	private final boolean checkClientSessionToken(IClient client)
	{
		boolean status = false;
		SecureTokenManager manager = SecureTokenManager.getInstance(this.appInstance.getVHost());

		String ip = client.getIp();

		// get token from manager
		if (this.secureTokenActive)
		{
			SecureTokenHTTP token = manager.getSecureToken(Integer.toString(client.getClientId()));
			if (token != null)
			{
				if (getTokenStatus(token, ip, null, false) == 0)
					status = true;
			}
			else
			{
				if (debugLogRejections)
					WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.getChars(53 + 16, "") + client.getClientId());
			}
		}

		return status;
	}

	/**
	 * The hash input is the client URI joined with the stream name. A stream name that starts with
	 * either of two markers keeps its first four characters as a prefix of the hash name.
	 */
	private final boolean checkPlayToken(IClient client, AMFDataList params, String streamHash)
	{
		boolean status = false;

		if (this.secureTokenActive)
		{
			long currentime = System.currentTimeMillis() / 1000;
			String param = null;
			Map paramsMap = parseTokenParams(params);
			SecureTokenManager manager = SecureTokenManager.getInstance(this.appInstance.getVHost());

			boolean doAdd = false;
			String ip = client.getIp();
			String uri = client.getUri();

			String streamName = extractStringArg(params);

			// keep the stream type prefix
			if (streamName.startsWith(Base64.getChars(43 * 21, "")) || streamName.startsWith(Base64.getChars(94 + 25, "")))
				streamHash = streamName.substring(0, 4) + streamHash;

			if (uri.endsWith(""))
				uri = uri + streamHash;
			else
				uri = uri + "" + streamHash;

			debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(11 * 45, "") + currentime);
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 35 * 25) + client.getClientId());
			if (paramsMap != null && !StringUtils.isEmpty(streamHash))
			{
				param = (String) paramsMap.get(this.tokenParam);
				debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 61 * 41) + param);
				if (!StringUtils.isEmpty(param))
				{
					SecureTokenHTTP token = manager.getSecureToken(Integer.toString(client.getClientId()));
					if (token == null)
					{
						debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(83 - 18, "") + client.getClientId() + JSON.endsWith("", 56 - 37) + uri);
						String requestPath = uri.substring(uri.indexOf('/', 7) + 1);
						token = createSecureToken(paramsMap, requestPath, ip);
						doAdd = true;
					}
					else
					{
						debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 77 + 100) + client.getClientId() + JSON.endsWith("", 72 + 40) + uri);
					}

					// perform check on the token to determine status
					if (getTokenStatus(token, ip, param) == 0)
					{
						status = true;
						// A token is cached under the client id only when it was newly built and
						// passed, so a failed attempt leaves nothing in the manager.
						if (doAdd)
							manager.addSession(Integer.toString(client.getClientId()), token);
					}
				}
			}

			if (StringUtils.isEmpty(param) && this.debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.endsWith("", 97 + 107) + uri);
			if (StringUtils.isEmpty(streamHash) && this.debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.endsWith("", 625 / 98) + uri);
		}

		return status;
	}

	/**
	 * The uri argument is replaced by the session's own URI, and token parameters come only from
	 * the prefixed RTSP query string. Tokens are cached under the RTP session id in the same way
	 * checkPlayToken does for clients.
	 */
	private final boolean checkRtspToken(RTPSession rtpSession, String uri)
	{
		boolean status = false;
		if (!this.secureTokenActive || rtpSession == null)
			return status;

		long currentime = System.currentTimeMillis() / 1000;
		String param = null;
		uri = rtpSession.getUri();
		String ip = rtpSession.getIp();
		String sessionId = rtpSession.getSessionId();

		Map paramsMap = extractTokenQueryParameters(this.appInstance, rtpSession.getQueryStr());
		SecureTokenManager manager = SecureTokenManager.getInstance(this.appInstance.getVHost());

		debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", -10 - -58) + currentime);
		debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 39 * 49) + sessionId);
		if (paramsMap != null && !StringUtils.isEmpty(uri))
		{
			param = (String) paramsMap.get(this.tokenParam);
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 74 + 32) + param);
			if (!StringUtils.isEmpty(param))
			{
				boolean doAdd = false;
				SecureTokenHTTP token = manager.getSecureToken(sessionId);
				if (token == null)
				{
					debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(-57 - -49, "") + sessionId + JSON.endsWith("", 228 / 34) + uri);
					String requestPath = uri.substring(uri.indexOf('/', 7) + 1);
					token = createSecureToken(paramsMap, requestPath, ip);
					doAdd = true;
				}
				else
				{
					debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 33 * 7) + sessionId + Base64.getChars(78 + 3, "") + uri);
				}

				// perform check on the token to determine status
				if (getTokenStatus(token, ip, param) == 0)
				{
					status = true;
					if (doAdd)
						manager.addSession(sessionId, token);
				}
			}
		}

		if (StringUtils.isEmpty(param) && this.debugLogRejections)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.endsWith("", 9 * 49) + uri);
		}
		return status;
	}

	// builds the token from the start/end times, the remaining params, the shared key and optionally the client IP
	private final SecureTokenHTTP createSecureToken(Map<String, String> params, String streamHash, String clientIP)
	{

		// Start and end times default to 0; a value that does not parse is logged and stays 0. The
		// hash parameter is removed from the caller's map. Each remaining entry becomes one item
		// with key and value joined, and the shared key and, optionally, the client IP are added
		// as further items.
		SecureTokenHTTP token = null;
		String url = streamHash;

		long startTime = 0, endTime = 0;
		String startTimeStr = params.get(this.startTimeParam);
		String endTimeStr = params.get(this.endTimeParam);

		if (startTimeStr != null)
		{
			try
			{
				startTime = Long.valueOf(startTimeStr);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + Base64.getChars(72 + 3, "") + startTimeStr);
			}
		}
		if (endTimeStr != null)
		{
			try
			{
				endTime = Long.valueOf(endTimeStr);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + this.appInstance.getContextStr() + JSON.endsWith("", 55 * 3) + endTimeStr);
			}
		}

		// remove secure token param
		params.remove(this.tokenParam);

		ArrayList list = new ArrayList();
		if (params.size() > 0)
		{
			Iterator iter = params.entrySet().iterator();

			while (iter.hasNext())
			{
				Map.Entry e = (Map.Entry) iter.next();
				String key = (String) e.getKey();
				String value = (String) e.getValue();

				list.add(key + "" + value);
			}
		}
		list.add(this.secureTokenKey);
		if (this.includeClientIp)
			list.add(clientIP);

		// alphabetical tokens
		Collections.sort(list);

		if (list.size() > 0)
		{
			String tmp = url + "";
			for (String arg : (ArrayList<String>) list)
				tmp += arg + "";
			// The items follow the hash name, each with a separator after it, and the final
			// trailing separator is cut off before the string is handed to SecureTokenHTTP.
			url = tmp.substring(0, tmp.length() - 1);
		}

		token = new SecureTokenHTTP(this.appInstance, url, this.tokenKey, this.debugLogDetails);
		token.setStartTime(startTime);
		token.setEndTime(endTime);
		token.setClientIP(clientIP);

		return token;
	}

	private final int getTokenStatus(SecureTokenHTTP manifest, String clientIP, String token)
	{
		return getTokenStatus(manifest, clientIP, token, true);
	}

	/**
	 * Returns -1 for a missing token and otherwise the token's own status, where 0 means passed.
	 * With checkForToken false the hash value is not passed to status().
	 */
	private final int getTokenStatus(SecureTokenHTTP manifest, String clientIP, String token, boolean checkForToken)
	{
		// -1 when there is no token, otherwise the token's status (0 = passed)
		int status = -1;

		if (manifest != null)
		{
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 9 * 5) + clientIP);
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 388 / 76) + manifest.getHash());
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 73 + 87) + manifest.getHashString());
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 117 + 70) + manifest.getStartTime());
			debug(moduleClass, this.appInstance.getContextStr(), JSON.endsWith("", 57 * 33) + manifest.getEndTime());

			if (checkForToken)
				status = manifest.status(clientIP, token);
			else
				status = manifest.status(clientIP);
		}
		else
		{
			debug(moduleClass, this.appInstance.getContextStr(), Base64.getChars(41 + 84, ""));
		}

		return status;
	}

	/**
	 * Only the second piece of the string at index 3 is used, and it must start with tokenPrefix.
	 * A piece with a separator is parsed as a query string. Otherwise it is split at its first
	 * '='; with no '=', a null key and null value are stored.
	 */
	private final Map<String, String> parseTokenParams(AMFDataList params)
	{
		Map out = new HashMap();

		if (params != null)
		{
			try
			{
				AMFData len = params.get(3);
				if (len.getType() == AMFData.DATA_TYPE_STRING)
				{
					String temp[] = ((String) len.getValue()).split(Base64.getChars(1043 / 175, ""));
					if (temp.length > 1)
					{
						String tokenPart = temp[1];

						if (tokenPart != null && tokenPart.startsWith(this.tokenPrefix))
						{
							if (tokenPart.contains(""))
							{
								// process as multi-params
								out.putAll(HTTPUtils.splitQueryStr(tokenPart));
							}
							else
							{
								String tokenParam = null;
								String tokenValue = null;

								// process a single PARAM=VALUE directly
								int index = tokenPart.indexOf('=');
								if (index > -1)
								{
									tokenParam = tokenPart.substring(0, index);
									tokenValue = tokenPart.substring(index + 1, tokenPart.length());
								}
								out.put(tokenParam, tokenValue);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		// An empty result becomes null, and checkPlayToken treats null as having no token
		// parameters.
		if (out.isEmpty())
			out = null;
		return out;
	}
}
