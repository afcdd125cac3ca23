package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One RTMP message: type (8 audio, 9 video, 18/15 data, 20/17 command, ...), message stream id (src), body
 * bytes (filled up to its size as chunks come in), timecode delta and absolute timecode, sequence number in
 * its stream, and extra data that travels with it.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = new byte[0];
	/**
	 * The count of body bytes filled so far, from 0 to size.
	 */
	private int level = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Resizes the body, keeping the bytes that fit.
	 */
	public void setSize(int size)
	{
		// Growing pads with zeros and shrinking drops the tail, with level clipped to fit. For
		// example, size 10 and level 10, then setSize(4), gives level 4. A negative size throws.
		byte[] newData = new byte[size];
		System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
		data = newData;
		this.size = size;
		level = Math.min(level, size);
	}

	/**
	 * This only ever shrinks the body. A larger size is ignored.
	 */
	public void truncatePacket(int size)
	{
		if (size < this.size)
			setSize(size);
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	/**
	 * The body: an array of exactly getSize() bytes.
	 */
	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The buffer shares the body array, so writes through it change the packet.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		// The array is taken as is, not copied, and the body counts as complete.
		this.data = data;
		this.size = data.length;
		this.level = size;
	}

	/**
	 * Takes a copy of the remaining bytes of the buffer (its position is left as it is) as the body.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] newData = new byte[buffer.remaining()];
		buffer.duplicate().get(newData);
		setDataBuffer(newData);
	}

	public int getFirstByte()
	{
		// The result is 0..255. An empty body answers 0, the same as a zero byte.
		return size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : 0;
	}

	/**
	 * Bytes still missing before the body is complete.
	 */
	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Appends up to len bytes (no more than are missing) to the body; answers the bytes still missing.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// The count is clipped to what is missing, so extra bytes are ignored. A len of 0 or less
		// copies nothing.
		int count = Math.min(len, size - level);
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, level, count);
			level += count;
		}
		return size - level;
	}

	/**
	 * Copies len bytes to the body at position pos (after a header written directly into getData());
	 * answers the bytes still missing.
	 */
	public int addDataEx(byte[] buffer, int offset, int pos, int len)
	{
		// Unlike addData this is not clipped: pos + len past size throws. level never goes down.
		System.arraycopy(buffer, offset, data, pos, len);
		level = Math.max(level, pos + len);
		return size - level;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		// Entries replace existing ones with the same key.
		this.extraData.putAll(extraData);
	}

	/**
	 * A copy of the extra data map (the values are shared), or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> extraDataClone()
	{
		// T is not checked here, so a wrong T fails only where a value is used.
		return (Map<String, T>)(Map<String, ?>)extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		// An empty map counts as none and answers null.
		if (extraData == null || extraData.isEmpty())
			return null;
		return new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	/**
	 * A copy of the packet that shares its body.
	 */
	@Override
	public AMFPacket clone()
	{
		return clone(false);
	}

	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		// Without copyData, both packets share one body until either calls setSize, which gives
		// that packet its own array.
		packet.data = copyData ? data.clone() : data;
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		// The map is copied, but its values are shared.
		if (extraData != null)
			packet.putAllExtraData(extraData);
		return packet;
	}

	/**
	 * The packet as bytes: type, src, timecode, absolute timecode, sequence number, size, body.
	 */
	public byte[] serializePacket()
	{
		try
		{
			// The header is 33 bytes: 1 type, 4 src, 8 timecode, 8 absolute timecode, 8 seq and 4
			// size.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 33);
			DataOutputStream out = new DataOutputStream(bytes);
			// Only the low 8 bits of type are kept, and they are read back unsigned, so types
			// outside 0..255 do not survive a round trip.
			out.writeByte(type);
			out.writeInt(src);
			out.writeLong(timecode);
			out.writeLong(absTimecode);
			out.writeLong(seq);
			out.writeInt(size);
			out.write(data, 0, size);
			return bytes.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.serializePacket: ", e);
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int type = in.readUnsignedByte();
			int src = in.readInt();
			long timecode = in.readLong();
			long absTimecode = in.readLong();
			long seq = in.readLong();
			// A negative size or short input throws, which is caught and answers null.
			AMFPacket packet = new AMFPacket(type, src, in.readInt());
			in.readFully(packet.data);
			// The body was read in full, so it is marked complete.
			packet.level = packet.size;
			packet.setTimecodes(timecode, absTimecode);
			packet.seq = seq;
			return packet;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.deserializePacket: ", e);
			return null;
		}
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " timecode:" + timecode + " absTimecode:" + absTimecode + "]";
	}
}
