/*
 * Derives the audio channel count and sample rate for an MP3 track from an MP3 frame header.
 * extractMP3CodecInfoFromPacket strips a one-byte header from the packet. It then lets
 * extractAudioDataFromMP3Frame read the frame header into the audio base class, and registers the
 * config on the track with sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
		super();
	}

	public void extractAudioDataFromMP3Frame(byte[] audioData)
	{
		try
		{
			MP3HeaderData headerInfo = new MP3HeaderData();
			// syncHeader returns 0 when no frame header is found, and the base class values are
			// then left unchanged.
			int frameHeader = MP3BufferedDecoder.syncHeader((byte) 0, audioData, headerInfo);
			if (frameHeader != 0)
			{
				MP3BufferedDecoder.decodeHeader(frameHeader, 0, headerInfo);

				// mode 3 is single channel, everything else is stored as stereo
				int audioChannelCount = headerInfo.h_mode == 3 ? 1 : 2;

				super.setAudioChannelCount(audioChannelCount);
				// The sample rate comes from the decoded header fields rather than from the packet
				// header byte.
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(headerInfo));
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.endsWith("", 353 / 81) + getAudioChannelCount() + JSON.endsWith("", 1205 / 177) + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.getChars(73 - 31, ""), e);
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] buf, QTWriterContextTrack track)
	{
		try
		{
			int msAudioHeaderLength = 1;
			// The config is added to the track even if no frame header was found or header
			// decoding failed, since extractAudioDataFromMP3Frame logs its own exceptions.
			byte[] privdata = new byte[buf.length - msAudioHeaderLength];
			System.arraycopy(buf, msAudioHeaderLength, privdata, 0, privdata.length);

			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
			codecConfig.extractAudioDataFromMP3Frame(privdata);

			track.addCodecConfig(codecConfig, true);
			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(-21 - -64, "") + codecConfig.getAudioSampleRate() + JSON.endsWith("", 163 / 48) + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			// An empty buf gives a negative array size above; that and any other exception is
			// logged with the output path.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -25 - -37) + track.getContext().getOutPath() + Base64.getChars(27 * 35, ""), e);
		}
	}
}
