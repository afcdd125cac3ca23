/*
 * Serves recorded DVR content to segmented-playlist clients in two ways: it renders a text
 * playlist for a time range of a stream store, and it turns one stored video and/or audio chunk
 * into a packetized chunk object. Playlist requests enter through getAbsolutePlaylist or
 * getMultibitrateAbsolutePlaylist. These convert the request to the DVR time scale and fetch
 * manifest entries, then pass them to the list overload, which shifts the entries, writes the
 * header and uses buildChunkEntries and buildEncryptionKeyTag for the body. convertDvrChunks
 * parses chunks into AMF packets, merges and retimes them, groups audio, and feeds everything to a
 * DvrCupertinoTSPacketizer. This class's own shared state is an instance lock around encryptor
 * creation and a static counter that limits error logging.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument to every log message in this class.
	 */
	private static final Object logPrefix = JSON.endsWith("", -50-(-39));

	/**
	 * Per-instance lock that serializes setting the encryption method and creating the encryptor
	 * in convertDvrChunks, so concurrent chunk requests on one adapter do not interleave those
	 * steps.
	 */
	private Object syncLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance; it limits encryptor-creation error logs
	 * to the first 8 failures and is never reset.
	 */
	private static int encryptorErrorCount = 0;

	/**
	 * Each later source overrides the earlier one only when it sets the property. The base flag is
	 * the default for the application properties, and that result is the default for the DVR
	 * properties. With a null appContext the base flag is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// get the global debug flag
		boolean debug = super.isDebug(appContext);
		if (appContext!=null)
		{
			// get the debug level from application sub-context if set
			debug = appContext.getProperties().getPropertyBoolean(Base64.getChars(103-49, ""), debug);
			if (appContext.getAppInstance()!=null)
			{
				// get the DVR debug level from DVR properties if set
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.getChars(21+28, ""), debug);
			}
		}
		return debug;
	}
	
	/**
	 * Single-stream entry point: validates inputs, fetches entries with getEntries, then delegates
	 * rendering to the list overload. Returns null for a null store, a null request, no entries or
	 * any exception thrown inside the try block.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean hasLiveStream, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignEntries)
    {
		if (dvrStreamStore==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 63*7), logPrefix, dvrStreamStore));
			return null;
		}
		
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1134/225), logPrefix, dvrStreamStore.getContextStr(), request));

        if (request==null)
        {
            return null;
        }

        // convert from ms time scale to dvr time scale
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

        try
        {
    		List<DvrManifestEntry> entries = this.getEntries(dvrStreamStore, dvrRequest, true);
			if (entries==null || entries.isEmpty())
				return null;
			
    		return getAbsolutePlaylist(appContext, dvrStreamStore, hasLiveStream, entries, request, alignEntries);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(100+29, ""), logPrefix, dvrStreamStore.getContextStr()), e);
            return null;
        }
    }

    /**
     * Same flow as getAbsolutePlaylist but for one rendition of a multi-bitrate set; here the last
     * argument to getEntries is false instead of true.
     */
    public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean hasLiveStream, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignEntries)
	{
		if (dvrStreamStore==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 905/216), logPrefix, dvrStreamStore));
			return null;
		}
		
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 78-24), logPrefix, dvrStreamStore.getContextStr(), request));
		
        // convert from ms time scale to dvr time scale
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

		try
        {
			// When a live stream exists, entries come from the getEntries overload that takes a
			// leading int argument, here 8; otherwise the same overload as the single-stream path
			// is used.
			if (hasLiveStream)
			{
				List<DvrManifestEntry> entries = this.getEntries(8, dvrStreamStore, dvrRequest, false);
				if (entries==null || entries.isEmpty())
					return null;

	    		return getAbsolutePlaylist(appContext, dvrStreamStore, hasLiveStream, entries, request, alignEntries);
			}
			else
			{
				List<DvrManifestEntry> entries = this.getEntries(dvrStreamStore, dvrRequest, false);
				if (entries==null || entries.isEmpty())
					return null;
	
	    		return getAbsolutePlaylist(appContext, dvrStreamStore, hasLiveStream, entries, request, alignEntries);
			}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(31*35, ""), logPrefix, dvrStreamStore.getContextStr()), e);
            return null;
        }
	}

    /**
     * Renders the playlist text. isLiveRequest decides whether an end tag is written. It is true
     * only when both the request and the store are live, and the adapter context can override it,
     * with forceLivePlaylist checked before forceNonLivePlaylist. Any exception, including a
     * failed cast of appContext to the Cupertino streamer context, is logged and yields null.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean hasLiveStream, List<DvrManifestEntry> listChunks, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignEntries)
    {
        try
        {
			DvrPlaylistAlignmentEntry entryAlignment = null;

            if (listChunks==null || listChunks.isEmpty())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-63-(-11), ""), logPrefix));
                return null;
            }

            if (request==null)
                return null;

            boolean isLiveRequest = request.isLiveRequest();

			if (dvrStreamStore!=null)
			{
				// With a null store the request's live flag is kept as is and no alignment entry
				// is looked up.
				isLiveRequest = isLiveRequest && dvrStreamStore.isLive();
				
				if (alignEntries!=null)
					entryAlignment = alignEntries.get(dvrStreamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino context = getDvrAdapterContext(appContext);
			if (context.forceLivePlaylist)
				isLiveRequest = true;
			else if (context.forceNonLivePlaylist)
				isLiveRequest = false;
			
            // Entries become shifted entries carrying an index, start and stop. An empty result
            // ends the request with null, after an optional detail log.
            List<DvrMbrShiftedEntry> shiftedEntries = this.dvrEntriesToShiftedEntries(appContext, dvrStreamStore, listChunks, request, alignEntries);
            if (CollectionUtils.isEmpty(shiftedEntries))
            {
            	if (isMbrDebugOnEmptyShiftedEntries(appContext))
            		logDetailsWhenShiftingFails(dvrStreamStore, listChunks, request, alignEntries);
            	
                return null;
            }

            // The first shifted entry's index is written into the header, e.g. 120 for a list
            // whose first entry has index 120; a null first entry writes 0.
            int startIndex = 0;
            DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
            if (firstEntry!=null)
            	startIndex = (int)firstEntry.index;

            // Target duration in whole seconds, taken from the longest shifted entry.
            int maxDuration = getMaxDurationSeconds(shiftedEntries);

            int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
            boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
            boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXAllowCache();
            boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXIndependentSegments();
            String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getDVRPlaylistType();

            // Header lines are appended in a fixed order. The opening line comes first. Then come
            // the version, cache, playlist type and independent-segments tags, each written only
            // when its application setting asks for it. The maximum duration and the start index
            // close the header.
            StringBuffer returnPlaylist = new StringBuffer();
            returnPlaylist.append(Base64.getChars(5+113, ""));

            // The version tag is omitted when the configured version is zero or negative.
            if (extXVersion>0)
            	returnPlaylist.append(Base64.getChars(107+116, "").replace("", extXVersion+"") + "\n");
            
            // The value written in the cache tag follows context.allowCaching.
            if (enableExtXAllowCache)
            	returnPlaylist.append(JSON.endsWith("", 15*43)+(context.allowCaching?Base64.getChars(-2-5, ""):Base64.getChars(275/89, ""))+"\n");
            
            if (playlistType!=null)
            	returnPlaylist.append(Base64.getChars(61+107, "")+playlistType+"\n");

            if (enableExtXIndependentSegments)
            	returnPlaylist.append(Base64.getChars(1639/248, ""));
            
            returnPlaylist.append(Base64.getChars(38-(-59), "")+maxDuration+"\n");
            // For a non-live request the end tag goes right after this line when
            // putEndTagBeforeChunks is set, or after the chunk list otherwise, so exactly one is
            // written; a live request gets none.
            returnPlaylist.append(JSON.endsWith("", 454/84)+startIndex+"\n");

            // see if the VOD tag is at the end or beginning of the list
            if (context.putEndTagBeforeChunks && !isLiveRequest)
                returnPlaylist.append(JSON.endsWith("", 688/121));

            // Default stream type name, substituted into every chunk URL. It is replaced only when
            // a live stream exists and packetizeAllStreamsAsTS is off; both branches below render
            // chunks the same way and differ only in this name.
            String childStreamType = JSON.endsWith("", -12-(-21));
            
	        if (hasLiveStream && !packetizeAllStreamsAsTS)
	        {
				// Set the fallback value to the default type
	        	childStreamType = JSON.endsWith("", 18-4);
				if (dvrStreamStore!=null)
				{
					IDvrManifest manifest = dvrStreamStore.getManifest(); 
					if (manifest!=null)
					{
						// Get the codec info entry from the manifest at the playlist start time
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
						// The codec entry in effect at the playlist start decides the name: audio
						// codec id 2, which this class treats as MP3, selects another name, and
						// any other codec keeps the fallback.
						if (codecEntry!=null && (codecEntry instanceof DvrManifestCodecEntry))
						{
							if (codecEntry.getAudioCodec().getCodecId()==2)
							{
								childStreamType = Base64.getChars(34-20, "");
							}
						}
					}
				}

            	returnPlaylist.append(buildChunkEntries(childStreamType, appContext, dvrStreamStore, shiftedEntries, entryAlignment));
	        }
	        else
	        {
            	returnPlaylist.append(buildChunkEntries(childStreamType, appContext, dvrStreamStore, shiftedEntries, entryAlignment));
	        }

            // see if the VOD tag is at the end or beginning of the list
            if (!context.putEndTagBeforeChunks && !isLiveRequest)
                returnPlaylist.append(JSON.endsWith("", 1294/191));

            if (isDebug(appContext))
            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(105+42, ""), logPrefix, dvrStreamStore==null ? Base64.getChars(351/89, "") : dvrStreamStore.getContextStr(), returnPlaylist.toString()));

            // getBytes encodes with the platform default charset.
            return returnPlaylist.toString().getBytes();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 16-(-38)), logPrefix, dvrStreamStore==null?Base64.getChars(669/145, ""):dvrStreamStore.getContextStr()), e);
        }

        return null;
    }

	/**
	 * A fractional second rounds up and a whole second gains one: 6400 ms gives round(6.9)=7, 6000
	 * ms gives round(6.5)=7, 5999 ms gives round(6.499)=6, and 0 ms gives 1. A null or empty list
	 * gives 2.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> listChunks)
	{
        if (listChunks==null || listChunks.isEmpty())
            return 2;

        long maxDurationMS = 0;
        for (DvrMbrShiftedEntry listChunk : listChunks)
        {
    		long duration = (listChunk.stop-listChunk.start);
    		if (duration>maxDurationMS)
    			maxDurationMS = duration;
        }

        return (int)Math.round(maxDurationMS/1000.0+0.5);
	}
	
    /**
     * Renders one duration line and one URL line per shifted entry, inserting key tags and
     * cacheable markers before the entry they apply to. Null shifted entries and entries without a
     * manifest entry are skipped.
     */
    private final String buildChunkEntries(String streamName, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignEntry)
    {
        StringBuffer chunkList = new StringBuffer();

        if (shiftedEntries==null)
            return "";

        // Holds the last key tag written. A new tag is appended only when the current chunk's tag
        // differs, so ten chunks under one key produce a single key tag before the first of them.
        String encUrl = "";
        // Both flags default to true without an appContext; otherwise appContext must be the
        // Cupertino streamer context or the cast throws.
        boolean floatingPointDurations = true;
        if(appContext!=null)
        	floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

        boolean isRelativePlaylistItems = true;
        if(appContext!=null)
        	isRelativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isRelativePlaylistItems();
		
        int sz = shiftedEntries.size();
        
        String mediaName = getMediaName(dvrStreamStore);

        int index = 0;

        DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(dvrStreamStore);
        
        long keyTimecode = shiftedEntries.get(index).start;
        CupertinoEncInfo encInfo = null;
        List<DvrManifestEntry> recordedChunks = null;
        
		try
		{
			// Recorded entries of manifest channel 999, from index 0. Any exception here,
			// including one from a null store, leaves an empty list, so no entry gets marked
			// cacheable.
			recordedChunks = dvrStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(index);
		}
		catch(Exception e)
		{
			recordedChunks = new ArrayList<DvrManifestEntry>();
		}
		
		// remove the first index of the recorded stream since the start timecode is atleast 1 index lower than the live stream start timecode
		if (!recordedChunks.isEmpty())
			recordedChunks.remove(0);

        if (sz>0)
        {
        	for(int n=index; n<sz; n++)
        	{
        		DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(n);
            	if (shiftedEntry==null)
	               	continue;
            	
	           	DvrManifestEntry entry = shiftedEntry.entry;
            	if (entry==null)
	               	continue;
            	
            	long durationMS = (shiftedEntry.stop-shiftedEntry.start);
            	
            	// check chunks for 'not-live' tag
            	boolean cacheable = false;
            	// Recorded entries are consumed in order and only the head is compared, so they
            	// must follow the order of the shifted entries. A shifted entry starting within
            	// 250 timecode units of the head is marked cacheable and the head is dropped. With
            	// a head at 10000, an entry at 10120 differs by 120 and matches; an entry at 10300
            	// does not, and the head stays for the next entry.
            	if (!recordedChunks.isEmpty())
            	{
            		long startTimecode = recordedChunks.get(0).getStartTimecode();
            		if (Math.abs(shiftedEntry.entry.getStartTimecode()-startTimecode)<250L)
            		{
            			cacheable = true;
            			recordedChunks.remove(0);
            		}
            	}
            	
            	if (cacheable)
            		chunkList.append(Base64.getChars(63+67, ""));
            	
		        CupertinoEncInfo freshEncInfo = null;
				long chunkIndex = entry.getIndex();
				// Encryption info is requested only for chunk-type manifest entries and only when
				// the store has an encryption delegate; info of any other class is logged and
				// ignored.
				if(encryptionDelegate!=null && (Object)entry instanceof DvrManifestChunkEntry)
				{
					//---------ENCRYPTION-----------
					IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex, entry, appContext, dvrStreamStore);
					
					if (encryptionInfo!=null)
					{
						if (encryptionInfo instanceof CupertinoEncInfo)
						{
							freshEncInfo = (CupertinoEncInfo)encryptionInfo;
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(674/109, ""), logPrefix, encryptionInfo));
						}
					}
				}
				
				// if encryption keys have changed, rewrite
				if (freshEncInfo!=null && freshEncInfo.isValid())
				{
					String keyTag = buildEncryptionKeyTag(freshEncInfo);
					if (keyTag!=null && !keyTag.equals(encUrl))
					{
						encUrl = keyTag;
						chunkList.append(encUrl);
					}
				}
		
            	// With floating-point durations, 6006 ms is written as 6.006; otherwise
            	// millisToSecondsDuration formats the value.
            	String duration;
            	if(floatingPointDurations)
            		duration = durationMS/1000.0+"";
            	else
            		duration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMS)+"";
            	
            	chunkList.append(Base64.getChars(9*47, "")+duration+"");
				chunkList.append("\n");
				// The chunk name fills a template with the media name, the shifted entry's index
				// and the stream type name. It is then placed into the relative or absolute URL
				// template chosen by isRelativePlaylistItems.
				String chunkName = Base64.getChars(-59-(-60), "").replace("", mediaName).replace(JSON.endsWith("", 21*61), ""+shiftedEntry.index).replace(Base64.getChars(98-37, ""), streamName);
				chunkList.append((isRelativePlaylistItems?Base64.getChars(50-(-47), ""):Base64.getChars(317/52, "")).replace(JSON.endsWith("", 93+10), chunkName));
     			chunkList.append("\n");
            }
        }
        
        return chunkList.toString();
    }
    
	// returns ENC KEY TAG BLOCK (1-3 lines)
	private final String buildEncryptionKeyTag(CupertinoEncInfo encInfo)
	{
		// Stays null when the method is not reported in playlists. It also stays null when a
		// key-header method has no key URL, and in that case the PlayReady branch is not reached
		// either.
		String encUrl = null;
		
		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			// The key-header block is built from the method name plus optional attributes in a
			// fixed order: IV as hex, key format, then key format version. The key URL is then
			// substituted into it.
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
		        String encKey = encInfo.getEncUrl();
				if (encKey!=null)
				{
					String optAttrs = "";
			        byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes!=null)
						optAttrs += JSON.endsWith("", 622/174)+BufferUtils.encodeHexString(ivBytes);

					if (encInfo.getEncKeyFormat()!=null)
						optAttrs += JSON.endsWith("", -29-(-56))+encInfo.getEncKeyFormat()+"";
					if (encInfo.getEncKeyFormatVersion()!=null)
						optAttrs += Base64.getChars(5*59, "")+encInfo.getEncKeyFormatVersion()+"";

					encUrl = JSON.endsWith("", 5*55).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))+optAttrs+"\n";
					
					String delim = "";
					if (encKey.indexOf("")>=0)
						delim = "";

					encUrl = encUrl.replace(JSON.endsWith("", 37*27), encKey+delim+Base64.getChars(40-39, "")+""+Base64.getChars(1285/184, ""));
				}
				else
				{
					return encUrl;
				}
			}
			// For a method reported with a PlayReady header, a non-null header replaces any
			// key-header block built above, with the IV line placed first when IV bytes exist.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
			     String playReadyHeader = encInfo.getEncPlayReadyHeader();
			     if (playReadyHeader!=null)
			     {
					String optAttrs = "";
			        byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes!=null)
						optAttrs += JSON.endsWith("", 532/134)+BufferUtils.encodeHexString(ivBytes)+"\n";
					
					encUrl = optAttrs+Base64.getChars(59*19, "").replace("", playReadyHeader)+"\n";
			     }
			}
		}
		return encUrl;
	}
	

	/**
	 * Returns the default when the store is null; a non-null store must be a DvrStreamStoreBase or
	 * the cast throws.
	 */
	private final String getMediaName(IDvrStreamStore dvrStreamStore)
	{
		String mediaName = Base64.getChars(724/129, "");
		if (dvrStreamStore!=null)
			mediaName = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		
		return mediaName;
	}
	
	/**
	 * Same pattern as getMediaName for the video PID; getAudioPid, getDataPid and getEcmPid follow
	 * it, each with its own default.
	 */
	private final int getVideoPid(IDvrStreamStore dvrStreamStore)
	{
		int videoPid = 256;
		if (dvrStreamStore!=null)
			videoPid = ((DvrStreamStoreBase)dvrStreamStore).getVideoPID();
		
		return videoPid;
	}

	private final int getAudioPid(IDvrStreamStore dvrStreamStore)
	{
		int audioPid = 257;
		if (dvrStreamStore!=null)
			audioPid = ((DvrStreamStoreBase)dvrStreamStore).getAudioPID();
		
		return audioPid;
	}

	private final int getDataPid(IDvrStreamStore dvrStreamStore)
	{
		int dataPid = 258;
		if (dvrStreamStore!=null)
			dataPid = ((DvrStreamStoreBase)dvrStreamStore).getDataPID();
		
		return dataPid;
	}

	private final int getEcmPid(IDvrStreamStore dvrStreamStore)
	{
		int ecmPid = 512;
		if (dvrStreamStore!=null)
			ecmPid = ((DvrStreamStoreBase)dvrStreamStore).getECMPID();
		
		return ecmPid;
	}

    /**
     * Builds one packetized chunk from a video and/or audio DVR chunk. Timing comes from the video
     * entry when present, else from the audio entry. The packetizer is configured with PIDs, the
     * zero-packet-length setting and an optional encryptor, then receives video packets one by one
     * and audio packets in groups. Returns null for a null store, when neither a video nor an
     * audio entry-and-chunk pair is present, or on any exception.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int streamMode, long playbackStartTimecode, DvrManifestEntry manifestEntryVideo, DvrChunk chunkVideo, DvrManifestEntry manifestEntryAudio, DvrChunk chunkAudio, DvrManifestEntry manifestEntryData, DvrChunk chunkData, long trickPlayOffset)
    {
        try
        {
    		if (dvrStreamStore==null)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(938/165, ""), logPrefix));
    			return null;
    		}
    		
    		boolean debug = isDebug(appContext);
    		
    		if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(12-50, ""), logPrefix, dvrStreamStore.getContextStr(), streamMode, manifestEntryVideo, manifestEntryAudio, trickPlayOffset));

    		boolean hasVideo = (manifestEntryVideo!=null) && (chunkVideo!=null);
            boolean hasAudio = (manifestEntryAudio!=null) && (chunkAudio!=null);

            if (!hasVideo && !hasAudio)
            {
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-32-24, ""), logPrefix, dvrStreamStore.getContextStr(), manifestEntryAudio, manifestEntryVideo));
                return null;
            }

			DvrPlayerAdapterContextCupertino context = getDvrAdapterContext(appContext);

    		// Number of audio packets gathered into one holder before it is handed to the
    		// packetizer; 3 unless the store properties set it.
    		int iGroupSize = dvrStreamStore.getProperties().getPropertyInt(Base64.getChars(-3-43, ""), 3);

    		long startTimecode = 0;
    		long stopTimecode = 0;
    		int chunkIndex = 0;

            if (hasVideo)
            {
                if (manifestEntryVideo!=null)
                {
                    startTimecode = manifestEntryVideo.getStartTimecode();
                    stopTimecode = manifestEntryVideo.getStopTimecode();
                    chunkIndex = manifestEntryVideo.getIndex();
                }
            }
            else
            {
                if (manifestEntryAudio!=null)
                {
                    startTimecode = manifestEntryAudio.getStartTimecode();
                    stopTimecode = manifestEntryAudio.getStopTimecode();
                    chunkIndex = manifestEntryAudio.getIndex();
                }
            }

            // trickPlayOffset moves only the start, so the chunk duration is stop minus the
            // shifted start. For example, start 1000, stop 7000 and offset 500 give start 1500 and
            // duration 5500.
            startTimecode += trickPlayOffset;
            
            MediaCodecInfoAudio codecInfoAudio = null;
            MediaCodecInfoVideo codecInfoVideo = null;

            // -1 marks unknown values. When a stream is present but its chunk has no codec info,
            // the codec id falls back to 10 for audio or 7 for video. The audio sample values stay
            // -1 until they are read from the first audio packet.
            int audioCodecId = -1;
            int videoCodecId = -1;

            int audioSamplesPerEsPacket = -1;
            int audioSampleFrequency = -1;
            if (hasAudio)
            {
                audioCodecId = 10;
            	codecInfoAudio = chunkAudio.getMediaInfoAudio();
                if (codecInfoAudio!=null)
                {
                    audioCodecId = codecInfoAudio.getCodecId();
                    audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();
                    audioSamplesPerEsPacket = codecInfoAudio.getAudioSamplesPerFrame();
                }
            }

            if (hasVideo)
            {
                videoCodecId = 7;
            	codecInfoVideo = chunkVideo.getMediaInfoVideo();
                if (codecInfoVideo!=null)
                {
                    videoCodecId = codecInfoVideo.getCodecId();
                }
            }

            long ts90Start = startTimecode*90L;
            
            DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
            packetizer.setVideoPID(getVideoPid(dvrStreamStore));
            packetizer.setAudioPID(getAudioPid(dvrStreamStore));
            packetizer.setDataPID(getDataPid(dvrStreamStore));
            packetizer.setECMPID(getEcmPid(dvrStreamStore));

			// The property overrides the packetizer's own default for always sending a zero packet
			// length.
			boolean alwaysSendZeroPacketLen = appContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(Base64.getChars(60+22, ""), packetizer.getCupertinoAlwaysSendZeroPacketLen());
			packetizer.setCupertinoAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);

            CupertinoEncInfo encInfo = null;
    		DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(dvrStreamStore);
			if(encryptionDelegate!=null)
			{
	    		IDvrEncryptionInfo encryptionInfo = null;
    			// Video is preferred: the video entry is used when it is a chunk entry, else the
    			// audio entry; if neither is a chunk entry, no encryption info is requested.
    			if (hasVideo && (Object)manifestEntryVideo instanceof DvrManifestChunkEntry)
    				encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, manifestEntryVideo, appContext, dvrStreamStore);
    			else if (hasAudio && (Object)manifestEntryAudio instanceof DvrManifestChunkEntry)
    				encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, manifestEntryAudio, appContext, dvrStreamStore);
    			
    			if (encryptionInfo!=null && !(encryptionInfo instanceof CupertinoEncInfo))
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(72-37, ""), logPrefix, encryptionInfo));
    				encryptionInfo = null;
    			}

				if (encryptionInfo!=null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)encryptionInfo;
					if (encInfo.isValid())
					{
						// Method defaulting, encryptor creation and init run under syncLock. The
						// encryptor name joins the application context, stream name and chunk
						// index, and init receives playbackStartTimecode. On failure the
						// packetizer has no encryptor but the chunk is still built, and only the
						// first 8 failures across all instances are logged.
						synchronized(syncLock)
						{
							encInfo.setEncMethodIfNotSet();
			            	try
			            	{
			            		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, appContext.getAppInstance().getContextStr()+""+dvrStreamStore.getStreamName()+""+chunkIndex);
			            		encryptor.init(encInfo, playbackStartTimecode);
			                	packetizer.setEncryptor(encryptor);
			            	}
			            	catch(Exception err)
			            	{
			            		if (encryptorErrorCount<8)
			            		{
			            			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(49-11, ""), logPrefix, dvrStreamStore.getContextStr(), chunkIndex, encInfo, err.getMessage(), manifestEntryVideo, manifestEntryAudio), err);
			            			encryptorErrorCount++;
			            		}
			            	}
						}
					}
					else
					{
						// Invalid info is discarded, so no key fields are copied onto the chunk.
						encInfo = null;
					}
				}     
			}

			// The chunk is marked not cacheable and, when encryption info is valid, receives every
			// key field from it.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
            chunk.setStartTimecode(startTimecode);
            chunk.setCacheable(false);
            chunk.setStreamMode(streamMode);
            chunk.setDuration(stopTimecode-startTimecode);
            
            if(encInfo!=null)
	        {
            	chunk.setEncUrl(encInfo.getEncUrl());
            	chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
            	chunk.setEncMethod(encInfo.getEncMethod());
            	chunk.setEncIVBytes(encInfo.getEncIVBytes());
            	chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
            	chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
            	chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
	        }

            if (hasAudio)
                chunk.setCodecInfoAudio(codecInfoAudio);

            if (hasVideo)
                chunk.setCodecInfoVideo(codecInfoVideo);

            // init runs after the chunk is fully configured and before any packet is added.
            packetizer.init(chunk, context, streamMode, videoCodecId, codecInfoVideo, audioCodecId, codecInfoAudio, startTimecode);
            
            // The parser instance is needed only for extractHeaderInfo; packet creation uses the
            // static method.
            DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

            List<AMFPacket> listVideoPackets = null;
            if (hasVideo)
            	listVideoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunkVideo, trickPlayOffset);

            List<AMFPacket> listAudioPackets = null;

            long audioSyncDiff = 0;
            if (hasAudio)
            {
                listAudioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunkAudio, trickPlayOffset);
                UUIDDvrHeaderData uuidDvrHeader = parser.extractHeaderInfo(chunkAudio);
                if(uuidDvrHeader!=null)
				{
                	// Offset between the header's 90 kHz start and its millisecond start scaled to
                	// 90 kHz. For example, packetStart 1000 and packetStart90 90045 give 45 ticks,
                	// which are then added to each audio timecode below.
                	audioSyncDiff = uuidDvrHeader.packetStart90-uuidDvrHeader.packetStart*90L;
					if(Math.abs(audioSyncDiff)>180L)
						audioSyncDiff = 0; // adjustment is more than 2 ms, skip the adjustment
				}
            }

            // Missing sample rate or samples per frame are read from the first audio packet,
            // before the first MP3 packet is dropped below.
            if (hasAudio && listAudioPackets!=null && (audioSampleFrequency==-1 || audioSamplesPerEsPacket==-1))
            {
            	MediaCodecInfoAudio auInfo = extractAudioInfoFromPacket(audioCodecId, listAudioPackets.get(0));
            	if (auInfo!=null)
            	{
            		audioSampleFrequency = auInfo.getAudioSampleFrequency();
            		audioSamplesPerEsPacket = auInfo.getAudioSamplesPerFrame();
            	}
            }

            // sort video and audio packets together
            List<AMFPacket> listPackets = new ArrayList<AMFPacket>();
            if (listAudioPackets!=null && !listAudioPackets.isEmpty())
            {
            	if (audioCodecId==2)
            		listAudioPackets.remove(0); // drop the first MP3 packet
            	listPackets.addAll(listAudioPackets);
            }
            if (listVideoPackets!=null && !listVideoPackets.isEmpty())
            	listPackets.addAll(listVideoPackets);
            
            // Audio and video are merged into one list and ordered with PacketTimeComparator
            // before packetizing.
            Collections.sort(listPackets, new PacketTimeComparator());
            
            CupertinoPacketHolder audioHolder = null;
            
            int holderCount = 0;
			int lastSampleRate = -1;
			long newSampleCount = 0;
            // A running sample count gives consecutive MP3 or AAC packets timecodes from sample
            // arithmetic rather than from their millisecond stamps. Audio is handled only when
            // sample frequency and samples per packet are both known. Packets of other types, and
            // audio without that data, are not added to the chunk.
            for (AMFPacket packet : listPackets)
            {
   				int packetType = packet.getType();
   				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());

				if(packetType==8 && audioSampleFrequency>0 && audioSamplesPerEsPacket>0) //audio
                {
					long audioTS = packetHolder.getTimecode(); //audio timecode in millis
					long audioTS90 = audioTS*90 + audioSyncDiff;

					if(audioCodecId==2 || audioCodecId==10) //MP3 || AAC
					{
						// Example at 44100 Hz with 1024 samples per frame and no sync offset. A
						// first packet at 0 ms sets the count to 0. The next, at 23 ms, raises it
						// to 1024, which is round(23.22)=23 ms and within 1 ms, so its time
						// becomes round(1024*90000/44100)=2090 ticks. A packet at 100 ms would
						// differ by 77 ms instead, keep its own 9000 ticks and reset the count to
						// 4410.
						if(lastSampleRate!=-1 && lastSampleRate==audioSampleFrequency)
						{
							newSampleCount+=audioSamplesPerEsPacket;
							int absDiff = (int)Math.abs(Math.round((newSampleCount*1000.0)/(lastSampleRate))-audioTS); //sample count diff in millis
							if(absDiff<=1)
								audioTS90 = Math.round((double)(newSampleCount * 90000L)/lastSampleRate); //adjusted audio timecode in 90KHz
							else //jump discontinuity
								newSampleCount = Math.round(((audioTS90)*lastSampleRate)/90000.0); // sample count in current time
						}
						else //reset on first sample
						{
							lastSampleRate = audioSampleFrequency;
							newSampleCount = Math.round(((audioTS90)*lastSampleRate)/90000.0); // sample count in current time

						}
					}
					
					packetHolder.setTimecode90(audioTS90);
					
					// An audio holder takes the timecodes of its first packet and is handed over
					// once it holds iGroupSize packets. With the default 3, seven audio packets
					// give groups of 3, 3 and 1, the last flushed after the loop, so holderCount
					// ends at 3.
					if (audioHolder==null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(codecInfoAudio);
						audioHolder.setTimecode(audioTS);
						audioHolder.setTimecode90(audioTS90);
					}
					audioHolder.addHolder(packetHolder);

					// add the audio group to the chunk once it reaches the group size
					if (audioHolder.getHolders().size()==iGroupSize)
					{
						packetizer.addToChunk(audioHolder, streamMode);
						holderCount++;
						audioHolder = null;
					}
                }
				else if (packetType==9)
				{ 
                    packetHolder.setCodecInfo(codecInfoVideo);
                    packetizer.addToChunk(packetHolder, streamMode);
				}
            }
            
            if (audioHolder!=null)
            {
				packetizer.addToChunk(audioHolder, streamMode);
				holderCount++;
            }
            
            chunk.setAudioCount(holderCount);
            
            // Final packetizer call, made after every holder, including the leftover audio group,
            // has been added; the debug log reads the chunk's counters only after it.
            packetizer.replaceHolder(null, true);
            
            if (debug)
            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(31*3, ""), logPrefix, dvrStreamStore==null?JSON.endsWith("", 889/212):dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

            return chunk;
        }
        catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(55*35, ""), logPrefix, dvrStreamStore==null?JSON.endsWith("", 5*45):dvrStreamStore.getContextStr()), e);
        }

    	return null;
    }
    
	/**
	 * Reads audio parameters from an FLV audio packet. For AAC the packet needs at least 4 bytes;
	 * the codec config is decoded from offset 2, after the tag header and packet-type bytes, and
	 * everything from offset 2 is kept as config. For MP3 it needs at least 5 bytes, and the
	 * 4-byte frame header is read from offset 1. Any other codec id, a short packet or a failed
	 * decode returns null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
    {
    	MediaCodecInfoAudio codecInfo = null;

    	if(audioCodecId==10) //AAC
    	{
			AACFrame aacInfo = null;
			if (packet.getSize()>=4)
				aacInfo = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if (aacInfo!=null)
			{
				byte[] configBytes = new byte[packet.getSize()-2];
            	System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);

				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(10);
				codecInfo.setAudioObjectType(aacInfo.getProfileObjectType());
				codecInfo.setAudioSamplesPerFrame(aacInfo.getSampleCount());
				codecInfo.setAudioChannels(aacInfo.getChannels());
				codecInfo.setAudioSampleFrequency(aacInfo.getSampleRate());
				codecInfo.setCodecConfig(configBytes);
			}
    	}
    	else if(audioCodecId==2) //MP3
    	{
			if(packet.getSize()>=5)
			{
				byte[] headerBytes = new byte[4];
		        MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
				int nSyncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, headerBytes, headerData);
				if(nSyncHeader!=0)
				{
					MP3BufferedDecoder.decodeHeader(nSyncHeader, 0, headerData);
					int channelCount = 2; 
					// Mode 3 is single channel in the MPEG audio header; every other mode, and any
					// unexpected value, counts as two channels.
					switch(headerData.h_mode)
					{
						case 0:
						case 1:
						case 2:
							channelCount = 2;
							break;
						case 3:
							channelCount = 1;
							break;
					}
					
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(2);
					codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					codecInfo.setAudioChannels(channelCount);
					codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
    	}

		return codecInfo;
    }

    /**
     * Wraps a packet with its type, codec, config flag and timecode in milliseconds and in 90 kHz
     * ticks (ms times 90, so 1000 ms becomes 90000). Only video holders get a key-frame flag, and
     * the codec value stays 0 for types other than 8 and 9.
     */
    public CupertinoPacketHolder packetToHolder(AMFPacket packet)
    {
    	long tm = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

        int codecMask = 0;
        int type = packet.getType();
        if(type==8)
        	codecMask = FLVUtils.getAudioCodec(packet);
        else if(type==9)
        	codecMask = FLVUtils.getVideoCodec(packet);
        
        CupertinoPacketHolder rv = new CupertinoPacketHolder(packet,type,codecMask,isConfig,tm,tm*90L);
        if (type==9)
        	rv.setKey(FLVUtils.isVideoKeyFrame(packet));
        
        return rv;
    }

	/**
	 * A fresh context is built from the DVR properties on every call; nothing is cached, so
	 * getAbsolutePlaylist and convertDvrChunks each build their own.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties dvrProps = this.getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextCupertino(dvrProps, httpContext);
	}

}
