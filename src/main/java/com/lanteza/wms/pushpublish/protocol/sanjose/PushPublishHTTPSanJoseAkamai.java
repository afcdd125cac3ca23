/*
 * Publishes one live rendition to an HTTP ingest endpoint: chunks from a
 * LiveStreamPacketizerSanJose are posted together with two text playlists and a binary bootstrap
 * built from the playlist map. createOutputItem picks the chunks after prevChunkId and renders
 * both playlists. sendOutput then posts the set-level playlist, each chunk, the bootstrap and the
 * stream-level playlist, and finally removes entries marked for deletion. playlistMap, guarded by
 * synchronizing on it, is shared by addPlaylistEntry, buildAbst, sendOutput and the adaptive-group
 * check, while lastPlaylistF4M and lastPlaylistF4M1 are guarded by lock. Attempt, success and
 * retry counters feed the message-count getters.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the output for one rendition and also acts as a member of an adaptive group;
 * groupPlaylistNeedsUpdating casts every group member to this class.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder {
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "" ;
	public static final String LIVESTREAMPACKETIZER_NAME="" ;
	public static final String HTTPADAPTER_NAME="" ;
	public static final String BITRATEKBPSPLACHOLDER="" ;
	public static final String STREAMNAMEPLACHOLDER="" ;
	public static final String SETLEVELPLAYLISTNAME="" ;
	public static final String REPRESENTATIONID="" ;
	public static final String STREAMLEVELPLAYLISTNAME="" ;
	public static final String BOOTSTRAPURL="" ;
	public static final String BOOTSTRAPINFOID="" ;
	public static final String MEDIAURLFILENAME="" ;
	public static final String CHUNKLISTNAME="" ;
	public static final String CHUNKIDPLACEHOLDER="" ;
	public static final String CHUNKMEDIANAME="" ;
	public static final String TAB1="    " ;
	public static final String TAB2="        " ;
	/**
	 * Expected chunk duration target; createOutputItem only logs a warning when the packetizer's
	 * target differs and leaves the packetizer unchanged.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;

	/**
	 * Created by connect and released by disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput sends an HTTP delete for each playlist entry it drops; otherwise
	 * entries are only removed from the playlist map.
	 */
	private boolean deleteSentChunks = false;

	/**
	 * Attempt and success counters per request kind; getMessagesFailedCount takes attempts minus
	 * successes for each kind, so every success increment follows an attempt increment for the
	 * same request.
	 */
	private int chunkAttempts = 0;
	private int chunkSuccesses = 0;
	private int deleteAttempts = 0;
	private int deleteSuccesses = 0;
	private int mainPlaylistAttempts = 0;
	private int mainPlaylistSuccesses = 0;
	private int playlistAAttempts = 0;
	private int playlistASuccesses = 0;
	private int playlistBAttempts = 0;
	private int playlistBSuccesses = 0;
	/**
	 * Sums playlist string lengths and fragment list sizes for successful posts only.
	 */
	private long bytesSent = 0;
	/**
	 * Guards lastPlaylistF4M and lastPlaylistF4M1, which createOutputItem, sendOutput and
	 * resetNewPacketizer all change.
	 */
	private Object lock = new Object();
	/**
	 * Pre-incremented for each bootstrap written and stored as its bootstrapInfoVersion, so the
	 * first bootstrap carries 1.
	 */
	private int sequenceNumber = 0;
	
	/**
	 * Set once by updateBitrate while bitrateBps is still 0. bitrateKbpsString is used in
	 * playlist, bootstrap and chunk names when no representationId is set.
	 */
	private int bitrateBps = 0;
	private String bitrateBpsString = null;
	private String bitrateKbpsString = null;
	
	/**
	 * Last set-level and stream-level playlist text handed out. An empty value after a failed
	 * post, or null after resetNewPacketizer, makes the next comparison differ, so the playlist is
	 * attached again.
	 */
	private String lastPlaylistF4M = "";
	private String lastPlaylistF4M1 = "";
	
	/**
	 * When non-empty, the names of playlists, bootstrap and chunks are built from it instead of
	 * from bitrateKbpsString.
	 */
	private String representationId = null;
	
	/**
	 * A successful chunk post sets this true. A failed chunk, bootstrap, playlist or delete
	 * request sets it false. sendOutput returns early when it is false after the chunk loop.
	 */
	private boolean connected = false;  
	/**
	 * Counts failed requests, plus successful ones whose result reports writer retries.
	 */
	private long retries = 0;

	/**
	 * Holds a built bootstrap together with the first and last item ids written into its fragment
	 * run table; buildAbst returns only the bytes.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startChunkId = -1;
		long endChunkId = -1;
	}
	
	/**
	 * Construction fails with LicensingException unless a string derived from two
	 * MediaStreamBase.sinfo values contains one of two expected markers. Any exception during the
	 * check, such as a missing entry or a failed cast, is turned into the same LicensingException.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
        try
        {
            String licenseKey = (String)MediaStreamBase.sinfo.get("");
            String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
            if (licenseInfo.indexOf(Base64.getChars(-5 - 45, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars(-66 - -25, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
                return;
            
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
        catch (Exception e)
    	{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String playlistName, IMediaStream stream, HashMap<String, String> httpHeaders, HashMap<String, String> httpPresets, boolean reset)
	{
		// playlistCrossName, playlistName and akamaiProtocolName are assigned before super.init is
		// called. The property lookups below run after it, so they replace whatever values these
		// fields hold once the base initialisation is done.
		playlistCrossName = JSON.endsWith("", 791 / 151) + appInstance.getContextStr() + "" + playlistName;
		this.playlistName = JSON.endsWith("", -35 - 3);
		this.akamaiProtocolName = Base64.getChars(631 / 163, "");
		super.init(appInstance, playlistName, stream, httpHeaders, httpPresets, reset);
		
		WMSProperties properties = appInstance.getProperties();
		// Two property keys feed the same ingress suffix, and each lookup falls back to the
		// current value. The second key therefore wins when both are set, and the field stays
		// unchanged when neither is.
		this.httpIngressDomainSuffix = properties.getPropertyStr(Base64.getChars(47 * 3, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = properties.getPropertyStr(Base64.getChars(223 / 59, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = properties.getPropertyStr(JSON.endsWith("", 14 - -61), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = properties.getPropertyStr(JSON.endsWith("", 19 - 6), this.httpPlaybackDomainOverride);
	}
	
	/**
	 * Returns one media element pointing at this rendition's playback chunklist URL with its
	 * bitrate, or an empty string before updateBitrate has set bitrateKbpsString.
	 * createGroupPlaylist collects these through getPlaylistRenditionDescription. A failure while
	 * building the URL is logged and yields an empty string.
	 */
	public String getSetLevelMediaElements()
	{
		String mediaElementStr = "";
		
		if (bitrateKbpsString != null)
		{
			StringBuffer mediaElements = new StringBuffer();
			
			try
			{
				// The chunklist file name comes from representationId when it is non-empty, else
				// from bitrateKbpsString.
				String chunklistURL = this.getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(representationId) ? Base64.getChars(49 * 7, "").replace("", representationId) : Base64.getChars(18 + 14, "").replace("", bitrateKbpsString));
				
				String mediaUrl = Base64.getChars(17 * 39, "") + chunklistURL + "";
				String bitRate = JSON.endsWith("", -13 - 12) + bitrateKbpsString + "";
				String mediaElement = JSON.endsWith("", 101 + 82) + mediaUrl + bitRate + Base64.getChars(-18 - 33, "") + "\n";
				
				mediaElements.append(mediaElement);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 20 + 19), e);
			}
			
			mediaElementStr = mediaElements.toString();
		}

		return mediaElementStr;		
	}
	
	/**
	 * Builds the stream-level body in order: a bootstrap info element; a media element with
	 * optional dimensions, the bitrate and a URL containing the packetizer's random session
	 * string; and a metadata element when the packetizer holds a metadata chunk. Any exception is
	 * logged and the text built so far is returned.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose packetizer)
	{
		StringBuffer mediaElements = new StringBuffer();
		
		byte[] metaData = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		try
		{
			SanJoseTSHolder metaDataTSHolder = packetizer.getMetaDataChunk();
			if (metaDataTSHolder != null)
			{
				metaData = metaDataTSHolder.getBlock();
				// The payload starts 11 bytes past the holder's offset and is 15 bytes shorter
				// than the holder, so 4 bytes are also left off the end. For offset 0 and length
				// 100, bytes 11 to 95 are encoded.
				metaDataOffset = metaDataTSHolder.getOffset() + 11;
				metaDataLen = metaDataTSHolder.getLen() - 15;
			
				int leadingZeros = 0;
				if (metaData[metaDataOffset + leadingZeros] == 0)
					leadingZeros++;
			}
			
			String metaDataStr = null;
			if (metaData != null)
				metaDataStr = Base64.encodeBytes(metaData, metaDataOffset, metaDataLen, 8);
			
			int displayWidth = 0;
			int displayHeight = 0;
			
			// Display size comes from the video codec info of the chunk at the packetizer's last
			// chunk id. When that chunk or its video info is missing, both values stay 0 and no
			// size attributes are written.
			LiveStreamPacketizerSanJoseChunk lastChunk = packetizer.getChunkByIndex(packetizer.getLastChunkId());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo videoInfo = lastChunk.getCodecInfoVideo();
				if (videoInfo != null)
				{
					displayWidth = videoInfo.getDisplayWidth();
					displayHeight = videoInfo.getDisplayHeight();
				}
			}
			
			String bitrateKbps = !StringUtils.isEmpty(representationId) ? Base64.getChars(87 - 45, "").replace("", representationId) :  Base64.getChars(737 / 137, "").replace("", bitrateKbpsString);
			
			String bootstrapURL = JSON.endsWith("", 49 * 33) + bitrateKbps + "";
			String bootstrapInfoId = JSON.endsWith("", -55 - -29);
			String mediaUrlFilename = !StringUtils.isEmpty(representationId) ? JSON.endsWith("", 1394 / 210).replace("", representationId) :  JSON.endsWith("", 47 * 9).replace("", bitrateKbpsString);
			
			String mediaUrl = Base64.getChars(61 * 55, "") + mediaUrlFilename + "";
			String bootstrapInfo = JSON.endsWith("", 63 - 38) + bootstrapURL + bootstrapInfoId + mediaUrl + JSON.endsWith("", 76 - 14) + "\n";
			
			mediaElements.append(bootstrapInfo);
			
			String metaDataStrPost = "";
			// Dimensions are written only when both are positive.
			if (displayWidth > 0 && displayHeight > 0)
				metaDataStrPost = Base64.getChars(729 / 206, "") + displayWidth + JSON.endsWith("", 1214 / 198) + displayHeight + "";
			
			String bitRate = JSON.endsWith("", 51 - -7) + bitrateKbpsString + "";
			
			String segmentFileName;
			if (!StringUtils.isEmpty(representationId))
			{
				String segmentFileNamePattern = JSON.endsWith("", 26 + 78);
				segmentFileName = segmentFileNamePattern.replace(segmentFileNamePattern, representationId);
			}
			else
				segmentFileName = Base64.getChars(323 / 63, "").replace("", bitrateKbpsString);
			
			// sendOutput puts the same session string into chunk upload and delete paths, so the
			// segment URL here matches the paths that chunks are posted under.
			String randomSessionStr = packetizer.getRandomSessionStr(); 
			String urlSegment = Base64.getChars(1166 / 189, "") + randomSessionStr + "" + segmentFileName + "";
			String mediaElement = JSON.endsWith("", 78 + 83) + bitrateKbps + "" + metaDataStrPost + bitRate + urlSegment + "" + "\n";
			
			mediaElements.append(mediaElement);
			
			// The metadata element is added only when a metadata chunk was found and encoded.
			if (metaDataStr != null)
			{
				String metaDataElement = JSON.endsWith("", 1278 / 246) + metaDataStr + JSON.endsWith("", 1030 / 233) + "\n";
				mediaElements.append(metaDataElement);
			}

			mediaElements.append(Base64.getChars(29 * 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 39 * 51), e);
		}

		return mediaElements.toString();
	}
	
	/**
	 * Wraps either the set-level or the stream-level media elements in the playlist header and
	 * footer. The stream-name element is added only when dstStreamName is non-null, and one extra
	 * element appears only in the stream-level form. On an exception the partial text is logged
	 * and returned.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose packetizer, boolean isSetLevelPlaylist)
	{
		StringBuffer playlist = new StringBuffer();
		
		try
		{
			playlist.append(JSON.endsWith("", 1182 / 208));
			playlist.append(Base64.getChars(337 / 107, ""));
			
			if (dstStreamName != null)
				playlist.append(JSON.endsWith("", 27 * 59)).append(dstStreamName).append(Base64.getChars(9 + 117, "")).append("\n");
	
			if (!isSetLevelPlaylist)
				playlist.append(Base64.getChars(-9 - 4, ""));
	
			String mediaElements = isSetLevelPlaylist ? getSetLevelMediaElements() : getStreamLevelMediaElements(packetizer);
			playlist.append(mediaElements);
			
			playlist.append(Base64.getChars(-58 - -25, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 37 * 7), e);
		}

		return playlist.toString();
	}

	/**
	 * Builds the bootstrap atom from the rendition 0 playlist list while holding playlistMap. It
	 * counts the entries not marked for deletion and numbers fragment items consecutively from the
	 * first such entry's chunkListId. It writes one segment run entry plus one fragment run entry
	 * per active chunk. tmpBuffer stays null when the list is missing or has no active entries.
	 */
	private final byte[] buildAbst()
	{
		ABSTData bootStrapData = null;

		SanJoseRandomAccessBuffer tmpBuffer = null;
		int bootstrapLength = 0;
		
		long gradeChunkId = -1;
		long iphoneChunkId = -1;

		try
		{
			synchronized(playlistMap)
			{
				PushPublishHTTPPlaylistList ppPlaylistList = playlistMap.map.get(new Integer(0));
				if (ppPlaylistList != null)
				{
					int firstChunkId = -1;
					int activeChunks = 0;
					// Marked entries are skipped, both for counting and for choosing firstChunkId.
					for(PushPublishHTTPPlaylistEntry ppPlaylistEntry : ppPlaylistList.entries)
					{
						if (ppPlaylistEntry.delete)
							continue;
						
						activeChunks++;
						
						if (firstChunkId == -1)
							firstChunkId = (int)((PushPublishHTTPSanJosePlaylistEntry)ppPlaylistEntry).chunkListId;
					}
					
					if (activeChunks > 0 && firstChunkId != -1)
					{
						// A single segment, and empty strings for all quality, DRM and metadata
						// fields except qualityTable, keep the size computation below fixed apart
						// from the string lengths.
						int segmentCount = 1;
						String movieIdentifier = this.dstStreamName;
						String qualityTable = Base64.getChars(7 * 49, "");
						String drmData = "";
						String metaData = "";
						String segmentQualityEntry = "";
						String fragmentQualityEntry = "";
						
						// currentMediaTime is taken from the chunk of list entry 0, whether or not
						// that entry is marked for deletion.
						LiveStreamPacketizerSanJoseChunk chunk = ((PushPublishHTTPSanJosePlaylistEntry)ppPlaylistList.entries.get(0)).chunk;
						// Each active chunk becomes one fragment run entry.
						int fragmentCount = activeChunks;

						// ABST: size and type
						bootstrapLength+=8;
						
						// version and flags
						bootstrapLength+=4;
						
						// bootstrapInfoVersion
						bootstrapLength+=4;
						
						// profile:2 live:1 update:1
						bootstrapLength++;

						// timescale
						bootstrapLength+=4;
						
						// currentMediaTime
						bootstrapLength+=8;

						// smpteTimeCodeOffset
						bootstrapLength+=8;
						
						// movieIdentifier
						bootstrapLength+=SanJoseUtilities.getABSTStringLength(movieIdentifier);
						
						// serverEntryCount, empty server entry, qualityEntryCount
						bootstrapLength++;
						bootstrapLength++;
						bootstrapLength++;
						
						// quality entry, drmData, metaData
						bootstrapLength+=SanJoseUtilities.getABSTStringLength(qualityTable) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
						
						// segmentRunTableCount
						bootstrapLength++;
						
						// segment run table: size and type, version and flags, qualityEntryCount
						bootstrapLength+=8;
						bootstrapLength+=4;
						bootstrapLength++;
						bootstrapLength+=SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
						
						// segmentRunEntryCount and entries
						bootstrapLength+=4;
						// Without the strings, the fixed fields above come to 80 bytes.
						// segmentCount of 1 adds one 8-byte entry of two 4-byte values, for 88 in
						// all.
						bootstrapLength+=(segmentCount<<3);
						
						// fragmentRunTableCount
						bootstrapLength++;
						
						// fragment run table: size and type, version and flags, timescale, qualityEntryCount
						bootstrapLength+=8;
						bootstrapLength+=4;
						bootstrapLength+=4;
						bootstrapLength++;
						bootstrapLength+=SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
						
						// fragmentRunEntryCount
						bootstrapLength+=4;
						
						// Capacity is the fixed part plus 16 bytes per fragment, matching the
						// 4-byte id, 8-byte timestamp and 4-byte duration written for each. With 3
						// active chunks that adds 48 bytes.
						tmpBuffer = new SanJoseRandomAccessBuffer(bootstrapLength + (fragmentCount<<4));
						
						// Both scratch arrays are reused for every field; the slice length passed
						// to write decides how many bytes go out.
						byte[] int32Buffer = new byte[4];
						byte[] int64Buffer = new byte[8];
						
						// start of the bootstrap atom, its size is written at the end
						long salt = tmpBuffer.getFilePointer();
						
						// The zero-filled array reserves a 4-byte size slot, followed by the
						// 4-byte type text.
						tmpBuffer.write(int32Buffer);
						tmpBuffer.write(Base64.getChars(1325 / 225, "").getBytes());
						
						// version
						BufferUtils.longToByteArray(1, int32Buffer, 0, 1);
						tmpBuffer.write(int32Buffer, 0, 1);
						
						// flags
						BufferUtils.longToByteArray(0, int32Buffer, 0, 3);
						tmpBuffer.write(int32Buffer, 0, 3);

						// bootstrapInfoVersion
						BufferUtils.intToByteArray(++sequenceNumber, int32Buffer, 0, 4);
						// Because sequenceNumber is pre-incremented, every bootstrap built,
						// including one built again by the loop in sendOutput, gets a new version.
						tmpBuffer.write(int32Buffer);
						
						int profile = 0;
						int live = 1;
						int update = 1;
						// Packs profile into the top two bits, live into bit 5 and update into bit
						// 0. With profile 0, live 1 and update 1 the byte is 33.
						BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 32 : 0) + (update != 0 ? 1 : 0), int32Buffer, 0, 1);
						tmpBuffer.write(int32Buffer, 0, 1);

						// timescale
						BufferUtils.longToByteArray(1000, int64Buffer, 0, 4);
						// Only the first 4 bytes of the 8-byte array are written, giving a 32-bit
						// timescale of 1000.
						tmpBuffer.write(int64Buffer, 0, 4);

						// currentMediaTime
						long startTimeCode = 5000;
						// 5000 is kept only when entry 0 has no chunk.
						if (chunk != null)
							startTimeCode = chunk.getStartTimecode();
						BufferUtils.longToByteArray(startTimeCode, int64Buffer, 0, 8);
						tmpBuffer.write(int64Buffer);
						
						// smpteTimeCodeOffset
						BufferUtils.longToByteArray(0L, int64Buffer, 0, 8);
						tmpBuffer.write(int64Buffer);
						
						// movieIdentifier
						tmpBuffer.write(movieIdentifier.getBytes());
						// Each text field is followed by a terminating 0 byte.
						tmpBuffer.write(0);
						
						// serverEntries
						tmpBuffer.write(1);
						// One server entry, written as an empty string.
						tmpBuffer.write(0);
						
						// qualityEntries
						tmpBuffer.write(1);
						tmpBuffer.write(qualityTable.getBytes());
						tmpBuffer.write(0);
						
						// drmData
						tmpBuffer.write(drmData.getBytes());
						tmpBuffer.write(0);
						
						// metaData
						tmpBuffer.write(metaData.getBytes());
						tmpBuffer.write(0);
						
						// segmentRunTableCount
						tmpBuffer.write(1);
						
						// segmentRunTable
						long segmentRunTableStart = tmpBuffer.getFilePointer();
						// Reserves this table's size slot, then writes its 4-byte type text.
						tmpBuffer.write(int32Buffer);
						tmpBuffer.write(Base64.getChars(271 / 59, "").getBytes());
						
						BufferUtils.longToByteArray(1, int32Buffer, 0, 1);
						tmpBuffer.write(int32Buffer, 0, 1);
						
						// The flags value is 1 because update is 1.
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, int32Buffer, 0, 3);
						tmpBuffer.write(int32Buffer, 0, 3);
						
						tmpBuffer.write(1);
						tmpBuffer.write(segmentQualityEntry.getBytes());
						tmpBuffer.write(0);
			
						BufferUtils.longToByteArray(segmentCount, int32Buffer, 0, 4);
						tmpBuffer.write(int32Buffer);

						int segmentId = 1;
						// Each segment entry pairs a segment number starting at 1 with -1 written
						// as 4 bytes, i.e. 0xFFFFFFFF.
						for(int i=0; i<segmentCount; i++)
						{
							BufferUtils.longToByteArray(segmentId, int32Buffer, 0, 4);
							tmpBuffer.write(int32Buffer);
							BufferUtils.longToByteArray(-1L, int32Buffer, 0, 4);
							tmpBuffer.write(int32Buffer);
							segmentId++;
						}
			
						// The segment run table is closed before the fragment run table starts, so
						// its size covers only its own fields.
						tmpBuffer.writeAtomSize(segmentRunTableStart);
						
						// fragmentRunTableCount
						tmpBuffer.write(1);
						
						// fragmentRunTable
						long fragmentRunTableStart = tmpBuffer.getFilePointer();
						tmpBuffer.write(int32Buffer);
						tmpBuffer.write(JSON.endsWith("", 43 + 95).getBytes());
						
						BufferUtils.longToByteArray(1, int32Buffer, 0, 1);
						tmpBuffer.write(int32Buffer, 0, 1);

						// flags
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, int32Buffer, 0, 3);
						tmpBuffer.write(int32Buffer, 0, 3);

						// timescale
						BufferUtils.longToByteArray(1000, int32Buffer, 0, 4);
						tmpBuffer.write(int32Buffer);

						// fragmentQualityEntryCount
						tmpBuffer.write(1);
						tmpBuffer.write(fragmentQualityEntry.getBytes());
						tmpBuffer.write(0);
			
						// fragmentCount
						BufferUtils.longToByteArray(fragmentCount, int32Buffer, 0, 4);
						tmpBuffer.write(int32Buffer);
						
						// Debug logging reports either the single id or the range firstChunkId to
						// firstChunkId+activeChunks-1; for first id 40 and 3 chunks that is 40 to
						// 42.
						if (pushPublishStreamDebug) {
							if (activeChunks <= 1) {
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 103 + 12) + getContextStr() + JSON.endsWith("", 16 + 86) + firstChunkId);
							} else {
								WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(634 / 184, "") + getContextStr() + JSON.endsWith("", 16 + 121) + activeChunks + Base64.getChars(418 / 98, "") + firstChunkId + "" + (firstChunkId + activeChunks - 1));					
							}
						}
						
						// Item ids are numbered from firstChunkId by loop position, while duration
						// and start timecode come from the entry at list position i.
						for(int i=0; i<activeChunks; i++)
						{
							int itemId = firstChunkId + i;
							
							// gradeChunkId keeps the first id written and iphoneChunkId the last;
							// both are stored in ABSTData.
							if (gradeChunkId < 0)
								gradeChunkId = itemId;
							iphoneChunkId = itemId;
							
							PushPublishHTTPSanJosePlaylistEntry ppPlaylistEntry = (PushPublishHTTPSanJosePlaylistEntry)ppPlaylistList.entries.get(i);
							LiveStreamPacketizerSanJoseChunk streamChunk = ppPlaylistEntry.chunk;
							
							long duration = streamChunk.getDuration();
							long timestamp = streamChunk.getStartTimecode();
							BufferUtils.longToByteArray(itemId, int32Buffer, 0, 4);
							tmpBuffer.write(int32Buffer);
							BufferUtils.longToByteArray(timestamp, int64Buffer, 0, 8);
							tmpBuffer.write(int64Buffer);
							BufferUtils.longToByteArray(duration, int32Buffer, 0, 4);
							tmpBuffer.write(int32Buffer);
						}
			
						// Sizes are filled from inner to outer: first the fragment run table, then
						// the whole atom starting at salt.
						tmpBuffer.writeAtomSize(fragmentRunTableStart);
						tmpBuffer.writeAtomSize(salt);
						
						tmpBuffer.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged against LiveStreamPacketizerSanJose. If tmpBuffer was
			// already created, its bytes are still taken below.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(54 + 113, ""), e);
		}
		
		if (tmpBuffer != null)
		{
			bootStrapData = new ABSTData();
			bootStrapData.data = tmpBuffer.toArray();
			bootStrapData.startChunkId = gradeChunkId;
			bootStrapData.endChunkId = iphoneChunkId;
		}
		
		return bootStrapData.data;
	}

	/**
	 * Prepares one send for sendOutput. It fixes the bitrate, renders both playlists and selects
	 * the newest chunks, up to the playlist count, that come after prevChunkId. Returns null when
	 * the application has no streamer context of the expected kind or the packetizer is not a
	 * LiveStreamPacketizerSanJose.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer livePacketizer, int prevChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		
		HTTPStreamerApplicationContextSanJoseStreamer httpStreamerCtx = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 6 + 107), false);
		if(httpStreamerCtx == null || !(livePacketizer instanceof LiveStreamPacketizerSanJose))
			return null;
		
		// The item starts with no chunks and keeps the packetizer, so sendOutput can read its
		// session string.
		outputItem = new PushPublishHTTPOutputItem(null);
		outputItem.liveStreamPacketizer = livePacketizer;
		
		LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)livePacketizer;
		
		int targetChunkDuration = liveStreamPacketizerSanJose.getChunkDurationTarget();
		if (targetChunkDuration != AKAMAISANJOSECHUNKDURATION)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(-55 - 18, "") + getContextStr() + JSON.endsWith("", 875 / 167) + AKAMAISANJOSECHUNKDURATION + Base64.getChars(34 + 37, "") + targetChunkDuration + JSON.endsWith("", 62 - 28));
		}
		
		// The bitrate must be set before rendering, since both playlists embed bitrateKbpsString.
		updateBitrate((LiveStreamPacketizerSanJose)livePacketizer);

		String playlistStrA = getPlaylistF4M(liveStreamPacketizerSanJose, true);
		String playlistStrB = getPlaylistF4M(liveStreamPacketizerSanJose, false);

		int chunkCount = liveStreamPacketizerSanJose.getChunkCount();
		int firstChunkId = liveStreamPacketizerSanJose.getFirstChunkId();
		int fragmentCount = getPlaylistCount(); 

		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(29 - 53, "") + getContextStr() + JSON.endsWith("", 914 / 233) + chunkCount + Base64.getChars(967 / 221, "") + firstChunkId + Base64.getChars(65 + 45, "") + fragmentCount);

		// Only the last outputChunks chunks are considered. With 10 chunks starting at id 100 and
		// a playlist count of 4, ids 106 to 109 are checked, and any at or below prevChunkId or
		// missing from the packetizer are skipped.
		int outputChunks = Math.min(fragmentCount, chunkCount);
		int startChunkId = firstChunkId + (chunkCount - outputChunks);
		for (int i = 0; i < outputChunks; i++)
		{
			LiveStreamPacketizerSanJoseChunk lspChunk = liveStreamPacketizerSanJose.getChunkByIndex(i + startChunkId);
			if (lspChunk == null)
				continue;

			if (lspChunk.getChunkIndex() <= prevChunkId)
				continue;
			
			PushPublishHTTPOutputItemChunk outputItemChunk = new PushPublishHTTPSanJoseOutputItemChunk();
			outputItemChunk.chunk = lspChunk;
			outputItem.chunks.add(outputItemChunk);
		}
		
		// The set-level playlist is attached only when it differs from the last one handed out. It
		// is recorded here as sent, and sendOutput clears that record if the post fails.
		if (playlistStrA != null && !playlistStrA.equals(lastPlaylistF4M))
		{
			outputItem.playlistStrA = playlistStrA;
			if (pushPublishHTTPPlayListDebug)
			{
				String backupPath = sendToBackupServer ? Base64.getChars(-50 - 37, "") : Base64.getChars(1084 / 202, "");
				String akamaiMasterPlaylistPath = getAkamaiIngressURL() + "" + Base64.getChars(292 / 73, "");
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(60 - 39, "") + getContextStr() + JSON.endsWith("", 72 + 35) + akamaiMasterPlaylistPath + JSON.endsWith("", -11 - -47) + getDstStreamName() + JSON.endsWith("", 28 + 88) + backupPath + Base64.getChars(60 - 46, "") + playlistStrA);
			}
			
			synchronized (this.lock)
			{
				lastPlaylistF4M = playlistStrA;
			}
		}
		
		// Unlike the set-level playlist, the stream-level one is attached on every call;
		// lastPlaylistF4M1 only chooses between the two debug messages.
		if (playlistStrB != null)
		{
			outputItem.playlistStrB = playlistStrB;
			if (pushPublishHTTPPlayListDebug)
			{
				String backup = sendToBackupServer ? JSON.endsWith("", -47 - -18) : Base64.getChars(-28 - -29, ""); 

				String level = !StringUtils.isEmpty(representationId) ? JSON.endsWith("", 386 / 60).replace("", representationId) : Base64.getChars(-58 - 2, "").replace("", bitrateKbpsString);

				String akamaiPlaylistPath = getAkamaiIngressURL() + "" + level;
				
				if (!playlistStrB.equals(lastPlaylistF4M1))
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 858 / 143) + getContextStr() + Base64.getChars(100 + 49, "") + akamaiPlaylistPath + Base64.getChars(-24 - 34, "") + getDstStreamName() + JSON.endsWith("", 775 / 249) + backup + JSON.endsWith("", 353 / 69) + playlistStrB);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 25 * 25) + getContextStr() + JSON.endsWith("", 9 * 57) + akamaiPlaylistPath + Base64.getChars(82 + 73, "") + getDstStreamName() + JSON.endsWith("", 963 / 232) + backup + Base64.getChars(57 * 23, ""));
				}
			}

			synchronized (this.lock)
			{
				lastPlaylistF4M1 = playlistStrB;
			}
		}

		return outputItem;
	}

	/**
	 * Posts one prepared item in a fixed order: set-level playlist, chunks, bootstrap,
	 * stream-level playlist, then deletion of dropped entries. The bootstrap is built only after
	 * addPlaylistEntry has registered the chunks in playlistMap, so it lists them. The method
	 * returns whenever connected is false after the chunk loop, which includes a failed chunk;
	 * later failures only clear connected at the end.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpByteWriter, int prevChunkId)
	{
		String streamNameEncoded;
		boolean bootstrapError;
		boolean mainVariantPlaylistError;
		boolean deletePlaylistError;
		String randomSessionStr;
		byte[] playlistBytes;
		
		// repeats until a bootstrap could be built
		do
		{
			streamNameEncoded = getIngressPath();

			bootstrapError = false;
			mainVariantPlaylistError = false;
			deletePlaylistError = false;
			
			// playlist
			if (outputItem.playlistStrA != null)
			{
				String namePath = streamNameEncoded + "" + JSON.endsWith("", 353 / 56);
		
				HTTPByteReaderResult httpByteReaderResult = null;
				// With fakePosts no request is made and a 200 result is created, so counters and
				// state change as for a real success.
				if (this.fakePosts)
				{
					httpByteReaderResult = new HTTPByteReaderResult();
					httpByteReaderResult.status = 200;
				}
				else
				{
					httpByteReaderResult =  httpByteWriter.write(Base64.getChars(7 * 35, ""), namePath, outputItem.playlistStrA);
					// Without reuseSockets the writer is closed after every request.
					if (!this.reuseSockets)
						httpByteWriter.close();
				}
				
				playlistAAttempts++;
				// Any 2xx status counts as success; a success whose result reports writer retries
				// still adds to retries.
				if (httpByteReaderResult != null && (httpByteReaderResult.status >= 200 && httpByteReaderResult.status < 300))
				{
					playlistASuccesses++;
					bytesSent+=outputItem.playlistStrA.length();
					
					if (httpByteReaderResult.retries > 0)
						retries++;
				}
				else
				{
					mainVariantPlaylistError = true;
					retries++;
					synchronized (this.lock)
					{
						// Clearing the record makes the next createOutputItem see a changed
						// set-level playlist and attach it again.
						lastPlaylistF4M = "";
					}
				}
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(25 * 43, "") + getContextStr() +  Base64.getChars(8 + 80, "") + namePath + JSON.endsWith("", 3 * 35) + (httpByteReaderResult == null ? JSON.endsWith("", 61 - 3) : httpByteReaderResult.status));
			}
	
			// playlistCount bounds how many entries stay unmarked in the playlist map after each
			// chunk is added.
			int playlistCount = getPlaylistCount();
	
			randomSessionStr = ((LiveStreamPacketizerSanJose)outputItem.liveStreamPacketizer).getRandomSessionStr();
			
			for (PushPublishHTTPOutputItemChunk outputItemChunk : outputItem.chunks)
			{
				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)outputItemChunk.chunk;
	
				PacketFragmentList fragmentList = getChunkFragments(chunk);
				
				// The chunk is registered before posting, so its chunkListId and media name exist;
				// the entry stays in the map even if the post fails.
				PushPublishHTTPSanJosePlaylistEntry entry = addPlaylistEntry(outputItemChunk, playlistCount);
				if (entry == null)
					continue;
				
				// Chunk paths combine the ingress path, the packetizer's session string and the
				// entry's media name, the same pieces used for deletes below.
				String namePath = streamNameEncoded + "" +  randomSessionStr + "" + entry.playlistChunkMediaName;
	
				HTTPByteReaderResult httpByteReaderResult = null;
				if (this.fakePosts)
				{
					httpByteReaderResult = new HTTPByteReaderResult();
					httpByteReaderResult.status = 200;
				}
				else
				{
					httpByteReaderResult =  httpByteWriter.write(Base64.getChars(-1 - -14, ""), namePath, fragmentList);
					if (!this.reuseSockets)
						httpByteWriter.close();
				}
				
				chunkAttempts++;
				if (httpByteReaderResult != null && (httpByteReaderResult.status >= 200 && httpByteReaderResult.status < 300))
				{
					chunkSuccesses++;
					bytesSent+=fragmentList.size();
					this.connected = true;
					
					if (httpByteReaderResult.retries > 0)
						retries++;
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 9 * 7) + getContextStr() +  Base64.getChars(19 * 9, "") + entry.chunkListId + Base64.getChars(583 / 130, "") + namePath + JSON.endsWith("", 550 / 135) + (httpByteReaderResult == null ? JSON.endsWith("", 44 + 109) : httpByteReaderResult.status));
				}
				else
				{
					this.connected = false;
					retries++;
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(1148 / 182, "") + getContextStr() +  JSON.endsWith("", 1 + 126) + entry.chunkListId + Base64.getChars(1315 / 232, "") + namePath + JSON.endsWith("", 57 - -4) + (httpByteReaderResult == null ? Base64.getChars(634 / 172, "") : httpByteReaderResult.status));
					// Stops posting further chunks after the first failure.
					break;
				}
			}
	
			if (!this.connected)
				return;
			
			// The bootstrap reflects the playlist map after this call's chunks were added and
			// before marked entries are removed below.
			playlistBytes = buildAbst();
		} while (playlistBytes == null);
					
		// The bootstrap bytes go out as one fragment.
		PacketFragmentList fragmentList = getBytesFragments(playlistBytes);
		
		// bootstrap
		String mediaBootStrapFileName = !StringUtils.isEmpty(representationId) ? JSON.endsWith("", -35 - -44).replace("", representationId) : JSON.endsWith("", 224 / 34).replace("", bitrateKbpsString);
		// The bootstrap file name follows the same representationId-or-bitrate choice as the
		// playlists.
		String namePath = streamNameEncoded + "" + mediaBootStrapFileName;

		HTTPByteReaderResult httpByteReaderResult = null;
		if (this.fakePosts)
		{
			httpByteReaderResult = new HTTPByteReaderResult();
			httpByteReaderResult.status = 200;
		}
		else
		{
			httpByteReaderResult =  httpByteWriter.write(JSON.endsWith("", 35 - -6), namePath, fragmentList);
			if (!this.reuseSockets)
				httpByteWriter.close();
		}
		
		// Bootstrap posts are counted as main playlist attempts.
		mainPlaylistAttempts++;
		if (httpByteReaderResult != null && (httpByteReaderResult.status >= 200 && httpByteReaderResult.status < 300))
		{
			mainPlaylistSuccesses++;
			bytesSent+=fragmentList.size();
			
			if (httpByteReaderResult.retries > 0)
				retries++;				
		}
		else
		{
			bootstrapError = true;
			retries++;
		}
		
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 97 + 124) + getContextStr() + JSON.endsWith("", -36 - -59) + namePath + JSON.endsWith("", 562 / 166) + (httpByteReaderResult == null ? JSON.endsWith("", 395 / 61) : httpByteReaderResult.status));
		
		// level playlist
		if (outputItem.playlistStrB != null)
		{
			String level = !StringUtils.isEmpty(representationId) ? Base64.getChars(13 * 9, "").replace("", representationId) : JSON.endsWith("", 104 + 49).replace("", bitrateKbpsString);
			String namePathB = streamNameEncoded + "" + level;
			
			HTTPByteReaderResult httpByteReaderResultB = null;
			if (this.fakePosts)
			{
				httpByteReaderResultB = new HTTPByteReaderResult();
				httpByteReaderResultB.status = 200;
			}
			else
			{
				httpByteReaderResultB =  httpByteWriter.write(Base64.getChars(-20 + 41, ""), namePathB, outputItem.playlistStrB);
				if (!this.reuseSockets)
					httpByteWriter.close();
			}
			
			playlistBAttempts++;
			if (httpByteReaderResultB != null && (httpByteReaderResultB.status >= 200 && httpByteReaderResultB.status < 300))
			{
				playlistBSuccesses++;
				bytesSent+=outputItem.playlistStrB.length();
				
				if (httpByteReaderResultB.retries > 0)
					retries++;					
			}
			else
			{
				// A failed stream-level post sets the same flag as a failed set-level one and
				// clears lastPlaylistF4M1, so the next send logs it as changed.
				mainVariantPlaylistError = true;
				retries++;
				synchronized (this.lock)
				{
					lastPlaylistF4M1 = "";
				}
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(120 + 118, "") + getContextStr() + JSON.endsWith("", 79 - 14) + namePathB + JSON.endsWith("", 53 - -64) + (httpByteReaderResultB == null ? Base64.getChars(70 + 81, "") : httpByteReaderResultB.status));
		}
		
		// delete files
		synchronized(playlistMap)
		{
			// Only rendition 0's list is pruned. addPlaylistEntry marks from index 0 upward, so
			// marked entries sit at the front of the list.
			PushPublishHTTPPlaylistList ppPlaylistList = playlistMap.map.get(new Integer(0));
			if (ppPlaylistList != null)
			{
				PushPublishHTTPSanJosePlaylistEntry entry = null;
				
				// Removing index 0 each time keeps the remaining order; the loop ends at the first
				// unmarked entry.
				while((entry = (PushPublishHTTPSanJosePlaylistEntry)ppPlaylistList.entries.get(0)).delete)
				{
					ppPlaylistList.entries.remove(0);
					
					if (this.deleteSentChunks)
					{
						// The delete path is built the same way as the chunk's upload path.
						String deletePath = streamNameEncoded + "" +  randomSessionStr + "" + entry.playlistChunkMediaName;
						
						HTTPByteReaderResult deleteResult = null;
						if (this.fakePosts)
						{
							deleteResult = new HTTPByteReaderResult();
							deleteResult.status = 200;
						}
						else
						{
							deleteResult =  httpByteWriter.delete(deletePath);
							if (!this.reuseSockets)
								httpByteWriter.close();
						}
						
						deleteAttempts++;
						if (deleteResult != null && (deleteResult.status >= 200 && deleteResult.status < 300))
						{
							deleteSuccesses++;
							if (deleteResult.retries > 0)
								retries++;
						}
						else
						{
							deletePlaylistError = true;
							retries++;
						}

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(71 + 48, "") + getContextStr() +  JSON.endsWith("", 126 + 27) + entry.chunkListId + Base64.getChars(103 / 31, "") + deletePath + JSON.endsWith("", 981 / 241) + (deleteResult == null ? Base64.getChars(34 + 57, "") : deleteResult.status));
					}
				}
			}
		}
		
		// Any error from the bootstrap, a playlist or a delete marks the target disconnected, but
		// only after all requests have run.
		if (bootstrapError || mainVariantPlaylistError || deletePlaylistError)
			this.connected = false;
	}

	/**
	 * Wraps each block of the chunk with a positive length as a packet fragment, in block order;
	 * empty blocks are left out.
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();

		PacketFragmentList fragmentList = new PacketFragmentList();
		
		for (LiveStreamingSanJoseBlock block : blocks)
		{
			if (block.getLen() <= 0)
				continue;
			fragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		
		return fragmentList;
	}


	/**
	 * Wraps the whole array as a single fragment.
	 */
	private final PacketFragmentList getBytesFragments(byte[] bytes)
	{
		PacketFragmentList fragmentList = new PacketFragmentList();
		fragmentList.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
		return fragmentList;
	}

	
	/**
	 * Under the playlistMap lock, appends a new entry for the chunk to the list of its rendition
	 * index, creating that list on first use. The entry gets the list's next chunk id and a media
	 * name built from it. The method then stamps playlistMap.lastUpdate and marks the oldest
	 * entries for deletion so that at most playlistCount stay unmarked.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry  addPlaylistEntry(PushPublishHTTPOutputItemChunk outputItemChunk, int playlistCount)
	{ 
		PushPublishHTTPSanJosePlaylistEntry ppPlaylistEntry = null;

		long now = System.currentTimeMillis();
		
		// add to playlist map
		Integer renditionIndex = new Integer(outputItemChunk.renditionIndex);
		
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList ppPlaylistList = playlistMap.map.get(renditionIndex);
			if (ppPlaylistList == null)
			{
				ppPlaylistList = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(renditionIndex, ppPlaylistList);
			}
			
			ppPlaylistEntry = new PushPublishHTTPSanJosePlaylistEntry();
			ppPlaylistEntry.chunk = (LiveStreamPacketizerSanJoseChunk)outputItemChunk.chunk;
			
			// Ids grow by one per added entry and are not reset when entries are removed, so media
			// names within a list do not repeat.
			ppPlaylistEntry.chunkListId = ppPlaylistList.nextChunkId;
			ppPlaylistList.nextChunkId += 1;
			
			String playlistChunkName = !StringUtils.isEmpty(representationId) ? JSON.endsWith("", -49 - 12).replace("", representationId) : Base64.getChars(1030 / 198, "").replace("", bitrateKbpsString);
			// The chunk id is put into the name pattern in place of its placeholder.
			ppPlaylistEntry.playlistChunkMediaName = playlistChunkName.replace(JSON.endsWith("", 311 / 73), ppPlaylistEntry.chunkListId + "");
			
			ppPlaylistList.entries.add(ppPlaylistEntry);
	
			// groupPlaylistNeedsUpdating compares this timestamp with the group's last update
			// time.
			playlistMap.lastUpdate = now;
	
			// mark the oldest entries for deletion until at most playlistCount remain
			int entryCount = ppPlaylistList.entries.size();
			int i = 0;
			// With 6 entries and a playlistCount of 4, entries 0 and 1 are marked and the loop
			// stops when 4 remain; entries marked earlier are simply marked again.
			for(int remaining = entryCount; i < entryCount && remaining > playlistCount; remaining--, i++)
			{
				((PushPublishHTTPSanJosePlaylistEntry)ppPlaylistList.entries.get(i)).delete = true;
			}
		}
		
		return ppPlaylistEntry;
	}
	

	/**
	 * Identifies this target in log lines by the application context and the source and
	 * destination stream names.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" +  srcStreamName + JSON.endsWith("", 17 * 41) + dstStreamName;
	}
	
	/**
	 * Concatenates the playback prefix and domain, the resolved stream id, the event name when one
	 * is set, the destination stream name and the given file name.
	 */
	public String getAkamaiPlaybackChunklistURL(String chunklistURLFileName)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.endsWith("", 10 + 85) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) +  "" +   dstStreamName + "" + chunklistURLFileName;
	}

	/**
	 * Runs only while bitrateBps is 0, so the first call fixes the bitrate for the life of this
	 * object. The 125000 default and its strings are replaced by the packetizer's calculated
	 * bitrate when that is positive. Kbps uses integer division by 1024, so 2500000 bps becomes
	 * 2441.
	 */
	private final void updateBitrate(LiveStreamPacketizerSanJose liveStreamPacketizerSanJose)
	{
		if (bitrateBps == 0)
		{
			bitrateBps = 125000;
			bitrateBpsString = Base64.getChars(51 + 49, "");
			bitrateKbpsString = Base64.getChars(61 - -56, "");
			
			int bitrate = liveStreamPacketizerSanJose.getCalculatedBitrate();
			if (bitrate > 0)
			{
				bitrateBps = bitrate;
				bitrateBpsString = bitrateBps + "";
				bitrateKbpsString = bitrateBps / 1024 + "";
			}
		}
	}
	
	/**
	 * Clearing both recorded playlists to null makes createOutputItem attach them again. The
	 * playlist count is taken from the new packetizer's playlist chunk count.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		
		synchronized(this.lock)
		{
			lastPlaylistF4M = null;
			lastPlaylistF4M1 = null;

			setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistChunkCount());
		}
		
	}
	
	/**
	 * The group key is built from the host id, stream id, event name and destination stream name,
	 * with a prefix chosen by sendToBackupServer.
	 */
	@Override
	public String getGroupId()
	{
		String groupIdPrefix = sendToBackupServer ? "" : "";
		return groupIdPrefix + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() +  "" + getDstStreamName();
	}

	@Override
	public String getGroupMemberName()
	{
		String pathNamePrefix = sendToBackupServer ? "" : "";
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() +  "" + getDstStreamName() + "" + pathNamePrefix + (redundant ? "" : "");
	}

	/**
	 * Returns null unless isRedundant(); otherwise joins the source and destination stream names
	 * with the host, stream and event identifiers.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairId = null;
		if (isRedundant())
		{
			String accountMemberType = sendToBackupServer ? "" : "";
			pairId = accountMemberType + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.getChars(-14 - -46, "") +  "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return pairId;
	}

	/**
	 * Posts the group playlist data over a new HTTPByteWriter configured with this target's
	 * retries, timeouts and debug setting, then closes it. Failures are logged at info level and
	 * not rethrown. The playback URL is returned whether or not the post succeeded, and neither
	 * connected nor the counters change.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupName, String data)
	{
		String adaptiveGroupPlaylistDst = getAkamaiIngressAdaptiveGroupPath(groupName) + "" + Base64.getChars(37 * 39, "");
		String adaptiveGroupPlaylistUrl = getAkamaiIngressAdaptiveGroupURL(groupName) + "" + JSON.endsWith("", 292 / 71);		
		String adaptiveGroupPlaylistPlaybackURL = getAkamaiPlaybackAdaptiveGroupURL(groupName);
		
		try
		{
		
			if (pushPublishHTTPPlayListDebug)
			{
				String backup = sendToBackupServer ? JSON.endsWith("", 44 - 33) : Base64.getChars(124 + 79, "");
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 453 / 79) + getContextStr() + JSON.endsWith("", 49 * 5) + adaptiveGroupPlaylistUrl + Base64.getChars(612 / 166, "") + groupName + Base64.getChars(33 * 57, "") + backup + Base64.getChars(53 * 9, "") + data);
			}
			
			HTTPByteWriter httpByteWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			
			httpByteWriter.setMaxRetries(maxRetries);
			httpByteWriter.setConnectionTimeout(connectionTimeout);
			httpByteWriter.setReadWriteTimeout(readWriteTimeout);
			httpByteWriter.setDebugOn(httpWriterDebug);
			
			HTTPByteReaderResult httpByteReaderResult = null;		
			if (this.fakePosts)
			{
				httpByteReaderResult = new HTTPByteReaderResult();
				httpByteReaderResult.status = 200;
			}
			else
			{
				httpByteReaderResult =  httpByteWriter.write(Base64.getChars(780 / 165, ""), adaptiveGroupPlaylistDst, data);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 388 / 86) + getContextStr() + JSON.endsWith("", -21 - 8) + adaptiveGroupPlaylistDst + Base64.getChars(63 * 29, "") + (httpByteReaderResult == null ? JSON.endsWith("", 21 * 11) : httpByteReaderResult.status));

			httpByteWriter.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 21 + 41) + getContextStr() + Base64.getChars(31 - 26, "") + e.toString());
		}
		
		return adaptiveGroupPlaylistPlaybackURL;
	}
	
	/**
	 * The set-level media element is this rendition's line in the group playlist.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		return getSetLevelMediaElements();
	}

	/**
	 * Returns true when any member of any group list has a playlistMap updated after lastUpdated.
	 * renditionLists is not read, and an empty groupLists gives false. Every member is cast to
	 * this class, so a member of another type throws ClassCastException.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdated, List<List<IPushPublishHTTPAdaptiveGroup>> renditionLists, List<List<IPushPublishHTTPAdaptiveGroup>> groupLists)
	{
		Boolean updatePlaylist = false;
		
		if (groupLists.size() <= 0)
			return false;
		
		for(List<IPushPublishHTTPAdaptiveGroup> groupList : groupLists)
		{
			if (groupList.size() <= 0)
				continue;

			for(IPushPublishHTTPAdaptiveGroup group : groupList)
			{
				PushPublishHTTPSanJoseAkamai renditionBuilder = (PushPublishHTTPSanJoseAkamai)group;
				synchronized(renditionBuilder.playlistMap)
				{
	                if (renditionBuilder.playlistMap.lastUpdate > lastUpdated)
	                {
	                    updatePlaylist = true;
	                    // The break leaves only the inner loop; the outer loop continues, but
	                    // updatePlaylist stays true.
	                    break;
	                }
				}
			}
		}
		
		return updatePlaylist;
	}

	/**
	 * Builds the group playlist from the set-level description of every member. When no member
	 * contributes text, the buffer is cleared and an empty string is returned rather than a
	 * header-only playlist. The first argument, or dstStreamName when it is null, is written into
	 * a header element.
	 */
	@Override
	public String createGroupPlaylist(String adaptiveGroupTargetDuration, List<List<IPushPublishHTTPAdaptiveGroup>> renditionLists, List<List<IPushPublishHTTPAdaptiveGroup>> groupLists)
	{
		StringBuffer masterPlaylist = new StringBuffer();
		
		try
		{
			masterPlaylist.append(Base64.getChars(929 / 143, ""));
			masterPlaylist.append(Base64.getChars(19 * 47, ""));

			if(adaptiveGroupTargetDuration == null)
				adaptiveGroupTargetDuration = dstStreamName;
			
			if (adaptiveGroupTargetDuration != null)
				masterPlaylist.append(JSON.endsWith("", 13 * 23)).append(adaptiveGroupTargetDuration).append(JSON.endsWith("", 35 - 19)).append("\n");				
	
			StringBuffer renditionLines = new StringBuffer();
			StringBuffer streamInfBlock = new StringBuffer();
			
			for(List<IPushPublishHTTPAdaptiveGroup> groupList : groupLists)
			{
				// Each group list's lines are collected separately and appended only if that list
				// produced any.
				streamInfBlock.setLength(0);
	
				for(IPushPublishHTTPAdaptiveGroup group : groupList)
				{
					String renditionLine = group.getPlaylistRenditionDescription();
					if (renditionLine != null)
						streamInfBlock.append(renditionLine);
				}
	
				if (streamInfBlock.length() > 0)
					renditionLines.append(streamInfBlock);
			}
			
			if (renditionLines.length() > 0)
			{
				masterPlaylist.append(renditionLines);
				
				masterPlaylist.append(JSON.endsWith("", 932 / 176));		
			}
			else
			{
				masterPlaylist.setLength(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(864 / 218, ""), e);
		}

		return masterPlaylist.toString();
	}
	
	
	public String padInt(int number, int length)
	{
		String string = number + "";
		while(string.length() < length)
			string = "" + string;
		return string;
	}
	
	/**
	 * Creates the pusher for this target, naming it with the source stream name, and logs the
	 * ingress and playback URLs.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.getChars(-29 - 34, "") + this.srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(74 - 3, "") + getContextStr() + JSON.endsWith("", 22 - -25) + akamaiHostId + Base64.getChars(1151 / 191, "") + getResolvedAkamaiStreamId() + Base64.getChars(412 / 123, "") + (akamaiEventName == null ? JSON.endsWith("", 1182 / 237) : akamaiEventName) + JSON.endsWith("", 76 - 68) + getAkamaiIngressURL() + JSON.endsWith("", 51 * 25) + getAkamaiPlaybackURL());
	}

	/**
	 * Logs success and attempt counts per request kind. It then detaches this builder from the
	 * shared cross-session playlist map only if the map still points to it, and stops and drops
	 * the pusher.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(11 + 25, "") + getContextStr() + Base64.getChars(25 * 41, "") + akamaiHostId + Base64.getChars(43 * 35, "") + getResolvedAkamaiStreamId() + Base64.getChars(5 * 23, "") + (akamaiEventName == null ? Base64.getChars(299 / 68, "") : akamaiEventName) + JSON.endsWith("", 208 / 45) + getAkamaiIngressURL() + JSON.endsWith("", 17 - 43) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 670 / 212) + getContextStr() + Base64.getChars(39 * 27, "") + JSON.endsWith("", 69 + 7) + chunkSuccesses + "" + chunkAttempts + JSON.endsWith("", 320 / 50) + deleteSuccesses + "" + deleteAttempts + Base64.getChars(123 - 24, "") + mainPlaylistSuccesses + "" + mainPlaylistAttempts + Base64.getChars(29 * 37, "") + playlistASuccesses + "" + playlistAAttempts + JSON.endsWith("", 43 - -30) + playlistBSuccesses + "" + playlistBAttempts);

		PushPublishContext ppCtx = appInstance.getVHost().getPushPublishContext();
		synchronized(ppCtx.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap map = (PushPublishHTTPPlaylistMap)ppCtx.getCrossSession(playlistCrossName);
			// The identity check leaves a different builder registered on the same map in place.
			if (map != null && map.getBuilder() == this)
				map.setBuilder(null);
		}
		
		if (pusher != null)
			pusher.disconnect();
		pusher = null;

	}

	public boolean isDeleteSentChunks()
	{
		return this.deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		pushPublishStreamDebug = debugLog;
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.endsWith("", 13 * 23);
	}
	
	/**
	 * A null packetizer yields null; otherwise the packetizer's own lock is returned.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		if (liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// A null packetizer yields 0, as in getChunkDurationTarget below.
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
			lastChunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}
	
	@Override
	public Boolean isConnected()
	{
		return this.connected;
	}
	
	/**
	 * Total requests across all five kinds.
	 */
	@Override
	public long getMessagesAttemptedCount() { return chunkAttempts + mainPlaylistAttempts + playlistAAttempts + playlistBAttempts + deleteAttempts; }
	@Override
	public long getMessagesRetriedCount() { return this.retries; }
	/**
	 * Failures per kind are attempts minus successes; for 10 chunk attempts with 8 successes and
	 * nothing else, this returns 2.
	 */
	@Override
	public long getMessagesFailedCount() { return (chunkAttempts - chunkSuccesses) + (mainPlaylistAttempts - mainPlaylistSuccesses) + (playlistAAttempts - playlistASuccesses) + (playlistBAttempts - playlistBSuccesses) + (deleteAttempts - deleteSuccesses); }
}
