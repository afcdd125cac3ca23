/*
 * Holds the live window of DASH segments for video, audio and combined media, each kept in a
 * TreeMap keyed by chunk counter with a second TreeMap from chunk timecode back to counter. Chunks
 * enter through the put methods, are looked up by counter or by nearest timecode, and trim removes
 * the lowest counters until each map holds at most a given count. Init segments and mime types are
 * held separately per track. No method here synchronizes; the lock object is only handed out and
 * may be replaced so callers can share one monitor.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Counter-ordered, so firstKey is the oldest chunk and lastKey the newest.
	 */
	private TreeMap<Long,MPEGDashDashChunk> videoChunks=new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> audioChunks=new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> mediaChunks=new TreeMap<Long,MPEGDashDashChunk>();
	
	/**
	 * Timecode-ordered index used for nearest-time lookups; each entry maps to a key of the
	 * matching chunk map.
	 */
	protected TreeMap<Long,Long> videoTimeToIndex=new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> audioTimeToIndex=new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> mediaTimeToIndex=new TreeMap<Long,Long>();

	protected MPEGDashDashChunk videoInit=null;
	protected MPEGDashDashChunk audioInit=null;
	protected MPEGDashDashChunk mediaInit=null;
	
	/**
	 * Replaceable through setLock so the set can use its owner's monitor.
	 */
	protected Object lock=new Object();
	
	/**
	 * Default mime types come from JSON.endsWith lookups and are overwritten through the setters.
	 */
	protected String videoMimeType=JSON.endsWith("",37-21);
	protected String audioMimeType=JSON.endsWith("",26-15);
	protected String mediaMimeType=JSON.endsWith("",41*17);
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock=lock;
	}
	
	public void putVideoChunk(Long counter,MPEGDashDashChunk chunk)
	{
		Long timecode=Long.valueOf(chunk.getTimecode());
		
		// A second chunk with the same timecode replaces the index entry, so time lookups reach
		// only the newer chunk.
		videoChunks.put(counter, chunk);
		videoTimeToIndex.put(timecode, counter);
	}

	public void putAudioChunk(Long counter,MPEGDashDashChunk chunk)
	{
		Long timecode=Long.valueOf(chunk.getTimecode());

		audioChunks.put(counter, chunk);
		audioTimeToIndex.put(timecode, counter);
	}

	public void putMediaChunk(Long counter,MPEGDashDashChunk chunk)
	{
		Long timecode=Long.valueOf(chunk.getTimecode());
		
		mediaChunks.put(counter, chunk);
		mediaTimeToIndex.put(timecode, counter);
	}
	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}
	
	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit=videoInit;
	}
	
	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit=audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit=mediaInit;
	}

	/**
	 * Removes the oldest chunks by counter, dropping their time-index entries too. Example: with 5
	 * video chunks and maxChunkCount 3, the two lowest counters are removed.
	 */
	protected void trim(int maxChunkCount)
    {
		while(videoChunks.size() > maxChunkCount)
		{
			Long key=videoChunks.firstKey();
			MPEGDashDashChunk chunk=videoChunks.get(key);
			if (chunk != null)
			{
				Long timestamp=Long.valueOf(chunk.getTimecode());
				videoTimeToIndex.remove(timestamp);
				
				videoChunks.remove(key);
			}
		}

		while(audioChunks.size() > maxChunkCount)
		{
			Long key=audioChunks.firstKey();
			MPEGDashDashChunk chunk=audioChunks.get(key);
			if (chunk != null)
			{
				Long timestamp=Long.valueOf(chunk.getTimecode());
				audioTimeToIndex.remove(timestamp);
				
				audioChunks.remove(key);
			}
		}

		while(mediaChunks.size() > maxChunkCount)
		{
			Long key=mediaChunks.firstKey();
			MPEGDashDashChunk chunk=mediaChunks.get(key);
			if (chunk != null)
			{
				Long timestamp=Long.valueOf(chunk.getTimecode());
				mediaTimeToIndex.remove(timestamp);
				
				mediaChunks.remove(key);
			}
		}
    }

	// Returns the chunk whose timecode is closest to the given timecode
	private final MPEGDashDashChunk findChunkByTime(String type,TreeMap<Long,Long> timeToIndex,TreeMap<Long,MPEGDashDashChunk> chunks,long timecode)
	{
		// Returns null when the map is empty.
		MPEGDashDashChunk chunk=null;
		
		if (chunks.size() > 0)
		{
			// A single chunk is returned whatever timecode is asked for.
			if (chunks.size() == 1)
				chunk=chunks.get(chunks.firstKey());
			else
			{
				Long timestamp=Long.valueOf(timecode);
				
				Long timecodeHeadmapFirst=null;
				Long timecodeTailmapFirst=null;
				// tailMap includes an exact match while headMap holds only strictly earlier
				// timecodes.
				SortedMap<Long,Long> tailMap=timeToIndex.tailMap(timestamp);
				SortedMap<Long,Long> headMap=timeToIndex.headMap(timestamp);

				if (!tailMap.isEmpty())
				{
					timecodeTailmapFirst=tailMap.firstKey();
					// An exact match, or a query earlier than every chunk, takes the first chunk
					// at or after the timecode.
					if (timecodeTailmapFirst.longValue() == timecode || headMap.isEmpty())
					{
						Long index=timeToIndex.get(timecodeTailmapFirst);
						chunk=chunks.get(index);
					}
					else
					{
						timecodeHeadmapFirst=headMap.lastKey();
						
						// Ties go to the earlier chunk. Example: chunks at 1000, 3000 and 5000,
						// query 4000: both distances are 1000, so the chunk at 3000 is chosen;
						// query 500 takes 1000.
						if (Math.abs(timecode-timecodeHeadmapFirst.longValue()) <= Math.abs(timecode-timecodeTailmapFirst.longValue()))
						{
							Long index=timeToIndex.get(timecodeHeadmapFirst);
							chunk=chunks.get(index);
						}
						else
						{
							Long index=timeToIndex.get(timecodeTailmapFirst);
							chunk=chunks.get(index);
						}
					}
				}
				else if (!headMap.isEmpty())
				{
					timecodeHeadmapFirst=headMap.lastKey();
					Long index=timeToIndex.get(timecodeHeadmapFirst);
					chunk=chunks.get(index);
				}
			}
		}
		
		return chunk;
	}
		
	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		return findChunkByTime(JSON.endsWith("",51*3),audioTimeToIndex,audioChunks,timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		return findChunkByTime(Base64.getChars(40+85,""),videoTimeToIndex,videoChunks,timecode);
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		return findChunkByTime(JSON.endsWith("",-46-5),mediaTimeToIndex,mediaChunks,timecode);
	}

    /**
     * Returns null when the counter is no longer in the window or was never added.
     */
    public MPEGDashDashChunk getAudioChunk(long counter)
    {
    	return audioChunks.get(new Long(counter));
    }
	
    public MPEGDashDashChunk getVideoChunk(long counter)
    {
    	return videoChunks.get(new Long(counter));
    }

    public MPEGDashDashChunk getMediaChunk(long counter)
    {
    	return mediaChunks.get(new Long(counter));
    }
    
    /**
     * Reports the largest of the three maps. Example: 4 video, 5 audio and 0 media chunks give 5.
     */
    public int getChunkCount()
	{
    	int videoChunkCount=videoChunks.size();
    	int audioChunkCount=audioChunks.size();
    	int chunkCount=Math.max(Math.max(videoChunkCount,audioChunkCount), mediaChunks.size());
		return chunkCount;
	}
	
	public int getChunkCountMedia()
	{
		return mediaChunks.size();
	}

	public int getChunkCountVideo()
	{
		return videoChunks.size();
	}

	public int getChunkCountAudio()
	{
		return audioChunks.size();
	}

	/**
	 * The first and last ID getters return -1 when their map is empty.
	 */
	public long getVideoChunkIDFirst()
	{
		if (videoChunks.size() > 0)
			return videoChunks.firstKey().longValue();
		return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() > 0)
			return videoChunks.lastKey().longValue();
		return -1;
	}

	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.firstKey().longValue();
		return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.lastKey().longValue();
		return -1;
	}

	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() > 0)
			return audioChunks.firstKey().longValue();
		return -1;
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() > 0)
			return audioChunks.lastKey().longValue();
		return -1;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType=videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType=audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType=mediaMimeType;
	}

}
