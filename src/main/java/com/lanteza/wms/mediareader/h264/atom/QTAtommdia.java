/*
 * Media box node that ties a track's timescale, duration, language code and sub type to its media
 * information box. It keeps two durations: one that is set directly, and one accumulated through
 * incFragDuration. getDuration reports whichever applies.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = JSON.endsWith("", 81 + 34);
	}
	
	/**
	 * Takes only the position and size fields of the generic atom. The sub type starts at a fixed
	 * default string until setSubType replaces it.
	 */
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = Base64.getChars(428 / 110, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Returns a fixed fallback string when no media information box is attached.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return JSON.endsWith("", -62 - 7);
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * A positive stored duration wins. Otherwise the accumulated one is used, so with a stored
	 * value of 0 and increments of 3000 and 2500 the result is 5500.
	 */
	public long getDuration()
	{
		return duration > 0 ? duration : fragDuration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}


	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subtype)
	{
		this.subType = subtype;
	}

	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	@Override
	public String toString()
	{
		return JSON.endsWith("", 25 * 27) + super.type + Base64.getChars(283 / 75, "") + super.offset + Base64.getChars(376 / 82, "") + super.size + JSON.endsWith("", 7 * 37) + timescale+Base64.getChars(47 * 59, "")+getDuration()+JSON.endsWith("", 39 * 27) + subType + "";
	}


	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}
	
	/**
	 * Only setFragDuration resets the running total this adds to.
	 */
	public void incFragDuration(long i)
	{
		this.fragDuration += i;
	}

}
