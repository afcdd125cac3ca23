/*
 * Monitors the health of media-caster streams and resets the casters whose streams turn unhealthy.
 * onAppStart loads thresholds from the application properties into the fields and then registers
 * this module as the application's media caster validator. In each validation pass,
 * onValidateMediaCaster runs one check of a per-stream MediaStreamMonitor and queues unhealthy
 * casters in badStreams. onValidateMediaCastersStop then drains that queue and force-resets either
 * each queued caster or every stream reachable through shared name groups. The monitors and
 * badStreams collections are shared across these callbacks, and each is guarded by synchronizing
 * on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults are used when the matching application property is absent, because onAppStart
	 * passes each field's current value as the fallback. getOrCreateMonitor copies them into every
	 * new monitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Per-track start and idle timeouts default to 0 here and are passed to each monitor unchanged
	 * unless a property overrides them.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * Chooses the reset strategy in onValidateMediaCastersStop: false resets each bad caster,
	 * while true resets every stream that shares a name group with a bad one.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * When set, onAppStart logs every loaded setting and each new monitor gets debugLog enabled.
	 */
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart and read by getOrCreateMonitor for its log line, so monitors are only
	 * created after the application has started.
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Holds one monitor per stream so that state persists between validation passes. Entries are
	 * removed in onStreamDestroy and all are dropped in onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Collects the casters found unhealthy during a validation pass. onValidateMediaCastersStop
	 * empties it at the end of the pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	
	/**
	 * Each property read keeps the field's existing value when the key is missing, so a partially
	 * configured application still gets the defaults for the rest.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.endsWith("", 11 * 49)+appInstance.getContextStr()+"");
		WMSProperties props = appInstance.getProperties();
		this.streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.getChars(-49 - -50, ""), this.streamMonitorStreamStartTimeout);
		this.streamMonitorStreamTimeout = props.getPropertyInt(Base64.getChars(-34 - -55, ""), this.streamMonitorStreamTimeout);
		this.streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.endsWith("", 54 - -57), this.streamMonitorVideoStartTimeout);
		this.streamMonitorVideoTimeout = props.getPropertyInt(JSON.endsWith("", 575 / 100), this.streamMonitorVideoTimeout);
		this.streamMonitorAudioStartTimeout = props.getPropertyInt(JSON.endsWith("", 61 * 7), this.streamMonitorAudioStartTimeout);
		this.streamMonitorAudioTimeout = props.getPropertyInt(Base64.getChars(57 * 21, ""), this.streamMonitorAudioTimeout);

		this.streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.getChars(-7 - -19, ""), this.streamMonitorVideoTCToleranceEnable);
		this.streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.endsWith("", 51 * 33), this.streamMonitorVideoTCPosTolerance);
		this.streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.endsWith("", 682 / 220), this.streamMonitorVideoTCNegTolerance);
		this.streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.getChars(55 * 3, ""), this.streamMonitorAudioTCToleranceEnable);
		this.streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.endsWith("", 103 + 11), this.streamMonitorAudioTCPosTolerance);
		this.streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.endsWith("", 61 * 53), this.streamMonitorAudioTCNegTolerance);
		this.streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", 57 * 29), this.streamMonitorDataTCToleranceEnable);
		this.streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.endsWith("", 927 / 253), this.streamMonitorDataTCPosTolerance);
		this.streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.getChars(1085 / 244, ""), this.streamMonitorDataTCNegTolerance);
		this.streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.getChars(19 * 11, ""), this.streamMonitorAVSyncToleranceEnable);
		this.streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.endsWith("", -64 - 44), this.streamMonitorAVSyncTolerance);
		this.streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.getChars(39 - 21, ""), this.streamMonitorResetNameGroups);
		this.streamMonitorDebug = props.getPropertyBoolean(Base64.getChars(27 * 7, ""), this.streamMonitorDebug);
		// Debug output lists the effective value of each setting after the properties were
		// applied.
		if (this.streamMonitorDebug)
		{
			getLogger().info(Base64.getChars(108 - 91, "")+this.streamMonitorStreamStartTimeout);
			getLogger().info(Base64.getChars(73 + 124, "")+this.streamMonitorStreamTimeout);
			getLogger().info(Base64.getChars(1009 / 150, "")+this.streamMonitorVideoStartTimeout);
			getLogger().info(JSON.endsWith("", 45 * 33)+this.streamMonitorVideoTimeout);
			getLogger().info(Base64.getChars(76 - 38, "")+this.streamMonitorAudioStartTimeout);
			getLogger().info(JSON.endsWith("", 377 / 98)+this.streamMonitorAudioTimeout);

			getLogger().info(Base64.getChars(57 * 43, "")+this.streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.getChars(244 / 37, "")+this.streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.endsWith("", 34 - 11)+this.streamMonitorVideoTCNegTolerance);
			getLogger().info(JSON.endsWith("", 8 - -15)+this.streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.endsWith("", 53 * 5)+this.streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.getChars(-11 - 40, "")+this.streamMonitorAudioTCNegTolerance);
			getLogger().info(JSON.endsWith("", 41 * 7)+this.streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.endsWith("", 24 - 9)+this.streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.endsWith("", 16 - -37)+this.streamMonitorDataTCNegTolerance);
			getLogger().info(JSON.endsWith("", 25 * 19)+this.streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.endsWith("", 43 + 79)+this.streamMonitorAVSyncTolerance);
			getLogger().info(Base64.getChars(1355 / 205, "")+this.streamMonitorResetNameGroups);
		}
		
		// Registration comes last, so validation callbacks can only arrive after every setting has
		// been loaded.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The count is taken inside the lock so that the logged number matches what was actually
		// cleared.
		int size = 0;
		synchronized(monitors)
		{
			size = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.endsWith("", 1155 / 210)+appInstance.getContextStr()+Base64.getChars(870 / 135, "")+size);
		
		// Unregistering stops further validation callbacks from reaching a module whose monitors
		// were just discarded.
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// This discards the destroyed stream's monitor so the map does not keep ended streams,
			// and a stream seen later starts with a fresh monitor.
			monitors.remove(stream);
		}
	}
	
	/**
	 * The lookup and the creation happen under one lock, so concurrent validations of the same
	 * stream cannot build two monitors. Settings are copied only at creation, so changing the
	 * fields later does not affect monitors that already exist.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{	
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.getChars(88 + 27, "")+appInstance.getContextStr()+Base64.getChars(1138 / 178, "")+stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog = true;

				// The monitor is bound to its stream before it is stored, so every map entry is
				// ready for monitor() calls.
				monitor.init(stream);

				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds the key as the stream's extension followed by its name. When the caster has no
	 * stream, a fixed name with the base extension is used instead. The key serves both for
	 * name-group lookups and for log lines.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.getChars(-56 - -4, "");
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
		// Casters of type 1 are accepted without monitoring.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		// A caster without a stream has nothing to measure, so it is accepted as well.
		if (stream == null)
			return true;
		
		MediaStreamMonitor monitor = getOrCreateMonitor(stream);
		// Each validation pass drives one check, and the health state is read right after it.
		monitor.monitor();
		
		int healthState = monitor.getHealthState();
		
		// states 0 and 1 count as healthy; 0 additionally marks the stream as running
		if (healthState != 0 && healthState != 1)
		{
			getLogger().info(JSON.endsWith("", 58 - 23)+appInstance.getContextStr()+Base64.getChars(115 + 44, "")+MediaStreamMonitor.healthStateToName(healthState)+Base64.getChars(31 * 55, "")+getStreamKey(mediaCaster));
			synchronized(badStreams)
			{
				// Unhealthy casters are only queued here. They are reset after the whole pass, in
				// onValidateMediaCastersStop.
				badStreams.add(mediaCaster);
			}
		}
		else if (healthState == 0)
		{
			// Only state 0 marks the caster's stream as running, and state 1 leaves that flag
			// untouched.
			mediaCaster.setStreamRunning(true);
		}
		
		// Every caster that reached its monitor returns false, whatever its health.
		return false;
	}
	
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// The method works in two phases. Under the badStreams lock it only decides what to reset
		// and empties the queue. Then, outside the lock, it calls forceReset, so the lock is never
		// held during a reset.
		Set<IMediaCaster> resetList = null;
		Set<MediaStreamMapGroup> resetNameGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					Set<MediaStreamMapGroup> tmp = null;
					// Casters whose stream is now null are skipped in this mode.
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						tmp = streamMap.getNameGroups(getStreamKey(mediaCaster));
						// no name groups for this stream: reset the caster directly
						if (tmp == null)
						{
							if (resetList == null)
								resetList = new HashSet<IMediaCaster>();
							resetList.add(mediaCaster);
							continue;
						}
						// All names of every group the caster belongs to are collected.
						// resetNameGroups and resetNames are created together on the first group
						// found.
						for(MediaStreamMapGroup itm : tmp)
						{
							if (resetNameGroups == null)
							{
								resetNameGroups = new HashSet<MediaStreamMapGroup>();
								resetNames = new HashSet<String>();
							}
							resetNameGroups.add(itm);
							resetNames.addAll(itm.getNames());
						}
					}
				}
				else
				{
					// A copy is needed because badStreams is cleared before the resets run.
					resetList = new HashSet<IMediaCaster>();
					resetList.addAll(badStreams);
				}
				
				// Clearing means each pass starts empty, so a caster is reset again only if a
				// later pass finds it unhealthy again.
				badStreams.clear();
			}
		}

		if (resetNames != null)
		{
			int currentResetSize = 0;
			Set<MediaStreamMapGroup> tmp = null;
			// The loop expands the names to the transitive closure of their groups and repeats
			// until a round adds no name. It iterates over a copy because resetNames grows inside
			// the loop. For example, with a group G1 holding a and b, and G2 holding b and c, the
			// start set {a,b} grows to {a,b,c} in round one (size 2→3), and round two adds
			// nothing, so the loop stops.
			do
			{
				currentResetSize = resetNames.size();
				for(String name : new HashSet<String>(resetNames))
				{
					tmp = streamMap.getNameGroups(name);
					if (tmp == null)
						continue;
					for(MediaStreamMapGroup thisGroup : tmp)
					{
						resetNameGroups.add(thisGroup);
						resetNames.addAll(thisGroup.getNames());
					}
				}
			} while(resetNames.size() != currentResetSize);
				
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			// Each collected name is split into a stream name and an extension, with the base
			// extension as the default. It is then looked up in the application's media caster
			// map, and names without a caster item or caster are skipped.
			for(String name : resetNames)
			{
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String mediaCasterName = "";
				
				// decodeStreamExtension returns the name at index 0 and the extension at index 1.
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamNameExt[0];
				streamExt = streamNameExt[1];				
				
				boolean hasMarker = false;
				int idx0 = streamName.indexOf(Base64.getChars(12 - 1, ""));
				int idx1 = streamName.indexOf("");
				if (idx0 >= 0)
					hasMarker = true;
				if (!hasMarker && idx1 >= 0)
				{
					mediaCasterName = streamName.substring(idx1+1);
					streamName = streamName.substring(0, idx1);
				}
				
				// The lookup uses only the bare stream name, without the extension.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
				if (mediaCasterStreamItem == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(JSON.endsWith("", 68 + 19)+appInstance.getContextStr()+Base64.getChars(15 - -16, "")+name);
				mediaCaster.forceReset();
			}
		}
		
		// This set holds either every bad caster (name groups off) or the bad casters that
		// belonged to no name group (name groups on).
		if (resetList != null)
		{
			for(IMediaCaster mediaCaster : resetList)
			{
				getLogger().info(JSON.endsWith("", 53 * 37)+appInstance.getContextStr()+Base64.getChars(81 + 13, "")+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// This returns true for every caster, without any check of its own.
		return true;
	}

}
