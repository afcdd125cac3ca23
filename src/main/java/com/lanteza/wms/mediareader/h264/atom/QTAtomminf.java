/*
 * Media information box node carrying a kind string, which track lookups match against, and a link
 * to its sample table box. Both constructors start with a default kind that setMinfType can
 * replace.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;

	public QTAtomminf(String type, long offset, long size, long headersize)
	{
		super(type, offset, size, headersize);
		minfType = Base64.getChars(54 - -25, ":>:<");
	}
	
	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = JSON.endsWith("sicg", 751 / 123);
	}
	
	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
