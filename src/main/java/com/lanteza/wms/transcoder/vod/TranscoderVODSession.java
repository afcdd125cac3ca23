/*
 * Holds the state of one VOD transcode: the source's audio and video codec info and bitrates, set
 * while the file is indexed, and the renditions that index builds from the template's
 * destinations. All reads and writes of that state go through one lock, and getVODDestinations
 * returns a copy so callers can iterate while index replaces the list. getVideoTranscoderAVCCBytes
 * borrows an encoder from the shared TranscoderVODContext for a single codec-config request. index
 * and the AVCC call read the source video info when called, so setting it later does not change
 * renditions already listed.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The VOD transcode of one HTTP streaming session: the template read for the file (through a
 * LiveStreamTranscoder of type VOD), the source's audio and video info found while indexing, and
 * the renditions (destinations) the HTTP streamers list.
 */
public class TranscoderVODSession
{
	/**
	 * The transcoder type given to a LiveStreamTranscoder created for a VOD session.
	 */
	public static final int TRANSCODER_TYPE_VOD = 2;

	private Object lock = new Object();
	private TranscoderVODContext context = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public TranscoderVODSession(TranscoderVODContext context, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.context = context;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	/**
	 * Code that synchronizes on this object shuts out the session's own getters and setters for
	 * that span.
	 */
	public Object getLock()
	{
		return lock;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * Both values are stored under the lock, but the getters read each one separately.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public int getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	/**
	 * Returns a copy, so callers may iterate over it or keep it while index swaps in a new list or
	 * shutdown clears this one.
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Lists the renditions once the source has been indexed: every enabled destination of the template, or only the
	 * members of the stream name group nameGroup names. A destination without video, or whose video is disabled,
	 * is audio only. Transcoded video gets its frame size from the source's size.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String nameGroup)
	{
		// memberNames stays null, meaning every enabled destination, when nameGroup is empty or
		// names no group in the template. An unknown group "x" therefore lists all renditions, not
		// none.
		Set<String> memberNames = null;
		if (nameGroup != null && nameGroup.length() > 0)
		{
			TranscoderStreamNameGroup group = liveStreamTranscoder.getTranscodingStream().getNameGroups().getNameGroup(nameGroup);
			if (group != null)
			{
				memberNames = new HashSet<String>();
				for (TranscoderStreamNameGroupMember member : group.getMembers())
					memberNames.add(member.getName());
			}
		}

		// The source info is read once, so the whole list uses one source size even if
		// setSourceVideoInfo runs in the meantime.
		MediaCodecInfoVideo sourceVideo = getCodecInfoVideo();
		List<TranscoderVODDestination> destinations = new ArrayList<TranscoderVODDestination>();
		for (TranscoderStreamDestination streamDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
		{
			if (!streamDestination.isEnable())
				continue;
			if (memberNames != null && !memberNames.contains(streamDestination.getName()))
				continue;

			TranscoderStreamDestinationVideo video = streamDestination.getVideo();
			boolean audioOnly = video == null || video.isDisable();
			TranscoderVideoFrameSizeHolder frameSizeHolder = null;
			// Pass-through video gets no frame size holder, while transcoded video gets one built
			// from the template's frame size settings.
			if (!audioOnly && !video.isPassThrough())
			{
				frameSizeHolder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), video.getScaleMode(), 2));
				// The actual size is calculated only when the source size is known; with no video
				// info yet, the holder stays uncalculated.
				if (sourceVideo != null && sourceVideo.getVideoWidth() > 0 && sourceVideo.getVideoHeight() > 0)
					frameSizeHolder.calculateActualSize(sourceVideo.getVideoWidth(), sourceVideo.getVideoHeight());
			}
			destinations.add(new TranscoderVODDestination(streamDestination, audioOnly, frameSizeHolder));
		}

		// The list is built outside the lock and swapped in at once, so readers see either the old
		// list or the complete new one.
		synchronized (lock)
		{
			vodDestinations = destinations;
		}
	}

	/**
	 * The codec config (AVCC) of a destination's transcoded H.264 video as the native VOD encoder makes it;
	 * null when there is none (pass-through video, no encoder, or the encoder refused).
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		// Audio-only and pass-through renditions have no transcoded video, so there is no codec
		// config to make.
		TranscoderStreamDestinationVideo video = destination.getStreamDestination().getVideo();
		if (video == null || video.isPassThrough() || video.isDisable())
			return null;

		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		MediaCodecInfoVideo sourceVideo = getCodecInfoVideo();
		// Without source video info, the source fields keep their starting values in the settings
		// object.
		if (sourceVideo != null)
		{
			settings.sourceCodec = sourceVideo.getCodec();
			settings.sourceWidth = sourceVideo.getVideoWidth();
			settings.sourceHeight = sourceVideo.getVideoHeight();
			settings.destinationFrameRate = sourceVideo.getFrameRate();
		}
		settings.destinationCodec = video.getCodec();
		// A missing or unknown profile name becomes baseline.
		settings.destinationProfile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
		settings.destinationBitrate = video.getBitrate();
		settings.destinationKeyFrameInterval = video.getKeyFrameIntervalInterval();
		TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
		if (frameSizeHolder != null)
		{
			settings.destinationWidth = frameSizeHolder.getActualWidth();
			settings.destinationHeight = frameSizeHolder.getActualHeight();
		}

		// Returns null when the pool is shut down or the native library is missing.
		TranscoderVODEncoder encoder = context.getEncoder();
		if (encoder == null)
			return null;
		try
		{
			TranscoderPacket codecConfig = new TranscoderPacket();
			long result = encoder.getVideoCodecConfig(settings, codecConfig);
			// A non-zero result, a null buffer or an empty packet all count as a refusal.
			if (result != 0 || codecConfig.buffer == null || codecConfig.len <= 0)
				return null;
			// Exactly len bytes are copied, so the returned array does not share the packet's
			// buffer or its spare capacity.
			byte[] avcc = new byte[(int)codecConfig.len];
			System.arraycopy(codecConfig.buffer, 0, avcc, 0, avcc.length);
			return avcc;
		}
		finally
		{
			// Runs on every path after borrowing, including early returns and exceptions, so the
			// encoder goes back to the pool or is shut down.
			encoder.release();
		}
	}

	/**
	 * Clears the renditions first so getVODDestinations answers empty from then on. A failure
	 * while shutting down the transcoder is logged, not thrown.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			vodDestinations.clear();
		}
		try
		{
			liveStreamTranscoder.shutdown(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.shutdown: "+liveStreamTranscoder.getStreamName(), e);
		}
	}
}
