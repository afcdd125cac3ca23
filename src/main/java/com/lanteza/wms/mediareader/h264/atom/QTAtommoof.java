package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// a movie fragment box: its file offset and the fragment header data of each track in it
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Stays -1 until the fragment's mdat has been seen.
	 */
	private long mdatFileOffset = -1;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new HashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	// the mdat of the fragment: a track whose trun gave no file position has its samples at the start of the mdat data
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		this.mdatFileOffset = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			// Tracks whose file position is already set are skipped.
			if (!data.doFileoffset)
				continue;
			mediaContainer.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			// Cleared so that a later call does not add the same offset twice.
			data.doFileoffset = false;
		}
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		// Creates the entry on first use, so this never returns null.
		QTFragmentMfhdData ret = fragmentTrakData.get(trakId);
		if (ret == null)
		{
			ret = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, ret);
		}
		return ret;
	}
}
