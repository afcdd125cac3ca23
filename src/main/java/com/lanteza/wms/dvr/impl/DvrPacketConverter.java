/*
 * Builds DVR chunks for video, audio and data through one shared builder, plus a separate
 * metadata-only fragment for onMetadata packets. The shared builder flattens a group holder into
 * its children and keeps only media packets that are not codec config. It strips each packet's FLV
 * tag header and places each sample on the DVR timeline relative to the holder's packet time. It
 * then sizes one buffer, writes the fragment boxes into it in a fixed order, trims it to the bytes
 * written, and copies the holder's timing, encryption and codec info onto the chunk. Any exception
 * is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the packets of a DvrPacketHolder into a DVR chunk: one MP4 fragment (moof with the DVR header and
 * codec info boxes, a traf with trun, sdtp and duration boxes, and an mdat with the samples without their
 * FLV headers) in 100 ns units, starting at the chunk's DVR time. This is the layout that
 * DvrChunkToAMFPacketParser reads back.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	/**
	 * Converts the millisecond times used here into the 100 ns units written into the fragment.
	 * For example, dvrTime 2500 ms becomes startTimecode 25,000,000.
	 */
	private static final long TIMESCALE_ADJUST = 10000L;

	/**
	 * All three media entry points share createChunk. The track type written comes from
	 * holder.getType(), not from which method was called.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, index, duration, holder);
	}

	@Override
	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, index, duration, holder);
	}

	@Override
	public DvrChunk createDvrDataChunk(long dvrTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, index, duration, holder);
	}

	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket packet)
	{
		// Returns null for a null packet or when writing fails. The chunk gets no UTC time,
		// bitrate or codec info, and its duration is 0.
		if (packet == null)
			return null;

		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			int pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, context, packet);

			DvrChunk chunk = new DvrChunk();
			// The buffer is sized up front by getFragmentSize, and copyOf trims it to pos so the
			// chunk holds only the bytes actually written.
			chunk.setBytes(Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(dvrTime);
			chunk.setPacketStart(packetTime);
			chunk.setDuration(0);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrOnMetadataChunk: dvrTime:" + dvrTime, e);
		}
		return null;
	}

	// the FLV tag header in front of the sample: video 5 bytes, AAC audio 2 bytes, other audio 1 byte, data none
	private static final int headerSize(int type, AMFPacket packet)
	{
		if (type == IVHost.CONTENTTYPE_VIDEO)
			return 5;
		if (type == IVHost.CONTENTTYPE_AUDIO)
			return (FLVUtils.getAudioCodec(packet) == 10) ? 2 : 1;
		return 0;
	}

	/**
	 * Returns null for a null holder, a negative duration, a holder with no usable sample, or any
	 * exception. A duration of 0 is accepted and gives bitrate 0.
	 */
	private final DvrChunk createChunk(long dvrTime, int index, int duration, DvrPacketHolder holder)
	{
		if (holder == null || duration < 0)
			return null;

		try
		{
			int type = holder.getType();

			List<DvrPacketHolder> children = new ArrayList<DvrPacketHolder>();
			// A single holder is treated as a group of one, so both cases go through the same
			// loop.
			if (holder.isGroup())
				children.addAll(holder.getHolders());
			else
				children.add(holder);

			// Sample times are offsets from the holder's own packet time. With holder time 9000
			// and dvrTime 120000, a child at 9040 gets timecode 120040, and a child equal to the
			// holder time lands exactly on dvrTime.
			long firstPacketTime = holder.getPacketTimecode();
			List<IMP4MediaPacket> samples = new ArrayList<IMP4MediaPacket>();
			for (DvrPacketHolder child : children)
			{
				AMFPacket packet = child.getPacket();
				// Codec config packets produce no sample; codec info reaches the chunk through
				// writeAtomUUIDCodecInfo instead.
				if (child.isCodecConfig() || packet == null)
					continue;

				byte[] data = packet.getData();
				int offset = headerSize(type, packet);
				// A payload shorter than its header would give a negative fragment length, so it
				// is dropped. A payload exactly as long as its header is kept as an empty sample.
				if (data == null || data.length < offset)
					continue;

				MP4MediaPacket sample = new MP4MediaPacket();
				sample.setType(type);
				sample.setTimecode(dvrTime + (child.getPacketTimecode() - firstPacketTime));
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					// Bytes 2 to 4 of an FLV video tag hold the 24-bit composition time offset,
					// and the length check above guarantees those bytes exist. The offset is
					// sign-extended when its top bit is set, so 0xFFFFF6 becomes -10.
					int ctts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
					if ((ctts & 0x800000) != 0)
						ctts |= 0xFF000000;
					sample.setCTTS(ctts);
					// Frame type 1 when the holder is marked key or the FLV frame type is 1,
					// otherwise 2.
					sample.setFrameType((child.isKey() || FLVUtils.getVideoFrameType(packet) == 1) ? 1 : 2);
				}
				else
				{
					// Every audio or data sample is written with frame type 1.
					sample.setFrameType(1);
				}
				// The sample refers to the packet bytes after the header; the data is not copied
				// until the mdat is written.
				sample.getFragmentList().addPacketFragment(new PacketFragment(data, offset, data.length - offset));
				samples.add(sample);
			}

			// Without any samples no fragment is written at all.
			if (samples.isEmpty())
				return null;

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = samples;
			media.trackType = type;
			// The fragment sequence number is the chunk index plus one, so index 0 gives 1.
			media.sequenceNumber = index + 1;
			media.timescaleAdjust = TIMESCALE_ADJUST;
			// startTimecode and duration are scaled to 100 ns units, but lastTimecode stays in
			// milliseconds. For example, dvrTime 2000 and duration 4000 give 20,000,000,
			// 40,000,000 and 6000.
			media.startTimecode = dvrTime * TIMESCALE_ADJUST;
			media.duration = duration * TIMESCALE_ADJUST;
			media.lastTimecode = dvrTime + duration;

			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			// Bits per second from MP4FragmentWriter.getMediaSize. For example, 250,000 bytes over
			// 2000 ms give 250000×8×1000/2000 = 1,000,000. The 8L keeps the product in long so
			// large sizes cannot overflow int. It is computed before writing because the DVR chunk
			// header carries it.
			int bitrate = (duration > 0) ? (int)((mediaSize * 8L * 1000L) / duration) : 0;

			IMediaCodecInfo codecInfo = holder.getCodecInfo();

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, holder, true)];
			// Each writer returns the next write position. This call order is the byte order of
			// the fragment, so the header and codec boxes sit inside moof ahead of traf, which is
			// where the parser reads them.
			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, holder, dvrTime, duration, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, codecInfo, type, holder.getCodec());
			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);
			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
			// Sample bytes go into mdat in list order, the same list the trun was written from, so
			// each trun entry matches its data.
			for (IMP4MediaPacket sample : samples)
			{
				byte[] sampleBytes = sample.getFragmentList().toByteArray();
				System.arraycopy(sampleBytes, 0, buffer, pos, sampleBytes.length);
				pos += sampleBytes.length;
			}
			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, context);

			DvrChunk chunk = new DvrChunk();
			// Only the written part of the buffer is kept.
			chunk.setBytes(Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(dvrTime);
			chunk.setDuration(duration);
			// The packet start is the holder's time, the same base that the sample timecodes were
			// offset from above.
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setBitrate(bitrate);
			chunk.setEncrypts(holder.getEncryptions());
			// The codec info's class decides which media info field is set; any other kind leaves
			// both unset.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			// The log line carries type, index and dvrTime to identify the failed chunk; the
			// caller gets null.
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createChunk: type:" + holder.getType() + " index:" + index + " dvrTime:" + dvrTime, e);
		}
		return null;
	}
}
