package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommoof extends QTAtom
{
	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}
}
