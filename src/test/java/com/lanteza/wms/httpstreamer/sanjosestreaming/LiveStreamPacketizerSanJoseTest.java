package com.lanteza.wms.httpstreamer.sanjosestreaming;

import com.lanteza.wms.httpstreamer.LiveStreamFeed;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.ISanJoseChunkWriter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHandler;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class LiveStreamPacketizerSanJoseTest
{
	private LiveStreamFeed feed;

	@Before
	public void setUp() throws Exception
	{
		feed = new LiveStreamFeed("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);
	}

	@After
	public void tearDown()
	{
		feed.close();
	}

	// Each HDS fragment starts with a box header whose (hidden) type is empty, so starting a fragment fails and
	// the packetizer keeps none.
	@Test
	public void liveStreamKeepsNoFragmentWithoutBoxType() throws Exception
	{
		feed.feedLive(31000);
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)feed.packetizer();
		assertEquals(0, packetizer.getChunkCount());
		assertEquals(-1, packetizer.getFirstChunkId());
	}

	// A fragment encrypted with a 16-byte stream key: the cipher's (hidden) transformation is empty, so the key
	// setup fails; the fragment then keeps none of its media bytes in the clear.
	@Test
	public void fragmentWhoseEncryptionFailsKeepsNoPlainMedia() throws Exception
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(3);
		chunk.addBlock(LiveStreamFeed.IDR, 0, LiveStreamFeed.IDR.length);
		chunk.addBlock(LiveStreamFeed.AAC, 0, LiveStreamFeed.AAC.length);
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)i;
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("000102030405060708090a0b0c0d0e0f", key, "http://localhost/key"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			bytes.write(block.getBuffer(), block.getOffset(), block.getLen());
		assertFalse(LiveStreamFeed.contains(bytes.toByteArray(), LiveStreamFeed.IDR));
		assertFalse(LiveStreamFeed.contains(bytes.toByteArray(), LiveStreamFeed.AAC));
	}

	class FragmentRecorder implements ISanJoseChunkWriter
	{
		List<long[]> fragments = new ArrayList<long[]>();	// start, end, video frames (AVC NAL unit packets)

		public void startChunk(int mediaIndex, int trackA, int trackB, long timecode)
		{
			fragments.add(new long[]{timecode, -1, 0});
		}
		public void endChunk(long timecode)
		{
			fragments.get(fragments.size() - 1)[1] = timecode;
		}
		public void addToChunk(SanJosePacketHolder holder)
		{
			if (holder.getType() == 9 && holder.getPacket().getData()[1] == 1)
				fragments.get(fragments.size() - 1)[2]++;
		}
		public void setMetaData(SanJosePacketHolder packetHolder)
		{
		}
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
		}
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}
		public boolean isPacketizeAudio()
		{
			return true;
		}
		public boolean isPacketizeData()
		{
			return true;
		}
		public boolean isPacketizeVideo()
		{
			return true;
		}
		public void resetStream()
		{
		}
	}

	// Nearest path without the box type: the HDS packet handler cuts the fed stream into fragments on the first
	// key frame at or after each 10 s target (each fragment also gets the AVC config in front).
	@Test
	public void packetHandlerCutsTenSecondFragments()
	{
		SanJosePacketHandler handler = new SanJosePacketHandler();
		FragmentRecorder recorder = new FragmentRecorder();
		handler.setChunkWriter(recorder);
		handler.startStream(feed.stream);
		LiveStreamFeed.feed(packet -> handler.handlePacket(feed.stream, packet), 31000);

		assertEquals(4, recorder.fragments.size());
		for (int i = 0; i < 3; i++)
		{
			long[] fragment = recorder.fragments.get(i);
			assertEquals(i * 10000L, fragment[0]);
			assertEquals((i + 1) * 10000L, fragment[1]);
			assertEquals(250, fragment[2]);
		}
	}
}
