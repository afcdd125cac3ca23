package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

// one track of an MP4 file being written. addPacket appends a sample to the mdat and records it in the sample
// tables (stts, ctts, stsc, stsz, stco, stss); samples written one after the other form one chunk
public class QTWriterContextTrack
{
	private final QTWriterContext context;
	// 0 video, 1 audio, 2 data (-1: not known yet)
	private int trackType = -1;
	// 0 H.264, 6 H.265, 1 AAC, 2 MP3, 5 Speex, 3 and 4 data
	private int sampleType = -1;
	private long timescale = 0;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * 1-based index into codecConfigs, as used for the stsc sample description index.
	 */
	private int currentCodecConfig = 1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterTmpItem trakAtomTmpItem = null;

	private long sampleCount = 0;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	/**
	 * -1 means not set, and the last sample then repeats the duration of the one before it.
	 */
	private long lastSTTSAdded = -1;
	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private int chunkCodecConfig = 1;
	private long lastSTSCSamplesPerChunk = -1;
	private int lastSTSCCodecConfig = -1;
	/**
	 * -1, so the first sample always opens a chunk.
	 */
	private long lastWriteEnd = -1;

	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	// the timescale set, else the audio sample rate, 90 kHz for video, milliseconds for data
	public long getTimescale()
	{
		// An audio track without a set timescale takes the first description with a positive
		// sample rate. For example, 44100 makes sample times count 1/44100 s.
		if (timescale > 0)
			return timescale;
		if (trackType == 1)
		{
			for (QTWriterTrackCodecConfig config : codecConfigs)
			{
				if (config instanceof QTWriterTrackCodecConfigAudio && ((QTWriterTrackCodecConfigAudio)config).getAudioSampleRate() > 0)
					return ((QTWriterTrackCodecConfigAudio)config).getAudioSampleRate();
			}
		}
		return trackType == 0 ? 90000 : 1000;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms on a video track at 90000 gives 135000.
		return millis * getTimescale() / 1000;
	}

	public int getWidth()
	{
		// Without a set width, the first video description gives the width, even when that value
		// is 0.
		if (width <= 0)
		{
			for (QTWriterTrackCodecConfig config : codecConfigs)
				if (config instanceof QTWriterTrackCodecConfigVideo)
					return ((QTWriterTrackCodecConfigVideo)config).getVideoWidth();
		}
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		if (height <= 0)
		{
			for (QTWriterTrackCodecConfig config : codecConfigs)
				if (config instanceof QTWriterTrackCodecConfigVideo)
					return ((QTWriterTrackCodecConfigVideo)config).getVideoHeight();
		}
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	// adds a sample description; makeCurrent: the samples added from now on use it (an equal description already held is reused)
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean makeCurrent)
	{
		int index = codecConfigs.indexOf(codecConfig);
		if (index < 0 || !makeCurrent)
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size() - 1;
		}
		if (makeCurrent)
			currentCodecConfig = index + 1;
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		if (stts == null)
			stts = new QTWriterContextTrackSTTS(this);
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		if (ctts == null)
			ctts = new QTWriterContextTrackCTTS(this);
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		if (stsc == null)
			stsc = new QTWriterContextTrackSTSC(this);
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		if (stsz == null)
			stsz = new QTWriterContextTrackSTSZ(this);
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		if (stco == null)
			stco = new QTWriterContextTrackSTCO(this);
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		if (stss == null)
			stss = new QTWriterContextTrackSTSS(this);
		return stss;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	// duration of the track in the file appended to, in the track timescale
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	// the time where the last sample ends (its duration is taken up to there when the track is flushed)
	public void setLastSTTSAdded(long timecode)
	{
		this.lastSTTSAdded = timecode;
	}

	// duration in the track timescale
	public long getDuration()
	{
		// Example: timecodes 0, 3000 and 6000 with a last duration of 3000 give 9000, plus any
		// appended duration.
		long duration = lastTimecode < 0 ? 0 : lastTimecode - firstTimecode + lastDuration;
		return appendDuration + duration;
	}

