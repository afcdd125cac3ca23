/*
 * Describes one output of a stream name group, found by name among the transcoder stream's
 * destinations and the session's destinations. checkRediness fills a media list rendition with a
 * name, bitrates, codec strings and frame size. Each value comes either from the destination's
 * configured settings or, when the configured codec is -1, from the source and session. Items that
 * cannot be found yet are reported through flags on the shared rediness object until every item is
 * known. The audio and video track flags can be cleared by the group's validation or by the last
 * check.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Replaced by the owning group's lock in addMember.
	 */
	protected Object lock = new Object();
	
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Read and written directly by the group. When false, the track is skipped in codec lookup and
	 * in rendition filling.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;

	/**
	 * Once true, later checkRediness calls return at once, leaving the rendition unchanged and
	 * adding no missing flags.
	 */
	protected boolean isAllReady = false;


	
	public TranscoderStreamNameGroupMember()
	{
    	
	}
	
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	
	/**
	 * Returns -1 when audio is off, when either destination is missing, or when the destination
	 * has no audio settings. Otherwise it returns the configured codec, where -1 means use the
	 * session's source codec; for example, configured -1 with source 10 gives 10. The source codec
	 * can itself still be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int audioCodec = -1;

		if(isAudio)
		{
			TranscoderStreamDestination dstStream = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			
			if(dstStream != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio dstStreamAudio = dstStream.getAudio();
				if(dstStreamAudio != null)
				{
					audioCodec = dstStreamAudio.getCodec();
					if(audioCodec == -1)
					{
						audioCodec = transcodingSession.getSourceAudioCodec();
					}
				}
			}
		}

		return audioCodec;
	}
	
	
	/**
	 * Mirrors getAudioCodec for the video track, falling back to the session's source video codec
	 * when the configured codec is -1.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int videoCodec = -1;

		if(isVideo)
		{
			TranscoderStreamDestination dstStream = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			
			if(dstStream != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo dstStreamVideo = dstStream.getVideo();
				if(dstStreamVideo != null )
				{
					videoCodec = dstStreamVideo.getCodec();
					if(videoCodec == -1)
					{
						videoCodec = transcodingSession.getSourceVideoCodec();
					}
				}
			}
		}
		return videoCodec;
	}
	

	/**
	 * Recomputes everything on each call until all items are found. It sets only true values on
	 * rediness, so the flags gather over every member checked with the same object.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{

		synchronized(lock)
		{
			if(isAllReady)
				return;
		}

		TranscoderStreamDestination dstStream = transcodingStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
		
		if(dstStream == null || sessionDestination == null)
			return;

		// The rendition name is the session destination's extension followed directly by its
		// destination stream name.
		String dstStreamName = sessionDestination.getDstStreamExt()+""+sessionDestination.getDstStreamName();
		mediaListRendition.setName(dstStreamName);
		
		boolean isBitrateAudioRequired = false;
		boolean isBitrateVideoRequired = false;
		
		boolean isAudioCodecIdRequired = false;
		boolean isVideoCodecIdRequired = false;
		boolean isSizeRequired = false;
		
		//Audio
		if(dstStream.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio dstStreamAudio = dstStream.getAudio();
			if(dstStreamAudio == null)
			{
			}
			else
			{
				int audioCodec = dstStreamAudio.getCodec();
				// Passthrough audio: the bitrate comes from the source if known. For source ids 10
				// and 2 the codec string needs the session's codec info; other ids build a string
				// from the id alone.
				if(audioCodec == -1)
				{
					if(transcodingSession.isSourceAudioBitrateAvailable())
					{
						mediaListRendition.setBitrateAudio((int)(transcodingSession.getSourceAudioBitrate()));
					}
					else
					{
						isBitrateAudioRequired = true;
					}
					
					int codecId = transcodingSession.getSourceAudioCodec();
					if(codecId != -1)
					{
						if(codecId == 10)
						{
							MediaCodecInfoAudio srcAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if(srcAudioCodecInfo != null)
							{
								mediaListRendition.setAudioCodecId(srcAudioCodecInfo.toCodecsStr());
							}
							else
								isAudioCodecIdRequired = true;
						}
						else if(codecId == 2)
						{
							MediaCodecInfoAudio srcAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if(srcAudioCodecInfo != null)
							{
								mediaListRendition.setAudioCodecId(srcAudioCodecInfo.toCodecsStr());
							}
							else
								isAudioCodecIdRequired = true;
						}
						else
						{
							MediaCodecInfoAudio srcAudioCodecInfo = new MediaCodecInfoAudio();
							srcAudioCodecInfo.setCodecId(codecId);
							mediaListRendition.setAudioCodecId(srcAudioCodecInfo.toCodecsStr());
						}
					}
					else
					{
						// Only on the last check: if no source audio codec is known, but video
						// packets have been processed and no audio packets have, audio is switched
						// off for good. No codec is then reported missing, so the member can still
						// become ready.
						if(rediness.isLastCheck())
						{
							if(isVideo && transcodingSession.getMediaPacketsVideoProcessed() > 0 && transcodingSession.getMediaPacketsAudioProcessed() <= 0)
							{
								//no audio just a video
								isAudio = false;
							}
							else
							{
								isAudioCodecIdRequired = true;
							}
						}
						else
						{
							isAudioCodecIdRequired = true;
						}
					}
							
				}
				else if(audioCodec == 10 || audioCodec == 9)
				{
					int bitrate = dstStreamAudio.getBitrate();
					if(bitrate > 0)
					{
						mediaListRendition.setBitrateAudio(bitrate);
					}
					else
					{
						isBitrateAudioRequired = true;
					}
					
					MediaCodecInfoAudio dstAudioCodecInfo = null;
					TranscoderSessionAudioEncode sessionAudioEncode = transcodingSession.getSessionAudio().getEncode(name);
					if(sessionAudioEncode != null)
					{
						dstAudioCodecInfo = sessionAudioEncode.getCodecInfo();
					}
					
					if(dstAudioCodecInfo != null)
					{							
						mediaListRendition.setAudioCodecId(dstAudioCodecInfo.toCodecsStr());
					}
					else
						isAudioCodecIdRequired = true;							
				}
				else
				{
					// Other configured audio codecs only need a positive configured bitrate; the
					// codec string is built from the id.
					int bitrate = dstStreamAudio.getBitrate();
					if(bitrate > 0)
					{
						mediaListRendition.setBitrateAudio(bitrate);
					}
					else
					{
						isBitrateAudioRequired = true;
					}
					
					MediaCodecInfoAudio dstAudioCodecInfo = new MediaCodecInfoAudio();
					dstAudioCodecInfo.setCodecId(audioCodec);
					mediaListRendition.setAudioCodecId(dstAudioCodecInfo.toCodecsStr());
				}
			}
		}

		//Video
		if(dstStream.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo dstStreamVideo = dstStream.getVideo();
			// With video on but no video settings, bitrate, codec and size are all reported
			// missing, so the member cannot become ready while video stays on.
			if(dstStreamVideo == null)
			{
				isBitrateVideoRequired = true;
				isVideoCodecIdRequired = true;
				isSizeRequired = true;
			}
			else
			{
				int videoCodec = dstStreamVideo.getCodec();
				if(videoCodec == -1)
				{
					if(transcodingSession.isSourceVideoBitrateAvailable())
					{					
						mediaListRendition.setBitrateVideo((int)(transcodingSession.getSourceVideoBitrate()));
					}
					else
					{
						isBitrateVideoRequired = true;
					}
					
					int codecId = transcodingSession.getSourceVideoCodec();
					if(codecId != -1)
					{
						// Source ids 7 and 12 take both the codec string and the display size from
						// the session's video codec info. Other ids get only a string built from
						// the id, and size is neither set nor required.
						if(codecId == 7 || codecId == 12)
						{
							MediaCodecInfoVideo srcVideoCodecInfo = transcodingSession.getSessionVideo().getCodecInfo();
							if(srcVideoCodecInfo != null)
							{
								mediaListRendition.setVideoCodecId(srcVideoCodecInfo.toCodecsStr());
								mediaListRendition.setSize(srcVideoCodecInfo.getDisplayWidth(), srcVideoCodecInfo.getDisplayHeight());
							}
							else
							{
								isVideoCodecIdRequired = true;
								isSizeRequired = true;
							}
						}
						else					
						{
							MediaCodecInfoVideo srcVideoCodecInfo = new MediaCodecInfoVideo();
							srcVideoCodecInfo.setCodecId(codecId);
							mediaListRendition.setVideoCodecId(srcVideoCodecInfo.toCodecsStr());
						}
					}
					else
					{
						isVideoCodecIdRequired = true;
						isSizeRequired = true;
					}					
				}
				else if(videoCodec == 7 || videoCodec == 12 || videoCodec == 8)
				{
					int bitrate = dstStreamVideo.getBitrate();
					if(bitrate > 0)
					{						
						mediaListRendition.setBitrateVideo(bitrate);
						
						// The factor is a percentage and only values of 100 or more are used; for
						// example, a bitrate of 2,000,000 with factor 150 gives a peak of
						// 3,000,000. The product is computed in int before the division.
						int vBRMaxBitrateFactor = dstStreamVideo.getVBRMaxBitrateFactor();
						if(vBRMaxBitrateFactor >= 100)
						{
							int vBRMaxBitrate = bitrate * vBRMaxBitrateFactor / 100;
							mediaListRendition.setBitrateVideoPeak(vBRMaxBitrate);
						}
						
					}
					else				
					{
						isBitrateVideoRequired = true;
					}
					
					MediaCodecInfoVideo dstVideoCodecInfo = null;
					// The codec string and size come from this destination's video encoder, and
					// stay missing until that encoder reports codec info.
					TranscoderSessionVideoEncode sessionVideoEncode = transcodingSession.getSessionVideo().getEncode(name);
					if(sessionVideoEncode != null)
					{
						dstVideoCodecInfo = sessionVideoEncode.getCodecInfo();
					}
					
					if(dstVideoCodecInfo != null)
					{
						mediaListRendition.setVideoCodecId(dstVideoCodecInfo.toCodecsStr());
						mediaListRendition.setSize(dstVideoCodecInfo.getDisplayWidth(), dstVideoCodecInfo.getDisplayHeight());
					}
					else
					{
						isVideoCodecIdRequired = true;
						isSizeRequired = true;
					}
				}
				else
				{
					int bitrate = dstStreamVideo.getBitrate();
					if(bitrate > 0)
					{
						mediaListRendition.setBitrateVideo(bitrate);
					}
					else
					{
						isBitrateVideoRequired = true;
					}
					
					MediaCodecInfoVideo dstVideoCodecInfo = new MediaCodecInfoVideo();
					dstVideoCodecInfo.setCodecId(videoCodec);
					mediaListRendition.setVideoCodecId(dstVideoCodecInfo.toCodecsStr());
				}
			}
		}
		// Both bitrate checks feed one shared flag, while codecs and size are reported separately.
		if(isBitrateAudioRequired || isBitrateVideoRequired)
			rediness.bitrateMissing = true;
		if(isAudioCodecIdRequired)
			rediness.audioCodecIdMissing = true;
		if(isVideoCodecIdRequired)
			rediness.videoCodecIdMissing = true;
		if(isSizeRequired)
			rediness.sizeMissing = true;
			
		synchronized(lock)
		{
			// The member is marked ready only when no item is missing in this pass.
			if(!isBitrateAudioRequired && !isBitrateVideoRequired && !isAudioCodecIdRequired && !isVideoCodecIdRequired  && !isSizeRequired )
			{
				isAllReady = true;
			}
		}
	}
	

	/**
	 * Replaces every occurrence of a fixed string in the member name with the given stream name.
	 */
	public String getName(String streamName)
	{
		String ret = getName();
		if(ret == null)
			ret = JSON.endsWith("", 49 * 15)+name;
		
		return ret.replace(Base64.getChars(49 * 15, ""), streamName);
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
