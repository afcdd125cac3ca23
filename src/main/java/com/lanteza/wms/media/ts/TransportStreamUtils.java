package com.lanteza.wms.media.ts;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// MPEG-2 transport stream program tables (ISO 13818-1): PAT and PMT packets of one program
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	// FLV video codec id to PMT stream_type: 7 H.264, 12 H.265, 10 MPEG-4 part 2, 11 MPEG-2
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return 0x1B;
		case 12:
			return 0x24;
		case 10:
			return 0x10;
		case 11:
			return 0x02;
		default:
			// -1 marks an unmapped codec; fillPMT leaves out a stream with a negative type
			return -1;
		}
	}

	// FLV audio codec id to PMT stream_type: 10 AAC (ADTS), 2 MP3, 1 AC-3
	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
		case 10:
			return 0x0F;
		case 2:
			return 0x03;
		case 1:
			return 0x81;
		default:
			return -1;
		}
	}

	// objectType of MP3 audio is its MPEG audio version: MPEG-2/2.5 layer 3 gets stream_type 0x04
	public static int audioCodecToStreamType(int audioCodec, int objectType)
	{
		if (audioCodec == 2 && objectType > 1)
			return 0x04;
		return audioCodecToStreamType(audioCodec);
	}

	/**
	 * sets payload_unit_start_indicator and payload-only (no adaptation field); continuity_counter
	 * is counter mod 16; pointer_field 0 puts the section right after these 5 bytes
	 */
	private static int writeHeader(byte[] buf, int offset, int pid, long counter)
	{
		buf[offset] = 0x47;
		buf[offset + 1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		buf[offset + 2] = (byte)pid;
		buf[offset + 3] = (byte)(0x10 | (counter & 0x0F));
		buf[offset + 4] = 0; // pointer_field
		return offset + 5;
	}

	// ends the section at sectionStart (table_id byte) with its CRC and pads the packet with 0xFF
	private static void finishSection(byte[] buf, int packetOffset, int sectionStart, int pos)
	{
		// section_length counts from after the length field through the CRC: bytes written minus
		// the 3 leading bytes plus 4 CRC bytes, e.g. the PAT writes 12 bytes, giving 13
		int sectionLength = pos - sectionStart - 3 + 4;
		buf[sectionStart + 1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		buf[sectionStart + 2] = (byte)sectionLength;
		// the length bytes must be in place first, since the CRC covers table_id through the last
		// data byte
		int crc = crc32(buf, sectionStart, pos - sectionStart);
		buf[pos++] = (byte)(crc >> 24);
		buf[pos++] = (byte)(crc >> 16);
		buf[pos++] = (byte)(crc >> 8);
		buf[pos++] = (byte)crc;
		// the section has to fit in the rest of one 188-byte packet; nothing here splits it
		while (pos < packetOffset + TS_PACKETLEN)
			buf[pos++] = (byte)0xFF;
	}

	private static int writeTableHeader(byte[] buf, int pos, int tableId, int idExtension)
	{
		buf[pos++] = (byte)tableId;
		pos += 2; // section length, set when the section is done
		buf[pos++] = (byte)(idExtension >> 8);
		buf[pos++] = (byte)idExtension;
		buf[pos++] = (byte)0xC1; // version 0, current_next_indicator
		buf[pos++] = 0; // section_number
		buf[pos++] = 0; // last_section_number
		return pos;
	}

	// one TS packet holding the program association table of program 1
	public static void fillPAT(byte[] buf, int offset, long counter)
	{
		int pos = writeHeader(buf, offset, 0, counter);
		int sectionStart = pos;
		pos = writeTableHeader(buf, pos, 0x00, 1);
		buf[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buf[pos++] = (byte)PROGRAM_NUMBER;
		buf[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		buf[pos++] = (byte)PMT_PID;
		finishSection(buf, offset, sectionStart, pos);
	}

	public static void fillPMT(byte[] buf, int offset, long counter, boolean disablePCRPID, int videoPid, int audioPid, int dataPid, int ecmPid, int videoStreamType, int audioStreamType)
	{
		fillPMT(buf, offset, counter, disablePCRPID, videoPid, audioPid, dataPid, ecmPid, videoStreamType, audioStreamType, null, null, null);
	}

	// one TS packet holding the program map table: video, audio and ID3 timed metadata streams (a PID below 0 or a stream type below 0 leaves a stream out)
	public static void fillPMT(byte[] buf, int offset, long counter, boolean disablePCRPID, int videoPid, int audioPid, int dataPid, int ecmPid, int videoStreamType, int audioStreamType, MediaCodecInfoVideo videoInfo, MediaCodecInfoAudio audioInfo, ICupertinoEncryptor encryptor)
	{
		boolean hasVideo = videoPid >= 0 && videoStreamType >= 0;
		boolean hasAudio = audioPid >= 0 && audioStreamType >= 0;
		// PCR rides on the video PID, else the audio PID; 0x1FFF means no PCR PID
		int pcrPid = disablePCRPID ? 0x1FFF : (hasVideo ? videoPid : (hasAudio ? audioPid : 0x1FFF));

		// E-AC-3 is resolved before the SAMPLE-AES mapping so that 0x87 can become 0xC2
		if (audioInfo != null && audioStreamType == 0x81 && AC3Utils.isCodecConfigEAC3(audioInfo.getCodecConfig()))
			audioStreamType = 0x87;
		if (encryptor != null)
		{
			// SAMPLE-AES stream types
			if (videoStreamType == 0x1B)
				videoStreamType = 0xDB;
			if (audioStreamType == 0x0F)
				audioStreamType = 0xCF;
			else if (audioStreamType == 0x81)
				audioStreamType = 0xC1;
			else if (audioStreamType == 0x87)
				audioStreamType = 0xC2;
		}

		int pos = writeHeader(buf, offset, PMT_PID, counter);
		int sectionStart = pos;
		pos = writeTableHeader(buf, pos, 0x02, PROGRAM_NUMBER);
		buf[pos++] = (byte)(0xE0 | ((pcrPid >> 8) & 0x1F));
		buf[pos++] = (byte)pcrPid;
		// program_info_length is filled in once the descriptors are written
		int infoLenPos = pos;
		pos += 2;
		// the CA descriptor is written only when both an ECM PID and an encryptor are given
		if (ecmPid >= 0 && encryptor != null)
		{
			// CA_descriptor: CA_system_ID 0, the ECM PID
			buf[pos++] = 0x09;
			buf[pos++] = 4;
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = (byte)(0xE0 | ((ecmPid >> 8) & 0x1F));
			buf[pos++] = (byte)ecmPid;
		}
		int infoLen = pos - infoLenPos - 2;
		buf[infoLenPos] = (byte)(0xF0 | ((infoLen >> 8) & 0x0F));
		buf[infoLenPos + 1] = (byte)infoLen;

		if (hasVideo)
			pos = writeStream(buf, pos, videoStreamType, videoPid, null);
		if (hasAudio)
			pos = writeStream(buf, pos, audioStreamType, audioPid, null);
		if (dataPid >= 0)
		{
			// metadata_descriptor for ID3 timed metadata (format identifier "ID3 ")
			byte[] desc = {0x26, 0x0D, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x0F};
			// stream_type 0x15 is metadata carried in PES packets
			pos = writeStream(buf, pos, 0x15, dataPid, desc);
		}
		finishSection(buf, offset, sectionStart, pos);
	}

	private static int writeStream(byte[] buf, int pos, int streamType, int pid, byte[] descriptors)
	{
		int descLen = descriptors == null ? 0 : descriptors.length;
		buf[pos++] = (byte)streamType;
		buf[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		buf[pos++] = (byte)pid;
		buf[pos++] = (byte)(0xF0 | ((descLen >> 8) & 0x0F));
		buf[pos++] = (byte)descLen;
		if (descLen > 0)
		{
			System.arraycopy(descriptors, 0, buf, pos, descLen);
			pos += descLen;
		}
		return pos;
	}

	// CRC-32/MPEG-2 (polynomial 0x04C11DB7, no reflection, initial value 0xFFFFFFFF)
	public static int crc32(byte[] buf, int offset, int len)
	{
		// there is no final XOR, so running this over a section with its CRC appended gives 0
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}
}
