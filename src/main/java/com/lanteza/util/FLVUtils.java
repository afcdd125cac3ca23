/*
 * Reads, writes and inspects FLV data: the 13-byte file header, single tags (type byte, 3-byte
 * size, split timestamp, stream id, payload, trailing 4-byte previous-tag size), and the first
 * payload bytes that carry frame type and codec ids. Writers build tags with writeChunk, which
 * writeHeader and every writePackets variant call. Readers either stream tags with readChunk after
 * readHeader has skipped the file header, or seek in a RandomAccessFile with readChunkHeader and
 * readPrevChunkHeader, which fill an int[] laid out by the FLV_CHUNKHEADER_* indexes.
 * interleavePackets and the list-based writePackets merge per-track queues by turning relative
 * timecodes into absolute ones against a three-slot array the caller keeps between calls. Other
 * helpers patch a finished file in place, recover its last timecode, and parse or rewrite AMF
 * script payloads.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Static helpers only; the class keeps no state between calls, so continuity across calls lives in
 * caller-owned arrays such as curTimecodes.
 */
public final class FLVUtils
{
	/**
	 * Indexes into the int[] chunk header filled by readChunkHeader and readPrevChunkHeader: tag
	 * type, payload size, full 32-bit timecode, and the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Bytes in a tag header before its payload; readChunkHeader leaves the file pointer this far
	 * past the tag start.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Bytes read per header parse: the 11-byte tag header plus the first two payload bytes, so
	 * frame type, codec and the following byte arrive in one read. Any dataArray passed to the
	 * header readers must hold at least this many bytes.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Length of the chunkHeader array; VALUESIZE - 1 = 4 and VALUESIZE - 2 = 3 also serve as the
	 * widths of the 4-byte previous-tag-size field and the 3-byte size and timestamp fields.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame type values returned by getFrameType; FLV_KFRAME is what the isVideoKeyFrame overloads
	 * test for, and FLV_PFRAME is getVideoFrameType's fallback.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;

	/**
	 * Slots of the three-element curTimecodes array used by interleavePackets and the list-based
	 * writePackets, one per track, each holding that track's last absolute timecode.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Returns a fixed name for stream codec id 0 and a default string for any other id.
	 */
	public static String streamCodecToString(int id)
	{
		String out = Base64.getChars(108 + 88, "");

		switch (id)
		{
			case 0:
				out = Base64.getChars(23 - -44, "");
				break;
		}
		return out;
	}
	
	/**
	 * Maps a codec name to its numeric audio codec id, comparing case-insensitively against fixed
	 * names in order; the first match wins and -1 means nothing matched. codecString must not be
	 * null, since equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String codecString) 
	{
		int id = -1;

		// Three alternative names all map to id 10.
		if (codecString.equalsIgnoreCase(Base64.getChars(-51 - -19, ""))
		|| codecString.equalsIgnoreCase(JSON.endsWith("", 464 / 70))
		|| codecString.equalsIgnoreCase(JSON.endsWith("", 66 - 27)))
		{
			id = 10;	
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 11 - 17)))
			id = 2;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", -52 - 24)))
			id = 9;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 53 - 16)))
			id = 11;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 51 * 33)))
			id = 0;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", -43 - 19)))
			id = 1;
		else if (codecString.equalsIgnoreCase(Base64.getChars(27 + 2, "")))
			id = 3;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 19 * 43)))
			id = 4;
		else if (codecString.equalsIgnoreCase(Base64.getChars(-2 + 106, "")))
			id = 5;
		else if (codecString.equalsIgnoreCase(Base64.getChars(44 + 7, "")))
			id = 6;
		else if (codecString.equalsIgnoreCase(Base64.getChars(747 / 172, "")))
			id = 7;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", -44 - -53)))
			id = 8;
		else if (codecString.equalsIgnoreCase(Base64.getChars(451 / 118, "")))
			id = 15;
		
		return id;
	}

	/**
	 * Returns the metadata name for video codec ids 2 through 12; any other id keeps the default
	 * string set first.
	 */
	public static String videoCodecToMetaDataString(int id)
	{
		String out = Base64.getChars(13 * 29, "");

		switch (id)
		{
			case 2:
				out = JSON.endsWith("", 123 - 51);
				break;
			case 3:
				out = Base64.getChars(51 - -6, "");
				break;
			case 4:
				out = JSON.endsWith("", 1408 / 245);
				break;
			case 5:
				out = Base64.getChars(67 + 95, "");
				break;
			case 6:
				out = Base64.getChars(35 * 25, "");
				break;
			case 7:
				out = Base64.getChars(33 * 51, "");
				break;
			case 8:
				out = JSON.endsWith("", 249 / 43);				
				break;
			case 9:
				out = Base64.getChars(922 / 173, "");
				break;
			case 10:
				out = Base64.getChars(-33 - 63, "");
				break;
			case 11:
				out = Base64.getChars(17 + 77, "");
				break;
			case 12:
				out = Base64.getChars(99 + 68, "");
				break;
		}
		
		return out;
	}

	/**
	 * Audio counterpart covering ids 0 to 11 and 15; ids outside these cases return the default
	 * string.
	 */
	public static String audioCodecToMetaDataString(int id)
	{
		String out = Base64.getChars(-32 - -18, "");
		switch (id)
		{
			case 0:
				out = Base64.getChars(531 / 155, "");
				break;
			case 1:
				out = JSON.endsWith("", 53 * 45);
				break;
			case 2:
				out = JSON.endsWith("", 188 / 39);
				break;
			case 3:
				out = JSON.endsWith("", 70 + 15);
				break;
			case 4:
				out = JSON.endsWith("", 2 + 57);
				break;
			case 5:
				out = JSON.endsWith("", 51 - 9);
				break;
			case 6:
				out = Base64.getChars(96 + 34, "");
				break;
			case 7:
				out = Base64.getChars(-22 - -61, "");
				break;
			case 8:
				out = JSON.endsWith("", 71 + 17);
				break;
			case 9:
				out = JSON.endsWith("", 56 + 45);
				break;
			case 10:
				out = JSON.endsWith("", 47 * 23);
				break;
			case 11:
				out = Base64.getChars(33 * 29, "");
				break;
			case 15:
				out = Base64.getChars(87 - 80, "");
				break;

		}
		return out;
	}

	/**
	 * The default is built by appending the id to a fixed prefix, so an unknown id still shows its
	 * number instead of a blank.
	 */
	public static String audioCodecToString(int id)
	{
		String out = Base64.getChars(50 - 4, "") + id + "";
		switch (id)
		{
			case 0:
				out = JSON.endsWith("", 57 * 33);
				break;
			case 1:
				out = JSON.endsWith("", 7 * 15);
				break;
			case 2:
				out = Base64.getChars(27 * 39, "");
				break;
			case 3:
				out = JSON.endsWith("", 57 * 41);
				break;
			case 4:
				out = JSON.endsWith("", 1238 / 194);
				break;
			case 5:
				out = Base64.getChars(1225 / 183, "");
				break;
			case 6:
				out = Base64.getChars(15 * 21, "");
				break;
			case 7:
				out = Base64.getChars(1009 / 193, "");
				break;
			case 8:
				out = JSON.endsWith("", 57 + 76);
				break;
			case 9:
				out = JSON.endsWith("", -16 - 14);
				break;
			case 10:
				out = JSON.endsWith("", 11 - 2);
				break;
			case 11:
				out = Base64.getChars(398 / 59, "");
				break;
			case 15:
				out = Base64.getChars(37 * 19, "");
				break;
		}
		return out;
	}

