/*
 * Base class for a per-stream DVR recorder that queues incoming stream events and passes them to
 * subclass hooks on the virtual host's handler thread pool. handlePacket, startStream and
 * resetStream each append an event holder to a bounded list, and addRecorderEvent submits this
 * object to the pool when no runner is active; run then drains the list in batches. Recording
 * itself goes through an IDvrStreamManager, which is the last live stream packetizer found for
 * recordingStreamName that implements that interface. init must be called before anything else: it
 * loads settings, may start recording, and registers for idle callbacks. Those callbacks drive
 * checkTimeout, which removes the recorder once touch stops arriving; shutdown stops recording and
 * unregisters.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements Runnable so the recorder itself is the task handed to the handler thread pool, and
 * IIdleNotify so the virtual host's idle workers call onIdle.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * Default per-pass batch limit; init may replace it from properties.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * One queued event: type selects which internal method run calls; packet is set only for
	 * EVENT_PACKET, and the two-argument constructor leaves it null.
	 */
	class DvrRecorderEventHolder {
		int type = EVENT_PACKET;
		IMediaStream stream = null; 
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
		
	}
	protected DvrRecorderItem dvrRecorderItem = null;

	protected IApplicationInstance appInstance = null;

	/**
	 * 5 minutes (300000 ms) allowed between touches once the first touch has arrived; the startup
	 * timeout of 60000 ms applies until then.
	 */
	protected int streamTimeout = 1000*60*5;
	protected int streamStartupTimeout = 1000*60;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until touch is first called, and checkTimeout uses the startup timeout while it is
	 * -1.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set on the first checkTimeout call, not in init, so the startup window is measured from the
	 * first idle check.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate and both timeout fields.
	 */
	protected Object timeoutLock = new Object();
	/**
	 * init copies streamName here only if setRecordingName has not already set a name.
	 */
	protected String recordingStreamName = null;
	
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	// queue of recorder events handed to the handler thread pool
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Values of zero or below disable the bound; events are rejected only when the list is larger
	 * than this, so the list can hold up to maxEventCount+1 entries.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts rejected events in a row; a successful add resets it to zero.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True from the moment a run is scheduled until a run finds the list empty; read and written
	 * only under runnerLock.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	/**
	 * Latest stream given to startStream or resetStream, held atomically because callers and pool
	 * threads read it.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	public boolean debugDVRShutdown = false;
	
	/**
	 * Runs two substring checks on a string derived from the server information; if either
	 * expected piece is missing, construction fails with LicensingException.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// license check; any failure is reported as a LicensingException
		try
        {
        	String cktest = (String)MediaStreamBase.sinfo.get("");
        	String cktestout =  RTMPRequestAdapter.deriveServerString(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), cktest);
        	if (cktestout.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.endsWith("",42-63)))+""+RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(135))) < 0)
        	{
        		throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));
        	}
        	else
        	{
        		if (cktestout.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.getChars(249/49,"")))+""+RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(141))) < 0)
        		{
        			throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));
        		}
        	}
        }
        catch (Exception e)
        {
        	throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));
        }
	}
	
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		// Only logs configuration errors; init goes on either way.
		validateDvrContext();
		
		// set properties
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		logger.info(String.format(Base64.getChars(51-37,""), JSON.endsWith("",45+126), getContextStr(), properties));
		
		// Each setting falls back to the field's current value when the key is absent.
		streamTimeout = properties.getPropertyInt(JSON.endsWith("",426/76), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.getChars(34-(-34),""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.endsWith("",88+86), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.getChars(42+18,""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.endsWith("",307/55), maxEventCount);
		
		// Read from the application's DVR properties alone, not from the merged set.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.getChars(11+25,""), debugDVRShutdown);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.endsWith("",88-87), shouldStartRecordingOnStartup);
		// Recording may start before idle registration, so timeout checks begin only after this
		// step.
		if (shouldStartRecordingOnStartup() == true)
			startRecording();
		
		// Registration is what makes onIdle, and therefore checkTimeout, run.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	@Override
	public IDvrStreamManager startRecording()
	{
		// If the recording name has changed since the manager was found, the manager is dropped so
		// one for the current name is looked up under the lock.
		if (dvrManager != null)
		{
			if (!recordingStreamName.equals(dvrManager.getStreamBaseName()))
				dvrManager = null;
		}
		synchronized (lock)
		{
			if (dvrManager == null)
				createDvrManager();

			if (dvrManager != null)
			{
				// An active recording is left running and only a warning is logged.
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(11*49,""), Base64.getChars(645/177,""), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(393/86,""), Base64.getChars(108-87,""), getContextStr()));
		}
		return dvrManager;
	}
	
	/**
	 * Logs errors when the store name is empty, when the virtual host has no store definition by
	 * that name, or when the storage directory is empty.
	 */
	private final void validateDvrContext()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String dvrDefName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(dvrDefName))
		{
			logger.error(String.format(Base64.getChars(999/207,""), JSON.endsWith("",39-(-58)), getContextStr()));
		}
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrDefName))
				logger.error(String.format(Base64.getChars(151/50,""), JSON.endsWith("",-49-(-57)), getContextStr(), dvrDefName));
		}
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.getChars(17*33,""), Base64.getChars(1068/238,""), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list string into trimmed, non-empty names; a null list
	 * gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String pnames = appInstance.getLiveStreamPacketizerList();
		if (pnames != null)
		{
			String[] packetizerNameArray = pnames.replace("", "").replace("", "").split(JSON.endsWith("",36-37));
			for(int i=0; i<packetizerNameArray.length; i++)
				if (packetizerNameArray[i].trim().length() > 0)
					packetizerNames.add(packetizerNameArray[i].trim());
		}
		return packetizerNames;
	}
	
	/**
	 * Does nothing when the context is incomplete or a manager already exists, so startRecording
	 * must clear a stale manager before calling this.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName ==null || recordingStreamName==null)
			return;
		
		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(44+50,""), Base64.getChars(26+34,""), getContextStr()));
			return;
		}

		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
		    	LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
		    	
				// The loop does not stop at the first match, so the last qualifying packetizer
				// wins: with names A and B both acting as DVR managers, B is used.
				for (String packettizerName : getPacketizerNames())
				{
					// Names with no packetizer definition on the virtual host are skipped.
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packettizerName) == null)
						continue;
					IDvrStreamManager dvrStreamManager = null;
					ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packettizerName, true);
					// Only packetizers that also implement IDvrStreamManager can record.
					if (streamPacketizer instanceof IDvrStreamManager)
						dvrStreamManager = (IDvrStreamManager) streamPacketizer;
					if (dvrStreamManager == null)
						continue;
					dvrManager = dvrStreamManager;
				}
			}
			catch (Exception e)
			{
				// An exception ends the search, but a manager found before it is kept.
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",411/91), e);
			}
		}
		
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(14-28,""), JSON.endsWith("",13*49), getContextStr()));
	}
	
	// processes queued events, at most maxEventsPerRun per pass, then reschedules itself if more remain
	@Override
	public void run()
	{
		long eventCount = 0;
		boolean rescheduleThread = false;
		// Holds the event taken on the previous loop pass; null on the first pass, so that pass
		// only dequeues.
		DvrRecorderEventHolder h = null;
		while(true)
		{
			if (h != null)
			{
				inProcessEvent  = true;
				eventProcessCount++;
				try
				{
					switch(h.type)
					{
					case EVENT_PACKET:
						internalHandlePacket(h.stream, h.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(h.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(h.stream);
						break;
					}
				}
				catch(Exception e)
				{
					// A failing event is logged and the loop moves on to the next one.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.endsWith("",88+39), e);
				}
				inProcessEvent  = false;
				
				eventCount++;
			}

			long now = System.currentTimeMillis();

			synchronized(runnerLock)
			{
				// eventCount is checked before the increment, so a pass handles up to
				// maxEventsPerRun+1 events: with 20, the 21st event raises the count to 21 and the
				// next check fails.
				if (events.size() > 0 && eventCount <= maxEventsPerRun)
				{
					lastEventProcessTC = now;
					h = events.remove(0);
					continue;
				}
				else if (events.size()>0)
					rescheduleThread = true;
				else
					isRunning = false;
							
				break;
			}
		}
		
		// Resubmitted outside runnerLock, so other events finish handling before this batch
		// continues.
		if (rescheduleThread)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	protected void addRecorderEvent(DvrRecorderEventHolder dvrEvent)
	{
		boolean rescheduleThread = false;
		int eventSize =0;
		boolean reachedEventMaxCount = false;
		
		synchronized(runnerLock)
		{
			eventSize = events.size();


			// A rejected event is dropped, not retried.
			if (maxEventCount > 0 && eventSize > maxEventCount)
				reachedEventMaxCount = true;
			else
			{
				events.add(dvrEvent);
				maxEventCountErrors = 0;
			}

			// A runner is scheduled even when the event was rejected, so the backlog keeps
			// draining.
			if (isRunning == false)
			{
				isRunning = true;
				rescheduleThread = true;
			}
		}
		
		if (rescheduleThread)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (reachedEventMaxCount)
		{
			// Warns on the 1st, 251st, 501st rejection and so on, with queue size and processing
			// state, so a full queue does not flood the log.
			if (maxEventCountErrors%250 == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.getChars(33*51,"")+maxEventCountErrors+ JSON.endsWith("",39*7)+eventSize+ JSON.endsWith("",108+37)+lastEventProcessTC+ JSON.endsWith("",115+98)+eventProcessCount+JSON.endsWith("",-61-(-16))+inProcessEvent);
			maxEventCountErrors++;
		}
	}
	
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream iMediaStream)
	{
		// Returns the previous stream, or null if none was set.
		return startStream.getAndSet(iMediaStream);
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
		// The packet is stamped with wall-clock time on the caller's thread at enqueue, not when a
		// pool thread processes it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	@Override
	public IMediaStream getStream() {
		return startStream.get(); 
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		// The stream is visible through getStream at once, before the queued start event has been
		// processed.
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	
	/**
	 * Builds a label from application, instance, stream and recording names for log messages; on
	 * any exception it returns what was built so far, e.g. a null recordingStreamName stops it
	 * after streamName.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
			
			contextStr += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				contextStr += ""+recordingStreamName;
			
		}
		catch(Exception e) {}
		
		return contextStr;
	}
	
	/**
	 * Set by createDvrManager and cleared by startRecording when the recording name changes.
	 */
	protected IDvrStreamManager dvrManager = null;
	protected Object lock = new Object();
	
	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
    @Override
    public void onIdle(long timeStamp)
    {
		// The first idle callback always checks; after that, checks are at least
		// checkTimeoutInterval ms apart.
		if (lastCheckTime == -1 || timeStamp-lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = timeStamp;
			checkTimeout(timeStamp);
		}
	}
    
    @Override
    public void shutdown()
    {
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",-17-(-25)), Base64.getChars(527/119,""), getContextStr()));
    	// Cleared under timeoutLock so isActive sees the change at once.
    	synchronized(timeoutLock)
    	{
    		isActive = false;
    	}
    	
    	if (dvrManager != null)
    		dvrManager.stopRecording();
    	
    	if (appInstance != null)
    		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }
    
    @Override
    public boolean isActive()
    {
    	synchronized(timeoutLock)
    	{
    		return isActive;
    	}
    }
    
    @Override
    public void touch(long timeStamp)
    {
    	synchronized(timeoutLock)
    	{
    		lastStreamUpdate = timeStamp;
    	}
    }
    
	/**
	 * Example: with a 60000 ms startup timeout, a first call at 1000 sets lastStreamStartTime to
	 * 1000, and a call at 61001 differs by 60001, so the recorder times out if touch was never
	 * called.
	 */
	protected void checkTimeout(long currentTime)
	{
		boolean isTimeout = false;
		String timeoutDebugStr = "";
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTime;
				}
				else if (currentTime-lastStreamStartTime > streamStartupTimeout)
				{
					isTimeout = true;
					if (debugDVRShutdown)
					{
						timeoutDebugStr = String.format(Base64.getChars(42-(-41),""), currentTime, lastStreamStartTime, currentTime-lastStreamStartTime, streamStartupTimeout);
					}
				}
			}
			else if (currentTime-lastStreamUpdate > streamTimeout)
			{
				isTimeout = true;
				if (debugDVRShutdown)
				{
					timeoutDebugStr = String.format(Base64.getChars(63-15,""), currentTime, lastStreamUpdate, currentTime-lastStreamUpdate, streamTimeout);
				}
			}
		}
		
		// Removal runs outside timeoutLock, using the decision made under it.
		if (isTimeout)
		{
			if (debugDVRShutdown)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",55*5), JSON.endsWith("",39+24), getContextStr(), this.hashCode(), timeoutDebugStr));
			}
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
    /**
     * These accessors lock timeoutLock, though init assigns the same fields without it.
     */
    public int getStreamTimeout()
    {
    	synchronized(timeoutLock)
    	{
    		return streamTimeout;
    	}
    }

    public void setStreamTimeout(int streamTimeout)
    {
    	synchronized(timeoutLock)
    	{
    		this.streamTimeout = streamTimeout;
    	}
    }
    
    public int getStreamStartupTimeout()
    {
    	synchronized(timeoutLock)
    	{
    		return streamStartupTimeout;
    	}
    }
    
    public void setStreamStartupTimeout(int streamStartupTimeout)
    {
    	synchronized(timeoutLock)
    	{
    		this.streamStartupTimeout = streamStartupTimeout;
    	}
    }
    
	@Override
	public int getDvrRecorderId() 
	{
		return id;
	}
	
	@Override
	public void setDvrRecorderId(int id) 
	{
		this.id = id;
	}

	/**
	 * The record flags are only stored and returned; this class never reads them itself.
	 */
	@Override
	public boolean canRecordAudio() 
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean allowed) 
	{
		canRecordAudio = allowed;
	}

	@Override
	public boolean canRecordVideo() 
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean allowed) 
	{
		canRecordVideo = allowed;
	}

	@Override
	public boolean canRecordData() 
	{
		return canRecordData;
	}
	
	@Override
	public void setRecordData(boolean allowed) 
	{
		canRecordData = allowed;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String name)
	{
		recordingStreamName = name;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	@Override
	public boolean isRecording()
	{
		// Without a manager, the recorder reports that it is not recording.
		if (dvrManager == null)
			return false;

		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when the manager returned a store; false when there is no manager or no
	 * store.
	 */
	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();

		return dvrStreamStore != null;
	}

	/**
	 * Same result rule as stopRecording: true only when the manager hands back a store.
	 */
	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();

		return dvrStreamStore != null;
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();

		return dvrStreamStore != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		// Always null here.
		return null;
	}

}
