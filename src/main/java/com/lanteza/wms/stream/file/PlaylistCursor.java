/*
 * Holds the mutable play state a playlist player shares with the media readers that write its
 * packets. The player brackets each write pass with enterReader and leaveReader. setInterruptPlay,
 * which another thread may call, makes isBreakLoop true for the rest of that pass. reset clears
 * the per-node timecodes, buffer flags, counts and codec configs. lastTC tracks the highest audio,
 * video or broadcast timecode set, and calcTCAdj maps timecodes for fast play. Apart from the
 * volatile break flag, nothing here is synchronized, so callers order their own access.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of a playlist player that its media readers read and update while they
 * write packets: timecodes sent so far, seek requests, buffer fill, codec configs sent and
 * whether the current write pass is to be broken off.
 */
public class PlaylistCursor
{
	/**
	 * startTC, startTCOffset, realStartTC and realStartTime are not cleared by reset; only their
	 * setters change them.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 means no end timecode is set; reset returns it to -1.
	 */
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * Holds the highest of the last audio, video and broadcast timecodes. Their setters only ever
	 * raise it, and only reset and setLastTC can lower it.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 when no forced video timecode is set; reset restores -1.
	 */
	private long forceVideoTC = -1;
	/**
	 * -1 means no sample description is recorded for the track; resetSampleDesc restores -1 for
	 * both tracks.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	private int seekType = 0;
	/**
	 * reset leaves these targets, the seek type and the requested and resulting seek locations as
	 * they are, but it clears seekStartStreamPos.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private PlaylistNode node = null;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	/**
	 * firstStream and playlistReset are not touched by reset, so they survive from node to node.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	/**
	 * The codec config last seen for each track, kept by reference rather than copied, and
	 * compared by content in the compareAndSet methods.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	/**
	 * null, or a multiplier of zero or less, turns off the fast play timecode mapping in
	 * calcTCAdj.
	 */
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * getSeekTypes returns this list itself, so callers see it and can change it directly; reset
	 * does not clear it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Read by setInterruptPlay to decide whether a break request applies.
	 */
	private boolean inReader = false;
	/**
	 * volatile so that a break set on one thread is seen by the thread running the write pass.
	 */
	private volatile boolean breakLoop = false;
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Built on the same results object, so reset clearing writeResults in place is seen through
	 * the write control too.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl(writeResults);

	/**
	 * Clears the play state of the current node; the seek settings, the first stream and
	 * playlist reset flags and the chunk size stay.
	 */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = false;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		endTC = -1;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		// Only the seek start position is cleared; seekVideoStreamPos and the seek locations stay.
		seekStartStreamPos = null;
		lastAudioWasZero = false;
		// Also drops the remembered codec configs, so the next compareAndSet call on each track
		// returns false and the config counts as new.
		resetSampleDesc();
		resetPacketCounts();
		// Clears in place the results object the write control also holds.
		writeResults.reset();
	}

	/**
	 * A player starts a write pass.
	 */
	public void enterReader()
	{
		inReader = true;
		// Clears any break left from before, so it cannot cut short the pass starting now.
		breakLoop = false;
	}

	/**
	 * A player ends its write pass; an interrupt asked for during the pass is done with.
	 */
	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Breaks off the write pass that is running, if one is.
	 */
	public void setInterruptPlay()
	{
		// A break asked for while no pass runs is dropped rather than kept for the next pass.
		if (inReader)
			breakLoop = true;
	}

	/**
	 * Stays true from setInterruptPlay during a pass until enterReader or leaveReader clears it.
	 */
	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * @return the timecode a packet of this timecode is played at: in fast play the time from
	 * the fast play start is divided by the speed
	 */
	public long calcTCAdj(long timecode)
	{
		// A null setting or a multiplier of zero or less returns the timecode unchanged, which
		// also avoids dividing by zero.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() <= 0)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC();
		// With multiplier 4 and fast play start 10000, timecode 18000 gives 10000 + 8000 / 4 =
		// 12000. Because of Math.abs, timecode 8000 gives 10000 + 2000 / 4 = 10500.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// The fast-play mapped form of the highest timecode set so far.
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long duration)
	{
		// Only this method and setLastVideoFastTC move the value; reset sets it back to 0.
		lastVideoFastTC += duration;
	}

	/**
	 * @return true if this codec config was the last one sent, else remembers it and returns false
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Arrays.equals compares contents, so a new array with the same bytes counts as already
		// sent; while no config is stored, any config counts as new.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		// Stores the caller's array itself, so changing that array later changes what the next
		// comparison sees.
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	/**
	 * @return true if this codec config was the last one sent, else remembers it and returns false
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio check, applied to the video track.
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		// Clearing the configs together with the sample descriptions makes the next config
		// comparison on each track report a new config.
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are kept; the list grows until clearSeekTypes is called.
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	/**
	 * The packet counters are only raised here and are zeroed together by resetPacketCounts, which
	 * reset calls.
	 */
	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	/**
	 * The control and results objects last for the whole cursor; reset clears the results in
	 * place, so references held elsewhere stay valid.
	 */
	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// lastTC only rises: with lastTC at 5000, audio 4000 leaves it at 5000, and video 6000
		// then makes it 6000.
		if (lastAudioTC > lastTC)
			lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		// Same raise-only rule as for audio.
		if (lastVideoTC > lastTC)
			lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		// Same raise-only rule as for audio.
		if (lastBroadcastTC > lastTC)
			lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	/**
	 * Sets any value directly; incSendSeqCount adds one, and reset returns the count to 0.
	 */
	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	/**
	 * reset leaves the node in place; only this setter changes it.
	 */
	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		// Passing null turns off the fast play mapping for calcTCAdj and getLastTCAdj.
		this.fastPlaySettings = fastPlaySettings;
	}
}
