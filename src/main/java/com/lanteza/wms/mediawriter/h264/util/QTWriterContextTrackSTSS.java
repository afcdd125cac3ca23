/*
 * Stores each sync sample number as one 4-byte row, 4096 rows (16384 bytes) per block, spilling
 * full blocks to the temporary file. count gives how many sync samples were added.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack Track)
	{
		super(Track,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addSyncSample(long sampleNum)
	{
		BufferUtils.longToByteArray(sampleNum,this.block,(this.currRow*BYTESPERROW),this.BYTESPERROW);

		this.currRow++;
		this.count++;

		if (this.currRow >= ROWSPERBLOCK)
		{
			this.flushBlock(this.block,JSON.endsWith("",7*21),this.currRow*BYTESPERROW);
			this.currRow=0;
		}
	}
};
