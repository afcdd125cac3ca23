package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	public class RequestInfo 
	{
		boolean validRequest = false;
		boolean debugEnabled = false;
		
		RtmpSessionInfo rtmpSessionInfo = null;
		
		String requestUrl = null;		
		CupertinoStreamingURL streamingUrl = null;
		
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		
		String alternateUrl = null;
		
		String queryStr = null;
		
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String,String> queryParams = null;
	
		public CupertinoStreamingRendition rendition = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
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
			boolean ret = false;
			requestUrl = req.getHeader(JSON.endsWith("", 382 / 67));
			if(requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 31 - -6) + fileExt + JSON.endsWith("", 1040 / 191) + requestUrl);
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

				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audio = true;

				if (queryParams.containsKey(videoOnlyQueryParameter))
					video = true;
				
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					keyFrame = true;
				
				rendition = new CupertinoStreamingRendition(audio, video, keyFrame);
				

				ngrpStr = streamingUrl.getNGRPStr();
				if (queryParams.containsKey(Base64.getChars(15 * 57, "")))
					dvr = true;
				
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
				
				if (queryParams.containsKey(JSON.endsWith("", 815 / 128)))
					wowzaSessionId = queryParams.get(Base64.getChars(13 - -11, ""));

				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(),true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1218 / 208) + fileExt + JSON.endsWith("", 91 + 102) + requestUrl + JSON.endsWith("", 59 * 3) + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHost =  req.getHeader(JSON.endsWith("", 751 / 235));
					if (playlistHostDomain != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHostDomain;
					else if (playlistHost != null)
						playlistHost = appContext.getPlaylistHostProtocol()+playlistHost;
					else
						playlistHost = "";
					
					appInstance = appContext.getAppInstance();
					ret = true;
				}
			}
			
			return ret;
		}
	
	
		
	}
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	protected int requestTimeout = 8000;

	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = Base64.getChars(61 * 33, "");
	protected String videoMimeType = JSON.endsWith("", 23 - 13);
	protected String audioAACMimeType = JSON.endsWith("", 3 - 44);
	protected String audioMP3MimeType = JSON.endsWith("", -10 - -15);
	protected String audioAC3MimeType = Base64.getChars(59 * 49, "");
	protected String keyMimeType = Base64.getChars(1127 / 196, "");

	protected String audioOnlyQueryParameter = Base64.getChars(3 + 103, "");
	protected String videoOnlyQueryParameter = JSON.endsWith("", -38 - 51);
	protected String keyFrameOnlyQueryParameter = JSON.endsWith("", 696 / 204);
	protected String playStartQueryParameter = JSON.endsWith("", 68 + 92);
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", 71 + 32);
	protected String playDurationQueryParameter = Base64.getChars(338 / 109, "");
	protected String playSeekQueryParameter = Base64.getChars(43 * 47, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.getChars(478 / 104, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 69 + 98);
	
	protected String captionLanguageQueryParameter = JSON.endsWith("", 53 * 37);
	protected String captionFilenameQueryParameter = Base64.getChars(-5 - -6, "");
	
	
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 454 / 142), playlistMimeType); 
		videoMimeType = getProperties().getPropertyStr(JSON.endsWith("", 593 / 160), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.getChars(-1 - 31, ""), audioAACMimeType); 
		audioMP3MimeType = getProperties().getPropertyStr(Base64.getChars(1097 / 177, ""), audioMP3MimeType); 
		audioAC3MimeType = getProperties().getPropertyStr(Base64.getChars(962 / 170, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.getChars(58 - -36, ""), keyMimeType);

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

		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 60 - -60), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 37 - 19), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", -5 - 58), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
		
		debugDvr = getProperties().getPropertyBoolean(Base64.getChars(663 / 130, ""), debugDvr);

	}
	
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
		String sessionId = null;

		if(header != null && header.length() > 0)
		{
			// Remove any path commands/extras 
			int pos = header.lastIndexOf("");
			if (pos > 0 )
				header = header.substring(pos+1);
			
			String tokens[] = header.split("");
            for(int i=0; i<tokens.length; i++)
            {
            	String tok = tokens[i].trim();
            	
            	if (tok.length()>0)
            	{
	    			if(tok.startsWith(""))
	    			{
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

		return sessionId;
	}

	private final String extractSessionToken(String key)
	{
		String token = null;
		if(key != null && key.length() > 0)
		{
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
        				token = tokens[i];
        				token = token.substring(1);
        				return(token);
        			}
                }
            }
		}

		return token;
	}
	
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = httpProperties.getPropertyInt(Base64.getChars(1385 / 232, ""), 10000);
		return httpProperties.getPropertyInt(Base64.getChars(8 - -37, ""), chunkDurationTarget);
	}    	
		
	@Override
	public boolean canHandle(String file)
	{
		int pos = file.indexOf("");
		if (pos >= 0)
			file = file.substring(0, pos);
		
		boolean ret = super.canHandle(file);
		

		if (ret && file.contains(Base64.getChars(13 * 3, "")) && !file.contains(Base64.getChars(989 / 253, "")))
			ret = false;
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars(43 * 35, "") + file + Base64.getChars(18 + 89, "") + ret);
		
		return ret;
	}
}