	// duration in another timescale (the movie's)
	public long getDuration(long otherTimescale)
	{
		long ts = getTimescale();
		// Example: 270000 at 90000 into a movie timescale of 1000 gives 3000.
		return ts > 0 ? getDuration() * otherTimescale / ts : 0;
	}

	// an AMF0 data message that ties the stream time (milliseconds) to the recording: the first sample of a data track
	public byte[] getOnTimeCoordInfoPacket(double streamTime)
	{
		// The list serializes as the name string followed by an object whose st holds the stream
		// time.
		AMFDataObj info = new AMFDataObj();
		info.put("st", new AMFDataItem(streamTime));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onTimeCoordInfo"));
		list.add(info);
		return list.serialize();
	}

	public MediaWriterStatus addPacket(RandomAccessFile file, byte[] buf, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(file, buf, offset, len, isKeyFrame, timecode, 0);
	}

	// appends one sample at the end of the file; timecode and compositionOffset are in the track timescale
	public MediaWriterStatus addPacket(RandomAccessFile file, byte[] buf, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			// Samples always go to the current end of the file, whatever the pointer was.
			long pos = file.length();
			file.seek(pos);
			file.write(buf, offset, len);

			// A sample's duration is known only when the next sample arrives, so each call adds
			// the duration of the sample before it. flush adds the last one. A timecode going
			// backward gives a duration of 0.
			if (lastTimecode >= 0)
			{
				lastDuration = Math.max(0, timecode - lastTimecode);
				getSTTS().addDuration(lastDuration);
			}
			else
				firstTimecode = timecode;
			lastTimecode = timecode;

			// A new chunk starts when another write came between this sample and the previous one,
			// or when the description changed. Video samples of 3 frames, audio in between, then
			// more video give two video chunks.
			if (pos != lastWriteEnd || chunkCodecConfig != currentCodecConfig)
			{
				closeChunk();
				chunkCount++;
				chunkCodecConfig = currentCodecConfig;
				getSTCO().addOffset(pos);
			}
			chunkSampleCount++;
			lastWriteEnd = pos + len;

			getSTSZ().addSize(len);
			getCTTS().addOffset(compositionOffset);
			sampleCount++;
			if (isKeyFrame && trackType == 0)
				getSTSS().addSyncSample(appendSampleCount + sampleCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket: " + context.getOutPath(), e);
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	// an stsc entry is written for a chunk whose sample count or description differs from the entry before it
	private void closeChunk()
	{
		// Run-length coding: chunks of 5, 5, 5 and 3 samples give two entries, (1, 5) and (4, 3).
		// The chunk number counts the chunks of the appended file.
		if (chunkSampleCount <= 0)
			return;
		if (chunkSampleCount != lastSTSCSamplesPerChunk || chunkCodecConfig != lastSTSCCodecConfig)
		{
			getSTSC().addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkCodecConfig);
			lastSTSCSamplesPerChunk = chunkSampleCount;
			lastSTSCCodecConfig = chunkCodecConfig;
		}
		chunkSampleCount = 0;
	}

	// ends the pending table entries: the last chunk, and the duration of the last sample (up to the time set by
	// setLastSTTSAdded, else the duration of the sample before it)
	public void flush()
	{
		// The open chunk is closed first, so its stsc entry is written. Without samples, no stts
		// or ctts entry is added.
		closeChunk();
		if (sampleCount > 0)
		{
			// setLastSTTSAdded can only lengthen the last sample. A time at or before its start
			// keeps the previous duration.
			if (lastSTTSAdded > lastTimecode)
				lastDuration = lastSTTSAdded - lastTimecode;
			getSTTS().addDuration(lastDuration);
			getSTTS().flush();
			getCTTS().flush();
		}
	}
}
