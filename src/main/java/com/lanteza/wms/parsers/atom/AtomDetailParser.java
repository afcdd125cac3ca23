/*
 * Static decoders that each take a box's data array, walk it with a running byte position and
 * return a plain value object, so none of them keeps state between calls. The fragment decoders
 * follow the ISO base media full-box layout: one version byte and three flag bytes, then fields
 * that each flag bit switches on. The position only advances past fields that are present. The
 * uuid decoders first skip the 16-byte extended type.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// decodes the data of the fragment boxes (mfhd, tfhd, trun, sdtp) and of the uuid boxes that the DVR and fragment writers add
public class AtomDetailParser
{
	/**
	 * Length of the extended type at the start of each uuid box's data; the uuid decoders begin
	 * reading after it.
	 */
	private static final int UUIDSIZE = 16;

	/**
	 * Skips the version and flags word and reads the four-byte fragment sequence number that
	 * follows.
	 */
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int pos = 4;
		int trackId = BufferUtils.byteArrayToInt(d, pos, 4);
		pos += 4;
		long baseDataOffset = -1;
		// -1 stands for a field whose flag bit is clear.
		int sampleDescriptionIndex = -1, defaultSampleDuration = -1, defaultSampleSize = -1, defaultSampleFlags = -1;
		// Optional fields come in flag-bit order, so each field's position depends on which
		// earlier bits are set; for flags 0x38 the default duration sits at 8, the size at 12 and
		// the sample flags at 16.
		if ((flags & 0x01) != 0)
		{
			// The base data offset is the only eight-byte optional field.
			baseDataOffset = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		// Last optional field, so the position is not advanced after it.
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(d, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int pos = 4;
		int count = BufferUtils.byteArrayToInt(d, pos, 4);
		pos += 4;
		// -1 marks an absent data offset or absent first-sample flags.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record repeats the fields that the 0x100 to 0x800 bits select, in that order; for
		// flags 0x301 and a count of 2, the records start at 12 and take 8 bytes each (duration,
		// size), so the second begins at 20.
		for (int i = 0; i < count; i++)
		{
			// The composition offset defaults to 0 rather than -1, so a missing one reads as no
			// offset.
			int duration = -1, size = -1, sampleFlags = -1, ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(d, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Keeps the bytes after version and flags as the per-sample data, with the version taken
		// from the first byte.
		byte[] data = new byte[Math.max(0, d.length - 4)];
		System.arraycopy(d, 4, data, 0, data.length);
		return new SdtpData(d[0] & 0xFF, data);
	}

	// uuid, version and flags, fragment start time (8), duration (8)
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUIDSIZE + 4;
		long startTime = BufferUtils.byteArrayToLong(d, pos, 8);
		long duration = BufferUtils.byteArrayToLong(d, pos + 8, 8);
		// The value object takes the duration before the start time, the reverse of their order in
		// the data.
		return new UUIDDurationData(duration, startTime);
	}

	// uuid, version and flags, item count (1), then start time (8) and duration (8) of each item
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUIDSIZE + 4;
		// The count is one unsigned byte, so at most 255 items of 16 bytes each; with 2 items, the
		// first pair starts at 21 and the second at 21 + 16 = 37.
		int items = d[pos++] & 0xFF;
		long[] startTimes = new long[items];
		long[] durations = new long[items];
		for (int i = 0; i < items; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(d, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(d, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// uuid, version and flags, type (2: 8 audio, 9 video), codec id (4), size (2) and the serialized codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUIDSIZE + 4;
		int type = BufferUtils.byteArrayToInt(d, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(d, pos, 4);
		pos += 4;
		int size = BufferUtils.byteArrayToInt(d, pos, 2);
		pos += 2;
		MediaCodecInfoBase codecInfo = null;
		// A size of 0 leaves the codec info null; otherwise type 9 builds video info and any other
		// type builds audio info, which then reads size bytes from the current position.
		if (size > 0)
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(d, pos, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	// uuid, version and flags, fragment id, UTC time, packet time, packet time at 90 kHz (8 each), video and data chunk counts (4 each), encryption info
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUIDSIZE;
		// The version is the first byte after the uuid; the three flag bytes are skipped.
		int version = d[pos] & 0xFF;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(d, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(d, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(d, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(d, pos + 24, 8);
		pos += 32;
		int duration = BufferUtils.byteArrayToInt(d, pos, 4);
		int bitrate = BufferUtils.byteArrayToInt(d, pos + 4, 4);
		pos += 8;
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		// The encryption block is optional: its length is read only when four bytes remain, and
		// its bytes are copied only when that length is positive and lies wholly inside the data;
		// otherwise an empty holder is returned.
		if (pos + 4 <= d.length)
		{
			int encLen = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
			if (encLen > 0 && pos + encLen <= d.length)
			{
				byte[] enc = new byte[encLen];
				System.arraycopy(d, pos, enc, 0, encLen);
				encrypts.deserialize(enc);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// uuid, version and flags, data length (4) and the data
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUIDSIZE + 4;
		// The declared length is clamped to the bytes after the length field; with 30 bytes of
		// data only 6 remain after position 24, so a declared 100 copies 6, and a negative result
		// becomes an empty array.
		int len = Math.min(BufferUtils.byteArrayToInt(d, pos, 4), d.length - pos - 4);
		byte[] data = new byte[Math.max(0, len)];
		System.arraycopy(d, pos + 4, data, 0, data.length);
		return new UUIDMetadataData(data);
	}

	// uuid, version, flags, [algorithm id (3), IV size (1), key id (16)], sample count (4), sample encryption data
	public static UUIDPlayReadyData parsePlayReady(byte[] d)
	{
		int pos = UUIDSIZE;
		int version = d[pos] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(d, pos + 1, 3);
		pos += 4;
		int sampleSize = 8;
		int keyCount = 0;
		// Flag 0x01 means a 20-byte block of algorithm id, IV size and key id follows; its fourth
		// byte replaces the default IV size of 8, and the key count becomes 1.
		if ((flags & 0x01) != 0)
		{
			sampleSize = d[pos + 3] & 0xFF;
			keyCount = 1;
			pos += 20;
		}
		int sampleCount = BufferUtils.byteArrayToInt(d, pos, 4);
		pos += 4;
		// All bytes after the sample count are kept unparsed as the sample encryption data.
		byte[] data = new byte[Math.max(0, d.length - pos)];
		System.arraycopy(d, pos, data, 0, data.length);
		return new UUIDPlayReadyData(version, flags, sampleSize, sampleCount, keyCount, data);
	}

	/**
	 * Same as parsePlayReady, for callers that hold the box rather than its bytes.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		return parsePlayReady(atom.getData());
	}
}
