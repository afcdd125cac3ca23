/*
 * Runs a DVR live stream manager end to end, with chunks stored through a store subclass that
 * keeps its files under a folder of the test fixture. The store can optionally swap in a converter
 * whose chunk is just the packets' bytes. Each test builds audio and video packet groups with
 * chunk(), hands them to storeChunks, and checks the results: manifest entries, the mapping from
 * packet time to DVR time, window purging, chunk rejection and player start times. Standalone
 * checks cover encryption holders, index ranges, time map records and MBR gap finding. Each test
 * sets plainChunks before it starts the manager, because Store reads the flag in
 * initPacketConverter.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IndexRange;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.mbr.DvrChunkSpan;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrSpanGap;
import com.lanteza.wms.stream.LiveAppFixture;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 11, nDVR: a DVR stream manager of an application instance whose DVR settings name a recorder starts a
 * recordable store in a temporary folder and stores the chunks of a live stream in it. The recorder itself is
 * refused by the licence (its constructor), so the chunks go to the manager as the recorder hands them on.
 * The store's file system, chunk writer and manifest persister classes are looked up by hidden names, so the
 * store is given a DvrDefaultFileSystem directly; the MP4 box names of the chunk converter are hidden too, so
 * the tests of the manifest give the store a converter that keeps the packet bytes as the chunk.
 */
public class DvrRecordableStreamStoreTest
{
	/**
	 * Built fresh in setUp and shut down in tearDown, so each test gets its own application
	 * instance and home folder.
	 */
	private LiveAppFixture app;
	/**
	 * The store's file system is rooted here, and the first test checks that the store's base path
	 * lies under it.
	 */
	private File dvrDir;
	/**
	 * Read only by Store.initPacketConverter; it is false by default, so tests that leave it alone
	 * keep the store's own converter.
	 */
	private boolean plainChunks;

	/**
	 * Overrides two setup hooks of the recordable store: where chunks are written and how packets
	 * become chunks.
	 */
	private class Store extends DvrRecordableStreamStore
	{
		Store(IDvrStreamManager manager, String streamName)
		{
			super(manager, streamName);
		}

		@Override
		protected void initializeStorageSystem()
		{
			fileSystem = new DvrDefaultFileSystem();
			// The relative path is the application context joined by the file system separator to
			// the stream name, below the dvrDir base.
			fileSystem.init(dvrManager.getApplicationInstance(), dvrDir.getPath(), dvrManager.getApplicationInstance().getContextStr() + IDvrFileSystem.separator + streamName);
			// The first test relies on the base path existing as a directory once this has run.
			fileSystem.createFileSystem();
		}

		@Override
		protected void initPacketConverter()
		{
			// The parent's converter is set up first; it is replaced only when plainChunks is
			// true.
			super.initPacketConverter();
			if (plainChunks)
				packetConverter = new PlainChunks();
		}
	}

