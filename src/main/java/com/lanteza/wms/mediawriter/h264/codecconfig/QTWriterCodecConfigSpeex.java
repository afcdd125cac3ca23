/*
 * Sets the audio parameters for a Speex track and registers it on the writer track.
 * extractSpeexCodecInfoFromPacket strips a one-byte header before anything else.
 * extractAudioDataFromSpeexFrame then sets fixed values of one channel at 16000 Hz, but only if
 * SpeexUtils accepts the packet; nothing is read from the data itself. The config is then added to
 * the track with sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromSpeexFrame(byte[] audioData)
	{
		try
		{
			// An invalid packet leaves the channel count and sample rate at their base class
			// values, but the caller still adds the config to the track.
			if (SpeexUtils.validatePacket(audioData, 0, audioData.length))
			{
				int audioChannelCount = 1;
				super.setAudioChannelCount(audioChannelCount);
				super.setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.endsWith("", 703 / 183) + getAudioChannelCount() + Base64.getChars(11 - 25, "") + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.getChars(49 - 39, ""), e);
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] buf, QTWriterContextTrack track)
	{
		try
		{
			int msAudioHeaderLength = 1;
			// The first byte is a header ahead of the Speex data; an empty buf makes this length
			// negative and the exception is caught below.
			byte[] privdata = new byte[buf.length - msAudioHeaderLength];
			System.arraycopy(buf, msAudioHeaderLength, privdata, 0, privdata.length);

			QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
			codecConfig.extractAudioDataFromSpeexFrame(privdata);

			track.addCodecConfig(codecConfig, true);
			track.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(33 * 37, "") + codecConfig.getAudioSampleRate() + JSON.endsWith("", 50 - -4) + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			// Any exception is logged with the track's output path and not rethrown.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(57 * 13, "") + track.getContext().getOutPath() + Base64.getChars(36 + 78, ""), e);
		}
	}
}
