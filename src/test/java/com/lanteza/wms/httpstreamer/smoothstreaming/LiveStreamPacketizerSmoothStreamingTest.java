package com.lanteza.wms.httpstreamer.smoothstreaming;

import com.lanteza.wms.httpstreamer.LiveStreamFeed;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class LiveStreamPacketizerSmoothStreamingTest
{
	private LiveStreamFeed feed;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a new feed, closed in tearDown, so no packetizer or stream state carries
		// from one test into the next.
		feed = new LiveStreamFeed("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class);
	}

	@After
	public void tearDown()
	{
		feed.close();
	}

	// The Smooth packet handler's audio timescale factor is a hidden number, so the packetizer can't be built:
	// the stream map, asked for it as the live stream's packets arrive, has none to give.
	@Test
	public void liveStreamGetsNoPacketizerWithoutHiddenTimescale() throws Exception
	{
		feed.feedLive(4000);
		assertNull(feed.packetizer());
		// The stream map is asked as well, so the test also fails if a packetizer was made but the
		// feed does not hand it back.
		assertNull(feed.appInstance.getStreams().getLiveStreamPacketizer(LiveStreamFeed.STREAM, "smoothstreamingpacketizer", true));
	}
}
