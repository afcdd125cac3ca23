package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its IV, its bytes (clear and encrypted parts in order) and, for video,
 * the clear/encrypted length of each NAL unit (sub sample).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Each entry is {bytesClear, bytesEncrypted}, in the order the sub samples appear in the
	 * sample.
	 */
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new int[] {bytesClear, bytesEncrypted});
	}

	public List<int[]> getSegments()
	{
		return segments;
	}
}
