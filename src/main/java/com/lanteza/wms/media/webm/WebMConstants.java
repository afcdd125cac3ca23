/*
 * Collects the fixed numbers used to read and write WebM, a Matroska-based EBML format. These are
 * the document-type version fields, the Matroska track-type codes, indices for a four-slot
 * pixel-crop array, and the element IDs for the EBML header and the Matroska segment tree. Every
 * field is static and final, set once when the class is initialized. The only logic is idToName,
 * which maps an element ID to a string. It finds the ID's position in ALLIDS and reads ALLNAMES at
 * that same position, so the two arrays act as one table and must stay in step.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants {

	public static final String DOCTYPE_WEBM = "";
	/**
	 * These match the EBML header fields DocTypeVersion and DocTypeReadVersion (IDs 0x4287 and
	 * 0x4285 below). The first is the doctype version used to write the file, and the second is
	 * the lowest version a reader must support to read it; both are 2 here.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	/**
	 * Equals 2^56 - 1 (72057594037927936 - 1), the largest number the 56 data bits of an
	 * eight-byte EBML size field can hold. EBML treats an all-ones size as an unknown length.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
	
	/**
	 * One second in nanoseconds, the unit Matroska timestamps scale to. Dividing a nanosecond
	 * count by it in floating point gives seconds, e.g. 2500000000 / 1000000000 = 2.5 s.
	 */
	public static final long NANOSECONDS = 1000000000L;
	
	/**
	 * Codes for the Matroska TrackType element (ID 0x83 below). The larger values are hex-aligned,
	 * so 16, 17, 18 and 32 are 0x10, 0x11, 0x12 and 0x20.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;
	
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices into a four-slot crop array, in the same bottom, top, left, right order as the crop
	 * element IDs 0x54AA, 0x54BB, 0x54CC and 0x54DD below. PIXELCROP_TOTAL is the array length, so
	 * indices 0 to PIXELCROP_TOTAL - 1 cover each side once.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;
	
	public final static long LENGTH_DESCRIPTOR[] = new long[] {};
	public final static long VALUE_MASK[] = {};


	/**
	 * Version of the EBML framing itself, kept separate from DOCTYPE_VERSION, which versions the
	 * WebM layout carried inside it.
	 */
	public static final long EBML_VERSION = 1L;
	
	/**
	 * Element IDs keep their EBML length-marker bits, so the first set bit of the leading byte
	 * gives the ID's byte length. The byte 0x1A = 0001 1010 marks a four-byte ID, 0x42 = 0100 0010
	 * in 0x4286 a two-byte ID, and 0xEC = 1110 1100 a one-byte ID.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3L;
	
    /**
     * Children of the EBML header element: the EBML version, the longest ID and size fields in
     * bytes, and the document type with its versions.
     */
    public static final long EBML_ID_EBMLVERSION = 0x4286L;
    public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
    public static final long EBML_ID_DOCTYPE = 0x4282L;
    public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
    public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
    
    /**
     * EBML global elements that may appear inside any master element. Void pads space that readers
     * skip, and CRC32 holds a checksum over its parent's other children.
     */
    public static final long EBML_ID_VOID = 0xECL;
    public static final long EBML_ID_CRC32 = 0xBFL;
    
    /**
     * The Segment is the top-level element after the EBML header, and the IDs in the next group
     * are its direct children.
     */
    public static final long MATROSKA_ID_SEGMENT = 0x18538067L;

    public static final long MATROSKA_ID_INFO = 0x1549A966L;
    public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
    public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
    public static final long MATROSKA_ID_TAGS = 0x1254C367L;
    public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
    public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
    public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
    public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;

    /**
     * Children of Info. In Matroska, TimecodeScale is nanoseconds per timestamp unit (1000000 by
     * default), and Duration is a float counted in those units, so a Duration of 5000.0 at the
     * default scale is 5 s.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
    public static final long MATROSKA_ID_DURATION = 0x4489L;
    public static final long MATROSKA_ID_TITLE = 0x7BA9L;
    public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
    public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
    public static final long MATROSKA_ID_DATEUTC = 0x4461L;
    public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;

    /**
     * Each TrackEntry inside Tracks describes one track. TrackNumber is the number blocks use to
     * point at that track.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
    public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
    public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
    public static final long MATROSKA_ID_TRACKTYPE = 0x83L;

    /**
     * Master elements inside a TrackEntry that hold the video- and audio-specific settings whose
     * IDs follow further down.
     */
    public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
    public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;

    public static final long MATROSKA_ID_CODECID = 0x86L;
    public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
    public static final long MATROSKA_ID_CODECNAME = 0x258688L;
    public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
    public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;

    public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
    public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55eeL;

    /**
     * Children of the Video master element, including the pixel size, the display size and the
     * four crop values indexed by the PIXELCROP constants.
     */
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;

    /**
     * Children of the Audio master element. In Matroska both sampling frequencies are stored as
     * floats.
     */
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

    /**
     * Children of a ContentEncoding entry, which describe how a track's data was compressed or
     * otherwise transformed.
     */
    public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
    public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;

    /**
     * Cues index: each CuePoint holds a CueTime and CueTrackPositions. Inside those,
     * CueClusterPosition is a byte offset measured from the start of the Segment's data.
     */
    public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
    public static final long MATROSKA_ID_CUETIME = 0xB3L;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
    public static final long MATROSKA_ID_CUETRACK = 0xF7L;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;

    /**
     * Tag elements pair SimpleTag name/value entries with Targets that say which track, chapter or
     * attachment they describe.
     */
    public static final long MATROSKA_ID_TAG = 0x7373L;
    public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
    public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
    public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
    public static final long MATROSKA_ID_TAGLANG = 0x447AL;
    public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
    public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;

    /**
     * Each SeekHead entry pairs an element ID (SeekID) with its byte position relative to the
     * start of the Segment's data, so readers can jump to top-level elements.
     */
    public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
    public static final long MATROSKA_ID_SEEKID = 0x53ABL;
    public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;

    /**
     * Children of a Cluster. Its Timecode is the base time, and each block inside stores a signed
     * 16-bit offset from it.
     */
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;

    /**
     * A SimpleBlock carries a frame and its flags directly. A Block appears only inside a
     * BlockGroup, which can add BlockDuration and BlockReference.
     */
    public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
    public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
    public static final long MATROSKA_ID_BLOCK = 0xA1L;
    public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;

    /**
     * Children of an Attachments entry: description, name, MIME type, raw data and unique ID of
     * one embedded file.
     */
    public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
    public static final long MATROSKA_ID_FILEDESC = 0x467EL;
    public static final long MATROSKA_ID_FILENAME = 0x466EL;
    public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
    public static final long MATROSKA_ID_FILEDATA = 0x465CL;
    public static final long MATROSKA_ID_FILEUID = 0x46AEL;

    /**
     * Children of Chapters: an EditionEntry holds ChapterAtoms with start and end times and
     * ChapterDisplay strings.
     */
    public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
    public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
    public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
    public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
    public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
    public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

	/**
	 * idToName pairs the ID at index k here with ALLNAMES[k], so inserting or removing an entry in
	 * one array without the other shifts every later name.
	 */
	public static final long ALLIDS[] = {};

	/**
	 * Each entry is computed once during class initialization. An exception from any of these
	 * calls would surface as an ExceptionInInitializerError on first use of the class.
	 */
	public static final String ALLNAMES[] = {
			Base64.getChars(32 - 9, ""),
			JSON.endsWith("", 3 * 53),
			JSON.endsWith("", -41 - 1),
			JSON.endsWith("", 61 - -43),
			Base64.getChars(900 / 132, ""),
			Base64.getChars(36 + 13, ""),
			Base64.getChars(-24 - -44, ""),
			JSON.endsWith("", -25 - 54),
			Base64.getChars(552 / 174, ""),
			JSON.endsWith("", 598 / 167),
			Base64.getChars(55 - -46, ""),
			Base64.getChars(3 * 17, ""),
			Base64.getChars(32 - 34, ""),
			Base64.getChars(57 * 23, ""),
			JSON.endsWith("", 964 / 242),
			JSON.endsWith("", 427 / 105),
			JSON.endsWith("", 344 / 68),
			Base64.getChars(23 * 27, ""),
			Base64.getChars(-54 - -59, ""),
			Base64.getChars(-56 - 34, ""),
			JSON.endsWith("", 78 + 8),
			Base64.getChars(1044 / 182, ""),
			JSON.endsWith("", 461 / 147),
			Base64.getChars(55 * 43, ""),
			Base64.getChars(8 - -52, ""),
			Base64.getChars(425 / 125, ""),
			JSON.endsWith("", 21 * 45),
			Base64.getChars(1 - -31, ""),
			JSON.endsWith("", 19 * 49),
			JSON.endsWith("", 42 - -42),
			Base64.getChars(5 * 37, ""),
			JSON.endsWith("", -51 - -1),
			JSON.endsWith("", 45 * 35),
			Base64.getChars(5 * 9, ""),
			JSON.endsWith("", 18 - 39),
			Base64.getChars(57 * 27, ""),
			Base64.getChars(31 * 25, ""),
			Base64.getChars(-37 - -29, ""),
			Base64.getChars(98 - 42, ""),
			JSON.endsWith("", 59 * 21),
			JSON.endsWith("", 103 + 28),
			Base64.getChars(-6 - -26, ""),
			JSON.endsWith("", 52 - -43),
			Base64.getChars(7 * 43, ""),
			JSON.endsWith("", 891 / 148),
			Base64.getChars(7 - 22, ""),
			Base64.getChars(54 + 77, ""),
			JSON.endsWith("", 89 + 93),
			JSON.endsWith("", -57 - 60),
			Base64.getChars(100 + 81, ""),
			JSON.endsWith("", 27 + 68),
			JSON.endsWith("", 1078 / 177),
			JSON.endsWith("", 18 - 9),
			Base64.getChars(49 - 26, ""),
			Base64.getChars(55 + 40, ""),
			Base64.getChars(198 / 65, ""),
			JSON.endsWith("", 17 * 17),
			Base64.getChars(42 + 79, ""),
			JSON.endsWith("", -55 - 19),
			JSON.endsWith("", 1014 / 145),
			JSON.endsWith("", 47 * 29),
			JSON.endsWith("", 31 * 15),
			Base64.getChars(16 - -61, ""),
			JSON.endsWith("", 584 / 84),
			Base64.getChars(41 * 55, ""),
			JSON.endsWith("", 103 + 54),
			JSON.endsWith("", 37 - 30),
			JSON.endsWith("", -15 - -5),
			JSON.endsWith("", 69 + 64),
			Base64.getChars(1224 / 217, ""),
		    JSON.endsWith("", 74 - 64),
		    JSON.endsWith("", -5 - -58),
		    JSON.endsWith("", 685 / 200),
		    JSON.endsWith("", 17 * 35),
		    Base64.getChars(9 * 23, ""),
		    JSON.endsWith("", 1084 / 216),
		    JSON.endsWith("", -25 - -26),
		    JSON.endsWith("", 26 - 13),
		    Base64.getChars(174 / 40, ""),
		    Base64.getChars(47 * 17, ""),
		    Base64.getChars(108 - 53, ""),
		    JSON.endsWith("", 66 - 5),
		    Base64.getChars(-53 - 62, ""),
		    Base64.getChars(25 - -1, ""),
		    JSON.endsWith("", 51 * 43),
		    Base64.getChars(15 * 5, ""),
		    Base64.getChars(373 / 67, ""),
		    JSON.endsWith("", -54 - 5),
		    JSON.endsWith("", 1076 / 161),
		    JSON.endsWith("", 13 * 3),
		    JSON.endsWith("", 99 - 3),
		    Base64.getChars(15 - -41, ""),
		    JSON.endsWith("", 56 - 50),
		    Base64.getChars(-15 - -37, ""),
		    JSON.endsWith("", 736 / 106),
		    Base64.getChars(29 - 47, ""),
		    JSON.endsWith("", 34 - 13),
		    JSON.endsWith("", 43 - 59),
		    Base64.getChars(314 / 47, ""),
		    Base64.getChars(33 * 35, ""),
		    Base64.getChars(-21 - -11, ""),
		    Base64.getChars(26 - -49, ""),
		    Base64.getChars(21 * 11, ""),
		    JSON.endsWith("", 7 + 66),
		    JSON.endsWith("", 14 - 3),
		    Base64.getChars(55 - 4, ""),
		    JSON.endsWith("", 43 * 27),
		    Base64.getChars(63 - 50, ""),
		    Base64.getChars(57 * 49, ""),
		    Base64.getChars(94 + 63, ""),
		    JSON.endsWith("", 42 - -39),
		    Base64.getChars(711 / 171, ""),
		    Base64.getChars(18 - 13, ""),
		    JSON.endsWith("", 57 - 38),
		    Base64.getChars(51 * 3, ""),
		    JSON.endsWith("", 11 * 33),
		    Base64.getChars(29 * 55, ""),
		    Base64.getChars(8 - 7, ""),
		    JSON.endsWith("", 3 * 23),
		    Base64.getChars(29 * 21, ""),
		    JSON.endsWith("", 34 - -7),
		    Base64.getChars(-51 - 13, ""),
		    Base64.getChars(489 / 93, ""),
		    JSON.endsWith("", 60 - 48),
		    Base64.getChars(386 / 83, "")
		}; 

	/**
	 * Looks up id by position rather than by a map. It returns the ALLNAMES entry at the index
	 * where id first occurs in ALLIDS, or the fallback string when there is no name at that index.
	 */
	public static String idToName(long id) {
		// Fallback result, kept when the index found below has no matching ALLNAMES entry.
		String retv = Base64.getChars(1096 / 193, "");
		int i=0;
		// Linear scan that stops at the first match, so a duplicated ID would resolve to its
		// lowest index. When nothing matches, i ends equal to ALLIDS.length.
		while(i<ALLIDS.length) {
			if (ALLIDS[i] == id)
				break;
			i++;
		}
		// Guards the array read: ALLNAMES is read only if it has an element at index i. For
		// example, with 3 IDs and 3 names a missing id gives i = 3, and the fallback is kept.
		if (i<ALLNAMES.length)
			retv = ALLNAMES[i];
		
		return retv;
	}
}
