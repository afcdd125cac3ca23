/*
 * Scans MPEG-4 part 2 bytes for start codes (00 00 01 and a code byte). decodeConfigBytes takes
 * profile and level from the sequence header and size, aspect and frame rate from the first video
 * object layer through a bit reader; extractCodecBytes cuts the configuration headers out of a
 * payload; formatPacket tags an RTP packet with its first VOP's frame type. No state is kept
 * between calls.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264Utils.RBSPReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 part 2 (ISO 14496-2) video: visual object sequence / video object layer headers and VOP frame types
public class MPEG4Utils
{
	/**
	 * Pixel aspect (numerator, denominator) by aspect_ratio_info 0 to 5; entry 0 is 0/1, so the
	 * width is not scaled.
	 */
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
	}

	// decodes the visual object sequence (profile and level) and video object layer headers found in the bytes
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + len;
		// The bound leaves room for the code byte and the byte after it, which the 0xB0 branch
		// reads.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xFF;
			if (code == 0xB0)
			{
				info.profile_and_level_indication = buf[i + 4] & 0xFF;
				// Example: indication 0xF5 gives profile 15, level 5.
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0F;
			}
			else if (code >= 0x20 && code <= 0x2F)
			{
				try
				{
					decodeVOL(info, new RBSPReader(buf, i + 4, end - (i + 4)));
				}
				catch (RuntimeException e)
				{
					// truncated header: keep what was read
				}
				// Only the first VOL is decoded, even when its parsing failed.
				break;
			}
		}
		// Only the width is scaled by the pixel aspect; example: 704 wide at 12/11 shows as 768.
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, RBSPReader r)
	{
		r.readBit(); // random_accessible_vol
		info.vo_type = (int)r.readBits(8);
		info.vo_ver_id = 1;
		if (r.readBit() != 0) // is_object_layer_identifier
		{
			info.vo_ver_id = (int)r.readBits(4);
			r.readBits(3);
		}
		info.aspect_ratio_info = (int)r.readBits(4);
		// Code 15 carries explicit 8-bit width and height; codes 6 to 14 set neither, so no
		// scaling follows.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = (int)r.readBits(8);
			info.aspect_ratio_info_den = (int)r.readBits(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = r.readBit();
		if (info.vol_control_parameters != 0)
		{
			r.readBits(3); // chroma_format, low_delay
			if (r.readBit() != 0) // vbv_parameters
				r.skipBits(79);
		}
		info.shape = (int)r.readBits(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			r.readBits(4);
		r.readBit(); // marker
		info.time_base_den = (int)r.readBits(16); // vop_time_increment_resolution
		r.readBit(); // marker
		info.fixed_vop_rate = r.readBit();
		if (info.fixed_vop_rate != 0)
		{
			int bits = 1;
			// Smallest bit count whose range reaches the resolution, at least 1: 30000 gives 15
			// bits.
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = (int)r.readBits(bits);
			// Resolution over increment, rounded to two decimals: 30000 over 1001 gives 29.97.
			if (info.time_base_num > 0)
				info.frameRate = (double)Math.round(info.time_base_den * 100.0 / info.time_base_num) / 100.0;
		}
		// Width and height are read only for rectangular shape 0.
		if (info.shape == 0)
		{
			r.readBit();
			info.frameWidth = (int)r.readBits(13);
			r.readBit();
			info.frameHeight = (int)r.readBits(13);
			r.readBit();
			info.progressive_frame = r.readBit() == 0 ? 1 : 0; // interlaced
		}
	}

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		return extractCodecBytes(packet.toArray());
	}

	// the configuration headers (visual object sequence, visual object, video object layer) before the first VOP or GOV; null if there is no VOL
	public static byte[] extractCodecBytes(byte[] payload)
	{
		if (payload == null)
			return null;
		int start = -1;
		int end = payload.length;
		boolean foundVOL = false;
		for (int i = 0; i + 3 < payload.length; i++)
		{
			if (!isStartCode(payload, i))
				continue;
			int code = payload[i + 3] & 0xFF;
			// A VOP (0xB6) or GOV (0xB3) ends the block only once a header has started; before
			// that it is skipped.
			if (code == 0xB6 || code == 0xB3)
			{
				if (start >= 0)
				{
					end = i;
					break;
				}
			}
			else if (code == 0xB0 || code == 0xB5 || code <= 0x2F)
			{
				// Video object codes up to 0x2F, the sequence header 0xB0 and visual object 0xB5
				// all belong to the block; the first one fixes start.
				if (start < 0)
					start = i;
				if (code >= 0x20 && code <= 0x2F)
					foundVOL = true;
			}
		}
		// With no closing VOP or GOV, the block runs to the payload's end.
		if (start < 0 || !foundVOL)
			return null;
		byte[] ret = new byte[end - start];
		System.arraycopy(payload, start, ret, 0, ret.length);
		return ret;
	}

	// sets the packet's frame type from its first VOP (I: 1, P or S: 2, B: 3) and makes its payload one fragment
	public static boolean formatPacket(RTPPacket packet, byte[] videoconfigData)
	{
		int payloadLen = packet.getSize();
		byte[] payload = packet.toArray();
		if (payload == null)
			return false;
		int frameType = 2;
		for (int i = 0; i + 4 < payloadLen; i++)
		{
			if (isStartCode(payload, i) && (payload[i + 3] & 0xFF) == 0xB6)
			{
				// vop_coding_type is the top two bits after the code; example: byte 0x80 gives 2,
				// frame type 3.
				int codingType = (payload[i + 4] >> 6) & 0x03;
				frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
				break;
			}
		}
		packet.setFrameType(frameType);
		// Old fragments are replaced by one fragment over the whole flattened payload.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(payload, 0, payloadLen));
		return true;
	}
}
