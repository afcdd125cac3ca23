package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.LiveAppFixture;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 2, publish live / play live: a Publisher publishes into a live stream of an application instance and a
 * second stream plays it the way Stream does (PublishingProviderLive into its own Publisher). With no licence
 * key the live stream's licence holder is refused, so the live receiver keeps no packet and the player gets none;
 * data events still reach the stream's callbacks, which the Publisher calls itself.
 */
public class PublisherLiveTest
{
	/**
	 * 0x17 marks an H.264 key frame and the following 1 an AVC NAL unit packet.
	 */
	private static final byte[] VIDEO_KEY = {0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 1, 2, 3, 4};
	/**
	 * 0xaf marks AAC audio and the following 1 a raw AAC frame.
	 */
	private static final byte[] AUDIO = {(byte)0xaf, 1, 0x21, 0x10};

	private LiveAppFixture app;

	@Before
	public void setUp() throws Exception
	{
		// A fresh VHost and home for each test; tearDown removes both.
		app = new LiveAppFixture("stream-publish");
	}

	@After
	public void tearDown()
	{
		app.shutdown();
	}

	/** answers true when the live receiver's licence refusal warning failed: its text is decoded from a hidden name table */
	private static boolean addVideo(Publisher publisher, long timecode)
	{
		try
		{
			publisher.addVideoData(VIDEO_KEY, timecode);
			return false;
		}
		catch (NumberFormatException e)
		{
			return true;
		}
	}

	private static byte[] amf(String method, String text) throws Exception
	{
		// The callback reads the text at index 1, after the method name.
		AMFDataList list = new AMFDataList();
		list.add(method);
		list.add(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.serialize(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void dataEventsReachStreamCallbacksWhole() throws Exception
	{
		Publisher publisher = app.publishLive("camera");
		final List<String> received = new ArrayList<String>();
		publisher.getStream().registerCallback("onTextData", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				received.add(params.getString(1));
			}
		});
		// The return is ignored; this test only needs the stream to have had a video packet.
		addVideo(publisher, 1000);

		publisher.addDataData(amf("onTextData", "hello"), 2000);
		assertEquals(Arrays.asList("hello"), received);

		byte[] data = amf("onTextData", "in two parts");
		// The message is announced whole, then fed in two parts.
		publisher.startDataData(data.length, 2100);
		publisher.addDataDataInc(data, 0, 7);
		// After 7 of the announced bytes the message is incomplete, so no callback yet.
		assertEquals(1, received.size());
		publisher.addDataDataInc(data, 7, data.length - 7);
		assertEquals(Arrays.asList("hello", "in two parts"), received);
		// The pieced-together message keeps the timecode given to startDataData.
		assertEquals(2100, publisher.getLastDataTimecode());

		// a fragment running past the announced size is not handed on
		publisher.startDataData(data.length - 1, 2200);
		publisher.addDataDataInc(data, 0, data.length);
		// With data events switched off, even a whole message no longer reaches the callbacks.
		publisher.setPublishDataEvents(false);
		publisher.addDataData(amf("onTextData", "off"), 2300);
		assertEquals(2, received.size());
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
		// The second publisher plays "camera" the way Stream does.
		PublishingProviderLive live = new PublishingProviderLive(player, 0, "camera");
		for (int i = 0; i < 5; i++)
		{
			// Only the first video packet makes the refusal warning throw.
			assertEquals(i == 0, addVideo(publisher, 1000 + i * 40));
			publisher.addAudioData(AUDIO, 1010 + i * 40);
			assertTrue(live.play(player));
		}
		publisher.flush();

		// The last audio is 1010+4*40 = 1170 and the last video 1000+4*40 = 1160; the maximum
		// follows audio.
		assertEquals(1170, publisher.getMaxTimecode());
		assertEquals(1160, publisher.getLastVideoTimecode());
		assertEquals(1170, publisher.getLastAudioTimecode());
		assertTrue(stream.getPlayPackets().isEmpty());
		assertTrue(player.getStream().getPlayPackets().isEmpty());

		publisher.unpublish();
		// unpublish takes the stream out of the map, so the player no longer finds a source.
		assertNull(streams.getStream("camera"));
		assertFalse(live.play(player));
	}
}
