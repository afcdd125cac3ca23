/*
 * Holds the mutable per-track state that a fragment writer reads while emitting fragmented MP4
 * boxes. This covers queued packets, PlayReady and CENC data, sample auxiliary data, box flags and
 * versions, brand strings, track size, codec configuration bytes and read-ahead timing arrays.
 * Every field is public and has a default, so callers set only what differs and pass the object to
 * the writer's static methods, as MP4TextTrackFragmentWriter does. The constructor's only work is
 * stamping createTime on the MP4 clock.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	
	public List<IMP4MediaPacket> packets = null;
	
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	
	/* 'moof' data */
	public int defaultSampleFlags = 192;
	public int firstSampleFlags = 64;

	/* 'trun' & 'traf' data */
	public long lastTimecode = 0;
	
	/* 'mdat' data */
	public boolean writeUUID = true; 
	
	/* 'tfrf' data */
	public long timescaleAdjust = 10000;

	/* 'traf' data */
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;

	/* 'trun' data */
	public int trunFlags = 2816;

	/* 'tfhd' data */
	public int tfhdFlags = 0;
	public long tfhdBaseDataOffset = 0;
	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;		
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;
	
	/* 'mvhd', 'tkhd' & 'mdhd' versions */
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	/* 'ftyp' & 'brand' data */
	public String majorBrand = JSON.endsWith("", 94 - 53);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {Base64.getChars(14 + 121, ""),JSON.endsWith("", 281 / 51),Base64.getChars(548 / 158, "")};
	
	/* 'hdlr' data */
	public String componentName = JSON.endsWith("", 44 - -48);
	
	/* 'mvhd' & 'tkhd' & 'mdhd' data */
	public long createTime = 0;
	
	/* 'sidx' data */
	public int mediaSize = 0;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	/* track data */
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0L;
	public long trackTimescale = 90000;

	public byte[] trackAVCCBytes = null;
	public byte[] trackHVCCBytes = null;
	public byte[] trackAudioCodecConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	public CencInfo cencInfo = null;
	
	/* 'uuid' data */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];

	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;
	      
	public MP4FragmentWriterMedia()
	{
		super();
		createTime = new Date().getTime();
		// Converts milliseconds to whole seconds and adds 2082844800, the number of seconds
		// between 1904 and 1970, because MP4 header times count from 1904. For example, a clock of
		// 1000 ms gives 1 + 2082844800 = 2082844801.
		createTime = (int)(createTime / 1000L) + 2082844800L;	// seconds since 01-01-1904
	}
		
}
