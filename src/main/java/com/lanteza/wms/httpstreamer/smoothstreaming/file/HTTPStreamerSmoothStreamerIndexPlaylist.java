/*
 * Builds the Smooth Streaming index for a stream from a parsed media list. indexFile parses the
 * list, takes the renditions of its first segment and walks them twice: first the type-8 (audio)
 * renditions, then the type-9 (video) ones. Each rendition name is resolved through the
 * application's play-alias lookup and turned into an index entry, which is registered with the
 * inherited addAudioEntry or addVideoEntry. The base indexFile then runs. reloadMediaList records
 * whether the parse produced any renditions, and getStreamNames reads back the distinct stream
 * names from both entry collections.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
    private long playlistBufferBytes = 66560L;

    @SuppressWarnings("deprecation")
	@Override
    public List<String> getStreamNames()
    {
    	// Builds the names in first-seen order, video entries before audio entries, and skips
    	// repeats. For example, video entries named a and b plus an audio entry named a give [a,
    	// b].
    	List<String> streamNames = new ArrayList<String>();
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
    	{
    		String s = entry.getStreamName();
    		if (!streamNames.contains(s))
    			streamNames.add(s);
    	}
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
    	{
    		String s = entry.getStreamName();
    		if (!streamNames.contains(s))
    			streamNames.add(s);
    	}
    	return streamNames;
    }
    
    @SuppressWarnings({"unused", "unchecked"})
	@Override
	public void indexFile()
    {
		// The parts are joined with no separator, and the key is only used in log messages.
		String key = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
    	
		try
		{
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	    	// A null parse sets reloadMediaList and adds no entries, but control still reaches
	    	// super.indexFile() at the end.
	    	if (mediaList == null)
	    	{
	    		reloadMediaList = true;
	    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.getChars(37*41, "")+key+JSON.endsWith("", -33-53));
	    	}
	    	else
	    	{
	    		// Only the first segment's renditions are indexed; any later segments are ignored
	    		// here.
	    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    		if (mediaListSegment == null)
	    		{
		    		reloadMediaList = true;
		    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 42-51)+key+JSON.endsWith("", 842/229));
	    		}
	    		else
	    		{
	    			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
	    			int renditionCnt = renditions.size();
	    			// An empty rendition list is handled the same way as a missing list or a
	    			// missing segment.
	    			if (renditionCnt <= 0)
	    			{
	    				reloadMediaList = true;
	    				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 78-61)+key+Base64.getChars(11*37, ""));
	    			}
	    			else
	    			{
	    				// Cleared as soon as at least one rendition exists, even if every
	    				// rendition is later skipped because its alias fails to resolve.
	    				reloadMediaList = false;
	    	    		// renditionIdx counts the video entries actually added, and audioCnt
	    	    		// counts the audio entries added so far.
	    	    		int renditionIdx = 0;
	    	    		int audioCnt = 0;
	    	    		MediaListRendition mediaListRendition;
	    	    		
	    	    		// audio entries
	        			for(Iterator<MediaListRendition> i = renditions.iterator(); i.hasNext();)
	        			{
	        				mediaListRendition = i.next();
	        				// Renditions whose audio-only flag is set are excluded in both passes.
	        				if (mediaListRendition.getType() == 8 && !mediaListRendition.isWowzaAudioOnly())
	        				{
	        					String elemType = Base64.getChars(34-30, "");
	        					String name = mediaListRendition.getName();
	        					String bitRate = mediaListRendition.getBitrateTotal()+"";
	        					String language = "";
	    	    				String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
	    	    				// An unresolved alias skips the rendition silently, so it is
	    	    				// neither counted nor indexed.
	    	    				if (playAlias == null)
	    	    					continue;
	    	    				
	    	    				// The result is read as [stream name, extension], so index 0 and
	    	    				// index 1 must both be present.
	    	    				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(playAlias, elemType);
	   	    					String aliasStreamName = streamNameAndExt[0];
	   	    					String aliasStreamExt = streamNameAndExt[1];
	   	    			    	boolean hasSegment = aliasStreamName.indexOf(JSON.endsWith("", 35 + 56))>=0?true:false;
	   	    			   	    boolean hasTrack = aliasStreamName.indexOf("")>=0?true:false;
	   	    			   	    String trackStr = null;
	   	    			   	    if (!hasSegment && hasTrack)
	   	    			   	    {
	   	    			   	    	int trackPos = aliasStreamName.indexOf("");
	   	    			   	    	trackStr = aliasStreamName.substring(trackPos+1);
	   	    			   	    	aliasStreamName = aliasStreamName.substring(0, trackPos);
	   	    			   	    }

	    	    				HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(aliasStreamName, aliasStreamExt, JSON.endsWith("", 1272/193));
	    	    				indexEntry.setPlaylistBitrate(bitRate);
	    	    				indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	    	    				indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	    	    				indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	        					// A session-level playStart, playDuration or playSeek overrides
	        					// the rendition's own value only when it is positive. For example,
	        					// playStart 0 with a rendition start of 5000 yields 5000.
	        					indexEntry.setPlayStart(playStart>0?playStart:mediaListRendition.getPlayStart());
	    	    				indexEntry.setPlayDuration(playDuration>0?playDuration:mediaListRendition.getPlayDuration());
	    	    				indexEntry.setPlaySeek(playSeek>0?playSeek:mediaListRendition.getPlaySeek());
	    	    				indexEntry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
	        					indexEntry.setEntryType(mediaListRendition.getType());
	    	    				this.addAudioEntry(Base64.getChars(826/142, ""), indexEntry);
	    	    		    	audioCnt++;
	        				}
	        			}

	        			// video entries
	        			for(Iterator<MediaListRendition> i = renditions.iterator(); i.hasNext();)
	        			{
	        				mediaListRendition = i.next();
	        				if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
	        				{
	        					String name = mediaListRendition.getName();
	        					String bitRate = mediaListRendition.getBitrateTotal()+"";
	        					String language = "";         					
	        					
	    	    				String elemType = JSON.endsWith("", 33*41);
	    	    				String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
	    	    				if (playAlias == null)
	    	    					continue;
	    	    				
	    	    				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(playAlias, elemType);
	   	    					String aliasStreamName = streamNameAndExt[0];
	   	    					String aliasStreamExt = streamNameAndExt[1];
	   	    			    	boolean hasSegment = aliasStreamName.indexOf(Base64.getChars(7*55, ""))>=0?true:false;
	   	    			   	    boolean hasTrack = aliasStreamName.indexOf("")>=0?true:false;
	   	    			   	    String trackStr = null;
	   	    			   	    if (!hasSegment && hasTrack)
	   	    			   	    {
	   	    			   	    	int trackPos = aliasStreamName.indexOf("");
	   	    			   	    	trackStr = aliasStreamName.substring(trackPos+1);
	   	    			   	    	aliasStreamName = aliasStreamName.substring(0, trackPos);
	   	    			   	    }

	   	    			   	    // The entry id and the key both end in renditionIdx. With three
	   	    			   	    // video renditions where the second fails alias resolution, the
	   	    			   	    // keys end in 0 and 1.
	   	    			   	    HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(aliasStreamName, aliasStreamExt, Base64.getChars(59 + 3, "")+renditionIdx);
	    	    				indexEntry.setPlaylistBitrate(bitRate);
	    	    				indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	    	    				indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	    	    				indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	    	    				indexEntry.setPlayStart(playStart>0?playStart:mediaListRendition.getPlayStart());
	    	    				indexEntry.setPlayDuration(playDuration>0?playDuration:mediaListRendition.getPlayDuration());
	    	    				indexEntry.setPlaySeek(playSeek>0?playSeek:mediaListRendition.getPlaySeek());
	    	    				indexEntry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
	    	    				indexEntry.setEntryType(mediaListRendition.getType());
	    	    				this.addVideoEntry(JSON.endsWith("", 882/191)+renditionIdx, indexEntry);
	    	    				
	    	    				// If the first pass added no audio entry, the first indexed video
	    	    				// rendition is also registered as an audio entry. This copy gets
	    	    				// no playlist bitrate.
	    	    				if (renditionIdx == 0 && audioCnt == 0)
	    	    				{
	    	    					indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(aliasStreamName, aliasStreamExt, JSON.endsWith("", 766/202));
	    	    					indexEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	    	    					indexEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	    	    					indexEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	    	    					indexEntry.setPlayStart(playStart>0?playStart:mediaListRendition.getPlayStart());
	    	    					indexEntry.setPlayDuration(playDuration>0?playDuration:mediaListRendition.getPlayDuration());
	    	    					indexEntry.setPlaySeek(playSeek>0?playSeek:mediaListRendition.getPlaySeek());
	    	    					indexEntry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
	    	    					indexEntry.setEntryType(mediaListRendition.getType());
	    	    		    		addAudioEntry(Base64.getChars(53*13, ""), indexEntry);
	    	    					// Incrementing audioCnt here keeps later video renditions from
	    	    					// adding another audio copy.
	    	    					audioCnt++;
	    	    				}
	    	    				// Incremented only after a video entry is added, so skipped
	    	    				// renditions leave no gaps in the indices.
	    	    				renditionIdx++;
	        				}
	        			}
	    			}
	    		}
	    	}
		}
		catch(Exception e)
		{
			// Any exception is logged with the key and swallowed, and entries added before the
			// failure stay registered.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.endsWith("", 63 * 51)+key + Base64.getChars(61 - 51, ""), e);
		}
    	
    	// Runs on every path, including the null, empty and exception cases above.
    	super.indexFile();
    }
    
}
