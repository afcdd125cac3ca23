/*
 * Pulls a live stream in over RTP and publishes it into an application instance, using a provider
 * class loaded by name to supply the session description. init() loads the provider and calls
 * connect(), which queues a Reconnector on the virtual host's thread pool. The Reconnector waits
 * out the reconnect delay, asks the provider for session data and builds the RTP session and
 * stream in openRTPSession, retrying until a session exists or connecting is turned off.
 * doWatchdog watches the sequence number of the newest play packet and calls forceReset when it
 * stops moving for longer than streamTimeout; the provider's disconnect callback also leads to
 * forceReset. The inherited lock guards session, stream and provider state, while flagLock guards
 * only the reconnectPending and watchdogRunning flags that keep the watchdog and the Reconnector
 * from acting at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Media caster whose connection work runs asynchronously on the thread pool; the public
 * connect/disconnect calls only change flags and queue or tear down work.
 */
public class RTPMediaCaster extends MediaCaster
{
    private static final Class CLASS = RTPMediaCaster.class;

    public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
    public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
    /**
     * Integer transport codes; transportMode defaults to the UDP code until init replaces it with
     * the application instance setting.
     */
    public static final int    RTSPTRANSPORTMODE_UNKNOWN = 0;
    public static final int    RTSPTRANSPORTMODE_INTERLEAVE = 1;
    public static final int    RTSPTRANSPORTMODE_UDP = 2;
    public static final int    RTSPTRANSPORTMODE_TUNNEL = 3;

    /**
     * Handed to the provider with every getStreamInfo call; when the provider reports a
     * disconnect, the caster is reset only while connectEnabled is true, so a disconnect after
     * disconnect() does not start a new connection.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
        public void onDisconnect()
        {
            // forceReset takes the same monitor again, which Java allows because monitors are
            // reentrant.
            synchronized (lock)
            {
                if (connectEnabled)
                    forceReset();
            }
        }
    }
    
    /**
     * One connection run: it loops until a session opens or connecting is no longer allowed, then
     * clears reconnectPending so startReconnector can queue the next run.
     */
    class Reconnector implements Runnable
    {
        /**
         * The caster being connected; the loop stops trying if it is null.
         */
        private RTPMediaCaster owner = null;
        
        public Reconnector(RTPMediaCaster owner)
        {
            this.owner = owner;
        }
        
        public void run()
        {
            int connectCountLocal = 0;
            int connectCountForStream = 0 ;
            synchronized (lock)
            {
                // Incremented under lock so each run gets its own sequence number, which is used
                // only in this run's start and end log lines.
                reconnectCount++;
                connectCountLocal = reconnectCount;
            }
            
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(-48 - 39, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + entryName + JSON.endsWith("", 4 - 2) + connectCountLocal);
            
            try
            {
                // Counts attempts within this run only and is passed to the provider, so the
                // provider can tell a first attempt from a retry.
                connectCountForStream = 0;
                // reset timecodes and mark the stream as not running
                resetStreamTimecodes();
                
                synchronized (lock)
                {
                    // Marks the stream as not running before any attempt, so status readers do not
                    // see the old stream as live while reconnecting.
                    setStreamRunning(false);
                }
                
                // Leaves only through a break (success, or connecting disabled), or through the
                // outer catch when something outside the inner try throws, such as an interrupted
                // sleep.
                while (true)
                {
                    long now = System.currentTimeMillis();
                    // The delay never drops below 100 ms; for example, if getReconnectDelay
                    // returns 0 the thread still sleeps 100 ms, which stops a tight retry loop.
                    int sleepTime = Math.max(getReconnectDelay(now), 100);
                    WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 21 * 53) + sleepTime);
                    if (sleepTime > 0)
                        Thread.sleep(sleepTime);
                        
                    // While the watchdog is running, this attempt is skipped and the loop sleeps
                    // again, so the two never open or close the session at the same time.
                    synchronized (flagLock)
                    {
                        if (watchdogRunning)
                            continue;
                    }
                    
                    boolean isValidItem = getMediaCasterStreamItem().isValid();
                    
                    // Taken before the attempt; it is recorded as the last attempt time now and as
                    // the last success time only if a session opens.
                    long lastConnectSuccessTime = System.currentTimeMillis();
                    setConnectLastAttempt(lastConnectSuccessTime);
                    
                    resetStreamTimeout();
                    
                    synchronized (lock)
                    {
                        // An attempt is made only while connect is enabled and the stream item is
                        // valid; otherwise the run ends.
                        if (owner != null && connectEnabled && isValidItem)
                        {
                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
                            RTPSessionDescriptionData sessionData = null;
                            
                            // Exceptions from the provider or from openRTPSession are logged here
                            // and count as a failed attempt, and the loop goes on to the next
                            // delay.
                            try
                            {
                                sessionData = getStreamInfo(entryName, connectCountForStream);
                                if (sessionData.isValid() == true)
                                {
                                    openRTPSession(sessionData);
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 496 / 134), JSON.endsWith("", 489 / 121), getContextStr(), e.toString()), e);
                            }
                            
                            // Incremented after every attempt, failed or not, so the next request
                            // to the provider carries a higher count.
                            connectCountForStream++;
                            // Success is judged by the session field, which openRTPSession sets
                            // only after the stream exists and its tracks are playing.
                            if (session != null)
                            {
                                setConnectLastSuccess(lastConnectSuccessTime);
                                
                                synchronized (flagLock)
                                {
                                    // Cleared under flagLock so the watchdog, which skips its
                                    // checks while a reconnect is pending, resumes on its next
                                    // call.
                                    reconnectPending = false;
                                }
                                
                                ((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
                                // Re-arms the port warnings in openRTPSession, so the next port
                                // failure is logged once.
                                connectSucceeded = true;
                                break;
                            }
                            
                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
                        }
                        else
                        {
                            synchronized (flagLock)
                            {
                                // Clearing the flag on this exit as well lets a later connect or
                                // forceReset queue a fresh Reconnector.
                                reconnectPending = false;
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(-64 + 79, ""), JSON.endsWith("", -50 - -20), getContextStr(), e.toString()), e);
            }
            
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(15 - 27, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + entryName + JSON.endsWith("", 39 * 29) + connectCountLocal);
        }
    }
    
