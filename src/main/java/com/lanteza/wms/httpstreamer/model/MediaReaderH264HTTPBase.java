/*
 * Reads one time range of an MP4 file into a MediaReaderH264Chunk as FLV-style AMFPacket objects
 * with 90 kHz timestamps. The extract methods fill codec info from the decoder configuration and
 * set nalUnitLen. fillChunk positions the inherited cursor, walks the interleaved samples until
 * audio and video both pass the chunk end, and puts a config packet before each stream's first
 * sample. All cursor work runs under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// Base of the file readers of the HTTP streamers: reads the samples of one chunk (fragment) of an MP4 file
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * This is the byte size of each NAL length prefix; it stays 4 until extractCodecInfoVideo
	 * reads the decoder configuration.
	 */
	protected int nalUnitLen = 4;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 64 * 1024;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio codecInfo)
	{
		byte[] config = getAudioCodecConfig(0);
		if (config == null || config.length < 2 || codecInfo == null)
			return;

		// AudioSpecificConfig: object type (5 bits), sampling frequency index (4 bits), channel configuration (4 bits)
		int objectType = (config[0] >> 3) & 0x1f;
		// Example: config bytes 12 10 give object type 2, rate index 4 (44100 Hz) and 2 channels.
		int rateIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
		int channels = (config[1] >> 3) & 0x0f;
		int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

		codecInfo.setAudioObjectType(objectType);
		// Indexes of 13 and above fall outside the table, and the sample rate is then left unset.
		if (rateIndex < rates.length)
			codecInfo.setAudioSampleFrequency(rates[rateIndex]);
		codecInfo.setAudioChannels(channels);
		// Every track gets 1024 samples per frame, whatever its object type.
		codecInfo.setAudioSamplesPerFrame(1024);
	}

	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo codecInfo)
	{
		if (codecInfo == null)
			return;
		byte[] avcc = getVideoCodecConfig(0);
		if (avcc != null && avcc.length >= 5)
		{
			// AVCDecoderConfigurationRecord: version, profile, compatibility, level, NAL length size
			codecInfo.setVideoProfile(avcc[1] & 0xff);
			codecInfo.setVideoLevel(avcc[3] & 0xff);
			// The low 2 bits hold the length size minus one: 0xff gives 4 and 0xfd gives 2.
			nalUnitLen = (avcc[4] & 0x03) + 1;
		}
		// The display size is set equal to the coded track size.
		int width = (int)getTrackVideoWidth(trackIndexVideo);
		int height = (int)getTrackVideoHeight(trackIndexVideo);
		codecInfo.setVideoWidth(width);
		codecInfo.setVideoHeight(height);
		codecInfo.setDisplayWidth(width);
		codecInfo.setDisplayHeight(height);
	}

	// Read the samples from chunk.timecodeStart for chunk.timecodeDuration into chunk.packets
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			// The chunk is reset first, so an early return or an exception leaves successful
			// false. After an exception, the packets already added stay in the list.
			chunk.successful = false;
			chunk.packets.clear();
			if (cursor == null)
				return;

			try
			{
				long startTC = chunk.timecodeStart;
				long stopTC = chunk.timecodeStart + chunk.timecodeDuration;

				boolean hasVideo = chunk.includeVideo && cursor.containsVideo();
				boolean hasAudio = chunk.includeAudio && cursor.containsAudio();
				if (hasVideo)
				{
					// A given sampleVideoStart takes priority over the time lookup.
					long videoSample = chunk.sampleVideoStart >= 0 ? chunk.sampleVideoStart : cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startTC));
					cursor.setVideoSample(videoSample);
					cursor.resetVideoAtEnd();
				}
				if (hasAudio)
				{
					long audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTC));
					// If the found audio sample starts before startTC and a next sample exists,
					// the next one is used. Audio then starts at or after startTC.
					if (audioSample >= 0 && cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample)) < startTC && cursor.getAudioSampleValid(audioSample+1))
						audioSample++;
					cursor.setAudioSample(audioSample);
					cursor.resetAudioAtEnd();
				}
				// Data samples are skipped by marking their track at end.
				cursor.setDataAtEnd();

				boolean sentVideoConfig = false;
				boolean sentAudioConfig = false;
				boolean videoDone = !hasVideo;
				boolean audioDone = !hasAudio;
				// Each stream finishes at its first sample at or after the end. The loop stops
				// when both are finished or the file ends.
				while (!cursor.isAtEnd() && !(videoDone && audioDone))
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long sample = cursor.getSample();

					boolean take = false;
					if (type == 9 && !videoDone)
					{
						// Video uses sampleVideoStop (inclusive) when set, and otherwise the end
						// time (exclusive). Audio always uses the time.
						take = chunk.sampleVideoStop < 0 ? timecode < stopTC : sample <= chunk.sampleVideoStop;
						videoDone = !take;
					}
					else if (type == 8 && !audioDone)
					{
						take = timecode < stopTC;
						audioDone = !take;
					}

					// In keyFrameOnly mode, non-key video samples are skipped but still advance
					// the cursor.
					if (take && (!chunk.keyFrameOnly || type != 9 || cursor.isKeyFrame()))
					{
						// chunkHeaderValues is shared inherited state, and only indexes 0, 2 and 3
						// are set before getFramePacket reads it.
						chunkHeaderValues[0] = type;
						chunkHeaderValues[2] = (int)timecode;
						chunkHeaderValues[3] = getFirstByte(cursor);
						long sampleDesc = getSampleDesc(cursor, sample, type);

						// The config packet goes in once per stream, just before its first taken
						// sample. For audio this happens only when audioCodec is 10.
						if (type == 9 && !sentVideoConfig)
						{
							addConfigPacket(chunk, 9, chunkHeaderValues[3], getVideoCodecConfig(sampleDesc), timecode);
							sentVideoConfig = true;
						}
						else if (type == 8 && !sentAudioConfig && audioCodec == 10)
						{
							addConfigPacket(chunk, 8, chunkHeaderValues[3], getAudioCodecConfig(sampleDesc), timecode);
							sentAudioConfig = true;
						}

						AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(timecode);
							int cts = type == 9 ? cursor.getCTTSMillis() : 0;
							// Milliseconds become 90 kHz units by multiplying by 90, so 1000 ms
							// gives 90000. Video carries its composition offset, and audio carries
							// 0.
							chunk.packets.add(new MediaReaderH264Packet(packet, timecode * 90L, type == 9 ? trackIndexVideo : trackIndexAudio, cts, type == 9 && cursor.isKeyFrame()));
						}
					}
					cursor.moveNextSample();
				}
				chunk.successful = true;
			}
			catch (Exception e)
			{
				// The error is logged with the reader's context and not rethrown.
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk: " + getContextStr(), e);
			}
		}
	}

	/**
	 * Builds a sequence header packet: the first byte, packet type 0, three more header bytes for
	 * video, then the raw config. A null config adds nothing.
	 */
	private void addConfigPacket(MediaReaderH264Chunk chunk, int type, int firstByte, byte[] config, long timecode)
	{
		if (config == null)
			return;
		// FLV sequence header: codec byte, packet type 0 and (video) a zero composition time
		int headerSize = (type == 9) ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, headerSize + config.length);
		byte[] data = packet.getData();
		// For video the codec nibble is kept and the frame type nibble is set to 1. The audio
		// first byte is used as is.
		data[0] = (byte)((type == 9) ? ((firstByte & 0x0f) | 0x10) : firstByte);
		data[1] = 0x00;
		System.arraycopy(config, 0, data, headerSize, config.length);
		packet.setAbsTimecode(timecode);
		// Track index -1 and offset 0 set this packet apart from sample packets. Video config
		// packets are flagged as key frames.
		chunk.packets.add(new MediaReaderH264Packet(packet, timecode * 90L, -1, 0, type == 9));
	}
}
