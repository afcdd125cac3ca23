/*
 * Turns one live stream into segmented chunks and text playlists for up to three renditions: muxed
 * audio/video, audio-only and video-only. WebVTT subtitle chunks can be added alongside them.
 * Packets go from internalHandlePacket to a CupertinoPacketHandler, which drives the chunk-writer
 * methods here (startChunk, addToChunk, setCodecInfo*, endChunk). Each rendition's
 * CupertinoPacketizerLive turns packets into TS, MP3, AAC or AC3 bytes. sortTS interleaves them by
 * timecode, and a one-item delay in encrypt*TS applies chunk encryption before bytes are appended
 * to the current chunk. Ended chunks go into sorted maps capped at maxChunkCount, and the
 * playlists are rebuilt under chunkLock and published under playlistLock. Every step also appends
 * a CupertinoRepeaterHolder with a rising sequence number, which getRepeaterItems hands out for
 * replay.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ICupertinoChunkWriter itself and is the default chunkWriter handed to the packet
 * handler, so the startChunk, addToChunk, setCodecInfoAudio, setCodecInfoVideo and endChunk
 * overrides below receive the handler's output unless setChunkWriter installs another writer
 * before configurePacketHandler runs.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Default counts and millisecond timings that init can override. MAXCHUNKCOUNT caps each chunk
	 * map, PLAYLISTCHUNKCOUNT is how many of the newest chunks a playlist lists,
	 * REPEATERCHUNKCOUNT is how many chunk ids behind the latest one repeater holders are kept,
	 * and CHUNKDURATIONTARGET seeds each playlist's target duration.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Working copies of the limits above; init layers property reads over these starting values,
	 * so a value stays at its default when no property is set.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * When above 1, the isEmpty*Playlist checks report empty while chunkMap holds fewer chunks
	 * than this; the default of 1 leaves them to the playlist text alone.
	 */
	private int playlistMinChunkCount = 1;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;

	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	/**
	 * A negative value means no AAC profile is forced; init logs the forced profile only when this
	 * is 0 or more, and the value is passed on to all three packetizers.
	 */
	private int forceAACProfile = -1;

    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;

    /**
     * Tuning values that this class only forwards to the packet handler in configurePacketHandler;
     * changing them after that call has no effect until the handler is reconfigured.
     */
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    private int maxChunkAudioCount = 1000;
    private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0;

    /**
     * Encryption sources tried by init in order: keys from module functions when
     * encryptionKeyFromModule is set, else an internally created key when encryptionUrlPrefix is
     * set. repeaterKey, when set, selects the plain repeater key conversion; otherwise
     * repeaterKeyEx is used with originRepeaterContext.
     */
    private String encryptionUrlPrefix = null;
    private boolean encryptionKeyFromModule = false;
    private String repeaterKey = null;
    private String repeaterKeyEx = null;
    
    /**
     * Picks which of the two chunk name templates the playlist builders fill in for each listed
     * chunk.
     */
    private boolean useChunkNameTemplate = true;
	private boolean logChunkSizeStats = false;

	private String titleStr = "";
	private boolean chunksCacheable = false;
	private boolean enableDataEvents = true;
	/**
	 * Both flags are read in init. assumeStreamHasVideo goes only to the packet handler;
	 * packetizeAllStreamsAsTS makes startChunk force STREAMMODE_TS for every rendition.
	 */
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, each TS chunk start resets the rendition's packetizer counters before its header
	 * is written.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * A custom chunk id is active when either a chunk id handler is loaded or useTimecodeChunkId
	 * is set. Chunks then also carry a by-time index, and the *IdByTimecodeMap lookups translate
	 * that index back to the internal one.
	 */
	private boolean useTimecodeChunkId = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * When true, every playlist build restarts its target duration from chunkDurationTarget
	 * instead of keeping the largest value seen so far.
	 */
	private boolean resetTargetDuration = false;

	/**
	 * chunkLock guards the chunk maps, repeaterHolders and the bitrate calculators' callers; the
	 * end-of-chunk methods hold it while purging and rebuilding playlists.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by internal chunk index. TreeMap ordering makes firstKey the oldest
	 * retained chunk, which purging removes first and which the playlist builders count from.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunkMap = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	/**
	 * Rebuilt during purging when a custom chunk id is active: they map each retained chunk's
	 * by-time index to its internal index for the *ByFilename lookups.
	 */
	private Map<Long, Integer> chunkIdByTimecodeMap = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIdByTimecodeMap = new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIdByTimecodeMap = new HashMap<Long, Integer>();
	
	/**
	 * Incremented once per startChunk and shared by every rendition and the subtitle chunk, so one
	 * chunk has the same index in every map; resetStream leaves it untouched, so ids keep rising
	 * across resets.
	 */
	private int currentChunkId = 0;
	/**
	 * Per-rendition ended-chunk counters; resetStream clears the first three. The log limit in the
	 * endChunk*TS methods compares against them.
	 */
	private int tsChunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;
	private int endedChunkCount = 0;
	/**
	 * Published playlist texts, read by the getters under playlistLock and replaced whole by the
	 * build methods.
	 */
	String playlistStr = Base64.getChars(1249 / 222, "");
    String playlistAudioStr = JSON.endsWith("", 51 * 47);
    String playlistVideoStr = JSON.endsWith("", 398 / 105);
    String playlistHeaderStr = Base64.getChars(48 - 19, "");
    /**
     * Codec and resolution strings derived from the first listed chunks in each playlist build;
     * they stay null until a chunk with codec info has been listed.
     */
    String codecsStr = null;
    String resolutionStr = null;
    String codecsAudioStr = null;
    String codecsVideoStr = null;

	/**
	 * Guards only the published strings above, so readers do not wait on chunkLock while a chunk
	 * is being stored.
	 */
	private Object playlistLock = new Object();

	private boolean unusedFlag = false;

	/**
	 * One packetizer per rendition, so each keeps its own counters, codec config and sample
	 * encryptor; init gives all three the same PIDs and settings.
	 */
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
    private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
    private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();

	/**
	 * Replaced with a fresh instance by internalResetStream, which then reapplies the settings
	 * through configurePacketHandler.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Default packet ids for video, audio, data and ECM streams; init lets properties override
	 * each one and passes the same values to all three packetizers.
	 */
	private int videoPID = 0x100;
    private int audioPID = 0x101;
    private int dataPID = 0x102;
    private int ecmPID = 0x200;
    
	/**
	 * Next sequence number for a repeater holder. Every creation site takes this value and then
	 * adds one, so consecutive holders differ by exactly 1.
	 */
	private long repeaterSequence = 0L;
	/**
	 * Append-only log of chunk events for replay, trimmed only from the front in purgeChunks. Its
	 * order and gap-free sequences let getRepeaterItems find a start position by subtraction.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * Modes and FLV codec ids of the chunk in progress, set in startChunk; -1 means not yet known,
	 * and sortTS skips interleaving while either codec id is -1.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Chunks currently being filled; each is null between endChunk and the next startChunk, and
	 * the add methods then drop data for that rendition.
	 */
	private LiveStreamPacketizerCupertinoChunk currentChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerWebVTTChunk currentSubtitleChunk = null;
	/**
	 * Codec info of the previous ended chunk, per rendition, compared in the endChunk*TS methods
	 * to flag a codec change on the next chunk.
	 */
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
	private MediaCodecInfoVideo lastVideoChunkCodecInfo = null;

	/**
	 * Guards encInfo and the three encryptors. The encryptors exist only between createEncryptors
	 * in startChunk and closeEncryptors at the end of endChunk.
	 */
	private Object encryptionLock = new Object(); 
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor encryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;
	
	/**
	 * Each pending*TS holds the last block handed to encrypt*TS. A block is written only when the
	 * next one arrives or a null flush comes, so the encryptor learns which block is last.
	 */
	private CupertinoTSHolder pendingTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	private CupertinoTSHolder pendingVideoTS = null;
	/**
	 * Interleave queues used by sortTS for the muxed rendition: audio and video blocks wait here
	 * until both types are present, or until a forced flush.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Keeps a sliding window of the last N chunk sizes and durations in ring arrays and derives
	 * average and peak bitrates in bits per second from them.
	 */
	class BitrateCalculator
	{
		long bitrateAverage = -1L;
		long bitratePeak = -1L;
		int chunkCount = 0;
		long totalSize = 0L; 
		long totalDuration = 0L;
		/**
		 * Ring arrays indexed by chunkCount modulo their length; only the first min(length,
		 * chunkCount) slots hold data.
		 */
		int [] chunkSizes = null;
		long [] chunkDurations = null;
		/**
		 * Guards only the two published results, so getters never see an average and peak from
		 * different updates.
		 */
		Object statsLock = new Object();

		/**
		 * The window length equals the array length; init passes maxChunkCount, so the window
		 * matches how many chunks each map retains.
		 */
		public BitrateCalculator(int chunkCount) 
		{
			chunkSizes = new int[chunkCount];
			chunkDurations = new long[chunkCount];
		}
		
		/**
		 * Adds one chunk to the window. Once the window is full, the oldest slot's size and
		 * duration are first subtracted from the running totals and then overwritten. Example with
		 * length 10: the 11th chunk (chunkCount 10) replaces slot 0 after removing its values.
		 */
		public void addChunk(int chunkSize, long chunkDuration)
		{
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[chunkCount%chunkSizes.length];
				totalDuration -= chunkDurations[chunkCount%chunkSizes.length];
			}
			chunkSizes[chunkCount%chunkSizes.length] = chunkSize;
			chunkDurations[chunkCount%chunkSizes.length] = chunkDuration;
			totalSize += chunkSize;
			totalDuration += chunkDuration;
			chunkCount++;
			
			// The peak is recomputed by scanning every filled slot, so an old peak drops out once
			// its chunk leaves the window.
			long tmpBitratePeak = 0;
			for (int i = 0; i < Math.min(chunkSizes.length,chunkCount); i++)
			{
				// Slots with zero or negative duration or size are skipped, which also avoids
				// dividing by zero.
				if (chunkDurations[i] <= 0 || chunkSizes[i] <= 0)
					continue;
				// Bytes to bits per second: a chunk of 1,250,000 bytes lasting 10,000 ms gives
				// 1,250,000*8*1000/10,000 = 1,000,000.
				long tmpBitrate = (chunkSizes[i]*8L*1000L)/chunkDurations[i];
				if (tmpBitrate > tmpBitratePeak)
					tmpBitratePeak = tmpBitrate;
			}
			
			synchronized(statsLock)
			{
				// The average over the whole window uses the same formula on the running totals; a
				// zero total duration yields 1 rather than a division by zero.
				if (totalDuration > 0)
					bitrateAverage = (totalSize*8*1000)/totalDuration;
				else
					bitrateAverage = 1;
				
				// The peak changes only when the scan found a positive rate, so a window of
				// zero-length chunks keeps the previous peak, or -1 if none yet.
				if (tmpBitratePeak > 0)
					bitratePeak = tmpBitratePeak;
			}
		}

		/**
		 * Returns -1 until the first addChunk call.
		 */
		public long getBitrateAverage()
		{
			synchronized(statsLock)
			{
				return bitrateAverage;
			}
		}

		public long getBitratePeak()
		{
			synchronized(statsLock)
			{
				return bitratePeak;
			}
		}
	}
	
	/**
	 * Created in init once maxChunkCount is final. The getCalculated* getters dereference them, so
	 * they need init to have run.
	 */
	private BitrateCalculator bitrateCalc = null;
	private BitrateCalculator audioBitrateCalc = null;
	private BitrateCalculator videoBitrateCalc = null;
	
	/**
	 * Frames a caller can fill through the getID3Frames* getters. When enableDataEvents is set and
	 * a set is not empty, the header sets are written at each chunk start and the footer sets at
	 * each chunk end for the matching rendition.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	private ID3Frames id3FramesHeaderVideo = new ID3Frames();
	private ID3Frames id3FramesFooterVideo = new ID3Frames();

	/**
	 * Passed to the packet handler in configurePacketHandler; defaults to this object.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook that fills ID3 frames for data and info packets in addToChunk; without it such
	 * packets add no bytes to the chunks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	/**
	 * Per-playlist target durations in milliseconds; -1 makes the next build start from
	 * chunkDurationTarget, and later builds only raise them unless the reset rules fire.
	 */
	private long targetDuration = -1L; 
	private long audioTargetDuration = -1L; 
	private long videoTargetDuration = -1L; 
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	/**
	 * Text inserted into each chunk's name in the playlists; init replaces it with a prefix plus
	 * randomSessionStr when the transcode properties are set.
	 */
	private String sessionQueryStr = Base64.getChars(63 * 55, "");
	private int unusedInt = 1;

	/**
	 * Selects WebVTT subtitle chunks over the other caption target; see isCaptionTargetWebVTT and
	 * isCaptionTargetCEA608.
	 */
	private boolean captionTargetWebVTT = DEFAULT_ENABLEWEBVTTCAPTIONS;
	/**
	 * randomSessionStr is 8 random characters made in init; originRepeaterContext joins the server
	 * GUID with this packetizer's context string and feeds the Ex repeater key conversions.
	 */
	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;
	
	/**
	 * subtitleStartTimecode and subtitleEndTimecode chain subtitle chunks: each new chunk starts
	 * where the previous one's computed end fell; -1 means no subtitle chunk has ended since the
	 * last reset.
	 */
	private long subtitleTargetDuration = -1L; 
	private long subtitleStartTimecode = -1L;
	private long subtitleEndTimecode = -1L;

	class FlushResults
	{
		
	}
	
	/**
	 * Resolves the chunk duration target without an instance, as init would. Four reads alternate
	 * between the vhost's packetizer definition properties and the application's packetizer
	 * properties. Each read passes the current value as its fallback, so the last key that is
	 * present wins, and CHUNKDURATIONTARGET (10,000 ms) is returned when none is.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerStr)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties pktProps = null;

		// The packetizer definition may be absent; then only the application properties are
		// consulted.
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerStr);
		if (packetizerItem != null)
			pktProps = packetizerItem.getProperties();
		
		int retChunkDurationTarget = CHUNKDURATIONTARGET;

		if (pktProps != null)
			retChunkDurationTarget = pktProps.getPropertyInt(Base64.getChars(1 + 2, ""), retChunkDurationTarget);
		
		retChunkDurationTarget = appProperties.getPropertyInt(JSON.endsWith("", 19 * 21), retChunkDurationTarget);

		if (pktProps != null)
			retChunkDurationTarget = pktProps.getPropertyInt(JSON.endsWith("", -34 - 60), retChunkDurationTarget);

		retChunkDurationTarget = appProperties.getPropertyInt(JSON.endsWith("", 53 * 57), retChunkDurationTarget);

		return retChunkDurationTarget;
	}

	/**
	 * Reads all settings, builds helpers, chooses an encryption source and sets up captions. Most
	 * settings are read twice or more, each read passing the previous value as its fallback, so
	 * later reads override earlier ones only when their key is present. super.init must run first
	 * because getProperties, getContextStr and appInstance come from the base class.
	 */
	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, name, appInstance, packetizerItem);
		
		// Made before any settings are read because the session query string may be built from it
		// further down.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", -50 - 15), true);
		// Needs the context string from super.init; the Ex repeater key conversions use it to tie
		// key bytes to this server and packetizer.
		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();
		
		WMSProperties packetizerProps = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();

		titleStr = packetizerProps.getPropertyStr(Base64.getChars(381 / 92, ""), titleStr);
		useChunkNameTemplate = packetizerProps.getPropertyBoolean(Base64.getChars(7 * 9, ""), useChunkNameTemplate);
		useChunkNameTemplate = packetizerProps.getPropertyBoolean(Base64.getChars(13 - 55, ""), useChunkNameTemplate);
		useChunkNameTemplate = appProperties.getPropertyBoolean(JSON.endsWith("", 447 / 91), useChunkNameTemplate);
		useChunkNameTemplate = appProperties.getPropertyBoolean(JSON.endsWith("", 492 / 86), useChunkNameTemplate);

		// HTTP streamer properties are read last here, so they override both packetizer and
		// application values for the chunk name template choice.
		useChunkNameTemplate = httpProps.getPropertyBoolean(JSON.endsWith("", 81 - 41), useChunkNameTemplate);
		useChunkNameTemplate = httpProps.getPropertyBoolean(Base64.getChars(11 * 57, ""), useChunkNameTemplate);

		maxChunkCount = packetizerProps.getPropertyInt(JSON.endsWith("", 45 * 45), maxChunkCount);
		maxChunkCount = packetizerProps.getPropertyInt(Base64.getChars(-38 - -9, ""), maxChunkCount);
		// The three calculators are sized after maxChunkCount is final, so their averaging window
		// always matches the number of chunks each map keeps.
		bitrateCalc = new BitrateCalculator(maxChunkCount);
		audioBitrateCalc = new BitrateCalculator(maxChunkCount);
		videoBitrateCalc = new BitrateCalculator(maxChunkCount);

		maxChunkLogCount = packetizerProps.getPropertyInt(JSON.endsWith("", 45 * 5), maxChunkLogCount);
		maxChunkLogCount = packetizerProps.getPropertyInt(Base64.getChars(107 - 100, ""), maxChunkLogCount);
		
		// How many of the newest chunks each playlist lists; the maps keep up to maxChunkCount, so
		// a value above that simply lists every retained chunk.
		playlistChunkCount = packetizerProps.getPropertyInt(JSON.endsWith("", 39 * 47), playlistChunkCount);
		playlistChunkCount = packetizerProps.getPropertyInt(JSON.endsWith("", -27 - -63), playlistChunkCount);
		
		playlistMinChunkCount = packetizerProps.getPropertyInt(JSON.endsWith("", 17 - 55), playlistMinChunkCount);
		
		repeaterChunkCount = packetizerProps.getPropertyInt(JSON.endsWith("", 103 - 52), repeaterChunkCount);
		repeaterChunkCount = packetizerProps.getPropertyInt(Base64.getChars(-53 - -19, ""), repeaterChunkCount);

		chunkDurationTarget = packetizerProps.getPropertyInt(JSON.endsWith("", 233 / 55), chunkDurationTarget);
		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.getChars(-54 - -15, ""), chunkDurationTarget);

		chunkDurationTolerance = packetizerProps.getPropertyInt(JSON.endsWith("", 35 * 5), chunkDurationTolerance);
		chunkDurationTolerance = packetizerProps.getPropertyInt(JSON.endsWith("", 982 / 157), chunkDurationTolerance);

		waitForCodecTime = packetizerProps.getPropertyInt(Base64.getChars(-63 - 9, ""), waitForCodecTime);
		waitForCodecTime = packetizerProps.getPropertyInt(JSON.endsWith("", 63 - 21), waitForCodecTime);

		maxSaveHolderSize = packetizerProps.getPropertyInt(Base64.getChars(566 / 179, ""), maxSaveHolderSize);
		maxSaveHolderSize = packetizerProps.getPropertyInt(JSON.endsWith("", 373 / 63), maxSaveHolderSize);

		maxChunkKeyCount = packetizerProps.getPropertyInt(Base64.getChars(31 - 9, ""), maxChunkKeyCount);
		maxChunkKeyCount = packetizerProps.getPropertyInt(Base64.getChars(984 / 175, ""), maxChunkKeyCount);
		
		maxChunkAudioCount = packetizerProps.getPropertyInt(Base64.getChars(114 + 20, ""), maxChunkAudioCount);
		maxChunkAudioCount = packetizerProps.getPropertyInt(Base64.getChars(67 + 127, ""), maxChunkAudioCount);

		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(Base64.getChars(44 - 62, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(Base64.getChars(538 / 78, ""), chunkBreakOnPTS);
		
		assumeStreamHasVideo = packetizerProps.getPropertyBoolean(JSON.endsWith("", 126 + 116), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = packetizerProps.getPropertyBoolean(Base64.getChars(-42 - -29, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = packetizerProps.getPropertyInt(JSON.endsWith("", 990 / 254), packetSortTime);
		packetSortTime = packetizerProps.getPropertyInt(Base64.getChars(442 / 128, ""), packetSortTime);
		
		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(JSON.endsWith("", 248 / 42), forceH264BaselineProfile);
		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(Base64.getChars(58 - -13, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.endsWith("", 61 - 46), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.endsWith("", 20 - -18), forceH264BaselineProfile);

		audioOnlyRendition = packetizerProps.getPropertyBoolean(Base64.getChars(30 - -53, ""), audioOnlyRendition);
		audioOnlyRendition = httpProps.getPropertyBoolean(JSON.endsWith("", -20 - -40), audioOnlyRendition);

		videoOnlyRendition = packetizerProps.getPropertyBoolean(JSON.endsWith("", 891 / 238), videoOnlyRendition);
		videoOnlyRendition = httpProps.getPropertyBoolean(Base64.getChars(-33 - -28, ""), videoOnlyRendition);

		audioVideoRendition = packetizerProps.getPropertyBoolean(JSON.endsWith("", 12 + 43), audioVideoRendition);
		audioVideoRendition = httpProps.getPropertyBoolean(Base64.getChars(20 - 14, ""), audioVideoRendition);

		forceAACProfile = packetizerProps.getPropertyInt(JSON.endsWith("", 55 * 27), forceAACProfile);
		forceAACProfile = packetizerProps.getPropertyInt(JSON.endsWith("", 89 + 89), forceAACProfile);

        debugAACTimecodes = packetizerProps.getPropertyBoolean(JSON.endsWith("", 84 + 124), debugAACTimecodes);
        debugAACTimecodes = packetizerProps.getPropertyBoolean(JSON.endsWith("", -48 - -50), debugAACTimecodes);

        debugMP3Timecodes = packetizerProps.getPropertyBoolean(JSON.endsWith("", -10 - 18), debugMP3Timecodes);
        debugMP3Timecodes = packetizerProps.getPropertyBoolean(Base64.getChars(277 / 67, ""), debugMP3Timecodes);

        logChunkSizeStats = packetizerProps.getPropertyBoolean(Base64.getChars(395 / 77, ""), logChunkSizeStats);

        chunksCacheable = packetizerProps.getPropertyBoolean(JSON.endsWith("", 39 - 1), chunksCacheable);
        chunksCacheable = packetizerProps.getPropertyBoolean(Base64.getChars(398 / 68, ""), chunksCacheable);
        
        audioGroupCount = packetizerProps.getPropertyInt(Base64.getChars(57 * 19, ""), audioGroupCount);
        audioGroupCount = packetizerProps.getPropertyInt(Base64.getChars(17 - -36, ""), audioGroupCount);
        
        encryptionUrlPrefix = packetizerProps.getPropertyStr(Base64.getChars(-23 - 4, ""), encryptionUrlPrefix);
        encryptionUrlPrefix = appProperties.getPropertyStr(JSON.endsWith("", 59 + 16), encryptionUrlPrefix);
        
        encryptionKeyFromModule = packetizerProps.getPropertyBoolean(Base64.getChars(59 * 43, ""), encryptionKeyFromModule);
        encryptionKeyFromModule = appProperties.getPropertyBoolean(JSON.endsWith("", 52 - -10), encryptionKeyFromModule);

        repeaterKey = packetizerProps.getPropertyStr(Base64.getChars(71 + 110, ""), repeaterKey);
        repeaterKey = appProperties.getPropertyStr(Base64.getChars(-29 - 34, ""), repeaterKey);

        repeaterKeyEx = packetizerProps.getPropertyStr(Base64.getChars(616 / 173, ""), repeaterKeyEx);
        repeaterKeyEx = appProperties.getPropertyStr(JSON.endsWith("", 29 * 53), repeaterKeyEx);
        
        enableDataEvents = packetizerProps.getPropertyBoolean(JSON.endsWith("", 880 / 246), enableDataEvents);
        enableDataEvents = appProperties.getPropertyBoolean(Base64.getChars(22 - 19, ""), enableDataEvents);

        onChunkStartResetCounter = packetizerProps.getPropertyBoolean(Base64.getChars(45 * 55, ""), onChunkStartResetCounter);
        onChunkStartResetCounter = appProperties.getPropertyBoolean(JSON.endsWith("", 6 + 68), onChunkStartResetCounter);

        useTimecodeChunkId = packetizerProps.getPropertyBoolean(Base64.getChars(78 + 76, ""), useTimecodeChunkId);
        useTimecodeChunkId = appProperties.getPropertyBoolean(Base64.getChars(80 + 33, ""), useTimecodeChunkId);
        
        // The zero-packet-length flag is set only on the muxed packetizer; the audio-only and
        // video-only packetizers keep their own defaults.
        packetizer.setAlwaysSendZeroPacketLen(packetizerProps.getPropertyBoolean(Base64.getChars(12 + 93, ""), packetizer.getAlwaysSendZeroPacketLen()));
        packetizer.setAlwaysSendZeroPacketLen(appProperties.getPropertyBoolean(Base64.getChars(19 * 15, ""), packetizer.getAlwaysSendZeroPacketLen()));
      
        resetTargetDuration = appProperties.getPropertyBoolean(JSON.endsWith("", 68 + 110), resetTargetDuration);
        
        // An optional chunk id handler is loaded by class name through its no-argument constructor
        // and given this packetizer through init. Any failure is logged and leaves chunk ids to
        // useTimecodeChunkId or the plain counter.
        String chunkIdHandlerClassName = packetizerProps.getPropertyStr(JSON.endsWith("", 57 * 47), null);
		if (chunkIdHandlerClassName != null)
		{
			try
			{
				Class<?> chunkIdHandlerClass = Class.forName(chunkIdHandlerClassName);
				if (chunkIdHandlerClass != null)
				{
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)chunkIdHandlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars(21 * 19, "")+getContextStr()+Base64.getChars(994 / 158, "")+chunkIdHandlerClassName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars(112 + 36, "")+getContextStr()+JSON.endsWith("", -27 - 23)+chunkIdHandlerClassName, e);
			}
		}
		
        videoPID = packetizerProps.getPropertyInt(JSON.endsWith("", 63 - -52), videoPID);
		audioPID = packetizerProps.getPropertyInt(Base64.getChars(66 + 42, ""), audioPID);
		dataPID = packetizerProps.getPropertyInt(JSON.endsWith("", 118 - 23), dataPID);
		ecmPID = packetizerProps.getPropertyInt(JSON.endsWith("", 34 - -53), ecmPID);

		// Four reads decide the transcode flag. When true, sessionQueryStr becomes a prefix plus
		// the random session string, which the playlist builders put into every chunk name.
		boolean pktranscode = false;
		pktranscode = packetizerProps.getPropertyBoolean(Base64.getChars(43 - -51, ""), pktranscode);
		pktranscode = appProperties.getPropertyBoolean(JSON.endsWith("", 9 * 55), pktranscode);
		pktranscode = packetizerProps.getPropertyBoolean(Base64.getChars(58 - 63, ""), pktranscode);
		pktranscode = appProperties.getPropertyBoolean(JSON.endsWith("", 545 / 95), pktranscode);
		if (pktranscode)
			sessionQueryStr = JSON.endsWith("", 54 - -3)+randomSessionStr;
		
		// Must follow the property reads and the chunk id handler load, because it copies those
		// values, including hasCustomChunkId, into the packet handler.
		configurePacketHandler();
		
		// All three packetizers get identical settings so the renditions are encoded the same way
		// and differ only in which streams they carry.
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setForceAACProfile(forceAACProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setVideoPID(videoPID);
		packetizer.setAudioPID(audioPID);
		packetizer.setDataPID(dataPID);
		packetizer.setECMPID(ecmPID);
	    
	    audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	    audioPacketizer.setForceAACProfile(forceAACProfile);
	    audioPacketizer.setEnableDataEvents(enableDataEvents);
	    audioPacketizer.setVideoPID(videoPID);
	    audioPacketizer.setAudioPID(audioPID);
	    audioPacketizer.setDataPID(dataPID);
	    audioPacketizer.setECMPID(ecmPID);
	    
	    videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	    videoPacketizer.setForceAACProfile(forceAACProfile);
	    videoPacketizer.setEnableDataEvents(enableDataEvents);
	    videoPacketizer.setVideoPID(videoPID);
	    videoPacketizer.setAudioPID(audioPID);
	    videoPacketizer.setDataPID(dataPID);
	    videoPacketizer.setECMPID(ecmPID);

		String contextStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-8 - -47, "")+contextStr+JSON.endsWith("", 53 * 37)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-41 - 24, "")+contextStr+Base64.getChars(266 / 76, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 617 / 173)+contextStr+JSON.endsWith("", 65 + 10)+playlistChunkCount);

		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 832 / 125)+contextStr+Base64.getChars(33 * 7, ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-56 - 7, "")+contextStr+Base64.getChars(103 - 67, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		if (pktranscode)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", -10 - -30)+contextStr+Base64.getChars(47 * 21, "")+sessionQueryStr);
		
		// Exactly one source is tried. Module mode calls the module hook with index -1 and keeps
		// the result only if valid; an encryption URL prefix creates an internal key; otherwise
		// the packetizer utilities are asked for stream-specific info.
		if (encryptionKeyFromModule)
		{
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, -1, 1);
			synchronized(encryptionLock)
			{
				if (tmpEncInfo.isValid())
				{
					tmpEncInfo.setEncMethodIfNotSet();
					encInfo = tmpEncInfo;
				}
			}
		}
		else if (encryptionUrlPrefix != null)
		{
		    // The key comes from the vhost HTTP streamer context; with no key, encInfo stays null
		    // and chunks are not encrypted. The module hook is told about the new key before the
		    // URL is built.
		    byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
		    if (encKey != null)
		    {
		    	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
		    	String encUrl = encryptionUrlPrefix;
		    	if (!encUrl.endsWith(""))
		    		encUrl += "";
		    	// The key URL is the prefix followed by the application name, instance name and
		    	// URL-encoded stream name plus fixed parts, so each stream gets its own key
		    	// address.
		    	encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+Base64.getChars(55 * 13, "")+Base64.getChars(653 / 123, "")+JSON.endsWith("", 278 / 59)+JSON.endsWith("", 33 * 47)+Base64.getChars(-18 - -64, "")+Base64.getChars(86 - 53, "");
		    	synchronized(encryptionLock)
		    	{
					// The hex form of the key and the raw bytes are both stored; setInternal marks
					// this info as created here rather than supplied.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey),encKey,encUrl);
					encInfo.setInternal(true);
		    	}
		    }
		}
		else
		{
			CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (tmpEncInfo != null)
			{
				synchronized(encryptionLock)
				{
					encInfo = tmpEncInfo;
				}
			}
		}
		
		// encInfo is read under the lock into a local so the repeater key bytes are derived only
		// when some source produced info.
		CupertinoEncInfo tmpEncInfo = null;
		synchronized(encryptionLock)
		{
			tmpEncInfo = encInfo;
		}
		if (tmpEncInfo != null)
		{
			updateRepeaterKeyBytes();
			
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(77 + 27, "")+contextStr+JSON.endsWith("", 297 / 45)+encInfo.getEncKey().substring(28)+Base64.getChars(8 + 87, "")+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(32 - -31, "")+contextStr+JSON.endsWith("", 45 - -1)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		// Caption settings come from packetizer properties, then timed text properties. If the
		// caption ingest module is installed and no ingest type is set, a default type is filled
		// in, and any non-empty type turns captions on.
		captionTargetWebVTT = packetizerProps.getPropertyBoolean(Base64.getChars(27 - -11, ""), captionTargetWebVTT);
		captionTargetWebVTT = timedTextProps.getPropertyBoolean(Base64.getChars(19 * 11, ""), captionTargetWebVTT);

		captionUseStreamNameGroups = packetizerProps.getPropertyBoolean(JSON.endsWith("", -64 - 2), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(JSON.endsWith("", 55 * 61), captionUseStreamNameGroups);

		captionDefaultLanguages = packetizerProps.getPropertyStr(Base64.getChars(78 - 55, ""), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.getChars(21 * 55, ""), captionDefaultLanguages);

		captionIngestType = packetizerProps.getPropertyStr(Base64.getChars(1017 / 249, ""), captionIngestType);
		captionIngestType = timedTextProps.getPropertyStr(JSON.endsWith("", 1319 / 201), captionIngestType);
		
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
			captionIngestType = Base64.getChars(-13 - -11, "");

		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;
		
        if (captionsEnabled)
    		initLiveCaptionIngestor(streamName, appInstance);
        
		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Converts the current encryption key into repeater key bytes and stores them on encInfo so
	 * repeater holders can carry the key. repeaterKey, when set, selects the plain conversion;
	 * otherwise the Ex conversion with repeaterKeyEx and originRepeaterContext is used. Callers
	 * must ensure encInfo is non-null. A null conversion result leaves the previous bytes in
	 * place.
	 */
	private final void updateRepeaterKeyBytes()
	{
        synchronized(encryptionLock)
        {
	    	byte [] repeaterKeyBytes = null;
	    	byte [] encKeyBytes = encInfo.getEncKeyBytes();
	    	if (encKeyBytes != null)
	    	{
	    	    if (repeaterKey != null)
					repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encKeyBytes,repeaterKey);
	    	    else
	    	    	repeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyBytes,repeaterKeyEx,originRepeaterContext);
	    	}
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
        }
	}
	
	/**
	 * Closes and drops all three encryptors under the lock. endChunk calls this after its final
	 * encryption and ECM output, and resetStream calls it, so no encryptor outlives its chunk.
	 */
	private final void closeEncryptors()
	{
        synchronized(encryptionLock)
        {
	        if (encryptor != null)
	        	encryptor.close();
	        encryptor = null;
	        if (audioEncryptor != null)
	        	audioEncryptor.close();
	        audioEncryptor = null;
	        if (videoEncryptor != null)
	        	videoEncryptor.close();
	        videoEncryptor = null;
        }
	}
	
	/**
	 * Creates one encryptor per enabled rendition for the chunk about to start, each named from
	 * the application context, stream name, chunk index and a rendition suffix. Sample encryptors
	 * are attached to their packetizer so samples are encrypted during conversion. Chunk
	 * encryptors are detached from it and used instead by encrypt*TS on whole blocks. With no
	 * valid encInfo, all three stay null.
	 */
	private final void createEncryptors(long chunkIndex, long encryptionKeyIndex)
	{
		
        synchronized(encryptionLock)
        {
        	if (encInfo != null && encInfo.isValid())
        	{
        		encInfo.setEncMethodIfNotSet();
        		String contextStr = httpStreamerContext.getAppInstance().getContextStr() + "" + streamName + "" + chunkIndex;
        		if (audioVideoRendition)
        		{
					encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, contextStr+""+Base64.getChars(-29 - 35, ""));
					encryptor.init(encInfo, encryptionKeyIndex);
					if (encryptor.isSampleEncryptor())
						packetizer.setEncryptor(encryptor);
					else
						packetizer.setEncryptor(null);
        		}
        		if (audioOnlyRendition)
        		{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, contextStr+""+Base64.getChars(1200 / 195, ""));
					audioEncryptor.init(encInfo, encryptionKeyIndex);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
        		}
        		if (videoOnlyRendition)
        		{
					videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, contextStr+""+Base64.getChars(31 * 25, ""));
					videoEncryptor.init(encInfo, encryptionKeyIndex);
					if (videoEncryptor.isSampleEncryptor())
						videoPacketizer.setEncryptor(videoEncryptor);
					else
						videoPacketizer.setEncryptor(null);
        		}
        	}
        }
	}
	
	/**
	 * Only in module mode: asks the module hook, in mode 3 and with this chunk's key index, for
	 * the key of the next chunk, working on a separate info object outside the lock. The live
	 * encInfo is replaced, and its repeater bytes recomputed, only when the result is valid and
	 * differs from the current info.
	 */
	private final void refreshEncryptionKey(long encryptionKeyIndex)
	{
		if (encryptionKeyFromModule)
		{
			CupertinoEncInfo tmpEncInfo = null;
	        synchronized(encryptionLock)
	        {
	        	if (encInfo == null)
	        		tmpEncInfo = new CupertinoEncInfo();
	        	else
	        		tmpEncInfo = encInfo.clone();
	        }
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, encryptionKeyIndex, 3);
	        synchronized(encryptionLock)
	        {
	        	if (tmpEncInfo.isValid())
				{
					tmpEncInfo.setEncMethodIfNotSet();
					if (!tmpEncInfo.equals(encInfo))
					{
						encInfo = tmpEncInfo;
						updateRepeaterKeyBytes();
						
					}
				}
			}
		}
	}
	
	/**
	 * Copies every handler setting from this object into the packet handler. It runs in init and
	 * after internalResetStream swaps in a new handler, so a setter used between those points,
	 * such as setChunkWriter, reaches the handler only at the next call.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		packetHandler.setCustomChunkId(hasCustomChunkId());
	}
		
	/**
	 * Returns the current encryption info reference read under the lock; refreshEncryptionKey may
	 * later replace the field with a different object.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo tmpEncInfo = null;
        synchronized(encryptionLock)
        {
        	tmpEncInfo = encInfo;
        }
        return tmpEncInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Drops all state held by the old packet handler by replacing it, reapplies the settings, then
	 * clears this packetizer's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 19 * 41)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Clears every in-progress chunk, pending block, interleave queue, codec memory and rendition
	 * counter, and closes the encryptors. It then empties all four chunk maps, rebuilds the muxed
	 * playlist from the empty map, and logs the reset in the repeater list. currentChunkId and
	 * repeaterSequence are kept, so new chunks get fresh ids.
	 */
	@Override
	public void resetStream()
	{
		currentChunk = null;
		currentAudioChunk = null;
		currentVideoChunk = null;
		currentSubtitleChunk = null;
		pendingTS = null;
		pendingAudioTS = null;
		pendingVideoTS = null;
        pendingAudioHolders.clear();
        pendingVideoHolders.clear();
		lastCodecInfoVideo = null;
		lastCodecInfoAudio = null;
		lastAudioChunkCodecInfo = null;
		lastVideoChunkCodecInfo = null;
		tsChunkCount = 0;
		audioChunkCount = 0;
		videoChunkCount = 0;
		subtitleEndTimecode = -1L;
		subtitleStartTimecode = -1;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{
			chunkMap.clear();
			audioChunkMap.clear();
			videoChunkMap.clear();
			subtitleChunkMap.clear();
			buildPlaylist();
		}
		synchronized (chunkLock)
		{
			// A sequence-only holder is appended unless the last holder already has type 4, so two
			// resets in a row add only one holder.
			int count = repeaterHolders.size();
			boolean addHolder = true;
			if (count > 0)
			{
				CupertinoRepeaterHolder lastHolder = repeaterHolders.get(count-1);
				if (lastHolder.getRepeaterType() == 4)
					addHolder = false;
			}
			if (addHolder)
			{
				CupertinoRepeaterHolder tmpHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence += 1;
				repeaterHolders.add(tmpHolder);
			}
		} 
	}
	
	/**
	 * Records activity time before passing the packet to the handler, which calls back into the
	 * chunk-writer methods on this same thread.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Maps a stream mode to a string used only in chunk log lines; an unknown mode keeps the
	 * initial value.
	 */
	private final String getStreamModeFileExtension(int streamMode)
	{
		String retStr = JSON.endsWith("", 9 * 57);
		
		switch(streamMode)
		{
			case STREAMMODE_TS:
				retStr = Base64.getChars(27 * 53, "");
				break;
			case STREAMMODE_MP3:
				retStr = JSON.endsWith("", 104 + 5);
				break;
			case STREAMMODE_AAC:
				retStr = JSON.endsWith("", 738 / 239);
				break;
			case STREAMMODE_AC3:
				retStr = Base64.getChars(-37 - -59, "");
				break;
		}

		return retStr;
	}
	
	private final boolean hasCustomChunkId()
	{
		return chunkIdHandler != null || useTimecodeChunkId;
	}
	
	/**
	 * Picks the chunk index used for encryption keys and playlist naming. A loaded handler decides
	 * from the requested id and timecode. Timecode mode divides by the target duration, e.g.
	 * timecode 125,000 ms with a 10,000 ms target gives 12. Otherwise the value is currentChunkId.
	 */
	private final long assignChunkId(long requestedChunkId, long timecode)
	{
		long retChunkId = currentChunkId;

		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext handlerContext = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			handlerContext.setChunkIndex(requestedChunkId);
			handlerContext.setTimecode(timecode);
			retChunkId = chunkIdHandler.onAssignChunkId(handlerContext);
		}
		else if (useTimecodeChunkId)
		{
			retChunkId = timecode / chunkDurationTarget;
		}
		
		return retChunkId;
	}
	
	/**
	 * Opens a new chunk in every enabled rendition. The order matters: take the next chunk id, fix
	 * the stream modes, refresh and snapshot the encryption info, create the chunk objects, create
	 * the encryptors, write each rendition's header and optional ID3 header frames, and finally
	 * open a subtitle chunk. Encryptors must exist before the headers because the headers are
	 * built with them and pass through encryptTS.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90)
	{
		currentChunkId += 1;
		
		// video codec id written into the TS header
		int headerVideoCodec = 7;
		// Forcing TS on a non-TS source keeps the source's video codec id for the header; a real
		// TS chunk keeps the default header codec.
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				headerVideoCodec = videoCodec;
			streamMode = STREAMMODE_TS;
		}
		
		this.streamMode = streamMode;
		videoStreamMode = streamMode;
		videoCodecId = videoCodec;
		audioCodecId = audioCodec;
		
		// The audio-only mode follows the audio codec id: 10 gives AAC, 2 gives MP3, 1 gives AC3,
		// and any other id keeps AAC. Forcing TS overrides all of them.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch(audioCodecId)
			{
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}

		// Runs before the snapshot below so a key the module supplies for this chunk index is
		// already in encInfo when the chunk objects copy it.
		refreshEncryptionKey(currentChunkId);
		
		byte [] encIVBytes = null;
		byte [] encRepeaterKeyBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
    	String encPlayReadyHeader = null;
		int encMethod = CupertinoEncInfo.METHOD_NONE;
		String encUrl = "";
        // Encryption fields are copied under the lock into locals. The three start methods and the
        // repeater holders then see one consistent set even if encInfo is replaced meanwhile.
        synchronized(encryptionLock)
        {
        	if (encInfo != null)
        	{
				encUrl = encInfo.getEncUrl();
				encRepeaterKeyBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
        	}
        }
		
		if (audioVideoRendition)
			startChunkTS(currentChunkId, false, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKeyBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		if (audioOnlyRendition)
		{
			int tmpStreamMode = STREAMMODE_AAC;
			switch(audioCodecId)
			{
				case 10:
					tmpStreamMode = STREAMMODE_AAC;
					break;
				case 2:
					tmpStreamMode = STREAMMODE_MP3;
					break;
				case 1:
					tmpStreamMode = STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
				tmpStreamMode = STREAMMODE_TS;

			startChunkAudioTS(currentChunkId, false, tmpStreamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKeyBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}
		if (videoOnlyRendition)
			startChunkVideoTS(currentChunkId, false, videoStreamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKeyBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);

		// Encryptors are made after the chunk objects exist, with the key index from
		// assignChunkId, so a custom chunk id also selects the key.
		createEncryptors(currentChunkId,assignChunkId(currentChunkId,timecode));

		if (audioVideoRendition)
		{
			if (streamMode == STREAMMODE_TS)
			{
				// Optionally resets the packetizer counters, then queues the TS header as a
				// data-type block stamped with the start time; timecode*90 turns milliseconds into
				// the 90 kHz clock, so 1000 ms becomes 90,000.
				if (onChunkStartResetCounter)
					packetizer.resetCounters();
				byte [] tsHeaderBuffer = packetizer.getTSHeader(headerVideoCodec, videoCodecInfo, audioCodec, audioCodecInfo, encryptor);
				// Type 18 blocks skip the interleave queues in sortTS and go straight into the
				// one-item delay, so the header becomes the first block written to the chunk.
				sortTS(new CupertinoTSHolder(18, -1, tsHeaderBuffer, 0, tsHeaderBuffer.length, timecode, timecode*90L), false);
			}
			else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
			{
				byte [] id3TagHeaderBuffer = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90,audioCodec,audioCodecInfo,encryptor);
				sortTS(new CupertinoTSHolder(18, -1, id3TagHeaderBuffer, 0, id3TagHeaderBuffer.length, timecode, timecode*90L), false);
			}
			// Header ID3 frames are converted with the call matching the chunk's mode and queued
			// right after the header.
			if (enableDataEvents && !id3FramesHeader.isEmpty())
			{
				byte [] dataPacketBuffer = null;
				if (streamMode == STREAMMODE_TS)
					dataPacketBuffer = packetizer.dataPacketsToTS(id3FramesHeader, timecode * 90L);
				else if (this.streamMode == STREAMMODE_MP3)
					dataPacketBuffer = packetizer.dataPacketsToMP3(id3FramesHeader);
				else if (this.streamMode == STREAMMODE_AAC)
					dataPacketBuffer = packetizer.dataPacketsToAAC(id3FramesHeader);
				else if (this.streamMode == STREAMMODE_AC3)
					dataPacketBuffer = packetizer.dataPacketsToAC3(id3FramesHeader);
				if (dataPacketBuffer != null)
					sortTS(new CupertinoTSHolder(18, -1, dataPacketBuffer, 0, dataPacketBuffer.length, timecode, timecode*90L), false);
			}
		}
		
		// The audio-only rendition uses a TS header when its mode is TS and an audio ID3 tag
		// header otherwise, built with the audio encryptor.
		if (audioOnlyRendition)
		{
			if(audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();
				byte [] tsHeaderBuffer = audioPacketizer.getTSHeader(-1, null, audioCodec, audioCodecInfo, audioEncryptor);
            	sortAudioTS(new CupertinoTSHolder(18, -1, tsHeaderBuffer, 0, tsHeaderBuffer.length, timecode, timecode*90L), false);
            }
            else
            {
                byte [] id3TagHeaderBuffer = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode * 90L,audioCodec, audioCodecInfo, audioEncryptor);
            	sortAudioTS(new CupertinoTSHolder(18, -1, id3TagHeaderBuffer, 0, id3TagHeaderBuffer.length, timecode, timecode*90L), false);
            }
			if (enableDataEvents && !id3FramesHeaderAudio.isEmpty())
			{
				byte [] dataPacketBuffer = null;
				if (audioStreamMode == STREAMMODE_TS)
					dataPacketBuffer = audioPacketizer.dataPacketsToTS(id3FramesHeaderAudio, timecode * 90L);
				else if (audioStreamMode == STREAMMODE_MP3)
					dataPacketBuffer = audioPacketizer.dataPacketsToMP3(id3FramesHeaderAudio);
				else if (audioStreamMode == STREAMMODE_AAC)
					dataPacketBuffer = audioPacketizer.dataPacketsToAAC(id3FramesHeaderAudio);
				else if (audioStreamMode == STREAMMODE_AC3)
					dataPacketBuffer = audioPacketizer.dataPacketsToAC3(id3FramesHeaderAudio);
				if (dataPacketBuffer != null)
					sortAudioTS(new CupertinoTSHolder(18, -1, dataPacketBuffer, 0, dataPacketBuffer.length, timecode, timecode*90L), false);
			}
        }
            
		// The video-only rendition gets a header only in TS mode; in other modes the chunk starts
		// with its optional ID3 frames or the first packet.
		if (videoOnlyRendition)
		{
			if(videoStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					videoPacketizer.resetCounters();
				byte [] tsHeaderBuffer = videoPacketizer.getTSHeader(headerVideoCodec, videoCodecInfo, -1, null, videoEncryptor);
            	sortVideoTS(new CupertinoTSHolder(18, -1, tsHeaderBuffer, 0, tsHeaderBuffer.length, timecode, timecode*90L), false);
            }
			if (enableDataEvents && !id3FramesHeaderVideo.isEmpty())
			{
				byte [] dataPacketBuffer = null;
				if (videoStreamMode == STREAMMODE_TS)
					dataPacketBuffer = videoPacketizer.dataPacketsToTS(id3FramesHeaderVideo, timecode * 90L);
				else if (videoStreamMode == STREAMMODE_MP3)
					dataPacketBuffer = videoPacketizer.dataPacketsToMP3(id3FramesHeaderVideo);
				else if (videoStreamMode == STREAMMODE_AAC)
					dataPacketBuffer = videoPacketizer.dataPacketsToAAC(id3FramesHeaderVideo);
				else if (videoStreamMode == STREAMMODE_AC3)
					dataPacketBuffer = videoPacketizer.dataPacketsToAC3(id3FramesHeaderVideo);
				if (dataPacketBuffer != null)
					sortVideoTS(new CupertinoTSHolder(18, -1, dataPacketBuffer, 0, dataPacketBuffer.length, timecode, timecode*90L), false);
			}
        }
            
		// The subtitle chunk shares the chunk id; its start may differ from timecode because it
		// continues from the previous subtitle end.
		if (isCaptionTargetWebVTT())
			startSubtitleChunk(currentChunkId, timecode);
	}
	
	/**
	 * Logs ECM blocks for the muxed chunk in the repeater list, then inserts them into the current
	 * chunk with order values 2, 3 and so on. endChunk calls this after the final flush and before
	 * endChunkTS stores the chunk. With no current chunk, nothing is logged or inserted.
	 */
	public void sendECMBytesTS(List<CupertinoTSHolder> holders)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),holders);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 51 - -30)+getContextStr()+Base64.getChars(24 + 32, ""), e);
		}
		
		if (currentChunk != null)
		{
			int outputOrder = 1;
			for (CupertinoTSHolder holder : holders)
				currentChunk.insertBlock(++outputOrder, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}

	/**
	 * Audio-only counterpart of sendECMBytesTS; its repeater holders use type 22.
	 */
	public void sendECMBytesAudioTS(List<CupertinoTSHolder> holders)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(),holders);
				repeaterHolder.setRepeaterType(22);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(340 / 105, "")+getContextStr()+JSON.endsWith("", 12 - -48), e);
		}
		
		if (currentAudioChunk != null)
		{
			int outputOrder = 1;
			for (CupertinoTSHolder holder : holders)
				currentAudioChunk.insertBlock(++outputOrder, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}

	/**
	 * Video-only counterpart of sendECMBytesTS; its repeater holders use type 23.
	 */
	public void sendECMBytesVideoTS(List<CupertinoTSHolder> holders)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(),holders);
				repeaterHolder.setRepeaterType(23);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -54 - -36)+getContextStr()+JSON.endsWith("", 60 + 46), e);
		}
		
		if (currentVideoChunk != null)
		{
			int outputOrder = 1;
			for (CupertinoTSHolder holder : holders)
				currentVideoChunk.insertBlock(++outputOrder, holder.getBlock(), holder.getOffset(), holder.getLen());
		}
	}

	/**
	 * Wraps ECM fragments as data-type holders with codec -1 and zero timecodes; the sendECMBytes*
	 * methods use only their block, offset and length.
	 */
	private final List<CupertinoTSHolder> fragmentsToTSHolders(List<PacketFragment> fragments)
	{
		List<CupertinoTSHolder> holders = new ArrayList<CupertinoTSHolder>();
		for(PacketFragment fragment : fragments)
		{
			CupertinoTSHolder holder = new CupertinoTSHolder(18,-1,fragment.getBuffer(),fragment.getOffset(),fragment.getLen(),0,0);
			holders.add(holder);
		}
		return holders;
	}
	
	/**
	 * Closes the current chunk in every enabled rendition. Footer ID3 frames are queued first,
	 * then a forced flush drains the interleave queues and the one-item delay, letting chunk
	 * encryptors see the last block. ECM output follows while encryptors and chunks still exist,
	 * then chunks are stored, the subtitle chunk is ended, and encryptors are closed last.
	 */
	@Override
	public void endChunk(long timecode)
	{
    	if (enableDataEvents && audioVideoRendition && !id3FramesFooter.isEmpty())
    	{
    		byte [] data = null;
			if (streamMode == STREAMMODE_TS)
				data = packetizer.dataPacketsToTS(id3FramesFooter, timecode * 90L);
			else if (streamMode == STREAMMODE_MP3)
				data = packetizer.dataPacketsToMP3(id3FramesFooter);
			else if (streamMode == STREAMMODE_AAC)
				data = packetizer.dataPacketsToAAC(id3FramesFooter);
			else if (streamMode == STREAMMODE_AC3)
				data = packetizer.dataPacketsToAC3(id3FramesFooter);
    		if (data != null)
    		{
    			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, data, 0, data.length, timecode, timecode*90L);
    			sortTS(tsHolder, false);
    		}
    	}
    	if (enableDataEvents && audioOnlyRendition && !id3FramesFooterAudio.isEmpty())
    	{
    		byte [] data = null;
			if (audioStreamMode == STREAMMODE_TS)
				data = audioPacketizer.dataPacketsToTS(id3FramesFooterAudio, timecode * 90L);
			else if (audioStreamMode == STREAMMODE_MP3)
				data = audioPacketizer.dataPacketsToMP3(id3FramesFooterAudio);
			else if (audioStreamMode == STREAMMODE_AAC)
				data = audioPacketizer.dataPacketsToAAC(id3FramesFooterAudio);
			else if (audioStreamMode == STREAMMODE_AC3)
				data = audioPacketizer.dataPacketsToAC3(id3FramesFooterAudio);
    		if (data != null)
    			sortAudioTS(new CupertinoTSHolder(18, -1, data, 0, data.length, timecode, timecode*90L), false);
    	}
    	if (enableDataEvents && videoOnlyRendition && !id3FramesFooterVideo.isEmpty())
    	{
    		byte [] data = null;
			if (videoStreamMode == STREAMMODE_TS)
				data = videoPacketizer.dataPacketsToTS(id3FramesFooterVideo, timecode * 90L);
			else if (videoStreamMode == STREAMMODE_MP3)
				data = videoPacketizer.dataPacketsToMP3(id3FramesFooterVideo);
			else if (videoStreamMode == STREAMMODE_AAC)
				data = videoPacketizer.dataPacketsToAAC(id3FramesFooterVideo);
			else if (videoStreamMode == STREAMMODE_AC3)
				data = videoPacketizer.dataPacketsToAC3(id3FramesFooterVideo);
    		if (data != null)
    			sortVideoTS(new CupertinoTSHolder(18, -1, data, 0, data.length, timecode, timecode*90L), false);
    	}
    	// The forced flush must precede ECM insertion and endChunk*TS, or the last media block
    	// would still sit in a pending field when the chunk is stored.
    	if (audioVideoRendition)
    		sortTS(null, true);
    	if (audioOnlyRendition)
    		sortAudioTS(null, true);
    	if (videoOnlyRendition)
    		sortVideoTS(null, true);
    	
		// ECM bytes are requested only for a TS chunk that has an encryptor, i.e. valid encryption
		// info was present at startChunk.
		if (audioVideoRendition && (streamMode == STREAMMODE_TS && encryptor != null))
		{
			List<PacketFragment> ecmBufferList = packetizer.getECMPESBytes(encryptor);
			if (ecmBufferList != null)
				sendECMBytesTS(fragmentsToTSHolders(ecmBufferList));
		}
    	if (audioOnlyRendition && (audioStreamMode == STREAMMODE_TS && audioEncryptor != null))
		{
			List<PacketFragment> ecmBufferList = audioPacketizer.getECMPESBytes(audioEncryptor);
			if (ecmBufferList != null)
				sendECMBytesAudioTS(fragmentsToTSHolders(ecmBufferList));
		}
    	if (videoOnlyRendition && (videoStreamMode == STREAMMODE_TS && videoEncryptor != null))
		{
			List<PacketFragment> ecmBufferList = videoPacketizer.getECMPESBytes(videoEncryptor);
			if (ecmBufferList != null)
				sendECMBytesVideoTS(fragmentsToTSHolders(ecmBufferList));
		}
    	
    	if (audioVideoRendition)
    		endChunkTS(timecode);
    	if (audioOnlyRendition)
    		endChunkAudioTS(timecode);
    	if (videoOnlyRendition)
    		endChunkVideoTS(timecode);
    	
    	if (isCaptionTargetWebVTT())
    		endChunkSubtitles(timecode);
    	
		closeEncryptors();
	}	
	
	/**
	 * Audio-only blocks are not interleaved; each goes straight into the one-item delay, and a
	 * forced flush pushes null to write out the last block.
	 */
	public void sortAudioTS(CupertinoTSHolder item, boolean forceFlush)
	{
		if (item != null)
			encryptAudioTS(item);
		if (forceFlush)
			encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder item, boolean forceFlush)
	{
		if (item != null)
			encryptVideoTS(item);
		if (forceFlush)
			encryptVideoTS(null);
	}

	/**
	 * Orders muxed blocks by timecode. While either codec id is unknown, blocks pass straight
	 * through. Otherwise audio (8) and video (9) blocks are queued and any other type goes through
	 * at once. The queues drain by the smaller head timecode, audio winning ties. Example: audio
	 * [100, 123] and video [110] emit 100 then 110, then stop with 123 waiting, since a later
	 * video block could precede it.
	 */
	public void sortTS(CupertinoTSHolder item, boolean forceFlush)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (item != null)
				encryptTS(item);
			if (forceFlush)
				encryptTS(null);
		}
		else
		{
	        if (item != null)
	        {
	            switch (item.getType())
	            {
	            case 8:
	                pendingAudioHolders.add(item);
	                break;
	            case 9:
	                pendingVideoHolders.add(item);
	                break;
	            default:
	            	encryptTS(item);
	                break;
	            }
	        }
	        boolean done = false;
			// Without a flush, draining stops as soon as either queue is empty; a forced flush
			// drains both completely and then pushes null through encryptTS to write the held
			// block.
			if (forceFlush)
				done = pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <= 0;
			else
				done = pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <= 0;
			while (!done)
	        {
	            long audioTS = Long.MAX_VALUE;
	            long videoTS = Long.MAX_VALUE;
	            if (pendingAudioHolders.size() > 0)
	            {
	                CupertinoTSHolder audioHolder = pendingAudioHolders.get(0);
	                audioTS = audioHolder.getTimecode();
	            }
	            if (pendingVideoHolders.size() > 0)
	            {
	                CupertinoTSHolder videoHolder = pendingVideoHolders.get(0);
	                videoTS = videoHolder.getTimecode();
	            }
	            if (videoTS < audioTS)
	            	encryptTS(pendingVideoHolders.remove(0));
	            else
	            	encryptTS(pendingAudioHolders.remove(0));
				if (forceFlush)
					done = pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <= 0;
				else
					done = pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <= 0;
	        }
	        if (forceFlush)
				encryptTS(null);
		}
	}
	
	/**
	 * One-item delay in front of addToChunkTS. The incoming item is held, and the previously held
	 * block is chunk-encrypted and written. The last-block flag passed to the encryptor is true
	 * only when the incoming item is null, i.e. on a flush. If encryptChunk returns null, the
	 * original bytes are written; sample encryptors skip this step because their packetizer
	 * already encrypted the samples.
	 */
	public void encryptTS(CupertinoTSHolder item)
	{
        if (pendingTS != null)
        {
            synchronized(encryptionLock)
            {
                if (encryptor != null && encryptor.isChunkEncryptor())
                {
                    byte [] block = pendingTS.getBlock();
                    int offset = pendingTS.getOffset();
                    int len = pendingTS.getLen();
                    byte [] encBlock = encryptor.encryptChunk(block, offset, len, item==null);
		    		if (encBlock != null)
		    		{
                        pendingTS.setBlock(encBlock);
                        pendingTS.setOffset(0);
                        pendingTS.setLen(encBlock.length);
		    		}
                }
            }
            addToChunkTS(pendingTS);
            pendingTS = null;
        }
        pendingTS = item;
	}

	/**
	 * Same one-item delay as encryptTS for the audio-only rendition, using audioEncryptor and
	 * addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder item)
	{
        if (pendingAudioTS != null)
        {
	        synchronized(encryptionLock)
            {
                if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
                {
                    byte [] block = pendingAudioTS.getBlock();
                    int offset = pendingAudioTS.getOffset();
                    int len = pendingAudioTS.getLen();
                    byte [] encBlock = audioEncryptor.encryptChunk(block, offset, len, item==null);
		    		if (encBlock != null)
		    		{
                        pendingAudioTS.setBlock(encBlock);
                        pendingAudioTS.setOffset(0);
                        pendingAudioTS.setLen(encBlock.length);
		    		}
	            }
 	        }
	        addToChunkAudioTS(pendingAudioTS);
            pendingAudioTS = null;
        }
        pendingAudioTS = item;
	}

	/**
	 * Same one-item delay as encryptTS for the video-only rendition, using videoEncryptor and
	 * addToChunkVideoTS.
	 */
	public void encryptVideoTS(CupertinoTSHolder item)
	{
        if (pendingVideoTS != null)
        {
	        synchronized(encryptionLock)
            {
                if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
                {
                    byte [] block = pendingVideoTS.getBlock();
                    int offset = pendingVideoTS.getOffset();
                    int len = pendingVideoTS.getLen();
                    byte [] encBlock = videoEncryptor.encryptChunk(block, offset, len, item==null);
		    		if (encBlock != null)
		    		{
                        pendingVideoTS.setBlock(encBlock);
                        pendingVideoTS.setOffset(0);
                        pendingVideoTS.setLen(encBlock.length);
		    		}
	            }
 	        }
    		addToChunkVideoTS(pendingVideoTS);
            pendingVideoTS = null;
        }
        pendingVideoTS = item;
	}
	
	/**
	 * Converts one packet holder into a byte block for each enabled rendition and routes the
	 * blocks to the sort methods. Audio is converted by the rendition's mode. Video codec config
	 * packets only update the packetizer and yield no block. Data and info packets yield blocks
	 * only when data events are on and the data handler fills at least one frame. Each audio,
	 * video and data packet is also offered to the caption provider when one exists.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTSHolder = null;
		CupertinoTSHolder videoTSHolder = null;
		
		// audio
        if (holder.getType() == 8)
        {
    		if (audioVideoRendition)
			{
				byte[] packetBytes = null;
				if (streamMode == STREAMMODE_MP3)
					packetBytes = packetizer.audioPacketsToMP3(holder.getHolders());
				else if (streamMode == STREAMMODE_AAC)
					packetBytes = packetizer.audioPacketsToAAC(holder.getHolders());
				else if (streamMode == STREAMMODE_AC3)
					packetBytes = packetizer.audioPacketsToAC3(holder.getHolders());
				else
					packetBytes = packetizer.audioPacketsToTS(holder.getHolders());
	            // A null result means the packetizer produced nothing for this group, and no block
	            // is queued; the data length records the payload size counted by the chunk's data
	            // size.
	            if (packetBytes != null)
	            {
			    	tsHolder = new CupertinoTSHolder(8,holder.getCodec(),packetBytes,0,packetBytes.length,holder.getTimecode(),holder.getTimecode90());
			    	tsHolder.setDataLen(holder.getDataLen());
	            }
			}
    		if (audioOnlyRendition)
			{
				byte[] packetBytes = null;
				if (audioStreamMode == STREAMMODE_MP3)
					packetBytes = audioPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					packetBytes = audioPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					packetBytes = audioPacketizer.audioPacketsToAC3(holder.getHolders());
				else
					packetBytes = audioPacketizer.audioPacketsToTS(holder.getHolders());
                if (packetBytes != null)
                {
		    		audioTSHolder = new CupertinoTSHolder(8,holder.getCodec(),packetBytes,0,packetBytes.length,holder.getTimecode(),holder.getTimecode90());
		    		audioTSHolder.setDataLen(holder.getDataLen());
                }
			}

    		// inject audio caption data
            if (liveTimedTextProvider != null)
            	liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
        }
        // video
        else if (holder.getType() == 9)
        {
        	if (audioVideoRendition)
        	{
        		// Codec config packets are only ingested here and produce no block.
        		if (holder.isCodecConfig())
        		{
        			packetizer.videoCodecConfigIngest(holder.getPacket());
        		}
        		else
        		{
	                byte[] packetBytes = packetizer.videoPacketToTS(holder);
					if (packetBytes != null)
					{
						tsHolder = new CupertinoTSHolder(9,holder.getCodec(),packetBytes,0,packetBytes.length,holder.getTimecode(),holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
						tsHolder.setKey(holder.isKey());
					}
        		}
        	}
    		if (videoOnlyRendition)
        	{
        		if (holder.isCodecConfig())
        		{
        			videoPacketizer.videoCodecConfigIngest(holder.getPacket());
        		}
        		else
        		{
	                byte[] packetBytes = videoPacketizer.videoPacketToTS(holder);
					if (packetBytes != null)
					{
						videoTSHolder = new CupertinoTSHolder(9,holder.getCodec(),packetBytes,0,packetBytes.length,holder.getTimecode(),holder.getTimecode90());
						videoTSHolder.setDataLen(holder.getDataLen());
						videoTSHolder.setKey(holder.isKey());
					}
        		}
        	}

    		// inject video caption data
            if (liveTimedTextProvider != null)
            	liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
        }
        // data and info packets
        else if (holder.getType() == 18 || holder.getType() == 15)
        {
        	if (enableDataEvents)
        	{
            	ID3Frames dataPackets = null;
            	
                // The handler is read once into a local, so a concurrent setDataHandler cannot
                // swap it between the null check and the call.
                IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
                if (handler != null)
                {
                	dataPackets = new ID3Frames();
                	handler.onFillChunkDataPacket(holder, holder.getPacket(), dataPackets);
                	// An empty frame set is treated like no handler, so nothing is written for
                	// this packet.
                	if (dataPackets.getSize() <= 0)
                		dataPackets = null;
                }
            	
            	if (dataPackets != null)
            	{
        			if (audioVideoRendition)
        			{
        	    		byte [] data = null;
        				if (streamMode == STREAMMODE_MP3)
        					data = packetizer.dataPacketsToMP3(dataPackets);
        				else if (streamMode == STREAMMODE_AAC)
        					data = packetizer.dataPacketsToAAC(dataPackets);
        				else if (streamMode == STREAMMODE_AC3)
        					data = packetizer.dataPacketsToAC3(dataPackets);
        				else
        					data = packetizer.dataPacketsToTS(dataPackets, holder.getTimecode90());
        	    		if (data != null)
        	    		{
        	    			tsHolder = new CupertinoTSHolder(18, holder.getCodec(), data, 0, data.length, holder.getTimecode(), holder.getTimecode90());
        	    			tsHolder.setDataLen(holder.getDataLen());
        	    		}
        			}
        			if (audioOnlyRendition)
        			{
        	    		byte [] data = null;
        				if (audioStreamMode == STREAMMODE_MP3)
        					data = audioPacketizer.dataPacketsToMP3(dataPackets);
        				else if (audioStreamMode == STREAMMODE_AAC)
        					data = audioPacketizer.dataPacketsToAAC(dataPackets);
        				else if (audioStreamMode == STREAMMODE_AC3)
        					data = audioPacketizer.dataPacketsToAC3(dataPackets);
        				else
        					data = audioPacketizer.dataPacketsToTS(dataPackets, holder.getTimecode90());
        	    		if (data != null)
        	    		{
        	    			audioTSHolder = new CupertinoTSHolder(18, holder.getCodec(), data, 0, data.length, holder.getTimecode(), holder.getTimecode90());
        	    			audioTSHolder.setDataLen(holder.getDataLen());
        	    		}
        			}
        			// The video-only rendition always packs data frames as TS, whatever its stream
        			// mode.
        			if (videoOnlyRendition)
        			{
        	    		byte [] data = videoPacketizer.dataPacketsToTS(dataPackets, holder.getTimecode90());
        				if (data != null)
        				{
        					videoTSHolder = new CupertinoTSHolder(18, holder.getCodec(), data, 0, data.length, holder.getTimecode(), holder.getTimecode90());
        					videoTSHolder.setDataLen(holder.getDataLen());
        				}
        			}
        		}
        	}
    		if (liveTimedTextProvider != null)
            	liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
        }
        
        if (tsHolder != null)
        	sortTS(tsHolder, false);
        if (audioTSHolder != null)
        	sortAudioTS(audioTSHolder, false);
        if (videoTSHolder != null)
        	sortVideoTS(videoTSHolder, false);
		
	}
	
	/**
	 * Attaches new audio codec info to every chunk in progress and logs it as a type 6 repeater
	 * holder; the chunk-end codec comparison and the playlist codec strings read it from the
	 * chunks.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence += 1;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio; its repeater holder uses type 5.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence += 1;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Creates the audio-only chunk and logs a type 11 repeater holder with every parameter needed
	 * to recreate it. startChunk passes refreshEncInfo false. When true and repeater key bytes are
	 * supplied, the encryption key is first recovered from those bytes, using the same repeaterKey
	 * or repeaterKeyEx choice as updateRepeaterKeyBytes, and written into encInfo.
	 */
	public void startChunkAudioTS(int chunkId, boolean refreshEncInfo, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte [] encRepeaterKeyBytes, byte [] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (refreshEncInfo)
		{
	        synchronized(encryptionLock)
	        {
	        	if (encRepeaterKeyBytes != null && encInfo != null)
	        	{
			    	byte [] encKeyBytes = null;
				    if (repeaterKey != null)
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKeyBytes,repeaterKey);
				    else
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKeyBytes,repeaterKeyEx,originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKeyBytes);
					}
	        	}
	        }
		}
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(chunksCacheable);
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterKeyBytes);
		currentAudioChunk.setStreamMode(streamMode);
		// With a custom chunk id, the chunk also records the by-time index that the playlists and
		// filename lookups use.
		if (hasCustomChunkId())
			currentAudioChunk.setChunkIndexByTime(assignChunkId(chunkId,timecode));
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,chunkId,streamMode,videoCodec,audioCodec,timecode,encMethod,encUrl,encRepeaterKeyBytes,encIVBytes,encKeyFormat,encKeyFormatVersion,encPlayReadyHeader,originRepeaterContext);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence += 1;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Video-only counterpart of startChunkAudioTS; its repeater holder uses type 14.
	 */
	public void startChunkVideoTS(int chunkId, boolean refreshEncInfo, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte [] encRepeaterKeyBytes, byte [] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (refreshEncInfo)
		{
	        synchronized(encryptionLock)
	        {
	        	if (encRepeaterKeyBytes != null && encInfo != null)
	        	{
			    	byte [] encKeyBytes = null;
				    if (repeaterKey != null)
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKeyBytes,repeaterKey);
				    else
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKeyBytes,repeaterKeyEx,originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKeyBytes);
					}
	        	}
	        }
		}
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(chunksCacheable);
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterKeyBytes);
		currentVideoChunk.setStreamMode(streamMode);
		if (hasCustomChunkId())
			currentVideoChunk.setChunkIndexByTime(assignChunkId(chunkId,timecode));
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,chunkId,streamMode,videoCodec,audioCodec,timecode,encMethod,encUrl,encRepeaterKeyBytes,encIVBytes,encKeyFormat,encKeyFormatVersion,encPlayReadyHeader,originRepeaterContext);
		repeaterHolder.setRepeaterType(14);
		repeaterSequence += 1;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Muxed counterpart of startChunkAudioTS; its repeater holder keeps the constructor's default
	 * type.
	 */
	public void startChunkTS(int chunkId, boolean refreshEncInfo, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte [] encRepeaterKeyBytes, byte [] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (refreshEncInfo)
		{
	        synchronized(encryptionLock)
	        {
	        	if (encRepeaterKeyBytes != null && encInfo != null)
	        	{
			    	byte [] encKeyBytes = null;
				    if (repeaterKey != null)
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKeyBytes,repeaterKey);
				    else
				    	encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKeyBytes,repeaterKeyEx,originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKeyBytes);
					}
	        	}
	        }
		}
		currentChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunksCacheable);
		currentChunk.setEncMethod(encMethod);
		currentChunk.setEncIVBytes(encIVBytes);
		currentChunk.setEncKeyFormat(encKeyFormat);
		currentChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKeyBytes);
		currentChunk.setStreamMode(streamMode);
		if (hasCustomChunkId())
			currentChunk.setChunkIndexByTime(assignChunkId(chunkId,timecode));
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,chunkId,streamMode,videoCodec,audioCodec,timecode,encMethod,encUrl,encRepeaterKeyBytes,encIVBytes,encKeyFormat,encKeyFormatVersion,encPlayReadyHeader,originRepeaterContext);
		repeaterSequence += 1;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Starts the next subtitle chunk where the previous one's computed end fell, so subtitle
	 * chunks abut even when that end was moved back. Example: a previous end of 37,001 starts this
	 * chunk at 37,001 although the media chunk starts at 40,000. After a reset, it starts at
	 * timecode.
	 */
	private final void startSubtitleChunk(int chunkId, long timecode)
	{
		touch(System.currentTimeMillis());
		if (subtitleEndTimecode == -1)
			subtitleStartTimecode = timecode;
		else
			subtitleStartTimecode = subtitleEndTimecode;
    	currentSubtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkId);
		currentSubtitleChunk.setStartTimecode(subtitleStartTimecode);
		
	}
	
	/**
	 * Ends the audio-only chunk in three guarded steps, so a failure in one still lets the next
	 * run. It first logs a type 12 repeater holder. It then sets duration and codec-change flag,
	 * logs, and counts. Finally, under chunkLock, it feeds the bitrate window, stores the chunk,
	 * purges old ones and rebuilds the audio playlist. The field is cleared in every case.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(),timecode);
				repeaterHolder.setRepeaterType(12);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(49 * 7, "")+getContextStr()+JSON.endsWith("", 19 * 17), e);
		}

		long chunkDuration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				chunkDuration = timecode - currentAudioChunk.getStartTimecode();
				
				// A codec change is flagged only when both the previous and current chunks have
				// codec info and the two differ; a missing value on either side never counts as a
				// change.
				boolean newCodecInfo = false;
				if (lastAudioChunkCodecInfo != null)
				{
					if (currentAudioChunk.getCodecInfoAudio() != null)
					{
						if (!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
							newCodecInfo = true;
					}
				}
				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(newCodecInfo);
				
				currentAudioChunk.setDuration(chunkDuration);
				// Logging limit: a negative maxChunkLogCount logs nothing, 0 logs every chunk, and
				// N logs while the counter is at most N. Since the counter starts at 0, the
				// default of 10 logs the first 11 chunks.
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioChunkCount <= maxChunkLogCount))
				{
					String streamModeExtension = getStreamModeFileExtension(audioStreamMode);
					if (audioStreamMode == STREAMMODE_TS)
						streamModeExtension += ""+(audioCodecId == -1 ? JSON.endsWith("", 95 + 65) : FLVUtils.audioCodecToString(audioCodecId))+"";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(291 / 50, "")+getContextStr()+Base64.getChars(743 / 223, "")+JSON.endsWith("", 17 * 51)+currentAudioChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentAudioChunk.getChunkIndexForPlaylist()+"" : "")+JSON.endsWith("", -31 - -38)+streamModeExtension+Base64.getChars(24 + 68, "")+currentAudioChunk.getAudioCount()+Base64.getChars(59 * 51, "")+chunkDuration);
				}
				
				audioChunkCount += 1;
				
				if (logChunkSizeStats)
				{
					long mediaLen = 0;
					long payloadLen = currentAudioChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : currentAudioChunk.getBlockList())
						mediaLen += block.getLen();
					// Overhead in percent with two decimals, using integer maths: 1,100,000
					// written bytes over 1,000,000 payload bytes gives 10000*100,000/1,000,000 =
					// 1000, then 10.0. A zero payload throws, and the surrounding catch logs it.
					double bitrateOverhead = 10000*(mediaLen-payloadLen)/payloadLen;
					bitrateOverhead /= 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 51 - 23)+getContextStr()+JSON.endsWith("", 39 - -49)+currentAudioChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentAudioChunk.getChunkIndexForPlaylist()+"" : "")+Base64.getChars(446 / 138, "")+mediaLen+""+payloadLen+JSON.endsWith("", -9 - 7)+bitrateOverhead+"");
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(121 + 90, "")+getContextStr()+JSON.endsWith("", -23 - -42), e);
		}

		try
		{
			int chunkId = currentChunkId;
			synchronized(chunkLock)
			{
				if (currentAudioChunk != null)
				{
					// The bitrate window takes the written block size, not the payload size, so
					// container overhead is counted in the bitrate.
					audioBitrateCalc.addChunk(currentAudioChunk.getSize(), chunkDuration);
					audioChunkMap.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					chunkId = currentAudioChunk.getChunkIndex();
				}
				purgeAudioChunks(chunkId);
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(365 / 87, "")+getContextStr()+Base64.getChars(7 + 39, ""), e);
		}
		
		currentAudioChunk = null;
	}

	/**
	 * Video-only counterpart of endChunkAudioTS; its repeater holder uses type 15 and the video
	 * playlist is rebuilt.
	 */
	public void endChunkVideoTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(),timecode);
				repeaterHolder.setRepeaterType(15);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 25 * 51)+getContextStr()+Base64.getChars(8 + 101, ""), e);
		}

		long chunkDuration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				chunkDuration = timecode - currentVideoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				if (lastVideoChunkCodecInfo != null)
				{
					if (currentVideoChunk.getCodecInfoVideo() != null)
					{
						if (!lastVideoChunkCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
							newCodecInfo = true;
					}
				}
				lastVideoChunkCodecInfo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(newCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoChunkCount <= maxChunkLogCount))
				{
					String streamModeExtension = getStreamModeFileExtension(videoStreamMode);
					if (streamMode == STREAMMODE_TS)
						streamModeExtension += ""+(videoCodecId == -1 ? Base64.getChars(3 * 47, "") : FLVUtils.videoCodecToString(videoCodecId))+"";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(895 / 253, "")+getContextStr()+JSON.endsWith("", 619 / 206)+JSON.endsWith("", 891 / 251)+currentVideoChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentVideoChunk.getChunkIndexForPlaylist()+"" : "")+JSON.endsWith("", 94 - 84)+streamModeExtension+JSON.endsWith("", 30 + 28)+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+Base64.getChars(49 * 45, "")+chunkDuration);
				}
				
				videoChunkCount += 1;
				
				if (logChunkSizeStats)
				{
					long mediaLen = 0;
					long payloadLen = currentVideoChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : currentVideoChunk.getBlockList())
						mediaLen += block.getLen();
					double bitrateOverhead = 10000*(mediaLen-payloadLen)/payloadLen;
					bitrateOverhead /= 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 931 / 252)+getContextStr()+Base64.getChars(45 * 35, "")+currentVideoChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentVideoChunk.getChunkIndexForPlaylist()+"" : "")+JSON.endsWith("", 33 * 47)+mediaLen+""+payloadLen+JSON.endsWith("", -51 - 38)+bitrateOverhead+"");
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 532 / 98)+getContextStr()+Base64.getChars(85 + 27, ""), e);
		}

		try
		{
			int chunkId = currentChunkId;
			synchronized(chunkLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalc.addChunk(currentVideoChunk.getSize(), chunkDuration);
					videoChunkMap.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					chunkId = currentVideoChunk.getChunkIndex();
				}
				purgeVideoChunks(chunkId);
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 33 * 29)+getContextStr()+Base64.getChars(37 * 11, ""), e);
		}
		
		currentVideoChunk = null;
	}

	/**
	 * Muxed counterpart of endChunkAudioTS. A codec change is flagged when either the audio or the
	 * video codec info differs from the previous muxed chunk. It also trims the repeater list
	 * through purgeChunks and counts every ended muxed chunk in endedChunkCount.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try 
		{
			if (currentChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),timecode);
				repeaterSequence += 1;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
				
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 11 * 9)+getContextStr()+JSON.endsWith("", 61 * 13), e);
		}

		long chunkDuration = 0;
		try
		{
			if (currentChunk != null)
			{
				chunkDuration = timecode - currentChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				if (lastCodecInfoAudio != null)
				{
					if (currentChunk.getCodecInfoAudio() != null)
					{
						if (!lastCodecInfoAudio.equals(currentChunk.getCodecInfoAudio()))
							newCodecInfo = true;
					}
				}
				if (lastCodecInfoVideo != null)
				{
					if (currentChunk.getCodecInfoVideo() != null)
					{
						if (!lastCodecInfoVideo.equals(currentChunk.getCodecInfoVideo()))
							newCodecInfo = true;
					}
				}
				lastCodecInfoAudio = currentChunk.getCodecInfoAudio();
				lastCodecInfoVideo = currentChunk.getCodecInfoVideo();
				currentChunk.setNewCodecInfo(newCodecInfo);
				
				currentChunk.setDuration(chunkDuration);
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || tsChunkCount <= maxChunkLogCount))
				{
					String streamModeExtension = getStreamModeFileExtension(streamMode);
					if (streamMode == STREAMMODE_TS)
						streamModeExtension += ""+(videoCodecId == -1 ? JSON.endsWith("", -33 - -4) : FLVUtils.videoCodecToString(videoCodecId))+""+(audioCodecId == -1 ? JSON.endsWith("", 39 - -26) : FLVUtils.audioCodecToString(audioCodecId))+"";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 93 - 55)+getContextStr()+Base64.getChars(-87 + 98, "")+JSON.endsWith("", 95 + 83)+currentChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentChunk.getChunkIndexForPlaylist()+"" : "")+JSON.endsWith("", 862 / 144)+streamModeExtension+JSON.endsWith("", 11 * 63)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.endsWith("", 37 * 25)+chunkDuration);
				}
				
				tsChunkCount += 1;
				
				if (logChunkSizeStats)
				{
					long mediaLen = 0;
					long payloadLen = currentChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : currentChunk.getBlockList())
						mediaLen += block.getLen();
					double bitrateOverhead = 10000*(mediaLen-payloadLen)/payloadLen;
					bitrateOverhead /= 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(92 + 13, "")+getContextStr()+JSON.endsWith("", -44 - 60)+currentChunk.getChunkIndex()+(hasCustomChunkId() ? ""+currentChunk.getChunkIndexForPlaylist()+"" : "")+JSON.endsWith("", 39 * 29)+mediaLen+""+payloadLen+Base64.getChars(59 * 11, "")+bitrateOverhead+"");
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 15 * 9)+getContextStr()+JSON.endsWith("", 47 + 21), e);
		}

		try
		{
			int chunkId = currentChunkId;
			synchronized(chunkLock)
			{
				if (currentChunk != null)
				{
					bitrateCalc.addChunk(currentChunk.getSize(), chunkDuration);
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}
				purgeChunks(chunkId);
				buildPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(21 * 37, "")+getContextStr()+JSON.endsWith("", 16 + 24), e);
		}
		endedChunkCount += 1;
		currentChunk = null;
	}

	/**
	 * Fills the current subtitle chunk with one WebVTT data set per language, covering the time
	 * from the chunk's start to timecode. The chunk's end is set from the cues found. With no
	 * cues, the end is timecode. Otherwise it is the later of latest cue start + 1 and timecode −
	 * 5000. Example: timecode 40,000 with a latest cue start of 20,000 gives 35,000, leaving the
	 * last 5 s for the next subtitle chunk.
	 */
	public void endChunkSubtitles(long timecode)
	{
		touch(System.currentTimeMillis());
		
		long captionTimecode = -1;
		long captionStartTimecode = -1;
		try
		{
			ILiveTimedTextProvider captionProvider = getCaptionProvider();
			if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT timedTextProviderWebVTT = (ITimedTextProviderWebVTT)captionProvider;
				long startTimecode = subtitleStartTimecode;
				long endTimecode = timecode;
				// The raw casts adapt the provider's untyped collections to typed loops.
				for(String lang : (List<String>)(List)timedTextProviderWebVTT.getTimedTextRepresentation().getLanguageKeys())
				{
					TimedTextWebVTTDataSet webVTTDataSet = timedTextProviderWebVTT.getTimedTextWebVTT(lang, startTimecode, endTimecode);
					currentSubtitleChunk.addRendition(lang, webVTTDataSet);
					for(TimedTextEntry captionEntry : (Collection<TimedTextWebVTT>)(Collection)webVTTDataSet.getTimedTextMap().values())
					{
						if (captionEntry.getEndTime() > captionTimecode)
							captionTimecode = captionEntry.getEndTime();
						if (captionEntry.getStartTime() > captionStartTimecode)
							captionStartTimecode = captionEntry.getStartTime();
					}
				}
			}
			if (captionTimecode == -1)
				subtitleEndTimecode = timecode;
			else
				subtitleEndTimecode = Math.max(captionStartTimecode+1, timecode-5000);
			currentSubtitleChunk.setDuration(subtitleEndTimecode - subtitleStartTimecode);
			endChunkSubtitlesRepeater(currentSubtitleChunk);
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 13 * 35)+getContextStr()+Base64.getChars(27 - 17, ""), e);
		}
	}

	/**
	 * Logs the subtitle chunk as a type 20 repeater holder, then stores it and purges the subtitle
	 * map under chunkLock; a null chunk still triggers the purge.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk chunk)
	{
		if (chunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,chunk);
			repeaterHolder.setRepeaterType(20);
			repeaterSequence += 1;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
				
		try
		{
			int chunkId = currentChunkId;
			synchronized(chunkLock)
			{
				if (chunk != null)
				{
					subtitleChunkMap.put(chunk.getChunkIndex(), chunk);
					chunkId = chunk.getChunkIndex();
				}
				purgeSubtitleChunks(chunkId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(63 * 43, "")+getContextStr()+JSON.endsWith("", -19 - -41), e);
		}
		currentAudioChunk = null;
	}

	/**
	 * Logs the block as a type 13 repeater holder, updates the audio-only chunk's counters by
	 * block type, appends the bytes and adds the payload length to the chunk's data size; with no
	 * current chunk, the block is dropped without a holder.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentAudioChunk.getChunkIndex(),holder);
			repeaterHolder.setRepeaterType(13);
			repeaterSequence += 1;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			byte [] block = holder.getBlock();
			switch(holder.getType())
			{
				case 8:
					currentAudioChunk.incAudioCount();
					break;
				case 9:
					currentAudioChunk.incVideoCount();
					if (holder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
			}
			currentAudioChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentAudioChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Video-only counterpart of addToChunkAudioTS; its repeater holders use type 16.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentVideoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentVideoChunk.getChunkIndex(),holder);
			repeaterHolder.setRepeaterType(16);
			repeaterSequence += 1;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			byte [] block = holder.getBlock();
			switch(holder.getType())
			{
				case 8:
					currentVideoChunk.incAudioCount();
					break;
				case 9:
					currentVideoChunk.incVideoCount();
					if (holder.isKey())
						currentVideoChunk.incVideoKeyCount();
					break;
			}
			currentVideoChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentVideoChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Appends a block to the muxed chunk with a default-type repeater holder, updating counts and
	 * the chunk's audio and video timecodes. The same timecodes are passed to the audio-only and
	 * video-only chunks in progress, since this is the only path that records timecodes on them.
	 */
	public void addToChunkTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),holder);
			repeaterSequence += 1;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			byte [] block = holder.getBlock();
			switch(holder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					currentChunk.newAudioTimecode(holder.getTimecode());
					break;
				case 9:
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					currentChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
			currentChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentChunk.incDataSize(holder.getDataLen());
		}
		if (currentAudioChunk != null)
		{
			switch(holder.getType())
			{
				case 8:
					currentAudioChunk.newAudioTimecode(holder.getTimecode());
					break;
				case 9:
					currentAudioChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
		}
		if (currentVideoChunk != null)
		{
			switch(holder.getType())
			{
				case 8:
					currentVideoChunk.newAudioTimecode(holder.getTimecode());
					break;
				case 9:
					currentVideoChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
		}
	}
	
	/**
	 * Returns the sequence of the newest holder, or -1 while the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(chunkLock)
		{
			int holderCount = repeaterHolders.size();
			if (holderCount > 0)
			{
				CupertinoRepeaterHolder holder = repeaterHolders.get(holderCount-1);
				lastSequence = holder.getSequence();
			}
		}
		return lastSequence;
	}
	
	/**
	 * Appends holders from startSequence onward to the caller's list. A negative start copies
	 * everything. Otherwise the position is startSequence minus the first held sequence. Example:
	 * first 500 and start 503 give position 3. A start that was already trimmed gives a negative
	 * position and copies nothing, and a start past the end also copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long startSequence)
	{
		synchronized(chunkLock)
		{
			if (startSequence < 0)
				repeaterItems.addAll(repeaterHolders);
			else
			{
				int holderCount = repeaterHolders.size();
				if (holderCount > 0)
				{
					CupertinoRepeaterHolder holder = repeaterHolders.get(0);
					long firstSequence = holder.getSequence();
					int holderIndex = (int)(startSequence - firstSequence);
					if (holderIndex >= 0)
					{
						for(int i = holderIndex; i < holderCount; i++)
							repeaterItems.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio chunks until at most maxChunkCount remain. With a custom chunk id, it
	 * then rebuilds the by-time lookup from the survivors, so purged chunks can no longer be found
	 * by name. The caller holds chunkLock.
	 */
	private final void purgeAudioChunks(int lastChunkIndex)
	{
        while (audioChunkMap.size() > maxChunkCount)
        	audioChunkMap.remove(audioChunkMap.firstKey());
        
        if (hasCustomChunkId())
        {
        	audioChunkIdByTimecodeMap.clear();
        	for(LiveStreamPacketizerCupertinoChunk chunk : audioChunkMap.values())
        	{
        		long chunkIndexByTime = chunk.getChunkIndexByTime();
        		if (chunkIndexByTime >= 0)
        			audioChunkIdByTimecodeMap.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
        	}
        }
	}

	/**
	 * Video counterpart of purgeAudioChunks.
	 */
	private final void purgeVideoChunks(int lastChunkIndex)
	{
        while (videoChunkMap.size() > maxChunkCount)
        	videoChunkMap.remove(videoChunkMap.firstKey());
        
        if (hasCustomChunkId())
        {
        	videoChunkIdByTimecodeMap.clear();
        	for(LiveStreamPacketizerCupertinoChunk chunk : videoChunkMap.values())
        	{
        		long chunkIndexByTime = chunk.getChunkIndexByTime();
        		if (chunkIndexByTime >= 0)
        			videoChunkIdByTimecodeMap.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
        	}
        }
	}

	/**
	 * Caps the subtitle map at maxChunkCount by dropping the oldest entries.
	 */
	private final void purgeSubtitleChunks(int lastChunkIndex)
	{
        while (subtitleChunkMap.size() > maxChunkCount)
        	subtitleChunkMap.remove(subtitleChunkMap.firstKey());
	}
	
	/**
	 * Drops the oldest muxed chunks beyond maxChunkCount and rebuilds the by-time lookup when
	 * needed. The caption provider is told to purge up to the latest start time among the removed
	 * chunks. Repeater holders are then trimmed from the front while their chunk id is below
	 * lastChunkIndex − repeaterChunkCount. Example: with 20 and 3, holders for chunks below 17 go,
	 * and trimming stops at the first one kept.
	 */
	private final void purgeChunks(int lastChunkIndex)
	{
		long lastTimecode = -1L;
        while (chunkMap.size() > maxChunkCount)
        {
        	LiveStreamPacketizerCupertinoChunk chunk = chunkMap.remove(chunkMap.firstKey());
        	if (chunk != null)
        		lastTimecode = Math.max(lastTimecode, chunk.getStartTimecode());
        }
        if (hasCustomChunkId())
        {
        	chunkIdByTimecodeMap.clear();
        	for(LiveStreamPacketizerCupertinoChunk chunk : chunkMap.values())
        	{
        		long chunkIndexByTime = chunk.getChunkIndexByTime();
        		if (chunkIndexByTime >= 0)
        			chunkIdByTimecodeMap.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
        	}
        }
        
        if (liveTimedTextProvider != null && lastTimecode >= 0)
        	liveTimedTextProvider.purgeCaptions(lastTimecode);
        
        int repeaterHolderCount = repeaterHolders.size();
        int repeaterChunkId = lastChunkIndex;
        while (repeaterHolderCount > 0)
        {
        	CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(0);
        	int firstRepeaterChunkId = repeaterHolder.getChunkId();
        	if (firstRepeaterChunkId < (repeaterChunkId-repeaterChunkCount))
        	{
        		repeaterHolders.remove(0);
        		repeaterHolderCount -= 1;
        	}
        	else
        		break;
        }
	}
	
	/**
	 * Resolves a requested chunk name to a retained muxed chunk. The index parsed from the name is
	 * translated through the by-time map when a custom chunk id is active and the map has it;
	 * otherwise it is used as is. A negative index, a purged chunk or a parse error gives null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
        LiveStreamPacketizerCupertinoChunk retChunk = null;
        try 
        {
    		long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
    		if (hasCustomChunkId())
    		{
    			Integer chunkIdObj = chunkIdByTimecodeMap.get(new Long(chunkIndex));
    			if (chunkIdObj != null)
    				chunkIndex = chunkIdObj.intValue();
    		}
    		if (chunkIndex >= 0)
    		{
				synchronized(chunkLock)
				{
					retChunk = chunkMap.get(new Integer((int)chunkIndex));
				}
    		}
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(-55 - 10, ""), e);
        }
		return retChunk;
	}

	/**
	 * Audio-only counterpart of getChunkByFilename, using the audio by-time map and audio chunk
	 * map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
        LiveStreamPacketizerCupertinoChunk retChunk = null;
        try 
        {
    		long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
    		if (hasCustomChunkId())
    		{
    			Integer chunkIdObj = audioChunkIdByTimecodeMap.get(new Long(chunkIndex));
    			if (chunkIdObj != null)
    				chunkIndex = chunkIdObj.intValue();
    		}
    		if (chunkIndex >= 0)
    		{
				synchronized(chunkLock)
				{
					retChunk = audioChunkMap.get(new Integer((int)chunkIndex));
				}
    		}
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 23 * 41), e);
        }
		return retChunk;
	}

	/**
	 * Video-only counterpart of getChunkByFilename, using the video by-time map and video chunk
	 * map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String filename)
	{
        LiveStreamPacketizerCupertinoChunk retChunk = null;
        try 
        {
    		long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
    		if (hasCustomChunkId())
    		{
    			Integer chunkIdObj = videoChunkIdByTimecodeMap.get(new Long(chunkIndex));
    			if (chunkIdObj != null)
    				chunkIndex = chunkIdObj.intValue();
    		}
    		if (chunkIndex >= 0)
    		{
				synchronized(chunkLock)
				{
					retChunk = videoChunkMap.get(new Integer((int)chunkIndex));
				}
    		}
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(25 * 7, ""), e);
        }
		return retChunk;
	}

	/**
	 * Exposes chunkLock so a caller can hold it across several chunk reads and see one consistent
	 * set of maps.
	 */
	public Object getLock()
	{
		return chunkLock;
	}

	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each playlist getter returns the string last published by its build method, read under
	 * playlistLock.
	 */
	public String getPlaylistStr()
	{
        synchronized(playlistLock)
        {
        	return playlistStr;
        }
	}

	public String getCodecsStr(int codecStringFormatId)
	{
        synchronized(playlistLock)
        {
        	return codecsStr;
        }
	}

	public String getResolutionStr()
	{
        synchronized(playlistLock)
        {
        	return resolutionStr;
        }
	}

	public String getPlaylistAudioStr()
	{
        synchronized(playlistLock)
        {
        	return playlistAudioStr;
        }
	}

	public String getCodecsAudioStr(int codecStringFormatId)
	{
        synchronized(playlistLock)
        {
        	return codecsAudioStr;
        }
	}

	public String getPlaylistVideoStr()
	{
        synchronized(playlistLock)
        {
        	return playlistVideoStr;
        }
	}

	public String getCodecsVideoStr(int codecStringFormatId)
	{
        synchronized(playlistLock)
        {
        	return codecsVideoStr;
        }
	}

	/**
	 * True only when the muxed, audio-only and video-only playlists all report empty.
	 */
	public boolean isEmptyAllPlaylist()
	{
		boolean result = false;
		boolean resultAudio = false;
		boolean resultVideo = true;
		
		synchronized(playlistLock)
		{
			result = isEmptyPlaylist();
			resultAudio = isEmptyAudioPlaylist();
			resultVideo = isEmptyVideoPlaylist();
		}

		if (result && (resultAudio && resultVideo))
			return true;
		return false;
	}

	/**
	 * Looks at the highest-keyed chunk of the muxed, then audio-only, then video-only map and
	 * returns the first header found on a chunk whose method is METHOD_SAMPLE_PLAYREADY; null when
	 * none matches or all maps are empty.
	 */
	public String getPlayReadySampleEncHeaderFromEarliestChunk()
	{
        String playReadyPrivHeader = null;
        synchronized(playlistLock)
        {
        	if (playReadyPrivHeader == null)
        	{
	            if (chunkMap.size() > 0)
	            {
	            	LiveStreamPacketizerCupertinoChunk chunk = chunkMap.get(chunkMap.lastKey());
	            	if (chunk.getEncMethod() == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
	            		playReadyPrivHeader = chunk.getEncPlayReadyHeader();
	            }
	            
	        	if (playReadyPrivHeader == null)
	        	{
		            if (audioChunkMap.size() > 0)
		            {
		            	LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(audioChunkMap.lastKey());
		            	if (chunk.getEncMethod() == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
		            		playReadyPrivHeader = chunk.getEncPlayReadyHeader();
		            }
		            
		        	if (playReadyPrivHeader == null)
		        	{
			            if (videoChunkMap.size() > 0)
			            {
			            	LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(videoChunkMap.lastKey());
			            	if (chunk.getEncMethod() == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
			            		playReadyPrivHeader = chunk.getEncPlayReadyHeader();
			            }		
		        	}		
	        	}		
        	}
        }
        
        return playReadyPrivHeader;
	}

	/**
	 * Empty means the playlist text equals a fixed string, or, when playlistMinChunkCount is above
	 * 1, that chunkMap holds fewer chunks. Example: a minimum of 3 with 2 stored chunks reports
	 * empty even though chunks are listed.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean result = false;
		synchronized(playlistLock)
		{
			result = playlistStr.equals(Base64.getChars(51 + 69, ""));
			if (!result && (playlistMinChunkCount > 1 && chunkMap.size() < playlistMinChunkCount))
				result = true;
		}
		return result;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean result = false;
		synchronized(playlistLock)
		{
			result = playlistAudioStr.equals(JSON.endsWith("", 24 + 116));
			if (!result && (playlistMinChunkCount > 1 && chunkMap.size() < playlistMinChunkCount))
				result = true;
		}
		return result;
	}

	public boolean isEmptyVideoPlaylist()
	{
		boolean result = false;
		synchronized(playlistLock)
		{
			result = playlistVideoStr.equals(Base64.getChars(34 - -18, ""));
			if (!result && (playlistMinChunkCount > 1 && chunkMap.size() < playlistMinChunkCount))
				result = true;
		}
		return result;
	}
	
	/**
	 * Builds the playlist tag text describing a chunk's encryption, or null when its method is not
	 * reported in playlists or a key-header method has no URL. The key tag gets the method name,
	 * optional IV hex, key format, format version and key URL. When the method also uses a header
	 * tag with a non-null header, that text replaces the key tag.
	 */
	private final String buildChunkEncryptionTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String retStr = null;
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return retStr;
				String encKeyTagSuffix = "";
				
				byte [] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					encKeyTagSuffix += JSON.endsWith("", 39 * 37)+BufferUtils.encodeHexString(encIVBytes);
				
				if (chunk.getEncKeyFormat() != null)
					encKeyTagSuffix += Base64.getChars(-41 - -57, "")+chunk.getEncKeyFormat()+"";
				
				if (chunk.getEncKeyFormatVersion() != null)
					encKeyTagSuffix += Base64.getChars(29 * 15, "")+chunk.getEncKeyFormatVersion()+"";
				
				String encTag = Base64.getChars(35 * 59, "");
				encTag = encTag.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
				encTag += encKeyTagSuffix;
				encTag += "\n";
				String encKeyUrl = "";
				if (encUrl.indexOf("") >= 0)
					encKeyUrl = "";
				encTag = encTag.replace(Base64.getChars(36 - 7, ""), encUrl+encKeyUrl+Base64.getChars(82 - 52, "")+""+Base64.getChars(49 * 27, ""));
				
				retStr = encTag;
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String encPlayReadyTag = "";
	
					byte [] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes != null)
						encPlayReadyTag += Base64.getChars(17 * 41, "")+BufferUtils.encodeHexString(encIVBytes)+"\n";

					encPlayReadyTag += JSON.endsWith("", 53 * 23).replace("", encPlayReadyHeader)+"\n";
					retStr = encPlayReadyTag;
				}
			}
		}
		return retStr;
	}
	
	/**
	 * Rebuilds the audio-only playlist; the caller holds chunkLock. It lists the newest
	 * playlistChunkCount chunks: with 10 stored and 3 to list, it skips 7 and lists keys first+7
	 * to first+9. Keys are assumed consecutive from firstKey, as every started chunk takes the
	 * next id. Any exception stops building, and the text gathered so far is published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer buffer = new StringBuffer();
		String codecStr = null;
		
		buffer.append(JSON.endsWith("", -48 - 40));
		
		try
		{
			int availChunks = audioChunkMap.size();
			if (availChunks > 0)
			{
				int chunksToList = availChunks - playlistChunkCount;
				if (chunksToList < 0)
					chunksToList = 0;
				
				int hlsPlaylistVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();
				String extXPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getLivePlaylistType();
				boolean extXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXAllowCache();
				boolean extXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXIndependentSegments();

				
				buffer.setLength(0);
				
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunkMap.get(audioChunkMap.firstKey());
				int startChunkId = firstChunk.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(new Integer(startChunkId+chunksToList));
				
				buffer.append(Base64.getChars(218 / 42, ""));
				{
					if (hlsPlaylistVersion > 0)
						buffer.append(JSON.endsWith("", 218 / 46).replace("", hlsPlaylistVersion+"")+"\n");
				}

				// The target duration restarts from chunkDurationTarget on the first build, when
				// forced, or when it grew beyond three targets; it is then raised to the longest
				// listed chunk. Example with a 10,000 ms target: a stored 12,000 stays against
				// chunks of 9,800 and 11,000, but a stored 31,000 resets to 10,000 and rises to
				// 11,000.
				if (resetTargetDuration || audioTargetDuration < 0 || audioTargetDuration > 3 * chunkDurationTarget)
					audioTargetDuration = chunkDurationTarget;
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunkMap.get(new Integer(startChunkId+i));
					if (tmpChunk.getDuration() > audioTargetDuration)
						audioTargetDuration = tmpChunk.getDuration();
				}

				if (extXAllowCache)
					buffer.append(Base64.getChars(-65 - 52, "")+(chunksCacheable ? JSON.endsWith("", 495 / 99) : JSON.endsWith("", 34 - -43))+"\n");
				if (extXPlaylistType != null)
					buffer.append(Base64.getChars(16 - -28, "")+extXPlaylistType+"\n");
				if (extXIndependentSegments)
					buffer.append(Base64.getChars(19 - -61, ""));
				
				buffer.append(JSON.endsWith("", 91 + 75)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioTargetDuration)+"\n");
				// The sequence number written is the first listed chunk's playlist index, so it
				// advances by one each time the oldest listed chunk drops off.
				buffer.append(Base64.getChars(672 / 187, "")+chunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncTags = "";
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunkMap.get(new Integer(startChunkId+i));
					String encTags = null;
					// The codec string comes from the first listed chunk whose codec info yields a
					// non-null string.
					if (codecStr == null)
						codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tmpChunk.getCodecInfoAudio());
					encTags = buildChunkEncryptionTags(tmpChunk);
					// Encryption tags are written only when they differ from the previous chunk's,
					// so a run of chunks with the same key shares one tag.
					if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							buffer.append(encTags);
							lastEncTags = encTags;
						}
					}

					String chunkTemplate = useChunkNameTemplate ? JSON.endsWith("", 701 / 225) : Base64.getChars(5 * 39, "");

					String runtimeDuration = "";
					// Floating-point durations divide milliseconds by 1000, so 9984 ms is written
					// as 9.984; otherwise the utility's whole-second conversion is used.
					if (floatingPointDurations)
						runtimeDuration = ((double)tmpChunk.getDuration())/1000.0+"";
					else
						runtimeDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration())+"";
					buffer.append(Base64.getChars(19 * 9, "")+runtimeDuration+""+titleStr+"\n");
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 759 / 123), "".replace(JSON.endsWith("", 6 - -19), sessionQueryStr).replace(Base64.getChars(873 / 224, ""), ""+tmpChunk.getChunkIndexForPlaylist()));
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 37 * 45), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode()));
					buffer.append(chunkTemplate+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(71 - 47, ""), e);
		}
		
        // Published even when the try block failed or found no chunks, so readers may see a
        // partial text or the initial fixed text.
        synchronized(playlistLock)
        {
    		codecsAudioStr = codecStr;
        	playlistAudioStr = buffer.toString();
        }
	}
	
	/**
	 * Video-only counterpart of buildAudioPlaylist; it also publishes a resolution string taken
	 * from the first listed chunk that yields one.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer buffer = new StringBuffer();
		String codecStr = null;
		String resolutionStr = null;
		
		buffer.append(JSON.endsWith("", -33 - 22));
		
		try
		{
			int availChunks = videoChunkMap.size();
			if (availChunks > 0)
			{
				int chunksToList = availChunks - playlistChunkCount;
				if (chunksToList < 0)
					chunksToList = 0;
				
				int hlsPlaylistVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();
				String extXPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getLivePlaylistType();
				boolean extXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXAllowCache();
				boolean extXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXIndependentSegments();

				
				buffer.setLength(0);
				
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunkMap.get(videoChunkMap.firstKey());
				int startChunkId = firstChunk.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(new Integer(startChunkId+chunksToList));
				
				buffer.append(JSON.endsWith("", 1406 / 234));
				{
					if (hlsPlaylistVersion > 0)
						buffer.append(JSON.endsWith("", 31 + 58).replace("", hlsPlaylistVersion+"")+"\n");
				}
				
				if (resetTargetDuration || videoTargetDuration < 0 || videoTargetDuration > 3 * chunkDurationTarget)
					videoTargetDuration = chunkDurationTarget;
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunkMap.get(new Integer(startChunkId+i));
					if (tmpChunk.getDuration() > videoTargetDuration)
						videoTargetDuration = tmpChunk.getDuration();
				}

				if (extXAllowCache)
					buffer.append(Base64.getChars(-2 - -33, "")+(chunksCacheable ? Base64.getChars(41 - -3, "") : JSON.endsWith("", 41 + 6))+"\n");
				if (extXPlaylistType != null)
					buffer.append(JSON.endsWith("", -14 - -23)+extXPlaylistType+"\n");
				if (extXIndependentSegments)
					buffer.append(Base64.getChars(387 / 76, ""));

				buffer.append(Base64.getChars(937 / 150, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoTargetDuration)+"\n");
				buffer.append(JSON.endsWith("", -22 - -40)+chunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncTags = "";
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunkMap.get(new Integer(startChunkId+i));
					String encTags = null;
					if (codecStr == null)
						codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tmpChunk.getCodecInfoVideo(),codecStringFormatId);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(tmpChunk.getCodecInfoVideo());
					encTags = buildChunkEncryptionTags(tmpChunk);
					if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							buffer.append(encTags);
							lastEncTags = encTags;
						}
					}

					String chunkTemplate = useChunkNameTemplate ? JSON.endsWith("", 61 * 43) : Base64.getChars(30 - -47, "");

					String runtimeDuration = ""; 
					if (floatingPointDurations)
						runtimeDuration = ((double)tmpChunk.getDuration())/1000.0+"";
					else
						runtimeDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration())+"";
					buffer.append(Base64.getChars(31 + 80, "")+runtimeDuration+""+titleStr+"\n");
					chunkTemplate = chunkTemplate.replace(Base64.getChars(-55 - -19, ""), "".replace(Base64.getChars(37 * 55, ""), sessionQueryStr).replace(Base64.getChars(31 * 13, ""), ""+tmpChunk.getChunkIndexForPlaylist()));
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 31 - 43), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode()));
					buffer.append(chunkTemplate+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 55 * 21), e);
		}
		
        synchronized(playlistLock)
        {
    		codecsVideoStr = codecStr;
    		this.resolutionStr = resolutionStr;
        	playlistVideoStr = buffer.toString();
        }
	}
	
	/**
	 * Muxed counterpart of buildAudioPlaylist. Codec strings are built for both audio and video,
	 * with the forced baseline profile flag applied to video. A chunk flagged with new codec info
	 * gets an extra tag before its entry.
	 */
	private final void buildPlaylist()
	{
		StringBuffer buffer = new StringBuffer();
		String codecStrAudio = null;
		String codecStrVideo = null;
		String resolutionStr = null;
		
		buffer.append(Base64.getChars(23 * 23, ""));
		
		try
		{
			int availChunks = chunkMap.size();
			if (availChunks > 0)
			{
				int chunksToList = availChunks - playlistChunkCount;
				if (chunksToList < 0)
					chunksToList = 0;
				
				int hlsPlaylistVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();
				String extXPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getLivePlaylistType();
				boolean extXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXAllowCache();
				boolean extXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isEnableExtXIndependentSegments();

				
				buffer.setLength(0);
				
				LiveStreamPacketizerCupertinoChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				int startChunkId = firstChunk.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = chunkMap.get(new Integer(startChunkId+chunksToList));
				
				buffer.append(Base64.getChars(13 - -20, ""));
				{
					if (hlsPlaylistVersion > 0)
						buffer.append(Base64.getChars(15 - 60, "").replace("", hlsPlaylistVersion+"")+"\n");
				}

				if (resetTargetDuration || targetDuration < 0 || targetDuration > 3 * chunkDurationTarget)
					targetDuration = chunkDurationTarget;
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = chunkMap.get(new Integer(startChunkId+i));
					if (tmpChunk != null && tmpChunk.getDuration() > targetDuration)
						targetDuration = tmpChunk.getDuration();
				}

				if (extXAllowCache)
					buffer.append(JSON.endsWith("", 1076 / 201)+(chunksCacheable ? JSON.endsWith("", 600 / 119) : JSON.endsWith("", 19 - 28))+"\n");
				if (extXPlaylistType != null)
					buffer.append(Base64.getChars(360 / 60, "")+extXPlaylistType+"\n");
				if (extXIndependentSegments)
					buffer.append(JSON.endsWith("", 5 * 49));

				buffer.append(Base64.getChars(-1 - 35, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(targetDuration)+"\n");
				buffer.append(Base64.getChars(-40 - -24, "")+chunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncTags = "";
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerCupertinoChunk tmpChunk = chunkMap.get(new Integer(startChunkId+i));
					String encTags = null;
					if (codecStrAudio == null)
						codecStrAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tmpChunk.getCodecInfoAudio());
					if (codecStrVideo == null)
						codecStrVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tmpChunk.getCodecInfoVideo(),codecStringFormatId,forceH264BaselineProfile);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(tmpChunk.getCodecInfoVideo());
					encTags = buildChunkEncryptionTags(tmpChunk);
					if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							buffer.append(encTags);
							lastEncTags = encTags;
						}
					}

					String chunkTemplate = useChunkNameTemplate ? Base64.getChars(692 / 140, "") : JSON.endsWith("", 80 - 58);

					if (tmpChunk.isNewCodecInfo())
						buffer.append(JSON.endsWith("", 35 * 11));
					
					String runtimeDuration = ""; 
					if (floatingPointDurations)
						runtimeDuration = ((double)tmpChunk.getDuration())/1000.0+"";
					else
						runtimeDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration())+"";
					buffer.append(JSON.endsWith("", 22 - 60)+runtimeDuration+""+titleStr+"\n");
					chunkTemplate = chunkTemplate.replace(Base64.getChars(35 + 102, ""), "".replace(Base64.getChars(-60 - 33, ""), sessionQueryStr).replace(JSON.endsWith("", 4 - -16), ""+tmpChunk.getChunkIndexForPlaylist()));
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 34 + 14), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tmpChunk.getStreamMode()));
					buffer.append(chunkTemplate+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 59 * 37), e);
		}
		
        synchronized(playlistLock)
        {
        	// Joins video and audio codec strings when both exist, otherwise publishes whichever
        	// one exists, or null.
        	if (codecStrVideo != null && codecStrAudio != null)
        		codecsStr = codecStrVideo + "" + codecStrAudio;
        	else if (codecStrVideo != null)
        		codecsStr = codecStrVideo;
        	else if (codecStrAudio != null)
        		codecsStr = codecStrAudio;
        	else
        		codecsStr = null;
        	this.resolutionStr = resolutionStr;
        	playlistStr = buffer.toString();
        }
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isCaptionTargetCEA608()
	{
		return captionsEnabled && !captionTargetWebVTT;
	}
	
	public boolean isCaptionTargetWebVTT()
	{
		return captionsEnabled && captionTargetWebVTT;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}
	
	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}
	
	/**
	 * Bitrates come from the calculators' sliding windows in bits per second; each returns -1
	 * until its rendition has ended a chunk.
	 */
	public long getCalculatedBitrateAverage()
	{
		synchronized(chunkLock)
		{
			return bitrateCalc.getBitrateAverage();
		}
	}

	public long getCalculatedAudioBitrateAverage()
	{
		synchronized(chunkLock)
		{
			return audioBitrateCalc.getBitrateAverage();
		}
	}

	public long getCalculatedVideoBitrateAverage()
	{
		synchronized(chunkLock)
		{
			return videoBitrateCalc.getBitrateAverage();
		}
	}

	public long getCalculatedBitratePeak()
	{
		synchronized(chunkLock)
		{
			return bitrateCalc.getBitratePeak();
		}
	}

	public long getCalculatedAudioBitratePeak()
	{
		synchronized(chunkLock)
		{
			return audioBitrateCalc.getBitratePeak();
		}
	}

	public long getCalculatedVideoBitratePeak()
	{
		synchronized(chunkLock)
		{
			return videoBitrateCalc.getBitratePeak();
		}
	}
	
	/**
	 * The ID3 getters return the live frame sets, so frames a caller adds appear in the next chunk
	 * start or end for that rendition.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return id3FramesHeaderVideo;
	}
	
	public ID3Frames getID3FramesFooterVideo()
	{
		return id3FramesFooterVideo;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler is handed the writer only in configurePacketHandler, so a change here
	 * takes effect after init or a stream reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	/**
	 * Affects only the checks in this class; the packet handler keeps the value it received in
	 * configurePacketHandler.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
	
	/**
	 * Builds the subtitle playlist for one language on each call instead of caching it, using the
	 * same listing window and target duration rules as the media playlists. Each chunk name
	 * includes the subtitle list name with the language. With no subtitle chunks, or on an
	 * exception before the first append, it returns an empty string.
	 */
	public String getSubtitlelistStr(String lang)
	{
		StringBuffer buffer = new StringBuffer();
		
		try
		{
			int availChunks = subtitleChunkMap.size();
			if (availChunks > 0)
			{
				int chunksToList = availChunks - playlistChunkCount;
				if (chunksToList < 0)
					chunksToList = 0;
				
				int hlsPlaylistVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).isFloatingPointDurations();
				String extXPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getLivePlaylistType();
				
				String subtitlelistName = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getSubtitleChunkListName(); 
				subtitlelistName += ""+""+lang;
				
				buffer.setLength(0);
				
				LiveStreamPacketizerWebVTTChunk firstChunk = subtitleChunkMap.get(subtitleChunkMap.firstKey());
				int startChunkId = firstChunk.getChunkIndex();
				LiveStreamPacketizerWebVTTChunk subtitleChunk = subtitleChunkMap.get(new Integer(startChunkId+chunksToList));
				buffer.append(Base64.getChars(1639 / 240, ""));
				{
					if (hlsPlaylistVersion > 0)
						buffer.append(Base64.getChars(25 * 55, "").replace("", hlsPlaylistVersion+"")+"\n");
				}

				if (resetTargetDuration || subtitleTargetDuration < 0 || subtitleTargetDuration > 3 * chunkDurationTarget)
					subtitleTargetDuration = chunkDurationTarget;
				
				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerWebVTTChunk tmpChunk = subtitleChunkMap.get(new Integer(startChunkId+i));
					if (tmpChunk != null && tmpChunk.getDuration() > subtitleTargetDuration)
						subtitleTargetDuration = tmpChunk.getDuration();
				}
				
				if (extXPlaylistType != null)
					buffer.append(Base64.getChars(33 - -17, "")+extXPlaylistType+"\n");
				buffer.append(JSON.endsWith("", 56 - 60)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(subtitleTargetDuration)+"\n");
				buffer.append(JSON.endsWith("", 125 - 67)+subtitleChunk.getChunkIndexForPlaylist()+"\n");

				for(int i=chunksToList; i<availChunks; i++)
				{
					LiveStreamPacketizerWebVTTChunk tmpChunk = subtitleChunkMap.get(new Integer(startChunkId+i));

					String chunkTemplate = useChunkNameTemplate ? Base64.getChars(101 + 77, "") : JSON.endsWith("", 35 - -34);
					String runtimeDurationStr = ""; 
					if (floatingPointDurations)
						runtimeDurationStr = ((double)tmpChunk.getDuration())/1000.0+"";
					else
						runtimeDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tmpChunk.getDuration())+"";
					buffer.append(Base64.getChars(419 / 66, "")+runtimeDurationStr+""+titleStr+"\n");
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 47 * 33), "".replace(Base64.getChars(9 * 33, ""), subtitlelistName).replace(Base64.getChars(37 * 33, ""), ""+tmpChunk.getChunkIndexForPlaylist()));
					chunkTemplate = chunkTemplate.replace(Base64.getChars(60 - -38, ""), "");
					chunkTemplate = chunkTemplate.replace(JSON.endsWith("", 1004 / 183), "");
					chunkTemplate = chunkTemplate.replace(Base64.getChars(1464 / 212, ""), "");
					buffer.append(chunkTemplate+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(17 * 21, ""), e);
		}
		
		return buffer.toString();
	}

	/**
	 * Returns the WebVTT text of one subtitle chunk and language: a header with a time map from
	 * the chunk start, followed by each formatted cue. When the chunk exists but yields no text,
	 * one placeholder cue from end − 1 to end + 200 ms is added, e.g. 39,999 to 40,200 for an end
	 * of 40,000. For an unknown chunk, only the header is returned.
	 */
	public String getSubtitleChunk(String chunkName, String lang, boolean includeTransitionTags)
	{
		String ret = "";
		long endTimecode = -1;
		long startTimecode = -1;
		try
		{
			int chunkId = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
			if(chunkId >= 0)
			{
				LiveStreamPacketizerWebVTTChunk subtitleChunk = subtitleChunkMap.get(new Integer(chunkId));
				if (subtitleChunk != null)
				{
					long chunkStartTimecode = subtitleChunk.getStartTimecode();
					endTimecode = chunkStartTimecode + subtitleChunk.getDuration();
					if (startTimecode == -1)
						startTimecode = chunkStartTimecode;
					TimedTextWebVTTDataSet captionList = subtitleChunk.getRendition(lang);
					if (captionList != null)
					{
			            Collection<TimedTextWebVTT> captionValues = (Collection<TimedTextWebVTT>)(Collection)captionList.getTimedTextMap().values();
			            for(TimedTextWebVTT webVTTcue : captionValues)
			            {
			                String captionText = TimedTextConversionUtils.formatWebVTTCaption(webVTTcue);
			                if (captionText == null)
			                	continue;
			                
			                ret += captionText;
			            }
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 9 - 6), e);
		}
		
		try
		{
			if (StringUtils.isEmpty(ret) && endTimecode != -1)
			{
				if (startTimecode == -1)
					startTimecode = endTimecode-1;
				TimedTextWebVTT timedTextWebVTT = new TimedTextWebVTT(endTimecode-1, endTimecode+200, "");
				String captionText = TimedTextConversionUtils.formatWebVTTCaption(timedTextWebVTT);
				if (captionText != null)
	                ret += captionText;
			}
			ret = Base64.getChars(23 * 49, "")+TimedTextConversionUtils.getWebVTTTimeMap(startTimecode)+Base64.getChars(37 * 15, "")+ret;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(65 + 47, ""), e);
		}

		return ret;
	}
	
	/**
	 * Return -1 when no muxed chunk is stored.
	 */
	public int getLastChunkId()
	{
		int retVal = -1;
		synchronized(chunkLock)
		{
			if (!chunkMap.isEmpty())
				retVal = chunkMap.lastKey();
		}
		return retVal;
	}
	
	public int getFirstChunkId()
	{
		int retVal = -1;
		synchronized(chunkLock)
		{
			if (!chunkMap.isEmpty())
				retVal = chunkMap.firstKey();
		}
		return retVal;
	}

	public int getChunkCount()
	{
		int retVal = 0;
		synchronized(chunkLock)
		{
			retVal = chunkMap.size();
		}
		return retVal;
	}
	
	/**
	 * The by-id getters return null once the chunk has been purged or before it has ended.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk retChunk = null;
		synchronized(chunkLock)
		{
        	retChunk = chunkMap.get(new Integer(chunkId));
		}
		return retChunk;		
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk retChunk = null;
		synchronized(chunkLock)
		{
        	retChunk = audioChunkMap.get(new Integer(chunkId));
		}
		return retChunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk retChunk = null;
		synchronized(chunkLock)
		{
        	retChunk = videoChunkMap.get(new Integer(chunkId));
		}
		return retChunk;		
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}
	
	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}
	
	/**
	 * True once any subtitle chunk has been stored since the last reset.
	 */
	public boolean hasCaptionChunks()
	{
		return !subtitleChunkMap.isEmpty();
	}
}
