package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Parameter sets found in an H.264 or H.265 frame: VPS (H.265), SPS, the SPS list (H.265) and the PPS list.
 */
public class RTPPacketCodecConfigInfo
{
	/**
	 * A field stays null when the frame holds no such parameter set.
	 */
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
