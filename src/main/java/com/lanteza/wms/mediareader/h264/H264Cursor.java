/*
 * Merges the QTMediaCursor of up to three tracks into one sample stream. Every query about the
 * current sample goes through current(), which picks the active cursor with the smallest time, so
 * advancing one track can change which track is current. A track passed as null has no cursor, and
 * the per-track helpers then return 0 or -1. The dataAtEnd flag hides the data track from the
 * merge without moving its cursor. getCurrentPosition and setCurrentPosition save and restore the
 * three sample numbers together with that flag.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// walks the samples of the video, audio and data track of an MP4 file together, in decode time order;
// the current sample is the one that starts first (video before audio before data at equal times)
public class H264Cursor
{
	/**
	 * Sample kinds reported by getCurrentType; they use the FLV tag type numbers for audio, video
	 * and script data, and 0 means no sample is left.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	public QTMediaCursor vCursor = null;
	public QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;
	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;
	protected int cursorType = 2;
	/**
	 * Set by setDataAtEnd, cleared by resetDataAtEnd, or restored by setCurrentPosition; while it
	 * is true the data cursor is skipped but keeps its sample number.
	 */
	private boolean dataAtEnd = false;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrak;
		this.audioTrackAtom = audioTrak;
		this.dataTrackAtom = dataTrak;
		if (videoTrak != null)
			vCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			aCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dCursor = new QTMediaCursor(dataTrak);
	}

	public void close()
	{
		vCursor = null;
		aCursor = null;
		dCursor = null;
	}

	/**
	 * A cursor takes part only while its sample lies in 0..count-1, so a missing track or one
	 * stepped past either end is left out.
	 */
	private static boolean active(QTMediaCursor c)
	{
		return c != null && !c.isAtEnd();
	}

	private boolean dataActive()
	{
		return !dataAtEnd && active(dCursor);
	}

	// the cursor of the current sample, null at the end of all tracks
	protected QTMediaCursor current()
	{
		// Each test is strictly less than, so a tie keeps the earlier pick: video wins over audio,
		// and audio over data, at the same millisecond.
		QTMediaCursor ret = null;
		long best = Long.MAX_VALUE;
		if (active(vCursor))
		{
			ret = vCursor;
			best = vCursor.getTimeMillis();
		}
		if (active(aCursor) && aCursor.getTimeMillis() < best)
		{
			ret = aCursor;
			best = aCursor.getTimeMillis();
		}
		if (dataActive() && dCursor.getTimeMillis() < best)
			ret = dCursor;
		return ret;
	}

	public boolean containsVideo()
	{
		// A track that is present but has no samples counts as absent.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public boolean isAtEnd()
	{
		return current() == null;
	}

	public boolean isAtDataEnd()
	{
		return !dataActive();
	}

	public int getCurrentType()
	{
		QTMediaCursor c = current();
		if (c == null)
			return 0;
		return c == vCursor ? TYPE_VIDEO : (c == aCursor ? TYPE_AUDIO : TYPE_DATA);
	}

	/**
	 * Only the current track advances; e.g. video at 40 ms and audio at 23 ms moves audio, after
	 * which video may become current.
	 */
	public void moveNextSample()
	{
		QTMediaCursor c = current();
		if (c != null)
			c.moveNextSample();
	}

	// steps back to the sample that comes just before the current one in time order
	public void movePrevSample()
	{
		QTMediaCursor best = null;
		long bestTime = Long.MIN_VALUE;
		// Data is listed first so that, with a strict greater than, at equal times the data sample
		// steps back before audio and audio before video, the reverse of the forward order.
		QTMediaCursor[] cursors = {dataAtEnd ? null : dCursor, aCursor, vCursor};
		for (QTMediaCursor c : cursors)
		{
			// A cursor at 0 or -1 has nothing earlier, while one that ran off the end at its
			// sample count still offers its last sample.
			if (c == null || c.getSample() <= 0)
				continue;
			// Compares the start times of each track's previous sample, not of its current one.
			long millis = c.timecodeToTimeMillis(c.sampleToTimecode(c.getSample() - 1));
			if (millis > bestTime)
			{
				best = c;
				bestTime = millis;
			}
		}
		if (best != null)
			best.movePrevSample();
	}

	/**
	 * Gives the current track's own sample number, or -1 once every track has ended; pair it with
	 * getCurrentType to know which track it numbers.
	 */
	public long getSample()
	{
		QTMediaCursor c = current();
		return c == null ? -1 : c.getSample();
	}

	public long getTimeMillis()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getTimeMillis();
	}

	public int getCTTSMillis()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : (int)c.getCTTSMillis();
	}

	public long getFileLoc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSampleDesc();
	}

	/**
	 * Audio and data samples are never key frames here, even when their track has no sync table.
	 */
	public boolean isKeyFrame()
	{
		QTMediaCursor c = current();
		return c != null && c == vCursor && c.isKeyFrame();
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample(sample);
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample(sample);
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	// stops the data track from giving samples until its sample is set again
	public void setDataAtEnd()
	{
		dataAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
	}

	// a seek has set the sample of the track: a track that had run out plays again from there
	public void resetVideoAtEnd()
	{
		if (vCursor != null && vCursor.getSample() < 0)
			vCursor.moveToSample(0);
	}

	public void resetAudioAtEnd()
	{
		if (aCursor != null && aCursor.getSample() < 0)
			aCursor.moveToSample(0);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(millis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public long videoFindKeySample(long sample, int mode)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalSize();
	}

	// [0] total size of the video track, [1] the largest size of framesPerSegment consecutive video samples
	public long[] getTotalTrackSizeAndPeakSize(int framesPerSegment)
	{
		// With no video track both values are 0.
		return vCursor == null ? new long[] {0, 0} : vCursor.getTotalSizeAndPeakSize(framesPerSegment);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Sample numbers are copied raw, so a track that ran past its end records its sample count
		// and a missing track records -1.
		H264CursorPosition pos = new H264CursorPosition();
		pos.videoSample = getVideoSample();
		pos.audioSample = getAudioSample();
		pos.dataSample = getDataSample();
		pos.dataAtEnd = dataAtEnd;
		return pos;
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		// A negative entry leaves that track's cursor where it is, while dataAtEnd is always
		// overwritten.
		if (pos.videoSample >= 0)
			setVideoSample(pos.videoSample);
		if (pos.audioSample >= 0)
			setAudioSample(pos.audioSample);
		if (pos.dataSample >= 0)
			setDataSample(pos.dataSample);
		dataAtEnd = pos.dataAtEnd;
	}
}
