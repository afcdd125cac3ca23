package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomudta extends QTAtom
{
	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}
}
