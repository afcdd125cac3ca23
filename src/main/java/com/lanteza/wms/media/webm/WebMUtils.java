/*
 * Builds and parses WebM track headers for streams. getWebMHeader takes audio and video codec
 * info, either given directly or first parsed from AMFPacket data by the webmTrackTo...CodecConfig
 * methods. It turns them into a byte array holding an EBML header group and an open-ended segment
 * with an info group and a tracks group. The two ...CodecConfigToWebMTrack methods write a single
 * track entry on its own, optionally starting at a given position. Parsing runs
 * WebMReaderParser.parseTracks with a listener that copies callback values into a fresh codec info
 * object, and every method logs exceptions instead of throwing them.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves that side's codec info null, which omits its track from the header
	 * written by the overload below.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioConfig, int totalAudioFrames, AMFPacket videoConfig, int totalVideoFrames)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (audioConfig != null)
		{
			mediaCodecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioConfig);
		}
		
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		if (videoConfig != null)
		{
			mediaCodecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoConfig);
		}
		
		return getWebMHeader(stream, mediaCodecInfoAudio, totalAudioFrames, mediaCodecInfoVideo, totalVideoFrames);
	}
	
	/**
	 * A track entry is written only when the stream's published codec id matches the one the
	 * parsers here assign (9 for audio, 8 for video) and the needed sizes are positive; otherwise
	 * the tracks group is written empty. On any exception the method logs and returns null.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio mediaCodecInfoAudio, int totalAudioFrames, MediaCodecInfoVideo mediaCodecInfoVideo, int totalVideoFrames)
	{
		int videoWidth = 0;
		int videoHeight = 0;
		double fps = 0;
		
		
		int audioChannels = 0;
		int audioSampleRate = 0;
		// audioBitDepth is fixed at 16 and only gates the audio track condition; unlike
		// audioCodecConfigToWebMTrack, this method never writes it.
		int audioBitDepth = 16;
		byte[] audioConfigData = null;
			
		// The codec ids come from the stream, not from the codec info objects, so codec info
		// passed in is ignored unless the stream publishes the matching codec.
		int publishAudioCodecId = stream.getPublishAudioCodecId();
		int publishVideoCodecId = stream.getPublishVideoCodecId();
		
		if (mediaCodecInfoAudio != null)
		{
			audioChannels = mediaCodecInfoAudio.getAudioChannels();
			audioSampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
			audioConfigData = mediaCodecInfoAudio.getCodecConfig();
		}
		
		if (mediaCodecInfoVideo != null)
		{
			videoWidth = mediaCodecInfoVideo.getDisplayWidth();
			videoHeight = mediaCodecInfoVideo.getDisplayHeight();
			fps = mediaCodecInfoVideo.getFrameRate();
		}
		
		byte[] bytes = null;
		try
		{
	        WebMWriterOutputStream os = new WebMWriterOutputStream(8192);
	        
			WebMWriterGroupItem gi1;
		
			gi1 = WebMWriterUtils.pushGroupStart(os, 0x1A45DFA3);
			{
				WebMWriterUtils.writeString(os, 0x4282, JSON.endsWith("", 93 - 58));
				WebMWriterUtils.writeUnsignedInt(os, 0x4287, 0x02);
				WebMWriterUtils.writeUnsignedInt(os, 0x4285, 0x02);
			}
			WebMWriterUtils.popGroupStart(os, gi1);
	
			// Unlike the push/pop pairs, this group is written once with the all-ones 56-bit size,
			// which EBML reads as unknown length. It is never popped, so everything after it,
			// including data appended later, falls inside it.
			WebMWriterUtils.writeGroupStart(os, 0x18538067, 0xFFFFFFFFFFFFFFL);
			{
				gi1 = WebMWriterUtils.pushGroupStart(os, 0x1549A966);
				{
					// The info group carries a generated 16-byte id and the current time from
					// Date.getTime, so the header bytes differ from call to call and cannot be
					// compared byte for byte.
					WebMWriterUtils.writeBytes(os, 0x73A4, WebMWriterUtils.generateUUID(16));
					WebMWriterUtils.writeUnsignedInt(os, 0x2AD7B1, 1000000);
					WebMWriterUtils.writeString(os, 0x4D80, JSON.endsWith("", 849 / 210));
					WebMWriterUtils.writeString(os, 0x5741, Base64.getChars(592 / 100, ""));
					WebMWriterUtils.writeUnsignedLong(os, 0x4461, new Date().getTime());
					WebMWriterUtils.writeDouble(os, 0x4489, 1E11);
				}
				WebMWriterUtils.popGroupStart(os, gi1);
	
				WebMWriterGroupItem giTracks = WebMWriterUtils.pushGroupStart(os, 0x1654AE6B);
				{
					if (publishAudioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioBitDepth > 0)
					{
						WebMWriterGroupItem giTrackEntry  = WebMWriterUtils.pushGroupStart(os, 0xAE);
						{
							WebMWriterUtils.writeUnsignedInt(os, 0xD7, totalAudioFrames);
							WebMWriterUtils.writeUnsignedInt(os, 0x83, 2);
							WebMWriterUtils.writeBytes(os, 0x73C5, WebMWriterUtils.generateUUID());
							gi1 = WebMWriterUtils.pushGroupStart(os, 0xE1); // Audio
							{
								WebMWriterUtils.writeUnsignedInt(os, 0x9F, audioChannels);
								WebMWriterUtils.writeDouble(os, 0xB5, audioSampleRate);
							}
							WebMWriterUtils.popGroupStart(os, gi1);
							WebMWriterUtils.writeString(os, 0x86, JSON.endsWith("", 15 * 9));
							// The codec private bytes are optional; with a null config the entry
							// is written without them.
							if (audioConfigData != null)
								WebMWriterUtils.writeBytes(os, 0x63A2, audioConfigData);
							WebMWriterUtils.writeString(os, 0x536E, JSON.endsWith("", 24 - 9));
						}
						WebMWriterUtils.popGroupStart(os, giTrackEntry);
					}
	
					if (publishVideoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
					{
						WebMWriterGroupItem giTrackEntry  = WebMWriterUtils.pushGroupStart(os, 0xAE);
						{
							WebMWriterUtils.writeUnsignedInt(os, 0xD7, totalVideoFrames);
							WebMWriterUtils.writeUnsignedInt(os, 0x83, 1);
							WebMWriterUtils.writeBytes(os, 0x73C5, WebMWriterUtils.generateUUID());
							// Per-frame duration is 1e12 divided by fps in thousandths: 25 fps
							// gives 1e12 / 25000 = 40,000,000, and 29.97 gives 1e12 / 29970 =
							// 33,366,700. It is skipped when fps is 0, and onTrack in
							// webmTrackToVideoCodecConfig inverts it.
							if (fps > 0.0)
								WebMWriterUtils.writeUnsignedLong(os, 0x23E383, 1000000000000L / (long)(fps * 1000.0));
							gi1 = WebMWriterUtils.pushGroupStart(os, 0xE0); // Video
							{
								WebMWriterUtils.writeUnsignedInt(os, 0xB0, videoWidth);
								WebMWriterUtils.writeUnsignedInt(os, 0xBA, videoHeight);
								// Both the pixel and display size elements take the display width
								// and height from the codec info.
								WebMWriterUtils.writeUnsignedInt(os, 0x54B0, videoWidth);
								WebMWriterUtils.writeUnsignedInt(os, 0x54BA,videoHeight);
							}
							WebMWriterUtils.popGroupStart(os, gi1);
							WebMWriterUtils.writeString(os, 0x86, JSON.endsWith("", 622 / 112));
							WebMWriterUtils.writeString(os, 0x536E, JSON.endsWith("", 79 + 75));
						}
						WebMWriterUtils.popGroupStart(os, giTrackEntry);
					}
				}
				WebMWriterUtils.popGroupStart(os, giTracks);
				
			}
			
			// Reached only if every write succeeded; otherwise bytes stays null.
			bytes = os.getBuffer(true);
		}
		catch (Exception ex)
		{
			// The log line carries the stream context but not the exception text.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.getChars(53 + 26, "") + stream.getContextStr() + "");
		}
		return bytes;
		
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		// The first 5 bytes of the packet data are skipped before parsing; data of 5 bytes or
		// fewer returns null rather than an empty codec info.
		int offset = 5;
		byte[] data = packet.getData();
		if (data.length > offset)
			mediaCodecInfoVideo = webmTrackToVideoCodecConfig(data, offset, data.length - offset);
		return mediaCodecInfoVideo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		// Same as the video version but skips 2 bytes; data of 2 bytes or fewer returns null.
		int offset = 2;
		byte[] data = packet.getData();
		if (data.length > offset)
			mediaCodecInfoAudio = webmTrackToAudioCodecConfig(data, offset, data.length - offset);
		return mediaCodecInfoAudio;
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int length)
	{
		// The result is created before parsing and filled by the listener callbacks. A parse
		// failure therefore still returns an object with codec id 8 plus whatever the callbacks
		// that already ran set. It is final so the anonymous listener can write to it.
		final MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		mediaCodecInfoVideo.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer headerParser = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext headerContext = new WebMReaderContext();
			headerContext.setParserListener(new WebMReaderParserNotifyBase()
			{
				// Width and display width take the size argument, and height and display height
				// take the duration argument, each narrowed to int.
				public void onTrackVideo(long trackNumber, long trackUID, long size, long duration, long[] dims, double fps, boolean interlaced) 
				{
					mediaCodecInfoVideo.setVideoWidth((int)size);
					mediaCodecInfoVideo.setVideoHeight((int)duration);
					mediaCodecInfoVideo.setDisplayWidth((int)size);
					mediaCodecInfoVideo.setDisplayHeight((int)duration);
					// A positive fps from this callback always ends up in the result whichever
					// callback runs first, because onTrack fills the frame rate only while it is
					// still unset.
					if (fps > 0.0)
						mediaCodecInfoVideo.setFrameRate(fps);
				}
				public void onTrack(long trackNumber, long trackUID, byte[] data, long defaultDuration, String codecID, String lang, byte[] codecPrivateData)
				{
					if (mediaCodecInfoVideo.getFrameRate() <= 0.0 && defaultDuration > 0)
					{
						// Inverts the header formula: long division first, then division by
						// 1000.0, so 40,000,000 gives 25000 and then 25.0, and 33,366,700 gives
						// 29970 and then 29.97.
						double fps = 1000000000000L / defaultDuration / 1000.0;
						mediaCodecInfoVideo.setFrameRate(fps);
					}
				}					
			});
			// Parsing is limited to the window from offset to offset + length of the array.
			WebMReaderParser.parseTracks(headerParser, headerContext, length);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 59 * 51) + ex.toString());
		}

		return mediaCodecInfoVideo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
	{
		// Same pattern with codec id 9; a failed parse returns an object holding only that id plus
		// any values already copied.
		final MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		mediaCodecInfoAudio.setCodecId(9);
		
		try
		{
			WebMRandomAccessReaderBuffer headerParser = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext headerContext = new WebMReaderContext();
			headerContext.setParserListener(new WebMReaderParserNotifyBase()
			{
				public void onTrack(long trackNumber, long trackUID, byte[] data, long defaultDuration, String codecID, String lang, byte[] codecPrivateData)
				{
					if (codecPrivateData != null)
					{
						mediaCodecInfoAudio.setCodecConfig(codecPrivateData);
					}
				}
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Only positive values are copied, so missing ones keep the object's defaults;
					// the frequency is truncated to int, so 22050.5 becomes 22050.
					if (samplingFrequency > 0.0)
						mediaCodecInfoAudio.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						mediaCodecInfoAudio.setAudioChannels((int)channels);
				}

			});
			WebMReaderParser.parseTracks(headerParser, headerContext, length);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars(59 * 63, "") + ex.toString());
		}

		return mediaCodecInfoAudio;
	}

	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo mediaCodecInfoVideo, int totalVideoFrames, int position)
	{
		// Unlike getWebMHeader, this writes the entry without checking codec ids or that width and
		// height are positive.
		int videoWidth = mediaCodecInfoVideo.getDisplayWidth();
		int videoHeight = mediaCodecInfoVideo.getDisplayHeight();
		double fps = mediaCodecInfoVideo.getFrameRate();
		
		// 200 is only a starting capacity; position is applied only when positive, so 0 and
		// negative values both leave the stream at its starting position.
		WebMWriterOutputStream os = new WebMWriterOutputStream(200);
        if (position > 0)
        	os.setPosition(position);         
        
        try
        {

			WebMWriterGroupItem giTrackEntry  = WebMWriterUtils.pushGroupStart(os, 0xAE);
			{
				WebMWriterUtils.writeUnsignedInt(os, 0xD7, totalVideoFrames);
				WebMWriterUtils.writeUnsignedInt(os, 0x83, 1);
				WebMWriterUtils.writeBytes(os, 0x73C5, WebMWriterUtils.generateUUID());
				if (fps > 0.0)
					WebMWriterUtils.writeUnsignedLong(os, 0x23E383, (int)(1000000000000L / (long)(fps * 1000.0)));
				WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(os, 0xE0); // Video
				{
					WebMWriterUtils.writeUnsignedInt(os, 0xB0, videoWidth);
					WebMWriterUtils.writeUnsignedInt(os, 0xBA, videoHeight);
					WebMWriterUtils.writeUnsignedInt(os, 0x54B0, videoWidth);
					WebMWriterUtils.writeUnsignedInt(os, 0x54BA,videoHeight);
					// The frame rate is also written as a double inside the video group, which
					// getWebMHeader does not do.
					if (fps > 0.0)
						WebMWriterUtils.writeDouble(os, 0x2383E3, fps);
				}
				WebMWriterUtils.popGroupStart(os, gi1);
				WebMWriterUtils.writeString(os, 0x86, JSON.endsWith("", 19 * 45));
				WebMWriterUtils.writeString(os, 0x536E, JSON.endsWith("", 112 - 44));
			}
			WebMWriterUtils.popGroupStart(os, giTrackEntry);
        }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 97 + 88) + ex.toString());
		}
		// Returned even after an exception, so the caller may get a partly written entry.
		return os.getBuffer(true);
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio mediaCodecInfoAudio, int totalAudioFrames, int position)
	{
		int audioChannels = mediaCodecInfoAudio.getAudioChannels();
		int audioSampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
		int audioBitDepth = 16;
		byte[] audioConfigData = mediaCodecInfoAudio.getCodecConfig();
		
		// The starting capacity grows with the codec private data: 200 plus its length, e.g. 242
		// for 42 bytes of config.
		int size = 200;
		if (audioConfigData != null)
			size+= audioConfigData.length;
		WebMWriterOutputStream os = new WebMWriterOutputStream(size);
        if (position > 0)
        	os.setPosition(position);         
        try
        {

			WebMWriterGroupItem giTrackEntry  = WebMWriterUtils.pushGroupStart(os, 0xAE);
			{
				WebMWriterUtils.writeUnsignedInt(os, 0xD7, totalAudioFrames);
				WebMWriterUtils.writeUnsignedInt(os, 0x83, 2);
				WebMWriterUtils.writeBytes(os, 0x73C5, WebMWriterUtils.generateUUID());
				WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(os, 0xE1); // Audio
				{
					WebMWriterUtils.writeUnsignedInt(os, 0x9F, audioChannels);
					WebMWriterUtils.writeDouble(os, 0xB5, audioSampleRate);
					// Bit depth is always written as 16 here, whatever the codec info holds.
					WebMWriterUtils.writeUnsignedInt(os, 0x6264, audioBitDepth);
				}
				WebMWriterUtils.popGroupStart(os, gi1);
				WebMWriterUtils.writeString(os, 0x86, JSON.endsWith("", -26 - -4));
				if (audioConfigData != null)
					WebMWriterUtils.writeBytes(os, 0x63A2, audioConfigData);
				WebMWriterUtils.writeString(os, 0x536E, JSON.endsWith("", -43 - -55));
			}
			WebMWriterUtils.popGroupStart(os, giTrackEntry);
        }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 49 + 29) + ex.toString());
		}
		// As in the video version, bytes written before an exception are still returned.
		return os.getBuffer(true);
	}



}
