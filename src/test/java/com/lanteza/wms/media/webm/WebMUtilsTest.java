/*
 * Writes a video and an audio WebM track entry after 64 bytes of room, then parses each from
 * offset 64, so both readers must honour a nonzero start offset.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class WebMUtilsTest
{
	@Test
	public void trackEntriesAfterALongPrefixAreParsed()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(video, 0, 64);
		// The length minus 64 covers exactly the bytes that follow the prefix.
		assertEquals(640, WebMUtils.webmTrackToVideoCodecConfig(videoTrack, 64, videoTrack.length - 64).getVideoWidth());

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(audio, 0, 64);
		assertEquals(48000, WebMUtils.webmTrackToAudioCodecConfig(audioTrack, 64, audioTrack.length - 64).getAudioSampleFrequency());
	}
}
