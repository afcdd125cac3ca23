package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One media frame put back together from RTP (or MPEG-TS) payloads: its FLV type (8 audio, 9 video, 18 data), codec
 * id, frame type (video: 1 key, 2 inter; audio: the FLV sound flags), timecodes and payload fragments. write() hands
 * it to the live stream of the track with the FLV header bytes of its codec in front.
 */
public class RTPPacket implements Cloneable
{
	/**
	 * Defaults describe a video key frame. write() branches on type: 8 audio, 9 video, anything
	 * else data.
	 */
	private int type = 9;
	private int codec = 0;
	private int frameType = 1;
	private long timecode = 0;
	private long timecodeMillis = 0;
	private long timeoffset = 0;
	private int size = 0;
	private boolean debugLog = false;
	private boolean fixH264WrappingProblems = true;
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public RTPPacket()
	{
	}

	public RTPPacket(long timecode, long timeoffset)
	{
		this.timecode = timecode;
		this.timeoffset = timeoffset;
	}

	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		// size normally tracks the sum of the fragment lengths, but setSize and incSize change it
		// on their own. toArray and write use size, not the fragments.
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int len)
	{
		this.size += len;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/** The payload as one array of getSize() bytes. */
	public byte[] toArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Copies at most size bytes. If size exceeds the fragments' total, the tail of the
			// array stays zero.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, len);
			pos += len;
		}
		return ret;
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			RTPPacket ret = (RTPPacket) super.clone();
			// The new list lets either packet add or clear fragments alone, but both still share
			// the fragments' buffers.
			ret.fragments = new ArrayList<IPacketFragment>(fragments);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** SPS and PPS of this H.264 frame (4 byte NAL lengths), null if it carries none. */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		// toArray copies the whole payload on every call.
		return H264Utils.extractCodecConfigFromFrame(toArray(), 0, size, 4);
	}

	/** VPS, SPS and PPS of this H.265 frame (4 byte NAL lengths), null if it carries none. */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo info = H265Utils.extractCodecConfigFromFrame(toArray(), 0, size, 4);
		// Null unless the VPS, the SPS and the PPS list were all found.
		if (info == null || info.vps == null || info.sps == null || info.ppss == null)
			return null;
		return info;
	}

	public void h264StartCodesToLengths()
	{
		startCodesToLengths();
	}

	public void h265StartCodesToLengths()
	{
		startCodesToLengths();
	}

	/** Replaces the Annex B start codes of the payload by 4 byte NAL unit lengths. */
	private void startCodesToLengths()
	{
		byte[] data = toArray();
		// Each entry is {offset, length} of one NAL unit in data, as the copy below uses it. No
		// units found leaves the packet unchanged.
		List<int[]> nals = H264Utils.splitAnnexBNALUnits(data, 0, data.length);
		if (nals.isEmpty())
			return;
		int total = 0;
		for (int[] nal : nals)
			total += 4 + nal[1];
		byte[] out = new byte[total];
		int pos = 0;
		for (int[] nal : nals)
		{
			out[pos++] = (byte) ((nal[1] >> 24) & 0xff);
			out[pos++] = (byte) ((nal[1] >> 16) & 0xff);
			out[pos++] = (byte) ((nal[1] >> 8) & 0xff);
			out[pos++] = (byte) (nal[1] & 0xff);
			System.arraycopy(data, nal[0], out, pos, nal[1]);
			pos += nal[1];
		}
		// All fragments are replaced by one new buffer, and size becomes its length.
		clearFragments();
		addFragment(new PacketFragment(out, 0, out.length));
	}

	private static boolean startsWithStartCode(byte[] data)
	{
		// Matches a 3 byte (00 00 01) or 4 byte (00 00 00 01) start code.
		return data.length >= 4 && data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}

	/**
	 * Writes the frame into the track's live stream at the given (millisecond) timecode. H.264/H.265 frames that still
	 * carry start codes are converted to length prefixed NAL units first; their frame type comes from the NAL units.
	 * resetDropCount is accepted for the depacketizers' sake; this writer drops nothing.
	 */
	public void write(RTPTrack track, long timecode, boolean resetDropCount)
	{
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null || size <= 0)
			return;

		// Codec 7 is handled as H.264 and 12 as H.265, as the frame type choice below shows.
		boolean avc = type == 9 && (codec == 7 || codec == 12);
		if (avc && fixH264WrappingProblems)
		{
			IPacketFragment first = fragments.isEmpty() ? null : fragments.get(0);
			// Only the first 4 bytes of the first fragment decide whether the payload still has
			// start codes.
			if (first != null && first.getLen() >= 4)
			{
				byte[] head = new byte[4];
				System.arraycopy(first.getBuffer(), first.getOffset(), head, 0, 4);
				if (startsWithStartCode(head))
					startCodesToLengths();
			}
		}

		byte[] header = null;
		if (type == 8)
		{
			// AAC (codec 10) gets a second byte of 1, marking a raw frame rather than a sequence
			// header.
			if (codec == 10)
				header = new byte[] { (byte) ((codec << 4) | (frameType & 0x0f)), 1 };
			else
				header = new byte[] { (byte) ((codec << 4) | (frameType & 0x0f)) };
		}
		else if (type == 9)
		{
			if (avc)
			{
				byte[] data = toArray();
				// The frame type read from the NAL units replaces whatever setFrameType stored.
				if (codec == 7)
					frameType = H264Utils.extractFrameType(data, 0, data.length, 4);
				else
					frameType = extractH265FrameType(data);
				int cts = (int) timeoffset;
				// Five bytes: frame type and codec, packet type 1 (NAL units), then the 24 bit
				// composition offset. A timeoffset of 66 gives 00 00 42.
				header = new byte[] { (byte) ((frameType << 4) | codec), 1, (byte) ((cts >> 16) & 0xff), (byte) ((cts >> 8) & 0xff), (byte) (cts & 0xff) };
			}
			else
				header = new byte[] { (byte) ((frameType << 4) | (codec & 0x0f)) };
		}
		else
			header = new byte[0];

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write[" + track.getTrackId() + "]: type:" + type + " codec:" + codec + " frameType:" + frameType + " tc:" + timecode + " size:" + size + " " + DebugUtils.formatBytesShort(header, 0, header.length));

		// The declared size includes the header bytes written before the fragments.
		int packetSize = header.length + size;
		if (type == 8)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(packetSize);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		else if (type == 9)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(packetSize);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		else
		{
			// Data packets get no header bytes.
			stream.setDataTC(timecode, true);
			stream.setDataSize(packetSize);
			stream.startDataPacket();
			for (IPacketFragment fragment : fragments)
				stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
	}

	/** 1 if the H.265 frame holds an IRAP picture (NAL types 16 to 23), else 2. */
	private static int extractH265FrameType(byte[] data)
	{
		for (int[] nal : H264Utils.splitNALUnits(data, 0, data.length, 4))
		{
			// The H.265 NAL unit type is bits 1 to 6 of the first header byte.
			int nalType = (data[nal[0]] >> 1) & 0x3f;
			if (nalType >= 16 && nalType <= 23)
				return 1;
		}
		return 2;
	}
}
