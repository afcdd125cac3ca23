/*
 * Builds a Smooth Streaming live playlist from the first segment of a parsed media list, and loads
 * PlayReady key info from an application's stream key directory. parseLivePlaylist walks the
 * renditions twice. The first pass records the audio stream name and bitrate, and the second adds
 * one entry per distinct video bitrate. Both passes resolve each rendition name through the
 * instance's play-alias lookup. The playlist is created lazily by whichever pass first reaches a
 * usable rendition, and that rendition alone sets the playlist-level bitrate and type fields. The
 * class keeps no state; its other members are string constants holding XML fragments and
 * brace-delimited tokens.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public final static String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A complete XML document whose SmoothStreamingMedia root element has no children.
	 */
	public final static String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + '\n' + "<SmoothStreamingMedia></SmoothStreamingMedia>";

	public final static String CRLF_STR = "\n";
	public final static String PLAYSTARTNAME = "{playStartName}";
	public final static String PLAYDURATIONNAME = "{playDurationName}";
	public final static String PLAYSEEKNAME = "{playSeekName}";
	public final static String NGRPNAME = "";

	
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	/**
	 * Each of these fragments ends with '\n', so concatenated pieces land on separate lines.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+ '\n';
	public static final String STREAMINDEXEND = "</StreamIndex>" + '\n';
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>" +'\n';
	/**
	 * Matches the literal attribute text Index="0", quotes included.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	
	/**
	 * Returns null when the file is missing, when parsing yields nothing, or when the parsed info
	 * reports itself incomplete. Callers therefore only ever receive complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyName)
	{
		PlayReadyKeyInfo encInfo = null;
		String keyDir = appInstance.getStreamKeyPath();
		// The path is the stream key directory, a slash, keyName, and the suffix returned by
		// JSON.endsWith.
		File encInfoFile = new File(keyDir + "/" + keyName + JSON.endsWith("", 113 + 3));
		if (encInfoFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(encInfoFile, JSON.endsWith("", 278 / 44));
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		return encInfo;
	}
	

	/**
	 * Returns null when the media list, its first segment or its renditions are missing, and also
	 * when no rendition resolves to an alias. If only audio renditions resolve, the returned
	 * playlist has audio fields set but no entries.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx, String mediaListName, String livePacketizerStr, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist streamingPlaylist = null;
        IApplicationInstance appInstance = appCtx.getAppInstance();
        String applicationName = appInstance.getApplication().getName();
        String applicationInstanceName = appInstance.getName();
        String fullMediaName = applicationName + "/" + applicationInstanceName + "/" + livePacketizerStr + ":" + mediaListName;

        try
		{
            MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListName, livePacketizerStr, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 184 / 47) + fullMediaName + JSON.endsWith("", -41 - -57));
				return streamingPlaylist;
			}
			
			// Only the first segment is read; renditions in later segments are ignored.
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars(21 * 19, "") + fullMediaName + JSON.endsWith("", 961 / 248));
				return streamingPlaylist;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			
			int renditionSize = renditions.size();
			if (renditionSize <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 61 * 9) + fullMediaName + Base64.getChars(27 + 13, ""));
				return streamingPlaylist;
			}
			
			boolean isCreated = false;
			SmoothStreamingLivePlaylistEntry entry = null;


			//find the audio renditions, skipping Wowza audio-only ones
			for(MediaListRendition rendition : renditions)
			{
				// Every qualifying type-8 rendition overwrites the audio name and bitrate, so the
				// last one in list order wins.
				if (rendition.getType() == 8)
				{
					if (rendition.isWowzaAudioOnly())
						continue;
					String extension = Base64.getChars(334 / 51, "");
					
					String streamName = rendition.getName();
					String bitrateNum = rendition.getBitrateTotal()+"";
			    	// The cast throws ClassCastException for other IApplicationInstance
			    	// implementations, and the catch below logs it. A null alias drops the
			    	// rendition.
			    	String aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
					if (aliasName == null)
						continue;
					String[] outputStreamNameExt = ModuleUtils.decodeStreamExtension(aliasName, extension);
					streamName = outputStreamNameExt[0];
					extension = outputStreamNameExt[1];

					String query = "";
					// The name is split at the first '?' unless it contains the marker string. For
					// example, "cam1?x=1" becomes streamName "cam1".
					boolean hasPrefix = (streamName.indexOf(Base64.getChars(33 * 61, "")) >= 0);
					int qpos = streamName.indexOf("?");
					if (!hasPrefix && qpos >= 0)
					{
						query = streamName.substring(qpos+1);
						streamName = streamName.substring(0, qpos);
					}
					
					// isCreated is true only for the rendition that instantiates the playlist.
					// That rendition alone copies its bitrate and type fields onto the playlist.
					isCreated = false;
					if (streamingPlaylist == null)
					{
						streamingPlaylist = new SmoothStreamingLivePlaylist();
						isCreated = true;
					}
					
					streamingPlaylist.setAudioStreamName(streamName);
					streamingPlaylist.setAudioBitrate(bitrateNum);

					if (isCreated)
					{
						streamingPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
						streamingPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
						streamingPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
						streamingPlaylist.setEntryType(rendition.getType());
					}
				}
			}
	
			//process all the video renditions
			for(MediaListRendition rendition : renditions)
			{
				if (rendition.getType() != 9)
					continue;
				String extension = MediaStream.BASE_STREAM_EXT;
				
				String streamName = rendition.getName();
				String bitrateNum = rendition.getBitrateTotal()+"";
				// Stays 0 if the bitrate text fails to parse as an int.
				int bitrate = 0;
				try
				{
					bitrate = Integer.parseInt(bitrateNum);
				}
				catch(Exception e)
				{}
				
				String query = "";
		    	String aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
				if (aliasName == null)
					continue;
				String[] outputStreamNameExt = ModuleUtils.decodeStreamExtension(aliasName, extension);
				streamName = outputStreamNameExt[0];
				extension = outputStreamNameExt[1];

				boolean hasPrefix = (streamName.indexOf(Base64.getChars(23 + 113, "2&%")) >= 0);
				int qpos = streamName.indexOf("?");
				if (!hasPrefix && qpos >= 0)
				{
					query = streamName.substring(qpos+1);
					streamName = streamName.substring(0, qpos);
				}
				
				isCreated = false;
				if (streamingPlaylist == null)
				{
					streamingPlaylist = new SmoothStreamingLivePlaylist();
					isCreated = true;
				}
				
            	// Entries are keyed by the bitrate string. A second video rendition with the same
            	// total bitrate is logged and skipped, so the first one kept wins.
            	if (streamingPlaylist.contains(bitrateNum))
            	{
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.endsWith("", 42 - 57) + fullMediaName + Base64.getChars(39 * 45, "") + bitrateNum);
            		continue;
            	}
			
				entry = new SmoothStreamingLivePlaylistEntry();
            	entry.setBitrate(bitrateNum);
            	entry.setPlaylistBitrate(bitrateNum);
            	entry.setStreamName(streamName);
            	entry.setStreamExt(extension);
            	entry.setBitrateNum(bitrate);
    			
				entry.setEntryBitrateTotal(rendition.getBitrateTotal());
				entry.setEntryBitrateAudio(rendition.getBitrateAudio());
				entry.setEntryBitrateVideo(rendition.getBitrateVideo());
				entry.setEntryType(rendition.getType());

    			// This is true only when no audio rendition resolved in the first pass, since
    			// otherwise the playlist already exists.
    			if (isCreated)
				{
					streamingPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
					streamingPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
					streamingPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
					streamingPlaylist.setEntryType(rendition.getType());
				}

				streamingPlaylist.put(bitrateNum, entry);
				
			}
		}
		catch (Exception e)
		{
			// Any exception ends processing, and whatever playlist was built so far, possibly
			// partial or null, is returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.getChars(35 * 19, "") + fullMediaName + JSON.endsWith("^$", 721 / 184), e);
		}

		return streamingPlaylist;
	}

}
