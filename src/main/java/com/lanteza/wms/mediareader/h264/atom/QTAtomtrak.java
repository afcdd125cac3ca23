/*
 * Models one track atom of a QuickTime/MP4 tree, holding the mdia, udta and tkhd child atoms
 * attached through the setters and answering questions about the track from them: its media type,
 * whether it is video or audio, its track id and its language. It also keeps the track's
 * sample-encryption indexes, keyed by starting sample number, and reads a PlayReadySampleInfo (IV
 * and subsample byte ranges) for a requested sample through a random-access reader. A cursor of
 * current sample, file position and index is shared across calls. Requests made in sample order
 * reuse that cursor and read the next entry directly. Any other request falls back to a map search
 * and a forward walk through the index data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Strings indexed by the small numeric language code; getLanguageStr reads this table only for
	 * codes up to 0x8a that fall inside the array, and an empty entry yields an empty language
	 * string.
	 */
	static String languageCodes[] = {
	JSON.endsWith("", 102 + 44),
	Base64.getChars(-61 - -48, ""),
	JSON.endsWith("", 41 * 51),
	Base64.getChars(828 / 148, ""),
	JSON.endsWith("", 590 / 87),
	Base64.getChars(21 - 12, ""),
	Base64.getChars(29 - 61, ""),
	JSON.endsWith("", 159 / 45),
	Base64.getChars(68 + 95, ""),
	Base64.getChars(45 + 87, ""),
	Base64.getChars(66 + 50, ""),
	JSON.endsWith("", 53 * 51),
	Base64.getChars(928 / 238, ""),
	Base64.getChars(30 + 24, ""),
	JSON.endsWith("", 21 + 2),
	Base64.getChars(40 + 44, ""),
	Base64.getChars(45 - -12, ""),
	Base64.getChars(960 / 148, ""),
	JSON.endsWith("", 1308 / 201),
	JSON.endsWith("", 1684 / 243),
	Base64.getChars(63 * 21, ""),
	Base64.getChars(1227 / 190, ""),
	Base64.getChars(17 * 63, ""),
	Base64.getChars(47 * 13, ""),
	Base64.getChars(31 * 55, ""),
	Base64.getChars(12 - 3, ""),
	JSON.endsWith("", 388 / 81),
	JSON.endsWith("", 20 + 24),
	Base64.getChars(-25 - 39, ""),
	"",
	Base64.getChars(-16 - 23, ""),
	"",
	Base64.getChars(-24 - -8, ""),
	Base64.getChars(-35 - 11, ""),
	"",
	JSON.endsWith("", -4 - -6),
	Base64.getChars(49 * 45, ""),
	JSON.endsWith("", 41 - 58),
	JSON.endsWith("", 68 + 79),
	Base64.getChars(4 + 35, ""),
	Base64.getChars(39 - 51, ""),
	JSON.endsWith("", 5 * 25),
	Base64.getChars(1161 / 234, ""),
	Base64.getChars(27 * 25, ""),
	Base64.getChars(3 * 37, ""),
	JSON.endsWith("", 696 / 194),
	Base64.getChars(373 / 59, ""),
	Base64.getChars(17 * 49, ""),
	Base64.getChars(59 - 57, ""),
	JSON.endsWith("", 30 - 7),
	Base64.getChars(41 - 42, ""),
	JSON.endsWith("", 36 - 17),
	JSON.endsWith("", 41 - 63),
	Base64.getChars(40 - 13, ""),
	JSON.endsWith("", 9 - -39),
	Base64.getChars(27 * 37, ""),
	Base64.getChars(51 - 30, ""),
	JSON.endsWith("", 767 / 134),
	"",
	JSON.endsWith("", 24 - 4),
	JSON.endsWith("", 29 * 7),
	JSON.endsWith("", 32 - 2),
	JSON.endsWith("", 30 - 33),
	Base64.getChars(83 - 56, ""),
	JSON.endsWith("", 27 * 61),
	JSON.endsWith("", 7 + 113),
	Base64.getChars(83 + 8, ""),
	Base64.getChars(62 - -23, ""),
	Base64.getChars(15 * 55, ""),
	Base64.getChars(92 + 86, ""),
	JSON.endsWith("", 489 / 71),
	Base64.getChars(60 - 12, ""),
	JSON.endsWith("", 72 - 6),
	JSON.endsWith("", 103 + 122),
	JSON.endsWith("", 35 * 25),
	Base64.getChars(29 * 7, ""),
	"",
	Base64.getChars(-101 + 125, ""),
	JSON.endsWith("", -61 - -29),
	Base64.getChars(107 - 13, ""),
	Base64.getChars(10 + 80, ""),
	JSON.endsWith("", -61 - -55),
	JSON.endsWith("", 14 + 43),
	JSON.endsWith("", 47 * 41),
	Base64.getChars(44 - -55, ""),
	Base64.getChars(11 + 103, ""),
	Base64.getChars(-65 - -35, ""),
	JSON.endsWith("", 852 / 158),
	JSON.endsWith("", 447 / 72),
	Base64.getChars(84 + 115, ""),
	"",
	JSON.endsWith("", 1157 / 220),
	"",
	JSON.endsWith("", 29 * 15),
	JSON.endsWith("", 53 * 9),
	"", "", "", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	Base64.getChars(9 * 57, ""),
	JSON.endsWith("", 51 * 9),
	JSON.endsWith("", 72 + 89),
	Base64.getChars(45 + 75, ""),
	JSON.endsWith("", 39 + 13),
	JSON.endsWith("", -25 - -46),
	JSON.endsWith("", -23 - -53),
	JSON.endsWith("", 22 - 34),
	JSON.endsWith("", 18 - -49),
	Base64.getChars(124 + 97, ""),
	Base64.getChars(604 / 97, "")};

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Encryption indexes keyed by the number of the first sample each one covers; TreeMap ordering
	 * lets getPlayReadySampleInfo find the index at or before a sample through tailMap and
	 * headMap.
	 */
	private java.util.TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private int trackIndex = 0;
	/**
	 * Edit-list entries kept in the order addEditListEntry received them.
	 */
	private java.util.List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	
	/**
	 * Cursor shared by successive PlayReady lookups: the sample expected next, the file offset of
	 * its entry and the index holding it. The values -1, -1 and null mean there is no cursor, so
	 * the next lookup searches the map.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String path, long fp, long endFP, long parentAtomType)
	{
		super(path,fp,endFP,parentAtomType);
	}

	public QTAtomtrak(QTAtom baseAtom)
	{
		// Builds a trak from a generic atom that has already been read, passing on its type,
		// offset, size and header size.
		super(baseAtom.type,baseAtom.offset,baseAtom.size,baseAtom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}

	public String getMinfType()
	{
		if(mdiaAtom != null)
			return mdiaAtom.getMinfType();
		// Without an mdia child a fixed fallback string is returned, so isVideo and isAudio can
		// compare against it without a null check.
		return JSON.endsWith("", -48 - 4);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		boolean videoType = false;
		// Compares the media type with each known video type and stops at the first match; an
		// unmatched type leaves the result false.
		for(String type: QTAtommoov.MINFTYPES_VIDEO)
		{
			videoType = getMinfType().equals(type);
			if(videoType)
				break;
		}
		return videoType;
	}

	public boolean isAudio()
	{
		boolean audioType = false;
		// Same first-match scan as isVideo, against the audio types.
		for(String type: QTAtommoov.MINFTYPES_AUDIO)
		{
			audioType = getMinfType().equals(type);
			if(audioType)
				break;
		}
		return audioType;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// The id comes from the tkhd child; -1 means no tkhd has been set.
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long key,PlayReadySampleIndex index)
	{
		// Recreates the map if the field is null; a second index with the same starting sample
		// replaces the first.
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(key), index);
	}
	
	/**
	 * Puts the cursor back in its no-position state.
	 */
	private final void clearSampleState()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		// True only when at least one encryption index has been added.
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns the IV and subsample layout for one sample, or null when there are no indexes or the
	 * sample is not covered. Each entry in the index data is ivSize bytes of IV and then, when
	 * flag 0x2 is set, a 2-byte subsample count followed by 6 bytes per subsample (2 clear, 4
	 * encrypted).
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader in,long sample)
	{
		if (playReadyIndexes == null)
			return null;
		
		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo info = null;

		try
		{
			// Scratch buffer reused for the 2-byte counts and lengths and the 4-byte encrypted
			// lengths.
			byte b[] = new byte[4];
			
			// A request for the cursor's own sample skips the search, so sequential calls read the
			// next entry straight away.
			if (sample != currentSample)
			{
				long sampleMatch = -1;
				PlayReadySampleIndex indexMatch = null;
				
				// Prefer an index that starts exactly at the sample, then the nearest one starting
				// before it, and failing both, the first index.
				SortedMap<Long, PlayReadySampleIndex> tailMap = playReadyIndexes.tailMap(sample);
				if(tailMap.size() > 0 && tailMap.firstKey().longValue() == sample)
				{
					sampleMatch = tailMap.firstKey();
					indexMatch = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, PlayReadySampleIndex> headMap = playReadyIndexes.headMap(sample);
					if(headMap.size() > 0)
					{
						sampleMatch = headMap.lastKey();
						indexMatch = headMap.get(headMap.lastKey());
					}
					else
					{
						sampleMatch = playReadyIndexes.firstKey();
						indexMatch = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if(indexMatch != null)
				{
					currentSample = sampleMatch;
					currentIndex = indexMatch;
					
					currentFilePos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();

					in.seek(currentFilePos);
					
					// Distance from the start of the index's data to the entry reached so far.
					long seekPos = 0;
					
					// walk forward through the index entries until the requested sample is reached
					while (currentSample != sample)
					{
						// Steps over one entry. For example, with ivSize 8, flag 0x2 set and a
						// count of 3, the entry is 8 + 2 + 3 * 6 = 28 bytes, so seekPos grows by
						// 28.
						seekPos += ivSize;
						in.seek(currentFilePos + seekPos);
	
						if ((flags & 0x000002) == 0x000002)
						{
							in.read(b, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
	
							seekPos += (2 + subSampleCount * 6);
						}					
	
						in.seek(currentFilePos + seekPos);
						
						// Stop at the end of this index's data, its file position plus its size;
						// currentSample then stays short of the request, and the request is
						// reported as missing below.
						if (in.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
						{
							break;
						}
						
						currentSample++;
					}
					// Turns the walked distance into the absolute offset of the requested entry.
					currentFilePos += seekPos;
				}
			}
			
			if (sample == currentSample)
			{
				info = new PlayReadySampleInfo();
				
				info.algorithmID = currentIndex.getAlgorithmID();
				info.isLocalKeyId = currentIndex.isLocalKeyId();
				info.ivSize = currentIndex.getIvSize();
				info.keyID = currentIndex.getKeyID();
				
				info.iv = new byte[info.ivSize];
				// Seek explicitly, because the pointer must sit at the cursor's entry whether or
				// not the walk above ran.
				in.seek(currentFilePos);
				in.read(info.iv,0,info.iv.length);
	
				// Subsample ranges are present only when flag 0x2 is set; a count of zero leaves
				// subSample unset.
				if ((currentIndex.getFlags() & 0x000002) == 0x000002)
				{
					in.read(b, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
	
					if (subSampleCount > 0)
					{
						info.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0;i<subSampleCount;i++)
						{
							info.subSample[i] = new PlayReadySubSampleInfo();
	
							in.read(b, 0, 2);
							info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(b, 0, 2);
	
							in.read(b, 0, 4);
							info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(b, 0, 4);
						}
					}					
				}
				
				// If the entry just read was the last in this index, clear the cursor so the next
				// call searches the map. Otherwise advance the cursor so that a request for sample
				// + 1 reads straight on.
				if (in.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
				{
					// end of index data
					clearSampleState();
				}
				else
				{
					currentFilePos = in.getFilePointer();		
					currentSample++;
				}
			}
			else
			{
				// missing PlayReady index for sample
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.getChars(105 + 110, "")+sample+JSON.endsWith("", 29 * 31));
				// Clearing the cursor keeps a position that did not match from being reused.
				clearSampleState();
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown; the returned info is then null or only partly
			// filled.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.getChars(37 + 65, ""), e);
		}
		return info;
	}

	public String getLanguageStr()
	{
		String result = "";

		int code = getMdiaAtom().getLanguage();
		// Values above 0x8a pack three 5-bit letters, each added to 0x60 and filled from the
		// right. For example, 0x15C7 yields 7, 14 and 5 from the low bits up, which gives 'g', 'n'
		// and 'e' and the string "eng".
		if (code > 0x8a)
		{
			// packed three-letter code, 5 bits per letter
			byte b[] = new byte[3];
			for (int i = b.length - 1; i >= 0; i--)
			{
				b[i] = (byte) (0x60 + (code & 0x1f));
				code = code >> 5;
			}
			result = new String(b);
		}
		else if (code < languageCodes.length)
		{
			// Smaller codes index the table directly; any code that misses both branches gives an
			// empty string.
			result = languageCodes[code];
		}

		return result;
	}
}
