/*
 * Turns one live media stream into numbered chunks and publishes them to players and to downstream
 * repeaters. The base class passes each packet to internalHandlePacket, which forwards it to a
 * SanJosePacketHandler. The handler calls back startChunk, addToChunk, setMetaData,
 * setCodecInfoAudio/Video and endChunk on this object. Incoming audio and video are interleaved by
 * timecode in sortTS and passed through the one-item lookahead in encryptTS before addToChunkTS
 * appends them to the open chunk and records a repeater item. endChunkTS stores the finished chunk
 * in chunkMap, trims old chunks and repeater items, and rebuilds the playlist text and ABST
 * bootstrap bytes. All of this shared state is guarded by `lock`, which the synchronized getters
 * also take, so readers on other threads see whole updates.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Receives chunk events from the packet handler through ISanJoseChunkWriter. Only one chunk is
 * open at a time (currentChunk), and init must run before any packet arrives so the handler
 * settings and encryption info are in place.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;
	
	/**
	 * Upper bound on chunkMap size; trimChunks drops the oldest chunks until the map holds no more
	 * than this many.
	 */
	private int maxChunkCount = 10; 
	/**
	 * isPlaylistReady compares chunkMap.size() against this value.
	 */
	private int minPlaylistChunks = 1;	//min size the playlist must be before allowing play	
	/**
	 * A negative value turns chunk logging off, zero logs every chunk, and a positive value logs
	 * only chunks whose index is at or below it.
	 */
	private int dumpChunkLimit = 10;		//last chunk to dump  to the log
	/**
	 * Number of trailing chunks listed in the start ABST; the full ABST lists one more.
	 */
	private int playlistChunkCount = 4;
	/**
	 * Repeater items whose chunk id is more than this many chunks behind the newest stored chunk
	 * are dropped in trimChunks.
	 */
	private int repeaterChunkCount = 4;	//size of the repeater buffer (chunks)
	/**
	 * The sparse filter in buildABST and getMetaDataChunk runs only when this is greater than 1,
	 * so the default of 1 disables it.
	 */
	private int sparseChunkMaxStep = 1;
	/**
	 * Derived from the field initializer above (2 by default) unless a property sets it
	 * explicitly.
	 */
	private int sparseChunkMinGap = sparseChunkMaxStep+1;
	/**
	 * The next five values are not used here; applyPacketHandlerSettings copies them into the
	 * packet handler, which decides where chunks break.
	 */
	private int chunkDurationTarget = 10000; 
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	
	private int packetSortTime = 0;
	
	private String encryptionKeyStr = null;
	private String repeaterKeyStr = null;
	private String repeaterKeyExStr = null;
	private boolean repeaterEnabled = true;
	private boolean logChunkOverhead = false;
	
	private String title = null;
	private boolean chunksCacheable = false;
	
	//lock used for sections that modify existing objects such as a chunk
	private Object lock = new Object();
	
	//the chunkMap is updated via synchronized method calls
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	
	/**
	 * Incremented at each startChunk, so the first chunk has index 1; chunk indices are the keys
	 * of chunkMap.
	 */
	private int chunkCounter = 0;
	
	//the playlist fields are updated via synchronized update and get calls
	private String playlistStr = "";
	/**
	 * Holds a per-stream media element that getMultibitratePlaylistF4M copies into a multi-bitrate
	 * manifest after substituting bitrate tokens.
	 */
	private String playlistFragmentStr = "";
	/**
	 * fullABST and startABST are replaced as whole objects in refreshPlaylists, so readers holding
	 * the old bytes are not affected by a rebuild.
	 */
	private ABSTData fullABST = new ABSTData();
	private ABSTData startABST = new ABSTData();
	private boolean useFullABSTForStart = true;
	/**
	 * Stays -1 until the first refresh with at least one chunk; after that it equals
	 * playlistVersion.
	 */
	private int abstBootstrapVersion = -1;
	
	//stream en key
	private SanJoseEncInfo encInfo = null;
	/**
	 * Ensures the key recovery in startChunkTS runs only for the first key chunk it sees.
	 */
	private boolean encKeyInitialized = false;
	//packet handler objects
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Each repeater item gets the current value and the counter is then incremented. Because items
	 * are only added at the tail and removed at the head, sequences in repeaterItems stay
	 * consecutive, which getRepeaterItemsSanJose relies on.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * Track numbers of the open chunk; when both are set, sortTS interleaves audio and video by
	 * timecode instead of passing them straight through.
	 */
	private int chunkMediaIndex = -1;
	private int chunkTrackA = -1;
	private int chunkTrackB = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The one holder that encryptTS keeps back until the next holder, or the end of the chunk,
	 * decides whether it needs padding.
	 */
	private SanJoseTSHolder pendingTSHolder;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-chunk reorder queues filled by sortTS with type 8 (audio) and type 9 (video) holders.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	
	private int playlistVersion = 0;
	/**
	 * High-water mark of repeaterItems.size(), updated in trimChunks and reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItemsSeen = 0;
	/**
	 * Bits per second measured once, from the first stored chunk, in refreshPlaylists; zero until
	 * a chunk has both data and a duration.
	 */
	private int calculatedBitrate = 0;
	private String randomSessionStr = "";
	private String sessionIdSuffix = "";
	
	protected String originRepeaterContext = null;
	
	/**
	 * Result of buildABST: the serialized bootstrap bytes plus the first and last fragment indices
	 * written into its fragment table (-1 when no table was written).
	 */
	class ABSTData
	{
		byte bytes[] = null;
		long firstChunkIndex = -1;	//the first chunk index in the ABST data table
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	};

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	//every stream that is packetized has a name, group, app instance and stream properties
	@Override
	public void init(String streamName, String streamGroupName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizeItem) 
	{
		// Each setting below is read twice. The second read uses the first result as its default,
		// so the second key wins when both are set, and application instance properties override
		// stream properties where both are read.
		super.init(streamName, streamGroupName, appInstance, packetizeItem);

		WMSProperties props = getProperties();
		WMSProperties appInstProps = appInstance.getProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		
		this.streamName = streamName;
		
		//the app context of this HTTP streamer
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 5 + 109), true);
		
		//so clients can identify the playlist
		title=props.getPropertyStr(Base64.getChars(11 * 61, ""), title);
		// A title is always present afterwards, because buildABST writes title.getBytes() without
		// a null check.
		if (title == null)
			title=streamName;
    	
		// Ties repeater keys to this server and stream context; the same string goes with every
		// chunk-start repeater item so a receiver can reverse the key derivation.
		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();
		
		//flag for enabling or disabling the repeater buffer
		repeaterEnabled = props.getPropertyBoolean(JSON.endsWith("", 1149 / 177),repeaterEnabled);
		repeaterEnabled = props.getPropertyBoolean(JSON.endsWith("", 836 / 192),repeaterEnabled);
		repeaterEnabled = appInstProps.getPropertyBoolean(JSON.endsWith("", 57 * 59),repeaterEnabled);
		repeaterEnabled = appInstProps.getPropertyBoolean(Base64.getChars(72 + 115, ""),repeaterEnabled);
		useFullABSTForStart = appInstProps.getPropertyBoolean(Base64.getChars(55 * 29, ""),useFullABSTForStart);

		//get props used for flushing old chunks
		maxChunkCount = props.getPropertyInt(Base64.getChars(27 - -27, ""),maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.endsWith("", 25 + 18),maxChunkCount);
		minPlaylistChunks = props.getPropertyInt(Base64.getChars(25 + 82, ""),minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(Base64.getChars(1002 / 185, ""),minPlaylistChunks);
		dumpChunkLimit = props.getPropertyInt(Base64.getChars(107 + 3, ""),dumpChunkLimit);
		dumpChunkLimit = props.getPropertyInt(Base64.getChars(-5 - -12, ""),dumpChunkLimit);
		playlistChunkCount = props.getPropertyInt(Base64.getChars(246 / 70, ""),playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.endsWith("", 41 - -33),playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.getChars(6 - 47, ""),repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.getChars(576 / 110, ""),repeaterChunkCount);
		
		//these properties are used to determine how sparse the media playlist should be
		sparseChunkMaxStep = props.getPropertyInt(JSON.endsWith("", 47 + 66),sparseChunkMaxStep);
		sparseChunkMinGap = props.getPropertyInt(JSON.endsWith("", 27 + 110),sparseChunkMinGap);
		
		//target chunk duration and the allowed tolerance around it
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 59 * 17),chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 84 + 92),chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.getChars(31 * 61, ""),chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.getChars(104 + 36, ""),chunkDurationTolerance);
		
		//the amount of time to wait for codec info packets to arrive
		waitForCodecTime = props.getPropertyInt(Base64.getChars(-28 - -22, ""),waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.getChars(3 * 27, ""),waitForCodecTime);
		
		//the maximum number of packets that can be held by the packet handler
		maxSaveHolderSize = props.getPropertyInt(JSON.endsWith("", 104 + 64),maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.getChars(23 - -2, ""),maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(Base64.getChars(8 + 13, ""),maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.getChars(24 + 46, ""),maxChunkKeyCount);
		
		//whether chunks may be broken on PTS
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.getChars(549 / 84, ""),chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.getChars(7 * 37, ""),chunkBreakOnPTS);
		
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 1138 / 183),packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", -50 - -62),packetSortTime);
		
		//these flags enable various logging options
		debugLogging = props.getPropertyBoolean(JSON.endsWith("", 792 / 230),debugLogging);
		debugLogging = props.getPropertyBoolean(JSON.endsWith("", 37 * 19),debugLogging);
		debugAACTimecodes = props.getPropertyBoolean(Base64.getChars(45 * 41, ""),debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 23 * 59),debugAACTimecodes);
		
		//this flag enabled logging for chunk overhead information
		logChunkOverhead = props.getPropertyBoolean(Base64.getChars(526 / 83, ""),logChunkOverhead);
		
		//this option marks chunks as cacheable
		chunksCacheable = props.getPropertyBoolean(JSON.endsWith("", 15 * 59),chunksCacheable);
		chunksCacheable = props.getPropertyBoolean(JSON.endsWith("", 591 / 197),chunksCacheable);
		
		//set encryption key URL (this is the location of the key)
		encryptionKeyStr = props.getPropertyStr(Base64.getChars(116 + 11, ""),encryptionKeyStr);
		encryptionKeyStr = appInstProps.getPropertyStr(JSON.endsWith("", 1 + 32),encryptionKeyStr);
		//repeater keys used to pass the encryption key between origin and edge
		repeaterKeyStr = props.getPropertyStr(JSON.endsWith("", 112 - 19),repeaterKeyStr);
		repeaterKeyStr = appInstProps.getPropertyStr(JSON.endsWith("", 77 - 74),repeaterKeyStr);
		repeaterKeyExStr = props.getPropertyStr(Base64.getChars(23 * 9, ""),repeaterKeyExStr);
		repeaterKeyExStr = appInstProps.getPropertyStr(JSON.endsWith("", 89 - 7),repeaterKeyExStr);
		
		//optionally add a random per-session suffix to the playlist
		boolean useTCPerSessionSuffix = props.getPropertyBoolean(Base64.getChars(120 - 41, ""),false);
		useTCPerSessionSuffix = appInstProps.getPropertyBoolean(JSON.endsWith("", 7 * 61),useTCPerSessionSuffix);
		useTCPerSessionSuffix = props.getPropertyBoolean(JSON.endsWith("", 41 * 25),useTCPerSessionSuffix);
		useTCPerSessionSuffix = appInstProps.getPropertyBoolean(JSON.endsWith("", 5 + 91),useTCPerSessionSuffix);
		// The random string is always generated and exposed through getRandomSessionStr; it
		// becomes the session suffix only when the flag is on.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		if(useTCPerSessionSuffix)
			sessionIdSuffix = JSON.endsWith("", 35 * 25)+randomSessionStr;

		//send the props off to the packet handler
		applyPacketHandlerSettings();
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 283 / 49)+contextStr+JSON.endsWith("", 220 / 38)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 31 * 57)+contextStr+JSON.endsWith("", 53 * 31)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars(685 / 156, "")+contextStr+JSON.endsWith("", 983 / 218)+playlistChunkCount);
		
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 28 + 89)+contextStr+Base64.getChars(34 - -4, ""));
		}
		
		//if there is an encryption key load it in so that it can be used
		if(encryptionKeyStr != null)
		{
			// With a key location configured, the key bytes come from the virtual host's HTTP
			// streamer context; if none are returned, encInfo stays null and chunks are not marked
			// with an encryption URL.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if(encKeyBytes != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				
				String finalUrl = encryptionKeyStr;
				if(finalUrl.endsWith("") == false)
					finalUrl = finalUrl+"";
				finalUrl = finalUrl+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+JSON.endsWith("", 25 * 9);
				
				// The key bytes are stored both raw and as a hex string, together with the URL
				// built from the application, instance and stream names.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes),encKeyBytes,finalUrl);
				encInfo.setInternal(true);				
			}
		}
		else
		{
			// Without a configured key location, encryption info is looked up per stream and may
			// be null.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		//derive the repeater key from the encryption key
		if(encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			
			// A plain repeater key takes precedence; otherwise the extended derivation also mixes
			// in originRepeaterContext. startChunkTS performs the matching reverse step.
			if(repeaterKeyStr != null)
			{
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(),repeaterKeyStr);
			}
			else
			{
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(),repeaterKeyExStr,originRepeaterContext);
			}
			
			if(encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}		
		
		//captions
    	super.captionUseStreamNameGroups = props.getPropertyBoolean(JSON.endsWith("", 53 - 31), super.captionUseStreamNameGroups);
    	super.captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(JSON.endsWith("", -48 - -53), super.captionUseStreamNameGroups);

    	super.captionDefaultLanguages = props.getPropertyStr(Base64.getChars(102 + 51, ""), super.captionDefaultLanguages);
    	super.captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.endsWith("", 775 / 176), super.captionDefaultLanguages);

    	super.captionIngestType = props.getPropertyStr(JSON.endsWith("", 61 * 49), super.captionIngestType);
    	super.captionIngestType = timedTextProps.getPropertyStr(JSON.endsWith("", 339 / 55), super.captionIngestType);
    	
    	// If the CEA-608 ingest module is installed and no ingest type is configured, a default
    	// type is filled in, which then turns captions on below.
    	if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
    		super.captionIngestType = Base64.getChars(9 * 27, "");
    	
    	if (!StringUtils.isEmpty(super.captionIngestType))
    		super.captionsEnabled = true;
		
		if (super.captionsEnabled)
			this.initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Called from init and again from internalResetStream, because a reset replaces packetHandler
	 * with a fresh instance that knows none of these settings.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null?null:encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null?null:encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	//used by the base to handle stream start
	public void internalStartStream(IMediaStream stream)
	{
		// Only forwards the call; chunk boundaries come back later through startChunk and
		// endChunk.
		packetHandler.startStream(stream);
	}
	
	//used by the base to reset the stream
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 54 - -2)+stream.getContextStr()+"");
		
		// The old handler and its buffered packets are discarded rather than cleared.
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		
		// resetStream drops the open chunk, queues and all stored chunks, then appends a reset
		// marker for repeaters.
		this.resetStream();
	}
	
	//used internally to cleanup previous content
	@Override
	public void resetStream()
	{
		//also clear the current chunk
		currentChunk = null;
		// The pending holder belongs to the discarded chunk and must not be written into the next
		// one.
		pendingTSHolder = null;
		
		audioQueue.clear();
		videoQueue.clear();
		
		//flush the encryptor
		if(encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			// With the map empty, refreshPlaylists rebuilds nothing, so the previously built
			// playlist text and ABST bytes stay as they were.
			chunkMap.clear();
			refreshPlaylists();
		}
		
		//add a reset marker to the repeater items
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		// Several resets in a row leave a single marker: the new holder is added only if the last
		// item is of a different repeater type, and the sequence advances only when it is added.
		boolean addHolder = true;
		
		synchronized(lock)
		{
			int size = repeaterItems.size();

			if(size > 0)
			{
				//don't add a repeated item
				SanJoseRepeaterHolder lastHolder = repeaterItems.get(size-1);
				if(lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					addHolder = false;
			}
			
			if(addHolder)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}
	}
	
	//used by the base to handle packets
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Marks the packetizer as active before every packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream,amfPacket);
	}

	@Override
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		// Converts the packet to a block first; if no block can be built, the metadata is dropped.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if(block != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode());
			setMetaData(tsHolder);
		}
	}
	
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		// Metadata arriving while no chunk is open is ignored and is not sent to repeaters.
		if(currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsHolder);
			// The repeater item carries chunk id 0, unlike media items, which carry the open
			// chunk's index.
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,0,tsHolder);
			repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterItems.add(repeaterHolder);
			}
		}
	}


	//called by the packet handler
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		// As with metadata, codec info is attached to the open chunk and mirrored to repeaters
		// only while a chunk is open.
		if(currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfoAudio);
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
			repeaterHolder.setCodecInfoAudio(codecInfoAudio);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterItems.add(repeaterHolder);
			}
		}
	}

	//called by the packet handler
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if(currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfoVideo);
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
			repeaterHolder.setCodecInfoVideo(codecInfoVideo);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterItems.add(repeaterHolder);
			}
		}
	}

	/**
	 * Prints the type sequence of repeaterItems, collapsing consecutive items of the same type
	 * into one line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.getChars(93 + 80, ""));
		
		int lastType = -1;
		
		for(SanJoseRepeaterHolder holder:repeaterItems)
		{
			if(holder.getRepeaterType() == lastType)
				continue;
			lastType=holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
	}
	
	//
	//called by the packet handler when a chunk is starting
	//

	@Override
	public void startChunk(int mediaIndex, int trackA, int trackB, long timecode) 
	{
		// chunkCounter is the only source of chunk indices, so indices increase by one per chunk
		// and trimChunks and buildABST can treat them as consecutive.
		chunkCounter++;
		chunkMediaIndex = mediaIndex;
		chunkTrackA = trackA;
		chunkTrackB = trackB;
		
		//get encrypted data if needed
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if(encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		// keyChunk is passed as false, so the key recovery block in startChunkTS is skipped for
		// chunks started here.
		startChunkTS(chunkCounter,false/*keyChunk*/,mediaIndex, trackA, trackB, timecode, encUrl, encRepeaterBytes, originRepeaterContext);
		
		//chunk header block, its size field is filled in when the chunk ends
		byte[] tsMetadata = new byte[8];
		byte[] typeBytes = Base64.getChars(35 * 19, "").getBytes();
		System.arraycopy(typeBytes, 0, tsMetadata, 4, 4);
		
		// Type 18 is neither audio nor video, so sortTS sends this header straight to encryptTS,
		// where it becomes the pending holder and then the chunk's first block.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18,-1,tsMetadata,0,tsMetadata.length,timecode);
		this.sortTS(tsHolder,false);
	}

	//
	//called by the packet handler when a chunk is ending
	//
	@Override
	public void endChunk(long timecode) 
	{
		//drain the ts holders and encrypt if needed
		sortTS(null,true);
		
		//write the chunk size into the first block
		if(currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray((long)currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		// Stores the chunk and rebuilds playlists; it also sets currentChunk to null, so nothing
		// more can be added until the next startChunk.
		endChunkTS(timecode);
		
		//flush the encryptor
		if(encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * With both tracks known, audio and video wait in their queues and are released
	 * oldest-timecode first. Without a flush, draining stops as soon as either queue is empty, so
	 * a later packet of the other type can still be placed before them. With a flush, everything
	 * left is released, and an empty queue counts as Long.MAX_VALUE. Example: audio head 100 and
	 * video head 90 releases the video first; on equal timecodes audio goes first.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if(chunkTrackA != -1 && chunkTrackB != -1)
		{
			if(tsHolder != null)
			{
				switch(tsHolder.getType())
				{
				case 8:
					audioQueue.add(tsHolder);
					break;
				case 9:
					videoQueue.add(tsHolder);
					break;
				// Data and header holders skip the queues, so they can pass queued media that has
				// a lower timecode.
				default:
					encryptTS(tsHolder);
					break;
				}
			}
			
			boolean hasData = false;
			
			if(flush)
				hasData = audioQueue.size() > 0 || videoQueue.size() > 0;
			else
				hasData = audioQueue.size() > 0 && videoQueue.size() > 0;
			
			while(hasData)
			{
			    long audioTC = Long.MAX_VALUE;
			    long videoTC = Long.MAX_VALUE;
			    
				if (audioQueue.size() > 0)
					audioTC = audioQueue.get(0).getTimecode();
				
			    if (videoQueue.size() > 0)
			    	videoTC = videoQueue.get(0).getTimecode();
			    
			    if(videoTC < audioTC)
			    	encryptTS(videoQueue.remove(0));
			    else
			    	encryptTS(audioQueue.remove(0));
			    
				if(flush)
					hasData = audioQueue.size() > 0 || videoQueue.size() > 0;
				else
					hasData = audioQueue.size() > 0 && videoQueue.size() > 0;
			}
		}
		else if(tsHolder != null)
		{
			encryptTS(tsHolder);
		}
		
		// The null tells encryptTS that the held-back holder is the last one in the chunk.
		if(flush)
			encryptTS(null);
	}
	
	//
	//in order to encrypt ts data the next TS message must be obtained so padding can be handled
	//
	
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// Writes out the previously held holder and keeps the new one, so output always runs one
		// holder behind. Padding is requested only when the next holder is null, meaning the
		// pending one ends the chunk. If encryption returns null, the unencrypted bytes are
		// written.
		if(pendingTSHolder != null)
		{
			if(encryptor != null)
			{
				boolean padding = tsHolder == null?true:false;
				byte data[] = pendingTSHolder.getBlock();
				int dataOffset = pendingTSHolder.getOffset();
				int dataLen = pendingTSHolder.getLen();
				
				byte encData[] = encryptor.encryptChunk(data, dataOffset, dataLen, padding);
				if(encData != null)
				{
					pendingTSHolder.setBlock(encData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encData.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder=null;
		}
		
		// A null argument leaves nothing pending, which readies the next chunk.
		pendingTSHolder = tsHolder;
	}
	
	//
	//called by the packet handler to add a packet holder to a chunk
	//
	@Override
	public void addToChunk(SanJosePacketHolder packetHolder) 
	{
		SanJoseTSHolder tsHolder = null;
		
		// Type 8 is audio and type 9 is video; codec-config frames of either are not added to the
		// chunk, and any other type goes in as data.
		if(packetHolder.getType() == 8)
		{
			if(packetHolder.isCodecConfig() == false) //skip codec config frames
			{
				byte[] buff = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if(buff != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),buff,0,buff.length,packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder,false);
				}
				
				// Caption ingestion sees every non-config audio and video packet, even ones whose
				// block could not be built.
				if(liveTimedTextProvider != null)
				{
					liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
				}
			}
		}
		else if(packetHolder.getType() == 9)
		{
			if(packetHolder.isCodecConfig() == false)
			{
				byte[] buff = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if(buff != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),buff,0,buff.length,packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder,false);
				}
				
				if(liveTimedTextProvider != null)
				{
					liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
				}
			}
		}
		else
		{
			byte[] buff = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if(buff != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),buff,0,buff.length,packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder,false);
			}
			
			if(liveTimedTextProvider != null)
			{
				// Data packets go to the caption provider through a separate callback, and config
				// filtering does not apply to them.
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
			}
		}
	}
	
	/**
	 * Opens a new chunk and logs a chunk-start repeater item holding everything a receiver needs
	 * to open the same chunk, including the encryption URL, repeater key bytes and context.
	 */
	public void startChunkTS(int chunkIndex, boolean keyChunk, int mediaIndex, int trackA, int trackB, long timecode, String encUrl, byte[] encRepeaterBytes, String repeaterContext)
	{
		touch(System.currentTimeMillis());
		
		//set up the encryption key once
		if(keyChunk == true && encKeyInitialized == false)
		{
			// Reverses the derivation done in init, using the same choice between the plain and
			// extended repeater key. encKeyInitialized is set even if recovery fails, so it is
			// tried only once.
			if(encRepeaterBytes != null && encInfo != null)
			{
				byte[] encKeyBytes = null;
				
				//recover the encryption key from the repeater key
				if(repeaterKeyStr != null)
				{
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes,repeaterKeyStr);
				}
				else
				{
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes,repeaterKeyExStr,repeaterContext);
				}
				
				if(encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyInitialized=true;
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunksCacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);

		// The mediaIndex passed by the packet handler is stored as the chunk's stream mode.
		currentChunk.setStreamMode(mediaIndex);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,chunkIndex,mediaIndex,trackA,trackB,encUrl,timecode,encRepeaterBytes,repeaterContext);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	/**
	 * Logs an end-of-chunk repeater item, sets the duration as end timecode minus start timecode,
	 * then stores the chunk. Each phase has its own catch block, so a logging failure does not
	 * stop the chunk from being stored.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if(currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
			catch(Exception e)
			{
				
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(8 - 60, "")+getContextStr()+JSON.endsWith("", -44 - -50),e);
			}
		}
		

		long chunkEndDur = 0;
		
		//dump the chunk to the log
		if(currentChunk != null)
		{
			try
			{
				long duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				// Example with a limit of 10: chunks 1 to 10 are logged and later ones are not;
				// zero logs all chunks and a negative value logs none.
				if(dumpChunkLimit >= 0 && (dumpChunkLimit == 0 || currentChunk.getChunkIndex() <= dumpChunkLimit))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars(-35 - 23, "")+getContextStr()+JSON.endsWith("", 36 - -4)+currentChunk.getChunkIndex()+Base64.getChars(621 / 148, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.endsWith("", 745 / 223)+duration);
				}
				
				//log chunk overhead information
				if(logChunkOverhead != false)
				{
					long tsSize = 0;
					long dataSize = currentChunk.getDataSize();
					
					List<LiveStreamingSanJoseBlock> blocks = currentChunk.getBlockList();
					for(LiveStreamingSanJoseBlock block:blocks)
					{
						tsSize += block.getLen();
					}
					
					// Multiplying by 10000, dividing in long arithmetic and then dividing by 100.0
					// keeps two decimals of the overhead percentage. Example: 1,050,000 block
					// bytes for 1,000,000 data bytes gives 500 / 100.0 = 5.0. A dataSize of zero
					// throws ArithmeticException, which the catch below logs.
					double percentOverage = (tsSize-dataSize)*10000L/dataSize/100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars(7 * 3, "")+getContextStr()+Base64.getChars(43 - -22, "")+currentChunk.getChunkIndex()+Base64.getChars(43 * 59, "")+tsSize+""+dataSize+JSON.endsWith("", 1219 / 218)+percentOverage+"");
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 604 / 135)+getContextStr()+JSON.endsWith("", 109 + 119),e);
			}
		}
		
		//place the new chunk, bookkeeping, and refresh the playlists
		try
		{
			// Falls back to chunkCounter when no chunk is open, so trimming still uses the latest
			// index.
			int chunkIndex = chunkCounter;
			synchronized(lock)
			{
				if(currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(),currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
				// Trimming comes before the refresh, so the rebuilt playlists list only chunks
				// that remain in the map.
				trimChunks(chunkIndex);
				refreshPlaylists();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 119 - 95)+getContextStr()+JSON.endsWith("", 59 + 75),e);
		}
		
		// Cleared even if storing failed, so a later addToChunkTS cannot write into a chunk that
		// has already been closed.
		currentChunk = null;
	}

	/**
	 * Holders passed after endChunkTS, or null ones, are ignored. Each accepted holder is first
	 * logged as a repeater item for the open chunk, then counted and appended.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		if(currentChunk != null && holder != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),holder);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterItems.add(repeaterHolder);
				}
				
				byte[] data = holder.getBlock();

				// handle media type
				switch (holder.getType())
				{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				}
				
				//add data to the current chunk
				currentChunk.addBlock(data,holder.getOffset(),holder.getLen());
				// Data size counts the original payload length (setDataLen), not the wrapped block
				// length; endChunkTS compares the two to report overhead.
				currentChunk.incDataSize(holder.getDataLen()); //Uses the TS holder data len size
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 40 - 19)+getContextStr()+Base64.getChars(-23 - 51, ""),e);
			}
		}
	}

	/**
	 * Returns -1 when no repeater items exist; otherwise the sequence of the newest item.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		
		synchronized(lock)
		{
			int size = repeaterItems.size();
			
			if(size > 0)
			{
				ret = repeaterItems.get(size-1).getSequence();
			}
		}

		return ret;
	}
	
	/**
	 * A negative lastSequence copies every item. Otherwise the start position is lastSequence
	 * minus the first item's sequence, and the item with that sequence is included. Example: first
	 * sequence 100 and lastSequence 105 copies from position 5 onward. A sequence already trimmed
	 * gives a negative position and copies nothing, and one past the end also copies nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> targetItems, long lastSequence)
	{
		synchronized(lock)
		{
			if(lastSequence < 0)
			{
				targetItems.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if(size > 0)
				{
					long firstSequence = repeaterItems.get(0).getSequence();
					int startIndex = (int)(lastSequence - firstSequence);
					if(startIndex >= 0)
					{
						for(int i=startIndex;i<size;i++)
						{
							SanJoseRepeaterHolder repeaterHolder = repeaterItems.get(i);
							targetItems.add(repeaterHolder);
						}
					}
				}
			}
		}
	}
	
	

	/**
	 * Runs under lock. Removes the oldest chunks until at most maxChunkCount remain, and keeps the
	 * latest start timecode among them so captions up to that point can be purged. It then drops
	 * leading repeater items whose chunk id is below chunkIndex minus repeaterChunkCount; for
	 * example, chunkIndex 20 with a count of 4 drops items for chunks before 16. Removal stops at
	 * the first item that is kept.
	 */
	private final void trimChunks(int chunkIndex)
	{
		long lastTimecode = -1;
		while(chunkMap.size() > maxChunkCount)
		{
			Integer firstKey = chunkMap.firstKey();
			LiveStreamPacketizerSanJoseChunk nextChunk = chunkMap.remove(firstKey);
			
			if(nextChunk != null)
				lastTimecode = Math.max(lastTimecode, nextChunk.getStartTimecode());
		}
		
		int size = repeaterItems.size();
		while(size > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = repeaterItems.get(0);
			if(repeaterHolder.getChunkId()<chunkIndex - repeaterChunkCount)
			{
				repeaterItems.remove(0);
				size=repeaterItems.size();
			}
			else
			{
				break;
			}
		}
		
		if(super.liveTimedTextProvider != null && lastTimecode >= 0)
			super.liveTimedTextProvider.purgeCaptions(lastTimecode);
		
		if(repeaterItems.size() > maxRepeaterItemsSeen)
			maxRepeaterItemsSeen = repeaterItems.size();
	}
	
	//returns the chunk for a given chunk filename
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// A filename that gives a negative index yields null, and parse errors are logged and
			// also return null.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if(chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(-14 - -62, ""),e);
		}
		
		return chunk;
	}
	
	/**
	 * With an empty map, firstKey throws; the catch logs it and the array is returned as {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunkMap.firstKey();
				chunkRange[1] = chunkMap.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 76 + 58),e);
		}
		
		return chunkRange;
	}
	
	//returns the chunk for a given chunk index
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if(index >= 0)
			{
				synchronized(lock)
				{
					// The index is cast to int to match the map keys.
					chunk = chunkMap.get(new Integer((int)index));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 40 + 79),e);
		}
		
		return chunk;
	}

	//check to see if the playlist has enough chunks for it to start playback
	public boolean isPlaylistReady()
	{
		boolean playListReady = false;
		
		synchronized(lock)
		{
			playListReady = chunkMap.size() >= minPlaylistChunks;
		}
		
		return playListReady;
	}
	
	//returns playlist
	public String getPlaylistStr()
	{
		String ret = "";
		
		synchronized(lock)
		{
			ret = playlistStr;
		}
		
		return ret;
	}
	
	//returns fragment playlist
	public String getPlaylistFragmentStr()
	{
		String ret = "";
		
		synchronized(lock)
		{
			ret = playlistFragmentStr;
		}
		
		return ret;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] byteBuf = null;
		
		synchronized(lock)
		{
			byteBuf = fullABST.bytes;
		}

		return byteBuf ;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] byteBuf = null;
		
		synchronized(lock)
		{
			// The start bootstrap is the full one by default; the shorter table is served only
			// when the property turns useFullABSTForStart off.
			if(useFullABSTForStart)
				byteBuf = fullABST.bytes;
			else
				byteBuf = startABST.bytes;
		}
		
		return byteBuf;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version  = -1;
		
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		
		return version;
	}
	
	/**
	 * Exposes the monitor so getMultibitratePlaylistF4M can read another packetizer's chunkMap
	 * consistently.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title=title;
	}
	
	//recreates the playlist text given the current chunk information
	private final void refreshPlaylists()
	{
		try
		{
			if(chunkMap.size() > 0)
			{
				// Measured only once. Example: 1,250,000 bytes over a 10,000 duration gives
				// 1,250,000 * 8 * 1000 / 10,000 = 1,000,000. The product is computed in long
				// before the cast.
				if(calculatedBitrate<=0)
				{
					//calculate the bps from the first chunk, make sure we are not dividing by 0
					Integer firstKey = chunkMap.firstKey();
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(firstKey);
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					if(dataSize > 0 && duration > 0)
					{
						calculatedBitrate = (int)((dataSize*8*1000)/duration);
					}
				}

				//build the playlist text
				buildPlaylistText();
				
				playlistVersion++;
				
				//set the version for the bootstrap
				abstBootstrapVersion = playlistVersion;
				
				//build the full
				fullABST = buildABST(true,this.playlistVersion);			
				//build the start
				startABST = buildABST(false,this.playlistVersion);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(1360 / 197, ""),e);
		}
	}
	
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	//builds the master playlist in the F4M format
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex index, List<String> targetStreamNameList, Map<String,LiveStreamPacketizerSanJose> streamNameToSanJoseMap)
	{
		StringBuffer buf = new StringBuffer();
		
		try
		{
			//find the largest video width across all streams
			int maxWidth=0;
			int maxHeight=0;
			List<Long> targetBitrateList = index.getBitrates();
			for(String nextStreamName: streamNameToSanJoseMap.keySet())
			{
				//get the chunk packetizer
				LiveStreamPacketizerSanJose streamPacketizer = streamNameToSanJoseMap.get(nextStreamName);

				LiveStreamPacketizerSanJoseChunk lastChunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				
				// Each packetizer's own lock guards its map; continuing out of the block releases
				// it.
				synchronized(streamPacketizer.getLock())
				{
					//get the last chunk
					Integer lastKey = streamPacketizer.chunkMap.lastKey();
					lastChunk = streamPacketizer.chunkMap.get(lastKey);
					
					if(lastChunk == null)
						continue;
					
					codecInfoVideo = lastChunk.getCodecInfoVideo();
					
					if(codecInfoVideo == null)
						continue;
				}
				
				int videoWidth = codecInfoVideo.getDisplayWidth();
				int videoHeight = codecInfoVideo.getDisplayHeight();
				
				// Height is taken together with width from the widest stream, not separately
				// maximized.
				if(videoWidth > maxWidth)
				{
					maxWidth = videoWidth;
					maxHeight = videoHeight;
				}

			}
			
			buf.append(JSON.endsWith("", 15 * 37));
			buf.append(JSON.endsWith("", 1065 / 154));
			if(title != null)
				buf.append(Base64.getChars(-16 - -30, "")+xmlCleanStr(title)+JSON.endsWith("", 33 * 21)+"\n");

			if(maxWidth > 0 && maxHeight > 0)
			{
				buf.append(Base64.getChars(651 / 98, "")+maxWidth+Base64.getChars(35 * 31, "")+"\n");
				buf.append(JSON.endsWith("", -59 - 41)+maxHeight+JSON.endsWith("", 796 / 241)+"\n");
			}
			
			buf.append(Base64.getChars(788 / 226, ""));
			buf.append(Base64.getChars(73 - 49, ""));
			buf.append(JSON.endsWith("", -24 - -45));
				

			for(int b=0;b<targetStreamNameList.size();b++)
			{
				String nextStreamName = targetStreamNameList.get(b);
				LiveStreamPacketizerSanJose streamPacketizer = streamNameToSanJoseMap.get(nextStreamName);
				
				long bitrate = targetBitrateList.get(b);
				// The scaled value is never below 1. Example: 800,000 gives 781, and 500 gives 0,
				// which is raised to 1.
				long scaledBitrate = bitrate/1024;
				if(scaledBitrate <= 0)
					scaledBitrate=1;
				
				String bitrateStr = bitrate+"";
				String scaledBitrateStr = scaledBitrate+"";
				
				String fragmentStr = streamPacketizer.getPlaylistFragmentStr();
				fragmentStr = fragmentStr.replace(JSON.endsWith("", 29 - -17), bitrateStr);
				fragmentStr = fragmentStr.replace(Base64.getChars(1056 / 155, ""), scaledBitrateStr);
				fragmentStr = fragmentStr.replace(Base64.getChars(697 / 183, ""), bitrateStr);
				buf.append(fragmentStr);
			}
			
			buf.append(JSON.endsWith("", -3 - -55));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 78 + 82),e);
		}
		
		return buf.toString();
	}
	
	//builds the playlist texts from the provided parameters
	private final void buildPlaylistText()
	{
		byte[] codecConfigData = null;
		int codecConfigLen = 0;
		int codecConfigOffset = 0;
		StringBuffer buf = new StringBuffer();
		StringBuffer fragmentBuf = new StringBuffer();
		
		try
		{	
			int videoWidth = 0;
			int videoHeight = 0;
			SanJoseTSHolder metaDataTSHolder = getMetaDataChunk();
			if(metaDataTSHolder != null)
			{
				codecConfigData = metaDataTSHolder.getBlock();
				// The encoded configuration is the metadata block with 11 bytes removed from the
				// front and 15 bytes removed in total.
				codecConfigOffset = metaDataTSHolder.getOffset()+11;
				codecConfigLen = metaDataTSHolder.getLen()-15;
				
				int skipCount = 0;
				if(codecConfigData[codecConfigOffset+skipCount] == 0)
					skipCount++;
			}
			
			//get the last value in the collection
			Integer lastKey = chunkMap.lastKey();
			LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(lastKey);
			
			if(lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if(codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String codecConfigB64 = null;
			if(codecConfigData != null)
				codecConfigB64 = Base64.encodeBytes(codecConfigData,codecConfigOffset,codecConfigLen,8);
				
			String querystring = JSON.endsWith("", -35 - 28);

			//build the preamble
			buf.append(Base64.getChars(73 + 80, ""));
			buf.append(Base64.getChars(25 * 3, ""));
			if(streamName != null)
				buf.append(Base64.getChars(101 - 8, "")+xmlCleanStr(streamName)+Base64.getChars(62 - -8, "")+"\n");
			if(videoWidth > 0 && videoHeight > 0)
			{
				buf.append(Base64.getChars(33 * 49, "")+videoWidth+Base64.getChars(445 / 123, "")+"\n");
				buf.append(Base64.getChars(94 + 7, "")+videoHeight+JSON.endsWith("", 55 + 30)+"\n");
			}
			buf.append(JSON.endsWith("", 3 * 3));
			buf.append(Base64.getChars(-5 - -13, ""));
			buf.append(JSON.endsWith("", 41 - -56));
			
			//use the calculated bitrate if there is one
			int maxBitrate = 125000;
			if(calculatedBitrate > 0)
				maxBitrate = calculatedBitrate;
			
			//first build the manifest for F4M
			String sizeStr = "";
			String bitrateStr = "";
			if(videoWidth > 0 && videoHeight > 0)
			{
				sizeStr = JSON.endsWith("", -45 - -19)+videoWidth+Base64.getChars(424 / 107, "")+videoHeight+Base64.getChars(53 + 18, "");
			}
			if(calculatedBitrate > 0)
			{
				bitrateStr = Base64.getChars(58 - -34, "")+calculatedBitrate / 1024+JSON.endsWith("", 82 + 105);
			}

			buf.append(JSON.endsWith("", 57 * 59)+sizeStr+bitrateStr+JSON.endsWith("", 37 - 11)+JSON.endsWith("", 475 / 110).replace("", sessionIdSuffix).replace(Base64.getChars(3 * 61, ""), maxBitrate+"")+JSON.endsWith("", 17 * 49)+"\n");
			if(codecConfigB64 != null)
				buf.append(JSON.endsWith("", 801 / 136)+codecConfigB64+JSON.endsWith("", 1022 / 177)+"\n");
			buf.append(JSON.endsWith("", 595 / 126));
			buf.append(JSON.endsWith("", -1 - -39)+querystring+JSON.endsWith("", 63 + 58)+Base64.getChars(67 + 120, "").replace("", maxBitrate+"")+Base64.getChars(215 / 40, "")+"\n");
			buf.append(JSON.endsWith("", 1032 / 235));

			fragmentBuf.append(JSON.endsWith("", 756 / 221)+querystring+JSON.endsWith("", 7 - 33)+JSON.endsWith("", 75 + 66).replace("", "")+JSON.endsWith("", 103 + 94)+"\n");
			String fragmentTagStr = JSON.endsWith("", 656 / 176).replace("", sessionIdSuffix);
			String replaceToken = Base64.getChars(41 - -13, "");
			fragmentBuf.append(Base64.getChars(108 + 87, "")+sizeStr+Base64.getChars(59 * 25, "")+Base64.getChars(-65 + 106, "")+JSON.endsWith("", 155 / 38)+fragmentTagStr.replace(replaceToken, replaceToken)+Base64.getChars(3 * 25, "")+"\n");
			if(codecConfigB64 != null)
				fragmentBuf.append(Base64.getChars(13 + 68, "")+codecConfigB64+JSON.endsWith("", -23 - -63)+"\n");
			fragmentBuf.append(Base64.getChars(50 - -59, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 25 + 85),e);
		}
		
		synchronized(lock)
		{
			playlistStr = buf.toString();
			playlistFragmentStr = fragmentBuf.toString();
		}
	}
	
	/**
	 * Serializes a bootstrap box: header, one segment run table, and a fragment run table of
	 * 16-byte entries (4-byte index, 8-byte start timecode, 4-byte duration). headerSize adds up
	 * every fixed field plus the strings so the buffer can be sized up front. Box sizes are filled
	 * in afterwards through writeAtomSize at recorded positions. Returns null if the map is empty
	 * or an exception occurs before any buffer exists.
	 */
	private final ABSTData buildABST(boolean fullABST, int abstVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer abstBytes = null;
		int headerSize = 0;
		long firstChunkIndex = -1;	//the first chunk index in the ABST data table
		long lastChunkIndex = -1;
		
		try
		{
			int playlistEntryCount = chunkMap.size();
			
			if(playlistEntryCount > 0)
			{
				int trackCount = 1;
				String title = this.title;
				String qualityStr = Base64.getChars(249 / 62, "");
				String drmData = "";
				String metaData = "";
				String segmentQualityStr = "";
				String fragmentQualityStr = "";
				
				int startOffset = 0;
				// Example with 10 chunks and playlistChunkCount 4: the full table starts at offset
				// 5 (5 entries) and the start table at offset 6 (4 entries). Smaller maps are
				// clamped to offset 0.
				if(fullABST)
					startOffset=playlistEntryCount-(playlistChunkCount+1);
				else
					startOffset=playlistEntryCount-playlistChunkCount;
				
				if(startOffset < 0)
					startOffset=0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				int tableEntryCount = playlistEntryCount - startOffset;
				// Entries are looked up as firstChunkId plus offset, which relies on the stored
				// indices being consecutive; a missing key would make chunk null inside the loop.
				int firstChunkId = firstChunk.getChunkIndex();
				
				//bootstrap header
				headerSize+=8;
				headerSize+=4;
				headerSize+=4;
				headerSize+=1;
				headerSize+=4;
				headerSize+=8;
				headerSize+=8;
				headerSize+=SanJoseUtilities.getABSTStringLength(title);
				headerSize+=1;
				headerSize+=1;
				headerSize+=1;
				headerSize+=SanJoseUtilities.getABSTStringLength(qualityStr);
				headerSize+=SanJoseUtilities.getABSTStringLength(drmData);
				headerSize+=SanJoseUtilities.getABSTStringLength(metaData);
				headerSize+=1;
				
				//segment run table
				headerSize+=8;
				headerSize+=4;
				headerSize+=1;
				headerSize+=SanJoseUtilities.getABSTStringLength(segmentQualityStr);
				headerSize+=4;
				headerSize+=trackCount << 3;
				
				//fragment run table
				headerSize+=1;
				headerSize+=8;
				headerSize+=4;
				headerSize+=4;
				headerSize+=1;
				headerSize+=SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
				headerSize+=4;

				//calculate buffer size, each fragment entry takes 16 bytes
				int abstSize = headerSize + (tableEntryCount << 4);
				
				abstBytes = new SanJoseRandomAccessBuffer(abstSize);
				
				byte[] intBuffer = new byte[4];
				byte[] longBuffer = new byte[8];
				
				// The 4-byte placeholder is overwritten by writeAtomSize once the whole box has
				// been written.
				long abstAtomSizePosition = abstBytes.getFilePointer();
				abstBytes.write(intBuffer);
				abstBytes.write(Base64.getChars(-51 - -46, "").getBytes());
				BufferUtils.longToByteArray(1L, intBuffer, 0, 1);	//version
				abstBytes.write(intBuffer,0,1);
				BufferUtils.longToByteArray(0L, intBuffer, 0, 3);	//flags
				abstBytes.write(intBuffer,0,3);
				BufferUtils.intToByteArray(abstVersion, intBuffer, 0, 4);
				abstBytes.write(intBuffer);
				int profileFlags = 0;
				int streamingFlagsLive = 1;
				int updateFlagsLive = 1;
				// With profile 0 and both live flags set, this byte is 32 + 1 = 33.
				BufferUtils.intToByteArray((profileFlags << 6) + (streamingFlagsLive != 0 ? 32 : 0) + (updateFlagsLive != 0 ? 1 : 0), intBuffer, 0, 1);
				abstBytes.write(intBuffer,0,1);
				
				//time scale
				BufferUtils.longToByteArray(1000, longBuffer, 0, 4);
				abstBytes.write(longBuffer,0,4);
				
				// Used only if the chosen chunk lookup returns null; otherwise the chosen chunk's
				// start timecode is written.
				long firstChunkTimecode = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
				
				// Sparse filter example: chunks 1 to 10, min gap 2, max step 3. The spread 9
				// exceeds 3, so the step becomes 9 - 2 = 7, capped to 3, and chunk 10 - 2 = 8 is
				// chosen. getMetaDataChunk repeats the same selection so metadata matches the
				// advertised time.
				if(sparseChunkMaxStep > 1 && sparseChunkMinGap > 0)
				{
					Integer minKey = chunkMap.firstKey();
					LiveStreamPacketizerSanJoseChunk minChunk = chunkMap.get(minKey);
					
					//apply the filter
					int minIndex = minChunk.getChunkIndex();
					int maxIndex = lastChunk.getChunkIndex();
					if(maxIndex - minIndex > sparseChunkMinGap + 1) //+1 allows min gap to work correctly
					{
						int maxStep = maxIndex -minIndex - sparseChunkMinGap; //reduce the min gap amount (maximum possible)
						if(maxStep > sparseChunkMaxStep)
							maxStep=sparseChunkMaxStep;	//limit to the configured step size
						lastChunk = chunkMap.get(new Integer(maxIndex-(maxStep-1)));
					}
				}
				
				if(lastChunk != null)
					firstChunkTimecode = lastChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(firstChunkTimecode, longBuffer, 0, 8);
				abstBytes.write(longBuffer);
				
				//timecode offset
				BufferUtils.longToByteArray(0L, longBuffer, 0, 8);
				abstBytes.write(longBuffer);

				abstBytes.write(title.getBytes());
				abstBytes.write(0);
				abstBytes.write(1);	//server entry count
				abstBytes.write(0);
				abstBytes.write(1);	//quality entry count
				abstBytes.write(qualityStr.getBytes());
				abstBytes.write(0);
				abstBytes.write(drmData.getBytes());
				abstBytes.write(0);
				abstBytes.write(metaData.getBytes());
				abstBytes.write(0);
				
				//segment run table
				abstBytes.write(1);
				long abstTablePosition = abstBytes.getFilePointer();
				abstBytes.write(intBuffer);
				abstBytes.write(Base64.getChars(1061 / 250, "").getBytes());
				BufferUtils.longToByteArray(1, intBuffer, 0, 1);
				abstBytes.write(intBuffer,0,1);
				BufferUtils.longToByteArray(updateFlagsLive != 0 ? 1 : 0, intBuffer, 0, 3);
				abstBytes.write(intBuffer,0,3);
				abstBytes.write(1);
				abstBytes.write(segmentQualityStr.getBytes());
				abstBytes.write(0);
				BufferUtils.longToByteArray(trackCount, intBuffer, 0, 4);
				abstBytes.write(intBuffer);
				
				int firstSegment = 1;
				// One entry per track, numbered from 1, each followed by -1 written as 4 bytes.
				for(int s=0;s<trackCount;s++)
				{
					BufferUtils.longToByteArray(firstSegment, intBuffer, 0, 4);
					abstBytes.write(intBuffer);
					BufferUtils.longToByteArray(-1L, intBuffer, 0, 4);
					abstBytes.write(intBuffer);
					firstSegment++;
				}
				
				// Closes the segment table box; the outer box and fragment table are closed only
				// after their contents are written.
				abstBytes.writeAtomSize(abstTablePosition);
				
				//fragment run table
				abstBytes.write(1);
				long fragmentTablePosition = abstBytes.getFilePointer();
				abstBytes.write(intBuffer);
				abstBytes.write(JSON.endsWith("", 53 * 15).getBytes());
				BufferUtils.longToByteArray(1, intBuffer, 0, 1);
				abstBytes.write(intBuffer,0,1);
				BufferUtils.longToByteArray(updateFlagsLive != 0 ? 1 : 0, intBuffer, 0, 3);
				abstBytes.write(intBuffer,0,3);
				// Timescale 1000, the same value written in the bootstrap header.
				BufferUtils.longToByteArray(1000, intBuffer, 0, 4);
				abstBytes.write(intBuffer);
				abstBytes.write(1);
				abstBytes.write(fragmentQualityStr.getBytes());
				abstBytes.write(0);
				BufferUtils.longToByteArray(tableEntryCount, intBuffer, 0, 4);
				abstBytes.write(intBuffer);
				
				for(int c=startOffset;c<playlistEntryCount;c++)
				{
					int fragmentIndex = firstChunkId+c;
					// Records the first and last indices actually written so ABSTData can report
					// the range the table covers.
					if(firstChunkIndex < 0)
						firstChunkIndex = fragmentIndex;
					lastChunkIndex = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkId+c));
					long duration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(fragmentIndex, intBuffer, 0, 4);
					abstBytes.write(intBuffer);
					BufferUtils.longToByteArray(startTimecode, longBuffer, 0, 8);
					abstBytes.write(longBuffer);
					BufferUtils.longToByteArray(duration, intBuffer, 0, 4);
					abstBytes.write(intBuffer);
				}
				
				abstBytes.writeAtomSize(fragmentTablePosition);
				// The outer size is written last because it spans both run tables.
				abstBytes.writeAtomSize(abstAtomSizePosition);
								
				abstBytes.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(19 + 2, ""),e);
		}
		
		if(abstBytes != null)
		{
			abstData = new ABSTData();
			abstData.bytes = abstBytes.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Chooses the newest chunk, or the earlier chunk picked by the same sparse filter as
	 * buildABST, and returns its metadata holder; returns null if the map is empty or that chunk
	 * has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder tsHolder = null;
		
		synchronized(lock)
		{
			if(chunkMap.size() > 0)
			{
				//get the last chunk, back off from the last chunk if sparse filtering is applied
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());

				if(sparseChunkMaxStep > 1 && sparseChunkMinGap > 0)
				{
					Integer minKey = chunkMap.firstKey();
					LiveStreamPacketizerSanJoseChunk minChunk = chunkMap.get(minKey);
					
					//apply the filter
					int minIndex = minChunk.getChunkIndex();
					int maxIndex = lastChunk.getChunkIndex();
					if(maxIndex - minIndex > sparseChunkMinGap + 1) //+1 allows min gap to work correctly
					{
						int maxStep = maxIndex -minIndex - sparseChunkMinGap; //reduce the min gap amount (maximum possible)
						if(maxStep > sparseChunkMaxStep)
							maxStep=sparseChunkMaxStep;	//limit to the configured step size
						lastChunk = chunkMap.get(new Integer(maxIndex-(maxStep-1)));
					}
				}
				
				if(lastChunk != null)
				{
					SanJoseTSHolder chunkTSHolder = lastChunk.getMetaDataHolder();
					
					if(chunkTSHolder != null)
					{
						tsHolder = chunkTSHolder;
					}
				}
			}
		}
		
		return tsHolder;
	}

	/**
	 * Reads the profile from the oldest stored chunk's video codec info; returns 0 when there are
	 * no chunks or no video info.
	 */
	public int getProfileIDC()
	{
		int ret = 0;
		
		synchronized(lock)
		{
			if(chunkMap.size() > 0)
			{
				//get the first chunk for the profile
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				if(firstChunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = firstChunk.getCodecInfoVideo();
					if(codecInfoVideo != null)
					{
						ret = codecInfoVideo.getVideoProfile();
					}
				}
			}
		}
		
		return ret;
	}

	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterItemsSeen;
	}

	//the first chunk id
	public int getFirstChunkId()
	{
		// Returns -1 when the map is empty, as does getLastChunkId.
		int firstChunkId = -1;
		
		synchronized(lock)
		{
			if(chunkMap.isEmpty() == false)
			{
				firstChunkId = chunkMap.firstKey().intValue();
			}
		}
		
		return firstChunkId;
	}
	
	//the last chunk id
	public int getLastChunkId()
	{
		int lastChunkId = -1;
		
		synchronized(lock)
		{
			if(chunkMap.isEmpty() == false)
			{
				lastChunkId = chunkMap.lastKey().intValue();
			}
		}
		
		return lastChunkId;
	}
	
	//returns the number of chunks currently buffered
	public int getChunkCount()
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunkMap.size();
		}
		
		return chunkCount;
	}

	public int getCalculatedBitrate()
	{
		int bitrate = 0;
		
		synchronized(lock)
		{
			bitrate = this.calculatedBitrate;
		}
		
		return bitrate;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
}
