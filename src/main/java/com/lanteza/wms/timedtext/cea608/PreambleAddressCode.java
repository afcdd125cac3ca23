package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded preamble address code: the row (1-15) and column the next characters go to, with the
 * color (ARGB), underline and italics they start with.
 */
public class PreambleAddressCode
{
	private static final int[] ROW_BY_HIBYTE = {11, 1, 3, 12, 14, 5, 7, 9};
	private static final long[] COLORS = {-1L, -16711936L, -16776961L, -16711681L, -65536L, -256L, -65281L, -1L};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = -1L;
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * The preamble address code that the byte pair holds (parity ignored), or null if it holds none.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = command.getHighByteNoParity();
		int lo = command.getLowByteNoParity();
		// A preamble code needs a high byte of 0x10 to 0x1F and a low byte of at least 0x40, both
		// with parity removed.
		if (hi < 0x10 || hi > 0x1F || lo < 0x40)
			return null;

		boolean secondRow = (lo & 0x20) != 0;
		int base = ROW_BY_HIBYTE[hi & 0x07];
		// The group with base row 11 has only one row, so its second-row form is not a preamble
		// code.
		if (base == 11 && secondRow)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = command.getCCChannel();
		pac.row = base + (secondRow ? 1 : 0);
		pac.underline = (lo & 0x01) != 0;
		// If bit 4 is set, this is an indent code: bits 1-3 give the column in steps of 4. For
		// example, low byte 0x56 gives (0x06 >> 1) * 4 = column 12.
		if ((lo & 0x10) != 0)
			pac.column = ((lo & 0x0E) >> 1) * 4;
		else
		{
			// Otherwise bits 1-3 pick the color, and attribute 7 also turns on italics.
			int attribute = (lo & 0x0E) >> 1;
			pac.color = COLORS[attribute];
			pac.italics = attribute == 7;
		}
		return pac;
	}
}
