/*
 * Carries one step of a live Smooth stream, tagged by repeater type, and turns it into a versioned
 * byte record and back. serialize writes the fixed fields, then the message, then each optional
 * part behind a presence marker, either a boolean or a length of -1 for an absent byte block, and
 * deserialize reads them in the same order, so the two methods must change together. The sequence
 * is not part of the record; SmoothStreamingRepeaterList assigns it when storing a holder. On any
 * failure both methods log and return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// One step of a live Smooth stream handed from an origin to its edges (repeater):
// repeater types 1 start fragment, 2 media packet, 3 fragment header, 4 end fragment, 5 clear, 6 PlayReady key, 100 message
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Written as the first byte of each record; deserialize returns null without logging when the
	 * first byte differs.
	 */
	private static final int VERSION = 1;

	/**
	 * Starts at -1 and is not serialized, so a deserialized holder keeps -1 until a repeater list
	 * numbers it.
	 */
	private long sequence = -1;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = "";

	/**
	 * Example: a holder with an empty message and no optional parts takes 43 bytes: 30 for the
	 * fixed fields (1+1+4+8+8+8), 2 for the empty UTF string, three 1-byte flags and two 4-byte
	 * lengths of -1 for the absent media infos.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream oos = new DataOutputStream(out);
			oos.writeByte(VERSION);
			// Only the low 8 bits are written and deserialize reads them back as a signed byte, so
			// type survives the round trip only within -128 to 127.
			oos.writeByte(type);
			oos.writeInt(repeaterType);
			oos.writeLong(fragmentId);
			oos.writeLong(startTime);
			oos.writeLong(endTime);
			// writeUTF throws for text whose modified UTF-8 form exceeds 65535 bytes, which makes
			// serialize return null; a null message travels as empty and comes back as an empty
			// string.
			oos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);

			oos.writeBoolean(mediaPacket != null);
			if (mediaPacket != null)
			{
				oos.writeInt(mediaPacket.getType());
				oos.writeLong(mediaPacket.getTimecode());
				oos.writeInt(mediaPacket.getCTTS());
				oos.writeInt(mediaPacket.getFrameType());
				// Flattens the packet's fragment list into one block; deserialize rebuilds it as a
				// single fragment spanning that block.
				writeBytes(oos, mediaPacket.getFragmentList().toByteArray());
			}
			// A header without data counts as absent, so the receiving side gets no fragment
			// header at all.
			oos.writeBoolean(fragmentHeader != null && fragmentHeader.getHeaderData() != null);
			if (fragmentHeader != null && fragmentHeader.getHeaderData() != null)
			{
				PacketFragment header = fragmentHeader.getHeaderData();
				oos.writeInt(header.getLen());
				// Writes only the fragment's own slice of its backing buffer, after a plain length
				// that has no -1 marker.
				oos.write(header.getBuffer(), header.getOffset(), header.getLen());
			}
			writeBytes(oos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBytes(oos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			// Each key field goes through writeBytes, so a null key id, content key or seed
			// travels as length -1 and comes back null.
			oos.writeBoolean(playReadyKeyInfo != null);
			if (playReadyKeyInfo != null)
			{
				writeBytes(oos, playReadyKeyInfo.getKeyId());
				writeBytes(oos, playReadyKeyInfo.getContentKey());
				writeBytes(oos, playReadyKeyInfo.getSeed());
			}
			oos.flush();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize", e);
		}
		return null;
	}

	private static void writeBytes(DataOutputStream oos, byte[] bytes) throws java.io.IOException
	{
		oos.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			oos.write(bytes);
	}

	private static byte[] readBytes(DataInputStream ois) throws java.io.IOException
	{
		int len = ois.readInt();
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		ois.readFully(bytes);
		return bytes;
	}

	/**
	 * Reads only the given slice of buffer; a record cut short reaches end of stream, which is
	 * caught and ends in a logged null.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int length)
	{
		try
		{
			DataInputStream ois = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
			if (ois.readByte() != VERSION)
				return null;
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.type = ois.readByte();
			holder.repeaterType = ois.readInt();
			holder.fragmentId = ois.readLong();
			holder.startTime = ois.readLong();
			holder.endTime = ois.readLong();
			holder.repeaterMessage = ois.readUTF();

			if (ois.readBoolean())
			{
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(ois.readInt());
				mediaPacket.setTimecode(ois.readLong());
				mediaPacket.setCTTS(ois.readInt());
				mediaPacket.setFrameType(ois.readInt());
				byte[] data = readBytes(ois);
				PacketFragmentList fragmentList = new PacketFragmentList();
				// A data length of -1 leaves the packet with an empty fragment list rather than
				// none.
				if (data != null)
					fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
				mediaPacket.setFragmentList(fragmentList);
				holder.mediaPacket = mediaPacket;
			}
			if (ois.readBoolean())
			{
				byte[] header = new byte[ois.readInt()];
				ois.readFully(header);
				holder.fragmentHeader = new SmoothStreamingFragmentHeader();
				holder.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
			}
			byte[] audioInfo = readBytes(ois);
			if (audioInfo != null)
				holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
			byte[] videoInfo = readBytes(ois);
			if (videoInfo != null)
				holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
			if (ois.readBoolean())
			{
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setKeyId(readBytes(ois));
				keyInfo.setContentKey(readBytes(ois));
				keyInfo.setSeed(readBytes(ois));
				holder.playReadyKeyInfo = keyInfo;
			}
			return holder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize", e);
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
