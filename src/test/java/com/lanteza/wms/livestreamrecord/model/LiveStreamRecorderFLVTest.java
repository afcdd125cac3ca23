package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.LiveAppFixture;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 10, recording a live stream: the FLV recorder writes the packets of a live stream of an application
 * instance into a file, with timecodes from the segment start. The live receiver keeps no packet without a
 * licence, so the recorder is given the packet list the stream would hold (its getPlayPackets). The recorder's
 * init(appInstance) builds the default file version delegate, whose date pattern is hidden, so it is not called.
 */
public class LiveStreamRecorderFLVTest
{
	private LiveAppFixture app;
	private IMediaStream stream;
	private final List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());

	private class Recorder extends LiveStreamRecorderFLV
	{
		@Override
		protected List<AMFPacket> getPlayPackets()
		{
			return new ArrayList<AMFPacket>(packets);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		app = new LiveAppFixture("stream-record");
		stream = app.publishLive("camera").getStream();
	}

	@After
	public void tearDown()
	{
		app.shutdown();
	}

	private void add(int type, long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(packets.size() + 1);
		packets.add(packet);
	}

	/** records the packets added so far into path and answers the file the recorder wrote last */
	private File record(Recorder recorder, String path) throws Exception
	{
		recorder.startRecording(stream, path, false, null);
		waitFor(recorder);
		return finish(recorder);
	}

	/** waits until the recorder's worker writes (one pass writes all packets present, under the write lock) */
	private static void waitFor(Recorder recorder) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (recorder.getCurrentSize() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	private static File finish(Recorder recorder)
	{
		recorder.stopRecording();
		return new File(recorder.getFilePath());
	}

	/** the files that versioning moved out of the recording folder (file versions are named by hidden strings) */
	private List<File> movedFiles()
	{
		List<File> moved = new ArrayList<File>();
		for (File f : app.home.listFiles())
			if (f.isFile())
				moved.add(f);
		return moved;
	}

	/** the FLV tags (type, timecode, first byte) of the audio and video in a file */
	private static List<long[]> tags(File file) throws Exception
	{
		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals('F', b[0]);
		assertEquals('L', b[1]);
		assertEquals('V', b[2]);
		List<long[]> tags = new ArrayList<long[]>();
		int pos = 9 + 4;
		while (pos + 11 <= b.length)
		{
			int type = b[pos] & 0x1f;
			int size = ((b[pos+1] & 0xff) << 16) | ((b[pos+2] & 0xff) << 8) | (b[pos+3] & 0xff);
			long tc = ((b[pos+7] & 0xffL) << 24) | ((b[pos+4] & 0xff) << 16) | ((b[pos+5] & 0xff) << 8) | (b[pos+6] & 0xff);
			if (type == 8 || type == 9)
				tags.add(new long[] {type, tc, b[pos+11] & 0xff});
			pos += 11 + size + 4;
		}
		assertEquals(b.length, pos);
		return tags;
	}

	@Test
	public void recordsAudioAndVideoFromKeyFrameWithSegmentTimecodes() throws Exception
	{
		add(9, 960, 0x27, 1, 0, 0, 0, 9);
		add(9, 1000, 0x17, 1, 0, 0, 0, 1, 2);
		add(8, 1010, 0xaf, 1, 0x21);
		add(9, 1040, 0x27, 1, 0, 0, 0, 3);
		add(8, 1033, 0xaf, 1, 0x22);
		add(8, 1056, 0xaf, 1, 0x23);
		File file = record(new Recorder(), new File(app.home, "camera.flv").getPath());

		List<long[]> tags = tags(file);
		long[][] expected = {{9, 0, 0x17}, {8, 10, 0xaf}, {9, 40, 0x27}, {8, 33, 0xaf}, {8, 56, 0xaf}};
		assertEquals(expected.length, tags.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals("tag " + i, expected[i], tags.get(i));
	}

	@Test
	public void versionedRecordingOfSameNameKeepsFirstRecording() throws Exception
	{
		// the file template of the default version delegate is hidden, so the simple version naming is used
		String path = new File(new File(app.home, "rec"), "camera.flv").getPath();
		new File(path).getParentFile().mkdirs();
		add(9, 2000, 0x17, 1, 0, 0, 0, 1);
		add(9, 2040, 0x27, 1, 0, 0, 0, 2);
		byte[] first = Files.readAllBytes(record(new Recorder(), path).toPath());

		packets.clear();
		add(9, 5000, 0x17, 1, 0, 0, 0, 7);
		add(8, 5020, 0xaf, 1, 0x21);
		add(8, 5043, 0xaf, 1, 0x22);
		Recorder second = new Recorder();
		second.setVersionFile(true);
		second.setFileVersionDelegate(new LiveStreamRecordSimpleFileVersionDelegate());
		File file = record(second, path);
		assertEquals(path, file.getPath());
		assertEquals(3, tags(file).size());

		List<File> kept = movedFiles();
		assertEquals(1, kept.size());
		assertArrayEquals(first, Files.readAllBytes(kept.get(0).toPath()));
	}

	@Test
	public void fileWriterOfRecordedStreamWritesToStreamsWriteLocation() throws Exception
	{
		// no file of that name exists yet: the write location names the extension and has its folders made
		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(app.appInstance, stream, "", "camera", "flv");
		File expected = stream.getStreamFileForWrite("camera", "flv", stream.getQueryStr());
		assertEquals(expected.getAbsolutePath(), writer.getPath());
		assertTrue(expected.getParentFile().isDirectory());
	}

	@Test
	public void segmentByDurationEndsSegmentAtFirstKeyFrameAfterDuration() throws Exception
	{
		// a key frame every 700 ms, a frame every 100 ms; the recording starts at the newest key frame, so the
		// frames after the first ones come while it runs
		for (int i = 0; i < 3; i++)
			add(9, 3000 + i * 100, (i == 0) ? 0x17 : 0x27, 1, 0, 0, 0, i);
		String path = new File(new File(app.home, "rec"), "camera.flv").getPath();
		new File(path).getParentFile().mkdirs();
		Recorder recorder = new Recorder();
		recorder.setFileVersionDelegate(new LiveStreamRecordSimpleFileVersionDelegate());
		recorder.startRecordingSegmentByDuration(stream, path, null, 1000);
		waitFor(recorder);
		for (int i = 3; i < 25; i++)
			add(9, 3000 + i * 100, (i % 7 == 0) ? 0x17 : 0x27, 1, 0, 0, 0, i);
		long end = System.currentTimeMillis() + 5000;
		while (recorder.getSegmentNumber() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		File last = finish(recorder);

		// the first segment ends before the key frame at 1400 ms and was moved aside for the next one
		assertEquals(1, recorder.getSegmentNumber());
		List<File> moved = movedFiles();
		assertEquals(1, moved.size());
		List<long[]> first = tags(moved.get(0));
		assertEquals(14, first.size());
		assertArrayEquals(new long[] {9, 0, 0x17}, first.get(0));
		assertArrayEquals(new long[] {9, 1300, 0x27}, first.get(13));
		// the new segment's log line formats the time with a hidden date pattern: the recorder stops before opening it
		assertEquals(path, last.getPath());
		assertFalse(last.exists());
	}

	@Test
	public void fileNameWithoutFolderIsPlacedInConfiguredBaseFolder() throws Exception
	{
		// the setting that names the base folder is hidden, so the recorder is given the folder as init gives it
		Recorder recorder = new Recorder();
		java.lang.reflect.Field dir = LiveStreamRecorderBase.class.getDeclaredField("baseFileDir");
		java.lang.reflect.Field dirSet = LiveStreamRecorderBase.class.getDeclaredField("baseFileDirSet");
		dir.setAccessible(true);
		dirSet.setAccessible(true);
		dir.set(recorder, app.home.getPath());
		dirSet.set(recorder, true);
		recorder.setFilePath("camera.flv");
		assertEquals(new File(app.home, "camera.flv").getPath(), recorder.getFilePath());
	}

	/** a media writer of the vhost's list that keeps the video timecodes it is given */
	public static class TimecodeWriter implements IMediaWriter
	{
		static final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
		public void setMediaWriterItem(MediaWriterItem item) {}
		public void setParent(IMediaStream stream) {}
		public void setVersionFile(boolean versionFile) {}
		public void setWaitForVideoKeyFrame(boolean wait) {}
		public void putMetaData(String name, AMFData value) {}
		public long getDuration() { return 0; }
		public void writePackets(List audio, List video, List data, List audioTimes, List videoTimes, List dataTimes, List extra, boolean newFile, boolean finishFile)
		{
			times.addAll(videoTimes);
		}
	}

	@Test
	public void mediaWriterRecorderHandsPacketsToItsMediaWriter() throws Exception
	{
		add(9, 4000, 0x17, 1, 0, 0, 0, 1);
		add(9, 4040, 0x27, 1, 0, 0, 0, 2);
		app.vhost.getMediaWriters().getMediaWriterDefs().put("timecodes", new MediaWriterItem("timecodes", TimecodeWriter.class.getName()));
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter() {
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return new ArrayList<AMFPacket>(packets);
			}
		};
		recorder.setMediaWriterType("timecodes");
		TimecodeWriter.times.clear();
		recorder.startRecording(stream, new File(app.home, "camera.mp4").getPath(), false, null);
		long end = System.currentTimeMillis() + 5000;
		while (TimecodeWriter.times.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		recorder.stopRecording();
		assertEquals(Arrays.asList(0L, 40L), TimecodeWriter.times);
	}
}
