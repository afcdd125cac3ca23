package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

// the SEI messages of one H.264 frame; after changes, injectSEIMessages writes them back as one SEI NAL unit
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		// Only removal sets the flag; addMessage leaves it unchanged.
		modified = true;
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	// messages of a video packet (5 byte FLV video header, then NAL units with nalLen byte lengths); null if the packet holds no frame
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buf, int offset, int len, int nalLen)
	{
		if (buf == null || len <= 0)
			return null;
		H264SEIMessages ret = new H264SEIMessages();
		// Only SEI units are counted, so the ID is the unit's index among the frame's SEI units,
		// not among all its NAL units.
		int seiUnitID = 0;
		for (int[] nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			if ((buf[nal[0]] & 0x1F) == H264Utils.NALTYPE_SEI)
				extractSEIMessagesFromSEIUnit(ret, seiUnitID++, buf, nal[0], nal[1]);
		}
		return ret;
	}

	// parses the sei_message()s of one SEI NAL unit (with or without its NAL header byte)
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buf, int offset, int len)
	{
		// The mask 0x9F ignores nal_ref_idc, so an SEI header byte is stripped whatever its
		// reference bits.
		if (len > 0 && (buf[offset] & 0x9F) == H264Utils.NALTYPE_SEI)
		{
			offset++;
			len--;
		}
		// Messages point into this unescaped copy, not into buf, so their offsets are RBSP
		// positions.
		byte[] rbsp = H264Utils.nalUnescape(buf, offset, len);
		int pos = 0;
		// 0x80 is the rbsp trailing bits. A truncated type, size or payload ends the parse but
		// keeps the messages already read.
		while (pos < rbsp.length && (rbsp[pos] & 0xFF) != 0x80)
		{
			int payloadType = 0;
			// Type and size are each coded as a run of 0xFF bytes (255 each) plus a final byte;
			// 300 is coded as FF 2D.
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
			pos += payloadSize;
		}
	}

	// one SEI NAL unit (header byte included, emulation prevention applied) holding all messages
	private byte[] buildSEIUnit()
	{
		java.io.ByteArrayOutputStream rbsp = new java.io.ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int v = message.getPayloadType();
			for (; v >= 255; v -= 255)
				rbsp.write(0xFF);
			rbsp.write(v);
			v = message.getPayloadLen();
			for (; v >= 255; v -= 255)
				rbsp.write(0xFF);
			rbsp.write(v);
			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		// The trailing bits byte goes last, then the whole RBSP is escaped, and header byte 6
		// (nal_ref_idc 0) is put in front.
		rbsp.write(0x80);
		byte[] raw = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		byte[] ret = new byte[escaped.length + 1];
		ret[0] = H264Utils.NALTYPE_SEI;
		System.arraycopy(escaped, 0, ret, 1, escaped.length);
		return ret;
	}

	// the frame with its SEI NAL units replaced by one unit that holds these messages, placed before the first slice
	public PacketFragmentList injectSEIMessages(byte[] buf, int offset, int len, int nalLen)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// With no messages, every SEI unit of the frame is dropped and none is added.
		byte[] seiUnit = messages.isEmpty() ? null : buildSEIUnit();
		for (int[] nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			int type = buf[nal[0]] & 0x1F;
			if (type == H264Utils.NALTYPE_SEI)
				continue;
			// The new unit goes before the first slice or IDR unit; a frame with neither gets it
			// at the end.
			if (seiUnit != null && (type == H264Utils.NALTYPE_SLICE || type == H264Utils.NALTYPE_IDR))
			{
				ret.addPacketFragment(new PacketFragment(lengthField(seiUnit.length, nalLen), 0, nalLen));
				ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
				seiUnit = null;
			}
			// nal[0] - nalLen takes in the unit's own length field, which still sits just before
			// it in buf.
			ret.addPacketFragment(new PacketFragment(buf, nal[0] - nalLen, nal[1] + nalLen));
		}
		if (seiUnit != null)
		{
			ret.addPacketFragment(new PacketFragment(lengthField(seiUnit.length, nalLen), 0, nalLen));
			ret.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
		}
		return ret;
	}

	// writes the messages back into the video packet (its 5 byte FLV video header is kept)
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return;
		byte[] data = packet.getData();
		PacketFragmentList frame = injectSEIMessages(data, 5, packet.getSize() - 5, nalLen);
		byte[] body = frame.toByteArray();
		byte[] newData = new byte[5 + body.length];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(body, 0, newData, 5, body.length);
		packet.setDataBuffer(newData);
		// The packet now holds exactly these messages, so the flag is cleared.
		modified = false;
	}

	/**
	 * Writes a big-endian length of nalLen bytes; 300 with nalLen 4 is 00 00 01 2C.
	 */
	private static byte[] lengthField(int value, int nalLen)
	{
		byte[] ret = new byte[nalLen];
		for (int i = 0; i < nalLen; i++)
			ret[i] = (byte)(value >> (8 * (nalLen - 1 - i)));
		return ret;
	}
}
