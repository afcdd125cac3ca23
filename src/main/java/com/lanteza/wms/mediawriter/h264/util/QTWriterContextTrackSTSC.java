/*
 * Stores sample-to-chunk rows of three 4-byte fields (firstChunk, samplesPerChunk,
 * descriptionIndex), written exactly as passed with no merging of equal rows. A block holds 4096
 * rows, 4096*12 = 49152 bytes, and is spilled to the temporary file when full. The three append
 * fields are only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	// 32 bits firstChunk, 32 bits samplesPerChunk, 32 bits descriptionIndex
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";
    /**
     * These fields are public, so callers can change them directly as well as through the setters.
     */
    public long appendSamplesAccountedFor = 0;
    public long appendLastSamplesPerChunk = 0;
    public long appendLastFirstChunk = 0;

	
	public QTWriterContextTrackSTSC(QTWriterContextTrack Track)
	{
		super(Track,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addChunk(long firstChunk, long samplesPerChunk, long descriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk,			this.block,(this.currRow*BYTESPERROW)+0, 4);
		BufferUtils.longToByteArray(samplesPerChunk,	this.block,(this.currRow*BYTESPERROW)+4, 4);
		BufferUtils.longToByteArray(descriptionIndex,	this.block,(this.currRow*BYTESPERROW)+8, 4);
		this.currRow++;
		this.count++;

		// currRow is reset as soon as it reaches 4096, so the next row's offset stays inside the
		// 49152-byte buffer.
		if (this.currRow >= ROWSPERBLOCK)
		{
			this.flushBlock(this.block,Base64.getChars(89+120,"\"& 7"),this.currRow*BYTESPERROW);
			this.currRow=0;
		}
	}

    public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
