package com.lanteza.wms.httpstreamer.cupertinostreaming;

import com.lanteza.wms.httpstreamer.LiveStreamFeed;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ICupertinoChunkWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorSampleAES;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class LiveStreamPacketizerCupertinoTest
{
	private LiveStreamFeed feed;

	@Before
	public void setUp() throws Exception
	{
		feed = new LiveStreamFeed("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class);
	}

	@After
	public void tearDown()
	{
		feed.close();
	}

	// The started VHost leaves an empty-named property that every hidden settings key finds, so the encryption URL
	// prefix is set: chunks get AES-128 with the key of the VHost's HTTP streamer context; the chunk start then
	// needs the HTTP streamer application context, whose (hidden) name the empty streamer list doesn't hold.
	@Test
	public void liveStreamIsEncryptedWithVHostKeyAndStopsAtMissingStreamerContext() throws Exception
	{
		feed.feedLive(31000);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)feed.packetizer();
		CupertinoEncInfo encInfo = packetizer.getEncryptionInfo();
		assertEquals(CupertinoEncInfo.METHOD_AES_128, encInfo.getEncMethod());
		assertArrayEquals(feed.vhost.getHTTPStreamerContext().getEncKey(feed.appInstance, LiveStreamFeed.STREAM), encInfo.getEncKeyBytes());
		assertNull(packetizer.getChunkByFilename("media_1.ts"));
	}

	class ChunkRecorder implements ICupertinoChunkWriter
	{
		List<long[]> chunks = new ArrayList<long[]>();
		List<List<CupertinoPacketHolder>> holders = new ArrayList<List<CupertinoPacketHolder>>();
		MediaCodecInfoVideo videoInfo;
		MediaCodecInfoAudio audioInfo;

		public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90)
		{
			chunks.add(new long[]{timecode, -1});
			holders.add(new ArrayList<CupertinoPacketHolder>());
		}
		public void endChunk(long timecode)
		{
			chunks.get(chunks.size() - 1)[1] = timecode;
		}
		public void addToChunk(CupertinoPacketHolder holder)
		{
			holders.get(holders.size() - 1).add(holder);
		}
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
			audioInfo = codecInfoAudio;
		}
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
			videoInfo = codecInfoVideo;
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

	// Nearest path without the hidden names: the packetizer's own packet handler cuts the fed packets into chunks
	// on the first key frame at or after each 10 s target, and its TS packetizer turns a chunk's frames into
	// 188-byte MPEG-TS packets carrying the fed H.264 and AAC bytes.
	@Test
	public void packetHandlerCutsTenSecondChunksOfTransportStream() throws Exception
	{
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		ChunkRecorder recorder = new ChunkRecorder();
		handler.setChunkWriter(recorder);
		handler.startStream(feed.stream);
		LiveStreamFeed.feed(packet -> handler.handlePacket(feed.stream, packet), 31000);

		assertEquals(4, recorder.chunks.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i * 10000L, recorder.chunks.get(i)[0]);
			assertEquals((i + 1) * 10000L, recorder.chunks.get(i)[1]);
		}
		assertEquals(30000L, recorder.chunks.get(3)[0]);
		assertEquals(-1L, recorder.chunks.get(3)[1]);

		// one TS packetizer for the stream, as the live packetizer's addToChunk uses it; the second chunk's bytes
		CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		int videoCount = 0;
		for (int i = 0; i < 2; i++)
		{
			ts.reset();
			ts.write(packetizer.getTSHeader(7, recorder.videoInfo, 10, recorder.audioInfo, null));
			videoCount = 0;
			for (CupertinoPacketHolder holder : recorder.holders.get(i))
			{
				byte[] bytes = null;
				if (holder.getType() == 8)
					bytes = packetizer.audioPacketsToTS(holder.getHolders());
				else if (holder.isCodecConfig())
					packetizer.videoCodecConfigIngest(holder.getPacket());
				else
				{
					bytes = packetizer.videoPacketToTS(holder);
					videoCount++;
				}
				if (bytes != null)
					ts.write(bytes);
			}
		}
		assertEquals(250, videoCount);
		byte[] bytes = ts.toByteArray();
		assertEquals(0, bytes.length % 188);
		for (int pos = 0; pos < bytes.length; pos += 188)
			assertEquals(0x47, bytes[pos]);
		// key frames go out as an Annex B access unit: delimiter, then SPS and PPS from the codec config, then the frame
		ByteArrayOutputStream keyUnit = new ByteArrayOutputStream();
		for (byte[] part : new byte[][]{{0, 0, 0, 1, 9, (byte)0xF0}, {0, 0, 0, 1}, LiveStreamFeed.SPS, {0, 0, 0, 1}, LiveStreamFeed.PPS, {0, 0, 0, 1}, LiveStreamFeed.IDR})
			keyUnit.write(part);
		assertTrue(LiveStreamFeed.contains(bytes, keyUnit.toByteArray()));
		assertTrue(LiveStreamFeed.contains(bytes, LiveStreamFeed.AAC));

		// per PID: continuity counters step by one; video PES packets start with their frame's PTS (timecode * 90),
		// audio ones with the PTS of their first AAC frame counted in samples (1024 samples = 1920 ticks at 48 kHz)
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		List<Long> videoPts = new ArrayList<Long>();
		List<Long> audioPts = new ArrayList<Long>();
		for (int pos = 0; pos < bytes.length; pos += 188)
		{
			int pid = ((bytes[pos + 1] & 0x1F) << 8) | (bytes[pos + 2] & 0xFF);
			int counter = bytes[pos + 3] & 0x0F;
			boolean hasPayload = (bytes[pos + 3] & 0x10) != 0;
			Integer last = counters.put(pid, counter);
			if (last != null && hasPayload)
				assertEquals("continuity of PID " + pid, (last + 1) & 0x0F, counter);
			int payload = pos + 4 + ((bytes[pos + 3] & 0x20) != 0 ? 1 + (bytes[pos + 4] & 0xFF) : 0);
			if ((pid == 0x100 || pid == 0x101) && (bytes[pos + 1] & 0x40) != 0)
			{
				assertEquals(pid == 0x100 ? 0xE0 : 0xC0, bytes[payload + 3] & 0xFF);
				int p = payload + 9;
				(pid == 0x100 ? videoPts : audioPts).add(((long)(bytes[p] & 0x0E) << 29) | ((bytes[p + 1] & 0xFF) << 22) | ((bytes[p + 2] & 0xFE) << 14) | ((bytes[p + 3] & 0xFF) << 7) | ((bytes[p + 4] & 0xFE) >> 1));
			}
		}
		assertTrue(counters.containsKey(0));
		assertEquals(250, videoPts.size());
		for (int i = 0; i < videoPts.size(); i++)
			assertEquals((10000L + i * LiveStreamFeed.VIDEO_STEP) * 90, videoPts.get(i).longValue());
		assertTrue(audioPts.get(0) >= 10000L * 90 - 3 * 1920 && audioPts.get(audioPts.size() - 1) < 20000L * 90);	// groups of 3 frames
		for (int i = 0; i < audioPts.size(); i++)
		{
			assertEquals(0, audioPts.get(i) % 1920);
			if (i > 0)
				assertTrue(audioPts.get(i) > audioPts.get(i - 1));
		}
	}

	// SAMPLE-AES: a slice that its emulation prevention bytes make longer goes into the PES packet whole
	@Test
	public void escapedSampleAESSliceGoesOutWhole()
	{
		byte[] data = new byte[9 + 64];
		System.arraycopy(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 64, 0x65}, 0, data, 0, 10);
		AMFPacket packet = new AMFPacket(9, 1, 0);
		packet.setDataBuffer(data);
		CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
		packetizer.setEncryptor(new CupertinoEncryptorSampleAES());
		byte[] ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(packet, 0));
		assertTrue(LiveStreamFeed.contains(ts, H264Utils.nalEscape(data, 9, 64)));
	}
}
