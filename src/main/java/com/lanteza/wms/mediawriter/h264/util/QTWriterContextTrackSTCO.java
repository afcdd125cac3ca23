/*
 * Stores each chunk offset as a full 8-byte row, 4096 rows (32768 bytes) per block, and spills the
 * block to the temporary file when it fills. append64Bit is only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
    private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack Track)
	{
		super(Track,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addOffset(long offset)
	{
		// Every offset gets its own row; nothing is collapsed as in the run-length tables.
		BufferUtils.longToByteArray(offset,this.block,(this.currRow*BYTESPERROW),this.BYTESPERROW);
	
		this.currRow++;
		this.count++;

		if (this.currRow >= ROWSPERBLOCK)
		{
			this.flushBlock(this.block,Base64.getChars(15-54,"*.83"),this.currRow*BYTESPERROW);
			this.currRow=0;
		}
	}

    public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
