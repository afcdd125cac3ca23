/*
 * Parses and rebuilds H.264 bitstream structures: NAL units framed by length fields or by start
 * codes, emulation prevention bytes, AVCDecoderConfigurationRecords and sequence parameter sets.
 * Most frame helpers start from splitNALUnits or splitAnnexBNALUnits, whose {offset, length} pairs
 * index into the caller's buffer. SPS decoding first strips emulation prevention with nalUnescape,
 * then reads syntax fields bit by bit with RBSPReader into an H264CodecConfigInfo that postParse
 * finishes. All methods are static, and the only state is constant tables.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264Utils
{
	/**
	 * NAL unit types as the low five bits of the first NAL byte; every type test in this class
	 * masks with 0x1F before comparing.
	 */
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * Membership lists read only by isValidProfile and isValidLevel, which scan them linearly.
	 */
	private static final int[] VALID_PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 134, 135, 138, 139, 144, 244};
	private static final int[] VALID_LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62};
	// H.264 table A-1: level_idc, max macroblocks per second, max frame size in macroblocks, max video bit rate (kbit/s, baseline/main)
	private static final int[][] LEVEL_LIMITS = {
		{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000},
		{30, 40500, 1620, 10000}, {31, 108000, 3600, 14000}, {32, 216000, 5120, 20000},
		{40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000},
		{50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000},
		{60, 4177920, 139264, 240000}, {61, 8355840, 139264, 480000}, {62, 16711680, 139264, 800000}};

	// reads bits of an RBSP (emulation prevention bytes already removed), with Exp-Golomb codes
	public static class RBSPReader
	{
		/**
		 * end is an exclusive byte index, while pos counts bits from the start of buf, so the byte
		 * is pos >> 3 and the bit within it is pos & 7, most significant bit first.
		 */
		private final byte[] buf;
		private final int end;
		private long pos;

		public RBSPReader(byte[] buf, int offset, int len)
		{
			this.buf = buf;
			this.end = offset + len;
			// The start bit is the byte offset times 8, computed in long so large offsets cannot
			// overflow.
			this.pos = (long)offset * 8;
		}

		public int readBit()
		{
			int byteIdx = (int)(pos >> 3);
			// Only reads are bounds checked; skipBits can move pos past end, and the next readBit
			// then throws here.
			if (byteIdx >= end)
				throw new ArrayIndexOutOfBoundsException("RBSP read past end");
			int bit = (buf[byteIdx] >> (7 - (int)(pos & 7))) & 1;
			pos++;
			return bit;
		}

		/**
		 * Bits are gathered most significant first, and count 0 returns 0; callers in this
		 * document read at most 32 bits at once.
		 */
		public long readBits(int count)
		{
			long ret = 0;
			for (int i = 0; i < count; i++)
				ret = (ret << 1) | readBit();
			return ret;
		}

		public int readUE()
		{
			// Exp-Golomb: count the zero bits up to the first 1, then read that many more bits.
			// Example: 00111 gives zeros 2 and suffix 3, so (1 << 2) - 1 + 3 = 6; a lone 1 gives
			// 0.
			int zeros = 0;
			while (readBit() == 0)
			{
				zeros++;
				// More than 31 leading zeros cannot fit the int result, so an
				// IllegalArgumentException is thrown, which decodeSPS catches like a truncated
				// stream.
				if (zeros > 31)
					throw new IllegalArgumentException("bad Exp-Golomb code");
			}
			return (int)((1L << zeros) - 1 + readBits(zeros));
		}

		public int readSE()
		{
			int v = readUE();
			// Maps codeNum to a signed value with alternating sign: 0 -> 0, 1 -> 1, 2 -> -1, 3 ->
			// 2, 4 -> -2.
			return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
		}

		public void skipBits(int count)
		{
			pos += count;
		}

		public boolean hasMoreData()
		{
			// True while pos is inside any byte below end, even when only some of that byte's bits
			// remain unread.
			return (pos >> 3) < end;
		}
	}

	// removes emulation prevention bytes (00 00 03 -> 00 00)
	public static byte[] nalUnescape(byte[] buf, int offset, int len)
	{
		// Removing bytes never grows the data, so len bytes suffice; the array is trimmed only
		// when at least one 03 was dropped. Example: 00 00 03 01 becomes 00 00 01.
		byte[] out = new byte[len];
		int outLen = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buf[i] & 0xFF;
			// The zero count restarts after a dropped 03, so in 00 00 03 00 00 03 both 03 bytes
			// go, and the byte right after a dropped 03 is kept as it is.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out[outLen++] = (byte)b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		if (outLen == len)
			return out;
		byte[] ret = new byte[outLen];
		System.arraycopy(out, 0, ret, 0, outLen);
		return ret;
	}

	/**
	 * Same scan as nalEscape, but it only reports whether some 00 00 is followed by a byte of 03
	 * or less, stopping at the first such place.
	 */
	public static boolean needsNALEscape(byte[] buf, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buf[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return false;
	}

	// inserts emulation prevention bytes where 00 00 is followed by 00, 01, 02 or 03
	public static byte[] nalEscape(byte[] buf, int offset, int len)
	{
		// Each inserted 03 restarts the zero count, which the current byte can raise to at most 1,
		// so after the first insertion further ones come at most every second input byte; len +
		// len / 2 + 1 covers that. Example: 00 00 01 becomes 00 00 03 01.
		byte[] out = new byte[len + len / 2 + 1];
		int outLen = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buf[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
			{
				out[outLen++] = 3;
				zeros = 0;
			}
			out[outLen++] = (byte)b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		byte[] ret = new byte[outLen];
		System.arraycopy(out, 0, ret, 0, outLen);
		return ret;
	}

	// splits length prefixed NAL units: each entry is {offset, length} of the unit without its length field
	public static List<int[]> splitNALUnits(byte[] buf, int offset, int len, int nalLen)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int pos = offset;
		int end = offset + len;
		// Stops at the first length field that does not fit, reads as zero or negative (a 4 byte
		// field with its top bit set), or reaches past end, returning the units found so far
		// without an error. Example: nalLen 4 and bytes 00 00 00 02 65 88 give one entry {offset +
		// 4, 2}.
		while (pos + nalLen <= end)
		{
			int size = 0;
			for (int i = 0; i < nalLen; i++)
				size = (size << 8) | (buf[pos + i] & 0xFF);
			pos += nalLen;
			if (size <= 0 || pos + size > end)
				break;
			ret.add(new int[] {pos, size});
			pos += size;
		}
		return ret;
	}

	// splits Annex B (start code delimited) NAL units: each entry is {offset, length}
	public static List<int[]> splitAnnexBNALUnits(byte[] buf, int offset, int len)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		int start = -1;
		int i = offset;
		// Scans for 00 00 01; bytes before the first start code are dropped, and each unit ends
		// where the next start code begins.
		while (i + 2 < end)
		{
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)
			{
				if (start >= 0)
				{
					int nalEnd = i;
					// Trailing zero bytes are trimmed, so the leading 00 of a four byte start code
					// and any zero padding stay out of the previous unit; units made only of zeros
					// are skipped.
					while (nalEnd > start && buf[nalEnd - 1] == 0)
						nalEnd--;
					if (nalEnd > start)
						ret.add(new int[] {start, nalEnd - start});
				}
				i += 3;
				start = i;
			}
			else
				i++;
		}
		// The last unit runs to end untrimmed, since no start code follows it.
		if (start >= 0 && start < end)
			ret.add(new int[] {start, end - start});
		return ret;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buf)
	{
		return buf == null ? null : decodeAVCC(buf, 0, buf.length);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buf, int offset)
	{
		// len defaults to the rest of the array after offset.
		return buf == null ? null : decodeAVCC(buf, offset, buf.length - offset);
	}

	// decodes an AVCDecoderConfigurationRecord (ISO 14496-15) and the first SPS in it
	public static H264CodecConfigInfo decodeAVCC(byte[] buf, int offset, int len)
	{
		H264CodecConfigParts parts = breakApartAVCC(buf, offset, len);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		// Only the first SPS is decoded; breakApartAVCC has already checked len >= 7, so byte
		// offset + 4 is in range, and its low two bits give the length size minus one, e.g. 0xFF
		// gives 4.
		if (info != null)
			info.nalUnitLen = (buf[offset + 4] & 0x03) + 1;
		return info;
	}

	// decodes a sequence parameter set NAL unit (with its one byte NAL header)
	public static H264CodecConfigInfo decodeSPS(byte[] buf, int offset, int len)
	{
		// At least the header byte plus the profile, compatibility and level bytes are needed, and
		// the low five bits of the first byte must say SPS.
		if (len < 4 || (buf[offset] & 0x1F) != NALTYPE_SPS)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			// Skips the one byte NAL header and removes emulation prevention bytes, so the reader
			// sees the raw syntax bits.
			byte[] rbsp = nalUnescape(buf, offset + 1, len - 1);
			RBSPReader r = new RBSPReader(rbsp, 0, rbsp.length);
			info.profileIDC = (int)r.readBits(8);
			info.profileCompatibility = (int)r.readBits(8);
			info.levelIDC = (int)r.readBits(8);
			r.readUE(); // seq_parameter_set_id
			int p = info.profileIDC;
			// Only these profile_idc values carry chroma format, bit depth and scaling matrix
			// fields; for all others parsing goes straight on to log2_max_frame_num.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = r.readUE();
				if (info.chromaFormatIDC == 3)
					r.readBit(); // separate_colour_plane_flag
				r.readUE(); // bit_depth_luma_minus8
				r.readUE(); // bit_depth_chroma_minus8
				r.readBit(); // qpprime_y_zero_transform_bypass_flag
				if (r.readBit() == 1) // seq_scaling_matrix_present_flag
				{
					// Chroma format 3 has 12 scaling lists instead of 8; the first 6 have 16
					// entries (4x4), the rest 64 (8x8).
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (r.readBit() == 1)
							skipScalingList(r, i < 6 ? 16 : 64);
					}
				}
			}
			r.readUE(); // log2_max_frame_num_minus4
			int pocType = r.readUE();
			// Picture order count types 0 and 1 carry extra fields that must be consumed; type 2
			// carries none.
			if (pocType == 0)
				r.readUE(); // log2_max_pic_order_cnt_lsb_minus4
			else if (pocType == 1)
			{
				r.readBit(); // delta_pic_order_always_zero_flag
				r.readSE(); // offset_for_non_ref_pic
				r.readSE(); // offset_for_top_to_bottom_field
				// The loop bound comes from the stream; reading past the data throws, and because
				// no width has been read yet, the catch then returns null.
				int cycle = r.readUE();
				for (int i = 0; i < cycle; i++)
					r.readSE();
			}
			r.readUE(); // max_num_ref_frames
			r.readBit(); // gaps_in_frame_num_value_allowed_flag
			// Both values are coded minus one: width in 16 pixel macroblocks, height in map units
			// (macroblock rows, or pairs of rows when frameMbsOnly is 0). Example: a coded 119
			// gives 120 macroblocks, or 1920 pixels.
			info.picWidthInMbs = r.readUE() + 1;
			info.picHeightInMapUnits = r.readUE() + 1;
			info.frameMbsOnly = r.readBit();
			if (info.frameMbsOnly == 0)
				r.readBit(); // mb_adaptive_frame_field_flag
			r.readBit(); // direct_8x8_inference_flag
			if (r.readBit() == 1) // frame_cropping_flag
			{
				// The crop offsets are stored as coded, in crop units rather than pixels.
				info.cropLeft = r.readUE();
				info.cropRight = r.readUE();
				info.cropTop = r.readUE();
				info.cropBottom = r.readUE();
			}
			// hasMoreData keeps an SPS that ends here from throwing on the VUI flag; the flag is
			// read only while bytes remain.
			if (r.hasMoreData() && r.readBit() == 1) // vui_parameters_present_flag
				readVUI(r, info);
		}
		catch (RuntimeException e)
		{
			// a truncated VUI still leaves the sizes read so far
			if (info.picWidthInMbs == 0)
				return null;
		}
		// postParse runs for both full and partial parses, so it sees whatever fields were filled
		// before a failure.
		info.postParse();
		return info;
	}

	/**
	 * Consumes one scaling_list() without storing it: a delta is read only while next is nonzero,
	 * so once next becomes 0 no more bits are read for this list. Example: a first delta of -8
	 * makes next (8 - 8 + 256) % 256 = 0, ending the reads.
	 */
	private static void skipScalingList(RBSPReader r, int size)
	{
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++)
		{
			if (next != 0)
				next = (last + r.readSE() + 256) % 256;
			last = next == 0 ? last : next;
		}
	}

	/**
	 * Keeps only the aspect ratio and timing fields; the fields between them are read and dropped,
	 * and nothing after timing info is read.
	 */
	private static void readVUI(RBSPReader r, H264CodecConfigInfo info)
	{
		if (r.readBit() == 1) // aspect_ratio_info_present_flag
		{
			int idc = (int)r.readBits(8);
			// aspect_ratio_idc 255 carries an explicit 16 bit width and height; 1 to 16 index
			// SAR_TABLE, and other values leave the sample aspect fields untouched.
			if (idc == 255)
			{
				info.sarWidth = (int)r.readBits(16);
				info.sarHeight = (int)r.readBits(16);
			}
			else if (idc > 0 && idc < SAR_TABLE.length)
			{
				info.sarWidth = SAR_TABLE[idc][0];
				info.sarHeight = SAR_TABLE[idc][1];
			}
		}
		if (r.readBit() == 1) // overscan_info_present_flag
			r.readBit();
		if (r.readBit() == 1) // video_signal_type_present_flag
		{
			r.readBits(4);
			if (r.readBit() == 1) // colour_description_present_flag
				r.readBits(24);
		}
		if (r.readBit() == 1) // chroma_loc_info_present_flag
		{
			r.readUE();
			r.readUE();
		}
		if (r.readBit() == 1) // timing_info_present_flag
		{
			info.numUnitsInTick = r.readBits(32);
			info.timeScale = r.readBits(32);
		}
	}

	/**
	 * Indexed by aspect_ratio_idc; readVUI never selects row 0, because it requires idc > 0.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	// splits an AVCDecoderConfigurationRecord into its first SPS and its PPSs
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		// Fewer than 7 bytes cannot hold the fixed header and the SPS count, and offset + len must
		// also fit in buf.
		if (buf == null || len < 7 || offset + len > buf.length)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		// Copies record bytes 1 to 3 (profile, compatibility, level) so codecConfigInfoToAVCC can
		// reuse them when rebuilding.
		parts.profileLevel = new byte[] {buf[offset + 1], buf[offset + 2], buf[offset + 3]};
		int end = offset + len;
		int pos = offset + 5;
		// Only the low five bits count SPSs; each SPS is stepped over but only the first is
		// copied, and any truncated SPS entry makes the whole record invalid.
		int numSPS = buf[pos++] & 0x1F;
		for (int i = 0; i < numSPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int size = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
			pos += 2;
			if (pos + size > end)
				return null;
			if (parts.sps == null)
			{
				parts.sps = new byte[size];
				System.arraycopy(buf, pos, parts.sps, 0, size);
			}
			pos += size;
		}
		// The PPS list is optional; a truncated PPS entry ends the list but keeps the PPSs copied
		// before it.
		if (pos < end)
		{
			int numPPS = buf[pos++] & 0xFF;
			for (int i = 0; i < numPPS; i++)
			{
				if (pos + 2 > end)
					break;
				int size = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
				pos += 2;
				if (pos + size > end)
					break;
				byte[] pps = new byte[size];
				System.arraycopy(buf, pos, pps, 0, size);
				parts.ppss.add(pps);
				pos += size;
			}
		}
		return parts;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info)
	{
		return codecConfigInfoToAVCC(info, null);
	}

	// builds an AVCDecoderConfigurationRecord with 4 byte NAL unit lengths
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info, byte[] profileLevel)
	{
		if (info == null || info.sps == null || info.sps.length < 4)
			return null;
		// Without explicit profile bytes they come from SPS bytes 1 to 3, right after the one byte
		// NAL header; the length check above guarantees those exist.
		byte[] pl = profileLevel != null ? profileLevel : new byte[] {info.sps[1], info.sps[2], info.sps[3]};
		// Six fixed bytes, two for the SPS length, the SPS itself and one PPS count byte, plus two
		// length bytes for each PPS.
		int size = 6 + 2 + info.sps.length + 1;
		if (info.ppss != null)
			for (byte[] pps : info.ppss)
				size += 2 + pps.length;
		byte[] ret = new byte[size];
		int pos = 0;
		ret[pos++] = 1;
		ret[pos++] = pl[0];
		ret[pos++] = pl[1];
		ret[pos++] = pl[2];
		// decodeAVCC reads the NAL length size as (this byte & 0x03) + 1, which gives 4 here.
		ret[pos++] = (byte)0xFF;
		// breakApartAVCC reads the SPS count as this byte & 0x1F, which is 1, matching the single
		// SPS written next.
		ret[pos++] = (byte)0xE1;
		ret[pos++] = (byte)(info.sps.length >> 8);
		ret[pos++] = (byte)info.sps.length;
		System.arraycopy(info.sps, 0, ret, pos, info.sps.length);
		pos += info.sps.length;
		// A null PPS list writes a count of 0 and nothing after it.
		ret[pos++] = (byte)(info.ppss == null ? 0 : info.ppss.size());
		if (info.ppss != null)
		{
			for (byte[] pps : info.ppss)
			{
				ret[pos++] = (byte)(pps.length >> 8);
				ret[pos++] = (byte)pps.length;
				System.arraycopy(pps, 0, ret, pos, pps.length);
				pos += pps.length;
			}
		}
		return ret;
	}

	/**
	 * Copies every unit it keeps: only the first SPS, but every PPS; returns null unless an SPS
	 * and at least one PPS were found.
	 */
	private static RTPPacketCodecConfigInfo collectCodecConfig(byte[] buf, List<int[]> nals)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for (int[] nal : nals)
		{
			int type = buf[nal[0]] & 0x1F;
			byte[] unit = new byte[nal[1]];
			System.arraycopy(buf, nal[0], unit, 0, nal[1]);
			if (type == NALTYPE_SPS && info.sps == null)
				info.sps = unit;
			else if (type == NALTYPE_PPS)
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(unit);
			}
		}
		return info.sps != null && info.ppss != null ? info : null;
	}

	// SPS and PPS of a frame whose NAL units are start code delimited
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		return collectCodecConfig(buf, splitAnnexBNALUnits(buf, offset, len));
	}

	// SPS and PPS of a frame whose NAL units carry nalLen byte lengths
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len, int nalLen)
	{
		return collectCodecConfig(buf, splitNALUnits(buf, offset, len, nalLen));
	}

	// FLV frame type of a frame: 1 key frame (IDR), 2 inter frame, 3 disposable inter frame (not a reference)
	public static int extractFrameType(byte[] buf, int offset, int len, int nalLen)
	{
		// An IDR unit anywhere returns 1 at once; otherwise the first non-IDR slice decides by
		// nal_ref_idc in bits 5 and 6, and a frame with no slice gives 2. Example: header 0x41 has
		// nal_ref_idc 2 and gives 2, while 0x01 has 0 and gives 3.
		int frameType = 2;
		boolean foundSlice = false;
		for (int[] nal : splitNALUnits(buf, offset, len, nalLen))
		{
			int type = buf[nal[0]] & 0x1F;
			if (type == NALTYPE_IDR)
				return 1;
			if (type == NALTYPE_SLICE && !foundSlice)
			{
				foundSlice = true;
				if (((buf[nal[0]] >> 5) & 0x03) == 0)
					frameType = 3;
			}
		}
		return frameType;
	}

	// copies of the SEI NAL units of a frame
	public static void getSEINALUnits(byte[] buf, int offset, int len, List<byte[]> seiNalUnits, int nalLen)
	{
		for (int[] nal : splitNALUnits(buf, offset, len, nalLen))
		{
			if ((buf[nal[0]] & 0x1F) == NALTYPE_SEI)
			{
				byte[] unit = new byte[nal[1]];
				System.arraycopy(buf, nal[0], unit, 0, nal[1]);
				seiNalUnits.add(unit);
			}
		}
	}

	// rewrites the NAL unit length fields from fromLen to toLen bytes; returns null if the frame does not parse
	public static byte[] fixNALUnitSizeLen(byte[] buf, int offset, int len, int fromLen, int toLen)
	{
		List<int[]> nals = splitNALUnits(buf, offset, len, fromLen);
		int total = 0;
		for (int[] nal : nals)
			total += nal[1] + fromLen;
		// Requiring the unit sizes plus length fields to add up to len rejects frames with
		// trailing bytes or a bad length field, instead of converting only part of them.
		if (nals.isEmpty() || total != len)
			return null;
		// Each length field changes by toLen - fromLen bytes, so two units going from 4 to 2 byte
		// fields shrink the result by 4; bytes before offset are not copied.
		byte[] ret = new byte[len + nals.size() * (toLen - fromLen)];
		int pos = 0;
		for (int[] nal : nals)
		{
			for (int i = toLen - 1; i >= 0; i--)
				ret[pos + toLen - 1 - i] = (byte)(nal[1] >> (8 * i));
			pos += toLen;
			System.arraycopy(buf, nal[0], ret, pos, nal[1]);
			pos += nal[1];
		}
		return ret;
	}

	// splits NAL units that hide further start code delimited units inside them into separate units with 4 byte lengths;
	// the bytes before offset (the packet header) are kept
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buf, int offset, int len, int startCodeLen)
	{
		// Every 4 byte length prefixed unit is cut at each start code found inside it; all pieces
		// are then written back with fresh 4 byte lengths.
		List<int[]> units = new ArrayList<int[]>();
		for (int[] nal : splitNALUnits(buf, offset, len, 4))
		{
			int end = nal[0] + nal[1];
			int start = nal[0];
			for (int i = nal[0]; i + 2 < end; i++)
			{
				// With startCodeLen 4 or more, a 00 00 01 counts only when a zero byte in the same
				// unit precedes it, forming 00 00 00 01; shorter start codes accept any 00 00 01.
				boolean isStart = buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (startCodeLen < 4 || (i > nal[0] && buf[i - 1] == 0));
				if (isStart)
				{
					int unitEnd = i;
					// Trailing zeros, including the first 00 of a four byte start code, are
					// trimmed from the piece before the start code, and empty pieces are dropped.
					while (unitEnd > start && buf[unitEnd - 1] == 0)
						unitEnd--;
					if (unitEnd > start)
						units.add(new int[] {start, unitEnd - start});
					start = i + 3;
					// Together with the loop's i++, this moves past all three start code bytes.
					i += 2;
				}
			}
			if (end > start)
				units.add(new int[] {start, end - start});
		}
		// Size is the kept header plus 4 length bytes per piece; bytes after a length field that
		// splitNALUnits could not parse do not appear in the result.
		int total = offset;
		for (int[] unit : units)
			total += 4 + unit[1];
		byte[] ret = new byte[total];
		System.arraycopy(buf, 0, ret, 0, offset);
		int pos = offset;
		for (int[] unit : units)
		{
			ret[pos++] = (byte)(unit[1] >> 24);
			ret[pos++] = (byte)(unit[1] >> 16);
			ret[pos++] = (byte)(unit[1] >> 8);
			ret[pos++] = (byte)unit[1];
			System.arraycopy(buf, unit[0], ret, pos, unit[1]);
			pos += unit[1];
		}
		return ret;
	}

	// converts a frame of 4 byte length prefixed NAL units into start code delimited units; key frames get SPS and PPS first
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		byte[] startCode = {0, 0, 0, 1};
		PacketFragmentList ret = new PacketFragmentList();
		// Only key frames (frameType 1) get the stored SPS and PPSs in front, while the in-band
		// SPS and PPS units below are skipped for every frame type.
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			ret.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
			ret.addPacketFragment(new PacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				ret.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		// Length fields are taken as 4 bytes here, whatever the stream declared.
		for (int[] nal : splitNALUnits(buf, offset, len, 4))
		{
			int type = buf[nal[0]] & 0x1F;
			if (type == NALTYPE_SPS || type == NALTYPE_PPS)
				continue;
			ret.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
			ret.addPacketFragment(new PacketFragment(buf, nal[0], nal[1]));
		}
		return ret;
	}

	// Smooth Streaming CodecPrivateData: start code, SPS, start code, PPS
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		// Each parameter set takes a 4 byte start code plus its own bytes.
		int size = 4 + parts.sps.length;
		for (byte[] pps : parts.ppss)
			size += 4 + pps.length;
		byte[] ret = new byte[size];
		// Starting at 3 leaves three zero bytes from the new array, so writing 1 completes 00 00
		// 00 01; each PPS repeats this by stepping over 3 bytes.
		int pos = 3;
		ret[pos++] = 1;
		System.arraycopy(parts.sps, 0, ret, pos, parts.sps.length);
		pos += parts.sps.length;
		for (byte[] pps : parts.ppss)
		{
			pos += 3;
			ret[pos++] = 1;
			System.arraycopy(pps, 0, ret, pos, pps.length);
			pos += pps.length;
		}
		return ret;
	}

	/**
	 * Logs type and length of each unit at info level, assuming 4 byte length fields; a bad length
	 * field ends the list early.
	 */
	public static void debugNALUntits(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder("NAL units:");
		for (int[] nal : splitNALUnits(buf, offset, len, 4))
			sb.append(" [type:").append(buf[nal[0]] & 0x1F).append(" len:").append(nal[1]).append(']');
		WMSLoggerFactory.getLogger(H264Utils.class).info(sb.toString());
	}

	public static boolean isValidProfile(int profile)
	{
		for (int p : VALID_PROFILES)
			if (p == profile)
				return true;
		return false;
	}

	public static boolean isValidLevel(int level)
	{
		for (int l : VALID_LEVELS)
			if (l == level)
				return true;
		return false;
	}

	public static String profileIDCToString(int profileIDC)
	{
		// Names known profile_idc values; any other value, such as 144, is returned as its number.
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		case 44:
			return "CAVLC 4:4:4";
		case 83:
			return "Scalable Baseline";
		case 86:
			return "Scalable High";
		case 118:
			return "Multiview High";
		case 128:
			return "Stereo High";
		default:
			return Integer.toString(profileIDC);
		}
	}

	// level_idc 31 -> "3.1"; level_idc 9 is level 1b
	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	// the lowest level whose limits (frame size, macroblock rate, bit rate in bits/s) hold the given stream
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Rounds each dimension up to whole 16 pixel macroblocks, and a frame rate of 0 or less
		// counts as 30.
		long frameSizeMbs = (long)((width + 15) / 16) * ((height + 15) / 16);
		double mbsPerSec = frameSizeMbs * (frameRate > 0 ? frameRate : 30.0);
		for (int[] limit : LEVEL_LIMITS)
		{
			// Rows are in ascending level order, so the first row whose frame size, macroblock
			// rate and kbit/s limits all hold wins. Example: 1280x720 at 30 fps and 3,000,000
			// bit/s gives 80 x 45 = 3600 macroblocks and 108000 per second, so level 31.
			if (frameSizeMbs <= limit[2] && mbsPerSec <= limit[1] && bitrate / 1000 <= limit[3])
				return limit[0];
		}
		// When no row fits, the highest listed level is returned.
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}
}
