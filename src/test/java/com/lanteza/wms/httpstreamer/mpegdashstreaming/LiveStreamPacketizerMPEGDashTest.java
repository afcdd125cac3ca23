package com.lanteza.wms.httpstreamer.mpegdashstreaming;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.LiveStreamFeed;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class LiveStreamPacketizerMPEGDashTest
{
	private LiveStreamFeed feed;

	@Before
	public void setUp() throws Exception
	{
		feed = new LiveStreamFeed("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class);
	}

	@After
	public void tearDown()
	{
		feed.close();
	}

	// The DASH packetizer takes the codecs of the fed stream; writing a segment stops at the first MP4 box, whose
	// (hidden) type is empty, so no segment is kept.
	@Test
	public void liveStreamGivesCodecsButNoSegmentWithoutBoxNames() throws Exception
	{
		feed.feedLive(31000);
		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)feed.packetizer();
		MediaCodecInfoVideo video = packetizer.getCodecInfoVideo();
		// Width, height and profile 66 come from the fed SPS.
		assertEquals(320, video.getVideoWidth());
		assertEquals(240, video.getVideoHeight());
		assertEquals(66, video.getVideoProfile());
		MediaCodecInfoAudio audio = packetizer.getCodecInfoAudio();
		// Sample rate and channel count come from the AAC config fed at timecode 0.
		assertEquals(48000, audio.getAudioSampleFrequency());
		assertEquals(2, audio.getAudioChannels());
		assertEquals(0, packetizer.getChunkCount());
	}

	class ChunkRecorder implements ILiveStreamPacketizerChunkWriter
	{
		List<long[]> chunks = new ArrayList<long[]>();	// start, end, video frames, audio frames

		public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long tcFirst, String accessKey, CencInfo origCencInfo)
		{
			chunks.add(new long[]{tcFirst, -1, 0, 0});
		}
		public void endChunk(long currentChunk)
		{
			chunks.get(chunks.size() - 1)[1] = currentChunk;
		}
		public void addToChunk(LiveStreamPacketizerPacketHolder holder)
		{
			// Codec configs are skipped, so the counts hold frames only.
			if (!holder.isCodecConfig())
				chunks.get(chunks.size() - 1)[holder.getType() == 9 ? 2 : 3]++;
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
		/**
		 * Only codec 10 is accepted, matching the audio codec id set on the fed stream. Codec 7 is
		 * likewise the only video codec accepted.
		 */
		public boolean isValidAudioCodec(int codecId)
		{
			return codecId == 10;
		}
		public boolean isValidVideoCodec(int codecId)
		{
			return codecId == 7;
		}
		public void setCodecInfoAudio(MediaCodecInfoAudio cia)
		{
		}
		public void setCodecInfoVideo(MediaCodecInfoVideo civ)
		{
		}
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
		}
		public void startStream(IMediaStream stream)
		{
		}
	}

	// Nearest path without the box names: the packet handler the DASH writer uses cuts the fed stream into
	// segments on the first key frame at or after each 10 s target, each holding its 10 s of frames.
	@Test
	public void packetHandlerCutsTenSecondSegments()
	{
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		ChunkRecorder recorder = new ChunkRecorder();
		handler.setChunkWriter(recorder);
		handler.startStream(feed.stream);
		LiveStreamFeed.feed(packet -> handler.handlePacket(feed.stream, packet), 31000);

		assertEquals(4, recorder.chunks.size());
		for (int i = 0; i < 3; i++)
		{
			long[] chunk = recorder.chunks.get(i);
			assertEquals(i * 10000L, chunk[0]);
			assertEquals((i + 1) * 10000L, chunk[1]);
			assertEquals(250, chunk[2]);
			// 10 s at 48000 / 1024 frames per second is 468.75 frames, so a chunk holds 468 or 469
			// depending on where the cut falls.
			assertTrue(chunk[3] >= 468 && chunk[3] <= 469);	// 10 s of 1024-sample frames at 48 kHz
		}
		// The chunk started at 30000 is never ended, because no key frame comes at 40000.
		assertEquals(-1L, recorder.chunks.get(3)[1]);
	}
}
