/*
 * Turns a live stream of FLV-style audio and video packets into fragmented-MP4 MPEG-DASH segments
 * and keeps them for playback and for repeater replay. handlePacket feeds a packet handler that
 * init wires to this writer, and addToChunk queues non-config audio and video packets per track
 * between startChunk and endChunk. endChunk calls createChunkM4S, which merges the queues by
 * timecode and may CENC-encrypt the samples. It then builds media fragments and init segments and
 * stores the audio and video chunks in chunk set 0. Codec changes, chunk starts, queued packets
 * and chunk ends are recorded as sequenced repeater holders, and the shared state sits behind one
 * lock that init replaces with the packetizer's lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the chunk writer for a LiveStreamPacketizerMPEGDash: it builds segments in
 * createChunkM4S and serves them back through the get*Chunk, get*Init and indexStream lookups.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	@SuppressWarnings("unused")
	protected static final String CLASSNAME = "";

	protected IApplicationInstance appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();

	protected IMediaStream stream = null;
	protected String streamName = JSON.endsWith("", 19 * 5);

	/**
	 * Replaced in init by the packetizer's lock, so after init this writer's synchronized blocks
	 * and those of its chunk sets share one monitor with the packetizer.
	 */
	protected Object lock = new Object();

	/**
	 * Holds -1 until startChunk stores the first timecode of the current chunk; endChunk passes it
	 * to createChunkM4S as tcFirst.
	 */
	protected long startTimecode = -1;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Starts at 1 and goes up by one in each endChunk. Repeater holders and stored chunks are
	 * keyed by this value, and doReset sets it back to 1.
	 */
	protected long chunkId = 1;

	/**
	 * Four slots chosen through mapChunkSetIndex. init and doReset fill slot 0, and createChunkM4S
	 * stores every chunk there; a lookup whose slot is null logs a warning and returns null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];

	/**
	 * After each chunk is stored, chunk set 0 is trimmed to this many chunks.
	 */
	private int chunkRetainCount = 5;
	private int debugChunkLimit = 10;
	private boolean verboseLogging = false;
	private boolean indexLogging = false;
	/**
	 * Upper bound on how many of the newest chunks indexStream lists per track.
	 */
	private int playlistChunkCount = 5;

	/**
	 * Measured in chunks: trimRepeaters keeps holders whose chunk id is no more than this many
	 * chunks older than the current one.
	 */
	private int repeaterRetainWindow = 5*1;

	/**
	 * Both stay at -1 until createChunkM4S measures a chunk. After that the first measured value
	 * is kept and later chunks do not change it.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	/**
	 * Divisor that converts the tcLast argument of createChunkM4S to seconds before scaling it to
	 * the 90 kHz video clock.
	 */
	private int timecodeScale = 1000;
	/**
	 * Measured once from the first chunk that has video and a positive duration, then kept.
	 */
	private double frameRate = -1;
	/**
	 * Read from the properties in init and handed to the packet handler as its chunk duration
	 * target.
	 */
	private int chunkDurationTarget = 10000;

	private CencInfo cencInfo = null;
	private ICencEncryptor cencEncryptor = null;
	private String currentKid = null;

	/**
	 * Sequence number for the next repeater holder. Each holder is built with the current value
	 * and the counter is then increased, so the sequences in repeaterHolders run without gaps.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest size repeaterHolders has reached after a trim.
	 */
	private int repeaterMaxSize = 0;

	private String sharedSecret = null;
	protected String originRepeaterContext = null;

	/**
	 * Delegates to the packetizer, so it needs init to have run first; log lines in this class use
	 * it to name the stream.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}

	/**
	 * Returns 0, not -1, while no audio bitrate has been measured yet.
	 */
	public long getBitrateAudio()
	{
		long result = 0;
		synchronized(lock)
		{
			if (audioBitrate >= 0)
				result = audioBitrate;
		}
		return result;
	}

	/**
	 * Returns 0, not -1, while no video bitrate has been measured yet.
	 */
	public long getBitrateVideo()
	{
		long result = 0;
		synchronized(lock)
		{
			if (videoBitrate >= 0)
				result = videoBitrate;
		}
		return result;
	}

	/**
	 * The nested getters take the same lock again, which Java monitors allow, so the sum is read
	 * as one consistent pair.
	 */
	public long getBitrate()
	{
		long result = 0;

		synchronized(lock)
		{
			result = getBitrateAudio() + getBitrateVideo();
		}

		return result;
	}

	/**
	 * Puts a fresh chunk set into the slot, dropping any chunks stored there, and gives it the
	 * shared lock. Only slot 0 gets its audio, video and media MIME types set here.
	 */
	private final MPEGDashChunkSet initChunkSet(int chunkSetIdx)
	{
		MPEGDashChunkSet chunkSet = chunkSets[chunkSetIdx] = new MPEGDashChunkSet();
		chunkSet.setLock(lock);

		switch(chunkSetIdx)
		{
		case 0 :
			chunkSet.setAudioMimeType(Base64.getChars(63 * 35, ""));
			chunkSet.setVideoMimeType(Base64.getChars(-10 - 12, ""));
			chunkSet.setMediaMimeType(JSON.endsWith("", 104 - 31));
			break;
		default:
			break;
		}

		return chunkSet;
	}


	/**
	 * Drops the queued packets and the chunks in slot 0 and starts chunk numbering again at 1. The
	 * repeater holders, codec info and measured bitrates are left as they are.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();

			chunkId = 1;

			initChunkSet(0);
		}
	}

	/**
	 * Each property lookup uses the field's current value as its default, so keys that are absent
	 * leave the built-in settings in place.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo origCencInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		// The lock must be swapped before initChunkSet(0) at the end of init, so that the chunk
		// set receives the packetizer's lock and not the placeholder object.
		lock = liveStreamPacketizer.getLock();

		chunkRetainCount = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 35 + 94), chunkRetainCount);
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.getChars(53 - 43, ""), playlistChunkCount);
		repeaterRetainWindow = liveStreamPacketizer.props.getPropertyInt(Base64.getChars(12 - -25, ""), repeaterRetainWindow);
		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(Base64.getChars(753 / 205, ""), chunkDurationTarget);
		debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 305 / 70), debugChunkLimit);
		// This lookup uses the result of the one above as its default, so either key sets the
		// debug chunk limit, and this key wins when both are present.
		debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 19 * 21), debugChunkLimit);
		verboseLogging = liveStreamPacketizer.props.getPropertyBoolean(Base64.getChars(39 - 54, ""), verboseLogging);
		indexLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.endsWith("", 17 - -58), indexLogging);

		sharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;

		// The CENC info given here is used until startChunk replaces it for each chunk.
		this.cencInfo = origCencInfo;
		this.appInstance = liveStreamPacketizer.getApplicationInstance();

		this.streamName = streamName;

		// set the chunk writer
		packetHandler.setChunkWriter(this);

		packetHandler.setPacketSortTime(600);

		packetHandler.setChunkDurationTarget(chunkDurationTarget);

		initChunkSet(0);
	}

	/**
	 * Packets are not queued here; the packet handler decides chunk boundaries and packet order
	 * before they come back to this writer.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if(packetHandler != null)
			packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * The stream and its name are stored under the lock before the handler is told, so callbacks
	 * raised by the handler see the new stream.
	 */
	@Override
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}

		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	/**
	 * Besides storing the codec info, records a repeater holder tagged with the current chunk id,
	 * so a repeater that replays the holders in sequence order meets the codec change at the same
	 * point.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio cia)
	{
		synchronized (lock)
		{
			codecInfoAudio = cia;
		}

		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(cia);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	/**
	 * Same as setCodecInfoAudio for video: stores the info and records a sequenced repeater holder
	 * carrying it.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo civ)
	{
		synchronized (lock)
		{
			codecInfoVideo = civ;
		}

		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(civ);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public void setEncInfo(CencInfo cenc)
	{
		synchronized(lock)
		{
			cencInfo = cenc;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return cencInfo;
		}
	}

	/**
	 * All three packetize flags are fixed at true, so audio, video and data packets are all passed
	 * to this writer.
	 */
	@Override
	public boolean isPacketizeAudio()
	{
		return true;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return true;
	}

	@Override
	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * The holder already carries the sequence value read when it was built. The counter is raised
	 * before the holder is added, so the next holder gets the following number.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Returns -1 when no holders are held, for example before the first event or at start-up.
	 */
	public long getRepeaterLastSeqence()
	{
		long result = -1;
		synchronized(lock)
		{
			int numHolders = repeaterHolders.size();
			if (numHolders > 0 )
				result = repeaterHolders.get(numHolders-1).getSequence();
		}
		return result;
	}

	/**
	 * With a negative lastSeq every held holder is returned. Otherwise copying starts at the
	 * holder whose sequence equals lastSeq, which works because sequences have no gaps. Example:
	 * the first held sequence is 100 and lastSeq is 103, so copying starts at index 3 (sequence
	 * 103). A lastSeq older than the first held one, or past the newest, adds nothing.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> result, long lastSeq)
	{
		synchronized(lock)
		{
			long firstSeq = 0;
			int i;
			int numHolders;

			if (lastSeq < 0)
			{
				result.addAll(repeaterHolders);
			}
			else
			{
				numHolders = repeaterHolders.size();
				if (numHolders > 0)
				{
					firstSeq = repeaterHolders.get(0).getSequence();
					i = (int)(lastSeq - firstSeq);
					for(; i >= 0 && i < numHolders; i++)
					{
						result.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	/**
	 * The caller must hold the lock; endChunk calls this inside its synchronized block. Holders
	 * are removed from the front only, so the list stays in sequence order. Example: with a window
	 * of 5 and currentChunk 12, holders whose chunk id is below 7 are dropped and the loop stops
	 * at the first one it keeps.
	 */
	private final void trimRepeaters(long currentChunk)
	{
		int numHolders = repeaterHolders.size();
		MPEGDashRepeaterHolder repeaterHolder;

		// drop holders that belong to chunks older than the retain window
		for(int i = numHolders; i > 0; i--)
		{
			repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() < (currentChunk-repeaterRetainWindow))
			{
				repeaterHolders.remove(0);
			}
			else
			{
				break;
			}
		}

		if (repeaterHolders.size() > repeaterMaxSize)
			repeaterMaxSize = repeaterHolders.size();
	}

	/**
	 * Records a holder that has only a sequence and a chunk id; no type or payload is set on it
	 * here.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}

	/**
	 * Starts a new chunk: it clears both packet queues, records the first timecode and the codec
	 * ids, and picks the CENC info the chunk will be encrypted with.
	 */
	@Override
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long tcFirst, String accessKey, CencInfo origCencInfo)
	{
		synchronized(lock)
		{
			CencInfo origCenc = origCencInfo;

			startTimecode = tcFirst;

			audioPackets.clear();
			videoPackets.clear();

			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;

			// When CENC info comes with the chunk, its repeater salt bytes are combined with the
			// shared secret and access key to form the encryption key. If no key results, the key
			// already in the info is kept.
			if (origCenc != null)
			{
				cencInfo = origCenc;
				byte[] saltBytes = cencInfo.getEncRepeaterBytes();
				if (saltBytes != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(saltBytes, sharedSecret, accessKey);
					if (encKeyBytes != null)
						cencInfo.setEncKeyBytes(encKeyBytes);
				}

				String newKid = origCencInfo.getKID();
				// Logs only when the key id differs from that of the previous encrypted chunk, so
				// a rotation is logged once.
				if (!newKid.equals(currentKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.endsWith("", 887 / 135) + getContextStr() + Base64.getChars(445 / 64, "") + chunkId + Base64.getChars(-36 - 62, "") + newKid);
					currentKid = newKid;
				}
			}
			else
				this.cencInfo = liveStreamPacketizer.updateCencInfo(chunkId);

			// A missing access key is replaced by the origin repeater context; this value goes
			// only into the repeater holder below.
			if (accessKey == null)
				accessKey = this.originRepeaterContext;
		}

		// This holder records the chunk parameters and CENC info, so a repeater can start the same
		// chunk with the same encryption settings.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, chunkType, videoCodecId, audioCodecId, tcFirst, accessKey, cencInfo);
		addRepeaterHolder(repeaterHolder);
	}

	/**
	 * Type 8 is FLV audio and 9 is FLV video. Codec config packets are neither queued nor recorded
	 * for repeaters, because codec config reaches the writer through setCodecInfoAudio and
	 * setCodecInfoVideo. Packets of any other type are recorded for repeaters but are not queued.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int packetType = packetHolder.getType();
		AMFPacket packet = packetHolder.getPacket();

		boolean isConfig = false;
		synchronized(lock)
		{
			switch (packetType)
			{
			case 8:
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				if (!isConfig)
					audioPackets.add(packetHolder);
				break;
			case 9:
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				if (!isConfig)
					videoPackets.add(packetHolder);
				break;
			default:
				break;
			}
		}
		if (!isConfig)
		{
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(repeaterHolder);
		}
	}

	/**
	 * Merges the two queues by the timecode at their heads and empties them. When timecodes are
	 * equal, audio goes first. Example: audio at 0 and 23 and video at 0 and 40 give A0, V0, A23,
	 * V40. Each queue has to be in timecode order already, because only the heads are compared.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> result = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized(lock)
		{
			LiveStreamPacketizerPacketHolder phA = null;
			LiveStreamPacketizerPacketHolder phV = null;
			long ts0 = Long.MAX_VALUE;
			long ts1 = Long.MAX_VALUE;

			int aPackets = audioPackets.size();
			int vPackets = videoPackets.size();
			while ((aPackets > 0) || (vPackets > 0))
			{
				phA = null;
				phV = null;

				ts0 = aPackets > 0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
				ts1 = vPackets > 0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;

				if (ts0 <= ts1)
				{
					phA = audioPackets.remove(0);
					aPackets--;
					result.add(phA);
				}
				else
				{
					phV = videoPackets.remove(0);
					vPackets--;
					result.add(phV);
				}

				if (aPackets == 0 && vPackets == 0)
					break;
			}

			return result;
		}
	}

	/**
	 * Accepts codec ids 7 and 12, the two ids createChunkM4S rebuilds as AVC (H.264) and HEVC
	 * (H.265) configs.
	 */
	private final boolean isVideoCodecId(int codecId)
	{
		if (codecId == 7 || codecId == 12)
			return true;
		return false;
	}

	/**
	 * Accepts codec ids 10, 2 and 1. Audio with id 10 gets two payload header bytes stripped in
	 * createChunkM4S, and ids 1 and 2 get one byte stripped.
	 */
	private final boolean isAudioCodecId(int codecId)
	{
		if (codecId == 10 || codecId == 2 || codecId == 1)
			return true;
		return false;
	}


	public boolean isValidAudioCodec(int codecId)
	{
		return isAudioCodecId(codecId);
	}

	public boolean isValidVideoCodec(int codecId)
	{
		return isVideoCodecId(codecId);
	}

	/**
	 * A new encryptor is made for each chunk whose CENC info is valid. The segment is built only
	 * when at least one recognized codec id came with startChunk, but the chunk id still goes up
	 * either way.
	 */
	@Override
	public void endChunk(long currentChunk)
	{
		if (cencInfo != null && cencInfo.isValid())
			cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);

		if((isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId)))
		{
			createChunkM4S(startTimecode, currentChunk);
		}

		// The holder is built and counted here rather than through addRepeaterHolder, so that
		// adding it, trimming, raising chunkId and clearing the queues all happen in one locked
		// block.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, currentChunk);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
			trimRepeaters(chunkId);
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}
	}

	/**
	 * These fields last across chunks so that the expected sample position of AAC audio can be
	 * followed from one chunk into the next.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;
	private long expectedAudioTimecode = -1;
	private int lastAudioSampleCount = -1;

	private boolean debugPrint = false;

	/**
	 * Builds one DASH chunk from the queued packets. It merges the packets by time, turns each
	 * into an MP4 sample (encrypted when CENC is on), and writes media fragments and init segments
	 * for the combined, audio-only and video-only cases. It then updates the measured bitrates and
	 * frame rate and stores the audio and video chunks in chunk set 0.
	 */
	public void createChunkM4S(long tcFirst, long tcLast)
	{
		// The queues are drained first; the chunk id and codec info are then read under the lock,
		// so the whole chunk uses one consistent set of values.
		List<LiveStreamPacketizerPacketHolder> packetHolders = getSortedPackets();
		Long chunkKey = (Long)null;

		MediaCodecInfoAudio lcodecInfoAudio = null;
		MediaCodecInfoVideo lcodecInfoVideo = null;
		long lchunkId = 0;

		synchronized(lock)
		{
			lchunkId = chunkId;
			lcodecInfoAudio = codecInfoAudio;
			lcodecInfoVideo = codecInfoVideo;
		}

		chunkKey = new Long(lchunkId);
		boolean defaultLogging = true;
		// Example: with a limit of 10, chunks 11 and later skip the default logging; a limit of 0
		// or less keeps it on for every chunk.
		if (debugChunkLimit > 0 && lchunkId > debugChunkLimit)
		{
			defaultLogging = false;
		}

		// With no packets, no chunk is stored for this id.
		if (packetHolders.size() <= 0)
		{
			if (defaultLogging)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(37 * 11, "") + getContextStr() + JSON.endsWith("", 4 - -10) + lchunkId + Base64.getChars(66 - 40, ""));
			return;
		}

		// The chunk objects take 0 for combined media, 2 for audio and 1 for video, the same
		// values the init objects below use.
		MPEGDashDashChunk dashMediaChunk = new MPEGDashDashChunk(0, lchunkId);
		PacketFragmentList mediaFragmentList = dashMediaChunk.getFragments();

		MPEGDashDashChunk dashAudioChunk = new MPEGDashDashChunk(2, lchunkId);
		PacketFragmentList audioFragmentList = dashAudioChunk.getFragments();

		MPEGDashDashChunk dashVideoChunk = new MPEGDashDashChunk(1, lchunkId);
		PacketFragmentList videoFragmentList = dashVideoChunk.getFragments();

		PacketFragmentList mediaInitList = new MPEGDashDashChunk(0, lchunkId).getFragments();
		MPEGDashDashChunk dashAudioInit = new MPEGDashDashChunk(2, lchunkId);
		PacketFragmentList audioInitList = dashAudioInit.getFragments();

		MPEGDashDashChunk dashVideoInit = new MPEGDashDashChunk(1, lchunkId);
		PacketFragmentList videoInitList = dashVideoInit.getFragments();

		HTTPStreamerPendingFragment videoPendingFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioPendingFragment = new HTTPStreamerPendingFragment();

		// Encryption applies only when valid CENC info and an encryptor (made in endChunk) are
		// both present.
		Boolean useCENC = cencInfo != null && cencInfo.isValid() && cencEncryptor != null;

		long videoLastTimecode = -1;
		long videoTimecodeDelta = -1;
		long audioLastTimecode = -1;
		long audioTimecodeDelta = -1;

		// Video timecodes are expressed on the 90 kHz clock, so milliseconds are multiplied by 90.
		int timescale = 90000;

		int audioCount = 0;
		int videoCount = 0;
		int keyFrameCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;

		// Used as the audio timescale. It stays at 48000 unless the audio codec is AAC and its
		// codec config decodes to a sample rate.
		int sampleRate = 48000;

		int audioCodecId = -1;
		int videoCodecId = -1;

		if (lcodecInfoAudio != null)
		{
			byte[] audioCodecConfig = lcodecInfoAudio.getCodecConfig();
			if (audioCodecConfig != null)
			{
				audioCodecId = lcodecInfoAudio.getCodecId();
				if (audioCodecId == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
					if (aacFrame != null)
						sampleRate = aacFrame.getSampleRate();
				}
			}
		}

		if (lcodecInfoVideo != null && lcodecInfoVideo.getCodecConfig() != null)
			videoCodecId = lcodecInfoVideo.getCodecId();

		int audioTimescale = sampleRate;

		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();

		for(LiveStreamPacketizerPacketHolder packetHolderItem : packetHolders)
		{
			AMFPacket packet = packetHolderItem.getPacket();

			int pt = packet.getType();
			int packetSize = packet.getSize();
			byte[] packetData = packet.getData();

			long timecode = packet.getAbsTimecode();
			// Example: a packet at 2000 ms gets a video timecode of 2000 × 90000 / 1000 = 180000;
			// at a 48000 Hz sample rate its audio timecode is 96000.
			long videoTimecode = timecode * timescale / 1000;
			long audioTimecode = timecode * audioTimescale / 1000;

			// For AAC frames, this tracks where the next frame should start as a running sample
			// count and compares it with the packet's millisecond timecode, allowing 1 ms of
			// difference, to decide whether to keep counting or to start counting again from the
			// packet's own timecode.
			if (pt == 8 && FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet) && aacFrame != null)
			{
				if (lastAudioSampleRate != -1 && lastAudioSampleRate == sampleRate)
				{
					long audioExpected = expectedAudioTimecode + lastAudioSampleCount;
					long audioExpectedTCMS = Math.round(audioExpected * 1000.0 / lastAudioSampleRate);
					int tmpDelta = (int)Math.abs(audioExpectedTCMS - timecode);
					if (debugPrint)
						System.out.println(JSON.endsWith("", 33 * 43) + tmpDelta + JSON.endsWith("", 1109 / 159) + audioExpectedTCMS + "" + timecode + "" + lastAudioSampleRate);
					if (tmpDelta <= 1)
					{
						// packet lines up with the expected sample position: keep counting samples
						videoTimecode = Math.round((double)(audioExpected * timescale) / lastAudioSampleRate);
						expectedAudioTimecode = audioExpected;
					}
					else
					{
						expectedAudioTimecode = Math.round(audioTimecode * sampleRate / 1000.0);
						if (debugPrint)
							System.out.println(Base64.getChars(142 / 41, "") + expectedAudioTimecode);
					}
				}
				else
				{
					lastAudioSampleRate = sampleRate;
					expectedAudioTimecode = Math.round(audioTimecode * sampleRate / 1000.0);
				}
				// The sample count of a frame comes from the decoded codec config and is used to
				// predict the position of the next frame.
				lastAudioSampleCount = aacFrame.getSampleCount();
			}

			if (pt == 9)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
					continue;

				// size of the FLV video tag header in front of the NAL units
				int tagHeaderSize = 5;
				// The FLV composition time offset is in milliseconds; scaling it gives 90 kHz
				// ticks, for example 40 ms becomes 3600.
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet) * timescale / 1000;

				// In FLV, frame type 1 marks a key frame, and keyFrameCount is counted from it
				// below.
				int samplePriority = FLVUtils.getFrameType(packet.getFirstByte());

				PacketFragmentList sampleFragmentList = new PacketFragmentList();

				// Splits the sample into subsamples, one per length-prefixed NAL unit, and records
				// each one's clear and encrypted byte counts in the auxiliary data together with
				// the IV the encryptor returns for this sample.
				if (useCENC)
				{
					int offset = tagHeaderSize;
					MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample;
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = cencEncryptor.startEncryption();
					// Each NAL unit is preceded by a 4-byte big-endian length, which counts as
					// part of its subsample.
					int NALSizeLen = 4;
					while(true)
					{
						subSample = sampleAuxData.new MPEGDashSubSample();
						// The loop ends when no full length prefix remains. A new subsample object
						// is made before these checks, but it is added only once it has been
						// filled in.
						if (offset >= packetSize)
							break;
						if (offset+NALSizeLen > packetSize)
							break;
						int NALLen = BufferUtils.byteArrayToInt(packetData, offset, NALSizeLen);
						int cipherBlockSize = cencEncryptor.getBlockSize();
						// leading bytes of a slice NAL that stay in the clear
						int clearHeaderSize = 12;
						// This branch applies only when the stated NAL length is positive and the
						// whole NAL lies inside the packet; otherwise the else branch ends the
						// loop.
						if (NALLen > 0 && offset+NALLen+NALSizeLen <= packetSize)
						{
							// The low five bits of the first NAL byte are the H.264 NAL unit type;
							// types 1 and 5 are coded slices and are the only ones encrypted.
							switch(packetData[offset + NALSizeLen] & 0x1F)
							{
							case 1:
							case 5:
								// A slice no longer than the clear header plus one cipher block is
								// left entirely in the clear.
								if (NALSizeLen+NALLen <= clearHeaderSize + cipherBlockSize)
								{
									subSample.clearDataSize = NALSizeLen + NALLen;
									subSample.encryptedDataSize = 0;
									sampleFragmentList.addPacketFragment(new PacketFragment(packetData, offset, NALSizeLen + NALLen));
									offset += subSample.clearDataSize;
								}
								else
								{
									// Only whole cipher blocks are encrypted, and the clear part
									// takes the remainder. Example: NALLen 1001 with 16-byte
									// blocks gives a total of 1005; (1005 − 12) / 16 × 16 = 992
									// bytes are encrypted and 13 stay clear.
									subSample.encryptedDataSize = ((NALSizeLen + NALLen) - clearHeaderSize) / cipherBlockSize * cipherBlockSize;
									subSample.clearDataSize = (NALSizeLen + NALLen) - subSample.encryptedDataSize;
									sampleFragmentList.addPacketFragment(new PacketFragment(packetData, offset, subSample.clearDataSize));
									offset += subSample.clearDataSize;
									byte[] encDataBytes = cencEncryptor.encryptData(packetData, offset, subSample.encryptedDataSize);
									sampleFragmentList.addPacketFragment(new PacketFragment(encDataBytes, 0, subSample.encryptedDataSize));
									offset += subSample.encryptedDataSize;
								}
								break;
							// Parameter sets, SEI and all other non-slice NAL units pass through
							// entirely in the clear.
							default:
								subSample.clearDataSize = NALSizeLen+NALLen;
								subSample.encryptedDataSize = 0;
								sampleFragmentList.addPacketFragment(new PacketFragment(packetData, offset, subSample.clearDataSize));
								offset += subSample.clearDataSize;
								break;
							}
							sampleAuxData.subSamples.add(subSample);
						}
						else
						{
							// When a length is zero or points past the end of the packet, the rest
							// of the packet is described as one clear subsample and parsing stops.
							subSample.clearDataSize = packetSize-offset;
							subSample.encryptedDataSize = 0;
							sampleAuxData.subSamples.add(subSample);
							break;
						}
					}
					videoSampleAuxData.add(sampleAuxData);
				}
				else
				{
					// Without encryption the sample is the packet with the 5-byte FLV video tag
					// header removed.
					sampleFragmentList.addPacketFragment(new PacketFragment(packetData, tagHeaderSize, packetSize-tagHeaderSize));
				}

				// add the video packet
				MP4MediaPacket mp4Packet = new MP4MediaPacket();
				mp4Packet.setType(9);
				mp4Packet.getFragmentList().addPacketFragments(sampleFragmentList);
				mp4Packet.setTimecode(videoTimecode);
				mp4Packet.setCTTS(timecodeOffset);
				mp4Packet.setFrameType(samplePriority);

				if (samplePriority == 1)
					keyFrameCount++;
				// The first video sample sets the fragment's start time; the fragment size counts
				// only the sample bytes, without the FLV header.
				videoPendingFragment.frames.add(mp4Packet);
				videoPendingFragment.size += sampleFragmentList.size();
				if (videoPendingFragment.startTime == -1)
				{
					videoPendingFragment.startTime = videoTimecode;
					if (defaultLogging && verboseLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 3 * 53) + getContextStr() + Base64.getChars(300 / 93, "") + lchunkId + Base64.getChars(35 * 43, "") + timecode + Base64.getChars(10 - 21, "") + videoPendingFragment.startTime);
				}
				if (videoLastTimecode >= 0 && videoTimecode > videoTimecodeDelta)
					videoTimecodeDelta = videoTimecode - videoLastTimecode;
				videoLastTimecode = videoTimecode;
				videoCount++;
				// This byte count leaves out the tag header and feeds the video bitrate measured
				// at the end.
				videoBytes += packetSize - tagHeaderSize;
				continue;
			}

			if (pt == 8 && !FLVUtils.isAudioCodecConfig(packet))
			{
				// AAC payloads are preceded by the FLV sound-format byte and an AAC packet-type
				// byte; codecs 1 and 2 have only the sound-format byte.
				int audioCodecOffset = 2;
				if (FLVUtils.getAudioCodec(packet) == 2 || FLVUtils.getAudioCodec(packet) == 1)
					audioCodecOffset = 1;

				MP4MediaPacket mp4Packet = new MP4MediaPacket();
				mp4Packet.setType(8);
				mp4Packet.setTimecode(audioTimecode);
				mp4Packet.setFrameType(0);
				// Audio samples are encrypted as a whole after the header bytes, so their
				// auxiliary data has an IV but no subsamples.
				if (useCENC)
				{
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = cencEncryptor.startEncryption();
					byte[] encDataBytes = cencEncryptor.encryptData(packetData, audioCodecOffset, packetSize-audioCodecOffset);
					if (encDataBytes != null)
					{
						audioSampleAuxData.add(sampleAuxData);
					}
					mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(encDataBytes, 0, encDataBytes.length));
				}
				else
				{
					mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(packetData, audioCodecOffset, packetSize-audioCodecOffset));
				}

				audioPendingFragment.frames.add(mp4Packet);
				// The size comes from the MP4 packet, so it counts the bytes of the encrypted copy
				// when CENC is on.
				audioPendingFragment.size += mp4Packet.getSize();
				if (audioPendingFragment.startTime == -1)
				{
					audioPendingFragment.startTime = audioTimecode;
					if (defaultLogging && verboseLogging)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(32 + 63, "") + getContextStr() + JSON.endsWith("", 41 + 20) + lchunkId + Base64.getChars(-54 - -46, "") + timecode + JSON.endsWith("", 123 + 120) + audioPendingFragment.startTime);
				}
				// The gap between the last two audio timecodes is later added once to the last
				// timecode to estimate the end of the final frame.
				if (audioLastTimecode >= 0 && audioTimecode > audioLastTimecode)
					audioTimecodeDelta = audioTimecode - audioLastTimecode;
				audioLastTimecode = audioTimecode;
				audioCount++;
				audioBytes += packetSize - audioCodecOffset;
			}
		}

		int trackId = 1;

		MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();

		// A track that produced no sample bytes is left out of every fragment and init segment
		// below.
		boolean writeVideo = videoPendingFragment.size > 0;
		boolean writeAudio = audioPendingFragment.size > 0;

		if (defaultLogging && verboseLogging)
		{
			// Compares the audio and video start times in seconds, rounded to milliseconds, and
			// warns when they are more than 1.021 s apart.
			double maxDelta = Math.round(Math.abs((double)videoPendingFragment.startTime / timescale - (double)audioPendingFragment.startTime / audioTimescale) * 1000.0) / 1000.0;
			if (maxDelta > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 773 / 176) + getContextStr() + Base64.getChars(28 + 56, "") + lchunkId + Base64.getChars(-20 - -64, "") + maxDelta);
		}

		MP4FragmentWriterMedia videoMedia = null;
		if (writeVideo)
		{
			// When a gap was seen, the end of the video track is taken from tcLast instead of the
			// last sample. Example: tcLast 12000 with timecodeScale 1000 gives 12000 × 90000 /
			// 1000 = 1080000.
			if (videoTimecodeDelta >= 0)
				videoLastTimecode = tcLast * timescale / timecodeScale;
			videoPendingFragment.duration = videoLastTimecode - videoPendingFragment.startTime;

			if (defaultLogging && verboseLogging)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 43 * 61) + getContextStr() + JSON.endsWith("", 44 - -60) + lchunkId + Base64.getChars(-59 - 56, "") + videoPendingFragment.duration);

			videoMedia = new MP4FragmentWriterMedia();

			// The CENC info goes on the track only when encrypting; the box writers below choose
			// the encryption boxes from useCENC.
			videoMedia.cencInfo = useCENC ? cencInfo : null;
			videoMedia.sampleAuxData = videoSampleAuxData;

			videoMedia.packets = videoPendingFragment.frames;

			videoMedia.lastTimecode = videoLastTimecode;
			videoMedia.writeUUID = false;
			videoMedia.timescaleAdjust = 1;
			videoMedia.timescale = timescale;
			// The chunk id becomes the fragment sequence number; the cast keeps only the low 32
			// bits.
			videoMedia.sequenceNumber = (int) lchunkId;
			videoMedia.playReadySampleData = null;

			videoMedia.startTimecode = videoPendingFragment.startTime;
			videoMedia.duration = videoPendingFragment.duration;
			videoMedia.trunFlags = 2821;

			videoMedia.trackId = trackId++;
			videoMedia.trackType = 9;
			// Falls back to 7 when no video codec config was available.
			videoMedia.trackCodec = videoCodecId == -1 ? 7 : videoCodecId;
			videoMedia.trackTimescale = timescale;
			videoMedia.trackDuration = videoPendingFragment.duration;

			videoMedia.trackWidth = 0;
			videoMedia.trackHeight = 0;
			videoMedia.trackAVCCBytes = null;
			videoMedia.tfhdFlags = 58;
			if (useCENC)
				videoMedia.tfhdFlags |= 0x20000;

			videoMedia.tfhdSampleDescriptionIndex = 1;
			videoMedia.tfhdDefaultSampleDuration = 0;
			videoMedia.tfhdDefaultSampleSize = 0;
			videoMedia.tfhdDefaultSampleFlags = 0;

			videoMedia.mediaSize = videoPendingFragment.size;

			// Rebuilds the decoder config record from its parameter sets and reads the display
			// size from it. If any step returns null, the track keeps a width and height of 0.
			if (lcodecInfoVideo != null)
			{
				// rebuild the AVCC/HVCC record and read the display size from it
				byte[] codecCountBytes = lcodecInfoVideo.getCodecConfig();
				if (codecCountBytes != null)
				{
					switch(videoCodecId)
					{
					case 7:
						// For codec 7, the SPS and PPS lists are taken from the AVCC record and
						// written back out as a new AVCC record at the original profile level.
						H264CodecConfigParts ccp = H264Utils.breakApartAVCC(codecCountBytes, 0, codecCountBytes.length);

						if (ccp != null)
						{
							RTPPacketCodecConfigInfo avccInfo = new RTPPacketCodecConfigInfo();
							avccInfo.sps = ccp.sps;
							avccInfo.ppss = new ArrayList<>();
							avccInfo.ppss.addAll(ccp.ppss);
							byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(avccInfo, ccp.profileLevel);
							if (avccBytes != null)
							{
								videoMedia.trackAVCCBytes = avccBytes;
								H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
								if (codecConfigInfo != null)
								{
									int tw = 0;
									int th = 0;
									tw = codecConfigInfo.getDisplayWidth();
									th = codecConfigInfo.getDisplayHeight();
									videoMedia.trackWidth = tw;
									videoMedia.trackHeight = th;
								}
							}
						}
						break;
					case 12:
						// For codec 12, the VPS, SPS and PPS lists are taken from the HVCC record
						// and written into a new HVCC record.
						H265CodecConfigParts vcp = H265Utils.breakApartHVCC(codecCountBytes, 0, codecCountBytes.length);
						if (vcp != null)
						{
							RTPPacketCodecConfigInfo hvcc = new RTPPacketCodecConfigInfo();
							hvcc.vps = vcp.vps;
							hvcc.sps = vcp.sps;
							hvcc.ppss = new ArrayList<>();
							hvcc.ppss.addAll(vcp.ppss);
							byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(hvcc);
							if (hvccBytes != null)
							{
								videoMedia.trackHVCCBytes = hvccBytes;
								H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(videoMedia.trackHVCCBytes);
								if (codecConfigInfo != null)
								{
									int tw = 0;
									int th = 0;
									tw = codecConfigInfo.getDisplayWidth();
									th = codecConfigInfo.getDisplayHeight();
									videoMedia.trackWidth = tw;
									videoMedia.trackHeight = th;
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}

		MP4FragmentWriterMedia audioMedia = null;
		if (writeAudio)
		{
			// Adds the last observed gap so the duration covers the final frame as well.
			if (audioTimecodeDelta >= 0)
				audioLastTimecode += audioTimecodeDelta;
			audioPendingFragment.duration = audioLastTimecode - audioPendingFragment.startTime;
			if (defaultLogging && verboseLogging)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(24 + 79, "") + getContextStr() + JSON.endsWith("", 1500 / 220) + lchunkId + JSON.endsWith("", 775 / 160) + audioPendingFragment.duration);

			audioMedia = new MP4FragmentWriterMedia();
			audioMedia.cencInfo = useCENC ? cencInfo : null;
			audioMedia.sampleAuxData = audioSampleAuxData;

			audioMedia.packets = audioPendingFragment.frames;
			audioMedia.lastTimecode = audioLastTimecode;
			audioMedia.writeUUID = false;
			audioMedia.timescaleAdjust = 1;
			audioMedia.timescale = audioTimescale;
			audioMedia.sequenceNumber = (int) lchunkId;
			audioMedia.playReadySampleData = null;

			audioMedia.startTimecode = audioPendingFragment.startTime;
			audioMedia.duration = audioPendingFragment.duration;
			audioMedia.trunFlags = 769;

			audioMedia.trackId = trackId++;
			audioMedia.trackType = 8;
			// Falls back to 10 when no audio codec config was available.
			audioMedia.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
			audioMedia.trackTimescale = audioTimescale;
			audioMedia.trackAudioSampleRate = sampleRate;
			audioMedia.trackDuration = audioPendingFragment.duration;

			audioMedia.trackWidth = 0;
			audioMedia.trackHeight = 0;
			audioMedia.trackAVCCBytes = null;
			audioMedia.tfhdFlags = 58;
			if (useCENC)
				audioMedia.tfhdFlags |= 0x20000;
			audioMedia.tfhdSampleDescriptionIndex = 1;
			audioMedia.tfhdDefaultSampleDuration = 0;
			audioMedia.tfhdDefaultSampleSize = 0;
			audioMedia.tfhdDefaultSampleFlags = 0;

			audioMedia.mediaSize = audioPendingFragment.size;

			// Channel count and raw codec config come from the stored audio codec info, for the
			// init segment's sample description.
			if (lcodecInfoAudio != null)
			{
				audioMedia.trackAudioChannelCount = lcodecInfoAudio.getAudioChannels();

				byte[] itemBytes = lcodecInfoAudio.getCodecConfig();
				if (itemBytes != null)
					audioMedia.trackAudioCodecConfigBytes = itemBytes;
			}
		}

		// These brands serve the media fragments; they are replaced further down before the init
		// segments are written.
		if (writeAudio)
		{
			audioMedia.majorBrand = JSON.endsWith("", 41 * 45);
			audioMedia.compatibleBrands = new String[] { Base64.getChars(3 * 61, ""), Base64.getChars(12 + 124, "") };
		}

		if (writeVideo)
		{
			videoMedia.majorBrand = JSON.endsWith("", 95 + 74);
			videoMedia.compatibleBrands = new String[] { JSON.endsWith("", 15 * 15), JSON.endsWith("", -18 - 5) };
		}

		// media fragments: 0 = demuxed, 1 = audio only, 2 = video only
		for(int pt = 0; pt < 3; pt++)
		{
			PacketFragmentList destFragmentList = null;
			List<MP4FragmentWriterMedia> mediaList = null;
			MP4FragmentWriterMedia fragVideoMedia = null;
			MP4FragmentWriterMedia fragAudioMedia = null;
			// Track numbering starts at 1 in every pass, so the combined fragment numbers video 1
			// and audio 2, and each single-track fragment numbers its track 1.
			int mediaTrackId = 1;

			switch(pt)
			{
			case 0:
				if (!writeVideo && !writeAudio)
					continue;

				mediaList = new ArrayList<MP4FragmentWriterMedia>();

				if(writeVideo)
				{
					fragVideoMedia = videoMedia;
					videoMedia.trackId = mediaTrackId++;
					mediaList.add(videoMedia);
				}

				if(writeAudio)
				{
					fragAudioMedia = audioMedia;
					audioMedia.trackId = mediaTrackId++;
					mediaList.add(audioMedia);
				}

				destFragmentList = mediaFragmentList;
				break;
			case 1:
				if (!writeAudio)
					continue;
				fragVideoMedia = null;
				fragAudioMedia = audioMedia;
				audioMedia.trackId = mediaTrackId++;

				mediaList = new ArrayList<MP4FragmentWriterMedia>();
				mediaList.add(audioMedia);
				destFragmentList = audioFragmentList;

				break;
			case 2:
				if (!writeVideo)
					continue;
				fragVideoMedia = videoMedia;
				fragAudioMedia = null;

				videoMedia.trackId = mediaTrackId++;

				mediaList = new ArrayList<MP4FragmentWriterMedia>();
				mediaList.add(videoMedia);
				destFragmentList = videoFragmentList;

				break;
			default:
				break;
			}

			// Video is preferred as the track that supplies the movie-level values (mfhd, pssh)
			// when both are present.
			MP4FragmentWriterMedia firstMedia = fragVideoMedia != null ? fragVideoMedia : fragAudioMedia;

			// The writer computes the header size first, so the single byte array holds the styp,
			// sidx, moof and the start of the mdat box with no resizing.
			int headerSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(fragAudioMedia, fragVideoMedia);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(fragAudioMedia, fragVideoMedia);
			byte[] header = new byte[headerSize+moofHeaderSize];
			int offset = 0;
			offset = MP4FragmentWriter.writeAtomSTYP(header, offset, fragmentWriterContext, fragAudioMedia, fragVideoMedia);
			offset = MP4FragmentWriter.writeAtomSIDX(header, offset, fragmentWriterContext, fragAudioMedia, fragVideoMedia, moofHeaderSize);
			// The start of the moof is saved because the saio box below stores offsets relative to
			// it.
			int moofOffset = offset;
			offset = MP4FragmentWriter.writeStartMOOF(header, offset, fragmentWriterContext);
			offset = MP4FragmentWriter.writeAtomMFHD(header, offset, fragmentWriterContext, firstMedia);

			if (useCENC)
			{
				// One pssh box is written for each DRM system listed in the CENC info.
				for(ICencDRMInfo cencDRMInfo : (Collection<ICencDRMInfo>)(Collection)firstMedia.cencInfo.getDRMs().values())
					offset = MP4FragmentWriter.writeAtomPSSH(header, offset, fragmentWriterContext, firstMedia.cencInfo, cencDRMInfo);
			}

			// The first track's sample data begins just after the moof header; each later track's
			// begins after the samples of the tracks before it, in the same order as the samples
			// are appended below.
			long baseOffset = moofHeaderSize;
			for(MP4FragmentWriterMedia fragMedia : mediaList)
			{
				offset = MP4FragmentWriter.writeStartTRAF(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomTFHD(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomTFDT(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(header, offset, fragmentWriterContext, fragMedia, baseOffset);
				if (fragMedia.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(header, offset, fragmentWriterContext, fragMedia);

				if (useCENC)
				{
					offset = MP4FragmentWriter.writeAtomSAIZ(header, offset, fragmentWriterContext, fragMedia);
					// saio has to point at the senc data that follows it, so its own size is added
					// to find where that data will start.
					int saioOffset = offset + MP4FragmentWriter.getSAIOSize(fragMedia);
					offset = MP4FragmentWriter.writeAtomSAIO(header, offset, fragmentWriterContext, fragMedia, moofOffset, saioOffset);
					offset = MP4FragmentWriter.writeAtomSENC(header, offset, fragmentWriterContext, fragMedia);
					// The sample-group boxes are written only when the CENC info uses rotating
					// keys.
					if (fragMedia.cencInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(header, offset, fragmentWriterContext, fragMedia);
						offset = MP4FragmentWriter.writeAtomSGPD(header, offset, fragmentWriterContext, fragMedia);
					}
				}
				offset = MP4FragmentWriter.writeStopTRAF(header, offset, fragmentWriterContext);

				baseOffset += fragMedia.mediaSize;
			}

			offset = MP4FragmentWriter.writeStopMOOF(header, offset, fragmentWriterContext);
			// mdatSize starts from what writeStartMDAT returns and then grows by the length of
			// every sample fragment appended.
			int mdatSize = MP4FragmentWriter.writeStartMDAT(header, offset, fragmentWriterContext);

			// The header is the first fragment in the list, and the sample bytes follow it in the
			// order given by mediaList.
			destFragmentList.addPacketFragment(new PacketFragment(header, 0, header.length));

			// append the sample data of every track after the header
			for(MP4FragmentWriterMedia fragMedia : mediaList)
			{
				int numMediaPackets = fragMedia.packets.size();
				for(int i = 0; i < numMediaPackets; i++)
				{
					IMP4MediaPacket mp4Packet = fragMedia.packets.get(i);
					List<IPacketFragment> fragmentItems = mp4Packet.getFragmentList().getFragments();
					for(IPacketFragment item : fragmentItems)
					{
						destFragmentList.addPacketFragment(new PacketFragment(item.getBuffer(), item.getOffset(), item.getLen()));
						mdatSize += item.getLen();
					}
				}
			}

			// Called only after the loop above has added every sample length to mdatSize, so the
			// mdat size written into the header is complete.
			MP4FragmentWriter.writeStopMDAT(header, mdatSize, fragmentWriterContext);
		}


		// Brands for the init segments. Slot 0 depends on whether CENC is on, and slot 1 is
		// overwritten for each init variant below.
		if (writeAudio)
		{
			audioMedia.majorBrand = JSON.endsWith("", 23 * 9);
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands = new String[4];
			audioMedia.compatibleBrands[0] = useCENC ? Base64.getChars(21 * 55, "") : Base64.getChars(17 * 55, "");
			if (audioCodecId == 10)
				audioMedia.compatibleBrands[1] = JSON.endsWith("", 28 - 26);
			else if (audioCodecId == 1)
				audioMedia.compatibleBrands[1] = JSON.endsWith("", 111 - 38);
			audioMedia.compatibleBrands[2] = Base64.getChars(1140 / 214, "");
			audioMedia.compatibleBrands[3] = Base64.getChars(103 - 66, "");

			audioMedia.componentName = JSON.endsWith("", 753 / 171);
		}

		if (writeVideo)
		{
			videoMedia.majorBrand = Base64.getChars(114 - 19, "");
			videoMedia.compatibleBrands = new String[4];
			videoMedia.compatibleBrands[0] = useCENC ? Base64.getChars(228 / 73, "") : Base64.getChars(-55 - -15, "");
			videoMedia.compatibleBrands[1] = Base64.getChars(-66 - 46, "");
			videoMedia.compatibleBrands[2] = JSON.endsWith("", 1000 / 157);
			videoMedia.compatibleBrands[3] = JSON.endsWith("", 218 / 60);
			videoMedia.componentName = Base64.getChars(46 + 73, "");
		}

		MP4FragmentWriterMedia mediaInfo;
		long totalMediaDuration = 0;

		// init segments: 0 = demuxed, 1 = audio only, 2 = video only
		for(int pt = 0; pt < 3; pt++)
		{
			int headerSize = 0;
			List<MP4FragmentWriterMedia> mediaList = null;
			PacketFragmentList destFragmentList = null;
			String chunkName = "";
			MP4FragmentWriterMedia fragVideoMedia = null;
			MP4FragmentWriterMedia fragAudioMedia = null;
			// As in the fragment loop, numbering starts at 1 here and the value left after the
			// switch is the next free track id, which is passed to mvhd.
			int mediaTrackId = 1;

			switch(pt)
			{
			case 0:
				if (!writeVideo && !writeAudio)
					continue;

				mediaList = new ArrayList<MP4FragmentWriterMedia>();

				if(writeVideo)
				{
					videoMedia.trackId = mediaTrackId++;
					videoMedia.compatibleBrands[1] = JSON.endsWith("", 293 / 45);
					fragVideoMedia = videoMedia;
					mediaList.add(videoMedia);
				}

				if(writeAudio)
				{
					audioMedia.trackId = mediaTrackId++;
					audioMedia.compatibleBrands[1] = Base64.getChars(82 + 73, "");
					fragAudioMedia = audioMedia;
					mediaList.add(audioMedia);
				}

				destFragmentList = mediaInitList;
				// The size is computed from the full audio and video media, while the box writers
				// are given only the tracks in this variant.
				headerSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia, false);
				chunkName = JSON.endsWith("", 56 - -61);
				break;
			case 1:
				if (!writeAudio)
					continue;
				audioMedia.compatibleBrands[1] = JSON.endsWith("", 18 - 23);
				fragVideoMedia = null;
				fragAudioMedia = audioMedia;
				audioMedia.trackId = mediaTrackId++;

				mediaList = new ArrayList<MP4FragmentWriterMedia>();
				mediaList.add(audioMedia);

				destFragmentList = audioInitList;
				headerSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, null, false);
				chunkName = JSON.endsWith("", -20 - -18);
				break;
			case 2:
				if (!writeVideo)
					continue;
				videoMedia.compatibleBrands[1] = Base64.getChars(19 * 57, "");
				fragVideoMedia = videoMedia;
				fragAudioMedia = null;

				videoMedia.trackId = mediaTrackId++;
				mediaList = new ArrayList<MP4FragmentWriterMedia>();
				mediaList.add(videoMedia);

				headerSize = MP4FragmentWriter.getDashInitFileSize(null, videoMedia, false);
				destFragmentList = videoInitList;
				chunkName = Base64.getChars(63 - 52, "");
				break;
			default:
				break;
			}

			byte[] header = new byte[headerSize];
			int offset = 0;
			MP4FragmentWriterMedia firstMedia = fragVideoMedia != null ? fragVideoMedia : fragAudioMedia;
			offset = MP4FragmentWriter.writeAtomFTYP(header, offset, fragmentWriterContext, firstMedia);

			offset = MP4FragmentWriter.writeStartMOOV(header, offset, fragmentWriterContext);
			// mediaTrackId now holds one more than the last track id used in this init segment.
			offset = MP4FragmentWriter.writeAtomMVHD(header, offset, fragmentWriterContext, firstMedia, mediaTrackId);
			if (useCENC)
			{
				for(ICencDRMInfo cencDRMInfo : (Collection<ICencDRMInfo>)(Collection)firstMedia.cencInfo.getDRMs().values())
					offset = MP4FragmentWriter.writeAtomPSSH(header, offset, fragmentWriterContext, firstMedia.cencInfo, cencDRMInfo);
			}

			offset = MP4FragmentWriter.writeAtomIODS(header, offset, fragmentWriterContext, fragAudioMedia, fragVideoMedia);

			// One trex per track, so the player knows samples for these tracks arrive in movie
			// fragments.
			offset = MP4FragmentWriter.writeStartMVEX(header, offset, fragmentWriterContext);
			for(MP4FragmentWriterMedia fragMedia : mediaList)
				offset = MP4FragmentWriter.writeAtomTREX(header, offset, fragmentWriterContext, fragMedia);
			offset = MP4FragmentWriter.writeStopMVEX(header, offset, fragmentWriterContext);


			// Each track box carries its sample description, while its sample tables are written
			// empty because the samples live in the media fragments.
			for(MP4FragmentWriterMedia fragMedia : mediaList)
			{
				// startTrack
				offset = MP4FragmentWriter.writeStartTRAK(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomTKHD(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeStartMDIA(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomMDHD(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomHDLR(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeStartMINF(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeStartDINF(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomDREF(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeStopDINF(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeStartSTBL(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomSTSD(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(header, offset, fragmentWriterContext, fragMedia);
				offset = MP4FragmentWriter.writeStopSTBL(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeStopMINF(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeStopMDIA(header, offset, fragmentWriterContext);
				offset = MP4FragmentWriter.writeStopTRAK(header, offset, fragmentWriterContext);
			}

			MP4FragmentWriter.writeStopMOOV(header, offset, fragmentWriterContext);

			destFragmentList.addPacketFragment(new PacketFragment(header, 0, header.length));

			// Converts the fragment duration to milliseconds using video timing when video exists.
			// Example: 900000 ticks at 90000 gives 10000 ms.
			long duration = writeVideo ? videoPendingFragment.duration : audioPendingFragment.duration;
			if (duration > 0)
			{
				duration = (duration * 1000)/(writeVideo ? videoMedia.trackTimescale : audioMedia.trackTimescale);
			}

			// The combined variant's duration is used for the bitrate and frame-rate measurement
			// below.
			if (pt == 0)
				totalMediaDuration = duration;

			if (defaultLogging)
			{
				String sextra = JSON.endsWith("", -10 - -37);
				if (Base64.getChars(27 * 63, "").equals(chunkName))
					sextra = Base64.getChars(-34 - 3, "") + audioCount + "" + videoCount + "" + keyFrameCount;
				else if (JSON.endsWith("", 307 / 46).equals(chunkName))
					sextra = JSON.endsWith("", 27 * 57) + audioCount;
				else if (JSON.endsWith("", 60 - 23).equals(chunkName))
					sextra = Base64.getChars(62 + 35, "") + videoCount + "" + keyFrameCount;
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 39 * 43) + getContextStr() + JSON.endsWith("", 576 / 184) + lchunkId + JSON.endsWith("", 29 * 47) + chunkName + sextra + Base64.getChars(31 * 9, "") + duration);
			}

		}

		// Video timing is the reference when video exists; otherwise audio timing is used.
		mediaInfo = writeVideo ? videoMedia : audioMedia;

		dashMediaChunk.setTimescale(mediaInfo.timescale);
		dashMediaChunk.setTimecode(mediaInfo.startTimecode);
		dashMediaChunk.setDuration(mediaInfo.duration);

		if (writeVideo)
		{
			dashVideoChunk.setTimescale(videoMedia.timescale);
			dashVideoChunk.setTimecode(videoMedia.startTimecode);
			dashVideoChunk.setDuration(videoMedia.duration);
		}
		if (writeAudio)
		{
			dashAudioChunk.setTimescale(audioMedia.timescale);
			// Audio chunk times follow the reference track rescaled to the audio clock. Example: a
			// video start of 900000 at 90000 with audio at 48000 gives 480000.
			dashAudioChunk.setTimecode(mediaInfo.startTimecode * audioTimescale/mediaInfo.timescale);
			dashAudioChunk.setDuration(mediaInfo.duration * audioTimescale/mediaInfo.timescale);
		}

		synchronized(lock)
		{
			if (totalMediaDuration > 0)
			{
				// Example: 120000 audio bytes over a 10000 ms chunk give 120000 × 8 × 1000 / 10000
				// = 96000 bits per second.
				if (writeAudio && audioBitrate < 0 && audioCount > 0)
					audioBitrate = (int) (audioBytes * 8L * 1000L / totalMediaDuration);

				if (writeVideo)
				{
					if (videoCount > 0)
					{
						long tmpVideoBitrate = (int) (videoBytes * 8L * 1000L / totalMediaDuration);
						if (videoBitrate < 0)
							videoBitrate = tmpVideoBitrate;
					}
					if (frameRate < 0)
						frameRate = videoCount / (totalMediaDuration / 1000.0);
				}
			}

			MPEGDashChunkSet chunkSet = null;
			// Every chunk and init object built here goes into slot 0, whatever media mode later
			// reads it.
			chunkSet = chunkSets[0];

			if (writeAudio)
			{
				chunkSet.putAudioChunk(chunkKey, dashAudioChunk);
				chunkSet.audioInit = dashAudioInit;
			}

			if (writeVideo)
			{
				chunkSet.putVideoChunk(chunkKey, dashVideoChunk);
				chunkSet.videoInit = dashVideoInit;
			}

			// Trims the set to chunkRetainCount chunks right after the new one is added, while
			// still holding the lock.
			chunkSet.trim(chunkRetainCount);
		}
	}


	/**
	 * Media 0 maps to slot 1 when field is 0 and to slot 0 otherwise; media 1 maps to slot 2 and
	 * media 2 to slot 3; any other media value gives -1.
	 */
	private final int mapChunkSetIndex(int media, int field)
	{
		int result = -1;

		switch(media)
		{
		case 0 : 	result = field == 0 ? 1 : 0; break;
		case 1 :	result = 2;	break;
		case 2 : 	result = 3;	break;
		default: return result;
		}

		return result;
	}


	/**
	 * Uses field 2, so media 0 reads audio from slot 0; a negative or empty slot logs a warning
	 * and returns null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int media, long timecodeInMS)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 2);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getAudioChunkByTime(timecodeInMS);

			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(7 * 21, "") + getContextStr() + Base64.getChars(198 / 37, "") + timecodeInMS + JSON.endsWith("", 27 * 3));
			return null;
		}
	}

	/**
	 * Uses field 1, so media 0 reads video from slot 0; a negative or empty slot logs a warning
	 * and returns null.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int media, long timecodeInMS)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 1);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
			{
				return chunkSets[chunkSetIdx].getVideoChunkByTime(timecodeInMS);
			}
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(127 - 109, "") + getContextStr() + Base64.getChars(246 / 49, "") + timecodeInMS + JSON.endsWith("", 51 + 94));
			return null;
		}
	}


	/**
	 * Uses field 0, which for media 0 maps to slot 1 instead of slot 0.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int media, long timecodeInMS)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 0);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getMediaChunkByTime(timecodeInMS);

			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(3 * 35, "") + getContextStr() + Base64.getChars(7 * 23, "") + timecodeInMS + Base64.getChars(297 / 54, ""));
			return null;
		}
	}


	/**
	 * Same slot mapping as getAudioChunkByTime, but looks the chunk up by chunk id.
	 */
	public MPEGDashDashChunk getAudioChunk(int media, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 2);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getAudioChunk(chunkId);

			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 19 * 31) + getContextStr() + Base64.getChars(859 / 200, "") + chunkId + Base64.getChars(1108 / 165, ""));
			return null;
		}
	}

	/**
	 * Same slot mapping as getVideoChunkByTime, but looks the chunk up by chunk id.
	 */
	public MPEGDashDashChunk getVideoChunk(int media, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 1);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getVideoChunk(chunkId);

			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(479 / 102, "") + getContextStr() + JSON.endsWith("", -40 - -20) + chunkId + JSON.endsWith("", 1369 / 237));
			return null;
		}
	}

	/**
	 * Same slot mapping as getMediaChunkByTime, but looks the chunk up by chunk id.
	 */
	public MPEGDashDashChunk getMediaChunk(int media, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 0);
			if (chunkSetIdx < 0 || chunkSets[chunkSetIdx] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1208 / 214, "") + getContextStr() + JSON.endsWith("", 37 * 49) + chunkId + JSON.endsWith("", 63 - 55));
				return null;
			}
			return chunkSets[chunkSetIdx].getMediaChunk(chunkId);
		}
	}

	/**
	 * Returns the audio init segment that createChunkM4S stored for the newest chunk in the mapped
	 * slot.
	 */
	public MPEGDashDashChunk getAudioInit(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 2);

			if (chunkSetIdx < 0 || chunkSets[chunkSetIdx] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(3 + 62, "") + getContextStr() + Base64.getChars(31 - 17, ""));
				return null;
			}

			return chunkSets[chunkSetIdx].getAudioInit();
		}
	}

	/**
	 * Returns the video init segment that createChunkM4S stored for the newest chunk in the mapped
	 * slot.
	 */
	public MPEGDashDashChunk getVideoInit(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 1);

			if (chunkSetIdx < 0 || chunkSets[chunkSetIdx] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(3 * 19, "") + getContextStr() + JSON.endsWith("", 13 + 39));
				return null;
			}

			return chunkSets[chunkSetIdx].getVideoInit();
		}
	}

	public MPEGDashDashChunk getMediaInit(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 0);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getMediaInit();

			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 9 * 15) + getContextStr() + Base64.getChars(11 - 63, ""));
			return null;
		}
	}

	/**
	 * The MIME-type getters return null when the mapped slot is negative or empty; they log
	 * nothing.
	 */
	public String getVideoMimeType(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 1);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getVideoMimeType();

			return null;
		}
	}

	public String getAudioMimeType(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 2);
			if (chunkSetIdx < 0 || chunkSets[chunkSetIdx] == null)
				return null;

			return chunkSets[chunkSetIdx].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int media)
	{
		synchronized(lock)
		{
			int chunkSetIdx = mapChunkSetIndex(media, 0);
			if (chunkSetIdx >= 0 && chunkSets[chunkSetIdx] != null)
				return chunkSets[chunkSetIdx].getMediaMimeType();

			return null;
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount() {
		return playlistChunkCount;
	}

	/**
	 * Read without the lock; the value goes up in endChunk.
	 */
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * This getter and the ones below index chunkSets directly by the mode value, not through
	 * mapChunkSetIndex.
	 */
	public long getVideoChunkIdFirst(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getVideoChunkIDFirst();
		}
	}

	public long getAudioChunkIdFirst(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getAudioChunkIDFirst();
		}
	}

	public long getVideoChunkIdLast(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getVideoChunkIDLast();
		}
	}

	public long getAudioChunkIdLast(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getAudioChunkIDLast();
		}
	}

	public int getChunkCount(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getChunkCount();
		}
	}

	public int getChunkCountMedia(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getChunkCountMedia();
		}
	}

	public int getChunkCountVideo(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getChunkCountVideo();
		}
	}

	public int getChunkCountAudio(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return chunkSets[mediaDepacketizerMode].getChunkCountAudio();
		}
	}

	/**
	 * The mode argument is not used; one frame rate is measured for the whole stream.
	 */
	public double getFrameRate(int mediaDepacketizerMode)
	{
		synchronized(lock)
		{
			return frameRate;
		}
	}

	/**
	 * Fills a DASH index from the chunk set for the given mode. It copies bitrates, frame rate and
	 * codec info into the index and adds one index item per chunk, using video chunks when video
	 * is present and audio chunks otherwise. It does all of this under the lock, so the listed
	 * chunks cannot be trimmed while it reads them.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem mpegDashIndex, int mediaDepacketizerMode)
	{
		String mimeType = null;
		MPEGDashChunkSet chunkSet = null;
		MediaCodecInfoVideo lcodecInfoVideo = null;
		long videoFirstChunk = -1;
		Boolean hasVideo = false;
		MediaCodecInfoAudio lcodecInfoAudio = null;
		long audioFirstChunk = -1;
		Boolean hasAudio = false;
		long videoLastChunk = -1;
		long audioLastChunk = -1;

		synchronized (lock)
		{
			chunkSet = chunkSets[mediaDepacketizerMode];
			lcodecInfoVideo = codecInfoVideo;
			videoFirstChunk = chunkSet.getVideoChunkIDFirst();
			// A track is listed only if its codec info is known and the chunk set holds at least
			// one chunk for it.
			hasVideo = lcodecInfoVideo != null && videoFirstChunk != -1;

			lcodecInfoAudio = codecInfoAudio;
			audioFirstChunk = chunkSet.getAudioChunkIDFirst();
			hasAudio = lcodecInfoAudio != null && audioFirstChunk != -1;

			if (hasVideo)
			{
				// A bitrate already set on the index is kept; otherwise the measured one is used,
				// or 0 while nothing has been measured.
				if (mpegDashIndex.getBitrateVideo() <= 0)
					mpegDashIndex.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);

				mpegDashIndex.setFrameRate(frameRate);

				MediaCodecInfoVideo mpegDashIndexCivideo = mpegDashIndex.getCodecInfoVideo();
				// The codec info is deep-copied into the index's own object, so later codec
				// changes do not alter an index already built.
				mpegDashIndexCivideo.deepCopy(lcodecInfoVideo);
				long chunkRange = 0;

				// Limits the listing to the newest playlistChunkCount chunks. Example: first 3,
				// last 12 and a count of 5 give a range of 10, so the listing runs from 8 to 12.
				videoLastChunk = chunkSet.getVideoChunkIDLast();
				chunkRange = videoLastChunk - videoFirstChunk;
				chunkRange += 1;
				if (chunkRange > playlistChunkCount)
					videoFirstChunk = videoLastChunk - playlistChunkCount + 1;
				MPEGDashDashChunk dashChunk = null;
				IHTTPStreamerMPEGDashIndexItem indexItem;
				dashChunk = chunkSet.getVideoChunk(videoFirstChunk);
				// The index timescale and duration come from the first listed chunk, with the
				// duration converted to milliseconds.
				mpegDashIndex.setTimescaleVideo(dashChunk.getTimescale());

				long startTime = 0;
				long duration = 0;
				long endTime = 0;

				duration = dashChunk.getDuration();
				duration = duration * 1000 / dashChunk.getTimescale();

				mpegDashIndex.setDuration(duration);
				mpegDashIndex.setHeight(mpegDashIndexCivideo.getDisplayHeight());
				mpegDashIndex.setWidth(mpegDashIndexCivideo.getDisplayWidth());

				mimeType = Base64.getChars(204 / 38, "");
				// Each item's start and stop times are the chunk's timecode and end in
				// milliseconds; the loop assumes every chunk id in the range is still in the set.
				for (long chunkIndex = videoFirstChunk; chunkIndex <= videoLastChunk; chunkIndex++)
				{
					indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					indexItem.setIndex((int) chunkIndex);

					dashChunk = chunkSet.getVideoChunk(chunkIndex);
					startTime = dashChunk.getTimecode();
					startTime = startTime * 1000 / dashChunk.getTimescale();
					duration = dashChunk.getDuration();
					duration = duration * 1000 / dashChunk.getTimescale();
					endTime = startTime + duration;
					indexItem.setStartTimecode(startTime);
					indexItem.setStopTimecode(endTime);
					indexItem.setCreationDate(dashChunk.getCreationDate());
					mpegDashIndex.addIndexItem(indexItem);
					if (indexLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 21 * 41) + getContextStr() + Base64.getChars(1529 / 241, "") + chunkIndex + Base64.getChars(1070 / 199, "") + startTime + "" + duration + "" + (startTime + duration));
				}
			}

			if (hasAudio)
			{
				if (mpegDashIndex.getBitrateAudio() <= 0)
					mpegDashIndex.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);

				// A language value is filled in only when the index has none yet.
				if (mpegDashIndex.getAudioLang() == null)
					mpegDashIndex.setAudioLang(JSON.endsWith("", 1075 / 250));

				MediaCodecInfoAudio mpegDashIndexCiaudio = mpegDashIndex.getCodecInfoAudio();
				mpegDashIndexCiaudio.deepCopy(lcodecInfoAudio);
				long chunkRange = 0;

				audioLastChunk = chunkSet.getAudioChunkIDLast();
				chunkRange = audioLastChunk - audioFirstChunk;
				chunkRange += 1;
				if (chunkRange > playlistChunkCount)
					audioFirstChunk = audioLastChunk - playlistChunkCount + 1;
				MPEGDashDashChunk dashChunk = null;
				IHTTPStreamerMPEGDashIndexItem indexItem;
				dashChunk = chunkSet.getAudioChunk(audioFirstChunk);
				mpegDashIndex.setSampleRate(mpegDashIndexCiaudio.getAudioSampleFrequency());
				mpegDashIndex.setTimescaleAudio(chunkSet.getAudioChunk(audioFirstChunk).getTimescale());

				long startTime = 0;
				long duration = 0;
				long endTime = 0;

				// Audio chooses the MIME type only when video has not set one, with codec id 2
				// getting a different type from the others.
				if (mimeType == null)
					mimeType = mpegDashIndexCiaudio.getCodecId() == 2 ? Base64.getChars(86 + 32, "") : Base64.getChars(-15 - -31, "");

				// Audio chunks become index items only when there is no video; with video present,
				// the video items alone mark the chunk times.
				if (!hasVideo)
				{
					for (long chunkIndex = audioFirstChunk; chunkIndex <= audioLastChunk; chunkIndex++)
					{
						indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItem.setIndex((int) chunkIndex);

						dashChunk = chunkSet.getAudioChunk(chunkIndex);
						startTime = dashChunk.getTimecode();
						startTime = startTime * 1000 / dashChunk.getTimescale();
						duration = dashChunk.getDuration();
						duration = duration * 1000 / dashChunk.getTimescale();
						endTime = startTime + duration;
						indexItem.setStartTimecode(startTime);
						indexItem.setStopTimecode(endTime);
						indexItem.setCreationDate(dashChunk.getCreationDate());
						mpegDashIndex.addIndexItem(indexItem);
						if (indexLogging)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 33, "") + getContextStr() + JSON.endsWith("", 17 * 27) + chunkIndex + JSON.endsWith("", 72 - 52) + startTime + "" + duration + "" + (startTime + duration));
					}
				}
			}

			// The total bitrate is the sum of whatever audio and video bitrates the index now
			// holds, and the current CENC info goes with it.
			if (hasAudio || hasVideo)
			{
				mpegDashIndex.setBitrate(mpegDashIndex.getBitrateAudio() + mpegDashIndex.getBitrateVideo());
				mpegDashIndex.setMimeType(mimeType);
				mpegDashIndex.setEncInfo(cencInfo);
			}
		}
	}

}
