/*
 * Parses AC-3 and E-AC-3 sync frame headers into AC3Frame objects. It builds from them the dac3 or
 * dec3 payload and box and a WAVEFORMATEX block, and reads a payload back into a frame. Decoders
 * return null on a missing sync word, a reserved code, or a frame longer than the bytes given.
 */
package com.lanteza.wms.media.ac3;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

public class AC3Utils
{
	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	/**
	 * Full-bandwidth channel count for each acmod; the LFE bit is added on top, so acmod 7 with
	 * lfeon 1 gives 6.
	 */
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};
	// ATSC A/52 table 5.18: bit rate (kbit/s) of each frmsizecod / 2
	private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

	// frame size in 16 bit words for frmsizecod and fscod (ATSC A/52 table 5.18)
	private static int ac3FrameWords(int frmsizecod, int fscod)
	{
		// Example: frmsizecod 8 is 64 kbit/s. That gives 128 words at 48 kHz, 192 at 32 kHz, and
		// 20480/147 = 139 words at 44.1 kHz, where an odd frmsizecod adds one word.
		int bitrate = BITRATES[frmsizecod >> 1];
		switch (fscod)
		{
		case 0:
			return 2 * bitrate;
		case 1:
			return (320 * bitrate / 147 + (frmsizecod & 1));
		default:
			return 3 * bitrate;
		}
	}

	private static long readBits64(byte[] buf, int offset)
	{
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (offset + i < buf.length ? buf[offset + i] & 0xFF : 0);
		return bits;
	}

	// decodes the AC-3 or E-AC-3 sync frame header at offset; null if there is no sync word or the header is invalid
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 8 || offset + 8 > buf.length)
			return null;
		if ((buf[offset] & 0xFF) != 0x0B || (buf[offset + 1] & 0xFF) != 0x77)
			return null;
		// bsid up to 10 is parsed as AC-3, 11 to 16 as E-AC-3, and anything higher is rejected.
		int bsid = (buf[offset + 5] >> 3) & 0x1F;
		AC3Frame frame = new AC3Frame();
		frame.bsid = bsid;
		if (bsid <= 10)
		{
			// syncinfo: syncword, crc1, then fscod and frmsizecod
			long bits = readBits64(buf, offset + 4);
			int fscod = (int)(bits >>> 62) & 0x03;
			int frmsizecod = (int)(bits >>> 56) & 0x3F;
			// fscod 3 is reserved, and the table holds 19 bit rates, so frmsizecod 38 or more has
			// no entry.
			if (fscod == 3 || frmsizecod >= 38)
				return null;
			frame.srCode = fscod;
			frame.frameSizeIndex = frmsizecod;
			frame.sampleRate = SAMPLE_RATES[fscod];
			frame.frameSize = ac3FrameWords(frmsizecod, fscod) * 2;
			frame.bitrate = BITRATES[frmsizecod >> 1];
			frame.bsmod = (int)(bits >>> 48) & 0x07;
			frame.acmod = (int)(bits >>> 45) & 0x07;
			// pos marks where the next field starts, and each optional two-bit field moves it
			// down. For acmod 7, cmixlev and surmixlev come first and lfeon sits at bit 40.
			int pos = 45;
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
			{
				pos -= 2;
				frame.cmixlev = (int)(bits >>> pos) & 0x03;
			}
			if ((frame.acmod & 0x04) != 0)
			{
				pos -= 2;
				frame.surmixlev = (int)(bits >>> pos) & 0x03;
			}
			if (frame.acmod == 2)
			{
				pos -= 2;
				frame.dsurmod = (int)(bits >>> pos) & 0x03;
			}
			pos -= 1;
			frame.lfeon = (int)(bits >>> pos) & 0x01;
			frame.samplesPerFrame = 1536;
			frame.numBlocks = 6;
		}
		else if (bsid <= 16)
		{
			frame.eac3 = true;
			long bits = readBits64(buf, offset + 2);
			frame.frameType = (int)(bits >>> 62) & 0x03;
			frame.substreamid = (int)(bits >>> 59) & 0x07;
			frame.frameSize = (((int)(bits >>> 48) & 0x7FF) + 1) * 2;
			int fscod = (int)(bits >>> 46) & 0x03;
			frame.srCode = fscod;
			// fscod 3 selects a reduced rate: fscod2 picks half of a table rate, and the frame
			// always has six blocks.
			if (fscod == 3)
			{
				frame.srCode2 = (int)(bits >>> 44) & 0x03;
				if (frame.srCode2 == 3)
					return null;
				frame.sampleRate = SAMPLE_RATES[frame.srCode2] / 2;
				frame.srShift = 1;
				frame.numblkscod = 3;
			}
			else
			{
				frame.sampleRate = SAMPLE_RATES[fscod];
				frame.numblkscod = (int)(bits >>> 44) & 0x03;
			}
			frame.numBlocks = EAC3_BLOCKS[frame.numblkscod];
			frame.acmod = (int)(bits >>> 41) & 0x07;
			frame.lfeon = (int)(bits >>> 40) & 0x01;
			frame.samplesPerFrame = 256 * frame.numBlocks;
			// Example: 1536 bytes at 48000 Hz with 1536 samples gives 1536·8·48000/1536/1000 = 384
			// kbit/s.
			frame.bitrate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000);
		}
		else
			return null;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		// A header whose frame would run past the len bytes given is rejected, even though the
		// header itself decoded.
		if (frame.frameSize > len)
			return null;
		return frame;
	}

	// the frames of an audio packet (1 byte FLV audio header first)
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		List<AC3Frame> ret = new ArrayList<AC3Frame>();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Starts after the one-byte audio header and stops at the first position that doesn't
		// decode, so bytes after it are not returned.
		int pos = 1;
		while (pos < size)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, size - pos);
			if (frame == null || frame.frameSize <= 0)
				break;
			ret.add(frame);
			pos += frame.frameSize;
		}
		return ret;
	}

	// AC3SpecificBox (dac3) or EC3SpecificBox (dec3) payload, ETSI TS 102 366 annex F
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		if (frame == null)
			return null;
		if (!frame.eac3)
		{
			// Packs 24 bits: fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, the bit rate code
			// (frmsizecod halved) 5, then 5 zero bits.
			int v = (frame.srCode << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frameSizeIndex >> 1) << 5);
			return new byte[] {(byte)(v >> 16), (byte)(v >> 8), (byte)v};
		}
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		frames.add(frame);
		return getCodecConfig(frames);
	}

	// EC3SpecificBox payload for the independent substreams of the frames
	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		if (frames == null || frames.isEmpty())
			return null;
		if (!frames.get(0).eac3)
			return getCodecConfig(frames.get(0));
		List<AC3Frame> independent = new ArrayList<AC3Frame>();
		int dataRate = 0;
		for (AC3Frame frame : frames)
		{
			// frameType 1 marks a dependent substream. At most eight independent substreams are
			// kept, using the first frame seen for each substreamid.
			if (frame.frameType != 1 && independent.size() < 8)
			{
				boolean seen = false;
				for (AC3Frame f : independent)
					seen |= f.substreamid == frame.substreamid;
				if (!seen)
					independent.add(frame);
			}
			// The data rate sums the bit rates of every frame passed in, dependent ones included.
			dataRate += frame.bitrate;
		}
		if (independent.isEmpty())
			independent.add(frames.get(0));
		byte[] ret = new byte[2 + 3 * independent.size()];
		// The top 13 bits hold the data rate and the low 3 bits the substream count minus one; 384
		// kbit/s with one substream gives 0x0C 0x00.
		int v = (dataRate << 3) | (independent.size() - 1);
		ret[0] = (byte)(v >> 8);
		ret[1] = (byte)v;
		int pos = 2;
		for (AC3Frame f : independent)
		{
			// Reduced-rate frames are written with fscod 3, and the third byte of each entry stays
			// zero.
			int fscod = f.srShift > 0 ? 3 : f.srCode;
			ret[pos++] = (byte)((fscod << 6) | (f.bsid << 1));
			ret[pos++] = (byte)((f.bsmod << 4) | (f.acmod << 1) | f.lfeon);
			ret[pos++] = 0;
		}
		return ret;
	}

	// E-AC-3 configs are dec3 payloads: 2 + 3 * n bytes with bsid 16 in the first substream; dac3 payloads are 3 bytes
	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// Decides by length alone. A 3-byte dac3 payload is below the 5-byte minimum, and n
		// substreams need 2 + 3·n bytes.
		if (codecConfig == null || codecConfig.length < 5)
			return false;
		int numInd = (codecConfig[1] & 0x07) + 1;
		return codecConfig.length >= 2 + 3 * numInd;
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length < 3)
			return null;
		AC3Frame frame = new AC3Frame();
		if (isCodecConfigEAC3(codecConfig))
		{
			frame.eac3 = true;
			frame.bitrate = ((codecConfig[0] & 0xFF) << 5) | ((codecConfig[1] & 0xFF) >> 3);
			int fscod = (codecConfig[2] >> 6) & 0x03;
			// A stored fscod of 3 reads back as 24000 Hz, and samplesPerFrame is set to 1536
			// whatever the block count.
			frame.sampleRate = fscod < 3 ? SAMPLE_RATES[fscod] : 24000;
			frame.bsid = (codecConfig[2] >> 1) & 0x1F;
			frame.bsmod = (codecConfig[3] >> 4) & 0x07;
			frame.acmod = (codecConfig[3] >> 1) & 0x07;
			frame.lfeon = codecConfig[3] & 0x01;
			frame.samplesPerFrame = 1536;
		}
		else
		{
			int v = ((codecConfig[0] & 0xFF) << 16) | ((codecConfig[1] & 0xFF) << 8) | (codecConfig[2] & 0xFF);
			frame.srCode = (v >> 22) & 0x03;
			frame.sampleRate = frame.srCode < 3 ? SAMPLE_RATES[frame.srCode] : 0;
			frame.bsid = (v >> 17) & 0x1F;
			frame.bsmod = (v >> 14) & 0x07;
			frame.acmod = (v >> 11) & 0x07;
			frame.lfeon = (v >> 10) & 0x01;
			int bitRateCode = (v >> 5) & 0x1F;
			frame.bitrate = bitRateCode < BITRATES.length ? BITRATES[bitRateCode] : 0;
		}
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	// the dac3 or dec3 box: 32 bit size, type, payload
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		byte[] payload = getCodecConfig(frame);
		if (payload == null)
			return null;
		byte[] ret = new byte[8 + payload.length];
		int size = ret.length;
		ret[0] = (byte)(size >> 24);
		ret[1] = (byte)(size >> 16);
		ret[2] = (byte)(size >> 8);
		ret[3] = (byte)size;
		byte[] type = (frame.eac3 ? "dec3" : "dac3").getBytes();
		System.arraycopy(type, 0, ret, 4, 4);
		System.arraycopy(payload, 0, ret, 8, payload.length);
		return ret;
	}

	// WAVEFORMATEX (little endian; tag 0x2000 AC-3, 0xFFFE with the box appended for E-AC-3) as Smooth Streaming CodecPrivateData
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		int extra = box != null ? box.length : 0;
		byte[] ret = new byte[18 + extra];
		int tag = frame.eac3 ? 0xFFFE : 0x2000;
		putLE(ret, 0, tag, 2);
		putLE(ret, 2, frame.channels, 2);
		putLE(ret, 4, frame.sampleRate, 4);
		// The byte rate is kbit/s times 125, so 384 gives 48000; the block alignment is the frame
		// size in bytes.
		putLE(ret, 8, frame.bitrate * 1000 / 8, 4);
		putLE(ret, 12, frame.frameSize, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, extra, 2);
		if (extra > 0)
			System.arraycopy(box, 0, ret, 18, extra);
		return ret;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)(value >> (8 * i));
	}

	// DVB AudioPurposeCS term of the bit stream mode: 1 visual impaired (bsmod 2), 2 hearing impaired (bsmod 3), 6 main programme
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		if (frame == null)
			return 0;
		if (frame.audioPurposeCSTermID > 0)
			return frame.audioPurposeCSTermID;
		switch (frame.bsmod)
		{
		case 2:
			return 1;
		case 3:
			return 2;
		case 0:
			return 6;
		default:
			return 0;
		}
	}
}
