/*
 * Describes one step in building a chunk, identified by a sequence number, with a type set by the
 * constructor used. A sequence alone gives an idle step; a chunk id and timecode gives an
 * end-of-chunk step. A TS holder gives an add step timed from that holder, and a holder list gives
 * an ECM step. Full chunk and encryption parameters give a start step. A subtitle chunk keeps the
 * idle type but copies the chunk index and start time. Codec info can be attached afterwards and
 * the type changed later.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class CupertinoRepeaterHolder
{
	public static final int TYPE_STARTCHUNK = 1;
	public static final int TYPE_ENDCHUNK = 2;
	public static final int TYPE_ADDTOCHUNK = 3;
	public static final int TYPE_IDLE = 4;
	/**
	 * Distinct from the 1 to 4 sequence used by the other types.
	 */
	public static final int TYPE_ECM = 21;

	private long sequence = 0;
	/**
	 * Every instance built without an explicit type keeps TYPE_IDLE, including the subtitle
	 * constructor.
	 */
	private int repeaterType = TYPE_IDLE;
	private int chunkId = -1;

	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	/**
	 * Stays -1 for the sequence-only and ECM forms, which do not set it.
	 */
	private long timecode = -1;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterKeyBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;

	private CupertinoTSHolder tsHolder = null;
	private List<CupertinoTSHolder> tsHolders = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_ADDTOCHUNK;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		// The timecode is read from the holder, so a null tsHolder throws here.
		this.timecode = tsHolder.getTimecode();
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, List<CupertinoTSHolder> tsHolders)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_ECM;
		this.chunkId = chunkId;
		// The list is stored as given; the constructor leaves the timecode at -1.
		this.tsHolders = tsHolders;
	}

	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk subtitleChunk)
	{
		this.sequence = sequence;
		// Chunk id and timecode are copied once from the subtitle chunk, so later changes to it
		// are not reflected.
		this.chunkId = subtitleChunk.getChunkIndex();
		this.timecode = subtitleChunk.getStartTimecode();
		this.subtitleChunk = subtitleChunk;
	}

	/**
	 * Encryption values, including key and IV byte arrays, are stored by reference with no
	 * validation.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterKeyBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_STARTCHUNK;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterKeyBytes = encRepeaterKeyBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
