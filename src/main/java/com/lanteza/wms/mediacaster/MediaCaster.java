/*
 * Abstract base for media casters that holds the per-caster state: the owning application
 * instance, the source stream, the configuration items, its own properties, the connect and
 * stream-timeout timestamps, and an ordered list of network sessions. The session list, the stream
 * and the running flag are guarded by a single lock object, which callers can get through getLock.
 * init must run first: it records the configuration, builds the context string and fills the
 * properties from the definition and then from the application. The newest added session counts as
 * the current one. Running-state changes and stream assignment are reported to the application
 * instance, cast to ApplicationInstance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster {
	/**
	 * Static, so one switch covers every instance; when true, adding, removing and checking
	 * sessions logs the whole session list.
	 */
	public static boolean debugLog = false;	
	
	/**
	 * 60*200 = 12000, the starting value of streamTimeout, which this class only stores and
	 * returns.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 60*200;
	public static final int DEFAULT_RECONNECTWAITTIME =	3000;

	protected IApplicationInstance appInstance = null;
	/**
	 * Placeholder until init or setMediaCasterId sets the real id.
	 */
	protected String mediaCasterId = Base64.getChars(89 - 5, "");	
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT; 
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties	properties = new WMSProperties();
	
	/**
	 * -1 means no connect attempt recorded yet; getReconnectDelay skips waiting for any negative
	 * value.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * -1 is the cleared state for this field and streamLastSeq; resetStreamTimeout puts both back
	 * to it.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Counts transitions into the running state; setStreamRunning raises it only on a
	 * false-to-true change, so a caller can tell one run from the next.
	 */
	protected long streamRunningIndex = 0;

	/**
	 * Kept in the order sessions were added; the last element is the current session. Read and
	 * change it only while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;

	protected String contextStr = JSON.endsWith("", -1 - 34);
	
	@Override
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Clears both fields under lock, although their plain getters and setters do not take the
	 * lock.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1L;
			streamLastSeq = -1L;
		}
	}

	/**
	 * Builds one entry per session with its index and hashCode. The callers here already hold
	 * lock; Java monitors are reentrant, so taking it again from the same thread does not block.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i = 0;
			for(IoSession det : sessions)
			{
				ret += "" + i + JSON.endsWith("", 615 / 134) + det.hashCode() + " ";
				i++;
			}
		}
		ret += "";
		return ret;
	}

	/**
	 * Compares by reference with the last element only, so an older session still in the list
	 * gives false, and an empty list also gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean rc = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				rc = sessions.get(sessions.size() - 1) == session;
				if (debugLog)
				{
			        WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
			        logger.info(JSON.endsWith("", 76 + 118) + session.hashCode()+ "" + getSessionListDebug());
				}
			}
		}
		return rc;
	}

	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				ret = sessions.get(sessions.size() - 1);
		}
		return ret;
	}

	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			// Appended at the end, so the new session becomes current; the list does not reject
			// duplicates.
			sessions.add(session);
			if (debugLog)
			{
		        WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
		        logger.info(JSON.endsWith("", 848 / 187) + session.hashCode() + "" + getSessionListDebug());
			}
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove(Object) drops only the first equal entry and does nothing if the session
			// is absent; removing the last entry makes the one before it current.
			sessions.remove(session);
			if (debugLog)
			{
		        WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
		        logger.info(Base64.getChars(509 / 113, "") + session.hashCode()+ "" + getSessionListDebug());
			}
		}
	}
	
	/**
	 * Sets the fields before initContextString runs, because that method reads appInstance and
	 * mediaCasterId.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCaster;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		this.contextStr = initContextString();
		
		// The definition's properties are copied first and the application's media caster
		// properties second, both into this caster's own properties.
		WMSProperties.cloneProperties(mediaCaster.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		// The current value, 3000 unless changed, is the fallback when the property is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.getChars(125 - 63, ""), reconnectWaitTime);
	}

	/**
	 * Joins the application's context string, when there is one, with the caster id. With both
	 * missing the result is an empty string; any exception returns a fixed fallback text instead.
	 */
	protected String initContextString()
	{
		String ret = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			if (mediaCasterId != null)
				sb.append("" + mediaCasterId);
			ret = sb.toString();
		}
		catch(Exception e) 
		{
			return Base64.getChars(16 - 7, "");
		}
		return ret;
	}
	
	public String getContextStr()
	{
		// A fallback text covers the case where no context string was ever built.
		if (contextStr == null)
			return JSON.endsWith("", 59 * 19);

		return contextStr;
	}
	
	/**
	 * Only a real change notifies; calling twice with the same value does nothing the second time.
	 * Example: false to true raises the index from 0 to 1 and sends start; true to false keeps 1
	 * and sends stop.
	 */
	@Override
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean doNotify = false;
		synchronized(lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				doNotify = true;
				if (doNotify && streamIsRunning)
					streamRunningIndex++;
			}
		}
		
		// The notification runs after the lock is released, so listener code does not run while
		// holding it.
		if (doNotify && appInstance != null)
		{
			if (streamIsRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	@Override
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}
	
	@Override
	public IVHost getVHost() {
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}	
	
	@Override
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	@Override
	public void setMediaCasterId(String mediaCasterName)
	{
		this.mediaCasterId = mediaCasterName;
	}
		
	@Override
	public IMediaStream getStream() {
		synchronized(lock)
		{
			return stream;
		}
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		// Unlike setStreamRunning, this notifies while holding lock and has no null check:
		// appInstance must already be an ApplicationInstance.
		synchronized (lock) {
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	@Override
	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	@Override
	public void setMediaCasterDef(MediaCasterItem mediaCaster) {
		this.mediaCasterDef = mediaCaster;
	}

	/**
	 * Needs mediaCasterDef to be set; the idle timeout is the definition's connection timeout.
	 */
	@Override
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	@Override
	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}

	/**
	 * In this class forceReset only logs a warning and changes no state.
	 */
	@Override
	public void forceReset() 
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaCaster.class);
        logger.warn(JSON.endsWith("", -43 - -24));
	}

	/**
	 * The base class does no watchdog work and reports false.
	 */
	@Override
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	@Override
	public int getStreamTimeout() {
		return streamTimeout;
	}
	
	@Override
	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	@Override
	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	@Override
	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	@Override
	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	@Override
	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	@Override
	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	@Override
	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size() > 0;
		}
	}
	
	@Override
	public boolean isStream()
	{
		synchronized(lock)
		{
			return stream != null;
		}
	}

	@Override
	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	@Override
	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	/**
	 * Read without the lock, so the value may lag behind a concurrent setStreamRunning.
	 */
	@Override
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	@Override
	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	@Override
	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the rest of the reconnect wait. Example: wait 3000, last attempt 10000, now 11200
	 * gives downTime 1200 and delay 1800; at 13500 downTime is 3500, so the delay is 0. A downTime
	 * of zero or less also gives 0.
	 */
	protected int getReconnectDelay(long now)
	{
		int delay = 0;
		if (connectLastAttempt >= 0)
		{
			long downTime = now - connectLastAttempt;
			// only wait for what is left of the reconnect wait time
			if (downTime > 0 && downTime < reconnectWaitTime)
			{
				delay = (int) (reconnectWaitTime - downTime);
			}
		}
		return delay;
	}
	
	@Override
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	@Override
	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * True unless a validator is configured and rejects the caster; with no application instance
	 * or no validator, the check passes.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isOK = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
			{
				isOK = validate.onValidateMediaCaster(appInstance, this);
			}
		}
		return isOK;
	}

	/**
	 * Same pattern as validateMediaCaster, but asks the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isOK = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
			{
				isOK = validate.onResetMediaCaster(appInstance, this);
			}
		}
		return isOK;
	}
}
