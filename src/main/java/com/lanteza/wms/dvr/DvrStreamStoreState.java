/*
 * Holds five recording and playback flags for a stream store and converts them to and from two
 * bytes. The first byte is a version (1) and the second is a bitmask: recording 1, paused 2, live
 * 4, can record 8, can play 16. For example, recording plus live writes bytes [1, 5]. Write errors
 * are only logged. Read errors are logged and yield null, as with a buffer shorter than two bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * Same field as canRecord(), reached under a bean-style name.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Returns the two bytes written by serialize(DataOutputStream), or fewer if writing failed.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			byte version = 1;
			dos.writeByte(version);

			byte flags = 0;
			if (recording)
				flags += 1;

			if (recordingPaused)
				flags += 2;

			if (live)
				flags += 4;

			if (canRecord)
				flags += 8;

			if (canPlay)
				flags += 16;

			dos.writeByte(flags);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(69 + 5, ""), ex);
		}
	}

	public static DvrStreamStoreState deserialize(byte[] packet)
	{
		return deserialize(ByteBuffer.wrap(packet));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version

			byte flags = bb.get();

			boolean recording = (flags & 0x01) != 0;
			boolean recordingPaused = (flags & 0x02) != 0;
			boolean live = (flags & 0x04) != 0;
			boolean canRecord = (flags & 0x08) != 0;
			boolean canPlay = (flags & 0x10) != 0;

			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 106 + 75), ex);
		}

		return null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars(15 - -52, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}
