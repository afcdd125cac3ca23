package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

// state of one MP4 file being written: its tracks, the boxes still open, the movie timescale and, when the
// file is appended to, what was read from the existing file
public class QTWriterContext
{
	// seconds from 1904-01-01 (MP4 time base) to 1970-01-01
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private final List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Start positions of the boxes still open. Each writeStart pushes one and each writeStop pops
	 * one, so they must pair in nested order. pop on an empty deque throws.
	 */
	private final Deque<Long> startLocs = new ArrayDeque<Long>();
	/**
	 * One buffer per context, reused by stopAtom for box headers.
	 */
	private final byte[] workBuffer = new byte[QTWriterUtils.MOOVCOPYBUFFERSIZE];
	private long timescale = 1000;
	/**
	 * Fixed at construction, so every box of the file gets the same creation and modification
	 * time.
	 */
	private final long time = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
	private int highestAtomVersion = 0;
	private String majorBrand = "isom";
	/**
	 * Written in ftyp as a 32-bit minor version (0x200).
	 */
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = {"isom", "iso2", "avc1", "mp41"};

	private long mdatLocation = 0;
	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	/**
	 * -1 until loadForAppend finds the box. isMoovAboveMDat needs both offsets.
	 */
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	// the temporary file where the sample table blocks of the tracks are kept until the moov box is written
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the type, and adds a new one when none exists. Asking for a track
	 * therefore creates it even if no sample is ever added.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	// the video (type 0), audio (type 1) and data (type 2) track, made when first asked for
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	/**
	 * Counts only tracks holding samples, the same tracks writeTracks writes. With video and audio
	 * samples, the result is 3.
	 */
	public int getNextTrackId()
	{
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// creation time in seconds since 1904-01-01
	public long getTime()
	{
		return time;
	}

	// movie duration in the movie timescale: the longest track
	public long getDuration()
	{
		long ret = 0;
		for (QTWriterContextTrack track : tracks)
			ret = Math.max(ret, track.getDuration(timescale));
		// When appending, the duration of the existing file is the minimum.
		return Math.max(ret, appendDuration);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	// ends the pending sample table entries of every track
	public void flush(RandomAccessFile file)
	{
		// The file argument is not used. Each track closes its open chunk and last sample
		// duration.
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	// duration of the file appended to, in the movie timescale
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: 45000 units at timescale 600 give 75000 ms. A timescale of 0 gives 0 instead of
		// dividing.
		return timescale > 0 ? appendDuration * 1000 / timescale : 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	// in the file appended to, the moov box comes before the mdat box
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
