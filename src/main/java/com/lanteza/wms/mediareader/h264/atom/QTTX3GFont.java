package com.lanteza.wms.mediareader.h264.atom;

// one entry of the font table of a 3GPP timed text sample description
public class QTTX3GFont
{
	public int fontId = 0;
	/**
	 * Null until a name is set.
	 */
	public String fontName = null;
}
