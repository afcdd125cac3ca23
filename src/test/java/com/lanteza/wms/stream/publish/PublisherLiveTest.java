package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveAppFixture;
import com.lanteza.wms.stream.MediaStreamMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 2, publish live / play live: a Publisher publishes into a live stream of an application instance and a
 * second stream plays it the way Stream does (PublishingProviderLive into its own Publisher). With no licence
 * key the live stream's licence holder is refused, so the live receiver keeps no packet and the player gets none.
 */
public class PublisherLiveTest
{
	private static final byte[] VIDEO_KEY = {0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 1, 2, 3, 4};
	private static final byte[] AUDIO = {(byte)0xaf, 1, 0x21, 0x10};

	private LiveAppFixture app;

	@Before
	public void setUp() throws Exception
	{
		app = new LiveAppFixture("publishlive");
	}

	@After
	public void tearDown()
	{
		app.shutdown();
	}

	@Test
	public void publishedStreamIsFoundByNameAndRefusesPacketsWithoutLicence()
	{
		MediaStreamMap streams = app.appInstance.getStreams();
		Publisher publisher = app.publishLive("camera");
		IMediaStream stream = publisher.getStream();
		assertNotNull(stream);
		assertSame(stream, streams.getStream("camera"));

		Publisher player = app.publishLive("copy");
		PublishingProviderLive live = new PublishingProviderLive(player, 0, "camera");
		for (int i = 0; i < 5; i++)
		{
			try
			{
				publisher.addVideoData(VIDEO_KEY, 1000 + i * 40);
			}
			catch (NumberFormatException e)
			{
				// the licence refusal warning decodes its text from a hidden name table
				assertEquals(0, i);
			}
			publisher.addAudioData(AUDIO, 1010 + i * 40);
			assertTrue(live.play(player));
		}
		publisher.flush();

		assertEquals(1170, publisher.getMaxTimecode());
		assertEquals(1160, publisher.getLastVideoTimecode());
		assertEquals(1170, publisher.getLastAudioTimecode());
		assertTrue(stream.getPlayPackets().isEmpty());
		assertTrue(player.getStream().getPlayPackets().isEmpty());

		publisher.unpublish();
		assertNull(streams.getStream("camera"));
		assertFalse(live.play(player));
	}
}
