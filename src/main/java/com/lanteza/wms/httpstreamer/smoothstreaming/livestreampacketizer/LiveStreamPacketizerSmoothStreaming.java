/*
 * Packages a live stream into Smooth Streaming fragments for audio, video and data, and keeps a
 * text manifest describing a recent window of them. Incoming packets go through
 * internalHandlePacket to a packet handler that is initialised with this object. For each audio or
 * video fragment, the lifecycle methods here expect calls in the order start, add media packets,
 * end, then set header; the header step moves the pending fragment into the finished store and
 * rebuilds the manifest. Every audio or video lifecycle step also appends a holder to a repeater
 * list, so readers can follow events by sequence number. Manifest pieces are built outside
 * ismcXMLLock and swapped in together under it, while the repeater lists and PlayReady encryptors
 * share reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;

	/**
	 * Defaults for the repeater, manifest and buffer limits; init replaces each one when a
	 * property supplies a value.
	 */
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;

	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	
	/**
	 * Multiplier from milliseconds to the 100-nanosecond tick unit written into the manifest: 1 ms
	 * is 10,000 ticks, so a 5,000 ms DVR window is written as 50,000,000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Ticks per second. The code divides it by 1000 to get the same 10,000 ticks-per-millisecond
	 * factor, so a 24,000 ms manifest target becomes 240,000,000 ticks.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000;

	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;

	/**
	 * Default cap on how many read-ahead timecodes each list keeps before the oldest are dropped.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;

	/**
	 * Finished fragment stores for video and audio. The header-setting methods add to them, and
	 * the manifest builder and packet getters read from them.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments still being assembled, keyed by start timecode. An entry lives from startFragment*
	 * until setFragment*Header removes it. A second start with the same timecode replaces the
	 * earlier entry in the map.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Recently recorded read-ahead timecodes. Each list is guarded by synchronizing on the list
	 * itself and is capped at maxReadAheadTimecodes.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();

	/**
	 * Full manifest text. It holds a fixed initial string until the first rebuild that has
	 * fragments replaces it.
	 */
	protected String xmlISMC = JSON.endsWith("", 37 * 5);
	/**
	 * Manifest pieces cached by updateISMCXML so callers can fetch parts separately; all are
	 * written and read under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards the manifest text and its cached pieces. It is also handed to dataTracks and exposed
	 * by getManifestLock, so data track changes and manifest reads share one lock.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Receives each incoming packet; it is replaced with a fresh instance on stream reset.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Fragment store limits, copied into all three stores in init after property overrides have
	 * been read.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;

	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;

	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;

	protected int smoothPlayReadyH264ClearSize = 5;
	
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Counters giving each new pending fragment its id. Clears do not reset them, so ids keep
	 * rising after a stream reset.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/**
	 * Controls fragment logging: a negative value disables it, zero logs every fragment, and a
	 * positive value logs only fragments whose id is at most that value.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * Guards both repeater lists, the shared repeaterSeq counter, and the PlayReady key and
	 * encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts holders added to either repeater list, so it moves with every audio or video
	 * lifecycle event.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Prepended to stream index URLs in the manifest; it stays empty unless random stream ids are
	 * enabled in init.
	 */
	private String streamIdPrefix = "";
	
	/**
	 * DVR window in milliseconds, read from properties and written into the manifest header after
	 * conversion to ticks.
	 */
	private long dvrWindowLength = 0;
	
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;
	
	/**
	 * Lets callers hold ismcXMLLock across several manifest getters so all the values come from
	 * one rebuild.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	
	/**
	 * Both repeater lists share reapeaterItemsLock, so a single lock orders audio and video
	 * holders against repeaterSeq.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String streamRole, IApplicationInstance applicationInstance, LiveStreamPacketizerItem streamItem)
	{
		// Base init runs before getProperties is used for the lookups below.
		super.init(streamName,streamRole,applicationInstance,streamItem);

		// The application context is fetched once here; updateISMCXML uses it for the H.264 codec
		// id.
		appContext = applicationInstance.getHTTPStreamerApplicationContext(Base64.getChars(101 + 20, ""), true);
		contextStr = applicationInstance.getContextStr()+""+streamName;

		WMSProperties props = getProperties();
		WMSProperties appProps = applicationInstance.getProperties();

		// Each setting starts from its field default and is replaced only when the stream
		// properties carry the key.
		readAheadSize = props.getPropertyInt(Base64.getChars(37 * 53, ""), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(JSON.endsWith("", 43 - -14), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.endsWith("", 19 * 59), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.getChars(339 / 92, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.endsWith("", 97 - 20), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.getChars(19 * 57, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 355 / 67), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 1129 / 179), smoothRepeaterMinFragmentCount);

		dvrWindowLength = props.getPropertyLong(Base64.getChars(39 * 41, ""), dvrWindowLength);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.getChars(956 / 165, ""), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.getChars(31 + 103, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.getChars(247 / 39, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(JSON.endsWith("", 577 / 114), alignAudioWithVideo);

		maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", 19 * 33), maxChunkLogCount);
		// A second key is read into the same field, so when both keys are set the later lookup
		// wins.
		maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", 55 * 55), maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 400 / 83), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 23 * 41), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(Base64.getChars(582 / 109, ""), enableDataEvents);
		// Application properties are read after stream properties, so an application-level value
		// overrides a stream-level one.
		enableDataEvents = appProps.getPropertyBoolean(JSON.endsWith("", 29 * 43), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.endsWith("", 17 - -4), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.endsWith("", -53 - 26), dataEventFrequency);

		// The stores get their limits only after all overrides are read; moving these calls above
		// the lookups would leave the stores with the defaults.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// Stream properties are read first and application properties second, so the application
		// value wins when both are set.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.getChars(903 / 185, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.getChars(34 + 77, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.getChars(74 - 29, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.getChars(973 / 174, ""), smoothStreamingMediaMinorVersion);
		
		// Random stream ids resolve in two layers. A default comes from stream and then
		// application properties; a specific setting, also read from stream and then application
		// properties, falls back to that default.
		boolean randomStreamIdsDefault = props.getPropertyBoolean(JSON.endsWith("", 47 * 53), false);
		randomStreamIdsDefault = appProps.getPropertyBoolean(Base64.getChars(37 * 41, ""), randomStreamIdsDefault);
		
		boolean randomStreamIds = props.getPropertyBoolean(Base64.getChars(1531 / 248, ""), randomStreamIdsDefault);
		randomStreamIds = appProps.getPropertyBoolean(Base64.getChars(561 / 171, ""), randomStreamIds);
		
		if (randomStreamIds)
		{
			// The prefix is a fixed string plus 8 random characters, chosen once per init, so
			// every stream index URL in this manifest shares it.
			streamIdPrefix = Base64.getChars(1089 / 161, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// Encryption info starts from the utility lookup, or from an empty key object when that
		// returns null. The module hook then gets a chance to fill or change it before
		// completeness is checked.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(applicationInstance, streamName);
		
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
			
		applicationInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(applicationInstance, streamName, keyInfo);

		// An incomplete key leaves PlayReady off: no encryptors are created and the manifest
		// carries no protection section.
		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
		
		// Handler init runs after every setting and the key info are in place.
		packetHandler.init(this);
	}
	
	/**
	 * Replaces the key and both encryptors together under reapeaterItemsLock, and null removes
	 * them. Each track gets its own encryptor built from the same key.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadKeyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadKeyInfo;
			if (playReadKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		// Logging happens after the lock is released.
		if (playReadKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars(-39 - 26, "")+contextStr+Base64.getChars(55 * 25, "")+PlayReadyUtils.algorithmIdToString(playReadKeyInfo.getAlgorithmId())+Base64.getChars(37 * 37, "")+playReadKeyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	/**
	 * Forwards stream start to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler and its state and starts a new one. It then clears audio and video
	 * fragments, which rebuilds the manifest and posts a clear holder to each repeater list. Data
	 * fragments and the fragment id counters are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 62 - -63)+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// One timestamp is taken so that touch and the handler see the same time.
		long now = System.currentTimeMillis();
		touch(now);

		packetHandler.handlePacket(now, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaters, long lastSequence)
	{
		repeaterListAudio.getRepeaterItems(repeaters, lastSequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the shared counter over both lists, read under the lock; -1 is only the initial
	 * value before the read.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterLastSequence = -1;
		synchronized (reapeaterItemsLock)
		{
			repeaterLastSequence = repeaterSeq;
		}
		return repeaterLastSequence;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaters, long lastSequence)
	{
		repeaterListVideo.getRepeaterItems(repeaters, lastSequence);
	}

	/**
	 * Adds a holder and bumps repeaterSeq in one locked step. When trimming is asked for, it
	 * passes the repeater count and duration limits, plus getLatestStartTimecode, to the list.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimRepeaterItems)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trimRepeaterItems)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimRepeaterItems)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trimRepeaterItems)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a finished one. The stop timecode is start plus duration, so a
	 * start of 20,000,000 and a duration of 20,000,000 give 40,000,000. The header bytes go first
	 * in the fragment list, followed by each frame's bytes in arrival order; then the store is
	 * trimmed and the manifest rebuilt.
	 */
	private final void addCompletedFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastFragmentTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

		// The frames list is cast through a raw List so its entries can be read as
		// IMP4MediaPacket.
		for (IMP4MediaPacket mp4MediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
			fragmentList.addPacketFragments(mp4MediaPacket.getFragmentList());

		fragments.addFragment(fragment.getStartTimecode(), fragment);
		// The trim bound is whatever the caller passed, which the callers compute before this
		// fragment is added.
		fragments.trim(lastFragmentTimecode);
		updateISMCXML();
	}

	
	// Audio
	public void clearFragmentAudio()
	{
		// Empties both pending and finished audio fragments and rebuilds the manifest without
		// audio. It then posts a type 5 holder with no fragment id or times.
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);

		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Opens a pending audio fragment under the next audio id and posts a type 1 holder. Later add,
	 * end and header calls find the fragment by the same start timecode.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;

		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);

		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Appends a packet to the pending fragment found by start timecode and mirrors it to the
	 * repeater list as a type 2 holder. A null packet is ignored, and an unknown start timecode
	 * only logs a warning.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTimecode));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacket);

				addAudioRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 31 * 39)+getContextStr()+Base64.getChars(87 + 110, "")+startTimecode);
		}
	}

	/**
	 * Picks the earlier of the last audio and video start timecodes, ignoring any that is zero or
	 * negative. Audio 50,000,000 and video 48,000,000 give 48,000,000; audio 0 and video
	 * 48,000,000 give 48,000,000; both zero give -1.
	 */
	private final long getLatestStartTimecode()
	{
		long audioLatestTime = audioFragments.getLastStartTimecode();
		long videoLatestTime = videoFragments.getLastStartTimecode();

		if ((audioLatestTime > 0) && (videoLatestTime > 0))
			return Math.min(audioLatestTime, videoLatestTime);
		else if (audioLatestTime > 0)
			return audioLatestTime;
		else if (videoLatestTime > 0)
			return videoLatestTime;
		
		return -1;
	}

	/**
	 * Final step for an audio fragment: removes it from pending, attaches the media info, stores
	 * it as finished and posts a type 3 holder carrying the header and media info. Without a
	 * matching pending entry nothing happens, so a second call for the same timecode is ignored.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment audioFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (audioFragment != null)
		{
			audioFragment.mediaInfoAudio = mediaInfoAudio;

			// The trim bound is read before the fragment is added, so it reflects the previous
			// last start timecodes.
			addCompletedFragment(audioFragments, audioFragment, fragmentHeader, getLatestStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(audioFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);

			addAudioRepeaterHolder(repeaterHolder, false);

			// Duration is divided by 10,000 so the log shows milliseconds.
			if ((maxChunkLogCount >= 0) && ((maxChunkLogCount == 0 || (audioFragment.fragmentId <= maxChunkLogCount))))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars(39 * 29, "")+getContextStr()+JSON.endsWith("", -28 - -2)+audioFragment.fragmentId+Base64.getChars(29 * 61, "")+audioFragment.frames.size()+JSON.endsWith("", -16 - -34)+(audioFragment.duration / 10000));
		}
	}

	/**
	 * Rebuilds a duration from frame timecodes. Each frame counts as the gap to the next one, a
	 * negative gap is replaced by the last non-negative gap, and the last frame counts up to
	 * endTime. Frames at 100, 200 and 50 with endTime 90 give 100, then 100 again for the backward
	 * step, then 40, for 240 in total; no frames give 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
		long duration = 0;

		long lastTimecode = -1;
		long lastDayTime = 0;

		for (IMP4MediaPacket fragmentMedia : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long mediaTimecode = fragmentMedia.getTimecode();

			if (lastTimecode >= 0)
			{
				// duration of the frame is the delta between the current timestamp and the last
				long delta = mediaTimecode - lastTimecode;
				// A backward step reuses the previous frame gap instead of subtracting.
				if (delta < 0)
					delta = lastDayTime;
				else
					lastDayTime = delta;
				
				duration += delta;
			}

			lastTimecode = mediaTimecode;
		}

		if (lastTimecode >= 0)
		{
			// duration of the last frame is the delta between the endTimecode and the last
			long delta = (endTime - lastTimecode);
			if (delta < 0)
				delta = lastDayTime;
			
			duration += delta;
		}

		return duration;
	}

	/**
	 * Sets the pending fragment's duration but leaves it pending; setFragmentAudioHeader must
	 * follow to finish it. An end before the start falls back to recalculateDuration. This is the
	 * only audio holder that trims the repeater list.
	 */
	public void endFragmentAudio(long startTimecode, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTimecode;
						
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(endTime);

			addAudioRepeaterHolder(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars(16 + 59, "")+getContextStr()+Base64.getChars(23 - -47, "")+startTimecode);
	}

	// Video
	public void clearFragmentVideo()
	{
		// Same as the audio clear, for video.
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);

		addVideoRepeaterHolder(repeaterHolder, false);
	}
	
	/**
	 * Video counterpart of startFragmentAudio, using its own id counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		
		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);

		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Video counterpart of addFragmentAudioMediaPacket, with the same null and unknown-timecode
	 * handling.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTimecode));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacket);

				addVideoRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 90 + 118)+getContextStr()+JSON.endsWith("", 55 - 30)+startTimecode);
		}
	}

	/**
	 * Video counterpart of setFragmentAudioHeader; the finished fragment carries video media info
	 * instead of audio.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment videoFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (videoFragment != null)
		{
			videoFragment.mediaInfoVideo = mediaInfoVideo;

			addCompletedFragment(videoFragments, videoFragment, fragmentHeader, getLatestStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(videoFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterHolder(repeaterHolder, false);

			if ((maxChunkLogCount >= 0) && ((maxChunkLogCount == 0 || (videoFragment.fragmentId <= maxChunkLogCount))))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars(53 * 13, "")+getContextStr()+JSON.endsWith("", 49 * 53)+videoFragment.fragmentId+Base64.getChars(31 - -61, "")+videoFragment.frames.size()+JSON.endsWith("", 868 / 178)+(videoFragment.duration / 10000));
		}
	}

	/**
	 * Same as endFragmentAudio for video; its holder is the one that trims the video repeater
	 * list.
	 */
	public void endFragmentVideo(long startTimecode, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTimecode;
			
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(endTime);

			addVideoRepeaterHolder(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 457 / 117)+getContextStr()+Base64.getChars(29 * 63, "")+startTimecode);
	}

	/**
	 * Rebuilds the manifest from the finished fragment stores. It first picks a shared time
	 * window, then builds the header, audio, video, data and protection text outside ismcXMLLock,
	 * and finally swaps all cached pieces in together under the lock. With no fragments of any
	 * kind, or on any exception, the previously cached manifest stays in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();

			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();

			StringBuffer samplesData = new StringBuffer();
			StringBuffer streamIndexData = new StringBuffer();
			StringBuffer protection = new StringBuffer();

			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataFragments.size();
			
			if(videoCount > 0 || audioCount > 0 || dataCount > 0)
			{

				// Each array gives the start in element 0 and the stop in element 1, and element 2
				// can raise the window length. A null array means that track contributes no
				// bounds.
				long[] audioStartStopTimecode = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimecode = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// Window length in ticks: the configured target, for example 24,000 ms times
				// 10,000 giving 240,000,000, raised to either track's element 2 if that is larger.
				long manifestTargetDuration = smoothManifestTargetDuration*(SECONDSTOSILVERLIGHT/1000);

				if(audioStartStopTimecode != null)
					manifestTargetDuration = Math.max(manifestTargetDuration, audioStartStopTimecode[2]);

				if(videoStartStopTimecode != null)
					manifestTargetDuration = Math.max(manifestTargetDuration, videoStartStopTimecode[2]);

				long manifestStartTimecode = -1;
				long manifestStopTimecode = -1;

				// With both tracks present, the window is fitted to their overlap. With a length
				// of 240,000,000, audio 0 to 300,000,000 and video 10,000,000 to 290,000,000
				// overlap by 280,000,000, so the window ends at 290,000,000 and starts at
				// 50,000,000.
				if(audioStartStopTimecode != null && videoStartStopTimecode != null)
				{
					long testMinTimecode = Math.max(audioStartStopTimecode[0], videoStartStopTimecode[0]);
					long testMaxTimecode = Math.min(audioStartStopTimecode[1], videoStartStopTimecode[1]);

					if((testMaxTimecode-testMinTimecode) >= manifestTargetDuration)
					{
						manifestStopTimecode = testMaxTimecode;
						manifestStartTimecode = manifestStopTimecode-manifestTargetDuration;
						// A window that would start before zero is moved to run from 0 to its
						// length, so its stop can lie past the last fragment.
						if(manifestStartTimecode < 0){
							manifestStartTimecode = 0;
							manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
						}
					}
					else if((testMaxTimecode-testMinTimecode) > 0)
					{
						// When the overlap is shorter than the window, the window starts at the
						// overlap start and runs one length, pulled back to end at the later track
						// stop if it runs past it. An overlap of 100,000,000 to 200,000,000 with
						// stops of 200,000,000 and 250,000,000 gives 100,000,000 to 340,000,000,
						// pulled back to 10,000,000 to 250,000,000.
						manifestStartTimecode = testMinTimecode;
						manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
						if(manifestStopTimecode > Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1])){
							manifestStopTimecode = Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1]);
							manifestStartTimecode = manifestStopTimecode-manifestTargetDuration;
							if(manifestStartTimecode < 0){
								manifestStartTimecode = 0;
								manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
							}
						}
					}
					else
					{
						//This case streams are completely out of sync
						manifestStopTimecode = Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1]);
						// When there is no overlap at all, the window ends at the later of the two
						// stops.
						manifestStartTimecode = manifestStopTimecode-manifestTargetDuration;
						if(manifestStartTimecode < 0){
							manifestStartTimecode = 0;
							manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
						}
					}
				}
				else if(audioStartStopTimecode != null)
				{
					// The single-track cases end the window at that track's stop.
					manifestStopTimecode = audioStartStopTimecode[1];
					manifestStartTimecode = manifestStopTimecode-manifestTargetDuration;
					if(manifestStartTimecode < 0){
						manifestStartTimecode = 0;
						manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
					}
				}
				else if(videoStartStopTimecode != null)
				{
					manifestStopTimecode = videoStartStopTimecode[1];
					manifestStartTimecode = manifestStopTimecode-manifestTargetDuration;
					if(manifestStartTimecode < 0){
						manifestStartTimecode = 0;
						manifestStopTimecode = manifestStartTimecode+manifestTargetDuration;
					}
				}

				// build SmoothStreamingMedia
				String smoothStreamingMedia = Base64.getChars(39 - -8, "") +
												smoothStreamingMediaMajorVersion + JSON.endsWith("", 108 + 37) +
												smoothStreamingMediaMinorVersion + JSON.endsWith("", 36 - -17) +
												readAheadSize + JSON.endsWith("", 765 / 244) +
												dvrWindowLength*MILLISTOSILVERLIGHT + JSON.endsWith("", 869 / 168) +
												"\n";

				if (audioCount > 0)
				{
					// Audio text is built while holding the audio store's lock, so the media info
					// and chunk times come from one consistent state.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						// build streamIndexAudio
						streamIndexAudio = Base64.getChars(52 + 31, "") +
												streamIdPrefix + JSON.endsWith("", 2 - 42) +
												Base64.getChars(41 * 15, "") + JSON.endsWith("", 1 + 99) +
												Base64.getChars(1158 / 170, "") + Base64.getChars(17 * 45, "") +
												"\n";


						// Codec private data is added, hex encoded, only when the media info has
						// it.
						String codecPrivateData = "";
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							codecPrivateData = JSON.endsWith("", 53 - 11) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						

						String audioFourCC = mediaInfoAudio.getAudioFourCC();

						qualityLevelAudio =	JSON.endsWith("", 1085 / 208) +
												audioFourCC + Base64.getChars(296 / 61, "") +
												mediaInfoAudio.getAudioSamplingRate() + Base64.getChars(23 * 41, "") +
												mediaInfoAudio.getAudioChannels() + JSON.endsWith("", 114 - 106) +
												mediaInfoAudio.getAudioBitsPerSample() + JSON.endsWith("", 1356 / 254) +
												mediaInfoAudio.getAudioPacketSize() + JSON.endsWith("", -61 + 92) +
												mediaInfoAudio.getAudioTag() + "" +
												codecPrivateData + 
												Base64.getChars(17 * 25, "") + "\n";

						// Chunk entries for the chosen window; each array gives the start in
						// element 0 and the stop in element 1.
						List<long[]> chunks = audioFragments.getTimeInfo(manifestStartTimecode, manifestStopTimecode, smoothManifestMinFragmentCount);

						int count = 0;
						for (long[] chunk : chunks)
						{
							count++;

							String attr = "";
							// Only the last chunk carries its length explicitly, so a start of
							// 230,000,000 and a stop of 250,000,000 add 20,000,000.
							if (count == chunks.size())
								attr = JSON.endsWith("", -66 - 36) + (chunk[1] - chunk[0]) + "";

							samplesAudio.append(JSON.endsWith("", 227 / 61) + chunk[0] + "" + attr + Base64.getChars(-52 - 15, "") + "\n");
						}
					}
				}

				if (videoCount > 0)
				{
					// Video text is built under the video store's lock for the same consistency as
					// audio.
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						// build streamIndexVideo
						streamIndexVideo = Base64.getChars(14 + 79, "") +
												mediaInfoVideo.getVideoWidth() + JSON.endsWith("", 59 * 19) +
												mediaInfoVideo.getVideoHeight() + Base64.getChars(107 - 91, "") +
												mediaInfoVideo.getDisplayWidth() + JSON.endsWith("", 25 * 47) +
												mediaInfoVideo.getDisplayHeight() + Base64.getChars(75 + 111, "") +
												streamIdPrefix + JSON.endsWith("", 499 / 82) +
												Base64.getChars(19 + 3, "") + Base64.getChars(41 - -50, "") +
												Base64.getChars(1161 / 210, "") + JSON.endsWith("", 27 - -50) +
												"\n";


						String codecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							codecPrivateData = Base64.getChars(119 + 30, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When an application context exists and the fourCC equals a fixed string,
						// the context's H.264 codec id replaces it.
						if (appContext != null && JSON.endsWith("", 57 - -63).equals(videoFourCC))
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

						qualityLevelVideo =	Base64.getChars(7 * 61, "") +
												videoFourCC + Base64.getChars(55 * 29, "") +
												mediaInfoVideo.getVideoWidth() + JSON.endsWith("", 61 - 24) +
												mediaInfoVideo.getVideoHeight() + "" +
												codecPrivateData + 
												Base64.getChars(28 + 43, "") + "\n";

						// Video chunk lines use the same window as audio, with the length given on
						// the last chunk only.
						List<long[]> chunks = videoFragments.getTimeInfo(manifestStartTimecode, manifestStopTimecode, smoothManifestMinFragmentCount);

						int count = 0;
						for (long[] chunk : chunks)
						{
							count++;

							String attr = "";
							if (count == chunks.size())
								attr = Base64.getChars(59 + 16, "") + (chunk[1] - chunk[0]) + "";

							samplesVideo.append(JSON.endsWith("", -61 - 45) + chunk[0] + "" + attr + JSON.endsWith("", 390 / 58) + "\n");
						}
					}
				}

				// Data track text is added only when data fragments exist, using the same window
				// as audio and video.
				if(dataCount > 0)
					appendDataTrackXml(streamIndexData, manifestStartTimecode, manifestStopTimecode, dataTrackHandler);

				// Protection text is built only while a key is set. A null header gives an empty
				// header value, but the section is still written.
				if (playReadyKeyInfo != null)
				{
					String protectionHeaderStr = "";

					byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (protectionHeader != null)
					{
						protectionHeaderStr = Base64.encodeBytes(protectionHeader, 8);
					}
					
					protection.append(Base64.getChars(305 / 73, ""));
					protection.append(JSON.endsWith("", 11 - -51) + protectionHeaderStr + JSON.endsWith("", 29 * 23) + "\n");
					
					protection.append(JSON.endsWith("", 21 * 19));
				}

				StringBuffer xml = new StringBuffer();
				
				// Everything in this block runs under ismcXMLLock, so readers never mix pieces
				// from two rebuilds.
				synchronized (ismcXMLLock)
				{
					xml.append(Base64.getChars(10 - -10, ""));
					xml.append(smoothStreamingMedia);

					xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
			
					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio)
					{
						xml.append(streamIndexAudio);
						xml.append(qualityLevelAudio);
						xml.append(samplesAudio);
						xml.append(Base64.getChars(19 * 7, ""));
					}
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with one fixed substring
						// removed, while the cached piece below keeps it unchanged.
						xml.append(streamIndexVideo.toString().replace(Base64.getChars(269 / 52, ""), ""));
						xml.append(qualityLevelVideo);
						xml.append(samplesVideo);
						xml.append(JSON.endsWith("", 69 + 61));
					}
					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();
					
					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();

					xmlIsLiveData = dataCount > 0;
					if (xmlIsLiveData)
						xml.append(streamIndexData);

					// The protection flag follows whether any protection text was built in this
					// pass.
					xmlIsProtection = protection.length() > 0;
					if (xmlIsProtection)
						xml.append(protection);
					
					xmlProtection = protection.toString();

					xml.append(JSON.endsWith("", -9 - -32));
					xmlISMC = xml.toString();
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and every cached piece keeps its previous value.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 363 / 56), e);
		}
	}

	public int getVideoBitrate()
	{
		int bitrate = 0;
		// Reads the media info under the video store lock and returns 0 when no video media info
		// has been stored.
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
		}
		return bitrate;
	}

	public int getAudioBitrate()
	{
		int bitrate = 0;
		// Audio counterpart of getVideoBitrate, returning 0 without audio media info.
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
		}
		return bitrate;
	}

	public PacketFragmentList getAudioPacket(long timecode, boolean forward)
	{
		// Looks up finished audio fragment bytes for a timecode; forward is passed to the store
		// unchanged.
		PacketFragmentList packetFragments = audioFragments.getFragmentBytes(timecode, forward);
		return packetFragments;
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean forward)
	{
		// Delegates with maxSize 0.
		return getVideoPacket(timecode, forward, 0);		
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean forward, int maxSize)
	{
		// Looks up finished video fragment bytes for a timecode; forward and maxSize are passed to
		// the store unchanged.
		PacketFragmentList packetFragments = videoFragments.getFragmentBytes(timecode, forward, maxSize);

		return packetFragments;
	}

	public String getXMLSmoothStreamingMedia()
	{
		// Each getter below reads under ismcXMLLock and returns the value cached by the last
		// successful updateISMCXML.
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	public long getPlaylistDuration()
	{
		// Takes the longer of the video and audio store durations and converts it from ticks to
		// milliseconds, so 240,000,000 ticks become 24,000.
		long duration = Math.max(videoFragments.getDuration(), audioFragments.getDuration());
		duration = duration / (SECONDSTOSILVERLIGHT / 1000);
		return duration;
	}

	public boolean testPlaylistDuration(long testDuration)
	{
		long duration = getPlaylistDuration();
		// True when testDuration is 0 or the playlist covers at least that many milliseconds;
		// 20,000 passes against 24,000, and 30,000 fails.
		if (!(testDuration == 0 || duration >= testDuration))
			return false;

		return true;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}
	
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		// The handler set here is what updateISMCXML passes to appendDataTrackXml; with none set,
		// data fragments add no manifest text.
		this.dataTrackHandler = dataTrackHandler;
	}
	
	public void clearFragmentData()
	{
		// Empties data fragments and rebuilds the manifest; nothing is posted to the repeater
		// lists for data.
		dataFragments.clear();
		updateISMCXML();
	}
	
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		// Data fragments skip the pending stage. Start, duration and header arrive together and
		// the fragment is finished at once, with no frames after the header.
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;
		
		addCompletedFragment(dataFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());
	}
	
	private final void appendDataTrackXml(StringBuffer data, long startTimecode, long endTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			// Writes one data stream index: a header with type, optional attributes and quality
			// level count, a URL line with streamIdPrefix, one line per quality level indexed from
			// 0, then chunk lines for the window with the length on the last chunk only. A missing
			// handler, track or quality level list returns before anything is written; errors are
			// logged and writing stops where it was.
			if(dataTrackHandler == null)
				return;
			
			SmoothStreamingDataTrack track = dataTrackHandler.getTrackInfo();
			if(track == null)
				return;
			
			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = track.getQualityLevels();
			if(CollectionUtils.isEmpty(qualityLevels))
				return;
			
			String type = track.getType();
			if(StringUtils.isEmpty(type))
				type = Base64.getChars(53 - -41, "");
			
			String name = track.getName();
			// Optional attributes become empty text when missing, so every format slot stays
			// filled.
			name = StringUtils.isEmpty(name) ? "" : String.format(JSON.endsWith("", 43 * 47), name);
			
			String subType = track.getSubType();
			subType = StringUtils.isEmpty(subType) ? "" : String.format(JSON.endsWith("", -63 - 29), subType);
			
			String language = track.getLanguage();
			language = StringUtils.isEmpty(language) ? "" : String.format(Base64.getChars(1204 / 179, ""), language);
			
			int qualityLevelsSize = qualityLevels.size();
			
			// StreamIndex
			data.append(String.format(JSON.endsWith("", 601 / 158), type, subType, name, language, qualityLevelsSize));
			data.append("\n");
			
			// streamIndex url=
			data.append(String.format(JSON.endsWith("", 658 / 176) + streamIdPrefix + Base64.getChars(41 * 3, ""), JSON.endsWith("", 39 * 33), Base64.getChars(46 + 22, "")));
			data.append("\n");
			
			// QualityLevel
			int index = 0;
			String fourCC = null;
			String bitrate = null;
			for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
			{
				fourCC = qualityLevel.getFourCC();
				fourCC = StringUtils.isEmpty(fourCC) ? "" : String.format(Base64.getChars(445 / 81, ""), fourCC);
				
				bitrate = qualityLevel.getBitrate();
				// An empty bitrate falls back to a fixed string.
				bitrate = StringUtils.isEmpty(bitrate) ? JSON.endsWith("", 755 / 212) : bitrate;
				
				data.append(String.format(Base64.getChars(39 * 23, ""), index, bitrate, fourCC));
				data.append("\n");
				
				index++;
			}
			
			List<long[]> chunks = dataFragments.getTimeInfo(startTimecode, endTimecode, smoothManifestMinFragmentCount);
			int count = 0;
			String attr = null;
			for (long[] chunk : chunks)
			{
				count++;

				attr = "";
				if (count == chunks.size())
					attr = JSON.endsWith("", 63 * 25) + (chunk[1] - chunk[0]) + "";

				data.append(Base64.getChars(51 * 47, "") + chunk[0] + "" + attr + Base64.getChars(-38 - -44, "") + "\n");
			}
			
			data.append(Base64.getChars(-43 + 86, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 35 * 59), e);
		}
	}
	
	public byte[] getDataPacket(long timecode, boolean forward)
	{
		// Returns only the buffer of the first packet fragment for the timecode, or null when the
		// store, the lookup or its fragment list is empty.
		if (dataFragments == null)
			return null;
		
		PacketFragmentList packetFragment = dataFragments.getFragmentBytes(timecode, forward);
		if(packetFragment == null)
			return null;
		
		List<IPacketFragment> fragments = packetFragment.getFragments();
		if(CollectionUtils.isEmpty(fragments))
			return null;
		
		for(IPacketFragment fragment : fragments)
		{
			return fragment.getBuffer();
		}
		
		return null;
	}
	
	public boolean isReadAheadTimecodeVideo(long timecode)
	{
		Long timecodeObj = new Long(timecode);
		synchronized (readAheadTimecodesVideo)
		{
			// Membership test on the bounded list, scanning at most maxReadAheadTimecodes entries.
			return readAheadTimecodesVideo.contains(timecodeObj);
		}
	}

	public void addReadAheadTimecodeVideo(long timecode)
	{
		// Adds a timecode once and ignores duplicates. When the list is over the cap, the oldest
		// entries at the front are removed, so with a cap of 100 the 101st new timecode drops the
		// first.
		Long timecodeObj = new Long(timecode);
		synchronized (readAheadTimecodesVideo)
		{
			if (!readAheadTimecodesVideo.contains(timecodeObj))
			{
				readAheadTimecodesVideo.add(timecodeObj);
				// keep only the most recent timecodes
				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
					readAheadTimecodesVideo.remove(0);
			}
		}
	}

	public boolean isReadAheadTimecodeAudio(long timecode)
	{
		Long timecodeObj = new Long(timecode);
		synchronized (readAheadTimecodesAudio)
		{
			// Audio counterpart of isReadAheadTimecodeVideo.
			return readAheadTimecodesAudio.contains(timecodeObj);
		}
	}

	public void addReadAheadTimecodeAudio(long timecode)
	{
		// Audio counterpart of addReadAheadTimecodeVideo, with the same cap and oldest-first
		// removal.
		Long timecodeObj = new Long(timecode);
		synchronized (readAheadTimecodesAudio)
		{
			if (!readAheadTimecodesAudio.contains(timecodeObj))
			{
				readAheadTimecodesAudio.add(timecodeObj);
				// keep only the most recent timecodes
				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
					readAheadTimecodesAudio.remove(0);
			}
		}
	}
	
	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}

	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
	{
		// A new cap takes effect on the next add; lowering it does not shrink the lists until
		// then.
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}

	
}
