package com.lanteza.wms.mediareader.h264.atom;

// the track fragment header (tfhd) of one track in one movie fragment, and where its samples start
public class QTFragmentMfhdData
{
	public int trakId = 0;
	/**
	 * -1 until the tfhd supplies a base offset.
	 */
	public long base_data_offset = -1;
	/**
	 * Starts at 1, because sample description indexes count from 1.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// number of the track's first sample in this fragment, and samples of this fragment's trun boxes read so far
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
