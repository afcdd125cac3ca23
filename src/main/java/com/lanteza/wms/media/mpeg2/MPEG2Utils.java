/*
 * Parses MPEG-2 video carried in RTP packets by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads size, aspect, frame rate, profile and level into an
 * MPEG2CodecConfigInfo, and extractCodecBytes copies out the sequence header plus its following
 * extension. The formatPacket overloads classify pictures as I, B or other, and either split a
 * payload into one packet per picture with derived timecodes or keep it whole. debugPacket prints
 * the start codes it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Indexed by the 4-bit aspect code; a pair is read only when the index is below the table
	 * length, otherwise the aspect stays 0/0 and the display width equals the frame width.
	 */
	public static final int[][] ff_mpeg2_aspect =
		{// Aspect ratio numerator and denominator
		};

	public static final double ff_mpeg1_aspect[] =
		{ 0.0000, 1.0000, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015 };
		
	public static final int ff_frame_rate_tab[][] = 
		{ // Frame rate numerator and denominator
		};

	/**
	 * Parses the bits after each 00 00 01 B3 start code. The loop continues after a match, so a
	 * later sequence header overwrites fields from an earlier one. The bound packetLen - 5 keeps
	 * the four-byte comparison inside the buffer.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] packetBuf, int packetOffset, int packetLen)
	{
		MPEG2CodecConfigInfo codecConfigInfo = new MPEG2CodecConfigInfo();
		
		for (int i = 0; i < packetLen - 5; i++)
		{
			if (	packetBuf[i + packetOffset + 0] == (byte) 0x00 
					&&	packetBuf[i + packetOffset + 1] == (byte) 0x00 
					&&	packetBuf[i + packetOffset + 2] == (byte) 0x01 
					&&	packetBuf[i + packetOffset + 3] == (byte) 0xB3 )
			{
    			int readSize = packetLen - (i + 4);
    			if (readSize <= 0)
    				break;
    			byte[] readBuf = new byte[readSize];
    			System.arraycopy(packetBuf, i + packetOffset + 4, readBuf, 0, readBuf.length);
    			
    			BitReader bitReader = new BitReader(readBuf);
				codecConfigInfo.frameWidth = bitReader.getInt(12);
				codecConfigInfo.frameHeight = bitReader.getInt(12);
				codecConfigInfo.aspect_ratio_info = bitReader.getInt(4);
				if (codecConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					codecConfigInfo.aspect_num = ff_mpeg2_aspect[codecConfigInfo.aspect_ratio_info][0];
					codecConfigInfo.aspect_den = ff_mpeg2_aspect[codecConfigInfo.aspect_ratio_info][1];
				}
				codecConfigInfo.frame_rate_index = bitReader.getInt(4);
				if (codecConfigInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[codecConfigInfo.frame_rate_index][1] > 0)
					{
						codecConfigInfo.frameRate = (double) ff_frame_rate_tab[codecConfigInfo.frame_rate_index][0] / (double) ff_frame_rate_tab[codecConfigInfo.frame_rate_index][1];
					}
				}
				// skip bit rate, marker bit and vbv buffer size
				bitReader.skip(18 + 1 + 10);
				// Skips the constrained-parameters flag, leaving the reader on the two
				// quantizer-matrix load flags; each loaded matrix occupies 64 eight-bit values.
				bitReader.skip(1);
				int load_intra_quantizer_matrix = bitReader.getInt(1);
				if (load_intra_quantizer_matrix > 0)
					bitReader.skip(64 * 8);
				int load_non_intra_quantizer_matrix = bitReader.getInt(1);
				if (load_non_intra_quantizer_matrix > 0)
					bitReader.skip(64 * 8);
				if (bitReader.remaining() <= 0)
					break;
				// The next 32 bits should be an extension start code: the first 16 are discarded,
				// the second 16 must equal 0x01B5, and then a 4-bit id of 1 selects the sequence
				// extension.
				bitReader.getInt(16);
				if (bitReader.getInt(16) == 0x01b5 && bitReader.getInt(4) == 1)
				{
					codecConfigInfo.escx = bitReader.getInt(1);
					codecConfigInfo.profile = bitReader.getInt(3);
					codecConfigInfo.level = bitReader.getInt(4);
					codecConfigInfo.progressive = (bitReader.getInt(1) > 0);

					// skip chroma_format
					bitReader.skip(2);

					int width_ext = bitReader.getInt(2);
					if (width_ext > 0)
					{
						// The 2-bit size extensions become bits 12 and 13; for example, width 640
						// with width_ext 1 becomes 640 | 4096 = 4736.
						codecConfigInfo.frameWidth |= (width_ext << 12);
					}
					int height_ext = bitReader.getInt(2);
					if (height_ext > 0)
					{
						codecConfigInfo.frameHeight |= (height_ext << 12);
					}
					// skip bit rate ext
					bitReader.skip(12);
					// skip marker bit
					bitReader.skip(1);
					// skip vbv buffer size ext
					bitReader.skip(8);
					// skip low delay signalling
					bitReader.skip(1);
					// get frame rate fields
					codecConfigInfo.ext_frame_num = bitReader.getInt(2) + 1;
					codecConfigInfo.ext_frame_den = bitReader.getInt(5) + 1;
				}
			}
		}
		// Display height always equals frame height, and only the width is rescaled for a positive
		// aspect pair; for example, height 576 at 16/9 gives 576 * 16 / 9 = 1024.
		codecConfigInfo.displayWidth = codecConfigInfo.frameWidth;
		codecConfigInfo.displayHeight = codecConfigInfo.frameHeight;

		if (codecConfigInfo.aspect_num > 0 && codecConfigInfo.aspect_den > 0)
		{
			codecConfigInfo.displayWidth = codecConfigInfo.displayHeight * codecConfigInfo.aspect_num / codecConfigInfo.aspect_den;
		}

		return codecConfigInfo;
	}
	
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		packet.getSize();
		byte[] payload = packet.toArray();
		if (payload == null)
			return null;
		return extractCodecBytes(payload);
	}
	
	/**
	 * Each unit runs from one start code among 00, 01, AF and B0 to BF up to the next one or the
	 * payload end. A unit is kept if it is a sequence header (B3) or a B5 unit directly after a
	 * sequence header. For example, units B3, B5, B8 yield B3 and B5 concatenated, while B5, B8
	 * alone yield null.
	 */
	public static byte[] extractCodecBytes(byte[] payload)
	{
		if (payload == null)
			return null;
		
		int payloadLen = payload.length;
		
		boolean foundSequenceHeader = false;
		boolean lastPicHeader = false;
		int lastStartPos = -1;

		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		int totalBytes = 0;
		for (int i = 0; i < payloadLen - 5; i++)
		{
			if (	payload[i + 0] == (byte) 0x00 
					&&	payload[i + 1] == (byte) 0x00 
					&&	payload[i + 2] == (byte) 0x01 
					&& ((payload[i + 3] & 0xF0) == 0xB0 || (payload[i + 3] == (byte) 0x00 || payload[i + 3] == (byte) 0x01) || payload[i + 3] == (byte) 0xAF ))
			{
				if (lastStartPos >= 0)
				{
					if (	payload[lastStartPos + 0] == (byte) 0x00 
							&&	payload[lastStartPos + 1] == (byte) 0x00 
							&&	payload[lastStartPos + 2] == (byte) 0x01 
							&& (payload[lastStartPos + 3] == (byte) 0xB3 || payload[lastStartPos + 3] == (byte) 0xB5))
					{
						if (payload[lastStartPos + 3] == (byte) 0xB3)
						{
							foundSequenceHeader = true;
						}
						if (payload[lastStartPos + 3] == (byte) 0xB3 || lastPicHeader)
						{
							fragments.add(new PacketFragment(payload, lastStartPos, i - lastStartPos));
							totalBytes += (i - lastStartPos);
						}
						lastPicHeader = (payload[lastStartPos + 3] == (byte) 0xB3);
					}
					else
						lastPicHeader = false;
				}
				lastStartPos = i;
			}
		}
		
		// The last unit has no following start code, so it is closed against the payload end using
		// the same rules.
		if (lastStartPos >= 0)
		{
			if (	payload[lastStartPos + 0] == (byte) 0x00 
					&&	payload[lastStartPos + 1] == (byte) 0x00 
					&&	payload[lastStartPos + 2] == (byte) 0x01 
					&& (payload[lastStartPos + 3] == (byte) 0xB3 || payload[lastStartPos + 3] == (byte) 0xB5))
			{
				if (payload[lastStartPos + 3] == (byte) 0xB3)
				{
					foundSequenceHeader = true;
				}
				if (payload[lastStartPos + 3] == (byte) 0xB3 || lastPicHeader)
				{
					fragments.add(new PacketFragment(payload, lastStartPos, payloadLen - lastStartPos));
					totalBytes += (payloadLen - lastStartPos);
				}
			}
		}
		
		byte[] codecBytes = null;
		if (foundSequenceHeader && fragments.size() >= 1)
		{
			codecBytes = new byte[totalBytes];
			int pos = 0;
			for(PacketFragment fragment:fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), codecBytes, pos, fragment.getLen());
				pos += fragment.getLen();
			}
		}
		
		return codecBytes;
	}

	static long lastSeenTimecode = -1;
	
	/**
	 * Prints one line per mapped 32-bit code with its byte offset, skipping unmapped codes, then
	 * replaces a marker in the text with the frame type of the last picture header.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int payloadLen = packet.getSize();
		byte[] payload = packet.toArray();
		if (payload == null)
			return;
		
		Map<Long, String> codes = new HashMap<Long, String>();
		codes.put(new Long(0x000001b7), Base64.getChars(-27 - 59, ""));
		codes.put(new Long(0x000001b3), Base64.getChars(913 / 204, ""));
		codes.put(new Long(0x000001b8), JSON.endsWith("", 1390 / 254));
		codes.put(new Long(0x00000100), Base64.getChars(31 - 46, ""));
		codes.put(new Long(0x00000101), JSON.endsWith("", 268 / 68));
		codes.put(new Long(0x000001af), JSON.endsWith("", -45 - -54));
		codes.put(new Long(0x000001b5), Base64.getChars(292 / 63, ""));
		codes.put(new Long(0x000001b2), Base64.getChars(43 * 57, ""));
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars(88 + 107, "")+packet.getTimecode()+JSON.endsWith("", 92 + 78)+packet.getTimeoffset()+JSON.endsWith("", 31 * 39));
		int frameType = 2;
		for (int i = 0; i < payloadLen - 3; i++)
		{
			long code = BufferUtils.byteArrayToLong(payload, i, 4);
			String s = codes.get(new Long(code));
			if (s != null)
				sb.append(s+JSON.endsWith("", 87 + 50)+i+"\n");
			if (payload[i + 0] == (byte) 0x00 && payload[i + 1] == (byte) 0x00 && payload[i + 2] == (byte) 0x01 && payload[i + 3] == (byte) 0x00 )
			{
				// Skips the 10-bit temporal reference to read the 3-bit coding type: 1 gives frame
				// type 1, 3 or 4 give 3, and any other value leaves the type unchanged.
				BitReader bitReader = new BitReader(payload, i + 4, payload.length - (i + 4));
				bitReader.skip(10);
				int frameCodingType = bitReader.getInt(3);
				if (frameCodingType == 0x01)	//I-Frame:
					frameType = 1;
				else if (frameCodingType == 0x03)	// B-Frame:
					frameType = 3;
				else if (frameCodingType == 0x04)	// D-Frame:
					frameType = 3;
			}
		}
		sb.append(Base64.getChars(106 + 26, ""));

		String result = sb.toString();
		result = result.replace(JSON.endsWith("", 640 / 93), FLVUtils.frameTypeToString(frameType));
		System.out.println(result);
	}
	
	// Splits the payload into one packet per picture and assigns timecodes and offsets
	public static List<RTPPacket> formatPacket(RTPPacket packet, long lastKeyFrame)
	{
		// The list is empty when there is no payload or no picture start code; with exactly one
		// picture it holds only the input packet.
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		int payloadLen = packet.getSize();
		byte[] payload = packet.toArray();
		if (payload == null)
			return packets;
		
		int result_tc_num = 0;
		int result_tc_den = 0;

		int frameType = 2;
		int frameCount = 0;
		int lastUnitPos = 0;
		int sequenceHeaderPos = -1;
		
		boolean hasTopField = false;
		boolean hasBottomField = false;
		boolean hasFrame = false;

		// A start code's three bytes are each 0 or 1, and stepping by three lands on one of them,
		// so those bytes trigger a look-back of up to two bytes to the code's first byte.
		for (int i = 0; i < payloadLen - 3; i += 3)
		{
			if ((payload[i] & 0xFF) > 1)
				continue;
			
			boolean isFirstByte = false;
			for (int j = 0; j <= 2; j++)
			{
				if (i >= j && payload[i - j + 0] == (byte) 0x00 && payload[i - j + 1] == (byte) 0x00 && payload[i - j + 2] == (byte) 0x01)
				{
					isFirstByte = true;
					i -= j;
					break;
				}
			}
			if (!isFirstByte)
			{
				continue;
			}
			
			// sequence header
			if (payload[i + 0] == (byte) 0x00 && payload[i + 1] == (byte) 0x00 && payload[i + 2] == (byte) 0x01 && payload[i + 3] == (byte) 0xB3)
			{
				if (payloadLen - i >= 8)
				{
					// Byte 7 holds the aspect code in its high nibble and the frame-rate code in
					// its low nibble, after 24 bits of width and height.
					int frame_rate_index = payload[i + 7] & 0xF;
					if (frame_rate_index < ff_frame_rate_tab.length)
					{
						result_tc_num = ff_frame_rate_tab[frame_rate_index][0];
						result_tc_den = ff_frame_rate_tab[frame_rate_index][1];
					}
				}
				// This position is kept until the next emitted packet, which then starts here. For
				// example, a header at 0 and pictures at 20 and 900 give a first packet covering
				// bytes 0 to 899.
				sequenceHeaderPos = i;
			}
			
			// extension start code
			if (payload[i + 0] == (byte) 0x00 && payload[i + 1] == (byte) 0x00 && payload[i + 2] == (byte) 0x01 && payload[i + 3] == (byte) 0xB5)
			{
				byte extensionId = 0;
				if (payloadLen - i >= 5)
					extensionId = (byte) ((payload[i + 4] >> 4) & 0xF);
				if (extensionId == 1)		// sequence extension
				{
					if (payloadLen - i >= 6)
					{
						byte escape = (byte) ((payload[i + 4] >> 3) & 1);
						byte profile = (byte) (payload[i + 4] & 7);
						byte level = (byte) ((payload[i + 5] >> 4) & 0xF);
						byte progressive = (byte) ((payload[i + 5] >> 3) & 1);
					}
				}
				else if (extensionId == 8 && payloadLen - i >= 9)		// picture coding extension
				{
					int pos = 4;
					pos++;
					pos++;
					byte pictureStructure = (byte) (payload[i + pos] & 3);
					pos++;
					pos++;
					byte progressiveFrame = (byte) ((payload[i + pos] >> 7) & 1);
					if (pictureStructure == 1)
						hasTopField = true;
					else if (pictureStructure == 2)
						hasBottomField = true;
					else
						hasFrame = true;
				}
			}
			
			// picture start code
			if (payload[i + 0] == (byte) 0x00 && payload[i + 1] == (byte) 0x00 && payload[i + 2] == (byte) 0x01 && payload[i + 3] == (byte) 0x00)
			{
				int pictureFrameType = 2;
				if (payloadLen - i >= 6)
				{
					int frameCodingType = (payload[i + 5] >> 3) & 7;
					if (frameCodingType == 1)	// I-Frame
						pictureFrameType = 1;
					else if (frameCodingType == 3 || frameCodingType == 4)	// B-Frame or D-Frame
						pictureFrameType = 3;
				}
				
				// only one field of a field pair seen so far: keep it with the next picture
				if (!hasFrame && (!hasTopField && !hasBottomField || (!hasTopField || !hasBottomField))
						&& (hasFrame || hasTopField || hasBottomField))
				{
					continue;
				}
				
				// From the second picture on, each picture start emits a clone that carries the
				// previous picture's type and covers lastUnitPos up to this start code.
				if (++frameCount > 1)
				{
					RTPPacket videoPacket = packet.clone();
					if (sequenceHeaderPos >= 0)
						lastUnitPos = sequenceHeaderPos;
					sequenceHeaderPos = -1;
					videoPacket.setFrameType(frameType);
					videoPacket.clearFragments();
					videoPacket.addFragment(new PacketFragment(payload, lastUnitPos, i - lastUnitPos));
					packets.add(videoPacket);
				}
				hasFrame = false;
				hasTopField = false;
				hasBottomField = false;
				frameType = pictureFrameType;
				lastUnitPos = i;
			}
		}
		
		// A single picture keeps the original packet and its whole payload; with several pictures,
		// the tail from the last picture start to the payload end becomes the final clone.
		if (frameCount == 1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(payload, 0, payloadLen));
			packets.add(packet);
		}
		else if (frameCount > 1)
		{
			RTPPacket mediaPacket = packet.clone();
			mediaPacket.setFrameType(frameType);
			mediaPacket.clearFragments();
			mediaPacket.addFragment(new PacketFragment(payload, lastUnitPos, payloadLen - lastUnitPos));
			packets.add(mediaPacket);
			
			if (result_tc_den <= 0 || result_tc_num <= 0)
			{
				result_tc_num = 25;
				result_tc_den = 1;
			}
			
			int bframe = 0;
			// Walks backwards so bframe counts the B pictures that follow each other picture, and
			// packet 0 is not retimed. At 25/1 each index adds 40 ms: for I, P, B, B the B
			// pictures get offset 0, and the P picture gets timecode +40 and dts (1 + 2 + 1) * 40
			// = 160, an offset of 120.
			for(int i=packets.size()-1; i>=1; i--)
			{
				mediaPacket = packets.get(i);
				
				frameType = mediaPacket.getFrameType();
				
				long clock = (i * result_tc_den * 1000 / result_tc_num);
				long timecodeMillis = lastKeyFrame + clock;
				long dts = timecodeMillis;
				if (frameType == 3)
				{
					bframe++;
				}
				else
				{
					clock = ((i + (bframe > 0 ? bframe + 1 : 0)) * result_tc_den * 1000 / result_tc_num);
					dts = lastKeyFrame + clock;
					bframe = 0;
				}

				mediaPacket.setTimecodeMillis(timecodeMillis);
				mediaPacket.setTimeoffset(dts - timecodeMillis);
			}
		}
		
		return packets;
	}


	/**
	 * Keeps the whole payload as one fragment and types it from the first picture start code only:
	 * coding type 1 gives 1, 3 or 4 give 3, otherwise 2. Returns false only when there is no
	 * payload.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] videoconfigData)
	{
		boolean writtenData = false;
		int frameType = 2;
		int payloadLen = packet.getSize();
		byte[] payload = packet.toArray();
		if (payload == null)
			return false;

		for (int i = 0; i < payloadLen - 5; i++)
		{
			if (payload[i + 0] == (byte) 0x00 && payload[i + 1] == (byte) 0x00 && payload[i + 2] == (byte) 0x01 && payload[i + 3] == (byte) 0x00)
			{
				if ((payloadLen - i) >= 6)
				{
					int frameCodingType = (payload[i + 5] >> 3) & 0x7;
					if (frameCodingType == 0x01) //I-Frame:
						frameType = 1;
					else if (frameCodingType == 0x03) // B-Frame:
						frameType = 3;
					else if (frameCodingType == 0x04) // D-Frame:
						frameType = 3;
				}
				break;
			}
		}

		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(payload, 0, payloadLen));
		writtenData = true;

		return writtenData;
	}

}
