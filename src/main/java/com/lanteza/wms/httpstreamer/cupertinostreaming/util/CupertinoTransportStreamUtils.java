/*
 * Static helpers that produce MPEG-2 transport stream bytes. prepareVideoFrame turns an FLV
 * H.264/H.265 packet into an Annex B fragment list. tsWrap prefixes a PES header built from a
 * CupertinoTransportStreamPIDContext and cuts the payload into 188-byte packets.
 * getAudioID3TagHeader builds the ID3 timestamp tag. The PID context is shared state: tsWrap reads
 * its timestamps and flags and advances its continuity counter, so each PID needs its own context
 * and calls must follow output order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class CupertinoTransportStreamUtils
{
	/**
	 * Each packet holds at most 184 payload bytes, fewer when it has an adaptation field. The PES
	 * sizes are 9 fixed bytes plus 5 for a PTS, or plus 10 for a PTS and a DTS, matching
	 * buildPESHeader.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_HEADERSIZE = 4;
	public static final int PES_HEADERSIZE_PTS = 14;
	public static final int PES_HEADERSIZE_PTSDTS = 19;

	/**
	 * A start code goes before every NAL unit. The AUD arrays are whole delimiter NAL units, start
	 * code included, that open each output frame.
	 */
	private static final byte[] NAL_START = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] H264_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xf0};
	private static final byte[] H265_AUD = {0x00, 0x00, 0x00, 0x01, 0x46, 0x01, 0x50};
	/**
	 * The owner string is 44 bytes in ISO-8859-1, which sets every size in getAudioID3TagHeader.
	 */
	private static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	// sizes used to estimate transport stream overhead: [0] PES header per frame, [1] header per TS packet
	public static long[] getTSHeaderSizes()
	{
		return new long[] {PES_HEADERSIZE_PTS, TS_HEADERSIZE};
	}

	/**
	 * Packs a 33-bit timestamp into 5 bytes: a 4-bit prefix, then bits 32-30, 29-15 and 14-0, each
	 * group followed by a 1 bit. Returns the next offset. Example: marker 2 with value 90000 gives
	 * 21 00 05 BF 21.
	 */
	private static int writePTS(byte[] buf, int offset, int marker, long value)
	{
		value &= 0x1FFFFFFFFL;
		buf[offset++] = (byte)((marker << 4) | (int)(((value >> 30) & 0x07) << 1) | 0x01);
		buf[offset++] = (byte)((value >> 22) & 0xff);
		buf[offset++] = (byte)((((value >> 15) & 0x7f) << 1) | 0x01);
		buf[offset++] = (byte)((value >> 7) & 0xff);
		buf[offset++] = (byte)(((value & 0x7f) << 1) | 0x01);
		return offset;
	}

	private static byte[] buildPESHeader(CupertinoTransportStreamPIDContext pidContext, int dataLen)
	{
		boolean hasPTS = pidContext.pts >= 0;
		// DTS is written only when it is set and differs from PTS. Equal values give the
		// 5-byte-shorter PTS-only header.
		boolean hasDTS = hasPTS && pidContext.dts >= 0 && pidContext.dts != pidContext.pts;
		int headerDataLen = hasDTS ? 10 : (hasPTS ? 5 : 0);
		byte[] header = new byte[9 + headerDataLen];

		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x01;
		header[3] = (byte)pidContext.streamId;

		// Example: 1000 payload bytes with a PTS give 3 + 5 + 1000 = 1008. A length above 0xffff
		// does not fit in 16 bits, so 0 is written instead, the same value used when the context
		// forces it.
		int pesLen = 3 + headerDataLen + dataLen;
		if (pidContext.sendZeroLengthPES || pesLen > 0xffff)
			pesLen = 0;
		header[4] = (byte)((pesLen >> 8) & 0xff);
		header[5] = (byte)(pesLen & 0xff);
		// A sync frame adds the 0x04 bit. Byte 7 flags whether a PTS and a DTS are present, and
		// byte 8 gives their byte count.
		header[6] = (byte)(pidContext.signalSyncFrame ? 0x84 : 0x80);
		header[7] = (byte)(hasDTS ? 0xc0 : (hasPTS ? 0x80 : 0x00));
		header[8] = (byte)headerDataLen;

		int offset = 9;
		if (hasDTS)
		{
			offset = writePTS(header, offset, 0x03, pidContext.pts);
			writePTS(header, offset, 0x01, pidContext.dts);
		}
		else if (hasPTS)
			writePTS(header, offset, 0x02, pidContext.pts);

		return header;
	}

	// Wrap the payload (a PES packet for media data, else a ready made section) in 188 byte transport stream packets
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext pidContext, List<PacketFragment> fragments, int dataLen)
	{
		// Only media data gets a PES header. Any other payload is copied unchanged.
		byte[] pesHeader = pidContext.isMediaData ? buildPESHeader(pidContext, dataLen) : new byte[0];
		int payloadLen = pesHeader.length + dataLen;
		byte[] payload = new byte[payloadLen];
		System.arraycopy(pesHeader, 0, payload, 0, pesHeader.length);
		int pos = pesHeader.length;
		for (PacketFragment fragment : fragments)
		{
			// The copy is clipped at dataLen. If the fragments hold less than dataLen, the tail of
			// the payload stays zero.
			int len = Math.min(fragment.getLen(), payloadLen - pos);
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), payload, pos, len);
			pos += len;
		}

		boolean writePCR = pidContext.pcr >= 0;
		// The first packet reserves an adaptation field when it signals a PCR, a sync frame or a
		// discontinuity. The field is 8 bytes with a PCR (length byte, flags byte, 6 PCR bytes)
		// and 2 bytes otherwise.
		int firstAdaptLen = (writePCR || pidContext.signalSyncFrame || pidContext.signalDiscontinuity) ? (writePCR ? 8 : 2) : 0;

		// count the packets
		int packetCount = 0;
		int remaining = payloadLen;
		boolean first = true;
		// The loop runs at least once, so an empty payload still yields one fully stuffed packet.
		// Example: 1000 bytes take 6 packets (5 × 184 + 80), and with a PCR also 6 (176 + 824).
		while (remaining > 0 || first)
		{
			int room = TS_PACKETSIZE - TS_HEADERSIZE - (first ? firstAdaptLen : 0);
			remaining -= Math.min(room, remaining);
			packetCount++;
			first = false;
		}

		byte[] tsBuf = new byte[packetCount * TS_PACKETSIZE];
		int srcPos = 0;
		for (int i = 0; i < packetCount; i++)
		{
			int offset = i * TS_PACKETSIZE;
			boolean isFirst = (i == 0);
			int adaptLen = isFirst ? firstAdaptLen : 0;
			int room = TS_PACKETSIZE - TS_HEADERSIZE - adaptLen;
			int copyLen = Math.min(room, payloadLen - srcPos);
			// The short last packet grows its adaptation field so that every packet is exactly 188
			// bytes. In the 1000-byte example the sixth packet copies 80 bytes behind a 104-byte
			// field.
			if (copyLen < room)
			{
				// stuff the remainder with an adaptation field
				adaptLen += room - copyLen;
			}

			tsBuf[offset] = 0x47;
			// 0x47 is the sync byte, and 0x40 marks the packet that starts the payload. The 13-bit
			// PID spans bytes 1 and 2.
			tsBuf[offset+1] = (byte)((isFirst ? 0x40 : 0x00) | ((pidContext.pid >> 8) & 0x1f));
			tsBuf[offset+2] = (byte)(pidContext.pid & 0xff);
			// 0x30 means adaptation field plus payload, and 0x10 means payload only. The counter
			// wraps from 15 to 0.
			tsBuf[offset+3] = (byte)((adaptLen > 0 ? 0x30 : 0x10) | (pidContext.continuityCounter & 0x0f));
			pidContext.continuityCounter = (pidContext.continuityCounter + 1) & 0x0f;

			int pos2 = offset + TS_HEADERSIZE;
			if (adaptLen > 0)
			{
				// The length byte does not count itself. With one byte of stuffing, fieldLen is 0
				// and no flags byte follows.
				int fieldLen = adaptLen - 1;
				tsBuf[pos2] = (byte)fieldLen;
				int afEnd = pos2 + adaptLen;
				if (fieldLen > 0)
				{
					int flags = 0;
					// Flags are set only in the first packet. Stuffing fields in later packets
					// carry a zero flags byte.
					if (isFirst)
					{
						if (pidContext.signalDiscontinuity)
							flags |= 0x80;
						if (pidContext.signalSyncFrame)
							flags |= 0x40;
						if (writePCR)
							flags |= 0x10;
					}
					tsBuf[pos2+1] = (byte)flags;
					int fpos = pos2 + 2;
					if (isFirst && writePCR)
					{
						// The 33-bit PCR base fills the top 33 bits of six bytes, followed by six
						// reserved 1 bits and a zero extension.
						long pcrBase = pidContext.pcr & 0x1FFFFFFFFL;
						tsBuf[fpos++] = (byte)((pcrBase >> 25) & 0xff);
						tsBuf[fpos++] = (byte)((pcrBase >> 17) & 0xff);
						tsBuf[fpos++] = (byte)((pcrBase >> 9) & 0xff);
						tsBuf[fpos++] = (byte)((pcrBase >> 1) & 0xff);
						tsBuf[fpos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7e);
						tsBuf[fpos++] = 0x00;
					}
					while (fpos < afEnd)
						tsBuf[fpos++] = (byte)0xff;
				}
				pos2 = afEnd;
			}
			System.arraycopy(payload, srcPos, tsBuf, pos2, copyLen);
			srcPos += copyLen;
		}
		return tsBuf;
	}

	// Turn an FLV H.264/H.265 frame (length prefixed NAL units) into an Annex B access unit
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext videoFrameContext, AMFPacket amfPacket)
	{
		byte[] data = amfPacket.getData();
		int size = amfPacket.getSize();
		// Fewer than 5 bytes cannot hold the FLV video header, so null is returned.
		if (data == null || size < 5)
			return null;

		int codec = FLVUtils.getVideoCodec(data[0] & 0xff);
		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
		// Codec id 12 is handled as H.265. Every other id is treated as H.264.
		boolean isH265 = (codec == 12);

		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		// Input delimiters are skipped below, so each frame holds exactly this one delimiter.
		addFragment(result, isH265 ? H265_AUD : H264_AUD, 0, isH265 ? H265_AUD.length : H264_AUD.length);

		boolean hasParameterSets = false;
		// NAL units are read from byte 5 on, each after a fixed 4-byte big-endian length.
		int lenSize = 4;
		int pos = 5;
		while (pos + lenSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < lenSize; i++)
				nalLen = (nalLen << 8) | (data[pos+i] & 0xff);
			pos += lenSize;
			// A zero, negative or overrunning length ends parsing, and the units already collected
			// are kept.
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = isH265 ? ((data[pos] >> 1) & 0x3f) : (data[pos] & 0x1f);
			boolean isAUD = isH265 ? nalType == 35 : nalType == 9;
			// H.265 types 32-34 and H.264 types 7-8 count as parameter sets. Types 35 and 9 are
			// delimiters.
			if (isH265 ? (nalType >= 32 && nalType <= 34) : (nalType == 7 || nalType == 8))
				hasParameterSets = true;
			if (!isAUD)
			{
				// On a key frame, stored parameter sets go in once, before the first kept unit,
				// unless that unit is itself a parameter set. A fragCount of 1 means only the
				// delimiter is present so far.
				if (isKeyFrame && !hasParameterSets && result.fragCount == 1)
					addParameterSets(result, videoFrameContext, isH265);
				addFragment(result, NAL_START, 0, NAL_START.length);
				// The profile byte (index 1) of an in-band SPS is changed in a copy, so the
				// packet's own data is left untouched.
				if (!isH265 && nalType == 7 && videoFrameContext.forceH264BaselineProfile && nalLen > 1)
				{
					byte[] sps = new byte[nalLen];
					System.arraycopy(data, pos, sps, 0, nalLen);
					sps[1] = 66;
					addFragment(result, sps, 0, nalLen);
				}
				else
					addFragment(result, data, pos, nalLen);
			}
			pos += nalLen;
		}
		// Holding only the delimiter means no NAL unit was found.
		if (result.fragCount <= 1)
			return null;
		return result;
	}

	/**
	 * Appends the VPS, SPS and each PPS for H.265, or the SPS and each PPS for H.264, each behind
	 * a start code. Nothing is added when that codec's config is null.
	 */
	private static void addParameterSets(CupertinoTransportStreamVideoFrameResult result, CupertinoTransportStreamVideoFrameContext videoFrameContext, boolean isH265)
	{
		if (isH265)
		{
			if (videoFrameContext.h265CodecConfigPart == null)
				return;
			addNal(result, videoFrameContext.h265CodecConfigPart.vps);
			addNal(result, videoFrameContext.h265CodecConfigPart.sps);
			for (byte[] pps : videoFrameContext.h265CodecConfigPart.ppss)
				addNal(result, pps);
		}
		else
		{
			if (videoFrameContext.h264CodecConfigPart == null)
				return;
			byte[] sps = videoFrameContext.h264CodecConfigPart.sps;
			if (sps != null && videoFrameContext.forceH264BaselineProfile && sps.length > 1)
			{
				// Cloning keeps the stored SPS unchanged for later frames.
				sps = sps.clone();
				sps[1] = 66;
			}
			addNal(result, sps);
			for (byte[] pps : videoFrameContext.h264CodecConfigPart.ppss)
				addNal(result, pps);
		}
	}

	private static void addNal(CupertinoTransportStreamVideoFrameResult result, byte[] nal)
	{
		// Null or empty units are skipped so that no bare start code is written.
		if (nal == null || nal.length == 0)
			return;
		addFragment(result, NAL_START, 0, NAL_START.length);
		addFragment(result, nal, 0, nal.length);
	}

	/**
	 * fragCount and fragSize track pendingFragments. prepareVideoFrame tests fragCount to see what
	 * follows the delimiter.
	 */
	private static void addFragment(CupertinoTransportStreamVideoFrameResult result, byte[] buf, int offset, int len)
	{
		result.pendingFragments.add(new PacketFragment(buf, offset, len));
		result.fragCount++;
		result.fragSize += len;
	}

	// ID3 tag with the PRIV frame that carries the 33 bit MPEG-2 timestamp of the first audio sample (packed audio)
	public static byte[] getAudioID3TagHeader(long timecode90, int dataSize, MediaCodecInfoAudio audioInfo, ICupertinoEncryptor encryptor)
	{
		// The PRIV body is 44 + 1 terminator + 8 = 53 bytes. The tag size adds the 10-byte frame
		// header to reach 63, and the buffer adds the 10-byte tag header for 73 bytes.
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
		int frameLen = owner.length + 1 + 8;
		int tagLen = 10 + frameLen;
		byte[] buf = new byte[10 + tagLen];

		buf[0] = 'I';
		buf[1] = 'D';
		buf[2] = '3';
		buf[3] = 0x04;
		buf[4] = 0x00;
		buf[5] = 0x00;
		writeSyncSafe(buf, 6, tagLen);

		int pos = 10;
		buf[pos++] = 'P';
		buf[pos++] = 'R';
		buf[pos++] = 'I';
		buf[pos++] = 'V';
		writeSyncSafe(buf, pos, frameLen);
		pos += 4;
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		System.arraycopy(owner, 0, buf, pos, owner.length);
		pos += owner.length;
		buf[pos++] = 0x00;
		// The value is masked to 33 bits and written big-endian in 8 bytes, so the top three bytes
		// are always zero.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			buf[pos++] = (byte)((ts >> (i*8)) & 0xff);
		return buf;
	}

	/**
	 * Writes four 7-bit groups with each byte's high bit clear, which covers values below 2^28.
	 * Example: 63 gives 00 00 00 3F, and 200 gives 00 00 01 48.
	 */
	private static void writeSyncSafe(byte[] buf, int offset, int value)
	{
		buf[offset] = (byte)((value >> 21) & 0x7f);
		buf[offset+1] = (byte)((value >> 14) & 0x7f);
		buf[offset+2] = (byte)((value >> 7) & 0x7f);
		buf[offset+3] = (byte)(value & 0x7f);
	}
}
