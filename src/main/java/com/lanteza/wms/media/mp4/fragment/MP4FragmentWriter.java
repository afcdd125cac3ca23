/*
 * Serializes fragmented ISO base media (MP4) boxes into a caller-supplied byte array, with size
 * functions that predict each box's byte length so callers can size buffers or work out offsets
 * before writing anything. Every writer takes the array, a cursor and an MP4FragmentWriterContext,
 * and returns the advanced cursor. A box is built by reserving its 8-byte header with startAtom,
 * writing the body, then backfilling size and type with stopAtom. Container boxes are split into
 * writeStartX and writeStopX pairs that push and pop the header position on the context, so those
 * calls must nest. All field values come from MP4FragmentWriterMedia (packets, timing, track
 * metadata, CENC and PlayReady data), and most writers catch any exception, log it, and return the
 * cursor as far as it had advanced.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and no instance state, so each call works only through its arguments
 * and the shared writer context.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier copied whole at the start of the PlayReady uuid box; getPlayReadySize counts
	 * GUIDESIZE bytes for it, so the two agree only when this array is 16 bytes long.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars(9 + 28, ""));

	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.endsWith("", 9 * 21));
	/**
	 * Offsets into the box written by writeAtomUUIDDuration, counted from the end of its 8-byte
	 * header: 16 uuid bytes plus 4 version/flags bytes put the start time at 20, and the 8-byte
	 * start time puts the duration at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied whole at the start of the read-ahead uuid box; the size formulas count 16 bytes for
	 * it.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars(30 - 23, ""));

	/**
	 * A 4-byte size followed by a 4-byte type; startAtom reserves exactly this many bytes, and
	 * stopAtom fills them in.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * The 1-byte version and 3-byte flags that open every full box.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * Each tfhd bit below 0x010000 adds an optional field: 8 bytes for the base data offset and 4
	 * for each of the others. getTfhdSize and writeAtomTFHD test them in the same order, while the
	 * two high bits add no bytes.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x0001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x0002;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x0008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x0010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x0020;
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 0x010000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x020000;
	
	/**
	 * Each trun bit adds either one 4-byte field (data offset, first-sample flags) or one 4-byte
	 * field per sample (duration, size, flags, time offset), as getTRUNSize and writeAtomTRUNDASH
	 * show.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Sums getSize over all packets and returns 0 for an empty list; callers pass this total as
	 * the mdat payload size.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for(IMP4MediaPacket packet: media.packets)
			size += packet.getSize();
		return size;
	}
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Predicts the bytes written for a single-track fragment built with writeAtomTRUN and
	 * writeAtomSDTP. Example: two packets, tfhd flags 0, no uuid or PlayReady data gives 8 moof +
	 * 16 mfhd + 8 traf + 16 tfhd + 40 trun + 14 sdtp + 8 mdat = 110, plus the media bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeData)
	{
		int size = 0;
		int moofSize = 0;
		int sampleCount = media.packets.size();
		int mediaSize = 0;
		
		// With includeData false the result covers only headers; the mdat header is still counted,
		// but its payload is not.
		if (includeData)
		{
			for(IMP4MediaPacket packet: media.packets)
				mediaSize += packet.getSize();
		}

		// moof box
		moofSize += ATOMHEADERSIZE;	// atom header size

		// mfhd full box
		moofSize += 16;	// full box header size

		// traf box
		moofSize += ATOMHEADERSIZE;										// atom header size
		moofSize += getTfhdSize(media);
		// A fixed 16 bytes plus 12 per sample, which matches writeAtomTRUN's constant flags of
		// duration, size and time offset at 4 bytes each.
		moofSize += 16 + (12 * sampleCount);				// trun full box
		// 8 header + 4 version/flags + one dependency byte per sample, as written by
		// writeAtomSDTP.
		moofSize += 12 + sampleCount;						// sdtp full box
				
		// The duration uuid box is 8 + 16 + 4 + 16 = 44 bytes. The read-ahead box is 29 bytes (8 +
		// 16 + 4 + 1 count byte) plus 16 per entry, so three entries add 77.
		if (media.writeUUID) {
			moofSize += (8 + 16 + 4 + 16);
			moofSize += 20 + 9 + (media.readAheadDurations.length<<4);
		}
		
		// playready
		moofSize += getPlayReadySize(media.playReadySampleData);			// playready box
		
		// mdat box
		moofSize += ATOMHEADERSIZE + mediaSize;								// atom header size + media size
		
		// moofSize already includes the mdat header and payload, so the returned size covers the
		// whole fragment, not just the moof.
		size += moofSize;
		return size;
	}

	/**
	 * Predicts the init segment length as ftyp followed by moov, with moov holding mvhd, optional
	 * pssh boxes, iods, mvex and one trak per track. The audio track is listed before video, and
	 * the order of additions matches the nesting the writers produce.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio, boolean writeMEHD)
	{
		int size = 0;
		List<MP4FragmentWriterMedia> mediaList = null;

		boolean drmActive = false;
		MP4FragmentWriterMedia media = null;
		// The main media, which supplies brands, movie header and pssh data, is audio when present
		// and video otherwise; at least one of the two must be non-null.
		MP4FragmentWriterMedia mainMedia = audio;
		if(mainMedia == null)
			mainMedia = video;

		mediaList = new ArrayList<MP4FragmentWriterMedia>();
		media = null;
		if (audio != null)
		{
			mediaList.add(audio);
			drmActive |= (audio.cencInfo != null && audio.cencInfo.isValid());
		}
		if (video != null)
		{
			mediaList.add(video);
			drmActive |= (video.cencInfo != null && video.cencInfo.isValid());
		}
		
		// write ftyp
		size += getFTYPSize(mainMedia);			

		// write moov
		size += ATOMHEADERSIZE;
		size += getMVHDSize(mainMedia);
		// drmActive is set if either track has valid CENC data, but pssh boxes are counted from
		// the main media's DRM map only, one box per entry.
		if (drmActive && mainMedia.cencInfo != null) {
			for(ICencDRMInfo drmInfo: mainMedia.cencInfo.getDRMs().values())
				size += getPsshAtomSize(mainMedia, drmInfo);
		}
		size += getIODSSize(mainMedia);

		size += ATOMHEADERSIZE;
		
		// write mvex
		for(MP4FragmentWriterMedia writeMedia: mediaList) {
			// mehd is optional per track, while each listed track always gets a trex.
			if (writeMEHD)
				size += getMEHDSize(writeMedia);
			size += getTREXSize(writeMedia);
		}
		
		// write track atoms
		for(MP4FragmentWriterMedia writeMedia: mediaList) {
			// write atom header size
			size += ATOMHEADERSIZE;
			// write track atom
			size += getTKHDSize(writeMedia);

			// write mdia atom
			size += ATOMHEADERSIZE;
			size += getMDHDSize(writeMedia) + getHDLRSize(writeMedia);

			// write minf atom
			size += ATOMHEADERSIZE;
			size += getVMHDSMHDSize(writeMedia);

			// write dinf atom
			size += ATOMHEADERSIZE;
			size += getDREFSize(writeMedia);

			// write stbl atom
			size += ATOMHEADERSIZE;
			// The init segment's sample tables are the fixed-size empty variants: 16 bytes each
			// for stts, stsc and stco and 20 for stsz, with sample descriptions carried by stsd.
			size += getSTSDSize(writeMedia) + getSTTSEmpty(writeMedia) + getSTSCEmpty(writeMedia) + getSTSZEmpty(writeMedia) + getSTCOEmpty(writeMedia);
		}
		
		return size;
	}

	/**
	 * A fragment file opens with styp and then the fixed 52-byte sidx, and this returns their
	 * combined length.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		int size = 0;

		// styp atom
		size += getSTYPSize(video, audio);
		// sidx atom
		size += getSIDXSize(video, audio);

		return size;
	}

	/**
	 * Predicts everything in a DASH fragment before the mdat payload: moof and mfhd, pssh boxes,
	 * one traf per present track, and the 8-byte mdat header.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		int size = 0;

		// moof box
		size += ATOMHEADERSIZE;	// atom header size

		// mfhd full box
		size += 16;	// full box header size

		// pssh data comes from audio when present, otherwise video, so at least one track must be
		// non-null.
		MP4FragmentWriterMedia cencMedia = audio != null ? audio : video;
		if (cencMedia.cencInfo != null && cencMedia.cencInfo.isValid())
		{
			for (ICencDRMInfo drmInfo : cencMedia.cencInfo.getDRMs().values())
				size += getPsshAtomSize(cencMedia, drmInfo);
		}
		
		// traf box(es)
		for(int mi=0;mi<2;mi++) {
			MP4FragmentWriterMedia media = null;
			// Index 0 is video and 1 is audio, so trafs are counted in the same order the caller
			// is expected to write them, and a null track is skipped.
			switch(mi) {
			case 0:
				media = video;
				break;
			case 1:
				media = audio;
				break;
			}

			if(media == null)
				continue;

			// traf box
			size += ATOMHEADERSIZE;										// atom header size
			size += getTfhdSize(media);
			size += getTFDTSize(media);
			size += getTRUNSize(media);
			
			if (media.writeUUID) {
				size += 8 + 16 + 4 + 16;
				size += 20 + 9 + (media.readAheadDurations.length<<4);
			}
			
			// Valid CENC data adds saiz, saio and senc for each track, plus sbgp and sgpd only
			// when keys rotate.
			if (media.cencInfo != null && media.cencInfo.isValid()) {
				size += getSaizSize(media);
				size += getSAIOSize(media);
				size += getSencSize(media);
				if (media.cencInfo.getIsRotatingKeys()) {
					size += getSbgpSize(media);
					size += getSgpdSize(media);
				}
			}
		}
		
		// Only the mdat header is counted; the media payload is left to the caller.
		size += ATOMHEADERSIZE;	// mdat atom header size
		
		return size;
	}

	/**
	 * Single-track counterpart of getDashFragmentMOOFHeaderSize that counts the PlayReady uuid box
	 * instead of CENC boxes and pssh data.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		size += 8;					// moof
		size += 16;					// versioned atom head
		size += 8;	// traf size
		size += getTfhdSize(media);
		size += getTFDTSize(media);
		size += getTRUNSize(media);
		
		if (media.writeUUID) {
			size += (8 + 16 + 4 + 16);
			size += 20 + 9 + (media.readAheadDurations.length<<4);
		}
		
		// getPlayReadySize returns 0 for null sample data, so tracks without PlayReady add
		// nothing.
		size += getPlayReadySize(media.playReadySampleData);				// playready 
		size += 8;					// mdat
		
		return size;
	}
	
	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: 8 header + 16 uuid + 4 version/flags + optional key
	 * block + 4 count + the sample data's own byte size. With a key id and 100 bytes of sample
	 * data this is 8+16+4+20+4+100 = 152.
	 */
	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		int size = 0;
		
		if (sampleData != null)
		{
			// The key block is a 3-byte algorithm id, a 1-byte IV length and a 16-byte key id, for
			// 20 bytes.
			int keyIdSize = (sampleData.getKeyId() != null) ? 4 + GUIDESIZE : 0;
			size += 8
					+ GUIDESIZE 		// uuid
					+ 4 				// version and flags
					+ keyIdSize
					+ 4 				// sample count
					+ sampleData.getSize();
		}
		
		return size;
	}
	
	/**
	 * Writes nothing and only skips past the 8-byte header slot, returning where the body starts;
	 * that return value is the startLoc the matching stopAtom needs.
	 */
	public static int startAtom(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		// write atom size place holder
		return outPos + ATOMHEADERSIZE;
	}

	/**
	 * Backfills the header that sits 8 bytes before startLoc. Example: startAtom at 100 returns
	 * 108; if the body ends at 130, the size 30 goes at 100 and the type at 104. atomType must
	 * yield at least 4 bytes, because exactly 4 are copied.
	 */
	public static void stopAtom(byte[] out, int outPos, MP4FragmentWriterContext writerContext, String atomType, int startLoc)
	{
		int moofSize = (outPos-startLoc);
		int startPos = (outPos-moofSize) - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(moofSize + ATOMHEADERSIZE, out, startPos, 4);				// write the atom size
		System.arraycopy(atomType.getBytes(), 0, out, startPos+4, 4);							// write the atom type
	}

	// special handling for mdat with extended header: the header sits right before outPos
	public static void stopAtom(byte[] out, int outPos, MP4FragmentWriterContext writerContext, String atomType, int startLoc, int hdrSize)
	{
		// Ignores startLoc and places the header directly below outPos, declaring hdrSize bytes of
		// payload still to come. Example: with a header reserved at 500 and outPos 508, hdrSize
		// 1000 writes size 1008 at 500, so call it before the payload is appended.
		int moofSize = hdrSize;
		int startPos = outPos - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(moofSize + ATOMHEADERSIZE, out, startPos, 4);				// write the atom size
		System.arraycopy(atomType.getBytes(), 0, out, startPos+4, 4);							// write the atom type
	}
	
	/**
	 * Every writeStartX reserves a header and pushes the body start on the context, and the
	 * matching writeStopX pops it. Starts and stops must therefore nest in reverse order, as the
	 * sinf and schi calls in writeAtomSTSD do.
	 */
	public static int writeStartMOOF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	/**
	 * Closes whichever start was pushed last, so the box size spans from that start to outPos; the
	 * cursor itself is returned unchanged.
	 */
	public static int writeStopMOOF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", -27 - -20), startPos);
		return outPos;
	}

	public static int writeStartMOOV(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopMOOV(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", -4 - -20), startPos);
		return outPos;
	}

	/**
	 * Used inside writeAtomSTSD to wrap the original-format, scheme and scheme-info boxes of a
	 * protected sample entry.
	 */
	public static int writeStartSINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopSINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", -37 - -27), startPos);
		return outPos;
	}

	public static int writeStartTRAK(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopTRAK(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, Base64.getChars(104 + 107, ""), startPos);
		return outPos;
	}

	/**
	 * Pairs with either writeStopMDAT form: the plain one sizes mdat from written bytes, and the
	 * hdrSize one declares a payload length up front.
	 */
	public static int writeStartMDAT(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	/**
	 * Like every stop call, this pops the most recent pushed start, so it closes whatever box was
	 * opened last.
	 */
	public static int writeStopMDIA(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, Base64.getChars(-34 - 56, ""), startPos);
		return outPos;
	}

	public static int writeStartMDIA(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}


	public static int writeStopMVEX(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", 180 / 35), startPos);
		return outPos;
	}

	public static int writeStartMVEX(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopMINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", -8 - 41), startPos);
		return outPos;
	}

	public static int writeStartMINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopDINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", 33 + 2), startPos);
		return outPos;
	}
	
	public static int writeStartSTBL(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopSTBL(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", 647 / 202), startPos);
		return outPos;
	}

	public static int writeStartDINF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	/**
	 * Sizes the mdat from the bytes already written between the popped start and outPos.
	 */
	public static int writeStopMDAT(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", -34 - 14), startPos);
		return outPos;
	}

	/**
	 * The popped start is discarded, and the header is written just below outPos with size hdrSize
	 * + 8, so outPos must still sit right after the reserved header.
	 */
	public static int writeStopMDAT(byte[] out, int outPos, MP4FragmentWriterContext writerContext, int hdrSize)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", 14 + 90), startPos, hdrSize);
		return outPos;
	}
	
	public static int writeStartTRAF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopTRAF(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, JSON.endsWith("", 34 - 32), startPos);
		return outPos;
	}

	/**
	 * Same formula as getFTYPSize, with the brands taken from video when present. Example: a
	 * 4-byte major brand and three 4-byte compatible brands give 12 + 4 + 12 = 28.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		int size = 8 + 4;

		MP4FragmentWriterMedia media = null;
		media = video;
		if(media == null)
			media = audio;
		
		size += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;
		
		return size;
	}

	/**
	 * Writes the brand list of video, or of audio when video is null. Brand strings are copied at
	 * their full byte length, which the size function counts the same way.
	 */
	public static int writeAtomSTYP(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			MP4FragmentWriterMedia media = null;
			media = video;
			if(media == null)
				media = audio;
			
			byte[] tmpBuffer;

			// write the major brand
			tmpBuffer = media.majorBrand.getBytes();
			// The major brand comes first, then the 4-byte version, then the compatible brands, so
			// the byte count follows each string's encoded length.
			System.arraycopy(tmpBuffer, 0, out, outPos, tmpBuffer.length);
			outPos += tmpBuffer.length;

			// write the major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, out, outPos, 4);
			outPos += 4;

			// write compatible brands
			for (int i=0; i<media.compatibleBrands.length; i++)
			{
				tmpBuffer = media.compatibleBrands[i].getBytes();
				System.arraycopy(tmpBuffer, 0, out, outPos, tmpBuffer.length);
				outPos += tmpBuffer.length;
			}

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 59 - 53), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 77 - 25), e);
		}
	
		return outPos;
	}

	/**
	 * 8 header + 4 version + the encoded bytes of the major and compatible brands.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size = 8 + 4;
		size += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;
		return size;
	}

	public static int writeAtomFTYP(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			byte[] tmpBuffer;

			// write the major brand
			tmpBuffer = media.majorBrand.getBytes();
			System.arraycopy(tmpBuffer, 0, out, outPos, tmpBuffer.length);
			outPos += tmpBuffer.length;

			// write the major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, out, outPos, 4);
			outPos += 4;

			// write compatible brands
			for (int i=0; i<media.compatibleBrands.length; i++)
			{
				tmpBuffer = media.compatibleBrands[i].getBytes();
				System.arraycopy(tmpBuffer, 0, out, outPos, tmpBuffer.length);
				outPos += tmpBuffer.length;
			}

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 34 + 67), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 35 * 43), e);
		}
	
		return outPos;
	}

	/**
	 * Fixed layout: 8 header + 4 version/flags + 4 reference id + 4 timescale + 8 earliest time +
	 * 8 first offset + 2 reserved + 2 count + 12 for one reference = 52.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		return 52;
	}
	
	/**
	 * Writes a version-1 sidx with one reference that spans this fragment. Its reference id and
	 * timescale come from audio when present, else from video.
	 */
	public static int writeAtomSIDX(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio, int fileOffset)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			MP4FragmentWriterMedia media = null;
			media = audio;
			if(media == null)
				media = video;
			
			// With both tracks null it returns right after the reserved 8-byte header without
			// filling it.
			if(media == null)
				return outPos;
			
			// The referenced size starts from fileOffset, and each present track's mediaSize is
			// added below.
			int size = fileOffset;

			// version
			out[outPos] = (byte)1;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// reference id
			BufferUtils.intToByteArray(media.sidxReferenceId, out, outPos, 4);
			outPos += 4;

			// timescale
			BufferUtils.longToByteArray(media.timescale, out, outPos, 4);
			outPos += 4;

			// sidx earliest presentation time
			long eptsMin = Long.MAX_VALUE;
			if (video != null)
			{
				size += video.mediaSize;
				// Each track's start is rescaled to the reference timescale before taking the
				// minimum. Example: video at 90000 in a 90000 timescale against a 48000 audio
				// reference gives 90000*48000/90000 = 48000.
				long eptmTS = video.startTimecode * media.timescale / video.timescale;
				if (eptmTS < eptsMin)
					eptsMin = eptmTS;
			}
			if (audio != null)
			{
				size += audio.mediaSize;
				long eptmTS = audio.startTimecode * media.timescale / audio.timescale;
				if (eptmTS < eptsMin)
					eptsMin = eptmTS;
			}
			
			BufferUtils.longToByteArray(eptsMin, out, outPos, 8);
			outPos += 8;
			
			// first offset
			BufferUtils.longToByteArray(media.sidxFirstOffset, out, outPos, 8);
			outPos += 8;
			// reserved
			BufferUtils.intToByteArray(0, out, outPos, 2);
			outPos += 2;
			// segment count
			BufferUtils.intToByteArray(1, out, outPos, 2);
			outPos += 2;

			// Written as a 4-byte size with the top bit left as zero, so the total must stay below
			// 2^31.
			BufferUtils.intToByteArray(size, out, outPos, 4);
			outPos += 4;
			
			// The subsegment duration comes from the reference media only and is written in 4
			// bytes.
			BufferUtils.longToByteArray(media.duration, out, outPos, 4);
			outPos += 4;

			// The top bit of the last word is set only when audio is present; the rest of that
			// word stays zero.
			long sless = 0;
			if (audio != null)
				sless = 0x80000000;
			BufferUtils.longToByteArray(sless, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 1052 / 207), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 97 + 110), e);
		}
	
		return outPos;
	}
	
	/**
	 * Version 0 with a 4-byte sequence number, for 16 bytes in all, which the fragment size
	 * functions count as a fixed 16.
	 */
	public static int writeAtomMFHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			BufferUtils.intToByteArray(media.sequenceNumber, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, Base64.getChars(850 / 173, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(51 * 5, ""), e);
		}
	
		return outPos;
	}

	/**
	 * 16 fixed bytes plus the flag-selected fields. Example: flags 0x028 (default duration and
	 * default flags) give 16 + 4 + 4 = 24, and adding 0x020000 leaves it at 24.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;				// atom header + version and flags + trackId
		size += (((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0) ? 8 : 0);
		size += (((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0) ? 4 : 0);
		size += (((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0) ? 4 : 0);
		size += (((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0) ? 4 : 0);
		size += (((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0) ? 4 : 0);
		return size;
	}

	public static int writeAtomTFHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(media.tfhdFlags, out, outPos, 3);
			outPos += 3;

			// trackId
			BufferUtils.intToByteArray(media.trackId, out, outPos, 4);
			outPos += 4;
			
			// Optional fields follow in bit order 0x01, 0x02, 0x08, 0x10, 0x20, which is the order
			// getTfhdSize counts them in; only the low 3 bytes of tfhdFlags go into the flags
			// field.
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, out, outPos, 8);
				outPos += 8;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, out, outPos, 4);
				outPos += 4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, out, outPos, 4);
				outPos += 4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, out, outPos, 4);
				outPos += 4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, out, outPos, 4);
				outPos += 4;
			}
			
			stopAtom(out, outPos, writerContext, Base64.getChars(738 / 222, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 61 * 11), e);
		}
	
		return outPos;
	}

	/**
	 * Init-segment sample tables with no entries: 8 header + 4 version/flags + 4 entry count = 16
	 * bytes, shared by the stts, stsc and stco writers below.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTTSEmpty(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// sample count
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, Base64.getChars(31 * 43, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 748 / 173), e);
		}
	
		return outPos;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTSCEmpty(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// count
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 1528 / 240), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(24 - 48, ""), e);
		}
	
		return outPos;
	}
	
	/**
	 * stsz adds a 4-byte default sample size before its count, so the empty form is 20 bytes.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
	}

	
	public static int writeAtomSTSZEmpty(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// sampleSize
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			// count
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", -22 - -18), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -47 - 34), e);
		}
	
		return outPos;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTCOEmpty(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// count
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 241 / 37), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 41 * 29), e);
		}
	
		return outPos;
	}

	/**
	 * getDescriptorSize(16, 7) is 2 because a length of 7 fits one length byte, so this returns 8
	 * + 4 + 2 + 5 + 2 = 21, which matches writeAtomIODS.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		// atom header, version and flags, descriptor id, profile bytes
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 2 + 5 + getDescriptorSize(16, 7);
	}

	public static int writeAtomIODS(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia video, MP4FragmentWriterMedia audio)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// A descriptor tag and a single length byte, since a length of 7 is below 128.
			outPos = writeDescriptorHeader(out, outPos, 0x10, 7);

			// object descriptor id + url flag
			BufferUtils.intToByteArray(79, out, outPos, 2);
			outPos += 2;

			// Five profile bytes follow the id: two fixed at 0xff, then 0xfe for video and audio
			// only when that track is present, then graphics at 0xff.
			out[outPos] = (byte)0xff;
			outPos++;
			
			out[outPos] = (byte)0xff;
			outPos++;

			// video profile
			out[outPos] = (byte)((video != null) ? 0xfe : 0xff);
			outPos++;

			// audio profile
			out[outPos] = (byte)((audio != null) ? 0xfe : 0xff);
			outPos++;
			
			// graphics profile
			out[outPos] = (byte)0xff;
			outPos++;
			
			stopAtom(out, outPos, writerContext, Base64.getChars(18 + 26, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 88 + 65), e);
		}
	
		return outPos;
	}

	/**
	 * Version 0 with a 4-byte duration, for 16 bytes.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomMEHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, long duration)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// The duration goes into the 4-byte version-0 field, so only values that fit 32 bits
			// survive.
			BufferUtils.longToByteArray(duration, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, Base64.getChars(-52 - -36, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 51 * 31), e);
		}
	
		return outPos;
	}

	/**
	 * Already includes the 8-byte header: 8 + 4 version/flags + 20 bytes of fields = 32.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return VERSIONFLAGSSIZE + 28;
	}

	public static int writeAtomTREX(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			BufferUtils.intToByteArray(media.trackId, out, outPos, 4);
			outPos += 4;

			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;

			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;

			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;
			
			// The four defaults are sample description index 1, duration 1 and size 1, then flags
			// that are 0 for trackType 9 and 0x010000 for every other type.
			BufferUtils.intToByteArray(media.trackType==9?0:0x010000, out, outPos, 4);
			outPos += 4;

			stopAtom(out, outPos, writerContext, Base64.getChars(-33 - -26, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 933 / 199), e);
		}
	
		return outPos;
	}

	/**
	 * 16 fixed bytes, plus 4 each for data offset and first-sample flags, plus 4 per sample for
	 * each per-sample bit. Example: flags 0x301 with 10 samples give 16 + 4 + 40 + 40 = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		int flags = media.trunFlags;
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
				size+=4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size+=4;

		int sampleCount = media.packets.size();
		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size+=4*sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size+=4*sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size+=4*sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size+=4*sampleCount;
		
		return size;
	}
	
	/**
	 * Version 0 gives 12 + 8 + 4 + 4 + 4 + 2 + 2 + 8 + 36 + 24 + 4 = 108 bytes, and any version
	 * above 0 widens three time fields to 8 bytes, giving 120.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		// atom header, version and flags
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion>0 ? 8 : 4) * 2;		// create time and modify time
		size += 4;										// timescale
		size += (media.mvhdVersion>0 ? 8 : 4);			// duration				
		size += 4;										// preferred rate
		size += 2;										// preferred volume
		size += 2;										// reserved
		size += 4;										// 4 byte reserved
		size += 4;										// 4 byte reserved
		size += 9*4;									// 3x3 matrix
		size += 24;										// 6x4 pre-defs
		size += 4;										// next track id
	
		return size;
	}

	/**
	 * The field widths follow media.mvhdVersion in step with getMVHDSize, and nextTrackId is
	 * written as the final field.
	 */
	public static int writeAtomMVHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)media.mvhdVersion;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// creation time
			if (media.mvhdVersion > 0)
			{
				// createTime fills both the creation and the modification time fields.
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
			}
			
			// timescale
			BufferUtils.longToByteArray(media.timescale, out, outPos, 4);
			outPos += 4;

			// duration
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, out, outPos, 4);
				outPos += 4;
			}

			// preferred rate
			BufferUtils.longToByteArray(0x00010000, out, outPos, 4);
			outPos += 4;

			// preferred volume
			BufferUtils.longToByteArray(0x0100, out, outPos, 2);
			outPos += 2;

			// reserved (2)
			BufferUtils.longToByteArray(0, out, outPos, 2);
			outPos += 2;

			// reserved (8)
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;

			// matrix
			BufferUtils.longToByteArray(0x00010000, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;

			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0x00010000, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			// This completes the identity matrix: 0x00010000 is 1.0 in the two 16.16 diagonal
			// cells, and 0x40000000 is 1.0 in the 2.30 bottom-right cell.
			BufferUtils.longToByteArray(0x40000000, out, outPos, 4);		
			outPos += 4;

			// pre-defs
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			
			// next track id
			BufferUtils.longToByteArray(nextTrackId, out, outPos, 4);		
			outPos += 4;
			
			stopAtom(out, outPos, writerContext, JSON.endsWith("", 15 + 56), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(9 - 3, ""), e);
		}
	
		return outPos;
	}

	/**
	 * Version 0 gives 12 + 8 + 4 + 4 + 4 + 8 + 4 + 4 + 36 + 8 = 92 bytes and version 1 gives 104.
	 * The widths here follow mvhdVersion.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		// atom header, version and flags
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion>0 ? 8 : 4) * 2;		// creation and modified time
		size += 4;										// track id
		size += 4;										// reserved
		size += (media.mvhdVersion>0 ? 8 : 4);			// duration
		size += 4;										// reserved
		size += 4;										// reserved
		size += 4;										// layer and alternate group
		size += 2*2;									// volume and reserved						
		size += 9 * 4;									// matrix
		size += 4;										// track width
		size += 4;										// track height

		return size;
	}

	/**
	 * The widths of the time fields follow media.tkhdVersion, and the track duration is written
	 * instead of the movie duration.
	 */
	public static int writeAtomTKHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)media.tkhdVersion;
			outPos++;
			
			// flags
			int flags = 1;		// enabled
			// Any other trackType keeps flags at 1.
			if (media.trackType == 9 || media.trackType == 8)
				flags = flags | 6;		// flags in mvex and in movie
			BufferUtils.intToByteArray(flags, out, outPos, 3);
			outPos += 3;

			// creation time
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
			}
			
			// trackId
			BufferUtils.longToByteArray(media.trackId, out, outPos, 4);
			outPos += 4;

			// reserved
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;

			// track duration
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, out, outPos, 4);
				outPos += 4;
			}

			// reserved (8)
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;

			// layer and alternate group
			BufferUtils.longToByteArray(0, out, outPos, 4);
			outPos += 4;

			// volume and reserved
			BufferUtils.longToByteArray(0x0100, out, outPos, 2);
			outPos += 2;
			BufferUtils.longToByteArray(0, out, outPos, 2);
			outPos += 2;

			// matrix
			BufferUtils.longToByteArray(0x00010000, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;

			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0x00010000, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0, out, outPos, 4);		
			outPos += 4;
			BufferUtils.longToByteArray(0x40000000, out, outPos, 4);		
			outPos += 4;
			
			if (media.trackType == 9)
			{
				// Width and height are shifted into 16.16 fixed point, so a width of 1280 is
				// written as 1280 << 16.
				BufferUtils.longToByteArray(media.trackWidth<<16, out, outPos, 4);
				outPos += 4;
				BufferUtils.longToByteArray(media.trackHeight<<16, out, outPos, 4);
				outPos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, out, outPos, 4);
				outPos += 4;
				BufferUtils.longToByteArray(0, out, outPos, 4);
				outPos += 4;
			}

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 283 / 53), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 941 / 174), e);
		}
	
		return outPos;
	}

	/**
	 * Version 0 gives 12 + 8 + 4 + 4 + 2 + 2 = 32 bytes and version 1 gives 44; the widths follow
	 * mvhdVersion, while the writer uses mdhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		// atom header, version and flags
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion>0 ? 8 : 4) * 2;		// creation and modified time
		size += 4;										// timescale
		size += (media.mvhdVersion>0 ? 8 : 4);			// duration
		size += 2;										// language
		size += 2;										// quality

		return size;
	}

	public static int writeAtomMDHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)media.mdhdVersion;
			outPos++;

			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// creation time
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
				BufferUtils.longToByteArray(media.createTime, out, outPos, 4);
				outPos += 4;
			}
			
			// track timescale
			BufferUtils.longToByteArray(media.trackTimescale, out, outPos, 4);
			outPos += 4;


			// track duration
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, out, outPos, 8);
				outPos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, out, outPos, 4);
				outPos += 4;
			}

			// language
			BufferUtils.longToByteArray(0x15c7, out, outPos, 2);
			outPos += 2;

			// quality
			BufferUtils.longToByteArray(0x0000, out, outPos, 2);
			outPos += 2;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 46 - 20), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 51 * 37), e);
		}
	
		return outPos;
	}

	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		// atom header, version and flags
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4;										// predefined
		size += 4;										// type
		size += 4 * 3;									// reserved
		// The component name is stored null-terminated, hence the +1. Example: a 5-byte name gives
		// 8 + 4 + 4 + 4 + 12 + 6 = 38.
		size += media.componentName.getBytes().length + 1;

		return size;
	}

	public static int writeAtomHDLR(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)0;
			outPos++;

			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// reserved
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			// type
			byte[] type = null;
			// The 4-byte handler type is picked from trackType 8, 9 or any other value.
			switch(media.trackType)
			{
			case 8:
				type = JSON.endsWith("", 60 - -50).getBytes();
				break;
			case 9:
				type = JSON.endsWith("", 900 / 186).getBytes();
				break;
			default:
				type = Base64.getChars(57 * 27, "").getBytes();
				break;
			}
			System.arraycopy(type, 0, out, outPos, type.length);
			outPos += type.length;
			
			// 3 reserved integers
			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			BufferUtils.intToByteArray(0, out, outPos, 4);
			outPos += 4;

			// name
			byte[] tmp = media.componentName.getBytes();
			System.arraycopy(tmp, 0, out, outPos, tmp.length);
			outPos += tmp.length;
			// The terminating zero that getHDLRSize counts with its +1.
			out[outPos] = (byte)0;
			outPos++;
			
			stopAtom(out, outPos, writerContext, Base64.getChars(3 - 14, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 171 / 45), e);
		}
	
		return outPos;
	}

	// vmhd and smhd are repeated
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		// 12 bytes of header and version/flags, plus 8 for trackType 9 or 4 for trackType 8.
		// Example: trackType 9 gives 20.
		int size = 0;

		// atom header, version and flags
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		if (media.trackType == 9)
			size += 8;
		else if (media.trackType == 8)
			size += 4;

		return size;
	}
	
	public static int writeAtomVMHDSMHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)0;
			outPos++;

			// flags
			BufferUtils.intToByteArray(1, out, outPos, 3);
			outPos += 3;

			// trackType 8 writes 4 zero bytes, and every other type writes 8 zero bytes; flags are
			// 1 in both cases.
			if (media.trackType == 8)
			{
				// balance and reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;

				stopAtom(out, outPos, writerContext, JSON.endsWith("", 45 * 19), startPos);
			}
			else
			{
				// graphics mode and opcolor
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;
				BufferUtils.intToByteArray(0, out, outPos, 2);				
				outPos += 2;

				stopAtom(out, outPos, writerContext, JSON.endsWith("", 17 + 125), startPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -44 - 12), e);
		}
	
		return outPos;
	}
	
	/**
	 * Version/flags, then 4 bytes of balance and reserved, for 16 bytes.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSMHD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)0;
			outPos++;

			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// balance and reserved
			BufferUtils.intToByteArray(0, out, outPos, 2);				
			outPos += 2;
			BufferUtils.intToByteArray(0, out, outPos, 2);				
			outPos += 2;
			
			stopAtom(out, outPos, writerContext, Base64.getChars(31 * 27, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 9 * 27), e);
		}
	
		return outPos;
	}

	/**
	 * The outer box is 8 + 4 + 4 entry count, and it holds one entry box of 8 + 4, for 28 bytes in
	 * all.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE + VERSIONFLAGSSIZE;
	}
	
	public static int writeAtomDREF(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)0;
			outPos++;

			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// entry count
			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;

			// The single entry is a nested full box with flags 1 and no body.
			int entryStartPos = startAtom(out, outPos, writerContext);
			outPos = entryStartPos;
			
			// version
			out[outPos] = (byte)0;
			outPos++;

			// flags
			BufferUtils.intToByteArray(0x00000001, out, outPos, 3);
			outPos += 3;
			
			// Both boxes end at the same outPos, so the inner entry is closed first with its own
			// start, and the outer one then takes a size that includes it.
			stopAtom(out, outPos, writerContext, Base64.getChars(67 + 18, ""), entryStartPos);
			stopAtom(out, outPos, writerContext, JSON.endsWith("", 90 + 113), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 14 + 6), e);
		}
	
		return outPos;
	}

	/**
	 * Returns the whole descriptor size: payload + 1 tag byte + as many length bytes as 7-bit
	 * groups are needed. Example: 7 gives 9, 200 gives 203, and 0 gives 2.
	 */
	static int getLengthFieldSize(int length)
	{
		int tmp = 1;
		// Counts the 7-bit groups in length: 200 >> 7 is 1, so tmp becomes 2, and 200 >> 14 is 0,
		// so it stops.
		while(length >> (7*tmp) > 0)
			tmp++;
		return (length + 1 + tmp);
	}
	
	/**
	 * Returns the header bytes only, tag plus length bytes: 2 when length < 128 and 3 when length
	 * < 16384.
	 */
	static int getDescriptorSize(int type, int length)
	{
		int size = 1+1;		// type, length
		
		try
		{
			// Subtracting the payload and two bytes from getLengthFieldSize leaves the count of
			// extra length bytes beyond the first.
			int sizeLength = getLengthFieldSize(length);
			int sizeOfLength = sizeLength - length - (1+1);
			while(sizeOfLength>0)
			{
				size++;
				sizeOfLength--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(29 + 95, ""), e);
		}
		
		return size;
	}

	/**
	 * Writes the tag, then the high 7-bit groups with 0x80 set, then the low 7 bits. Example: a
	 * length of 200 writes 0x81 then 0x48, and the byte count always equals getDescriptorSize.
	 */
	static int writeDescriptorHeader(byte[] out, int outPos, int type, int length)
	{
		try
		{
			int sizeLength = getLengthFieldSize(length);
			int sizeOfLength = sizeLength - length - (1+1);
			out[outPos] = (byte)type;
			outPos++;
			
			while(sizeOfLength>0)
			{
				// Each extra byte carries a higher 7-bit group with the continuation bit set, and
				// the loop counts down so the highest group comes first.
				out[outPos] = (byte)((length >> (7*sizeOfLength)) | 0x80);
				outPos++;
				sizeOfLength--;
			}
	
			out[outPos] = (byte)(length & 127);
			outPos++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 51 - 38), e);
		}
		
		return outPos;
	}

	/**
	 * Mirrors writeAtomSTSD: a 16-byte stsd header, one sample entry whose size depends on
	 * trackType and trackCodec, and 80 bytes of sinf when CENC is valid.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
		{
			// The video sample entry body is 6 + 2 + 2 + 2 + 12 + 2 + 2 + 4 + 4 + 4 + 2 + 32 + 2 +
			// 2 = 78 bytes, followed by an optional AVCC or HVCC box sized 8 plus its bytes.
			size += ATOMHEADERSIZE + 78;
			if (media.trackAVCCBytes != null)
				size += (ATOMHEADERSIZE + media.trackAVCCBytes.length);
			else if (media.trackHVCCBytes != null)
				size += (ATOMHEADERSIZE + media.trackHVCCBytes.length);
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			size += ATOMHEADERSIZE + 28;
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

			// Counts the same descriptors writeAtomSTSD writes. Example: a 2-byte audio config
			// gives an extra of 4, the decoder config is 2 + 17, the SL descriptor is 3, and the
			// ES descriptor is 2 + 25; with the 12-byte esds header that makes 39.
			int aacDecSpecificSizeExtra = 0;
			if (media.trackAudioCodecConfigBytes != null)
				aacDecSpecificSizeExtra = getLengthFieldSize(media.trackAudioCodecConfigBytes.length);
			int esDescriptorSize = 2 + 1;
			esDescriptorSize += getDescriptorSize(0x03, esDescriptorSize + getLengthFieldSize(13 + aacDecSpecificSizeExtra) + getLengthFieldSize(1));
			esDescriptorSize += getDescriptorSize(0x04, 13 + aacDecSpecificSizeExtra);
			esDescriptorSize += 1;
			esDescriptorSize += 1;
			esDescriptorSize += 3;
			esDescriptorSize += 4;
			esDescriptorSize += 4;
			if (media.trackAudioCodecConfigBytes != null)
				esDescriptorSize += getDescriptorSize(0x05, media.trackAudioCodecConfigBytes.length)+ media.trackAudioCodecConfigBytes.length;
			esDescriptorSize += getDescriptorSize(0x06, 1);
			esDescriptorSize += 1;

			size += esDescriptorSize;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			size += ATOMHEADERSIZE + 28;
		}
		else if (media.trackType == 8 && media.trackCodec == 1)
		{
			size += ATOMHEADERSIZE + 28;
			if (media.trackAudioCodecConfigBytes != null)
				size += media.trackAudioCodecConfigBytes.length;
		}
		
		// add in the sinf atom if needed
		if (media.cencInfo != null && media.cencInfo.isValid())
		{
			// The sinf box adds 8, frma 12, schm 20, schi 8 and tenc 32, for 80 bytes.
			size += ATOMHEADERSIZE;
			// frma
			size += ATOMHEADERSIZE + 4;
			// schm
			size += ATOMHEADERSIZE + 12;
			// schi
			size += ATOMHEADERSIZE;
			// tenc
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 16;
		}
		
		return size;
	}

	/**
	 * Writes stsd with at most one sample entry. The entry is opened with startAtom, filled,
	 * followed by sinf when CENC is valid, and closed only at the end so its size covers sinf;
	 * stsd is closed last.
	 */
	public static int writeAtomSTSD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			// startPos is replaced by the entry's body start in each codec branch, and only the
			// final else branch leaves it at this initial value.
			int startPos = outPos;
			String wrappedBoxType = "";

			int stsdStartPos = startAtom(out, outPos, writerContext);
			outPos = stsdStartPos;

			// version
			out[outPos] = (byte)0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// When CENC is valid, the entry is written under a substitute type, and the real type
			// is kept in originalFormatType for the box that writeFourCCAtom writes inside sinf.
			boolean sinfActive = (media.cencInfo != null && media.cencInfo.isValid());
			
			String originalFormatType = null;
			
			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
			{
				// entry count
				BufferUtils.intToByteArray(1, out, outPos, 4);
				outPos += 4;

				// Codec 7 and codec 12 get different entry types, and both are swapped out below
				// when sinf is active.
				wrappedBoxType = (media.trackCodec == 7) ? JSON.endsWith("", 13 + 117) : Base64.getChars(1532 / 240, "");
				if (sinfActive)
				{
					originalFormatType = wrappedBoxType; 
					wrappedBoxType = JSON.endsWith("", 126 + 44);
				}
				
				// Opens the sample entry; stopAtom for it runs near the end of the method using
				// this startPos and wrappedBoxType.
				startPos = startAtom(out, outPos, writerContext);
				outPos = startPos;
				
				// write reserved
				for (int i = 0; i < 6; i++)
				{
					out[outPos] = (byte)0;
					outPos++;
				}
	
				// data reference index
				BufferUtils.intToByteArray(1, out, outPos, 2);
				outPos += 2;
	
				// pre-defined
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;
	
				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;
	
				// pre-defined
				for (int i = 0; i < 3; i++)
				{
					BufferUtils.intToByteArray(0, out, outPos, 4);
					outPos += 4;
				}
	
				// width
				BufferUtils.intToByteArray(media.trackWidth, out, outPos, 2);
				outPos += 2;
	
				// height
				BufferUtils.intToByteArray(media.trackHeight, out, outPos, 2);
				outPos += 2;
	
				// h resolution - 72 dpi (16.16 fixed point)
				BufferUtils.intToByteArray(0x00480000, out, outPos, 4);
				outPos += 4;
	
				// v resolution - 72 dpi (16.16 fixed point)
				BufferUtils.intToByteArray(0x00480000, out, outPos, 4);
				outPos += 4;
	
				// data size
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;
	
				// frame count
				BufferUtils.intToByteArray(1, out, outPos, 2);
				outPos += 2;
				
				// The name fills a 32-byte field: a length byte and then the bytes, and the cursor
				// moves 31 past the length byte whatever the name length, so the name must be at
				// most 31 bytes.
				byte[] compressorName = media.componentName.getBytes();
				out[outPos] = (byte)(compressorName.length & 0xff);
				outPos++;
				
				System.arraycopy(compressorName, 0, out, outPos, compressorName.length);
				outPos += (32-1);
				
				// depth
				BufferUtils.intToByteArray(24, out, outPos, 2);
				outPos += 2;
				
				// pre-defined
				BufferUtils.intToByteArray(0xffff, out, outPos, 2);
				outPos += 2;

				// Codec 7 takes trackAVCCBytes and codec 12 takes trackHVCCBytes, each with its
				// own box type, and no config box is written when the chosen array is null.
				byte[] avccBuffer = null;
				String avccAtomType = null;

				switch(media.trackCodec)
				{
				case 7:				
					avccBuffer = media.trackAVCCBytes;
					avccAtomType = JSON.endsWith("", -35 - 57);
					break;
				case 12:				
					avccBuffer = media.trackHVCCBytes;
					avccAtomType = JSON.endsWith("", 63 + 53);
					break;
				}

				if (avccBuffer != null)
				{
					int avccStartPos = startAtom(out, outPos, writerContext);
					outPos = avccStartPos;
					
					System.arraycopy(avccBuffer, 0, out, outPos, avccBuffer.length);
					outPos += avccBuffer.length;
					
					stopAtom(out, outPos, writerContext, avccAtomType, avccStartPos);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				// entry count
				BufferUtils.intToByteArray(1, out, outPos, 4);
				outPos += 4;

				// wrapExisting or SINF
				wrappedBoxType = JSON.endsWith("", 43 * 3);
				if (sinfActive)
				{ 
					originalFormatType = wrappedBoxType; 
					wrappedBoxType = Base64.getChars(107 + 103, "");
				}

				startPos = startAtom(out, outPos, writerContext);
				outPos = startPos;
				
				// write reserved
				for (int i = 0; i < 6; i++)
				{
					out[outPos] = (byte)0;
					outPos++;
				}

				// data reference index
				BufferUtils.intToByteArray(1, out, outPos, 2);
				outPos += 2;

				// version
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;

				// channel count
				BufferUtils.intToByteArray(media.trackAudioChannelCount, out, outPos, 2);
				outPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(16, out, outPos, 2);
				outPos += 2;

				// pre-defined
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// now write the ESDS atom
				int esdsStartPos = startAtom(out, outPos, writerContext);
				outPos = esdsStartPos;

				// full atom
				BufferUtils.intToByteArray(0, out, outPos, 4);
				// The esds body opens with 4 zero bytes of version and flags.
				outPos += 4;
				
				// ES_Descriptor
				int aacDecSpecificSizeExtra = 0;
				// aacDecSpecificSizeExtra is the full size of the descriptor that holds the config
				// bytes, including its own header, so the decoder config length can include it.
				if (media.trackAudioCodecConfigBytes != null)
					aacDecSpecificSizeExtra = getLengthFieldSize(media.trackAudioCodecConfigBytes.length);
				// The ES payload is 3 bytes of id and flags, the whole decoder config descriptor
				// and the whole 3-byte SL descriptor.
				int esDescriptorSize = 2 + 1;
				esDescriptorSize += getLengthFieldSize(13 + aacDecSpecificSizeExtra) + getLengthFieldSize(1);
				
				outPos = writeDescriptorHeader(out, outPos, 0x03, esDescriptorSize);
				
				// 2 byte ES_ID followed by a flag byte
				BufferUtils.intToByteArray(media.trackId, out, outPos, 2);
				outPos += 2;
				out[outPos] = 0;
				outPos++;

				// DecoderConfigDescriptor
				int decSpecificSize = 13;
				// The decoder config payload is 13 bytes (object type, stream type, 3-byte buffer
				// size, two 4-byte bitrates) plus the nested config descriptor when present.
				outPos = writeDescriptorHeader(out, outPos, 0x04, decSpecificSize + aacDecSpecificSizeExtra);
				
				out[outPos] = 0x40;		// object type = MPEG4 ISO/IEC 14496-3 audio
				outPos++;
				out[outPos] = 0x15;		// stream type and flags
				outPos++;
				
				// Buffer size and both bitrates are written as zero.
				int maxBitrate = 0;
				int avgBitrate = 0;
				int bufferSizeDB = 0;
				BufferUtils.intToByteArray(bufferSizeDB, out, outPos, 3);
				outPos += 3;
				BufferUtils.intToByteArray(maxBitrate, out, outPos, 4);
				outPos += 4;
				BufferUtils.intToByteArray(avgBitrate, out, outPos, 4);
				outPos += 4;

				if (media.trackAudioCodecConfigBytes != null)
				{
					outPos = writeDescriptorHeader(out, outPos, 0x05, media.trackAudioCodecConfigBytes.length);

					System.arraycopy(media.trackAudioCodecConfigBytes, 0, out, outPos, media.trackAudioCodecConfigBytes.length);
					outPos += media.trackAudioCodecConfigBytes.length;
				}
				
				// SLConfigDescriptor
				outPos = writeDescriptorHeader(out, outPos, 0x06, 1);
				// The SL descriptor carries one byte of value 2.
				out[outPos] = 0x02;
				outPos++;

				// Only esds is closed here; the sample entry stays open for the optional sinf and
				// is closed after it.
				stopAtom(out, outPos, writerContext, JSON.endsWith("", 70 + 94), esdsStartPos);
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				// entry count
				BufferUtils.intToByteArray(1, out, outPos, 4);
				outPos += 4;

				// wrapExisting or SINF
				wrappedBoxType = Base64.getChars(39 * 39, "");
				if (sinfActive)
				{ 
					originalFormatType = wrappedBoxType; 
					wrappedBoxType = Base64.getChars(-38 - 10, "");
				}

				startPos = startAtom(out, outPos, writerContext);
				outPos = startPos;
				
				// write reserved
				for (int i = 0; i < 6; i++)
				{
					out[outPos] = (byte)0;
					outPos++;
				}

				// data reference index
				BufferUtils.intToByteArray(1, out, outPos, 2);
				outPos += 2;

				// version
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;

				// channel count
				BufferUtils.intToByteArray(media.trackAudioChannelCount, out, outPos, 2);
				outPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// pre-defined
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;
			}
			else if (media.trackType == 8 && media.trackCodec == 1)
			{
				// entry count
				BufferUtils.intToByteArray(1, out, outPos, 4);
				outPos += 4;

				// wrapExisting or SINF
				wrappedBoxType = Base64.getChars(32 + 11, "");
				if (sinfActive)
				{ 
					originalFormatType = wrappedBoxType; 
					wrappedBoxType = JSON.endsWith("", 1223 / 183);
				}
				else if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
				{
					// This entry type applies only when sinf is inactive and the config bytes
					// parse through AC3Utils as an EAC3 frame.
					wrappedBoxType = Base64.getChars(1399 / 229, "");
				}

				startPos = startAtom(out, outPos, writerContext);
				outPos = startPos;
				
				// write reserved
				for (int i = 0; i < 6; i++)
				{
					out[outPos] = (byte)0;
					outPos++;
				}

				// data reference index
				BufferUtils.intToByteArray(1, out, outPos, 2);
				outPos += 2;

				// version
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;

				// channel count
				BufferUtils.intToByteArray(2, out, outPos, 2);
				// The channel count is written as 2 here, whatever trackAudioChannelCount holds.
				outPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(16, out, outPos, 2);
				outPos += 2;

				// pre-defined
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, out, outPos, 2);
				outPos += 2;

				// reserved
				BufferUtils.intToByteArray(0, out, outPos, 2);
				outPos += 2;

				// add in any config bytes
				if (media.trackAudioCodecConfigBytes != null)
				{
					// Config bytes are appended raw without their own box header, which matches
					// getSTSDSize adding only their length.
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, out, outPos, media.trackAudioCodecConfigBytes.length);
					outPos+=media.trackAudioCodecConfigBytes.length;
				}

			}
			else
			{
				// For any other type and codec, the entry count is 0 and no sample entry is
				// written.
				if (sinfActive)
					originalFormatType = Base64.getChars(54 - 8, "");
				
				// entry count
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;
			}
			
			// The sinf children go in a fixed order (original format, scheme, then scheme info
			// holding tenc), and the schi start and stop sit inside the sinf pair.
			if (sinfActive)
			{
				outPos=writeStartSINF(out, outPos, writerContext);
				
				outPos=writeFourCCAtom(out, outPos, writerContext, originalFormatType);
				outPos=writeAtomSCHM(out, outPos, writerContext, media);
				outPos=writeStartSCHI(out, outPos, writerContext);
				outPos=writeAtomTENC(out, outPos, writerContext, media);
				outPos=writeStopSCHI(out, outPos, writerContext);
				
				outPos=writeStopSINF(out, outPos, writerContext);
			}

			// write the wrapped atom so we get a full size for it
			// another atom marker
			stopAtom(out, outPos, writerContext, wrappedBoxType, startPos);

			// stsd is closed last, so its size covers the entry and any sinf inside it.
			stopAtom(out, outPos, writerContext, Base64.getChars(-24 - -32, ""), stsdStartPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(55 * 57, ""), e);
		}
	
		return outPos;
	}

	// writes the original format atom
	private static int writeFourCCAtom(byte[] out, int outPos, MP4FragmentWriterContext writerContext, String fourCC)
	{
		try
		{
			// The box body is the first 4 bytes of fourCC, for 12 bytes in all, so fourCC must
			// yield at least 4 bytes.
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;
		
			System.arraycopy(fourCC.getBytes(), 0, out, outPos, 4);
			outPos += 4;
			
			stopAtom(out, outPos, writerContext, Base64.getChars(37 * 63, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 39 + 72), e);
		}
	
		return outPos;
	}

	// reusable tenc writer
	private static int writeAtomTENC(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			// Writes the 32-byte tenc that getSTSDSize counts: 4 bytes of version/flags, 3 bytes
			// holding 1, an IV size byte, and a 16-byte key id.
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// the default information for these atoms
			// default_IsEncrypted = 0x01
			BufferUtils.intToByteArray(1, out, outPos, 3);
			// The 3-byte value 1 becomes two zero bytes followed by a 1, the form that marks the
			// track as protected by default.
			outPos += 3;
			
			// The IV size is 16 for CencInfo.ALGORITHMID_CBC. For other algorithms it is the IV
			// length of the first auxiliary entry, so sampleAuxData must then hold at least one
			// entry.
			if (media.cencInfo.getAlgorithm() == CencInfo.ALGORITHMID_CBC)
				out[outPos++] = 16;
			else
				out[outPos++] = (byte)media.sampleAuxData.get(0).iv.length;

			// Exactly 16 bytes of the key id are copied, so getKIDBytes must return at least 16.
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, out, outPos, 16);
			outPos += 16;

			stopAtom(out, outPos, writerContext, Base64.getChars(12 - -26, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(11 - 25, ""), e);
		}

		return outPos;
	}
	
	// reusable schm writer
	private static int writeAtomSCHM(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;
		
			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// The scheme type is chosen by algorithm 1 or 2; any other value logs the algorithm
			// and writes a fallback type, so the box keeps its 20-byte size.
			switch(media.cencInfo.getAlgorithm())
			{
				case 1:
					System.arraycopy(JSON.endsWith("", 63 * 45).getBytes(), 0, out, outPos, 4);
					break;
				case 2:
					System.arraycopy(Base64.getChars(500 / 101, "").getBytes(), 0, out, outPos, 4);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 49 - 36) + media.cencInfo.getAlgorithm());
					System.arraycopy(Base64.getChars(66 - 44, "").getBytes(), 0, out, outPos, 4);
					break;
			}
			outPos += 4;
			
			// version from CENC or CBCS
			BufferUtils.intToByteArray(0x00010000, out, outPos, 4);
			// The scheme version 0x00010000 is written for every algorithm.
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 82 - 7), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(-8 - 51, ""), e);
		}

		return outPos;
	}

	private static int writeStartSCHI(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		// Its start is pushed like the public starts, so writeStopSCHI must come before
		// writeStopSINF.
		int startLoc = startAtom(out, outPos, writerContext);
		writerContext.pushStartLoc(startLoc);
		outPos = startLoc; 
		return outPos;
	}

	public static int writeStopSCHI(byte[] out, int outPos, MP4FragmentWriterContext writerContext)
	{
		int startPos = writerContext.popStartLoc();
		stopAtom(out, outPos, writerContext, Base64.getChars(766 / 236, ""), startPos);
		return outPos;
	}

	
	/**
	 * Writes a trun whose optional fields follow media.trunFlags, so its size equals getTRUNSize
	 * for the same media. Timecodes are written without rescaling, unlike writeAtomTRUN.
	 */
	public static int writeAtomTRUNDASH(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			int flags = media.trunFlags;
			// Only the low 3 bytes of trunFlags go into the flags field.
			BufferUtils.intToByteArray(flags, out, outPos, 3);
			outPos += 3;

			// frame count
			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, out, outPos, 4);
			outPos += 4;

			// write data offset
			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// dataOffset is written in 4 bytes, only when its flag bit is set.
				BufferUtils.longToByteArray(dataOffset, out, outPos, 4);
				outPos += 4;
			}
			    
			// write first frame flags
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// When the first-sample-flags bit is set, that field is written as 0.
				BufferUtils.intToByteArray(0, out, outPos, 4);
				outPos += 4;
			}
			
			// write the sample data
			long duration = 0;
			long sampleDuration;
			int sampleSize;
			int sampleFlags;
			long sampleCtts;
			for(int i=0;i<sampleCount;i++)
			{
				// A sample's duration is the gap to the next packet's timecode, and the last
				// sample uses media.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode
				// 120 give 40, 40, 40.
				if (i == sampleCount-1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();
				
				sampleSize = media.packets.get(i).getSize();
				// When the per-sample flags bit is set, every sample's flags are written as 0.
				sampleFlags = 0;
				sampleCtts = media.packets.get(i).getCTTS();
				duration += sampleDuration;			
	
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, out, outPos, 4);
					outPos += 4;
				}
			    
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, out, outPos, 4);
					outPos += 4;
				}
			    
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, out, outPos, 4);
					outPos += 4;
				}
			    
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleCtts, out, outPos, 4);
					outPos += 4;
				}
			}
			
			stopAtom(out, outPos, writerContext, Base64.getChars(13 + 1, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(808 / 142, ""), e);
		}
	
		return outPos;
	}

	/**
	 * Writes a trun with fixed flags and 12 bytes per sample, matching the 16 + 12n that
	 * getFragmentSize counts.
	 */
	public static int writeAtomTRUN(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			// The fixed flags are 0x100 | 0x200 | 0x800 = 0xB00: duration, size and time offset
			// per sample, with no data offset.
			BufferUtils.intToByteArray(flags, out, outPos, 3);
			outPos += 3;

			// frame count
			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, out, outPos, 4);
			outPos += 4;

			// write the sample data
			long duration = 0;
			long sampleDuration;
			int sampleSize;
			long sampleCtts;
			for(int i=0;i<sampleCount;i++)
			{
				// Durations and time offsets are multiplied by timescaleAdjust. Example: timecodes
				// 0 and 33, lastTimecode 66 and timescaleAdjust 10000 give two durations of
				// 330000.
				if (i == sampleCount-1)
					sampleDuration = (media.lastTimecode - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				else
					sampleDuration = (media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				
				sampleSize = media.packets.get(i).getSize();
				sampleCtts = media.packets.get(i).getCTTS() * media.timescaleAdjust;
				duration += sampleDuration;			
	
				// duration
				BufferUtils.longToByteArray(sampleDuration, out, outPos, 4);
				outPos += 4;
			    
				// packet size
				BufferUtils.intToByteArray(sampleSize, out, outPos, 4);
				outPos += 4;
			    
				// cts offset
				BufferUtils.longToByteArray(sampleCtts, out, outPos, 4);
				outPos += 4;
			}
			
			stopAtom(out, outPos, writerContext, JSON.endsWith("", 33 * 33), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -44 - 4), e);
		}
	
		return outPos;
	}

	/**
	 * Writes one dependency byte per packet after the version/flags, for 12 + n bytes.
	 */
	public static int writeAtomSDTP(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = 0;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// write the sample data
			int sampleCount = media.packets.size();
			long sampleFlags;
			for(int i=0;i<sampleCount;i++)
			{
				// frameType 1 is written as 36, and every other frame type as 20.
				sampleFlags = (media.packets.get(i).getFrameType()==1) ? 36 : 20;
				BufferUtils.longToByteArray(sampleFlags, out, outPos, 1);
				outPos += 1;
			}
			
			stopAtom(out, outPos, writerContext, JSON.endsWith("", 27 + 16), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 63 * 25), e);
		}
	
		return outPos;
	}

	/**
	 * Version 1 with an 8-byte decode time: 8 + 4 + 8 = 20.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return 20;
	}

	public static int writeAtomTFDT(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos] = (byte)1;
			outPos++;
			
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// The base decode time is startTimecode, written in 8 bytes without rescaling.
			long baseTC = media.startTimecode;
			
			BufferUtils.longToByteArray(baseTC, out, outPos, 8);
			outPos += 8;

			stopAtom(out, outPos, writerContext, Base64.getChars(86 - 54, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 49 * 45), e);
		}
		return outPos;
	}
	
	/**
	 * Writes the PlayReady uuid box that getPlayReadySize predicts; media.playReadySampleData must
	 * be non-null because it is read without a check.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try {
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;
			
			// write uuid
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, out, outPos, PLAYREADY_GUID_BYTES.length);
			outPos += PLAYREADY_GUID_BYTES.length;
			
			// write version
			out[outPos] = 0;
			outPos++;
			// write flags bit 0=has keyId, bit 1=has subsamples
			byte[] keyId = media.playReadySampleData.getKeyId();
			// Bit 0 marks a key id and bit 1 marks subsamples. Example: a key id with subsamples
			// gives 1 + 2 = 3.
			int flags = (keyId==null?0:1) + (media.playReadySampleData.isSubSamples()?2:0);
			BufferUtils.intToByteArray(flags, out, outPos, 3);
			outPos += 3;

			if (keyId != null)
			{
				// write algorithm id
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, out, outPos, 3);
				outPos += 3;

				// write iv len
				BufferUtils.intToByteArray(ivLen, out, outPos, 1);
				outPos += 1;
				// write the key id
				System.arraycopy(keyId, 0, out, outPos, keyId.length);
				// The key id is copied at its own length, while the size function counts 16, so
				// the two agree for 16-byte ids.
				outPos += keyId.length;
			}
			
			// write number of packet fragments
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), out, outPos, 4);
			outPos += 4;
			
			// write out each packet
			for(PacketFragment pf: media.playReadySampleData.getFragments())
			{
				// The fragments are copied back to back after the count, and their total length
				// must equal the sample data's getSize for the box to match its predicted size.
				System.arraycopy(pf.getBuffer(), pf.getOffset(), out, outPos, pf.getLen());
				outPos += pf.getLen();
			}
			
			stopAtom(out, outPos, writerContext, Base64.getChars(663 / 179, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(-44 - 1, ""), e);
		}
		
		return outPos;
	}

	/**
	 * Writes the duration box and then the read-ahead box, which the size functions count as 44
	 * and 29 + 16n bytes.
	 */
	public static int writeAtomUUID(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try {
			outPos=writeAtomUUIDDuration(out, outPos, writerContext, media);
			outPos=writeAtomUUIDReadAhead(out, outPos, writerContext, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(-25 - -1, ""), e);
		}
		
		return outPos;
	}
	
	/**
	 * Version 1 with an 8-byte start time and an 8-byte duration: 8 + 16 + 4 + 8 + 8 = 44 bytes,
	 * with field offsets that match the DURATION_BUFFER constants.
	 */
	public static int writeAtomUUIDDuration(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media) {
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;
			
			// The 16-byte identifier is decoded on each call, not read from a constant.
			byte[] uuidBytes = BufferUtils.decodeHexString(JSON.endsWith("", -34 - -11));
			
			// write uuid
			System.arraycopy(uuidBytes, 0, out, outPos, uuidBytes.length);
			outPos += uuidBytes.length;
			
			// write version
			out[outPos] = 1;
			outPos++;
			// write flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// write fragmentAbsoluteTime
			BufferUtils.longToByteArray(media.startTimecode, out, outPos, 8);
			outPos += 8;

			// The duration is written in full 8-byte form.
			BufferUtils.longToByteArray(media.duration, out, outPos, 8);
			outPos += 8;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 49 - -62), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(-64 - 63, ""), e);
		}
	
		return outPos;
	}

	/**
	 * Writes an entry count and then a start time and duration pair for each entry, giving 29 +
	 * 16n bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media) {
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;
			
			// write uuid
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, out, outPos, READ_AHEAD_GUID_BYTES.length);
			outPos += READ_AHEAD_GUID_BYTES.length;
			
			// write version
			out[outPos] = 1;
			outPos++;
			// write flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			int items = media.readAheadDurations.length;

			// write size
			BufferUtils.intToByteArray(items, out, outPos, 1);
			// The count fits one byte, so the size functions and this field agree only for up to
			// 255 entries.
			outPos += 1;

			// readAheadStartTimes and readAheadDurations are read in parallel, so the start-time
			// array must be at least as long as the duration array.
			for(int i=0;i<items;i++) {
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], out, outPos, 8);
				outPos += 8;
				
				BufferUtils.longToByteArray(media.readAheadDurations[i], out, outPos, 8);
				outPos += 8;
			}
			
			stopAtom(out, outPos, writerContext, JSON.endsWith("", 45 - 60), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 39 + 43), e);
		}
	
		return outPos;
	}

	public static int writeAtomPSSH(byte[] out, int outPos, MP4FragmentWriterContext writerContext, CencInfo cencInfo, ICencDRMInfo drmInfo)
	{
		// Either argument null writes nothing and returns the cursor unchanged, the same case in
		// which getPsshAtomSize returns 0.
		if (cencInfo == null || drmInfo == null)
			return outPos;
		
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// GUID
			System.arraycopy(BufferUtils.decodeHexString(drmInfo.getSystemId().replace("", "")), 0, out, outPos, 16);
			// The system id string is hex-decoded, and 16 bytes of the result are copied.
			outPos += 16;

			// PSSH specific initialization data
			byte[] psshBuffer = drmInfo.getPsshData(cencInfo.getIsRotatingKeys());
			// A null buffer writes a length of 0 and no data, and getPsshAtomSize counts it the
			// same way.
			int psshBufferLen = (psshBuffer!=null?psshBuffer.length:0);
			BufferUtils.intToByteArray(psshBufferLen, out, outPos, 4);
			outPos += 4;
			if (psshBufferLen>0) {
				System.arraycopy(psshBuffer, 0, out, outPos, psshBufferLen);
				outPos += psshBufferLen;
			}

			stopAtom(out, outPos, writerContext, Base64.getChars(89 - 30, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(39 + 102, ""), e);
		}

		return outPos;
	}
	
	/**
	 * 8 header + 4 version/flags + 16 system id + 4 length + the data. Example: 32 bytes of data
	 * give 64. getPsshData is called again here, so it must return the same length both times.
	 */
	private static int getPsshAtomSize(MP4FragmentWriterMedia media, ICencDRMInfo drmInfo)
	{
		int size = 0;

		if (media.cencInfo == null || drmInfo == null)
			return size;

		// size of atom header
		size += ATOMHEADERSIZE + 4;
		// size of guid
		size += 16;
		// size of buffer length
		size += 4;
		// pssh specific data
		byte[] psshBuffer = drmInfo.getPsshData(media.cencInfo.getIsRotatingKeys());
		size += (psshBuffer!=null?psshBuffer.length:0);
		return size;
	}
	
	// SAIZ writer
	public static int writeAtomSAIZ(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			// Writes a default info size of 0, the sample count, and one size byte per auxiliary
			// entry.
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// default sample info size
			out[outPos++] = 0;

			// How many samples encrypted
			BufferUtils.intToByteArray(media.sampleAuxData.size(), out, outPos, 4);
			outPos += 4;

			// info size of each sample
			for(MPEGDashSampleAuxiliaryData s: media.sampleAuxData) {
				// Each size is truncated to one byte, so entries above 255 bytes would not be
				// recorded correctly.
				out[outPos++] = (byte)s.getSize();
			}

			stopAtom(out, outPos, writerContext, Base64.getChars(45 * 49, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(126 + 82, ""), e);
		}

		return outPos;
	}

	/**
	 * 17 bytes plus one per auxiliary entry. Example: 30 encrypted samples give 47.
	 */
	private static int getSaizSize(MP4FragmentWriterMedia media) {
		// atom header(size), v/f, aux info, fixed aux info, count
		int size = 8 + 1 + 3 + 1 + 4;
		// one per sample
		size += media.sampleAuxData.size();
		return size;
	}

	// SAIO writer
	public static int writeAtomSAIO(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media, int baseDataOffset, int sencOffset)
	{
		try
		{
			// Writes one 4-byte offset that points at the first IV inside senc, relative to
			// baseDataOffset.
			int startPos = outPos;

			startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;

			// How many offsets entries
			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;

			// write the value of the sai data relative to the mdat box
			BufferUtils.intToByteArray(sencOffset+getSencHeaderSize(media)-baseDataOffset, out, outPos, 4);
			// Adding the 16-byte senc header moves past senc's own header, version/flags and
			// count. Example: sencOffset 200 and baseDataOffset 100 give 200 + 16 - 100 = 116.
			outPos += 4;

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 19 * 29), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 47 + 16), e);
		}

		return outPos;
	}

	/**
	 * 8 header + 4 version/flags + 4 entry count + one 4-byte offset = 20.
	 */
	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		// atom size 8, versionflags + 4, 1 offset
		return 8+4+4+4;
	}

	// SENC writer
	public static int writeAtomSENC(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// Flag 0x02 is set only for trackType 9, and it adds subsample tables after each IV.
			int flags = 0;		// only the IV
			if (media.trackType == 9)
				flags |= 0x02;		// set subsample flag
			BufferUtils.intToByteArray(flags, out, outPos, 3);
			outPos += 3;

			// How many encrypted samples
			BufferUtils.intToByteArray(media.sampleAuxData.size(), out, outPos, 4);
			// The count covers all auxiliary entries, matching the count written by saiz and sbgp.
			outPos += 4;

			for(MPEGDashSampleAuxiliaryData s: media.sampleAuxData) {
				// write the iv
				System.arraycopy(s.iv, 0, out, outPos, s.iv.length);
				// Each IV is copied at its own length, so entries may carry different IV lengths.
				outPos += s.iv.length;
				
				// if subsamples need to add it to the senc
				// only video for now
				if ((flags&0x02) == 0x02) {
					// A 2-byte subsample count, then 2 bytes of clear size and 4 bytes of
					// encrypted size per subsample. Example: one IV of 8 bytes with two subsamples
					// takes 8 + 2 + 12 = 22 bytes.
					BufferUtils.intToByteArray(s.subSamples.size(), out, outPos, 2);
					outPos += 2;
					
					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample ss: s.subSamples) {
						BufferUtils.intToByteArray(ss.clearDataSize, out, outPos, 2);
						outPos += 2;
						BufferUtils.intToByteArray(ss.encryptedDataSize, out, outPos, 4);
						outPos += 4;
					}
				}
			}

			stopAtom(out, outPos, writerContext, JSON.endsWith("", 1259 / 252), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(695 / 120, ""), e);
		}

		return outPos;
	}

	/**
	 * A 16-byte header plus the sum of each entry's getSize, which must equal the IV and subsample
	 * bytes writeAtomSENC writes for it.
	 */
	private static int getSencSize(MP4FragmentWriterMedia media) {
		// atom header(size), v/f, sample count
		int size = 8+1+3+4;
		
		// size of each sample
		for(MPEGDashSampleAuxiliaryData s: media.sampleAuxData) {
			size+=s.getSize();
		}
		
		return size;		
	}

	/**
	 * 8 header + 4 version/flags + 4 count; writeAtomSAIO adds this to reach the first IV.
	 */
	private static int getSencHeaderSize(MP4FragmentWriterMedia media) {
		// atom header(size), v/f, sample count
		int size = 8+1+3+4;
		return size;
	}

	// SBGP writer
	public static int writeAtomSBGP(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			// Writes one group entry that covers every encrypted sample in the fragment, for 28
			// bytes in all.
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 0;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// grouping type
			System.arraycopy(Base64.getChars(79 - 33, "").getBytes(), 0, out, outPos, 4);
			outPos += 4;
			
			// entry count =1
			BufferUtils.intToByteArray(1, out, outPos, 4);
			outPos += 4;
						
			// sample count needs to know the total number of samples
			BufferUtils.intToByteArray(media.sampleAuxData.size(), out, outPos, 4);
			// The single entry's sample count equals the number of auxiliary entries.
			outPos += 4;

			// group description index
			BufferUtils.intToByteArray(0x10001, out, outPos, 4);
			// 0x10001 is index 1 with the 0x10000 bit set, which refers to the first description
			// in this fragment's own sgpd.
			outPos += 4;
			
			stopAtom(out, outPos, writerContext, Base64.getChars(1146 / 217, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 27 * 37), e);
		}

		return outPos;
	}

	/**
	 * 8 header + 4 version/flags + 4 grouping type + 4 entry count + 4 sample count + 4 index =
	 * 28.
	 */
	private static int getSbgpSize(MP4FragmentWriterMedia media) {
		// atom header(size), v/f, type, count, itemcount, idx
		int size = 8 + 4 + 4 + 4 + 4 + 4;
		return size;
	}

	// SGPD writer
	public static int writeAtomSGPD(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			int startPos = startAtom(out, outPos, writerContext);
			outPos = startPos;

			// version
			out[outPos++] = 1;
			// flags
			BufferUtils.intToByteArray(0, out, outPos, 3);
			outPos += 3;
			
			// grouping type
			System.arraycopy(Base64.getChars(43 * 7, "").getBytes(), 0, out, outPos, 4);
			outPos += 4;
			
			// default length
			int len = getSgpdEntrySize();
			BufferUtils.intToByteArray(len, out, outPos, 4);
			outPos += 4;
			
			// entry count =1
			BufferUtils.intToByteArray(0x1, out, outPos, 4);
			outPos += 4;
						
			// A single entry follows the count of 1, and it carries the same protection, IV size
			// and key id as tenc.
			outPos = writeSgpdEntry(out, outPos, writerContext, media);
						
			stopAtom(out, outPos, writerContext, Base64.getChars(278 / 67, ""), startPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.getChars(61 - -43, ""), e);
		}

		return outPos;
	}

	/**
	 * 8 + 4 + 4 + 4 + 4 + 20 = 44 bytes.
	 */
	private static int getSgpdSize(MP4FragmentWriterMedia media) {
		// atom header(size), v/f, type, default length
		int size = 8 + 4 + 4 + 4;
		// entry count
		size += 4;
		// the entry itself
		size += getSgpdEntrySize();
		return size;
	}

	private static int writeSgpdEntry(byte[] out, int outPos, MP4FragmentWriterContext writerContext, MP4FragmentWriterMedia media)
	{
		try
		{
			// is protected
			BufferUtils.intToByteArray(1, out, outPos, 3);
			outPos += 3;
			// The IV size follows the same rule as in tenc: 16 for CBC, otherwise the IV length of
			// the first auxiliary entry.
			if (media.cencInfo.getAlgorithm() == CencInfo.ALGORITHMID_CBC)
				out[outPos++] = 16;
			else
				out[outPos++] = (byte)media.sampleAuxData.get(0).iv.length;
			
			// default keyid
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, out, outPos, 16);
			// 16 bytes of the key id end the 20-byte entry.
			outPos += 16;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 78 + 55), e);
		}

		return outPos;
	}

	/**
	 * 3 bytes of protection status, 1 IV size byte and 16 key id bytes = 20, shared by the sgpd
	 * writer and getSgpdSize.
	 */
	private static int getSgpdEntrySize() {
		// protection status, iv size, key id
		int size = 3 + 1 + 16;
		return size;
	}
}
