/*
 * Expands a track's sample tables once, at construction, into per-sample arrays, so every later
 * lookup is an array index or a binary search. The cursor is a single sample number that may sit
 * at -1 or at the sample count, which are the two end states. Getters clamp it to the nearest real
 * sample. Times are converted to milliseconds with the track's timescale.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks the samples of one track: decode time, composition offset, file position, size, sample description and sync flag
// of each sample, worked out from the stts, ctts, stsz, stsc, stco and stss tables of the track
public class QTMediaCursor
{
	private final QTAtomtrak trak;
	private final long timescale;
	private int sampleCount = 0;
	private long[] decodeTimes = new long[0];
	private int[] compositionOffsets = null;
	private long[] fileLocs = new long[0];
	private int[] sizes = new int[0];
	private int[] sampleDescs = new int[0];
	private long[] syncSamples = null;
	private long totalSize = 0;

	private long sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtommdia mdia = trak.getMdiaAtom();
		QTAtomstbl stbl = mdia != null && mdia.getMinfAtom() != null ? mdia.getMinfAtom().getStblAtom() : null;
		long ts = mdia != null ? mdia.getTimescale() : 0;
		// Without a media box or a positive timescale, 1000 is used, so timecodes and milliseconds
		// are then equal.
		this.timescale = ts > 0 ? ts : 1000;
		if (stbl != null)
			readTables(stbl);
	}

	private void readTables(QTAtomstbl stbl)
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts == null)
			return;
		int count = 0;
		for (int row = 0; row < stts.length(); row++)
			count += stts.get(row, 0);
		IFastIntBuffer stsz = stbl.getSampleSizes();
		if (stbl.getSampleSize() == 0 && stsz != null)
			count = Math.min(count, stsz.length());
		sampleCount = count;

		decodeTimes = new long[count];
		long time = 0;
		int s = 0;
		for (int row = 0; row < stts.length() && s < count; row++)
		{
			int n = stts.get(row, 0);
			int delta = stts.get(row, 1);
			for (int i = 0; i < n && s < count; i++)
			{
				// Decode times are running sums: stts rows (3, 512) and (2, 1024) give 0, 512,
				// 1024, 1536, 2560.
				decodeTimes[s++] = time;
				time += delta;
			}
		}

		IFastIntBuffer ctts = stbl.getCttsValues();
		if (ctts != null)
		{
			// Samples past the last ctts row keep offset 0.
			compositionOffsets = new int[count];
			s = 0;
			for (int row = 0; row < ctts.length() && s < count; row++)
			{
				int n = ctts.get(row, 0);
				int offset = ctts.get(row, 1);
				for (int i = 0; i < n && s < count; i++)
					compositionOffsets[s++] = offset;
			}
		}

		sizes = new int[count];
		for (s = 0; s < count; s++)
		{
			sizes[s] = stbl.getSampleSize() != 0 ? (int)stbl.getSampleSize() : (stsz != null ? stsz.get(s, 0) : 0);
			totalSize += sizes[s];
		}

		fileLocs = new long[count];
		sampleDescs = new int[count];
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer stco = stbl.getChunkOffsets();
		if (stsc != null && stco != null)
		{
			s = 0;
			int row = 0;
			for (int chunk = 1; chunk <= stco.length() && s < count; chunk++)
			{
				// Each stsc row starts at a 1-based chunk number, and the row moves on once the
				// next row's first chunk is reached; e.g. rows (1, 4) and (3, 2) give chunks 1 and
				// 2 four samples each and chunk 3 two.
				while (row + 1 < stsc.length() && stsc.get(row + 1, 0) <= chunk)
					row++;
				int perChunk = stsc.get(row, 1);
				int desc = stsc.get(row, 2);
				long loc = stco.getLong(chunk - 1);
				for (int i = 0; i < perChunk && s < count; i++)
				{
					fileLocs[s] = loc;
					sampleDescs[s] = desc;
					// Samples in a chunk sit back to back from the chunk offset.
					loc += sizes[s];
					s++;
				}
			}
		}

		IFastLongBuffer stss = stbl.getSyncSamples();
		if (stss != null)
		{
			syncSamples = new long[stss.length()];
			for (int i = 0; i < syncSamples.length; i++)
				syncSamples[i] = stss.getLong(i) - 1;
		}
	}

	public QTAtomtrak getTrack()
	{
		return trak;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return sample < 0 || sample >= sampleCount;
	}

	public boolean isSampleValid(long s)
	{
		return s >= 0 && s < sampleCount;
	}

	// true if the sample exists
	public boolean moveToSample(long s)
	{
		sample = s;
		return isSampleValid(s);
	}

	public void moveNextSample()
	{
		if (sample < sampleCount)
			sample++;
	}

	public void movePrevSample()
	{
		if (sample >= 0)
			sample--;
	}

	private int index()
	{
		// Clamps so that a cursor at -1 or at the count reads sample 0 or the last sample instead
		// of failing.
		return (int)Math.max(0, Math.min(sample, sampleCount - 1));
	}

	// decode time of the current sample, in the track's timescale
	public long getTimecode()
	{
		return sampleCount == 0 ? 0 : decodeTimes[index()];
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	// composition offset of the current sample, in the track's timescale
	public int getCTTS()
	{
		return compositionOffsets == null || sampleCount == 0 ? 0 : compositionOffsets[index()];
	}

	public long getCTTSMillis()
	{
		return timecodeToTimeMillis(getCTTS());
	}

	public long getFileLoc()
	{
		return sampleCount == 0 ? 0 : fileLocs[index()];
	}

	public long getSize()
	{
		return sampleCount == 0 ? 0 : sizes[index()];
	}

	// sample description index (from 1) of the current sample
	public long getSampleDesc()
	{
		return sampleCount == 0 ? 0 : sampleDescs[index()];
	}

	public boolean isKeyFrame()
	{
		return isSyncSample(sample);
	}

	private boolean isSyncSample(long s)
	{
		// No sync table means every sample is a key frame.
		return syncSamples == null || java.util.Arrays.binarySearch(syncSamples, s) >= 0;
	}

	public long sampleToTimecode(long s)
	{
		if (sampleCount == 0)
			return 0;
		return decodeTimes[(int)Math.max(0, Math.min(s, sampleCount - 1))];
	}

	// the last sample that starts at or before timecode
	public long timecodeToSample(long timecode)
	{
		if (sampleCount == 0)
			return -1;
		int idx = java.util.Arrays.binarySearch(decodeTimes, timecode);
		// A miss gives the sample before the insertion point; e.g. times 0, 512, 1024 and timecode
		// 700 give sample 1, and a time before the first gives 0.
		if (idx < 0)
			idx = Math.max(0, -idx - 2);
		// Equal decode times step on to the last of the run, since binarySearch may land on any of
		// them.
		while (idx + 1 < sampleCount && decodeTimes[idx + 1] == decodeTimes[idx])
			idx++;
		return idx;
	}

	public long timeMillisToTimecode(long millis)
	{
		// Integer division truncates: at timescale 90000, 1500 ms gives 135000.
		return millis * timescale / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return timecode * 1000 / timescale;
	}

	// mode 1: the last key frame at or before the sample, 2: the first at or after it (else the last before), 3: the nearest
	public long findKeySample(long s, int mode)
	{
		if (sampleCount == 0)
			return -1;
		s = Math.max(0, Math.min(s, sampleCount - 1));
		if (syncSamples == null)
			return s;
		// When the sync table is present but empty, sample 0 is returned.
		if (syncSamples.length == 0)
			return 0;
		int idx = java.util.Arrays.binarySearch(syncSamples, s);
		if (idx >= 0)
			return s;
		int next = -idx - 1;
		long before = next > 0 ? syncSamples[next - 1] : -1;
		// With sync samples 0, 30, 60 and sample 40, mode 1 gives 30, mode 2 gives 60 and mode 3
		// gives 30 (10 away against 20); ties and any other mode take the earlier one.
		long after = next < syncSamples.length ? syncSamples[next] : -1;
		if (mode == 2)
			return after >= 0 ? after : before;
		if (mode == 3 && after >= 0 && (before < 0 || after - s < s - before))
			return after;
		return before >= 0 ? before : after;
	}

	public int getKeyFrameCount()
	{
		return syncSamples == null ? sampleCount : syncSamples.length;
	}

	public long getKeyFrameSample(int i)
	{
		return syncSamples == null ? i : syncSamples[i];
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	// [0] total size of the track, [1] the largest size of windowSize consecutive samples
	public long[] getTotalSizeAndPeakSize(int windowSize)
	{
		long peak = 0;
		long window = 0;
		for (int i = 0; i < sampleCount; i++)
		{
			window += sizes[i];
			// Sliding sum: sizes 5, 9, 3 with windowSize 2 give sums 5, 14, 12, so the peak is 14.
			if (i >= windowSize)
				window -= sizes[i - windowSize];
			peak = Math.max(peak, window);
		}
		// When no sum is positive (no samples, all sizes 0, or windowSize 0), the total stands in
		// for the peak.
		return new long[] {totalSize, peak > 0 ? peak : totalSize};
	}
}
