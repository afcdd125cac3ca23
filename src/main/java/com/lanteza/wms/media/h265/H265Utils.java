/*
 * Splits and builds HEVCDecoderConfigurationRecords and reads the H.265 VPS and SPS into an
 * H265CodecConfigInfo, reusing H264Utils for emulation prevention removal, NAL unit splitting and
 * the RBSPReader bit reader. decodeHVCC runs breakApartHVCC first, then decodeVPS and decodeSPS on
 * the payload after each two byte NAL header, and keeps a partial result when the width was read
 * before a read failed. codecConfigInfoToHVCC goes the other way, and the collect helpers gather
 * parameter sets found inside frames. All members are static.
 */
package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h264.H264Utils.RBSPReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265Utils
{
	/**
	 * NAL unit types as nalType reads them, from bits 1 to 6 of the first header byte.
	 */
	public static final int NALTYPE_VPS = 32;
	public static final int NALTYPE_SPS = 33;
	public static final int NALTYPE_PPS = 34;
	public static final int NALTYPE_SEI_PREFIX = 39;
	public static final int NALTYPE_SEI_SUFFIX = 40;

	/**
	 * Indexed by aspect_ratio_idc as in H264Utils; row 0 gives a 0:0 ratio if selected.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	private static int nalType(byte[] buf, int offset)
	{
		// H.265 NAL headers are two bytes with the type in bits 1 to 6 of the first; e.g. 0x40
		// gives 32 (VPS), 0x42 gives 33 and 0x44 gives 34.
		return (buf[offset] >> 1) & 0x3F;
	}

	private static byte[] copy(byte[] buf, int offset, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(buf, offset, ret, 0, len);
		return ret;
	}

	// splits an HEVCDecoderConfigurationRecord (ISO 14496-15) into its VPS, SPSs and PPSs
	public static H265CodecConfigParts breakApartHVCC(byte[] buf, int offset, int len)
	{
		// The fixed part of the record is 23 bytes; its last byte is the array count, and the
		// arrays follow it.
		if (buf == null || len < 23 || offset + len > buf.length)
			return null;
		H265CodecConfigParts parts = new H265CodecConfigParts();
		int end = offset + len;
		int numArrays = buf[offset + 22] & 0xFF;
		int pos = offset + 23;
		for (int i = 0; i < numArrays; i++)
		{
			if (pos + 3 > end)
				return null;
			// Only the low six bits give the NAL type; the other bits of the array header are not
			// used, and units of other types are read past and dropped.
			int type = buf[pos] & 0x3F;
			int numNalus = ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
			pos += 3;
			for (int j = 0; j < numNalus; j++)
			{
				// Any truncated length or unit makes the whole record invalid, unlike the H.264
				// PPS list.
				if (pos + 2 > end)
					return null;
				int size = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] unit = copy(buf, pos, size);
				pos += size;
				// Only the first VPS is kept; every SPS goes into psps and the first one also into
				// sps, so sps and psps.get(0) are the same array.
				if (type == NALTYPE_VPS && parts.vps == null)
					parts.vps = unit;
				else if (type == NALTYPE_SPS)
				{
					if (parts.sps == null)
						parts.sps = unit;
					parts.psps.add(unit);
				}
				else if (type == NALTYPE_PPS)
					parts.ppss.add(unit);
			}
		}
		return parts;
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buf)
	{
		return buf == null ? null : decodeHVCC(buf, 0, buf.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buf, int offset)
	{
		return buf == null ? null : decodeHVCC(buf, offset, buf.length - offset);
	}

	// decodes an HEVCDecoderConfigurationRecord and the VPS and first SPS in it
	public static H265CodecConfigInfo decodeHVCC(byte[] buf, int offset, int len)
	{
		H265CodecConfigParts parts = breakApartHVCC(buf, offset, len);
		if (parts == null || parts.sps == null)
			return null;
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		// The low two bits of byte 21 hold the NAL length size minus one; breakApartHVCC already
		// checked len >= 23, so the read is in range.
		info.nalUnitLen = (buf[offset + 21] & 0x03) + 1;
		try
		{
			if (parts.vps != null)
				decodeVPS(info, parts.vps);
			decodeSPS(info, parts.sps);
		}
		catch (RuntimeException e)
		{
			// A failure after the width was read, such as a truncated VUI, keeps the partial info;
			// a failure before it, including one inside the VPS, gives null.
			if (info.pic_width_in_luma_samples == 0)
				return null;
		}
		info.postParse();
		return info;
	}

	/**
	 * Reads the general fields, then two presence flags per sub-layer and the fields they
	 * announce; the arrays have maxSubLayersMinus1 entries, and entries whose flag is 0 stay 0.
	 */
	private static H265CodecConfigInfoProfileTierLevel readProfileTierLevel(RBSPReader r, int maxSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel ptl = new H265CodecConfigInfoProfileTierLevel();
		ptl.general_profile_space = (int)r.readBits(2);
		ptl.general_tier_flag = r.readBit();
		ptl.general_profile_idc = (int)r.readBits(5);
		for (int j = 0; j < 32; j++)
			ptl.general_profile_compatibility_flag[j] = r.readBit();
		ptl.general_progressive_source_flag = r.readBit();
		ptl.general_interlaced_source_flag = r.readBit();
		ptl.general_non_packed_constraint_flag = r.readBit();
		ptl.general_frame_only_constraint_flag = r.readBit();
		// Skips the remaining 44 constraint and reserved bits, so general_level_idc is read next.
		r.skipBits(44);
		ptl.general_level_idc = (int)r.readBits(8);

		int n = maxSubLayersMinus1;
		ptl.sub_layer_profile_space = new int[n];
		ptl.sub_layer_tier_flag = new int[n];
		ptl.sub_layer_profile_idc = new int[n];
		ptl.sub_layer_profile_compatibility_flag = new int[n][32];
		ptl.sub_layer_progressive_source_flag = new int[n];
		ptl.sub_layer_interlaced_source_flag = new int[n];
		ptl.sub_layer_non_packed_constraint_flag = new int[n];
		ptl.sub_layer_frame_only_constraint_flag = new int[n];
		ptl.sub_layer_level_idc = new int[n];
		int[] profilePresent = new int[n];
		int[] levelPresent = new int[n];
		for (int i = 0; i < n; i++)
		{
			profilePresent[i] = r.readBit();
			levelPresent[i] = r.readBit();
		}
		if (n > 0)
			r.skipBits(2 * (8 - n));
		for (int i = 0; i < n; i++)
		{
			if (profilePresent[i] != 0)
			{
				ptl.sub_layer_profile_space[i] = (int)r.readBits(2);
				ptl.sub_layer_tier_flag[i] = r.readBit();
				ptl.sub_layer_profile_idc[i] = (int)r.readBits(5);
				for (int j = 0; j < 32; j++)
					ptl.sub_layer_profile_compatibility_flag[i][j] = r.readBit();
				ptl.sub_layer_progressive_source_flag[i] = r.readBit();
				ptl.sub_layer_interlaced_source_flag[i] = r.readBit();
				ptl.sub_layer_non_packed_constraint_flag[i] = r.readBit();
				ptl.sub_layer_frame_only_constraint_flag[i] = r.readBit();
				r.skipBits(44);
			}
			if (levelPresent[i] != 0)
				ptl.sub_layer_level_idc[i] = (int)r.readBits(8);
		}
		return ptl;
	}

	private static void decodeVPS(H265CodecConfigInfo info, byte[] vps)
	{
		// nuh_layer_id straddles the header bytes: the low bit of byte 0 and the top five bits of
		// byte 1; the temporal id is the low three bits of byte 1.
		info.vps_nuh_layer_id = ((vps[0] & 0x01) << 5) | ((vps[1] >> 3) & 0x1F);
		info.vps_nuh_temporal_id_plus1 = vps[1] & 0x07;
		// The payload after the two byte header is unescaped before bit reading.
		byte[] rbsp = H264Utils.nalUnescape(vps, 2, vps.length - 2);
		RBSPReader r = new RBSPReader(rbsp, 0, rbsp.length);
		info.vps_video_parameter_set_id = (int)r.readBits(4);
		info.vps_reserved_three_2bits = (int)r.readBits(2);
		info.vps_max_layers_minus1 = (int)r.readBits(6);
		info.vps_max_sub_layers_minus1 = (int)r.readBits(3);
		info.vps_temporal_id_nesting_flag = r.readBit();
		info.vps_reserved_0xffff_16bits = (int)r.readBits(16);
		info.vps_profile_tier_level = readProfileTierLevel(r, info.vps_max_sub_layers_minus1);
		int orderingInfoPresent = r.readBit();
		// Without the ordering flag only the entry for the highest sub-layer is present; each
		// entry is three Exp-Golomb values, all discarded.
		for (int i = orderingInfoPresent != 0 ? 0 : info.vps_max_sub_layers_minus1; i <= info.vps_max_sub_layers_minus1; i++)
		{
			r.readUE();
			r.readUE();
			r.readUE();
		}
		int maxLayerId = (int)r.readBits(6);
		int numLayerSets = r.readUE() + 1;
		// Each layer set after the first has one flag per layer id up to maxLayerId, so maxLayerId
		// + 1 bits are skipped per set.
		for (int i = 1; i < numLayerSets; i++)
			r.skipBits(maxLayerId + 1);
		if (r.readBit() != 0) // vps_timing_info_present_flag
		{
			info.vps_num_units_in_tick = (int)r.readBits(32);
			info.vps_time_scale = (int)r.readBits(32);
			info.vps_poc_proportional_to_timing_flag = r.readBit();
			if (info.vps_poc_proportional_to_timing_flag != 0)
				info.vps_num_ticks_poc_diff_one_minus1 = r.readUE();
			// Nothing after the HRD count is read.
			info.vps_num_hrd_parameters = r.readUE();
		}
	}

	/**
	 * Consumes scaling_list_data(): sizeId 3 uses only matrixIds 0 and 3, lists have 16
	 * coefficients at sizeId 0 and 64 above, and sizes 2 and 3 carry an extra DC value first.
	 */
	private static void skipScalingListData(RBSPReader r)
	{
		for (int sizeId = 0; sizeId < 4; sizeId++)
		{
			for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1)
			{
				// A zero pred mode flag means the list is copied from another one, with only a
				// delta index coded.
				if (r.readBit() == 0) // scaling_list_pred_mode_flag
					r.readUE();
				else
				{
					int coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
					if (sizeId > 1)
						r.readSE();
					for (int i = 0; i < coefNum; i++)
						r.readSE();
				}
			}
		}
	}

	// st_ref_pic_set(); returns NumDeltaPocs of the set
	private static int skipShortTermRefPicSet(RBSPReader r, int idx, int[] numDeltaPocs)
	{
		// A set after the first may be predicted from the previous set, whose NumDeltaPocs comes
		// from numDeltaPocs[idx - 1]; the count returned here feeds the next call through the same
		// array.
		int interPrediction = idx != 0 ? r.readBit() : 0;
		if (interPrediction != 0)
		{
			r.readBit(); // delta_rps_sign
			r.readUE(); // abs_delta_rps_minus1
			int refNum = numDeltaPocs[idx - 1];
			int count = 0;
			// refNum + 1 entries are coded, and an entry counts when it is used by the current
			// picture or flagged by use_delta_flag.
			for (int j = 0; j <= refNum; j++)
			{
				int used = r.readBit();
				int useDelta = used == 0 ? r.readBit() : 1;
				if (useDelta != 0)
					count++;
			}
			return count;
		}
		// An explicit set codes a delta and a used flag for each negative and each positive
		// picture.
		int numNegative = r.readUE();
		int numPositive = r.readUE();
		for (int i = 0; i < numNegative + numPositive; i++)
		{
			r.readUE();
			r.readBit();
		}
		return numNegative + numPositive;
	}

	private static void decodeSPS(H265CodecConfigInfo info, byte[] sps)
	{
		info.sps_nuh_layer_id = ((sps[0] & 0x01) << 5) | ((sps[1] >> 3) & 0x1F);
		info.sps_nuh_temporal_id_plus1 = sps[1] & 0x07;
		byte[] rbsp = H264Utils.nalUnescape(sps, 2, sps.length - 2);
		RBSPReader r = new RBSPReader(rbsp, 0, rbsp.length);
		info.sps_video_parameter_set_id = (int)r.readBits(4);
		info.sps_max_sub_layers_minus1 = (int)r.readBits(3);
		info.sps_temporal_id_nesting_flag = r.readBit();
		info.sps_profile_tier_level = readProfileTierLevel(r, info.sps_max_sub_layers_minus1);
		info.sps_seq_parameter_set_id = r.readUE();
		info.chroma_format_idc = r.readUE();
		if (info.chroma_format_idc == 3)
			info.separate_colour_plane_flag = r.readBit();
		// Sizes are in luma samples; the cropping below turns them into the visible frame size.
		info.pic_width_in_luma_samples = r.readUE();
		info.pic_height_in_luma_samples = r.readUE();
		if (r.readBit() != 0) // conformance_window_flag
		{
			info.conf_win_left_offset = r.readUE();
			info.conf_win_right_offset = r.readUE();
			info.conf_win_top_offset = r.readUE();
			info.conf_win_bottom_offset = r.readUE();
		}
		// Crop offsets are in chroma units: doubled horizontally for 4:2:0 and 4:2:2 and
		// vertically for 4:2:0 only, and separate colour planes count as monochrome. Example:
		// 1920x1088 4:2:0 with conf_win_bottom_offset 4 gives 1088 - 8 = 1080.
		int chroma = info.separate_colour_plane_flag != 0 ? 0 : info.chroma_format_idc;
		info.sps_subWidthC = (chroma == 1 || chroma == 2) ? 2 : 1;
		info.sps_subHeightC = chroma == 1 ? 2 : 1;
		info.sps_cropLeft = info.sps_subWidthC * info.conf_win_left_offset;
		info.sps_cropRight = info.sps_subWidthC * info.conf_win_right_offset;
		info.sps_cropTop = info.sps_subHeightC * info.conf_win_top_offset;
		info.sps_cropBottom = info.sps_subHeightC * info.conf_win_bottom_offset;
		info.sps_adjWidth = info.pic_width_in_luma_samples - info.sps_cropLeft - info.sps_cropRight;
		info.sps_adjHeight = info.pic_height_in_luma_samples - info.sps_cropTop - info.sps_cropBottom;
		info.frameWidth = info.sps_adjWidth;
		info.frameHeight = info.sps_adjHeight;
		// Frame and display sizes both take the cropped size; the VUI default display window below
		// is read but not applied.
		info.displayWidth = info.sps_adjWidth;
		info.displayHeight = info.sps_adjHeight;

		info.sps_bit_depth_luma_minus8 = r.readUE();
		info.sps_bit_depth_chroma_minus8 = r.readUE();
		info.sps_log2_max_pic_order_cnt_lsb_minus4 = r.readUE();
		int orderingInfoPresent = r.readBit();
		// Same sub-layer ordering rule as in decodeVPS: three discarded values per entry.
		for (int i = orderingInfoPresent != 0 ? 0 : info.sps_max_sub_layers_minus1; i <= info.sps_max_sub_layers_minus1; i++)
		{
			r.readUE();
			r.readUE();
			r.readUE();
		}
		r.readUE(); // log2_min_luma_coding_block_size_minus3
		r.readUE(); // log2_diff_max_min_luma_coding_block_size
		r.readUE(); // log2_min_luma_transform_block_size_minus2
		r.readUE(); // log2_diff_max_min_luma_transform_block_size
		r.readUE(); // max_transform_hierarchy_depth_inter
		r.readUE(); // max_transform_hierarchy_depth_intra
		// The second flag is read only when scaling lists are enabled, as the SPS syntax requires.
		if (r.readBit() != 0 && r.readBit() != 0) // scaling_list_enabled_flag, sps_scaling_list_data_present_flag
			skipScalingListData(r);
		r.readBit(); // amp_enabled_flag
		r.readBit(); // sample_adaptive_offset_enabled_flag
		if (r.readBit() != 0) // pcm_enabled_flag
		{
			// The PCM bit depths take 8 bits, followed by two block size values and a loop filter
			// flag.
			r.readBits(8);
			r.readUE();
			r.readUE();
			r.readBit();
		}
		int numShortTermRefPicSets = r.readUE();
		// One extra slot keeps the array non-empty even for zero sets; entry i holds NumDeltaPocs
		// of set i for prediction by set i + 1.
		int[] numDeltaPocs = new int[numShortTermRefPicSets + 1];
		for (int i = 0; i < numShortTermRefPicSets; i++)
			numDeltaPocs[i] = skipShortTermRefPicSet(r, i, numDeltaPocs);
		if (r.readBit() != 0) // long_term_ref_pics_present_flag
		{
			int num = r.readUE();
			for (int i = 0; i < num; i++)
				r.skipBits(info.sps_log2_max_pic_order_cnt_lsb_minus4 + 4 + 1);
		}
		r.readBit(); // sps_temporal_mvp_enabled_flag
		r.readBit(); // strong_intra_smoothing_enabled_flag
		if (r.readBit() != 0) // vui_parameters_present_flag
		{
			H265CodecConfigInfoVUIProfile vui = new H265CodecConfigInfoVUIProfile();
			info.vuiProfile = vui;
			vui.aspect_ratio_info_present_flag = r.readBit();
			if (vui.aspect_ratio_info_present_flag != 0)
			{
				vui.aspect_ratio_idc = (int)r.readBits(8);
				if (vui.aspect_ratio_idc == 255)
				{
					vui.sar_width = (int)r.readBits(16);
					vui.sar_height = (int)r.readBits(16);
				}
				else if (vui.aspect_ratio_idc < SAR_TABLE.length)
				{
					vui.sar_width = SAR_TABLE[vui.aspect_ratio_idc][0];
					vui.sar_height = SAR_TABLE[vui.aspect_ratio_idc][1];
				}
			}
			if (r.readBit() != 0) // overscan_info_present_flag
				r.readBit();
			if (r.readBit() != 0) // video_signal_type_present_flag
			{
				r.readBits(4);
				if (r.readBit() != 0)
					r.readBits(24);
			}
			if (r.readBit() != 0) // chroma_loc_info_present_flag
			{
				r.readUE();
				r.readUE();
			}
			r.readBits(3); // neutral_chroma_indication_flag, field_seq_flag, frame_field_info_present_flag
			if (r.readBit() != 0) // default_display_window_flag
			{
				r.readUE();
				r.readUE();
				r.readUE();
				r.readUE();
			}
			// Parsing ends after the timing info; nothing later in the SPS is read.
			vui.vui_timing_info_present_flag = r.readBit();
			if (vui.vui_timing_info_present_flag != 0)
			{
				vui.vui_num_units_in_tick = (int)r.readBits(32);
				vui.vui_time_scale = (int)r.readBits(32);
			}
		}
	}

	// builds an HEVCDecoderConfigurationRecord with 4 byte NAL unit lengths from a VPS, SPS(s) and PPSs
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo info)
	{
		// VPS, SPS and PPS list must all be present; an empty PPS list still passes and writes a
		// PPS count of 0.
		if (info == null || info.vps == null || info.sps == null || info.ppss == null)
			return null;
		// psps supplies every SPS when it has entries; otherwise the single sps is written.
		List<byte[]> spss = info.psps != null && !info.psps.isEmpty() ? info.psps : java.util.Collections.singletonList(info.sps);
		// 23 header bytes, then for each of the three arrays a 3 byte array header plus a 2 byte
		// length per unit.
		int size = 23;
		size += 3 + 2 + info.vps.length;
		size += 3;
		for (byte[] sps : spss)
			size += 2 + sps.length;
		size += 3;
		for (byte[] pps : info.ppss)
			size += 2 + pps.length;
		byte[] ret = new byte[size];
		ret[0] = 1;
		// The unescaped SPS starts after its two byte NAL header, so rbsp[0] is the byte decodeSPS
		// reads as VPS id, sub-layer count and nesting flag.
		byte[] rbsp = H264Utils.nalUnescape(info.sps, 2, info.sps.length - 2);
		// general profile, compatibility flags, constraint flags and level: 12 bytes right after the first SPS byte
		if (rbsp.length >= 13)
			System.arraycopy(rbsp, 1, ret, 1, 12);
		ret[13] = (byte)0xF0;
		ret[14] = 0;
		ret[15] = (byte)0xFC;
		ret[16] = (byte)0xFD;
		ret[17] = (byte)0xF8;
		ret[18] = (byte)0xF8;
		ret[19] = 0;
		ret[20] = 0;
		// decodeHVCC reads the NAL length size as (byte 21 & 0x03) + 1, so 0x0F gives 4.
		ret[21] = 0x0F;
		// breakApartHVCC reads byte 22 as the array count; 3 matches the VPS, SPS and PPS arrays
		// written next.
		ret[22] = 3;
		int pos = 23;
		pos = writeArray(ret, pos, NALTYPE_VPS, java.util.Collections.singletonList(info.vps));
		pos = writeArray(ret, pos, NALTYPE_SPS, spss);
		writeArray(ret, pos, NALTYPE_PPS, info.ppss);
		return ret;
	}

	private static int writeArray(byte[] ret, int pos, int type, List<byte[]> units)
	{
		// The type goes in the low six bits, which breakApartHVCC reads back with & 0x3F, together
		// with the high bit, followed by a 2 byte big endian unit count.
		ret[pos++] = (byte)(0x80 | type);
		ret[pos++] = (byte)(units.size() >> 8);
		ret[pos++] = (byte)units.size();
		for (byte[] unit : units)
		{
			// Each unit gets a 2 byte big endian length; the method returns the position just past
			// the last unit so arrays can be chained.
			ret[pos++] = (byte)(unit.length >> 8);
			ret[pos++] = (byte)unit.length;
			System.arraycopy(unit, 0, ret, pos, unit.length);
			pos += unit.length;
		}
		return pos;
	}

	// VPS, SPSs and PPSs of a frame whose NAL units carry nalLen byte lengths
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len, int nalLen)
	{
		return collectCodecConfig(buf, H264Utils.splitNALUnits(buf, offset, len, nalLen));
	}

	// VPS, SPSs and PPSs of a frame whose NAL units are delimited by start codes
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		return collectCodecConfig(buf, H264Utils.splitAnnexBNALUnits(buf, offset, len));
	}

	/**
	 * Copies each unit it keeps: the first VPS, every SPS with the first one also copied into sps,
	 * and every PPS; returns null unless a VPS, an SPS and a PPS were all found.
	 */
	private static RTPPacketCodecConfigInfo collectCodecConfig(byte[] buf, List<int[]> nals)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for (int[] nal : nals)
		{
			int type = nalType(buf, nal[0]);
			if (type == NALTYPE_VPS && info.vps == null)
				info.vps = copy(buf, nal[0], nal[1]);
			else if (type == NALTYPE_SPS)
			{
				if (info.psps == null)
				{
					info.psps = new ArrayList<byte[]>();
					info.sps = copy(buf, nal[0], nal[1]);
				}
				info.psps.add(copy(buf, nal[0], nal[1]));
			}
			else if (type == NALTYPE_PPS)
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(copy(buf, nal[0], nal[1]));
			}
		}
		return info.vps != null && info.sps != null && info.ppss != null ? info : null;
	}

	// copies of the prefix and suffix SEI NAL units of a frame
	public static void getSEINALUnits(byte[] buf, int offset, int len, List<byte[]> seiNalUnits, int nalLen)
	{
		// Prefix and suffix SEI units are copied and appended to the caller's list in frame order,
		// and a bad length field ends the scan.
		for (int[] nal : H264Utils.splitNALUnits(buf, offset, len, nalLen))
		{
			int type = nalType(buf, nal[0]);
			if (type == NALTYPE_SEI_PREFIX || type == NALTYPE_SEI_SUFFIX)
				seiNalUnits.add(copy(buf, nal[0], nal[1]));
		}
	}
}
