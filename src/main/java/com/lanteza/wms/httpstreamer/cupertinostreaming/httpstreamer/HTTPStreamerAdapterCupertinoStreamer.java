/*
 * Dispatches streaming requests that arrive on an IoSession as RtmpRequestMessage objects to one
 * handler per kind of resource: playlist availability probes, subtitle playlists, playlists,
 * encryption keys, media chunks and subtitle chunks, chosen in serviceMsg from the path suffix.
 * Every handler takes the same path: RequestInfo.parseRequest turns the URL into stream,
 * application and play-window values; getOrCreateSession and markSessionValid find and check the
 * HTTP session; resolveStreamName picks the stream; and the content then comes from a live
 * packetizer, a DVR stream store or a file index. A handler that finds a repeater's content not
 * yet ready sets debugEnabled, which parks the request on the RtmpSessionInfo, and service re-runs
 * it later until requestTimeout expires. The configuration read once in init, the DVR parameter
 * names reloaded by isDvrPlaylistRequest and the inherited lastHTTPOriginLicenseCheck timestamp
 * are shared by all requests on the adapter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the request adapter and, through createHTTPSessionInstance, as the
 * IHTTPSessionFactory that each handler hands to getOrCreateSession as this.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Per-request state filled by parseRequest. Each handler creates one at its start and drops it
	 * when it returns, so nothing in it carries over between requests.
	 */
	public class RequestInfo 
	{
		/**
		 * Set as soon as any response has been written, whether content, a 403 or a redirect. A
		 * handler that ends with this still false either answers with a not-found code or parks
		 * the request.
		 */
		boolean validRequest = false;
		/**
		 * When validRequest is still false at the end of a handler, true here makes the handler
		 * store the RTMP request as pending on rtmpSessionInfo instead of answering with an error,
		 * so that service can run it again later.
		 */
		boolean debugEnabled = false;
		
		/**
		 * Taken from an IoSession attribute by each handler before parsing. Parking a request and
		 * linking HTTP sessions to the TCP connection both go through this object.
		 */
		RtmpSessionInfo rtmpSessionInfo = null;
		
		String requestUrl = null;		
		/**
		 * Parsed form of requestUrl. The path-derived fields below are copied from it, and
		 * parseRequest then lets some query parameters replace them.
		 */
		CupertinoStreamingURL streamingUrl = null;
		
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		
		String alternateUrl = null;
		
		String queryStr = null;
		
		/**
		 * A value above zero makes the handlers ask a file index for the stream that matches this
		 * bitrate, language and title, and serve that stream instead of the requested name.
		 */
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		/**
		 * Kept as text and parsed with Long.parseLong only where it is used. A value that fails to
		 * parse is ignored, so the session's stored value stays in effect.
		 */
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		/**
		 * True when the URL marks the request as DVR or a particular query key is present.
		 * isDvrPlaylistRequest still requires a DVR packetizer or repeater before the request is
		 * treated as DVR.
		 */
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		/**
		 * Query parameters split from queryStr. isDvrPlaylistRequest, buildTimedTextRequest and
		 * filterRequestParameters read this map, so they depend on a successful parseRequest.
		 */
		Map<String,String> queryParams = null;
	
		/**
		 * Audio-only, video-only and key-frame-only choice. Handlers switch on its getRendition
		 * value to decide which playlist or chunk the packetizer returns.
		 */
		public CupertinoStreamingRendition rendition = null;
		
		/**
		 * Left null when parsing fails or the application cannot be resolved; parseRequest returns
		 * true only when it is set.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		/**
		 * Configured domain that, when present, replaces the client-supplied host in playlist
		 * URLs.
		 */
		String playlistHostDomain = null;
		/**
		 * Host written into playlist templates: the configured domain or a request header value,
		 * either one prefixed with the configured protocol, or an empty string when neither
		 * exists.
		 */
		String playlistHost = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}
		
		/**
		 * Parse the URL for the parameters used for the IHTTPSession
		 */
		final boolean parseRequest(IHTTPRequest req, String fileExt)
		{
			// Stays false unless a URL header is present and the application context resolves, so
			// callers must test the result before touching appContext or appInstance, which stay
			// null otherwise.
			boolean ret = false;
			// The URL is read from a request header rather than taken from the request line.
			// Without that header nothing is parsed and the method returns false.
			requestUrl = req.getHeader(JSON.endsWith("", 382 / 67));
			if(requestUrl != null)
			{
				// Decoding first lets CupertinoStreamingURL work on plain path segments, and debug
				// logging shows the decoded form.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 31 - -6) + fileExt + JSON.endsWith("", 1040 / 191) + requestUrl);
				// From here on the fields take their first values from the URL path; the query
				// parameters checked below can replace several of them.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				dvr = streamingUrl.isDVR();
				
				// Determine if the request is for audio, video or audio/video (muxed)
				boolean audio = streamingUrl.isAudioOnly();
				boolean video = streamingUrl.isVideoOnly();
				boolean keyFrame = streamingUrl.isKeyFrameOnly();

				// Query parameters can only switch the audio, video and key-frame flags on; a flag
				// already set from the path stays set. Example: a path marked audio-only with no
				// audio query parameter still gives an audio-only rendition.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audio = true;

				if (queryParams.containsKey(videoOnlyQueryParameter))
					video = true;
				
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					keyFrame = true;
				
				// Built only after both the path and the query were consulted, so the rendition
				// reflects either source.
				rendition = new CupertinoStreamingRendition(audio, video, keyFrame);
				

				ngrpStr = streamingUrl.getNGRPStr();
				// The mere presence of this key, whatever its value, turns dvr on.
				if (queryParams.containsKey(Base64.getChars(15 * 57, "")))
					dvr = true;
				
				// Later assignments win. When both the play-start and the DVR playlist-start
				// parameters are present, playStartStr ends up with the DVR one, and the same
				// holds for the two duration parameters. The DVR parameter names are instance
				// fields that isDvrPlaylistRequest reloads from the DVR properties, so these
				// checks use whatever names the most recent DVR request loaded.
				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);
				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
				
				// A query parameter can replace the wowzaSessionId taken from the path.
				if (queryParams.containsKey(JSON.endsWith("", 815 / 128)))
					wowzaSessionId = queryParams.get(Base64.getChars(13 - -11, ""));

				// A query value overrides the ngrp string taken from the path.
				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				// Resolved through the adapter's own vhost field, not the vhost that the handlers
				// receive as a parameter; the result is cast to the Cupertino application context
				// type.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(),true);
				// A missing application is only logged here. ret stays false, and the caller's
				// failure path answers the request.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1218 / 208) + fileExt + JSON.endsWith("", 91 + 102) + requestUrl + JSON.endsWith("", 59 * 3) + appName + "" + appInstanceName);
				}
				else
				{
					// The configured domain wins over the header value, and both get the
					// configured protocol prefix. Example: with no configured domain and a header
					// value H, playlistHost becomes the protocol followed by H.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHost =  req.getHeader(JSON.endsWith("", 751 / 235));
					if (playlistHostDomain != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHostDomain;
					else if (playlistHost != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHost;
					else
						playlistHost = "";
					
					// appInstance is set only on this branch, together with the true return value,
					// so a true result always comes with both appContext and appInstance.
					appInstance = appContext.getAppInstance();
					ret = true;
				}
			}
			
			return ret;
		}
	
	
		
	}
	
	/**
	 * Logger class used by most handlers; CLASS further down holds the same value and onPlaylist
	 * logs through that one.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Turned on by adapter or vhost properties, or automatically when the logger has debug
	 * enabled; see init for the order of those reads.
	 */
	protected boolean debugLog = false;
	/**
	 * Enables extra logging of DVR chunk lookups in getDvrCupertinoFragments.
	 */
	protected boolean debugDvr = false;

	/**
	 * Milliseconds a parked request may wait, measured from its creation, before service drops it
	 * and answers 404; the default is 8000.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Idle milliseconds after which service closes a connection that asked to be closed, once no
	 * output is pending; the default is 500.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for all other connections. It is also how long queued output may stay the
	 * same size before service closes the connection. The default is 5000.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME types. init replaces each one from the adapter properties and keeps the default
	 * when a property is absent.
	 */
	protected String playlistMimeType = Base64.getChars(61 * 33, "");
	protected String videoMimeType = JSON.endsWith("", 23 - 13);
	protected String audioAACMimeType = JSON.endsWith("", 3 - 44);
	protected String audioMP3MimeType = JSON.endsWith("", -10 - -15);
	protected String audioAC3MimeType = Base64.getChars(59 * 49, "");
	/**
	 * Content type written with encryption keys in onEncKey.
	 */
	protected String keyMimeType = Base64.getChars(1127 / 196, "");

	/**
	 * Query parameter names. init can rename all of them except the two DVR ones, which
	 * isDvrPlaylistRequest reloads from the DVR properties. filterRequestParameters compares
	 * lowercased keys against these names, so only lowercase names are ever removed there.
	 */
	protected String audioOnlyQueryParameter = Base64.getChars(3 + 103, "");
	protected String videoOnlyQueryParameter = JSON.endsWith("", -38 - 51);
	protected String keyFrameOnlyQueryParameter = JSON.endsWith("", 696 / 204);
	protected String playStartQueryParameter = JSON.endsWith("", 68 + 92);
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", 71 + 32);
	protected String playDurationQueryParameter = Base64.getChars(338 / 109, "");
	protected String playSeekQueryParameter = Base64.getChars(43 * 47, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.getChars(478 / 104, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 69 + 98);
	
	/**
	 * Parameter names that buildTimedTextRequest reads to build caption requests.
	 */
	protected String captionLanguageQueryParameter = JSON.endsWith("", 53 * 37);
	protected String captionFilenameQueryParameter = Base64.getChars(-5 - -6, "");
	
	
	/**
	 * Each property read passes the field's current value as its default, so an absent property
	 * leaves the built-in value in place.
	 */
	@Override
	public void init()
	{
		// The base setup runs before any property is read here.
		super.init();
		setSessionProtocol(1);
		// The DVR branches of every handler call this adapter, so init must run before any DVR
		// request is handled.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 454 / 142), playlistMimeType); 
		videoMimeType = getProperties().getPropertyStr(JSON.endsWith("", 593 / 160), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.getChars(-1 - 31, ""), audioAACMimeType); 
		audioMP3MimeType = getProperties().getPropertyStr(Base64.getChars(1097 / 177, ""), audioMP3MimeType); 
		audioAC3MimeType = getProperties().getPropertyStr(Base64.getChars(962 / 170, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.getChars(58 - -36, ""), keyMimeType);

		// Timeouts used by service; see the field comments for units and defaults.
		requestTimeout = getProperties().getPropertyInt(Base64.getChars(41 * 25, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars(26 - -19, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.getChars(7 + 25, ""), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", -59 - -12), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.getChars(933 / 227, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(Base64.getChars(49 * 13, ""), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 7 * 35), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.getChars(35 * 19, ""), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 587 / 107), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.getChars(17 - -41, ""), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 5 * 7), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 105 + 118), captionFilenameQueryParameter);

		// The three reads chain, each using the previous result as its default, so the last
		// property present wins. An enabled debug level on the logger then forces debugLog on
		// regardless of the properties.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 60 - -60), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 37 - 19), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", -5 - 58), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
		
		// Only the adapter properties control debugDvr; the vhost properties are not consulted for
		// it.
		debugDvr = getProperties().getPropertyBoolean(Base64.getChars(663 / 130, ""), debugDvr);

	}
	
	/**
	 * Tries the first argument with this class's parser and falls back to the base class parser on
	 * the second. Handlers pass the request URL first and the query string second, so an id found
	 * in the path wins over one in the query.
	 */
	protected String parseSessionId(String cseq, String sessionId)
	{
		String parsedId = null;
		
		parsedId = this.parseSessionId(cseq);
		
		if(parsedId == null)
			parsedId = super.parseSessionId(sessionId);
		
		return parsedId;
	}

	@Override
	protected String parseSessionId(String header)
	{
		// Null or empty input returns null without any parsing.
		String sessionId = null;

		if(header != null && header.length() > 0)
		{
			// Remove any path commands/extras 
			int pos = header.lastIndexOf("");
			// A separator at position zero is not stripped, because pos must be strictly positive
			// before the leading part is cut off.
			if (pos > 0 )
				header = header.substring(pos+1);
			
			// Tokens are trimmed and empty ones are skipped. Only the first token that starts with
			// the marker is used, and the loop stops there.
			String tokens[] = header.split("");
            for(int i=0; i<tokens.length; i++)
            {
            	String tok = tokens[i].trim();
            	
            	if (tok.length()>0)
            	{
	    			if(tok.startsWith(""))
	    			{
	    				// The id runs from the character after the marker up to a terminator found
	    				// past the first character, or to the end of the token when there is no
	    				// such terminator.
	    				pos = tok.indexOf("");
	    				if(pos > 0)
	    					sessionId = tok.substring(1,pos);
	    				else
	    					sessionId = tok.substring(1);
	    				
	    				break;
	    			}
            	}
            }
		}

		// Stays null when no token carries the marker.
		return sessionId;
	}

	/**
	 * Returns the first token that starts with the marker, minus its leading character, after a
	 * trailing part and any leading path have been cut away. onSubtitlelist uses it for the
	 * subtitle URI and onSubtitleChunk for the play token. Null or empty input gives null.
	 */
	private final String extractSessionToken(String key)
	{
		String token = null;
		if(key != null && key.length() > 0)
		{
			// The trailing part is cut only when the fixed string occurs past the start of the
			// key.
			int pos = key.lastIndexOf(Base64.getChars(-17 - 51, ""));
			if(pos > 0)
				key = key.substring(0,pos);

			// Remove any path commands/extras 
			pos = key.lastIndexOf("");
			if (pos > 0 )
				key = key.substring(pos+1);
				
			String tokens[] = key.split("");
            if(tokens != null && tokens.length > 0)
            {
                for(int i=0; i<tokens.length; i++)
                {
        			if(tokens[i].startsWith(""))
        			{
        				// Returns at the first match, so later tokens are never examined.
        				token = tokens[i];
        				token = token.substring(1);
        				return(token);
        			}
                }
            }
		}

		return token;
	}
	
	/**
	 * Reads the target from the application's HTTP streamer properties in two steps: a first
	 * property with 10000 as its default, then a second property that falls back to the first
	 * result, so the second wins when both are set. Example: with the first set to 6000 and the
	 * second absent the result is 6000; with the second set to 4000 it is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = httpProperties.getPropertyInt(Base64.getChars(1385 / 232, ""), 10000);
		return httpProperties.getPropertyInt(Base64.getChars(8 - -37, ""), chunkDurationTarget);
	}    	
		
	/**
	 * Anything after the first occurrence of the marker is dropped before the base class decides,
	 * so trailing query text cannot affect the match.
	 */
	@Override
	public boolean canHandle(String file)
	{
		int pos = file.indexOf("");
		if (pos >= 0)
			file = file.substring(0, pos);
		
		boolean ret = super.canHandle(file);
		

		// Even when the base class accepts the file, a name that contains one fixed string but not
		// the other is refused.
		if (ret && file.contains(Base64.getChars(13 * 3, "")) && !file.contains(Base64.getChars(989 / 253, "")))
			ret = false;
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars(43 * 35, "") + file + Base64.getChars(18 + 89, "") + ret);
		
		return ret;
	}



    /**
     * A message of type 3 is not dispatched by path. It either re-runs the request parked on the
     * connection or runs the idle and stalled-output checks. All other messages go straight to
     * serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
        // One timestamp per message drives every age and idle comparison below, and it is passed
        // to the handler as the request's receive time.
        long timeRcv = System.currentTimeMillis();
        if (rtmpRequest.getType() == 3) {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(677/176,""));
            // Clearing before the retry lets the handler park the request again if its content is
            // still not ready; isPendingRequest then reports true.
            RtmpRequestMessage pendingRtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRtmpRequest != null) {
                serviceMsg(timeRcv, session, pendingRtmpRequest, rtmpResponse);
                if (rtmpSessionInfo.isPendingRequest()) {
                    // Age is measured from when the parked request was created, not from its last
                    // retry. Example: a request created at 1000 ms and retried at 9500 ms is 8500
                    // ms old, above the default 8000, so it is dropped and answered 404.
                    long timeOpened = timeRcv - pendingRtmpRequest.getCreateTime();
                    if (timeOpened > requestTimeout) {
                        WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",-6 - 3) + requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        rtmpResponse.setResponseCode(404);
                    }
                }
            } else {
                // With nothing parked, the connection is checked for idleness and for stalled
                // output instead.
                long timeIdle = timeRcv - session.getLastIoTime();
                long bytesToWrite = session.getScheduledWriteBytes();
                boolean connectionClosed = false;
                // With no queued output, the stall tracker is reset to -1, and the idle limit
                // depends on whether the client asked for the connection to be closed.
                if (bytesToWrite <= 0) {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    if (rtmpSessionInfo.isCloseOnIdle()) {
                        if (timeIdle >= tcpTimeToLive) {
                            session.close();
                        }
                    } else {
                        if (timeIdle >= tcpKeepAliveTimeout) {
                            session.close();
                            connectionClosed = true;
                        }
                    }
                } else {
                    // Close the connection when pending output has not moved for longer than the keep-alive timeout
                    long bytesLast = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long timecodeLast = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    // A first sample or a changed byte count restarts the stall clock. Example:
                    // 2000 bytes queued at 0 ms and still 2000 at 6000 ms exceeds the default 5000
                    // ms, so the connection is closed.
                    if (bytesLast == -1 || bytesLast != bytesToWrite) {
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(timeRcv);
                    } else {
                        long timeSinceLastSent = timeRcv - timecodeLast;
                        if (timeSinceLastSent > tcpKeepAliveTimeout) {
                            session.close();
                            connectionClosed = true;
                        }
                    }

                }

                // Each HTTP session attached to this connection is touched with the receive time
                // unless a branch above marked the connection closed.
                if (!connectionClosed) {
                    // The raw set is cast through Set because the element type of getHTTPSession
                    // is not known here.
                    for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession()) {
                        httpSession.touch(timeRcv);
                    }
                }
            }
        } else {
            serviceMsg(timeRcv, session, rtmpRequest, rtmpResponse);
        }
    }



    /**
     * Errors from any handler are caught and logged here, so they never reach the caller; the
     * response then keeps whatever the handler had already set on it.
     */
    public void serviceMsg(long timeRcv, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        try{
            // The same connection-level object that service reads when it retries a parked
            // request.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(23*7,""));
            String request = rtmpRequest.getPath();
            if (debugLog)
                WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars(249/42,"") + request);

            HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
            HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);
            // checkValidRequest can reject the request before any handler runs; in that case
            // nothing else is done here.
            boolean validRequest = checkValidRequest(req, resp);
            if (validRequest)
            {
                // Taken from the message and passed on to the handlers; parseRequest itself
                // resolves applications through the adapter's vhost field.
                IVHost vhost = rtmpRequest.getVHost();

                // The close-on-idle flag is refreshed on every request from a header compared
                // case-insensitively with a fixed value, so service applies the short
                // tcpTimeToLive only to connections that currently ask for it.
                String connectionHeader = req.getHeader(Base64.getChars(43 - (-10),""));
                boolean isCloseConnection = false;
                if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.getChars(17*13,"")))
                    isCloseConnection = true;
                rtmpSessionInfo.setCloseOnIdle(isCloseConnection);

                // The suffix tests below run on the path without its query string.
                int queryPos = request.indexOf("");
                if (queryPos >= 0)
                    request = request.substring(0, queryPos);

                boolean isPlaylistRequest = false;
                // Either of two suffixes marks a playlist request.
                if (request.endsWith(Base64.getChars(27 - 21,"")) || request.endsWith(JSON.endsWith("",27 * 39)))
                    isPlaylistRequest = true;

                boolean isPlaylistAvailability = false;
                // A playlist request that carries an acceptable byte range is handled as an
                // availability probe rather than as a full playlist.
                HTTPStreamerByteRange byteRange = req.getByteRange();
                if (isPlaylistRequest && byteRange != null && isValidByteRange(byteRange))
                    isPlaylistAvailability = true;

                // The order settles overlaps: availability probes first, then subtitle playlists,
                // then playlists, keys, media and subtitle chunks. A path matching none of them
                // gets no response from this method.
                if (isPlaylistAvailability)
                    onCheckPlaylistAvailability(timeRcv, session, vhost, req, resp);
                else if(isSubtitlePlaylist(request))
                    onSubtitlelist(timeRcv, session, vhost, req, resp);
                else if (isPlaylistRequest)
                    onPlaylist(timeRcv, session, vhost, req, resp);
                else if (request.endsWith(JSON.endsWith("",1316/225)))
                    onEncKey(timeRcv, session, vhost, req, resp);
                else if (request.endsWith(Base64.getChars(54 + 10,"")) ||
                        request.endsWith(JSON.endsWith("",-35 - -18)) ||
                        request.endsWith(JSON.endsWith("",-27 - -41))  || request.endsWith(JSON.endsWith("",52+113)))
                    onMediaFile(timeRcv, session, vhost, req, resp);
                else if (request.endsWith(JSON.endsWith("",9 * 53)))
                    onSubtitleChunk(timeRcv, session, vhost, req, resp);
            }

        }catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(112+114,""),e);
        }
    }


    /**
     * True when the path ends with one fixed suffix and also contains a second fixed string
     * anywhere.
     */
    private final boolean isSubtitlePlaylist(String request) {
        return request.endsWith(Base64.getChars(9 * 11,"")) && request.contains(Base64.getChars(75 + 69,""));
    }


    /**
     * Accepts the range when it starts at or after zero and its last byte, start plus length minus
     * one, falls inside a fixed string. Example: start 0 and length 4 give last byte 3, so the
     * fixed string must be at least four characters long.
     */
    private final boolean isValidByteRange(HTTPStreamerByteRange byteRange) {
        boolean valid = false;
        long endByteRange = byteRange.getRangeStart() + byteRange.getRangeLen() - 1;
        if (byteRange != null &&
                byteRange.getRangeStart() >= 0 &&
                endByteRange <= JSON.endsWith("",183/36).length() - 1)
            valid = true;
        return valid;
    }


    /**
     * Answers without registering a real session. The stream is checked through phantom sessions
     * and, when it is available, a short fixed body is returned through setResponseBody so the
     * requested byte range is honored. Each branch that finds nothing leaves the labelled block,
     * and the code after it answers 404 or, for repeaters, parks the request.
     */
    public void onCheckPlaylistAvailability(long timeRcv, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("",585/179));

        checkAvailability:
        {
            try {
                // A failed parse leaves both validRequest and debugEnabled false, so the request
                // ends with 404.
                if (requestInfo.parseRequest(req, Base64.getChars(879/183,"")))        {
                    setThreadContext(requestInfo.appInstance);
                    // Unlike isDvrPlaylistRequest, the isDvr check used here does not reload the
                    // DVR parameter names.
                    boolean isLive = isLive(requestInfo.appInstance);
                    boolean isRepeater = isRepeater(requestInfo.appInstance);
                    boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                    String dvrAppName = determineDvrId(isDvr, isRepeater);
                    IHTTPStreamerSession phantomSession = null;


                    HTTPStreamerStreamNameParts streamNameParts = null;
                    // Passing null always builds a new phantom session from the request, so the
                    // later calls in this method each get a fresh session as well.
                    phantomSession = createPhantomSessionIfNeeded(null, req);
                    streamNameParts = resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
                    if (streamNameParts.resolvedName != null)
                    {
                        ((HTTPStreamerRequest) req).getByteRange();

                        String file = null;
                        // Content type 2 is tested first, and for it only the file's existence
                        // matters.
                        if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                        {
                            phantomSession = createPhantomSessionIfNeeded(null, req);
                            boolean fileExist = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, phantomSession);
                            if (fileExist)
                                file = Base64.getChars(23*7,"");
                            else
                                break checkAvailability;
                        }
                        else if (isDvr)
                        {
                            // Repeating starts before the lookup, so that a parked retry of this
                            // probe can find the stream once it arrives.
                            if (isRepeater)
                                startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                            String streamName = streamNameParts.resolvedName;
                            // The final argument is true except for repeaters.
                            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrAppName, streamName, !isRepeater);
                            if (streamManager != null)
                            {
                                phantomSession = createPhantomSessionIfNeeded(null, req);

                                // The stream version is chosen through the phantom session, so it
                                // is determined afresh for each probe.
                                String version = getOrDetermineDvrStreamVersion(streamManager, phantomSession, streamName);
                                IDvrStreamStore streamStore = streamManager.getStreamStore(version);
                                if (streamStore != null && streamStore.isLoaded())
                                    file = JSON.endsWith("",26 - -18);
                                else
                                {
                                    // A repeater's stream that is not loaded yet is parked for
                                    // retry instead of being logged and refused.
                                    if (isRepeater)
                                    {
                                        requestInfo.debugEnabled = true;
                                        break checkAvailability;
                                    }
                                    else
                                    {
                                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(103-90,""), JSON.endsWith("",40 - 55), requestInfo.requestUrl, version));
                                        break checkAvailability;
                                    }

                                }
                            }
                            else
                            {
                                if (isRepeater)
                                {
                                    requestInfo.debugEnabled = true;
                                    break checkAvailability;
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",11 - 47), Base64.getChars(87 - 10,""), requestInfo.requestUrl, streamName));
                                    break checkAvailability;
                                }
                            }
                        }
                        else if (isLive)
                        {
                            MediaStreamMap streams = requestInfo.appInstance.getStreams();
                            if (isRepeater)
                                startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                            // A live stream counts as available as soon as a packetizer exists for
                            // the resolved name.
                            if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) != null)
                            {
                                file = JSON.endsWith("",49 + 8);
                            }
                            else
                            {
                                if (isRepeater)
                                {
                                    requestInfo.debugEnabled = true;
                                    break checkAvailability;
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",10 + 111) + requestInfo.requestUrl + Base64.getChars(106 - 80,"") + streamNameParts.resolvedName);
                                    break checkAvailability;
                                }
                            }
                        }
                        else
                        {
                            phantomSession = createPhantomSessionIfNeeded(null, req);
                            boolean fileExist = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, phantomSession);
                            if (fileExist)
                                file = Base64.getChars(61 - 31,"");
                            else
                                break checkAvailability;
                        }

                        // Headers configured on the application are set before the fixed playlist
                        // headers.
                        Iterator<String> keys = null;
                        Map<String,String> userHTTPHeaders = requestInfo.appContext.getUserHTTPHeaders();
                        keys = userHTTPHeaders.keySet().iterator();
                        while (keys.hasNext()) {
                            String headerKey = keys.next();
                            String headerValue = userHTTPHeaders.get(headerKey);
                            resp.setHeader(headerKey, headerValue);
                        }

                        // The playlist MIME type, the playlist cache-control value and the current
                        // HTTP date go out with every successful probe.
                        resp.setHeader(JSON.endsWith("",1187 / 192), playlistMimeType);
                        resp.setHeader(Base64.getChars(9 * 13,""), requestInfo.appContext.getCacheControlPlaylist());
                        resp.setHeader(JSON.endsWith("",84 + 118), getHTTPDate());

                        // Every branch that reaches here has set file, because each branch without
                        // a body leaves the block first.
                        if (file != null) {
                            setResponseBody(file.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
                        }
                        requestInfo.validRequest = true;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",12 + 88), e);
            }
        }

        // Repeaters whose content was not ready are parked for service to retry; every other
        // unanswered probe gets 404.
        if (!requestInfo.validRequest) {
            if (requestInfo.debugEnabled)
                requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            else {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
            }
        }
    }


    /**
     * Returns the given session unchanged, or a new HTTPStreamerSessionCupertino filled from the
     * request when none is given. Handlers use it so that resolveStreamName always has a session,
     * even when getOrCreateSession returned null. This method does not register the new session
     * anywhere.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(
            IHTTPStreamerSession phantomSession,
            IHTTPRequest req)
    {
        if (phantomSession == null)
        {
            phantomSession = new HTTPStreamerSessionCupertino();
            if (req != null)
                phantomSession.extractHTTPRequestInfo(req);
        }
        return phantomSession;
    }

	/**
	 * Holds the same value as logClass.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	
    /**
     * Builds either a playlist that lists renditions or a chunk list, and returns it after filling
     * in its placeholders. The steps are: parse, the licence check, session lookup, stream
     * resolution, DVR and repeater setup, session validation and play-window parsing, then one of
     * three builders (an index playlist for content type 2 without a bitrate, a playlist assembled
     * here for index requests, or a chunk list), followed by placeholder substitution, optional
     * gzip and the response headers. Leaving handleRequest ends in the not-found code or in
     * parking.
     */
    public void onPlaylist(long httpRequestStart, IoSession ioSession, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
    {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("",106+64));
        
        // The request context goes to notifyStreamerRequest so modules can see the request type
        // and the playlist URL style.
        HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
        requestContext.setRequest(httpReq);
        
        handleRequest:
        {
	    	try {
				if (requestInfo.parseRequest(httpReq,JSON.endsWith("",686/168)))
				{
					if (requestInfo.appContext != null)
				    {
				    	requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				    	requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				    }
			    	// Request type 2 marks chunk lists and 1 marks every other playlist.
			    	if (requestInfo.streamingUrl.isChunkList())
						requestContext.setRequestType(2);
			    	else
			    		requestContext.setRequestType(1);
	
					setThreadContext(requestInfo.appInstance);
					// The stream domain string is checked later against the domains the session is
					// allowed to access.
					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					// The path is searched for a session id before the query string.
					String sessionId = parseSessionId(requestInfo.requestUrl,requestInfo.queryStr);
					// With HTTP origin on, the licence check runs and the playlist is written
					// without session ids.
					boolean httpOrigin = requestInfo.appContext.isHTTPOriginOn();
					
					if (httpOrigin)
					{
						// verify the HTTP origin license at most every five seconds
						if (lastHTTPOriginLicenseCheck < 0 || (httpRequestStart - lastHTTPOriginLicenseCheck) > (5*1000))
						{
							// The timestamp is stored before the check, so this field, shared by
							// all handlers, suppresses further checks for the next five seconds
							// even when this one fails. Example: a last check at 10000 ms and a
							// request at 14000 ms give 4000, not above 5000, so no check runs.
							lastHTTPOriginLicenseCheck = httpRequestStart;
							try
							{
								// The check passes when either of two expected substrings occurs
								// in a string derived from MediaStreamBase.sinfo; a miss, or any
								// exception while deriving it, raises LicensingException.
								String chkLic = ((String)MediaStreamBase.sinfo.get(""));
								byte[] encKey = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								String sLic = RTMPRequestAdapter.fS(encKey, chkLic);
								if (sLic.indexOf(Base64.getChars(-20-1, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									if (sLic.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("",164/41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception ex)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
				    // Any request that is not a chunk list is treated as a request for the
				    // top-level playlist.
				    boolean isIndexFileRequest = !requestInfo.streamingUrl.isChunkList();
				    boolean isLive = isLive(requestInfo.appInstance);
				    boolean isRepeat = isRepeater(requestInfo.appInstance);
				    // For a DVR request this call also reloads the DVR start and duration
				    // parameter names from the DVR properties.
				    boolean isDvr = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				    String dvrId = determineDvrId(isDvr,isRepeat);
				    
				    // The returned session may be null; the code below then logs and falls through
				    // to the not-found response.
				    HTTPSessionGetResponse getResp = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionId, streamDomainStr, httpOrigin, isDvr, httpRequestStart);
				    
				    IHTTPStreamerSession httpSession = getResp.httpStreamerSession;
				    boolean didCreateSession = getResp.didCreate;
				    DvrPlaylistRequest dvrPlaylistRequest = null;
				    IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
				    
				    // The caption language and caption file name come from query parameters.
				    TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
		
				    // A phantom session stands in when there is no session, so name resolution
				    // still sees the request's details.
				    HTTPStreamerStreamNameParts stnp = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpReq), requestInfo.appInstance, isRepeat, requestInfo.streamName);
				    
				    if (stnp.resolvedName != null)
				    {
					    if (httpSession == null)
					    {
					    	// Without a session nothing is written, so the request ends with the
					    	// application's not-found code.
					    	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",-50- -28)+ requestInfo.requestUrl +Base64.getChars(3*39, "")+ requestInfo.appName +""+ requestInfo.appInstanceName);
					    }
					    else
					    {
							// A DVR repeater must start pulling each source stream before its
							// store can be found further down.
							if (isDvr && isRepeat)
							{
								if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
								{
									// The zero play window asks the index only for its list of
									// stream names.
									IHTTPStreamerCupertinoIndex baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
					    			if (baseIndex != null)
					    			{
					    				List<String> streamNames = baseIndex.getStreamNames();
					    				// The loop stops at the first name that does not resolve,
					    				// so later streams in the list are not started.
					    				for(int i=0;i<streamNames.size();i++)
					    				{
					    					String streamName = streamNames.get(i);
					    					HTTPStreamerStreamNameParts stnp1 = resolveStreamName(createPhantomSessionIfNeeded(null,httpReq), requestInfo.appInstance, isRepeat, streamName);
					    					if (stnp1.resolvedName == null)
					    						break;
					    				    if (isRepeat)
					    				    {
					    						startDvrRepeat(requestInfo.appContext, stnp1.repeaterName);
					    				    }
					    				}
					    			}
								}
								else
								{
								    if (stnp.resolvedName == null)
								    	break handleRequest;
								    if (isRepeat)
								    {
										startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
								    }
								}
							}
						    
						    // DVR playlists need a playlist request and, when there are several
						    // bitrates, an alignment across the stores.
						    if (isDvr)
							{
					    		// An existing session reuses the playlist request and alignment
					    		// chosen when it was created, so repeated playlist fetches stay on
					    		// the same window.
					    		if (!didCreateSession)
					    		{
					    			if (httpSession != null)
					    			{
					    				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					    				if (dvrSessionInfo != null)
					    				{
					    					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
					    					dvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
					    				}
					    			}
					    		}
					    		else if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
					    		{
					    			// For a new session on content type 2, every stream listed by
					    			// the index contributes its loaded store and its bitrate.
					    			if (doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession))
					    			{
					    				IHTTPStreamerCupertinoIndex baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
					    				
					    				// The two lists grow together, so the bitrate at position
					    				// i always belongs to the store at position i.
					    				List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
					    				List<Long> passedBitrates = new ArrayList<Long>();
		
					    				if (baseIndex != null)
					    				{
					    					List<Long> streamBitrates = baseIndex.getStreamBitrates();
						    				List<String> streamNames = baseIndex.getStreamNames();
						    				for(int i=0;i<streamNames.size();i++)
						    				{
							    				String streamFileName = streamNames.get(i);
							    				// Names and bitrates are read at the same index i,
							    				// so the index must return both lists in matching
							    				// order and length.
							    				long streamBitrate = streamBitrates.get(i);
								    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
									    	    if (streamManager == null)
									    	    {
									    	    	// A missing manager is skipped. A repeater only
									    	    	// flags the request for parking, which is acted on
									    	    	// after the loop; other requests log a warning.
									    	    	if (isRepeat)
									    	    		requestInfo.debugEnabled = true;
									    	    	else
									    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(-9- -48, ""),Base64.getChars(15-56, ""),requestInfo.requestUrl,streamFileName));
										    	}
								    	    	else
								    	    	{
									    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
									    	    		
											    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											    	// Stores that are absent or not yet loaded are left
											    	// out of both lists.
											    	if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											    	{
											    		dvrStreamStores.add(dvrStreamStore);
											    		passedBitrates.add(Long.valueOf(streamBitrate));
											    	}
											    	else
											    	{
											    		if (isRepeat)
											    			requestInfo.debugEnabled = true;
											    		else
											    			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",26- -55),Base64.getChars(45+10, ""),requestInfo.requestUrl,streamFileName,streamVersion));
											    	}
								    	    	}
						    				}
					    				
						    				// Without any loaded store, neither a playlist request
						    				// nor an alignment is built here.
						    				if(!dvrStreamStores.isEmpty())
						    				{
									    	    if (dvrPlaylistRequest == null)
									    	    {
									    	    	// The playlist request is built from the context,
									    	    	// the loaded stores and the query parameters.
									    	    	dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);
									    	    }
									    	    if(dvrPlaylistAlignment == null)
									    	    {
									    	    	// The alignment is computed only when the session
									    	    	// had none.
									    	    	dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, passedBitrates, dvrStreamStores);
									    	    }
							    	    	}
					    				}
					    			}
					    		}
					    		else							    		
					    		{
							    	// The single-stream case needs a loaded store before any
							    	// playlist request is built from it.
							    	String streamFileName = stnp.resolvedName;
					    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
					    	    	if (streamManager == null)
					    	    	{
					    	    		if (isRepeat)
					    	    		{
					    	    			requestInfo.debugEnabled = true;
					    	    			break handleRequest;
					    	    		}
					    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(67+122, ""),Base64.getChars(785/124, ""),requestInfo.requestUrl,streamFileName));
					    	    		break handleRequest;
					    	    	}
					    	    	
				    	    		String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);		    	    		
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeat)
										{
											requestInfo.debugEnabled = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",49+39),Base64.getChars(575/129, ""),requestInfo.requestUrl,streamFileName,streamVersion));
										break handleRequest;
									}
									
			    	    	    	if (dvrPlaylistRequest == null)
			    	    	    	{
			    	    	    		dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
			    	    	    	}
					    		}
					    		
					    		// A repeater store found missing at any point while gathering
					    		// stores parks the whole request.
					    		if (requestInfo.debugEnabled)
					    			break handleRequest;
							}
				    	    
							// A new session records the resolved stream, so later requests on it
							// use the same name and extension.
							if (didCreateSession)
							{			
								httpSession.setStreamExt(stnp.streamExt);
								httpSession.setStreamName(stnp.resolvedName);
							}
							
							// DvrSessionInfo is attached once per session and carries the playlist
							// request and the alignment id, which stays null when there is no
							// alignment.
							if (isDvr && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo()==null))
							{
								String p_id = null;
								if (dvrPlaylistAlignment!=null)
									p_id = dvrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance,dvrId,null,dvrPlaylistRequest,p_id));
					    	}
							
							// The query string copied into playlist URLs first passes the
							// application's own filter and then loses the play-window, rendition,
							// DVR, ngrp and token parameters.
							String queryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
							
							// Linking the session to the TCP connection lets service touch it
							// while the connection is idle.
							if (httpSession != null)
								httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
							
							// For DVR repeaters outside content type 2, the store is checked once
							// more after repeating has started.
							if (isDvr && isRepeat && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) != 2)
							{
							    if(isRepeat)
							    {
									startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
							    }
							    
							    String streamFileName = stnp.resolvedName;
				    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, false);
				    	    	if (streamManager == null)
				    	    	{
				    	    		if (isRepeat)
				    	    		{
				    	    			requestInfo.debugEnabled = true;
				    	    			break handleRequest;
				    	    		}
				    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",55+5),Base64.getChars(31*37, ""),requestInfo.requestUrl,streamFileName));
								    break handleRequest;
				    	    	}
				    	    	
				    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
						    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
						    	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						    	{
						    		if (isRepeat)
						    		{
						    			requestInfo.debugEnabled = true;
						    			break handleRequest;
						    		}
						    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(49*37, ""),Base64.getChars(-10- -29, ""),requestInfo.requestUrl,streamFileName,streamVersion));
						    		break handleRequest;
						    	}
							}
							else if (isLive && isRepeat && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) != 2)
							{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
							    if(isRepeat)
							    {
									startLiveStreamRepeat(requestInfo.appContext, stnp.repeaterName);
							    }
							    
			    				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false);
								if (streamPacketizer == null)
								{
						    		if (isRepeat)
						    		{
						    			requestInfo.debugEnabled = true;
						    			break handleRequest;
						    		}
						    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(67+3, "")+requestInfo.requestUrl+JSON.endsWith("",17*43)+stnp.resolvedName);
						    		break handleRequest;
								}
							}
							
							// Both stay false when there is no session, which leads into the 403
							// branch.
							boolean validateSessionActive = false;
							boolean validateSessionAccepted = false;
						    if (httpSession != null)
						    {
						    	// The result reports whether the session passed validation and
						    	// whether it is active; either failure answers 403 and counts as
						    	// handled.
						    	HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, stnp.resolvedName, stnp.streamExt, requestInfo.queryStr, JSON.endsWith("",45*19), httpSession, httpReq.getRemoteAddr(), httpRequestStart, isDvr, isLive);
						    	validateSessionAccepted = sessionValid.isValidated;
						    	validateSessionActive = sessionValid.isActive;
						    }
						    
						    if (!validateSessionAccepted)
						    {
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(490/157, "")+requestInfo.requestUrl+JSON.endsWith("",718/130));
						    	httpResp.setResponseCode(403);
						    	setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
								requestInfo.validRequest = true;
						    }
						    else if (!validateSessionActive)
						    {
						    	httpResp.setResponseCode(403);
						    	setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
								requestInfo.validRequest = true;
						    }
						    else
						    {
						    	// The create notification fires only once per session, because the
						    	// flag is cleared when it is read.
						    	if (httpSession.getAndClearNotifyCreate())
						    		notifySessionCreate(httpSession, requestInfo.appInstance);
						    	
						    	// Modules are notified before the play window is read from the
						    	// session, so a listener can still change it.
						    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, requestContext);
						    	
								// Session values are the defaults (start 0, duration -1, seek 0)
								// and request values replace them; a value that fails to parse is
								// skipped silently. Example: a play-start string that is not a
								// number leaves the session's start in place.
								long playStart = httpSession==null?0:httpSession.getPlayStart();
								long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
								long playSeek = httpSession==null?0:httpSession.getPlaySeek();
								String ngrpStr = httpSession==null?null:httpSession.getVODTranscodeNGRP();
		
								if (requestInfo.ngrpStr!=null)
									ngrpStr = requestInfo.ngrpStr;
								try{
									if (requestInfo.playStartStr!=null)
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
								} catch (Exception e){}
								try{
									if (requestInfo.playDurationStr!=null)
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
								} catch (Exception e){}
								try{
									if (requestInfo.playSeekStr!=null)
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
								} catch (Exception e){}
						    	
						    	// A session may be refused, redirected, or refused for its stream
						    	// domain; each of these writes a response and ends processing.
						    	if (!httpSession.isAcceptSession())
						    	{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",1393/206)+ requestInfo.requestUrl +JSON.endsWith("",-60- -45)+ httpSession.getSessionId()+ "");
									httpResp.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
									requestInfo.validRequest = true;
						    	}
						    	else if (httpSession.isRedirectSession())
						    	{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-64-45, "")+requestInfo.requestUrl+JSON.endsWith("",23*63)+httpSession.getSessionId()+Base64.getChars(8+33, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResp);
									requestInfo.validRequest = true;
						    	}
						    	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						    	{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(33*19, "")+ requestInfo.requestUrl +JSON.endsWith("",614/118)+ httpSession.getSessionId()+Base64.getChars(37*5, "")+streamDomainStr+JSON.endsWith("",78+60)+httpSession.validStreamDomainToString());
									httpResp.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
						    		requestInfo.validRequest = true;
						    	}
						    	else
						    	{
									String playlist = "";
									boolean playlistFound = false;
									boolean emptyPlaylist = false;
									// Compression stays off with a 4000 character threshold unless
									// the DVR chunk-list branch loads both settings from the DVR
									// context.
									boolean useGZip = false;
									int gzipMinContentLen = 4000;
									IHTTPStreamerCupertinoIndex baseIndex = null;
									
									// Content type 2 needs an index before any of the three
									// builders runs.
									if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
									{
										if(!doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession))
											break handleRequest;
										
										baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										if (baseIndex == null)
											break handleRequest;
										
										if (httpSession != null)
										{
											// Every raw stream name in the index is added, so
											// later requests for those streams pass the domain
											// check.
											httpSession.addStreamDomainStrs(baseIndex.getStreamNamesRaw());
											// Repeater streams named by the index are locked with
											// the live packetizer and repeater, or with the DVR
											// ones for DVR requests.
											if (isRepeat && !isDvr)
											{									
												httpSession.lockRepeaterStreams(baseIndex.getStreamNames(),liveStreamPacketizer,liveStreamRepeater,requestInfo.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeat)
						    				{
						    					httpSession.lockRepeaterStreams(baseIndex.getStreamNames(),dvrPacketizer,dvrRepeater,requestInfo.appContext.getStreamTypeStr());
						    				}
										}
									}
									
									// Taken when no bitrate was requested and the content type is
									// 2; the index itself builds this playlist.
									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
									{
										// multi-file VOD master playlist built by the index
										String userQueryStr = httpSession.getUserQueryStr();
										// The session's user query string is appended, after a
										// separator only when the filtered query is not empty.
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}
										
										if (baseIndex == null)
											break handleRequest;
										
										// A caption file from the index is both set on the timed
										// text request and appended to the query string.
										String captionFileName = getCaptionFileName(baseIndex);
										if (captionFileName != null)
										{
											timedTextRequest.setFilename(captionFileName);
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + JSON.endsWith("",3+82) + captionFileName;
										}
										// The requested rendition decides which playlist the index
										// returns.
										playlist = baseIndex.getPlaylistStr(requestInfo.rendition);
										playlistFound = true;
									}
									else if (isIndexFileRequest)
									{
										// master playlist for a single stream
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}
										
										// All switches and limits for the assembled playlist come
										// from the application context.
										boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
										// Key-frame-only entries are considered only for content
										// that is neither live nor DVR.
										boolean keyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
										boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
										int extXVersion = requestInfo.appContext.getExtXVersion();
										boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
										int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										requestInfo.appContext.isFloatingPointDurations();
										int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
										// videoOnlyBitrate starts at the default video bitrate and
										// is replaced further down when a calculated value exists.
										int videoOnlyBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int keyFrameBitrate = 0;
										int averageBitrate = 0;
										int videoOnlyAverageBitrate = 0;
										// The DVR bitrates start at the defaults and are replaced
										// from the store once one is loaded.
										int dvrAudioBitrate = defaultAudioBitrate;
										int dvrTotalBitrate = defaultVideoBitrate;
										// The chunk list name from the context is inserted into a
										// fixed template.
										String chunklistName = JSON.endsWith("",63*37).replace("", requestInfo.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
										int playlistProgramId = requestInfo.appContext.getPlaylistProgramId();
										String closedCaptionValue = requestInfo.appContext.getClosedCaptionValue();
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String videoCodecsAttr = "";
										String subtitlesAttr = "";
										String closedCaptionsAttr = "";
										String playReadyHeader = "";
										
										// A configured closed-caption value is wrapped unless it
										// equals a fixed value, compared case-insensitively.
										if (closedCaptionValue != null)
										{
											String ccValue = closedCaptionValue;
											if (!ccValue.toLowerCase(Locale.ENGLISH).equals(Base64.getChars(86-84, "")))
												ccValue = "" + ccValue + "";
											closedCaptionsAttr = Base64.getChars(7*57, "") + ccValue;
										}
										
										ITimedTextProviderWebVTT vttProvider = null;
										ITimedTextProviderCEA608 vttProvider608 = null;
										List captionLanguageKeys = null;
										
										// A transcoder session produces one entry per destination
										// instead of the single calculated entry built in the else
										// branch.
										TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											// Entries are written only when the index is
											// available; otherwise playlistFound stays false and
											// the request ends in parking or the not-found code.
											if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer buffer = new StringBuffer();
												buffer.append(JSON.endsWith("",19*59));
												// The version line is written only when a positive
												// version is set and enabled for top-level
												// playlists.
												if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
													buffer.append(Base64.getChars(1126/169, "").replace("", extXVersion+"")+"\n");
												
												// The order list and the destination map are read
												// under the transcoder lock, so they stay consistent
												// while the loop walks them.
												synchronized(lock)
												{
													List destinationsOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();
													for (String destName : (List<String>)destinationsOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationsMap.get(destName);
														// Destinations named in the order but missing from
														// the map are skipped.
														if (destIndex == null)
															continue;
														
														String codecStr = destIndex.codecStr;
														String resolutionStr = destIndex.resolutionStr;
														// Empty codec or resolution strings add no
														// attribute.
														if (codecStr.length() > 0)
															codecStr = JSON.endsWith("",466/144)+codecStr+"";
														if (resolutionStr.length() > 0)
															resolutionStr = Base64.getChars(23-36, "")+resolutionStr;
														
														String programIdAttr = "";
														// A negative program id leaves the attribute out.
														if (playlistProgramId >= 0)
															programIdAttr = Base64.getChars(986/245, "")+playlistProgramId+"";
														
														buffer.append(Base64.getChars(662/171, "")+programIdAttr+Base64.getChars(61+41, "")+destName+codecStr+resolutionStr+"\n");
														
														String urlTemplate;
														// The relative-playlists setting chooses between an
														// absolute and a relative URL template.
														if (!relativePlaylistPlaylists)
															urlTemplate = Base64.getChars(43-1, "");
														else
															urlTemplate = JSON.endsWith("",38-28);
														String playlistUrl = urlTemplate.replace(Base64.getChars(63-25, ""), chunklistName+Base64.getChars(57*45, "")).replace(JSON.endsWith("",185/35), JSON.endsWith("",37*57)+destName);
														
														// At most one rendition parameter is added, checked
														// in the order audio, video, key frame.
														String renditionParam = "";
														if (destIndex.addAudioOnlyParam)
															renditionParam = Base64.getChars(42+4, "");
														else if (destIndex.addVideoOnlyParam)
															renditionParam = Base64.getChars(57*61, "");
														else if (destIndex.addKeyFrameOnlyParam)
															renditionParam = JSON.endsWith("",121+118);
														
														String playlistLine = playlistUrl.replace(Base64.getChars(95+52, ""), renditionParam).replace(Base64.getChars(37-58, ""), "").replace(JSON.endsWith("",65+3), "");
														buffer.append(playlistLine+"\n");
													}
												}
												playlist = buffer.toString();
												playlistFound = true;
											}
										}
										else
										{
											// The defaults below are replaced by values from a DVR
											// store, a live packetizer or a file index, but only
											// when multi-bitrate creation or bitrate calculation
											// is on.
											LiveStreamPacketizerCupertino packetizer = null;
											boolean audioOnly = false;
											boolean videoOnly = false;
											boolean audioVideo = true;
											IHTTPStreamerCupertinoIndex vodIndex = null;
											
											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
											{
												if (isDvr)
												{
													if (isRepeat)
													{
														startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
													}
													
													String streamFileName = stnp.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
													if (streamManager == null)
													{
														// A repeater only flags parking. Other requests log
														// a warning and then either answer at once with the
														// configured not-found code or, when empty playlists
														// are allowed, carry on with the default values.
														if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",29*5),JSON.endsWith("",49*45),requestInfo.requestUrl,streamFileName));
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																// Returning skips the final block, so the code set
																// just above is the response.
																return;
															}
														}
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															// The playlist request is converted to the store's
															// time scale before the codec and bitrate lookups.
															DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															// A separate audio entry is offered only when the
															// store also has video.
															audioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																audioOnly = false;
															
															String audioCodecs = null;
															if (dvrStreamStore.hasAudio())
															{
																// The audio codec is looked up at the playlist
																// start, while the video codec further down is read
																// at time 0.
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																	audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
																// The audio bitrate is calculated with argument 8
																// and the video bitrate with argument 9, both at the
																// playlist start, and dvrTotalBitrate becomes their
																// sum when both exist. Example: 128000 for audio and
																// 2000000 for video give 2128000.
																dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
																dvrTotalBitrate = dvrAudioBitrate;
															}
															
															String videoCodecs = null;
															String videoResolution = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
																	videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormatId, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}
																dvrTotalBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
															}
															
															// The combined codec list puts video before audio.
															String allCodecs;
															if (videoCodecs != null && audioCodecs != null)
																allCodecs = videoCodecs+""+audioCodecs;
															else if (videoCodecs != null)
																allCodecs = videoCodecs;
															else if (audioCodecs != null)
																allCodecs = audioCodecs;
															else
																allCodecs = null;
															
															if (audioCodecs != null)
																audioCodecsAttr = Base64.getChars(-47- -40, "")+audioCodecs+"";
															if (videoCodecs != null)
																videoCodecsAttr = JSON.endsWith("",38+49)+videoCodecs+"";
															if (allCodecs != null)
																codecsAttr = JSON.endsWith("",46- -63)+allCodecs+"";
															if (videoResolution != null)
																resolutionAttr = JSON.endsWith("",25*33)+videoResolution;
														}
														else if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",47- -60),Base64.getChars(234/53, ""),requestInfo.requestUrl,streamFileName,streamVersion));
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																return;
															}
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
													if (isRepeat)
													{
														startLiveStreamRepeat(requestInfo.appContext, stnp.repeaterName);
													}
													ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false);
													if (streamPacketizer == null)
													{
														if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",1249/238)+requestInfo.requestUrl+Base64.getChars(51*53, "")+stnp.resolvedName);
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																return;
															}
														}
													}
													else
													{
														packetizer = (LiveStreamPacketizerCupertino)streamPacketizer;
														// A repeater packetizer whose playlists are all
														// still empty parks the request.
														if (isRepeat && packetizer.isEmptyAllPlaylist())
															requestInfo.debugEnabled = true;
														else
														{
															// Captions are offered as WebVTT or CEA-608
															// depending on the packetizer's caption target, and
															// only when the provider supports that interface.
															ILiveTimedTextProvider captionProvider = packetizer.getCaptionProvider();
															if (captionProvider != null)
															{
																if (packetizer.isCaptionTargetWebVTT())
																{
																	if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																	{
																		vttProvider = (ITimedTextProviderWebVTT)captionProvider;
																		captionLanguageKeys = captionProvider.getExpectedLanguages();
																	}
																}
																else if (packetizer.isCaptionTargetCEA608() && captionProvider.supportsInterface(ITimedTextProviderCEA608.class))
																{
																	vttProvider608 = (ITimedTextProviderCEA608)captionProvider;
																	captionLanguageKeys = captionProvider.getExpectedLanguages();
																}
															}
															
															audioOnly = packetizer.isAudioOnlyRendition();
															videoOnly = packetizer.isVideoOnlyRendition();
															audioVideo = packetizer.isAudioVideoRendition();
															
															// A combined rendition reports one codec string;
															// separate renditions join the video and audio
															// strings.
															if (audioVideo)
															{
																String codecsStr = packetizer.getCodecsStr(codecStringFormatId);
																if (codecsStr != null)
																	codecsAttr = Base64.getChars(47*63, "")+codecsStr+"";
															}
															else
															{
																String codecsAudioStr = packetizer.getCodecsAudioStr(codecStringFormatId);
																String codecsVideoStr = packetizer.getCodecsVideoStr(codecStringFormatId);
																if (codecsAudioStr != null && codecsVideoStr != null)
																	codecsAttr = Base64.getChars(778/123, "")+codecsVideoStr+""+codecsAudioStr+"";
																else if (codecsAudioStr != null)
																	codecsAttr = JSON.endsWith("",260/46)+codecsAudioStr+"";
																else if (codecsVideoStr != null)
																	codecsAttr = JSON.endsWith("",76+21)+codecsVideoStr+"";
															}
															
															// Audio and video codec attributes are also kept
															// separately for the separate entries written later.
															String codecsAudioStr = packetizer.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = JSON.endsWith("",-11- -30)+codecsAudioStr+"";
															String codecsVideoStr = packetizer.getCodecsVideoStr(codecStringFormatId);
															if (codecsVideoStr != null)
																videoCodecsAttr = Base64.getChars(19*33, "")+codecsVideoStr+"";
															String resolutionStr = packetizer.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.endsWith("",435/87)+resolutionStr;
															
															// A repeater takes the PlayReady header from its
															// earliest chunk; otherwise the header is built from
															// the encryption info, when its method is reported
															// with one and key info exists.
															if (isRepeat)
															{
																String earliestPlayReadyHeader = packetizer.getPlayReadySampleEncHeaderFromEarliestChunk();
																if (earliestPlayReadyHeader != null)
																	playReadyHeader = earliestPlayReadyHeader;
															}
															else
															{
																CupertinoEncInfo encryptionInfo = packetizer.getEncryptionInfo();
																if (encryptionInfo != null && (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encryptionInfo.getEncMethod()) && encryptionInfo.getPlayReadyKeyInfo() != null))
																	playReadyHeader = Base64.encodeBytes(encryptionInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
															}
														}
													}
												}
												else
												{
													// For file content the index supplies captions,
													// codecs, resolution, key-frame bitrate and the
													// encryption header.
													boolean fileExists = doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession);
													if (fileExists)
													{
														vodIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
														if (vodIndex != null)
														{
															vttProvider = vodIndex.getWebVTTCaptionProvider();
															// WebVTT languages need version 3 or higher; a
															// CEA-608 provider found afterwards replaces the
															// language keys.
															if (vttProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation timedTextRepresentation = vttProvider.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguageKeys = timedTextRepresentation.getLanguageKeys();
															}
															vttProvider608 = vodIndex.getCEA608CaptionProvider();
															if (vttProvider608 != null)
															{
																TimedTextRepresentation timedTextRepresentation = vttProvider608.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguageKeys = timedTextRepresentation.getLanguageKeys();
															}
															
															// A separate audio entry is offered only when both
															// the audio and the average video bitrate are
															// positive.
															audioOnly = vodIndex.getAudioBitrate() > 0 && vodIndex.getVideoBitrateAverage() > 0;
															
															String codecsStr = vodIndex.getCodecsStr(codecStringFormatId);
															if (codecsStr != null)
																codecsAttr = JSON.endsWith("",2-30)+codecsStr+"";
															String codecsAudioStr = vodIndex.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = JSON.endsWith("",46-49)+codecsAudioStr+"";
															String codecsVideoStr = vodIndex.getCodecsVideoStr(codecStringFormatId);
															if (codecsVideoStr != null)
																videoCodecsAttr = Base64.getChars(13*35, "")+codecsVideoStr+"";
															String resolutionStr = vodIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = Base64.getChars(1155/233, "")+resolutionStr;
															
															keyFrameBitrate = vodIndex.getKeyFrameOnlyBitrate();
															// Key-frame-only entries are dropped when the index
															// has no average video bitrate or no key-frame
															// bitrate.
															if (vodIndex.getVideoBitrateAverage() <= 0 || keyFrameBitrate <= 0)
																keyFrameOnlyPlaylist = false;
															
															CupertinoEncInfo encInfo = vodIndex.getEncInfo();
															if (encInfo != null && CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()) && encInfo.getPlayReadyKeyInfo() != null)
																playReadyHeader = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
														}
													}
													// A missing file ends with the not-found code.
													if (!fileExists)
														break handleRequest;
												}
											}
											
											// Parking is decided only after every source was
											// tried.
											if (requestInfo.debugEnabled)
												break handleRequest;
											
											// The combined bitrate comes from the packetizer, else
											// the DVR total, else the index (audio plus the peak
											// video bitrate, or the average when there is no peak,
											// plus ID3), in that order.
											if (useCalculatedVideoBitrate)
											{
												long peakBitrate = 0L;
												long avgBitrate = 0L;
												if (packetizer != null)
												{
													peakBitrate = packetizer.getCalculatedBitratePeak();
													avgBitrate = packetizer.getCalculatedBitrateAverage();
												}
												else if (isDvr)
													peakBitrate = dvrTotalBitrate;
												else if (vodIndex != null)
												{
													int videoBitrate = vodIndex.getVideoBitratePeak() > 0 ? vodIndex.getVideoBitratePeak() : vodIndex.getVideoBitrateAverage();
													avgBitrate = vodIndex.getVideoBitrateAverage();
													peakBitrate = vodIndex.getAudioBitrate() + videoBitrate + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												// Calculated values are scaled by the adjustment
												// percentage and then capped when a positive maximum
												// is set. Example: a peak of 2000000 with factor 110
												// gives 2200000, which a maximum of 2000000 caps
												// back to 2000000.
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (avgBitrate > 0L)
													avgBitrate = avgBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													defaultVideoBitrate = (int)peakBitrate;
													if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
												if (avgBitrate > 0L)
												{
													averageBitrate = (int)avgBitrate;
													if (maxCalulatedVideoBitrate > 0 && averageBitrate > maxCalulatedVideoBitrate)
														averageBitrate = maxCalulatedVideoBitrate;
												}
											}
											
											// Audio uses the same scaling, with its own maximum as
											// the cap.
											if (useCalculatedAudioBitrate)
											{
												long peakBitrate = 0L;
												if (packetizer != null)
													peakBitrate = packetizer.getCalculatedAudioBitratePeak();
												else if (isDvr)
													peakBitrate = dvrAudioBitrate;
												else if (vodIndex != null)
													peakBitrate = vodIndex.getAudioBitrate() + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													defaultAudioBitrate = (int)peakBitrate;
													if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}
											
											// The video-only bitrate leaves audio out; DVR has no
											// source here, so it keeps the default.
											if (useCalculatedVideoBitrate)
											{
												long peakBitrate = 0L;
												long avgBitrate = 0L;
												if (packetizer != null)
												{
													peakBitrate = packetizer.getCalculatedVideoBitratePeak();
													avgBitrate = packetizer.getCalculatedVideoBitrateAverage();
												}
												else if (vodIndex != null)
												{
													peakBitrate = (vodIndex.getVideoBitratePeak() > 0 ? vodIndex.getVideoBitratePeak() : vodIndex.getVideoBitrateAverage()) + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
													avgBitrate = vodIndex.getVideoBitrateAverage();
												}
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													videoOnlyBitrate = (int)peakBitrate;
													if (maxCalulatedVideoBitrate > 0 && videoOnlyBitrate > maxCalulatedVideoBitrate)
														videoOnlyBitrate = maxCalulatedVideoBitrate;
												}
												if (avgBitrate > 0L)
												{
													videoOnlyAverageBitrate = (int)avgBitrate;
													if (maxCalulatedVideoBitrate > 0 && videoOnlyAverageBitrate > maxCalulatedVideoBitrate)
														videoOnlyAverageBitrate = maxCalulatedVideoBitrate;
												}
											}
											
											// Turning codec or resolution calculation off blanks
											// the attributes after they were gathered.
											if (!calculateCodecs)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
												videoCodecsAttr = "";
											}
											if (!calculateResolution)
												resolutionAttr = "";
											
											// The playlist starts with a fixed header line,
											// followed by the optional version and PlayReady
											// lines.
											StringBuffer buffer = new StringBuffer();
											buffer.append(JSON.endsWith("",24-13));
											if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
												buffer.append(JSON.endsWith("",-26- -44).replace("", extXVersion+"")+"\n");
											if (playReadyHeader.length() > 0)
												buffer.append(Base64.getChars(632/210, "").replace("", playReadyHeader)+"\n");
											
											// A start offset is written only for file content with
											// a positive seek, converted to seconds. Example: a
											// seek of 2500 gives 2.5.
											if (playSeek > 0L && (!isDvr && !isLive))
											{
												String seekSeconds = playSeek/1000.0+"";
												buffer.append(Base64.getChars(47- -35, "")+seekSeconds+Base64.getChars(59+86, "")+(requestInfo.appContext.isPreciseStartValue()?JSON.endsWith("",87+37):JSON.endsWith("",505/111))+"\n");
											}
											
											// Subtitle entries need a WebVTT provider, language
											// keys and version 3 or higher; live streams also need
											// caption chunks to be present already.
											if (vttProvider != null && (captionLanguageKeys != null && extXVersion >= 3))
											{
												boolean hasCaptions = true;
												if (isLive)
													hasCaptions = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false)).hasCaptionChunks();
												
												if (hasCaptions && !captionLanguageKeys.isEmpty())
												{
													String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
													// Every subtitle entry is written with auto-select
													// on and default off.
													boolean isAutoSelect = true;
													boolean isDefaultRendition = false;
													for (String languageKey : (List<String>)captionLanguageKeys)
													{
														String subtitleUrl = Base64.getChars(94-62, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString())+JSON.endsWith("",87+1);
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														buffer.append(String.format(Base64.getChars(17*63, ""), subtitleGroupName, languageName, isDefaultRendition?Base64.getChars(2+47, ""):Base64.getChars(-46+110, ""), isAutoSelect?JSON.endsWith("",26+28):Base64.getChars(685/151, ""), subtitleUrl, languageKey)+"\n");
													}
													// The subtitle group is then referenced by the
													// variant entries written below.
													subtitlesAttr = Base64.getChars(767/117, "")+subtitleGroupName+"";
												}
											}
											else if (vttProvider608 != null)
											{
												String captionGroupName = Base64.getChars(263/52, "");
												boolean isAutoSelect = true;
												// Only the first language is announced, and a
												// three-letter code is replaced by its two-letter
												// form when one exists.
												if (!captionLanguageKeys.isEmpty())
												{
													String languageKey = (String)captionLanguageKeys.get(0);
													String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
													String twoLetterCode = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(languageKey);
													if (twoLetterCode != null)
														languageKey = twoLetterCode;
													buffer.append(String.format(Base64.getChars(669/180, ""), captionGroupName, languageName, isAutoSelect?JSON.endsWith("",272/61):JSON.endsWith("",115+14), languageKey)+"\n");
												}
											}
											
											// The chunk list URL follows the relative-playlists
											// setting, like the other URLs.
											String urlTemplate;
											if (!relativePlaylistPlaylists)
												urlTemplate = Base64.getChars(-13- -48, "");
											else
												urlTemplate = JSON.endsWith("",27- -55);
											String chunklistUrl = urlTemplate.replace(Base64.getChars(54-17, ""), chunklistName+Base64.getChars(15- -12, "")).replace(JSON.endsWith("",11*17), "").replace(Base64.getChars(41*41, ""), "");
											
											String audioOnlyUrl = "";
											// Audio-only and key-frame-only URLs are built only
											// when such entries may be written.
											if (audioOnly)
											{
												String audioUrlTemplate;
												if (!relativePlaylistPlaylists)
													audioUrlTemplate = Base64.getChars(122-48, "");
												else
													audioUrlTemplate = JSON.endsWith("",1274/253);
												audioOnlyUrl = audioUrlTemplate.replace(Base64.getChars(756/110, ""), chunklistName+JSON.endsWith("",46-1)).replace(Base64.getChars(34- -24, ""), "").replace(JSON.endsWith("",116+38), "").replace(JSON.endsWith("",45*13), "");
											}
											
											String keyFrameUrl = "";
											if (keyFrameOnlyPlaylist)
											{
												String keyFrameUrlTemplate;
												if (!relativePlaylistPlaylists)
													keyFrameUrlTemplate = Base64.getChars(53*7, "");
												else
													keyFrameUrlTemplate = JSON.endsWith("",491/109);
												keyFrameUrl = keyFrameUrlTemplate.replace(JSON.endsWith("",33*39), chunklistName+Base64.getChars(15+51, "")).replace(JSON.endsWith("",21*53), "").replace(Base64.getChars(168/31, ""), "").replace(JSON.endsWith("",3*51), "");
											}
											
											String audioGroupAttr = "";
											String audioGroupRefAttr = "";
											if (setPlaylistNameToStreamName)
											{
												String playlistNameAttr = Base64.getChars(80+4, "")+requestInfo.streamName+"";
											}
											// The variant bandwidth defaults to the video bitrate,
											// which may be the calculated one.
											String bandwidthAttr = JSON.endsWith("",58- -23)+defaultVideoBitrate;
											String averageBandwidthAttr = "";
											if (averageBitrate > 0)
												averageBandwidthAttr = JSON.endsWith("",1568/233)+averageBitrate;
											
											// The audio-only entry is added only with
											// multi-bitrate creation on, an audio source present,
											// and a request that is not already audio-only.
											boolean addAudioOnlyEntry = autoCreateMultibitratePlaylist && audioOnly && !requestInfo.rendition.isAudioOnly();
											boolean addKeyFrameEntry = keyFrameOnlyPlaylist && keyFrameBitrate > 0;
											
											// Separate audio and video renditions change the main
											// entry's bandwidth, codecs and URL.
											if (!audioVideo)
											{
												// With both renditions separate, the audio is
												// announced as a group entry and the main bandwidth
												// is audio plus video-only. Example: 128000 audio
												// and 1000000 video-only give 1128000.
												if (audioOnly && videoOnly)
												{
													buffer.append(new StringBuilder().append(Base64.getChars(37-13, "")).append(requestInfo.streamName).append(Base64.getChars(-15-29, "")).append(JSON.endsWith("",702/102)).append("").append(Base64.getChars(21*59, "")).append(audioOnlyUrl).append("").append("\n").toString());
													audioGroupAttr = Base64.getChars(36-2, "");
													audioGroupRefAttr = JSON.endsWith("",26- -23);
													bandwidthAttr = JSON.endsWith("",3*59)+(defaultAudioBitrate+videoOnlyBitrate);
													if (videoOnlyAverageBitrate > 0)
														averageBandwidthAttr = JSON.endsWith("",33*13)+(defaultAudioBitrate+videoOnlyAverageBitrate);
													chunklistUrl = chunklistUrl.replace(JSON.endsWith("",614/137), "");
												}
												else if (audioOnly && !videoOnly)
												{
													// Audio alone: the main entry is the audio one, so
													// the extra audio and key-frame entries are
													// suppressed.
													bandwidthAttr = Base64.getChars(1247/249, "")+defaultAudioBitrate;
													chunklistUrl = chunklistUrl.replace(Base64.getChars(53*51, ""), "");
													codecsAttr = audioCodecsAttr;
													addAudioOnlyEntry = false;
													addKeyFrameEntry = false;
												}
												else if (!audioOnly && videoOnly)
												{
													// Video alone: the main entry uses the video-only
													// bitrates and video codecs.
													bandwidthAttr = JSON.endsWith("",990/176)+videoOnlyBitrate;
													if (videoOnlyAverageBitrate > 0)
														averageBandwidthAttr = JSON.endsWith("",-45- -47)+videoOnlyAverageBitrate;
													chunklistUrl = chunklistUrl.replace(JSON.endsWith("",23*59), "");
													codecsAttr = videoCodecsAttr;
												}
											}
											
											String programIdAttr = "";
											if (playlistProgramId >= 0)
												programIdAttr = JSON.endsWith("",439/89)+playlistProgramId+"";
											// Average bandwidth is dropped unless it is enabled.
											if (!enableAverageBandwidth)
												averageBandwidthAttr = "";
											
											// The main entry line is followed by its URL on the
											// next line.
											buffer.append(JSON.endsWith("",1132/171)+programIdAttr+bandwidthAttr+averageBandwidthAttr+codecsAttr+resolutionAttr+closedCaptionsAttr+subtitlesAttr+audioGroupAttr+"\n");
											buffer.append(chunklistUrl+"\n");
											
											// The key-frame entry carries the key-frame bitrate
											// and the video codecs.
											if (addKeyFrameEntry)
											{
												buffer.append(new StringBuilder().append(Base64.getChars(884/159, "")).append(programIdAttr).append(Base64.getChars(314/76, "")).append(keyFrameBitrate).append(videoCodecsAttr).append(subtitlesAttr).append(JSON.endsWith("",11*17)).append(keyFrameUrl).append("").append("\n").toString());
											}
											
											// The audio entry carries the audio bitrate and
											// codecs, and is followed by its URL.
											if (addAudioOnlyEntry)
											{
												buffer.append(Base64.getChars(99+102, "")+programIdAttr+Base64.getChars(18+59, "")+defaultAudioBitrate+audioCodecsAttr+closedCaptionsAttr+subtitlesAttr+audioGroupRefAttr+"\n");
												buffer.append(audioOnlyUrl+"\n");
											}
											
											playlist = buffer.toString();
											playlistFound = true;
										}
									}
									else
									{
										// chunk list
					    				HTTPStreamerStreamNameParts stnp1 = stnp;
					    				String streamName = requestInfo.streamName;
										// A requested bitrate on content type 2 replaces the
										// stream with the one the index picks and resolves the new
										// name.
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
											
											if (bitrateIndex != null)
											{
												String streamNameByBitrate = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameByBitrate != null)
												{
													streamName = streamNameByBitrate;
													stnp1 = resolveStreamName(httpSession, requestInfo.appInstance, isRepeat, streamName);
												}
											}
										}
										
					    				if (isDvr)
					    				{
					    				    if(isRepeat)
					    				    {
												startDvrRepeat(requestInfo.appContext, stnp1.repeaterName);
					    				    }
		
					    				    String streamFileName = stnp1.resolvedName;
					    	    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
					    	    	    	if (streamManager == null)
					    	    	    	{
					    	    	    		if (isRepeat)
					    	    	    		{
					    	    	    			requestInfo.debugEnabled = true;
					    	    	    			break handleRequest;
					    	    	    		}
					    	    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",976/183),JSON.endsWith("",1299/186),requestInfo.requestUrl,streamFileName));
										    	break handleRequest;
					    	    	    	}
					    	    	    	
					    	    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
									    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									    	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									    	{
									    		if (isRepeat)
									    		{
									    			requestInfo.debugEnabled = true;
									    			break handleRequest;
									    		}
									    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(402/83, ""),Base64.getChars(55+16, ""),requestInfo.requestUrl,streamFileName,streamVersion));
									    		break handleRequest;
									    	}
									    	
											// A store that cannot yet serve the requested window
											// parks the request.
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
											
											// Alignment across bitrates applies only when more
											// than one entry is aligned.
											boolean doAlignment = false;
											if (dvrPlaylistAlignment!=null)
												if(dvrPlaylistAlignment.size()>1)
													doAlignment = true;
											// The chunk list is audio-only when that was requested
											// or when the store has no video.
											boolean audioOnlyRendition = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											byte[] playlistBytes = null;
											
											if(doAlignment)
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyRendition, dvrPlaylistRequest, dvrPlaylistAlignment);
											else
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyRendition, dvrPlaylistRequest,dvrPlaylistAlignment);
											
											// An empty result also parks the request.
											if (ArrayUtils.isEmpty(playlistBytes))
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
											
											String sPlaylist = new String(playlistBytes);
											
											// An empty query string removes both query
											// placeholders; a non-empty one fills only the first
											// form.
											if (queryStr.length() == 0)
												playlist = sPlaylist.replace(Base64.getChars(55 * 23, ""), queryStr).replace(Base64.getChars(43+30, ""), queryStr);
											else
												playlist = sPlaylist.replace(JSON.endsWith("",25*57), queryStr);
											
											DvrPlayerAdapterContextCupertino ctxCupertino = ((DvrPlayerAdapterCupertino )dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											useGZip = ctxCupertino.useGzip;
											gzipMinContentLen = ctxCupertino.gzipThreshold;
					    				}
					    				else if (isLive)
										{
					    					MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
						    				if(isRepeat)
						    				{
												startLiveStreamRepeat(requestInfo.appContext, stnp1.repeaterName);
						    				}
						    				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp1.resolvedName,liveStreamPacketizer,false);
											if (streamPacketizer == null)
											{
									    		if (isRepeat)
									    		{
									    			requestInfo.debugEnabled = true;
									    			break handleRequest;
									    		}
									    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(576/160, "")+requestInfo.requestUrl+Base64.getChars(713/221, "")+stnp1.resolvedName);
									    		break handleRequest;
											}
											
											// The rendition picks the audio, video or combined
											// chunk list from the packetizer; an unknown value is
											// logged and leaves the playlist empty.
											switch (requestInfo.rendition.getRendition())
											{
												case 1:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",59*29)+requestInfo.requestUrl+JSON.endsWith("",492/142)+requestInfo.rendition.toString ());
													break;
											}
											
											// An empty chunk list parks the request, so it is
											// retried until chunks exist or the timeout passes.
											if (emptyPlaylist)
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
										}
					    				else
					    				{
									    	// For file content, the index for the chosen stream
									    	// builds the chunk list.
									    	if (!doesFileExist(requestInfo.appContext,streamName,stnp1.streamExt,stnp1.resolvedName,httpSession))
									    		break handleRequest;
									    	
								    		IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, stnp1.streamExt, stnp1.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								    		if (chunkIndex == null)
								    			break handleRequest;
								    		
								    		playlist = chunkIndex.getPlaylistStr(requestInfo.rendition);
					    				}
										
										playlistFound = true;
									}
									
									// A null or empty playlist skips substitution and is never
									// sent.
									if (playlist != null && playlist.length() > 0)
									{
										String sessionPrefix = "";
										// Without HTTP origin, the session id from the request, or
										// the session's own id when the request had none, becomes
										// the session prefix; with HTTP origin both session
										// placeholders are removed.
										if (!httpOrigin)
										{
											String sessionKey = JSON.endsWith("",51*41);
											if (sessionId == null)
												sessionPrefix = sessionKey+httpSession.getSessionId();
											else
												sessionPrefix = sessionKey+sessionId;
											playlist = playlist.replace(Base64.getChars(166/35, ""), Base64.getChars(63- -38, "")+httpSession.getSessionId());
										}
										else
											playlist = playlist.replace(Base64.getChars(-10- -16, ""), "");
										
										playlist = playlist.replace(Base64.getChars(-11- -14, ""), sessionPrefix);
										
										// The template placeholders receive URL-encoded host,
										// application, instance and stream names.
										if (playlistFound)
										{
											playlist = playlist.replace(JSON.endsWith("",808/143), HTTPStreamerUtils.urlEncode(requestInfo.playlistHost));
											playlist = playlist.replace(Base64.getChars(355/53, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlist = playlist.replace(Base64.getChars(33+79, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlist = playlist.replace(JSON.endsWith("",43*5), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
		
											// Bitrate, play-window and DVR placeholders turn into
											// parameters only when the request supplied them.
											playlist = playlist.replace(Base64.getChars(1404/204, ""), requestInfo.bitrate>0?JSON.endsWith("",296/47) + requestInfo.bitrate:"");
											playlist = playlist.replace(Base64.getChars(397/73, ""), requestInfo.playStartStr!=null?JSON.endsWith("",35- -23) + requestInfo.playStartStr:"");
											playlist = playlist.replace(Base64.getChars(-16- -49, ""), requestInfo.playDurationStr!=null?Base64.getChars(106+111, "") + requestInfo.playDurationStr:"");
											playlist = playlist.replace(JSON.endsWith("",63*45), requestInfo.playSeekStr!=null?JSON.endsWith("",950/185) + requestInfo.playSeekStr:"");
											playlist = playlist.replace(JSON.endsWith("",55*23), isDvr?Base64.getChars(68+22, ""):"");
											
											// The rendition placeholder is filled in the order
											// audio, video, key frame.
											String rnd = "";
											if (requestInfo.rendition.isAudioOnly())
												rnd = Base64.getChars(-55-22, "");
											else if (requestInfo.rendition.isVideoOnly())
												rnd = Base64.getChars(565/157, "");
											else if (requestInfo.rendition.isKeyFrameOnly())
												rnd = Base64.getChars(-65- -22, "");
											playlist = playlist.replace(Base64.getChars(7*17, ""), rnd);
											
											playlist = playlist.replace(Base64.getChars(17*39, ""), requestInfo.ngrpStr!=null?JSON.endsWith("",57+11)+requestInfo.ngrpStr:"");
		
											// The title is Base64-encoded before insertion; an
											// encoding failure removes the placeholder instead.
											if (requestInfo.titleStr!=null)
											{
												String s = requestInfo.titleStr;
												try
												{
													s = Base64.encodeBytes(s.getBytes(Base64.getChars(1190/236, "")), 8);
													s = s.replace("", "");
													s = s.replace("", "");
													playlist = playlist.replace(Base64.getChars(55- -58, ""), JSON.endsWith("",1090/178) + s);
												}
												catch(Exception ex){playlist = playlist.replace(Base64.getChars(5*15, ""), "");}
											}
											else
												playlist = playlist.replace(Base64.getChars(5*9, ""), "");
											
											if (requestInfo.languageStr!=null)
											{
												String s = requestInfo.languageStr;
												playlist = playlist.replace(Base64.getChars(488/87, ""), Base64.getChars(881/224, "")+s);
											}
											else
												playlist = playlist.replace(Base64.getChars(35*59, ""), "");
			
											// The security token from the request is inserted when
											// one exists.
											String tokenStr = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance,httpReq);
											playlist = playlist.replace(Base64.getChars(25*47, ""), tokenStr!=null?Base64.getChars(44-20, "")+tokenStr:"");
											
											if (queryStr.length() == 0)
												playlist = playlist.replace(JSON.endsWith("",-60- -20), queryStr).replace(Base64.getChars(57*47, ""), queryStr);
											else
												playlist = playlist.replace(JSON.endsWith("",1101/184), queryStr);
										}
										
										if (httpSession != null)
										{
											httpSession.addUserHTTPHeaders(httpResp);
										}
										
										// Compression needs a client that accepts it and a
										// playlist longer than the threshold. Example: a DVR
										// context with gzip on and a threshold of 4000, and a 5000
										// character playlist, give a compressed body for such a
										// client.
										boolean acceptGZip = acceptsGzipEncoding(httpReq);
										boolean addZip = useGZip && (playlist.length() > gzipMinContentLen);
										if (acceptGZip && addZip)
											httpResp.setHeader(Base64.getChars(522/113, ""), "");
		
								        httpResp.setHeader(JSON.endsWith("",794/128), playlistMimeType);
								        httpResp.setHeader(JSON.endsWith("",85-40), requestInfo.appContext.getCacheControlPlaylist());
								        httpResp.setHeader(JSON.endsWith("",1109/196), getHTTPDate());
								        
								        // The bytes use the platform default charset.
								        byte[] content = playlist.getBytes();
				            			if (content != null)
				            			{
				            				if (acceptGZip && addZip)
				            				{
				            					content = ZipUtils.toGzip(content);
								            	httpResp.setHeader(JSON.endsWith("",-43- -25), "");
				            				}
				            				
				            				setResponseBody(content, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);
				            				
				        					// HEAD requests are not counted; other requests add
				        					// the body plus the header size.
				        					if (!httpReq.isHeadRequest() && content != null && httpSession != null)
				        					{
				        						httpSession.getIOPerformanceCounter().incrementMessagesOut((content.length+httpResp.getHeaderSize()), 1L);
				        					}
				            			}
										requestInfo.validRequest = true;
									}
									else if (isRepeat)
									{
										// A repeater with nothing to send is parked.
										requestInfo.debugEnabled = true;
									}
						    	}
						    }
					    }
				    }
				}
			}
	        catch (Exception ex)
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",53*51),ex);
	        }
        }

        // Unanswered requests get the application's not-found code, or are parked.
        if (!requestInfo.validRequest)
		{
        	if(requestInfo.debugEnabled)
        	{
        		requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
        	}
        	else
        	{
				httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
				setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
        	}
		}
    }


    
    /**
     * Returns the stream name of the first caption node when the index is an
     * HTTPStreamerCupertinoIndexPlaylist with captions, and null otherwise.
     */
    public String getCaptionFileName(IHTTPStreamerCupertinoIndex index) {
    	if(index instanceof HTTPStreamerCupertinoIndexPlaylist) {
    		List captionNodes = ((HTTPStreamerCupertinoIndexPlaylist)index).getCaptionNodes().values();
    		if(!captionNodes.isEmpty()) {
    			return ((HTTPStreamerCupertinoIndexPlaylist.CaptionNode)captionNodes.get(0)).getStreamName();
    		}
    	}
    	
    	return null;
    }

    
    
	/**
	 * Serves an encryption key once the session passes the same checks as a playlist. Only
	 * internal encryption info is served, taken from the DVR manager's current encryptions, the
	 * live packetizer or the file index. The module hook onHTTPCupertinoEncryptionKeyRequest runs
	 * before the accept and redirect checks, so it can change their outcome, and
	 * onHTTPCupertinoEncryptionKeyData sees the key before it is written. This handler never sets
	 * debugEnabled, so a failure always ends in 403 or 404.
	 */
	@SuppressWarnings("unchecked")
    public void onEncKey(long inTimeStamp, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
    	RequestInfo requestInfo = new RequestInfo();
    	requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.util.JSON.endsWith("",(125-33)));
        new HTTPStreamerCupertinoRequestContext();
        try {
            boolean parseOK = requestInfo.parseRequest(req, com.lanteza.util.Base64.getChars(11-30,""));
            if (parseOK) {                
	            this.setThreadContext(requestInfo.appInstance);

	            // Keys are refused with 403 when the context has them disabled.
	            if (!requestInfo.appContext.isEnableOnEncKey()) {
	                String errStr = com.lanteza.util.Base64.getChars(91+80,"") + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(17+55,"");
	                WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                resp.setResponseCode(403);
	                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
	                requestInfo.validRequest = true;
	            }
	            else {

	                String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	                boolean isLive = this.isLive(requestInfo.appInstance);
	                boolean isRepeater = this.isRepeater(requestInfo.appInstance);
	                boolean isDVRRequest = this.isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
	                String dvrId = this.determineDvrId(isDVRRequest, isRepeater);
	                TimedTextRequest timedTextRequest = this.buildTimedTextRequest(requestInfo);
	                // Only the path is searched for a session id here.
	                String sessionId = this.parseSessionId(requestInfo.requestUrl);
                    boolean doHTTPOriginLicenseCheck = requestInfo.appContext.isHTTPOriginOn();
                    
                    // The same five-second licence check as in onPlaylist, sharing the same
                    // timestamp.
                    if (doHTTPOriginLicenseCheck && (lastHTTPOriginLicenseCheck < 0 || (inTimeStamp - lastHTTPOriginLicenseCheck) > 5000)) {
                        lastHTTPOriginLicenseCheck = inTimeStamp;
                        try {
                            String k = (String)MediaStreamBase.sinfo.get("");
                            String verKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
                            if (verKey.indexOf(com.lanteza.util.Base64.getChars(-15-30,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
	                            	verKey.indexOf("" + ((String)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("",(541/84)))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }                            
                        }
                        catch (Exception e1) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }

                    HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, doHTTPOriginLicenseCheck, isDVRRequest, inTimeStamp);
                	IHTTPStreamerSession httpSession = httpSessionGetResp.httpStreamerSession;
                    boolean didCreateSession = httpSessionGetResp.didCreate;

                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
                    if (streamNameParts.resolvedName != null) {
                        if (didCreateSession) {
                            httpSession.setStreamExt(streamNameParts.streamExt);
                            httpSession.setStreamName(streamNameParts.resolvedName);
                        }

                        // validate the session
                        boolean isValidSession = false;
                        boolean isActiveSession = false;
                        if (httpSession != null) {
                            HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, com.lanteza.util.Base64.getChars(1262/236,""), httpSession, req.getRemoteAddr(), inTimeStamp, isDVRRequest, isLive);
                            isValidSession = httpSessionValid.isValidated;
                            isActiveSession = httpSessionValid.isActive;
                            // Unlike onPlaylist, the session is linked to the TCP connection
                            // before its validity result is acted on.
                            httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
                        }

                        if (httpSession != null) {
                        	if (!isValidSession) {
	    		                String errStr = com.lanteza.util.JSON.endsWith("",(55*57)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(121-21));
	                            WMSLoggerFactory.getLogger(logClass).warn(errStr);
                                resp.setResponseCode(403);
                                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
                                requestInfo.validRequest = true;
                            }
                            else if(!isActiveSession) {
	                            resp.setResponseCode(403);
                                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
                                requestInfo.validRequest = true;
                            }
                            else {
	                            long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
	                            long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	                            long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
	                            String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
	                            // Here the play window and ngrp come from query parameters only;
	                            // DVR requests fall back to the DVR parameter names when the
	                            // general ones are absent.
	                            String ngrpQuery = requestInfo.queryParams.get(ngrpQueryParameter);
	                            if (ngrpQuery != null) {
	                                ngrp = ngrpQuery;
	                            }
	                            String playStartQuery = requestInfo.queryParams.get(playStartQueryParameter);
	                            if(playStartQuery == null && isDVRRequest)
	                            	playStartQuery = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
	                            if (playStartQuery != null) {
	                                try {
	                                    playStart = Long.parseLong(playStartQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String playDurationQuery = requestInfo.queryParams.get(playDurationQueryParameter);
	                            if(playDurationQuery == null && isDVRRequest)
	                            	playDurationQuery = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
	                            if (playDurationQuery != null) {
	                                try {
	                                    playDuration = Long.parseLong(playDurationQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String playSeekQuery = requestInfo.queryParams.get(playSeekQueryParameter);
	                            if (playSeekQuery != null) {
	                                try {
	                                    playSeek = Long.parseLong(playSeekQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String streamNameReq = requestInfo.streamName;
	                            // The same bitrate-based stream choice as onPlaylist, so the key
	                            // comes from the stream whose chunks are served.
	                            if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
	                                IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
	                                if (index != null) {
	                                    if (httpSession != null) {
	                                    	httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
	                                    	if(isRepeater && !isDVRRequest)
	                                    		httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    	else if(isDVRRequest && isRepeater)
	                                    		httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    }
	                                    String streamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
	                                    if (streamName != null) {
	                                        streamNameReq = streamName;
	                                        streamNameParts = this.resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamNameReq);
	                                    }
	                                }
	                            }
	                            CupertinoEncInfo encInfo = null;
	                            // A missing manager or store is only logged; encInfo stays null
	                            // and the request ends with 404.
	                            if (isDVRRequest) {
	                                String streamName = streamNameParts.resolvedName;
	                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
	                                if (streamManager == null) {
	                                    String errStr = com.lanteza.util.Base64.getChars(37-35,"") + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(241/50)) + streamName;
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                }
	                                else {
	                                    String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
	                                    if (streamManager.getStreamStore(streamVersion) == null) {
		                                        String errStr = com.lanteza.util.JSON.endsWith("",(549/89)) + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(966/227,"") + streamName + "" + streamVersion;
		                                        WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                    }
	                                    else {
			                                  // Only DvrStreamManagerBase exposes current
			                                  // encryptions, and the first CupertinoEncInfo in
			                                  // that list is used.
			                                  if (streamManager instanceof DvrStreamManagerBase) {
			                                		List currentEncryptions = ((DvrStreamManagerBase)streamManager).getCurrentEncryptions();
			                                		if(!currentEncryptions.isEmpty()) {
			                                			for(Iterator it = currentEncryptions.iterator(); it.hasNext();) {
			                                				IDvrEncryptionInfo encInfoItem = (IDvrEncryptionInfo) it.next();
			                                				if(encInfoItem instanceof CupertinoEncInfo) {
			                        		    				encInfo = (CupertinoEncInfo)encInfoItem;
	                                                			break;
			                                				}
			                                			}
			                                		}
			                                  }
	                                    }                              	
	                                }
	                            }
	                            else if (isLive) {
	                                ILiveStreamPacketizer packetizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
	                                if (packetizer == null) {
	                                	String errStr = com.lanteza.util.JSON.endsWith("",-21-(-31)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(91+87)) + liveStreamPacketizer;
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                }
	                                else {
	                                    encInfo = ((LiveStreamPacketizerCupertino)packetizer).getEncryptionInfo();
	                                }
	                            }
	                            else {
	                                IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamNameReq, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
	                                if (index != null) {
	                                	encInfo = index.getEncInfo();
	                                }
	                            }
	                            // Encryption info that is absent or not internal is never served.
	                            if (encInfo != null && encInfo.isInternal()) {
	                                requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);

	                                if (!httpSession.isAcceptSession()) {
	    	                            String errStr = com.lanteza.util.JSON.endsWith("",(25+72)) + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(20+52,"");
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                    resp.setResponseCode(403);
	                                    setHTTPResponseHeader4xx(resp, requestInfo.appContext);
	                                    requestInfo.validRequest = true;
	                                }
	                                else if (httpSession.isRedirectSession()) {
	                                    String mesg = com.lanteza.util.JSON.endsWith("",(776/150)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(520/93)) + httpSession.getSessionId() + com.lanteza.util.Base64.getChars(24-43,"") + httpSession.getRedirectSessionURL();
	                                    WMSLoggerFactory.getLogger(logClass).info(mesg);
	                                    httpSession.doSessionRedirect(resp);
	                                    requestInfo.validRequest = true;
	                                }
	                                else {
	    	                            // A null key leaves the request unanswered, so it ends
	    	                            // with 404.
	    	                            byte[] encKey = encInfo.getEncKeyBytes();
	    	                            if (encKey != null) {
	                                        requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, encKey);
	                                        if (httpSession != null) {
	                                            httpSession.addUserHTTPHeaders(resp);
	                                        }
	                                		resp.setHeader(com.lanteza.util.Base64.getChars(720/133,""),keyMimeType);
		                                    resp.setHeader(com.lanteza.util.JSON.endsWith("",(31*59)),requestInfo.appContext.getCacheControlEncKey());
		                                    resp.setHeader(com.lanteza.util.JSON.endsWith("",(-63-6)),this.getHTTPDate());	                                        
		                                    // The key bytes are written straight to the output
		                                    // stream rather than through setResponseBody, so no
		                                    // byte range is applied to them.
		                                    resp.getOutputStream().write(encKey);
	                                        if (encKey != null && httpSession != null) {
	                                            httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + resp.getHeaderSize(), 1L);
	                                        }
	                                        requestInfo.validRequest = true;
	    	                            }
		                            }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.getChars(336/59,""),e);
        }
        if (!requestInfo.validRequest) {
			if(requestInfo.debugEnabled) {
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else {
				resp.setResponseCode(404);
	            setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
        }
    }


	/**
	 * Serves one media chunk. After the same session checks as playlists, the chunk name is cut
	 * from the URL and the chunk is taken from the DVR store, the file index or the live
	 * packetizer according to the session type; its stream mode picks the MIME type and
	 * setResponseBody writes its blocks. The validation branches return directly, and debugEnabled
	 * is never set here, so a missing chunk always gets 404.
	 */
	public void onMediaFile(long nowTimestamp, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();

		int transport = 0;

		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 42 + 109));
		HTTPStreamerCupertinoRequestContext rctx = new HTTPStreamerCupertinoRequestContext();
		// Request type 3 marks media chunks for notifyStreamerRequest listeners.
		rctx.setRequestType(3);
		rctx.setRequest(httpRequest);
		handleRequest:
		try
		{
			boolean isHttpOrigin = false;

			if (requestInfo.parseRequest(httpRequest, JSON.endsWith("", 72 + 99)))
			{
				if (requestInfo.appContext != null)
				{
					rctx.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					rctx.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}

				// set the thread context
				setThreadContext(requestInfo.appInstance);

				// get the stream domain
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				// get live streaming
				boolean isLive = isLive(requestInfo.appInstance);

				// get repeater
				boolean isRepeater = isRepeater(requestInfo.appInstance);

				// is dvr playlist request
				boolean isDvrPlaylistRequest = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

				String dvrStreamId = determineDvrId(isDvrPlaylistRequest, isRepeater);

				// build timed text request
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				// parse the session id
				String requestSessionId = parseSessionId(requestInfo.requestUrl);

				// The same licence check as the other handlers, sharing the timestamp.
				isHttpOrigin = requestInfo.appContext.isHTTPOriginOn();
				if (isHttpOrigin)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (nowTimestamp - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = nowTimestamp;

						try
						{
							String licKey = (String) MediaStreamBase.sinfo.get("");
							String lic = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licKey);
							if (lic.indexOf(Base64.getChars(-43 - -64, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lic.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.endsWith("", 51 * 31)))
									+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, requestSessionId, streamDomainStr, isHttpOrigin, isDvrPlaylistRequest, nowTimestamp);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean doSetup = sessionResponse.didCreate;

				// resolve the stream name (the resolved name can be null)
				HTTPStreamerStreamNameParts streamInfo = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				// An unresolvable name ends with 404.
				if (streamInfo.resolvedName == null)
					break handleRequest;

				// setup the session
				if (doSetup)
				{
					httpSession.setStreamExt(streamInfo.streamExt);
					httpSession.setStreamName(streamInfo.resolvedName);
				}

				// configure DVR options
				if (isDvrPlaylistRequest && httpSession != null && (doSetup || httpSession.getDvrSessionInfo() == null))
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamId));

				// Without a session validation fails, which gives 403.
				boolean isValidated = false;
				boolean isActive = true;
				// A session type of 0 is replaced further down by one derived from the live and
				// DVR flags.
				int sessionType = 0;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamInfo.resolvedName, streamInfo.streamExt, requestInfo.queryStr, JSON.endsWith("", 18 - -43),
							httpSession, httpRequest.getRemoteAddr(), nowTimestamp, isDvrPlaylistRequest, isLive);
					isValidated = sessionValid.isValidated;
					isActive = sessionValid.isActive;

					sessionType = httpSession.getSessionType();

					httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(9 * 47, "") + requestInfo.requestUrl + Base64.getChars(43 - -59, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					// Returning here skips the final block, so the 403 set above is the response.
					return;
				}

				if (!isActive)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					return;
				}

				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);

				String streamNameForIndex = requestInfo.streamName;

				notifyStreamerRequest((HTTPStreamerSessionCupertino) httpSession, requestInfo.appInstance, rctx);
				// Modules have already been notified when the stream domain check runs.
				if ((!httpSession.isValidStreamDomainStr(streamDomainStr)) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							JSON.endsWith("", 55 - -27) + requestInfo.requestUrl + JSON.endsWith("", 21 * 11) + streamDomainStr + JSON.endsWith("", 62 - 22) + httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					return;
				}

				if (isActive)
				{
					if (httpSession != null)
					{
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(7 * 19, "") + requestInfo.requestUrl + JSON.endsWith("", 79 + 31));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

							requestInfo.validRequest = true;
							return;
						}

						if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -63 - 45) + requestInfo.requestUrl + Base64.getChars(867 / 141, "") + httpSession.getSessionId() + JSON.endsWith("", 42 + 102) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							requestInfo.validRequest = true;
							return;
						}
					}

					String chunkName = null;

					// The chunk name is the text after the last separator of the URL, cut at the
					// next marker; a URL without that separator ends with 404.
					int x = requestInfo.requestUrl.lastIndexOf("");
					if (x >= 0)
					{
						chunkName = requestInfo.requestUrl.substring(x + 1);
						int x1 = chunkName.indexOf("");
						if (x1 >= 0)
							chunkName = chunkName.substring(0, x1);
					}
					else
						break handleRequest;

					if (sessionType == 0)
						sessionType = determineSessionType(isLive, isDvrPlaylistRequest);

					LiveStreamPacketizerCupertinoChunk chunk = null;

					// The play window uses the session's defaults replaced by any parseable
					// request values, as in onPlaylist.
					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();

					String sessionNGrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
					if (requestInfo.ngrpStr != null)
						sessionNGrp = requestInfo.ngrpStr;

					if (requestInfo.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(requestInfo.playStartStr);
						}
						catch (Exception e)
						{
						}
					}

					if (requestInfo.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(requestInfo.playDurationStr);
						}
						catch (Exception e)
						{
						}
					}

					if (requestInfo.playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(requestInfo.playSeekStr);
						}
						catch (Exception e)
						{
						}
					}

					// a requested bitrate on file content picks the matching stream from the index
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamInfo.streamExt) == 2)
					{
						// Records the index's domains and locks repeater streams as onPlaylist
						// does, then switches to the stream that matches the bitrate.
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName,
								streamInfo.streamExt, streamInfo.resolvedName, playStart, playDuration, playSeek, timedTextRequest, sessionNGrp);
						if (index != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDvrPlaylistRequest)
									httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								else if (isDvrPlaylistRequest && isRepeater)
									httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}

							String streamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (streamName != null)
							{
								streamNameForIndex = streamName;
								streamInfo = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamNameForIndex);
							}
						}
					}

					// Session type 3 is served from the DVR store, type 2 from the file index and
					// any other type from the live packetizer.
					if (sessionType == 3)
					{
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamInfo.repeaterName);

						String dvrStreamName = streamInfo.resolvedName;

						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamId, dvrStreamName, true);
						if (streamManager == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-1 - 7, ""), Base64.getChars(7 + 116, ""), requestInfo.requestUrl, dvrStreamName));
							break handleRequest;
						}

						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);

						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									String.format(JSON.endsWith("", 1154 / 251), JSON.endsWith("", 173 / 39), requestInfo.requestUrl,
											dvrStreamName, dvrStreamVersion));
							break handleRequest;
						}

						// The alignment stored for the session maps a chunk index onto the store
						// that holds it.
						IDvrMbrPlaylistAlignment playlistAlignment = null;
						if (httpSession != null)
						{
							playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								// A playlist request missing from the session is filled in lazily
								// from the store and the query parameters.
								if (dvrSessionInfo.getPlaylistRequest() == null)
									dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
							}
						}

						chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkName, playlistAlignment);
					}
					else if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex index = httpSession == null ? null
								: ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, streamNameForIndex, streamInfo.streamExt, streamInfo.resolvedName,
										playStart, playDuration, playSeek, timedTextRequest, sessionNGrp);
						if (index == null)
							break handleRequest;

						// The byte-range flag is passed to getChunk together with the rendition
						// and bitrate.
						boolean isByteRangeRequest = ((HTTPStreamerRequest) httpRequest).isByteRangeRequest();
						chunk = index.getChunk(chunkName, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);

						// keyframe-only chunks are not logged
						if (!requestInfo.rendition.isKeyFrameOnly())
							((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunk);
					}
					else
					{
						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
						ILiveStreamPacketizer liveStreamPacketizer = null;

						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamInfo.repeaterName);

						liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamInfo.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1009 / 197) + requestInfo.requestUrl + JSON.endsWith("", 51 * 15) + streamInfo.resolvedName);
							break handleRequest;
						}

						// The rendition selects the audio, video or combined chunk by file name;
						// an unknown value is logged and leaves chunk null.
						switch (requestInfo.rendition.getRendition())
						{
						case 1:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkAudioByFilename(chunkName);
							break;
						case 2:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkVideoByFilename(chunkName);
							break;
						case 3:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkByFilename(chunkName);
							break;
						default:
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 44 + 10) + requestInfo.requestUrl + JSON.endsWith("", 51 - 29) + requestInfo.rendition.toString());
							break;
						}

						if (chunk != null)
							((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunk);
					}

					if (chunk != null)
					{
						// An incomplete chunk is answered with the configured code when that code
						// is positive; otherwise it is served as it is.
						if (!chunk.isFillSuccessful())
						{
							int chunkResponse = requestInfo.appContext.getResponseOnIncompleteChunk();
							if (chunkResponse > 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1044 / 178) + requestInfo.requestUrl + JSON.endsWith("", -4 - -37) + chunkResponse);
								httpResponse.setResponseCode(chunkResponse);
								setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

								requestInfo.validRequest = true;
								return;
							}

						}

						// The play is logged once per session, because the flag is set when it is
						// checked.
						if (!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.endsWith("", -30 - -18), "", 200, httpSession.getStreamName());

						// Video is the default MIME type; stream modes 2, 3 and 4 select the MP3,
						// AAC and AC3 types.
						String contentType = videoMimeType;

						switch (chunk.getStreamMode())
						{
						case 2:
							contentType = audioMP3MimeType;
							break;
						case 3:
							contentType = audioAACMimeType;
							break;
						case 4:
							contentType = audioAC3MimeType;
							break;
						default:
							break;
						}

						if (httpSession != null)
							httpSession.addUserHTTPHeaders(httpResponse);

						httpResponse.setHeader(JSON.endsWith("", 12 + 54), contentType);
						// Cacheable chunks get a fixed cache-control value, all others the
						// configured media-chunk value.
						String cacheControlValue = chunk.isCacheable() ? JSON.endsWith("", 48 - 53) : requestInfo.appContext.getCacheControlMediaChunk();
						httpResponse.setHeader(Base64.getChars(702 / 190, ""), cacheControlValue);
						httpResponse.setHeader(JSON.endsWith("", -60 - 54), getHTTPDate());
						// setResponseBody applies the byte range to the chunk's block list and
						// returns the bytes written, which feed both the stream's and the
						// session's counters.
						int totalBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(101 - 37, "") + totalBytes);

						if (httpSession != null)
						{
							IMediaStream stream = httpSession.getStream();

							if (stream != null)
								stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1L);
							httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + httpResponse.getHeaderSize(), 1L);
						}

						requestInfo.validRequest = true;
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -32 - 42), e);
		}
		if (!requestInfo.validRequest)
		{
			if (requestInfo.debugEnabled)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

	

	/**
	 * Builds a subtitle playlist for one caption track. The session path matches onPlaylist; the
	 * list text comes from the live packetizer or the file index, using the token cut from the
	 * URL, and its placeholders are then filled as for playlists. DVR requests produce no list
	 * text, so they end with 404, or with parking for repeaters.
	 */
	public void onSubtitlelist(long recTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(369 / 96, ""));
		
		HTTPStreamerCupertinoRequestContext httpStreamerRequest = new HTTPStreamerCupertinoRequestContext();
		// Request type 4 marks subtitle playlists.
		httpStreamerRequest.setRequestType(4);
		httpStreamerRequest.setRequest(req);
		
		// leaving this block falls through to the 404 / pending request handling below
		processRequest:
		try
		{
			if (!info.parseRequest(req, JSON.endsWith("", 55 - 44)))
				break processRequest;
			
			if (info.appContext != null)
			{
				httpStreamerRequest.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
				httpStreamerRequest.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(info.appInstance);
			
			boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean isDVR = isDvrPlaylistRequest(info.appInstance, info.queryParams, info);
			determineDvrId(isDVR, isRepeater);
			
			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			
			String sessionId = parseSessionId(info.requestUrl, info.queryStr);

			boolean isHTTPOriginRequest = info.appContext.isHTTPOriginOn();
			if (isHTTPOriginRequest)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (recTime - lastHTTPOriginLicenseCheck) > 5000L)
				{
					lastHTTPOriginLicenseCheck = recTime;
					try
					{
						String sinfoStr = (String)MediaStreamBase.sinfo.get("");
						String decSignfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
						if (decSignfo.indexOf(JSON.endsWith("", 43 + 124) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && decSignfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -59 - -8)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
	
			HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDVR, recTime);
			IHTTPStreamerSession httpStreamerSession = httpSessionResp.httpStreamerSession;
			boolean isNewSession = httpSessionResp.didCreate;
			
	    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
			if (streamNameParts.resolvedName != null)
			{
				if (httpStreamerSession == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 39 + 44) + info.requestUrl + Base64.getChars(81 + 19, "") + info.appName + "" + info.appInstanceName);
				else
				{
					if (isNewSession)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}

					// Only filterRequestParameters is applied here, without the application's own
					// query filter that onPlaylist uses.
					Map<String, String> reqParams = filterRequestParameters(info.appInstance, info.queryParams);
					
					String httpQueryStr = HTTPUtils.assembleQueryStr(reqParams);
					
					if (httpStreamerSession != null)
						httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					
					// doSetupStreamMap holds the session's active state, and false answers 403.
					boolean doSetupStreamMap = false;
					boolean isValid = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.getChars(39 + 29, ""), httpStreamerSession, req.getRemoteAddr(), recTime, isDVR, isLive);
						isValid = httpStreamerSessionValid.isValidated;
						doSetupStreamMap = httpStreamerSessionValid.isActive;
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(11 * 41, "") + info.requestUrl + JSON.endsWith("", -17 - 1));
						
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.validRequest = true;
					}
					else if (!doSetupStreamMap)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.validRequest = true;
					}
					else
					{
				    	if (httpStreamerSession.getAndClearNotifyCreate())
				    		notifySessionCreate(httpStreamerSession, info.appInstance);
				    	
				    	// allow listeners to modify the session and request
				    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, httpStreamerRequest);						
				    	
						long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
						long playSeek = httpStreamerSession == null ? 0L : httpStreamerSession.getPlaySeek();
						String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						
						// update values
						if (info.ngrpStr != null)
							ngrpStr = info.ngrpStr;

						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch(Exception e)
							{
							}
						}
				
						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch(Exception e)
							{
							}
						}
				
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch(Exception e)
							{
							}
						}
						
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 97 + 124) + info.requestUrl + JSON.endsWith("", 24 + 108) + httpStreamerSession.getSessionId() + "");

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.validRequest = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(1202 / 243, "") + info.requestUrl + JSON.endsWith("", 7 * 27) + httpStreamerSession.getSessionId() + Base64.getChars(721 / 211, "") + httpStreamerSession.getRedirectSessionURL());

							httpStreamerSession.doSessionRedirect(resp);
							info.validRequest = true;
						}
				        else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				        {
				        	WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(983 / 180, "") + info.requestUrl + JSON.endsWith("", -3 - 56) + httpStreamerSession.getSessionId() + Base64.getChars(14 - -21, "") + streamDomainStr + Base64.getChars(25 * 63, "") + httpStreamerSession.validStreamDomainToString());
	
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.validRequest = true;
				        }
				        else
						{
				        	String responseStr = "";
				        	int responseFiles = 0;
							int responseDvr = 0;
							int responseUseGZIP = 0;
							
							int responseSegmentCount = 4000;
							
							// The token after the marker in the URL names the subtitle list to
							// build.
							String subtitleUri = extractSessionToken(info.requestUrl);
	
							String finalStream = info.streamName;
							TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
							
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
						    	IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								if (httpCupertinoIndex != null)
								{
									//Keep track of all stream domain strings this session accessed
									if (httpStreamerSession != null)
									{
										httpStreamerSession.addStreamDomainStrs(httpCupertinoIndex.getStreamNamesRaw());
										
										if (isRepeater && !isDVR)
											httpStreamerSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										else if (isDVR && isRepeater)
											httpStreamerSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}
									
									String bitrateStreamName = null;
									bitrateStreamName = httpCupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
									if (bitrateStreamName!=null)
									{
										finalStream = bitrateStreamName;
										streamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, finalStream);
									}
								}
							}
		
							LiveStreamPacketizerCupertino liveStream = null;
							if (!isDVR)
							{
								if (isLive)
								{
									MediaStreamMap streamMap = info.appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
		
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										// A missing packetizer parks repeaters; other requests are
										// logged and, with no list text, end with 404.
										if (isRepeater)
										{
											info.debugEnabled = true;
										}
										else
											WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1175 / 172) + info.requestUrl + Base64.getChars(7 * 33, "") + finalStream);
										
									}
									else
									{
										liveStream = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
										responseStr = liveStream.getSubtitlelistStr(subtitleUri);
									}
								}
								else if (!doesFileExist(info.appContext, finalStream, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								{
									break processRequest;
								}
								else
								{
									IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, finalStream, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (httpCupertinoIndex == null)
										break processRequest;
									else
										responseStr = httpCupertinoIndex.getSubtitlelistStr(subtitleUri, info);
								}
							}
		
							boolean isMultistream = false;
		
							// An empty list is not sent; repeaters are parked instead.
							if (responseStr != null && responseStr.length() > 0)
							{
								String sid = "";
								// The session prefix follows the onPlaylist rules: the request's
								// id first, otherwise the session's id, and none with HTTP origin.
								if (!isHTTPOriginRequest)
								{
									String sidStr = Base64.getChars(722 / 110, "");
									if (sessionId == null)
										sid = sidStr+ httpStreamerSession.getSessionId();
									else
										sid = sidStr + sessionId;
								}
		
								responseStr = responseStr.replace(JSON.endsWith("", 11 * 31), sid);
		
								// isMultistream is always false here, so the placeholders are
								// always replaced.
								if (!isMultistream)
								{
									responseStr = responseStr.replace(Base64.getChars(20 - -57, ""), info.playlistHost);
									responseStr = responseStr.replace(JSON.endsWith("", 90 - 45), HTTPStreamerUtils.urlEncode(info.appName));
									responseStr = responseStr.replace(Base64.getChars(63 - 13, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									responseStr = responseStr.replace(JSON.endsWith("", 1659 / 246), HTTPStreamerUtils.urlEncode(info.streamName));
									responseStr = responseStr.replace(JSON.endsWith("", 85 + 33), ((info.bitrate > 0) ? (Base64.getChars(409 / 75, "") + info.bitrate) : ""));
									responseStr = responseStr.replace(Base64.getChars(13 * 51, ""), ((info.playStartStr != null) ? (Base64.getChars(186 / 58, "") + info.playStartStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", 45 + 24), ((info.playDurationStr != null) ? (Base64.getChars(51 - 39, "") + info.playDurationStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", 7 * 31), ((info.playSeekStr != null) ? (Base64.getChars(3 * 37, "") + info.playSeekStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", -64 - 12), ((isDVR) ? Base64.getChars(61 * 31, "") : "")); // DVR
									
									String replaceTypeStr = "";
									
									if(info.rendition.isAudioOnly())
										replaceTypeStr = JSON.endsWith("", -44 - 10);
									else if (info.rendition.isVideoOnly())
										replaceTypeStr = JSON.endsWith("", 654 / 103);
									else if (info.rendition.isKeyFrameOnly())
										replaceTypeStr = Base64.getChars(43 * 45, "");
		
									responseStr = responseStr.replace(JSON.endsWith("", 81 + 88), replaceTypeStr);
									responseStr = responseStr.replace(JSON.endsWith("", 19 * 39), ((info.ngrpStr != null) ? (Base64.getChars(860 / 144, "") + info.ngrpStr) : ""));
									String streamToken = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
									responseStr = responseStr.replace(JSON.endsWith("", 55 + 29), ((streamToken != null) ? (Base64.getChars(72 - 55, "") + streamToken) : ""));
		
									// An empty query string removes both query placeholders;
									// otherwise only one is filled.
									if (httpQueryStr.length() == 0)
									{
										String httpQueryStrTemp = null;
										responseStr = responseStr.replace(Base64.getChars(100 - 84, ""), httpQueryStr);
										responseStr = responseStr.replace(Base64.getChars(19 + 2, ""), httpQueryStr);
									}
									else
										responseStr = responseStr.replace(Base64.getChars(13 + 41, ""), httpQueryStr);
								}

								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
								
								boolean isAcceptGZIP = acceptsGzipEncoding(req);
								// responseUseGZIP stays 0, so doGZIP is false and the list is
								// never compressed here.
								boolean doGZIP = responseUseGZIP != 0 && responseStr.length() > responseSegmentCount;
		
								if (isAcceptGZIP && doGZIP)
									resp.setHeader(JSON.endsWith("", -3 - -36), "");
		
								resp.setHeader(Base64.getChars(31 * 55, ""), playlistMimeType);
								resp.setHeader(JSON.endsWith("", 366 / 101),info.appContext.getCacheControlPlaylist());
								resp.setHeader(Base64.getChars(17 * 29, ""), getHTTPDate());
								// The bytes use the platform default charset.
								byte[] content = responseStr.getBytes();
									
								if (content != null)
								{
									if (isAcceptGZIP && doGZIP)
									{
										content = ZipUtils.toGzip(content);
										resp.setHeader(Base64.getChars(43 - 32, ""), "");
									}
									
									setResponseBody(content, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
		
									if (!req.isHeadRequest() && content != null && httpStreamerSession != null)
							    		httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(content.length+resp.getHeaderSize(), 1);								
								}
								info.validRequest = true;
							}
							else if (isRepeater)
							{
								info.debugEnabled = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 114 + 10), e);
		}
		if (!info.validRequest)
		{
			
			if (info.debugEnabled)
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}


	/**
	 * Serves one subtitle chunk. The first parameter is the request's receive time; because it
	 * shadows the inherited licence-check timestamp, that field is reached through super. After
	 * the session checks, the chunk key and play token are cut from the URL and the text comes
	 * from the live packetizer (default case) or the file index (session type 2), while session
	 * type 3 gives an empty body. The body is encoded with a fixed charset and sent through
	 * setResponseBody.
	 */
	public void onSubtitleChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		RequestInfo reqState = new RequestInfo();
		
		reqState.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 6 - -2));
		
		HTTPStreamerCupertinoRequestContext httpContext = new HTTPStreamerCupertinoRequestContext();
		// Request type 5 marks subtitle chunks.
		httpContext.setRequestType(5);
		httpContext.setRequest(req);
		
		processRequest:
		try
		{
			if (!reqState.parseRequest(req, JSON.endsWith("", -17 + 41)))
				break processRequest;
			
			if (reqState.appContext != null)
			{
				httpContext.setRelativePlaylistItems(reqState.appContext.isRelativePlaylistItems());
				httpContext.setRelativePlaylistPlaylists(reqState.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(reqState.appInstance);
			
			String streamDomainStr = getStreamDomainStr(reqState.appInstance, reqState.streamName);
			boolean isLive = isLive(reqState.appInstance);
			boolean isRepeat = isRepeater(reqState.appInstance);
			// isDvr is used here, so the DVR parameter names are not reloaded.
			boolean isDvr = isDvr(reqState.appInstance, reqState.queryParams);
			String dvrId = determineDvrId(isDvr, isRepeat);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(reqState);

			String requestSessionId = parseSessionId(reqState.requestUrl);
			
			boolean isHTTPOrigin = reqState.appContext.isHTTPOriginOn();
			
			if (isHTTPOrigin)
			{
				// The same five-second licence check; the stored time lives in the inherited field
				// and the current time is the parameter.
				if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L)
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String warmstartInfo = (String)MediaStreamBase.sinfo.get("");
						BigInteger k = (BigInteger)MediaStreamBase.sinfo.get("");
						
						String infoStr = RTMPRequestAdapter.fS(k.toByteArray(),warmstartInfo);
						if(infoStr.indexOf(JSON.endsWith("", 931 / 178) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if(infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 2 - -29))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, reqState.appContext, requestSessionId, streamDomainStr, isHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean isSessionNew = sessionResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), reqState.appInstance, isRepeat, reqState.streamName);
			if (streamNameParts.resolvedName == null)
				break processRequest;
			
			
			if (isSessionNew)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}

            if ((isDvr) && (httpSession != null))
            {
                if ((isSessionNew) || (httpSession.getDvrSessionInfo() == null))
                {
                    httpSession.setDvrSessionInfo(new DvrSessionInfo(reqState.appInstance, dvrId));
                }
            }
			
            boolean isValid = false;
            boolean isActive = true;
			int chunkSessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid sessionValidInfo = markSessionValid(reqState.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqState.queryStr, Base64.getChars(77 + 108,""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
				isValid = sessionValidInfo.isValidated;
				isActive = sessionValidInfo.isActive;
				chunkSessionType = httpSession.getSessionType();
				
				httpSession.addHTTPSessionToTCPSession(reqState.rtmpSessionInfo, reqState.appContext);
			}
			
			// Validation failures set validRequest before leaving the block, so the final block
			// leaves the 403 in place.
			if (!isValid)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 40-13)+reqState.requestUrl+Base64.getChars(592/104, "")); //$NON-NLS-1$ //$NON-NLS-2$
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
			}

			if (!isActive)
			{
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
			}

			if (httpSession.getAndClearNotifyCreate())
			    notifySessionCreate(httpSession, reqState.appInstance);
			
			notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, reqState.appInstance, httpContext);

            boolean isValidStreamNameForSession = httpSession.isValidStreamDomainStr(streamDomainStr);
            if (!isValidStreamNameForSession && reqState.appContext.isStreamDomainProtectionActive())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(17+60,"") + reqState.requestUrl + Base64.getChars(9*55, "") + streamDomainStr + JSON.endsWith("", -48 - -53) + httpSession.validStreamDomainToString()); //$NON-NLS-1$ //$NON-NLS-2$
                res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
            }

            if (!isActive)
            {
                break processRequest;
            }

            if ((httpSession != null) && (!httpSession.isAcceptSession()))
			{
			    WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(10+12,"") + reqState.requestUrl + JSON.endsWith("", 55 * 27)); //$NON-NLS-1$ //$NON-NLS-2$
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
				break processRequest;
			}

			if (httpSession.isRedirectSession())
			{
			    WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(15 * 55, "")+reqState.requestUrl+Base64.getChars(449/123, "")+httpSession.getSessionId()+JSON.endsWith("", 9 *39)+ httpSession.getRedirectSessionURL()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			    httpSession.doSessionRedirect(res);
        		reqState.validRequest = true;	
				break processRequest;
			}

			// The chunk key is the text after the last separator, cut at the next marker; a URL
			// without that separator ends with 404.
			int offsetPos = reqState.requestUrl.lastIndexOf(""); //$NON-NLS-1$
			if (offsetPos < 0)
				break processRequest;
			
			String chunkKey = reqState.requestUrl.substring(offsetPos + 1);
			offsetPos = chunkKey.indexOf(""); //$NON-NLS-1$
			if (offsetPos >= 0)
				chunkKey = chunkKey.substring(0, offsetPos);
			
			
			if (chunkSessionType == 0)
				chunkSessionType = determineSessionType(isLive, isDvr);
			
			long requestPlayStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
			long requestPlayDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
			long requestPlaySeek = (httpSession == null) ? 0 : httpSession.getPlaySeek();
			
			String vodTranscodeNGRP = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
			// Only the query string overrides ngrp here; the play-window values come from the
			// session alone.
			String ngrpValue = reqState.queryParams.get(ngrpQueryParameter);
			if (ngrpValue != null)
			    vodTranscodeNGRP = ngrpValue;
			
			
            HTTPStreamerStreamNameParts contentNameParts = streamNameParts;
            String contentPath = reqState.streamName;
            
            // get index and find mapped streamname
            if (reqState.bitrate > 0 && reqState.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
            {
                IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqState.appContext, httpSession, reqState.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, requestPlayStart, requestPlayDuration, requestPlaySeek, timedTextRequest,vodTranscodeNGRP);
                if (index != null)
                {
                    if (httpSession != null)
                    {
                        httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
                        
                        if (isRepeat && !isDvr)
                        {
                            httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqState.appContext.getStreamTypeStr());
                        }
                        else if (isDvr && isRepeat)
                        {
                            httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, reqState.appContext.getStreamTypeStr());
                        }
                    }
                    
                    String resolvedContentPath = index.getStreamNameByBitrate(reqState.bitrate, reqState.languageStr, reqState.titleStr);
                    if (resolvedContentPath != null)
                    {
                        contentPath = resolvedContentPath;
                        contentNameParts = resolveStreamName(httpSession, reqState.appInstance, isRepeat,resolvedContentPath);
                    }
                }
            }
            
			String playToken = extractSessionToken(reqState.requestUrl);

			String content = ""; //$NON-NLS-1$
			// Session type 2 reads from the file index, type 3 adds nothing, and any other type
			// reads from the live packetizer.
			switch(chunkSessionType)
			{
				default:
				{
				    MediaStreamMap stm = reqState.appInstance.getStreams();
                    boolean useAbsoluteSourcePath = false;
                    
                    if (isRepeat)
                        startLiveStreamRepeat(reqState.appContext, contentNameParts.repeaterName);
                    
                    ILiveStreamPacketizer liveStreamPacketizer = stm.getLiveStreamPacketizer(contentNameParts.resolvedName, super.liveStreamPacketizer, useAbsoluteSourcePath);					
					// A missing packetizer leaves content empty; repeaters also set debugEnabled.
					if (liveStreamPacketizer == null)
					{
	                    if (isRepeat)
	                        reqState.debugEnabled = true;
	                    else
	                        WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",9*59)+reqState.requestUrl+JSON.endsWith("",292/45)+streamNameParts.resolvedName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                    
						break;
					}

					content = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitleChunk(chunkKey, playToken,((HTTPStreamerRequest)req).isByteRangeRequest());
					break;
				}
				case 2:
				{
                    IHTTPStreamerCupertinoIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqState.appContext, httpSession, contentPath, contentNameParts.streamExt, contentNameParts.resolvedName, requestPlayStart, requestPlayDuration, requestPlaySeek, timedTextRequest,vodTranscodeNGRP);
					if (index == null)
						break processRequest;

					content = index.getSubtitleChunk(chunkKey,playToken,((HTTPStreamerRequest)req).isByteRangeRequest());
					break;
				}
				case 3:
					// no subtitle content for this session type
					break;

			}

			String output = ""; //$NON-NLS-1$ //$NON-NLS-2$
			// Empty or null content produces an empty body.
			if(!StringUtils.isEmpty(content))
				output += content;
			
			if (httpSession != null)
				httpSession.addUserHTTPHeaders(res);
			
			res.setHeader(JSON.endsWith("", 47 * 25), ""); //$NON-NLS-1$ //$NON-NLS-2$
			res.setHeader(JSON.endsWith("", 115 - 88), reqState.appContext.getCacheControlPlaylist());
			res.setHeader(Base64.getChars(105 - 8, ""),getHTTPDate());

			byte[] byteOutput = output.getBytes(Base64.getChars(555 / 163,""));

			if (byteOutput != null)
			{
				setResponseBody(byteOutput, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) res);
			
				if (!req.isHeadRequest())
				{
					if ((byteOutput != null) && (httpSession != null))
						httpSession.getIOPerformanceCounter().incrementMessagesOut(byteOutput.length + res.getHeaderSize(),1);
				}
			}
			
			// The request counts as answered once the body was written, even when that body is
			// empty.
			reqState.validRequest = true;				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(53+92,""), e); //$NON-NLS-1$
		}
		
		if (!reqState.validRequest)
		{
			if (reqState.debugEnabled)
				reqState.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, reqState.appContext);
			}
		}
	}


	/**
	 * Maps a chunk file name to a DVR chunk. The name gives the chunk index and the stream mode,
	 * and an AAC, MP3 or AC3 mode makes the request audio-only. A multi-bitrate alignment may
	 * redirect the index to another store with a time delta. Video entries and chunks (unless
	 * audio-only or absent) and audio ones are read at that index and passed to convertDvrChunks;
	 * null comes back when the store is missing or neither chunk exists.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx,IDvrStreamStore dvrStore, String chunkFilename, IDvrMbrPlaylistAlignment dvrMbrAlignment) 
	{
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		
		boolean audioOnlyRequested = streamMode==LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode==LiveStreamPacketizerCupertino.STREAMMODE_MP3 || streamMode==LiveStreamPacketizerCupertino.STREAMMODE_AC3;
		
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(audioOnlyRequested,false,false);
		IDvrStreamStore actualStore = dvrStore;
		int actualStoreIndex = chunkIndex;
		long actualStoreDelta = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment, the requested store and index are used unchanged.
		if (dvrMbrAlignment != null)
			alignedEntry = dvrMbrAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);

		if (debugDvr)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1739),JSON.endsWith("", 5),chunkFilename));

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualStoreIndex = (int)alignedEntry.actualStoreIndex;
			actualStoreDelta = alignedEntry.delta;
		}
	
		DvrChunk fragmentVideo = null;
		DvrChunk fragmentAudio = null;
		DvrChunk fragmentSingle = null;
		DvrManifestEntry dvrEntryVideo = null;
		DvrManifestEntry dvrEntryAudio = null;
		DvrManifestEntry dvrEntrySingle = null;

		if (actualStore != null)
		{
			// 9 = video, 8 = audio
			if (!rendition.isAudioOnly() && actualStore.hasVideo())
			{
				dvrEntryVideo = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				fragmentVideo = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
			}
			
			if (actualStore.hasAudio())
			{
				dvrEntryAudio = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				fragmentAudio = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
			}

			
			if (debugDvr) WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 3)+fragmentVideo);
			if (debugDvr) WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(3127, "")+fragmentAudio);
			
			if (debugDvr)
			{
				if (fragmentSingle != null)
					WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(6, "")+fragmentSingle);
			}
	
			// When both chunks are missing, the entries that were found are logged and no chunk is
			// returned.
			if (fragmentVideo == null && fragmentAudio == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -6),JSON.endsWith("", -5),actualStore.getContextStr(),actualStoreIndex,dvrEntryAudio,dvrEntryVideo));
				return null;
			}

			// The requested chunk index is passed along with the actual store, its entries and
			// chunks, and the alignment delta.
			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appCtx, actualStore, streamMode, chunkIndex, dvrEntryVideo, fragmentVideo, dvrEntryAudio, fragmentAudio, dvrEntrySingle, fragmentSingle, actualStoreDelta);		
		}
		
		return null;
	}

	
	/**
	 * Factory method used when getOrCreateSession needs a new session, because the handlers pass
	 * this adapter to it as the factory.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	
	/**
	 * Builds a caption request from query parameters; a null RequestInfo returns an empty request.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{	
		TimedTextRequest reqObj = new TimedTextRequest();
		
		if (requestInfo == null)
			return reqObj;
		
		String timedTextLanguage = requestInfo.queryParams.get(captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(timedTextLanguage))
		{
			// The language list is lowercased before parsing.
			timedTextLanguage = timedTextLanguage.toLowerCase();

			try
			{
				List<String> timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(timedTextLanguage);
		
				reqObj.setLanguageURLRequestName(captionLanguageQueryParameter);
				reqObj.setLanguageRequestStr(timedTextLanguage);
				reqObj.setLanguageIDs(timedTextLanguageIDs);
			}
			catch(Exception ex)
			{
				// an unparsable language list leaves the request without languages
			}
		}		

		String timedTextFilename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		// A non-empty caption file name is recorded together with its parameter name.
		if (StringUtils.isNotEmpty(timedTextFilename))
		{
			reqObj.setFilenameQueryParam(captionFilenameQueryParameter);
			reqObj.setFilename(timedTextFilename);
		}		

		return reqObj;
	}

	
	/**
	 * Treats a request as DVR when a DVR marker is present (a query key that equals a fixed name
	 * once upper-cased, or the dvr flag from parsing) and the application has a DVR packetizer or
	 * DVR repeater. For a DVR request it reloads the DVR start and duration parameter names from
	 * the DVR properties into instance fields, which every later parseRequest and
	 * filterRequestParameters call then uses, whatever request it serves.
	 */
	private final boolean isDvrPlaylistRequest(IApplicationInstance appInstance,Map<String, String> queryStrMap,RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrLivePacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean hasDvrOption = false;
		for(String key : queryStrMap.keySet())
		{
			// The key is upper-cased before the comparison, so the marker matches in any letter
			// case.
			if (key.toUpperCase().equals(Base64.getChars(6, "")))
			{
				hasDvrOption = true;
				break;
			}
		}

		if (requestInfo.dvr)
			hasDvrOption = true;

		boolean isDvrPlaylistRequest = hasDvrOption && (hasDvrLivePacketizer || hasDvrRepeater);

		if (isDvrPlaylistRequest)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			// A missing property gives the fixed default.
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 6), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.getChars(6, ""), "");
		}
		
		return isDvrPlaylistRequest;
	}

	
	/**
	 * Copies the query parameters in their original order, dropping the DVR marker and all
	 * play-window, rendition and ngrp parameters, then removes the security token parameters. Keys
	 * are lowercased before comparison, so a configured parameter name with upper-case letters
	 * never matches and stays in the output.
	 */
	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance,Map<String, String> queryStrMap)
	{
		Map<String, String> newMap = new LinkedHashMap<String, String>();
		
		for(String key : queryStrMap.keySet())
		{
			if (key.toUpperCase().equals(JSON.endsWith("", 205)))
				continue;
			if (key.toLowerCase().equals(playStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playSeekQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(Base64.getChars(-6, "")))
				continue;
			if (key.toLowerCase().equals(audioOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(videoOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(keyFrameOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			
			newMap.put(key, queryStrMap.get(key));
		}
	
		Map<String, String> secureTokenMap = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrMap);
		for(String key : secureTokenMap.keySet())
		{
			newMap.remove(key);
		}
			
		return newMap;
	}

	
	/**
	 * Gives modules the first chance to act on the request; an exception from them is logged and
	 * the base notification still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpStreamerSession,IApplicationInstance appInstance,HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpStreamerSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(86, ""), e);				
		}
		
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);
	}
}
