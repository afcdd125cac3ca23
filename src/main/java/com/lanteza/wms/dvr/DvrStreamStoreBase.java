/*
 * Keeps one stream's DVR recording: it checks each incoming group of video, audio and data
 * packets, maps their packet timecodes onto a continuous DVR timeline, writes each chunk to the
 * storage file system, and hands the resulting manifest entries to the stream manager. It also
 * serves chunks back by time or index, trying the memory cache, subclass storage, a media cache
 * and repeater origins in turn. init must run before anything else: it merges properties, lets the
 * subclass set up storage and purging, builds the chunker and manifest, and seeds the time mapper
 * from the manifest's furthest channel time. The recording flags gate storeChunks and
 * storeOnMetadata, and start, pause, resume and stop push each change to the manager. Most storing
 * and lookup paths lock the store instance, while the listener list has its own lock and
 * notifications run over a snapshot of it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply storage setup, the purge controller, manifest creation, reading chunks from
 * persistent storage and removing artifacts. The shared code reads the fileSystem, manifest and
 * purgeController fields those hooks fill in, so init must have run before chunks are stored or
 * fetched.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	
	/**
	 * These three logging switches start off and are set only from properties in initProperties.
	 */
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;
	
	/**
	 * Turns packet holders into DvrChunk objects. While it is null, every store method ends in its
	 * "no chunk" warning and stores nothing.
	 */
	protected IDvrPacketConverter packetConverter; 
	
	/**
	 * Maps packet timecodes to DVR timeline times. It is created at the end of init and stays null
	 * before then, which is why resetTimeMap checks for null.
	 */
	private DvrTimeMapper timeMapper;
	
	/**
	 * In milliseconds. It is the largest allowed gap between the audio and video start timecodes,
	 * and also the most that audio duration may exceed video duration.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound in milliseconds for any single track's chunk duration; 120000 ms is two minutes.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Cap on invalid-chunk detail logs per reset; a cap of 0 is treated as unlimited in
	 * storeChunks.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	
	
	protected boolean logValidChunkDetails = false;
	/**
	 * Cap on valid-chunk detail logs, counted the same way as the invalid ones, with 0 again
	 * meaning unlimited.
	 */
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	
	/**
	 * A gap in milliseconds between the expected and the actual next packet time; above it, the
	 * timeline is re-anchored. packetDeltaToNotify is the larger-gap threshold above which that
	 * re-anchoring is also reported to the manager.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
	
	/**
	 * 30 * 60 * 60 = 108000 seconds, or 30 hours. The base stopIfMaximumRecordingReached does
	 * nothing with it.
	 */
	protected long maxRecordingLengthSeconds = 30 * 60 * 60;
	
	/**
	 * An optional hook that can replace the UTC time chosen in determineUtcTimes. It is created
	 * only when a delegate class name is configured.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Values put here before init act as store-level overrides: initProperties layers them over
	 * the manager's properties.
	 */
	protected WMSProperties properties = new WMSProperties();  
	protected String streamName;
	protected IDvrManifest manifest;
	
	/**
	 * 600 seconds (ten minutes). It is passed to the chunker, which uses it to pick the storage
	 * group container for each chunk's DVR time.
	 */
	protected int chunkGroupingSeconds = 10 * 60;
	/**
	 * initProperties replaces this value from properties before initChunkCaching uses it to pick
	 * the memory cache implementation.
	 */
	protected String chunkMemoryCacheClass = JSON.endsWith("", 12 + 113);
	protected String purgeControlClass = JSON.endsWith("", 38 + 120);
	
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	
	protected String manifestPersisterClass;
	
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";
	
	/**
	 * Guarded by its own monitor rather than the store's, so that registering listeners never
	 * waits on a chunk store in progress.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<>();
	
	/**
	 * The packet time at which the next video or audio chunk is expected, taken as the last start
	 * plus its duration. The value -1 means nothing has been stored yet, and it forces a timeline
	 * reset with notification.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	protected IDvrChunkMemoryCache chunkCache;
	
	protected IDvrStreamManager dvrManager;
	/**
	 * The origin URL used to find repeater sources. It comes from the DVR application context, or
	 * from the application instance when the context gives null or "".
	 */
	protected String repeaterChunkOriginUrl;
	
	/**
	 * Each flag makes its warning a one-time event: once set, later failures of that lookup path
	 * stay silent for the life of the store.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;
	/**
	 * The pair of switches that chooses the UTC source. useFirstHolderUtc prefers the audio holder
	 * when audio is present, and useAlternateUtc swaps a holder's UTC for the first packet's own
	 * UTC.
	 */
	private boolean useFirstHolderUtc = true;
	private boolean useAlternateUtc = false;
	private boolean mediaCacheEnabled = false;
	private String randomAccessReaderClass = JSON.endsWith("", 294/95);

	/**
	 * initProperties can replace this name with a prefix plus eight random characters.
	 */
	String cupertinoMediaName = JSON.endsWith("",483/112);
	
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	/**
	 * Default PIDs 256, 257, 258 and 512, each overridable by an integer property in
	 * initProperties.
	 */
	private int videoPid = 256;
	private int audioPid = 257;
	private int dataPid = 258;
	private int ecmPid = 512;
	/**
	 * Starts from the manager's storage window and can be overridden by a property, or later by
	 * setDvrStorageWindowSeconds.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Both secrets are passed to DvrRawChunksHolder.deserialize when chunks fetched from a
	 * repeater or the media cache are decoded.
	 */
	private String encryptionSharedSecret = null;
	private String appEncryptionSecret = null;
	
	/**
	 * Only records the manager and stream name; nothing is usable until init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * The order of steps matters. Properties come first because initChunkCaching reads
	 * chunkMemoryCacheClass and the chunker takes chunkGroupingSeconds. The time mapper comes last
	 * because it needs the manifest that createManifest builds.
	 */
	@Override
	public void init() 
	{		
		synchronized(this)
		{
			this.contextString = dvrManager.getContextStr() + "" + streamName;

			logStateChange(Base64.getChars(59*7,""));
			
			initProperties();
			initializeStorageSystem();
			
			initChunkCaching();
			initPacketConverter();
			
			initPurgeController();

			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			createManifest();
				
			// Seeding the mapper with the manifest's furthest time lets a reloaded recording
			// continue after its existing content instead of overlapping it.
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
		
			this.timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}

	protected abstract void initializeStorageSystem();

	protected abstract void initPurgeController();
	
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();		
	}
	
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * Merge order: the manager's properties go in first, then values held on this store before the
	 * call overwrite them. Example: the manager has key K=5 and the store held K=7, so K ends as
	 * 7. Each field is then read from the merged set, using defaults equal to the field
	 * initializers.
	 */
	protected void initProperties()
	{
		// The context is fetched up front but used only for the repeater origin URL below. With no
		// application instance, it comes from a DvrApplicationContext built with null.
		DvrApplicationContext context = this.getDvrContext();
		
		WMSProperties contextProps = new WMSProperties();
		contextProps.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		
		properties.putAll(contextProps);

		chunkGroupingSeconds = properties.getPropertyInt(Base64.getChars(780/217,""), 10 * 60);
		allowableAVPacketDelta = properties.getPropertyInt(JSON.endsWith("", 53 + 16), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.getChars(375/93,""), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.getChars(233/48,""), 200);
		packetDeltaToNotify = properties.getPropertyInt(JSON.endsWith("", 37 - 42), 200);
		maxInvalidChunksLogged = properties.getPropertyInt(Base64.getChars(126 + 110,""), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(JSON.endsWith("", 89 + 125), logInvalidChunkDetails);
		// A non-empty filter narrows invalid-chunk logging to streams whose base name matches it,
		// either exactly or as a regular expression.
		String invalidLogFilter = properties.getPropertyStr(Base64.getChars(488/111,""), null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidLogFilter))
			logInvalidChunkDetails = matchesStreamFilter(this.dvrManager.getStreamBaseName(), invalidLogFilter); 
		
		maxValidChunksLogged = properties.getPropertyInt(Base64.getChars(8+79,""), 10);
		logValidChunkDetails = properties.getPropertyBoolean(JSON.endsWith("", 17*21), logValidChunkDetails);
		String validLogFilter = properties.getPropertyStr(Base64.getChars(17*17,""), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(validLogFilter))
			logValidChunkDetails = matchesStreamFilter(this.dvrManager.getStreamBaseName(), validLogFilter);
		
		this.repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl(); 
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		// This overwrites the initializer value with the configured one, using a "" default, just
		// before init builds the cache from it.
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.getChars(1023/204, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.endsWith("", 27-63), "");

		this.useFirstHolderUtc = properties.getPropertyBoolean(JSON.endsWith("", 13*63), this.useFirstHolderUtc);
		this.useAlternateUtc = properties.getPropertyBoolean(Base64.getChars(979/221, ""), this.useAlternateUtc);

		String utcDelegateClass = properties.getPropertyStr(Base64.getChars(22-(-64), ""), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);

		this.mediaCacheEnabled = properties.getPropertyBoolean(Base64.getChars(7*35,""), this.mediaCacheEnabled);
		this.randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("",41*55), this.randomAccessReaderClass);
		
		this.logStateChanges = properties.getPropertyBoolean(Base64.getChars(824/201, ""), this.logStateChanges);
		this.logChunkRetrieval = properties.getPropertyBoolean(JSON.endsWith("", 53 + 73), this.logChunkRetrieval);
		this.logFailedRetrievals = properties.getPropertyBoolean(Base64.getChars(19*55, ""), this.logFailedRetrievals);

		this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
		// The property wins over the manager's window only when it is present, because the
		// manager's value is passed as its default.
		this.dvrWindowSeconds = properties.getPropertyInt(JSON.endsWith("", 59 + 82), this.dvrWindowSeconds);

		this.maxRecordingLengthSeconds = properties.getPropertyLong(JSON.endsWith("", 63 + 18), this.maxRecordingLengthSeconds);

	
		// The first flag only supplies the default for the second. So the second property decides,
		// and the first applies only when the second is absent.
		boolean randomCupertinoDefault = properties.getPropertyBoolean(Base64.getChars(60 - -58,""), false);
		boolean randomCupertino = properties.getPropertyBoolean(Base64.getChars(-58+100,""), randomCupertinoDefault);
		
		if (randomCupertino)
		{
			this.cupertinoMediaName = JSON.endsWith("", 999/150) + HTTPStreamerUtils.getRandomString(8);
		}
		
		// PID properties default to the current field values, so when a property is missing the
		// 256/257/258/512 defaults remain.
		this.videoPid = properties.getPropertyInt(Base64.getChars(2021,""), videoPid);
		this.audioPid = properties.getPropertyInt(Base64.getChars(427/96,""), audioPid);
		this.dataPid = properties.getPropertyInt(JSON.endsWith("", 1129/208), dataPid);
		this.ecmPid = properties.getPropertyInt(Base64.getChars(57*35,""), ecmPid);

		
		boolean randomSmoothDefault = properties.getPropertyBoolean(JSON.endsWith("",-49-15), false);
		boolean randomSmooth = properties.getPropertyBoolean(JSON.endsWith("",1161),randomSmoothDefault);
		
		if (randomSmooth)
		{
			this.smoothRandomString = JSON.endsWith("",45*19) + HTTPStreamerUtils.getRandomString(8) + "";
		}

		
		boolean randomSanJoseDefault = properties.getPropertyBoolean(Base64.getChars(51*47,""), false);
		boolean randomSanJose = properties.getPropertyBoolean(JSON.endsWith("",134),randomSanJoseDefault);
		
		if (randomSanJose)
		{
			this.sanJoseRandomString = Base64.getChars(55,"") + HTTPStreamerUtils.getRandomString(8);
		}

		// The repeater shared secret comes from the manager. The application secret is read only
		// when both an application instance and its properties exist, and otherwise it stays null.
		encryptionSharedSecret = this.dvrManager.getEncryptionRepeaterSharedSecret();
		if (this.dvrManager.getApplicationInstance() != null && this.dvrManager.getApplicationInstance().getProperties() != null)
			this.appEncryptionSecret = this.dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 53-(-1)), null);
		
		// Log information about initialization
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (this.repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.getChars(111,""), 
					JSON.endsWith("", 17 * 5), this.getContextStr(), this.repeaterChunkOriginUrl));
			
		
		// Build out requested properties
		if (logger.isInfoEnabled())
		{
			List<String> messages = new ArrayList<>();
			
			messages.add(String.format(Base64.getChars(55 + 103,""), JSON.endsWith("", 87 + 7), this.dvrWindowSeconds));

			messages.add(String.format(Base64.getChars(548/87,""), 
					Base64.getChars(596/193,""), this.chunkGroupingSeconds));

			messages.add(String.format(JSON.endsWith("", 23 * 13), Base64.getChars(-49 - 35,""), this.allowableAVPacketDelta));
			messages.add(String.format(Base64.getChars(25 * 7,""),  JSON.endsWith("", 7 * 19), this.packetDeltaToTriggerTimeReset));
			messages.add(String.format(JSON.endsWith("", 257/41),  Base64.getChars(65 - 1,""), this.packetDeltaToNotify));
			
			if (randomCupertino)
				messages.add(String.format(JSON.endsWith("", -16 - 6), this.cupertinoMediaName));
			
			if (randomSmooth)
				messages.add(String.format(Base64.getChars(585/138,""), this.smoothRandomString));
			
			if (randomSanJose)
				messages.add(String.format(JSON.endsWith("", 45 * 63), this.sanJoseRandomString));

			logger.info(String.format(Base64.getChars(-47 - 30,""), Base64.getChars(1300/220,""), getContextStr(), messages));
		}
	}
	
	/**
	 * Returns true for an empty filter, an exact name match, or a regular-expression match.
	 * Example: the filter "cam.*" matches "cam1" by regex. A malformed pattern throws inside
	 * matches, and that exception is swallowed, so the result is false.
	 */
	private final boolean matchesStreamFilter(String streamName, String filter)
	{
		// If no stream filter is provided, then we match all streams.
		if (StringUtils.isEmpty(filter))
			return true;

		// If filter matches, we definitely match.
		if (filter.equals(streamName))
			return true;

		// See if our stream name matches the regular expression
		// provided by the filter.
		try {
			if (streamName.matches(filter))
				return true;			
		} catch (Exception e) {}

		return false;
	}

	/**
	 * Never returns null when there is no application instance; it builds a context with null
	 * instead. With an instance, it returns whatever the instance returns.
	 */
	private final DvrApplicationContext getDvrContext()
	{
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);

		return appInstance.getDvrApplicationContext();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#shutdown()
	 */
	@Override
	public void shutdown()
	{
	}
	
	/**
	 * Returns the larger of the DVR times of channel 8 (read as video) and channel 9 (read as
	 * audio); the data channel is not consulted. Example: video 60000 and audio 59980 give 60000.
	 * With no manifest, or neither channel present, the result is 0.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long vDuration = 0;
		long aDuration = 0;
		long maxDuration = 0;
		
		if (this.manifest != null)
		{
			DvrChannelManifest videoChannel = this.manifest.getManifestChannel(8);
			if (videoChannel != null)
				vDuration = videoChannel.getDvrTime();

			DvrChannelManifest audioChannel = this.manifest.getManifestChannel(9);
			if (audioChannel != null)
				aDuration = audioChannel.getDvrTime();
		}
		
		maxDuration = aDuration;
		
		if (vDuration > aDuration)
			maxDuration = vDuration;
		
		return maxDuration;
	}
	
	public abstract void createManifest();

	/**
	 * Strips every match of a fixed pattern from the name with replaceAll, so the pattern is
	 * treated as a regular expression.
	 */
	protected String normalizeStreamName(String streamName)
	{
		String stream = streamName.replaceAll(Base64.getChars(509/92,""), "");
		
		return stream;
	}
	
	/**
	 * This and the three checks below report false until a manifest exists, rather than failing.
	 */
	@Override
	public boolean hasVideo() 
	{
		if (this.manifest != null)
			return this.manifest.hasVideo();
		
		return false;
	}

	@Override
	public boolean hasAudio() 
	{
		if (this.manifest != null)
			return this.manifest.hasAudio();
		
		return false;
	}

	@Override
	public boolean hasData() 
	{
		if (this.manifest != null)
			return this.manifest.hasData();
		
		return false;
	}

	@Override
	public boolean hasOnMetadata() 
	{
		if (this.manifest != null)
			return this.manifest.hasOnMetadata();
		
		return false;
	}

	@Override
	public boolean canRecord() 
	{
		return this.canRecord;
	}

	/**
	 * The flag changes only while not recording; during a recording the request is logged and
	 * ignored. The state is logged either way. Like setCanPlay and setHasEncryption, this method
	 * needs a non-null manifest and does not call notifyStateChange.
	 */
	@Override
	public void setCanRecord(boolean canRecord) 
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(63*55,""),
					JSON.endsWith("", 824/158), getContextStr()));
		}
		
		logStateChange(JSON.endsWith("",1130/165));
	}

	@Override
	public boolean canPlay() 
	{
		return this.canPlay;
	}

	@Override
	public void setCanPlay(boolean canPlay) 
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
		
		logStateChange(JSON.endsWith("",41*35));
	}

	@Override
	public boolean hasEncryption() 
	{
		return this.hasEncryption;
	}

	@Override
	public void setHasEncryption(boolean hasEncryption) 
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
		
		logStateChange(Base64.getChars(1+84,""));
	}


	@Override
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}
	
	@Override
	public boolean isRecording()
	{
		return this.isRecording;
	}

	@Override
	public boolean isLive()
	{
		return this.isLive;
	}
	
	@Override
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}
	
	/**
	 * Succeeds only when recording is allowed and not already running. It then marks the store
	 * both recording and live, and notifies the manager. A refusal logs which of the two
	 * conditions failed.
	 */
	@Override
	public boolean startRecording()
	{
		boolean started = false;
		if (this.canRecord() && !this.isRecording())
		{
			this.isRecording = true;
			this.isLive = true;

			notifyStateChange();
			started = true;
		}
		else if (!this.canRecord())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-39-48,""),
					Base64.getChars(81-36,""), getContextStr()));
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(1463/219,""),
					JSON.endsWith("", -26 + 97), getContextStr()));
		
		logStateChange(Base64.getChars(50-34,""));
		
		return started;

	}
	
	/**
	 * Sends the manager a snapshot of all five flags, so the manager never reads them while they
	 * are half-updated.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}

	/**
	 * Pausing rebases the time mapper onto the manifest's current end time, so chunks stored after
	 * resume continue from there. The pause flag is set even when no recording is running.
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean paused = false;
		if (!this.isRecordingPaused())
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			this.resetTimeMap();
			paused = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-30-38,""),
					Base64.getChars(11*9,""), getContextStr()));
		}
		
		logStateChange(Base64.getChars(99+11,""));
		
		return paused;
	}
	
	/**
	 * Only clears the pause flag and notifies the manager. The time map was already rebased at
	 * pause, and the next stored chunk re-anchors it anyway because of the packet-gap check.
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean resumed = false;
		if (this.isRecordingPaused())
		{
			this.isRecordingPaused = false;
			notifyStateChange();
			resumed = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -12 - -56), 
					JSON.endsWith("", 95 + 84), getContextStr()));
		}
		
		logStateChange(JSON.endsWith("",1387/207));
		
		return resumed;
	}
	
	/**
	 * Clears paused, recording and live together, so a later startRecording begins from a clean
	 * state.
	 */
	@Override
	public boolean stopRecording()
	{
		boolean stopped = false;
		
		if (this.isRecording())
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			
			notifyStateChange();
			stopped = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 485/92),
					Base64.getChars(70 + 118, ""), getContextStr()));
		
		logStateChange(JSON.endsWith("", 51 * 43));
		
		return stopped;
	}
	
	public void start()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#reset()
	 */
	@Override
	public void reset()
	{
		this.numInvalidChunksLogged = 0;
		this.numValidChunksLogged = 0;

		synchronized(this)
		{
			resetTimeMap();
		}		
	}

	/**
	 * Runs one group of track chunks through checks, timeline mapping, storage and manifest
	 * building. It returns index -1 when nothing was stored. Otherwise the result holds the shared
	 * chunk index plus each stored track's DVR, packet and UTC start times. Any of the three
	 * holders may be null, which means that track is absent.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder)
	{		
		int currentScte35PID = -1;
		boolean invalid = false;
		boolean timeReset = false;
		boolean timeResetNotify = false;
		
		long timeResetPacketTime = 0L;
		long timeResetDvrTime = 0L;
		long videoTimeReset = 0L;
		long audioTimeReset = 0L;
		long dataTimeReset = 0L;
		
		TimeMapRecord tmapRecord = null;
		List<DvrManifestEntry> manifestEntries = new ArrayList<>();
		
		DvrChunkStorageInfo results = new DvrChunkStorageInfo();
		results.index = -1L;
		
		// Every chunk is rejected unless recording is allowed, running and not paused. The
		// rejection is returned without taking the lock.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(601/94,""), 
					Base64.getChars(43*29,""), this.getContextStr(), vHolder.getPacketTimecode(), vDur));
			logStateChange(Base64.getChars(46+9,""));
			return new DvrChunkStorageInfo(-1L);
		}
		
		// Tracks the largest start time among the entries stored in this call. It stays -1 if none
		// is stored and is passed to changeCurrentTime at the end.
		long latestMaxStartTime = -1L;		
		synchronized(this)
		{
			long vPktTime = 0L;
			long aPktTime = 0L;
			long dPktTime = 0L;
			
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;
			
			if (aHolder != null)
			{
				aPktTime = aHolder.getPacketTimecode();
				hasAudio = true;
			}
			
			if (vHolder != null)
			{
				vPktTime = vHolder.getPacketTimecode();
				hasVideo = true;
			}

			if (dHolder != null)
			{
				dPktTime = dHolder.getPacketTimecode();
				hasData = true;
			}

			// Determine UTC timecodes based upon configured properties
			DvrRelatedTimecodes timecodes = this.determineUtcTimes(aHolder, vHolder, dHolder);
			
			// Check timecode rules
			if (hasVideo && vDur <= 0)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.endsWith("", 22-21),
						Base64.getChars(15*45, ""), this.getContextStr(), vDur));

				invalid = true;
			}

			if (hasAudio && aDur <= 0)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.getChars(746/192,""), 
						JSON.endsWith("", 103 - 23), this.getContextStr(), aDur));
				invalid = true;
			}

			if (hasVideo && vDur > this.allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(
						JSON.endsWith("", 13 + 50), Base64.getChars(69 + 106, ""), this.getContextStr(), vDur, this.allowableMaximumChunkDuration));

				invalid = true;
			}

			if (hasAudio && aDur > this.allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(
						Base64.getChars(55 * 29, ""), JSON.endsWith("", 59 * 59), this.getContextStr(), aDur, this.allowableMaximumChunkDuration));

				invalid = true;
			}

			if (hasAudio && hasVideo)
			{
				long apktDelta = Math.abs(aPktTime - vPktTime);
				if (apktDelta > this.allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.getChars(119+118,""), 
							Base64.getChars(-5 - -40, ""), this.getContextStr(), 
							apktDelta, this.allowableAVPacketDelta, aPktTime, vPktTime));	
					invalid = true;
				}
				else
				{
					// Only audio running longer than video is checked, because the difference is
					// signed. With a delta of 2000, aDur 6000 and vDur 3500 give 2500, which is
					// rejected. The reverse case gives -2500 and passes.
					long durDelta = aDur - vDur;
					if (durDelta > this.allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.getChars(-2 - -52, ""), 
								JSON.endsWith("", 3+89), this.getContextStr(), durDelta, this.allowableAVPacketDelta, aDur, vDur));
						invalid = true;
					}
				}
			}
			
			// Invalid chunks return before the expected packet times are updated. So a rejected
			// chunk does not move the point the next chunk's gap is measured from.
			if (invalid)
			{
				if (this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
				{
					this.numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.getChars(-50 - 56, ""), vDur, vHolder, aDur, aHolder, dDur, dHolder);
				}
				
				return new DvrChunkStorageInfo(-1L);
			}
			
			// Reaching this point indicates valid chunk that will be stored
			if (this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
			{
				this.numValidChunksLogged++;
				logChunk(Level.INFO, Base64.getChars(27-35,""), vDur, vHolder, aDur, aHolder, dDur, dHolder);
			}
			
			// Gap check for a timeline reset. Example: the last video chunk started at 18000 and
			// ran 2000, so 20000 is expected. A start of 20150 (gap 150) keeps the mapping. A
			// start of 20500 (gap 500) exceeds 200, so it resets, and it notifies if the notify
			// threshold is also 200. The first chunk, where the expected time is -1, always resets
			// and notifies.
			if (hasVideo)
			{
				if (this.vNextExpectedPacketTime == -1)
				{
					timeReset = true;
					timeResetNotify = true;
				}
				else
				{
					long vDelta = Math.abs(this.vNextExpectedPacketTime - vPktTime);
					if (vDelta > this.packetDeltaToTriggerTimeReset)
					{
						timeReset = true;
						
						if (vDelta > this.packetDeltaToNotify)
							timeResetNotify = true;
					}
				}
			}
			
			if (hasAudio)
			{
				if (this.aNextExpectedPacketTime == -1)
				{
					timeReset = true;
					timeResetNotify = true;
				}
				else
				{
					long aDelta = Math.abs(this.aNextExpectedPacketTime - aPktTime);
					if (aDelta > this.packetDeltaToTriggerTimeReset)
					{
						timeReset = true;
						
						if (aDelta > this.packetDeltaToNotify)
							timeResetNotify = true;
					}
				}
			}

			
			// One index is taken from the manifest and shared by the video, audio and data entries
			// of this call, so they line up.
			int nextIndex = this.manifest.getNextChunkIndex();
			if (timeReset)
			{
				// The new mapping anchors at the manifest's current end, which continues the
				// timeline rather than jumping to the incoming packet times.
				long nextDvrTime = this.getNextDvrTimeFromManifest();
				
				boolean useAudio = false;
				
				if (hasAudio && hasVideo)
				{
					// The anchor uses the earlier of the two start times. The other track's packet
					// time is then at or after the anchor when it is mapped below.
					if (aPktTime < vPktTime)
						useAudio = true;
				}				
				else if (hasVideo)
					useAudio = false;
				else if (hasAudio)
					useAudio = true;
								
				// The old mapping is kept for the log line and for the reset notification sent
				// after the lock is released.
				timeResetPacketTime = timeMapper.getPacketTime();
				timeResetDvrTime = timeMapper.getDvrTime();
				
				// Find packet time and utc timecode of the track the mapping is based on
				long resetPacketTime;
				long utcTime;
				
				if (useAudio)
				{
					resetPacketTime = aPktTime;
					utcTime = timecodes.a;
				}
				else
				{
					resetPacketTime = vPktTime;
					utcTime = timecodes.v;
				}
				
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(
						String.format(Base64.getChars(11*59,""), 
								JSON.endsWith("", -13 + 110), getContextStr(), timeResetDvrTime, 
								timeResetPacketTime, nextDvrTime, resetPacketTime, utcTime));

				this.timeMapper.setMapping(nextDvrTime, resetPacketTime);
				
				TimeMapRecord newRecord = new TimeMapRecord(nextDvrTime, resetPacketTime, utcTime);
				
				// The time-map entry goes into the list ahead of the chunk entries and carries the
				// same chunk index, so the manifest records where the new mapping begins.
				manifestEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextIndex, nextDvrTime, resetPacketTime, utcTime, newRecord));
			}
			
			long vDvrTime = -1L;			
			long aDvrTime = -1L;
			long dDvrTime = -1L;


			// Determine timecode related details for tracks and find the dvr start times
			if (hasVideo)
			{
				// A negative mapped time rejects the whole call at this point. Any entries already
				// added to the local list are then dropped with it.
				vDvrTime = timeMapper.getDvrTime(vPktTime);
				this.vNextExpectedPacketTime = vPktTime + vDur;
				
				if (vDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(
							JSON.endsWith("", -59 - -46), 
							JSON.endsWith("", 71 + 2), this.getContextStr(), vDvrTime));

					return new DvrChunkStorageInfo(-1L);
				}
			}

			if (hasAudio)
			{
				this.aNextExpectedPacketTime = aPktTime + aDur;
				aDvrTime = timeMapper.getDvrTime(aPktTime);
				
				if (aDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(
							JSON.endsWith("", 9+103), 
							Base64.getChars(406/95, ""), this.getContextStr(), aDvrTime));

					return new DvrChunkStorageInfo(-1L);
				}
			}
			
			if (hasData)
			{
				dDvrTime = timeMapper.getDvrTime(dPktTime);
				if (dDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(
							JSON.endsWith("", 718/142), JSON.endsWith("", 876 / 168), 
							this.getContextStr(), dDvrTime));

					return new DvrChunkStorageInfo(-1L);
				}
			}
			
			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;
			
			// A codec entry is queued when no codec entry covers this DVR time, or when the
			// covering entry's codec differs from the holder's.
			boolean updateCodec = false;
			if (hasVideo && vHolder != null)
			{
				IMediaCodecInfo codec = vHolder.getCodecInfo();
				if (codec != null && codec instanceof MediaCodecInfoVideo)
				{
					vCodec = (MediaCodecInfoVideo)codec;
					
					DvrManifestCodecEntry entry = this.manifest.getCodecEntryForTime(vDvrTime);
					if (entry == null)
						updateCodec = true;
					else if (entry instanceof DvrManifestCodecEntry && !vCodec.equals(entry.getVideoCodec()))
						updateCodec = true;						
				}
				
				// A null result means the converter or the artifact step failed. That track then
				// adds nothing to the result or to latestMaxStartTime.
				DvrManifestEntry manifestEntry = this.storeVideoChunk(nextIndex, vDvrTime, vPktTime, timecodes.v, vDur, vHolder);
				if (manifestEntry != null)
				{
					manifestEntries.add(manifestEntry);
					
					results.index = nextIndex;
					results.vDvrStartTime = vDvrTime;
					results.vPacketTime = vPktTime;
					results.vUtcTime = timecodes.v;
				
					latestMaxStartTime = maxStartTimecode(latestMaxStartTime, manifestEntry);
				}
			}
			
			if (hasAudio && aHolder != null)
			{
				IMediaCodecInfo codec = aHolder.getCodecInfo();
				if (codec != null && codec instanceof MediaCodecInfoAudio)
				{
					aCodec = (MediaCodecInfoAudio)codec;
					
					DvrManifestCodecEntry entry = this.manifest.getCodecEntryForTime(aDvrTime);
					if (entry == null)
						updateCodec = true;
					else if (entry instanceof DvrManifestCodecEntry && !aCodec.equals(entry.getAudioCodec()))
						updateCodec = true;						
				}

				DvrManifestEntry manifestEntry = this.storeAudioChunk(nextIndex, aDvrTime, aPktTime, timecodes.a, aDur, aHolder);
				if (manifestEntry != null)
				{
					manifestEntries.add(manifestEntry);
					
					results.index = nextIndex;
					results.aDvrStartTime = aDvrTime;
					results.aPacketTime = aPktTime;
					results.aUtcTime = timecodes.a;

					latestMaxStartTime = maxStartTimecode(latestMaxStartTime, manifestEntry);
				}
			}
			
			
			if (updateCodec)
			{
				// The codec entry is placed at the earlier of the audio and video times when both
				// exist, at the audio values for audio only, and at the video values otherwise.
				long codecDvrTime = vDvrTime;
				long codecPktTime = vPktTime;
				long codecUtcTime = timecodes.v;
				
				if (hasAudio && hasVideo)
				{
					codecDvrTime = Math.min(aDvrTime, vDvrTime);
					codecPktTime = Math.min(aPktTime, vPktTime);
					codecUtcTime = Math.min(timecodes.a, timecodes.v);
				}
				else if (hasAudio)
				{
					codecDvrTime = aDvrTime;
					codecPktTime = aPktTime;
					codecUtcTime = timecodes.a;
				}
				
				DvrManifestEntry manifestEntry = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), codecDvrTime, codecPktTime, codecUtcTime, aCodec, vCodec);
				if (manifestEntry != null)
					manifestEntries.add(manifestEntry);
			}
			
			if (hasData)
			{
				// Data chunks take their duration from video or audio when available
				if (hasVideo && vDur > 0)
					dDur = vDur;
				else if (hasAudio && aDur > 0)
					dDur = aDur;

				DvrManifestEntry manifestEntry = this.storeDataChunk(nextIndex, dDvrTime, dPktTime, timecodes.d, dDur, dHolder);
				if (manifestEntry != null)
				{
					manifestEntries.add(manifestEntry);

					results.index = nextIndex;
					results.dDvrStartTime = dDvrTime;
					results.dPacketTime = dPktTime;
					results.dUtcTime = timecodes.d;
				
					latestMaxStartTime = maxStartTimecode(latestMaxStartTime, manifestEntry);
				}
			}
			
			// Update timeline reference given data stored this process
			changeCurrentTime(latestMaxStartTime);			
		}
	
		// Add manifest entries to the manifest to persist at the dvr manager level
		this.dvrManager.addManifestEntries(streamName, manifestEntries, null);
		
		// If the time was reset for this process, then we will notify.
		if (timeResetNotify)
			this.dvrManager.notifyTimeReset(this, timeResetDvrTime, timeResetPacketTime, tmapRecord);
			
		// Check if we have reached our maximum amount of recording.
		stopIfMaximumRecordingReached();
		
		return results;
	}

	/**
	 * A hook run after every successful storeChunks; the base version does nothing.
	 */
	protected void stopIfMaximumRecordingReached()
	{
	}
	
	/**
	 * Chooses one base UTC time and offsets the other tracks by their packet-time differences.
	 * Example: the audio UTC is 1000000, aPkt is 5000, vPkt is 5040 and dPkt is 5100, so video
	 * gets 1000040 and data 1000100. The base comes from audio when audio exists and
	 * useFirstHolderUtc is set, and from video otherwise. useAlternateUtc swaps in the first
	 * packet's UTC, and a configured delegate can replace the final choice.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aHolder, DvrPacketHolder vHolder, DvrPacketHolder dHolder)
	{
		long aCode = -1L;
		long vCode = -1L;
		
		long firstAudioUtc = -1;
		long firstVideoUtc = -1;
		
		long aPktTime = 0L;
		long vPktTime = 0L;
		long dPktTime = 0L;
		
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;
		
		if (aHolder != null)
		{
			hasAudio = true;

			aPktTime = aHolder.getPacketTimecode();
			aCode = aHolder.getUtcTimecode();

			firstAudioUtc = getFirstPacketUtcTime(aHolder);
		}
		
		if (vHolder != null)
		{
			hasVideo = true;

			vPktTime = vHolder.getPacketTimecode();
			vCode = vHolder.getUtcTimecode();

			firstVideoUtc = getFirstPacketUtcTime(vHolder);
		}

		if (dHolder != null)
		{
			hasData = true;

			dPktTime = dHolder.getPacketTimecode();
		}

		// Starts from each holder's own UTC, with -1 for data and for any absent track. The values
		// below then replace some of these with offsets from the base.
		DvrRelatedTimecodes timecodes = new DvrRelatedTimecodes(aCode, vCode, -1);
				
		long utcTime = aCode;
		
		if (hasAudio && this.useFirstHolderUtc)
		{
			utcTime = aCode;
			if (this.useAlternateUtc)
				utcTime = firstAudioUtc;
		}
		else
		{
			utcTime = vCode;
			if (this.useAlternateUtc)
				utcTime = firstVideoUtc;
		}
		
		if (this.utcDelegate != null)
			utcTime = this.utcDelegate.determineUtcTime(utcTime, aCode, firstAudioUtc, DvrPacketHolder.getFirstPacket(aHolder), vCode, firstVideoUtc, DvrPacketHolder.getFirstPacket(aHolder));
		
		if (hasAudio && this.useFirstHolderUtc)
		{
			timecodes.a = utcTime;
			if (hasVideo)
				timecodes.v = utcTime + (vPktTime - aPktTime);
			
			if (hasData)
				timecodes.d = utcTime + (dPktTime - aPktTime);
		}
		else
		{
			timecodes.v = utcTime;
			if (hasAudio)
				timecodes.a = utcTime + (aPktTime - vPktTime);
			
			if (hasData)
				timecodes.d = utcTime + (dPktTime - vPktTime);
		}
		
		return timecodes;
	}
	
	/**
	 * Returns -1 when the holder has no first packet or that packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(holder);
		if (packet != null && packet instanceof DvrAMFPacket)
			return ((DvrAMFPacket)packet).getUtcTime();
		
		return -1L;
	}
	
	/**
	 * Prefixes the message with the context string and delegates the per-track dump to
	 * DvrDebugUtils.
	 */
	protected void logChunk(Level level, String message, int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass),
				level, String.format(JSON.endsWith("",-27-(-56)),getContextStr(), message),
				vDur, vHolder, aDur, aHolder, dDur, dHolder);
	}

	/**
	 * Stores an onMetadata packet at the current DVR time of channel 9, bypassing the time mapper.
	 * It fails on a null packet, when recording is not active, on a negative channel time, or when
	 * no chunk can be built. On success, addOnMetadataChunk sends the entry to the manager itself.
	 */
	@Override
	public boolean storeOnMetadata(long code, long utcTime, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(11*25,""), 
					JSON.endsWith("", 28+3), this.getContextStr(), code));
			return false;
		}
		
		if (!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(1176/172,""), 
					Base64.getChars(-49 - 18, ""), this.getContextStr(), packet.getAbsTimecode()));
			logStateChange(JSON.endsWith("", 5 * 37));
			return false;
		}
		
		long nextDvrTime = this.manifest.getDvrTime(9);
		if (nextDvrTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(45*11,""), 
					JSON.endsWith("", 53-51), this.getContextStr(), nextDvrTime));
			return false;
		}
		
		DvrChunk metaChunk = null;
		if (this.packetConverter != null)
			metaChunk = this.packetConverter.createDvrOnMetadataChunk(nextDvrTime, code, packet);

		if (metaChunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 27 * 45),
					Base64.getChars(664/195,""), this.getContextStr(), code));
			return false;
		}

		this.addOnMetadataChunk(nextDvrTime, code, utcTime, metaChunk, packet);
		
		return true;
	}

	/**
	 * Returns null, which storeChunks skips, for a null or empty holder or a failed conversion. On
	 * success the entry also carries the holder's encryption list.
	 */
	protected DvrManifestEntry storeAudioChunk(int nextIndex, long nextDvrTime, long pktTime, long utcTimecode, int duration, DvrPacketHolder aHolder)
	{
		DvrChunk chunk = null;
		
		if (aHolder == null || aHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(9 * 47,""), 
					Base64.getChars(97 + 70,""), Base64.getChars(77 + 88,""), this.getContextStr(), duration));
			return null;
		}
				
		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrAudioChunk(nextDvrTime, nextIndex, duration, aHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(11 + 98,""), 
					Base64.getChars(23 * 33,""), JSON.endsWith("", 77 + 53), this.getContextStr(), nextDvrTime, duration));
			return null;
		}
				
		DvrManifestChunkEntry entry = addChunk(aHolder.getType(), nextDvrTime, pktTime, utcTimecode, duration, nextIndex, chunk);
		entry.setEncryptions(aHolder.getEncryptions());
		return entry;
	}

	/**
	 * Same flow as storeAudioChunk, using the video converter call; the holder's encryptions are
	 * again copied onto the entry.
	 */
	protected DvrManifestEntry storeVideoChunk(int nextIndex, long nextDvrTime, long pktTime, long utcTimecode, int duration, DvrPacketHolder vHolder)
	{
		DvrChunk chunk = null;
		if (vHolder == null || vHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 33*15),
					JSON.endsWith("", 24+33), Base64.getChars(35+95,""), this.getContextStr(), duration));
			return null;
		}
		
		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrVideoChunk(nextDvrTime, nextIndex, duration, vHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(125-80,""), 
					Base64.getChars(50-(-4),""), JSON.endsWith("", 69+80), this.getContextStr(), nextDvrTime, duration));
			return null;
		}

		// Add manifest that will be persist
		DvrManifestChunkEntry entry = addChunk(vHolder.getType(), nextDvrTime, pktTime, utcTimecode, duration, nextIndex, chunk);
		entry.setEncryptions(vHolder.getEncryptions());
		return entry;
	}
	
	/**
	 * Unlike audio and video, this also rejects a negative duration here but accepts 0. No
	 * encryption list is attached to data entries.
	 */
	protected DvrManifestEntry storeDataChunk(int nextIndex, long nextDvrTime, long pktTime, long utcTimecode, int duration, DvrPacketHolder dHolder)
	{
		DvrChunk chunk = null;
		if (dHolder == null || dHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 50 + 102),
					Base64.getChars(409/103,""), Base64.getChars(80-40,""), this.getContextStr(), duration));
			return null;
		}
		
		if (duration < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(26-12,""),
					Base64.getChars(6+40,""), JSON.endsWith("", 42 - -48), this.getContextStr(), duration));
			return null;
		}
		
		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrDataChunk(nextDvrTime, nextIndex, duration, dHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 146/38),
					Base64.getChars(73-72,""), JSON.endsWith("", 63*23), this.getContextStr(), nextDvrTime, duration));
			return null;
		}

		return addChunk(dHolder.getType(), nextDvrTime, pktTime, utcTimecode, duration, nextIndex, chunk);
	}
		
	/**
	 * Listeners are told before and after the artifact is written. The entry ends at start plus
	 * duration; for example, start 60000 and duration 2000 end at 62000. The new chunk is cached
	 * right away, so early reads don't need storage.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long nextDvrTime, long pktTime, long utcTimecode, int duration, int nextIndex, DvrChunk chunk)
	{
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(type, nextDvrTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, nextIndex, nextDvrTime, nextDvrTime+duration, pktTime, utcTimecode, artifact);
		
		if (this.chunkCache != null)
			this.chunkCache.addToCache(entry, chunk);
		
		notifyPostChunkAdded(this);
		
		return entry;
	}
	
	/**
	 * Metadata artifacts use type 0 and their own index sequence from the manifest. The entry is
	 * sent straight to the manager instead of being returned to a caller.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, chunk);
		int onMetadataIndex = this.manifest.getNextMetadataIndex();
		
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(onMetadataIndex, dvrTime, packetTime, utcTime, artifact, packet.getData());

		List<DvrManifestEntry> entries = new ArrayList<>();
		entries.add(entry);
		
		this.dvrManager.addManifestEntries(this.streamName, entries, null);
		
		notifyPostChunkAdded(this);
	}
	
	/**
	 * The chunker picks a group container from the DVR time, and the container is created if it is
	 * missing; if creation fails, null is returned. A file already at the target path is deleted
	 * first, and a failed delete only logs a warning before the write.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long code, DvrChunk chunk)
	{
		// Get the appropriate chunk identifier
		String groupContainer = chunker.determineChunkGroupIdentifier(code);
		
		if (!this.fileSystem.exists(groupContainer))
		{
			if (!this.fileSystem.createContainer(groupContainer))
			{
				String errorMessage = String.format(JSON.endsWith("", 49*59), 
						Base64.getChars(217/52,""), getContextStr(), groupContainer);

				WMSLoggerFactory.getLogger(logClass).error(errorMessage);
				return null;				
			}
		}
		
		String chunkFileName = determineChunkFileName(type, code, chunk);
		String chunkFilePath = groupContainer + IDvrFileSystem.separator + chunkFileName;
		
		if (this.fileSystem.exists(chunkFilePath))
		{
			if (!this.fileSystem.delete(chunkFilePath))			
				WMSLoggerFactory.getLogger(logClass).warn(String.format(
					JSON.endsWith("", -43-(-11)), this.getContextStr(), chunkFilePath));				
		}
		
		// Attempt to persist chunk
		try
		{
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), chunkFilePath, chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(31*25,""), 
					JSON.endsWith("", 1262/188), this.getContextStr(), chunkFilePath), e);
			
			// A failed write is logged and clears the path before the size lookup below.
			chunkFilePath = null;
		}

		// Calculate the resulting chunk size
		long size = this.fileSystem.getSize(chunkFilePath);	
		
		// The file size is narrowed to int for the artifact record.
		return new DvrChunkArtifact(groupContainer, chunkFileName, (int)size);
	}

	/**
	 * Splits the DVR time in milliseconds into hours, minutes, seconds and milliseconds, and
	 * formats them with a pattern chosen by type. Example: 3723456 gives 1 h, 2 min, 3 s and 456
	 * ms. Types 0, 8, 9 and 18 have their own patterns, and any other type uses the default.
	 */
	private final String determineChunkFileName(int type, long code, DvrChunk chunk)
	{
		long hours = code / (60 * 60 * 1000);
		long minutes = (code % (60 * 60 * 1000)) / (60 * 1000);
		long seconds = (code % (60 * 1000)) / 1000;
		long millis = code % 1000;
		
		String chunkFormat = JSON.endsWith("",59*5);
		
		switch(type)
		{
			case 0:
				chunkFormat = JSON.endsWith("", 63 * 45);
				break;
			case 8:
				chunkFormat = Base64.getChars(41 * 31, "");
				break;
			case 9:
				chunkFormat = JSON.endsWith("", -44 + 49);
				break;
			case 18:
				chunkFormat = JSON.endsWith("", 23 * 41);
				break;
		}

		String groupId = String.format(chunkFormat, hours, minutes, seconds, millis);
		
		return groupId;
	}

	/**
	 * An exact time-key lookup. Only chunk entries are fetched; other entry kinds found at that
	 * key give null.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long requestedTime)
	{
		DvrChunk chunk = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 306/74),
					Base64.getChars(834/174, ""), getContextStr(), type, requestedTime));

			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, requestedTime);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
			
			if (this.logChunkRetrieval)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 53*33),
						JSON.endsWith("", 16-(-17)), this.getContextStr(), type, requestedTime, manifestEntry, chunk));
			}
		}
		
		return chunk;
	}

	/**
	 * Snaps the request to the closest recorded start time and gives up when that is more than
	 * timeRange away. Example: a request for 61000 with closest start 60000 and range 500 has a
	 * difference of 1000, so the result is null.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int type, long requestedTime, long timeRange)
	{
		DvrChunk chunk = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.getChars(531/105,""), 
					Base64.getChars(18+123,""), getContextStr(), type, requestedTime, timeRange));
			return null;
		}
		
		synchronized(this)
		{
			long timeCode = this.getClosestStartTime(type, requestedTime);
			long timeDiff = Math.abs(requestedTime - timeCode);
			
			if (timeDiff > timeRange)
			{
				if (this.logChunkRetrieval)
				{
					WMSLoggerFactory.getLogger(logClass).info(
						String.format(JSON.endsWith("", 29 * 51), Base64.getChars(51 * 53, ""), getContextStr(), type, requestedTime, timeRange, timeCode));
				}

				return null;
			}

			DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, timeCode);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
			
			if (this.logChunkRetrieval)
			{
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(Base64.getChars(12-4,""),
								JSON.endsWith("",21*5), getContextStr(), type, requestedTime, timeRange, timeCode, manifestEntry, chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Looks up by manifest index under the store lock and fetches the chunk only when the entry is
	 * a chunk entry.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.getChars(5-6,""), 
					JSON.endsWith("",121-3), getContextStr(), type, index));

			return null;
		}

		synchronized(this)
		{
			DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByIndex(type, index);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
			
			if (this.logChunkRetrieval)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",1619/234),
						JSON.endsWith("",105+5), this.getContextStr(), type, index, manifestEntry, chunk));
			}
		}

		return chunk;
	}
	
	/**
	 * Tries the sources in order: memory cache, subclass storage, media cache (only when enabled),
	 * then repeater origins. The first non-null chunk stops the search. Any chunk found, including
	 * a memory-cache hit, is then put back into the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry != null)
		{
			chunk = this.retrieveChunkFromMemoryCache(entry);
			
			if (this.logChunkRetrieval && chunk != null)
				this.logRetrieval(Base64.getChars(16-(-59),""), entry, chunk);

			// Check to see if the chunk is stored in a persistent location
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				
				if (this.logChunkRetrieval && chunk != null)
					this.logRetrieval(JSON.endsWith("",37-(-59)), entry, chunk);
			}
						
			if (chunk == null && this.mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				
				if (this.logChunkRetrieval && chunk != null)
					this.logRetrieval(Base64.getChars(9*31,""), entry, chunk);
			}
			
			// Check to see if the chunk is stored on the repeater
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				
				if (this.logChunkRetrieval && chunk != null)
					this.logRetrieval(Base64.getChars(-23-(-16),""), entry, chunk);
			}
			
			if (chunk != null)
				this.addChunkToMemoryCache(entry, chunk);
			
			if (this.logFailedRetrievals && chunk == null)
				this.logFailedRetrieval(JSON.endsWith("",105-82), entry);
		}
				
		return chunk;
	}

	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry == null)
			return null;
		
		if (this.chunkCache != null)
			chunk = this.chunkCache.retrieveRawChunk(entry);
		
		return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null || chunk == null)
			return;
		
		if (this.chunkCache != null)
			this.chunkCache.addToCache(entry, chunk);
	}

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Tries each repeater origin URL in turn and stops at the first one whose data decodes to a
	 * chunk. An exception is logged and the next URL is tried, and each reader is closed in
	 * finally. A single repeaterWarned flag covers both the "no URLs" and "all failed" warnings,
	 * so at most one of them is ever logged.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		String streamName = this.dvrManager.getStreamBaseName();
		
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
		if (urls == null || urls.length == 0)
		{
			if (!this.repeaterWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -42 - -63),
						JSON.endsWith("", 44 - 37), getContextStr()));
				
				repeaterWarned = true;
			}
			
			return null;
		}
		
		for(LiveMediaStreamURL url : urls)
		{
			// The chunk path names the origin's application, instance, this store's stream name,
			// and the entry's type and index.
			String chunkPath = String.format(Base64.getChars(56-25,""), 
					url.getApplication(), url.getAppInstance(), this.streamName, entry.type, entry.index);
			
			String dvrServerHost = String.format(Base64.getChars(61*45,""), url.getDomain(), url.getPort());
			String baseURL = String.format(Base64.getChars(99-77,""), dvrServerHost);
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			
			try
			{
				chunkReader.init(baseURL, chunkPath);
				chunkReader.open();
			
				byte[] data = chunkReader.read();
				chunk = this.deserializeChunk(data);
				if (chunk != null)
					break;				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(58-(-55),""), 
						JSON.endsWith("",27*57), getContextStr(), e.getMessage()));
			}
			finally
			{
				try
				{
					chunkReader.close();
				}
				catch (IOException e) {}
			}
		}
		
		if (chunk == null)
		{
			if (!repeaterWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",19*39),
						JSON.endsWith("",94+10), getContextStr()));
	
				for(LiveMediaStreamURL url : urls)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(
							JSON.endsWith("",234/50),		
							Base64.getChars(5*11,""), getContextStr(), url.toString().replace(Base64.getChars(562/140,""), "")));
				}
				
				repeaterWarned = true;
			}
		}
		
		return chunk;
	}
	
	/**
	 * Asks each origin for the chunk through a random access reader instead of HTTP. The reader is
	 * bound to a disconnected stream named after the origin host and chunk path. A URL with no
	 * reader class instance is skipped. A missing file leaves the chunk null, and the loop moves
	 * on.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (!this.mediaCacheEnabled)
			return null;
		
		String streamName = this.dvrManager.getStreamBaseName();
		
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
		if (urls == null || urls.length == 0)
		{
			if (!this.mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(26+33,""), 
						JSON.endsWith("",5*43), getContextStr()));
				
				mediaCacheWarned = true;
			}
			
			return null;
		}
		
		for(LiveMediaStreamURL url : urls)
		{
			String chunkPath = String.format(JSON.endsWith("",-57-14), 
					url.getApplication(), this.streamName, entry.type, entry.index);
			
			String dvrServerHost = String.format(Base64.getChars(15*37,""), url.getDomain(), url.getPort());
			String.format(JSON.endsWith("",19-31), dvrServerHost);
						
			try
			{
				IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
				
				String streamFileDir = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				
				String pathname = JSON.endsWith("", 87 + 6) + "" + dvrServerHost + "" + chunkPath;
				String sourcePath = null;
				String fileExtension = JSON.endsWith("",49*43);
				String format = "";
				double startTime = 0;
				double endTime = -1;
				int playbackType = 1;
				
				// The disconnected stream only carries the name and range, so that the reader
				// factory can resolve the path.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(pathname, sourcePath, fileExtension, format, startTime, endTime, playbackType);
				
				// Open the chunk through the configured random access reader
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, streamFileDir, pathname, fileExtension, stream);
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 104+29), 
							JSON.endsWith("", 811/154), getContextStr(), randomAccessReaderClass));
					continue;
				}
				
				if (reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(43*29,""), 
								JSON.endsWith("", 8+55), getContextStr(), e.getMessage()), e);
					}
					
					// The whole file is read in one call into a buffer the size of the reader
					// length, narrowed to int.
					int readLen = (int)reader.length();
					byte[] buffer = new byte[readLen];
					reader.read(buffer, 0, readLen);
					
					try
					{
						reader.close();
					}
					catch (IOException e) {}
					
					chunk = this.deserializeChunk(buffer);
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("",233/54),
						JSON.endsWith("",45*11), getContextStr(), e.getMessage()), e);
				
				chunk = null;
			}
			
			if (chunk != null)
				break;				
		}
		
		if (chunk == null)
		{
			if (!mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(52-44,""), 
						JSON.endsWith("",43-1), getContextStr()));
	
				for(LiveMediaStreamURL url : urls)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(
							Base64.getChars(937/230,""),		
							Base64.getChars(59*11,""), getContextStr(), url.toString().replace(Base64.getChars(-6-40,""), "")));
				}
				
				mediaCacheWarned = true;
			}
		}
		
		return chunk;
	}

	protected void logRetrieval(String type, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(991/158,""),
				JSON.endsWith("",1-35), type, this.getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	/**
	 * Besides the failed entry, this logs the first and last recorded entries of the same type,
	 * which shows the range the manifest still holds.
	 */
	protected void logFailedRetrieval(String type, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(45-20,""),
				Base64.getChars(567/89,""), type, this.getContextStr(), entry.getType(), entry.getIndex(), entry));

		IDvrManifest manifest = this.getManifest();
		if (manifest == null)
			return;
		
		String firstLog = "";
		String lastLog = "";
		
		DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
		if (firstEntry != null)				
			firstLog = String.format(Base64.getChars(11*59,""), firstEntry.getIndex(), firstEntry);
		
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());				
		if (lastEntry != null)				
			lastLog = String.format(Base64.getChars(126-115,""), lastEntry.getIndex(), lastEntry);
		
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(20+2,""),
				Base64.getChars(41-(-52),""), type, this.getContextStr(), firstLog, lastLog));
	}
	
	/**
	 * Returns null for null or empty data. Otherwise it decodes with both secrets and keeps only
	 * the chunk of the first block. An empty block list also gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk chunk = null;
		if (data == null || data.length <= 0)
			return null;
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		chunksHolder.deserialize(data, this.encryptionSharedSecret, this.appEncryptionSecret);
		
		List<DvrRawChunkBlock> blocks = chunksHolder.getBlockList();
		if (!blocks.isEmpty())
		{
			DvrRawChunkBlock block = blocks.get(0);
			chunk = block.getChunk();
		}
				
		return chunk;
	}
		
	/**
	 * Without a manifest this returns null after a debug log; a miss is logged at debug level too.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channelID, int index) 
	{
		DvrManifestEntry entry = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", -26 - 59),
					Base64.getChars(1182/228, ""), getContextStr(), channelID, index));

			return entry;
		}
		
		entry = this.manifest.getRecordedEntryByIndex(channelID, index);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.getChars(409/61,""),
					Base64.getChars(231/64,""), getContextStr(), channelID, index));
		}
		
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channelID, long time) 
	{
		DvrManifestEntry entry = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.getChars(13*15,""), 
					JSON.endsWith("", 32 + 118), getContextStr(), channelID, time));
			return entry;
		}
		
		entry = this.manifest.getRecordedEntryByTimeKey(channelID, time);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(
					JSON.endsWith("", -27-(-49)), 
					JSON.endsWith("", -60-(-46)), getContextStr(), channelID, time));
		}
		
		return entry;
	}
	
	/**
	 * Reads under the store lock so the list is taken while no chunk is being stored. Without a
	 * manifest the result is null, not an empty list.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelID, long startTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 631/209),
					Base64.getChars(107+30,""), getContextStr(), channelID, startTime));
			return entries;
		}
		
		synchronized(this)
		{
			entries = this.manifest.getLiveEntriesWithLimit(channelID, startTime, limit);
		}
		
		return entries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelID, long startTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(
					JSON.endsWith("", -18-(-60)), 
					JSON.endsWith("", 32+121), 
					getContextStr(), channelID, startTime));
			return entries;
		}
		
		synchronized(this)
		{
			entries = this.manifest.getRecordedEntriesWithLimit(channelID, startTime, limit);
		}
		
		return entries;
	}
	
	/**
	 * Does nothing before init. Otherwise it rebases the mapper onto the manifest's current end
	 * time, the same value init uses.
	 */
	protected void resetTimeMap()
	{
		if (this.timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(logClass).info(String.format(
				JSON.endsWith("", -50-(-54)),
				Base64.getChars(-3-(-19),""), this.getContextStr(), nextDvrTime));
		
		timeMapper.resetNextDvrTime(nextDvrTime);
	}
	
	/**
	 * Needs a manifest; getDvrChunkNearTime calls this only after its own null check.
	 */
	@Override
	public long getClosestStartTime(int channel, long startTime) 
	{
		return this.manifest.getClosestStartTime(channel, startTime);
	}

	
	/**
	 * Skips a null entry, so a track whose storage failed cannot raise the maximum.
	 */
	private final long maxStartTimecode(long latestMaxStartTime, DvrManifestEntry entry)
	{
		if (entry == null)
			return latestMaxStartTime;
		
		long entryStartTime = entry.getStartTimecode();
		
		if (entryStartTime > latestMaxStartTime)
			return entryStartTime;
		
		return latestMaxStartTime;
	}

	/**
	 * The purge controller's time only moves forward; an older value just logs a warning. Example:
	 * current 60000 and latest 58000 give a warning. When no track was stored, -1 arrives here and
	 * stays below any non-negative current time.
	 */
	protected void changeCurrentTime(long latestMaxStartTime)
	{
		if (this.purgeController == null)
			return;
		
		long currentTime = this.purgeController.getCurrentTime();
		if (latestMaxStartTime >= currentTime)
			this.purgeController.setCurrentDvrTime(latestMaxStartTime);
			
		else
		{
			String warningMsg = String.format(Base64.getChars(267/55,""), 
					Base64.getChars(31+62,""), getContextStr(), this.purgeController.getCurrentTime(), latestMaxStartTime);
				
			WMSLoggerFactory.getLogger(logClass).warn(warningMsg);
		}
	}
	
	/**
	 * Listeners hear about the purge before the lock is taken and again after it is released. The
	 * manifest removes the entries and the subclass deletes their artifacts in between. Without a
	 * manifest, the post-purge callback gets a null list.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup entryGroupToPurge)
	{
		if (entryGroupToPurge == null || entryGroupToPurge.isEmpty())
			return;
		
		notifyPreChunksPurged(this, entryGroupToPurge);
		
		List<DvrManifestEntry> purgedEntries = null;
		synchronized(this)
		{
			if (this.manifest != null)
			{
				purgedEntries = this.manifest.purgeEntries(entryGroupToPurge);
				removeArtifacts(purgedEntries);
			}
		}
		
		notifyPostChunksPurged(this, entryGroupToPurge, purgedEntries);
	}
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entriesToRemove);
	
	/**
	 * Uses ArrayList add, so registering the same listener twice makes it fire twice; remove takes
	 * out one occurrence per call.
	 */
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener) 
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}		
	}
	
	/**
	 * Each notifier iterates over a copy, so a listener may add or remove listeners during its
	 * callback without disturbing the loop. The store itself is always what is passed to
	 * listeners.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore liveStreamPacketizerDvr)
	{
		for(IDvrStoreChunkListener listener : copyChunkListeners())
			listener.preChunkAdded(this);
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore liveStreamPacketizerDvr) 
	{
		for(IDvrStoreChunkListener listener : copyChunkListeners())
			listener.postChunkAdded(this);
	}

	final void notifyPreChunksPurged(IDvrStreamStore liveStreamPacketizerDvr, DvrManifestEntryRangeGroup groupToRemove)
	{
		for(IDvrStoreChunkListener listener : copyChunkListeners())
			listener.preChunksPurged(this, groupToRemove);
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore liveStreamPacketizerDvr, DvrManifestEntryRangeGroup groupToRemove, List<DvrManifestEntry> items)
	{
		for(IDvrStoreChunkListener listener : copyChunkListeners())
			listener.postChunksPurged(this, groupToRemove, items);
	}

	/**
	 * The copy is made under the list's lock, and the callbacks run outside that lock.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> currentListeners = null;
		synchronized(dvrChunkListeners)
		{
			currentListeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return currentListeners;
	}	
	
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public String getContextStr()
	{
		return contextString;
	}

	@Override
	public DvrTimeMapper getTimeMapper()
	{	
		return timeMapper;
	}
	
	@Override
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}
	
	@Override
	public int getDvrStorageWindowSeconds() 
	{
		return dvrWindowSeconds;
	}

	/**
	 * Overrides the configured window after init; nothing else here is recomputed from it.
	 */
	public void setDvrStorageWindowSeconds(int value)
	{
		this.dvrWindowSeconds = value;
	}

	@Override
	public IDvrChunker getChunker()
	{
		return chunker;
	}

	@Override
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest() 
	{
		return manifest;
	}
		
	@Override
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	/**
	 * Hands entries straight to the manifest, so it needs createManifest to have run.
	 */
	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}
	
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}
	
	public int getVideoPID()
	{
		return this.videoPid;
	}
	
	public int getAudioPID()
	{
		return this.audioPid;
	}
	
	public int getDataPID()
	{
		return this.dataPid;
	}
	
	public int getECMPID()
	{
		return this.ecmPid;
	}
	
	public String getSmoothRandomString()
	{
		return this.smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return this.sanJoseRandomString;
	}
	
	
	/**
	 * Logs the state label with all five flags, only when state logging was enabled through
	 * properties.
	 */
	private final void logStateChange(String state)
	{
		if (this.logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(362/52,"")
				, this.getContextStr(), state, this.isRecording, this.isRecordingPaused, 
				this.isLive, this.canRecord, this.canPlay));
		}
	}
	
	/**
	 * Includes the merged property set, so the output grows with the configuration.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("",1473/238), 
				Base64.getChars(54-1,""), this.streamName, this.isManifestLoaded,
				this.canPlay, this.canRecord, this.hasEncryption, this.isLive, this.isRecording, this.isRecordingPaused, this.properties);
	}
}
