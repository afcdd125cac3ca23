/*
 * Holds the AAC decoder configuration for one audio track of the QT writer and converts it to and
 * from the bytes of an MPEG-4 elementary stream descriptor. A config is set in one of two ways.
 * extractAACCodecInfoFromStream strips a two-byte header from a stream's audio codec config packet
 * and registers the result on the track. parse reads a stored descriptor and ends in the same
 * setAACCodecConfig call. setAACCodecConfig decodes the config and copies the channel count and
 * sample rate into the audio base class. getESDSData later serializes the stored config together
 * with the descriptor fields that parse filled in.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Fixed byte count of getESDSData output without the decoder-specific descriptor: 4 for
	 * version and flags, 5 for the ES descriptor header, 15 for the decoder config descriptor and
	 * 3 for the SL descriptor.
	 */
	private static int baseLength = 27;
	private int versionFlags = 0;
	private String codecName = Base64.getChars(23 + 29, "");
	private byte[] codecConfig = null;
	private AACFrame aacInfo = null;

	// Instance variables for codecConfig
	private short configFlags = 0;
	private byte esFlags = 0;
	/**
	 * Default descriptor values written by getESDSData; parseDecoderConfig overwrites them and
	 * accepts only these two type values.
	 */
	private byte objectType = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;

	// SL config descriptor value
	private byte slConfig = 2;

	public AACFrame getAACCodecConfigInfo()
	{
		return aacInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	public void setAACCodecConfig(byte[] codecConfigData)
	{
		setAACCodecConfig(codecConfigData, true);
	}

	/**
	 * With decodeCodecConfig false or a null array, aacInfo is cleared and the base class keeps
	 * whatever channel count and sample rate it already held.
	 */
	public void setAACCodecConfig(byte[] codecConfigData, boolean decodeCodecConfig)
	{
		codecConfig = codecConfigData;
		if (codecConfig != null && decodeCodecConfig)
			aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			aacInfo = null;

		if (aacInfo != null)
		{
			super.setAudioChannelCount(aacInfo.getChannels());
			super.setAudioSampleRate(aacInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.endsWith("", 27 - -59) + aacInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractAACCodecInfoFromStream(stream, track, timecode, null);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket audioConfigPacket)
	{
		try
		{
			if (audioConfigPacket == null)
				audioConfigPacket = stream.getAudioCodecConfigPacket(timecode);

			// Packets shorter than four bytes are ignored, and the track gets no codec config.
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				int msAudioHeaderLength = 2;
				byte[] buf = audioConfigPacket.getData();
				// The first two bytes are a header ahead of the AAC config, so only the rest is
				// copied out and decoded.
				byte[] privdata = new byte[buf.length - msAudioHeaderLength];
				System.arraycopy(buf, msAudioHeaderLength, privdata, 0, privdata.length);

				QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
				codecConfig.setAACCodecConfig(privdata);

				track.addCodecConfig(codecConfig, true);
				// Sample type 1 marks an AAC track here; the other writers in this package use 0
				// for H.264, 2 for MP3, 5 for Speex and 6 for H.265.
				track.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(11 - -51, "") + codecConfig.getAudioSampleRate()
						+ Base64.getChars(69 - 20, "") + codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with the track's output path and not rethrown, so the track
			// may be left without a codec config.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 35 * 25)
					+ track.getContext().getOutPath() + Base64.getChars(23 * 51, ""), e);
		}
	}

	/**
	 * Builds the descriptor with the track reference as the ES id. For example, a 2-byte config
	 * gives configLength 4, so esds_size is 31, the ES length byte is 25 and the decoder config
	 * length byte is 17.
	 */
	public byte[] getESDSData(int dataTrackReference)
	{
		int esds_size = baseLength + this.configLength();
		byte[] data = new byte[esds_size];
		int pos = 0;

		// Version and Flags
		BufferUtils.intToByteArray(versionFlags, data, pos, 4);
		pos += 4;

		// ES Descriptor
		data[pos++] = 0x03;
		// The length excludes the 4 version and flag bytes plus this tag and length byte, hence
		// minus 6.
		data[pos++] = (byte) (esds_size - 6);
		BufferUtils.intToByteArray(dataTrackReference, data, pos, 2);
		pos += 2;
		data[pos++] = esFlags;

		// Decoder Config Descriptor
		data[pos++] = 0x04;
		// 13 covers the object type, stream type, 3-byte buffer size and both 4-byte bitrates;
		// configLength adds the decoder-specific descriptor's tag, length and payload.
		data[pos++] = (byte) (13 + this.configLength());
		data[pos++] = objectType;
		data[pos++] = streamType;
		BufferUtils.intToByteArray(bufferSize, data, pos, 3);
		pos += 3;
		BufferUtils.intToByteArray(maxBitrate, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(avgBitrate, data, pos, 4);
		pos += 4;

		if (this.configLength() != 0)
		{
			// Decoder Specific Descriptor
			data[pos++] = 0x5;
			data[pos++] = (byte) codecConfig.length;
			System.arraycopy(codecConfig, 0, data, pos, codecConfig.length);
			pos += codecConfig.length;
		}

		// SL Config Descriptor
		data[pos++] = 0x06;
		data[pos++] = 0x01;
		data[pos++] = slConfig;
		return data;
	}

	public boolean equals(Object obj)
	{
		boolean ret = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecObj = (QTWriterCodecConfigAAC) obj;
			if (aacInfo.equals(codecObj.aacInfo) && Arrays.equals(codecConfig, codecObj.codecConfig))
				ret = super.equals(obj);
		}

		return ret;
	}

	/**
	 * After the base class parse, skips a 4-byte size, checks the 4-character box type, reads
	 * version and flags, and hands the rest to parseDecoderConfig. Returns the position after the
	 * descriptor, or 0 if the base parse, the type check or the descriptor parse fails.
	 */
	public int parse(byte[] data)
	{
		int len = super.parse(data);
		if (len > 0)
		{
			int pos = len;
			BufferUtils.byteArrayToInt(data, pos);
			pos += 4;

			String codec = BufferUtils.byteArrayToString(data, pos, 4);
			pos += 4;
			if (codec.equals(JSON.endsWith("", 1066 / 227)))
			{
				versionFlags = BufferUtils.byteArrayToInt(data, pos);
				pos += 4;
				int newpos = parseDecoderConfig(data, pos);
				pos = (newpos == 0) ? 0 : newpos;
			}
			else
			{
				pos = 0;
			}
			len = pos;
		}
		return len;
	}

	/**
	 * Size of the decoder-specific descriptor: the payload plus one tag byte and one length byte.
	 * It is 0 when no config is set, and getESDSData then leaves that descriptor out.
	 */
	private final int configLength()
	{
		if (codecConfig != null)
			return codecConfig.length + 2;
		else
			return 0;
	}

	/**
	 * Walks the ES, decoder config, decoder-specific and SL descriptors in that order, storing
	 * each field. The config bytes go through setAACCodecConfig, so the channel count and sample
	 * rate are updated as a side effect. Any unexpected tag, type or length returns 0.
	 */
	private final int parseDecoderConfig(byte[] data, int pos)
	{
		byte tag = data[pos++];
		byte length = data[pos++];

		if (tag != 0x03)
		{
			pos = 0;
		}
		else
		{
			// The two bytes after the ES tag and length are the ES id, kept as configFlags.
			configFlags = BufferUtils.byteArrayToShort(data, pos);
			pos += 2;
			esFlags = data[pos++];

			tag = data[pos++];
			length = data[pos++];
			objectType = data[pos++];
			streamType = data[pos++];
			if (tag == 0x04 && objectType == 0x40 && streamType == 0x15)
			{
				bufferSize = BufferUtils.byteArrayToInt(data, pos, 3);
				pos += 3;
				maxBitrate = BufferUtils.byteArrayToInt(data, pos);
				pos += 4;
				avgBitrate = BufferUtils.byteArrayToInt(data, pos);
				pos += 4;

				tag = data[pos++];
				length = data[pos++];

				// The decoder-specific length must fit in the remaining data before anything is
				// copied.
				if (tag != 0x05 || length < 0 || length > data.length - pos)
				{
					pos = 0;
				}
				else
				{
					byte[] p = new byte[length];
					System.arraycopy(data, pos, p, 0, length);

					setAACCodecConfig(p);
					pos += length;

					// SLS Config
					tag = data[pos++];
					length = data[pos++];
					slConfig = data[pos++];
					// Only an SL descriptor of length 1 with value 2 is accepted.
					if (tag != 0x06 || (length != 0x01 || slConfig != 0x02))
					{
						pos = 0;
					}
				}
			}
			else
			{
				pos = 0;
			}
		}
		return pos;
	}
}
