package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

// the parameter sets of an HEVCDecoderConfigurationRecord: the VPS, the first SPS (sps), all SPSs (psps) and the PPSs (ppss)
public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = new ArrayList<byte[]>();

	/**
	 * Joins the Base64 of each unit with commas. A null or empty list gives null, so no parameter
	 * set means no sprop value.
	 */
	private static String toSprop(List<byte[]> units)
	{
		if (units == null || units.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte[] unit : units)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(unit));
		}
		return sb.toString();
	}

	// RFC 7798 sprop-vps, sprop-sps and sprop-pps: Base64 of each parameter set, separated by commas
	public String getSpropVPS()
	{
		// Only the one VPS kept in vps is encoded. Null when there is none.
		return vps == null ? null : Base64.getEncoder().encodeToString(vps);
	}

	public String getSpropSPS()
	{
		return toSprop(psps);
	}

	public String getSpropPPS()
	{
		return toSprop(ppss);
	}
}
