package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and scratch state of one parse of an MP4 file
public class QTParseContext
{
	/**
	 * Stays -1 until setClientId is called; it is only put into log messages by the parser.
	 */
	private int clientId = -1;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	// large sample tables are read on demand through this reader, in chunks of indexBufferSize bytes
	private IRandomAccessReader indexFilePtr = null;
	private int indexBufferSize = 0;
	/**
	 * Goes up once for each table that reads through indexFilePtr instead of memory, and there is
	 * no way to lower it here.
	 */
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private byte[] atomBuffer = new byte[1024];

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	// number of sample tables that read through the index reader (it must stay open while any does)
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns 0, 1, 2, ... in the order track headers are met during this parse.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	// a buffer of at least size bytes, reused between atoms
	public byte[] getAtomBuffer(int size)
	{
		// The buffer grows but never shrinks, so callers must use only the first size bytes; the
		// tail can still hold bytes from an earlier atom.
		if (atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
