/*
 * Holds the fields parsed from an H.265 video parameter set (VPS) and sequence parameter set
 * (SPS), and turns them into frame and display size, frame rate, profile and level values and a
 * codec parameter string. postParse derives the size and rate fields from the SPS-adjusted size
 * and the VUI profile, so it has to run after those fields are filled and before their getters are
 * read. Profile and level lookups prefer the VPS profile-tier-level block and fall back to the SPS
 * one. The per-temporal-layer getters consult only the VPS block.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase {
    public int vps_nuh_layer_id = 0;
    public int vps_nuh_temporal_id_plus1 = 0;

    public int vps_video_parameter_set_id = 0;
    public int vps_reserved_three_2bits = 0;
    public int vps_max_layers_minus1 = 0;
    public int vps_max_sub_layers_minus1 = 0;
    public int vps_temporal_id_nesting_flag = 0;
    public int vps_reserved_0xffff_16bits = 0;

    public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;

    public int vps_num_units_in_tick = 0;
    public int vps_time_scale = 0;
    public int vps_poc_proportional_to_timing_flag = 0;
    public int vps_num_ticks_poc_diff_one_minus1 = 0;
    public int vps_num_hrd_parameters = 0;

    public int sps_nuh_layer_id = 0;
    public int sps_nuh_temporal_id_plus1 = 0;

    // seq_parameter_set_rbsp
    public int sps_video_parameter_set_id = 0;
    public int sps_max_sub_layers_minus1 = 0;
    public int sps_temporal_id_nesting_flag = 0;
    public int sps_bit_depth_luma_minus8 = 0;
    public int sps_bit_depth_chroma_minus8 = 0;
    public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;

    public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;

    public int sps_seq_parameter_set_id = 0;
    public int chroma_format_idc = 0;
    public int separate_colour_plane_flag = 0;

    public int pic_width_in_luma_samples = 0;
    public int pic_height_in_luma_samples = 0;

    public int conf_win_left_offset = 0;
    public int conf_win_right_offset = 0;
    public int conf_win_top_offset = 0;
    public int conf_win_bottom_offset = 0;

    public H265CodecConfigInfoVUIProfile vuiProfile = null;

    public int sps_subWidthC = 1;
    public int sps_subHeightC = 1;
    public int sps_adjWidth = 0;
    public int sps_adjHeight = 0;

    public int sps_cropLeft = 0;
    public int sps_cropRight = 0;
    public int sps_cropTop = 0;
    public int sps_cropBottom = 0;

    public int frameWidth = 0;
    public int frameHeight = 0;

    public int displayWidth = 0;
    public int displayHeight = 0;

    public double frameRate = 0.0;

    public int nalUnitLen = 4;

    public H265CodecConfigInfo() {
    }

    /**
     * Returns the VPS block when present, otherwise the SPS block, or null when neither was set;
     * getCodecStr relies on that null to pick its fallback string.
     */
    public H265CodecConfigInfoProfileTierLevel getProfileTier() {
        if (vps_profile_tier_level != null) {
            return vps_profile_tier_level;
        }
        else if (sps_profile_tier_level != null) {
            return sps_profile_tier_level;
        }

        return null;
    }

    /**
     * The adjusted size is copied only when both dimensions are positive. Otherwise the four size
     * fields keep their previous values, which are 0 by default.
     */
    public void postParse() {
        if (sps_adjWidth > 0 && sps_adjHeight > 0) {
            frameWidth = sps_adjWidth;
            frameHeight = sps_adjHeight;

            displayWidth = sps_adjWidth;
            displayHeight = sps_adjHeight;
        }

        // The display width is scaled by the sample aspect ratio with integer division, and the
        // display height is left unchanged; for example 1920 with a 4:3 ratio gives 1920*4/3 =
        // 2560.
        if (vuiProfile != null) {
            if (vuiProfile.aspect_ratio_info_present_flag > 0) {
                if (vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0) {
                    displayWidth = displayWidth * vuiProfile.sar_width / vuiProfile.sar_height;
                }
            }
        }

        // The frame rate is time_scale/num_units_in_tick rounded to two decimals by scaling by
        // 100, rounding and dividing by 100.0, so 60000/1001 gives 5994.005..., rounds to 5994 and
        // ends as 59.94. When either value is zero, frameRate keeps its previous value.
        if (vuiProfile != null) {
            if (vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0) {
                frameRate = (double) (vuiProfile.vui_time_scale * 100) / vuiProfile.vui_num_units_in_tick;
                frameRate = (double) Math.round(frameRate) / 100.0;
            }
        }
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public double getFrameRate() {
        return frameRate;
    }

    /**
     * Uses the same VPS-then-SPS order as getProfileTier and returns 0 when neither block exists;
     * getLevel follows the identical order.
     */
    public int getProfile() {
        if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_profile_idc;
        }
        else if (sps_profile_tier_level != null) {
            return sps_profile_tier_level.general_profile_idc;
        }
        return 0;
    }

    public int getLevel() {
        if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_level_idc;
        }
        else if (sps_profile_tier_level != null) {
            return sps_profile_tier_level.general_level_idc;
        }
        return 0;
    }

    public int getCodec() {
        return 12;
    }

    /**
     * Builds a dotted string from the preferred profile-tier-level block: a prefix, the profile
     * idc, the compatibility flags from getCompatibilityFlags(true) in hexadecimal, the level idc,
     * then a constraint-flag section.
     */
    public String getCodecStr() {
        H265CodecConfigInfoProfileTierLevel profileTierInfo = getProfileTier();
        if (profileTierInfo == null) {
            // Without any profile-tier-level block, a fixed fallback string is returned and no
            // other field is read.
            return Base64.getChars(-35 - -60, "");
        }

        String generalProfileSpace = "";
        switch (profileTierInfo.general_profile_space) {
            case 1:
                generalProfileSpace = "";
                break;
            case 2:
                generalProfileSpace = "";
                break;
            case 3:
                generalProfileSpace = "";
                break;
            default:
                break;
        }

        String codecParam = JSON.endsWith("", 81 - 30);
        codecParam += "." + generalProfileSpace + profileTierInfo.general_profile_idc;

        // Integer.toHexString prints lowercase hex without leading zeros, so a flags value of 96
        // appears as 60.
        codecParam += "." + Integer.toHexString(profileTierInfo.getCompatibilityFlags(true));

        codecParam += "." + (profileTierInfo.general_tier_flag > 0 ? "" : "") + profileTierInfo.general_level_idc;

        if (profileTierInfo.general_frame_only_constraint_flag > 0) {
            codecParam += Base64.getChars(15 * 25, "");
            codecParam += profileTierInfo.general_progressive_source_flag;
            codecParam += "." + profileTierInfo.general_interlaced_source_flag;
            codecParam += "." + profileTierInfo.general_non_packed_constraint_flag;
            codecParam += "." + profileTierInfo.general_frame_only_constraint_flag;
        }
        else if (profileTierInfo.general_non_packed_constraint_flag > 0) {
            codecParam += JSON.endsWith("", 63 * 41);
            codecParam += profileTierInfo.general_progressive_source_flag;
            codecParam += "." + profileTierInfo.general_interlaced_source_flag;
            codecParam += "." + profileTierInfo.general_non_packed_constraint_flag;
        }
        else if (profileTierInfo.general_interlaced_source_flag > 0) {
            codecParam += Base64.getChars(45 * 21, "");
            codecParam += profileTierInfo.general_progressive_source_flag;
            codecParam += "." + profileTierInfo.general_interlaced_source_flag;
        }
        else if (profileTierInfo.general_progressive_source_flag > 0) {
            codecParam += Base64.getChars(62 - -18, "");
            codecParam += profileTierInfo.general_progressive_source_flag;
        }
        else {
            codecParam += JSON.endsWith("", 41 * 39);
        }

        return codecParam;
    }

    public int getNALUnitLen() {
        return nalUnitLen;
    }

    /**
     * Returns the sub-layer value when temporalLayer is non-negative and inside the sub-layer
     * array, otherwise the general value, or 0 without a VPS block; the SPS block is never read.
     * Layer 1 with a one-element array, for example, falls back to general_profile_space. The next
     * three getters apply the same rule to their own arrays.
     */
    public int getProfileSpace(int temporalLayer) {
        if (temporalLayer >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > temporalLayer)) {
            return vps_profile_tier_level.sub_layer_profile_space[temporalLayer];
        }
        else if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_profile_space;
        }
        return 0;
    }

    public int getProfileId(int temporalLayer) {
        if (temporalLayer >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > temporalLayer)) {
            return vps_profile_tier_level.sub_layer_profile_idc[temporalLayer];
        }
        else if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_profile_idc;
        }
        return 0;
    }

    public int getTierFlag(int temporalLayer) {
        if (temporalLayer >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > temporalLayer)) {
            return vps_profile_tier_level.sub_layer_tier_flag[temporalLayer];
        }
        else if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_tier_flag;
        }
        return 0;
    }

    public int getLevelId(int temporalLayer) {
        if (temporalLayer >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > temporalLayer)) {
            return vps_profile_tier_level.sub_layer_level_idc[temporalLayer];
        }
        else if (vps_profile_tier_level != null) {
            return vps_profile_tier_level.general_level_idc;
        }
        return 0;
    }

    /**
     * Returns a new six-element array: slots 0 to 3 hold the progressive, interlaced, non-packed
     * and frame-only flags, and slots 4 and 5 are always 0. Without a VPS block all six slots are
     * 0.
     */
    public int[] getInteropConstraints(int temporalLayer) {
        int[] interopConstraints = new int[6];
        if (vps_profile_tier_level == null) {
            return interopConstraints;
        }

        // The sub-layer arrays are read only when temporalLayer is at least 0 and below
        // vps_max_sub_layers_minus1. With that value at 2, layers 0 and 1 read sub-layer flags,
        // while layer 2 and negative layers read the general flags.
        if (temporalLayer >= 0 && temporalLayer < vps_max_sub_layers_minus1) {
            interopConstraints[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[temporalLayer];
            interopConstraints[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[temporalLayer];
            interopConstraints[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[temporalLayer];
            interopConstraints[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[temporalLayer];
            interopConstraints[4] = 0;
        }
        else {
            interopConstraints[0] = vps_profile_tier_level.general_progressive_source_flag;
            interopConstraints[1] = vps_profile_tier_level.general_interlaced_source_flag;
            interopConstraints[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
            interopConstraints[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
            interopConstraints[4] = 0;
        }

        return interopConstraints;
    }

    /**
     * Returns a copy, so callers can change it without altering the parsed block. The layer test
     * matches getInteropConstraints, and without a VPS block a new array of 32 zeros is returned.
     */
    public int[] getProfileCompatibilityFlag(int temporalLayer) {
        int[] profile_compat_flag = null;
        if (vps_profile_tier_level != null) {
            if (temporalLayer >= 0 && temporalLayer < vps_max_sub_layers_minus1) {
                profile_compat_flag = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalLayer].length];
                System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalLayer], 0, profile_compat_flag, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalLayer].length);
            }
            else {
                profile_compat_flag = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
                System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, profile_compat_flag, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
            }
        }
        else {
            profile_compat_flag = new int[32];
        }
        return profile_compat_flag;
    }
}
