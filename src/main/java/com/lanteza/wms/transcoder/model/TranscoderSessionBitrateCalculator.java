/*
 * Estimates a stream's audio and video bitrates from its first packets. handlePacket routes each
 * packet by FLV type into a per-track accumulator, or reads onMetaData data rates, which take
 * precedence when present. Calculation stops once both metadata rates are known or the time window
 * elapses, after which callers read the bitrate getters. init applies the property overrides;
 * without it the field defaults are used.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Accumulates bytes and durations for one track, pairing each packet's size with the time
	 * until the next packet, so the latest packet's bytes are not yet counted.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = 0;
		long totalDuration = 0;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String label = "";

		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();

			if (firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				// Gaps that are negative or above maxDuration are replaced by defaultDuration, so
				// timecodes 1000 then 3000 with a max of 1000 add 30 rather than 2000.
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				totalDuration += duration;
				totalBytes += lastSize;
			}

			lastTimecode = timecode;
			lastSize = size;
		}

		public long getBitrate()
		{
			// Bytes per millisecond become bits per second, so 3750 bytes over 1000 ms gives
			// 3750*8*1000/1000 = 30000; with no measured duration the result is 0.
			if (totalDuration > 0)
				return (totalBytes * 8L * 1000L) / totalDuration;
			return 0L;
		}
	}

	protected boolean calculating = true;
	/**
	 * Holds wall-clock milliseconds from the first handled packet, not a stream timecode.
	 */
	protected long startTimecode = -1L;

	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	public TranscoderSessionBitrateCalculator()
	{
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		WMSProperties transcoderProps = transcoder.getProperties();

		// Each setting comes from the transcoder properties, falling back to the current field
		// value.
		bitrateCalculatorDuration = transcoderProps.getPropertyInt(Base64.getChars(43 * 53, ""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = transcoderProps.getPropertyInt(Base64.getChars(1097 / 192, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = transcoderProps.getPropertyInt(JSON.endsWith("", 22 + 109), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = transcoderProps.getPropertyInt(Base64.getChars(13 * 3, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = transcoderProps.getPropertyInt(Base64.getChars(11 * 5, ""), bitrateCalculatorMaxVideoDuration);

		String baseContext = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();

		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.label = baseContext + Base64.getChars(13 * 59, "");

		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.label = baseContext + JSON.endsWith("", 79 - 77);
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic onMetadataData = FLVUtils.getOnMetadataData(packet);
		if (onMetadataData != null)
		{
			if (onMetadataData.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// The metadata rate is scaled by 1024 and truncated, so 128 becomes 131072; zero
				// or negative values are ignored.
				audioDataRate = (int) (onMetadataData.audiodatarate * 1024);
			}

			if (onMetadataData.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int) (onMetadataData.videodatarate * 1024);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long nowtc = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = nowtc;

		switch (packet.getType())
		{
			case 9: // video
				// Codec configuration packets are skipped so they add neither bytes nor gaps to
				// the estimate.
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;

			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;

			case 18: // data (onMetaData)
				inspectOnMetaData(stream, packet);
				break;
		}

		// Stops once both metadata rates are known, or once more than bitrateCalculatorDuration ms
		// of wall clock (3000 by default) have passed since the first packet.
		if ((haveAudioDataRate && haveVideoDataRate) || (nowtc - startTimecode) > bitrateCalculatorDuration)
			calculating = false;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	/**
	 * A metadata rate, when seen, overrides the measured estimate.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return (long) videoDataRate;
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return (long) audioDataRate;
		return audioValues.getBitrate();
	}
}
