/*
 * Run-length encodes per-sample durations into 8-byte rows of run length and duration, each 4
 * bytes. A run is written when the duration changes, and the last run is written by flush. For
 * example, 10, 10, 10, 20 writes (3, 10) when the 20 arrives, and flush then writes (1, 20).
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{

	// 32 bits lengthInFrames, 32 bits duration
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean first = true;
	private long	lastDuration = 0;
	private long	runLength = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack Track)
	{
		super(Track,ROWSPERBLOCK,BYTESPERROW);
	}

	/**
	 * Unlike the offset table, this flush writes without a check: with no durations added it
	 * writes a row of run length 0 and duration 0.
	 */
	public void flush()
	{
		BufferUtils.longToByteArray(this.runLength,		this.block,(this.currRow*BYTESPERROW)+0, 4);
		BufferUtils.longToByteArray(this.lastDuration,	this.block,(this.currRow*BYTESPERROW)+4, 4);
		this.currRow++;
		this.count++;

		if (this.currRow >= ROWSPERBLOCK)
		{
			this.flushBlock(this.block,Base64.getChars(829/128,""),this.currRow*BYTESPERROW);
			this.currRow=0;
		}

		// Resetting first makes the next addDuration start a fresh run instead of extending the
		// flushed one.
		this.first = true;
	}


	public void addDuration(long duration)
	{
		// collapse repeated same frame durations into a single entry with a count
		if (this.first)
		{
			this.lastDuration = duration;
			this.runLength = 1;
			this.first=false;
		}
		else if (duration != this.lastDuration)
		{
			BufferUtils.longToByteArray(this.runLength, 	this.block,(this.currRow*BYTESPERROW)+0, 4);
			BufferUtils.longToByteArray(this.lastDuration, this.block,(this.currRow*BYTESPERROW)+4, 4);
			this.currRow++;
			this.count++;

			if (this.currRow >= ROWSPERBLOCK)
			{
				this.flushBlock(this.block,Base64.getChars(930/167,""),this.currRow*BYTESPERROW);
				this.currRow=0;
			}

			this.lastDuration = duration;
			this.runLength = 1;
		}
		else
			this.runLength++;
	}	
};
