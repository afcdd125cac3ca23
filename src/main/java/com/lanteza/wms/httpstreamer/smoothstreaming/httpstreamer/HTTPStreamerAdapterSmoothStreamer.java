/*
 * Serves HTTP streaming requests for live, DVR and file-based media, plus a policy file and
 * uploads. service() takes each message from the connection: type 3 retries a parked request or
 * checks the connection for idleness, and every other type goes to serviceMsg, which picks a
 * handler by the end of the request path. Handlers read the stream URL from a request header,
 * resolve app and stream, get or create a session with this class as the session factory, run
 * validation and module hooks, then reply from a live packetizer, a DVR store or a file index.
 * Replies that cannot be built yet are parked on the connection's RtmpSessionInfo and retried
 * until requestTimeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Relies on the adapter base for session lookup, validation, stream-name resolution and response
 * helpers. It implements IHTTPSessionFactory and passes itself to getOrCreateSession;
 * createHTTPSessionInstance returns HTTPStreamerSessionSmoothStreamer, the type the handlers cast
 * sessions to. The configuration fields below start with defaults that init() may replace from
 * adapter properties.
 */
public class HTTPStreamerAdapterSmoothStreamer
    extends HTTPStreamerAdapterBase
    implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
    
    /**
     * Static switch, shared by every adapter instance, that makes the handlers print URLs,
     * playlist text and fragment sizes to standard output; it is separate from debugLog, which
     * goes through the logger.
     */
    public static boolean doDebug = false;
    
    /**
     * Per-instance logging switch; init() derives it from adapter and vhost properties and forces
     * it on when the class logger has debug enabled. When set, canHandle and serviceMsg log each
     * path they see, and the fragment handler logs body sizes.
     */
    protected boolean debugLog = false;
    
    /**
     * Milliseconds that cached policy text is reused before onClientAccessPolicy rereads the file;
     * it is compared against differences of System.currentTimeMillis values.
     */
    public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

    /**
     * Bookkeeping for one client session in the debug tracker, grouping that session's outstanding
     * fragment requests.
     */
    class DebugSession
    {
        /**
         * Outstanding requests of this session, stored under the request's start timecode as a
         * string.
         */
        Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
        /**
         * Session id taken from the fragment URL; also the key of this entry in debugSessions.
         */
        String sessionId = null;
    }
    
    /**
     * One outstanding fragment request in the debug tracker: its fragment type number and start
     * timecode, recorded when a fragment handler receives it and removed once a body has been
     * sent.
     */
    class DebugRequest
    {
        int fragmentType = 0;
        String startTimecode = null;
    }
    
    /**
     * Background loop that prints the tracker's outstanding requests once a second through
     * dumpDebugRequests, so a request that never gets an answer keeps showing up in the output.
     */
    class DebugThread extends Thread
    {
        /**
         * Adapter whose tracker is printed; it must be set before the thread runs.
         */
        HTTPStreamerAdapterSmoothStreamer adapter;

        @Override
        public void run()
        {
            System.out.println(Base64.getChars(-36 - -58, ""));
            // The outer loop restarts the inner one after any exception, so an error in
            // dumpDebugRequests only prints a message and does not end the thread.
            while(true)
            {
                try
                {
                    while(true)
                    {
                        adapter.dumpDebugRequests();
                        Thread.sleep(1000L);
                    }
                }
                catch(Exception e)
                {
                    System.out.println(JSON.endsWith("", 21 * 27)+e.toString());
                }
            }
        }
    }
    
    /**
     * Path of the policy file served by onClientAccessPolicy; init() can override it, and
     * getClientAccessPolicyFile expands variables in it once a vhost is known.
     */
    protected String clientAccessPolicyPath = Base64.getChars(61 + 88, "");
    /**
     * Set once the path above has been expanded, so the expansion runs only the first time a vhost
     * is available.
     */
    protected boolean clientAccessPolicyResolved = false;
    /**
     * Time of the last read attempt on an existing policy file; -1 means no attempt yet.
     */
    protected long lastClientAccessPolicyRead = -1L;
    /**
     * Cached policy text; null until a read succeeds, and an empty value is treated like a missing
     * file.
     */
    protected String clientAccessPolicyStr = null;
    
    /**
     * Milliseconds a parked request may wait, measured from the request's create time, before
     * service() gives up and answers 404.
     */
    protected int requestTimeout = 12000;
    /**
     * Milliseconds of inactivity after which service() closes a connection flagged close-on-idle
     * that has nothing left to write.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Milliseconds of inactivity for other connections with nothing queued, and also the longest a
     * connection's queued write byte count may stay unchanged before service() closes it.
     */
    protected int tcpKeepAliveTimeout = 5000;
    /**
     * Debug tracker keyed by the session id from fragment URLs; every use is guarded by a null
     * check and synchronizes on the map itself.
     */
    private Map<String,DebugSession> debugSessions = null;
    private DebugThread debugThread = null;

    /**
     * Names of the query parameters that override a session's play start, duration and seek;
     * onManifest writes these names into the playlist text in place of placeholders, and both
     * onManifest and onISMVData read the same names from request queries.
     */
    protected String playStartQueryParameter = Base64.getChars(-3 - -5, "");
    protected String playDurationQueryParameter = Base64.getChars(35 * 49, "");
    protected String playSeekQueryParameter = Base64.getChars(47 * 39, "");
    /**
     * Name of the query parameter whose value replaces the session's VOD transcode NGRP value in
     * manifest and fragment requests.
     */
    protected String ngrpQueryParameter = JSON.endsWith("", 57 * 55);
    
    public HTTPStreamerAdapterSmoothStreamer()
    {
        if (this.debugSessions != null)
            this.debugThread.start();
    }
    
    /**
     * Runs the base initialisation before anything else, then installs the DVR player adapter and
     * reads each tunable from the properties, passing the field's current value as the default so
     * an absent property keeps the value declared above.
     */
    @Override
    public void init()
    {
        super.init();        
        setSessionProtocol(0);

        // Every DVR branch in the handlers casts dvrPlayerAdapter to
        // DvrPlayerAdapterSmoothStreaming, so this assignment has to stay in step with those
        // casts.
        this.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
        // The policy path read here is still unexpanded; expansion happens later in
        // getClientAccessPolicyFile.
        this.clientAccessPolicyPath = super.properties.getPropertyStr(JSON.endsWith("", 813 / 204),this.clientAccessPolicyPath);

        // Timeouts are read as integers and used as milliseconds by service().
        this.requestTimeout = this.getProperties().getPropertyInt(Base64.getChars(57 * 57, ""),this.requestTimeout);
        this.tcpTimeToLive = this.getProperties().getPropertyInt(Base64.getChars(98 + 106, ""),this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.endsWith("", 53 * 59),tcpKeepAliveTimeout);
        // The query parameter names read here are both looked up in request queries and written
        // into the playlist text, so a change affects both sides.
        this.playStartQueryParameter = this.getProperties().getPropertyStr(JSON.endsWith("", 36 - -61),this.playStartQueryParameter);
        this.playDurationQueryParameter = this.getProperties().getPropertyStr(Base64.getChars(631 / 166, ""),this.playDurationQueryParameter);
        this.playSeekQueryParameter = this.getProperties().getPropertyStr(JSON.endsWith("", 852 / 159),this.playSeekQueryParameter);
        this.ngrpQueryParameter = this.getProperties().getPropertyStr(JSON.endsWith("", 121 + 1),this.ngrpQueryParameter);
        
        // debugLog is read from three places in turn, each using the previous result as its
        // default: the adapter properties, then two vhost property keys. The last source that
        // defines its key wins; for example true in the adapter and false under the first vhost
        // key gives false, unless the second vhost key sets it back to true.
        this.debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 33 - -31),debugLog);
        this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 11 * 61),debugLog);
        this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.getChars(7 - 43, ""),debugLog);
        
        // An enabled debug level on the class logger forces debugLog on regardless of the
        // properties.
        if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).isDebugEnabled())
            this.debugLog = true;
    }
    
    /**
     * When the marker searched for is found, the path is cut there and the base class decides on
     * the part before it; the result is only logged when debugLog is set.
     */
    @Override
    public boolean canHandle(String path)
    {
        int sessionPos = path.indexOf("");
        if (sessionPos >= 0)
        {
            path = path.substring(0, sessionPos);
        }

        boolean isPathOk = super.canHandle(path);
        
        if (this.debugLog)
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(JSON.endsWith("", -56 - -28)+path+Base64.getChars(263 / 87, "")+isPathOk);

        return isPathOk;
    }

    // DEBUG
    public void dumpDebugRequests()
    {
        // Builds one text block with a line per outstanding request, giving the session key, start
        // timecode and fragment type, and prints it to standard output.
        StringBuffer o = new StringBuffer();
        o.append(Base64.getChars(386 / 64, ""));
        // Holds the tracker lock for the whole walk, the same lock the fragment handlers take when
        // they add and remove entries, so the maps do not change while being iterated.
        synchronized(debugSessions)
        {
            for (String key : debugSessions.keySet())
            {
                DebugSession debugSession = debugSessions.get(key);
                if(debugSession == null)
                    continue;
                for (String startTimecode : debugSession.requests.keySet())
                {
                    DebugRequest debugRequest = debugSession.requests.get(startTimecode);
                    o.append(JSON.endsWith("", 43 * 37)+key+""+startTimecode+""+debugRequest.fragmentType+"\n");
                }
            }
        }
        if(o.length()>0)
            System.out.println(o.toString());
    }
    
    /**
     * Entry point for each message from the connection. Type 3 messages do the periodic work:
     * retry a parked request if there is one, otherwise check whether the TCP connection has been
     * idle or stalled too long. Any other type is a request and goes straight to serviceMsg with
     * the same timestamp.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        // One timestamp is taken per message and passed on, so every timeout check and session
        // touch in this call sees the same time.
        long now = System.currentTimeMillis();
        
        if (request.getType() == 3)
        {
            // The connection's RtmpSessionInfo, stored as a session attribute, holds the parked
            // request, the idle flag, the stall marker and the attached HTTP sessions used below.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 879 / 151));
            // The parked request is taken off the connection before the retry, so a handler that
            // still cannot answer has to park it again; that re-parking is what the check below
            // looks at.
            RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null)
            {
                // The retry writes into the response that arrived with this type 3 message.
                serviceMsg(now,session,pendingRequest,response);
                
                // A request still parked after the retry means the handler again found nothing
                // ready.
                if (rtmpSessionInfo.isPendingRequest())
                {
                    // Age is measured from the request's create time, not from the last retry.
                    // With the 12000 ms default, a request created at t=0 and still unanswered at
                    // t=12500 is dropped and answered 404.
                    if (now - pendingRequest.getCreateTime() > requestTimeout)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(21 * 45, "")+requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        response.setResponseCode(404);
                    }
                }
            }
            else
            {
                // Set only when this pass closes the connection under the keep-alive limits; it
                // stops the attached HTTP sessions from being touched below.
                boolean activityTimeout = false;

                // Inactivity counts from the connection's last I/O, reads or writes.
                long inactivityTime = now - session.getLastIoTime();
                long scheduledWriteBytes = session.getScheduledWriteBytes();

                // Nothing queued for writing: the stall marker is reset to -1 and only plain
                // inactivity counts.
                if (scheduledWriteBytes <= 0)
                {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
                    // Connections flagged close-on-idle (serviceMsg sets the flag from the
                    // connection header on every request) get the short tcpTimeToLive limit, 500
                    // ms by default; others get tcpKeepAliveTimeout, 5000 ms by default. Only the
                    // second case sets activityTimeout.
                    if (rtmpSessionInfo.isCloseOnIdle())
                    {
                        if (inactivityTime >= this.tcpTimeToLive)
                        {
                            session.close();
                        }                        
                    }
                    else if (inactivityTime >= this.tcpKeepAliveTimeout)
                    {
                        session.close();
                        activityTimeout = true;
                    }                        
                }
                else
                {
                    // Bytes are queued: the connection counts as stalled only if the queued byte
                    // count is exactly what the last check recorded. Example: 5000 bytes recorded
                    // at t=1000 and still 5000 at t=7000 give 6000 ms unchanged, above the 5000 ms
                    // default, so the connection is closed.
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    // -1 means no count has been recorded, so the first pass with queued bytes
                    // only records the count and time.
                    if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
                    {
                        if ((now-lastBytesToWriteTimecode) > this.tcpKeepAliveTimeout)
                        {
                            session.close();
                            activityTimeout = true;
                        }
                    }
                    else
                    {
                        // Any change in the queued count, up or down, restarts the stall timer
                        // from now.
                        rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(now);
                    }
                }

                // Unless this pass closed the connection for inactivity, each HTTP streamer
                // session attached through addHTTPSessionToTCPSession is touched with the current
                // time.
                if (!activityTimeout)
                {
                    // The set is read through a raw Set cast; every element is assumed to be an
                    // IHTTPStreamerSession.
                    Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
                    Iterator<IHTTPStreamerSession> it = httpSessions.iterator();
                    while(it.hasNext())
                    {
                        IHTTPStreamerSession httpSession = it.next();
                        httpSession.touch(now);
                    }
                }
            }
        }
        else
        {
            // Requests of any type other than 3 are served immediately.
            serviceMsg(now,session,request,response);
        }
    }

    /**
     * Routes one request. Chunked messages go to onPublishChunked with the raw message; all others
     * are wrapped in HTTPStreamerRequest and HTTPStreamerResponse, checked by checkValidRequest
     * and dispatched by path suffix. Any exception from a handler is logged here and not rethrown,
     * so the response keeps whatever the handler had set on it.
     */
    public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        try
        {
            // The connection's RtmpSessionInfo is read once here; the keep-alive flag below is
            // written on it before dispatch.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(210 / 31, ""));
            
            // Chunked messages are tested first and bypass checkValidRequest and the suffix
            // routing.
            if (request.isChunkedMsg())
            {
                onPublishChunked(now, session, request.getVHost(), request, response);
            }
            else
            {
                String url = request.getPath();
                if (this.debugLog)                 
                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).debug(Base64.getChars(19 - 14, "")+url);
                
                // The suffix checks below run on url after it is cut at the position this search
                // finds; the request object itself keeps its full path.
                int queryPos = url.indexOf("");
                if(queryPos >= 0)
                    url = url.substring(0, queryPos);

                // The wrappers give the handlers the IHTTPRequest and IHTTPResponse views; the
                // handlers cast them back to these classes for byte ranges and for parking the
                // RTMP request.
                HTTPStreamerRequest req = new HTTPStreamerRequest(request);
                HTTPStreamerResponse res = new HTTPStreamerResponse(response);
                // When checkValidRequest returns false nothing more is done here and the response
                // is left as it is after that check.
                if(checkValidRequest(req, res))
                {
                    IVHost vhost = request.getVHost();
                    boolean keepAlive = false;
                    // keepAlive is true only when the header is present and equals the compared
                    // value ignoring case; a missing header leaves it false.
                    String connectionKeepAliveHeader = req.getHeader(Base64.getChars(75 + 126, ""));
                    if (connectionKeepAliveHeader != null)
                    {
                        if (connectionKeepAliveHeader.equalsIgnoreCase(Base64.getChars(19 * 57, "")))
                            keepAlive = true;
                    }
                    
                    // The flag is overwritten on every request, so the latest request on the
                    // connection decides which idle limit service() applies.
                    rtmpSessionInfo.setCloseOnIdle(keepAlive);
                    
                    // Suffixes are tested in a fixed order and the first match wins; a path
                    // matching none of them reaches no handler and the response is left unchanged.
                    if(url.endsWith(Base64.getChars(29 * 19, "")))
                    {
                        onManifest(now,session,vhost,req,res);
                    }
                    else if(url.endsWith(Base64.getChars(57 * 61, "")) || url.endsWith(JSON.endsWith("", 46 - 30)))
                    {
                        // Two different suffixes share the media fragment handler.
                        onISMVData(now,session,vhost,req,res);
                    }
                    else if(url.endsWith(Base64.getChars(549 / 140, "")))
                    {
                        onISMDData(now,session,vhost,req,res);
                    }
                    else if(url.endsWith(JSON.endsWith("", 37 * 9)))
                    {
                        onClientAccessPolicy(now,session,vhost,req,res);
                    }                    
                    else if(url.endsWith(Base64.getChars(55 * 9, "")) || url.indexOf(JSON.endsWith("", 1067 / 204)) >= 0)
                    {
                        // The upload route also matches when its marker appears anywhere in the
                        // path, not only at the end, but only after every earlier suffix test has
                        // failed.
                        onPublish(now,session,vhost,req,res);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(JSON.endsWith("", 41 - -45),e);
        }
    }

    /**
     * Expands variables in the configured path the first time a vhost is present, using the
     * vhost's name and home path as the two expansion values. Until then each call returns a File
     * for the unexpanded path and tries again on the next call; after expansion the result stays
     * fixed for the life of the adapter.
     */
    public File getClientAccessPolicyFile()
    {
        if(!this.clientAccessPolicyResolved && this.vhost != null)
        {
            Map<String, String> expandParams = new HashMap<String, String>();
            expandParams.put(JSON.endsWith("", 770 / 210),this.vhost.getName());
            expandParams.put(JSON.endsWith("", 51 * 3),this.vhost.getHomePath());

            // The field itself is overwritten with the expanded path, which is why the resolved
            // flag is needed to stop a second expansion.
            this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(this.clientAccessPolicyPath, expandParams);        
            this.clientAccessPolicyResolved = true;
        }

        return new File(this.clientAccessPolicyPath);
    }
    
    /**
     * Serves the policy file text from a cache refreshed at most every
     * CLIENTACCESSPOLICY_READ_FREQUENCY ms. A missing, unreadable or empty file gives 404;
     * otherwise three headers are set and the text is written with any byte range in the request
     * applied.
     */
    public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        try
        {
            // Reread when nothing is cached yet or the cache is older than 5000 ms: with the last
            // read at t=10000, a request at t=14000 reuses the text and one at t=15001 rereads it.
            if(this.clientAccessPolicyStr == null || (now-lastClientAccessPolicyRead) > (long)CLIENTACCESSPOLICY_READ_FREQUENCY)
            {
                File cpFile = this.getClientAccessPolicyFile();
                // A missing file keeps any text already cached and does not move the read time, so
                // the file is looked for again on every later request while the old text keeps
                // being served.
                if(cpFile.exists())
                {
                    BufferedReader br = null;
                    try
                    {
                        StringBuffer sb = new StringBuffer();
                        br = new BufferedReader(new FileReader(cpFile));
                        String curLine = null;
                        // Lines are rejoined with a single newline each, so the file's own line
                        // endings are normalised and a final newline is always present.
                        while ((curLine = br.readLine()) != null)
                        {
                            sb.append(curLine+"\n");
                        }
                        // The cache is replaced only after the whole file was read; a read error
                        // leaves the previous text in place.
                        clientAccessPolicyStr = sb.toString();
                    }
                    catch(Exception e1)
                    {
                    }
                    finally
                    {
                        if(br != null)
                            try{br.close();}catch(Exception e2){};
                    }
                    // The time is recorded even when the read failed, so a failing file is not
                    // retried for another 5000 ms.
                    this.lastClientAccessPolicyRead = now;
                }
            }
            
            // Null and zero-length text are both treated as nothing to send; an empty file
            // therefore gives 404.
            boolean sendPolicy = true;
            if(this.clientAccessPolicyStr == null)
                sendPolicy = false;
            else if(this.clientAccessPolicyStr.length() == 0)
                sendPolicy = false;
            
            try
            {
                if(sendPolicy)
                {
                    res.setHeader(Base64.getChars(17 - -19, ""),"");
                    res.setHeader(JSON.endsWith("", 100 - 85),"");
                    res.setHeader(Base64.getChars(9 * 19, ""),"");
                    // setResponseBody applies the request's byte range to the text bytes, encoded
                    // with the platform default charset.
                    setResponseBody(this.clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
                }
                else
                {
                    res.setResponseCode(404);      
                }
            }
            catch(Exception _e)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(Base64.getChars(43 * 51, ""),_e);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(JSON.endsWith("", 555 / 155),e);
        }            
    }

    /**
     * Returns the given session unchanged, or, when it is null, a fresh
     * HTTPStreamerSessionSmoothStreamer filled from the request so resolveStreamName always gets a
     * session object. The fresh object is not stored or registered by this method, and a new one
     * is built on every call with null.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
    {
        IHTTPStreamerSession myHTTPStreamerSession = httpStreamerSession;
        if (myHTTPStreamerSession == null)
        {
            myHTTPStreamerSession = new HTTPStreamerSessionSmoothStreamer();
            if (req != null)
            {
                myHTTPStreamerSession.extractHTTPRequestInfo(req);
            }
        }
        
        return myHTTPStreamerSession;
    }

    /**
     * Builds and writes the playlist text for a stream. After resolving app, stream and session it
     * checks that the source is ready, runs session validation and module hooks, then builds the
     * text from a file index, a DVR store or live packetizer XML and fills its placeholders. Every
     * failure leaves the labelled block; the code after it answers 404 or, when pendingRequest is
     * set, parks the request for service() to retry.
     */
    public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        // sentReply records that a reply was already written; pendingRequest asks for a retry
        // instead of 404. Both are only read after the labelled block ends.
        boolean sentReply = false;
        boolean pendingRequest = false;
        // The connection's RtmpSessionInfo receives the parked request and the session attachment
        // below.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(82 + 79, ""));

        IHTTPStreamerApplicationContext appContext = null;
        // The request context carries request type 20 and the request itself to the module hook in
        // notifyStreamerRequest.
        HTTPStreamerSmoothStreamingRequestContext smoothStreamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
        smoothStreamingRequestContext.setRequestType(20);
        smoothStreamingRequestContext.setRequest(req);

        // Each break manifest jumps straight to the reply decision at the end of the method.
        manifest:
        {
            try
            {
                // The stream URL comes from a request header rather than the request path; without
                // that header nothing is built and the request ends with 404.
                String originURLStr = req.getHeader(Base64.getChars(122 - 4, ""));
                if (originURLStr != null)
                {
                    originURLStr = HTTPStreamerUtils.urlDecode(originURLStr);
                    if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(JSON.endsWith("", 31 - -33)+originURLStr);
        
                    // The URL is split into application, application instance, stream name and
                    // query string.
                    SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(originURLStr,true);
                    
                    String appName                 = smoothStreamingURL.getAppName();
                    String appInstanceName         = smoothStreamingURL.getAppInstanceName();
                    String streamName              = smoothStreamingURL.getStreamName();
                    String queryStr                = smoothStreamingURL.getQueryStr();
        
                    // queryStrMap is changed further down: the play start, duration and seek
                    // entries are removed before the rest is filtered and copied into the playlist
                    // text.
                    Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
                    
                    // A missing application context is only logged; the block then ends with
                    // nothing sent, and the request gets 404 with appContext still null.
                    appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
                    
                    if (appContext == null)
                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(96 + 92, "")+originURLStr+JSON.endsWith("", 31 * 27)+appName+""+appInstanceName);
                    else
                    {
                        HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
                        // smoothStreamerAppContext stays null for any other context type; the live
                        // readiness check allows for that, while later code casts appContext
                        // directly.
                        if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                            smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

                        IApplicationInstance appInstance = appContext.getAppInstance();
                        this.setThreadContext(appInstance);
                          
                        // The stream domain string is compared later against the session's allowed
                        // domains when stream domain protection is active.
                        String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
                    
                        boolean isLive = this.isLive(appInstance);
                        boolean isRepeater = this.isRepeater(appInstance);
                        // isDvr receives the query map as well as the instance, so the request's
                        // query takes part in choosing DVR handling.
                        boolean isDvr = this.isDvr(appInstance, queryStrMap);
        
                        // Filled by determineDvrStreamVersion with the store version chosen per
                        // stream, then saved in the session's DvrSessionInfo.
                        HashMap<String,String> dvrStreamVersion = new HashMap<String,String>();
                        // Built once from the ready stores and then reused for the session's DVR
                        // info and the DVR playlist text.
                        DvrPlaylistRequest dvrPlaylistRequest = null;
                        
                        // Only set on the multi-bitrate DVR path; its id is saved in the session's
                        // DVR info.
                        IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
                        
                        String dvrId = this.determineDvrId(isDvr,isRepeater);
        
                        // sessionId stays null here, unlike the fragment handlers, which take the
                        // id from the fragment URL.
                        String sessionId = null;
                        
                        // periodic license check for HTTP origin mode
                        boolean isHTTPOrigin = appContext.isHTTPOriginOn();
                        // Licence check for HTTP origin mode, run at most once per 5000 ms per
                        // adapter: the timestamp is updated before the check, so a failure is not
                        // rechecked within that window. The check looks for either of two expected
                        // texts in a string derived from the server info map; if neither is found,
                        // a LicensingException ends the normal handling.
                        if(isHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0L || ((now - super.lastHTTPOriginLicenseCheck) > 5000L)))
                        {
                            super.lastHTTPOriginLicenseCheck = now;
                            try
                            {                        
                                String key = (String) MediaStreamBase.sinfo.get("");
                                String lpk = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
        
                                if (lpk.indexOf(JSON.endsWith("", -38 - 56)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lpk.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 11 - 29))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception inside the check, including missing or mistyped
                                // entries in the info map, is turned into the same
                                // LicensingException.
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        // Gets or creates the viewer's session; didCreate tells whether the stream
                        // name and DVR info still need to be stored on it below.
                        HTTPSessionGetResponse getResponse = this.getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOrigin, isDvr, now);

                        IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
                        boolean newSession = getResponse.didCreate;

                        // Stream name resolution uses a throwaway session built from the request
                        // rather than the session just obtained; a null resolved name skips
                        // everything and answers 404.
                        HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, streamName);
                        if (streamNameParts.resolvedName != null)
                        {
                            ILiveStreamPacketizer liveStreamPacketizer = null;
                            
                            SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
                            
                            boolean isMultiBitrate = false;
                            if (isDvr)
                            {
                                // The reader content type of the stream extension decides the
                                // mode: value 2 is handled as a multi-bitrate playlist of several
                                // streams, anything else as a single stream.
                                isMultiBitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
                                if (isMultiBitrate)
                                {
                                    // The playlist file must exist before it is parsed; otherwise
                                    // the request gets 404.
                                    if(!this.doesFileExist(smoothStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, this.createPhantomSessionIfNeeded(null,req)))
                                        break manifest;
                                    
                                    // The parsed playlist maps bitrate keys to entries that each
                                    // name an underlying stream.
                                    smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, this.createPhantomSessionIfNeeded(null,req));
                                    if (smoothStreamingLivePlaylist == null)
                                    {
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(5 - 2, "")+originURLStr);
                                        break manifest;
                                    }
                                    
                                    // Every entry is checked even after one fails, so all repeater
                                    // streams get started and every missing store is logged;
                                    // streamsOK records whether all passed.
                                    boolean streamsOK = true;    
                                    
                                    List<String> bitrateList = smoothStreamingLivePlaylist.getBitrates();
                                    // Numeric bitrates are kept for the alignment lookup after the
                                    // loop.
                                    List<Long> bitrateLongList = bitratesToLongs(bitrateList);
                                    Iterator<String> it = bitrateList.iterator();
                                    // Loaded stores collected in playlist order; the playlist
                                    // request, readiness check and alignment all use this list.
                                    List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
                                    while(it.hasNext())
                                    {
                                        SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(it.next());
                                        HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, entry.getStreamName());
                                        // An entry whose name cannot be resolved stops the loop;
                                        // entries after it are not checked, and streamsOK keeps
                                        // its current value.
                                        if (entryNameParts.resolvedName == null)
                                            break;
                                        // For repeater instances the DVR repeat of each entry
                                        // stream is started before its manager is looked up.
                                        if (isRepeater)
                                            this.startDvrRepeat(appContext, entryNameParts.repeaterName);
            
                                        String streamName2Tmp = entryNameParts.resolvedName;
        
                                        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                        // No manager: a repeater parks the request to wait for the
                                        // stream; other instances only log the miss, and with
                                        // streamsOK false the request ends with 404.
                                        if (dvrStreamManager == null)
                                        {
                                            if (isRepeater)
                                                pendingRequest = true; 
                                            else
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(Base64.getChars(21 - 15, ""), Base64.getChars(616 / 161, ""), originURLStr, streamName2Tmp));
                                            streamsOK = false;
                                            continue;
                                        }

                                        // The version chosen is recorded in dvrStreamVersion under
                                        // the stream name and later stored with the session's
                                        // DvrSessionInfo.
                                        String versionStr = this.determineDvrStreamVersion(dvrStreamVersion, dvrStreamManager, streamName2Tmp);
                                        
                                        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
                                        // Only a loaded store is usable; a missing or unloaded one
                                        // fails this entry the same way as a missing manager.
                                        if (dvrStreamStore != null && dvrStreamStore.isLoaded())
                                        {
                                            dvrStreamStoreList.add(dvrStreamStore);
                                            continue;
                                        }

                                        if (isRepeater)
                                            pendingRequest = true;         
                                        else
                                            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(JSON.endsWith("", 977 / 211), JSON.endsWith("", 28 + 4), originURLStr, streamName2Tmp, versionStr));
                                        streamsOK = false;
                                    }
                                    if (!streamsOK)
                                        break manifest;
                                    
                                    // The playlist request is built from all collected stores and
                                    // the query map.
                                    if (dvrPlaylistRequest == null)
                                    {
                                        dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStoreList, queryStrMap);
                                    }

                                    // A playlist that is not ready yet parks the request for
                                    // retry.
                                    if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
                                    {
                                        pendingRequest = true;
                                        streamsOK = false;
                                    }

                                    if (!streamsOK)
                                        break manifest;

                                    // The alignment is fetched from the shared
                                    // DvrMbrAlignmentManager instance using the numeric bitrates
                                    // and the stores; only its id is kept, in the session's
                                    // DvrSessionInfo below.
                                    if(dvrMbrPlaylistAlignment == null)
                                    {
                                        dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateLongList, dvrStreamStoreList);
                                    }
                                }
                                else
                                {
                                    // single bitrate stream
                                    if (streamNameParts.resolvedName == null)
                                        break manifest;
                                    
                                    // Single stream: the same sequence as for one playlist entry,
                                    // but each failure leaves at once; a repeater parks the
                                    // request, other instances log and answer 404.
                                    if (isRepeater)
                                        this.startDvrRepeat(appContext, streamNameParts.repeaterName);
                                    
                                    String streamName2Tmp = streamNameParts.resolvedName;
            
                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                    if (dvrStreamManager == null)
                                    {
                                        if (isRepeater)
                                        {
                                            pendingRequest = true;
                                            break manifest;
                                        }
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(JSON.endsWith("", 508 / 109), JSON.endsWith("", 242 / 56), originURLStr, streamName2Tmp));
                                        break manifest;
                                    }

                                    // The chosen version is recorded in dvrStreamVersion as on the
                                    // multi-bitrate path.
                                    String versionStr = this.determineDvrStreamVersion(dvrStreamVersion, dvrStreamManager, streamName2Tmp);
                                    
                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
                                    if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
                                    {
                                        if (isRepeater)
                                        {
                                            pendingRequest = true;
                                            break manifest;
                                        }
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(Base64.getChars(5 - 17, ""), Base64.getChars(373 / 103, ""), originURLStr, versionStr));
                                        break manifest;
                                    }

                                    // The playlist request comes from this one store and the query
                                    // map.
                                    if (dvrPlaylistRequest == null)
                                    {
                                        dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
                                    }
                                    
                                    // Not ready yet parks the request so service() retries it.
                                    if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
                                    {
                                        pendingRequest = true;
                                        break manifest;
                                    }
                                }
                            }
                            else if (isLive)
                            {
                                // Live: readiness means a packetizer exists for each stream and it
                                // passes testPlaylistDuration.
                                MediaStreamMap mapStreams = appInstance.getStreams();
                                
                                isMultiBitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
                                
                                // Minimum duration passed to testPlaylistDuration: 20000 unless
                                // the context is the streamer-specific type, which supplies its
                                // own value.
                                int minPlaylistStartDuration = 20000;
                                if (smoothStreamerAppContext != null)
                                    minPlaylistStartDuration = smoothStreamerAppContext.getMinPlaylistStartDuration();
                                
                                if (isMultiBitrate)
                                {
                                    // The multi-bitrate live playlist is parsed the same way as
                                    // for DVR; a parse failure is logged and answered 404.
                                    smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, this.createPhantomSessionIfNeeded(null,req));
                                    if (smoothStreamingLivePlaylist == null)
                                    {
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 17 - -45)+originURLStr);
                                        break manifest;
                                    }                                        

                                    // As on the DVR path, all entries are checked and streamsOK
                                    // collects the outcome.
                                    boolean streamsOK = true;    
                                    
                                    for (String bitrateStr : smoothStreamingLivePlaylist.getBitrates())
                                    {
                                        SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrateStr);
                                        HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, entry.getStreamName());
                                        // As in the DVR loop, an unresolvable entry stops the
                                        // check early.
                                        if (entryNameParts.resolvedName == null)
                                            break;
                                        if (isRepeater)
                                            this.startLiveStreamRepeat(appContext, entryNameParts.repeaterName);
                                        
                                        // Packetizers are looked up by resolved stream name and
                                        // the adapter's packetizer name.
                                        ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
                                        if (liveStreamPacketizerLocal == null)
                                        {
                                            // Missing packetizer: repeaters wait for it, other
                                            // instances log and fail the check.
                                            if(isRepeater)
                                                pendingRequest = true;
                                            else
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 53 * 15)+entryNameParts.resolvedName+Base64.getChars(739 / 134, "")+super.liveStreamPacketizer);
                                            streamsOK = false;
                                            continue;
                                        }
                                        
                                        // A packetizer failing testPlaylistDuration sets
                                        // pendingRequest even for a non-repeater, so the request
                                        // is retried until the test passes or requestTimeout is
                                        // reached.
                                        if(!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).testPlaylistDuration(minPlaylistStartDuration))
                                        {
                                            pendingRequest = true;
                                            streamsOK = false;
                                        }                                        
                                    }
                                    
                                    if (!streamsOK)
                                        break manifest;
                                }
                                else
                                {
                                    if (streamNameParts.resolvedName == null)
                                        break manifest;

                                    if (isRepeater)
                                        this.startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
                                    
                                    // The single packetizer is kept in liveStreamPacketizer
                                    // because the playlist text is built from it later.
                                    liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                    if (liveStreamPacketizer == null)
                                    {
                                        if(isRepeater)
                                        {
                                            pendingRequest = true;
                                            break manifest;
                                        }
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(486 / 145, "")+originURLStr+Base64.getChars(16 - -53, "")+super.liveStreamPacketizer);
                                        break manifest;
                                    }
                                    
                                    if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration))
                                    {
                                        pendingRequest = true;
                                        break manifest;
                                    }
                                }
                            }

                            // Stream extension and name are stored only on a newly created
                            // session, so later requests on the same session keep the first
                            // values.
                            if (newSession)
                            {
                                httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                            }
                            
                            // DVR info is attached to a new session, or to one that has none,
                            // carrying the per-stream versions, the playlist request and the
                            // alignment id computed above; the fragment handlers attach a smaller
                            // DvrSessionInfo without these when they create the session first.
                            if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
                            {
                                String dvrMbrPlaylistAlignmentId = null;
                                if (dvrMbrPlaylistAlignment != null)
                                    dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
                                
                                DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, dvrStreamVersion, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId);
                                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
                            }
                            
                            // No session at this point only gets logged, and the request ends with
                            // 404.
                            if (httpStreamerSession == null)
                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", -31 + 43)+originURLStr+JSON.endsWith("", 64 + 113)+appName+""+appInstanceName);
                            else
                            {
                                boolean acceptSession = false;
                                boolean sessionIsActive = false;
                                if (httpStreamerSession != null)
                                {
                                    // markSessionValid decides both whether the session is
                                    // accepted and whether it is active; the session is then
                                    // attached to the TCP connection so service() touches it on
                                    // later type 3 messages.
                                    HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.getChars(1312 / 216, ""), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
                                    acceptSession = httpStreamerSessionValid.isValidated;
                                    sessionIsActive = httpStreamerSessionValid.isActive;
                                    httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
                                }
                                
                                // Rejected sessions get 403 with the configured 4xx headers, and
                                // sentReply stops the final 404.
                                if (!acceptSession)
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 59 * 11)+originURLStr+JSON.endsWith("", 345 / 102));
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;  
                                    break manifest;
                                }
                                
                                // An accepted but inactive session is also refused with 403,
                                // without a log entry.
                                if(!sessionIsActive)
                                {
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;
                                    break manifest;
                                }
    
                                // The create notification fires only for the first request that
                                // sees the flag, since the getter clears it.
                                if (httpStreamerSession.getAndClearNotifyCreate())
                                    notifySessionCreate(httpStreamerSession, appInstance);                        
                                
                                // Module hooks run before isAcceptSession is checked, so a hook
                                // can still reject the session for this request.
                                notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, appInstance, smoothStreamingRequestContext);
                                
                                if (!httpStreamerSession.isAcceptSession())
                                {
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;
                                    break manifest;
                                }                                

                                // A session marked for redirect writes its redirect into the
                                // response, and nothing else is built.
                                if(httpStreamerSession.isRedirectSession())
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(JSON.endsWith("", 907 / 208)+originURLStr+JSON.endsWith("", 53 - -51)+httpStreamerSession.getSessionId()+Base64.getChars(21 - 9, "")+httpStreamerSession.getRedirectSessionURL());
                                    httpStreamerSession.doSessionRedirect(res);
                                    sentReply = true;
                                    break manifest;
                                }
                                
                                // The domain check only rejects when stream domain protection is
                                // active for the context.
                                if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
                                {
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;
                                    break manifest;
                                }

                                // The session is touched again after writing the reply, so its
                                // time reflects the end of this request as well.
                                httpStreamerSession.touch(now);
            
                                // The parsed multi-bitrate playlist is stored on the session; the
                                // fragment handler reads it back with getLivePlaylist to pick the
                                // stream for each bitrate.
                                if(isMultiBitrate)
                                {
                                    ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(smoothStreamingLivePlaylist);
                                }
            
                                if (sessionIsActive)
                                {                                        
                                    // Play start, duration and seek begin as the session's values
                                    // (0, -1 and -1 are used only for a null session) and may be
                                    // overridden by query parameters.
                                    long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                                    long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
                                    long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
                                    String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
                                    
                                    // A NGRP value in the query replaces the session's; it is read
                                    // with get, so it stays in the map passed to filterQueryStr.
                                    String ngrpStr = queryStrMap.get(this.ngrpQueryParameter);
                                    if (ngrpStr != null)
                                        vodTranscodeNGRP = ngrpStr;
                                    
                                    // These three use remove, so their values do not reach the
                                    // filtered query string. A value that does not parse as a long
                                    // is ignored: 5000 gives 5000, while abc keeps the session
                                    // value.
                                    String playStartStr = queryStrMap.remove(this.playStartQueryParameter);
                                    if(playStartStr != null)
                                    {
                                        try{playStart = Long.parseLong(playStartStr);}catch(Exception e) {}
                                    }
                                    String playDurationStr = queryStrMap.remove(this.playDurationQueryParameter);
                                    if(playDurationStr != null)
                                    {
                                        try{playDuration = Long.parseLong(playDurationStr);}catch(Exception e) {}
                                    }
                                    String playSeekStr = queryStrMap.remove(this.playSeekQueryParameter);
                                    if(playSeekStr != null)
                                    {
                                        try{playSeek = Long.parseLong(playSeekStr);}catch(Exception e) {}
                                    }
                                    
                                    // The remaining query entries are filtered by the application
                                    // context and reassembled.
                                    String filteredQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStrMap));
                                    // The session's user query string is appended, after a
                                    // separator when the filtered string is not empty.
                                    String userQueryStr = httpStreamerSession.getUserQueryStr();
                                    if (userQueryStr != null)
                                    {
                                        if (filteredQueryStr.length() > 0)
                                            filteredQueryStr += "";
                                        filteredQueryStr += userQueryStr;
                                    }
                                    
                                    // playListExt collects the text; sendPlaylist is not changed
                                    // anywhere in this method, so the placeholder replacement
                                    // always runs.
                                    String playListExt = "";
                                    boolean sendPlaylist = true;
                                    // Neither live nor DVR: the text comes from the session's file
                                    // index built with the play range and NGRP value; a missing
                                    // file or index gives 404.
                                    if (!isLive && !isDvr)
                                    {
                                        if(!this.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
                                            break manifest;

                                        IHTTPStreamerSmoothStreamerIndex httpMediaStreamerIndex =  ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek,vodTranscodeNGRP);
                                        if(httpMediaStreamerIndex == null)
                                            break manifest;
    
                                        // The index's stream names are added to the session's
                                        // domain strings that isValidStreamDomainStr checks.
                                        httpStreamerSession.addStreamDomainStrs(httpMediaStreamerIndex.getStreamNames());            
                                        playListExt = httpMediaStreamerIndex.getPlaylistStr();
                                    }
                                    else if(isDvr)
                                    {
                                        // Single-stream DVR: the manager and store are looked up
                                        // again with the version recorded on the session, and the
                                        // absolute playlist bytes are produced from them.
                                        if (!isMultiBitrate)
                                        {
                                            String streamName2Tmp = streamNameParts.resolvedName;
                                            IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                            if (dvrStreamManager == null)
                                                break manifest;

                                            IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2Tmp));
                                            if (dvrStreamStore == null)
                                                break manifest;
                                                                                                    
                                            if (dvrPlaylistRequest == null)
                                                dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
                                            byte[] playlistBytes = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
                                            // Null or empty playlist bytes give 404.
                                            if (ArrayUtils.isEmpty(playlistBytes))
                                                break manifest;

                                            playListExt = new String(playlistBytes);
                                        }
                                        else if (smoothStreamingLivePlaylist != null)
                                        {
                                            // Multi-bitrate DVR: the playlist request saved on the
                                            // session takes precedence over the one computed
                                            // earlier in this call.
                                            DvrSessionInfo sourceDvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
                                            if (sourceDvrSessionInfo != null)
                                            {
                                                dvrPlaylistRequest = sourceDvrSessionInfo.getPlaylistRequest();
                                            }
                                            
                                            // minPlaylistTS is shared across loop iterations, so
                                            // each entry's bitrate is measured from the start
                                            // found for the latest entry that converted
                                            // successfully.
                                            long minPlaylistTS = 0;
                                            
                                            // Build bitrate map
                                            Map<String,String> remapBitratesMap = new HashMap<String,String>();
                                            // Starts true and is cleared by any collision; one
                                            // collision disables remapping for every entry.
                                            boolean remapBitrates = true;
                                            
                                            // With SMIL bitrates on, labels come from the playlist
                                            // entries; otherwise they are measured from the DVR
                                            // stores.
                                            boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
                                            for (String bitrateStr : smoothStreamingLivePlaylist.getBitrates())
                                            {
                                                SmoothStreamingLivePlaylistEntry plEntry = smoothStreamingLivePlaylist.get(bitrateStr);
                                                // From here the real session is passed to
                                                // resolveStreamName when one exists.
                                                HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plEntry.getStreamName());
                                                if (entryNameParts.resolvedName == null)
                                                    break;

                                                String streamName2Tmp = entryNameParts.resolvedName;

                                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                                if (dvrStreamManager == null)
                                                    continue;

                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2Tmp));
                                                // Only loaded stores contribute labels; entries
                                                // without a manager or loaded store keep their
                                                // original key.
                                                if (dvrStreamStore != null && dvrStreamStore.isLoaded())
                                                {
                                                    String newBitrateStr = bitrateStr;                         
                                                    // The SMIL label is the entry's video bitrate when
                                                    // positive, otherwise the original key.
                                                    if (plEntry.getEntryBitrateVideo() > 0)
                                                        newBitrateStr = plEntry.getEntryBitrateVideo()+"";
                                                    
                                                    if (dvrPlaylistRequest == null)
                                                    {
                                                        dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
                                                    }                                        
                            
                                                    if (dvrPlaylistRequest != null)
                                                    {
                                                        // The request is converted to the store's time scale
                                                        // to get the start timestamp used when measuring.
                                                        DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
                                                        if (dvrPlaylistRequest2 != null)
                                                            minPlaylistTS = dvrPlaylistRequest2.getPlaylistStart();                                        
                                                    }

                                                    String newMapBitrateStr = null;
                                                    // calcBitrate is called with 9 as its second
                                                    // argument and the playlist start; its result
                                                    // becomes the label.
                                                    if (useSMILBitrate)
                                                        newMapBitrateStr = newBitrateStr; 
                                                    else
                                                        newMapBitrateStr = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, minPlaylistTS)+"";

                                                    // Example: keys 800000 and 400000 labelled 810000
                                                    // and 405000 give the map 800000 to 810000 and
                                                    // 400000 to 405000. If the second label had come out
                                                    // as 800000, containsKey finds that key and
                                                    // remapping is switched off for all entries.
                                                    if (!remapBitratesMap.containsKey(newMapBitrateStr))
                                                    {
                                                        remapBitratesMap.put(bitrateStr,newMapBitrateStr);
                                                    }
                                                    else
                                                    {
                                                        remapBitrates = false;
                                                    }
                                                }
                                            }
                                            
                                            if (remapBitrates)
                                            {
                                                smoothStreamingLivePlaylist.remapBitrates(remapBitratesMap);
                                            }
                                            
                                            // The multi-bitrate DVR text is built from the
                                            // possibly remapped playlist, the session's DVR info,
                                            // the playlist request and the alignment; the flag
                                            // passed after the stream name is true when bitrates
                                            // were measured rather than taken from SMIL.
                                            playListExt = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, sourceDvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrate, smoothStreamingLivePlaylist, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
                                            if (httpStreamerSession != null)
                                            {
                                                // All entry stream names become domain strings; on
                                                // repeaters they are also locked against the DVR
                                                // packetizer and repeater names for the context's
                                                // stream type.
                                                List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
                                                httpStreamerSession.addStreamDomainStrs(streamNames);
                                              
                                                if (isRepeater)
                                                    httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer,super.dvrRepeater, appContext.getStreamTypeStr());
                                            }
                                        }
                                    }
                                    else if(isLive)
                                    {
                                        if (isMultiBitrate)
                                        {
                                            if (smoothStreamingLivePlaylist != null)
                                            {
                                                // Pieces of the document collected from packetizers:
                                                // the audio-source entry supplies the header, audio,
                                                // data and protection pieces and the flags deciding
                                                // which blocks appear, while every entry contributes
                                                // a video quality-level piece.
                                                String XML_ISMC = "";
                                                boolean XMLIsVideo = false;
                                                String XMLStreamIndexVideo = "";
                                                String XMLQualityLevelVideo = "";
                                                String XMLSamplesVideo = "";
                                                boolean XMLIsAudio = false;
                                                boolean XMLIsData = false;
                                                boolean XMLIsProtection = false;
                                                String XMLStreamIndexAudio = "";
                                                String XMLQualityLevelAudio = "";
                                                String XMLSamplesAudio = "";
                                                String XMLData = "";
                                                String xmlProtection = "";

                                                // Live multi-bitrate: the text is assembled from the
                                                // packetizers of the playlist's streams in two
                                                // passes over the playlist.
                                                MediaStreamMap mapStreams = appInstance.getStreams();
                                                
                                                // Build bitrate map, skipping duplicate remapped bitrates
                                                Map<String,String> remapBitratesMap = new HashMap<String,String>();
                                                // Same remapping rule as on the DVR path: one
                                                // collision switches it off for every entry.
                                                boolean remapBitrates = true;
                                                
                                                boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
                                                // audioSourceStreamName ends as the entry stream
                                                // equal to the playlist's audio stream name, or else
                                                // the first entry that has a packetizer.
                                                String audioSourceStreamName = null;
                                                String audioStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
                                                String firstStreamName = null;
                                                for (String bitrateStr : smoothStreamingLivePlaylist.getBitrates())
                                                {
                                                    SmoothStreamingLivePlaylistEntry plEntry = smoothStreamingLivePlaylist.get(bitrateStr);
                                                    HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plEntry.getStreamName());
                                                    if (entryNameParts.resolvedName == null)
                                                        break;
                                                    
                                                    // Entries without a packetizer are skipped entirely,
                                                    // so they neither provide a label nor count as the
                                                    // first stream.
                                                    ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizerLocal == null)
                                                        continue;
                                                    
                                                    LiveStreamPacketizerSmoothStreaming livestreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal;
                                                    
                                                    if (firstStreamName == null)
                                                        firstStreamName = entryNameParts.resolvedName;

                                                    // The audio stream match is made on the resolved
                                                    // name.
                                                    if (entryNameParts.resolvedName.equals(audioStreamName))
                                                        audioSourceStreamName = entryNameParts.resolvedName;
                                                
                                                    String newBitrateStr = bitrateStr;                         
                                                    if (plEntry.getEntryBitrateVideo() > 0)
                                                        newBitrateStr = plEntry.getEntryBitrateVideo()+"";

                                                    // Without SMIL bitrates the label is the
                                                    // packetizer's measured video bitrate.
                                                    String newMapBitrateStr = null;
                                                    if (useSMILBitrate)
                                                        newMapBitrateStr = newBitrateStr; 
                                                    else                                                
                                                        newMapBitrateStr = livestreamPacketizerSS.getVideoBitrate()+"";

                                                    // A label that containsKey already finds switches
                                                    // remapping off, as on the DVR path.
                                                    if (!remapBitratesMap.containsKey(newMapBitrateStr))
                                                    {
                                                        remapBitratesMap.put(bitrateStr,newMapBitrateStr);
                                                    }
                                                    else
                                                    {
                                                        remapBitrates = false;
                                                    }
                                                }
                                                
                                                if (remapBitrates)
                                                {
                                                    smoothStreamingLivePlaylist.remapBitrates(remapBitratesMap);
                                                }
                                                
                                                // if we don't find the audio source stream we'll grab audio from the first stream.
                                                if (audioSourceStreamName == null)
                                                    audioSourceStreamName = firstStreamName;
                                            
                                                // Second pass, after remapping, so the keys read
                                                // here are the final labels; i numbers the quality
                                                // levels of entries that have a packetizer.
                                                Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
                                                int i = 0; 
                                                while(it.hasNext())
                                                {
                                                    String key = it.next();
                                                    SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);
                                                    HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entry.getStreamName());
                                                    if (entryNameParts.resolvedName == null)
                                                        break;
                                                    
                                                    ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizerLocal == null)
                                                        continue;
                                                    
                                                    LiveStreamPacketizerSmoothStreaming livestreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal;

                                                    // Two placeholders in the packetizer's video
                                                    // quality-level piece are filled: one with the
                                                    // entry's key, the other with a prefix followed by
                                                    // the running index i. Example: the third entry with
                                                    // a packetizer gets index 2.
                                                    String qualityLevelVideoStr = livestreamPacketizerSS.getXMLQualityLevelVideo()
                                                        .replace(Base64.getChars(717 / 173, ""), key)
                                                        .replace(Base64.getChars(1060 / 234, ""), Base64.getChars(-47 - -7, "")+i+"");
                                                    i++;

                                                    // The audio-source entry provides the header, stream
                                                    // index, samples, data and protection pieces and the
                                                    // flags for the blocks; its own video quality piece
                                                    // is assigned rather than appended.
                                                    if (entryNameParts.resolvedName.equals(audioSourceStreamName))
                                                    {
                                                        XMLIsVideo = livestreamPacketizerSS.isXMLIsVideo();
                                                        XMLIsAudio = livestreamPacketizerSS.isXMLIsAudio();
                                                        XMLIsData = livestreamPacketizerSS.isXMLIsData();
                                                        XMLIsProtection = livestreamPacketizerSS.isXMLIsProtection();
                                                        String qualityLevelAudioStr = livestreamPacketizerSS.getXMLQualityLevelAudio();
                                                        int bitrateAudio = livestreamPacketizerSS.getAudioBitrate();
                                                        String entryBitrateAudioStr = bitrateAudio+"";
                                                        String playlistBitrateAudioStr = null;
                                                        // Audio bitrate label: the packetizer's measured
                                                        // value by default; with SMIL bitrates on, the
                                                        // playlist's entry audio bitrate if positive,
                                                        // otherwise its audio bitrate string if present.
                                                        if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
                                                        {
                                                            playlistBitrateAudioStr = smoothStreamingLivePlaylist.getEntryBitrateAudio()+"";
                                                        }
                                                        else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
                                                        {
                                                            playlistBitrateAudioStr = smoothStreamingLivePlaylist.getAudioBitrate();
                                                        }
                                                        if (useSMILBitrate && playlistBitrateAudioStr != null)
                                                            entryBitrateAudioStr = playlistBitrateAudioStr;
                                                        // The chosen audio bitrate fills the placeholder in
                                                        // the audio quality-level piece.
                                                        String newXMLQualityLevelAudio = qualityLevelAudioStr.replace(Base64.getChars(100 - 35, ""), entryBitrateAudioStr);

                                                        XML_ISMC = livestreamPacketizerSS.getXMLSmoothStreamingMedia();
                                                        XMLStreamIndexVideo = livestreamPacketizerSS.getXMLStreamIndexVideo();
                                                        XMLQualityLevelVideo = qualityLevelVideoStr;
                                                        XMLSamplesVideo = livestreamPacketizerSS.getXMLSamplesVideo();
                                                        XMLStreamIndexAudio = livestreamPacketizerSS.getXMLStreamIndexAudio();
                                                        XMLQualityLevelAudio = newXMLQualityLevelAudio;
                                                        XMLSamplesAudio = livestreamPacketizerSS.getXMLSamplesAudio();
                                                        XMLData = livestreamPacketizerSS.getXMLData();
                                                        xmlProtection = livestreamPacketizerSS.getXMLProtection();
                                                        continue;
                                                    }

                                                    // Every other entry appends its video quality piece
                                                    // to those collected so far.
                                                    XMLQualityLevelVideo = XMLQualityLevelVideo + qualityLevelVideoStr;
                                                }
                                                
                                                // The document is assembled in a fixed order:
                                                // opening piece, header, audio block, video block,
                                                // data, protection, closing piece; each optional
                                                // block appears only when the audio-source
                                                // packetizer reports it.
                                                StringBuffer xmlStrBuffer = new StringBuffer();
                                                xmlStrBuffer.append(Base64.getChars(294 / 48, ""));
                                                xmlStrBuffer.append(XML_ISMC);
                                                
                                                if(XMLIsAudio)
                                                {
                                                    xmlStrBuffer.append(XMLStreamIndexAudio);
                                                    xmlStrBuffer.append(XMLQualityLevelAudio);
                                                    xmlStrBuffer.append(XMLSamplesAudio);
                                                    xmlStrBuffer.append(JSON.endsWith("", 53 * 57));
                                                }
                                    
                                                if (XMLIsVideo)
                                                {
                                                    // The placeholder in the video stream index is
                                                    // filled with i, the number of quality-level pieces
                                                    // built.
                                                    xmlStrBuffer.append(XMLStreamIndexVideo.replace(JSON.endsWith("", 19 * 55), i+""));
                                                    xmlStrBuffer.append(XMLQualityLevelVideo);
                                                    xmlStrBuffer.append(XMLSamplesVideo);
                                                    xmlStrBuffer.append(Base64.getChars(538 / 94, ""));
                                                }
                                                if (XMLIsData)
                                                    xmlStrBuffer.append(XMLData);
                                                if (XMLIsProtection)
                                                    xmlStrBuffer.append(xmlProtection);
                                                xmlStrBuffer.append(Base64.getChars(112 + 58, ""));
                                            
                                                playListExt = xmlStrBuffer.toString();
                                            }
                                            
                                            // All playlist stream names become domain strings;
                                            // repeater instances also lock them against the live
                                            // packetizer and repeater names.
                                            if (httpStreamerSession != null)
                                            {
                                                List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
                                                httpStreamerSession.addStreamDomainStrs(streamNames);
                                              
                                                if (isRepeater)
                                                    httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer,super.liveStreamRepeater, appContext.getStreamTypeStr());
                                            }                                            
                                        }
                                        else
                                        {
                                            // Single live stream: the packetizer's XML with its
                                            // video and audio bitrate placeholders replaced by the
                                            // measured values; a missing packetizer gives 404.
                                            if (liveStreamPacketizer == null)
                                                break manifest;

                                            String XML_ISMC = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
                                            int bitrateVideo = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
                                            int bitrateAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
                                                                    
                                            playListExt = XML_ISMC.replace(JSON.endsWith("", 406 / 130), bitrateVideo+"")
                                                .replace(Base64.getChars(-49 - -35, ""), bitrateAudio+"");
                                        }
                                    }
                                    
                                    httpStreamerSession.touch(now);

                                    if (sendPlaylist)
                                    {                                        
                                        String filteredQueryStrFinal = filteredQueryStr.replace("", JSON.endsWith("", 35 * 33));
                                        
                                        // Placeholders in the text are replaced by the configured
                                        // names of the play start, duration, seek and NGRP query
                                        // parameters, and by the filtered query string when it is
                                        // not empty.
                                        String finalList = playListExt.replace(JSON.endsWith("", 40 - 24), playStartQueryParameter)
                                            .replace(Base64.getChars(11 * 21, ""),playDurationQueryParameter)
                                            .replace(JSON.endsWith("", 25 * 19),playSeekQueryParameter)
                                            .replace(Base64.getChars(-16 - -4, ""),ngrpQueryParameter)
                                            .replace(Base64.getChars(14 - 57, ""),(filteredQueryStrFinal.length() > 0 ? "" + filteredQueryStrFinal : ""))
                                            .replace(JSON.endsWith("", 98 + 6),(filteredQueryStrFinal.length() > 0 ? ""+filteredQueryStrFinal+JSON.endsWith("", 521 / 157) : ""));
                                        
                                        // In HTTP origin mode the session id placeholder gets a
                                        // fixed value instead of this session's id, so the text
                                        // does not depend on the viewer's session.
                                        if(isHTTPOrigin)
                                        {
                                            playListExt = finalList.replace(JSON.endsWith("", 80 + 24), "");
                                        }
                                        else
                                        {
                                            playListExt = finalList.replace(Base64.getChars(27 * 47, ""), httpStreamerSession.getSessionId());
                                        }
                                    }
                                    
                                    if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(Base64.getChars(83 + 41, "")+playListExt);
                                    
                                    if (httpStreamerSession != null)
                                    {
                                        httpStreamerSession.addUserHTTPHeaders(res);
                                    }
                                    // Two headers take the context's playlist cache control value
                                    // and one takes getHTTPDate.
                                    res.setHeader(Base64.getChars(-18 - 9, ""),"");
                                    res.setHeader(Base64.getChars(73 + 40, ""),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
                                    res.setHeader(JSON.endsWith("", -24 - -33),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
                                    res.setHeader(Base64.getChars(151 / 40, ""),getHTTPDate());
                                    // setResponseBody returns the number of body bytes written,
                                    // with any byte range applied; that count plus the header size
                                    // goes into the session's I/O counter.
                                    int len = setResponseBody(playListExt.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);                                    
                                    sentReply = true;
                                    httpStreamerSession.touch(now);
                                    if (len > 0 && httpStreamerSession != null)
                                        httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(len+res.getHeaderSize(), 1L);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) 
            {
                // Exceptions are logged; with nothing sent the request then gets 404, or is parked
                // if pendingRequest had already been set.
                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(JSON.endsWith("", 124 + 101),e);
            }
        }
                        
        // Final decision for every path out of the block: parked for retry by service() when
        // pendingRequest is set, 404 with 4xx headers otherwise; nothing more happens when a reply
        // was already written.
        if (!sentReply) 
        {
            if(pendingRequest)
            {
                // The RTMP request behind the wrapper is parked, so service() can run it again
                // through serviceMsg.
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());                    
            }
            else
            {
                res.setResponseCode(404);
                setHTTPResponseHeader4xx(res, appContext);
            }
        }              
    }
     
    /**
     * Serves one media fragment. The fragment URL yields type, bitrate, start timecode and session
     * id; the session is looked up by that id and validated as in onManifest, then the bytes come
     * from a DVR store, the session's file index or a live packetizer. A fragment not available
     * yet is answered at once with a configured status or parked for retry, and an incompletely
     * filled file fragment can get a configured error status instead.
     */
    public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        boolean sentReply = false;
        boolean pendingRequest = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 55 - 9));
        
        IHTTPStreamerApplicationContext appContext = null;
        HTTPStreamerSmoothStreamingRequestContext smoothStreamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
        // The request type is set only after the fragment URL is parsed, because it depends on the
        // fragment type.
        smoothStreamingRequestContext.setRequest(req);

        fragment:
        {
            try
            {
                String originURLStr = req.getHeader(Base64.getChars(26 + 120, ""));
                if (originURLStr != null)
                {
                    originURLStr = HTTPStreamerUtils.urlDecode(originURLStr);

                    SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(originURLStr,true);
                    
                    String appName                 = smoothStreamingURL.getAppName();
                    String appInstanceName         = smoothStreamingURL.getAppInstanceName();
                    String streamName              = smoothStreamingURL.getStreamName();                
                    String queryStr                = smoothStreamingURL.getQueryStr();
                    
                    Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
                    
                    // The application context is resolved from the header URL exactly as in
                    // onManifest.
                    appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);

                    if (appContext == null)
                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 30 - 51)+originURLStr+JSON.endsWith("", 1506 / 239)+appName+""+appInstanceName);
                    else
                    {
                        HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
                        if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                            smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
                        
                        IApplicationInstance appInstance = appContext.getAppInstance();
                        this.setThreadContext(appInstance);
                          
                        String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
                    
                        boolean isLive = this.isLive(appInstance);
                        boolean isRepeater = this.isRepeater(appInstance);
                        boolean isDvr = this.isDvr(appInstance, queryStrMap);
                        
                        String dvrId = this.determineDvrId(isDvr,isRepeater);
                        
                        // A URL that does not parse as a fragment is logged and answered 404.
                        SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(originURLStr);
                        if(fragmentId == null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 63 * 33)+originURLStr+"");
                        }
                        else
                        {
                            // Fragment type 9 marks the request as type 22 for module hooks and
                            // every other type as 21; the same number 9 selects the video getters
                            // below and 8 the audio getters.
                            if (fragmentId.getFragmentType() == 9)
                                smoothStreamingRequestContext.setRequestType(22);
                            else
                                smoothStreamingRequestContext.setRequestType(21);
                            
                            DebugSession debugSession = null;
                            DebugRequest debugRequest = null;
                            // Tracker bookkeeping happens under the map's lock, creating session
                            // and request entries on first sight; the entry is removed again once
                            // a body is sent.
                            if(this.debugSessions != null)
                            {
                                synchronized(this.debugSessions)
                                {
                                    debugSession = this.debugSessions.get(fragmentId.getSessionId());
                                    if(debugSession == null)
                                    {
                                        debugSession = new DebugSession();
                                        debugSession.sessionId = fragmentId.getSessionId();
                                        this.debugSessions.put(debugSession.sessionId, debugSession);
                                    }

                                    debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
                                    if(debugRequest == null)
                                    {
                                        debugRequest = new DebugRequest();
                                        debugRequest.fragmentType = fragmentId.getFragmentType();
                                        debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
                                        debugSession.requests.put(debugRequest.startTimecode, debugRequest);
                                    }
                                }
                            }
                            
                            // Unlike onManifest, the session id comes from the fragment URL, so
                            // getOrCreateSession can find an existing session by that id.
                            String tmpSessionId = fragmentId.getSessionId();
                            
                            // periodic license check for HTTP origin mode
                            boolean isHTTPOrigin = appContext.isHTTPOriginOn();
                            // Same throttled licence check as in onManifest, sharing its
                            // timestamp.
                            if(isHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0L || ((now - super.lastHTTPOriginLicenseCheck) > 5000L)))
                            {
                                super.lastHTTPOriginLicenseCheck = now;
                                try
                                {                        
                                    String key = (String) MediaStreamBase.sinfo.get("");
                                    String lpk = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
            
                                    if (lpk.indexOf(Base64.getChars(39 * 21, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lpk.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(1025 / 176, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                    {
                                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                    }
                                }
                                catch (Exception e)
                                {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            }

                            HTTPSessionGetResponse getResponse = this.getOrCreateSession(req, this, appContext, tmpSessionId, streamDomainStr, isHTTPOrigin, isDvr, now);
                            IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
                            boolean newSession = getResponse.didCreate;

                            // The real session is passed to resolveStreamName when one exists; a
                            // throwaway one is built only when it is null.
                            HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, streamName);
                            if (streamNameParts.resolvedName != null)
                            {
                                if (newSession)
                                {
                                    httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                    httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                                }

                                // A session first created by a fragment request gets DVR info with
                                // only the instance and DVR id; the versions and playlist request
                                // that onManifest stores are absent.
                                if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
                                {
                                    httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
                                }

                                int len = 0;
                                
                                if (httpStreamerSession != null)
                                {
                                    boolean acceptSession = false;
                                    boolean sessionIsActive = false;
                                    if (httpStreamerSession != null)
                                    {
                                        // Validation, attachment to the TCP connection and the
                                        // reject, hook, redirect and domain checks follow the same
                                        // order as in onManifest, each ending the block after
                                        // writing its reply.
                                        HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.endsWith("", 754 / 121), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
                                        acceptSession = httpStreamerSessionValid.isValidated;
                                        sessionIsActive = httpStreamerSessionValid.isActive;
                                    
                                        httpStreamerSession.getSessionType();
                                    
                                        httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
                                    }
                                    
                                    if (!acceptSession)
                                    {
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 413 / 77)+originURLStr+JSON.endsWith("", 405 / 78));
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true;    
                                        break fragment;
                                    }
                                    
                                    if(!sessionIsActive)
                                    {
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true;
                                        break fragment;
                                    }
        
                                    if (httpStreamerSession.getAndClearNotifyCreate())
                                        notifySessionCreate(httpStreamerSession, appInstance);
                                    
                                    notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, appInstance, smoothStreamingRequestContext);
                                    
                                    if (!httpStreamerSession.isAcceptSession())
                                    {
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true;
                                        break fragment;
                                    }                                
                                    
                                    if(httpStreamerSession.isRedirectSession())
                                    {
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(Base64.getChars(-66 - -4, "")+originURLStr+Base64.getChars(39 - 21, "")+httpStreamerSession.getSessionId()+Base64.getChars(487 / 70, "")+httpStreamerSession.getRedirectSessionURL());
                                        httpStreamerSession.doSessionRedirect(res);
                                        sentReply = true;
                                        break fragment;
                                    }
                                    
                                    if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
                                    {
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true;
                                        break fragment;
                                    }
                                    
                                    // Play range values start from the session and may be
                                    // overridden by the query; here get is used, so the map is
                                    // left unchanged.
                                    long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                                    long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
                                    long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();        
                                    String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
                            
                                    String ngrpStr = queryStrMap.get(ngrpQueryParameter);
                                    if (ngrpStr != null)
                                        vodTranscodeNGRP = ngrpStr;                                    
                                    
                                    String playStartStr = queryStrMap.get(playStartQueryParameter);
                                    if(playStartStr != null)
                                    {
                                        try{playStart = Long.parseLong(playStartStr);}catch(Exception e) {}
                                    }
                                    String playDurationStr = queryStrMap.get(playDurationQueryParameter);
                                    if(playDurationStr != null)
                                    {
                                        try{playDuration = Long.parseLong(playDurationStr);}catch(Exception e) {}
                                    }
                                    String playSeekStr = queryStrMap.get(playSeekQueryParameter);
                                    if(playSeekStr != null)
                                    {
                                        try{playSeek = Long.parseLong(playSeekStr);}catch(Exception e) {}
                                    }
                                    
                                    // fillSuccessful stays true except on the file path, where the
                                    // index reports whether the fragment was completely filled.
                                    PacketFragmentList fragmentList = null;
                                    boolean fillSuccessful = true;
                                    
                                    if (isDvr)
                                    {
                                        // DVR: only fragment types 9 and 8 are served; any other
                                        // type gives 404.
                                        boolean isMultiBitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

                                        int type = fragmentId.getFragmentType();
                                        if (type != 9 && type != 8)
                                            break fragment;

                                        // The start timecode is divided by 10000 to get the time
                                        // passed to the DVR lookups; for example 123450000 becomes
                                        // 12345.
                                        long uuidTimeTmp = fragmentId.getStartTimecode() / 10000L;
                                        // Single stream: fragments are fetched from the store by
                                        // time, using the version recorded on the session.
                                        if (!isMultiBitrate)
                                        {
                                            if (isRepeater)
                                                this.startDvrRepeat(smoothStreamerAppContext, streamNameParts.repeaterName);

                                            String streamName2Tmp = streamNameParts.resolvedName;
                                            IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                            if (dvrStreamManager == null)
                                            {
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(JSON.endsWith("", 32 - 22), JSON.endsWith("", 13 * 63), originURLStr, streamName2Tmp));
                                                break fragment;
                                            }

                                            String versionStr = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2Tmp);
                                            
                                            IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
                                            if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
                                            {
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(String.format(JSON.endsWith("", 35 * 53), Base64.getChars(33 - 14, ""), originURLStr, streamName2Tmp, versionStr));
                                                break fragment;
                                            }
                                            
                                            fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, type, uuidTimeTmp, fragmentId.isInfo());
                                        }
                                        else
                                        {
                                            // Multi-bitrate DVR needs the playlist stored on the
                                            // session by onManifest; without it the request gets
                                            // 404.
                                            SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
                                            if (smoothStreamingLivePlaylist == null)
                                                break fragment;
                                                                    
                                            // Type 8 always reads from the first playlist entry's
                                            // stream.
                                            if (type == 8)
                                            {
                                                SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);
                                                HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry.getStreamName());
                                                if (entryNameParts.resolvedName == null)
                                                    break fragment;

                                                if (isRepeater)
                                                    this.startDvrRepeat(smoothStreamerAppContext, entryNameParts.repeaterName);

                                                String streamName2Tmp = entryNameParts.resolvedName;
                                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                                if (dvrStreamManager == null)
                                                    break fragment;
                            
                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(this.getOrDetermineDvrStreamVersion(dvrStreamManager,httpStreamerSession,streamName2Tmp));
                                                if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
                                                    break fragment;
                
                                                // With a playlist alignment for the session, the
                                                // time is first turned into a playlist index and
                                                // fragments are fetched by index; without one they
                                                // are fetched by time.
                                                IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
                                                if (dvrMbrPlaylistAlignment != null)
                                                {
                                                    long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, type, uuidTimeTmp, dvrMbrPlaylistAlignment);
                                                    fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, type, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
                                                }
                                                else
                                                {
                                                    fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, type, uuidTimeTmp, fragmentId.isInfo());
                                                }
                                            }
                                            else if (type == 9)
                                            {
                                                // Type 9 uses the entry for the requested bitrate,
                                                // falling back to the first entry when the bitrate
                                                // is not in the playlist.
                                                SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
                                                if (entry == null)
                                                    entry = smoothStreamingLivePlaylist.get(0);
                                                
                                                HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry.getStreamName());
                                                if (entryNameParts.resolvedName == null)
                                                    break fragment;

                                                if (isRepeater)
                                                    this.startDvrRepeat(smoothStreamerAppContext, entryNameParts.repeaterName);

                                                String streamName2Tmp = entryNameParts.resolvedName;
                                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2Tmp, true);
                                                if (dvrStreamManager == null)
                                                    break fragment;
                            
                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(this.getOrDetermineDvrStreamVersion(dvrStreamManager,httpStreamerSession,streamName2Tmp));
                                                if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
                                                    break fragment;
                
                                                IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
                                                if (dvrMbrPlaylistAlignment != null)
                                                {
                                                    long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, type, uuidTimeTmp, dvrMbrPlaylistAlignment);
                                                    fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, type, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
                                                }
                                                else
                                                {
                                                    fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, type, uuidTimeTmp, fragmentId.isInfo());
                                                }

                                                // fall back to the first playlist entry
                                                if (fragmentList == null && entry.getIndex() > 0)
                                                {
                                                    // If nothing was found for a non-first entry, the
                                                    // same lookup is repeated against the first entry's
                                                    // stream.
                                                    SmoothStreamingLivePlaylistEntry entry2 = smoothStreamingLivePlaylist.get(0);
                                                    HTTPStreamerStreamNameParts baseNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry2.getStreamName());
                                                    if (baseNameParts.resolvedName == null)
                                                        break fragment;
                                                    
                                                    String baseStreamName = baseNameParts.resolvedName;
                                                    IDvrStreamManager baseDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, baseStreamName, true);
                                                    if (baseDvrStreamManager == null)
                                                        break fragment;
                                
                                                    IDvrStreamStore baseDvrStreamStore = baseDvrStreamManager.getStreamStore(this.getOrDetermineDvrStreamVersion(baseDvrStreamManager,httpStreamerSession,baseStreamName));
                                                    if (baseDvrStreamStore == null)
                                                        break fragment;
                                                    
                                                    IDvrMbrPlaylistAlignment baseDvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
                                                    if (baseDvrMbrPlaylistAlignment != null)
                                                    {
                                                        long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, baseDvrStreamStore, type, uuidTimeTmp, baseDvrMbrPlaylistAlignment);
                                                        fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, baseDvrStreamStore, type, playlistIndex, baseDvrMbrPlaylistAlignment, fragmentId.isInfo());
                                                    }
                                                    else
                                                    {
                                                        fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, baseDvrStreamStore, type, uuidTimeTmp, fragmentId.isInfo());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if(!isLive)
                                    {
                                        // Use Files
                                        IHTTPStreamerSmoothStreamerIndex httpMediaStreamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek,vodTranscodeNGRP);
                                        // Files: the index comes from the session with the current
                                        // play range and NGRP value; the fragment is looked up by
                                        // type, bitrate, start timecode and info flag.
                                        if(httpMediaStreamerIndex == null)
                                            break fragment;
                                        
                                        SmoothStreamerFileFragmentList smoothStreamerFileFragmentList =  httpMediaStreamerIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
                                        if(smoothStreamerFileFragmentList != null)
                                        {
                                            fragmentList = smoothStreamerFileFragmentList.fragmentList;
                                            // fillSuccessful is taken from the index result and
                                            // decides below whether a configured error status
                                            // replaces the fragment.
                                            fillSuccessful = smoothStreamerFileFragmentList.fillSuccessful;
                                            if (fragmentList != null)
                                            {
                                                ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId,fragmentList);
                                            }
                                        }                            
                                    }
                                    else
                                    {
                                        // Use Live Packetizer
                                        boolean isMultiBitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

                                        // Live: fragments come from packetizers looked up by
                                        // resolved stream name.
                                        MediaStreamMap mapStreams = appInstance.getStreams();
                                        
                                        // The key frame alignment tolerance from the streamer
                                        // context is passed to every live video fragment lookup.
                                        int keyFrameAlignmentTolerance = smoothStreamerAppContext.getKeyFrameAlignmentTolerance();
                                        
                                        if (isMultiBitrate)
                                        {
                                            // Multi-bitrate live uses the playlist stored on the
                                            // session by onManifest, with the same entry choice as
                                            // DVR: the first entry for type 8, the bitrate's entry
                                            // or the first for type 9.
                                            SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
                                            if (smoothStreamingLivePlaylist == null)
                                                break fragment;

                                            if (fragmentId.getFragmentType() == 8)
                                            {
                                                SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);
                                                HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry.getStreamName());
                                                if (entryNameParts.resolvedName == null)
                                                    break fragment;
                                                
                                                ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizerLocal == null)
                                                    break fragment;
                                                
                                                LiveStreamPacketizerSmoothStreaming livestreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal;
                                                
                                                // When no audio fragment is ready,
                                                // isReadAheadTimecodeAudio is called with the
                                                // requested timecode; its result is not used here.
                                                fragmentList = livestreamPacketizerSS.getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
                                                if(fragmentList == null)
                                                {
                                                    livestreamPacketizerSS.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
                                                }
                                            }
                                            else if (fragmentId.getFragmentType() == 9)
                                            {
                                                SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
                                                if (entry == null)
                                                    entry = smoothStreamingLivePlaylist.get(0);
                                                HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry.getStreamName());
                                                if (entryNameParts.resolvedName == null)
                                                    break fragment;
                                                
                                                ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizerLocal == null)
                                                    break fragment;
                                                
                                                LiveStreamPacketizerSmoothStreaming livestreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal;
                                                
                                                fragmentList = livestreamPacketizerSS.getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(), keyFrameAlignmentTolerance);
                                                // A video miss on a non-first entry retries the
                                                // first entry's packetizer before falling back to
                                                // the read-ahead call.
                                                if(fragmentList == null && entry.getIndex() > 0)
                                                {
                                                    SmoothStreamingLivePlaylistEntry entry2 = smoothStreamingLivePlaylist.get(0);
                                                    HTTPStreamerStreamNameParts baseNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, entry2.getStreamName());
                                                    if (baseNameParts.resolvedName == null)
                                                        break fragment;
                                                        
                                                    ILiveStreamPacketizer liveStreamPacketizerLocal2 = mapStreams.getLiveStreamPacketizer(baseNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizerLocal2 == null)
                                                        break fragment;
                                                        
                                                    LiveStreamPacketizerSmoothStreaming livestreamPacketizerSS2 = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal2;
                                                    
                                                    fragmentList = livestreamPacketizerSS2.getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(), keyFrameAlignmentTolerance);
                                                    if (fragmentList == null)
                                                    {
                                                        livestreamPacketizerSS2.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
                                                    }
                                                }
                                                else if(fragmentList == null)
                                                {                                                    
                                                    livestreamPacketizerSS.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Single live stream: a missing packetizer is logged
                                            // and answered 404.
                                            ILiveStreamPacketizer liveStreamPacketizerLocal = mapStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                            if(liveStreamPacketizerLocal == null)
                                            {
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 3 * 11)+originURLStr+Base64.getChars(13 * 11, "")+super.liveStreamPacketizer);
                                                break fragment;
                                            }
    
                                            // Type 9 reads video with the alignment tolerance and
                                            // type 8 reads audio; other types leave fragmentList
                                            // null and the request is handled as not ready.
                                            if (fragmentId.getFragmentType() == 9)
                                            {
                                                fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),keyFrameAlignmentTolerance);
                                                if(fragmentList == null)
                                                {
                                                    ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
                                                }
                                            }
                                            else if (fragmentId.getFragmentType() == 8)
                                            {
                                                fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
                                                if(fragmentList == null)
                                                {
                                                    ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
                                                }
                                            }
                                        }
                                        
                                        ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logLiveFragment(fragmentId, fragmentList);
                                    }
                                    
                                    // No fragment: if the context says to respond immediately, its
                                    // configured status is sent with 4xx headers; otherwise the
                                    // request is parked and service() retries it until it is found
                                    // or requestTimeout passes.
                                    if (fragmentList == null)
                                    {
                                        if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(Base64.getChars(20 - -50, "")+originURLStr+"");
                                        
                                        if (((HTTPStreamerApplicationContextSmoothStreamer)appContext).isRespondImmediatelyOnReadAheadFragmentNotReady())
                                        {
                                            res.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer)appContext).getReadAheadFragmentNotReadyStatus());
                                            setHTTPResponseHeader4xx(res, appContext);
                                            sentReply = true;
                                        }
                                        else
                                        {
                                            pendingRequest = true;
                                        }
                                    }
                                    else
                                    {
                                        int statusCode;
                                        // statusCode is assigned inside the condition; a
                                        // configured value of zero or less means incomplete
                                        // fragments are sent anyway.
                                        if (!fillSuccessful && ((statusCode = appContext.getResponseOnIncompleteChunk()) > 0))
                                        {
                                            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(-13 - 60, "")+originURLStr+Base64.getChars(7 - 45, "")+statusCode);
                                            res.setResponseCode(statusCode);
                                            setHTTPResponseHeader4xx(res, appContext);
                                            sentReply = true;
                                        }
                                        else
                                        {
                                            // The play event is logged once per session;
                                            // checkAndSetPlayLogged reports whether it had already
                                            // been logged and marks it.
                                            if (!httpStreamerSession.checkAndSetPlayLogged())
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(null, httpStreamerSession.getStream(), Base64.getChars(52 + 89, ""), "", 200, httpStreamerSession.getStreamName());
                                            
                                            if (httpStreamerSession != null)
                                            {
                                                httpStreamerSession.addUserHTTPHeaders(res);
                                            }

                                            // Two headers take the context's media chunk cache
                                            // control value and one takes getHTTPDate.
                                            res.setHeader(JSON.endsWith("", 110 - 35),"");
                                            res.setHeader(JSON.endsWith("", -28 - 19),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
                                            res.setHeader(JSON.endsWith("", -66 - -29),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
                                            res.setHeader(Base64.getChars(39 - 15, ""),getHTTPDate());
                                            
                                            // The fragment list's byte pieces are written with any
                                            // byte range applied; the returned count feeds both
                                            // the stream's and the session's I/O counters.
                                            len = setResponseBody(fragmentList.getFragments(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
                                            
                                            if (debugLog)
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(JSON.endsWith("", 268 / 51)+len);
                                            
                                            if (httpStreamerSession != null)
                                            {
                                                IMediaStream mediaStream = httpStreamerSession.getStream();
                                                if(mediaStream != null)
                                                    mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1L);
                                                httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(len+res.getHeaderSize(), 1L);
                                            }
                                            if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(Base64.getChars(119 + 87, "")+originURLStr+JSON.endsWith("", 37 - 56)+len);
                                            sentReply = true;
                                            
                                            // The tracker entry for this start timecode is
                                            // removed, so only unanswered requests stay listed.
                                            if(this.debugSessions != null)
                                            {
                                                synchronized(this.debugSessions)
                                                {
                                                    if (debugRequest != null)
                                                        debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
            catch(Exception e) 
            {
                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(Base64.getChars(-36 - -61, ""),e);
            }
        }
                        
        // Same final decision as in onManifest: park when pending, otherwise 404 unless a reply
        // was written.
        if (!sentReply)
        {
            if(pendingRequest)
            {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());                    
            }
            else
            {
                res.setResponseCode(404);
                setHTTPResponseHeader4xx(res, appContext);
            }
        }
    }

    /**
     * Serves one data fragment. It parses and validates like onISMVData but uses an if-else chain
     * instead of a labelled break, and only live non-DVR streams produce data: for DVR or
     * file-based streams nothing is written and the request ends with 404. A data packet not yet
     * available parks the request for retry.
     */
    public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        boolean sentReply = false;
        boolean pendingRequest = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(51 * 43, ""));
        
        IHTTPStreamerApplicationContext appContext = null;
        HTTPStreamerSmoothStreamingRequestContext smoothStreamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
        // Request type 23 is passed to the module hook.
        smoothStreamingRequestContext.setRequestType(23);
        smoothStreamingRequestContext.setRequest(req);

        try
        {
            String originURLStr = req.getHeader(Base64.getChars(1 + 19, ""));
            if (originURLStr != null)
            {
                originURLStr = HTTPStreamerUtils.urlDecode(originURLStr);

                SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(originURLStr,true);
                String appName                 = smoothStreamingURL.getAppName();
                String appInstanceName         = smoothStreamingURL.getAppInstanceName();
                String streamName              = smoothStreamingURL.getStreamName();         
                String queryStr                = smoothStreamingURL.getQueryStr();
                
                Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
                
                appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);

                if (appContext == null)
                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 138 / 34)+originURLStr+JSON.endsWith("", 117 - 33)+appName+""+appInstanceName);
                else
                {
                    HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
                    if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                        smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
                    
                    IApplicationInstance appInstance = appContext.getAppInstance();
                    this.setThreadContext(appInstance);
                      
                    String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
                
                    boolean isLive = this.isLive(appInstance);
                    boolean isRepeater = this.isRepeater(appInstance);
                    boolean isDvr = this.isDvr(appInstance, queryStrMap);
                    
                    String dvrId = this.determineDvrId(isDvr,isRepeater);
                    
                    // A URL that does not parse as a fragment is logged and answered 404.
                    SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(originURLStr);
                    if(fragmentId == null)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(5 * 45, "")+originURLStr+"");
                    }
                    else
                    {
                        DebugSession debugSession = null;
                        DebugRequest debugRequest = null;
                        if(this.debugSessions != null)
                        {
                            synchronized(this.debugSessions)
                            {
                                debugSession = this.debugSessions.get(fragmentId.getSessionId());
                                if(debugSession == null)
                                {
                                    debugSession = new DebugSession();
                                    debugSession.sessionId = fragmentId.getSessionId();
                                    this.debugSessions.put(debugSession.sessionId, debugSession);
                                }

                                debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
                                if(debugRequest == null)
                                {
                                    debugRequest = new DebugRequest();
                                    debugRequest.fragmentType = fragmentId.getFragmentType();
                                    debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
                                    debugSession.requests.put(debugRequest.startTimecode, debugRequest);
                                }
                            }
                        }
                        
                        // The session id from the fragment URL is used to find the session.
                        String tmpSessionId = fragmentId.getSessionId();
                        
                        // periodic license check for HTTP origin mode
                        boolean isHTTPOrigin = appContext.isHTTPOriginOn();
                        if(isHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0L || ((now - super.lastHTTPOriginLicenseCheck) > 5000L)))
                        {
                            super.lastHTTPOriginLicenseCheck = now;
                            try
                            {                        
                                String key = (String) MediaStreamBase.sinfo.get("");
                                String lpk = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
        
                                if (lpk.indexOf(JSON.endsWith("", 35 * 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lpk.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(708 / 205, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            }
                            catch (Exception e)
                            {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        HTTPSessionGetResponse getResponse = this.getOrCreateSession(req, this, appContext, tmpSessionId, streamDomainStr, isHTTPOrigin, isDvr, now);
                        IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
                        boolean newSession = getResponse.didCreate;

                        HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, streamName);
                        if (streamNameParts.resolvedName != null)
                        {
                            if (newSession)
                            {
                                httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                            }
                            
                            // A session first created here gets DVR info with only the instance
                            // and DVR id.
                            if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
                            {
                                DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);                            
                                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
                            }
                            
                            int len = 0;
                            
                            if (httpStreamerSession != null)
                            {
                                boolean acceptSession = false;
                                boolean sessionIsActive = false;
                                if (httpStreamerSession != null)
                                {
                                    HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.getChars(98 - 86, ""), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
                                    acceptSession = httpStreamerSessionValid.isValidated;
                                    sessionIsActive = httpStreamerSessionValid.isActive;
                                
                                    httpStreamerSession.getSessionType();
                                
                                    httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
                                }
                                
                                // Each rejection writes 403 with 4xx headers and sets sentReply;
                                // the checks run in the same order as in the other handlers.
                                if (!acceptSession)
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", -19 - 36)+originURLStr+JSON.endsWith("", 76 + 24));
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;    
                                }
                                else if(!sessionIsActive)
                                {
                                    res.setResponseCode(403);
                                    setHTTPResponseHeader4xx(res, appContext);
                                    sentReply = true;
                                }
                                else
                                {
                                    if (httpStreamerSession.getAndClearNotifyCreate())
                                        notifySessionCreate(httpStreamerSession, appInstance);
                                    
                                    notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, appInstance, smoothStreamingRequestContext);
                                    
                                    if (!httpStreamerSession.isAcceptSession())
                                    {
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true;
                                    }
                                    else if(httpStreamerSession.isRedirectSession())
                                    {
                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(Base64.getChars(23 * 11, "")+originURLStr+Base64.getChars(45 * 3, "")+httpStreamerSession.getSessionId()+JSON.endsWith("", 8 - 29)+httpStreamerSession.getRedirectSessionURL());
                                        httpStreamerSession.doSessionRedirect(res);
                                        sentReply = true;
                                    }
                                    else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
                                    {
                                        res.setResponseCode(403);
                                        setHTTPResponseHeader4xx(res, appContext);
                                        sentReply = true; 
                                    }
                                    else if (!isDvr && isLive)
                                    {
                                        // The data packet comes from the stream's packetizer by
                                        // start timecode and info flag; a missing packetizer is
                                        // only logged and gives 404.
                                        ILiveStreamPacketizer liveStreamPacketizerLocal = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                        if (liveStreamPacketizerLocal == null)
                                        {
                                            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 41 * 53)+originURLStr+Base64.getChars(37 - 1, "")+super.liveStreamPacketizer);
                                        }
                                        else
                                        {
                                            byte[] fragmentBytes = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerLocal).getDataPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
                                            // No packet yet: the request is parked, without the
                                            // immediate-response option the media fragment handler
                                            // has.
                                            if(fragmentBytes == null)
                                            {
                                                if(HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(JSON.endsWith("", 49 + 42)+originURLStr+"");
                                                pendingRequest = true;
                                            }
                                            else
                                            {
                                                if (!httpStreamerSession.checkAndSetPlayLogged())
                                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(null, httpStreamerSession.getStream(), Base64.getChars(894 / 156, ""), "", 200, httpStreamerSession.getStreamName());
                                                
                                                if (httpStreamerSession != null)
                                                {
                                                    httpStreamerSession.addUserHTTPHeaders(res);
                                                }

                                                if (!httpStreamerSession.checkAndSetPlayLogged())
                                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(null, httpStreamerSession.getStream(), Base64.getChars(19 * 59, ""), "", 200, httpStreamerSession.getStreamName());
                                                
                                                if (httpStreamerSession != null)
                                                {
                                                    httpStreamerSession.addUserHTTPHeaders(res);
                                                }

                                                // Two headers take the context's data chunk cache
                                                // control value and one takes getHTTPDate.
                                                res.setHeader(Base64.getChars(-1 - -29, ""),"");
                                                res.setHeader(JSON.endsWith("", 55 * 49),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
                                                res.setHeader(JSON.endsWith("", 41 * 25),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
                                                res.setHeader(JSON.endsWith("", 49 * 3),getHTTPDate());

                                                // The packet bytes are written with any byte range
                                                // applied; no I/O counters are updated for data
                                                // fragments.
                                                setResponseBody(fragmentBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
                                                sentReply = true;
                                                
                                                if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(Base64.getChars(23 + 91, "")+originURLStr+Base64.getChars(620 / 192, "")+fragmentBytes.length);
                                                sentReply = true;
                                                
                                                // Removes the tracker entry once the packet was
                                                // sent.
                                                if(this.debugSessions != null)
                                                {
                                                    synchronized(this.debugSessions)
                                                    {
                                                        if (debugRequest != null)
                                                            debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
            }
        }
        catch(Exception e) 
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(Base64.getChars(13 * 25, ""),e);
        }
                        
        // Same final decision as in the other handlers.
        if (!sentReply)
        {
            if(pendingRequest)
            {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());                    
            }
            else
            {
                res.setResponseCode(404);
                setHTTPResponseHeader4xx(res, appContext);
            }
        }
    }

    /**
     * Receives an upload sent with chunked transfer encoding, one message at a time. The message
     * carrying HTTP headers finds or creates the session and validates it; later messages reuse
     * the first HTTP session attached to the connection. Body bytes are parsed as chunks of a
     * hexadecimal length line, CRLF, data and CRLF, with state and leftover bytes kept in a
     * PublishData object on the session so a chunk may span messages. A zero-length chunk ends the
     * upload with 200.
     */
    public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        System.out.println(JSON.endsWith("", 714 / 119));
        
        // headerLen takes the message's content length, used as the number of body bytes to read;
        // dataOffset is its header length, and a positive value marks the message carrying the
        // request headers.
        int headerLen = request.getContentLength();
        int dataOffset = request.getHeaderLength();
        ByteBuffer messageBuffer = request.getBody();
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(53 + 66, ""));
        IHTTPStreamerSession httpStreamerSession = null;

        // Only the message carrying headers resolves and validates the session; its 403 or
        // redirect replies go into the response but do not stop the body parsing below.
        if (dataOffset > 0)
        {    
            HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

            String originURLStr = httpStreamerRequest.getHeader(Base64.getChars(23 * 51, ""));
            if (originURLStr != null)
            {
                System.out.println(Base64.getChars(11 * 33, "")+originURLStr);

                // The URL is cut at the first occurrence of a marker, compared case-insensitively;
                // if the marker is missing, indexOf gives -1, substring throws, and serviceMsg
                // logs the exception.
                String urlStr = originURLStr.substring(0,originURLStr.toLowerCase().indexOf(JSON.endsWith("", 57 - -37)));
                
                SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(urlStr,false);
                String appName                 = smoothStreamingURL.getAppName();
                String appInstanceName         = smoothStreamingURL.getAppInstanceName();
                String streamName              = smoothStreamingURL.getStreamName();                
                String queryStr                = smoothStreamingURL.getQueryStr();
                
                HTTPUtils.splitQueryStr(queryStr);                
                System.out.println(JSON.endsWith("", 389 / 96)+appName+""+appInstanceName+JSON.endsWith("", 49 * 17)+streamName);
                IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
                
                if (appContext == null)
                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(44 + 68, "")+originURLStr+JSON.endsWith("", 27 - 18)+appName+""+appInstanceName);
                else
                {
                    HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
                    if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                        smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

                    IApplicationInstance appInstance = appContext.getAppInstance();
                    this.setThreadContext(appInstance);
                      
                    // Uploads use a session id from a fixed value, so every upload on this adapter
                    // looks up the same session id.
                    String httpSessionId = Base64.getChars(-50 - 26, "");
                    String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
                        
                    // Uploads are always handled as live, non-DVR, non-repeater and not HTTP
                    // origin.
                    boolean isHTTPOrigin = false;
                    boolean isDvr = false;
                    boolean isRepeater = false;
                    boolean isLive = true;
                    
                    HTTPSessionGetResponse getResponse = this.getOrCreateSession(httpStreamerRequest, this, appContext, httpSessionId, streamDomainStr, isHTTPOrigin, isDvr, now);
                    httpStreamerSession = getResponse.httpStreamerSession;
                    boolean newSession = getResponse.didCreate;
                    
                    if (httpStreamerSession != null)
                    {
                        // Unlike the playback handlers, the session itself is passed to
                        // resolveStreamName.
                        HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamName);
                        if (streamNameParts.resolvedName != null)
                        {
                            if (newSession)
                            {
                                httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                            }                            
                            
                            boolean acceptSession = false;
                            boolean sessionIsActive = false;
                            if (httpStreamerSession != null)
                            {
                                HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.endsWith("", -20 - -54), httpStreamerSession, httpStreamerRequest.getRemoteAddr(), now, isDvr, isLive);
                                acceptSession = httpStreamerSessionValid.isValidated;
                                sessionIsActive = httpStreamerSessionValid.isActive;
                                httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
                            }

                            if (!acceptSession)
                            {
                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(Base64.getChars(-14 - 41, "")+originURLStr+JSON.endsWith("", 1244 / 196));
                                response.setResponseCode(403);
                                setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
                            }
                            else if (!sessionIsActive)
                            {
                                response.setResponseCode(403);
                                setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
                            }
                            else
                            {
                                if (httpStreamerSession.getAndClearNotifyCreate())
                                    notifySessionCreate(httpStreamerSession, appInstance);
                                
                                HTTPStreamerSmoothStreamingRequestContext smoothStreamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
                                smoothStreamingRequestContext.setRequest(httpStreamerRequest);
                                notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, appInstance, smoothStreamingRequestContext);
                                
                                if (!httpStreamerSession.isAcceptSession())
                                {
                                    response.setResponseCode(403);
                                    setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
                                }  
                                else if(httpStreamerSession.isRedirectSession())
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).info(Base64.getChars(47 + 27, "")+originURLStr+JSON.endsWith("", 71 - 44)+httpStreamerSession.getSessionId()+JSON.endsWith("", 53 * 13)+httpStreamerSession.getRedirectSessionURL());
                                    httpStreamerSession.doSessionRedirect(httpStreamerResponse);
                                }
                                else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
                                {
                                    response.setResponseCode(403);
                                    setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
                                }
                                else
                                {
                                    httpStreamerSession.touch(now);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Messages without headers continue an upload in progress: the session is the first
            // element the connection's HTTP session set yields, or none if the set is empty.
            Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
            if (httpSessions.size() > 0)
            {
                Iterator<IHTTPStreamerSession> it = httpSessions.iterator();
                if (it.hasNext())
                {
                    httpStreamerSession = it.next();
                }
            }
        }
        
        // Initial size of the per-upload chunk buffer, 24576 bytes; larger chunks grow it below.
        int chunkSize = 1024*24;
        // Nothing is parsed without a session or when the message carries no body bytes.
        if (httpStreamerSession != null && headerLen > 0)
        {
            HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer)httpStreamerSession;

            // Per-upload parse state, kept on the session between messages: the current chunk's
            // buffer, bytes filled and declared length, a failure flag that stops further parsing,
            // bytes left over from the previous message, the body offset for the first message and
            // the count of completed chunks.
            class PublishData
            {
                byte[] buffer = null;
                int filledLength = 0;
                int chunkLength = 0;
                boolean failed = false;
                byte[] pendingBytes = null;
                int bodyOffset = 0;
                RandomAccessFile randomAccessFile = null;
                String tempFilePath = JSON.endsWith("", 19 * 53);
                int chunkCount = 0;
            }
            
            // The stored object is cast back to this local class; it is only stored by this
            // method.
            PublishData publishData = (PublishData) httpStreamerSessionSmoothStreamer.getPublishData();
            if (publishData == null)
            {
                publishData = new PublishData();
                // The first message starts reading its body after the header block; later messages
                // read from the start of their buffer.
                publishData.bodyOffset = dataOffset;
                httpStreamerSessionSmoothStreamer.setPublishData(publishData);
                try
                {
                    // Any file already at the temporary path is deleted when a new upload starts;
                    // errors there are ignored.
                    File file = new File(publishData.tempFilePath);
                    if(file.exists())
                        file.delete();
                }
                catch(Exception e)
                {
                }
            }

            // Once a chunk length failed to parse, every later message for this upload is ignored.
            if (!publishData.failed)
            {
                // The work buffer is the leftover bytes from the previous message followed by this
                // message's body bytes. Example: 3 leftover bytes and a 100-byte body give 103
                // bytes, leftovers first.
                byte[] buffer = new byte[(publishData.pendingBytes == null ? 0 : publishData.pendingBytes.length)+headerLen];
                int bufferOffset = 0;
                
                if(publishData.pendingBytes != null)
                {
                    System.arraycopy(publishData.pendingBytes, 0, buffer, bufferOffset, publishData.pendingBytes.length);
                    bufferOffset += publishData.pendingBytes.length;
                    publishData.pendingBytes = null;
                }
                
                // bodyOffset is used once and then reset to 0.
                messageBuffer.position(publishData.bodyOffset);
                publishData.bodyOffset = 0;
                messageBuffer.get(buffer,bufferOffset,(buffer.length-bufferOffset));
                
                if(buffer.length > 0)
                {
                    // Loops until the work buffer is consumed or a chunk length line is
                    // incomplete.
                    int currentPos = 0;
                    do
                    {
                        // parse the next chunk header: hex length terminated by CRLF
                        if (publishData.buffer == null || publishData.chunkLength <= 0)
                        {
                            // No chunk in progress: look for the CRLF that ends the next length
                            // line. The search starts at offset 1 because a length line needs at
                            // least one digit before its CRLF.
                            int remainingLen = buffer.length-currentPos;
                            int chunkLen = -1;
                            int i = 1;
                            while(i < (remainingLen-1))
                            {
                                if(buffer[currentPos+i+0] != '\r' || buffer[currentPos+i+1] != '\n')
                                {
                                    i++;
                                    continue;
                                }

                                try
                                {
                                    String chunkLenStr;
                                    // A CRLF left from the end of the previous chunk's data is
                                    // skipped. Example: bytes CR LF '1' 'a' CR LF find the line
                                    // end at i=4, giving the text 1a, a length of 26, and the read
                                    // position advances by 6. Without the leading CRLF, '1' 'a' CR
                                    // LF ends at i=2 and advances by 4.
                                    if(i > 2 && buffer[currentPos+0] == '\r' && buffer[currentPos+1] == '\n')
                                        chunkLenStr = new String(buffer, currentPos+2, i-2);
                                    else
                                        chunkLenStr = new String(buffer, currentPos, i);
                                    
                                    System.out.println(JSON.endsWith("", 14 + 26)+chunkLenStr);
                                    // Parsed as hexadecimal; anything else marks the upload
                                    // failed.
                                    chunkLen = Integer.parseInt(chunkLenStr, 16);
                                    System.out.println(JSON.endsWith("", 4 - -16)+chunkLen);
                                }
                                catch(Exception e)
                                {
                                    chunkLen = -1;
                                    publishData.failed = true;                                    
                                    System.out.println(Base64.getChars(36 - 9, "")+BufferUtils.encodeHexString(buffer, currentPos, i));
                                }
                                
                                // A zero length ends the upload only if a second CRLF follows
                                // directly; otherwise it counts as incomplete and waits for more
                                // bytes.
                                if(chunkLen == 0)
                                {
                                    System.out.println(JSON.endsWith("", 40 - 48)+i+""+remainingLen);

                                    if (i >= (remainingLen-3) || buffer[currentPos+i+2] != '\r' || buffer[currentPos+i+3] != '\n')
                                        chunkLen = -1;

                                    System.out.println(JSON.endsWith("", 844 / 213)+chunkLen);
                                    
                                    if(chunkLen == 0)
                                    {
                                        // For the terminator '0' CR LF CR LF the line end is at
                                        // i=1 and the position moves by i+4=5 bytes; the response
                                        // becomes 200 with three headers set and three removed.
                                        currentPos = currentPos + (i+4);
                                        response.setResponseCode(200);
                                        response.setHeader(JSON.endsWith("", -19 - 18),"");
                                        response.setHeader(Base64.getChars(9 * 47, ""),"");
                                        response.setHeader(Base64.getChars(17 * 47, ""),getHTTPDate());
                                        
                                        response.removeHeader(Base64.getChars(1210 / 203, ""));
                                        response.removeHeader(Base64.getChars(-11 - 58, ""));
                                        response.removeHeader(Base64.getChars(870 / 130, ""));
                                        
                                        System.out.println(Base64.getChars(672 / 108, ""));
                                    }
                                }
                                else if(chunkLen > 0)
                                {
                                    // A positive length moves past the length line and its CRLF;
                                    // the chunk buffer is created on first use and reused for
                                    // later chunks.
                                    currentPos = currentPos + (i+2);
                                    publishData.chunkLength = chunkLen;
                                    
                                    if(publishData.buffer == null)
                                    {
                                        publishData.buffer = new byte[chunkSize];
                                    }
                                }
                                
                                // The search stops at the first CRLF found, whatever it parsed to.
                                break;
                            }
                            // No usable length with more than 12 bytes remaining marks the upload
                            // failed; with 12 or fewer the bytes are kept for the next message as
                            // a possibly partial length line.
                            if(remainingLen > 12 && chunkLen < 0)
                            {
                                publishData.failed = true;
                                System.out.println(Base64.getChars(180 / 41, ""));
                            }
                        }
                        
                        // No chunk in progress here means the length line was incomplete or the
                        // terminator was reached; the loop ends and the rest becomes leftover.
                        if (publishData.buffer == null || publishData.chunkLength <= 0)
                            break;

                        // Copies as much of the chunk as this buffer holds: the remaining chunk
                        // bytes, capped by the unread bytes.
                        int remLen = publishData.chunkLength-publishData.filledLength;
                        if(remLen > (buffer.length-currentPos))
                            remLen = (buffer.length-currentPos);

                        // grow the chunk buffer as data arrives, up to the declared chunk length
                        int requiredLen = publishData.filledLength + remLen;
                        // The chunk buffer grows to at least what is needed, doubling when that is
                        // larger, but never past the chunk's declared length. Example: a
                        // 100000-byte chunk with 20000 filled in a 24576-byte buffer and 10000
                        // more arriving needs 30000, so it grows to 49152; a 28000-byte chunk
                        // would grow only to 28000.
                        if (requiredLen > publishData.buffer.length)
                        {
                            long grownLen = Math.max((long)requiredLen, (long)publishData.buffer.length * 2L);
                            // The growth is computed in long, so doubling a large buffer cannot
                            // overflow int before the cap is applied.
                            int newLen = (int)Math.min((long)publishData.chunkLength, grownLen);
                            publishData.buffer = Arrays.copyOf(publishData.buffer, newLen);
                        }
                        
                        System.arraycopy(buffer, currentPos, publishData.buffer, publishData.filledLength, remLen);
                        publishData.filledLength += remLen;
                        currentPos += remLen;
                        
                        // A full chunk is processed and the counters reset, keeping the buffer for
                        // the next chunk.
                        if (publishData.filledLength >= publishData.chunkLength)
                        {                                            
                            System.out.println(Base64.getChars(49 * 39, "")+publishData.chunkLength);

                            // Only the first complete chunk is parsed, through an in-memory reader
                            // over exactly chunkLength bytes of the buffer; parse errors are
                            // logged and the upload continues.
                            if (publishData.chunkCount == 0)
                            {                                            
                                int bufLen = 8192;
                                boolean audioEnabled = true;
                                boolean videoEnabled = true;
                                IRandomAccessReader indexReader = null;
                                // The parse context asks for both audio and video tracks, with an
                                // 8192-byte index buffer and no separate index reader.
                                QTParseContext contextNew = new QTParseContext();
                                contextNew.setClientId(1234);
                                contextNew.setIndexBufferSize(bufLen);
                                contextNew.setParseAudioTrack(audioEnabled);
                                contextNew.setParseVideoTrack(videoEnabled);
                                contextNew.setIndexFilePtr(indexReader);
                                try
                                {
                                    IRandomAccessReader randomAccessReader = new MemoryRandomAccessReader(publishData.buffer, 0, publishData.chunkLength);
                                    randomAccessReader.init(null, null, "", "", "");

                                    QTUtils.parseQTMediaContainer(randomAccessReader, randomAccessReader.length(), contextNew);
                                }
                                catch(Exception e)
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(JSON.endsWith("", 57 * 7),e);
                                }
                            }

                            publishData.chunkLength = 0;
                            publishData.filledLength = 0;
                            publishData.chunkCount++;
                        }

                        System.out.println(Base64.getChars(230 / 48, "")+currentPos+JSON.endsWith("", 62 + 43)+buffer.length+""+(buffer.length-currentPos));
                    }
                    while(currentPos < buffer.length);
                    
                    // keep unconsumed bytes for the next chunked message
                    if(currentPos < buffer.length)
                    {
                        // Bytes not consumed, such as a partial length line, are saved and placed
                        // in front of the next message's body.
                        publishData.pendingBytes = new byte[buffer.length-currentPos];
                        System.arraycopy(buffer, currentPos, publishData.pendingBytes, 0, publishData.pendingBytes.length);
                    }
                    return;
                }
            }
        }
    }
     
    /**
     * Handles upload control requests that are not chunked. It prints header and body bytes,
     * resolves the application context from the URL in a request header, then answers by the end
     * of that URL: 200 with headers for the first suffix, 404 for the second and 400 for the
     * third. Any other URL, a missing header or context, or a URL without the cut marker ends with
     * 404 from the final block.
     */
    public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        boolean sentReply = false;
        boolean pendingRequest = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(204 / 56, ""));
        
        IHTTPStreamerApplicationContext appContext = null;
        
        System.out.println(Base64.getChars(740 / 167, ""));
        // The raw header and body bytes are printed to standard output, formatted by DebugUtils.
        byte[] headerBuffer = req.getHeaderBytes();
        if (headerBuffer != null)
        {
            System.out.println(JSON.endsWith("", 21 - -29)+headerBuffer.length+JSON.endsWith("", 15 * 41)+DebugUtils.formatBytes(headerBuffer));
        }        
        byte[] contentBuffer = req.getMsgBytes();
        if (contentBuffer != null)
        {
            System.out.println(JSON.endsWith("", 64 + 95)+contentBuffer.length+Base64.getChars(808 / 234, "")+DebugUtils.formatBytes(contentBuffer));
        }
        try
        {
            String originURLStr = req.getHeader(JSON.endsWith("", 61 + 107));
            if (originURLStr != null)
            {
                originURLStr = HTTPStreamerUtils.urlDecode(originURLStr);
                
                if (HTTPStreamerAdapterSmoothStreamer.doDebug) System.out.println(JSON.endsWith("", 69 - 19)+originURLStr);

                // As in onPublishChunked, a missing marker makes substring throw; the exception is
                // logged and the request gets 404.
                String urlStr = originURLStr.substring(0,originURLStr.toLowerCase().indexOf(Base64.getChars(57 * 33, "")));
                
                SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(urlStr,false);
                String appName                 = smoothStreamingURL.getAppName();
                String appInstanceName         = smoothStreamingURL.getAppInstanceName();
                String streamName              = smoothStreamingURL.getStreamName();                
                
                Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
                
                System.out.println(Base64.getChars(68 - 13, "")+appName+""+appInstanceName);
                appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
                
                if (appContext == null)
                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).warn(JSON.endsWith("", 796 / 231)+originURLStr+Base64.getChars(8 - 31, "")+appName+""+appInstanceName);
                else
                {
                    HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
                    if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
                        smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
                    
                    IApplicationInstance appInstance = appContext.getAppInstance();
                    this.setThreadContext(appInstance);
                      
                    this.getStreamDomainStr(appInstance, streamName);
                    this.isLive(appInstance);
                    this.isRepeater(appInstance);
                    this.isDvr(appInstance, queryStrMap);
    
                    long contentLength = req.getContentLength();
                    System.out.println(Base64.getChars(51 - -35, "")+contentLength);
                    System.out.println(JSON.endsWith("", 61 + 66)+originURLStr);
                    
                    // The 200 answer sets three headers and removes two without setting a body;
                    // sentReply then prevents the final 404.
                    if (originURLStr.endsWith(Base64.getChars(8 - 28, "")))
                    {
                        res.setHeader(JSON.endsWith("", 29 * 63),"");
                        res.setHeader(Base64.getChars(615 / 88, ""),"");
                        res.setHeader(JSON.endsWith("", 59 * 25),getHTTPDate());                                    
                        res.removeHeader(Base64.getChars(-31 - -28, ""));
                        res.removeHeader(JSON.endsWith("", -53 - 20));
                        res.setResponseCode(200);                            
                        sentReply = true;
                        
                        System.out.println(Base64.getChars(46 - 29, ""));
                    }
                    else if (originURLStr.endsWith(Base64.getChars(642 / 169, "")))
                    {
                        res.setHeader(JSON.endsWith("", 292 / 50),"");
                        res.setHeader(JSON.endsWith("", 1223 / 191),"");
                        res.setHeader(Base64.getChars(38 - 36, ""),getHTTPDate());                                    
                        res.removeHeader(Base64.getChars(-65 - 54, ""));
                        res.removeHeader(Base64.getChars(674 / 157, ""));
                        res.setResponseCode(404);
                        setHTTPResponseHeader4xx(res, appContext);
                        sentReply = true;
                        
                        System.out.println(Base64.getChars(1580 / 243, ""));
                    }
                    else if (originURLStr.endsWith(Base64.getChars(458 / 132, "")))
                    {
                        res.setHeader(Base64.getChars(21 - -35, ""),"");
                        res.setHeader(Base64.getChars(32 - 43, ""),"");
                        res.setHeader(JSON.endsWith("", -3 + 42),getHTTPDate());                                    
                        res.removeHeader(Base64.getChars(-22 - 8, ""));
                        res.removeHeader(JSON.endsWith("", 376 / 75));
                        res.setResponseCode(400);
                        setHTTPResponseHeader4xx(res, appContext);
                        sentReply = true;
                        
                        System.out.println(JSON.endsWith("", 5 * 59));
                    }
                }
            }
        }
        catch(Exception e) 
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(JSON.endsWith("", 29 * 9),e);
        }
        
        // pendingRequest is not set anywhere in this method, so an unanswered request here always
        // gets 404.
        if (!sentReply) 
        {
            if(pendingRequest)
            {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());                    
            }
            else
            {
                res.setResponseCode(404);
                setHTTPResponseHeader4xx(res, appContext);
            }
        }              
    }

    /**
     * Factory method for IHTTPSessionFactory; the handlers cast sessions to
     * HTTPStreamerSessionSmoothStreamer, which holds the live playlist, file index and upload
     * state they use.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionSmoothStreamer();
    }
    
    /**
     * Calls the application's module hook for this adapter's requests first, logging any exception
     * so the base class notification still runs afterwards.
     */
    protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext requestContext)
    {
        IVHost vhost = appInstance.getVHost();
        try
        {
            appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpSession, requestContext);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.logClass).error(Base64.getChars(-29 - 44, ""), e);
        }            
        super.notifyStreamerRequest(httpSession, appInstance, requestContext);
    }
    
}
