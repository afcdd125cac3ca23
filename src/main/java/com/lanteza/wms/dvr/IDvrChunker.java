/*
 * Declares how a timecode maps to a chunk group identifier, with adjustable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
}
