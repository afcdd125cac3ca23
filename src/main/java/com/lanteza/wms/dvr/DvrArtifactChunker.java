/*
 * Maps a millisecond timecode to the start of its chunk group, a window of chunkGroupDuration
 * seconds. It also formats that start as hours, minutes and seconds to form a group identifier.
 * The constructor replaces any duration of 5 or less with 600 and logs a warning;
 * setChunkGroupDuration applies no such check.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * DvrArtifactChunker is an implementation for chunking stream artifacts into time-based chunk groups.
 */
public class DvrArtifactChunker implements IDvrChunker {
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
        // For example, 5 becomes 600 while 6 is kept.
        if(chunkGroupDuration <= 5)
        {
        	String chunkDurationErr = String.format(JSON.endsWith("", -64 - -58), chunkGroupDuration, 600);
        	WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(chunkDurationErr);
        	this.chunkGroupDuration = 600;
        }
	}
	
	/**
	 *  @see IDvrChunker#determineChunkGroupIdentifier
	 */
	public String determineChunkGroupIdentifier(long timecode) {
        long chunkRunTime = calculateChunkGroupTime(timecode); 

        // For example, 3600 seconds gives 1 hour, 0 minutes and 0 seconds.
        long sec=(chunkRunTime % 60);
        long min=(chunkRunTime % 3600) / 60;
        long hrs=(chunkRunTime / 3600);
        String fileId = String.format(Base64.getChars(26 - 16, ""), hrs, min, sec);
        return fileId;
	}
	
	/**
	 * @see IDvrChunker#calculateChunkGroupTime
	 */
	public long calculateChunkGroupTime(long ts)
	{		
		//Match chunk length duration to aligned time
		long duration = this.chunkGroupDuration;
        long secs = ts / 1000;
        // Integer division rounds down to a multiple of the duration. For example, 3,725,400 ms
        // with 600 gives 3725 seconds, slice 6, and a result of 3600. A duration set to 0 through
        // the setter throws ArithmeticException here.
        long slice = secs / duration;
        long chunkRunTime = (slice * duration);
        return chunkRunTime;
	}
	
	/**
	 * @see IDvrChunker#getChunkGroupDuration
	 */
	public int getChunkGroupDuration() {
		return this.chunkGroupDuration;
	}

	/**
	 * @see IDvrChunker#setChunkGroupDuration
	 */
	public void setChunkGroupDuration(int duration) {
		this.chunkGroupDuration = duration;
	}
}
