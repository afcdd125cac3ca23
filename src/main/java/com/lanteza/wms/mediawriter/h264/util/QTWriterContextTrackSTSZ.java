/*
 * Stores each sample size as a 4-byte row and tracks whether all sizes seen so far are equal,
 * which callers read through isAllSameSize and getFixedSize. A row is written for every size, even
 * while all sizes are equal.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	/**
	 * -1 marks that no size has been added yet; the first addSize replaces it, so isAllSameSize is
	 * false for an empty table. For example, sizes 100, 100, 120 leave fixedSize at 100 and
	 * allSameSize false.
	 */
	private long fixedSize = -1;
    private long appendSampleSize = 0;
    private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack Track)
	{
		super(Track,ROWSPERBLOCK,BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		return (this.allSameSize && (this.fixedSize != -1));
	}

	public long getFixedSize()
	{
		return this.fixedSize;
	}

	public void addSize(long size)
	{
		if (this.fixedSize == -1)
			this.fixedSize = size;
		else if (this.fixedSize != size)
			this.allSameSize = false;

		BufferUtils.longToByteArray(size,this.block,(this.currRow*BYTESPERROW),this.BYTESPERROW);

		this.currRow++;
		this.count++;

		if (this.currRow >= ROWSPERBLOCK)
		{
			this.flushBlock(this.block,Base64.getChars(-51 - -13,")//'"),this.currRow*BYTESPERROW);
			this.currRow=0;
		}
	}

	public void setIsAllSameSize(boolean is)
	{
		this.allSameSize = is;
	}

    public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
