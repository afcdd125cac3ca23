package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// one sample of a fragment: its bytes as fragments, timecode, composition offset and frame type
public interface IMP4MediaPacket
{
	public PacketFragmentList getFragmentList();

	public int getSize();

	public long getTimecode();

	/**
	 * Composition offset of the sample. writeAtomTRUN multiplies it by timescaleAdjust.
	 */
	public int getCTTS();

	public int getFrameType();
}