	/**
	 * Maps a video codec name to its id case-insensitively; several ids (7, 12, 10, 11 and 9)
	 * accept more than one spelling, the first matching branch wins, and -1 means no match. A null
	 * codecString throws NullPointerException.
	 */
	public static int videoCodecStringToId(String codecString)
	{
		int id = -1;
		if (codecString.equalsIgnoreCase(JSON.endsWith("", 49 * 11)) || codecString.equalsIgnoreCase(Base64.getChars(21 * 13, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 59 * 39)))
		{
			id = 7;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 383 / 71)) || codecString.equalsIgnoreCase(JSON.endsWith("", 635 / 121)) || codecString.equalsIgnoreCase(Base64.getChars(3 * 47, "")) || codecString.equalsIgnoreCase(Base64.getChars(27 * 45, "")))
		{
			id = 12;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 37 * 15)))
			id = 2;
		else if (codecString.equalsIgnoreCase(Base64.getChars(37 * 21, "")))
			id = 3;
		else if (codecString.equalsIgnoreCase(Base64.getChars(7 * 27, "")))
			id = 4;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 755 / 175)))
			id = 5;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 172 / 42)))
			id = 6;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 11 * 29)))
			id = 8;
		else if (codecString.equalsIgnoreCase(Base64.getChars(54 - 10, "")) || codecString.equalsIgnoreCase(Base64.getChars(61 * 17, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 9 * 57)) 
				|| codecString.equalsIgnoreCase(Base64.getChars(118 - 46, "")))
			id = 10;
		else if (codecString.equalsIgnoreCase(Base64.getChars(316 / 56, "")) || codecString.equalsIgnoreCase(Base64.getChars(-57 - 63, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 60 + 8)) || codecString.equalsIgnoreCase(JSON.endsWith("", 49 * 23)))
			id = 11;
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 32 - -53)) || codecString.equalsIgnoreCase(JSON.endsWith("", 6 + 44)))
			id = 9;

		return id;
	}

	/**
	 * Known ids 2 to 12 get fixed names; any other id falls back to a prefix followed by the
	 * number, as in audioCodecToString.
	 */
	public static String videoCodecToString(int id)
	{
		String out = Base64.getChars(1174 / 170, "") + id + "";
		switch (id)
		{
			case 2:
				out = JSON.endsWith("", 46 - 23);
				break;
			case 3:
				out = JSON.endsWith("", 389 / 115);
				break;
			case 4:
				out = Base64.getChars(16 - 7, "");
				break;
			case 5:
				out = JSON.endsWith("", 35 * 31);
				break;
			case 6:
				out = JSON.endsWith("", 9 * 21);
				break;
			case 7:
				out = JSON.endsWith("", 49 * 5);
				break;
			case 8:
				out = Base64.getChars(13 * 35, "");
				break;
			case 9:
				out = Base64.getChars(23 * 61, "");
				break;
			case 10:
				out = JSON.endsWith("", 35 + 111);
				break;
			case 11:
				out = Base64.getChars(17 * 45, "");
				break;
			case 12:
				out = Base64.getChars(64 - 17, "");
				break;
		}
		return out;
	}

	public static String frameTypeToString(int id)
	{
		String out = "";
		switch (id)
		{
			case 1:
				out = "";
				break;
			case 2:
				out = "";
				break;
			case 3:
				out = "";
				break;
		}
		return out;
	}

	/**
	 * Frame type is bits 4 and 5 of the first payload byte cached in the header. For a first byte
	 * of 0x17 this gives (0x17 >> 4) & 3 = 1, FLV_KFRAME.
	 */
	public static int getFrameType(int[] chunkHeader)
	{
		return (chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	/**
	 * Only two bits survive the 0x03 mask, so results range 0 to 3; a sign-extended negative value
	 * gives the same answer as its low byte because only bits 4 and 5 are kept.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The byte widens with sign extension, which leaves bits 4 and 5 unchanged.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * Audio codec id is the high nibble of the first audio payload byte; 0xAF gives 10.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0xF;
	}

	/**
	 * Video codec id is the low nibble of the first video payload byte; 0x17 gives 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0xF;
	}
	
	/**
	 * Reads one tag from a stream positioned at a tag boundary, which after readHeader is the
	 * first tag. The 4-byte scratch array is reused for every header field, and the tag's trailing
	 * previous-tag size is consumed so the stream ends at the next tag. Returns null for a null
	 * stream, when any read reports end of stream, or after a logged exception.
	 */
	public static AMFPacket readChunk(InputStream inFile)
	{
		byte[] dataArray = new byte[FLV_CHUNKHEADER_VALUESIZE - 1];
		if (inFile == null)
			return null;

		int status = 0;
		AMFPacket packet = null;
		try
		{

			/* TAG TYPE */
			status = inFile.read(dataArray, 0, 1);
			if (status != -1)
			{
				// Masked so the tag type reads as 0 to 255.
				int type = dataArray[0] & 0xFF;

				status = inFile.read(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2);
				if (status != -1)
				{
					int size = BufferUtils.byteArrayToInt(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2, false);

					status = inFile.read(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2);
					if (status != -1)
					{
						// The three timestamp bytes give the low 24 bits; the extended byte read
						// next supplies bits 24 to 31.
						long timecode = BufferUtils.byteArrayToInt(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2, false);

						// Reads four bytes: the extended timestamp byte followed by the 3-byte
						// stream id, which is discarded.
						status = inFile.read(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1);
						if (status != -1)
						{
							// For timestamp bytes 0x01 0x02 0x03 and extension 0x04 the result is
							// 0x04010203. The 0xFFL mask keeps the shift in long arithmetic, so a
							// high extension bit cannot sign-extend into a negative timecode.
							timecode |= (dataArray[0] & 0xFFL) << 24;
							packet = new AMFPacket(type, 0, size);
							packet.setTimecode(timecode);
							byte[] data = new byte[size];

							status = inFile.read(data);
							if (status != -1)
							{
								packet.addData(data, 0, size);
								// Consumes the 4-byte previous-tag size after the payload; if this
								// read hits end of stream the packet is still dropped by the
								// end-of-stream check below.
								status = inFile.read(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1);
							}

						}
					}

				}
			}

			/* END OF STREAM */
			if (status == -1)
				packet = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(196 / 49, ""), e);
		}

		return packet;
	}

	/**
	 * Same layout as the InputStream overload, but readFully either fills each field or throws, so
	 * a short read or end of file, including a missing trailing size field, yields null without
	 * logging.
	 */
	public static AMFPacket readChunk(DataInput inFile)
	{
		byte[] dataArray = new byte[FLV_CHUNKHEADER_VALUESIZE - 1];
		if (inFile == null)
			return null;

		AMFPacket packet = null;
		try
		{

			/* TAG TYPE */
			inFile.readFully(dataArray, 0, 1);
			int type = dataArray[0] & 0xFF;

			inFile.readFully(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2);
			int size = BufferUtils.byteArrayToInt(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2, false);

			inFile.readFully(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2);
			long timecode = BufferUtils.byteArrayToInt(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 2, false);

			inFile.readFully(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1);
			timecode |= (dataArray[0] & 0xFFL) << 24;
			packet = new AMFPacket(type, 0, size);
			packet.setTimecode(timecode);
			byte[] data = new byte[size];

			inFile.readFully(data);
			packet.addData(data, 0, size);
			inFile.readFully(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1);

		}
		catch (Exception e)
		{
			packet = null;
		}

		return packet;
	}

	/**
	 * Steps back one tag in a seekable FLV file. The pointer must sit just after a tag's trailing
	 * previous-tag-size field, such as at end of file. The type slot is preset to 0x7F and keeps
	 * that value when no earlier tag exists or a read fails, so callers test for it.
	 */
	public static void readPrevChunkHeader(RandomAccessFile file_p, byte[] dataArray, int[] chunkHeader_p)
	{
		int status = 0;
		chunkHeader_p[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (file_p == null)
			return;

		try
		{
			/* READ PREVIOUS TAG SIZE */
			long curLocation = file_p.getFilePointer();
			// The four bytes just before the pointer hold the previous tag's full size, header
			// included.
			file_p.seek(curLocation - (FLV_CHUNKHEADER_VALUESIZE - 1));
			file_p.readFully(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1);
			int prevChunkSize = BufferUtils.byteArrayToInt(dataArray, 0, FLV_CHUNKHEADER_VALUESIZE - 1, false);
			// A size of 0, as written after the file header, means there is no earlier tag; the
			// pointer is then left where it started and the type stays 0x7F.
			if (prevChunkSize > 0)
			{
				status = 1;
				// After the read the pointer is back at curLocation, so subtracting size + 4 lands
				// on the tag start. Example: pointer 1000 and size 111 give 1000 - 115 = 885.
				file_p.seek(file_p.getFilePointer() - (prevChunkSize + FLV_CHUNKHEADER_VALUESIZE - 1));
			}

			if (status == 1)
			{
				/* PARSE TAG HEADER */
				file_p.readFully(dataArray, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				chunkHeader_p[FLV_CHUNKHEADER_ITYPE] = dataArray[0] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] = dataArray[1] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] |= dataArray[2] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] |= dataArray[3] & 0xFF;
				// The timecode is rebuilt with byte 7, the extended byte, as the top 8 bits above
				// bytes 4, 5 and 6.
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] = dataArray[7] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[4] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[5] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[6] & 0xFF;
				// Both payload bytes are stored masked to 0 to 255.
				chunkHeader_p[FLV_CHUNKHEADER_FIRSTBYTE] = dataArray[11] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_SECONDBYTE] = dataArray[12] & 0xFF;

				// Backs up over the two payload bytes, leaving the pointer at the payload start:
				// 885 + 13 - 2 = 896 in the example above.
				file_p.seek(file_p.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(27 * 37, ""), e);
		}
	}

	/**
	 * Reads the tag header at the current pointer plus its first two payload bytes into
	 * chunkHeader, then leaves the pointer at the payload start, ready for reading ISIZE bytes. On
	 * a null file or any failure the type slot holds 0x7F. dataArray needs at least
	 * FLV_CHUNKHEADER_BUFFERSIZE bytes.
	 */
	public static void readChunkHeader(RandomAccessFile file_p, byte[] dataArray, int[] chunkHeader_p)
	{
		int status = 0;
		long curLocation = 0;
		chunkHeader_p[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (file_p == null)
			return;

		try
		{
			/* READ TAG HEADER AND FIRST TWO PAYLOAD BYTES */
			curLocation = file_p.getFilePointer();
			file_p.readFully(dataArray, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			status = 1;

			if (status == 1)
			{
				/* PARSE TAG HEADER */
				chunkHeader_p[FLV_CHUNKHEADER_ITYPE] = dataArray[0] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] = dataArray[1] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] |= dataArray[2] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ISIZE] |= dataArray[3] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] = dataArray[7] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[4] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[5] & 0xFF;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader_p[FLV_CHUNKHEADER_ITIMECODE] |= dataArray[6] & 0xFF;
				// Unlike readPrevChunkHeader, these two slots keep sign-extended byte values;
				// getFrameType and getVideoCodec use only masked bits and isVideoKeyFrame(int[])
				// masks the second byte, so their results are unaffected.
				chunkHeader_p[FLV_CHUNKHEADER_FIRSTBYTE] = dataArray[11];
				chunkHeader_p[FLV_CHUNKHEADER_SECONDBYTE] = dataArray[12];
				// Seeks back over the two payload bytes, to tag start plus 11.
				file_p.seek(curLocation + FLV_CHUNKHEADER_HEADERSIZE);
			}
		}
		catch (Exception e)
		{
			chunkHeader_p[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}

	/**
	 * Skips the 13-byte file header (signature and version, flags, header size, first previous-tag
	 * size) without checking any values. Returns false for a null stream or when a read reports
	 * end of stream; an exception is logged and leaves the result true.
	 */
	public static boolean readHeader(InputStream inFile)
	{
		int status = 0;
		byte[] data = new byte[4];
		if (inFile == null)
			return false;
		boolean isFlv = true;

		try
		{
			/* SKIP SIGNATURE AND VERSION */
			status = inFile.read(data, 0, 4);
			if (status != -1)
			{
				/* SKIP FLAGS */
				status = inFile.read(data, 0, 1);
				if (status != -1)
				{
					/* SKIP HEADER SIZE AND FIRST PREVIOUS TAG SIZE */
					status = inFile.read(data, 0, 4);
					if (status != -1)
						status = inFile.read(data, 0, 4);

				}
			}

			if (status == -1)
				isFlv = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(12 + 90, ""), e);
		}

		return isFlv;
	}

	/**
	 * readFully version: a short read or I/O error is logged and returns false.
	 */
	public static boolean readHeader(DataInput inFile)
	{
		byte[] data = new byte[4];
		if (inFile == null)
			return false;
		boolean isFlv = true;

		try
		{
			/* SKIP SIGNATURE AND VERSION */
			inFile.readFully(data, 0, 4);

			/* SKIP FLAGS */
			inFile.readFully(data, 0, 1);

			/* SKIP HEADER SIZE */
			inFile.readFully(data, 0, 4);

			/* SKIP FIRST PREVIOUS TAG SIZE */
			inFile.readFully(data, 0, 4);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(15*25, ""), e);
			isFlv = false;
		}

		return isFlv;
	}

	/**
	 * Writes the 13-byte FLV file header with both audio and video flags and no metadata tag, so
	 * the first tag written afterwards starts at offset 13 of the output. Errors are logged, not
	 * thrown, and a null stream is logged and ignored.
	 */
	public static void writeShortHeader(OutputStream outFile)
	{
		byte data[] = new byte[4];

		if (outFile == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(112 - 52, ""));
			return;
		}

		try
		{

			/* SIGNATURE AND VERSION */
			data[0] = 'F';
			data[1] = 'L';
			data[2] = 'V';
			data[3] = 0x01;
			outFile.write(data);

			/* FLAGS: AUDIO AND VIDEO */
			data[0] = 0x05;
			outFile.write(data, 0, 1);

			/* HEADER SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			// Header length 9 = 3 signature bytes + 1 version byte + 1 flags byte + this 4-byte
			// field.
			data[3] = 0x09;
			outFile.write(data);

			/* FIRST PREVIOUS TAG SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x00;
			outFile.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 17 - 63), e);
		}

	}

	/**
	 * DataOutput twin of the OutputStream overload, writing the same 13 bytes with the same null
	 * and error handling.
	 */
	public static void writeShortHeader(DataOutput outFile)
	{
		byte data[] = new byte[4];

		if (outFile == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(686 / 177, ""));
			return;
		}

		try
		{

			/* SIGNATURE AND VERSION */
			data[0] = 'F';
			data[1] = 'L';
			data[2] = 'V';
			data[3] = 0x01;
			outFile.write(data);

			/* FLAGS: AUDIO AND VIDEO */
			data[0] = 0x05;
			outFile.write(data, 0, 1);

			/* HEADER SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x09;
			outFile.write(data);

			/* FIRST PREVIOUS TAG SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x00;
			outFile.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(397 / 112, ""), e);
		}

	}

	/**
	 * Header plus a metadata tag carrying only duration, creation date and the caller's entries;
	 * the -1 sizes and null encoder leave those keys out.
	 */
	public static void writeHeader(OutputStream outFile, double duration_p, Map metaData)
	{
		writeHeader(outFile, duration_p, -1, -1, null, metaData);
	}

	/**
	 * Writes the 13-byte file header and then, at timecode 0, a script data tag whose AMF payload
	 * is a string item followed by a mixed array of metadata. The header bytes go out before the
	 * metadata is built, so a failure while building leaves a bare header in the output.
	 */
	public static void writeHeader(OutputStream outFile, double duration_p, int width, int height, String encoder, Map metaData)
	{
		byte data[] = new byte[4];

		if (outFile == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 89 + 44));
			return;
		}

		try
		{

			/* SIGNATURE AND VERSION */
			data[0] = 'F';
			data[1] = 'L';
			data[2] = 'V';
			data[3] = 0x01;
			outFile.write(data);

			/* FLAGS: AUDIO AND VIDEO */
			data[0] = 0x05;
			outFile.write(data, 0, 1);

			/* HEADER SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x09;
			outFile.write(data);

			/* FIRST PREVIOUS TAG SIZE */
			data[0] = 0x00;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x00;
			outFile.write(data);

			/* SCRIPT DATA TAG WITH METADATA */
			byte tagType = 18;

			// setup the create date
			Date date = new Date();
			// The creation date is formatted in SystemUtils.defaultTimeZone with Locale.US.
			String dateString = FastDateFormat.getInstance(Base64.getChars(-30 - -40, ""), SystemUtils.defaultTimeZone, Locale.US).format(date);

			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray metaBuffer = new AMFDataMixedArray();

			metaBuffer.put(Base64.getChars(99 - 46, ""), new AMFDataItem(duration_p));
			metaBuffer.put(Base64.getChars(-13 + 20, ""), new AMFDataItem(dateString));

			// A negative width or height means unknown and the key is omitted.
			if (height >= 0)
				metaBuffer.put(Base64.getChars(23 * 63, ""), new AMFDataItem(height));

			if (width >= 0)
				metaBuffer.put(JSON.endsWith("", -7 + 95), new AMFDataItem(width));

			if (encoder != null)
				metaBuffer.put(Base64.getChars(1636 / 246, ""), new AMFDataItem(encoder));

			/* ADD METADATA ATTRIBUTES */
			if (metaData != null)
			{
				// A one-element array reused to pass each value through AMFUtils.convertParams,
				// which turns it into AMF data.
				Object[] params = new Object[1];

				Iterator iter = metaData.keySet().iterator();
				String key;
				AMFData[] amfvalues;
				while (iter.hasNext())
				{
					// Keys must be Strings; any other key type throws here, which is logged and
					// skips the whole metadata tag.
					key = (String) iter.next();
					params[0] = metaData.get(key);
					amfvalues = AMFUtils.convertParams(params);
					// Values that convert to null are skipped; the others are put after the
					// built-in keys.
					if (amfvalues != null)
						metaBuffer.put(key, amfvalues[0]);
				}
			}

			dataList.add(new AMFDataItem(JSON.endsWith("", 45 - 28)));
			dataList.add(metaBuffer);

			// The serialized bytes go to writeChunk with size equal to the array length, so the
			// declared tag size matches the payload exactly.
			byte[] sendData = dataList.serialize();
			int sendSize = sendData.length;

			ByteBuffer bb = ByteBuffer.wrap(sendData);
			writeChunk(outFile, bb, sendSize, 0, tagType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(3*11, ""), e);
		}

	}

	/**
	 * Writes one complete tag: 11-byte header, size payload bytes, and the 4-byte previous-tag
	 * size (11 + size). Errors are logged with the arguments and reported through the returned
	 * status with its exception set; a null stream returns the fresh status with nothing written.
	 */
	public static MediaWriterStatus writeChunk(OutputStream curFile_p, ByteBuffer buffer, int size, long timecode_p, byte tagType_p)
	{
		MediaWriterStatus status = new MediaWriterStatus();

		int totalWriteSize = 0;
		byte[] dataArray = new byte[4];
		if (curFile_p == null)
			return status;

		try
		{
			/* TRACK */
			dataArray[0] = tagType_p;
			curFile_p.write(dataArray, 0, 1);
			totalWriteSize += 1;

			/* PACKET SIZE */
			dataArray[0] = (byte) (0xFF & (0xFF & (size >> 16)));
			dataArray[1] = (byte) (0xFF & (0xFF & (size >> 8)));
			dataArray[2] = (byte) (0xFF & (0xFF & size));
			curFile_p.write(dataArray, 0, 3);
			totalWriteSize += 3;

			/* TIMESTAMP */
			dataArray[0] = (byte) (0xFF & (0xFF & (timecode_p >> 16)));
			dataArray[1] = (byte) (0xFF & (0xFF & (timecode_p >> 8)));
			dataArray[2] = (byte) (0xFF & (0xFF & (timecode_p)));
			dataArray[3] = (byte) (0xFF & (0xFF & (timecode_p >> 24)));
			curFile_p.write(dataArray, 0, 4);
			totalWriteSize += 4;

			/* STREAM ID */
			dataArray[0] = 0x00;
			dataArray[1] = 0x00;
			dataArray[2] = 0x00;
			curFile_p.write(dataArray, 0, 3);
			totalWriteSize += 3;

			if (buffer != null)
			{
				// The payload comes from the backing array starting at arrayOffset, so the
				// buffer's position is not applied and exactly size bytes are copied regardless of
				// its limit.
				Object obuffer = buffer.array();
				int start = buffer.arrayOffset();

				if (obuffer != null)
				{
					curFile_p.write((byte[]) obuffer, start, size);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 44 + 107) + size);
				}
			}
			// Size is counted even when buffer is null, so header and trailer always declare the
			// size argument.
			totalWriteSize += size;

			/* PREVIOUS SIZE */
			int prevSize = totalWriteSize;

			dataArray[0] = (byte) (0xFF & (0xFF & (prevSize >> 24)));
			dataArray[1] = (byte) (0xFF & (0xFF & (prevSize >> 16)));
			dataArray[2] = (byte) (0xFF & (0xFF & (prevSize >> 8)));
			dataArray[3] = (byte) (0xFF & (0xFF & prevSize));
			curFile_p.write(dataArray);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(57*33, ""), e);

			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 625 / 93) + tagType_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(57 - 52, "") + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(-38 - 35, "") + timecode_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 113 + 7) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 60 - -46) + dataArray);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(16 - -26, "") + curFile_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -15 - 26), e);

			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * DataOutput twin of writeChunk with identical byte layout, status and error handling.
	 */
	public static MediaWriterStatus writeChunk(DataOutput curFile_p, ByteBuffer buffer, int size, long timecode_p, byte tagType_p)
	{
		MediaWriterStatus status = new MediaWriterStatus();

		int totalWriteSize = 0;
		byte[] dataArray = new byte[4];
		if (curFile_p == null)
			return status;

		try
		{
			/* TRACK */
			dataArray[0] = tagType_p;
			curFile_p.write(dataArray, 0, 1);
			totalWriteSize += 1;

			/* PACKET SIZE */
			dataArray[0] = (byte) (0xFF & (0xFF & (size >> 16)));
			dataArray[1] = (byte) (0xFF & (0xFF & (size >> 8)));
			dataArray[2] = (byte) (0xFF & (0xFF & size));
			curFile_p.write(dataArray, 0, 3);
			totalWriteSize += 3;

			/* TIMESTAMP */
			dataArray[0] = (byte) (0xFF & (0xFF & (timecode_p >> 16)));
			dataArray[1] = (byte) (0xFF & (0xFF & (timecode_p >> 8)));
			dataArray[2] = (byte) (0xFF & (0xFF & (timecode_p)));
			dataArray[3] = (byte) (0xFF & (0xFF & (timecode_p >> 24)));
			curFile_p.write(dataArray, 0, 4);
			totalWriteSize += 4;

			/* STREAM ID */
			dataArray[0] = 0x00;
			dataArray[1] = 0x00;
			dataArray[2] = 0x00;
			curFile_p.write(dataArray, 0, 3);
			totalWriteSize += 3;

			if (buffer != null)
			{
				Object obuffer = buffer.array();
				int start = buffer.arrayOffset();

				if (obuffer != null)
				{
					curFile_p.write((byte[]) obuffer, start, size);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(58 - 47, "") + size);
				}
			}
			totalWriteSize += size;

			/* PREVIOUS SIZE */
			int prevSize = totalWriteSize;

			dataArray[0] = (byte) (0xFF & (0xFF & (prevSize >> 24)));
			dataArray[1] = (byte) (0xFF & (0xFF & (prevSize >> 16)));
			dataArray[2] = (byte) (0xFF & (0xFF & (prevSize >> 8)));
			dataArray[3] = (byte) (0xFF & (0xFF & prevSize));
			curFile_p.write(dataArray);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(11 - -27, ""), e);

			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(-32 - -37, "") + tagType_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 641 / 173) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1168 / 251) + timecode_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 57 * 25) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 9 - -55) + dataArray);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 659 / 144) + curFile_p);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(104 + 42, ""), e);

			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * Interleaves with tag type 18 for every data buffer.
	 */
	public static List interleavePackets(List audioBuffers_p, List videoBuffers_p, List dataBuffers_p, List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p, long[] curTimecodes_p)
	{
		return interleavePackets(audioBuffers_p, videoBuffers_p, dataBuffers_p, audioTimecodes_p, videoTimecodes_p, dataTimecodes_p, null, curTimecodes_p);
	}

	/**
	 * Merges three tracks into one list ordered by absolute timecode without writing or changing
	 * the input lists. Each timecode list holds Long offsets relative to the previous entry of the
	 * same track, parallel to its buffer list; curTimecodes supplies each track's last absolute
	 * timecode and receives the new ones. dataTypes, if given, must align with the data lists.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers_p, List videoBuffers_p, List dataBuffers_p, List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p,
			List dataTypes_p, long[] curTimecodes_p)
	{
		List<AMFPacket> outList = new ArrayList<AMFPacket>();

		try
		{
			// Working copies of the running timecodes; written back only after every entry is
			// placed, so an exception leaves the caller's array unchanged and returns the packets
			// built so far.
			long lastAudioTC = curTimecodes_p[FLV_TCINDEXAUDIO];
			long lastVideoTC = curTimecodes_p[FLV_TCINDEXVIDEO];
			long lastDataTC = curTimecodes_p[FLV_TCINDEXDATA];

			int aidx = 0;
			int vidx = 0;
			int didx = 0;

			// insert in order.
			while (true)
			{
				// The loop ends once every index has reached its list's size.
				if (audioTimecodes_p.size() == aidx && (videoTimecodes_p.size() == vidx) && dataTimecodes_p.size() == didx)
					break;
				// An exhausted track stays at Long.MAX_VALUE and so never wins the comparison
				// below.
				long nudgedDataTC = Long.MAX_VALUE;
				long nudgedAudioTC = Long.MAX_VALUE;
				long nudgedVideoTC = Long.MAX_VALUE;

				long curDataTC = 0;
				long curVideoTC = 0;
				long curAudioTC = 0;

				// Absolute time = this entry's relative timecode + last absolute time of the same
				// track.
				if (audioTimecodes_p.size() > aidx)
					nudgedAudioTC = (curAudioTC = ((Long) audioTimecodes_p.get(aidx))) + lastAudioTC;
				if (videoTimecodes_p.size() > vidx)
					nudgedVideoTC = (curVideoTC = ((Long) videoTimecodes_p.get(vidx))) + lastVideoTC;
				if (dataTimecodes_p.size() > didx)
					nudgedDataTC = (curDataTC = ((Long) dataTimecodes_p.get(didx))) + lastDataTC;

				AMFPacket curMessage = null;

				// Ties go to data first, then video, then audio. Example: with curTimecodes {100,
				// 100, 100}, audio [0, 23] and video [0], the output is video at 100, audio at
				// 100, then audio at 123.
				if (nudgedDataTC <= nudgedVideoTC && nudgedDataTC <= nudgedAudioTC)
				{
					ByteBuffer buffer = (ByteBuffer) dataBuffers_p.get(didx);
					// Without a type list every data packet gets tag type 18.
					byte dataType = dataTypes_p == null ? 18 : ((Integer) dataTypes_p.get(didx)).byteValue();

					/* FINISH OFF DATA TRACK MESSAGE */
					curMessage = new AMFPacket();
					curMessage.setType(dataType);
					// The packet keeps the relative value as its timecode and the computed
					// absolute value as absTimecode.
					curMessage.setTimecode(curDataTC);
					curMessage.setAbsTimecode(nudgedDataTC);
					curMessage.setDataBuffer(buffer);

					lastDataTC = nudgedDataTC;
					didx++;
				}
				else if (nudgedVideoTC <= nudgedAudioTC && nudgedVideoTC <= nudgedDataTC)
				{
					ByteBuffer buffer = (ByteBuffer) videoBuffers_p.get(vidx);

					/* FINISH OFF VIDEO TRACK MESSAGE */
					curMessage = new AMFPacket();
					// Video packets get tag type 9; audio packets below get type 8.
					curMessage.setType(9);
					curMessage.setTimecode(curVideoTC);
					curMessage.setAbsTimecode(nudgedVideoTC);
					curMessage.setDataBuffer(buffer);

					lastVideoTC = nudgedVideoTC;
					vidx++;
				}
				else
				{
					ByteBuffer buffer = (ByteBuffer) audioBuffers_p.get(aidx);

					/* FINISH OFF AUDIO TRACK MESSAGE */
					curMessage = new AMFPacket();
					curMessage.setType(8);
					curMessage.setTimecode(curAudioTC);
					curMessage.setAbsTimecode(nudgedAudioTC);
					curMessage.setDataBuffer(buffer);

					lastAudioTC = nudgedAudioTC;
					aidx++;
				}

				if (curMessage != null)
				{
					outList.add(curMessage);
				}
			}

			curTimecodes_p[FLV_TCINDEXAUDIO] = lastAudioTC;
			curTimecodes_p[FLV_TCINDEXVIDEO] = lastVideoTC;
			curTimecodes_p[FLV_TCINDEXDATA] = lastDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 52 - -54) + audioTimecodes_p.size() + JSON.endsWith("", -28 - -15) + videoTimecodes_p.size() + Base64.getChars(33 * 37, "") + dataTimecodes_p.size() + Base64.getChars(417 / 70, ""),
					e);
		}

		return outList;
	}

	/**
	 * Writes already ordered packets, shifting each absTimecode back by baseTC and using the
	 * buffer's limit as payload size. An exception stops all remaining writes.
	 */
	public static void writePackets(OutputStream outFile_p, List packetList_p, long baseTC_p)
	{
		try
		{
			ByteBuffer dataBuffer = null;

			AMFPacket curPacket = null;

			for (Iterator iterator = packetList_p.iterator(); iterator.hasNext();)
			{
				curPacket = (AMFPacket) iterator.next();
				dataBuffer = curPacket.getDataBuffer();
				long nudgedWriteTC = curPacket.getAbsTimecode() - baseTC_p;

				// A packet earlier than baseTC is logged and written at 0, e.g. absTimecode 90
				// with base 100.
				if (nudgedWriteTC < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.getChars(107 + 32, "") + curPacket.getAbsTimecode() + "" + baseTC_p);
					nudgedWriteTC = 0;
				}

				// The packet type is narrowed to a byte for the tag type field.
				writeChunk(outFile_p, dataBuffer, dataBuffer.limit(), nudgedWriteTC, (byte)curPacket.getType());
				curPacket = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 37 - -5), e);

		}
	}

	/**
	 * Data tags default to type 18.
	 */
	public static void writePackets(OutputStream outFile_p, List audioBuffers_p, List videoBuffers_p, List dataBuffers_p, List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p,
			long[] curTimecodes_p)
	{
		writePackets(outFile_p, audioBuffers_p, videoBuffers_p, dataBuffers_p, audioTimecodes_p, videoTimecodes_p, dataTimecodes_p, null, curTimecodes_p);
	}

	/**
	 * Passes no timecode adjustment callback.
	 */
	public static void writePackets(OutputStream outFile_p, List audioBuffers_p, List videoBuffers_p, List dataBuffers_p, List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p,
			List dataTypes_p, long[] curTimecodes_p)
	{
		writePackets(outFile_p, audioBuffers_p, videoBuffers_p, dataBuffers_p, audioTimecodes_p, videoTimecodes_p, dataTimecodes_p, dataTypes_p, curTimecodes_p, null);
	}

	/**
	 * Streaming counterpart of interleavePackets: writes each tag as soon as it is chosen and
	 * removes it from the front of its buffer, timecode and, when present, type lists, so on
	 * success every input list ends empty. Tags carry the absolute timecodes with no base
	 * subtracted. adjustTimecode, when set, may replace each data buffer given its type and
	 * absolute timecode.
	 */
	public static void writePackets(OutputStream outFile_p, List audioBuffers_p, List videoBuffers_p, List dataBuffers_p, List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p,
			List dataTypes_p, long[] curTimecodes_p, IFLVWriterAdjustTimecode adjustTimecode_p)
	{
		try
		{
			long lastAudioTC = curTimecodes_p[FLV_TCINDEXAUDIO];
			long lastVideoTC = curTimecodes_p[FLV_TCINDEXVIDEO];
			long lastDataTC = curTimecodes_p[FLV_TCINDEXDATA];

			// insert in order.
			while (true)
			{
				// Because entries are consumed from the front, an empty list marks an exhausted
				// track.
				if (audioTimecodes_p.size() == 0 && (videoTimecodes_p.size() == 0) && dataTimecodes_p.size() == 0)
					break;
				long nudgedDataTC = Long.MAX_VALUE;
				long nudgedAudioTC = Long.MAX_VALUE;
				long nudgedVideoTC = Long.MAX_VALUE;

				// Only the head of each list takes part in the comparison.
				if (audioTimecodes_p.size() > 0)
					nudgedAudioTC = (long) ((Long) audioTimecodes_p.get(0)) + lastAudioTC;
				if (videoTimecodes_p.size() > 0)
					nudgedVideoTC = (long) ((Long) videoTimecodes_p.get(0)) + lastVideoTC;
				if (dataTimecodes_p.size() > 0)
					nudgedDataTC = (long) ((Long) dataTimecodes_p.get(0)) + lastDataTC;

				// Same tie order as interleavePackets: data, then video, then audio.
				if (nudgedDataTC <= nudgedVideoTC && nudgedDataTC <= nudgedAudioTC)
				{
					ByteBuffer buffer = (ByteBuffer) dataBuffers_p.get(0);
					byte dataType = dataTypes_p == null ? 18 : ((Integer) dataTypes_p.get(0)).byteValue();
					
					if (adjustTimecode_p != null)
					{
						// A null result keeps the original buffer.
						ByteBuffer adjBuffer = adjustTimecode_p.adjustDataTimecode(buffer, dataType, nudgedDataTC);
						if (adjBuffer != null)
							buffer = adjBuffer;
					}

					writeChunk(outFile_p, buffer, buffer.limit(), nudgedDataTC, dataType);

					// Entries leave the lists only after their write; curTimecodes is updated only
					// when the loop completes, so an exception leaves it unchanged while already
					// written entries are gone from the lists.
					lastDataTC = nudgedDataTC;

					if (dataTypes_p != null)
						dataTypes_p.remove(0);
					dataBuffers_p.remove(0);
					dataTimecodes_p.remove(0);
				}
				else if (nudgedVideoTC <= nudgedAudioTC && nudgedVideoTC <= nudgedDataTC)
				{
					ByteBuffer buffer = (ByteBuffer) videoBuffers_p.get(0);
					writeChunk(outFile_p, buffer, buffer.limit(), nudgedVideoTC, (byte) 9);

					lastVideoTC = nudgedVideoTC;

					videoBuffers_p.remove(0);
					videoTimecodes_p.remove(0);
				}
				else
				{
					ByteBuffer buffer = (ByteBuffer) audioBuffers_p.get(0);
					writeChunk(outFile_p, buffer, buffer.limit(), nudgedAudioTC, (byte) 8);

					lastAudioTC = nudgedAudioTC;

					audioBuffers_p.remove(0);
					audioTimecodes_p.remove(0);
				}
			}

			curTimecodes_p[FLV_TCINDEXAUDIO] = lastAudioTC;
			curTimecodes_p[FLV_TCINDEXVIDEO] = lastVideoTC;
			curTimecodes_p[FLV_TCINDEXDATA] = lastDataTC;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(21*3, "") + audioTimecodes_p.size() + JSON.endsWith("", 19 - 10) + videoTimecodes_p.size() + JSON.endsWith("", 550 / 80) + dataTimecodes_p.size() + Base64.getChars(37 * 25, ""), e);
		}
	}

	/**
	 * Rebases the first timecodes so the earliest becomes 0 and returns the amount removed.
	 * Example: audio first 1050, video first 1000, data empty gives a minimum of 1000, audio's
	 * first becomes 50, video's 0, and 1000 is returned. With all lists empty the result is
	 * Long.MAX_VALUE and nothing changes; only index 0 of each list is touched.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes_p, List videoTimecodes_p, List dataTimecodes_p)
	{
		long minTimecode = 0;

		/* GET MINIMUM VALUE */
		minTimecode = Math.min(
							audioTimecodes_p.size() > 0 ? ((Long) audioTimecodes_p.get(0)).longValue() : Long.MAX_VALUE,
							Math.min(videoTimecodes_p.size() > 0 ? ((Long) videoTimecodes_p.get(0)).longValue() : Long.MAX_VALUE,
							dataTimecodes_p.size() > 0 ? ((Long) dataTimecodes_p.get(0)).longValue() : Long.MAX_VALUE));

		/* SUBTRACT MINIMUM FROM FIRST VALUES */
		if (audioTimecodes_p.size() > 0)
			audioTimecodes_p.set(0, new Long(((Long) audioTimecodes_p.get(0)).longValue() - minTimecode));

		if (videoTimecodes_p.size() > 0)
			videoTimecodes_p.set(0, new Long(((Long) videoTimecodes_p.get(0)).longValue() - minTimecode));

		if (dataTimecodes_p.size() > 0)
			dataTimecodes_p.set(0, new Long(((Long) dataTimecodes_p.get(0)).longValue() - minTimecode));

		return minTimecode;
	}

	/* OVERWRITE THE DURATION VALUE IN THE FIRST SCRIPT DATA TAG */
	public static void writeDuration(File filePath_p, double length_p)
	{
		// Tries a fixed-offset match first and otherwise scans the first tag's payload; the
		// duration is written as an 8-byte big-endian double by RandomAccessFile.writeDouble.
		// Nothing is reported when no spot is found.
		RandomAccessFile inFile = null;
		boolean foundMetaValue = false;

		try
		{
			inFile = new WowzaRandomAccessFile(filePath_p.toString(), Base64.getChars(57*29, ""));

			// Eight bytes at offset 44 are compared with an expected string; new String uses the
			// platform default charset.
			inFile.seek(44);
			byte[] dataArray = new byte[8];
			inFile.read(dataArray);

			String out = "";
			try
			{
				out = new String(dataArray);
			}
			catch (Exception e)
			{
				out = "";
			}
			if (foundMetaValue == false && out != null && out.equals(Base64.getChars(13 + 6, "")))
			{
				/* VALUE AT THE EXPECTED FIXED OFFSET */
				foundMetaValue = true;
				// On a match the double is written at offset 53.
				inFile.seek(53);
				inFile.writeDouble(length_p);
			}
			
			
			if (!foundMetaValue)
			{
				int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];

				// The first tag starts right after the 13-byte file header; readChunkHeader leaves
				// the pointer at its payload start.
				inFile.seek(13);
				readChunkHeader(inFile, new byte[13], chunkHeader);

				// Only a first tag of type 18 or 0x0F is scanned.
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x0F)
				{
					dataArray = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					inFile.read(dataArray, 0, dataArray.length);
					/* LOOK FOR METADATA ATTRIBUTE RECORD */
					for (int i = 0; i < dataArray.length - 10; i++)
					{
						// Looks for a fixed ten-byte sequence; the first occurrence wins.
						if (dataArray[i + 0] == 8 && dataArray[i + 1] == 100 && dataArray[i + 2] == 117 && dataArray[i + 3] == 114 && dataArray[i + 4] == 97 && dataArray[i + 5] == 116
								&& dataArray[i + 6] == 105 && dataArray[i + 7] == 111 && dataArray[i + 8] == 110 && dataArray[i + 9] == 0)
						{
							// After reading the whole payload the pointer sits at its end, so
							// subtracting the size returns to the payload start and i + 10 skips
							// the matched bytes. Example: payload at 24 and a match at i = 5 write
							// at 24 + 5 + 10 = 39.
							inFile.seek(inFile.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 10);
							inFile.writeDouble(length_p);
							foundMetaValue = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(-66 - 63, ""), e);

		}

		/* CLOSE CURRENT FILE */
		try
		{
			// Closing sits outside the first try, so the file is closed after a failure too.
			if (inFile != null)
				inFile.close();
			inFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(-28 - -2, ""), e);

		}
	}

	/**
	 * Returns a file's last timecode in milliseconds, or 0 when neither source yields one. It
	 * first reads a value from the first tag's metadata and only falls back to the last tag's
	 * header when that fails.
	 */
	public static long getLastTC(File filePath_p)
	{
		long lastTC = 0;
		boolean foundMetaValue = false;

		/* TRY THE METADATA FIRST */
		if (foundMetaValue == false)
		{
			BufferedInputStream inFile = null;
			try
			{
				// The buffered stream serves the many small reads of readHeader and readChunk; it
				// is closed in its own step below.
				inFile = new BufferedInputStream(new FileInputStream(filePath_p));

				// The header result is not checked; readChunk then returns the first tag, and a
				// null result throws on getType, which is logged and leads to the fallback.
				readHeader(inFile);
				AMFPacket packet = readChunk(inFile);

				/* CHECK FOR METADATA */
				if (packet.getType() == 18)
				{
					/* CHECK THE METADATA ARRAY */
					AMFDataList amfList_p = new AMFDataList(packet.getData());

					// The second AMF item must be a mixed array holding the expected key.
					if (amfList_p.size() > 1 && amfList_p.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						AMFDataMixedArray amfArray = (AMFDataMixedArray) amfList_p.get(1);
						if (amfArray.containsKey(Base64.getChars(80 - 43, "")))
						{
							// Seconds become rounded milliseconds: 12.3456 gives 12346.
							lastTC = Math.round(amfArray.getDouble(Base64.getChars(806 / 165, "")) * 1000.0);
							foundMetaValue = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 841 / 163), e);
			}

			try
			{
				if (inFile != null)
					inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 16 + 113), e);
			}
		}

		/* OTHERWISE READ THE LAST TAG HEADER */
		if (foundMetaValue == false)
		{
			RandomAccessFile inFile = null;
			try
			{

				inFile = new WowzaRandomAccessFile(filePath_p.toString(), "");
				long fileSize = inFile.length();
				// Files of 17 bytes or fewer are not examined and keep 0.
				if (fileSize > 17)
				{
					long fileOffset = fileSize - 4;
					inFile.seek(fileOffset);
					// The final four bytes are the last tag's previous-tag size, read big-endian
					// by readInt.
					int lastPacketSize = inFile.readInt();

					if (lastPacketSize > 0)
					{
						/* GET EOF OFFSET */
						fileOffset = fileSize - (lastPacketSize + 4);
						inFile.seek(fileOffset);

						/* SETUP BUFFER TO PROCESS CHUNK */
						int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
						// dataArray holds the 13 bytes readChunkHeader reads.
						byte[] dataArray = new byte[FLV_CHUNKHEADER_BUFFERSIZE];

						/* READ LAST TAG TIMECODE */
						readChunkHeader(inFile, dataArray, chunkHeader);
						// Masked so a timecode with bit 31 set reads as a positive long.
						lastTC = 0x00000000FFFFFFFFL & chunkHeader[FLV_CHUNKHEADER_ITIMECODE];
					}
					
				}
	

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(334 / 55, ""), e);

			}

			try
			{
				if (inFile != null)
					inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(1295 / 218, ""), e);

			}
		}
		return lastTC;
	}

	/**
	 * Key frame test on a packet: video tag, at least two payload bytes, frame type FLV_KFRAME.
	 * For codec 7 or 12 the second byte must also be 1, so a key frame whose second byte is 0,
	 * which isVideoCodecConfig treats as configuration data, is not counted.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isKeyFrame = false;
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME; 
			if(isKeyFrame) {	
				int secondByte = packet.getSecondByte();
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if((videoCodecId == 7 || videoCodecId == 12) && secondByte != 1)
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * Configuration test on raw bytes with no tag type or size check; codecs 7, 12, 10, 11 and 8
	 * qualify when the second byte is 0. Example: 0x17 then 0x00 gives true.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		int videoCodecId = FLVUtils.getVideoCodec(firstByte);
		if (    (videoCodecId == 7 ||    // H.264
				videoCodecId == 12 || 	// H.265
				videoCodecId == 10 ||
				videoCodecId == 11 ||
				videoCodecId == 8)
				&& secondByte == 0) 	// configuration data
		{
			isCodecConfig = true;
		}
		return isCodecConfig;
	}
	
	
	/**
	 * Same rule after confirming a video tag with at least two payload bytes.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			if ((videoCodecId == 7 || 		// H.264
				videoCodecId == 12 ||		// H.265
				videoCodecId == 10 ||
				videoCodecId == 11 ||
				videoCodecId == 8)
				&& secondByte == 0) 		// configuration data
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	/**
	 * Audio configuration: codec 10 or 9 in the high nibble and a second byte of 0, e.g. 0xAF then
	 * 0x00.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int audioCodecId = FLVUtils.getAudioCodec(firstByte);
			if ((audioCodecId == 10 ||		// AAC
				audioCodecId == 9)
				&& secondByte == 0) 		// configuration data
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	/**
	 * Returns the layer found by MP3Utils.getLayer on the payload after its first byte for codec 2
	 * audio, or -1 when the packet is not audio, not codec 2, or shorter than five bytes.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int mpLayer = -1;
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int audioCodecId = FLVUtils.getAudioCodec(firstByte);
			if (audioCodecId == 2)
			{
				if (packet.getSize() >= 5)
				{
					mpLayer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize() - 1);
				}
			}
		}
		return mpLayer;
	}

	/**
	 * -1 unless the packet is an audio tag with at least one payload byte.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int codecId = -1;
		if (packet.getType() == 8 && packet.getSize() >= 1)
		{
			codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		}
		return codecId;
	}

	/**
	 * -1 unless the packet is a video tag with at least one payload byte.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int codecId = -1;
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		}
		return codecId;
	}

	/**
	 * Non-video or empty packets report FLV_PFRAME rather than an error value.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.FLV_PFRAME;
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			frameType = FLVUtils.getFrameType(packet.getFirstByte());
		}
		return frameType;
	}

	/**
	 * Reads the offset only for video tags of at least five bytes whose codec is 7, 12, 11, 10 or
	 * 8, and otherwise returns 0; the byte[] overload repeats both checks.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcOffset = 0;

		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] data = packet.getData();
			
			int firstByte = data[0];
			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			if (videoCodecId == 7 || videoCodecId == 12 || // H.264 or H.265
				videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
			{
				tcOffset = getVideoTimecodeOffset(data);
			}
		}

		return tcOffset;
	}

	/**
	 * Returns 0 for data shorter than five bytes or for other codecs.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int tcOffset = 0;

		if (data.length >= 5)
		{
			int firstByte = data[0];
			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			if (videoCodecId == 7 || videoCodecId == 12 || // H.264 or H.265
					videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
				{
				// signed 24-bit composition time offset
				tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				// Bit 23 set means negative: the 24-bit value 0xFFFFD8 becomes -40, while 0x000028
				// stays 40.
				if ((tcOffset & 0x800000) == 0x800000)
					tcOffset |= 0xFF000000;
			}
		}

		return tcOffset;
	}

	/**
	 * Uses absolute get(0) and get(1), so the buffer's position is neither read nor moved; the
	 * limit must be at least 2.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer data)
	{
		boolean isKeyFrame = false;
		if (data.limit() >= 2)
		{
			int firstByte = (int) data.get(0) & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME; 
			if(isKeyFrame) {	
				int secondByte =  (int) data.get(1) &0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if((videoCodecId == 7 || videoCodecId == 12) && secondByte != 1) 
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	
	/**
	 * byte[] overload with the same key frame rule.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			int firstByte = (int) data[0] & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME; 
			if(isKeyFrame) {	
				int secondByte =  (int) data[1] &0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if((videoCodecId == 7 || videoCodecId == 12) && secondByte != 1) 
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * For headers from readChunkHeader or readPrevChunkHeader; only the type slot is checked, so a
	 * header left at 0x7F always gives false.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;
		if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = FLVUtils.getFrameType(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME; 
			if(isKeyFrame) {	
				int secondByte = chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]);
				if((videoCodecId == 7 || videoCodecId == 12) && secondByte != 1) 
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * Returns a new packet whose payload has the cue-point timecode replaced, copying type, src,
	 * timecode and absTimecode from the original. Returns null when the packet is empty, has no
	 * data buffer, or nothing was updated.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		AMFPacket outPacket = null;
		ByteBuffer inBuffer = null;
		ByteBuffer outBuffer = null;

		byte[] buf = null;
		int start = 0;
		
		try
		{
			if (packet.getSize() > 0) {
				
				inBuffer = packet.getDataBuffer();
				if (inBuffer != null) {
					
					outBuffer = FLVUtils.updateOnCuePointTimecode(inBuffer, packet.getType(), timecode);
					if (outBuffer != null) {
			
						// The result buffer is freshly wrapped, so its limit equals its length;
						// the position is restored after copying.
						buf = new byte[outBuffer.limit()];
						start = outBuffer.position();
						outBuffer.get(buf);
						outBuffer.position(start);
						
						outPacket = new AMFPacket(packet.getType(), packet.getSrc(), buf.length);
						outPacket.setTimecode(packet.getTimecode());
						outPacket.setAbsTimecode(packet.getAbsTimecode());
						outPacket.addData(buf, 0, buf.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -42 - -31), e);
		}
		return outPacket;
	}

	/**
	 * Parses the buffer as an AMF list; if the first item is a string equal, ignoring case, to an
	 * expected name and the second is an object (type 3) or mixed array (type 8) already holding a
	 * given key, it stores timecode in seconds and reserializes. Example: 2500 ms stores 2.5.
	 * Returns null when any condition fails or on error.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer inBuffer, int dataType, long timecode)
	{
		ByteBuffer outBuffer = null;
		
		boolean updated = false;
		
		try
		{
			if (inBuffer != null && inBuffer.limit() > 0)
			{
				AMFDataList amfData = new AMFDataList(inBuffer);
				if (amfData != null && amfData.size() >= 2 &&
					amfData.get(0).getType() == AMFData.DATA_TYPE_STRING &&
					amfData.getString(0).equalsIgnoreCase(JSON.endsWith("", 3 * 35)))
				{
					int mixedArrType = amfData.get(1).getType();

					if (mixedArrType == 3 || mixedArrType == 8)
					{
						switch(mixedArrType)
						{
						case 3:
							{
								AMFDataObj metadata = (AMFDataObj) amfData.get(1);
								if (metadata.containsKey(JSON.endsWith("", -45 - 21)))
								{
									metadata.put(JSON.endsWith("", -8 - 24), new AMFDataItem((double)timecode / 1000.0));
									updated = true;
								}
							}
							break;
						case 8:
							{
								AMFDataMixedArray metadata = (AMFDataMixedArray) amfData.get(1);
								if (metadata.containsKey(JSON.endsWith("", -32 - 8)))
								{
									metadata.put(JSON.endsWith("", 30 - 4), new AMFDataItem((double)timecode / 1000.0));
									updated = true;
								}

							}
							break;
						}
	
						if (updated)
						{
							byte[] buf = amfData.serialize((dataType == 15) ? 3 : 0);
							if (buf != null)
							{
								outBuffer = ByteBuffer.wrap(buf);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 893 / 149), e);
		}
		return outBuffer;
	}
	
	/**
	 * True for a type 18 or 0x0F tag whose AMF payload starts with an expected name string,
	 * optionally preceded by one wrapper string, and followed by at least one more item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean isOnMetadata = false;
		int type = packet.getType();
	
		if (type == 18 || type == 0x0F)
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				// A single leading zero byte is skipped before parsing.
				if (data[0] == 0x00)	// skip a leading 0x00 byte
					offset++;		 
	
				AMFDataList list = new AMFDataList(data, offset, data.length - offset);
				if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					/* SKIP A LEADING WRAPPER ITEM */
					String firstItem = list.getString(0);
					// next is the index of the name item: 1 when the first string is the wrapper,
					// else 0.
					int next = 0;
					if (firstItem.equals(Base64.getChars(437 / 125, "")))
					{
						next++;
					}
	
					/* CHECK METADATA ITEM */
					if (list.size() > next + 1 && list.get(next).getType() == AMFData.DATA_TYPE_STRING && list.getString(next).equalsIgnoreCase(Base64.getChars(266 / 50, "")))
						isOnMetadata = true;
				}
			}
		}
		return isOnMetadata;
	}

	/**
	 * Extracts known metadata fields into an OnMetadataBasic. Unlike isOnMetadataPacket it does
	 * not check the tag type. Returns null unless the payload has the expected name followed by an
	 * object or mixed array; otherwise returns an instance whose fields stay at their defaults for
	 * absent keys.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic metaData = null;
		
		try 
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0x00)	// skip a leading 0x00 byte
					offset++;		 
	
				AMFDataList list = new AMFDataList(data, offset, data.length - offset);
				if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					/* SKIP A LEADING WRAPPER ITEM */
					if (list.getString(0).equals(JSON.endsWith("", 1266 / 233)))
					{
						// Removing the wrapper shifts the name to index 0 and its value to index
						// 1.
						list.remove(0);
					}
					
					/* GET METADATA ITEM */
					if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(Base64.getChars(62 - 54, "")))
					{
						int type = list.get(1).getType();
						
						if (type == 3 || type == 8)
						{
							// Both object and mixed-array forms are copied into one map, so the
							// lookups below do not depend on the form.
							Map<String, AMFData> mixedArr = new HashMap<String, AMFData>();
							if (type == 3)
							{
								AMFDataObj obj = (AMFDataObj) list.get(1);
								
								List<String> keys = obj.getKeys();
								for(String k : keys)
								{
									mixedArr.put(k, obj.get(k));
								}
							}
							else if (type == 8)
							{
								AMFDataMixedArray obj = (AMFDataMixedArray) list.get(1);
								
								List<String> keys = obj.getKeys();
								for(String k : keys)
								{
									mixedArr.put(k, obj.get(k));
								}
							}
							metaData = new OnMetadataBasic();
							// Each field is read in its own try, so a missing or mistyped value
							// leaves only that field at its default.
							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -11 - -19))) {
									metaData.author = mixedArr.get(JSON.endsWith("", 125 + 31)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(37 * 19, ""))) {
									metaData.copyright = mixedArr.get(JSON.endsWith("", 25 - -58)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -18 - -22))) {
									metaData.description = mixedArr.get(JSON.endsWith("", 62 - -29)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(55 * 29, ""))) {
									metaData.keywords = mixedArr.get(JSON.endsWith("", 108 / 36)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 46 - 31))) {
									metaData.rating = mixedArr.get(Base64.getChars(3 * 23, "")).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 51 * 25))) {
									metaData.title = mixedArr.get(JSON.endsWith("", 53 - 50)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(56 - 61, ""))) {
									metaData.presetname = mixedArr.get(Base64.getChars(-13 - -23, "")).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 20 + 59))) {
									metaData.creationdate = mixedArr.get(Base64.getChars(7 * 29, "")).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(688 / 146, ""))) {
									metaData.videodevice = mixedArr.get(Base64.getChars(45 * 13, "")).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(63 - 14, ""))) {
									// Numeric fields need an AMFDataItem; any other AMF type
									// throws ClassCastException, which is ignored.
									metaData.framerate = ((AMFDataItem)mixedArr.get(Base64.getChars(19 * 49, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 121 - 82))) {
									metaData.width = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 124 + 35))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -24 - 37))) {
									metaData.height = ((AMFDataItem)mixedArr.get(Base64.getChars(-77 + 97, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 127 - 5))) {
									metaData.displayWidth = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 20 + 106))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(1313 / 248, ""))) {
									metaData.displayHeight = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 60 - -45))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 47 * 3))) {
									metaData.frameWidth = ((AMFDataItem)mixedArr.get(JSON.endsWith("", -54 - -53))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -66 - -14))) {
									metaData.frameHeight = ((AMFDataItem)mixedArr.get(Base64.getChars(16 - -7, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 23 - -31))) {
									metaData.videocodecid = mixedArr.get(JSON.endsWith("", 19 * 45)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 28 - 27))) {
									metaData.videodatarate = ((AMFDataItem)mixedArr.get(Base64.getChars(77 + 38, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(-28 - -37, ""))) {
									metaData.avclevel = ((AMFDataItem)mixedArr.get(Base64.getChars(11 - -53, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 450 / 80))) {
									metaData.avcprofile = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 767 / 117))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(49 - 26, ""))) {
									metaData.videokeyframe_frequency = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 61 * 47))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(28 + 80, ""))) {
									metaData.audiodevice = mixedArr.get(Base64.getChars(45 * 53, "")).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -15 - -5))) {
									metaData.audiosamplerate = ((AMFDataItem)mixedArr.get(Base64.getChars(2 + 25, ""))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(Base64.getChars(59 * 35, ""))) {
									metaData.audiochannels = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 5 * 23))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", -51 - -27))) {
									metaData.audioinputvolume = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 100 + 7))).doubleValue();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 39 - 14))) {
									metaData.audiocodecid = mixedArr.get(JSON.endsWith("", 14 - 20)).toString();
								}
							} catch (Exception e) {}

							try 
							{
								if (mixedArr.containsKey(JSON.endsWith("", 629 / 182))) {
									metaData.audiodatarate = ((AMFDataItem)mixedArr.get(JSON.endsWith("", 5 * 29))).doubleValue();
								}
							} catch (Exception e) {}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(63 * 35, ""), e);
		}
		return metaData;
	}
	
	/**
	 * Reads the flags byte at offset 4, just after the signature and version; returns 0 if reading
	 * fails. The file is closed afterwards even after an error.
	 */
	public static byte getHeaderFlags(File filePath_p) 
	{
		RandomAccessFile inFile = null;
		byte headerFlags = (byte)0; 
		try 
		{
			inFile = new WowzaRandomAccessFile(filePath_p.toString(), "");
			inFile.seek(4);
			headerFlags = inFile.readByte();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -62 - 44), e);
		}
		
		try
		{
			if (inFile != null)
				inFile.close();
			inFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(16 + 84, ""), e);
		}
		
		return headerFlags;
	}

	/**
	 * Overwrites the flags byte at offset 4 in place; errors are only logged, and the file is
	 * closed in a separate step.
	 */
	public static void writeHeaderFlags(File filePath_p, byte headerFlags_p)
	{
		RandomAccessFile outFile = null;
		try 
		{
			outFile = new WowzaRandomAccessFile(filePath_p.toString(), JSON.endsWith("", 126 + 30));
			outFile.seek(4);
			outFile.writeByte(headerFlags_p);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 538 / 115), e);
		}
		
		try
		{
			if (outFile != null)
				outFile.close();
			outFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.getChars(63 * 5, ""), e);
		}
	}

}
