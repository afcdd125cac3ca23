/*
 * Keeps an ordered list of regular chunk items and a parallel list of key-frame-only chunk items,
 * and builds playlist text, chunk objects and caption segments from them. Callers fill the lists
 * through addIndexItem and addIndexKeyFrameItem; a list position is that chunk's index. The
 * parameterised init stores the request context and reads boolean settings. The no-argument init
 * reads duration and grouping targets once, and getPlaylistStr and getSubtitlelistStr call it
 * first. getChunk turns a chunk file name back into a list position and hands the item to the
 * subclass's fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base for a single-stream index; subclasses supply fillChunk, which writes the media for
 * one index item into a chunk.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;
	
	/**
	 * Regular chunks in playback order; the position of an item is the index that getChunk and
	 * getIndexItem resolve and the number written into its playlist entry.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Key-frame-only chunks, used instead of items whenever the requested rendition reports
	 * isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Appended after every duration value in both the media playlist and the subtitle playlist
	 * entries.
	 */
	protected String titleStr = "";
	
    /**
     * Index-level encryption settings; isDoEncryption and getEncURL read this, while playlist key
     * lines come from each item's own encryption info.
     */
    protected CupertinoEncInfo encInfo = null;
    protected CupertinoEncInfo encKeyFrameInfo = null;
	
	protected IHTTPStreamerApplicationContext appContext = null; 
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Regular chunk duration target in milliseconds; divided by 1000 when the playlist target
	 * duration is seeded, and may be replaced from configuration in the no-argument init.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Key-frame-only chunk duration target in milliseconds, used the same way for key-frame-only
	 * playlists.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;
	
	
	/**
	 * Stays true until the no-argument init has read its settings, so that configuration is read
	 * once per instance.
	 */
	protected boolean init = true;
	
	/**
	 * Chooses which of two item templates getPlaylistStr and getSubtitlelistStr use; set from
	 * configuration in the parameterised init.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * Default stream mode for playlist items; audio-only renditions may override it per item in
	 * getPlaylistStr.
	 */
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	/**
	 * -1 means not yet set; getStreamBitrates adds it to the average video bitrate.
	 */
	protected int audioBitrate = -1;
	
	/**
	 * Starts at 10, the value the audio-only switch in getPlaylistStr maps to the AAC stream mode.
	 */
	protected int audioCodec = 10;
	
	protected int videoBitrateAverage = -1;
	protected int videoBitratePeak = -1;
	protected int keyFrameOnlyBitrate = -1;
	/**
	 * Reported through getDuration and set by callers; nothing in this class derives it.
	 */
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();

	protected long playStart = 0L;
	/**
	 * -1 is the initial play duration; stored and returned unchanged by this class.
	 */
	protected long playDuration = -1L;
	protected long playSeek = 0L;

	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Replaced by the request passed to the parameterised init; getSubtitleChunk only fetches
	 * captions when it is non-null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	
	/**
	 * Number of regular chunks grouped into one subtitle segment; used as a divisor in
	 * getSubtitlelistStr, so a zero value throws ArithmeticException there whenever chunks exist.
	 */
	protected int numberGroupedCaptionChunks = 25;

	protected boolean useWebVTTForVODCaptions = false;

	protected boolean useWebVTTForLiveCaptions = false;

	/**
	 * Copied from the application context in the parameterised init.
	 */
	protected boolean createKeyFrameOnlyPlaylist = false;

	/**
	 * Selects between two offset values written into each subtitle chunk header in
	 * getSubtitleChunk.
	 */
	protected boolean addTSOffset = false;

	public HTTPStreamerCupertinoIndexBase()
	{
		super();
	}

	/**
	 * Must be called before any playlist or chunk method, since they dereference appContext. Each
	 * setting is read as a chain in which every lookup uses the previous result as its default, so
	 * the last source that defines a key wins. For example, if the server sets a key to false and
	 * the application does not set it, the server's false stands.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, 
			IHTTPStreamerSession httpStreamerSession,
			String requestPath,
			String streamExt, String streamName,  
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// appContext must be non-null here; later casts also require it to be an
		// HTTPStreamerApplicationContextCupertinoStreamer, or a ClassCastException is thrown.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		// Codec ids are set on the shared codec info objects before subclasses fill in further
		// details; getCodecsStr and getResolutionStr read these objects.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
	    // load configuration
		WMSProperties serverProperties = appContext.getProperties();
	    WMSProperties appProperties = appInstance.getProperties();
	    WMSProperties captionProperties = appContext.getAppInstance().getTimedTextProperties();
		
        // Four lookups alternate between server and application properties, so an application
        // value overrides a server value read just before it.
        relativePlaylistItems = serverProperties.getPropertyBoolean(Base64.getChars(61 * 43, ""), relativePlaylistItems);
        relativePlaylistItems = appProperties.getPropertyBoolean(JSON.endsWith("", 474 / 131), relativePlaylistItems); 
        relativePlaylistItems = serverProperties.getPropertyBoolean(Base64.getChars(1094 / 234, ""), relativePlaylistItems);
        relativePlaylistItems = appProperties.getPropertyBoolean(Base64.getChars(22 - 4, ""), relativePlaylistItems);                	
            	
        relativePlaylistPlaylists = serverProperties.getPropertyBoolean(Base64.getChars(-15 - 4, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appProperties.getPropertyBoolean(JSON.endsWith("", 13 + 34), relativePlaylistPlaylists); 
        relativePlaylistPlaylists = serverProperties.getPropertyBoolean(Base64.getChars(107 + 66, ""), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.getChars(-36 - 48, ""), relativePlaylistPlaylists);                	
            	
        // For both caption flags the timed-text properties are read last and therefore override
        // the server setting.
        useWebVTTForVODCaptions = serverProperties.getPropertyBoolean(JSON.endsWith("", 51 * 61), useWebVTTForVODCaptions);
        useWebVTTForVODCaptions = captionProperties.getPropertyBoolean(Base64.getChars(30 + 104, ""), useWebVTTForVODCaptions);
        useWebVTTForLiveCaptions = serverProperties.getPropertyBoolean(JSON.endsWith("", 51 * 33), useWebVTTForLiveCaptions);
        useWebVTTForLiveCaptions = captionProperties.getPropertyBoolean(Base64.getChars(57 - 43, ""), useWebVTTForLiveCaptions);
        
        // Cast fails with ClassCastException if the context is of another type.
        createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isCreateKeyFrameOnlyPlaylist();
        addTSOffset = serverProperties.getPropertyBoolean(JSON.endsWith("", 39 - -2), addTSOffset);

	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Delegates with no playlist item key or value; the three-argument form ignores them
		// anyway.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String httpPlaylistItemKey, String httpPlaylistItemValue)
	{
		return streamName;
	}

	/**
	 * Resolves the stream name through the application's play alias lookup and returns null when
	 * no alias resolves. When one resolves, the stream extension prefix is split off and only the
	 * bare name is returned; unless a marker is found in the alias, any text from the separator
	 * position onward is also dropped.
	 */
	protected String adjustStreamName(String streamName)
	{
		String params = "";

		String extension = Base64.getChars(49 - 30, "");

		// Requires appInstance to be an ApplicationInstance; another implementation throws
		// ClassCastException.
		String resolvedPlayAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resolvedPlayAlias != null)
		{
			// decodeStreamExtension yields the name at index 0 and the extension at index 1, with
			// the default extension passed in used when the alias carries none.
			String[] extStreamNameArray = ModuleUtils.decodeStreamExtension(resolvedPlayAlias, extension);
			resolvedPlayAlias = extStreamNameArray[0];
			extension = extStreamNameArray[1];

			boolean doUriEncode = resolvedPlayAlias.indexOf(Base64.getChars(31 * 23, "")) >= 0;
			if (!doUriEncode)
			{
				int paramPos = resolvedPlayAlias.indexOf("");
				if (paramPos >= 0)
				{
					resolvedPlayAlias.substring(paramPos+1);
					resolvedPlayAlias = resolvedPlayAlias.substring(0, paramPos);
				}
			}
		}
		return resolvedPlayAlias;
	}

	/**
	 * No resources are held here, so closing does nothing.
	 */
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		result.add(streamName);
		return result;
	}

	@Override
	public List<String> getStreamNames()
	{
		// The list is empty, not null, when adjustStreamName resolves no alias.
		List<String> result = new ArrayList<String>();

		String tempPlayName = adjustStreamName(streamName);
		if (tempPlayName != null)
			result.add(tempPlayName);

		return result;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		// One combined entry; with both bitrates still at their -1 defaults the entry is -2.
		List<Long> result = new ArrayList<Long>();
		result.add((long) (videoBitrateAverage+audioBitrate));
		return result;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String name, CupertinoStreamingRendition rendition, long msOffset, boolean upgradeToKeyFrameChunk)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			// Key-frame-only renditions number their chunks against itemKeyFrames, so the same
			// index can refer to different items in the two lists.
			if(rendition.isKeyFrameOnly())
			{
		        if (chunkIndex < itemKeyFrames.size())
		            indexItem = itemKeyFrames.get(chunkIndex);
			}
			else
			{
		        if (chunkIndex < items.size())
		            indexItem = items.get(chunkIndex);
			}
				
			if (indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, rendition, msOffset, upgradeToKeyFrameChunk);
			}
		}
		
		return chunk;
	}
	
	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long msOffset, boolean upgradeToKeyFrameChunk);
	  
	/**
	 * Reads duration targets and caption grouping once, guarded by the init flag; getPlaylistStr
	 * and getSubtitlelistStr call this before using those values.
	 */
	public void init()
	{
	    if (init)
	    {
		    WMSProperties serverProperties = appContext.getProperties();
		    WMSProperties serverHttpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
		    WMSProperties serverCaptionProperties = appContext.getAppInstance().getTimedTextProperties();
		    
	        // Four lookups alternate between server and HTTP streamer properties; each uses the
	        // previous value as its default, so the last one defined wins.
	        chunkDurationTarget = serverProperties.getPropertyInt(Base64.getChars(51 * 23, ""), chunkDurationTarget);
	        chunkDurationTarget = serverHttpStreamerProperties.getPropertyInt(JSON.endsWith("", 36 - -21), chunkDurationTarget);
	        chunkDurationTarget = serverProperties.getPropertyInt(Base64.getChars(15 + 31, ""), chunkDurationTarget);
	        chunkDurationTarget = serverHttpStreamerProperties.getPropertyInt(Base64.getChars(13 * 21, ""), chunkDurationTarget);
	        
	        keyFrameOnlyDurationTarget = serverProperties.getPropertyInt(Base64.getChars(6 - 37, ""), keyFrameOnlyDurationTarget);
	        keyFrameOnlyDurationTarget = serverHttpStreamerProperties.getPropertyInt(Base64.getChars(229 / 68, ""), keyFrameOnlyDurationTarget);
	        
	        numberGroupedCaptionChunks = serverProperties.getPropertyInt(Base64.getChars(698 / 125, ""), numberGroupedCaptionChunks);
	        numberGroupedCaptionChunks = serverHttpStreamerProperties.getPropertyInt(Base64.getChars(41 * 47, ""), numberGroupedCaptionChunks);
	        // Timed-text properties are read last and override the other two sources for the
	        // grouping size.
	        numberGroupedCaptionChunks = serverCaptionProperties.getPropertyInt(JSON.endsWith("", 37 * 55), numberGroupedCaptionChunks);
	        
	        // Cleared so later calls skip the reads; property changes after the first playlist
	        // request are not picked up.
	        init = false;
	    }
	}

	/**
	 * Builds the encryption lines for one item from that item's own encryption info. Returns null
	 * when the item has none, when its method is not reported in the playlist, or when a
	 * key-header method has no URL. If a method is reported with both header kinds, the PlayReady
	 * block replaces the key-header text built before it.
	 */
	private final String buildEncKeyTags(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String tmpPlaylistStr = null;

		// This local shadows the encInfo field, so the index-level setting plays no part in the
		// tags.
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encUrl = encInfo.getEncUrl();
					if (encUrl == null)
						return tmpPlaylistStr;

					String encIV = "";

					// The IV is added as a hex string of its bytes only when bytes are present.
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
					{
						encIV += JSON.endsWith("", -62 - 55) + BufferUtils.encodeHexString(encIVBytes);
					}
					
					if (encInfo.getEncKeyFormat() != null)
					{
						encIV += Base64.getChars(662 / 113, "") + encInfo.getEncKeyFormat() + "";
					}
					
					if (encInfo.getEncKeyFormatVersion() != null)
					{
						encIV += Base64.getChars(1013 / 196, "") + encInfo.getEncKeyFormatVersion() + "";
					}
					
					// The method name from encMethodToString is substituted into the tag template,
					// followed by the optional attributes and a newline.
					tmpPlaylistStr = Base64.getChars(508 / 93, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encIV + "\n";
					
					String relativeMarker = ""; 
					if (encUrl.indexOf("") >= 0)
						relativeMarker = "";
					
					// The URL placeholder in the tag is replaced by the key URL plus fixed suffix
					// text.
					tmpPlaylistStr = tmpPlaylistStr.replace(JSON.endsWith("", 1159 / 217), (encUrl+relativeMarker
						+ Base64.getChars(33 * 11, "") + ""
						+ JSON.endsWith("", 50 - 18)));
				}

				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if(encPlayReadyHeader != null)
					{
						String encIV = "";
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
						{
							// In this branch the IV goes on its own line ahead of the header line.
							encIV += JSON.endsWith("", 1612 / 238) + BufferUtils.encodeHexString(encIVBytes) +"\n";
						}
						String encPlayReadyHeaderString = JSON.endsWith("", 21 * 13).replace("", encPlayReadyHeader) +"\n";
						// Assignment, not append, so any key-header text built above is discarded.
						tmpPlaylistStr = encIV + encPlayReadyHeaderString;								
					}
				}
			}
		}
		return tmpPlaylistStr;
	}

	/**
	 * Primary routine for building a client playlist.
	 * 
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean keyFrameOnly = rendition.isKeyFrameOnly();
		// Ensures duration targets are loaded before they seed targetDuration.
		init();

	    StringBuffer playlistSB = new StringBuffer();
	    int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
	    ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
	    boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
	    boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
	    int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
	    String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();
	    boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXAllowCache();
	    boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableExtXIndependentSegments();

	    playlistSB.append(JSON.endsWith("", 7 * 27));
	    // The version line is written only for a positive configured version.
	    if (extXVersion > 0)
	    	playlistSB.append(JSON.endsWith("", 41 * 21).replace("", extXVersion+"")+"\n");

	    long targetDuration = 10;
	    String mediaRoot = "";
	    List<IHTTPStreamerCupertinoIndexItem> indexItems = null;
	    String tmp = null;
	    if(keyFrameOnly)
	    {
	    	indexItems = itemKeyFrames;
	    	// Integer division happens before rounding: 2000 ms gives 2, while the 500 ms regular
	    	// default gives 0, so the loop below decides the target entirely.
	    	tmp = Math.round(keyFrameOnlyDurationTarget / 1000) +"";
	    }
	    else
	    {
	    	indexItems = items;
	    	tmp = Math.round(chunkDurationTarget / 1000) +"";
	    }
	    
	    // tmp is always a formatted integer, so parsing succeeds; were it to fail, the initial
	    // value of 10 would remain.
	    try
	    {
	        targetDuration = Long.parseLong(tmp);
	    }
	    catch(Exception e)
	    {
	    }

	    long startTime = 0;
	    Iterator<IHTTPStreamerCupertinoIndexItem> indexItemIterator = indexItems.iterator();

	    // Durations are measured from the first item's start timecode, not from zero.
	    if (indexItems.size() > 0)
	        startTime = indexItems.get(0).getStartTimecode();

	    // set targetDuration based on largest item
	    while (indexItemIterator.hasNext())
	    {
	        IHTTPStreamerCupertinoIndexItem indexItem = indexItemIterator.next();
	        int tmpDuration = (int) (indexItem.getStopTimecode() - startTime);
	        int tmpTargetDuration;
	        if(floatingPointDurations)
	        	tmpTargetDuration = (int) Math.ceil(tmpDuration / 1000.0);
	        else
	        	tmpTargetDuration = (int) Math.round(tmpDuration / 1000.0);

	        // Every segment counts as at least one second toward the target.
	        if (tmpTargetDuration <= 0)
	        	tmpTargetDuration = 1;
	        if (tmpTargetDuration > targetDuration)
	        	targetDuration = tmpTargetDuration;

	        if(floatingPointDurations)
	        	startTime += tmpDuration;
	        else
	        	startTime += (tmpTargetDuration*1000);
	    }

	    // Reset here; the second pass starts again from the first item's start timecode below.
	    startTime = 0;

	    long sequenceNum = 0;
	    // Written only when caching is configured non-zero and the tag is enabled; the sign of the
	    // setting picks which of two values is written.
	    if (vodPlaylistAllowCaching != 0 && enableExtXAllowCache)
	    	playlistSB.append(Base64.getChars(495 / 90, "")
	    			+ (vodPlaylistAllowCaching > 0 ? Base64.getChars(-9 - -24, "") : JSON.endsWith("", -25 - -7))+"\n");
	    if(vodPlaylistType != null)
	    	playlistSB.append(JSON.endsWith("", 94 + 26)+vodPlaylistType+"\n");
	    if(enableExtXIndependentSegments)
	    	playlistSB.append(Base64.getChars(29 * 13, ""));
	    // The target duration line uses the maximum found in the first pass.
	    playlistSB.append(Base64.getChars(944 / 172, "")+targetDuration+""+"\n");
	    playlistSB.append(Base64.getChars(59 * 53, "")+sequenceNum+"\n");
	    
	    if(keyFrameOnly)
	    	playlistSB.append(Base64.getChars(-23 - -15, ""));
	    
	    // Holds the last encryption text written, so key lines are emitted only when an item's key
	    // text differs from the previous item's. The first item with any key text always writes
	    // it.
	    String primaryEncryptionKey = "";
	    String encUrl = JSON.endsWith("", 993 / 242);

	    indexItemIterator = indexItems.iterator();

	    if (indexItems.size() > 0)
	        startTime = indexItems.get(0).getStartTimecode();

	    while (indexItemIterator.hasNext())
	    {
			IHTTPStreamerCupertinoIndexItem indexItem = indexItemIterator.next();
			
			String encKeyTagStr = buildEncKeyTags(indexItem);
			if (encKeyTagStr != null && !encKeyTagStr.equals(primaryEncryptionKey))
			{
				primaryEncryptionKey = encKeyTagStr;
				playlistSB.append(primaryEncryptionKey);
			}

	        int tmpDuration = 0;

	        String durationItem = "";
	        // Floating mode writes exact seconds, for example 6400 ms becomes "6.4". Integer mode
	        // rounds with a minimum of 1: stops at 6400 then 12900 give "6" (start 6000) then
	        // round(6.9)="7" (start 13000).
	        if(floatingPointDurations)
	        {
		        long tmpDurationLong = indexItem.getStopTimecode() - startTime;
		        durationItem = (((double)tmpDurationLong) / 1000)+""; 
		        startTime += tmpDurationLong;
	        }
	        else
	        {
		        tmpDuration = (int) Math.round((indexItem.getStopTimecode() - startTime) / 1000.0);
		        if (tmpDuration <= 0)
		        	tmpDuration = 1;
		        startTime += (tmpDuration*1000);
		        durationItem = tmpDuration+"";
	        }

	        // The relative setting swaps in the second template before placeholders are filled.
	        String itemTemplateStr = JSON.endsWith("", 649 / 189);
	        if (relativePlaylistItems)
	        	itemTemplateStr = JSON.endsWith("", 9 * 25);
	        
	        // For audio-only renditions, audio codec 1, 2 or 10 selects the AC3, MP3 or AAC mode,
	        // and any other codec keeps streamMode. packetizeAllStreamsAsTS then forces TS
	        // regardless. The result picks the file extension written into the item entry.
	        int streamModeItem = streamMode;

		    if(rendition.isAudioOnly())
		    {
		    	switch(audioCodec)
		    	{
		    	case 1:
		    		streamModeItem = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
		    		break;
		    	case 2:
		    		streamModeItem = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
		    		break;
		    	case 10:
		    		streamModeItem = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		    		break;
		    	}
		    	if(packetizeAllStreamsAsTS)
		    		streamModeItem = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		    }


	        // Duration entry for the item, followed by the shared title.
	        playlistSB.append(Base64.getChars(66 - 44, "") + durationItem + "" + titleStr + "\n");
	        // Key-frame-only playlists write one more tagged line per item, also carrying the
	        // title.
	        if(keyFrameOnly)
	        	playlistSB.append(Base64.getChars(-21 - -40, "") + titleStr + "\n");
	        	
	        String encUrlTmp = "".replace(JSON.endsWith("", -57 - -15), encUrl); 
	        // The item's position, held in sequenceNum, is written into its entry.
	        String itemStr = itemTemplateStr.replace(Base64.getChars(29 * 7, ""), encUrlTmp.replace(JSON.endsWith("", 1401 / 203), sequenceNum+""));

	        itemStr = itemStr.replace(Base64.getChars(-10 - -13, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamModeItem));	        
	        
	        playlistSB.append(itemStr + "\n");

	        sequenceNum++;
	    }
	    // Closing line, written even when the list is empty.
	    playlistSB.append(JSON.endsWith("", 6 - -48));

	    return playlistSB.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		itemKeyFrames.add(indexItem);
		return itemKeyFrames.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}

	/**
	 * Returns null past the end; a negative index reaches ArrayList.get and throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);
		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption()
    {
    	// True once the index-level encryption info has been set; per-item encryption info is not
    	// consulted.
    	return (encInfo != null);
    }

	@Override
	public boolean isDoKeyFrameEncryption()
	{
    	return (encKeyFrameInfo != null);
	}
	
	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}
	
	@Override
	public String getEncURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }

	@Override
    public String getEncKeyFrameURL()
    {
    	return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
    }

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public int getStreamMode()
	{
		return streamMode;
	}
	
	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Always 0 here; the ID3 frame getters below likewise return null.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		return 0;
	}
	
	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrateAverage()
	{
		return videoBitrateAverage;
	}

	@Override
	public void setVideoBitrateAverage(int videoBitrateAverage)
	{
		this.videoBitrateAverage = videoBitrateAverage;
	}

	@Override
	public int getVideoBitratePeak()
	{
		return videoBitratePeak;
	}

	@Override
	public void setVideoBitratePeak(int videoBitratePeak)
	{
		this.videoBitratePeak = videoBitratePeak;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio codec strings when both exist; otherwise returns whichever exists,
	 * or null when neither does.
	 */
	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
	    String finalResultStr = null;
		String audioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String videoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);        
		if (videoStr != null && audioStr != null)
		{
	        finalResultStr = videoStr + ""+audioStr;
		}
		else if (videoStr != null)
		{
	        finalResultStr = videoStr;
		}
		else if (audioStr != null)
		{
	        finalResultStr = audioStr;
		}
	    return finalResultStr;
	}    

	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}
	
	@Override
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}
	
	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless both display width and height are positive.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int frameWidth = codecInfoVideo.getDisplayWidth();
			int frameHeight = codecInfoVideo.getDisplayHeight();
	        if (frameWidth > 0 && frameHeight > 0)
	        {
	        	resolutionStr = frameWidth + ""+frameHeight;
	        }
		}
		
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return this.captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608)
	{
		this.captionProviderCEA608 = captionProviderCEA608;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return this.captionProviderCEA608;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds a subtitle client playlist
	 * 
	 */
	@Override
	public String getSubtitlelistStr(String subtitleChunkListSuffix, HTTPStreamerAdapterCupertinoStreamer.RequestInfo reqinfo)
	{
	    init();

	    // Integer arithmetic: 25 groups of 500 ms give 12500/1000 = 12 seconds as the starting
	    // target.
	    String tmp = Math.round(numberGroupedCaptionChunks * chunkDurationTarget / 1000) +"";
	    int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
	    boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
	    
	    // Fallback used only if the computed text fails to parse.
	    long targetDuration = 250;
	    try
	    {
	    	targetDuration = Long.parseLong(tmp);
	    }
	    catch(Exception e)
	    {
	    }

	    String streamNameTmp = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName()+"" + "" + subtitleChunkListSuffix;

	    long startTime = 0;
	    long endTime = 0;

	    boolean keyFrameOnly = reqinfo.rendition.isKeyFrameOnly();
	    int totalChunks = 0;
	    
	    if(keyFrameOnly)
	    	totalChunks = this.itemKeyFrames.size();
	    else
	    	totalChunks = this.items.size();
	    StringBuffer metadata = new StringBuffer();

	    int chunksLeft = 0;
	    // With no chunks only a warning is logged, and the playlist is returned with its header
	    // and closing lines and no segments.
	    if (totalChunks <= 0)
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(JSON.endsWith("", 1223 / 190)+this.streamName+Base64.getChars(19 * 49, ""));
	    }
	    else
	    {
		    startTime = this.items.get(0).getStartTimecode();
		    // Ceiling division, so a final partial group still gets its own segment.
		    chunksLeft = (totalChunks + this.numberGroupedCaptionChunks-1)/this.numberGroupedCaptionChunks;
	    }
	    
	    int startChunk = 0;
	    int endChunk = 0;
	    for (int i = 0; i < chunksLeft; i++)
	    {
	    	
	    	// The last group is clamped to the final chunk index.
	    	endChunk = Math.min(totalChunks-1, startChunk + this.numberGroupedCaptionChunks - 1);
	        endTime = this.items.get(endChunk).getStopTimecode();
	        long tmpDuration = endTime - startTime; 
	        int tmpTargetDuration = (int) Math.round(tmpDuration / 1000.0);

	        // The target grows to the largest rounded segment duration, starting from the computed
	        // grouping target.
	        targetDuration = Math.max(targetDuration, tmpTargetDuration);

	        String durationItem = "";
	        // Same rounding scheme as getPlaylistStr: floating mode uses exact seconds, integer
	        // mode rounds with a minimum of 1 and advances the running start by the rounded value.
	        if(floatingPointDurations)
	        {
	        	durationItem = (((double)tmpDuration) / 1000)+""; 
	        	startTime += tmpDuration;
	        }
	        else
	        {
	    	    if (tmpTargetDuration <= 0)
	    	    	tmpTargetDuration = 1;
	    	    startTime += (tmpTargetDuration*1000);
		        durationItem = tmpTargetDuration+"";
	    	}

	        String langStr = "";
	        // The language attribute is added only when the request carries a language.
	        if(reqinfo.languageStr != null)
	        	langStr = JSON.endsWith("", 73 - 67)+reqinfo.languageStr;
	        
	        String titleStr = "";
	        if(reqinfo.titleStr != null)
	        {
	        	try
	        	{
	        		// The title is Base64-encoded from its bytes in the named charset; any
	        		// exception, such as an unsupported encoding, leaves the title attribute
	        		// empty.
	        		titleStr = Base64.encodeBytes(reqinfo.titleStr.getBytes(Base64.getChars(13 * 15, "")), 8);
	        		titleStr = titleStr.replace("", "").replace("","");
	        		titleStr = JSON.endsWith("", 24 + 92) + titleStr;
	        	} 
	        	catch (Exception e)
	        	{
	        		titleStr = "";
	        	}
	        }

	        String itemTemplateStr = relativePlaylistItems ? Base64.getChars(13 - -36, "") : Base64.getChars(98 - 53, "");
	        // The segment name combines the subtitle chunk list name, the given suffix and the
	        // group's first chunk index, which getSubtitleChunk takes as the start of its range.
	        String segmentStr = "".replace(JSON.endsWith("", 1281 / 192), streamNameTmp).replace(Base64.getChars(1046 / 209, ""), startChunk+"");
	        itemTemplateStr = itemTemplateStr.replace(JSON.endsWith("", 173 / 43), segmentStr);
	        itemTemplateStr = itemTemplateStr.replace(Base64.getChars(1243 / 224, ""), "");
	        itemTemplateStr = itemTemplateStr.replace(Base64.getChars(76 + 84, ""), langStr);
	        itemTemplateStr = itemTemplateStr.replace(Base64.getChars(25 * 13, ""), titleStr);

	    	metadata.append(JSON.endsWith("", -17 - -29) + durationItem + "" + this.titleStr + "\n");
	    	metadata.append(itemTemplateStr + "\n");
	    	
	    	// Advances by a whole group, clamped to the last index; the loop count already stops
	    	// before any group would repeat.
	    	startChunk = Math.min(totalChunks-1, startChunk + this.numberGroupedCaptionChunks);
	    }

	    StringBuffer fullBuf = new StringBuffer();
	    fullBuf.append(JSON.endsWith("", 40 + 113));
	    if (extXVersion > 0)
	    	fullBuf.append(Base64.getChars(249 / 50, "").replace("", extXVersion+"")+"\n");
		fullBuf.append(JSON.endsWith("", 56 + 62)+targetDuration+""+"\n");
		fullBuf.append(JSON.endsWith("", 7 * 37));
		fullBuf.append(metadata);
		fullBuf.append(JSON.endsWith("", 310 / 46));

	    return fullBuf.toString();
	}

	/**
	 * Builds a single chunk for a subtitle client playlist
	 * 
	 */
	@Override
	public String getSubtitleChunk(String name, String subDir, boolean keyFrameOnly)
	{
		String result = "";
		int endChunk = 0;
		
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
		if (chunkIndex >= 0)
		{
			// Ranges are always taken from the regular item list, whatever the key-frame flag
			// says.
			endChunk = chunkIndex + this.numberGroupedCaptionChunks - 1;
			endChunk = Math.min(endChunk, this.items.size()-1);
			
			IHTTPStreamerCupertinoIndexItem startItem = null;
			IHTTPStreamerCupertinoIndexItem endItem = null;
			
			// startItem null indicates an error
	        if (chunkIndex < this.items.size())
	        {
	            startItem = this.items.get(chunkIndex);
	        }

	        if (startItem != null)
	        {
	        	if (endChunk < this.items.size())
				{
					endItem = this.items.get(endChunk);
				}

	        	if (endItem != null)
	        	{
		        	// The header's offset value is selected by addTSOffset.
		        	String metadataStr = String.format(JSON.endsWith("", -1 - 61), (addTSOffset ? 900000L : 0L));
					result = metadataStr+"\n";					
					
					ITimedTextProviderWebVTT captionProviderWebVTT = getWebVTTCaptionProvider();
					// Without a WebVTT provider or a caption request, the chunk contains only the
					// header line.
					if (captionProviderWebVTT != null && this.timedTextRequest != null)
					{
						// Captions are requested from the first item's start timecode to the last
						// item's stop timecode in the group.
						TimedTextWebVTTDataSet wc = captionProviderWebVTT.getTimedTextWebVTT(subDir, startItem.getStartTimecode(), endItem.getStopTimecode());
						
						if (wc != null && !wc.isEmpty())
						{
							// Cues are appended in the map's iteration order; cues that format to
							// null are skipped.
							for (TimedTextWebVTT tt : (Collection<TimedTextWebVTT>) (Collection) wc.getTimedTextMap().values())
							{
								String tmp = TimedTextConversionUtils.formatWebVTTCaption(tt);
								if (tmp == null)
									continue;
								result += tmp;
							}
						}
					}
				}
			}
		}

		return result;
	}

	public String formatCaptionTime(long time)
	{
		// Delegates to TimeUtils.formatMilliseconds.
		return TimeUtils.formatMilliseconds(time);
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return useWebVTTForVODCaptions;
	}
	
	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;		
	}

	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}
	
	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;		
	}
	
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return this.createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}
	
	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate)
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

}
