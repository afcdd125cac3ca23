/*
 * Request and result of one fillChunk call. The caller sets the time range, optional sample bounds
 * and flags, and fillChunk fills packets and successful.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = 0;

	/**
	 * A value of -1 leaves a bound unset. fillChunk then starts video by time lookup and stops it
	 * at timecodeStart + timecodeDuration, and a set sampleVideoStop is inclusive.
	 */
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;

	public long chunkDurationTarget = 0;
	public int bitrate = 0;

	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;

	public boolean successful = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
