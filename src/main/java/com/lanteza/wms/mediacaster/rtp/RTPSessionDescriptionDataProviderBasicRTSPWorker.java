/*
 * Drives a client-side RTSP conversation with a remote server, so that a media caster can get a
 * stream description and have its tracks set up. doConnect opens the socket through the virtual
 * host's media caster connection, and onOpen sends the first request. Every reply then flows
 * through onMessage, one of two decoders (interleaved or plain), parseResponses, handleResponse
 * and handleRequestResponse, and that last step chains the next request off each reply: a
 * follow-up to the first request, a description fetch, one per-track request per track, and
 * finally buildSessionDescription. Outgoing requests are stored by CSeq so replies can be matched
 * to them, and the worker's monitor guards that map and most other state. sessionStart later
 * starts delivery, doIdle sends keep-alives once a description exists, and close releases UDP
 * ports and ends the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds all per-connection protocol state. The intended call order is doConnect, then the socket
 * callbacks onOpen and onMessage, then sessionStart once getSDPData returns a value, and finally
 * close.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Keep-alive interval in milliseconds, used when the server gives no session timeout;
	 * buildSessionDescription copies it into pingIntervalMs.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	/**
	 * Starting capacity of the plain-mode reassembly buffer. decodeMessage allocates the larger of
	 * this and the incoming size, and grows the buffer further when needed.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Credentials and challenge values kept after a 401 challenge. Later requests (keep-alive,
	 * per-track, start, close) use them to carry an authorization header without waiting for
	 * another challenge.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuth = null;

		/**
		 * For basic auth, returns the stored header value unchanged. For digest, it recomputes the
		 * URI from the given target (user info stripped, full URI or path only per
		 * authUseFullUri), takes the next value of the worker's authNonceCounter, records the
		 * method and builds a fresh MD5 digest. Each call therefore consumes one counter value. If
		 * the target cannot be parsed, the URI from the previous call is reused.
		 */
		public String getResponse(String method, String target)
		{
			String auth = "";

			if (basicAuth != null)
			{
				auth = basicAuth;
			}
			else
			{
				try
				{
					URI t = new URI(target);
					// Rebuilding the URI with a null user-info component drops any credentials
					// embedded in the URL, so they never enter the digest input.
					URI targetUri = new URI(t.getScheme(), null, t.getHost(), t.getPort(), t.getPath(), t.getQuery(), t.getFragment()); // remove user info
					if (authUseFullUri)
						uri = targetUri.toString();
					else
						uri = t.getPath();
				}
				catch (Exception e)
				{
				}
				
				nonceCount = authNonceCounter + "";
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
				// The counter is shared with handleRequestResponse, so it keeps rising across the
				// initial challenge and every later signed request.
				authNonceCounter++;

				this.method = method;

				String result = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);

				auth += JSON.endsWith("",29*21)+username + "";
				auth += Base64.getChars(7*55,"")+realm + "";
				auth += Base64.getChars(97-4,"")+nonce + "";
				auth += JSON.endsWith("",14-1)+uri + "";

				// Without qop, the header is sent without the qop, count and cnonce fields, and
				// the digest is computed without them too.
				if (qop != null)
				{
					auth += Base64.getChars(51*33,"")+qop + "";
					auth += Base64.getChars(33*29,"")+nonceCount;
					auth += Base64.getChars(13-8,"")+cnonce + "";
				}
				auth += Base64.getChars(750/151,"")+result + "";
				auth = Base64.getChars(-50-50,"")+auth;
			}

			return auth;
		}
	}

	/**
	 * One interleaved payload found during decoding, held so its handler can run after the
	 * worker's lock is released. data refers to the decode buffer, and offset and length mark the
	 * payload inside it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Binds one interleaved channel to its handler. logPending causes the first packet on a
	 * channel to be logged once, after which it is cleared.
	 */
	class TrackHolder
	{
		boolean logPending = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * One media section of the session description. It holds the raw lines collected for that
	 * section, the transport header the server returned for it, and the values parsed from them.
	 * The entry under the fixed session-level key holds the lines that come before the first media
	 * line.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		/**
		 * Set after the first getter-triggered parse, even if parsing threw, so the transport is
		 * parsed at most once; a transport assigned after that is not read again.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int interleaved = 0;
		private String url = null;

		// parses the transport header returned for this track
		private final void parseTransport()
		{

			// Splits the transport value into parts. The first part decides interleaved (1 or 2;
			// the second marker wins if both appear). Each part is then matched by prefix for
			// multicast, SSRC, destination, mode and port ranges. Port values come as a pair; if
			// either side is non-numeric, both ports are left unchanged.
			try
			{
				if (transport != null)
				{
					String[] parts = transport.split(JSON.endsWith("",52+126));

					// check if interleaved was indicated
					if (parts.length > 0)
					{
						String part = parts[0].trim();

						if (part.indexOf(JSON.endsWith("",-15-31)) >= 0)
							interleaved = 2;
						if (part.indexOf(JSON.endsWith("",-31- -50)) >= 0)
							interleaved = 1;
					}

					for (int p = 0; p < parts.length; p++)
					{
						String part = parts[p].trim();

						if (part.equalsIgnoreCase(JSON.endsWith("",13*31)))
						{
							multicast = true;
						}
						// find and parse SSRC value
						else if (part.startsWith(JSON.endsWith("",19*29)))
						{
							int cIndex = part.indexOf("");
							if (cIndex < 0)
								cIndex = part.indexOf("");

							if (cIndex >= 0)
							{
								ssrcStr = part.substring(cIndex + 1);
								// The SSRC is given in hex. The decoded bytes are turned into a
								// long; text that does not decode leaves ssrc at 0, while ssrcStr
								// still holds the raw text.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						// find and parse destination value
						else if (part.startsWith(Base64.getChars(53*35,"")))
						{
							int cIndex = part.indexOf("");
							if (cIndex < 0)
								cIndex = part.indexOf("");

							if (cIndex >= 0)
							{
								destination = part.substring(cIndex + 1);
							}
						}
						// find and parse mode value
						else if (part.startsWith(Base64.getChars(442/134,"")))
						{
							int cIndex = part.indexOf("");
							if (cIndex < 0)
								cIndex = part.indexOf("");

							if (cIndex >= 0)
							{
								mode = part.substring(cIndex + 1);
							}
						}
						// find and parse client port value
						else if (part.startsWith(Base64.getChars(-10-2,"")))
						{
							int cIndex = part.indexOf("");
							if (cIndex < 0)
								cIndex = part.indexOf("");

							if (cIndex >= 0)
							{
								String setupValue = part.substring(cIndex + 1);
								int dIndex = setupValue.indexOf("");
								if (dIndex >= 0)
								{
									String portStart = setupValue.substring(0, dIndex);
									String portEnd = setupValue.substring(dIndex + 1);
									try
									{
										clientPort = Integer.parseInt(portStart);
										clientCPort = Integer.parseInt(portEnd);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						// find and parse port value
						else if (part.startsWith(Base64.getChars(1184/214,"")))
						{
							// When the first part marked the track as mode 2, a port entry is only
							// logged as a warning, so it cannot overwrite the client ports.
							if (interleaved == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars(-10-49,"") + transport);
							}
							else
							{
								int cIndex = part.indexOf("");
								if (cIndex < 0)
									cIndex = part.indexOf("");

								if (cIndex >= 0)
								{
									String portValue = part.substring(cIndex + 1);
									int dIndex = portValue.indexOf("");
									if (dIndex >= 0)
									{
										String portStart = portValue.substring(0, dIndex);
										String portEnd = portValue.substring(dIndex + 1);
										try
										{
											clientPort = Integer.parseInt(portStart);
											clientCPort = Integer.parseInt(portEnd);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A parse failure is logged, and the fields keep whatever was set before the
				// exception.
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",43+116), e);
			}
			parsed = true;
		}

		/**
		 * Not lazy: this returns null until another getter has triggered parseTransport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Not lazy: the TTL is set while reading the session description, not from the transport
		 * header.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * The constructor lowercases these names into rtspCommandNames.
	 */
	public static final String[] RTSP_COMMANDS = {
			Base64.getChars(27*49,""),
			Base64.getChars(2+80,""),
			JSON.endsWith("",-54- -27),
			JSON.endsWith("",62+126),
			Base64.getChars(1123/171,""),
			JSON.endsWith("",52-10),
			Base64.getChars(486/137,""),
			Base64.getChars(-37- -23,""),
			JSON.endsWith("",13*7),
			Base64.getChars(2+70,""),
			JSON.endsWith("",18-13) };

	private IApplicationInstance appInstance = null;
	/**
	 * sdp is the rebuilt description served by getSDPData; sdpBody is the server's body after line
	 * endings are normalised.
	 */
	private String sdp = null;
	private String sdpBody = null;
	private String url = null;
	/**
	 * url keeps the URL as given. targetUrl is where requests go, with user info stripped when
	 * removeUserInfo is set.
	 */
	private String targetUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	/**
	 * CSeq for the next outgoing request. It starts at 1 and is incremented after each request is
	 * stored in requests, so keys are unique and rising. Answers to server-initiated messages
	 * reuse the server's CSeq and do not advance it.
	 */
	private int cseq = 1;

	/**
	 * Plain-mode reassembly state: the bytes from pendingOffset up to pendingLength have been
	 * received but not yet parsed.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Outgoing requests by CSeq, kept sorted by the TreeMap. handleResponse prunes the contiguous
	 * run of entries below a matched CSeq.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> requests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track names in description order; nextTrackIndex points at the next one that still needs a
	 * per-track request.
	 */
	private List<String> trackNames = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	/**
	 * Taken from the first response that carries one, and not replaced afterwards.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;

	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;

	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * UDP port pairs taken from RTPContext for non-interleaved, non-multicast tracks; close
	 * releases each one.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();

	private Set<String> rtspCommandNames = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * Stays -1 until buildSessionDescription sets it, which keeps doIdle from sending keep-alives
	 * before the session is described.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMs = 30000;

	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authUseFullUri = false;
	/**
	 * Unconsumed tail of the previous interleaved read, prepended to the next one.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts the interleaved tracks set up so far; track n asks for channels 2n and 2n+1.
	 */
	private int interleaveChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps each interleaved channel number to its handler. sessionStart fills it from each track's
	 * RTP and RTCP input port numbers.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Interleaved payloads and synthesised sender reports waiting to be dispatched by onMessage
	 * after decoding.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Content base header from the description reply. It is kept until a later reply supplies
	 * another one.
	 */
	private String contentBase = null;
	private boolean debugEnabled = false;
	/**
	 * Digest nonce count. It starts at 1 and is shared by the initial challenge and
	 * AuthInfo.getResponse.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 selects interleaved transport over the RTSP socket. 2, the default here, selects the plain
	 * decoder, with UDP or multicast per track.
	 */
	private int rtpTransportMode = 2;
	private MediaCaster mediaCaster = null;

	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps the target URL sent for each track back to its track name, so server timing info can be
	 * matched to tracks.
	 */
	private Map<String, String> trackUrlToId = new HashMap<String, String>();

	private String keepAliveCommand = Base64.getChars(-63-29,"");
	
	private String userHeaders = null;
	private Map<String, String> extraHeaders = new HashMap<String, String>();

	/**
	 * Constructs a new RTSPWorker.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext appContext)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		// Settings are layered in this order: media caster properties, then the transport mode of
		// an RTPMediaCaster, then an explicit boolean property that overrides it, and finally
		// appContext. Because appContext is applied last, its values win.
		WMSProperties mediaCasterProps = appInstance.getMediaCasterProperties();
		if (mediaCasterProps != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext mediaCasterContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			mediaCasterContext.loadSettings(mediaCasterProps);
			applyContext(mediaCasterContext);

			if (mediaCaster instanceof RTPMediaCaster)
				rtpTransportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();
			if (mediaCasterProps.containsKey(Base64.getChars(127+26,"")))
			{
				boolean interleaved = mediaCasterProps.getPropertyBoolean(JSON.endsWith("",307/60), false);
				// true forces mode 1, false forces mode 2.
				if (interleaved)
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
		}

		applyContext(appContext);

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// This check runs after applyContext, so an enabled debug logger turns verbose session
		// logging on regardless of the context setting.
		if (logger.isDebugEnabled())
			debugEnabled = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
		{
			rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());
		}

	}

	/**
	 * Each setting's get receives the current field value as its fallback argument. extraHeaders
	 * is cleared and rebuilt from userHeaders on every call, so header values from a later context
	 * replace those from an earlier one.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{

		if (context == null)
			return;

		rtpTransportMode = context.rtpTransportMode.get(rtpTransportMode);

		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);

		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);

		useContentBase = context.rtspUseContentBase.get(useContentBase);

		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);

		debugEnabled = context.debugRTSPSession.get(debugEnabled);

		urlDecodeAuth = context.rtspURLDecodeAuthentication.get(urlDecodeAuth);

		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);

		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);

		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);

		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);

		userHeaders = context.rtspUserHeaders.get(userHeaders);
		extraHeaders.clear();
		if (userHeaders != null)
		{
			Map extraHeadersMap = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (extraHeadersMap != null)
			{
				extraHeaders.putAll(extraHeadersMap);
			}
		}

	}

	/**
	 * Log a debug string at debug level, or at info level when debug logging is off.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	/**
	 * Log a debug string at debug level, or at info level when debug logging is off.
	 */
	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	/**
	 * Builds a keep-alive request using keepAliveCommand against targetUrl, adding auth and
	 * session headers when known. It is recorded under its CSeq, so its reply is matched like any
	 * other. Exceptions are logged, not thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(extraHeaders);
			request.setCommand(keepAliveCommand);
			request.setTarget(targetUrl);

			request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(Base64.getChars(443/140,""), authInfo.getResponse(request.getCommand(), request.getTarget()));
			if (sessionId != null)
				request.addHeader(JSON.endsWith("",627/144), sessionId);
			// The request is registered before sending so that a fast reply can find it.
			requests.put(new Integer(cseq), request);
			cseq++;

			// The provider hook runs before getMessage, so header changes made there can reach the
			// sent bytes.
			provider.rtspMessageHook(request);

			byte[] data = request.getMessage();

			if (debugEnabled)
				logDebug(JSON.endsWith("",83+102) + request.getCommand());
			
			session.write(ByteBuffer.wrap(data));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",55*11), e);
		}
	}

	/**
	 * Called when the session is open.
	 */
	public void onOpen(IoSession session)
	{
		// Clears stored credentials, then sends the first request flagged as initial, so that its
		// reply triggers the follow-up in handleRequestResponse. The write goes to the session
		// passed in, not the field.
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(extraHeaders);
				request.setCommand(JSON.endsWith("",23-20));
				request.setTarget(targetUrl);
				request.setCSeq(cseq);
				request.setInitialReq(true);

				requests.put(new Integer(cseq), request);
				cseq++;

				provider.rtspMessageHook(request);

				byte[] data = request.getMessage();

				if (debugEnabled)
					logDebug(Base64.getChars(26-2,"") + request.getCommand() + "" + targetUrl + "\n" + request.toString());
				
				session.write(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",43-4), e);
		}
		// The session is registered with the singleton under targetUrl even if building or sending
		// the request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Called when the session is closed.
	 */

	public void onClose(IoSession session)
	{
		// Clearing the field under the lock makes doIdle, close and sessionStart skip sending from
		// then on.
		synchronized (this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars(45-61,""));
		// Removes the connection from the singleton's registry, keyed by targetUrl.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Grab data received from the streaming server, storing it in a buffer.
	 */
	private boolean processingMessages = false;
	/**
	 * messageLock guards only pendingBuffers and processingMessages; decoding itself runs under
	 * the worker's monitor.
	 */
	private Object messageLock = new Object();;
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Serialises decoding per worker. The first caller becomes the drainer and processes buffers
	 * in arrival order until the queue is empty; concurrent callers only enqueue and return. This
	 * keeps byte order intact for the stateful decoders.
	 */
	public void onMessage(IoSession session, ByteBuffer data)
	{
		ByteBuffer buffer = null;
		synchronized (messageLock)
		{
			pendingBuffers.add(data);
			if (!processingMessages)
			{
				buffer = pendingBuffers.remove(0);
				processingMessages = true;
			}
			else
				return;
		}

		while (true)
		{
			if (rtpTransportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, buffer);
				}
				// Handlers are called outside the worker's monitor, so handler work does not block
				// other synchronized calls such as doIdle.
				for (PenndingInterleaveMessage msg : pendingInterleaved)
				{
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, buffer);
				}

			}

			// The emptiness check and the clearing of processingMessages happen under the same
			// lock as enqueueing, so a buffer added meanwhile is never left without a drainer.
			synchronized (messageLock)
			{
				if (pendingBuffers.size() > 0)
				{
					buffer = pendingBuffers.remove(0);
				}
				else
				{
					processingMessages = false;
					break;
				}
			}
		}
	}

	/**
	 * Splits the byte stream into interleaved binary frames and text replies. A frame is 0x24, a
	 * channel byte and a 16-bit big-endian length; for example, 24 01 01 00 means channel 1 with
	 * 256 payload bytes, 260 bytes in all. Any other leading byte starts a text reply sized by
	 * quickParseHeader. An incomplete frame or reply ends the loop, and its bytes are saved in
	 * leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer data)
	{
		byte[] buffer = data.array();
		int bufLen = data.limit();
		int offset = 0;

		// Prepends the bytes left from the previous call, so a frame split across reads is decoded
		// whole.
		if (leftover != null)
		{

			RtmpLeftover _leftover = leftover;
			leftover = null;

			byte[] tempBuffer = new byte[bufLen + _leftover.len];
			System.arraycopy(_leftover.buffer, _leftover.offset, tempBuffer, 0, _leftover.len);
			System.arraycopy(buffer, 0, tempBuffer, _leftover.len, bufLen);
			buffer = tempBuffer;
			bufLen = buffer.length;
		}

		boolean fragmentedPacket = false;
		while (true)
		{

			if (buffer[offset] == 0x24)
			{
				// Fewer than 4 remaining bytes cannot hold a frame header.
				if ((bufLen - offset) < 4)
				{
					fragmentedPacket = true;
					break;
				}

				int len = ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
				if ((bufLen - offset) < 4 + len)
				{
					fragmentedPacket = true;
					break;
				}

				// rtp interleaved packets
				int trkNo = (buffer[offset + 1] & 0xff);
				TrackHolder trk = interleavedTracks.get(new Integer(trkNo));
				// Frames on channels with no registered handler, for example before sessionStart,
				// are skipped but still consumed.
				if (trk != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					// The message points into the current array instead of copying it; the next
					// leftover always goes into a fresh array, so this data is not overwritten
					// before dispatch.
					msg.data = buffer;
					msg.offset = offset + 4;
					msg.length = len;
					msg.handler = trk.handler;
					pendingInterleaved.add(msg);
					if (trk.logPending)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars(39*47,"") + trkNo);
						trk.logPending = false;
					}

				}

				offset += 4 + len;

			}
			else
			{

				int[] lens = RTSPRequestMessage.quickParseHeader(buffer, offset, bufLen - offset);
				// lens holds the header and body lengths. A null result, or a total larger than
				// the bytes left, means the reply is not complete yet.
				if (lens == null || ((bufLen - offset) < (lens[0] + lens[1])))
				{
					fragmentedPacket = true;
					break;
				}

				// The byte count returned by parseResponses is not used here; the offset advances
				// by the lengths from quickParseHeader instead.
				parseResponses(session, buffer, offset, lens[0] + lens[1]);

				offset += lens[0] + lens[1];
			}

			if (offset >= bufLen)
				break;

		}

		// Copies the unconsumed tail into its own array, so the next call starts at index 0.
		if (fragmentedPacket && offset < bufLen)
		{

			byte[] tempBuffer = new byte[bufLen - offset];
			System.arraycopy(buffer, offset, tempBuffer, 0, bufLen - offset);
			RtmpLeftover _leftover = new RtmpLeftover();
			_leftover.buffer = tempBuffer;
			_leftover.offset = 0;
			_leftover.len = tempBuffer.length;
			leftover = _leftover;
		}

	}

	/**
	 * Plain-mode decoder. It appends incoming bytes to pendingBuffer, parses as many complete
	 * replies as are present, and keeps the rest for the next call. Example: 1500 bytes pending
	 * plus 1000 arriving exceeds 2048, so the buffer is reallocated to 2500 bytes and the old 1500
	 * are copied across.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer data)
	{
		try
		{

			if (data != null)
			{
				int size = data.remaining();

				if (pendingBuffer == null)
				{
					pendingOffset = 0;
					pendingLength = 0;
					// A single read larger than the default size gets a buffer of exactly its
					// size.
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, size)];
				}

				if (pendingLength + size > pendingBuffer.length)
				{
					byte[] newPendingBuffer = new byte[pendingLength + size];
					System.arraycopy(pendingBuffer, 0, newPendingBuffer, 0, pendingLength);
					pendingBuffer = newPendingBuffer;
				}

				data.get(pendingBuffer, pendingLength, size);

				pendingLength += size;

				int skip = parseResponses(session, pendingBuffer, pendingOffset, pendingLength - pendingOffset);
				// Only fully parsed bytes are skipped; a partial reply stays in place for the next
				// read.
				pendingOffset += skip;

				// Once everything is consumed, the buffer is dropped so the next read starts fresh
				// at offset 0.
				if (pendingOffset == pendingLength)
				{
					pendingOffset = 0;
					pendingLength = 0;
					pendingBuffer = null;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(65+70,""), e);
		}
	}

	/**
	 * First parses every complete reply in the range, then handles them in order, so a handler
	 * sending new requests does not interleave with parsing. Returns the number of bytes consumed,
	 * which excludes any trailing partial reply.
	 */
	private final int parseResponses(IoSession session, byte[] buffer, int offset, int availableLength)
	{
		int parsedLength = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		/*
		 * try to parse out all of the response packets available in the buffer
		 */
		try
		{
			int packetLength = 0;
			do
			{
				packetLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, availableLength);

				// A length of 0, or one larger than the bytes left, marks an incomplete reply, and
				// parsing stops there.
				if (packetLength == 0 || packetLength > availableLength)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Log lines are tagged with the content base once it is known, and with a fixed
				// label before that.
				response.setLoggingContext(contentBase == null ? Base64.getChars(11+28,"") : contentBase);
				response.parseMessage(buffer, offset, packetLength);
				responses.add(response);
				offset += packetLength;
				availableLength -= packetLength;
				parsedLength += packetLength;

				if (availableLength == 0)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)
		{
			// A parse error ends parsing, but the replies parsed so far are still handled below.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(543/122,""), e);
		}

		/*
		 * after all of the responses have been parsed, handle them one by one
		 */
		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",43+16), e);
		}
		return parsedLength;
	}

	/**
	 * Replies whose protocol matches a fixed value are messages sent by the server. The worker
	 * answers each with a request built from its fields, echoing the server's CSeq and not storing
	 * it. Every other reply is matched to a stored request by CSeq. After handling, lower entries
	 * are removed while they are contiguous: with 1 to 4 stored and a reply for 3, entries 2 and 1
	 * are removed, 3 stays (marked handled), and 4 is kept.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{

			int seq = response.getCSeq();
			if (seq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(51- -30,""));
			}
			else
			{

				String protocol = response.getProtocol();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

				if (debugEnabled)
					logDebug(logger, Base64.getChars(-58- -7,"") + response.toString());

				if (protocol.equalsIgnoreCase(JSON.endsWith("",-38-24)))
				{
					// A session ID from a server-initiated message is adopted only if none is
					// known yet.
					if (sessionId == null)
					{
						String tempSessionId = response.getSessionId();
						if (tempSessionId != null)
						{
							sessionId = tempSessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}

					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

					request.addHeaders(extraHeaders);
					request.setCommand(response.getResponse());
					request.setTarget(Base64.getChars(25-56,""));
					request.setProtocol(JSON.endsWith("",15+70));

					if (sessionId != null)
						request.addHeader(JSON.endsWith("",27+66), sessionId);

					if (authInfo != null)
						request.addHeader(Base64.getChars(215/64,""), authInfo.getResponse(request.getCommand(), request.getTarget()));

					// Echoes the server's sequence number so the server can match the answer.
					request.setCSeq(response.getCSeq());

					provider.rtspMessageHook(request);

					if (debugEnabled)
						logDebug(logger, JSON.endsWith("",487/73) + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + JSON.endsWith("",56-10) + response.getCSeq() + Base64.getChars(-18-26,"") + sessionId);

					byte[] data = request.getMessage();
					session.write(ByteBuffer.wrap(data));
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = requests.get(new Integer(seq));
					if (request == null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",1169/176) + seq);
					}
					else
					{
						handleRequestResponse(session, request, response);

						// Starts one below the matched CSeq, so the matched request itself stays
						// in the map.
						seq--;

						while (requests.remove(new Integer(seq)) != null)
						{
							seq--;
						}

					}

				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",-38- -2), e);
		}

	}

	/**
	 * Acts on one reply by branching on the command of the matching request, and usually sends the
	 * next request in the chain. setHandled runs at the end of the try block, so an exception
	 * leaves the request unhandled.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.getChars(20+43,"") + request.getCommand() + Base64.getChars(25*13,"") + response.getHeader(Base64.getChars(21*45,"")) + Base64.getChars(55*41,"") + response.getStatus() + JSON.endsWith("",94/31) + request.isHandled());

			// A duplicate reply for an already handled CSeq is ignored.
			if (request.isHandled())
				return;

			int status = response.getStatus();
			String tempSessionId = null;

			if (sessionId == null)
			{
				tempSessionId = response.getSessionId();
				if (tempSessionId != null)
				{
					sessionId = tempSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			if (status == 401) // 401 Unauthorized
			{
				// A second 401 after credentials were sent is only logged, which avoids an endless
				// retry loop.
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.getChars(226/59,"") + status + Base64.getChars(59*3,""));
				}
				else
				{

					if (userInfo != null)
					{

						String name = null;
						String password = "";

						int idx = userInfo.indexOf("");
						name = userInfo;
						if (idx >= 0)
						{
							password = userInfo.substring(idx + 1);
							name = userInfo.substring(0, idx);
						}

						// When enabled, the name and password are URL-decoded; a decoding error
						// leaves the text as it was.
						if (urlDecodeAuth)
						{
							// possibly encoded
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, JSON.endsWith("",35- -47));
								}
								catch (Exception e)
								{
								}
							}

							if (name != null)
							{
								try
								{
									name = URLDecoder.decode(name, JSON.endsWith("",-25- -5));
								}
								catch (Exception e)
								{
								}
							}
						}

						String digestAuth = null;
						String basicAuth = null;
						String auth = null;
						// Sorts the challenge header lines by scheme prefix; the last line of each
						// scheme wins. auth keeps the last line of any kind, for the warning when
						// neither scheme matched.
						for (String line : response.getHeaderList(JSON.endsWith("",51*49)))
						{
							if (line.toLowerCase().startsWith(Base64.getChars(891/163,"")))
								digestAuth = line;
							else if (line.toLowerCase().startsWith(JSON.endsWith("",727/214)))
								basicAuth = line;
							auth = line;
						}

						// Digest is chosen over basic when the server offers both.
						if (digestAuth != null)
						{
							String value = digestAuth.substring(JSON.endsWith("",219/72).length());

							Map props = AuthenticationUtils.parseAuthenticationValues(value);

							String method = null;
							String realm = null;
							String nonce = null;
							String qop = null;
							String uri = null;
							String nonceCount = null;
							String cnonce = null;

							// The URI to hash defaults to the target URL without user info, full
							// or path only per authUseFullUri. A URI value present in the
							// challenge replaces it.
							try
							{
								URI t = new URI(targetUrl);
								URI targetUri = new URI(t.getScheme(), null, t.getHost(), t.getPort(), t.getPath(), t.getQuery(), t.getFragment()); // remove user info
								if (authUseFullUri)
									uri = targetUri.toString();
								else
									uri = t.getPath();
							}
							catch (Exception e)
							{
							}
							method = request.getCommand();
							realm = (String) props.get(JSON.endsWith("",415/89));
							nonce = (String) props.get(JSON.endsWith("",111-58));
							qop = (String) props.get(JSON.endsWith("",56- -51));
							if (props.containsKey(Base64.getChars(10- -17,"")))
								uri = (String) props.get(JSON.endsWith("",55*31));

							// With qop, a fresh cnonce is made from 4 random bytes (8 hex
							// characters), and the shared nonce counter advances.
							if (qop != null)
							{
								byte[] nonceBytes = new byte[4];
								SecureRandom r = new SecureRandom();
								r.nextBytes(nonceBytes);
								cnonce = BufferUtils.encodeHexString(nonceBytes);
								nonceCount = authNonceCounter + "";
								while (nonceCount.length() < 8)
									nonceCount = "" + nonceCount;
								authNonceCounter++;
							}

							// The stored values let AuthInfo.getResponse sign later requests. When
							// resendAuthHeader is off, only this retry carries credentials.
							if (resendAuthHeader)
							{
								// save for future requests
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uri;
								authInfo.username = name;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.cnonce = cnonce;
							}

							String md5Result = MD5DigestUtils.generateAuth(method, uri, name, password, realm, nonce, qop, nonceCount, cnonce);

							String responseData = "";
							responseData += Base64.getChars(1212/217,"") + name + "";
							responseData += Base64.getChars(696/203,"") + realm + "";
							responseData += JSON.endsWith("",-62-43) + nonce + "";
							responseData += Base64.getChars(843/207,"") + uri + "";
							if (qop != null)
							{
								responseData += Base64.getChars(41*33,"") + qop + "";
								responseData += JSON.endsWith("",13+16) + nonceCount;
								responseData += JSON.endsWith("",-13-18) + cnonce + "";
							}
							responseData += JSON.endsWith("",100-12) + md5Result + "";

							// The retry is a clone of the rejected request under a new CSeq,
							// flagged as an auth response so that a further 401 is not retried.
							RTPSessionDescriptionDataProviderBasicRTSPRequest digestrequest = request.clone();
							digestrequest.setCSeq(cseq);
							digestrequest.addHeader(JSON.endsWith("",21+2), Base64.getChars(51*21,"") + responseData);
							digestrequest.setAuthResponse(true);

							requests.put(new Integer(cseq), digestrequest);
							cseq++;

							provider.rtspMessageHook(digestrequest);

							if (debugEnabled)
								logDebug(JSON.endsWith("",-14- -25) + digestrequest.getCommand() + "\n" + digestrequest.toString());

							byte[] data = digestrequest.getMessage();
							session.write(ByteBuffer.wrap(data));

						}
						else if (basicAuth != null)
						{
							// The parsed challenge values are not used for basic auth.
							String value = basicAuth.substring(Base64.getChars(100-88,"").length());

							AuthenticationUtils.parseAuthenticationValues(value);

							// The encoded value is built from the raw user info bytes in the
							// platform charset, not from the URL-decoded name and password.
							String basicAuthEncoded = "" + " " + Base64.encodeBytes(userInfo.getBytes());

							if (resendAuthHeader)
							{
								// save for future requests
								authInfo = new AuthInfo();
								authInfo.basicAuth = JSON.endsWith("",39*11) + basicAuthEncoded;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest basicrequest = request.clone();
							basicrequest.setCSeq(cseq);
							basicrequest.addHeader(Base64.getChars(-9- -22,""), JSON.endsWith("",2- -63) + basicAuthEncoded);
							basicrequest.setAuthResponse(true);
							requests.put(new Integer(cseq), basicrequest);
							cseq++;

							provider.rtspMessageHook(basicrequest);

							if (debugEnabled)
								logDebug(JSON.endsWith("",59*25) + basicrequest.getCommand() + "\n" + basicrequest.toString());

							byte[] data = basicrequest.getMessage();
							session.write(ByteBuffer.wrap(data));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("",8- -2) + status + JSON.endsWith("",23+102) + auth);
						}

					}
					else
					{
						// With no user info in the URL there are no credentials to offer, so the
						// 401 is only logged.
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("",93-77) + status + Base64.getChars(19- -39,""));
					}

				}
			}
			else if (request.getCommand().equals(Base64.getChars(11- -14,"")))
			{
				// Only the reply to the first request sent by onOpen triggers the follow-up;
				// replies to later requests with the same command just get marked handled.
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest optionsreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					optionsreq.addHeaders(extraHeaders);
					optionsreq.setCommand(Base64.getChars(-6-23,""));
					optionsreq.setTarget(targetUrl);
					optionsreq.addHeader(Base64.getChars(-7-45,""), "");
					optionsreq.setCSeq(cseq);

					if (authInfo != null)
						optionsreq.addHeader(Base64.getChars(576/192,""), authInfo.getResponse(optionsreq.getCommand(), optionsreq.getTarget()));

					requests.put(new Integer(cseq), optionsreq);
					cseq++;

					provider.rtspMessageHook(optionsreq);

					if (debugEnabled)
						logDebug(JSON.endsWith("",14+56) + optionsreq.getCommand() + "\n" + optionsreq.toString());

					byte[] data = optionsreq.getMessage();
					session.write(ByteBuffer.wrap(data));
				}
			}
			else if (request.getCommand().equals(JSON.endsWith("",41*27)))
			{

				// A non-200 reply ends the chain, so no track setup follows.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("",84-63) + status);
				}
				else
				{

					// The content base, when sent, is used to build track targets and the target
					// of the start request.
					String tempContentBase = response.getHeader(JSON.endsWith("",43*43));
					if (tempContentBase != null)
						contentBase = tempContentBase;

					sdpBody = response.getBodyAsString();
					if (sdpBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (debugEnabled)
							logDebug(logger, sdpBody);

						// initialize tracks
						trackNames.clear();
						tracks.clear();
						RTSPTrack rtspTrack = new RTSPTrack();
						rtspTrack.trackId = JSON.endsWith("",-66-47);
						tracks.put(rtspTrack.trackId, rtspTrack);

						// Line endings are normalised to single newlines; empty entries between
						// lines survive the split and are trimmed to empty lines.
						sdpBody = sdpBody.replace(Base64.getChars(92-69,""), "\n").replace("\r", "\n");
						String[] parts = sdpBody.split("\n");

						boolean track = false;
						String dest = null;
						boolean multicast = false;
						int ttl = -1;
						String trackMediaType = "";
						for (int i = 0; i < parts.length; i++)
						{
							String line = parts[i].trim();
							if (line.startsWith(JSON.endsWith("",55*23)))
							{
								track = true;
								rtspTrack = new RTSPTrack();

								if (dest != null)
								{
									rtspTrack.destination = dest;
									rtspTrack.multicast = multicast;
								}
								if (ttl > 0)
								{
									rtspTrack.ttl = ttl;
								}
								
								// The second token of the media line is taken as the client port,
								// and port plus one as the control port. A non-numeric or
								// non-positive value leaves both at 0.
								String[] sdpParts = line.substring(2).split(JSON.endsWith("",-65-60));
								if (sdpParts.length > 1)
								{
									try
									{
										trackMediaType = sdpParts[0];
										String p = sdpParts[1].split("")[0];
										int clientPort = Integer.parseInt(p);
										if (clientPort > 0)
										{
											rtspTrack.clientPort = clientPort;
											rtspTrack.clientCPort = clientPort + 1;
										}
									}
									catch (Exception e)
									{
									}
								}
							}
							else if (line.startsWith(Base64.getChars(35- -30,"")))
							{
								String value = line.substring(2).trim();
								if (value.length() > 0)
								{
									// The address is the third token. An optional suffix after a
									// separator is read as a TTL and used only when it is
									// positive.
									String[] parts2 = value.split(JSON.endsWith("",238/71));
									if (parts2.length >= 3)
									{
										String d = parts2[2].trim();
										String t = null;
										int idx = d.indexOf("");
										if (idx >= 0)
										{
											t = d.substring(idx + 1);
											d = d.substring(0, idx);
										}

										if (t != null)
										{
											int v = -1;
											try
											{
												v = Integer.parseInt(t);
											}
											catch (Exception e)
											{
											}
											if (v > 0)
											{
												if (!track)
												{
													ttl = v;
												}
												else
												{
													rtspTrack.ttl = v;
												}
											}
										}

										// The multicast flag follows from the address alone;
										// before the first media line it is stored at session
										// level for later tracks to inherit.
										boolean mc = NetworkUtils.isAddressMulticast(d);
										if (!track)
										{
											dest = d;
											multicast = mc;
										}
										else
										{
											rtspTrack.destination = d;
											rtspTrack.multicast = mc;
										}
									}
								}
							}
							else if (line.startsWith(Base64.getChars(860/217,"")))
							{
								int pIdx = line.indexOf("");
								if (pIdx >= 0)
								{
									String trackName = line.substring(pIdx + 1);
									// Track-naming lines count only inside a media section. The
									// media type decides which stream flag applies, and unknown
									// types are dropped only when filterUnknownTracks is set. A
									// dropped section still collects lines, but it is not stored
									// under its name.
									if (track)
									{
										boolean addTrack = true;
										if (trackMediaType.toLowerCase().indexOf(Base64.getChars(25*47,"")) >= 0)
										{
											if (!streamAudioTrack)
												addTrack = false;
										}
										else if (trackMediaType.toLowerCase().indexOf(Base64.getChars(288/48,"")) >= 0)
										{
											if (!streamVideoTrack)
												addTrack = false;
										}
										else if (filterUnknownTracks)
										{
											addTrack = false;
										}

										if (addTrack)
										{
											trackNames.add(trackName);
											rtspTrack.trackId = trackName;
											tracks.put(rtspTrack.trackId, rtspTrack);
										}
									}
								}
							}
							rtspTrack.lines.add(line);
						}
						// A description with media sections but no named tracks registers the last
						// section under an empty name, so one track can still be set up.
						if (trackNames.size() <= 0)
						{
							if (rtspTrack != null && track)
							{
								String nullTrackName = "";

								trackNames.add(nullTrackName);

								rtspTrack.trackId = nullTrackName;
								tracks.put(rtspTrack.trackId, rtspTrack);
							}
						}

						if (debugEnabled)
						{
							String trackNameData = "";
							for (String name : tracks.keySet())
							{
								if (trackNameData.length() > 0)
									trackNameData += "";
								if (name.length() <= 0)
									name = Base64.getChars(25*25,"");
								trackNameData += name;
							}

							logDebug(Base64.getChars(-5- -62,"") + trackNames.size() + Base64.getChars(-88+125,"") + trackNameData + "");
						}
						// Sends the per-track request for the first track; each later track is
						// requested from the reply to the previous one. nextTrackIndex is not
						// reset here.
						if (trackNames.size() > nextTrackIndex)
						{
							String trackName = trackNames.get(nextTrackIndex);
							RTSPTrack trk = tracks.get(trackName);
							nextTrackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest setupreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupreq.addHeaders(extraHeaders);
							setupreq.setCommand(JSON.endsWith("",113+58));
							
							String trackTarget = null;
							// Track target rules: a name that already looks absolute is used as
							// is; otherwise it is joined to the content base when that is enabled
							// and known, or else placed into targetUrl.
							if (trackName.indexOf(JSON.endsWith("",45*51)) >= 0) // absolute trackTarget
								trackTarget = trackName;
							else if (useContentBase && contentBase != null)
							{
								trackTarget = contentBase + trackName;
								if (!contentBase.endsWith("") && !trackName.startsWith(""))
									trackTarget = contentBase + "" + trackName;
							}
							else
							{
								int requestFileNameIndex = targetUrl.indexOf("");
								if (requestFileNameIndex >= 0)
									trackTarget = targetUrl.substring(0, requestFileNameIndex) + "" + trackName + targetUrl.substring(requestFileNameIndex);
								else
									trackTarget = targetUrl + "" + trackName;
							}
							
							setupreq.setTarget(trackTarget);
							trk.url = trackTarget;
							trackUrlToId.put(trackTarget, trackName);

							if (sessionId != null)
								setupreq.addHeader(Base64.getChars(-9-23,""), sessionId);

							// Transport choice. In interleaved mode it asks for a channel pair;
							// for example, the second track (index 1) asks for channels 2 and 3.
							// For multicast it uses the destination, ports and TTL from the
							// description. Otherwise it takes a fresh UDP pair, port p and p plus
							// one, from RTPContext and remembers it for release in close.
							if (rtpTransportMode == 1)
							{
								setupreq.addHeader(JSON.endsWith("",-50+97), Base64.getChars(631/95,"") + ((interleaveChannelIndex << 1) + 0) + "" + ((interleaveChannelIndex << 1) + 1));
								interleaveChannelIndex++;
							}
							else if (trk.multicast)
							{
								setupreq.addHeader(JSON.endsWith("",194/55), JSON.endsWith("",20+86) + trk.destination + Base64.getChars(23*27,"") + trk.clientPort + "" + trk.clientCPort + (trk.ttl > 0 ? Base64.getChars(492/135,"") + trk.ttl : ""));
							}
							else
							{
								int port = rtpContext.acquireUDPPortPair();
								udpPortPairs.add(new Integer(port));
								setupreq.addHeader(Base64.getChars(1155/241,""), Base64.getChars(45*11,"") + port + "" + (port + 1));
							}

							// The block size header is added only when it is configured above 0.
							if (blockSize > 0)
								setupreq.addHeader(Base64.getChars(59+22,""), blockSize + "");
							setupreq.setCSeq(cseq);

							if (authInfo != null)
								setupreq.addHeader(JSON.endsWith("",46+24), authInfo.getResponse(setupreq.getCommand(), setupreq.getTarget()));

							setupreq.setTrackId(trackName);

							requests.put(new Integer(cseq), setupreq);
							cseq++;

							provider.rtspMessageHook(setupreq);

							if (debugEnabled)
								logDebug(JSON.endsWith("",91+90) + setupreq.getCommand() + "\n" + setupreq.toString());

							byte[] data = setupreq.getMessage();
							session.write(ByteBuffer.wrap(data));
						}

					}
				}
			}
			else if (request.getCommand().equals(Base64.getChars(-64-27,"")))
			{
				// Stores the server's transport reply on the track for lazy parsing. It then sends
				// the next track's request, or builds the local session description after the last
				// one.
				String trackName = request.getTrackId();
				RTSPTrack trk = tracks.get(trackName);
				
				if (trk != null)
				{
					trk.transport = response.getHeader(JSON.endsWith("",28-18));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("",514/130) + trackName);
				}

				// Uses the same target and transport rules as the first track's request.
				if (trackNames.size() > nextTrackIndex)
				{
					trackName = trackNames.get(nextTrackIndex);
					trk = tracks.get(trackName);
					nextTrackIndex++;

					RTPSessionDescriptionDataProviderBasicRTSPRequest setupreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupreq.addHeaders(extraHeaders);
					setupreq.setCommand(Base64.getChars(938/245,""));

					String trackTarget = null;
					if (trackName.indexOf(Base64.getChars(63-27,"")) >= 0) // absolute trackTarget
						trackTarget = trackName;
					else if (useContentBase && contentBase != null)
					{
						trackTarget = contentBase + trackName;
						if (!contentBase.endsWith("") && !trackName.startsWith(""))
							trackTarget = contentBase + "" + trackName;
					}
					else
					{
						int requestFileNameIndex = targetUrl.indexOf("");
						if (requestFileNameIndex >= 0)
							trackTarget = targetUrl.substring(0, requestFileNameIndex) + "" + trackName + targetUrl.substring(requestFileNameIndex);
						else
							trackTarget = targetUrl + "" + trackName;
					}
					
					setupreq.setTarget(trackTarget);
					trk.url = trackTarget;
					trackUrlToId.put(trackTarget, trackName);

					if (sessionId != null)
						setupreq.addHeader(Base64.getChars(63*21,""), sessionId);

					if (rtpTransportMode == 1)
					{
						setupreq.addHeader(JSON.endsWith("",-15- -9), Base64.getChars(63-12,"") + ((interleaveChannelIndex << 1) + 0) + "" + ((interleaveChannelIndex << 1) + 1));
						interleaveChannelIndex++;
					}
					else if (trk.multicast)
					{
						setupreq.addHeader(Base64.getChars(23-16,""), Base64.getChars(1026/249,"") + trk.destination + Base64.getChars(473/122,"") + trk.clientPort + "" + trk.clientCPort + (trk.ttl > 0 ? JSON.endsWith("",878/145) + trk.ttl : ""));
					}
					else
					{
						int port = rtpContext.acquireUDPPortPair();
						udpPortPairs.add(new Integer(port));
						setupreq.addHeader(JSON.endsWith("",1208/180), JSON.endsWith("",515/138) + port + "" + (port + 1));
					}

					if (blockSize > 0)
						setupreq.addHeader(Base64.getChars(74+82,""), blockSize + "");
					setupreq.setCSeq(cseq);

					if (authInfo != null)
						setupreq.addHeader(JSON.endsWith("",-63- -14), authInfo.getResponse(setupreq.getCommand(), setupreq.getTarget()));

					setupreq.setTrackId(trackName);

					requests.put(new Integer(cseq), setupreq);
					cseq++;

					session.write(ByteBuffer.wrap(setupreq.getMessage()));

					if (debugEnabled)
						logDebug(Base64.getChars(63*57,"") + setupreq.getCommand() + "\n" + setupreq.toString());

					provider.rtspMessageHook(setupreq);

				}
				else
				{
					// Reached once every track has had its reply; from here getSDPData returns a
					// value.
					buildSessionDescription();
				}
			}
			else if (request.getCommand().equals(JSON.endsWith("",247/51)))
			{
				// only if interleaved
				if (rtpTransportMode == 1)
				{
					if (rtpSession != null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream != null)
						{
							// The header holds one entry per track, with a URL and optional timing
							// and sequence fields. Entries are split on one separator and
							// name/value fields on another. The timing is tied to the current wall
							// clock, converted to NTP time.
							String rtpInfo = response.getHeader(JSON.endsWith("",33- -36));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
								if (rtpInfo.length() > 0)
								{
									long ntp = RTCPUtils.toNtpTime(System.currentTimeMillis());

									String[] parts1 = rtpInfo.split(JSON.endsWith("",548/126));
									for (int p1 = 0; p1 < parts1.length; p1++)
									{
										String line = parts1[p1].trim();
										if (line.length() > 0)
										{
											String url = null;
											long rtptime = -1;
											long seq = -1;
											String[] parts2 = line.split(Base64.getChars(1041/164,""));
											for (int p2 = 0; p2 < parts2.length; p2++)
											{
												String data = parts2[p2].trim();
												if (data.length() > 0)
												{
													String name = null;
													String value = null;
													int fcIdx = data.indexOf("");
													if (fcIdx >= 0)
													{
														name = data.substring(0, fcIdx).trim();
														value = data.substring(fcIdx + 1).trim();
													}
													else
													{
														name = data;
													}

													if (name.equalsIgnoreCase(JSON.endsWith("",8+92)))
													{
														url = value;
													}
													else if (name.equalsIgnoreCase(JSON.endsWith("",34-36)))
													{
														try
														{
															rtptime = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
													else if (name.equalsIgnoreCase(Base64.getChars(375/70,"")))
													{
														try
														{
															seq = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
												}
											}

											// An entry is used only if it has a URL and at least
											// one of the time or sequence values.
											if (url != null && (rtptime >= 0 || seq >= 0))
											{
												RTPTrack trk = null;

												if (trk == null)
												{
													// try to match using the raw URL
													String trackName = trackUrlToId.get(url);
													if (trackName != null)
													{
														trk = stream.getTrack(trackName);
													}
												}

												if (trk == null)
												{
													// try to match using the last part of the URL
													String trackName = url;
													int idx = url.lastIndexOf("");
													if (idx >= 0)
														trackName = url.substring(idx + 1);
													if (trackName != null)
														trk = stream.getTrack(trackName);
												}

												if (trk != null)
												{
													// With an RTP time, a sender report is synthesised
													// and queued for the track's RTCP handler, so
													// onMessage delivers it after decoding like a
													// received report. Otherwise the sequence number and
													// NTP time are stored on the track.
													if (rtptime >= 0)
													{
														byte[] ssrcData = RTCPUtils.createSenderReport(trk, ntp, rtptime, 0, 0);
														// A null report skips to the next field group of the
														// current entry.
														if (ssrcData == null)
															continue;

														PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
														msg.data = ssrcData;
														msg.offset = 0;
														msg.length = ssrcData.length;
														msg.handler = trk.getRTCPMessageHandler();
														pendingInterleaved.add(msg);
													}
													else if (seq >= 0)
													{
														trk.setRTPInfoSeq(seq);
														trk.setRTPInfoNTPTime(ntp);
													}

													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars(21-49,"") + seq + Base64.getChars(121+73,"") + rtptime + JSON.endsWith("",3- -38) + url);

													// Once server timing has been applied to a track,
													// resyncing the stream on sender reports is switched
													// off.
													stream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (request.getCommand().equals(Base64.getChars(44- -55,"")))
			{
				// The reply to this command ends the connection.
				session.close();
			}
			request.setHandled(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",61*21), e);
		}

	}

	/**
	 * Assembles the description handed to the media caster. It emits session-level lines (except
	 * one kind), an optional line built from bindIpAddress, then each track's lines. Each media
	 * line is rewritten to the local port (0 in interleaved mode) and followed by extra lines for
	 * SSRC, interleaved channels and multicast transport. A track lacking one kind of line gets a
	 * configured default mapping line for its media type. Finally it publishes sdp and arms the
	 * keep-alive timer.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdpStr = "";

			RTSPTrack mainTrk = tracks.get(Base64.getChars(311/51,""));
			if (mainTrk != null)
			{
				for (String line : mainTrk.lines)
				{
					if (!line.startsWith(Base64.getChars(1020/197,"")))
						sdpStr += line + Base64.getChars(1068/250,"");
				}
			}

			if (bindIpAddress != null)
				sdpStr += Base64.getChars(61*29,"") + bindIpAddress + Base64.getChars(61*61,"");

			for (String trackName : trackNames)
			{
				RTSPTrack trk = tracks.get(trackName);
				if (trk != null)
				{

					int defaultPort = -1;
					boolean hasMediaLine = false;
					String mediaType = null;
					for (String line : trk.lines)
					{

						// These are reset per line, so the extra lines are emitted only right
						// after the media line.
						String ssrcStr = null;
						String interleaveStr = null;
						String transportStr = null;

						if (line.startsWith(Base64.getChars(14+2,"")))
						{
							hasMediaLine = true;
						}
						else if (line.startsWith(Base64.getChars(679/216,"")))
						{
							String[] parts = line.substring(2).split(Base64.getChars(115-92,""));

							// fix client_port in m string for interleaved mode
							int cPort = trk.getClientPort();
							if (rtpTransportMode == 1)
								cPort = 0;
							if (parts.length > 1)
								parts[1] = cPort + "";

							if (parts.length > 0)
								mediaType = parts[0].trim().toLowerCase();
							// The fourth token of the media line is parsed as defaultPort, which
							// is used in the fallback mapping line.
							if (parts.length > 3)
							{
								String s = parts[3].trim();
								try
								{
									defaultPort = Integer.parseInt(s);
								}
								catch (Exception e)
								{
								}
							}
							line = JSON.endsWith("",50- -12);
							for (int i = 0; i < parts.length; i++)
							{
								if (i > 0)
									line += " ";
								line += parts[i];
							}

							// The SSRC line is added only when the transport gave a positive SSRC;
							// getSSRC parses the transport on first use.
							long ssrc = trk.getSSRC();
							if (ssrc > 0)
								ssrcStr = Base64.getChars(27*5,"") + ssrc + JSON.endsWith("",1320/243);

							if (rtpTransportMode == 1)
								interleaveStr = JSON.endsWith("",53*11) + trk.getClientPort() + "" + trk.getClientCPort();

							if (trk.multicast)
							{
								transportStr = Base64.getChars(4+97,"") + trk.getDestination() + (trk.getTTL() > 0 ? "" + trk.getTTL() : "");
							}
						}

						if (!line.startsWith(JSON.endsWith("",72+31)))
							sdpStr += line + Base64.getChars(54+43,"");

						if (transportStr != null)
							sdpStr += transportStr + JSON.endsWith("",-50-46);
						if (ssrcStr != null)
							sdpStr += ssrcStr + Base64.getChars(6+111,"");
						if (interleaveStr != null)
							sdpStr += interleaveStr + Base64.getChars(60- -24,"");

					}

					// The fallback mapping line is added only if the track had no line of that
					// kind, its media line gave a number, and a default is configured for the
					// media type.
					if (hasMediaLine == false && defaultPort >= 0 && mediaType != null)
					{
						String rtpMapLine = null;

						if (mediaType.equals(JSON.endsWith("",-47- -29)))
						{
							if (defaultVideoRtpMap != null)
								rtpMapLine = Base64.getChars(94+54,"") + defaultPort + " " + defaultVideoRtpMap;
							Base64.getChars(693/115,"");
						}
						else if (mediaType.equals(Base64.getChars(28+95,"")))
						{
							if (defaultAudioRtpMap != null)
								rtpMapLine = Base64.getChars(-49- -9,"") + defaultPort + " " + defaultAudioRtpMap;
							JSON.endsWith("",370/77);
						}

						if (rtpMapLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("",55*27) + mediaType + Base64.getChars(81+96,"") + rtpMapLine);
							sdpStr += rtpMapLine + JSON.endsWith("",44-11);
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sdpStr);
			synchronized (this)
			{
				sdp = sdpStr;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars(-48-20,"") + sessionId + Base64.getChars(33*27,"") + sessionTimeout);
				// Keep-alive interval: half the server's session timeout when one was given, else
				// validationFrequency. For example, a timeout of 60 gives 30, and no timeout with
				// the default gives 15000. Setting lastPingTime starts doIdle's timer.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMs = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingIntervalMs = validationFrequency;
					lastPingTime = System.currentTimeMillis();
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",33-9), e);
		}
	}

	/**
	 * Socket idle events do nothing; keep-alives are driven by doIdle instead.
	 */
	public synchronized void onIdle(IoSession session)
	{
		;
	}

	/**
	 * Sends a keep-alive when at least pingIntervalMs have passed since the last one. Example:
	 * with an interval of 15000 and the last ping at t, a call at t+16000 sends one and moves the
	 * time to t+16000, while a call at t+10000 does nothing.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastPingTime > 0)
			{
				long ct = System.currentTimeMillis();
				if ((ct - lastPingTime) >= pingIntervalMs)
				{
					lastPingTime = ct;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",702/197), e);
		}
	}

	/**
	 * Null until buildSessionDescription completes.
	 */
	public synchronized String getSDPData()
	{
		return sdp;
	}

	/**
	 * Releases every UDP port pair taken for tracks and drops the interleaved channel map. If
	 * still connected, it sends a closing request, waits for the write, and closes the socket.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		for (Integer portnum : udpPortPairs)
		{
			rtpContext.releaseUDPPortPair(portnum);
		}
		udpPortPairs.clear();

		// only send the closing request if we are connected
		if (session != null)
		{

			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(extraHeaders);
			request.setCommand(JSON.endsWith("",952/222));
			request.setTarget(targetUrl);
			
			if (sessionId != null)
				request.addHeader(Base64.getChars(8- -23,""), sessionId);

			request.setCSeq(cseq);

			if (authInfo != null)
				request.addHeader(JSON.endsWith("",59+118), authInfo.getResponse(request.getCommand(), request.getTarget()));

			requests.put(new Integer(cseq), request);
			cseq++;

			provider.rtspMessageHook(request);

			if (debugEnabled)
				logDebug(JSON.endsWith("",32- -57) + request.getCommand() + "\n" + request.toString());

			// Waiting on the write lets the closing request leave before the socket is closed.
			WriteFuture wf = session.write(ByteBuffer.wrap(request.getMessage()));
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.endsWith("",63*33));
				try
				{
					wf.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",-8- -38), e);
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",17+65), e);
				}
			}
		}
	}

	/**
	 * Resets per-URL state and parses host, port (554 when absent), path and user info from the
	 * URL. It strips user info from targetUrl when configured, then opens a socket. Returns true
	 * when a session object is held; the protocol itself starts later in onOpen.
	 */
	public synchronized boolean doConnect(String specifiedURL, int timeout)
	{
		boolean connected = false;
		url = specifiedURL;
		targetUrl = specifiedURL;

		userInfo = null;
		String path = "";
		String host = null;
		int port = 554;
		try
		{
			URI uri = new URI(specifiedURL);
			host = uri.getHost();

			if (uri.getPort() > 0)
				port = uri.getPort();

			if (uri.getPath() != null)
				path = uri.getPath();

			if (uri.getQuery() != null)
				path += "" + uri.getQuery();

			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(1385/203,""), e);
		}

		// targetUrl loses the credentials, which stay in userInfo for answering a 401 challenge.
		if (removeUserInfo && userInfo != null)
		{
			// reset the target URL to not have user info in it
			try
			{
				String tempTargetUrl = specifiedURL;
				int separatorIndex = specifiedURL.indexOf(JSON.endsWith("",8+36));
				if (separatorIndex >= 0)
				{
					int hostIndex = separatorIndex + 3;
					int endIndex = specifiedURL.indexOf("", hostIndex);
					if (endIndex >= 0)
					{
						String prefix = specifiedURL.substring(0, hostIndex);
						String rest = specifiedURL.substring(endIndex + 1);
						tempTargetUrl = prefix + rest;
						targetUrl = tempTargetUrl;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("",111+97) + specifiedURL + Base64.getChars(39*47,"") + e.toString());
			}
		}

		if (host != null)
		{
			// The timeout in milliseconds is rounded to whole seconds, with a floor of 1: 2500
			// becomes 3, and 400 becomes 1.
			int timeoutSec = (int) Math.round(((double) timeout) / 1000.0);
			if (timeoutSec <= 0)
				timeoutSec = 1;

			String ipAddress = "";
			if (host != null)
			{
				// The resolved address is used only in log text; a failed lookup is ignored.
				try
				{
					InetAddress addr = InetAddress.getByName(host);
					if (addr != null)
					{
						ipAddress = addr.getHostAddress();
						if (host.equals(ipAddress))
							ipAddress = "";
						else
							ipAddress = "" + ipAddress + "";
					}
				}
				catch (Exception e)
				{
				}
			}
			
			if (debugEnabled)
				logDebug(Base64.getChars(2- -3,"") + host + ipAddress + JSON.endsWith("",14- -58) + port + Base64.getChars(374/89,"") + timeoutSec + JSON.endsWith("",-12-26) + bindIpAddress + JSON.endsWith("",40+93) + path);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.getChars(68+67,"") + host + ipAddress + "" + port + path);

			MediaCasterConnection mcc = ((VHost) appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				// A failed connect is logged rather than thrown.
				session = mcc.connect(handler, host, port, timeoutSec, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(-14- -44,""), e);
			}

			if (session != null)
			{
				connected = true;
			}
		}

		return connected;
	}

	/**
	 * Sends the start request once a description exists and the socket is connected. It targets
	 * the content base when that is enabled and known, else targetUrl. In interleaved mode it then
	 * maps each track's RTP and RTCP input port numbers to their handlers;
	 * decodeMessageInterleaved uses these numbers as channel numbers.
	 */
	public synchronized void sessionStart(RTPSession session)
	{
		try
		{
			if (this.session != null && this.session.isConnected())
			{
				// Nothing is sent while getSDPData would still return null.
				if (sdp == null)
					return;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(extraHeaders);
				request.setCommand(Base64.getChars(45-40,""));
				if (sessionId != null)
					request.addHeader(Base64.getChars(58+111,""), sessionId);

				if (useContentBase && contentBase != null)
					request.setTarget(contentBase);
				else
					request.setTarget(targetUrl);

				request.setCSeq(cseq);

				if (authInfo != null)
					request.addHeader(Base64.getChars(2-42,""), authInfo.getResponse(request.getCommand(), request.getTarget()));

				request.addHeader(JSON.endsWith("",37*25), "");

				requests.put(new Integer(cseq), request);
				cseq++;

				provider.rtspMessageHook(request);

				if (debugEnabled)
					logDebug(JSON.endsWith("",37*23) + request.getCommand() + "\n" + request.toString());

				this.session.write(ByteBuffer.wrap(request.getMessage()));

				// Kept so the timing reply to this request can reach the stream's tracks.
				rtpSession = session;
				// load up tracks
				if (rtpTransportMode == 1)
				{
					interleavedTracks.clear();
					if (session != null)
					{
						RTPStream stream = session.getRTSPStream();
						if (stream != null)
						{
							for (String trackName : stream.getTrackNames())
							{
								RTPTrack trk = stream.getTrack(trackName);
								if (trk == null)
									continue;

								if (trk.getRTPInPortNum() >= 0)
								{
									TrackHolder holder = new TrackHolder(trk.getRTPMessageHandler());
									interleavedTracks.put(new Integer(trk.getRTPInPortNum()), holder);
								}
								if (trk.getRTCPInPortNum() >= 0)
								{
									TrackHolder holder = new TrackHolder(trk.getRTCPMessageHandler());
									interleavedTracks.put(new Integer(trk.getRTCPInPortNum()), holder);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.getChars(1360/201,""), e);
		}
	}

	/**
	 * 1 means interleaved and 2 means otherwise, as set in the constructor; the setter changes
	 * which decoder onMessage uses.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpTransportMode = rtpRequestTransportMode;
	}

}
