package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;

import java.util.List;

import org.junit.Test;

public class MediaStreamLiveTest
{
	private static void publishVideo(MediaStreamLive stream, long timecode, byte[] data)
	{
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	/** 12 s of H.264 at 25 fps, a key frame every second, a new codec config every 5 s. */
	@Test
	public void publishedVideoKeepsTheLatencyWindowKeyFrameAndConfigs()
	{
		MediaStreamLive stream = LiveStreamFixture.create("cam");
		for (int i = 0; i < 300; i++)
		{
			long timecode = i * 40;
			if (i % 125 == 0)
				publishVideo(stream, timecode, new byte[] {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1f, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x64, 0, (byte)i, 1, 0, 4, 0x68, (byte)0xeb, (byte)0xe3, (byte)0xcb});
			boolean key = i % 25 == 0;
			byte[] frame = new byte[50];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[7] = 41;
			frame[8] = (byte)(key ? 0x65 : 0x41);
			publishVideo(stream, timecode, frame);
		}

		// players get what lies within the maximum live latency (8 s) of the newest flushed packet (the last
		// frame waits for the next); two codec configs lie in that window
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(11920 - 8000, packets.get(0).getAbsTimecode());
		assertEquals(11920, packets.get(packets.size() - 1).getAbsTimecode());
		assertEquals(201 + 2, packets.size());
		assertEquals(11000, stream.getLastKeyFrame().getAbsTimecode());
		// the codec config in force at a timecode
		assertEquals(0, stream.getVideoCodecConfigPacket(4960).getData()[16]);
		assertEquals(125, stream.getVideoCodecConfigPacket(5000).getData()[16]);
		assertEquals(125, stream.getVideoCodecConfigPacket(9000).getData()[16]);
		assertTrue(stream.isPublishStreamReady(false, true));
		assertEquals(7, stream.getPublishVideoCodecId());
	}

	/** A stream takes the properties it is made with, one of them set to null. */
	@Test
	public void streamInitCopiesPropertiesSetToNull()
	{
		WMSProperties props = new WMSProperties();
		props.setProperty("a", null);
		props.setProperty("b", "1");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(LiveStreamFixture.create("cam").getStreams(), 2, props);
		assertTrue(stream.getProperties().containsKey("a"));
		assertNull(stream.getProperties().getProperty("a"));
		assertEquals("1", stream.getProperties().getPropertyStr("b"));
	}
}