    /**
     * True from the moment startReconnector queues a Reconnector until that run ends; guarded by
     * flagLock.
     */
    private boolean reconnectPending = false;
    /**
     * True while doWatchdog runs; the Reconnector skips attempts while it is set.
     */
    private boolean watchdogRunning = false;
    /**
     * Separate from lock because the Reconnector holds lock for a whole connection attempt;
     * checking the flags never waits for that attempt.
     */
    private Object flagLock = new Object();
    private String entryName = null;
    /**
     * Set by connect, cleared by disconnect; read by the Reconnector and by the disconnect
     * handler.
     */
    private boolean connectEnabled = false;
    /**
     * Non-null only after openRTPSession has fully created the stream; closeRTPSession sets it
     * back to null.
     */
    private RTPSession session = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = null;
    /**
     * Default provider class name, replaced in init by the application property when that property
     * is present.
     */
    private String dataProviderClassName = Base64.getChars(32 - 34, "");
    /**
     * Starts true and is set to false when a port check fails, so a run of failing attempts logs
     * the port warnings only once, until a connection succeeds again.
     */
    private boolean connectSucceeded = false;
    private int reconnectCount = 0;
    private int transportMode = RTSPTRANSPORTMODE_UDP;
    
    /**
     * Starting with connectSucceeded set to true means the first port failure is logged.
     */
    public RTPMediaCaster()
    {
        sessionHandler = new RTPSessionDescriptionSessionHandler();
        connectSucceeded = true;
        reconnectCount = 0;
        
        mediaCasterType = 3;
        
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(-48 - 59, "") + this.hashCode() + "");
    }
    
    /**
     * super.init must run first, because getProperties and the inherited fields come from it; the
     * provider and entryName must be set before connect(), because the queued Reconnector uses
     * both.
     */
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String entryName, String streamName)
    {
        super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, entryName, streamName);
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(5 * 33, "") + this.hashCode() + "");
        
        transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
        
        // The stream timeout in milliseconds comes from an application property, with the current
        // inherited value as the fallback.
        streamTimeout = getProperties().getPropertyInt(Base64.getChars(275 / 79, ""), streamTimeout);
        
        dataProviderClassName = getProperties().getPropertyStr(Base64.getChars(11 * 11, ""), dataProviderClassName);
        
        createDataProvider();
        
        this.entryName = entryName;
        
        connect();
    }
    
    /**
     * Loads the provider by name and creates it with its no-argument constructor; on any failure
     * the error is logged and dataProvider stays null, so getStreamInfo returns null later.
     */
    private final void createDataProvider()
    {
        try
        {
            Class<?> dataProviderClass = Class.forName(dataProviderClassName);
            if (dataProviderClass != null)
            {
                synchronized (lock)
                {
                    // Created and given this caster under lock, so the provider is fully set up
                    // before the Reconnector or the watchdog can use it.
                    dataProvider = (IRTPSessionDescriptionDataProvider) dataProviderClass.newInstance();
                    dataProvider.init(this);
                }
            }
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 44 - 24), JSON.endsWith("", 55 * 31), getContextStr(), dataProviderClassName, e.toString()), e);
        }
    }
    
    /**
     * Passes the attempt count and this caster's disconnect handler to the provider; returns null
     * when no provider was loaded.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int connectCount)
    {
        if (dataProvider != null)
        {
            return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, connectCount, sessionHandler, this);
        }
        return null;
    }
    
    public void onSessionStart(RTPSession rtpSession)
    {
        if (dataProvider != null)
            dataProvider.sessionStart(rtpSession);
    }
    
    /**
     * Builds a session from the description: it closes any existing session, reserves a session
     * id, decodes the stream, checks and reserves incoming ports when the ports were not
     * negotiated, then announces, creates, sets up, plays and records the stream. If any step
     * fails, session stays null and the reserved id is removed.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionDescription)
    {
        synchronized (lock)
        {
            if (session != null)
                closeRTPSession();
                
            String rtpDescription = sessionDescription.getSessionDescriptionData();
            
            IApplicationInstance appInstance = getAppInstance();
            RTPContext rtpContext = appInstance.getVHost().getRTPContext();
            RTPSessions rtpSessions = rtpContext.getSessions();
            String sessionId = rtpSessions.getNextSessionId();
            
            RTPSession rtpSession = null;
            MediaCasterStreamContext streamContext = sessionDescription.getRTPStreamContext();
            
            // Values from the stream context override the timeout and the reconnect wait, with the
            // current values passed as the fallback.
            if (streamContext != null)
            {
                setStreamTimeout(streamContext.streamTimeout.get(streamTimeout).intValue());
                setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime).intValue());
            }
            
            // stream name including the application and instance names
            String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + entryName;
            
            RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescription.getRTPStreamContext(), rtpContext, streamName, rtpDescription);
            
            // Negotiated ports mark the stream as an RTSP pull; otherwise the ports from the
            // description are checked locally below.
            rtpStream.setRTSPPull(sessionDescription.isPortsNegotiated());
            
            boolean isInPortsValid = true;
            if (sessionDescription.isPortsNegotiated() == false)
            {
                List<String> trackNames = rtpStream.getTrackNames();
                for(String trackName : trackNames)
                {
                    RTPTrack rtpTrack = rtpStream.getTrack(trackName);
                    if(rtpTrack == null)
                        continue;
                    
                    int rtpTrackRTPPort = rtpTrack.getRTPInPortNum();
                    int rtpTrackRTCPPort = rtpTrack.getRTCPInPortNum();
                    boolean rtpTrackRTPPortValid = true;
                    boolean rtpTrackRTCPPortValid = true;
                    
                    // A port of zero or less is not checked and counts as valid.
                    if (rtpTrackRTPPort > 0)
                        rtpTrackRTPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpTrackRTPPort);

                    // The RTCP port is checked only for tracks that use RTCP.
                    if (rtpTrack.isRTCP() && rtpTrackRTCPPort > 0)
                        rtpTrackRTCPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpTrackRTCPPort);
                    
                    if (!rtpTrackRTPPortValid)
                    {
                        if (connectSucceeded)
                            WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.endsWith("", 26 - -22) + streamName + JSON.endsWith("", 82 + 1) + rtpTrackRTPPort);
                        // Example: a track whose RTP in-port is 5000 and is rejected by the
                        // application instance makes isInPortsValid false, so no session is
                        // created for this attempt.
                        isInPortsValid = false;
                    }
                    
                    if (!rtpTrackRTCPPortValid)
                    {
                        if (connectSucceeded)
                            WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.getChars(5 * 15, "") + streamName + JSON.endsWith("", 7 * 15) + rtpTrackRTCPPort);
                        isInPortsValid = false;
                    }
                }
                
                if (isInPortsValid == false)
                {
                    connectSucceeded = false;
                }
                else
                {
                    // Port pairs are reserved only after every track has passed the check, so a
                    // failed check reserves none of them.
                    for(String trackName : trackNames)
                    {
                        RTPTrack rtpTrack = rtpStream.getTrack(trackName);
                        if(rtpTrack == null)
                            continue;

                        int rtpTrackRTPPort = rtpTrack.getRTPInPortNum();
                        
                        if (rtpTrackRTPPort > 0)
                            rtpContext.acquireUDPPortPair(rtpTrackRTPPort);
                    }
                }
            }
            
            if (isInPortsValid)
            {
                rtpSession = new RTPSession(sessionId);
                // Registered before the stream is created; the cleanup at the end of this method
                // removes it again if the stream never appears.
                rtpSessions.addSession(rtpSession);
                
                rtpStream.setMode(2);
                
                rtpSession.addRTSPStream(rtpStream);
                rtpSession.setAppInstance(appInstance);
                rtpStream.setAppName(appInstance.getApplication().getName());
                rtpStream.setAppInstanceName(appInstance.getName());
                
                // Splits entryName into a base name and an extension, using the item's stream
                // extension.
                String[] baseAndExt = ModuleUtils.decodeStreamExtension(entryName, mediaCasterStreamItem.getStreamExt());
                String baseStreamName = baseAndExt[0];
                String baseStreamExt = baseAndExt[1];
                
                rtpStream.setStreamName(baseStreamName);
                rtpStream.setStreamNameLogging(baseStreamName);
                rtpStream.setStreamExt(baseStreamExt);
                rtpStream.setStreamType(mediaCasterDef.getStreamType());
                
                // Incoming packets are filtered by source address but not by SSRC.
                rtpStream.setCheckSSRC(false);
                rtpStream.setCheckIpAddr(true);
                
                rtpSessions.notifySessionCreate(appInstance, rtpSession);
                
                // One status object is shared by announce, createStream, setup, play and record.
                RTPRequestStatus requestStatus = new RTPRequestStatus();
                rtpStream.announce(requestStatus);
                
                // The stream is created only if announce did not already produce it; if it still
                // does not exist afterwards, session stays null.
                if (rtpStream.streamExists() == false)
                    rtpStream.createStream(requestStatus, appInstance);
                
                if (rtpStream.streamExists() == true)
                {
                    setStream(rtpStream.getStream());

                    List<String> trackNamesInitialize = rtpStream.getTrackNames();
                    for(String trackName : trackNamesInitialize)
                    {
                        RTPTrack rtpTrack = rtpStream.getTrack(trackName);
                        if(rtpTrack == null)
                            continue;

                        // Each track is set up and played before the stream starts recording.
                        rtpTrack.setup(requestStatus, null);
                        rtpTrack.play(requestStatus, false);
                    }
                    
                    rtpStream.record(requestStatus);
                    
                    rtpStream.getMetadataPacket();
                    
                    // Assigned last, because a non-null session is what tells the Reconnector the
                    // attempt succeeded.
                    session = rtpSession;
                    onSessionStart(rtpSession);
                }
            }
            
            // Undoes the registration when the stream could not be created; when the port check
            // failed, nothing was added under this id.
            if (session == null)
                rtpSessions.removeSession(sessionId);
        }
    }
    
    /**
     * Collects the names of the transcoder publisher streams outside the lock, then under lock
     * tells the provider, shuts down the RTP session, removes the live-stream packetizers for the
     * stream and for each publisher stream, and clears the stream and the session.
     */
    public void closeRTPSession()
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(33 * 53, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + entryName + "");
        
        List<String> publisherStreamNames = null;
        IMediaStream stream = null;
        synchronized (lock)
        {
            stream = getStream();
        }
        
        if (stream != null)
        {
            Map<String, ILiveStreamTranscoder> liveStreamTranscoders = stream.getLiveStreamTranscoders();
            if (liveStreamTranscoders != null)
            {
                for (ILiveStreamTranscoder transcode : liveStreamTranscoders.values())
                {
                    List<Publisher> publishers = transcode.getPublishers();
                    if (publishers != null)
                    {
                        for (Publisher publisher : publishers)
                        {
                            IMediaStream publisherStream = publisher.getStream();
                            if (publisherStream != null)
                            {
                                if (publisherStreamNames == null)
                                    publisherStreamNames = new ArrayList<String>();
                                
                                publisherStreamNames.add(publisherStream.getName());
                            }
                        }
                    }
                }
            }
        }
        
        synchronized (lock)
        {
            // The provider is told even when no session is open, in which case it receives null.
            if (dataProvider != null)
                dataProvider.sessionStop(session);
            
            RTPSession localSession = session;
            
            if (localSession != null)
            {
                IApplicationInstance appInstance = getAppInstance();
                RTPContext rtpContext = appInstance.getVHost().getRTPContext();
                rtpContext.shutdownRTPSession(localSession);
                
                IMediaStream currentStream = getStream();
                if (currentStream != null)
                {
                    MediaStreamMap streamMap = appInstance.getStreams();
                    streamMap.removeLiveStreamPacketizer(currentStream.getName());
                    
                    if (publisherStreamNames != null)
                    {
                        for (String publisherStreamName : publisherStreamNames)
                        {
                            streamMap.removeLiveStreamPacketizer(publisherStreamName);
                        }
                    }
                }
                
                setStream(null);
            }
            
            this.session = null;
            
            // Minus one means "not yet seen", so the watchdog's stall timer and sequence
            // comparison start over for the next session.
            streamMissingTime = -1L;
            streamLastSeq = -1L;
        }
    }
    
    /**
     * Always returns true, because the connection itself is made later on a pool thread by the
     * Reconnector.
     */
    public boolean connect()
    {
        int connectCountForStream = 0;
        
        synchronized (lock)
        {
            connectEnabled = true;
            startReconnector();
            return true;
        }
    }
    
    /**
     * Tests and sets reconnectPending under flagLock, so at most one Reconnector is queued or
     * running at a time; later calls do nothing until that run clears the flag.
     */
    private final void startReconnector()
    {
        boolean reconnectPendingChanged = false;
        synchronized (flagLock)
        {
            if (!reconnectPending)
            {
                reconnectPending = true;
                reconnectPendingChanged = true;
            }
        }
        
        if (reconnectPendingChanged)
            getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }
    
    /**
     * Players are not tracked by this caster; this method and unregisterPlayer do nothing.
     */
    public void registerPlayer(IMediaStreamPlay player)
    {
    }
    
    public void unregisterPlayer(IMediaStreamPlay player)
    {
    }
    
    /**
     * Only logs; this method and sessionClosed take no other action.
     */
    public void sessionOpened(IoSession is)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(1163 / 205, ""));
    }
    
    public void sessionClosed(IoSession is)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 3 + 7));
    }
    
    public void disconnect()
    {
        synchronized (lock)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(7 * 13, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + entryName + "");
            // Cleared before the session closes, so a running Reconnector stops on its next pass
            // and the disconnect handler no longer resets the caster.
            connectEnabled = false;
            setStreamRunning(false);
            closeRTPSession();
        }
    }
    
    /**
     * refresh + reconnect
     */
    public void forceReset()
    {
        synchronized (lock)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 17 - -59) + this.hashCode() + "" + appInstance.getContextStr() + "" + entryName + JSON.endsWith("", -2 - 22));
            setStreamRunning(false);
            closeRTPSession();
            startReconnector();
        }
    }
    
    /**
     * Only streams that implement IMediaStreamTimecodeControl can be reset; for any other stream a
     * warning is logged instead.
     */
    public void resetStreamTimecodes()
    {
        IMediaStream stream = getStream();
        if (stream != null)
        {
            if (stream instanceof IMediaStreamTimecodeControl)
            {
                WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.getChars(35 * 9, ""));
                ((IMediaStreamTimecodeControl) stream).resetTimecodes();
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.getChars(53 * 63, ""));
            }
        }
    }
    
    /**
     * The flag is ignored; shutting down is the same as disconnect, plus a log line.
     */
    public void shutdown(boolean flag)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars(297 / 74, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + entryName + Base64.getChars(53 * 3, "") + entryName);
        disconnect();
    }
    
    /**
     * Skips the check while a reconnect is pending; otherwise it raises watchdogRunning around the
     * check and lowers it even if the check throws. The result is always false, because
     * doWatchdogInternal returns false on every path.
     */
    public boolean doWatchdog()
    {
        synchronized (flagLock)
        {
            if (reconnectPending)
                return false;
            watchdogRunning = true;
        }
        boolean wdResult = false;
        try
        {
            wdResult = doWatchdogInternal();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(-54 - 46, ""), Base64.getChars(10 - 14, ""), getContextStr(), e.toString()), e);
        }
        synchronized (flagLock)
        {
            watchdogRunning = false;
        }
        return wdResult;
    }
    
    /**
     * Decides whether the incoming stream has stalled and records a reason code: 1 when the
     * timeout is disabled (zero or less), 6 with no session, 4 with no stream, 100 while packets
     * are advancing and 101 when no new packet has arrived. When the provider reports idle, none
     * of these checks run.
     */
    public boolean doWatchdogInternal()
    {
        boolean isStreamTimeout = false;
        int streamTimeoutReason = 0;
        long resetInterval = 0L;
        
        boolean scIdle = false;
        
        synchronized (lock)
        {
            if (dataProvider != null)
                scIdle = dataProvider.doIdle(this);
        }
        
        // Reason and check time are recorded only when validateMediaCaster passes; otherwise
        // nothing is updated.
        if (validateMediaCaster() == true)
        {
            long now = System.currentTimeMillis();
            
            if (scIdle == false)
            {
                if (streamTimeout <= 0)
                {
                    streamTimeoutReason = 1;
                }
                else
                {
                    synchronized (lock)
                    {
                        if (session == null)
                        {
                            streamTimeoutReason = 6;
                        }
                        else
                        {
                            // check for dead stream
                            IMediaStream stream = getStream();
                            if (stream == null)
                            {
                                streamTimeoutReason = 4;
                            }
                            else
                            {
                                streamTimeoutReason = 100;
                                
                                List<AMFPacket> playPackets = stream.getPlayPackets();
                                
                                boolean isPlayPacketsEmpty = false;
                                // An empty packet list and an unchanged last sequence number both
                                // count as "no new data".
                                if (playPackets.size() == 0)
                                {
                                    isPlayPacketsEmpty = true;
                                }
                                else
                                {
                                    // Compares the newest packet's sequence number with the value
                                    // saved on the previous check.
                                    long streamLastSeqWalk = playPackets.get(playPackets.size() - 1).getSeq();
                                    if (streamLastSeqWalk != streamLastSeq)
                                    {
                                        streamLastSeq = streamLastSeqWalk;
                                    }
                                    else
                                    {
                                        isPlayPacketsEmpty = true;
                                    }
                                }
                                
                                if (isPlayPacketsEmpty)
                                {
                                    streamTimeoutReason = 101;
                                    
                                    // The first stalled check only starts the timer; for example,
                                    // with a streamTimeout of 12000, a stall first seen at time T
                                    // times out on the first check after T plus 12000.
                                    if (streamMissingTime == -1L)
                                    {
                                        streamMissingTime = now;
                                    }
                                    else
                                    {
                                        resetInterval = now - streamMissingTime;
                                        if (resetInterval > (long) streamTimeout)
                                            isStreamTimeout = true;
                                    }
                                }
                                else
                                {
                                    // Any new packet clears the stall timer.
                                    streamMissingTime = -1L;
                                }
                                
                                // on timeout stop the stream and reset the caster to reconnect
                                if (isStreamTimeout)
                                {
                                    setStreamRunning(false);
                                    resetStreamTimeout();
                                    // Resetting goes ahead only if resetMediaCaster allows it;
                                    // forceReset then closes the session and queues a Reconnector.
                                    if (resetMediaCaster())
                                    {
                                        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 93 + 31) + this.hashCode() + "" + appInstance.getContextStr() + "" + entryName + Base64.getChars(41 - -6, "") + streamTimeout + Base64.getChars(50 - -14, "") + resetInterval + JSON.endsWith("", 1489 / 227) + streamTimeoutReason);
                                        setStreamTimeoutLastReset(now);
                                        forceReset();
                                    }
                                }
                                else
                                {
                                    // The stream is marked running only when new packets were seen
                                    // on this check.
                                    if (!isPlayPacketsEmpty)
                                        setStreamRunning(true);
                                }
                            }
                        }
                    }
                }
            }
            
            setStreamTimeoutReason(streamTimeoutReason);
            setStreamTimeoutLastTime(now);
        }
        
        return false;
    }
    
    /**
     * The transport code read from the application instance in init, or the value last set through
     * setRTPRequestTransportMode.
     */
    public int getRTPRequestTransportMode()
    {
        return transportMode;
    }
    
    public void setRTPRequestTransportMode(int transportMode)
    {
        this.transportMode = transportMode;
    }
}
