package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a source video frame carries that the encoded frames take over: its AMF extra data and its SEI NAL units.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame frame = null;
	private Map<String, ?> extraData = null;
	private List<IPacketFragment> seiNALUnits = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Unchecked cast. The caller chooses T, and a T that does not match the stored values fails
	 * only when an entry is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getExtraData()
	{
		return (Map<String, T>)extraData;
	}

	public void setExtraData(Map<String, Object> extraData)
	{
		this.extraData = extraData;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	/**
	 * Wraps each array in a PacketFragment and replaces any earlier list. nalUnits must not be
	 * null.
	 */
	public void setSEINALUnits(List<byte[]> nalUnits)
	{
		List<IPacketFragment> units = new ArrayList<IPacketFragment>();
		for (byte[] nalUnit : nalUnits)
			units.add(new PacketFragment(nalUnit));
		this.seiNALUnits = units;
	}
}
