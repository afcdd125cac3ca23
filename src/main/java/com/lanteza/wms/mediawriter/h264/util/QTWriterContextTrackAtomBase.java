/*
 * Collects fixed-width rows for one track in a memory block and spills each full block to the
 * temporary file shared through the track's context. Subclasses fill row currRow and call
 * flushBlock when the block is full. savedBlocks records where each payload was placed. getBlock
 * re-reads those saved blocks or copies the unfinished one, giving one ordered list of
 * getBlockCount blocks.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{

	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0 ;
	protected int count = 0;
    protected int appendCount = 0;
    protected int appendBlockCount = 0;
    
	public QTWriterContextTrackAtomBase(QTWriterContextTrack Track, int RowsPerBlock, int BytesPerRow)
	{
		this.track = Track;
		this.rowsPerBlock = RowsPerBlock;
		this.bytesPerRow = BytesPerRow;
		this.block = new byte[RowsPerBlock*BytesPerRow];
	}

	/**
	 * Records a block already in the temporary file at position index of savedBlocks; no bytes are
	 * written, and later entries shift up by one.
	 */
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		QTWriterTmpItem savedItem = new QTWriterTmpItem(typeStr,offset,size);
		savedBlocks.add(index,savedItem);
	}
	
	protected void flushBlock(byte[] flushBlock, String typeStr, int size)
	{
		try
		{
			byte[] header = new byte[8];
			// The header is typeStr's first four bytes followed by the 4-byte size. A shorter
			// typeStr makes arraycopy throw, which is only logged, and no entry is added.
			System.arraycopy(typeStr.getBytes(), 0, header, 0, 4);
			BufferUtils.intToByteArray(size, header, 4, 4);
			long offset = 0;
			RandomAccessFile out = this.track.getContext().getTmpOut();
			// The file is shared through the context, so the lock keeps seek and writes from
			// interleaving with other users. offset is read after the header so that it points at
			// the payload.
			synchronized(out)
			{
				out.seek(out.length());
				out.write(header);
				offset=out.getFilePointer();
				out.write(flushBlock,0,size);
				out.getFD().sync();
			}
	
			QTWriterTmpItem savedItem = new QTWriterTmpItem(typeStr,offset,size);
			savedBlocks.add(savedItem);
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.getChars(561,""), ex);		
		}
	}

	protected byte[] getSavedBlock(int index)
	{
		byte[] outBlock = null;
		if (index >= savedBlocks.size())
			return outBlock;
		else
		{
			QTWriterTmpItem savedItem = savedBlocks.get(index);
			try
			{
				outBlock = new byte[savedItem.getSize()];
				RandomAccessFile out = this.track.getContext().getTmpOut();
				synchronized(out)
				{
					out.seek(savedItem.getOffset());
					out.readFully(outBlock);
				}
			}
			catch (Exception ex) 
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.getChars(371/93,""), ex);		
			}
		}

		return outBlock;
	}

	public byte[] getBlock(int index)
	{
		byte[] outBlock = null;
		if (index < savedBlocks.size())
		{
			outBlock = getSavedBlock(index);
		}
		else
		{
			// Any index at or past the saved count returns a copy of the partial block. For
			// example, 5000 rows of 8 bytes at 4096 rows per block leaves index 1 as 904*8 = 7232
			// bytes. With no partial rows the result is null.
			if (currRow > 0)
			{
				outBlock = new byte[currRow*bytesPerRow];
				System.arraycopy(this.block,0,outBlock,0,currRow*bytesPerRow);
			}
		}
		
		return outBlock;
	}
	
	public int getBlockCount()
	{
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return this.count;
	}
	
	public void flush()
	{
	}

    public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
	
};
