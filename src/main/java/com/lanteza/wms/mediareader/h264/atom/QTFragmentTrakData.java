/*
 * Collects one track's sample tables across movie fragments as raw big-endian bytes, appended in
 * the order the fragments are read. Callers add one duration, size and composition offset per
 * sample, plus a chunk and a file offset per run. They then call flush once at the end to hand the
 * buffers to the stbl as tables.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// the sample tables of one track of a fragmented file, gathered from all its movie fragments; flush writes them into the track's stbl
// in the layout of the stts, stsz, stss, stsc, stco and ctts boxes
public class QTFragmentTrakData
{
	private long currentSample = 0;
	private final ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private int lastDuration = -1;
	private int lastDurationCount = 0;
	private final ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private final ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private final ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private boolean hasCTTS = false;
	private final ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private final ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();
	private int chunkCount = 0;
	private int sampleCount = 0;

	/**
	 * Writes the low 32 bits of value, most significant byte first; ByteArrayOutputStream keeps
	 * only the low 8 bits of each write.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24));
		out.write((int)(value >> 16));
		out.write((int)(value >> 8));
		out.write((int)value);
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Durations are run-length coded: 1000, 1000, 500 gives the rows (2, 1000) and (1, 500), and
	 * the last row is written only when flush runs.
	 */
	public void addTimeToSample(int duration)
	{
		if (duration == lastDuration)
			lastDurationCount++;
		else
		{
			flushTimeToSample();
			lastDuration = duration;
			lastDurationCount = 1;
		}
	}

	private void flushTimeToSample()
	{
		if (lastDurationCount > 0)
		{
			writeInt(timeToSample, lastDurationCount);
			writeInt(timeToSample, lastDuration);
		}
		// Resets the run so that a second flush writes nothing more.
		lastDurationCount = 0;
	}

	public void addSampleSize(int size)
	{
		writeInt(sampleSizes, size);
		sampleCount++;
	}

	// sync samples are numbered from 0 here, from 1 in the stss table
	public void addSyncSample(long sample)
	{
		writeInt(syncSamples, sample + 1);
	}

	public void addCTTS(int offset)
	{
		// Every sample gets its own row with count 1; hasCTTS stays false if every offset is 0,
		// and then no ctts table is set.
		writeInt(ctts, 1);
		writeInt(ctts, offset);
		hasCTTS |= offset != 0;
	}

	// one trun is one chunk of count samples
	public void addChunk(int count, int sampleDescriptionIndex)
	{
		chunkCount++;
		// Rows list every chunk by its 1-based number, rather than only the chunks where the
		// sample count changes.
		writeInt(sampleToChunk, chunkCount);
		writeInt(sampleToChunk, count);
		writeInt(sampleToChunk, sampleDescriptionIndex);
	}

	public void addChunkFileOffset(long offset)
	{
		// Offsets are stored as 64-bit big-endian values: the high four bytes here, the low four
		// through writeInt.
		chunkOffsets.write((int)(offset >> 56));
		chunkOffsets.write((int)(offset >> 48));
		chunkOffsets.write((int)(offset >> 40));
		chunkOffsets.write((int)(offset >> 32));
		writeInt(chunkOffsets, offset);
	}

	private static IFastIntBuffer intTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer ret = new FastIntDirect();
		ret.setEntrySize(entrySize);
		ret.setDataSize(dataSize);
		ret.setData(data);
		return ret;
	}

	private static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer ret = new FastLongDirect();
		ret.setEntrySize(entrySize);
		ret.setDataSize(entrySize);
		ret.setData(data);
		return ret;
	}

	public void flush(QTAtomstbl stbl)
	{
		flushTimeToSample();
		stbl.setTimeToSample(intTable(timeToSample.toByteArray(), 8, 4));
		// A sample size of 0 makes readers use the per-sample sizes table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(sampleSizes.toByteArray(), 4, 4));
		stbl.setSampleCount(sampleCount);
		// Without any recorded sync sample, this method does not set the stss table.
		if (syncSamples.size() > 0)
			stbl.setSyncSamples(longTable(syncSamples.toByteArray(), 4));
		stbl.setSampleToChunk(intTable(sampleToChunk.toByteArray(), 12, 4));
		stbl.setChunkOffsets(longTable(chunkOffsets.toByteArray(), 8));
		if (hasCTTS)
			stbl.setCttsValues(intTable(ctts.toByteArray(), 8, 4));
	}
}
