package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomsinf extends QTAtom
{
	public QTAtomsinf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomsinf(QTAtom atom)
	{
		super(atom);
	}
}