	/**
	 * Makes each audio or video chunk the plain concatenation of its packets' bytes, so chunks can
	 * be stored and read back without any container boxes; data and onMetadata requests give null,
	 * so no chunk results from them.
	 */
	private static class PlainChunks implements IDvrPacketConverter
	{
		private DvrChunk chunk(long dvrTime, int duration, DvrPacketHolder holder)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Writes exactly getSize bytes of each child packet, in the group's order.
			for (DvrPacketHolder child : holder.getHolders())
				bytes.write(child.getPacket().getData(), 0, child.getPacket().getSize());
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bytes.toByteArray());
			// The DVR start comes from the store, but the packet start comes from the group; tests
			// read these back as an entry's start timecode and packet start time.
			chunk.setDvrStart(dvrTime);
			chunk.setDuration(duration);
			chunk.setPacketStart(holder.getPacketTimecode());
			return chunk;
		}

		public DvrChunk createDvrVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder holder) { return chunk(dvrTime, duration, holder); }
		public DvrChunk createDvrAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder holder) { return chunk(dvrTime, duration, holder); }
		public DvrChunk createDvrDataChunk(long dvrTime, int index, int duration, DvrPacketHolder holder) { return null; }
		public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket packet) { return null; }
	}

	/**
	 * Only store construction is overridden, so every other step of init and recording is the
	 * stock manager's.
	 */
	private class Manager extends DvrLiveStreamManager
	{
		@Override
		protected IDvrStreamStore constructStreamStore(String versionedStreamName)
		{
			// the versioned name's format is hidden (empty): the store gets a name in the form the manager parses
			return new Store(this, "camera.1");
		}
	}

	@Before
	public void setUp() throws Exception
	{
		app = new LiveAppFixture("stream-dvr");
		dvrDir = new File(app.home, "dvr");
		// This matches the recorder name that startManager passes to init; the first test relies
		// on it when it asserts canRecord.
		app.appInstance.setDvrRecorderList("dvrrecorder");
	}

	@After
	public void tearDown()
	{
		app.shutdown();
	}

	private IDvrStreamManager startManager()
	{
		Manager manager = new Manager();
		// Stream "camera" and recorder "dvrrecorder" on the fixture's instance, with a packetizer
		// item that names this Manager class.
		manager.init("camera", "dvrrecorder", app.appInstance, new LiveStreamPacketizerItem("dvrrecorder", Manager.class.getName()));
		return manager;
	}

	/** a chunk of one track as LiveStreamDvrRecorder.startChunk/addToChunk build it: a group of packet holders */
	private static DvrPacketHolder chunk(int type, long packetTime, int duration, int packets)
	{
		// Type 9 is used as video and 8 as audio, as the hasVideo and hasAudio checks show. The
		// group's UTC timecode sits at a fixed epoch offset plus the packet time.
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(type);
		group.setCodec(type == 9 ? 7 : 10);
		group.setUtcTimecode(1700000000000L + packetTime);
		group.setPacketTimecode(packetTime);
		for (int i = 0; i < packets; i++)
		{
			// The packets are spread evenly across the duration. For example, packetTime 10000,
			// duration 2000 and 4 packets give 10000, 10500, 11000 and 11500. The division is int
			// division, so any remainder is dropped.
			long tc = packetTime + i * duration / packets;
			byte[] data = (type == 9) ? new byte[] {(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, (byte)i} : new byte[] {(byte)0xaf, 1, (byte)i};
			AMFPacket packet = new AMFPacket(type, 1, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(tc);
			// Each packet's relative timecode is its share of the duration, 500 in the example
			// above. The one-packet test sums these to get a group's duration.
			packet.setTimecode(duration / packets);
			// The last argument is the absolute timecode times 90, for example 900000 for 10000.
			group.addHolder(new DvrPacketHolder(packet, type, group.getCodec(), false, tc, tc * 90));
		}
		return group;
	}

	private static DvrChunkStorageInfo store(IDvrStreamManager manager, long packetTime, int duration)
	{
		// The video duration and group come first, then the audio duration and group; both groups
		// cover the same packet times.
		return manager.storeChunks(duration, chunk(9, packetTime, duration, 4), duration, chunk(8, packetTime, duration, 4), 0, null);
	}

	private static DvrChunkStorageInfo storeVideo(IDvrStreamManager manager, long packetTime, int duration)
	{
		// Passing -1 and null for the audio pair stores video alone, which is why the jump test
		// finds no audio.
		return manager.storeChunks(duration, chunk(9, packetTime, duration, 4), -1, null, 0, null);
	}

	@Test
	public void recordingStartsStoreOnDiskAndMapsPacketTimeToDvrTime()
	{
		IDvrStreamManager manager = startManager();
		assertTrue(manager.canRecord());
		IDvrStreamStore store = manager.startRecording();
		assertTrue(store instanceof Store);
		assertTrue(manager.isRecording());
		assertSame(store, manager.getRecordingStreamStore());
		assertTrue(new File(store.getFileSystem().getBasePath()).isDirectory());
		assertTrue(store.getFileSystem().getBasePath().startsWith(dvrDir.getPath()));

		// the chunk's MP4 boxes are named by hidden strings: no chunk is stored, the time map still starts
		DvrChunkStorageInfo info = store(manager, 50000, 2000);
		// An index of -1 means no chunk was stored.
		assertEquals(-1L, info.index);
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
		// The time map still starts at the first packet time, so packet 50000 maps to DVR time 0
		// and packet 51500 to 1500.
		assertEquals(0, store.getTimeMapper().getDvrTime(50000));
		assertEquals(1500, store.getTimeMapper().getDvrTime(51500));
	}

	@Test
	public void manifestHoldsChunksCoveringFedTimeAndReadsRanges()
	{
		plainChunks = true;
		IDvrStreamManager manager = startManager();
		IDvrStreamStore store = manager.startRecording();
		for (int i = 0; i < 3; i++)
			assertEquals(i, store(manager, 10000 + i * 2000, 2000).index);

		IDvrManifest manifest = store.getManifest();
		for (int type : new int[] {8, 9})
		{
			List<DvrManifestEntry> entries = manifest.getRecordedEntries(type);
			assertEquals(3, entries.size());
			for (int i = 0; i < 3; i++)
			{
				// DVR time starts at 0 and moves in 2000 steps, while packet time starts at 10000.
				assertEquals(i * 2000L, entries.get(i).getStartTimecode());
				assertEquals(i * 2000L + 2000, entries.get(i).getStopTimecode());
				assertEquals(10000L + i * 2000, entries.get(i).getPacketStartTime());
			}
		}

		// 2500 falls inside the entry covering 2000 to 4000, so the closest start is 2000, and
		// that entry has index 1.
		long start = store.getClosestStartTime(9, 2500);
		assertEquals(2000L, start);
		assertEquals(1, store.getRecordedEntryByTime(9, start).getIndex());
		// The entry that starts at 4000 is left out, so only the 2000 to 4000 entry lies in this
		// range.
		List<DvrManifestEntry> range = manifest.getRecordedEntries(9, 2000, 4000);
		assertEquals(1, range.size());
		assertEquals(2000L, range.get(0).getStartTimecode());
		// Starting at 2000, the limit of 10 is more than the entries left, so entries 1 and 2 come
		// back.
		assertEquals(2, store.getRecordedEntriesWithLimit(9, 2000, 10).size());
	}

	@Test
	public void packetTimeJumpContinuesDvrTimeAndManifestSurvivesSerialization()
	{
		plainChunks = true;
		IDvrStreamManager manager = startManager();
		IDvrStreamStore store = manager.startRecording();
		storeVideo(manager, 10000, 2000);
		storeVideo(manager, 12000, 2000);
		// the encoder restarts: packet times jump back, DVR time goes on from the end of the recording
		assertEquals(2, storeVideo(manager, 300, 2000).index);
		assertTrue(store.hasVideo());
		assertFalse(store.hasAudio());

		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry last = manifest.getLastRecordedEntry(9);
		assertEquals(4000L, last.getStartTimecode());
		assertEquals(300L, last.getPacketStartTime());
		// Packet time 800 is 500 after the new packet base of 300, which maps to DVR 4000, so it
		// maps to 4500.
		assertEquals(4500, store.getTimeMapper().getDvrTime(800));

		DvrManifestBase copy = new DvrManifestBase();
		copy.deserialize(manifest.serialize(false));
		// Besides video, the manifest holds 2 entries under type 998; every entry of both types
		// must come back byte for byte after the round trip.
		for (int type : new int[] {9, 998})
		{
			List<DvrManifestEntry> entries = manifest.getRecordedEntries(type);
			List<DvrManifestEntry> copied = copy.getRecordedEntries(type);
			assertEquals(type == 9 ? 3 : 2, entries.size());
			assertEquals(entries.size(), copied.size());
			for (int i = 0; i < entries.size(); i++)
				assertArrayEquals(entries.get(i).serialize(), copied.get(i).serialize());
		}
		assertTrue(copy.hasVideo());
	}

	@Test
	public void entriesBeforeDvrWindowArePurged()
	{
		plainChunks = true;
		// A window of 4 seconds; the store reports it back in seconds.
		app.appInstance.getDvrApplicationContext().setWindowDuration(4);
		IDvrStreamManager manager = startManager();
		IDvrStreamStore store = manager.startRecording();
		assertEquals(4, store.getDvrStorageWindowSeconds());
		for (int i = 0; i < 5; i++)
			store(manager, 10000 + i * 2000, 2000);

		// at DVR time 8000 the window starts at 4000: the chunks ending before it go, the one ending at it stays
		List<DvrManifestEntry> video = store.getManifest().getRecordedEntries(9);
		assertEquals(4, video.size());
		// Five chunks give DVR starts 0 to 8000. Only the 0 to 2000 chunk is dropped, so video now
		// begins at 2000.
		assertEquals(2000L, video.get(0).getStartTimecode());
		assertEquals(4, store.getManifest().getRecordedEntries(8).size());
		// The purge point is the current DVR time of 8000 minus 4 × 1000 ms, which is 4000.
		assertEquals(4000L, store.getPurgeController().getLastPurgeTime());
		assertEquals(8000L, store.getPurgeController().getCurrentTime());
	}

	@Test
	public void chunksBreakingTimecodeRulesAreRejected()
	{
		plainChunks = true;
		IDvrStreamManager manager = startManager();
		IDvrStreamStore store = manager.startRecording();
		// One good chunk first, so each later rejection has a recording to be checked against.
		assertEquals(0, store(manager, 10000, 2000).index);

		// audio and video more than 2 s apart, a video chunk without duration, a chunk longer than 2 minutes
		assertEquals(-1L, manager.storeChunks(2000, chunk(9, 12000, 2000, 4), 2000, chunk(8, 14500, 2000, 4), 0, null).index);
		assertEquals(-1L, manager.storeChunks(0, chunk(9, 12000, 2000, 4), -1, null, 0, null).index);
		assertEquals(-1L, storeVideo(manager, 12000, 121000).index);
		assertEquals(1, store.getManifest().getRecordedEntries(9).size());

		// The rejected calls did not move DVR time on, so the next good chunk is index 1 and
		// starts at 2000.
		assertEquals(1, store(manager, 12000, 2000).index);
		assertEquals(2000L, store.getManifest().getLastRecordedEntry(8).getStartTimecode());
	}

	@Test
	public void playerStartTimeIsBoundedByDvrWindow()
	{
		plainChunks = true;
		app.appInstance.getDvrApplicationContext().setWindowDuration(4);
		IDvrStreamManager manager = startManager();
		IDvrStreamStore store = manager.startRecording();
		for (int i = 0; i < 5; i++)
			store(manager, 10000 + i * 2000, 2000);

		// DVR time 8000, 4 s window: a player asking for the start gets the first chunk inside the window
		var adapter = new DvrPlayerAdapterBase()
		{
			// An anonymous subclass gives the test access to determineDvrStartTime.
			long startTime(long requested)
			{
				return determineDvrStartTime(requested, store);
			}
		};
		// A request of 0 lies before the window start of 4000, so it is raised to 4000; 6000 is
		// inside the window and comes back unchanged.
		assertEquals(4000L, adapter.startTime(0));
		assertEquals(6000L, adapter.startTime(6000));
	}

	@Test
	public void encryptionOfUnknownTypeIsSkippedWhenRead() throws IOException
	{
		PlayReadyKeyInfo playReady = new PlayReadyKeyInfo();
		playReady.setKeyId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		byte[] known = playReady.serialize();
		byte[] unknown = new byte[] {1, 3, 0, 0};

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A byte, then an int count of 2, then each entry as an int length followed by its bytes.
		out.writeByte(1);
		out.writeInt(2);
		out.writeInt(unknown.length);
		out.write(unknown);
		out.writeInt(known.length);
		out.write(known);

		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(bytes.toByteArray());
		assertEquals(1, holder.size());
		assertArrayEquals(playReady.getKeyId(), ((PlayReadyKeyInfo)holder.getEncryption(2)).getKeyId());
		// Only the kept entry is counted: 1 byte, then the count int, then its length int, then
		// its bytes, which is 9 plus the key info length.
		assertEquals(1 + 4 + 4 + known.length, holder.getSerializeSize());
	}

	@Test
	public void emptyChannelManifestHasFirstIndexZero()
	{
		// An empty channel manifest reports a first index of 0.
		assertEquals(0, new DvrChannelManifest(9, false, 10, 2).getFirstIndex());
	}

	@Test
	public void groupOfOnePacketHasThatPacketsDuration()
	{
		// One packet of 500 gives 500. Four packets of 500 each (2000 / 4) give 2000.
		assertEquals(500, chunk(8, 10000, 500, 1).getDuration());
		assertEquals(2000, chunk(8, 10000, 2000, 4).getDuration());
	}

	@Test
	public void equalChunksFindEachOtherInHashSet()
	{
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		for (int i = 0; i < 2; i++)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(2000);
			chunk.setDuration(2000);
			chunk.setPacketStart(12000);
			chunk.setBytes(new byte[] {1, 2, 3});
			// Both chunks share one encryption holder, so the only way they could differ is in
			// this object.
			chunk.setEncrypts(encryptions);
			chunks.add(chunk);
		}
		// A set size of 1 shows that the two chunks are equal and hash alike.
		assertEquals(1, chunks.size());
	}

	@Test
	public void disjointIndexRangesIntersectEmpty()
	{
		// [0,4] and [6,9] do not overlap; [0,4] and [3,9] overlap from 3 onward.
		assertTrue(IndexRange.intersection(new IndexRange(0, 4), new IndexRange(6, 9)).isEmpty());
		assertEquals(3, IndexRange.intersection(new IndexRange(0, 4), new IndexRange(3, 9)).getStartIndex());
	}

	@Test
	public void namedTimeMapRecordIsFollowedByNextRecord()
	{
		TimeMapRecord named = new TimeMapRecord(1000, 11000, 1700000001000L, "cue");
		TimeMapRecord next = new TimeMapRecord(2000, 12000, 1700000002000L);
		byte[] bytes = new byte[named.getSerializeSize() + next.getSerializeSize()];
		// named.serialize returns the offset just after the named record, and the next record is
		// written there.
		next.serialize(bytes, named.serialize(bytes, 0));

		TimeMapRecord read = new TimeMapRecord();
		// deserialize returns the offset where the following record begins, which is then used to
		// read the next record.
		int off = read.deserialize(bytes, 0, bytes.length);
		assertEquals("cue", read.getName());
		TimeMapRecord readNext = new TimeMapRecord();
		readNext.deserialize(bytes, off, bytes.length - off);
		assertTrue(readNext.equals(next));
	}

	@Test
	public void mbrAlignmentOnDvrTimeScaleFindsGapsInDvrTime()
	{
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(new ArrayList<Long>(), new ArrayList<IDvrStreamStore>());
		alignment.setTimeScale(IDvrConstants.DvrTimeScale.DVR_TIME);
		// An anonymous subclass runs the interior gap pass and then the exterior gap pass on the
		// same spans.
		var resolver = new DvrMbrAlignmentResolver(alignment)
		{
			void deduceGaps(DvrChunkSpans[] spans)
			{
				deduceInteriorGaps(spans);
				deduceExteriorGaps(spans);
			}
		};
		// DVR time 0-10000 in one stream; 0-4000 and 6000-8000 in the other; UTC times lie far from DVR times
		DvrChunkSpans[] spans = {new DvrChunkSpans("high"), new DvrChunkSpans("low")};
		spans[0].addSpan(new DvrChunkSpan(0, 4, 10000, 0, 50000, 1700000000000L));
		spans[1].addSpan(new DvrChunkSpan(0, 1, 4000, 0, 50000, 1700000000000L));
		spans[1].addSpan(new DvrChunkSpan(2, 2, 2000, 6000, 56000, 1700000006000L));
		for (int i = 0; i < 2; i++)
			spans[i].setBitrate((long)i);
		resolver.deduceGaps(spans);

		assertTrue(spans[0].getGaps().isEmpty());
		List<Long> gapTimes = new ArrayList<Long>();
		for (DvrSpanGap gap : spans[1].getGaps())
		{
			gapTimes.add(gap.startTime);
			gapTimes.add(gap.endTime);
		}
		// The low stream has an interior gap from 4000 to 6000, and a gap from 8000 to 10000 where
		// the high stream runs on past the low one's last span.
		assertEquals(List.of(4000L, 6000L, 8000L, 10000L), gapTimes);
	}

	@Test
	public void mbrPlaylistIndexOfStoreWithoutAlignmentEntryIsMinusOne()
	{
		IDvrStreamStore store = startManager().startRecording();
		// An alignment built from empty lists has no entry for this store, so the lookup gives -1.
		assertEquals(-1L, new DvrMbrPlaylistAlignment(new ArrayList<Long>(), new ArrayList<IDvrStreamStore>()).getPlaylistIndexByStoreIndex(store, 3));
	}
}
