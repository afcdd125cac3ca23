/*
 * Serves MPEG-DASH manifests and media chunks over HTTP, receiving each request as an
 * RtmpRequestMessage on a MINA IoSession. service() splits traffic into type 3 poll messages,
 * which retry a parked request or enforce idle and stalled-write timeouts, and ordinary requests,
 * which serviceMsg() routes by path suffix to onManifest() or onMediaFile(). Both handlers resolve
 * the application context and HTTP session, validate it, then either write a response, send a 403
 * or 404, or park the request on the connection's RtmpSessionInfo when the stream is not ready
 * yet, so a later poll retries it. The RtmpSessionInfo stored as a session attribute is the
 * per-connection state that links these steps; the HTTP origin license timestamp inherited from
 * the base adapter is shared across all requests.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter for MPEG-DASH that also acts as the session factory: it passes itself to
 * getOrCreateSession, and createHTTPSessionInstance supplies HTTPStreamerSessionMPEGDash
 * instances, which the handlers later cast back to that type.
 */
public class HTTPStreamerAdapterMPEGDashStreamer	extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every logger lookup in this class goes through this class object, so the debug-level check
	 * in init and all warn and error output share one logger.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> logClass	= HTTPStreamerAdapterMPEGDashStreamer.class;
	
	/**
	 * Gates the debug and info traces in the handlers; init can set it from adapter properties,
	 * from two vhost properties, or force it on when the logger is at debug level.
	 */
	protected boolean debugLog 	= false;
	/**
	 * Adapter-wide redirect defaults. onManifest copies them into locals only when HTTP origin is
	 * off, lets the application context properties override them per request, and otherwise uses
	 * redirect off with 307.
	 */
	protected boolean httpRedirectEnabled = false;
	protected int httpRedirectDefaultStatusCode = 307;	
	protected boolean httpRedirectDisableStatusCode302Override = false;
	
	/**
	 * Age limit, measured from the request's create time, after which a request that is still
	 * pending after a retry is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time allowed on a connection that asked to close when idle; compared against the time
	 * since the last I/O on the session.
	 */
	protected int tcpTimeToLive	= 500;
	/**
	 * Idle time allowed on a keep-alive connection with nothing queued, and also how long a
	 * non-zero write backlog may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Query parameter names for the play start, duration and seek values, the ngrp override, and
	 * caption languages, plus the manifest content type. init can replace all of them except the
	 * caption language name from adapter properties.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 47 - -13);
	protected String playDurationQueryParameter = Base64.getChars(109 - 98, "");
	protected String playSeekQueryParameter = JSON.endsWith("", 537 / 82);
	protected String ngrpQueryParameter = Base64.getChars(114 + 37, "");
	protected String playlistMimeType = Base64.getChars(222 / 34, "");
	protected String captionLanguageQueryParameter = Base64.getChars(456 / 133, "");
	
	
	/**
	 * Reads adapter settings after the base init has run; each lookup passes the current field
	 * value as its default, so a missing property keeps the value set above.
	 */
	public void init()
	{
		super.init();
		
		// Sets the base class session protocol code before any property is read.
		super.setSessionProtocol(4);
		
		this.playlistMimeType = getProperties().getPropertyStr(Base64.getChars(1467 / 223, ""), this.playlistMimeType);
		this.requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", -17 - 27), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars(43 * 63, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.getChars(53 * 57, ""), this.tcpKeepAliveTimeout);
		
		this.playStartQueryParameter = getProperties().getPropertyStr(Base64.getChars(18 + 24, ""), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(Base64.getChars(26 - -1, ""), this.playDurationQueryParameter);
		this.playSeekQueryParameter = getProperties().getPropertyStr(Base64.getChars(119 + 118, ""), this.playSeekQueryParameter);
		this.ngrpQueryParameter = getProperties().getPropertyStr(Base64.getChars(772 / 253, ""), this.ngrpQueryParameter);
		
		this.httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.getChars(27 + 81, ""), this.httpRedirectEnabled);
		this.httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.endsWith("", 1 + 47), this.httpRedirectDefaultStatusCode);
		this.httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.getChars(36 - -45, ""), this.httpRedirectDisableStatusCode302Override);
		// debugLog is read three times in a row, so the last property that is present wins: first
		// the adapter value, then each of the two vhost values.
		this.debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 53 * 43), this.debugLog);
		
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.getChars(7 + 15, ""), this.debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.getChars(112 - 67, ""), this.debugLog);
		
		// A logger already at debug level turns tracing on even when every property set it false.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	/**
	 * Reads the chunk duration, defaulting to 10000, then a target duration that defaults to that
	 * chunk duration. If only the chunk duration is set, to 6000, the result is 6000; if neither
	 * is set, it is 10000. The appInstance must not be null, as its HTTP streamer properties are
	 * read directly.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
	    WMSProperties props = appInstance.getHTTPStreamerProperties();
        int chunkDuration = props.getPropertyInt(Base64.getChars(101 + 46, ""), 10000);
        int targetDuration = props.getPropertyInt(Base64.getChars(-30 - -28, ""), chunkDuration);

        return targetDuration;
	}
	
	
	/**
	 * Cuts the path at the query separator before asking the base class, and logs the decision
	 * when debugLog is on.
	 */
	public boolean canHandle(String path)
	{
		int queryIdx = path.indexOf("");
		if (queryIdx >= 0)
			path = path.substring(0, queryIdx);
		
		boolean ok = super.canHandle(path);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 97 + 76)+path+JSON.endsWith("", 139 / 31)+ok);
		return ok;
	}

	/**
	 * Entry point for every message on a connection. Type 3 messages carry no request of their
	 * own: they retry a parked request or, when none is parked, check idle timeouts and keep the
	 * connection's HTTP sessions alive. Every other type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long curTimeMS = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(1 + 50, ""));
			// Taking and clearing the parked request first means a retry that is still not ready
			// has to park it again, and the check below detects exactly that.
			RtmpRequestMessage lastPendingRequest = rtmpSessInfo.getAndClearPendingRequest();
			
			if (lastPendingRequest != null)
			{
				serviceMsg(curTimeMS, session, lastPendingRequest, response);
				
				// check for request timeout
				if (rtmpSessInfo.isPendingRequest())
				{
					if ((curTimeMS - lastPendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -56 - -21)+requestTimeout);
						rtmpSessInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}			
			}
			else
			{
				boolean override_isClosed = false;
				
				// check for TCP idle session timeout
				long timeSinceLastIo = (curTimeMS - session.getLastIoTime());
				long scheduledWriteMessages = session.getScheduledWriteBytes();
				
				
				// With nothing queued for writing, the stalled-write tracker is reset to -1 so a
				// future backlog starts a new measurement.
				if (scheduledWriteMessages <= 0) // no data pending write
				{
					rtmpSessInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the shorter tcpTimeToLive; others are closed
					// only after tcpKeepAliveTimeout. Only the keep-alive close sets
					// override_isClosed.
					if (rtmpSessInfo.isCloseOnIdle())
					{
						if (timeSinceLastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (timeSinceLastIo >= tcpKeepAliveTimeout)
					{
						session.close();
						override_isClosed = true;
					}
				}
				else // data pending write
				{
					long lastBytesToWriteBytes = rtmpSessInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessInfo.getLastBytesToWriteTimecode();
							
					// The first time a backlog is seen, or whenever its size has changed, the size
					// and the current time are recorded, which restarts the stall timer.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteMessages)
					{
						rtmpSessInfo.setLastBytesToWriteBytes(scheduledWriteMessages);
						rtmpSessInfo.setLastBytesToWriteTimecode(curTimeMS);
					}
					else
					{
						// TCP idle write timeout
						if (curTimeMS - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							override_isClosed = true;
						}
					}
				}
				
				// Touching each HTTP session on this connection with the current time keeps those
				// sessions alive while the TCP connection is still open.
				if (!override_isClosed)
				{
					Set<IHTTPStreamerSession> setHTTPSession = rtmpSessInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> iterator = setHTTPSession.iterator();
					 
					while(iterator.hasNext())
					{
					    IHTTPStreamerSession httpStreamSession = iterator.next();
						httpStreamSession.touch(curTimeMS);
					}
				}
			}
		}
		else
		{
			serviceMsg(curTimeMS, session, request, response);			
		}
	}
	
	/**
	 * Handles one concrete request. It records whether the client asked to close the connection
	 * when idle, strips the query, and routes by path suffix: three suffixes go to onMediaFile, a
	 * fourth to onManifest. Any other path gets no response body from here. Exceptions are logged
	 * and not rethrown, so one failed request does not reach the caller.
	 */
	public void serviceMsg(long curTimeMS, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        try
        {
        	RtmpSessionInfo rtmpSessInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(49 * 63, ""));
        	String path = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 5 + 53)+path);

			HTTPStreamerRequest httpreq = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpres = new HTTPStreamerResponse(response);
			
			// checkValidRequest from the base class decides whether the request is processed at
			// all; when it refuses, nothing else here runs.
			if (checkValidRequest(httpreq, httpres))
			{
				IVHost vhost = request.getVHost();		
				
				// Each request overwrites the connection's close-on-idle flag: only a header
				// matching the value below, ignoring case, sets it, and a missing header clears
				// it.
				String connection = httpreq.getHeader(Base64.getChars(530 / 156, ""));
				boolean closeOnIdle = false;
				if (connection != null)
					if (connection.equalsIgnoreCase(JSON.endsWith("", 104 + 41)))
						closeOnIdle = true;
				
				rtmpSessInfo.setCloseOnIdle(closeOnIdle);
				
				
				int queryIdx = path.indexOf("");
				if (queryIdx >= 0)
					path = path.substring(0, queryIdx);

				// Suffix checks run on the path with its query removed, so query text cannot
				// change the routing.
				if (path.endsWith(Base64.getChars(11 * 57, "")) || path.endsWith(Base64.getChars(1288 / 250, "")) || path.endsWith(Base64.getChars(23 - -45, "")) )
				{
					onMediaFile(curTimeMS, session, vhost, httpreq, httpres);
				}
				else if (path.endsWith(JSON.endsWith("", 7 * 21)))
				{
					onManifest(curTimeMS, session, vhost, httpreq, httpres);
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(1033 / 158, ""), e);
        }
	}

	/**
	 * Returns the given session unchanged when it exists. Otherwise it builds a standalone
	 * HTTPStreamerSessionMPEGDash, filled from the request when there is one, so resolveStreamName
	 * can be called before a real session exists or when none was found. The new instance is only
	 * constructed here and never stored.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession newHTTPSession = httpSession;
		if (newHTTPSession == null)
		{
			newHTTPSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				newHTTPSession.extractHTTPRequestInfo(httpRequest);
		}
		return newHTTPSession;
	}

	/**
	 * Builds and sends a manifest. After resolving the app context and session and running the
	 * optional license check, it checks that the DVR store, live packetizer, or VOD file behind
	 * the stream is ready. It then validates the session, applies the accept, redirect and stream
	 * domain rules, and fills the manifest template with per-request values. Any early exit leaves
	 * responseSent false, and waitingForPlaylist then decides between parking the request for a
	 * later poll and a 404.
	 */
	public void onManifest(long curTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean waitingForPlaylist = false;

	   	RtmpSessionInfo rtmpSessInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 1092 / 222));
	   	
		// Collects the DVR stream version picked for each stream name during the readiness checks;
		// it is later handed to the new DvrSessionInfo so every later request uses those versions.
		HashMap dvrStreamVersions = new HashMap();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		IHTTPStreamerApplicationContext appContext = null;

		// Request context of type 30, handed to the module hooks in notifyStreamerRequest.
		HTTPStreamerMPEGDashRequestContext pendingRequest = new HTTPStreamerMPEGDashRequestContext();
		pendingRequest.setRequestType(30);
		pendingRequest.setRequest(httpRequest);
		
		// Runs at most once, since the body ends with an unconditional break. Each inner break
		// jumps straight to the final decision below the loop, with the current responseSent and
		// waitingForPlaylist values.
		while(true)
		{
			try
			{
				// The path comes from a request header. When that header is missing nothing is
				// set, and the request ends with a 404.
				String manifestPath = httpRequest.getHeader(Base64.getChars(45 * 35, ""));
				if (manifestPath != null)
				{
					manifestPath = HTTPStreamerUtils.urlDecode(manifestPath);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(-38 - 10, "")+manifestPath);

					String httpProtocol = httpRequest.getProtocol();
					
					MPEGDashStreamingURL mstreamURL = new MPEGDashStreamingURL(manifestPath, true);
	            	String appName = mstreamURL.getAppName();
	            	String appInstanceName = mstreamURL.getAppInstanceName();
	            	String streamName = mstreamURL.getStreamName();
	            	String queryStr = mstreamURL.getQueryStr();
	            	
	        		String streamFileName = extractStreamFileName(manifestPath);
	        		Map<String, String> propsMap = HTTPUtils.splitQueryStr(queryStr);

	        		// The file name carries the manifest profile and id, which select the manifest
	        		// from the index, and may also carry a session id and play start, duration and
	        		// seek values.
	        		MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(streamFileName);
	        		int manifestProfile = chunkId.getManifestProfile();
	        		int manifestId = chunkId.getManifestId();
	            	
	        		if (debugLog)
	    				WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(16 - -58, "")+chunkId.toManifestString());
	            	
	            	// Used only in the warning logged when no application context is found.
	            	String streamNameStr = ""+manifestPath+JSON.endsWith("", 51 * 5)+appName+""+appInstanceName;
					appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext != null)
					{
						
						HTTPStreamerApplicationContextMPEGDashStreamer mpContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
						// The configured playlist host takes priority over the request's host
						// header; either one is prefixed with the configured protocol. When both
						// are null the prefix stays empty, and manifest URLs are then left without
						// a host part.
						String cupertinoStreamerHost = mpContext.getPlaylistHostDomain();
						String requestHost = httpRequest.getHeader(Base64.getChars(473 / 92, ""));
						String httpPrefixStr = "";
						if (cupertinoStreamerHost != null)
							httpPrefixStr = mpContext.getPlaylistHostProtocol() + cupertinoStreamerHost;
						else if (requestHost != null)
							httpPrefixStr =  mpContext.getPlaylistHostProtocol() + requestHost;
						
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamMapStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, propsMap);
						String dvrNWId = determineDvrId(isDvr, isRepeater);
						TimedTextRequest requestTimeCodes = parseCaptionRequest(appInstance, propsMap);
						
						// A session id in the file name wins; the query string is searched only
						// when the file name has none.
						String sessionId = chunkId.getSessionId();
						if (sessionId.length() <= 0)
						{
							String querySessionId = parseSessionId(queryStr);
							if (querySessionId != null)
								sessionId = querySessionId;
						}
						// A key is removed from the query map here so it is not carried into the
						// query string rebuilt for the manifest URLs.
						propsMap.remove(Base64.getChars(1 - 55, ""));

						boolean httpOriginOn = appContext.isHTTPOriginOn();

						// license check, at most every 5 seconds
						if (httpOriginOn)
						{
							// The check runs at most once every 5000 ms for the whole adapter,
							// because the timestamp lives in the base class and is shared by all
							// requests. It is set before checking, so after a failure the next 5
							// seconds of requests skip the check. Any failure inside ends as a
							// LicensingException, which the outer catch logs before the request
							// ends in a 404.
							if (super.lastHTTPOriginLicenseCheck < 0 || curTimeMS - super.lastHTTPOriginLicenseCheck > 5000)
							{
								super.lastHTTPOriginLicenseCheck = curTimeMS;
								
								try
								{
									String m = (String)MediaStreamBase.sinfo.get("");
									String n  = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m);
									
									if (n.indexOf(JSON.endsWith("", 5 * 57)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (n.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.getChars(40 - 39, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));										
									}									
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}								
						}
						
						// Looks up the session by id or creates one; didCreate tells later steps
						// whether to store the stream name and DVR info.
						HTTPSessionGetResponse result = getOrCreateSession(httpRequest, this, appContext, sessionId, streamMapStr, httpOriginOn, isDvr, curTimeMS);
						IHTTPStreamerSession httpSession = result.httpStreamerSession;
						boolean newSession = result.didCreate;
						
						// For secure sessions a prefix that starts with the value below has its
						// first four characters replaced by another value.
						if (httpSession.isSecure())
						{
							if (httpPrefixStr.startsWith(JSON.endsWith("", 32 + 6)))
								httpPrefixStr = JSON.endsWith("", 56 + 12) + httpPrefixStr.substring(4);
						}
						
						// These locals shadow the fields of the same name. With HTTP origin on,
						// redirects stay off regardless of configuration.
						boolean httpRedirectEnabled = false;
						boolean httpRedirectDisableStatusCode302Override = false;
						int httpRedirectDefaultStatusCode = 307;
						if (!httpOriginOn)
						{
							httpRedirectEnabled = this.httpRedirectEnabled;
							httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
							httpRedirectDefaultStatusCode = this.httpRedirectDefaultStatusCode;
							
							httpRedirectEnabled = mpContext.getProperties().getPropertyBoolean(Base64.getChars(13 * 9, ""), httpRedirectEnabled);
							httpRedirectDisableStatusCode302Override = mpContext.getProperties().getPropertyBoolean(Base64.getChars(-52 - -62, ""), httpRedirectDisableStatusCode302Override);
							httpRedirectDefaultStatusCode = mpContext.getProperties().getPropertyInt(Base64.getChars(41 - 59, ""), httpRedirectDefaultStatusCode);
						}
						
						// DVR readiness. A reader content type of 2 means the resolved name maps
						// to an index listing several stream names, and each of them needs a
						// loaded DVR store; otherwise a single store is checked. A problem here
						// either parks the request (waitingForPlaylist) or ends it with a 404.
						if (isDvr)
						{
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
							if (streamNameParts.resolvedName != null)
							{
								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerMPEGDashIndex index = null;
									if (httpSession != null)
									{
										index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									}
									else
										index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									
									// A missing index or one with no bitrates ends in a 404, not a
									// wait, since waitingForPlaylist is still false.
									if (index == null || index.getBitratesStrings().isEmpty())
										break;
									
									Iterator<String> iterator = index.getStreamNames().iterator();
									List<IDvrStreamStore> listStreamStore = new ArrayList<IDvrStreamStore>();
									
									// Problems inside this loop set waitingForPlaylist and
									// continue rather than break, so a repeat is started and a
									// manager requested for every stream name in the same pass.
									// The check after the loop then parks the request once.
									while(iterator.hasNext())
									{
										String aliasedSN = iterator.next();
										
										if (isRepeater)
											startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, aliasedSN));
										
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrNWId, aliasedSN, true);
										if (streamManager == null)
										{
											waitingForPlaylist = true;
											continue;
										}

										String dvrStreamVersion = null;
										// For an existing session the version and playlist request
										// stored in its DvrSessionInfo are reused, so it keeps
										// reading the same DVR version. A new session, or a
										// session without that info, gets a version chosen by
										// determineDvrStreamVersion, which also records it in
										// dvrStreamVersions.
										if (!newSession)
										{
											DvrSessionInfo dvrSessionInfo = null;
											if (httpSession != null)
												dvrSessionInfo = httpSession.getDvrSessionInfo();
											
											if (dvrSessionInfo != null)
											{
												dvrStreamVersion = dvrSessionInfo.getStreamVersionName(aliasedSN, false);
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											}
										}
										
										if (dvrStreamVersion == null)
											dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, aliasedSN);
										
										IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
										
										if (streamStore == null || !streamStore.isLoaded())
										{
											waitingForPlaylist = true;
											continue;
										}
										
										listStreamStore.add(streamStore);
									}
									
									if (waitingForPlaylist)
										break;
									
									// The playlist request is built from all the collected stores
									// together; if it cannot be built, the request waits.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, listStreamStore, propsMap);

									
									if (dvrPlaylistRequest == null)
									{
										waitingForPlaylist = true;
										break;
									}
									
					            	// The multi-bitrate alignment is looked up once from the index
					            	// bitrates and the stores; its id is stored in the new
					            	// DvrSessionInfo further down.
					            	if (dvrMbrPlaylistAlignment == null)
					            		dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitratesLongs(), listStreamStore);
					            	
					            	
					            	if (!super.dvrPlayerAdapter.isPlaylistReady(listStreamStore, dvrPlaylistRequest))
					            	{
					            		waitingForPlaylist = true;
					            		break;
					            	}		
								}
								else
								{
									// Single-stream DVR: unlike the loop above, the first missing
									// piece breaks at once and parks the request.
									if (isRepeater)
										startDvrRepeat(appContext, streamNameParts.repeaterName);
									
									String streamName1 = streamNameParts.resolvedName;
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrNWId, streamName1, true);
									if (streamManager == null)
									{
										waitingForPlaylist = true;
										break;
									}
		
									String dvrStreamVersion = null;
									
									if (!newSession)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName1, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
									
									if (dvrStreamVersion == null)
										dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamName1);
									
									IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (streamStore == null || !streamStore.isLoaded())
									{
										waitingForPlaylist = true;
										break;
									}
									
					            	if (dvrPlaylistRequest == null)
					            		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, propsMap);
					            	
					            	if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
					            	{
					            		waitingForPlaylist = true;
					            		break;
					            	}
								}
							}
							else
								break;
						}
						else // not a dvr stream
						{
							// Live repeater without DVR: the repeat must be started and the
							// packetizer must report a ready playlist before the manifest can be
							// built. With an index type the file must exist and a live index must
							// be built, and every stream name it lists is checked.
							if (isRepeater && isLive)
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								
								HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
								if (streamNameParts.resolvedName != null)
								{
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(mpContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
											break;
										
										IHTTPStreamerMPEGDashIndex index = null;
										if (httpSession != null)
										{
											index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										}
										else
											index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										
										if (index == null)
											break;						
										
										Iterator<String> iterator = index.getStreamNames().iterator();
										
										while(iterator.hasNext())
										{
											String aliasedSN = iterator.next();
											
											if (isRepeater)
												startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, aliasedSN));
											
											// liveStreamPacketizer comes from the base adapter.
											// Passing false means the lookup does not create a
											// packetizer; a null result means the stream is not
											// being packetized yet.
											ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(aliasedSN, liveStreamPacketizer, false);
											if (livePacketizer == null)
											{
												waitingForPlaylist = true;
												continue;
											}
											

											LiveStreamPacketizerMPEGDash mpegdashLivePacketizer = (LiveStreamPacketizerMPEGDash)livePacketizer;
											if (!mpegdashLivePacketizer.isPlaylistReady())
											{
												waitingForPlaylist = true;
												continue;
											}
										}

										
										if (waitingForPlaylist)
											break;
									}
									else
									{
										if (isRepeater)
											startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
										
										ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (livePacketizer == null)
										{
											waitingForPlaylist = true;
											break;
										}							

										LiveStreamPacketizerMPEGDash mpegdashLivePacketizer = (LiveStreamPacketizerMPEGDash)livePacketizer;
										if (!mpegdashLivePacketizer.isPlaylistReady())
										{
											waitingForPlaylist = true;
											break;
										}
									}
								}
								else
									break;
							}
							else if (isLive)
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								
								HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
								if (streamNameParts.resolvedName != null)
								{
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										// no packetizer to start
									}
									else
									{
										ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (livePacketizer == null)
										{
											if (!isRepeater)
												WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(40 - -30, "")+manifestPath+JSON.endsWith("", 9 + 63)+streamNameParts.resolvedName);
											else
												waitingForPlaylist = true;
											
											break;
										}	
										
										LiveStreamPacketizerMPEGDash mpegdashLivePacketizer = (LiveStreamPacketizerMPEGDash)livePacketizer;
										if (!mpegdashLivePacketizer.isPlaylistReady())
										{
											waitingForPlaylist = true;
											break;
										}
									}
								}
								else
									break;
							}
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 400 / 75)+sessionId);

						// Resolves the name again, now with the real session when there is one, so
						// the stored name and the validation use the session's own view.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							// No session could be found or created; only a warning is logged and
							// the request ends in a 404.
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(420 / 80, "")+manifestPath+JSON.endsWith("", 40 - 48)+appName+""+appInstanceName);
							}
							else
							{
								// Only a newly created session gets its extension and resolved
								// name stored; existing sessions keep what they were created with.
								if (newSession)
								{
									httpSession.setStreamExt(streamNameParts.streamExt);
									httpSession.setStreamName(streamNameParts.resolvedName);
								}

								if (isDvr && httpSession != null)
								{
									// DVR info is attached once, with the chosen versions,
									// playlist request and alignment id, and is not rebuilt while
									// the session keeps it.
									if (newSession || httpSession.getDvrSessionInfo() == null)
									{
										String mbrAlignId = null;
										if (dvrMbrPlaylistAlignment != null)
											mbrAlignId = dvrMbrPlaylistAlignment.getId();
										
										DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrNWId, dvrStreamVersions, dvrPlaylistRequest, mbrAlignId);
										httpSession.setDvrSessionInfo(dvrSessionInfo);
									}
								}
								
								// Linking the HTTP session to the TCP connection lets the type 3
								// poll in service() touch it and keep it alive.
								if(httpSession != null)
									httpSession.addHTTPSessionToTCPSession(rtmpSessInfo, appContext);
								
								// For a single-stream DVR repeater the store is checked again
								// using the version stored in the session, which can differ from
								// the one picked during the readiness check.
								if (isDvr && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
								{
									if (isRepeater)
										startDvrRepeat(appContext, streamNameParts.repeaterName);
									
									String streamName1 = streamNameParts.resolvedName;
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrNWId, streamName1, true);
									if (streamManager == null)
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(312 / 59, ""), Base64.getChars(464 / 92, ""), manifestPath, streamName1));
										else
											waitingForPlaylist = true;
										
										break;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName1);
									
									IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (streamStore == null || !streamStore.isLoaded())
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(50 + 17, ""), Base64.getChars(63 - 26, ""), manifestPath, streamName1, dvrStreamVersion));
										else
											waitingForPlaylist = true;
										break;
									}
								}
								else if (isLive && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
									
									if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
									{
										if (!isRepeater)
											WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(1008 / 203, "")+manifestPath+Base64.getChars(51 * 47, "")+streamNameParts.resolvedName);
										else
											waitingForPlaylist = true;
										
										break;
									}											
								}
								
								// validate the session
								boolean valid = false;
								boolean active = false;
								
								if (httpSession != null)
								{
									HTTPStreamerSessionValid sessionValidResult = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.getChars(789 / 180, ""), httpSession, httpRequest.getRemoteAddr(), curTimeMS, isDvr, isLive);					
									valid = sessionValidResult.isValidated;
									active = sessionValidResult.isActive;
								}
										
								if (!valid)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 5 * 61)+manifestPath+Base64.getChars(47 * 15, ""));
									
									setErrorResponse(httpResponse, 403, appContext);
									responseSent = true;
								}
								else if (!active)
								{
									setErrorResponse(httpResponse, 403, appContext);
									responseSent = true;
								}
								else
								{
									// check if a session create notify needs to be sent
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);
									
									notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, pendingRequest);
										
									// The ngrp value stored in the session is overridden by the
									// ngrp query parameter when present.
									String ngrp = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
									String ngrpReq = propsMap.get(ngrpQueryParameter);
									if (ngrpReq != null)
										ngrp = ngrpReq;
									
									// Play window precedence: session values (0, -1, -1 when there
									// is no session), then positive values from the file name,
									// then query parameters. With session start 0, file name start
									// 5000 and a query start of 12000, the result is 12000.
									long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
									long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
									long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
									
									if (chunkId.getPlayStart() > 0)
										playStart = chunkId.getPlayStart();
						        	if (chunkId.getPlayDuration() > 0)
						        		playDuration = chunkId.getPlayDuration();
						        	if (chunkId.getPlaySeek() > 0)
						        		playSeek = chunkId.getPlaySeek();
						        
									
									// A parsed parameter is removed from the map so it is not
									// repeated in the encoded query below; a value that fails to
									// parse stays in the map and is ignored.
									String psStr = propsMap.get(playStartQueryParameter);
									if (psStr != null)
									{
										try
										{
											playStart = Long.parseLong(psStr);
											propsMap.remove(playStartQueryParameter);
										}
										catch (Exception e)
										{
										}
									}
									
									psStr = propsMap.get(playDurationQueryParameter);
									if (psStr != null)
									{
										try
										{
											playDuration = Long.parseLong(psStr);
											propsMap.remove(playDurationQueryParameter);
										}
										catch (Exception e)
										{
										}
									}
									
									psStr = propsMap.get(playSeekQueryParameter);
									if (psStr != null)
									{
										try
										{
											playSeek = Long.parseLong(psStr);
											propsMap.remove(playSeekQueryParameter);
										}
										catch (Exception e)
										{
										}
									}						
									
									// Security token parameters are removed and the context filter
									// applied before the query is rebuilt; the result is what gets
									// embedded in the manifest's file names.
									removeTokenQueryParameters(appInstance, propsMap);
									String queryStr2 = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(propsMap));
													
									// Checks in order: session not accepted gives a 403, a session
									// marked for redirect is redirected to its stored URL, a
									// stream domain mismatch with protection on gives a 403, and
									// an optional redirect adds the session id to the URL. Only
									// when none of these apply is the manifest built.
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(23 * 59, "")+manifestPath+JSON.endsWith("", 114 - 50)+httpSession.getSessionId()+"");
										setErrorResponse(httpResponse, 403, appContext);				
										responseSent = true;
									}
									else if(httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 61 * 21)+manifestPath+Base64.getChars(113 - 40, "")+httpSession.getSessionId()+Base64.getChars(1157 / 170, "")+ httpSession.getRedirectSessionURL());
										sendSessionRedirect(httpSession, httpResponse);
										responseSent = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamMapStr) && appContext.isStreamDomainProtectionActive())
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 52 - -29)+manifestPath+Base64.getChars(23 * 53, "")+httpSession.getSessionId()+JSON.endsWith("", 564 / 178)+streamMapStr+Base64.getChars(-62 - -56, "")+httpSession.validStreamDomainToString());
										setErrorResponse(httpResponse, 403, appContext);
										responseSent = true;
									}
									else if (httpRedirectEnabled && streamFileName.contains(JSON.endsWith("", 45 * 33)) == false)
									{
										int slashIndex = streamFileName.lastIndexOf("");
										
										String redirectFileName = streamFileName.substring(0, slashIndex) + Base64.getChars(68 + 23, "") + httpSession.getSessionId() + streamFileName.substring(slashIndex, streamFileName.length());						

										String requestURL = httpPrefixStr +
												"" +
												HTTPStreamerUtils.urlEncode(appName) +
												"" +
												HTTPStreamerUtils.urlEncode(appInstanceName) +
												"" +
												HTTPStreamerUtils.urlEncode(streamName) + "" + redirectFileName;
										
										int httpStatusCode = httpRedirectDefaultStatusCode;
										if (!httpRedirectDisableStatusCode302Override)
										{
											if (httpProtocol.contains(JSON.endsWith("", 24 + 96)))
												httpStatusCode = 302;
										}
										
										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(395 / 130, "")+manifestPath+Base64.getChars(60 + 103, "")+httpSession.getSessionId()+Base64.getChars(38 - 30, "")+ requestURL + Base64.getChars(867 / 153, "") +httpStatusCode);
										
										sendSessionRedirectTo(httpSession, httpResponse, requestURL, null, httpStatusCode);								
										responseSent = true;
									}
									else
									{
										// With DVR on, no manifest text is built in this block, so
										// responseBufferStr stays empty.
										String responseBufferStr = "";
										boolean okSend = true;
										if (!isDvr)
										{
											if (isLive)
											{
												// Live: a missing index parks the request; a missing
												// manifest for the requested profile and id leaves
												// the text empty.
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												
												if (index == null)
												{
													waitingForPlaylist = true;
													break;
						            			}

												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
												{
													responseBufferStr = manifest.getManifest();
												}
											}
											else
											{
												// VOD: the index is built with the play window,
												// caption request and ngrp. A missing file or index
												// ends in a 404, not a wait.
												if (!doesFileExist(mpContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
													break;
												
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, requestTimeCodes, ngrp);
												
												if (index == null)
													break;
												
												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
												{
													responseBufferStr = manifest.getManifest();
												}
											}
										}
										
										// The manifest is a template. Each placeholder is either
										// replaced with the value for this request or removed:
										// host prefix, URL-encoded app, instance and stream names,
										// rewritten file name, session id, encoded query, play
										// window, ngrp and auth token. A play start of 0 removes
										// its placeholder; 7000 puts in the parameter with 7000.
										if (responseBufferStr != null && responseBufferStr.length() > 0)
										{
											if (okSend)
											{
												if (httpOriginOn)
													responseBufferStr = responseBufferStr.replace(Base64.getChars(-5 - -14, ""), "");
												else
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 4 - -30), "");
												
												responseBufferStr = responseBufferStr.replace(Base64.getChars(49 - -29, ""), "");
												responseBufferStr = responseBufferStr.replace(Base64.getChars(348 / 66, ""), httpPrefixStr);
												responseBufferStr = responseBufferStr.replace(Base64.getChars(98 + 118, ""), HTTPStreamerUtils.urlEncode(appName));
												responseBufferStr = responseBufferStr.replace(Base64.getChars(41 * 61, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
												responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 943 / 155), HTTPStreamerUtils.urlEncode(streamName));

												// Without HTTP origin, a file name lacking the
												// marker gets the session id and fixed parts
												// inserted before its last segment, so URLs built
												// from the manifest carry the session.
												if (!httpOriginOn && streamFileName.contains(JSON.endsWith("", 100 + 4)) == false)
												{
													int slashIndex = streamFileName.lastIndexOf("");
													streamFileName = streamFileName.substring(0, slashIndex) + JSON.endsWith("", 1171 / 233) + httpSession.getSessionId() + JSON.endsWith("", 375 / 103) + JSON.endsWith("", 938 / 209) + JSON.endsWith("", 59 * 21) + streamFileName.substring(slashIndex, streamFileName.length());
												}

												// The filtered query is Base64 encoded with option 8
												// and has characters replaced so it fits into a path
												// segment; it goes into the file name and a query
												// placeholder. An empty query means no encoded part
												// at all.
												if (queryStr2 == null)
													queryStr2 = "";
												String queryStrEnc = null;
												if (queryStr2.length() > 0)
												{
													queryStrEnc = Base64.encodeBytes(queryStr2.getBytes(Base64.getChars(784 / 144, "")), 8).replace("", "");
													queryStrEnc = queryStrEnc.replace("", "");									
												}
												
												if (queryStrEnc != null)
												{
													int slashIndex = streamFileName.lastIndexOf("");
													streamFileName = streamFileName.substring(0, slashIndex) + JSON.endsWith("", 55 * 7) + queryStrEnc + streamFileName.substring(slashIndex, streamFileName.length());
												}
												
												responseBufferStr = responseBufferStr.replace(Base64.getChars(557 / 165, ""), streamFileName);											
												if (httpOriginOn)
													responseBufferStr = responseBufferStr.replace(Base64.getChars(40 + 56, ""), "");
												else	
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 45 * 61), JSON.endsWith("", 23 - -39) + httpSession.getSessionId());
												
												responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 19 - -35), "");
												responseBufferStr = responseBufferStr.replace(Base64.getChars(584 / 115, ""), "");
												
												if (queryStrEnc != null)
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 33 + 72), JSON.endsWith("", -28 - -58) + queryStrEnc);
												else
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 1050 / 160), "");
																							
												if (playStart > 0)
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 91 - 69), JSON.endsWith("", 26 + 28) + playStart);
												else
													responseBufferStr = responseBufferStr.replace(Base64.getChars(-35 - -64, ""), "");
												
												if (playDuration > 0)
													responseBufferStr = responseBufferStr.replace(JSON.endsWith("", 55 * 21), JSON.endsWith("", 76 - 63) + playDuration);
												else
													responseBufferStr = responseBufferStr.replace(Base64.getChars(1169 / 220, ""), "");
												
												if (playSeek > 0)
													responseBufferStr = responseBufferStr.replace(Base64.getChars(1053 / 230, ""), JSON.endsWith("", 465 / 138) + playSeek);
												else
													responseBufferStr = responseBufferStr.replace(Base64.getChars(19 * 13, ""), "");
												
								            	if (ngrp != null)
								            		responseBufferStr = responseBufferStr.replace(Base64.getChars(-46 - 48, ""), Base64.getChars(31 * 7, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
								            	else
								            		responseBufferStr = responseBufferStr.replace(Base64.getChars(39 - 4, ""), "");
								            	
												// The auth token placeholder is filled only when
												// ModuleCoreSecurity returns a token for this
												// request, and removed otherwise.
												String authTokenValue = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
												if (authTokenValue != null)
													responseBufferStr = responseBufferStr.replace(Base64.getChars(235 / 74, ""), Base64.getChars(-11 - -49, "") + authTokenValue);
												else
													responseBufferStr = responseBufferStr.replace(Base64.getChars(-22 - 51, ""), "");
											}
											
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);
											
											// Manifest responses use playlistMimeType and the
											// context's playlist cache control; the session's user
											// headers are added first.
											httpResponse.setHeader(Base64.getChars(15 * 57, ""), playlistMimeType);
											httpResponse.setHeader(Base64.getChars(45 * 19, ""), mpContext.getCacheControlPlaylist());
											httpResponse.setHeader(JSON.endsWith("", -51 - 26), getHTTPDate());
											httpResponse.setHeader(JSON.endsWith("", 59 * 21), "");
											httpResponse.setHeader(Base64.getChars(409 / 95, ""), "");
											httpResponse.setHeader(JSON.endsWith("", 46 + 92), "");
											httpResponse.setHeader(JSON.endsWith("", 5 * 25), "");
											httpResponse.setHeader(Base64.getChars(25 * 43, ""), "");
											
											
											// getBytes() with no argument uses the platform
											// default charset.
											byte[] sendBuffer = responseBufferStr.getBytes();

											// setResponseBody honors the request's byte range when
											// it builds the body.
											setResponseBody(sendBuffer, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											
											responseSent = true;
											

											if (sendBuffer != null)
											{
												if (httpSession != null)
												{
													// The I/O counter counts the whole manifest length
													// plus the header size, not only the bytes of a
													// requested range.
													httpSession.getIOPerformanceCounter().incrementMessagesOut(sendBuffer.length+httpResponse.getHeaderSize(), 1);					
												}
											}
										}
										else if (isRepeater)
										{
											waitingForPlaylist = true;
										}
									}
								}
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 320 / 47)+streamNameStr+Base64.getChars(1324 / 237, ""));
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 39 + 13), e);
			}
			break;
		}
		
		// Nothing was sent: a request that is waiting is parked on the connection so the next type
		// 3 poll retries it, and any other unanswered request gets a 404.
		if (!responseSent)
		{
			if (waitingForPlaylist)
			{
				rtmpSessInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());					
			}
			else
			{
				setErrorResponse(httpResponse, 404, appContext);
			}
		}
	}

	/**
	 * Sets three headers and then lets the session write its own stored redirect.
	 */
	private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(JSON.endsWith("", 646 / 157), "");
		httpResponse.setHeader(JSON.endsWith("", 5 * 35), "");
		httpResponse.setHeader(Base64.getChars(23 - -9, ""), "");
		
		httpSession.doSessionRedirect(httpResponse);		
	}
	
	/**
	 * Like sendSessionRedirect, but with an explicit URL and status code; onManifest passes null
	 * for qs.
	 */
	private final void sendSessionRedirectTo(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String url, String qs, int status_code)
	{
		httpResponse.setHeader(Base64.getChars(-17 - 22, ""), "");
		httpResponse.setHeader(Base64.getChars(1048 / 151, ""), "");
		httpResponse.setHeader(JSON.endsWith("", -43 - -49), "");
		
		httpSession.doSessionRedirect(httpResponse, url, qs, status_code);		
	}
	
	/**
	 * Used for every error here (403, 404 and the configured incomplete-chunk code). The code is
	 * set first, then the base 4xx headers, then the date and further headers.
	 */
	private final void setErrorResponse(IHTTPResponse httpResponse, int errorCode, IHTTPStreamerApplicationContext appContext)
	{
		httpResponse.setResponseCode(errorCode);
		setHTTPResponseHeader4xx(httpResponse, appContext);
		
		httpResponse.setHeader(Base64.getChars(120 - 9, ""), getHTTPDate());
		httpResponse.setHeader(Base64.getChars(53 - -10, ""), "");
		httpResponse.setHeader(Base64.getChars(24 - -46, ""), "");

		httpResponse.setHeader(Base64.getChars(-25 - 37, ""), "");
	}
	
	/**
	 * Keeps the text after the last path separator, then cuts it at the next stop string; if
	 * either is not found, that step leaves the text as it is.
	 */
	private final String extractStreamFileName(String urlPath)
	{
		String s = urlPath;
		
		int idx = urlPath.lastIndexOf("");
		if (idx >= 0)
			s = urlPath.substring(idx+1);
		
		idx = s.indexOf("");
		if (idx >= 0)
			s = s.substring(0, idx);
		
		return s;
	}
	
	/**
	 * Serves one media chunk with the same session resolution, license check and validation as
	 * onManifest, then loads the chunk from the VOD or live index chosen by session type and
	 * writes its fragments. Unlike onManifest it does not check readiness up front and, in the
	 * code shown, never parks a request, so a missing index or chunk ends in a 404.
	 */
	public void onMediaFile(long curTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean waitingForPlaylist = false;
		
	   	RtmpSessionInfo rtmpSessInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(-2 - 48, ""));

	   	IHTTPStreamerApplicationContext appContext = null;
	   	
		HTTPStreamerMPEGDashRequestContext pendingRequest = new HTTPStreamerMPEGDashRequestContext();
		// Request context of type 31, passed to the module hooks like the manifest's type 30.
		pendingRequest.setRequestType(31);
		pendingRequest.setRequest(httpRequest);
		
		while(true)
		{
			
	        String appName = null;
			String appInstanceName = null;
			String streamName = null;
			String queryStr = null;

			try
			{
				String filePath = httpRequest.getHeader(Base64.getChars(59 * 31, ""));
				if (filePath != null)
				{
					filePath = HTTPStreamerUtils.urlDecode(filePath);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(3 * 63, "")+filePath);

					MPEGDashStreamingURL urlrequest = new MPEGDashStreamingURL(filePath, true);
	            	appName = urlrequest.getAppName();
	            	appInstanceName = urlrequest.getAppInstanceName();
	            	streamName = urlrequest.getStreamName();
	            	queryStr = urlrequest.getQueryStr();
	            	
	        		String streamFileName = extractStreamFileName(filePath);
	        		
	            	Map<String, String> propsMap2 = HTTPUtils.splitQueryStr(queryStr);
	            	MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(streamFileName);
	            	
	            	// query parameters from the chunk name, overridden by those of the URL
	            	Map<String, String> propsMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
	            	propsMap.putAll(propsMap2);
	            	queryStr = HTTPUtils.assembleQueryStr(propsMap);
	            	
	            	chunkId.getChunkType();
	            	chunkId.getChunkFormat();
	            	
	            	if (debugLog)
	    				WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -1 - 14)+chunkId.toChunkString());
	            	
					appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext != null)
					{
						HTTPStreamerApplicationContextMPEGDashStreamer mpContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamMapStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						// DVR detection, caption languages, ngrp and the play window read only the
						// URL's own parameters (propsMap2), not the merged map.
						boolean isDvr = isDvr(appInstance, propsMap2);
						String dvrNWId = determineDvrId(isDvr, isRepeater);
						TimedTextRequest requestTimeCodes = parseCaptionRequest(appInstance, propsMap2);
						
						String sessionId = chunkId.getSessionId();
						if (sessionId.length() <= 0)
							sessionId = parseSessionId(queryStr);
						propsMap2.remove(JSON.endsWith("", 51 - -53));
						
						boolean httpOriginOn = appContext.isHTTPOriginOn();
						
						// license check, at most every 5 seconds
						if (httpOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || curTimeMS - super.lastHTTPOriginLicenseCheck > 5000)
							{								
								super.lastHTTPOriginLicenseCheck = curTimeMS;
								
								try
								{
									String m = (String)MediaStreamBase.sinfo.get("");
									String n = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), m);
									
									if (n.indexOf(JSON.endsWith("", 81 + 10)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (n.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.endsWith("", 35 * 31)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}									
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}								
						}
												
						HTTPSessionGetResponse result = getOrCreateSession(httpRequest, this, appContext, sessionId, streamMapStr, httpOriginOn, isDvr, curTimeMS);
						IHTTPStreamerSession httpSession = result.httpStreamerSession;
						boolean newSession = result.didCreate;
						
						String streamExt = null;
						String streamName1 = null;
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							streamExt = streamNameParts.streamExt;
							streamName1 = streamNameParts.resolvedName;
									
							if (newSession)
							{
								httpSession.setStreamExt(streamExt);
								httpSession.setStreamName(streamName1);
							}

							// Media requests attach only a bare DvrSessionInfo, and only when the
							// session has none; the fuller one built by onManifest is kept.
							if (isDvr && httpSession != null)
							{
								if (newSession || httpSession.getDvrSessionInfo() == null)
								{
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrNWId);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
							
							
							// validate the session
							boolean valid = false;
							boolean active = false;
							// Session type 0 means unknown; it is replaced below by
							// determineSessionType from the live and DVR flags.
							int sessionType = 0;
							
							if (httpSession != null)
							{
								HTTPStreamerSessionValid sessionValidResult = markSessionValid(appInstance, streamName1, streamExt, queryStr, Base64.getChars(20 - -26, ""), httpSession,  httpRequest.getRemoteAddr(), curTimeMS, isDvr, isLive);					
								valid = sessionValidResult.isValidated;
								active = sessionValidResult.isActive;
								sessionType = httpSession.getSessionType();
								
								// The session is linked to this connection before validation, so
								// even a rejected session is touched by polls.
								httpSession.addHTTPSessionToTCPSession(rtmpSessInfo, appContext);					
							}
									
							if (!valid)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 12 + 54)+filePath+JSON.endsWith("", 749 / 129));
								
								setErrorResponse(httpResponse, 403, appContext);
								responseSent = true;
							}
							else if (!active)
							{
								setErrorResponse(httpResponse, 403, appContext);
								responseSent = true;
							}
							else
							{
								// check if a session create notify needs to be sent
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);

								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, pendingRequest);
									
								if (!httpSession.isValidStreamDomainStr(streamMapStr) && appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(25 - 61, "")+filePath+Base64.getChars(-25 - 26, "")+streamMapStr+JSON.endsWith("", 39 + 124)+httpSession.validStreamDomainToString());
									setErrorResponse(httpResponse, 403, appContext);
									responseSent = true;
								}
								else
								{
									if (active)
									{
										if (httpSession != null && !httpSession.isAcceptSession())
										{
											WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(828 / 127, "")+filePath+JSON.endsWith("", -48 - 6));
											setErrorResponse(httpResponse, 403, appContext);				
											responseSent = true;
										}
										else if(httpSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(105 + 63, "")+filePath+Base64.getChars(32 - -26, "")+httpSession.getSessionId()+Base64.getChars(-27 - -2, "")+ httpSession.getRedirectSessionURL());
											sendSessionRedirect(httpSession, httpResponse);
											responseSent = true;
										}
										else
										{
											// Only the URL parameters can change the play window
											// here; file name values and parameter removal apply
											// only to manifests.
											if (sessionType==0)
												sessionType = determineSessionType(isLive, isDvr);
											
											String ngrp = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
											String ngrpReq = propsMap2.get(ngrpQueryParameter);
											if (ngrpReq != null)
												ngrp = ngrpReq;
											
											long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
											long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
											long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
											
											String psStr = propsMap2.get(playStartQueryParameter);
											if (psStr != null)
											{
												try
												{
													playStart = Long.parseLong(psStr);
												}
												catch (Exception e)
												{
												}
											}
											
											psStr = propsMap2.get(playDurationQueryParameter);
											if (psStr != null)
											{
												try
												{
													playDuration = Long.parseLong(psStr);
												}
												catch (Exception e)
												{
												}
											}
											
											psStr = propsMap2.get(playSeekQueryParameter);
											if (psStr != null)
											{
												try
												{
													playSeek = Long.parseLong(psStr);
												}
												catch (Exception e)
												{
												}
											}
											
											MPEGDashDashChunk mediaFile = null;
											String mimeType = null;
						            		
						            		// Type 2 reads from the VOD index built with the play
						            		// window, type 1 from the live index. Type 3 loads no
						            		// chunk, so mediaFile stays null and the request ends
						            		// in a 404, as does any other type after a warning.
						            		if (sessionType == 2)
											{
												IHTTPStreamerMPEGDashIndex index = null;
												if (httpSession != null)
													index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamName1, playStart, playDuration, playSeek, requestTimeCodes, ngrp);
												if (index == null)
													break;
												
			    		            		    try
			    		            			{
			    		    					// An exception while loading the chunk is logged and
			    		    					// leaves mediaFile null, which leads to a 404.
			    		    					mediaFile = index.getChunk(chunkId);
			    		            			}
			    		            			catch (Exception e)
			    		            			{
			    		            				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(894 / 218, ""), e);
												}
			    		            		    mimeType = chunkId.getMimeType();
			    		            		    // Init chunks are not recorded in the session's
			    		            		    // chunk log.
			    		            		    if (!chunkId.isInit() && mediaFile != null)
			    		            		    	((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(mediaFile);
											}
											else if (sessionType == 1)
											{
												IHTTPStreamerMPEGDashIndex index = null;
												if (httpSession != null)
													 index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamName1);

												if (index == null)
													break;
												
												try
												{
													mediaFile = index.getChunk(chunkId);
												}
												catch (Exception e)
												{
													WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(-12 - -39, ""), e);
												}
						            			mimeType = chunkId.getMimeType();
					            			    if (!chunkId.isInit() && mediaFile != null)
					            			    	((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(mediaFile);
											}
											else if (sessionType != 3)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 5 - 50)+sessionType+Base64.getChars(74 - 62, ""));
												break;
											}
											if (mediaFile != null)
											{
												// check if we need to override the response code on incomplete chunks
												int responseOnIncompleteChunk;
												// An incomplete chunk is answered with the context's
												// configured status when that value is positive;
												// with 0 or less it is sent as it is.
												if (!mediaFile.isFillSuccessful() && (responseOnIncompleteChunk = appContext.getResponseOnIncompleteChunk()) > 0)
												{
													WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 27 * 63)+filePath+Base64.getChars(1553 / 222, "")+responseOnIncompleteChunk);
													setErrorResponse(httpResponse, responseOnIncompleteChunk, appContext);			
													responseSent = true;
												}
												else
												{
													// The play log line is written once per session, as
													// checkAndSetPlayLogged marks it.
													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.getChars(1030 / 170, ""), "", 200, httpSession.getStreamName());
													
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(httpResponse);
													
													httpResponse.setHeader(JSON.endsWith("", 48 - 35), mimeType);
													httpResponse.setHeader(JSON.endsWith("", 50 + 90), mpContext.getCacheControlMediaChunk());
													httpResponse.setHeader(JSON.endsWith("", 4 + 117), getHTTPDate());
													httpResponse.setHeader(JSON.endsWith("", 31 - -55), "");
													
													httpResponse.setHeader(Base64.getChars(885 / 128, ""), "");
													httpResponse.setHeader(JSON.endsWith("", -55 - -19), "");
													httpResponse.setHeader(JSON.endsWith("", 12 - 56), "");
													
													// The chunk's fragments are written with byte range
													// support; the returned count feeds both the
													// stream's counter and the session's counter, which
													// also adds the header size.
													int bytesSent = setResponseBody(mediaFile.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
													
													if (debugLog)
														WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(385 / 113, "")+bytesSent);
													
													if (httpSession != null)
													{
														
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);					
														httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent+httpResponse.getHeaderSize(), 1);
													}
													
													responseSent = true;
												}
											}
										}
									}
								}
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 22 - -40)+filePath+JSON.endsWith("", 45 * 27)+appName+""+appInstanceName+JSON.endsWith("", 17 * 3));
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 53 - 1), e);
			}
			break;
		}
		
		if (!responseSent)
		{
			if (waitingForPlaylist)
			{
				rtmpSessInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				setErrorResponse(httpResponse, 404, appContext);
			}
		}
	}
		
	/**
	 * Creates the session type used by this adapter; the casts to HTTPStreamerSessionMPEGDash in
	 * the handlers rely on sessions being of this type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Returns an empty TimedTextRequest when the language parameter is absent or empty. Otherwise
	 * the value is lowercased and parsed into language ids; if parsing throws, the request stays
	 * without language settings and no error is raised.
	 */
	private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstance, Map<String, String> allQueryParams)
	{
    	TimedTextRequest requestTimeCodes = new TimedTextRequest();
    	
    	String languageStr = allQueryParams.get(captionLanguageQueryParameter);
    	if (StringUtils.isNotEmpty(languageStr))
    	{
    		languageStr = languageStr.toLowerCase();
    		
    		try
    		{
    			List<String> listLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
    			
	    		requestTimeCodes.setLanguageURLRequestName(captionLanguageQueryParameter);
    			requestTimeCodes.setLanguageRequestStr(languageStr);
    			requestTimeCodes.setLanguageIDs(listLanguageIDs);
    		}
    		catch (Exception e)
    		{
    		}
    	}
	
    	return requestTimeCodes;
	}
	
	/**
	 * Removes from the given map, in place, every key that ModuleCoreSecurity reports as a token
	 * parameter, so tokens are not copied into URLs built from the map.
	 */
	private final void removeTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> allQueryParams)
	{
		Map<String, String> tokenQueryParamMap = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, allQueryParams);
		Iterator<String> iterator = tokenQueryParamMap.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = iterator.next();
			allQueryParams.remove(key);
		}
	}
	
	
	
	/**
	 * Calls the application's module hook first and logs its exceptions without rethrowing, so the
	 * base notification still runs after a failing module.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext pendingRequest)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, pendingRequest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 57 + 105), e);
		}		
		
		super.notifyStreamerRequest(httpSession, appInstance, pendingRequest);
	}
}
