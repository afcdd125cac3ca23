/*
 * Checks the health of media-caster streams on each validation pass and force-resets casters whose
 * streams report an unhealthy state. The constructor registers the object as a stream listener so
 * that destroyed streams drop their monitors. During a pass, onValidateMediaCaster creates or
 * reuses a per-stream MediaStreamMonitor, polls it, and queues unhealthy casters in badStreams.
 * onValidateMediaCastersStop then drains that set, optionally widens the reset to every caster
 * linked through name groups, calls forceReset and discards the monitors involved. Settings are
 * copied into each monitor when it is created, so later changes reach only monitors built
 * afterwards.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Stream-level defaults copied into every MediaStreamMonitor that getOrCreateMonitor builds;
	 * changing them does not touch monitors already in the map.
	 */
	protected int streamStartTimeout = 20*1000;
	protected int streamTimeout = 12*1000;

	/**
	 * Each track kind has an enable flag plus a positive and a negative bound, passed to the
	 * monitor unchanged; the negative defaults are below zero.
	 */
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3*1000;
	protected int videoTCNegTolerance = -500;
	
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3*1000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3*1000;
	protected int dataTCNegTolerance = -500;

	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	
	/**
	 * Per-track timeouts default to zero and are passed through as is; how zero is treated is left
	 * to the monitor.
	 */
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	/**
	 * Read at the start of each stop pass to decide whether one bad caster's reset spreads to its
	 * name groups.
	 */
	protected boolean resetNameGroups = true;
	
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream; every access synchronizes on this map, and entries leave it on
	 * stream destroy or after a reset.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current pass; a set, so a caster reported twice is reset
	 * once, and it is emptied at the end of each pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Registering here makes onMediaStreamDestroy active from construction, before init is
		// called.
		appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Only logs the current configuration, with every setting when debugLog is on and a short line
	 * otherwise; it pushes nothing into monitors.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		if (debugLog)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(JSON.endsWith("", 5) + streamStartTimeout);
			msg.append(JSON.endsWith("", 120) + streamTimeout);
			
			msg.append(JSON.endsWith("", 4) + videoStartTimeout);
			msg.append(JSON.endsWith("", 4) + videoTimeout);
			msg.append(JSON.endsWith("", 146) + audioStartTimeout);
			msg.append(JSON.endsWith("", 3) + audioTimeout);

			msg.append(Base64.getChars(202, "") + videoTCToleranceEnable);
			msg.append(JSON.endsWith("", 6) + videoTCPosTolerance);
			msg.append(JSON.endsWith("", 5) + videoTCNegTolerance);

			msg.append(JSON.endsWith("", 2109) + audioTCToleranceEnable);
			msg.append(JSON.endsWith("", 4) + audioTCPosTolerance);
			msg.append(JSON.endsWith("", 6) + audioTCNegTolerance);

			msg.append(Base64.getChars(495, "") + dataTCToleranceEnable);
			msg.append(JSON.endsWith("", 141) + dataTCPosTolerance);
			msg.append(JSON.endsWith("", 5) + dataTCNegTolerance);

			msg.append(JSON.endsWith("", 20) + avSyncToleranceEnable);
			msg.append(JSON.endsWith("", 6) + avSyncTolerance);
			
			msg.append(Base64.getChars(49, "") + resetNameGroups);

			logger.info(Base64.getChars(-111, "") + appInstance.getContextStr() + JSON.endsWith("", -50) + msg.toString());
		}
		else
			logger.info(JSON.endsWith("", 3) + appInstance.getContextStr() + Base64.getChars(4, ""));
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		// Without this the map would keep a monitor for a dead stream, and its state could not be
		// cleared for that stream.
		removeMonitor(stream);
	}
	
	/**
	 * Removes under the map lock but logs outside it; returns the removed monitor, or null with no
	 * log when the stream had none.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.remove(stream);
		}
		if (monitor != null)
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.getChars(2145, "") + appInstance.getContextStr() + "" + stream.getName() + "");
		return monitor;
	}
	
	/**
	 * Lookup, creation, init and put share one synchronized block, so two concurrent validations
	 * of the same stream cannot build two monitors, and no thread sees a monitor before init has
	 * run. The add flag defers logging until the lock is released.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean add = false;
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				add = true;
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				
				// The flag is only ever switched on here, never off, and only for newly built
				// monitors.
				if (debugLog)
					monitor.debugLog = true;
				
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		if (add)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(JSON.endsWith("", -4) + appInstance.getContextStr() + "" + stream.getName() + "");
		}
		return monitor;
	}
	
	/**
	 * Builds the lookup key as extension followed by name. A caster with no stream falls back to a
	 * fixed default name and BASE_STREAM_EXT. The key serves both for log lines and for
	 * getNameGroups in onValidateMediaCastersStop.
	 */
	private final String getCasterName(IMediaCaster mediaCaster)
	{
		String streamName = JSON.endsWith("", 22);
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt+""+streamName;
	}
	
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters of type 1 are skipped: they return true and never get a monitor.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		
		// A caster with no stream yet also returns true without monitoring.
		if (stream == null)
			return true;
		
		MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
		// monitor() must run before getHealthState so that the state is current. States 0 and 1
		// are accepted, and 0 also marks the caster's stream as running. Any other state queues
		// the caster for reset at the end of the pass. Every monitored caster returns false.
		streamMonitor.monitor();
        int streamHealthState = streamMonitor.getHealthState();
        if (streamHealthState != 0 && streamHealthState != 1)
        {
 			 WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
   	         logger.info(Base64.getChars(149, "") + appInstance.getContextStr() + JSON.endsWith("", 5) + MediaStreamMonitor.healthStateToName(streamHealthState) + Base64.getChars(66, "") + getCasterName(mediaCaster));
   	         // Locked because onValidateMediaCastersStop drains this same set.
   	         synchronized(badStreams)
   	         {
   	        	 badStreams.add(mediaCaster);
   	         }
        }
        else if (streamHealthState == 0)
        	mediaCaster.setStreamRunning(true);
        return false;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// Work is collected while holding the badStreams lock, but forceReset runs only after that
		// lock is released.
		Set<IMediaCaster> mediaCastersReset = null;
		Set<MediaStreamMapGroup> nameGroupsToReset = null;
		Set<String> namesToReset = null;
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		
		synchronized(badStreams)
		{
	        if (badStreams.size() > 0)
	        {
	        	if (resetNameGroups)
	        	{
	        		
	        		Iterator<IMediaCaster> mediaCasterIter = badStreams.iterator();
	        		while(mediaCasterIter.hasNext())
	        		{
	        			IMediaCaster mediaCaster = mediaCasterIter.next();
	        			// A caster whose stream has gone since it was queued is dropped here,
	        			// because the set is cleared below.
	        			if (mediaCaster.getStream() == null)
	        				continue;
	        			Set<MediaStreamMapGroup> groups = mediaStreamMap.getNameGroups(getCasterName(mediaCaster));
	        			// A caster with no name groups is reset on its own. Otherwise every group
	        			// it belongs to and all of that group's names are marked.
	        			if (groups == null)
	        			{
	        				if (mediaCastersReset == null)
	        					mediaCastersReset = new HashSet<IMediaCaster>();
	        				mediaCastersReset.add(mediaCaster);
	        			}
	        			else
	        			{
	        				Iterator<MediaStreamMapGroup> groupIter = groups.iterator();
	        				while(groupIter.hasNext())
	        				{
	        					MediaStreamMapGroup group = groupIter.next();
	        					
	        					// Both sets are created together, so a non-null namesToReset
	        					// implies a non-null nameGroupsToReset, which the expansion loop
	        					// relies on.
	        					if (nameGroupsToReset == null)
	        					{
	        						nameGroupsToReset = new HashSet<MediaStreamMapGroup>();
		        					namesToReset = new HashSet<String>();
	        					}
	        						
	        					nameGroupsToReset.add(group);
	        					namesToReset.addAll(group.getNames());
	        				}
	        			}
	        		}
	        	}
	        	else
	        	{
    				// Without name-group handling every queued caster is reset alone, including
    				// those whose stream is now null.
    				mediaCastersReset = new HashSet<IMediaCaster>();
	        		mediaCastersReset.addAll(badStreams);
	        	}

	        	// Clearing lets the next pass start empty; a caster that is still unhealthy is
	        	// queued again.
	        	badStreams.clear();
	        }
		}
		
		if (namesToReset != null)
		{
			// expand the name set through linked name groups until it stops growing
			int namesResetCount = 0;
			// Iterates over a copy because addAll grows namesToReset inside the loop. The loop
			// ends because the set only grows and the group names are finite. Example: start with
			// {A,B} from group G1, where B is also in G2 = {B,C}. Round one records count 2 and
			// ends at {A,B,C}. Round two records 3, adds nothing, and stops.
			do
			{
				namesResetCount = namesToReset.size();
				Iterator<String> nameIter = new HashSet<String>(namesToReset).iterator();
				while(nameIter.hasNext())
				{
					String name = nameIter.next();
					Set<MediaStreamMapGroup> groups = mediaStreamMap.getNameGroups(name);
					if (groups == null)
						continue;
					
    				Iterator<MediaStreamMapGroup> groupIter = groups.iterator();
    				while(groupIter.hasNext())
    				{
    					MediaStreamMapGroup group = groupIter.next();
    					
    					nameGroupsToReset.add(group);
    					namesToReset.addAll(group.getNames());
    				}
				}
			}
			while(namesToReset.size() != namesResetCount);

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
	        Iterator<String> nameIter = namesToReset.iterator();
	        while(nameIter.hasNext())
	        {
	        	String name = nameIter.next();
	        	String streamName = name;
	        	
		        String streamExt = MediaStream.BASE_STREAM_EXT;
		        String mediaCasterType = "";
		    	// Splits each collected name into a bare stream name and an extension, with
		    	// BASE_STREAM_EXT as the fallback.
		    	String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		    	streamName = nameAndExt[0];
		    	streamExt = nameAndExt[1];

		        boolean hasSlashPrefix = streamName.indexOf(Base64.getChars(25, "")) >= 0;
		        int colon = streamName.indexOf("");
		        if (!hasSlashPrefix && colon >= 0)
		        {
		        	mediaCasterType = streamName.substring(colon+1);
		        	streamName = streamName.substring(0, colon);
		        }
	        	
	        	// Looked up by bare name; names with no caster item, or whose item holds no
	        	// caster, are skipped silently.
	        	MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
				if (mediaCasterStreamItem == null)
					continue;
	        	
	        	IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
	        	if (mediaCaster == null)
	        		continue;
	        	
	        	// The stream is read before forceReset so that the monitor removed is the one
	        	// keyed by the stream the caster had when it was reset; the next validation then
	        	// builds a fresh monitor with the current settings.
	        	IMediaStream stream = mediaCaster.getStream();
	            WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.getChars(122, "")+appInstance.getContextStr()+JSON.endsWith("", 1003) + name);			
	            mediaCaster.forceReset();
	            if (stream != null)
	            	removeMonitor(stream);
	        }
		}
		
		// Casters without name groups, or every bad caster when resetNameGroups is off, are reset
		// here one by one, again discarding their monitors.
		if (mediaCastersReset != null)
		{
	        Iterator<IMediaCaster> mediaCasterIter = mediaCastersReset.iterator();
	        while(mediaCasterIter.hasNext())
	        {
	        	IMediaCaster mediaCaster = mediaCasterIter.next();
	        	IMediaStream stream = mediaCaster.getStream();
	            WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.endsWith("", 21)+appInstance.getContextStr()+JSON.endsWith("", 5) + getCasterName(mediaCaster));			
	            mediaCaster.forceReset();
	            if (stream != null)
	            	removeMonitor(stream);
	        }
		}
	}
	
	/**
	 * Always allows the reset; no check is made.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	/**
	 * Plain accessors over the fields above. Setters affect only monitors created after the
	 * change, while those already in the map keep their copied values until their stream is
	 * destroyed or reset.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Takes effect at the next onValidateMediaCastersStop, since the flag is read only there.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Read by init and when a new monitor is built; existing monitors keep whatever they were
	 * given.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
