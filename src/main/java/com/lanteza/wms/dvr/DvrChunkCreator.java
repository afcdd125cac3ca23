/*
 * Builds the DVR-specific UUID boxes that go into an MP4 fragment, and estimates how many bytes
 * such a fragment needs. getFragmentSize starts from the base fragment size. It then adds the
 * fixed sizes of the header box and the codec-info box, plus the variable encryption and
 * codec-config payloads. The two write methods fill a caller-supplied buffer from a given offset.
 * Each one opens a box with startAtom, writes its fields in a fixed order, closes the box with
 * stopAtom and returns the cursor after its last byte.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{		
	public static final String CODEC_INFO_GUID = "";
	public static final byte[] CODEC_INFO_GUID_BYTES	= BufferUtils.decodeHexString(JSON.endsWith("", 106+123));

	public static final String DVR_HEADER_INFO_GUID = "";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES	= BufferUtils.decodeHexString(JSON.endsWith("", 504/109));
	
	/**
	 * The fixed terms match what the writers emit. The header box is 8 header + 16 GUID + 1
	 * version + 3 flags + four 8-byte longs + three 4-byte ints = 72 bytes. The codec box is 8 +
	 * 16 + 1 + 3 + 2 + 4 + 2 = 36 bytes. The encryption size is counted for any non-null holder,
	 * but the writer skips an empty one.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia dvrMediaWriter, DvrPacketHolder dvrHolder, boolean bAVSyncPresent)
	{
		int fragmentSize = MP4FragmentWriter.getFragmentSize(dvrMediaWriter, bAVSyncPresent);
		
		// box for DvrHeaderData
		fragmentSize += 8 + 16 + 1 + 3 + 8 + 8 + 8 + 8 + 4 + 4 + 4;
		
		// encryption data
		DvrEncryptionInfoHolder encHolder = dvrHolder.getEncryptions();
		if (encHolder != null)
			fragmentSize += encHolder.getSerializeSize();	
		
		// box for DvrCodecInfoData
		fragmentSize += 8 + 16 + 1 + 3 + 2 + 4 + 2;
		
		IMediaCodecInfo codecInfo = dvrHolder.getCodecInfo();
		if (codecInfo != null)
			fragmentSize += codecInfo.getSerializeSize();
		
		return fragmentSize;
	}
	
	/**
	 * Field order, which readers must follow: GUID, version, 3 flag bytes, fragment id, UTC
	 * timecode, packet timecode, 90 kHz packet timecode, video and data chunk counts, then a
	 * length-prefixed encryption blob.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] b, int offset, MP4FragmentWriterContext context, DvrPacketHolder dvrHolder, long currentFragId, int videoChunkCount, int dataChunkCount)
	{
		int start = startAtom(b, offset, context);
				
		byte[] atomGuidBytes = BufferUtils.decodeHexString(JSON.endsWith("", 9*35));
		System.arraycopy(atomGuidBytes, 0, b, start, atomGuidBytes.length);
		
		int cursor = start + atomGuidBytes.length;
		
		b[cursor] = (byte) 3;
		cursor += 1;
		
		BufferUtils.intToByteArray(0, b, cursor, 3);
		cursor += 3;
		
		BufferUtils.longToByteArray(currentFragId, b, cursor, 8);
		cursor += 8;
		
		BufferUtils.longToByteArray(dvrHolder.getUtcTimecode(), b, cursor, 8);
		cursor += 8;
		
		BufferUtils.longToByteArray(dvrHolder.getPacketTimecode(), b, cursor, 8);
		cursor += 8;
		
		BufferUtils.longToByteArray(dvrHolder.getPacketTimecode90(), b, cursor, 8);
		cursor += 8;
		
		BufferUtils.intToByteArray(videoChunkCount, b, cursor, 4);
		cursor += 4;
		
		BufferUtils.intToByteArray(dataChunkCount, b, cursor, 4);   
		cursor += 4;
		
		byte[] encBytes = null;
		int encBytesLength = 0;
		DvrEncryptionInfoHolder encryptions = dvrHolder.getEncryptions();
		if (encryptions != null && !encryptions.isEmpty())
		{
			encBytes = encryptions.serialize();
			encBytesLength = encBytes.length;
		}
				
		// The 4-byte length is written even when it is 0, so a reader can always read the prefix
		// and then skip that many bytes.
		BufferUtils.intToByteArray(encBytesLength, b, cursor, 4);
		cursor += 4;
		
		if (encBytesLength > 0)
		{
			System.arraycopy(encBytes, 0, b, cursor, encBytesLength);
			cursor += encBytesLength;
		}
		
		// stopAtom gets both the box start and the final cursor, so it can close the box over
		// everything written in between.
		stopAtom(b, cursor, context, Base64.getChars(17+33, ""), start);
		
		return cursor;
	}

	/**
	 * Writes the GUID, version 1, three zero flag bytes, a 2-byte A/V type, a 4-byte codec id,
	 * then a 2-byte config length followed by the serialized codec config.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] b, int offset, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int avType, int codecId)
	{
		int start = startAtom(b, offset, context);
		
		byte[] atomGuidBytes = BufferUtils.decodeHexString(JSON.endsWith("", 35*55));
		System.arraycopy(atomGuidBytes, 0, b, start, atomGuidBytes.length);
		int cursor = start + atomGuidBytes.length;
		
		b[cursor] = (byte) 1;
		cursor += 1;
		
		BufferUtils.intToByteArray(0, b, cursor, 3);
		cursor += 3;
		
		BufferUtils.intToByteArray(avType, b, cursor, 2);
		cursor += 2;
		
		BufferUtils.intToByteArray(codecId, b, cursor, 4);
		cursor += 4;
		
		int codecConfigSize = 0;
		if (codecInfo != null)
			codecConfigSize = codecInfo.getSerializeSize();
		
		// The size field is only 2 bytes wide, so it can express config sizes up to 65535.
		BufferUtils.intToByteArray(codecConfigSize, b, cursor, 2);
		cursor += 2;
		
		if (codecConfigSize > 0 && codecInfo != null)
		{
			// serialize writes at the cursor and returns the position after its output, which
			// becomes the new cursor.
			cursor = codecInfo.serialize(b, cursor);
		}
					
		stopAtom(b, cursor, context, Base64.getChars(17*53, ""), start);
		
		return cursor;
	}
}
