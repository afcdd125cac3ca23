package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// a whole MP4 file: its moov box and, for a fragmented file, the sample tables gathered from its fragments
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Keyed by track ID; an entry is created the first time a track ID is requested.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTMediaContainer(QTAtom atom)
	{
		super(atom);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Never returns null; an unknown track ID gets a new empty entry.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData ret = fragmentTrakData.get(trakId);
		if (ret == null)
		{
			ret = new QTFragmentTrakData();
			fragmentTrakData.put(trakId, ret);
		}
		return ret;
	}

	// writes the sample tables gathered from the fragments into the tracks of the moov box
	public void flush()
	{
		// Does nothing without a moov atom. Data for a track ID with no matching trak, or whose
		// trak has no stbl, is skipped.
		if (moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
