/*
 * Holds the H.264 or H.265 decoder configuration record for one video track and reads it back from
 * stored sample descriptions. The static extract methods take a stream's video codec config packet
 * and strip its five-byte header. They then store the rest as an H.264 or H.265 config and
 * register it on the track with its sample type. parse does the same from the bytes that follow
 * the base class's video description. Each setter decodes the record and copies the frame width
 * and height into the video base class. The extract and parse paths each set only one of the two
 * configs, while equals compares both.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{

	private byte[] h264Config = null;
	private byte[] h265Config = null;
	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;

	/**
	 * Private accessors used by the static extract methods to log the decoded info.
	 */
	private final H264CodecConfigInfo getH264Info()
	{
		return h264Info;
	}

	private final H265CodecConfigInfo getH265Info()
	{
		return h265Info;
	}

	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}

	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}

	public void setH264CodecConfig(byte[] codecConfig)
	{
		setH264CodecConfig(codecConfig, true);
	}

	public void setH265CodecConfig(byte[] codecConfig)
	{
		setH265CodecConfig(codecConfig, true);
	}

	/**
	 * With decodeCodecConfig false or a null array, h264Info is cleared and the width and height
	 * stay as they were; the H.265 setter below follows the same rule.
	 */
	public void setH264CodecConfig(byte[] codecConfig, boolean decodeCodecConfig)
	{
		h264Config = codecConfig;
		if (h264Config != null && decodeCodecConfig)
			h264Info = H264Utils.decodeAVCC(h264Config);
		else
			h264Info = null;

		if (h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);

			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.endsWith("", 17 * 31) + h264Info.toString());
		}
	}

	public void setH265CodecConfig(byte[] codecConfig, boolean decodeCodecConfig)
	{
		h265Config = codecConfig;
		if (h265Config != null && decodeCodecConfig)
			h265Info = H265Utils.decodeHVCC(h265Config);
		else
			h265Info = null;

		if (h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());

			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.getChars(848 / 153, "") + h265Info.toString());
		}
	}

	/**
	 * Length of the raw record, or 0 when none is set.
	 */
	public int getH264CodecConfigLength()
	{
		if (h264Config != null)
			return h264Config.length;
		else
			return 0;
	}

	public int getH265CodecConfigLength()
	{
		if (h265Config != null)
			return h265Config.length;
		else
			return 0;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH264CodecInfoFromStream(stream, track, timecode, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket videoConfigPacket)
	{
		try
		{
			if (videoConfigPacket == null)
				videoConfigPacket = stream.getVideoCodecConfigPacket(timecode);

			// Packets under five bytes are ignored; the first five bytes are a header ahead of the
			// configuration record.
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 5)
			{
				int videoHeaderLength = 5;
				byte[] videoData = videoConfigPacket.getData();
				byte[] privdata = new byte[videoData.length - videoHeaderLength];
				System.arraycopy(videoData, videoHeaderLength, privdata, 0, privdata.length);

				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH264CodecConfig(privdata);

				track.addCodecConfig(codecConfig, true);
				// Sample type 0 marks an H.264 track; the H.265 path uses 6.
				track.setSampleType(0);

				H264CodecConfigInfo h264CodecInfo = codecConfig.getH264Info();
				if (h264CodecInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(-2 - 42, "") + h264CodecInfo.toString());
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with the track's output path and not rethrown, so the track
			// may be left without a codec config.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(77 - 51, "") + track.getContext().getOutPath() + JSON.endsWith("", 701 / 123), e);
		}
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH265CodecInfoFromStream(stream, track, timecode, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket videoConfigPacket)
	{
		try
		{
			if (videoConfigPacket == null)
				videoConfigPacket = stream.getVideoCodecConfigPacket(timecode);

			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 5)
			{
				int videoHeaderLength = 5;
				byte[] videoData = videoConfigPacket.getData();
				byte[] privdata = new byte[videoData.length - videoHeaderLength];
				System.arraycopy(videoData, videoHeaderLength, privdata, 0, privdata.length);

				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH265CodecConfig(privdata);

				track.addCodecConfig(codecConfig, true);
				track.setSampleType(6);

				H265CodecConfigInfo h265CodecInfo = codecConfig.getH265Info();
				if (h265CodecInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 2 - 61) + h265CodecInfo.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 37 * 27) + track.getContext().getOutPath() + JSON.endsWith("", 27 * 35), e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecObj = (QTWriterCodecConfigH264) obj;
			if (Arrays.equals(h264Config, codecObj.h264Config) && Arrays.equals(h265Config, codecObj.h265Config))
				ret = super.equals(obj);
		}

		return ret;
	}

	/**
	 * Peeks at the 4-character type located 20 bytes past the base class's size before parsing
	 * anything, then picks the H.264 or H.265 branch. Any other type returns 0 without calling the
	 * base parse.
	 */
	public int parse(byte[] data)
	{
		int pos = 0;
		String codec = BufferUtils.byteArrayToString(data, super.getSize() + 4 * 5, 4);
		if (codec.equals(Base64.getChars(21 * 35, "")))
		{
			pos = super.parse(data);
			if (pos > 0)
			{
				// The box size includes its own 8-byte size and type header; for example, size 40
				// yields a 32-byte record. A size under 8, or one reaching past the end of data,
				// returns 0.
				int size = BufferUtils.byteArrayToInt(data, pos);
				pos += 8;
				if (size < 8 || size - 8 > data.length - pos)
				{
					pos = 0;
				}
				else
				{
					byte[] p = new byte[size - 8];
					System.arraycopy(data, pos, p, 0, size - 8);
					setH264CodecConfig(p);
					pos += size - 8;
				}
			}
		}
		else if (codec.equals(JSON.endsWith("", 61 * 27)))
		{
			pos = super.parse(data);
			if (pos > 0)
			{
				int size = BufferUtils.byteArrayToInt(data, pos);
				pos += 8;
				if (size < 8 || size - 8 > data.length - pos)
				{
					pos = 0;
				}
				else
				{
					byte[] p = new byte[size - 8];
					System.arraycopy(data, pos, p, 0, size - 8);
					setH265CodecConfig(p);
					pos += size - 8;
				}
			}
		}
		return pos;
	}
}
