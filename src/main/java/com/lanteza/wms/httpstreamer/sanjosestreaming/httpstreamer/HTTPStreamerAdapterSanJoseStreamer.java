/*
 * Serves one HTTP streaming protocol on top of the server's RTMP-style message pipeline. service
 * receives each message, serviceMsg routes it by path to onPlaylist, onMediaFile or onCrossdomain,
 * and those write the body through setResponseBody. The playlist and fragment handlers resolve the
 * application context and HTTP session, validate and authorize the session, then take data from
 * DVR stream stores, live stream packetizers or a VOD index. When a source is not ready yet,
 * onPlaylist parks the request as pending on the connection's RtmpSessionInfo instead of
 * answering, and service replays it on later calls until requestTimeout expires. Both handlers
 * settle the outcome in a finally block: a request that was neither completed nor parked gets a
 * 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Adapter that acts as its own IHTTPSessionFactory: getOrCreateSession is handed this adapter, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionSanJose objects, which the handlers later
 * cast to for index lookups, chunk logging and bootstrap tracking.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	/**
	 * Logger category shared by every log call in this adapter except the fragment-range debug
	 * message, which logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
		
	/**
	 * Turned on in init by adapter or vhost properties, or forced on when debug logging is enabled
	 * for this class's logger.
	 */
	protected boolean debugLog = false;
	/**
	 * Gates the per-chunk trace in getAlignedChunk; nothing in this class sets it to true.
	 */
	protected boolean dvrLog = false;
	
	/**
	 * Milliseconds between re-reads of the crossdomain file from disk; onCrossdomain serves the
	 * cached text in between.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may wait, counted from the request's creation time, before
	 * service drops it with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection whose client asked to close on idle is closed
	 * once nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for other connections, and also how long a queued byte count may stay
	 * unchanged before service treats the write as stalled and closes.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME types; init replaces each with the matching adapter property when one is set.
	 */
	protected String playlistMimeType = JSON.endsWith("",9*57);
	protected String videoMimeType = Base64.getChars(38+32,"");
	protected String audioAACMimeType = JSON.endsWith("",612/96);
	protected String audioMP3MimeType = JSON.endsWith("",92+3);
	protected String keyMimeType = JSON.endsWith("",9+69);
	
	/**
	 * Raw crossdomain path; getCrossdomainFile expands variables in it once and stores the result
	 * back here.
	 */
	protected String crossdomainPath = Base64.getChars(80+30,"");
	/**
	 * Set once the path has been expanded, so the expanded value is not expanded again.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last crossdomain read attempt; -1 until the first one.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain text; null until a read succeeds.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters onPlaylist and buildTimedTextRequest look up; each can be
	 * renamed through adapter properties in init.
	 */
	protected String playStartQueryParameter = JSON.endsWith("",7+17);
	protected String playDurationQueryParameter = JSON.endsWith("",29*37);
	protected String playSeekQueryParameter = JSON.endsWith("",41*61);
	protected String ngrpQueryParameter = JSON.endsWith("",17*29);
	protected String captionLanguageQueryParameter = Base64.getChars(377/117,"");
	protected String captionFilenameQueryParameter = JSON.endsWith("",59*3);

    /**
     * Loads the adapter settings after the base class has initialised; super.init() must run first
     * because the property objects and vhost used below come from it.
     */
    @Override
    public void init()
    {
        super.init();
        setSessionProtocol(2);
        // The handlers cast super.dvrPlayerAdapter to DvrPlayerAdapterSanJose, so it must be
        // installed here before any request is served.
        super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

        // crossdomainPath is read from super.properties and the other settings from
        // getProperties(); each call passes the current field as its default, so a missing
        // property keeps the value declared above.
        crossdomainPath = super.properties.getPropertyStr(Base64.getChars(-5-16,""),crossdomainPath);
        playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("",9*31),playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(Base64.getChars(11*3,""),videoMimeType);
        
        audioAACMimeType = getProperties().getPropertyStr(Base64.getChars(-51-16,""),audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(Base64.getChars(114+105,""),audioMP3MimeType);

        keyMimeType = getProperties().getPropertyStr(Base64.getChars(22-34,""),keyMimeType);

        // The three timeouts are in milliseconds and drive the idle and stalled-write checks in
        // service.
        requestTimeout = getProperties().getPropertyInt(JSON.endsWith("",63-(-48)),requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars(9*15,""),tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.getChars(-19-60,""),tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.getChars(60-31,""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("",782/209),playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.endsWith("",11*63),playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("",99+48),ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.endsWith("",149/41),captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.endsWith("",37*51),captionFilenameQueryParameter);

        // Read from three sources in order, each using the previous result as its default, so the
        // last source that sets it wins; an enabled debug level on this class's logger then forces
        // it on whatever the properties say.
        debugLog = getProperties().getPropertyBoolean(JSON.endsWith("",537/87),debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.getChars(-5-(-57),""),debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("",280/55),debugLog);
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
            debugLog = true;
    }

    /**
     * Cuts the query off the name, then accepts what the base class accepts or any name containing
     * the adapter's own marker; with debugLog on, the name and the decision are logged.
     */
    @Override
    public boolean canHandle(String name)
    {
        int queryIndex = name.indexOf("");
        if (queryIndex >= 0)
            name = name.substring(0, queryIndex);

        boolean canHandle = super.canHandle(name);
        if (!canHandle)
            canHandle = name.indexOf(Base64.getChars(46-25,"")) >= 0;
        if (debugLog){
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(508/90,"")+name+Base64.getChars(63-12,"")+canHandle);
        }
        return canHandle;
    }
        


    /**
     * Entry point for every message on a connection; serving, retrying parked requests and idle
     * housekeeping all start here.
     */
    public void service(IoSession session, RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
    {
        // A single timestamp is used for the whole call, so the timeout checks and the session
        // touches all see the same time.
        long clockNow = System.currentTimeMillis();
        
        // For message type 3 the message's own content is not served: the call either retries the
        // parked request or runs idle and stalled-write checks for the connection.
        if (requestMessage.getType() == 3)
        {
            // The session-info attribute is read without a null check, so this path expects the
            // connection setup to have attached an RtmpSessionInfo.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(-24-(-1),""));
			
			// Removing the parked request before serving it lets onPlaylist park it again if its
			// source is still not ready.
			RtmpRequestMessage rtmpMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (rtmpMessage != null)
            {
                serviceMsg(clockNow, session, rtmpMessage, responseMessage);
				
                // If serving parked it again, it is still waiting; once it is older than
                // requestTimeout it is cleared and answered 404. Example: created at 1000 ms and
                // retried at 9500 ms, 8500 > 8000, so it is dropped.
                if (rtmpSessionInfo.isPendingRequest())
                {
                    if ((clockNow - rtmpMessage.getCreateTime()) > requestTimeout)
                    {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(-44+87,"")+requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        responseMessage.setResponseCode(404);
                    }
                }
            }
            else
            {
                // Milliseconds since the last read or write on this TCP connection.
                long lastIoTime = clockNow - session.getLastIoTime();
				long scheduledBytes = session.getScheduledWriteBytes();
                boolean closed = false;
				// Nothing is queued for writing, so the stalled-write tracker is reset to -1 and
				// only the idle timeouts apply.
				if (scheduledBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Clients that asked to close on idle get the short tcpTimeToLive (500 ms by
					// default), others tcpKeepAliveTimeout (5000 ms by default); only the
					// keep-alive branch sets closed, so the HTTP sessions below are still touched
					// after a close-on-idle close.
					if (rtmpSessionInfo.isCloseOnIdle()){
						if (lastIoTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else {
						if (lastIoTime >= tcpKeepAliveTimeout)
						{
							session.close();
						    closed = true;
						}
					}
				} else {
					// Bytes are queued: the first sample, or any change in the queued count,
					// records that count and the time. Only a count left unchanged for longer than
					// tcpKeepAliveTimeout closes the connection. Example: 4096 bytes queued at
					// 10000 ms and still 4096 at 15001 ms gives 5001 > 5000, so it closes.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes(); 
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(clockNow);
					}
					else 
					{
						if ((clockNow - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
						    closed = true;
						}
					}
				}
				
	            // update HTTP session timers
            	if (!closed)
            	{
					// The raw Set cast lets the session-info's collection be read as
					// IHTTPStreamerSession elements; the element type is not checked by the
					// compiler.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
		            for(IHTTPStreamerSession httpSession : httpSessions)
		            	httpSession.touch(clockNow);
		        }
            }
        }
		else
		{
            // Any other message type is a new request and is served at once.
            serviceMsg(clockNow, session, requestMessage, responseMessage);
        }
    }

    /**
     * Normalises the path, validates the request, records whether the client wants close-on-idle,
     * then dispatches on the path; any exception from a handler is logged here and does not reach
     * service.
     */
    public void serviceMsg(long clockNow, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        try
        {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(509/108,""));

            String path = requestMessage.getPath();
            // One trailing character matching the given suffix is dropped before matching, so a
            // path with it routes the same as one without.
            if (path.endsWith(Base64.getChars(43*19,"")))
                path = path.substring(0, path.length() - 1);

            if (debugLog)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(20-7,"")+path);
            }

            // These wrappers give the handlers IHTTPRequest and IHTTPResponse views; the handlers
            // later cast back to HTTPStreamerRequest and HTTPStreamerResponse, which relies on
            // these concrete types.
            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);

            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);

            // A false result means the request was rejected, and nothing more is done here.
            if (!checkValidRequest(httpRequest, httpResponse))
                return;

            IVHost vhost = requestMessage.getVHost();

            // The close-on-idle flag is rewritten on every request, so the latest request on the
            // connection decides which idle timeout service applies.
            String connection = httpRequest.getHeader(JSON.endsWith("",13*51));
            boolean closeOnIdle = false;
            if (connection != null && connection.equalsIgnoreCase(Base64.getChars(317/82,"")))
                closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

            // The query is cut off before suffix matching so parameters cannot change the route.
            int queryIndex = path.indexOf("");
            if (queryIndex >= 0)
                path = path.substring(0, queryIndex);

            // Two suffixes go to onPlaylist, the boolean telling it which one matched; a marker
            // anywhere in the path goes to onMediaFile, and a third suffix goes to onCrossdomain.
            // A path matching none of them reaches no handler, and the response is left as it was.
            if (path.endsWith(Base64.getChars(-41-57,"")) || path.endsWith(JSON.endsWith("",5*7)))
                onPlaylist(clockNow, session, vhost, httpRequest, httpResponse, path.endsWith(Base64.getChars(9*57,"")));
            else if (path.indexOf(JSON.endsWith("",37*35)) >= 0)
                onMediaFile(clockNow, session, vhost, httpRequest, httpResponse);
            else if (path.endsWith(Base64.getChars(213/49,"")))
                onCrossdomain(clockNow, session, vhost, httpRequest, httpResponse);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(113+73,""),e);
        }
    }

    /**
     * Returns the given session unchanged or, when it is null, a new HTTPStreamerSessionSanJose
     * filled from the request, so resolveStreamName and doesFileExist always have a session to
     * read; the new object is not registered anywhere by this method.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
    {
        IHTTPStreamerSession phantomSession = httpSession;
        if (phantomSession == null)
        {
            phantomSession = new HTTPStreamerSessionSanJose();
            if (req != null)
                phantomSession.extractHTTPRequestInfo(req);
        }
        return phantomSession;
    }
    
    /**
     * Expands the configured path once, substituting the vhost name and home path as variables
     * through SystemUtils. Until a vhost is set, the raw path is used and expansion is tried again
     * on the next call.
     */
    public File getCrossdomainFile()
    {
    	if (!crossdomainResolved && super.vhost != null)
    	{
    		Map<String, String> params = new HashMap<String, String>();
    		params.put(JSON.endsWith("",895/219), super.vhost.getName());
    		params.put(Base64.getChars(63*29,""),super.vhost.getHomePath());
    		crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, params);
			crossdomainResolved = true;
    	}
    	
    	return new File(crossdomainPath);
    	
    }
	
	/**
	 * Serves the cached crossdomain text, re-reading the file at most once per
	 * CROSSDOMAIN_READ_FREQUENCY; with no content cached, the answer is 404.
	 */
	public void onCrossdomain(long clockNow, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Reload when nothing is cached yet or the last read is more than 5000 ms old.
			// Example: read at 20000, a request at 24000 uses the cache, and a request at 25001
			// re-reads.
			if (crossdomainStr == null || (clockNow - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				// reload contents every 5 seconds
				File crossdomainFile = getCrossdomainFile();
				// A missing file leaves both the cached text and lastCrossdomainRead as they were,
				// so an earlier copy keeps being served and the file is looked for again on every
				// request.
				if (crossdomainFile.exists())
				{
					BufferedReader in = null;
					try
					{
						// Every line gets a newline terminator, so the served text ends with one
						// even if the file does not; a read error skips the assignment below and
						// keeps the previous text.
						StringBuffer sb = new StringBuffer();
						in = new BufferedReader(new FileReader(crossdomainFile));
						String str = null;
						while ((str = in.readLine()) != null)
						{
							sb.append(str + "\n");
						}
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{           
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e2)
							{
							}
						}
					}

					// Stamped even when the read failed, which delays the next attempt by the full
					// interval.
					lastCrossdomainRead = clockNow;
				}
			}
			
			// An empty file counts as not found, giving 404.
			boolean foundCrossdomain = true;
			if(crossdomainStr == null || crossdomainStr.length() == 0)
				foundCrossdomain = false;
			try
			{
				if (foundCrossdomain)
				{
		            resp.setHeader(Base64.getChars(48-43,""),"");
		            resp.setHeader(JSON.endsWith("",100+21),"");
		            resp.setHeader(Base64.getChars(8+38,""),"");
	
					// getBytes uses the platform default charset; setResponseBody then applies any
					// byte range in the request.
					byte[] rawData = crossdomainStr.getBytes();
					setResponseBody(rawData, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
				}
				else
				{
					// no crossdomain content available
					resp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(11*37,""), e);
			}
        }
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(41+70,""), e);
		}
	}


    /**
     * Answers a manifest request when f4mRequest is true, otherwise a bootstrap request. Steps:
     * resolve URL, application context and session; a readiness pass that may park the request;
     * session validation and authorization; play parameters; building playlist text or bootstrap
     * bytes from DVR, live or VOD; placeholder expansion; headers and body. Any return before
     * requestDone is set ends in the finally block as either a park or a 404.
     */
    public void onPlaylist(long reqTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean f4mRequest)
    {
        // requestDone marks a response already decided (content or 403); pendingRequest asks the
        // finally block to park the request for a retry instead of answering 404.
        boolean requestDone = false;
		boolean pendingRequest = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(33*25,""));
        String sessionId = null;
		// Filled by determineDvrStreamVersion during the readiness pass and then stored in the new
		// DvrSessionInfo.
		Map<String, String> dvrParams = new HashMap<String, String>();

		// Carried from the readiness pass into the playlist build, so a request taken from the
		// session or computed once is reused.
		DvrPlaylistRequest dvrPlaylistReq = null;

		// Only the multibitrate DVR readiness pass sets this; otherwise it stays null, and its id,
		// when present, is saved in the DvrSessionInfo for onMediaFile.
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		String logStr = "";

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

        // The context starts as request type 10 and switches to 11 for bootstrap requests; it
        // reaches the application modules through notifyStreamerRequest.
        HTTPStreamerSanJoseRequestContext httpStreamerRequestContext = new HTTPStreamerSanJoseRequestContext();
        httpStreamerRequestContext.setRequestType(10);
        httpStreamerRequestContext.setRequest(req);
        
        
		try
		{
			// The stream URL comes from a request header, not from the path; without that header
			// nothing is done and the finally block answers 404.
			String mpUrl = req.getHeader(Base64.getChars(-36-(-52),""));
			
			if (mpUrl != null)
			{
				String streamURL = HTTPStreamerUtils.urlDecode(mpUrl);
				// One trailing character matching the given suffix is removed before the URL is
				// parsed.
				if (streamURL.endsWith(JSON.endsWith("",1517/238)))
					streamURL = streamURL.substring(0, streamURL.length() - 1);
				
				SanJoseStreamingURL httpStreamerURL = new SanJoseStreamingURL(streamURL, 1);

				String appName = httpStreamerURL.getAppName();
				String appInstanceName = httpStreamerURL.getAppInstanceName();
				String streamName = httpStreamerURL.getStreamName();
				req.getHeader(JSON.endsWith("",-39-28));
				String queryStr = httpStreamerURL.getQueryStr();

				// The query map is used by DVR detection, timed text, play parameters and
				// placeholder expansion, and later receives the session id.
				Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);

				// name of the stream whose first bootstrap request gets recorded
				String abstStreamName = null;

				// logStr names the request in the catch-all error log at the end.
				logStr = streamURL + JSON.endsWith("",-57+66)
				        			+ appName + ""
				        				+ appInstanceName;

				// A null context means the application is not available to this adapter; the
				// request is logged and ends as a 404.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",1508/221)+logStr+Base64.getChars(37*61,"")+appName + ""+appInstanceName);
					return;
				}

				IApplicationInstance appinst = httpStreamerAppContext.getAppInstance();
				// Binds the application instance to this thread before any per-application work.
				setThreadContext(appinst);

				// The query rebuilt from only the parameters the context's filter keeps; it feeds
				// placeholder expansion later.
				String origQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrParams));

				String streamDomainStr = getStreamDomainStr(appinst, streamName);

				String bitrateStr = null;

				vhost.getHTTPStreamerContext();

				// These flags pick the branches below: DVR is checked first, then live, and
				// anything else is handled as VOD.
				boolean isLiveRequest = isLive(appinst);
				boolean isLiveStreamRepeater = isRepeater(appinst);
				boolean isDvrRequest = isDvr(appinst, queryStrParams);

				String dvrId = determineDvrId(isDvrRequest, isLiveStreamRepeater);

				// create or update a timed text request object if we have supported URL params
				TimedTextRequest timedTextReq = buildTimedTextRequest(appinst, queryStrParams);

				// Bootstrap URLs carry a fragment id, from which the session id and, when
				// positive, the bitrate are taken; a bitrate of 0 or less leaves bitrateStr null,
				// and manifest requests look up the session without an id.
				if(!f4mRequest)
				{
			    	httpStreamerRequestContext.setRequestType(11);
					SanJoseFragmentId httpFragId = SanJoseFragmentId.parseURL(streamURL, false);
					if(httpFragId != null)
					{
						sessionId = httpFragId.getSessionId();
						if(httpFragId.getBitrate() > 0)
							bitrateStr = httpFragId.getBitrate()+"";
					}
				}
				
				// With HTTP origin on, the license check runs at most once per 5000 ms across this
				// adapter, stamped before it runs; any failure inside is rethrown as
				// LicensingException, which ends this request.
				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if(super.lastHTTPOriginLicenseCheck < 0 || (reqTime - super.lastHTTPOriginLicenseCheck) > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = reqTime;
						
						try
						{
				    		String licensekey = (String)MediaStreamBase.sinfo.get("");
				    		BigInteger biLicenseKey = (BigInteger)MediaStreamBase.sinfo.get("");
				    		licensekey = RTMPRequestAdapter.fS(biLicenseKey.toByteArray(),licensekey);
				    		
				    		if((licensekey.indexOf(Base64.getChars(43+72,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (licensekey.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("",5-(-46)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
				    		{
				    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
						}
						catch(Exception e)
						{
			    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
					
			    // The session id may be null; didCreate says whether an existing session was found
			    // or a new one made.
			    HTTPSessionGetResponse getHTTPSessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId,
			    													streamDomainStr, httpOriginOn, isDvrRequest, reqTime);
			    
			    IHTTPStreamerSession httpSession = getHTTPSessionResp.httpStreamerSession;
			    boolean newSessionCreated = getHTTPSessionResp.didCreate;

				IHTTPStreamerSanJoseIndex httpIndex = null;
				HTTPStreamerStreamNameParts streamNameParts = null;

				// Readiness pass: checks that every source the response will need exists and is
				// loaded. A missing source usually sets pendingRequest before returning, so the
				// finally block parks the request for service to retry.
				if (isDvrRequest)
				{
					// Name resolution here uses a throwaway session from
					// createPhantomSessionIfNeeded(null, req), even when a real session exists.
					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appinst, isLiveStreamRepeater, streamName);
					if (streamNameParts == null || streamNameParts.resolvedName == null)
						return;

					// Content type 2 is the multibitrate index case, where each stream listed in
					// the index is checked.
					if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
							return;
						
				        if (httpSession != null)
				        	httpIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
				        else
				        	httpIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

				        // An index with no bitrates or no stream names returns without
				        // pendingRequest, which gives a 404.
				        if (httpIndex == null || httpIndex.getBitrates().isEmpty())
							return;
				        
						List<String> liveStreamNames = httpIndex.getStreamNames();
				        if (liveStreamNames == null || liveStreamNames.isEmpty())
				        	return;
						
						Iterator<String> itrLiveStreamNames = liveStreamNames.iterator();
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
						String streamVersionName = null;
						String mediaCasterName = null;
						// Every stream is visited even after one fails, so repeaters are started
						// for all of them on this pass; a failing stream only sets pendingRequest
						// and moves on.
						while (itrLiveStreamNames.hasNext())
						{
							String itemStreamName = itrLiveStreamNames.next();

							if (isLiveStreamRepeater)
							{
								mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appinst, null, itemStreamName);
								startDvrRepeat(httpStreamerAppContext, mediaCasterName);
							}
							
							// The readiness pass passes true as the last argument; the playlist
							// build below passes false for the same lookup.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, itemStreamName, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								continue;
							}
							
							streamVersionName = null;
							DvrSessionInfo dvrSessionInfo = null;
							// For an existing session the version and playlist request saved in
							// its DvrSessionInfo are reused, so repeated requests stay on the same
							// recording; otherwise determineDvrStreamVersion chooses one and
							// records it in dvrParams.
							if (!newSessionCreated)
							{
								if (httpSession != null)
									dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									streamVersionName = dvrSessionInfo.getStreamVersionName(itemStreamName, false);
									dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (streamVersionName == null)
							{
								streamVersionName = determineDvrStreamVersion(dvrParams, dvrStreamManager, itemStreamName);
							}

							// Get the stream store if we have it
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
							// A store that is missing or not loaded yet makes the request wait
							// rather than fail.
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								pendingRequest = true;
								continue;
							}
							dvrStreamStores.add(dvrStreamStore);							
						}
	
						// If any stream was not available, the request is parked before a playlist
						// request is built.
						if (pendingRequest)
							return;
						
						// A playlist request saved on the session wins; otherwise one is built
						// from all collected stores and the query, and a null result also parks
						// the request.
						if (dvrPlaylistReq == null)
							dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrParams);
						if (dvrPlaylistReq == null)
						{
							pendingRequest = true;
							return;
						}

						// Alignment across bitrates is computed from the index bitrates and the
						// loaded stores; its id is saved in the session below so fragment requests
						// can find it.
						if (dvrPlaylistAlignment == null)
							dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpIndex.getBitrates(), dvrStreamStores);
						
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistReq))
						{
							pendingRequest = true;
							return;
						}
					}
					else
					{
						// Single-bitrate DVR does the same checks for one store, but here a
						// missing manager or store parks the request only for repeaters; other
						// applications get a 404.
						if (isLiveStreamRepeater)
							startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
	
						String dvrStreamName = streamNameParts.resolvedName;
						
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, dvrStreamName, true);
						if (dvrStreamManager == null)
						{
							if (isLiveStreamRepeater)
								pendingRequest = true;
							return;
						}
						
						String streamVersionName = null;
						DvrSessionInfo dvrSessionInfo = null;
						if (!newSessionCreated)
						{
							dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								streamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
								dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
							}
						}
	
						if (streamVersionName == null)
							streamVersionName = determineDvrStreamVersion(dvrParams, dvrStreamManager, dvrStreamName);
						
						// Get the stream store if we have it
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (isLiveStreamRepeater)
								pendingRequest = true;
							return;
						}
						
						if (dvrPlaylistReq == null)
							dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrParams);
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq))
						{
							pendingRequest = true;
							return;
						}
						
					}
				}
				else if (isLiveStreamRepeater && isLiveRequest)
				{
					MediaStreamMap mediaStreams = appinst.getStreams();
					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appinst, isLiveStreamRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						return;

				    if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    {
				    	if (httpSession != null)
				        	httpIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
				        else
				        	httpIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

						if (httpIndex == null)
							return;

						List<String> liveStreamNames = httpIndex.getStreamNames();
						String mediaCasterName = null;
						Iterator<String> itrLiveStreamNames = liveStreamNames.iterator();
						while (itrLiveStreamNames.hasNext())
						{
							String itemLiveStreamName = itrLiveStreamNames.next();
							if (isLiveStreamRepeater)
							{
								mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appinst, null, itemLiveStreamName);
								startLiveStreamRepeat(httpStreamerAppContext, mediaCasterName);
							}
							
							// The false argument asks for an existing packetizer; null means the
							// stream is not being packetized yet, so the request waits.
							ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(itemLiveStreamName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								pendingRequest = true;
								continue;
							}
	
							// A packetizer that exists but has no playlist ready also makes the
							// request wait, while the loop carries on checking the other streams.
							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
								pendingRequest = true;
						}
	
						if (pendingRequest)
							return;
				    }
					else 
					{
						if (isLiveStreamRepeater)
							startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
						
						ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (livePacketizer == null)
						{
							pendingRequest = true;
							return;
						}
						
						if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
						{
							pendingRequest = true;
							return;
						}
					}
				}
				else if (isLiveRequest)
				{
					MediaStreamMap mediaStreams = appinst.getStreams();
					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appinst, isLiveStreamRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						return;

				    if (appinst.getMediaReaderContentType(streamNameParts.streamExt) != 2)
				    {
				    	// abstStreamName lets the session tell the first bootstrap for this stream
				    	// apart from later ones.
				    	abstStreamName = streamNameParts.resolvedName;
						ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (livePacketizer == null)
						{
							// Without a repeater a missing packetizer will not appear by waiting,
							// so it is logged and answered 404.
							if (isLiveStreamRepeater)
							{
								pendingRequest = true;
								return;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(343/56,"")+streamURL+JSON.endsWith("",422/108)+streamNameParts.resolvedName);
							return;
						}
						
						if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
						{
							pendingRequest = true;
							return;
						}
					}
				}
					
				// Name resolution is repeated, now with the real session when there is one; this
				// result is what validation and the playlist build use.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appinst, isLiveStreamRepeater, streamName);
				
				if (streamNameParts.resolvedName == null)
					return;

				// No session was found or created, so the request is logged and answered 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(21*37,"")+streamURL+JSON.endsWith("",300/96)+appName + ""+appInstanceName);
					return;
				}

				// Only a new session takes the stream name and extension; an existing one keeps
				// those from its first request.
				if (newSessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}

				// DVR session info is created once per session, holding the DVR id, the version
				// choices in dvrParams, the playlist request and the alignment id gathered in the
				// readiness pass.
				if (isDvrRequest && httpSession != null && (newSessionCreated || httpSession.getDvrSessionInfo() == null))
				{
					String dvrPlaylistAlignmentId = null;
					if (dvrPlaylistAlignment != null)
						dvrPlaylistAlignmentId = dvrPlaylistAlignment.getId();
					httpSession.setDvrSessionInfo(new DvrSessionInfo(appinst, dvrId, dvrParams, dvrPlaylistReq, dvrPlaylistAlignmentId));
				}
				
				queryStrParams.put(Base64.getChars(-18-(-39),""), httpSession.getSessionId());

				// update the HTTP session with protocol specific data
				if (httpSession != null)
			        httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
	
		        if (httpSession != null)
		        {
		        	// markSessionValid gives two results: isValidated (the session is accepted)
		        	// and isActive (authorization holds); either false gives 403 with requestDone
		        	// set, so the finally block keeps that code.
		        	HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appinst,
		        																	streamNameParts.resolvedName,
		        																	streamNameParts.streamExt,
		        																	queryStr,
		        																	Base64.getChars(5+26,""),
		        																	httpSession,
		        																	req.getRemoteAddr(),
		        																	reqTime, isDvrRequest, isLiveRequest);
		        	
		        	boolean sessionValidated = httpStreamerSessionValid.isValidated;
		        	boolean authorizationValid = httpStreamerSessionValid.isActive;
		        	
		        	if (!sessionValidated)
		        	{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(39*57,""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						requestDone = true;
						return;
		        	}
		        	else if (!authorizationValid)
		        	{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						requestDone = true;
						return;
		        	}
	
		        	// The create notification fires once per session, since the flag is cleared as
		        	// it is read.
		        	if (httpSession.getAndClearNotifyCreate())
		        		notifySessionCreate(httpSession, appinst);

		        	// The streamer-request notification is sent before the accept, redirect and
		        	// domain checks read the session.
		        	notifyStreamerRequest((HTTPStreamerSessionSanJose)httpSession, appinst, httpStreamerRequestContext);

				    if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						requestDone = true;
						return;
				    }
				    
				    // A redirect session is answered by doSessionRedirect instead of a playlist,
				    // and the redirect is logged.
				    if (httpSession.isRedirectSession())
				    {
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(159/47,"")+streamURL+Base64.getChars(1100/207,"")+httpSession.getSessionId()+Base64.getChars(45-53,"")+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						requestDone = true;
						return;
				    }
				    
					// Rejects with 403 only when stream domain protection is active in the context
					// and the session does not accept this request's domain string.
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						requestDone = true;
						return;
					}
				    
				    
				    // Query text saved on the session is appended to origQueryStr, so it appears
				    // in the expanded playlist.
				    String sessionQueryStr = httpSession.getUserQueryStr();
				    if (sessionQueryStr != null)
				    {
			    		if(origQueryStr.length() > 0)
			    			origQueryStr += "";
				    	origQueryStr += sessionQueryStr;
				    }
				}

	        // Play-window defaults come from the session, or 0, -1, -1 and null without one; query
	        // parameters override them below.
	        long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
	        long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
	        long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
	        String vodTranscodeNGRP = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
	        
			// grab vod play params from the query string
			String qsParam = queryStrParams.get(ngrpQueryParameter);
			if(qsParam != null)
				vodTranscodeNGRP = qsParam;

			// A value that is not a valid long is ignored and the earlier value kept. Example: a
			// start parameter of 30000 sets playStart to 30000, while a non-numeric value keeps
			// the session's start.
			qsParam = queryStrParams.get(playStartQueryParameter);
			if(qsParam != null)
			{
				try
				{
					playStart = Long.parseLong(qsParam);
				}
				catch(Exception e) {
				}
			}
					
			qsParam = queryStrParams.get(playDurationQueryParameter);
			if(qsParam != null)
			{
				try
				{
					playDuration = Long.parseLong(qsParam);
				}
				catch(Exception e) {
				}
			}

			qsParam = queryStrParams.get(playSeekQueryParameter);
			if(qsParam != null)
			{
				try
				{
					playSeek = Long.parseLong(qsParam);
				}
				catch(Exception e) {
				}
			}

			// The branches below set either playlistStr (manifest text) or abstData (bootstrap
			// bytes); abstVersion and chunkRange stay unset unless the debug fragment-errors
			// option is on.
			String playlistStr = null;
			byte[] abstData = null;
			int abstVersion = -1;
			long[] chunkRange = null;

			// DVR
			if (isDvrRequest)
			{
				// Multibitrate DVR: the file must exist, and the session's index supplies the
				// streams, which are added to the session's domain strings.
				if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
						return;

					if (httpSession != null)
			        {
						httpIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						if (httpIndex == null)
							return;

						List<String> liveStreamNames = httpIndex.getStreamNames();
						httpSession.addStreamDomainStrs(liveStreamNames);
	
						// For repeaters, lockRepeaterStreams is given the stream names together
						// with the DVR packetizer and repeater.
						if (isLiveStreamRepeater)
							httpSession.lockRepeaterStreams(liveStreamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
			        }
				
					// A manifest covers every bitrate: each stream's store is collected, and a
					// missing manager or unloaded store makes the whole manifest wait (repeater)
					// or fail with a log entry (otherwise).
					if (f4mRequest)
					{
						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
						if (dvrSessionInfo != null)
							dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
	                     
						Iterator<String> itrLiveStreamNames = httpIndex.getStreamNames().iterator();
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
						String dvrStreamVersion = null;
						boolean manifestsReady = true;
						while (itrLiveStreamNames.hasNext())
						{
							String dvrStreamName = itrLiveStreamNames.next();

							// This lookup passes false, unlike the readiness pass.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, dvrStreamName, false);
							if (dvrStreamManager == null)
							{
								manifestsReady = false;
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(55*21,""),Base64.getChars(27*43,""),streamURL, dvrStreamName));
				                }

								continue;
							}
							
							dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
							// Get the stream store if we have it
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								manifestsReady = false;
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(28+51,""),JSON.endsWith("",-39-11), streamURL, dvrStreamName, dvrStreamVersion));
				                }
								continue;
							}
							dvrStreamStores.add(dvrStreamStore);
						}
						if (!manifestsReady)
							return;
	
						if (dvrPlaylistReq == null)
							dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrParams);
						// A playlist request that is not ready yet parks the request even when no
						// repeater is involved.
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistReq))
						{
							manifestsReady = false;
							pendingRequest = true;
						}
						if (!manifestsReady)
							return;
	
						// The alignment passed here was computed by the multibitrate readiness
						// branch in this same request and may be null.
						playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext,
								    							streamURL,
								    							appinst,
								    							dvrSessionInfo,
								    							streamNameParts.resolvedName,
								    							httpIndex,
								    							dvrPlaylistReq,
								    							dvrPlaylistAlignment);
						if (playlistStr == null)
							return;
					}
					else
					{
						// A bootstrap request picks one stream by the bitrate from the fragment
						// id; when no stream matches, abstData stays null, which ends in a park
						// for repeaters or a 404.
						String liveStreamName = httpIndex.bitrateStrToStreamName(bitrateStr);
						if (liveStreamName != null)
						{
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, liveStreamName, false);
							if (dvrStreamManager == null)
							{
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(59-(-1),""),Base64.getChars(206/32,""),streamURL, liveStreamName));
				                }
								return;
							}
							
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, liveStreamName);
							// Get the stream store if we have it
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",-32-59),Base64.getChars(345/111,""),streamURL, liveStreamName, dvrStreamVersion));
				                }

								return;
							}
	
							abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistReq, dvrPlaylistAlignment);
						}
					}
				}
				else {
					// Single-bitrate DVR: one store supplies either the manifest or the bootstrap.
					String dvrStreamName = streamNameParts.resolvedName;
					
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, dvrStreamName, false);
					if (dvrStreamManager == null)
					{
						if (isLiveStreamRepeater)
							pendingRequest = true;
						else
		                {
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(39*13,""),Base64.getChars(90-2,""),streamURL, dvrStreamName));
		                }
						return;
					}
					
					String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
					// Get the stream store if we have it
					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
					if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
					{
						if (isLiveStreamRepeater)
							pendingRequest = true;
						else
		                {
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",-33-63),JSON.endsWith("",223/63),streamURL, dvrStreamName, dvrStreamVersion));
		                }

						return;
					}

					if ( dvrPlaylistReq == null)
						dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrParams);
					
					// A playlist request not ready yet parks the request whether or not a repeater
					// is used.
					if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq))
					{
						pendingRequest = true;
						return;
					}
					
					if (f4mRequest)
					{
						playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, dvrPlaylistReq);
						if (playlistStr == null)
							return;
					}
					else
					{
						byte[] playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistReq);
						if (playlistData == null)
							return;
						
						abstData = playlistData;
					}
				}
			}
			else if(isLiveRequest)	// Live
			{
				MediaStreamMap mediaStreams = appinst.getStreams();
				
				// Live Multibitrate
		        if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		        {
					// The live index comes from the session; its streams are added to the
					// session's domain strings and, for repeaters, passed to lockRepeaterStreams
					// with the live packetizer and repeater.
					IHTTPStreamerSanJoseIndex httpLiveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
					if (httpLiveIndex == null)
						return;

					if (httpSession != null)
					{
						List<String> liveStreamNames = httpLiveIndex.getStreamNames();
						httpSession.addStreamDomainStrs(liveStreamNames);
						
						if (isLiveStreamRepeater)
							httpSession.lockRepeaterStreams(liveStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
					}
					
					// The manifest lists the streams whose packetizer exists and is ready; if any
					// one is not, the whole request returns without a manifest.
					if (f4mRequest)
					{
						Map<String, LiveStreamPacketizerSanJose> dvrPackets = new HashMap<String, LiveStreamPacketizerSanJose>();
						List<String> dvrStreams = new ArrayList<String>();
						
						Iterator<String> itrLiveStreamNames = httpLiveIndex.getStreamNames().iterator();
						boolean manifestsReady = true;
						while (itrLiveStreamNames.hasNext())
						{
							String liveStreamName = itrLiveStreamNames.next();
							ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								manifestsReady = false;
								
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(700/138,"")+streamURL+Base64.getChars(45*27,"")+streamNameParts.resolvedName);
				                }

								continue;
							}
							
							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
							{
								manifestsReady = false;
								pendingRequest = true;
								continue;
							}
							
							dvrPackets.put(liveStreamName, (LiveStreamPacketizerSanJose)livePacketizer);
							dvrStreams.add(liveStreamName);
						}
	
						if (!manifestsReady)
							return;
	
						// The manifest is built from the streams in index order together with
						// their packetizers.
						playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, httpLiveIndex, dvrStreams, dvrPackets);
					}
					else 
					{
						// A bootstrap for one bitrate: the stream chosen from bitrateStr becomes
						// abstStreamName.
						String liveStreamName = httpLiveIndex.bitrateStrToStreamName(bitrateStr);
						if (liveStreamName != null)
						{
							abstStreamName = liveStreamName;
							ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								if (isLiveStreamRepeater)
									pendingRequest = true;
								else
				                {
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",82+114)+streamURL+JSON.endsWith("",611/189)+streamNameParts.resolvedName);
				                }

								return;
							}
							
							// Under the packetizer's lock, a session's first bootstrap for a
							// stream gets the start data and later ones the full data, and the
							// debug chunk range and version are read from the same packetizer
							// state. Example: the first request gets getABSTStartData, and after
							// addFirstABSTRequest below the next one gets getABSTFullData.
							Object lock = ((LiveStreamPacketizerSanJose)livePacketizer).getLock();
							boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);
							synchronized(lock)
							{
								abstData = (firstABSTRequest) ? ((LiveStreamPacketizerSanJose)livePacketizer).getABSTStartData() : ((LiveStreamPacketizerSanJose)livePacketizer).getABSTFullData();
								if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
								{
									chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
									abstVersion = ((LiveStreamPacketizerSanJose)livePacketizer).getABSTBoostrapVersion();
								}
							}
						}
					}
		        }
				else	// Live single bitrate
				{
					// Live single bitrate: the packetizer must exist and be ready; a manifest is
					// its playlist string, and a bootstrap follows the same first-or-later rule as
					// above.
					abstStreamName = streamNameParts.resolvedName;
					ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					if (livePacketizer == null)
					{
						if (isLiveStreamRepeater)
							pendingRequest = true;
						else
		                {
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",-8+81)+streamURL+JSON.endsWith("",589/101)+streamNameParts.resolvedName);
		                }

						return;
					}
						
					if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
					{
						pendingRequest = true;
						return;
					}

					if (f4mRequest)
					{
						playlistStr = ((LiveStreamPacketizerSanJose)livePacketizer).getPlaylistStr();
					}
					else 
					{
						Object lock = ((LiveStreamPacketizerSanJose)livePacketizer).getLock();
						boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);
						synchronized(lock)
						{
							abstData = (firstABSTRequest) ? ((LiveStreamPacketizerSanJose)livePacketizer).getABSTStartData() : ((LiveStreamPacketizerSanJose)livePacketizer).getABSTFullData();
							if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
							{
								chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
								abstVersion = ((LiveStreamPacketizerSanJose)livePacketizer).getABSTBoostrapVersion();
							}
						}
					}
				}
			}
			else // VOD
			{
		        // VOD: the file must exist, and the index is built from the play window, timed
		        // text and NGRP values gathered above.
		        if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
					return;

				IHTTPStreamerSanJoseIndex hssiVodIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, vodTranscodeNGRP);
				if (hssiVodIndex == null)
					return;
			
				// A manifest is the index's playlist text; a bootstrap is chosen by bitrateStr.
				if (f4mRequest)
					playlistStr = hssiVodIndex.getPlaylistStr();
				else
					abstData = hssiVodIndex.getABSTData(bitrateStr);
			}

			// Only manifest text is expanded; bootstrap bytes are sent as built.
			if (playlistStr != null)
			{
            	// expand the user query params
            	String escapedQueryStr = origQueryStr.replace("", Base64.getChars(-41-15,""));
				playlistStr = playlistStr.replace(JSON.endsWith("",109+119),(escapedQueryStr.length() > 0 ? ""+escapedQueryStr : ""));
				
				// expand the query params
				if(origQueryStr.length() > 0)
				{
				    String base64Query = Base64.encodeBytes(origQueryStr.getBytes(JSON.endsWith("",53*57)), 8).replace("", "").replace("", "");
				    playlistStr = playlistStr.replace(Base64.getChars(7*11,""), Base64.getChars(132/33,"")+base64Query);
				}
				else
				{
					playlistStr = playlistStr.replace(Base64.getChars(55-(-56),""), "");
				}
				
				// expand the session id if we have one
				if (httpOriginOn)
					playlistStr = playlistStr.replace(Base64.getChars(20-35,""), "");
				else
					playlistStr = playlistStr.replace(JSON.endsWith("",-56-27), httpSession.getSessionId());

				// expand the token if we have one
				String tokenBase64 = ModuleCoreSecurity.getTokenBase64(appinst, req);
				playlistStr = playlistStr.replace(Base64.getChars(17+51,""), (tokenBase64 != null ? JSON.endsWith("",49*29)+tokenBase64 : ""));
			}

			// Manifest text becomes bytes in the platform default charset with one MIME type,
			// while bootstrap bytes get another.
			byte[] rawData = null;
			String mime_type = null;
			if (playlistStr != null)
			{
				rawData = playlistStr.getBytes();
				mime_type = JSON.endsWith("",17*37);
			}
			else {
				rawData = abstData;
				mime_type = Base64.getChars(-4-(-43),"");
			}
			
			// No content was produced: repeaters wait for it, and other applications get 404.
			if (rawData == null)
			{
				if (isLiveStreamRepeater)
					pendingRequest = true;
				return;
			}
			
            // Session headers are added before the MIME type, cache-control and date values this
            // method sets.
            if (httpSession != null)
            	httpSession.addUserHTTPHeaders(resp);
            
            resp.setHeader(JSON.endsWith("",-56-34),mime_type);
            resp.setHeader(Base64.getChars(45-51,""),((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
            resp.setHeader(Base64.getChars(41*49,""),getHTTPDate());
            
			// Debug-only headers: the bootstrap version when it was read (0 or more) and the
			// packetizer's chunk range bounds.
			if (abstVersion >= 0)
				resp.setHeader(JSON.endsWith("",-4-(-10)),abstVersion+"");

			if (chunkRange != null)
				resp.setHeader(Base64.getChars(260/43,""),chunkRange[0]+""+chunkRange[1]);
			
			// Written before requestDone is set, so an exception while writing leaves requestDone
			// false and the finally block sets 404.
			setResponseBody(rawData, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
			requestDone = true;
			
			// After a bootstrap for a live stream is sent, the session records it so later
			// requests for that stream get the full data; DVR and VOD leave abstStreamName null
			// and are not recorded.
			if (!f4mRequest && abstStreamName != null)
			{
				((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(abstStreamName);
			}

			// The body plus header size counts as one outgoing message on the session's IO
			// counter.
			if (rawData != null)
			{
				if (httpSession != null)
					httpSession.getIOPerformanceCounter().incrementMessagesOut(rawData.length + resp.getHeaderSize(), 1);
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(39*11,""),Base64.getChars(13-(-23),""),logStr), e);
		}
		finally
		{
			// Shared exit: a decided response is left alone; a pending one stores its RTMP request
			// on the connection for service to replay; anything else, including early returns and
			// exceptions, becomes 404.
			if (!requestDone)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
				}
			}
		}
    } 

    /**
     * Answers a fragment request: parses the fragment id from the URL, resolves application,
     * session and stream, validates and authorizes, then fetches one chunk from a DVR store
     * (aligned across bitrates when possible), a VOD index or a live packetizer and writes its
     * blocks. pendingRequest is never set to true here, so a chunk that is not available gives 404
     * instead of a retry.
     */
    public void onMediaFile(long reqTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        boolean requestDone = false;
		boolean pendingRequest = false;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(7-59,""));

		Map<String, String> dvrParams = new HashMap<String, String>();
		int idx = 0;
        String streamURL = null;

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

        HTTPStreamerSanJoseRequestContext httpStreamerRequestContext = new HTTPStreamerSanJoseRequestContext();
        httpStreamerRequestContext.setRequestType(11);
        httpStreamerRequestContext.setRequest(req);

        
		try
		{
			// As in onPlaylist, the stream URL comes from a request header; without it the finally
			// block answers 404.
			String mpUrl = req.getHeader(Base64.getChars(13*57,""));
			
			if (mpUrl != null)
			{
				streamURL = HTTPStreamerUtils.urlDecode(mpUrl);

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(10+17,"")+streamURL);
				}
				
				// Parsed with a different mode argument from the one onPlaylist uses.
				SanJoseStreamingURL httpStreamerURL = new SanJoseStreamingURL(streamURL, 2);

				String appName = httpStreamerURL.getAppName();
				String appInstanceName = httpStreamerURL.getAppInstanceName();
				
				String streamName = httpStreamerURL.getStreamName();

				String queryStr = httpStreamerURL.getQueryStr();

				Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);

				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(19-(-40),"")+streamURL+JSON.endsWith("",-34-(-60))+appName + ""+appInstanceName);
					return;
				}

				IApplicationInstance appinst = httpStreamerAppContext.getAppInstance();
				setThreadContext(appinst);

				String streamDomainStr = getStreamDomainStr(appinst, streamName);

				// Setup the DVR player info
				IHTTPStreamerSession httpSession = null;

				HTTPSessionGetResponse getHTTPSessionResp = null;
				IHTTPStreamerSanJoseIndex httpLiveIndex = null;

				HTTPStreamerStreamNameParts streamNameParts = null;

				String bitrateStr = "";
				
				boolean isLiveRequest = isLive(appinst);
				boolean isLiveStreamRepeater = isRepeater(appinst);
				// DVR is decided from the URL itself here, not from the query as in onPlaylist.
				boolean isDvrRequest = isDvrRequest(streamURL);

				String dvrId = determineDvrId(isDvrRequest, isLiveStreamRepeater);

				// create or update a timed text request object if we have supported URL params
				TimedTextRequest timedTextReq = buildTimedTextRequest(appinst, queryStrParams);

				SanJoseFragmentId httpFragId = SanJoseFragmentId.parseURL(streamURL, true);
				String sessionId = httpFragId.getSessionId();
				if(httpFragId.getBitrate() > 0)
					bitrateStr = httpFragId.getBitrate()+"";
				// Query text carried in the fragment id is appended to the URL query, so
				// markSessionValid sees both.
				String httpqs = httpFragId.getQueryStr();
					if(httpqs.length() > 0)
					{
						if(queryStr.length() > 0)
							queryStr += "";
						queryStr += httpqs;
					}

				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if(super.lastHTTPOriginLicenseCheck < 0 || (reqTime - super.lastHTTPOriginLicenseCheck) > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = reqTime;
						
						try
						{
				    		String licensekey = (String)MediaStreamBase.sinfo.get("");
				    		BigInteger biLicenseKey = (BigInteger)MediaStreamBase.sinfo.get("");
				    		licensekey = RTMPRequestAdapter.fS(biLicenseKey.toByteArray(),licensekey);
				    		
				    		if((licensekey.indexOf(Base64.getChars(33-50,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (licensekey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(25*13,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
				    		{
				    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
						}
						catch(Exception e)
						{
			    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
					
			    // The session is looked up by the id taken from the fragment URL.
			    getHTTPSessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId,
			    													streamDomainStr, httpOriginOn, isDvrRequest, reqTime);
			    
			    httpSession = getHTTPSessionResp.httpStreamerSession;
			    boolean newSessionCreated = getHTTPSessionResp.didCreate;

				// Name resolution uses the real session when one exists.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appinst, isLiveStreamRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					return;

				// A new session takes the resolved name and extension; a DVR session gets a
				// DvrSessionInfo without a playlist request here, whether it is new or just lacks
				// one.
				if (newSessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvrRequest && httpSession != null)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appinst, dvrId));
				}
				else if (isDvrRequest && httpSession != null && httpSession.getDvrSessionInfo() == null)
				{
					httpSession.setDvrSessionInfo(new DvrSessionInfo(appinst, dvrId));
				}
				
		        // These defaults mean a request without a session fails validation with 403.
		        boolean sessionValidated = false;
		        boolean authorizationValid = false;
		        int sessionType = 0;
		        
		        if (httpSession != null)
		        {
		        	HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appinst,
		        																		streamNameParts.resolvedName,
		        																		streamNameParts.streamExt,
		        																		queryStr,
		        																		JSON.endsWith("",99+68),
		        																		httpSession,
		        																		req.getRemoteAddr(),
		        																		reqTime, isDvrRequest, isLiveRequest);

		        	sessionValidated = httpStreamerSessionValid.isValidated;
		        	authorizationValid = httpStreamerSessionValid.isActive;
		        	// The session's stored type is kept; 0 falls back to determineSessionType
		        	// further down.
		        	sessionType = httpSession.getSessionType();

					// update the HTTP session with protocol specific data
			        httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
		        }
		        	
	        	if (!sessionValidated)
	        	{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(41*53,""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					requestDone = true;
					return;
	        	}
	        	else if (!authorizationValid)
	        	{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					requestDone = true;
					return;
	        	}
	        	
	        	// As in onPlaylist, the create notification fires once because the flag is cleared
	        	// as it is read.
	        	if (httpSession.getAndClearNotifyCreate())
	        		notifySessionCreate(httpSession, appinst);

	        	notifyStreamerRequest((HTTPStreamerSessionSanJose)httpSession, appinst, httpStreamerRequestContext);
	        	
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					requestDone = true;
					return;
				}
				
				if (!authorizationValid)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					requestDone = true;
					return;
				}
				
				if (httpSession != null)
				{
					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						requestDone = true;
						return;
				    }
			    }

			    if (httpSession.isRedirectSession())
			    {
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(915/142,"")+streamURL+JSON.endsWith("",378/94)+httpSession.getSessionId()+JSON.endsWith("",-23-(-27))+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					requestDone = true;
					return;
			    }

				// For fragments the VOD play window comes from the fragment id, not from the
				// session or the query.
				long playStart = httpFragId.getPlayStart();
				long playDuration = httpFragId.getPlayDuration();
				long playSeek = httpFragId.getPlaySeek();
				String vodTranscodeNGRP = httpFragId.getVODTranscodeNGRP();
					
				// The chunk lookup only runs when the separator is found in the URL; otherwise
				// nothing is written and the finally block answers 404.
				idx = streamURL.lastIndexOf("");
				if (idx >= 0)
				{
					String chunkName = streamURL.substring(idx + 1);

					idx = chunkName.indexOf("");
					if (idx >= 0)
						chunkName.substring(0, idx);

					// fall back to determining the session type
					if (sessionType == 0)
						sessionType = determineSessionType(isLiveRequest, isDvrRequest);
					
					LiveStreamPacketizerSanJoseChunk dvrChunk = null;
		            long[] chunkRange = null;

					if (sessionType == 3)	// DVR
					{
						String liveStreamName = null;

						DvrSessionInfo dvrSessionInfo = null;
						if (httpSession != null)
							dvrSessionInfo = httpSession.getDvrSessionInfo();
						
						IDvrStreamManager dvrStreamManager = null;
						if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							httpLiveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (httpLiveIndex == null)
								return;

					        // For multibitrate DVR the session's alignment id is reused; when
					        // missing it is derived from the session's stores and saved, and if
					        // the manager no longer has that alignment a new one is built from the
					        // index bitrates and its id saved back.
					        if (dvrSessionInfo != null)
					        {
								String dvrPlaylistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
								
								DvrMbrAlignmentManager dvrMbrAlignmentMgr = DvrMbrAlignmentManager.getInstance();
								if (dvrMbrAlignmentMgr != null)
								{
									if (dvrPlaylistAlignmentId == null)
									{
										List<IDvrStreamStore> dvrStreamStores = getDvrStores(appinst, dvrId, httpSession, httpLiveIndex.getStreamNames());
										dvrPlaylistAlignmentId = dvrMbrAlignmentMgr.determineId(dvrStreamStores);
										dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignmentId);
									}
									
									dvrPlaylistAlignment = dvrMbrAlignmentMgr.getDvrMbrPlaylistAlignment(dvrPlaylistAlignmentId);
									if (dvrPlaylistAlignment == null)
									{
										List<IDvrStreamStore> dvrStreamStores = getDvrStores(appinst, dvrId, httpSession, httpLiveIndex.getStreamNames());
										dvrPlaylistAlignment = dvrMbrAlignmentMgr.getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpLiveIndex.getBitrates(), dvrStreamStores);
										if (dvrPlaylistAlignment != null)
											dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
									}
								}
					        }

							// The fragment's bitrate selects which stream of the index serves the
							// chunk.
							liveStreamName = httpLiveIndex.bitrateStrToStreamName(bitrateStr);
						}
						else
						{
							liveStreamName = streamNameParts.resolvedName;
						}
						
						if (liveStreamName != null)
						{
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appinst, dvrId, liveStreamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-50-(-20),""),JSON.endsWith("",776/116),streamURL,liveStreamName));
								return;
							}
							
							String streamVersionName = null;
							// A stream without a saved version gets one from
							// determineDvrStreamVersion, saved in the session; the else branch,
							// taken when the session already has a version or has no
							// DvrSessionInfo, uses liveStreamName as the version name.
							if (dvrSessionInfo != null && !dvrSessionInfo.hasStreamVersion(liveStreamName))
							{
								streamVersionName = determineDvrStreamVersion(dvrParams, dvrStreamManager, liveStreamName);
                                dvrSessionInfo.putStreamVersionMapping(liveStreamName, streamVersionName);
							}
							else
							{
								streamVersionName = liveStreamName;
							}
	
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(41*9,""),Base64.getChars(-61+124,""),streamURL, liveStreamName, streamVersionName));
								return;
							}

							// The DVR store is read at fragment id minus one: fragment 5 reads
							// index 4 before alignment remaps it, while the live branch passes the
							// id unchanged.
							dvrChunk = getAlignedChunk(httpStreamerAppContext, dvrStreamStore, (httpFragId.getFragmentId()-1), dvrPlaylistAlignment);
						}
						
                        // A missing chunk is only logged; with dvrChunk null nothing is written
                        // and the finally block answers 404.
                        if (dvrChunk == null)
                        {
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",45*21),Base64.getChars(34-44,""),(httpFragId.getFragmentId()-1),streamURL, liveStreamName));
                        }
					}
					else if (sessionType == 2)	// VOD
					{
						IHTTPStreamerSanJoseIndex hssiVodIndex = (httpSession == null) ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, vodTranscodeNGRP);
						if (hssiVodIndex == null)
							return;
						
						// VOD chunks are looked up by bitrate and fragment id, then logged on the
						// session.
						dvrChunk = hssiVodIndex.getChunk(httpFragId.getBitrate(), httpFragId.getFragmentId());
						((HTTPStreamerSessionSanJose) httpSession).logVODChunk(dvrChunk);
					}
					else	// live
					{
						ILiveStreamPacketizer livePacketizer = null;
						MediaStreamMap mediaStreams = appinst.getStreams();
				    	String liveStreamName = null;
				    	
				    	// Live multibitrate picks the packetizer by the fragment's bitrate; no
				    	// matching stream leaves livePacketizer null and ends in 404.
				    	if (appinst.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    	{
				    		httpLiveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
				    		liveStreamName = httpLiveIndex.bitrateStrToStreamName(bitrateStr);
					    	if (liveStreamName != null)
					    	{
								livePacketizer = mediaStreams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(658/101,"")+streamURL+JSON.endsWith("",-19-(-4))+streamNameParts.resolvedName);
									return;
								}
					    	}
				    	}
				    	else
				    	{
					    	livePacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",61*5)+streamURL+JSON.endsWith("",853/152)+streamNameParts.resolvedName);
								return;
							}
				    	}
				    	
						if (livePacketizer != null)
						{
							// With debug fragment errors on, the chunk range is read first so a
							// missing chunk can be logged with the range the packetizer holds.
							if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
								chunkRange = ((LiveStreamPacketizerSanJose) livePacketizer).getChunkRange();

							// Live chunks are fetched by the fragment id as given, and found
							// chunks are logged on the session.
							dvrChunk = ((LiveStreamPacketizerSanJose) livePacketizer).getChunkByIndex(httpFragId.getFragmentId());
							if (dvrChunk != null)
								((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(dvrChunk);
							else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null){
								WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.getChars(13*15,"")+appinst.getContextStr()+""+streamName+Base64.getChars(112+28,"")+httpFragId.getFragmentId()+Base64.getChars(103+29,"")+chunkRange[0]+""+chunkRange[1]);
							}
						}
				    }

					if (dvrChunk != null)
					{
						int code = 0;
						// An incompletely filled chunk is answered with the context's code when
						// that code is positive; zero or less serves the partial chunk. Example: a
						// setting of 503 makes an incomplete chunk answer 503 with no body.
						if (!dvrChunk.isFillSuccessful() && (code = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(-34-(-10),"")+streamURL+JSON.endsWith("",705/141)+code);
							resp.setResponseCode(code);
							setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							requestDone = true;
							return;
						}

						// The play is logged once per session; the check-and-set flag stops
						// repeats.
						if (!httpSession.checkAndSetPlayLogged())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(),
								Base64.getChars(-53-(-16),""), "", 200, httpSession.getStreamName());
						}

						String mime_type = JSON.endsWith("",37-12);
						if (httpSession != null)
				        	httpSession.addUserHTTPHeaders(resp);
	
						resp.setHeader(Base64.getChars(1031/202,""),mime_type);
						// Cacheable chunks get a fixed cache-control value; others use the
						// context's media chunk setting.
						String cacheControl = (dvrChunk.isCacheable() ? JSON.endsWith("",-39-55) :  ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
	                    resp.setHeader(Base64.getChars(10-(-34),""),cacheControl);
	                    resp.setHeader(Base64.getChars(113-19,""),getHTTPDate());
	                    
	                    if (chunkRange != null)
	                        resp.setHeader(JSON.endsWith("",1157/229),chunkRange[0]+""+chunkRange[1]);
	                    
	                    // The chunk's block list is written with any byte range applied; the
	                    // returned size feeds the stream and session IO counters.
	                    int size = setResponseBody(dvrChunk.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
	                    if (debugLog)
	                    {
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",587/186)+size);
	                    }
						
	    				if (httpSession != null)
	    				{
		    				IMediaStream stream = httpSession.getStream();
		    				if (stream != null)
		    					stream.getMediaIOPerformance().incrementMessagesOut(size, 1);
							httpSession.getIOPerformanceCounter().incrementMessagesOut(size + resp.getHeaderSize(), 1);
	    				}
						requestDone = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(22-41,""), e);
		}
		finally
		{
			if (!requestDone)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
				}
			}
		}
    }

	/**
	 * Maps a chunk index on one bitrate's store to the store, index and time delta that the
	 * alignment says hold the matching content. It then reads the video, audio and, when enabled,
	 * data entries and chunks at that index and has the DVR player adapter merge them into one
	 * chunk. Without an alignment, or without an entry for the index, the given store and index
	 * are used with zero delta.
	 */
	private final LiveStreamPacketizerSanJoseChunk getAlignedChunk(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, long chunkIndex, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if (dvrLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",561/175),JSON.endsWith("",-27-(-44)),chunkIndex));
		
		// A DVR property, true by default, decides whether data entries are included.
		boolean playDataEnabled = getDvrProperties(httpStreamerAppContext).getPropertyBoolean(Base64.getChars(47-5,""), true);
		
		IDvrStreamStore alignedDvrStreamStore = dvrStreamStore;
		// The long index is narrowed to int for the store calls.
		int storeIndex = (int)chunkIndex;
		long delta = 0;
		if (dvrPlaylistAlignment != null)
		{
			DvrMbrAlignedEntry dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
			if (dvrMbrAlignedEntry != null)
			{
				alignedDvrStreamStore = dvrMbrAlignedEntry.actualStore;
				storeIndex = (int)dvrMbrAlignedEntry.actualStoreIndex;
				delta = dvrMbrAlignedEntry.delta;
			}
		}

		DvrChunk videoDcginfo = null;
		DvrManifestEntry videoEtnry = null;
		DvrChunk audioDcginfo = null;
		DvrManifestEntry audioEtnry = null;
		DvrChunk playDcginfo = null;
		DvrManifestEntry playRecode = null;
		
		if (alignedDvrStreamStore != null)
		{
			// 9 = video, 8 = audio, 18 = data
			if (alignedDvrStreamStore.hasVideo())
			{
				videoEtnry = alignedDvrStreamStore.getRecordedEntryByIndex(9, storeIndex);
				videoDcginfo = alignedDvrStreamStore.getDvrChunkByIndex(9, storeIndex);
				// A missing video or audio entry is only logged; convertDvrChunks receives the
				// nulls.
				if (videoEtnry == null || videoDcginfo == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(58-(-25),"")+storeIndex);
				}
			}
			if (alignedDvrStreamStore.hasAudio())
			{
				audioEtnry = alignedDvrStreamStore.getRecordedEntryByIndex(8, storeIndex);
				audioDcginfo = alignedDvrStreamStore.getDvrChunkByIndex(8, storeIndex);
				if (audioEtnry == null || audioDcginfo == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",11*25)+storeIndex);
				}
			}
			if (playDataEnabled && alignedDvrStreamStore.hasData())
			{
				playRecode = alignedDvrStreamStore.getRecordedEntryByIndex(18, storeIndex);
				playDcginfo = alignedDvrStreamStore.getDvrChunkByIndex(18, storeIndex);
			}
		}
		// The cast relies on init having installed DvrPlayerAdapterSanJose.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, alignedDvrStreamStore, storeIndex, videoEtnry, videoDcginfo, audioEtnry, audioDcginfo, playRecode, playDcginfo, delta);
	}
	
	/**
	 * Decides DVR from the URL: the part before the last match of the separator is split, and the
	 * last segment, upper-cased, is tested for a prefix; a URL without the separator, or with no
	 * segments, is not DVR.
	 */
	private final boolean isDvrRequest(String streamURL)
	{
		int idx = streamURL.lastIndexOf("");
		if (idx >= 0)
		{
			streamURL = streamURL.substring(0, idx);
			String[] aURLParts = streamURL.split(JSON.endsWith("",33*57));
			int len = aURLParts.length;
			if (len >= 1)
			{
				String urlPart = aURLParts[len - 1].toUpperCase();
				if (urlPart.startsWith(JSON.endsWith("",45*23)))
					return true;
			}
		}
		return false;
	}


    /**
     * Supplies new sessions to IHTTPSessionFactory callers; the handlers cast sessions to
     * HTTPStreamerSessionSanJose, which these objects satisfy.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionSanJose();
    }

	/**
	 * Builds a timed text request from the two caption parameters; with neither present an empty
	 * request is returned, never null. The language value is lower-cased and parsed into ids, and
	 * a parse failure leaves the language fields unset without stopping the request; a filename is
	 * stored as given.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appinst, Map<String, String> queryStrParams)
	{
		TimedTextRequest req = new TimedTextRequest();
		
		String qsParam = queryStrParams.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(qsParam))
		{
			// language request param is present
			String langParam = qsParam.toLowerCase();
			try
			{
				List<String> langids = TimedTextRequest.parseTimedTextLanguageIDs(langParam);
				req.setLanguageURLRequestName(captionLanguageQueryParameter);
				req.setLanguageRequestStr(langParam);
				req.setLanguageIDs(langids);
			}
			catch (Exception e) {
				// failed to get caption - continue on
			}
		}
		qsParam = queryStrParams.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(qsParam))
		{
			// filename request param is present
		    req.setFilenameQueryParam(captionFilenameQueryParameter);
	        req.setFilename(qsParam);
		}
		return req;
	}

	/**
	 * Calls the application modules' hook first, logging and swallowing any exception so that the
	 * base class notification below still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext requestContext)
	{
		appInstance.getVHost();
		
		try { appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(httpStreamerSession, requestContext); } catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(19*21,""),e);}
		
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);
	}
}
