/*
 * Builds the playlist and fragment index for one Smooth Streaming stream from a set of per-quality
 * audio and video entries. init stores the session and play parameters, reads the version and IV
 * settings from properties, and sets up the PlayReady encryptors. Code in the class hierarchy
 * registers entries through addVideoEntry and addAudioEntry. indexFile then opens those entries
 * and re-keys them by bitrate. getPlaylistStr turns the indexed entries, or a transcoder session's
 * destination list, into playlist text, and getFragment finds an entry by its quality-level key.
 * Both of these read the maps, videoOrder and the primary keys as indexFile leaves them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Default for encryptionRandomIV. While it stays true, init derives no fixed IV and
	 * encryptionIVBytes stays null.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;

	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE  = "";
	public static final String VIDEOBITRATE  = "";
	
	/**
	 * Returned and replaced only through getTitleStr and setTitleStr; nothing else in this class
	 * reads it.
	 */
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Video entries keyed by quality. Subclasses add them under their own keys; after indexFile
	 * the keys are bitrate strings such as "800000".
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Order in which video keys were added. The maps are HashMaps and give no order, so this list
	 * alone decides which video entry becomes primary and the order of the non-transcoder video
	 * quality lines.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Keys of the entries used for the playlist header, fragment counts and fragment timings. The
	 * first entry added of each kind becomes primary.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	/**
	 * Application name, instance name and stream name joined together; used only as a prefix in
	 * the PlayReady log message.
	 */
	protected String contextStr = "";
	
	/**
	 * Manifest version; a major version of 2 or more selects the newer line layout throughout
	 * getPlaylistStr. init can override both values from properties.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Play window copied from init. A playDuration of -1 means no duration limit was given.
	 */
	protected long playStart = 0L;
	protected long playDuration = -1L;
	protected long playSeek = 0L;
	protected String vodTranscodeNGRP = null;

	/**
	 * Starts at -1 and is only stored and returned here, through its getter and setter.
	 */
	protected long indexVideoStartTimecode = -1L;

	/**
	 * Guards getFragment, so the IV reset and the fragment read for one request are not
	 * interleaved with those of another.
	 */
	protected Object fragLock = new Object();
	
	protected boolean reloadMediaList = false;

	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret = JSON.endsWith("",15*57);
	/**
	 * Fixed 8-byte IV, built only when random IVs are turned off. setPlayReadyKeyInfoIV pushes it
	 * back into both encryptors before each fragment.
	 */
	protected byte[] encryptionIVBytes = null;
	
    /**
     * Returns a new single-element list holding this index's stream name on each call.
     */
    public List<String> getStreamNames()
    {
    	List<String> out = new ArrayList<String>();
    	out.add(streamName);
        return out;
    }

	/**
	 * Must run before entries are indexed, because entry.open later uses the session, the
	 * application instance and the version values set here.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appinstProps = appInstance.getProperties();
		
		// The application context is read first, and each instance lookup uses the context result
		// as its default. A value set on the instance therefore wins, and the built-in 2.1 applies
		// only when neither is set.
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(JSON.endsWith("",-6 - 3), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(Base64.getChars(13*43,""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appinstProps.getPropertyInt(JSON.endsWith("",9*63), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appinstProps.getPropertyInt(JSON.endsWith("",477/86), smoothStreamingMediaMinorVersion);
		
		// The two encryption settings are read only from the application context, not from the
		// instance.
		encryptionRandomIV = appCtxProps.getPropertyBoolean(JSON.endsWith("",83-35), encryptionRandomIV);
		encryptionIVHashSecret = appCtxProps.getPropertyStr(Base64.getChars(-56 - -6,""), encryptionIVHashSecret);
		
		// PlayReady key info comes from the stream's encryption info or starts out blank. The
		// module hook can then fill it in for this session. If the result is still incomplete, it
		// is dropped and no encryptors are created.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

	   	PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
	   	if (keyInfo == null)
	   		keyInfo = new PlayReadyKeyInfo();
	   	appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, keyInfo);
	   	if (!keyInfo.isComplete())
	   		keyInfo = null;
	   	
	   	// fixed IV derived from the hash secret, stream name and context
	   	if (!encryptionRandomIV)
		{
        	encryptionIVBytes = new byte[8];
	    	// Takes the first 8 bytes of a hash over the secret, the stream name and the instance
	    	// context string. A given secret and stream therefore always produce the same IV.
	    	byte[] ivHash = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret+""+streamName+""+appContext.getAppInstance().getContextStr());
        	System.arraycopy(ivHash, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}

		// Receives null IV bytes when random IVs are on, because encryptionIVBytes is only set in
		// the block above.
		setPlayReadyKeyInfo(keyInfo, encryptionIVBytes);
	}

	/**
	 * Stores the key info and, when it is not null, gives audio and video their own encryptor
	 * built from the same key and IV. A null key leaves both encryptors null, so getPlaylistStr
	 * writes no protection block from key info.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo, byte[] ivBytes)
	{
		playReadyKeyInfo = keyInfo;
		if (keyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo, ivBytes);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo, ivBytes);			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(JSON.endsWith("",8 - -62)+contextStr+Base64.getChars(-60 - -9,"")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.getChars(1274/195,"")+keyInfo.getKeyIdAsString());			
		}
	}

	/**
	 * Does nothing when random IVs are on (encryptionIVBytes is null). Otherwise it resets both
	 * encryptors to the fixed IV, so each fragment request begins from the same IV.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes == null)
			return;

		if (playReadyEncryptorAudio != null)
			playReadyEncryptorAudio.setIV(encryptionIVBytes);
		if (playReadyEncryptorVideo != null)
			playReadyEncryptorVideo.setIV(encryptionIVBytes);
	}
	
	/**
	 * Marks the entry as video and records its key in add order. A repeated key replaces the map
	 * value but appears twice in videoOrder.
	 */
	protected void addVideoEntry(String videokey, HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		videoEntries.put(videokey, streamerIndexEntry);
		streamerIndexEntry.setStreamerIndex(this);
		streamerIndexEntry.setVideo(true);
		videoOrder.add(videokey);
		if (primaryVideo == null)
			primaryVideo = videokey;
	}
	
	/**
	 * Like addVideoEntry, but audio keys are not kept in any order list; only the first key
	 * becomes primaryAudio.
	 */
	protected void addAudioEntry(String audiokey, HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		audioEntries.put(audiokey, streamerIndexEntry);
		streamerIndexEntry.setStreamerIndex(this);
		streamerIndexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = audiokey;
	}
	
    /**
     * Returns at once when there are no entries. Every video entry is opened, and those that do
     * not report video after opening are dropped. Only the primary audio entry is opened and kept.
     * The survivors are then re-keyed by bitrate and numbered.
     */
    public void indexFile()
	{
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		if (audioEntryCount == 0 && videoEntryCount == 0)
			return;
				
		// The primary audio entry is taken before the audio map is rebuilt, because primaryAudio
		// is cleared below.
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		if (primaryAudio != null)
			indexEntryAudio = audioEntries.get(primaryAudio);

		List<String> removeVideoKeys = new ArrayList<String>();
		
		Set<String> videoEntryKeys = videoEntries.keySet();
		for(String vek : videoEntryKeys)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = videoEntries.get(vek);
			indexEntry(videoIndexEntry);
			
			if (!videoIndexEntry.isVideo())
			{
				removeVideoKeys.add(vek);
			}
		}
		
		// When a video entry is dropped, the new primary is the first key in add order that is
		// still in the map, or null if none is.
		if (removeVideoKeys.size() > 0)
		{
			for(String vek : removeVideoKeys)
			{
				videoEntries.remove(vek);
			}
			
			primaryVideo = null;
			for(String vk : videoOrder)
			{
				if (videoEntries.containsKey(vk))
				{
					primaryVideo = vk;
					break;
				}
			}
		}

		boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry survives. The other audio entries are never opened and are
		// lost when audioEntries is replaced. If the primary does not report audio or has no
		// positive bitrate, audioEntries ends up empty and primaryAudio null.
		if (indexEntryAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			primaryAudio = null;
			indexEntry(indexEntryAudio);
			if (indexEntryAudio.isAudio())	
			{
				int audioBitrate = indexEntryAudio.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The key is the bitrate from the media info, e.g. 128000 gives "128000". When
					// SMIL bitrates are enabled, the entry bitrate is used if positive, or else
					// the playlist bitrate string, e.g. "96000".
					String audioBitrateKey = audioBitrate+"";
					String sideCarBitrateStr = null;
					if (indexEntryAudio.getEntryBitrateAudio() > 0)
						sideCarBitrateStr = indexEntryAudio.getEntryBitrateAudio()+"";
					else if (indexEntryAudio.getPlaylistBitrate() != null)
						sideCarBitrateStr = indexEntryAudio.getPlaylistBitrate();

					if (isSmoothStreamingUseSMILBitrates && sideCarBitrateStr != null)
						audioBitrateKey = sideCarBitrateStr;

					audioEntriesTmp.put(audioBitrateKey, indexEntryAudio);

					if (primaryAudio == null)
						primaryAudio = audioBitrateKey;
				}
			}
			
			audioEntries = audioEntriesTmp;
		}			

		// Rebuilds the video map in add order, so the first entry with a positive bitrate becomes
		// the new primary. Two entries that map to the same bitrate key leave the later one in the
		// map and the key twice in the order list.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> videoOrderTmp = new ArrayList<String>();

		primaryVideo = null;
		
		for (String ven : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntryVideoTmp = videoEntries.get(ven);
			if (indexEntryVideoTmp == null)
				continue;
			
			int videoBitrate = indexEntryVideoTmp.getMediaInfoVideo().getVideoBitrate();
			
			// Entries whose media info gives a bitrate of zero or less are left out of the index.
			if (videoBitrate <= 0)
				continue;

			String videoBitrateKey = videoBitrate+"";
			String sideCarBitrateStr = null;
			if (indexEntryVideoTmp.getEntryBitrateVideo() > 0)
				sideCarBitrateStr = indexEntryVideoTmp.getEntryBitrateVideo()+"";
			else if (indexEntryVideoTmp.getPlaylistBitrate() != null)
				sideCarBitrateStr = indexEntryVideoTmp.getPlaylistBitrate();

			if (isSmoothStreamingUseSMILBitrates && sideCarBitrateStr != null)
				videoBitrateKey = sideCarBitrateStr;
			
			videoEntriesTmp.put(videoBitrateKey, indexEntryVideoTmp);
			videoOrderTmp.add(videoBitrateKey);
			
			if (primaryVideo == null)
				primaryVideo = videoBitrateKey;
		}
		
		videoEntries = videoEntriesTmp;
		videoOrder = videoOrderTmp;

		// Runs only after both maps are final, so the numbers match the maps' keys.
		assignEntryIndexes();
	}

	/**
	 * Numbers video entries and audio entries separately from 0 in the HashMap's iteration order.
	 * That order is neither add order nor bitrate order.
	 */
	private final void assignEntryIndexes()
	{
		Set<String> keys = null;
		int index = 0;
		
		keys = videoEntries.keySet();
		index = 0;
		for(String k : keys)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(k);
			entry.setIndex(index);
			index++;
		}
		
		keys = audioEntries.keySet();
		index = 0;
		for(String k : keys)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(k);
			entry.setIndex(index);
			index++;
		}
	}

    /**
     * Opens the entry with this index's session, instance and manifest version. The open result is
     * returned, but indexFile ignores it and checks isVideo or isAudio instead.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	return entry.isOpen();
    }
	    
	/**
	 * Collects into a set, so an entry held in both maps is returned once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}

	/**
	 * Tries to close each entry and swallows any exception, so one failing entry does not stop the
	 * rest. Only the local set is cleared; the maps keep their entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		
		for(HTTPStreamerSmoothStreamerIndexEntry e : entries)
		{
			try
			{
				e.close();
			}
			catch(Exception ex)
			{
			}
		}
		entries.clear();
	}

	public void open()
	{
	}
    
	/**
	 * Writes the header with version and duration, then an audio block and a video block, each
	 * with a quality line per entry and one duration line per fragment of the primary entry, then
	 * an optional protection block and the closing text. Its results depend on indexFile having
	 * set the primary keys.
	 */
	public String getPlaylistStr()
	{
		StringBuffer strBuff = new StringBuffer();

		HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		
		PlayReadyMediaInfo playReadyMediaInfo = null;

		// transcoder index
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodStreamerIndex = null;
		// The transcoder index is read only when the session has a transcoder session; in that
		// case the video dimensions and quality lines come from the transcoder's destinations.
		if (transcoderVODSession != null)
			vodStreamerIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		
		long duration = 0l;
		if (videoEntries.size() > 0)
		{
			indexEntryVideo = videoEntries.get(primaryVideo);

			// Protection media info comes from the primary entry, but is dropped when that entry
			// is decrypting PlayReady content. Audio is checked after video, so the audio entry's
			// value replaces the video one.
			if (indexEntryVideo.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = indexEntryVideo.getPlayReadyMediaInfo();
				if (indexEntryVideo.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoVideo = indexEntryVideo.getMediaInfoVideo();
			long videoDuration = mediaInfoVideo.getVideoTrackDuration();
			
			long playStart = indexEntryVideo.getPlayStart();
			long playDuration = indexEntryVideo.getPlayDuration();
			// With a play window set, the duration runs from the first fragment's timecode to the
			// last fragment's end. For example, a first fragment at 100 and a last fragment ending
			// at 500 give 400. A last fragment with a negative end uses the track duration
			// instead.
			if (playStart > 0 || playDuration > 0 )
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntryVideo.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag0 = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag fragN = videoFrags.get(videoFrags.lastKey());
					
					long end = fragN.endTimecode < 0 ? videoDuration : fragN.endTimecode;
					
					videoDuration = end-frag0.timecode;
				}
			}
			
			// The header duration is the larger of the video and audio durations, and stays 0 when
			// both maps are empty.
			if (videoDuration > duration)
				duration = videoDuration;
		}
		
		if (audioEntries.size() > 0)
		{
			indexEntryAudio = audioEntries.get(primaryAudio);
			
			if (indexEntryAudio.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = indexEntryAudio.getPlayReadyMediaInfo();
				if (indexEntryAudio.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoAudio = indexEntryAudio.getMediaInfoAudio();
			long audioDuration = mediaInfoAudio.getAudioTrackDuration();
			
			long playStart = indexEntryAudio.getPlayStart();
			long playDuration = indexEntryAudio.getPlayDuration();
			if (playStart > 0 || playDuration > 0 )
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntryAudio.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag0 = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag fragN = audioFrags.get(audioFrags.lastKey());
					
					long end = fragN.endTimecode < 0 ? audioDuration : fragN.endTimecode;
					
					audioDuration = end-frag0.timecode;
				}
			}
			
			if (audioDuration > duration)
				duration = audioDuration;
		}

		strBuff.append(Base64.getChars(1052/239,""));
		strBuff.append(Base64.getChars(19*39,"")+smoothStreamingMediaMajorVersion+Base64.getChars(120+14,"")+smoothStreamingMediaMinorVersion+Base64.getChars(115-19,"")+duration+JSON.endsWith("",6 - -13)+"\n");
		
		if (indexEntryAudio != null)
		{
			// Builds a parameter suffix from the positive play start, duration and seek and the
			// non-null transcoder group. A separator goes between parts, and a prefix is added
			// only when at least one part is present; otherwise a fixed fallback string is used.
			String paramsStr = "";
			
			long playStart = indexEntryAudio.getPlayStart();
			long playDuration = indexEntryAudio.getPlayDuration();
			long playSeek = indexEntryAudio.getPlaySeek();
			String VODTranscodeNGRP = indexEntryAudio.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=JSON.endsWith("",561/98);
				paramsStr+=Base64.getChars(134/44,"")+playStart;
			}
			if (playDuration > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=JSON.endsWith("",-22 - -64);
				paramsStr+=Base64.getChars(35*9,"")+playDuration;
			}
			if (playSeek > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=Base64.getChars(43*37,"");
				paramsStr+=Base64.getChars(13+41,"")+playSeek;				
			}
			if (VODTranscodeNGRP != null)
			{
				if (paramsStr.length() > 0)
					paramsStr+=JSON.endsWith("",5*45);
				paramsStr+=Base64.getChars(41*19,"")+VODTranscodeNGRP;
			}
			if (paramsStr.length() > 0)
				paramsStr=Base64.getChars(43*27,"")+paramsStr;
			else
				paramsStr=JSON.endsWith("",42+72);
			
			
			// In the newer layout the line also carries the audio quality count; both layouts
			// carry the primary entry's fragment count.
			if( smoothStreamingMediaMajorVersion >= 2)
			{
				strBuff.append(JSON.endsWith("",701/169) + indexEntryAudio.getAudioFrags().size() + JSON.endsWith("",-58-20) + audioEntries.size() + JSON.endsWith("",31*41) + JSON.endsWith("",56 - -6) + JSON.endsWith("",31*41) + paramsStr + Base64.getChars(20 - -22,"") + "\n" );
			}
			else
			{
				strBuff.append(Base64.getChars(45+41,"")+indexEntryAudio.getAudioFrags().size()+JSON.endsWith("",23*63)+JSON.endsWith("",634/150)+Base64.getChars(884/184,"")+paramsStr+Base64.getChars(588/95,"")+"\n");
			}
			
			// One quality line per audio entry, in HashMap order. Each line uses the bitrate key
			// as its name, and the wave-format data is hex-encoded when present.
			Set<String> audioKeys = audioEntries.keySet();
			for(String audioKey : audioKeys)
			{
				SmoothStreamingMediaInfoAudio entryMediaInfoAudio = audioEntries.get(audioKey).getMediaInfoAudio();

				String audioKeyName = audioKey;
				
				String audioWaveFormatExStr = "";
				if (entryMediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String audioWaveFormatExHdrAttr = JSON.endsWith("",-19 - -25);
					if (smoothStreamingMediaMajorVersion >= 2)
						audioWaveFormatExHdrAttr = JSON.endsWith("",35*9);
					audioWaveFormatExStr = " "+audioWaveFormatExHdrAttr+JSON.endsWith("",1213/188)+BufferUtils.encodeHexString(entryMediaInfoAudio.getAudioWaveFormatEx())+"";
				}

				if( smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCCStr = entryMediaInfoAudio.getAudioFourCC();
					
					strBuff.append(Base64.getChars(719/117,"")+audioKeyName+Base64.getChars(6-21,"")+audioFourCCStr+Base64.getChars(1614/237,"")+entryMediaInfoAudio.getAudioSamplingRate()+Base64.getChars(43*31,"")+entryMediaInfoAudio.getAudioChannels()+JSON.endsWith("",-48 - -33)+entryMediaInfoAudio.getAudioBitsPerSample()+JSON.endsWith("",12+36)+entryMediaInfoAudio.getAudioPacketSize()+Base64.getChars(102+9,"")+entryMediaInfoAudio.getAudioTag()+""+audioWaveFormatExStr+Base64.getChars(31*51,"")+"\n" );
				}
				else
				{
					strBuff.append(JSON.endsWith("",152/43)+audioKeyName+""+audioWaveFormatExStr+JSON.endsWith("",23*13)+"\n");
				}
			}

			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntryAudio.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long prevTimeStamp = -1;
				for(Long timestamp : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(timestamp);
					long fragDuration = 0l;
					if (timestamp.equals(audioFrags.firstKey()))
	    			{
	    				prevTimeStamp = frag.timecode;
	    			}
	    			else
	    			{
	    				fragDuration = frag.timecode - prevTimeStamp;
	    				prevTimeStamp = frag.timecode;	    				
		    			strBuff.append(JSON.endsWith("",58 - -27)+fragDuration+JSON.endsWith("",3*5)+"\n");
	    			}
					
	    			if (timestamp.equals(audioFrags.lastKey()))
	    			{
	    				// The last length uses the fragment's end timecode when positive, or else
	    				// the primary track's duration, and is clamped at 0.
	    				if (frag.endTimecode > 0)
	    					fragDuration = frag.endTimecode - prevTimeStamp;
	    				else
	    					fragDuration = mediaInfoAudio.getAudioTrackDuration() - prevTimeStamp;
	    				if (fragDuration < 0)
	    					fragDuration = 0;
	    				
		    			strBuff.append(Base64.getChars(333/80,"")+fragDuration+Base64.getChars(52+83,"")+"\n");
	    			}
				}
			}

			strBuff.append(Base64.getChars(-42-47,""));
		}

		if (indexEntryVideo != null)
		{
			int videoTrackCount = 0;
			int videoWidth = 0;
			int videoHeight = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			
			int videoPixels = 0;
			
			// With a transcoder index that has positive maximum dimensions, those dimensions are
			// used and only video destinations are counted. Otherwise the entry with the most
			// pixels sets the size, and every entry is counted.
			if (vodStreamerIndex != null && vodStreamerIndex.maxWidth > 0 && vodStreamerIndex.maxHeight > 0)
			{
				videoWidth = vodStreamerIndex.maxWidth;
				videoHeight = vodStreamerIndex.maxHeight;
				displayWidth = vodStreamerIndex.maxWidth;
				displayHeight = vodStreamerIndex.maxHeight;
				
				// The destination order and map are read while holding the transcoder session's
				// lock, so other holders of that lock cannot change them mid-loop.
				synchronized(transcoderVODSession.getLock())
				{
					List<String> VODDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();

					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> VODDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String vk : VODDestinationsOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = VODDestinationsMap.get(vk);
						if (destIndex == null)
							continue;

						
						if (!destIndex.isVideo)
							continue;

						videoTrackCount++;
					}
				}
			}
			else
			{
				Set<String> veKeys = videoEntries.keySet();
				for(String veKey : veKeys)
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(veKey);
					SmoothStreamingMediaInfoVideo entryMediaInfoVideo = entry.getMediaInfoVideo();
					
					// Pixel count is width times height, e.g. 1280x720 gives 921600; on a tie the
					// entry met first in map order keeps the size.
					int entryVideoPixels = entryMediaInfoVideo.getVideoWidth()*entryMediaInfoVideo.getVideoHeight();
					if (entryVideoPixels > videoPixels)
					{
						videoPixels = entryVideoPixels;

						videoWidth = entryMediaInfoVideo.getVideoWidth();
						videoHeight = entryMediaInfoVideo.getVideoHeight();
						displayWidth = entryMediaInfoVideo.getDisplayWidth();
						displayHeight = entryMediaInfoVideo.getDisplayHeight();
					}
					
					videoTrackCount++;
				}
			}
			
			// Built the same way as the audio suffix, but from the primary video entry's play
			// values.
			String paramsStr = "";

			long playStart = indexEntryVideo.getPlayStart();
			long playDuration = indexEntryVideo.getPlayDuration();
			long playSeek = indexEntryVideo.getPlaySeek();
			String VODTranscodeNGRP = indexEntryVideo.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=Base64.getChars(3 + 86,"");
				paramsStr+=JSON.endsWith("",34 - 48)+playStart;
			}
			if (playDuration > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=Base64.getChars(611/140,"");
				paramsStr+=Base64.getChars(-46 - -63,"")+playDuration;
			}
			if (playSeek > 0)
			{
				if (paramsStr.length() > 0)
					paramsStr+=Base64.getChars(521/95,"");
				paramsStr+=Base64.getChars(66-13,"")+playSeek;				
			}
			if (VODTranscodeNGRP != null)
			{
				if (paramsStr.length() > 0)
					paramsStr+=Base64.getChars(52-22,"");
				paramsStr+=Base64.getChars(-26-50,"")+VODTranscodeNGRP;
			}
			if (paramsStr.length() > 0)
				paramsStr=JSON.endsWith("",67-65)+paramsStr;
			else
				paramsStr=Base64.getChars(49*3,"");
			
			if( smoothStreamingMediaMajorVersion >= 2)
			{
				strBuff.append(Base64.getChars(373/117,"")+indexEntryVideo.getVideoFrags().size()+JSON.endsWith("",15*21)+videoTrackCount+JSON.endsWith("",32+59)+videoWidth+JSON.endsWith("",22-31)+videoHeight+Base64.getChars(1186/221,"")+displayWidth+JSON.endsWith("",-39 - -16)+displayHeight+JSON.endsWith("",63*23)+JSON.endsWith("",43*17)+Base64.getChars(-51 - -20,"")+paramsStr+JSON.endsWith("",17*15)+"\n" );
			}
			else
			{
				strBuff.append(Base64.getChars(19-34,"")+mediaInfoVideo.getVideoFourCC()+JSON.endsWith("",61 - -6)+indexEntryVideo.getVideoFrags().size()+JSON.endsWith("",1130/176)+Base64.getChars(106+78,"")+Base64.getChars(69+103,"")+paramsStr+Base64.getChars(29+47,"")+"\n");
			}
			
			int videoIndex = 0;
			// In a transcoder session, the codec data for non-transcoded destinations comes from
			// the last video entry with codec private data in HashMap order. Quality lines follow
			// the destination order, not videoOrder.
			if (transcoderVODSession != null )
			{
				String videoHeaderStr = "";
				Set<String> veKeys = videoEntries.keySet();
				for(String veKey : veKeys)
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(veKey);
					SmoothStreamingMediaInfoVideo entryMediaInfoVideo = entry.getMediaInfoVideo();
					
					if (entryMediaInfoVideo.getVideoCodecPrivateData() != null)
					{
						videoHeaderStr = Base64.getChars(92+85,"")+BufferUtils.encodeHexString(entryMediaInfoVideo.getVideoCodecPrivateData())+"";
					}
				}

				synchronized(transcoderVODSession.getLock())
				{
					List<String> VODDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();

					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> VODDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String vk : VODDestinationsOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = VODDestinationsMap.get(vk);
						if (destIndex == null)
							continue;
						
						if (!destIndex.isVideo)
							continue;

						int videoBitrate = destIndex.getBitrate();
						int videoWidthIdx = destIndex.width;
						int videoHeightIdx = destIndex.height;
						
						String videoIdStr = JSON.endsWith("",-54 - -31);
						
						// transcoded renditions carry their own codec data, others reuse the source's
						String destHeaderStr = destIndex.isVideoTranscode ? Base64.getChars(651/119,"") + destIndex.codecPrivateData + "" : videoHeaderStr;
						
						String videoBitrateStr = videoBitrate + "";
						
						if( smoothStreamingMediaMajorVersion >= 2)
						{
							strBuff.append(JSON.endsWith("",1415/204)+videoIndex+Base64.getChars(21*29,"")+videoBitrateStr+Base64.getChars(9 - -6,"")+videoIdStr+JSON.endsWith("",25*39)+videoWidthIdx+JSON.endsWith("",77+91)+videoHeightIdx+""+destHeaderStr+Base64.getChars(-33+108,"")+"\n" );
						}
						else
						{
							strBuff.append(JSON.endsWith("",188/55)+videoBitrateStr+Base64.getChars(63-45,"")+videoIdStr+Base64.getChars(14-44,"")+videoWidthIdx+JSON.endsWith("",58 - -30)+videoHeightIdx+""+destHeaderStr+JSON.endsWith("",38-55)+"\n");
						}
						videoIndex++;
					}
				}
			}
			else
			{
				// Without a transcoder session, quality lines follow videoOrder and use the
				// bitrate keys as names. The index counts from 0 in that order.
				for (String ven : videoOrder)
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(ven);

					SmoothStreamingMediaInfoVideo entryMediaInfoVideo = entry.getMediaInfoVideo();
					
					String videoKeyName = ven;
					String videoHeaderStr = "";
					if (entryMediaInfoVideo.getVideoCodecPrivateData() != null)
						videoHeaderStr = Base64.getChars(-15 + 115,"")+BufferUtils.encodeHexString(entryMediaInfoVideo.getVideoCodecPrivateData())+"";

					String videoFourCCStr = entryMediaInfoVideo.getVideoFourCC();
					// When the entry's FourCC equals a fixed string, it is replaced by the codec
					// id set on the Smooth Streaming application context.
					if (appContext != null && JSON.endsWith("",37-31).equals(videoFourCCStr))
					{
						videoFourCCStr = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					}
					
					if( smoothStreamingMediaMajorVersion >= 2)
					{
						strBuff.append(Base64.getChars(608/122,"") + videoIndex + JSON.endsWith("",153/48) + videoKeyName + JSON.endsWith("",36 - -1) + videoFourCCStr + JSON.endsWith("",27*55) + entryMediaInfoVideo.getVideoWidth() + Base64.getChars(25+72,"") + entryMediaInfoVideo.getVideoHeight() + "" + videoHeaderStr + Base64.getChars(26 - -11,"") + "\n" );
					}
					else
					{
						strBuff.append(JSON.endsWith("",47-3)+videoKeyName+JSON.endsWith("",51+10)+videoFourCCStr+Base64.getChars(53*31,"")+entryMediaInfoVideo.getVideoWidth()+JSON.endsWith("",757/220)+entryMediaInfoVideo.getVideoHeight()+""+videoHeaderStr+Base64.getChars(510/111,"")+"\n");
					}
					
					videoIndex++;
				}
			}

			// Same fragment-duration scheme as the audio block, using the primary video entry's
			// fragments and track duration.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntryVideo.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long prevTimeStamp = -1;
				for(Long timestamp : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(timestamp);
					long fragDuration = 0l;
					if (timestamp.equals(videoFrags.firstKey()))
	    			{
	    				prevTimeStamp = frag.timecode;
	    			}
	    			else
	    			{
	    				fragDuration = frag.timecode - prevTimeStamp;
	    				prevTimeStamp = frag.timecode;	    				
		    			strBuff.append(JSON.endsWith("",-13-49)+fragDuration+JSON.endsWith("",1289/240)+"\n");
	    			}
					
	    			if (timestamp.equals(videoFrags.lastKey()))
	    			{
	    				if (frag.endTimecode > 0)
	    					fragDuration = frag.endTimecode - prevTimeStamp;
	    				else	
	    					fragDuration = mediaInfoVideo.getVideoTrackDuration() - prevTimeStamp;
	    				if (fragDuration < 0)
	    					fragDuration = 0;

		    			strBuff.append(JSON.endsWith("",59*63)+fragDuration+JSON.endsWith("",86+80)+"\n");
	    			}
				}
			}

			strBuff.append(JSON.endsWith("",111-39));
		}

		// Media info taken from an entry has priority. The key info's protection header is used
		// only when no entry supplied media info. Both payloads are Base64-encoded before they are
		// written.
		if (playReadyMediaInfo != null)
		{
			String systemIDStr = "";
			String systemIDasStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIDasStr != null)
				systemIDStr = Base64.getChars(-39 - -61,"")+systemIDasStr+"";
			
			String extraDataStr = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if (extraDataBytes != null)
				extraDataStr = Base64.encodeBytes(extraDataBytes, 8);
			
			strBuff.append(Base64.getChars(295/50,""));
			strBuff.append(JSON.endsWith("",54+117)+systemIDStr+""+extraDataStr+JSON.endsWith("",39-53)+"\n");
			strBuff.append(JSON.endsWith("",23 - -24));
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionHeaderStr = "";
			// The header is requested with the argument 10240; if no bytes come back, the
			// protection line carries an empty value.
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (protectionHeaderBytes != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeaderBytes, 8);
			
			strBuff.append(Base64.getChars(1056/233,""));
			strBuff.append(Base64.getChars(471/75,"")+protectionHeaderStr+JSON.endsWith("",-1+74)+"\n");
			strBuff.append(Base64.getChars(53+104,""));
		}

		strBuff.append(JSON.endsWith("",41-11));

		return strBuff.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Returns null for any other media type, or when no entry matches. The quality level is looked
	 * up as a decimal key, e.g. 800000 gives "800000".
	 */
	public SmoothStreamerFileFragmentList getFragment(int mediaType, int qualityLevel, long timeStamp, boolean verbose)
	{
		SmoothStreamerFileFragmentList fragList = null;
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		synchronized (fragLock)
		{
			// Resets the fixed IV inside the lock, before the fragment is read, so each fragment
			// starts from the same IV and concurrent requests cannot reset it mid-read.
			setPlayReadyKeyInfoIV();

			// 8 = audio, 9 = video
			if (mediaType == 8)
			{
				indexEntry = audioEntries.get(qualityLevel+"");
				// In a transcoder session, an unknown quality level falls back to whichever audio
				// entry the HashMap iterates first.
				if (transcoderVODSession != null && indexEntry == null)
				{
					for(HTTPStreamerSmoothStreamerIndexEntry e : audioEntries.values())
					{
						indexEntry = e;
						break;
					}
				}

				if (indexEntry != null)
				{
					fragList = indexEntry.getAudioFragment(timeStamp, qualityLevel, verbose);
				}
			}
			else if (mediaType == 9)
			{
				indexEntry = videoEntries.get(qualityLevel+"");
				// The same fallback as for audio: with a transcoder session, the first video entry
				// in map order serves any unmatched quality level.
				if (transcoderVODSession != null && indexEntry == null)
				{
					for(HTTPStreamerSmoothStreamerIndexEntry e : videoEntries.values())
					{
						indexEntry = e;
						break;
					}
				}
				
				if (indexEntry != null)
				{
					fragList = indexEntry.getVideoFragment(timeStamp, qualityLevel, verbose);
				}
			}
		}
		
		return fragList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Starts false and is never set in this class.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
