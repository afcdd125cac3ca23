package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.LiveAppFixture;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 10, recording through MediaStreamRecord: a Publisher publishes into a record stream, whose receiver creates
 * the media writer that the VHost's writer list names for the stream's extension and hands it the packets on
 * unpublish. The record writer queues each commit in a map under hidden keys, so the queued lists collide and
 * the writer's run ends in an error before writePackets: the unpublish must still end.
 */
public class MediaStreamRecordTest
{
	/**
	 * The receiver builds the writer from its class name, so the class is public and static with a
	 * public no-argument constructor. Instances are kept for the test to inspect.
	 */
	public static class CaptureWriter implements IMediaWriter
	{
		/**
		 * Static across tests, so setUp clears it.
		 */
		static final List<CaptureWriter> created = new ArrayList<CaptureWriter>();
		IMediaStream parent;
		boolean versionFile;
		int writes;

		public CaptureWriter()
		{
			created.add(this);
		}

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream stream) { parent = stream; }
		public void setVersionFile(boolean versionFile) { this.versionFile = versionFile; }
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public void putMetaData(String name, AMFData value) {}
		public long getDuration() { return 0; }
		/**
		 * Only counts calls.
		 */
		public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List extraPackets, boolean newFile, boolean finishFile) { writes++; }
	}

	private LiveAppFixture app;

	@Before
	public void setUp() throws Exception
	{
		app = new LiveAppFixture("stream-recordwriter");
		CaptureWriter.created.clear();
		// The stream's "rec" extension selects CaptureWriter from the VHost's writer list.
		app.vhost.getMediaWriters().getMediaWriterDefs().put("rec", new MediaWriterItem("rec", CaptureWriter.class.getName()));
	}

	@After
	public void tearDown()
	{
		app.shutdown();
	}

	/**
	 * Fails the test rather than hanging if unpublish does not end.
	 */
	@Test(timeout = 10000)
	public void recordStreamCreatesVersioningWriterAndUnpublishEnds()
	{
		// A record stream has no player class.
		Publisher publisher = app.publisher(MediaStreamRecord.class, null);
		publisher.setFileExtension("rec");
		publisher.publish("camera");
		MediaStreamRecord stream = (MediaStreamRecord)publisher.getStream();
		assertEquals("rec", stream.getExt());
		// Set before unpublish creates the writer, so the writer receives the flag.
		stream.setVersionFile(true);

		// 0x17 is an H.264 key frame and 0x27 an inter frame.
		publisher.addVideoData(new byte[] {0x17, 1, 0, 0, 0, 1}, 1000);
		publisher.addAudioData(new byte[] {(byte)0xaf, 1, 0x21}, 1010);
		publisher.addVideoData(new byte[] {0x27, 1, 0, 0, 0, 2}, 1040);
		assertEquals(7, stream.getPublishVideoCodecId());

		publisher.unpublish();

		assertEquals(1, CaptureWriter.created.size());
		CaptureWriter writer = CaptureWriter.created.get(0);
		assertSame(stream, writer.parent);
		assertTrue(writer.versionFile);
		assertEquals(0, writer.writes);
		// After unpublish the record stream does not play.
		assertFalse(stream.play());
	}
}
