package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc as six hex digits
	public String getProfileLevelIdStr()
	{
		// Without profileLevel, this falls back to SPS bytes 1 to 3, the bytes after the NAL
		// header byte. Null if neither is there.
		byte[] pl = profileLevel;
		if (pl == null && sps != null && sps.length >= 4)
			pl = new byte[] { sps[1], sps[2], sps[3] };
		if (pl == null)
			return null;
		return String.format("%02x%02x%02x", pl[0] & 0xFF, pl[1] & 0xFF, pl[2] & 0xFF);
	}

	// RFC 6184 sprop-parameter-sets: Base64 of the SPS and each PPS, separated by commas
	public String getSpropParameterSetsStr()
	{
		// Null without an SPS; with no PPS the string is the SPS alone.
		if (sps == null)
			return null;
		StringBuilder sb = new StringBuilder(Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			sb.append(',').append(Base64.getEncoder().encodeToString(pps));
		return sb.toString();
	}
}
