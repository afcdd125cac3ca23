/*
 * Shared base for live packetizers. Packets and stream start or reset signals are queued as events
 * and drained in order by run on the virtual host's handler thread pool, one pooled run at a time;
 * subclasses supply the three internal handlers. init merges configuration and registers for idle
 * callbacks. onIdle drives checkTimeout against the activity recorded by touch, and a stream that
 * stays silent too long has its packetizer removed from the application instance. Caption helpers
 * pick and build a timed text provider for the stream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase	implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * Compared in checkTimeout against the difference between the curtime passed to onIdle and the
	 * last touch.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 40000;
	
	/**
	 * Event type codes that run's switch dispatches to the matching internal handler.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * run stops only once its count exceeds this value, so the default of 20 lets one pass handle
	 * 21 events.
	 */
	public static final int MAXEVENTSPERRUN = 20 ;
	/**
	 * Queued entry for one event. The two-argument constructor, used for start and reset events,
	 * leaves packet null.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Computed once from the default, giving 80000. A configured streamTimeout read in init does
	 * not change it; only its own property does.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN ;
	/**
	 * A value of -1 means "not seen yet"; checkTimeout branches on it.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap between timeout checks made from onIdle.
	 */
	protected int checkTimeoutInterval = 250; 
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts.
	 */
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isRepeater = false;
	
	protected boolean isRepeaterEdge = false;
	
	/**
	 * FIFO queue guarded by runnerLock: added at the end, removed from index 0.
	 */
	protected java.util.List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a run is scheduled until run finds the queue empty. This stops
	 * addPacketizerEvent from scheduling a second drainer.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * A value of zero or below disables the cap in addPacketizerEvent.
	 */
	protected int maxEventCount = 10000; // how big can the event list get before events fail
	protected int maxEventCountErrors = 0; // number of times event queue max was reached
	protected long lastEventProcessTC = -1; // last time when an event was processed
	protected long eventProcessCount = 0; // number times that events have been processed
	protected boolean inProcessEvent = false; // true if an event is currently being processed
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	// Live Timed Text Ingest
	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	/**
	 * The default caption language list is the JVM default locale's three-letter language code.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = JSON.endsWith("", -31 - 5);
	protected boolean captionsEnabled = false;
	/**
	 * When true, initLiveCaptionIngestor lets the stream's text rendition override the ingest type
	 * and languages.
	 */
	protected boolean captionUseStreamNameGroups = true;
	
	@Override
	public void init(String streamName, String inPacketizerName, IApplicationInstance inAppInstance, LiveStreamPacketizerItem inLiveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = inPacketizerName;
		this.appInstance = inAppInstance;
		this.liveStreamPacketizerItem = inLiveStreamPacketizerItem;
		
		isRepeater = inLiveStreamPacketizerItem.isRepeater();

		// order is important here. Values can overwrite
		properties.putAll(inLiveStreamPacketizerItem.getProperties());
		// Both putAll calls write into the same map, so on a shared key the application instance
		// value wins over the item's.
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
	    
		// Each read keeps the current field value when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.getChars(415 / 76, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.getChars(-11 - 47, ""), streamStartupTimeout);
		
		checkTimeoutInterval = properties.getPropertyInt(Base64.getChars(61 * 59, ""), checkTimeoutInterval);
		
	    maxEventsPerRun  =  properties.getPropertyInt(Base64.getChars(61 + 108, ""), maxEventsPerRun);
		
		maxEventCount = properties.getPropertyInt(Base64.getChars(15 - 4, ""), maxEventCount);
		
		// Registration is what makes onIdle, and so timeout checks, run; shutdown unregisters.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Only queues the packet; the subclass handles it later on a pooled thread, in arrival
		// order.
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet)) ;
	}
	
	@Override
	public IMediaStream getAndSetStartStream( IMediaStream stream )
	{
		// Atomically stores the new stream and returns the previous one, which is null on the
		// first call.
		return startStream.getAndSet( stream );
	}

	@Override
	public void startStream(IMediaStream stream) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream)) ;
	}
	
	@Override
	public void resetStream(IMediaStream stream) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream)) ;
	}
	
	@Override
	public void run()
	{	
		int eventCount = 0; // number of packetize events that have been processed in this run
		boolean requestExecutorService = false;
		
		// Null on the first pass, so the loop goes straight to fetching an event.
		PacketizerEventHolder event = null;
		
		while(true)
		{
			if	(event != null)
			{
				inProcessEvent = true ;
				
				++eventProcessCount ; // count total number of events processed
				
				// Exceptions are logged per event, so one failing event does not stop the rest of
				// the queue from draining.
				try
				{
					// process any event
					switch(event.eventType)
					{
						case EVENT_PACKET:
							this.internalHandlePacket(event.stream, event.packet) ;
							break ;
							
						case EVENT_STARTSTREAM:
							this.internalStartStream(event.stream) ;
							break ;
							
						case EVENT_RESETSTREAM:
							this.internalResetStream(event.stream) ;
							break ;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.endsWith("", 78 - 25), e);
				}
				
				inProcessEvent = false ;
				
				// count the processed event
				++eventCount ;
			}
			
			// grab the current time
			long currentTime = System.currentTimeMillis() ;
			
			// check to see if we're done
			synchronized (runnerLock)
			{
				if	(events.size() > 0)
				{
					// have we processed the largest number of events this run?
					if	(eventCount > maxEventsPerRun)
					{
						// isRunning stays true, so no other run is scheduled. This run resubmits
						// itself, letting other pool tasks take turns.
						requestExecutorService = true ;
						break ;
					}
					else
					{
						// grab the next event
						lastEventProcessTC = currentTime ; // note the last time that an event was processed
						event = events.remove(0) ;
					}
				}
				else
				{
					// This is cleared under the same lock addPacketizerEvent uses. A new event is
					// therefore either taken by this loop or causes a fresh run to be scheduled.
					isRunning = false ;
					break ;
				}
			}
		}

		// should we request another pooled thread to handle more events this run?
		if	(requestExecutorService)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this) ;
		}
	}
	
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean requestExecutorService = false ;
		boolean maxEventsReached = false ;
		
		int eventCap = 0 ;
		
		int eventsSize = -1 ;
		
		// queue up the event for this packetizer and determine if we need to kick off another pooled thread
		synchronized (runnerLock)
		{
			eventsSize = events.size() ;
			
			// max number of events reached?
			if( maxEventCount > 0 && eventsSize > maxEventCount )
				maxEventsReached = true ;
			else
			{
				// queue up this event
				events.add(event) ;
	
				// reset errors since an event was queued up
				maxEventCountErrors = 0 ;
			}
			
			// if nothing is running, then yes, we need a pooled thread
			if (!isRunning)
			{
				isRunning = true ;
				requestExecutorService = true ;
			}
		}
		
		// if necessary, request a pooled thread to handle the processing of our queue.
		// note that this may get called multiple times in a row, but the pooled thread
		// that ultimately handles it will check for additional work once it is done with
		// a chunk of event processing.
		if (requestExecutorService)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		 
		// max number of events reached?
		if( maxEventsReached )
		{
			int logInterval = 250 ; // interval to log errors at
			
			// Logs on the first dropped event and every 250th after it (error counts 0, 250, 500,
			// …). The counter resets once an add succeeds.
			if( maxEventCountErrors % logInterval == 0 )
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn( JSON.endsWith("", 698 / 125) + maxEventCountErrors + JSON.endsWith("", 55 * 25) + eventsSize + Base64.getChars(54 - -3, "") + lastEventProcessTC + Base64.getChars(31 * 43, "") + eventProcessCount + JSON.endsWith("", 168 / 55) + inProcessEvent ) ;
				
			++maxEventCountErrors ; // one more max error
		}
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet) ;
	
	public abstract void internalStartStream(IMediaStream stream) ;
	
	public abstract void internalResetStream(IMediaStream stream) ;
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		// Without an application instance, this falls back to the stream name, or an empty string
		// when that is null. With one, the application name, instance name and stream name are
		// joined with nothing between them.
		String contextStr = ( streamName == null ? "" : streamName ) ;
		
		if( appInstance != null )
			contextStr  = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName ;
		
		return contextStr ;
	}
	
	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	@Override
	public void onIdle(long curtime)
	{
		// The first callback always checks. After that, checks happen at most once per interval:
		// with 250, callbacks at 0, 100 and 260 check only at 0 and 260.
		if	(lastCheckTime == -1 || (curtime - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = curtime;		
			
			this.checkTimeout(curtime);
		}
	}
	
	@Override
	public void shutdown()
	{
		synchronized (timeoutLock)
		{	
			// Only marks the packetizer inactive under timeoutLock; queued events are left in
			// place.
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive()
	{
		synchronized (timeoutLock)
		{	
			return isActive;
		}
	}
	
	@Override
	public void touch(long curtime)
	{		
		synchronized (timeoutLock)
		{
			lastStreamUpdate = curtime;
		}
	}
	
	protected void checkTimeout(long curtime)
	{
		// not used for repeaters
		if	(isRepeater)
		{
			return;
		}

		// not used for edge repeaters
		if	(isRepeaterEdge)
		{
			return;
		}
		
		boolean timeout = false;
		synchronized (timeoutLock)
		{
			// Before any touch, the first check records a start time. With the default 80000, a
			// check more than 80000 after that start sets timeout.
			if	(lastStreamUpdate == -1)
			{
				if	(lastStreamStartTime == -1)
				{
					lastStreamStartTime = curtime;
				}
				else if	((curtime - lastStreamStartTime) > streamStartupTimeout)
				{
					timeout = true;
				}
			}
			else if	((curtime - lastStreamUpdate) > streamTimeout)
			{
				timeout = true;
			}
		}
		
		if	(timeout)
		{
			// Removal happens outside timeoutLock, through the application instance's stream list,
			// under this stream and packetizer name.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
    public int getStreamTimeout()
    {
    	synchronized (timeoutLock)
    	{	
    		return streamTimeout;
    	}
    }

    public void setStreamTimeout(int streamTimeout)
    {
    	synchronized (timeoutLock)
    	{	
    		this.streamTimeout = streamTimeout;
    	}
    }
    
    public int getStreamStartupTimeout()
    {
    	synchronized (timeoutLock)
    	{	
    		return streamStartupTimeout;
    	}
    }

    public void setStreamStartupTimeout(int streamStartupTimeout)
    {
    	synchronized (timeoutLock)
    	{	
    		this.streamStartupTimeout = streamStartupTimeout;
    	}
    }
	
	/**
	 * Base behaviour leaves the passed list unchanged.
	 */
	public void getRepeaterItems(java.util.List<CupertinoRepeaterHolder> segments, long lastSegNumber)
	{
		// do nothing
    }
	
	public void getRepeaterItemsSanJose(java.util.List<SanJoseRepeaterHolder> chunkList, long lastSeqNumber)
	{
		// do nothing
    }

	@Override
	public long getRepeaterLastSeqence()
	{
		// The base always reports -1.
		return -1;
    }

	@Override
	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		 this.id = id;
	}

	@Override
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
  
	@Override
	public boolean isPacketizeAudio() 
	{
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean val) 
	{
		packetizeAudio = val;
	}

	@Override
	public boolean isPacketizeVideo() 
	{
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean val) 
	{
		packetizeVideo = val;
	}
	
	@Override
	public boolean isPacketizeData() 
	{
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean val) 
	{
		packetizeData = val;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}
	
	public void setMaxEventCount( int maxEventCount )
	{
		this.maxEventCount = maxEventCount; 
	}

	// Caption Support

	public ILiveTimedTextProvider getCaptionProvider()
    {
        return this.liveTimedTextProvider;
    }


    protected void initLiveCaptionIngestor( String streamName, IApplicationInstance appInstance )
    {
        // Local copies, so rendition settings change only this call and never the instance
        // defaults.
        String captionIngestType = this.captionIngestType;
        String captionDefaultLanguages = this.captionDefaultLanguages;

        if (this.captionUseStreamNameGroups)
        {
            // Rendition values apply only when both the rendition and its properties exist. The
            // ingest type then comes from a rendition property, falling back to the instance
            // default, and the languages come from the rendition.
            MediaListRendition itemAudio = LiveTimedTextUtils.getTextStreamRendition( appInstance, streamName );
            if (itemAudio != null)
            {
                WMSProperties props = itemAudio.getProperties();
                if (props != null)
                {
                    captionIngestType = props.getPropertyStr(Base64.getChars(90 + 94, "") ,this.captionIngestType);
                    captionDefaultLanguages = itemAudio.getLanguage();
                }
            }
        }

        // A null item means no provider is set, and nothing is logged.
        LiveTimedTextProviderItem item = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, captionIngestType, this.captionUseStreamNameGroups);
        if (item != null)
        {
            java.util.ArrayList<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages( captionDefaultLanguages );
            // A provider is built only when at least one expected language parses. Otherwise a
            // warning is logged and liveTimedTextProvider keeps its previous value.
            if( expectedLanguages != null && !expectedLanguages.isEmpty() )
            {
                this.liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance( new TimedTextLiveContext( appInstance, streamName ), item );
                this.liveTimedTextProvider.setExpectedLanguages( expectedLanguages );
            }
            else
            {
                WMSLoggerFactory.getLogger( LiveStreamPacketizerCupertino.class ).warn( String.format( JSON.endsWith("", 74 + 45), JSON.endsWith("", 1688 / 243), appInstance.getContextStr(), captionIngestType ) );
            }
        }
    }

    /**
     * Returns true on the first module whose base class equals a fixed class name string, and
     * false when none match or the module list is empty.
     */
    protected boolean isCEA608IngestModuleInstalled()
    {

        Map<String, ModuleItem> moduleItems = appInstance.getModuleList().getModuleItems();
        Iterator<ModuleItem> iter = moduleItems.values().iterator();
        while (iter.hasNext())
        {
            ModuleItem moduleItem = iter.next();
            if (JSON.endsWith("", 60 - 2).equals( moduleItem.getBaseClass() ))
            {
                return true;
            }
        }
        return false;
    }

}
